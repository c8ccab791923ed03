/*
 * Checks the framework layer on its own. A Recorder game logs each callback with its arguments,
 * and the tests drive the MIDlet through the host and then read that log or the GameBase statics.
 * One MIDlet serves the whole class, and tests run in name order, a_ through z_, because later
 * ones use the seat table that a_ sets up and z_ presses the key that leaves. Some server lines
 * here go over the real socket to the client's reader thread, so waitFor polls the log instead of
 * reading it once.
 */
package u;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The framework as the MIDlet joins it, with a game that records what reaches it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrameworkTest
{
	/**
	 * Each override appends one string to calls. startGame also logs gameState as it stands at
	 * that call.
	 */
	public static class Recorder extends GameBase
	{
		/**
		 * Written by the client's reader thread and read by the test thread; Vector's methods are
		 * synchronized.
		 */
		final Vector calls = new Vector();

		public void start()
		{
			calls.addElement("start");
		}

		public void resetRound()
		{
			calls.addElement("resetRound");
		}

		protected void startGame(Message msg)
		{
			calls.addElement("startGame " + msg.getBody() + " state " + gameState);
		}

		public void onMessage(Message msg)
		{
			calls.addElement("onMessage " + msg.getBody());
		}

		public void paintResult(Graphics g)
		{
			calls.addElement("paintResult");
		}

		public void onTick()
		{
			calls.addElement("onTick " + countdown);
		}

		public void onKeyPress(int keyCode, int gameAction)
		{
			calls.addElement("key " + keyCode + " " + gameAction);
		}

		public void onPress(int x, int y)
		{
			calls.addElement("press " + x + " " + y);
		}

		public void release()
		{
			calls.addElement("release");
		}
	}

	static TestHost host;
	static Recorder game;

	@BeforeClass
	public static void startMidlet() throws Exception
	{
		host = TestHost.start(Recorder.class.getName());
		game = (Recorder) host.game();
	}

	/**
	 * Scans newest to oldest, so the latest match wins. It polls 500 times every 10 ms, about 5 s,
	 * then gives null.
	 */
	private static String waitFor(String prefix) throws InterruptedException
	{
		for (int i = 0; i < 500; i++)
		{
			for (int j = game.calls.size() - 1; j >= 0; j--)
			{
				String c = (String) game.calls.elementAt(j);
				if (c.startsWith(prefix))
				{
					return c;
				}
			}
			Thread.sleep(10);
		}
		return null;
	}

	@Test
	public void a_startsTheGameAndRoutesTheTableRoundStartAndGameMessages() throws Exception
	{
		assertEquals("start", game.calls.elementAt(0));
		// -2 is the state before any round has started.
		assertEquals(-2, GameBase.gameState);

		host.serverSend("20&seat=1&count=3&ids=5;-1;7&names=ann;;cy");
		host.serverSend("21&map=1;2");
		// The logged state shows gameState is already 1 when startGame runs.
		assertEquals("startGame 21&map=1;2 state 1", waitFor("startGame"));
		assertEquals(1, GameBase.mySeat);
		assertEquals(1, GameBase.currentTurn);
		assertEquals(3, GameBase.playerCount);
		assertArrayEquals(new int[] { 5, -1, 7 }, GameBase.playerIds);
		// Seat 1's id is -1, so it counts as inactive.
		assertFalse(GameBase.seatActive[1]);
		assertTrue(GameBase.seatActive[2]);
		assertEquals("cy", GameBase.playerNames[2]);
		assertEquals(2, GameBase.nextSeat(1));
		// Seats wrap modulo playerCount (3), so the seat after 2 is 0.
		assertEquals(0, GameBase.nextSeat(2));

		// A type the framework does not handle reaches onMessage with its full body.
		host.serverSend("616&cards=33;");
		assertEquals("onMessage 616&cards=33;", waitFor("onMessage"));
	}

	@Test
	public void b_tickCountsDownToZeroThenCallsOnTick() throws Exception
	{
		// Each tick lowers countdown by one and then calls onTick with the new value. At zero it
		// stays 0, so the log reads 1, 0, 0.
		GameBase.countdown = 2;
		host.tick();
		host.tick();
		host.tick();
		int n = game.calls.size();
		assertEquals("onTick 1", game.calls.elementAt(n - 3));
		assertEquals("onTick 0", game.calls.elementAt(n - 2));
		assertEquals("onTick 0", game.calls.elementAt(n - 1));

		// the real timer ticks once a second
		GameBase.countdown = 5;
		// The real timer runs for 1.5 s, long enough for exactly one tick: 5 becomes 4.
		Display.getInstance().startTimer();
		Thread.sleep(1500);
		// Cancelled again so no timer ticks reach later tests.
		Display.timer.cancel();
		assertEquals(4, GameBase.countdown);
	}

	@Test
	public void c_keysCarryTheirGameActionAndTapsTheirPoint()
	{
		// In an active state, keys and taps go straight to the game with their key code, game
		// action and point.
		GameBase.gameState = 1;
		host.key(host.keyOf(Canvas.LEFT));
		assertEquals("key " + host.keyOf(Canvas.LEFT) + " " + Canvas.LEFT, game.calls.lastElement());
		host.key(host.keyOf(Canvas.FIRE));
		assertEquals("key " + host.keyOf(Canvas.FIRE) + " " + Canvas.FIRE, game.calls.lastElement());
		host.tap(120, 100);
		assertEquals("press 120 100", game.calls.lastElement());
	}

	@Test
	public void d_afterTheRoundTheNextKeyOrTapAsksForAnother()
	{
		GameBase.gameState = -4;
		host.paint();
		assertEquals("paintResult", game.calls.lastElement());
		// In the result state, any key asks for a new round: resetRound, state -2 and a 21 line to
		// the server.
		host.key(49);
		assertEquals("resetRound", game.calls.lastElement());
		assertEquals(-2, GameBase.gameState);
		assertEquals("21", host.clientLine());

		GameBase.gameState = -4;
		host.tap(120, 100);
		assertEquals("resetRound", game.calls.lastElement());
		assertEquals("21", host.clientLine());
	}

	@Test
	public void e_messagesParse()
	{
		// getInt gives 0 for both a missing and a non-numeric value. getString tells an empty
		// value ("") from a missing key (null).
		Message m = new Message("616&cards=33;44;&n=12&e=&bad=x");
		assertEquals(616, m.getType());
		assertEquals("33;44;", m.getString("cards"));
		assertEquals(12, m.getInt("n"));
		assertEquals("", m.getString("e"));
		assertNull(m.getString("none"));
		assertEquals(0, m.getInt("none"));
		assertEquals(0, m.getInt("bad"));
		assertEquals("616&cards=33;44;&n=12&e=&bad=x", m.getBody());
		assertEquals(21, new Message("21").getType());
	}

	@Test
	public void f_splitKeepsInnerEmptyTokensButNoTrailingOne()
	{
		assertEquals(0, GameBase.split(null, ';').size());
		assertEquals(0, GameBase.split("", ';').size());
		Vector v = GameBase.split("a;;b;", ';');
		assertEquals(3, v.size());
		assertEquals("a", v.elementAt(0));
		assertEquals("", v.elementAt(1));
		assertEquals("b", v.elementAt(2));
		assertEquals("", GameBase.split(",x", ',').elementAt(0));
		assertEquals(0, GameBase.parseInt("x"));
		// A 1-by-1 rectangle holds only its own corner; one step along the first coordinate falls
		// outside, so the far edge is exclusive.
		assertTrue(GameBase.inRect(10, 10, 10, 10, 1, 1));
		assertFalse(GameBase.inRect(11, 10, 10, 10, 1, 1));
	}

	@Test
	public void g_resultScoresAddToEachSeatsTotal()
	{
		GameBase.applyResult(new Message("616&score0=3&score2=-2"));
		GameBase.applyResult(new Message("616&score0=4"));
		assertArrayEquals(new int[] { 7, 0, -2 }, GameBase.playerScores);
	}

	@Test
	public void z_theSoftKeysLeave()
	{
		// Key code -7 acts as a soft key and releases the game.
		host.key(-7);
		assertEquals("release", game.calls.lastElement());
		game.calls.removeAllElements();
		GameBase.gameState = -4;
		// The soft-key area is checked before the result-state tap handling, so it releases rather
		// than asking for a new round.
		host.tap(GameBase.softKeyX + 1, GameBase.softKeyY + 1);
		assertEquals("the soft key, not the next round", "release", game.calls.lastElement());
	}
}
