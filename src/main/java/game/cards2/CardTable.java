/*
 * Runs the client side of a four-seat card game: it keeps the player's sorted hand, the groups
 * played in the current round and each seat's card count, draws the table, and turns key presses
 * and touches into plays. startGame deals the hand from a server message. onMessage applies play
 * notices and table snapshots. onTick calls autoPlay when this player's countdown reaches zero. A
 * play passes from the selection in myCards through tryPlay's rule checks to sendPlay, which sends
 * a request and parks the group in myPlays; onPlayed later empties myPlays, records the group in
 * playedGroups and removes the cards from the hand. Most input and drawing happens only while
 * gameState is 102, and a currentTurn of -1 makes tryPlay refuse plays while a reply is pending.
 */
package game.cards2;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import u.Display;
import u.GameBase;
import u.Message;
import game.cards.Card;
import game.cards.Rules;
import game.cards.Trick;

public final class CardTable extends GameBase {
  /*
   * 既是数据处理器也是界面显示类
  */
  int countdownStart=0;
  public CardTable(){
    this.getClass().getName();
    // Prefix for every image path in loadImages, so the card sheet is read from /g/cards.png.
    resourcePath = "/g/";
  }
  /***********************
   牌张和出牌堆
  ************************/
  //我的牌
  public Vector myCards = new Vector();
  //从第一个出牌到最后一个出牌的有效组
  public Vector playedGroups = new Vector();
  //每个座位上的牌数
  public int[] cardsInHand = new int[4];
  
  /**
   * Seat taken from the zhuang field at deal; -1 means no hand is in progress.
   */
  public int dealer = -1;
  public int firstSite = -1;//首家
  /**
   * When true and this player still holds a full 13 cards, tryPlay requires a lead that passes
   * containsDiamondThree, and autoPlay uses a fixed opening card.
   */
  boolean firstStage = true;
  /**
   * Size of one card cell, derived in loadImages from the 13 by 4 grid of the card sheet.
   */
  int cardWidth;
  int cardHeight;
  
  public Image cardsImage;
  /**
   * Must run before startGame, because it creates myPlays, which clearState empties, and loads the
   * images whose sizes drive the layout.
   */
  public final void start(){
    myPlays = new Vector();
    loadImages();
    resetRound();
  }
  public final void resetRound(){
    // A -1 in these fields means no hand is in progress; drawPlayedCards draws nothing while
    // firstSite is negative.
    dealer = firstSite = currentTurn = -1;
    firstStage = true;
    clearState();
  }
  private final void clearState(){
    myPlays.removeAllElements();
    // A negative countdown makes onTick return early, so autoPlay cannot fire until a new turn
    // sets it again.
    countdown = countdownStart = -1;
    cursorRow = 0;
    cursorCol = 0;
    selecting = false;
    buttonIndex = 0;
    myCards.removeAllElements();
    playedGroups.removeAllElements();
    // Every seat starts at 13, so countCardsLeft sums to 52 until plays arrive.
    for(int i=0; i< 4; i++)
      cardsInHand[i] = 13;
    // -1 hides the message box, since paint needs a positive value and drawPlayer a value that is
    // not negative.
    messageTicks = -1;
  }
  protected final void startGame(Message m){
    clearState();
    // This player's seat index; every other seat position on screen is computed relative to it.
    mySeat = Integer.parseInt(m.getString("myTurn"));
    cardDelay = Integer.parseInt(m.getString("ChuPaiMaxDelay"));
    // PaiList is expected to hold 13 codes separated by ';', and splitCards fills one slot per
    // code.
    String list = m.getString("PaiList"); //13张牌
    String codes[] = new String[13];
    splitCards(list, codes, 13);
    dealer = Integer.parseInt(m.getString("zhuang"));
    // The dealer leads and holds the first turn, so index 0 of playedGroups belongs to firstSite.
    firstSite = dealer;
    currentTurn = dealer;
    firstStage = Integer.parseInt(m.getString("isFirstStage")) == 1;
    for(int i=0; i<13; i++){
      Card c = new Card(codes[i]);
      // Inserting one card at a time keeps myCards ascending, so cursor and layout indices follow
      // card order.
      insertSorted(myCards, c);
      }
    // 102 is the playing state, which enables card input, drawing of the hand and the auto-play
    // countdown.
    gameState = 102;
    countdown  = cardDelay;
    // countdownStart keeps the starting value of countdown so that countCardsLeft can measure how long the
    // current turn has lasted.
    countdownStart  = cardDelay;
    repaint();
  } 
  /**
   * Cuts s at each ';' into count strings, each piece starting just past the previous separator.
   * For "a;b" and count 2, the first pass finds ';' at 1 and stores "a", then sets i and j to 2;
   * the second finds no ';' and stores the tail "b". A trailing separator, as in "a;b;", gives the
   * same pieces.
   */
  private final static void splitCards(String s, String codes[], int count){
    int i=0,j=0;
    for(int k=0; k<count; k++){
      i=s.indexOf(';',i);
      if(i == -1)
        codes[k] = new String(s.substring(j));
      else
        codes[k] =new String(s.substring(j,i));
        // These two lines run whether or not a separator was found, since only the assignments
        // belong to the if and the else.
        i++;
        j = i;
      } 
  }
  /**
   * Inserts card before the first element it does not exceed, which keeps the vector in ascending
   * compareTo. Equal cards go in front of existing ones. lastElement of myCards is therefore
   * the highest card, which autoPlay and tryPlay depend on.
   */
  public final void insertSorted(Vector vector, Card card){
    if(vector.size() > 0){
      for(int i = 0; i < vector.size(); i++){
        if(card.compareTo((Card)vector.elementAt(i)) <= 0){
          vector.insertElementAt(card, i);
          return;
          }
        }
      vector.addElement(card);
      return;
      }
    else{
      vector.addElement(card);
      return;
      }
    }
  /***************
   选择牌后出牌的选择
  ****************/  
  public int cursorRow = 0;
  /**
   * Together with cursorRow, indexes the hand as cursorRow * cardsPerRow + cursorCol, the way
   * currentCard and drawCursor compute it.
   */
  public int cursorCol = 0;
  /////////////////////////////////////////////
  //出牌按钮在打牌桌面中间
  int playY;
  /**
   * Play button for touch devices, drawn centered horizontally at playY; it is loaded only when
   * Display.touchEnabled is true.
   */
  Image playImage;
  int playHeight;
  int playWidth;

  /**
   * Groups sent by sendPlay but not yet confirmed by a 616 notice; drawPlayedCards shows them
   * above the hand, and onPlayed empties the vector.
   */
  Vector myPlays;
  /***************************
  出牌后确定选牌，以免选错牌
  ****************************/
  boolean selecting = false;
  /**
   * 0 marks the left button and 1 the right button of the pass dialog; drawButtons and
   * handleConfirmClick both use these values.
   */
  int buttonIndex = 0;//按钮的索引
  Image confirmImage;
  int confirmWidth;
  int confirmHeight;
  
  Image passImage;//图片
 
  /**
   * Ticks left for the message box: showMessage sets 10, onTick counts down, and any touch or key
   * sets -1. Being static, it is shared by every instance.
   */
  static int messageTicks = 0;
  /**
   * Horizontal step between overlapping cards in the hand and in played groups; loadImages narrows
   * it for cards less than 13 pixels wide.
   */
  int cardSpacing = 13; //两个牌之间的间隔
  /**
   * Replaced in loadImages by Display.width / cardSpacing; a width of 176 with spacing 13 gives
   * 13.
   */
  int cardsPerRow = 7;
  /**
   * cardHeight is still 0 when fields initialize, so this starts at 2 until loadImages replaces
   * it.
   */
  int rowHeight = cardHeight+2; //在多行时放牌的间隔
  /////////////////////////////
  boolean justPlayed; //在出牌过程中
  //出牌最长等待时间
  public static int cardDelay = 64;
  
  /**
   * Takes card size and layout from the sprite sheet of 13 columns by 4 rows: a 260 by 160 sheet
   * gives 20 by 40 cards and a rowHeight of 36, so stacked rows overlap by 4 pixels. cardSpacing
   * shrinks only for cards under 13 pixels wide; a width of 10 gives 8.
   */
  private final void loadImages(){
    try{
      cardsImage = Image.createImage(resourcePath+"cards.png");
      }
    catch(IOException ex){}
    cardHeight = cardsImage.getHeight() / 4;
    cardWidth  = cardsImage.getWidth() / 13;
    if(cardWidth < 13){
      cardSpacing = cardWidth-cardWidth/5;
      }
    rowHeight  = cardHeight-cardHeight/10;
    cardsPerRow = Display.width / cardSpacing;
    //有出牌按钮
    if(Display.touchEnabled){
      try{
        playImage = Image.createImage(resourcePath+"play.png");
        playHeight = playImage.getHeight();
        playWidth = playImage.getWidth();
        // Puts the play button 2 pixels above the bottom edge.
        playY = Display.height - 2 - playHeight;
        }
      catch(Exception ex){}
      }
    try{
      passImage = Image.createImage(resourcePath+"pass.png");
      // passImage marks a passed turn in drawGroup. confirmImage is the pass dialog, and its size
      // is used to center it.
      confirmImage = Image.createImage(resourcePath+"confirmpass.png");
      confirmWidth = confirmImage.getWidth();
      confirmHeight =confirmImage.getHeight();
      }
    catch(IOException ex){}
    }
  ///////////////////////////////////////////
  ////////////////////////////////////////////
  final void handleConfirmClick(int x, int y){
    int dw = (Display.width - confirmWidth) / 2;
    int sh = (Display.height - confirmHeight) / 2;
    if(inRect(x, y, 6+dw, 20+sh, 38, 16)){
      selecting = true;
      buttonIndex = 0;//选择
      repaint();
      tryPlay(getSelectedCards());
      } 
    else if(inRect(x, y, 54+dw, 20+sh, 38, 16)){
      buttonIndex = 1; //不选
      selecting = false;
      repaint();
      }
  } 
  /**
   * Touch entry point. The soft key is checked in the playing and connecting states. During play,
   * on this player's turn, an open pass dialog takes every touch, and then the play button is
   * tested. Any other touch toggles a card, which also works when it is not this player's turn.
   */
  public final void onPress(int x, int y){
    //左边图标
    messageTicks = -1; 
    if(gameState==102||gameState==-2) {
      if(inRect(x,y,softKeyX,softKeyY,softKeyWidth,softKeyHeight)){
        onSoftKey();
        return;
        }
      }
    if(gameState==102){
      if(currentTurn == mySeat){
        if(selecting){
          handleConfirmClick(x,y);
          return;
          }
        if(inRect(x, y, (Display.width - playWidth)/2, playY, playWidth, playHeight)){
          tryPlay(getSelectedCards());
          return;
          }
        }
      if(selectCardAt(x, y)){
        repaint();
        return;
        }
      }
    }
  /**
   * Column position within a row; each row restarts at x 0.
   */
  private final int cardX(int i){
    return (i % cardsPerRow) * cardSpacing;
    }
  /**
   * Rows stack upward from the bottom, with the last row lowest. With 13 cards at 7 per row there
   * are 2 rows; card 0 sits rowHeight above card 7, and card 7's row ends at Display.height -
   * cardHeight before the touch offset is applied.
   */
  private final int cardY(int i){
    int h = rowCount();
    int j = 0 + rowHeight * (h - i / cardsPerRow - 1);
    int k = Display.height - j - cardHeight;
    if(Display.touchEnabled) //最后有按钮
      k -= softKeyHeight + 2;
    return k;
    }
  /**
   * Each card's hit area is only its visible strip, cardSpacing wide and rowHeight tall, because
   * later cards and lower rows cover the rest. The last card in a row or in the hand gets full
   * width, and the bottom row gets full height. A hit moves the cursor there and flips the card's
   * selection; an exception counts as a miss.
   */
  final boolean selectCardAt(int x1, int y1){
    int j = rowCount();
    try{
      for(int i = 0; i < myCards.size(); i++){
        Card card;
        if((card = (Card)myCards.elementAt(i)) != null){
          int x = cardX(i); //在行中的X值
          int y = cardY(i); //在行中的Y值
          if(card.selected)
            y -= 5;//在行中选择的卡片，高出5个像素
          int w = cardSpacing;
          int h = rowHeight;
          if((((i + 1) % cardsPerRow == 0)  //每行最后一张
            || (i == myCards.size() - 1)) ){ //最后一张卡片
            w = cardWidth;
            }
          if(j == i / cardsPerRow + 1) //最下面一行
            h = cardHeight;
          if(inRect(x1, y1, x, y, w, h)){//x1,y1是点的位置
            cursorRow = i / cardsPerRow;
            cursorCol = i % cardsPerRow;
            card.selected = !card.selected;
            return true;
            }
          }
        }
    }catch(Exception exception){
      return false;
    }
    return false;   
    }
  // Processing button presses
  public final void onKey(int key, int action){
      messageTicks = -1;
      switch(key){
        case Canvas.KEY_NUM1: // 数字键1，选牌
          onSelectKey(key,action);
          break;
        case Canvas.KEY_NUM3: // 数字键3，取消
          onDeselectKey(key,action);
          break;  
        }
      switch(action){
        default: // 
        break;
        case Canvas.UP: //上键
          cursorRow--;
          if(cursorRow< 0)
            cursorRow = rowCount()-1;
          if(cursorCol > cardsInRow()-1)
            cursorCol = cardsInRow()-1;
          repaint();
          break;
        case Canvas.DOWN: //下键
          cursorRow++;
          if(cursorRow >= rowCount())
            cursorRow = 0;
          if(cursorCol > cardsInRow()-1)
            cursorCol = cardsInRow()-1;
          repaint();
          break;
        case Canvas.LEFT: //左键
          moveCursorLeft();
          break;
        case Canvas.RIGHT: // 右键
          moveCursorRight();
          break;
        case Canvas.FIRE: // 确认键，出选中的牌
          playSelected();
          break;
        }
      }//onKey
  /**
   * tryPlay does the turn and rule checks, so FIRE only needs the playing state.
   */
  final void playSelected(){
    if(gameState == 102){
      tryPlay(getSelectedCards());
      }
  }
  /**
   * Newest group that holds cards, skipping passes; returns null when the table is empty or holds
   * only passes. tryPlay and autoPlay compare new plays against this group.
   */
  final Trick lastNonEmptyGroup(){
    if(playedGroups.size() == 0)
      return null;
    for(int i = playedGroups.size() - 1; i >= 0; i--){
      Trick cardgroup;
      if((cardgroup = (Trick)playedGroups.elementAt(i)).cardCount() > 0)
        return cardgroup;
      }
    return null;
  }
  /**
   * Fills the fields that drawPlayer draws in mode 1 for up to three lines, and keeps them visible
   * until onTick has counted messageTicks down from 10. drawPlayer draws the box only for mySeat.
   */
  public final void showMessage(int player, int row, String msg1, String msg2, String msg3){
    Display.setMode(1);
    messageTicks = 10;
    messageLines = row;//有1--3行
    messageLine1 = msg1;
    messageLine2 = msg2;
    messageLine3 = msg3;
    messageSeat = player;
    messageType = 3;//游戏提示信息状态
    repaint();
  }
  /**
   * Checks run in order: turn, Rules.isValid, then the leading or following rules, then the
   * one-card-left rule. The first failure shows a message and returns without sending. When
   * leading, an empty selection is refused. When following, an empty selection is a pass: the
   * first call only opens the dialog, and a call made with selecting already true sends the pass
   * if buttonIndex is 0.
   */
  private final void tryPlay(Vector cards){
    Trick cardgroup;
    //是否是本人出牌，轮位儿
    if(currentTurn != mySeat){
      selecting = false;
      showMessage(mySeat,2,"还没轮到我","出牌！",null);
      return;
      }
    //验证出牌是否合理
    if(!Rules.getInstance().isValid((cardgroup = new Trick(cards,false)).cards)){
      showMessage(mySeat,2,"出牌不符合","规则,请重选！",null);
      return;
      }
    if(playedGroups.isEmpty()){//首家出牌
      if(cards.size() == 0){
        showMessage(mySeat,2,"首家必须出牌","不能通过！",null);
        return;
        }
      if(firstStage&&cardsInHand[mySeat] == 13){//如果是本人是首家
        if(!Rules.getInstance().containsDiamondThree(cardgroup.cards)){
          showMessage(mySeat,3,"第一盘先出牌","必须含方块3","请重新选牌");
          return;
          }
        }
      }
    else{
      Trick lastgroup =  lastNonEmptyGroup();
      if(cards.size() == 0){
        int site = nextSeat(mySeat);//下家
        // A pass is refused when the next seat holds one card, the last group is a single card,
        // and this player's highest card, the last in myCards, outranks it.
        if(cardsInHand[site] == 1){//下家还剩一张牌
          if(lastgroup.cardCount() == 1){
            Card maxcard = (Card)myCards.lastElement();
            Card lastCard = (Card)lastgroup.cards.firstElement();
            if(maxcard.compareRank(lastCard) > 0){//有比他大的牌
              showMessage(mySeat,3,"请重新选牌!","下家只剩一张牌","你必须出最大牌");
              return;
              }
            }
          }
        if(!selecting){
          selecting = true;
          buttonIndex = 0;
          repaint();
          return;
          }
        //处于选择状态，并且点击的是“确定”
        selecting = false;
        if(buttonIndex == 0){
          sendPlay(cardgroup);
          }
        return;
        } //if(cards.size() == 0)
      // A true result from isSmaller(lastgroup, cardgroup) rejects the play. The message names a
      // count mismatch first, then a loss with the same type, and otherwise a type mismatch.
      if(Rules.getInstance().isSmaller(lastgroup.cards, cardgroup.cards)){
        //验证出牌张数是否正确
        if(cardgroup.cardCount() != lastgroup.cardCount()){
          showMessage(mySeat,2,"出牌张数错误","需要出"+lastgroup.cardCount()+"张",null);
          return;
          }
        //如果不是张数错误的原因
        if(cardgroup.type == lastgroup.type){
          showMessage(mySeat,2,"您出牌太小","请重新选牌！",null);
          return;
          }
        showMessage(mySeat,2,"出牌类型不匹","配,请重新选牌！",null);
        return;
        }
    }//else
    // This also applies to a lead: a single card played while the next seat holds one card must
    // match the rank of the highest card in the hand.
    int site = nextSeat(mySeat);//我的下家
    //客户端验证下家是否剩一张牌！最大的那一张
    if( cards.size() == 1 && cardsInHand[site] == 1 ) {    	
      Card maxcard = (Card)myCards.lastElement();
      Card playedCard= (Card)cards.firstElement();
      if( playedCard.compareRank(maxcard) != 0 ) {
        showMessage(mySeat,3,"请重新选牌!","下家只剩一张牌","你必须出最大牌");
        return;
        } 
      } 
    sendPlay(cardgroup);
    }//tryPlay
  /**
   * Builds the request as a query-like string. For two cards from a 13-card hand it is
   * 616&mycount=13&count=2&cards= followed by each code and a ';'. A pass stops after count=0. The
   * cards stay in myCards until onPlayed confirms them.
   */
  public final void sendPlay(Trick cardgroup){
    //发送出牌请求包
    Display.setMode(0);
    StringBuffer buffer = new StringBuffer();
    buffer.append(616);
    buffer.append("&mycount="+myCards.size());//以便后台验证
    buffer.append("&count=");
    buffer.append(cardgroup.cardCount()); //出牌张数
    if(cardgroup.cardCount() > 0){
      buffer.append("&cards=");
      for(int i = 0; i < cardgroup.cardCount(); i++){
        buffer.append(((Card)cardgroup.cards.elementAt(i)).code());
        buffer.append(";");
        }
      }
    // The parked group is drawn by drawPlayedCards until onPlayed empties myPlays.
    myPlays.addElement(cardgroup);
    cursorRow = 0;
    cursorCol = 0;
    ////////////
    countdown = 5;
    currentTurn = -1;
    countdownStart = countdown;
    // While this is true, drawPlayedCards hides this seat's groups on the table, so only the
    // parked copy in myPlays is shown.
    justPlayed = true; //控制显示
    Display.getInstance().send(buffer.toString());
    repaint();
    }//////////////////////
  /**
   * Vector.removeElement drops the first element equal to each card, so removal relies on Card's
   * equals matching the cards built from the notice.
   */
  public final void removeCards(Vector hand, Vector cards){
    for( int i=0;i<cards.size();i++)
      hand.removeElement(cards.elementAt(i));
    }//
  /**
   * Walking myCards in order keeps the result in ascending hand order.
   */
  public final Vector getSelectedCards(){
    Vector vector = new Vector();
    //利用Vector的顺序性
    for(int i = 0; i < myCards.size(); i++){
      Card card;
      if((card = (Card)myCards.elementAt(i)).selected)
        vector.addElement(card);
      }
    return vector;
  }
  ///////////////////////////////////////////
  //右移光标
  final void moveCursorRight(){
    if(selecting){
      if(buttonIndex == 0)
        buttonIndex = 1;
      else
        buttonIndex = 0;
      }
    else{
      cursorCol++;
      if(cursorCol >= cardsInRow())//当前有效行列数
        cursorCol = 0;
      }
    repaint();
  }
  final void moveCursorLeft(){
    if(selecting){
      if(buttonIndex == 0)
        buttonIndex = 1;
      else
        buttonIndex = 0;
    }else{
      cursorCol--;
      if(cursorCol < 0)
        cursorCol = cardsInRow() - 1;
      }
    repaint();
    }//
  /**
   * Rows before the last are full and the last holds the remainder; 13 cards at 7 per row give 7
   * and then 6.
   */
  public final int cardsInRow(){
    int i = rowCount(); //有几行
    if(cursorRow < i-1){
      return cardsPerRow;
      }
    else 
      return myCards.size() - (i - 1) * cardsPerRow;
    }
  //确定该选择此牌
  private final void onSelectKey(int key, int action){
    if(gameState == 102){
      toggleCurrentCard();
      }
  }
  //取消此牌
  private final void onDeselectKey(int key, int action){
    if(gameState == 102)
      deselectAll();
  }
  /**
   * Stops at the first null entry, and in that case skips the repaint.
   */
  private final void deselectAll(){
    for(int i = 0; i < myCards.size(); i++){
      Card card;
      if((card = (Card)myCards.elementAt(i)) == null)
        return;//遇到(空)牌即中止
      card.selected = false;
      }
      repaint();
    }
  /**
   * Flips the card under the cursor; a cursor outside the hand yields null and nothing changes.
   */
  private final void toggleCurrentCard(){
    Card card;
    if((card = currentCard()) == null) //（空）牌返回
      return;
    if(card.selected){
      card.selected = false;
      }
    else
      card.selected = true;
      repaint();
    }
  /**
   * paint shows only the title box in state -2, and keys are ignored there.
   */
  public final void onKeyPress(int keyCode, int gameAction){
    //如果正在连接就不要点击
    if(gameState == -2){
      return;
      }
    onKey(keyCode,gameAction);
    }
  /**
   * Draws in layers, so later calls cover earlier ones: background, avatars and soft key, then
   * during play the table groups, hand, cursor, counts and countdowns, play button, pass dialog
   * and message box. In state -2 only drawTitle runs.
   */
  public final void paint(Graphics g){
    g.setColor(0x29750B);
    g.fillRect(0,0,Display.width,Display.height);
    //当前游戏在连接状态  
    if(gameState==-2){
      //连接窗口
      drawTitle(g);
      return;
      }
    for(int i=0; i<playerCount; i++)
      drawPlayer(g,i,0); //画框架和头像
    //画图标
    if(Display.touchEnabled){
      g.drawImage(softKeyImage,softKeyX,softKeyY,g.LEFT|g.TOP);    
      }
		
    if(gameState==102){
      drawPlayedCards(g);//出牌队列
      drawHand(g);//自己手中的牌
      drawCursor(g);
      drawHandCounts(g);
      if(Display.touchEnabled){
        //出牌按钮的位置,非等出牌状况
        if(currentTurn==mySeat && selecting==false){
          // Hidden while the pass dialog is open, since touches then go to the dialog.
          g.drawImage(playImage, (Display.width - playWidth)/2, playY, g.LEFT|g.TOP); //水平居中
          }
        }
      if(selecting){
        drawButtons(g);
        }/////////////
      //显示信息窗
      if(messageLines >= 1 && messageTicks > 0){
        drawPlayer(g,mySeat,1);//画框架和文字
        }//
      }///////////// if(gameState==102)
    }//paint
/**
 * The frames must stay in step with the hit boxes in handleConfirmClick; the inner rectangle is
 * inset by one pixel to thicken the red outline.
 */
final void drawButtons(Graphics g)
{
	int dw = (Display.width - confirmWidth)/2;
	int sh = (Display.height - confirmHeight)/2;
	g.drawImage(confirmImage, dw, sh, g.LEFT|g.TOP);
	
	g.setColor(255,0,0);
	if(buttonIndex == 0)
	{
		g.drawRect(dw+6, sh+20, 38, 16);//选择红线框
		g.drawRect(dw+6+1, sh+20+1, 38-2, 16-2);//双选择红线框
	}
	else
	{
		g.drawRect(dw+54, sh+20, 38, 16);//选择红线框
		g.drawRect(dw+54+1, sh+20+1, 38-2, 16-2);//双选择红线框
	} 
}
/**
 * Shows at most the last four groups. Group i belongs to seat (firstSite + i) % 4, which relies on
 * groups arriving one per seat in turn; firstSite 2 with i 3 gives seat 1. Each group is placed by
 * its seat's position relative to mySeat. Groups from the seat whose turn it is, and this seat's
 * own groups while justPlayed is set, are skipped.
 */
private final void drawPlayedCards(Graphics g){
  if(firstSite<0) return;//还没有首家
  int x=10,y=10;
  int j = playedGroups.size() - 4;
  if( j < 0 ) j = 0;
  for(int i = j; i < playedGroups.size(); i++){
    Trick cardgroup;
    if((cardgroup = (Trick)playedGroups.elementAt(i)) != null){
      //计算这组牌显示出来的坐标
      //i = 0为首家
      int cardscount = cardgroup.cards.size() + 1;
      // One extra cardSpacing is counted because drawGroup steps x forward before the first card.
      int groupWidth = cardscount * cardSpacing;
      int site = (firstSite+i)%4; //出这组牌的座位
      if( site==mySeat ){
      	x = (Display.width-groupWidth)/2; //中间位置
      	y = Display.height - avatarHeight - (rowCount()+1)*rowHeight - 3; //在手中牌的上一行
      	if(Display.touchEnabled) y = y - softKeyHeight;
      	}
      // A different seat with the same parity is the partner across the table.
      if(site%2 == mySeat%2  && site!=mySeat){ //对家，在上方中间
        x = (Display.width - groupWidth)/2; //中间
        y = 2+avatarHeight; //最上一行
        }
      if( nextSeat(mySeat) == site ){ //下家
      	 x = Display.width-groupWidth-5;
      	 y = Display.height/2-avatarHeight-9;
      	}
      if( nextSeat(site) == mySeat){ //上家
         x = 2;
         y = (Display.height-avatarHeight)/2+avatarHeight;
         }
      //本人刚刚出的牌，在服务器确认之前不显示在公共牌区
      if( (!justPlayed ||  site!=mySeat)  && site != currentTurn ) drawGroup(g,cardgroup,x,y);
      }//if((cardgroup = ...
    }///// for(int i = j;
    //显示自己已经发出的牌，还没得到服务器确认，如果服务器确认，则删除队列
    for(int i = 0; i < myPlays.size(); i++){
      Trick cardgroup = (Trick)myPlays.elementAt(i);
      x = (Display.width - (cardgroup.cardCount()+1) * cardSpacing)/2;
      y = Display.height - avatarHeight - 2; //在公共区最下面一行
      // This lands at the same height where drawPlayer puts this player's avatar, one hand's rows
      // above the bottom.
      y -= rowHeight * rowCount();
      if(Display.touchEnabled)  y -= softKeyHeight;
      drawGroup(g,cardgroup,x,y);
      }
  }//////////////
//显示连续的一组牌
final void drawGroup(Graphics g, Trick cardgroup, int x, int y){
  // An empty group is a pass and shows passImage; otherwise the cards start one cardSpacing right
  // of x and overlap by that step.
  if(cardgroup.cardCount() == 0){
    g.drawImage(passImage, x, y, g.LEFT|g.TOP);
    return;
    }
  for(int i = 0; i < cardgroup.cardCount(); i++){
    x += cardSpacing;
    drawCard((Card)cardgroup.cards.elementAt(i), g, x, y);
    }
  }//end drawGroup
  /**
   * Outlines the card at the cursor in blue at its hand position; nothing is drawn when the cursor
   * is outside the hand.
   */
  private final void drawCursor(Graphics g){
    g.setColor(0,0,255);
    Card card;
    if((card = currentCard()) != null){
      int i = cursorRow * cardsPerRow + cursorCol;
      drawCardFrame(card, g, cardX(i), cardY(i), cardWidth, cardHeight);
      }
    }
	/**
	 * Two nested rectangles, the outer one a pixel larger on each side, raised 5 pixels for a
	 * selected card to match drawCard.
	 */
	public final void drawCardFrame(Card card, Graphics g, int x, int y, int w, int h) {
		if(card.selected){
			g.drawRect(x,y-5,w,h);
			g.drawRect(x-1,y-5-1,w+2,h+2);
			}
		else{
			g.drawRect(x,y,w,h);
			g.drawRect(x-1,y-1,w+2,h+2);
			}
		}
	/**
	 * Returns null for an empty hand or an index outside it; row 1, column 6 at 7 per row gives
	 * 13, past the end of a 13-card hand.
	 */
	private final Card currentCard() {
		try{
			if(myCards.size() == 0) return null;
			int i = (cursorRow * cardsPerRow + cursorCol);
			if(i > myCards.size() - 1 || i < 0)
				return null;
			return (Card)myCards.elementAt(i);
			} 
		catch(Exception ex) { return null; }
		}
	/**
	 * Draws a two-digit red counter with drawDigit: 7 shows as 07 and 42 as 42, and a three-digit
	 * value shows only its first two digits. A negative single digit uses the character after the
	 * sign, so -3 shows as 03. Nothing is drawn outside the playing state.
	 */
	private final void drawNumber(Graphics g, int value, int x, int y) {
		if(gameState!=102) return;
		char tens ='0';
		char ones=0;
		String digits = Integer.toString(value);
		if(value>=10){
			tens = digits.charAt(0);
			ones= digits.charAt(1);
			} 
		else if(value>=0)
			ones= digits.charAt(0);
		else
			ones= digits.charAt(1);
		drawDigit(tens,x,y,7,13,0xff0000,true,true,g);
		drawDigit(ones,x+9,y,7,13,0xff0000,true,true,g);
		}
	/**
	 * Ceiling of hand size over cardsPerRow: 13 cards at 7 per row give 2, and an empty hand gives
	 * 0.
	 */
	public final int rowCount() {
		int i = myCards.size() / cardsPerRow;
		if(myCards.size() % cardsPerRow > 0)
			i++;
		return i;
	}
	private final void drawHand(Graphics g) {
		try {
			for(int i = 0; i < myCards.size(); i++) {
				Card card;
				if((card = (Card)myCards.elementAt(i)) != null)
					drawCard(card, g, cardX(i), cardY(i));
				}
			} 
		catch(Exception ex) { }
		}
	/**
	 * Maps a card to its cell in the sheet, with suit as the row and rank as the column. Rank 14
	 * goes to column 0, 15 to column 1, and any other rank r to r - 1; rank 5 of suit 2 gives 4 +
	 * 26 = 30.
	 */
	public final int cardIndex(Card card) {
		int i;
		if((i = card.rank) == 14)
			i = 0;
		else if(i == 15)
			i = 1;
		else
			i--;
		return i + card.suit * 13;
		}
	/**
	 * Draws one cell of the 13-column sheet, column index % 13 and row index / 13, lifted 5 pixels
	 * when selected; any drawing exception is swallowed.
	 */
	public final void drawCard(Card card, Graphics g, int x, int y) {
		if(card == null)
			return;
		try {
			int index = cardIndex(card);
			if(card.selected)//选中的牌高出5个像素
				y -= 5;
			int rows = cardsImage.getHeight() / cardHeight;
			drawSprite(g,cardsImage.getWidth(),cardsImage.getHeight(),cardsImage,x,y,13, rows, index % 13, index / 13);
			} 
		catch(Exception ex) {}
	}
  /**
   * messageTicks drops on every tick, even outside play. countdown is not changed here. Once it is
   * 0 on this player's turn, autoPlay runs, and because sendPlay then sets currentTurn to -1 it
   * fires once.
   */
  public final void onTick(){
    messageTicks--;//提示信息计时
    if(gameState<0) return;
  if(countdown < 0) return; //倒计时已停止
		if(gameState==102){
			if(countdown == 0 && currentTurn == mySeat){
        //自动帮助打牌  
        autoPlay();
        }
      repaint();
			}
    }//onTick
  /**
   * Chooses a play when the timer expires, without tryPlay's checks. When leading, it plays the
   * card built from code "33" from a full first-stage hand, and otherwise the highest card. When
   * following, it plays the highest card only if the last non-pass group is a single, the next
   * seat or this player holds one card, and isSmaller does not reject it. Every other case sends a
   * pass.
   */
  final void autoPlay(){
    Vector newcards = new Vector();
    if(playedGroups.isEmpty()){//首家
      ////第一盘的第一次出牌
      if(firstStage && cardsInHand[mySeat] == 13)
        newcards.addElement(new Card("33"));
      else//出手中排在最后的一张牌
        newcards.addElement(myCards.lastElement());
        // These lines run after either lead choice, since only the addElement calls belong to the
        // if and the else.
        selecting = false;
        sendPlay(new Trick(newcards,false));
        return;
      }
    //非首家,出牌堆不为空
    Trick cardgroup = lastNonEmptyGroup();
    int site = nextSeat(mySeat);//下家
    if(cardgroup!=null&&cardgroup.cardCount()==1&&(cardsInHand[site]==1||myCards.size()==1)){
      Vector vector = new Vector();
      vector.addElement(myCards.lastElement());
      Trick cardgroupx = new Trick(vector,false);
      if( !Rules.getInstance().isSmaller(cardgroup.cards, cardgroupx.cards)){
        newcards.addElement(myCards.lastElement());
        }
      vector.removeAllElements();
      }
    selecting = false;
    sendPlay(new Trick(newcards,false));
  }//autoplay
  /////////////////////////////////
  private final void onPlayed(Message m){
    myPlays.removeAllElements();
    // The countdown stops first, so onTick cannot trigger autoPlay during the sleeps below.
    countdown = -1; //停止倒数计时
    countdownStart = countdown;
    Display.setMode(0);
    int which = Integer.parseInt(m.getString("idx"));
    Vector vec = split(m.getString("cards"),';'); //本次出的牌
    Trick cg = new Trick(vec,true);
    if(which == mySeat){ //是我自已出的牌
        justPlayed = false;
        playedGroups.addElement(cg);
        cardsInHand[mySeat] -= cg.cardCount();
        removeCards(myCards,cg.cards);//选中的手中的牌
      }
    else if(which!=mySeat){//其他家的出牌
        // Other seats get a separate Trick built from the same vector.
        playedGroups.addElement(new Trick(vec,true));
        cardsInHand[which]-=cg.cardCount();
      }//
    //////////////////////////////////////////////  
    boolean isTrackEnd = m.getString("isTrackEnd").equals("1");
    boolean isStageEnd = m.getString("isStageEnd").equals("1");
    if(isTrackEnd||isStageEnd){
        if(isTrackEnd){//本道结束
          currentTurn = -1;
          repaint();
          try{
            Thread.sleep(2*1000);
            }
          catch(InterruptedException ex){
            }
          //重新决定“首家位置”
          firstSite = Integer.parseInt(m.getString("firstsite"));
          currentTurn = firstSite;
          playedGroups.removeAllElements(); //先清空桌面
          countdown = cardDelay; //启动倒数计时
          countdownStart = countdown;
          }//if(isTrackEnd)
        // When both flags are set this block runs last, so its reset of the turn and countdown is
        // what remains.
        if(isStageEnd){//本盘结束
          currentTurn = -1;
          firstSite = -1;
          dealer = -1;
          countdown = -1; //停止倒数计时
          countdownStart = countdown;
          repaint();
          //进行比较完整的结束显示
          try{
            Thread.sleep(2*1000);
            }
          catch(InterruptedException ex){
            }
          playedGroups.removeAllElements(); //先清空桌面
          applyResult(m);
          gameState = -4;
          }//if(isStageEnd){//本盘结束
        repaint();
        } //if(isTrackEnd||isStageEnd)
        else{
          repaint();
          try{
            Thread.sleep(1*1000);
            }
          catch(InterruptedException ex){
            }
          //下家出牌
          currentTurn = nextSeat(which);
          countdown  = cardDelay;
          countdownStart  = countdown;//游戏预设出牌时间，但如果超时了，由AI帮助出牌！！！
          repaint();
          }//else
	   }//onPlayed
// Drawing a tile in the selected area
  public final void drawPlayer(Graphics g, int seat, int mode){
    if(seat < 0 ) return;
    // Empty seats, marked by a negative id, draw nothing.
    if(playerIds[seat] < 0) return;
		int dw = 0;
		int sh = 0;
		int dxn = 0;
		int dyn = 0;
		int wh = 0;
		int lh= 0;
		if(messageLines > 0) {
			int maxWidth = g.getFont().stringWidth(messageLine1);
			if(messageLine2!= null)
				maxWidth = Math.max(g.getFont().stringWidth(messageLine2), maxWidth);
			if(messageLine3 != null)
				maxWidth = Math.max(g.getFont().stringWidth(messageLine3), maxWidth);
			wh= maxWidth+4;
			lh=g.getFont().getHeight()*messageLines+4;
		}
		if(seat==mySeat){
			dw = (Display.width-avatarImageWidth/8)/2;
			sh = Display.height-2-avatarHeight;
			dxn = (Display.width-wh)/2;
			if(gameState==102) {//在手中牌的上方
				sh-=rowHeight * rowCount();
			}
			if(Display.touchEnabled){//最后一排的“按钮”位置
				sh-=softKeyHeight;
			}
			dyn = sh - lh;
    	}	
		else if(seat==(mySeat+1)%playerCount) //下家（右边）
	    {
			dw = Display.width-avatarImageWidth/8;
			sh = (Display.height-avatarHeight)/2;
			dxn = dw - wh -2;
			dyn = sh;
	    }
		else if(seat==(mySeat+2)%playerCount) //对家
		{
			dw = (Display.width-avatarImageWidth/8)/2;
			sh = 0;
			dxn = (Display.width - wh)/2;
			dyn = sh + avatarHeight + 2;
		}
		else if(seat==(mySeat-1+playerCount)%playerCount) //上家（左边）
		{
			dw = 0;
			sh = (Display.height-avatarHeight)/2;
			dxn = dw + avatarImageWidth/8 + 2;
			dyn = sh;
		}
		if(mode!=1) drawAvatar(g,seat,dw, sh);
		if(mode!=0 && messageLines > 0 && messageTicks >= 0 && seat==mySeat) {
			//画框
			drawBox(g,dxn, dyn, wh, lh);
			//画文字
			g.setColor(0);
			dw = dxn + 2;
			sh = dyn + 2;
			if(messageLines > 0 && messageLine1 != null) {
          g.drawString(messageLine1, dw, sh, g.LEFT | g.TOP);
          sh+=g.getFont().getHeight();
          }
			if(messageLines > 1 && messageLine2 != null) {
				g.drawString(messageLine2, dw, sh, g.LEFT | g.TOP);
				sh+=g.getFont().getHeight();
				}
			if(messageLines > 2 && messageLine3 != null) {
          g.drawString(messageLine3, dw, sh, g.LEFT | g.TOP);
          }
      	}
		}//
	/**
	 * Prints other seats' counts in red as [n] beside their avatars and, on a seat's turn, its
	 * countdown through drawNumber. This player's seat shows only its countdown, placed above the
	 * hand; counts over 50 also take that branch.
	 */
	final void drawHandCounts(Graphics g) {
		//显示其他玩家的牌张！
		if(gameState!=102) return;
		int dw=0,sh=0;
		for(int i=0; i< cardsInHand.length; i++) {
			int count = cardsInHand[i];
			//非本人
			if(i!=mySeat && count<=50) {
				g.setColor(255,0,0);
				String countText = "["+count+"]";
				if( nextSeat(mySeat)==i ) {//是右手边（下家）
					dw = Display.width - avatarImageWidth/8 -g.getFont().stringWidth(countText);
					sh = (Display.height - avatarHeight)/2;
					g.drawString(countText,dw,sh,g.LEFT|g.TOP);
					if(currentTurn==i) drawNumber(g, countdown, Display.width-2-g.getFont().stringWidth("00"), sh-digitHeight);
					}
				else if( nextSeat(i)==mySeat ) {//是左手边（上家）
					dw = avatarImageWidth/8;
					sh = (Display.height - avatarHeight)/2;
					g.drawString(countText,dw, sh,g.LEFT|g.TOP);
					if(currentTurn==i) drawNumber(g, countdown, 1, sh-digitHeight);
					}
				else {//是对家
					dw = (Display.width-avatarImageWidth/8)/2+avatarImageWidth/8;
					sh = 1;
					g.drawString(countText,dw, sh,g.LEFT|g.TOP);
					if(currentTurn==i) drawNumber(g, countdown, dw-avatarImageWidth/8-digitHeight-5, 1);//在其左边
					}
               } 
            else {//本人（或牌数超过50）
				dw = (Display.width-avatarImageWidth/8)/2-g.getFont().stringWidth("00");
				sh = Display.height - digitHeight-2;
				if(gameState==102)
					sh-=rowHeight*rowCount();
				if(Display.touchEnabled)
					sh-=softKeyHeight;
				if(currentTurn==i) drawNumber(g, countdown, dw-5, sh);
				}
			}//for
	}//drawHandCounts
/*
*	屏幕中间显示信息！！！
*/
  final void drawTitle(Graphics g){
    // Centers statusText in a box padded by 2 on each side, then draws every seat in mode 2, which
    // draws avatars and, while a message is active, this player's message box.
    int dw = g.getFont().stringWidth(statusText)+4;
    int sh = g.getFont().getHeight()+4;
    int nx = (Display.width - dw)/2;
    int my = (Display.height - sh)/2;
    drawBox(g,nx, my, dw, sh);
    g.setColor(0);
    g.drawString(statusText, nx+2,my+2, g.LEFT|g.TOP);
    if(Display.touchEnabled){
        g.drawImage(softKeyImage,softKeyX,softKeyY,g.LEFT|g.TOP);    
        }
		//画出所有玩家的头像
	for(int i=0; i< playerCount; i++)
      drawPlayer(g,i,2);
	 }///
    /**
     * Rebuilds the table from a type 25 snapshot. The countdown resumes from the time left:
     * cardDelay 64 with 20 used gives 44. The hand is rebuilt and sorted from myCardsCount codes.
     * currTricks holds groups separated by ',' with cards separated by ';', and they are added to
     * playedGroups in order.
     */
    private final void restoreState(Message m){
      //////////////////////
      firstSite = m.getInt("FirstSite");
      dealer = m.getInt("ZhuangJia_Idx");
      gameState = m.getInt("CurClientState");//游戏状态
      currentTurn = m.getInt("CurwhosTurn");
      firstStage = "1".equals(m.getString("isFirstStage")) ? true : false;
      int useTime = m.getInt("CurwhosTurnUseTime");
      countdown = cardDelay - useTime;
      countdownStart = countdown;
      mySeat = m.getInt("myTurn");
      //自己手头的牌张
      int myCards_count = m.getInt("myCardsCount");
      myCards.removeAllElements();
      String myCards_value = m.getString("myCards");
      //分拣这些牌
      String codes[] = new String[myCards_count];
      splitCards(myCards_value, codes, myCards_count);
      for(int i=0; i<codes.length; i++){
        Card c = new Card(codes[i]);
        insertSorted(myCards, c);
        }///
        //当前桌面上的牌张
        playedGroups.removeAllElements();
        int currTricksCount = m.getInt("currTricksCount");
        if( currTricksCount>0 ) {
          String currTricks = m.getString("currTricks");
          Vector vec = split(currTricks, ',');
          for(int i=0; i<vec.size(); i++){
            String s = (String)vec.elementAt(i);
            Vector v = split(s, ';');
            playedGroups.addElement(new Trick(v,true));
            }
          }
        for(int i=0; i<cardsInHand.length; i++){
        //每个座位手头的牌张
          cardsInHand[i] = m.getInt("CardsCountInHand"+i);
          }
        repaint();
      }///end
/**
 * Only types 25 and 616 are handled; all other messages are ignored.
 */
public final void onMessage(Message message){
  switch(message.getType()){//消息号
    case 25: //恢复牌局
      restoreState(message);
      break;
    case 616: //出牌通知
      onPlayed(message);
      break;
    default:
      break;
    }
  }//onMessage
  /**
   * Drops the image references; loadImages, called from start, is what sets them again.
   */
  public final void release(){
    cardsImage = null;
    playImage = null;
    confirmImage = null;
    passImage = null;
    }
  public final int countCardsLeft(){//轮到别人且已等待一段时间时，返回所有座位的牌数总和
    // With countdownStart 64 the sum is returned once countdown reaches 54 or below.
    if(currentTurn==-1 || currentTurn==mySeat || countdownStart-countdown<10) return 0;
    // Before any play this is 52, since clearState starts every seat at 13.
    int nums=0;
    if( cardsInHand!=null ){
      for(int i=0; i<cardsInHand.length; i++) nums+=cardsInHand[i];
      }
      return nums;
      }   
}
