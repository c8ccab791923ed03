package game.ddz1;

import java.util.Vector;

import game.cards.Card;

/**
 * One play of Dou Di Zhu: the cards a seat puts down at once, with the kind of combination they make.
 * An empty group is a pass.
 */
public final class CardGroup
{
	/** Not a Dou Di Zhu combination. */
	static final int INVALID=-1;
	static final int PASS=0;
	static final int SINGLE=1;
	static final int PAIR=2;
	static final int TRIPLE=3;
	static final int TRIPLE_ONE=4;
	static final int TRIPLE_PAIR=5;
	/** Five or more consecutive singles. */
	static final int STRAIGHT=6;
	/** Three or more consecutive pairs. */
	static final int PAIRS=7;
	/** Two or more consecutive triples, alone. */
	static final int PLANE=8;
	/** Consecutive triples, each with one single. */
	static final int PLANE_ONES=9;
	/** Consecutive triples, each with one pair. */
	static final int PLANE_PAIRS=10;
	/** Four of a kind with two more cards. */
	static final int FOUR_TWO=11;
	static final int BOMB=12;
	/** The two jokers. */
	static final int ROCKET=13;

	/** The cards, in play order. */
	public Vector cards=new Vector();
	/** The kind of combination, one of the constants above. */
	public int type;
	/** The value that decides between two groups of the same kind and count. */
	int value;

	/**
	 * @param v the cards, or their codes
	 * @param fromCodes true when v holds card codes, false when it holds Cards
	 */
	public CardGroup(Vector v,boolean fromCodes)
	{
		for(int i=0;i<v.size();i++){
			if(fromCodes)
				cards.addElement(new Card((String)v.elementAt(i)));
			else
				cards.addElement(v.elementAt(i));
		}
		classify();
	}

	/**
	 * @return the number of cards, 0 for a pass
	 */
	public int cardCount()
	{
		return cards.size();
	}

	/**
	 * @return true when the cards make a combination; a pass is valid
	 */
	public boolean isValid()
	{
		return type!=INVALID;
	}

	/**
	 * @return &gt; 0 when this group beats the other: the rocket beats everything, a bomb beats every
	 * other kind, otherwise only the same kind with the same count and a higher value wins
	 */
	public int compareTo(CardGroup other)
	{
		if(type==ROCKET)
			return 1;
		if(other.type==ROCKET)
			return -1;
		if(type==BOMB&&other.type!=BOMB)
			return 1;
		if(type!=other.type||cardCount()!=other.cardCount())
			return -1;
		return value-other.value;
	}

	/**
	 * The order of a card in Dou Di Zhu: 3..13, A 14, 2 15, small joker 16, big joker 17.
	 */
	static int order(Card card)
	{
		if(card.suit==4)
			return 16+card.rank;
		return card.rank;
	}

	/**
	 * Works out type and value.
	 */
	private void classify()
	{
		int n=cards.size();
		// counts[v]: how many cards of order v
		int[] counts=new int[18];
		for(int i=0;i<n;i++)
			counts[order((Card)cards.elementAt(i))]++;

		type=INVALID;
		if(n==0){
			type=PASS;
			return;
		}
		if(n==2&&counts[16]==1&&counts[17]==1){
			type=ROCKET;
			return;
		}
		// Same-count runs: a single, pair, triple or bomb, or a sequence of them.
		int low=-1;
		int high=-1;
		int same=0;
		for(int v=3;v<18;v++){
			if(counts[v]==0)
				continue;
			if(same==0){
				same=counts[v];
				low=v;
			}else if(counts[v]!=same||v!=high+1){
				same=-1;
				break;
			}
			high=v;
		}
		if(same>0){
			int length=high-low+1;
			value=high;
			if(length==1){
				type=same==1?SINGLE:same==2?PAIR:same==3?TRIPLE:BOMB;
				return;
			}
			// 2 and the jokers never go into a sequence.
			if(high<=14){
				if(same==1&&length>=5)
					type=STRAIGHT;
				else if(same==2&&length>=3)
					type=PAIRS;
				else if(same==3)
					type=PLANE;
				if(type!=INVALID)
					return;
			}
		}
		if(n==6){
			for(int v=3;v<16;v++){
				if(counts[v]==4){
					type=FOUR_TWO;
					value=v;
					return;
				}
			}
		}
		// Triples with attachments: m triples in a row (the highest such run), and m singles or m pairs.
		if(n%4==0)
			findTriples(counts,n/4,false);
		if(type==INVALID&&n%5==0)
			findTriples(counts,n/5,true);
	}

	/**
	 * Looks for m consecutive triples (one triple when m is 1) whose attachments are the other cards:
	 * m pairs when withPairs, otherwise m singles. Sets type and value when found.
	 */
	private void findTriples(int[] counts,int m,boolean withPairs)
	{
		// A run of more than one triple may not reach the 2.
		int top=m==1?15:14;
		for(int high=top;high-m+1>=3;high--){
			boolean run=true;
			for(int v=high-m+1;v<=high;v++){
				if(counts[v]<3)
					run=false;
			}
			if(!run)
				continue;
			if(withPairs){
				for(int v=3;v<18;v++){
					int rest=counts[v];
					if(v>high-m&&v<=high)
						rest-=3;
					if(rest%2!=0)
						return;
				}
			}
			type=m==1?(withPairs?TRIPLE_PAIR:TRIPLE_ONE):(withPairs?PLANE_PAIRS:PLANE_ONES);
			value=high;
			return;
		}
	}
}
