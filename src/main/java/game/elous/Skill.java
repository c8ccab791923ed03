/*
 * An item acting on this player's Board: one that the opponent used on us (message 367) or one
 * of ours used on ourselves. BrickGame paints the first pending Skill each frame; its first paint
 * applies the effect, it stays up as a popup with the item's icon for SHOWN paints, then it
 * removes itself from game.items so the next one can run.
 */
package game.elous;

import javax.microedition.lcdui.Graphics;

final class Skill {

    /**
     * Paints the popup stays up, about a second at the timer's 20 ms repaints.
     */
    static final int SHOWN = 50;

    private final Board board;
    private final BrickGame game;
    private final int code;
    private int paints;

    Skill(Board board, BrickGame game, int code) {
        this.board = board;
        this.game = game;
        this.code = code;
    }

    /**
     * Paints the popup, a box in the middle of the board with icon code - 1 of magicImage, y
     * pixels lower.
     */
    void draw(Graphics g, int y) {
        if (paints++ == 0) {
            apply();
        }
        int cs = BrickGame.cellSize;
        int w = 6 * cs;
        int h = 3 * cs;
        int bx = BrickGame.boardX + 2 + (BrickGame.boardPixelWidth - w) / 2;
        int by = BrickGame.boardY + 2 + (BrickGame.boardPixelHeight - h) / 2 + y;
        u.GameBase.drawBox(g, bx, by, w, h);
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(bx + (w - cs) / 2, by + cs, cs, cs);
        g.drawImage(BrickGame.magicImage, bx + (w - cs) / 2 - (code - 1) * BrickGame.magicHeight, by + cs, 20);
        g.setClip(cx, cy, cw, ch);
        if (paints >= SHOWN) {
            game.items.removeElement(this);
        }
    }

    /**
     * 1 adds a row, 2 three; 3 removes the bottom row, 4 three; 5 makes the piece fall faster
     * (five paints a row less, down to five), 6 slower (five more).
     */
    private void apply() {
        switch (code) {
            case 2:
                board.addRandomRow();
                board.addRandomRow();
                // falls through: the third row
            case 1:
                board.addRandomRow();
                break;

            case 4:
                board.removeRow();
                board.removeRow();
                // falls through: the third row
            case 3:
                board.removeRow();
                break;

            case 5:
                if (game.dropInterval > 5) {
                    game.dropInterval -= 5;
                }
                break;

            case 6:
                game.dropInterval += 5;
                break;
        }
    }
}
