package game.elous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import u.GameBase;
import u.TestHost;

/**
 * BrickGame as the framework drives it: seat 0 of two on a 240x320 touch screen (cells of 10 px,
 * the board at 28, 2). The game's own 20 ms timer keeps painting, so most tests first make the
 * drop interval so long that the piece moves only when told to.
 */
public class BrickGameTest {

    static TestHost host;
    static BrickGame g;

    @BeforeClass
    public static void join() throws Exception {
        host = TestHost.start("game.elous.BrickGame");
        host.receive("20&seat=0&count=2&ids=1;2&names=a;b");
        g = (BrickGame) host.game();
    }

    /** A round starts (21) and the piece stays where it is until moved. */
    static void round() {
        host.receive("21");
        g.dropInterval = 100000;
    }

    /** The falling piece becomes a flat bar at the top, in columns 4 to 7 of row 1. */
    static void bar() {
        g.piece.shape = new int[][] {{0, 0, 0, 0}, {1, 1, 1, 1}, {0, 0, 0, 0}, {0, 0, 0, 0}};
        g.piece.type = 1;
        g.piece.rotateSpawn();
        g.piece.spawn();
    }

    static void key(int action) {
        host.key(host.keyOf(action));
        host.keyRelease(host.keyOf(action));
    }

    /** Paints, and gives a paint of the game's own timer that may have run alongside time to end. */
    static void paint() throws Exception {
        host.paint();
        Thread.sleep(50);
    }

    /** The next line the client sent that starts with prefix, skipping others. */
    static String sent(String prefix) {
        for (int waits = 0; waits < 5; ) {
            String s = host.clientLine();
            if (s == null) {
                waits++;
            } else if (s.startsWith(prefix)) {
                return s;
            }
        }
        return null;
    }

    /** Rows holding garbage. */
    static int garbageRows() {
        int n = 0;
        for (int r = 0; r < BrickGame.boardRows; r++) {
            for (int c = 0; c < BrickGame.boardCols; c++) {
                if (g.board.cells[r][c] == Board.GARBAGE) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    @Test
    public void roundStart() {
        host.receive("21");
        assertEquals(1000, GameBase.gameState);
        assertEquals(1800, GameBase.countdown);
        assertEquals(0, garbageRows());
        assertEquals(4, g.piece.getCol());
        assertNotNull(host.paint());
    }

    @Test
    public void mapsOfTheRoundAndTheOpponent() {
        host.receive("25&map=888888888880;088888888888");
        assertEquals(1000, GameBase.gameState);
        assertEquals(2, garbageRows());
        assertEquals(0, g.board.cells[18][11]);
        assertEquals(0, g.board.cells[19][0]);
        host.receive("368&map=3");
        assertEquals(0, garbageRows());
        assertEquals(3, g.board.cells[19][0]);
        assertNotNull(host.paint());
    }

    @Test
    public void pieceFallsByItself() {
        round();
        g.dropInterval = 2;
        for (int i = 0; i < 4; i++) {
            host.paint();
        }
        assertTrue(g.piece.getRow() > 0);
    }

    @Test
    public void keysMoveRotateAndDrop() throws Exception {
        round();
        bar();
        key(Canvas.LEFT);
        assertEquals(3, g.piece.getCol());
        // held right repeats to the wall
        host.key(host.keyOf(Canvas.RIGHT));
        for (int i = 0; i < 100 && g.piece.getCol() < 8; i++) {
            Thread.sleep(20);
        }
        host.keyRelease(host.keyOf(Canvas.RIGHT));
        assertEquals(8, g.piece.getCol());
        key(Canvas.UP);
        key(Canvas.DOWN);
        assertEquals(16, g.piece.getRow());
        paint();
        for (int r = 16; r < 20; r++) {
            assertEquals(1, g.board.cells[r][10]);
        }
        assertEquals(0, g.piece.getRow());
    }

    @Test
    public void pointerMovesRotatesAndDrops() {
        round();
        bar();
        host.tap(20, 150);
        assertEquals(3, g.piece.getCol());
        host.tap(200, 150);
        assertEquals(4, g.piece.getCol());
        host.tap(88, 10);
        host.tap(88, 150);
        assertEquals(16, g.piece.getRow());
    }

    @Test
    public void fullRowCleared() throws Exception {
        round();
        bar();
        for (int c = 0; c < 12; c++) {
            g.board.cells[19][c] = c < 4 || c > 7 ? Board.GARBAGE : 0;
        }
        key(Canvas.DOWN);
        paint();
        assertEquals(0, garbageRows());
        assertEquals(1, BrickGame.lineScores[0]);
        assertEquals(1, g.queue.size());
    }

    @Test
    public void garbageRisesAndScoreIsSent() {
        round();
        // a row every 6 s, the score every 12 s
        assertEquals("366&score=0&turn=0", sent("366&score"));
        assertEquals(2, garbageRows());
    }

    @Test
    public void topOut() throws Exception {
        round();
        for (int r = 1; r < 20; r++) {
            for (int c = 1; c < 12; c++) {
                g.board.cells[r][c] = Board.GARBAGE;
            }
        }
        // the paints that the game's own timer asks for drop the piece, on the one paint thread
        g.dropInterval = 1;
        for (int i = 0; i < 250 && g.state != 5; i++) {
            Thread.sleep(20);
        }
        assertEquals(5, g.state);
        assertEquals("366&over=1", sent("366&over"));
        // the game over is sent once
        for (int i = 0; i < 5; i++) {
            host.paint();
        }
        g.sendScore(7);
        assertEquals("366&score=7&turn=0", sent("366"));
    }

    @Test
    public void itemQueueByKeysAndTaps() throws Exception {
        host.receive("25&map=088888888888;088888888888;088888888888;088888888888");
        g.dropInterval = 100000;
        g.queue.addElement("1");
        g.queue.addElement("4");
        host.key(Canvas.KEY_NUM1);
        assertEquals(4, g.state);
        host.paint();
        key(Canvas.FIRE);
        assertEquals("367&daojutype=1", sent("367"));
        key(Canvas.FIRE);
        assertEquals(0, g.queue.size());
        paint();
        assertEquals(1, garbageRows());
        // tapping a slot twice uses it
        g.queue.addElement("5");
        host.tap(155, 70);
        host.tap(155, 70);
        assertEquals("367&daojutype=5", sent("367"));
    }

    @Test
    public void opponentItemsActOnThisBoard() throws Exception {
        round();
        int[] rows = {1, 4, 3, 0};
        for (int code = 1; code <= 6; code++) {
            int speed = g.dropInterval;
            host.receive("367&daojutype=" + code);
            paint();
            if (code <= 4) {
                assertEquals(rows[code - 1], garbageRows());
            } else {
                assertEquals(code == 5 ? speed - 5 : speed + 5, g.dropInterval);
            }
            for (int i = 0; i < Skill.SHOWN; i++) {
                host.paint();
            }
            assertTrue(g.items.isEmpty());
        }
    }

    @Test
    public void lineCountView() {
        round();
        host.key(Canvas.KEY_NUM3);
        assertEquals(7, g.state);
        int row = g.piece.getRow();
        g.dropInterval = 1;
        host.paint();
        host.paint();
        assertEquals(row, g.piece.getRow());
        host.key(Canvas.KEY_NUM3);
        assertEquals(0, g.state);
    }

    @Test
    public void winOrLoseThenGoOn() {
        round();
        host.receive("366&turn=1&score=3&result=1");
        assertEquals(-103, GameBase.gameState);
        assertEquals(3, BrickGame.lineScores[1]);
        host.paint();
        host.key(Canvas.KEY_NUM5);
        assertEquals(-4, GameBase.gameState);
        host.key(Canvas.KEY_NUM5);
        assertEquals(-2, GameBase.gameState);
        assertEquals("21", sent("21"));
        round();
        host.receive("366&turn=1&score=0&result=2");
        assertEquals(-104, GameBase.gameState);
        host.tap(120, 160);
        assertEquals(-4, GameBase.gameState);
        host.paint();
    }
}
