/*
 * Abstract camera contract: subclasses expose a state matrix, fill caller-supplied arrays with
 * their up and right axes, and accept perspective and look-at settings.
 */
package unnamed;

public abstract class RenderSource {

    public abstract Matrix4 getState();

    public abstract void getUpAxis(float axis[]);

    public abstract void getRightAxis(float axis[]);

    public abstract void setPerspective(float near, float far, float fovy, int width, int height);

    public abstract void lookAt(float position[], float forward[], float up[]);

    public abstract Object getData();

}
