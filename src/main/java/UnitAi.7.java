// File: UnitAi.java (excerpt)
// This file is one part of the UnitAi class. The other parts hold its remaining members, so a member that looks
// unassigned, unused or undeclared here may be assigned, used or declared there. This part covers unit
// turn processing, order handling, spawning, target checks and cursor-driven actions.
// Members used here that are declared in other parts:
//   boolean searchMoves(int i, int i1, int i2, int i3)
//   void setTile(int i, int i1)
//   void finishOrder(int i)
//   int movementCost(int i, int i1, int i2)
//   static int clamp(int i, int i1, int i2)
//   void decideMove()
//   void trySpendSupply()
//   void clearUnit(int i)
//   void removeUnit(int i)
//   boolean findTarget(int i)
//   boolean canStepOnto(byte b1)
//   void tryCastSpell(int i, int i1, int i2, int i3)
//   void fillNeighborList(int i, int i1, int i2)
public final class UnitAi {
    GameCanvas context;
    /**
     * Flat per-unit table: each property is a block at a fixed offset, read as unitData[offset +
     * slot]. Slots 1-50 and 51-100 are the two teams, and unitData[slot] and unitData[101 + slot]
     * serve as a unit's column and row.
     */
    byte[] unitData;
    byte[][][] cellFlags;
    short[][] counters;
    byte[] flags;
    short[] tableOffsets;
    short[] rowOffsets;
    short[] limits;
    /**
     * Indexed [row][column]. placeUnits treats any nonzero cell as taken, and assignCombatTargets
     * compares a cell with a unit slot number.
     */
    byte[][] boardGrid;
    byte currentPhase;
    byte[] colors;
    byte[] pieceKinds;
    byte[] aimCode;
    byte mode;
    int candidateIndex;
    int spawnedUnit;
    /**
     * Step counter for the scripted actions. tryTriggerEvent and tryExecuteAction leave it at 50
     * or more once a step fires, and updateTurnTimers does nothing from then on.
     */
    byte actionPoints;
    byte spawnIndex;
    byte dirA;
    byte cycle;

    short[] gridSizes;
    int team;
    /**
     * Current unit slot. handleUnitOrders, updateUnitGoal, trySpecialAttack, completeOrder and
     * getCheckAction read it instead of taking a parameter, and many loops here overwrite it.
     */
    int unit;
    int counter2;
    int cursor4;
    int index2;
    int hits;
    int delay;
    int campCount;
    int flagCount;
    byte attackFlag;
    byte firstTarget;
    int action;
    int rate;
    int colCount;
    int other;
    int bestDist;
    int dist;
    int bestSlot;
    byte aiMode;
    int loopK;
    int attackRange;
    int cand;
    int nextSpawnTick;
    int bestScore;
    int anchor;

    int cursor2;
    byte direction;
    byte idleTurns;
    int slot;
    int slotIndex;

    byte[] priorities;
    byte priorityLimit;
    byte spawnType;
    byte spawnStep;
    /**
     * Team-0 slot found inside the watch rectangle, or -1. Goal updates and the spawn event wait
     * while it is set.
     */
    byte focusUnit;
    int nextEventTick;
    int lastEventTick;
    /**
     * Reused as a flags index and, inside updateCycle's unit loop, as the unit's position 0-49
     * within its team, which updateUnitGoal uses to index priorities.
     */
    int tmpIndex;

    /**
     * placeUnits tags new kind-1 units only while this is zero or more. planNextSpawn sets it to
     * 0, and updateCycle ends by setting it to -1.
     */
    int activeCount;
    /**
     * Four-byte result of setCheckResult: [0] category, [1] looked-up entry, [2] derived index,
     * [3] parity bit.
     */
    byte[] actionBuf;

    /**
     * Acts on record cursor2 (column 9733, row 9783, value 9833, timer 9883) only while its timer
     * entry is zero. The value-7 test runs before the value-6 test, so a record moved from 6 to 7
     * is not cleared in the same call. Clearing empties the board cell and marks that one-cell
     * region for redraw.
     */
    private void processTileState() {
        if (unitData[9883 + cursor2] == 0) {
            if (unitData[9833 + cursor2] == 7) {
                unitData[9833 + cursor2] = 0;
                boardGrid[unitData[9783 + cursor2]][unitData[9733 + cursor2]] = 0;
                context.markRegion(unitData[9733 + cursor2], unitData[9783 + cursor2], 1, 1);
            }
            if (unitData[9833 + cursor2] == 6) {
                unitData[9833 + cursor2] = 7;
                // The new timer comes from table 110, entry 7. While it is nonzero, later calls
                // skip this record.
                unitData[9883 + cursor2] = flags[tableOffsets[110] + 7];
                context.markRegion(unitData[9733 + cursor2], unitData[9783 + cursor2], 1, 1);
            }
            // Runs after either change on the same record, and overwrites team and unit.
            scanUnitsAtCursor();
        }
    }

    /**
     * Needs slot counters[0][17] present, using the liveness test found across this part (entry
     * 1919 above 0, 1414 at least 12). It also needs actionPoints of 1 or 2, idleTurns of at least
     * 50, and a tick of at least 3000 + 7000 × actionPoints: 10000 for step 1, 17000 for step 2.
     * Adding 50 takes actionPoints out of the 1-2 range, so the event cannot fire again while that
     * value stands.
     */
    private boolean tryTriggerEvent() {
        if (unitData[1919 + counters[0][17]] > 0 && unitData[1414 + counters[0][17]] >= 12
                && actionPoints > 0 && actionPoints < 3 && context.gameTick >= 3000 + actionPoints * 7000
                && idleTurns >= 50) {
            fillNeighborList(0, 0, 1);
            context.showMessage(actionPoints == 1 ? 53 : 54);
            actionPoints += 50;
            return true;
        }
        return false;
    }

    /**
     * Runs only while actionPoints is under the difficulty's limit from table 291 and, except on
     * difficulty 3, while slot counters[0][17] passes the liveness test. Returns true only when a
     * step fires, leaving actionPoints at 50 or more.
     */
    private boolean tryExecuteAction() {
        if (actionPoints < flags[tableOffsets[291] + context.difficulty2]
                && (context.difficulty2 == 3 || unitData[1919 + counters[0][17]] > 0
                && unitData[1414 + counters[0][17]] >= 12)) {
            // Table 288 gives each difficulty's row start in table 287, and actionPoints picks the
            // entry. With row start 4 and actionPoints 1, flags[tableOffsets[287] + 5] is read;
            // the message from table 286 is indexed the same way.
            action = flags[tableOffsets[287] + flags[tableOffsets[288] + context.difficulty2] + actionPoints];
            // 1000000 marks campCount as not yet started. The first action-3 step seen after
            // counters[1][11] drops to zero or below stores the tick. Until then gameTick -
            // campCount is negative, so the action-3 and action-5 timers cannot pass.
            if (counters[1][11] <= 0 && action == 3 && campCount == 1000000) {
                campCount = context.gameTick;
            }
            if (action >= 3 && action <= 9) {
                // Casts from each team-0 unit that passes the liveness test and has zero in
                // entries 202 and 303, stopping once actionPoints reaches 50. If it never does,
                // false is returned and actionPoints is unchanged here. Difficulty 3 skips this at
                // step 2 while idleTurns is under 50.
                if (action == 7) {
                    if (context.difficulty2 != 3 || actionPoints != 2 || idleTurns >= 50) {
                        cursor2 = 1;
                        while (cursor2 <= 50) {
                            if (unitData[1919 + cursor2] > 0
                                    && unitData[1414 + cursor2] >= 12
                                    && unitData[202 + cursor2] == 0
                                    && unitData[303 + cursor2] == 0) {
                                tryCastSpell(cursor2, 0, unitData[cursor2], unitData[101 + cursor2]);
                                if (actionPoints >= 50) {
                                    if (context.difficulty2 == 3) {
                                        cursor2 = 0;
                                        // On difficulty 3, each nonzero entry among the first five
                                        // of context.activeList gets its target and stored
                                        // destination reset and its tile set to 69.
                                        while (cursor2 < 5) {
                                            if (context.activeList[cursor2] != 0) {
                                                refreshUnitPosition(context.activeList[cursor2], true);
                                            }
                                            cursor2++;
                                        }
                                    }
                                    return true;
                                }
                            }
                            cursor2++;
                        }
                    }
                } else if (action == 3 && context.gameTick - campCount > 40
                        || campCount > 2 && action == 4
                        || context.gameTick - campCount > (context.difficulty2 < 2 ? 30 : 120) && action == 5
                        || action == 6 && counters[1][14] < 5
                        || action == 8 && unitData[8536] == 0) {
                    if (context.difficulty2 < 2) {
                        aiMode = (byte) (action == 4 ? 3 : 0);
                    }
                    if (action != 8) {
                        if (action == 6) {
                            // Attempts eight kind-1 placements at column 21, row 72, and eight at
                            // row 75. It then reuses action as a slot counter over 51-100, so
                            // action ends at 101. Each present team-1 unit takes its target from
                            // the single entries 8384 and 8445.
                            placeUnits(8, 21, 72, (byte) 1, (byte) 3);
                            placeUnits(8, 21, 75, (byte) 1, (byte) 3);
                            action = 51;
                            while (action <= 100) {
                                if (unitData[1919 + action] > 0) {
                                    unitData[6161 + action] = 2;
                                    unitData[4747 + action] = -1;
                                    unitData[3131 + action] = unitData[8384];
                                    unitData[3232 + action] = unitData[8445];
                                }
                                action++;
                            }
                        } else {
                            // Actions 3, 4 and 5 reach this call; action 8 only shows the message.
                            fillNeighborList(0, 0, 1);
                        }
                    }
                    context.showMessage((int) flags[tableOffsets[286] + flags[tableOffsets[288] + context.difficulty2] + actionPoints]);
                    actionPoints += 50;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets context.cooldown only when it is zero. It becomes 1 when counters[1][14] is zero or
     * less and bit 1 of the difficulty's table-280 flags is set. Otherwise it becomes 50 when
     * counters[0][11] is zero or less, or when bit 2 is set and unitData[8506] is zero or less.
     * Since && binds tighter than ||, bit 2 gates only the 8506 test.
     */
    private void updateSpecialState() {
        if (counters[1][14] <= 0 && (flags[tableOffsets[280] + context.difficulty2] & 1) != 0) {
            if (context.cooldown == 0) {
                context.cooldown = 1;
            }
        } else if ((counters[0][11] <= 0 || unitData[8506] <= 0 && (flags[tableOffsets[280] + context.difficulty2] & 2) != 0)
                && context.cooldown == 0) {
            context.cooldown = 50;
        }
        // Difficulty 2 raises actionPoints to at least 2. Difficulty 5 starts cooldown at 1, and
        // advances the level only on a call that finds it exactly 20, resetting it to 0 first.
        if (counters[1][14] <= 4 && counters[1][11] <= 0) {
            switch (context.difficulty2) {
                case 2:
                    if (actionPoints < 2) {
                        actionPoints = 2;
                    }
                    break;
                case 5:
                    if (context.cooldown == 0) {
                        context.cooldown = 1;
                        return;
                    }
                    if (context.cooldown != 20) {
                        break;
                    }
                    context.cooldown = 0;
                    context.advanceLevel();
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Gives one timed message per spawnIndex. Runs only while bit 0 of retreatFlag is set,
     * difficulty2 is below 2, no menu is open, and spawnIndex is under the table-294 limit for the
     * current actionPoints.
     */
    private void updateProduction() {
        if ((context.retreatFlag & 1) != 1
                || context.difficulty2 >= 2
                || spawnIndex >= flags[tableOffsets[294] + actionPoints] || context.inMenu) {
            return;
        }
        // Table 296 gives the entry's wait type and table 298 its length d. Type 0 completes at d
        // counts; other types need 120. A match jumps the counter to 120 - d. Type 1 drops back to
        // 0 on any call without a match, so it completes only after one; types 2 and 4 keep
        // counting regardless.
        if (direction < 120 - flags[tableOffsets[298] + spawnIndex]) {
            switch (flags[tableOffsets[296] + spawnIndex]) {
                case 1:
                    unit = 1;
                    while (unit <= 30) {
                        // devMode skips this scan of slots 1-30, so type 1 then never matches.
                        if (!context.devMode && unitData[8505 + unit] > 0
                                && unitData[8749 + unit] == flags[tableOffsets[297] + spawnIndex]) {
                            direction = (byte) (120 - flags[tableOffsets[298] + spawnIndex]);
                            break;
                        }
                        unit++;
                    }
                    if (direction < 120 - flags[tableOffsets[298] + spawnIndex]) {
                        direction = 0;
                    }
                    break;
                case 2:
                    unit = 1;
                    while (unit <= 50) {
                        if (unitData[1919 + unit] > 0
                                && flags[tableOffsets[41] + unitData[2828 + unit]] == flags[tableOffsets[297] + spawnIndex]) {
                            direction = (byte) (120 - flags[tableOffsets[298] + spawnIndex]);
                            break;
                        }
                        unit++;
                    }
                    break;

                case 4:
                    if (counters[1][11] == 0 && context.lastWasRight) {
                        direction = (byte) (120 - flags[tableOffsets[298] + spawnIndex]);
                    }
                    break;
                default:
                    break;
            }
        }
        if ((context.gameTick & 7) == 0) {
            direction++;
        }
        // With d = 30, type 0 fires after 30 counts, one per eight ticks. A type-2 match sets 90,
        // and firing then needs 30 more counts to reach 120.
        if (direction >= (flags[tableOffsets[296] + spawnIndex] == 0 ? flags[tableOffsets[298] + spawnIndex] : (byte) 120)) {
            direction = 0;
            fillNeighborList(0, 0, 3);
            context.showMessage((int) flags[tableOffsets[295] + spawnIndex]);
            spawnIndex++;
            // After the tenth message, the next spawn event is set 500 ticks ahead.
            if (spawnIndex == 10) {
                nextEventTick = context.gameTick + 500;
            }
        }
    }

    /**
     * Resets the target (3131/3232) to the unit's position, then may push it one step. Table 1
     * holds a column delta at n and a row delta at n + 8, with n from entry 606. The step needs
     * 808 positive, 1313 not negative, the low byte of 2929 at most 7, and the low nibble of 1111
     * below half (rounded up) of a table-15 value. That value is picked by 606's parity and 1010
     * minus 7777; a value of 5 passes nibbles 0-2.
     */
    private void refreshUnitPosition(int idx, boolean sync) {
        unitData[3131 + idx] = unitData[idx];
        unitData[3232 + idx] = unitData[101 + idx];
        if ((unitData[2929 + idx] & 0xff) <= 7
                && (unitData[1111 + idx] & 0xf)
                < (flags[tableOffsets[15] + (unitData[606 + idx] & 1) * 9
                + unitData[1010 + idx] - unitData[7777 + idx]] + 1) / 2
                && unitData[1313 + idx] >= 0
                && unitData[808 + idx] > 0) {
            unitData[3131 + idx] += flags[tableOffsets[1] + unitData[606 + idx]];
            unitData[3232 + idx] += flags[tableOffsets[1] + 8 + unitData[606 + idx]];
        }
        unitData[808 + idx] = 0;
        // With sync, the target also becomes the stored destination (6262/6363) and the tile is
        // set to 69.
        if (sync) {
            unitData[6262 + idx] = unitData[3131 + idx];
            unitData[6363 + idx] = unitData[3232 + idx];
            setTile(idx, (byte) 69);
        }
    }

    /**
     * Matches kinds 10-16 whose target row and column equal the cursor2 record's; kind 13 matches
     * on row alone. Uses team and unit as counters, leaving them at 2 and 101.
     */
    private void scanUnitsAtCursor() {
        // Unit slots 1-50 belong to team 0, 51-100 to team 1
        team = 0;
        while (team < 2) {
            unit = team * 50 + 1;
            while (unit <= (team + 1) * 50) {
                if (unitData[3232 + unit] == unitData[9783 + cursor2]
                        && (unitData[3131 + unit] == unitData[9733 + cursor2]
                        || unitData[2828 + unit] == 13)
                        && unitData[2828 + unit] >= 10
                        && unitData[2828 + unit] <= 16) {
                    // Clears a non-negative entry 4444 to -1 along with 808. Kinds 12 and 16 with
                    // positive 3636 also take a table-160 tile and pick a move.
                    if (unitData[4444 + unit] >= 0) {
                        unitData[4444 + unit] = -1;
                        unitData[808 + unit] = 0;
                    }
                    if ((unitData[2828 + unit] == 16
                            || unitData[2828 + unit] == 12)
                            && unitData[3636 + unit] > 0) {
                        setTile(unit, flags[tableOffsets[160] + unitData[2828 + unit]]);
                        decideMove();
                    }
                }
                unit++;
            }
            team++;
        }
    }

    /**
     * Kinds 10, 12, 13, 15 and 16 head for their stored destination (6262/6363). If that cell can
     * be stepped onto, the order finishes at once.
     */
    private void handleUnitOrders() {
        if (unitData[2828 + unit] >= 10
                && unitData[2828 + unit] <= 16
                && unitData[2828 + unit] != 11
                && unitData[2828 + unit] != 14) {
            unitData[3131 + unit] = unitData[6262 + unit];
            unitData[3232 + unit] = unitData[6363 + unit];
            if (canStepOnto(boardGrid[unitData[6363 + unit]][unitData[6262 + unit]])) {
                finishOrder(1);
                return;
            }
            // With no path, a unit with positive 3636 takes a table-160 tile and picks a new move.
            // Otherwise kinds 12 and 16 fall back to tile 60, with 6464 set to 12 and 4444 to 0,
            // and other kinds stay as they are.
            if (!searchMoves(0, 15, (int) unitData[6262 + unit],
                             (int) unitData[6363 + unit])) {
                if (unitData[3636 + unit] > 0) {
                    setTile(unit, flags[tableOffsets[160] + unitData[2828 + unit]]);
                    decideMove();
                } else if (unitData[2828 + unit] == 12
                        || unitData[2828 + unit] == 16) {
                    setTile(unit, (byte) 60);
                    unitData[6464 + unit] = 12;
                    unitData[4444 + unit] = 0;
                    return;
                }
            }
        } else {
            // Wander to a random tile near the unit, kept inside the map
            searchMoves(0, 19, clamp(unitData[unit] - 3 + this.context.randomInt(255, 6), 0, this.context.mapWidth - 1),
                    clamp(unitData[101 + unit] - 3 + this.context.randomInt(255, 6), 0, this.context.mapHeight - 1));
        }
    }

    /**
     * Each of the team's ten pieceTable rows holds counts in entries 0-9 and, in entry 11, a key
     * that unitData[8810 + key] maps to a unit. The chosen position goes in entry 10, which
     * completeOrder reads back. The argument is returned unchanged.
     */
    private int assignCombatTargets(int result) {
        slot = 0;
        while (slot < 10) {
            if (context.pieceTable[team][slot][11] > 0) {
                unit = unitData[8810 + context.pieceTable[team][slot][11]];
                if (unit > 0 && unitData[2828 + unit] == 58
                        && unitData[1313 + unit] >= 0) {
                    slotIndex = 0;
                    while (slotIndex < 10 && context.pieceTable[team][slot][slotIndex] <= 0) {
                        slotIndex++;
                    }
                    // A row whose ten counts are all zero or less is left untouched; otherwise the
                    // unit gets the table-86 tile for the first positive count.
                    if (slotIndex != 10) {
                        setTile(unit, flags[tableOffsets[86] + slotIndex]);
                        // The unit picks a move only if the board cell at its position holds its
                        // own slot number; otherwise 6161 is set to 3.
                        if (boardGrid[unitData[101 + unit]][unitData[unit]] == unit) {
                            decideMove();
                        } else {
                            unitData[6161 + unit] = 3;
                        }
                        context.pieceTable[team][slot][10] = (byte) slotIndex;
                    }
                }
            }
            slot++;
        }
        return result;
    }

    /**
     * Acts only on the first row whose key maps to the current unit; with no match nothing
     * changes. Without apply, 3535 becomes the table-88 value for the stored position plus 3 (7
     * gives 10), and 3636 becomes 1.
     */
    private void completeOrder(boolean apply) {
        slot = 0;
        while (slot < 10) {
            if (context.pieceTable[team][slot][11] <= 0
                    || unit != unitData[8810 + context.pieceTable[team][slot][11]]) {
                slot++;
                continue;
            }
            slotIndex = context.pieceTable[team][slot][10];
            if (!apply) {
                unitData[3535 + unit] = (byte) (flags[tableOffsets[88] + slotIndex] - 5 + 8);
                unitData[3636 + unit] = 1;
                return;
            }
            // A kind-26 unit adds one to counters[team] at the table-88 index. The row's count
            // then drops by one, never below zero, and the key's slot is refreshed.
            if (unitData[2828 + unit] == 26) {
                counters[team][flags[tableOffsets[88] + slotIndex]]++;
                context.refreshSlot(unitData[4444 + unit]);
            }
            if (context.pieceTable[team][slot][slotIndex] > 0) {
                context.pieceTable[team][slot][slotIndex]--;
            }
            context.refreshSlot(context.pieceTable[team][slot][11]);
            return;
        }
    }

    /**
     * hits becomes the table-217 value times 500 (6 gives 3000 ticks), the threshold planNextSpawn
     * measures time against.
     */
    private void updateTurnTimers() {
        if (actionPoints >= 50) {
            return;
        }
        priorityLimit = flags[tableOffsets[221] + context.difficulty2];
        hits = flags[tableOffsets[217] + context.difficulty2] * 500;
        updateCycle();
    }

    private void updateCycle() {
        // Rescheduling happens only once nextEventTick has passed, so each scheduled tick can
        // match once.
        if (nextEventTick < context.gameTick) {
            // Schedule the next event at a randomised tick
            nextEventTick = (flags[tableOffsets[215] + context.difficulty2] - flags[tableOffsets[216] + context.difficulty2]
                    * context.menuMode) * 100;
            // The base is (table 215 - table 216 × menuMode) × 100. A value of 20 gives 2000,
            // placing the event 500 ticks plus randomInt(16777215, 3000) from now.
            nextEventTick = context.gameTick + nextEventTick / 4 + context.randomInt(16777215, nextEventTick * 3 / 2);
        }
        if (actionPoints >= flags[tableOffsets[218] + context.difficulty2]) {
            // Every 64 ticks, table 219 gives per difficulty a minimum column, minimum row,
            // maximum column and maximum row. The first present team-0 unit inside becomes
            // focusUnit, and present team-1 units without bit 0x40 get bit 0x20. focusUnit keeps
            // its value between these ticks.
            if ((context.gameTick & 0x3f) == 25) {
                tmpIndex = tableOffsets[219] + context.difficulty2 * 4;
                focusUnit = -1;
                unit = 1;
                while (unit <= 50) {
                    if (unitData[1919 + unit] > 0
                            && unitData[1414 + unit] >= 12
                            && unitData[unit] >= flags[tmpIndex]
                            && unitData[101 + unit] >= flags[tmpIndex + 1]
                            && unitData[unit] <= flags[tmpIndex + 2]
                            && unitData[101 + unit] <= flags[tmpIndex + 3]) {
                        focusUnit = (byte) unit;
                        counter2 = 51;
                        while (counter2 <= 100) {
                            if (unitData[1919 + counter2] > 0
                                    && unitData[1414 + counter2] >= 12
                                    && (unitData[7979 + counter2] & 0x40) == 0) {
                                unitData[7979 + counter2] |= 0x20;
                            }
                            counter2++;
                        }
                        break;
                    }
                    unit++;
                }
            }
            unit = team * 50 + 1 + 0;
            while (unit <= (team + 1) * 50) {
                tmpIndex = (byte) (unit - team * 50 - 1);
                if (unitData[1919 + unit] > 0
                        && unitData[1414 + unit] >= 12) {
                    updateUnitGoal();
                } else if ((context.gameTick & 0x3f) == (unit
                        & 0x1f) && priorities[tmpIndex] < priorityLimit
                        && focusUnit < 0 && unitData[1919 + unit] == 0) {
                    counters[1][18] = -1;
                }
                unit++;
            }
        }
        // The event needs the exact tick, so a call that misses it waits for the reschedule above.
        if (focusUnit < 0
                && context.difficulty2 != 3 && context.gameTick == nextEventTick) {
            lastEventTick = nextEventTick;
            planNextSpawn();
        }
        // Every 16 ticks the running route advances. activeCount then returns to -1 so later
        // placeUnits calls tag nothing.
        if (spawnStep >= 0 && (context.gameTick & 0xf) == 0) {
            spawnUnits();
        }
        activeCount = -1;
    }

    /**
     * Table 222 + difficulty holds four runs of priorityLimit bytes, each indexed by priority p:
     * 6464 values, columns, rows, then codes. With limit 4 and p 1, entries 1, 5, 9 and 13 are
     * read.
     */
    private void updateUnitGoal() {
        if (focusUnit < 0) {
            if (priorities[tmpIndex] < priorityLimit) {
                cursor4 = flags[tableOffsets[222 + context.difficulty2] + priorityLimit * 3
                        + priorities[tmpIndex]];
                // On difficulty 4 or higher with menuMode set, a unit past the table-243 position,
                // or whose code is not 2, is remapped: code 0 becomes 4, any other becomes 5.
                cursor4 = context.difficulty2 >= 4
                        && context.menuMode != 0
                        && (tmpIndex >= flags[tableOffsets[243] + context.difficulty2]
                        || cursor4 != 2) ? cursor4 == 0 ? 4 : 5 : cursor4;
                if (unitData[6565 + unit] != cursor4) {
                    unitData[6565 + unit] = (byte) cursor4;
                }
            } else if (unitData[6565 + unit] == 9) {
                trySpecialAttack();
            }
        }
        // The rest runs for each unit once per 16 ticks, when the low four bits of the tick and
        // the slot agree.
        if ((context.gameTick & 0xf)
                != (unit & 0xf)) {
            return;
        }
        // flagCount indexes a rectangle in flags (minimum column, minimum row, maximum column,
        // maximum row). outside is 0 when the unit is inside, edges included.
        int outside = unitData[unit] >= flags[flagCount]
                && unitData[101 + unit] >= flags[flagCount + 1]
                && unitData[unit] <= flags[flagCount + 2]
                && unitData[101 + unit] <= flags[flagCount + 3] ? 0 : 1;
        // The destination is rewritten only when the column or row differs from the table entry.
        if (focusUnit < 0 && outside == 0 && priorities[tmpIndex] < priorityLimit
                && (unitData[2828 + unit] == 69
                || unitData[2828 + unit] == 84
                && unitData[3939 + unit] == 69)
                && unitData[6161 + unit] == 0
                && (unitData[6262 + unit]
                != flags[tableOffsets[222 + context.difficulty2] + priorityLimit + priorities[tmpIndex]]
                || unitData[6363 + unit]
                != flags[tableOffsets[222 + context.difficulty2] + priorityLimit * 2
                + priorities[tmpIndex]])) {
            unitData[6262 + unit] = flags[tableOffsets[222 + context.difficulty2]
                    + priorityLimit + priorities[tmpIndex]];
            unitData[6363 + unit] = flags[tableOffsets[222 + context.difficulty2]
                    + priorityLimit * 2 + priorities[tmpIndex]];
            unitData[6464 + unit] = flags[tableOffsets[222 + context.difficulty2]
                    + priorities[tmpIndex]];
        }
    }

    /**
     * Only kinds above 9 outside 44-50 qualify. With 4646 negative and a target found, the tile
     * becomes 50 and the order finishes with code 2.
     */
    private void trySpecialAttack() {
        if (unitData[2828 + unit] > 9
                && (unitData[2828 + unit] < 44
                || unitData[2828 + unit] > 50)) {
            if (unitData[4646 + unit] < 0 && findTarget(6)) {
                setTile(unit, (byte) 50);
                finishOrder(2);
            }
            return;
        }
    }

    /**
     * Setting activeCount to 0 lets placeUnits tag the new units. From difficulty 7, nothing
     * spawns before hits / 7.
     */
    private void planNextSpawn() {
        activeCount = 0;
        if (context.difficulty2 >= 7 && context.gameTick < hits / 7) {
            return;
        }
        // The count grows with time: the table-207 base plus gameTick / table 211 / 1000, clamped
        // to 0..table 209. Base 2, divisor 5 and tick 12000 give 4, then 4 / 2 +
        // randomInt(16777215, 5).
        cursor4 = clamp(flags[tableOffsets[207 + context.menuMode] + context.difficulty2]
                + context.gameTick / flags[tableOffsets[211 + context.menuMode] + context.difficulty2] / 1000, 0,
                flags[tableOffsets[209 + context.menuMode] + context.difficulty2]);
        cursor4 = cursor4 / 2 + context.randomInt(16777215, cursor4 + 1);
        index2 = flags[tableOffsets[213 + context.menuMode] + context.difficulty2];
        // Before hits, difficulty 0 returns while spawnIndex is under 10, and index2 scales with
        // time: index2 12, menuMode 0 and tick hits / 2 give 4 + 3 = 7.
        if (context.gameTick < hits && (context.difficulty2 != 0 || spawnIndex < 10)) {
            if (context.difficulty2 == 0) {
                return;
            }

            index2 = index2 / (3 - context.menuMode) + index2 * context.gameTick / hits / 2;
        }
        // team is passed as the kind. spawnType picks a random route, and spawnStep 0 starts it.
        placeUnits(cursor4, flags[tableOffsets[234] + context.difficulty2], flags[tableOffsets[235] + context.difficulty2], (byte) team, (byte) 0);
        spawnType = (byte) context.randomInt(65535, flags[tableOffsets[236]
                + context.difficulty2]);
        spawnStep = 0;
    }

    /**
     * Sends each present, 0x40-tagged team unit to the step's point. Table 239 picks the
     * difficulty's block, spawnType the route, and each step is a column and row byte pair, hence
     * spawnStep * 2.
     */
    private void spawnUnits() {
        int ready = 1;
        activeCount = 0;
        unit = team * 50 + 1;
        while (unit <= (team + 1) * 50) {
            if (unitData[1919 + unit] > 0
                    && unitData[1414 + unit] >= 12
                    && (unitData[7979 + unit] & 0x40) != 0) {
                activeCount++;
                tmpIndex = tableOffsets[240] + (flags[tableOffsets[241] + context.difficulty2] & 0xff)
                        + flags[tableOffsets[238] + flags[tableOffsets[239] + context.difficulty2] + spawnType]
                        + spawnStep * 2;
                unitData[6262 + unit] = unitData[3131 + unit] = flags[tmpIndex];
                unitData[6363 + unit] = unitData[3232 + unit] = flags[tmpIndex + 1];
                unitData[6161 + unit] = 3;
                unitData[2828 + unit] = 69;
                if (ready != 0 && movementCost(unitData[unit],
                        unitData[101 + unit], 0) > 69) {
                    ready = 0;
                }
            }
            unit++;
        }
        // The step advances when every checked movement cost is at most 69, or after 150 ticks per
        // step from lastEventTick (450 at step 2). The route ends at -1 when no tagged unit
        // remains or the step reaches the table-237 length.
        if (ready != 0 || lastEventTick + (1 + spawnStep) * 150 < context.gameTick) {
            spawnStep++;
        }
        if (activeCount == 0 || spawnStep >= flags[tableOffsets[237]
                + flags[tableOffsets[239] + context.difficulty2] + spawnType]) {
            spawnStep = -1;
        }
    }

    /**
     * A taken cell triggers searchMoves from slot 0, and the free tile is read from slot 0's
     * target entries. Failed spawns still use up an attempt, so count is an upper bound.
     */
    final void placeUnits(int count, int col, int row, byte kind, byte value) {
        candidateIndex = 0;
        while (candidateIndex < count) {
            int c1 = col;
            int r1 = row;
            if (boardGrid[r1][c1] != 0) {
                // Tile taken: search for a free tile nearby
                unit = 0;
                searchMoves(1, 127, c1, r1);
                c1 = unitData[3131];
                r1 = unitData[3232];
            }
            if ((spawnedUnit = this.context.spawnMonster(kind, (byte) c1, (byte) r1, (byte) 20, (byte) 0)) > 0) {
                unitData[6565 + spawnedUnit] = value;
                // index2 goes into a block chosen by slot parity, and tag 0x40 marks the unit for
                // spawnUnits and updateCycle. unit is left at the last such slot.
                if (activeCount >= 0 && kind == 1) {
                    unit = spawnedUnit;
                    unitData[rowOffsets[16 + (spawnedUnit & 1)] + spawnedUnit] = (byte) index2;
                    trySpendSupply();
                    unitData[7979 + spawnedUnit] |= 0x40;
                }
            }
            candidateIndex++;
        }
    }

    /**
     * Resets slots 1-60, releases and removes every occupied unit slot 1-100, then clears entries
     * 0-21.
     */
    final void initAllUnits() {
        candidateIndex = 1;
        while (candidateIndex <= 60) {
            context.resetSlot(candidateIndex, false);
            candidateIndex++;
        }
        candidateIndex = 1;
        while (candidateIndex <= 100) {
            if (unitData[1919 + candidateIndex] != 0) {
                context.releaseUnit((byte) candidateIndex);
                removeUnit(candidateIndex);
            }
            candidateIndex++;
        }
        candidateIndex = 0;
        while (candidateIndex < 22) {
            clearUnit(candidateIndex);
            candidateIndex++;
        }
    }

    /**
     * Checks the board value at (x, y), or entry 4747 when useStored is 0. Table 89 holds seven
     * lower then seven upper bounds, and the first range holding the value picks the category. If
     * none matches, actionBuf keeps its earlier contents for the test below.
     */
    private void checkTileTerrain(int x, int y, int parity, int useStored) {
        byte cellValue = boardGrid[y][x];
        if (useStored == 0) {
            cellValue = unitData[4747 + unit];
        }
        for (byte k = 0; k < 7; k++) {
            if (cellValue >= flags[tableOffsets[89] + 0 + k] && cellValue <= flags[tableOffsets[89] + 7 + k]) {
                setCheckResult(cellValue, k, parity);
                break;
            }
        }
        // For categories 1 and 2, a non-positive entry at the derived index, in the block chosen
        // by table 78, replaces the result with value -126 in category 6.
        if ((actionBuf[0] == 1 || actionBuf[0] == 2) && unitData[rowOffsets[flags[tableOffsets[78] + 0
                + actionBuf[0]]] + actionBuf[2]] <= 0) {
            setCheckResult(-126, 6, parity);
        }
    }

    /**
     * Table 90 holds seven scales then seven offsets: scale 1 and offset -20 turn 25 into index 5.
     * Entry [1] is read at that index in the table-91 block.
     */
    private void setCheckResult(int value, int category, int parity) {
        actionBuf[0] = (byte) category;
        actionBuf[2] = (byte) (value * flags[tableOffsets[90] + 0 + category] + flags[tableOffsets[90] + 7 + category]);
        actionBuf[1] = unitData[rowOffsets[flags[tableOffsets[91] + category]] + actionBuf[2]];
        // Divisors of 127 or more give parity 0. Since + binds before &, index 7, category 2,
        // divisor 3 and parity 0 give ((7 - 1) / 3 + 0) & 1 = 0.
        if (flags[tableOffsets[92] + category] < 127) {
            actionBuf[3] = (byte) ((actionBuf[2] - (actionBuf[0] != 1 && actionBuf[0] != 2 ? 0 : 1)) / flags[tableOffsets[92] + category] + parity & 1);
            return;
        }

        actionBuf[3] = 0;
    }

    /**
     * Returns -1 unless parity is 0. Category 2 gives 11 for a unit with 1414 under 12, then 6, 7
     * or 10 by the entry and the unit's table-77 value. Category 3 with entry 5 gives 8 unless
     * 6565 is 2.
     */
    private byte getCheckAction() {
        if (actionBuf[3] == 0) {
            if (actionBuf[0] == 2) {
                if (unitData[1414 + unit] < 12) {
                    return 11;
                }
                if (actionBuf[1] == 1 && flags[tableOffsets[77] + unitData[6565 + unit]] != -1) {
                    return 6;
                }
                if (actionBuf[1] == 5 && flags[tableOffsets[77] + unitData[6565 + unit]] < 0) {
                    return 7;
                }
                if (actionBuf[1] == 3 && unit != counters[0][17]) {
                    return 10;
                }
                // Another unit mapped through 8810 only sets dirA to 7; -1 is still returned.
                if (unitData[8810 + actionBuf[2]] > 0
                        && unitData[8810 + actionBuf[2]] != unit) {
                    dirA = 7;
                }
            } else if (actionBuf[0] == 3 && actionBuf[1] == 5
                    && unitData[6565 + unit] != 2) {
                return 8;
            }
        }

        return -1;
    }

    /**
     * A speed other than 1 reloads each of six limits. At speed 1, a non-negative entry counts up
     * and turns -1 on reaching its limit. With limit 3, a reloaded entry turns -1 on the next
     * call, while one starting at 0 runs 1, 2, then -1.
     */
    private void updateTimers() {
        candidateIndex = 0;
        while (candidateIndex < 6) {
            if (context.speed != 1) {
                gridSizes[candidateIndex] = rowOffsets[limits[2] + candidateIndex];
            } else {
                if (gridSizes[candidateIndex] >= 0) {
                    gridSizes[candidateIndex]++;
                }
                if (gridSizes[candidateIndex] >= rowOffsets[limits[2] + candidateIndex]) {
                    gridSizes[candidateIndex] = -1;
                }
            }
            candidateIndex++;
        }
    }
}
