// computer control of one side's units in a battle
public final class BattleAi {
	/**
	 * Many fields act as shared scratch state between methods. updateUnitOrders and
	 * returnToRallyPoint read unitIndex and spot as left by the updateUnits loop, and updateAi
	 * reuses unitIndex as a plain counter. So the order of calls decides which unit they act on.
	 */
	byte targetY;
	int activeCode;
	byte pendingFlag;
	byte[] lookup;
	short[] offsetTable;
	byte[][] cellGrid;
	short[] triggerTimers;
	int bufferBase;
	byte phase;
	boolean accepted;
	byte edgeByte;
	byte[] altBuf;
	byte controlMask;
	int innerIndex;
	int unitIndex;
	int parity;
	int slot;
	byte orderType;
	int cell;
	byte targetX;
	int cellType;
	byte targetCell;
	byte flagC;
	byte delay;
	byte attempts;
	int distanceLimit;
	byte flagF;
	int areaBase;
	byte alert;
	byte advanceCount;
	GameCanvas world;
	boolean moveEnabled;
	byte[] memory;
	int attempts2;
	short[] offsets;
	short[][] counters;
	byte savedFlag;
	int candidate;
	int cellY;
	int colIndex2;
	int subIndex;
	int bestSlot;
	int lastCheck;
	int counter3;
	int spot;
	int count;

	// removes the queued object that belongs to the current unit
	private void dequeueUnit() {
		// Each side owns 30 candidate numbers. For example, innerIndex 1 scans 31..60.
		candidate = innerIndex * 30 + 1;
		while (candidate <= (innerIndex + 1) * 30) {
			if (memory[candidate + 8505] > 0 && memory[candidate + 8749] == 8 && memory[candidate + 8810] == unitIndex) {
				colIndex2 = 0;
				while (colIndex2 < 30 && world.objects[innerIndex][0][colIndex2] != candidate)
					colIndex2++;
				// Shifts all five rows one column left over the removed entry, so the queue stays
				// packed from column 0. Column 29 is cleared afterwards.
				while (colIndex2 < 30 - 1) {
					subIndex = 0;
					while (subIndex < 5) {
						world.objects[innerIndex][subIndex][colIndex2] = world.objects[innerIndex][subIndex][colIndex2 + 1];
						subIndex++;
					}
					colIndex2++;
				}
				world.objects[innerIndex][0][29] = 0;
				memory[candidate + 9237] = 0;
				// Only the first matching object is removed.
				break;
			}
			candidate++;
		}
	}

	private void retreatUnit() {
		dequeueUnit();
		setAction(unitIndex, (byte) 57);
		refreshUnit();
		unitIndex = nextUnit(unitIndex);
		cellType = distanceTo(memory[unitIndex + 0], memory[unitIndex + 101], 0);
		recomputePath();
	}

	private void updateAi() {
		if (phase < 50) {
			flagC = lookup[offsets[220] + world.level];
			activeCode = lookup[offsets[216] + world.level] * 500;
			if (counters[innerIndex][11] > 0 && alert < 1) {
				manageSpawnPoints();
			}
			updateUnits();
			// The remainder of a division by period*50 equals 50 only when the period is at least
			// 2. For example, 4 gives 200, so this fires at 50, 250, 450 and so on. A value of 1
			// never fires, and 0 throws ArithmeticException.
			if (world.focusPosition % (lookup[offsets[264] + world.level] * 50) == 50) {
				candidate = 0;
				while (candidate < 10) {
					byte code = world.slotTable[innerIndex][candidate][11];
					subIndex = code;
					if (code > 0) {
						colIndex2 = 0;
						while (colIndex2 < 9 && world.slotTable[innerIndex][candidate][colIndex2] == 0)
							colIndex2++;
						// The row is refilled only when its first nine entries are all zero.
						if (colIndex2 >= 9) {
							colIndex2 = 0;
							while (colIndex2 < 2) {
								// Pass 0 scans entries 0..4 and pass 1 scans entries 3..4. Each
								// pass writes only the first one whose counter is nonzero.
								unitIndex = colIndex2 * 3;
								while (unitIndex < 5) {
									if (counters[innerIndex][lookup[offsets[109] + unitIndex] + 5] != 0) {
										world.slotTable[innerIndex][candidate][lookup[offsets[109] + unitIndex]] = lookup[offsets[265]
												+ world.level * 5 + colIndex2];
										break;
									}
									unitIndex++;
								}
								colIndex2++;
							}
							if (world.focusPosition > activeCode / 3
									&& (advanceCount & 63) < lookup[offsets[268] + world.level]) {
								colIndex2 = 2;
								while (colIndex2 < 5) {
									world.slotTable[innerIndex][candidate][colIndex2 + 4] = lookup[offsets[265]
											+ world.level * 5 + colIndex2];
									counter3 = 0;
									while (counter3 < world.slotTable[innerIndex][candidate][colIndex2 + 4]) {
										pickSpawnPosition(266);
										spot = 0;
										// The scan stops at 29, so when entries 0..28 are all
										// taken, entry 29 is overwritten.
										while (spot < 29 && world.scoreBytes2[0][spot] != 0)
											spot++;
										world.scoreBytes2[0][spot] = (byte) subIndex;
										world.scoreBytes2[2][spot] = memory[3131];
										world.scoreBytes2[3][spot] = memory[3232];
										world.scoreBytes2[1][spot] = (byte) (colIndex2 + 4 + 14);
										// The coordinates are read back from memory[3131]/[3232]
										// after pickSpawnPosition, and that cell is then marked
										// -126.
										cellGrid[memory[3232]][memory[3131]] = -126;
										counter3++;
									}
									colIndex2++;
								}
							}
						}
					}
					candidate++;
				}
			}
			if (world.focusPosition % (lookup[offsets[269] + world.level] * 50) == 50
					&& world.focusPosition > activeCode / 2) {
				candidate = innerIndex * 30 + 1;
				while (candidate <= (innerIndex + 1) * 30) {
					if (memory[candidate + 8505] > 0 && memory[candidate + 8749] == 8) {
						counter3 = 0;
						while (counter3 < lookup[offsets[270] + world.level]) {
							pickSpawnPosition(271);
							spot = 0;
							while (spot < 29 && world.objects[innerIndex][0][spot] != 0)
								spot++;
							world.objects[innerIndex][0][spot] = (byte) candidate;
							world.objects[innerIndex][2][spot] = memory[3131];
							world.objects[innerIndex][3][spot] = memory[3232];
							world.objects[innerIndex][1][spot] = 3;
							counter3++;
						}
					}
					candidate++;
				}
			}
		}
	}

	private void manageSpawnPoints() {
		if ((world.focusPosition & 31) == 0
				|| world.focusPosition % (lookup[offsets[241] + world.level] * 10) == 0) {
			// The & 255 reads the bytes as 0..255. The range runs from this level's entry up to,
			// but not including, the next level's entry.
			counter3 = lookup[offsets[247] + world.level] & 255;
			while (counter3 < (lookup[offsets[247] + world.level + 1] & 255)) {
				// Grid cells hold occupants as negative numbers. 31..60 is the span dequeueUnit
				// scans for innerIndex 1.
				spot = -cellGrid[lookup[offsets[246] + counter3]][lookup[offsets[245] + counter3]];
				if (spot >= 31 && spot <= 60) {
					if (memory[spot + 8749] == lookup[offsets[243] + counter3] && memory[spot + 8505] > 0
							&& memory[spot + 8627] == 0) {
						if ((world.focusPosition & 31) == 0) {
							if (memory[spot + 8505] < memory[spot + 8566] / 4)
								world.reinforceUnit(spot, false);
						} else if (memory[spot + 9115] < lookup[offsets[244] + counter3])
							world.reinforceUnit(spot, true);
					}
				} else if (spot == 0 && (world.focusPosition & 31) != 0 && flagF == -1)
					flagF = (byte) counter3;
				counter3++;
			}
			// flagF is cleared only when spawnObject returns a positive value, so a failed spawn
			// is retried on a later pass.
			if (flagF != -1) {
				unitIndex = lookup[offsets[243] + (flagF & 255)];
				if (world.spawnObject((byte) 1, lookup[offsets[138] + 416 + lookup[offsets[243] + (flagF & 255)]],
						lookup[offsets[245] + (flagF & 255)], lookup[offsets[246] + (flagF & 255)], 3, true,
						-1) > 0)
					flagF = -1;
			}
		}
	}

	private void handleOrder() {
		int none = 0;
		areaBase = offsets[101] + world.level * 4;
		// The + binds tighter than &, so this tests controlMask & (innerIndex + 1): bit 1 for side
		// 0 and bit 2 for side 1. When phase is 50 or more, the area and order-type checks are
		// skipped.
		if ((controlMask & innerIndex + 1) != 0 && (phase >= 50 || orderType != 2
				&& (orderType != 1 || world.level == 2) && targetX >= lookup[areaBase]
				&& targetY >= lookup[areaBase + 1] && targetX <= lookup[areaBase + 2]
				&& targetY <= lookup[areaBase + 3])) {
			if (orderType == 4) {
				if (memory[unitIndex + 4646] < 0) {
					releaseUnit(unitIndex, false);
					setAction(unitIndex, (byte) 69);
				} else {
					setAction(unitIndex, (byte) 87);
					memory[unitIndex + 6161] = 3;
				}
			}
		} else {
			targetCell = cellGrid[targetY][targetX];
			if (moveEnabled) {
				// The move is refused only when every condition holds, including a distance of
				// more than 6 cells from memory[8384]/[8445] on either axis.
				accepted = !(memory[unitIndex + 6565] == 9 && memory[unitIndex + 2828] > 9 && innerIndex != 1
						&& !world.locked && orderType != 1 && (memory[unitIndex + 0] - memory[8384] < -6
						|| memory[unitIndex + 0] - memory[8384] > 6
						|| memory[unitIndex + 101] - memory[8445] < -6
						|| memory[unitIndex + 101] - memory[8445] > 6));
				// A refused unit whose action is already 59 is left untouched.
				if ((accepted || memory[unitIndex + 2828] != 59)
						&& (cellGrid[memory[unitIndex + 101]][memory[unitIndex + 0]] == unitIndex || orderType != 1)) {
					memory[unitIndex + 3131] = accepted ? targetX : memory[unitIndex + 0];
					memory[unitIndex + 3232] = accepted ? targetY : memory[unitIndex + 101];
					if (accepted) {
						if (cellGrid[memory[unitIndex + 101]][memory[unitIndex + 0]] == unitIndex) {
							startMove(1);
							cellType = distanceTo(memory[unitIndex + 0], memory[unitIndex + 101], 0);
							if (cellType / 10 > distanceLimit) {
								recomputePath();
							}
						} else {
							if (memory[unitIndex + 2828] <= 82) {
								memory[unitIndex + 0] = memory[memory[unitIndex + 4444] + 8383];
								memory[unitIndex + 101] = memory[memory[unitIndex + 4444] + 8444];
							}
							memory[unitIndex + 4747] = targetCell;
							memory[unitIndex + 4444] = (byte) (lookup[offsets[62] + orderType] * targetCell
									- (orderType == 2 ? 101 : 0));
							setAction(unitIndex, lookup[offsets[61] + orderType]);
							cellType = distanceTo(memory[unitIndex + 0], memory[unitIndex + 101], 0);
							applyDistance(cellType);
							memory[unitIndex + 3030] = 0;
							memory[unitIndex + 1313] = 1;
						}
					} else {
						setAction(unitIndex, (byte) 59);
						memory[unitIndex + 2929] = -95;
						memory[unitIndex + 3030] = 0;
						memory[unitIndex + 3636] = 0;
						memory[unitIndex + 808] = 0;
					}
				}
			} else if (cellGrid[memory[unitIndex + 101]][memory[unitIndex + 0]] != unitIndex
					&& memory[unitIndex + 1313] > 0) {
				memory[unitIndex + 2828] = 87;
				memory[unitIndex + 6161] = 3;
			}
			if (orderType == 4 && innerIndex == 0) {
				if ((memory[unitIndex + 7979] & 2) == 0) {
					notifyEvent((byte) 4, unitIndex, targetCell);
				}
				if (triggerTimers[0] < 0) {
					triggerTimers[0] = 0;
					world.triggerEvent((byte) 6, targetX, targetY, (byte) 0);
				}
			}
			savedFlag = pendingFlag;
			if ((orderType == 4 || orderType == 2 && (memory[unitIndex + 7979] & 0x80) != 0)
					&& (memory[unitIndex + 7979] & 2) == 0) {
				markArea(memory[unitIndex + 0], memory[unitIndex + 101], memory[unitIndex + 4949]);
			}
		}
		// none is always 0, so a non-positive target cell is passed as 0.
		if (phase < lookup[offsets[291] + world.level] && innerIndex == 0
				&& lookup[offsets[287] + lookup[offsets[288] + world.level] + phase] == 1 && orderType == 4
				&& cellGrid[memory[unitIndex + 101]][memory[unitIndex + 0]] == unitIndex) {
			byte cellValue = (byte) none;
			if (targetCell > 0) {
				cellValue = targetCell;
			}
			spawnEffect(unitIndex, cellValue, targetX, targetY);
		}
	}

	private void updateUnits() {
		if (bestSlot < world.focusPosition) {
			// For example, entries 8 and 2 with flagKind 1 give (8 - 2) * 100 = 600. The next
			// check then lands 150 ticks ahead plus world.random(16777215, 900).
			bestSlot = (lookup[offsets[214] + world.level]
					- lookup[offsets[215] + world.level] * world.flagKind) * 100;
			bestSlot = world.focusPosition + bestSlot / 4
					+ world.random(16777215, bestSlot * 3 / 2);
		}
		if (phase >= lookup[offsets[217] + world.level]) {
			// Runs once every 64 ticks. alert becomes the first unit among 1..50 found inside the
			// area, or stays -1. Once one is found, active units 51..100 without bit 0x40 get bit
			// 0x20.
			if ((world.focusPosition & 63) == 25) {
				spot = offsets[218] + world.level * 4;
				alert = -1;
				unitIndex = 1;
				while (unitIndex <= 50) {
					if (memory[unitIndex + 1919] > 0
							&& memory[unitIndex + 1414] >= 12
							&& memory[unitIndex + 0] >= lookup[spot]
							&& memory[unitIndex + 101] >= lookup[spot + 1]
							&& memory[unitIndex + 0] <= lookup[spot + 2]
							&& memory[unitIndex + 101] <= lookup[spot + 3]) {
						alert = (byte) unitIndex;
						parity = 51;
						while (parity <= 100) {
							if (memory[parity + 1919] > 0
									&& memory[parity + 1414] >= 12
									&& (memory[parity + 7979] & 0x40) == 0)
								memory[parity + 7979] |= 0x20;
							parity++;
						}
						break;
					}
					unitIndex++;
				}
			}
			unitIndex = innerIndex * 50 + 1 + 0;
			while (unitIndex <= (innerIndex + 1) * 50) {
				// This is the 0-based slot in altBuf. For example, unit 63 of side 1 maps to 12.
				spot = (byte) (unitIndex - innerIndex * 50 - 1);
				if (memory[unitIndex + 1919] > 0 && memory[unitIndex + 1414] >= 12) {
					if ((memory[unitIndex + 7979] & 0x40) != 0) {
						if (attempts < 0
								&& (memory[unitIndex + 7979] & 2) != 0
								&& distanceTo(memory[unitIndex + 0], memory[unitIndex + 101], 0) < 29
								&& memory[unitIndex + 202] == 0
								&& memory[unitIndex + 303] == 0) {
							memory[unitIndex + 3131] = memory[8384];
							memory[unitIndex + 3232] = memory[8445];
							startMove(1);
						}
					} else {
						updateUnitOrders();
					}
				} else if ((world.focusPosition & 63) == (unitIndex & 31) && altBuf[spot] < flagC) {
					count = innerIndex * 50 + 1;
					while (count <= (innerIndex + 1) * 50) {
						if (altBuf[count - innerIndex * 50 - 1] >= flagC
								&& memory[count + 1919] > 0
								&& memory[count + 1414] >= 12) {
							altBuf[count - innerIndex * 50 - 1] = altBuf[spot];
							altBuf[spot] = flagC;
							break;
						}
						count++;
					}
				}
				unitIndex++;
			}
		}
		// This needs an exact match with bestSlot. It works because the rescheduling at the top of
		// updateUnits uses a strict <, so the tick equal to bestSlot keeps its value until here.
		// It fires at most once per schedule.
		if (alert < 0 && world.level != 3 && world.focusPosition == bestSlot) {
			lastCheck = bestSlot;
			launchWave();
		}
		if (attempts >= 0 && (world.focusPosition & 15) == 0)
			updateAttack();
		count = -1;
	}

	private void updateUnitOrders() {
		if (alert < 0) {
			if (altBuf[spot] < flagC) {
				slot = lookup[offsets[world.level + 221] + flagC * 3
						+ altBuf[spot]];
				// Maps slot 0 to 4 and every other value to 5.
				if (world.level >= 4 && world.flagKind != 0
						&& (spot >= lookup[offsets[242] + world.level] || slot != 2)) {
					if (slot == 0)
						slot = 4;
					else
						slot = 5;
				}
				if (memory[unitIndex + 6565] != slot)
					memory[unitIndex + 6565] = (byte) slot;
			} else if (memory[unitIndex + 6565] == 9)
				resetGroup(-1);
		}
		// Staggered by unitIndex & 15, so each unit is handled once every 16 ticks.
		if ((world.focusPosition & 15) == (unitIndex & 15)) {
			// 0 while the unit stands inside the home area, 1 otherwise
			int outside;
			if (memory[unitIndex + 0] >= lookup[bufferBase]
					&& memory[unitIndex + 101] >= lookup[bufferBase + 1]
					&& memory[unitIndex + 0] <= lookup[bufferBase + 2]
					&& memory[unitIndex + 101] <= lookup[bufferBase + 3])
				outside = 0;
			else
				outside = 1;
			if (outside != 0 && lookup[offsets[41] + memory[unitIndex + 2828]] == 0
					&& memory[unitIndex + 6161] == 0
					&& (world.level != 5 || world.focusPosition > 120)) {
				memory[unitIndex + 3131] = lookup[offsets[233] + world.level];
				memory[unitIndex + 3232] = lookup[offsets[234] + world.level];
				memory[unitIndex + 6161] = 2;
			}
			if (alert < 0 && outside == 0) {
				if (altBuf[spot] < flagC) {
					if ((memory[unitIndex + 2828] == 69
							|| memory[unitIndex + 2828] == 84
							&& memory[unitIndex + 3939] == 69)
							&& lookup[offsets[42] + lookup[offsets[41] + memory[unitIndex + 6464]]] != 2
							&& memory[unitIndex + 6161] == 0
							&& (memory[unitIndex + 6262] != lookup[offsets[world.level + 221] + flagC
									+ altBuf[spot]]
									|| memory[unitIndex + 6363] != lookup[offsets[world.level + 221] + flagC * 2
											+ altBuf[spot]])) {
						memory[unitIndex + 6262] = lookup[offsets[world.level + 221] + flagC
								+ altBuf[spot]];
						memory[unitIndex + 6363] = lookup[offsets[world.level + 221] + flagC * 2
								+ altBuf[spot]];
						memory[unitIndex + 6464] = lookup[offsets[world.level + 221] + altBuf[spot]];
					}
				} else if (memory[unitIndex + 2828] == 69
						|| memory[unitIndex + 2828] == 84
						&& memory[unitIndex + 3939] == 69
						|| lookup[offsets[41] + memory[unitIndex + 2828]] >= 13
								&& lookup[offsets[41] + memory[unitIndex + 2828]] <= 15
								&& cellGrid[memory[unitIndex + 101]][memory[unitIndex + 0]] == unitIndex) {
					parity = lookup[offsets[world.flagKind + 212] + world.level];
					if ((unitIndex & 3) == 0 && world.level >= 4)
						slot = 2;
					else if (memory[unitIndex + 1717] >= memory[unitIndex + 1616])
						slot = 0;
					else
						slot = 1;
					if (memory[offsetTable[lookup[offsets[107] + slot]]
							+ unitIndex] < parity) {
						if (canUse(lookup[offsets[114] + slot])) {
							setAction(unitIndex, lookup[offsets[114]
									+ 3 + slot]);
							memory[unitIndex + 6161] = 3;
						} else
							returnToRallyPoint();
					} else
						returnToRallyPoint();
				}
			}
		}
	}

	private void returnToRallyPoint() {
		if (cellGrid[memory[unitIndex + 101]][memory[unitIndex + 0]] != unitIndex)
			memory[unitIndex + 6161] = 2;
		else {
			attempts2 = memory[unitIndex + 0] - lookup[offsets[233] + world.level];
			cellY = memory[unitIndex + 101] - lookup[offsets[234] + world.level];
			// A unit moves only when it is more than 5 cells from the rally point on either axis.
			if (attempts2 < -5 || attempts2 > 5 || cellY < -5 || cellY > 5) {
				memory[unitIndex + 6262] = lookup[offsets[233] + world.level];
				memory[unitIndex + 6363] = lookup[offsets[234] + world.level];
				setAction(unitIndex, (byte) 69);
				memory[unitIndex + 6464] = 69;
			}
		}
	}

	private void launchWave() {
		count = 0;
		// From level 7 on, waves wait until focusPosition reaches activeCode / 7.
		if (world.level < 7 || world.focusPosition >= activeCode / 7) {
			// The divisions run left to right. For example, base 2, focusPosition 6000 and divisor
			// 3 give 2 + 2 = 4, which is then clamped to 0..max.
			slot = clamp(lookup[offsets[world.flagKind
					+ 206] + world.level]
					+ world.focusPosition
					/ lookup[offsets[world.flagKind + 210]
							+ world.level] / 1000,
					0,
					lookup[offsets[world.flagKind
							+ 208] + world.level]);
			slot = slot
					/ 2
					+ world.random(16777215,
							slot + 1);
			cell = lookup[offsets[world.flagKind + 212] + world.level];
			if (world.focusPosition < activeCode
					&& (world.level != 0 || edgeByte < 11)) {
				// Before activeCode is reached, level 0 launches nothing unless edgeByte is at
				// least 11.
				if (world.level == 0)
					return;
				// For example, cell 12, flagKind 0, focusPosition 1000 and activeCode 2000 give 4
				// + 3 = 7.
				cell = cell
						/ (3 - world.flagKind)
						+ cell
								* world.focusPosition
								/ activeCode / 2;
			}
			cellType = world
					.random(65535, 10);
			unitIndex = innerIndex * 50 + 1;
			while (unitIndex <= (innerIndex + 1) * 50) {
				if (memory[unitIndex + 1919] > 0
						&& memory[unitIndex + 1414] >= 12
						&& altBuf[unitIndex - innerIndex * 50 - 1] >= flagC
						&& (memory[unitIndex + 7979] & 0x40) == 0
						&& memory[unitIndex + 6565] != 9
						&& (memory[unitIndex + 1515] != 1 || (advanceCount & 0x80) == 0)
						&& (memory[unitIndex + 1717] >= cell / 2
								|| memory[unitIndex + 1616] >= cell / 2
								|| memory[unitIndex + 7575] >= cell / 2)
						&& (cellType < 2 || memory[unitIndex + 7575] <= 3)) {
					memory[unitIndex + 7979] |= 0x40;
					memory[unitIndex + 1717] = (byte) clamp(memory[unitIndex
							+ 1717], 0, cell);
					memory[unitIndex + 1616] = (byte) clamp(memory[unitIndex
							+ 1616], 0, cell);
					if (world.focusPosition < activeCode)
						memory[unitIndex + 1919] = (memory[unitIndex + 6767] = (byte) (memory[unitIndex
								+ 6767]
								/ 2 + memory[unitIndex + 6767]
								* world.focusPosition
								/ activeCode / 2));
					count++;
					if (count >= slot)
						break;
				}
				unitIndex++;
			}
			advanceCount &= 127;
			// Units not found among the existing ones (slot - count) are spawned at the rally
			// point.
			spawnUnits(slot - count, lookup[offsets[233] + world.level],
					lookup[offsets[234] + world.level], (byte) innerIndex, (byte) 0);
			delay = (byte) world.random(65535, lookup[offsets[235] + world.level]);
			// Setting attempts to 0 enables the updateAttack calls in updateUnits.
			attempts = 0;
		}
	}
}
