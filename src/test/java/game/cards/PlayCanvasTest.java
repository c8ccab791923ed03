/*
 * Drives the climbing game's table through a test host. Server lines go in through receive, keys,
 * taps, ticks and paints are simulated, and the lines the client sends are read back with
 * clientLine. The class-level setup seats the client at seat 0 of four.
 */
package game.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import u.GameBase;
import u.TestHost;

/** The climbing game's table, driven as the framework drives it. */
public class PlayCanvasTest {
	/** Sorted: 33 34 24 35 36 37 38 39 310 311 312 313 015 (index 0..12). */
	static final String HAND = "015;33;34;24;35;36;37;38;39;310;311;312;313;";

	static TestHost host;

	static PlayCanvas game;

	@BeforeClass
	public static void startHost() throws Exception {
		host = TestHost.start("game.cards.PlayCanvas");
		game = (PlayCanvas) host.game();
		// Table message: own seat 0, four seats, ids 1 to 4, names a to d.
		host.receive("20&seat=0&count=4&ids=1;2;3;4&names=a;b;c;d");
	}

	static void deal(int dealer, int delay) {
		host.receive("21&myTurn=0&ChuPaiMaxDelay=" + delay + "&PaiList=" + HAND + "&zhuang=" + dealer + "&isFirstStage=1");
	}

	/** My turn, following: seat 3 led lead; seat 1 (next) holds nextCount cards. */
	static void follow(String lead, int nextCount) {
		// A restore message (25) rebuilding a following turn: seat 3 led, seat 0 has the turn with
		// 13 cards, and seat 1's count decides whether the biggest card is forced.
		host.receive("25&FirstSite=3&ZhuangJia_Idx=3&CurClientState=102&CurwhosTurn=0&isFirstStage=0"
				+ "&CurwhosTurnUseTime=0&myTurn=0&myCardsCount=13&myCards=" + HAND + "&currTricksCount=1&currTricks="
				+ lead + "&CardsCountInHand0=13&CardsCountInHand1=" + nextCount + "&CardsCountInHand2=13&CardsCountInHand3=12");
	}

	static void key(int action) {
		host.key(host.keyOf(action));
	}

	/** Clears the selection, selects the cards at these hand indexes by keys and plays (FIRE). */
	static void play(int... indexes) {
		// KEY_NUM3 clears the selection; RIGHT steps the cursor until it reaches each index, then
		// KEY_NUM1 toggles that card.
		host.key(Canvas.KEY_NUM3);
		for (int i = 0; i < indexes.length; i++) {
			while (game.selectedCol != indexes[i]) {
				key(Canvas.RIGHT);
			}
			host.key(Canvas.KEY_NUM1);
		}
		key(Canvas.FIRE);
	}

	static void assertHint(String text) {
		String hint = GameBase.messageLine1 + GameBase.messageLine2 + GameBase.messageLine3;
		assertTrue(hint, hint.indexOf(text) >= 0);
		GameBase.messageLine1 = GameBase.messageLine2 = GameBase.messageLine3 = "";
	}

	@Test
	public void dealSortsTheHandAndGivesTheDealerTheTurn() {
		deal(2, 30);
		assertEquals(102, GameBase.gameState);
		assertEquals(13, game.myCards.size());
		// After sorting, index 0 is 33 and the last card is 015, though 015 came first in HAND.
		assertEquals("33", ((Card) game.myCards.firstElement()).code());
		assertEquals("015", ((Card) game.myCards.lastElement()).code());
		assertEquals(2, GameBase.currentTurn);
		assertEquals(30, GameBase.countdown);
	}

	@Test
	public void keysMoveTheCursorToggleAndClear() {
		deal(0, 30);
		host.key(Canvas.KEY_NUM1);
		// LEFT from column 0 wraps to 12; RIGHT from 12 wraps back to 0, and DOWN then UP leave
		// the row at 0.
		key(Canvas.LEFT);
		assertEquals(12, game.selectedCol);
		host.key(Canvas.KEY_NUM1);
		key(Canvas.RIGHT);
		key(Canvas.DOWN);
		key(Canvas.UP);
		assertEquals(0, game.selectedCol);
		assertEquals(0, game.selectedRow);
		assertEquals(2, game.getSelectedCards().size());
		host.key(Canvas.KEY_NUM1);
		assertEquals("015", ((Card) game.getSelectedCards().firstElement()).code());
		host.key(Canvas.KEY_NUM3);
		assertEquals(0, game.getSelectedCards().size());
	}

	@Test
	public void tapTogglesACard() {
		deal(0, 30);
		// y lands 3 pixels into the bottom card row, raised above the soft-key strip on touch
		// screens; x = 2 * 13 + 3 falls in column 2, card 24.
		int y = u.Display.height - game.cardHeight + 3;
		if (u.Display.touchEnabled) {
			y -= GameBase.softKeyHeight + 2;
		}
		host.tap(2 * 13 + 3, y);
		assertEquals("24", ((Card) game.getSelectedCards().firstElement()).code());
		host.tap(2 * 13 + 3, y - 5);
		assertEquals(0, game.getSelectedCards().size());
	}

	@Test
	public void playSendsAndTheEchoTakesTheCardsFromTheHand() {
		deal(0, 30);
		play(0);
		// mycount is the hand size before the play; the turn is -1 until the server echoes it.
		assertEquals("616&mycount=13&count=1&cards=33;", host.clientLine());
		assertEquals(-1, GameBase.currentTurn);
		// The echo removes 33, drops seat 0's count to 12 and passes the turn to seat 1.
		host.receive("616&idx=0&cards=33;&isTrackEnd=0&isStageEnd=0");
		assertEquals(12, game.myCards.size());
		assertFalse(game.myCards.contains(new Card("33")));
		assertEquals(12, game.cardsInHand[0]);
		assertEquals(1, GameBase.currentTurn);
	}

	@Test
	public void badPlaysAreRefusedWithAHint() {
		deal(1, 30);
		play(0);
		assertHint("还没轮到我");
		deal(0, 30);
		play(0, 3);
		assertHint("出牌不符合");
		play();
		assertHint("首家必须出牌");
		// 35 alone as the first lead lacks the diamond three, 33.
		play(3);
		assertHint("必须含方块3");
		follow("27;17", 13);
		play(3);
		assertHint("需要出2张");
		// 34 and 24 make a pair of fours, lower than the led sevens.
		play(1, 2);
		assertHint("您出牌太小");
		// With seat 1 down to one card, a pass and 310 (index 8) are refused; only 015, the
		// highest, is sent.
		follow("39", 1);
		play();
		assertHint("你必须出最大牌");
		play(8);
		assertHint("你必须出最大牌");
		play(12);
		assertEquals("616&mycount=13&count=1&cards=015;", host.clientLine());
	}

	@Test
	public void passGoesThroughTheConfirmDialogByKeysAndByPointer() {
		follow("39", 13);
		// FIRE with nothing selected opens the pass confirmation; RIGHT then FIRE cancels it, and
		// FIRE twice confirms, sending count=0.
		key(Canvas.FIRE);
		assertTrue(game.confirming);
		key(Canvas.RIGHT);
		key(Canvas.FIRE);
		assertFalse(game.confirming);
		key(Canvas.FIRE);
		key(Canvas.FIRE);
		assertEquals("616&mycount=13&count=0", host.clientLine());
		follow("39", 13);
		int left = (u.Display.width - game.confirmWidth) / 2;
		int top = (u.Display.height - game.confirmHeight) / 2;
		// A tap one pixel below playBtnY opens the dialog; 25 pixels down, a tap 60 in cancels and
		// one 10 in confirms.
		host.tap(u.Display.width / 2, game.playBtnY + 1);
		assertTrue(game.confirming);
		host.tap(left + 60, top + 25);
		assertFalse(game.confirming);
		host.tap(u.Display.width / 2, game.playBtnY + 1);
		host.tap(left + 10, top + 25);
		assertEquals("616&mycount=13&count=0", host.clientLine());
	}

	@Test
	public void autoPlayWhenTheCountdownRunsOut() {
		deal(0, 2);
		// Two ticks bring the 2-second countdown to 0, and the lowest card, 33, is played.
		host.tick();
		host.tick();
		assertEquals("616&mycount=13&count=1&cards=33;", host.clientLine());
		// Following 39 with seat 1 on one card, the auto-play is the highest card; with 13 cards
		// it passes.
		follow("39", 1);
		GameBase.countdown = 0;
		host.tick();
		assertEquals("616&mycount=13&count=1&cards=015;", host.clientLine());
		follow("39", 13);
		GameBase.countdown = 0;
		host.tick();
		assertEquals("616&mycount=13&count=0", host.clientLine());
	}

	@Test
	public void othersPlayPassesTheTurnOn() {
		deal(1, 30);
		host.receive("616&idx=1&cards=25;15;&isTrackEnd=0&isStageEnd=0");
		assertEquals(1, game.tricks.size());
		// Seat 1 plays two cards, so its 13 becomes 11, and seat 2 gets the turn with the
		// countdown back at 30.
		assertEquals(11, game.cardsInHand[1]);
		assertEquals(2, GameBase.currentTurn);
		assertEquals(30, GameBase.countdown);
		host.paint();
	}

	@Test
	public void trickEndClearsTheTableAndTheWinnerLeads() {
		follow("39", 13);
		host.receive("616&idx=2&cards=&isTrackEnd=1&isStageEnd=0&firstsite=3");
		assertEquals(0, game.tricks.size());
		assertEquals(3, game.startSite);
		assertEquals(3, GameBase.currentTurn);
	}

	@Test
	public void roundEndShowsTheResultThenGoesOn() {
		deal(1, 30);
		// isStageEnd=1 ends the round: the state becomes -4 and score1=15 is added to seat 1's
		// total.
		host.receive("616&idx=1&cards=25;&isTrackEnd=0&isStageEnd=1&score1=15");
		assertEquals(-4, GameBase.gameState);
		assertEquals(15, GameBase.playerScores[1]);
		// Any key then starts the next round: 21 is sent, the state is -2 and the hand is cleared.
		host.key(Canvas.KEY_NUM1);
		assertEquals("21", host.clientLine());
		assertEquals(-2, GameBase.gameState);
		assertEquals(0, game.myCards.size());
	}

	@Test
	public void restoreRebuildsTheTable() {
		deal(0, 30);
		// currTricks splits on ',' into three tricks, the middle one empty as a pass; the
		// countdown of 18 is 30 less the 12 seconds already used.
		host.receive("25&FirstSite=2&ZhuangJia_Idx=1&CurClientState=102&CurwhosTurn=0&isFirstStage=0"
				+ "&CurwhosTurnUseTime=12&myTurn=0&myCardsCount=2&myCards=015;33&currTricksCount=3"
				+ "&currTricks=39;,,310;&CardsCountInHand0=2&CardsCountInHand1=5&CardsCountInHand2=4&CardsCountInHand3=3");
		assertEquals(2, game.myCards.size());
		assertEquals(3, game.tricks.size());
		assertEquals(0, ((Trick) game.tricks.elementAt(1)).cardCount());
		assertEquals(5, game.cardsInHand[1]);
		assertEquals(18, GameBase.countdown);
		assertEquals(0, GameBase.currentTurn);
		host.paint();
	}
}
