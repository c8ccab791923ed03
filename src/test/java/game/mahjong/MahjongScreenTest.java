/*
 * Plays seat 0 at a four-seat mahjong table through TestHost: 21 deals fill the hand, server lines
 * for discards (513), draws (514), melds (515 to 518), wins (519), added-kong offers (520) and
 * restores (25) drive the table, and taps, keys and ticks produce the client's replies, read back
 * with clientLine. MahjongScreen keeps the hand, discards, shown groups and pending tile in static
 * fields, so each test begins with a new deal.
 */
package game.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import u.GameBase;
import u.TestHost;

/**
 * The mahjong table as the framework drives it: seat 0 of four on a 240x320 touch screen, with the
 * placeholder art (hand tiles 13x17 from x 78 at y 283, the second row from x 71 at y 302; action
 * icons 24 wide from x 60 at y 136, the chow bar from x 72; the play button at 100,163).
 */
public class MahjongScreenTest
{
	/** The dealer's 14: the 14 is the pending tile, the 13 others are flat positions 0..12. */
	static final String DEALER = "00;01;02;03;04;05;06;07;08;10;11;12;13;14";
	/** 13 that can claim a 14 every way: three 14s, and 12 13 15 16 for the three chows. */
	static final String CLAIM = "00;01;02;12;13;14;14;14;15;16;20;21;30";
	static TestHost host;

	@BeforeClass
	public static void join() throws Exception
	{
		host = TestHost.start("game.mahjong.MahjongScreen");
		host.receive("20&seat=0&count=4&ids=1;2;3;4&names=a;b;c;d");
	}

	static void deal(int dealer, String cards)
	{
		// ChuPaiMaxDelay becomes the turn countdown and zhuang the dealer, whose 14th code becomes
		// the pending tile.
		host.receive("21&ChuPaiMaxDelay=30&zhuang=" + dealer + "&myTurn=0&curstageno=1&card=" + cards + "&can_i_hu=0");
	}

	/** Seat 3, the seat before mine, discards a 14 that I may also win on. */
	static void offer()
	{
		deal(3, CLAIM);
		host.receive("513&idx=3&card=14&can_i_hu=1");
	}

	static void key(int action)
	{
		host.key(host.keyOf(action));
	}

	static void tapSlot(int x0, int i)
	{
		// Taps inside slot i of a bar of 24 px icons starting at x0: 60 for the action icons, 72
		// for the chow choices.
		host.tap(x0 + 24 * i + 5, 140);
	}

	static String cursorCode()
	{
		return ((MahjongScreen) host.game()).getCursorCard().code();
	}

	static int handSize()
	{
		return MahjongScreen.handCards.size();
	}

	static CardGroup lastGroup(int seat)
	{
		return (CardGroup) MahjongScreen.shownGroups[seat].lastElement();
	}

	@Test
	public void theDeal()
	{
		deal(0, DEALER);
		assertEquals(102, GameBase.gameState);
		assertEquals(0, GameBase.currentTurn);
		assertEquals(30, GameBase.countdown);
		assertEquals(83, MahjongScreen.cardsLeft);
		assertEquals(14, handSize());
		assertEquals("14", MahjongScreen.pendingCard.code());
		host.paint();
	}

	@Test
	public void theCursorMovesByKeysAndPages()
	{
		deal(0, DEALER);
		// The cursor starts on the pending 14; UP goes to 05, RIGHT from 05 wraps to 00, and DOWN
		// from 05 reaches 12, six places on.
		assertEquals("14", cursorCode());
		key(Canvas.UP);
		assertEquals("05", cursorCode());
		key(Canvas.RIGHT);
		assertEquals("00", cursorCode());
		key(Canvas.LEFT);
		assertEquals("05", cursorCode());
		key(Canvas.DOWN);
		assertEquals("12", cursorCode());
		// x 105 falls in first-row tile (105 - 78) / 13 = 2, which holds 02; x 98 falls in
		// second-row tile (98 - 71) / 13 = 2, which holds 08.
		host.tap(105, 286);
		assertEquals("02", cursorCode());
		host.tap(98, 305);
		assertEquals("08", cursorCode());
	}

	@Test
	public void aTapOnTheLastPageKeepsTheCursorKeysOnTheTiles()
	{
		deal(0, DEALER);
		// The tap at x 152 on the second row picks 13; the arrow keys then still move through the
		// hand, two RIGHTs land on 06, and vcard reports the 13 tiles kept.
		host.tap(152, 305);
		assertEquals("13", cursorCode());
		key(Canvas.RIGHT);
		key(Canvas.RIGHT);
		key(Canvas.FIRE);
		assertEquals("513&card=06&LeaveCardsCount=83&vcard=13", host.clientLine());
	}

	@Test
	public void discardsByFireByThePlayButtonAndOnTimeout()
	{
		// Each discard line names the tile, the wall count and the 13 tiles kept.
		String discard = "513&card=14&LeaveCardsCount=83&vcard=13";
		deal(0, DEALER);
		key(Canvas.FIRE);
		assertEquals(discard, host.clientLine());
		assertEquals(1, GameBase.currentTurn);
		assertEquals("14", ((Card) MahjongScreen.discardCards.lastElement()).code());
		// the server's echo of my own discard changes neither the hand nor the discards
		host.receive("513&idx=0&card=14&can_i_hu=0");
		assertEquals(13, handSize());
		assertEquals(1, MahjongScreen.discardCards.size());
		host.clientLine();
		deal(0, DEALER);
		// The play button sits at 100,163, so this tap lands on it.
		host.tap(110, 170);
		assertEquals(discard, host.clientLine());
		deal(0, DEALER);
		// Thirty ticks match the 30 countdown set by ChuPaiMaxDelay, after which the pending 14 is
		// discarded for the player.
		for (int i = 0; i < 30; i++)
		{
			host.tick();
		}
		assertEquals(discard, host.clientLine());
	}

	@Test
	public void aDiscardOffersWinKongPungAndPass()
	{
		offer();
		// The message line names the offered tile; FIRE takes the win, sending 519 with the
		// discarding seat as paosite.
		assertEquals("五条", GameBase.messageLine1);
		key(Canvas.FIRE);
		assertEquals("519&paosite=3", host.clientLine());
		offer();
		// Slot 1 claims a kong (518), slot 2 a pung (515), slot 3 opens the chow bar and slot 4
		// passes (514).
		tapSlot(60, 1);
		assertEquals("518&card=14", host.clientLine());
		// The three 14s in hand and the claimed one form an exposed group, state 1, and the
		// discard pile empties; handSize counts 13 - 3 + the new 33 = 11.
		host.receive("518&idx=0&card=14&vcard=10&new=33");
		assertTrue(lastGroup(0).isKong());
		assertEquals(1, lastGroup(0).state);
		assertEquals(11, handSize());
		assertEquals("33", MahjongScreen.pendingCard.code());
		assertEquals(0, MahjongScreen.discardCards.size());
		offer();
		tapSlot(60, 2);
		assertEquals("515&card=14", host.clientLine());
		host.receive("515&idx=0&card=14");
		assertTrue(lastGroup(0).isPung());
		assertEquals(11, handSize());
		assertEquals(2, MahjongScreen.starFrame);
		offer();
		tapSlot(60, 4);
		assertEquals("514&LeaveCardsCount=83&vcard=13", host.clientLine());
		// Seat 1's draw after the pass moves the turn there and the wall from 83 to 82.
		host.receive("514&idx=1");
		assertEquals(1, GameBase.currentTurn);
		assertEquals(82, MahjongScreen.cardsLeft);
	}

	@Test
	public void aDiscardOffersTheThreeChows()
	{
		offer();
		// The chow bar opens with typeidx 2 selected, so one tap on it sends; a tap on another
		// choice only selects it, which is why 0 takes two taps and LEFT then FIRE reaches 1.
		tapSlot(60, 3);
		tapSlot(72, 2);
		assertEquals("516&card=14&typeidx=2", host.clientLine());
		offer();
		tapSlot(60, 3);
		tapSlot(72, 0);
		tapSlot(72, 0);
		assertEquals("516&card=14&typeidx=0", host.clientLine());
		// typeidx 0 puts the claimed 14 lowest, so the run is 14 15 16, the same types canChow
		// uses.
		host.receive("516&idx=0&typeidx=0&card=14");
		CardGroup run = lastGroup(0);
		assertTrue(run.isChow());
		assertEquals("16", run.cardAt(2).code());
		assertEquals(11, handSize());
		assertEquals(3, MahjongScreen.starFrame);
		offer();
		tapSlot(60, 3);
		key(Canvas.LEFT);
		key(Canvas.FIRE);
		assertEquals("516&card=14&typeidx=1", host.clientLine());
	}

	@Test
	public void anotherSeatsKongIsShownWithTheStarBesideItsAvatar()
	{
		deal(3, CLAIM);
		// Seat 1's 33 gives this hand no claim and can_i_hu is 0, so the client passes at once
		// with a 514.
		host.receive("513&idx=1&card=33&can_i_hu=0");
		assertEquals("514&LeaveCardsCount=83&vcard=13", host.clientLine());
		host.receive("518&idx=1&card=33");
		assertTrue(lastGroup(1).isKong());
		// the right seat's avatar is 32 wide at x 208: the 16-wide star is 2 px left of it
		int[] rgb = new int[1];
		// The star spans x 190 to 205 (208 - 2 - 16 = 190), so x 197, y 160 lands inside it; only
		// the RGB bits are compared.
		host.paint().getRGB(rgb, 0, 1, 197, 160, 1, 1);
		assertEquals(0xFFD000, rgb[0] & 0xFFFFFF);
	}

	@Test
	public void ownTurnWinAndKongs()
	{
		deal(3, CLAIM);
		// A drawn 22 with can_i_hu=1: FIRE wins, and paosite is -1 since no seat discarded.
		host.receive("514&idx=0&vcard=13&new=22&can_i_hu=1");
		key(Canvas.FIRE);
		assertEquals("519&paosite=-1", host.clientLine());
		deal(3, CLAIM);
		// Drawing the fourth 14 makes FIRE declare a concealed kong, typeid 0, shown at once with
		// state 0: 14 - 4 = 10 tiles until the replacement 33, and two draws take the wall from 83
		// to 81.
		host.receive("514&idx=0&vcard=13&new=14&can_i_hu=0");
		key(Canvas.FIRE);
		assertEquals("517&typeid=0&card=14", host.clientLine());
		assertEquals(0, lastGroup(0).state);
		assertEquals(10, handSize());
		host.receive("517&idx=0&card=14&typeid=0&vcard=10&new=33");
		assertEquals(11, handSize());
		assertEquals(81, MahjongScreen.cardsLeft);
		// after a pung the fourth 14 still in the hand is offered as an added kong
		offer();
		tapSlot(60, 2);
		host.clientLine();
		host.receive("515&idx=0&card=14");
		key(Canvas.FIRE);
		// typeid 1 is the added kong: the pung group becomes a kong with state 1, and the hand
		// goes 11 - 1 + the new 33 = 11.
		assertEquals("517&typeid=1&card=14", host.clientLine());
		host.receive("517&idx=0&card=14&typeid=1&vcard=10&new=33");
		assertTrue(lastGroup(0).isKong());
		assertEquals(1, lastGroup(0).state);
		assertEquals(11, handSize());
	}

	@Test
	public void robbingAnAddedKong()
	{
		deal(3, CLAIM);
		host.receive("513&idx=1&card=33&can_i_hu=0");
		host.clientLine();
		// After seat 2 pungs the 33, its 520 with can_i_hu=1 lets this seat rob the added kong
		// with 519 and paosite 2; a 520 with can_i_hu=0 is passed at once.
		host.receive("515&idx=2&card=33");
		host.receive("520&idx=2&card=33&can_i_hu=1");
		key(Canvas.FIRE);
		assertEquals("519&paosite=2", host.clientLine());
		host.receive("520&idx=2&card=33&can_i_hu=0");
		assertEquals("514&LeaveCardsCount=83&vcard=13", host.clientLine());
		host.receive("517&idx=2&card=33&typeid=1");
		assertTrue(lastGroup(2).isKong());
		assertEquals(1, MahjongScreen.discardCards.size());
	}

	@Test
	public void theWinAndDrawnGameScreensGoOn()
	{
		deal(0, DEALER);
		// Seat 1's win opens state -103; FIRE goes to -4, and a second FIRE asks for the next
		// round with 21 and empties the hand.
		host.receive("519&idx=1&cardcount=14&hucards=" + DEALER + "&totalfan=8&okfancount=2&fanstr=a;b&score1=8");
		assertEquals(-103, GameBase.gameState);
		assertEquals(14, MahjongScreen.huCards.size());
		assertEquals(8, GameBase.playerScores[1]);
		host.paint();
		key(Canvas.FIRE);
		assertEquals(-4, GameBase.gameState);
		key(Canvas.FIRE);
		assertEquals("21", host.clientLine());
		assertEquals(-2, GameBase.gameState);
		assertEquals(0, handSize());
		host.paint();
		// 521 opens the drawn-game state -104, which two taps leave the same way the two FIREs
		// did.
		host.receive("521");
		assertEquals(-104, GameBase.gameState);
		host.tap(120, 100);
		host.tap(120, 100);
		assertEquals("21", host.clientLine());
	}

	@Test
	public void theRestoreAndTheClientsRequestForIt()
	{
		deal(3, CLAIM);
		// Where the other draws carry vcard=13 for this 13-tile hand, vcard=12 here is answered
		// with 25&, the client's restore request.
		host.receive("514&idx=0&vcard=12&new=33");
		assertEquals("25&", host.clientLine());
		host.receive("25&LeaveCardsCount=50&ChuPaiMaxDelay=20&curStageNo=1&ZhuangJia_Idx=1&CurClientState=102"
			+ "&CurwhosTurn=2&CurwhosTurnUseTime=5&myTurn=0&myCardsCount=7&myCards=00;01;02;03;04;05;06"
			+ "&AllPlayOutCount=2&AllPlayOutCardsList=30;31&ShowHands2count=2&ShowHands2=01;02;03,33;33;33;33");
		// The countdown resumes at ChuPaiMaxDelay minus the time already used: 20 - 5 = 15.
		assertEquals(15, GameBase.countdown);
		assertEquals(2, GameBase.currentTurn);
		assertEquals(50, MahjongScreen.cardsLeft);
		assertEquals(7, handSize());
		assertEquals(2, MahjongScreen.discardCards.size());
		// ShowHands2 lists seat 2's groups separated by commas, a chow then a kong, and the
		// restored kong carries state -1.
		assertTrue(lastGroup(2).isKong());
		assertEquals(-1, lastGroup(2).state);
		assertTrue(((CardGroup) MahjongScreen.shownGroups[2].elementAt(0)).isChow());
		assertNull(MahjongScreen.pendingCard);
		host.paint();
	}
}
