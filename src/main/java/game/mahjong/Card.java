package game.mahjong;

/**
 * One tile. Its code is the suit digit followed by the rank: "04" is the five of characters. Suits
 * 0 characters, 1 bamboos, 2 dots (ranks 0..8 for one to nine), 3 winds (0..3 east, south, west,
 * north), 4 dragons (0..2 red, green, white); four of each, 136 tiles.
 */
public final class Card {
  private static final String[] NUMBERS = { "一", "二", "三", "四", "五", "六", "七", "八", "九" };
  private static final String[] SUITS = { "万", "条", "筒" };
  private static final String[] HONOURS = { "东", "南", "西", "北", "中", "发", "白" };

  public int suit;
  public int rank;
  /** The drawn (or must-discard) tile, shown apart at the end of the hand. */
  public boolean picked = false;
  /** Raised while an action menu is open: the tiles the highlighted action uses. */
  public boolean selectable = false;

  public Card(String code) {
    suit = code.charAt(0) - '0';
    rank = Integer.parseInt(code.substring(1));
  }

  private Card(int suit, int rank) {
    this.suit = suit;
    this.rank = rank;
  }

  public final String code() {
    return "" + suit + rank;
  }

  /** The tile's name: "五万", "东", "中". */
  public final String label() {
    if (suit < 3) {
      return NUMBERS[rank] + SUITS[suit];
    }
    return HONOURS[(suit == 3 ? 0 : 4) + rank];
  }

  public final Card next() {
    return skipForward(1);
  }

  public final Card prev() {
    return skipBack(1);
  }

  /** The tile n ranks up in the same numbered suit; null past the nine and for winds and dragons. */
  public final Card skipForward(int n) {
    if ((suit > 2) || (rank + n < 0) || (rank + n > 8)) {
      return null;
    }
    return new Card(suit, rank + n);
  }

  public final Card skipBack(int n) {
    return skipForward(-n);
  }

  /** Equal by tile, so a tile made from the server's code matches the one in the hand. */
  public final boolean equals(Object o) {
    if (!(o instanceof Card)) {
      return false;
    }
    Card c = (Card)o;
    return (c.suit == suit) && (c.rank == rank);
  }

  public final int hashCode() {
    return suit * 10 + rank;
  }
}
