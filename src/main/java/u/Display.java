/*
 * Sets up the full-screen canvas and the shared layout sizes, owns the server connection, and
 * hands every key, pointer, paint, tick and server line to the one game, logging anything it
 * throws. A reader thread splits the stream into lines for receive, and the Timer thread calls
 * tick each second; both change shared GameBase state. While gameState is -4 the canvas handles
 * input itself, going to the next round or exiting.
 */
package u;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The one Canvas: routes keys, pointer and paint to the game, holds the connection to the server
 * and its reader, and the one-second tick.
 */
public final class Display extends Canvas
{
	public static int width;
	public static int height;
	public static boolean touchEnabled;
	public static Font font;
	public static boolean soundOn = true;
	/** 0 play, 1 a tip is up, 2 the result was left. */
	public static int mode;

	private static Display instance;
	static GameMIDlet midlet;
	static GameBase game;
	static Timer timer;

	private StreamConnection connection;
	private OutputStream out;

	Display(GameMIDlet m)
	{
		setFullScreenMode(true);
		instance = this;
		midlet = m;
		width = getWidth();
		height = getHeight();
		touchEnabled = hasPointerEvents();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		GameBase.infoHeight = font.getHeight();
		GameBase.textLineHeight = font.getHeight();
		GameBase.avatarImage = loadImage("/u/avatar.png");
		if (GameBase.avatarImage != null)
		{
			GameBase.avatarImageWidth = GameBase.avatarImage.getWidth();
			GameBase.avatarHeight = GameBase.avatarImage.getHeight();
		}
		GameBase.softKeyImage = loadImage("/u/softkey.png");
		if (GameBase.softKeyImage != null)
		{
			GameBase.softKeyWidth = GameBase.softKeyImage.getWidth();
			GameBase.softKeyHeight = GameBase.softKeyImage.getHeight();
		}
		GameBase.softKeyX = 0;
		// With no soft-key image the height stays 0, so the exit area sits at the bottom edge and
		// has no size.
		GameBase.softKeyY = height - GameBase.softKeyHeight;
		GameBase.soundImage = loadImage("/u/sound.png");
		if (GameBase.soundImage != null)
		{
			GameBase.soundW = GameBase.soundImage.getWidth();
			GameBase.soundH = GameBase.soundImage.getHeight();
		}
		// left, above the bottom seats
		GameBase.soundX = 4;
		GameBase.soundY = height - 100;
	}

	public static Display getInstance()
	{
		return instance;
	}

	/** The image at a resource path, null when missing. */
	public static Image loadImage(String path)
	{
		try
		{
			// Any failure, such as a missing resource, is logged and yields null; the callers
			// check for null before reading sizes.
			return Image.createImage(path);
		}
		catch (Exception e)
		{
			GameBase.log("no image " + path);
			return null;
		}
	}

	public static void setMode(int m)
	{
		mode = m;
	}

	/** A short tone for sound n while sound is on. */
	public static void playSound(int n)
	{
		if (soundOn)
		{
			try
			{
				// Tone note 72 plus 5 per sound number, 120 ms at volume 60; sound 2 plays note
				// 82.
				Manager.playTone(72 + n * 5, 120, 60);
			}
			catch (Throwable e)
			{
				GameBase.log("no sound: " + e);
			}
		}
	}

	static void alert(String text)
	{
		if (midlet != null)
		{
			Alert a = new Alert(null, text, null, AlertType.ERROR);
			a.setTimeout(Alert.FOREVER);
			javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(a, instance);
		}
	}

	// ---- the connection ----

	/** Opens the connection, sends the join (20) and starts reading. */
	void connect(String url) throws IOException
	{
		connection = (StreamConnection) Connector.open(url);
		out = connection.openOutputStream();
		final InputStream in = connection.openInputStream();
		send("20");
		new Thread()
		{
			public void run()
			{
				read(in);
			}
		}.start();
	}

	/** Sends one message line. */
	public synchronized void send(String line)
	{
		// Synchronized so that lines sent from the reader, timer and UI threads don't interleave
		// on the stream; write errors are only logged.
		try
		{
			out.write((line + "\n").getBytes("UTF-8"));
			out.flush();
		}
		catch (Exception e)
		{
			GameBase.log(e);
		}
	}

	private void read(InputStream in)
	{
		try
		{
			java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
			int b;
			// Bytes are collected up to a newline and only then decoded as UTF-8, so a multibyte
			// character is never split; lines that are blank after trimming are dropped.
			while ((b = in.read()) >= 0)
			{
				if (b == '\n')
				{
					String s = new String(line.toByteArray(), "UTF-8").trim();
					line.reset();
					if (s.length() > 0)
					{
						receive(s);
					}
				}
				else
				{
					line.write(b);
				}
			}
		}
		catch (IOException e)
		{
			GameBase.log("connection: " + e);
		}
		// Reached at end of stream or on a read error; the waiting screen then shows the
		// disconnected text.
		GameBase.statusText = "连接已断开";
		GameBase.repaint();
	}

	/** Routes one line from the server. */
	void receive(String line)
	{
		Message msg = new Message(line);
		// A throw from the game is logged so that one bad line doesn't end the reader thread, and
		// a repaint follows every line.
		try
		{
			switch (msg.getType())
			{
				case 20:
					table(msg);
					break;
				case 21:
					GameBase.gameState = 1;
					game.startGame(msg);
					break;
				default:
					game.onMessage(msg);
			}
		}
		catch (Throwable e)
		{
			GameBase.log(e);
		}
		GameBase.repaint();
	}

	/** The table message: own seat, seats, ids, names. */
	private static void table(Message msg)
	{
		int count = msg.getInt("count");
		java.util.Vector ids = GameBase.split(msg.getString("ids"), ';');
		java.util.Vector names = GameBase.split(msg.getString("names"), ';');
		GameBase.mySeat = msg.getInt("seat");
		GameBase.currentTurn = GameBase.mySeat;
		GameBase.playerCount = count;
		GameBase.playerIds = new int[count];
		GameBase.seatActive = new boolean[count];
		GameBase.playerNames = new String[count];
		// Totals survive a new table of the same size and are reset only when the seat count
		// changes; the bubbles are resized with them.
		if (GameBase.playerScores.length != count)
		{
			GameBase.playerScores = new int[count];
			GameBase.seatBubbles = new String[count];
		}
		for (int i = 0; i < count; i++)
		{
			// A missing or empty id leaves the seat empty: ids "1;;3" with count 4 give 1, -1, 3,
			// -1, and seats 1 and 3 inactive.
			GameBase.playerIds[i] = i < ids.size() && ((String) ids.elementAt(i)).length() > 0 ? GameBase.parseInt((String) ids.elementAt(i)) : -1;
			GameBase.seatActive[i] = GameBase.playerIds[i] >= 0;
			GameBase.playerNames[i] = i < names.size() ? (String) names.elementAt(i) : "";
		}
	}

	// ---- the tick ----

	void startTimer()
	{
		timer = new Timer();
		// First tick after one second, then every second, on the Timer's thread.
		timer.schedule(new TimerTask()
		{
			public void run()
			{
				tick();
			}
		}, 1000, 1000);
	}

	/** One tick: countdown counts down while above 0, then the game's onTick(). */
	static void tick()
	{
		// A countdown of 0 or -1 stays as it is, so the game keeps seeing 0 once the turn time is
		// up.
		if (GameBase.countdown > 0)
		{
			GameBase.countdown--;
		}
		try
		{
			game.onTick();
		}
		catch (Throwable e)
		{
			GameBase.log(e);
		}
	}

	// ---- input and paint ----

	protected void keyPressed(int keyCode)
	{
		if (keyCode == -7)
		{
			exit();
			return;
		}
		// With the round over, any key other than -7 starts the next round, and the game never
		// sees it.
		if (GameBase.gameState == -4)
		{
			nextRound();
			return;
		}
		int action = 0;
		try
		{
			// Codes with no game action throw here; the action then stays 0.
			action = getGameAction(keyCode);
		}
		catch (IllegalArgumentException e)
		{
		}
		try
		{
			game.onKeyPress(keyCode, action);
		}
		catch (Throwable e)
		{
			GameBase.log(e);
		}
	}

	protected void keyReleased(int keyCode)
	{
		try
		{
			game.onKeyReleased(keyCode);
		}
		catch (Throwable e)
		{
			GameBase.log(e);
		}
	}

	protected void pointerPressed(int x, int y)
	{
		// The left label acts as key -6, which in this state leads to nextRound, and the right one
		// acts as -7, which exits; the exit image exits, and any other tap goes on to the next
		// round.
		if (GameBase.gameState == -4)
		{
			// a soft-key label that drawButton drew: as that soft key (3 the left, 4 the right)
			for (int code = 3; code <= 4; code++)
			{
				int[] r = GameBase.buttonRects[code];
				if (r != null && GameBase.inRect(x, y, r[0], r[1], r[2], r[3]))
				{
					keyPressed(code == 3 ? -6 : -7);
					return;
				}
			}
			if (GameBase.inRect(x, y, GameBase.softKeyX, GameBase.softKeyY, GameBase.softKeyWidth, GameBase.softKeyHeight))
			{
				exit();
			}
			else
			{
				nextRound();
			}
			return;
		}
		try
		{
			game.onPress(x, y);
		}
		catch (Throwable e)
		{
			GameBase.log(e);
		}
	}

	protected void pointerDragged(int x, int y)
	{
		try
		{
			game.onDrag(x, y);
		}
		catch (Throwable e)
		{
			GameBase.log(e);
		}
	}

	/** Round over, at the table: on to the next round. */
	private void nextRound()
	{
		// The game clears its round before the state returns to waiting; then 21 asks the server
		// for the next round.
		game.resetRound();
		GameBase.gameState = -2;
		send("21");
		repaint();
	}

	protected void paint(Graphics g)
	{
		g.setFont(font);
		try
		{
			game.paint(g);
			if (GameBase.gameState == -4)
			{
				game.paintResult(g);
			}
		}
		catch (Throwable e)
		{
			GameBase.log(e);
		}
	}

	/** Leaves: the game releases what it holds and the MIDlet ends. */
	static void exit()
	{
		// The timer stops first so that no tick reaches a released game; the connection closes
		// before the MIDlet ends.
		if (timer != null)
		{
			timer.cancel();
		}
		game.release();
		try
		{
			if (instance.connection != null)
			{
				instance.connection.close();
			}
		}
		catch (IOException e)
		{
			GameBase.log(e);
		}
		midlet.notifyDestroyed();
	}
}
