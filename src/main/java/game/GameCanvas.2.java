package game;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.FixedMath;
import unnamed.InputState;
import unnamed.KeyState;
import unnamed.LightSink;
import unnamed.MenuScreen;
import unnamed.RegionDrawer;
import unnamed.ScreenListener;
import unnamed.Vec2;

/**
 * Game screen that reads keys and draws every screen from paint, choosing the screen by gameState2
 * and, inside screen 0, by energy.
 */
public final class GameCanvas extends ScreenListener implements LightSink, Runnable {
    private int slidePause;

    private int endTicks;

    /**
     * Runs one frame: an input pass, then a drawing pass. Both are chosen by gameState2 and,
     * within screen 0, by energy. The screen is taken to be 240 by 320 throughout.
     */
    protected final void paint(Graphics g) {
        frameStart = System.currentTimeMillis();
        lastTick = frameStart;
        // Keys are polled once per frame, before any key test in either pass.
        KeyState.poll();
        // The engine context is created on the first frame that finds none.
        if (Shared.context == null) {
            Shared.context = new RegionDrawer();
        }
        try {
            // When the base class handles the frame, neither the input nor the drawing below runs.
            if (super.render(g)) {
                return;
            }
            // Input handling for the current screen
            switch (gameState2) {
                case 0:
                    switch (energy) {
                        case 0:
                            // Breaking out of l3 skips only the rest of the flipper, light and
                            // cheat-row handling. The language 4 block below still runs.
                            l3: {
                                if (gameState != null) {
                                    // Cheat code toggles cheat mode
                                    if (KeyState.matchSequence(new int[]{0x20, 0x80, 0x80, 0x20})) {
                                        board.wasBad = !board.wasBad;
                                    }
                                    // The pause key takes the whole frame: flipper input is not
                                    // read on a frame where it is pressed.
                                    if (KeyState.isKeyPressed(0x20000)) {
                                        if (paused) {
                                            paused = false;
                                            setState2((byte) 0);
                                        } else {
                                            paused = true;
                                            setState2((byte) 1);
                                        }
                                    } else {
                                        // Key 0x8000 works only in cheat mode. Entering copies
                                        // ball 0's vector into boardX and boardY and toggles
                                        // InputState's pause. Leaving toggles the pause back and
                                        // hands canvasBuffer to pullBall for ball 0.
                                        if (board.wasBad && KeyState.isKeyPressed(0x8000)) {
                                            if (!board.pending) {
                                                board.pending = true;
                                                InputState.togglePause();
                                                boardX = ballController.getBallVelocity(0).x;
                                                boardY = ballController.getBallVelocity(0).y;
                                            } else {
                                                board.pending = false;
                                                InputState.togglePause();
                                                ballController.pullBall(0, canvasBuffer);
                                                board.pending = false;
                                            }
                                        }
                                        // Cheat mode: move the ball by hand or adjust its launch vector
                                        if (board.pending) {
                                            // With 0x100000 held, left and right scale
                                            // canvasBuffer by 0.9 or 1.1, and up and down turn it
                                            // by 4 fixed-point units. Otherwise the keys move the
                                            // ball 4 units across or 2 units up or down per frame,
                                            // and the scene is ticked so the move shows.
                                            if (KeyState.isKeyHeld(0x100000)) {
                                                if (KeyState.isKeyHeld(4)) {
                                                    canvasBuffer.multiply(FixedMath.parseFixed("0.9"));
                                                }
                                                if (KeyState.isKeyHeld(8)) {
                                                    canvasBuffer.multiply(FixedMath.parseFixed("1.1"));
                                                }
                                                if (KeyState.isKeyHeld(1)) {
                                                    // Unary minus binds before the shift, so this is
                                                    // (-ONE) << 2, a step of -4 in fixed point that
                                                    // matches the +4 step below.
                                                    canvasBuffer.rotateByAngle(-FixedMath.ONE << 2);
                                                }
                                                if (KeyState.isKeyHeld(2)) {
                                                    canvasBuffer.rotateByAngle(FixedMath.ONE << 2);
                                                }
                                            } else {
                                                if (KeyState.isKeyHeld(4)) {
                                                    boardX -= FixedMath.ONE << 2;
                                                }
                                                if (KeyState.isKeyHeld(8)) {
                                                    boardX += FixedMath.ONE << 2;
                                                }
                                                if (KeyState.isKeyHeld(1)) {
                                                    boardY -= FixedMath.ONE << 1;
                                                }
                                                if (KeyState.isKeyHeld(2)) {
                                                    boardY += FixedMath.ONE << 1;
                                                }
                                                ballController.pushBall(0, new Vec2(boardX, boardY));
                                                gameState.tick();
                                            }
                                        }
                                        // Random side when both flippers share one key
                                        int side = Math.abs(board.rng.nextInt()) % 2;
                                        // Key 4 drives the left flipper and key 8 the right one,
                                        // and board.ready swaps the two. Keys 0x100000 and 0x200
                                        // count as both.
                                        if (!KeyState.isKeyHeld(4) && !KeyState.isKeyHeld(0x100000) && !KeyState.isKeyHeld(0x200)) {
                                            if (!board.ready) {
                                                ballController.setLeftFlipper(false);
                                                disarmSlots(true);
                                            } else {
                                                ballController.setRightFlipper(false);
                                                disarmSlots(false);
                                            }
                                        } else {
                                            // With board.ready and a shared key held, only one
                                            // flipper rises per frame. Side 0 raises the left one
                                            // here and leaves l3; side 1 raises the right one
                                            // below and leaves at the side-1 check. Either way the
                                            // light and cheat-row steps are skipped that frame.
                                            if (board.ready && (KeyState.isKeyHeld(0x100000) || KeyState.isKeyHeld(0x200)) && side == 0) {
                                                if (!board.ready) {
                                                    ballController.setRightFlipper(true);
                                                    armSlots(false);
                                                    break l3;
                                                }
                                                ballController.setLeftFlipper(true);
                                                armSlots(true);
                                                break l3;
                                            }
                                            if (!board.ready) {
                                                ballController.setLeftFlipper(true);
                                                armSlots(true);
                                            } else {
                                                ballController.setRightFlipper(true);
                                                armSlots(false);
                                            }
                                        }
                                        if (!KeyState.isKeyHeld(8) && !KeyState.isKeyHeld(0x100000) && !KeyState.isKeyHeld(0x200)) {
                                            if (!board.ready) {
                                                ballController.setRightFlipper(false);
                                                disarmSlots(false);
                                            } else {
                                                ballController.setLeftFlipper(false);
                                                disarmSlots(true);
                                            }
                                        } else {
                                            if (board.ready && (KeyState.isKeyHeld(0x100000) || KeyState.isKeyHeld(0x200)) && side == 1) {
                                                break l3;
                                            }
                                            if (!board.ready) {
                                                ballController.setRightFlipper(true);
                                                armSlots(false);
                                            } else {
                                                ballController.setLeftFlipper(true);
                                                armSlots(true);
                                            }
                                        }
                                        // Runs every frame, so the lights follow the key. While it
                                        // is held, every non-null light gets edge state -1 and
                                        // kind 1; once it is released they get 3 and kind 0.
                                        if (KeyState.isKeyHeld(0x100000)) {
                                            for (int i = 0; i < lights.length; i++) {
                                                if (lights[i] != null) {
                                                    ballController.setEdgeState(lights[i].level, (byte) -1);
                                                    lights[i].kind = 1;
                                                }
                                            }
                                        } else {
                                            for (int i = 0; i < lights.length; i++) {
                                                if (lights[i] != null) {
                                                    ballController.setEdgeState(lights[i].level, (byte) 3);
                                                    lights[i].kind = 0;
                                                }
                                            }
                                        }
                                        // Rows run 0 to 4. The reverse sequence selects the next
                                        // row and wraps from 4 back to 0; the forward sequence
                                        // places the current row unless it is 4.
                                        if (board.wasBad) {
                                            if (KeyState.matchSequence(new int[]{0x20, 0x80, 0x800, 0x2000})) {
                                                if (board.currentRow != 4) {
                                                    board.place(board.currentRow);
                                                }
                                            } else if (KeyState.matchSequence(new int[]{0x2000, 0x800, 0x80, 0x20})) {
                                                if (board.currentRow < 4) {
                                                    board.select((byte) (board.currentRow + 1));
                                                } else {
                                                    board.select((byte) 0);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // This sits outside l3, so it runs even when gameState is null or l3
                            // was left early. Keys 4 and 8 cycle board.mode through the indices of
                            // spriteIdsB, wrapping at both ends.
                            if (language == 4) {
                                if (KeyState.isKeyPressed(4)) {
                                    if (board.mode > 0) {
                                        board.mode--;
                                    } else {
                                        board.mode = (byte) (KeyCodes.spriteIdsB.length - 1);
                                    }
                                } else if (KeyState.isKeyPressed(8)) {
                                    if (board.mode < KeyCodes.spriteIdsB.length - 1) {
                                        board.mode++;
                                    } else {
                                        board.mode = 0;
                                    }
                                } else if (KeyState.isKeyPressed(0x100000)) {
                                    audio.advanceLevel();
                                }
                            }
                            break;
                        // On these screens the pause key only pauses, never resumes.
                        case 1:
                        case 8:
                        case 11:
                            if (KeyState.isKeyPressed(0x20000)) {
                                if (!paused) {
                                    paused = true;
                                    setState2((byte) 1);
                                }
                                break;
                            }
                            if (KeyState.isKeyPressed(0x100000)) {
                                clearSession();
                                pushState((byte) 0);
                                KeyState.releaseKey(0x100000);
                            }
                            break;
                        case 2:
                        case 4:
                        case 5:
                            if (KeyState.isKeyPressed(0x20000) && !paused) {
                                paused = true;
                                setState2((byte) 1);
                            }
                            break;
                        case 3:
                            // High score name entry
                            if (KeyState.isKeyPressed(0x20000) && !paused) {
                                paused = true;
                                setState2((byte) 1);
                                break;
                            }
                            // Confirm stores a score only when a new high score was found; either
                            // way the screen resets to state 1.
                            if (KeyState.isKeyPressed(0x100000)) {
                                String score = nameBuffer.toString();
                                if (hiScoreNew) {
                                    // comboMultiplier is the 1-based rank found when the game
                                    // ended. Entries from that rank down move one place and the
                                    // last entry drops out. With five entries and rank 2, entries
                                    // 1 to 3 move to 2 to 4 and the new score goes to index 1.
                                    for (int i = highScores.length - 1; i > comboMultiplier - 1; i--) {
                                        highScores[i] = highScores[i - 1];
                                        highNames[i] = highNames[i - 1];
                                    }
                                    highScores[comboMultiplier - 1] = board.moves;
                                    highNames[comboMultiplier - 1] = score;
                                    saveHighScores();
                                }
                                reset((byte) 1);
                            }
                            // Letter editing is read only once hintIndex is 2; it is set to 0 when
                            // name entry opens.
                            if (entryPhase == 2) {
                                if (KeyState.isKeyPressed(2)) {
                                    // The alphabet has 27 symbols, A to Z and a space. Up and down
                                    // wrap around it and write the chosen symbol under the cursor.
                                    if (charIndex < "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length() - 1) {
                                        charIndex++;
                                    } else {
                                        charIndex = 0;
                                    }
                                    nameBuffer.setCharAt(cursorPos, "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(charIndex));
                                } else if (KeyState.isKeyPressed(1)) {
                                    if (charIndex > 0) {
                                        charIndex--;
                                    } else {
                                        charIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length() - 1;
                                    }
                                    nameBuffer.setCharAt(cursorPos, "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(charIndex));
                                }
                                // After the cursor moves, charIndex is looked up from the letter
                                // under it, so the next up or down step starts there. The break
                                // skips the left-key check in the same frame.
                                if (KeyState.isKeyPressed(8)) {
                                    if (cursorPos < nameBuffer.length() - 1) {
                                        cursorPos++;
                                    } else {
                                        cursorPos = 0;
                                    }
                                    currentChar = nameBuffer.charAt(cursorPos);
                                    for (int i1 = 0; i1 < "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length(); i1++) {
                                        if (currentChar == "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(i1)) {
                                            charIndex = i1;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                if (KeyState.isKeyPressed(4)) {
                                    if (cursorPos > 0) {
                                        cursorPos--;
                                    } else {
                                        cursorPos = nameBuffer.length() - 1;
                                    }
                                    currentChar = nameBuffer.charAt(cursorPos);
                                    for (int i1 = 0; i1 < "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length(); i1++) {
                                        if (currentChar == "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(i1)) {
                                            charIndex = i1;
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        case 9:
                            if (KeyState.isKeyPressed(0x20000)) {
                                if (!paused) {
                                    paused = true;
                                    setState2((byte) 1);
                                    // Pausing here also stops the backButton music.
                                    if (backButton != null) {
                                        backButton.stop();
                                    }
                                }
                                break;
                            }
                            // Restarting from this screen goes back to state 1 and jumps to script
                            // 26. It rebuilds the scene view and puts every airborne actor into
                            // state 2 before row 0 is selected.
                            if (KeyState.isKeyPressed(0x100000)) {
                                pushState((byte) 1);
                                gotoScript((byte) 26);
                                gameState.resetHome();
                                gameState.tick();
                                clampScroll();
                                for (int i2 = 0; i2 < actors.length; i2++) {
                                    if (actors[i2] != null && actors[i2].isAirborne()) {
                                        actors[i2].setState((byte) 2);
                                    }
                                }
                                board.select((byte) 0);
                                muted = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    menuController.updateSettings();
                    break;
                case 2:
                    handleInput();
                    break;
                case 3:
                    if (helpPhase == 1) {
                        if (KeyState.isKeyPressed(0x10000)) {
                            // fgMode 0 quits the MIDlet and 1 returns to state 1. The back key
                            // returns to the screen stored in menuSelection.
                            switch (fgMode) {
                                case 0:
                                    Pinball.pinball.destroyApp(true);
                                    break;
                                case 1:
                                    reset((byte) 1);
                                    paused = false;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        if (KeyState.isKeyPressed(0x20000)) {
                            setState2(lastGameState);
                        }
                    }
                    break;
                case 4:
                    // gap 2 is set by the loading draw pass when it waits for a key.
                    if (gap == 2 && KeyState.isKeyPressed(0x100000)) {
                        applyPendingState();
                    }
                    break;
                case 6:
                    // actionPending latches the press. The switch to screen 2 waits until the menu
                    // reports its transition done, and both flags are cleared, so the next switch
                    // needs a fresh press and a fresh transition.
                    if (introPhase == 1) {
                        if (KeyState.isKeyPressed(0x100000)) {
                            transitionPending = true;
                        } else if (KeyState.isKeyPressed(0x20000)) {
                            Pinball.pinball.destroyApp(true);
                        }
                        if (transitionPending && menuController.transitionDone) {
                            menuController.transitionDone = false;
                            transitionPending = false;
                            setState2((byte) 2);
                        }
                    }
                    break;
                case 7:
                    updateMenus();
                    break;
                case 8:
                    updateMenus();
                    break;
                // Both soft keys lead to screen 6 and differ only in the flag passed to
                // setMenuButtons. The music restarts with play(-1), and a failure there is printed
                // and ignored.
                case 9:
                    if (KeyState.isKeyPressed(0x10000)) {
                        setMenuButtons(true);
                        setState2((byte) 6);
                        if (currentScreen != null) {
                            try {
                                currentScreen.play(-1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                    if (KeyState.isKeyPressed(0x20000)) {
                        setMenuButtons(false);
                        setState2((byte) 6);
                        if (currentScreen != null) {
                            try {
                                currentScreen.play(-1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                case 10:
                    // Cursor keys are read only while brightness is 1; the confirm key sets it to
                    // 2, which ends cursor input. The cursor stays between 0 and 8 - recentCount.
                    if (scoresPhase == 1) {
                        if (KeyState.isKeyPressed(0x20000)) {
                            transitionPending = true;
                            scoresPhase = 2;
                        } else if (KeyState.isKeyPressed(1)) {
                            if (scrollTop > 0) {
                                scrollTop--;
                            }
                        } else if (KeyState.isKeyPressed(2) && scrollTop + visibleRows < 8) {
                            scrollTop++;
                        }
                    }
                    if (transitionPending && menuController.transitionDone) {
                        transitionPending = false;
                        menuController.transitionDone = false;
                        setState2((byte) 2);
                    }
                    break;
                case 11:
                    if (KeyState.isKeyPressed(0x100000)) {
                        reset((byte) 2);
                    }
                    // The draw pass for screen 11 counts endTicks too, so the two passes together
                    // reach 50 in about 25 frames.
                    if (endTicks < 50) {
                        endTicks++;
                        break;
                    }
                    reset((byte) 2);
                    break;
                case 12:
                    menuController.updateOptions();
                    break;
                default:
                    break;
            }

            // Drawing of the current screen
            switch (gameState2) {
                case 0:
                    g.setClip(0, 0, 240, 320);
                    switch (energy) {
                        case 0:
                            // The simulation and script steps run only while the game is neither
                            // paused nor board.busy. The scene and HUD below are still drawn.
                            if (!paused && !board.busy) {
                                if (gameState != null) {
                                    if (board.pending) {
                                        gameState.setOffset(counter, cursorY2);
                                    }
                                    // While InputState is paused, a press of key 32 advances the
                                    // ball physics by exactly one step.
                                    if (!gameState.moving) {
                                        if (!InputState.isPaused()) {
                                            ballController.step();
                                        } else if (KeyState.isKeyPressed(32)) {
                                            ballController.step();
                                        }
                                    }
                                    gameState.tick();
                                    clampScroll();
                                    runEvents(-1, (byte) 1, 0);
                                    if (gameState != null && !gameState.moving) {
                                        for (int k = 0; k < 3; k++) {
                                            FrameTimer startTimer;
                                            if (board.slots[k] != null && (startTimer = board.slots[k]).started) {
                                                // Time is read through the timer's own gameCanvas,
                                                // and timers only advance while gameState is not
                                                // moving.
                                                startTimer.elapsed += startTimer.gameCanvas.elapsedTime;
                                                // A slot timer stops once its total passes
                                                // startTime, not when it equals it. With startTime
                                                // 1000 and 40 per frame it stops on the 26th frame
                                                // (1040), not the 25th (1000).
                                                if (startTimer.elapsed > startTimer.startTime) {
                                                    startTimer.started = false;
                                                }
                                            }
                                        }
                                    }
                                }
                                switch (language) {
                                    case 0:
                                        // Script wait ops count frames in ballY up to maxCount and
                                        // then run the next op, so a negative maxCount halts the
                                        // script at this op. Op 23 waits only while busy; op 24
                                        // first pages its text.
                                        switch (keyCode) {
                                            case 23:
                                                if (busy && maxCount >= 0) {
                                                    if (ballY < maxCount) {
                                                        ballY++;
                                                    } else {
                                                        runScriptOp();
                                                    }
                                                }
                                                break;
                                            case 24:
                                                if (finished) {
                                                    if (maxCount >= 0) {
                                                        if (ballY < maxCount) {
                                                            ballY++;
                                                        } else {
                                                            runScriptOp();
                                                        }
                                                    }
                                                    break;
                                                }
                                                // Page through the text, one page every 50 frames
                                                if (activeSprite != null) {
                                                    // A single-line sprite finishes at once. With
                                                    // several lines, each page stays for 51 frames
                                                    // (combo counts 0 to 50), and finished is set when
                                                    // nextPage returns true. With activeSprite null, the
                                                    // op never finishes.
                                                    if (activeSprite.lines.length > 1) {
                                                        if (combo < 50) {
                                                            combo++;
                                                        } else {
                                                            boolean flag1 = activeSprite.pager.nextPage();
                                                            combo = 0;
                                                            if (flag1) {
                                                                finished = true;
                                                            }
                                                        }
                                                    } else {
                                                        finished = true;
                                                    }
                                                }
                                                break;
                                            case 25:
                                            case 26:
                                            case 27:
                                            case 36:
                                            case 44:
                                            case 45:
                                                if (maxCount >= 0) {
                                                    if (ballY < maxCount) {
                                                        ballY++;
                                                    } else {
                                                        runScriptOp();
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 1:
                                        // After 50 frames, phases 4, 5 and 8 fall back to state 0;
                                        // any other phase is passed to setState as it is.
                                        if (idleFrames < 50) {
                                            idleFrames++;
                                            break;
                                        }
                                        if (phase2 != 4 && phase2 != 5 && phase2 != 8) {
                                            setState(phase2);
                                            break;
                                        }
                                        setState((byte) 0);
                                        break;
                                    default:
                                        break;
                                }
                                // Row 4 means no row is highlighted. Otherwise taken columns show
                                // state 3, and the row's target cell shows state 4 if it is free.
                                // The loop covers seven columns, so bonusObjects needs at least
                                // seven entries.
                                if (board.currentRow != 4) {
                                    for (int j1 = 0; j1 < 7; j1++) {
                                        if (board.isTaken(board.currentRow, (byte) j1)) {
                                            bonusObjects[j1].setState((byte) 3);
                                        }
                                    }
                                    GameObject object;
                                    if (!board.isTaken(board.currentRow, board.cells[board.currentRow]) && bonusObjects != null
                                            && (object = bonusObjects[board.cells[board.currentRow]]) != null) {
                                        object.setState((byte) 4);
                                    }
                                }
                                // debugMode and blinkPhase are static and flip each frame on their
                                // own as square waves. debugMode spends about six frames in each
                                // state (flashTimer runs 0 to 5 and back), blinkPhase about two
                                // (blinkTimer runs 0 to 1).
                                if (debugMode) {
                                    if (flashTimer < 5) {
                                        flashTimer++;
                                    } else {
                                        debugMode = false;
                                    }
                                } else if (flashTimer > 0) {
                                    flashTimer--;
                                } else {
                                    debugMode = true;
                                }
                                if (blinkPhase) {
                                    if (blinkTimer < 1) {
                                        blinkTimer++;
                                    } else {
                                        blinkPhase = false;
                                    }
                                } else if (blinkTimer > 0) {
                                    blinkTimer--;
                                } else {
                                    blinkPhase = true;
                                }
                                GameObject actor;
                                // Fires once, because hardMode is cleared before the switch to
                                // state 4.
                                if (board != null && board.hardMode && (actor = findActor(-1754547419)) != null && actor.visible) {
                                    board.hardMode = false;
                                    setState((byte) 4);
                                }
                                if (board != null) {
                                    // While positive, board.lastRow works as a frame countdown and
                                    // keeps the board locked. dialogTarget shows state 3 while
                                    // more than 50 frames remain and state 4 for the last 50. At 0
                                    // the lock is lifted and dialogTarget goes to state 2.
                                    if (board.lastRow > 0) {
                                        board.lastRow--;
                                        board.locked = true;
                                        if (dialogTarget != null) {
                                            if (board.lastRow > 50) {
                                                dialogTarget.setState((byte) 3);
                                            } else {
                                                dialogTarget.setState((byte) 4);
                                            }
                                        }
                                    } else {
                                        board.locked = false;
                                        if (dialogTarget != null) {
                                            dialogTarget.setState((byte) 2);
                                        }
                                    }
                                }
                            }
                            audio.render(g);
                            paintHud(g);
                            break;
                        case 1:
                            audio.render(g);
                            paintHud(g);
                            if (muted) {
                                drawScoreboard(g);
                            }
                            break;
                        case 2:
                            audio.render(g);
                            g.setClip(0, 0, 240, 27);
                            g.setColor(bgColor);
                            g.fillRect(0, 0, 240, 27);
                            paintChoices(g);
                            // ballY counts 50 frames before the result is checked.
                            if (ballY >= 50) {
                                ballBounces = board.moves;
                                comboMultiplier = 0;
                                hiScoreNew = false;
                                // comboMultiplier ends as the 1-based position of the first entry
                                // that board.moves beats, so the table is read highest first. With
                                // scores {900, 700, 500} and 800 moves the rank is 2. When nothing
                                // is beaten it ends at the table length, and this loop does not
                                // set hiScoreNew.
                                for (int i1 = 0; i1 < highScores.length; i1++) {
                                    comboMultiplier++;
                                    if (board.moves > highScores[i1]) {
                                        hiScoreNew = true;
                                        break;
                                    }
                                }
                                if (hiScoreNew) {
                                    setCaption(labels[KeyCodes.keyCodeX]);
                                    entryPhase = 0;
                                    ballY = 0;
                                    // The name starts as three copies of the alphabet's first
                                    // letter, which fixes its length at 3 for the cursor wrap.
                                    nameBuffer = new StringBuffer(new StringBuffer()
                                            .append("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".substring(0, 1))
                                            .append("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".substring(0, 1))
                                            .append("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".substring(0, 1)).toString());
                                    cursorPos = 0;
                                    charIndex = 0;
                                    pushState((byte) 3);
                                } else {
                                    reset((byte) 1);
                                }
                            } else {
                                ballY++;
                            }
                            drawBackground(g);
                            drawScanlines(g);
                            break;
                        case 3:
                            audio.render(g);
                            drawHighScoreEntry(g);
                            drawBackground(g);
                            drawScanlines(g);
                            break;
                        case 4:
                            audio.render(g);
                            drawResultsPanel(g);
                            break;
                        case 5:
                            audio.render(g);
                            drawCodeEntry(g);
                            drawBackground(g);
                            drawScanlines(g);
                            break;
                        case 6:
                            audio.render(g);
                            g.setClip(0, 0, 240, 27);
                            g.setColor(bgColor);
                            g.fillRect(0, 0, 240, 27);
                            // paintDialog returns true when the dialog is done; play then resumes
                            // at prevScriptPos.
                            if (paintDialog(g)) {
                                pushState((byte) 0);
                                gotoScript(prevScriptPos);
                                clearSession();
                            }
                            drawBackground(g);
                            drawScanlines(g);
                            break;
                        case 8:
                            audio.render(g);
                            drawInfoPanel(g);
                            if (muted) {
                                drawScoreboard(g);
                            }
                            break;
                        case 9:
                            audio.render(g);
                            g.setClip(0, 0, 240, 27);
                            g.setColor(bgColor);
                            g.fillRect(0, 0, 240, 27);
                            paintChoices(g);
                            drawBackground(g);
                            drawScanlines(g);
                            drawScoreboard(g);
                            // Slide the panel along the screen edges, pausing at each stop
                            switch (slideDirection) {
                                case 0:
                                    if (level < 27) {
                                        if (level + 2 < 27) {
                                            level += 2;
                                            break;
                                        }
                                        level = 27;
                                        break;
                                    }
                                    if (slidePause < 15) {
                                        slidePause++;
                                        break;
                                    }
                                    slidePause = 0;
                                    slideDirection = 2;
                                    break;
                                case 1:
                                    if (level > 320 - frameCounter) {
                                        if (level - 2 > 320 - frameCounter) {
                                            level -= 2;
                                            break;
                                        }
                                        level = 320 - frameCounter;
                                        break;
                                    }
                                    if (slidePause < 15) {
                                        slidePause++;
                                        break;
                                    }
                                    slidePause = 0;
                                    slideDirection = 3;
                                    break;
                                case 2:
                                    if (panelX < 0) {
                                        if (panelX + 2 < 0) {
                                            panelX += 2;
                                            break;
                                        }
                                        panelX = 0;
                                        break;
                                    }
                                    if (slidePause < 15) {
                                        slidePause++;
                                        break;
                                    }
                                    slidePause = 0;
                                    slideDirection = 1;
                                    break;
                                case 3:
                                    if (panelX > 240 - mapWidth) {
                                        if (panelX - 2 > 240 - mapWidth) {
                                            panelX -= 2;
                                            break;
                                        }
                                        panelX = 240 - mapWidth;
                                        break;
                                    }
                                    if (slidePause < 15) {
                                        slidePause++;
                                        break;
                                    }
                                    slidePause = 0;
                                    slideDirection = 0;
                                    break;
                                default:
                                    break;
                            }
                            updatePanel();
                            break;
                        case 11:
                            audio.render(g);
                            paintHud(g);
                            drawScoreboard(g);
                            break;
                        default:
                            break;
                    }
                    g.setClip(0, 0, 240, 320);
                    // Anchor 40 is BOTTOM|RIGHT and 36 is BOTTOM|LEFT, so this image sits in the
                    // bottom-right corner. With i equal to its width plus 7, the centre image
                    // starts at x = i and the plunger image ends at 240 - i; for a width of 50
                    // that gives 57 and 183.
                    g.drawImage(leftHudImage, 240, 320, 40);
                    int i = leftHudImage.getWidth() + 7;
                    g.drawImage(leftKeyImage, i, 320, 36);
                    g.drawImage(rightKeyImage, 240 - i, 320, 40);
                    // invertColors stays about six frames in each state. These breaks end screen 0's
                    // drawing once the counter is updated.
                    if (invertColors) {
                        if (fadeTicks < 5) {
                            fadeTicks++;
                            break;
                        }
                        invertColors = false;
                        break;
                    }
                    if (fadeTicks > 0) {
                        fadeTicks--;
                        break;
                    }
                    invertColors = true;
                    break;
                // The header band is 27 px tall, or 51 px when language is 7.
                case 1:
                    audio.render(g);
                    g.setColor(bgColor);
                    if (language != 7) {
                        g.setClip(0, 0, 240, 27);
                        g.fillRect(0, 0, 240, 27);
                    } else {
                        g.setClip(0, 0, 240, 51);
                        g.fillRect(0, 0, 240, 51);
                    }
                    drawScanlines(g);
                    menuController.drawSettings(g);
                    break;
                case 2:
                    menuController.drawMainMenu(g);
                    break;
                case 3:
                    menuController.drawHelp(g, fgMode);
                    break;
                case 4:
                    menuController.drawLoading(g);
                    // Once loading is complete, fadeStep 0 makes the screen wait for key 0x100000,
                    // by setting gap to 2 for the input pass. Any other fadeStep advances at once.
                    if (MenuScreen.loadProgress >= 100 && canAdvance) {
                        if (fadeStep == 0) {
                            gap = 2;
                            break;
                        }
                        applyPendingState();
                    }
                    break;
                case 5:
                    // Logo splash screens with a progress bar
                    if (KeyState.isKeyPressed(0x100000)) {
                        logoIndex++;
                        logoTicks = 0;
                    }
                    if (logoImages != null) {
                        // After the last logo, the images and the label are dropped before screen
                        // 11 takes over.
                        if (logoIndex >= logoImages.length) {
                            logoImages = null;
                            setState2((byte) 11);
                            splashLabel = null;
                            break;
                        }
                        // The colour table holds two entries, one per logo, so logoImages may hold
                        // at most two images.
                        g.setColor((new int[]{6752007, 16646144})[logoIndex]);
                        g.fillRect(0, 0, 240, 320);
                        int x = (240 - logoImages[logoIndex].getWidth()) / 2;
                        int y = (320 - logoImages[logoIndex].getHeight()) / 2;
                        g.drawImage(logoImages[logoIndex], x, y, 0);
                        if (logoIndex >= 0) {
                            // With a delay of 40 and 20 ticks the bar is 20 * 176 / 40 = 88 px,
                            // half of the 176-px inner width. The white frame is 180 px wide and
                            // the bar sits 2 px inside it.
                            int barWidth = logoTicks * 176 / logoDelays[logoIndex];
                            g.setColor(16777215);
                            g.fillRect(30, 290, 180, 15);
                            g.setColor(16742144);
                            g.fillRect(32, 292, barWidth, 11);
                        }
                        // logoTicks is a byte, so each entry of logoDelays must be at most 127 for
                        // this test to be reached. It must never be 0, because the bar width
                        // divides by it.
                        if (logoTicks >= logoDelays[logoIndex]) {
                            logoIndex++;
                            logoTicks = 0;
                            break;
                        }
                        logoTicks++;
                    }
                    break;
                case 6:
                    menuController.drawIntro(g);
                    break;
                case 7:
                    menuController.drawListView(g);
                    break;
                case 8:
                    menuController.drawCredits(g);
                    break;
                case 9:
                    {
                        g.setClip(0, 0, 240, 320);
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        // Text wraps to 240 - 2 * frameDelay, which is 216 px at the default of
                        // 12, and is centred vertically. Three lines of 16 px start at y = (320 -
                        // 48) / 2 = 136.
                        TextSprite header = new TextSprite(labels[KeyCodes.softLeftKeyCode],
                                240 - (margin << 1), FontMetrics.fontHeight, 10,
                                FontMetrics.systemFont, true, MenuScreen.defaultFont);
                        header.setAlignment((byte) 3, 16777215, 0, 0);
                        header.paint(g, margin, (320 - header.lines.length * FontMetrics.fontHeight) / 2);
                        g.setClip(0, 0, 240, 320);
                        // Anchor 24 is TOP|RIGHT and 20 is TOP|LEFT, so the two images sit on
                        // either side of x = 120. The gap between them equals the flipper image's
                        // width, and their tops are at 160 plus its height.
                        int k = leftFlipperImage.getWidth() >> 1;
                        int k2 = leftFlipperImage.getHeight();
                        g.drawImage(leftFlipperImage, 120 - k, k2 + 160, 24);
                        g.drawImage(buttonImage, k + 120, k2 + 160, 20);
                        break;
                    }
                case 10:
                    menuController.drawScores(g);
                    break;
                case 11:
                    {
                        // Text 160 px wide painted at x = 40 leaves 40 px on each side of the
                        // 240-px screen. The sprite is rebuilt every frame.
                        TextSprite scoreSprite = new TextSprite(labels[KeyCodes.gameOverIndex],
                                160, FontMetrics.fontHeight, 10,
                                FontMetrics.systemFont, true, font);
                        scoreSprite.setAlignment((byte) 3, 16777215, 0, 0);
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        scoreSprite.paint(g, 40, (320 - scoreSprite.lines.length * FontMetrics.fontHeight) / 2);
                        if (endTicks < 50) {
                            endTicks++;
                            break;
                        }
                        reset((byte) 2);
                        break;
                    }
                case 12:
                    menuController.drawOptions(g);
                    break;
                case 13:
                    g.setClip(0, 0, 240, 320);
                    g.setColor(6752007);
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(0);
                    g.fillRect(0, 195, 240, 27);
                    // Scanlines over the black band
                    for (int i1 = 0; i1 < 27; i1++) {
                        if (i1 % 2 == 0) {
                            g.setClip(0, 0, 240, 320);
                            g.setColor(6291456);
                            g.fillRect(0, i1 + 195, 240, 1);
                        }
                    }
                    break;
                default:
                    break;
            }
            g.setClip(0, 0, 240, 320);
        } catch (Exception e) {
            System.out.println("paint error!!!");
            e.printStackTrace();
        }
        // This runs after the catch, so the cheat marker shows even on a frame that failed. MIDP
        // takes anchor 0 as TOP|LEFT.
        g.setColor(0xffbb);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (board != null && board.wasBad) {
            g.drawString("CHEAT", 0, 70, 0);
        }
    }

    /**
     * Shows the best score of the table, centred in the 27-px band. It changes no state, so the
     * name entry can time it.
     */
    private void drawScoreboard(Graphics g) {
        paintCounter(g, highScores[0]);
    }

    /**
     * Sub-screen 5, the lost ball of op 39: the band shows the title and one pass of the
     * animation, which then gets back the sequence kept in bonus. After the last ball (level past
     * maxLevel) the game ends on sub-screen 2; otherwise the next ball waits for fire on
     * sub-screen 1, or on 8 when paintDialog has pushed it.
     */
    private void drawCodeEntry(Graphics g) {
        g.setClip(0, 0, 240, 27);
        g.setColor(bgColor);
        g.fillRect(0, 0, 240, 27);
        paintChoices(g);
        if (paintDialog(g)) {
            if (animation != null) {
                animation.setSequence(bonus);
            }
            if (board.level > board.maxLevel) {
                ballY = 0;
                pushState((byte) 2);
            } else if (energy == 5) {
                pushState((byte) 1);
            }
        }
    }

    /**
     * Sub-screen 4: nothing pushes it, so there is nothing to draw.
     */
    private void drawResultsPanel(Graphics g) {
    }

}
