package u;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The framework every game extends. The state that the games and the framework share is static;
 * the hooks are instance methods that a game overrides.
 */
public abstract class GameBase
{
	/** Prefix of the game's resource paths, set by the game's constructor. */
	public static String resourcePath;
	/** Client state: -2 waiting for a round, 1 playing (other values are the games' own), -4 round over. */
	public static int gameState = -2;
	/** Seat that has the turn, -1 nobody. */
	public static int currentTurn = -1;
	/** Own seat. */
	public static int mySeat;
	/** Turn countdown in ticks (seconds): the framework counts it down to 0. */
	public static int countdown = -1;

	/** The table: seats, the user id in each (-1 empty), who sits there, their names. */
	public static int playerCount;
	public static int[] playerIds = new int[0];
	public static boolean[] seatActive = new boolean[0];
	public static String[] playerNames = new String[0];
	/** Each seat's total from the round results ({@link #applyResult}). */
	public static int[] playerScores = new int[0];
	/** Each seat's bubble text, drawn by {@link #drawAvatar}. */
	public static String[] seatBubbles = new String[0];

	/** Text of the waiting screen. */
	public static String statusText;

	/** The tip bubble: its lines, its seat, its kind (3 a tip). */
	public static int messageLines;
	public static String messageLine1;
	public static String messageLine2;
	public static String messageLine3;
	public static int messageSeat;
	public static int messageType;

	/** The on-screen exit button (bottom left). */
	public static Image softKeyImage;
	public static int softKeyX;
	public static int softKeyY;
	public static int softKeyWidth;
	public static int softKeyHeight;
	/** Where drawButton last drew each soft-key label: x, y, w, h at index 3 (the left) and 4 (the right). */
	static int[][] buttonRects = new int[5][];

	/** The avatar sheet: 8 frames in a row. */
	public static Image avatarImage;
	public static int avatarImageWidth;
	public static int avatarHeight;
	/** Height of the info line under the avatars, of a drawn digit, of a line of text. */
	public static int infoHeight;
	public static int digitHeight = 13;
	public static int textLineHeight;

	/** The sound on/off icon (left, above the bottom seats). */
	public static Image soundImage;
	public static int soundX;
	public static int soundY;
	public static int soundW;
	public static int soundH;

	// ---- hooks, overridden by the games ----

	/** Once, after construction: layout and images. */
	public void start()
	{
	}

	/** Before another round at the same table. */
	public void resetRound()
	{
	}

	/** A round starts (message 21). */
	protected void startGame(Message msg)
	{
	}

	/** Any other message from the server. */
	public void onMessage(Message msg)
	{
	}

	public void paint(Graphics g)
	{
	}

	/** Painted after paint() while the round is over (gameState == -4). */
	public void paintResult(Graphics g)
	{
	}

	/** Once a tick (a second), after countdown is counted down. */
	public void onTick()
	{
	}

	public void onKeyPress(int keyCode, int gameAction)
	{
	}

	public void onKeyReleased(int keyCode)
	{
	}

	public void onPress(int x, int y)
	{
	}

	public void onDrag(int x, int y)
	{
	}

	/** On exit: drop the images. */
	public void release()
	{
	}

	// ---- services ----

	public static void repaint()
	{
		Display d = Display.getInstance();
		if (d != null)
		{
			d.repaint();
		}
	}

	public static boolean inRect(int px, int py, int x, int y, int w, int h)
	{
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	/**
	 * Splits on a separator: null or "" gives an empty Vector, a trailing separator gives no last
	 * empty token, empty tokens between separators stay.
	 */
	public static Vector split(String s, char sep)
	{
		Vector v = new Vector();
		if (s == null)
		{
			return v;
		}
		int from = 0;
		while (from < s.length())
		{
			int at = s.indexOf(sep, from);
			if (at < 0)
			{
				at = s.length();
			}
			v.addElement(s.substring(from, at));
			from = at + 1;
		}
		return v;
	}

	/** The number, 0 when null or not a number. */
	public static int parseInt(String s)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public static int nextSeat(int seat)
	{
		return (seat + 1) % playerCount;
	}

	public static void log(Object o)
	{
		System.out.println(o);
		if (o instanceof Throwable)
		{
			((Throwable) o).printStackTrace();
		}
	}

	/** Draws cell (col,row) of a sheet of sheetW x sheetH cut into cols x rows, at (x,y). */
	public static void drawSprite(Graphics g, int sheetW, int sheetH, Image img, int x, int y, int cols, int rows, int col, int row)
	{
		if (img == null)
		{
			return;
		}
		int w = sheetW / cols;
		int h = sheetH / rows;
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		g.drawImage(img, x - col * w, y - row * h, Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}

	public static void drawSprite(Graphics g, Image img, int x, int y, int cols, int rows, int col, int row)
	{
		if (img != null)
		{
			drawSprite(g, img.getWidth(), img.getHeight(), img, x, y, cols, rows, col, row);
		}
	}

	/** A light box with a dark border, for text drawn on it in black. */
	public static void drawBox(Graphics g, int x, int y, int w, int h)
	{
		g.setColor(0xFFFFE0);
		g.fillRect(x, y, w, h);
		g.setColor(0x404040);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** A seat's avatar (frame seat of the sheet), its name, its total and its bubble, top-left at (x,y). */
	public static void drawAvatar(Graphics g, int seat, int x, int y)
	{
		if (seat < 0 || seat >= playerCount)
		{
			return;
		}
		int w = avatarImageWidth / 8;
		drawSprite(g, avatarImage, x, y, 8, 1, seat % 8, 0);
		Font f = Display.font;
		g.setFont(f);
		g.setColor(0xFFFFFF);
		String name = playerNames[seat];
		if (name != null)
		{
			drawText(g, name, x + w / 2, y + avatarHeight, Graphics.BOTTOM | Graphics.HCENTER);
		}
		if (playerScores[seat] != 0)
		{
			drawText(g, String.valueOf(playerScores[seat]), x + w / 2, y, Graphics.TOP | Graphics.HCENTER);
		}
		String bubble = seatBubbles[seat];
		if (bubble != null && bubble.length() > 0)
		{
			int bw = f.stringWidth(bubble) + 6;
			int bx = Math.max(0, Math.min(x, Display.width - bw));
			int by = y > f.getHeight() + 4 ? y - f.getHeight() - 4 : y + avatarHeight;
			drawBox(g, bx, by, bw, f.getHeight() + 4);
			g.setColor(0);
			g.drawString(bubble, bx + 3, by + 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws a digit in a w x h box as seven segments of the given colour; thick segments are two
	 * pixels wide; nothing is drawn unless visible.
	 */
	public static void drawDigit(char c, int x, int y, int w, int h, int color, boolean thick, boolean visible, Graphics g)
	{
		int d = c - '0';
		if (!visible || d < 0 || d > 9)
		{
			return;
		}
		// segments a b c d e f g, one bit each
		int[] bits = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };
		int s = thick ? 2 : 1;
		int m = (h - s) / 2;
		g.setColor(color);
		int on = bits[d];
		if ((on & 0x01) != 0) g.fillRect(x, y, w, s);
		if ((on & 0x02) != 0) g.fillRect(x + w - s, y, s, m + s);
		if ((on & 0x04) != 0) g.fillRect(x + w - s, y + m, s, h - m);
		if ((on & 0x08) != 0) g.fillRect(x, y + h - s, w, s);
		if ((on & 0x10) != 0) g.fillRect(x, y + m, s, h - m);
		if ((on & 0x20) != 0) g.fillRect(x, y, s, m + s);
		if ((on & 0x40) != 0) g.fillRect(x, y + m, w, s);
	}

	/** Text in the current colour with a dark outline, at an anchor. */
	public static void drawText(Graphics g, String s, int x, int y, int anchor)
	{
		int color = g.getColor();
		g.setColor(0);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/** A soft-key label in a screen corner: code 3 the left key (x,y its bottom-left), 4 the right (bottom-right). */
	public static void drawButton(Graphics g, String text, int x, int y, int code)
	{
		Font f = Display.font;
		g.setFont(f);
		int w = f.stringWidth(text) + 8;
		int h = f.getHeight() + 4;
		int bx = code == 4 ? x - w : x;
		buttonRects[code] = new int[] { bx, y - h, w, h };
		drawBox(g, bx, y - h, w, h);
		g.setColor(0);
		g.drawString(text, bx + 4, y - 2, Graphics.BOTTOM | Graphics.LEFT);
	}

	/** Shows a message over the game until it is dismissed. */
	public static void showAlert(String text)
	{
		log(text);
		Display.alert(text);
	}

	public static void toggleSound()
	{
		Display.soundOn = !Display.soundOn;
		repaint();
	}

	/** A round's result: each score&lt;i&gt; key adds to seat i's total. */
	public static void applyResult(Message msg)
	{
		for (int i = 0; i < playerScores.length; i++)
		{
			String s = msg.getString("score" + i);
			if (s != null)
			{
				playerScores[i] += parseInt(s);
			}
		}
		repaint();
	}

	/** Leaves the game: releases it and ends the MIDlet. */
	public static void onSoftKey()
	{
		Display.exit();
	}
}
