/*
 * Drives a view camera through a CameraState whose Matrix4 holds the view and whose M3G Camera
 * holds the projection. lookAt turns the requested up vector to match Viewport.screenRotation
 * before setting the matrix, and setPerspective configures the projection. getUpAxis and
 * getRightAxis read unit axes back out of that same matrix.
 */
package unnamed;

public final class CameraRig extends RenderSource
{
    private CameraState cameraState;
    
    public CameraRig()
    {
        cameraState = new CameraState();
        // Starts at the origin looking down negative Z with Y up.
        this.lookAt(new float[] { 0f, 0f,  0f }, new float[] { 0f, 0f,  -1f }, new float[] { 0f, 1f,  0f });
    }

    public final void lookAt(float[] position, float[] forward, float[] up)
    {
        float[] rotatedUp;
        (rotatedUp = new float[3])[0] = up[0];
        rotatedUp[1] = up[1];
        rotatedUp[2] = up[2];
        // Turns up within the XY plane: case 0 maps (x, y) to (-y, x), so (0, 1, 0) becomes (-1,
        // 0, 0); case 1 negates both; case 2 maps to (y, -x); any other value leaves up as given.
        switch (Viewport.screenRotation)
        {
        case 0:
            rotatedUp[0] = -up[1];
            rotatedUp[1] = up[0];
            break;
        case 1:
            rotatedUp[0] = -up[0];
            rotatedUp[1] = -up[1];
            break;
        case 2:
            rotatedUp[0] = up[1];
            rotatedUp[1] = -up[0];
            break;
        }

        cameraState.transform.lookAt(position, forward, rotatedUp);
    }

    public final Matrix4 getState()
    {
        return cameraState.transform;
    }

    public final void setPerspective(float near, float far, float fovy, int width, int height)
    {
        // Width and height are cast to float first, so 240 by 320 gives aspect 0.75 rather than 0
        // from integer division.
        cameraState.camera.setPerspective(fovy, (float)width / (float)height, near, far);
    }

    public final Object getData()
    {
        return cameraState;
    }

    public final void getUpAxis(float[] vec)
    {
        // Reads matrix entries 1, 5 and 9 and scales them to unit length; a zero vector gives NaN.
        vec[0] = cameraState.transform.matrix[1];
        vec[1] = cameraState.transform.matrix[5];
        vec[2] = cameraState.transform.matrix[9];
        float len = (float)Math.sqrt(vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2]);
        vec[0] /= len;
        vec[1] /= len;
        vec[2] /= len;
    }

    public final void getRightAxis(float[] vec)
    {
        vec[0] = cameraState.transform.matrix[0];
        vec[1] = cameraState.transform.matrix[4];
        vec[2] = cameraState.transform.matrix[8];
        float len = (float)Math.sqrt(vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2]);
        vec[0] /= len;
        vec[1] /= len;
        vec[2] /= len;
    }
}
