package unnamed;

/**
 * Moves depth between restValue (origin times scale) and left by top*scale per step.
 */
public final class Slider extends DrawState
{
    private int origin;
    private int restValue;
    
    public Slider(int origin, int left, int top, int baseScale)
    {
        this.origin = origin;
        this.left = left;
        // The top field stores baseScale, which computeTarget uses as its multiplier.
        this.top = baseScale;
        this.depth = origin * baseScale;
        this.restValue = origin * baseScale;
    }
    
    public final void setPosition(int x) {
        this.depth = computeTarget(x);
    }
    
    public final int computeTarget(int x) {
        return (x + this.origin) * this.top;
    }
    
    public final int getPosition() {
        return this.depth;
    }
    
    /**
     * Returns true when an end is reached; with forward set it wraps to the opposite end,
     * otherwise it clamps.
     */
    public final boolean step(boolean forward, boolean backward)
    {
        int delta = (int) (top * scale);
        
        if (!backward)
        {
            depth += delta;
            if (depth >= left) {
                if (forward)
                    depth = restValue;
                else
                    depth = left;
                return true;
            }
        }
        else
        {
            depth -= delta;
            if (depth <= restValue) {
                if (forward)
                    depth = left;
                else
                    depth = restValue;
                return true;
            }
        }
        return false;
    }
}
