/*
 * Runs the client side of a four-seat tractor card table: it turns server messages into table
 * state, turns key and touch input into card selections and outgoing commands, and paints the
 * table. A deal moves through gameState 100 (revealing, while cards move from pendingHand into
 * hand one per tick), 103 (waiting after the reveal), 101 (the dealer takes and buries the bottom)
 * and 102 (trick play). The onMessage handlers and the submit methods change these states, and
 * onTick runs the per-state timeouts. hand is kept sorted ascending, and pageIndex/cursorIndex
 * address it as rows of cardsPerRow cards; cardX/cardY, the touch hit test and the cursor painter
 * all share that row layout.
 */
package game.tractor;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import u.Display;
import u.GameBase;
import u.Message;

/**
 * 拖拉机牌局:处理服务器消息,按键/触屏操作及绘制.
 */
public final class TractorTable extends GameBase
{

	/**
	 * Kept sorted ascending by Card.compareTo through insertSorted and sortHand, and each Card's
	 * selected flag marks the player's current pick.
	 */
	public Vector hand = new Vector(); // 我的手牌
	/**
	 * Filled by startGame and onVerify; onTick moves the first element into hand on each tick of
	 * state 100.
	 */
	public Vector pendingHand = new Vector(); // 尚未发到手上的牌,发牌阶段逐张移入手牌
	/**
	 * Indexed by seat number. sendPlay stores my own play here before the server echoes it,
	 * onPlayedMsg replaces the slot with the server's version, and a finished round clears all
	 * four slots.
	 */
	public Trick tricks[];// 当前这一轮出牌
	/**
	 * Replaced by onOpenBottom or onVerify and drawn by paintResult.
	 */
	Vector bottomCards = new Vector(); // 底牌
	/**
	 * Blocks a second burial in submitBottomCards and onDealBottom; onOpenBottom and onVerify also
	 * set it.
	 */
	boolean bottomDone = false; // 庄家是否已经垫底
	/**
	 * This flag and the three values below come from onGameEnd or onVerify, and paintResult shows
	 * the three values only when the flag is true.
	 */
	boolean bottomKept = false; // 本局是否扣底
	int tableScore = 0; // 台上分数
	int bottomPenalty = 0; // 底扣分数
	int bottomMultiplier = 0; // 底扣倍数
	/**
	 * Replaced by the server's score at the end of each round and at game end; paintWinLose picks
	 * its label by comparing my team with the dealer's team.
	 */
	int totalScore = 0; // 当前总得分

	/**
	 * -1 until the server names a dealer; getBankerLevel and getOppLevel answer 2 while it is -1.
	 * The dealer's team is dealer % 2.
	 */
	public int dealer = -1; // 庄家座位号
	/**
	 * Used as an index into suitImages by paintPlayInfo; -1 means no suit is shown.
	 */
	public int mainColor = -1; // 主花色
	public int leader = -1; // 本轮首先出牌的座位
	/**
	 * Example: with dealer 3 the banker level is levels[1] and the other team's level is
	 * levels[0].
	 */
	public int levels[] = { 2, 2 }; // 两队的级别,下标为座位号%2

	/**
	 * Set in loadImages from the card sheet: sheet width / 13 and sheet height / 5.
	 */
	int cardWidth; // 每张牌的宽度
	int cardHeight; // 每张牌的高度

	public static Image cardsImage; // 一副牌的图形资源
	/**
	 * Together with cursorIndex it addresses hand element pageIndex * cardsPerRow + cursorIndex.
	 */
	public int pageIndex = 0; // 当前光标在手牌的第几行
	public int cursorIndex = 0; // 当行的哪个位置
	String revealCards[] = { "", "", "", "", "" };

	// 以下处理亮牌
	public static Image[] suitImages; // 亮牌花色图片
	/**
	 * Drawn above the reveal option that revealSelect points at.
	 */
	private static Image arrowImage; // 箭头
	int lpHeight; // 亮牌高
	int lpWidth; // 亮牌宽
	int lpY; // 亮牌纵坐标
	/**
	 * Counts among the non-empty revealCards entries, not among array slots; sendRevealCard maps
	 * it back to a slot.
	 */
	int revealSelect;// 当前选择了亮牌的哪一项
	/**
	 * -1 when nobody has revealed; onRevealMsg and onVerify set it from the server.
	 */
	int revealSite = -1; // 亮牌的玩家座位
	/**
	 * The revealer's cards as sent by the server: one code for a single, or codes joined by
	 * semicolons for a pair, which is why the code tests it with indexOf(";").
	 */
	String revealList = ""; // 已亮出的牌

	// 以下处理触屏按钮
	int buttonY; // 垫底/出牌按钮的纵坐标
	/**
	 * Loaded only on touch-enabled displays, and drawn and hit-tested only there.
	 */
	Image playImage; // 出牌按钮
	int playHeight;
	int playWidth;
	/**
	 * Loaded whatever the touch setting, but painted only on touch displays; onPress hit-tests its
	 * area for the dealer in state 101.
	 */
	Image dianDiImage;// 垫底按钮
	int dianDiHeight;
	int dianDiWidth;

	/** 自动提示计时器 */
	static int tipTimer = 0;

	/**
	 * Horizontal step between overlapping cards in a row; loadImages narrows it when cards are
	 * under 13 pixels wide.
	 */
	int cardSpacing = 13; // 牌之间的间隔
	/**
	 * Recomputed in loadImages as Display.width / cardSpacing.
	 */
	int cardsPerRow = 7; // 每行牌数
	/**
	 * cardHeight is still 0 when this initializer runs, and loadImages replaces the value once the
	 * card sheet is measured.
	 */
	int rowSpacing = cardHeight - 2; // 牌与下一行之间的间隔
	/**
	 * Starting values for GameBase.countdown in each phase; startGame and onVerify replace them
	 * with the server's values.
	 */
	public static int playDelay = 40; // 出牌限时
	public static int dianDiDelay = 50; // 垫底限时
	public static int showDelay = 35; // 亮牌限时

	/** 设置资源路径 */
	public TractorTable() {
		this.getClass().getName();
		// Every image path in loadImages is built on this prefix.
		GameBase.resourcePath = "/g/";
	}

	/**
	 * 加载界面所需要的图片等资源
	 */
	public final void start() {
		cardsImage = null;
		// 图片资源:
		suitImages = new Image[5];
		loadImages();
		// resetRound allocates tricks, which resetState and later paintTricks index, so it runs
		// after the images are loaded.
		resetRound();
	}

	/**
	 * 开始新一局游戏 或 重新连接到服务器
	 */
	public final void resetRound() {
		// Allocated fresh here; resetState only nulls the four slots, so it depends on this array
		// existing.
		this.tricks = new Trick[4];
		this.levels[0] = 2;
		this.levels[1] = 2;
		this.dealer = -1; // 必须从服务器重设
		this.resetState();
	}

	/** 重设状态 */
	private final void resetState() {
		// Clears per-deal state while keeping levels, dealer and the delay values; startGame and
		// onVerify call it before reading their message fields.
		leader = -1;
		GameBase.currentTurn = -1;
		// 重置倒计时器
		GameBase.countdown = -1;
		mainColor = -1;
		pageIndex = 0;
		cursorIndex = 0;
		this.totalScore = 0;
		revealSite = -1;
		bottomDone = false;
		bottomKept = false;
		revealSelect = 0;

		// Cleared in place when present; a new Vector is created only when the field is null.
		if (hand != null)
			hand.removeAllElements();
		else
			hand = new Vector();

		if (pendingHand != null)
			pendingHand.removeAllElements();
		else
			pendingHand = new Vector();

		for (int i = 0; i < 4; i++) {
			this.tricks[i] = null;
		}
		revealList = "";
		for (int i = 0; i < 5; i++) {
			revealCards[i] = "";
		}
		// -1 hides the tip box, because paint tests tipTimer > 0 and paintPlayer tests tipTimer >=
		// 0.
		tipTimer = -1;
	}

	/**
	 * 加载所有图片资源
	 */
	private final void loadImages() {
		// 牌
		try {
			cardsImage = Image.createImage(GameBase.resourcePath
					+ "cards2.png");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		// Example: a 390x260 sheet gives 30x52 cards, cardSpacing stays 13 and rowSpacing becomes
		// 52 - 5 = 47.
		cardHeight = cardsImage.getHeight() / 5;
		cardWidth = cardsImage.getWidth() / 13;
		// Narrow cards get four fifths of their width as spacing, e.g. width 10 gives 10 - 2 = 8.
		if (cardWidth < 13)
			cardSpacing = cardWidth - (cardWidth / 5);
		// rowSpacing is both the vertical step between rows and the visible strip of a covered
		// row; each row then holds Display.width / cardSpacing cards, e.g. 240 / 13 = 18.
		rowSpacing = cardHeight - (cardHeight / 10);

		// 每行可放的牌数
		cardsPerRow = Display.width / cardSpacing;

		// 光标
		Image lpImage = null;
		try {
			arrowImage = Image.createImage(GameBase.resourcePath + "arrow.png");
		} catch (Exception e) {
		}

		try {
			// lp.png is a strip of five equal frames, one for each suit index 0-4.
			lpImage = Image.createImage(GameBase.resourcePath + "lp.png");
		} catch (IOException ioe) {
		}

		this.lpHeight = lpImage.getHeight();
		this.lpWidth = lpImage.getWidth() / 5;
		// The reveal row sits just above the vertical centre, and buttonY reuses it, so the bury
		// and play buttons appear where the reveal options are drawn.
		this.lpY = Display.height / 2 - lpHeight;
		this.buttonY = this.lpY;
		// Each frame is cut out by drawing the whole strip shifted left by i frame widths into a
		// frame-sized mutable image; e.g. frame 2 of a 100-wide strip is drawn at x = -40 into a
		// 20-wide image.
		for (int i = 0; i < 5; i++) {
			Image oneSuit = Image.createImage(this.lpWidth, this.lpHeight);
			// 由5个单位图组成
			Graphics g = oneSuit.getGraphics();
			g.drawImage(lpImage, (-1) * i * this.lpWidth, 0, Graphics.TOP
					| Graphics.LEFT);
			suitImages[i] = oneSuit;
		}
		if (Display.touchEnabled) {
			try {
				this.playImage = Image
						.createImage(GameBase.resourcePath + "play.png");
				this.playHeight = this.playImage.getHeight();
				this.playWidth = this.playImage.getWidth();
			} catch (Exception e) {
			}
		}
		try {
			this.dianDiImage = Image.createImage(GameBase.resourcePath
					+ "diandi.png");
			this.dianDiHeight = this.dianDiImage.getHeight();
			this.dianDiWidth = this.dianDiImage.getWidth();
		} catch (Exception e) {
		}
	}

	/** 庄家级别 */
	public final int getBankerLevel() {
		// The banker's team is dealer % 2, so dealer 1 or 3 reads levels[1].
		if (dealer == -1) {
			return 2; // 刚进来还没等到服务器开始发牌
		}
		return levels[(dealer % 2)];
	}

	/** 对家级别 */
	public final int getOppLevel() {
		if (dealer == -1) {
			return 2; // 刚进来还没等到服务器开始发牌
		}
		// 1 - dealer % 2 is the other team's index, e.g. dealer 2 reads levels[1].
		return levels[(1 - dealer % 2)];
	}

	/** 游戏逻辑 */
	public final void onTick() {
		// tipTimer counts down once per onTick. The tip shows while it is positive, and key or
		// pointer input cancels it with -1.
		tipTimer--;
		// Negative states, such as the message box (-2) and the result screen (-4), skip all tick
		// logic.
		if (GameBase.gameState < 0) {
			return;
		}
		if (GameBase.gameState == 100) // 亮牌状态
		{
			// 逐张发牌
			try {
				// One card per tick moves from pendingHand into the sorted hand, and the reveal
				// options are recomputed each tick because a new card can add a level card or a
				// pair.
				if (pendingHand != null && pendingHand.size() > 0) {
					Card left = (Card) pendingHand.firstElement();
					insertSorted(this.hand, left);
					pendingHand.removeElement(left);
				}
				computeRevealOptions();
				// 倒计时结束,通知服务器亮牌结束
				if (GameBase.countdown <= 0) {
					// sendReadyToBottom switches to state 103, so this block stops running after
					// the first time the countdown reaches zero.
					sendReadyToBottom();
				}
			} catch (Exception e) {
				e.printStackTrace();
				log(e + e.getMessage());
			}
			GameBase.repaint();
		}

		// A negative countdown means the timer is stopped, for example after submitBottomCards or
		// onGameEnd, so no timeout action runs.
		if (GameBase.countdown < 0) {
			return;
		}
		// 收底:
		if (GameBase.gameState == 101) {
			// At exactly zero the dealer, if the bottom is still unburied, has the first eight
			// cards of the sorted hand buried automatically.
			if (GameBase.countdown == 0) {
				if (this.dealer == GameBase.mySeat && !this.bottomDone) {// 没有手动垫底
					GameBase.currentTurn = this.dealer;
					this.selectEightCards();
				}
			}
			GameBase.repaint();
		}

		if (GameBase.gameState == 102) // 正常游戏
		{
			// The timeout plays only on my own turn; setting currentTurn to -1 keeps a later tick
			// from playing again before the server moves the turn.
			if (GameBase.countdown == 0) { // 超时
				if (GameBase.currentTurn == GameBase.mySeat) {
					// 自动出牌
					autoPlayCards();
					GameBase.currentTurn = -1; // 关闭出牌
				}
			}
			GameBase.repaint();
		}

	}

	/** 超时时自动选前8张牌垫底 */
	private final void selectEightCards() {
		// Clears every selection, marks hand elements 0-7, then reuses submitBottomCards, so the
		// eight-card check and the send path are shared with a manual burial.
		if (GameBase.mySeat < 0) {
			return;
		}
		for (int i = 0; i < this.hand.size(); i++) {
			Card card = (Card) hand.elementAt(i);
			card.selected = false;
		}
		for (int i = 0; i < 8; i++) {
			Card card = (Card) hand.elementAt(i);
			card.selected = true;
		}
		this.submitBottomCards();
	}

	/**
	 * 超时时自动出牌.
	 */
	public final void autoPlayCards() {
		// Picks cards for me when the play timer runs out, using Trick's split of a card set into
		// singles, pairs and tractors, and sends them through submitPlay.
		if (GameBase.currentTurn != GameBase.mySeat || GameBase.mySeat < 0) {
			return;
		}
		for (int i = 0; i < hand.size(); i++) { // 清空
			Card card = (Card) hand.elementAt(i);
			card.selected = false;
		}

		// When leading, only the suit of the first card in the sorted hand is used: an ace single
		// goes first, otherwise the first tractor, then a pair, then a single.
		if (GameBase.mySeat == this.leader) {
			Vector tmp = new Vector();
			int len = this.hand.size();
			if (len <= 0) { // 没有牌
				return;
			}
			Card firstOut = (Card) hand.elementAt(0);
			int suit = firstOut.getSuit();
			Vector sameSuit = filterBySuit(suit, hand);
			Trick first = new Trick(sameSuit, false, this);
			// 单张中最大的是A,则先出A
			if (first.singles.size() > 0) {
				// The last element of singles is taken as the highest single; rank 14 is the value
				// that getCardValue draws as the ace.
				Card single = (Card) first.singles.lastElement();
				if (single.rank == 14) {
					tmp.addElement(single);
					this.submitPlay(tmp);
					return;
				}
			}

			// 按照连对->对子->单张的准则出牌.
			if (first.tractors.size() > 0) {
				CardGroup tractor = (CardGroup) first.tractors.firstElement();
				this.submitPlay(tractor.getCards());
				return;
			}
			if (first.pairs.size() > 0) {
				// For trumps the first pair is chosen and for other suits the last; pairs holds
				// one Card per pair, so that Card is added twice to make a two-card play.
				Card pair = firstOut.isTrump() ? (Card) first.pairs
						.firstElement() : (Card) first.pairs.lastElement();
				tmp.addElement(pair);
				tmp.addElement(pair);
				this.submitPlay(tmp);
				return;
			}

			if (first.singles.size() > 0) {
				Card single = firstOut.isTrump() ? (Card) first.singles
						.firstElement() : (Card) first.singles.lastElement();
				tmp.addElement(single);
				this.submitPlay(tmp);
				return;
			}
		} else {
			// 按首家的牌型从同花色的牌中挑牌,不够再用其它花色补
			Trick cardsOut = this.tricks[this.leader];
			int suit = cardsOut.getSuit();
			Vector sameSuit = this.filterBySuit(suit, this.hand);
			Trick myCards = new Trick(sameSuit, false, this);
			int needed = cardsOut.size();
			Vector selected = new Vector();

			// Following a tractor lead: cards come from my tractors first, then my pairs, then
			// singles of the led suit, then other-suit cards in hand order, stopping as soon as
			// needed cards are collected.
			if (cardsOut.tractors.size() > 0) { // 先跟连对
				for (int i = 0; i < myCards.tractors.size(); i++) {
					CardGroup tractor = (CardGroup) myCards.tractors
							.elementAt(i);
					// Each element of tractor.cards is inserted twice, with a size check between
					// the two inserts; e.g. needed 3 and a tractor with elements A and B gives A,
					// A, B.
					for (int j = 0; j < tractor.cards.size(); j++) {
						Card card = (Card) tractor.cards.elementAt(j);
						if (selected.size() >= needed) {
							break;
						}
						insertSorted(selected, card);
						if (selected.size() >= needed) {
							break;
						}
						insertSorted(selected, card);
					}
					if (selected.size() >= needed) {
						break;
					}
				}
				for (int i = 0; i < myCards.pairs.size(); i++) {
					Card card = (Card) myCards.pairs.elementAt(i);
					if (selected.size() >= needed) {
						break;
					}
					insertSorted(selected, card);
					if (selected.size() >= needed) {
						break;
					}
					insertSorted(selected, card);
				}
				for (int i = 0; i < myCards.singles.size(); i++) {
					Card card = (Card) myCards.singles.elementAt(i);
					if (selected.size() >= needed) {
						break;
					}
					insertSorted(selected, card);
				}
				// Short of the led suit, the rest is filled with other-suit cards from the start
				// of the sorted hand.
				if (selected.size() < needed) {
					for (int i = 0; i < hand.size(); i++) {
						Card card = (Card) hand.elementAt(i);
						if (card.getSuit() != suit) {
							if (selected.size() >= needed) {
								break;
							}
							insertSorted(selected, card);
						}
					}
				}
			} else if (cardsOut.pairs.size() > 0) { // 先跟对子
				for (int i = 0; i < myCards.pairs.size(); i++) {
					Card card = (Card) myCards.pairs.elementAt(i);
					if (selected.size() >= needed) {
						break;
					}
					insertSorted(selected, card);
					if (selected.size() >= needed) {
						break;
					}
					insertSorted(selected, card);
				}
				for (int i = 0; i < myCards.tractors.size(); i++) {
					CardGroup tractor = (CardGroup) myCards.tractors
							.elementAt(i);
					for (int j = 0; j < tractor.cards.size(); j++) {
						Card card = (Card) tractor.cards.elementAt(j);
						if (selected.size() >= needed) {
							break;
						}
						insertSorted(selected, card);
						if (selected.size() >= needed) {
							break;
						}
						insertSorted(selected, card);
					}
					if (selected.size() >= needed) {
						break;
					}
				}
				for (int i = 0; i < myCards.singles.size(); i++) {
					Card card = (Card) myCards.singles.elementAt(i);
					if (selected.size() >= needed) {
						break;
					}
					insertSorted(selected, card);
				}
				if (selected.size() < needed) {
					for (int i = 0; i < hand.size(); i++) {
						Card card = (Card) hand.elementAt(i);
						if (card.getSuit() != suit) {
							if (selected.size() >= needed) {
								break;
							}
							insertSorted(selected, card);
						}
					}
				}
			} else {
				// Following a lead of singles takes led-suit cards from the start of the sorted
				// hand, then other-suit cards.
				for (int i = 0; i < sameSuit.size(); i++) {
					Card card = (Card) sameSuit.elementAt(i);
					if (selected.size() >= needed) {
						break;
					}
					insertSorted(selected, card);
				}
				if (selected.size() < needed) {
					for (int i = 0; i < hand.size(); i++) {
						Card card = (Card) hand.elementAt(i);
						if (card.getSuit() != suit) {
							if (selected.size() >= needed) {
								break;
							}
							insertSorted(selected, card);
						}
					}
				}
			}
			// The picked cards go through the same path as a manual play, so tricks, the turn and
			// the timer update in the same way.
			this.submitPlay(selected);
		}
	}

	/** 提交出牌 */
	private final void submitPlay(Vector cards) {
		// Wraps the cards in a Trick so that sendPlay can read its size and cards.
		this.sendPlay(new Trick(cards, false, this));
	}

	/**
	 * 发送当前选中的亮牌.
	 */
	private final void sendRevealCard() {
		if (GameBase.gameState != 100) {
			return;
		}
		// revealCount starts at -1 and counts non-empty slots; the loop stops at the first slot
		// where the count equals revealSelect. Example: slots empty, x, empty, y, empty with
		// revealSelect 1 stop at slot 3.
		int revealCount = -1;
		int slot = -1; // 需找到第revealSelect个非空的亮牌项
		boolean bOk = false;
		for (slot = 0; slot < 5; slot++) {
			if (!revealCards[slot].equals("")) {
				revealCount++;
			}
			if (revealCount == revealSelect) {
				bOk = true;
				break;
			}
		}
		if (!bOk) {
			return;
		}
		// The options are recomputed before sending, and the slot found above is checked again
		// against the fresh data, so an option that no longer applies sends nothing.
		computeRevealOptions(); // 重新计算可亮的牌
		if (revealCards[slot].equals("")) {
			return;
		}
		// The command is the type code followed by &idx=mySeat&cards=the slot's code string.
		StringBuffer cmd = new StringBuffer();
		cmd.append(113);
		cmd.append("&idx=");
		cmd.append(GameBase.mySeat);
		cmd.append("&cards=");
		cmd.append(revealCards[slot]);
		Display.getInstance().send(cmd.toString());
	}

	/** 获取游标指示的牌 */
	private final Card getCursorCard() {
		try {
			if (GameBase.mySeat < 0 || this.hand.size() == 0) {
				return null;
			}
			// Example: with 18 cards per row, row 1 and column 4 give hand index 22; an index past
			// the last card yields null.
			int idx = this.pageIndex * this.cardsPerRow + this.cursorIndex;
			if (idx > this.hand.size() - 1 || idx < 0) {
				return null;
			}

			return (Card) hand.elementAt(idx);
		} catch (Exception e) {
			return null;
		}
	}

	/** 选择/取消选择手牌 */
	private final void toggleCursorCard() {
		Card card = getCursorCard();
		if (card == null) {
			return;
		}
		if (card.selected) {
			card.selected = false;
		} else {
			card.selected = true;
		}
		GameBase.repaint();
	}

	/** 清空用户已选择的牌 */
	private final void clearSelection() {
		if (GameBase.mySeat < 0) {
			return;
		}
		for (int i = 0; i < this.hand.size(); i++) {
			Card card = (Card) hand.elementAt(i);
			if (card == null) {
				return;
			}
			card.selected = false;
		}
		GameBase.repaint();
	}

	/** 按1键选择/取消光标处的牌 */
	private final void onSelectKey(int keyCode, int gameAction) {
		// Selecting works for the dealer while burying and for every player during trick play.
		if ((GameBase.gameState == 101 && this.dealer == GameBase.mySeat)
				|| GameBase.gameState == 102) {
			this.toggleCursorCard();
			return;
		}
	}

	/** 按3键清空已选的牌 */
	private final void onClearKey(int keyCode, int gameAction) {
		if ((GameBase.gameState == 101 && this.dealer == GameBase.mySeat)
				|| GameBase.gameState == 102) {
			this.clearSelection();
			return;
		}
	}

	/** 手牌被分为多行显示 */
	public final int getPageCount() {
		if (GameBase.mySeat < 0) {
			return 0;
		}
		// Ceiling division: 25 cards with 18 per row make 2 rows.
		int pages = this.hand.size() / this.cardsPerRow;
		if (this.hand.size() % this.cardsPerRow > 0) {
			pages++;
		}
		return pages;
	}

	/** 当前行牌数 */
	public final int getCardsOnPage() {
		if (GameBase.mySeat < 0) {
			return 0;
		}
		int pageCount = this.getPageCount();
		// Every row but the last is full, and the last holds the remainder, e.g. 25 - 18 = 7, or
		// 18 when 36 cards fill two rows exactly.
		if (pageIndex < pageCount - 1) {
			return this.cardsPerRow;
		} else {
			return hand.size() - (pageCount - 1) * this.cardsPerRow;
		}
	}

	/** 统计用户当前手上选择的牌 */
	private final int countSelected() {
		if (GameBase.mySeat < 0) {
			return 0;
		}
		int count = 0;
		for (int i = 0; i < this.hand.size(); i++) {
			Card card = (Card) this.hand.elementAt(i);
			if (card.selected) {
				count++;
			}
		}
		return count;
	}

	public final void showMessage(int site, int msgLines, String msg1,
			String msg2, String msg3) {
		// Stores up to three lines in the GameBase message fields; paintPlayer draws them in a box
		// above my avatar while tipTimer is non-negative.
		Display.setMode(1);
		// Shows the tip for 10 ticks.
		tipTimer = 10;
		GameBase.messageLines = msgLines;
		GameBase.messageLine1 = msg1;
		GameBase.messageLine2 = msg2;
		GameBase.messageLine3 = msg3;
		GameBase.messageSeat = site;
		GameBase.messageType = 3;
		GameBase.repaint();
	}

	/**
	 * 提交垫底的牌
	 */
	private final void submitBottomCards() {
		if (GameBase.gameState != 101) {
			return;
		}
		if (this.bottomDone) {
			return;
		}
		if (this.dealer != GameBase.mySeat) {

			return;
		}
		int count = countSelected();
		if (count != 8) {
			showMessage(GameBase.mySeat, 2, "底牌应为8张", "你选了" + count + "张", null);
			return;
		}
		// The timer is stopped before sending, so onTick() cannot trigger selectEightCards for the
		// same round. bottomDone blocks a second manual submit.
		GameBase.countdown = -1;
		// Selected codes are joined with a semicolon after each one, in hand order, e.g. eight
		// codes give c1;c2;...;c8;.
		StringBuffer cmd = new StringBuffer();
		cmd.append(115);
		cmd.append("&cards=");
		for (int i = 0; i < this.hand.size(); i++) {
			Card card = (Card) this.hand.elementAt(i);
			if (card.selected) {
				cmd.append(card.toCode() + ";");
			}
		}

		Display.getInstance().send(cmd.toString());
		// After sending, the client enters play state 102 at once, with the dealer leading and a
		// fresh play timer, without waiting for a server reply.
		this.pageIndex = 0;
		this.cursorIndex = 0;
		this.bottomDone = true;
		this.leader = this.dealer;
		// 游戏正式进入出牌阶段
		GameBase.gameState = 102;
		GameBase.countdown = playDelay;
		GameBase.repaint();
	}

	/** 我的选牌 */
	public final Vector getSelectedCards() {
		// Returns the selected cards in hand order; the elements are the hand's own Card objects.
		Vector selected = new Vector();
		if (GameBase.mySeat < 0) {
			return selected;
		}
		for (int i = 0; i < this.hand.size(); i++) {
			Card card = (Card) this.hand.elementAt(i);
			if (card.selected) {
				selected.addElement(card);
			}
		}
		return selected;
	}

	/** 同一种花色 */
	public final Vector filterBySuit(int suit, Vector srcCards) {
		Vector sameSuit = new Vector();
		for (int i = 0; i < srcCards.size(); i++) {
			Card card = (Card) srcCards.elementAt(i);
			if (card.getSuit() == suit) {
				sameSuit.addElement(card);
			}
		}
		return sameSuit;
	}

	/** 把第二个参数中的牌从第一个参数中移除 */
	public final static void removeCards(Vector a, Vector b) {
		// Vector.removeElement drops the first matching element, so a card listed twice in b
		// removes two copies from a.
		for (int i = 0; i < b.size(); i++) {
			a.removeElement(b.elementAt(i));
		}
	}

	// 以下处理出牌
	public final void sendPlay(Trick cards) {
		// mycount is the hand size before the played cards are removed; the removal happens when
		// the server's echo reaches onPlayedMsg.
		Display.setMode(0);
		StringBuffer cmd = new StringBuffer();
		cmd.append(116);
		cmd.append("&mycount=" + this.hand.size());
		cmd.append("&count=");
		cmd.append(cards.size());
		cmd.append("&cards=");

		for (int i = 0; i < cards.size(); i++) {
			Card card = (Card) cards.cards.elementAt(i);
			cmd.append(card.toCode());
			cmd.append(";");
		}
		Display.getInstance().send(cmd.toString());
		tricks[GameBase.mySeat] = cards; // 自己的牌先放在这里
		// 收到服务器的出牌消息前不能再出牌
		GameBase.currentTurn = -1;
		// A short countdown of 5 runs while waiting for the echo; at zero in state 102 nothing is
		// auto-played, because currentTurn is no longer my seat.
		GameBase.countdown = 5;
		this.pageIndex = 0;
		this.cursorIndex = 0;
		GameBase.repaint();
	}

	/** 出手上选中的牌 */
	private final void submitTrick()
	{
		if (GameBase.currentTurn != GameBase.mySeat) {
			showMessage(GameBase.mySeat, 2, "还没轮到我", "出牌！", null);
			return;
		}
		// When leading, any nonzero count passes the count test below; when following, the count
		// must equal tricks[leader].size().
		int count = this.countSelected();
		if (count == 0) {
			this.showMessage(GameBase.mySeat, 1, "你还没有选牌", null, null);
			return;
		}
		// 跟牌时张数必须与首家相同
		if (this.leader == GameBase.mySeat
				|| this.tricks[this.leader].size() == count) {
			Vector selectedCards = this.getSelectedCards();
			Trick myTrick = new Trick(selectedCards, false, this);

			if (this.leader == GameBase.mySeat) {
				// 全都是同一花色的牌
				if (!myTrick.isSingleSuit()) {
					// A lead must be a single suit, as judged by Trick.isSingleSuit.
					showMessage(GameBase.mySeat, 3, "请重选牌!", "你选的不是同", "一种花色牌");
					return;
				}
			} else {// 其它玩家
				Trick firstTrick = this.tricks[this.leader];
				int suit = firstTrick.getSuit();

				Vector cardsThisSuit = this.filterBySuit(suit, this.hand);
				Trick myCards = new Trick(cardsThisSuit, false, this);
				int sameSuit = this.filterBySuit(suit, myTrick.cards).size(); // 所出牌中与首家同花色的张数
				String suitName = firstTrick.getSuit() == 4 ? "主牌"
						: Card.suitNames[suit];
				// 在有同色的牌条件下，必须跟牌.
				// 如果有连对，则一定先出连对
				if (sameSuit < firstTrick.size() && cardsThisSuit.size() > sameSuit) { // 手上还有同花色的牌没出
					cardsThisSuit.removeAllElements();
					this.showMessage(GameBase.mySeat, 2, "你有" + suitName, "必须跟"
							+ suitName, null);
					return;
				}
				if (firstTrick.tractors.size() > 0) {
					if (myTrick.tractors.size() < firstTrick.tractors.size()
							&& myTrick.tractors.size() < myCards.tractors
									.size() && myTrick.isSingleSuit()) {
						cardsThisSuit.removeAllElements();
						this.showMessage(GameBase.mySeat, 2, "你有" + suitName
								+ "连对", "必须先跟连对", null);
						return;
					}
				}
				// The pair rule works the same way with pairCount.
				if (myTrick.pairCount < firstTrick.pairCount
						&& myTrick.pairCount < myCards.pairCount
						&& myTrick.isSingleSuit()) {
					this.showMessage(GameBase.mySeat, 2, "你有" + suitName + "对",
							"必须先跟对", null);
					return;
				}
			}
			this.sendPlay(myTrick);

		} else {
			this.showMessage(GameBase.mySeat, 2, "出牌张数错误",
					"需要出" + this.tricks[this.leader].size() + "张", null);
		}
	}

	final void prevItem() {
		// In reveal state revealSelect cycles over the non-empty options and wraps from 0 to the
		// last one; otherwise the cursor moves left within the current row and wraps to its last
		// card.
		if (GameBase.gameState == 100) {
			revealSelect--;
			if (revealSelect < 0) {
				int count = -1;
				for (int i = 0; i < 5; i++) {
					if (!revealCards[i].equals("")) {
						count++;
					}
				}
				revealSelect = count;
			}
		} else {
			// 移动手牌光标
			cursorIndex--;
			if (cursorIndex < 0) {
				cursorIndex = this.getCardsOnPage() - 1;
			}
		}
		GameBase.repaint();
	}

	final void nextItem() {
		// Example: with 3 options, revealSelect 2 becomes 3 and wraps to 0; in other states the
		// cursor wraps from the row's end to column 0.
		if (GameBase.gameState == 100) {
			revealSelect++;
			int count = -1;
			for (int i = 0; i < 5; i++) {
				if (!revealCards[i].equals("")) {
					count++;
				}
			}
			count++; // 可选项数
			if (revealSelect >= count) {
				revealSelect = 0;
			}
		} else {
			// 移动手牌光标
			cursorIndex++;
			if (cursorIndex >= this.getCardsOnPage()) {
				cursorIndex = 0;
			}
		}
		GameBase.repaint();
	}

	final void onConfirm() {
		if (GameBase.gameState == 100) {
			sendRevealCard();
			return;
		}

		// /////////////////////////////////
		// 庄家垫底:
		// /////////////////////////////////
		if (GameBase.gameState == 101 && this.dealer == GameBase.mySeat) {
			this.submitBottomCards();
			return;
		}

		// //////////////////////////////
		// 正常游戏
		// //////////////////////////////
		if (GameBase.gameState == 102) {
			this.submitTrick();
			return;
		}
	}

	/**
	 * Both switches run for every key, first on the raw key code (1 toggles a card, 3 clears) and
	 * then on the game action.
	 */
	public final void handleKey(int keyCode, int gameAction) {
		// 取消自动提示
		tipTimer = -1;

		// 直接判断硬件键
		switch (keyCode) {
		case Canvas.KEY_NUM1:
			this.onSelectKey(keyCode, gameAction);
			break;
		case Canvas.KEY_NUM3:
			this.onClearKey(keyCode, gameAction);
			break;
		}

		switch (gameAction) {
		case Canvas.LEFT:
			this.prevItem();
			break;
		case Canvas.RIGHT:
			this.nextItem();
			break;
		case Canvas.UP:
			// UP and DOWN page through rows with wraparound, in any state, and clamp cursorIndex
			// to the new row's length; e.g. moving onto a 7-card last row from column 12 puts the
			// cursor at 6.
			pageIndex--;
			if (pageIndex < 0) {
				pageIndex = this.getPageCount() - 1;
			}
			if (cursorIndex > this.getCardsOnPage() - 1) {
				cursorIndex = this.getCardsOnPage() - 1;
			}
			GameBase.repaint();
			break;
		case Canvas.DOWN:
			pageIndex++;
			if (pageIndex >= this.getPageCount()) {
				pageIndex = 0;
			}
			if (cursorIndex > this.getCardsOnPage() - 1) {
				cursorIndex = this.getCardsOnPage() - 1;
			}
			GameBase.repaint();
			break;
		case Canvas.FIRE:
			this.onConfirm();
			break;
		}
	}

	public final void onKeyPress(int keyCode, int gameAction) {
		// Keys are ignored while the message box state -2 is shown.
		if (GameBase.gameState == -2) {
			return;
		}
		this.handleKey(keyCode, gameAction);
	}

	// //////////////////////////////////////////
	// 手机特有的事件
	// //////////////////////////////////////////

	private final int cardX(int idx) {
		// Column times spacing; e.g. index 20 with 18 per row is column 2, at x = 26.
		return (idx % this.cardsPerRow) * this.cardSpacing;
	}

	private final int cardY(int idx) {
		int pageCount = this.getPageCount();
		// Rows stack upward from the screen bottom, and each earlier row sits rowSpacing higher.
		// Example: height 320, cardHeight 52, rowSpacing 47, two rows: row 1 gets 320 - 1 - 52 =
		// 267 and row 0 gets 320 - 48 - 52 = 220.
		int y = Display.height - (1 + this.rowSpacing * (pageCount - idx / this.cardsPerRow - 1)) - this.cardHeight;
		if (Display.touchEnabled) {
			// Touch screens lift the hand above the soft key bar.
			y = y - GameBase.softKeyHeight - 2;
		}
		return y;
	}

	/**
	 * 选择单张牌
	 * <p>
	 * 牌是一行一行的显示，下一行的牌会盖住上一行的牌，所以除最后一行外只有行间距高度可点;
	 * 同一行中只有行尾或最后一张牌露出整张宽度.
	 * 
	 * @param x
	 * @param y
	 * @return true鼠标按到了有效的牌
	 */
	final boolean selectCardAt(int x, int y) {
		if (GameBase.mySeat < 0) {
			return false;
		}
		// 根据坐标定位选择的牌
		int pageCount = this.getPageCount();
		try {
			for (int i = 0; i < this.hand.size(); i++) {
				Card card = (Card) hand.elementAt(i);
				if (card != null) {
					int xx = cardX(i);
					int yy = cardY(i);
					// Selected cards are drawn 5 pixels higher, so their hit box moves up by the
					// same amount.
					if (card.selected) {
						yy -= 5;
					}
					int w = this.cardSpacing;
					// 行尾或最后一张牌露出整张宽度
					if ((i + 1) % this.cardsPerRow == 0 || i == (this.hand.size() - 1)) {
						w = this.cardWidth;
					}
					int h = this.rowSpacing;
					if (pageCount == i / this.cardsPerRow + 1) { // 是最后一行,不被盖住
						h = this.cardHeight;
					}
					// Cards are scanned in hand order, and the first box containing the point is
					// toggled and also becomes the keyboard cursor position.
					if (GameBase.inRect(x, y, xx, yy, w, h)) {
						pageIndex = i / this.cardsPerRow;
						cursorIndex = i % this.cardsPerRow;
						card.selected = !card.selected;
						return true;
					}
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Any press cancels the tip; the soft key area is tested before anything that depends on the
	 * game state.
	 */
	public final void onPress(int x, int y) {
		// 取消自动提示
		tipTimer = -1;
		// 触屏按钮
		if (GameBase.inRect(x, y, GameBase.softKeyX, GameBase.softKeyY,
				GameBase.softKeyWidth, GameBase.softKeyHeight)) {
			GameBase.onSoftKey();
			return;
		}

		// 亮牌控制
		if (GameBase.gameState == 100) {
			// count is the number of non-empty options; no options means the tap is ignored.
			int count = 0;
			boolean revealOne = false;
			for (int i = 0; i < 5; i++) {
				if (!revealCards[i].equals("")) {
					revealOne = true;
					count++;
				}
			}
			if (!revealOne) {
				return;
			}
			// The same layout as paintRevealOptions, which centres count+1 slots. The tapped slot index
			// becomes revealSelect.
			int startX = (Display.width - this.lpWidth * (count + 1)) / 2;
			for (int i = 0; i < count + 1; i++) {
				if (GameBase.inRect(x, y, startX, this.lpY, this.lpWidth,
						this.lpHeight)) {
					// Tapping the extra rightmost slot sets revealSelect to count, which matches
					// no option in sendRevealCard, so nothing is sent.
					this.revealSelect = i;
					this.sendRevealCard();
					return;
				}
				startX += this.lpWidth;
			}
			return;
		}

		// For the burying dealer the bury button is tested before card hits; taps by other players
		// in state 101 fall through to nothing.
		if (GameBase.gameState == 101 && this.dealer == GameBase.mySeat) {
			// 垫底按钮
			if (GameBase.inRect(x, y, (Display.width - this.dianDiWidth) / 2,
					this.buttonY, this.dianDiWidth, this.dianDiHeight)) {
				this.submitBottomCards();
				return;
			}
			if (this.selectCardAt(x, y)) {
				GameBase.repaint();
				return;
			}
		}
		// 正常游戏
		if (GameBase.gameState == 102) {
			// Card hits are tested before the play button, so where the two overlap the card is
			// toggled.
			if (this.selectCardAt(x, y)) {
				GameBase.repaint();
				return;
			}
			if (GameBase.currentTurn == GameBase.mySeat) {
				// 出牌按钮接近手牌,容易误击,需精确控制
				if (GameBase.inRect(x, y,
						(Display.width - this.playWidth) / 2, this.buttonY,
						this.playWidth, this.playHeight)) {
					this.submitTrick();
					return;
				}
			}
		}
	}

	/**
	 * 把以分号分隔的字符串拆到数组中.
	 * 
	 * @param list
	 * @param array
	 * @param length
	 *            要分隔的数目
	 */
	private final static void splitCards(String list, String[] array, int length) {
		int lastPos = 0, pos = 0;
		// Fills exactly length entries. When no semicolon remains, the rest of the string is used
		// and lastPos becomes 0, so later entries start again from the front: "a;b" with length 3
		// gives a, b, a, and "a;b;" gives a, b, then an empty string.
		for (int i = 0; i < length; i++) {
			String seg = null;
			pos = list.indexOf(';', lastPos);// 分号为分隔符
			if (pos == -1) {
				seg = new String(list.substring(lastPos));
			} else {
				seg = new String(list.substring(lastPos, pos));
			}
			array[i] = seg;
			lastPos = pos + 1;
		}
	}

	/**
	 * 插入排序,从小到大.
	 */
	public final void insertSorted(Vector sorted, Card card) {
		// Linear scan: the card goes before the first element it compares less than or equal to,
		// so an equal card lands ahead of its twin; e.g. inserting 7 into 3, 7, 9 gives 3, 7
		// (new), 7, 9.
		if (sorted.size() > 0) {
			int i = 0;
			// 找到比自己大的第一张牌
			for (; i < sorted.size(); i++) {
				if (card.compareTo((Card) sorted.elementAt(i)) <= 0) {
					break;
				}
			}
			// 插在那张的前面
			if (i != sorted.size()) {
				sorted.insertElementAt(card, i);
			} else { // 没找到,则放在最后一个
				sorted.addElement(card);
			}
		} else {
			sorted.addElement(card);
		}
	}

	/**
	 * 手牌中是否有某张牌的对子(手牌已排序,相同的牌相邻)
	 * 
	 * @param pairCode
	 *            牌的Code
	 * @return 是否有某张牌的对子
	 */
	private final boolean hasPair(String pairCode) {
		// Depends on the hand being sorted so that twin cards sit next to each other; only the
		// first match and the card right after it are checked.
		for (int i = 0; i < this.hand.size(); i++) {// 遍历
			Card card = (Card) hand.elementAt(i);
			if (pairCode.equals(card.toCode())) {// 找到第一张牌
				if (i < this.hand.size() - 1) {// 是否有足够的牌
					card = (Card) hand.elementAt(i + 1);
					if (pairCode.equals(card.toCode())) {// 后面是否有
						return true;
					}
				}
				return false;
			}
		}
		return false;
	}

	/** 是否有小王对子 */
	private final boolean hasSmallJokerPair() {
		return hasPair("40");
	}

	/** 是否有大王的对儿 */
	private final boolean hasBigJokerPair() {
		return hasPair("41");
	}

	/**
	 * 计算可以亮的牌.
	 */
	private final void computeRevealOptions() {
		// Rebuilds revealCards from nothing on every call, using revealList, revealSite and my
		// current hand.
		for (int i = 0; i < 5; i++) {
			this.revealCards[i] = "";
		}

		// After my own single reveal, the only option is raising it to a pair, placed in that
		// card's suit slot.
		if (revealSite == GameBase.mySeat) // 我自己亮的牌
		{
			// 亮的是单张,可再亮成对子
			if (revealList.indexOf(";") < 0) {
				if (this.hasPair(revealList)) {
					Card card = new Card(this.revealList, this);
					this.revealCards[card.suit] = this.revealList + ";"
							+ this.revealList + ";";
				}
			}
			return;
		}

		// 以下是其它玩家已亮牌
		if (this.revealList.indexOf("41;41;") > -1) { // 不能再加亮
			return;
		}
		if (this.revealList.indexOf("40;40;") > -1) { // 只能用大王对反亮
			if (this.hasBigJokerPair()) {
				this.revealCards[4] = "41;41;";
			}
			return;
		}
		if (this.revealList.indexOf(";") > -1) {
			if (this.hasSmallJokerPair()) {
				this.revealCards[4] = "40;40;";
				return;
			}
			if (this.hasBigJokerPair()) {
				this.revealCards[4] = "41;41;";
			}
			return;
		}

		// 本地扫描可亮的级牌
		int level = getBankerLevel();
		// Level is the banker level. Over someone's single, a pair of level or wild cards is
		// offered in its suit slot, found by comparing each card with the one before it; i++ then
		// skips the next card.
		if (!this.revealList.equals("")) { // 已有人亮单张,只能亮对子
			for (int i = 0; i < this.hand.size(); i++) {
				Card card = (Card) hand.elementAt(i);
				if (card.rank == level || card.wild) {
					if (i > 0 && card.equals(hand.elementAt(i - 1))) {
						this.revealCards[card.suit] = card.toCode() + ";"
								+ card.toCode();
						i++;
					}
				}
			}
			return;
		}
		// With nothing revealed, every level card offers a single in its suit slot, upgraded to a
		// pair when its twin follows in the sorted hand.
		if (this.revealList.equals("")) {
			for (int i = 0; i < this.hand.size(); i++) {
				Card card = (Card) hand.elementAt(i);
				if (card.rank == level) {
					this.revealCards[card.suit] = card.toCode();
					if (i < this.hand.size() - 1
							&& card.equals(hand.elementAt(i + 1))) {
						this.revealCards[card.suit] = card.toCode() + ";"
								+ card.toCode();
						i++;
					}
				}
			}
			return;
		}
	}

	/**
	 * Leaves the reveal phase locally: state 103 stops the dealing and reveal block in onTick, and
	 * countdown 5 waits for the server's bottom message.
	 */
	private final void sendReadyToBottom() {
		GameBase.currentTurn = -1;
		GameBase.gameState = 103;
		StringBuffer cmd = new StringBuffer();
		cmd.append(String.valueOf(114));
		cmd.append("&idx=");
		cmd.append(String.valueOf(GameBase.mySeat));
		Display.getInstance().send(cmd.toString());
		GameBase.countdown = 5;
	}

	/**
	 * 发牌
	 */
	protected final void startGame(Message msg) {
		try {
			log("startgame");
			resetState(); // 恢复到等待状态

			GameBase.mySeat = msg.getInt("myTurn");
			playDelay = msg.getInt("ChuPaiMaxDelay");
			dianDiDelay = msg.getInt("DianDiMaxDelay");
			showDelay = msg.getInt("ShowPaiMaxDelay");
			levels[0] = msg.getInt("level0");
			levels[1] = msg.getInt("level1");
			dealer = msg.getInt("zhuang");
			String myCardList = msg.getString("myPai");

			// 先放入待发牌,在亮牌阶段逐张发到手上
			String handCards[] = new String[25];
			// 25 codes are read, the hand size that onDealBottom later checks before it adds the
			// eight bottom cards.
			splitCards(myCardList, handCards, handCards.length);
			for (int i = 0; i < handCards.length; i++) {
				Card card = new Card(handCards[i], this);
				this.pendingHand.addElement(card);
			}
			GameBase.gameState = 100;// 亮牌状态
			GameBase.countdown = showDelay;
			// The reveal timer is clamped to a minimum of 30.
			if (GameBase.countdown < 30) {
				GameBase.countdown = 30;
			}
			GameBase.repaint();
			log("startgame.myLeftCards.size="
					+ this.pendingHand.size());
		} catch (Exception e) {
			log("startgame.error:" + e);
			e.printStackTrace();
		}
	}

	/**
	 * 绘制结果界面
	 */
	public final void paintResult(Graphics g) {

		// 显示底牌
		int x = 10, y = 10;
		// x is advanced before each card, so the first bottom card is drawn at 10 + cardSpacing.
		if (bottomCards != null) {
			for (int i = 0; i < this.bottomCards.size(); i++) {
				Card card = (Card) bottomCards.elementAt(i);
				x += this.cardSpacing;
				this.paintCard(card, g, x, y);
			}
		}

		g.setColor(0);
		y += this.cardHeight + 5;

		// The result text compares my team (seat % 2) with the dealer's team from the game-end
		// message; the level shown is the new banker level.
		if ((this.dealer % 2) != (GameBase.mySeat % 2)) {
			g.drawString("本局输!" + "下局打" + this.getBankerLevel(), 10, y, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawString("本局赢!" + "下局升为" + this.getBankerLevel(), 10, y, Graphics.TOP | Graphics.LEFT);
		}
		y += g.getFont().getHeight() + 2;
		g.drawString("总分:" + String.valueOf(this.totalScore), 10, y, Graphics.TOP | Graphics.LEFT);

		if (this.bottomKept) {
			y += g.getFont().getHeight() + 2;
			g.drawString(" 台上分数:" + this.tableScore, 10, y, Graphics.TOP | Graphics.LEFT);
			y += g.getFont().getHeight() + 2;
			g.drawString(" 底牌扣分数:" + this.bottomPenalty, 10, y, Graphics.TOP | Graphics.LEFT);
			y += g.getFont().getHeight() + 2;
			g.drawString(" 底牌分翻倍数:" + this.bottomMultiplier, 10, y, Graphics.TOP | Graphics.LEFT);
		}

		g.setColor(0);
		// 按钮
		GameBase.drawButton(g, "大厅", Display.width, Display.height, 4);
		GameBase.drawButton(g, "继续", 0, Display.height, 3);
	}

	/**
	 * 获取牌在牌图中的序号
	 * 
	 */
	public final int getCardValue(Card item) {
		// Maps a card to its cell in the 13-column sheet: a row per suit, with columns from ace at
		// 0 to king at 12; suit 4 uses cells 52 and 53. Example: suit 1, rank 10 gives 13 + 9 =
		// 22.
		int idx = 0;
		if (item.suit == 4) // 王
		{
			if (item.rank == 0) {
				idx = 52;
			} // 小王
			if (item.rank == 1) {
				idx = 53;
			} // 大王
		} else {
			int value = item.rank;
			if (value == 14) {
				value = 0; // A
			} else {
				value = item.rank - 1;
			}
			idx = item.suit * 13 + value;
		}
		return idx;
	}

	/**
	 * 绘制一张牌.
	 * 
	 * @param card
	 * @param g
	 * @param x
	 * @param y
	 */
	public final void paintCard(Card card, Graphics g, int x, int y) {
		if (card == null) {
			return;
		}
		try {
			int value = this.getCardValue(card);
			// 选了就抬起.
			if (card.selected) {
				// The same 5-pixel lift is used by selectCardAt and paintCursor.
				y -= 5;
			}
			int cols = 13;
			// The cell index is split into column value % 13 and row value / 13 of the sheet.
			int rows = (cardsImage.getHeight() / this.cardHeight);
			GameBase.drawSprite(g, cardsImage.getWidth(), cardsImage
					.getHeight(), cardsImage, x, y, cols, rows, value % 13,
					value / 13);
		} catch (Exception e) {
		}
		return;
	}

	/**
	 * 绘制手牌.
	 */
	private final void paintHand(Graphics g) {
		// Cards are drawn in hand order, so each card covers part of the one before it and later
		// rows cover earlier rows.
		if (GameBase.mySeat < 0) {
			return;
		}
		try {
			for (int i = 0; i < this.hand.size(); i++) {
				Card card = (Card) hand.elementAt(i);
				if (card != null) {
					paintCard(card, g, cardX(i), cardY(i));
				}
			}
			return;
		} catch (Exception e) {
			log(e);
			e.printStackTrace();
		}
	}

	/** 绘制可亮的牌及选择光标. */
	private final void paintRevealOptions(Graphics g) {
		// Centres revealCount + 1 slot widths but draws icons only for the non-empty suits in suit
		// order, leaving the last slot blank.
		int revealCount = 0;
		boolean bReveal = false;

		for (int i = 0; i < 5; i++)
		{
			if (!this.revealCards[i].equals("")) {
				bReveal = true;
				revealCount++;
			}
		}
		if (!bReveal) {
			return;
		}
		// Example: width 240, lpWidth 20 and two options give startX 90 and icons at 90 and 110;
		// revealSelect 1 puts the arrow at 90 + 20 + 10 = 120.
		int startX = (Display.width - this.lpWidth * (revealCount + 1)) / 2;
		for (int i = 0; i < 5; i++)
		{
			if (!this.revealCards[i].equals("")) {
				g.drawImage(this.suitImages[i], startX, this.lpY,
						Graphics.TOP | Graphics.LEFT);
				startX += this.lpWidth;
			}
		}
		// 亮牌光标
		startX = (Display.width - this.lpWidth * (revealCount + 1)) / 2;
		startX += revealSelect * this.lpWidth + (this.lpWidth / 2);
		g.drawImage(arrowImage, startX, this.lpY - 1, Graphics.BOTTOM
				| Graphics.HCENTER);
	}

	/** 在左上角绘制状态与倒计时 */
	private final void paintStatus(Graphics g, String info) {
		g.setColor(255, 0, 0);
		g.drawString(info, 2, 10, Graphics.TOP | Graphics.LEFT);
		g.drawString(String.valueOf(GameBase.countdown), 4, 12
				+ Display.font.getHeight(), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Shows the banker level and the other team's level centred at half height, followed by the
	 * trump suit icon once mainColor is set.
	 */
	private final void paintPlayInfo(Graphics g) {
		String playInfo = null;
		if (mainColor == 4)
		{
			playInfo = "打:" + String.valueOf(getBankerLevel()) + ":" + getOppLevel();
		} else {
			playInfo = "打:" + String.valueOf(getBankerLevel()) + ":" + getOppLevel();
		}
		g.setColor(250, 0, 0);
		int width = g.getFont().stringWidth(playInfo);
		// 居中绘制
		int x = (Display.width - width) / 2;
		int y = Display.height / 2;
		g.drawString(playInfo, x, y, Graphics.BOTTOM | Graphics.LEFT);
		if (mainColor > -1) {
			g.drawImage(suitImages[mainColor], x + 2 + width, y,
					Graphics.BOTTOM | Graphics.LEFT);
		}

	}

	/** 绘制选择边框 */
	public final void paintCursor(Card card, Graphics g, int x, int y, int w,
			int h) {
		// Two nested rectangles form a 2-pixel frame; for a selected card the frame is raised 5
		// pixels to follow the lifted card.
		if (card.selected) {
			y -= 5; // 选中的牌已抬起
			g.drawRect(x, y, w, h);
			g.drawRect(x - 1, y - 1, w + 2, h + 2);
		} else {
			// 光标
			g.drawRect(x, y, w, h);
			g.drawRect(x - 1, y - 1, w + 2, h + 2);
		}
	}

	private final void paintWinLose(Graphics g) {
		g.setColor(255, 0, 0);
		// The label depends on whether my team is the dealer's team, by seat parity.
		if ((this.dealer % 2) == (GameBase.mySeat % 2)) {
			g.drawString("丢分:" + String.valueOf(totalScore), Display.width - 3,
					10, Graphics.TOP | Graphics.RIGHT);
		} else {
			g.drawString("检分:" + String.valueOf(totalScore), Display.width - 3,
					10, Graphics.TOP | Graphics.RIGHT);
		}
	}

	private final void paintSelectedCursor(Graphics g) {
		g.setColor(0, 0, 255);
		Card card = getCursorCard();
		// 绘制最外层选择框
		if (card != null) {
			int cardIdx = this.pageIndex * this.cardsPerRow + this.cursorIndex;
			paintCursor(card, g, this.cardX(cardIdx), this.cardY(cardIdx),
					this.cardWidth, this.cardHeight);
		}
	}

	/**
	 * Names the seat whose turn it is relative to mine: same parity but not me is my partner,
	 * nextSeat(mySeat) is the next player, and the seat whose next seat is mine is the previous
	 * player.
	 */
	private final String getStatusText() {
		String info = "";
		if (GameBase.currentTurn == -1) {
			info = "";
		} else if (GameBase.currentTurn % 2 == GameBase.mySeat % 2
				&& GameBase.currentTurn != GameBase.mySeat) {
			info = "对家";
		} else if (GameBase.nextSeat(GameBase.mySeat) == GameBase.currentTurn) {
			info = "下家";
		} else if (GameBase.nextSeat(GameBase.currentTurn) == GameBase.mySeat) {
			info = "上家";
		}
		if (GameBase.currentTurn == GameBase.mySeat) {
			return "请出牌";
		} else {
			return "等待" + info;
		}
	}

	/**
	 * 绘制居中的消息框及各玩家
	 */
	final void paintMessageBox(Graphics g) {
		// The box is sized to statusText plus 2 pixels of padding on each side and centred on the
		// screen.
		int width = g.getFont().stringWidth(GameBase.statusText) + 4;
		int height = g.getFont().getHeight() + 4;
		int x = (Display.width - width) / 2;
		int y = (Display.height - height) / 2;
		GameBase.drawBox(g, x, y, width, height);
		g.setColor(0);
		g.drawString(GameBase.statusText, x + 2, y + 2, Graphics.TOP
				| Graphics.LEFT);
		// 按钮
		if (Display.touchEnabled) {
			g.drawImage(GameBase.softKeyImage, GameBase.softKeyX, GameBase.softKeyY,
					Graphics.TOP | Graphics.LEFT);
		}
		// 玩家
		for (int i = 0; i < GameBase.playerCount; i++) {
			this.paintPlayer(g, i);
		}
	}

	// ////////////////////////////////////////
	// 绘制游戏
	// ////////////////////////////////////////

	/** 绘制整个游戏界面. */
	public final void paint(Graphics g) {
		// Paints in layers: background, avatars, soft key, revealed cards, level info, hand, then
		// the overlays for the current state, with the tip box last.
		try {
			// 清空
			g.setColor(0x29750B);
			g.fillRect(0, 0, Display.width, Display.height);

			// 消息框状态
			if (GameBase.gameState == -2) {
				paintMessageBox(g);
				return;
			}

			// 绘制玩家
			for (int i = 0; i < GameBase.playerCount; i++) {
				this.paintPlayer(g, i);
			}

			// 按钮
			if (Display.touchEnabled) {
				g.drawImage(GameBase.softKeyImage, GameBase.softKeyX, GameBase.softKeyY,
						Graphics.TOP | Graphics.LEFT);
			}
			// 已亮出的牌
			this.paintRevealedCards(g);
			// 桌子中间显示玩法信息
			this.paintPlayInfo(g);

			// 绘制手牌
			this.paintHand(g);

			if (GameBase.gameState == 103) {
				paintStatus(g, "等收底");
			}

			// 亮牌
			if (GameBase.gameState == 100) {
				this.paintRevealOptions(g);
				paintStatus(g, "亮牌");
			}

			// 收底
			if (GameBase.gameState == 101) {
				if (this.dealer != GameBase.mySeat) { // 庄家在收底
					paintStatus(g, "等收底");
				} else
				{
					paintStatus(g, "请垫底");
					// 当前选择光标.
					paintSelectedCursor(g);
					// 垫底按钮
					if (Display.touchEnabled && this.dealer == GameBase.mySeat) {
						g.drawImage(this.dianDiImage,
								(Display.width - this.dianDiWidth) / 2,
								this.buttonY, Graphics.TOP | Graphics.LEFT);
					}

				}
			}

			// ////////////////////////////
			// 游戏状态
			// ////////////////////////////
			if (GameBase.gameState == 102) {
				// 状态信息
				paintStatus(g, getStatusText());
				// 当前光标
				paintSelectedCursor(g);
				// 各家出的牌
				this.paintTricks(g);
				// 得分情况
				paintWinLose(g);
				// 出牌按钮
				if (Display.touchEnabled && GameBase.currentTurn == GameBase.mySeat) {
					g.drawImage(this.playImage,
							(Display.width - this.playWidth) / 2, this.buttonY,
							Graphics.TOP | Graphics.LEFT);
				}
			}

			// 一个自动消失的提示
			if (tipTimer > 0 && GameBase.mySeat > -1) {
				// My avatar and tip box are drawn again on top, with my seatBubbles entry emptied
				// for that call and then restored.
				String oldTip = GameBase.seatBubbles[GameBase.mySeat];
				GameBase.seatBubbles[GameBase.mySeat] = "";
				this.paintPlayer(g, GameBase.mySeat);
				GameBase.seatBubbles[GameBase.mySeat] = oldTip;
			}

		} catch (Exception e) {
			log("drawGameData.tlj." + e);
			e.printStackTrace();
		}
	}

	private final void onRevealMsg(Message msg) {
		Display.setMode(0);
		this.revealSite = msg.getInt("idx");
		this.revealList = msg.getString("cards");
		// The option set changes with each reveal, so the selection goes back to the first option.
		this.revealSelect = 0;
		this.computeRevealOptions();
		GameBase.repaint();
	}

	/**
	 * 对手中的牌排序.
	 */
	public final void sortHand() {
		try {
			// Selection sort by compareTo, O(n²); two cards are swapped only when a smaller card
			// is found later.
			for (int i = 0; i < this.hand.size() - 1; i++) {
				int min = i;
				for (int j = i + 1; j < this.hand.size(); j++) {
					Card item1 = (Card) this.hand.elementAt(min);
					Card item2 = (Card) this.hand.elementAt(j);
					if (item1.compareTo(item2) > 0) {
						min = j;
					}
				}
				if (min != i) {
					Card item1 = (Card) this.hand.elementAt(i);
					Card item2 = (Card) this.hand.elementAt(min);
					this.hand.setElementAt(item2, i);
					this.hand.setElementAt(item1, min);
				}
			}
		} catch (Exception e) {
			log(e);
			e.printStackTrace();
		}
	}

	/** 发底 */
	private final void onDealBottom(Message msg) {
		// Ignored once the bottom is buried. Other players sort their hand and wait in state 101,
		// while the dealer adds the eight bottom cards to a 25-card hand, making 33, and starts
		// the bury timer.
		if (this.bottomDone) {
			return;
		}
		GameBase.gameState = 101; // 收底状态
		this.mainColor = msg.getInt("zhu");
		this.dealer = msg.getInt("zhuang");
		this.leader = this.dealer;
		GameBase.currentTurn = this.dealer;
		if (this.dealer != GameBase.mySeat) {
			sortHand();
			this.bottomDone = false;
			GameBase.repaint();
			return;
		}

		// 我要收底:
		String cards = msg.getString("DiPai");
		String diCards[] = new String[8];
		splitCards(cards, diCards, diCards.length);
		// When the hand is not 25 cards, the count is printed and a bare type 25 is sent, the type
		// that onMessage routes to onVerify.
		if (this.hand.size() == 25) {
			for (int i = 0; i < diCards.length; i++) {
				Card card = new Card(diCards[i], this);
				this.insertSorted(this.hand, card);
			}
			this.sortHand();
			// 垫底倒计时
			GameBase.countdown = dianDiDelay;
			this.bottomDone = false;
			GameBase.repaint();
			Display.setMode(0);
			return;
		} else { // 手牌张数不对
			System.out.println("收底时，牌不对：" + this.hand.size());
			Display.getInstance().send("25");
		}
	}

	/** 亮出底牌,进入出牌阶段 */
	private final void onOpenBottom(Message msg) {
		// Enters play state 102 whether or not this client buried the bottom locally.
		GameBase.gameState = 102;
		this.bottomCards = new Vector();
		String cmdString = msg.getString("cards");
		String closeBottomCardList[] = new String[8];
		splitCards(cmdString, closeBottomCardList, closeBottomCardList.length);
		for (int i = 0; i < 8; i++) {
			Card card = new Card(closeBottomCardList[i], this);
			this.insertSorted(this.bottomCards, card);
			// Each buried card is removed from the dealer's hand by equality, while bottomCards
			// keeps all eight sorted for paintResult.
			if (this.dealer == GameBase.mySeat) { // 庄家从手牌中移去底牌
				this.hand.removeElement(card);
			}
		}
		if (this.dealer == GameBase.mySeat) {
			this.sortHand();
		}
		// 庄家先出牌
		GameBase.currentTurn = this.dealer;
		this.pageIndex = 0;
		this.cursorIndex = 0;
		this.bottomDone = true;
		GameBase.countdown = playDelay;
		GameBase.repaint();
		Display.setMode(0);
	}

	/**
	 * 根据;分隔符分割字符串, 放入Vector.
	 * 
	 * @param list
	 * @param count
	 */
	private final Vector splitToVector(String list, int count) {
		Vector array = new Vector();
		// Splits the same way as splitCards, including the restart from the front after the last
		// segment, but collects into a Vector.
		int lastPos = 0, pos = 0;
		for (int i = 0; i < count; i++) {
			String seg = null;
			pos = list.indexOf(';', lastPos);
			if (pos == -1) {
				seg = new String(list.substring(lastPos));
			} else {
				seg = new String(list.substring(lastPos, pos));
			}
			array.addElement(seg);
			lastPos = pos + 1;
		}
		return array;
	}

	private final void onPlayedMsg(Message msg) {
		int site = msg.getInt("idx");
		int count = msg.getInt("count");
		Vector cards = splitToVector(msg.getString("cards"), count);
		tricks[site] = new Trick(cards, true, this);
		Vector thisCardOut = tricks[site].cards;
		// 从手上删除牌
		if (site == GameBase.mySeat) {
			// My own cards leave the hand only here, once the server confirms the play.
			removeCards(this.hand, thisCardOut);
		}
		int isTrack = msg.getInt("isTrack");
		int nextSite = GameBase.nextSeat(site);
		// isTrack 0 passes the turn to the next seat with a fresh timer.
		if (isTrack == 0) { // 继续出牌
			GameBase.currentTurn = nextSite;
			GameBase.countdown = playDelay;
		} else // 一轮出牌结束
		{
			// The finished round is painted, then the calling thread pauses for 1500 ms before the
			// tricks are cleared.
			GameBase.repaint();
			// 停留一下,让玩家看清本轮出牌
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e1) {
			}
			// The server names who leads the next round and sends the running score.
			int firstSeat = msg.getInt("firstsite");
			leader = firstSeat; // 新轮次开始
			GameBase.currentTurn = firstSeat;
			totalScore = msg.getInt("score");
			for (int i = 0; i < 4; i++) {
				this.tricks[i] = null;
			}
			GameBase.countdown = playDelay;
		}
		GameBase.repaint();
		Display.setMode(0);
	}

	/** 一局结束,服务器返回得分与级别 */
	private final void onGameEnd(Message msg) {
		// Copies the final score, levels, the next dealer and the bottom details, then shows the
		// result screen.
		GameBase.currentTurn = -1;
		this.totalScore = msg.getInt("score");
		levels[0] = msg.getInt("level0");
		levels[1] = msg.getInt("level1");
		dealer = msg.getInt("zhuang");
		bottomKept = "1".equals(msg.getString("koudi"));
		tableScore = msg.getInt("tss");
		bottomPenalty = msg.getInt("df");
		bottomMultiplier = msg.getInt("ds");
		GameBase.applyResult(msg);
		// 结果界面等待确定
		GameBase.gameState = -1;
		GameBase.gameState = -4;
		// Stopping the countdown keeps onTick from running any timeout on the result screen.
		GameBase.countdown = -1;
		GameBase.repaint();
		Display.setMode(0);
	}

	/**
	 * 绘制玩家及自己的提示框
	 * 
	 * @param g
	 * @param idx
	 */
	public final void paintPlayer(Graphics g, int idx) {
		if (idx < 0) {
			return;
		}

		if (GameBase.playerIds[idx] < 0) {
			return;
		}
		// 头像坐标, 提示框坐标与大小
		int x = 0, y = 0, msgX = 0, w = 0, msgY = 0, h = 0;

		// The box is as wide as the widest message line plus 4 pixels, and one font height per
		// line plus 4 pixels tall.
		if (GameBase.messageLines > 0) {
			w = g.getFont().stringWidth(GameBase.messageLine1);
			if (GameBase.messageLine2 != null) {
				w = Math.max(g.getFont().stringWidth(GameBase.messageLine2), w);
			}
			if (GameBase.messageLine3 != null) {
				w = Math.max(g.getFont().stringWidth(GameBase.messageLine3), w);
			}
			w += 4;
			h = g.getFont().getHeight() * GameBase.messageLines + 4;
		}
		if (idx == GameBase.mySeat) // 自己在下
		{
			x = (Display.width - GameBase.avatarImageWidth / 8) / 2;
			y = Display.height - GameBase.avatarHeight - 2;
			msgX = (Display.width - w) / 2;
			// 头像要让出手牌所占的高度
			if (GameBase.gameState == 102 || GameBase.gameState == 101
					|| GameBase.gameState == 100) {
				// During states 100-102 my avatar moves up by the hand's height, rowSpacing per
				// row, so it stays above the cards.
				y -= this.rowSpacing * this.getPageCount();
			}
			if (Display.touchEnabled) {
				y -= GameBase.softKeyHeight;
			}
			// 提示框在头像上方
			msgY = y - h;
		} else if (idx == (GameBase.mySeat + 1) % GameBase.playerCount) // 下家
		{
			// Seat positions come from mySeat: +1 is on the right, +2 at the top and -1 on the
			// left; the avatar sprite is avatarImageWidth / 8 wide.
			x = Display.width - GameBase.avatarImageWidth / 8;
			y = (Display.height - GameBase.avatarHeight) / 2 - this.cardHeight;
			msgX = x - w - 2;
			msgY = y;
		} else if (idx == (GameBase.mySeat + 2) % GameBase.playerCount) // 对家
		{
			x = (Display.width - GameBase.avatarImageWidth / 8) / 2;// 顶端正中
			y = 0;
			msgX = (Display.width - w) / 2;
			msgY = 0 + GameBase.avatarHeight + 2;
		} else if (idx == (GameBase.mySeat - 1 + GameBase.playerCount)
				% GameBase.playerCount) // 上家
		{
			x = 0;
			y = (Display.height - GameBase.avatarHeight) / 2 - this.cardHeight;
			msgX = 0 + GameBase.avatarImageWidth / 8 + 2;
			msgY = y;
		}
		GameBase.drawAvatar(g, idx, x, y);

		// 自己的提示框
		if (GameBase.messageLines > 0 && tipTimer >= 0
				&& idx == GameBase.mySeat) {
			// Only my own seat gets the tip box, and only while tipTimer is non-negative.
			GameBase.drawBox(g, msgX, msgY, w, h);
			g.setColor(0);
			int textX = msgX + 2;
			int textY = msgY + 2;
			if (GameBase.messageLines > 0 && GameBase.messageLine1 != null) {
				g.drawString(GameBase.messageLine1, textX, textY, Graphics.TOP
						| Graphics.LEFT);
				textY += g.getFont().getHeight();
			}
			if (GameBase.messageLines > 1 && GameBase.messageLine2 != null) {
				g.drawString(GameBase.messageLine2, textX, textY, Graphics.TOP
						| Graphics.LEFT);
				textY += g.getFont().getHeight();
			}
			if (GameBase.messageLines > 2 && GameBase.messageLine3 != null) {
				g.drawString(GameBase.messageLine3, textX, textY, Graphics.TOP
						| Graphics.LEFT);
			}
			return;
		}

	}

	/**
	 * 在亮牌玩家旁绘制其亮出的牌. 服务器的牌只可能是2张相同或1张
	 */
	private final void paintRevealedCards(Graphics g) {
		if (!this.revealList.equals("")) {
			int xx = 0, yy = 0, type = 0;
			String revealSolo = null;
			Card card = null;
			// For a pair only the first code is parsed, and type 1 makes the card drawn a second
			// time, one spacing to the right.
			if (this.revealList.indexOf(";") > -1) {
				revealSolo = this.revealList.substring(0, this.revealList
						.indexOf(";"));
				card = new Card(revealSolo, this);
				type = 1;
			} else {
				revealSolo = this.revealList;
				card = new Card(revealSolo, this);
			}
			if (this.revealSite == GameBase.mySeat) {
				xx = (Display.width - GameBase.avatarImageWidth / 8) / 2;
				xx += GameBase.avatarImageWidth / 8; // 头像右边
				yy = Display.height - GameBase.avatarHeight + 5;

				if (GameBase.gameState == 102 || GameBase.gameState == 101
						|| GameBase.gameState == 100) {
					yy -= this.rowSpacing * this.getPageCount();
				}
				if (Display.touchEnabled) {
					yy -= GameBase.softKeyHeight;
				}
			} else if (this.revealSite % 2 == GameBase.mySeat % 2
					&& this.revealSite != GameBase.mySeat) { // 对家
				xx = (Display.width - GameBase.avatarImageWidth / 8) / 2;
				xx += GameBase.avatarImageWidth / 8; // 头像右边
				yy = 5;
			} else if (GameBase.nextSeat(this.revealSite) == GameBase
					.mySeat) { // 上家
				xx = GameBase.avatarImageWidth / 8; // 头像右边
				yy = 5 + (Display.height - GameBase.avatarHeight) / 2;
			}
			// The next-seat check is a separate if, so it overrides any position set above.
			if (GameBase.nextSeat(GameBase.mySeat) == this.revealSite) { // 下家
				xx = Display.width - GameBase.avatarImageWidth / 8 - this.cardSpacing;// 头像左边
				yy = 5 + (Display.height - GameBase.avatarHeight) / 2;
			}
			paintCard(card, g, xx, yy);
			if (type != 0) {
				paintCard(card, g, xx + this.cardSpacing, yy);
			}
		}
	}

	/** 绘制各家本轮出的牌 */
	private final void paintTricks(Graphics g) {

		// Seats are walked starting at the leader, and each non-empty trick is placed by its
		// position relative to me.
		if (this.leader < 0) {
			return;
		}

		int x = 10, y = 10;
		for (int i = 0; i < 4; i++) {
			int j = (this.leader + i) % 4;
			if (this.tricks[j] == null) {
				continue;
			}
			// The width includes one extra spacing because x is advanced before each card; e.g. 3
			// cards at spacing 13 give 52.
			int trickWidth = (this.tricks[j].cards.size() + 1) * this.cardSpacing;
			if (j == GameBase.mySeat) { // 自己
				x = (Display.width - trickWidth) / 2;
				y = Display.height - GameBase.avatarHeight
						- this.getPageCount() * this.rowSpacing - 2;

				if (Display.touchEnabled) {
					y -= GameBase.softKeyHeight;
				}
			}
			if (GameBase.nextSeat(GameBase.mySeat) == j) { // 下家
				x = Display.width - trickWidth - 5;
				y = Display.height / 2 - GameBase.avatarHeight;
			}
			if (j % 2 == GameBase.mySeat % 2 && j != GameBase.mySeat) { // 对家
				x = (Display.width - trickWidth) / 2;
				y = GameBase.avatarHeight - this.rowSpacing;

			}
			if (GameBase.nextSeat(j) == GameBase.mySeat) { // 上家
				x = 2;
				y = Display.height / 2 - GameBase.avatarHeight;
			}

			for (int k = 0; k < this.tricks[j].cards.size(); k++) {
				x += this.cardSpacing;
				paintCard((Card) this.tricks[j].cards.elementAt(k), g, x, y);
			}
		}
	}

	public final void onMessage(Message msg) {
		// Dispatches by message type; other types are ignored.
		switch (msg.getType()) {
		case 25: // 验证身份/恢复牌局
			this.onVerify(msg);
			break;
		case 113: // 通知亮牌
			onRevealMsg(msg);
			break;
		case 114: // 发底
			onDealBottom(msg);
			break;
		case 115: // 亮底,进入出牌
			onOpenBottom(msg);
			break;
		case 116: // 有人出牌
			onPlayedMsg(msg);
			break;
		case 119: // 游戏结束
			onGameEnd(msg);
			break;
		}
	}

	private final void onVerify(Message msg) {
		// Rebuilds the whole table from a restore message: state, turn, timers less the time
		// already used, scores, reveal info, bottom, hand and the four current tricks.
		log("doVerifyMsg:" + msg.getBody());
		this.resetState();
		this.leader = msg.getInt("FirstSite");
		this.dealer = msg.getInt("ZhuangJia_Idx");
		GameBase.gameState = msg.getInt("CurClientState");
		GameBase.currentTurn = msg.getInt("CurwhosTurn");
		int usedTime = msg.getInt("CurwhosTurnUseTime");
		this.playDelay = msg.getInt("ChuPaiMaxDelay");
		this.showDelay = msg.getInt("ShowPaiMaxDelay");
		this.dianDiDelay = msg.getInt("DianDiMaxDelay");
		this.bottomDone = "1".equals(msg.getString("ZhuangJiaHasDianDi"));
		this.bottomKept = "1".equals(msg.getString("KouDi"));
		this.tableScore = msg.getInt("taiShangScore");
		this.bottomPenalty = msg.getInt("DiPaiFenShu");
		this.bottomMultiplier = msg.getInt("DiScale");
		this.totalScore = msg.getInt("TotalScore");
		this.mainColor = msg.getInt("Main_Color_Idx");
		this.levels[0] = msg.getInt("CurrLevel0");
		this.levels[1] = msg.getInt("CurrLevel1");
		this.revealList = msg.getString("LiangPaiList");
		this.revealSite = msg.getInt("LiangPaiPlayerIdx");

		// 底牌
		int bottomLength = msg.getInt("UnderCardsCount");
		String bottomList = msg.getString("UnderCards");
		// The bottom is parsed only when the list has a semicolon after position 0; otherwise
		// bottomCards keeps its old contents.
		if (bottomList != null && bottomList.indexOf(';') > 0) {
			String bottomCodes[] = new String[bottomLength];
			splitCards(bottomList, bottomCodes, bottomLength);
			this.bottomCards = new Vector();
			for (int i = 0; i < bottomLength; i++) {
				this.bottomCards.addElement(new Card(bottomCodes[i], this));
			}
		}
		// 按已用时间恢复倒计时
		if (GameBase.gameState == 100) {
			// Example: showDelay 35 with 10 already used leaves a countdown of 25.
			GameBase.countdown = this.showDelay - usedTime;
			this.computeRevealOptions();
		} else if (GameBase.gameState == 101) {
			GameBase.countdown = this.dianDiDelay - usedTime;
		} else {
			GameBase.countdown = this.playDelay - usedTime;
		}
		GameBase.mySeat = msg.getInt("myTurn"); // 座位号必须重新给出
		int nbrHandCards = msg.getInt("myCardsCount");
		this.hand.removeAllElements();
		String myCardList = msg.getString("myCards");
		String cards[] = new String[nbrHandCards];
		splitCards(myCardList, cards, nbrHandCards);
		// 仍在发牌阶段时,部分牌放入待发牌
		if (GameBase.gameState == 100 && GameBase.countdown > (this.showDelay - 25)) {
			// Early in the reveal phase the hand is rebuilt in part: every card goes to
			// pendingHand sorted, and pendingHand.size() - numToPlay of them move to hand.
			// Example: showDelay 35, countdown 30 gives numToPlay 20, so 5 of 25 cards move and 20
			// stay pending.
			this.pendingHand = new Vector(); // 重设
			for (int i = 0; i < cards.length; i++) {
				Card card = new Card(cards[i], this);
				this.insertSorted(this.pendingHand, card);
			}
			// numToPlay is the number of cards left in pendingHand after the loop below.
			int numToPlay = GameBase.countdown - this.showDelay + 25;
			if (numToPlay > 0) {
				for (int i = this.pendingHand.size() - numToPlay; i > 0; i--) {
					Card card = (Card) this.pendingHand.firstElement();
					this.insertSorted(this.hand, card);
					this.pendingHand.removeElement(card);
				}
			}
		} else {
			for (int i = 0; i < cards.length; i++) {
				Card card = new Card(cards[i], this);
				this.insertSorted(this.hand, card);
			}
		}

		// 初始化四家打出的牌.
		for (int i = 0; i < this.tricks.length; i++) {
			// Each slot is rebuilt from currTricks0 to currTricks3, and an empty or missing list
			// leaves it null.
			this.tricks[i] = null;
			String trackList = msg.getString("currTricks" + i);
			if (trackList != null && trackList.length() > 0) {
				Vector cardVector = GameBase.split(trackList, ';');
				Trick trick = new Trick(cardVector, true, this);
				this.tricks[i] = trick;
			}
		}
		GameBase.repaint();
	}

	// 回收游戏占用的图片资源.
	public final void release() {
		// All images are dropped. start() must run again before anything is painted.
		cardsImage = null;
		// The suitImages array itself is kept; only its entries are dropped.
		if (suitImages != null) {
			for (int i = 0; i < suitImages.length; i++) {
				suitImages[i] = null;
			}
		}
		arrowImage = null; // 箭头
		playImage = null;
		dianDiImage = null;
	}

}
