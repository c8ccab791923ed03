/*
 * The grid of BrickGame: boardRows by boardCols cells, 0 empty and v a brick drawn with frame
 * v - 1 (the garbage rows use GARBAGE). The landed piece is written into cells by
 * Piece.moveDown(true); place then clears the full rows it made, counts them for this seat and
 * earns an item. Grid changes made outside a paint set game.needRedraw, so the next paint redraws
 * the offscreen board. The timer thread adds rows while paints and messages change the grid, so
 * the grid changes hold the Board's lock.
 */
package game.elous;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class Board {

    /**
     * Cell value of a garbage row.
     */
    static final int GARBAGE = 8;

    private static final Random random = new Random();

    int[][] cells = new int[BrickGame.boardRows][BrickGame.boardCols];
    /**
     * The rows cleared by the last place, -1 in the unused entries; a piece clears at most four.
     */
    int[] clearedRows = {-1, -1, -1, -1};
    private final BrickGame game;
    /**
     * The game's drop interval when it was built, restored each round after speed items.
     */
    private final int speed;

    Board(BrickGame game) {
        this.game = game;
        speed = game.dropInterval;
    }

    /**
     * Raises the stack by one row and fills the bottom with a garbage row with one hole; the top
     * row is pushed out.
     */
    synchronized void addRandomRow() {
        int[] bottom = cells[0];
        for (int r = 0; r < BrickGame.boardRows - 1; r++) {
            cells[r] = cells[r + 1];
        }
        int hole = random.nextInt(BrickGame.boardCols);
        for (int c = 0; c < BrickGame.boardCols; c++) {
            bottom[c] = c == hole ? 0 : GARBAGE;
        }
        cells[BrickGame.boardRows - 1] = bottom;
        game.needRedraw = true;
    }

    /**
     * Removes the bottom row; the rows above sink by one.
     */
    synchronized void removeRow() {
        removeRow(BrickGame.boardRows - 1);
        game.needRedraw = true;
    }

    private void removeRow(int row) {
        int[] top = cells[row];
        for (int r = row; r > 0; r--) {
            cells[r] = cells[r - 1];
        }
        for (int c = 0; c < BrickGame.boardCols; c++) {
            top[c] = 0;
        }
        cells[0] = top;
    }

    /**
     * A new round on the grid as it is (a loaded map stays): the speed is restored, no rows are
     * flashing, and there is one line count a seat.
     */
    synchronized void reset() {
        game.dropInterval = speed;
        for (int i = 0; i < clearedRows.length; i++) {
            clearedRows[i] = -1;
        }
        if (BrickGame.lineScores.length < u.GameBase.playerCount) {
            BrickGame.lineScores = new int[u.GameBase.playerCount];
        }
        game.needRedraw = true;
    }

    /**
     * Empties the grid.
     */
    synchronized void clear() {
        for (int r = 0; r < BrickGame.boardRows; r++) {
            for (int c = 0; c < BrickGame.boardCols; c++) {
                cells[r][c] = 0;
            }
        }
        for (int i = 0; i < clearedRows.length; i++) {
            clearedRows[i] = -1;
        }
        game.needRedraw = true;
    }

    /**
     * Paints every cell into the offscreen image, whose playfield starts at 2, 2.
     */
    synchronized void draw(Graphics g) {
        int cs = BrickGame.cellSize;
        for (int r = 0; r < BrickGame.boardRows; r++) {
            for (int c = 0; c < BrickGame.boardCols; c++) {
                if (cells[r][c] == 0) {
                    BrickGame.fillRectColor(g, 2 + c * cs, 2 + r * cs, cs, cs, BrickGame.clearColor);
                } else {
                    Piece.drawCell(2 + c * cs, 2 + r * cs, g, cells[r][c] - 1);
                }
            }
        }
    }

    /**
     * Settles a landed piece whose box starts at row: clears the full rows among its four,
     * lists them in clearedRows, adds them to this seat's line count and, while the queue has a
     * free slot, puts one item code 1 to 6 into game.queue. True when rows were cleared. g is
     * not drawn on; the caller redraws the board.
     */
    synchronized boolean place(Graphics g, int row) {
        int n = 0;
        for (int i = 0; i < clearedRows.length; i++) {
            clearedRows[i] = -1;
        }
        for (int r = Math.max(row, 0); r < row + 4 && r < BrickGame.boardRows; r++) {
            boolean full = true;
            for (int c = 0; c < BrickGame.boardCols; c++) {
                if (cells[r][c] == 0) {
                    full = false;
                }
            }
            if (full) {
                removeRow(r);
                clearedRows[n++] = r;
            }
        }
        if (n == 0) {
            return false;
        }
        BrickGame.lineScores[u.GameBase.currentTurn] += n;
        Vector queue = game.queue;
        if (queue.size() < 2 * BrickGame.queueCols) {
            queue.addElement(String.valueOf(1 + random.nextInt(6)));
        }
        return true;
    }

    /**
     * The map of a round (message 25), see applyMap.
     */
    void loadMap(String map) {
        applyMap(map);
    }

    /**
     * Replaces the grid by a map: rows separated by ';', the last one the bottom row, each a digit
     * a cell (0 empty, v a brick of frame v - 1) from the left; missing rows and cells are empty,
     * e.g. "888888888880;088888888888" fills the two bottom rows but for one hole each.
     */
    synchronized void applyMap(String map) {
        clear();
        Vector rows = u.GameBase.split(map, ';');
        int top = BrickGame.boardRows - rows.size();
        for (int i = Math.max(0, -top); i < rows.size(); i++) {
            String s = (String) rows.elementAt(i);
            for (int c = 0; c < s.length() && c < BrickGame.boardCols; c++) {
                int v = s.charAt(c) - '0';
                cells[top + i][c] = v > 0 && v <= 9 ? v : 0;
            }
        }
    }
}
