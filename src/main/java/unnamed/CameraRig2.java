/*
 * A single shared camera rig that moves a position toward a per-mode target each frame and passes
 * position, forward and up vectors to a RenderSource through lookAt. setViewport must run before
 * setMode or update, because it creates the controller that both of them call. setMode loads a
 * preset orientation, target and perspective for the chosen mode. update runs once per frame with
 * the player position and eases the camera. Mode 6 instead walks cubic Bezier segments stored by
 * setControlPoints, using advance, which both start and update call.
 */
package unnamed;

/**
 * A camera system with several follow and fixed modes and a mode that travels along a cubic Bezier path.
 */
public final class CameraRig2
{
    /**
     * Created in the static initializer, so the one rig exists as soon as the class loads.
     */
    private static CameraRig2 instance;
    
    static
    {
        instance = new CameraRig2();
    }
    
    public static CameraRig2 getInstance()
    {
        return instance;
    }

    //No need to construct another one
    private CameraRig2()
    {
        // Stays null until setViewport runs, and setMode and update call methods on it.
        controller = null;
    }
    
    /**
     * The point that position eases toward; follow modes recompute it in every update, while fixed
     * modes set it once in setMode.
     */
    private float[] target = {0, 0, 0};
    
    private float[] position = {0, 0, 0};
    
    //The orientation of the rig
    private float[] forward = {0, 1, -1};
    /**
     * Read only in mode 7, where forward eases toward it.
     */
    private float[] forwardTarget = {0, 0, 0};
    private float[] up = {0, 0, 1};
    
    //The distance that the camera eases towards in mode 2
    private float targetDistance = 1760;
    
    //View window dimensions
    private float viewWidth;
    /**
     * Together with viewWidth, bounds where follow targets may sit.
     */
    private float viewHeight;
    
    //The current distance of the camera from the followed position
    private float distance = 1760;
    
    //We store control points that the camera knows to smoothly go between
    private float[][] controlPoints;
    
    //These dictate the speed with which we go across the spline.
    private int segmentIndex;
    /**
     * Index of the first of the four control points in the current segment; it steps by 3 because
     * neighbouring cubic segments share an end point.
     */
    private float speed;
    /**
     * The Bezier parameter t for the current segment, kept within 0 to 1.
     */
    private float progress;
    
    //Applied to the controller's state in mode 6
    private float pitch;
    
    private boolean loop;
    
    private RenderSource controller;
    
    public final void setViewport(final float viewWidth, final float viewHeight)
    {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        // Only the first call creates a controller; later calls only update the dimensions.
        if(controller == null)
        {
            controller = new CameraRig();
        }
    }
    
    public final RenderSource getController()
    {
        return controller;
    }
    
    /**
     * [0], [1], [5] : follow the player at distances 1500, 2500 and 500
     * [2] : look straight down, the distance grows with GameScene.ballSpeed
     * [3], [4] : fixed views
     * [6] : travel along the cubic Bezier control points
     * [7] : move towards a point beside Scene.armOffset
     * [8] : swing between two fixed points
     */
    private byte mode = 1;
    
    public final byte getMode()
    {
        return mode;
    }
    
    public final int getPivotX()
    {
        // Maps position[0] linearly from -1323..1323 onto divisor..0 using integer division; with
        // height 900, divisor is 300, and position[0] = 0 gives 300 - (1323*300)/2646 = 150.
        final int divisor = Viewport.height /3;
        return divisor - ((((int)(position[0] + 1323)) * divisor) / 2646);
    }
    
    public final int getPivotY()
    {
        final int divisor = Viewport.height / 3;
        final int offset = Viewport.height >> 3;
        // Maps position[1] from -3215..530 onto offset..offset+divisor, where offset is height/8
        // and mode 3 doubles it; with height 800 and position[1] = -3215, the result is 100, or
        // 200 in mode 3.
        return (mode == 3 ? (offset << 1) : offset) + ((((int)(position[1] + 3215)) * divisor) / 3745);
    }
    
    public final void setMode(final byte mode)
    {
        // The mode is stored before the switch, so a value outside 0..8 is kept but changes no
        // vectors, and update then does nothing for it and returns false.
        this.mode = mode;
        switch(this.mode)
        {
            case 0:
            case 1:
            {
                // Forward (0,1,-1) looks along +y, tilted 45 degrees downward.
                forward[0] = 0;
                forward[1] = 1;
                forward[2] = -1;
                up[0] = 0;
                up[1] = 0;
                up[2] = 1;
                controller.setPerspective(50, 6500, 60, Viewport.width, Viewport.height);
                break;
            }
            case 2:
            {
                // Looks straight down -z with +y as screen up; the target set here is replaced by
                // update on every frame.
                forward[0] = 0;
                forward[1] = 0;
                forward[2] = -1;
                up[0] = 0;
                up[1] = 1;
                up[2] = 0;
                target[0] = 0;
                target[1] = 0;
                target[2] = 4500;
                controller.setPerspective(100, 6500, 60, Viewport.width, Viewport.height);
                break;
            }
            case 3:
            {
                target[0] = 0;
                target[1] = -5147;
                target[2] = 2649;
                forward[0] = 0;
                // Forward (0, sqrt 3, -1) points 30 degrees below horizontal, because tan = 1/sqrt
                // 3.
                forward[1] = (float)Math.sqrt(3);
                forward[2] = -1;
                up[0] = 0;
                up[1] = 0;
                up[2] = 1;
                controller.setPerspective(100, 14500, 35, Viewport.width, Viewport.height);
                break;
            }
            case 4:
            {
                target[0] = 0;
                target[1] = -3804;
                target[2] = 2920;
                forward[0] = 0;
                forward[1] = 1;
                forward[2] = -1;
                up[0] = 0;
                up[1] = 0;
                up[2] = 1;
                controller.setPerspective(100, 9500, 45, Viewport.width, Viewport.height);
                break;
            }
            case 5:
            {
                forward[0] = 0;
                forward[1] = 1;
                forward[2] = -1;
                up[0] = 0;
                up[1] = 0;
                up[2] = 1;
                controller.setPerspective(10, 6500, 60, Viewport.width, Viewport.height);
                break;
            }
            case 6:
            {
                forward[0] = 0;
                forward[1] = 1;
                forward[2] = -1;
                up[0] = 0;
                up[1] = 0;
                up[2] = 1;
                controller.setPerspective(10, 22500, 60, Viewport.width, Viewport.height);
                break;
            }
            case 7:
            {
                // Mode 7 does not call setPerspective and eases forward toward forwardTarget in update
                // instead of setting it here.
                target[0] = Scene.armOffset[0] + 1750;
                target[1] = Scene.armOffset[1];
                target[2] = Scene.armOffset[2] + 2000;
                
                // (-1,0,-1) looks along -x, tilted 45 degrees down; forward only reaches it
                // gradually in update.
                forwardTarget[0] = -1;
                forwardTarget[1] = 0;
                forwardTarget[2] = -1;
                
                up[0] = 0;
                up[1] = 0;
                up[2] = 1;
                break;
            }
            case 8:
            {
                // Position jumps straight to (0,0,1000), and update then eases it slowly toward
                // the first target.
                position[0] = 0;
                position[1] = 0;
                position[2] = 1000;
                target[0] = 0;
                target[1] = -737.7778f;
                target[2] = 2300;
                forward[0] = 0;
                forward[1] = 1;
                forward[2] = -1;
                up[0] = 0;
                up[1] = 0;
                up[2] = 1;
                controller.setPerspective(50, 6500, 60, Viewport.width, Viewport.height);
                break;
            }
        }
    }
    
    public final boolean update(final float[] playerPosition)
    {
        boolean isFinished = false;
        switch(mode)
        {
            case 0:
            {
                // The target sits distance behind the player on -y and distance above on z.
                distance = 1500;
                this.target[0] = playerPosition[0];
                this.target[1] = playerPosition[1] - distance;
                this.target[2] = playerPosition[2] + distance;
                // The range clamp that follows runs last, so it decides the final y; for example,
                // with viewHeight 1200, y ends within -1000..-200.
                if(target[1] < -viewHeight / 2f - distance)
                {
                    target[1] = -viewHeight / 2f - distance;
                }
                // With viewWidth 1200, x is held within -200..200.
                if(target[0] < -1 * viewWidth / 6f)
                {
                    target[0] = -1 * viewWidth / 6f;
                }
                else if(target[0] > 1 * viewWidth / 6f)
                {
                    target[0] = 1 * viewWidth / 6f;
                }
                if(target[1] < -5 * viewHeight / 6f)
                {
                    target[1] = -5 * viewHeight / 6f;
                }
                else if(target[1] > -1 * viewHeight / 6f)
                {
                    target[1] = -1 * viewHeight / 6f;
                }
                for(int i = 0; i < 3; ++i)
                {
                    // Each call covers a quarter of the remaining gap; a gap of 400 shrinks to
                    // 300, then 225.
                    position[i] += (target[i] - position[i]) / 4;
                }
                controller.lookAt(position, forward, up);
                break;
            }
            case 1:
            {
                // The same framing as mode 0, but from 2500 instead of 1500.
                distance = 2500;
                this.target[0] = playerPosition[0];
                this.target[1] = playerPosition[1] - distance;
                this.target[2] = playerPosition[2] + distance;
                if(target[1] < -viewHeight / 2f - distance)
                {
                    target[1] = -viewHeight / 2f - distance;
                }
                if(target[0] < -1 * viewWidth / 6f)
                {
                    target[0] = -1 * viewWidth / 6f;
                }
                else if(target[0] > 1 * viewWidth / 6f)
                {
                    target[0] = 1 * viewWidth / 6f;
                }
                if(target[1] < -5 * viewHeight / 6f)
                {
                    target[1] = -5 * viewHeight / 6f;
                }
                else if(target[1] > -1 * viewHeight / 6f)
                {
                    target[1] = -1 * viewHeight / 6f;
                }
                for(int i = 0; i < 3; ++i)
                {
                    position[i] += (target[i] - position[i]) / 4;
                }
                controller.lookAt(position, forward, up);
                break;
            }
            case 2:
            {
                int offset = 0;
                // The distance steps up with the ball speed: +0 below 60000, +625 below 120000,
                // +1250 below 200000.
                if(GameScene.ballSpeed < 60000)
                {
                    // Speeds of 200000 or more match no branch, so offset stays 0 and the distance
                    // falls back to 2125.
                    offset = 0;
                }
                else if(GameScene.ballSpeed < 120000)
                {
                    offset = 625;
                }
                else if(GameScene.ballSpeed < 200000)
                {
                    offset = 1250;
                }
                targetDistance = 2125 + offset;
                // Eases a sixth of the gap each frame; from 1760 toward 2125 it moves by 60.8 to
                // 1820.8.
                distance += (targetDistance - distance) / 6;
                this.target[0] = playerPosition[0];
                this.target[1] = playerPosition[1];
                this.target[2] = playerPosition[2] + distance;
                if(target[0] < -1 * viewWidth / 6f)
                {
                    target[0] = -1 * viewWidth / 6f;
                }
                else if(target[0] > 1 * viewWidth / 6f)
                {
                    target[0] = 1 * viewWidth / 6f;
                }
                // The y bounds are symmetric at plus or minus 3/7 of viewHeight, since this mode
                // looks straight down rather than from behind.
                if(target[1] < -3 * viewHeight / 7f)
                {
                    target[1] = -3 * viewHeight / 7f;
                }
                else if(target[1] > 3 * viewHeight / 7f)
                {
                    target[1] = 3 * viewHeight / 7f;
                }
                for(int i = 0; i < 3; ++i)
                {
                    position[i] += (target[i] - position[i]) / 4;
                }
                controller.lookAt(position, forward, up);
                break;
            }
            case 3:
            case 4:
            {
                for(int i = 0; i < 3; ++i)
                {
                    position[i] += (target[i] - position[i]) / 4;
                }
                controller.lookAt(position, forward, up);
                break;
            }
            case 5:
            {
                distance = 500;
                this.target[0] = playerPosition[0];
                this.target[1] = playerPosition[1] - distance;
                this.target[2] = playerPosition[2] + distance;
                if(target[1] < -viewHeight / 2f - distance)
                {
                    target[1] = -viewHeight / 2f - distance;
                }
                for(int i = 0; i < 3; ++i)
                {
                    // No divisor here, so the camera lands on the target in a single update.
                    position[i] += (target[i] - position[i]);
                }
                controller.lookAt(position, forward, up);
                break;
            }
            case 6:
            {
                // Position and forward must be updated by advance before lookAt reads
                // them.
                isFinished = advance();
                controller.lookAt(position, forward, up);
                final Matrix4 state = controller.getState();
                // Applied after lookAt on each update in mode 6.
                state.rotateX(pitch);
                break;
            }
            case 7:
            {
                for(int i = 0; i < 3; ++i)
                {
                    // Sixteenths give a slower glide than the follow modes, and forward turns at
                    // the same rate as position moves.
                    position[i] += (target[i] - position[i]) / 16;
                }
                for(int i = 0; i < 3; ++i)
                {
                    forward[i] += (forwardTarget[i] - forward[i]) / 16;
                }
                
                controller.lookAt(position, forward, up);
                break;
            }
            case 8:
            {
                for(int i = 0; i < 3; ++i)
                {
                    // Sixty-fourths make a slow sweep; reaching within 400 on every axis takes
                    // many frames.
                    position[i] += (target[i] - position[i]) / 64;
                }
                controller.lookAt(position, forward, up);
                //Once close to the current target, switch to the other one
                if(Math.abs(target[0] - position[0]) < 400 && Math.abs(target[1] - position[1]) < 400 && Math.abs(target[2] - position[2]) < 400)
                {
                    // -2213.3333 is the midpoint of the two targets (-737.7778 and -3688.8887), so
                    // this test tells which end the camera is near and sends it to the other.
                    if(position[1] > -2213.3333f)
                    {
                        target[0] = 0;
                        target[1] = -3688.8887f;
                        target[2] = 2300;
                    }
                    else
                    {
                        target[0] = 0;
                        target[1] = -737.7778f;
                        target[2] = 2300;
                    }
                }
                break;
            }
        }
        // True only in mode 6, once a non-looping path has run out of segments.
        return isFinished;
    }
    
    public final void setControlPoints(final float[][] points, final boolean loop)
    {
        // Each row is copied, so later changes to the caller's arrays do not alter the path;
        // advance reads entries 0..2 of each point, and a full path holds 3k+1 points.
        controlPoints = null;
        controlPoints = new float[points.length][];
        for(int i = 0; i < points.length; ++i)
        {
            controlPoints[i] = new float[points[i].length];
            for(int j = 0; j < points[i].length; ++j)
            {
                controlPoints[i][j] = points[i][j];
            }
        }
        
        this.loop = loop;
    }
    
    public final void start(final int index, final float speed, final float pitch)
    {
        // index should be the start of a segment, that is, a multiple of 3.
        segmentIndex = index;
        this.speed = speed;
        progress = 0;
        this.pitch = pitch;
        // Pre-rolls the path so that forward already faces the direction of travel; after 40 steps
        // of one-eighth easing, about (7/8)^40 ≈ 0.5% of the initial gap remains, and with speed
        // 0.01 progress begins at 0.4. The return value is ignored, so a path that ends during the
        // pre-roll is only noticed by update.
        for(int i = 0; i < 40; ++i)
        {
            advance();
        }
    }

    private boolean advance()
    {
        this.progress += speed;
        // Snaps float drift onto 1 so the segment end point is still drawn; speed 0.1 added ten
        // times can come to slightly more than 1, which would otherwise skip t = 1.
        if(Math.abs(this.progress - 1) < 0.0001f)
        {
            this.progress = 1;
        }
        if(this.progress > 1)
        {
            // Not reset to 0, because t = 0 of the next segment is the shared point just drawn at
            // t = 1.
            this.progress = speed; //reset to smallest value
            ++this.segmentIndex;
            ++this.segmentIndex;
            ++this.segmentIndex;
            System.out.println("shake");
        }
        // A segment needs points segmentIndex through segmentIndex+3; with 7 points the segments
        // start at 0 and 3, and index 6 fails because 9 > 6. Without looping, the index parks at
        // the last point, so every later call also returns true and leaves position unchanged.
        if(this.segmentIndex + 3 > controlPoints.length - 1)
        {
            if(!loop)
            {
                this.segmentIndex = controlPoints.length - 1;
                return true;
            }
            else
            {
                this.segmentIndex = 0;
            }
        }

        // Evaluates the Bernstein form: uuu, 3uut, 3utt and ttt weight the four points and add up
        // to 1.
        final int segment = segmentIndex;
        final int segmentPlus1 = segmentIndex + 1;
        final int segmentPlus2 = segmentIndex + 2;
        final int segmentPlus3 = segmentIndex + 3;
        final float t = this.progress;
        final float tt = t * t;
        final float ttt = t * t * t;
        final float u = 1.0f - t;
        final float uu = u * u;
        final float uuu = u * u * u;
        
        //Cubic Bezier
        final float x = (controlPoints[segment][0] * uuu +
                3 * controlPoints[segmentPlus1][0] * uu * t +
                3 * controlPoints[segmentPlus2][0] * u * tt +
                controlPoints[segmentPlus3][0] * ttt);
        
        final float y = (controlPoints[segment][1] * uuu +
                3 * controlPoints[segmentPlus1][1] * uu * t +
                3 * controlPoints[segmentPlus2][1] * u * tt +
                controlPoints[segmentPlus3][1] * ttt);
        
        final float z = (controlPoints[segment][2] * uuu +
                3 * controlPoints[segmentPlus1][2] * uu * t +
                3 * controlPoints[segmentPlus2][2] * u * tt +
                controlPoints[segmentPlus3][2] * ttt);
        
        //Ease the view direction towards the direction of travel
        float dx = (x - position[0]);
        float dy = (y - position[1]);
        float dz = (z - position[2]);
        forward[0] += (dx - forward[0]) / 8;
        forward[1] += (dy - forward[1]) / 8;
        forward[2] += (dz - forward[2]) / 8;
        
        // Position is overwritten only after forward has used the old value.
        position[0] = x;
        position[1] = y;
        position[2] = z;
        
        return false;
    }
}
