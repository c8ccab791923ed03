/*
 * Tests the four-seat card table by feeding it server messages and key, tap and tick events
 * through one shared TestHost. It then reads back the table's fields, the static GameBase state
 * and the lines the client sends. Every test opens with a deal (message 21) or a restore (message
 * 25), so it does not lean on state left by earlier tests. Helpers pick cards by moving the
 * cursor, fire the play key and compare the hint lines shown when a play is refused. Sent plays
 * only leave the hand when the server's 616 echo comes back.
 */
package game.cards2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import game.cards.Card;
import game.cards.Trick;
import u.Display;
import u.GameBase;
import u.TestHost;

/**
 * CardTable's jobs, driven through u.GameMIDlet as the framework drives them. Seat 0 is mine; the
 * hand below sorts to 33,14,04,15,26,37,08,19,210,311,012,113,015 (one row of cards).
 */
public class CardTableTest {
	/**
	 * Codes are a suit digit then a rank; the deal sorts them so column 0 is 33 and column 12 is
	 * 015, and the column numbers used by the tests index that sorted order (for example 1 is 14
	 * and 3 is 15).
	 */
	static final String HAND = "015;04;14;15;26;37;08;19;210;311;012;113;33";
	/**
	 * Started once for the class and shared by every test, together with the game it hosts.
	 */
	static TestHost host;
	static CardTable t;

	@BeforeClass
	public static void startHost() throws Exception {
		host = TestHost.start("game.cards2.CardTable");
		t = (CardTable) host.game();
		// Seats me at index 0 of four players; later messages address seats by these indices.
		host.receive("20&seat=0&count=4&ids=1;2;3;4&names=a;b;c;d");
	}

	static void deal() {
		// ChuPaiMaxDelay sets both the countdown and the static CardTable.cardDelay; zhuang=0
		// makes me the dealer who leads, and isFirstStage=1 marks the first round.
		host.receive("21&myTurn=0&ChuPaiMaxDelay=30&PaiList=" + HAND + "&zhuang=0&isFirstStage=1");
	}

	/** Message 25: my hand HAND, the trick so far, its lead seat, the turn, the counts of seats 1-3. */
	static void restore(String tricks, int first, int turn, int stage, int c1, int c2, int c3) {
		// currTricksCount is 1 for one nonempty trick and 0 for none; CurwhosTurnUseTime=20 is
		// taken off cardDelay to give the countdown.
		host.receive("25&FirstSite=" + first + "&ZhuangJia_Idx=0&CurClientState=102&CurwhosTurn=" + turn
			+ "&isFirstStage=" + stage + "&CurwhosTurnUseTime=20&myTurn=0&myCardsCount=13&myCards=" + HAND
			+ "&currTricksCount=" + (tricks.length() > 0 ? 1 : 0) + "&currTricks=" + tricks
			+ "&CardsCountInHand0=13&CardsCountInHand1=" + c1 + "&CardsCountInHand2=" + c2 + "&CardsCountInHand3=" + c3);
	}

	/** Clears the selection ('3'), then moves the cursor to each card and toggles it ('1'). */
	static void pick(int[] cards) {
		host.key('3');
		for (int i = 0; i < cards.length; i++) {
			// The cursor wraps from column 12 to 0, so this reaches any column 0..12; an index
			// outside that range never matches. A repeated index toggles its card off again.
			while (t.cursorCol != cards[i]) {
				host.key(host.keyOf(Canvas.RIGHT));
			}
			host.key('1');
		}
	}

	static void fire() {
		host.key(host.keyOf(Canvas.FIRE));
	}

	static Card card(int i) {
		return (Card) t.myCards.elementAt(i);
	}

	/** Plays the picked cards and checks the hint shown in place of a play. */
	static void refused(int[] cards, String line1, String line2) {
		pick(cards);
		fire();
		assertEquals(line1, GameBase.messageLine1);
		// A null line2 skips the second-line check.
		if (line2 != null) {
			assertEquals(line2, GameBase.messageLine2);
		}
	}

	@Test
	public void dealSortsTheHandAndStartsTheDealersTurn() {
		deal();
		assertEquals(102, GameBase.gameState);
		assertEquals(13, t.myCards.size());
		assertEquals("33", card(0).code());
		assertEquals("015", card(12).code());
		assertEquals(0, GameBase.currentTurn);
		assertEquals(0, t.firstSite);
		assertEquals(30, GameBase.countdown);
		assertEquals(30, CardTable.cardDelay);
		assertNotNull(host.paint());
	}

	@Test
	public void keysMoveTheCursorToggleAndClear() {
		deal();
		host.key(host.keyOf(Canvas.LEFT));
		// LEFT from column 0 wraps to 12, and RIGHT from 12 wraps back to 0.
		assertEquals(12, t.cursorCol);
		host.key(host.keyOf(Canvas.RIGHT));
		assertEquals(0, t.cursorCol);
		host.key(host.keyOf(Canvas.DOWN));
		// The hand is one row, so DOWN leaves the row at 0.
		assertEquals(0, t.cursorRow);
		host.key('1');
		assertTrue(card(0).selected);
		host.key(host.keyOf(Canvas.RIGHT));
		host.key('1');
		assertTrue(card(1).selected);
		host.key('1');
		assertFalse(card(1).selected);
		host.key('3');
		assertFalse(card(0).selected);
	}

	@Test
	public void tapTogglesTheCardUnderIt() {
		deal();
		// Lands 2 px inside the top of the card row at the screen's bottom, lifted above the
		// soft-key bar on touch screens; x = 2*cardSpacing+1 falls in card 2's strip.
		int y = Display.height - t.cardHeight + 2;
		if (Display.touchEnabled) {
			y -= GameBase.softKeyHeight + 2;
		}
		host.tap(2 * t.cardSpacing + 1, y);
		assertTrue(card(2).selected);
		assertEquals(2, t.cursorCol);
		// Still inside card 2, so the second tap deselects it.
		host.tap(2 * t.cardSpacing + 1, y - 5);
		assertFalse(card(2).selected);
	}

	@Test
	public void playSendsTheCardsAndTheEchoTakesThemFromTheHand() {
		deal();
		pick(new int[] { 0 });
		fire();
		// My count before the play, the card count, then each code followed by ';'.
		assertEquals("616&mycount=13&count=1&cards=33;", host.clientLine());
		// The turn stays at -1 until the server echoes the play.
		assertEquals(-1, GameBase.currentTurn);
		assertEquals(1, t.myPlays.size());
		// The echo for seat 0 removes the cards, passes the turn to seat 1 and restarts the
		// countdown from cardDelay.
		host.receive("616&idx=0&cards=33;&isTrackEnd=0&isStageEnd=0");
		assertEquals(12, t.myCards.size());
		assertEquals(12, t.cardsInHand[0]);
		assertEquals(0, t.myPlays.size());
		assertEquals(1, GameBase.currentTurn);
		assertEquals(30, GameBase.countdown);
	}

	@Test
	public void leadRefusals() {
		restore("", 0, 1, 1, 13, 13, 13);
		refused(new int[] { 0 }, "还没轮到我", null);
		restore("", 0, 0, 1, 13, 13, 13);
		// Columns 1 and 3 are 14 and 15, two cards of different ranks that form no combination.
		refused(new int[] { 1, 3 }, "出牌不符合", null);
		refused(new int[0], "首家必须出牌", null);
		// A lone 14 is a valid single, but a first-round lead must contain 33.
		refused(new int[] { 1 }, "第一盘先出牌", "必须含方块3");
		assertNotNull(host.paint());
	}

	@Test
	public void followRefusalsNameTheReason() {
		restore("39", 3, 0, 0, 13, 13, 12);
		// Columns 1 and 2 are 14 and 04, a pair against the single 39.
		refused(new int[] { 1, 2 }, "出牌张数错误", "需要出1张");
		// 33 is a single, but its rank 3 is below 9.
		refused(new int[] { 0 }, "您出牌太小", null);
		// a straight against a flush: same count, lower kind
		restore("05;07;09;011;013", 3, 0, 0, 13, 13, 8);
		// Columns 0,1,3,4,5 are 33,14,15,26,37, a run 3..7, against five suit-0 cards.
		refused(new int[] { 0, 1, 3, 4, 5 }, "出牌类型不匹", null);
	}

	@Test
	public void nextSeatWithOneCardNeedsMyHighestSingle() {
		// c1=1 leaves seat 1, the next seat after mine, one card while the trick is a single.
		restore("39", 3, 0, 0, 1, 13, 12);
		refused(new int[0], "请重新选牌!", "下家只剩一张牌");
		// The pass is refused outright instead of opening the confirm dialog.
		assertFalse(t.selecting);
		// Column 8 is 210, which beats 39 but is not my highest rank.
		refused(new int[] { 8 }, "请重新选牌!", "下家只剩一张牌");
		pick(new int[] { 12 });
		fire();
		assertEquals("616&mycount=13&count=1&cards=015;", host.clientLine());
	}

	@Test
	public void nextSeatWithOneCardTakesASingleOfMyHighestRankInAnySuit() {
		host.receive("25&FirstSite=3&ZhuangJia_Idx=0&CurClientState=102&CurwhosTurn=0&isFirstStage=0"
			+ "&CurwhosTurnUseTime=20&myTurn=0&myCardsCount=3&myCards=35;215;015&currTricksCount=1&currTricks=39"
			+ "&CardsCountInHand0=3&CardsCountInHand1=1&CardsCountInHand2=13&CardsCountInHand3=12");
		// The hand sorts to 35,215,015, so column 1 is 215, whose rank 15 matches my highest.
		pick(new int[] { 1 });
		fire();
		assertEquals("616&mycount=3&count=1&cards=215;", host.clientLine());
		// a pass over a single of my highest rank opens the confirm dialog
		host.receive("25&FirstSite=3&ZhuangJia_Idx=0&CurClientState=102&CurwhosTurn=0&isFirstStage=0"
			+ "&CurwhosTurnUseTime=20&myTurn=0&myCardsCount=2&myCards=35;015&currTricksCount=1&currTricks=215"
			+ "&CardsCountInHand0=2&CardsCountInHand1=1&CardsCountInHand2=13&CardsCountInHand3=12");
		pick(new int[0]);
		fire();
		assertTrue(t.selecting);
	}

	@Test
	public void passThroughTheConfirmDialogByKeys() {
		restore("39", 3, 0, 0, 13, 13, 12);
		pick(new int[0]);
		fire();
		assertTrue(t.selecting);
		// Button 1 cancels: the dialog closes and the turn stays mine.
		host.key(host.keyOf(Canvas.RIGHT));
		assertEquals(1, t.buttonIndex);
		fire();
		assertFalse(t.selecting);
		assertEquals(0, GameBase.currentTurn);
		// Reopening the dialog resets the choice to button 0, the pass.
		fire();
		assertEquals(0, t.buttonIndex);
		assertNotNull(host.paint());
		fire();
		assertEquals("616&mycount=13&count=0", host.clientLine());
	}

	@Test
	public void passThroughTheConfirmDialogByPointer() {
		restore("39", 3, 0, 0, 13, 13, 12);
		pick(new int[0]);
		// The pointer path below needs touch input.
		assertTrue(Display.touchEnabled);
		// The play button is centred, playWidth wide at playY; the +2 offsets land inside it.
		int px = (Display.width - t.playWidth) / 2 + 2;
		host.tap(px, t.playY + 2);
		assertTrue(t.selecting);
		int x = (Display.width - t.confirmWidth) / 2;
		int y = (Display.height - t.confirmHeight) / 2;
		// The dialog is centred; the button at offset 54,20 cancels and the one at 6,20 passes.
		host.tap(x + 54 + 2, y + 20 + 2);
		assertFalse(t.selecting);
		host.tap(px, t.playY + 2);
		host.tap(x + 6 + 2, y + 20 + 2);
		assertEquals("616&mycount=13&count=0", host.clientLine());
	}

	@Test
	public void countdownRunOutPlaysForMe() {
		host.receive("21&myTurn=0&ChuPaiMaxDelay=2&PaiList=" + HAND + "&zhuang=0&isFirstStage=1");
		// With a delay of 2, two ticks run the countdown out, and a first-round lead auto-plays
		// 33.
		host.tick();
		host.tick();
		assertEquals("616&mycount=13&count=1&cards=33;", host.clientLine());
		// following with nothing forced: a pass
		restore("39", 3, 0, 0, 13, 13, 12);
		// Set to 1 so one tick runs it out, whatever the restore computed from cardDelay.
		GameBase.countdown = 1;
		host.tick();
		assertEquals("616&mycount=13&count=0", host.clientLine());
		// the next seat holds one card and the lead is a single: my highest single
		restore("39", 3, 0, 0, 1, 13, 12);
		GameBase.countdown = 1;
		host.tick();
		assertEquals("616&mycount=13&count=1&cards=015;", host.clientLine());
	}

	@Test
	public void othersPlayAndTheTurnMovesOn() {
		deal();
		host.receive("616&idx=0&cards=33;&isTrackEnd=0&isStageEnd=0");
		host.receive("616&idx=1&cards=34;&isTrackEnd=0&isStageEnd=0");
		// Each play, mine and seat 1's, adds one group to the table.
		assertEquals(2, t.playedGroups.size());
		assertEquals(12, t.cardsInHand[1]);
		assertEquals(2, GameBase.currentTurn);
		assertNotNull(host.paint());
	}

	@Test
	public void trickEndGivesTheLeadToFirstsite() {
		restore("39", 3, 2, 0, 13, 13, 12);
		// An empty cards list is seat 2's pass; isTrackEnd=1 clears the groups and firstsite takes
		// the lead.
		host.receive("616&idx=2&cards=&isTrackEnd=1&isStageEnd=0&firstsite=3");
		assertEquals(0, t.playedGroups.size());
		assertEquals(3, t.firstSite);
		assertEquals(3, GameBase.currentTurn);
		// The static cardDelay is compared rather than a literal, since the last deal of any
		// earlier test sets it.
		assertEquals(CardTable.cardDelay, GameBase.countdown);
	}

	@Test
	public void roundEndShowsTheResultThenGoesOn() {
		restore("39", 3, 0, 0, 13, 13, 12);
		int before = GameBase.playerScores[1];
		// score1 is added to seat 1's total, and isStageEnd moves the game to state -4.
		host.receive("616&idx=0&cards=015;&isTrackEnd=0&isStageEnd=1&score1=7");
		assertEquals(-4, GameBase.gameState);
		assertEquals(before + 7, GameBase.playerScores[1]);
		assertEquals(-1, GameBase.currentTurn);
		assertNotNull(host.paint());
		// Key '5' sends "21" for the next deal, empties the hand and sets state -2.
		host.key('5');
		assertEquals("21", host.clientLine());
		assertEquals(-2, GameBase.gameState);
		assertEquals(0, t.myCards.size());
		assertNotNull(host.paint());
	}

	@Test
	public void restoreRebuildsTheTable() {
		// currTricks splits on commas into three groups, the empty middle one a pass;
		// ZhuangJia_Idx sets the dealer and CardsCountInHand fills cardsInHand.
		host.receive("25&FirstSite=1&ZhuangJia_Idx=2&CurClientState=102&CurwhosTurn=0&isFirstStage=0"
			+ "&CurwhosTurnUseTime=20&myTurn=0&myCardsCount=3&myCards=35;210;015&currTricksCount=3"
			+ "&currTricks=34,,39&CardsCountInHand0=3&CardsCountInHand1=4&CardsCountInHand2=5&CardsCountInHand3=6");
		assertEquals(102, GameBase.gameState);
		assertEquals(3, t.myCards.size());
		assertEquals("015", card(2).code());
		assertEquals(3, t.playedGroups.size());
		assertEquals(0, ((Trick) t.playedGroups.elementAt(1)).cardCount());
		assertEquals(2, t.dealer);
		assertEquals(5, t.cardsInHand[2]);
		// CurwhosTurnUseTime=20 is subtracted from whatever cardDelay the last deal set.
		assertEquals(CardTable.cardDelay - 20, GameBase.countdown);
		assertNotNull(host.paint());
	}
}
