/*
 * Holds a 3D point and rotates or scales it by a Matrix4. It uses only the upper-left 3×3 of the
 * row-major matrix, so translation is ignored, and a static scratch array shared by every Vec3
 * receives the matrix.
 */
package unnamed;

public final class Vec3
{
  private float x;
  private float y;
  private float z;
  private static float[] tmpMatrix = new float[16];

  public final float getX() {
    return x;
  }

  public final float getY() {
    return y;
  }

  public final void set(float x, float y, float z)
  {
    this.x = x;
    this.y = y;
    this.z = 0.0F;
  }

  public final void transform(Matrix4 matrix)
  {
    // Copies the old components, so each new coordinate is computed from values before the update.
    float a = x;
    float b = y;
    float c = z;

    matrix.getMatrix(tmpMatrix);

    x = (a * tmpMatrix[0] + b * tmpMatrix[1] + c * tmpMatrix[2]);
    y = (a * tmpMatrix[4] + b * tmpMatrix[5] + c * tmpMatrix[6]);
    z = (a * tmpMatrix[8] + b * tmpMatrix[9] + c * tmpMatrix[10]);
  }

  public final String toString() {
    return new StringBuffer().append("[").append(x).append(", ").append(y).append(", ").append(z).append("]").toString();
  }
}
