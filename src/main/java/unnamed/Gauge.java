/*
 * Holds only a private integer limit, set to 100.
 */
package unnamed;

public final class Gauge
{
    
    private int limit = 100;
}
