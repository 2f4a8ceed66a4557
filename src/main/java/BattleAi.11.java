public final class BattleAi {

	int nr;
	boolean changed;
	byte[] table;
	short[] cS;
	byte[][] matrix;
	byte cpt;
	byte[][][] buckets;
	byte[][] patches;
	byte[][] bcPos;
	byte nUnits;
	byte[][] bcUnits;
	byte changes;
	int side;
	int cell;
	int index;
	int slot;
	int cellType;
	byte progress;
	byte nUpgrades;
	byte stage;
	int col;
	byte stageStep;
	int row;
	int pos;
	int counter;
	GameCanvas gameCanvas;
	boolean fight;
	byte[] B;
	int tickCount;
	short[] S;
	byte[][] bucketNext;
	short[][] spawnS;
	int unit;

	/**
	 * Run turn base fight loop.
	 */
	final void runTurns() {
		// Any exception ends the round silently, skipping advanceClock, the progress step and the
		// clamp.
		try {
			initRound();
			side = 0;
			while (side < 2) {
				if (side == 1)
					prepareSideSlots();
				prepareSide(0);
				// A negative counter is never incremented. Reaching the limit sets it to -1, which
				// stops it for good.
				if (spawnS[side][18] >= 0)
					spawnS[side][18]++;
				int limit;
				if (side == 0)
					limit = 750;
				else
					limit = table[S[gameCanvas.modeIndex + 273] + gameCanvas.difficultyFactor] * 50;
				if (spawnS[side][18] >= limit)
					spawnS[side][18] = -1;
				// Side 0 owns cells 1..50, side 1 cells 51..100.
				for (cell = side * 50 + 1; cell <= (side + 1) * 50; cell++) {
					if (B[1919 + cell] == 0 || isLocked())
						continue;
					if (B[4545 + cell] > -111 || B[4545 + cell] < -122) {
						updateEdges();
						if (B[7575 + cell] > 3 && canSkipCell())
							continue;
						// cell & 7 is 0..7 while the remainder runs 0..14, so cell 9 scans at
						// turns 1, 16, 31 and remainders 8..14 trigger nobody.
						if (gameCanvas.turnIndex % 15 == (cell & 7) && side == 0 && B[1414 + cell] >= 12)
							scanNeighbors();
						if (isBlocked())
							continue;
					}
					prepareCell();
					changed = true;
					if (B[5050 + cell] == 0 && B[1414 + cell] >= 12 && B[2828 + cell] != 50 && B[2828 + cell] != 105) {
						// the cell may fight only when none of these conditions holds
						fight = !(B[6161 + cell] != 0 && (changes & (side + 1)) == 0 &&
								(B[6161 + cell] != 1 || B[808 + cell] > B[707 + cell] || cellType / 10 <= pos || (B[2929 + cell] & 255) <= 7)
								|| matrix[B[101 + cell]][B[0 + cell]] != cell &&
								(table[S[41] + B[2828 + cell]] != 16 || table[S[18] + B[6565 + cell]] <= 0)
								|| (B[7979 + cell] & 2) != 0
								|| B[2828 + cell] <= 9 && (table[S[27] + B[2828 + cell]] & 4) != 0);
						// Cells outside this branch leave changed set to true.
						changed = false;
						resolveMoves();
					}
					applyEffects();
					if (B[5959 + cell] > 0) {
						spawnAt();
					}
				}
				finishSide();
				side++;
			}
			advanceClock();

			// Capped at 50; upgrades and the menu state test for 50.
			if (progress < 50) progress++;
			for (cell = 1; cell <= 4; cell++) {
				if (spawnS[0][cell] > 999)
					spawnS[0][cell] = 999;
			}
		} catch (Exception e) {
		}
	}

	final void updateMemory() {
		B[8933] = nUnits;
		// Rows are written last to first, so where two rows hit the same address, row 0 wins.
		for (row = cpt - 1; row >= 0; row--) {
			for (col = 1; col < 8; col++) {
				B[cS[table[S[186] + col]] + patches[row][0]] = patches[row][col];
			}
		}
		B[8994] = (byte) (nUnits > 0 ? spawnS[0][17] : 0);
	}

	final void processSlots() {
		if (gameCanvas.turnIndex % 10 == 0)
			buildBuckets();
		try {
			initSides();
			side = 0;
			while (side < 2) {
				// Side 0 owns slots 1..30, side 1 slots 31..60.
				cell = side * 30 + 1;
				while (cell <= (side + 1) * 30) {
					if (B[8505 + cell] != 0) {
						cellType = B[8749 + cell];
						if ((gameCanvas.turnIndex & 15) == 0) {
							B[9054 + cell] &= 127;
						}
						if ((cellType >= 12 || cellType == 4 || cellType == 2 || B[8627 + cell] != 0)) {
							nr = 0;
							slot = 0;
							if (cellType >= 12) {
								while (slot < 10 && bcPos[0][slot] != cell)
									slot++;
							}
							if (B[8627 + cell] != 0) {
								while (slot < 20 && bcUnits[0][slot] != cell)
									slot++;
							}
							if (B[8627 + cell] != 0 && ((bcUnits[2][slot] > 0 && bcUnits[1][slot] >= bcUnits[2][slot] && B[8627 + cell] == 1)
									|| (B[8627 + cell] == 2 && B[8505 + cell] >= B[8566 + cell]) || (B[9054 + cell] & 1) != 0)) {
								gameCanvas.removeSlot(cell, true);
								removeSlot();
							} else {
								tickCount = 0;
								tickCell();
								if ((gameCanvas.turnIndex & 255) == cell) {
									onSelected();
								}
								if (cellType == 2 && slot > 0) {
									if (B[1313 + slot] == 2 && nr != 3)
										B[1313 + slot] = 1;
									if (B[1313 + slot] == 1 && nr == 3)
										B[1313 + slot] = 2;
								}
								if (cellType >= 12 && B[8505 + cell] >= table[S[138] + 182 + B[9237 + cell]] && B[8932 + cell] == 0) {
									gameCanvas.spawnUnit((byte) side, B[9237 + cell], B[8383 + cell], B[8444 + cell], 1, true, cell);
									gameCanvas.setSlotState(cell, 0);
									B[9237 + cell] = 0;
									bcPos[0][slot] = 0;
								}
								// Each cell shifts once per 16 turns, spread by its low four bits.
								if ((cellType >= 12 || B[8627 + cell] != 0) && (gameCanvas.turnIndex & 15) == (cell & 15)) {
									tryShift();
								}
							}
						}
					}
					cell++;
				}
				side++;
			}
		} catch (Exception e) {
		}
	}

	final void updateSpawns() {
		try {
			if (table[S[202] + gameCanvas.difficultyFactor] > 0 && gameCanvas.turnIndex
					% (40 * table[S[204] + gameCanvas.difficultyFactor]) == 10
					&& (gameCanvas.difficultyFactor != 4 || gameCanvas.turnIndex > 5000)) {
				if (gameCanvas.spawns[side = gameCanvas.nextRandom(0xffffff, table[S[202] + gameCanvas.difficultyFactor])] >=
				table[S[205] + gameCanvas.difficultyFactor]) {
					side = 0;
					// When the random pick is full, the first non-full index is taken. If all are
					// full, side ends equal to the count and no wave spawns.
					for (; side < table[S[202] + gameCanvas.difficultyFactor]
								&& gameCanvas.spawns[side] >= table[S[205] + gameCanvas.difficultyFactor]; side++)
						;
				}
				if (side < table[S[202] + gameCanvas.difficultyFactor]) {
					cell = gameCanvas.nextRandom(0xffffff, 100);
					index = 0;
					// index counts thresholds passed and stops at 3.
					while (index < 3 && cell >= table[S[185] + (table[S[201] + gameCanvas.difficultyFactor] + side) * 3 + index]) {
						index++;
					}
					cell = 0;
					tryPlace(1, 10, table[S[199] + table[S[201] + gameCanvas.difficultyFactor] + side],
							table[S[200] + table[S[201] + gameCanvas.difficultyFactor] + side]);
					gameCanvas.spawnWave(index, B[3131], B[3232], side);
					if (gameCanvas.difficultyFactor == 4 && gameCanvas.spawns[0] > 1
							&& gameCanvas.nextRandom(0xffffff, 10) < gameCanvas.spawns[0]) {
						cell = 0;
						while (cell < 22) {
							if (B[9469 + cell] == 0)
								B[9469 + cell] = 2;
							cell++;
						}
						gameCanvas.spawns[0] = 0;

					}
				}
			}

			cell = 0;
			while (cell < 22) {
				if (B[9513 + cell] > 0) {
					handleSlotA();
					handleSlotB();
				}

				cell++;
			}
		} catch (Exception e) {
		}
	}

	final void updateUnits() {
		unit = 0;
		while (unit < 50) {
			if (B[9833 + unit] != 0) {
				// Every 128 turns type 6 loses one, down to 0. Every 512 turns other types except
				// 7 gain one, up to their table maximum. Turn 512k+1 also matches the 128 mask, so
				// type 6 never gains.
				if ((gameCanvas.turnIndex & 127) == 1 && B[9833 + unit] == 6) {
					if (B[9883 + unit] > 0) {
						B[9883 + unit]--;
					}
				} else if ((gameCanvas.turnIndex & 511) == 1 
							&& B[9833 + unit] != 7 && B[9883 + unit] < table[S[110] + B[9833 + unit]]) {
					B[9883 + unit]++;
				}

				if ((gameCanvas.turnIndex & 7) == (unit & 7)) {
					tickUnit();
				}

				index = 0;
				while (index <= 3) {
					// Takes the first of four thresholds the value is at or below; with maximum 20
					// and factor 5 the threshold is 10. If none holds, the level keeps its old
					// value. Redraw is requested only on change.
					if (B[9883 + unit] <= (table[S[110] + B[9833 + unit]] * table[S[85] + index]) / 10) {
						if (B[9933 + unit] != index) {
							gameCanvas.markDirty(B[9733 + unit], B[9783 + unit], 1, 1);
						}
						B[9933 + unit] = (byte) index;
						break;
					}
					index++;
				}
			}
			unit++;
		}

		if (!isFinished() && (gameCanvas.difficultyFactor == 4 ? 
				!checkEndgame() : !isBlockedCheck())) {
			processSpecial();
			processSpecial2();
			if (gameCanvas.difficultyFactor <= 4) {
				cell = table[S[302] + gameCanvas.difficultyFactor] + nUpgrades;
				if (progress >= 50 && cell < table[S[302] + gameCanvas.difficultyFactor + 1] 
						&& gameCanvas.turnIndex >= table[S[299] + cell] * 100) {
					// Steps by two when the next upgrade's time has also passed, so one pass can
					// catch up two entries.
					nUpgrades += (gameCanvas.turnIndex >= table[S[299] + cell + 1] * 100 ? 2 : 1);
					refreshCounts();
					placeUnit(0, 0, 3);
					gameCanvas.addUpgrades(table[S[301] + cell]);
				}
			}
		}
	}

	final void refreshCounts() {
		index = 0;
		while (index < 12) {
			// Difficulty below 4 reads the first block of 12, difficulty 4 the second, above 4 the
			// third.
			gameCanvas.maxCounts[index] = table[(gameCanvas.difficultyFactor < 4 ? 0
					: gameCanvas.difficultyFactor == 4 ? 12 : 24) + S[113] + index];
			index++;
		}
		if (gameCanvas.difficultyFactor <= 4) {
			index = table[S[302] + gameCanvas.difficultyFactor];
			while ((index < table[S[302] + gameCanvas.difficultyFactor + 1])
					&& gameCanvas.turnIndex >= 100 * table[S[299] + index]) {
				gameCanvas.maxCounts[table[S[300] + index]]++;
				index++;
			}
		}
	}

	final void updateActionState() {
		if (gameCanvas.actionTaken == 1 && progress < 50) {
			gameCanvas.menuState = 2;
		} else if (!gameCanvas.nightMode && !gameCanvas.mirrorMode && (stageStep < 0
				|| stageStep != table[S[236] + table[S[238] + gameCanvas.difficultyFactor] + stage] - 1)
				|| gameCanvas.actionTaken != 1) {
			gameCanvas.menuState = 0;
		} else {
			gameCanvas.menuState = 1;
		}
	}

	final void resetAllCells() {
		counter = 1;
		while (counter <= 60) {
			gameCanvas.resetSlot(counter, false);
			counter++;
		}
		for (counter = 1; counter <= 100; counter++) {
			if (B[1919 + counter] != 0) {
				gameCanvas.removeUnit((byte) counter);
				markCell(counter);
			}
		}
		for (counter = 0; counter < 22; counter++)
			clearCell(counter);
	}

	final void resetUpperCells() {
		// Only side 1's units are removed, yet all 22 cells are cleared.
		for (counter = 51; counter <= 100; counter++) {
			if (B[1919 + counter] != 0) {
				gameCanvas.removeUnit((byte) counter);
				markCell(counter);
			}
		}
		for (counter = 0; counter < 22; counter++)
			clearCell(counter);
	}

	/**
	 * Sorts the units of each kind into 6x6 grid buckets, chained through bucketNext.
	 */
	final void buildBuckets() {
		for (int kind = 0; kind < 5; ++kind)
			for (int y = 0; y < 6; ++y)
				for (int x = 0; x < 6; ++x)
					buckets[kind][y][x] = -1;
		for (int kind = 0; kind < 5; kind++)
			for (int id = table[S[115] + kind]; id <= table[S[116] + kind]; id++)
				if (B[cS[table[S[117] + kind]] + id] > 0 && 
					(kind > 1 || matrix[B[cS[table[S[118] + kind] + 1] + id]][B[cS[table[S[118] + kind]] + id]] == id
							|| B[id + 2828] == 93 || B[id + 2828] == 92 || B[id + 2828] == 106)) {
					// Coordinates are divided by 16 onto the 6x6 grid, so x = 37 lands in column
					// 2. Values of 96 or more, or negative ones, fall outside the arrays.
					int gx = B[cS[table[S[118] + kind]] + id] >> 4;
					int gy = B[cS[table[S[118] + kind] + 1] + id] >> 4;
					int offset = id - table[S[115] + kind];
					// Each bucket is a list pushed at its head, so later ids come first and -1
					// ends the list. Offsets are stored as bytes.
					bucketNext[kind][offset] = buckets[kind][gy][gx];
					buckets[kind][gy][gx] = (byte) offset;
				}
	}

}
