package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;

import org.junit.Test;

public class Renderer3DTest {

    /** A draw with an option switches the node's blending for that draw and puts the old one back. */
    @Test
    public void optionSetsTheBlendingForOneDraw() {
        final StringBuffer log = new StringBuffer();
        SceneObject table = new M3GModel("/m3g/t.mesh", "table1");
        // Index 1 is the node's normal blending.
        Selector texture = new TexturedAppearance(1, null, 0, 1, 0);
        table.setAppearance(texture);
        ((Appearance) texture.getValue()).setCompositingMode(new CompositingMode() {
            public void setBlending(int mode) {
                log.append(mode).append(' ');
            }
        });
        Renderer3D renderer = new Renderer3D();
        // the renderer reads the camera right before it draws
        renderer.setCamera(new RenderSource() {
            // getData is called right before the draw, so "draw" marks its place between the two
            // blendings.
            public Object getData() {
                log.append("draw ");
                return new CameraState();
            }
            public Matrix4 getState() { return null; }
            public void getUpAxis(float[] xyz) {}
            public void getRightAxis(float[] xyz) {}
            public void setPerspective(float x, float y, float z, int index, int alignant) {}
            public void lookAt(float[] xyz, float[] offset, float[] effect) {}
        });
        renderer.renderMeshWithOption(table, 2, new Matrix4());
        // 65 = ALPHA_ADD (option 2), 64 = ALPHA (index 1)
        assertEquals("65 draw 64 ", log.toString());
        // The selector is back on index 1 after the draw.
        assertEquals(1, texture.getIndex());
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Quads appended with one normal each: all four corners of a quad get that quad's normal. */
    @Test
    public void oneNormalPerQuad() throws Exception {
        MeshBuffer mesh = new MeshBuffer(1, new TexturedAppearance(1, null, 0, 1, 0), 8);
        // 24 shorts are two quads of four x, y, z corners; the six normal shorts are one normal
        // per quad.
        mesh.append(new short[24], new short[] { 1, 2, 3, 4, 5, 6 }, null, null);
        short[] normals = (short[]) field(field(mesh, "normals"), "shorts");
        assertArrayEquals(new short[] { 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 4, 5, 6, 4, 5, 6, 4, 5, 6, 4, 5, 6 }, normals);
    }
}
