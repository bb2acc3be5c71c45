package game;

/**
 * Holds one RegionDrawer reference shared statically across the package.
 */
public final class Shared {
    
    static unnamed.RegionDrawer context;
    
}
