package unnamed;

/**
 * Receives the color-light and texture-light slot settings, one call per slot.
 */
public interface LightSink
{
    public void onColorLight(byte slot, int ambient, int diffuse);
    public void onTextureLight(byte slot, int x, int y, int z);
}
