/*
 * Drives a real TractorTable through the headless host. Each test feeds server lines with
 * host.receive, presses keys, taps or ticks, then checks the game's fields, the shared GameBase
 * statics and the next line the client sent. The fixture seats the client at seat 0 of four once
 * for the whole class, and tests run in name order. Hand, state and countdown therefore carry over
 * from one test to the next, so every test begins with a DEAL or restore line that sets up what it
 * checks. The helpers turn card vectors into ';'-joined codes and select exact cards before a play
 * is fired.
 */
package game.tractor;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import u.Display;
import u.GameBase;
import u.TestHost;

/** The tractor table as the framework drives it: seat 0 is mine and the dealer, level 2. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TractorTableTest
{
	/**
	 * Shared by every test; both are set once in setUp and never replaced.
	 */
	static TestHost host;
	static TractorTable t;

	/**
	 * The 25 cards dealt to seat 0, in the order the server sends them; dealOneCardATick shows the
	 * hand re-sorts them as they arrive.
	 */
	static final String PAI = "12;12;40;40;03;04;05;06;07;08;09;010;011;013;014;23;24;25;26;27;33;34;35;36;37";
	/**
	 * Seat 0 takes the first turn and is dealer, with levels 2 and 3. ShowPaiMaxDelay (35) becomes
	 * the dealing countdown and ChuPaiMaxDelay (40) the play countdown.
	 */
	static final String DEAL = "21&myTurn=0&ChuPaiMaxDelay=40&DianDiMaxDelay=50&ShowPaiMaxDelay=35&level0=2&level1=3&zhuang=0&myPai=" + PAI;

	@BeforeClass
	public static void setUp() throws Exception
	{
		// Blocks until the MIDlet connects and sends its join line, and stops the framework timer,
		// so only the tests' own ticks advance countdowns.
		host = TestHost.start("game.tractor.TractorTable");
		// Makes this client seat 0 of four, so the tricks and turns in the tests use seats 1 to 3
		// for the others.
		host.receive("20&seat=0&count=4&ids=1;2;3;4&names=a;b;c;d");
		t = (TractorTable) host.game();
	}

	/** The table restored (25) in a state, with my cards and the extra keys (current tricks). */
	static void restore(int state, int turn, int leader, int mainColor, int used, String cards, String extra)
	{
		// The extra string is appended raw and must start with '&'. myCardsCount is derived from
		// the same list, e.g. 25 for PAI. used is the time already spent, so restoreWhileDealing's
		// 5 of 35 leaves 30.
		host.receive("25&FirstSite=" + leader + "&ZhuangJia_Idx=0&CurClientState=" + state + "&CurwhosTurn=" + turn
			+ "&CurwhosTurnUseTime=" + used + "&ChuPaiMaxDelay=40&ShowPaiMaxDelay=35&DianDiMaxDelay=50&Main_Color_Idx="
			+ mainColor + "&CurrLevel0=2&CurrLevel1=3&LiangPaiList=&LiangPaiPlayerIdx=-1&UnderCardsCount=0&myTurn=0"
			+ "&myCardsCount=" + GameBase.split(cards, ';').size() + "&myCards=" + cards + extra);
	}

	/**
	 * Joins with ';' but adds no trailing separator, so an empty vector gives "".
	 */
	static String codes(Vector cards)
	{
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < cards.size(); i++)
		{
			s.append(i > 0 ? ";" : "").append(((Card) cards.elementAt(i)).toCode());
		}
		return s.toString();
	}

	/** Selects exactly these cards of the hand, each code once. */
	static void select(String list)
	{
		// Clears every earlier selection first, so a test's select calls never add up.
		for (int i = 0; i < t.hand.size(); i++)
		{
			((Card) t.hand.elementAt(i)).selected = false;
		}
		Vector want = GameBase.split(list, ';');
		for (int i = 0; i < t.hand.size(); i++)
		{
			Card c = (Card) t.hand.elementAt(i);
			// removeElement drops one matching code per hit, so "07;07" marks two copies while a
			// code listed once marks only the first. Codes not in the hand are ignored.
			if (want.removeElement(c.toCode()))
			{
				c.selected = true;
			}
		}
	}

	static void fire()
	{
		// keyPressed takes device key codes, so the FIRE game action is mapped to this device's
		// code first.
		host.key(host.keyOf(Canvas.FIRE));
	}

	static void tick(int n)
	{
		for (int i = 0; i < n; i++)
		{
			host.tick();
		}
	}

	@Test
	public void dealOneCardATick()
	{
		host.receive(DEAL);
		// Dealing starts with all 25 cards pending and the countdown taken from ShowPaiMaxDelay.
		assertEquals(100, GameBase.gameState);
		assertEquals(35, GameBase.countdown);
		assertEquals(25, t.pendingHand.size());
		assertEquals(3, t.levels[1]);
		host.tick();
		// Each tick moves exactly one pending card into the hand, in PAI order.
		assertEquals("12", codes(t.hand));
		tick(24);
		assertEquals(0, t.pendingHand.size());
		// After 25 ticks the hand is sorted, and the 12 and 40 codes move behind the plain cards.
		assertEquals("03;04;05;06;07;08;09;010;011;013;014;23;24;25;26;27;33;34;35;36;37;12;12;40;40", codes(t.hand));
		// Only checks that painting this state does not throw.
		host.paint();
	}

	@Test
	public void revealByKeyAndByPointer()
	{
		host.receive(DEAL);
		host.tick();
		// After one tick only the first "12" is held, so the reveal offered is that single.
		fire();
		assertEquals("113&idx=0&cards=12", host.clientLine());
		host.tick();
		// The second tick brings the second "12", so the first option is now the pair.
		host.tap(110, 150); // the first of the centred option slots
		assertEquals("113&idx=0&cards=12;12", host.clientLine());
	}

	@Test
	public void othersRevealsAreCountered()
	{
		host.receive(DEAL);
		// Deals the whole hand before the others' reveals arrive.
		tick(25);
		host.receive("113&idx=1&cards=32");
		fire(); // a single is countered by a level pair
		assertEquals("113&idx=0&cards=12;12", host.clientLine());
		// The trailing ';' in the server's list is accepted.
		host.receive("113&idx=1&cards=22;22;");
		fire(); // a pair only by a joker pair
		assertEquals("113&idx=0&cards=40;40;", host.clientLine());
		host.paint();
	}

	@Test
	public void revealEndsOnTimeout()
	{
		host.receive(DEAL);
		// 34 ticks take the countdown from 35 to 1, still dealing. The 35th reaches zero, ends the
		// reveal phase and sends the end line.
		tick(34);
		assertEquals(100, GameBase.gameState);
		host.tick();
		assertEquals("114&idx=0", host.clientLine());
		assertEquals(103, GameBase.gameState);
	}

	@Test
	public void dealerTakesBottomAndBuries()
	{
		restore(103, -1, 0, -1, 0, PAI, "");
		// The eight bottom cards join the hand (25 + 8 = 33), and the countdown becomes
		// DianDiMaxDelay (50).
		host.receive("114&zhu=1&zhuang=0&DiPai=41;41;214;314;02;22;32;114");
		assertEquals(101, GameBase.gameState);
		assertEquals(33, t.hand.size());
		assertEquals(50, GameBase.countdown);
		for (int i = 0; i < 7; i++)
		{
			// NUM1 marks the card under the cursor and RIGHT moves on, so seven cards are marked
			// and the cursor ends on the eighth.
			host.key(Canvas.KEY_NUM1);
			host.key(host.keyOf(Canvas.RIGHT));
		}
		// Seven cards are refused, and the message reports the count.
		fire();
		assertEquals("你选了7张", GameBase.messageLine2);
		// Marks the eighth card, the one the cursor stopped on, so the first eight of the sorted
		// hand are buried.
		host.key(Canvas.KEY_NUM1);
		fire();
		assertEquals("115&cards=03;04;05;06;07;08;09;010;", host.clientLine());
		assertEquals(102, GameBase.gameState);
		// The server's echo stores the bottom, returns the hand to 25 and starts play on seat 0
		// with the 40-second countdown.
		host.receive("115&cards=03;04;05;06;07;08;09;010;");
		assertEquals("03;04;05;06;07;08;09;010", codes(t.bottomCards));
		assertEquals(25, t.hand.size());
		assertEquals(0, GameBase.currentTurn);
		assertEquals(40, GameBase.countdown);
	}

	@Test
	public void autoBuryOnTimeout()
	{
		// With 49 of 50 seconds used, one tick reaches zero and buries automatically, choosing the
		// same first eight cards as the manual bury.
		restore(101, 0, 0, 1, 49, PAI + ";41;41;214;314;02;22;32;114", "");
		host.tick();
		assertEquals("115&cards=03;04;05;06;07;08;09;010;", host.clientLine());
	}

	@Test
	public void leadIsRefusedUntilValid()
	{
		// Seat 1 holds the turn, so firing is refused before any selection is checked.
		restore(102, 1, 0, 1, 0, PAI, "");
		fire();
		assertEquals("还没轮到我", GameBase.messageLine1);
		restore(102, 0, 0, 1, 0, PAI, "");
		fire();
		assertEquals("你还没有选牌", GameBase.messageLine1);
		// 03 and 23 have different first digits, i.e. mixed suits (trumpOrder shows the first
		// digit as the suit of plain cards).
		select("03;23");
		fire();
		assertEquals("你选的不是同", GameBase.messageLine2);
		select("03");
		host.tap(120, t.buttonY + 2); // the play button
		// mycount is the hand size before the play. The turn drops to -1 until the server answers.
		assertEquals("116&mycount=25&count=1&cards=03;", host.clientLine());
		assertEquals(-1, GameBase.currentTurn);
	}

	@Test
	public void followRules()
	{
		String hand = "07;07;08;08;010;010;03;23;24;25";
		// Seat 1 led two pairs in a run, so a follow must have four cards and, while possible,
		// keep the suit and the run.
		restore(102, 0, 1, 1, 0, hand, "&currTricks1=05;05;06;06;");
		select("07;07;08");
		fire();
		assertEquals("出牌张数错误", GameBase.messageLine1);
		select("07;07;23;24");
		fire();
		assertEquals("必须跟黑桃", GameBase.messageLine2);
		select("07;07;010;010");
		fire();
		assertEquals("必须先跟连对", GameBase.messageLine2);
		select("07;07;08;08");
		fire();
		assertEquals("116&mycount=10&count=4&cards=07;07;08;08;", host.clientLine());
		// Now a single pair is led: two singles are refused while the hand still holds pairs of
		// that suit.
		restore(102, 0, 1, 1, 0, hand, "&currTricks1=05;05;");
		select("03;010");
		fire();
		assertEquals("必须先跟对", GameBase.messageLine2);
		restore(102, 0, 1, 1, 0, "23;24;25", "&currTricks1=05;05;"); // out of the suit only when it is used up
		select("23;24");
		fire();
		assertEquals("116&mycount=3&count=2&cards=23;24;", host.clientLine());
	}

	@Test
	public void autoPlayOnTimeout()
	{
		// 39 of 40 seconds used, so one tick plays for me.
		restore(102, 0, 0, 1, 39, "03;03;04;014;23", "");
		host.tick(); // leading: the ace single
		assertEquals("116&mycount=5&count=1&cards=014;", host.clientLine());
		restore(102, 0, 1, 1, 39, "03;07;07;08;08;23;24", "&currTricks1=05;05;06;06;");
		host.tick(); // following a tractor: my tractor
		assertEquals("116&mycount=7&count=4&cards=07;07;08;08;", host.clientLine());
	}

	@Test
	public void othersPlayAndTrickEnds()
	{
		restore(102, 1, 1, 1, 0, "03;03;04;23", "");
		// isTrack=0 keeps the trick open; the card goes to seat 1's trick and the turn passes to
		// seat 2.
		host.receive("116&idx=1&count=2&cards=05;05;&isTrack=0");
		assertEquals("05;05", codes(t.tricks[1].cards));
		assertEquals(2, GameBase.currentTurn);
		host.paint();
		// isTrack=1 closes the trick: my cards leave the hand, firstsite (2) leads and takes the
		// turn, seat 1's trick is cleared and the countdown restarts at 40.
		host.receive("116&idx=0&count=2&cards=03;03;&isTrack=1&firstsite=2&score=15");
		assertEquals("04;23", codes(t.hand));
		assertEquals(2, t.leader);
		assertEquals(2, GameBase.currentTurn);
		assertNull(t.tricks[1]);
		assertEquals(40, GameBase.countdown);
	}

	@Test
	public void resultAndGoingOn()
	{
		restore(102, 1, 1, 1, 0, "03", "");
		// The result puts the table in state -4 and takes the new levels from the message.
		host.receive("119&score=85&level0=3&level1=2&zhuang=1&koudi=1&tss=40&df=20&ds=2&score1=5");
		assertEquals(-4, GameBase.gameState);
		assertEquals(3, t.levels[0]);
		host.paint();
		// From the result, FIRE asks for another round (21) and the state becomes -2 while the
		// next deal is awaited.
		host.key(host.keyOf(Canvas.FIRE));
		assertEquals("21", host.clientLine());
		assertEquals(-2, GameBase.gameState);
	}

	/** Last: a tap on "大厅" ends the MIDlet. */
	@Test
	public void zTapsOnTheResultLabelsActAsTheirSoftKeys()
	{
		// Named with z so it runs last: its final tap ends the MIDlet and closes the connection
		// that every other test uses.
		String end = "119&score=85&level0=3&level1=2&zhuang=1&koudi=1&tss=40&df=20&ds=2&score1=5";
		restore(102, 1, 1, 1, 0, "03", "");
		host.receive(end);
		host.paint();
		host.tap(2, Display.height - 2); // "继续", over the exit button
		assertEquals("21", host.clientLine());
		assertEquals(-2, GameBase.gameState);
		restore(102, 1, 1, 1, 0, "03", "");
		host.receive(end);
		host.paint();
		host.tap(Display.width - 2, Display.height - 2); // "大厅"
		// clientLine gives null once the read fails or the stream ends.
		assertNull("the MIDlet ended and closed its connection", host.clientLine());
	}

	@Test
	public void restoreWhileDealing()
	{
		// 5 of 35 s used: 5 cards are in the hand, 20 still to deal
		restore(100, -1, -1, -1, 5, PAI, "");
		assertEquals(5, t.hand.size());
		assertEquals(20, t.pendingHand.size());
		// The countdown keeps what is left of the 35 seconds: 35 - 5 = 30.
		assertEquals(30, GameBase.countdown);
	}

	@Test
	public void trumpOrder()
	{
		String cards = "41;12;02;114;113;014;23;40;32;03;02";
		restore(102, -1, 0, -1, 0, cards, ""); // trumps not named: jokers and level cards only
		// With no trump suit named, 113 and 114 sort as plain suit-1 cards. The level cards 02,
		// 02, 12 and 32 follow the plain cards, and the jokers 40 and 41 come last.
		assertEquals("03;014;113;114;23;02;02;12;32;40;41", codes(t.hand));
		restore(102, -1, 0, 1, 0, cards, "");
		// Naming suit 1 moves 113 and 114 after the other plain suits, and puts its level card 12
		// after the other level cards.
		assertEquals("03;014;23;113;114;02;02;32;12;40;41", codes(t.hand));
		// A card of the named trump suit reports suit 4, a plain card its own digit.
		assertEquals(4, new Card("113", t).getSuit());
		assertEquals(0, new Card("014", t).getSuit());
	}

	@Test
	public void pairsAndTractors()
	{
		restore(102, -1, 0, 1, 0, "03", "");
		Trick k = new Trick(GameBase.split("09;07;03;03;04;04;05;05;07", ';'), true, t);
		assertEquals(1, k.tractors.size());
		assertEquals("03;03;04;04;05;05", codes(((CardGroup) k.tractors.firstElement()).getCards()));
		assertEquals("07", codes(k.pairs));
		assertEquals("09", codes(k.singles));
		// The 07 pair stays apart because 06 is missing, yet pairCount counts it together with the
		// three pairs inside the tractor, 3 + 1 = 4.
		assertEquals(4, k.pairCount);
		assertTrue(k.isSingleSuit());
		// trump order: A of trumps, the other level pairs, the trump level, the jokers
		k = new Trick(GameBase.split("114;114;02;02;32;32;12;12;40;40", ';'), true, t);
		assertEquals(2, k.tractors.size());
		// An all-trump trick reports suit 4, as single trump cards do.
		assertEquals(4, k.getSuit());
		assertFalse(new Trick(GameBase.split("03;113", ';'), true, t).isSingleSuit());
		t.levels[0] = 5; // a level is left out of its suit's run
		assertEquals(1, new Trick(GameBase.split("04;04;06;06", ';'), true, t).tractors.size());
	}
}
