package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;

import org.junit.Test;

public class Renderer3DTest {

    /** A draw with an option switches the node's blending for that draw and puts the old one back. */
    @Test
    public void optionSetsTheBlendingForOneDraw() {
        final StringBuffer log = new StringBuffer();
        SceneObject table = new M3GModel("/m3g/t.mesh", "table1");
        Selector texture = new TexturedAppearance(1, null, 0, 1, 0);
        table.setRoot(texture);
        ((Appearance) texture.getValue()).setCompositingMode(new CompositingMode() {
            public void setBlending(int mode) {
                log.append(mode).append(' ');
            }
        });
        Renderer3D renderer = new Renderer3D();
        // the renderer reads the camera right before it draws
        renderer.setCamera(new RenderSource() {
            public Object getData() {
                log.append("draw ");
                return new CameraState();
            }
            public Matrix4 getState() { return null; }
            public void scale(float[] xyz) {}
            public void rotate(float[] xyz) {}
            public void placeAt(float x, float y, float z, int index, int alignant) {}
            public void transformPoints(float[] xyz, float[] offset, float[] effect) {}
        });
        renderer.renderMeshWithOption(table, 2, new Matrix4());
        // 65 = ALPHA_ADD (option 2), 64 = ALPHA (index 1)
        assertEquals("65 draw 64 ", log.toString());
        assertEquals(1, texture.getIndex());
    }
}
