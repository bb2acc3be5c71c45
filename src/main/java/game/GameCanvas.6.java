package game;

import java.util.Vector;
import javax.microedition.lcdui.Image;
import unnamed.FixedMath;
import unnamed.InputState;
import unnamed.LightSink;
import unnamed.ScreenListener;
import unnamed.SpriteAnimator;
import unnamed.Vec2;

public final class GameCanvas extends ScreenListener implements LightSink,Runnable
{
	private byte pushState2;
	private int dialogFrame;

	//----------------------------------------
	// Runs one scripted event list: each entry is an opcode string followed by its data
	private void doEvent(int slotIndex, byte source, boolean alternate, int eventIndex, int table)
	{
		// Any exception in here, including a cast on script data of the wrong shape, ends the rest
		// of the script. The catch prints cursor2 to show where it stopped.
		try
		{
			Object[][] events = null;
			// This is read before the tables are checked. It stays the slot used by opcode 17,
			// unless opcode 4 or 30 reassigns it earlier in the same script.
			Cell2 slot = slots[slotIndex];
			// Source 0 picks one of four static tables by table (0 or 1) and alternate. Any other
			// table value leaves events null, and the method returns.
			if (source == 0)
			{
				if (table == 0)
				{
					if (!alternate)
					{
						events = eventActions[slotIndex];
					}
					else
					{
						events = altScripts[slotIndex];
					}
				}
				else if (table == 1)
				{
					if (!alternate)
					{
						events = frameData[slotIndex];
					}
					else
					{
						events = altFrames[slotIndex];
					}
				}
			}
			else if (source == 1 && activeBalls != null)
			{
				events = (Object[][]) activeBalls.elementAt(slotIndex);
			}
			// A missing or empty list does nothing.
			if (events == null || events.length <= 0)
			{
				return;
			}

			// cursor2 is a field, so it must restart at 0 on each run. Entries alternate between
			// an opcode string and its data entry.
			cursor2 = 0;
			Object[] script = null;
			if (source == 0)
			{
				script = events[eventIndex];
			}
			else if (source == 1)
			{
				script = events[eventIndex];
			}

			if (script != null)
			{
				while (cursor2 < script.length)
				{
					byte op = 0;
					try
					{
						op = Byte.parseByte( (String) script[cursor2]);
						cursor2++;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					switch (op)
					{
						case 0:
						{
							// This resets ghostDraw and backDrawMode, so opcodes 15 and 16 only
							// take effect if they come after this one in the script.
							byte[][] pos = (byte[][]) script[cursor2];
							cursor2++;
							bgTile = pos[0][0];
							fgTile = 0;
							bgMode = 0;
							break;
						}
						case 1:
						{
							int[][] target = (int[][]) script[cursor2];
							cursor2++;
							Cell b = null;
							if (target != null && (b = blocks[target[0][0]]) != null)
							{
								// For example, a block slot value of 3 gives 100000 + 30000 =
								// 130000, which is both stored and added to the score.
								board.delay = 100000 +
									(b.slots[target[0][1]] * 10000);
								addScore(board.delay);
							}
							break;
						}

						case 2: //Score
						{
							int[][] score = (int[][]) script[cursor2];
							cursor2++;
							if (score != null)
							{
								addScore(score[0][0]);
							}
							break;
						}
						case 3: //Objects
						{
							int[][] state = (int[][]) script[cursor2];
							cursor2++;
							if (state != null)
							{
								for (int i = 0; i < state.length; i++)
								{
									int type = state[i][0];
									int id = state[i][1];
									byte subState = (byte) state[i] [2];
									// script state codes map onto object states
									switch (subState)
									{
										case 0:
										{
											subState = 2;
											break;
										}
										case 1:
										{
											subState = 3;
											break;
										}
										case 2:
										{
											subState = 4;
											break;
										}

										default:
										{
											break;
										}
									}

									// Only type 3 is acted on. Other types are read and ignored.
									switch (type)
									{
										case 3: //Actors
										{
											GameObject actor = findActor(id);
											actor.setState(subState);
											break;
										}
										default:
										{
											break;
										}
									}
								}
							}
							break;
						}
						case 4: //Slots
						{
							int[][] state = (int[][]) script[cursor2];
							cursor2++;
							if (state != null)
							{
								for (int j = 0; j < state.length; j++)
								{
									// Slots are matched by their index field, not by array
									// position. Unknown ids are skipped.
									slot = tapKey(state[j][0]);
									if (slot != null)
									{
										slot.kind = (byte) state[j][1];
									}
								}
							}
							break;
						}
						case 5: //Next script
						{
							byte[][] next = (byte[][]) script[cursor2];
							cursor2++;
							gotoScript(next[0][0]);
							break;
						}
						case 6:
						{
							byte[][] flags = (byte[][]) script[cursor2];
							cursor2++;
							byte flag = flags[0][0];
							// 0 clears ready, and any other value sets it.
							if (flag == 0)
							{
								board.ready = false;
							}
							else
							{
								board.ready = true;
							}
							break;
						}
						case 7: // Element state --- change
						{
							int[][] state = (int[][]) script[cursor2];
							cursor2++;
							if (state != null)
							{
								for (int i = 0; i < state.length; i++)
								{
									int index3 = state[i][0];
									byte subState = (byte) state[i] [1];

									// Actor indices outside the array are skipped.
									if (index3 >= 0 &&
										index3 < actors.length)
									{
										// Codes 0..5 become states 2..7. Any other code passes
										// through unchanged.
										switch (subState)
										{
											case 0:
											{
												subState = 2;
												break;
											}
											case 1:
											{
												subState = 3;
												break;
											}
											case 2:
											{
												subState = 4;
												break;
											}
											case 3:
											{
												subState = 5;
												break;
											}
											case 4:
											{
												subState = 6;
												break;
											}
											case 5:
											{
												subState = 7;
												break;
											}
											default:
											{
												break;
											}
										}

										actors[index3].setState(subState);
									}
								}
							}
							break;
						}
						case 8:
						{
							int[][] edge = (int[][]) script[cursor2];
							cursor2++;
							if (edge != null)
							{
								for (int i = 0; i < edge.length; i++)
								{
									int index3 = edge[i][0];
									// 0 enables the edge, and any other value disables it.
									if (edge[i][1] == 0)
									{
										ballController.setEdgeEnabled(index3,
											true);
									}
									else
									{
										ballController.setEdgeEnabled(index3,
											false);
									}
								}
							}
							break;
						}
						case 9:
						{
							int[][] state = (int[][]) script[cursor2];
							cursor2++;
							Cell b = null;
							if (state != null)
							{
								for (int i = 0; i < state.length; i++)
								{
									b = blocks[state[i][0]];
									if (b != null)
									{
										// a value of 2 leaves that end unchanged
										if (state[i][1] != 2)
										{
											// 0 unpins this end, and any value other than 0 or 2
											// pins it.
											if (state[i][1] == 0)
											{
												ballController.
													setStringPinned(b.index,
													0, false);
											}
											else
											{
												ballController.
													setStringPinned(b.index,
													0, true);
											}
										}
										if (state[i][2] != 2)
										{
											if (state[i][2] == 0)
											{
												ballController.
													setStringPinned(b.index,
													1, false);
											}
											else
											{
												ballController.
													setStringPinned(b.index,
													1, true);
											}
										}
									}
								}
							}
							break;
						}
						case 10:
						{
							// This opcode takes no data but still has an entry after it. Stepping
							// past that entry keeps the next opcode aligned, as in the other
							// data-less opcodes.
							cursor2++;
							setState((byte) 5);
							eventPhase = 0;
							eventTimer = 0;
							board.cycles++;
							break;
						}
						case 11:
						{
							cursor2++;
							board.active = true;
							break;
						}
						case 12: //Slots Block increment
						{
							int[][] state = (int[][]) script[cursor2];
							cursor2++;
							Cell b = null;
							if (state != null)
							{
								for (int i = 0; i < state.length; i++)
								{
									int j = state[i][0];
									b = blocks[j];
									if (b != null)
									{
										b.slots[state[i][1]]++;
									}
								}
							}
							break;
						}

						case 13:
						{
							cursor2++;
							board.sound = true;
							break;
						}

						case 14: //Start timers (seconds)
						{
							int[][] state = (int[][]) script[cursor2];
							cursor2++;
							if (state != null)
							{
								for (int i = 0; i < state.length; i++)
								{
									// Seconds become milliseconds, so 5 gives a 5000 reset. A
									// missing timer is created first.
									if (board.slots[state[i][0]] !=
										null)
									{
										board.slots[state[i][0]].reset( (
											state[i][1] * 1000));

									}
									else
									{
										board.slots[state[i][0]] = new FrameTimer(this);
										board.slots[state[i][0]].reset(
											( (state[i][1]) * 1000));
									}
								}
							}
							break;
						}
						case 15:
						{
							byte[][] next = (byte[][]) script[cursor2];
							cursor2++;
							fgTile = next[0][0];
							break;
						}
						case 16:
						{
							byte[][] next = (byte[][]) script[cursor2];
							cursor2++;
							bgMode = next[0][0];
							break;
						}
						case 17: //Machine start
						{
							int[][] next = (int[][]) script[cursor2];
							cursor2++;
							if (next != null)
							{
								// Entries 3 and 4 are whole numbers, turned into decimal text for
								// parseFixed.
								int x = next[0][0],
									y = next[0][1],
									z = next[0][2];
								String a = "", b = "";
								a += next[0][3];
								b += next[0][4];
								stage = next[0][5];
								int p = next[0][6];
								gameState.current = new Vec2(
									FixedMath.parseFixed(a),
									FixedMath.parseFixed(b));

								// A negative first entry skips the script jump.
								if (x > -1)
								{
									gotoScript( (byte) x);
								}
								int originX = 0;
								int originY = 0;
								if (slot != null)
								{
									// Only this one slot index gets a nonzero origin. All other
									// slots start at 0,0.
									switch (slot.index)
									{
										case 992264944:
										{
											originX = 114;
											originY = 86;
											break;
										}
										default:
										{
											break;
										}
									}
								}
								gameState.start(p, y, z, originX, originY);
							}
							break;
						}
						case 18: //Machine stop
						{
							int[][] next = (int[][]) script[cursor2];
							cursor2++;
							if (next != null)
							{

								gameState.finish();

							}
							break;
						}
						case 19: //adjust time
						{
							int[][] state = (int[][]) script[cursor2];
							cursor2++;
							if (state != null)
							{
								int j = state[0][0];
								// For example, 3 takes 3000 ms off elapsed. A missing timer is
								// left alone.
								long k = state[0][1] * 1000;
								if (board.slots[j] != null)
								{
									board.slots[j].elapsed -= k;
								}
							}
							break;
						}
						case 20: //set timer to zero
						{
							byte[][] state = (byte[][]) script[cursor2];
							cursor2++;
							byte j = state[0][0];
							if (board.slots[j] != null)
							{
								board.slots[j].elapsed = 0;
							}
							break;
						}
						case 21: //Next row
						{
							cursor2++;
							board.tickScore();
							setState((byte) 1);
							idleFrames = 0;
							break;
						}
						case 22: //Bonus score, growing up to five times
						{
							cursor2++;
							// The first award is 500000, then 1000000, and so on. Sweep stops at
							// 5, so the award tops out at 3000000.
							addScore(500000 + (500000 * board.sweep));
							if (board.sweep < 5)
							{
								board.sweep++;
							}
							break;
						}
						case 29:
						{
							int[][] next = (int[][]) script[cursor2];
							cursor2++;
							Cell b = null;
							int blockIndex2 = 0;
							if (next != null)
							{
								for (int i = 0; i < next.length; i++)
								{
									blockIndex2 = next[i][0];
									// Entries of -1 are skipped.
									if (blockIndex2 != -1)
									{
										b = blocks[blockIndex2];
										if (b != null)
										{
											b.slots[next[i][1]] = 0;
										}
									}
								}
							}
							break;
						}
						case 30: // RESET SLOT VALUES TO ZERO
						{
							int[][] next = (int[][]) script[cursor2];
							cursor2++;
							int slotIndex2 = 0;
							if (next != null)
							{
								for (int i = 0; i < next.length; i++)
								{
									slotIndex2 = next[i][0];
									if (slotIndex2 != -1)
									{
										slot = tapKey(slotIndex2);
										if (slot != null)
										{
											slot.value = 0;
										}
									}
								}
							}
							break;
						}
						case 31:
						{
							cursor2++;
							board.hardMode = true;
							GameObject g = findActor(-1754547419);
							if (g != null)
							{
								g.visible = false;
							}
							if (gameState != null)
							{
								gameState.finished = false;
								gameState.moveTo(new Vec2(FontMetrics.padding,
									FontMetrics.panelWidth));
							}
							if (!InputState.isPaused())
							{
								InputState.togglePause();
							}

							break;
						}
						case 32:
						{
							cursor2++;

							board.place(board.currentRow);

							break;
						}
						case 33:
						{
							cursor2++;
							if (board.sound == false)
							{
								// seedByte is cleared only while sound is off.
								board.seedByte = 0;
							}
							break;
						}
						case 34: //Increment score by time
						{
							byte[][] state = (byte[][]) script[cursor2];
							cursor2++;
							FrameTimer t = null;
							if (state != null && (t = board.slots[state[0][0]]) != null)
							{
								// Remaining time is cut to whole seconds before scaling. For
								// example, 12500 ms left gives 12 * 100000 = 1200000.
								board.step = (int) (100000L *
									( ( (t.startTime -
										 t.elapsed)) / 1000L));
								addScore(board.step);
							}
							break;
						}
						case 35:
						{
							int[][] state = (int[][]) script[cursor2];
							cursor2++;
							if (state != null)
							{
								board.lastRow += (state[0][0]);
							}
							break;
						}
						case 38: //Extend timer (seconds)
						{
							byte[][] state = (byte[][]) script[cursor2];
							cursor2++;
							if (board.slots[state[0][0]] != null)
							{
								// Adds seconds to startTime, so 4 extends the timer by 4000 ms.
								board.slots[state[0][0]].startTime += (long) (
									state[0][1] * 1000);
							}
							break;
						}
						case 39:
						{
							cursor2++;
							board.shocked = true;
							ballController.setRightFlipper(false);
							disarmSlots(false);
							ballController.setLeftFlipper(false);
							disarmSlots(true);

							// An unlocked board shows the shocked dialog and pauses. A locked
							// board jumps to script 43 instead. Either way, repaint ends up off.
							if (board.locked == false)
							{
								board.mark--;
								board.level++;

								setCaption(labels[KeyCodes.SHOCKED]);
								pushState((byte) 5);
								pushState2 = 7;
								dialogFrame = 0;
								// togglePause only flips the flag, so it is called only when not
								// already paused, which leaves the game paused.
								if (!InputState.isPaused())
								{
									InputState.togglePause();
								}
								if (animation != null)
								{
									// The current sequence is kept in bonus before switching to
									// sequence 8.
									bonus = animation.currentAction;
									animation.setSequence(8);
								}

								active = false;

							}
							else
							{
								pushState((byte) 6);
								gotoScript( (byte) 43);
							}
							board.repaint = false;
							break;
						}
						case 40:
						{
							cursor2++;
							break;
						}
						case 41:
						{
							byte[][] next = (byte[][]) script[cursor2];
							cursor2++;
							byte music = next[0][0];
							// kept within 0..100
							board.mark += music;
							if (board.mark > 100)
							{
								board.mark = 100;
							}
							else if (board.mark < 0)
							{
								board.mark = 0;
							}
							break;
						}

						case 42:
						{
							int[][] next = (int[][]) script[cursor2];
							cursor2++;
							break;
						}
						case 43: //Actor commands
						{
							int[][] state = (int[][]) script[cursor2];
							cursor2++;
							if (state != null)
							{
								for (int i = 0; i < state.length; i++)
								{
									GameObject actor;
									if (state[i][0] >= 0 &&
										state[i][0] < actors.length &&
										(actor = actors[state[i][0]]) != null)
									{
										actor.setBounds(state[i][1],
											state[i][2],
											state[i][3]);
									}
								}
							}
							break;
						}
						case 46:
						{
							byte[][] next = (byte[][]) script[cursor2];
							cursor2++;
							if (next != null)
							{
								if (next[0][0] == 0)
								{
									board.repaint = false;
								}
								else
								{
									board.repaint = true;
								}
							}
							break;
						}
						case 47:
						{
							byte[][] next = (byte[][]) script[cursor2];
							cursor2++;
							if (next != null)
							{
								board.select(next[0][0]);
							}
							break;
						}
						case 48:
						{
							cursor2++;
							// round stops at 10.
							if (board.round < 10)
							{
								board.round++;
							}
							break;
						}

						default:
						{
							break;
						}
					}

				}
				return;
			}
			return;
		}
		catch (Exception ex2)
		{
			System.out.println("doEvent error " + cursor2);
			ex2.printStackTrace();
			return;
		}
	}

	/**
	 * Returns the first slot whose index field equals x. Returns null when there is no match or no
	 * slot array.
	 */
	private Cell2 tapKey(int x)
	{
		Cell2 s = null;
		if (slots != null)
		{
			for (int i = 0; i < slots.length; i++)
			{
				if ( (s = slots[i]) != null && s.index == x)
				{
					return slots[i];
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first actor whose kind matches. Returns null when there is no match or no actor
	 * array.
	 */
	private GameObject findActor(int kind)
	{
		if (actors != null)
		{
			for (int i = 0; i < actors.length; i++)
			{
				if (actors[i].kind == kind)
				{
					return actors[i];
				}
			}
		}
		return null;
	}

	void addScore(int n)
	{
		board.moves += n;
	}

}
