/*
 * Holds one item's board position, kind and enabled flag; the two-argument constructor sets kind
 * to -99, and items start enabled unless the four-argument constructor is given false.
 */
package game.match;

public final class Item {
    public byte row;
    public byte col;
    public byte kind;
    public boolean enabled;

    public Item(byte row, byte col) {
        this.enabled = true;
        this.row = 0;
        this.col = 0;
        this.row = row;
        this.col = col;
        this.kind = -99;
    }

    public Item(byte row, byte col, byte kind) {
        this.enabled = true;
        this.row = 0;
        this.col = 0;
        this.row = row;
        this.col = col;
        this.kind = kind;
    }

    public Item(byte row, byte col, byte kind, boolean enabled) {
        this.enabled = true;
        this.row = 0;
        this.col = 0;
        this.row = row;
        this.col = col;
        this.kind = kind;
        this.enabled = enabled;
    }
}
