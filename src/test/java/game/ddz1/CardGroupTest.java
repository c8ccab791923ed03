package game.ddz1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import u.GameBase;

/** Dou Di Zhu's combinations and how they beat each other. */
public class CardGroupTest
{
	/** A group from card codes: suit digit then rank (3..13, A 14, 2 15); jokers 40 small, 41 big. */
	static CardGroup g(String codes)
	{
		return new CardGroup(GameBase.split(codes, ';'), true);
	}

	@Test
	public void eachCombinationIsRecognised()
	{
		String[][] cases = {
			{ "", "" + CardGroup.PASS },
			{ "015", "" + CardGroup.SINGLE },
			{ "05;15", "" + CardGroup.PAIR },
			{ "07;17;27", "" + CardGroup.TRIPLE },
			{ "07;17;27;09", "" + CardGroup.TRIPLE_ONE },
			{ "015;115;215;09;19", "" + CardGroup.TRIPLE_PAIR },
			{ "03;14;25;36;07;18", "" + CardGroup.STRAIGHT },
			{ "03;13;04;14;05;15", "" + CardGroup.PAIRS },
			{ "03;13;23;04;14;24", "" + CardGroup.PLANE },
			{ "03;13;23;04;14;24;09;011", "" + CardGroup.PLANE_ONES },
			{ "03;13;23;04;14;24;09;19;011;111", "" + CardGroup.PLANE_PAIRS },
			{ "08;18;28;38;03;011", "" + CardGroup.FOUR_TWO },
			{ "08;18;28;38", "" + CardGroup.BOMB },
			{ "40;41", "" + CardGroup.ROCKET },
		};
		for (int i = 0; i < cases.length; i++)
		{
			CardGroup group = g(cases[i][0]);
			assertEquals(cases[i][0], Integer.parseInt(cases[i][1]), group.type);
			assertTrue(cases[i][0], group.isValid());
		}
	}

	@Test
	public void otherShapesAreRefused()
	{
		String[] cases = {
			"03;13;04;14",           // only two pairs in a row
			"03;04;05;06",           // only four in a row
			"03;04;05;06;08",        // a gap
			"07;17;27;09;010",       // a triple with two singles
			"40;41;03",              // the rocket with a card
		};
		for (int i = 0; i < cases.length; i++)
		{
			assertFalse(cases[i], g(cases[i]).isValid());
		}
	}

	@Test
	public void sequencesRefuseTheTwoAndTheJokers()
	{
		assertTrue(g("010;011;012;013;014").isValid());
		assertFalse(g("011;012;013;014;015").isValid());
		assertFalse(g("012;013;014;015;40").isValid());
		// triples with singles: the run may not reach the 2
		assertFalse(g("014;114;214;015;115;215;03;04").isValid());
	}

	@Test
	public void withinAKindTheHigherWins()
	{
		assertTrue(g("41").compareTo(g("40")) > 0);
		assertTrue(g("40").compareTo(g("015")) > 0);
		assertTrue(g("07;17").compareTo(g("07;27")) <= 0);
		assertTrue(g("03;13;23;09").compareTo(g("05;15;25;04")) < 0);
		assertTrue(g("04;05;06;07;08").compareTo(g("03;04;05;06;07")) > 0);
		// the same kind with another count does not compare
		assertTrue(g("04;05;06;07;08;09").compareTo(g("03;04;05;06;07")) < 0);
		// another kind of the same count does not either
		assertTrue(g("05;15;25;04").compareTo(g("03;04;05;06")) < 0);
	}

	@Test
	public void bombAndRocketBeatOtherKinds()
	{
		CardGroup bomb = g("03;13;23;33");
		assertTrue(bomb.compareTo(g("03;14;25;36;07;18;09")) > 0);
		assertTrue(g("09;19;29;39").compareTo(bomb) > 0);
		assertTrue(g("03;14;25;36;07;18;09").compareTo(bomb) < 0);
		CardGroup rocket = g("40;41");
		assertTrue(rocket.compareTo(g("015;115;215;315")) > 0);
		assertTrue(g("015;115;215;315").compareTo(rocket) < 0);
	}
}
