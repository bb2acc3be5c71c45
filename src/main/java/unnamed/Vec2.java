/*
 * Mutable 2D vector of ints in FixedMath fixed point, with public x and y. Most operations change
 * this vector in place; dot is static and returns a scalar instead.
 */
package unnamed;

public final class Vec2
{
    public int x;
    public int y;

    public Vec2()
    {
    }

    public Vec2(int cx, int cy)
    {
        x = cx;
        y = cy;
    }

    public Vec2(Vec2 vec)
    {
        x = vec.x;
        y = vec.y;
    }

    public final void setXY(int cx, int cy)
    {
        x = cx;
        y = cy;
    }

    public final void copyFrom(Vec2 vec)
    {
        x = vec.x;
        y = vec.y;
    }

    public final boolean isZero()
    {
        if (x == 0 && y == 0)
            return true;
        return false;
    }

    public final void add(Vec2 vec)
    {
        x += vec.x;
        y += vec.y;
    }

    public final void subtract(Vec2 vec)
    {
        x -= vec.x;
        y -= vec.y;
    }

    public final void multiply(int s)
    {
        x = FixedMath.multiply(x, s);
        y = FixedMath.multiply(y, s);
    }

    public static int dot(Vec2 vec1, Vec2 vec2)
    {
        return FixedMath.multiply(vec1.x, vec2.x) + FixedMath.multiply(vec1.y, vec2.y);
    }

    public final int length()
    {
        return FixedMath.sqrt(FixedMath.multiply(x, x) + FixedMath.multiply(y, y));
    }

    public final void rotate90Cw()
    {
        int tmp = x;
        x = -y;
        y = tmp;
    }

    public final void rotate90Ccw()
    {
        int tmp = x;
        x = y;
        y = -tmp;
    }

    public final void multiplyComplex(Vec2 rot)
    {
        int tmpX = x;
        int tmpY = y;
        // Product in the style of complex numbers, with rot as (c, s): x' = x·c + y·s and y' = y·c
        // − x·s. With rot (0, 1), the vector (1, 0) becomes (0, −1).
        x = FixedMath.multiply(tmpX, rot.x) + FixedMath.multiply(tmpY, rot.y);
        y = FixedMath.multiply(rot.x, tmpY) - FixedMath.multiply(tmpX, rot.y);
    }

    public final void rotateByAngle(int angle)
    {
        // angle is in degrees and is converted with DEG_TO_RAD; a 90-degree turn gives about the
        // same result as rotate90Ccw.
        int cos = FixedMath.cos(FixedMath.multiply(FixedMath.DEG_TO_RAD, angle));
        
        int sin = FixedMath.sin(FixedMath.multiply(FixedMath.DEG_TO_RAD, angle));
        
        multiplyComplex(new Vec2(cos, sin));
    }

    public final void negate()
    {
        x = -x;
        y = -y;
    }

    public final int normalize()
    {
        int mag;

        // A zero vector becomes (ONE, 0) and 0 is returned; otherwise the length before
        // normalizing is returned.
        if ((mag = length()) == 0)
        {
            x = FixedMath.ONE;
            y = 0;
            
            return mag;
        }
        
        x = FixedMath.divide(x, mag);
        y = FixedMath.divide(y, mag);
        
        return mag;
    }

    public final String toString()
    {
        return new StringBuffer().append("[").append(FixedMath.formatFixed(x)).append(", ").append(FixedMath.formatFixed(y)).append("]").toString();
    }
}
