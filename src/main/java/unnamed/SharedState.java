/*
 * Holds one package-wide static RegionDrawer reference for shared access.
 */
package unnamed;

public final class SharedState
{
    static RegionDrawer regionDrawer;
}
