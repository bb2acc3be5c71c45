package game;

import java.io.DataInputStream;
import unnamed.LightSink;
import unnamed.ScreenListener;

public final class GameCanvas extends ScreenListener implements LightSink, Runnable{


	/**
	 * Returns the size of the last group when the text is split into threes from the front. A
	 * length of 5 gives 2, and 6 gives 3. An empty string also gives 3, because 0 % 3 == 0.
	 */
	public static int chunkSize(String text) {
		int length;
		int rem;
		if((rem = (length = text.length())%3) == 0) {
			return 3;
		}
		return rem;
	}

	/**
	 * Reads the event records for one slot. Kind 0 fills eventActions, altScripts and
	 * bumperLayout, and kind 1 fills frameData, altFrames and frames. Both kinds append to
	 * activeBalls and choiceSources, so those vectors grow by one list per stored call.
	 */
	private void readEventData(int eventIndex, DataInputStream stream, int kind) {
		try {
			if(kind == 0) {
				Cell2 cell;
				if((cell = this.slots[eventIndex]) != null) {
					short count;
					// A negative count makes the array allocation throw. The catch below swallows
					// that, and nothing is stored for this slot.
					Object[][] list0 = new Object[count = stream.readShort()][];
					Object[][] list1 = new Object[count][];
					Object[][] list2 = new Object[count][];
					Object[][] list3 = new Object[count][];
					Object[][] list4 = new Object[count][];
					int unusedIndex = 0;
					// Each record has a type byte followed by action blocks. Only types 0 and 1
					// read any action blocks.
					for(int i = 0; i < count; ++i) {
						byte type = stream.readByte();
						Cell2 sameCell = cell;
						// When the cell index equals this value, the first block is queued in
						// commands. The other two blocks are read and dropped.
						if(cell.index != -1253848971) {
							Object unused = null;
							if(type == 0) {
								Object[] entry = readActionData(stream);
								list0[i] = entry;
								entry = readActionData(stream);
								list1[i] = entry;
								entry = readActionData(stream);
								list2[i] = entry;
							} else if(type == 1) {
								Object[] entry = readActionData(stream);
								list3[i] = entry;
								// The middle block of a type 1 record is read only to stay aligned
								// with the stream, then overwritten.
								entry = readActionData(stream);
								entry = readActionData(stream);
								list4[i] = entry;
							}
						} else {
							Object[] entry = readActionData(stream);
							this.commands.addElement(entry);
							entry = readActionData(stream);
							entry = readActionData(stream);
						}
					}
					// With a count of zero, the slot arrays keep their previous contents and
					// nothing is appended.
					if(count > 0) {
						// The block order in the stream is list0, list1, list2, but the targets
						// are eventActions, altScripts, bumperLayout. So the third block, not the
						// second, becomes bumperLayout.
						this.eventActions[eventIndex] = list0;
						this.bumperLayout[eventIndex] = list2;
						this.altScripts[eventIndex] = list1;
						this.activeBalls.addElement(list3);
						this.choiceSources.addElement(list4);
					}
				} else {
					// With no cell in this slot, the records are skipped. This form has no type
					// byte and two blocks per record.
					short count = stream.readShort();
					for(int i = 0; i < count; ++i) {
						Object[] entry = readActionData(stream);
						entry = readActionData(stream);
					}
				}
			} else if(kind == 1) {
				short count;
				Object[][] list0 = new Object[count = stream.readShort()][];
				Object[][] list1 = new Object[count][];
				Object[][] list2 = new Object[count][];
				Object[][] list3 = new Object[count][];
				Object[][] list4 = new Object[count][];
				int unusedIndex = 0;
				for(int i = 0; i < count; ++i) {
					Object unused = null;
					byte type = stream.readByte();
					if(type == 0) {
						Object[] entry = readActionData(stream);
						list0[i] = entry;
						entry = readActionData(stream);
						list1[i] = entry;
						entry = readActionData(stream);
						list2[i] = entry;
					} else if(type == 1) {
						Object[] entry = readActionData(stream);
						list3[i] = entry;
						entry = readActionData(stream);
						entry = readActionData(stream);
						list4[i] = entry;
					}
				}
				if(count > 0) {
					this.frameData[eventIndex] = list0;
					this.frames[eventIndex] = list2;
					this.altFrames[eventIndex] = list1;
					this.activeBalls.addElement(list3);
					this.choiceSources.addElement(list4);
				}
			}
		} catch (Exception e) {
			// The stream may already be partly consumed at this point, and any arrays stored
			// before the failure stay in place.
			System.out.println("readEvent error");
			e.printStackTrace();
		}
	}

	/**
	 * Returns pairs laid out as [code, matrix, code, matrix, ...]. A count of 2 gives an array of
	 * length 4. A count of zero or less returns null.
	 */
	private Object[] readActionData(DataInputStream stream) {
        try {
            byte count;
            if((count = stream.readByte()) <= 0) {
                return null;
            }
			Object[] actions = new Object[count << 1];
			for(int i = 0; i < count; ++i) {
				byte code = stream.readByte();
				// The code is stored as its decimal text. checkConditions parses it back with
				// Byte.parseByte.
				actions[i << 1] = "" + code;
				byte type = stream.readByte();
                // Type 4 carries no dimensions and leaves its matrix slot null. So does any type
                // above 4, though those still read rows and cols.
                if(type != 4) {
                    byte rows = stream.readByte();
                    byte cols = stream.readByte();
                    switch(type) {
                        case 0 -> {
                            Object matrix = null;
							byte[][] bytes2d = new byte[rows][];
							for(int r = 0; r < rows; ++r) {
								byte[] line = null;
								byte len = cols;
								DataInputStream s = stream;
								line = new byte[len];

								s.readFully(line, 0, len);
								bytes2d[r] = line;
							}
                            matrix = bytes2d;
                            actions[(i << 1) + 1] = matrix;
                        }
						case 1 -> {
							Object matrix = null;
							// Type 1 cells are UTF strings parsed as ints, so non-numeric text
							// throws and the whole block returns null.
							int[][] ints = new int[rows][cols];
							for(int r = 0; r < rows; ++r) {
								for(int c = 0; c < cols; ++c) {
									String text = stream.readUTF();
									ints[r][c] = Integer.parseInt(text);
								}
							}
							matrix = ints;
							actions[(i << 1) + 1] = matrix;
						}
						case 2 -> {
							Object object = null;
							int[][] ints = new int[rows][];
							for(int r = 0; r < rows; ++r) {
								int[] rowInts = new int[cols];
								for(int c = 0; c < cols; ++c) {
									rowInts[c] = stream.readInt();
								}
								ints[r] = rowInts;
							}
							object = ints;
							actions[(i << 1) + 1] = object;
						}
						case 3 -> {
							Object shortsMatrix = null;
							short[][] shorts = new short[rows][];
							for(int r = 0; r < rows; ++r) {
								short[] rowShorts = new short[cols];
								for(int c = 0; c < cols; ++c) {
									rowShorts[c] = stream.readShort();
								}
								shorts[r] = rowShorts;
							}
							shortsMatrix = shorts;
							actions[(i << 1) + 1] = shortsMatrix;
						}
					}
                }
            }
            return actions;
        } catch (Exception e) {
			System.out.println("readAction error");
			e.printStackTrace();
        }
        return null;
    }

	// Conditions are stored as pairs: an opcode string followed by its argument matrix.
	private boolean checkConditions(Object[] conds) {
		// cursor is a field, not a local, so it is reset on every call. The conditions are ANDed:
		// the first failing pair returns false.
		this.cursor2 = (short)0;
		while(this.cursor2 < conds.length) {
			byte op = Byte.parseByte((String)conds[this.cursor2]);
			++this.cursor2;

			switch(op) {
				case 0: {
					byte[][] bytes = (byte[][])(byte[][])conds[this.cursor2];
					++this.cursor2;
					byte expect = bytes[0][0];
					if(this.bgTile != expect) {
						return false;
					}
					break;
				}
				case 1: {
					byte[][] bytes = (byte[][])(byte[][])conds[this.cursor2];
					++this.cursor2;
					byte expect = bytes[0][0];
					if(this.board.mode != expect) {
						return false;
					}
					break;
				}
				case 2: {
					int[][] ints = (int[][])(int[][])conds[this.cursor2];
					++this.cursor2;
					if(ints != null) {
						for(int k = 0; k < ints.length; ++k) {
							int idx = ints[k][0];
							byte expect = (byte)ints[k][1];
							// An out-of-range actor index fails the check instead of throwing.
							if(idx < 0 || idx >= this.actors.length) {
								return false;
							}
							// Expected values 0 to 3 are compared against states 2 to 5. Any other
							// value is compared against the state unchanged.
							switch(expect) {
								case 0: {
									expect = 2;
									break;
								}
								case 1: {
									expect = 3;
									break;
								}
								case 2: {
									expect = 4;
									break;
								}
								case 3: {
									expect = 5;
									break;
								}
							}
							GameObject actor;
							if((actor = this.actors[idx]) == null) {
								return false;
							}
							GameObject sameActor = actor;
							if(actor.state != expect) {
								return false;
							}
						}
					}
					break;
				}
				case 3: {
					int[][] ints = (int[][])(int[][])conds[this.cursor2];
					++this.cursor2;
					if(ints != null) {
						for(int k = 0; k < ints.length; ++k) {
							Cell2 cell;
							if((cell = tapKey(ints[k][0])) == null) {
								return false;
							}
							int idx;
							if((idx = ints[k][1]) != cell.kind) {
								return false;
							}
						}
					}
					break;
				}
				case 4: {
					int[][] ints = (int[][])(int[][])conds[this.cursor2];
					++this.cursor2;
					if(ints != null) {
						for(int k = 0; k < ints.length; ++k) {
							int idx = ints[k][0];
							Cell cellRef;
							if((cellRef = this.blocks[idx]) == null) {
								return false;
							}
							int row = ints[k][1];
							int value;
							int limit = value = ints[k][2];
							int column = row;
							Cell sameCell = cellRef;
							// Passes while counts[column] is at least the limit.
							if(limit > cellRef.slots[column]) {
								return false;
							}
						}
					}
					break;
				}
				case 5: {
					int[][] ints = (int[][])(int[][])conds[this.cursor2];
					++this.cursor2;
					if(ints != null) {
						for(int k = 0; k < ints.length; ++k) {
							GameObject actor;
							if((actor = this.findActor(ints[k][0])) == null) {
								return false;
							}
							int zero;
							int check = zero = ints[k][1];
							GameObject sameActor = actor;
							// Only the actor's presence matters. Any nonzero second value always
							// fails.
							if(check != 0) {
								return false;
							}
						}
					}
					break;
				}
				case 6: {
					int[][] ints = (int[][])(int[][])conds[this.cursor2];
					++this.cursor2;
					if(ints != null) {
						for(int k = 0; k < ints.length; ++k) {
							GameObject actor;
							if((actor = this.findActor(ints[k][0])) == null) {
								return false;
							}
							int check;
							int expectState = check = ints[k][1];
							GameObject sameActor = actor;
							if(expectState != actor.state) {
								return false;
							}
						}
					}
					break;
				}
				case 7: {
					byte[][] bytes = (byte[][])(byte[][])conds[this.cursor2];
					++this.cursor2;
					if(bytes != null) {
						if(bytes[0][0] == 0) {
							if(this.board.locked) {
								return false;
							}
						} else if(!this.board.locked) {
							return false;
						}
					}
					break;
				}
				case 8: {
					int[][] ints = (int[][])(int[][])conds[this.cursor2];
					++this.cursor2;
					if(ints != null) {
						for(int k = 0; k < ints.length; ++k) {
							Cell2 cell;
							if((cell = tapKey(ints[k][0])) == null) {
								return false;
							}
							int value;
							int check = value = ints[k][1];
							Cell2 sameCell = cell;
							if(check != cell.value) {
								return false;
							}
						}
					}
					break;
				}
				case 9: {
					byte[][] bytes = (byte[][])(byte[][])conds[this.cursor2];
					++this.cursor2;
					if(this.fgTile != bytes[0][0]) {
						return false;
					}
					break;
				}
				case 10: {
					byte[][] bytes = (byte[][])(byte[][])conds[this.cursor2];
					++this.cursor2;
					if(this.bgMode != bytes[0][0]) {
						return false;
					}
					break;
				}
				case 12: {
					int[][] ints = (int[][])(int[][])conds[this.cursor2];
					++this.cursor2;
					Cell cellRef;
					// A null argument or an empty block slot lets this condition pass.
					if(ints != null && (cellRef = this.blocks[ints[0][0]]) != null) {
						switch(ints[0][1]) {
							case 0: {
								if(cellRef.last != 0 || cellRef.current != 1) {
									return false;
								}
								break;
							}
							case 1: {
								if(cellRef.last != 1 || cellRef.current != 0) {
									return false;
								}
								break;
							}
							case 2: {
								if(!cellRef.hasChanged()) {
									return false;
								}
								break;
							}
						}
					}
					break;
				}
				case 11: {
					int[][] ints = (int[][])(int[][])conds[this.cursor2];
					++this.cursor2;
					if(ints != null) {
						int slotIndex = ints[0][0];
						int part = ints[0][1];
						int limit = ints[0][2];
						// A missing timer fails the check.
						if(this.board.slots[slotIndex] != null) {
							FrameTimer edge = this.board.slots[slotIndex];
							int limitCopy = limit;
							int partCopy = part;
							FrameTimer sameEdge = edge;
							if(partCopy == 0) {
								if(limitCopy != -1) {
									// now cancels out, so this fails when start < limit. For
									// example, start 500 and limit 300 passes.
									if(sameEdge.startTime - sameEdge.elapsed > sameEdge.startTime - limitCopy) {
										return false;
									}
								} else if(sameEdge.startTime - sameEdge.elapsed > 0L) {
									return false;
								}
								// A pass ends only this condition; the pairs after it are still
								// evaluated.
								break;
							}
							if(limitCopy != -1) {
								if(sameEdge.startTime - sameEdge.elapsed <= sameEdge.startTime - limitCopy) {
									return false;
								}
							} else if(sameEdge.startTime - sameEdge.elapsed <= 0L) {
								return false;
							}
							break;
						}
						return false;
					}
					break;
				}
				case 13: {
					byte[][] bytes = (byte[][])(byte[][])conds[this.cursor2];
					++this.cursor2;
					if(bytes[0][0] == 0) {
						if(!this.board.isMatch()) {
							return false;
						}
					} else if(this.board.isMatch()) {
						return false;
					}
					break;
				}
				case 15: {
					byte[][] bytes = (byte[][])(byte[][])conds[this.cursor2];
					++this.cursor2;
					byte expect = bytes[0][0];
					if(this.bgTile == expect) {
						return false;
					}
					break;
				}
				case 16: {
					byte[][] bytes = (byte[][])(byte[][])conds[this.cursor2];
					++this.cursor2;
					if(this.fgTile == bytes[0][0]) {
						return false;
					}
					break;
				}
				case 17: {
					byte[][] bytes = (byte[][])(byte[][])conds[this.cursor2];
					++this.cursor2;
					if(this.bgMode == bytes[0][0]) {
						return false;
					}
					break;
				}
				case 18: {
					byte[][] bytes = (byte[][])(byte[][])conds[this.cursor2];
					++this.cursor2;
					byte expect = bytes[0][0];
					if(this.board.mark < expect) {
						return false;
					}
					break;
				}
				case 19: {
					byte[][] bytes = (byte[][])(byte[][])conds[this.cursor2];
					++this.cursor2;
					byte expect = bytes[0][0];
					if(this.board.mark > expect) {
						return false;
					}
					break;
				}
				case 20: {
					byte[][] bytes = (byte[][])(byte[][])conds[this.cursor2];
					++this.cursor2;
					byte expect = bytes[0][0];
					if(this.board.seedByte != expect) {
						return false;
					}
					break;
				}
				case 21: {
					byte[][] bytes = (byte[][])(byte[][])conds[this.cursor2];
					++this.cursor2;
					byte expect;
					if((expect = bytes[0][0]) == 0) {
						if(this.board.sound) {
							return false;
						}
					} else if(!this.board.sound) {
						return false;
					}
					break;
				}
				case 22: {
					byte[][] bytes = (byte[][])(byte[][])conds[this.cursor2];
					++this.cursor2;
					byte slotIndex = bytes[0][0];
					// Integer division gives whole seconds. For example, 2500 ms counts as 2, so a
					// threshold of 3 fails. A missing timer passes.
					if(this.board.slots[slotIndex] != null && (this.board.slots[slotIndex].startTime - this.board.slots[slotIndex].elapsed) / 1000L < bytes[0][1]) {
						return false;
					}
					break;
				}
				case 23: {
					byte[][] bytes = (byte[][])(byte[][])conds[this.cursor2];
					++this.cursor2;
					if(bytes != null) {
						if(bytes[0][0] == 0) {
							if(this.board.repaint) {
								return false;
							}
						} else if(!this.board.repaint) {
							return false;
						}
					}
					break;
				}
			}
		}
		return true;
	}

	private void runEvents(int slot, byte kind, int branch) {
		// The lists must be cleared first. The dispatch loop below treats every entry that is not
		// -1 as an event to run.
		this.board.resetLists();
		int branchCopy = branch;
		byte kindCopy = kind;
		int slotCopy = slot;
		GameCanvas self = this;
		if(kindCopy == 0) {
			if(branchCopy == 0) {
				// Branch 0 runs only for slots whose cell kind is 0. A null cell here throws.
				if(self.slots[slotCopy].kind == 0) {
					Object[][] list;
					if((list = self.bumperLayout[slotCopy]) != null) {
						int length = list.length;
						int i = 0;
						while(i < length) {
							Object[] entry;
							// An entry with no conditions counts as passed. Entries that pass go
							// to the first list and entries that fail go to the second.
							if((entry = list[i]) != null && !self.checkConditions(entry)) {
								self.board.addSecond(i);
							} else {
								self.board.addFirst(i);
							}
							++i;
						}
					}
				}
			} else if(branchCopy == 1) {
				Object[][] list;
				if((list = self.frames[slotCopy]) != null) {
					int length = list.length;
					int i = 0;
					while(i < length) {
						Object[] entry;
						if((entry = list[i]) != null && !self.checkConditions(entry)) {
							self.board.addSecond(i);
						} else {
							self.board.addFirst(i);
						}
						++i;
					}
				}
			}
		} else if(kindCopy == 1) {
			if(self.choiceSources != null) {
				int j = 0;
				while(j < self.choiceSources.size()) {
					self.board.resetThird();
					Object[][] list;
					if((list = (Object[][])(Object[][])self.choiceSources.elementAt(j)) != null) {
						int length = list.length;
						int i = 0;
						while(i < length) {
							Object[] entry;
							if((entry = list[i]) != null && self.checkConditions(entry)) {
								Puzzle puzzle = self.board;
								int pickIndex = i;
								Puzzle target = puzzle;
								int count = puzzle.thirdCount;
								target.getClass();
								// Writes stop at 20 entries, but thirdCount keeps increasing past
								// that.
								if(count < 20) {
									target.thirdList[target.thirdCount] = pickIndex;
								}
								target.thirdCount++;
							}
							++i;
						}
						i = 0;
						while(true) {
							self.board.getClass();
							if(i >= 20) {
								break;
							}
							int pick;
							if((pick = self.board.thirdList[i]) != -1) {
								// Here the index into choiceSources is passed as the slot, not the
								// slot argument.
								self.doEvent(j, kindCopy, false, pick, branchCopy);
							}
							++i;
						}
					}
					++j;
				}
			}
		}
		// Slots 0 to 19 are scanned. At each index the passed entry runs before the failed one,
		// which is flagged with true.
		if(kind == 0) {
			int i = 0;
			while(true) {
				this.board.getClass();
				if(i >= 20) {
					break;
				}
				int first;
				if((first = this.board.firstList[i]) != -1) {
					this.doEvent(slot, kind, false, first, branch);
				}
				int second;
				if((second = this.board.secondList[i]) != -1) {
					this.doEvent(slot, kind, true, second, branch);
				}
				++i;
			}
		}
	}
}
