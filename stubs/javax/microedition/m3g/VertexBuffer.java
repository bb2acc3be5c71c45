// Stand-in for the M3G (JSR-184) renderer: it draws nothing.
package javax.microedition.m3g;

/**
 * Only stores the arrays it is handed; setTexCoords ignores index and keeps a single set, unlike
 * M3G, which keeps coordinates for each texture unit.
 */
public class VertexBuffer extends Object3D {
    private VertexArray positions, normals, colors, texCoords;
    private float positionScale, texCoordScale;
    private float[] positionBias, texCoordBias;

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        positionScale = scale;
        positionBias = bias;
    }

    public void setNormals(VertexArray normals) {
        this.normals = normals;
    }

    public void setColors(VertexArray colors) {
        this.colors = colors;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords = texCoords;
        texCoordScale = scale;
        texCoordBias = bias;
    }
}
