/*
 * Thin factory that returns concrete scene objects behind their abstract types and guards
 * float-to-short conversion.
 */
package unnamed;

public final class ObjectFactory {

    /**
     * Accepts -32767 to 32767 inclusive. The cast truncates toward zero, so 12.9f gives 12 and
     * -12.9f gives -12.
     */
    public static final short toShortChecked(float f) {
        if (f > 0x7fff || f < -0x7fff) {
            throw new ArithmeticException("Modeling number Overflow");
        }
        return (short)f;
    }

    public static SceneObject createModel(String fileName, String nodeName) {
        return new M3GModel(fileName, nodeName);
    }

    /**
     * Only shading, texturePath and blendIndex are passed on; align and trig are ignored.
     */
    public static Selector createAppearance(int shading, String texturePath, int align, int blendIndex, int trig) {
        return new TexturedAppearance(shading, texturePath, 0, blendIndex, 0);
    }

    public static Mesh2 createMesh(int mode, Selector appearance, int capacity) {
        return new MeshBuffer(mode, appearance, capacity);
    }

}
