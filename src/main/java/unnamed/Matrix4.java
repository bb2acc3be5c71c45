/*
 * Keeps an M3G Transform and edits it in place. translate and rotateZ put the new step in front of
 * the current transform, while rotateX and spinZ append it after. lookAt replaces the whole
 * transform and uses the matrix and temp arrays as scratch. getTransform hands out the live
 * Transform.
 */
package unnamed;

import javax.microedition.m3g.Transform;

public final class Matrix4
{
  protected float[] matrix = new float[16];
  private float[] tmpA = new float[3];
  private float[] tmpB = new float[3];

  private Transform transform = null;

  public Matrix4() {
    transform = new Transform();
  }

  public final void reset() {
    transform.setIdentity();
  }

  public final void translate(float tx, float ty, float tz)
  {
    // Builds T * current, so the translation acts after every step already in the transform.
    Transform trans = new Transform();
    trans.postTranslate(tx, ty, tz);
    trans.postMultiply(transform);
    transform.set(trans);
  }

  public final void rotateZ(float angleDeg)
  {
    Transform rot = new Transform();
    rot.postRotate(angleDeg, 0.0F, 0.0F, 1.0F);
    rot.postMultiply(transform);
    transform.set(rot);
  }

  public final void rotateX(float angleDeg)
  {
    // Appends, giving current * R, so this rotation acts on points before the existing steps.
    transform.postRotate(angleDeg, 1.0F, 0.0F, 0.0F);
  }

  public final void spinZ(float angleDeg)
  {
    transform.postRotate(angleDeg, 0.0F, 0.0F, 1.0F);
  }

  public final Object getTransform()
  {
    return transform;
  }

  public final void getMatrix(float[] out) {
    transform.get(out);
  }

  public final String toString()
  {
    float[] tmp = new float[16];
    getMatrix(tmp);
    return new StringBuffer().append(tmp[0]).append(" ").append(tmp[1]).append(" ").append(tmp[2]).append(" ").append(tmp[3]).append("\n").append(tmp[4]).append(" ").append(tmp[5]).append(" ").append(tmp[6]).append(" ").append(tmp[7]).append("\n").append(tmp[8]).append(" ").append(tmp[9]).append(" ").append(tmp[10]).append(" ").append(tmp[11]).append("\n").append(tmp[12]).append(" ").append(tmp[13]).append(" ").append(tmp[14]).append(" ").append(tmp[15]).toString();
  }

  // Builds a camera transform from an eye position, a forward vector and an up vector.
  public final void lookAt(float[] eye, float[] forward, float[] up)
  {
    // forward and up must be non-zero and not parallel, or a reciprocal length becomes infinite.
    float len = (float)(1.0 / Math.sqrt(forward[0] * forward[0] + forward[1] * forward[1] + forward[2] * forward[2]));

    float fx = forward[0] * len;
    float fy = forward[1] * len;
    float fz = forward[2] * len;

    float upLen = (float)(1.0 / Math.sqrt(up[0] * up[0] + up[1] * up[1] + up[2] * up[2]));

    float upX = up[0] * upLen;
    float upY = up[1] * upLen;
    float upZ = up[2] * upLen;

    // Side vector s = forward × up; for forward (0,0,-1) and up (0,1,0) this is (1,0,0).
    float sx = fy * upZ - fz * upY;
    float sy = fz * upX - fx * upZ;
    float sz = fx * upY - fy * upX;

    float sLen = (float)(1.0 / Math.sqrt(sx * sx + sy * sy + sz * sz));

    sx *= sLen;
    sy *= sLen;
    sz *= sLen;

    tmpA[0] = sx;
    tmpA[1] = sy;
    tmpA[2] = sz;
    tmpB[0] = upX;
    tmpB[1] = upY;
    tmpB[2] = upZ;

    // The true up is s × forward, recomputed so the three axes stay perpendicular; the example
    // above gives (0,1,0).
    float ux = sy * fz - sz * fy;
    float uy = sz * fx - sx * fz;
    float uz = sx * fy - sy * fx;

    // Transform.set reads row-major, so s, u and -forward fill the first three columns and eye the
    // fourth; the example yields the identity rotation moved to eye.
    matrix[0] = sx;
    matrix[1] = ux;
    matrix[2] = -fx;
    matrix[3] = eye[0];
    matrix[4] = sy;
    matrix[5] = uy;
    matrix[6] = -fy;
    matrix[7] = eye[1];
    matrix[8] = sz;
    matrix[9] = uz;
    matrix[10] = -fz;
    matrix[11] = eye[2];
    matrix[12] = 0.0F;
    matrix[13] = 0.0F;
    matrix[14] = 0.0F;
    matrix[15] = 1.0F;

    transform.set(matrix);
  }
}
