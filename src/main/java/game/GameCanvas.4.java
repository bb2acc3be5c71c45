package game;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.BitmapFont;
import unnamed.LightSink;
import unnamed.KeyState;
import unnamed.MenuScreen;
import unnamed.ScreenListener;
import unnamed.SpriteAnimator;

public final class GameCanvas extends ScreenListener
	implements LightSink, Runnable {

	protected final void showNotify() {
		try {
			if (!active2) {
				return;
			}

			// In these states the title music is rebuilt and looped. Otherwise the back-button
			// music resumes when paused or when energy is 9.
			if (
				(paused == false && gameState2 == 3)
					|| gameState2 == 2
					|| gameState2 == 6
					|| gameState2 == 8
					|| gameState2 == 7
					|| gameState2 == 12
					|| gameState2 == 10
					|| gameState2 == 99
				) {
				try {
					if (currentScreen != null) {
						currentScreen.player.realize();
						currentScreen.player.prefetch();
					}

					currentScreen.release();
					currentScreen = null;
					commandMenu.release();
					commandMenu = null;
					if (currentScreen == null) {
						currentScreen = new Music(this, "title");
					}
					if (currentScreen != null) {
						currentScreen.play(-1);
					}

				} catch (final Exception e) {
					e.printStackTrace();
				}

			} else {

				if ((gameState2 == 0 && energy == 9)
					|| (gameState2 == 3 && energy == 9)
					|| paused == true) {
					if (backButton != null) {
						try {
							backButton.play(-1);

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public final void keyPressed(int keyCode) {
		super.keyPressed(keyCode);
		System.out.println("KeyPressed " + keyCode);
		// KeyState only ever receives non-negative codes, so a negative platform code and its
		// absolute value are treated as the same key.
		KeyState.pressKey(Math.abs(keyCode));
	}

	public final void keyReleased(int keyCode) {
		super.keyReleased(keyCode);
		System.out.println("KeyReleased " + keyCode);
		KeyState.unpressKey(Math.abs(keyCode));
	}

	/**
	 * States other than 0 and 1 are left untouched. The front case touches only currentLayer;
	 * otherwise every non-null button is switched.
	 */
	private void armSlots(boolean isFront) {
		if (isFront) {
			if (currentLayer != null
				&& currentLayer.state == 0) {
				currentLayer.state = 1;
			}
		} else {
			for (int index = 0; index < buttons.length; ++index) {
				if (buttons[index] != null
					&& buttons[index].state == 0) {
					buttons[index].state = 1;
				}
			}
		}
	}

	/**
	 * This mirrors armSlots, returning only state 1 to 0.
	 */
	private void disarmSlots(boolean isFront) {
		if (isFront) {
			if (currentLayer != null
				&& currentLayer.state == 1) {
				currentLayer.state = 0;
			}
		} else {
			for (int index = 0; index < buttons.length; ++index) {
				if (buttons[index] != null
					&& buttons[index].state == 1) {
					buttons[index].state = 0;
				}
			}
		}
	}

	private void clampScroll() {
		if (gameState != null) {
			// Scrolls so the walker's screen position moves toward 120,160, the middle of the
			// 240x320 screen. panelX is held between 240 - mapWidth and 0.
			if ((gameState.x + panelX) > 120) {
				if ((panelX - gameState.x + panelX - 120) > 240 - mapWidth) {
					panelX -= gameState.x + panelX - 120;
				} else {
					panelX = 240 - mapWidth;
				}
			}
			if ((gameState.x + panelX) < 120) {
				if (panelX < 0) {
					panelX += 120 - (gameState.x + panelX);
				}
				if (panelX > 0) {
					panelX = 0;
				}
			}
			// level is held between 320 - frameCounter and 27. The 27 matches the height of the
			// top strip that paintHud fills.
			if ((gameState.y + level) > 160) {
				if (level > 320 - frameCounter) {
					level -= gameState.y + level - 160;
				}
				if (level < 320 - frameCounter) {
					level = 320 - frameCounter;
				}
			}
			if ((gameState.y + level) < 160) {
				if (level < 27) {
					level += 160 - (gameState.y + level);
				}
				if (level > 27) {
					level = 27;
				}
			}
		}
	}

	private void paintHud(final Graphics graphics) {
		graphics.setColor(bgColor);
		// State 7 uses a taller 51-pixel strip; every other state uses 27.
		if (language != 7) {
			graphics.setClip(0, 0, 240, 27);
			graphics.fillRect(0, 0, 240, 27);

		} else {
			graphics.setClip(0, 0, 240, 51);
			graphics.fillRect(0, 0, 240, 51);
		}

		switch (language) {
			case 0:
				if (savedMode >= 0) {
					switch (keyCode) {
						case -98: {
							paintIntro(graphics);
							break;
						}

						case 23: {
							paintDialog(graphics);
							break;
						}

						case 24: {
							paintChoices(graphics);
							break;
						}

						case 25: {
							paintDialog(graphics);
							paintTimer(graphics);
							break;
						}

						case 26: {
							paintCounter(graphics, board.delay);
							break;
						}

						case 27: {
							drawStatusPopup(graphics);
							break;
						}

						case 36: {
							paintNumber(graphics);
							break;
						}

						case 44: {
							paintCounter(graphics, board.step);
							break;
						}

						case 45: {
							paintDialog(graphics);
							paintTimer(graphics);
							final int textHeight;
							textHeight = 1 + FontMetrics.fontHeight - 2;

							final char[] chars = (board.mark + "%")
								.toCharArray();

							final TextSprite textSprite;
							(textSprite = new TextSprite(board.mark
								+ "%",
								132 - digitWidth * 5,
								FontMetrics.fontHeight,
								2,
								FontMetrics.systemFont,
								true,
								font))
								.setAlignment((byte) 0,
									0xffffff,
									0,
									0);

							final Graphics graphics2 = graphics;
							final int numberX;
							final int numberY;
							// Centres a sprite that is 132 - 5 * digitWidth wide across the
							// 240-pixel width.
							numberX = (240 - (132 - digitWidth * 5)) / 2;
							numberY = textHeight + 2;
							textSprite.paint(graphics2, numberX,
								numberY);
							break;
						}

						default:
							break;
					}
				}
				break;

			case 1: {
				String p = "X "
					+ board.round;
				// Shows the ticks left out of 30.
				String r = (30 - board.tickCount)
					+ " "
					+ aboutText;
				final TextSprite roundSprite;
				(roundSprite = new TextSprite(p,
					132,
					FontMetrics.fontHeight,
					1,
					FontMetrics.systemFont,
					true,
					font))
					.setAlignment((byte) 3,
						0xffffff,
						0,
						0);
				roundSprite.paint(graphics, 54, 1);
				final TextSprite timeSprite;
				(timeSprite = new TextSprite(r,
					132,
					FontMetrics.fontHeight,
					1,
					FontMetrics.systemFont,
					true,
					font))
					.setAlignment((byte) 3,
						0xffffff,
						0,
						0);
				timeSprite.paint(graphics, 54, 1 + FontMetrics.fontHeight);

				break;
			}

			case 4: {
				final int selectorY = 1 + (27 - FontMetrics.fontHeight) / 2;

				MenuScreen.drawArrowIcon(graphics,
					54,
					selectorY,
					1);
				MenuScreen.drawArrowIcon(graphics,
					177,
					selectorY,
					0);

				String text = resolveStrings(KeyCodes.spriteIdsB)[board.mode];
				// The last mode stays hidden as "? ? ?" until board.score reaches 8.
				if ((board.mode >= KeyCodes.spriteIdsB.length - 1)
					&& board.score < 8) {
					text = "? ? ?";
				}

				drawTextBlock(graphics,
					text,
					114,
					27,
					(byte) 3);

				break;
			}

			case 5:
				paintIntro(graphics);
				break;

			case 6:
				paintOverlay(graphics);
				break;

			case 7: {
				// Case 0 shows lastStatus for 50 frames and then moves to state 1. State 2 shows
				// the result for 50 frames, then finishes the walker, returns to state 0 and drops
				// the dialog. activeDialog must be non-null in state 2.
				switch (jackpotState) {
					case 0: {
						drawTextBlock(graphics, rouletteMessage,
							132,
							51,
							(byte) 3);

						if (jackpotValue < 50) {
							jackpotValue++;
						} else {
							jackpotValue = 0;
							jackpotState = 1;
						}
						break;
					}

					case 1: {
						if (activeDialog != null) {
							activeDialog.paint(graphics);
						}
						break;
					}

					case 2: {
						int flags;
						flags = 51;
						if (activeDialog.won) {
							flags++;
						}
						drawTextBlock(graphics, rouletteMessage,
							132, flags,
							(byte) 3);

						if (jackpotValue < 50) {
							jackpotValue++;
						} else {
							if (gameState != null) {
								gameState.finish();
							}
							setState((byte) 0);
							activeDialog = null;
						}
						break;
					}

					default:
						break;
				}
				break;
			}

			case 8: {
				final String text = resolveStrings(KeyCodes.spriteIdsB)[board.currentRow];

				drawTextBlock(graphics, text,
					132,
					27,
					(byte) 3);

				// The row name stays up for 50 frames counted in board.penalty, then the state
				// before this one is restored.
				if (board.penalty < 50) {
					board.penalty++;
				} else {
					setState(phase2);
				}

				break;
			}

			default:
				break;
		}

		drawBackground(graphics);

		drawScanlines(graphics);
	}

	private void gotoScript(final byte commandIndex) {
		// The position being left is kept in prevScriptPos, and arguments are re-read from the
		// start.
		prevScriptPos = savedMode;
		savedMode = commandIndex;
		argIndex = 0;
		runScriptOp();
	}

	public final void setState(final byte gameState) {
		// Re-entering the current state is ignored, so phase2 keeps the genuinely previous state
		// that case 8 of paintHud returns to.
		if (language == gameState) {
			return;
		}

		phase2 = language;
		language = gameState;
		idleFrames = 0;
	}

	private void runScriptOp() {
		if (savedMode < 0 || commands == null
			|| animation == null || commands.size() <= 0
			|| savedMode >= commands.size()) {
			return;
		}

		// each script entry holds an op code followed by its argument table
		final Object[] array;
		// Each script entry is an Object[]. The first argument is the op code as a String; the
		// second is a byte[][], except op 36, which takes an int[][].
		array = (Object[]) commands
			.elementAt(savedMode);
		// These are cleared before every op so a previous op's count or completion flags never
		// carry over.
		ballY = 0;
		maxCount = 0;
		busy = false;
		finished = false;

		if (array != null) {
			if (argIndex < array.length) {
				keyCode = Byte
					.parseByte((String) nextArg(array));
				int[][] program = null;
				byte[][] program2 = null;
				if (keyCode != 36) {
					program2 = (byte[][]) nextArg(array);
				} else {
					program = (int[][]) nextArg(array);
				}

				switch (keyCode) {
					case 23: {
						final byte sequence = program2[0][0];
						maxCount = program2[0][1];
						if (animation != null) {
							animation.setSequence(sequence);
						}
						break;
					}

					case 24: {
						final String[] spriteIdsC = resolveStrings(KeyCodes.spriteIdsC);
						if (program2[0][0] != -1) {
							setCaption(spriteIdsC[program2[0][0]]);
						} else {
							setCaption(labels[KeyCodes.spriteIdH]
								+ " " + 1);
						}

						maxCount = program2[0][1];
						break;
					}

					case 25:
						flipperState = program2[0][0];

						maxCount = program2[0][1];

						if (program2[0][2] != -1
							&& animation != null) {
							animation.setSequence(program2[0][2]);
						}
						break;

					case 26:
					case 27:
					case 44:

						maxCount = program2[0][0];
						if (keyCode == 27) {
							popupTimer = 0;
							ballX = 0;
						}
						break;

					case 28: {
						final byte destIndex;
						// A negative jump target restarts the current entry instead of jumping.
						if ((destIndex = program2[0][0])
							>= 0) {
							gotoScript(destIndex);
						} else {
							gotoScript(savedMode);
						}
						break;
					}

					case 36: {
						if (program != null) {
							board.hits = program[0][0];
							maxCount = program[0][1];
						}
						break;
					}

					case 45: {
						flipperState = program2[0][0];
						maxCount = program2[0][1];
						break;
					}

					default:
						break;
				}
				return;
			}
			// Once every argument of the entry has been consumed, the same entry restarts from its
			// first argument.
			gotoScript(savedMode);
		}
	}

	/**
	 * Arguments are consumed strictly in order; argIndex is the read position within the current
	 * entry.
	 */
	private Object nextArg(final Object[] args) {
		final Object value = args[argIndex];
		++argIndex;
		return value;
	}

	private void paintChoices(final Graphics graphics) {
		if (activeSprite != null) {
			final int textHeight;
			textHeight = energy == 7
				? 51
					: 27;
			graphics.setClip(0, 0, 132, textHeight);
			// Two-line text is top-aligned, lower in the 51-pixel strip. Three or more lines are
			// centred as a block, and a single line is centred on its own.
			if (activeSprite.lines.length > 1
				&& activeSprite.lines.length < 3) {
				if (energy != 7) {
					activeSprite.paint(graphics,
						54,
						1);
				} else {
					activeSprite.paint(graphics,
						54,
						13);
				}
			} else if (activeSprite.lines.length >= 3) {
				activeSprite.paint(graphics,
					54,
					(textHeight - activeSprite.lines.length
						* FontMetrics.fontHeight)
						/ 2
						+ 1);
			} else {
				activeSprite.paint(graphics,
					54,
					1
						+ (textHeight - FontMetrics.fontHeight)
						/ 2);
			}
			// The full-screen clip is restored so later drawing is not cut to the text area.
			graphics.setClip(0, 0, 240, 320);
		}
	}

	private void paintNumber(final Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);

		if (backgroundImage != null) {
			final String string;
			final int xDistance;
			if (keyCode == 36) {
				string = "" + board.hits;
				xDistance = measureNumber(board.hits, 2);
			} else if (keyCode == 27) {
				string = "" + board.moves;
				xDistance = measureNumber(board.moves, 2);
			} else {
				string = "" + board.moves;
				xDistance = measureNumber(board.moves, 2);
			}

			// Centres the number inside the 132-wide area that starts at x = 54.
			drawDigits(graphics, backgroundImage,
				string,
				54 + (132 - xDistance) / 2,
				(27 - digitHeight) / 2,
				digitWidth,
				digitHeight,
				2,
				(byte) 0,
				false);
		} else {
			final String string3;
			final int width;
			if (keyCode == 36) {
				string3 = "" + board.hits;
				width = measureNumber(board.hits, 2);
			} else if (keyCode == 27) {
				string3 = "" + board.moves;
				width = measureNumber(board.moves, 2);
			} else {
				string3 = "" + board.moves;
				width = measureNumber(board.moves, 2);
			}

			drawDigits(graphics, backgroundImage,
				string3,
				54 + (132 - width) / 2,
				(27
					- FontMetrics.fontHeight - 10)
					/ 2,
				digitWidth,
				digitHeight,
				2,
				(byte) 0,
				false);
		}
	}

	private void paintCounter(final Graphics graphics,
		final int highScore) {
		graphics.setClip(0, 0, 240, 320);

		if (backgroundImage != null) {
			final String spriteIdA3 = "" + highScore;
			final int xDistance = measureNumber(highScore, 2);

			drawDigits(graphics, backgroundImage,
				spriteIdA3,
				(240 - xDistance) / 2,
				(27 - digitHeight) / 2,
				digitWidth,
				digitHeight,
				2,
				(byte) 0,
				false);
		}
	}

	private boolean paintDialog(final Graphics graphics) {
		graphics.setClip(0, 0, 132, 27);
		if (animation != null) {
			// busy takes whatever drawFrame returns. With no animation it is set true at once and
			// the status popup is drawn instead.
			busy = animation.drawFrame(graphics, 120, 0);
		} else {
			busy = true;
			drawStatusPopup(graphics);
		}

		// Only while the script is at entry 26 does completion switch to state 8 and reset the
		// cursor.
		if (busy && savedMode == 26) {
			pushState((byte) 8);
			scoreOffset = 0;
			tickerTimer = 0;
			tickerPhase = 0;
			setCaption(labels[KeyCodes.spriteIdC]);
		}

		return busy;
	}

	private void paintTimer(final Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);

		String text = "";
		int digitLength = 0;
		if (board.slots[flipperState] != null) {
			final FrameTimer frameTimer = board.slots[flipperState];
			// The remaining time is shown in whole seconds; for example, 12500 ms left shows 12.
			// An empty slot leaves the text empty.
			text = ""
				+ (frameTimer.startTime - frameTimer.elapsed)
					/ 1000L;
			digitLength = measureNumber((int) ((frameTimer.startTime - frameTimer.elapsed)
				/ 1000L), 2);
		}

		// The same value is drawn twice: left-aligned at 54 and right-aligned to end at 186, the
		// right edge of the 132-wide area.
		if (backgroundImage != null) {
			drawDigits(graphics, backgroundImage, text,
				54,
				(27 - digitHeight) / 2,
				digitWidth,
				digitHeight,
				2,
				(byte) 0,
				false);
			drawDigits(graphics, backgroundImage,
				text,
				186 - digitLength,
				(27 - digitHeight) / 2,
				digitWidth,
				digitHeight,
				2,
				(byte) 0,
				false);
		} else {
			final int width = font.measure(text.toCharArray());

			graphics.setClip(0, 0, 240, 320);

			drawTextLines(graphics,
				text,
				186 - width,
				(27 - FontMetrics.fontHeight) / 2,
				16777215,
				0,
				true,
				132,
				1,
				FontMetrics.systemFont,
				0,
				true);

			drawTextLines(graphics, text,
				54,
				(27 - FontMetrics.fontHeight) / 2,
				0xffffff,
				0,
				true,
				132,
				1,
				FontMetrics.systemFont,
				0,
				true);
		}
	}

	private void drawDigits(final Graphics graphics,
		final Image image, final String string,
		final int x, final int y, final int digitWidth,
		final int digitHeight, final int n4,
		final byte b, final boolean b2) {
		// Negative values draw nothing in either the image or text path.
		if (string.startsWith("-")) {
			return;
		}

		final String string2 = string;
		int n5 = x;
		int beginIndex = 1;
		final int length = string2.length();
		final int n6 = chunkSize(string);

		if (image != null) {
			// A lone zero is drawn by clipping the strip's first glyph, with no per-digit loop.
			if (string2.equals("0")) {
				graphics.setClip(x, y, digitWidth, digitHeight);
				graphics.drawImage(image, x, y, 0);
			} else {
				for (int i = 0; i < length; ++i) {
					final int number;
					number = Integer.parseInt(string2.substring(i, beginIndex));
					// shift the digit strip so the wanted digit falls inside the clip
					final int n8 = n5 - digitWidth * number;
					graphics.setClip(n8 + digitWidth * number, y, digitWidth, digitHeight);
					graphics.drawImage(image, n8, y, 0);
					++beginIndex;
					// Each digit advances the pen by digitWidth + 2.
					n5 += digitWidth + 2;

					// A comma image goes after the first n6 digits and then after every further
					// three, but never after the last digit.
					if (i + 1 < length
						&& i + 1 >= n6
						&& (i + 1 - n6) % 3 == 0) {
						graphics.setClip(0, 0, 240, 320);
						graphics.drawImage(commaImage,
							n5,
							y
								+ this.digitHeight
								- commaWidth,
							0);
						n5 += commaWidth;
					}
				}
			}
		} else {
			graphics.setClip(0, 0, 240, 320);
			if (!b2) {
				drawTextLines(graphics,
					formatNumber(Integer.parseInt(string)),
					x,
					y
						+ (21
							- FontMetrics.fontHeight)
						/ 2,
					16777215,
					0,
					true,
					132,
					1,
					FontMetrics.systemFont,
					0,
					true);
			} else {
				drawTextLines(graphics,
					string,
					x,
					y
						+ (21
							- FontMetrics.fontHeight)
						/ 2,
					16777215,
					0,
					true,
					132,
					1,
					FontMetrics.systemFont,
					0,
					true);
			}
		}

		graphics.setClip(0, 0, 240, 320);
	}

	private int measureNumber(final int i, final int n) {
		if (backgroundImage != null) {
			final String string;
			final int n2 = (string = "" + i).length();
			int n3 = 0;
			int n4 = 0;
			// Strings of more than three digits add one comma per full group of three after the
			// first: (n2 - 1) / 3 commas. For example, 7 digits with digitWidth 10 and commaWidth
			// 4 give 7 * 12 + 2 * 4 = 92.
			if (n2 > 3) {
				if (n2 % 3 == 0) {
					n3 = n2 / 3 - 1;
				} else {
					n3 = n2 / 3;
				}
				n4 = n2 * (digitWidth + 2) + n3
					* commaWidth;
			} else {
				n4 = n2 * (digitWidth + 2);
			}
			return n4;
		}
		// Without the digit strip, width comes from the bitmap font over the formatted number,
		// matching the text fallback in drawDigits.
		return font.measure(formatNumber(i).toCharArray());
	}

	/**
	 * Wraps text to width and centres it across the screen and vertically in a band of bandHeight.
	 */
	private void drawTextBlock(final Graphics graphics, final String text,
		final int width, final int bandHeight, final byte align) {
		final int rows = bandHeight / FontMetrics.fontHeight;
		final TextSprite textSprite;
		(textSprite = new TextSprite(text,
			width,
			FontMetrics.fontHeight,
			rows,
			FontMetrics.systemFont,
			true,
			font))
			.setAlignment(align,
				0xffffff,
				0,
				0);
		textSprite.paint(graphics,
			(240 - width) / 2,
			1 + (bandHeight - Math.min(textSprite.lines.length, rows)
				* FontMetrics.fontHeight) / 2);
	}

	/**
	 * Shows the score, board.moves, centred in the 132-wide area at x = 54.
	 */
	private void drawScorePanel(final Graphics graphics) {
		final int width = measureNumber(board.moves, 2);
		drawDigits(graphics, backgroundImage,
			"" + board.moves,
			54 + (132 - width) / 2,
			backgroundImage != null
				? (27 - digitHeight) / 2
				: (27 - FontMetrics.fontHeight - 10) / 2,
			digitWidth,
			digitHeight,
			2,
			(byte) 0,
			false);
	}

	private void drawStatusPopup(final Graphics graphics) {
		paintNumber(graphics);
	}


}
