/*
 * Splits one play into singles, pairs and tractors. The cards are kept in the given order, a
 * sorted copy is paired off by adjacency, and runs of consecutive pairs in one suit become
 * tractors.
 */
package game.tractor;

import java.util.Vector;

/**
 * 一家出的一手牌, 并拆分为拖拉机, 对子与单张(三者不重叠, 都从小到大).
 */
public final class Trick
{
	public Vector cards = new Vector(); // 出的牌, 按给出的顺序
	public Vector singles = new Vector(); // 单张
	public Vector pairs = new Vector(); // 不在拖拉机中的对子, 一对只放一张
	public Vector tractors = new Vector(); // 拖拉机 CardGroup
	public int pairCount = 0; // 全部对子数, 含拖拉机中的

	/**
	 * @param v
	 *            牌(Card), 或 fromCodes 为 true 时为牌的编码(String)
	 */
	public Trick(Vector v, boolean fromCodes, TractorTable table) {
		// sorted is filled through the table's insertSorted so that equal cards sit side by side,
		// which the pairing pass relies on.
		Vector sorted = new Vector();
		for (int i = 0; i < v.size(); i++) {
			Card card = fromCodes ? new Card((String) v.elementAt(i), table)
					: (Card) v.elementAt(i);
			cards.addElement(card);
			table.insertSorted(sorted, card);
		}
		// 相同的牌相邻: 两张成对, 否则为单张
		Vector allPairs = new Vector();
		for (int i = 0; i < sorted.size(); i++) {
			Card card = (Card) sorted.elementAt(i);
			// A matched card is consumed with i++, so three equal cards give one pair and one
			// single.
			if (i + 1 < sorted.size() && card.equals(sorted.elementAt(i + 1))) {
				allPairs.addElement(card);
				i++;
			} else {
				singles.addElement(card);
			}
		}
		pairCount = allPairs.size();
		// 同一门中位置相连的对子连成拖拉机
		Vector run = new Vector();
		// Running to size() with a null card flushes the last run; for example, same-suit pairs at
		// steps 3, 4 and 6 give a tractor of 3-4, then 6 as a pair.
		for (int i = 0; i <= allPairs.size(); i++) {
			Card card = i < allPairs.size() ? (Card) allPairs.elementAt(i) : null;
			if (run.size() > 0) {
				Card last = (Card) run.lastElement();
				if (card == null || card.getSuit() != last.getSuit()
						|| card.step() != last.step() + 1) {
					// A run of a single pair is no tractor and goes to pairs.
					if (run.size() > 1) {
						tractors.addElement(new CardGroup(run));
					} else {
						pairs.addElement(last);
					}
					run = new Vector();
				}
			}
			if (card != null) {
				run.addElement(card);
			}
		}
	}

	public int size() {
		return cards.size();
	}

	/** 首张牌的花色, 主牌为 4; 没有牌时为 -1 */
	public int getSuit() {
		return cards.size() > 0 ? ((Card) cards.firstElement()).getSuit() : -1;
	}

	/** 是否全是同一门(主牌算一门) */
	public boolean isSingleSuit() {
		for (int i = 1; i < cards.size(); i++) {
			if (((Card) cards.elementAt(i)).getSuit() != getSuit()) {
				return false;
			}
		}
		return true;
	}
}
