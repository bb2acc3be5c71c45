package unnamed;

public final class ObjectFactory {

    /**
     * The range is symmetric, so -32768 is rejected even though a short can hold it.
     */
    public static final short toShortChecked(float f) {
        if (f > 0x7fff || f < -0x7fff) {
            throw new ArithmeticException("Modeling number Overflow");
        }
        return (short)f;
    }

    public static SceneObject createLabel(String fileName, String y) {
        return new M3GModel(fileName, y);
    }

    /**
     * Only fieldCode, format and alpha are passed on; align and trig are ignored.
     */
    public static Selector createField(int fieldCode, String format, int align, int alpha, int trig) {
        return new TexturedAppearance(fieldCode, format, 0, alpha, 0);
    }

    public static Mesh2 createNode(int x, Selector root, int depth) {
        return new MeshBuffer(x, root, depth);
    }

}
