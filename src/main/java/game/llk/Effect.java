/*
 * Runs the queued power-up effects and the line animation shown after a pair is removed, drawing
 * onto the GameScreen board. GameScreen.drawGame calls one method per frame for each Effect in
 * GameScreen.effectVec, chosen by kind. Every kind except SELECT runs only after
 * GameScreen.updateEffects sets isActive and m_downtime drops below zero, and it first spends
 * several calls in starActive blinking its icon. The effects read and change the shared static
 * board m_allb, find a removable pair through findMatch, which asks GameScreen.findPath and keeps
 * its bend points in path, and drop themselves from effectVec when done. Cells are kept column
 * first, while m_allb is indexed row first.
 */
package game.llk;

import javax.microedition.lcdui.Graphics;

import u.Display;
import u.GameBase;

// 游戏特效：道具效果及消除连线动画
final class Effect
{
	/**
	 * Set only by GameScreen.updateEffects, which lets one non-SELECT effect at a time become
	 * active; drawGame skips inactive ones.
	 */
	public boolean isActive;// 特效是否已开始执行

	/**
	 * Decides which method drawGame calls, using the constants below. It is also passed to
	 * drawSprite in starActive to pick the icon shown while blinking.
	 */
	public int kind;
	/**
	 * Values 0 to 4 double as item slot values, and onMessage queues a remote item only when its
	 * value is below 5. SELECT is created only by code that has already cleared a pair.
	 */
	public static final int FALSH = 0;
	public static final int KINGSELF = 1;
	public static final int NIZHUANSHIJIE = 2;
	public static final int PINGFENGSHU = 3;
	public static final int WAIT = 4;
	public static final int SELECT = 5;

	// 起点和终点的列、行
	public int p_i, p_j, p_m, p_n;
	// 连线拐点的列、行
	public int dd_i, dd_j, dd_m, dd_n;
	/**
	 * Frame counter for animate and drawHighlight. Its value picks which segments are drawn, and
	 * the code jumps it ahead when a path has fewer segments.
	 */
	public int timeMove;// 动画帧计数
	private final GameScreen gs;

	/**
	 * A new effect starts in the blinking icon phase with both counters at zero. Callers set kind,
	 * and for SELECT also the end and bend cells, before drawGame reaches it.
	 */
	public Effect(GameScreen gs)
	{
		this.gs = gs;
		timeMove = 0;
		starCount = 0;
		starActiveTime = true;
	}

	// 提示一对可消除的图标并画出连线
	public final void animate(Graphics g)
	{
		// While the icon still blinks nothing else is done this frame, so the pair search waits
		// until blinking ends.
		if(this.starActiveTime){
			starActive(g);
			return;
		}
		// 提示的两个图标都已被消除，结束提示
		if(timeMove!=0&&GameScreen.m_allb[p_j][p_i]<0&&GameScreen.m_allb[p_n][p_m]<0){
			GameScreen.effectVec.removeElement(this);
			return;
		}
		// The pair is searched once, on the first frame after blinking; later frames reuse the p_
		// and dd_ fields.
		if (timeMove == 0)
		{
				// 查找一对可消除的图标
				int ars[] = findMatch();
				if (null == ars)
				{
					GameScreen.effectVec.removeElement(this);
					return;
				}
				// findMatch left the bend points in path as a side effect, so path must be read
				// right after that call.
				int tem[] = this.path;
				if (tem == null)
				{
					GameScreen.effectVec.removeElement(this);
					return;
				}
				else{
					this.p_i=ars[0];
					this.p_j=ars[1];
					this.p_m=ars[2];
					this.p_n=ars[3];
					// findPath orders two bends by smaller coordinate, not by distance from the
					// start. If the first bend shares a column or row with the start cell it
					// becomes dd_i, dd_j; otherwise the two are swapped. Example: start (5,3), end
					// (1,3), path {1,0,5,0}: neither 5==1 nor 3==0, so dd_i, dd_j become (5,0) and
					// dd_m, dd_n become (1,0). For neighbouring cells the path is all -1, so dd_i
					// ends up negative and one straight segment is drawn.
					if(this.p_i==tem[0]||this.p_j==tem[1]){
						this.dd_i=tem[0];
						this.dd_j=tem[1];
						this.dd_m=tem[2];
						this.dd_n=tem[3];
					}else{
						this.dd_m=tem[0];
						this.dd_n=tem[1];
						this.dd_i=tem[2];
						this.dd_j=tem[3];
					}
				}
		}
		// Each ten frames form one cycle. Phase 0 draws the first segment, 1 adds the second, 2
		// draws all three, 3 to 6 flash the whole line and box both cells, and 7 to 9 draw
		// nothing. The additions below skip phases a shorter path does not need. For a straight
		// line, phase 0 sets timeMove to 3, and the increment at the end makes the next frame a
		// flash frame.
		if (timeMove % 10 == 0)
		{
			if (dd_i >= 0)
			{// 画出第一段线
				drawSegment(p_i, p_j, dd_i, dd_j, g, 0);
			}
			else
			{
				drawSegment(p_i, p_j, p_m, p_n, g, 3);
				timeMove += 3;
			}
		}
		else if (timeMove % 10 == 1)
		{
			drawSegment(p_i, p_j, dd_i, dd_j, g, 0);
			if (dd_m >= 0)
				drawSegment(dd_i, dd_j, dd_m, dd_n, g, 1);
			else
			{
				drawSegment(dd_i, dd_j, p_m, p_n, g, 2);
				timeMove += 2;
			}
		}
		else if (timeMove % 10 == 2)
		{
			drawSegment(p_i, p_j, dd_i, dd_j, g, 0);
			drawSegment(dd_i, dd_j, dd_m, dd_n, g, 1);
			drawSegment(dd_m, dd_n, p_m, p_n, g, 2);
		}
		else if (timeMove % 10 <= 6)
		{// 连线变色闪烁
			// The colour follows timeMove modulo 3, so it changes on every frame of the flash
			// phases.
			if(timeMove%3==0){
				g.setColor(0, 255, 255);
			}else if(timeMove%3==1){
				g.setColor(0, 0, 0);
			}else if(timeMove%3==2){
				g.setColor(255, 0, 255);
			}
			
			if (dd_i >= 0)
			{
				drawSegment(p_i, p_j, dd_i, dd_j, g, 0);
			}
			else
			{
				drawSegment(p_i, p_j, p_m, p_n, g, 3);
			}
			
			if (dd_m >= 0)
				drawSegment(dd_i, dd_j, dd_m, dd_n, g, 1);
			else
			{
				drawSegment(dd_i, dd_j, p_m, p_n, g, 2);
			}
			if (dd_m >= 0)
				drawSegment(dd_m, dd_n, p_m, p_n, g, 2);
			// Both boxes use the current flash colour and are one pixel smaller than a cell, so
			// each stays inside its cell.
			g.drawRect(  gs.m_gameX+ p_i* GameScreen.m_cellW,
							gs.m_gameY+ p_j* GameScreen.m_cellH,
							 GameScreen.m_cellW-1,  GameScreen.m_cellH-1);
			g.drawRect(  gs.m_gameX+ p_m* GameScreen.m_cellW,
					 gs.m_gameY+ p_n* GameScreen.m_cellH,
					  GameScreen.m_cellW-1,  GameScreen.m_cellH-1);
			
		}
		// Unless both cells were cleared first, the hint ends after the frame where timeMove
		// reaches 29, that is, after three cycles.
		if (timeMove >= 29)
		{
			GameScreen.effectVec.removeElement(this);
		}
		timeMove++;
	}
	
	/**
	 * Collects the value and position of every cell not equal to -1 and empties those cells. It
	 * then swaps values between randomly chosen collected positions. The whole shuffle happens in
	 * one call, after which the effect removes itself.
	 */
	public final void shuffleBoard(Graphics g)
	{
		if(this.starActiveTime){
			starActive(g);
			return;
		}
		// 需要移动的点的个数
		int nn = 0;
		// The first pass only counts, so arr_i can be sized exactly.
		for (int i = 0; i < GameScreen.m_row; i++)
			for (int j = 0; j < GameScreen.m_col; j++)
				if (GameScreen.m_allb[i][j] != -1)
					nn++;
		// 图片的存储集合
		int[][] arr_i = new int[nn][3];
		nn = 0;
		// 填充需要移动的集合
		for (int i = 0; i < GameScreen.m_row; i++)
			for (int j = 0; j < GameScreen.m_col; j++)
				if (GameScreen.m_allb[i][j] != -1)
				{
					// 点的类型
					arr_i[nn][0] = GameScreen.m_allb[i][j];
					// 行
					arr_i[nn][1] = i;
					// 列
					arr_i[nn][2] = j;
					// The cell is emptied here; the swap loop below writes values back to the
					// collected positions.
					GameScreen.m_allb[i][j] = -1;
					nn++;
				}
		// 开始打乱图片
		for (int i = arr_i.length - 1; i >= 0; i--)
		{
			// 一次循环，可以交换两个位置
			if (arr_i[i][0] == -1)
				break;
			// 随机取一张图片
			int j = Math.abs( GameScreen.random.nextInt()) % i;
			// 交换位置
			GameScreen.m_allb[arr_i[i][1]][arr_i[i][2]] = arr_i[j][0];
			GameScreen.m_allb[arr_i[j][1]][arr_i[j][2]] = arr_i[i][0];
			// Shifting the entries after j down by one removes entry j. Together with the extra
			// decrement, this takes both swapped entries out of the range still to be picked.
			// Example with five entries: i=4 and j=1 move entries 2 to 4 into places 1 to 3, and
			// the next round starts at i=2, choosing among original entries 0, 2 and 3.
			for (int k = j; k < i; k++)
			{
				arr_i[k][0] = arr_i[k + 1][0];
				arr_i[k][1] = arr_i[k + 1][1];
				arr_i[k][2] = arr_i[k + 1][2];
			}
			i--;
		}
		// Removing itself right away means a shuffle never lasts past this frame.
		GameScreen.effectVec.removeElement(this);
	}
	
	/**
	 * Takes the first removable pair found by findMatch, clears both cells at once, and queues a
	 * new SELECT effect in its place to draw the line. It then reports the pair through relayMove
	 * in the same "row,col;row,col" form a player's own match sends. Without a pair or path, it
	 * just removes itself.
	 */
	public final void connectPair(Graphics g)
	{
		if(this.starActiveTime){
			starActive(g);
			return;
		}
		int arr[] = findMatch();
		if (arr == null)
		{
			GameScreen.effectVec.removeElement(this);
			return;
		}
		int tem[] = this.path;
		if (tem == null)
		{
			GameScreen.effectVec.removeElement(this);
			return;
		}
		// arr holds column then row, so each index pair is reversed when addressing m_allb.
		GameScreen.m_allb[arr[1]][arr[0]] = -1;
		GameScreen.m_allb[arr[3]][arr[2]] = -1;
		// 添加格子连线
		Effect e = new Effect( this.gs);
		e.kind = SELECT;
		e.p_i = arr[0];
		e.p_j = arr[1];
		e.p_m = arr[2];
		e.p_n = arr[3];
		// Same bend ordering as in animate, so the new SELECT effect draws its first segment from
		// the start cell.
		if(e.p_i==tem[0]||e.p_j==tem[1]){
			e.dd_i = tem[0];
			e.dd_j = tem[1];
			e.dd_m = tem[2];
			e.dd_n = tem[3];
		}else{
			e.dd_m = tem[0];
			e.dd_n = tem[1];
			e.dd_i = tem[2];
			e.dd_j = tem[3];
		}
		GameScreen.effectVec.addElement(e);
		GameScreen.effectVec.removeElement(this);	
		// Row comes before column in the move text, the reverse of how the effect stores cells.
		String move = new StringBuffer().append(Integer.toString(e.p_j))
				.append(",")
				.append(Integer.toString(e.p_i)).append(";")
				.append(Integer.toString(e.p_n))
				.append(",")
				.append(Integer.toString(e.p_m)).toString();
		GameScreen.relayMove(gs, move);
	}
	
	/**
	 * Places two icons of one random type, 5 to 20, on two distinct cells that held an icon when
	 * the round began and are empty now. Types start at 5, so matching the new pair never grants
	 * an item, and 20 is the last index of GameScreen.m_sprites. It then sends the new score with
	 * no move text.
	 */
	public final void spawnPair(Graphics g)
	{
		if(this.starActiveTime){
			starActive(g);
			return;
		}
		// 获得一个随机的图片
		int type = 5 + Math.abs( GameScreen.random.nextInt()) % 16;

		// 获取初始有图标、现在为空的位置
		int[][] va = new int[GameScreen.m_col * GameScreen.m_row][2];
		int count = 0;
		for (int i = 0; i < GameScreen.m_row; i++)
		{
			for (int j = 0; j < GameScreen.m_col; j++)
			{
				// m_mianb marks cells that held an icon when the map was loaded, so new icons
				// never appear on cells that started empty.
				if (GameScreen.m_mianb[i][j] == 1 && GameScreen.m_allb[i][j] == -1)
				{
					va[count][0] = i;
					va[count][1] = j;
					count++;
				}
			}
		}
		// 没有
		if (count == 0)
		{
			GameScreen.effectVec.removeElement(this);
			return;
		}
		// 随机两个不同的位置
		int xx;
		int yy;
		// Both indices are drawn again until they differ, so the two icons land on different
		// cells.
		do
		{
			xx = Math.abs( GameScreen.random.nextInt()) % count;
			yy = Math.abs( GameScreen.random.nextInt()) % count;
		}
		while (xx == yy);
		GameScreen.m_allb[va[xx][0]][va[xx][1]] = type;
		GameScreen.m_allb[va[yy][0]][va[yy][1]] = type;
		GameScreen.effectVec.removeElement(this);
		// 发送分数
		GameScreen.relayMove(gs, null);
	}
	
	/**
	 * Each call lowers GameScreen.m_srcDelay, which updateEffects set to 50 on activation, and
	 * draws waitImg centred over the board. While the delay is between 1 and 49, the cursor is
	 * hidden and cell input is ignored. At 0 the effect removes itself.
	 */
	public final void drawWait(Graphics g)
	{
		if(this.starActiveTime){
			starActive(g);
			return;
		}
		GameScreen.m_srcDelay--;
		g.drawImage(GameScreen.waitImg, gs.m_boardX + (GameScreen.m_boardW - GameScreen.waitImg.getWidth()) / 2, gs.m_gameY
				+ (GameScreen.m_boardH - GameScreen.m_pbarH - GameScreen.waitImg.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		if (GameScreen.m_srcDelay <= 0)
		{
			GameScreen.effectVec.removeElement(this);
		}
	}
	
	// 消除后的连线动画
	public final void drawHighlight(Graphics g)
	{
		// Draws the line for a removed pair. drawGame calls this every frame with no activation or
		// countdown check. timeMove 0 to 2 add the segments one by one, from 3 the line flashes,
		// and from 4 to 7 the shard frames play on both cells. Neighbouring cells and one-segment
		// paths jump to 3, so with the increment at the end the next frame already shows shards.
		g.setColor(0, 0xff, 0xff);
		// 动画阶段1
		if (timeMove == 0)
		{
			// 存在直连的连接
			if ((p_i + 1 == p_m && p_j == p_n) || (p_i - 1 == p_m && p_j == p_n) || (p_i == p_m && p_j - 1 == p_n)
					|| (p_i == p_m && p_j + 1 == p_n))
			{
				// 直接跳转到状态3
				timeMove = 3;
			}
			else
			{
				// 非直连，第一条线形
				if (dd_i >= 0)
				{
					drawSegment(p_i, p_j, dd_i, dd_j, g, 0);
				}
				else
				{
					// 直线连接
					drawSegment(p_i, p_j, p_m, p_n, g, 3);
					// A straight path has no second or third segment, so the remaining drawing
					// phases are skipped.
					timeMove = 3;
				}
			}
		}
		// 动画阶段2
		else if (timeMove == 1)
		{
			// 画出第一段线
			drawSegment(p_i, p_j, dd_i, dd_j, g, 0);
			// 如果有第二段线画出第二段线
			if (dd_m >= 0)
			{
				drawSegment(dd_i, dd_j, dd_m, dd_n, g, 1);
			}
			else
			{
				drawSegment(dd_i, dd_j, p_m, p_n, g, 2);
				timeMove = 3;
			}
		}
		// 动画阶段3
		else if (timeMove == 2)
		{
			// 画出第一段线
			drawSegment(p_i, p_j, dd_i, dd_j, g, 0);
			// 画出第二段线
			drawSegment(dd_i, dd_j, dd_m, dd_n, g, 1);
			// 画出第三段线
			drawSegment(dd_m, dd_n, p_m, p_n, g, 2);

		}
		else if (timeMove >= 3)
		{// 连线变色闪烁
			if(timeMove%3==0){
				g.setColor(0, 255, 255);
			}else if(timeMove%3==1){
				g.setColor(0, 0, 0);
			}else if(timeMove%3==2){
				g.setColor(255, 0, 255);
			}
			
			if (dd_i >= 0)
			{
				drawSegment(p_i, p_j, dd_i, dd_j, g, 0);
			}
			else
			{
				drawSegment(p_i, p_j, p_m, p_n, g, 3);
			}
			
			if (dd_m >= 0)
				drawSegment(dd_i, dd_j, dd_m, dd_n, g, 1);
			else
			{
				drawSegment(dd_i, dd_j, p_m, p_n, g, 2);
			}
			if (dd_m >= 0)
				drawSegment(dd_m, dd_n, p_m, p_n, g, 2);
			
			// 起点和终点显示碎片动画
			drawFlashCell(g, p_i, p_j, timeMove - 4);
			drawFlashCell(g, p_m, p_n, timeMove - 4);
		}
		// A path with two bends is drawn on eight frames, timeMove 0 to 7. A neighbouring pair
		// draws nothing on its first frame and then shows four flash frames.
		if (timeMove >= 7)
		{
			GameScreen.effectVec.removeElement(this);
		}
		timeMove++;
	}
	
	// 查找一对可消除的图标
	static final int[] findMatchOf(Effect e)
	{
		// Lets GameScreen.onTick run the private search; it also stores path on the passed effect.
		return e.findMatch();
	}

	// 第一阶段，绘制闪烁的道具图标
	public boolean starActiveTime;// 是否处于道具图标闪烁阶段
	public int starCount;// 闪烁阶段的帧计数

	/**
	 * Counts calls and draws the kind's icon at the centre of the top-left cell only on odd
	 * counts, so it blinks. On the ninth call, the first odd count above 8, the phase ends and
	 * sound 0 plays. By then the icon has been drawn five times.
	 */
	private final void starActive(Graphics g)
	{
		starCount++;
		// 循环2次闪烁1次
		if (starCount % 2 == 0)
		{
			return;
		}

		GameBase.drawSprite(g, GameScreen.magicImg, gs.m_gameX + GameScreen.m_cellW / 2, gs.m_gameY+ GameScreen.m_cellH / 2, 5, 1, kind, 0);
		if (starCount > 8)
		{
			starActiveTime = false;
			Display.playSound(0);
		}
	}
	
	/**
	 * Draws one frame of the shard sheet disImg centred on cell (xi, yi). It resets the clip to
	 * the whole screen afterwards, so later drawing is not cut to the cell.
	 */
	private final void drawFlashCell(Graphics g, int xi, int yi, int frame)
	{
		// Values of frame outside 0..3 draw nothing, so shards show only for timeMove 4 to 7.
		if (frame >= 4 || frame < 0)
		{
			return;
		}
		// disImg holds four equal frames side by side. The clip shows one frame, and the image is
		// shifted left by ddis*frame. For example, an 80-pixel sheet gives 20-pixel frames, and frame=2
		// shifts it 40 pixels.
		int ddis = (GameScreen.disImg.getWidth() / 4);
		int dh = (GameScreen.disImg.getHeight());
		g.setClip(gs.m_gameX + xi * GameScreen.m_cellW + (GameScreen.m_cellW - ddis) / 2, gs.m_gameY + yi* GameScreen.m_cellH + (GameScreen.m_cellH - dh) / 2, ddis, dh);
		g.drawImage(GameScreen.disImg, gs.m_gameX + xi * GameScreen.m_cellW + (GameScreen.m_cellW - ddis) / 2- ddis * frame, gs.m_gameY + yi
				* GameScreen.m_cellH + (GameScreen.m_cellH - dh) / 2, Graphics.TOP | Graphics.LEFT);
		// 恢复裁剪区域
		g.setClip(0, 0, GameScreen.m_screenW, GameScreen.m_screenH);

	}
	
	
	/**
	 * 绘制各种特性连边样式
	 * @param i  起始列坐标
	 * @param j	起始行坐标
	 * @param m 结束列坐标
	 * @param n	结束行坐标
	 * @param g 画布
	 * @param se 0-开始起始点，1-开始为其他点，2-结束到其他点，3-一条线直接连出
	 */
	private final void drawSegment(int i, int j, int m, int n, Graphics g, int se)
	{
		// se picks which ends are cut back. With 0 the line starts at the edge of the start cell
		// facing the line and ends at the centre of the next cell; 1 joins two centres; 2 starts
		// at a centre and stops at the near edge of the end cell; 3 runs edge to edge. Except for
		// se 1, the cells must share a row or column or nothing is drawn. Example with 26-pixel
		// cells, se 0 from column 1 to 4 on one row: x runs from m_gameX+52 to m_gameX+117.
		if (i == m && j == n)
			return;
		// 向右绘线
		if (se == 0 && j == n && m > i)
		{
			g .drawLine( i* GameScreen.m_cellW+gs.m_gameX+ GameScreen.m_cellW, j* GameScreen.m_cellH +gs.m_gameY+ GameScreen.m_cellH / 2, m* GameScreen.m_cellW +gs.m_gameX+ GameScreen.m_cellW/2, n* GameScreen.m_cellH +gs.m_gameY+ GameScreen.m_cellH / 2);
		}
		// 向左绘线
		else if (se == 0 && j == n && m < i)
		{
			g.drawLine( i* GameScreen.m_cellW+gs.m_gameX, j* GameScreen.m_cellH +gs.m_gameY+ GameScreen.m_cellH / 2,  m* GameScreen.m_cellW +gs.m_gameX+ GameScreen.m_cellW/2, n* GameScreen.m_cellH +gs.m_gameY+ GameScreen.m_cellH / 2);
		}
		// 向下绘线
		else if (se == 0 && i == m && n > j)
		{
			g.drawLine(i* GameScreen.m_cellW+gs.m_gameX+ GameScreen.m_cellW/2, j* GameScreen.m_cellH +gs.m_gameY+ GameScreen.m_cellH, m* GameScreen.m_cellW +gs.m_gameX+ GameScreen.m_cellW/2, n* GameScreen.m_cellH +gs.m_gameY+ GameScreen.m_cellH / 2);
		}
		// 向上绘线
		else if (se == 0 && i == m && n < j)
		{
			g.drawLine(i* GameScreen.m_cellW+gs.m_gameX+ GameScreen.m_cellW/2, j* GameScreen.m_cellH +gs.m_gameY, m* GameScreen.m_cellW +gs.m_gameX+ GameScreen.m_cellW/2, n* GameScreen.m_cellH +gs.m_gameY+ GameScreen.m_cellH / 2);
		}
		// 两个拐点之间，中心连到中心
		else if (se == 1)
		{
			g.drawLine(i* GameScreen.m_cellW+gs.m_gameX+ GameScreen.m_cellW/2, j* GameScreen.m_cellH +gs.m_gameY+ GameScreen.m_cellH / 2, m* GameScreen.m_cellW +gs.m_gameX+ GameScreen.m_cellW/2, n* GameScreen.m_cellH +gs.m_gameY+ GameScreen.m_cellH / 2);
		}

		// 向右
		else if (se == 2 && j == n && m > i)
		{
			g.drawLine(i* GameScreen.m_cellW+gs.m_gameX+ GameScreen.m_cellW/2, j* GameScreen.m_cellH +gs.m_gameY+ GameScreen.m_cellH / 2, m* GameScreen.m_cellW +gs.m_gameX, n* GameScreen.m_cellH +gs.m_gameY+ GameScreen.m_cellH / 2);
		}
		// 向左
		else if (se == 2 && j == n && m < i)
		{
			g.drawLine(i* GameScreen.m_cellW+gs.m_gameX+ GameScreen.m_cellW/2, j* GameScreen.m_cellH +gs.m_gameY+ GameScreen.m_cellH / 2, m* GameScreen.m_cellW +gs.m_gameX+GameScreen.m_cellW, n* GameScreen.m_cellH +gs.m_gameY+ GameScreen.m_cellH / 2);
		}
		// 向下
		else if (se == 2 && i == m && n > j)
		{
			g.drawLine(i* GameScreen.m_cellW+gs.m_gameX+ GameScreen.m_cellW/2, j* GameScreen.m_cellH +gs.m_gameY+ GameScreen.m_cellH/2, m* GameScreen.m_cellW +gs.m_gameX+ GameScreen.m_cellW/2, n* GameScreen.m_cellH +gs.m_gameY);
		}
		// 向上
		else if (se == 2 && i == m && n < j)
		{
			g.drawLine(i* GameScreen.m_cellW+gs.m_gameX+ GameScreen.m_cellW/2, j* GameScreen.m_cellH +gs.m_gameY+ GameScreen.m_cellH/2, m* GameScreen.m_cellW +gs.m_gameX+ GameScreen.m_cellW/2, n* GameScreen.m_cellH +gs.m_gameY+ GameScreen.m_cellH);
		}
		// 一条线
		else if (se == 3 && j == n && m > i){
			g.drawLine(i* GameScreen.m_cellW+gs.m_gameX+ GameScreen.m_cellW, j* GameScreen.m_cellH +gs.m_gameY+ GameScreen.m_cellH / 2, m* GameScreen.m_cellW +gs.m_gameX, n* GameScreen.m_cellH +gs.m_gameY+ GameScreen.m_cellH / 2);
		}
		// 一条线
		else if (se == 3 && j == n && m < i){
			g.drawLine(i* GameScreen.m_cellW+gs.m_gameX, j* GameScreen.m_cellH +gs.m_gameY+ GameScreen.m_cellH / 2, m* GameScreen.m_cellW +gs.m_gameX+GameScreen.m_cellW, n* GameScreen.m_cellH +gs.m_gameY+ GameScreen.m_cellH / 2);
		}
		// 向下
		else if (se == 3 && i == m && n > j)
		{
			g.drawLine(i* GameScreen.m_cellW+gs.m_gameX+ GameScreen.m_cellW/2, j* GameScreen.m_cellH +gs.m_gameY+ GameScreen.m_cellH, m* GameScreen.m_cellW +gs.m_gameX+ GameScreen.m_cellW/2, n* GameScreen.m_cellH +gs.m_gameY);
		}
		// 向上
		else if (se == 3 && i == m && n < j)
		{
			g.drawLine(i* GameScreen.m_cellW+gs.m_gameX+ GameScreen.m_cellW/2, j* GameScreen.m_cellH +gs.m_gameY, m* GameScreen.m_cellW +gs.m_gameX+ GameScreen.m_cellW/2, n* GameScreen.m_cellH +gs.m_gameY+ GameScreen.m_cellH);
		}
	}
	
	/**
	 * 取得第一对能消除的图标的坐标{列,行,列,行}，并把连线拐点存入path，如果不能消除返回null
	 */
	private final int[] findMatch()
	{
		// Lists every non-empty cell in row order. For each listed cell it tries every later cell
		// of the same value with findPath, and the first connected pair wins.
		int[][] ArrayXY = new int[GameScreen.m_row * GameScreen.m_col][3];
		// arrayXY[i][0]:图标的序号
		// arrayXY[i][1]:图标所在的行
		// arrayXY[i][2]:图标所在的列
		// 刚开始，全部填充-1 从而保证 为空的时候 跳出 用的
		for (int i = 0; i < GameScreen.m_row * GameScreen.m_col; i++)
		{
			//初始化所有点为不可用
			ArrayXY[i][0] = -1;
		}
		int count = 0;
		for (int i = 0; i < GameScreen.m_row; i++)
		{
			for (int j = 0; j < GameScreen.m_col; j++)
			{
				// 查找有图片存在的格子
				if (GameScreen.m_allb[i][j] != -1)
				{
					ArrayXY[count][0] = GameScreen.m_allb[i][j];
					ArrayXY[count][1] = i;
					ArrayXY[count][2] = j;
					count++;
				}
			}
		}
		int a;
		for (int i = 0; i < ArrayXY.length; i++)
		{
			// 查找是否所有图片都被遍历了
			if (ArrayXY[i][0] == -1)
			{
				break;
			}
			else
			{
				// 从i后面的一个开始比较，如果arrayXY[i][0] = arrayXY[a][0]相等，则判断2个点能否相连
				for (a = i + 1; a < ArrayXY.length; a++)
				{
					if (ArrayXY[i][0] == ArrayXY[a][0])
					{
						// findPath takes column then row, the same order as the returned array.
						int arr[] = this.gs.findPath(ArrayXY[i][2], ArrayXY[i][1], ArrayXY[a][2], ArrayXY[a][1]);
						if (null != arr)
						{
							// path is set only on success, so after a failed search it still holds
							// the previous result.
							this.path=arr;
							return new int[] { ArrayXY[i][2], ArrayXY[i][1], ArrayXY[a][2], ArrayXY[a][1] };
						}
					}
				}
			}
		}
		return null;
	}
	/**
	 * Bend points from the last successful findMatch, in findPath's format; null until then.
	 */
	public int[] path;
}
