package game.match;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on: runs through a cell, and the dealt board. */
public class MatchCheckerTest {
	final Game game = new Game(null);
	final MatchChecker checker = new MatchChecker(game);

	/** A board with no equal neighbours, then the given cells set: {row, col, value} each. */
	void board(int[][] cells) {
		for (int r = 0; r < 8; r++) {
			for (int c = 0; c < 8; c++) {
				game.board[r][c] = (byte) ((3 * r + 2 * c) % 7 + 1);
			}
		}
		for (int i = 0; i < cells.length; i++) {
			game.board[cells[i][0]][cells[i][1]] = (byte) cells[i][2];
		}
	}

	@Test
	public void rowColumnAndBothRunsAreMarked() {
		// row 2, columns 1..3
		board(new int[][] { { 2, 1, 6 }, { 2, 2, 6 }, { 2, 3, 6 } });
		assertTrue(checker.markMatches((byte) 2, (byte) 3, true));
		assertArrayEquals(new byte[] { 7, -6, -6, -6, 1 }, new byte[] { game.board[2][0], game.board[2][1], game.board[2][2], game.board[2][3], game.board[2][4] });
		// column 5, rows 3..6, found from a cell already marked
		board(new int[][] { { 3, 5, 5 }, { 4, 5, -5 }, { 5, 5, 5 }, { 6, 5, 5 } });
		assertTrue(checker.markMatches((byte) 5, (byte) 5, true));
		assertArrayEquals(new byte[] { 3, -5, -5, -5, -5, 4 }, new byte[] { game.board[2][5], game.board[3][5], game.board[4][5], game.board[5][5], game.board[6][5], game.board[7][5] });
		// a cross through (4,4): both runs
		board(new int[][] { { 4, 2, 6 }, { 4, 3, 6 }, { 4, 4, 6 }, { 2, 4, 6 }, { 3, 4, 6 } });
		assertTrue(checker.markMatches((byte) 4, (byte) 4, true));
		assertArrayEquals(new byte[] { 1, -6, -6, -6, 2, 5, -6, -6, 3 }, new byte[] { game.board[4][1], game.board[4][2], game.board[4][3], game.board[4][4], game.board[4][5], game.board[1][4], game.board[2][4], game.board[3][4], game.board[5][4] });
	}

	@Test
	public void minus99AndNoMatchMarkNothing() {
		board(new int[][] { { 0, 0, -99 }, { 0, 1, -99 }, { 0, 2, -99 } });
		assertFalse(checker.markMatches((byte) 0, (byte) 1, true));
		// two in a row do not match, and the start cell is made positive again
		board(new int[][] { { 7, 6, -5 }, { 7, 7, 5 } });
		assertFalse(checker.markMatches((byte) 7, (byte) 6, true));
		assertTrue(game.board[7][6] == 5 && game.board[7][7] == 5);
	}

	@Test(timeout = 20000)
	public void fillBoardDealsNoRunAndItemsOnFreeCells() {
		for (int n = 0; n < 10000; n++) {
			game.fillBoard();
			for (byte r = 0; r < 8; r++) {
				for (byte c = 0; c < 8; c++) {
					assertFalse(checker.markMatches(r, c, false));
				}
			}
			for (int i = 0; i < game.items.size(); i++) {
				for (int j = 0; j < i; j++) {
					Item a = (Item) game.items.elementAt(i);
					Item b = (Item) game.items.elementAt(j);
					assertFalse(a.row == b.row && a.col == b.col);
				}
			}
		}
	}
}
