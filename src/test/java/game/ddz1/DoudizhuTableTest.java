package game.ddz1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import game.cards.Card;
import u.GameBase;
import u.TestHost;

/** The Dou Di Zhu table as the framework drives it: seat 0 of three, on a 240x320 touch screen. */
public class DoudizhuTableTest
{
	/** Sorted: 23 13 03 14 04 05 06 07 08 09 010 011 012 013 014 015 40 (tap x = 13*index+3). */
	static final String HAND = "03;13;23;04;14;05;06;07;08;09;010;011;012;013;014;015;40";
	static TestHost host;
	static DoudizhuTable t;

	@BeforeClass
	public static void join() throws Exception
	{
		host = TestHost.start("game.ddz1.DoudizhuTable");
		host.receive("20&seat=0&count=3&ids=1;2;3&names=a;b;c");
		t = (DoudizhuTable) host.game();
	}

	static void deal(int bidder, int playDelay, int bidDelay)
	{
		host.receive("21&myTurn=0&ChuPaiMaxDelay=" + playDelay + "&JiaoPaiMaxDelay=" + bidDelay
			+ "&JiaoFenPlayerIdx=" + bidder + "&PaiList=" + HAND);
	}

	/** Bidding ends with landlord seat; the bottom cards are 33 (the lowest card), 24 and the big joker. */
	static void landlord(int seat)
	{
		host.receive("615&idx=1&JiaoFenValueIdx=2&FinnishJiaoFen=1&ZhuangJia_Idx=" + seat + "&DiPaiList=33;24;41");
	}

	/** Seat 2 is landlord and leads the straight 6..10; then it is my turn. */
	static void othersLead()
	{
		deal(1, 30, 20);
		landlord(2);
		host.receive("616&idx=2&cards=26;27;28;29;210;");
	}

	static void fire()
	{
		host.key(host.keyOf(Canvas.FIRE));
	}

	/** Taps card index i of a one-row hand. */
	static void tapCard(int i)
	{
		host.tap(13 * i + 3, 280);
	}

	/** Clears the selection (key 3), selects the cards, plays (fire), and gives the hint shown. */
	static String refusal(int[] cards)
	{
		host.key(Canvas.KEY_NUM3);
		for (int i = 0; i < cards.length; i++)
		{
			tapCard(cards[i]);
		}
		fire();
		return GameBase.messageLine1;
	}

	@Test
	public void theDeal()
	{
		deal(1, 30, 20);
		assertEquals(101, GameBase.gameState);
		assertEquals(17, t.handCards.size());
		assertEquals("23", ((Card) t.handCards.firstElement()).code());
		assertEquals("40", ((Card) t.handCards.lastElement()).code());
		assertEquals(20, GameBase.countdown);
		assertEquals(30, DoudizhuTable.playMaxDelay);
		assertEquals(1, t.bidPlayerIdx);
		assertNotNull(host.paint());
	}

	@Test
	public void biddingByKeysAndByPointer()
	{
		deal(0, 30, 20);
		host.key(host.keyOf(Canvas.RIGHT));
		host.key(host.keyOf(Canvas.RIGHT));
		host.key(host.keyOf(Canvas.LEFT));
		host.paint();
		fire();
		assertEquals("615&JiaoFenValueIdx=1", host.clientLine());
		// the four bid cells, 26 wide, centred on the screen above its middle
		deal(0, 30, 20);
		host.tap(68 + 2 * 26 + 5, 150);
		assertEquals("615&JiaoFenValueIdx=2", host.clientLine());
	}

	@Test
	public void autoBidOnTimeout()
	{
		deal(0, 30, 2);
		host.tick();
		host.tick();
		assertEquals("615&JiaoFenValueIdx=0", host.clientLine());
	}

	@Test
	public void othersBidAndTheLandlordTakesTheBottom()
	{
		deal(1, 30, 20);
		host.receive("615&idx=1&JiaoFenValueIdx=0&FinnishJiaoFen=0");
		assertEquals(2, t.bidPlayerIdx);
		assertEquals(20, GameBase.countdown);
		host.paint();
		landlord(2);
		assertEquals(102, GameBase.gameState);
		assertEquals(2, GameBase.currentTurn);
		assertEquals(3, t.bottomCards.size());
		assertEquals(17, t.handCards.size());
		assertEquals(20, t.cardsInHand[2]);
		assertEquals(30, GameBase.countdown);
		host.paint();
		// as the landlord I take the bottom cards into the hand
		deal(1, 30, 20);
		landlord(0);
		assertEquals(20, t.handCards.size());
		assertEquals("33", ((Card) t.handCards.firstElement()).code());
	}

	@Test
	public void selectingAndPlayingCards()
	{
		deal(1, 30, 20);
		landlord(0);
		// key 1 toggles the card under the cursor; right moves the cursor
		host.key(host.keyOf(Canvas.RIGHT));
		host.key(Canvas.KEY_NUM1);
		assertTrue(((Card) t.handCards.elementAt(1)).selected);
		fire();
		assertEquals("616&mycount=20&count=1&cards=23;", host.clientLine());
		assertEquals(-1, GameBase.currentTurn);
		host.paint();
		host.receive("616&idx=0&cards=23;");
		assertEquals(19, t.handCards.size());
		assertEquals(1, GameBase.currentTurn);
		// by pointer: a card of the upper row of twenty, then the play button
		deal(1, 30, 20);
		landlord(0);
		host.tap(16, 250);
		host.tap(110, 305);
		assertEquals("616&mycount=20&count=1&cards=23;", host.clientLine());
	}

	@Test
	public void eachRefusalShowsItsHint()
	{
		deal(1, 30, 20);
		landlord(0);
		assertEquals("首家必须出牌", refusal(new int[0]));
		deal(1, 30, 20);
		landlord(2);
		assertEquals("还没轮到我", refusal(new int[] { 0 }));
		host.receive("616&idx=2&cards=26;27;28;29;210;");
		assertEquals("出牌不符合", refusal(new int[] { 0, 3 }));
		assertEquals("出牌张数错误", refusal(new int[] { 0 }));
		assertEquals("需要出5张", GameBase.messageLine2);
		assertEquals("您出牌太小", refusal(new int[] { 0, 3, 5, 6, 7 }));
		assertEquals("出牌类型不匹", refusal(new int[] { 0, 1, 2, 3, 4 }));
		host.paint();
	}

	@Test
	public void passingThroughTheConfirmDialog()
	{
		othersLead();
		fire();
		assertTrue(t.passConfirm);
		host.paint();
		// cancel by keys, then pass by tapping the dialog's pass button
		host.key(host.keyOf(Canvas.RIGHT));
		fire();
		assertFalse(t.passConfirm);
		fire();
		host.tap(71 + 6 + 5, 140 + 20 + 5);
		assertEquals("616&mycount=17&count=0", host.clientLine());
	}

	@Test
	public void autoPlayOnTimeout()
	{
		// leading, the lowest card goes
		deal(1, 1, 20);
		landlord(0);
		host.tick();
		assertEquals("616&mycount=20&count=1&cards=33;", host.clientLine());
		// following, a pass
		othersLead();
		for (int i = 0; i < 30; i++)
		{
			host.tick();
		}
		assertEquals("616&mycount=17&count=0", host.clientLine());
	}

	@Test
	public void othersPlaysTheTrickAndTheRound()
	{
		othersLead();
		assertEquals(1, t.tricks.size());
		assertEquals(15, t.cardsInHand[2]);
		assertEquals(0, GameBase.currentTurn);
		host.receive("616&idx=0&cards=");
		assertEquals(17, t.handCards.size());
		host.receive("616&idx=1&cards=&isTrackEnd=1&firstsite=2");
		assertEquals(0, t.tricks.size());
		assertEquals(2, GameBase.currentTurn);
		assertEquals(30, GameBase.countdown);
		int before = GameBase.playerScores[2];
		host.receive("616&idx=2&cards=015;&isStageEnd=1&score2=6");
		assertEquals(-4, GameBase.gameState);
		assertEquals(before + 6, GameBase.playerScores[2]);
		host.paint();
		host.key(host.keyOf(Canvas.FIRE));
		assertEquals(-2, GameBase.gameState);
		assertEquals("21", host.clientLine());
	}

	@Test
	public void theRestore()
	{
		deal(1, 30, 20);
		host.receive("25&FirstSite=2&ZhuangJia_Idx=2&CurClientState=102&CurwhosTurn=0&CurwhosTurnUseTime=10"
			+ "&JiaoFenPlayerIdx=1&JiaoFenValueIdx=2&myTurn=0&myCardsCount=3&myCards=05;03;04"
			+ "&currTricksCount=1&currTricks=26;27;28;29;210;&DiPaiList=33;24;41"
			+ "&CardsCountInHand0=3&CardsCountInHand1=10&CardsCountInHand2=12");
		assertEquals(102, GameBase.gameState);
		assertEquals(0, GameBase.currentTurn);
		assertEquals(20, GameBase.countdown);
		assertEquals(3, t.handCards.size());
		assertEquals("03", ((Card) t.handCards.firstElement()).code());
		assertEquals(1, t.tricks.size());
		assertEquals(5, ((CardGroup) t.tricks.firstElement()).cardCount());
		assertEquals(12, t.cardsInHand[2]);
		host.paint();
	}
}
