/*
 * Runs the client side of a mahjong table. The local hand, each seat's exposed groups and one
 * shared discard pile live in static fields. onMessage sends each numbered server message to a
 * handler that updates turn, hand and groups; when this client draws, setPendingCard marks the new
 * tile and offers hu or kong. Key and touch input move a two-row hand cursor or an action bar, and
 * confirming sends a numbered request (513 to 519). paint picks a screen by GameBase.gameState:
 * 102 table, -103 win summary, -104 drawn game, -2 waiting view. start must run before any message
 * or paint, because it allocates shownGroups and loads the images whose sizes fix the layout.
 */
package game.mahjong;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import u.Display;
import u.GameBase;
import u.Message;

public final class MahjongScreen extends GameBase {

  /**
   * Set to -1 by resetRound until startGame or a restore message gives the dealer's seat.
   */
  public static int dealerSeat;
  /**
   * Tiles left in the wall. startGame computes it (four players: 136 - 39 - 14 = 83), and each
   * replacement or turn draw lowers it by one; it is sent with 513 and 514.
   */
  public static int cardsLeft;
  /**
   * The local player's concealed tiles, kept in CardGroup.insertCard order; the tile with picked
   * set is drawn apart as pendingCard.
   */
  public static Vector handCards = new Vector();
  /**
   * One Vector of CardGroup per seat, indexed by seat number.
   */
  public static Vector[] shownGroups;
  /**
   * A single pile for all seats; the claim handlers remove its last element as the claimed tile.
   */
  public static Vector discardCards = new Vector();
  /**
   * Slots 0-33 hold faces cut from s.png and 34/35 the two halves of zf.png; 36 and 37 reuse 34
   * and 35.
   */
  public static Image[] tileImages = new Image[38];
  /**
   * Faces from b.png, with slots 34-37 holding the four frames of base.png.
   */
  public static Image[] tileImagesAlt = new Image[38];
  /**
   * 100 is what resetSelection stores; it matches no real page, so drawHand raises no cell and
   * getCursorCard falls back to the picked tile until a cursor reset.
   */
  public static int pageIndex = 100;
  /**
   * Position within the current page; page 0 is the upper hand row and page 1 the lower row.
   */
  public static int cursorIndex = 0;
  /**
   * The latest discard open to claims; sendKong, sendPeng and sendChi send its code.
   */
  static Card selectedCard = null;
  /**
   * While true the action bar is shown and arrow keys move actionCursor instead of the hand
   * cursor.
   */
  static boolean actionOpen = false;
  /**
   * 0 is the main bar (slots 0-3 plus an always-available slot 4), 1 is the chi bar (three chi
   * types plus a back slot 3).
   */
  static int actionMenu;
  /**
   * Slot under the arrow; resetSelection leaves it on 4, the main bar's last slot.
   */
  static int actionCursor;
  /**
   * Enabled flags for main-bar slots 0-3; slot 4 has no flag and is always allowed.
   */
  private static boolean[] actionEnabled = { false, false, false, false };
  /**
   * Enabled flags for chi types 0-2, the same typeidx values sendChi sends.
   */
  private static boolean[] chiEnabled = { false, false, false };
  /**
   * Rows 0 and 2 are enabled and disabled main-bar icons; rows 1 and 3 are enabled and disabled
   * chi icons, filled by loadImages.
   */
  private static Image[][] actionIcons = new Image[4][5];
  private static Image arrowImage;
  private static int actionBarY;
  private static int actionBarX;
  private static int chiBarX;
  private static int actionIconW;
  private static int actionIconH;
  /**
   * Code of the tile a kong on this client's own turn would use, set by showActionMenu;
   * markSelectable raises hand tiles with this code.
   */
  static String lastCardText = "";
  /**
   * 0 when showActionMenu found a concealed quad, 1 when it found a tile for an exposed group;
   * sendKongFromHand chooses typeid 0 or 1 from it.
   */
  static int lastCardSource = 0;
  private static Image starImage;
  static int starW;
  static int starH;
  /**
   * Frame of the four-frame starx.png sprite, or -1 to hide it; setFocus uses 0 for hu, 1 for
   * kong, 2 for peng and 3 for chi.
   */
  static int starFrame = -1;
  /**
   * Winner's tiles, winner seat, fan description lines and fan total, filled by onHuResult and
   * drawn by onHuReveal.
   */
  static Vector huCards = new Vector();
  static int huSeat = -1;
  static String[] fanLines = null;
  static int totalFan = 0;
  static Image playImage;
  static int playImageX;
  static int playImageY;
  static int playImageW;
  static int playImageH;
  /**
   * Top of the local hand's upper row, worked out in loadImages; the turn status line is drawn
   * just above it.
   */
  static int infoY;
  /**
   * Discard grid size; these defaults are replaced in loadImages from the screen size.
   */
  static int discardCols = 5;
  static int discardRows = 3;
  /**
   * Placeholder sizes; loadImages replaces them with sizes taken from the image files.
   */
  static int tileW = 11;
  static int tileH = 11;
  static int tileAltW = 11;
  static int tileAltH = 13;
  static int cellW = 13;
  static int baseW = 13;
  static int cellH = 12;
  static int baseH = 17;
  /**
   * The tile just drawn. It is also in handCards with picked set, and both drawHand and findCardAt
   * place it in the cell after all unpicked tiles.
   */
  static Card pendingCard = null;
  static boolean imagesLoaded = false;
  /**
   * Start value of GameBase.countdown for each turn, replaced from ChuPaiMaxDelay by startGame and
   * by a restore.
   */
  public static int playTimeLimit = 60;

  public MahjongScreen() {
    // loadImages builds every file path from resourcePath, so it is set here before start runs.
    GameBase.resourcePath = "/g/";
  }

  public final void start() {
    // One Vector for each of up to 4 seats (playerCount is not set yet); images are loaded only once.
    shownGroups = new Vector[4];
    for (int i = 0; i < shownGroups.length; i++) {
      shownGroups[i] = new Vector();
    }
    if (!imagesLoaded) {
      loadImages();
    }
    resetRound();
  }

  /**
   * Clears dealer and turn before clearing the round, so drawTable shows the waiting text until
   * startGame sets a turn.
   */
  public final void resetRound() {
    dealerSeat = -1;
    GameBase.currentTurn = -1;
    clearRound();
  }

  /**
   * Empties hand, discards and all groups but keeps dealerSeat and currentTurn; startGame calls it
   * and then sets those itself.
   */
  private final void clearRound() {
    for (int i = 0; i < shownGroups.length; i++) {
      shownGroups[i].removeAllElements();
    }
    handCards.removeAllElements();
    discardCards.removeAllElements();
    cursorIndex = 0;
    selectedCard = null;
    resetSelection();
    lastCardSource = 0;
    starFrame = -1;
  }

  /**
   * Touch input, checked in order: a tap on a result screen leaves it for state -4; a soft-key tap
   * runs the soft key; on this client's turn with no bar, the play button confirms a discard and a
   * tap on a tile moves the cursor; with the bar open, a tap on a slot acts.
   */
  public final void onPress(int px, int py) {
    if ((GameBase.gameState == -103) || (GameBase.gameState == -104)) {
      GameBase.gameState = -4;
      Display.setMode(2);
      GameBase.repaint();
    } else if (((GameBase.gameState == 102) || (GameBase.gameState == -2)) && (GameBase.inRect(px, py, GameBase.softKeyX, GameBase.softKeyY, GameBase.softKeyWidth, GameBase.softKeyHeight))) {
      GameBase.onSoftKey();
    } else if ((GameBase.currentTurn == GameBase.mySeat) && (GameBase.gameState == 102) && (!actionOpen)) {
      if (GameBase.inRect(px, py, playImageX, playImageY, playImageW, playImageH)) {
        confirmAction();
      } else if (findCardAt(px, py) != null) {
        GameBase.repaint();
      }
    } else if ((GameBase.gameState == 102) && (actionOpen)) {
      int i;
      if (actionMenu == 0) {
        for (i = 0; i < 5; i++) {
          if (GameBase.inRect(px, py, i * actionIconW + actionBarX, actionBarY, actionIconW, actionIconH)) {
            // Slot 4 always runs; a disabled slot swallows the tap without acting.
            if ((i == 4) || (actionEnabled[i])) {
              runAction(i);
            }
            return;
          }
        }
      } else {
        for (i = 0; i < 4; i++) {
          if (GameBase.inRect(px, py, i * actionIconW + chiBarX, actionBarY, actionIconW, actionIconH)) {
            // The back slot, or a second tap on the highlighted chi type, runs it; a first tap on
            // an enabled type only moves the arrow there.
            if ((i == 3) || (actionCursor == i)) {
              runSubAction(i);
            } else if (chiEnabled[i]) {
              actionCursor = i;
              GameBase.repaint();
            }
            return;
          }
        }
      }
    }
  }

  /**
   * Gives unpicked tiles consecutive cells in hand order and the pending tile the next cell, as
   * drawHand does, and returns the tile whose baseW by baseH box holds the point. As a side effect
   * it moves the cursor to that cell through setPageCursor. The hit box does not include
   * drawHand's 2-pixel shift of the pending tile.
   */
  final Card findCardAt(int px, int py) {
    int n = 0;
    for (int i = 0; i < handCards.size(); i++) {
      Card c = (Card)handCards.elementAt(i);
      if (!c.picked) {
        int x = cellX(0, n);
        int y = cellY(0, n);
        if (GameBase.inRect(px, py, x, y, baseW, baseH)) {
          setPageCursor(n);
          return c;
        }
        n++;
      }
    }
    if ((pendingCard != null) && (GameBase.inRect(px, py, cellX(0, n), cellY(0, n), baseW, baseH))) {
      setPageCursor(n);
      return pendingCard;
    }
    return null;
  }

  /**
   * Six cards on page 0, the rest on the last page (1): flat index 8 becomes page 1, position 2,
   * and index 12 page 1, position 6.
   */
  final void setPageCursor(int index) {
    pageIndex = Math.min(index / 6, 1);
    cursorIndex = (index - 6 * pageIndex);
  }

  /**
   * Counts the toast down once per tick: showToast sets messageType to 3, so a toast lasts three
   * ticks, and the star goes with it. onTick reads countdown but does not lower it.
   */
  public final void onTick() {
    if ((GameBase.gameState > 0) && (GameBase.messageSeat >= 0) && (GameBase.messageType > 0)) {
      GameBase.messageType -= 1;
      if (GameBase.messageType <= 0) {
        starFrame = -1;
      }
    }
    if (GameBase.gameState != 102) {
      return;
    }
    if (GameBase.countdown < 0) {
      return;
    }
    // At zero an open bar is passed through endActionRound and the countdown set to 10; otherwise
    // on this client's turn the cursor tile is discarded. repaint below runs on every tick while
    // countdown is not negative.
    if (GameBase.countdown == 0)
      if (actionOpen) {
        endActionRound();
        GameBase.countdown = 10;
      } else if (GameBase.currentTurn == GameBase.mySeat) {
        sendDiscard();
      }
    GameBase.repaint();
  }

  /**
   * Returns 0-3 for this seat's place relative to the dealer: 0 for the dealer, 1 for the seat
   * after the dealer with four players, 2 for that seat with two players or for any seat with the
   * dealer's parity, and 3 for the seat just before the dealer. Any other case falls back to 0.
   */
  public final int seatRelation() {
    if (GameBase.mySeat == dealerSeat) {
      return 0;
    }
    if (GameBase.mySeat == GameBase.nextSeat(dealerSeat)) {
      if (GameBase.playerCount == 4) {
        return 1;
      }
      return 2;
    }
    if ((GameBase.mySeat != dealerSeat) && (GameBase.mySeat % 2 == dealerSeat % 2)) {
      return 2;
    }
    if (dealerSeat == GameBase.nextSeat(GameBase.mySeat)) {
      return 3;
    }
    return 0;
  }

  /**
   * Turns seatRelation into one of four wind-direction characters, which drawTable prints at the
   * bottom left.
   */
  public final String seatDirection() {
    int r = seatRelation();
    if (r == 0) {
      return "东";
    }
    if (r == 1) {
      return "南";
    }
    if (r == 2) {
      return "西";
    }
    if (r == 3) {
      return "北";
    }
    return "东";
  }

  /**
   * Kong on this client's own turn. countdown and currentTurn go to -1, which stops the
   * auto-discard in onTick and the tap branch for this turn's actions. For a concealed quad the
   * group is added and four tiles leave the hand at once. For a tile added to an exposed group
   * only the request goes out, and onKongFromHand makes the change.
   */
  private final void sendKongFromHand(Card card)
  {
    GameBase.countdown = -1;
    GameBase.currentTurn = -1;
    resetSelection();
    StringBuffer sb = new StringBuffer();
    sb.append(517);
    if (lastCardSource == 0)
    {
      Card qc = CardGroup.findQuad(handCards);
      Vector vq = new Vector();
      for (int i = 0; i < 4; i++) {
        // The same Card object is added four times, so the group holds four references to one
        // tile.
        vq.addElement(qc);
      }
      CardGroup grp = new CardGroup(vq);
      shownGroups[GameBase.mySeat].addElement(grp);
      // state 0 makes drawGroup show this kong face down with only the middle tile face up.
      grp.state = 0;
      for (int i = 0; i < 4; i++) {
        handCards.removeElement(qc);
      }
      sb.append("&typeid=0");
      sb.append("&card=");
      sb.append(qc.code());
      Display.getInstance().send(sb.toString());

      setFocus(1, GameBase.mySeat);
      return;
    }
    Card c = CardGroup.findPlayable(handCards, shownGroups[GameBase.mySeat], null, card);
    sb.append("&typeid=1");
    sb.append("&card=");
    sb.append(c.code());
    Display.getInstance().send(sb.toString());
  }

  /**
   * Handles 517 for any seat. cardsLeft drops for the replacement tile, and only the kong's seat
   * receives that tile in "new".
   */
  private final void onKongFromHand(Message msg)
  {
    cardsLeft -= 1;
    GameBase.currentTurn = Integer.parseInt(msg.getString("idx"));
    Card c = new Card(msg.getString("card"));
    int typeId = Integer.parseInt(msg.getString("typeid"));

    Display.setMode(0);
    resetSelection();
    if (typeId == 0)
    {
      // The local player's group was already added in sendKongFromHand, so only other seats get one here.
      if (GameBase.mySeat != GameBase.currentTurn)
      {
        Vector vq = new Vector();
        for (int i = 0; i < 4; i++) {
          vq.addElement(c);
        }
        CardGroup grp = new CardGroup(vq);
        shownGroups[GameBase.currentTurn].addElement(grp);
        grp.state = 0;
      }
    }
    else {
      CardGroup grp = CardGroup.findGroup(shownGroups[GameBase.currentTurn], c);
      grp.addCard(c);
      grp.state = 1;
      // For the kong seat itself the tile leaves the hand here, since sendKongFromHand sent only
      // the request for typeid 1.
      if (GameBase.mySeat != GameBase.currentTurn)
        discardCards.removeElementAt(discardCards.size() - 1);
      else {
        handCards.removeElement(c);
      }
    }
    // The drawn replacement becomes the pending tile, so setPendingCard can offer hu or another
    // kong at once.
    if (GameBase.mySeat == GameBase.currentTurn) {
      if ((msg.getInt("vcard") > 0) && (msg.getInt("vcard") != handCards.size()))
      {
        // hand size differs from the server's: ask for a full state restore
        Display.getInstance().send("25&");
        return;
      }
      Card last = new Card(msg.getString("new"));
      CardGroup.insertCard(handCards, last);
      setPendingCard(msg, last);
    }
    // For this seat's own typeid 0 kong, sendKongFromHand has already shown the star, so it is not
    // shown twice.
    if ((GameBase.mySeat != GameBase.currentTurn) || (typeId == 1)) {
      setFocus(1, GameBase.currentTurn);
    }
    GameBase.countdown = playTimeLimit;
    GameBase.repaint();
  }

  /**
   * Closes the bar, clears every enable flag and the picked marks, and parks the cursor. Nearly
   * every handler calls it first, so no bar state carries over from one message to the next.
   */
  private final void resetSelection() {
    actionOpen = false;
    for (int i = 0; i < actionEnabled.length; i++)
      actionEnabled[i] = false;
    for (int i = 0; i < chiEnabled.length; i++)
      chiEnabled[i] = false;
    clearPending();
    pageIndex = 100;
    actionMenu = 0;
    actionCursor = 4;
    lastCardText = "";
  }

  /**
   * Finds the unpicked tile at flat position pageIndex*6 + cursorIndex. When no unpicked tile is
   * there it returns the last picked tile, or null if none is picked. Example: 13 unpicked tiles
   * plus a pending one, cursor on page 1 position 7: the target is 13, no unpicked tile has that
   * number, so the pending tile is returned.
   */
  final Card getCursorCard() {
    int n = 0;
    int idx = -1;
    int hidx = -1;
    for (int i = 0; i < handCards.size(); i++) {
      Card c = (Card)handCards.elementAt(i);
      if (c.picked) {
        hidx = i;
      }
      else {
        if (n == pageIndex * 6 + cursorIndex) {
          idx = i;
          break;
        }
        n++;
      }
    }
    if (idx == -1) {
      if (hidx == -1) {
        return null;
      }
      idx = hidx;
    }
    return (Card)handCards.elementAt(idx);
  }

  /**
   * Discards the cursor tile, with a toast when it is not this client's turn or no tile is chosen.
   * The local state changes first: turn passes to the next seat and the tile moves from hand to
   * discards. Then 513 goes out with the tile code, wall count and hand size (vcard).
   * resetSelection runs before the removal, so the drawn tile's picked mark is cleared and it
   * stays in the hand if another tile is discarded.
   */
  private final void sendDiscard()
  {
    if (GameBase.gameState != 102)
      return;
    if (GameBase.currentTurn != GameBase.mySeat) {
      Display.setMode(1);

      showToast(GameBase.mySeat, 1, "还没轮到我出牌！", null, null);
      return;
    }
    Card c = getCursorCard();
    if (c == null) {
      Display.setMode(1);

      showToast(GameBase.mySeat, 1, "还没有选牌！", null, null);
      return;
    }
    GameBase.countdown = playTimeLimit;
    GameBase.currentTurn = GameBase.nextSeat(GameBase.mySeat);
    resetSelection();
    handCards.removeElement(c);
    discardCards.addElement(c);
    GameBase.repaint();
    StringBuffer sb = new StringBuffer();
    sb.append(513);
    sb.append("&card=");
    sb.append(c.code());
    sb.append("&LeaveCardsCount=" + cardsLeft);
    sb.append("&vcard=" + handCards.size());
    Display.getInstance().send(sb.toString());
    Display.setMode(0);
  }

  /**
   * Opens the bar on slot 0 when the message carries can_i_hu=1 and returns true; otherwise it
   * changes nothing.
   */
  final boolean checkHu(Message msg) {
    if (msg.getInt("can_i_hu") == 1) {
      actionEnabled[0] = true;
      actionCursor = 0;
      return actionOpen = true;
    }
    return false;
  }

  /**
   * Handles a 513 broadcast of any seat's discard. It records the tile as the claim target and
   * offers chi, peng, kong and hu. When nothing is offered it passes at once, and it restarts the
   * countdown in both cases.
   */
  private final void onDiscardMsg(Message msg)
  {
    int seat = Integer.parseInt(msg.getString("idx"));
    String cardStr = msg.getString("card");
    Display.setMode(0);
    selectedCard = new Card(cardStr);
    // sendDiscard already took this seat's own tile from the hand and put it on the discards.
    if (seat != GameBase.mySeat) {
      discardCards.addElement(selectedCard);
    }
    resetSelection();
    showToast(seat, 1, selectedCard.label(), null, null);
    // The checks run from slot 3 down to slot 0 and each one sets actionCursor, so the lowest
    // enabled slot ends up selected and checkHu's slot 0 wins. canChow options are only offered
    // when this client sits right after the discarder.
    for (int i = 0; i < 3; i++)
      if ((GameBase.nextSeat(seat) == GameBase.mySeat) && (CardGroup.canChow(handCards, selectedCard, i)))
      {
        actionEnabled[3] = true;
        chiEnabled[i] = true;
        actionCursor = 3;
        actionOpen = true;
      }
    if (CardGroup.canPeng(handCards, seat, selectedCard)) {
      actionEnabled[2] = true;
      actionCursor = 2;
      actionOpen = true;
    }
    if (CardGroup.canKong(handCards, seat, selectedCard)) {
      actionEnabled[1] = true;
      actionCursor = 1;
      actionOpen = true;
    }
    checkHu(msg);
    if (!actionOpen) {
      endActionRound();
    }
    GameBase.countdown = playTimeLimit;
    GameBase.repaint();
  }

  /**
   * Closes the bar and puts the cursor on the last tile. On this client's own turn nothing is
   * sent; otherwise a 514 pass with wall count and hand size goes to the server.
   */
  private final void endActionRound() {
    resetSelection();
    resetPageCursor();
    GameBase.repaint();
    if (GameBase.currentTurn == GameBase.mySeat) {
      return;
    }
    StringBuffer sb = new StringBuffer();
    sb.append(514);
    sb.append("&LeaveCardsCount=" + cardsLeft);
    sb.append("&vcard=" + handCards.size());
    Display.getInstance().send(sb.toString());
  }

  /**
   * Claims the last discard as a kong with 518; the table changes only when onKongResult handles
   * the reply.
   */
  private final void sendKong() {
    GameBase.countdown = -1;
    resetSelection();
    GameBase.repaint();
    StringBuffer sb = new StringBuffer();
    sb.append(518);
    sb.append("&card=");
    sb.append(selectedCard.code());
    Display.getInstance().send(sb.toString());
  }

  /**
   * Claims the last discard as a peng with 515; onPengResult applies the result.
   */
  private final void sendPeng() {
    GameBase.countdown = -1;
    resetSelection();
    GameBase.repaint();
    StringBuffer sb = new StringBuffer();
    sb.append(515);
    sb.append("&card=");
    sb.append(selectedCard.code());
    Display.getInstance().send(sb.toString());
  }

  /**
   * Claims the last discard as a chi with 516; typeidx is the discard's place in the run, with the
   * same meaning as in onChowResult.
   */
  private final void sendChi(int type) {
    GameBase.countdown = -1;
    resetSelection();
    GameBase.repaint();
    StringBuffer sb = new StringBuffer();
    sb.append(516);
    sb.append("&card=");
    sb.append(selectedCard.code());
    sb.append("&typeidx=");
    sb.append(type);
    Display.getInstance().send(sb.toString());
  }

  /**
   * Handles 519. boundedCount clamps both counts to the entries really present, so splitCards
   * never reads past the list. After showing the star on the winner it blocks the calling thread
   * for 1500 ms, then clears the toast and switches to the -103 summary.
   */
  private final void onHuResult(Message msg) {
    GameBase.currentTurn = -1;
    huSeat = Integer.parseInt(msg.getString("idx"));
    int huCount = Integer.parseInt(msg.getString("cardcount"));
    String huStr = msg.getString("hucards");
    totalFan = Integer.parseInt(msg.getString("totalfan"));
    int fanCount = Integer.parseInt(msg.getString("okfancount"));
    String fanStr = msg.getString("fanstr");

    GameBase.applyResult(msg);
    Display.setMode(0);

    huCount = boundedCount(huStr, huCount);
    fanCount = boundedCount(fanStr, fanCount);
    String[] strs = new String[huCount];
    splitCards(huStr, strs, huCount);
    huCards.removeAllElements();
    for (int i = 0; i < huCount; i++) {
      huCards.addElement(new Card(strs[i]));
    }

    fanLines = new String[fanCount];
    splitCards(fanStr, fanLines, fanCount);

    setFocus(0, huSeat);
    try {
      Thread.sleep(1500L); } catch (InterruptedException e) {
    }
    GameBase.messageSeat = -1;
    GameBase.messageType = 0;
    GameBase.messageLines = 0;
    GameBase.gameState = -103;
    GameBase.repaint();
  }

  /**
   * Handles 518. The claimed discard leaves the pile and becomes a four-card group with state 1.
   * The claiming seat takes three copies from its hand and draws a replacement, so cardsLeft drops
   * by one.
   */
  private final void onKongResult(Message msg)
  {
    cardsLeft -= 1;
    GameBase.currentTurn = Integer.parseInt(msg.getString("idx"));
    String cardStr = msg.getString("card");
    Display.setMode(0);

    Card c = new Card(cardStr);
    discardCards.removeElementAt(discardCards.size() - 1);
    resetSelection();
    Vector vq = new Vector();
    for (int i = 0; i < 4; i++) {
      vq.addElement(c);
    }
    CardGroup grp = new CardGroup(vq);
    shownGroups[GameBase.currentTurn].addElement(grp);
    grp.state = 1;
    if (GameBase.mySeat == GameBase.currentTurn) {
      for (int i = 0; i < 3; i++) {
        handCards.removeElement(c);
      }
      // Same hand-size check as in onKongFromHand; the 25 reply rebuilds the state.
      if ((msg.getInt("vcard") > 0) && (msg.getInt("vcard") != handCards.size()))
      {
        Display.getInstance().send("25&");
        return;
      }
      Card last = new Card(msg.getString("new"));
      CardGroup.insertCard(handCards, last);
      setPendingCard(msg, last);
    }
    setFocus(1, GameBase.currentTurn);
    GameBase.countdown = playTimeLimit;
    GameBase.repaint();
  }

  /**
   * Handles 515. The claimed discard leaves the pile and becomes a three-card group; the claiming
   * seat takes two copies from its hand. There is no draw, so cardsLeft stays the same and the
   * last hand tile is marked pending as the tile to play from.
   */
  private final void onPengResult(Message msg)
  {
    GameBase.currentTurn = Integer.parseInt(msg.getString("idx"));
    String cardStr = msg.getString("card");
    Display.setMode(0);

    Card c = new Card(cardStr);
    discardCards.removeElementAt(discardCards.size() - 1);
    resetSelection();
    Vector vq = new Vector();
    for (int i = 0; i < 3; i++) {
      vq.addElement(c);
    }
    CardGroup grp = new CardGroup(vq);
    shownGroups[GameBase.currentTurn].addElement(grp);
    if (GameBase.currentTurn == GameBase.mySeat) {
      for (int i = 0; i < 2; i++) {
        handCards.removeElement(c);
      }
      Card last = (Card)handCards.elementAt(handCards.size() - 1);
      setPendingCard(msg, last);
    }
    setFocus(2, GameBase.currentTurn);
    GameBase.countdown = playTimeLimit;
    GameBase.repaint();
  }

  /**
   * Handles 516. It builds the run around the claimed discard c from chowType: 0 puts c first with
   * c.next() and c.skipForward(2), 1 puts c in the middle between c.prev() and c.next(), 2 puts c
   * last after c.skipBack(2) and c.prev(). The claiming seat loses the two tiles a and b that are
   * not the discard.
   */
  private final void onChowResult(Message msg)
  {
    GameBase.currentTurn = Integer.parseInt(msg.getString("idx"));
    int chowType = Integer.parseInt(msg.getString("typeidx"));
    String cardStr = msg.getString("card");
    Display.setMode(0);

    Card c = new Card(cardStr);
    discardCards.removeElementAt(discardCards.size() - 1);
    resetSelection();
    Vector vq = new Vector();
    Card a = null;
    Card b = null;
    switch (chowType)
    {
    case 0:
      vq.addElement(c);
      a = c.next();
      b = c.skipForward(2);
      vq.addElement(a);
      vq.addElement(b);
      break;
    case 1:
      a = c.prev();
      b = c.next();
      vq.addElement(a);
      vq.addElement(c);
      vq.addElement(b);
      break;
    case 2:
      a = c.skipBack(2);
      vq.addElement(a);
      b = c.prev();
      vq.addElement(b);
      vq.addElement(c);
    }

    CardGroup grp = new CardGroup(vq);
    shownGroups[GameBase.currentTurn].addElement(grp);

    if (GameBase.currentTurn == GameBase.mySeat) {
      handCards.removeElement(a);
      handCards.removeElement(b);
      Card last = (Card)handCards.elementAt(handCards.size() - 1);
      setPendingCard(msg, last);
    }
    setFocus(3, GameBase.currentTurn);
    GameBase.countdown = playTimeLimit;
    GameBase.repaint();
  }

  /**
   * Looks for a concealed quad first and only then for a tile that extends an exposed group. If
   * either is found it opens the main bar with slot 1 alone enabled among slots 1-3. Slot 0 is
   * left as checkHu set it, but the cursor moves to slot 1 even when hu is also offered.
   */
  private final void showActionMenu(Message msg, Card newCard) {
    boolean found = false;
    Card quad = CardGroup.findQuad(handCards);
    if (quad != null) {
      lastCardText = quad.code();
      lastCardSource = 0;
      found = true;
    }
    if (!found) {
      Card play = CardGroup.findPlayable(handCards, shownGroups[GameBase.mySeat], null, newCard);
      if (play != null) {
        lastCardText = play.code();
        lastCardSource = 1;
        found = true;
      }
    }
    if (found) {
      actionOpen = true;
      actionMenu = 0;
      actionCursor = 1;
      for (int i = 1; i < actionEnabled.length; i++)
        actionEnabled[i] = (i == 1);
    }
  }

  /**
   * Handles 514 replies: the turn passes to idx and that seat draws from the wall, so cardsLeft
   * drops; only this seat's own draw is shown as a new pending tile.
   */
  private final void onPassReply(Message msg)
  {
    cardsLeft -= 1;
    GameBase.currentTurn = Integer.parseInt(msg.getString("idx"));
    resetSelection();
    if (GameBase.currentTurn == GameBase.mySeat)
    {
      // Same hand-size check as in onKongFromHand.
      if ((msg.getInt("vcard") > 0) && (msg.getInt("vcard") != handCards.size()))
      {
        Display.getInstance().send("25&");
        return;
      }
      Card c = new Card(msg.getString("new"));
      CardGroup.insertCard(handCards, c);
      setPendingCard(msg, c);
    }

    GameBase.countdown = playTimeLimit;
    GameBase.repaint();
  }

  /**
   * Starts a round from the deal message. The dealer gets 14 tiles and every other seat 13, all
   * inserted in sorted order; with four players the wall starts at 83. When this client is the
   * dealer, the last tile in sorted order becomes the pending tile. The state then moves to 102
   * and the countdown starts.
   */
  protected final void startGame(Message msg)
  {
    clearRound();
    cardsLeft = (136 - (GameBase.playerCount - 1) * 13 - 14);
    playTimeLimit = Integer.parseInt(msg.getString("ChuPaiMaxDelay"));
    dealerSeat = Integer.parseInt(msg.getString("zhuang"));
    GameBase.currentTurn = dealerSeat;
    GameBase.mySeat = msg.getInt("myTurn");
    int stage = Integer.parseInt(msg.getString("curstageno"));
    String cardStr = msg.getString("card");
    int count = GameBase.mySeat == dealerSeat ? 14 : 13;
    String[] strs = new String[count];
    splitCards(cardStr, strs, count);
    handCards.removeAllElements();
    for (int i = 0; i < count; i++) {
      CardGroup.insertCard(handCards, new Card(strs[i]));
    }
    if (GameBase.currentTurn == GameBase.mySeat) {
      setPendingCard(msg, (Card)handCards.elementAt(handCards.size() - 1));
    }
    GameBase.gameState = 102;
    GameBase.countdown = playTimeLimit;
    GameBase.repaint();
  }

  /**
   * One-character relative name for a seat, used before the turn text. With four players the
   * next-seat and previous-seat checks run after the parity check and override it; a seat matching
   * none of them gets an empty label. With any other count every other seat gets the same label.
   */
  private final String seatLabel(int seat) {
    String label = "";
    if (seat == GameBase.mySeat) {
      label = "本";
    } else if (GameBase.playerCount == 4) {
      if ((seat % 2 == GameBase.mySeat % 2) && (seat != GameBase.mySeat)) label = "对";
      if (GameBase.nextSeat(GameBase.mySeat) == seat) label = "下";
      if (GameBase.nextSeat(seat) == GameBase.mySeat) label = "上";
    } else if (seat != GameBase.mySeat) {
      label = "对";
    }
    return label;
  }

  /**
   * Cell x for tile i of the seat at relation rel. Rel 0 (own hand, baseW cells) and rel 2 (top,
   * cellW cells) fill two rows: six cells, then a second row moved one cell right. Example with
   * Display.width 176 and baseW 13: cell 0 is at 46 and cell 6 at 39. Rel 1 with four players and
   * rel 3 use two columns at the right and left edges, the inner one for cells 0-4.
   */
  private final int cellX(int rel, int i) {
    if ((rel == 1) && (GameBase.playerCount == 4)) {
      if (i < 5) {
        return Display.width - 2 * cellW - 1;
      }
      return Display.width - cellW - 1;
    }
    if ((rel != 2) && ((rel != 1) || (GameBase.playerCount != 2)))
    {
      if (rel == 3) {
        if (i < 5) {
          return cellW + 1;
        }
        return 1;
      }if (i < 6) {
        return (Display.width - 6 * baseW) / 2 - 3 + i * baseW;
      }
      // The second row is centred on a width of nine cells and starts at offset 1, so up to eight
      // more tiles fit.
      return (Display.width - 9 * baseW) / 2 - 3 + (i - 6 + 1) * baseW;
    }if (i < 6) {
      return (Display.width - 6 * cellW) / 2 + i * cellW;
    }
    return (Display.width - 9 * cellW) / 2 + (i - 6 + 1) * cellW;
  }

  /**
   * Cell y: own hand cells 0-5 sit in the upper row and the rest in the lower row, which makes
   * page 0 the upper row and page 1 the lower. Side columns step down by cellW, the inner column
   * starting two cells from the top. The top seat's first six sit one row below its remaining
   * cells.
   */
  private final int cellY(int rel, int i)
  {
    if ((rel != 2) && ((rel != 1) || (GameBase.playerCount != 2))) {
      if (rel == 0) {
        if (i < 6) {
          return Display.height - 2 * baseH - 3;
        }
        return Display.height - baseH - 1;
      }
      if (i < 5) {
        return 1 + (2 + i) * cellW;
      }
      return (1 + i - 5) * cellW + 3;
    }
    if (i < 6) {
      return cellH + 1;
    }
    return 1;
  }

  /**
   * Draws every other seat in play order from mySeat+1, with rel 1, 2, 3. Hidden tiles count (4 -
   * groups)*3 + 1, plus one on that seat's turn: one group and not its turn gives 10. Each group
   * then takes the next three cells. Hidden tiles are drawn as backs, so the hand card passed in
   * only has to be non-null.
   */
  private final void drawOpponents(Graphics g)
  {
    int rel = 1;
    int seat = (GameBase.mySeat + 1) % GameBase.playerCount;
    try {
      while (seat != GameBase.mySeat) {
        int tilesWithGap = (4 - shownGroups[seat].size()) * 3 + (GameBase.currentTurn == seat ? 2 : 1);
        for (int i = 0; i < tilesWithGap; i++) {
          Card c = (Card)handCards.elementAt(0);
          drawCard(c, g, cellX(rel, i), cellY(rel, i), true, false, false);
        }
        for (int i = 0; i < shownGroups[seat].size(); i++) {
          CardGroup grp = (CardGroup)shownGroups[seat].elementAt(i);
          drawGroup(g, grp, rel, tilesWithGap);
          tilesWithGap += 3;
        }
        seat = (seat + 1) % GameBase.playerCount;
        rel++;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // limits count to the number of ';'-separated entries in str
  private static int boundedCount(String str, int count) {
    if ((count <= 0) || (str == null)) {
      return 0;
    }
    int items = 1;
    for (int p = str.indexOf(';'); p != -1; p = str.indexOf(';', p + 1)) {
      items++;
    }
    return count < items ? count : items;
  }

  // splits a ';'-separated list into the first count entries of arr
  final void splitCards(String str, String[] arr, int count) {
    int from = 0;
    int to = 0;
    for (int i = 0; i < count; i++) {
      to = str.indexOf(';', from);
      arr[i] = to == -1 ? new String(str.substring(from)) : 
        new String(str.substring(from, to));
      from = to + 1;
    }
  }

  /**
   * The order matters: old picked marks go first, the cursor moves to the new last cell, and
   * checkHu runs before showActionMenu. A kong found afterwards can therefore move the cursor to
   * slot 1 while slot 0 stays enabled.
   */
  final void setPendingCard(Message msg, Card c) {
    clearPending();
    c.picked = true;
    pendingCard = c;
    resetPageCursor();
    checkHu(msg);
    showActionMenu(msg, c);
  }

  /**
   * Puts the cursor on the last hand tile. handCards.size() includes the picked tile, so with 14
   * tiles this is page 1 position 7, flat 13, which is the pending tile's cell.
   */
  private final void resetPageCursor() {
    pageIndex = (pageCount() - 1);
    if (pageIndex < 0)
      pageIndex = 0;
    cursorIndex = (cardsOnPage() - 1);
  }

  private final void clearPending() {
    for (int i = 0; i < handCards.size(); i++) {
      Card c = (Card)handCards.elementAt(i);
      c.picked = false;
    }
    pendingCard = null;
  }

  /**
   * Works out which hand tiles drawHand raises while the bar is open. Kong slot: tiles with
   * lastCardText's code on this client's own turn, otherwise tiles equal to selectedCard. Peng
   * slot: the first two equal tiles. Chi types 0-2 raise the two run partners that onChowResult
   * would remove. indexOf and lastIndexOf raise one copy each when duplicates are held. Flags are
   * not cleared while the bar is closed, and drawHand then ignores them.
   */
  private final void markSelectable() {
    if (!actionOpen) {
      return;
    }
    int count = 0;
    for (int i = 0; i < handCards.size(); i++) {
      Card c = (Card)handCards.elementAt(i);
      c.selectable = false;
      if (actionMenu == 0) {
        if (actionCursor == 1) {
          if (GameBase.currentTurn == GameBase.mySeat) {
            if (c.code().equals(lastCardText)) {
              c.selectable = true;
            }
          } else if (c.equals(selectedCard)) {
            c.selectable = true;
          }
        } else if ((actionCursor == 2) && (c.equals(selectedCard)) && (count < 2)) {
          c.selectable = true;
          count++;
        }
      } else if (actionCursor == 0) {
        Card a = selectedCard.next();
        Card b = selectedCard.skipForward(2);
        if (i == handCards.indexOf(a)) {
          c.selectable = true;
        }
        if (i == handCards.indexOf(b))
          c.selectable = true;
      }
      else if (actionCursor == 1) {
        Card a = selectedCard.prev();
        Card b = selectedCard.next();
        if (i == handCards.lastIndexOf(a)) {
          c.selectable = true;
        }
        if (i == handCards.indexOf(b))
          c.selectable = true;
      }
      else if (actionCursor == 2) {
        Card a = selectedCard.prev();
        Card b = selectedCard.skipBack(2);
        if (i == handCards.lastIndexOf(a)) {
          c.selectable = true;
        }
        if (i == handCards.lastIndexOf(b))
          c.selectable = true;
      }
    }
  }

  /**
   * Draws a seat's avatar, optional star and toast box where that seat sits: own seat bottom
   * centre with the box above, next seat at the right edge, opposite seat (or the only other seat
   * with two players) at the top, previous seat at the left edge. Nothing is drawn for a negative
   * seat or a seat without a player id. The box is as wide as the widest line plus 4 and as tall
   * as lines times font height plus 4.
   */
  public final void drawSeatLabel(Graphics g, int seat)
  {
    if (seat < 0) {
      return;
    }
    try {
      if ((GameBase.playerIds == null) || (GameBase.playerIds.length <= seat) || 
        (GameBase.playerIds[seat] < 0)) {
        return;
      }
    } catch (Exception e) {
      return;
    }
    int ix = 0;
    int iy = 0;
    int bx = 0;
    int by = 0;
    int starX = 0;
    int starY = 0;
    int bandW = 0;
    int bandH = 0;
    if (GameBase.messageLines > 0) {
      int maxW = g.getFont().stringWidth(GameBase.messageLine1);
      if (GameBase.messageLine2 != null)
        maxW = Math.max(g.getFont().stringWidth(GameBase.messageLine2), maxW);
      if (GameBase.messageLine3 != null)
        maxW = Math.max(g.getFont().stringWidth(GameBase.messageLine3), maxW);
      bandW = maxW + 4;
      bandH = g.getFont().getHeight() * GameBase.messageLines + 4;
    }
    if (seat == GameBase.mySeat) {
      ix = (Display.width - GameBase.avatarImageWidth / 8) / 2;
      iy = Display.height - GameBase.avatarHeight - 2;
      bx = (Display.width - bandW) / 2;
      by = iy - bandH;
      starX = (Display.width - starW) / 2;
      starY = iy - starH - 2;
    } else if ((GameBase.playerCount == 4) && 
      (seat == (GameBase.mySeat + 1) % GameBase.playerCount)) {
      ix = Display.width - GameBase.avatarImageWidth / 8;
      iy = (Display.height - GameBase.avatarHeight) / 2;
      bx = ix - bandW - 2;
      by = iy;
      starX = ix - starW - 2;
      starY = (Display.height - starH) / 2;
    } else if ((GameBase.playerCount == 2) || 
      (seat == (GameBase.mySeat + 2) % GameBase.playerCount)) {
      ix = (Display.width - GameBase.avatarImageWidth / 8) / 2;
      iy = 0;
      bx = (Display.width - bandW) / 2;
      by = iy + GameBase.avatarHeight + 2;
      starX = (Display.width - starW) / 2;
      starY = by;
    } else if (seat == (GameBase.mySeat - 1 + GameBase.playerCount) % 
      GameBase.playerCount) {
      ix = 0;
      iy = (Display.height - GameBase.avatarHeight) / 2;
      bx = ix + GameBase.avatarImageWidth / 
        8 + 2;
      by = iy;
      starX = GameBase.avatarImageWidth / 8 + 2;
      starY = (Display.height - starH) / 2;
    }
    GameBase.drawAvatar(g, seat, ix, iy);
    // The star needs a positive game state and a frame; with messageLines 0, as setFocus sets it,
    // only the avatar and star are drawn.
    if ((GameBase.gameState > 0) && (starFrame >= 0)) {
      GameBase.drawSprite(g, starImage, starX, starY, 4, 1, starFrame, 0);
    }
    if (GameBase.messageLines <= 0) {
      return;
    }
    GameBase.drawBox(g, bx, by, bandW, bandH);
    g.setColor(0);
    int ty = by + 2;
    int tx = bx + 2;
    if ((GameBase.messageLines > 0) && (GameBase.messageLine1 != null)) {
      g.drawString(GameBase.messageLine1, tx, ty, 20);
      ty += g.getFont().getHeight();
    }
    if ((GameBase.messageLines > 1) && (GameBase.messageLine2 != null)) {
      g.drawString(GameBase.messageLine2, tx, ty, 20);
      ty += g.getFont().getHeight();
    }
    if ((GameBase.messageLines > 2) && (GameBase.messageLine3 != null))
      g.drawString(GameBase.messageLine3, tx, ty, 20);
  }

  /**
   * Puts the dealer mark on the dealer's side of the screen: nothing when this client deals, right
   * edge for the next seat, left edge for the previous seat, and top-left corner for the opposite
   * seat or with two players.
   */
  final void drawDealerMark(Graphics g) {
    int x = 0;
    int y = 0;
    if (dealerSeat == GameBase.mySeat) {
      return;
    }
    if ((GameBase.playerCount != 2) && (
      (dealerSeat % 2 != GameBase.mySeat % 2) || (dealerSeat == GameBase.mySeat)))
    {
      if (GameBase.nextSeat(GameBase.mySeat) == dealerSeat) {
        x = Display.width - 12;
        y = Display.height / 2;
      } else if (GameBase.nextSeat(dealerSeat) == GameBase.mySeat) {
        x = 12;
        y = Display.height / 2;
      }
    } else {
      x = 1;
      y = 1;
    }
    g.setColor(0, 0, 0);
    g.drawString("东", x, y, 20);
  }

  /**
   * Draw order puts the action bar above hand and discards. Anchor 36 is BOTTOM|LEFT and 33 is
   * BOTTOM|HCENTER in MIDP Graphics. The status line reads as this client's prompt in red or the
   * current seat's label in black, with the countdown added when it is above zero.
   */
  private final void drawTable(Graphics g) {
    g.setColor(255, 0, 0);
    int y = Display.height - 1;
    if (Display.touchEnabled) {
      y = GameBase.softKeyY - 1;
    }
    g.drawString(seatDirection(), 1, y, 36);
    drawDealerMark(g);
    drawHand(g);
    drawDiscards(g);
    if (actionOpen) {
      drawActions(g);
    }
    if ((Display.touchEnabled) && (GameBase.currentTurn == GameBase.mySeat) && (!actionOpen))
    {
      g.drawImage(playImage, playImageX, playImageY, 20);
    }
    if (Display.touchEnabled) {
      g.drawImage(GameBase.softKeyImage, GameBase.softKeyX, GameBase.softKeyY, 20);
    }
    String label = ""; String name = seatLabel(GameBase.currentTurn);
    if (GameBase.currentTurn == GameBase.mySeat) {
      g.setColor(255, 0, 0);
      label = "请出牌!";
    } else {
      g.setColor(0, 0, 0);
      if ((GameBase.currentTurn <= -1) || (name == null) || (name.length() <= 0))
        label = "请等待....";
      else
        label = name + "家出牌....";
    }
    if (GameBase.countdown > 0) {
      label = label + "(" + String.valueOf(GameBase.countdown) + ")";
    }
    g.drawString(label, Display.width / 2, infoY - 3, 33);
  }

  /**
   * markSelectable runs first so the raised flags match this frame. A tile is lifted 3 pixels when
   * it is under the cursor with the bar closed, or when it is selectable with the bar open.
   * Exposed groups follow the pending tile, three cells each.
   */
  private final void drawHand(Graphics g) {
    int n = 0;
    markSelectable();
    for (int i = 0; i < handCards.size(); i++) {
      int x = cellX(0, n);
      int y = cellY(0, n);
      Card c = (Card)handCards.elementAt(i);
      if (!c.picked) {
        if (!actionOpen) {
          if (n == pageIndex * 6 + cursorIndex)
            y -= 3;
        }
        else if (c.selectable) {
          y -= 3;
        }
        drawCard(c, g, x, y, true, true, true);
        n++;
      }
    }
    if (pendingCard != null) {
      int x = cellX(0, n);
      int y = cellY(0, n);
      x += 2;
      if (!actionOpen) {
        if (n == pageIndex * 6 + cursorIndex)
          y -= 3;
      }
      else if (pendingCard.selectable) {
        y -= 3;
      }
      drawCard(pendingCard, g, x, y, true, true, true);
      n++;
    }
    for (int i = 0; i < shownGroups[GameBase.mySeat].size(); i++) {
      CardGroup grp = (CardGroup)shownGroups[GameBase.mySeat].elementAt(i);
      drawGroup(g, grp, 0, n);
      n += 3;
    }
  }

  /**
   * Tiles come from the large set when largeSet is true. Standing front: image 34 with the face
   * inset 1 pixel and bottom-aligned inside it. Standing back: image 35. Lying: image 36 with the
   * face at x+1, or image 37 for a back. Anchor 20 is TOP|LEFT.
   */
  public final void drawCard(Card c, Graphics g, int x, int y, boolean standing, boolean front, boolean largeSet)
  {
    if (c == null) {
      return;
    }
    Image[] imgs = tileImages;
    if (largeSet) {
      imgs = tileImagesAlt;
    }
    if (standing) {
      if (front) {
        g.drawImage(imgs[34], x, y, 20);
        Image img = getCardImage(c, largeSet);
        g.drawImage(img, x + 1, y + imgs[34].getHeight() - imgs[0].getHeight() - 1, 20);
      } else {
        g.drawImage(imgs[35], x, y, 20);
      }
    } else if (front) {
      g.drawImage(imgs[36], x, y, 20);
      Image img = getCardImage(c, largeSet);
      g.drawImage(img, x + 1, y, 20);
    } else {
      g.drawImage(imgs[37], x, y, 20);
    }
  }

  /**
   * Own groups (rel 0) use the large images. A chi draws its three distinct cards; peng and kong
   * repeat the first card.
   */
  private final void drawGroup(Graphics g, CardGroup grp, int rel, int firstCell) {
    if (grp == null) return;
    boolean largeSet = rel == 0;
    if ((grp.isKong()) || (grp.isPung()) || (grp.isChow())) {
      Card c = grp.cardAt(0);
      for (int i = 0; i < 3; i++) {
        if ((i > 0) && (grp.isChow())) {
          c = grp.cardAt(i);
        }
        int x = cellX(rel, firstCell + i) + 1;
        int y = cellY(rel, firstCell + i) + 1;
        // Kongs not restored with state -1 show backs with only the middle tile face up; all
        // others show three faces. Only three cells are drawn, even for four-card groups.
        if ((grp.isKong()) && (grp.state != -1)) {
          drawCard(c, g, x, y, false, false, largeSet);
          if (i == 1) {
            drawCard(c, g, x, y, false, true, largeSet);
          }
        } else {
          drawCard(c, g, x, y, false, true, largeSet);
        }
      }
    }
  }

  private final void drawDiscards(Graphics g) {
    int skip = 0;
    // Once discards overflow discardCols*discardRows cells, whole rows are dropped from the front so
    // the columns stay aligned. With 5x3 cells and 17 discards, rest is 2 and skip is 2+3=5, so 12
    // are drawn. When rest is already a multiple of discardCols, one more full row is skipped: 20
    // discards give skip 10.
    if (discardCards.size() > discardCols * discardRows) {
      int rest = discardCards.size() - discardCols * discardRows;
      skip = rest + 
        (discardCols - rest % discardCols);
    }
    for (int i = skip; i < discardCards.size(); i++) {
      int x = 8 + (2 + (i - skip) % discardCols) * cellW;
      int y = 8 + (2 + (i - skip) / discardCols) * cellH;
      Card c = (Card)discardCards.elementAt(i);
      drawCard(c, g, x, y, false, true, false);
    }
  }

  /**
   * The main bar shows icons 0-3 enabled or disabled plus the slot-4 icon, always in its enabled
   * form. The chi bar draws icon 2-i in column i and reuses the slot-4 icon for back. The arrow is
   * centred above the cursor slot.
   */
  private final void drawActions(Graphics g) {
    if (actionMenu == 0) {
      for (int i = 0; i < 4; i++) {
        g.drawImage(actionEnabled[i] ? actionIcons[0][i] : actionIcons[2][i], i * actionIconW + actionBarX, actionBarY, 20);
      }
      g.drawImage(actionIcons[0][4], 4 * actionIconW + actionBarX, actionBarY, 20);
      g.drawImage(arrowImage, actionCursor * actionIconW + actionBarX + (actionIconW - arrowImage.getWidth()) / 2, actionBarY - arrowImage.getHeight(), 20);
    }
    else
    {
      for (int i = 0; i < 3; i++) {
        g.drawImage(chiEnabled[i] ? actionIcons[1][2 - i] : actionIcons[3][2 - i], i * actionIconW + chiBarX, actionBarY, 20);
      }
      g.drawImage(actionIcons[0][4], 3 * actionIconW + chiBarX, actionBarY, 20);
      g.drawImage(arrowImage, actionCursor * actionIconW + chiBarX + (actionIconW - arrowImage.getWidth()) / 2, actionBarY - arrowImage.getHeight(), 20);
    }
  }

  /**
   * Cuts both face atlases as 9-by-4 grids in row-major order, so face i sits at column i%9, row
   * i/9; face 30 is at column 3, row 3. Cell sizes, the bar position and the discard grid are all
   * worked out here, so layout depends on this running first. Example for the grid: width 176 and
   * cellW 13 give (166/13) - 5 = 7 columns.
   */
  private final void loadImages() {
    imagesLoaded = true;
    Image atlas = Display.loadImage(GameBase.resourcePath + "s.png");
    tileW = (atlas.getWidth() / 9);
    tileH = (atlas.getHeight() / 4);
    cellW = (tileW + 2);
    cellH = (tileH + 1);
    for (int i = 0; i < 34; i++) {
      Image img = Image.createImage(tileW, tileH);
      img.getGraphics().drawImage(atlas, -1 * (i % 9 * tileW), -1 * (i / 9 * tileH), 20);
      tileImages[i] = img;
    }
    atlas = Display.loadImage(GameBase.resourcePath + "b.png");
    tileAltW = (atlas.getWidth() / 9);
    tileAltH = (atlas.getHeight() / 4);
    for (int i = 0; i < 34; i++) {
      Image img = Image.createImage(tileAltW, tileAltH);
      img.getGraphics().drawImage(atlas, -1 * (i % 9 * tileAltW), -1 * (i / 9 * tileAltH), 20);
      tileImagesAlt[i] = img;
    }
    Image back = Display.loadImage(GameBase.resourcePath + "zf.png");
    tileImages[34] = Image.createImage(back.getWidth() / 2, back.getHeight());
    tileImages[34].getGraphics().drawImage(back, 0, 0, 20);
    tileImages[35] = Image.createImage(back.getWidth() / 2, back.getHeight());
    tileImages[35].getGraphics().drawImage(back, -back.getWidth() / 2, 0, 20);
    tileImages[36] = tileImages[34];
    tileImages[37] = tileImages[35];
    Image atlas2 = Display.loadImage(GameBase.resourcePath + "base.png");
    int bw = atlas2.getWidth() / 4;
    int bh = atlas2.getHeight();
    baseW = bw;
    baseH = bh;
    for (int i = 0; i < 4; i++) {
      Image img = Image.createImage(bw, bh);
      img.getGraphics().drawImage(atlas2, -1 * (i % 4 * bw), -1 * (i / 4 * bh), 20);
      tileImagesAlt[34 + i] = img;
    }
    Image toolbar = Display.loadImage(GameBase.resourcePath + "action.png");
    actionIconW = (toolbar.getWidth() / 16);
    actionIconH = toolbar.getHeight();
    actionBarY = (Display.height - 2 * actionIconH) / 2;
    actionBarX = (Display.width - 5 * actionIconW) / 2;
    chiBarX = (Display.width - 4 * actionIconW) / 2;
    // action.png holds 16 equal frames in one row, given out to the icon rows in order.
    Image[] tmp = new Image[16];
    int ti = 0;
    int i = 0;
    do {
      tmp[i] = Image.createImage(actionIconW, actionIconH);
      tmp[i].getGraphics().drawImage(toolbar, -actionIconW * i, 0, 20);
      i++; } while (i < 16);
    // icon rows: 5 enabled actions, 3 enabled chi types, 5 disabled actions, 3 disabled chi types
    int[] counts = { 0, 5, 8, 13, 16 };
    for (int row = 0; row < 4; row++)
      for (int j = 0; j < counts[(row + 1)] - counts[row]; j++)
      {
        actionIcons[row][j] = tmp[ti];
        ti++;
      }
    arrowImage = Display.loadImage(GameBase.resourcePath + "arrow.png");

    starImage = Display.loadImage(GameBase.resourcePath + "starx.png");
    starW = (starImage.getWidth() / 4);
    starH = starImage.getHeight();

    if (Display.touchEnabled) {
      playImage = Display.loadImage(GameBase.resourcePath + "play.png");
      playImageW = playImage.getWidth();
      playImageH = playImage.getHeight();
      playImageX = (Display.width / 2 - playImageW / 2);
      playImageY = (actionBarY + actionIconH + 3);
    }

    // cellY(0,0) uses baseH, so this must run after base.png is loaded; the value is height -
    // 2*baseH - 3.
    infoY = cellY(0, 0);

    discardCols = ((Display.width - 10) / cellW - 5);
    if (discardCols < 2) {
      discardCols = 2;
    }
    // Rows use cellW as the step, the same vertical step as the side columns in cellY.
    discardRows = ((infoY - 10) / cellW - 3);
    if (discardRows < 1) {
      discardRows = 1;
    }
  }

  /**
   * Shows the star on a seat through a toast with no text lines, so it also lasts three ticks.
   */
  private final void setFocus(int frame, int seat)
  {
    starFrame = frame;
    showToast(seat, 0, null, null, null);
    GameBase.repaint();
  }

  /**
   * Steps the cursor, wrapping, until it reaches an enabled slot or the always-available last slot
   * (4 in the main bar, 3 in the chi bar), so the loop always ends. Example: main bar with only
   * slot 2 enabled, cursor 2, dir +1: slot 3 is skipped and the cursor stops at 4.
   */
  private final void moveAction(int dir) {
    if (actionMenu == 0)
      while (true) {
        actionCursor += dir;
        if (actionCursor >= 5) actionCursor = 0;
        if (actionCursor < 0) actionCursor = 4;
        if (actionCursor == 4) return;
        if (actionEnabled[actionCursor])
          return;
      }
    while (true) {
      actionCursor += dir;
      if (actionCursor >= 4) actionCursor = 0;
      if (actionCursor < 0) actionCursor = 3;
      if (actionCursor == 3) {
        return;
      }
      if (chiEnabled[actionCursor])
        return;
    }
  }

  /**
   * Win summary: heading, fan total and one line per fan entry from the top, then the winner's
   * tiles in rows of eight above the last text line. 14 tiles give two rows.
   */
  final void onHuReveal(Graphics g) {
    g.setColor(255, 255, 255);
    GameBase.drawText(g, seatLabel(huSeat) + "家胡", Display.width / 2, 1, 17);
    int ty = 1 + g.getFont().getHeight();
    g.drawString("总番值:" + totalFan, 1, ty, 20);
    int i = 0;
    while (i < fanLines.length) {
      ty += g.getFont().getHeight();
      g.drawString(fanLines[i], 1, ty, 20);

      i++;
    }

    int oy = Display.height - g.getFont().getHeight();
    int rows = huCards.size() / 8;
    if (huCards.size() % 8 > 0)
      rows++;
    oy -= rows * baseH;
    i = 0;
    while (i < huCards.size()) {
      drawCard((Card)huCards.elementAt(i), g, 1 + i % 8 * baseW, oy + i / 8 * baseH, true, true, true);

      i++;
    }

    GameBase.drawText(g, "任意键继续...", Display.width / 2, Display.height - 1, 33);
  }

  final void drawDrawScreen(Graphics g)
  {
    g.setColor(255, 255, 255);
    g.drawString("流 局", Display.width / 2, Display.height / 2, 17);
  }

  /**
   * The status box's bottom lines up with the bottom of the action bar row; every seat's avatar is
   * drawn below it.
   */
  final void drawTopBar(Graphics g) {
    int btnw = g.getFont().stringWidth(GameBase.statusText) + 4;
    int btnh = g.getFont().getHeight() + 4;
    int boxX = (Display.width - btnw) / 2;
    int boxY = actionBarY + actionIconH - btnh;
    GameBase.drawBox(g, boxX, boxY, btnw, btnh);
    g.setColor(0);
    g.drawString(GameBase.statusText, boxX + 2, boxY + 2, 20);
    if (Display.touchEnabled) {
      g.drawImage(GameBase.softKeyImage, GameBase.softKeyX, GameBase.softKeyY, 20);
    }
    int seat = 0;
    while (seat < GameBase.playerCount) {
      drawSeatLabel(g, seat);

      seat++;
    }
  }

  /**
   * Outlines the play area inside the side columns and above the local hand's upper row.
   */
  final void drawFrame(Graphics g)
  {
    int startX = cellW * 2 + 4;
    int startY = cellH * 2 + 4;
    int endX = Display.width - 2 * cellW - 3;
    int endY = Display.height - 2 * baseH - 3 - 5;
    g.setColor(255, 255, 0);
    g.drawRoundRect(startX, startY, endX - startX, endY - startY, 3, 3);
  }

  /**
   * In state 102 opponents are drawn before the table and the toast last, so the toast sits on
   * top.
   */
  public final void paint(Graphics g)
  {
    g.setColor(2716939);
    g.fillRect(0, 0, Display.width, Display.height);
    if (GameBase.gameState == -2) {
      drawFrame(g);
      drawTopBar(g);
    } else if (GameBase.gameState == -103) {
      onHuReveal(g);
    } else if (GameBase.gameState == -104) {
      drawDrawScreen(g);
    }
    else if (GameBase.gameState == 102) {
      drawFrame(g);
      drawOpponents(g);
      drawTable(g);
      drawFocusStar(g);
    }
  }

  /**
   * Draws the toast seat only while messageType is still counting down.
   */
  final void drawFocusStar(Graphics g)
  {
    if (GameBase.gameState <= 0) {
      return;
    }
    if (GameBase.messageSeat < 0) {
      return;
    }
    if (GameBase.messageType <= 0) {
      return;
    }
    drawSeatLabel(g, GameBase.messageSeat);
  }

  /**
   * messageType 3 is the number of ticks onTick lets the toast stay.
   */
  public final void showToast(int seat, int lines, String line1, String line2, String line3)
  {
    GameBase.messageLines = lines;
    GameBase.messageLine1 = line1;
    GameBase.messageLine2 = line2;
    GameBase.messageLine3 = line3;
    GameBase.messageSeat = seat;
    GameBase.messageType = 3;
    GameBase.repaint();
  }

  /**
   * Any key clears the toast first. With the bar closed, UP and DOWN switch pages with wrap and
   * clamp the cursor, and LEFT and RIGHT wrap within the page; with it open, UP and DOWN do
   * nothing. Example: page 1 of 8 tiles with cursor 7, then UP gives page 0 with cursor clamped to
   * 5.
   */
  public final void onKey(int keyCode, int action) {
    GameBase.messageSeat = -1;
    GameBase.messageType = 0;
    GameBase.messageLines = 0;
    switch (action) {
    case Canvas.UP:
      if (!actionOpen) {
        pageIndex -= 1;
        if (pageIndex < 0)
          pageIndex = (pageCount() - 1);
        if (pageIndex < 0) {
          pageIndex = 0;
        }
        if (cursorIndex > cardsOnPage() - 1)
          cursorIndex = (cardsOnPage() - 1);
        GameBase.repaint();
        return;
      }
      break;
    case Canvas.DOWN:
      if (!actionOpen) {
        pageIndex += 1;
        if (pageIndex >= pageCount())
          pageIndex = 0;
        if (cursorIndex > cardsOnPage() - 1)
          cursorIndex = (cardsOnPage() - 1);
        GameBase.repaint();
        return;
      }
      break;
    case Canvas.RIGHT:
      if (actionOpen) {
        moveAction(1);
      } else {
        cursorIndex += 1;
        if (cursorIndex >= cardsOnPage())
          cursorIndex = 0;
      }
      GameBase.repaint();
      return;
    case Canvas.LEFT:
      if (actionOpen) {
        moveAction(-1);
      } else {
        cursorIndex -= 1;
        if (cursorIndex < 0)
          cursorIndex = (cardsOnPage() - 1);
      }
      GameBase.repaint();
      return;
    case Canvas.FIRE:
      confirmAction(); return;
    }
  }

  /**
   * With the bar open, confirm runs the slot under the arrow; otherwise it discards the cursor
   * tile.
   */
  private final void confirmAction() {
    if (actionOpen) {
      if (actionMenu == 0)
        runAction(actionCursor);
      else
        runSubAction(actionCursor);
    }
    else
      sendDiscard();
  }

  /**
   * Sends 519 with paosite -1 on this client's own turn, otherwise with the seat in currentTurn.
   * countdown and currentTurn then go to -1, which stops the auto-play in onTick.
   */
  private final void sendPaoSite()
  {
    GameBase.countdown = -1;
    resetSelection();
    StringBuffer sb = new StringBuffer();
    sb.append(519);
    sb.append("&paosite=");
    if (GameBase.currentTurn == GameBase.mySeat)
      sb.append("-1");
    else {
      sb.append(GameBase.currentTurn);
    }
    Display.getInstance().send(sb.toString());
    GameBase.currentTurn = -1;
    GameBase.repaint();
  }

  /**
   * Slot 1 is a kong from the hand on this client's own turn and a claimed kong otherwise. Slot 3
   * opens the chi bar on its back slot and steps left to the nearest enabled type; with only type
   * 0 enabled, the arrow lands on 0.
   */
  private final void runAction(int i) {
    switch (i) {
    case 0:
      sendPaoSite();
      break;
    case 1:
      if (GameBase.currentTurn == GameBase.mySeat) {
        sendKongFromHand(pendingCard);
      }
      else
        sendKong();
      break;
    case 2:
      sendPeng();
      break;
    case 3:
      actionMenu = 1;
      actionCursor = 3;
      moveAction(-1);
      GameBase.repaint();
      break;
    case 4:
      endActionRound();
    }
  }

  /**
   * Types 0-2 send the chi; slot 3 returns to the main bar on its last slot.
   */
  private final void runSubAction(int i) {
    switch (i) {
    case 0:
    case 1:
    case 2:
      sendChi(i);
      break;
    case 3:
      actionMenu = 0;
      actionCursor = 4;
      GameBase.repaint();
    }
  }

  /**
   * Counts every hand tile, picked ones too; six or fewer fit on one page.
   */
  public final int pageCount() {
    if (handCards.size() <= 6) {
      return 1;
    }
    return 2;
  }

  /**
   * Example with 14 tiles: page 0 holds 6 and page 1 holds 8. The parked value pageIndex 100 is
   * treated like page 0.
   */
  public final int cardsOnPage() {
    if ((pageCount() == 2) && (pageIndex == 1)) {
      return handCards.size() - 6;
    }
    return handCards.size() > 6 ? 6 : handCards.size();
  }

  /**
   * Suits 0-2 take nine slots each (suit*9 + rank, so suit 1 rank 4 is slot 13), suit 3 starts at
   * 27 and suit 4 at 31; any other suit gives null.
   */
  public final Image getCardImage(Card c, boolean largeSet) {
    if (c == null) {
      return null;
    }
    Image[] imgs = tileImages;
    if (largeSet) {
      imgs = tileImagesAlt;
    }
    if (c.suit < 3) {
      return imgs[(c.suit * 9 + c.rank)];
    }
    if (c.suit == 3) {
      return imgs[(27 + c.rank)];
    }
    if (c.suit == 4) {
      return imgs[(31 + c.rank)];
    }
    return null;
  }

  /**
   * On either result screen any key leaves for state -4; otherwise keys go to onKey.
   */
  public final void onKeyPress(int keyCode, int action) {
    if ((GameBase.gameState == -103) || (GameBase.gameState == -104)) {
      GameBase.gameState = -4;
      Display.setMode(2);
      GameBase.repaint();
    } else {
      onKey(keyCode, action);
    }
  }

  /**
   * Handles 520: the tile is added to the discards as the claim target, and only hu is offered;
   * with no offer this client passes at once.
   */
  private final void onRecvCard(Message msg) {
    int seat = Integer.parseInt(msg.getString("idx"));
    selectedCard = new Card(msg.getString("card"));
    discardCards.addElement(selectedCard);
    resetSelection();
    checkHu(msg);
    if (!actionOpen) {
      endActionRound();
    }
    GameBase.repaint();
  }

  /**
   * Shows the drawn-game screen after applying the result.
   */
  final void onGameOver(Message msg) {
    GameBase.currentTurn = -1;
    GameBase.applyResult(msg);
    Display.setMode(0);
    GameBase.gameState = -104;
    GameBase.repaint();
  }

  /**
   * Rebuilds the whole table from a 25 reply. The countdown resumes at the limit minus the time
   * already used, and the cursor goes to the last hand tile, with no pending tile. Each seat's
   * groups come from "ShowHands<seat>" as comma-separated groups of ';'-separated tiles with state
   * -1, so drawGroup shows restored kongs face up.
   */
  private final void onMessageRestore(Message msg) {
    cardsLeft = msg.getInt("LeaveCardsCount");
    playTimeLimit = msg.getInt("ChuPaiMaxDelay");
    int stage = msg.getInt("curStageNo");
    dealerSeat = msg.getInt("ZhuangJia_Idx");
    GameBase.gameState = msg.getInt("CurClientState");
    GameBase.currentTurn = msg.getInt("CurwhosTurn");
    int used = msg.getInt("CurwhosTurnUseTime");
    GameBase.countdown = playTimeLimit - used;
    GameBase.mySeat = msg.getInt("myTurn");

    int cnt = msg.getInt("myCardsCount");
    handCards.removeAllElements();
    String myCards = msg.getString("myCards");
    cnt = boundedCount(myCards, cnt);
    String[] cards = new String[cnt];
    splitCards(myCards, cards, cnt);
    for (int i = 0; i < cards.length; i++) {
      CardGroup.insertCard(handCards, new Card(cards[i]));
    }
    setPageCursor(handCards.size() - 1);

    cnt = msg.getInt("AllPlayOutCount");
    discardCards.removeAllElements();
    String playOut = msg.getString("AllPlayOutCardsList");
    cnt = boundedCount(playOut, cnt);
    String[] tmp = new String[cnt];
    splitCards(playOut, tmp, cnt);
    for (int i = 0; i < tmp.length; i++) {
      discardCards.addElement(new Card(tmp[i]));
    }

    for (int seat = 0; seat < shownGroups.length; seat++) {
      shownGroups[seat].removeAllElements();
      cnt = msg.getInt("ShowHands" + seat + "count");
      if (cnt > 0) {
        String groupStr = msg.getString("ShowHands" + seat);
        Vector groups = GameBase.split(groupStr, ',');
        for (int j = 0; j < groups.size(); j++) {
          Vector gc = GameBase.split((String)groups.elementAt(j), ';');
          shownGroups[seat].addElement(new CardGroup(gc, -1));
        }
      }
    }
  }

  /**
   * Message types not listed here are ignored.
   */
  public final void onMessage(Message msg) {
    switch (msg.getType()) {
    case 25:
      onMessageRestore(msg);
      break;
    case 519:
      onHuResult(msg);
      break;
    case 513:
      onDiscardMsg(msg);
      break;
    case 520:
      onRecvCard(msg);
      break;
    case 514:
      onPassReply(msg);
      break;
    case 515:
      onPengResult(msg);
      break;
    case 516:
      onChowResult(msg);
      break;
    case 518:
      onKongResult(msg);
      break;
    case 517:
      onKongFromHand(msg);
      break;
    case 521:
      onGameOver(msg);
    }
  }
}
