/*
 * Holds one global viewport rectangle and render flags in static fields, defaulting to 100 by 100
 * at the origin; setViewport overwrites all four values at once, and log prints a line.
 */
package unnamed;

public final class Viewport
{
    public Viewport()
    {
    }

    public static void setViewport(int x, int y, int width, int height)
    {
        Viewport.x = x;
        Viewport.y = y;
        Viewport.width = width;
        Viewport.height = height;
    }

    public static void log(String log)
    {
        System.out.println(log);
    }

    public static int x = 0;
    public static int y = 0;
    public static int width = 100;
    public static int height = 100;
    public static byte screenRotation = -1;
    public static boolean depthBufferEnabled = true;
}
