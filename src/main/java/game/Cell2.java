package game;

/**
 * The constructor sets only index and level; the owner argument is not kept.
 */
public final class Cell2 {
    int index;
    int value;
    int level;
    byte kind;

    public Cell2(int index, GameCanvas owner, int value) {
        this.index = -1;
        this.index = index;
        this.level = value;
    }
}
