// Stand-in for the M3G (JSR-184) renderer: it draws nothing.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
}
