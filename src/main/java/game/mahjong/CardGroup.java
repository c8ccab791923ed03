package game.mahjong;

import java.util.Vector;

import u.GameBase;

/**
 * A meld shown on the table: a kong (four equal tiles), a pung (three equal) or a chow (a run of
 * three, lowest first).
 */
public final class CardGroup {
  private Vector cards;
  /** Kongs: 0 concealed, 1 added or exposed; -1 restored (25). */
  public int state;

  public CardGroup(Vector cards) {
    this.cards = cards;
  }

  /** From the tile codes of a restore. */
  public CardGroup(Vector codes, int state) {
    cards = new Vector();
    for (int i = 0; i < codes.size(); i++) {
      cards.addElement(new Card((String)codes.elementAt(i)));
    }
    this.state = state;
  }

  public final void addCard(Card c) {
    cards.addElement(c);
  }

  public final Card cardAt(int i) {
    return (Card)cards.elementAt(i);
  }

  /** A kong. */
  public final boolean isKong() {
    return cards.size() == 4;
  }

  /** A pung. */
  public final boolean isPung() {
    return (cards.size() == 3) && cardAt(0).equals(cardAt(1));
  }

  public final boolean isChow() {
    return (cards.size() == 3) && !cardAt(0).equals(cardAt(1));
  }

  private static int count(Vector hand, Card c) {
    int n = 0;
    for (int i = 0; i < hand.size(); i++) {
      if (c.equals(hand.elementAt(i))) {
        n++;
      }
    }
    return n;
  }

  /** A tile held four times (a concealed kong), or null. */
  public static Card findQuad(Vector hand) {
    for (int i = 0; i < hand.size(); i++) {
      Card c = (Card)hand.elementAt(i);
      if (count(hand, c) >= 4) {
        return c;
      }
    }
    return null;
  }

  /**
   * A tile that makes one of the own pungs a kong (an added kong): the new tile first, then the
   * hand; null when none. The third argument is always null at the table and is not read.
   */
  public static Card findPlayable(Vector hand, Vector groups, Card other, Card newCard) {
    if ((newCard != null) && (findGroup(groups, newCard) != null)) {
      return newCard;
    }
    for (int i = 0; i < hand.size(); i++) {
      Card c = (Card)hand.elementAt(i);
      if (findGroup(groups, c) != null) {
        return c;
      }
    }
    return null;
  }

  /** The pung of c among the groups, the one an added kong completes; null when none. */
  public static CardGroup findGroup(Vector groups, Card c) {
    for (int i = 0; i < groups.size(); i++) {
      CardGroup grp = (CardGroup)groups.elementAt(i);
      if (grp.isPung() && grp.cardAt(0).equals(c)) {
        return grp;
      }
    }
    return null;
  }

  /** Inserts by suit, then rank (hashCode is that order), after the equal tiles already there. */
  public static void insertCard(Vector hand, Card c) {
    int i = 0;
    while ((i < hand.size()) && (((Card)hand.elementAt(i)).hashCode() <= c.hashCode())) {
      i++;
    }
    hand.insertElementAt(c, i);
  }

  /**
   * The chow test: whether the hand holds the two other tiles of a run with the discard at
   * position type (0 lowest, 1 middle, 2 highest).
   */
  public static boolean canChow(Vector hand, Card discard, int type) {
    Card a = (type == 0) ? discard.next() : discard.prev();
    Card b = (type == 0) ? discard.skipForward(2) : ((type == 1) ? discard.next() : discard.skipBack(2));
    return (a != null) && (b != null) && hand.contains(a) && hand.contains(b);
  }

  /** A pung: two copies in the hand of a tile another seat discarded. */
  public static boolean canPeng(Vector hand, int seat, Card c) {
    return (seat != GameBase.mySeat) && (count(hand, c) >= 2);
  }

  /** The exposed kong test: three copies in the hand of a tile another seat discarded. */
  public static boolean canKong(Vector hand, int seat, Card c) {
    return (seat != GameBase.mySeat) && (count(hand, c) >= 3);
  }
}
