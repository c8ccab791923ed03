/*
 * Maps command bytes from the Game to actions. Codes 0, 1, 4 and 6 go to the server as a type-367
 * message, while 2, 3 and 5 run locally through handleAction; any other code does nothing. The
 * score moves, commit and skip start the idle timer and play an animation, and end turn asks the
 * Game for a move.
 */
package game.match;

import u.Display;

public final class ItemController {
	Game game;
	
	public ItemController(Game gameLogic) {
		this.game = gameLogic;
	}
	
	public final void handleCommand(byte command) {
		switch (command) {
		case 0:
		case 1:
		case 4:
		case 6:
			// 道具
			this.sendItemUse(command);
			return;
		case 2:
		case 3:
		case 5:
			handleAction(command);
			return;
		}
	}
	
	public final void handleAction(byte action) {
		switch (action) {
		case 0:
			shiftLeft((byte) 1); // 左移 1 格
			return;
		case 1:
			shiftLeft((byte) 5); // 左移 5 格
			return;
		case 2:
			shiftRight((byte) 1); // 右移 1 格
			return;
		case 3:
			shiftRight((byte) 5); // 右移 5 格
			return;
		case 4:
			commit(); // 确认
			return;
		case 5:
			endTurn(); // 结束
			return;
		case 6:
			skip(); // 跳过
			return;
		}
	}
	
	/**
	 * The position is not clamped here, and setScore receives the raw result.
	 */
	private final void shiftLeft(byte offset) {
		int position = game.getScore();
		position -= offset;
		game.setScore(position);
	}
	
	private final void shiftRight(byte offset) {
		int position = game.getScore();
		position += offset;
		game.setScore(position);
	}
	
	private final void commit() {
		game.timer.startCounting();
		game.startLoseAnim();
	}
	
	private final void endTurn() {
		game.findMove(true);
	}
	
	private final void skip() {
		game.timer.startCounting();
		game.startWinAnim();
	}
	
	private final void sendItemUse(byte daojutype) {
		StringBuffer str;
		(str = new StringBuffer(128)).append(367);
		str.append("&");
		str.append("daojutype=");
		str.append(daojutype);
		Display.getInstance().send(str.toString());
	}
}
