package game;

/**
 * Holds one Engine reference shared statically across the package.
 */
public final class Shared {
    
    static Engine context;
    
}
