/*
 * Checks CardGroup's static meld rules on hands built from two-digit tile codes, the first digit
 * read as the suit and the second as the rank: chows by the claimed tile's place in the run, pungs
 * and exposed kongs against the discarding seat, concealed and added kongs, and sorted insertion.
 */
package game.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import u.GameBase;

/** The meld rules the table rests on; I sit at seat 0. */
public class CardGroupTest
{
	/**
	 * Builds a new Card for each semicolon-separated code.
	 */
	static Vector tiles(String codes)
	{
		Vector v = new Vector();
		Vector c = GameBase.split(codes, ';');
		for (int i = 0; i < c.size(); i++)
		{
			v.addElement(new Card((String) c.elementAt(i)));
		}
		return v;
	}

	static String codes(Vector hand)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < hand.size(); i++)
		{
			sb.append(i > 0 ? ";" : "").append(((Card) hand.elementAt(i)).code());
		}
		return sb.toString();
	}

	@Test
	public void chowByEachTypeAtTheSuitEdges()
	{
		Vector hand = tiles("00;01;02;06;07;10;11;30;32");
		// The third argument is the claimed tile's place in the run, 0 lowest, 1 middle, 2
		// highest; 00 can only be lowest, so type 1 fails.
		assertTrue(CardGroup.canChow(hand, new Card("00"), 0));
		assertFalse(CardGroup.canChow(hand, new Card("00"), 1));
		assertTrue(CardGroup.canChow(hand, new Card("08"), 2));
		// 08 + 10 + 11 is no run: the next suit starts over
		assertFalse(CardGroup.canChow(hand, new Card("08"), 0));
		assertTrue(CardGroup.canChow(hand, new Card("01"), 1));
		assertFalse(CardGroup.canChow(hand, new Card("01"), 2));
		// winds make no runs
		assertFalse(CardGroup.canChow(hand, new Card("31"), 1));
	}

	@Test
	public void pungNeedsTwoCopiesAndTheExposedKongThree()
	{
		Vector hand = tiles("14;14;20;20;20");
		assertTrue(CardGroup.canPeng(hand, 1, new Card("14")));
		assertFalse(CardGroup.canPeng(hand, 1, new Card("13")));
		// The second argument is the discarding seat; seat 0 is this player, so a 14 from it
		// cannot be punged even with two in hand.
		assertFalse(CardGroup.canPeng(hand, 0, new Card("14")));
		assertTrue(CardGroup.canKong(hand, 3, new Card("20")));
		assertFalse(CardGroup.canKong(hand, 3, new Card("14")));
	}

	@Test
	public void concealedAndAddedKongsAreFound()
	{
		assertEquals("14", CardGroup.findQuad(tiles("14;00;14;14;14")).code());
		assertNull(CardGroup.findQuad(tiles("14;14;14;00")));
		Vector groups = new Vector();
		groups.addElement(new CardGroup(tiles("13;14;15")));
		// A chow cannot be extended, so a 15 matching the group 13;14;15 finds nothing.
		assertNull(CardGroup.findPlayable(tiles("13;14"), groups, null, new Card("15")));
		groups.addElement(new CardGroup(tiles("14;14;14")));
		Card drawn = new Card("14");
		// A drawn 14 matching the pung is itself returned; with a 33 drawn, the 14 still in hand
		// is returned instead.
		assertSame(drawn, CardGroup.findPlayable(tiles("00"), groups, null, drawn));
		assertEquals("14", CardGroup.findPlayable(tiles("00;14"), groups, null, new Card("33")).code());
		assertSame(groups.elementAt(1), CardGroup.findGroup(groups, drawn));
	}

	@Test
	public void insertKeepsTheHandSorted()
	{
		Vector hand = new Vector();
		String[] order = { "20", "05", "42", "30", "05", "18" };
		for (int i = 0; i < order.length; i++)
		{
			// Inserted out of order and with a duplicate 05, the hand ends up ascending by code
			// with equal codes side by side.
			CardGroup.insertCard(hand, new Card(order[i]));
		}
		assertEquals("05;05;18;20;30;42", codes(hand));
	}
}
