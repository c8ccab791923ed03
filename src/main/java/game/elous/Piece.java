/*
 * The falling piece of BrickGame and the next one shown in the preview. A piece is a 4 by 4 box
 * of cells placed on the Board by its top-left cell; the falling one is kept here, the next one
 * is shape and type, which paintPreview draws.
 */
package game.elous;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

final class Piece {

    /**
     * The seven pieces, rows of their 4 by 4 box; type t is SHAPES[t - 1] and is drawn with
     * brick frame t - 1.
     */
    private static final String[][] SHAPES = {
        {"0000", "1111"},
        {"11", "11"},
        {"010", "111"},
        {"011", "110"},
        {"110", "011"},
        {"100", "111"},
        {"001", "111"},
    };

    private static final Random random = new Random();

    /**
     * The next piece: its cells, 1 filled, and its type 1 to 7.
     */
    int[][] shape;
    int type;
    private final Board board;
    private int[][] blocks;
    private int blockType;
    private int row;
    private int col;

    Piece(Board board) {
        this.board = board;
        type = 1 + random.nextInt(SHAPES.length);
        shape = shapeOf(type);
        rotateSpawn();
    }

    private static int[][] shapeOf(int t) {
        int[][] m = new int[4][4];
        String[] rows = SHAPES[t - 1];
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length(); c++) {
                m[r][c] = rows[r].charAt(c) - '0';
            }
        }
        return m;
    }

    /**
     * Draws brick frame frame of the strip, one cellSize square, at x, y.
     */
    static void drawCell(int x, int y, Graphics g, int frame) {
        int cs = BrickGame.cellSize;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, cs, cs);
        g.drawImage(BrickGame.brickImage, x - frame * cs, y, 20);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * True when the piece fits one row lower (step moves it there). Otherwise, with fix, the
     * piece is written into the board's cells where it is, and false is returned; doing it again
     * writes the same cells.
     */
    boolean moveDown(boolean fix) {
        if (fits(blocks, row + 1, col)) {
            return true;
        }
        if (fix) {
            synchronized (board) {
                for (int r = 0; r < 4; r++) {
                    for (int c = 0; c < 4; c++) {
                        if (blocks[r][c] != 0 && row + r >= 0) {
                            board.cells[row + r][col + c] = blockType;
                        }
                    }
                }
            }
        }
        return false;
    }

    void step() {
        row++;
    }

    int getRow() {
        return row;
    }

    int getCol() {
        return col;
    }

    /**
     * The next piece becomes the falling one and another next piece is chosen.
     */
    void rotateSpawn() {
        blocks = shape;
        blockType = type;
        type = 1 + random.nextInt(SHAPES.length);
        shape = shapeOf(type);
    }

    /**
     * Puts the falling piece at the top, in the middle.
     */
    void spawn() {
        row = 0;
        col = (BrickGame.boardCols - 4) / 2;
    }

    /**
     * Draws the falling piece on the screen, over the board blitted at boardX, boardY, whose
     * cells start 2 px inside.
     */
    void draw(Graphics g) {
        int cs = BrickGame.cellSize;
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                if (blocks[r][c] != 0 && row + r >= 0) {
                    drawCell(BrickGame.boardX + 2 + (col + c) * cs, BrickGame.boardY + 2 + (row + r) * cs, g, blockType - 1);
                }
            }
        }
    }

    /**
     * dir 1 is left, 2 right.
     */
    boolean canMove(int dir) {
        return fits(blocks, row, dir == 1 ? col - 1 : col + 1);
    }

    void move(int dir) {
        col += dir == 1 ? -1 : 1;
    }

    boolean canRotate() {
        return fits(rotated(), row, col);
    }

    void rotate() {
        blocks = rotated();
    }

    /**
     * Lets the piece fall as far as it fits; it lands on the next step.
     */
    void drop() {
        while (fits(blocks, row + 1, col)) {
            row++;
        }
    }

    /**
     * The falling piece turned clockwise inside the n by n corner of its box, n the width of its
     * type's rows: 4 for the bar, 2 for the square (which turns onto itself), 3 for the others.
     */
    private int[][] rotated() {
        int n = SHAPES[blockType - 1][0].length();
        int[][] m = new int[4][4];
        for (int r = 0; r < n; r++) {
            for (int c = 0; c < n; c++) {
                m[r][c] = blocks[n - 1 - c][r];
            }
        }
        return m;
    }

    /**
     * True when every filled cell of m, with its box at r, c, is inside the walls and above the
     * floor and lies on an empty board cell; rows above the board are free.
     */
    private boolean fits(int[][] m, int r, int c) {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                if (m[i][j] == 0) {
                    continue;
                }
                if (c + j < 0 || c + j >= BrickGame.boardCols || r + i >= BrickGame.boardRows) {
                    return false;
                }
                if (r + i >= 0 && board.cells[r + i][c + j] != 0) {
                    return false;
                }
            }
        }
        return true;
    }
}
