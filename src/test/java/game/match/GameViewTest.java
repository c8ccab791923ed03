package game.match;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import u.GameBase;
import u.TestHost;

/** The match jobs, driven through GameView as the framework drives it. */
public class GameViewTest {
	/** No run and one move: swapping (4,4) with (5,4) lines up three 2s in row 4. */
	static final byte[][] BOARD = new byte[8][8];
	static String boardText = "";
	static TestHost host;
	static Game game;

	@BeforeClass
	public static void startHost() throws Exception {
		for (int r = 0; r < 8; r++) {
			for (int c = 0; c < 8; c++) {
				BOARD[r][c] = (byte) ((3 * r + 2 * c) % 7 + 1);
			}
		}
		BOARD[4][2] = BOARD[4][3] = BOARD[4][5] = 2;
		for (int r = 0; r < 8; r++) {
			for (int c = 0; c < 8; c++) {
				boardText += BOARD[r][c] + (c < 7 ? ";" : r < 7 ? "," : "");
			}
		}
		host = TestHost.start("game.match.GameView");
		game = ((GameView) host.game()).game;
	}

	static Object get(String name) throws Exception {
		Field f = Game.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(game);
	}

	/** The next random numbers the game draws; after them a seeded sequence. */
	static void random(final int... next) throws Exception {
		Field f = Game.class.getDeclaredField("random");
		f.setAccessible(true);
		f.set(game, new Random(1) {
			int i;

			public int nextInt() {
				return i < next.length ? next[i++] : super.nextInt();
			}
		});
	}

	static boolean animating() throws Exception {
		byte state = ((Byte) get("state")).byteValue();
		return state >= 0 && state <= 4;
	}

	static void settle() throws Exception {
		for (int i = 0; i < 200 && animating(); i++) {
			Thread.sleep(25);
		}
		Thread.sleep(100);
		assertFalse(animating());
	}

	/**
	 * A new round on BOARD. The refill after a clear draws 1, 1, 2 without items, which leaves
	 * no run and a move, so each clear sends exactly one 366.
	 */
	static void round(String keys) throws Exception {
		settle();
		host.receive("20&seat=0&count=2&ids=1;2&names=me;you");
		host.receive("21&HeadValue=" + boardText + keys);
		random(0, 1, 0, 1, 1, 1);
	}

	static void key(int gameAction) {
		host.key(host.keyOf(gameAction));
	}

	static int x(int col) {
		return (240 - 8 * 13) / 2 + 13 * col + 6;
	}

	static int y(int row) {
		return 1 + 13 * row + 6;
	}

	static int rgb(Image img, int x, int y) {
		int[] p = new int[1];
		img.getRGB(p, 0, 1, x, y, 1, 1);
		return p[0] & 0xFFFFFF;
	}

	@Test
	public void boardFromRoundStartAndRestore() throws Exception {
		round("&DaoJuVector=2;4;3;1,0;0;5;0&DaoJuToDaoJuLan=0;4");
		assertEquals(900, GameBase.gameState);
		assertArrayEquals(BOARD, game.board);
		assertEquals(2, game.items.size());
		assertFalse(((Item) game.items.elementAt(1)).enabled);
		assertEquals(1, game.lastItemIndex);
		assertEquals(4, game.itemSlots[1]);

		// a round without HeadValue deals its own board and holds no item
		host.receive("21");
		assertFalse(game.board[7][0] == BOARD[7][0] && game.board[7][1] == BOARD[7][1] && game.board[7][2] == BOARD[7][2]);
		assertEquals(-1, game.lastItemIndex);

		host.receive("25&CurClientState=0&CurwhosTurn=1&myTurn=0&score=10;20&HeadValue=" + boardText);
		assertArrayEquals(BOARD, game.board);
		assertEquals(1, GameBase.currentTurn);
		assertEquals(20, game.getScore());
	}

	@Test
	public void keysMoveTheCursorAndSwap() throws Exception {
		round("");
		key(Canvas.FIRE);
		key(Canvas.RIGHT);
		// the cursor outline at (5,4) shows after the board is drawn
		assertEquals(0xFFFFFF, rgb(host.paint(), x(5) - 7, y(4)));
		key(Canvas.FIRE);
		assertEquals("366&score=3&turn=0", host.clientLine());
	}

	@Test
	public void pointerTapsAndDragSwap() throws Exception {
		round("");
		host.tap(x(4), y(4));
		host.tap(x(5), y(4));
		assertEquals("366&score=3&turn=0", host.clientLine());
		round("");
		host.tap(x(4), y(4));
		host.drag(x(4) + 3, y(4));
		host.drag(x(5), y(4));
		assertEquals("366&score=3&turn=0", host.clientLine());
	}

	@Test
	public void swapWithoutMatchIsUndone() throws Exception {
		round("");
		key(Canvas.FIRE);
		key(Canvas.UP);
		key(Canvas.FIRE);
		Thread.sleep(100);
		assertTrue(animating());
		settle();
		assertArrayEquals(BOARD, game.board);
		assertEquals(-1, ((Byte) get("firstX")).byteValue());
	}

	@Test
	public void clearsChainScoreAndCollectItems() throws Exception {
		round("&DaoJuVector=2;4;3;1");
		// the first refill lines up three 1s in row 0: a chain worth twice a cell
		random(0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 1, 1);
		key(Canvas.FIRE);
		key(Canvas.RIGHT);
		key(Canvas.FIRE);
		assertEquals("366&score=3&turn=0", host.clientLine());
		assertEquals("366&score=9&turn=0", host.clientLine());
		assertEquals(0, game.lastItemIndex);
		assertEquals(3, game.itemSlots[0]);
	}

	@Test
	public void reshuffleWhenNoMoveIsLeft() throws Exception {
		round("");
		// the refill 1, 2, 3 leaves no move: a new board is dealt
		random(0, 1, 1, 1, 2, 1);
		host.tap(x(4), y(4));
		host.tap(x(5), y(4));
		assertEquals("366&score=3&turn=0", host.clientLine());
		settle();
		byte[] bottom = game.board[7];
		assertFalse(bottom[0] == BOARD[7][0] && bottom[1] == BOARD[7][1] && bottom[2] == BOARD[7][2] && bottom[3] == BOARD[7][3]);
	}

	@Test
	public void itemsUsedFromTheBar() throws Exception {
		round("&DaoJuToDaoJuLan=0;3");
		// kind 0 goes to the server
		host.key(Canvas.KEY_NUM1);
		key(Canvas.FIRE);
		assertEquals("367&daojutype=0", host.clientLine());
		// kind 3 (+5) applies here; the panel opens and the slot is taken by pointer
		settle();
		host.tap(239, 319);
		host.tap((240 - 170) / 2 + 20, (320 - 40) / 2 + 15);
		settle();
		assertEquals(5, game.getScore());
		assertEquals(-1, game.lastItemIndex);
		// key 3 takes an item from the panel; FIRE on the empty panel then plays nothing
		round("&DaoJuToDaoJuLan=0");
		host.key(Canvas.KEY_NUM1);
		host.key(Canvas.KEY_NUM3);
		assertEquals(-1, game.lastItemIndex);
		key(Canvas.FIRE);
		assertEquals(8, ((Byte) get("state")).byteValue());
	}

	@Test
	public void opponentItemAppliedOrQueued() throws Exception {
		round("");
		host.receive("366&turn=0&score=20");
		host.receive("367&daojutype=1");
		assertEquals(15, game.getScore());
		// while the panel is open it waits until the panel closes
		host.key(Canvas.KEY_NUM1);
		host.receive("367&daojutype=3");
		assertEquals(15, game.getScore());
		host.key(Canvas.KEY_NUM1);
		assertEquals(20, game.getScore());
	}

	@Test
	public void scoresFrom366FillTheBars() throws Exception {
		round("");
		host.receive("366&turn=1&score=40");
		Image img = host.paint();
		int x1 = 14 + GameBase.avatarImageWidth / 8 + 4;
		int w1 = (240 - x1 * 2 - 10) / 2;
		int y1 = 320 - GameBase.infoHeight - 10 - GameBase.avatarHeight + GameBase.infoHeight + 3;
		int right = x1 + w1 + 10;
		assertEquals(0x00FF00, rgb(img, right + 2, y1 + 3));
		assertEquals(0xFFFFFF, rgb(img, right + 40 * w1 / 100 + 3, y1 + 3));
		assertEquals(0xFFFFFF, rgb(img, x1 + 2, y1 + 3));
	}

	@Test
	public void resultScreenAndAnotherRound() throws Exception {
		round("");
		host.receive("366&turn=1&score=100&result=2");
		assertEquals(-104, GameBase.gameState);
		host.paint();
		host.tap(120, 160);
		assertEquals(-4, GameBase.gameState);
		host.tap(120, 160);
		assertEquals(-2, GameBase.gameState);
		assertEquals("21", host.clientLine());

		round("");
		host.receive("366&turn=0&score=100&result=1");
		assertEquals(-103, GameBase.gameState);
		key(Canvas.FIRE);
		assertEquals(-4, GameBase.gameState);
		key(Canvas.FIRE);
		assertEquals("21", host.clientLine());
	}

	@Test
	public void itemEffects() throws Exception {
		// 4: seven seconds of inverted direction keys
		round("");
		host.receive("367&daojutype=4");
		key(Canvas.LEFT);
		assertEquals(5, ((Byte) get("cursorX")).byteValue());
		// 6: seven seconds frozen
		round("");
		host.receive("367&daojutype=6");
		key(Canvas.LEFT);
		assertEquals(4, ((Byte) get("cursorX")).byteValue());
		// 5: the move is found and played
		round("");
		host.receive("367&daojutype=5");
		assertEquals("366&score=3&turn=0", host.clientLine());
	}
}
