package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import unnamed.BitmapFont;
import unnamed.LightSink;
import unnamed.Scene;
import unnamed.ScreenListener;

public final class GameCanvas extends ScreenListener implements LightSink, Runnable {

    private void paintIntro(Graphics graphics) {
        String[] eventTexts = this.eventTexts;
        switch (eventPhase) {
            case 0:
                {
                    // keeps picking a random event while the selection is shown
                    eventType = Math.abs(board.rng.nextInt() % 6);
                    drawTextBlock(graphics, eventTexts[eventType], 132, 27, (byte) 3);
                    // The pick made on the frame eventTimer reaches 50 is the one kept for phase
                    // 1.
                    if (eventTimer < 50) {
                        eventTimer++;
                        return;
                    }
                    eventTimer = 0;
                    eventPhase = 1;
                    return;
                }
            case 1:
                {
                    String s1 = eventTexts[eventType];
                    if (eventType == 3) {
                        // The appended amount matches the 100000 added by case 3 below; change
                        // both together.
                        s1 = new StringBuffer().append(s1).append("\n100000").toString();
                    }
                    if (blinkOn) {
                        drawTextBlock(graphics, s1, 132, 27, (byte) 3);
                    }
                    if (eventTimer < 50) {
                        eventTimer++;
                        // The event text toggles visibility every sixth frame until the 50 frames
                        // are up.
                        if (eventTimer % 6 == 0) {
                            blinkOn = !blinkOn;
                            return;
                        }
                        break;
                    }
                    eventTimer = 0;
                    // Slots and roulette move to states 6 and 7 without resuming the session;
                    // every other outcome resumes it and returns to previousState.
                    switch (eventType) {
                        case 0:
                            startSlots();
                            setState((byte) 6);
                            return;
                        case 1:
                            {
                                int[] ids = {-1949391416, -2036735807, -265488262, 1056170036, 1953110996};
                                for (int i1 = 0; i1 < ids.length; i1++) {
                                    GameObject actor;
                                    if ((actor = findActor(ids[i1])) != null) {
                                        if (i1 == 0) {
                                            // The first id gets state 4 and the rest state 2; ids
                                            // with no matching actor are skipped.
                                            actor.setState((byte) 4);
                                        } else {
                                            actor.setState((byte) 2);
                                        }
                                    }
                                }
                                Cell first;
                                if ((first = findEntryById(-2073097627)) != null) {
                                    ballController.setStringPinned(first.index, 0, false);
                                    ballController.setStringPinned(first.index, 1, false);
                                }
                                Cell second;
                                if ((second = findEntryById(158483007)) != null) {
                                    ballController.setStringPinned(second.index, 0, true);
                                    ballController.setStringPinned(second.index, 1, false);
                                }
                                gameState.finish();
                                setState(phase2);
                                return;
                            }
                        case 2:
                            activeDialog = new PlayField(this, 132, 51);
                            jackpotState = 0;
                            jackpotValue = 0;
                            setState((byte) 7);
                            rouletteMessage = labels[KeyCodes.rouletteStart];
                            return;
                        case 3:
                            addScore(100000);
                            gameState.finish();
                            setState(phase2);
                            return;
                        case 4:
                            board.seedByte = 1;
                            gameState.finish();
                            setState(phase2);
                            return;
                        case 5:
                            board.bonusCount++;
                            gameState.finish();
                            setState(phase2);
                            return;
                        default:
                            return;
                    }
                }
            default:
                break;
        }
    }

    private void startSlots() {
        slotValues = new int[6];
        // Starting at 1 shows the first symbol at once; each further symbol appears about 20
        // frames later.
        revealedCount = 1;
        slotPhase = 0;
        slotTimer = 0;
        slotFrames = 0;
        for (int i1 = 0; i1 < slotValues.length; i1++) {
            // Values fall in 0..8 because the remainder is taken before Math.abs, so slotSymbols
            // needs at least nine entries.
            slotValues[i1] = Math.abs(board.rng.nextInt() % 9);
        }
    }

    private void paintOverlay(Graphics graphics) {
        switch (slotPhase) {
            case 0:
                {
                    for (int i1 = 0; i1 < revealedCount; i1++) {
                        int column = i1;
                        int y = 1;
                        if (i1 >= 3) {
                            y = 1 + FontMetrics.fontHeight;
                            column -= 3;
                        }
                        // Two rows of three; x is 54 + column * 44, giving 54, 98 and 142.
                        drawStringLayout(graphics, slotSymbols[slotValues[i1]], 54 + column * 132 / 3, y, 0, 44, 1, FontMetrics.systemFont, (byte) 3, true, font);
                    }
                    if (revealedCount < slotValues.length) {
                        if (slotTimer < 20) {
                            slotTimer++;
                            return;
                        }
                        slotTimer = 0;
                        revealedCount++;
                        return;
                    }
                    if (slotTimer < 20) {
                        slotTimer++;
                        return;
                    }
                    slotTimer = 0;
                    // a win needs one symbol shown at least three times
                    boolean matched = false;
                    if (slotValues != null) {
                        search:
                        for (int i2 = 0; i2 < slotValues.length; i2++) {
                            int same = 0;
                            for (int i4 = 0; i4 < slotValues.length; i4++) {
                                // same counts the other positions holding the same value, so
                                // reaching 2 means a value appears at least three times among the
                                // six.
                                if (i2 != i4 && slotValues[i2] == slotValues[i4]) {
                                    same++;
                                }
                                if (same >= 2) {
                                    matchIndex = i2;
                                    matched = true;
                                    break search;
                                }
                            }
                        }
                    }
                    if (matched) {
                        slotPhase = 1;
                        return;
                    }
                    // No three-of-a-kind: the slots end here with no score added.
                    setState((byte) 0);
                    if (gameState != null) {
                        gameState.finish();
                        return;
                    }
                    break;
                }
            case 1:
                for (int i1 = 0; i1 < slotValues.length; i1++) {
                    int column = i1;
                    int y = 1;
                    if (i1 >= 3) {
                        y = 1 + FontMetrics.fontHeight;
                        column -= 3;
                    }
                    // Symbols are compared by their text rather than by slot value, so every slot
                    // whose symbol reads the same as the matched one blinks.
                    if (!slotSymbols[slotValues[matchIndex]].equals(slotSymbols[slotValues[i1]])) {
                        drawStringLayout(graphics, slotSymbols[slotValues[i1]], 54 + column * 132 / 3, y, 0, 44, 1, FontMetrics.systemFont, (byte) 3, true, font);
                    } else if (blinkOn) {
                        drawStringLayout(graphics, slotSymbols[slotValues[i1]], 54 + column * 132 / 3, y, 0, 44, 1, FontMetrics.systemFont, (byte) 3, true, font);
                    }
                }
                // Blink cycle: shown while slotTimer counts up to 5, hidden while it counts back
                // down to 0, about a dozen frames per cycle.
                if (blinkOn) {
                    if (slotTimer < 5) {
                        slotTimer++;
                    } else {
                        blinkOn = false;
                    }
                } else if (slotTimer > 0) {
                    slotTimer--;
                } else {
                    blinkOn = true;
                }
                // The win display runs for 50 frames before the score is added and the amount is
                // shown.
                if (slotFrames < 50) {
                    slotFrames++;
                    return;
                }
                blinkOn = true;
                slotFrames = 0;
                slotTimer = 0;
                slotPhase = 2;
                addScore(1000000);
                return;
            case 2:
                {
                    String s1 = "1000000";
                    // The amount is centred in the 132-pixel area that starts at x 54, and
                    // vertically within 27 pixels.
                    int width = measureNumber(1000000, 2);
                    if (blinkOn) {
                        drawDigits(graphics, backgroundImage, s1, 54 + (132 - width) / 2, (27 - digitHeight) / 2, digitWidth, digitHeight, 2, (byte) 0, false);
                    }
                    if (blinkOn) {
                        if (slotTimer < 5) {
                            slotTimer++;
                        } else {
                            blinkOn = false;
                        }
                    } else if (slotTimer > 0) {
                        slotTimer--;
                    } else {
                        blinkOn = true;
                    }
                    if (slotFrames < 50) {
                        slotFrames++;
                        return;
                    }
                    if (gameState != null) {
                        gameState.finish();
                    }
                    setState((byte) 0);
                    break;
                }
            default:
                break;
        }
    }

    protected final void prepareLabel(boolean z) {
        if (z) {
            // The win message shows the fixed amount 1000000 after the text.
            rouletteMessage = new StringBuffer().append(labels[KeyCodes.rouletteWin]).append(" ").append(1000000).toString();
        } else {
            rouletteMessage = labels[KeyCodes.results[1]];
        }
        jackpotState = 2;
        jackpotValue = 0;
    }

    private static void stopMedia(Music sound) {
        // A null sound or a null player leaves everything as it is.
        if (sound != null) {
            if (sound.player != null) {
                try {
                    // Stopping and deallocating, then realizing and prefetching, brings the player
                    // back to PREFETCHED so the next start plays from the beginning without
                    // acquiring resources again. A MediaException is printed and otherwise
                    // ignored.
                    sound.player.stop();
                    sound.player.deallocate();
                    sound.player.realize();
                    sound.player.prefetch();
                    return;
                } catch (MediaException e1) {
                    e1.printStackTrace();
                    System.out.println("reset error");
                    return;
                }
            }
        }
    }

    private void updatePanel() {
        int[][] is = {{2086102086, 514760283}, {1112766080, 466468292},
                {-1929716083, 1254163693, -1228483711, -2101971854, 1744933491},
                {-889925721, -1739546368, -1034380103, -7839875, 665701194, -745722321, 450905588, 1257707645,
                -304033317, -147788756, -1398538425, 776458563, 1631594430},
                {-549195409, 1695229090, 1742225546, -1614917326, -101911295, 368455117, -2036735807, -265488262,
                1056170036, 1953110996, -317472135, -1203556626, -1949391416, -1731811860},
                {-1639730685, 251060080, -2141463394, -1122074770},
                {61598907, 1274797391, 815343926, 253168475, 633430414, -100717211}, {1890870863, 50590204},
                {-109494576, -688946196}, new int[0], new int[0]};
        // is1 is is shifted right by two rows, so is1[k] equals is[k - 2]; moving forward, each
        // call lights row lightStep and every third call switches off the row two steps behind.
        // The two empty rows at the end of is let the last groups fade out before the sweep turns.
        int[][] is1 = {new int[0], new int[0], {2086102086, 514760283}, {1112766080, 466468292},
                {-1929716083, 1254163693, -1228483711, -2101971854, 1744933491},
                {-889925721, -1739546368, -1034380103, -7839875, 665701194, -745722321, 450905588, 1257707645,
                -304033317, -147788756, -1398538425, 776458563, 1631594430},
                {-549195409, 1695229090, 1742225546, -1614917326, -101911295, 368455117, -2036735807, -265488262,
                1056170036, 1953110996, -317472135, -1203556626, -1949391416, -1731811860},
                {-1639730685, 251060080, -2141463394, -1122074770},
                {61598907, 1274797391, 815343926, 253168475, 633430414, -100717211}, {1890870863, 50590204},
                {-109494576, -688946196}};
        int[] lit;
        if (lightForward) {
            lit = is[lightStep];
        } else if (lightStep >= 2) {
            lit = is[lightStep - 2];
        } else {
            lit = is[lightStep - 2 + is.length];
        }
        for (int i1 = 0; i1 < lit.length; i1++) {
            GameObject actor;
            if ((actor = findActor(lit[i1])) != null) {
                actor.setState((byte) 3);
            }
        }
        // The step only advances on every third call, while the lit row is refreshed on every
        // call.
        if (lightDelay < 2) {
            lightDelay++;
            return;
        }
        lightDelay = 0;
        int[] unlit;
        if (lightForward) {
            unlit = is1[lightStep];
        } else if (lightStep >= is1.length - 2) {
            unlit = is1[lightStep - is1.length + 2];
        } else {
            unlit = is1[lightStep + 2];
        }
        for (int i1 = 0; i1 < unlit.length; i1++) {
            GameObject actor;
            if ((actor = findActor(unlit[i1])) != null) {
                actor.setState((byte) 2);
            }
        }
        if (lightForward) {
            if (lightStep < is.length - 1) {
                lightStep++;
                return;
            }
            // At either end the sweep holds for six more delayed passes before reversing
            // direction.
            if (lightPause < 5) {
                lightPause++;
                return;
            }
            lightPause = 0;
            lightForward = false;
            return;
        }
        if (lightStep > 0) {
            lightStep--;
            return;
        }
        if (lightPause < 5) {
            lightPause++;
            return;
        }
        lightPause = 0;
        lightForward = true;
    }

    public final boolean isMusicOn() {
        return active2;
    }

    public final void setCreditsPhase(byte creditsPhase) {
        this.creditsPhase = creditsPhase;
    }

    public final void setSettingsPhase(byte settingsPhase) {
        this.settingsPhase = settingsPhase;
    }

    public final void setMainMenuPhase(byte mainMenuPhase) {
        this.mainMenuPhase = mainMenuPhase;
    }

    public final void setHelpPhase(byte helpPhase) {
        this.helpPhase = helpPhase;
    }

    public final void setScreen(byte gap) {
        this.gap = gap;
    }

    public final void setScoresPhase(byte scoresPhase) {
        this.scoresPhase = scoresPhase;
    }

    public final void setListViewPhase(byte listViewPhase) {
        this.listViewPhase = listViewPhase;
    }

    public final void setOptionsPhase(byte optionsPhase) {
        this.optionsPhase = optionsPhase;
    }

    public final void setIntroPhase(byte introPhase) {
        this.introPhase = introPhase;
    }

    public final void onColorLight(byte b1, int i1, int i2) {
        // Layer indices outside 0..layers.length - 1 are ignored without firing an event.
        if (i2 >= 0 && i2 <= slots.length - 1) {
            runEvents(i2, (byte) 0, 0);
            return;
        }
    }

    public final void onTextureLight(byte b1, int i1, int i2, int i3) {
        // i2 must be a valid index into propIndices; it is not range-checked here.
        int index = bounceTimes[i2];
        Cell prop;
        if ((prop = blocks[index]) != null) {
            if (prop.column == 1635723971) {
                System.out.println("");
            }
            // Type 0 updates the prop's value and type 1 its target; only a target update can fire
            // the completion event.
            if (b1 == 0) {
                prop.last = i3;
            } else if (b1 == 1) {
                prop.current = i3;
            }
        }
        if (b1 == 1 && prop != null && prop.hasChanged()) {
            runEvents(index, (byte) 0, 1);
        }
    }

    // inserts thousands separators
    private String formatNumber(int i1) {
        String s1 = "";
        String s2;
        int groupLength = chunkSize(s2 = new StringBuffer().append("").append(i1).toString());
        for (int i3 = 0; i3 < s2.length(); i3++) {
            s1 = new StringBuffer().append(s1).append(s2.substring(i3, i3 + 1)).toString();
            // A comma follows the leading group and then every three digits, never after the last
            // digit; with a leading group of 1, 1234567 becomes 1,234,567.
            if (i3 + 1 >= groupLength && (i3 + 1 - groupLength) % 3 == 0 && i3 + 1 < s2.length()) {
                s1 = new StringBuffer().append(s1).append(",").toString();
            }
        }
        return s1;
    }

    public final void onGameEnd() {
        setState2((byte) 2);
    }

    public final Image getBackgroundImage() {
        return menuController.backgroundImage;
    }
}
