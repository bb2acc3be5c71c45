package unnamed;

/**
 * Moves position between restValue (origin times rate) and end by rate*scale per step.
 */
public final class Slider extends DrawState
{
    private int origin;
    private int restValue;
    
    public Slider(int origin, int end, int length, int rate)
    {
        this.origin = origin;
        this.end = end;
        // length is not stored; rate is the multiplier that computeTarget uses.
        this.rate = rate;
        this.position = origin * rate;
        this.restValue = origin * rate;
    }
    
    public final void setPosition(int frame) {
        this.position = computeTarget(frame);
    }
    
    public final int computeTarget(int frame) {
        return (frame + this.origin) * this.rate;
    }
    
    public final int getPosition() {
        return this.position;
    }
    
    /**
     * Returns true when an end is reached; with wrap set it wraps to the opposite end,
     * otherwise it clamps.
     */
    public final boolean step(boolean wrap, boolean backward)
    {
        int delta = (int) (rate * scale);
        
        if (!backward)
        {
            position += delta;
            if (position >= end) {
                if (wrap)
                    position = restValue;
                else
                    position = end;
                return true;
            }
        }
        else
        {
            position -= delta;
            if (position <= restValue) {
                if (wrap)
                    position = end;
                else
                    position = restValue;
                return true;
            }
        }
        return false;
    }
}
