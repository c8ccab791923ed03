/*
 * Runs the board screen of a tile-matching game, keeping its state in statics shared with Effect.
 * m_allb holds the current icons with -1 as empty, m_mianb marks cells that held an icon at the
 * start, and the item slots m_itemXYZ and effect queue effectVec sit beside them. start lays out
 * the screen and loads images and must run first; startGame or applySync then loads a server map
 * and starts a 200 ms timer for blinking, effect countdowns and repaints. Taps and keys either
 * pick cells or use items from the picker. A pair joined by findPath is cleared, reported by
 * sendScore and animated by a queued SELECT effect.
 */
package game.llk;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import u.Display;
import u.GameBase;
import u.Message;

/**
 * m_nScreenStatus drives input and drawing: 0 is play, 1 shows the item picker, 2 the title, 3 and
 * 4 a result, and 5 the end of a local game.
 */
public final class GameScreen extends GameBase
{
	/**
	 * 游戏界面屏幕宽度
	 */
	static int m_screenW;
	/**
	 * 游戏界面屏幕高度
	 */
	static int m_screenH;
	/**
	 * 游戏主界面中每个格子的的宽度
	 */
	static int m_cellW = 26;
	/**
	 * 游戏主界面中每个格子的的高度
	 */
	static int m_cellH = 26;
	
	/**
	 * 游戏主界面中的列数
	 */
	static int m_col = 9;
	/**
	 * 游戏主界面中的行数
	 */
	static int m_row = 8;
	/**
	 * 游戏主界面的宽度
	 */
	static int m_boardW = 240;
	/**
	 * 游戏主界面的高度
	 */
	static int m_boardH = 320;
	/**
	 * 游戏主界面相对于屏幕左上坐标的x
	 */
	int m_boardX;
	/**
	 * 游戏主界面相对于屏幕左上坐标的y
	 */
	int m_boardY;
	
	/**
	 * start sets the bar fields to the board's top-left with zero size, and only the local-mode
	 * progress bar uses them. m_pbarH is static because Effect.drawWait reads it.
	 */
	int m_pbarX;
	int m_pbarY;
	int m_pbarW;
	static int m_pbarH;
	/**
	 * 游戏主界面中左上角格子的x坐标
	 */
	int m_gameX;
	/**
	 * 游戏主界面中左上角格子的y坐标
	 */
	int m_gameY;
	/**
	 * 道具栏的格子及其坐标
	 * m_itemXYZ[x][0]:格子内的道具序号，值-1表示该格子已经为空
	 * m_itemXYZ[x][1]:格子左上顶点的x坐标
	 * m_itemXYZ[x][2]:格子左上顶点的y坐标
	 * m_itemXYZ[x][3]:每个格子块的宽度
	 * m_itemXYZ[x][4]:每个格子块的高度
	 * m_itemXYZ[x][5]:当前格子是否被选中
	 */
	static int m_itemXYZ[][];
	/**
	 * 状态机的状态
	 */
	static int m_nScreenStatus;
	/**
	 * 当前已经选中的图标的列
	 */
	static int m_nSelectCol;
	/**
	 * 当前已经选中的图标的行
	 */
	static int m_nSelectRow;
	/**
	 * 用户触屏时或按键时，当前触屏点或者按键位置的列
	 */
	static int m_nCurrentCol;
	/**
	 * 用户触屏时或按键时，当前触屏点或者按键位置的行
	 */
	static int m_nCurrentRow;
	/**
	 * 每个位置的标记点，标记该位置初始时是否有图标
	 */
	static int[][] m_mianb;
	/**
	 * 主界面的图标数据
	 */
	static int[][] m_allb; 
	/**
	 * 随机数对象
	 */
	static Random random;
	/**
	 * 定时器对象
	 */
	static Timer timer;
	/**
	 * 定时器任务对象
	 */
	static TimerTask tickTask;
	/**
	 * 道具面板的背景图片
	 */
	static Image downPanelImg;
	/**
	 * 等待特效显示的图片
	 */
	static Image waitImg;
	/**
	 * 游戏道具区选择道具时需要的箭头图片
	 */
	static Image arrowImg;
	/**
	 * 碎片图像
	 */
	static Image disImg;
	/**
	 * magic技能图像的组合图片
	 */
	static Image magicImg;
	/**
	 * magic技能图像的菜单图标
	 */
	static Image magicMenuImage; 
	
	/**
	 * 游戏主界面上的图标图像数组
	 */
	static Image[] m_sprites;
	
	/**
	 * 存放每个用户消除图标的分数
	 */
	static int m_scores[];
	
	/**
	 * 所有特效列表
	 */
	static Vector effectVec = new Vector();
	/**
	 * 特效开始执行前的倒计时，由定时器递减
	 */
	static int m_downtime = 15;
	/**
	 * 等待特效的延迟计数，期间不响应用户操作
	 */
	static int m_srcDelay = -1;
	/**
	 * 每个玩家的最高连击次数
	 */
	static int m_bestCount[] = new int[4];
	/**
	 * 当前连击次数
	 */
	static int m_count = 0;
	/**
	 * 是否为本地模式
	 */
	static boolean m_islocal = false;
	/**
	 * 闪烁开关，定时器每次触发时翻转
	 */
	static boolean m_blink = false;
	/**
	 * 循环动作计数器
	 */
	static int m_ticks=0;

	/**
	 * 初始化界面布局并加载图片资源
	 */
	public final void start()
	{
		m_screenW = Display.width;
		m_screenH = Display.height;
		
		m_boardX=(m_screenW-m_boardW)/2;
		m_boardY=5;
		m_pbarX=m_boardX;
		m_pbarY=m_boardY;
		m_pbarW=0;
		m_pbarH=0;
		
		// Centres the grid in the board inside a 4-pixel margin. With a 240-pixel screen and nine
		// 26-pixel columns, (240-234-8)/2 is -1 in Java's truncating division, so m_gameX is 0+4-1
		// = 3.
		m_gameX = m_boardX+4 + (m_boardW - m_cellW * m_col-8)/2;

		m_gameY=m_boardY+2;

		random=new Random();

		// 读取资源图片
		try
		{
			// Builds the image folder from the package name, so game.llk.GameScreen reads from
			// "/game/llk/image/".
			String className = this.getClass().getName().substring(0,this.getClass().getName().lastIndexOf('.')).replace('.','/');
			String imgePath = new StringBuffer().append('/').append(className).append("/image/").toString();
			downPanelImg = Image.createImage(new StringBuffer().append(imgePath).append("downPanelImg.png").toString());
			waitImg = Image.createImage(new StringBuffer().append(imgePath).append("waitImg.png").toString());
			arrowImg=Image.createImage(new StringBuffer().append(imgePath).append("arrowImg.png").toString());
			disImg=Image.createImage(new StringBuffer().append(imgePath).append("disImg.png").toString());
			magicImg=Image.createImage(new StringBuffer().append(imgePath).append("magicImg.png").toString());
			magicMenuImage=Image.createImage(new StringBuffer().append(imgePath).append("magicMenuImg.png").toString());
			
			// Each of the 21 icons is a cell-sized image. The whole sheet is drawn into it at a
			// negative offset, so the wanted tile lands at 0,0. Icons 0 to 4 have fixed offsets.
			// From 5 on, the code uses column (i+1)%2 and row (i+1)/2 of the sheet, so icon 5 is
			// column 0, row 3 and icon 6 is column 1, row 3.
			m_sprites = new Image[21];
			Image img = Image.createImage(new StringBuffer().append(imgePath).append("spriteImg.png").toString());

			for (int i = 0; i < m_sprites.length; i++)
			{
				Image sprite = Image.createImage(m_cellW, m_cellH);
				int x, y;
				if (i == 0)
				{
					x = -m_cellW;
					y = -m_cellH;
				}
				else if (i == 1)
				{
					x = 0;
					y = -m_cellH * 2;
				}
				else if (i == 2)
				{
					x = -m_cellW;
					y = 0;
				}
				else if (i == 3)
				{
					x = 0;
					y = -m_cellH;
				}
				else if (i == 4)
				{
					x = 0;
					y = 0;
				}
				else
				{
					x = (i + 1) % 2 * m_cellW * -1;
					y = (i + 1) / 2 * m_cellH * -1;
				}
				// Anchor 20 is Graphics.TOP | Graphics.LEFT.
				sprite.getGraphics().drawImage(img, x, y, 20);
				m_sprites[i] = sprite;
			}
		}
		catch (Exception e)
		{
			// A failed load only prints, leaving every image not yet assigned as null.
			System.out.println("error");
		}

		// Six 22-pixel slots sit in a row centred on the screen and vertically centred in the
		// board, each starting right after the previous one. On a 240-pixel screen the first is at
		// x=(240-132)/2 = 54 and the next at 76.
		m_itemXYZ = new int[6][6];
		for (int i = 0; i < m_itemXYZ.length; i++)
		{
			m_itemXYZ[i][0] = -1;
			if (i == 0)
			{
				m_itemXYZ[i][1] = (m_screenW - 22 * m_itemXYZ.length) / 2;
			}
			else
				m_itemXYZ[i][1] = m_itemXYZ[i - 1][1] + m_itemXYZ[i - 1][3];

			m_itemXYZ[i][3] = 22;
			m_itemXYZ[i][4] = 22;
			m_itemXYZ[i][2] = m_boardY + (m_boardH - m_itemXYZ[i][4]) / 2;
			m_itemXYZ[i][5] = 0;
		}
	}

	/**
	 * Clears combo counts, the selection (-1 means nothing picked), the cursor, the tick count,
	 * the effect queue and the item slots. Scores are reallocated for the current player count.
	 * m_bestCount keeps its four entries whatever the player count.
	 */
	public final void resetRound()
	{
		// 重置
		for (int i = 0; i < 4; i++)
			m_bestCount[i] = 0;
		m_count = 0;
		m_scores = null;
		m_scores = new int[GameBase.playerCount];
		for (int i = 0; i < m_scores.length; i++)
			m_scores[i] = 0;

		m_nSelectCol = -1;
		m_nSelectRow = -1;
		m_nCurrentCol = 0;
		m_nCurrentRow = 0;
		m_ticks=0;
		
		effectVec.removeAllElements();

		m_downtime = 15;
		m_srcDelay = -1;
		for (int i = 0; i < m_bestCount.length; i++)
			m_bestCount[i] = 0;
		// Requires start() to have built m_itemXYZ.
		for (int i = 0; i < m_itemXYZ.length; i++)
			m_itemXYZ[i][0] = -1;

		m_count = 0;
	}

	public final void paint(Graphics g)
	{
		// The title shows for gameState -2 or status 2, the board only for gameState 1, and
		// other states draw nothing.
		if (gameState != -2 && m_nScreenStatus != 2)
		{
			if (gameState != 1)
				return;
			// 绘制游戏主界面
			drawGame(g);
			return;
		}
		// 绘制标题界面
		drawTitle(g);
	}

	public final void release()
	{
		try
		{
			// Leaves these statics null, so start() must run again before the screen is used.
			m_itemXYZ = null;
			m_mianb = null;
			m_allb = null;
			random = null;
			downPanelImg = null;
			waitImg = null;
			arrowImg = null;
			disImg = null;
			magicImg=null;
			if (timer != null)
				timer.cancel();
			timer = null;
			tickTask = null;
			effectVec.removeAllElements();
			if (m_sprites != null)
			{
				for (int i = 0; i < m_sprites.length; i++)
				{
					m_sprites[i] = null;
				}
			}
			m_sprites = null;
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * 根据服务器下发的地图数据初始化主界面的图标，行之间以','分隔，每行的格子以';'分隔，
	 * 图标序号小于0的格子为空
	 */
	protected final void startGame(Message m)
	{
		// Both board arrays are rebuilt as zeros before parsing. A map without a ';' after its
		// first character therefore leaves every cell holding value 0, with no cell marked as
		// initial.
		countdown = 1800;
		m_nScreenStatus = 0;
		resetRound();// 重置游戏
		m_allb=null;
		m_allb = new int[m_row][m_col];
		m_mianb=null;
		m_mianb = new int[m_row][m_col];
		String mapTemp = m.getString("map");// 取得地图数据
		if (mapTemp != null && mapTemp.indexOf(';') > 0)
		{
			Vector map_v = split(mapTemp, ',');// 按行拆分
			if (map_v != null)
			{
				for (int i = 0; i < map_v.size(); i++)
				{
					Vector col_v = split((String) map_v.elementAt(i), ';');
					if (col_v != null)
					{
						for (int j = 0; j < col_v.size(); j++)
						{
							// Rows are the comma-separated parts, and columns are the ';' parts
							// within them. Each value is cut to a byte, and a negative one leaves
							// m_mianb at 0. Example: "0;1,-1;2" gives row 0 as 0,1 and row 1 as
							// -1,2, with m_mianb row 1 as 0,1.
							m_allb[i][j] = (byte) parseInt((String) col_v.elementAt(j));
							if (m_allb[i][j] >= 0)
								m_mianb[i][j] = 1;
							else
								m_mianb[i][j] = 0;
						}
					}
				}
			}
		}
		// Replaces any running timer, so calling startGame again, as applySync does, keeps a
		// single tick.
		startTimer();
		repaint();
	}

	/**
	 * 分发各种服务器返回的处理
	 * 
	 * @param m
	 *            服务器返回消息
	 */
	public final void onMessage(Message m)
	{
		// Type 25 restores a full game state, 202 queues an item effect another player used, and
		// 203 updates one seat's score and combo and may end the round. Other types are ignored.
		switch (m.getType())
		{
		// 加载同步信息
		case 25:
		{
			applySync(m);// 加载同步
		}
			break;
		// 同步其他玩家道具使用状态
		case 202:
		{
			int val = Integer.parseInt(m.getString("value"));
			if (val < 5)
			{
				Effect t = new Effect(this);
				t.kind = val;
				effectVec.addElement(t);
			}
		}
			break;
		// 游戏返回结果
		case 203:
		{
			// Before the first round m_scores is null, so results that arrive early are dropped.
			if(m_scores==null||m_bestCount==null){
				return;
			}
			int seat=Integer.parseInt(m.getString("posID"));
			int val=Integer.parseInt(m.getString("score"));
			int combo=Integer.parseInt(m.getString("LianJi"));
			m_scores[seat]=val;
			m_bestCount[seat]=combo;
				
			int result = Integer.parseInt(m.getString("result"));// 服务器发送结果
			// Result 1 shows status 4 and result 2 shows status 3, both with sound 2. Other values
			// only store the score and combo.
			if (result == 1)
			{
				m_nScreenStatus = 4;
				Display.playSound(2);
				applyResult(m);
			}
			else if (result == 2)
			{
				m_nScreenStatus = 3;
				Display.playSound(2);
				applyResult(m);
			}
		}
			break;
		}
	}

	/**
	 * 定时调用，每5次检查主界面是否已无可消除的图标对，若无则自动打乱
	 */
	public final void onTick()
	{
		try
		{
			// Every fifth call while status is 0 looks for any removable pair, and queues a
			// shuffle if there is none and no shuffle is queued yet. Exceptions are swallowed.
			m_ticks++;
			if(m_ticks%5==0&&m_nScreenStatus==0){
				// The new effect first serves as the object for the pair search. Only when no pair
				// exists and no shuffle is queued or running is the same object queued as a
				// shuffle.
				Effect e=new Effect(this);
				int findcan[]=Effect.findMatchOf(e);
				boolean queued = false;
				for (int i = 0; i < effectVec.size(); i++)
					queued |= ((Effect) effectVec.elementAt(i)).kind == Effect.KINGSELF;

				if(findcan==null&&!queued){
					e.kind=Effect.KINGSELF;
					effectVec.addElement(e);
				}
			}
		}catch (Exception e) {
		}
	}

	/**
	 * 绘制当前用户的游戏信息，头像和名字
	 * 
	 * @param g
	 * @param seat
	 * @param nameW 左右两侧名字区域的宽度
	 */
	public final void drawPlayerInfo(Graphics g, int seat,int nameW)
	{

		// Nothing is drawn for a negative seat or a seat whose player id is negative.
		if (seat < 0||playerIds[seat]<0)
			return;
			
		int _x = 0;
		int _y = 0;
		int dirType=-1;
			// With two players, self is at the bottom and the other at the top. With four, seat 1
			// is left, 2 top, 3 right and self bottom. Seat 0 takes the slot the local seat left
			// free, for example the left one when mySeat is 1.
			if (GameBase.playerCount == 2)
			{
				if (seat == mySeat)
				{
					_x = m_boardX+(m_boardW-avatarImageWidth/8)/2;
					_y = m_boardY+m_boardH-avatarHeight-22;
				}
				else
				{
					_x = m_boardX+(m_boardW-avatarImageWidth/8)/2;
					_y = m_boardY +3;
				}
			}
			else if (GameBase.playerCount == 4)
			{
				if (seat == mySeat)
				{
					_x = m_boardX+(m_boardW-avatarImageWidth/8)/2;
					_y = m_boardY+m_boardH-avatarHeight-22;
				}
				else  if(seat==0)
				{
					if (mySeat == 1)
					{
						dirType=1;
						_x = m_boardX+4;
						_y = m_boardY+(m_boardH-avatarHeight)/2;
					}
					else if (mySeat == 2)
					{
						_x = m_boardX+(m_boardW-avatarImageWidth/8)/2;
						_y = m_boardY +3;
						}
					else if (mySeat == 3)
						{
							dirType=3;
							_x = m_boardX+m_boardW-avatarImageWidth/8-4;
							_y = m_boardY+(m_boardH-avatarHeight)/2;
						}
				}
				else if(seat==1){
					dirType=1;
					_x = m_boardX+4;
					_y = m_boardY+(m_boardH-avatarHeight)/2;
				}
				else if(seat==2){
					_x = m_boardX+(m_boardW-avatarImageWidth/8)/2;
					_y = m_boardY +3;
				}
				else if (seat == 3)
				{
					dirType=3;
					_x = m_boardX+m_boardW-avatarImageWidth/8-4;
					_y = m_boardY+(m_boardH-avatarHeight)/2;
				}
			}
		
			
		// Drawing also requires the seat to be active.
		if (seat >= 0 && playerIds[seat] >= 0&&seatActive[seat])
			{
			// Side players, dirType 1 for left and 3 for right, have their avatar centred in the
			// nameW-wide column on their side instead of at _x.
			int iconX=_x;
			//重设用户形象头像的位置
			if(dirType==1){
				iconX=4+m_boardX+(nameW-avatarImage.getWidth()/8)/2;
			}else if(dirType==3){
				iconX=m_boardX+m_boardW-4-avatarImage.getWidth()/8-(nameW-avatarImage.getWidth()/8)/2;
			}
				drawAvatar(g, seat, iconX, _y);

			//头像中的名字过长，要分行显示
			if (playerNames[seat] == null)
				return;
			if (GameBase.playerCount == 2)
			{
				g.drawString(playerNames[seat],_x+avatarImageWidth/8/2,_y+avatarHeight+2, Graphics.TOP | Graphics.HCENTER);
			}
			else if (GameBase.playerCount == 4)
			{
				//本方、上方的玩家，名字在头像下方一行显示
				if (seat ==mySeat
						||(seat==2)
						||(mySeat==2 &&seat==0))
				{
					g.drawString(playerNames[seat],_x+avatarImageWidth/8/2,_y+avatarHeight+2, Graphics.TOP | Graphics.HCENTER);
				}
				else
				{
					//左右两侧的玩家，名字按宽度分行显示
					String shortStr="";
					String endStr="";
					// Splits a side player's name into lines that fit nameW. Characters are added
					// one at a time; when the text grows too wide, the previous fitting text is
					// drawn and a new line starts with the current character. The last character
					// ends the loop before the width check, so the final line may be wider.
					// Example with nameW 30 and 12-pixel characters: "ABCD" draws "AB", then "CD"
					// one font height plus 2 lower.
					String tempStr=playerNames[seat];
					int drawY=_y+avatarHeight+2;
					for(int i=0;i<tempStr.length();i++){
						shortStr+=tempStr.substring(i,i+1);
						if(i==tempStr.length()-1){
							if(dirType==1){
								g.drawString(shortStr,m_boardX+4+nameW/2,drawY, Graphics.TOP | Graphics.HCENTER);
							}else if(dirType==3){
								g.drawString(shortStr,m_boardX+m_boardW-4-nameW/2,drawY, Graphics.TOP | Graphics.HCENTER);
							}
						}else if(Display.font.stringWidth(shortStr)>nameW){
							if(dirType==1){
								g.drawString(endStr,m_boardX+4+nameW/2,drawY, Graphics.TOP | Graphics.HCENTER);
							}else if(dirType==3){
								g.drawString(endStr,m_boardX+m_boardW-4-nameW/2,drawY, Graphics.TOP | Graphics.HCENTER);
							}
							shortStr=tempStr.substring(i,i+1);
							drawY=drawY+Display.font.getHeight()+2;
						}
						endStr=shortStr;
					}
				}
			}
		}
	}

	public final void onPress(int x, int y)
	{
		// 点中声音开关按钮且未显示结果时，只切换声音
		if(inRect(x,y,soundX,soundY,soundW ,soundH)
				&&m_nScreenStatus!=4&&m_nScreenStatus!=3&&m_nScreenStatus!=5){
			toggleSound();
			return;
		}
		
		if (m_nScreenStatus == 0)
		{
			// During play, a tap on the menu icon at the top right opens the picker. It moves the
			// selection to slot 0 if that slot holds an item; otherwise no slot is selected.
			if (x > m_screenW - magicMenuImage.getWidth()-4 
					&& x < m_screenW - 4 
					&& y > soundY && y < soundY + magicMenuImage.getHeight())
			{
				m_nScreenStatus = 1;
				int slot = selectedSlot();
				if (slot >= 0)
					m_itemXYZ[slot][5] = 0;

				if (m_itemXYZ[0][0] != -1)
					m_itemXYZ[0][5] = 1;
			}
		}
		else if (m_nScreenStatus == 1)
		{
			int magicw=downPanelImg.getWidth();
			int magich=downPanelImg.getHeight();
			// A tap outside the picker panel closes the picker before the switch below, so the
			// same tap is then handled as a cell pick.
			if (x < (m_boardX+(m_boardW - magicw) / 2)
			||x > ((m_boardX+(m_boardW - magicw) / 2)+magicw)
			|| y < ((m_boardY+(m_boardH - magich) / 2)) 
			|| y > ((m_boardY+(m_boardH - magich) / 2)+magich))
			{
				m_nScreenStatus = 0;
			}
		}
		// Debug output of the status after any change.
		System.out.println(new StringBuffer().append("screenStatus=").append(m_nScreenStatus).toString());
	
		switch (m_nScreenStatus)
		{
			case 0:
				pickCell(x, y);
				break;
			case 1:
				pickSlot(x, y);
				break;
			// Any tap on a win, loss or practice-end (5) screen returns to the title.
			case 3:
			case 4:
			case 5:
				gameState = -4;
				m_nScreenStatus = 2;
				break;
		}
	}

	public final void onKeyPress(int keyCode, int gameAction)
	{
		if (gameState != -2
			&& gameState != -600
			&& gameState != -6
			&& gameState != -5)
		{
			// Key 1 opens or closes the picker. The switch then passes the same key to the handler
			// of the new status.
			if (m_nScreenStatus == 0&&keyCode==Canvas.KEY_NUM1)
			{
				m_nScreenStatus = 1;
				int slot = selectedSlot();
				if (slot >= 0)
					m_itemXYZ[slot][5] = 0;

				if (m_itemXYZ[0][0] != -1)
					m_itemXYZ[0][5] = 1;
			}
			else if (m_nScreenStatus == 1&&keyCode==Canvas.KEY_NUM1)
				m_nScreenStatus = 0;

			switch (m_nScreenStatus)
			{
				case 0:
					onCursorAction(keyCode, gameAction);
					break;
				case 1:
					handleSlotKey(keyCode, gameAction);
					break;
				case 3:
				case 4:
				case 5:
					gameState = -4;
					m_nScreenStatus = 2;
					break;
			}
		}

	}

	/**
	 * 启动定时器，每200毫秒递减特效倒计时、翻转闪烁开关并刷新屏幕
	 */
	private final void startTimer()
	{
		// Cancels the old task and timer so only one 200 ms tick runs. Each tick lowers m_downtime
		// and toggles m_blink, so blinking changes every 200 ms. A queued effect waits 16 ticks,
		// about 3.2 s, after updateEffects resets m_downtime to 15.
		if (tickTask != null)
			tickTask.cancel();
		tickTask = null;

		tickTask = new TimerTask()
		{

			public final void run()
			{
				
				// 系统不处于可接收状态即退出
				if(gameState != 1&&gameState!=-4)
					return;
				
				// Counting and blinking pause unless gameState is 1 or -4.
				m_downtime--;
				m_blink=!m_blink;

				repaint();
			}
		};
		
		if (timer != null)
			timer.cancel();
		timer = null;
		timer = new Timer();
		// The first tick runs at once, then every 200 ms.
		timer.schedule(tickTask, 0L, 200L);
	}

	/**
	 * 绘制标题界面及各玩家信息
	 */
	private final void drawTitle(Graphics g)
	{
		// Fills the screen, outlines the board and centres the status text in a box, then places
		// each player's info. Exceptions from the player drawing are swallowed.
		g.setColor(0,68,128);
		g.fillRect(0, 0, m_screenW, m_screenH);
		
		g.setColor(255,255,255);
		g.drawRect(m_boardX,m_boardY, m_boardW-1, m_boardH-1);

		int rw = g.getFont().stringWidth(statusText) + 4;
		int rh = g.getFont().getHeight() + 4;
		int rx = (Display.width - rw) / 2;
		int ry = (Display.height - rh) / 2;
		drawBox(g, rx, ry, rw, rh);
		g.setColor(0);
		g.drawString(statusText, rx + 2, ry + 2, 20);
		
		try{
			// The width passed as nameW is half the board width left beside the status box, less
			// 2. A 240-pixel board and a 100-pixel text give (240-104)/2-2 = 66.
			int infoWidth=g.getFont().stringWidth(statusText) + 4;
			for (int i = 0; i < GameBase.playerCount; i++)
			{
				drawPlayerInfo(g, i,(m_boardW-infoWidth)/2-2);
			}
		}catch(Exception e){
		}
		
		if (Display.soundOn)
			g.drawImage(soundImage, soundX, soundY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * 绘制游戏道具区域
	 * @param g	画板
	 */
	private final void drawPickerOverlay(Graphics g)
	{
		//添加道具底边框图片
		g.drawImage(downPanelImg, m_boardX+(m_boardW-downPanelImg.getWidth())/2,m_boardY+(m_boardH-downPanelImg.getHeight())/2, 20);
		// 添加道具图片
		for (int i = 0; i < m_itemXYZ.length; i++)
		{
			// Slot values 0..5 are frames of magicImg. The selected slot is drawn only on the
			// m_blink half of the blink, but it gets the arrow on every frame.
			if (m_itemXYZ[i][0] >= 0&&m_itemXYZ[i][0]<=5)
			{
				// 选中的道具闪烁显示
				if ((m_itemXYZ[i][5] == 1 &&m_blink)||(m_itemXYZ[i][5] == 0))
				{
					drawSprite(g, magicImg, m_itemXYZ[i][1], m_itemXYZ[i][2], 5, 1, m_itemXYZ[i][0], 0);
				}
				
				if (m_itemXYZ[i][5] == 1)
				{
					// 添加指示箭头
					g.drawImage(arrowImg, m_itemXYZ[i][1]+m_itemXYZ[i][3]/2-arrowImg.getWidth()/2, m_itemXYZ[i][2]-arrowImg.getHeight(), 20);
				}
			}
		}

	}

	/**
	 *绘制游戏的结果
	 * @param g  画板
	 */
	private final void drawResult(Graphics g)
	{
		try{
			g.setColor(255, 0, 0);
			String reStr;
			// drawGame calls this only for statuses 3, 4 and 5. Statuses 3 and 4 each have their
			// own message and 5 gets a third, with a fixed prompt drawn one line below.
			if(m_nScreenStatus==3){
				reStr="\u4f60\u8f93\u4e86\uff01";
			}else if(m_nScreenStatus==4){
				reStr="\u4f60\u8d62\u4e86\uff01";
			}else{
				reStr="\u7ec3\u4e60\u7ed3\u675f\uff01";
			}
			g.drawString(reStr, m_gameX+m_boardW/2,
					m_gameY+m_boardH/2,  Graphics.TOP | Graphics.HCENTER);
			
			g.drawString("\u4efb\u610f\u952e\u7ee7\u7eed...", m_gameX+m_boardW/2,
					m_gameY+m_boardH/2+g.getFont().getHeight()+2,  Graphics.TOP | Graphics.HCENTER);
		}
		catch (Exception ex){
		}
	}

	/**
	 * 绘制游戏主界面
	 * 
	 * @param g
	 *            画板
	 */
	private final void drawGame(Graphics g)
	{
		// 游戏未开始，还未初始化
		if (m_allb == null)
			return;
		// Turned off when a SELECT effect is animating the cell under the cursor, so the cursor
		// box does not cover the line.
		boolean showCursor=true;
		// 清空页面
		g.setColor(0);
		g.fillRect(0, 0, m_screenW, m_screenH);
		//绘制背景的边框
		drawBoardFrame(g);
		
		for (int i = 0; i < m_row; i++)
		{
			for (int j = 0; j < m_col; j++)
			{
				if (m_allb[i][j] == -1)
					continue;
				// 闪动效果
				if (j == m_nSelectCol&& i == m_nSelectRow)
				{
					// The selected icon is drawn only while m_blink is true, so it flashes at the
					// timer's 200 ms rate.
					if(m_blink){
						g.drawImage(m_sprites[m_allb[i][j]], m_gameX + j * m_cellW, m_gameY+ i * m_cellH, Graphics.TOP | Graphics.LEFT);
					}
				}
				else
					g.drawImage(m_sprites[m_allb[i][j]], m_gameX + j * m_cellW,
										m_gameY+ i * m_cellH, Graphics.TOP | Graphics.LEFT);
			}
		}
		// 激活下一个待执行的特效
		updateEffects();
		// 循环渲染所有效果
		for (int i = 0; i < effectVec.size(); i++)
		{
			// An effect that removes itself shifts the later ones down, so the one right after it
			// does not run until the next frame. An effect added during the loop runs in this same
			// pass.
			Effect e = (Effect) effectVec.elementAt(i);

			switch (e.kind)
			{
				// 提示可消除的一对图标
				case Effect.FALSH:
				{
					// Every kind except SELECT runs only when active and after m_downtime has
					// fallen below zero; SELECT runs at once.
					if (m_downtime < 0)
					{
						if (e.isActive)
						{
							e.animate(g);
						}
					}
				}
					break;
				// 打乱特效
				case Effect.KINGSELF:
				{
					if (m_downtime < 0)
					{
						if (e.isActive)
						{
							e.shuffleBoard(g);
						}
					}
				}
					break;
				// 消除方块特效
				case Effect.NIZHUANSHIJIE:
				{
					if (m_downtime < 0)
					{
						if (e.isActive)
						{
							e.connectPair(g);
						}
					}
				}
					break;
				// 添加方块特效
				case Effect.PINGFENGSHU:
				{
					if (m_downtime < 0)
					{
						if (e.isActive)
						{
							e.spawnPair(g);
						}
					}
				}
					break;
				// 等待特效
				case Effect.WAIT:
				{
					if (m_downtime < 0)
					{
						if (e.isActive)
						{
							e.drawWait(g);
						}
					}
				}
					break;
				// 消除连线
				case Effect.SELECT:
				{
					e.drawHighlight(g);
					// 光标位于正在消除的格子上时不画光标
					if ((m_nCurrentCol == e.p_i && m_nCurrentRow == e.p_j)
							|| (m_nCurrentCol == e.p_m && m_nCurrentRow == e.p_n))
					{
						showCursor=false;
					}
				}
					break;
			}

		}
		// 添加输入光标
		if (m_nScreenStatus == 0)
		{
			// The cursor shows unless m_srcDelay is between 1 and 49, the window in which a wait
			// effect blocks input.
			if(showCursor&&(m_srcDelay<=0||m_srcDelay>=50)){
				g.setColor(255, 0, 0);
				g.drawRect( m_gameX+ m_nCurrentCol* m_cellW,
							m_gameY+ m_nCurrentRow* m_cellH,
							m_cellW-1, m_cellH-1);
				
				g.drawRect( m_gameX+ m_nCurrentCol* m_cellW+1,
						m_gameY+ m_nCurrentRow* m_cellH+1,
						m_cellW-3, m_cellH-3);
			}
			
				
		}
		
		// 对战模式显示双方信息
		if(!m_islocal){
			// Network games show both players; local games show a bar with the cleared percentage
			// instead.
			drawPlayers(g);
		}else{
			//进度条，百分比
			//外框
			g.setColor( 0, 0, 255);
			g.fillRect(m_pbarX, m_pbarY, m_pbarW+1, m_pbarH);
			g.setColor( 51, 51, 204);
			g.drawLine(m_pbarX, m_pbarH+m_pbarY, m_pbarX+m_pbarW, m_pbarY+m_pbarH);
			g.setColor( 102, 102,255);
			g.drawLine(m_pbarX, m_pbarH+m_pbarY+1, m_pbarX+m_pbarW, m_pbarY+m_pbarH+1);
			
			//内框
			int in_h = m_pbarH - 4;
			g.setColor( 0);
			g.fillRect(m_pbarX + 2, m_pbarY + 2, m_pbarW - 4, in_h);
			g.setColor( 0, 255, 255);
			g.drawRect(m_pbarX + 2, m_pbarY + 2,m_pbarW - 4, in_h);
			//进度文字
			Font f=Font.getFont(0,0,8);
			g.setFont(f);
			g.drawString(percentCleared()+"%", m_pbarX+m_pbarW/2,m_pbarY+(m_pbarH-f.getHeight())/2, Graphics.TOP | Graphics.HCENTER);
		}
		
		if (Display.soundOn && m_nScreenStatus != 4 && m_nScreenStatus != 3 && m_nScreenStatus != 5)
		{
			// The menu and sound icons are drawn only with sound on and outside the result
			// statuses.
			g.drawImage(magicMenuImage,m_screenW-magicMenuImage.getWidth()-4,soundY, Graphics.TOP | Graphics.LEFT);
			g.drawImage(soundImage, soundX, soundY, Graphics.TOP | Graphics.LEFT);
		}
		
		if (m_nScreenStatus == 1)
		{
			drawPickerOverlay(g);
		}
		else if (m_nScreenStatus == 3 
				|| m_nScreenStatus == 4 
				|| m_nScreenStatus == 5)
		{
			drawResult(g);
		}
	}
	
	/**
	 * 绘制对战双方的头像、名字及分数进度条
	 */
	private final void drawPlayers(Graphics g){
		// Draws four separator lines just below the grid rows, at m_boardY + m_row*m_cellH (208
		// for 8 rows of 26). It then shows the local player on the left and seat (mySeat+1) modulo
		// the player count on the right, with their scores as bars.
		g.setColor(51, 102,255);
		g.drawLine(m_boardX+2, m_boardY+m_row*m_cellH,m_boardX+m_boardW-2,m_boardY+m_row*m_cellH);
		g.setColor(51, 51, 204);
		g.drawLine(m_boardX+2, m_boardY+m_row*m_cellH+1,m_boardX+m_boardW-2,m_boardY+m_row*m_cellH+1);
		g.setColor(51, 51, 204);
		g.drawLine(m_boardX+2, m_boardY+m_row*m_cellH+2,m_boardX+m_boardW-2,m_boardY+m_row*m_cellH+2);
		g.setColor(102, 102, 255);
		g.drawLine(m_boardX+2, m_boardY+m_row*m_cellH+3,m_boardX+m_boardW-2,m_boardY+m_row*m_cellH+3);
		
		int wPadding = 14;
		int iconY = Display.height - infoHeight - 10 - avatarHeight;
		
		// 自己
		drawAvatar(g, mySeat,wPadding, iconY);
		
		//对手
		drawAvatar(g, (mySeat + 1) % GameBase.playerCount, Display.width - wPadding - avatarImageWidth/8, iconY);
		
		g.setColor( 255, 255, 255);
		g.drawString(playerNames[mySeat] + " VS " + playerNames[(mySeat + 1) % GameBase.playerCount], Display.width/2, iconY, Graphics.TOP | Graphics.HCENTER);

		
		int pw = wPadding + avatarImageWidth/8 + 4;
		int ph = iconY + (infoHeight + 3);
		int iw = (Display.width - pw * 2 - 10) / 2;
		
		// 自己
		g.setColor( 0xff, 0xff, 0xff);
		g.fillRect(pw, ph, iw, 8);
		g.setColor( 0, 0xff, 0xff);
		g.drawRect(pw, ph, iw, 8);
		g.setColor( 0, 0xff, 0);
		// Scores are percentages, so the green fill is score*iw/100 pixels; a score of 50 with iw
		// 60 fills 30.
		g.fillRect(pw + 1, ph + 1, m_scores[mySeat] * iw / 100, 6);

		// 对手
		pw += iw + 10;
		
		g.setColor( 0xff, 0xff, 0xff);
		g.fillRect(pw, ph, iw, 8);
		g.setColor( 0, 0xff, 0xff);
		g.drawRect(pw, ph, iw, 8);
		g.setColor( 0, 0xff, 0);
		g.fillRect(pw + 1, ph + 1, m_scores[(mySeat + 1) % GameBase.playerCount] * iw / 100, 6);
	}

	// 判断是否能消除，返回连线的拐点坐标，不能连通返回null
	public final int[] findPath(int x1, int y1, int x2, int y2)
	{
		// Cells are given column then row. The result holds up to two bend points as column, row
		// pairs, with -1 in unused entries. Neighbours in a row or column get an all -1 array; the
		// same cell, or a pair with no route, gets null.
		int arr[] = new int[4];
		arr[0] = -1;
		arr[1] = -1;
		arr[2] = -1;
		arr[3] = -1;
		int ii = -1, kk = -1;
		// true表示中间状态块为空可以直接相连,false为有图片
		boolean t = true;
		// 如果x1，y1点和x2，y2点相同，不让它相连
		if (x1 == x2 && y1 == y2)
			return null;
		// 使相邻的2个块能消除
		if (x1 + 1 == x2 && y1 == y2)
			return arr;
		else if (x1 - 1 == x2 && y1 == y2)
			return arr;
		else if (x1 == x2 && y1 + 1 == y2)
			return arr;
		else if (x1 == x2 && y1 - 1 == y2)
			return arr;

		// 经过同一行相连
		if (x1 != x2)
		{

			// Tries each row i from the top as the horizontal leg. Column x1 between y1 and row i,
			// column x2 between y2 and row i, and row i between the two columns must all hold -1,
			// the end cells themselves excluded. The first row that passes is used, so a
			// lower-numbered row can win over the pair's own row.
			for (int i = 0; i < m_allb.length; i++)
			{
				ii = Math.abs(y1 - i);
				kk = Math.abs(y2 - i);
				int cc = Math.abs(x1 - x2);

				for (int j = 0; j < ii; j++)
				{
					if (y1 > i)
					{
						if (m_allb[i + j][x1] != -1)
							t = false;
					}
					else
					{
						if (m_allb[i - j][x1] != -1)
							t = false;
					}
				}
				// 如果出现图片，退出循环
				if (!t)
				{
					t = true;
					continue;
				}
				// 判断该行到第二个点是否可连
				else
				{
					for (int j = 0; j < kk; j++)
					{
						if (y2 > i)
						{
							if (m_allb[i + j][x2] != -1)
								t = false;
						}
						else
						{
							if (m_allb[i - j][x2] != -1)
								t = false;
						}
					}
				}
				// 如果出现图片，退出循环
				if (!t)
				{
					t = true;
					continue;

				}
				else
				{
					// Checks row i from the smaller column up to, but not including, the larger
					// one. The larger column's cell was covered by its vertical leg or is an end
					// cell, and the first cell is skipped when it is an end cell.
					for (int j = 0; j < cc; j++)
					{
						if (x1 > x2)
						{
							if (i == y2 && j == 0)
							{
								continue;
							}
							if (m_allb[i][x2 + j] != -1)
								t = false;
						}
						else
						{
							if (i == y1 && j == 0)
							{
								continue;
							}
							if (m_allb[i][x1 + j] != -1)
								t = false;
						}
					}
				}
				// 如果出现图片，退出循环
				if (!t)
				{
					t = true;
					continue;

				}
				else
				{

					// If row i is the start's row, the one bend is (x2, i); if it is the end's
					// row, (x1, i). Otherwise there are two bends, at (min x, i) and (max x, i).
					// If both cells lie on row i, no bend is stored.
					if (i != y1 || i != y2)
					{
						if (i == y1)
						{
							arr[0] = x2;
							arr[1] = i;
						}

						else if (i == y2)
						{
							arr[0] = x1;
							arr[1] = i;
						}

						else
						{
							arr[0] = Math.min(x1,x2);
							arr[1] = i;
							arr[2] = Math.max(x1,x2);
							arr[3] = i;
						}
					}
				}

				return arr;
			}
		}
		// 经过同一列相连
		if (y1 != y2)
		{

			// If no row works and the cells lie in different rows, the same search runs over
			// columns. The vertical leg is then column i, and the horizontal legs run along rows
			// y1 and y2.
			for (int i = 0; i < m_allb[0].length; i++)
			{
				ii = Math.abs(x1 - i);
				kk = Math.abs(x2 - i);
				int cc = Math.abs(y1 - y2);
				for (int j = 0; j < ii; j++)
				{
					if (x1 > i)
					{
						if (m_allb[y1][i + j] != -1)
							t = false;
					}
					else
					{
						if (m_allb[y1][i - j] != -1)
							t = false;
					}
				}
				// 如果出现图片，退出循环
				if (!t)
				{
					t = true;
					continue;
				}
				// 判断该列到第二个点是否可连
				else
				{
					for (int j = 0; j < kk; j++)
					{
						if (x2 > i)
						{
							if (m_allb[y2][i + j] != -1)
								t = false;
						}
						else
						{
							if (m_allb[y2][i - j] != -1)
								t = false;
						}
					}
				}
				// 如果出现图片，退出循环
				if (!t)
				{
					t = true;
					continue;

				}
				else
				{
					for (int j = 0; j < cc; j++)
					{
						if (y1 > y2)
						{
							if (i == x2 && j == 0)
								continue;
							if (m_allb[y2 + j][i] != -1)
								t = false;
						}
						else
						{
							if (i == x1 && j == 0)
								continue;
							if (m_allb[y1 + j][i] != -1)
								t = false;
						}
					}
				}
				// 如果出现图片，退出循环
				if (!t)
				{
					t = true;
					continue;

				}
				else
				{
					// Mirrors the row case: column x1 gives the bend (x1, y2), column x2 gives
					// (x2, y1), and any other column gives two bends at (i, min y) and (i, max y).
					if (i != x1 || i != x2)
					{
						if (i == x1)
						{
							arr[0] = x1;
							arr[1] = y2;
						}

						else if (i == x2)
						{
							arr[0] = x2;
							arr[1] = y1;
						}

						else
						{
							arr[0] = i;
							arr[1] = Math.min(y1,y2);
							arr[2] = i;
							arr[3] = Math.max(y1,y2);
						}
					}
				}
				return arr;
			}
		}

		// 2个点不能被连接通
		return null;
	}

	// 用户操作光标事件控制
	private final void onCursorAction(int keyCode, int gameAction)
	{
		// Input is skipped while 0 < m_srcDelay < 50, that is, during a running wait effect.
		if (m_srcDelay > 0)
		{
			if (m_srcDelay >= 50)
			{

			}
			else
				return;
		}
		switch (gameAction)
		{
		
		case Canvas.RIGHT:
		{
			if (m_nCurrentCol < m_col - 1)
				m_nCurrentCol++;
			else
				m_nCurrentCol = 0;
			// After the step, columns with no icon are skipped, stopping at the last column even
			// if it is empty. Moving right from the last column first wraps to 0. UP, DOWN and
			// LEFT work the same way.
			while (m_nCurrentCol < m_col - 1)
			{
				// 如果有为true，即图片存在，跳出循环
				boolean t = false;
				for (int i = 0; i < m_row; i++)
				{
					if (m_allb[i][m_nCurrentCol] >= 0)
					{
						t = true;
						break;
					}
				}
				if (t)
				{
					break;
				}
				m_nCurrentCol++;
			}

		}
			break;
		case Canvas.LEFT:
		{
			if (m_nCurrentCol > 0)
				m_nCurrentCol--;
			else
				m_nCurrentCol = m_col - 1;
			while (m_nCurrentCol > 0)
			{
				// 如果有为true，即图片存在，跳出循环
				boolean t = false;
				for (int i = 0; i < m_row; i++)
				{
					if (m_allb[i][m_nCurrentCol] >= 0)
					{
						t = true;
						break;
					}
				}
				if (t)
				{
					break;
				}
				m_nCurrentCol--;
			}
		}
			break;
		case Canvas.UP:
		{
			if (m_nCurrentRow > 0)
				m_nCurrentRow--;
			else
				m_nCurrentRow = m_row - 1;
			while (m_nCurrentRow > 0)
			{
				// 如果有为true，即图片存在，跳出循环
				boolean t = false;
				for (int i = 0; i < m_col; i++)
				{
					if (m_allb[m_nCurrentRow][i] >= 0)
					{
						t = true;
						break;
					}
				}
				if (t)
				{
					break;
				}
				m_nCurrentRow--;
			}
		}
			break;
		case Canvas.DOWN:
		{
			if (m_nCurrentRow < m_row - 1)
				m_nCurrentRow++;
			else
				m_nCurrentRow = 0;
			while (m_nCurrentRow < m_row - 1)
			{
				// 如果有为true，即图片存在，跳出循环
				boolean t = false;
				for (int i = 0; i < m_col; i++)
				{
					if (m_allb[m_nCurrentRow][i] >= 0)
					{
						t = true;
						break;
					}
				}
				if (t)
				{
					break;
				}
				m_nCurrentRow++;
			}

		}
			break;
		case Canvas.FIRE:
		{
			// FIRE on an empty cell ends the combo, after storing the best count for this seat.
			if (m_allb[m_nCurrentRow][m_nCurrentCol] == -1)
			{
				// 光标为空格，连击中断
				if(m_count>this.m_bestCount[mySeat]){
					this.m_bestCount[mySeat]=m_count;
				}
				m_count=0;
				return;
			}

			// 没有选中任何图片
			else if (m_nSelectCol == -1)
			{
				// 选中当前图片
				m_nSelectCol = m_nCurrentCol;
				m_nSelectRow = m_nCurrentRow;
			}

			// 已选中一个图片，判断能否与当前图片消除
			else
			{

				// A different type moves the selection to the current cell and ends the combo with
				// sound 1.
				if (m_allb[m_nSelectRow][m_nSelectCol] != m_allb[m_nCurrentRow][m_nCurrentCol])
				{
					Display.playSound(1);

					if(m_count>this.m_bestCount[mySeat]){
						this.m_bestCount[mySeat]=m_count;
					}
					m_count=0;
					m_nSelectCol = m_nCurrentCol;
					m_nSelectRow = m_nCurrentRow;
					return;

				}
				// Matching types still need a route. When there is none, the combo ends and the
				// current cell becomes the selection.
				int path[]=findPath(m_nSelectCol, m_nSelectRow, m_nCurrentCol, m_nCurrentRow);
				if (null != path)
				{
					Display.playSound(0);
					// 连击计数
					m_count++;
					if(m_count>this.m_bestCount[mySeat]){
						this.m_bestCount[mySeat]=m_count;
					}
					
					// 消除的图标序号小于5时获得对应道具
					if(m_allb[m_nCurrentRow][m_nCurrentCol]<5){
						// Types below 5 give the item of the same value, which matches the Effect
						// kinds.
						addSlot(m_allb[m_nCurrentRow][m_nCurrentCol]);
					}
					m_allb[m_nSelectRow][m_nSelectCol] = -1;
					m_allb[m_nCurrentRow][m_nCurrentCol] = -1;
					// The move text is "row,col;row,col", with the selected cell first.
					String move = new StringBuffer().append(Integer.toString(m_nSelectRow)).append(",")
							.append(Integer.toString(m_nSelectCol)).append(";")
							.append(Integer.toString(m_nCurrentRow)).append(",")
							.append(Integer.toString(m_nCurrentCol)).toString();
					sendScore(move);
					Effect e = new Effect(this);
					e.kind = Effect.SELECT;
					e.p_i = m_nSelectCol;
					e.p_j = m_nSelectRow;
					e.p_m = m_nCurrentCol;
					e.p_n = m_nCurrentRow;
					// Orders the bends as Effect.animate does, so the line starts at the selected
					// cell.
					if(m_nSelectCol==path[0]||m_nSelectRow==path[1]){
						e.dd_i = path[0];
						e.dd_j = path[1];
						e.dd_m = path[2];
						e.dd_n = path[3];
					}else{
						e.dd_m = path[0];
						e.dd_n = path[1];
						e.dd_i = path[2];
						e.dd_j = path[3];
					}
					
					effectVec.addElement(e);
					m_nSelectCol = -1;
					m_nSelectRow = -1;
				}
				else
				{
					
					if(m_count>this.m_bestCount[mySeat]){
						this.m_bestCount[mySeat]=m_count;
					}
					m_count=0;
					Display.playSound(1);
					m_nSelectCol = m_nCurrentCol;
					m_nSelectRow = m_nCurrentRow;
				}

			}

		}
			break;
		}
	}
	
	/**
	 * LEFT and RIGHT move the selection flag between slots; RIGHT moves only onto a slot that
	 * holds an item. FIRE uses the selected item.
	 */
	private final void handleSlotKey(int keyCode, int gameAction)
	{
		int index = selectedSlot();
		if (index == -1)
			return;
		switch (gameAction)
		{
			case Canvas.LEFT:
			{
				if (index > 0)
				{
					m_itemXYZ[index][5] = 0;
					m_itemXYZ[index - 1][5] = 1;
				}

			}
				break;
			case Canvas.RIGHT:
			{
				if (index == m_itemXYZ.length - 1)
					return;
				if (index < m_itemXYZ.length - 1 && m_itemXYZ[index + 1][0] >= 0)
				{
					m_itemXYZ[index][5] = 0;
					m_itemXYZ[index + 1][5] = 1;
				}

			}
				break;
			case Canvas.FIRE:
				// 使用选中的道具
			{
				
				// Kinds 0 to 2 run locally as a queued effect; any other kind is sent with sendUse
				// instead.
				if(m_itemXYZ[index][0]==Effect.FALSH||m_itemXYZ[index][0]==Effect.KINGSELF||m_itemXYZ[index][0]==Effect.NIZHUANSHIJIE){
					int kind = m_itemXYZ[index][0];
					Effect t = new Effect(this);
					t.kind = kind;
					effectVec.addElement(t);
					// The remaining items shift left so filled slots stay together. Example: with
					// items 1 and 3, using slot 1 leaves item 1 alone; slot 1 is then empty, so
					// the selection moves to slot 0. Using the only item, in slot 0, leaves no
					// selection, and the picker ignores keys until it is reopened.
					for (int i = index; i < m_itemXYZ.length; i++)
					{
						if (i == m_itemXYZ.length - 1)
							m_itemXYZ[i][0] = -1;
						else
							m_itemXYZ[i][0] = m_itemXYZ[i + 1][0];
					}
					if (m_itemXYZ[index][0] == -1)
					{
						m_itemXYZ[index][5] = 0;
						if (index > 0)
							m_itemXYZ[index - 1][5] = 1;
					}
				}else{
					// sendUse reads the slot before the shift below overwrites it.
					sendUse(index);
					for (int i = index; i < m_itemXYZ.length; i++)
					{
						if (i == m_itemXYZ.length - 1)
							m_itemXYZ[i][0] = -1;
						else
							m_itemXYZ[i][0] = m_itemXYZ[i + 1][0];
					}
					if (m_itemXYZ[index][0] == -1)
					{
						m_itemXYZ[index][5] = 0;
						if (index > 0)
							m_itemXYZ[index - 1][5] = 1;
					}
				}
			}
				break;
		}
	}

	private final void pickCell(int x, int y)
	{
		 
		if (m_srcDelay > 0)
		{
			if (m_srcDelay >= 50)
			{

			}
			else
				return;
		}
		// Converts the tap to a cell by integer division.
		int row = (y - m_gameY) / m_cellH;
		int col = (x - m_gameX) / m_cellW;
		// Java division truncates toward zero, so a tap less than one cell left of or above the
		// grid would still give column or row 0. The x and y checks reject those taps.
		if (col < 0
				|| (col >= m_col)
			|| row < 0 
			|| (row >= m_row) 
			|| y <= m_gameY
			|| x<=m_gameX
			)
			return;
		m_nCurrentCol = col;
		m_nCurrentRow = row;
		if (m_allb[m_nCurrentRow][m_nCurrentCol] == -1)
		{
			// 光标为空格，连击中断
			if(m_count>this.m_bestCount[mySeat]){
				this.m_bestCount[mySeat]=m_count;
			}
			m_count=0;
			return;
		}

		// 没有选中任何图片
		else if (m_nSelectCol == -1)
		{
			// 选中当前图片
			m_nSelectCol = m_nCurrentCol;
			m_nSelectRow = m_nCurrentRow;
		}

		// 已选中一个图片，判断能否与当前图片消除
		else
		{

			// Follows the same rules as the FIRE key in onCursorAction, without its sounds.
			if (m_allb[m_nSelectRow][m_nSelectCol] != m_allb[m_nCurrentRow][m_nCurrentCol])
			{

				if(m_count>this.m_bestCount[mySeat]){
					this.m_bestCount[mySeat]=m_count;
				}
				m_count=0;
				m_nSelectCol = m_nCurrentCol;
				m_nSelectRow = m_nCurrentRow;
				return;

			}
			int path[]=findPath(m_nSelectCol, m_nSelectRow, m_nCurrentCol, m_nCurrentRow);
			if (null != path)
			{
				// 连击计数
				m_count++;
				if(m_count>this.m_bestCount[mySeat]){
					this.m_bestCount[mySeat]=m_count;
				}
				
				// 消除的图标序号小于5时获得对应道具
				if(m_allb[m_nCurrentRow][m_nCurrentCol]<5){
					addSlot(m_allb[m_nCurrentRow][m_nCurrentCol]);
				}
				
				m_allb[m_nSelectRow][m_nSelectCol] = -1;
				m_allb[m_nCurrentRow][m_nCurrentCol] = -1;
				String move = new StringBuffer().append(Integer.toString(m_nSelectRow)).append(",")
						.append(Integer.toString(m_nSelectCol))
						.append(";")
								.append(Integer.toString(m_nCurrentRow))
								.append(",")
						.append(Integer.toString(m_nCurrentCol)).toString();
				sendScore(move);
				Effect e = new Effect(this);
				e.kind = Effect.SELECT;
				e.p_i = m_nSelectCol;
				e.p_j = m_nSelectRow;
				e.p_m = m_nCurrentCol;
				e.p_n = m_nCurrentRow;
				if(m_nSelectCol==path[0]||m_nSelectRow==path[1]){
					e.dd_i = path[0];
					e.dd_j = path[1];
					e.dd_m = path[2];
					e.dd_n = path[3];
				}else{
					e.dd_m = path[0];
					e.dd_n = path[1];
					e.dd_i = path[2];
					e.dd_j = path[3];
				}
				
				effectVec.addElement(e);
				m_nSelectCol = -1;
				m_nSelectRow = -1;
			}
			else
			{
				if(m_count>this.m_bestCount[mySeat]){
					this.m_bestCount[mySeat]=m_count;
				}
				m_count=0;
				m_nSelectCol = m_nCurrentCol;
				m_nSelectRow = m_nCurrentRow;
			}
		}
	}

	/**
	 * A tap on another filled slot moves the selection there. A tap on the selected slot uses its
	 * item the way the FIRE key does in handleSlotKey. Nothing happens when no slot is selected or
	 * the tap misses or hits an empty slot.
	 */
	private final void pickSlot(int x, int y)
	{
		int index = selectedSlot();
		if (index == -1)
			return;
		int tapped = -1;
		for (int i = 0; i < m_itemXYZ.length; i++)
		{
			// Slot bounds are inclusive, so the edge shared by two neighbours matches the left
			// slot first.
			if (x >= m_itemXYZ[i][1] 
				&& x <= m_itemXYZ[i][1] + m_itemXYZ[i][3] 
				&& y >= m_itemXYZ[i][2]
				&& y <= m_itemXYZ[i][2] + m_itemXYZ[i][4])
			{
				tapped = i;
				break;
			}
		}
		if (tapped == -1)
			return;
		// 没有道具的格子，直接退出
		if (m_itemXYZ[tapped][0] < 0)
		{
			return;
		}
		
		// 如果点击的格子为选中的格子，执行物体的使用，点击其他格子，切换选中标志
		if (tapped != index)
		{
			for (int i = 0; i < m_itemXYZ.length; i++)
			{
				m_itemXYZ[index][5] = 0;
			}
			m_itemXYZ[tapped][5] = 1;
			return;
		}
		
		if(m_itemXYZ[index][0]==Effect.FALSH||m_itemXYZ[index][0]==Effect.KINGSELF||m_itemXYZ[index][0]==Effect.NIZHUANSHIJIE){
			int kind = m_itemXYZ[index][0];
			Effect t = new Effect(this);
			t.kind = kind;
			effectVec.addElement(t);
			for (int i = index; i < m_itemXYZ.length; i++)
			{
				if (i == m_itemXYZ.length - 1)
					m_itemXYZ[i][0] = -1;
				else
					m_itemXYZ[i][0] = m_itemXYZ[i + 1][0];
			}
			if (m_itemXYZ[index][0] == -1)
			{
				m_itemXYZ[index][5] = 0;
				if (index > 0)
					m_itemXYZ[index - 1][5] = 1;
			}
		}else{
			sendUse(index);
			for (int i = index; i < m_itemXYZ.length; i++)
			{
				if (i == m_itemXYZ.length - 1)
					m_itemXYZ[i][0] = -1;
				else
					m_itemXYZ[i][0] = m_itemXYZ[i + 1][0];
			}
			if (m_itemXYZ[index][0] == -1)
			{
				m_itemXYZ[index][5] = 0;
				if (index > 0)
					m_itemXYZ[index - 1][5] = 1;
			}
		}
	}

	// 取得当前选中的道具格子，没有选中返回-1
	private final int selectedSlot()
	{
		// Returns the first slot whose flag is 1.
		for (int i = 0; i < m_itemXYZ.length; i++)
		{
			if (m_itemXYZ[i][5] == 1)
			{
				return i;
			}
		}
		return -1;
	}

	// 往最左边的空格子添加道具
	private final void addSlot(int type)
	{
		// A negative type is ignored. When all six slots are full, the new item is lost.
		if (type < 0)
			return;
		for (int i = 0; i < m_itemXYZ.length; i++)
		{
			if (m_itemXYZ[i][0] == -1)
			{
				m_itemXYZ[i][0] = type;
				return;
			}
		}
	}

	// 得到当前主界面中已经消除图片的百分比
	private final String percentCleared()
	{
		// Counts the cells marked in m_mianb and how many of them are now -1, then returns the
		// rounded-down percentage as text; 18 of 72 gives "25".
		int initial = 0;
		int cleared=0;
		for (int i = 0; i < m_row; i++)
		{
			for (int j = 0; j < m_col; j++)
			{
				if (m_mianb[i][j] == 1)
				{
					initial++;
					if (m_allb[i][j] == -1)
						cleared++;
				}
			}
		}
		return Integer.toString(cleared * 100 / initial);
	}

	/**
	 * 发送分数变换信息
	 * @param str	信息内容
	 */
	private final void sendScore(String str)
	{
		String s = percentCleared();

		// Local games send nothing and end with status 5 once every initial cell is clear.
		if(m_islocal){
			int pers=Integer.parseInt(s);
			if(pers>=100){
				m_nScreenStatus=5;
			}
			return;
		}
		
		// Sends "203&posID=<seat>&score=<percent>&LianJi=<best combo>", adding "&m=<move>" when a
		// move is given, then stores the percentage as this seat's score.
		StringBuffer sb = new StringBuffer();
		sb.append(Integer.toString(203));
		sb.append("&posID=");
		sb.append(mySeat);
		sb.append("&score=");
		sb.append(s);
		sb.append("&LianJi=");
		sb.append(Integer.toString(m_bestCount[mySeat]));
		if (str != null)
		{
			sb.append("&m=");
			sb.append(str);
		}
		Display.getInstance().send(sb.toString());
		m_scores[mySeat] = Integer.parseInt(s);
	}

	/**
	 * 通知服务器，使用道具
	 * @param slot 道具索引
	 */
	private final void sendUse(int slot)
	{
		// Local games do not report item use. Network games send "202&posID=<seat>&value=<item>".
		if(m_islocal){
			return;
		}
		StringBuffer sb = new StringBuffer();
		sb.append(Integer.toString(202));
		sb.append("&posID=");
		sb.append(mySeat);
		sb.append("&value=");
		sb.append(m_itemXYZ[slot][0]);
		// 将信息发到服务器
		Display.getInstance().send(sb.toString());
	}

	// 激活下一个待执行的特效
	private final void updateEffects()
	{
		// Only one non-SELECT effect runs at a time, in queue order. SELECT effects never set
		// isActive, so they are not counted here.
		if (m_nScreenStatus != 0)
			return;
		// 已有特效在执行时不激活新的特效
		for (int i = 0; i < effectVec.size(); i++)
		{
			Effect e = (Effect) effectVec.elementAt(i);
			if (e.isActive)
			{
				return;
			}
		}

		// 激活第一个非连线的特效
		for (int i = 0; i < effectVec.size(); i++)
		{
			Effect e = (Effect) effectVec.elementAt(i);
			if (e.kind != Effect.SELECT)
			{
				// A wait effect also sets m_srcDelay to 50, which blocks cell input until drawWait
				// counts it down.
				m_downtime = 15;
				if (e.kind == Effect.WAIT)
					m_srcDelay = 50;
				e.isActive = true;
				break;
			}
		}

	}

	// 加载同步对象
	private final void applySync(Message m)
	{
		// startGame comes first because it resets the scores and rebuilds both arrays that this
		// message then overrides.
		startGame(m);
		// Overrides the state startGame set, taking gameState and currentTurn from the message.
		gameState = m.getInt("CurClientState");
		currentTurn = m.getInt("CurwhosTurn");
		String maps = m.getString("mapArr");
		// mapArr replaces the m_mianb values directly, without the byte cast or the 0/1 mapping
		// startGame applies.
		if (maps!=null&&maps.indexOf(';')>0)
		{
			Vector map_v = split(maps, ',');// 按行拆分
			if (map_v != null)
			{
				for (int i = 0; i < map_v.size(); i++)
				{
					Vector col_v = split((String) map_v.elementAt(i), ';');
					if (col_v != null)
					{
						for (int j = 0; j < col_v.size(); j++)
							m_mianb[i][j] = parseInt((String) col_v.elementAt(j));
					}
				}

			}
		}
		
		String scos=m.getString("score");
		// Scores come as a ';' list, assigned in seat order starting at 0.
		if (scos!=null&&scos.indexOf(';')>0)
		{
			Vector scored_v = split(scos, ';');
			if (scored_v != null)
			{
				for (int i = 0; i < scored_v.size(); i++)
				{
					m_scores[i] = parseInt((String) scored_v.elementAt(i));
				}

			}
		}
		
		// The seat is set last, after the scores are filled in by index.
		mySeat = m.getInt("myTurn");
		repaint();
	}
	
	/**
	 * 绘制游戏主界面边框
	 * @param g 画板
	 */
	private final void drawBoardFrame(Graphics g){
		// Fills the board area and draws a bevelled frame with lighter and darker lines along its
		// edges.
		g.setColor(51, 102, 255);
		g.fillRect(m_boardX, m_boardY,m_boardW, m_boardH);
		
		//边框
		g.setColor(51, 51,204);
		g.drawRect(m_boardX, m_boardY,m_boardW, m_boardH);
		//亮层
		g.setColor(49, 197, 255);
		g.drawLine(m_boardX+1, m_boardY+2,m_boardX+1, m_boardY+m_boardH-2);
		g.drawLine(m_boardX+m_boardW-1, m_boardY+2,m_boardX+m_boardW-1, m_boardY+m_boardH-2);
		//阴影
		g.setColor(51, 51,204);
		g.drawLine(m_boardX+3, m_boardY+2,m_boardX+3, m_boardY+m_boardH-2);
		g.drawLine(m_boardX+m_boardW-3, m_boardY+2,m_boardX+m_boardW-3, m_boardY+m_boardH-2);
		g.setColor(102, 102, 255);
		g.drawLine(m_boardX+2, m_boardY+2,m_boardX+2, m_boardY+m_boardH-2);
		g.drawLine(m_boardX+m_boardW-2, m_boardY+2,m_boardX+m_boardW-2, m_boardY+m_boardH-2);
		
		//上下边框
		g.drawLine(m_boardX+1, m_boardY+1,m_boardX+m_boardW-1, m_boardY+1);
		g.drawLine(m_boardX+1, m_boardY+m_boardH-1,m_boardX+m_boardW-1, m_boardY+m_boardH-1);
	}

	/**
	 * 供特效对象发送分数变换信息
	 */
	static final void relayMove(GameScreen gs, String str)
	{
		// Static bridge so Effect can reach the private sendScore; a null move sends only the
		// score.
		gs.sendScore(str);
	}
}
