// Stand-in for the M3G (JSR-184) renderer: it draws nothing.
package javax.microedition.m3g;

import java.util.Vector;

/** Keeps the bound target, the lights and the camera; clear and render draw nothing. */
public final class Graphics3D {
    private static Graphics3D instance;
    private final Vector lights = new Vector();
    private Object target;
    private boolean depthBuffer;
    private int hints;
    private Camera camera;
    private Transform cameraTransform;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public int addLight(Light light, Transform transform) {
        lights.addElement(light);
        return lights.size() - 1;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        this.target = target;
        this.depthBuffer = depthBuffer;
        this.hints = hints;
    }

    public void releaseTarget() {
        target = null;
    }

    public void clear(Background background) {
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        cameraTransform = transform;
    }

    /**
     * Empty here; in M3G both render methods and clear draw into the bound target and throw when
     * none is bound.
     */
    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
    }

    public void render(Node node, Transform transform) {
    }
}
