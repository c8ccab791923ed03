package game.match;

import java.util.Vector;

public final class MatchChecker {
	private Game game;

	public Vector found;

	public MatchChecker(Game g) {
		this.game = g;
		this.found = new Vector();
	}

	/**
	 * Checks the row and column runs through (row, col) on an 8x8 board. Cells compare by
	 * absolute value, so cells already made negative still join a run. Runs of 3 or more are
	 * negated when mark is set. A start cell of -99 never matches.
	 */
	public final boolean markMatches(byte row, byte col, boolean mark) {
		boolean matched = false;
		int segment = 0;

		// 水平检测（检测颜色相同的块）
		int nextOffset = col;
		byte leftOffset = 0;
		// The start cell is counted here, so the rightward scan begins one column further.
		for (leftOffset = (byte) nextOffset; leftOffset >= 0 && leftOffset < 8 && Math.abs(this.game.board[row][col]) == Math.abs(this.game.board[row][leftOffset]) && this.game.board[row][leftOffset] != -99; leftOffset--) {
			segment++;
		}

		// The scan stops one past the run. For a run in columns 2..4 it stops at 1, so negating
		// starts at 2.
		nextOffset = leftOffset + 1;
		byte rightOffset = 0;
		for (rightOffset = (byte) (col + 1); rightOffset >= 0 && rightOffset < 8 && Math.abs(this.game.board[row][col]) == Math.abs(this.game.board[row][rightOffset]) && this.game.board[row][rightOffset] != -99; rightOffset++) {
			segment++;
		}

		if (segment >= 3) {
			if (mark) {
				for (byte step = 0; step < segment; step++) {
					if (this.game.board[row][nextOffset + step] > 0) {
						this.game.board[row][nextOffset + step] = (byte) (this.game.board[row][nextOffset + step] * -1);
					}
				}
			}
			matched = true;
		}

		// 在非标记模式下找到任何一个匹配，就可以提前返回
		if (!mark && matched) {
			return matched;
		}

		// 垂直检测（检测颜色相同的块）
		segment = 0;
		byte upOffset = row;

		for (upOffset = row; upOffset >= 0 && upOffset < 8 && Math.abs(this.game.board[upOffset][col]) == Math.abs(this.game.board[row][col]) && this.game.board[upOffset][col] != -99; upOffset--) {
			segment++;
		}

		nextOffset = upOffset + 1;
		byte downOffset = 0;
		for (downOffset = (byte) (row + 1); downOffset >= 0 && downOffset < 8 && Math.abs(this.game.board[downOffset][col]) == Math.abs(this.game.board[row][col]) && this.game.board[downOffset][col] != -99; downOffset++) {
			segment++;
		}

		if (segment >= 3) {
			if (mark) {
				for (byte step = 0; step < segment; step++) {
					if (this.game.board[nextOffset + step][col] > 0) {
						this.game.board[nextOffset + step][col] = (byte) (this.game.board[nextOffset + step][col] * -1);
					}
				}
			}
			matched = true;
		}

		// 如果没有匹配的话，取消当前方块的标记
		if (!matched && mark) {
			// Makes the start cell positive again when neither direction reached 3.
			this.game.board[row][col] = (byte) Math.abs(this.game.board[row][col]);
		}

		return matched;
	}

}
