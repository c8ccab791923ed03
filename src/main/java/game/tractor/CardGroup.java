/*
 * Keeps one card per pair of a tractor, lowest first; getCards doubles each entry to give back
 * every card in order.
 */
package game.tractor;

import java.util.Vector;

/**
 * 拖拉机: 同一门中位置相连的几个对子.
 */
public final class CardGroup
{
	public Vector cards; // 每个对子放一张, 从小到大

	CardGroup(Vector pairs) {
		this.cards = pairs;
	}

	/** 拖拉机的全部牌, 每对两张 */
	public Vector getCards() {
		Vector all = new Vector();
		for (int i = 0; i < cards.size(); i++) {
			all.addElement(cards.elementAt(i));
			all.addElement(cards.elementAt(i));
		}
		return all;
	}
}
