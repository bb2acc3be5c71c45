package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Matrix4Test {

    /**
     * rotateZ then translate (a flipper pose) turns the part about its pivot and then moves it
     * there; translate then spinZ (the crystal) spins it in place. Point (1, 0, 0) is followed.
     */
    @Test
    public void posesTurnAboutThePivotAndSpinInPlace() {
        float[] m = new float[16];
        Matrix4 flipper = new Matrix4();
        flipper.rotateZ(90.0F);
        flipper.translate(10.0F, 20.0F, 0.0F);
        flipper.getMatrix(m);
        // m[0] + m[3] is the x of (1, 0, 0): the 90° turn gives (0, 1), then the move gives (10,
        // 21).
        assertEquals(10.0F, m[0] + m[3], 0.001F);
        assertEquals(21.0F, m[4] + m[7], 0.001F);

        Matrix4 crystal = new Matrix4();
        crystal.translate(-12.0F, 1320.0F, 0.0F);
        crystal.spinZ(90.0F);
        crystal.getMatrix(m);
        // The spin leaves the translation in place: (-12, 1320) + (0, 1).
        assertEquals(-12.0F, m[0] + m[3], 0.001F);
        assertEquals(1321.0F, m[4] + m[7], 0.001F);
    }
}
