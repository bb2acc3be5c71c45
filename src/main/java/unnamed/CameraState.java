/*
 * Pairs an M3G Camera for projection with a Matrix4 transform.
 */
package unnamed;

import javax.microedition.m3g.Camera;

public final class CameraState {
    protected Camera camera = new Camera();
    protected Matrix4 transform = new Matrix4();
}
