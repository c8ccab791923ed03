/*
 * Runs one player's 8×8 tile-matching board: it takes key and touch input, animates swaps, clears,
 * drops and item effects, keeps per-player scores and draws everything. Input picks two adjacent
 * cells and starts a swap. tick then advances a frame counter for the current state and calls
 * trySwap, which keeps the swap or hands over to a swap-back. A kept swap leads to a clear, where
 * resolveMatches scores and compacts the board. The drop that follows is advanced by drawFalling
 * from paint, and it either chains into another clear or returns to idle. Actions that arrive
 * while an animation runs are queued by queueKey and replayed by flushPendingKeys when the game
 * goes idle again.
 */
package game.match;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import u.GameBase;
import u.Display;

/**
 * Input handlers, tick and paint all share the fields below. state selects the phase: -1 idle, 0
 * drop, 1 clear, 2 swap, 3 swap back, 4 item effect, 6 and 7 end animations, 8 item panel. busy
 * tells tick and paint whether an animation is running.
 */
public final class Game {

    public GameView							view;
    private Image							bigImage;
    private Image							smallImage;
    private Image							bigItemImage;
    private Image							smallItemImage;
    private Image							bombImage;
    private Image							smileImage;
    private Image							magicMenuImage;
    private Image							panelImage;
    /**
     * Tile values indexed [y][x]. Values 1 to 7 are tile faces; a negative value marks a cell that
     * was matched, or a tile still hidden while it falls, and drawBoard leaves such cells black.
     */
    public byte[][]						board = new byte[8][8];
    /**
     * Item objects reused as falling-tile records: row holds the column, col holds the row and
     * kind holds the steps left before the tile lands.
     */
    private Vector							fallingTiles;
    /**
     * Bonus items lying on the board. Everywhere in this class an Item's row field is compared
     * with an x (column) and its col field with a y (row).
     */
    public Vector							items;
    /**
     * Kinds of the collected items, filled from index 0 up to lastItemIndex, which is -1 when
     * nothing is held; addItem stops once all six are used.
     */
    public byte[]							itemSlots;
    public byte							lastItemIndex;
    /**
     * Slot highlighted in the item panel, or -1 when none is highlighted.
     */
    private byte						selectedSlot;
    /**
     * Action bytes stored as Strings while an animation runs; flushPendingKeys replays them in
     * arrival order.
     */
    private Vector						pendingKeys = new Vector();
    /**
     * Keyboard cursor cell, 0 to 7 on each axis, wrapping at the edges.
     */
    private byte						cursorX;
    private byte						cursorY;
    /**
     * Swap animation frame. tick counts it up and drawSwap moves each tile 3 pixels per frame.
     */
    private byte						swapFrame;
    /**
     * One-shot flags that make the next paint redraw the board or the whole screen; they are set
     * when an animation ends.
     */
    private boolean					redrawBoard;
    private boolean					redrawScreen;
    /**
     * First selected cell and the value it held when picked; -1 coordinates mean nothing is
     * selected. The stored value restores the cell if the swap is undone.
     */
    private byte						firstX;
    private byte						firstY;
    private byte						firstValue;
    /**
     * Second cell of a swap. It is only set when it is orthogonally next to the first cell.
     */
    private byte						secondX;
    private byte						secondY;
    private byte						secondValue;
    /**
     * Rectangle that drawFalling rescans for chained matches once every tile has landed;
     * resolveMatches sets it to the whole board.
     */
    private byte						checkStartX;
    private byte						checkStartY;
    private byte						checkEndX;
    private byte						checkEndY;
    private byte						state;
    /**
     * True while an animation runs. tick only advances state when it is set, and onKey ignores
     * input then, except in state 7.
     */
    private boolean					busy;
    /**
     * Flips between 0 and 1 on every tick while a first cell is selected, which makes its outline
     * blink.
     */
    private byte						blink;
    private Random					random;
    /**
     * Owner of the match test markMatches and of the found list that resolveMatches fills and
     * empties.
     */
    private MatchChecker			matcher;
    /**
     * Cleared once the current player's score reaches 100, so the capped score goes out through
     * the client only once.
     */
    private boolean					reportScore = true;
    /**
     * Clear animation counter running from -4 to 4. Negative frames still show the matched tiles,
     * 0 to 3 pick a bomb frame, and reaching 5 ends the phase.
     */
    private byte						bombFrame;
    /**
     * Chain counter. Each removed cell adds combo points, so a cell cleared in the second step of
     * a chain is worth twice as much as one in the first.
     */
    private byte						combo;
    /**
     * Item kind being played in state 4, or -1 when none is.
     */
    private byte						activeItem;
    private byte						effectFrame;
    private ItemController			itemController;
    /**
     * Read by the end phases: they wait until its seconds reach 7.
     */
    public IdleTimer					timer;

    /**
     * Board origin and sizes in pixels; loadImages recomputes all four from the tile strip and the
     * screen size.
     */
    private int							boardX = 12;
    private int							boardY = 12;
    private int							cellSize = 13;
    private int							tileSize = 11;

    /**
     * Per-player scores from 0 to 100, indexed by player number.
     */
    private int							scores[] = new int[2];

    /**
     * Coordinates and check fields set to -1 mean unset. Starting in state -1 with busy false
     * leaves the game ready for input; the board stays all zero until fillBoard runs.
     */
    public Game(GameView view) {
        this.view = view;
        lastItemIndex = -1;
        selectedSlot = -1;
        cursorX = 4;
        cursorY = 4;
        swapFrame = -1;
        redrawBoard = true;
        redrawScreen = true;
        firstX = -1;
        firstY = -1;
        firstValue = -1;
        secondX = -1;
        secondY = -1;
        secondValue = -1;
        checkStartX = -1;
        checkStartY = -1;
        checkEndX = -1;
        checkEndY = -1;
        state = -1;
        busy = false;
        blink = 0;
        matcher = new MatchChecker(this);
        fallingTiles = new Vector();
        items = new Vector();
        itemSlots = new byte[6];
        random = new Random();
        bombFrame = -4;
        combo = 0;
        activeItem = -1;
        effectFrame = -1;
        itemController = new ItemController(this);
        timer = new IdleTimer();
        // Replaces the two-element array so there is one score per configured player.
        scores = new int[GameBase.playerCount];
    }

    /**
     * Advances the running animation by one step per call, while paint does the drawing. Only the
     * swap, swap-back, clear, item-effect and end phases are driven here; the drop phase is
     * advanced by drawFalling during paint.
     */
    final void tick() {
        if (firstX != -1 && firstY != -1) {
            // The blink flips even while idle; that is the only work done when busy is false.
            blink = (byte) (1 - blink);
        }
        if(!busy){
        	return;
        }
        switch (state) {
        case 2:
            // swapFrame is reset to 0 after each swap, so six ticks pass before the swap is
            // resolved (seven on the first swap, as it starts at -1).
            swapFrame++;
            if (swapFrame > 5) {
                swapFrame = 0;
                // trySwap has already written the exchanged values. On a match the selection is
                // dropped and the chain count starts; otherwise state 3 animates the tiles back.
                if (trySwap()) {
                    clearSelection();
                    combo = (byte) (combo + 1);
                    startClear();
                } else {
                    startSwapBack();
                }
            }
            break;

        case 3:
            swapFrame++;
            if (swapFrame > 5) {
                swapFrame = 0;
                // Moves the items back the same way trySwap moved them. Re-enabling them lets
                // drawBonuses show them again after drawSwap hid them.
                for (byte index = 0; index < items.size(); index++) {
                    Item item = (Item) items.elementAt(index);
                    if (item.row == firstX && item.col == firstY) {
                        item.row = secondX;
                        item.col = secondY;
                        item.enabled = true;
                    } else if (item.row == secondX && item.col == secondY) {
                        item.row = firstX;
                        item.col = firstY;
                        item.enabled = true;
                    }
                }
                // Restores the values captured at selection, which undoes trySwap, then returns to
                // idle and replays queued actions.
                board[firstY][firstX] = firstValue;
                board[secondY][secondX] = secondValue;
                clearSelection();
                flushPendingKeys();
            }
            break;

        case 1:
            // bombFrame starts at -4, so it reaches 5 after nine ticks. Then the removed cells are
            // resolved and the drop phase begins.
            bombFrame = (byte) (bombFrame + 1);
            if (bombFrame >= 5) {
                bombFrame = -4;
                resolveMatches();
                startDrop();
            }
            break;

        case 4:
            // effectFrame runs from -1 to 7, so the effect lasts eight ticks. The game returns to
            // idle before the item controller is told the turn has ended.
            effectFrame = (byte) (effectFrame + 1);
            if (effectFrame > 6) {
                flushPendingKeys();
                itemController.handleCommand(activeItem);
                activeItem = -1;
                effectFrame = -1;
            }
            break;

        case 6:
            // Win and lose phases wait until the idle timer reports seven seconds, then stop it
            // and return to idle.
            if (timer.seconds >= 7) {
                timer.stopCounting();
                flushPendingKeys();
            }
            break;
        case 7:
            if (timer.seconds >= 7) {
                timer.stopCounting();
                flushPendingKeys();
            }
            break;
        }
    }

    /**
     * Commits a swap of the two selected cells. Items move with their tiles, the board receives
     * the exchanged values, and markMatches runs with its flag set at both cells. Returns true
     * when either call reports a match. The board stays swapped either way, and tick's state 3
     * restores it when no match was found.
     */
    final boolean trySwap() {
        for (byte index = 0; index < items.size(); index++) {
            Item item = (Item) items.elementAt(index);
            if (item.row == firstX && item.col == firstY) {
                item.row = secondX;
                item.col = secondY;
                item.enabled = true;
            } else if (item.row == secondX && item.col == secondY) {
                item.row = firstX;
                item.col = firstY;
                item.enabled = true;
            }
        }

        board[firstY][firstX] = secondValue;
        board[secondY][secondX] = firstValue;
        // both cells are checked so that matches on either side get marked
        boolean firstMatched = matcher.markMatches(firstY, firstX, true);
        boolean secondMatched = matcher.markMatches(secondY, secondX, true);
        return firstMatched || secondMatched;
    }

    /**
     * Loads each image once and derives the board geometry from it. The small strip holds seven
     * tile faces, so tileSize is its width / 7, and each cell adds a 2-pixel gap. Example: a
     * 77-pixel strip gives tileSize 11, cellSize 13 and a 104-pixel board, which starts at x 36 on
     * a 176-pixel screen.
     */
    final void loadImages() {
        smallImage = loadImage(smallImage, "res/SmallImage.png");
        bigImage = loadImage(bigImage, "res/BigImage.png");
        bombImage = loadImage(bombImage, "res/BombImage.png");
        smallItemImage = loadImage(smallItemImage, "res/SmallDaoJuImage.png");
        bigItemImage = loadImage(bigItemImage, "res/BigDaoJuImage.png");
        smileImage = loadImage(smileImage, "res/smile.png");
        panelImage = loadImage(panelImage, "res/downPanelImg.png");
        magicMenuImage = loadImage(magicMenuImage, "res/magicMenuImg.png");
        tileSize = smallImage.getWidth() / 7;
        cellSize = tileSize + 2;

        // Wide screens pin the board to the top, with the versus bars drawn near the bottom.
        // Narrower screens centre the board vertically and shift it 5 pixels down.
        if (Display.width >= 240) {
            boardY = 1;
        } else {
            boardY = (Display.height - 8 * cellSize) / 2 + 5;
        }

        boardX = (Display.width - 8 * cellSize) / 2;
    }

    /**
     * Builds a new random board and scatters up to seven bonus items. Every cell is first set to
     * -99, outside the 1 to 7 tile range, so cells not yet rolled and leftovers from the previous
     * board cannot join a match check.
     */
    final void fillBoard() {
        items.removeAllElements();
        if (board == null) {
            board = new byte[8][8];
        }
        for (byte row = 0; row < 8; row++) {
            for (byte col = 0; col < 8; col++) {
                board[row][col] = -99;
            }
        }

        for (byte row = 0; row < 8; row++) {
            for (byte col = 0; col < 8; col++) {
                // Each cell gets a value from 1 to 7. While markMatches reports a match, the cell
                // is set to 1, rerolled only while it equals the value that matched, and checked
                // again. Example: a first roll of 3 that matches becomes 1, then is rechecked.
                board[row][col] = (byte) (1 + randomInt(random, 7));
                while (matcher.markMatches(row, col, false)) {
                    byte previous = board[row][col];
                    board[row][col] = 1;
                    while (previous == board[row][col]) {
                        board[row][col] = (byte) (1 + randomInt(random, 7));
                    }
                }
            }

        }
        items.removeAllElements();
        // Seven attempts. Each places an item with probability one half, at a random cell and with
        // a random kind from 0 to 6.
        for (byte attempt = 0; attempt < 7; attempt++) {
            if (randomInt(random, 2) != 0) {
                byte itemX = (byte) randomInt(random, 8);
                byte itemY = (byte) randomInt(random, 8);
                byte kind = (byte) randomInt(random, 7);
                for (byte index = 0; index < items.size(); index++) {
                    Item existing;
                    if ((existing = (Item) items.elementAt(index)).row == itemX
                            && existing.col == itemY) {
                        itemX = (byte) randomInt(random, 8);
                        itemY = (byte) randomInt(random, 8);
                        kind = (byte) randomInt(random, 7);
                        // On a collision, new values are drawn and the scan index is reset so the
                        // list is checked again.
                        index = -1;
                    }
                }
                items.addElement(new Item(itemX, itemY, kind, true));
            }
        }
    }

    /**
     * Clears scores and all selection, animation and queue state for a new round; the board and
     * items are left alone. As in the constructor, lastItemIndex and selectedSlot are -1.
     */
    final void reset() {
        for (int i = 0; i < scores.length; i++) {
        	scores[i] = 0;
		}
        lastItemIndex = -1;
        selectedSlot = -1;
        cursorX = 4;
        cursorY = 4;
        swapFrame = -1;
        firstX = -1;
        firstY = -1;
        firstValue = -1;
        secondX = -1;
        secondY = -1;
        secondValue = -1;
        checkStartX = -1;
        checkStartY = -1;
        checkEndX = -1;
        checkEndY = -1;
        state = -1;
        busy = false;
        blink = 0;
        bombFrame = -4;
        combo = 0;
        activeItem = -1;
        effectFrame = -1;
        reportScore = true;
        pendingKeys.removeAllElements();
    }

    /**
     * Called by GameView once a message has loaded the board, the items and the item bar (held up
     * to lastItemIndex). Sizes scores to the table, selects the first held slot and forces a full
     * redraw.
     */
    public final void syncLoadedState() {
        if (scores.length != GameBase.playerCount) {
            scores = new int[GameBase.playerCount];
        }
        selectedSlot = (byte) (lastItemIndex >= 0 ? 0 : -1);
        resetAnimFlags();
    }

    /**
     * Returns the given image unchanged when it is already loaded, so repeated loadImages calls
     * load nothing twice. On failure it logs the error and returns null.
     */
    final Image loadImage(Image image, String file) {

        if (image != null)
            return image;
        try {
            image = Image.createImage(GameBase.resourcePath + file);
        } catch (Exception e) {
            System.out.println("Create Image Error " + e.getMessage());
        }

        return image;
    }

    /**
     * Clearing the sign bit makes nextInt non-negative before the modulo, so results lie in 0 to
     * upper-1; for example, upper 7 gives 0 to 6. Returns -1 when no Random is given, and upper 0
     * throws ArithmeticException.
     */
    public final int randomInt(Random random, int upper) {
        if (random != null)
            return (random.nextInt() & 0x7fffffff) % upper;
        else
            return -1;
    }

    /**
     * Draws a frame in one of two ways. When not busy, everything is redrawn on each call. While
     * busy, only the animated parts are drawn over the previous frame. redrawScreen and
     * redrawBoard force one full redraw after an animation ends.
     */
    public final void paint(Graphics g) {

        if (redrawScreen) {
            clearScreen(g);
            if (Display.touchEnabled) {
                drawBackground(g);
                drawMagicMenu(g);
            }
            redrawScreen = false;
        }
        if (redrawBoard) {
            drawBoard(g);
            drawBonuses(g);
            redrawBoard = false;
        }

        // Idle and the item panel repaint in full; state 8 adds the panel on top.
        if (!busy) {
            clearScreen(g);
            if (Display.touchEnabled) {
                drawBackground(g);
                drawMagicMenu(g);
            }
            drawBoard(g);
            drawBonuses(g);
            drawSelection(g);
            drawProgress(g);
            switch (state) {
            case 8:
                drawBonusPanel(g);
                break;
            }
        } else {
            if (Display.touchEnabled) {
                drawBackground(g);
                drawMagicMenu(g);
            }
            // During animations drawState paints only the cells that change; item icons are drawn
            // on top in phases 0 to 3.
            drawState(g);
            switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
                drawBonuses(g);
                break;
            }
            // Blanks the strip above the board before the progress bar is drawn; fillClipped
            // leaves the clip set to that strip.
            fillClipped(g, 0, 0, Display.width, boardY - 2, 0x000000);
            drawProgress(g);
        }
    }

    /**
     * Resets the coordinates only. firstValue and secondValue keep their contents until the next
     * selection overwrites them.
     */
    final void clearSelection() {
        firstX = -1;
        firstY = -1;
        secondX = -1;
        secondY = -1;
    }

    /**
     * Enters the clear phase; from here tick advances bombFrame.
     */
    private final void startClear() {
        busy = true;
        state = 1;

    }

    /**
     * Enters the swap-back phase, which replays the swap animation using the exchanged values on
     * the board.
     */
    private final void startSwapBack() {
        busy = true;
        state = 3;
    }

    /**
     * State 8 keeps busy false, so paint does full redraws and onKey accepts panel keys.
     */
    private final void showBonusPanel() {
        busy = false;
        state = 8;
    }

    /**
     * 清屏
     * 
     * @param g
     *            绘图设备
     */
    public final void clearScreen(Graphics g) {
        // Callers set a clip first when only a region should be blanked, as drawFalling does.
        g.setColor(0x000000);
        g.fillRect(0, 0, Display.width, Display.height);
    }

    /**
     * 绘制游戏面板格子背景
     */
    private final void drawBoard(Graphics g) {
        g.setColor(0x8c8c8c);
        int frameSize = cellSize * 8;
        g.drawRect(boardX - 2, boardY - 2, frameSize + 1, frameSize + 1);
        g.setColor(0x000000);
        g.fillRect(boardX - 1, boardY - 1, frameSize, frameSize);
        // segCount is the number of faces in the strip. The strip is shifted left by value-1 tile
        // widths so only the wanted face shows inside the clip; for example, value 3 shifts it by
        // 2×tileSize.
        int segCount = smallImage.getWidth() / tileSize;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                // Cells at 0 or below are skipped and stay black from the fill above.
                if (board[row][col] > 0) {
                    int left = col * cellSize + boardX;
                    int top = boardY + row * cellSize;
                    int clipWidth = tileSize;
                    int clipHeight = tileSize;
                    g.setClip(left, top, clipWidth, clipHeight);
                    g.drawImage(smallImage,
                            left - (board[row][col] - 1 % segCount) * clipWidth,
                            top, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        g.setClip(0, 0, Display.width, Display.height);
    }

    /**
     * 绘制特供
     */
    private final void drawBonuses(Graphics g) {
        // Draws only enabled items, because animations disable an item while they draw it
        // themselves. The x position comes from item.row and the y position from item.col, with a
        // 5-pixel inset for the 7×7 icon.
        for (byte index = 0; index < items.size(); index++) {
            Item item;
            if ((item = (Item) items.elementAt(index)).enabled == true) {
                drawFrame(g, smallItemImage, item.row * cellSize + 5 + boardX, item.col * cellSize + 5
                        + boardY, 7, 7, item.kind);
            }
        }
    }

    /**
     * Shows frame number frame from a sheet laid out in rows. columns is the sheet width /
     * frameWidth, and the sheet is shifted by frame % columns frame widths and frame / columns
     * frame heights. Example: a 49-pixel sheet with 7-pixel frames has 7 columns, so frame 9 is
     * column 2, row 1. The clip is reset to the full screen afterwards.
     */
    private final void drawFrame(Graphics g, Image src, int x, int y, int frameWidth, int frameHeight, int frame) {
        int columns = src.getWidth() / frameWidth;
        g.setClip(x, y, frameWidth, frameHeight);
        g.drawImage(src, (x - frame % columns * frameWidth),
                (y - frame / columns * frameHeight), Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, Display.width, Display.height);
    }

    /**
     * The cursor is always outlined. The first selected cell gets an extra outline that alternates
     * between white and black with blink.
     */
    private final void drawSelection(Graphics g) {
        g.setColor(0xffffff);
        g.drawRect(cursorX * cellSize + boardX - 1, cursorY * cellSize + boardY - 1, cellSize - 1, cellSize - 1);
        int left = firstX * cellSize + boardX - 1;
        int top = firstY * cellSize + boardY - 1;
        if (firstX != -1 && firstY != -1) {
            if (blink == 0) {
                g.setColor(0xffffff);
            } else {
                g.setColor(0x000000);
            }
            g.drawRect(left, top, cellSize - 1, cellSize - 1);
        }
    }

    /**
     * Narrow screens show only the local player's bar, above the board. Its width is 3/5 of the
     * board width and its fill is score × w / 100, green on the local player's turn and red
     * otherwise. Example: w 60 and score 50 fill 30 pixels. Wider screens use drawVersusBars.
     */
    private final void drawProgress(Graphics g) {

        if (Display.width < 240) {

            int available = (Display.width - 2 * boardX);
            int barHeight = 3 + Display.font.getHeight();
            int w = available * 3 / 5;
            g.setColor(255, 255, 255);
            g.fillRect(boardX + 12, boardY - barHeight + barHeight / 5, w, barHeight * 2 / 5);
            g.setColor(0xFFFF);
            g.drawRect(boardX + 12 - 1, boardY - barHeight + barHeight / 5 - 1, w + 1, barHeight * 2 / 5 + 1);
            if (GameBase.mySeat == GameBase.currentTurn) {
                g.setColor(0, 255, 0);
            } else {
                g.setColor(255, 0, 0);
            }
            g.fillRect(boardX + 12, boardY - barHeight + barHeight / 5, scores[GameBase.mySeat] * w
                    / 100, barHeight * 2 / 5);
            g.drawString(GameBase.playerNames[GameBase.mySeat], boardX + 12 + w + 4, boardY - barHeight + 1,
                    Graphics.TOP | Graphics.LEFT);

        } else {
        	drawVersusBars(g);
        }
    }

    /**
     * Draws two avatars, the names and two bars near the bottom of the screen. The player whose
     * turn it is always appears on the left, and the next player, wrapping by playerCount, on the
     * right. Each fill is score × w1 / 100, and the bars are 10 pixels apart.
     */
    private final void drawVersusBars(Graphics g) {
        int topy = (Display.height - GameBase.infoHeight - 10 - GameBase.avatarHeight);
        GameBase.drawAvatar(g, GameBase.currentTurn, 14, topy);
        int rightx = (Display.width - 14 - GameBase.avatarImageWidth / 8);
        GameBase.drawAvatar(g, (GameBase.currentTurn + 1) % GameBase.playerCount, rightx, topy);
        g.setColor(255, 255, 255);
        g.drawString(GameBase.playerNames[GameBase.currentTurn] + " VS "
                + GameBase.playerNames[(GameBase.currentTurn + 1) % GameBase.playerCount],
                Display.width / 2, topy, Graphics.HCENTER | Graphics.TOP);
        // The bars start 4 pixels to the right of the left avatar, whose width is taken as one
        // eighth of avatarImageWidth.
        int x1 = 14 + GameBase.avatarImageWidth / 8 + 4;
        int y1 = topy + (GameBase.infoHeight + 3);
        int w1 = (Display.width - x1 * 2 - 10) / 2;
        int barHeight = 8;
        int offset = 0;
        g.setColor(255, 255, 255);
        g.fillRect(x1 + offset, y1, w1, barHeight);
        g.setColor(0xFFFF);
        g.drawRect(x1 + offset, y1, w1, barHeight);
        g.setColor(0, 255, 0);
        g.fillRect(x1 + offset + 1, y1 + 1, scores[GameBase.currentTurn] * w1 / 100, barHeight - 2);
        offset += (w1 + 10);
        g.setColor(255, 255, 255);
        g.fillRect(x1 + offset, y1, w1, barHeight);
        g.setColor(0xFFFF);
        g.drawRect(x1 + offset, y1, w1, barHeight);
        g.setColor(0, 255, 0);
        g.fillRect(x1 + offset + 1, y1 + 1, scores[(GameBase.currentTurn + 1) % GameBase.playerCount] * w1
                / 100, barHeight - 2);
    }

    /**
     * Chooses the drawing for the current phase while busy: 0 falling tiles, 1 clear, 2 and 3
     * swap, 4 item effect, 6 the board plus the countdown, 7 a full redraw with the cursor. State
     * 5 draws nothing.
     */
    private final void drawState(Graphics g) {
        switch (state) {
            case 0:
                drawFalling(g);
                break;
            case 1:
                drawRefill(g);
                break;
            case 2:
                drawSwap(g);
                break;
            case 3:
                drawSwap(g);
                break;
            case 4:
                drawItemEffect(g, (byte) 0);
                break;
            case 5:
            default:
                break;
            case 6:
                drawBoard(g);
                drawBonuses(g);
                drawCountdown(g);
                break;
            case 7:
                clearScreen(g);
                if (Display.touchEnabled) {
                    drawBackground(g);
                    drawMagicMenu(g);
                }
                drawBoard(g);
                drawBonuses(g);
                drawSelection(g);
                break;
        }
    }

    /**
     * 绘制游戏面板道具按钮面板
     */
    private final void drawBonusPanel(Graphics g) {
        // Centres the panel on the screen; onPointer computes the same origin to hit-test the
        // slots.
        int x1 = (Display.width - panelImage.getWidth()) / 2;
        int y1 = (Display.height - panelImage.getHeight()) / 2;
        g.drawImage(panelImage, x1, y1, Graphics.TOP | Graphics.LEFT);
        drawItemSlots(g, x1, y1);
    }

    /**
     * 绘制 游戏面板道具按钮
     */
    private final void drawItemSlots(Graphics g, int x, int y) {
        // Slots are drawn 23 pixels apart, starting 18 pixels inside the panel. The icon size is
        // the big sheet's height, so frames are square.
        int size = bigItemImage.getHeight();
        for (byte slot = 0; slot <= lastItemIndex; slot++) {
            int left = x + 15 + 3;
            int top = y + 10;
            drawFrame(g, bigItemImage, left + slot * 23, top, size, size, itemSlots[slot]);
        }
        if (selectedSlot != -1) {
            g.setColor(255, 0, 0);
            g.drawRoundRect(x + 15 + 3 + selectedSlot * 23, y + 10, size, size, 3, 3);
        }
    }

    private final void fillClipped(Graphics g, int x, int y, int w, int h,
            int color) {
        g.setClip(x, y, w, h);
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /**
     * gameAction is compared with Canvas game actions and keyCode with number keys. Input is taken
     * when not busy, which includes the item panel (8), and in state 7, where the direction keys
     * move the cursor the opposite way. Cursor moves wrap; for example, LEFT at column 0 goes to
     * 7.
     */
    public final void onKey(int keyCode, int gameAction) {
        if (!busy || state == 7) {
            switch (gameAction) {
                case Canvas.UP:
                    if (state != 8) {
                        if (state == 7) {
                            cursorY++;
                            if (cursorY >= 8) {
                                cursorY = 0;
                            }
                        } else {
                            cursorY--;
                            if (cursorY < 0) {
                                cursorY = 7;
                            }
                        }
                    }
                    break;

                case Canvas.LEFT:
                    // In the panel, LEFT and RIGHT cycle the slot through 0 to lastItemIndex; UP
                    // and DOWN do nothing there.
                    if (state == 8) {
                        if (lastItemIndex >= 0) {
                            selectedSlot--;
                            if (selectedSlot < 0)
                                selectedSlot = lastItemIndex;
                        }
                    } else {
                        if (state == 7) {
                            cursorX++;
                            if (cursorX >= 8) {
                                cursorX = 0;
                            }
                        } else {
                            cursorX--;
                            if (cursorX < 0) {
                                cursorX = 7;
                            }
                        }
                    }
                    break;

                case Canvas.RIGHT:
                    if (state == 8) {
                        if (lastItemIndex >= 0) {
                            selectedSlot++;
                            if (selectedSlot > lastItemIndex)
                                selectedSlot = 0;
                        }
                    } else {
                        if (state == 7) {
                            cursorX--;
                            if (cursorX < 0) {
                                cursorX = 7;
                            }
                        } else {
                            cursorX++;
                            if (cursorX >= 8) {
                                cursorX = 0;
                            }
                        }
                    }
                    break;

                case Canvas.DOWN:
                    if (state != 8) {
                        if (state == 7) {
                            cursorY--;
                            if (cursorY < 0) {
                                cursorY = 7;
                            }
                        } else {
                            cursorY++;
                            if (cursorY >= 8) {
                                cursorY = 0;
                            }
                        }
                    }
                    break;

                case Canvas.FIRE:
                    if (state == 8) {

                        // useItem sets activeItem only when a slot was actually taken, and only
                        // then does the effect phase start.
                        useItem();
                        if (activeItem != -1) {
                            setState((byte) 4);
                        }
                    } else {
                        // selectCell returns true once an adjacent second cell is chosen, which
                        // starts the swap animation.
                        if (selectCell()) {
                            startSwap();
                        }
                    }
                    break;

                default:
                    // Key 1 opens or closes the panel. Closing goes through flushPendingKeys,
                    // which returns to state -1 and replays queued actions. Key 3 uses the
                    // selected item without entering state 4.
                    if (keyCode == Canvas.KEY_NUM1) {
                        if (state == 8) {
                            flushPendingKeys();
                        } else {
                            showBonusPanel();
                        }
                    } else if (keyCode == Canvas.KEY_NUM3) {
                        if (state == 8) {
                            useItem();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * 格子选择
     * 
     * @return 是否已选中两个相邻格子
     */
    private final boolean selectCell() {

        // First press: remember the cell and the value it holds now.
        if (firstX == -1 && firstY == -1) {
            firstX = cursorX;
            firstY = cursorY;
            firstValue = board[cursorY][cursorX];
            return false;
        }
        if (firstX != -1 && firstY != -1) {

            // Second press: an orthogonal neighbour completes the pair, and any other cell,
            // including the same one, becomes the new first cell. Example: with first (3,4),
            // cursor (3,5) completes the pair, while cursor (5,4) replaces the first cell.
            if (cursorX == firstX) {
                if (cursorY == firstY - 1 || cursorY == firstY + 1) {
                    secondX = cursorX;
                    secondY = cursorY;
                    secondValue = board[cursorY][cursorX];
                    return true;
                } else {
                    firstX = cursorX;
                    firstY = cursorY;
                    firstValue = board[cursorY][cursorX];
                    return false;

                }
            } else if (cursorY == firstY && (cursorX == firstX - 1 || cursorX == firstX + 1)) {
                secondX = cursorX;
                secondY = cursorY;
                secondValue = board[cursorY][cursorX];
                return true;
            } else {
                firstX = cursorX;
                firstY = cursorY;
                firstValue = board[cursorY][cursorX];
                return false;
            }

        }
        return false;
    }

    /**
     * Enters the swap phase; tick resolves it after its frames have run.
     */
    private final void startSwap() {
        busy = true;
        state = 2;
    }

    /**
     * Each frame blanks the two-cell area and draws the two tiles swapFrame×3 pixels toward each
     * other, in a branch chosen by where the first cell lies. In state 3 the board already holds
     * the exchanged values, so the same code animates the tiles back. At frame 5 nothing is drawn,
     * and full-redraw flags make the next paint show the final board.
     */
    private final void drawSwap(Graphics g) {
        // Each face in bigImage is cellSize wide, and the face for value v starts at
        // (v-1)×cellSize.
        int segCount = bigImage.getWidth() / cellSize;
        if (swapFrame == 5) {
            resetAnimFlags();
        }
        // First cell below the second: the first tile rises and the second drops.
        if (firstY > secondY && firstX == secondX) {
            int firstLeft = firstX * cellSize + boardX - 1;
            int secondLeft = secondX * cellSize + boardX - 1;
            int secondTop = secondY * cellSize + boardY + swapFrame * 3 - 1;
            int firstTop = boardY + firstY * cellSize - 1 - swapFrame * 3;

            if (swapFrame != 5) {
                fillClipped(g, firstLeft, secondY * cellSize + boardY - 1, cellSize, cellSize * 2, 0x000000);
                g.setClip(firstLeft, firstTop, cellSize, cellSize);
                g.drawImage(bigImage, firstLeft - (board[firstY][firstX] - 1) % segCount * cellSize,
                        firstTop - 1, 20);

                g.setClip(secondLeft, secondTop, cellSize, cellSize);
                g.drawImage(bigImage, secondLeft - (board[secondY][secondX] - 1 % segCount) * cellSize,
                        secondTop - 1, 20);
            }

            // Items on both cells are drawn with their tiles and disabled, so drawBonuses does not
            // draw them in their old place; tick enables them again.
            for (byte index = 0; index < items.size(); index++) {
                Item item = (Item) items.elementAt(index);
                if (item.row == secondX && item.col == secondY) {
                    drawFrame(g, smallItemImage, secondLeft + 5, secondTop + 5, 7, 7, item.kind);
                    item.enabled = false;
                }
                if (item.row == firstX && item.col == firstY) {
                    drawFrame(g, smallItemImage, firstLeft + 5, firstTop + 5, 7, 7, item.kind);
                    item.enabled = false;
                }

            }

        }
        // First cell above the second: the first tile drops and the second rises.
        if (firstY < secondY && firstX == secondX) {
            int firstLeft = firstX * cellSize + boardX - 1;
            int firstTop = boardY + firstY * cellSize + swapFrame * 3 - 1;
            int secondLeft = secondX * cellSize + boardX - 1;
            int secondTop = boardY + secondY * cellSize - swapFrame * 3 - 1;
            if (swapFrame != 5) {
                fillClipped(g, firstLeft, firstY * cellSize + boardY - 1, cellSize, cellSize * 2, 0x000000);
                g.setClip(firstLeft, firstTop, cellSize, cellSize);
                g.drawImage(bigImage, firstLeft - (board[firstY][firstX] - 1) % segCount * cellSize,
                        firstTop - 1, 20);
                g.setClip(secondLeft, secondTop, cellSize, cellSize);
                g.drawImage(bigImage, secondLeft - (board[secondY][secondX] - 1 % segCount) * cellSize,
                        secondTop - 1, 20);
            }
            for (byte index = 0; index < items.size(); index++) {
                Item item = (Item) items.elementAt(index);
                if (item.row == secondX && item.col == secondY) {
                    drawFrame(g, smallItemImage, secondLeft + 5, secondTop + 5, 7, 7, item.kind);
                    item.enabled = false;
                }
                if (item.row == firstX && item.col == firstY) {
                    drawFrame(g, smallItemImage, firstLeft + 5, firstTop + 5, 7, 7, item.kind);
                    item.enabled = false;
                }

            }

        }

        // Same row, first cell on the right: the first tile moves left and the second moves right.
        if (firstY == secondY && firstX > secondX) {
            int firstLeft = firstX * cellSize + boardX - swapFrame * 3 - 1;
            int firstTop = boardY + firstY * cellSize - 1;
            int secondLeft = secondX * cellSize + 1 + boardX + swapFrame * 3 - 1;
            int secondTop = boardY + secondY * cellSize - 1;
            if (swapFrame != 5) {
                fillClipped(g, secondX * cellSize + boardX - 1, secondY * cellSize + boardY - 1, cellSize * 2, cellSize,
                        0x000000);
                g.setClip(firstLeft, firstTop, cellSize, cellSize);
                g.drawImage(bigImage, firstLeft - (board[firstY][firstX] - 1) % segCount * cellSize - 1,
                        firstTop, 20);

                g.setClip(secondLeft, secondTop, cellSize, cellSize);
                g.drawImage(bigImage, secondLeft - (board[secondY][secondX] - 1 % segCount) * cellSize - 1,
                        secondTop, 20);
            }
            for (byte index = 0; index < items.size(); index++) {
                Item item = (Item) items.elementAt(index);
                if (item.row == secondX && item.col == secondY) {
                    drawFrame(g, smallItemImage, secondLeft + 5, secondTop + 5, 7, 7, item.kind);
                    item.enabled = false;
                }
                if (item.row == firstX && item.col == firstY) {
                    drawFrame(g, smallItemImage, firstLeft + 5, firstTop + 5, 7, 7, item.kind);
                    item.enabled = false;
                }

            }

        }
        // Same row, first cell on the left: the tiles move toward each other the other way.
        if (firstY == secondY && firstX < secondX) {
            int firstLeft = firstX * cellSize + boardX + swapFrame * 3 - 1;
            int firstTop = boardY + firstY * cellSize - 1;
            int secondLeft = secondX * cellSize + boardX - swapFrame * 3 - 1;
            int secondTop = boardY + secondY * cellSize - 1;
            if (swapFrame != 5) {
                fillClipped(g, firstX * cellSize + boardX - 1, secondY * cellSize + boardY - 1, cellSize * 2, cellSize,
                        0x000000);
                g.setClip(firstLeft, firstTop, cellSize, cellSize);
                g.drawImage(bigImage, firstLeft - (board[firstY][firstX] - 1) % segCount * cellSize - 1,
                        firstTop, 20);

                g.setClip(secondLeft, secondTop, cellSize, cellSize);
                g.drawImage(bigImage, secondLeft - (board[secondY][secondX] - 1 % segCount) * cellSize - 1,
                        secondTop, 20);
            }
            for (byte index = 0; index < items.size(); index++) {
                Item item = (Item) items.elementAt(index);
                if (item.row == secondX && item.col == secondY) {
                    drawFrame(g, smallItemImage, secondLeft + 5, secondTop + 5, 7, 7, item.kind);
                    item.enabled = false;
                }
                if (item.row == firstX && item.col == firstY) {
                    drawFrame(g, smallItemImage, firstLeft + 5, firstTop + 5, 7, 7, item.kind);
                    item.enabled = false;
                }

            }

        }
        // The branches leave the clip on the last tile drawn, so the full screen is restored.
        g.setClip(0, 0, Display.width, Display.height);
    }

    /**
     * Forces one full repaint of the screen and the board on the next paint.
     */
    private final void resetAnimFlags() {
        redrawBoard = true;
        redrawScreen = true;
    }

    /**
     * Sets state -1 before replaying, so the replayed actions run against an idle game. The queue
     * is emptied afterwards.
     */
    private final void flushPendingKeys() {
        busy = false;
        state = -1;
        for (int i = 0; i < pendingKeys.size(); i++) {
            itemController.handleAction(Byte.parseByte((String) pendingKeys
                    .elementAt(i)));
        }
        pendingKeys.removeAllElements();
    }

    /**
     * Clear-phase drawing for removed cells, whose value is 0 or below. While bombFrame is
     * negative, the removed tiles stay visible using their absolute value. From 0 the cell is
     * blanked and bomb frames 0 to 3 play; frame 4 leaves the cell black.
     */
    private final void drawRefill(Graphics g) {
        int segCount = bigImage.getWidth() / cellSize;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                if (board[row][col] <= 0)
                    if (bombFrame >= 0) {

                        int left = col * cellSize + boardX - 1;
                        int top = boardY + row * cellSize - 1;
                        fillClipped(g, left, top, cellSize, cellSize, 0x000000);
                        if (bombFrame < 4)
                            drawFrame(g, bombImage, left, top, tileSize, tileSize, bombFrame % 4);
                    } else {
                        int left = col * cellSize + boardX - 1;
                        int top = boardY + row * cellSize - 1;
                        g.setClip(left, top, cellSize, cellSize);
                        g.drawImage(bigImage,
                                left - (Math.abs(board[row][col]) - 1 % segCount) * cellSize - 1,
                                top, 20);

                    }
            }
        }
    }

    /**
     * Enters the drop phase, which drawFalling advances on every paint.
     */
    private final void startDrop() {
        busy = true;
        state = 0;
    }

    /**
     * Turns the cells marked negative into collected items and points. It then compacts the board
     * with fresh tiles on top and builds the list of falling tiles that drawFalling animates.
     */
    final void resolveMatches() {
        byte columnRemoveCount[] = new byte[8];
        for (int i = 0; i < 8; i++) {
            columnRemoveCount[i] = 0;
        }
        // For each removed cell: any item lying there is collected into the slots, the cell is
        // counted for its column, and combo points are added. Example: combo 2 with three removed
        // cells adds 6.
        for (byte row = 0; row < 8; row++) {
            for (byte col = 0; col < 8; col++) {

                if (board[row][col] < 0) {
                    Item item;
                    for (byte k = 0; k < items.size(); k++) {
                        if ((item = ((Item) items.elementAt(k))).row == col
                                && item.col == row) {
                            addItem(item.kind);
                            items.removeElementAt(k);
                            if (selectedSlot == -1) {
                                selectedSlot = 0;
                            }
                            // A cell holds at most one item, and stopping here also avoids reading
                            // past the removed element.
                            break;
                        }
                    }

                    columnRemoveCount[col]++;
                    scores[GameBase.currentTurn] += combo;

                    // The lowest cell of each vertical run of removed cells (on the bottom row, or
                    // with a live tile below) is recorded in matcher.found. Example: rows 2 to 4
                    // removed in column 5, with row 5 intact, record column 5, row 4.
                    if (row == 7) {
                        matcher.found.addElement(new Item(col, row));
                    } else if (board[row + 1][col] > 0) {
                        matcher.found.addElement(new Item(col, row));
                    }
                }
            }
        }

        StringBuffer buf1 = new StringBuffer(32);

        // The score is capped at 100 and sent through the client while reportScore holds, so the
        // value that reaches 100 is still sent once.
        if (scores[GameBase.currentTurn] >= 100) {
            scores[GameBase.currentTurn] = 100;
        }
        if (reportScore) {
            buf1.append(366);
            buf1.append("&score=");
            buf1.append(scores[GameBase.currentTurn]);
            buf1.append("&turn=");
            buf1.append(GameBase.currentTurn);
            Display.getInstance().send(buf1.toString());
        }

        if (scores[GameBase.currentTurn] == 100) {
            reportScore = false;
        }

        // move the remaining tiles of each column down over the emptied cells
        int foundCount = matcher.found.size();
        int source;
        // found entries are taken last first, which handles the lowest runs first. For each target
        // row from the run's bottom upward, the nearest live cell at or above it is swapped down,
        // carrying any item, so removed values rise to the top. Example: row 4 removed and row 3
        // holding 6 leave 6 in row 4 and the negative value in row 3.
        for (int k = 0; k < foundCount; k++) {
            Item item;
            byte col = (item = ((Item) matcher.found.elementAt(foundCount - 1 - k))).row;
            byte bottom = item.col;
            for (byte target = bottom; target > 0; target--) {
                // source climbs from target; it ends at -1 when no live tile remains above, and
                // then nothing moves.
                for (source = target; board[source][col] < 0;) {
                    if (--source < 0) {
                        break;
                    }
                }

                if (source >= 0) {
                    for (byte index = 0; index < items.size(); index++) {
                        Item moved = (Item) items.elementAt(index);
                        // The item follows its tile down and stays hidden until drawFalling lands
                        // it.
                        if (moved.row == col && moved.col == source) {
                            moved.row = col;
                            moved.col = target;
                            moved.enabled = false;
                            break;
                        }
                    }

                    byte swapped = board[target][col];
                    board[target][col] = board[source][col];
                    board[source][col] = swapped;
                }
            }

        }

        // refill the emptied cells from the top, row by row
        int count = 0;
        // Each removed cell gets a new value from 1 to 7. While fewer than seven items exist, it
        // also has a one-in-six chance of a new item, created disabled. Scanning stops at the
        // first row without removed cells, because removed cells now sit at the top of their
        // columns.
        for (byte row = 0; row < 8; row++) {
            for (byte col = 0; col < 8; col++) {

                if (board[row][col] < 0) {
                    board[row][col] = (byte) (1 + randomInt(random, 7));
                    if (items.size() < 7 && randomInt(random, 6) == 0) {
                        items.addElement(new Item(col, row, (byte) randomInt(random, 7), false));
                    }
                    count++;
                }
            }

            if (count > 0) {
                count = 0;
            } else {
                break;
            }
        }

        // For each recorded run, every cell from its bottom up to row 0 becomes a falling tile.
        // Its countdown is twice the column's removed count, and its value is negated to hide it
        // until it lands. Example: two removed cells give a countdown of 4, so the tile starts 28
        // pixels above its cell.
        for (int k = 0; k < foundCount; k++) {
            Item item = (Item) matcher.found.elementAt(k);
            byte col = item.row;
            for (byte row = item.col; row >= 0; row--) {
                Item falling = new Item(col, row, (byte) (columnRemoveCount[col] * 2));

                if (board[row][col] > 0) {
                    board[row][col] = (byte) (board[row][col] * -1);
                }
                fallingTiles.addElement(falling);
            }

        }
        // After landing, the whole board is rescanned for chained matches.
        checkStartX = 0;
        checkStartY = 0;
        checkEndX = 7;
        checkEndY = 7;
        // Emptied so the next clear starts with an empty list.
        matcher.found.removeAllElements();
    }

    /**
     * Ignored when all six slots are full; otherwise the kind is appended after lastItemIndex.
     */
    private final void addItem(byte kind) {
        if (lastItemIndex == itemSlots.length - 1)
            return;
        lastItemIndex++;
        itemSlots[lastItemIndex] = kind;
    }

    /**
     * Drop-phase drawing that also advances the drop. Every call blanks hidden cells, draws each
     * falling tile 7 pixels higher per remaining step and lowers its countdown. The list is walked
     * from the end, so removing a landed entry does not shift entries not yet visited.
     */
    private final void drawFalling(Graphics g) {

        int iSegCount = smallImage.getWidth() / tileSize;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                if (board[row][col] < 0) {
                    fillClipped(g, col * cellSize + boardX - 1, boardY + row * cellSize - 1,
                            cellSize, cellSize, 0x000000);
                }
            }

        }
        int size;

        if ((size = fallingTiles.size()) > 0) {
            for (int n = 1; n <= size; n++) {
                Item item = (Item) fallingTiles.elementAt(size - n);
                byte col = item.row;
                byte row = item.col;
                byte steps;
                int offsetY;
                if ((steps = item.kind) >= 1) {
                    offsetY = row * cellSize - steps * 7;
                } else {
                    offsetY = row * cellSize;
                }
                // Tiles whose offset is -13 or less are not drawn but still count down.
                if (offsetY > -13) {
                    int left = col * cellSize + boardX;
                    int top = boardY + offsetY;
                    g.setClip(left, top, tileSize, tileSize);
                    // clearScreen is bounded by the tile's clip, so it blanks only the tile's
                    // rectangle.
                    clearScreen(g);
                    g.drawImage(smallImage, left - ((byte) Math.abs(board[row][col]) - 1
                            % iSegCount) * tileSize, top,
                            Graphics.TOP | Graphics.LEFT);

                    // An item at the destination cell moves with the tile and is enabled again
                    // when the countdown reaches 0.
                    if (steps >= 0) {
                        for (byte index = 0; index < items.size(); index++) {
                            Item bonus = (Item) items.elementAt(index);
                            if (bonus.row == col && bonus.col == row) {
                                drawFrame(g, smallItemImage, col * cellSize + 6 + boardX,
                                        offsetY + boardY + 6, 7, 7, bonus.kind);

                                bonus.enabled = false;
                                if (steps == 0) {
                                    bonus.enabled = true;
                                }
                                break;
                            }
                        }

                    }
                }
                item.kind--;
                // At -1 the tile has landed: its value is made positive again and its record is
                // removed.
                if (steps == -1) {
                    board[row][col] = (byte) Math.abs(board[row][col]);
                    fallingTiles.removeElementAt(size - n);
                    if (fallingTiles.size() == 0) {
                        resetAnimFlags();

                        // After the last landing the board is rescanned. With no match the chain
                        // ends: combo resets, the game returns to idle, and a new board is dealt
                        // if findMove finds no swap. A match starts another clear with combo
                        // raised.
                        if (!(hasMatchInRange(checkStartX, checkStartY, checkEndX, checkEndY))) {
                            combo = 0;
                            flushPendingKeys();
                            if (!findMove(false)) {
                                fillBoard();
                            }

                            // findMove leaves the pair it found in the selection fields on
                            // success, so they are cleared here.
                            clearSelection();

                        } else {
                            startClear();
                            combo = (byte) (combo + 1);
                        }
                    }
                }

            }

        }
    }

    /**
     * Calls markMatches with its flag set on every cell of the range and does not stop at the
     * first hit, so every cell is passed through. Returns whether any call reported a match. The
     * outer loop value is passed as markMatches' first argument.
     */
    final boolean hasMatchInRange(byte startX, byte startY, byte endX,
            byte endY) {
        boolean matched = false;
        for (byte outer = startY; outer <= endY; outer++) {
            for (byte inner = startX; inner <= endX; inner++) {
                if (matcher.markMatches(outer, inner, true))
                    matched = true;
            }

        }

        return matched;
    }

    /**
     * Searches for a neighbour swap that would match, using testSwap and restoring both cells
     * after each try. Up and left tries start only from even, non-zero rows and columns; down and
     * right start from every cell not on the last row or column. Equal pairs are skipped. On
     * success the pair stays selected and, when animate is true, its swap animation starts. Any
     * selection the player made is overwritten.
     */
    public final boolean findMove(boolean animate) {
        firstX = -1;
        firstY = -1;
        secondX = -1;
        secondY = -1;
        for (byte row = 0; row < 8; row++) {
            for (byte col = 0; col < 8; col++) {
                for (byte direction = 0; direction < 4; direction++) {
                    if (direction == 0) {
                        if (row == 0 || row % 2 != 0)
                            continue;
                        firstX = col;
                        firstY = row;
                        firstValue = board[row][col];
                        secondX = col;
                        secondY = (byte) (row - 1);
                        secondValue = board[secondY][secondX];
                        if (firstValue == secondValue) {
                            clearSelection();
                            continue;
                        }
                        if (testSwap()) {
                            board[firstY][firstX] = firstValue;
                            board[secondY][secondX] = secondValue;
                            if (animate)
                                startSwap();
                            return true;
                        }
                        board[firstY][firstX] = firstValue;
                        board[secondY][secondX] = secondValue;
                        clearSelection();
                        continue;
                    }
                    if (direction == 1) {
                        if (row == 7)
                            continue;
                        firstX = col;
                        firstY = row;
                        firstValue = board[row][col];
                        secondX = col;
                        secondY = (byte) (row + 1);
                        secondValue = board[secondY][secondX];
                        if (firstValue == secondValue) {
                            clearSelection();
                            continue;
                        }
                        if (testSwap()) {
                            board[firstY][firstX] = firstValue;
                            board[secondY][secondX] = secondValue;
                            if (animate)
                                startSwap();
                            return true;
                        }
                        board[firstY][firstX] = firstValue;
                        board[secondY][secondX] = secondValue;
                        clearSelection();
                        continue;
                    }
                    if (direction == 2) {
                        if (col == 0 || col % 2 != 0)
                            continue;
                        firstX = col;
                        firstY = row;
                        firstValue = board[row][col];
                        secondX = (byte) (col - 1);
                        secondY = row;
                        secondValue = board[secondY][secondX];
                        if (firstValue == secondValue) {
                            clearSelection();
                            continue;
                        }
                        if (testSwap()) {
                            board[firstY][firstX] = firstValue;
                            board[secondY][secondX] = secondValue;
                            if (animate)
                                startSwap();
                            return true;
                        }
                        board[firstY][firstX] = firstValue;
                        board[secondY][secondX] = secondValue;
                        clearSelection();
                        continue;
                    }
                    if (direction == 3 && col != 7) {
                        firstX = col;
                        firstY = row;
                        firstValue = board[row][col];
                        secondX = (byte) (col + 1);
                        secondY = row;
                        secondValue = board[secondY][secondX];
                        if (firstValue == secondValue) {
                            clearSelection();
                            continue;
                        }
                        if (testSwap()) {
                            board[firstY][firstX] = firstValue;
                            board[secondY][secondX] = secondValue;
                            if (animate)
                                startSwap();
                            return true;
                        }
                        board[firstY][firstX] = firstValue;
                        board[secondY][secondX] = secondValue;
                        clearSelection();
                    }
                }

            }

        }

        return false;
    }

    /**
     * Trial version of trySwap. It writes the exchanged values without moving items, calls
     * markMatches with its flag cleared, and leaves the board changed for the caller to restore.
     */
    private final boolean testSwap() {
        board[firstY][firstX] = secondValue;
        board[secondY][secondX] = firstValue;
        boolean firstMatched = matcher.markMatches(firstY, firstX, false);
        boolean secondMatched = matcher.markMatches(secondY, secondX, false);
        return firstMatched || secondMatched;
    }

    /**
     * Moves the item in the selected slot into activeItem and closes the gap. Example: slots 2,5,1
     * with slot 1 selected give activeItem 5, slots 2,1 and lastItemIndex 1. A selection past the
     * last item only resets to slot 0. Afterwards the selection is 0, or -1 once no items are
     * left; activeItem stays -1 when no slot was taken.
     */
    private final void useItem() {
        activeItem = -1;
        if (lastItemIndex == -1)
            return;
        if (selectedSlot > lastItemIndex) {
            selectedSlot = 0;
            return;
        }
        activeItem = itemSlots[selectedSlot];
        if (lastItemIndex == 0) {
            itemSlots[lastItemIndex] = 0;
            lastItemIndex--;
            selectedSlot = -1;
        } else {
            if (selectedSlot < lastItemIndex) {
                for (int i = selectedSlot + 1; i <= lastItemIndex; i++) {
                    itemSlots[i - 1] = itemSlots[i];
                }

                selectedSlot = 0;
            } else {
                selectedSlot = 0;
            }
            lastItemIndex--;
        }
    }

    /**
     * Starts an animated phase, so tick advances it and onKey ignores input.
     */
    private final void setState(byte newState) {
        state = newState;
        busy = true;
    }

    public final int getScore() {
        return scores[GameBase.currentTurn];
    }

    public final void setScore(int scoreSet) {
        scores[GameBase.currentTurn] = scoreSet;
    }

    public final void setPlayerScore(int playerIndex, int scoreSet) {
        scores[playerIndex] = scoreSet;
    }

    /**
     * Win phase. tick waits for the idle timer to reach seven seconds while drawState shows the
     * countdown.
     */
    public final void startWinAnim() {
        state = 6;
        busy = true;
    }

    /**
     * Lose phase. Keys still move the cursor in inverted directions, and tick waits as in the win
     * phase.
     */
    public final void startLoseAnim() {
        state = 7;
        busy = true;
    }

    /**
     * Alternates on each effect frame between the big item icon and an outline at the board's
     * top-left corner; only effect 0 is handled.
     */
    private final void drawItemEffect(Graphics g, byte effect) {
        if (activeItem == -1)
            return;
        switch (effect) {
        case 0:
            int size = bigItemImage.getHeight();
            if (effectFrame % 2 == 0) {
                drawFrame(g, bigItemImage, boardX, boardY, size, size,
                        activeItem);
            } else {
                g.setColor(16777215);
                g.drawRect(boardX, boardY, size, size);
            }
            break;
        }
    }

    /**
     * Draws the smile centred on screen and splits the seconds left, 7 minus timer.seconds, into
     * decimal digits, least significant first; for example, 5 gives digits[0] = 5.
     */
    private final void drawCountdown(Graphics g) {
        g.drawImage(smileImage, Display.width / 2 - smileImage.getWidth() / 2,
                Display.height / 2 - smileImage.getHeight() / 2, 20);

        byte remaining = (byte) (7 - timer.seconds);
        byte digitIndex = -1;
        byte digits[] = new byte[2];
        for (; remaining > 0; remaining /= 10) {
            digits[++digitIndex] = remaining < 10 ? remaining : ((byte) (remaining - (remaining / 10) * 10));
        }
    }

    /**
     * Actions that arrive while idle go straight to the item controller. In any other state,
     * including the panel, they wait in pendingKeys as Strings until flushPendingKeys runs.
     */
    public final void queueKey(byte action) {
        if (state == -1) {
            itemController.handleAction(action);
        } else {
            pendingKeys.addElement(String.valueOf(action));
        }
    }

    /**
     * Touch input. An idle tap inside the board selects the cell under it by integer division; for
     * example, boardX 36 and cellSize 13 put x 70 in column 2. The bottom-right menu corner opens
     * or closes the item panel. While the panel is open, a tap on the slot strip selects slot (x -
     * panelLeft - 15) / 23. The back button is checked on every tap.
     */
    public final void onPointer(int x, int y) {

        int boardLeft = boardX;
        int boardRight = 8 * cellSize + boardX;
        int boardTop = boardY;
        int boardBottom = 8 * cellSize + boardY;

        if (state == -1 && x >= boardLeft && x < boardRight && y >= boardTop && y < boardBottom) {
            cursorX = (byte) ((x - boardLeft) / cellSize);
            cursorY = (byte) ((y - boardTop) / cellSize);
            if (selectCell()) {
                startSwap();
            }
        }
        if (x >= Display.width - magicMenuImage.getWidth()
                && y >= Display.height - magicMenuImage.getHeight() &&
                (state == -1 || state == 8)) {
            if (state == 8) {
                flushPendingKeys();
            } else {
                showBonusPanel();
            }
        }
        if (state == 8) {
            int panelLeft = (Display.width - panelImage.getWidth()) / 2;
            int panelTop = (Display.height - panelImage.getHeight()) / 2;
            int slotsLeft = panelLeft + 15;
            int slotsRight = panelLeft + 15 + (23 * 6);
            int slotsTop = panelTop + 7;
            int slotsBottom = panelTop + 30;
            if (x > slotsLeft && x < slotsRight && y > slotsTop && y < slotsBottom) {
                selectedSlot = (byte) ((x - panelLeft - 15) / 23);
                // A tap past the last held item leaves that slot selected but uses nothing.
                if (selectedSlot > lastItemIndex)
                    return;
                useItem();
                if (activeItem != -1) {
                    setState((byte) 4);
                }
            }
        }

        if(GameBase.inRect(x, y, GameBase.softKeyX, GameBase.softKeyY, GameBase.softKeyWidth, GameBase.softKeyHeight)){
        	GameBase.onSoftKey();
        }

    }

    /**
     * Pointer drag. While idle with a first cell picked, dragging onto another board cell acts as
     * a tap there, so a drag onto a neighbour swaps the two cells.
     */
    public final void onDrag(int x, int y) {
        if (state == -1 && firstX != -1 && x >= boardX && x < 8 * cellSize + boardX && y >= boardY
                && y < 8 * cellSize + boardY) {
            byte col = (byte) ((x - boardX) / cellSize);
            byte row = (byte) ((y - boardY) / cellSize);
            if (col != firstX || row != firstY) {
                cursorX = col;
                cursorY = row;
                if (selectCell()) {
                    startSwap();
                }
            }
        }
    }

    /**
     * 绘制游戏右下角魔法道具菜单
     */
    public final void drawMagicMenu(Graphics g) {
        // Anchored to the bottom-right corner, where onPointer tests for taps.
        g.drawImage(magicMenuImage, Display.width - magicMenuImage.getWidth(), Display.height
                - magicMenuImage.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    public final void drawBackground(Graphics g) {

        // Uses the same position and image bounds that onPointer hit-tests before calling
        // GameBase.onSoftKey.
        g.drawImage(GameBase.softKeyImage, GameBase.softKeyX, GameBase.softKeyY, Graphics.TOP | Graphics.LEFT);

    }


}
