/*
 * Stores shapes in M3G vertex arrays of fixed capacity with a matching strip index, so one mesh
 * can hold many small shapes. setup sizes the arrays and strips from the primitive mode. append
 * copies a shape in at the next free vertex and returns where it starts, and the update methods
 * later overwrite vertices from that start. Each write rebinds its array to the VertexBuffer held
 * in MeshBuffers.
 */
package unnamed;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class MeshBuffer extends Mesh2
{

    public MeshBuffer(int mode, Selector selector, int capacity)
    {
        uvScale = 1.0F;
        setup(mode, selector, capacity);
    }

    /**
     * Sizes the buffer exactly to the given positions, at three shorts per vertex, and appends
     * them as the only shape.
     */
    public MeshBuffer(short[] positions, short[] normals, byte[] colors, short[] texCoords, int type, Selector selector)
    {
        uvScale = 1.0F;
        setup(type, selector, positions.length / 3);
        append(positions, normals, colors, texCoords);
    }

    /**
     * Mode 0 splits the capacity into 3-vertex strips and mode 1 into 4-vertex strips, each
     * forming two triangles. Leftover vertices get no strip, so capacity 10 in mode 0 gives three
     * strips.
     */
    private void setup(int mode, Selector selector, int capacity)
    {
        primitiveMode = mode;
        super.appearance = selector;
        int maxSide = 0;
        Appearance appearance = (Appearance)super.appearance.getValue();
        if(appearance != null)
        {
            Texture2D texture2d = appearance.getTexture(0);
            if(texture2d != null)
            {
                maxSide = Math.max(texture2d.getImage().getWidth(), texture2d.getImage().getHeight());
            }
        }
        // Texture coordinates are scaled by one over the larger texture side, so 128 maps to 1.0
        // on a 128 by 64 texture; with no texture the scale stays 1.
        if(maxSide > 0)
        {
            uvScale /= maxSide;
        }
        this.capacity = capacity;
        buffers = new MeshBuffers();
        buffers.vertices = new VertexBuffer();
        int stripArray[] = null;
        if(primitiveMode == 0)
        {
            stripArray = new int[this.capacity / 3];
            for(int i = 0; i < stripArray.length; i++)
            {
                stripArray[i] = 3;
            }

        } else
        if(primitiveMode == 1)
        {
            stripArray = new int[this.capacity / 4];
            for(int j = 0; j < stripArray.length; j++)
            {
                stripArray[j] = 4;
            }

        }
        buffers.indices = new TriangleStripArray(0, stripArray);
        // Positions and texture coordinates use 2-byte components; colors and normals are created
        // only when first given.
        positions = new VertexArray(this.capacity, 3, 2);
        texCoords = new VertexArray(this.capacity, 2, 2);
    }

    /**
     * Returns the index of the shape's first vertex, or -1 with nothing written when positions are
     * null or the shape would pass capacity. Normals, colors and texture coordinates whose length
     * does not fit the vertex count are skipped without error.
     */
    public final int append(short srcPositions[], short srcNormals[], byte srcColors[], short srcTexCoords[])
    {
        if(srcPositions == null)
        {
            return -1;
        }
        int vertexCount = srcPositions.length / 3;
        if(used + vertexCount > capacity)
        {
            return -1;
        }
        positions.set(used, vertexCount, srcPositions);
        buffers.vertices.setPositions(positions, 1.0F, null);
        if(srcNormals != null)
        {
            if(normals == null)
            {
                normals = new VertexArray(capacity, 3, 2);
            }
            if(srcNormals.length == vertexCount * 3)
            {
                normals.set(used, vertexCount, srcNormals);
            }
            // A second layout gives one normal per primitive, and each normal is written four
            // times in a row. In mode 1, two quads of 8 vertices with 6 normal shorts expand to 24
            // shorts, one normal per vertex.
            if(primitiveMode == 0 && srcNormals.length == vertexCount || primitiveMode == 1 && srcNormals.length / 3 == vertexCount / 4)
            {
                short temp[] = new short[srcNormals.length << 2];
                for(int j = 0; j < temp.length; j += 12)
                {
                    short nx = srcNormals[j / 4];
                    short ny = srcNormals[j / 4 + 1];
                    short nz = srcNormals[j / 4 + 2];
                    temp[j] = nx;
                    temp[j + 1] = ny;
                    temp[j + 2] = nz;
                    temp[j + 3] = nx;
                    temp[j + 4] = ny;
                    temp[j + 5] = nz;
                    temp[j + 6] = nx;
                    temp[j + 7] = ny;
                    temp[j + 8] = nz;
                    temp[j + 9] = nx;
                    temp[j + 10] = ny;
                    temp[j + 11] = nz;
                }

                normals.set(used, vertexCount, temp);
            }
            buffers.vertices.setNormals(normals);
        }
        // Colors need four bytes per vertex: 4 vertices give 12 position shorts and need 16 bytes,
        // since 16 * 3 equals 12 << 2.
        if(srcColors != null && srcColors.length * 3 == srcPositions.length << 2)
        {
            if(colors == null)
            {
                colors = new VertexArray(capacity, 4, 1);
            }
            colors.set(used, vertexCount, srcColors);
            buffers.vertices.setColors(colors);
        }
        if(srcTexCoords != null && srcTexCoords.length / 2 == vertexCount)
        {
            texCoords.set(used, vertexCount, srcTexCoords);
            buffers.vertices.setTexCoords(0, texCoords, uvScale, null);
        }
        int offset = used;
        used += vertexCount;
        return offset;
    }

    public final void updatePositions(int offset, short srcPositions[])
    {
        positions.set(offset, srcPositions.length / 3, srcPositions);
        buffers.vertices.setPositions(positions, 1.0F, null);
    }

    public final void updateTexCoords(int offset, short srcTexCoords[])
    {
        texCoords.set(offset, srcTexCoords.length / 2, srcTexCoords);
        buffers.vertices.setTexCoords(0, texCoords, uvScale, null);
    }

    public final Object getBuffers()
    {
        return buffers;
    }

    /**
     * Rewrites vertices from 0 onward, and silently ignores input longer than capacity vertices.
     */
    public final void setAllPositions(short positions[])
    {
        if(positions.length > capacity * 3)
        {
            return;
        }
        this.positions.set(0, positions.length / 3, positions);
        buffers.vertices.setPositions(this.positions, 1.0F, null);
    }

    /**
     * Creates the color array on first use when append was never given colors.
     */
    public final void updateColors(int offset, byte colorsArray[])
    {
        if(colors == null)
        {
            colors = new VertexArray(capacity, 4, 1);
        }
        colors.set(offset, colorsArray.length / 4, colorsArray);
        buffers.vertices.setColors(colors);
    }

    private int primitiveMode;
    private int capacity;
    private int used;
    private VertexArray positions;
    private VertexArray normals;
    private VertexArray colors;
    private VertexArray texCoords;
    private float uvScale;
    private MeshBuffers buffers;
}
