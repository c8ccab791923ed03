package game.cards;

import java.util.Vector;

/**
 * One play: its cards, ascending by Card.compareTo, and its combination kind (Rules works it out;
 * an empty trick is a pass).
 */
public final class Trick {
	public Vector cards;

	public int type;

	/**
	 * With fromCodes the vector holds card codes (empty tokens are skipped), otherwise Card
	 * objects. The vector itself is left as it was.
	 */
	public Trick(Vector vector, boolean fromCodes) {
		Vector v = new Vector();
		for (int i = 0; i < vector.size(); i++) {
			if (!fromCodes) {
				v.addElement(vector.elementAt(i));
			}
			else if (((String) vector.elementAt(i)).length() > 0) {
				v.addElement(new Card((String) vector.elementAt(i)));
			}
		}
		cards = Rules.getInstance().sorted(v);
		type = Rules.getInstance().typeOf(cards);
	}

	public final int cardCount() {
		return cards.size();
	}
}
