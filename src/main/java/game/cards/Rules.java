package game.cards;

import java.util.Vector;

/**
 * The rules of the 13-card climbing game. A play is a single, a pair, three of a kind or a
 * five-card hand; the five-card hands rank straight < flush < full house < four of a kind (with
 * one card) < straight flush. Straights run 3-4-5-6-7 up to 10-J-Q-K-A, then A-2-3-4-5, then
 * 2-3-4-5-6 highest; J-Q-K-A-2 and other runs through the two are not straights.
 */
public final class Rules {
	static final int INVALID = -1;

	static final int PASS = 0;

	static final int SINGLE = 1;

	static final int PAIR = 2;

	static final int TRIPLE = 3;

	static final int STRAIGHT = 4;

	static final int FLUSH = 5;

	static final int FULL_HOUSE = 6;

	static final int FOUR = 7;

	static final int STRAIGHT_FLUSH = 8;

	private static Rules instance;

	public static Rules getInstance() {
		if (instance == null) {
			instance = new Rules();
		}
		return instance;
	}

	/**
	 * A legal combination; an empty vector (a pass) is legal too.
	 */
	public final boolean isValid(Vector cards) {
		return typeOf(sorted(cards)) != INVALID;
	}

	public final boolean containsDiamondThree(Vector cards) {
		return cards.contains(new Card("33"));
	}

	/**
	 * True when b does not beat a: b must have a's card count and either be a higher five-card
	 * kind or the same kind with a higher value.
	 */
	public final boolean isSmaller(Vector a, Vector b) {
		Vector x = sorted(a);
		Vector y = sorted(b);
		int typeA = typeOf(x);
		int typeB = typeOf(y);
		if (x.size() != y.size() || typeA == INVALID || typeB == INVALID) {
			return true;
		}
		if (typeA != typeB) {
			return typeB < typeA;
		}
		if (typeA == STRAIGHT || typeA == STRAIGHT_FLUSH) {
			if (straightTop(x) != straightTop(y)) {
				return straightTop(y) < straightTop(x);
			}
		}
		return keyCard(y).compareTo(keyCard(x)) <= 0;
	}

	/**
	 * The combination kind of cards sorted ascending.
	 */
	final int typeOf(Vector cards) {
		int n = cards.size();
		if (n == 0) {
			return PASS;
		}
		if (n == 1) {
			return SINGLE;
		}
		if (n == 2) {
			return rank(cards, 0) == rank(cards, 1) ? PAIR : INVALID;
		}
		if (n == 3) {
			return rank(cards, 0) == rank(cards, 2) ? TRIPLE : INVALID;
		}
		if (n != 5) {
			return INVALID;
		}
		boolean flush = true;
		for (int i = 1; i < 5; i++) {
			if (((Card) cards.elementAt(i)).suit != ((Card) cards.elementAt(0)).suit) {
				flush = false;
			}
		}
		boolean straight = straightTop(cards) > 0;
		if (straight && flush) {
			return STRAIGHT_FLUSH;
		}
		if (rank(cards, 0) == rank(cards, 3) || rank(cards, 1) == rank(cards, 4)) {
			return FOUR;
		}
		if (rank(cards, 0) == rank(cards, 2) && rank(cards, 3) == rank(cards, 4)
				|| rank(cards, 0) == rank(cards, 1) && rank(cards, 2) == rank(cards, 4)) {
			return FULL_HOUSE;
		}
		if (flush) {
			return FLUSH;
		}
		if (straight) {
			return STRAIGHT;
		}
		return INVALID;
	}

	/**
	 * A copy of the cards, ascending by Card.compareTo.
	 */
	final Vector sorted(Vector cards) {
		Vector v = new Vector();
		for (int i = 0; i < cards.size(); i++) {
			Card card = (Card) cards.elementAt(i);
			int j = 0;
			while (j < v.size() && ((Card) v.elementAt(j)).compareTo(card) <= 0) {
				j++;
			}
			v.insertElementAt(card, j);
		}
		return v;
	}

	/**
	 * For five sorted cards in a run: the top rank (7 for 3-7, 14 for 10-A), 15 for A-2-3-4-5
	 * (sorted 3,4,5,14,15) and 16 for 2-3-4-5-6 (sorted 3,4,5,6,15); 0 when they are no run.
	 */
	private final int straightTop(Vector cards) {
		if (rank(cards, 0) == 3 && rank(cards, 1) == 4 && rank(cards, 2) == 5) {
			if (rank(cards, 3) == 14 && rank(cards, 4) == 15) {
				return 15;
			}
			if (rank(cards, 3) == 6 && rank(cards, 4) == 15) {
				return 16;
			}
		}
		for (int i = 1; i < 5; i++) {
			if (rank(cards, i) != rank(cards, 0) + i) {
				return 0;
			}
		}
		if (rank(cards, 4) > 14) {
			return 0;
		}
		return rank(cards, 4);
	}

	/**
	 * The card a combination is valued by: the middle card (one of the three or four alike) of a
	 * full house or four of a kind, otherwise the highest card.
	 */
	private final Card keyCard(Vector cards) {
		int type = typeOf(cards);
		if (type == FULL_HOUSE || type == FOUR) {
			return (Card) cards.elementAt(2);
		}
		return (Card) cards.lastElement();
	}

	private final int rank(Vector cards, int i) {
		return ((Card) cards.elementAt(i)).rank;
	}
}
