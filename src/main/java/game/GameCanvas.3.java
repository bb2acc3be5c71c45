package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

import unnamed.FixedMath;
import unnamed.GameScene;
import unnamed.InputState;
import unnamed.LightSink;
import unnamed.ScreenListener;
import unnamed.SpriteAnimator;
import unnamed.Vec2;

public final class GameCanvas extends ScreenListener implements LightSink, Runnable
{
	protected final void hideNotify()
	{
		// Pauses and switches to state 1 when hidden in state 0, or in state 1 with settingsPhase 0
		// or 2.
		if (gameState2 == 0 || (gameState2 == 1 && (settingsPhase == 0 || settingsPhase == 2)))
		{
			paused = true;
			setState2((byte) 1);
		}
		// The clip in commandMenu is stopped only while the menu is active and it has a player.
		if(this.active2) {
			if (this.commandMenu != null) {
				if (this.commandMenu.player != null)
					this.commandMenu.stop();
			}
		}
	}     
	private void setMenuButtons(boolean visible)
	{
		// Clips are created once and reused on later calls. Hiding stops them and drops
		// commandMenu.
		if (visible) {
			if (currentScreen == null)
				currentScreen = new Music(this, "title");
			if (this.backButton == null)
				this.backButton = new Music(this, "back");
		} else {
			stopMedia(currentScreen);
			stopMedia(this.backButton);
			stopMedia((Music) null);
			stopMedia((Music) null);
			stopMedia((Music) null);
			stopMedia((Music) null);
			stopMedia((Music) null);
			stopMedia((Music) null);
			stopMedia((Music) null);
			commandMenu = null;
		}
		// active2 mirrors visibility and is what hideNotify checks before stopping commandMenu.
		active2 = visible;
	}
    public final void setSoundIcon(boolean soundPaused)
    {
        leftFlipperImage = soundPaused ? yesOnImage : yesImage;
    }
     
    public final void setMusicIcon(boolean musicPlaying)
    {
        buttonImage = musicPlaying ? noOnImage : noImage;
    }

    /**
     * Reads /res/table.cdb strictly in file order: size header, image table, actors with their
     * shapes, then waypoint entries. After that it builds strings, loads images and adds the
     * flippers.
     */
    private void loadGameData() throws IOException
    {
    	board = null;
        board = new Puzzle(this);
        ballController = null;
        setState((byte) 0);
        pushState((byte) 1);
        bounceTimes = null;
        blocks = null;
        eventActions = null;
        altScripts = null;
        bumperLayout = null;
        frameData = null;
        altFrames = null;
        frames = null;
        activeBalls = null;
        choiceSources = null;
        activeBalls = new Vector();
        choiceSources = new Vector();
        // Fixed sizes: 15 flipper values, seven bonus slots, three lights and four menu buttons.
        startPositions = new int[ 15 ];
        bonusObjects = new GameObject[ 7 ];
        lights = new Cell2[ 3 ];
        lastScore = 0;
        menuButtons = null;
        menuButtons = new GameObject[ 4 ];
        try
        {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream( "/res/table.cdb" ));
            int size = dis.readInt();
            eventActions = new Object[size] [][];
            altScripts = new Object[size] [][];
            bumperLayout = new Object[size] [][];
            slots = new Cell2[size];
            // The image table is a short count followed by one byte and one name per entry. Actors
            // index it with the byte read below, which must be below this count.
            byte[] res = new byte[ dis.readShort() ];
            String[] imgFileName = new String[ res.length ];
            Hashtable images = new Hashtable();
            for( int i = 0; i < res.length; i++ )
            {
                res[i] = (byte)dis.readByte();
                imgFileName[i] = dis.readUTF();
            }
            actors = new GameObject[ dis.readShort() ];
            for( int i = 0; i < actors.length; i++) {
                int dAction = dis.readInt();
                GameObject curActor = null;
                byte tmpByte = dis.readByte();
                Image img = (Image)images.get( imgFileName[tmpByte] );
                curActor = new GameObject( dAction, res[ tmpByte ],img, this );
                // Only the first actor sets frameCounter and mapWidth from its image height and
                // width, falling back to 415 and 240 without an image.
                if(i == 0) {
                    if(curActor.image != null) {
                        frameCounter = curActor.image.getHeight();
                        mapWidth = curActor.image.getWidth();
                    }
                    else {
                        frameCounter = 415;
                        mapWidth =240;
                        }
                }
    
                if(curActor.direction == 12)
                {
                    GameScene.allocateAnimState(curActor);
                }
                // Directions 14 to 20 fill bonusObjects 0 to 6 in order. A later actor with the
                // same direction replaces an earlier one.
                switch(curActor.direction) {
                    case 14:
                        bonusObjects[0] = curActor;
                        break;
                    case 15:
                        bonusObjects[1] = curActor;
                        break;            
                    case 16:
                        bonusObjects[2] = curActor;
                        break;
                    case 17:
                        bonusObjects[3] = curActor;
                        break;
                    case 18:
                        bonusObjects[4] = curActor;
                        break;
                    case 19:
                        bonusObjects[5] = curActor;
                        break;
                    case 20:
                        bonusObjects[6] = curActor;
                        break;
                    case 30:
                        dialogTarget = curActor;
                        break;
                }
                if( curActor.isAirborne ())
                {
                    curActor.setState( (byte) 2 );
                }
                // Values 0 to 3 set frame to 1, 2, 4 or 8, and frame 1 also clears lastAction.
                // Values of 4 and above set lastAction to the value minus 4 with frame 2, so 6
                // gives lastAction 2.
                if( (tmpByte = dis.readByte()) <= 3)
                {
                    curActor.frame = 1 << tmpByte;
                    if( curActor.frame == 1 )
                    {
                        curActor.lastAction = 0;
                    }
                }
                else
                {
                    curActor.lastAction = (byte)(tmpByte - 4);
                    curActor.frame = 2;
                }
                short tmpPosX = (short)dis.readShort();
                short tmpPosY = (short)dis.readShort();
                // frame is saved before the position is written and restored after it, so the
                // value decoded above survives the coordinate assignment.
                int tmpDirX = curActor.frame;
                short posXYSet = tmpPosY;
                curActor.x = tmpPosX;
                curActor.y = posXYSet;
                curActor.frame = tmpDirX;
                switch(curActor.direction) {
                        case 4:
                            currentLayer = curActor;
                            break;
                        case 5:
                            buttons[0] = curActor;
                            break;
                        case 11:
                            buttons[1] = curActor;
                            break;            
                    }
    
                // Each of these kind values owns one fixed menuButtons slot. The one in slot 0 is
                // also put in state 4.
                switch(curActor.kind)
                {
                    case -1122074770:
                        menuButtons[menuButtons.length - 1] = curActor;
                        break;
                    case -100717211:
                        menuButtons[menuButtons.length - 3] = curActor;
                        break;
                    case 466468292:
                        menuButtons[menuButtons.length - 2] = curActor;
                        break;
                    case 1631594430:
                        menuButtons[menuButtons.length - 4] = curActor;
                        menuButtons[menuButtons.length - 4].setState( (byte) 4 );
                        break;
                }
    
                // Shape count for this actor. A zero or negative byte reads no shapes.
                byte CircleRadius = (byte)dis.readByte();
                byte PlaneRestitution = 0;
                int shapeGlobalID = 0;
                int dFrictionAir = 0;
                // segment read before the input state exists, used once it is created
                short tempShape = 0;
                short tempShape2 = 0;
                short dPlane = 0;
                short dianqiangx = 0;
                for( int j = 0; j < CircleRadius; j++ )
                {
                    dFrictionAir = 0;
                    shapeGlobalID = dis.readInt();
                    switch( PlaneRestitution = (byte)dis.readByte()) {
                        case 0:
                        {
                            short startX = dis.readShort();
                            short startY = dis.readShort();
                            short endX = dis.readShort();
                            short endY = dis.readShort();
                            if( ballController != null ) {
                                dFrictionAir = ballController.addSegment(new Vec2(FixedMath.toFixed( startX ),FixedMath.toFixed( startY )),new Vec2(FixedMath.toFixed( endX ),FixedMath.toFixed( endY )));
                            }
                            else {
                                tempShape = startX;
                                dPlane = endX;
                                tempShape2 = startY;
                                dianqiangx = endY;
                            }
                            break;
                        }
                        case 1:
                        {
                            short centerX = dis.readShort();
                            // The stored value is halved before conversion, so 30 gives an arc of
                            // 15.
                            short centerY = dis.readShort();
                            int RestartZone = dis.readShort();
                            dFrictionAir = ballController.addArc(new Vec2(FixedMath.toFixed( centerX ),FixedMath.toFixed( centerY )),FixedMath.toFixed( RestartZone >> 1));
                            break;
                        }
                    }
                    // Slots are indexed by the id that ballController returns, so those ids must
                    // stay below the header size.
                    slots[dFrictionAir] = new Cell2(shapeGlobalID,this,dFrictionAir);
                    switch( PlaneRestitution = (byte)dis.readByte() ) {
                        case 1:
                            ballController.setEdgeEnabled(dFrictionAir,true);
                            // Flag 1 also carries the 15 flipper values as decimal strings, five
                            // per flipper.
                            for( int k = 0; k < startPositions.length; k++ ) {
                                startPositions[k] = Integer.parseInt(dis.readUTF());
                            }
                            break;
                        case 2:
                            ballController.setEdgeEnabled(dFrictionAir,true);
                            break;
                        case 4:
                            ballController.setEdgeState(dFrictionAir,(byte) 2);
                            break;
                        case 5:
                            ballController.setEdgeState(dFrictionAir,(byte) 3);
                            // lights holds three entries, so at most three edges may carry flag 5.
                            // lastScore counts them here.
                            lights[lastScore] = slots[dFrictionAir];
                            lastScore++;
                            break;
                        case 3:
                            fps = dis.readByte();
                            Walker.slot = dis.readByte();                             
                            // The InputState is built from the header size and the fps byte just
                            // read. The buffered segment is added only after this, and bounceTimes
                            // is sized by fps, so every string index from addString must be below
                            // fps.
                            ballController = new InputState( 1,size, 1, 2, fps ,this);
                            dFrictionAir = ballController.addSegment(new Vec2( FixedMath.toFixed( tempShape ) ,FixedMath.toFixed( tempShape2 ) ),new Vec2( FixedMath.toFixed( dPlane ) ,FixedMath.toFixed( dianqiangx ) ));
                            bounceTimes = new int[fps];
                            InputState.reset();
                            break;
                    }
                    // Event data follows each shape in the stream and is read in mode 0 against
                    // the shape's id.
                    readEventData( dFrictionAir,dis,0 );
                }            
                actors[i] = curActor;
            }
    
            short Scale = dis.readShort();
            frameData = new Object[Scale][][];
            altFrames = new Object[Scale][][];
            frames = new Object[Scale][][];
            blocks = new Cell[Scale];
            int[][][] dWayPoints = new int[Scale][2][];
            int[][] dStepTimes = new int[Scale][];
            byte[] jiaoduLimitLowerStatus = new byte[Scale];
            for( int i = 0; i < Scale; i++)
            {
                // Header layout: [0] id, [1] enabled flag, [2] and [3] start and end step time,
                // [4..11] up to eight linked ids, [12] the entry's own index.
                dWayPoints[i][0] = new int[ 13 ];
                int j = dis.readInt();
                dWayPoints[i][0][0] = j;
                dWayPoints[i][0][12] = i;
                // One byte of each entry is read and discarded.
                dis.readByte();
                // Only a zero flag byte enables the entry. Any other value stores -1.
                if((j = (byte)dis.readByte()) == 0) {
                    dWayPoints[i][0][1] = j;
                }
                else {
                    dWayPoints[i][0][1] = -1;
                    }
                dWayPoints[i][0][2] = Integer.parseInt(dis.readUTF());
                dWayPoints[i][0][3] = Integer.parseInt(dis.readUTF());
                // All eight link strings are read even for a disabled entry, to keep the stream
                // aligned. A disabled entry stores -1 for each link instead.
                for(int k = 0 ;k < 8;k++) {
                    if( dWayPoints[i][0][1] == 0 ) {
                        dWayPoints[i][0][4 + k] = Integer.parseInt(dis.readUTF());
                    }
                    else {
                        dWayPoints[i][0][4 + k] = -1;
                        dis.readUTF();
                    }
                }
                jiaoduLimitLowerStatus[i] = (byte)dis.readByte();
                readEventData( i,dis,1 );
                // 长度
                if( (j = dis.readInt()) == 0 ) {
                    String s2 = "wayPoint export error " + dWayPoints[i][0][0];
                    System.out.println( s2 );
                }
                // Paths over 20 points keep every fifth point and size the arrays for j / 5
                // points. For example, j = 23 keeps points 0, 5, 10 and 15 in 8 ints, and point 20
                // is dropped by the bound check below.
                if( j > 20 ) {
                    dWayPoints[i][1] = new int[(j / 5) << 1];
                    dStepTimes[i] = new int[j / 5];
                }
                else {
                    dWayPoints[i][1] = new int[j << 1];
                    dStepTimes[i] = new int[j];
                }
                int dMoveSpeed = FixedMath.toFixed( dWayPoints[i][0][2] );
                int dCurStepTime = FixedMath.toFixed( dWayPoints[i][0][3] );
                // Step times run linearly from the start value to the end value in fixed point,
                // with the step being the span divided by the count. For example, start 10, end 20
                // and 5 steps give a step of 2 and values 10, 12, 14, 16, then 20, because the
                // last one is forced to the end value.
                int dTurnRate = FixedMath.divide((dCurStepTime - dMoveSpeed),FixedMath.toFixed( dStepTimes[i].length ));
                for( int k = 0; k < dStepTimes[i].length; k++ ) {
                    if( k == 0 ) {
                        dStepTimes[i][k] = dMoveSpeed;
                    }
                    else if( k == dStepTimes[i].length - 1 ) {
                        dStepTimes[i][k] = dCurStepTime;                        
                    }
                    else {
                        dStepTimes[i][k] = dStepTimes[i][k - 1] + dTurnRate;
                    }
                }
                int dLastAngle = 0;
                // Both shorts of every point are read even when the point is dropped, so the
                // stream stays aligned for the next entry.
                for( int k = 0; k < j; k++ ) {
                    if( j > 20 ) {
                        if( k % 5 != 0 ) {
                            dis.readShort();
                            dis.readShort();
                            continue;
                        }
                        if( dLastAngle >= dWayPoints[i][1].length - 1 ) {
                            dis.readShort();
                            dis.readShort();
                            continue;
                            }
                    }
                    dWayPoints[i][1][dLastAngle] = FixedMath.toFixed(dis.readShort());
                    dLastAngle++;
                    dWayPoints[i][1][dLastAngle] = FixedMath.toFixed(dis.readShort());
                    dLastAngle++;
                    }
            }            
            // highScores2 has 20 entries and is indexed by waypoint entry, so at most 20 entries
            // fit. Entries that create no string keep -1.
            for( int i = 0; i < highScores2.length; i++ )
            {
                highScores2[ i ]  = -1;
            }
            int dRopeIndex = 0;
            for( int i = 0; i < dWayPoints.length; i++ )
            {
                int dPointsTail = 0;
                int k;
                int dStepTimesIndex = k = 0;
                // Scratch buffers use -1 to mark unused cells. One string, with its links, must
                // fit in 200 step times and 400 coordinates.
                int[] temp2 = new int[200];
                int[] temp3 = new int[400];
                for( int l = 0; l < temp3.length; l++ )
                {
                    temp3[l] = -1;
                }
                for( int i1 = 0; i1 < temp2.length; i1++ )
                {
                    temp2[i1] = -1;
                }
                // k is still 0 here, so this tests the header flag. Only entries whose flag byte
                // was 0 become strings.
                if( dWayPoints[i][k][1] == 0 )
                {
                    k = dWayPoints[i][k][0];
                    highScores2[ i ] = k;
                    blocks[dWayPoints[i][0][12]] = new Cell(k,dWayPoints[i][0][12]);
                    for( int j1 = 0; j1 < dWayPoints[i][1].length; j1++ )
                    {
                        temp3[dPointsTail] = dWayPoints[i][1][j1];
                        dPointsTail++;
                    }
                    for( int k1 = 0; k1 < dStepTimes[i].length; k1++ )
                    {
                        temp2[dStepTimesIndex] = dStepTimes[i][k1];
                        dStepTimesIndex++;
                    }
                    for( int l1 = 0; l1 < 8; l1++ )
                    {
                        if( dWayPoints[i][0][4 + l1] != -1 )
                        {
                            // Linked ids are matched against every entry's id, disabled ones
                            // included. The linked entry's points and step times are appended
                            // after this entry's own points and step times.
                            for( int i2 = 0; i2 < dWayPoints.length; i2++ )
                            {
                                if( dWayPoints[i2][0][0] == dWayPoints[i][0][4 + l1] )
                                {
                                    for( int j2 = 0; j2 < dWayPoints[i2][1].length; j2++ )
                                    {
                                        temp3[dPointsTail] = dWayPoints[i2][1][j2];
                                        dPointsTail++;
                                    }
                                    for( int k2 = 0; k2 < dStepTimes[i2].length; k2++ )
                                    {
                                        temp2[dStepTimesIndex] = dStepTimes[i2][k2];
                                        dStepTimesIndex++;
                                    }
                                }
                            }
                        }
                    }
                    int temp4 = 0;
                    for( int l2 = 0; l2 < temp3.length; l2++ )
                    {
                        if( temp3[l2] != -1 ) {
                            temp4++;
                        }
                    }
                    // Each point takes two coordinates, so the step-time count is half the
                    // coordinate count.
                    int[] temp5 = new int[temp4];
                    int[] temp6 = new int[temp4 / 2];
                    for( int k3 = 0; k3 < temp5.length; k3++ ) {
                        temp5[k3] = temp3[k3];
                    }
                    for( int j3 = 0; j3 < temp6.length; j3++ ) {
                        temp6[j3] = temp2[j3];
                    }
                    k = ballController.addString( temp5, temp6 );
                    bounceTimes[k] = blocks[dWayPoints[i][0][12]].row;
                    blocks[dWayPoints[i][0][12]].index = k;
                    // Status 1 unpins end 1 and status 2 unpins end 0. dRopeIndex counts only the
                    // strings created so far, in the order addString was called.
                    switch( jiaoduLimitLowerStatus[i] )
                    {
                        case 1:
                            ballController.setStringPinned( dRopeIndex, 1, false );
                            break;
                        case 2:
                            ballController.setStringPinned( dRopeIndex, 0, false );
                            break;
                    }
                    dRopeIndex++;
                }
            }
    
            // Any read or parse error jumps past the rest of the table, and loading continues
            // below. The flipper setup there relies on ballController and startPositions having
            // been filled from the table.
            dis.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        audio = new GameScene(this);
        try {
            // An IOException is ignored here and leaves backBuffer at its previous value.
            backBuffer = Image.createImage( "/res/display.png" );
        } catch( IOException ex ) {
        }
        animation = null;
        animation = new SpriteAnimator( "/res/display.dat", this.backBuffer );
        backgroundImage = Image.createImage( "/res/num.png" );
        commaImage = Image.createImage( "/res/comma.png" );
        // num.png holds ten digit glyphs side by side, so a 100-pixel-wide image gives 10-pixel
        // digits.
        digitWidth = backgroundImage.getWidth() / 10;
        digitHeight = backgroundImage.getHeight();
        commaWidth= commaImage.getWidth();
        sideImage = Image.createImage( "/res/pic.png" );
        setCaption(labels[KeyCodes.labelIndex]);
        pushState((byte) 9);
        launchPower = 0;
        lightStep = 0;
        lightDelay = 0;
        lightPause = 0;
        this.lightForward = true;
        this.gameState = new Walker( -1, (byte)7, this );
        this.audio.update();
        // Each flipper takes five table values: the first two are the pivot and the other three
        // are passed on in fixed point. The left flipper uses values 0 to 4, and the two right
        // flippers use 5 to 9 and 10 to 14.
        ballController.addLeftFlipper( new Vec2(FixedMath.toFixed(startPositions[0]),FixedMath.toFixed(startPositions[1])),FixedMath.toFixed(startPositions[2]),FixedMath.toFixed(startPositions[3]),FixedMath.toFixed(startPositions[4]));
        ballController.addRightFlipper( new Vec2(FixedMath.toFixed(startPositions[5]),FixedMath.toFixed(startPositions[6])),FixedMath.toFixed(startPositions[7]),FixedMath.toFixed(startPositions[8]),FixedMath.toFixed(startPositions[9]));
        ballController.addRightFlipper( new Vec2(FixedMath.toFixed(startPositions[10]),FixedMath.toFixed(startPositions[11])),FixedMath.toFixed(startPositions[12]),FixedMath.toFixed(startPositions[13]),FixedMath.toFixed(startPositions[14]));
        keyCode = 23;
        if( animation != null )
        {
            animation.setSequence( 0 );
        }
        InputState.showEdgeBounds = false;
        InputState.showDebugTrail = false;
        InputState.showBallTrail = true;
        InputState.showFlipperAids = false;
        effectImages = new Image[3];
        for( int i = 0; i < effectImages.length; i++ )
        {
            effectImages[i] = Image.createImage( "/res/e" + i + ".png" );
        }
        backBuffer2 = new SpriteAnimator( "/res/timeMachine.dat", "/res/timeMachine.png" );
    }
    public final void run() {
        try {
            // Each pass aims at 50 ms. A 30 ms pass sleeps 20 ms, and a pass of 50 ms or more
            // still sleeps 5 ms so other threads run.
            while(running) {
                long sleepTime = System.currentTimeMillis();
                if(!tick()) {
                  switch (gameState2) {
                    case 0:
                        if (board.pending) {
    
                        }
                        break;
                    case 4:
                        // Loading runs only while canAdvance is false and sets it true afterwards,
                        // so each load happens once until something clears the flag. fadeStep 0
                        // loads the table, and the other steps load the high-score image.
                        if (!canAdvance) {
                            canAdvance = false;
                            switch (fadeStep) {
                                case 0:
                                    try {
                                        loadGameData();
                                    }
                                    catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    break;
    
                                case 1:
                                case 3:
                                    menuController.loadHighScoreImage();
                                    break;
                                case 2:
                                    menuController.loadHighScoreImage();
                                    break;
                            }
                            canAdvance = true;
                        }
                    default:
                        break;
                  }
                }
                // No repaint while in state 4, so loading does not compete with painting.
                if( gameState2 != 4 )
                {
                    repaint();
                    serviceRepaints();
                }
                this.elapsedTime = System.currentTimeMillis() - sleepTime;
                Thread.yield();
                if(elapsedTime < 50L) {
                    Thread.sleep( 50L - elapsedTime );
                } else {
                    Thread.sleep (5L);
                }
                this.elapsedTime = System.currentTimeMillis() - sleepTime;
            }
        } catch (Exception ex_141) {
            System.out.println("run error!!!");
            ex_141.printStackTrace();
        }
    }
    private int fps;
}
