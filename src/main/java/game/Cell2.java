package game;

/**
 * The constructor sets only shapeId and edgeId; the owner argument is not kept.
 */
public final class Cell2 {
    int shapeId;
    int value;
    int edgeId;
    byte kind;

    public Cell2(int shapeId, GameCanvas owner, int edgeId) {
        this.shapeId = -1;
        this.shapeId = shapeId;
        this.edgeId = edgeId;
    }
}
