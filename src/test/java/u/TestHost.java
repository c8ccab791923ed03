package u;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Image;

/**
 * Starts u.GameMIDlet headless in MicroEmulator, in this JVM, against a loopback server that the
 * test holds, and drives the framework as the device and the server would. The framework's timer is
 * stopped, so the test ticks by hand.
 */
public final class TestHost
{
	private final Socket socket;
	private final BufferedReader in;
	private final OutputStream out;

	private TestHost(Socket socket) throws Exception
	{
		this.socket = socket;
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		out = socket.getOutputStream();
	}

	public static TestHost start(String gameClass) throws Exception
	{
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		String props = "MIDlet-1: test, , u.GameMIDlet\nMIDlet-Name: test\nMIDlet-Vendor: test\nMIDlet-Version: 1.0\n"
			+ "MicroEdition-Configuration: CLDC-1.1\nMicroEdition-Profile: MIDP-2.0\n"
			+ "Game-Class: " + gameClass + "\nServer-URL: socket://localhost:" + server.getLocalPort() + "\n";
		FileOutputStream f = new FileOutputStream(jad);
		f.write(props.getBytes("UTF-8"));
		f.close();
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320",
			"--propertiesjad", jad.getPath(), "u.GameMIDlet" });
		server.setSoTimeout(30000);
		Socket s = server.accept();
		server.close();
		s.setSoTimeout(5000);
		TestHost host = new TestHost(s);
		String join = host.clientLine();
		if (!"20".equals(join))
		{
			throw new IllegalStateException("expected the join 20, got " + join);
		}
		for (int i = 0; i < 300 && Display.timer == null; i++)
		{
			Thread.sleep(10);
		}
		Display.timer.cancel();
		return host;
	}

	public GameBase game()
	{
		return Display.game;
	}

	/** Routes one server line on this thread, as the reader thread does. */
	public void receive(String line)
	{
		Display.getInstance().receive(line);
	}

	/** Sends one line over the socket; the client's reader handles it. */
	public void serverSend(String line) throws Exception
	{
		out.write((line + "\n").getBytes("UTF-8"));
		out.flush();
	}

	/** The next line the client sent, null when none came within 5 s. */
	public String clientLine()
	{
		try
		{
			return in.readLine();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public int keyOf(int gameAction)
	{
		return Display.getInstance().getKeyCode(gameAction);
	}

	public void key(int keyCode)
	{
		Display.getInstance().keyPressed(keyCode);
	}

	public void keyRelease(int keyCode)
	{
		Display.getInstance().keyReleased(keyCode);
	}

	public void tap(int x, int y)
	{
		Display.getInstance().pointerPressed(x, y);
	}

	public void drag(int x, int y)
	{
		Display.getInstance().pointerDragged(x, y);
	}

	public void tick()
	{
		Display.tick();
	}

	/** Paints one frame into an offscreen image of the screen's size. */
	public Image paint()
	{
		Image img = Image.createImage(Display.width, Display.height);
		Display.getInstance().paint(img.getGraphics());
		return img;
	}
}
