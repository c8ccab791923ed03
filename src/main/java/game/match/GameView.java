/*
 * Runs a match screen on a background thread that ticks the Game and repaints about every 50 ms,
 * sleeping on its own monitor while waiting is set. Server messages arrive through onMessage: type
 * 25 restores turn, scores and seat, type 366 records a score and may switch to a result screen,
 * and type 367 queues an item code into the Game. loadState parses the board, item list and item
 * slots from comma- and semicolon-separated strings into Game fields, then sets gameState to 900
 * and wakes the loop. Input goes to the Game unless a result screen (-103 or -104) is showing, in
 * which case it leaves that screen.
 */
package game.match;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import u.Display;
import u.GameBase;
import u.Message;

public final class GameView extends GameBase implements Runnable {
	
	Thread thread;
	boolean running;
	/**
	 * Starts true, so the thread started in the constructor blocks in run until the first resume,
	 * which loadState calls.
	 */
	boolean waiting = true;
	
	Game game;
	
	/**
	 * Static, so every instance shares it; onTick advances it.
	 */
	static int currentPlayer = 0;
	
	int tick = 0;

	public GameView() {
		String className = getClass().getName();
		className = className.substring(0, className.lastIndexOf('.'));
		className = className.replace('.', '/');
		// For a class in package game.match the path becomes "/game/match/images/".
		resourcePath = new StringBuffer().append('/').append(className).append("/images/").toString();
		running = true;
		game = new Game(this);
		game.loadImages();
		// Started last, once game exists, because run calls game.tick on each pass.
		thread = new Thread(this);
		thread.start();
	}
	
	public final void loadState(Message message) {
		countdown = 1800;
		String s;
		Vector rows;
		// Rows split on ',' and cells on ';', so "1;2,3;4" sets board[0][0]=1, [0][1]=2, [1][0]=3,
		// [1][1]=4; cells the text does not name keep their old values.
		if ((s = message.getString("HeadValue")) != null && (rows = GameBase.split(s, ',')) != null) {
			for (int i = 0; i < rows.size(); i++) {
				Vector cols;
				if ((cols = GameBase.split((String) rows.elementAt(i), ';')) != null) {
					for (int j = 0; j < cols.size(); j++) {
						game.board[i][j] = (byte) GameBase.parseInt((String) cols.elementAt(j));
					}
				}
			}
		}
		
		String item_vector = message.getString("DaoJuVector");
		// Cleared even when DaoJuVector is absent, so such a message leaves the item list empty.
		game.items.removeAllElements();
		Vector item_rows;
		if (item_vector != null && (item_rows = GameBase.split(item_vector, ',')) != null) {
			for (int i = 0; i < item_rows.size(); i++) {
				Vector parts = GameBase.split((String) item_rows.elementAt(i), ';');
				// Each entry reads row;col;kind;flag, and only a flag of "1" enables the item; an
				// entry with fewer than four parts throws.
				game.items.addElement(new Item((byte) GameBase.parseInt((String) parts.elementAt(0)), (byte) GameBase.parseInt((String) parts.elementAt(1)), (byte) GameBase.parseInt((String) parts.elementAt(2)), "1".equals(parts.elementAt(3))));
			}
		}
		
		String rowsLan;
		Vector partsLan;
		if ((rowsLan = message.getString("DaoJuToDaoJuLan")) != null && (partsLan = GameBase.split(rowsLan, ';')) != null) {
			for (int i = 0; i < partsLan.size(); i++) {
				// Fills from index 0. More entries than itemSlots holds throws.
				game.itemSlots[i] = (byte) GameBase.parseInt((String) partsLan.elementAt(i));
				// Ends as the index of the last slot parsed, so "3;0;5" gives 2; without the key
				// it keeps its old value.
				game.lastItemIndex = (byte) i;
			}
		}
		
		game.syncLoadedState();
		// Set only after every field has been loaded, and then the loop is woken.
		GameBase.gameState = 900;
		resume(this);
	}
	
	public final void pause() {
		this.waiting = true;
	}
	
	public final void resume(GameView view) {
		// Cleared before notify so the woken thread's re-check in run sees false and does not wait
		// again.
		this.waiting = false;
		synchronized (view) {
			notify();
		}
	}
	
	public final void run() {
		// loop continuously
		int count = 0;
		while (running) {
			// Read outside the monitor so a running loop does not lock on every frame.
			if (waiting) {
				synchronized (this) {
					try {
						// Checked again under the monitor, so a resume() since the first check is
						// not missed.
						if (waiting) {
							wait();
						}
					} catch (InterruptedException e) {
						// An interrupt ends the wait and falls through to one tick.
						System.out.println(e.getMessage());
					}
				}
			}

			// 更新逻辑部分
			long start = System.currentTimeMillis();
			this.game.tick();
			GameBase.repaint(); // 重绘界面
			long end = System.currentTimeMillis();
			long cost = end - start;
			
			// If tick and repaint take 20 ms the thread sleeps 30 ms; frames slower than 50 ms run
			// back to back.
			if (cost < 50) { // 每帧至少 50 毫秒
				try {
					Thread.sleep(50 - cost);
				} catch (InterruptedException e2) {
				}
			}
		}
	}
	
	public final void onPress(int x, int y) {
		// A tap on the win (-103) or loss (-104) screen moves to state -4 and display mode 2
		// instead of reaching the Game.
		if (gameState == -103 || gameState == -104) {
			gameState = -4;
			Display.setMode(2);
			GameBase.repaint();
			return;
		}

		this.game.onPointer(x, y);
	}
	
	public final void onCancel() {
		this.game.clearSelection();
	}
	
	public final void onKeyPress(int keyCode, int gameAction) {
		// Like onPress, a key on a result screen only leaves it.
		if (gameState == -103 || gameState == -104) {
			onPress(-1, -1);
			return;
		}

		this.game.onKey(keyCode, gameAction);
	}
	
	public final void paint(Graphics g) {
		if (gameState == -2) {
			this.game.clearScreen(g);
			drawStatus(g);
			return;
		}
		
		if (gameState == -104 || gameState == -103) {
			// Painting a result screen stops the loop after the current frame, so the Game no
			// longer ticks behind it.
			pause();
			drawResult(g);
			return;
		}
		
		this.game.paint(g);
	}
	
	final void drawResult(Graphics g) {
		g.setFont(Font.getDefaultFont());
		String text = "";
		if (gameState == -103) {
			text = "恭喜，您赢了";
		}
		if (gameState == -104) {
			text = "您输了，请加油";
		}
		g.setColor(0);
		g.fillRect(0, 0, Display.width, Display.height);
		g.setColor(255, 0, 0);
		// Anchor 17 is HCENTER|TOP; 40 below is RIGHT|BOTTOM, placing the label in the lower-right
		// corner.
		g.drawString(text, Display.width / 2, Display.height / 2, 17);
		if (Display.touchEnabled) {
			g.drawString("开始", Display.width - 3, Display.height - 3, 40);
		} else {
			g.drawString("任意键继续...", Display.width / 2, g.getFont().getHeight() + 2 + Display.height / 2, 17);
		}
	}
	
	final void drawStatus(Graphics g) {
		// The box pads the text by 2 px on each side and is centred on the screen.
		int width = g.getFont().stringWidth(statusText) + 4;
		int height = g.getFont().getHeight() + 4;
		int x = (Display.width - width) / 2;
		int y = (Display.height - height) / 2;
		GameBase.drawBox(g, x, y, width, height);
		g.setColor(0);
		g.drawString(statusText, x + 2, y + 2, 20);
		if (Display.touchEnabled) {
			g.drawImage(softKeyImage, softKeyX, softKeyY, 20);
		}
		for (int p = 0; p < GameBase.playerCount; p++) {
			drawPlayer(g, p);
		}
	}
	
	protected final void startGame(Message message) {
		// Reset first so loadState fills a cleared Game.
		game.reset();
		loadState(message);
		// Without HeadValue the round gets a new board of its own.
		if (message.getString("HeadValue") == null) {
			game.fillBoard();
		}
	}
	
	public final void onMessage(Message message) {
		switch (message.getType()) {
		case 25:
			applyServerState(message);
			break;
		case 366: {
			int turn = message.getInt("turn");
			int score = message.getInt("score");
			int result = message.getInt("result");
			// Recorded before the result check, so the final score is in place when a result
			// screen shows.
			this.addScore(turn, score);
			if (result == 1) { // 我胜利了
				GameBase.applyResult(message);
				gameState = -103;
				return;
			}
			
			if (result == 2) { // 我失败了
				GameBase.applyResult(message);
				gameState = -104;
				return;
			}
		}
			break;
		case 367: {
			// 道具标识
			String daojutype = message.getString("daojutype");
			// A missing or non-numeric daojutype makes Byte.parseByte throw NumberFormatException.
			this.game.queueKey(Byte.parseByte(daojutype));
			return;
		}
		}
	}

	private final void addScore(int turn, int score) {
		this.game.setPlayerScore(turn, score);
	}
	
	public final void onTick() {
		tick += 1;
		// Advances every third call; with two players, ticks 3 and 6 give 1 then 0.
		if (tick % 3 == 0) {
			currentPlayer = (currentPlayer + 1) % GameBase.playerCount;
		}
		if (tick > 10000) {
			tick = 0;
		}
		
	}
	
	public final void drawPlayer(Graphics g, int player) {
		int x, y;
		if (player < 0) return;
		// A negative id marks an empty seat, which draws nothing.
		if (GameBase.playerIds[player] < 0) return;
		x = 0;
		y = 0;
		// The own seat is always bottom-centre; in a four-player match seats 1, 2 and 3 sit left,
		// top and right, and seat 0 takes the spot set by mySeat; other player counts leave the
		// avatar at (0, 0).
		if (GameBase.playerCount == 2) {
			if (player == mySeat) {
				x = (Display.width - avatarImageWidth / 8) / 2;
				y = Display.height - avatarHeight - 15;
			} else {
				x = (Display.width - avatarImageWidth / 8) / 2;
				y = 3;
			}
		} else if (GameBase.playerCount == 4) {
			if (player == mySeat) {
				x = (Display.width - avatarImageWidth / 8) / 2;
				y = Display.height - avatarHeight - 15;
			} else if (player == 0) {
				if (mySeat == 0) {
					x = (Display.width - avatarImageWidth / 8) / 2;
					y = Display.height - avatarHeight - 4;
				} else if (mySeat == 1) {
					x = 4;
					y = (Display.height - avatarHeight) / 2;
				} else if (mySeat == 2) {
					x = (Display.width - avatarImageWidth / 8) / 2;
					y = 3;
				} else if (mySeat == 3) {
					x = (Display.width - avatarImageWidth / 8) - 4;
					y = (Display.height - avatarHeight) / 2;
				}
			} else if (player == 1) {
				x = 4;
				y = (Display.height - avatarHeight) / 2;
			} else if (player == 2) {
				x = (Display.width - avatarImageWidth / 8) / 2;
				y = 3;
			} else if (player == 3) {
				x = (Display.width - avatarImageWidth / 8) - 4;
				y = (Display.height - avatarHeight) / 2;
			}
		}
		if (player >= 0 && playerIds[player] >= 0 && seatActive[player]) {
			GameBase.drawAvatar(g, player, x, y);
			if (playerNames[player] != null) {
				g.setColor(16777215);
				// Names on the right third are centred under the avatar (HCENTER|TOP), others
				// left-aligned (LEFT|TOP).
				g.drawString(playerNames[player], x + 1, y + avatarHeight + 2, (x > (Display.width / 3) * 2 ? 1 : 4) + 16);
			}
		}
	}
	
	private final void applyServerState(Message message) {
		// loadState later sets gameState to 900, so this received value does not outlast the call.
		gameState = message.getInt("CurClientState");
		currentTurn = message.getInt("CurwhosTurn");
		loadState(message);
		Vector parts;
		if ((parts = GameBase.split(message.getString("score"), ';')) != null) {
			for (int i = 0; i < parts.size(); i++) {
				// A score string "10;20" gives player 0 a score of 10 and player 1 a score of 20.
				addScore(i, GameBase.parseInt((String) parts.elementAt(i)));
			}
		}
		mySeat = message.getInt("myTurn");
		GameBase.repaint();
	}
	
	public final void onDrag(int x, int y) {
		if (gameState == -103 || gameState == -104) {
			// Unlike onPress, leaving a result screen by drag does not change the display mode.
			gameState = -4;
			GameBase.repaint();
			return;
		}

		this.game.onDrag(x, y);
	}

}
