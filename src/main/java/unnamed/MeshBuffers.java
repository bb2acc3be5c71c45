/*
 * Groups an M3G vertex buffer with its index buffer.
 */
package unnamed;

import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.VertexBuffer;

public final class MeshBuffers
{
    public VertexBuffer vertices;
    public IndexBuffer indices;
}
