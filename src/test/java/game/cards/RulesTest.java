package game.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The climbing game's rules: the card, the combinations and their order. */
public class RulesTest {
	private final Rules rules = Rules.getInstance();

	/** Cards from space-separated codes. */
	private static Vector v(String codes) {
		Vector v = new Vector();
		String[] ss = codes.split(" ");
		for (int i = 0; i < ss.length; i++) {
			if (ss[i].length() > 0) {
				v.addElement(new Card(ss[i]));
			}
		}
		return v;
	}

	/** b beats a. */
	private boolean beats(String a, String b) {
		return !rules.isSmaller(v(a), v(b));
	}

	@Test
	public void codeRoundTripsAndCardsOrderByRankThenSuit() {
		Card card = new Card("015");
		assertEquals(0, card.suit);
		assertEquals(15, card.rank);
		assertEquals("015", card.code());
		assertEquals("33", new Card("33").code());
		assertEquals(new Card("314"), new Card("314"));
		// rank first: the two is above the ace, the jokers above the two, the big joker highest
		assertTrue(new Card("313").compareTo(new Card("014")) < 0);
		assertTrue(new Card("314").compareTo(new Card("315")) < 0);
		assertTrue(new Card("015").compareTo(new Card("40")) < 0);
		assertTrue(new Card("40").compareTo(new Card("41")) < 0);
		// then the suit: diamonds (3) lowest, spades (0) highest
		assertTrue(new Card("33").compareTo(new Card("23")) < 0);
		assertTrue(new Card("13").compareTo(new Card("03")) < 0);
	}

	@Test
	public void legalCombinations() {
		String[] legal = { "", "37", "37 27", "37 27 17", "33 24 15 06 37", "310 011 212 113 314",
				"314 015 33 24 35", "015 33 04 15 26", "33 37 39 311 315", "33 23 13 09 29",
				"39 29 19 09 33", "33 34 35 36 37" };
		for (int i = 0; i < legal.length; i++) {
			assertTrue(legal[i], rules.isValid(v(legal[i])));
		}
		String[] illegal = { "37 28", "37 27 18", "37 27 17 07", "011 112 013 014 015", "33 24 35 36 38",
				"33 23 13 09 210" };
		for (int i = 0; i < illegal.length; i++) {
			assertFalse(illegal[i], rules.isValid(v(illegal[i])));
		}
	}

	@Test
	public void sameKindBeatsOnlyHigher() {
		assertTrue(beats("314", "315"));
		assertTrue(beats("35", "05"));
		assertFalse(beats("05", "35"));
		assertTrue(beats("37 27", "17 07"));
		assertFalse(beats("37 07", "17 27"));
		assertTrue(beats("38 28 18", "39 29 19"));
		// straights: 3-7 < 10-A < A-2-3-4-5 < 2-3-4-5-6; the same run goes by its highest card
		assertTrue(beats("33 24 15 06 37", "310 011 212 113 314"));
		assertTrue(beats("310 011 212 113 314", "314 015 33 24 35"));
		assertTrue(beats("314 015 33 24 35", "015 33 04 15 26"));
		assertFalse(beats("33 24 15 06 07", "03 24 15 06 37"));
		assertTrue(beats("33 37 39 311 314", "23 27 29 211 215"));
		// a full house and four of a kind go by the three or the four, not by the odd cards
		assertTrue(beats("33 23 13 015 215", "34 24 14 05 25"));
		assertTrue(beats("39 29 19 09 015", "310 210 110 010 33"));
		// a differing card count never beats
		assertFalse(beats("37", "38 28"));
	}

	@Test
	public void fiveCardKindsRankStraightFlushFullHouseFourStraightFlush() {
		String[] up = { "09 010 311 012 013", "33 35 37 39 311", "33 23 13 04 14", "33 23 13 03 04",
				"23 24 25 26 27" };
		for (int i = 1; i < up.length; i++) {
			assertTrue(up[i], beats(up[i - 1], up[i]));
			assertFalse(up[i], beats(up[i], up[i - 1]));
		}
		assertTrue(new Trick(v(up[0]), false).type != new Trick(v(up[1]), false).type);
	}

	@Test
	public void diamondThree() {
		assertTrue(rules.containsDiamondThree(v("23 33 13")));
		assertFalse(rules.containsDiamondThree(v("23 13 03 34")));
	}
}
