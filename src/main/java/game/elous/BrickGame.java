/*
 * Runs one player's side of a networked falling-block game on a MIDP canvas. It loads sprite
 * sheets, lays out the board beside an item queue, and drives play from a 20 ms timer that
 * repaints, raises rows and reports the cleared-line count. Each paint moves the falling Piece and
 * settles it into the Board through an offscreen image, then draws flashes, item captions and
 * dialogs according to the state field. Key and touch input move or rotate the piece or, in
 * selection mode, pick a queued item: items aimed at the opponent are sent as 367 messages, and
 * items for this player become Skill objects. Incoming messages load maps, apply results, add the
 * opponent's items and refresh the mini board, and stopTimer must run before startTimer because a
 * cancelled Timer cannot be reused.
 */
package game.elous;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BrickGame extends u.GameBase {

    /**
     * Images, layout, queue and vectors are left to loadResources. The Board receives this game
     * and the Piece is built on that Board, so both work on one grid.
     */
    public BrickGame() {
        timer = null;
        timerTask = null;
        state = 0;
        flashCounter = 0;
        landedRow = -1;
        dropCounter = 0;
        // Number of paints between automatic one-row drops; tickPiece compares dropCounter against
        // it.
        dropInterval = 20;
        needRedraw = false;
        lastKey = -1;
        lastAction = -1;
        lastTappedIndex = -1;
        actionTicks = 0;
        sideX = 0;
        flashing = false;
        queueIndex = 0;
        board = new Board(this);
        piece = new Piece(board);
    }

    /**
     * Only loads resources; play starts through startGame or a type 25 map message.
     */
    public final void start() {
        loadResources();
    }

    protected final void loadResources() {
        String className = getClass().getName();
        // Derives the package folder from the class name, e.g. game.elous.BrickGame becomes
        // /game/elous, so the image paths resolve beside the class.
        String folder = "/" + className.substring(0, className.lastIndexOf('.')).replace('.', '/');
        try {
            brickImage = Image.createImage(folder + "/img/BrickImage.png");
            nextImage = Image.createImage(folder + "/img/Next.png");
            magicImage = Image.createImage(folder + "/img/magic.png");
            smallBrickImage = Image.createImage(folder + "/img/BrickImage_small.png");
            bombImage = Image.createImage(folder + "/img/bomb.png");
        } catch (IOException ioexception) {
            System.out.println("Image Error" + ioexception.getMessage());
        }
        // nextImage holds nextFrameCount frames side by side, so one frame is a fraction of its
        // width.
        nextWidth = nextImage.getWidth() / nextFrameCount;
        nextHeight = nextImage.getHeight();
        magicHeight = magicImage.getHeight();
        // The brick strip's height is used as the edge of one board cell, and every layout size
        // below scales from it.
        cellSize = brickImage.getHeight();
        boardPixelWidth = cellSize * boardCols;
        boardPixelHeight = cellSize * boardRows;
        queuePixelWidth = cellSize * queueCols;
        // Centres the board, the queue column and a 3 px gap; e.g. cellSize 10 on a 240 px screen
        // gives (240 - 120 - 60 - 3) / 2 = 28.
        boardX = (u.Display.width - boardPixelWidth - queuePixelWidth - 3) / 2;
        // Narrow screens centre the board vertically; wider ones pin it near the top, which leaves
        // room for the bar that paintVersus draws only at 240 px and above.
        if (u.Display.width < 240) {
            boardY = (u.Display.height - boardPixelHeight - 2) / 2;
        } else {
            boardY = 2;
        }
        // x of the side panel inside the offscreen image, four pixels right of the board cells.
        sideX = boardCols * cellSize + 4;
        queue = new Vector();
        queueIndex = 0;
        items = new Vector();
        // One cleared-line count per seat; the array is static, so every instance shares it.
        lineScores = new int[u.GameBase.playerCount];
    }

    /**
     * Creates the Timer and the task only when they are absent, resets the turn state, queue,
     * scores and board, then schedules the task at a 20 ms period. A task that has already been
     * scheduled or cancelled cannot be scheduled again, so callers run stopTimer first, which
     * nulls both.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        if (timerTask == null) {
            // Runs every 20 ms.
            timerTask = new TimerTask() {

                public final void run() {
                    // The tick counter lives in the anonymous task, so it restarts at zero
                    // whenever stopTimer discards the task.
                    timeSlice++;
                    // Every 300 ticks, about 6 s at 20 ms, the board gains a random row.
                    if (timeSlice % 300 == 0) {
                        board.addRandomRow();
                    }
                    // Every 600 ticks, about 12 s, this seat's line count is sent and the counter
                    // wraps. At 600 the row check also fires, so a row is added in the same tick.
                    if (timeSlice % 600 == 0) {
                        sendScore(lineScores[u.GameBase.currentTurn]);
                        timeSlice = 0;
                    }
                    u.GameBase.repaint();
                    // Auto-repeat: while LEFT or RIGHT stays held, after more than 8 ticks (about
                    // 160 ms) the same key is replayed on every tick until onKeyReleased clears
                    // lastAction.
                    if ((lastAction == Canvas.LEFT || lastAction == Canvas.RIGHT) && ++actionTicks > 8) {
                        onKeyPress(lastKey, lastAction);
                    }
                }
                int timeSlice = 0;
            };
        }
        // state 0 is normal play; paintGame and handleKeyAction treat 4, 5 and 7 as item
        // selection, game over and score view.
        state = 0;
        lastKey = -1;
        lastAction = -1;
        actionTicks = 0;
        queueIndex = 0;
        queue.removeAllElements();
        for (int i = 0; i < lineScores.length; i++) {
            lineScores[i] = 0;
        }
        board.reset();
        timer.schedule(timerTask, 0L, 20L);
    }

    /**
     * Cancels and drops both the task and the Timer so the next startTimer builds new ones, and
     * empties the board and the pending Skill items.
     */
    private void stopTimer() {
        if (timerTask != null) {
            timerTask.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
        timerTask = null;
        timer = null;
        board.clear();
        items.removeAllElements();
    }

    /**
     * gameState -2 shows the menu and -103 or -104 the result text; every other value paints the
     * board.
     */
    public final void paint(Graphics graphics) {
        if (u.GameBase.gameState == -2) {
            paintMenu(graphics);
        } else if (u.GameBase.gameState == -104 || u.GameBase.gameState == -103) {
            u.Display.setMode(2);
            paintResult(graphics);
        } else {
            paintGame(graphics);
        }
    }

    /**
     * Shows a win line for -103 or a loss line for -104, each followed by a press-any-key prompt,
     * centred with anchor 17 (top with horizontal centre).
     */
    public final void paintResult(Graphics graphics) {
        graphics.setFont(Font.getDefaultFont());
        String s = "";
        if (u.GameBase.gameState == -103) {
            s = "恭喜，您赢了";
        }
        if (u.GameBase.gameState == -104) {
            s = "您输了，请加油";
        }
        graphics.setColor(255, 0, 0);
        graphics.drawString(s, u.Display.width / 2, u.Display.height / 2, 17);
        graphics.drawString("任意键继续...", u.Display.width / 2, graphics.getFont().getHeight() + 2 + u.Display.height / 2, 17);
    }

    final void paintMenu(Graphics graphics) {
        fillRectColor(graphics, 0, 0, u.Display.width, u.Display.height, 0xffffff);
        // The title box is the text width and font height plus 2 px padding on each side, centred
        // on screen.
        int w = graphics.getFont().stringWidth(u.GameBase.statusText) + 4;
        int h = graphics.getFont().getHeight() + 4;
        int x = (u.Display.width - w) / 2;
        int y = (u.Display.height - h) / 2;
        u.GameBase.drawBox(graphics, x, y, w, h);
        graphics.setColor(0);
        graphics.drawString(u.GameBase.statusText, x + 2, y + 2, 20);
        if (u.Display.touchEnabled) {
            graphics.drawImage(u.GameBase.softKeyImage, u.GameBase.softKeyX, u.GameBase.softKeyY, 20);
        }
        for (int seat = 0; seat < u.GameBase.playerCount; seat++) {
            paintCell(graphics, seat);
        }
    }

    /**
     * Places one player's panel; a negative index or inactive seat draws nothing. With two players
     * the current turn sits at the bottom and the other at the top. With four, seats 1, 2 and 3 go
     * left, top and right, while seat 0 moves with currentTurn. Any other player count leaves the
     * panel at 0,0.
     */
    public final void paintCell(Graphics graphics, int seat) {
        if (seat < 0) {
            return;
        }
        if (u.GameBase.playerIds[seat] < 0) {
            return;
        }
        int x = 0;
        int y = 0;
        if (u.GameBase.playerCount == 2) {
            if (seat == u.GameBase.currentTurn) {
                x = (u.Display.width - u.GameBase.avatarImageWidth / 8) / 2;
                y = (u.Display.height - u.GameBase.avatarHeight) - 15;
            } else {
                x = (u.Display.width - u.GameBase.avatarImageWidth / 8) / 2;
                y = 3;
            }
        } else if (u.GameBase.playerCount == 4) {
            if (seat == u.GameBase.currentTurn) {
                x = (u.Display.width - u.GameBase.avatarImageWidth / 8) / 2;
                y = (u.Display.height - u.GameBase.avatarHeight) - 15;
            } else if (seat == 0) {
                if (u.GameBase.currentTurn == 0) {
                    x = (u.Display.width - u.GameBase.avatarImageWidth / 8) / 2;
                    y = (u.Display.height - u.GameBase.avatarHeight) - 4;
                } else if (u.GameBase.currentTurn == 1) {
                    x = 4;
                    y = (u.Display.height - u.GameBase.avatarHeight) / 2;
                } else if (u.GameBase.currentTurn == 2) {
                    x = (u.Display.width - u.GameBase.avatarImageWidth / 8) / 2;
                    y = 3;
                } else if (u.GameBase.currentTurn == 3) {
                    x = u.Display.width - u.GameBase.avatarImageWidth / 8 - 4;
                    y = (u.Display.height - u.GameBase.avatarHeight) / 2;
                }
            } else if (seat == 1) {
                x = 4;
                y = (u.Display.height - u.GameBase.avatarHeight) / 2;
            } else if (seat == 2) {
                x = (u.Display.width - u.GameBase.avatarImageWidth / 8) / 2;
                y = 3;
            } else if (seat == 3) {
                x = u.Display.width - u.GameBase.avatarImageWidth / 8 - 4;
                y = (u.Display.height - u.GameBase.avatarHeight) / 2;
            }
        }
        u.GameBase.drawAvatar(graphics, seat, x, y);
    }

    /**
     * Paints one frame. The offscreen board is blitted, then the piece advances unless state 7
     * freezes it or the game is over (5). Overlays follow in order, so later ones cover earlier
     * ones: queue, scores (7), selection (4), first pending Skill, game-over box (5), row flash,
     * versus bar and logo.
     */
    private void paintGame(Graphics graphics) {
        fillRectColor(graphics, 0, 0, u.Display.width, u.Display.height, 0xdcfffc);
        // needRedraw forces a full board repaint into the offscreen image and is cleared, so that
        // work is done once.
        if (needRedraw) {
            board.draw(offscreenImage.getGraphics());
            needRedraw = false;
        }
        graphics.drawImage(offscreenImage, boardX, boardY, 20);
        if (state != 7) {
            // Piece movement is tied to paints, which the timer requests every 20 ms.
            tickPiece(graphics);
        }
        paintQueue(graphics);
        if (state == 7) {
            paintLineScores(graphics);
        }
        if (state == 4) {
            paintQueueSelection(graphics);
        }
        if (!items.isEmpty() && state != 5) {
            paintItemPopup(graphics);
        }
        if (state == 5) {
            paintGameOver(graphics);
        }
        if (flashing) {
            paintFlash(graphics);
        }
        if (u.Display.width >= 240) {
            paintVersus(graphics);
        }
        if (u.Display.touchEnabled) {
            graphics.drawImage(u.GameBase.softKeyImage, u.GameBase.softKeyX, u.GameBase.softKeyY, 20);
        }
    }

    private void paintGameOver(Graphics graphics) {
        u.GameBase.drawBox(graphics, boardX + 10, boardY + 10, 60, 60);
        graphics.setColor(0);
        graphics.drawString("GameOver", boardX + 15, boardY + 15, 20);
    }

    /**
     * Only the first pending Skill is drawn; the rest wait in items.
     */
    private void paintItemPopup(Graphics graphics) {
        ((Skill) items.elementAt(0)).draw(graphics, 0);
    }

    /**
     * Outlines the selected slot of the queue grid and shows its caption. An empty queue drops
     * back to state 0, which ends selection mode.
     */
    private void paintQueueSelection(Graphics graphics) {
        if (queue.size() > 0) {
            graphics.setColor(0x93333);
            int x = boardX + boardCols * cellSize + 4;
            int y = boardY + nextHeight + 4 * cellSize + nextHeight + 1;
            if (queueIndex < queueCols) {
                graphics.drawRect(x + queueIndex * cellSize, y, cellSize, cellSize + 1);
            } else {
                // e.g. queueIndex 8 with 6 columns is drawn at column 2 of row 1.
                graphics.drawRect(x + queueIndex % queueCols * cellSize, y + queueIndex / queueCols * cellSize + 1, cellSize, cellSize + 1);
            }
            paintQueueItem(graphics, queue.elementAt(queueIndex));
        } else {
            state = 0;
        }
    }

    /**
     * Draws bomb frame flashCounter over each cleared row and skips negative entries in
     * clearedRows. After frames 0 to 3 the flash ends and the counter resets, so the effect lasts
     * four paints.
     */
    private void paintFlash(Graphics graphics) {
        for (int i = 0; i < board.clearedRows.length; i++) {
            if (board.clearedRows[i] >= 0) {
                paintBomb(graphics, 0, board.clearedRows[i], flashCounter);
            }
        }

        // Restores the full-screen clip that paintBomb narrowed.
        graphics.setClip(0, 0, u.Display.width, u.Display.height);
        flashCounter++;
        if (flashCounter > 3) {
            flashing = false;
            flashCounter = 0;
        }
    }

    /**
     * Moves the falling piece once every dropInterval paints, until the game is over. If it cannot
     * move down, either the game ends (state 5, over message sent once, the timer stopped so no more
     * rows rise or scores go out) or piece.getRow() is stored in landedRow, a new piece is
     * spawned and settlePiece updates the offscreen board.
     */
    private void tickPiece(Graphics graphics) {
        dropCounter++;
        if (dropCounter >= dropInterval && state != 5) {
            dropCounter = 0;
            if (piece.moveDown(true)) {
                piece.step();
            } else {
                // isGameOver tries another move down, so this branch is taken only when the stuck
                // piece is at row 0 or less.
                if (isGameOver()) {
                    state = 5;
                    if (timer != null) {
                        timer.cancel();
                    }
                    sendGameOver();
                    return;
                }
                landedRow = piece.getRow();
                piece.rotateSpawn();
                piece.spawn();
                settlePiece();
            }
        }
        piece.draw(graphics);
    }

    /**
     * Draws into the offscreen image, not the screen. The result of board.place starts the row
     * flash, and the preview is redrawn for the piece just spawned.
     */
    private void settlePiece() {
        Graphics graphics = offscreenImage.getGraphics();
        flashing = board.place(graphics, landedRow);
        board.draw(graphics);
        paintPreview(graphics);
    }

    /**
     * bombImage is a strip of row-wide frames; clipping to one board row and shifting left by frame
     * row widths shows that frame, e.g. frame 2 with 12 columns of 10 px shifts the image 240 px.
     */
    private void paintBomb(Graphics graphics, int i, int row, int frame) {
        graphics.setClip(boardX + 1, boardY + row * cellSize + 1, cellSize * boardCols, cellSize);
        graphics.drawImage(bombImage, boardX + 1 - frame * cellSize * boardCols, boardY + row * cellSize + 1, 20);
    }

    /**
     * Clears a strip one font high at the top of the board and writes the caption for the item
     * code.
     */
    private void paintQueueItem(Graphics graphics, Object item) {
        fillRectColor(graphics, boardX + 1, boardY + 1, cellSize * boardCols - 1, u.Display.font.getHeight(), clearColor);
        // Queue elements are objects whose string form is the numeric code; a non-numeric one
        // throws NumberFormatException.
        int code = Integer.parseInt(item.toString());
        String s = "";
        // Codes 1 and 2 add one or three rows to the opponent, 3 and 4 remove one or three of
        // one's own rows, 5 speeds the opponent up and 6 slows oneself down. Other codes leave the
        // caption blank.
        switch (code) {
            case 1:
                s = "对手加1行";
                break;

            case 2:
                s = "对手加3行";
                break;

            case 3:
                s = "自己少1行";
                break;

            case 4:
                s = "自己少3行";
                break;

            case 5:
                s = "对手速度加快";
                break;

            case 6:
                s = "自己速度减慢";
                break;
        }
        graphics.setColor(0xff0000);
        graphics.drawString(s, boardX + 1, boardY + 1, 20);
    }

    /**
     * Sets the time limit and gameState 1000, which handleTouch requires, stops the timer, rebuilds
     * the offscreen board, then starts the timer again.
     */
    protected final void startGame(u.Message message) {
        u.GameBase.countdown = 1800;
        u.GameBase.gameState = 1000;
        stopTimer();
        redrawBoard();
        startTimer();
    }

    /**
     * Allocates the offscreen image, spawns the first piece and paints the static frame: two
     * border rectangles, cleared cells, both next labels, the preview, the mini board and the
     * board contents.
     */
    private final void redrawBoard() {
        offscreenImage = null;
        // Width covers board, queue column and 5 px of borders; e.g. cellSize 10 gives 120 + 60 +
        // 5 = 185 by 203 px.
        offscreenImage = Image.createImage((boardPixelWidth + queuePixelWidth) + 5, boardPixelHeight + 3);
        piece.spawn();
        Graphics graphics = offscreenImage.getGraphics();
        graphics.setColor(0xbdb3bb);
        graphics.drawRect(1, 1, boardPixelWidth + 1, boardPixelHeight + 1);
        graphics.setColor(0x964004);
        graphics.drawRect(0, 0, boardPixelWidth + 2, boardPixelHeight + 2);
        fillRectColor(graphics, 2, 2, cellSize * boardCols, cellSize * boardRows, clearColor);
        paintNextLeft(graphics);
        paintNextRight(graphics);
        paintPreview(graphics);
        paintBoard(graphics);
        board.draw(graphics);
    }

    /**
     * Dispatches by message type. 25 loads a map and restarts play, 366 records a seat's line
     * count and may end the game, 367 queues an item aimed at this player, and 368 replaces the
     * board from a map string and repaints the mini board.
     */
    public final void onMessage(u.Message message) {
        switch (message.getType()) {
            case 25:
                loadMap(message);
                break;

            case 366:
                int turn = message.getInt("turn");
                int score = message.getInt("score");
                lineScores[turn] = score;
                int result;
                // result 1 shows the win text and result 2 the loss text; both stop the timer so
                // play freezes. Any other value only updates the score.
                if ((result = message.getInt("result")) == 1) {
                    u.GameBase.applyResult(message);
                    u.GameBase.gameState = -103;
                    stopTimer();
                    u.GameBase.repaint();
                    break;
                }
                if (result == 2) {
                    u.GameBase.applyResult(message);
                    u.GameBase.gameState = -104;
                    stopTimer();
                    u.GameBase.repaint();
                    break;
                }
                break;

            case 367:
                // The item type arrives as a string and is parsed into the code given to a new
                // Skill on this board.
                items.addElement(new Skill(board, this, Integer.parseInt(message.getString("daojutype"))));
                break;

            case 368:
                board.applyMap(message.getString("map"));
                paintBoard(offscreenImage.getGraphics());
                break;
        }
    }

    /**
     * The timer is stopped before the board loads so no tick adds rows during the load. Then the
     * offscreen image is rebuilt and play restarts.
     */
    private void loadMap(u.Message message) {
        u.GameBase.countdown = 1800;
        u.GameBase.gameState = 1000;
        String s = message.getString("map");
        stopTimer();
        board.loadMap(s);
        redrawBoard();
        startTimer();
    }

    /**
     * Ignores keys in the menu and the other listed negative states. On a result screen any key
     * moves to gameState -4 and repaints; otherwise the key goes to handleKeyAction. The timer
     * also calls this method for auto-repeat.
     */
    public final void onKeyPress(int keyCode, int gameAction) {
        if (u.GameBase.gameState == -2 || u.GameBase.gameState == -600 || u.GameBase.gameState == -6 || u.GameBase.gameState == -5) {
            return;
        }
        if (u.GameBase.gameState == -103 || u.GameBase.gameState == -104) {
            u.GameBase.gameState = -4;
            u.GameBase.repaint();
            return;
        } else {
            handleKeyAction(keyCode, gameAction);
            return;
        }
    }

    /**
     * Stops auto-repeat. The key code is not checked, so releasing any key ends it.
     */
    public final void onKeyReleased(int keyCode) {
        lastAction = -1;
        actionTicks = 0;
    }

    /**
     * Records the key for auto-repeat first, so presses are remembered even in state 5. In state 4
     * the actions move the selection through a grid of 6-slot rows; otherwise they steer the
     * piece, and state 7 blocks piece control.
     */
    private void handleKeyAction(int keyCode, int gameAction) {
        lastAction = gameAction;
        lastKey = keyCode;
        if (state == 5) {
            return;
        }
        switch (gameAction) {
            case Canvas.UP:
                if (state == 4) {
                    // Up a row: subtract 6 and wrap by 12, e.g. index 2 becomes 8, then reset to 0
                    // if that slot holds no item.
                    queueIndex -= 6;
                    if (queueIndex < 0) {
                        queueIndex += 12;
                    }
                    if (queueIndex >= queue.size()) {
                        queueIndex = 0;
                    }
                    return;
                }
                if (state != 7 && piece.canRotate()) {
                    piece.rotate();
                    state = 0;
                    return;
                }
                break;

            case Canvas.LEFT:
                if (state == 4) {
                    // Steps left, wrapping to the last item.
                    queueIndex--;
                    if (queueIndex < 0) {
                        queueIndex = queue.size() - 1;
                    }
                    return;
                }
                if (state != 7 && piece.canMove(1)) {
                    piece.move(1);
                    state = 0;
                    return;
                }
                break;

            case Canvas.RIGHT:
                if (state == 4) {
                    queueIndex++;
                    if (queueIndex >= queue.size()) {
                        queueIndex = 0;
                    }
                    return;
                }
                if (state != 7 && piece.canMove(2)) {
                    piece.move(2);
                    state = 0;
                    return;
                }
                break;

            case Canvas.DOWN:
                if (state == 4) {
                    // Down a row, e.g. index 3 becomes 9; an index past the queue length falls
                    // back to 0.
                    queueIndex += 6;
                    if (queueIndex > 12) {
                        queueIndex -= 12;
                    }
                    if (queueIndex >= queue.size()) {
                        queueIndex = 0;
                    }
                    return;
                }
                if (state != 7) {
                    piece.drop();
                    // Filling the counter makes the next paint step the piece at once.
                    dropCounter = dropInterval;
                    return;
                }
                break;

            case Canvas.FIRE:
                // In state 4 this action uses the selected item; outside it, it rotates like
                // UP but leaves state unchanged.
                if (state == 4) {
                    useQueueItem();
                    return;
                }
                if (state != 7 && piece.canRotate()) {
                    piece.rotate();
                    return;
                }
                break;

            default:
                // KEY_NUM1 toggles selection (state 4) unless scores are shown, and KEY_NUM3
                // toggles the score view (state 7) unless selecting, so the two modes never stack.
                if (keyCode == Canvas.KEY_NUM1) {
                    if (state != 7) {
                        state = state != 4 ? 4 : 0;
                    }
                    return;
                }
                if (keyCode == Canvas.KEY_NUM3 && state != 4) {
                    state = state != 7 ? 7 : 0;
                    return;
                }
                break;
        }
    }

    /**
     * Builds type 367 with the item code, e.g. 367&daojutype=2, and sends it over the network.
     */
    public final void sendUseItem(int code) {
        StringBuffer stringbuffer;
        (stringbuffer = new StringBuffer(128)).append(367);
        stringbuffer.append("&");
        stringbuffer.append("daojutype=");
        stringbuffer.append(code);
        u.Display.getInstance().send(stringbuffer.toString());
    }

    /**
     * e.g. 5 lines on seat 1 sends 366&score=5&turn=1; the same type is read back in
     * onMessage.
     */
    public final void sendScore(int score) {
        StringBuffer stringbuffer;
        (stringbuffer = new StringBuffer(128)).append(366);
        stringbuffer.append("&score=");
        stringbuffer.append(score);
        stringbuffer.append("&turn=");
        stringbuffer.append(u.GameBase.currentTurn);
        u.Display.getInstance().send(stringbuffer.toString());
    }

    /**
     * Sends type 366 with over=1 and no score or turn.
     */
    public final void sendGameOver() {
        StringBuffer stringbuffer;
        (stringbuffer = new StringBuffer(128)).append(366);
        stringbuffer.append("&over=1");
        u.Display.getInstance().send(stringbuffer.toString());
    }

    /**
     * Sets the colour before filling; the colour stays set on this Graphics for later drawing.
     */
    public static final void fillRectColor(Graphics graphics, int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    /**
     * Draws a 70 px box with each seat's name and line count, both centred in the box. Lines step
     * down by the font height plus 2 px within a seat and plus 5 px between seats.
     */
    private void paintLineScores(Graphics graphics) {
        int countY;
        int nameY = (countY = (u.Display.height - 70) / 2) + 3;
        u.GameBase.drawBox(graphics, (u.Display.width - 70) / 2, (u.Display.height - 64) / 2, 70, (u.Display.font.getHeight() + 3) * 4);
        graphics.setColor(0);
        for (int k = 0; k < u.GameBase.playerNames.length; k++) {
            String s = u.GameBase.playerNames[k];
            String text = "消了" + lineScores[k] + "行!";
            int w = u.Display.font.stringWidth(s) + 4;
            graphics.drawString(s, (u.Display.width - 70) / 2 + (70 - w) / 2, nameY, 20);
            countY = nameY + (u.Display.font.getHeight() + 2);
            w = u.Display.font.stringWidth(text) + 4;
            graphics.drawString(text, (u.Display.width - 70) / 2 + (70 - w) / 2, countY, 20);
            nameY = countY + (u.Display.font.getHeight() + 5);
        }

        graphics.setClip(0, 0, u.Display.width, u.Display.height);
    }

    /**
     * Draws frame 0 of nextImage at the top of the side panel, clipped to one frame width.
     */
    public final void paintNextLeft(Graphics graphics) {
        int y = 0;
        graphics.setClip(sideX, y, nextWidth, nextHeight);
        graphics.drawImage(nextImage, sideX, y, 20);
        graphics.setClip(0, 0, u.Display.width, u.Display.height);
    }

    /**
     * Draws frame 1 below the 4-cell preview by shifting the image one frame width left under the
     * clip.
     */
    public final void paintNextRight(Graphics graphics) {
        int y = nextHeight + 4 * cellSize;
        graphics.setClip(sideX, y + 1, nextWidth, nextHeight);
        graphics.drawImage(nextImage, sideX - 1 * nextWidth, y + 1, 20);
        graphics.setClip(0, 0, u.Display.width, u.Display.height);
    }

    /**
     * Codes 1, 2 and 5 act on the opponent and are sent as 367 messages; 3, 4 and 6 act on this
     * player and become a local Skill. In both cases the item leaves the queue, while other codes
     * stay. The selection always returns to slot 0.
     */
    private void useQueueItem() {
        int code = Integer.parseInt(queue.elementAt(queueIndex).toString());
        switch (code) {
            case 1:
            case 2:
            case 5:
                sendUseItem(code);
                queue.removeElementAt(queueIndex);
                break;

            case 3:
            case 4:
            case 6:
                items.addElement(new Skill(board, this, code));
                queue.removeElementAt(queueIndex);
                break;
        }
        queueIndex = 0;
    }

    /**
     * Returns false if the piece can still move down; otherwise the game is over only when the
     * piece's row is 0 or less.
     */
    private boolean isGameOver() {
        if (piece.moveDown(true)) {
            return false;
        }
        return piece.getRow() <= 0;
    }

    /**
     * Paints the miniature board in the side panel below the queue. top is its top (two next labels,
     * the preview, two queue rows and 5 px) and height its height down to the board bottom. Each
     * non-zero cell picks frame value-1 from smallBrickImage. Rows are placed upward from
     * boardPixelHeight - 2, so the bottom row sits at the panel base.
     */
    public final void paintBoard(Graphics graphics) {
        int top = nextHeight + 1 + 1 + 4 * cellSize + nextHeight + 2 * cellSize + 5;
        int height = (boardRows * cellSize) - top + 2;
        int smallSize = smallBrickImage.getHeight();
        int gridWidth = smallSize * boardCols;
        int panelWidth = queueCols * cellSize;
        // Centres the mini grid; e.g. 5 px small bricks give 60 px, equal to 6 cells of 10 px, so
        // the offset is 0.
        int offset = (panelWidth - gridWidth) / 2;
        graphics.setColor(0x964004);
        graphics.drawRect(sideX, top - 1, queueCols * cellSize, height + 1);
        graphics.setColor(0xff8f91);
        graphics.drawLine(sideX, top - 1, (sideX + nextWidth) - 1, top - 1);
        graphics.drawLine(sideX, (top + height) - 1, (sideX + nextWidth) - 2, (top + height) - 1);
        graphics.setColor(0);
        graphics.fillRect(sideX, top, queueCols * cellSize, height - 1);
        for (int r = boardRows - 1; r >= 0; r--) {
            for (int c = 0; c < boardCols; c++) {
                if (board.cells[r][c] != 0) {
                    graphics.setClip((sideX + c * smallSize) + offset, (boardPixelHeight - 2) - smallSize * ((boardRows - 1) - r), smallSize, smallSize);
                    graphics.drawImage(smallBrickImage, (sideX + c * smallSize) + offset - (board.cells[r][c] - 1) * smallSize, (boardPixelHeight - 2) - smallSize * ((boardRows - 1) - r), 20);
                    graphics.setClip(0, 0, u.Display.width, u.Display.height);
                }
            }

        }

    }

    /**
     * Redraws the 4 by 4 preview below the first next label: a double border, a filled background,
     * and each set cell of piece.shape drawn with colour index type-1.
     */
    public final void paintPreview(Graphics graphics) {
        int w = cellSize * queueCols;
        graphics.setColor(0xfb4fa5);
        graphics.drawRect(sideX, nextHeight, w, 4 * cellSize);
        graphics.setColor(0xffffff);
        graphics.drawRect(sideX + 1, nextHeight, w - 2, 4 * cellSize);
        graphics.setColor(emptyColor);
        graphics.fillRect(sideX + 1, nextHeight, w - 2, 4 * cellSize);
        for (int j = 0; j < 4; j++) {
            for (int k = 0; k < 4; k++) {
                if (piece.shape[j][k] == 1) {
                    Piece.drawCell((sideX + 1) + k * cellSize, nextHeight + j * cellSize, graphics, piece.type - 1);
                }
            }

        }

    }

    /**
     * Used only on screens 240 px or wider. The current seat's panel goes at x 14 and the next
     * seat's (modulo playerCount) at the right edge, with a centred "A VS B" line.
     */
    private void paintVersus(Graphics graphics) {
        int y = (u.Display.height - u.GameBase.infoHeight - 5) - u.GameBase.avatarHeight;
        u.GameBase.drawAvatar(graphics, u.GameBase.currentTurn, 14, y);
        int x = (u.Display.width - 14) - u.GameBase.avatarImageWidth / 8;
        u.GameBase.drawAvatar(graphics, (u.GameBase.currentTurn + 1) % u.GameBase.playerCount, x, y);
        graphics.setColor(0);
        graphics.drawString(u.GameBase.playerNames[u.GameBase.currentTurn] + " VS " + u.GameBase.playerNames[(u.GameBase.currentTurn + 1) % u.GameBase.playerCount], u.Display.width / 2, y + 5, 17);
    }

    /**
     * Paints the queue grid below the second next label. Item l goes to row l/6 and column l%6,
     * with a 1 px gap per row. magicImage frames are magicHeight wide and picked by code-1, e.g.
     * code 3 shifts the image two frames left.
     */
    public final void paintQueue(Graphics graphics) {
        int x = boardX + boardCols * cellSize + 2 + 2;
        int y = boardY + nextHeight + 4 * cellSize + nextHeight;
        graphics.setColor(0x93333);
        graphics.drawRect(x, y, cellSize * queueCols, cellSize * 2 + 5);
        graphics.setColor(0xdcfffc);
        graphics.fillRect(x, y, cellSize * queueCols, cellSize * 2 + 5);
        for (int l = 0; l < queue.size(); l++) {
            int row = l / queueCols;
            int col = l % queueCols;
            graphics.setClip((col * cellSize) + x, (y + row * cellSize) + (row + 1) * 1, cellSize, cellSize);
            graphics.drawImage(magicImage, (col * cellSize + x) - (Integer.parseInt(queue.elementAt(l).toString()) - 1) * magicHeight, (y + row * cellSize) + (row + 1) * 1, 20);
            graphics.setClip(0, 0, u.Display.width, u.Display.height);
        }

    }

    /**
     * Any tap on a result screen moves to gameState -4, as a key press does in onKeyPress.
     */
    public final void onPress(int x, int y) {
        if (u.GameBase.gameState == -103 || u.GameBase.gameState == -104) {
            u.GameBase.gameState = -4;
            u.GameBase.repaint();
        } else {
            handleTouch(x, y);
        }
    }

    /**
     * A tap on the logo goes back; other taps count only in gameState 1000. A tap in the queue
     * area selects a slot, and a second tap on the same slot uses it. Any other tap is compared
     * with the piece's 4-cell box: left of it moves with 1, right of it with 2, inside rotates and
     * below drops.
     */
    public final void handleTouch(int x, int y) {
        int queueX = boardX + boardCols * cellSize + 2 + 1;
        int queueY = boardY + nextHeight + 4 * cellSize;
        if (u.GameBase.inRect(x, y, u.GameBase.softKeyX, u.GameBase.softKeyY, u.GameBase.softKeyWidth, u.GameBase.softKeyHeight)) {
            u.GameBase.onSoftKey();
            return;
        }
        if (u.GameBase.gameState != 1000) {
            return;
        }
        if (u.GameBase.inRect(x, y, queueX, queueY, queuePixelWidth, 4 * cellSize) && queue.size() > 0) {
            state = 4;
            int dx = x - queueX;
            int slotRow = (y - queueY - nextImage.getHeight()) / cellSize;
            int slotCol = dx / cellSize;
            // e.g. a tap 25 px right of queueX with cellSize 10 gives column 2; an out-of-range slot
            // falls back to 0.
            queueIndex = slotRow * queueCols + slotCol;
            if (queueIndex >= queue.size() || queueIndex < 0) {
                queueIndex = 0;
            }
            if (lastTappedIndex == queueIndex) {
                useQueueItem();
                lastTappedIndex = -1;
            } else {
                lastTappedIndex = queueIndex;
            }
            return;
        }
        // Any tap outside the queue clears the pending double tap and leaves selection mode.
        lastTappedIndex = -1;
        state = 0;
        int pieceX = piece.getCol() * cellSize + boardX;
        int pieceY = piece.getRow() * cellSize + boardY;
        if (x < pieceX) {
            if (piece.canMove(1)) {
                piece.move(1);
            }
            return;
        }
        if (x > pieceX + 4 * cellSize) {
            if (piece.canMove(2)) {
                piece.move(2);
            }
            return;
        }
        if (x > pieceX && x < pieceX + 4 * cellSize && y > pieceY && y < pieceY + 4 * cellSize) {
            if (piece.canRotate()) {
                piece.rotate();
            }
            return;
        }
        if (x > pieceX && x < pieceX + 4 * cellSize && y > pieceY + 4 * cellSize) {
            if (state != 4) {
                piece.drop();
            }
            return;
        }
    }

    /**
     * Cancels the timer through stopTimer, then nulls references so the image and timer objects
     * can be collected.
     */
    public final void release() {
        stopTimer();
        offscreenImage = null;
        timer = null;
        timerTask = null;
    }
    /**
     * Static, so loading resources in any instance replaces the images all instances draw with.
     */
    public static Image brickImage;
    public static Image nextImage;
    public static Image magicImage;
    public static Image smallBrickImage;
    public static Image bombImage;
    public static int magicHeight;
    public static int nextWidth;
    public static int nextHeight;
    /**
     * Number of frames placed side by side in nextImage.
     */
    public static int nextFrameCount = 2;
    public static int boardPixelWidth;
    public static int boardPixelHeight;
    public static int queuePixelWidth;
    public static int boardX;
    public static int boardY;
    /**
     * Board grid size in cells; queueCols is both the side panel width in cells and the number of
     * slots per queue row.
     */
    public static int boardCols = 12;
    public static int boardRows = 20;
    public static int queueCols = 6;
    public static int clearColor = 0;
    public static int emptyColor = 0xff99cc;
    public static int cellSize;
    protected Piece piece;
    protected Board board;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * 0 is play, 4 item selection, 5 game over and 7 score view, as paintGame and handleKeyAction
     * use them.
     */
    public int state;
    private int flashCounter;
    private int landedRow;
    int dropCounter;
    int dropInterval;
    /**
     * Skill objects waiting to be shown; only the first is drawn.
     */
    Vector items;
    boolean needRedraw;
    int lastKey;
    /**
     * Action held for auto-repeat, or -1 when none.
     */
    int lastAction;
    /**
     * Slot tapped last, for the double tap in handleTouch, or -1 when none.
     */
    int lastTappedIndex;
    int actionTicks;
    static int lineScores[];
    Image offscreenImage;
    int sideX;
    /**
     * Item codes held by the player, shown in rows of queueCols.
     */
    Vector queue;
    boolean flashing;
    int queueIndex;

}
