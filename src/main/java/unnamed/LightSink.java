package unnamed;

/**
 * Receives the edge hits and rope events of the table physics.
 */
public interface LightSink
{
    public void onEdgeHit(byte kind, int ballIndex, int edgeId);
    public void onRopeEvent(byte type, int ballIndex, int ropeIndex, int end);
}
