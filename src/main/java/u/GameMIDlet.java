package u;

import javax.microedition.midlet.MIDlet;

/**
 * The start: the Canvas, the game named by the JAD property Game-Class, the connection to the
 * server named by Server-URL, and the tick.
 */
public final class GameMIDlet extends MIDlet
{
	private Display display;

	protected void startApp()
	{
		if (display != null)
		{
			return;
		}
		display = new Display(this);
		try
		{
			Display.game = (GameBase) Class.forName(getAppProperty("Game-Class")).newInstance();
		}
		catch (Exception e)
		{
			GameBase.log(e);
			notifyDestroyed();
			return;
		}
		Display.game.start();
		GameBase.gameState = -2;
		GameBase.statusText = "正在连接...";
		javax.microedition.lcdui.Display.getDisplay(this).setCurrent(display);
		new Thread()
		{
			public void run()
			{
				try
				{
					display.connect(getAppProperty("Server-URL"));
					GameBase.statusText = "等待开局...";
				}
				catch (Exception e)
				{
					GameBase.log(e);
					GameBase.statusText = "连接不上服务器";
				}
				GameBase.repaint();
			}
		}.start();
		display.startTimer();
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}
}
