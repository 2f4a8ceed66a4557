public final class BattleAi {
	byte stepX;
	int phase;
	byte hitCode;
	int counter2;
	int counter3;
	int unitIndex2;
	int index2;
	int dx2;
	int dy2;
	int colIndex2;
	byte tileCode;
	int bestDistance;
	boolean foundTarget;
	int otherUnit;
	byte[] lookup;
	short[] offsetTable;
	byte[][] cellGrid;
	byte[][][] pathBuffer2;
	byte cellCode;
	int result;
	boolean allMatch;
	byte[] dirPair;
	short[] baseOffsets;
	byte[][] edgeGrid;
	byte edgeByte;
	byte[][][] cellLayers;
	byte markCode;
	int moveGain2;
	boolean changedFlag;
	byte[] pathPos;
	short[] extraOffsets;
	byte[][] altPath;
	byte[][][] path2;
	byte lastCode;
	int index;
	int current;
	boolean enabledFlag;
	byte[] accumulators;
	byte[][] nextCursor;
	byte[][][] moveLayers;
	byte prevCode;
	int minDistance;
	boolean accepted;
	byte[] cost;
	byte[][] backup;
	byte nextCode;
	byte altCode;
	int splitPoint;
	boolean active;
	byte[] altBuf;
	byte[][] lastMove;
	byte dirCode;
	int attempts2;
	boolean blocked;
	byte[] savedValues;
	byte sideCode;
	int attempts3;
	int next;
	byte[] order;
	byte tileKind;
	int scanSpan;
	byte[] history;
	byte cellKind;
	int bestSquare2;
	byte[] ids;
	byte edgeKind;
	int candidate2;
	byte chosenMove;
	byte parity2;
	int cost2;
	byte hitKind;
	int bestDistance2;
	byte lowByte;
	int scoreTotal;
	byte highByte;
	int mixSpan;
	byte statusCode;
	int actionType;
	byte flagByte;
	int loopIndex2;
	int totalCount;
	byte stateCode;
	int stepCount;
	byte kindCode;
	int tickCount;
	byte typeCode;
	int side;
	byte rankCode;
	int unitIndex;
	byte levelCode;
	byte direction2;
	int parity;
	byte teamCode;
	int slot;
	byte unitCode;
	int turnCount;
	byte orderCode;
	int cellType;
	int rowIndex;
	byte stepY;
	byte bestX;
	int colIndex;
	byte bestY;
	int candidate;
	byte mixCode;
	int currentCell;
	byte moveCount;
	int candidateCell;
	byte bestPriority;
	int neighborSlot;
	int threshold;
	byte dx;
	int saveSlot;
	byte dy;
	int innerIndex;
	byte neighbor;
	int pieceValue;
	byte scanCode;
	int actionType2;
	int bestIndex;
	int bestSlot;
	byte ownCode;
	int distance;
	int lastCheck;
	int lastIndex;
	int direction;
	int pos;
	byte directionFlags;
	int counter;
	GameCanvas world;
	boolean canAttack;
	byte[] memory;
	int actedThisTurn;
	int[] maskTable = new int[26];
	short[] offsets;
	boolean[] marks;
	byte[][] path;
	short[][] counters;
	byte[][][] pathBuffer;
	int baseX;
	int baseY;
	int hitSpan;
	int altSpan;
	byte edgeCode;
	int minCol;
	int maxCol;
	int minRow;
	int maxRow;
	int link;
	int bestPiece;
	int bestScore;
	int scanPos;
	int loopIndex;
	int diff;
	int sideIndex;
	int listNode;
	int configIndex;
	int moveSlot;
	int attempts;
	int moveDir;
	int ammoCount;
	int bombCount;
	int cursor;
	int cellY;
	int delay;
	byte dirIndex;
	int bestSquare;
	int candY;
	int candX;
	int cellValue;
	int probeHigh;
	int edgeMax;
	int advanceCount;
	int originDist;
	int baseCell;
	int destCell;
	int moveGain;
	int otherStart;
	int minScore;
	int coolDown;
	int bufferBase;
	int alert;
	int scanMin;
	int scanMax;
	int groupIndex;
	int groupStart;
	int selfDist;

	public BattleAi() {
		// maskTable[n] has the lowest n bits set
		maskTable[0] = 0;
		maskTable[1] = 1;
		maskTable[2] = 3;
		maskTable[3] = 7;
		maskTable[4] = 15;
		maskTable[5] = 31;
		maskTable[6] = 63;
		maskTable[7] = 127;
		maskTable[8] = 255;
		maskTable[9] = 511;
		maskTable[10] = 1023;
		maskTable[11] = 2047;
		maskTable[12] = 4095;
		maskTable[13] = 8191;
		maskTable[14] = 16383;
		maskTable[15] = 32767;
		maskTable[16] = 65535;
		maskTable[17] = 131071;
		maskTable[18] = 262143;
		maskTable[19] = 524287;
		maskTable[20] = 1048575;
		maskTable[21] = 2097151;
		maskTable[22] = 4194303;
		maskTable[23] = 8388607;
		maskTable[24] = 16777215;
		maskTable[25] = 33554431;
	}

	/**
	 * Fills slots offsetTable[23..26]: the upper two get the best-scoring candidates 3..8 and the
	 * lower two the best of 0..2, then each slot is mapped through offsets[108].
	 */
	private void sortThreats() {
		memory[unitIndex + 2222] = lookup[offsets[41] + memory[unitIndex + 6464]];
		// Seeds slots 23-24 with 9 and 25-26 with 10; both exceed 8, so any seed left unreplaced
		// becomes -1 in the final loop.
		for (loopIndex2 = 0; loopIndex2 < 4; loopIndex2++)
			memory[offsetTable[loopIndex2 + 23] + unitIndex] = (byte) ((loopIndex2 >> 1) + 9);
		// Candidates run 2 down to 0 and a tie goes ahead of the occupant, so among equal scores
		// the lower candidate ends up first.
		for (loopIndex2 = 2; loopIndex2 >= 0; loopIndex2--) {
			rowIndex = 25;
			while (rowIndex <= 26) {
				if (memory[offsetTable[lookup[offsets[107] + memory[offsetTable[rowIndex] + unitIndex]]]
						+ unitIndex] <= memory[offsetTable[lookup[offsets[107] + loopIndex2]] + unitIndex]) {
					for (colIndex = 26; colIndex > rowIndex; colIndex--)
						memory[offsetTable[colIndex] + unitIndex] = memory[offsetTable[colIndex - 1] + unitIndex];
					memory[offsetTable[rowIndex] + unitIndex] = (byte) loopIndex2;
					break;
				}
				rowIndex++;
			}
		}
		// 4949 is bounded using the 1818 just computed, so these two lines must stay in this
		// order.
		memory[unitIndex + 1818] = (byte) clamp(memory[unitIndex + 1818], memory[unitIndex + 1616] / 2 + 3, 7);
		memory[unitIndex + 4949] = (byte) clamp(memory[unitIndex + 4949], memory[unitIndex + 1818] + 1, 9);
		for (loopIndex2 = 3; loopIndex2 < 9; loopIndex2++) {
			rowIndex = 23;
			while (rowIndex <= 24) {
				if (memory[offsetTable[lookup[offsets[107] + memory[offsetTable[rowIndex] + unitIndex]]] + unitIndex] >= memory[offsetTable[lookup[offsets[107]
						+ loopIndex2]] + unitIndex]) {
					rowIndex++;
					continue;
				}
				// A candidate already in slot 25 or 26, or whose mapped code equals 2222 (values
				// 1..7 compare as 7), is not inserted; the break still ends its search, so it is
				// not tried in slot 24.
				if ((loopIndex2 != memory[unitIndex + 2525]) && (loopIndex2 != memory[unitIndex + 2626])
						&& (lookup[offsets[108] + loopIndex2] != ((memory[unitIndex + 2222] < 8 && memory[unitIndex
								+ 2222] > 0) ? 7 : memory[unitIndex + 2222]))) {
					for (colIndex = 24; colIndex > rowIndex; colIndex--)
						memory[offsetTable[colIndex] + unitIndex] = memory[offsetTable[colIndex - 1] + unitIndex];
					memory[offsetTable[rowIndex] + unitIndex] = (byte) loopIndex2;
				}
				break;
			}
		}
		for (rowIndex = 23; rowIndex <= 26; rowIndex++) {
			if (memory[offsetTable[rowIndex] + unitIndex] > 8)
				memory[offsetTable[rowIndex] + unitIndex] = -1;
			else
				memory[offsetTable[rowIndex] + unitIndex] = lookup[offsets[108]
						+ memory[offsetTable[rowIndex] + unitIndex]];
		}
	}

	private void pickAction() {
		if (memory[unitIndex + 2929] == 39 || memory[unitIndex + 2929] == 104 || memory[unitIndex + 2929] == 105)
			return;
		// 3333 is a countdown: a non-negative value becomes -2 minus a random amount, and each
		// call moves it one step up; a new choice is made only once it reaches -1.
		if (memory[unitIndex + 3333] >= 0)
			memory[unitIndex + 3333] = (byte) (-2 - world.randomValue(255, 4));
		else if (memory[unitIndex + 3333] < -1)
			memory[unitIndex + 3333]++;
		if (memory[unitIndex + 3333] < -1 || memory[unitIndex + 2828] <= 9)
			return;
		if (memory[unitIndex + 2828] >= 109 && memory[unitIndex + 2828] <= 111) {
			memory[unitIndex + 3333] = 1;
			return;
		}
		// offsets[56] holds four rows of 11: the slot to test, its lower and upper bounds, and a
		// percent chance. Draws of 11 or more leave 3333 unchanged.
		loopIndex2 = world.randomValue(16777215, 22);
		if (loopIndex2 < 11 && memory[offsetTable[lookup[offsets[56] + loopIndex2]] + unitIndex] >= lookup[offsets[56]
				+ 11 + loopIndex2] && memory[offsetTable[lookup[offsets[56] + loopIndex2]] + unitIndex] <= lookup[offsets[56]
				+ 22 + loopIndex2] && world.randomValue(16777215, 100) < lookup[offsets[56] + 33 + loopIndex2])
			memory[unitIndex + 3333] = (byte) loopIndex2;
		// The last override that applies wins: 2121 at zero beats 2020 at zero, which beats the
		// 3434/505 rule and any random pick.
		if (memory[unitIndex + 3434] < 1 && memory[unitIndex + 505] < 10)
			memory[unitIndex + 3333] = 9;
		if (memory[unitIndex + 2020] == 0)
			memory[unitIndex + 3333] = 0;
		if (memory[unitIndex + 2121] == 0)
			memory[unitIndex + 3333] = 2;
	}

	private void executeAction() {
		memory[unitIndex + 404] = 0;
		tryPattern(lookup[offsets[45] + memory[unitIndex + 2828]], lookup[offsets[46] + memory[unitIndex + 2828]],
				lookup[offsets[47] + memory[unitIndex + 2828]], lookup[offsets[64]
						+ lookup[offsets[45] + memory[unitIndex + 2828]]]);
		accepted = true;
		switch (memory[unitIndex + 2828]) {
		case 94:
			accepted = isInRange(memory[unitIndex + 4444], 10);
			break;
		case 95:
			memory[memory[unitIndex + 4444] + 8181] = 0;
			memory[memory[unitIndex + 4444] + 7979] |= 8;
			break;
		case 96:
			memory[pieceValue + 505] = 99;
			// resolveMove acts on unitIndex, so the target is swapped in and the acting unit
			// restored from pieceValue afterwards.
			pieceValue = unitIndex;
			unitIndex = memory[unitIndex + 4444];
			if (((memory[unitIndex + 8282] & 127) >> 1) == 0)
				resolveMove(true);
			unitIndex = pieceValue;
			break;
		case 97:
			// Occupied entries move down one row, working from the end so none is overwritten
			// before being copied; row 3 lands in row 4, so each side needs at least five rows.
			for (pieceValue = 3; pieceValue >= 0; pieceValue--)
				if (world.slotData[side][pieceValue][2] >= 0)
					for (actionType2 = 0; actionType2 < 4; actionType2++)
						world.slotData[side][pieceValue + 1][actionType2] = world.slotData[side][pieceValue][actionType2];
			world.slotData[side][0][0] = memory[unitIndex + 3131];
			world.slotData[side][0][1] = memory[unitIndex + 3232];
			world.slotData[side][0][2] = 0;
			world.slotData[side][0][3] = (byte) (side ^ 1);
			break;
		}
	}

	private void updatePhase(boolean phaseFlag) {
		if (phaseFlag) {
			setUnitState(parity, (byte) 78);
			if (memory[parity + 2929] == 115 || memory[parity + 2929] == 113) {
				// The & 255 reads the byte state as an unsigned index.
				if (memory[parity + 3030] == world.mapTiles[4][memory[parity + 2929] & 255] - 1)
					memory[parity + 2929] = 113;
			} else {
				memory[parity + 2929] = 115;
				memory[parity + 3030] = -1;
				memory[parity + 1313] = 1;
			}
		} else {
			if (memory[parity + 2929] == 115 || memory[parity + 2929] == 113) {
				memory[parity + 2929] = 116;
				memory[parity + 3030] = -1;
			} else if (memory[parity + 3030] == world.mapTiles[4][memory[parity + 2929] & 255] - 1)
				setUnitState(parity, (byte) 56);
		}
	}

	private boolean processUnitState() {
		boolean result;
		if (memory[unitIndex + 2929] == -107 || memory[unitIndex + 2929] == -106) {
			result = true;
			handleCellType(cellType);
		} else if (memory[unitIndex + 2929] == -95) {
			result = true;
			memory[unitIndex + 3131] = memory[8384];
			memory[unitIndex + 3232] = memory[8445];
			selectAction(3);
			finishTurn();
		} else {
			if (cellType / 10 <= threshold && memory[unitIndex + 2828] != 85 && memory[unitIndex + 2828] != 80) {
				if (memory[unitIndex + 6161] == 1)
					memory[unitIndex + 6161] = 0;
				memory[unitIndex + 7777] = 0;
			}
			// For states 106..108 the same offsets[106] amount comes off both 1919 and
			// renderer.hitPoints, keeping them in step.
			if (memory[unitIndex + 2929] >= 106 && memory[unitIndex + 2929] <= 108) {
				memory[unitIndex + 1919] -= lookup[offsets[106] + memory[unitIndex + 2929] - 106];
				world.renderer.hitPoints[unitIndex] -= lookup[offsets[106] + memory[unitIndex + 2929] - 106];

				refreshStatus();
				memory[unitIndex + 1313] = 0;
				memory[unitIndex + 4545] = 0;
				if (memory[unitIndex + 1919] <= 0)
					emitEvent(19, memory[unitIndex + 0], memory[unitIndex + 101], (byte) unitIndex);
				result = true;
			} else
				result = false;
		}
		return result;
	}

	private boolean canReachTarget(int refIndex) {
		boolean result = false;
		if (memory[refIndex + 8749] >= 12 && memory[refIndex + 8505] >= lookup[offsets[138] + 182 + memory[refIndex + 9237]])
			result = false;
		else if (memory[refIndex + 8505] > 0) {
			evaluateCell(memory[refIndex + 8383], memory[refIndex + 8444], true);
			if (lookup[offsets[41] + chosenMove] == lookup[offsets[41] + memory[unitIndex + 2828]])
				result = true;
		}
		return result;
	}

	// Steps along three paths from pathPos, recording the visited cells and summing their scores.
	private void accumulateScores(int sideValue) {
		// pathPos must hold the start x,y of each path: 0-1, 2-3 and 4-5. Every path takes
		// dirPair[0] + dirPair[1] steps. The fields counter, index, result, bestDistance and
		// minDistance are overwritten as scratch.
		for (counter = 0; counter < 3; counter++) {
			cost[counter] = (byte) (dirPair[0] + dirPair[1]);
			accumulators[counter] = 0;
		}
		for (index = 0; index < 2; index++) {
			result = 0;
			// Path 0 walks direction 0 then direction 1; path 1 walks them in reverse. A
			// direction's step is the x,y pair at offsets[0] + directionFlags*4 + counter*2.
			for (counter = index; counter != 2 - index * 3; counter += 1 - index * 2) {
				for (bestDistance = 0; bestDistance < dirPair[counter]; bestDistance++) {
					pathPos[index << 1] += lookup[offsets[0] + directionFlags * 4 + counter * 2];
					pathPos[(index << 1) + 1] += lookup[offsets[0] + directionFlags * 4
							+ counter * 2 + 1];
					path2[index][0][result] = pathPos[index << 1];
					path2[index][1][result] = pathPos[(index << 1) + 1];
					// Cells whose grid value is 0 add nothing; the grid is indexed [y][x].
					accumulators[index] += (cellGrid[pathPos[(index << 1)
							+ 1]][pathPos[index << 1]] == 0) ? 0 : cellScore(
							pathPos[index << 1], pathPos[(index << 1) + 1],
							sideValue);

					result++;
				}
			}
		}
		index = 0;
		minDistance = 0;
		// Path 2 interleaves the two directions in the ratio dirPair[0]:dirPair[1]; with no
		// direction-1 steps the large split sends every step along direction 0. Example: dirPair
		// {2,1} gives splitPoint 100 and steps 0,0,1; {1,2} gives 25 and steps 1,0,1.
		splitPoint = (dirPair[1] > 0) ? dirPair[0] * 50 / dirPair[1] : 1000000;
		bestDistance = splitPoint;
		for (counter = 0; counter < dirPair[0] + dirPair[1]; counter++) {
			// Once direction 1 has used all its steps, the rest go along direction 0 whatever the
			// error term says.
			if (bestDistance >= 50 && index < dirPair[0] || minDistance >= dirPair[1]) {
				pathPos[4] += lookup[offsets[0] + directionFlags * 4 + 0];
				pathPos[5] += lookup[offsets[0] + directionFlags * 4 + 1];
				index++;
				bestDistance -= 50;
			} else {
				pathPos[4] += lookup[offsets[0] + directionFlags * 4 + 2];
				pathPos[5] += lookup[offsets[0] + directionFlags * 4 + 3];
				minDistance++;
				bestDistance += splitPoint;
			}
			path2[2][0][counter] = pathPos[4];
			path2[2][1][counter] = pathPos[5];

			accumulators[2] += (cellGrid[pathPos[5]][pathPos[4]] == 0) ? 0 : cellScore(
					pathPos[4], pathPos[5], sideValue);
		}
	}

	private void cancelActions(int sideValue, int source) {
		for (byte i = 0; i < 30 && world.objects[sideValue][0][i] != 0; i++) {
			if (world.objects[sideValue][2][i] == source && world.objects[sideValue][1][i] != 3)
				world.objects[sideValue][2][i] = -2;
		}
	}

	private void fillSlotIds(int sideValue2, int cell2, int sideValue) {
		ids[0] = (byte) cell2;
		ids[2] = (byte) (lookup[offsets[90] + cell2] * sideValue2
				+ lookup[offsets[90] + 7 + cell2]);
		ids[1] = memory[offsetTable[lookup[offsets[91] + cell2]] + ids[2]];
		// Java precedence makes this (quotient + sideValue) & 1, a 0/1 parity; a table value of
		// 127 skips the division and gives 0.
		if (lookup[offsets[92] + cell2] < 127)
			ids[3] = (byte) (((ids[2] - (ids[0] == 1 ? 1 : 0) - (ids[0] == 2
					? 1 : 0)) / lookup[offsets[92] + cell2]) + sideValue & 1);
		else
			ids[3] = 0;
	}

	private void pickTargetCell(boolean longHaul) {
		int mode = 1;
		if (world.level == 3 && memory[unitIndex + 9469] == 0 && (memory[unitIndex
				+ 9359] <= 27) && (memory[unitIndex + 9359] >= 20)) {
			if (memory[unitIndex + 9381] <= 6)
				mode = 0;
		}
		memory[unitIndex + 9689] = 0;
		slot = world.randomValue(16777215, 63);
		parity = lookup[offsets[201] + world.level]
				+ memory[unitIndex + 9469];
		threshold = lookup[offsets[203] + world.level];
		// A long haul moves by the offsets[1] entry for dirIndex, clamped to the map. Otherwise
		// the low three bits of slot give an x jitter of -4..3 and the next three a y jitter,
		// clamped to threshold around the offsets[199]/[200] centre. Example: slot 42 gives x -2,
		// y +1.
		memory[unitIndex + 9645] = (byte) ((mode == 0) ? memory[unitIndex
				+ 9359] : clamp(memory[unitIndex + 9359]
				+ (longHaul ? lookup[offsets[1] + dirIndex]
						: ((slot & 7) - 4)), longHaul ? 0
				: lookup[offsets[199] + parity] - threshold,
				longHaul ? world.mapWidth - 1 : lookup[offsets[199] + parity]
						+ threshold));

		memory[unitIndex + 9667] = (byte) ((mode == 0) ? memory[unitIndex
				+ 9381] : clamp(memory[unitIndex + 9381]
				+ (longHaul
						? lookup[offsets[1] + 8 + dirIndex]
						: (((slot >> 3) & 7) - 4)), longHaul ? 0
				: lookup[offsets[200] + parity] - threshold,
				longHaul ? world.mapHeight - 1 : lookup[offsets[200] + parity]
						+ threshold));

		if (cellGrid[memory[unitIndex + 9667]][memory[unitIndex
				+ 9645]] != 0 && mode != 0)
			placeEntity(2, 127, memory[unitIndex + 9645],
					memory[unitIndex + 9667]);
	}

	/**
	 * If the preconditions fail, the result is true only while the state, read unsigned, is 7 or
	 * below.
	 */
	private boolean tryCommitMove() {
		boolean result;
		if (lookup[offsets[39] + memory[unitIndex + 2828]] == 1 && memory[unitIndex + 4040] > 0
				&& (memory[unitIndex + 2929] & 255) >= 8 && memory[unitIndex
				+ 3131] == memory[unitIndex + 0] && memory[unitIndex + 3232] == memory[unitIndex + 101]) {
			if (targetReachable(memory[unitIndex + 4444])) {
				memory[unitIndex + 2929] = computeUnitCode(unitIndex);
				// The target's 8932 is bumped unless its 8810 already names this unit, but 8749 at
				// 2 with 8627 at 0 bumps it anyway.
				if (memory[memory[unitIndex + 4444] + 8810] != unitIndex
						|| (memory[memory[unitIndex + 4444] + 8749] == 2
						&& memory[memory[unitIndex + 4444] + 8627] == 0))
					memory[memory[unitIndex + 4444] + 8932]++;
				memory[unitIndex + 606] = memory[unitIndex + 4040];
				memory[unitIndex + 1313] = -1;
				memory[unitIndex + 4040] = -100;
				memory[unitIndex + 1111] &= 240;
				memory[unitIndex + 4848] = 0;
				result = true;
			} else if (lookup[offsets[41] + memory[unitIndex + 2828]] == 0
					&& memory[unitIndex + 2828] != 69
					&& memory[memory[unitIndex + 4444] + 8749] != 11) {
				if (isFreeState(memory[memory[unitIndex + 4444] + 8749])) {
					selectAction(1);
					result = true;
				} else
					result = true;
			} else if (lookup[offsets[41] + memory[unitIndex + 2828]] != 0
					&& (lookup[offsets[41] + memory[unitIndex + 2828]] < 13 || lookup[offsets[41]
					+ memory[unitIndex + 2828]] > 15)) {
				applySpecialMove();
				result = true;
			} else
				result = true;
		} else
			result = (memory[unitIndex + 2929] & 255) <= 7;
		return result;
	}
}
