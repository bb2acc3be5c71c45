/*
 * Abstract vertex mesh that appends vertex groups and returns their offset, later rewrites
 * positions, colors or texture coordinates at that offset, and exposes its buffers and appearance
 * selector.
 */
package unnamed;

public abstract class Mesh2
{

    public Mesh2()
    {
    }

    public abstract int append(short positions[], short normals[], byte colors[], short texCoords[]);

    public abstract Object getBuffers();

    public final Selector getAppearance()
    {
        return appearance;
    }

    public abstract void setAllPositions(short positions[]);

    public abstract void updatePositions(int offset, short positions[]);

    public abstract void updateTexCoords(int offset, short texCoords[]);

    public abstract void updateColors(int offset, byte colors[]);

    protected Selector appearance;
}
