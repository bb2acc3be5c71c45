package unnamed;

public abstract class RenderSource {

    /**
     * Returns the current transform as a Matrix4.
     */
    public abstract Matrix4 getState();

    public abstract void scale(float xyz[]);

    public abstract void rotate(float xyz[]);

    public abstract void placeAt(float x, float y, float z, int index, int alignant);

    /**
     * The three arrays are passed through to the implementation unchanged.
     */
    public abstract void transformPoints(float xyz[], float offset[], float effect[]);

    public abstract Object getData();

}
