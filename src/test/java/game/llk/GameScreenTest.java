/*
 * Drives the pairing game through TestHost as the framework would: a join message seats this
 * client at 0 of two, each test lays its own board with a 21 or 25 message, and input arrives as
 * taps, keys and ticks while the client's outgoing lines are read back with clientLine. Cells are
 * 26 px squares placed from m_gameX and m_gameY, and m_allb is indexed [row][col] with -1 for an
 * empty cell. GameScreen keeps its state in static fields shared by every test here, so each test
 * lays a fresh board, and fields a test sets directly are put back in finally blocks.
 */
package game.llk;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import u.Display;
import u.GameBase;
import u.TestHost;

/** The pairing game as the framework drives it. */
public class GameScreenTest
{
	/**
	 * One empty row of nine -1 cells; rows are joined by commas and cells by semicolons, so each
	 * map here is eight such rows.
	 */
	static final String E = "-1;-1;-1;-1;-1;-1;-1;-1;-1";
	/** 5 5 side by side, 3 _ 3, a pair of 6 walled in by 7s. */
	static final String MAP = "5;5;-1;-1;-1;-1;-1;-1;-1,3;-1;3;-1;-1;-1;-1;-1;-1," + E
		+ ",6;7;-1;-1;-1;-1;-1;-1;-1,7;7;-1;-1;-1;-1;-1;-1;-1,6;7;-1;-1;-1;-1;-1;-1;-1," + E + "," + E;
	/** No pair can be joined. */
	static final String STUCK = "6;7;-1;-1;-1;-1;-1;-1;-1,7;6;-1;-1;-1;-1;-1;-1;-1," + E + "," + E + "," + E + "," + E + "," + E + "," + E;

	static TestHost host;
	static GameScreen game;

	@BeforeClass
	public static void startMidlet() throws Exception
	{
		host = TestHost.start("game.llk.GameScreen");
		game = (GameScreen) host.game();
		// Seats this client at 0 of two players; the expected 203 and 202 lines below carry
		// posID=0 for this seat.
		host.receive("20&seat=0&count=2&ids=11;12&names=me;you");
		// before the first round there is no board: a tap on the grid is lost, and the rounds below play
		tapCell(0, 0);
	}

	static void round(String map)
	{
		host.receive("21&map=" + map);
	}

	/** Paints until the queued item effects have run, past their 3 s wait and their blinking. */
	static void runEffects()
	{
		host.paint();
		// At most 30 further paints, so an effect that never finishes ends the loop instead of
		// hanging the test, and the caller's assertions then fail; m_downtime is cleared to -1
		// before each paint to get past the timed wait.
		for (int i = 0; i < 30 && !GameScreen.effectVec.isEmpty(); i++)
		{
			GameScreen.m_downtime = -1;
			host.paint();
		}
	}

	static void tapCell(int col, int row)
	{
		// Taps the centre of a 26 px cell: column 2, row 1 lands at m_gameX + 65, m_gameY + 39.
		host.tap(game.m_gameX + col * 26 + 13, game.m_gameY + row * 26 + 13);
	}

	@Test
	public void theRoundStartLaysTheBoard()
	{
		round(MAP);
		assertEquals(1, GameBase.gameState);
		// The map's first row reads 5;5, so [0][1] is 5, and its third row is all -1.
		assertEquals(5, GameScreen.m_allb[0][1]);
		assertEquals(-1, GameScreen.m_allb[2][0]);
		// Row 1 reads 3;-1;3: m_mianb holds 1 at the tile in column 2 and 0 at the gap in column
		// 1.
		assertEquals(1, GameScreen.m_mianb[1][2]);
		assertEquals(0, GameScreen.m_mianb[1][1]);
		assertNotNull(host.paint());
	}

	@Test
	public void keysMoveTheCursorAndClearAPair()
	{
		round(MAP);
		// FIRE selects the cell under the cursor at 0,0, RIGHT moves to column 1, and the second
		// FIRE joins the two 5s.
		host.key(host.keyOf(Canvas.FIRE));
		host.key(host.keyOf(Canvas.RIGHT));
		assertEquals(1, GameScreen.m_nCurrentCol);
		host.key(host.keyOf(Canvas.FIRE));
		assertEquals(-1, GameScreen.m_allb[0][0]);
		assertEquals(-1, GameScreen.m_allb[0][1]);
		// The cleared cells follow m= as row,col pairs.
		assertEquals("203&posID=0&score=20&LianJi=1&m=0,0;0,1", host.clientLine());
	}

	@Test
	public void tapsClearPairsInACombo()
	{
		round(MAP);
		tapCell(0, 0);
		tapCell(1, 0);
		assertEquals("203&posID=0&score=20&LianJi=1&m=0,0;0,1", host.clientLine());
		tapCell(0, 1);
		tapCell(2, 1);
		// The second pair in a row raises LianJi to 2, and the score reaches 40 after two pairs.
		assertEquals("203&posID=0&score=40&LianJi=2&m=1,0;1,2", host.clientLine());
	}

	@Test
	public void aPairWithNoPathIsRefused()
	{
		round(MAP);
		// The 6s at rows 3 and 5 of column 0 are boxed by 7s; going round inside the grid, up to
		// row 2, across, down to row 6 and back, takes four turns, more than two.
		tapCell(0, 3);
		tapCell(0, 5);
		assertEquals(6, GameScreen.m_allb[3][0]);
		assertEquals(6, GameScreen.m_allb[5][0]);
		assertEquals("the second becomes the selection", 5, GameScreen.m_nSelectRow);
	}

	@Test
	public void anEarnedItemIsUsedOnTheOpponent()
	{
		round(MAP);
		tapCell(0, 1);
		tapCell(2, 1);
		host.clientLine();
		assertEquals("the 3s earn item 3", 3, GameScreen.m_itemXYZ[0][0]);
		// Key '1' opens the item screen, status 1, and FIRE there sends the item as a 202 and
		// empties the slot.
		host.key('1');
		assertEquals(1, GameScreen.m_nScreenStatus);
		host.key(host.keyOf(Canvas.FIRE));
		assertEquals("202&posID=0&value=3", host.clientLine());
		assertEquals(-1, GameScreen.m_itemXYZ[0][0]);
	}

	@Test
	public void anOpponentsItemAddsAPairHere()
	{
		round(MAP);
		tapCell(0, 0);
		tapCell(1, 0);
		host.clientLine();
		// Item 3 from seat 1 lands on this board; its effect only runs as paints go by, so
		// runEffects must come before the checks.
		host.receive("202&posID=1&value=3");
		runEffects();
		assertTrue(GameScreen.m_allb[0][0] >= 5 && GameScreen.m_allb[0][0] == GameScreen.m_allb[0][1]);
		assertEquals("203&posID=0&score=0&LianJi=1", host.clientLine());
	}

	@Test
	public void aBoardWithNoPairIsReshuffled()
	{
		round(STUCK);
		// The 6s sit diagonally with 7s at the other two corners, so no path of at most two turns
		// links either pair; five ticks are enough for the game to queue a KINGSELF effect.
		for (int i = 0; i < 5; i++)
		{
			host.tick();
		}
		assertEquals(Effect.KINGSELF, ((Effect) GameScreen.effectVec.lastElement()).kind);
		runEffects();
		assertTrue(GameScreen.effectVec.isEmpty());
		// The test expects the reshuffled board to keep both 6s within the top-left 2x2 block that
		// held the four tiles.
		int sixes = 0;
		for (int r = 0; r < 2; r++)
			for (int c = 0; c < 2; c++)
				sixes += GameScreen.m_allb[r][c] == 6 ? 1 : 0;
		assertEquals(2, sixes);
	}

	@Test
	public void theSoundIconTogglesSound()
	{
		round(MAP);
		boolean on = Display.soundOn;
		// The second tap puts soundOn back, since Display's field is static and seen by later
		// tests.
		host.tap(GameBase.soundX + 1, GameBase.soundY + 1);
		assertEquals(!on, Display.soundOn);
		host.tap(GameBase.soundX + 1, GameBase.soundY + 1);
		assertEquals(on, Display.soundOn);
	}

	@Test
	public void scoresFromTheServerMoveTheRaceBars()
	{
		round(MAP);
		// result=0 records the opponent's score without ending the round, so the screen status
		// stays 0.
		host.receive("203&posID=1&score=40&LianJi=2&result=0");
		assertEquals(40, GameScreen.m_scores[1]);
		assertEquals(0, GameScreen.m_nScreenStatus);
		assertNotNull(host.paint());
	}

	@Test
	public void aLossIsShownThenAKeyLeavesItAndAnotherAsksForTheNextRound()
	{
		round(MAP);
		// result=2 opens the loss screen, status 3; one key leaves it for state -4 and status 2,
		// and a second key moves to -2 and asks for the next round with a bare 21.
		host.receive("203&posID=1&score=100&LianJi=2&result=2");
		assertEquals(3, GameScreen.m_nScreenStatus);
		host.paint();
		host.key('5');
		assertEquals(-4, GameBase.gameState);
		assertEquals(2, GameScreen.m_nScreenStatus);
		host.key('5');
		assertEquals(-2, GameBase.gameState);
		assertEquals("21", host.clientLine());
		round(MAP);
		assertEquals(1, GameBase.gameState);
		assertEquals(0, GameScreen.m_nScreenStatus);
	}

	@Test
	public void aPracticeRoundEndsWhenTheBoardIsClearAndATapLeavesIt()
	{
		// m_islocal is static, so the finally block turns it off again for the networked tests.
		GameScreen.m_islocal = true;
		try
		{
			// A one-pair board: clearing it ends the practice round with status 5, and a tap on
			// cell 4,4 leaves it.
			round("5;5;-1;-1;-1;-1;-1;-1;-1," + E + "," + E + "," + E + "," + E + "," + E + "," + E + "," + E);
			tapCell(0, 0);
			tapCell(1, 0);
			assertEquals(5, GameScreen.m_nScreenStatus);
			host.paint();
			tapCell(4, 4);
			assertEquals(-4, GameBase.gameState);
			assertEquals(2, GameScreen.m_nScreenStatus);
		}
		finally
		{
			GameScreen.m_islocal = false;
		}
	}

	@Test
	public void theRestoreRebuildsBoardScoresAndSeat()
	{
		// A restore with CurwhosTurn=1, myTurn=1 and score=30;50 leaves mySeat at 1, so the
		// finally block puts seat 0 back for the tests expecting posID=0.
		host.receive("25&map=" + MAP + "&CurClientState=1&CurwhosTurn=1&mapArr=0;1&score=30;50&myTurn=1");
		try
		{
			assertEquals(1, GameBase.mySeat);
			assertEquals(1, GameBase.gameState);
			assertEquals(50, GameScreen.m_scores[1]);
			assertEquals(5, GameScreen.m_allb[0][0]);
			assertEquals(0, GameScreen.m_mianb[0][0]);
		}
		finally
		{
			GameBase.mySeat = 0;
		}
	}

	@Test
	public void pathsTakeAtMostTwoTurnsInsideTheGrid()
	{
		// Row 0 is 5 7 5 over row 1's lone 7 in column 1; row 2 has a 5 in column 3; row 3 has 8s
		// in columns 0 and 3; rows 5 to 7 are the walled 6s of MAP.
		round("5;7;5;-1;-1;-1;-1;-1;-1,-1;7;-1;-1;-1;-1;-1;-1;-1,-1;-1;-1;5;-1;-1;-1;-1;-1,8;-1;-1;8;-1;-1;-1;-1;-1,"
			+ E + ",6;7;-1;-1;-1;-1;-1;-1;-1,7;7;-1;-1;-1;-1;-1;-1;-1,6;7;-1;-1;-1;-1;-1;-1;-1");
		// findPath takes column then row for each end; the assertions read its int[4] as two
		// corner slots, -1 marking an unused one, and the 8s of row 3 have only empty cells
		// between them.
		assertArrayEquals("straight over a gap", new int[] { -1, -1, -1, -1 }, game.findPath(0, 3, 3, 3));
		// From the 5 at column 2, row 0 down to row 2, then right to the 5 at column 3: one
		// corner.
		int[] one = game.findPath(2, 0, 3, 2);
		assertTrue("one turn", one[0] >= 0 && one[2] == -1);
		// The 7s block both row 0 and row 1 between the 5s, so the path goes down column 0 to row
		// 2, across and back up column 2: two corners.
		int[] two = game.findPath(0, 0, 2, 0);
		assertTrue("two turns", two[0] >= 0 && two[2] >= 0);
		// The 6 at row 7 has 7s above and to its right and the grid edge on its other sides, so
		// null comes back.
		assertNull("walled in", game.findPath(0, 5, 0, 7));
		assertNull("the same cell", game.findPath(0, 0, 0, 0));
	}
}
