package game.cards;

/**
 * One card. Its code is the suit digit followed by the rank: "33" is the diamond three, "314" the
 * diamond ace, "015" the spade two. The suit digit is the row of cards.png: 0 spades, 1 hearts,
 * 2 clubs, 3 diamonds. Ranks run 3..13, then 14 for the ace and 15 for the two. The jokers are
 * suit 4, rank 0 (small) and rank 1 (big), and rank above the two (Dou Di Zhu uses this class too).
 */
public final class Card {
	public int suit;

	public int rank;

	public boolean selected = false;

	public Card(String code) {
		suit = code.charAt(0) - '0';
		rank = Integer.parseInt(code.substring(1));
	}

	public final String code() {
		return "" + suit + rank;
	}

	/**
	 * Rank order, with the jokers above the two: 3 gives 3, the two 15, the big joker 17.
	 */
	private final int order() {
		if (suit == 4) {
			return 16 + rank;
		}
		return rank;
	}

	/**
	 * Orders by rank, then by suit, diamonds lowest and spades highest, so "33" is the lowest card
	 * and a hand kept ascending has its highest card last. Negative when this card is lower.
	 */
	public final int compareTo(Card card) {
		if (order() != card.order()) {
			return order() - card.order();
		}
		return card.suit - suit;
	}

	/**
	 * Compares ranks only, the suits aside: negative when this card's rank is lower, 0 when equal.
	 */
	public final int compareRank(Card card) {
		return order() - card.order();
	}

	/**
	 * Equal by value, so a card made from the server's code matches the one in the hand.
	 */
	public final boolean equals(Object o) {
		if (!(o instanceof Card)) {
			return false;
		}
		Card card = (Card) o;
		return card.suit == suit && card.rank == rank;
	}

	public final int hashCode() {
		return suit * 100 + rank;
	}
}
