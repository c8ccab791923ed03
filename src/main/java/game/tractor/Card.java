package game.tractor;

/**
 * 一张牌. 编码为 花色数字+点数: "32" 是方块2, "014" 是黑桃A, 王是 "40"(小王) 与 "41"(大王).
 * 主牌(王,级牌,主花色)由牌桌的 mainColor 与庄家级别决定.
 */
public final class Card
{
	/** 花色名称, 下标为花色 0..3 */
	public static String[] suitNames = { "黑桃", "红桃", "梅花", "方块" };

	public int suit; // 0..3, 4 为王
	public int rank; // 2..13, 14 为A; 王为 0(小王)/1(大王)
	public boolean selected = false; // 玩家选中
	public boolean wild; // 王, 可与级牌一样成对反亮
	private TractorTable table;

	public Card(String code, TractorTable table) {
		this.table = table;
		this.suit = code.charAt(0) - '0';
		this.rank = Integer.parseInt(code.substring(1));
		this.wild = (suit == 4);
	}

	/** 是否主牌: 王, 级牌, 主花色 */
	public boolean isTrump() {
		return suit == 4 || rank == table.getBankerLevel()
				|| suit == table.mainColor;
	}

	/** 出牌时的花色, 所有主牌为 4 */
	public int getSuit() {
		return isTrump() ? 4 : suit;
	}

	public String toCode() {
		return "" + suit + rank;
	}

	/**
	 * 在同一花色(主牌算一门)中的连续位置, 相差 1 的两个对子可连成拖拉机. 级牌不占副牌的位置;
	 * 副级牌之上是主级牌, 再上是小王, 大王.
	 */
	int step() {
		int level = table.getBankerLevel();
		if (suit == 4) {
			return 16 + rank;
		}
		if (rank == level) {
			boolean hasMainSuit = table.mainColor >= 0 && table.mainColor < 4;
			return (suit == table.mainColor || !hasMainSuit) ? 15 : 14;
		}
		return rank > level ? rank - 1 : rank;
	}

	/** 排序值: 副牌按花色分组, 主牌都在副牌之上 */
	private int order() {
		if (!isTrump()) {
			return suit * 100 + rank;
		}
		// 副级牌按花色分开, 同一张牌仍相邻
		if (suit != 4 && rank == table.getBankerLevel() && suit != table.mainColor) {
			return 1000 + step() * 10 + suit;
		}
		return 1000 + step() * 10 + 5;
	}

	/** 从小到大, 相同的牌相邻 */
	public int compareTo(Card other) {
		return order() - other.order();
	}

	public boolean equals(Object o) {
		if (!(o instanceof Card)) {
			return false;
		}
		Card other = (Card) o;
		return suit == other.suit && rank == other.rank;
	}

	public int hashCode() {
		return suit * 100 + rank;
	}
}
