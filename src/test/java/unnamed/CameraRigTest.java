package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.m3g.Camera;

import org.junit.Test;

public class CameraRigTest {

    /**
     * Each camera mode sets its own field of view, near and far plane, with the viewport's
     * width / height as aspect; mode 7 keeps the projection it finds.
     */
    @Test
    public void setModeSetsTheProjectionOfTheMode() {
        CameraRig2 rig = CameraRig2.getInstance();
        // The rig's own viewport size; the aspect it sets comes from Viewport below.
        rig.setViewport(2560.0F, 4426.6665F);
        // 240 / 320 = 0.75, the aspect every mode is expected to set.
        Viewport.setViewport(0, 0, 240, 320);
        final float[] projection = new float[4];
        ((CameraState) rig.getController().getData()).camera = new Camera() {
            public void setPerspective(float fovy, float aspect, float near, float far) {
                projection[0] = fovy;
                projection[1] = aspect;
                projection[2] = near;
                projection[3] = far;
            }
        };
        // Rows are fovy, near and far per mode. Mode 7's row repeats mode 6 because mode 7 keeps
        // what mode 6 set.
        float[][] fovyNearFar = { { 60, 50, 6500 }, { 60, 50, 6500 }, { 60, 100, 6500 }, { 35, 100, 14500 },
            { 45, 100, 9500 }, { 60, 10, 6500 }, { 60, 10, 22500 }, { 60, 10, 22500 }, { 60, 50, 6500 } };
        // The order matters: mode 7 only passes because mode 6 was set just before it.
        for (byte mode = 0; mode <= 8; mode++) {
            rig.setMode(mode);
            float[] expected = { fovyNearFar[mode][0], 0.75F, fovyNearFar[mode][1], fovyNearFar[mode][2] };
            assertArrayEquals("mode " + mode, expected, projection, 0.0001F);
        }
    }

    /**
     * The camera transform is camera to world, row-major: side, up and -forward in columns 0..2,
     * the eye in column 3. Mode 5 puts the eye 500 behind and 500 above the ball, looking 45
     * degrees down the table.
     */
    @Test
    public void updateLooksAtTheBallFromTheModesPlace() {
        CameraRig2 rig = CameraRig2.getInstance();
        rig.setViewport(2560.0F, 4426.6665F);
        rig.setMode((byte) 5);
        // The ball is at x 100, z 68, so the eye is at (100, -500, 568).
        rig.update(new float[] { 100, 0, 68 });
        float[] m = new float[16];
        rig.getController().getState().getMatrix(m);
        // h = cos 45° = sin 45°, the 45-degree downward look.
        float h = (float) Math.sqrt(0.5);
        assertArrayEquals(new float[] { 1, 0, 0, 100, 0, h, -h, -500, 0, h, h, 568, 0, 0, 0, 1 }, m, 0.001F);
    }

    /** A path set not to loop ends: mode 6 reports the end once its one segment is travelled. */
    @Test
    public void pathThatDoesNotLoopEnds() {
        CameraRig2 rig = CameraRig2.getInstance();
        rig.setViewport(2560.0F, 4426.6665F);
        rig.setMode((byte) 6);
        // Four points make one segment; false turns looping off.
        rig.setControlPoints(new float[][] { { 0, 0, 0 }, { 0, 100, 0 }, { 0, 200, 0 }, { 0, 300, 0 } }, false);
        rig.start(0, 0.5F, 0);
        // update returns true once the path has ended.
        assertTrue(rig.update(new float[3]));
    }
}
