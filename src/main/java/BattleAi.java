/**
 * The world simulation that GameCanvas holds as boardPanel: the AI of both sides' units, the
 * buildings' work, the wild creatures, resource blocks, scripted level events and fog of war.
 * All entity state lives in GameCanvas.stateBuffer (memory here), one run of fields per entity
 * kind; attach(GameCanvas) binds the shared arrays once, and GameCanvas drives the four entry
 * points runTurns, processBuildings, updateCreatures and updateWorld every play tick.
 */
public final class BattleAi {
    int bestDistance;
    byte[] lookup;
    short[] offsetTable;
    byte[][] cellGrid;
    int result;
    byte[] sideFlags;
    byte[] priorities;
    byte[][][] routeSteps;
    int index;
    byte[] targetsY;
    int minDistance;
    boolean accepted;
    byte[] targetsX;
    int splitPoint;
    byte[] zoneCounts;
    byte chosenMove;
    int loopIndex2;
    int side;
    int unitIndex;
    int parity;
    int slot;
    int cellType;
    int rowIndex;
    int colIndex;
    int threshold;
    int pieceValue;
    int actionType2;
    byte directionFlags;
    int counter;
    GameCanvas world;
    // Flat per-unit state: each attribute sits at a fixed offset plus the unit index.
    byte[] memory;
    int[] maskTable = new int[26];
    short[] offsets;
    byte dirIndex;
    byte rowDelta;
    byte direction;
    int distance;
    int attempt;
    byte[][][] buildQueue;
    byte phase;
    int turns;
    byte[][] edgeGrid;
    byte[] targetKinds;
    byte[][] activeSlots;
    int start;
    int actionType;
    byte bestAction;
    byte scriptSideMask;
    byte bestDir;
    int cell;
    byte bestX;
    byte cellType2;
    byte quietTurns;
    byte advanceCount;
    int groupStart;
    int groupIndex;
    int counter2;
    int attempts2;
    boolean[] targetActive;
    short[][] counters;
    int candidate;
    int cellY;
    int colIndex2;
    int innerIndex;
    int seekRoll;
    boolean actedThisTurn;
    boolean active;
    int activeCode;
    byte alert;
    /**
	 * Many fields act as shared scratch state between methods. updateUnitOrders and
	 * returnToRallyPoint read unitIndex and spot as left by the updateUnits loop, and updateAi
	 * reuses unitIndex as a plain counter. So the order of calls decides which unit they act on.
	 */
    byte bestRow;
    byte bestSquare;
    int minCol;
    int maxCol;
    int minRow;
    int maxRow;
    int currentCell;
    int baseX;
    byte[][][] squadSlots;
    byte moveCount;
    short[] baseOffsets;
    byte[][][] groupGrid;
    byte[] queueCounts;
    int hitSpan;
    int loopIndex;
    int lastIndex;
    byte targetPointX;
    byte targetPointY;
    byte swapCoord;
    byte swappingUnit;
    byte bestPriority;
    int diff;
    byte[][] groupMembers;
    byte[][][] unitPaths;
    int baseY;
    int moveGain;
    int moveDir;
    int moveSlot;
    byte mode;
    int aimDx;
    int aimDy;
    int projectileKind;
    int limitI;
    int limitJ;
    int swapOutcome;
    int scanGroup;
    int cursor;
    int scanUnit;
    int priority;
    int scanDistance;
    int candX;
    int candY;
    int deltaX;
    int deltaY;
    int boostCounter;
    boolean foundTarget;
    int bestDist;
    byte savedAction;
    byte previousAction;
    byte targetKind;
    int previousValue;
    int splitIndex;
    int shiftAmount;
    byte[] altBuf;
    byte edgeByte;
    byte takenSlots;
    byte bombCount;
    byte groupKind;
    int countI;
    byte[] scratch;
    int isT;
    int recruitCandidate;
    int sliceA;
    int bestSlot;
    int waveBase;
    byte pendingFlag;
    short[] resourceGoals;
    int bufferBase;
    byte postCount;
    byte delay;
    byte attempts;
    byte rebuildSite;
    int areaBase;
    byte savedFlag;
    int subIndex;
    int lastCheck;
    int counter3;
    int spot;
    int count;
    byte[][] unitOrders;
    byte[][] zoneTable;
    boolean allMatch;
    byte segmentCount;
    byte pathCost;
    int pathStart;
    byte segmentIndex;
    int candidateMode;
    int bestTarget;
    int tileX;
    int tileY;
    int link;
    int pathIdx;
    int leader;
    int slotIndex;
    int ruleIndex;
    int roleSlot;
    int tableIndex;
    int threatCount;
    int scanCount;
    byte[][] pairSlots;
    byte rowCount;
    boolean changedFlag;
    byte ammoCount;
    int altSpan;
    int detourScanCount;
    byte buildingCapacity;
    int configIndex;
    int probeHigh;
    byte scoreDelta;
    byte cellDistance;
    int damage;
    int sumC;
    int totalI;
    int totalJ;
    int candidateCell;
    int otherUnit;
    int countG;
    int scanPos;
    int bestPiece;
    int limitG;
    int limitC;
    int bestScore;
    int spanWidth;
    int coolDown;
    byte flagB;
    int genderBits;
    byte nUpgrades;
    int col;
    int row;
    int unitCount;
    byte neighbor;
    byte dx;
    int stepValue;
    int candidateIndex;
    int moveDistance;
    int actionIndex;
    int partnerUnit;
    int buildSite;
    boolean pendingMove;
    boolean shouldAttack;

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
	private void rankPreferences() {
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

	private void pickIdleAction() {
		if (memory[unitIndex + 2929] == 39 || memory[unitIndex + 2929] == 104 || memory[unitIndex + 2929] == 105)
			return;
		// 3333 is a countdown: a non-negative value becomes -2 minus a random amount, and each
		// call moves it one step up; a new choice is made only once it reaches -1.
		if (memory[unitIndex + 3333] >= 0)
			memory[unitIndex + 3333] = (byte) (-2 - world.randomBelow(255, 4));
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
		loopIndex2 = world.randomBelow(16777215, 22);
		if (loopIndex2 < 11 && memory[offsetTable[lookup[offsets[56] + loopIndex2]] + unitIndex] >= lookup[offsets[56]
				+ 11 + loopIndex2] && memory[offsetTable[lookup[offsets[56] + loopIndex2]] + unitIndex] <= lookup[offsets[56]
				+ 22 + loopIndex2] && world.randomBelow(16777215, 100) < lookup[offsets[56] + 33 + loopIndex2])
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

	private void applySpecialEffect() {
		memory[unitIndex + 404] = 0;
		applyStatEffect(lookup[offsets[45] + memory[unitIndex + 2828]], lookup[offsets[46] + memory[unitIndex + 2828]],
				lookup[offsets[47] + memory[unitIndex + 2828]], lookup[offsets[64]
						+ lookup[offsets[45] + memory[unitIndex + 2828]]]);
		accepted = true;
		switch (memory[unitIndex + 2828]) {
		case 94:
			accepted = adjustHealth(memory[unitIndex + 4444], 10);
			break;
		case 95:
			memory[memory[unitIndex + 4444] + 8181] = 0;
			memory[memory[unitIndex + 4444] + 7979] |= 8;
			break;
		case 96:
			memory[memory[unitIndex + 4444] + 505] = 99;
			// tryFormPair acts on unitIndex, so the target is swapped in and the acting unit
			// restored from pieceValue afterwards.
			pieceValue = unitIndex;
			unitIndex = memory[unitIndex + 4444];
			if (((memory[unitIndex + 8282] & 127) >> 1) == 0)
				tryFormPair(true);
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

	private void finishTraining(boolean phaseFlag) {
		if (phaseFlag) {
			setAction(parity, (byte) 78);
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
				setAction(parity, (byte) 56);
		}
	}

	private boolean checkSpecialState() {
		boolean result;
		if (memory[unitIndex + 2929] == -107 || memory[unitIndex + 2929] == -106) {
			result = true;
			chooseAnimation(cellType);
		} else if (memory[unitIndex + 2929] == -95) {
			result = true;
			memory[unitIndex + 3131] = memory[8384];
			memory[unitIndex + 3232] = memory[8445];
			issueMove(3);
			planPathToTarget();
		} else {
			if (cellType / 10 <= threshold && memory[unitIndex + 2828] != 85 && memory[unitIndex + 2828] != 80) {
				if (memory[unitIndex + 6161] == 1)
					memory[unitIndex + 6161] = 0;
				memory[unitIndex + 7777] = 0;
			}
			// For states 106..108 the same offsets[106] amount comes off both 1919 and
			// renderer.pendingDeltas, keeping them in step.
			if (memory[unitIndex + 2929] >= 106 && memory[unitIndex + 2929] <= 108) {
				memory[unitIndex + 1919] -= lookup[offsets[106] + memory[unitIndex + 2929] - 106];
				world.renderer.pendingDeltas[unitIndex] -= lookup[offsets[106] + memory[unitIndex + 2929] - 106];

				resetGoalToPosition(unitIndex, false);
				memory[unitIndex + 1313] = 0;
				memory[unitIndex + 4545] = 0;
				if (memory[unitIndex + 1919] <= 0)
					onFieldDepleted(19, memory[unitIndex + 0], memory[unitIndex + 101], (byte) unitIndex);
				result = true;
			} else
				result = false;
		}
		return result;
	}

	private boolean buildingAcceptsUnit(int refIndex) {
		boolean result = false;
		if (memory[refIndex + 8749] >= 12 && memory[refIndex + 8505] >= lookup[offsets[138] + 182 + memory[refIndex + 9237]])
			result = false;
		else if (memory[refIndex + 8505] > 0) {
			classifyTarget(memory[refIndex + 8383], memory[refIndex + 8444], true);
			if (lookup[offsets[41] + chosenMove] == lookup[offsets[41] + memory[unitIndex + 2828]])
				result = true;
		}
		return result;
	}

	// Steps along three paths from priorities, recording the visited cells and summing their scores.
	private void walkCandidateLines(int sideValue) {
		// priorities must hold the start x,y of each path: 0-1, 2-3 and 4-5. Every path takes
		// sideFlags[0] + sideFlags[1] steps. The fields counter, index, result, bestDistance and
		// minDistance are overwritten as scratch.
		for (counter = 0; counter < 3; counter++) {
			targetsX[counter] = (byte) (sideFlags[0] + sideFlags[1]);
			targetsY[counter] = 0;
		}
		for (index = 0; index < 2; index++) {
			result = 0;
			// Path 0 walks direction 0 then direction 1; path 1 walks them in reverse. A
			// direction's step is the x,y pair at offsets[0] + directionFlags*4 + counter*2.
			for (counter = index; counter != 2 - index * 3; counter += 1 - index * 2) {
				for (bestDistance = 0; bestDistance < sideFlags[counter]; bestDistance++) {
					priorities[index << 1] += lookup[offsets[0] + directionFlags * 4 + counter * 2];
					priorities[(index << 1) + 1] += lookup[offsets[0] + directionFlags * 4
							+ counter * 2 + 1];
					routeSteps[index][0][result] = priorities[index << 1];
					routeSteps[index][1][result] = priorities[(index << 1) + 1];
					// Cells whose grid value is 0 add nothing; the grid is indexed [y][x].
					targetsY[index] += (cellGrid[priorities[(index << 1)
							+ 1]][priorities[index << 1]] == 0) ? 0 : cellPassable(
							priorities[index << 1], priorities[(index << 1) + 1],
							sideValue);

					result++;
				}
			}
		}
		index = 0;
		minDistance = 0;
		// Path 2 interleaves the two directions in the ratio sideFlags[0]:sideFlags[1]; with no
		// direction-1 steps the large split sends every step along direction 0. Example: sideFlags
		// {2,1} gives splitPoint 100 and steps 0,0,1; {1,2} gives 25 and steps 1,0,1.
		splitPoint = (sideFlags[1] > 0) ? sideFlags[0] * 50 / sideFlags[1] : 1000000;
		bestDistance = splitPoint;
		for (counter = 0; counter < sideFlags[0] + sideFlags[1]; counter++) {
			// Once direction 1 has used all its steps, the rest go along direction 0 whatever the
			// error term says.
			if (bestDistance >= 50 && index < sideFlags[0] || minDistance >= sideFlags[1]) {
				priorities[4] += lookup[offsets[0] + directionFlags * 4 + 0];
				priorities[5] += lookup[offsets[0] + directionFlags * 4 + 1];
				index++;
				bestDistance -= 50;
			} else {
				priorities[4] += lookup[offsets[0] + directionFlags * 4 + 2];
				priorities[5] += lookup[offsets[0] + directionFlags * 4 + 3];
				minDistance++;
				bestDistance += splitPoint;
			}
			routeSteps[2][0][counter] = priorities[4];
			routeSteps[2][1][counter] = priorities[5];

			targetsY[2] += (cellGrid[priorities[5]][priorities[4]] == 0) ? 0 : cellPassable(
					priorities[4], priorities[5], sideValue);
		}
	}

	private void cancelJobsFrom(int sideValue, int source) {
		for (byte i = 0; i < 30 && world.objects[sideValue][0][i] != 0; i++) {
			if (world.objects[sideValue][2][i] == source && world.objects[sideValue][1][i] != 3)
				world.objects[sideValue][2][i] = -2;
		}
	}

	private void setCellInfo(int sideValue2, int cell2, int sideValue) {
		zoneCounts[0] = (byte) cell2;
		zoneCounts[2] = (byte) (lookup[offsets[90] + cell2] * sideValue2
				+ lookup[offsets[90] + 7 + cell2]);
		zoneCounts[1] = memory[offsetTable[lookup[offsets[91] + cell2]] + zoneCounts[2]];
		// Java precedence makes this (quotient + sideValue) & 1, a 0/1 parity; a table value of
		// 127 skips the division and gives 0.
		if (lookup[offsets[92] + cell2] < 127)
			zoneCounts[3] = (byte) (((zoneCounts[2] - (zoneCounts[0] == 1 ? 1 : 0) - (zoneCounts[0] == 2
					? 1 : 0)) / lookup[offsets[92] + cell2]) + sideValue & 1);
		else
			zoneCounts[3] = 0;
	}

	private void creaturePickDestination(boolean longHaul) {
		int mode = 1;
		if (world.level == 3 && memory[unitIndex + 9469] == 0 && (memory[unitIndex
				+ 9359] <= 27) && (memory[unitIndex + 9359] >= 20)) {
			if (memory[unitIndex + 9381] <= 6)
				mode = 0;
		}
		memory[unitIndex + 9689] = 0;
		slot = world.randomBelow(16777215, 63);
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
			scanTargets(2, 127, memory[unitIndex + 9645],
					memory[unitIndex + 9667]);
	}

	/**
	 * If the preconditions fail, the result is true only while the state, read unsigned, is 7 or
	 * below.
	 */
	private boolean tryEnterBuilding() {
		boolean result;
		if (lookup[offsets[39] + memory[unitIndex + 2828]] == 1 && memory[unitIndex + 4040] > 0
				&& (memory[unitIndex + 2929] & 255) >= 8 && memory[unitIndex
				+ 3131] == memory[unitIndex + 0] && memory[unitIndex + 3232] == memory[unitIndex + 101]) {
			if (groupHasRoom(memory[unitIndex + 4444])) {
				memory[unitIndex + 2929] = pickMode(unitIndex);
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
				if (chooseTarget(memory[memory[unitIndex + 4444] + 8749])) {
					issueMove(1);
					result = true;
				} else
					result = true;
			} else if (lookup[offsets[41] + memory[unitIndex + 2828]] != 0
					&& (lookup[offsets[41] + memory[unitIndex + 2828]] < 13 || lookup[offsets[41]
					+ memory[unitIndex + 2828]] > 15)) {
				chooseIdleAction();
				result = true;
			} else
				result = true;
		} else
			result = (memory[unitIndex + 2929] & 255) <= 7;
		return result;
	}

    /**
     * Traces a wall-following path from the target cell for both sides, turning
     * one way on the first pass and the other way on the second.
     */
    private void wallFollow(int col2) {
        try {
            // splitPoint flips sign after each attempt. Attempt 1 turns with +1 and attempt 2 with
            // -1, and each sets its own targetActive[attempt - 1].
            splitPoint = 1;
            attempt = 1;
            while (attempt < 3) {
                start = targetKinds[attempt];
                targetsX[start] = 0;
                targetActive[attempt - 1] = false;
                // Maps the step from the origin to the next stored path cell into a 3x3 grid
                // index, (dx + 1) + (dy + 1) * 3 = dx + dy * 3 + 4. For example, dx = 1 and dy = 0
                // gives 5. The lookup only means something when both deltas are in -1..1.
                direction = lookup[offsets[3]
                        + routeSteps[targetKinds[0]][0][buildQueue[0][2][counter2] + 1] - buildQueue[0][0][counter2]
                        + (routeSteps[targetKinds[0]][1][buildQueue[0][2][counter2] + 1] - buildQueue[0][1][counter2]) * 3 + 4];
                priorities[start * 2] = buildQueue[0][0][counter2];
                priorities[start * 2 + 1] = buildQueue[0][1][counter2];
                distance = 0;
                while (distance < 80) {
                    // turn until a free neighbour or the map edge is found
                    for (turns = 0; turns < 8; turns++) {
                        byte nextX = (byte) (priorities[start * 2] + lookup[offsets[1] + direction]);
                        byte nextY = (byte) (priorities[start * 2 + 1] + lookup[offsets[1] + 8 + direction]);
                        byte code;
                        if (nextX < world.mapWidth && nextY < world.mapHeight && nextX >= 0 && nextY >= 0) {
                            if (cellGrid[nextY][nextX] == 0) {
                                code = 0;
                            } else {
                                code = cellPassable(nextX, nextY, col2);
                            }
                        } else {
                            code = 2;
                        }
                        result = code;
                        if (code == 2) {
                            // 130 is a stop marker. It is above 127, so the check below falls to
                            // its else branch and the trace ends whether or not a step was taken.
                            distance = 130;
                            break;
                        }
                        if (result != 0) {
                            // + binds tighter than &, so this is (direction + splitPoint) & 7 and
                            // wraps round the eight directions: 7 + 1 gives 0, and 0 - 1 gives 7.
                            direction = (byte) (direction + splitPoint & 7);
                            continue;
                        }
                        // An odd direction is diagonal, so the cell one turn further on is checked
                        // before stepping.
                        if ((direction & 1) > 0) {
                            int turned = direction + splitPoint & 7;
                            byte i2 = world.tileIds[priorities[start * 2 + 1] + lookup[offsets[1] + 8 + turned]][priorities[start * 2] + lookup[offsets[1] + turned]];
                            // Tile ids from -10 up to -counter2 - 1, the exits of this run and
                            // later ones, end the trace. The stored value is -(id + 1), so -10
                            // gives 9 and -counter2 - 1 gives counter2.
                            if (i2 < -counter2 && i2 >= -10) {
                                targetsY[start] = (byte) (-(i2 + 1));
                                targetActive[attempt - 1] = true;
                                distance = 130;
                                break;
                            }
                            // Reaching the origin cell again means the loop around the obstacle is
                            // closed.
                            if (priorities[start * 2] + lookup[offsets[1] + turned] == buildQueue[0][0][counter2] &&
                                    priorities[start * 2 + 1] + lookup[offsets[1] + 8 + turned] == buildQueue[0][1][counter2]) {
                                distance = 130;
                                break;
                            }
                        }
                        priorities[start * 2] += lookup[offsets[1] + direction];
                        priorities[start * 2 + 1] += lookup[offsets[1] + 8 + direction];
                        break;
                    }
                    // turns < 8 means a step was taken or the stop marker was set. Standing on the
                    // origin again also ends this attempt.
                    if (turns < 8 && (priorities[start * 2] != buildQueue[0][0][counter2] || priorities[start * 2 + 1] != buildQueue[0][1][counter2])) {
                        if (distance <= 127) {
                            byte i3 = world.tileIds[priorities[start * 2 + 1]][priorities[start * 2]];
                            if (i3 < -counter2 && i3 >= -10) {
                                targetsY[start] = (byte) (-(i3 + 1));
                                targetActive[attempt - 1] = true;
                                break;
                            }
                            // distance stays below 80 here, so only path indexes 0..79 are ever
                            // written.
                            routeSteps[start][0][distance] = priorities[start * 2];
                            routeSteps[start][1][distance] = priorities[start * 2 + 1];
                            targetsX[start]++;
                            // Turns back two steps against the search turn so the trace keeps
                            // hugging the wall. For example, direction 3 becomes 1 when splitPoint
                            // is 1 and 5 when it is -1.
                            direction = (byte) (direction - splitPoint * 2 & 7);
                            distance++;
                        } else {
                            break;
                        }
                    } else {
                        // All eight neighbours were blocked.
                        if (turns >= 8) {
                            // enclosed: no path
                            targetActive[2] = false;
                        }
                        break;
                    }
                }
                splitPoint *= -1;
                attempt++;
            }
        } catch (Exception e) {
            // an unfinished search is left as it is
        }
    }

    private void completeTraining(boolean mode) {
        for (candidate = 0; candidate < 10; candidate++) {
            // Only an occupied slot whose unit links back to this unit matches. The first match
            // ends the scan.
            if (world.slotTable[side][candidate][11] > 0 && unitIndex == memory[world.slotTable[side][candidate][11] + 8810]) {
                colIndex2 = world.slotTable[side][candidate][10];
                if (mode) {
                    if (memory[unitIndex + 2828] == 26) {
                        counters[side][lookup[offsets[88] + colIndex2]]++;
                        world.checkSelectedHit(memory[unitIndex + 4444]);
                    } else {
                        for (innerIndex = 0; innerIndex < 30; innerIndex++) {
                            if (world.scoreBytes2[0][innerIndex] == world.slotTable[side][candidate][11] &&
                                    world.scoreBytes2[2][innerIndex] == memory[unitIndex + 3131] &&
                                    world.scoreBytes2[3][innerIndex] == memory[unitIndex + 3232]) {
                                break;
                            }
                        }
                        // For example, side 1 and column 2 give -111 - 6 - 2 + 6 = -113.
                        cellGrid[memory[unitIndex + 3232]][memory[unitIndex + 3131]] = (byte) (-111 - side * 3 * 2 - colIndex2 + 6);
                        world.markArea(memory[unitIndex + 3131], memory[unitIndex + 3232], 1, 1);
                        world.scoreBytes2[0][innerIndex] = 0;
                        if (side == 1) {
                            // Only side 1 counts advances.
                            advanceCount++;
                        }
                    }
                    // The slot count is lowered but never below zero.
                    if (world.slotTable[side][candidate][colIndex2] > 0) {
                        world.slotTable[side][candidate][colIndex2]--;
                    }
                    world.checkSelectedHit(world.slotTable[side][candidate][11]);
                } else {
                    // This stores the table value plus 3.
                    memory[unitIndex + 3535] = (byte) (lookup[offsets[88] + colIndex2] - 5 + 8);
                    memory[unitIndex + 3636] = 1;
                }
                break;
            }
        }
    }

    private void buyEquipment() {
        // The unit scans the six entries from 0 when 1717 is not below 1616, and from 3 otherwise.
        // It takes the first one whose counter covers the cost.
        groupStart = (memory[unitIndex + 1717] < memory[unitIndex + 1616] ? 3 : 0);
        for (groupIndex = groupStart; groupIndex < groupStart + 6; groupIndex++) {
            if (counters[side][lookup[offsets[88] + lookup[offsets[103] + groupIndex]]]
                    >= lookup[offsets[104] + groupIndex]) {
                // The cost is paid from the side's counter before the strike is recorded, so the
                // counter never goes negative here.
                counters[side][lookup[offsets[88] + lookup[offsets[103] + groupIndex]]] -= lookup[offsets[104] + groupIndex];
                memory[unitIndex + 6565] = lookup[offsets[103] + groupIndex];
                world.checkSelectedHit(memory[unitIndex + 4444]);
                break;
            }
        }
    }

    private boolean refreshTarget() {
        boolean abort = true;
        // A unit in state 78 with a value 113..116 is skipped and true is returned. True tells
        // decide to do nothing this turn.
        if (!(memory[unitIndex + 2828] == 78 && (memory[unitIndex + 2929] >= 113 && memory[unitIndex + 2929] <= 116))) {
            if (memory[unitIndex + 4646] >= 0 && memory[unitIndex + 1313] == -2) {
                world.checkSelectedHit(memory[unitIndex + 4444]);
                if (memory[unitIndex + 2828] == 51) {
                    attempts2 = memory[memory[unitIndex + 4444] + 8810];
                    if (memory[attempts2 + 1313] >= 0 && memory[attempts2 + 4646] >= 0) {
                        memory[attempts2 + 2828] = 55;
                    } else {
                        memory[unitIndex + 6161] = 3;
                        memory[unitIndex + 2828] = 87;
                    }
                }
                if (lookup[offsets[42] + lookup[offsets[41] + memory[unitIndex + 6464]]] !=
                        lookup[offsets[42] + lookup[offsets[41] + memory[unitIndex + 2828]]] && lookup[offsets[42] + lookup[offsets[41] + memory[unitIndex + 2828]]] > 0) {
                    memory[unitIndex + 2929] = -109;
                    memory[unitIndex + 1313] = (byte) (memory[memory[unitIndex + 4444] + 8627] != 0 ? 50 :
                            memory[memory[unitIndex + 4444] + 8749] == 7 ? 51 : 1);
                    return abort;
                }
                if (memory[memory[unitIndex + 4444] + 8810] == unitIndex && (memory[memory[unitIndex + 4444] + 8749] >= 12 || memory[memory[unitIndex + 4444] + 8627] != 0) &&
                        memory[unitIndex + 3636] == 9) {
                    if (memory[memory[unitIndex + 4444] + 8749] >= 12) {
                        for (bestDir = 0; bestDir < 10; bestDir++) {
                            if (edgeGrid[0][bestDir] == memory[unitIndex + 4444]) {
                                break;
                            }
                        }
                        edgeGrid[1][bestDir]++;
                    } else {
                        for (bestDir = 0; bestDir < 20; bestDir++) {
                            if (activeSlots[0][bestDir] == memory[unitIndex + 4444]) {
                                break;
                            }
                        }
                        // Flipping the sign toggles the matching active slot.
                        activeSlots[2][bestDir] *= -1;
                    }
                    memory[unitIndex + 3636] = 0;
                    memory[unitIndex + 3535] = 0;
                    memory[unitIndex + 1313] = (byte) (memory[memory[unitIndex + 4444] + 8627] != 0 ? 50 : 1);
                    memory[unitIndex + 2929] = -102;
                    return abort;
                }
            }
            // Only this path returns false. decide then reads slot for its random choices.
            slot = world.randomBelow(0xFFFFFF, 100);
            abort = false;
        }
        return abort;
    }

    private void issueMove(int direction) {
        try {
            if (memory[unitIndex + 6161] > 1) {
                // A value of 2 becomes 1 and any other value above 1 becomes 0. Only 1 lets
                // queueAdvice run after the move is committed.
                memory[unitIndex + 6161] = (byte) (memory[unitIndex + 6161] != 2 ? 0 : 1);

                if (scriptSideMask == 1 || scriptSideMask == 2 || world.level == 2 && side == 1 && phase == 1) {
                    memory[unitIndex + 7777] = 3;
                }
            }

            if (direction < 3) {
                dissolvePair(unitIndex, direction);
            }
            // The move goes ahead only if the unit's own cell still holds this unit.
            if (cellGrid[memory[unitIndex + 101]][memory[unitIndex + 0]] != unitIndex) {
                reinitInsideGroup();
            } else {
                classifyTarget(memory[unitIndex + 3131], memory[unitIndex + 3232], direction > 0);
                // Read as bestAction < 0 || (bestAction == 10 && direction >= 2).
                if (bestAction < 0 || bestAction == 10 && direction >= 2) {
                    applyMoveChoice(direction);
                } else {
                    memory[unitIndex + 3131] = memory[unitIndex + 0];
                    memory[unitIndex + 3232] = memory[unitIndex + 101];
                    chooseIdleAction();
                    if (memory[unitIndex + 6161] == 1) {
                        queueAdvice(bestAction, unitIndex, unitIndex);
                    }
                }
            }
        } catch (Exception e) {
            // a failed move is dropped silently
        }
    }

    /**
     * Looks in the columns left and right of the unit for a unit of its own side
     * in one of the waiting states, and turns both units to face each other.
     */
    private boolean startChat() {
        // Steps by 2, so only the columns at x - 1 and x + 1 are checked, three rows each. The
        // unit's own column is never examined.
        for (attempts2 = memory[unitIndex + 0] - 1; attempts2 < memory[unitIndex + 0] + 2; attempts2 += 2) {
            for (cellY = memory[unitIndex + 101] - 1; cellY < memory[unitIndex + 101] + 2; cellY++) {
                if (attempts2 > 0 && attempts2 < world.mapWidth - 1 && cellY > 0 && cellY < world.mapHeight - 1) { // inside the map border
                    cell = cellGrid[cellY][attempts2];
                    // Units of side 0 hold ids 1..50 and units of side 1 hold ids 51..100.
                    if (cell > side * 50 && cell <= (side + 1) * 50) {
                        if (memory[cell + 2929] == 8 || memory[cell + 2929] == 9 || memory[cell + 2929] >= 15 && memory[cell + 2929] <= 18) {
                            memory[unitIndex + 2929] = (byte) (memory[unitIndex + 3535] == 0 && memory[unitIndex + 6565] != 1 ? -101 : -100);
                            // The offsets[53] table is 25 wide with its centre at 12, so the index
                            // is (dy + 12) * 25 + (dx + 12). For example, dx = 1 and dy = -1 gives
                            // 288. Each entry packs distance * 10 + direction, and % 10 keeps the
                            // direction.
                            memory[unitIndex + 606] = (byte) ((lookup[offsets[53] + (cellY + 12 - memory[unitIndex + 101]) * 25 + 12 + attempts2 - memory[unitIndex + 0]]) % 10);
                            // Adding 4 within 8 directions points the other unit back at this one.
                            // For example, 6 becomes 2.
                            memory[cell + 606] = (byte) (memory[unitIndex + 606] + 4 & 7);
                            memory[unitIndex + 4646] = (byte) (-92 - lookup[offsets[99] + 8 + memory[unitIndex + 606]]);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private void applyMoveChoice(int direction) {
        memory[unitIndex + 4444] = zoneCounts[2];
        if (chosenMove == 2 || chosenMove == 7) {
            // Bit 128 is set or cleared by the move. The inner | is a non-short-circuit boolean
            // OR, so both sides are evaluated.
            memory[unitIndex + 7979] = (byte) (memory[unitIndex + 2828] != 60 && direction != 0 && (memory[unitIndex + 2828] != 2 && memory[unitIndex + 2828] != 7 |
                    (memory[unitIndex + 7979] & 128) != 0) ? memory[unitIndex + 7979] | 128 : memory[unitIndex + 7979] & 127);
        }

        if ((direction == 0 || !world.defenceFlagPlaced &&
                        (chosenMove == 12 || chosenMove == 16) && (lookup[offsets[41] + memory[unitIndex + 6464]] == 3 ||
                        lookup[offsets[41] + memory[unitIndex + 6464]] == 7))
                        && (!world.defenceFlagPlaced && quietTurns >= 50 || lookup[offsets[41] + chosenMove] != 0)) {
            if (cellGrid[memory[unitIndex + 101]][memory[unitIndex + 0]] == unitIndex &&
                    (lookup[offsets[39] + chosenMove] != 1 ||
                            memory[zoneCounts[2] + 8810] != unitIndex && lookup[offsets[41] + chosenMove] != 0)) {
                world.unlinkUnit(unitIndex);
            }
            if (lookup[offsets[39] + chosenMove] != 1) {
                memory[unitIndex + 6464] = direction == 0 && chosenMove >= 19 && chosenMove <= 26 ? 69 : lookup[offsets[29] + chosenMove];
                memory[unitIndex + 6262] = memory[unitIndex + 3131];
                memory[unitIndex + 6363] = memory[unitIndex + 3232];
            }
        }

        if (memory[unitIndex + 1414] >= 12 && (direction < 2 || !world.defenceFlagPlaced &&
                (chosenMove == 12 || chosenMove == 16) && (lookup[offsets[41] + memory[unitIndex + 6464]] == 3 ||
                lookup[offsets[41] + memory[unitIndex + 6464]] == 7))) {
            setAction(unitIndex, chosenMove);
        }

        if (memory[unitIndex + 2828] == 13) {
            if (memory[unitIndex + 3131] > 0 && (cellGrid[memory[unitIndex + 3232]][memory[unitIndex + 3131] - 1] == -127 ||
                    cellGrid[memory[unitIndex + 3232]][memory[unitIndex + 3131] - 1] == unitIndex)) {
                memory[unitIndex + 3131]--;
            }
            // This test sees the column already moved left. A left step is undone when the
            // starting cell is -127 or holds this unit.
            if (memory[unitIndex + 3131] < world.mapWidth - 1 && (cellGrid[memory[unitIndex + 3232]][memory[unitIndex + 3131] + 1] == -127
                    || cellGrid[memory[unitIndex + 3232]][memory[unitIndex + 3131] + 1] == unitIndex)) {
                memory[unitIndex + 3131]++;
            }
        }

        if (lookup[offsets[39] + memory[unitIndex + 2828]] == 1) {
            pickBuildingEntrance(zoneCounts[1], zoneCounts[2]);
        }
    }

    private boolean watchThreats() {
        boolean flee = false;
        // each unit takes its turn here once every 8 steps
        if ((world.focusPosition & 7) == (unitIndex & 7)) {
            memory[unitIndex + 7979] = (byte) (memory[unitIndex + 7979] | 1);
            scanTargets(7, 17, memory[unitIndex + 0], memory[unitIndex + 101]);
            if (side == 0) {
                for (cellType2 = 0; cellType2 < 5; cellType2++) {
                    if (world.slotData[1][cellType2][2] >= 0 && world.slotData[1][cellType2][3] != 1) {
                        bestX = (byte) (world.slotData[1][cellType2][0] - memory[unitIndex + 0]);
                        rowDelta = (byte) (world.slotData[1][cellType2][1] - memory[unitIndex + 101]);
                        // Deltas outside -9..9 fall back to index 0 on that axis. / 10 takes the
                        // distance part of the packed entry.
                        if ((lookup[offsets[53] + (rowDelta > -10 && rowDelta < 10 ? rowDelta + 12 : 0) * 25 +
                                (bestX > -10 && bestX < 10 ? bestX + 12 : 0)] / 10) <= memory[unitIndex + 7575] - 3) {
                            world.slotData[1][cellType2][3] = 1;
                        }
                    }
                }
            }
        }

        // Returning true keeps the unit busy until its counter reaches the table value for the
        // current timed state.
        if (memory[unitIndex + 2929] == -106 || memory[unitIndex + 2929] == -107) {
            memory[unitIndex + 3030]++;
            // & 255 turns the negative state into a table index: -106 reads column 150 and -107
            // reads column 149.
            if (memory[unitIndex + 3030] < world.mapTiles[4][memory[unitIndex + 2929] & 255]) {
                return true;
            } else if (memory[unitIndex + 2929] == -107) {
                memory[unitIndex + 7979] = (byte) (memory[unitIndex + 7979] | 2);
            }
        } else if (memory[unitIndex + 2828] == 69 && memory[unitIndex + 6464] == 69 && memory[unitIndex + 7777] == 0 &&
                (memory[unitIndex + 7979] & 3) == 1) {
            memory[unitIndex + 2929] = -107;
            memory[unitIndex + 3030] = 0;
            flee = true;
        } else if ((memory[unitIndex + 7979] & 2) != 0 && ((memory[unitIndex + 2828] != 69 && memory[unitIndex + 2828] != 105) ||
                (memory[unitIndex + 7979] & 1) == 0 || memory[unitIndex + 7777] > 0)) {
            memory[unitIndex + 2929] = -106;
            memory[unitIndex + 3030] = 0;
            // Clears bit 2, which was set when the -107 state ran out.
            memory[unitIndex + 7979] = (byte) (memory[unitIndex + 7979] & 253);
            flee = true;
        }
        return flee;
    }

    private void chooseAnimation(int direction) {
        if (!refreshTarget()) {
            if (memory[unitIndex + 2828] == 69 && memory[unitIndex + 202] == 0 && memory[unitIndex + 303] == 0) {
                if (slot >= 3) {
                    if (slot < 5 && direction == 0 && (memory[unitIndex + 7979] & 2) == 0) {
                        startIdleWander();
                    }
                } else {
                    // slot 0, 1 or 2 adds 7, 8 or 9, which within 8 directions means turn -1,
                    // stay, or turn +1.
                    memory[unitIndex + 606] = (byte) (memory[unitIndex + 606] + (slot % 3 + 7) & 7);
                }
            } else if (memory[unitIndex + 2828] == 84 && memory[unitIndex + 3939] == 69 && slot < 10) {
                setAction(unitIndex, (byte) 85);
            }
            if ((memory[unitIndex + 2828] <= 9 || memory[unitIndex + 2828] == 93 || memory[unitIndex + 2828] == 92 ||
                    memory[unitIndex + 2828] == 106) && direction / 10 <= threshold) {
                actionType = memory[unitIndex + 6565];

                cell = world.randomBelow(0xFFFFFF, (lookup[offsets[18] + actionType] == 0 ? memory[unitIndex + 1717] + 2 : 1));

                memory[unitIndex + 2929] = (byte) ( // select animation
                lookup[offsets[161] + lookup[offsets[163] + actionType] + cell]);
            } else if (chooseAnimationState(direction)) {
                return;
            }

            if (lookup[offsets[38] + actionType] != 0 && actionType != 105) {
                memory[unitIndex + 606] = (byte) (direction % 10);
            }

            if (actionType >= 94 && actionType <= 97 && (memory[unitIndex + 7979] & 16) == 0) {
                world.setObjectSlotValue(unitIndex, (byte)1);
                // Bit 16 makes setFlag run only once per unit.
                memory[unitIndex + 7979] = (byte) (memory[unitIndex + 7979] | 16);
            }

            if (memory[unitIndex + 2929] == 39 || memory[unitIndex + 2929] == 104 || memory[unitIndex + 2929] == 105) {
                // Slot parity picks 11 or 12.
                memory[unitIndex + 3333] = (byte) ((slot & 1) + 11);
            }

            // (tutorialFlags & 5) == 1 needs bit 1 set and bit 4 clear, and the & 9 test needs bit 8
            // clear. Line 430 sets that bit, so each aura fires at most once.
            if (actionType == 57 && side == 0 && world.level < 7 && ((world.tutorialFlags & 5) == 1 || (world.tutorialFlags & 9) == 1 && memory[memory[unitIndex + 4444] + 9115] == 2)) {
                fillCastList(unitIndex, 0, 1);
                world.advanceScene(((world.tutorialFlags & 5) == 1 ? 60 : 62));
                world.tutorialFlags = (byte) (world.tutorialFlags | ((world.tutorialFlags & 5) == 1 ? 4 : 8));
            }
        }
    }

    private boolean decideAction() {
        // Units whose 2929 value is 8..14 do nothing unless their code is 60 or 87.
        if (memory[2929 + unitIndex] >= 8 && memory[2929 + unitIndex] <= 14
                && memory[2828 + unitIndex] != 60
                && memory[2828 + unitIndex] != 87) {
            return false;
        } else {
            accepted = false;
            if (memory[2828 + unitIndex] > 9) {
                if (!matchesCodeRange()) {
                    return false;
                }
            }
            // Codes 28..49 and 99 are handled entirely by useSkill and skip the steps below.
            if (memory[2828 + unitIndex] >= 28 && memory[2828 + unitIndex] <= 49
                    || memory[2828 + unitIndex] == 99) {
                useSkill(memory[2828 + unitIndex], true, unitIndex);
            } else {
                applyActionStats();
                if (memory[2929 + unitIndex] == 117) {
                    alertAllies(0);
                }
                if (memory[4646 + unitIndex] >= 0) {
                    if ((lookup[offsets[70] + memory[memory[4444
                            + unitIndex] + 8749]] & 2) > 0 && memory[memory[4444
                            + unitIndex] + 8627] == 0
                            && (memory[memory[4444 + unitIndex] + 8810] == unitIndex
                            || (lookup[offsets[70] + memory[memory[4444 + unitIndex]
                                + 8749]] & 1) > 0)
                            && memory[1313 + unitIndex] > 0) {
                        accepted = applyGroupEffects(memory[memory[4444
                                + unitIndex] + 8749], memory[memory[4444 + unitIndex]
                                + 9115] - 1);
                    }
                } else if ((lookup[offsets[48]
                        + memory[2828 + unitIndex]] & 2) > 0) {
                    applyStatEffect(lookup[offsets[45] + memory[2828 + unitIndex]],
                            lookup[offsets[46] + memory[2828 + unitIndex]],
                            lookup[offsets[47] + memory[2828 + unitIndex]],
                            lookup[offsets[64]
                            + lookup[offsets[45] + memory[2828 + unitIndex]]]);
                }
                // A true result means applyRepeatEffect already finished the turn (through retreat),
                // so nothing further runs.
                if (applyRepeatEffect()) {
                    return true;
                }
                if (memory[2828 + unitIndex] == 84
                        && memory[404 + unitIndex] == 100) {
                    accepted = true;
                }
                if (memory[2828 + unitIndex] == 70
                        || memory[2828 + unitIndex] == 71) {
                    // The divisor stays nonzero only if the byte at 6767 is outside -23..-1. For
                    // example, 0 gives 1, so the test at 76 passes for remainders 0..4 of 100. A
                    // value of 36 gives 4, so the modulus becomes 25.
                    actionType2 = (memory[6767 + unitIndex] + 12) / 12;
                    if (memory[2020 + unitIndex] % (100 / actionType2) <= 4) {
                        counters[side][0]--;
                    }
                }
                // Multiplying both sides by activeCode makes the sign of activeCode decide the
                // direction of the test. With a positive code this is pieceValue >= the table
                // value; with a negative one it is <=; with zero it always passes. activeCode is
                // only refreshed by matchesCodeRange for codes above 9, so smaller codes reuse
                // whatever value was left from earlier.
                if (pieceValue
                        * activeCode >= lookup[offsets[30] + memory[2828 + unitIndex]]
                        * activeCode) {
                    if (lookup[offsets[31] + memory[2828 + unitIndex]] > 0
                            && memory[2828 + unitIndex] > 9) {
                        memory[offsetTable[lookup[offsets[31]
                                + memory[2828 + unitIndex]]] + memory[3838
                                + unitIndex]] = lookup[offsets[30]
                                + memory[2828 + unitIndex]];
                    }
                    accepted = true;
                }
            }
            if (accepted) {
                // Code 13 below unsigned 145 takes this branch, which does not call finalizeAction and
                // returns false.
                if (memory[2828 + unitIndex] == 13
                        && (memory[2929 + unitIndex] & 255) < 145) {
                    // Stored as a signed byte, 146 reads back as -110. The test at 95 masks with
                    // 255 to compare unsigned. Likewise, the -116 tested at 134 is 140 unsigned.
                    memory[2929 + unitIndex] = (byte) 146;
                    memory[3636 + unitIndex]--;
                    memory[404 + unitIndex] = 99;
                } else {
                    if (finishAction()) {
                        return true;
                    }
                    finalizeAction();
                    return true;
                }
            }
            return false;
        }
    }

    // Walks the linked list of units in the current unit's group.
    private void alertAllies(int mode) {
        // The group's list starts at the group's 8993 entry and follows the 4545 link of each
        // unit. Any value of 0 or below ends the walk, so unit index 0 can never be a member.
        // actionType2 is a shared field, so callers lose its earlier value.
        actionType2 = memory[memory[4444 + unitIndex] + 8993];
        while (actionType2 > 0) {
            if (actionType2 != unitIndex) {
                if (mode == 0) {
                    // The bonus is half of the caller's 7272 value rounded up, e.g. 7 gives 4. The
                    // result is clamped to 0..99 so it fits the byte.
                    memory[505 + actionType2] = (byte) clamp(memory[505
                            + actionType2] + (memory[7272 + unitIndex] + 2) / 2, 0, 99);
                    memory[2121 + actionType2] = (byte) clamp(memory[2121
                            + actionType2] + (memory[7272 + unitIndex] + 2) / 2, 0, 99);
                } else {
                    // In mode 1, a member whose 1919 value has reached its 6767 value is switched
                    // to code 87.
                    adjustHealth(actionType2, 10);
                    if (memory[1919 + actionType2] >= memory[6767 + actionType2]) {
                        memory[2828 + actionType2] = 87;
                        memory[6161 + actionType2] = 3;
                    }
                }
            }
            actionType2 = memory[4545 + actionType2];
        }
    }

    private boolean applyRepeatEffect() {
        if (memory[2929 + unitIndex] == -116
                && memory[404 + unitIndex] >= lookup[offsets[49]
                + memory[2828 + unitIndex]]) {
            if (memory[2828 + unitIndex] >= 94
                    && memory[2828 + unitIndex] <= 97) {
                applySpecialEffect();
            } else if (memory[2828 + unitIndex] == 55) {
                alertAllies(1);
                memory[404 + unitIndex] = 0;
            }
        } else if (lookup[offsets[33] + memory[2828 + unitIndex]] == 4
                && memory[404 + unitIndex] >= lookup[offsets[49]
                + memory[2828 + unitIndex]]) {
            if (memory[4646 + unitIndex] >= 0) {
                if ((lookup[offsets[70] + memory[memory[4444
                        + unitIndex] + 8749]] & 2) == 0
                        && (memory[memory[4444 + unitIndex] + 8810] == unitIndex
                        || (lookup[offsets[70]
                                + memory[memory[4444 + unitIndex] + 8749]] & 1) > 0)
                        || memory[memory[4444 + unitIndex] + 8627] != 0) {
                    byte code;
                    if (memory[memory[4444 + unitIndex] + 8627] == 0) {
                        code = memory[memory[4444
                                + unitIndex] + 8749];
                    } else {
                        // When the group's 8627 entry is nonzero, target code 16 replaces the
                        // group's own 8749 entry.
                        code = 16;
                    }
                    accepted = applyGroupEffects(code, memory[memory[4444
                            + unitIndex] + 9115] - 1);
                }
                if (memory[memory[4444 + unitIndex] + 8627] != 0) {
                    actionType2 = 0;
                    // If the group is not among the first 20 slots, the loop stops at 20 and slot
                    // 20 is incremented. activeSlots[1] therefore needs at least 21 entries unless
                    // the group is always listed.
                    while (actionType2 < 20
                            && activeSlots[0][actionType2] != memory[4444 + unitIndex]) {
                        actionType2++;
                    }
                    activeSlots[1][actionType2]++;
                }
            } else if ((lookup[offsets[48]
                    + memory[2828 + unitIndex]] & 2) == 0) {
                applyStatEffect(lookup[offsets[45] + memory[2828 + unitIndex]],
                        lookup[offsets[46] + memory[2828 + unitIndex]],
                        lookup[offsets[47] + memory[2828 + unitIndex]],
                        lookup[offsets[64]
                        + lookup[offsets[45] + memory[2828 + unitIndex]]]);
            }
            // Table value 13 is excluded from the offsetTable update.
            if (lookup[offsets[31] + memory[2828 + unitIndex]] != 13) {
                memory[offsetTable[lookup[offsets[31] + memory[2828 + unitIndex]]]
                        + memory[3838 + unitIndex]] += activeCode;
            }
            // Resetting to zero restarts the count compared against the offsets[49] table.
            memory[404 + unitIndex] = 0;
            if (memory[2828 + unitIndex] == 111) {
                accepted = true;
            }
            if (memory[2828 + unitIndex] == 107) {
                if (cellType < 20) {
                    accepted = true;
                } else {
                    memory[memory[4444 + unitIndex]
                            + 4444] = (byte) unitIndex;
                }
            }
            if (lookup[offsets[31] + memory[2828 + unitIndex]] == 36
                    && lookup[offsets[30] + memory[2828 + unitIndex]] == 99
                    && memory[3636 + unitIndex] >= memory[3737 + unitIndex]) {
                accepted = true;
            }
            if ((memory[2828 + unitIndex] == 11 || memory[2828 + unitIndex] == 14)
                    && memory[3636 + unitIndex] < memory[3737 + unitIndex]) {
                quitJob();
                return true;
            } else if (memory[2828 + unitIndex] == 10
                    || memory[2828 + unitIndex] == 15
                    || memory[2828 + unitIndex] == 12
                    || memory[2828 + unitIndex] == 16
                    || memory[2828 + unitIndex] == 13) {
                // The count is decremented but floored at zero.
                memory[memory[4444 + unitIndex] + 9883]--;
                if (memory[memory[4444 + unitIndex] + 9883] < 0) {
                    memory[memory[4444
                            + unitIndex] + 9883] = 0;
                }
            } else if (memory[2828 + unitIndex] == 54) {
                counters[side][0]++;
            }
        }
        return false;
    }

    private void resetPairMember(int i) {
        // A 3535 value of 15, set for code 110 in finishAction, clears the unit's 3636 value.
        if (memory[i + 3535] == 15) {
            memory[i + 3636] = 0;
        }
        if (memory[i + 2828] >= 109) {
            // A unit still registered in its own grid cell is sent to its current position with
            // code 69; otherwise it gets code 87.
            if (cellGrid[memory[i + 101]][memory[i + 0]] == i) {
                memory[i + 3131] = memory[i + 0];
                memory[i + 3232] = memory[i + 101];
                setAction(i, (byte) 69);
            } else {
                memory[i + 6161] = 3;
                setAction(i, (byte) 87);
            }
        }
    }

    private void startIdleWander() {
        memory[3939 + unitIndex] = memory[2828 + unitIndex];
        setAction(unitIndex, (byte) 83);
        pieceValue = lookup[offsets[169] + memory[3939 + unitIndex]];
        // The bytes at offsets 0 and 2 of the offsets[168] record are the inclusive min and max,
        // so randomBelow gets a width of max - min + 1.
        memory[1313 + unitIndex] = (byte) (lookup[offsets[168]
                + 0 + pieceValue] + world.randomBelow(16777215, lookup[offsets[168]
                + 2 + pieceValue] - lookup[offsets[168] + 0 + pieceValue] + 1));
    }

    private boolean finishAction() {
        if (memory[2828 + unitIndex] <= 9) {
            if (memory[6565 + unitIndex] == 9
                    && (memory[2828 + unitIndex] == 0 || memory[2828
                    + unitIndex] == 3)) {
                // XOR with 1 swaps 0 with 1 and 3 with 2; only 0 and 3 reach here.
                memory[2828 + unitIndex] ^= 1;
            }
            actedThisTurn = true;
            active = true;
            if (findBestTarget()) {
                return true;
            }
        }
        if (memory[2828 + unitIndex] == 26
                || memory[2828 + unitIndex] == 27) {
            completeTraining(true);
        }
        if (memory[2828 + unitIndex] >= 94
                && memory[2828 + unitIndex] <= 97) {
            endSpecialAction();
        }
        if (memory[2828 + unitIndex] == 50) {
            // Clears bit 64, the bit tested at 397 and 452.
            memory[7979 + unitIndex] &= 191;
            buyEquipment();
        }
        if (memory[2828 + unitIndex] == 111) {
            memory[3636 + unitIndex] = 0;
            updatePairState();
        }
        if (memory[2828 + unitIndex] == 109) {
            dissolvePair(unitIndex, 0);
        }
        if (memory[2828 + unitIndex] == 110) {
            memory[3535 + unitIndex] = 15;
        }
        if (memory[2828 + unitIndex] == 107) {
            convertUnit(memory[4444 + unitIndex]);
        }
        if (memory[2828 + unitIndex] == 79) {
            memory[3333 + unitIndex] = -1;
        }
        // Only codes 0..4 qualify, and only while the target cell holds the unit's 4747 value.
        if (memory[2828 + unitIndex] <= 4
                && cellGrid[memory[3232 + unitIndex]][memory[3131 + unitIndex]]
                    == memory[4747 + unitIndex]
                && memory[offsetTable[lookup[offsets[31]
                    + memory[2828 + unitIndex]]]
                    + memory[4444 + unitIndex]] == 0) {
            onFieldDepleted(lookup[offsets[31] + memory[2828 + unitIndex]],
                    memory[3131 + unitIndex], memory[3232 + unitIndex],
                    memory[4444 + unitIndex]);
        }
        if ((lookup[offsets[27] + memory[2828 + unitIndex]] & 8) != 0) {
            if (seekNeeds()) {
                return true;
            }
        }
        if (memory[2828 + unitIndex] == 60) {
            // Code 12 is set before scanNearby runs, and 60 is restored if scanNearby declines, so a
            // failed heal leaves the unit unchanged.
            setAction(unitIndex, (byte) 12);
            if (scanNearby(true)) {
                return true;
            } else {
                setAction(unitIndex, (byte) 60);
            }
        }
        if (memory[1414 + unitIndex] < 11
                && memory[2828 + unitIndex] == 17) {
            if (chooseTarget(10)) {
                setAction(unitIndex, (byte) 73);
                issueMove(1);
                return true;
            }
        }
        return false;
    }

    private void removeCreature(int i) {
        // Masking with 255 reads the byte unsigned, so negative stored values count as 128..255
        // and fail this test.
        if ((memory[9557 + i] & 255) <= 7
                && memory[i + 9623] < (lookup[offsets[15] + (memory[i + 9491] & 1) * 9
                    + lookup[offsets[179] + memory[9535 + i]]] + 1) / 2
                && cellGrid[memory[9381 + i] + lookup[offsets[1]
                    + 8 + memory[9491 + i]]][memory[9359 + i]
                        + lookup[offsets[1] + memory[9491 + i]]] == -128) {
            cellGrid[memory[9381 + i] + lookup[offsets[1]
                    + 8 + memory[9491 + i]]][memory[9359 + i]
                        + lookup[offsets[1] + memory[9491 + i]]] = 0;
        }
        cellGrid[memory[9381 + i]][memory[9359 + i]] = 0;
        memory[i + 9513] = 0;
        // World counts are decremented only for entries below the level's limit.
        if (memory[i + 9469] < lookup[offsets[202] + world.level]) {
            world.counts[memory[9469 + i]]--;
        }
    }

    private boolean matchesCodeRange() {
        // Entries c and c+1 of the offsets[166] table bound a half-open range [start, end) into
        // the offsets[164] list. Bytes are masked with 255, so the bounds run 0..255. On success
        // activeCode is left at the matching index, and on failure at the end bound; decideAction
        // uses that value afterwards.
        activeCode = lookup[offsets[166]
                + memory[2828 + unitIndex]] & 255;
        while (activeCode < (lookup[offsets[166]
                + memory[2828 + unitIndex] + 1] & 255)) {
            if (memory[2929 + unitIndex]
                    == lookup[offsets[164] + activeCode]) {
                return true;
            }
            activeCode++;
        }
        return false;
    }

    private void removeUnitFromBoard(int i) {
        byte code = 0;
        dissolvePair(i, 0);
        memory[i + 1919] = 0;
        memory[i + 5959] = 0;
        byte[] row = cellGrid[memory[101 + i]];
        byte col = memory[0 + i];
        // Only cell values of -111 or less carried in the 4545 entry survive in the grid; anything
        // else clears the cell to 0.
        if (memory[4545 + i] <= -111) {
            code = memory[4545 + i];
        }
        row[col] = code;
        // Units 1..50 count toward side 0 and 51..100 toward side 1. Index 0 is not a unit.
        counters[(i - 1) / 50][11]--;
        counters[(i - 1) / 50][memory[1515 + i] + 12]--;
        leaveHome(i);
    }

    private boolean followCommand() {
        if (side == 1) {
            // alert is used as a unit index, and that unit's position becomes this unit's target.
            if ((memory[7979 + unitIndex] & 32) != 0 && alert >= 1) {
                if (cellGrid[memory[101
                        + unitIndex]][memory[0 + unitIndex]] == unitIndex) {
                    memory[3131 + unitIndex] = memory[0 + alert];
                    memory[3232 + unitIndex] = memory[101 + alert];
                    // Clears bit 32, so this branch does not repeat on the next call.
                    memory[7979 + unitIndex] &= 223;
                    setAction(unitIndex, (byte) 69);
                } else {
                    memory[unitIndex + 2828] = 87;
                }
                memory[unitIndex + 6161] = 3;
                return true;
            } else {
                return false;
            }
        } else if ((memory[unitIndex + 7979] & 32) == 0
                && (!world.defenceFlagPlaced
                || memory[unitIndex + 3131] != memory[unitIndex + 0]
                || memory[unitIndex + 3232] != memory[unitIndex + 101]
                || (world.focusPosition & 31) > memory[unitIndex + 1010])) {
            return false;
        } else {
            if (cellGrid[memory[unitIndex
                    + 101]][memory[unitIndex + 0]] == unitIndex) {
                if (world.defenceFlagPlaced
                        && (memory[7979 + unitIndex] & 64) != 0) {
                    memory[unitIndex + 3636] = 0;
                    if (memory[unitIndex + 2828] != 50) {
                        if (chooseTarget(6)
                                && memory[unitIndex + 6565] == 9) {
                            setAction(unitIndex, (byte) 50);
                            memory[unitIndex + 6161] = 3;
                            memory[unitIndex + 7777] = 3;
                            return true;
                        }
                        memory[unitIndex + 7979] &= 191;
                    }
                } else {
                    memory[unitIndex + 3131] = world.flagCell[0];
                    memory[unitIndex + 3232] = world.flagCell[1];
                    memory[unitIndex + 7979] &= 223;
                    if (memory[unitIndex + 0] != memory[unitIndex + 3131]
                            || memory[unitIndex + 101] != memory[unitIndex + 3232]) {
                        setAction(unitIndex, (byte) 69);
                        memory[unitIndex + 6161] = 3;
                        memory[unitIndex + 7777] = 3;
                        return true;
                    }
                }
            } else if (world.defenceFlagPlaced
                    || memory[unitIndex + 2020] > 30
                    || memory[memory[unitIndex
                    + 4444] + 8749] != 4) {
                if (memory[unitIndex + 1313] > 0) {
                    memory[unitIndex + 2828] = 87;
                    memory[unitIndex + 6161] = 3;
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    private void pickSpawnPoint(int i) {
        unitIndex = 0;
        // Each placement record is four bytes. Bytes 0 and 2 bound the first coordinate and bytes
        // 1 and 3 the second; the width passed to randomBelow is max - min + 1. The record index is
        // scaled by 4 to reach the record.
        parity = offsets[i] + (lookup[offsets[i + 1]
                + world.level] + world.randomBelow(255, lookup[offsets[i + 1]
                + world.level + 1] - lookup[offsets[i + 1] + world.level])) * 4;
        scanTargets(1, 127, lookup[parity] + world.randomBelow(65535,
                lookup[parity + 2] - lookup[parity] + 1), lookup[parity + 1] + world.randomBelow(65535,
                lookup[parity + 3] - lookup[parity + 1] + 1));
    }

    private boolean seekNeeds() {
        if (world.level == 3 || world.defenceFlagPlaced
                || (world.attackFlagPlaced
                || side == 1) && (memory[7979 + unitIndex] & 64) != 0
                || memory[1414 + unitIndex] < 12) {
            return false;
        } else {
            if (side == 0) {
                if (updatePairState()) {
                    return true;
                } else if (tryFormPair(false)) {
                    return true;
                }
            }
            if (lookup[offsets[50]
                    + memory[2828 + unitIndex]] != 127
                    && lookup[offsets[52]
                    + memory[2828 + unitIndex]] != 127) {
                // The threshold is 20 when the 505 value is above 5, otherwise 50.
                if (memory[2121 + unitIndex] <= ((memory[505 + unitIndex] > 5)
                        ? 20 : 50)) {
                    if (cellGrid[memory[101
                            + unitIndex]][memory[0 + unitIndex]] != unitIndex) {
                        setAction(unitIndex, (byte) 87);
                        issueMove(1);
                        return true;
                    } else {
                        seekRoll = world.randomBelow(255, 3);
                        if (memory[3434 + unitIndex] > 0
                                && memory[memory[3434
                                + unitIndex] + 8627] == 0 && memory[memory[3434
                                + unitIndex] + 9237] < 2) {
                            memory[3131 + unitIndex] = memory[memory[3434
                                    + unitIndex] + 8383];
                            memory[3232 + unitIndex] = memory[memory[3434
                                    + unitIndex] + 8444];
                            issueMove(1);
                        } else if (seekRoll == 1 && chooseTarget(7)) {
                            issueMove(1);
                        } else {
                            memory[3131 + unitIndex] = memory[unitIndex + 0];
                            memory[3232 + unitIndex] = memory[unitIndex + 101];
                            setAction(unitIndex, (byte) 79);
                            memory[2929 + unitIndex] = 40;
                            memory[3030 + unitIndex] = 0;
                        }
                        // queueAdvice runs only when no 3434 link is set.
                        if (memory[3434 + unitIndex] <= 0) {
                            queueAdvice((byte) 1, unitIndex, unitIndex);
                        }
                        return true;
                    }
                } else if (memory[2020 + unitIndex] <= ((memory[505
                        + unitIndex] > 5) ? 20 : 50) && memory[6464
                        + unitIndex] != 66 && memory[2828 + unitIndex] != 66) {
                    if (goToBuildingKind(4, (byte) 0)) {
                        return true;
                    }
                }
                if (memory[505 + unitIndex] <= 30
                        && memory[6464 + unitIndex] != 86
                        && memory[2828 + unitIndex] != 86) {
                    if (goToBuildingKind(7, (byte) 2)) {
                        return true;
                    } else if (memory[505 + unitIndex] <= 5
                            && lookup[offsets[41]
                            + memory[2828 + unitIndex]] != 0) {
                        if (cellGrid[memory[101
                                + unitIndex]][memory[0 + unitIndex]] != unitIndex) {
                            setAction(unitIndex, (byte) 87);
                            memory[6161 + unitIndex] = 3;
                            return true;
                        } else {
                            chooseIdleAction();
                        }
                    }
                }
                // Integer arithmetic: a 6767 value of 30 gives a limit of 20.
                if ((memory[1919
                        + unitIndex] < memory[6767 + unitIndex] * 2 / 3
                        || (memory[7979 + unitIndex] & 4) != 0)
                        && memory[6464 + unitIndex] != 57
                        && memory[2828 + unitIndex] != 57) {
                    if (goToBuildingKind(8, (byte) 3)) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    private void planPathToTarget() {
        if (memory[4848 + unitIndex] > 1) {
            memory[4848 + unitIndex] = 0;
        }
        targetActive[2] = true;
        // The unit's current position and its target are passed in the same order the grid is
        // indexed: 101 and 3232 select the outer array, 0 and 3131 the inner one.
        memory[808
                + unitIndex] = pathCostViaWaypoints(memory[101 + unitIndex], memory[0
                        + unitIndex], memory[3232 + unitIndex], memory[3131
                        + unitIndex]);
    }

    private void startSpecialAttack(int i) {
        if (memory[this.unitIndex
                + 2828] > 9
                && (memory[this.unitIndex + 2828] < 44
                || memory[this.unitIndex + 2828] > 50)) {
            if (cellGrid[memory[101 + this.unitIndex]][memory[0
                + this.unitIndex]] != this.unitIndex) {
                setAction(this.unitIndex, (byte) 59);
                memory[6161 + this.unitIndex] = 3;
            } else if (memory[202 + this.unitIndex] == 0
                    && memory[303 + this.unitIndex] == 0) {
                // A non-negative i maps to code i + 44, e.g. 3 gives 47; a negative i maps to 50.
                // Codes 44..50 are excluded at 557, so a unit already holding one is not cast
                // again.
                setAction(this.unitIndex, (byte) ((i >= 0) ? i + 44 : 50));
                if (chooseTarget(6)) {
                    issueMove(2);
                } else {
                    // Without energy, the cast code just set is replaced by 69.
                    setAction(this.unitIndex, (byte) 69);
                }
            }
        }
    }

    private byte buildPath(int row, int col, int dRow, int dCol, int budget, int kind) {
        // kind 0 fills unitPaths with a limit of 80 steps, other kinds fill squadSlots with a limit of 5
        int limit;

        if (kind == 0) {
            limit = 80;
        } else {
            limit = 5;
        }

        try {
            hitSpan = limit;

            traceLine(col, row, dCol, dRow, kind);

            counter2 = 0;
            while (counter2 < moveCount) {
                wallFollow(kind);
                // The loop repeats only while a flag is set and the result stays under hitSpan.
                // Every other path ends at the break, so it usually runs once.
                if (targetActive[0] || targetActive[1]) {
                    mergePaths(true);

                    if ((targetsX[targetKinds[0]] + budget) < hitSpan) {
                        ++counter2;
                        continue;
                    }
                } else {
                    pickClosestDetourPoint(kind);

                    if (lastIndex < 0) {
                        // A negative lastIndex takes the cost from buildQueue; otherwise its low bit
                        // picks the flag and the order slot, and the rest is the cost, so 5 gives
                        // slot targetKinds[2], flag 1 and cost 3.
                        targetsX[targetKinds[0]] = (byte) (buildQueue[0][2][counter2] + 1);
                    } else {
                        targetsX[targetKinds[(lastIndex & 1) + 1]]
                            = (byte) ((lastIndex >> 1) + 1);
                        targetActive[(lastIndex & 1)] = true;
                        mergePaths(false);
                        targetActive[(lastIndex & 1)] = false;
                    }
                }
                break;
            }

            // Writes queueCounts back into world.tileIds for each of the moveCount entries. An
            // entry whose column in buildQueue[1][0] is negative is skipped.
            loopIndex = 0;
            while (loopIndex < moveCount) {
                if (buildQueue[1][0][loopIndex] >= 0) {
                    world.tileIds[buildQueue[1][1][loopIndex]][buildQueue[1][0][loopIndex]]
                        = queueCounts[loopIndex];
                }
                ++loopIndex;
            }

            // Trims the cost so that budget plus cost never passes the limit. With limit 5, budget
            // 2 and cost 4, the cost becomes 3 and the copy writes steps 2 to 4.
            if ((targetsX[targetKinds[0]] + budget) >= hitSpan) {
                targetsX[targetKinds[0]] = (byte) (hitSpan - budget);
            }

            counter2 = 0;
            while (counter2 < targetsX[targetKinds[0]]) {
                if (kind == 0) {
                    unitPaths[0][unitIndex][counter2 + budget]
                        = routeSteps[targetKinds[0]][0][counter2];
                    unitPaths[1][unitIndex][counter2 + budget]
                        = routeSteps[targetKinds[0]][1][counter2];
                } else {
                    squadSlots[0][unitIndex][counter2 + budget]
                        = routeSteps[targetKinds[0]][0][counter2];
                    squadSlots[1][unitIndex][counter2 + budget]
                        = routeSteps[targetKinds[0]][1][counter2];
                }
                ++counter2;
            }

            if (kind == 0) {
                memory[unitIndex + 707] = 0;
                memory[unitIndex + 3030] = 0;
                resetDisplayState();
            }
        } catch (Exception ex) {
        }

        // An exception inside the try is swallowed, and targetsX[targetKinds[0]] is returned as it stands at
        // that point.
        return targetsX[targetKinds[0]];
    }

    private void stepMove() {
        updateStepOffsets();

        // step to the next cell once the step counter reaches the midpoint
        if (((memory[unitIndex + 1111] & 15)
                    == ((lookup[offsets[15] + parity * 9 + diff] + 1) / 2))
                && (memory[unitIndex + 4848] != 120)) {
            // clear the current cell
            cellGrid[memory[unitIndex + 101]][memory[unitIndex + 0]] = 0;

            // A value of -111 or less is left behind in the cell being vacated instead of 0, then
            // cleared from the unit.
            if (memory[unitIndex + 4545] <= -111) {
                cellGrid[memory[unitIndex + 101]][memory[unitIndex + 0]]
                    = memory[unitIndex + 4545];
                memory[unitIndex + 4545] = 0;
            }

            // Values of 111 or more are negated and so fall to -111 or less. Because the test
            // above runs first, such a value is only left in a vacated cell on a later step, not
            // this one.
            if (memory[unitIndex + 4545] >= 111) {
                memory[unitIndex + 4545] *= -1;
                memory[unitIndex + 1313] = 0;
            }

            // The cell was already cleared above, so a removed unit is never marked again.
            if (memory[unitIndex + 1313] == -1) {
                joinGroup();
                return;
            }

            // Direction 606 indexes an eight-entry step table: column steps at +0 and row steps at
            // +8.
            memory[unitIndex + 0]
                += lookup[offsets[1] + 0 + (memory[unitIndex + 606])];
            memory[unitIndex + 101]
                += lookup[offsets[1] + 8 + (memory[unitIndex + 606])];
            // mark the new cell as occupied
            cellGrid[memory[unitIndex + 101]][memory[unitIndex + 0]]
                = (byte) unitIndex;
        }

        if (memory[unitIndex + 4848] == 120) {
            if ((memory[unitIndex + 1111] & 15)
                    < ((lookup[offsets[15] + parity * 9 + diff] + 1) / 2)) {
                // Before the midpoint, one cell step is taken back from the offsets, scaled by 22
                // for the column and 16 for the row. These are the same factors launchProjectile uses.
                memory[unitIndex + 202] -=
                    lookup[offsets[1] + 0 + (memory[unitIndex + 606])] * 22;
                memory[unitIndex + 303] -=
                    lookup[offsets[1] + 8 + (memory[unitIndex + 606])] * 16;
            }

            memory[unitIndex + 202] += lookup[
                    offsets[parity + 9]
                        + lookup[offsets[parity * 2 + 12] + diff]
                        + (memory[unitIndex + 1111] & 15)]
                * lookup[offsets[2] + 0 + memory[unitIndex + 606]];
            memory[unitIndex + 303] += lookup[
                    offsets[parity * 2 + 11]
                        + lookup[offsets[parity * 2 + 12] + diff]
                        + (memory[unitIndex + 1111] & 15)]
                * lookup[offsets[2] + 8 + memory[unitIndex + 606]];
        }
    }

    /**
     * This method overwrites the unitIndex, candidate, colIndex2 and innerIndex fields. value is
     * returned unchanged.
     */
    private int assignJobs(int value) {
        // 1. slot table entries of this side
        candidate = 0;
        while (candidate < 10) {
            if (world.slotTable[side][candidate][11] > 0) {
                // The object id in column 11 maps to a unit through memory at +8810. A result of 0
                // counts as no unit.
                unitIndex = memory[
                    world.slotTable[side][candidate][11] + 8810];

                if ((unitIndex > 0)
                        && (memory[unitIndex + 2828] == 58)
                        && (memory[unitIndex + 1313] >= 0)) {
                    colIndex2 = 0;

                    while (colIndex2 < 10) {
                        if (world.slotTable[side][candidate][colIndex2] > 0) {
                            break;
                        }

                        ++colIndex2;
                    }

                    // colIndex2 stays 10 when no column from 0 to 9 is positive, and then nothing
                    // changes.
                    if (colIndex2 != 10) {
                        setAction(unitIndex,
                                lookup[offsets[86] + colIndex2]);

                        if (cellGrid[memory[unitIndex + 101]][memory[unitIndex
                                    + 0]]
                                == unitIndex) {
                            // the unit occupies its own cell
                            decideTarget();
                        } else {
                            memory[unitIndex + 6161] = 3;
                        }

                        world.slotTable[side][candidate][10]
                            = (byte) colIndex2;
                    }
                }
            }

            ++candidate;
        }

        // 2. object list entries of this side
        candidate = (side * 30) + 1;
        while (candidate <= ((side + 1) * 30)) {
            if ((memory[candidate + 8505] > 0)
                    && (memory[candidate + 8749] == 8)
                    && (memory[candidate + 8810] >= 1)) {
                unitIndex = memory[candidate + 8810];

                if ((memory[unitIndex + 2828] == 57)
                        && (memory[unitIndex + 1313] >= 0)
                        && (memory[unitIndex + 2929] != -109)
                        && ((memory[candidate + 8932] == 1)
                            || (cellGrid[memory[unitIndex + 101]][memory[unitIndex
                                        + 0]]
                                == unitIndex))) {
                    colIndex2 = 0;

                    // The object list is packed: the first 0 in row 0 ends the search.
                    while (colIndex2 < 30) {
                        if (world.objects[side][0][colIndex2] == candidate) {
                            break;
                        }
                        if (world.objects[side][0][colIndex2] == 0) {
                            break;
                        }
                        ++colIndex2;
                    }

                    if ((colIndex2 < 30)
                            && (world.objects[side][0][colIndex2] != 0)) {
                        if (world.objects[side][2][colIndex2] < 0) {
                            // drop the entry by shifting the rest down
                            while (colIndex2 < (30 - 1)) {
                                innerIndex = 0;

                                while (innerIndex < 5) {
                                    world.objects[side][innerIndex][colIndex2]
                                        = world.objects[side][innerIndex][colIndex2
                                        + 1];
                                    ++innerIndex;
                                }

                                ++colIndex2;
                            }

                            // Only row 0 of the last column is zeroed. That 0 alone marks it
                            // empty, while rows 1 to 4 keep stale values.
                            world.objects[side][0][30 - 1] = 0;
                            // Undoes the increment below, so the same candidate is checked again
                            // in case it appears further down the list.
                            --candidate;
                        } else {
                            setAction(unitIndex,
                                lookup[offsets[87] + world.objects[side][1][colIndex2]]);

                            memory[unitIndex + 4040] = (byte) candidate;
                            memory[unitIndex + 7979] = (byte)
                                    (memory[unitIndex + 7979] & ~16);

                            if (cellGrid[memory[unitIndex + 101]][memory[unitIndex
                                        + 0]]
                                    == unitIndex) {
                                // the unit occupies its own cell
                                decideTarget();
                            } else {
                                memory[unitIndex + 6161] = 3;
                            }

                            memory[candidate + 9237] = 1;
                        }
                    }
                }
            }

            ++candidate;
        }

        return value;
    }

    private int distanceTo(int refX, int refY, int team) {
        // distance table value between the unit's reference point and (refX, refY), 200 when out of range
        int result;

        if ((team == 0) && (memory[unitIndex + 4444] < -1)) {
            result = 0;
        } else {
            // Mode 0 with an anchor of 1 or more measures from the anchor's point. Otherwise it
            // measures from the unit's own stored point.
            byte anchor = memory[offsetTable[(team == 0) ? 44 : 110]
                + unitIndex];

            if ((anchor >= 1)
                    && (lookup[offsets[28]
                                + memory[unitIndex + 2828]]
                        != 43)
                    && (team == 0)) {
                targetPointX = memory[offsetTable[lookup[offsets[28]
                                + memory[unitIndex + 2828]]]
                        + anchor];
                targetPointY = memory[offsetTable[lookup[offsets[28]
                                + memory[unitIndex + 2828]]
                        + 1] + anchor];

                if (lookup[offsets[28]
                            + memory[unitIndex + 2828]]
                        == 83) {
                    // For kind 83 the reference is clamped into the anchor's rectangle, so the
                    // distance is taken to its nearest point. Start 10 with width 3 clamps into
                    // 10..12.
                    targetPointX = (byte) clamp(refX, targetPointX,
                            (targetPointX + lookup[offsets[138] + 104
                                        + memory[anchor + 8749]])
                                - 1);
                    targetPointY = (byte) clamp(refY, targetPointY,
                            (targetPointY + lookup[offsets[138] + 130
                                        + memory[anchor + 8749]])
                                - 1);

                    if (memory[unitIndex + 2828] <= 9) {
                        memory[unitIndex + 3131] = targetPointX;
                        memory[unitIndex + 3232] = targetPointY;
                    }
                }
            } else {
                targetPointX = memory[offsetTable[(team == 0) ? 31 : 112]
                    + unitIndex];
                targetPointY = memory[offsetTable[(team == 0) ? 32 : 113]
                    + unitIndex];
            }

            // The differences are narrowed to byte before the ±12 test.
            byte offX = (byte) (targetPointX - refX);
            byte offY = (byte) (targetPointY - refY);

            if ((offX >= -12) && (offY >= -12)
                    && (offX <= 12) && (offY <= 12)) {
                // Indexes a 25 by 25 table centred at offsets[53] + 312, the entry for offset (0,
                // 0).
                result = lookup[offX + (((offY + 12) * 25)
                        + offsets[53] + 12)];
            } else {
                result = 200;
            }
        }

        return result;
    }

    private void swapUnit(byte target) {
        // swaps the cells of the current unit and target
        swappingUnit = (byte) unitIndex;
        // The target's index is held in unitIndex during reactToOrder and stepMove. It is restored from
        // swappingUnit at the end.
        unitIndex = target;

        if (!reactToOrder(
                    (byte) ((target < swappingUnit) ? 0 : -1), false)) {
            // actual swap
            memory[target + 808] = 0;
            swapCoord = memory[target + 0];
            memory[target + 0] = memory[swappingUnit + 0];
            memory[swappingUnit + 0] = swapCoord;
            swapCoord = memory[target + 101];
            memory[target + 101] = memory[swappingUnit + 101];
            memory[swappingUnit + 101] = swapCoord;

            // Position fields now hold the swapped values, so this tests whether the target was
            // heading for its own old cell. If so, its destination is moved to its new cell.
            if ((memory[target + 6262] == memory[swappingUnit + 0])
                    && (memory[target + 6363] == memory[swappingUnit
                            + 101])) {
                memory[target + 6262] = memory[target + 0];
                memory[target + 6363] = memory[target + 101];
                memory[target + 3131] = memory[target + 0];
                memory[target + 3232] = memory[target + 101];
            }

            cellGrid[memory[swappingUnit + 101]][memory[swappingUnit + 0]]
                = swappingUnit;
            cellGrid[memory[target + 101]][memory[target + 0]]
                = target;

            // The target faces opposite the current unit: direction 6 gives 2.
            memory[target + 606]
                = (byte) ((memory[swappingUnit + 606] + 4) & 7);
            // Keeps the high nibble of 1111 and clears the low-nibble step counter that stepMove
            // reads.
            memory[target + 1111] &= 240;
            // set the moving status on both units
            memory[target + 4848] = 120;
            memory[swappingUnit + 4848] = 120;
            memory[target + 2929] = pickMode(target);
            stepMove();

            if (target > swappingUnit) {
                memory[target + 1111] &= 240;
            }

            // swapOutcome is 1 after a swap and 2 when reactToOrder refused it.
            swapOutcome = 1;
        } else {
            swapOutcome = 2;
        }

        unitIndex = swappingUnit;
        return;
    }

    private void alertSide(byte b1, byte b2, byte b3) {
        setScanBounds(b1, b2, b3);
        scanGroup = side;

        // The mode field becomes scanBuckets' selector b3, and b3 here becomes its distance limit
        // b4.
        scanBuckets(b1, b2, mode, b3);
    }

    private void scanBuckets(byte b1, byte b2, byte b3, byte b4) {
        limitI = minCol;
        while (limitI <= maxCol) {
            limitJ = minRow;
            while (limitJ <= maxRow) {
                // Each square's bucket chain starts in groupGrid, continues through groupMembers
                // and ends at a negative index.
                cursor = groupGrid[scanGroup][limitJ][limitI];
                while (cursor >= 0) {
                    scanUnit = cursor + lookup[offsets[115] + scanGroup];
                    // Groups 2 and 3 are measured from their centre, using half the width or
                    // height by integer division, so 5 gives 2.
                    candX = memory[offsetTable[lookup[offsets[118]
                            + scanGroup]] + scanUnit]
                        + (((scanGroup == 2) || (scanGroup == 3))
                            ? (lookup[offsets[138] + 104
                                        + memory[scanUnit + 8749]]
                                / 2)
                            : 0);
                    candY = memory[offsetTable[lookup[offsets[118]
                            + scanGroup] + 1] + scanUnit]
                        + (((scanGroup == 2) || (scanGroup == 3))
                            ? (lookup[offsets[138] + 130
                                        + memory[scanUnit + 8749]]
                                / 2)
                            : 0);
                    deltaX = candX - b1;
                    deltaY = candY - b2;
                    // Distance is the table entry's tens. A delta outside ±12 reads index 0 of
                    // that axis rather than being rejected.
                    scanDistance = lookup[offsets[53]
                        + ((((deltaY >= -12) && (deltaY <= 12)) ? (12 + deltaY) : 0)
                            * 25) + (((deltaX >= -12) && (deltaX <= 12))
                            ? (12 + deltaX)
                            : 0)] / 10;

                    if (b3 == 0) {
                        if ((memory[offsetTable[lookup[offsets[117]
                                            + scanGroup]] + scanUnit]
                                    > 0)
                                && ((scanGroup > 1)
                                    || ((memory[scanUnit
                                                + 7979]
                                            & 1)
                                        == 0))
                                && ((scanGroup != 4)
                                    || (memory[unitIndex + 2828] == 60)
                                    || (memory[scanUnit + 9601]
                                        != 0))) {
                            // keep the candidate with the highest priority, then the nearest
                            if (scanDistance <= memory[offsetTable[(cellGrid[b2][b1]
                                                    == unitIndex)
                                            ? 49 : 18]
                                    + unitIndex]) {
                                if ((scanGroup < 2)
                                        && (memory[scanUnit + 1414] < 12)) {
                                    priority = 1;
                                } else {
                                    priority = lookup[offsets[119]
                                        + scanGroup];
                                }

                                // The best* fields are only raised here, never reset, so they
                                // carry over from before the call. On equal priority an earlier
                                // candidate keeps its place unless a later one is strictly nearer.
                                if ((bestPriority < priority)
                                        || ((bestPriority == priority)
                                            && (scanDistance < bestDistance))) {
                                    bestPriority = (byte) priority;
                                    bestDistance = scanDistance;
                                    bestX = (byte) candX;
                                    bestRow = (byte) candY;
                                    bestSquare = (byte) scanUnit;
                                }
                            }
                        }
                    } else {
                        if ((scanDistance <= b4)
                                && (cellGrid[memory[scanUnit + 101]][memory[scanUnit]]
                                    == scanUnit)
                                && (memory[scanUnit + 1919] > 0)
                                && (memory[scanUnit + 1414] >= 12)
                                && (memory[scanUnit + 6161] == 0)
                                && (memory[scanUnit + 2828] > 9)
                                && (memory[scanUnit + 2828] != 59)
                                && (memory[scanUnit + 2828] != 87)
                                && (memory[scanUnit + 2828] != 50)) {
                            // With a nonzero selector, every qualifying unit in range is marked
                            // with status 4 and given the selector in 4747.
                            memory[scanUnit + 6161] = 4;
                            memory[scanUnit + 4747] = b3;
                        }
                    }

                    cursor = groupMembers[scanGroup][cursor];
                }

                ++limitJ;
            }

            ++limitI;
        }
    }

    private void launchProjectile(byte dx, byte dy, int baseLevel, int slope) {
        try {
            // A positive step count means a plan is already running, so nothing is recomputed.
            if (memory[unitIndex + 5959] > 0) {
                return;
            }

            projectileKind = lookup[offsets[77]
                + memory[unitIndex
                    + 6565]];

            // aimDx is dx from the stored target
            aimDx = memory[unitIndex + 3131] - dx;
            // aimDy is dy from the stored target
            aimDy = memory[unitIndex + 3232] - dy;

            // A plan is made only when the table distance divided by 10 is within threshold. An
            // offset outside ±12 reads index 0 of that axis.
            if (lookup[offsets[53]
                        + (((((aimDy >= -12) && (aimDy <= 12))
                                    ? aimDy + 12
                                    : 0)
                                * 25)
                            + (((aimDx >= -12) && (aimDx <= 12))
                                ? aimDx + 12
                                : 0))]
                    / 10 > threshold) {
                return;
            }

            // current distance
            currentCell = offsetTable[baseOffsets[1]
                + ((((aimDy > 0) ? aimDy : -aimDy) * 11)
                    + ((aimDx > 0)
                        ? aimDx
                        : -aimDx))];
            // The step count is currentCell divided by the speed, and never less than 1. For
            // example, 50 with speed 8 gives 6. This keeps the divisions below from dividing by
            // zero.
            memory[unitIndex + 5959]
                = (byte) ((currentCell > lookup[offsets[159]
                                + projectileKind])
                    ? (currentCell
                        / lookup[offsets[159]
                            + projectileKind])
                    : 1);
            moveGain = 0;
            baseY = 0;
            baseX = 0;
            distance = 0;
            memory[unitIndex + 7878] = 9;

            if ((lookup[offsets[27]
                            + memory[unitIndex + 2828]] & 2) > 0) {
                if (memory[unitIndex + 4747] > 100) {
                    // The & 255 reads the byte as unsigned, so negative values such as -1 (255)
                    // fail the check.
                    if ((memory[memory[unitIndex + 4444] + 9557] & 255)
                        <= 7) {
                        moveGain = lookup[offsets[179]
                            + memory[memory[unitIndex + 4444]
                                + 9535]];
                        moveDir = memory[memory[unitIndex + 4444]
                            + 9491];
                        moveSlot = 101;
                    }
                } else if ((memory[memory[unitIndex + 4444] + 2929] & 255) <= 7) {
                    moveGain = memory[memory[unitIndex + 4444] + 1010]
                        - memory[memory[unitIndex + 4444] + 7777];
                    moveDir = memory[memory[unitIndex + 4444] + 606];
                    moveSlot = 2;
                }

                if (moveGain > 0) {
                    memory[unitIndex + 7878] = (byte) moveGain;
                    baseX = (memory[offsetTable[moveSlot]
                                + memory[unitIndex + 4444]]
                            + ((lookup[offsets[1] + 0 + moveDir] * 22)
                                * memory[unitIndex + 5959]
                                / lookup[offsets[15]
                                    + ((moveDir & 1) * 9)
                                    + moveGain]))
                            ;
                    baseY = (memory[offsetTable[moveSlot + 1]
                                + memory[unitIndex + 4444]]
                            + ((lookup[offsets[1] + 8 + moveDir] * 16)
                                * memory[unitIndex + 5959]
                                / lookup[offsets[15]
                                    + ((moveDir & 1) * 9)
                                    + moveGain]))
                            ;
                }
            }

            // per-step offsets, rounded away from zero
            memory[unitIndex + 5656] = (byte) (((baseX + (22 * aimDx))
                            + ((aimDx > 0) ? (1 * memory[unitIndex + 5959] / 2)
                                    : (-1 * memory[unitIndex + 5959] / 2)))
                    / memory[unitIndex + 5959]);
            memory[unitIndex + 5757] = (byte) (((baseY + (16 * aimDy))
                            + ((aimDy > 0) ? (1 * memory[unitIndex + 5959] / 2)
                                    : (-1 * memory[unitIndex + 5959] / 2)))
                    / memory[unitIndex + 5959]);
            distance = 0;

            // fill the per-step height and frame tables
            while (distance <= memory[unitIndex + 5959]) {
                world.pathBufferA[distance][unitIndex]
                    = (byte) (((((((-lookup[offsets[159]
                                                        + projectileKind] * distance)
                                                * lookup[offsets[159]
                                                + projectileKind])
                                            * distance)
                                        + ((currentCell * lookup[offsets[159]
                                                        + projectileKind])
                                                * distance))
                                / offsetTable[baseOffsets[3]
                                    + ((projectileKind << 3) + memory[unitIndex + 606])])
                                + baseLevel)
                            - ((distance * slope) / memory[unitIndex
                                + 5959]));

                (world.pathBufferB[distance])[unitIndex]
                    = (byte) ((projectileKind == 2) ? (distance & 1)
                            : (clamp (((((currentCell
                                                            - ((lookup[offsets[159]
                                                                    + projectileKind]
                                                                    * 2)
                                                                * distance))
                                                    - ((offsetTable[baseOffsets[3]
                                                                        + ((projectileKind
                                                                            << 3)
                                                                            + memory[unitIndex
                                                                                + 606])]
                                                                * slope)
                                                            / currentCell))
                                                    * -4)
                                                / offsetTable[baseOffsets[3]
                                                    + ((projectileKind << 3)
                                                        + memory[unitIndex + 606])])
                                            + 8,
                                    0, 16)));
                ++distance;
            }

            // Stores the units digit of the distance entry, so 47 gives 7. The range test above
            // used the tens, 47/10 = 4. Both read the same entry when the offsets lie within ±12.
            memory[unitIndex + 7676] = (byte) (lookup[offsets[53]
                        + (((aimDy + 12) * 25) + (aimDx + 12))]
                    % 10);
            memory[unitIndex + 5555] = memory[unitIndex + 5454] =
                    memory[unitIndex + 5858] = 0;

            memory[unitIndex + 5252] = dx;
            memory[unitIndex + 5353] = dy;
            return;
        } catch (Exception ex) {
        }

        // Reached only through an exception. Resetting the step count to 0 stops the early return
        // at the top from blocking the next call.
        memory[unitIndex + 5959] = 0;
    }

    private void setAction(int unit, byte type) {
        // Type-dependent state is reset only on an actual change. 1111 keeps its low nibble here,
        // the reverse of the mask used in swapUnit.
        if (memory[unit + 2828] != type) {
            memory[unit + 404] = 0;
            memory[unit + 2828] = type;
            memory[unit + 1111] &= 15;
            threshold = lookup[offsets[38] + type];

            // A negative table entry is indirect: -5 reads the unit's value through
            // offsetTable[5]. The threshold field set here is the one launchProjectile compares against.
            if (threshold < 0) {
                threshold = memory[offsetTable[-threshold] + unit];
            }

            if ((type < 83) || (type > 85)) {
                updateActionMode();
            }
        }

        // 3838 is refreshed even when the type is unchanged.
        memory[unit + 3838]
            = (lookup[offsets[32] + type] == 0)
            ? (byte) unit
            : memory[offsetTable[lookup[offsets[32] + type]] + unit];
    }

    private void splitDelta(int dx, int dy) {
        // sign bits and the dominant axis go into directionFlags, the split lengths into sideFlags
        directionFlags = 0;

        if (dx > 0) {
            directionFlags += 4;
        } else {
            dx *= -1;
        }

        if (dy > 0) {
            directionFlags += 2;
        } else {
            dy *= -1;
        }

        if (dx > dy) {
            ++directionFlags;
            sideFlags[0] = (byte) (dx - dy);
            sideFlags[1] = (byte) dy;
        } else {
            sideFlags[0] = (byte) (dy - dx);
            sideFlags[1] = (byte) dx;
        }
    }

    /*
     * Per-unit state lives in memory as parallel runs, read as memory[base + unit]. Base 0 holds
     * the column and base 101 the row, since cellGrid is indexed [row][column]. Scratch fields such as
     * counter2 and loopIndex are shared, so one method's counter is left for the next to read.
     */

    private void setCreatureTarget(int x, int y, byte unit, int limit) {
        // A new x, y and unit replace any pending ones already stored.
        if (lookup[offsets[181] + memory[unitIndex + 9535]] > limit || memory[unitIndex + 9601] != 0) {
            memory[unitIndex + 9645] = (byte) x;
            memory[unitIndex + 9667] = (byte) y;
            memory[unitIndex + 9601] = unit;
        } else {
            creaturePickDestination(true);
        }
    }

    private void onFieldDepleted(int action, int x, int y, byte unit) {
        if (action == 106) {
            removeCreature(unit);
            world.addEntry(6, x, y,
                    lookup[offsets[183] + memory[unit + 9535]]);
            world.markArea(x, y, 1, 1);
        } else if (action == 19) {
            if (unit <= 50) {
                switch (lookup[offsets[41] + memory[unit + 6464]]) {
                    case 8:
                        world.logMessage((byte) 14, (byte) x, (byte) y, unit);
                        break;
                    case 9:
                        world.logMessage((byte) 12, (byte) x, (byte) y, unit);
                        break;
                    case 10:
                        world.logMessage((byte) 15, (byte) x, (byte) y, unit);
                        break;
                    case 11:
                        world.logMessage((byte) 13, (byte) x, (byte) y, unit);
                        break;
                }
                // Removing the unit named in counters[0][17] takes 25 from +505 of every unit
                // 1..50 whose +1414 is at least 12, held within 0..99.
                if (unit == counters[0][17]) {
                    for (int k = 1; k <= 50; k++) {
                        if (memory[k + 1414] >= 12) {
                            memory[k + 505] = (byte) clamp(memory[k + 505] - 25, 0, 99);
                        }
                    }
                }
            }
            world.removeUnit(unit);
            memory[unit + 2929] = (byte) ((memory[unit + 1414] >= 12) ? 43 : 44);
            memory[unit + 3030] = (byte) ((unit > unitIndex) ? -1 : 0);
            memory[unit + 4646] = (byte) 192;
            // Units 1..50 map to group 0 and 51..100 to group 1, e.g. (51 - 1) / 50 = 1.
            cancelJobsFrom((unit - 1) / 50, unit);
        } else if (action == 85) {
            world.destroyBuilding(unit, true);
        }
        // Fires only for action 106 or for removal of a unit above 50, while phase is below
        // the level's bound and that phase's entry is 10.
        if (phase < lookup[offsets[291] + world.level] && lookup[offsets[287] +
                lookup[offsets[288] + world.level] + phase] == 10 &&
                (action == 106 || (action == 19 && unit > 50))) {
            fillCastList(0, 0, 1);
            world.advanceScene(lookup[offsets[286] + lookup[offsets[288] + world.level] + phase]);
            // phase is a byte, so this wraps once it passes 127, e.g. 100 + 50 becomes -106.
            phase += 50;
        }
    }

    private void updateStepOffsets() {
        parity = memory[unitIndex + 606] & 1;
        diff = memory[unitIndex + 1010] - memory[unitIndex + 7777];
        // Only the low nibble of +1111 counts steps, so the 16th increment carries into the high
        // nibble. unitTimers keeps the high nibble when it clears the count.
        ++memory[unitIndex + 1111];
        // The index is start + (len + step * dir) % len; adding len first keeps a single backward
        // step non-negative. With len 8, step 3 and dir 1 this gives (8 + 3) % 8 = 3.
        memory[unitIndex + 202] = lookup[offsets[5 + parity] +
                 lookup[offsets[12 + parity * 2] + diff] +
                 (lookup[offsets[15] + parity * 9 + diff]
                 + (memory[unitIndex + 1111] & 15) *
                 lookup[offsets[1] + 0 + memory[unitIndex + 606]])
                 % lookup[offsets[15] + parity * 9 + diff]];
        memory[unitIndex + 303] = lookup[offsets[7 + parity] +
                 lookup[offsets[12 + parity * 2] + diff] +
                 (lookup[offsets[15] + parity * 9 + diff]
                 + (memory[unitIndex + 1111] & 15) *
                 lookup[offsets[1] + 8 + memory[unitIndex + 606]])
                 % lookup[offsets[15] + parity * 9 + diff]];
        if (memory[unitIndex + 202] == 0 && memory[unitIndex + 303] == 0
                && memory[unitIndex + 4848] == 120) {
            memory[unitIndex + 4848] = 1;
        }
        // The halfway step is (len + 1) / 2, so len 8 gives 4 and len 9 gives 5. The offsets apply
        // only to even lengths moving in a negative direction.
        if ((memory[unitIndex + 1111] & 15)
            == (lookup[offsets[15] + parity * 9 + diff] + 1) / 2) {
            if ((lookup[offsets[15] + parity * 9 + diff] & 1) == 0
                && lookup[offsets[1] + 0 + memory[unitIndex + 606]] < 0) {
                memory[unitIndex + 202] += 22;
            }
            if ((lookup[offsets[15] + parity * 9 + diff] & 1) == 0
                && lookup[offsets[1] + 8 + memory[unitIndex + 606]] < 0) {
                memory[unitIndex + 303] += 16;
            }
        }
    }

    /**
     * Walks the shortest of three candidate paths from (x1, y1) and records each run of occupied
     * cells in buildQueue. Entry [0] holds the cell before the run and its index; entry [1] holds the
     * first free cell after it. At most 10 runs fit, and an 11th ends the walk. Any exception also
     * ends planning silently, keeping what was recorded so far.
     */
    private void traceLine(int x1, int y1, int x2, int y2, int limit) {
        try {
            splitDelta(x2 - x1, y2 - y1);
            for (counter2 = 0; counter2 < 3; counter2++) {
                priorities[counter2 << 1] = (byte) x1;
                priorities[(counter2 << 1) + 1] = (byte) y1;
            }
            walkCandidateLines(limit);
            bestDist = 1000;
            for (counter2 = 0; counter2 < 3; counter2++) {
                if (targetsY[counter2] < bestDist) {
                    bestDist = targetsY[counter2];
                    // Strict < keeps the lowest index on ties. targetKinds[1] and targetKinds[2] are the other
                    // two in cyclic order, e.g. targetKinds[0] = 2 gives 0 then 1.
                    targetKinds[0] = (byte) counter2;
                }
            }
            targetKinds[1] = (byte) ((targetKinds[0] + 1) % 3);
            targetKinds[2] = (byte) ((targetKinds[0] + 2) % 3);
            savedAction = 0;
            moveCount = 0;
            if (targetsY[targetKinds[0]] <= 0) {
                return;
            }
            for (counter2 = 0; counter2 < targetsX[targetKinds[0]]; counter2++) {
                byte result;
                // savedAction starts at 0, so a path whose first cell is occupied opens a run at
                // (x1, y1) with index -1.
                previousAction = savedAction;
                final byte xx = routeSteps[targetKinds[0]][0][counter2];
                final byte yx = routeSteps[targetKinds[0]][1][counter2];
                if (cellGrid[yx][xx] == 0) {
                    result = 0;
                } else {
                    result = cellPassable(xx, yx, limit);
                }
                savedAction = result;
                if (previousAction == 0 && savedAction != 0) {
                    if (moveCount < 10) {
                        buildQueue[0][0][moveCount] = (byte) ((counter2 != 0)
                                ? routeSteps[targetKinds[0]][0][counter2 - 1] : x1);
                        buildQueue[0][1][moveCount] = (byte) ((counter2 != 0)
                                ? routeSteps[targetKinds[0]][1][counter2 - 1] : y1);
                        buildQueue[0][2][moveCount] = (byte) (counter2 - 1);
                        buildQueue[1][0][moveCount] = -1;
                        ++moveCount;
                    } else {
                        return;
                    }
                } else if (previousAction != 0 && savedAction == 0) {
                    buildQueue[1][0][moveCount - 1] = xx;
                    buildQueue[1][1][moveCount - 1] = yx;
                    buildQueue[1][2][moveCount - 1] = (byte) counter2;
                    queueCounts[moveCount - 1] = world.tileIds[yx][xx];
                    // The tile is tagged with the run number as a negative byte: run 1 stores 255,
                    // read as -1, and run 2 stores -2. The original id is kept in queueCounts[run
                    // - 1].
                    world.tileIds[yx][xx] = (byte) (256 - moveCount);
                }
            }
        } catch (Exception e) {
            // Any failure abandons the path plan.
        }
    }

    private void classifyTarget(int unit, int index, boolean idMatch) {
        if (idMatch) {
            memory[unitIndex + 4747] = cellGrid[index][unit];
        }
        classifyCell(unit, index, side, 0);
        targetKind = zoneCounts[0];
        bestAction = cellActionOverride();
        if (zoneCounts[3] == 0) {
            chosenMove = lookup[zoneCounts[targetKind != 4 ? 1 : 2]
                    + (lookup[offsets[17] + targetKind]
                    + offsets[16])];
            if (targetKind == 2) {
                if (zoneCounts[1] == 6 && memory[unitIndex + 3636] > 0
                        && memory[unitIndex + 3535] <= 13 && !idMatch) {
                    chosenMove = lookup[offsets[121] + memory[unitIndex + 3535]];
                }
                if (zoneCounts[1] >= 12 && memory[zoneCounts[2] + 8505] >=
                        lookup[memory[zoneCounts[2] + 9237] + (offsets[138] + 182)]) {
                    chosenMove = 69;
                }
            }
        } else if (memory[zoneCounts[2] + 1414] >= 12 || zoneCounts[0] == 2) {
            chosenMove = (byte) (lookup[offsets[19] + targetKind - 1] + (idMatch ? 1 : 0));
        } else {
            chosenMove = 107;
        }
        // The byte test also passes negative values, so they get the offset too.
        if (chosenMove <= 9) {
            chosenMove += lookup[offsets[18] + memory[unitIndex + 6565]];
        }
        // This is checked last, so on level 3 it overrides every earlier choice.
        if (world.level == 3 && lookup[offsets[41] + chosenMove] != 0) {
            chosenMove = 69;
        }
    }

    private void resetGoalToPosition(int units, boolean mode) {
        memory[units + 3131] = memory[units + 0];
        memory[units + 3232] = memory[units + 101];
        // & 255 reads the state unsigned, so negative states such as -108 (148) fail the test.
        // +808 is cleared whatever the outcome.
        if ((memory[units + 2929] & 255) <= 7
                && (memory[units + 1111] & 15) < (lookup[offsets[15] +
                (memory[units + 606] & 1) * 9 + memory[units + 1010] -
                memory[units + 7777]] + 1) / 2
                && memory[units + 1313] >= 0
                && memory[units + 808] > 0) {
            memory[units + 3131] += lookup[offsets[1] + memory[units + 606]];
            memory[units + 3232] += lookup[offsets[1] + 8 + memory[units + 606]];
        }
        memory[units + 808] = 0;
        if (mode) {
            memory[units + 6262] = memory[units + 3131];
            memory[units + 6363] = memory[units + 3232];
            setAction(units, (byte) 69);
        }
    }

    private void mergePaths(boolean mode) {
        // && binds tighter than ||, so this swaps when targetActive[0] is false, or when targetKinds[1] is
        // longer and targetActive[1] is set.
        if (!targetActive[0] || targetsX[targetKinds[1]] > targetsX[targetKinds[2]] && targetActive[1]) {
            loopIndex = targetKinds[1];
            targetKinds[1] = targetKinds[2];
            targetKinds[2] = (byte) loopIndex;
        }
        loopIndex = 0;
        // Copies the walked path up to and including the run's entry index; entry 3 gives 4 points
        // and length 4.
        while (loopIndex <= buildQueue[0][2][counter2]) {
            routeSteps[targetKinds[2]][0][loopIndex] = routeSteps[targetKinds[0]][0][loopIndex];
            routeSteps[targetKinds[2]][1][loopIndex] = routeSteps[targetKinds[0]][1][loopIndex];
            loopIndex++;
        }
        targetsX[targetKinds[2]] = (byte) (buildQueue[0][2][counter2] + 1);
        loopIndex = 0;
        // The <= copies one point past the detour's length. Both the copy and the length are
        // bounded by hitSpan.
        while (loopIndex <= targetsX[targetKinds[1]]
                && loopIndex + targetsX[targetKinds[2]] < hitSpan) {
            routeSteps[targetKinds[2]][0][loopIndex + targetsX[targetKinds[2]]] = routeSteps[targetKinds[1]][0][loopIndex];
            routeSteps[targetKinds[2]][1][loopIndex + targetsX[targetKinds[2]]] = routeSteps[targetKinds[1]][1][loopIndex];
            loopIndex++;
        }
        targetsX[targetKinds[2]] = (byte) clamp(targetsX[targetKinds[2]] + targetsX[targetKinds[1]], 0, hitSpan);
        // The merged path becomes targetKinds[0], and the old walked path moves to targetKinds[2] as the
        // source of the tail.
        loopIndex = targetKinds[0];
        targetKinds[0] = targetKinds[2];
        targetKinds[2] = (byte) loopIndex;
        if (mode && targetsX[targetKinds[0]] < hitSpan) {
            // The tail resumes at the exit of run targetsY[targetKinds[1]]. Later runs shift by
            // shiftAmount so their indexes match the merged path.
            splitIndex = buildQueue[1][2][targetsY[targetKinds[1]]];
            shiftAmount = targetsX[targetKinds[1]] - splitIndex + buildQueue[0][2][counter2] + 1;
            loopIndex = 0;
            while (loopIndex <= targetsX[targetKinds[2]] - splitIndex
                    && loopIndex + targetsX[targetKinds[0]] < hitSpan) {
                routeSteps[targetKinds[0]][0][loopIndex + targetsX[targetKinds[0]]] =
                        routeSteps[targetKinds[2]][0][loopIndex + splitIndex];
                routeSteps[targetKinds[0]][1][loopIndex + targetsX[targetKinds[0]]] =
                        routeSteps[targetKinds[2]][1][loopIndex + splitIndex];
                loopIndex++;
            }
            targetsX[targetKinds[0]] = (byte) clamp(targetsX[targetKinds[0]] + targetsX[targetKinds[2]]
                    - splitIndex, 0, hitSpan);
            counter2 = targetsY[targetKinds[1]];
            loopIndex = counter2 + 1;
            while (loopIndex < moveCount) {
                buildQueue[0][2][loopIndex] += shiftAmount;
                buildQueue[1][2][loopIndex] += shiftAmount;
                loopIndex++;
            }
        }
    }

    private boolean unitTimers() {
        int mask;
        // A negative +1919 counts +3030 up to the state's mapTiles[4] entry, read unsigned, and
        // then releases the unit.
        if (memory[unitIndex + 1919] < 0) {
            ++memory[unitIndex + 3030];
            if (memory[unitIndex + 3030] >=
                    world.mapTiles[4][memory[unitIndex + 2929] & 255]) {
                removeUnitFromBoard(unitIndex);
            }
            if (memory[unitIndex + 5959] > 0) {
                projectileStep();
            }
            return true;
        }
        if (phase == 2 && side == 0 && (memory[unitIndex + 1717] > 4
                || memory[unitIndex + 1616] > 4)) {
            ++boostCounter;
        }
        threshold = lookup[offsets[38] + memory[unitIndex + 2828]];
        // A negative entry is indirect: -3 reads this unit's value at offsetTable[3].
        if (threshold < 0) {
            threshold = memory[offsetTable[-threshold] + unitIndex];
        }
        if ((memory[unitIndex + 8282] & 128) != 0
                && cellGrid[memory[unitIndex + 101]][memory[unitIndex + 0]] == unitIndex) {
            onFieldDepleted(19, memory[unitIndex + 0],
                    memory[unitIndex + 101],
                    (byte) unitIndex);
            return true;
        }
        if (memory[unitIndex + 1414] >= 12) {
            mask = (side != 0)
                    ? 15 : 3;
        } else {
            mask = 1;
        }
        // Masks 1, 3 and 15 make +6666 grow on one focusPosition value in 2, 4 or 16.
        if ((mask & world.focusPosition) == 0) {
            ++memory[unitIndex + 6666];
        }
        // The low bits of unitIndex spread work across focusPosition: updateGrowth every 4 values,
        // attack every 8, and rollMorale once per 32, since unitIndex & 15 never matches a value
        // with bit 4 set.
        if ((world.focusPosition & 3) == (unitIndex & 3) && !updateGrowth()) {
            return true;
        }
        if ((world.focusPosition & 31) == (unitIndex & 15)) {
            rollMorale();
        }
        if (memory[unitIndex + 3434] < 1 && memory[unitIndex + 1414] >= 12
                && (world.focusPosition & 31) == 0) {
            seekItem();
        }
        if ((memory[unitIndex + 7979] & 4) != 0
                && (world.focusPosition & 7) == (unitIndex & 7) &&
                cellGrid[memory[unitIndex + 101]][memory[unitIndex + 0]] == unitIndex) {
            attack();
        }
        // This and attack need opposite states of bit 2 in +7979, so at most one runs per call.
        if ((world.focusPosition & 1) == 1
                && (memory[unitIndex + 7979] & 4) == 0) {
            setFlag();
        }
        if (memory[unitIndex + 2828] <= 9 && memory[unitIndex + 2828] != 2
                && memory[unitIndex + 2828] != 7) {
            quietTurns = 0;
        }
        ++memory[unitIndex + 5050];
        if (memory[unitIndex + 202] == 0 && memory[unitIndex + 303] == 0) {
            memory[unitIndex + 1111] &= 240;
        }
        if (memory[unitIndex + 3333] >= 11
                && memory[unitIndex + 2929] != 39
                && memory[unitIndex + 2929] != 104
                && memory[unitIndex + 2929] != 105) {
            memory[unitIndex + 3333] = -1;
        }
        return false;
    }

    /**
     * Multiplying by baseRatio flips the test when it is negative, so the stat steps toward add
     * from either side.
     */
    private boolean applyStatEffect(byte need, byte limit,
            byte add, byte baseRatio) {
        previousValue = memory[offsetTable[lookup[offsets[44] + need]] + unitIndex];
        if (world.randomBelow(16777215, 100) < limit
                && previousValue * baseRatio < add * baseRatio) {
            memory[offsetTable[lookup[offsets[44] + need]] + unitIndex] += baseRatio;
            if (need == 4) {
                if (memory[unitIndex + 6767] >= lookup[offsets[98] + memory[unitIndex + 1414]]) {
                    memory[unitIndex + 6767] = lookup[offsets[98] + memory[unitIndex + 1414]];
                }
                memory[unitIndex + 1919] += memory[unitIndex + 6767] - previousValue;
                return true;
            }
        }
        // True only when add is reached and limit is at least 100.
        return memory[offsetTable[lookup[offsets[44] + need]] + unitIndex] * baseRatio >= add * baseRatio
                && limit >= 100;
    }

    private boolean reactToOrder(byte chance, boolean check) {
        if (memory[unitIndex + 4646] >= 0) {
            if (memory[unitIndex + 2929] == lookup[offsets[173] +
                    lookup[offsets[174] + memory[memory[unitIndex + 4444] + 8749]] +
                            memory[unitIndex + 4646]]) {
                return true;
            }
            if (memory[unitIndex + 2929] == lookup[offsets[176] +
                    lookup[offsets[177] + memory[memory[unitIndex + 4444] + 8749]] +
                            memory[unitIndex + 4646]]) {
                return true;
            }
        }
        // A unit in state -108 reacts until +3030 reaches one less than mapTiles[4][148], the
        // unsigned form of -108.
        final boolean noReaction = memory[unitIndex + 2828] != 79
                && memory[unitIndex + 2828] != 80
                && (memory[unitIndex + 2828] < 83 ||
                memory[unitIndex + 2828] > 85)
                && (!check || lookup[offsets[42] +
                lookup[offsets[41] + memory[unitIndex + 6464]]] == 0)
                && (memory[unitIndex + 2929] != -108 ||
                memory[unitIndex + 3030] ==
                        world.mapTiles[4][memory[unitIndex + 2929] & 255] - 1);
        if (noReaction) {
            return false;
        }
        // Modes 83 and 84 become 85 and mode 79 becomes 80, and these go on to chooseAnimation. Modes 80
        // and 85 return in the branch below without it.
        if (memory[unitIndex + 2828] == 83 || memory[unitIndex + 2828] == 84) {
            setAction(unitIndex, (byte) 85);
        } else if (memory[unitIndex + 2828] == 79) {
            setAction(unitIndex, (byte) 80);
        } else {
            if (check && lookup[offsets[42] + lookup[offsets[41] +
                    memory[unitIndex + 6464]]] > 0 && memory[unitIndex + 2929] != -108) {
                memory[unitIndex + 808] = 0;
                memory[unitIndex + 2929] = -108;
                memory[unitIndex + 3030] = chance;
                if (cellGrid[memory[unitIndex + 101]][memory[unitIndex + 0]] != unitIndex) {
                    memory[unitIndex + 1313] = (byte) ((memory[memory[unitIndex +
                                     4444] + 8627] != 0) ?
                                    50 :
                                             (memory[memory[unitIndex +
                                                      4444] + 8749] == 7) ?
                                                      51 :
                                                               1);
                }
            }
            return true;
        }
        chooseAnimation(0);
        memory[unitIndex + 3030] = chance;
        return true;
    }

    private boolean goToBuildingKind(int index, byte s) {
        if (chooseTarget(index)) {
            if (cellGrid[memory[unitIndex + 101]]
                    [memory[unitIndex + 0]] != unitIndex) {
                setAction(unitIndex, (byte) 87);
            }
            issueMove(1);
            return true;
        }
        if (foundTarget) {
            return false;
        }
        queueAdvice(s, unitIndex, unitIndex);
        return false;
    }

    private boolean adjustHealth(int value, int bias) {
        // 251 is ~4, so clearing bit 2 also turns off the attack test in unitTimers.
        if (bias > 1) {
            memory[value + 8080] = -100;
            memory[value + 7979] &= 251;
        }
        // When health is already full and bias is positive, nothing is changed or recorded.
        if (memory[value + 1919] >= memory[value + 6767] && bias > 0) {
            return true;
        }
        // Losses are always recorded; gains only when side is 0.
        if (side == 0 || bias < 0) {
            world.renderer.pendingDeltas[value] += bias;
        }
        memory[value + 1919] = (byte)
                clamp(memory[value + 1919] + bias,
                        0, memory[value + 6767]);
        return memory[value + 1919] >= memory[value + 6767];
    }

    /*
     * All per-unit state lives in the flat memory array: each field is a fixed base offset plus the
     * unit index, so memory[unitIndex + 9359] and memory[unitIndex + 9381] are one unit's column and
     * row. Tables in lookup start at offsets[k]. cellGrid is indexed [row][column].
     */

    private void restoreBuilding() {

        // Bit 0 of 9054 is cleared below, so a second call skips addCostEntry.
        if ((memory[unitIndex + 9054] & 1) == 0) {
            world.addCostEntry(unitIndex, 0);
            // 8627 must be read before it is zeroed below.
            if (memory[unitIndex + 8627] == 1) {
                memory[unitIndex + 9115]++;
            }
        }
        memory[unitIndex + 9054] &= 254;
        memory[unitIndex + 8627] = 0;
        memory[unitIndex + 8810] = memory[unitIndex + 9237];
        memory[unitIndex + 9237] = 0;
        activeSlots[0][slot] = 0;
        world.checkSelectedHit(unitIndex);

    }

    private void recruitWorkers() {

        if ((side == 0 && world.defenceFlagPlaced) || (side == 1 && alert > 0)) {
            return;
        }
        if (memory[unitIndex + 8627] == 0) {
            // The cap comes from 26-column rows: row 9115 - 1, column 8749. A nonzero 8627 uses
            // the row at 494, which is row 19. With 9115 = 2 and column 5 the entry is at
            // offsets[138] + 31.
            isT = lookup[offsets[138] + (memory[unitIndex + 9115] - 1) * 26 + memory[unitIndex + 8749]];
        } else {
            isT = lookup[offsets[138] + 494 + memory[unitIndex + 8749]];
        }
        // The count starts at 8932 or more when 8810 is set, so the loop only adds the shortfall.
        if (memory[unitIndex + 9298] < memory[unitIndex + 8932] && memory[unitIndex + 8810] > 0) {
            memory[unitIndex + 9298] = memory[unitIndex + 8932];
        }
        if (memory[unitIndex + 9298] < isT) {
            // Scans this side's 50 units (1..50 or 51..100) and stops once the count reaches the
            // cap.
            for (this.recruitCandidate = side * 50 + 1; this.recruitCandidate <= (side + 1) * 50 && memory[unitIndex + 9298] < isT; this.recruitCandidate++) {

                if (side == 0 && ((memory[this.recruitCandidate + 2828] == 69)
                        || (memory[this.recruitCandidate + 2828] == 84 && memory[this.recruitCandidate + 3939] == 69)) && memory[this.recruitCandidate + 6161] == 0
                        && lookup[offsets[42] + lookup[offsets[41] + memory[this.recruitCandidate + 6464]]] != 2
                        || side == 1 && altBuf[this.recruitCandidate - side * 50 - 1] < lookup[offsets[242] + world.level] && lookup[offsets[42] + lookup[offsets[41] + memory[this.recruitCandidate + 6464]]] != 2) {

                    // on side 0, skip cells held by a unit of this side that is busy
                    if (side != 0 || -cellGrid[memory[this.recruitCandidate + 6363]][memory[this.recruitCandidate + 6262]] <= side * 30 || -cellGrid[memory[this.recruitCandidate + 6363]][memory[this.recruitCandidate + 6262]] > (side + 1) * 30
                            || (memory[-cellGrid[memory[this.recruitCandidate + 6363]][memory[this.recruitCandidate + 6262]] + 8749] < 12 && memory[-cellGrid[memory[this.recruitCandidate + 6363]][memory[this.recruitCandidate + 6262]] + 8627] == 0)) {

                        memory[this.recruitCandidate + 6262] = memory[this.recruitCandidate + 3131] = memory[unitIndex + 8383];
                        memory[this.recruitCandidate + 6363] = memory[this.recruitCandidate + 3232] = memory[unitIndex + 8444];
                        memory[this.recruitCandidate + 2828] = memory[this.recruitCandidate + 6464] = 77;
                        memory[this.recruitCandidate + 6161] = 3;
                        memory[unitIndex + 9298]++;

                        // A recruit that does not occupy its own grid cell gets state 87 instead
                        // of 77.
                        if (cellGrid[memory[this.recruitCandidate + 101]][memory[this.recruitCandidate + 0]] != this.recruitCandidate) {
                            memory[this.recruitCandidate + 2828] = 87;
                        }

                    }

                }

            }
        }

    }

    private void creatureTick() {

        memory[unitIndex + 9579]++;
        // The state is masked to 0..255 because it is a byte and would otherwise index negatively.
        if (memory[unitIndex + 9579] >= world.mapTiles[4][memory[unitIndex + 9557] & 0xff]) {

            memory[unitIndex + 9579] = 0;

            // Only the state creaturePickState sets when a target exists, base plus 37, fires.
            if (memory[unitIndex + 9557] == memory[unitIndex + 9535] + 37) {

                byte x1 = memory[unitIndex + 9359];
                byte x2 = lookup[offsets[1] + memory[unitIndex + 9491]];
                byte y1 = memory[unitIndex + 9381];
                byte y2 = lookup[offsets[1] + 8 + memory[unitIndex + 9491]];

                // A positive 9601 is a unit index. Zero or negative names entry -9601 of the 8505
                // table, so the shot kind follows the sign and num2 is the absolute value.
                int shotKind = 1;
                if (memory[unitIndex + 9601] <= 0) {
                    shotKind = 2;
                }
                int num2;
                if (memory[unitIndex + 9601] > 0) {
                    num2 = memory[unitIndex + 9601];
                } else {
                    num2 = -memory[unitIndex + 9601];
                }

                // Damage is the table base times (r + 2) / 4. A base of 20 with r = 1 gives 15.
                hitCell(x2 + x1, y2 + y1, 2, shotKind, num2, 0, lookup[offsets[182] + memory[unitIndex + 9535]] * (world.randomBelow(255, 3) + 2) / 4, 0);

            }

        }

        if (memory[unitIndex + 9403] == 0 && memory[unitIndex + 9425] == 0) {

            memory[unitIndex + 9623] = 0;

            // A value above 19 holds a unit index plus 19 to place. A value of 6..19 means the
            // idle count ran out, so the path is reset and the unit goes idle.
            if (memory[unitIndex + 9447] > 5) {

                if (memory[unitIndex + 9447] > 19) {
                    memory[unitIndex + 9447] -= 19;
                    setCreatureTarget(memory[memory[unitIndex + 9447] + 0], memory[memory[unitIndex + 9447] + 101], memory[unitIndex + 9447], 0);
                } else {
                    creaturePickDestination(false);
                    memory[unitIndex + 9557] = (byte) (memory[unitIndex + 9535] + 10);
                    memory[unitIndex + 9579] = 0;
                }

                memory[unitIndex + 9447] = 0;

            } else if ((world.focusPosition % lookup[offsets[179] + memory[unitIndex + 9535]] == 0 || (memory[unitIndex + 9557] & 255) <= 7) && (world.level != 3 || phase < 5)) {

                scanTargets(6, 6, memory[unitIndex + 9359], memory[unitIndex + 9381]);

                if (memory[unitIndex + 9601] != 0) {

                    if (memory[unitIndex + 9601] > 0) {

                        // A positive target stays valid only while its 1919 is positive and it
                        // still occupies its recorded grid cell.
                        if (memory[memory[unitIndex + 9601] + 1919] > 0 && cellGrid[memory[memory[unitIndex + 9601] + 101]][memory[memory[unitIndex + 9601] + 0]] == memory[unitIndex + 9601]) {

                            memory[unitIndex + 9645] = memory[memory[unitIndex + 9601] + 0];
                            memory[unitIndex + 9667] = memory[memory[unitIndex + 9601] + 101];
                            // Zeroing the route length makes creatureFollowRoute plan a new route to the
                            // moved goal.
                            memory[unitIndex + 9689] = 0;

                            // Targets farther than 59 are dropped and the goal reset to the unit's
                            // own cell, except in level 3 phase 4.
                            if (distanceTo(memory[unitIndex + 9359], memory[unitIndex + 9381], 101) > 59 && (world.level != 3 || phase != 4)) {
                                memory[unitIndex + 9601] = 0;
                                memory[unitIndex + 9645] = memory[unitIndex + 9359];
                                memory[unitIndex + 9667] = memory[unitIndex + 9381];
                            }

                        } else {
                            memory[unitIndex + 9601] = 0;
                        }

                    } else if (memory[-memory[unitIndex + 9601] + 8505] <= 0) {
                        memory[unitIndex + 9601] = 0;
                    }

                }

            }

            // distanceTo packs distance * 10 + direction, which creatureFollowRoute splits: 37 means 3
            // cells away, direction 7.
            this.cellType = distanceTo(memory[unitIndex + 9359], memory[unitIndex + 9381], 101);
            creatureFollowRoute();

        } else {
            memory[unitIndex + 9557] = (byte) (memory[unitIndex + 9535] + 2);
        }

    }

    private void creatureFollowRoute() {

        // With a target the unit stops one cell short, ending adjacent to it.
        if ((cellType / 10) - (memory[unitIndex + 9601] != 0 ? 1 : 0) > 0) {

            if (memory[unitIndex + 9711] >= memory[unitIndex + 9689]) {

                if (world.focusPosition % lookup[offsets[179] + memory[unitIndex + 9535]] == 0 || memory[unitIndex + 9601] != 0) {

                    // buildPath fills squadSlots[0] (columns) and squadSlots[1] (rows) for this unit and
                    // returns the step count.
                    memory[unitIndex + 9711] = memory[unitIndex + 9689] = 0;
                    memory[unitIndex + 9689] = buildPath(memory[unitIndex + 9381], memory[unitIndex + 9359], memory[unitIndex + 9667], memory[unitIndex + 9645], 0, 101);

                    if (memory[unitIndex + 9689] == 0 && targetActive[2]) {
                        creaturePickDestination(false);
                    }

                }

                if (memory[unitIndex + 9557] > 7 || memory[unitIndex + 9711] >= memory[unitIndex + 9689]) {
                    memory[unitIndex + 9557] = (byte) (memory[unitIndex + 9535] + 10);
                    memory[unitIndex + 9579] = 0;
                }

            }

            if (memory[unitIndex + 9711] < memory[unitIndex + 9689]) {

                // If the next route cell has become occupied, the route is dropped. A new one is
                // planned on a later pass.
                if (cellGrid[squadSlots[1][unitIndex][memory[unitIndex + 9711]]][squadSlots[0][unitIndex][memory[unitIndex + 9711]]] != 0) {

                    memory[unitIndex + 9711] = memory[unitIndex + 9689] = 0;
                    memory[unitIndex + 9557] = (byte) (memory[unitIndex + 9535] + 10);
                    memory[unitIndex + 9579] = 0;

                } else {

                    // Direction comes from a 3x3 table at offsets[4], indexed (dx + 1) * 3 + (dy +
                    // 1) with dx and dy in -1..1; a step of dx = 1, dy = 0 reads entry 7.
                    memory[unitIndex + 9491] = lookup[offsets[4] + (squadSlots[0][unitIndex][memory[unitIndex + 9711]] - memory[unitIndex + 9359] + 1) * 3
                            + squadSlots[1][unitIndex][memory[unitIndex + 9711]] - memory[unitIndex + 9381] + 1];
                    memory[unitIndex + 9557] = (byte) (memory[unitIndex + 9535] + 2);

                    // The destination cell is marked 128 before the unit arrives, so other units'
                    // route checks see it as occupied; creatureStep moves the unit's own entry
                    // there at mid-step.
                    cellGrid[memory[unitIndex + 9381] + lookup[offsets[1] + 8 + memory[unitIndex + 9491]]]
                            [memory[unitIndex + 9359] + lookup[offsets[1] + memory[unitIndex + 9491]]] = (byte) 128;

                    memory[unitIndex + 9711]++;
                    memory[unitIndex + 9447] = 0;
                }

            }

        } else {

            // On arrival a moving state clears the frame counter, so the next action is chosen on
            // this tick.
            if ((memory[unitIndex + 9557] & 255) <= 7) {
                memory[unitIndex + 9579] = 0;
            }

            if (memory[unitIndex + 9579] == 0) {

                if (memory[unitIndex + 9447] == 0) {
                    creaturePickState();
                }

                // Without a target the idle count climbs to 19. With a target the unit faces it
                // using the direction digit.
                if (memory[unitIndex + 9601] == 0 && memory[unitIndex + 9447] < 19) {

                    memory[unitIndex + 9447]++;

                } else {

                    memory[unitIndex + 9447] = 0;
                    memory[unitIndex + 9491] = (byte) (cellType % 10);

                }

            }

        }

    }

    private void creatureStep() {

        // Only states 0..7, read unsigned, are movement states.
        if ((memory[unitIndex + 9557] & 255) <= 7) {

            parity = memory[unitIndex + 9491] & 1;
            memory[unitIndex + 9623]++;

            // The sub-tile offset is (n + frame * dx) % n, where n is the frame count for this
            // speed and parity. Adding n keeps it non-negative for dx = -1: n = 4, frame 1 gives
            // 3.
            memory[unitIndex + 9403] = lookup[offsets[5 + parity] + lookup[offsets[12 + parity * 2] + lookup[offsets[179] + memory[unitIndex + 9535]]]
                    + (lookup[offsets[15] + parity * 9 + lookup[offsets[179] + memory[unitIndex + 9535]]] + memory[unitIndex + 9623] * lookup[offsets[1] + 0 + memory[unitIndex + 9491]])
                    % lookup[offsets[15] + parity * 9 + lookup[offsets[179] + memory[unitIndex + 9535]]]];

            memory[unitIndex + 9425] = lookup[offsets[7 + parity] + lookup[offsets[12 + parity * 2] + lookup[offsets[179] + memory[unitIndex + 9535]]]
                    + (lookup[offsets[15] + parity * 9 + lookup[offsets[179] + memory[unitIndex + 9535]]] + memory[unitIndex + 9623] * lookup[offsets[1] + 8 + memory[unitIndex + 9491]])
                    % lookup[offsets[15] + parity * 9 + lookup[offsets[179] + memory[unitIndex + 9535]]]];

            // The unit changes cells at frame (n + 1) / 2, which is frame 2 when n is 3 or 4.
            if (memory[unitIndex + 9623] == (lookup[offsets[15] + parity * 9 + lookup[offsets[179] + memory[unitIndex + 9535]]] + 1) / 2) {

                cellGrid[memory[unitIndex + 9381]][memory[unitIndex + 9359]] = 0;
                memory[unitIndex + 9359] += lookup[offsets[1] + 0 + memory[unitIndex + 9491]];
                memory[unitIndex + 9381] += lookup[offsets[1] + 8 + memory[unitIndex + 9491]];

                // For even n, the offsets are rebased by 22 (column) and 16 (row) once the
                // coordinate has moved backward.
                if ((lookup[offsets[15] + parity * 9 + lookup[offsets[179] + memory[unitIndex + 9535]]] & 1) == 0 && lookup[offsets[1] + 0 + memory[unitIndex + 9491]] < 0) {
                    memory[unitIndex + 9403] += 22;
                }

                if ((lookup[offsets[15] + parity * 9 + lookup[offsets[179] + memory[unitIndex + 9535]]] & 1) == 0 && lookup[offsets[1] + 8 + memory[unitIndex + 9491]] < 0) {
                    memory[unitIndex + 9425] += 16;
                }

                cellGrid[memory[unitIndex + 9381]][memory[unitIndex + 9359]] = (byte) (unitIndex + 101);

            }

        }

    }

    private void assignFormationSlot() {

        this.groupKind = memory[memory[unitIndex + 4444] + 8749];
        // The leader index is memory[unitIndex + 4444]. Offset 156 is row 6 of the 26-column
        // table.
        bestDir = memory[memory[unitIndex + 4444] + 8627] == 0 ? lookup[offsets[138] + 156 + this.groupKind] : 0;
        takenSlots = memory[memory[unitIndex + 4444] + 8932];

        for (this.slot = 0; this.slot < 8; this.slot++) {
            // There are eight slots, so every slot value written below must be under 8.
            scratch[this.slot] = 0;
        }

        for (this.slot = memory[memory[unitIndex + 4444] + 8993]; this.slot > 0; this.slot = memory[this.slot + 4545]) {
            scratch[memory[memory[unitIndex + 4444] + 8627] == 0 ? memory[this.slot + 4646]
                    : lookup[offsets[93] + lookup[offsets[94] + this.groupKind] + memory[this.slot + 4646]]] = (byte) this.slot;
        }

        if (bestDir >= 0 && scratch[0] == 0) {

            // The unit recorded in the leader's 8810 holds bestDir. A holder with a negative slot
            // or another leader narrows the random range by one.
            if (memory[memory[unitIndex + 4444] + 8810] > 0 && memory[memory[unitIndex + 4444] + 8810] != unitIndex) {

                scratch[bestDir] = memory[memory[unitIndex + 4444] + 8810];

                if (memory[scratch[bestDir] + 4646] < 0 || memory[scratch[bestDir] + 4444] != memory[unitIndex + 4444]) {
                    takenSlots++;
                }

            } else {

                // The first unit to find bestDir free takes it and records itself. A holder taking
                // it again bumps the leader's 8932.
                if (memory[memory[unitIndex + 4444] + 8810] == unitIndex) {
                    memory[memory[unitIndex + 4444] + 8932]++;
                }
                memory[unitIndex + 4646] = bestDir;
                memory[memory[unitIndex + 4444] + 8810] = (byte) unitIndex;
                return;

            }

        }

        // pick a random free slot
        memory[unitIndex + 4646] = (byte) (
                world.randomBelow(16777215,
                        (memory[memory[unitIndex + 4444] + 8627] == 0
                                ? lookup[offsets[138] + (memory[memory[unitIndex + 4444] + 9115] - 1) * 26 + this.groupKind]
                                : lookup[offsets[138] + 494 + this.groupKind]) - takenSlots + 1
                ) + 1);

        // The draw above picks the k-th free slot. With slots 0 and 2 taken and k = 2, slot 3 is
        // chosen. Group kind 2 with slot 0 free takes slot 0.
        if (this.groupKind != 2 || scratch[0] != 0) {
            for (this.slot = 0, sliceA = 0; this.slot < (memory[memory[unitIndex + 4444] + 8627] == 0 ? lookup[offsets[138] + (memory[memory[unitIndex + 4444] + 9115] - 1) * 26 + this.groupKind] : lookup[offsets[138] + 494 + this.groupKind]); this.slot++) {
                if (scratch[this.slot] == 0) {
                    sliceA++;
                }
                if (memory[unitIndex + 4646] == sliceA) {
                    memory[unitIndex + 4646] = (byte) this.slot;
                    break;
                }
            }

            if (memory[memory[unitIndex + 4444] + 8627] != 0) {
                memory[unitIndex + 4646] = lookup[offsets[95] + lookup[offsets[96] + this.groupKind] + memory[unitIndex + 4646]];
            }
        } else {
            memory[unitIndex + 4646] = 0;
        }

    }

    private void creaturePickState() {
        if (memory[unitIndex + 9601] == 0) {
            // slot / 50 chooses between rows three entries apart in the offsets[184] table.
            this.slot = world.randomBelow(16777215, 100);
            memory[unitIndex + 9557] = lookup[offsets[184] + (this.slot / 50) * 3 + memory[unitIndex + 9535]];
        } else {
            memory[unitIndex + 9557] = (byte) (memory[unitIndex + 9535] + 37);
        }
        if (world.level == 4 && memory[unitIndex + 9469] == 2) {
            memory[unitIndex + 9469] = 3;
        }
    }

    private void updateResourceBlock() {

        if (memory[countI + 9883] == 0) {

            // State 7 is tested before 6, so a block that has just moved to 7 waits a full reload
            // before it is cleared.
            if (memory[countI + 9833] == 7) {
                memory[countI + 9833] = 0;
                cellGrid[memory[countI + 9783]][memory[countI + 9733]] = 0;
                world.markArea(memory[countI + 9733], memory[countI + 9783], 1, 1);
            }

            if (memory[countI + 9833] == 6) {
                memory[countI + 9833] = 7;
                memory[countI + 9883] = lookup[offsets[110] + 7];
                world.markArea(memory[countI + 9733], memory[countI + 9783], 1, 1);
            }

            releaseBlockWorkers();

        }

    }

    private void checkVictoryTimers() {

        if (counters[1][14] <= 0 && (lookup[offsets[279] + world.level] & 1) != 0) {
            if (world.delayTimer == 0) {
                world.delayTimer = 1;
            }
        } else if (counters[0][11] > 0 && (memory[8506] > 0 || (lookup[offsets[279] + world.level] & 2) == 0) || world.delayTimer != 0) {
        } else {
            world.delayTimer = 50;
        }

        if (counters[1][14] <= 4 && counters[1][11] <= 0) {

            switch (world.level) {
                case 2:
                    if (phase < 2) {
                        phase = 2;
                    }
                    break;

                case 5:

                    if (world.delayTimer == 0) {
                        world.delayTimer = 1;
                    } else {
                        if (world.delayTimer == 20) {
                            world.delayTimer = 0;
                            world.nextChapter();
                        }
                    }
                    break;

                default:
                    break;

            }

        }

    }

    private void runTutorialEvents() {

        if ((world.tutorialFlags & 1) == 1 && world.level < 2) {

            if (edgeByte < lookup[offsets[294] + phase] && !world.heroChoicePending) {

                // Trigger kinds 1, 2 and 4 jump bombCount to 120 - d, which leaves d more
                // increments. Kind 0 counts from zero up to d.
                if (bombCount < 120 - lookup[offsets[298] + edgeByte]) {

                    switch (lookup[offsets[296] + edgeByte]) {
                        case 1:
                            // This loop overwrites the unitIndex field.
                            for (unitIndex = 1; unitIndex <= 30; unitIndex++) {
                                if (!world.pickingUnit && memory[unitIndex + 8505] > 0
                                        && memory[unitIndex + 8749] == lookup[offsets[297] + edgeByte]) {
                                    bombCount = (byte) (120 - lookup[offsets[298] + edgeByte]);
                                    break;
                                }
                            }
                            // With no match the count resets, so kind 1 waits until such a unit
                            // exists.
                            if (bombCount < 120 - lookup[offsets[298] + edgeByte]) {
                                bombCount = 0;
                            }
                            break;
                        case 2:
                            for (unitIndex = 1; unitIndex <= 50; unitIndex++) {
                                if (memory[unitIndex + 1919] > 0 && lookup[offsets[41] + memory[unitIndex + 2828]] == lookup[offsets[297] + edgeByte]) {
                                    bombCount = (byte) (120 - lookup[offsets[298] + edgeByte]);
                                    break;
                                }
                            }
                            break;
                        case 4:
                            if (counters[1][11] == 0 && world.defenceFlagPlaced) {
                                bombCount = (byte) (120 - lookup[offsets[298] + edgeByte]);
                            }
                            break;
                        default:
                            break;
                    }

                }

                // One increment per 8 focus ticks, so d = 10 after a trigger means 80 ticks.
                if ((world.focusPosition & 7) == 0) {
                    bombCount++;
                }

                if (bombCount >= (lookup[offsets[296] + edgeByte] == 0 ? lookup[offsets[298] + edgeByte] : 120)) {

                    bombCount = 0;
                    fillCastList(0, 0, 3);
                    world.advanceScene(lookup[offsets[295] + edgeByte]);
                    edgeByte++;

                    if (edgeByte == 11) {
                        bestSlot = world.focusPosition + 500;
                    }

                }

            }

        }

    }

    private void releaseBlockWorkers() {

        // This overwrites the caller's side and unitIndex fields.
        for (side = 0; side < 2; side++) {

            for (unitIndex = side * 50 + 1; unitIndex <= (side + 1) * 50; unitIndex++) {

                // Matches units aimed at the block's cell. State 13 matches any column in the
                // block's row.
                if ((memory[unitIndex + 3232]) == memory[countI + 9783] && ((memory[unitIndex + 3131]) == memory[countI + 9733] || memory[unitIndex + 2828] == 13)) {
                    if (memory[unitIndex + 2828] >= 10 && memory[unitIndex + 2828] <= 16) {

                        if (memory[unitIndex + 4444] >= 0) {

                            memory[unitIndex + 4444] = -1;
                            memory[unitIndex + 808] = 0;

                        }

                        if (memory[unitIndex + 2828] == 16 || memory[unitIndex + 2828] == 12) {

                            if (memory[unitIndex + 3636] > 0) {

                                setAction(unitIndex, lookup[offsets[160] + memory[unitIndex + 2828]]);
                                decideTarget();

                            }
                        }
                    }
                }

            }
        }
    }

    private void resumeWork() {

        // These states wander to a nearby random cell, clamped to the map.
        if (memory[unitIndex + 2828] < 10 || memory[unitIndex + 2828] > 16 || memory[unitIndex + 2828] == 11 || memory[unitIndex + 2828] == 14) {

            scanTargets(0, 19, clamp(memory[unitIndex + 0] + (-3 + world.randomBelow(255, 6)), 0, world.mapWidth - 1),
                    clamp(memory[unitIndex + 101] + (-3 + world.randomBelow(255, 6)), 0, world.mapHeight - 1));

        } else {

            memory[unitIndex + 3131] = memory[unitIndex + 6262];
            memory[unitIndex + 3232] = memory[unitIndex + 6363];

            if (canEnterCell(cellGrid[memory[unitIndex + 6363]][memory[unitIndex + 6262]])) {
                issueMove(1);
                return;
            }

            if (scanNearby(false)) {
                return;
            }

            if (memory[unitIndex + 3636] > 0) {

                setAction(unitIndex, lookup[offsets[160] + memory[unitIndex + 2828]]);
                decideTarget();

            } else {
                if (memory[unitIndex + 2828] == 12 || memory[unitIndex + 2828] == 16) {
                    setAction(unitIndex, (byte) 60);
                    memory[unitIndex + 6464] = 12;
                    memory[unitIndex + 4444] = 0;
                }
            }
        }

    }

    // computer control of one side's units in a battle

	// removes the queued object that belongs to the current unit
	private void dequeueJob() {
		// Each side owns 30 candidate numbers. For example, side 1 scans 31..60.
		candidate = side * 30 + 1;
		while (candidate <= (side + 1) * 30) {
			if (memory[candidate + 8505] > 0 && memory[candidate + 8749] == 8 && memory[candidate + 8810] == unitIndex) {
				colIndex2 = 0;
				while (colIndex2 < 30 && world.objects[side][0][colIndex2] != candidate)
					colIndex2++;
				// Shifts all five rows one column left over the removed entry, so the queue stays
				// packed from column 0. Column 29 is cleared afterwards.
				while (colIndex2 < 30 - 1) {
					subIndex = 0;
					while (subIndex < 5) {
						world.objects[side][subIndex][colIndex2] = world.objects[side][subIndex][colIndex2 + 1];
						subIndex++;
					}
					colIndex2++;
				}
				world.objects[side][0][29] = 0;
				memory[candidate + 9237] = 0;
				// Only the first matching object is removed.
				break;
			}
			candidate++;
		}
	}

	private void quitJob() {
		dequeueJob();
		setAction(unitIndex, (byte) 57);
		resetDisplayState();
		unitIndex = assignJobs(unitIndex);
		cellType = distanceTo(memory[unitIndex + 0], memory[unitIndex + 101], 0);
		repathOrGiveUp();
	}

	private void sideAiTick() {
		if (phase < 50) {
			postCount = lookup[offsets[220] + world.level];
			waveBase = lookup[offsets[216] + world.level] * 500;
			if (counters[side][11] > 0 && alert < 1) {
				manageSpawnPoints();
			}
			updateSideOrders();
			// The remainder of a division by period*50 equals 50 only when the period is at least
			// 2. For example, 4 gives 200, so this fires at 50, 250, 450 and so on. A value of 1
			// never fires, and 0 throws ArithmeticException.
			if (world.focusPosition % (lookup[offsets[264] + world.level] * 50) == 50) {
				candidate = 0;
				while (candidate < 10) {
					byte code = world.slotTable[side][candidate][11];
					subIndex = code;
					if (code > 0) {
						colIndex2 = 0;
						while (colIndex2 < 9 && world.slotTable[side][candidate][colIndex2] == 0)
							colIndex2++;
						// The row is refilled only when its first nine entries are all zero.
						if (colIndex2 >= 9) {
							colIndex2 = 0;
							while (colIndex2 < 2) {
								// Pass 0 scans entries 0..4 and pass 1 scans entries 3..4. Each
								// pass writes only the first one whose counter is nonzero.
								unitIndex = colIndex2 * 3;
								while (unitIndex < 5) {
									if (counters[side][lookup[offsets[109] + unitIndex] + 5] != 0) {
										world.slotTable[side][candidate][lookup[offsets[109] + unitIndex]] = lookup[offsets[265]
												+ world.level * 5 + colIndex2];
										break;
									}
									unitIndex++;
								}
								colIndex2++;
							}
							if (world.focusPosition > waveBase / 3
									&& (advanceCount & 63) < lookup[offsets[268] + world.level]) {
								colIndex2 = 2;
								while (colIndex2 < 5) {
									world.slotTable[side][candidate][colIndex2 + 4] = lookup[offsets[265]
											+ world.level * 5 + colIndex2];
									counter3 = 0;
									while (counter3 < world.slotTable[side][candidate][colIndex2 + 4]) {
										pickSpawnPoint(266);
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
										// after pickSpawnPoint, and that cell is then marked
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
					&& world.focusPosition > waveBase / 2) {
				candidate = side * 30 + 1;
				while (candidate <= (side + 1) * 30) {
					if (memory[candidate + 8505] > 0 && memory[candidate + 8749] == 8) {
						counter3 = 0;
						while (counter3 < lookup[offsets[270] + world.level]) {
							pickSpawnPoint(271);
							spot = 0;
							while (spot < 29 && world.objects[side][0][spot] != 0)
								spot++;
							world.objects[side][0][spot] = (byte) candidate;
							world.objects[side][2][spot] = memory[3131];
							world.objects[side][3][spot] = memory[3232];
							world.objects[side][1][spot] = 3;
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
				// Grid cells hold occupants as negative numbers. 31..60 is the span dequeueJob
				// scans for side 1.
				spot = -cellGrid[lookup[offsets[246] + counter3]][lookup[offsets[245] + counter3]];
				if (spot >= 31 && spot <= 60) {
					if (memory[spot + 8749] == lookup[offsets[243] + counter3] && memory[spot + 8505] > 0
							&& memory[spot + 8627] == 0) {
						if ((world.focusPosition & 31) == 0) {
							if (memory[spot + 8505] < memory[spot + 8566] / 4)
								world.disableBuilding(spot, false);
						} else if (memory[spot + 9115] < lookup[offsets[244] + counter3])
							world.disableBuilding(spot, true);
					}
				} else if (spot == 0 && (world.focusPosition & 31) != 0 && rebuildSite == -1)
					rebuildSite = (byte) counter3;
				counter3++;
			}
			// rebuildSite is cleared only when spawnUnit returns a positive value, so a failed spawn
			// is retried on a later pass.
			if (rebuildSite != -1) {
				unitIndex = lookup[offsets[243] + (rebuildSite & 255)];
				if (world.spawnUnit((byte) 1, lookup[offsets[138] + 416 + lookup[offsets[243] + (rebuildSite & 255)]],
						lookup[offsets[245] + (rebuildSite & 255)], lookup[offsets[246] + (rebuildSite & 255)], 3, true,
						-1) > 0)
					rebuildSite = -1;
			}
		}
	}

	private void commitToTarget() {
		int none = 0;
		areaBase = offsets[101] + world.level * 4;
		// The + binds tighter than &, so this tests scriptSideMask & (side + 1): bit 1 for side
		// 0 and bit 2 for side 1. When phase is 50 or more, the area and order-type checks are
		// skipped.
		if ((scriptSideMask & side + 1) != 0 && (phase >= 50 || bestPriority != 2
				&& (bestPriority != 1 || world.level == 2) && bestX >= lookup[areaBase]
				&& bestRow >= lookup[areaBase + 1] && bestX <= lookup[areaBase + 2]
				&& bestRow <= lookup[areaBase + 3])) {
			if (bestPriority == 4) {
				if (memory[unitIndex + 4646] < 0) {
					detachUnit(unitIndex, false);
					setAction(unitIndex, (byte) 69);
				} else {
					setAction(unitIndex, (byte) 87);
					memory[unitIndex + 6161] = 3;
				}
			}
		} else {
			cellType2 = cellGrid[bestRow][bestX];
			if (active) {
				// The move is refused only when every condition holds, including a distance of
				// more than 6 cells from memory[8384]/[8445] on either axis.
				accepted = !(memory[unitIndex + 6565] == 9 && memory[unitIndex + 2828] > 9 && side != 1
						&& !world.busy && bestPriority != 1 && (memory[unitIndex + 0] - memory[8384] < -6
						|| memory[unitIndex + 0] - memory[8384] > 6
						|| memory[unitIndex + 101] - memory[8445] < -6
						|| memory[unitIndex + 101] - memory[8445] > 6));
				// A refused unit whose action is already 59 is left untouched.
				if ((accepted || memory[unitIndex + 2828] != 59)
						&& (cellGrid[memory[unitIndex + 101]][memory[unitIndex + 0]] == unitIndex || bestPriority != 1)) {
					memory[unitIndex + 3131] = accepted ? bestX : memory[unitIndex + 0];
					memory[unitIndex + 3232] = accepted ? bestRow : memory[unitIndex + 101];
					if (accepted) {
						if (cellGrid[memory[unitIndex + 101]][memory[unitIndex + 0]] == unitIndex) {
							issueMove(1);
							cellType = distanceTo(memory[unitIndex + 0], memory[unitIndex + 101], 0);
							if (cellType / 10 > threshold) {
								repathOrGiveUp();
							}
						} else {
							if (memory[unitIndex + 2828] <= 82) {
								memory[unitIndex + 0] = memory[memory[unitIndex + 4444] + 8383];
								memory[unitIndex + 101] = memory[memory[unitIndex + 4444] + 8444];
							}
							memory[unitIndex + 4747] = cellType2;
							memory[unitIndex + 4444] = (byte) (lookup[offsets[62] + bestPriority] * cellType2
									- (bestPriority == 2 ? 101 : 0));
							setAction(unitIndex, lookup[offsets[61] + bestPriority]);
							cellType = distanceTo(memory[unitIndex + 0], memory[unitIndex + 101], 0);
							chooseAnimation(cellType);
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
			if (bestPriority == 4 && side == 0) {
				if ((memory[unitIndex + 7979] & 2) == 0) {
					queueAdvice((byte) 4, unitIndex, cellType2);
				}
				if (resourceGoals[0] < 0) {
					resourceGoals[0] = 0;
					world.logMessage((byte) 6, bestX, bestRow, (byte) 0);
				}
			}
			savedFlag = pendingFlag;
			if ((bestPriority == 4 || bestPriority == 2 && (memory[unitIndex + 7979] & 0x80) != 0)
					&& (memory[unitIndex + 7979] & 2) == 0) {
				markRing(memory[unitIndex + 0], memory[unitIndex + 101], memory[unitIndex + 4949]);
			}
		}
		// none is always 0, so a non-positive target cell is passed as 0.
		if (phase < lookup[offsets[291] + world.level] && side == 0
				&& lookup[offsets[287] + lookup[offsets[288] + world.level] + phase] == 1 && bestPriority == 4
				&& cellGrid[memory[unitIndex + 101]][memory[unitIndex + 0]] == unitIndex) {
			byte cellValue = (byte) none;
			if (cellType2 > 0) {
				cellValue = cellType2;
			}
			checkScriptZone(unitIndex, cellValue, bestX, bestRow);
		}
	}

	private void updateSideOrders() {
		if (bestSlot < world.focusPosition) {
			// For example, entries 8 and 2 with flagKind 1 give (8 - 2) * 100 = 600. The next
			// check then lands 150 ticks ahead plus world.randomBelow(16777215, 900).
			bestSlot = (lookup[offsets[214] + world.level]
					- lookup[offsets[215] + world.level] * world.flagKind) * 100;
			bestSlot = world.focusPosition + bestSlot / 4
					+ world.randomBelow(16777215, bestSlot * 3 / 2);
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
			unitIndex = side * 50 + 1 + 0;
			while (unitIndex <= (side + 1) * 50) {
				// This is the 0-based slot in altBuf. For example, unit 63 of side 1 maps to 12.
				spot = (byte) (unitIndex - side * 50 - 1);
				if (memory[unitIndex + 1919] > 0 && memory[unitIndex + 1414] >= 12) {
					if ((memory[unitIndex + 7979] & 0x40) != 0) {
						if (attempts < 0
								&& (memory[unitIndex + 7979] & 2) != 0
								&& distanceTo(memory[unitIndex + 0], memory[unitIndex + 101], 0) < 29
								&& memory[unitIndex + 202] == 0
								&& memory[unitIndex + 303] == 0) {
							memory[unitIndex + 3131] = memory[8384];
							memory[unitIndex + 3232] = memory[8445];
							issueMove(1);
						}
					} else {
						updateUnitGoal();
					}
				} else if ((world.focusPosition & 63) == (unitIndex & 31) && altBuf[spot] < postCount) {
					count = side * 50 + 1;
					while (count <= (side + 1) * 50) {
						if (altBuf[count - side * 50 - 1] >= postCount
								&& memory[count + 1919] > 0
								&& memory[count + 1414] >= 12) {
							altBuf[count - side * 50 - 1] = altBuf[spot];
							altBuf[spot] = postCount;
							break;
						}
						count++;
					}
				}
				unitIndex++;
			}
		}
		// This needs an exact match with bestSlot. It works because the rescheduling at the top of
		// updateSideOrders uses a strict <, so the tick equal to bestSlot keeps its value until here.
		// It fires at most once per schedule.
		if (alert < 0 && world.level != 3 && world.focusPosition == bestSlot) {
			lastCheck = bestSlot;
			launchWave();
		}
		if (attempts >= 0 && (world.focusPosition & 15) == 0)
			advanceWave();
		count = -1;
	}

	private void updateUnitGoal() {
		if (alert < 0) {
			if (altBuf[spot] < postCount) {
				slot = lookup[offsets[world.level + 221] + postCount * 3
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
				startSpecialAttack(-1);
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
				if (altBuf[spot] < postCount) {
					if ((memory[unitIndex + 2828] == 69
							|| memory[unitIndex + 2828] == 84
							&& memory[unitIndex + 3939] == 69)
							&& lookup[offsets[42] + lookup[offsets[41] + memory[unitIndex + 6464]]] != 2
							&& memory[unitIndex + 6161] == 0
							&& (memory[unitIndex + 6262] != lookup[offsets[world.level + 221] + postCount
									+ altBuf[spot]]
									|| memory[unitIndex + 6363] != lookup[offsets[world.level + 221] + postCount * 2
											+ altBuf[spot]])) {
						memory[unitIndex + 6262] = lookup[offsets[world.level + 221] + postCount
								+ altBuf[spot]];
						memory[unitIndex + 6363] = lookup[offsets[world.level + 221] + postCount * 2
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
						if (chooseTarget(lookup[offsets[114] + slot])) {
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
		// From level 7 on, waves wait until focusPosition reaches waveBase / 7.
		if (world.level < 7 || world.focusPosition >= waveBase / 7) {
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
					+ world.randomBelow(16777215,
							slot + 1);
			cell = lookup[offsets[world.flagKind + 212] + world.level];
			if (world.focusPosition < waveBase
					&& (world.level != 0 || edgeByte < 11)) {
				// Before waveBase is reached, level 0 launches nothing unless edgeByte is at
				// least 11.
				if (world.level == 0)
					return;
				// For example, cell 12, flagKind 0, focusPosition 1000 and waveBase 2000 give 4
				// + 3 = 7.
				cell = cell
						/ (3 - world.flagKind)
						+ cell
								* world.focusPosition
								/ waveBase / 2;
			}
			cellType = world
					.randomBelow(65535, 10);
			unitIndex = side * 50 + 1;
			while (unitIndex <= (side + 1) * 50) {
				if (memory[unitIndex + 1919] > 0
						&& memory[unitIndex + 1414] >= 12
						&& altBuf[unitIndex - side * 50 - 1] >= postCount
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
					if (world.focusPosition < waveBase)
						memory[unitIndex + 1919] = (memory[unitIndex + 6767] = (byte) (memory[unitIndex
								+ 6767]
								/ 2 + memory[unitIndex + 6767]
								* world.focusPosition
								/ waveBase / 2));
					count++;
					if (count >= slot)
						break;
				}
				unitIndex++;
			}
			advanceCount &= 127;
			// Units not found among the existing ones (slot - count) are spawned at the rally
			// point.
			placeUnits(slot - count, lookup[offsets[233] + world.level],
					lookup[offsets[234] + world.level], (byte) side, (byte) 0);
			delay = (byte) world.randomBelow(65535, lookup[offsets[235] + world.level]);
			// Setting attempts to 0 enables the advanceWave calls in updateSideOrders.
			attempts = 0;
		}
	}

    /*
     * Per-unit fields in memory are spaced 101 slots apart (x at +0, y at +101), so a unit id indexes
     * each field directly. Group fields such as +8383, +8749 and +8993 are spaced 61 apart. cellGrid is
     * indexed [y][x], and a cell equal to a unit id means that unit stands on its own tile.
     */

    /**
     * Counts this side's ids from side*50+1 to (side+1)*50 that have +1919 positive, +1414 at
     * least 12 and flag 0x40 set.
     */
    private void advanceWave() {
        boolean clear = true;
        threatCount = 0;
        unitIndex = side * 50 + 1;
        while (unitIndex <= (side + 1) * 50) {
            if (memory[unitIndex + 1919] > 0
                    && memory[unitIndex + 1414] >= 12
                    && (memory[unitIndex + 7979] & 0x40) != 0) {
                threatCount++;
                if (cellGrid[memory[unitIndex + 101]][memory[unitIndex + 0]] != unitIndex) {
                    // A unit off its own tile gets action 87 and blocks the retreat step.
                    memory[unitIndex + 2828] = 87;
                    memory[unitIndex + 6161] = 3;
                    clear = false;
                } else {
                    if (memory[unitIndex + 6161] == 0) {
                        tableIndex = offsets[239] + (lookup[offsets[240] + world.level] & 0xff)
                                + lookup[offsets[237] + lookup[offsets[238] + world.level] + delay]
                                + attempts * 2;
                        memory[unitIndex + 3131] = lookup[tableIndex];
                        memory[unitIndex + 6262] = lookup[tableIndex];
                        memory[unitIndex + 3232] = lookup[tableIndex + 1];
                        memory[unitIndex + 6363] = lookup[tableIndex + 1];
                        memory[unitIndex + 6161] = 3;
                        memory[unitIndex + 2828] = 69;
                    } else {
                        clear = false;
                    }
                    // Once clear is false it stays false, so later units skip the distance check.
                    if (clear && distanceTo(memory[unitIndex + 0], memory[unitIndex + 101], 0) > 69) {
                        clear = false;
                    }
                }
            }
            unitIndex++;
        }
        // The retreat index moves on once every threat is placed, or after 150 ticks per step.
        // With lastCheck 1000, step 0 ends after tick 1150 and step 1 after tick 1300.
        if (clear || lastCheck + (attempts + 1) * 150 < world.focusPosition) {
            attempts++;
        }
        if (threatCount == 0
                || attempts >= lookup[offsets[236] + lookup[offsets[238] + world.level] + delay]) {
            // -1 means no retreat target: nothing was counted, or the entries for this stage are
            // used up.
            attempts = -1;
        }
    }

    /**
     * While cursorLimit (hints on) is 1, non-negative scores count up and become -1 on reaching their table
     * value. A -1 stays until cursorLimit changes, which reloads all six scores from the table.
     */
    private void tickCooldowns() {
        roleSlot = 0;
        while (roleSlot < 6) {
            if (world.cursorLimit != 1) {
                resourceGoals[roleSlot] = offsetTable[baseOffsets[2] + roleSlot];
            } else {
                if (resourceGoals[roleSlot] >= 0) {
                    resourceGoals[roleSlot]++;
                }
                if (resourceGoals[roleSlot] >= offsetTable[baseOffsets[2] + roleSlot]) {
                    resourceGoals[roleSlot] = -1;
                }
            }
            roleSlot++;
        }
    }

    private byte pathCostViaWaypoints(int distX, int distY, int mapRow, int mapCol) {
        pathCost = 0;
        // unitOrders needs segmentCount + 1 entries, because each step also reads the next
        // column.
        segmentCount = sumCodes(distX, distY, mapRow, mapCol);
        segmentIndex = 0;
        while (segmentIndex < segmentCount) {
            // pathCost is read before buildPath runs, so any change that call makes to the
            // field is overwritten when the sum is stored. The byte sum wraps past 127.
            pathCost += buildPath(unitOrders[1][segmentIndex], unitOrders[0][segmentIndex],
                    unitOrders[1][segmentIndex + 1], unitOrders[0][segmentIndex + 1],
                    pathCost, 0);
            // The sum stops early once both targetActive flags are false.
            if (!targetActive[0] && !targetActive[1]) {
                break;
            }
            segmentIndex++;
        }
        // Level 3 caps the result at 2.
        if (world.level == 3 && pathCost > 2) {
            return 2;
        }
        return pathCost;
    }

    /**
     * The result lies in [lo, hi], both inclusive.
     */
    private static int clamp(int value, int lo, int hi) {
        if (value < lo) {
            return lo;
        } else if (value < hi) {
            return value;
        } else {
            return hi;
        }
    }

    /**
     * unitId is a group id. The walk follows member links from +8993 through +4545 until a link is
     * zero or negative.
     */
    private void updateGroupRadius(byte unitId) {
        // Starting at weight 5, a member raises the weight only when its value plus 3 exceeds 5.
        memory[unitId + 8688] = 5;
        if (side == 0 && memory[unitId + 8749] == 11) {
            leader = memory[unitId + 8993];
            while (leader > 0) {
                // low nibble holds the highest weight, high nibble the highest war score
                if (memory[leader + 4949] + 3 > (memory[unitId + 8688] & 0xf)) {
                    // Sums above 15 are not masked, so they spill into the high nibble.
                    memory[unitId + 8688] = (byte) ((memory[unitId + 8688] & 0xf0) + memory[leader + 4949] + 3);
                }
                if (memory[leader + 7575] > memory[unitId + 8688] >> 4) {
                    memory[unitId + 8688] = (byte) ((memory[unitId + 8688] & 0xf) + (memory[leader + 7575] << 4));
                }
                leader = memory[leader + 4545];
            }
        }
    }

    private void setScanBounds(byte bestType, byte baseStat, byte param) {
        scanCount = 0;
        // Subtraction binds before the shift, so this is (bestType - param) >> 4: one cell per 16
        // units, clamped to 0..5. bestType 40 with param 20 gives columns 1 to 3, and a negative
        // difference shifts to -1 and clamps to 0.
        minCol = clamp(bestType - param >> 4, 0, 5);
        maxCol = clamp(bestType + param >> 4, 0, 5);
        minRow = clamp(baseStat - param >> 4, 0, 5);
        maxRow = clamp(baseStat + param >> 4, 0, 5);
    }

    private void finalizeAction() {
        byte cell = 69;
        if (memory[unitIndex + 2828] >= 83 && memory[unitIndex + 3939] >= 44
                && memory[unitIndex + 3939] <= 48) {
            // Maps 44..48 to 8..12, so 44 gives 8.
            memory[unitIndex + 3535] = (byte) (memory[unitIndex + 3939] - 44 + 8);
        }
        if (memory[unitIndex + 2828] == 85) {
            if (memory[unitIndex + 6161] >= 2) {
                // With +6161 at 2 or more, setAction below receives 69.
                memory[unitIndex + 3939] = 69;
            }
            setAction(unitIndex, memory[unitIndex + 3939]);
            if (memory[unitIndex + 2828] >= 44 && memory[unitIndex + 2828] <= 48) {
                memory[unitIndex + 3535] = 0;
            }
            memory[unitIndex + 3939] = 69;
            memory[unitIndex + 1313] = 0;
            memory[unitIndex + 404] = 0;
        } else {
            // Actions 19 to 26 keep cell 69 when +6464 is 69. Other actions take their cell from
            // the table.
            if (memory[unitIndex + 2828] < 19 || memory[unitIndex + 2828] > 26
                    || memory[unitIndex + 6464] != 69) {
                cell = lookup[offsets[160] + memory[unitIndex + 2828]];
            }
            setAction(unitIndex, cell);
        }
        if (memory[unitIndex + 2828] == 26 || memory[unitIndex + 2828] == 27) {
            completeTraining(false);
        }
        if (memory[unitIndex + 6161] < 2
                && (lookup[offsets[39] + memory[unitIndex + 2828]] == 2
                || cellGrid[memory[unitIndex + 101]][memory[unitIndex + 0]] == unitIndex)) {
            decideTarget();
        }
        if (memory[unitIndex + 2828] == 16) {
            resumeWork();
        }
    }

    private void pickBuildingEntrance(int actionMode, int idx) {
        roleSlot = 0;
        candidateMode = 0;
        // 10000 is a squared-distance ceiling, so a tile 100 or more away is never chosen.
        bestTarget = 10000;
        while (roleSlot < lookup[offsets[20] + actionMode]) {
            tileX = memory[idx + 8383] + lookup[offsets[22] + actionMode * 3 + roleSlot];
            tileY = memory[idx + 8444] + lookup[offsets[23] + actionMode * 3 + roleSlot];
            if (tileX < world.mapWidth && tileY < world.mapHeight && tileX >= 0
                    && tileY >= 0
                    && (cellGrid[tileY][tileX] == 0 || cellPassable(tileX, tileY, 0) == 0)) {
                // tileX is reused for the squared distance to the current unit
                tileX = (memory[unitIndex + 0] - tileX) * (memory[unitIndex + 0] - tileX)
                        + (memory[unitIndex + 101] - tileY) * (memory[unitIndex + 101] - tileY);
                // The strict compare keeps the earlier slot on ties.
                if (bestTarget > tileX) {
                    bestTarget = tileX;
                    candidateMode = roleSlot;
                }
            }
            roleSlot++;
        }
        // If no tile qualified, candidateMode is still 0 and the first offset is used anyway.
        memory[unitIndex + 3131] = (byte) (memory[idx + 8383] + lookup[offsets[22] + actionMode * 3 + candidateMode]);
        memory[unitIndex + 3232] = (byte) (memory[idx + 8444] + lookup[offsets[23] + actionMode * 3 + candidateMode]);
        memory[unitIndex + 4040] = lookup[offsets[21] + actionMode * 3 + candidateMode];
    }

    /**
     * Slots 1 and 2 get leaderId and slot 5 gets unitB. A non-zero unitA takes slots 0, 2, 3 and
     * 4. Slots the scan does not reach keep those values, and slot 0 is left untouched when unitA
     * is 0.
     */
    private void fillCastList(int unitA, int unitB, int startCount) {
        byte leaderId = (byte) counters[0][17];
        world.effectBuffer[2] = leaderId;
        world.effectBuffer[1] = leaderId;
        world.effectBuffer[5] = (byte) unitB;
        if (unitA != 0) {
            byte first = (byte) unitA;
            world.effectBuffer[4] = first;
            world.effectBuffer[3] = first;
            world.effectBuffer[2] = first;
            world.effectBuffer[0] = first;
        }
        cursor = startCount;
        if (unitA != counters[0][17] && unitA != 0) {
            // Starting at slot 3 keeps unitA in slot 2 when it differs from leaderId.
            slotIndex = 3;
        } else {
            slotIndex = 2;
        }
        // Only ids up to 50 are scanned.
        while (cursor <= 50 && slotIndex <= 4) {
            if (memory[cursor + 1919] > 0 && memory[cursor + 1414] >= 12 && cursor != unitA
                    && cursor != counters[0][17]) {
                world.effectBuffer[slotIndex] = (byte) cursor;
                slotIndex++;
            }
            cursor++;
        }
    }

    private void checkScriptZone(int unitId, int offset, int rowLen, int colCount) {
        slotIndex = offsets[289] + lookup[offsets[290] + world.level] + phase * 4;
        // rowLen and colCount must lie inside this point's inclusive box of four bytes, low bounds
        // first and high bounds after.
        if (rowLen >= lookup[slotIndex] && colCount >= lookup[slotIndex + 1]
                && rowLen <= lookup[slotIndex + 2] && colCount <= lookup[slotIndex + 3]
                && (world.level == 3
                || memory[counters[0][17] + 1919] > 0 && memory[counters[0][17] + 1414] >= 12)) {
            if (world.level == 4 && phase == 1) {
                formEscortParty(false);
                slotIndex = 0;
                while (slotIndex < 4) {
                    byte member;
                    if (zoneTable[slotIndex][0] != 0) {
                        member = zoneTable[slotIndex][0];
                    } else {
                        // Empty squad slots repeat zoneTable[0][0].
                        member = zoneTable[0][0];
                    }
                    world.effectBuffer[slotIndex + 1] = member;
                    slotIndex++;
                }
            } else {
                // fillCastList overwrites slotIndex and cursor, so the box base is lost
                // after this call.
                fillCastList(unitId, offset, 1);
                memory[offset + 3131] = memory[offset + 0];
                memory[offset + 3232] = memory[offset + 101];
                cursor = 0;
                int rule;
                if (world.level == 2) {
                    rule = 9;
                } else {
                    rule = 8;
                }
                int anchor;
                if (world.level == 2) {
                    anchor = offset;
                } else {
                    anchor = unitId;
                }
                scanTargets(rule, 25, memory[anchor + 0], memory[anchor + 101]);
            }
            world.advanceScene(lookup[offsets[286] + lookup[offsets[288] + world.level] + phase]);
            phase += 50;
        }
    }

    /**
     * Groups run from side*30+1 to (side+1)*30. bestType admits groups of any type, not only type
     * 11. The first group whose chain holds the current unit wins, and if none does, nothing
     * changes.
     */
    private void findOwnGroup(boolean bestType) {
        groupIndex = side * 30 + 1;
        while (groupIndex <= (side + 1) * 30) {
            if ((memory[groupIndex + 8749] == 11 || bestType)
                    && memory[groupIndex + 8932] >= 1) {
                link = memory[groupIndex + 8993];
                while (link > 0) {
                    if (link == unitIndex) {
                        memory[unitIndex + 4444] = (byte) groupIndex;
                        memory[unitIndex + 4747] = (byte) (-groupIndex);
                        memory[unitIndex + 3131] = memory[unitIndex + 0];
                        memory[unitIndex + 3232] = memory[unitIndex + 101];
                        return;
                    }
                    link = memory[link + 4545];
                }
            }
            groupIndex++;
        }
    }

    /**
     * Returns true only when followCommand succeeds.
     */
    private boolean tryActions() {
        // This staggers the escape check over 32 ticks by unit id. Unit 37 (37 & 31 = 5) checks on
        // ticks 5, 37, 69 and so on, and tick 0 runs it for every unit.
        if (((world.focusPosition & 31) == (unitIndex & 31) || world.focusPosition == 0) && side == 0
                && memory[unitIndex + 1414] >= 12) {
            rankPreferences();
        }
        if (memory[unitIndex + 202] == 0
                && memory[unitIndex + 303] == 0
                && memory[unitIndex + 6161] < 2) {
            if (memory[unitIndex + 2828] == 109) {
                updatePairState();
            }
            if (memory[unitIndex + 5050] >= memory[unitIndex + 1010] - memory[unitIndex + 7777]
                    && ((memory[unitIndex + 2929] & 0xff) <= 7 || memory[unitIndex + 3030] == 0)) {
                if (memory[unitIndex + 1414] >= 12 && followCommand()) {
                    memory[unitIndex + 3636] = 0;
                    return true;
                }
                if ((lookup[offsets[31] + memory[unitIndex + 2828]] == 13
                        && lookup[offsets[33] + memory[unitIndex + 2828]] == 13
                        || lookup[offsets[41] + memory[unitIndex + 2828]] >= 13
                        && lookup[offsets[41] + memory[unitIndex + 2828]] <= 15)
                        && (lookup[offsets[39] + memory[unitIndex + 2828]] != 1
                        || cellGrid[memory[unitIndex + 101]][memory[unitIndex + 0]] != unitIndex)
                        && memory[unitIndex + 2929] != -109
                        && memory[unitIndex + 3131] == memory[unitIndex + 0]
                        && memory[unitIndex + 3232] == memory[unitIndex + 101]
                        || memory[unitIndex + 4444] == -1) {
                    if (memory[unitIndex + 4444] == -1
                            && memory[unitIndex + 2828] >= 10
                            && memory[unitIndex + 2828] <= 16
                            && memory[unitIndex + 3636] > 0) {
                        resumeWork();
                    } else {
                        seekNeeds();
                    }
                }
                if ((side == 0 && !world.defenceFlagPlaced && (!world.attackFlagPlaced || (memory[unitIndex + 7979] & 0x40) == 0)
                        || side == 1 && alert < 0)
                        && memory[unitIndex + 1414] >= 12 && (memory[unitIndex + 2828] == 69
                        || memory[unitIndex + 2828] == 84 && memory[unitIndex + 3939] == 69)
                        && memory[unitIndex + 7777] == 0
                        && memory[unitIndex + 6161] == 0
                        && (memory[unitIndex + 3131] != memory[unitIndex + 6262]
                        || memory[unitIndex + 3232] != memory[unitIndex + 6363])) {
                    classifyTarget(memory[unitIndex + 6262], memory[unitIndex + 6363], true);
                    chooseIdleAction();
                    if (lookup[offsets[41] + chosenMove] != lookup[offsets[41] + memory[unitIndex + 6464]]
                            && (chosenMove != 16 || memory[unitIndex + 6464] != 12)) {
                        if (memory[unitIndex + 6464] != 12 && memory[unitIndex + 6464] != 16) {
                            memory[unitIndex + 4747] = 0;
                        } else {
                            setAction(unitIndex, (byte) 12);
                            if (!scanNearby(false)) {
                                // If placement fails, the cell becomes 60 and the unit goes back
                                // to its saved target with action 12.
                                setAction(unitIndex, (byte) 60);
                                memory[unitIndex + 6464] = 12;
                                memory[unitIndex + 3131] = memory[unitIndex + 6262];
                                memory[unitIndex + 3232] = memory[unitIndex + 6363];
                            }
                        }
                    } else {
                        memory[unitIndex + 3131] = memory[unitIndex + 6262];
                        memory[unitIndex + 3232] = memory[unitIndex + 6363];
                        if (memory[unitIndex + 505] >= 30) {
                            issueMove(1);
                        }
                    }
                }
                // The counter is cleared whenever the threshold was reached, whether or not an
                // action followed.
                memory[unitIndex + 5050] = 0;
            }
            if (cellGrid[memory[unitIndex + 101]][memory[unitIndex + 0]] == unitIndex
                    || memory[unitIndex + 2828] == 93
                    || memory[unitIndex + 2828] == 92
                    || memory[unitIndex + 2828] == 106) {
                if (memory[unitIndex + 4444] >= 0) {
                    trackTarget();
                } else if (memory[unitIndex + 4444] >= -1) {
                    // Units held at -1 fall back on staggered ticks, once per 64.
                    if ((world.focusPosition & 63) == (unitIndex & 63)) {
                        resumeWork();
                    }
                } else {
                    // Values below -1 reset the target.
                    decideTarget();
                }
            }
            cellType = distanceTo(memory[unitIndex + 0], memory[unitIndex + 101], 0);
            // Integer division means threshold 3 needs a cellType of 40 or more.
            if (memory[unitIndex + 5050] == 0
                    && memory[unitIndex + 808] <= memory[unitIndex + 707]
                    && cellType / 10 > threshold
                    && cellGrid[memory[unitIndex + 101]][memory[unitIndex + 0]] == unitIndex) {
                repathOrGiveUp();
            }
        }
        return false;
    }

    private boolean chooseAnimationState(int pathData) {
        // pathData is compared in tens, so threshold 3 admits values up to 39.
        if (memory[unitIndex + 4444] >= 0 && pathData / 10 <= threshold
                && (lookup[offsets[39] + memory[unitIndex + 2828]] != 1 || memory[unitIndex + 4646] >= 0)
                || memory[unitIndex + 2828] == 105 || memory[unitIndex + 2828] == 85) {
            memory[unitIndex + 4848] = 0;
            pathStart = memory[unitIndex + 2828];
        } else if (memory[unitIndex + 1414] >= 12) {
            pathStart = 69;
        } else {
            pathStart = 17;
        }
        if (pathStart == 13) {
            // The test reads the byte unsigned. The -111 written here reads as 145, so later
            // passes skip this reset, and only -110 (146) returns early below.
            if ((memory[unitIndex + 2929] & 0xff) < 141) {
                memory[unitIndex + 2929] = -111;
                // This reads the tile to the right, so x must be below the last column.
                byte rightCell = cellGrid[memory[unitIndex + 101]][memory[unitIndex + 0] + 1];
                memory[unitIndex + 606] = (byte) (rightCell <= -61 && rightCell >= -110 ? 0 : 4);
                return true;
            }
            if (memory[unitIndex + 2929] == -110) {
                return true;
            }
        }
        if (memory[unitIndex + 2929] != -101 && memory[unitIndex + 2929] != -100 || slot <= 20) {
            if (pathStart == 69 && (memory[unitIndex + 7979] & 2) == 0
                    && slot > 98 && startChat()) {
                return true;
            }
        } else {
            // Selection still runs after fleeing. Only lines that return true end it early.
            flee();
        }
        if (pathStart == 72) {
            pathIdx = lookup[offsets[158] + lookup[offsets[77] + memory[unitIndex + 6565]]];
        } else if (pathStart == 69 && (memory[unitIndex + 7979] & 2) > 0) {
            pathIdx = 6;
        } else if (pathStart != 69 && pathStart != 109 && pathStart != 60 && pathStart != 51 && pathStart != 87
                || memory[unitIndex + 3535] == 0 && memory[unitIndex + 6565] != 1) {
            if (pathStart != 83 && pathStart != 85 && pathStart != 105) {
                if (pathStart == 84) {
                    pathIdx = lookup[offsets[167] + memory[unitIndex + 1313]];
                } else {
                    pathIdx = 0;
                }
            } else {
                pathIdx = memory[unitIndex + 1313];
            }
        } else {
            if (pathStart == 60) {
                pathIdx = 1;
            } else if (pathStart != 51 && pathStart != 87) {
                pathIdx = 4;
            } else {
                pathIdx = 2;
            }
        }
        pathIdx += lookup[offsets[166] + pathStart] & 0xff;
        // Each band runs from base[pathStart] up to base[pathStart + 1]. The first entry whose
        // signed threshold exceeds urgency is taken: thresholds 30, 60, 90 with urgency 60 pick
        // the third. If none exceeds it, +2929 keeps its value.
        while (pathIdx < (lookup[offsets[166] + pathStart + 1] & 0xff)) {
            if (lookup[offsets[165] + pathIdx] <= slot) {
                pathIdx++;
                continue;
            }
            memory[unitIndex + 2929] = lookup[offsets[164] + pathIdx];
            if (memory[unitIndex + 4646] < 0 || memory[memory[unitIndex + 4444] + 8749] != 2
                    || memory[unitIndex + 1313] <= 0) {
                // Masking the low bit treats both 254 and 255 as no upgrade.
                if ((lookup[offsets[171] + (memory[unitIndex + 2929] & 0xff)] & 0xfe) != 254
                        && slot >= 85) {
                    memory[unitIndex + 2929] = lookup[offsets[171] + (memory[unitIndex + 2929] & 0xff)];
                }
                if (memory[unitIndex + 4646] >= 0) {
                    byte step;
                    if (memory[unitIndex + 2828] != lookup[offsets[58]
                            + lookup[offsets[174] + memory[memory[unitIndex + 4444] + 8749]]
                            + memory[unitIndex + 4646]] && memory[unitIndex + 2828] != 53
                            && memory[unitIndex + 2828] != 111 && (memory[unitIndex + 4646] <= 0
                            || memory[memory[unitIndex + 4444] + 8749] >= 12)
                            || memory[memory[unitIndex + 4444] + 8627] != 0) {
                        step = 50;
                    } else {
                        // The stored step is the position inside the band, not the absolute table
                        // index.
                        step = (byte) (pathIdx - (lookup[offsets[166] + pathStart] & 0xff));
                    }
                    memory[unitIndex + 1313] = step;
                }
            }
            break;
        }
        return false;
    }

    /**
     * An empty rule range returns true. Every rule runs even after one fails.
     */
    private boolean applyGroupEffects(int offset, int pathOffset) {
        allMatch = true;
        // There are four start entries per offset, and the end is the entry after the start. With
        // pathOffset 3, the range ends at the next offset's first entry.
        ruleIndex = lookup[offsets[69] + offset * 4 + pathOffset];
        while (ruleIndex < lookup[offsets[69] + offset * 4 + pathOffset + 1]) {
            if (!applyStatEffect(lookup[offsets[65] + lookup[offsets[68] + offset] + ruleIndex],
                    lookup[offsets[66] + lookup[offsets[68] + offset] + ruleIndex],
                    lookup[offsets[67] + lookup[offsets[68] + offset] + ruleIndex],
                    lookup[offsets[63] + lookup[offsets[68] + offset] + ruleIndex])) {
                allMatch = false;
            }
            ruleIndex++;
        }
        return allMatch;
    }

    // AI helpers that pick targets, score moves, collect candidate units and release paired slots.

    private boolean canAfford(int unitIndex, boolean flag, int otherIndex) {
        int target;
        boolean result = true;
        if(unitIndex == 71) {
            if(flag) {
                target = -cellGrid[memory[otherIndex + 6363]][memory[otherIndex + 6262]];
            } else {
                target = this.unitIndex;
            }

            sumC = target;
            if(memory[sumC + 8627] == 2) {
                damage = memory[sumC + 8566] - memory[sumC + 8505];
                for(pieceValue = 0; pieceValue < 3; pieceValue++) {
                    // The needed amount is scaled by the missing share over twice the maximum.
                    // With a maximum of 10, a current value of 4 and a table value of 20, it
                    // becomes 20 * 6 / 20 = 6.
                    if(counters[side][pieceValue + 2] < lookup[offsets[138] + (pieceValue + 10) * 26 + memory[sumC + 8749]] * damage / (memory[sumC + 8566] * 2)) {
                        memory[otherIndex + 3535] = lookup[offsets[76] + 2 + pieceValue];
                        // Event 9 is posted only on side 0 and only while resourceGoals[1] is negative,
                        // and it is then cleared.
                        if(resourceGoals[1] < 0 && side == 0) {
                            resourceGoals[1] = 0;
                            world.logMessage((byte) 9, (byte) 0, (byte) 0, (byte) 0);
                        }
                        result = false;
                        break;
                    }
                }

            } else {
                for(pieceValue = 0; pieceValue < 3; pieceValue++) {
                    if(counters[side][pieceValue + 2] < lookup[offsets[138] + (pieceValue + 13) * 26 + memory[sumC + 8749]]) {
                        memory[otherIndex + 3535] = lookup[offsets[76] + 2 + pieceValue];
                        if(resourceGoals[1] < 0 && side == 0) {
                            resourceGoals[1] = 0;
                            world.logMessage((byte) 9, (byte) 0, (byte) 0, (byte) 0);
                        }
                        result = false;
                        break;
                    }
                }

            }
        } else {
            // The offsets[73] table gives each unit a half-open range of requirement rows, ending
            // where the next unit's range starts.
            pieceValue = lookup[offsets[73] + unitIndex];
            for(;;) {
                if(pieceValue >= lookup[offsets[73] + unitIndex + 1]) {
                    break;
                }

                if(counters[side][lookup[offsets[71] + pieceValue]] < lookup[offsets[72] + pieceValue] && memory[otherIndex + 6565] != unitIndex - 16) {
                    if(unitIndex < 16) {
                        memory[otherIndex + 3535] = lookup[offsets[76] + lookup[offsets[71] + pieceValue]];
                        if(resourceGoals[1] < 0 && side == 0) {
                            resourceGoals[1] = 0;
                            world.logMessage((byte) 9, (byte) 0, (byte) 0, (byte) 0);
                        }
                    }
                    result = false;
                    break;
                }
                pieceValue++;
            }

        }
        return result;
    }

    private boolean seekResourceBlock(boolean flag) {
        boolean result = true;
        byte targetY, targetX;
        // 12 works as a "none found" mark. The strict comparison keeps the first of equally near
        // entries.
        dirIndex = 12;
        targetY = 0;
        targetX = 0;
        for(countI = 0; countI < 50; countI++) {
            if(memory[countI + 9833] != 0) {
                bestX = (byte) (memory[countI + 9733] - memory[offsetTable[flag ? 0 : 62] + unitIndex]);
                bestRow = (byte) (memory[countI + 9783] - memory[offsetTable[flag ? 1 : 63] + unitIndex]);
                // Offsets of 12 or more in either direction fall back to index 0 of the 25 by 25
                // table. The value is divided by 10, so 47 becomes 4.
                cellDistance = (byte) (lookup[offsets[53] + (bestX > -12 && bestX < 12 ? 12 + bestX : 0) + (bestRow > -12 && bestRow < 12 ? 12 + bestRow : 0) * 25] / 10);
                if(cellDistance <= (flag ? memory[unitIndex + 4949] : 9) && cellDistance < dirIndex && canEnterCell((byte) (-countI - 61))) {
                    targetX = memory[countI + 9733];
                    targetY = memory[countI + 9783];
                    dirIndex = cellDistance;
                }
            }
        }

        if(dirIndex < 12) {
            memory[unitIndex + 3131] = targetX;
            memory[unitIndex + 3232] = targetY;
            issueMove(2);
        } else {
            result = false;
        }
        return result;
    }

    private void convertUnit(byte newIndex) {
        // Takes the first slot in this side's range whose field 1919 is 0. If none is free,
        // nothing changes.
        for(pieceValue = side * 50 + 1; pieceValue <= (1 + side) * 50; pieceValue++) {
            if(memory[pieceValue + 1919] != 0) {
                continue;
            }
            if(side == 1) {
                world.forgetUnit(newIndex);
                world.clearTracking(newIndex);
                queueAdvice((byte) 17, counters[0][17], newIndex);
            }
            memory[newIndex + 4444] = 0;

            for(actionType2 = 0; actionType2 < 83; actionType2++) {
                memory[offsetTable[actionType2] + pieceValue] = memory[offsetTable[actionType2] + newIndex];
            }

            for(actionType2 = 0; actionType2 < 80; actionType2++) {
                unitPaths[0][pieceValue][actionType2] = unitPaths[0][newIndex][actionType2];
                unitPaths[1][pieceValue][actionType2] = unitPaths[1][newIndex][actionType2];
            }

            // The unit and its type count move from the other side to this one.
            counters[side][11]++;
            counters[side ^ 1][11]--;
            counters[side][memory[pieceValue + 1515] + 12]++;
            counters[side ^ 1][memory[pieceValue + 1515] + 12]--;
            memory[newIndex + 1919] = 0;
            cellGrid[memory[pieceValue + 101]][memory[pieceValue + 0]] = (byte) pieceValue;
            world.refreshCost((byte) pieceValue);
            world.assignNameIndex((byte) pieceValue);
            break;
        }

    }

    private void applyActionStats() {
        activeCode = 1;
        if((lookup[offsets[27] + memory[unitIndex + 2828]] & 0x20) == 0) {
            activeCode = -1;
        }
        // Flag bit 0x20 sets the sign of the first effect, and bit 0x10 sets the sign of the
        // second.
        attempts2 = (
                memory[offsetTable[lookup[offsets[35] + memory[unitIndex + 2828]]] + unitIndex] +
                lookup[offsets[36] + memory[unitIndex + 2828]]) * activeCode;

        // Effects on fields 69 to 74 grow by half for side 0 units within 4 cells of the lead unit
        // on both axes, so 10 becomes 15.
        if(
                lookup[offsets[35] + memory[unitIndex + 2828]] >= 69 &&
                lookup[offsets[35] + memory[unitIndex + 2828]] <= 74 &&
                side == 0 &&
                memory[unitIndex + 0] - memory[counters[0][17] + 0] >= -4 &&
                memory[unitIndex + 0] - memory[counters[0][17] + 0] <= 4 &&
                memory[unitIndex + 101] - memory[counters[0][17] + 101] >= -4 &&
                memory[unitIndex + 101] - memory[counters[0][17] + 101] <= 4) {
            attempts2 = attempts2 * 3 / 2;
        }

        // A table value of 0 or less selects the side counter at its negation. A positive value
        // selects a unit field.
        if(lookup[offsets[33] + memory[unitIndex + 2828]] <= 0) {
            counters[side][-lookup[offsets[33] + memory[unitIndex + 2828]]] += attempts2;
        } else {
            memory[offsetTable[lookup[offsets[33] + memory[unitIndex + 2828]]] + unitIndex] += attempts2;
        }

        activeCode = 1;
        if((lookup[offsets[27] + memory[unitIndex + 2828]] & 0x10) == 0) {
            activeCode = -1;
        }
        // A value that is not negative is used as the amount. A negative one reads the field at
        // its negation.
        attempts2 = (lookup[offsets[34] + memory[unitIndex + 2828]] >= 0 ?
                lookup[offsets[34] + memory[unitIndex + 2828]] :
                memory[offsetTable[-lookup[offsets[34] + memory[unitIndex + 2828]]] + unitIndex]);
        memory[offsetTable[lookup[offsets[31] + memory[unitIndex + 2828]]] + memory[unitIndex + 3838]] += attempts2 * activeCode;

        pieceValue = memory[offsetTable[lookup[offsets[31] + memory[unitIndex + 2828]]] + memory[unitIndex + 3838]];
    }

    private void patchPartyMember(int candidateCell, int index2) {
        // Columns 1 to 7 save the fields before they are overwritten. This replaces the sort key
        // that formEscortParty left in column 1.
        zoneTable[index2][0] = (byte) candidateCell;

        for(counter = 1; counter < 8; counter++) {
            zoneTable[index2][counter] = memory[offsetTable[lookup[offsets[186] + counter]] + candidateCell];
            memory[offsetTable[lookup[offsets[186] + counter]] + candidateCell] = (byte) (lookup[offsets[186] + counter] == 29 ? lookup[offsets[188] + index2] : (lookup[offsets[186] + counter] == 46 ? index2 + 1 : lookup[offsets[187] + counter]));
        }

        // When the lead unit already heads the list at 8994, linking it again would make it point
        // to itself.
        if(! (candidateCell == counters[0][17] && ammoCount != 0)) {
            memory[candidateCell + 4545] = memory[8994];
            memory[8994] = (byte) candidateCell;
        }
    }

    private void meleeStrike(int unitIndex, int posX, int posY) {
        if(hitCell(unitIndex, posX, side, lookup[offsets[79] + memory[this.unitIndex + 2828]], memory[this.unitIndex + 4444], posY, lookup[offsets[124] + memory[this.unitIndex + 1717]] + lookup[offsets[102] + memory[this.unitIndex + 6565]], 0) &&
                (memory[this.unitIndex + 2929] & 0xff) >= 31 &&
                memory[this.unitIndex + 6565] != 9 &&
                zoneCounts[0] == 1 &&
                memory[zoneCounts[2] + 202] == 0 &&
                memory[zoneCounts[2] + 303] == 0 &&
                !(memory[zoneCounts[2] + 2929] >= 106 && memory[zoneCounts[2] + 2929] <= 108)) {
            memory[zoneCounts[2] + 2929] = 42;
            memory[zoneCounts[2] + 3030] = 0;
            // An odd slot gives -63 and an even slot gives -62.
            memory[zoneCounts[2] + 4646] = (byte) -((slot & 1) + 62);
        }
    }

    private void classifyCell(int initialPos, int dirIndexLocal, int phase, int useUnitPos) {
        byte cellValue, code;
        cellValue = cellGrid[dirIndexLocal][initialPos];
        code = (useUnitPos == 0 ? memory[unitIndex + 4747] : cellValue);
        // Bits are read in the same layout setBits writes. A nonzero phase skips the plane 0 test.
        if(phase != 0 || (world.animIndexes[0][initialPos >> 5][dirIndexLocal] >> (initialPos & 0x1f) & 1) != 0) {
            for(byte dest = 0; dest < 7; dest++) {
                // The code falls into the first of seven ranges. Lows sit at entries 0 to 6 and
                // highs at entries 7 to 13.
                if(code >= lookup[offsets[89] + 0 + dest] && code <= lookup[offsets[89] + 7 + dest]) {
                    if(phase == 0 && dest == 1 && (world.animIndexes[1][initialPos >> 5][dirIndexLocal] >> (initialPos & 0x1f) & 1) == 0) {
                        setCellInfo(0, 0, phase);
                    } else {
                        setCellInfo(code, dest, phase);
                    }
                    break;
                }
            }
        } else {
            setCellInfo(0, 0, phase);
        }
        if(zoneCounts[0] == 1 || zoneCounts[0] == 2) {
            if(memory[offsetTable[lookup[offsets[78] + 0 + zoneCounts[0]]] + zoneCounts[2]] <= 0) {
                setCellInfo(-126, 6, phase);
            }
        }
    }

    private void formEscortParty(boolean allowHostiles) {
        changedFlag = false;
        ammoCount = 0;
        if(memory[8994] == counters[0][17]) {
            ammoCount = 1;
        }
        patchPartyMember(counters[0][17], 0);

        for(counter = 1; counter < 4; counter++) {
            zoneTable[counter][1] = 0;
            zoneTable[counter][0] = 0;
        }

        for(cursor = 1; cursor <= 50; cursor++) {
            if(memory[cursor + 1919] <= 0 || counters[0][17] == cursor || memory[cursor + 1414] < 12) {
                continue;
            }
            probeHigh = (memory[cursor + 1717] > memory[cursor + 1616] ? memory[cursor + 1717] : memory[cursor + 1616]);
            // Insert the unit into the sorted top-three rows
            for(counter = (allowHostiles && changedFlag ? 1 : 0) + 1; counter < 4; ) {
                // The strict comparison keeps the earlier unit on ties. When hostiles are allowed,
                // the first unit marked 57 takes the row whatever its key.
                if(zoneTable[counter][1] < probeHigh || allowHostiles && !changedFlag && memory[cursor + 6464] == 57) {
                    configIndex = 3;
                    while(configIndex > counter) {
                        zoneTable[configIndex][0] = zoneTable[configIndex - 1][0];
                        zoneTable[configIndex][1] = zoneTable[configIndex - 1][1];
                        configIndex--;
                    }
                    zoneTable[counter][0] = (byte) cursor;
                    zoneTable[counter][1] = (byte) probeHigh;
                    if(allowHostiles && !changedFlag && memory[cursor + 6464] == 57) {
                        changedFlag = true;
                    }
                    break;
                }
                counter++;
            }

        }

        // patchPartyMember reuses the counter field, so this loop counts with rowCount. It stops
        // at the first empty row. memory[8933] then holds the filled rows plus row 0, which gives
        // 3 when two candidates were found.
        for(rowCount = 1; rowCount < 4 && zoneTable[rowCount][0] != 0; rowCount++) {
            patchPartyMember(zoneTable[rowCount][0], rowCount);
            if(rowCount == 1 && allowHostiles) {
                memory[zoneTable[rowCount][0] + 6464] = 57;
            }
        }

        memory[8933] = rowCount;
    }

    private boolean followPath() {
        if(memory[unitIndex + 202] == 0 && memory[unitIndex + 303] == 0 && memory[unitIndex + 1313] != -1) {
            try {
                // The step to the next path cell is looked up in a 3 by 3 table at (dx + 1) * 3 +
                // (dy + 1). Any exception while reading it resets the search, and the call reports
                // it as handled.
                memory[unitIndex + 606] = lookup[offsets[4] + (unitPaths[0][unitIndex][memory[unitIndex + 707]] - memory[unitIndex + 0] + 1) * 3 + unitPaths[1][unitIndex][memory[unitIndex + 707]] - memory[unitIndex + 101] + 1];
            } catch(Exception e) {
                decideTarget();
                memory[unitIndex + 808] = 0;
                return true;
            }
            if(cellGrid[unitPaths[1][unitIndex][memory[unitIndex + 707]]][unitPaths[0][unitIndex][memory[unitIndex + 707]]] != 0 &&
                    cellPassable(unitPaths[0][unitIndex][memory[unitIndex + 707]], unitPaths[1][unitIndex][memory[unitIndex + 707]], 0) != 0) {
                if(!this.actedThisTurn && bestPriority > 1) {

                    if(memory[unitIndex + 2828] == 0 || memory[unitIndex + 2828] == 3) {
                        memory[unitIndex + 2828]++;
                    }

                    if(memory[unitIndex + 6161] == 1) {
                        memory[unitIndex + 6161] = 0;
                    }
                }

                repathOrGiveUp();
                return true;
            } else if(cellGrid[unitPaths[1][unitIndex][memory[unitIndex + 707]]][unitPaths[0][unitIndex][memory[unitIndex + 707]]] > side * 50 && cellGrid[unitPaths[1][unitIndex][memory[unitIndex + 707]]][unitPaths[0][unitIndex][memory[unitIndex + 707]]] <= (1 + side) * 50) {
                swapUnit(cellGrid[unitPaths[1][unitIndex][memory[unitIndex + 707]]][unitPaths[0][unitIndex][memory[unitIndex + 707]]]);
            } else {
                memory[unitIndex + 4848] = 0;
            }

            if(swapOutcome == 0) {
                int
                    changeX = lookup[offsets[1] + 0 + memory[unitIndex + 606]],
                    changeY = lookup[offsets[1] + 8 + memory[unitIndex + 606]];
                attempts2 = memory[unitIndex + 0] + changeX;
                cellY = memory[unitIndex + 101] + changeY;

                if(cellGrid[cellY][attempts2] != 0) {
                    memory[unitIndex + 4545] = (byte) -cellGrid[cellY][attempts2];
                }

                // If swapOutcome is 0, the next cell is reserved with Byte.MIN_VALUE. Its former
                // occupant is kept, negated, in field 4545.
                cellGrid[cellY][attempts2] = Byte.MIN_VALUE;
            }

            if((memory[unitIndex + 2929] & 0xff) <= 7 && swapOutcome < 2) {
                memory[unitIndex + 707]++;
            }
        }

        return false;
    }

    private boolean canEnterCell(byte targetI) {
        boolean result = true;
        if(targetI != memory[unitIndex + 4747] || memory[unitIndex + 2828] == 10 || memory[unitIndex + 2828] == 15 || memory[unitIndex + 2828] == 12 || memory[unitIndex + 2828] == 16 || memory[unitIndex + 2828] == 13) {
            if(!(memory[unitIndex + 2828] < 10 || memory[unitIndex + 2828] > 16 || targetI > -61 || targetI < -110)) {
                // targetI runs from -61 to -110 for entries 0 to 49, so 9772 - targetI lands on
                // the active flag at 9833 + countI. In the same way, 9822 and 9872 reach the
                // fields at 9883 and 9933.
                byte j = lookup[offsets[16] + lookup[offsets[17] + 3] + memory[9772 - targetI]];
                // The result stays true only when both the mode and j are 12 or 16 and field 9883
                // is positive, or when field 9933 is positive and j equals the mode.
                if((memory[unitIndex + 2828] != 12 && memory[unitIndex + 2828] != 16 || j != 12 && j != 16 || memory[9822 - targetI] <= 0) && (memory[9872 - targetI] <= 0 || j != memory[unitIndex + 2828])) {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    private boolean groupHasRoom(int attackerUnitIndex) {
        boolean result;

        if(!buildingAcceptsUnit(attackerUnitIndex)) {
            chooseIdleAction();
            return false;
        }
        // The table row comes from field 9115 when field 8627 is 0. Otherwise it is row 19, the
        // one at 494.
        buildingCapacity = (memory[attackerUnitIndex + 8627] == 0 ?
            lookup[offsets[138] + (memory[attackerUnitIndex + 9115] - 1) * 26 + memory[attackerUnitIndex + 8749]] :
            lookup[offsets[138] + 494 + memory[attackerUnitIndex + 8749]]);
        if((lookup[offsets[138] + 156 + memory[attackerUnitIndex + 8749]] > -1 ||
                memory[attackerUnitIndex + 8627] != 0) &&
                memory[attackerUnitIndex + 8810] > 0 &&
                memory[attackerUnitIndex + 8810] != unitIndex &&
                (cellGrid[memory[memory[attackerUnitIndex + 8810] + 101]][memory[memory[attackerUnitIndex + 8810] + 0]] == memory[attackerUnitIndex + 8810] ||
                memory[memory[attackerUnitIndex + 8810] + 4444] != attackerUnitIndex)) {
            buildingCapacity--;
        }
        if(memory[unitIndex + 2828] == 51) {
            result = memory[attackerUnitIndex + 8810] >= 1 &&
                memory[memory[attackerUnitIndex + 8810] + 2828] == 57 &&
                memory[memory[attackerUnitIndex + 8810] + 1313] >= 1 &&
                memory[attackerUnitIndex + 8932] == 1 &&
                memory[attackerUnitIndex + 9237] == 0 ? true : false;
        } else {
            if(buildingCapacity > memory[attackerUnitIndex + 8932]) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    private void pickClosestDetourPoint(int attackerUnitIndex) {
        int sideIndex = 2;
        distanceTo(buildQueue[0][0][counter2], buildQueue[0][1][counter2], attackerUnitIndex);
        bestDistance = (targetPointX - buildQueue[0][0][counter2]) * (targetPointX - buildQueue[0][0][counter2])
                + (targetPointY - buildQueue[0][1][counter2]) * (targetPointY - buildQueue[0][1][counter2]);
        // lastIndex stays -1 when no point beats the first distance.
        lastIndex = -1;
        if(bestDistance > threshold) {
            if(targetsX[targetKinds[1]] > targetsX[targetKinds[2]]) {
                sideIndex = 1;
            }
            detourScanCount = targetsX[targetKinds[sideIndex]] * 2;
            // Alternate between both point lists, keeping the closest point found
            for(loopIndex = 0; loopIndex < detourScanCount; loopIndex++) {
                if(targetsX[targetKinds[(loopIndex & 1) + 1]] > loopIndex >> 1) {
                    altSpan = (targetPointX - routeSteps[targetKinds[(loopIndex & 1) + 1]][0][loopIndex >> 1])
                            * (targetPointX - routeSteps[targetKinds[(loopIndex & 1) + 1]][0][loopIndex >> 1]) + (targetPointY
                            - routeSteps[targetKinds[(loopIndex & 1) + 1]][1][loopIndex >> 1])
                            * (targetPointY - routeSteps[targetKinds[(loopIndex & 1) + 1]][1][loopIndex >> 1]);
                    if(altSpan < bestDistance) {
                        bestDistance = altSpan;
                        lastIndex = loopIndex;
                        if(distanceTo(routeSteps[targetKinds[(loopIndex & 1) + 1]][0][loopIndex >> 1],
                                routeSteps[targetKinds[(loopIndex & 1) + 1]][1][loopIndex >> 1], attackerUnitIndex) / 10 <= threshold) {
                            return;
                        }
                    }
                }
            }
        }
    }

    private void dissolvePair(int index, int priority) {
        // The low seven bits of field 8282 hold the pair number plus one in bits 1 to 6, and the
        // member in bit 0. For 11 the pair is 4, and the odd bit frees the member in pairSlots[0].
        // A result below 0 means the unit is in no pair.
        candidateCell = ((memory[index + 8282] & 0x7f) >> 1) - 1;
        if(candidateCell >= 0) {
            if(priority <= 0 || pairSlots[4][candidateCell] == 3) {
                pairSlots[4][candidateCell] = 0;
                resetPairMember(pairSlots[((memory[index + 8282] + 1) & 1) + 0][candidateCell]);
                if(priority < 0) {
                    resetPairMember(index);
                }
                if(memory[index + 3535] == 15) {
                    memory[index + 3636] = 0;
                }
                // Both members keep only bit 7, so each drops out of the pair but keeps its high
                // flag.
                memory[pairSlots[0][candidateCell] + 8282] = (byte) (memory[pairSlots[0][candidateCell] + 8282] & -128);
                memory[pairSlots[1][candidateCell] + 8282] = (byte) (memory[pairSlots[1][candidateCell] + 8282] & -128);
                if(memory[pairSlots[5][candidateCell] + 9237] < 3) {
                    memory[pairSlots[5][candidateCell] + 9237] = 0;
                }
            }
        }
    }

    /**
     * A row is 96 bits kept in three int words, word w holding cells 32w to 32w+31. The mask is
     * shifted left into the word that holds cellX and shifted right into each later word the span
     * reaches. For cellX 30 and state 5, word 0 gets the mask shifted left by 30 and word 1 gets
     * it shifted right by 2.
     */
    private void setBits(int cellX, int tileY, int state) {
        // Spread the mask over the three 32-bit words of the row
        for(totalI = 0; totalI < 3; totalI++) {
            totalJ = 0;
            if(cellX >= totalI << 5) {
                // Addition binds tighter than shift, so this bound is (totalI + 1) << 5, the first
                // cell of the next word.
                if(cellX < totalI + 1 << 5) {
                    totalJ = maskTable[state] << cellX - (totalI << 5);
                }
            } else if(cellX + state >= totalI << 5) {
                totalJ = maskTable[state] >> (totalI << 5) - cellX;
            }
            if(totalJ != 0) {
                world.animIndexes[scoreDelta][totalI][tileY] |= totalJ;
            }
        }
    }

    /**
     * Packs the base score in the low bits and the headroom up to the cap, passed through clamp
     * with 0 and 7, from bit 4 up. Base 3 with cap 9 gives 3 + (6 << 4) = 99.
     */
    final byte groupOccupancyByte(int targetUnitIndex) {
        byte baseScore = memory[targetUnitIndex + 8932], cap;
        if((lookup[offsets[138] + 156 + memory[targetUnitIndex + 8749]] <= -1 && memory[targetUnitIndex + 8627] == 0) || memory[targetUnitIndex + 8810] <= 0) {
        } else {
            // The base rises by one unless the linked unit points back to this one and its field
            // 4646 is not negative.
            baseScore = memory[memory[targetUnitIndex + 8810] + 4646] >= 0 &&
                memory[memory[targetUnitIndex + 8810] + 4444] == targetUnitIndex ?
                baseScore :
                (byte) (baseScore + 1);
        }
        cap = memory[targetUnitIndex + 8627] == 0 ?
            (memory[targetUnitIndex + 8749] != 3 ? lookup[offsets[138] + (memory[targetUnitIndex + 9115] - 1) * 26 + memory[targetUnitIndex + 8749]] : 1) :
            lookup[offsets[138] + 494 + memory[targetUnitIndex + 8749]];

        return (byte) (baseScore + (clamp(cap - baseScore, 0, 7) << 4));
    }

    /*
     * Entity fields live in memory at a fixed base plus the entity id. In cellGrid, units 1..100
     * appear as positive ids, with side s owning s*50+1..(s+1)*50, and structures 1..60 appear
     * negated, with side s owning s*30+1..(s+1)*30. Loop counters are fields, so a callee inside a
     * loop must not reuse that loop's field.
     */

    final void initialize() {
        phase = 0;
        coolDown = 0;
        bombCount = 0;
        flagB = 0;
        edgeByte = 0;
        scoreDelta = 1;
        quietTurns = 50;
        world.renderer.clearState();
        scriptSideMask = (byte)(world.level == 2 ? 3 : 0);
        attempts = -1;
        lastCheck = -1;
        bestSlot = -1;
        // (byte)128 is -128, so on levels 2 and 4 advanceCount starts at the byte minimum.
        advanceCount  = (byte)((world.level == 2 || world.level == 4) ? 128 : 0);
        alert = rebuildSite = -1;
        for (counter2 = 0; counter2 < 3; counter2++) {
            world.counts[counter2] = 0;
        }
        for (counter2 = 0; counter2 < 10; counter2++) {
            pairSlots[4][counter2] = 0;
        }
        for (counter2 = 0; counter2 < 6; counter2++) {
            resourceGoals[counter2] = -1;
        }
        for (counter2 = 0; counter2 < 10; counter2++) {
            edgeGrid[0][counter2] = 0;
        }
        for (counter2 = 0; counter2 < 20; counter2++) {
            activeSlots[0][counter2] = 0;
        }
        // Reset the order table to the identity
        for (counter2 = 0; counter2 < 50; counter2++) {
            altBuf[counter2] = (byte)counter2;
        }
        refreshCounts();
        // Four entries per level, e.g. level 2 starts at offsets[219] + 8.
        bufferBase = offsets[219] + world.level * 4;
    }

    final void queueAdvice(byte actionType, int x, int y) {
        if (x > 50) return;

        // Runs only if the level meets the action's minimum from the table and the action's
        // cooldown slot is idle (negative, -1 after initialize). Actions can share a slot through
        // the table.
        if (world.level >= lookup[offsets[293] + actionType] &&
            resourceGoals[lookup[offsets[292] + actionType]] < 0) {
            // The slot is claimed even when the action below is not forwarded.
            resourceGoals[lookup[offsets[292] + actionType]] = 0;
            // Actions 4 and 5 go out only when (bestX, bestRow) lies outside the visible box.
            // Other actions go out only while quietTurns is at least 50.
            if ((actionType != 4 && actionType != 5 && quietTurns >= 50) || ((actionType == 4 || actionType == 5) && (bestX < world.scrollX || bestX >= world.scrollX + world.boxWidth || bestRow < world.scrollY || bestRow >= world.scrollY + world.boxHeight)))
                world.startAction(actionType, (byte) x, (byte) y);
        }
    }

    final void releasePairAtBuilding(int candidateId) {
        // Entries whose 9237 value is below 1 hold no pair slot to release.
        if (memory[candidateId+9237] < 1)
            return;
        for (limitG = 0; limitG < 10; limitG++) {
            // Only the first in-use pair slot naming this id is released.
            if (pairSlots[4][limitG] != 0 && pairSlots[5][limitG] == candidateId) {
                dissolvePair(pairSlots[0][limitG], -1);
                return;
            }
        }
    }

    // Marks a disc of the given radius, one row span at a time
    final void markRing(int cellX, int cellK, int radius) {
        // Covers 2*radius+1 rows, e.g. radius 2 gives rows cellK-2..cellK+2. Rows above the map
        // are skipped, and the first row past the bottom ends the loop.
        for (scanPos = 0; scanPos <= radius << 1; scanPos++) {
            if (cellK - radius + scanPos >= 0) {
                if (cellK - radius + scanPos >= world.mapHeight)
                    return;
                spanWidth = lookup[offsets[54]+(lookup[offsets[55] + radius] & 0xff) + scanPos];
                // Centers each span on cellX, e.g. a width of 5 starts at cellX-2.
                setBits(cellX - (spanWidth >> 1), cellK - radius + scanPos, spanWidth);
            }
        }
    }

    final void placeUnits(int count, int idx, int row, byte targetCol, byte unitId) {
        for (counter2 = 0; counter2 < count; counter2++) {
            byte x, y;
            if (cellGrid[row][idx] != 0) {
                // With unitIndex 0, the free cell found by scanTargets is read back from unit 0's
                // destination slots. If nothing is found, whatever those slots held before is
                // used.
                unitIndex = 0;
                scanTargets(1, 127, idx, row);
                x = memory[3131];
                y = memory[3232];
            } else {
                x = (byte) idx;
                y = (byte) row;
            }
            bestDistance = world.createUnit(targetCol, x, y, (byte) 20, (byte) 0);
            // A positive createUnit result is used as the id of the placed unit.
            if (bestDistance > 0) {
                memory[bestDistance + 6565] = unitId;
                if (count >= 0 && targetCol == 1) {
                    unitIndex = bestDistance;
                    // The parity of the id picks one of two address-table entries.
                    memory[offsetTable[(bestDistance & 1) + 16] + bestDistance] = (byte) cell;
                    buyEquipment();
                    memory[bestDistance+7979] |= 0x40;
                }
            }
        }
    }

    // Marks a block of rows, each of the given width
    final void markRect(int cellX, int cellK, int width, int length) {
        for (scanPos = 0; scanPos < length; scanPos++) {
            // Rows cellK..cellK+length-1, clipped at both map edges.
            if (scanPos + cellK >= 0) {
                if (scanPos + cellK >= world.mapHeight)
                    return;
                setBits(cellX, scanPos + cellK, width);
            }
        }
    }

    // Cache frequently-used references
    final void attach(GameCanvas grid) {
        world = grid;
        cellGrid = world.tileMap;
        memory = world.stateBuffer;
        counters = world.stats;
        lookup = world.byteTable;
        offsets = world.dataOffsets;
        offsetTable = world.addressTable;
        baseOffsets = world.spriteShorts;
    }

    final boolean addSpawner(byte unitId) {
        // Takes the first free slot, with no duplicate check. Returns false when all 10 are in
        // use.
        for (countG = 0; countG < 10; countG++) {
            if (edgeGrid[0][countG] < 1) {
                edgeGrid[0][countG] = unitId;
                edgeGrid[1][countG] = 0;
                memory[unitId+9298] = 0;
                return true;
            }
        }
        return false;
    }

    final boolean chooseTarget(int filter) {
        bestScore = 1000000;
        foundTarget = false;
        boolean match = (filter == 6);
        for (otherUnit = side * 30 + 1; otherUnit <= (side + 1) * 30; otherUnit++) {
            if (memory[otherUnit + 8505] <= 0)
                continue;
            // A different type only passes as type 16 in state 6 while the mismatch allowance is set
            if (memory[otherUnit + 8749] != filter) {
                if (!match)
                    continue;
                if (memory[otherUnit + 8749] != 16 || memory[otherUnit + 9237] != 6 || memory[unitIndex + 2828] > 25)
                    continue;
            }
            // Set before the availability checks, so it means a matching entry exists even if
            // every one was then skipped.
            foundTarget = true;
            if (memory[otherUnit + 8627] != 0 && filter != 6)
                continue;
            if (lookup[offsets[138]+156 + filter] >= 0 && memory[otherUnit + 8810] < 1)
                continue;
            // Full entries are skipped, with the capacity read from a 26-wide table row chosen by
            // the entry's 9115 value, which starts at 1.
            if (memory[otherUnit + 8932] > 0 &&
                memory[otherUnit + 8932] >= lookup[offsets[138] + (memory[otherUnit + 9115] - 1) * 26 + filter] &&
                filter != 6)
                continue;
            // Score by squared distance from the unit to the target center
            limitC = (memory[otherUnit+8383] + lookup[offsets[138]+104 + memory[otherUnit+8749]] / 2 - memory[unitIndex+0]) *
                (memory[otherUnit+8383] + lookup[offsets[138]+104 + memory[otherUnit+8749]] / 2 - memory[unitIndex+0]) +
                (memory[otherUnit+8444] + lookup[offsets[138]+130 + memory[otherUnit+8749]] / 2 - memory[unitIndex+101]) *
                (memory[otherUnit+8444] + lookup[offsets[138]+130 + memory[otherUnit+8749]] / 2 - memory[unitIndex+101]);
            if (bestScore <= limitC && (!match || memory[otherUnit + 8749] != filter))
                continue;
            match = (memory[otherUnit + 8749] != filter);
            bestScore = limitC;
            bestPiece = otherUnit;
        }
        // If a target was found, clamp the destination into its area; otherwise keep the unit's own position
        if (bestScore < 1000000) {
            // Picks the footprint cell nearest the unit. For example, a unit at x 5 and a target
            // at x 10 of width 3 give 10.
            memory[unitIndex + 3131] = (byte) clamp(memory[unitIndex + 0], 
                memory[bestPiece + 8383], 
                memory[bestPiece + 8383] + lookup[offsets[138]+104 + memory[bestPiece + 8749]]-1);
            memory[unitIndex + 3232] = (byte) clamp(memory[unitIndex + 101], 
                memory[bestPiece + 8444], 
                memory[bestPiece + 8444] + lookup[offsets[138]+130 + memory[bestPiece + 8749]]-1);
            return true;
        } else {
            memory[unitIndex + 3131] = memory[unitIndex + 0];
            memory[unitIndex + 3232] = memory[unitIndex + 101];
            return false;
        }
    }

    final boolean scanTargets(int actionToEvaluate, int maxDepth, int originX, int originY) {
        byte[] offset = new byte[2];
        bestPriority = 0;
        byte oppositeSide = (byte) (side ^ 1);
        byte radius = 1;
        byte col;
        byte ringSize;
        // Square spiral around the origin: legs of 1,1,2,2,3,3... cells, turning direction every
        // ring. The origin itself is never tested. Off-map cells still advance the offset.
        for(col = 0; col < maxDepth; col = ringSize) {
            ringSize = (byte) (col + 1);
            for (byte axis = 0; axis < 2; axis++) {
                for (byte i = 0; i < ringSize; i++) {
                    offset[axis] += radius;
                    if (offset[0] + originX < 0 || offset[0] + originX >= world.mapWidth || offset[1] + originY < 0 || offset[1] + originY >= world.mapHeight)
                        continue;
                    cellType2 = cellGrid[offset[1] + originY][offset[0] + originX];
                    // Distance and direction of this offset, from a 25x25 table centered on the origin
                    if (maxDepth < 24) {
                        cellDistance = (byte) (lookup[offsets[53] + (offset[1] + 12) * 25 + 12 + offset[0]] / 10);
                        // Each entry is distance*10 + a direction digit, and the digit is turned
                        // by 4. For example, 37 gives distance 3 and direction (7+4)&7 = 3.
                        dirIndex = (byte)((lookup[offsets[53] + (offset[1] + 12) * 25 + 12 + offset[0]] % 10 + 4) & 7);
                    }
                    if (actionToEvaluate <= 4) {
                        if (actionToEvaluate == 3) {
                            // Needs two side-by-side cells, each empty or held by this pair. The
                            // partner's destination is set only while its 2828 value is 109.
                            if ((cellType2 != 0 && cellType2 != pairSlots[0][candidateCell] && cellType2 != pairSlots[1][candidateCell]) || offset[0] + originX >= world.mapWidth - 1)
                                continue;
                            cellType2 = cellGrid[offset[1] + originY][offset[0] + originX + 1];
                            if (cellType2 != 0 && cellType2 != pairSlots[0][candidateCell] && cellType2 != pairSlots[1][candidateCell])
                                continue;
                            cellType2 = pairSlots[(1 - (memory[unitIndex+8282] & 1))][candidateCell];
                            if (memory[cellType2+2828] == 109) {
                                memory[cellType2+3131] = (byte) (offset[0] + originX + 1 - (memory[unitIndex+8282] & 1));
                                memory[cellType2+3232] = (byte) (offset[1] + originY);
                            }
                        } else if (!(actionToEvaluate == 2 ? cellType2 == 0 : (actionToEvaluate == 1 ? cellType2 == 0 : (actionToEvaluate == 4 ? (world.tileIds[offset[1] + originY][offset[0] + originX] >= 95 && world.tileIds[offset[1] + originY][offset[0] + originX] <= 114 && cellType2 == 0) : canEnterCell(cellType2))))) {
                            continue;
                        }
                        // For action 3, the unit's 8282 parity selects which of the two cells it
                        // takes.
                        memory[unitIndex + offsetTable[actionToEvaluate == 2 ? 112 : 31]] = (byte) (originX + offset[0] + (actionToEvaluate == 3 ? (memory[unitIndex+8282] & 1) : 0));
                        memory[offsetTable[actionToEvaluate == 2 ? 113 : 32] + unitIndex] = (byte) (offset[1] + originY);
                        // Actions 1-3, and any scan for unit 0, stop at the first fitting cell
                        // without a cost check.
                        if (actionToEvaluate >= 1 && actionToEvaluate <= 3 || unitIndex == 0)
                            return true;
                        memory[unitIndex+4444] = -1;
                        planPathToTarget();
                        if (memory[unitIndex+808] > 0 || distanceTo(memory[unitIndex+0], memory[unitIndex+101], 0) / 10 <= threshold) {
                            if (memory[unitIndex+6161] > 0 || memory[unitIndex+2828] == 10 || memory[unitIndex+2828] == 13 || memory[unitIndex+2828] == 15) {
                                memory[unitIndex+6262] = memory[unitIndex+3131];
                                memory[unitIndex+6363] = memory[unitIndex+3232];
                            }
                            issueMove(2);
                            return true;
                        }
                    } else if (actionToEvaluate == 6) {
                        if (cellDistance <= 3) {
                            if (-cellType2 > 0 && -cellType2 <= 30 && memory[unitIndex+9601] == 0) {
                                if (memory[-cellType2+8505] > 0 && memory[-cellType2+8932] != 0) {
                                    setCreatureTarget(offset[0] + originX, offset[1] + originY, cellType2, 50);
                                }
                            } else if (cellType2 > 0 && cellType2 <= 100 && memory[cellType2+1919] > 0 && (memory[unitIndex + 9601] <= 0 || cellType2 > 50)) {
                                setCreatureTarget(offset[0] + originX, offset[1] + originY, cellType2, 50);
                                // A side-1 unit ends the scan at once.
                                if (cellType2 > 50)
                                    return true;
                            }
                        }
                    } else if (actionToEvaluate == 7) {
                        if (cellType2 > oppositeSide * 50 && cellType2 <= (oppositeSide + 1) * 50) {
                            if (memory[cellType2+1919] > 0 &&
                                ((memory[unitIndex+7979] & 2) > 0 && (10 - memory[unitIndex+7575]) / 3 + 1 + memory[cellType2+7575] / (memory[unitIndex+7575] - 3) >= cellDistance || (memory[unitIndex+7979] & 2) == 0 && memory[cellType2+4949] >= cellDistance)) {
                                // A hit clears bit 0 of the unit's 7979 flags.
                                memory[unitIndex+7979] &= 0xfe;
                                return true;
                            }
                        } else if (-cellType2 > oppositeSide * 30 && -cellType2 <= (oppositeSide + 1) * 30) {
                            if (memory[-cellType2+8505] > 0 && memory[-cellType2+8932] != 0 && offset[0] + originX == memory[-cellType2+8383] + lookup[offsets[138]+104 + memory[-cellType2+8749]] / 2 && offset[1] + originY == memory[-cellType2+8444] + lookup[offsets[138]+130 + memory[-cellType2+8749]] / 2 &&
                                ((memory[unitIndex+7979] & 2) > 0 && (10 - memory[unitIndex+7575]) / 3 + 1 + (memory[-cellType2+8688] >> 4) / (memory[unitIndex+7575] - 3) >= cellDistance || (memory[unitIndex+7979] & 2) == 0 && (memory[-cellType2+8688] & 0xf) >= cellDistance)) {
                                memory[unitIndex+7979] &= 0xfe;
                                return true;
                            }
                        } else if (-cellType2 >= (side ^ 1) * 6 + 111 && -cellType2 < (side ^ 1) * 6 + 111 + 3 && memory[unitIndex + 7575] >= 6 && cellDistance <= memory[unitIndex + 7575] - 4) {
                            // Side 0 adds 3 and side 1 subtracts 3, so both move the opponent's
                            // markers into -114..-116. For example, -117 becomes -114 and -111
                            // becomes -114.
                            cellGrid[offset[1] + originY][offset[0] + originX] += 3 - side * 6;
                            world.markArea(offset[0] + originX, offset[1] + originY, 1, 1);
                            if (side == 0) advanceCount--;
                        }
                    } else if (actionToEvaluate >= 8) {
                        if (cellType2 >= (actionToEvaluate == 9 ? 51 : 1) && cellType2 <= (actionToEvaluate == 9 ? 100 : 50) && memory[cellType2+1919] > 0 && memory[cellType2+1414] >= 12) {
                            // cursor is only advanced here, so the caller sets its start.
                            world.effectBuffer[cursor+6] = cellType2;
                            cursor++;
                        }
                    }
                }
            }
            radius *= -1;
        }
        return false;
    }

    final byte pickMode(int candidateId) {
        int bestStat = 0;
        // Below 12 always gives mode 6. Otherwise 5, 1, 7 or 0. Every mode except 7 and 0 clears
        // 7777.
        if (memory[candidateId+1414] >= 12) {
            if ((memory[candidateId+7979] & 2) > 0 && (memory[candidateId+7777] == 0 || memory[candidateId+3535] != 0 || memory[candidateId+6565] == 1)) {
                bestStat = 5;
                memory[candidateId+7777] = 0;
            } else if (memory[candidateId+3535] != 0 || memory[candidateId+6565] == 1) {
                bestStat = 1;
                memory[candidateId+7777] = 0;
            } else if (memory[candidateId+7777] > 0) {
                bestStat = 7;
            }
        } else {
            bestStat = 6;
            memory[candidateId+7777] = 0;
        }
        return (byte) bestStat;
    }

    final void markThreats() {
        for (unitIndex = 1; unitIndex <= 50; unitIndex++) {
            // Uses the unitIndex field, so the caller's current unit is overwritten.
            if (!world.defenceFlagPlaced && (lookup[offsets[100]+lookup[offsets[41] + memory[unitIndex+2828]]] + lookup[offsets[100]+lookup[offsets[41] + memory[unitIndex+6464]]] <= 1 || memory[unitIndex+6565] == 9 || memory[unitIndex+1717] <= 4 && memory[unitIndex+1616] <= 4 && memory[unitIndex+7575] <= 4))
                continue;
            // Sets bits 0x20 and 0x40. clearHunts clears them again with mask 0x9f.
            if (!world.attackFlagPlaced || (memory[unitIndex+7979] & 0x40) == 0) memory[unitIndex+7979] |= 0x60;
        }
    }

    final void leaveHome(int candidateId) {
        byte bombId = memory[candidateId+3434];
        if (bombId > 0) {
            // Which counter drops depends on whether the bomb's 8627 value is zero.
            memory[offsetTable[memory[bombId+8627] == 0 ? 90 : 97] + bombId]--;
            memory[candidateId+3434] = 0;
        }
    }

    final boolean addCapturedBuilding(byte unitId) {
        for (countG = 0; countG < 20; countG++) {
            if (activeSlots[0][countG] < 1) {
                activeSlots[0][countG] = unitId;
                activeSlots[1][countG] = 0;
                activeSlots[2][countG] = 0;
                // Copies 8810 into 9237 before releasePairAtBuilding runs, because releasePairAtBuilding tests
                // 9237.
                memory[unitId+9237] = memory[unitId+8810];
                memory[unitId+8810] = 0;
                memory[unitId+9298] = 0;
                if (memory[unitId+8749] == 2)
                    releasePairAtBuilding(unitId);
                return true;
            }
        }
        return false;
    }

    final void clearHunts() {
        for (unitIndex = 1; unitIndex <= 50; unitIndex++) {
            memory[unitIndex+7979] = (byte)(memory[unitIndex+7979] & 0x9f);
            if (memory[unitIndex+1919] > 0 && memory[unitIndex+2828] == 69 && memory[unitIndex+6161] == 0)
                resetGoalToPosition(unitIndex, false);
        }
    }

    final void removeSpawner(int unitId) {
        for (countG = 0; countG < 10; countG++) {
            // Clears every slot holding the id, since addSpawner allows duplicates.
            if (edgeGrid[0][countG] == unitId)
                edgeGrid[0][countG] = 0;
        }
    }

    final void rebuildVisibility() {
        // Only layer 1 is cleared. Layer 0 keeps earlier marks and gains this pass by OR.
        for (int channel = 0; channel < 3; channel++) {
            for (int pos = 0; pos < 96; pos++)
                world.animIndexes[1][channel][pos] = 0;
        }

        for (int slot = 1; slot <= 50; slot++) {
            if (memory[slot+1919] != 0)
                markRing(memory[slot+0], memory[slot+101], memory[slot+4949]);
        }

        for (int slot = 51; slot <= 100; slot++) {
            if (memory[slot+1919] != 0 && memory[slot+2929] >= 23 && memory[slot+2929] <= 36 && memory[slot+2828] <= 9 && memory[slot+2828] != 2 && memory[slot+2828] != 7)
                markRing(memory[slot+0], memory[slot+101], 0);
        }

        for (int slot = 1; slot <= 30; slot++) {
            if (memory[slot+8505] != 0) {
                // Types 12 and up mark their whole rectangle. Smaller types mark a disc around
                // their center, with the radius taken from the low nibble of 8688.
                if (memory[slot+8749] >= 12)
                    markRect(memory[slot+8383], memory[slot+8444],
                        lookup[offsets[138]+104 + memory[slot+8749]],
                        lookup[offsets[138]+130 + memory[slot+8749]]);
                else
                    markRing(memory[slot+8383] + lookup[offsets[138]+104 + memory[slot+8749]] / 2,
                        memory[slot+8444] + lookup[offsets[138]+130 + memory[slot+8749]] / 2,
                        memory[slot+8688] & 0xf);
            }
        }

        for (int channel = 0; channel < 3; channel++) {
            for (int pos = 0; pos < 96; pos++)
                world.animIndexes[0][channel][pos] |= world.animIndexes[1][channel][pos];
        }
    }

	/**
	 * Run turn base fight loop.
	 */
	final void runTurns() {
		// Any exception ends the round silently, skipping tickCooldowns, the progress step and the
		// clamp.
		try {
			tickWorld();
			side = 0;
			while (side < 2) {
				if (side == 1)
					sideAiTick();
				assignJobs(0);
				// A negative counter is never incremented. Reaching the limit sets it to -1, which
				// stops it for good.
				if (counters[side][18] >= 0)
					counters[side][18]++;
				int limit;
				if (side == 0)
					limit = 750;
				else
					limit = lookup[offsets[world.flagKind + 273] + world.level] * 50;
				if (counters[side][18] >= limit)
					counters[side][18] = -1;
				// Side 0 owns cells 1..50, side 1 cells 51..100.
				for (unitIndex = side * 50 + 1; unitIndex <= (side + 1) * 50; unitIndex++) {
					if (memory[1919 + unitIndex] == 0 || unitTimers())
						continue;
					if (memory[4545 + unitIndex] > -111 || memory[4545 + unitIndex] < -122) {
						resolvePendingOrder();
						if (memory[7575 + unitIndex] > 3 && watchThreats())
							continue;
						// unitIndex & 7 is 0..7 while the remainder runs 0..14, so unit 9 scans at
						// turns 1, 16, 31 and remainders 8..14 trigger nobody.
						if (world.focusPosition % 15 == (unitIndex & 7) && side == 0 && memory[1414 + unitIndex] >= 12)
							pickIdleAction();
						if (tryActions())
							continue;
					}
					actionTick();
					actedThisTurn = true;
					if (memory[5050 + unitIndex] == 0 && memory[1414 + unitIndex] >= 12 && memory[2828 + unitIndex] != 50 && memory[2828 + unitIndex] != 105) {
						// the cell may fight only when none of these conditions holds
						active = !(memory[6161 + unitIndex] != 0 && (scriptSideMask & (side + 1)) == 0 &&
								(memory[6161 + unitIndex] != 1 || memory[808 + unitIndex] > memory[707 + unitIndex] || cellType / 10 <= threshold || (memory[2929 + unitIndex] & 255) <= 7)
								|| cellGrid[memory[101 + unitIndex]][memory[0 + unitIndex]] != unitIndex &&
								(lookup[offsets[41] + memory[2828 + unitIndex]] != 16 || lookup[offsets[18] + memory[6565 + unitIndex]] <= 0)
								|| (memory[7979 + unitIndex] & 2) != 0
								|| memory[2828 + unitIndex] <= 9 && (lookup[offsets[27] + memory[2828 + unitIndex]] & 4) != 0);
						// Cells outside this branch leave actedThisTurn set to true.
						actedThisTurn = false;
						findBestTarget();
					}
					moveTick();
					if (memory[5959 + unitIndex] > 0) {
						projectileStep();
					}
				}
				spawnFromHome();
				side++;
			}
			tickCooldowns();

			// Capped at 50; upgrades and the menu state test for 50.
			if (quietTurns < 50) quietTurns++;
			for (unitIndex = 1; unitIndex <= 4; unitIndex++) {
				if (counters[0][unitIndex] > 999)
					counters[0][unitIndex] = 999;
			}
		} catch (Exception e) {
		}
	}

	final void disbandParty() {
		memory[8933] = ammoCount;
		// Rows are written last to first, so where two rows hit the same address, row 0 wins.
		for (row = rowCount - 1; row >= 0; row--) {
			for (col = 1; col < 8; col++) {
				memory[offsetTable[lookup[offsets[186] + col]] + zoneTable[row][0]] = zoneTable[row][col];
			}
		}
		memory[8994] = (byte) (ammoCount > 0 ? counters[0][17] : 0);
	}

	final void processBuildings() {
		if (world.focusPosition % 10 == 0)
			buildBuckets();
		try {
			beginBuildingPass();
			side = 0;
			while (side < 2) {
				// Side 0 owns slots 1..30, side 1 slots 31..60.
				unitIndex = side * 30 + 1;
				while (unitIndex <= (side + 1) * 30) {
					if (memory[8505 + unitIndex] != 0) {
						cellType = memory[8749 + unitIndex];
						if ((world.focusPosition & 15) == 0) {
							memory[9054 + unitIndex] &= 127;
						}
						if ((cellType >= 12 || cellType == 4 || cellType == 2 || memory[8627 + unitIndex] != 0)) {
							genderBits = 0;
							slot = 0;
							if (cellType >= 12) {
								while (slot < 10 && edgeGrid[0][slot] != unitIndex)
									slot++;
							}
							if (memory[8627 + unitIndex] != 0) {
								while (slot < 20 && activeSlots[0][slot] != unitIndex)
									slot++;
							}
							if (memory[8627 + unitIndex] != 0 && ((activeSlots[2][slot] > 0 && activeSlots[1][slot] >= activeSlots[2][slot] && memory[8627 + unitIndex] == 1)
									|| (memory[8627 + unitIndex] == 2 && memory[8505 + unitIndex] >= memory[8566 + unitIndex]) || (memory[9054 + unitIndex] & 1) != 0)) {
								world.detachChain(unitIndex, true);
								restoreBuilding();
							} else {
								unitCount = 0;
								processMembers();
								if ((world.focusPosition & 255) == unitIndex) {
									countMembers();
								}
								if (cellType == 2 && slot > 0) {
									if (memory[1313 + slot] == 2 && genderBits != 3)
										memory[1313 + slot] = 1;
									if (memory[1313 + slot] == 1 && genderBits == 3)
										memory[1313 + slot] = 2;
								}
								if (cellType >= 12 && memory[8505 + unitIndex] >= lookup[offsets[138] + 182 + memory[9237 + unitIndex]] && memory[8932 + unitIndex] == 0) {
									world.spawnUnit((byte) side, memory[9237 + unitIndex], memory[8383 + unitIndex], memory[8444 + unitIndex], 1, true, unitIndex);
									world.addCostEntry(unitIndex, 0);
									memory[9237 + unitIndex] = 0;
									edgeGrid[0][slot] = 0;
								}
								// Each cell shifts once per 16 turns, spread by its low four bits.
								if ((cellType >= 12 || memory[8627 + unitIndex] != 0) && (world.focusPosition & 15) == (unitIndex & 15)) {
									recruitWorkers();
								}
							}
						}
					}
					unitIndex++;
				}
				side++;
			}
		} catch (Exception e) {
		}
	}

	final void updateCreatures() {
		try {
			if (lookup[offsets[202] + world.level] > 0 && world.focusPosition
					% (40 * lookup[offsets[204] + world.level]) == 10
					&& (world.level != 4 || world.focusPosition > 5000)) {
				if (world.counts[side = world.randomBelow(0xffffff, lookup[offsets[202] + world.level])] >=
				lookup[offsets[205] + world.level]) {
					side = 0;
					// When the random pick is full, the first non-full index is taken. If all are
					// full, side ends equal to the count and no wave spawns.
					for (; side < lookup[offsets[202] + world.level]
								&& world.counts[side] >= lookup[offsets[205] + world.level]; side++)
						;
				}
				if (side < lookup[offsets[202] + world.level]) {
					unitIndex = world.randomBelow(0xffffff, 100);
					index = 0;
					// index counts thresholds passed and stops at 3.
					while (index < 3 && unitIndex >= lookup[offsets[185] + (lookup[offsets[201] + world.level] + side) * 3 + index]) {
						index++;
					}
					unitIndex = 0;
					scanTargets(1, 10, lookup[offsets[199] + lookup[offsets[201] + world.level] + side],
							lookup[offsets[200] + lookup[offsets[201] + world.level] + side]);
					world.addObject(index, memory[3131], memory[3232], side);
					if (world.level == 4 && world.counts[0] > 1
							&& world.randomBelow(0xffffff, 10) < world.counts[0]) {
						unitIndex = 0;
						while (unitIndex < 22) {
							if (memory[9469 + unitIndex] == 0)
								memory[9469 + unitIndex] = 2;
							unitIndex++;
						}
						world.counts[0] = 0;

					}
				}
			}

			unitIndex = 0;
			while (unitIndex < 22) {
				if (memory[9513 + unitIndex] > 0) {
					creatureTick();
					creatureStep();
				}

				unitIndex++;
			}
		} catch (Exception e) {
		}
	}

	final void updateWorld() {
		countI = 0;
		while (countI < 50) {
			if (memory[9833 + countI] != 0) {
				// Every 128 turns type 6 loses one, down to 0. Every 512 turns other types except
				// 7 gain one, up to their table maximum. Turn 512k+1 also matches the 128 mask, so
				// type 6 never gains.
				if ((world.focusPosition & 127) == 1 && memory[9833 + countI] == 6) {
					if (memory[9883 + countI] > 0) {
						memory[9883 + countI]--;
					}
				} else if ((world.focusPosition & 511) == 1 
							&& memory[9833 + countI] != 7 && memory[9883 + countI] < lookup[offsets[110] + memory[9833 + countI]]) {
					memory[9883 + countI]++;
				}

				if ((world.focusPosition & 7) == (countI & 7)) {
					updateResourceBlock();
				}

				index = 0;
				while (index <= 3) {
					// Takes the first of four thresholds the value is at or below; with maximum 20
					// and factor 5 the threshold is 10. If none holds, the level keeps its old
					// value. Redraw is requested only on change.
					if (memory[9883 + countI] <= (lookup[offsets[110] + memory[9833 + countI]] * lookup[offsets[85] + index]) / 10) {
						if (memory[9933 + countI] != index) {
							world.markArea(memory[9733 + countI], memory[9783 + countI], 1, 1);
						}
						memory[9933 + countI] = (byte) index;
						break;
					}
					index++;
				}
			}
			countI++;
		}

		if (!isFinished() && (world.level == 4 ? 
				!scriptedEventLevel4() : !scriptedEventStep())) {
			checkVictoryTimers();
			runTutorialEvents();
			if (world.level <= 4) {
				unitIndex = lookup[offsets[302] + world.level] + nUpgrades;
				if (quietTurns >= 50 && unitIndex < lookup[offsets[302] + world.level + 1] 
						&& world.focusPosition >= lookup[offsets[299] + unitIndex] * 100) {
					// Steps by two when the next upgrade's time has also passed, so one pass can
					// catch up two entries.
					nUpgrades += (world.focusPosition >= lookup[offsets[299] + unitIndex + 1] * 100 ? 2 : 1);
					refreshCounts();
					fillCastList(0, 0, 3);
					world.advanceScene(lookup[offsets[301] + unitIndex]);
				}
			}
		}
	}

	final void refreshCounts() {
		index = 0;
		while (index < 12) {
			// Difficulty below 4 reads the first block of 12, difficulty 4 the second, above 4 the
			// third.
			world.maxCounts[index] = lookup[(world.level < 4 ? 0
					: world.level == 4 ? 12 : 24) + offsets[113] + index];
			index++;
		}
		if (world.level <= 4) {
			index = lookup[offsets[302] + world.level];
			while ((index < lookup[offsets[302] + world.level + 1])
					&& world.focusPosition >= 100 * lookup[offsets[299] + index]) {
				world.maxCounts[lookup[offsets[300] + index]]++;
				index++;
			}
		}
	}

	final void updateMenuState() {
		if (world.actionTaken == 1 && quietTurns < 50) {
			world.levelIndex = 2;
		} else if (!world.defenceFlagPlaced && !world.attackFlagPlaced && (attempts < 0
				|| attempts != lookup[offsets[236] + lookup[offsets[238] + world.level] + delay] - 1)
				|| world.actionTaken != 1) {
			world.levelIndex = 0;
		} else {
			world.levelIndex = 1;
		}
	}

	final void clearBoard() {
		counter = 1;
		while (counter <= 60) {
			world.destroyBuilding(counter, false);
			counter++;
		}
		for (counter = 1; counter <= 100; counter++) {
			if (memory[1919 + counter] != 0) {
				world.removeUnit((byte) counter);
				removeUnitFromBoard(counter);
			}
		}
		for (counter = 0; counter < 22; counter++)
			removeCreature(counter);
	}

	final void clearEnemies() {
		// Only side 1's units are removed, yet all 22 cells are cleared.
		for (counter = 51; counter <= 100; counter++) {
			if (memory[1919 + counter] != 0) {
				world.removeUnit((byte) counter);
				removeUnitFromBoard(counter);
			}
		}
		for (counter = 0; counter < 22; counter++)
			removeCreature(counter);
	}

	/**
	 * Sorts the units of each kind into 6x6 grid buckets, chained through groupMembers.
	 */
	final void buildBuckets() {
		for (int kind = 0; kind < 5; ++kind)
			for (int y = 0; y < 6; ++y)
				for (int x = 0; x < 6; ++x)
					groupGrid[kind][y][x] = -1;
		for (int kind = 0; kind < 5; kind++)
			for (int id = lookup[offsets[115] + kind]; id <= lookup[offsets[116] + kind]; id++)
				if (memory[offsetTable[lookup[offsets[117] + kind]] + id] > 0 && 
					(kind > 1 || cellGrid[memory[offsetTable[lookup[offsets[118] + kind] + 1] + id]][memory[offsetTable[lookup[offsets[118] + kind]] + id]] == id
							|| memory[id + 2828] == 93 || memory[id + 2828] == 92 || memory[id + 2828] == 106)) {
					// Coordinates are divided by 16 onto the 6x6 grid, so x = 37 lands in column
					// 2. Values of 96 or more, or negative ones, fall outside the arrays.
					int gx = memory[offsetTable[lookup[offsets[118] + kind]] + id] >> 4;
					int gy = memory[offsetTable[lookup[offsets[118] + kind] + 1] + id] >> 4;
					int offset = id - lookup[offsets[115] + kind];
					// Each bucket is a list pushed at its head, so later ids come first and -1
					// ends the list. Offsets are stored as bytes.
					groupMembers[kind][offset] = groupGrid[kind][gy][gx];
					groupGrid[kind][gy][gx] = (byte) offset;
				}
	}

    private boolean updatePairState() {
        // The pair slot is kept in bits 1..6 of the unit's flag byte.
        slot = (memory[unitIndex + 8282] & 127) / 2 - 1;
        // A flag byte whose low seven bits are 0 or 1 decodes to -1, meaning no pair slot. For
        // example, 134 gives (134 & 127) / 2 - 1 = 2.
        if (slot < 0) return false;
        if (memory[unitIndex + 2828] < 109) {
            // A +1515 value of 0 gives kind 110 and a value of 1 gives kind 109.
            setAction(unitIndex, (byte) (110 - memory[unitIndex + 1515]));
            pairSlots[4][slot] = 2;
            // The unit acts only while it occupies its own grid cell. Rows are indexed by +101 and
            // columns by +0.
            if (cellGrid[memory[unitIndex + 101]][memory[unitIndex + 0]] != unitIndex) {
                issueMove(3);
                return true;
            }
            decideTarget();
            return true;
        }
        if (pairSlots[4][slot] == 2) {
            if (memory[pairSlots[0][slot] + 0] == memory[pairSlots[0][slot] + 3131]) {
                if (memory[pairSlots[0][slot] + 101] == memory[pairSlots[0][slot] + 3232]) {
                    // The second member must stand one column to the right of the first member's
                    // stored position.
                    if (memory[pairSlots[1][slot] + 0] == memory[pairSlots[0][slot] + 3131] + 1) {
                        if (memory[pairSlots[1][slot] + 101] == memory[pairSlots[0][slot] + 3232]) {
                            if (memory[pairSlots[0][slot] + 2828] == 109) {
                                if (memory[pairSlots[1][slot] + 2828] == 109) {
                                    if (memory[pairSlots[0][slot] + 202] == 0) {
                                        if (memory[pairSlots[0][slot] + 303] == 0) {
                                            if (memory[pairSlots[1][slot] + 202] == 0) {
                                                if (memory[pairSlots[1][slot] + 303] == 0) {
                                                    // The first member's +1515 field picks which member
                                                    // becomes attempts2; the other becomes cellY. It
                                                    // must be 0 or 1, or the lookup reads a different
                                                    // row of pairSlots.
                                                    attempts2 = pairSlots[memory[pairSlots[0][slot] + 1515] + 0][slot];
                                                    cellY = pairSlots[1 - memory[pairSlots[0][slot] + 1515]][slot];
                                                    // This is a two-pass handshake. The first pass
                                                    // (below) marks attempts2 with -99 and cellY with
                                                    // -98 and returns, so only a later call reaches this
                                                    // branch.
                                                    if (memory[attempts2 + 2929] == -99) {
                                                        if (memory[unitIndex + 3030] == 6) {
                                                            if (memory[attempts2 + 3535] == 15) {
                                                                memory[attempts2 + 3535] = 0;
                                                                memory[cellY + 3535] = 15;
                                                                memory[attempts2 + 3636] = 0;
                                                                memory[cellY + 3636] = 1;
                                                                return true;
                                                            }
                                                        }
                                                        // The tile byte is read as 0..255. The pair finishes
                                                        // once +3030 reaches one less than that tile's
                                                        // entry.
                                                        if (memory[unitIndex + 3030] == world.mapTiles[4][memory[unitIndex + 2929] & 255] - 1) {
                                                            memory[attempts2 + 3131] = memory[pairSlots[5][slot] + 8383];
                                                            memory[attempts2 + 3232] = memory[pairSlots[5][slot] + 8444];
                                                            memory[cellY + 3131] = memory[pairSlots[5][slot] + 8383];
                                                            memory[cellY + 3232] = memory[pairSlots[5][slot] + 8444];
                                                            memory[attempts2 + 2828] = 111;
                                                            memory[cellY + 2828] = 111;
                                                            memory[attempts2 + 808] = 0;
                                                            memory[cellY + 808] = 0;
                                                            pairSlots[4][slot] = 3;
                                                            // issueMove works on unitIndex, so the current unit
                                                            // is parked in candidateCell while each pair member
                                                            // is acted on. unitIndex must be restored before
                                                            // returning.
                                                            candidateCell = unitIndex;
                                                            unitIndex = pairSlots[0][slot];
                                                            issueMove(3);
                                                            unitIndex = pairSlots[1][slot];
                                                            issueMove(3);
                                                            unitIndex = candidateCell;
                                                            return true;
                                                        }
                                                        return true;
                                                    }
                                                    memory[attempts2 + 2929] = -99;
                                                    memory[cellY + 2929] = -98;
                                                    memory[attempts2 + 2828] = 109;
                                                    memory[attempts2 + 3030] = 0;
                                                    memory[cellY + 3030] = 0;
                                                    memory[pairSlots[0][slot] + 606] = 0;
                                                    memory[pairSlots[1][slot] + 606] = 4;
                                                    memory[pairSlots[0][slot] + 4646] = -90;
                                                    memory[pairSlots[5][slot] + 9237] = 2;
                                                    world.detachChain(pairSlots[5][slot], true);
                                                    return true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (memory[unitIndex + 2828] == 111) {
            memory[pairSlots[5][slot] + 9237] = 3;
            dissolvePair(unitIndex, 0);
        }
        return true;
    }

    private void decideTarget() {
        if (cellGrid[memory[unitIndex + 101]][memory[unitIndex + 0]] != unitIndex) {
            if (memory[memory[unitIndex + 4444] + 8749] == 2 && memory[unitIndex + 4646] == 0) {
                otherUnit = memory[memory[unitIndex + 4444] + 8993];
                // If the stored unit is this unit itself, the +4545 unit is used instead. Index 0
                // is treated as no unit.
                if (otherUnit == unitIndex) otherUnit = memory[unitIndex + 4545];
                if (otherUnit > 0) {
                    memory[unitIndex + 4646] = memory[otherUnit + 4646];
                    memory[otherUnit + 4646] = 0;
                }
            }
            issueMove(2);
            return;
        }
        if (memory[unitIndex + 2828] == 17 || memory[unitIndex + 2828] == 60 || memory[unitIndex + 2828] == 83
            || ((memory[unitIndex + 2828] == 11 || memory[unitIndex + 2828] == 14) && memory[unitIndex + 3636] > 0)) {
            memory[unitIndex + 1313] = 0;
            // Targets 51..100 are accepted for side 0 and 1..50 for side 1.
            if (memory[unitIndex + 2828] == 17 && memory[unitIndex + 4444] > (side ^ 1) * 50
                && memory[unitIndex + 4444] <= ((side ^ 1) + 1) * 50) {
                if (memory[memory[unitIndex + 4444] + 2828] == 107) {
                    memory[unitIndex + 3131] = memory[memory[unitIndex + 4444] + 0];
                    memory[unitIndex + 3232] = memory[memory[unitIndex + 4444] + 101];
                    return;
                }
                memory[unitIndex + 4444] = 0;
                return;
            }
            if (memory[unitIndex + 2828] == 17 || memory[unitIndex + 2828] == 60 || memory[unitIndex + 2828] == 83) {
                memory[unitIndex + 4747] = 0;
            }
            scanTargets(0, memory[unitIndex + 4949] * 2 + 1,
                clamp(memory[unitIndex + 0] - 3 + world.randomBelow(255, 6), 0, world.mapWidth - 1),
                clamp(memory[unitIndex + 101] - 3 + world.randomBelow(255, 6), 0, world.mapHeight - 1));
            return;
        }
        if (memory[unitIndex + 2828] == 109) {
            // This needs a pair slot in the flag byte; without one the index would be -1.
            candidateCell = ((memory[unitIndex + 8282] & 127) / 2) - 1;
            scanTargets(3, 127, pairSlots[2][candidateCell], pairSlots[3][candidateCell]);
            issueMove(3);
            return;
        }
        if (memory[unitIndex + 2828] == 110) {
            // If the move fails, the unit falls back to kind 109 and heads for the slot's position
            // in pairSlots rows 2 and 3.
            if (!scanTargets(4, memory[unitIndex + 4949] * 2 + 1, memory[unitIndex + 0], memory[unitIndex + 101])) {
                setAction(unitIndex, (byte) 109);
                candidateCell = ((memory[unitIndex + 8282] & 127) / 2) - 1;
                scanTargets(3, 127, pairSlots[2][candidateCell], pairSlots[3][candidateCell]);
            }
            issueMove(3);
            return;
        }
        decideFallback();
    }

    private void repathOrGiveUp() {
        planPathToTarget();
        // Distances come back scaled by ten, so 47 counts as 4 against threshold.
        if (memory[unitIndex + 808] >= 1 || distanceTo(memory[unitIndex + 0], memory[unitIndex + 101], 0) / 10 <= threshold) {
            if (memory[unitIndex + 808] > 0) {
                if (memory[unitIndex + 2828] <= 9 || memory[unitIndex + 2828] == 59 || memory[unitIndex + 2828] == 87
                    || (side == 0 && world.defenceFlagPlaced) || (side == 1 && alert > 0) || (world.level == 3 && phase == 4)) {
                    memory[unitIndex + 7777] = 3;
                }
            }
            return;
        }
        memory[unitIndex + 4848]++;
        if (targetActive[2]) {
            // This clears bit 5 (32).
            memory[unitIndex + 7979] = (byte) (memory[unitIndex + 7979] & 223);
            if (lookup[offsets[39] + memory[unitIndex + 2828]] == 1) {
                pickBuildingEntrance(memory[memory[unitIndex + 4444] + 8749], memory[unitIndex + 4444]);
            }
            if (memory[unitIndex + 2828] == 69 || memory[unitIndex + 2828] == 79 || memory[unitIndex + 2828] == 59
                || memory[unitIndex + 2828] == 87) {
                memory[unitIndex + 4848] = 0;
                // The home point follows the target when the two were equal, so they stay equal
                // after the reset below.
                if (memory[unitIndex + 6464] == 69 && memory[unitIndex + 6262] == memory[unitIndex + 3131] && memory[unitIndex + 6363] == memory[unitIndex + 3232]) {
                    memory[unitIndex + 6262] = memory[unitIndex + 0];
                    memory[unitIndex + 6363] = memory[unitIndex + 101];
                }
                memory[unitIndex + 3131] = memory[unitIndex + 0];
                memory[unitIndex + 3232] = memory[unitIndex + 101];
                return;
            }
            if (memory[unitIndex + 2828] == 17 || memory[unitIndex + 2828] == 109 || memory[unitIndex + 2828] == 110
                || memory[unitIndex + 2828] == 27) {
                decideTarget();
                return;
            }
            if (lookup[offsets[39] + memory[unitIndex + 2828]] != 1 && memory[unitIndex + 2828] > 9) {
                scanTargets(0, memory[unitIndex + 4949] * 2 + 1,
                    clamp(memory[unitIndex + 0] - 3 + world.randomBelow(255, 6), 0, world.mapWidth - 1),
                    clamp(memory[unitIndex + 101] - 3 + world.randomBelow(255, 6), 0, world.mapHeight - 1));
            }
        }
    }

    private boolean findBestTarget() {
        if (world.level == 3 && phase >= 5) return false;
        if (world.level == 2 && phase == 1) return false;
        setScanBounds(memory[unitIndex + 0], memory[unitIndex + 101], memory[unitIndex + 4949]);
        bestPriority = 0;
        // Each side owns a block of candidates (six on level 3, three elsewhere).
        for (candidateIndex = side * (world.level == 3 ? 6 : 3); candidateIndex <= side * (world.level == 3 ? 6 : 3) + 2; candidateIndex++) {
            // Only side 0 can reach index 1, so this skip affects side 0 on level 3.
            if (world.level == 3 && candidateIndex == 1) continue;
            scanGroup = lookup[offsets[120] + candidateIndex];
            scanBuckets(memory[unitIndex + 0], memory[unitIndex + 101], (byte) 0, (byte) 0);
            // Scanning stops as soon as a candidate reaches the highest priority its type allows.
            if (bestPriority == lookup[offsets[119] + scanGroup]) break;
        }
        if (bestPriority <= 0) return false;
        if (!actedThisTurn && memory[unitIndex + 2828] <= 9) {
            // && binds tighter than ||. active stays true if the kind's own priority is below the
            // best found, or if the unit is beyond threshold while the best cell is within it.
            active = active && (lookup[offsets[122] + memory[unitIndex + 2828]] < bestPriority
                || cellType / 10 > threshold && bestDistance <= threshold);
        }
        cellType2 = cellGrid[bestRow][bestX];
        commitToTarget();
        return true;
    }

    private void trackTarget() {
        neighbor = memory[unitIndex + 4444];
        if (memory[offsetTable[lookup[offsets[26] + memory[unitIndex + 2828]]] + neighbor] <= 0) {
            onTargetLost();
        }
        // Only kinds whose table entry has bit 1 set go on to tracking.
        if ((lookup[offsets[27] + memory[unitIndex + 2828]] & 2) <= 0) {
            return;
        }
        dx = (byte) (distanceTo(memory[unitIndex + 0], memory[unitIndex + 101], 0) / 10);
        if (memory[unitIndex + 2828] != 92 && memory[unitIndex + 2828] != 106) {
            if (dx <= memory[unitIndex + 4949] + 2) {
                // If the target point is unchanged, there is nothing to update.
                if (memory[unitIndex + 3131] == memory[offsetTable[lookup[offsets[28] + memory[unitIndex + 2828]]] + neighbor]
                    && memory[unitIndex + 3232] == memory[offsetTable[lookup[offsets[28] + memory[unitIndex + 2828]] + 1] + neighbor]) {
                    return;
                }
                memory[unitIndex + 3131] = memory[offsetTable[lookup[offsets[28] + memory[unitIndex + 2828]]] + neighbor];
                memory[unitIndex + 3232] = memory[offsetTable[lookup[offsets[28] + memory[unitIndex + 2828]] + 1] + neighbor];
                if (dx <= threshold) {
                    return;
                }
                repathOrGiveUp();
                if (memory[unitIndex + 2828] < 94 || memory[unitIndex + 2828] > 97 || (memory[unitIndex + 7979] & 16) <= 0) {
                    return;
                }
                world.setObjectSlotValue(unitIndex, (byte) 0);
                // This clears bit 4 (16) after the flag has been handed to the world.
                memory[unitIndex + 7979] = (byte) (memory[unitIndex + 7979] & 239);
            } else {
                if (memory[unitIndex + 808] != 0) {
                    return;
                }
                if (memory[unitIndex + 2828] <= 9 && memory[unitIndex + 6161] == 0) {
                    chooseIdleAction();
                    memory[unitIndex + 3131] = memory[unitIndex + 0];
                    memory[unitIndex + 3232] = memory[unitIndex + 101];
                } else {
                    memory[unitIndex + 3131] = memory[offsetTable[lookup[offsets[28] + memory[unitIndex + 2828]]] + neighbor];
                    memory[unitIndex + 3232] = memory[offsetTable[lookup[offsets[28] + memory[unitIndex + 2828]] + 1] + neighbor];
                }
            }
            return;
        }
        // Beyond the +1818 reach, the target is dropped and the kind reverts through the lookup
        // chain.
        if (dx > memory[unitIndex + 1818]) {
            findOwnGroup(false);
            setAction(unitIndex, lookup[offsets[57] + lookup[offsets[174] + memory[memory[unitIndex + 4444] + 8749]] + memory[unitIndex + 4646]]);
            chooseAnimation(0);
            memory[unitIndex + 3030] = -1;
        } else {
            memory[unitIndex + 3131] = memory[offsetTable[lookup[offsets[28] + memory[unitIndex + 2828]]] + neighbor];
            memory[unitIndex + 3232] = memory[offsetTable[lookup[offsets[28] + memory[unitIndex + 2828]] + 1] + neighbor];
        }
    }

    private boolean updateGrowth() {
        // Side 0 needs 125 ticks per stage; the other side needs 50.
        if (memory[unitIndex + 6666] >= (side == 0 ? 125 : 50)) {
            memory[unitIndex + 6666] = 0;
            memory[unitIndex + 1414]++;
            stepValue = lookup[offsets[97] + memory[unitIndex + 1414]] + world.randomBelow(255, 5) - 2;
            if (memory[unitIndex + 1515] == 1) {
                // With +1515 equal to 1, a positive step shrinks by one and any other step grows
                // by one: 3 becomes 2, 0 becomes 1, -2 becomes -1.
                stepValue = stepValue + (stepValue > 0 ? -1 : 1);
            }
            memory[unitIndex + 6767] = (byte) clamp(memory[unitIndex + 6767] + stepValue,
                0, lookup[offsets[98] + memory[unitIndex + 1414]]);
            if (stepValue > 0) {
                memory[unitIndex + 1919] += stepValue;
                // This fires only on the step that crosses 55 upward, e.g. 53 + 4 = 57 with 57 - 4
                // = 53. The +1010 field is never lowered below 6 here.
                if (memory[unitIndex + 6767] >= 55 && memory[unitIndex + 6767] - stepValue < 55 && memory[unitIndex + 1010] > 6 && memory[unitIndex + 202] == 0 && memory[unitIndex + 303] == 0) {
                    memory[unitIndex + 1010]--;
                }
            }
            // This keeps the current value between 0 and the maximum in +6767.
            memory[unitIndex + 1919] = (byte) clamp(memory[unitIndex + 1919], 0, memory[unitIndex + 6767]);
            // A false result means event 19 was sent for this unit, so nothing more may be
            // updated.
            if (!checkAlive()) return false;
            if (memory[unitIndex + 1414] == 12) {
                setAction(unitIndex, (byte) 69);
                rankPreferences();
                memory[unitIndex + 6464] = 69;
                memory[unitIndex + 3030] = 20;
                memory[unitIndex + 6262] = memory[unitIndex + 3131] = memory[unitIndex + 0];
                memory[unitIndex + 6363] = memory[unitIndex + 3232] = memory[unitIndex + 101];
            }
            if (memory[unitIndex + 1414] == 12 || memory[unitIndex + 1414] == 35) {
                world.refreshCost((byte) unitIndex);
            }
        }
        if (memory[unitIndex + 1414] == 11 && cellGrid[memory[unitIndex + 101]][memory[unitIndex + 0]] != unitIndex
            && memory[unitIndex + 1313] >= 0) {
            memory[unitIndex + 6161] = 3;
            setAction(unitIndex, (byte) 59);
        }
        if (!drainNeeds()) return false;
        if ((memory[unitIndex + 7979] & 8) > 0) {
            memory[unitIndex + 8181]++;
            // Bit 3 expires after 120 ticks. 120 fits in the signed byte counter.
            if (memory[unitIndex + 8181] >= 120) {
                memory[unitIndex + 8181] = 0;
                memory[unitIndex + 7979] = (byte) (memory[unitIndex + 7979] & 247);
            }
        }
        return true;
    }

    private void onTargetLost() {
        if (memory[unitIndex + 2828] == 2 || memory[unitIndex + 2828] == 7) {
            if ((memory[unitIndex + 7979] & 128) == 0) {
                issueMove(1);
            } else {
                chooseIdleAction();
            }
        }
        if (memory[unitIndex + 2828] == 93 || memory[unitIndex + 2828] == 92 || memory[unitIndex + 2828] == 106) {
            findOwnGroup(false);
            setAction(unitIndex, lookup[offsets[57] + lookup[offsets[174] + memory[memory[unitIndex + 4444] + 8749]] + memory[unitIndex + 4646]]);
            chooseAnimation(0);
            memory[unitIndex + 3030] = -1;
        }
        if ((lookup[offsets[27] + memory[unitIndex + 2828]] & 1) > 0) {
            if (memory[unitIndex + 1414] < 12) {
                chooseIdleAction();
            } else {
                if (memory[unitIndex + 6565] == 9 && (memory[unitIndex + 2828] == 0 || memory[unitIndex + 2828] == 3)) {
                    // Kind 0 becomes 1 and kind 3 becomes 2.
                    memory[unitIndex + 2828] ^= 1;
                }
                actedThisTurn = true;
                active = true;
                // On success the plan from findBestTarget stays in place; otherwise the unit stops.
                if (memory[unitIndex + 2828] <= 9 && findBestTarget()) {
                } else {
                    chooseIdleAction();
                    if ((memory[unitIndex + 2929] & 255) > 7) {
                        memory[unitIndex + 3131] = memory[unitIndex + 0];
                        memory[unitIndex + 3232] = memory[unitIndex + 101];
                    }
                }
            }
        }
        if (memory[unitIndex + 2828] >= 94 && memory[unitIndex + 2828] <= 96) {
            endSpecialAction();
        }
    }

    private boolean drainNeeds() {
        if (memory[unitIndex + 1414] >= 12 && world.focusPosition >= offsetTable[baseOffsets[4] + world.level]) {
            // Each unit gets one tick per 64 focus positions, staggered by the low six bits of its
            // index.
            if (lookup[offsets[41] + memory[unitIndex + 6464]] == 9 && (world.focusPosition & 63) == (unitIndex & 63)) {
                if (memory[unitIndex + 2020] < 100) {
                    memory[unitIndex + 2020]++;
                }
            } else if (lookup[offsets[50] + memory[unitIndex + 2828]] < Byte.MAX_VALUE
                && world.focusPosition % (lookup[offsets[50] + memory[unitIndex + 2828]] * (side * 4 + 1)) <= 3) {
                // The reserve in +2020 is drained first; energy is reduced only once the reserve
                // is empty.
                if (memory[unitIndex + 2020] > 0) {
                    memory[unitIndex + 2020]--;
                } else {
                    adjustHealth(unitIndex, -1);
                }
                if (memory[unitIndex + 2020] <= 5 && world.attackFlagPlaced && (memory[unitIndex + 7979] & 64) != 0) {
                    queueAdvice((byte) 14, unitIndex, unitIndex);
                }
            }
            // Masking reads +2929 as unsigned, so negative bytes count as above 14. The per-value
            // table is therefore only indexed with 0..14.
            stepValue = (memory[unitIndex + 2929] & 255) > 14 ? lookup[offsets[52] + memory[unitIndex + 2828]] : lookup[offsets[170] + memory[unitIndex + 2929]];
            if (stepValue < Byte.MAX_VALUE && world.focusPosition % (stepValue * (side * 4 + 1)) <= 3) {
                if (memory[unitIndex + 2121] > 0) {
                    memory[unitIndex + 2121]--;
                } else {
                    adjustHealth(unitIndex, -1);
                }
                if (memory[unitIndex + 2121] <= 5 && world.attackFlagPlaced && (memory[unitIndex + 7979] & 64) != 0) {
                    queueAdvice((byte) 15, unitIndex, unitIndex);
                }
            }
            if (!checkAlive()) return false;
        }
        if (memory[unitIndex + 7373] > 1 && lookup[offsets[41] + memory[unitIndex + 6464]] == 11) {
            // The period shortens by 3 per level of +7373, e.g. level 5 gives 46 - 15 = 31.
            if (world.focusPosition % (46 - memory[unitIndex + 7373] * 3) <= 3) {
                adjustHealth(unitIndex, 2);
            }
        } else if ((world.focusPosition & Byte.MAX_VALUE) == (unitIndex & 15)) {
            if ((memory[unitIndex + 7979] & 4) == 0) {
                adjustHealth(unitIndex, 1);
            }
        } else if ((memory[unitIndex + 7979] & 4) > 0 && (world.focusPosition & 31) == (unitIndex & 15)) {
            adjustHealth(unitIndex, -1);
            if (!checkAlive()) return false;
        }
        return true;
    }

    private void tickWorld() {
        world.renderer.updateEffects();
        // The board updates on every fourth focus position.
        if ((world.focusPosition & 3) == 0) {
            rebuildVisibility();
        }
        if (world.attackFlagPlaced && (world.focusPosition & 63) == 2) {
            markThreats();
        }
        // The comparison is exact, so this fires on a single position. 1000 / (3 * flagKind + 1)
        // uses integer division: flagKind 0, 1 and 2 give 1000, 250 and 142.
        if (world.focusPosition == lookup[offsets[277] + world.level] * (1000 / (3 * world.flagKind + 1))) {
            counters[1][8] = 5000;
        }
        if (world.focusPosition == lookup[offsets[278] + world.level] * (1000 / (3 * world.flagKind + 1))) {
            counters[1][9] = 5000;
            counters[1][10] = 5000;
        }
        if (phase == 2) {
            coolDown = 0;
        }
    }

    private boolean checkAlive() {
        if (memory[unitIndex + 1919] <= 0) {
            // A unit occupying its own cell is reported through event 19 and the caller must stop.
            // Otherwise it is revived at 1 of 1.
            if (cellGrid[memory[unitIndex + 101]][memory[unitIndex + 0]] == unitIndex) {
                onFieldDepleted(19, memory[unitIndex + 0], memory[unitIndex + 101], (byte) unitIndex);
                return false;
            }
            memory[unitIndex + 6767] = memory[unitIndex + 1919] = 1;
            memory[unitIndex + 6161] = 2;
            // Only bit 7 is set, so the pair slot in bits 1..6 survives; slot decoding masks bit 7
            // off with 127.
            memory[unitIndex + 8282] |= 128;
        }
        return true;
    }

    /*
     * State lives in flat byte arrays. A unit's fields sit at memory[unit + k * 101], and cellGrid
     * indexing shows memory[unit] is the column and memory[unit + 101] is the row. Side 0 owns units
     * 1..50 and side 1 owns units 51..100.
     */

    private boolean hitCell(int targetX, int targetY, int distMode, int weaponId, int attackRange, int targetHp, int basePower, int maxRange)
    {
        actionType2 = lookup[offsets[78] + 14 + weaponId];

        int dist;
        if (weaponId == 0){
            dist = 10;
        }
        else if (weaponId == 2){
            dist = 0;
        }
        else{
            // The distance table is 25 entries wide and centred on entry 12, so the index is (dy +
            // 12) * 25 + 12 + dx with dx and dy each within -12..12. For example, dx = 3 and dy =
            // -2 give 10 * 25 + 15 = 265. Larger offsets would read from a neighbouring row.
            dist = lookup[offsets[53] + (memory[attackRange + offsetTable[actionType2 + 1]] + 12 - targetY) * 25 + 12 + memory[attackRange + offsetTable[actionType2]] - targetX] / 10;
        }
        moveDistance = dist;

        int newTargetX = targetX;
        int newTargetY = targetY;
        if (moveDistance <= maxRange && moveDistance > 0){
            newTargetX = memory[attackRange + offsetTable[actionType2]];
            newTargetY = memory[attackRange + offsetTable[actionType2 + 1]];
        }

        classifyCell(newTargetX, newTargetY, distMode & 1, 1);

        if (world.cheatInvincible && zoneCounts[0] == 1 && zoneCounts[2] <= 50){
            return false;
        }

        // A value of 127 is checked before line 73 uses it as an offsetTable index.
        if (lookup[offsets[78] + zoneCounts[0]] == 127){
            return false;
        }

        if (memory[zoneCounts[2] + offsetTable[lookup[offsets[78] + zoneCounts[0]]]] <= 0){
            return false;
        }

        if (distMode < 2 && zoneCounts[3] == 0 && (zoneCounts[0] == 1 || zoneCounts[0] == 2)){
            return false;
        }

        int power;
        if (distMode == 0)
        {
            power = basePower;
            // In mode 0, being within 4 cells on both axes of unit counters[0][17] raises power by
            // half with integer rounding. For example, 7 becomes 10.
            if (memory[unitIndex] - memory[counters[0][17] + 0] >= -4 &&
                memory[unitIndex] - memory[counters[0][17]] <= 4 &&
                memory[unitIndex + 101] - memory[counters[0][17] + 101] >= -4 &&
                memory[unitIndex + 101] - memory[counters[0][17] + 101] <= 4){
                power = basePower * 3 / 2;
            }
        }
        else{
            power = basePower;
        }

        if (zoneCounts[0] == 2)
        {
            if ((memory[zoneCounts[2] + 9054] & 0x80) == 0)
            {
                // This narrows to a byte the field index of this unit's column, or of its row when
                // distMode is 2.
                mode = (byte)(unitIndex + (distMode == 2 ? 101 : 0));
                // The side is flipped only for this call so the attack counts for the other side.
                // It must be restored right after.
                side ^= 1;

                alertSide((byte)(memory[zoneCounts[2] + 8383] + lookup[offsets[138] + 104 + zoneCounts[1]] / 2),
                    (byte)(memory[zoneCounts[2] + 8444] + lookup[offsets[138] + 130 + zoneCounts[1]] / 2), (byte)8);
                side ^= 1;
            }

            // Setting bit 0x80 afterwards means the return attack above runs only while the bit is
            // clear.
            memory[zoneCounts[2] + 9054] |= (byte)128;
            world.detachChain(zoneCounts[2], true);

            // Power is halved, but a power of 1 stays 1. For example, 5 becomes 2.
            power /= power > 1 ? 2 : 1;
        }

        if (zoneCounts[0] == 1 && (memory[zoneCounts[2] + 7979] & 8) != 0)
        {
            power /= power > 1 ? 2 : 1;
        }

        // The + 1 keeps a zero distance from dividing by zero. For example, power 9 at distance 2
        // gives 3. A result below 1 is no hit at all.
        int step1 = power / (moveDistance + 1);

        if (step1 < 1){
            return false;
        }

        // The attacker is recorded at 4747 only when 6161 is still 0.
        if (zoneCounts[0] == 1 && memory[zoneCounts[2] + 1919] > 0 && memory[zoneCounts[2] + 1414] >= 12 && memory[zoneCounts[2] + 6161] == 0
            && memory[zoneCounts[2] + 2828] > 9 && memory[zoneCounts[2] + 2828] != 59 && memory[zoneCounts[2] + 2828] != 87
            && memory[zoneCounts[2] + 2828] != 50){
            memory[zoneCounts[2] + 6161] = 4;
            memory[zoneCounts[2] + 4747] = (byte)unitIndex;
        }

        if ((zoneCounts[0] == 1) || (zoneCounts[0] == 5)){
            world.renderer.pendingDeltas[zoneCounts[2] + (zoneCounts[0] == 5 ? 101 : 0)] -= step1;
        }

        if (zoneCounts[0] == 5 && distMode != 2 && memory[zoneCounts[2] + 9601] <= 0){
            memory[zoneCounts[2] + 9447] = (byte)(unitIndex + 19);
        }

        memory[zoneCounts[2] + offsetTable[lookup[offsets[78] + zoneCounts[0]]]] -= step1;

        // A destroyed target is removed, and the move reports no hit.
        if (memory[zoneCounts[2] + offsetTable[lookup[offsets[78] + zoneCounts[0]]]] <= 0){
            onFieldDepleted(lookup[offsets[78] + zoneCounts[0]], newTargetX, newTargetY, zoneCounts[2]);
            return false;
        }

        // Shift binds looser than minus, so this is dx + (dy << 4). For example, dx = 3 and dy = 2
        // give 3 + 32 = 35.
        int effectCode = zoneCounts[0] == 2 ? newTargetX - memory[zoneCounts[2] + 8383] + (newTargetY - memory[zoneCounts[2] + 8444] << 4) : targetHp;

        // The derived value is passed through clamp with bounds 52 and 61.
        world.addEffect(zoneCounts[2], lookup[offsets[178] + zoneCounts[0]], effectCode,
            clamp(step1 / 4 * 3 + 52 + world.randomBelow(255, 3), 52, 61));

        // Only side 0 units raise these events.
        if (zoneCounts[0] == 1 && zoneCounts[2] <= 50)
        {
            if (memory[zoneCounts[2] + 1414] < 12)
            {
                queueAdvice((byte)16, counters[0][17], zoneCounts[2]);
            }
            else if (resourceGoals[0] < 0)
            {
                // Setting this to 0 stops the branch from firing again while resourceGoals[0] stays
                // non-negative.
                resourceGoals[0] = 0;
                world.logMessage((byte)7, (byte)newTargetX, (byte)newTargetY, (byte)0);
            }
            else if (distMode == 2 && memory[zoneCounts[2] + 2828] != 2 && memory[zoneCounts[2] + 2828] != 7)
            {
                bestX = (byte)newTargetX;
                bestRow = (byte)newTargetY;
                queueAdvice((byte)5, zoneCounts[2], zoneCounts[2]);
            }
        }

        return true;
    }

    /**
     * The group index is memory[unitIndex + 4444]. Unit fields at 202, 303 and 3030 are cleared,
     * and only the high nibble of 1111 is kept.
     */
    private void joinGroup()
    {
        memory[unitIndex + 202] = 0;
        memory[unitIndex + 303] = 0;
        memory[unitIndex + 3030] = 0;
        memory[unitIndex + 1111] &= 0xf0;

        if (memory[unitIndex + 6161] <= 1 && lookup[offsets[39] + memory[unitIndex + 2828]] == 1
            && groupHasRoom(memory[unitIndex + 4444]))
        {
            world.forgetUnit(unitIndex);
            memory[unitIndex + 6161] = 0;
            // The unit's current column and row are saved before the path reset.
            memory[unitIndex + 3131] = memory[unitIndex];
            memory[unitIndex + 3232] = memory[unitIndex + 101];
            memory[unitIndex + 1313] = -2;
            memory[unitIndex + 1818] += 2;
            assignFormationSlot();

            // link this unit at the head of the group's member list
            memory[unitIndex + 4545] = memory[memory[unitIndex + 4444] + 8993];
            memory[memory[unitIndex + 4444] + 8993] = (byte)unitIndex;
            updateGroupRadius(memory[unitIndex + 4444]);

            if ((lookup[offsets[27] + memory[unitIndex + 2828]] & 0x80) == 0)
            {
                byte action;
                if (memory[memory[unitIndex + 4444] + 8627] == 0){
                    action = lookup[offsets[57]
                        + lookup[offsets[174] + memory[memory[unitIndex + 4444] + 8749]]
                        + memory[unitIndex + 4646]];
                }
                else{
                    action = lookup[offsets[59]
                        + lookup[offsets[177] + memory[memory[unitIndex + 4444] + 8749]]
                        + memory[unitIndex + 4646]];
                }
                setAction(unitIndex, action);
            }

            if (memory[unitIndex + 4646]
                    == lookup[offsets[138] + 156 + memory[memory[unitIndex + 4444] + 8749]]
                || lookup[offsets[138] + 156 + memory[memory[unitIndex + 4444] + 8749]] < 0
                    && memory[memory[unitIndex + 4444] + 8749] != 2
                    && memory[memory[unitIndex + 4444] + 8749] != 3
                || memory[memory[unitIndex + 4444] + 8749] >= 12
                || memory[memory[unitIndex + 4444] + 8627] != 0)
            {
                if (lookup[offsets[42] + lookup[offsets[41] + lookup[offsets[16] + lookup[offsets[17] + 2]
                        + memory[memory[unitIndex + 4444] + 8749]]]] == 0
                    && memory[memory[unitIndex + 4444] + 8627] == 0){
                    memory[unitIndex + 6464] = lookup[offsets[16] + lookup[offsets[17] + 2]
                        + memory[memory[unitIndex + 4444] + 8749]];
                }
                memory[unitIndex + 6262] = memory[memory[unitIndex + 4444] + 8383];
                memory[unitIndex + 6363] = memory[memory[unitIndex + 4444] + 8444];
            }

            if ((memory[unitIndex + 7979] & 4) != 0 && (memory[memory[unitIndex + 4444] + 8627] != 0
                || memory[memory[unitIndex + 4444] + 8749] != 8)){
                memory[memory[unitIndex + 4444] + 8871] |= 2;
            }

            byte action;
            if (memory[memory[unitIndex + 4444] + 8627] == 0){
                action = lookup[offsets[172]
                    + lookup[offsets[174] + memory[memory[unitIndex + 4444] + 8749]]
                    + memory[unitIndex + 4646]];
            }
            else{
                action = lookup[offsets[175]
                    + lookup[offsets[177] + memory[memory[unitIndex + 4444] + 8749]]
                    + memory[unitIndex + 4646]];
            }
            memory[unitIndex + 2929] = action;
        }
        else
        {
            if (memory[unitIndex + 6161] == 1){
                memory[unitIndex + 6161] = 0;
            }

            // This must match the condition used in countMembers, or the member count at 8932 drifts
            // from the real one.
            if (memory[memory[unitIndex + 4444] + 8810] != unitIndex
                || memory[memory[unitIndex + 4444] + 8749] == 2
                    && memory[memory[unitIndex + 4444] + 8627] == 0){
                memory[memory[unitIndex + 4444] + 8932]--;
            }

            memory[unitIndex + 1313] = 0;
            // The grid is indexed by row first and then by column.
            cellGrid[memory[unitIndex + 101]][memory[unitIndex]] = (byte)unitIndex;
            resetDisplayState();
            decideTarget();
        }
    }

    /**
     * This walks the group's member list from 8993 through 4545 until it reaches 0. unitCount and
     * genderBits are added to, not reset, so the caller must zero them.
     */
    private void processMembers()
    {
        for (parity = memory[unitIndex + 8993]; parity > 0; parity = memory[parity + 4545])
        {
            ++unitCount;
            if (cellType == 2 && memory[unitIndex + 8627] == 0)
            {
                if (memory[parity + 4646] == 0){
                     // If several members have 4646 equal to 0, the last one wins.
                     slot = parity;
                }

                if (memory[parity + 1313] > 0 && memory[parity + 2828] == 111){
                     genderBits |= 1 + memory[parity + 1515];
                }
            }
            else
            {
                if (cellType >= 12 && memory[unitIndex + 8505] >= lookup[offsets[138] + 182 + memory[unitIndex + 9237]]){
                    if (side == 0){
                            memory[parity + 2828] = 87;
                            memory[parity + 6161] = 3;
                    }
                    else if (side == 1){
                            memory[parity + 6161] = 2;
                    }
                }
                else if ((memory[parity + 2828] != 87) && (memory[parity + 1313] != -3))
                {
                    // The signed byte at 2929 is masked to 0..255 before it is used as an index.
                    // For example, -109 becomes 147. The && terms group together, so a unit passes
                    // either when 1313 is not -2 or when all three later tests hold.
                    if (memory[parity + 1313] != -2 || memory[parity + 3030] >= world.mapTiles[4][memory[parity + 2929] & 0xff] - 1
                        && lookup[offsets[42] + lookup[offsets[41] + memory[parity + 6464]]] == lookup[offsets[42] + lookup[offsets[41] + memory[parity + 2828]]] && memory[parity + 3636] <= 0)
                    {
                        if ((memory[parity + 2929] != -109 && memory[parity + 2929] != -102) || memory[parity + 3030] >= world.mapTiles[4][memory[parity + 2929] & 0xff] - 1){
                            if ((memory[unitIndex + 8627] == 0) || (memory[parity + 2828] == 56 || memory[parity + 2828] == 76 || memory[parity + 2828] == 77 || memory[parity + 2828] == 78)){
                                assignMemberAction();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This reads parity, slot, cellType and side as processMembers left them.
     */
    private void assignMemberAction(){

        if (memory[parity + 4646] == 0)
        {
            if (memory[parity + 6161] == 2){
                return;
            }

            if (memory[unitIndex + 8627] != 0)
            {
                // Reaching the target clears both values, which lets the next test fire at once.
                if (activeSlots[1][slot] >= activeSlots[2][slot]){
                        activeSlots[1][slot] = activeSlots[2][slot] = 0;
                }

                if (activeSlots[2][slot] == 0)
                {
                    setAction(parity, (byte)99);
                    memory[parity + 6161] = 3;
                }
            }
            else if (edgeGrid[1][slot] < lookup[offsets[80] + memory[unitIndex + 9237]] && cellType >= 12
                || cellType == 4 && counters[side][0] < 40 && memory[parity + 2828] == 66)
            {
                memory[parity + 6161] = 3;

                if (cellType >= 12){
                    setAction(parity,
                            lookup[offsets[81] + lookup[offsets[82] + memory[unitIndex + 9237]] + edgeGrid[1][slot]]);
                }
                else if (memory[parity + 3636] > 0
                    && (memory[parity + 3535] == 1
                        || memory[parity + 3535] == 5
                        || memory[parity + 3535] == 6
                        || memory[parity + 3535] == 7))
                {
                    setAction(parity, (byte)54);
                    memory[parity + 6161] = 0;
                }
                else{
                    setAction(parity, (byte)37);
                }
            }

            if (memory[unitIndex + 8749] == 6 || memory[unitIndex + 8749] == 16 && memory[unitIndex + 9237] == 6)
            {
                if (memory[parity + 6161] == 3)
                {
                    memory[parity + 6161] = 0;
                    if (useSkill(memory[parity + 2828], false, parity))
                    {
                        if (memory[unitIndex + 8749] == 16){
                            // This increments the progress once. The assignment stores the same
                            // value again.
                            edgeGrid[1][slot] = (byte) (++edgeGrid[1][slot]);
                        }

                        finishTraining(false);
                    }
                    else
                    {
                        accepted = true;
                        // Progress at 8505 below the table threshold turns the acceptance back
                        // off.
                        if (memory[unitIndex + 8749] != 6
                            && memory[unitIndex + 8505] < lookup[
                                    offsets[83] + lookup[offsets[84] + memory[unitIndex + 9237]]
                                        + edgeGrid[1][slot]])
                        {
                            accepted = false;
                        }

                        finishTraining(accepted);
                    }
                }
                else{
                    finishTraining(false);
                }
            }
        }
        else if (memory[parity + 2828] != 59)
        {
            if (memory[unitIndex + 8627] != 0)
            {
                if (activeSlots[1][slot] < activeSlots[2][slot]){
                        setAction(parity, lookup[offsets[60] + lookup[offsets[177] + cellType] + memory[parity + 4646]]);
                }
                else{setAction(parity, lookup[offsets[59] + lookup[offsets[177] + cellType] + memory[parity + 4646]]);}
            }
            else if (memory[unitIndex + 8505] < lookup[offsets[83]
                + lookup[offsets[84] + memory[unitIndex + 9237]] + edgeGrid[1][slot]] && cellType >= 12 || cellType == 4 && counters[side][0] > 0){
                    setAction(parity, lookup[offsets[58] + lookup[offsets[174] + cellType] + memory[parity + 4646]]);
            }
            else{
                setAction(parity, lookup[offsets[57] + lookup[offsets[174] + cellType] + memory[parity + 4646]]);
            }
        }
    }

    /**
     * This counts the side's units whose group is unitIndex and stores the total as a byte. The
     * count is added to unitCount without resetting it.
     */
    private void countMembers()
    {
        for (int member = side * 50 + 1; member <= (side + 1) * 50; ++member){
            if (memory[member + 1919] > 0 && memory[member + 4444] == unitIndex && memory[member + 4646] < 0 && memory[member + 1313] == -1 &&
                (member != memory[unitIndex + 8810] || memory[unitIndex + 8749] == 2 && memory[unitIndex + 8627] == 0)){
                ++unitCount;
            }
        }

        memory[unitIndex + 8932] = (byte)unitCount;
    }

    private boolean tryFormPair(boolean assignMode)
    {
        // Without assignMode, a pairing is attempted only when counters[side][18] is negative, the
        // random roll is at least 4, and field 505 is at least 75.
        if (!assignMode && (counters[side][18] >= 0 || world.randomBelow(65535, 10) < 4 || memory[unitIndex + 505] < 75)){
            return false;
        }

        int randomCount = world.randomBelow(65535, counters[side][11] / 2 + 1);
        int assignCount = 0;

        // walks the side's units, wrapping around, until more than randomCount candidates were passed
        partnerUnit = side * 50 + 1;
        // A candidate pass with no hits breaks out, so this loop ends. Otherwise assignCount grows
        // on every lap until it exceeds randomCount.
        while (true)
        {
            if ((memory[partnerUnit + 505] >= 75 || assignMode) && (!assignMode || partnerUnit != loopIndex)
                && memory[unitIndex + 1515] != memory[partnerUnit + 1515] && memory[partnerUnit + 1919] > 0 && memory[partnerUnit + 1414] >= 12 && memory[partnerUnit + 2828] < 109 && (memory[partnerUnit + 8282] & 127) == 0){
                if (++assignCount > randomCount){
                    break;
                }
            }

            if (partnerUnit > 50 * (side + 1)){
                if (assignCount == 0){
                    break;
                }
                // Reset to one below the side's first unit so that the increment below lands on
                // side * 50 + 1.
                partnerUnit = side * 50;
            }
            partnerUnit++;
        }

        // Ending past the side's last unit means no partner is used.
        if (partnerUnit > 50 * (side + 1)){
            return false;
        }

        for (slot = 0; slot < 10; slot++)
        {
            if (pairSlots[4][slot] != 0){
                continue;
            }

            int randomBuild = world.randomBelow(65535, counters[side][14] / 2 + 1);
            int buildCount = 0;

            buildSite = side * 30 + 1;
            while (true)
            {
                if (memory[buildSite + 8505] >= 0 && memory[buildSite + 8749] == 2 && memory[buildSite + 8627] == 0 && memory[buildSite + 9237] == 0 && memory[buildSite + 8932] <= 1 && ++buildCount > randomBuild)
                {
                    counters[side][18] = 0;
                    pairSlots[4][slot] = 1;
                    pairSlots[0][slot] = (byte)unitIndex;
                    pairSlots[1][slot] = (byte)partnerUnit;
                    // Slot numbers are stored as (slot + 1) << 1, with the low bit set for the
                    // partner. For example, slot 2 gives 6 here and 7 for the partner. A nonzero
                    // value fails the (& 127) == 0 test in the partner scan.
                    memory[unitIndex + 8282] += slot + 1 << 1;
                    memory[partnerUnit + 8282] += (slot + 1 << 1) + 1;
                    pairSlots[5][slot] = (byte)buildSite;
                    memory[buildSite + 9237] = 1;
                    pairSlots[2][slot] = (byte)(memory[buildSite + 8383] + 1);
                    pairSlots[3][slot] = (byte)(memory[buildSite + 8444] + 2);
                    setAction(unitIndex, (byte)(110 - memory[unitIndex + 1515]));
                    decideTarget();
                    return true;
                }

                if (buildSite > 30 * (side + 1)){
                    if (buildCount == 0){
                        break;
                    }
                    buildSite = side * 30;
                }
                buildSite++;
            }
            // Only the first slot whose flag is clear is tried.
            break;
        }
        return false;
    }

    private boolean useSkill(int actionId, boolean apply, int unit){
        // Action ids start at 28. For example, action 37 gives index 9.
        this.actionIndex = actionId - 28;
        this.accepted = this.canAfford(this.actionIndex, apply, unit);
        boolean result;
        if(!this.accepted) {
            // A rejected applied action also drops the pending state and the slot.
            if(apply) {
                this.startIdleWander();
                this.decideTarget();
            }

            result = false;
        } else {
            int amount;
            if(actionId == 37) {
                amount = clamp(9, 1, this.counters[this.side][1]);
            } else {
                amount = 0;
            }

            if(actionId == 99) {
                if(this.memory[this.sumC + 8627] == 2) {
                    // loopIndex is a field, so this loop overwrites the unit index that tryFormPair
                    // excludes as a partner.
                    for(this.loopIndex = 0; this.loopIndex < 3; ++this.loopIndex) {
                        // The divisor 8566 * 2 must not be zero. For example, a table value of 40,
                        // damage 3 and 8566 = 5 give 40 * 3 / 10 = 12 taken from the counter.
                        this.counters[this.side][this.loopIndex + 2] = (short)(this.counters[this.side][this.loopIndex + 2] - this.lookup[this.offsets[138] + (this.loopIndex + 10) * 26 + this.memory[this.sumC + 8749]] * this.damage / (this.memory[this.sumC + 8566] * 2));
                    }
                } else {
                    for(this.loopIndex = 0; this.loopIndex < 3; ++this.loopIndex) {
                        this.counters[this.side][this.loopIndex + 2] = (short)(this.counters[this.side][this.loopIndex + 2] - this.lookup[this.offsets[138] + (this.loopIndex + 13) * 26 + this.memory[this.sumC + 8749]]);
                    }
                }

                this.countG = 0;

                while(this.countG < 20) {
                    // Only the first of the 20 active slots that matches the target is updated.
                    if(this.activeSlots[0][this.countG] == this.sumC) {
                        this.activeSlots[2][this.countG] = (byte)(this.memory[this.sumC + 8627] == 2?-this.damage:this.lookup[this.offsets[138] + (this.memory[this.sumC + 9115] + 7 - 1) * 26 + this.memory[this.sumC + 8749]] - this.lookup[this.offsets[138] + (this.memory[this.sumC + 9115] + 7) * 26 + this.memory[this.sumC + 8749]]);
                        if(!apply) {
                            // When apply is false, the change is stored negated.
                            this.activeSlots[2][this.countG] = (byte)(this.activeSlots[2][this.countG] * -1);
                        }
                        break;
                    }

                    ++this.countG;
                }
            } else {
                // Entries for an action run from lookup[offsets[73] + i] up to, but not including,
                // lookup[offsets[73] + i + 1]. Each entry names a counter through offsets[71] and
                // a cost through offsets[72]. Action 37 uses amount in place of the table cost.
                for(this.loopIndex = this.lookup[this.offsets[73] + this.actionIndex]; this.loopIndex < this.lookup[this.offsets[73] + this.actionIndex + 1]; ++this.loopIndex) {
                    this.counters[this.side][this.lookup[this.offsets[71] + this.loopIndex]] = (short)(this.counters[this.side][this.lookup[this.offsets[71] + this.loopIndex]] - (actionId == 37?amount:this.lookup[this.offsets[72] + this.loopIndex]));
                }
            }

            if(apply) {
                if(this.memory[unit + 2828] == 99) {
                    this.memory[unit + 3636] = 9;
                    this.memory[unit + 3535] = 2;
                } else if(this.memory[unit + 2828] >= 44) {
                    // The previous entry is refunded only when it is 5 or less, before 6565 is
                    // overwritten. For example, 2828 = 47 stores 3.
                    if(this.memory[unit + 6565] <= 5) {
                        this.counters[this.side][this.lookup[this.offsets[88] + this.memory[unit + 6565]]] = (short)(this.counters[this.side][this.lookup[this.offsets[88] + this.memory[unit + 6565]]] + this.lookup[this.offsets[105] + this.memory[unit + 6565]]);
                    }

                    this.memory[unit + 6565] = (byte)(this.memory[unit + 2828] - 44);
                    this.world.checkSelectedHit(this.memory[unit + 4444]);
                } else {
                    this.memory[unit + 3636] = (byte)(actionId == 37?amount:this.lookup[this.offsets[75] + this.actionIndex]);
                    this.memory[unit + 3535] = this.lookup[this.offsets[74] + this.actionIndex];
                }
            }

            result = true;
        }

        return result;
    }

    /*
     * The methods below come from the older copy of this class (UnitAi*.java, kept out of the
     * build), which alone holds them. They are adapted to this version: its table numbers, paths
     * of up to 80 steps and the member names used above.
     */

    /**
     * Returns 1 when the cell blocks the current unit, 0 when it can be walked. maxStep is 0 for
     * a unit and 101 for a wild creature, whose cell holds its id plus 101.
     */
    private byte cellPassable(int x, int y, int maxStep) {
        // Only a real move (maxStep 0) lets a unit pass an occupied cell: the lookup is a 25x25
        // window centred on the unit, and a value above 29 allows it. Offsets beyond ±12 collapse
        // to the window edge.
        if (maxStep == 0 && (this.cellGrid[y][x] > 0 && this.cellGrid[y][x] <= 122 || this.cellGrid[y][x] == -128) && this.lookup[this.offsets[53] + (y - this.memory[101 + this.unitIndex] >= -12 && y - this.memory[101 + this.unitIndex] <= 12 ? (y - this.memory[101 + this.unitIndex]) + 12 : 0) * 25 + (x - this.memory[0 + this.unitIndex] >= -12 && x - this.memory[0 + this.unitIndex] <= 12 ? (x - this.memory[0 + this.unitIndex]) + 12 : 0)] > 29) {
            if (this.cellGrid[y][x] == -128) {
                return 0;
            }
            // Occupants 1..100 index through row 29, and 101..122 through row 108 after
            // subtracting 101.
            if ((this.memory[offsetTable[this.cellGrid[y][x] <= 100 ? 29 : 108] + (this.cellGrid[y][x] <= 100 ? this.cellGrid[y][x] : this.cellGrid[y][x] - 101)] & 0xFF) <= 7) {
                return 0;
            }
        }
        // For a real move, the unit's own cell never blocks it.
        if (this.cellGrid[y][x] == this.unitIndex + maxStep) {
            return 0;
        }
        // A stuck unit may pass a unit whose occupant value lies in (side*50, (side+1)*50], if its
        // table-43 rank is higher or the other's rank is 0, and the other's state matches.
        if (maxStep == 0 && this.memory[4848 + this.unitIndex] > 0 && this.cellGrid[y][x] > this.side * 50 && this.cellGrid[y][x] <= (this.side + 1) * 50 && (this.lookup[this.offsets[43] + this.memory[2828 + this.unitIndex]] > this.lookup[this.offsets[43] + this.memory[2828 + this.cellGrid[y][x]]] || this.lookup[this.offsets[43] + this.memory[2828 + this.cellGrid[y][x]]] == 0) && ((this.memory[2929 + this.cellGrid[y][x]] >= 8 && this.memory[2929 + this.cellGrid[y][x]] < 21) || ((this.memory[2929 + this.cellGrid[y][x]] & 0xFF) > 7 && (this.memory[2828 + this.cellGrid[y][x]] == 69 || this.memory[2828 + this.cellGrid[y][x]] == 79 || this.memory[2828 + this.cellGrid[y][x]] == 84)))) {
            return 0;
        }
        // Kind 13 may enter -127 cells.
        if (maxStep == 0 && this.cellGrid[y][x] == -127 && this.memory[2828 + this.unitIndex] == 13) {
            return 0;
        }
        return 1;
    }

    private void resolvePendingOrder() {
        if (memory[6161 + unitIndex] >= 2 && memory[202 + unitIndex] == 0 && memory[303 + unitIndex] == 0) {
            // The assignment seeds shouldAttack with whether 6161 is 2. The tests below can only
            // clear it.
            if (shouldAttack = memory[6161 + unitIndex] == 2) {
                classifyTarget(memory[3131 + unitIndex], memory[3232 + unitIndex], true);
                if (bestAction >= 0) {
                    shouldAttack = false;
                }
                if (lookup[offsets[41] + memory[6464 + unitIndex]] == lookup[offsets[41] + chosenMove]) {
                    shouldAttack = false;
                }
                if (lookup[offsets[41] + chosenMove] == 0 && (world.defenceFlagPlaced || quietTurns < (byte) 50)) {
                    shouldAttack = false;
                }
                if (shouldAttack) {
                    memory[6464 + unitIndex] = 69;
                }
            }
            // Returning here also skips the reset of 808 and the issueMove call below.
            if (memory[1313 + unitIndex] <= 0 && memory[4646 + unitIndex] >= 0) {
                return;
            }
            if (memory[6161 + unitIndex] == 4) {
                // Values above 100 are shifted down by 101 and select row 99, otherwise row 0. For
                // example, 105 gives index 4 with row 99.
                memory[4444 + unitIndex] = (byte) (memory[4747 + unitIndex] - (memory[4747 + unitIndex] <= 100 ? 0 : 101));
                memory[4747 + unitIndex] = memory[4747 + unitIndex] <= 100 ? (byte) 0 : (byte) 99;
                // Consecutive rows give the two coordinates stored in 3131 and 3232.
                memory[3131 + unitIndex] = memory[offsetTable[memory[4747 + unitIndex]] + memory[4444 + unitIndex]];
                memory[3232 + unitIndex] = memory[offsetTable[memory[4747 + unitIndex] + 1] + memory[4444 + unitIndex]];
                if (distanceTo(memory[0 + unitIndex], memory[101 + unitIndex], 0) / 10 <= memory[4949 + unitIndex]) {
                    issueMove(1);
                    memory[6161 + unitIndex] = 0;
                } else {
                    setAction(unitIndex, (byte) 87);
                }
            }
            memory[808 + unitIndex] = 0;
            if (memory[6161 + unitIndex] > 0) {
                issueMove(memory[6161 + unitIndex] == 2 ? 0 : 2);
            }
        }
    }

    private void moveTick() {
        if ((memory[202 + unitIndex] != 0 || memory[303 + unitIndex] != 0 || memory[1313 + unitIndex] == -1) || (cellType / 10 > threshold && memory[808 + unitIndex] > 0)) {
            memory[2929 + unitIndex] = pickMode(unitIndex);
            swapOutcome = 0;
            if (followPath()) return;
            if ((memory[2929 + unitIndex] & 255) <= 7 && swapOutcome < 2) {
                stepMove();
                return;
            }
        } else if ((memory[2929 + unitIndex] & 255) <= 7) {
            memory[3030 + unitIndex] = 0;
            memory[1111 + unitIndex] = (byte) (memory[1111 + unitIndex] & 15);
            resetDisplayState();
            memory[808 + unitIndex] = 0;
        }
    }

    private void actionTick() {
        try {
        pendingMove = false;
        animationTimers();
        // The state byte is read unsigned, so states above 127 index mapTiles correctly. The rest
        // of the turn logic runs only when the state's timer has run out.
        if (memory[3030 + unitIndex] >= world.mapTiles[4][memory[2929 + unitIndex] & 0xff]) {
            memory[3030 + unitIndex] = 0;
            if (memory[4646 + unitIndex] < -1) memory[4646 + unitIndex] = -1;
            if ((memory[2929 + unitIndex] & 0xff) > 7) {
                if (checkSpecialState()) return;
                if (lookup[offsets[39] + memory[2828 + unitIndex]] == 2 && memory[1313 + unitIndex] == -3) {
                    if (memory[2828 + unitIndex] == 59 && memory[4646 + unitIndex] == 0 && lookup[offsets[138] + 156 + memory[8749 + memory[4444 + unitIndex]]] >= 0)
                        world.detachChain(memory[4444 + unitIndex], false);
                    leaveBuilding();
                    return;
                }
                if (tryEnterBuilding()) return;
                pendingMove = true;
            }
        }
        stepAction();
        return;
        } catch (Exception e) {
            // a failure while processing one unit is ignored
            return;
        }
    }

    private void animationTimers() {
        memory[3030 + unitIndex]++;
        // The high nibble of 1111 is a turn counter and the low nibble is the animation step. For
        // example, 0x23 becomes 0x33: the counter goes to 3 and the step stays 3.
        if (lookup[offsets[171] + (memory[2929 + unitIndex] & 0xff)] != -2) memory[1111 + unitIndex] += 16;
        if (memory[2828 + unitIndex] <= 4 && memory[offsetTable[lookup[offsets[26] + memory[2828 + unitIndex]]] + memory[4444 + unitIndex]] > 0
                && world.mapTiles[5][memory[2929 + unitIndex] & 0xff] == memory[3030 + unitIndex]) {
            // Strikes the cell ahead: table 1 holds dx at the direction and dy at 8 + direction.
            // This happens only on the turn the timer equals mapTiles[5].
            meleeStrike(memory[0 + unitIndex] + lookup[offsets[1] + memory[606 + unitIndex]], memory[101 + unitIndex] + lookup[offsets[1] + 8 + memory[606 + unitIndex]], 0);
        }
        // At the end of the timer, states 35 and 36 shoot at the reserved tile; projectileStep
        // hits it when the shot lands.
        if (memory[3030 + unitIndex] == world.mapTiles[4][memory[2929 + unitIndex] & 0xff] && memory[2929 + unitIndex] >= 35 && memory[2929 + unitIndex] <= 36) {
            launchProjectile(memory[0 + unitIndex], memory[101 + unitIndex], 0, 0);
        }
        if (memory[2929 + unitIndex] == 22 && memory[3030 + unitIndex] == 10 && memory[2828 + unitIndex] <= 26) {
            if (memory[2828 + unitIndex] < 26) counters[side][23] += memory[3636 + unitIndex];
            applyActionStats();
        }
    }

    /** Concludes a completed move: the unit leaves its group and takes the reserved tile. */
    private void leaveBuilding() {
        memory[8932 + (memory[4444 + unitIndex])]--;
        // unlink this unit from the group's chain
        if (memory[8993 + memory[4444 + unitIndex]] == unitIndex) {
            memory[8993 + memory[4444 + unitIndex]] = memory[4545 + unitIndex];
        } else {
            slot = memory[8993 + memory[4444 + unitIndex]];
            while (memory[4545 + slot] != unitIndex && slot != 0) slot = memory[4545 + slot];
            memory[4545 + slot] = memory[4545 + unitIndex];
        }
        // -1 marks "no slot in a group". The cleared link keeps the unit out of any chain.
        memory[4646 + unitIndex] = -1;
        memory[4545 + unitIndex] = 0;
        updateGroupRadius(memory[4444 + unitIndex]);
        scanTargets(1, 127, memory[8383 + memory[4444 + unitIndex]] + lookup[offsets[24] + memory[8749 + memory[4444 + unitIndex]]], memory[8444 + memory[4444 + unitIndex]] + lookup[offsets[25] + memory[8749 + memory[4444 + unitIndex]]]);
        // The reserved tile becomes the unit's position, and the sub-tile offsets restart at zero.
        memory[0 + unitIndex] = memory[3131 + unitIndex];       // take the reserved tile
        memory[101 + unitIndex] = memory[3232 + unitIndex];
        memory[202 + unitIndex] = 0;  // sub-tile offset
        memory[303 + unitIndex] = 0;
        memory[606 + unitIndex] = lookup[offsets[111] + memory[8749 + memory[4444 + unitIndex]]];
        // The grid stores the unit id as a byte. Negative grid values are cell markers (see
        // stepMove), not units.
        cellGrid[memory[101 + unitIndex]][memory[0 + unitIndex]] = (byte) unitIndex;
        memory[1313 + unitIndex] = 0;
        memory[1818 + unitIndex] -= 2;
        if (memory[2828 + unitIndex] == 59) {
            memory[6464 + unitIndex] = 69; memory[6262 + unitIndex] = memory[0 + unitIndex]; memory[6363 + unitIndex] = memory[101 + unitIndex]; }
        resetDisplayState();
        // This keeps the turn counter and restarts the animation step at 0.
        memory[1111 + unitIndex] &= 240;
        memory[5050 + unitIndex] = memory[1010 + unitIndex];
        world.markArea(memory[0 + unitIndex], memory[101 + unitIndex], 1, 1);
        if (lookup[offsets[160] + memory[2828 + unitIndex]] == 69) {
            if (!seekNeeds()) {
                // The new target lies within about 3 tiles of the unit, kept inside the map.
                scanTargets(1, 21,
                        clamp(memory[0 + unitIndex] - 3 + (world.randomBelow(255, 6)), 0, world.mapWidth-1),
                        clamp(memory[101 + unitIndex] - 3 + (world.randomBelow(255, 6)), 0, world.mapHeight-1));
                chooseIdleAction();
            }
            planPathToTarget();
            cellType = distanceTo(memory[0 + unitIndex], memory[101 + unitIndex], 0);
            return;
        }
        if (memory[6161 + unitIndex] < 2) decideTarget();
    }

    /* ---- the unit's turn decision: whether it moves on, holds, or heads for a new target ---- */
    private void stepAction() {
        // && binds tighter than ||. The branch runs when the state is not -2 and the high nibble
        // has reached the kind's threshold, or when the state is -2 and a move is pending.
        if (lookup[offsets[171] + (memory[2929 + unitIndex] & 0xFF)] != -2 && ((memory[1111 + unitIndex] & 0xFF) >> 4) >= lookup[offsets[37] + memory[2828 + unitIndex]]
                || lookup[offsets[171] + (memory[2929 + unitIndex] & 0xFF)] == -2 && pendingMove) {
            // This clears the turn counter and keeps the animation step.
            memory[1111 + unitIndex] &= 15;
            if (memory[2828 + unitIndex] == 84 && memory[3939 + unitIndex] >= 28 && memory[3939 + unitIndex] <= 49 && canAfford(memory[3939 + unitIndex] - 28, false, unitIndex)) memory[404 + unitIndex] = 100;
            if (memory[4444 + unitIndex] >= 0 && cellType / 10 <= threshold && decideAction() && (memory[2828 + unitIndex] != 69 || memory[6161 + unitIndex] < 2)) {
                if (memory[3131 + unitIndex] == memory[0 + unitIndex] && memory[3232 + unitIndex] == memory[101 + unitIndex]) {
                    if (cellGrid[memory[101 + unitIndex]][memory[0 + unitIndex]] != unitIndex) return;
                } else {
                    // assignJobs may return a different unit. All fields below are read
                    // for that unit.
                    if (memory[2828 + unitIndex] == 58) unitIndex = assignJobs(unitIndex);
                    cellType = distanceTo(memory[0 + unitIndex], memory[101 + unitIndex], 0);
                    planPathToTarget();
                    // A positive 808 makes the unit wait instead of stepping this turn.
                    if (memory[808 + unitIndex] > 0) return;
                }
                pendingMove = true;
            }
        }
        if (pendingMove) chooseAnimation(cellType);
    }

    private void updateActionMode() {
        if (lookup[offsets[40] + memory[2828 + unitIndex]] != -1) {
            // A mode change resets 3636. Without a fixed mode for the kind, the mode clears once
            // 3636 reaches zero.
            if (memory[3535 + unitIndex] != lookup[offsets[40] + memory[2828 + unitIndex]]) {
                memory[3636 + unitIndex] = 0;
                memory[3535 + unitIndex] = lookup[offsets[40] + memory[2828 + unitIndex]];
            }
            return;
        }
        if (memory[3636 + unitIndex] == 0) memory[3535 + unitIndex] = 0;
    }

    /* Fallback movement for units not in state 17, 60 or 84. */
    private void decideFallback() {
        if (memory[2828 + unitIndex] != 69) {
            if ((this.lookup[this.offsets[27] + memory[2828 + unitIndex]] & 64) > 0) {
                if (memory[2828 + unitIndex] != 65) {
                    memory[3131 + unitIndex] = memory[6262 + unitIndex];
                    memory[3232 + unitIndex] = memory[6363 + unitIndex];
                } else {
                    this.chooseTarget(2);
                }
                this.issueMove(2);
                return;
            }
            if (this.chooseTarget(6)) {
                this.issueMove(2);
                return;
            }
            memory[4444 + unitIndex] = -6;
            return;
        }
        memory[3131 + unitIndex] = memory[0 + unitIndex];
        memory[3232 + unitIndex] = memory[101 + unitIndex];
    }

    /** Refresh a unit's sprite frame from its display state. */
    private void resetDisplayState() {
        // Display state 7 maps to frame 8 (7 % 7 = 0), the same frame as state 0. States 1 and 6
        // give frames 9 and 14.
        this.memory[2929 + this.unitIndex] = (byte)(this.pickMode(this.unitIndex) % 7 + 8);
    }

    /* Pick state 69 or 17 depending on the unit's level. */
    private void chooseIdleAction() {
        if (this.memory[1414 + this.unitIndex] >= 12) {
            this.setAction(this.unitIndex, (byte)69);
        } else {
            this.setAction(this.unitIndex, (byte)17);
        }
    }

    private void reinitInsideGroup() {
        findOwnGroup(true);
        memory[2929 + unitIndex] = lookup[offsets[173] + lookup[offsets[174] + memory[8749 + memory[4444 + unitIndex]]] + memory[4646 + unitIndex]];
        memory[3030 + unitIndex] = 0;
        // -3 makes processMembers skip this unit.
        memory[1313 + unitIndex] = -3;

        world.checkSelectedHit(memory[4444 + unitIndex]);
        // Saves the current x (slice 0) and y (slice 101).
        memory[3131 + unitIndex] = memory[0 + unitIndex];
        memory[3232 + unitIndex] = memory[101 + unitIndex];
        if (lookup[offsets[39] + memory[2828 + unitIndex]] != 2) {
            setAction(unitIndex, (byte) 59);
        }
    }

    private void rollMorale() {
        // Example: counts of 10 and 4 give 50 - 18 = 32 before the random term. The result is kept
        // in 0..99.
        memory[505 + unitIndex] = (byte) clamp(50 - (counters[side][11] - counters[side][16]) * 3 + world.randomBelow(65535, 30), 0, 99);
    }

    private void spawnFromHome() {
        if (world.level == 3) {
            return;
        }
        if (side == 1) {
            if (counters[side][11] >= lookup[offsets[275 + world.flagKind] + world.level]) {
                counters[1][18] = 0;
            }
        }
        // -1 arms the spawn and any other value blocks it. Side 1 is disarmed once counters[1][11]
        // reaches its threshold.
        if (counters[side][18] != -1) {
            return;
        }
        for (buildSite = side * 30 + 1; buildSite <= (side + 1) * 30; buildSite++) {
            if (memory[8505 + buildSite] != 0 && (memory[8749 + buildSite] == 2) && memory[8932 + buildSite] <= 3) {
                // Only a cell outside the visible block qualifies. Finding one disarms the spawn
                // even if nothing is placed.
                if ((memory[8383 + buildSite] < world.scrollX - 1) || (memory[8444 + buildSite] < world.scrollY - 1) || (memory[8383 + buildSite] > world.scrollX + world.boxWidth) || (memory[8444 + buildSite] > world.scrollY + world.boxHeight)) {
                    counters[side][18] = 0;
                    if ((side != 1) || (alert <= 0)) {
                        // This loop overwrites unitIndex, which createUnit's result replaces below.
                        for (unitIndex = side * 50 + 1, genderBits = 0; unitIndex <= (side + 1) * 50; unitIndex++) {
                            if ((memory[1919 + unitIndex] > 0) && (memory[1414 + unitIndex] >= 12)) {
                                genderBits |= memory[1515 + unitIndex] + 1;
                            }
                        }
                        // Bits 1 and 2 must both be set, e.g. one living level-12 unit with 1515 =
                        // 0 and one with 1515 = 1.
                        if (genderBits != 3) {
                            return;
                        }
                        memory[9237 + buildSite] = 0;
                        if ((unitIndex = world.createUnit((byte) side,
                                memory[8383 + buildSite], memory[8444 + buildSite], (byte) (2 + side * 10), (byte) 0)) >= 1) {
                            memory[4444 + unitIndex] = (byte) buildSite;
                            memory[8932 + buildSite]++;
                            assignFormationSlot();
                            memory[4545 + unitIndex] = memory[8993 + buildSite];
                            // Prepends the new unit to the house's member list.
                            memory[8993 + buildSite] = (byte) unitIndex;
                            memory[1313 + unitIndex] = -3;

                            memory[2929 + unitIndex] = (side == 0) ? (byte) 71 : (byte) 70;
                            memory[3030 + unitIndex] = 0;
                            memory[2828 + unitIndex] = 59;
                        }
                    }
                    return;
                }
            }
        }
    }

    private boolean scriptedEventLevel4() {
        // Needs phase 1 or 2 and a focusPosition of at least 10000 for 1 or 17000 for 2 (3000 +
        // 7000 per step).
        if (memory[1919 + counters[0][17]] > 0 && memory[1414 + counters[0][17]] >= 12
                && phase > 0 && phase < 3 && world.focusPosition >= 3000 + phase * 7000
                && quietTurns >= 50) {
            fillCastList(0, 0, 1);
            world.advanceScene(phase == 1 ? 53 : 54);
            // Adding 50 marks the step as used, and sideAiTick returns early from then on.
            phase += 50;
            return true;
        }
        return false;
    }

    private boolean scriptedEventStep() {
        if (phase < lookup[offsets[291] + world.level]
                && (world.level == 3 || memory[1919 + counters[0][17]] > 0
                && memory[1414 + counters[0][17]] >= 12)) {
            actionType = lookup[offsets[287] + lookup[offsets[288] + world.level] + phase];
            // 1000000 means no start tick has been stored yet. The first action 3 with
            // counters[1][11] at or below 0 stores the current tick, and the action fires 40 ticks
            // after that.
            if (counters[1][11] <= 0 && actionType == 3 && coolDown == 1000000) {
                coolDown = world.focusPosition;
            }
            if (actionType >= 3 && actionType <= 9) {
                if (actionType == 7) {
                    if (world.level != 3 || phase != 2 || quietTurns >= 50) {
                        countI = 1;
                        while (countI <= 50) {
                            if (memory[1919 + countI] > 0
                                    && memory[1414 + countI] >= 12
                                    && memory[202 + countI] == 0
                                    && memory[303 + countI] == 0) {
                                checkScriptZone(countI, 0, memory[countI], memory[101 + countI]);
                                // Returns only once phase has reached 50. Until then the
                                // scan moves on to the next live slot.
                                if (phase >= 50) {
                                    if (world.level == 3) {
                                        // countI is shared with updateResourceBlock and is reused
                                        // here to walk the first five entries of the scene cast
                                        // that checkScriptZone listed in effectBuffer.
                                        countI = 0;
                                        while (countI < 5) {
                                            if (world.effectBuffer[countI] != 0) {
                                                resetGoalToPosition(world.effectBuffer[countI], true);
                                            }
                                            countI++;
                                        }
                                    }
                                    return true;
                                }
                            }
                            countI++;
                        }
                    }
                } else if (actionType == 3 && world.focusPosition - coolDown > 40
                        || coolDown > 2 && actionType == 4
                        || world.focusPosition - coolDown > (world.level < 2 ? 30 : 120) && actionType == 5
                        || actionType == 6 && counters[1][14] < 5
                        || actionType == 8 && memory[8536] == 0) {
                    if (world.level < 2) {
                        scriptSideMask = (byte) (actionType == 4 ? 3 : 0);
                    }
                    if (actionType != 8) {
                        if (actionType == 6) {
                            placeUnits(8, 21, 72, (byte) 1, (byte) 3);
                            placeUnits(8, 21, 75, (byte) 1, (byte) 3);
                            // actionType is reused as the counter over side-1 units 51-100. The
                            // scene below does not read it.
                            actionType = 51;
                            while (actionType <= 100) {
                                if (memory[1919 + actionType] > 0) {
                                    memory[6161 + actionType] = 2;
                                    memory[4747 + actionType] = -1;
                                    memory[3131 + actionType] = memory[8384];
                                    memory[3232 + actionType] = memory[8445];
                                }
                                actionType++;
                            }
                        } else {
                            fillCastList(0, 0, 1);
                        }
                    }
                    world.advanceScene(lookup[offsets[286] + lookup[offsets[288] + world.level] + phase]);
                    phase += 50;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns -1 when no action applies. Category 2 may still set bestDir to 7 on the way out.
     */
    private byte cellActionOverride() {
        if (zoneCounts[3] == 0) {
            if (zoneCounts[0] == 2) {
                if (memory[1414 + unitIndex] < 12) {
                    return 11;
                }
                if (zoneCounts[1] == 1 && lookup[offsets[77] + memory[6565 + unitIndex]] != -1) {
                    return 6;
                }
                if (zoneCounts[1] == 5 && lookup[offsets[77] + memory[6565 + unitIndex]] < 0) {
                    return 7;
                }
                if (zoneCounts[1] == 3 && unitIndex != counters[0][17]) {
                    return 10;
                }
                if (memory[8810 + zoneCounts[2]] > 0
                        && memory[8810 + zoneCounts[2]] != unitIndex) {
                    bestDir = 7;
                }
            } else if (zoneCounts[0] == 3 && zoneCounts[1] == 5
                    && memory[6565 + unitIndex] != 2) {
                return 8;
            }
        }

        return -1;
    }

    /*
     * Members that the code above calls and that neither copy of this class declares, written
     * from their callers and the fields they serve.
     */

    /**
     * The coarse route for pathCostViaWaypoints: points from the unit's cell (row, col) to its
     * goal (goalRow, goalCol) in unitOrders ([0] x, [1] y), spread evenly along the straight line
     * and at most 12 cells apart on either axis, so that each leg stays inside the 25x25 distance
     * table and gets its own detour search in buildPath. A goal 30 columns and 6 rows away gives
     * 3 legs of (10, 2). Returns the number of legs, 0 when the unit stands on its goal. The walk
     * flags start set: a leg without obstacles leaves them as they are, and both clear would end
     * the route there.
     */
    private byte sumCodes(int row, int col, int goalRow, int goalCol) {
        segmentCount = (byte) ((Math.max(Math.abs(goalCol - col), Math.abs(goalRow - row)) + 11) / 12);
        if (segmentCount == 0) {
            return 0;
        }
        for (segmentIndex = 0; segmentIndex <= segmentCount; segmentIndex++) {
            unitOrders[0][segmentIndex] = (byte) (col + (goalCol - col) * segmentIndex / segmentCount);
            unitOrders[1][segmentIndex] = (byte) (row + (goalRow - row) * segmentIndex / segmentCount);
        }
        targetActive[0] = true;
        targetActive[1] = true;
        return segmentCount;
    }

    /**
     * One step of the shot that launchProjectile set up: the step counter 5858 advances and the
     * pixel offsets 5454/5555 from the launch cell 5252/5353 grow by the per-step amounts
     * 5656/5757 (GameCanvas draws the shot from these, lifted by pathBufferA[5858]). After the
     * last step, 5959, the shot lands on the cell those offsets reach, 22 by 16 pixels a cell and
     * kept on the map, and hits it with the shooter's ranged power, as the older copy's ranged
     * hit did at once; 5959 back at 0 ends the flight.
     */
    private void projectileStep() {
        memory[unitIndex + 5858]++;
        memory[unitIndex + 5454] += memory[unitIndex + 5656];
        memory[unitIndex + 5555] += memory[unitIndex + 5757];
        if (memory[unitIndex + 5858] >= memory[unitIndex + 5959]) {
            int landX = clamp(memory[unitIndex + 5252] + (memory[unitIndex + 5454] + (memory[unitIndex + 5454] < 0 ? -11 : 11)) / 22,
                    0, world.mapWidth - 1);
            int landY = clamp(memory[unitIndex + 5353] + (memory[unitIndex + 5555] + (memory[unitIndex + 5555] < 0 ? -8 : 8)) / 16,
                    0, world.mapHeight - 1);
            memory[unitIndex + 5959] = 0;
            hitCell(landX, landY, side, lookup[offsets[79] + memory[unitIndex + 2828]], memory[unitIndex + 4444], 0,
                    memory[unitIndex + 1616] / 3 + lookup[offsets[102] + memory[unitIndex + 6565]], 0);
        }
    }

    /**
     * The first free cell within 15 of the unit's own cell (ownCell) or of its work goal
     * 6262/6363 becomes its goal (scanTargets mode 0 also starts the move there).
     */
    private boolean scanNearby(boolean ownCell) {
        return scanTargets(0, 15, ownCell ? memory[unitIndex + 0] : memory[unitIndex + 6262],
                ownCell ? memory[unitIndex + 101] : memory[unitIndex + 6363]);
    }

    /**
     * A special action (94..97, a job that assignJobs handed to the leader of a type-8 building)
     * is over: the in-progress mark that chooseAnimation put on the job (setObjectSlotValue 1,
     * 7979 bit 16) is taken back and the job leaves the queue. A unit whose target is gone waits
     * for its next job (57) where it stands.
     */
    private void endSpecialAction() {
        if ((memory[unitIndex + 7979] & 16) != 0) {
            world.setObjectSlotValue(unitIndex, (byte) 0);
            memory[unitIndex + 7979] &= 239;
        }
        dequeueJob();
        if (memory[offsetTable[lookup[offsets[26] + memory[unitIndex + 2828]]] + memory[unitIndex + 4444]] <= 0) {
            setAction(unitIndex, (byte) 57);
            resetGoalToPosition(unitIndex, false);
        }
    }

    /**
     * The unit is taken off the building it was heading for (4444, an action of table-39 kind 1)
     * before a new order: a building that counted it on arrival (1313 at -1, as tryEnterBuilding
     * left it) counts it no more, and unless keepLeader its leader link (8810) to the unit is cut
     * (a house keeps its resident count there). The unit is then left without a target.
     */
    private void detachUnit(int unit, boolean keepLeader) {
        if (lookup[offsets[39] + memory[unit + 2828]] == 1 && memory[unit + 4444] > 0) {
            if (memory[unit + 1313] == -1 && (memory[memory[unit + 4444] + 8810] != unit
                    || memory[memory[unit + 4444] + 8749] == 2 && memory[memory[unit + 4444] + 8627] == 0)) {
                memory[memory[unit + 4444] + 8932]--;
            }
            if (!keepLeader && memory[memory[unit + 4444] + 8810] == unit
                    && (memory[memory[unit + 4444] + 8749] != 2 || memory[memory[unit + 4444] + 8627] != 0)) {
                memory[memory[unit + 4444] + 8810] = 0;
            }
        }
        memory[unit + 1313] = 0;
        memory[unit + 4444] = -1;
    }

    /**
     * Before the building loop: a damaged building below type 12 that is neither being repaired
     * nor upgraded (8627 at 0) gets one point of 8505 back every 64 ticks, staggered by its id,
     * as the older copy did in its building pass.
     */
    private void beginBuildingPass() {
        for (unitIndex = 1; unitIndex <= 60; unitIndex++) {
            if (memory[unitIndex + 8505] > 0 && memory[unitIndex + 8505] < memory[unitIndex + 8566]
                    && memory[unitIndex + 8749] < 12 && memory[unitIndex + 8627] == 0
                    && (world.focusPosition & 63) == (unitIndex & 31)) {
                memory[unitIndex + 8505]++;
            }
        }
    }

    /**
     * The scripted part of the level waits while side 0 has no hero (stats[0][17] dead or a
     * child; not on level 3, nor on level 2 past step 2). Once the side is quiet, has adults and
     * no ending runs, the player is asked to pick a new hero: GameCanvas's choose-hero mode
     * (heroChoicePending) with hint 18, the one hint startAction lets through in that mode. True
     * while that choice is pending and side 0 still has an adult to pick, so a side that is gone
     * meets its ending.
     */
    private boolean isFinished() {
        if (world.level != 3 && (world.level != 2 || phase <= 2)
                && (memory[counters[0][17] + 1919] <= 0 || memory[counters[0][17] + 1414] < 12)) {
            for (otherUnit = 1; otherUnit <= 50; otherUnit++) {
                if (memory[otherUnit + 1919] > 0 && memory[otherUnit + 1414] >= 12) {
                    if (!world.heroChoicePending && counters[0][11] > 0 && phase < 50 && world.delayTimer == 0 && quietTurns >= 50) {
                        world.heroChoicePending = true;
                        world.startAction((byte) 18, (byte) 0, (byte) 0);
                    }
                    return world.heroChoicePending;
                }
            }
        }
        return false;
    }

    /**
     * An adult without a home (3434 below 1) moves into the nearest intact house of its side
     * that has fewer than four residents (8810, which leaveHome counts down again; spawnUnit
     * adds 4 to the side's housing, stats 16, for each house).
     */
    private void seekItem() {
        bestScore = 1000000;
        for (otherUnit = side * 30 + 1; otherUnit <= (side + 1) * 30; otherUnit++) {
            if (memory[otherUnit + 8505] > 0 && memory[otherUnit + 8749] == 2 && memory[otherUnit + 8627] == 0
                    && memory[otherUnit + 8810] < 4) {
                limitC = (memory[otherUnit + 8383] - memory[unitIndex + 0]) * (memory[otherUnit + 8383] - memory[unitIndex + 0])
                        + (memory[otherUnit + 8444] - memory[unitIndex + 101]) * (memory[otherUnit + 8444] - memory[unitIndex + 101]);
                if (limitC < bestScore) {
                    bestScore = limitC;
                    bestPiece = otherUnit;
                }
            }
        }
        if (bestScore < 1000000) {
            memory[unitIndex + 3434] = (byte) bestPiece;
            memory[bestPiece + 8810]++;
        }
    }

    /**
     * A sick unit (7979 bit 4) standing on its own cell passes the sickness on: each unit on the
     * eight cells around it that is alive, healthy and not immune (8080 not negative; a cure in
     * adjustHealth sets -100) falls sick with one chance in four.
     */
    private void attack() {
        for (bestDir = 0; bestDir < 8; bestDir++) {
            int x = memory[unitIndex + 0] + lookup[offsets[1] + bestDir];
            int y = memory[unitIndex + 101] + lookup[offsets[1] + 8 + bestDir];
            if (x >= 0 && y >= 0 && x < world.mapWidth && y < world.mapHeight) {
                otherUnit = cellGrid[y][x];
                if (otherUnit >= 1 && otherUnit <= 100 && memory[otherUnit + 1919] > 0
                        && (memory[otherUnit + 7979] & 4) == 0 && memory[otherUnit + 8080] >= 0
                        && world.randomBelow(255, 4) == 0) {
                    memory[otherUnit + 7979] |= 4;
                }
            }
        }
    }

    /**
     * Every other tick for a healthy unit: 8080 counts up to 100 (a cure sets it to -100, so a
     * cured unit stays immune for a while). Past that, a unit that is starving or exhausted (2121
     * or 2020 at 0) falls sick, 7979 bit 4, which drainNeeds then charges against its health.
     */
    private void setFlag() {
        if (memory[unitIndex + 8080] < 100) {
            memory[unitIndex + 8080]++;
        } else if (memory[unitIndex + 2121] == 0 || memory[unitIndex + 2020] == 0) {
            memory[unitIndex + 7979] |= 4;
        }
    }

    /**
     * A chat (startChat: states -100/-101 with a speech sprite in 4646) is broken off: the sprite
     * goes and the unit turns away from its partner.
     */
    private void flee() {
        memory[unitIndex + 4646] = -1;
        memory[unitIndex + 606] = (byte) (memory[unitIndex + 606] + 4 & 7);
    }

    /**
     * A house (type 2) was just built: homeless adults of its side (3434 below 1) move in until it
     * holds four residents, counted in 8810 as seekItem does.
     */
    final void confirmSlot(int house) {
        for (otherUnit = (house - 1) / 30 * 50 + 1; otherUnit <= (house - 1) / 30 * 50 + 50 && memory[house + 8810] < 4; otherUnit++) {
            if (memory[otherUnit + 1919] > 0 && memory[otherUnit + 1414] >= 12 && memory[otherUnit + 3434] < 1) {
                memory[otherUnit + 3434] = (byte) house;
                memory[house + 8810]++;
            }
        }
    }

    /**
     * A scene of the special style 9 (one that plays where the view stands) has ended: it
     * completes the level script's current step. The step is marked as run, as checkScriptZone
     * and scriptedEventStep do when they start their scene (phase + 50), so that advanceTurn,
     * which calls this, moves the script on to the next step (phase - 49) and restarts its timing.
     */
    final void finishPhase() {
        if (phase < 50) {
            phase += 50;
        }
    }
}
