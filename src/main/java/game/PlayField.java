/*
 * Runs a lane-dodging minigame that is both advanced and drawn inside paint, so each call is one
 * frame. The five grid rows form a ring. A row spawns with one to four occupied lanes, steps
 * through five depth stages whose screen points come from the per-lane tables, and is cleared
 * after the last stage. The next row spawns once its predecessor reaches the second-to-last stage.
 * The player switches among five lanes by key input: sharing a lane with a row at the last stage
 * ends the game, and forty cleared rows win it. Both outcomes go to canvas.finishRoulette, and the
 * canvas also supplies effectImages and timeMachineAnimator.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import unnamed.KeyState;

public final class PlayField {

	// Per row: [0] active flag, [1..5] lane occupied, [6..10] x, [11..15] y, [16] stage
	private int[][] grid = new int[5][17];

	/**
	 * Player lane, kept within 0..4 by paint and starting in the middle.
	 */
	private int lane = 2;

	private int baseY;

	/**
	 * Set on a collision; it freezes row movement and switches the player to the end-of-game
	 * sequences.
	 */
	private boolean finished;

	private Random random;

	/**
	 * Lane numbers that spawnRow samples from; the length also sets laneWidth and the upper bound
	 * for lane.
	 */
	private int[] lanes = { 0, 1, 2, 3, 4 };

	private int[] chosen;

	private int pieceCount = 3;

	/**
	 * Every tenth cleared row raises level, to at most 3; the fortieth wins.
	 */
	private int linesCleared;

	private int level = 1;

	private int fieldWidth;

	private int fieldHeight;

	private int spawnY;

	/**
	 * Counts paint calls; all rows advance one stage on frames divisible by 8.
	 */
	private int frame;

	private int sequenceOffset;

	private int[] arcHeights = new int[6];

	/**
	 * Cycles 0..10 and, with a random divisor each frame, decides when the extra flicker lines are
	 * drawn.
	 */
	private int tick;

	/**
	 * Each table gives a lane's x and y per stage, with x relative to the field's left edge; stage
	 * 0 is the spawn point.
	 */
	private int[][] lane0Positions = { { 81, 1 }, { 70, 2 }, { 58, 3 }, { 38, 5 }, { 14, 8 } };

	private int[][] lane1Positions = { { 84, 1 }, { 77, 7 }, { 68, 11 }, { 55, 19 }, { 35, 29 } };

	private int[][] lane2Positions = { { 82, 1 }, { 82, 10 }, { 83, 17 }, { 78, 27 }, { 78, 43 } };

	private int[][] lane3Positions = { { 87, 1 }, { 93, 6 }, { 96, 11 }, { 105, 19 }, { 115, 29 } };

	private int[][] lane4Positions = { { 94, 1 }, { 106, 2 }, { 117, 3 }, { 133, 5 }, { 156, 8 } };

	private int stageCount;

	private GameCanvas canvas;

	boolean won;

	/**
	 * Counts the first 50 frames, during which no row moves or is drawn.
	 */
	private int startDelay;

	public PlayField(GameCanvas ref, int x, int y) {

		this.random = new Random();
		this.canvas = ref;
		fieldWidth = 132;
		fieldHeight = 51;
		spawnY = 26 / (canvas.getHeight() / fieldHeight);
		baseY = fieldHeight - 21;
		// Every lane table must have stageCount (5) rows, because a row's stage indexes all five
		// tables.
		stageCount = this.lane0Positions.length;
		// Staggers the six rings 40 apart: -80, -40, 0, 40, 80, 120.
		for (int i = 0; i < arcHeights.length; i++) {
			arcHeights[i] = (i - 2) * 40;
		}
		// Only row 0 is seeded here; every other row is spawned later by the chain in paint.
		spawnRow(0);
	}

	public final void paint(Graphics g) {

		// Key 4 moves one lane toward 0 and key 8 one lane toward 4, each stopping at the edge.
		if (KeyState.isKeyPressed(4)) {
			if (lane > 0) {
				lane--;
			}
		} else if (KeyState.isKeyPressed(8)) {
			if (lane < (lanes.length - 1)) {
				lane++;
			}
		}

		frame++;
		g.setColor(0);
		g.fillRect((canvas.getWidth() - fieldWidth) / 2, 0, fieldWidth, fieldHeight);

		// The clip is widened to the full width to black out the strip, then narrowed to the field
		// so rings and lines stay inside it; paint returns with that narrower clip still set.
		g.setClip(0, 0, canvas.getWidth(), fieldHeight);
		g.setColor(0);
		g.fillRect(0, 0, canvas.getWidth(), fieldHeight);
		g.setClip((canvas.getWidth() - fieldWidth) / 2, 0, fieldWidth, fieldHeight);

		g.setColor(0xEED636);
		// Each ring is twice as wide as it is high and centered on the field's top edge, so only
		// its lower half shows. Heights grow by 10 per frame, and at 120 they drop by 5 * 40 + 20
		// = 220 to -100, so each ring reappears every 23 frames.
		for (int i = 0; i < arcHeights.length; i++) {
			int width = arcHeights[i] << 1;
			if (arcHeights[i] > 0) {
				g.drawArc(((fieldWidth - width) / 2) + ((canvas.getWidth() - fieldWidth) / 2), 0 - arcHeights[i] / 2,
						width, arcHeights[i], 0, 360);
			}
			if (arcHeights[i] < 120) {
				arcHeights[i] += 10;
			} else {
				arcHeights[i] -= ((arcHeights.length - 1) * 40) + 20;
			}
		}

		// i is a fresh divisor from 1 to 9; tick % i is 0 when tick is 0 or a multiple of i, and
		// on those frames one extra line flickers onto each wedge.
		int i = Math.abs(random.nextInt()) % 9 + 1;
		if ((tick % i) == 0) {
			g.drawLine(((canvas.getWidth() - 20) / 2), 5, (((canvas.getWidth() - fieldWidth) / 2)) + 1, fieldHeight);
		}

		// With a 176-pixel canvas the field starts at x = 22, and this wedge runs from (78, 5) to
		// x = 15..22 at the field's bottom; the right wedge mirrors it from x = 98.
		g.drawLine(((canvas.getWidth() - 20) / 2), 5, (((canvas.getWidth() - fieldWidth) / 2)), fieldHeight);
		g.drawLine(((canvas.getWidth() - 20) / 2), 5, (((canvas.getWidth() - fieldWidth) / 2)) - 1, fieldHeight);
		g.drawLine(((canvas.getWidth() - 20) / 2), 5, (((canvas.getWidth() - fieldWidth) / 2)) - 2, fieldHeight);
		g.drawLine(((canvas.getWidth() - 20) / 2), 5, (((canvas.getWidth() - fieldWidth) / 2)) - 3, fieldHeight);
		g.drawLine(((canvas.getWidth() - 20) / 2), 5, (((canvas.getWidth() - fieldWidth) / 2)) - 4, fieldHeight);
		g.drawLine(((canvas.getWidth() - 20) / 2), 5, (((canvas.getWidth() - fieldWidth) / 2)) - 5, fieldHeight);
		g.drawLine(((canvas.getWidth() - 20) / 2), 5, (((canvas.getWidth() - fieldWidth) / 2)) - 6, fieldHeight);
		g.drawLine(((canvas.getWidth() - 20) / 2), 5, (((canvas.getWidth() - fieldWidth) / 2)) - 7, fieldHeight);

		g.drawLine((((canvas.getWidth() - 20) / 2)) + 20, 5, (((canvas.getWidth() - fieldWidth) / 2)) + fieldWidth + 6,
				fieldHeight);
		g.drawLine((((canvas.getWidth() - 20) / 2)) + 20, 5, (((canvas.getWidth() - fieldWidth) / 2)) + fieldWidth + 5,
				fieldHeight);
		g.drawLine((((canvas.getWidth() - 20) / 2)) + 20, 5, (((canvas.getWidth() - fieldWidth) / 2)) + fieldWidth + 4,
				fieldHeight);
		g.drawLine((((canvas.getWidth() - 20) / 2)) + 20, 5, (((canvas.getWidth() - fieldWidth) / 2)) + fieldWidth + 3,
				fieldHeight);
		g.drawLine((((canvas.getWidth() - 20) / 2)) + 20, 5, (((canvas.getWidth() - fieldWidth) / 2)) + fieldWidth + 2,
				fieldHeight);
		g.drawLine((((canvas.getWidth() - 20) / 2)) + 20, 5, (((canvas.getWidth() - fieldWidth) / 2)) + fieldWidth + 1,
				fieldHeight);
		g.drawLine((((canvas.getWidth() - 20) / 2)) + 20, 5, (((canvas.getWidth() - fieldWidth) / 2)) + fieldWidth,
				fieldHeight);
		g.drawLine((((canvas.getWidth() - 20) / 2)) + 20, 5, (((canvas.getWidth() - fieldWidth) / 2)) + fieldWidth - 1,
				fieldHeight);

		if ((tick % i) == 0) {
			g.drawLine((((canvas.getWidth() - 20) / 2)) + 20, 5, (((canvas.getWidth() - fieldWidth) / 2)) + fieldWidth
					- 2, fieldHeight);
		}

		// These fan out from the same points along the top edge, filling y 0 to 5, or 0 to 6 on
		// flicker frames.
		g.drawLine(((canvas.getWidth() - 20) / 2), 0, ((canvas.getWidth() - fieldWidth) / 2), 0);
		g.drawLine(((canvas.getWidth() - 20) / 2), 0, ((canvas.getWidth() - fieldWidth) / 2), 1);
		g.drawLine(((canvas.getWidth() - 20) / 2), 0, ((canvas.getWidth() - fieldWidth) / 2), 2);
		g.drawLine(((canvas.getWidth() - 20) / 2), 0, ((canvas.getWidth() - fieldWidth) / 2), 3);
		g.drawLine(((canvas.getWidth() - 20) / 2), 0, ((canvas.getWidth() - fieldWidth) / 2), 4);
		g.drawLine(((canvas.getWidth() - 20) / 2), 0, ((canvas.getWidth() - fieldWidth) / 2), 5);
		if ((tick % i) == 0) {
			g.drawLine(((canvas.getWidth() - 20) / 2), 0, ((canvas.getWidth() - fieldWidth) / 2), 6);
		}

		g
				.drawLine((((canvas.getWidth() - 20) / 2)) + 20, 0, ((canvas.getWidth() - fieldWidth) / 2)
						+ fieldWidth, 0);
		g
				.drawLine((((canvas.getWidth() - 20) / 2)) + 20, 0, ((canvas.getWidth() - fieldWidth) / 2)
						+ fieldWidth, 1);
		g
				.drawLine((((canvas.getWidth() - 20) / 2)) + 20, 0, ((canvas.getWidth() - fieldWidth) / 2)
						+ fieldWidth, 2);
		g
				.drawLine((((canvas.getWidth() - 20) / 2)) + 20, 0, ((canvas.getWidth() - fieldWidth) / 2)
						+ fieldWidth, 3);
		g
				.drawLine((((canvas.getWidth() - 20) / 2)) + 20, 0, ((canvas.getWidth() - fieldWidth) / 2)
						+ fieldWidth, 4);
		g
				.drawLine((((canvas.getWidth() - 20) / 2)) + 20, 0, ((canvas.getWidth() - fieldWidth) / 2)
						+ fieldWidth, 5);
		if ((tick % i) == 0) {
			g
					.drawLine((((canvas.getWidth() - 20) / 2)) + 20, 0,
							((canvas.getWidth() - fieldWidth) / 2) + fieldWidth, 6);
		}

		if (tick < 10) {
			tick++;
		} else {
			tick = 0;
		}

		g.setColor(0xFFFFFF);

		if (startDelay < 50) {
			startDelay++;
		} else {
			if (!finished) {
				// Taking the last row as row 0's predecessor closes the ring, so row 0 follows row
				// 4.
				int prev = grid.length - 1;
				for (int row = 0; row < grid.length; row++) {
					if (grid[row][0] == 0) {
						// An idle row spawns once the row before it is active at stage 3, so rows
						// enter about three stage steps, roughly 24 frames, apart.
						if (row > 0 && grid[row - 1][0] == 1 && grid[row - 1][16] == stageCount - 2
								|| row == 0 && grid[prev][0] == 1 && grid[prev][16] == stageCount - 2) {
							spawnRow(row);
						}
					} else {

						// grid[row][lane + 1] is the occupied flag of the player's lane; any frame
						// a row spends at the last stage with that flag set ends the game.
						if (grid[row][16] == stageCount - 1) {
							if (grid[row][lane + 1] == 1) {
								finished = true;
							}
						}

						if (frame % 8 == 0) {
							grid[row][16]++;

							for (int col = 0; col < 5; col++) {
								// Positions are refreshed only below stageCount, since stage 5
								// would index past each table; such a row is cleared just below.
								if (grid[row][16] < stageCount) {
									switch (col) {
									case 0:
										grid[row][col + 6] = lane0Positions[grid[row][16]][0];
										grid[row][col + 11] = lane0Positions[grid[row][16]][1];
										break;
									case 1:
										grid[row][col + 6] = lane1Positions[grid[row][16]][0];
										grid[row][col + 11] = lane1Positions[grid[row][16]][1];
										break;
									case 2:
										grid[row][col + 6] = lane2Positions[grid[row][16]][0];
										grid[row][col + 11] = lane2Positions[grid[row][16]][1];
										break;
									case 3:
										grid[row][col + 6] = lane3Positions[grid[row][16]][0];
										grid[row][col + 11] = lane3Positions[grid[row][16]][1];
										break;
									case 4:
										grid[row][col + 6] = lane4Positions[grid[row][16]][0];
										grid[row][col + 11] = lane4Positions[grid[row][16]][1];
										break;
									default:
										break;
									}
								}
							}
						}

						// Zeroing the whole row makes it idle, so the ring can spawn it again.
						if (grid[row][16] >= stageCount) {
							grid[row][0] = 0;
							for (int i2 = 0; i2 < grid[row].length; i2++) {
								grid[row][i2] = 0;
							}

							linesCleared++;

							// At 10 and 20 cleared rows the level rises to 2 and then 3; at 30 it
							// stays 3.
							if (linesCleared % 10 == 0) {
								if (level < 3) {
									level++;
								}
							}

							// The equality test makes the bonus and finishRoulette(true) happen
							// once.
							if (linesCleared == 40) {
								this.canvas.addScore(1000000);
								this.canvas.finishRoulette(true);
								won = true;
							}
						}
					}
				}
			}
			g.setColor(0xFFFFFF);
			for (int row = 0; row < grid.length; row++) {
				if (grid[row][0] == 1 && grid[row][16] < stageCount) {
					int index = 0;
					// Sprites grow with depth: stage 0 uses effectImages[0], stages 1-2 use [1]
					// and stages 3-4 use [2].
					switch (grid[row][16]) {
					case 1:
						index = 1;
						break;
					case 2:
						index = 1;
						break;
					case 3:
						index = 2;
						break;
					case 4:
						index = 2;
						break;
					default:
						break;
					}

					for (int col = 0; col < 5; col++) {
						if (grid[row][col + 1] == 1) {
							// Table x values are relative to the field, so the field's left offset
							// is added, while y is used as is.
							g.drawImage(canvas.effectImages[index], grid[row][col + 6] + ((canvas.getWidth() - fieldWidth) / 2), grid[row][col + 11] + 0, 0);
						}
					}
				}
			}
		}

		g.setColor(0xFF0000);

		int laneWidth = 0;
		// 132 / 5 = 26 pixels per lane.
		laneWidth = ((fieldWidth / lanes.length));

		// Lane 2 gives 26 * 2 + 6 = 58.
		int playerX = laneWidth * lane + 1 + 5;
		int playerY = 0;
		// Sequences 0..4 show the player during play and 5..9 after the game ends, so
		// timeMachineAnimator needs ten sequences.
		if (this.finished) {
			this.sequenceOffset = 5;
		} else {
			this.sequenceOffset = 0;
		}

		// playerY is 30 in lane 2, (30 << 2) / 5 = 24 in lanes 1 and 3, and 30 / 5 = 6 in lanes 0 and
		// 4.
		if (lane == 2) {
			playerY = baseY;
			canvas.timeMachineAnimator.setSequence(0 + sequenceOffset);
			canvas.timeMachineAnimator.setLoops(-1);
		} else if (lane == 1) {
			playerY = (baseY << 2) / 5;
			canvas.timeMachineAnimator.setSequence(3 + sequenceOffset);
			canvas.timeMachineAnimator.setLoops(-1);
		} else if (lane == 0) {
			playerY = baseY / 5;
			canvas.timeMachineAnimator.setSequence(4 + sequenceOffset);
			canvas.timeMachineAnimator.setLoops(-1);
		} else if (lane == 3) {
			playerY = (baseY << 2) / 5;
			canvas.timeMachineAnimator.setSequence(1 + sequenceOffset);
			canvas.timeMachineAnimator.setLoops(-1);
		} else if (lane == 4) {
			playerY = baseY / 5;
			canvas.timeMachineAnimator.setSequence(2 + sequenceOffset);
			canvas.timeMachineAnimator.setLoops(-1);
		}
		boolean passDone = this.canvas.timeMachineAnimator.drawFrame(g, playerX + (canvas.getWidth() - fieldWidth) / 2, playerY);
		// finishRoulette(false) is called only after the game has ended, on a frame where drawFrame
		// returns true.
		if (finished && passDone) {
			this.canvas.finishRoulette(false);
		}

	}

	/**
	 * Does nothing on an active row. Otherwise it picks pieceCount distinct lanes by level, flags
	 * each as occupied, places it at its table's stage-0 point and resets the stage to 0.
	 */
	private void spawnRow(int row) {
		if (grid[row][0] == 0) {

			grid[row][0] = 1;
			grid[row][1] = -spawnY;

			int count;
			// Level 1 gives one or two pieces, level 2 two or three, and level 3 three or four.
			if (level == 1) {
				pieceCount = randomBetween(1, 2);
			} else if (level == 2) {
				pieceCount = randomBetween(2, 3);
			} else if (level == 3) {
				pieceCount = randomBetween(3, 4);
			}

			count = pieceCount;
			int[] values = lanes;
			int[] result = null;

			// pieceCount never exceeds 4 of the 5 lanes, so every row leaves at least one lane
			// free.
			if (count > values.length) {
				System.out.println("limt too large");
			} else {
				result = new int[count];
				// Each pick removes the taken entry: from {0, 1, 2, 3, 4} with index 2, lane 2 is
				// chosen and values becomes {0, 1, 3, 4}.
				for (int j = 0; j < result.length; j++) {
					int index = Math.abs(random.nextInt()) % values.length;
					result[j] = values[index];
					int[] remaining = new int[values.length - 1];
					for (int i = 0; i < remaining.length; i++) {
						if (i < index) {
							remaining[i] = values[i];
						} else {
							remaining[i] = values[i + 1];
						}
					}
					values = remaining;
				}
			}

			chosen = result;

			grid[row][16] = 0;

			for (int col = 0; col < chosen.length; col++) {
				grid[row][chosen[col] + 1] = 1;
				switch (chosen[col]) {
				case 0:
					grid[row][chosen[col] + 6] = lane0Positions[0][0];
					grid[row][chosen[col] + 11] = lane0Positions[0][1];
					break;
				case 1:
					grid[row][chosen[col] + 6] = lane1Positions[0][0];
					grid[row][chosen[col] + 11] = lane1Positions[0][1];
					break;
				case 2:
					grid[row][chosen[col] + 6] = lane2Positions[0][0];
					grid[row][chosen[col] + 11] = lane2Positions[0][1];
					break;
				case 3:
					grid[row][chosen[col] + 6] = lane3Positions[0][0];
					grid[row][chosen[col] + 11] = lane3Positions[0][1];
					break;
				case 4:
					grid[row][chosen[col] + 6] = lane4Positions[0][0];
					grid[row][chosen[col] + 11] = lane4Positions[0][1];
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Returns a random value from min to max inclusive, or 0 when max < min; randomBetween(2, 3)
	 * has range 2 and gives 2 or 3.
	 */
	private int randomBetween(int min, int max) {
		if (max < min) {
			return 0;
		}

		int range = (max + 1) - min;

		return Math.abs(random.nextInt()) % range + min;
	}

}
