package game.match;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import u.Display;
import u.GameBase;
import u.TestHost;

public class ProbeTest {
	@Test
	public void probe() throws Exception {
		TestHost host = TestHost.start("game.match.GameView");
		host.receive("20&seat=0&count=2&ids=1;2&names=me;you");
		System.out.println("touch " + Display.touchEnabled + " infoH " + GameBase.infoHeight + " gs " + GameBase.gameState);
		System.out.println("FIRE " + host.keyOf(Canvas.FIRE) + " num1 action " + Display.getInstance().getGameAction(Canvas.KEY_NUM1));
		host.receive("21");
		GameView v = (GameView) host.game();
		java.lang.reflect.Field f = Game.class.getDeclaredField("state"); f.setAccessible(true);
		v.game.findMove(true);
		for (int i = 0; i < 60; i++) { Thread.sleep(50); System.out.print(f.get(v.game) + " "); }
		System.out.println();
		System.out.println("line " + host.clientLine());
	}
}
