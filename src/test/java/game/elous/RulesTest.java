package game.elous;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** Board and Piece rules: clearing rows, collision, rotation. */
public class RulesTest {

    BrickGame game;
    Board board;
    Piece piece;

    @Before
    public void setUp() {
        game = new BrickGame();
        game.queue = new Vector();
        BrickGame.lineScores = new int[2];
        u.GameBase.currentTurn = 0;
        board = game.board;
        piece = game.piece;
        // the falling piece: a flat bar in columns 4 to 7 of row 1
        piece.shape = new int[][] {{0, 0, 0, 0}, {1, 1, 1, 1}, {0, 0, 0, 0}, {0, 0, 0, 0}};
        piece.type = 1;
        piece.rotateSpawn();
        piece.spawn();
    }

    void fill(int row, int hole) {
        for (int c = 0; c < 12; c++) {
            board.cells[row][c] = c == hole ? 0 : Board.GARBAGE;
        }
    }

    @Test
    public void clearingRows() {
        // none: no full row among the piece's four
        fill(19, 3);
        assertFalse(board.place(null, 16));
        assertEquals(0, game.queue.size());
        // one: the rows above sink
        fill(18, -1);
        board.cells[17][0] = 2;
        assertTrue(board.place(null, 16));
        assertArrayEquals(new int[] {18, -1, -1, -1}, board.clearedRows);
        assertEquals(2, board.cells[18][0]);
        assertEquals(1, BrickGame.lineScores[0]);
        assertEquals(1, game.queue.size());
        // several, with a row that is not full between them
        fill(16, -1);
        fill(17, 5);
        fill(18, -1);
        assertTrue(board.place(null, 16));
        assertArrayEquals(new int[] {16, 18, -1, -1}, board.clearedRows);
        assertEquals(3, BrickGame.lineScores[0]);
        assertEquals(0, board.cells[18][5]);
        assertEquals(0, board.cells[19][3]);
    }

    @Test
    public void collisionAtWallsAndFloor() {
        for (int i = 0; i < 4; i++) {
            piece.move(1);
        }
        assertFalse(piece.canMove(1));
        for (int i = 0; i < 8; i++) {
            piece.move(2);
        }
        assertFalse(piece.canMove(2));
        // a brick in the way stops the drop
        board.cells[10][9] = Board.GARBAGE;
        piece.drop();
        assertEquals(8, piece.getRow());
        board.cells[10][9] = 0;
        piece.drop();
        assertEquals(18, piece.getRow());
        assertFalse(piece.moveDown(true));
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1}, board.cells[19]);
    }

    @Test
    public void rotationRefusedWhenBlocked() {
        // the bar turns upright in column 6, rows 0 to 3
        board.cells[3][6] = Board.GARBAGE;
        assertFalse(piece.canRotate());
        board.cells[3][6] = 0;
        assertTrue(piece.canRotate());
        piece.rotate();
        piece.drop();
        assertEquals(16, piece.getRow());
    }
}
