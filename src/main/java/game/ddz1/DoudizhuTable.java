/*
 * Runs the client side of a three-seat bidding-then-playing card table on a MIDP canvas. Server
 * messages enter through onMessage, which sends bid (615), play (616) and restore (25) messages to
 * handlers that update the sorted hand, the played groups, the turn and the countdown. Key presses
 * and taps go through onKeyPress or onPress into confirmAction and playCards, which check the
 * selection locally and send 615 or 616 requests through Display. gameState controls both input
 * and paint: 101 is bidding, 102 is playing, -2 shows the waiting box, and a finished round sets
 * -4. onTick acts when countdown reaches zero by bidding or playing for the user, and the layout
 * sizes from loadImages are shared by drawing and tap hit-testing so taps land on the drawn cards.
 */
package game.ddz1;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.cards.Card;
import u.Display;
import u.GameBase;
import u.Message;

/**
 * 斗地主游戏桌面类
 * 管理整个游戏的UI展示、用户交互、消息处理等功能
 */
public final class DoudizhuTable extends GameBase 
{
	// ========== 状态与计时 ==========
	/** 本回合开始时的倒计时值 */
	int countdownStart=0;
	
	// ========== 牌堆相关 ==========
	/** 手牌列表 */
	public Vector handCards=new Vector();
	/** 出牌队列（每一轮出的牌） */
	public Vector tricks=new Vector();
	/** 底牌列表 */
	public Vector bottomCards=new Vector();
	/** 每个位置的手牌数（用于显示其他玩家剩余牌数） */
	public int[] cardsInHand=new int[3];
	
	// ========== 玩家索引 ==========
	/** 地主在桌位列表中的索引 */
	public int landlordIdx=-1;
	/** 本轮首个出牌的玩家桌位 */
	public int firstSite=-1;
	/** 当前叫分玩家桌位 */
	int bidPlayerIdx;
	
	// ========== 卡牌图片 ==========
	/** 单张卡牌宽度 */
	int cardWidth;
	/** 单张卡牌高度 */
	int cardHeight=0;
	/** 卡牌图集资源 */
	public Image cardsImage;
	
	// ========== 选择状态 ==========
	/** 当前选择的行索引 */
	public int selectedRow=0;
	/** 当前选择的列索引 */
	public int selectedCol=0;
	/** 箭头光标图片 */
	private static Image arrowImage;
	/** 叫分图纸资源 */
	public Image bidImage;
	/** 叫分按钮单元格宽度（4个按钮均分宽度） */
	int bidCellWidth;
	/** 叫分按钮区域高度 */
	int bidImageHeight;
	/** 叫分按钮区域左上角 Y 坐标 */
	int bidY;
	/** 叫分基准值（最小可叫分值） */
	int bidBase=0;
	/** 当前叫分值 */
	int bidValue=0;
	/** 服务器返回的叫分值索引 */
	int bidValueIdx=0;
	/** 最近几次出牌记录 */
	Vector lastPlays=new Vector();
	/** 出牌按钮 Y 坐标 */
	int playButtonY;
	/** 出牌按钮图片 */
	Image playImage;
	/** 出牌按钮高度 */
	int playButtonHeight;
	/** 出牌按钮宽度 */
	int playButtonWidth;
	/** 是否处于确认过牌状态 */
	boolean passConfirm=false;
	/** 确认过牌对话框中的当前选项（0=确认过牌，1=取消） */
	int confirmChoice=0;
	/** 确认过牌提示图片 */
	Image confirmPassImage;
	/** 确认过牌按钮宽度 */
	int confirmWidth;
	/** 确认过牌按钮高度 */
	int confirmHeight;
	/** 过牌图标 */
	Image passImage;
	/** 消息倒计时 */
	static int messageTimer=0;
	
	// ========== 布局参数 ==========
	/** 手牌间距（像素） */
	int cardSpacing=13;
	/** 每行手牌数（基于屏幕宽度自适应） */
	int cardsPerRow=7;
	/** 行间距（像素） */
	int rowSpacing=cardHeight+2;
	
	// ========== 消息状态 ==========
	/** 叫分高亮提示（-1 表示无强调） */
	int bidHighlight=-1;
	/** 当前高亮显示的座位（-1 表示无） */
	int highlightSite=-1;
	/** 最近一次出牌是否由本方发起 */
	boolean lastPlayedByMe;
	
	// ========== 配置参数 ==========
	/** 服务器配置的出牌最大倒计时 */
	public static int playMaxDelay=66;
	/** 服务器配置的叫分最大倒计时 */
	public static int bidMaxDelay=30;
    
	/**
	 * 构造方法，初始化游戏资源
	 */
	public DoudizhuTable() 
	{	
		// The base constructor runs first; the resource prefix set next is read by loadImages, so
		// it must be in place before start is called.
		super();
		// 设置资源路径前缀
		resourcePath="/g/";
	}

	/**
	 * 游戏启动：加载资源并初始化所有游戏状态
	 */
	public final void start() 
	{	
		
		// A failing image load is caught and only reported by an alert and a stack trace; the
		// round state is still reset afterwards.
		try{
			// 加载所有图片资源
			loadImages();
		}catch (Exception e){
			showAlert("图片调入错误!"+e);
			e.printStackTrace();
		}
		
		// Puts every game field into its pre-deal state so the first paint and tick see consistent
		// values.
		resetRound();
	}
	
	/**
	 * 重开一局
	 */
	public final void resetRound() 
	{
		// Public entry to the same reset that startGame performs before dealing a new hand.
		resetState();
	}
	
	/**
	 * 重置游戏状态（开局、重开时调用）
	 */
	private final void resetState() 
	{
		// 清空出牌记录
		lastPlays.removeAllElements();
		
		// 重置地主索引
		landlordIdx=-1;
		// 重置首发玩家座位
		firstSite=-1;
		// 重置当前行动玩家
		currentTurn=-1;
		// 重置叫分基础值
		bidBase=0;
		// 重置当前叫分值
		bidValue=0;
		
		// 重置倒计时
		countdown=-1;
		// Every time countdown is set, countdownStart takes the same value so it records the turn start;
		// countPendingCards relies on this.
		countdownStart=countdown;
		
		// 重置选择位置
		selectedRow=0;
		// The cursor returns to the first card; getCursorCard returns null for any row and column
		// that point past the end of the hand.
		selectedCol=0;
		// 重置过牌状态
		passConfirm=false;
		// 0 makes the pass option the highlighted default the next time the pass dialog opens.
		confirmChoice = 0;
		
		// 清空底牌、手牌和出牌队列
		bottomCards.removeAllElements();
		// Hand and played groups are emptied so that drawHand and drawTricks show nothing until a
		// deal or restore arrives.
		handCards.removeAllElements();
		tricks.removeAllElements();
		
		// 重置每人手牌数为默认值（17张）
		for (int i=0; i<3; i++) {
			// Every seat is assumed to hold 17 cards until plays, a restore or the landlord's
			// extra three cards in onBidMessage change the counts.
			cardsInHand[i] = 17;
		}
		
		// 重置叫分提示
		bidHighlight=-1;
		// 清除消息显示
		highlightSite=-1;
		// -1 hides the message box, because paint needs messageTimer above 0 and drawSeat needs it
		// at 0 or more.
		messageTimer=-1;
	}
	
	/**
	 * 处理服务器下发的开局参数
	 */
	protected final void startGame(Message msg) 
	{
		// 重置游戏状态
		resetState();
		
		// 初始化配置：座位、倒计时等
		mySeat=Integer.parseInt(msg.getString("myTurn"));
		// A missing or non-numeric value makes parseInt throw NumberFormatException, which leaves
		// the reset state in place with only the fields parsed so far changed.
		playMaxDelay=Integer.parseInt(msg.getString("ChuPaiMaxDelay"));
		bidMaxDelay = Integer.parseInt(msg.getString("JiaoPaiMaxDelay"));
		// The seat allowed to bid first; onPress, confirmAction, onTick and drawBidPanel all act
		// only while it equals mySeat.
		bidPlayerIdx=Integer.parseInt(msg.getString("JiaoFenPlayerIdx"));
		
		// 解析并初始化手牌
		final String str=msg.getString("PaiList");
		// Exactly 17 card codes are read, because splitCards takes a fixed count rather than
		// counting separators.
		String[] codes = new String[17];
		splitCards(str, codes, 17);
		// Each insert keeps the list ordered by Card.compareTo, so hand indexes match the
		// left-to-right, row-by-row positions from cardX and cardY.
		for (int i=0; i<17; i++) {
			// 将每张牌插入手牌列表（自动排序）
			insertCard(handCards, new Card(codes[i]));
		}
		// 设置游戏阶段为叫分阶段
		gameState=101;
		// Bidding starts with the full bid time; countdownStart copies it so countPendingCards can
		// measure elapsed time.
		countdown=bidMaxDelay;
		countdownStart=countdown;
		repaint();
	}
	
	/**
	 * 按分号拆分字符串到数组
	 * @param source 原始字符串
	 * @param out 输出数组
	 * @param count 要读取的数量
	 */
	private static final void splitCards(final String source,
										 String[] out, int count) {
		// i marks where the current token starts and j the next ';'. Example: "A;B;C" with count 3
		// gives j 1 and "A", then j 3 and "B", then j -1 and the tail "C".
		int i = 0;
		int j = 0;
		for (int n = 0; n < count; n++) {
			j = source.indexOf(';', i);
			String value;
			// With no further separator, the rest of the string is taken as the final token, so a
			// trailing ';' is optional.
			if (j == -1) {
				value = new String(source.substring(i));
			} else {
				value = new String(source.substring(i, j));
			}
			out[n] = value;
			i = j + 1;
		}
	}
	
	/**
	 * 按牌的顺序插入一张牌到有序列表
	 * @param vector 目标列表
	 * @param card 要插入的牌
	 */
	public final void insertCard(Vector vector,Card card)
	{
		// Linear scan that inserts the card before the first element it compares less than or
		// equal to, so equal cards go in front of existing ones. Example: [3,7] plus 5 compares
		// greater than 3, then not greater than 7, and becomes [3,5,7].
		Card existing=null;
		if(vector.size()>0){
			for(int i=0;i<vector.size();i++)
			{
				existing=(Card)vector.elementAt(i);
				if(card.compareTo(existing)<=0)
				{
					vector.insertElementAt(card, i);
					return;
				}else{
					continue;
				}
			}
			// Reached only when the new card compares greater than every element, so it goes at
			// the end.
			vector.addElement(card);
		}else{
			vector.addElement(card);
		}
	}

    
    /**
     * 加载所有图片资源
     * @throws IOException 资源加载失败
     */
    private final void loadImages() throws IOException
    {
    	// 加载卡牌图集
        cardsImage = Image.createImage(resourcePath+"cards2.png");
        // 从卡牌图集高度计算单张卡牌高度
        cardHeight=cardsImage.getHeight()/5;
        // 从卡牌图集宽度计算单张卡牌宽度
        cardWidth=cardsImage.getWidth()/13;
        
        // 卡牌较窄时缩小手牌间距
        if(cardWidth<13)
        	cardSpacing=cardWidth-cardWidth*1/5;
        
        // 设置行间距为卡牌高度的 90%（留一些间隙）
        rowSpacing=cardHeight-cardHeight/10;
        // 根据屏幕宽度计算每行手牌数
        cardsPerRow=Display.width/cardSpacing; 

        // 加载箭头光标图片
        arrowImage = Image.createImage(resourcePath+"arrow.png");
        
        // 加载叫分按钮图片
        bidImage = Image.createImage(resourcePath+"jiaofen.png");
        // 计算单个叫分按钮宽度（图片分为4列）
        bidCellWidth =bidImage.getWidth()/4;
        // 计算叫分按钮高度
        bidImageHeight=bidImage.getHeight();
        // 计算叫分按钮 Y 坐标（屏幕中央偏上）
        bidY=Display.height/2-bidImageHeight;
        
        // 仅在支持触屏的机型上加载出牌按钮
        if(Display.touchEnabled){
        	// A failure here is swallowed so the pass and confirm images still load; the play
        	// button fields then keep their default values.
        	try {
				playImage = Image.createImage(resourcePath+"play.png");
				playButtonHeight=playImage.getHeight();
				playButtonWidth=playImage.getWidth();
				// 出牌按钮位于屏幕底部上方
				playButtonY=Display.height-2-playButtonHeight;
			} catch (Exception e) {
				// 加载失败时忽略
			}
        }
        
        // 加载过牌图片和确认过牌提示图片
        passImage = Image.createImage(resourcePath+"pass.png");
        // The confirm dialog's size centres it in both drawConfirmPass and onConfirmPassClick,
        // which keeps the drawn buttons and their hit areas aligned.
        confirmPassImage = Image.createImage(resourcePath+"confirmpass.png");
        confirmWidth=confirmPassImage.getWidth();
        confirmHeight=confirmPassImage.getHeight();
    }


	/**
	 * 处理确认过牌对话框中的点击
	 * 点击确认则提交过牌，点击取消则关闭对话框
	 */
	final void onConfirmPassClick(int x,int y)
	{
		// 计算确认过牌提示框的左上角坐标
		int boxX = (Display.width - confirmWidth) / 2;
		// The two hit boxes use the same offsets (6,20) and (54,20) and the same 38x16 size that
		// drawConfirmPass outlines, so the two methods must be changed together.
		int boxY = (Display.height - confirmHeight) / 2;
		// 检查是否点击了“过牌”按钮
		if (inRect(x, y,boxX+6	,boxY+20, 38, 16)) {
			// Setting passConfirm before calling playCards lets an empty selection count as
			// already confirmed, so playCards goes on to send the pass because confirmChoice is 0.
			passConfirm = true;
			confirmChoice = 0;
			// 重绘屏幕
			repaint();
			// 执行出牌操作
			playCards(getSelectedCards());
		} else if (inRect(x, y, boxX + 54,boxY + 20, 38, 16)) {
			// Cancel only closes the dialog; nothing is sent, and the turn and countdown carry on.
			confirmChoice = 1;
			passConfirm = false;
			// 重绘屏幕
			repaint();
		}
	}
	
	/**
	 * 处理屏幕触碰事件
	 * @param x 触碰 X 坐标
	 * @param y 触碰 Y 坐标
	 */
	public final void onPress(int x, int y)
	{	
		
		// Any touch dismisses the current message box by putting its timer below zero.
		messageTimer=-1;
		// 检查是否点击了软键区域
		if((gameState==102||gameState==101||gameState==-2)&&
				inRect(x,y,softKeyX,softKeyY,softKeyWidth,softKeyHeight)){
			// 触摸到软键区域，按软键处理
			onSoftKey();
			// The soft key area is tested first, so a tap there never reaches the bid buttons or
			// the cards.
			return;
		}
		
		// 若处于叫分阶段
		if(gameState==101){
			//触摸屏上点击了叫分的位置
			if(bidPlayerIdx!=mySeat)
				return;
			
			// 计算叫分按钮的起始位置
			int cellX=(Display.width-(4-bidBase)*bidCellWidth)/2;
			// Buttons for values bidBase through 3 sit side by side and are centred, with the same
			// geometry as drawBidPanel. Example: bidBase 1, cell width 30, screen width 176 gives
			// a start x of 43, and a tap at x 80 falls in the second cell, so the bid is 2.
			for(int j=bidBase;j<4;j++){
				//这种情况表示点击了分数position
				if(inRect(x,y,cellX,bidY,bidCellWidth,bidImageHeight)){
					// 设置为选中状态
					bidValue=j;
					// 确认叫分
					confirmAction();
					// The tap submits at once through confirmAction; there is no separate confirm
					// step for touch bidding.
					return;
				}else
					cellX+=bidCellWidth;
			}
		}else if(gameState==102){
			// 若处于出牌阶段，检查用户是否触摸过出牌的按钮上面
			if(currentTurn==mySeat){
				// While the pass dialog is open, taps go only to it, so cards cannot be selected
				// until it is closed.
				if(passConfirm){
					onConfirmPassClick(x,y);
					return;
				}
				
				// Same centred rectangle that paint uses to draw the play button.
				if(inRect(x,y,(Display.width-playButtonWidth)/2,playButtonY,playButtonWidth,playButtonHeight)){
					playCards(getSelectedCards());
					return;
				}
			}
			
			// 尝试选择手牌（点击手牌进行选择/取消选择）
			if(selectCardAt(x,y)){
				repaint();
				return;
			}
		}
		
	}
	
	/**
	 * 根据触碰位置选择或取消选择手牌
	 * @param x 触碰 X 坐标
	 * @param y 触碰 Y 坐标
	 * @return 是否成功选择了手牌
	 */
	final boolean selectCardAt(final int x,final int y)
	{
		// 获取手牌占用的总行数
		int rows=getRowCount();
		// Cards overlap, so each card owns only its visible strip: cardSpacing wide unless it ends
		// a row or the hand, and rowSpacing high unless it is in the last row. Example: spacing 13
		// and width 20 give card 0 the x range 0 to 12 and card 1 a start of 13.
		try{
			// 遍历所有手牌
			for(int j=0;j<handCards.size();j++)
			{
				// 获取指定位置的手牌
				Card card=((Card)handCards.elementAt(j));
				// Null entries are skipped, so they never take a tap.
				if(card!=null){
					// 计算手牌的坐标
					int currX=cardX(j);
					int currY=cardY(j);
					
					// 若手牌已选中，向上偏移 5 像素
					if(card.selected)
						currY-=5;
					
					// 计算实际点击区域的宽度
					int w1=cardSpacing;
					// (j+1) % cardsPerRow == 0 marks the last card of a row, which nothing covers
					// on its right.
					if((j+1)%cardsPerRow==0||j==handCards.size()-1)
						// 最后一张牌或行尾牌，使用完整宽度
						w1=cardWidth;
					
					// 计算点击区域的高度
					int h1=rowSpacing;
					// j / cardsPerRow + 1 is the card's row number counted from 1, so this tests
					// for the bottom row, which nothing covers from below.
					if(rows==j/cardsPerRow+1)
						// 最后一行，使用完整高度
						h1=cardHeight;
					

					// 判断是否点击了该手牌
					if(inRect(x,y,currX,currY,w1,h1))
					{
						// 记录光标位置并切换选中状态
						selectedRow=j/cardsPerRow;
						selectedCol=j%cardsPerRow;
						card.selected=!card.selected;
						return true;
					}
				}
			}
			// No card was hit; any exception thrown during the scan also ends up as false.
			return false;
		}catch(Exception ex){
			// 忽略异常
			return false;
		}
	}
	/**
	 * 键盘/按键事件处理
	 * @param keyCode 原始键码
	 * @param gameAction 游戏动作码
	 */
	public final void onKeyPressed(int keyCode, int gameAction) {
		// Any key dismisses the current message box, just as a touch does.
		messageTimer = -1;

		// The keyCode switch and the gameAction switch below both run for each press.
		switch (keyCode) {
			case Canvas.KEY_NUM1:
				// 数字键 1
				onKeyToggle(keyCode, gameAction);
				break;

			case Canvas.KEY_NUM3:
				// 数字键 3
				onKeyClear(keyCode, gameAction);
				break;
		}

		switch (gameAction) {
			case Canvas.UP: // 上方向键
				if (gameState == 102) {
					// Up wraps from the first row to the last. The column is then clamped because
					// the last row can be shorter: with 17 cards at 7 per row the rows hold 7, 7
					// and 3, so column 5 becomes column 2.
					selectedRow--;
					if (selectedRow < 0) {
						selectedRow = getRowCount() - 1;
					}
					if (selectedCol > cardsInCurrentRow() - 1) {
						selectedCol = cardsInCurrentRow() - 1;
					}
					repaint();
					return;
				}
				break;

			// Left and right are passed on in every state; movePrev and moveNext decide by
			// themselves what to move.
			case Canvas.LEFT: // 左方向键
				movePrev();
				return;

			case Canvas.RIGHT: // 右方向键
				moveNext();
				return;

			case Canvas.DOWN: // 下方向键
				if (gameState == 102) {
					selectedRow++;
					if (selectedRow >= getRowCount()) {
						selectedRow = 0;
					}
					if (selectedCol > cardsInCurrentRow() - 1) {
						selectedCol = cardsInCurrentRow() - 1;
					}
					repaint();
					return;
				}
				break;

			// FIRE submits the highlighted bid or the selected cards, depending on gameState.
			case Canvas.FIRE: // 确定键
				confirmAction();
				return;
		}
	}
	
	/**
	 * 确认当前操作（叫分或出牌）
	 */
	final void confirmAction(){
		// 叫分阶段：确认当前选中的叫分值
		if(gameState==101){
			// Once the minimum bid has reached 3, no higher bid exists, so nothing is sent.
			if(bidBase>=3)		///<已经叫到3分，不需要再叫了
				return;
			
			// 必须是本方叫方
			if(bidPlayerIdx!=mySeat)
				return;
			
				// 防止再次请求叫分
			bidPlayerIdx=-1;

				// 构造叫分请求消息
			StringBuffer sb=new StringBuffer();
			// Builds "615&JiaoFenValueIdx=<bidValue>". For example, a bid of 2 sends
			// "615&JiaoFenValueIdx=2", and bidPlayerIdx is already -1 so a repeat press sends
			// nothing.
			sb.append(615);
			sb.append("&JiaoFenValueIdx=");
			sb.append(bidValue);
			Display.getInstance().send(sb.toString());
			repaint();
		}
		
		// 出牌阶段：执行出牌操作
		if(gameState==102){
			// 直接调用 playCards 提交选中的牌
			playCards(getSelectedCards());
			// In the play phase the FIRE key and the play button take the same path into
			// playCards.
			return;
		}
	}
	
	/**
	 * 获取最后一轮出牌（用于出牌规则比较）
	 * @return 最后一轮出牌，若无出牌则返回 null
	 */
	final CardGroup lastTrick(){
		// An empty list means no one has played in this trick, so there is nothing to beat.
		if(tricks.size()==0)
			return null;
		
		// 倒序遍历出牌队列，找到最后一轮非过牌的出牌
		for(int i=tricks.size()-1;i>=0;i--){
			CardGroup trick=(CardGroup)tricks.elementAt(i);
			// Groups with zero cards are passes and are skipped. Example: [pair, pass, pass]
			// returns the pair; if every entry is a pass, the result is null.
			if(trick.cardCount()>0)
				return trick;
		}
		
		return null;
	}
	
	/**
	 * 显示消息提示框
	 * @param seat 消息对应的座位
	 * @param lines 行数（1-3）
	 * @param line1 第一行文本
	 * @param line2 第二行文本
	 * @param line3 第三行文本
	 */
	public final void showMessage(int seat,int lines,String line1,String line2,String line3)
	{
		// 打开提示状态
		Display.setMode(1);
		// 设置消息显示计时
		messageTimer=10;
		// 设置消息行数
		messageLines=lines;
		// 第1行
		messageLine1=line1;
		// Lines past the count in lines are not drawn even if non-null, because drawSeat checks
		// both the count and null.
		messageLine2=line2;
		messageLine3=line3;
		// 消息对应的座位
		messageSeat=seat;
		// 消息类型
		messageType=3;
		// messageTimer was set to 10 just above; onTick counts it down and paint shows the box
		// while it is above 0, and drawSeat draws it only for mySeat whatever seat is passed here.
		repaint();
	}

	/**
	 * 执行出牌操作
	 * @param cards 选中的牌
	 */
	private final void playCards(final Vector cards)
	{
		// 验证游戏阶段
		if(gameState!=102)
			return;
		
		// 验证当前出牌权
		if(currentTurn!=mySeat){
			// Playing out of turn also closes any open pass dialog before showing the warning.
			passConfirm=false;
			showMessage(mySeat,2,"还没轮到我","出牌！",null);
			return;
		}
		
		// 构造出牌对象
		CardGroup group=new CardGroup(cards,false);
		
		// 1。验证出牌合法性
		if(!group.isValid()){
			// Validity is checked before the empty-selection cases below, so those cases are
			// reached only when CardGroup accepts the group.
			showMessage(mySeat,2,"出牌不符合","规则,请重选！",null);
			return;
		}
		
		// 2。根据是否已经有过出牌， 对出牌进行处理
		if(tricks.isEmpty()){
			// 2。1 首次出牌，不能过牌
			if(cards.size()==0){
				// The player who leads a trick cannot pass, because there is no earlier group to
				// decline.
				showMessage(mySeat,2,"首家必须出牌","不能通过！",null);
				return;
			}
		}else{
			// 获得上家出的牌
			final CardGroup previous=lastTrick();
			// 2。2 未选中牌时要求确认过牌
			if(cards.size()==0){
				// Passing takes two steps: the first empty submit only opens the dialog and
				// returns; the next submit sends the pass if confirmChoice is 0 and otherwise just
				// closes the dialog.
				if(!passConfirm){
					passConfirm=true;
					// 默认过牌选项
					confirmChoice = 0;
					repaint();
					return;
				}
				passConfirm=false;
				
				// 确认过牌
				if(confirmChoice==0)
					sendPlay(group);
				
				return;
			}
			
				// 2。3 出牌不大于上家
			if(group.compareTo(previous)<=0){
				// A group that does not beat the previous one gets a specific message: a wrong
				// card count is reported first, then same-type-but-too-small, then a type
				// mismatch. Example: with a pair on the table, three selected cards bring the
				// message asking for 2 cards.
				if(group.cardCount()!=previous.cardCount()){
					showMessage(mySeat,2,"出牌张数错误","需要出"+previous.cardCount()+"张",null);
					return;
				}
				
				if(group.type==previous.type)
					showMessage(mySeat,2,"您出牌太小","请重新选牌！",null);
				else
					showMessage(mySeat,2,"出牌类型不匹","配,请重新选牌！",null);
				
				return;
			}
		}
		
		// 所有验证通过，发送出牌消息给服务器
		sendPlay(group);
	}
	
	/**
	 * 发送出牌消息到服务器
	 * @param group 出牌对象
	 */
	public final void sendPlay(CardGroup group)
	{
		// 关闭提示状态
		Display.setMode(0);
		
		// 构造出牌请求消息
		StringBuffer sb=new StringBuffer();
		// Builds "616&mycount=<hand size>&count=<n>" and, for a non-empty group, "&cards=" with
		// every code followed by ';'. mycount is the size before removal, since cards leave the
		// hand only when the server echoes the play in onPlayCards.
		sb.append(616);
		sb.append("&mycount="+handCards.size());
		sb.append("&count=");
		sb.append(group.cardCount());
		
		if(group.cardCount()>0){
			sb.append("&cards=");
			for(int i=0;i<group.cardCount();i++)
			{
				Card aCard=(Card)group.cards.elementAt(i);
				sb.append(aCard.code());
				sb.append(";");
			}
		}
		
		// The sent group is kept in lastPlays so drawTricks shows it above the hand until the
		// server's 616 reply clears the list.
		lastPlays.addElement(group);
		
		// 重置选择状态
		selectedRow=0;
		selectedCol=0;
		// currentTurn -1 blocks further plays until the reply sets the next turn; with it, onTick
		// ignores the countdown reaching 0 and drawCountdown shows the number in the centre.
		currentTurn=-1;
		countdown=5;
		countdownStart=countdown;
		// Makes drawTricks skip the user's own entry in tricks while lastPlays draws the group
		// instead; onPlayCards clears the flag.
		lastPlayedByMe=true;
		Display.getInstance().send(sb.toString());
		repaint();
	}
	/**
	 * 从列表中移除一组牌
	 * @param vector 源列表
	 * @param trick 要移除的牌
	 */
	public final void removeCards(Vector vector,Vector trick)
	{
		// Each card removes at most one element that Vector.removeElement finds by equals; cards
		// not in the list are ignored.
		for (int i=0; i<trick.size(); i++) {
			vector.removeElement(trick.elementAt(i));
		}
	}
	
	/**
	 * 获取所有选中的手牌
	 * @return 选中的牌列表
	 */
	public final Vector getSelectedCards()
	{
		// The result keeps hand order, so the selected cards come out sorted.
		Card aCard=null;
		Vector vector=new Vector();
		for(int i=0;i<handCards.size();i++)
		{
			aCard=(Card)handCards.elementAt(i);
			if(aCard.selected)
				vector.addElement(aCard);
		}
		return vector;
	}
	
	/**
	 * 移动到下一个选择（右方向）
	 */
	final void moveNext(){
		// The bid cursor cycles from bidBase up to 3 and back. Example: with bidBase 1 it steps 1,
		// 2, 3, 1.
		if(gameState==101){
			bidValue++;
			if(bidValue>3)
				bidValue=bidBase;
		}
		
		if(gameState==102){
			// In the pass dialog, left and right both just switch between the two options.
			if(passConfirm){
				if(confirmChoice==0)
					confirmChoice=1;
				else
					confirmChoice=0;
			}else {
				// The column wraps inside the current row, using that row's real length.
				selectedCol++;
				if(selectedCol>=cardsInCurrentRow())
					selectedCol=0;
			}
		}

		repaint();
	}
	/**
	 * 移动到上一个选择（左方向）
	 */
	final void movePrev(){
		// Mirror of moveNext: below bidBase the bid cursor wraps to 3.
		if(gameState==101){
			bidValue--;
			if(bidValue<bidBase)
				bidValue=3;
		}
		
		if(gameState==102){
			if(passConfirm){
				if(confirmChoice==0)
					confirmChoice=1;
				else
					confirmChoice=0;
			}else {
				selectedCol--;
				if(selectedCol<0)
					selectedCol=cardsInCurrentRow()-1;
			}
		}

		repaint();
	}
	/**
	 * 计算当前行有多少张牌
	 * @return 当前行的牌数
	 */
	public final int cardsInCurrentRow(){
		// Full rows hold cardsPerRow cards and the last row holds the rest. Example: 17 cards at 7
		// per row give 3 rows, and the last holds 17 - 2*7 = 3.
		int rows=getRowCount();
		if(selectedRow<rows-1)
			return cardsPerRow;
		else{
			return handCards.size()-(rows-1)*cardsPerRow;
		}
	}
	/**
	 * 数字键 1 的处理
	 */
	private final void onKeyToggle(int keyCode,int gameAction){
		// Key 1 toggles the card under the cursor, and only in the play phase.
		if(gameState==102){
			toggleSelected();
			return;
		}
		
	}
	/**
	 * 数字键 3 的处理
	 */
	private final void onKeyClear(int keyCode,int gameAction){
		// Key 3 unselects every card, and only in the play phase.
		if(gameState==102){
			clearSelection();
			return;
		}
		
	}
	/**
	 * 清空当前选中的手牌
	 */
	private final void clearSelection(){
		// The loop stops at the first null entry and returns without repainting.
		Card card=null;
		for(int i=0;i<handCards.size();i++){
			
			card=(Card)handCards.elementAt(i);
			if(card==null)
				return;
			
			card.selected=false;
		}
		repaint();
	}
	/**
	 * 切换当前光标所在牌的选中状态
	 */
	private final void toggleSelected(){
		// A null cursor card, from an empty hand or a cursor past its end, makes this a no-op.
		Card card=getCursorCard();

		if(card==null)
			return;
		
		if(card.selected)
			card.selected=false;
		else
			card.selected=true;
		repaint();
	}
	/**
	 * 键盘事件分发
	 * @param keyCode 键码
	 * @param gameAction 游戏动作码
	 */
	public final void onKeyPress(int keyCode, int gameAction)
	{
		// Keys are ignored entirely while the waiting screen is up.
		if(gameState==-2)
			return;

		onKeyPressed(keyCode, gameAction);
	}

	/**
	 * 获取指定位置相对于本方的位置
	 * @param idx 桌位索引
	 * @return 相对方向（0=我方，1=下家，2=上家，3=其他）
	 */
	private final int relativeSeat(int idx) 
	{
		// Next seat is checked before previous seat and then the user's own seat; the result is
		// passed to drawNumber as its position code.
		if (nextSeat(mySeat) == idx) {
			return 1;// 下家
		}
		if (nextSeat(idx) == mySeat) {
			return 2;// 上家
		}
		if (idx == mySeat) {
			return 0;// 我方
		}
		return 3;
	}
	
	/**
	 * 绘制叫分面板
	 * @param g 图形绘制上下文
	 */
	final void drawBidPanel(Graphics g) {
		// 叫分基准超出范围时不绘制
		if (bidBase >= 3 || bidBase < 0) {
			// A minimum of 3 or more leaves no value to offer, so no panel is drawn.
			return;
		}
		
		// 只有本方叫分时才绘制面板
		if (bidPlayerIdx == mySeat) {
			// 计算叫分按钮起始 X 坐标（居中）
			int cellX = (Display.width - (4 - bidBase) * bidCellWidth) / 2;
			// Same centred start as the hit test in onPress. Example: bidBase 0 and bidValue 2 put
			// the arrow at the middle of the third cell, bidBtnX + 2.5 cells.
			int bidBtnX = cellX;
			
			// 绘制所有可选的叫分按钮
			for (int i = bidBase; i < 4; i++) {
				// Frame i of a four-column strip, so each button shows the image for its own
				// value.
				drawSprite(g, bidImage, cellX, bidY, 4, 1, i,0);
				cellX += bidCellWidth;
			}
			
			// 绘制当前选中叫分的箭头光标
			int optionIndex = bidValue - bidBase;
			cellX = bidBtnX + optionIndex * bidCellWidth + bidCellWidth / 2;
			// The arrow is anchored by its bottom centre one pixel above the buttons.
			g.drawImage(arrowImage, cellX, bidY - 1, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	
	/**
	 * 绘制游戏界面
	 * @param g 图形绘制上下文
	 */
	public final void paint(Graphics g) {
		// Every frame first clears the whole screen to the table colour.
		g.setColor(0x29750B);
		g.fillRect(0, 0, Display.width, Display.height);
			
		// The waiting screen replaces the table drawing completely.
		if (gameState ==-2) {
			drawWaiting(g);
			return;
		}
			
		// 绘制桌位头像
		for (int i = 0; i < playerCount; i++) {
			// Avatars are drawn before anything else so cards and dialogs can overlap them.
			drawSeat(g, i, 0);
		}
		
		// 绘制软键图片
		if(Display.touchEnabled)
			g.drawImage(softKeyImage, softKeyX, softKeyY, Graphics.TOP|Graphics.LEFT);
		
		// In the play phase the order sets the layering: played groups, then the hand, then the
		// cursor frame on top of it, then the dialog and the message box last so they cover the
		// cards.
		if (gameState == 101) {
			// 绘制手牌
			drawHand(g);
			// 绘制叫分面板
			drawBidPanel(g);
			// 绘制倒计时数字
			drawCountdown(g);
		}else if (gameState ==102) {
			// 绘制倒计时数字
			drawCountdown(g);
			// 绘制所有出牌
			drawTricks(g);
			// 绘制手牌
			drawHand(g);
			// 绘制光标
			drawCursor(g);
			// 绘制底牌
			drawBottomCards(g);
			// 绘制各玩家手牌数量
			drawCardCounts(g);

			// 绘制出牌按钮（触屏机型）
			if (Display.touchEnabled && currentTurn == mySeat && !passConfirm)
				g.drawImage(playImage, (Display.width - playButtonWidth) / 2, playButtonY,Graphics.TOP | Graphics.LEFT);
			
			// 若处于确认过牌状态，绘制提示框
			if (passConfirm)
				drawConfirmPass(g);

			// 若有消息显示，绘制消息框
			if (messageLines >= 1 && messageTimer > 0)
				drawSeat(g, mySeat, 1);
		}
	}


	/**
	 * 绘制底牌
	 * @param g 图形绘制上下文
	 */
	public final void drawBottomCards(Graphics g) {
		// Errors while drawing bottom cards are swallowed so the rest of the frame still paints.
		try {
			for (int i = 0; i < bottomCards.size(); i++) {
				// At most three bottom cards are drawn.
				if (i > 2) return;
					
				// 计算底牌位置（居中排列）
				int containerX = (Display.width - bottomCards.size() * cardWidth) / 2;
				// Cards are centred side by side. Example: width 176 and card width 20 with three
				// cards give x 58, 78 and 98; drawCardImage is called with atTop true, so it
				// places them at y 0.
				containerX += i * cardWidth;
				int containerY = g.getFont().getHeight() + 2;
				
				// 绘制单张底牌
				drawCardImage(
					(Card) bottomCards.elementAt(i),
					g,
					containerX,
					containerY,
					true);
			}
		} catch (Exception e) {
			// 忽略异常，避免界面崩溃
		}
	}

	/**
	 * 绘制过牌确认提示框
	 * @param g 图形绘制上下文
	 */
	final void drawConfirmPass(Graphics g) {
		// 计算提示框左上角坐标
		int x = (Display.width - confirmWidth) / 2;
		// Centred the same way as the hit test in onConfirmPassClick.
		int y = (Display.height - confirmHeight) / 2;
		
		// 绘制提示框背景
		g.drawImage(confirmPassImage, x, y, Graphics.TOP | Graphics.LEFT);
		
		// 绘制选项边框（高亮选中项）
		g.setColor(0xFF0000);
		// Two nested red outlines mark the current choice; the offsets match the tap boxes in
		// onConfirmPassClick.
		if (confirmChoice == 0) {
			// “过牌”按钮高亮
			g.drawRect(x + 6, y + 20, 38, 16);
			g.drawRect(x + 6 + 1, y + 20 + 1, 36, 14);
		} else {
			// “取消”按钮高亮
			g.drawRect(x + 54, y + 20, 38, 16);
			g.drawRect(x + 54 + 1, y + 20 + 1, 36, 14);
		}
	}

	/**
	 * 绘制一轮出牌
	 * @param g 图形绘制上下文
	 * @param groupCards 出牌对象
	 * @param x 起始 X 坐标
	 * @param y 起始 Y 坐标
	 */
	final void drawTrick(Graphics g, CardGroup groupCards, int x, int y) {
		// 若过牌，显示过牌图标
		if (groupCards.cardCount() == 0) {
			// An empty group is a pass, shown as the pass image in place of cards.
			g.drawImage(passImage, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		
		// 绘制出牌中的每张牌
		for (int i = 0; i < groupCards.cardCount(); i++) {
			// x moves forward before each card, so the first card sits one spacing to the right;
			// this is why callers centre with (count + 1) * cardSpacing.
			x += cardSpacing;
			drawCard((Card) groupCards.cards.elementAt(i), g, x, y);
		}
	}



	/**
	 * 绘制手牌
	 * @param g 图形绘制上下文
	 */
	private final void drawHand(Graphics g) {
		// Any exception stops drawing the remaining cards without ending the frame.
		try {
			for (int i = 0; i < handCards.size(); i++) {
				Card card = (Card) handCards.elementAt(i);
				if (card != null) {
					// Same positions that selectCardAt hit-tests; drawCardImage adds the lift for
					// selected cards.
					drawCard(card, g, cardX(i), cardY(i));
				}
			}
		} catch (Exception e) {
			// 忽略异常
		}
	}


	/**
	 * 绘制光标边框
	 * @param g 图形绘制上下文
	 */
	private final void drawCursor(Graphics g) {
		// Blue frame around the card under the keyboard cursor.
		g.setColor(0, 0, 255);
		Card cursorCard = getCursorCard();
		
		if (cursorCard != null) {
			// Same row-major index as getCursorCard, so the frame and toggleSelected refer to the
			// same card.
			int cardIndex = selectedRow * cardsPerRow + selectedCol;
			drawCardFrame(
				cursorCard,
				g,
				cardX(cardIndex),
				cardY(cardIndex),
				cardWidth,
				cardHeight);
		}
	}


	/**
	 * 绘制卡牌边框（选中卡牌的高亮效果）
	 * @param card 卡牌
	 * @param g 图形绘制上下文
	 * @param x 坐标 X
	 * @param y 坐标 Y
	 * @param w 宽度
	 * @param h 高度
	 */
	public final void drawCardFrame(Card card, Graphics g,
									int x, int y, int w, int h) {
		// Selected cards are raised 5 pixels in drawCardImage, so the frame rises by the same
		// amount.
		if (card.selected) {
			// 已选中的卡牌：向上偏移 5 像素并绘制双线边框
			g.drawRect(x, y - 5, w, h);
			// The second rectangle is one pixel larger on every side, which gives a two-pixel
			// outline.
			g.drawRect(x - 1, y - 5 - 1, w + 2, h + 2);
		} else {
			// 未选中的卡牌：绘制双线边框
			g.drawRect(x, y, w, h);
			g.drawRect(x - 1, y - 1, w + 2, h + 2);
		}
	}


	/**
	 * 获取当前光标指向的手牌
	 * @return 卡牌对象，若不存在则返回 null
	 */
	private final Card getCursorCard() {
		try {
			if (handCards.size() == 0) {
				return null;
			}
			
			// Row-major index. Example: 7 per row, row 2, column 2 gives 16; anything outside 0 to
			// size - 1 returns null and hides the cursor.
			int idx = selectedRow * cardsPerRow + selectedCol;
			if (idx > handCards.size() - 1 || idx < 0) {
				return null;
			}
			return (Card) handCards.elementAt(idx);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 计算手牌占用的行数
	 * @return 行数
	 */
	public final int getRowCount() {
		// Rounds up. Example: 17 cards at 7 per row gives 2 full rows plus 3 left over, so 3 rows;
		// an empty hand gives 0.
		int rows = handCards.size() / cardsPerRow;
		if (handCards.size() % cardsPerRow > 0) {
			rows++;
		}
		return rows;
	}

	/**
	 * 计算指定手牌的 X 坐标
	 * @param index 手牌索引
	 * @return X 坐标
	 */
	private final int cardX(int index) {
		// Column times spacing. Example: index 9 at 7 per row with spacing 13 is column 2, so x
		// 26.
		return index % cardsPerRow * cardSpacing;
	}

	/**
	 * 计算指定手牌的 Y 坐标（最后一行位于屏幕底部）
	 * @param index 手牌索引
	 * @return Y 坐标
	 */
	private final int cardY(int index) {
		int rows = getRowCount();
		// Rows are stacked up from the bottom, so the last row sits fully visible and earlier rows
		// are partly covered. Example: 2 rows, cardHeight 40, rowSpacing 36: row 0 at
		// height-76, row 1 at height-40.
		int y = Display.height - (cardHeight + rowSpacing * (rows - index / cardsPerRow - 1));
		// 触屏机型为软键留出空间
		if (Display.touchEnabled) {
			// On touch devices the whole hand moves up by the soft key height so the soft key is
			// not covered.
			y -= softKeyHeight;
		}
		return y;
	}

	/**
	 * 计算卡牌在图集中的索引
	 * @param card 卡牌对象
	 * @return 卡牌的索引（0-53）
	 */
	public final int cardIndex(Card card) {
		// Maps a card to a cell of the 13-column, 5-row atlas that loadImages slices. Suit 4 holds
		// the two jokers, at cells 52 and 53.
		int i = 0;
		// 处理大小王
		if (card.suit == 4) {
			if (card.rank == 0)
				i = 52;
			if (card.rank == 1)
				i = 53;
			return i;
		}
		
		// 处理普通牌：点数 14 排在第一列，15 排在第二列，其余依次后移
		int n = 0;
		// Rank 14 goes in column 0, rank 15 in column 1, and other ranks in column rank - 1.
		// Example: suit 2 rank 5 gives 2*13 + 4 = 30.
		if (card.rank == 14)
			n = 0;
		else if (card.rank == 15)
			n = 1;
		else
			n = card.rank - 1;
		
		// 计算完整索引：先花色后等级
		return card.suit * 13 + n;
	}

	/**
	 * 绘制单张卡牌
	 * @param card 卡牌对象
	 * @param g 图形绘制上下文
	 * @param x 坐标 X
	 * @param y 坐标 Y
	 */
	public final void drawCard(Card card, Graphics g, int x, int y) {
		// Hand and played cards share this path, so selected cards are raised here as well.
		drawCardImage(card, g, x, y, false);
	}

	/**
	 * 绘制卡牌图像
	 * @param card 卡牌对象
	 * @param g 图形绘制上下文
	 * @param x 坐标 X
	 * @param y 坐标 Y
	 * @param atTop 是否绘制在屏幕顶部（用于底牌显示）
	 */
	public final void drawCardImage(Card card, Graphics g,
									int x, int y, boolean atTop) {
		if (card == null) return;
		
		// idx % 13 is the atlas column and idx / 13 the row. Example: idx 53 gives column 1, row
		// 4. With atTop set, y is forced to 0 and the selection lift is not applied.
		try {
			// 获取卡牌在图集中的索引
			int idx = cardIndex(card);
			
			// 绘制在顶部时 y 坐标为 0；否则根据选中状态调整
			if (atTop) {
				y = 0;
			} else if (card.selected) {
				// 已选中的卡牌向上偏移 5 像素
				y -= 5;
			}
			
			// 计算卡牌所在图集的行数
			int rows = cardsImage.getHeight() / cardHeight;
			
			// 绘制卡牌
			drawSprite(g, cardsImage.getWidth(), cardsImage.getHeight(),
				cardsImage, x, y, 13, rows, idx % 13, idx / 13);
		} catch (Exception e) {
			// 忽略异常，避免界面卡顿
		}
	}


	/**
	 * 计时器:游戏中定时调用，用于处理倒计时和超时自动出牌
	 */
	public final void onTick() {
		// The message timer drops every tick in every state, before the checks below.
		messageTimer--;
		// Negative states, such as -4 after a round ends, do no timer work.
		if (gameState < 0) return;
		// A countdown of -1 means no timer is running.
		if(countdown<0) return;
		
		// 叫分阶段：计时器到 0 时自动按当前最低分值提交叫分
		if (gameState ==101) {
			// When time runs out, the lowest allowed bid is sent. Example: after another seat bid
			// 1, bidBase is 2 and 2 is sent; bidPlayerIdx becomes -1, so later ticks at zero send
			// nothing.
			if (countdown == 0) {
				if(bidBase>=3)
					return;
				
				if(bidPlayerIdx!=mySeat) // 非本方叫分，不处理
					return;
				
				// 防止再次请求，置空索引
				bidPlayerIdx=-1;

				// 构造自动叫分请求
				StringBuffer sb=new StringBuffer();
				sb.append(615);
				sb.append("&JiaoFenValueIdx=");
				sb.append(bidBase);
				Display.getInstance().send(sb.toString());
			}
		}
		
		// 出牌阶段：计时器到 0 时自动出牌
		if (gameState ==102) {
			// Fires once, because sendPlay sets currentTurn to -1.
			if (countdown == 0 && currentTurn == mySeat) {
				autoPlay();// 自动出牌
			}
		}
		// Repaints every tick so the countdown number stays current.
		repaint();
	}


	/**
	 * 超时未出牌时代替玩家出牌
	 */
	final void autoPlay() {
		// The leader plays the first card of the sorted hand; otherwise the group stays empty,
		// which sendPlay sends as a pass without asking for confirmation.
		Vector v = new Vector();
		
		if (tricks.isEmpty()) {
			// 首家必须出牌，出手牌中的第一张
			v.addElement(handCards.firstElement());
		}
		// Closes any open pass dialog, because the turn is being taken automatically.
		passConfirm = false;
		sendPlay(new CardGroup(v, false));
	}

	/**
	 * 处理出牌消息
	 * @param msg 消息体
	 */
	private final void onPlayCards(Message msg) {
		// The server's echo replaces the locally shown play: lastPlays is cleared and the group is
		// added to tricks below.
		lastPlays.removeAllElements();
		// No timer runs while the message is handled, including the pauses below.
		countdown = -1;
		countdownStart = countdown;
		Display.setMode(0);
		
		// 出牌玩家桌位及所出的牌
		int seat = Integer.parseInt(msg.getString("idx"));
		Vector cards = split(msg.getString("cards"), ';');
		CardGroup group = new CardGroup(cards, true);
		// Only the user's own plays remove cards from handCards; the count for the playing seat
		// drops in both branches.
		if (seat == mySeat) {
			lastPlayedByMe = false;
			tricks.addElement(group);
			cardsInHand[mySeat] -= group.cardCount();
			// 从手牌中移除已出的牌
			removeCards(handCards, group.cards);
		} else {
			tricks.addElement(group);
			cardsInHand[seat] -= group.cardCount();
		}
		
		boolean trickEnd = "1".equals(msg.getString("isTrackEnd"));
		boolean stageEnd = "1".equals(msg.getString("isStageEnd"));
		// Normal case: the play is shown for 1 second, then the turn passes to the next seat with
		// a full timer. Thread.sleep blocks the thread that delivered the message.
		if (!trickEnd && !stageEnd) {
			// 本轮未结束，轮到下一家
			repaint();
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				// 忽略中断
			}
			currentTurn = nextSeat(seat);
			countdown = playMaxDelay;
			countdownStart = countdown;
			repaint();
			return;
		}
		
		// Trick end: the table shows the finished trick for 1.5 seconds with no active turn, then
		// clears it and gives the lead to the seat named in "firstsite".
		if (trickEnd) {
			// 一轮结束，由服务器指定的玩家首先出牌
			currentTurn = -1;
			repaint();
			try {
				Thread.sleep(1500L);
			} catch (InterruptedException e) {
				// 忽略中断
			}
			tricks.removeAllElements();
			firstSite = Integer.parseInt(msg.getString("firstsite"));
			currentTurn = firstSite;
			countdown = playMaxDelay;
			countdownStart = countdown;
		}
		
		// Runs after the trick-end block when both flags are set: after a 2-second pause it clears
		// the table, passes the message to applyResult and sets a negative state.
		if (stageEnd) {
			// 一局结束
			currentTurn = -1;
			landlordIdx = -1;
			countdown = -1;
			countdownStart = countdown;
			repaint();
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				// 忽略中断
			}
			firstSite = -1;
			tricks.removeAllElements();
			applyResult(msg);
			// A negative state stops onTick from acting on timers until a later state change.
			gameState = -4;
		}
		repaint();
	}

	/**
	 * 绘制座位：玩家头像、叫分标记及消息框
	 * @param g 图形绘制上下文
	 * @param seat 桌位索引
	 * @param mode 绘制模式（0=头像，1=仅消息框，2=头像及消息框）
	 */
	public final void drawSeat(Graphics g, int seat, int mode) {
		// A negative seat or an empty player slot draws nothing.
		if (seat < 0) {
			return;
		}
		if (playerIds[seat] < 0) {
			return;
		}
		
		int avatarX = 0;
		int avatarY = 0;
		int boxX = 0;
		int boxW = 0;
		int boxY = 0;
		int boxH = 0;
		
		// 根据消息内容计算消息框尺寸
		if (messageLines > 0) {
			// The box fits the widest line plus 2 pixels of padding on each side. Example: two
			// lines with font height 12 give a height of 28.
			int textWidth = g.getFont().stringWidth(messageLine1);
			if (messageLine2 != null) {
				textWidth = Math.max(g.getFont().stringWidth(messageLine2), textWidth);
			}
			if (messageLine3 != null) {
				textWidth = Math.max(g.getFont().stringWidth(messageLine3), textWidth);
			}
			boxW = textWidth + 4;
			boxH = g.getFont().getHeight() * messageLines + 4;
		}
		
		// 计算头像及消息框位置
		if (seat == mySeat) {
			// One eighth of avatarImageWidth is used as one avatar's width throughout this class.
			avatarX = (Display.width - avatarImageWidth / 8) / 2;
			avatarY = Display.height - avatarHeight - 2;
			if (gameState == 102 || gameState == 101) {
				// During bidding and play the user's avatar sits above all hand rows.
				avatarY -= rowSpacing * getRowCount();
			}
			if (Display.touchEnabled) {
				avatarY -= softKeyHeight;
			}
			boxX = (Display.width - boxW) / 2;
			boxY = avatarY - boxH;
		} else if (seat == (mySeat + 1) % playerCount) {
			avatarX = Display.width - avatarImageWidth / 8;
			avatarY = Display.height / 6;
			boxX = avatarX - boxW - 2;
			boxY = avatarY;
		} else if (seat == (mySeat - 1 + playerCount) % playerCount) {
			avatarX = 0;
			avatarY = Display.height / 6;
			boxX = avatarImageWidth / 8 + 2;
			boxY = avatarY;
		}
		
		// 计算叫分标记位置
		int markX = 0;
		if (seat == mySeat) {
			// The bid mark goes two card spacings left of centre for the user, near the right edge
			// for the next seat, and near the left edge for the previous seat.
			markX = (Display.width - 2 * cardSpacing) / 2;
		}
		if (nextSeat(mySeat) == seat) {
			markX = Display.width - 2 * cardSpacing - 5;
		}
		if (nextSeat(seat) == mySeat) {
			markX = 5;
		}
		int markY = avatarY + avatarHeight * 2 / 3;
		
		// Mode 1 draws only the message box, which paint uses to layer it over the cards.
		if (mode != 1) {
			drawAvatar(g, seat, avatarX, avatarY);
		}
		
		// The mark is the bid image frame for bidHighlight, drawn beside highlightSite only.
		if (gameState > 0 && bidHighlight >= 0 && highlightSite == seat) {
			drawSprite(g, bidImage, markX, markY, 4, 1, bidHighlight, 0);
		}
		
		// 绘制本方消息框
		if (mode != 0 && messageLines > 0 && messageTimer >= 0 && seat == mySeat) {
			drawBox(g, boxX, boxY, boxW, boxH);
			g.setColor(0);
			int textX = boxX + 2;
			int textY = boxY + 2;
			if (messageLines > 0 && messageLine1 != null) {
				g.drawString(messageLine1, textX, textY, Graphics.TOP | Graphics.LEFT);
				textY += g.getFont().getHeight();
			}
			if (messageLines > 1 && messageLine2 != null) {
				g.drawString(messageLine2, textX, textY, Graphics.TOP | Graphics.LEFT);
				textY += g.getFont().getHeight();
			}
			if (messageLines > 2 && messageLine3 != null) {
				g.drawString(messageLine3, textX, textY, Graphics.TOP | Graphics.LEFT);
			}
			return;
		}
	}

	/**
	 * 绘制其他玩家的剩余手牌数
	 * @param g 图形绘制上下文
	 */
	final void drawCardCounts(Graphics g) {
		// Shows the count in brackets beside each opponent; counts above 50 are skipped.
		for (int i = 0; i < 3; i++) {
			int cardCount = cardsInHand[i];
			// 跳过本方及手牌数超过 50 的座位
			if (i == mySeat || cardCount > 50) continue;

			g.setColor(0xFF0000); 
			int y=Display.height/6+avatarHeight-2;
			// The text baseline is kept at least two text lines down so the count is not cut off
			// at the top.
			if(y<textLineHeight*2+2)
				y=textLineHeight*2+2;
			
			if (nextSeat(mySeat) == i) { // 下家
				int x = Display.width - 2 - avatarImageWidth / 8;
				g.drawString("[" + cardCount + "]", x, y,
					Graphics.RIGHT | Graphics.BOTTOM);
			}
			if (nextSeat(i) == mySeat) { // 上家
				int x = 2 + avatarImageWidth / 8;
				g.drawString("[" + cardCount + "]", x, y,
					Graphics.LEFT | Graphics.BOTTOM);
			}
		}
	}


	/**
	 * 绘制所有出牌
	 * @param g 图形绘制上下文
	 */
	private final void drawTricks(Graphics g) {
		// Nothing is drawn until a leader is known.
		if (firstSite < 0) {
			return;
		}
		
		int x = 10;
		int y = 10;
		
		// 绘制最后 3 轮出牌
		int startIdx = tricks.size() - 3;
		if (startIdx < 0) startIdx = 0;
		
		for (int i = startIdx; i < tricks.size(); i++) {
			CardGroup groupCards = (CardGroup) tricks.elementAt(i);
			if (groupCards == null) continue;
			
			// 计算出牌应该显示在哪个座位附近
			int seat = (firstSite + i) % 3;
			
			// 本方出牌显示在屏幕底部上方
			if (seat == mySeat) {
				// The user's group is centred above the hand rows, the same spot used for
				// lastPlays below.
				x = (Display.width - (groupCards.cardCount() + 1) * cardSpacing) / 2; // 居中
				int y_base = Display.height - avatarHeight - 2;
				y = y_base - rowSpacing * getRowCount();
				if (Display.touchEnabled) y -= softKeyHeight; // 触屏机型再上移
			}
			
			// 下家出牌显示在屏幕右侧上方
			if (nextSeat(mySeat) == seat) {
				x = Display.width - (groupCards.cardCount() + 1) * cardSpacing - 5;
				// Large groups for the next seat are kept from running off the left edge.
				if (x < 0) x = 0;
				y = Display.height / 6 + rowSpacing + 2;
			}
			
			// 上家出牌显示在屏幕左侧上方
			if (nextSeat(seat) == mySeat) {
				x = 2;
				y = Display.height / 6 + rowSpacing;
			}
			
			// 本方刚出过牌时跳过本方记录，并跳过当前行动玩家
			if ((lastPlayedByMe && seat == mySeat) || seat == currentTurn)
				continue;
			
			// 绘制该轮出牌
			drawTrick(g, groupCards, x, y);
		}
		
		// 绘制本方刚出的牌
		for (int i = 0; i < lastPlays.size(); i++) {
			CardGroup groupCards = (CardGroup) lastPlays.elementAt(i);
			
			x = (Display.width - (groupCards.cardCount() + 1) * cardSpacing) / 2; // 居中
			int y_base = Display.height - avatarHeight - 2;
			y = y_base - rowSpacing * getRowCount();
			if (Display.touchEnabled) y -= softKeyHeight; // 触屏机型再上移
			
			drawTrick(g, groupCards, x, y);
		}
	}

	/**
	 * 绘制等待界面（游戏未开始）
	 * @param g 图形绘制上下文
	 */
	final void drawWaiting(Graphics g) {
		// 计算提示框尺寸及位置
		int w = g.getFont().stringWidth(statusText) + 4;
		// The box fits statusText plus 2 pixels of padding per side and is centred on the screen.
		int h = g.getFont().getHeight() + 4;
		int x = (Display.width - w) / 2;
		int y = (Display.height - h) / 2;
		
		// 绘制背景框
		drawBox(g, x, y, w, h);
		
		// 绘制黑色文本
		g.setColor(0x000000);
		g.drawString(statusText, x + 2, y + 2, Graphics.LEFT | Graphics.TOP);
		
		// 触屏机型绘制软键
		if (Display.touchEnabled)
			g.drawImage(softKeyImage, softKeyX, softKeyY, Graphics.TOP | Graphics.LEFT);
		
		// 绘制所有座位
		for (int i = 0; i < playerCount; i++) {
			// Mode 2 draws each avatar together with any message box.
			drawSeat(g, i, 2);
		}
	}



	/**
	 * 处理叫分消息（叫分更新）
	 * @param msg 消息体
	 */
	private final void onBidMessage(Message msg) {
		// The timer stops while the bid is processed and is restarted below for whoever acts next.
		countdown = -1;
		countdownStart = countdown;
		Display.setMode(0);
		
		// 解析叫分相关信息
		int seat = Integer.parseInt(msg.getString("idx"));// 叫分玩家桌位编号
		// bidValueIdx is also drawn beside the bidder's seat through bidHighlight.
		bidValueIdx = Integer.parseInt(msg.getString("JiaoFenValueIdx"));// 叫分值
		
		// 叫分值小于 3 时记录，用于在座位旁显示
		if (bidValueIdx < 3) {
			bidHighlight = bidValueIdx;
		}
		highlightSite = seat;
		
		// 设置消息显示时间
		messageTimer = 10;
		
		// 更新当前最低叫分要求
		if (bidValueIdx < 3) {
			// A bid below 3 raises the minimum to one above it and moves the cursor there.
			// Example: a bid of 1 makes 2 the lowest value offered.
			bidBase = bidValueIdx + 1;
			bidValue = bidBase;
		}
		
		// 检查叫分流程是否结束（游戏开始）
		if (Integer.parseInt(msg.getString("FinnishJiaoFen")) == 1) {// 本轮结束，游戏开始
			landlordIdx = Integer.parseInt(msg.getString("ZhuangJia_Idx"));// 地主索引
			if (landlordIdx != -1) {//产生了地主信息
				highlightSite = landlordIdx;
				firstSite = landlordIdx;
				currentTurn = landlordIdx;
				
				// 更新地主手牌数（增加 3 张底牌）
				cardsInHand[landlordIdx] += 3;
				
				// 解析底牌列表
				String str = msg.getString("DiPaiList");
				String[] strArray = new String[3];
				// Three bottom cards are always read; they are also kept in bottomCards for
				// display.
				splitCards(str, strArray, 3);
				
				bottomCards.removeAllElements();
				for (int n = 0; n < 3; n++) {
					Card card = new Card(strArray[n]);
					bottomCards.addElement(card);
					
					// 若是本方为地主，将底牌加入手牌
					if (landlordIdx == mySeat) {
						// Only when the user is the landlord do the cards join the hand, in sorted
						// position.
						insertCard(handCards, card);
					}
				}
				
				// 转入出牌阶段
				gameState = 102;// 出牌状态
				countdown = playMaxDelay;
				countdownStart = countdown;
			} else {//未产生地主信息
				// No landlord: no one may bid, and the state stays 101 until a later message
				// changes it.
				bidPlayerIdx = -1;
			}
		} else {
			// 叫分未结束，轮到下一家叫分
			bidPlayerIdx = nextSeat(seat);
			countdown = bidMaxDelay;// 设置叫分最长时间
			countdownStart = countdown;
		}
		repaint();
	}



	/**
	 * 处理恢复对局状态消息（重连时）
	 * @param msg 消息体
	 */
	private final void onRestoreState(Message msg) {
		// 恢复出牌次序相关状态
		firstSite = msg.getInt("FirstSite");
		// The landlord is marked as the highlighted seat, as it is when bidding finishes.
		landlordIdx = msg.getInt("ZhuangJia_Idx");
		highlightSite = landlordIdx;
		
		// 恢复游戏状态
		gameState = msg.getInt("CurClientState");
		currentTurn = msg.getInt("CurwhosTurn");
		// Time already used is taken off the phase limit. Example: playMaxDelay 66 with 20 used
		// restores a countdown of 46.
		int usedTime = msg.getInt("CurwhosTurnUseTime");

		// 恢复底牌
		String dipaistr = msg.getString("DiPaiList");
		// The bottom cards are replaced only when the string has a ';' after its first character.
		if (dipaistr != null && dipaistr.indexOf(';') > 0) {
			bottomCards.removeAllElements();
			String[] pais = new String[3];
			splitCards(dipaistr, pais, 3);
			for (int i = 0; i < 3; i++) {
				bottomCards.addElement(new Card(pais[i]));
			}
		}
		
		// 根据游戏阶段恢复倒计时
		if (gameState == 101) {
			countdown = bidMaxDelay - usedTime;
		} else {
			countdown = playMaxDelay - usedTime;
		}
		countdownStart = countdown;

		// 恢复叫分信息
		bidPlayerIdx = msg.getInt("JiaoFenPlayerIdx");
		// The last bid value is also shown beside the seats through bidHighlight.
		bidValueIdx = msg.getInt("JiaoFenValueIdx");
		
		// 恢复自己的 myTurn（方便确认自己的座位）
		mySeat = msg.getInt("myTurn");
		bidHighlight = bidValueIdx;

		// 恢复手牌
		int cardCount = msg.getInt("myCardsCount");
		handCards.removeAllElements();
		// The array is sized from myCardsCount, so the restored hand has exactly that many
		// entries.
		String[] pais = new String[cardCount];
		splitCards(msg.getString("myCards"), pais, cardCount);
		for (int i = 0; i < pais.length; i++) {
			insertCard(handCards, new Card(pais[i]));
		}
		
		// 恢复出牌队列
		tricks.removeAllElements();
		int currTricksCount = msg.getInt("currTricksCount");
		if (currTricksCount > 0) {
			String curTricksStr = msg.getString("currTricks");
			// Groups are separated by ',' and cards within a group by ';'. Example: "a;b,c"
			// restores two groups.
			Vector trickStrings = split(curTricksStr, ',');
			for (int i = 0; i < trickStrings.size(); i++) {
				String str = (String) trickStrings.elementAt(i);
				Vector vec = split(str, ';');
				tricks.addElement(new CardGroup(vec, true));
			}
		}

		// 恢复各项数据：玩家手牌数等
		for (int i = 0; i < cardsInHand.length; i++) {
			// Reads the keys CardsCountInHand0 to CardsCountInHand2, one per seat.
			cardsInHand[i] = msg.getInt("CardsCountInHand" + i);
		}
		
		repaint();
	}



	/**
	 * 消息接收回调，分发消息到具体处理方法
	 * @param msg 消息对象
	 */
	public final void onMessage(Message msg) {
		// The codes match the prefixes of outgoing requests: 615 for bids and 616 for plays; 25
		// restores a game in progress, and other types are ignored.
		switch (msg.getType()) {
			case 615:
				onBidMessage(msg);
				break;
			case 616:
				onPlayCards(msg);
				break;
			case 25:
				onRestoreState(msg);
				break;
		}
	}

	/**
	 * 释放图片资源
	 */
	public final void release()
	{
		// The static arrow image is cleared here too.
		cardsImage=null;
		arrowImage=null;
		bidImage=null;
		playImage=null;
		confirmPassImage=null;
		passImage=null;
	}

	/**
	 * 其他玩家行动已持续至少 10 个计时单位时，返回所有玩家的手牌总数
	 * @return 手牌总数，否则为 0
	 */
	public final int countPendingCards() 
	{
		// No active turn, or the user's own turn, gives 0.
		if(currentTurn==-1)
			return 0;
		
		if(currentTurn==mySeat)
			return 0;
		
		// countdownStart keeps the value from the start of the turn, so the difference is the elapsed
		// time. Example: 66 and 55 give 11, which is enough.
		if(countdownStart-countdown<10)
			return 0;
		
		// Sums every seat's count. Example: 15, 17 and 20 give 52.
		int total=0;
		if(cardsInHand!=null){
			for (int i=0; i<cardsInHand.length; i++) {
				total+=cardsInHand[i];
			}
		}
		
		return total;
	}

	/**
	 * 绘制二位数的数字（显示倒计时）
	 * @param g 图形绘制上下文
	 * @param value 要显示的数字
	 * @param position 显示位置（0=底部，1=右上，2=左上，3=中央）
	 */
	private final void drawNumber(Graphics g,int value,int position) 
	{
		// Position codes match relativeSeat: 0 above the user's hand, 1 top right, 2 top left, 3
		// screen centre.
		int x=12;
		int y=0;
		int digitW=7;
		int digitH=13;
		
		switch(position){
		case 0:
			x=Display.width/2+avatarImageWidth/8;
			y=Display.height-3-getRowCount()*cardHeight-textLineHeight;
			break;
		case 1:
			x=Display.width-5-16;
			y=Display.height/6-textLineHeight-2;
			break;
		case 2:
			x=5;
			y=Display.height/6-textLineHeight-2;
			break;
		case 3:
			x=Display.width/2;
			y=Display.height/3;
			break;
		}
		
		//倒计时的数字
		final int color=0xFF0000;
		// 48 is the character '0', so a single-digit value shows with a leading zero.
		char tens=48;
		char units=48;
		
		String str=Integer.toString(value);
		
		// Example: 7 gives '0' and '7', 25 gives '2' and '5'; only the first two characters are
		// ever used.
		if(value>=10)
		{
			tens=str.charAt(0);
			units=str.charAt(1);
		}else if(value>=0)
			units=str.charAt(0);
		else
			units=str.charAt(1);

		// Each digit is 7x13 pixels with a 2-pixel gap between them.
		drawDigit(tens, x, y, digitW, digitH, color,true,true, g);
		drawDigit(units,x+digitW+2, y, digitW, digitH, color,true,true,g);
		
	}
	
	
	/************************************************************************************
	 * 绘制倒计时数字（显示当前行动玩家的倒计时）
	 * @param g 图形绘制上下文
	 */
	private final void drawCountdown(Graphics g) 
	{
		// Position 0, above the user's hand, is the default when the user is the one acting.
		int position=0;
		// During bidding the number sits beside the current bidder.
		if(gameState==101){
			if(bidPlayerIdx!=mySeat)
				position=relativeSeat(bidPlayerIdx);
			
			drawNumber(g,countdown,position);
		}
		
		// During play the number sits beside the active seat, or in the centre when currentTurn is
		// -1.
		if(gameState==102){
			if(currentTurn!=mySeat&&currentTurn!=-1)
				position=relativeSeat(currentTurn);
			else if(currentTurn==-1)
				position=3;
			
			drawNumber(g,countdown,position);
		}
		

	}
	
}
