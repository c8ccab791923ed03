/*
 * Runs the hand-play screen of a four-seat card game on a MIDP canvas and keeps the local hand,
 * the cards played this round and each seat's hand size. Cards arrive in a deal or sync message,
 * are kept sorted in myCards, and are picked by keys or touch. playCards checks the pick against
 * Rules and the turn state, then sendPlay sends it as message 616. Incoming 616 messages apply a
 * seat's play, and message 25 restores the whole table. State is shared through u.GameBase statics
 * such as gameState (102 while playing), currentTurn, mySeat and countdown. start() must run
 * before any message or paint, because it creates playedTricks and loads the images that size the
 * layout.
 */
package game.cards;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import u.Message;

public final class PlayCanvas extends u.GameBase {
	/**
	 * Value of u.GameBase.countdown at its last reset. Every place that sets countdown copies it
	 * here, so getIdlePenalty can measure how far the countdown has fallen since then.
	 */
	int countdownStart = 0;

	public PlayCanvas() {
		this.getClass().getName();
		// Prefix for every image path in loadImages, so it must be set before start() runs.
		u.GameBase.resourcePath = "/g/";
	}

	/**
	 * playedTricks is created first because resetRound calls clearState, which empties it.
	 * loadImages sets cardsPerRow and the spacing used by all layout code.
	 */
	public final void start() {
		playedTricks = new Vector();
		loadImages();
		resetRound();
	}

	/**
	 * -1 means no seat. drawTable draws nothing while startSite is below zero.
	 */
	public final void resetRound() {
		dealer = -1;
		startSite = -1;
		u.GameBase.currentTurn = -1;
		firstStage = true;
		clearState();
	}

	/**
	 * Resets the state of one deal. Each of the four seats goes back to 13 cards. A countdown of
	 * -1 makes onTick ignore the timer, and a messageTimer of -1 hides the message box.
	 */
	private final void clearState() {
		playedTricks.removeAllElements();
		u.GameBase.countdown = -1;
		countdownStart = u.GameBase.countdown;
		selectedRow = 0;
		selectedCol = 0;
		confirming = false;
		confirmIndex = 0;
		myCards.removeAllElements();
		tricks.removeAllElements();
		for (int i = 0; i < 4; i++) {
			cardsInHand[i] = 13;
		}
		messageTimer = -1;
	}

	/**
	 * The dealer both leads and holds the first turn. The 13 card codes are inserted one at a time
	 * so the hand ends up sorted. gameState 102 is the play state that input, painting and ticks
	 * all check.
	 */
	protected final void startGame(Message msg) {
		clearState();
		u.GameBase.mySeat = Integer.parseInt(msg.getString("myTurn"));
		playDelay = Integer.parseInt(msg.getString("ChuPaiMaxDelay"));
		String s = msg.getString("PaiList");
		String[] ss = new String[13];
		splitCards(s, ss, 13);
		dealer = Integer.parseInt(msg.getString("zhuang"));
		startSite = dealer;
		u.GameBase.currentTurn = dealer;
		firstStage = Integer.parseInt(msg.getString("isFirstStage")) == 1;
		for (int i = 0; i < 13; i++) {
			Card card = new Card(ss[i]);
			insertSorted(myCards, card);
		}
		u.GameBase.gameState = 102;
		u.GameBase.countdown = playDelay;
		countdownStart = u.GameBase.countdown;
		u.GameBase.repaint();
	}

	/**
	 * Fills ss with the first n parts of s, split on ';'. Example: "x;y" with n=2 takes "x", moves
	 * start to 2, then finds no ';' and takes the rest, "y". n must not exceed the number of
	 * parts, or a later substring starts past the end of s.
	 */
	private final static void splitCards(String s, String[] ss, int n) {
		int start = 0;
		for (int i = 0; i < n; i++) {
			int end;
			String part;
			if ((end = s.indexOf(';', start)) == -1) {
				part = new String(s.substring(start));
			} else {
				part = new String(s.substring(start, end));
			}
			ss[i] = part;
			end++;
			start = end;
		}
	}

	/**
	 * Inserts before the first element the card compares less than or equal to, so the vector
	 * stays ascending and an equal card goes ahead of its match. lastElement() is therefore the
	 * highest card, which playCards and autoPlay rely on.
	 */
	public final void insertSorted(Vector vector, Card card) {
		if (vector.size() > 0) {
			for (int i = 0; i < vector.size(); i++) {
				if (card.compareTo((Card) vector.elementAt(i)) <= 0) {
					vector.insertElementAt(card, i);
					return;
				}
			}
			vector.addElement(card);
			return;
		}
		vector.addElement(card);
	}

	private final void loadImages() {
		try {
			cardsImage = Image.createImage(u.GameBase.resourcePath + "cards.png");
		} catch (IOException e) {
		}
		// The sheet is a grid of 13 columns by 4 rows. For example, a 260x100 sheet gives cards 20
		// wide and 25 high.
		cardHeight = cardsImage.getHeight() / 4;
		cardWidth = cardsImage.getWidth() / 13;
		// cardSpacing stays 13 unless cards are narrower than that. Then it becomes four fifths of
		// the width, so a width of 10 gives a spacing of 8.
		if (cardWidth < 13) {
			cardSpacing = cardWidth - cardWidth / 5;
		}
		// Rows overlap by a tenth of the card height. A height of 25 gives a row spacing of 23.
		rowSpacing = cardHeight - cardHeight / 10;
		cardsPerRow = u.Display.width / cardSpacing;
		// The play button image is loaded only on touch devices. It sits 2 pixels above the bottom
		// edge.
		if (u.Display.touchEnabled) {
			try {
				playImage = Image.createImage(u.GameBase.resourcePath + "play.png");
				playImageHeight = playImage.getHeight();
				playImageWidth = playImage.getWidth();
				playBtnY = u.Display.height - 2 - playImageHeight;
			} catch (Exception e) {
			}
		}
		try {
			passImage = Image.createImage(u.GameBase.resourcePath + "pass.png");
			confirmImage = Image.createImage(u.GameBase.resourcePath + "confirmpass.png");
			confirmWidth = confirmImage.getWidth();
			confirmHeight = confirmImage.getHeight();
		} catch (IOException e) {
		}
	}

	final void onConfirmClick(int x, int y) {
		int left = (u.Display.width - confirmWidth) / 2;
		int top = (u.Display.height - confirmHeight) / 2;
		// These rectangles must match the ones drawn in drawConfirm. confirming is set true before
		// playCards so that an empty selection takes the confirmed-pass branch instead of
		// reopening the dialog.
		if (u.GameBase.inRect(x, y, left + 6, top + 20, 38, 16)) {
			confirming = true;
			confirmIndex = 0;
			u.GameBase.repaint();
			playCards(getSelectedCards());
			return;
		}
		if (u.GameBase.inRect(x, y, left + 54, top + 20, 38, 16)) {
			confirmIndex = 1;
			confirming = false;
			u.GameBase.repaint();
			return;
		}
	}

	/**
	 * In play (102) or title (-2) state, the soft key is checked first. On the local turn, an open
	 * pass dialog takes every press, and the play button plays the selection. A card press toggles
	 * selection even when it is not the local turn.
	 */
	public final void onPress(int x, int y) {
		messageTimer = -1;
		if (u.GameBase.gameState == 102 || u.GameBase.gameState == -2) {
			if (u.GameBase.inRect(x, y, u.GameBase.softKeyX, u.GameBase.softKeyY, u.GameBase.softKeyWidth, u.GameBase.softKeyHeight)) {
				u.GameBase.onSoftKey();
				return;
			}
		}
		if (u.GameBase.gameState == 102) {
			if (u.GameBase.currentTurn == u.GameBase.mySeat) {
				if (confirming) {
					onConfirmClick(x, y);
					return;
				}
				if (u.GameBase.inRect(x, y, (u.Display.width - playImageWidth) / 2, playBtnY, playImageWidth, playImageHeight)) {
					playCards(getSelectedCards());
					return;
				}
			}
			if (hitCard(x, y)) {
				u.GameBase.repaint();
				return;
			}
		}
	}

	/**
	 * Example: with 7 cards per row and a spacing of 13, index 9 falls in column 2, at x = 26.
	 */
	private final int columnX(int index) {
		int col = index % cardsPerRow;
		return col * cardSpacing;
	}

	/**
	 * The last row rests on the bottom edge and earlier rows stack upward by rowSpacing. With two
	 * rows, row 0 sits at height - rowSpacing - cardHeight. On touch devices every row moves up to
	 * clear the soft key.
	 */
	private final int rowY(int index) {
		int rows = rowCount();
		int row = index / cardsPerRow;
		int y = u.Display.height - rowSpacing * (rows - row - 1) - cardHeight;
		if (u.Display.touchEnabled) {
			y = y - u.GameBase.softKeyHeight - 2;
		}
		return y;
	}

	/**
	 * Tests only the visible strip of each overlapped card. The hit box is lifted 5 pixels for a
	 * selected card, as drawCard lifts the image. A hit also moves the cursor to that card. Any
	 * exception gives false.
	 */
	final boolean hitCard(int x, int y) {
		int rows = rowCount();
		try {
			for (int i = 0; i < myCards.size(); i++) {
				Card card;
				if ((card = (Card) myCards.elementAt(i)) != null) {
					int hx = columnX(i);
					int hy = rowY(i);
					if (card.selected) {
						hy -= 5;
					}
					int w = cardSpacing;
					// the last card of a row or of the hand is shown at full width
					if ((i + 1) % cardsPerRow == 0 || i == myCards.size() - 1) {
						w = cardWidth;
					}
					int h = rowSpacing;
					// Only the last row shows full card height. Earlier rows show rowSpacing
					// pixels before the next row covers them.
					if (rows == i / cardsPerRow + 1) {
						h = cardHeight;
					}
					if (u.GameBase.inRect(x, y, hx, hy, w, h)) {
						selectedRow = i / cardsPerRow;
						selectedCol = i % cardsPerRow;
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
	 * Both switches run, so one key press can act by its key code and by its game action. UP and
	 * DOWN wrap around the rows.
	 */
	public final void onKeyPressed(int keyCode, int action) {
		messageTimer = -1;
		switch (keyCode) {
		case Canvas.KEY_NUM1:
			onSelectKey(keyCode, action);
			break;
		case Canvas.KEY_NUM3:
			onClearKey(keyCode, action);
			break;
		}
		switch (action) {
		case Canvas.FIRE:
			playSelected();
			break;
		case Canvas.LEFT:
			moveLeft();
			break;
		case Canvas.RIGHT:
			moveRight();
			break;
		case Canvas.UP:
			selectedRow--;
			if (selectedRow < 0) {
				selectedRow = rowCount() - 1;
			}
			// The last row may be shorter. With 13 cards at 7 per row, row 1 holds 6 cards, so
			// column 6 is clamped to 5.
			if (selectedCol > rowCardCount() - 1) {
				selectedCol = rowCardCount() - 1;
			}
			u.GameBase.repaint();
			break;
		case Canvas.DOWN:
			selectedRow++;
			if (selectedRow >= rowCount()) {
				selectedRow = 0;
			}
			if (selectedCol > rowCardCount() - 1) {
				selectedCol = rowCardCount() - 1;
			}
			u.GameBase.repaint();
			break;
		default:
			return;
		}
	}

	final void playSelected() {
		if (u.GameBase.gameState == 102) {
			playCards(getSelectedCards());
			return;
		}
	}

	/**
	 * Returns the newest trick that holds cards, skipping passes, which are stored as tricks of 0
	 * cards. Returns null if the list is empty or holds only passes.
	 */
	final Trick lastTrick() {
		if (tricks.size() == 0) {
			return null;
		}
		for (int i = tricks.size() - 1; i >= 0; i--) {
			Trick trick;
			if ((trick = (Trick) tricks.elementAt(i)).cardCount() > 0) {
				return trick;
			}
		}
		return null;
	}

	/**
	 * The box stays up for 10 ticks. onTick counts messageTimer down, and paint draws the box
	 * while it is positive. Any key or press clears it.
	 */
	public final void showMessage(int seat, int lines, String line1, String line2, String line3) {
		u.Display.setMode(1);
		messageTimer = 10;
		u.GameBase.messageLines = lines;
		u.GameBase.messageLine1 = line1;
		u.GameBase.messageLine2 = line2;
		u.GameBase.messageLine3 = line3;
		u.GameBase.messageSeat = seat;
		u.GameBase.messageType = 3;
		u.GameBase.repaint();
	}

	/**
	 * An empty selection means a pass. The checks run in this order: it must be the local turn,
	 * the cards must pass Rules.isValid, then the leading or following rules apply. Each failure
	 * shows a message and sends nothing.
	 */
	private final void playCards(Vector vector) {
		if (u.GameBase.currentTurn != u.GameBase.mySeat) {
			confirming = false;
			showMessage(u.GameBase.mySeat, 2, "还没轮到我", "出牌！", null);
			return;
		}
		if (!Rules.getInstance().isValid(vector)) {
			showMessage(u.GameBase.mySeat, 2, "出牌不符合", "规则,请重选！", null);
			return;
		}
		Trick trick = new Trick(vector, false);
		// No trick yet means this seat leads, so passing is refused. On the first stage, a full
		// 13-card hand must satisfy Rules.containsDiamondThree.
		if (tricks.isEmpty()) {
			if (vector.size() == 0) {
				showMessage(u.GameBase.mySeat, 2, "首家必须出牌", "不能通过！", null);
				return;
			}
			if (firstStage && cardsInHand[u.GameBase.mySeat] == 13
					&& !Rules.getInstance().containsDiamondThree(trick.cards)) {
				showMessage(u.GameBase.mySeat, 3, "第一盘先出牌", "必须含方块3", "请重新选牌");
				return;
			}
		}
		else {
			Trick lead = lastTrick();
			if (vector.size() == 0) {
				// Passing is refused when the next seat holds one card, the lead is a single, and
				// the local highest card compares above it.
				int nextSeat = u.GameBase.nextSeat(u.GameBase.mySeat);
				if (cardsInHand[nextSeat] == 1 && lead.cardCount() == 1
						&& ((Card) myCards.lastElement()).compareTo((Card) lead.cards.firstElement()) > 0) {
					showMessage(u.GameBase.mySeat, 3, "请重新选牌!", "下家只剩一张牌", "你必须出最大牌");
					return;
				}
				// The first pass request only opens the confirm dialog. The second one, made with
				// confirming already true, sends the pass if confirmIndex is 0.
				if (!confirming) {
					confirming = true;
					confirmIndex = 0;
					u.GameBase.repaint();
					return;
				}
				confirming = false;
				if (confirmIndex == 0) {
					sendPlay(trick);
				}
				return;
			}
			Trick first;
			// A follow must hold as many cards as the trick that opened the round.
			if ((first = (Trick) tricks.firstElement()).cardCount() != vector.size()) {
				showMessage(u.GameBase.mySeat, 2, "出牌张数错误", "需要出" + first.cardCount() + "张", null);
				return;
			}
			// isSmaller(lead, play) being true means the play does not beat the lead.
			if (Rules.getInstance().isSmaller(lead.cards, trick.cards)) {
				showMessage(u.GameBase.mySeat, 2, "您出牌太小", "请重新选牌！", null);
				return;
			}
		}
		// This also applies when leading. A single card played while the next seat holds one card
		// must be the highest card in hand.
		int nextSeat = u.GameBase.nextSeat(u.GameBase.mySeat);
		if (vector.size() == 1 && cardsInHand[nextSeat] == 1) {
			Card last = (Card) myCards.lastElement();
			if (!vector.firstElement().equals(last)) {
				showMessage(u.GameBase.mySeat, 3, "请重新选牌!", "下家只剩一张牌", "你必须出最大牌");
				return;
			}
		}
		sendPlay(trick);
	}

	/**
	 * Builds "616&mycount=N&count=K" and, for a non-empty trick, "&cards=" followed by each code
	 * and ';'. mycount is the hand size before removal, because the cards leave myCards only when
	 * the server echoes 616. The trick waits in playedTricks so it stays visible. currentTurn goes
	 * to -1 so no further play is accepted, and countdown becomes 5.
	 */
	public final void sendPlay(Trick trick) {
		u.Display.setMode(0);
		StringBuffer buffer;
		(buffer = new StringBuffer()).append(616);
		buffer.append("&mycount=" + myCards.size());
		buffer.append("&count=");
		buffer.append(trick.cardCount());
		if (trick.cardCount() > 0) {
			buffer.append("&cards=");
			for (int i = 0; i < trick.cardCount(); i++) {
				buffer.append(((Card) trick.cards.elementAt(i)).code());
				buffer.append(";");
			}
		}
		playedTricks.addElement(trick);
		selectedRow = 0;
		selectedCol = 0;
		u.GameBase.currentTurn = -1;
		u.GameBase.countdown = 5;
		countdownStart = u.GameBase.countdown;
		justPlayed = true;
		u.Display.getInstance().send(buffer.toString());
		u.GameBase.repaint();
	}

	/**
	 * removeElement drops only the first equal element for each card in toRemove.
	 */
	public final void removeCards(Vector vector, Vector toRemove) {
		for (int i = 0; i < toRemove.size(); i++) {
			vector.removeElement(toRemove.elementAt(i));
		}
	}

	/**
	 * Keeps hand order, so the selection is ascending as well.
	 */
	public final Vector getSelectedCards() {
		Vector vector = new Vector();
		for (int i = 0; i < myCards.size(); i++) {
			Card card;
			if ((card = (Card) myCards.elementAt(i)).selected) {
				vector.addElement(card);
			}
		}
		return vector;
	}

	/**
	 * With the pass dialog open, right and left both switch between the two buttons. Otherwise the
	 * cursor wraps within the current row.
	 */
	final void moveRight() {
		if (confirming) {
			if (confirmIndex == 0) {
				confirmIndex = 1;
			}
			else {
				confirmIndex = 0;
			}
		}
		else {
			selectedCol++;
			if (selectedCol >= rowCardCount()) {
				selectedCol = 0;
			}
		}
		u.GameBase.repaint();
	}

	final void moveLeft() {
		if (confirming) {
			if (confirmIndex == 0) {
				confirmIndex = 1;
			}
			else {
				confirmIndex = 0;
			}
		}
		else {
			selectedCol--;
			if (selectedCol < 0) {
				selectedCol = rowCardCount() - 1;
			}
		}
		u.GameBase.repaint();
	}

	/**
	 * Example: 13 cards at 7 per row give 2 rows. Row 0 holds 7 and the last row holds 13 - 7 = 6.
	 */
	public final int rowCardCount() {
		int rows = rowCount();
		if (selectedRow < rows - 1) {
			return cardsPerRow;
		}
		return myCards.size() - (rows - 1) * cardsPerRow;
	}

	/**
	 * Variables
	 */
	int cardWidth;

	int cardHeight;

	public Image cardsImage;

	public int selectedRow = 0;

	public int selectedCol = 0;

	int playBtnY;

	Image playImage;

	int playImageHeight;

	int playImageWidth;

	/**
	 * The local player's sent plays that the server has not yet echoed. Any incoming 616 clears
	 * them.
	 */
	Vector playedTricks;

	/**
	 * True while the pass dialog is open. In that state touch input goes to onConfirmClick, and
	 * the arrows switch buttons.
	 */
	boolean confirming = false;

	/**
	 * 0 selects the pass button and 1 the cancel button of the dialog.
	 */
	int confirmIndex = 0;

	Image confirmImage;

	int confirmWidth;

	int confirmHeight;

	Image passImage;

	public Vector myCards = new Vector();

	/**
	 * Plays of the current round. Index i belongs to seat (startSite + i) % 4, and a pass is a
	 * trick with no cards.
	 */
	public Vector tricks = new Vector();

	/**
	 * Cards left in each seat's hand, counted down as 616 messages arrive.
	 */
	public int[] cardsInHand = new int[4];

	public int dealer = -1;

	public int startSite = -1;

	static int messageTimer = 0;

	int cardSpacing = 13;

	int cardsPerRow = 7;

	/**
	 * The initializer runs while cardHeight is still 0, which gives 2. loadImages replaces the
	 * value.
	 */
	int rowSpacing = cardHeight + 2;

	/**
	 * True from sendPlay until the server echoes the local play. Meanwhile drawTable draws the
	 * pending copy from playedTricks and skips the local entry in tricks.
	 */
	boolean justPlayed;

	/**
	 * Turn length in ticks. Set from the deal message and used to restart countdown at each turn.
	 */
	public static int playDelay = 66;

	boolean firstStage = true;

	private final void onSelectKey(int keyCode, int action) {
		if (u.GameBase.gameState == 102) {
			toggleSelected();
			return;
		}
	}

	private final void onClearKey(int keyCode, int action) {
		if (u.GameBase.gameState == 102) {
			deselectAll();
			return;
		}
	}

	/**
	 * Stops at the first null card without repainting.
	 */
	private final void deselectAll() {
		for (int i = 0; i < myCards.size(); i++) {
			Card card;
			if ((card = (Card) myCards.elementAt(i)) == null) {
				return;
			}
			card.selected = false;
		}
		u.GameBase.repaint();
	}

	private final void toggleSelected() {
		Card card;
		if ((card = currentCard()) == null) {
			return;
		}
		if (card.selected) {
			card.selected = false;
		}
		else {
			card.selected = true;
		}
		u.GameBase.repaint();
	}

	/**
	 * Keys are ignored on the title screen (state -2).
	 */
	public final void onKeyPress(int keyCode, int action) {
		if (u.GameBase.gameState == -2) {
			return;
		}
		onKeyPressed(keyCode, action);
	}

	/**
	 * Drawing order sets what ends up on top. Hand, cursor and counts come after the table, the
	 * dialog after the play button, and the message box last. The play button is hidden while the
	 * dialog is open.
	 */
	public final void paint(Graphics graphics) {
		graphics.setColor(2716939);
		graphics.fillRect(0, 0, u.Display.width, u.Display.height);
		if (u.GameBase.gameState == -2) {
			drawTitle(graphics);
			return;
		}
		for (int i = 0; i < u.GameBase.playerCount; i++) {
			drawPlayer(graphics, i, 0);
		}
		if (u.Display.touchEnabled) {
			graphics.drawImage(u.GameBase.softKeyImage, u.GameBase.softKeyX, u.GameBase.softKeyY, Graphics.LEFT | Graphics.TOP);
		}
		if (u.GameBase.gameState == 102) {
			drawTable(graphics);
			drawCards(graphics);
			drawCursor(graphics);
			drawCounts(graphics);
			if (u.Display.touchEnabled && u.GameBase.currentTurn == u.GameBase.mySeat && !confirming) {
				graphics.drawImage(playImage, (u.Display.width - playImageWidth) / 2, playBtnY, 20);
			}
			if (confirming) {
				drawConfirm(graphics);
			}
			if (u.GameBase.messageLines >= 1 && messageTimer > 0) {
				drawPlayer(graphics, u.GameBase.mySeat, 1);
			}
		}
	}

	/**
	 * Draws a red double frame around the chosen button. The 38x16 rectangles at left+6 and
	 * left+54 are also the hit areas in onConfirmClick.
	 */
	final void drawConfirm(Graphics graphics) {
		int left = (u.Display.width - confirmWidth) / 2;
		int top = (u.Display.height - confirmHeight) / 2;
		graphics.drawImage(confirmImage, left, top, 20);
		graphics.setColor(255, 0, 0);
		if (confirmIndex == 0) {
			graphics.drawRect(left + 6, top + 20, 38, 16);
			graphics.drawRect(left + 6 + 1, top + 20 + 1, 36, 14);
		}
		else {
			graphics.drawRect(left + 54, top + 20, 38, 16);
			graphics.drawRect(left + 54 + 1, top + 20 + 1, 36, 14);
		}
	}

	/**
	 * Shows at most the last four plays, each at its seat's side. The local seat is above the
	 * hand, the seat of the same parity at the top, the next seat at the right and the previous
	 * seat at the left. The seat whose turn it is gets no trick drawn, and neither does the local
	 * seat while justPlayed is set.
	 */
	private final void drawTable(Graphics graphics) {
		if (startSite < 0) {
			return;
		}
		int x = 10;
		int y = 10;
		int from;
		// Example: with 6 tricks, drawing starts at index 2.
		if ((from = tricks.size() - 4) < 0) {
			from = 0;
		}
		for (int i = from; i < tricks.size(); i++) {
			Trick trick;
			if ((trick = (Trick) tricks.elementAt(i)) != null) {
				int width = (trick.cards.size() + 1) * cardSpacing;
				int seat;
				if ((seat = (startSite + i) % 4) == u.GameBase.mySeat) {
					x = (u.Display.width - width) / 2;
					y = u.Display.height - u.GameBase.avatarHeight - (rowCount() + 1) * rowSpacing - 3;
					if (u.Display.touchEnabled) {
						y -= u.GameBase.softKeyHeight;
					}
				}
				if (seat % 2 == u.GameBase.mySeat % 2 && seat != u.GameBase.mySeat) {
					x = (u.Display.width - width) / 2;
					y = u.GameBase.avatarHeight + 2;
				}
				if (u.GameBase.nextSeat(u.GameBase.mySeat) == seat) {
					x = u.Display.width - width - 5;
					y = u.Display.height / 2 - u.GameBase.avatarHeight - 8;
				}
				if (u.GameBase.nextSeat(seat) == u.GameBase.mySeat) {
					x = 2;
					y = (u.Display.height - u.GameBase.avatarHeight) / 2 + u.GameBase.avatarHeight;
				}
				if ((!justPlayed || seat != u.GameBase.mySeat) && seat != u.GameBase.currentTurn) {
					drawTrick(graphics, trick, x, y);
				}
			}
		}
		// Sent but not yet echoed plays are drawn at the local seat's spot.
		for (int i = 0; i < playedTricks.size(); i++) {
			Trick trick = (Trick) playedTricks.elementAt(i);
			int px = (u.Display.width - (trick.cards.size() + 1) * cardSpacing) / 2;
			int py = u.Display.height - u.GameBase.avatarHeight - 2 - rowSpacing * rowCount();
			if (u.Display.touchEnabled) {
				py -= u.GameBase.softKeyHeight;
			}
			drawTrick(graphics, trick, px, py);
		}
	}

	/**
	 * A trick with no cards draws the pass image. x moves one spacing before each card, so the
	 * first card lands at x + cardSpacing. Two five-card sequences, ranks 3,4,5,14,15 and
	 * 3,4,5,6,15, are rotated so that their rank-14 and rank-15 cards are drawn first.
	 */
	final void drawTrick(Graphics graphics, Trick trick, int x, int y) {
		if (trick.cardCount() == 0) {
			graphics.drawImage(passImage, x, y, 20);
			return;
		}
		if (trick.cardCount() == 5) {
			if (((Card) trick.cards.elementAt(0)).rank == 3 && ((Card) trick.cards.elementAt(1)).rank == 4
					&& ((Card) trick.cards.elementAt(2)).rank == 5 && ((Card) trick.cards.elementAt(3)).rank == 14
					&& ((Card) trick.cards.elementAt(4)).rank == 15) {
				for (int i = 3; i < 5; i++) {
					x += cardSpacing;
					drawCard((Card) trick.cards.elementAt(i), graphics, x, y);
				}
				for (int i = 0; i < 3; i++) {
					x += cardSpacing;
					drawCard((Card) trick.cards.elementAt(i), graphics, x, y);
				}
				return;
			}
			if (((Card) trick.cards.elementAt(0)).rank == 3 && ((Card) trick.cards.elementAt(1)).rank == 4
					&& ((Card) trick.cards.elementAt(2)).rank == 5 && ((Card) trick.cards.elementAt(3)).rank == 6
					&& ((Card) trick.cards.elementAt(4)).rank == 15) {
				for (int i = 4; i < 5; i++) {
					x += cardSpacing;
					drawCard((Card) trick.cards.elementAt(i), graphics, x, y);
				}
				for (int i = 0; i < 4; i++) {
					x += cardSpacing;
					drawCard((Card) trick.cards.elementAt(i), graphics, x, y);
				}
				return;
			}
		}
		for (int i = 0; i < trick.cardCount(); i++) {
			x += cardSpacing;
			drawCard((Card) trick.cards.elementAt(i), graphics, x, y);
		}
	}

	/**
	 * The blue frame uses the full card size, even for overlapped cards.
	 */
	private final void drawCursor(Graphics graphics) {
		graphics.setColor(0, 0, 255);
		Card card;
		if ((card = currentCard()) != null) {
			int index = selectedRow * cardsPerRow + selectedCol;
			drawCardBox(card, graphics, columnX(index), rowY(index), cardWidth, cardHeight);
		}
	}

	/**
	 * A selected card is framed 5 pixels higher, matching the lift in drawCard.
	 */
	public final void drawCardBox(Card card, Graphics graphics, int x, int y, int w, int h) {
		if (card.selected) {
			graphics.drawRect(x, y - 5, w, h);
			graphics.drawRect(x - 1, y - 5 - 1, w + 2, h + 2);
			return;
		}
		graphics.drawRect(x, y, w, h);
		graphics.drawRect(x - 1, y - 1, w + 2, h + 2);
	}

	/**
	 * Index is row * cardsPerRow + column. Returns null for an empty hand, an index out of range,
	 * or any exception.
	 */
	private final Card currentCard() {
		try {
			if (myCards.size() == 0) {
				return null;
			}
			int index;
			if ((index = selectedRow * cardsPerRow + selectedCol) > myCards.size() - 1 || index < 0) {
				return null;
			}
			return (Card) myCards.elementAt(index);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Draws exactly two red digits 9 pixels apart, using '0' as the tens digit below 10. So 7
	 * shows as 07 and 42 as 42. For a negative value the character after the sign is used, so -3
	 * shows as 03.
	 */
	private final void drawNumber(Graphics graphics, int value, int x, int y) {
		if (u.GameBase.gameState != 102) {
			return;
		}
		char tens = '0';
		String s = Integer.toString(value);
		char ones;
		if (value >= 10) {
			tens = s.charAt(0);
			ones = s.charAt(1);
		}
		else if (value >= 0) {
			ones = s.charAt(0);
		}
		else {
			ones = s.charAt(1);
		}
		u.GameBase.drawDigit(tens, x, y, 7, 13, 0xff0000, true, true, graphics);
		u.GameBase.drawDigit(ones, x + 9, y, 7, 13, 0xff0000, true, true, graphics);
	}

	/**
	 * Ceiling division: 13 cards at 7 per row gives 2 rows, and an empty hand gives 0.
	 */
	public final int rowCount() {
		int rows = myCards.size() / cardsPerRow;
		if (myCards.size() % cardsPerRow > 0) {
			rows++;
		}
		return rows;
	}

	private final void drawCards(Graphics graphics) {
		try {
			for (int i = 0; i < myCards.size(); i++) {
				Card card;
				if ((card = (Card) myCards.elementAt(i)) != null) {
					drawCard(card, graphics, columnX(i), rowY(i));
				}
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Maps a card to its cell in the sheet, with row = suit. Rank 14 goes to column 0, rank 15 to
	 * column 1, and any other rank r to column r-1. Example: suit 2, rank 3 gives 2*13 + 2 = 28.
	 */
	public final int cardIndex(Card card) {
		int rank;
		if ((rank = card.rank) == 14) {
			rank = 0;
		}
		else if (rank == 15) {
			rank = 1;
		}
		else {
			rank--;
		}
		return card.suit * 13 + rank;
	}

	public final void drawCard(Card card, Graphics graphics, int x, int y) {
		if (card == null) {
			return;
		}
		try {
			int index = cardIndex(card);
			if (card.selected) {
				y -= 5;
			}
			// The sprite grid is 13 columns wide and as many rows as the sheet height holds cards,
			// so index 28 is column 2 of row 2.
			int rows = cardsImage.getHeight() / cardHeight;
			u.GameBase.drawSprite(graphics, cardsImage.getWidth(), cardsImage.getHeight(), cardsImage, x, y, 13, rows,
					index % 13, index / 13);
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * messageTimer drops on every tick before any check. Countdown is not decremented here. When
	 * it reads 0 on the local turn, autoPlay plays for the player.
	 */
	public final void onTick() {
		messageTimer--;
		if (u.GameBase.gameState < 0) {
			return;
		}
		if (u.GameBase.countdown < 0) {
			return;
		}
		if (u.GameBase.gameState == 102) {
			if (u.GameBase.countdown == 0 && u.GameBase.currentTurn == u.GameBase.mySeat) {
				autoPlay();
			}
			u.GameBase.repaint();
		}
	}

	/**
	 * Calls sendPlay directly, skipping the checks in playCards. A leader with a full first-stage
	 * hand plays a card built from the code "33", and any other leader plays its highest card. A
	 * follower passes unless the lead is a single and either the next seat or this hand holds one
	 * card. In that case it plays its highest card when isSmaller, with playCards' argument order,
	 * rates that card above the lead.
	 */
	final void autoPlay() {
		Vector vector = new Vector();
		if (tricks.isEmpty()) {
			if (firstStage && cardsInHand[u.GameBase.mySeat] == 13) {
				vector.addElement(new Card("33"));
			}
			else {
				vector.addElement(myCards.lastElement());
			}
			confirming = false;
			sendPlay(new Trick(vector, false));
			return;
		}
		Trick lead = lastTrick();
		int nextSeat = u.GameBase.nextSeat(u.GameBase.mySeat);
		if (lead != null && lead.cardCount() == 1 && (cardsInHand[nextSeat] == 1 || myCards.size() == 1)) {
			Vector highest;
			(highest = new Vector()).addElement(myCards.lastElement());
			if (Rules.getInstance().isSmaller(highest, lead.cards)) {
				vector.addElement(myCards.lastElement());
			}
			highest.removeAllElements();
		}
		confirming = false;
		sendPlay(new Trick(vector, false));
	}

	/**
	 * Applies one seat's play. It clears pending plays, stops the countdown, and for the local
	 * seat removes the played cards from myCards. Thread.sleep pauses the calling thread so the
	 * play stays visible before the turn moves on.
	 */
	private final void onPlayMessage(Message msg) {
		playedTricks.removeAllElements();
		u.GameBase.countdown = -1;
		countdownStart = u.GameBase.countdown;
		u.Display.setMode(0);
		int seat = Integer.parseInt(msg.getString("idx"));
		Vector vector = u.GameBase.split(msg.getString("cards"), ';');
		Trick trick = new Trick(vector, true);
		if (seat == u.GameBase.mySeat) {
			justPlayed = false;
			tricks.addElement(trick);
			cardsInHand[u.GameBase.mySeat] -= trick.cardCount();
			removeCards(myCards, trick.cards);
		}
		else if (seat != u.GameBase.mySeat) {
			tricks.addElement(new Trick(vector, true));
			cardsInHand[seat] -= trick.cardCount();
		}
		// Both flags can be set together. The trackEnd block then runs before the stageEnd block,
		// and the stageEnd block clears everything the trackEnd block set.
		boolean trackEnd = msg.getString("isTrackEnd").equals("1");
		boolean stageEnd = msg.getString("isStageEnd").equals("1");
		if (!trackEnd && !stageEnd) {
			u.GameBase.repaint();
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
			}
			u.GameBase.currentTurn = u.GameBase.nextSeat(seat);
			u.GameBase.countdown = playDelay;
			countdownStart = u.GameBase.countdown;
			u.GameBase.repaint();
			return;
		}
		if (trackEnd) {
			u.GameBase.currentTurn = -1;
			u.GameBase.repaint();
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
			}
			// The server names the seat that leads the next round. Clearing tricks makes that seat
			// a leader again in playCards.
			startSite = Integer.parseInt(msg.getString("firstsite"));
			u.GameBase.currentTurn = startSite;
			tricks.removeAllElements();
			u.GameBase.countdown = playDelay;
			countdownStart = u.GameBase.countdown;
		}
		if (stageEnd) {
			u.GameBase.currentTurn = -1;
			startSite = -1;
			dealer = -1;
			u.GameBase.countdown = -1;
			countdownStart = u.GameBase.countdown;
			u.GameBase.repaint();
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
			}
			tricks.removeAllElements();
			// applyResult receives the message, and state -4 ends play input and drawing, since
			// those check for 102.
			u.GameBase.applyResult(msg);
			u.GameBase.gameState = -4;
		}
		u.GameBase.repaint();
	}

	/**
	 * mode 0 draws the avatar only, mode 1 only the local message box, and mode 2 both. The box is
	 * the widest line plus 4 wide and lines times font height plus 4 high. Seats are placed
	 * relative to mySeat: own at bottom above the hand, +1 at right, +2 at top, -1 at left. The
	 * avatar width is an eighth of avatarImageWidth.
	 */
	public final void drawPlayer(Graphics graphics, int seat, int mode) {
		if (seat < 0) {
			return;
		}
		if (u.GameBase.playerIds[seat] < 0) {
			return;
		}
		int seatX = 0;
		int seatY = 0;
		int boxX = 0;
		int width = 0;
		int boxY = 0;
		int height = 0;
		if (u.GameBase.messageLines > 0) {
			int stringWidth = graphics.getFont().stringWidth(u.GameBase.messageLine1);
			if (u.GameBase.messageLine2 != null) {
				stringWidth = Math.max(graphics.getFont().stringWidth(u.GameBase.messageLine2), stringWidth);
			}
			if (u.GameBase.messageLine3 != null) {
				stringWidth = Math.max(graphics.getFont().stringWidth(u.GameBase.messageLine3), stringWidth);
			}
			width = stringWidth + 4;
			height = graphics.getFont().getHeight() * u.GameBase.messageLines + 4;
		}
		if (seat == u.GameBase.mySeat) {
			seatX = (u.Display.width - u.GameBase.avatarImageWidth / 8) / 2;
			seatY = u.Display.height - u.GameBase.avatarHeight - 2;
			boxX = (u.Display.width - width) / 2;
			if (u.GameBase.gameState == 102) {
				seatY -= rowSpacing * rowCount();
			}
			if (u.Display.touchEnabled) {
				seatY -= u.GameBase.softKeyHeight;
			}
			boxY = seatY - height;
		}
		else if (seat == (u.GameBase.mySeat + 1) % u.GameBase.playerCount) {
			seatX = u.Display.width - u.GameBase.avatarImageWidth / 8;
			seatY = (u.Display.height - u.GameBase.avatarHeight) / 2;
			boxX = seatX - width - 2;
			boxY = seatY;
		}
		else if (seat == (u.GameBase.mySeat + 2) % u.GameBase.playerCount) {
			seatX = (u.Display.width - u.GameBase.avatarImageWidth / 8) / 2;
			seatY = 0;
			boxX = (u.Display.width - width) / 2;
			boxY = 0 + u.GameBase.avatarHeight + 2;
		}
		else if (seat == (u.GameBase.mySeat - 1 + u.GameBase.playerCount) % u.GameBase.playerCount) {
			seatX = 0;
			seatY = (u.Display.height - u.GameBase.avatarHeight) / 2;
			boxX = 0 + u.GameBase.avatarImageWidth / 8 + 2;
			boxY = seatY;
		}
		if (mode != 1) {
			u.GameBase.drawAvatar(graphics, seat, seatX, seatY);
		}
		if (mode != 0 && u.GameBase.messageLines > 0 && messageTimer >= 0 && seat == u.GameBase.mySeat) {
			u.GameBase.drawBox(graphics, boxX, boxY, width, height);
			graphics.setColor(0);
			int tx = boxX + 2;
			int ty = boxY + 2;
			if (u.GameBase.messageLines > 0 && u.GameBase.messageLine1 != null) {
				graphics.drawString(u.GameBase.messageLine1, tx, ty, 20);
				ty += graphics.getFont().getHeight();
			}
			if (u.GameBase.messageLines > 1 && u.GameBase.messageLine2 != null) {
				graphics.drawString(u.GameBase.messageLine2, tx, ty, 20);
				ty += graphics.getFont().getHeight();
			}
			if (u.GameBase.messageLines > 2 && u.GameBase.messageLine3 != null) {
				graphics.drawString(u.GameBase.messageLine3, tx, ty, 20);
			}
			return;
		}
	}

	/**
	 * Other seats with 50 cards or fewer show "[n]" beside their avatar, plus the countdown when
	 * it is their turn. The else branch covers the local seat and any count above 50, and draws
	 * only the countdown above the hand.
	 */
	final void drawCounts(Graphics graphics) {
		if (u.GameBase.gameState != 102) {
			return;
		}
		for (int seat = 0; seat < cardsInHand.length; seat++) {
			int count = cardsInHand[seat];
			if (seat != u.GameBase.mySeat && count <= 50) {
				graphics.setColor(255, 0, 0);
				String s = "[" + count + "]";
				if (u.GameBase.nextSeat(u.GameBase.mySeat) == seat) {
					int x = u.Display.width - u.GameBase.avatarImageWidth / 8 - graphics.getFont().stringWidth(s);
					int y = (u.Display.height - u.GameBase.avatarHeight) / 2;
					graphics.drawString(s, x, y, 20);
					if (u.GameBase.currentTurn == seat) {
						drawNumber(graphics, u.GameBase.countdown, u.Display.width - 2
								- graphics.getFont().stringWidth("00"), y - u.GameBase.digitHeight);
					}
				}
				else if (u.GameBase.nextSeat(seat) == u.GameBase.mySeat) {
					int x = u.GameBase.avatarImageWidth / 8;
					int y = (u.Display.height - u.GameBase.avatarHeight) / 2;
					graphics.drawString(s, x, y, 20);
					if (u.GameBase.currentTurn == seat) {
						drawNumber(graphics, u.GameBase.countdown, 1, y - u.GameBase.digitHeight);
					}
				}
				else {
					int x = (u.Display.width - u.GameBase.avatarImageWidth / 8) / 2 + u.GameBase.avatarImageWidth / 8;
					graphics.drawString(s, x, 1, 20);
					if (u.GameBase.currentTurn == seat) {
						drawNumber(graphics, u.GameBase.countdown, x - u.GameBase.avatarImageWidth / 8 - u.GameBase.digitHeight - 5, 1);
					}
				}
			}
			else {
				int x = (u.Display.width - u.GameBase.avatarImageWidth / 8) / 2 - graphics.getFont().stringWidth("00");
				int y = u.Display.height - u.GameBase.digitHeight - 2;
				if (u.GameBase.gameState == 102) {
					y -= rowSpacing * rowCount();
				}
				if (u.Display.touchEnabled) {
					y -= u.GameBase.softKeyHeight;
				}
				if (u.GameBase.currentTurn == seat) {
					drawNumber(graphics, u.GameBase.countdown, x - 5, y);
				}
			}
		}
	}

	/**
	 * Title screen: statusText in a centered box, with each avatar drawn in mode 2.
	 */
	final void drawTitle(Graphics graphics) {
		int w = graphics.getFont().stringWidth(u.GameBase.statusText) + 4;
		int h = graphics.getFont().getHeight() + 4;
		int x = (u.Display.width - w) / 2;
		int y = (u.Display.height - h) / 2;
		u.GameBase.drawBox(graphics, x, y, w, h);
		graphics.setColor(0);
		graphics.drawString(u.GameBase.statusText, x + 2, y + 2, 20);
		if (u.Display.touchEnabled) {
			graphics.drawImage(u.GameBase.softKeyImage, u.GameBase.softKeyX, u.GameBase.softKeyY, 20);
		}
		for (int seat = 0; seat < u.GameBase.playerCount; seat++) {
			drawPlayer(graphics, seat, 2);
		}
	}

	/**
	 * Rebuilds the table from message 25. The remaining time is playDelay minus the time already
	 * used, so 66 with 20 used gives 46. The hand is re-sorted, and currTricks holds ','-separated
	 * tricks of ';'-separated codes. Hand counts are read from CardsCountInHand0 through
	 * CardsCountInHand3.
	 */
	private final void onSync(Message msg) {
		startSite = msg.getInt("FirstSite");
		dealer = msg.getInt("ZhuangJia_Idx");
		u.GameBase.gameState = msg.getInt("CurClientState");
		u.GameBase.currentTurn = msg.getInt("CurwhosTurn");
		firstStage = "1".equals(msg.getString("isFirstStage"));
		int usedTime = msg.getInt("CurwhosTurnUseTime");
		u.GameBase.countdown = playDelay - usedTime;
		countdownStart = u.GameBase.countdown;
		u.GameBase.mySeat = msg.getInt("myTurn");
		int cardCount = msg.getInt("myCardsCount");
		myCards.removeAllElements();
		String[] ss = new String[cardCount];
		splitCards(msg.getString("myCards"), ss, cardCount);
		for (int i = 0; i < ss.length; i++) {
			Card card = new Card(ss[i]);
			insertSorted(myCards, card);
		}
		tricks.removeAllElements();
		if (msg.getInt("currTricksCount") > 0) {
			Vector vector = u.GameBase.split(msg.getString("currTricks"), ',');
			for (int i = 0; i < vector.size(); i++) {
				Vector codes = u.GameBase.split((String) vector.elementAt(i), ';');
				tricks.addElement(new Trick(codes, true));
			}
		}
		for (int i = 0; i < cardsInHand.length; i++) {
			cardsInHand[i] = msg.getInt("CardsCountInHand" + i);
		}
		u.GameBase.repaint();
	}

	/**
	 * Only types 616 (a seat's play) and 25 (full sync) are handled. Others are ignored.
	 */
	public final void onMessage(Message msg) {
		switch (msg.getType()) {
		case 616:
			onPlayMessage(msg);
			break;
		case 25:
			onSync(msg);
			break;
		}
	}

	/**
	 * After this, start() must run again before painting, since every image is gone.
	 */
	public final void release() {
		cardsImage = null;
		playImage = null;
		confirmImage = null;
		passImage = null;
	}

	/**
	 * Returns 0 on the own turn or when no seat has the turn. Otherwise it returns the sum of all
	 * hand counts once countdown has fallen at least 10 below its last reset value.
	 */
	public final int getIdlePenalty() {
		// Example: countdownStart 66 and countdown 56 differ by 10, so four hands of 13 return 52.
		if (u.GameBase.currentTurn == -1 || u.GameBase.currentTurn == u.GameBase.mySeat) {
			return 0;
		}
		if (countdownStart - u.GameBase.countdown >= 10) {
			int total = 0;
			if (cardsInHand != null) {
				for (int i = 0; i < cardsInHand.length; i++) {
					total += cardsInHand[i];
				}
			}
			return total;
		}
		return 0;
	}
}
