/**
 * Runs the computer-controlled units one tick at a time. runTurn handles side 0 and then side 1.
 * For each unit whose 1919 row is nonzero it calls isStalled; unless that reports a stall, it then
 * calls prepareMove, tryActions, findBestAction when its gates pass, and finishMove. Per-unit
 * values sit in the flat unitData array at a base offset plus the unit number, and tables in
 * lookup are reached through tableOffsets. The private methods read the unit and side to work on
 * from fields, and they pass results on through fields such as limit, kind2, moveKind2 and slotK,
 * so they depend on runTurn's call order.
 */
public final class UnitAi {

    GameCanvas game;
    /**
     * Each attribute is a row at a fixed base indexed by unit number, with units 1-50 on side 0
     * and 51-100 on side 1. For example, unitData[0 + u] and unitData[101 + u] are unit u's x and
     * y. The rows near 8749 are indexed by slot number instead.
     */
    byte[] unitData;
    /**
     * pathCoords[0][u][i] and pathCoords[1][u][i] are the x and y of path step i, where i is held
     * in the 707 row.
     */
    byte[][][] pathCoords;
    byte[][][] cellFlags;
    short[][] counters;
    /**
     * Table n starts at lookup[tableOffsets[n]].
     */
    byte[] lookup;
    short[] tableOffsets;
    /**
     * rowOffsets[r] is the unitData base of row r; it is used wherever a table entry selects which
     * row to read.
     */
    short[] rowOffsets;
    short[] limits;
    /**
     * Indexed [y][x]. A cell holds its occupant's unit number, 0 when empty, or -128 after
     * advancePath has claimed it for a step.
     */
    byte[][] boardGrid;
    byte aiMode;
    byte[] colors;
    byte[] flags;
    byte[] aimCode;
    byte phase;
    int candidateIndex;
    byte actionPoints;
    boolean[] visited;
    int bestScore2;
    int cellCount;
    int rowCount;
    byte moveKind;
    byte cycle;
    byte moveKind2;
    int bestIndex;
    int bestDist2;
    int probeX;
    int cursor3;
    byte slotK;
    byte dir2;
    int searchIndex;
    int chainIndex;
    byte slotM;
    byte facing;
    short[] gridSizes;
    int side;
    /**
     * markTargets and clearFlags reuse this as their loop variable, so calling them while a unit
     * is being processed would move it.
     */
    int unit;
    int counter2;
    int cursor4;
    int kind2;
    /**
     * Threshold compared against movementCost / 10, recomputed from table 38 by both isStalled and
     * setTile.
     */
    int limit;
    int delta;
    int cost;
    int delay;
    int campCount;
    boolean canAct;
    boolean isLeader;
    boolean shouldAttack;
    int flagCount;
    int choice;
    int index;
    int speedIndex;
    int lastHit;
    int dist;
    int bestSlot;
    byte bestPriority;
    byte turnMask;
    /**
     * Rises once per runTurn to a cap of 50. isStalled resets it whenever it sees a unit on tile 9
     * or less other than 2 and 7.
     */
    byte idleTurns;
    byte focusUnit;
    byte[] actionBuf;

    /**
     * Classifies cell (x, y) for the current unit and leaves the result in moveKind, cycle and
     * moveKind2; a forced call also records the cell's occupant in the 4747 row. When actionBuf[3]
     * is 0, moveKind2 comes from table 16 via table 17, keyed by actionBuf[1] (or actionBuf[2]
     * when moveKind is 4). Otherwise it comes from table 19, plus one if forced. Codes of 9 or
     * less then gain the unit's table 18 bonus, and on difficulty2 3 any code with a nonzero table
     * 41 class becomes 69.
     */
    private void evaluateTarget(int x, int y, boolean force) {
        if (force) unitData[4747 + unit] = boardGrid[y][x];
        checkTileTerrain(x, y, side, 0);
        moveKind = actionBuf[0];
        cycle = getCheckAction();
        if (actionBuf[3] == 0) {
            moveKind2 = lookup[tableOffsets[16] + lookup[tableOffsets[17] + moveKind] + actionBuf[moveKind != 4 ? 1 : 2]];
            // This case is limited to unforced checks: moveKind 2 with actionBuf[1] 6 takes its
            // code from table 121, keyed by the 3535 row, while the 3636 row is positive and 3535
            // is at most 13.
            if (moveKind == 2 && actionBuf[1] == 6 && unitData[3636 + unit] > 0 && unitData[3535 + unit] <= 13 && !force) moveKind2 = lookup[tableOffsets[121] + unitData[3535 + unit]];
        } else {
            moveKind2 = (byte) (lookup[tableOffsets[19] + moveKind - 1] + (force ? 1 : 0));
        }
        if (moveKind2 <= 9) moveKind2 += lookup[tableOffsets[18] + unitData[6565 + unit]];
        if (game.difficulty2 == 3 && lookup[tableOffsets[41] + moveKind2] != 0) moveKind2 = 69;
    }

    final void setTile(int unitId, byte tile) {
        if (unitData[2828 + unitId] != tile) {
            // A new tile restarts the 404 row and keeps only the low four bits of the 1111 row.
            unitData[404 + unitId] = (byte) 0;
            unitData[2828 + unitId] = tile;
            unitData[1111 + unitId] = (byte) (unitData[1111 + unitId] & 15);
            // A negative table 38 entry names a row to read instead; for example, -5 means
            // unitData[rowOffsets[5] + unitId].
            limit = lookup[tableOffsets[38] + tile];
            if (limit < 0) {
                limit = unitData[rowOffsets[-limit] + unitId];
            }
            // Tiles 83, 84 and 85 keep the current mode, while any other change calls updateMode.
            if (tile < (byte) 83 || tile > (byte) 85) {
                updateMode();
            }
        }
        // This runs even when the tile is unchanged. A table 32 entry of 0 makes the unit its own
        // 3838 reference; otherwise the entry names the row to copy from.
        unitData[3838 + unitId] = lookup[tableOffsets[32] + tile] == 0 ? (byte) unitId : unitData[rowOffsets[lookup[tableOffsets[32] + tile]] + unitId];
    }

    /**
     * Places the current unit's target at the best of the table 20 candidate cells around entry
     * unitIdx, taken from its 8383/8444 coordinates plus offsets from tables 22 and 23 in groups
     * of three per moveType. A candidate must be on the map and either empty or at cellState 0.
     * The closest by squared distance wins, and table 21's value for that candidate goes to the
     * 4040 row.
     */
    private void findNearestCell(int moveType, int unitIdx) {
        candidateIndex = 0;
        bestIndex = 0;
        // If no candidate qualifies, bestIndex stays 0, so the first candidate is written even if
        // it was rejected.
        bestDist2 = 10000;
        while (candidateIndex < lookup[tableOffsets[20] + moveType]) {
            probeX = unitData[8383 + unitIdx] + lookup[tableOffsets[22] + moveType * 3 + candidateIndex];
            cursor3 = unitData[8444 + unitIdx] + lookup[tableOffsets[23] + moveType * 3 + candidateIndex];
            if (probeX < game.mapWidth2 && cursor3 < game.mapHeight2 && probeX >= 0 && cursor3 >= 0) {
                if (boardGrid[cursor3][probeX] == 0 || cellState(probeX, cursor3, 0) == 0) {
                    // probeX is reused here to hold the squared distance: a unit at (5,5) and a
                    // candidate at (6,7) give 1 + 4 = 5. The strict comparison keeps the earlier
                    // candidate on a tie.
                    probeX = (unitData[0 + unit] - probeX) * (unitData[0 + unit] - probeX) + (unitData[101 + unit] - cursor3) * (unitData[101 + unit] - cursor3);
                    if (bestDist2 > probeX) {
                        bestDist2 = probeX;
                        bestIndex = candidateIndex;
                    }
                }
            }
            candidateIndex++;
        }
        unitData[3131 + unit] = (byte) (unitData[8383 + unitIdx] + lookup[tableOffsets[22] + moveType * 3 + bestIndex]);
        unitData[3232 + unit] = (byte) (unitData[8444 + unitIdx] + lookup[tableOffsets[23] + moveType * 3 + bestIndex]);
        unitData[4040 + unit] = (byte) lookup[tableOffsets[21] + moveType * 3 + bestIndex];
    }

    /**
     * Keeps the target of a unit that follows the entry in its 4444 row. An entry whose table 26
     * row reads 0 or less is handled as lost first. For tiles with table 27 bit 2, slotK is the
     * movementCost to the entry divided by 10, which is 20 when the entry lies outside the 25x25
     * range.
     */
    private void updateTarget() {
        dir2 = unitData[4444 + unit];
        if (unitData[rowOffsets[lookup[tableOffsets[26] + unitData[2828 + unit]]] + dir2] <= 0) {
            onTargetLost();
        }
        if ((lookup[tableOffsets[27] + unitData[2828 + unit]] & 2) > 0) {
            slotK = (byte) (movementCost(unitData[0 + unit], unitData[101 + unit], 0) / 10);
            // Tiles 92 and 106 give up once slotK exceeds the 1818 row. The unit is then re-homed
            // through locateUnit, given a tile from tables 57 and 174, stepped once, and has its
            // 3030 row set to -1.
            if (unitData[2828 + unit] == 92 || unitData[2828 + unit] == 106) {
                if (slotK > unitData[1818 + unit]) {
                    locateUnit(false);
                    setTile(unit, lookup[tableOffsets[57] + lookup[tableOffsets[174] + unitData[8749 + unitData[4444 + unit]]] + unitData[4646 + unit]]);
                    applyStep(0);
                    unitData[3030 + unit] = (byte) -1;
                } else {
                    // Table 28 names the row holding the entry's x; the entry's y is in the next
                    // row.
                    unitData[3131 + unit] = unitData[rowOffsets[lookup[tableOffsets[28] + unitData[2828 + unit]]] + dir2];
                    unitData[3232 + unit] = unitData[rowOffsets[lookup[tableOffsets[28] + unitData[2828 + unit]] + 1] + dir2];
                }
            } else if (slotK <= unitData[4949 + unit] + 2) {
                if (unitData[3131 + unit] != unitData[rowOffsets[lookup[tableOffsets[28] + unitData[2828 + unit]]] + dir2] || unitData[3232 + unit] != unitData[rowOffsets[lookup[tableOffsets[28] + unitData[2828 + unit]] + 1] + dir2]) {
                    unitData[3131 + unit] = unitData[rowOffsets[lookup[tableOffsets[28] + unitData[2828 + unit]]] + dir2];
                    unitData[3232 + unit] = unitData[rowOffsets[lookup[tableOffsets[28] + unitData[2828 + unit]] + 1] + dir2];
                    if (slotK > limit) {
                        commitMove();
                    }
                }
            } else if (unitData[808 + unit] == 0) {
                if ((unitData[2828 + unit] <= 9) && unitData[6161 + unit] == 0) {
                    chooseIdleAction();
                    unitData[3131 + unit] = unitData[0 + unit];
                    unitData[3232 + unit] = unitData[101 + unit];
                } else {
                    unitData[3131 + unit] = unitData[rowOffsets[lookup[tableOffsets[28] + unitData[2828 + unit]]] + dir2];
                    unitData[3232 + unit] = unitData[rowOffsets[lookup[tableOffsets[28] + unitData[2828 + unit]] + 1] + dir2];
                }
            }
        }
    }

    /**
     * Runs three tile checks in sequence. The re-homing branch calls setTile, so the third check
     * sees the new tile.
     */
    private void onTargetLost() {
        if (unitData[2828 + unit] == 2 || unitData[2828 + unit] == 7) {
            // Tiles 2 and 7 switch to action mode 1 unless bit 128 of the 7979 row is set.
            if ((unitData[7979 + unit] & 128) == 0) {
                setActionMode(1);
            } else {
                chooseIdleAction();
            }
        }
        if (unitData[2828 + unit] == 93 || unitData[2828 + unit] == 92 || unitData[2828 + unit] == 106) {
            locateUnit(false);
            setTile(unit, lookup[tableOffsets[57] + lookup[tableOffsets[174] + unitData[8749 + unitData[4444 + unit]]] + unitData[4646 + unit]]);
            applyStep(0);
            unitData[3030 + unit] = (byte) -1;
        }
        // Tiles with table 27 bit 1 always take an idle action. Those with the 1414 row at 12 or
        // more and a 2929 state above 7 also stop by targeting their own cell.
        if ((lookup[tableOffsets[27] + unitData[2828 + unit]] & 1) > 0) {
            if (unitData[1414 + unit] < 12) {
                chooseIdleAction();
                return;
            } else {
                chooseIdleAction();
                if ((unitData[2929 + unit] & 255) > 7) {
                    unitData[3131 + unit] = unitData[0 + unit];
                    unitData[3232 + unit] = unitData[101 + unit];
                }
            }
        }
    }

    /**
     * Searches this side's 30 slots (1-30 for side 0, 31-60 for side 1) for one whose member chain
     * contains the current unit. A slot qualifies when its 8932 row is at least 1 and, unless
     * anyOwner is set, its 8749 row is 11. Each chain starts at the 8993 row and follows the 4545
     * row until a value of 0 or less. On a hit the unit stores the slot in 4444 and its negative
     * in 4747, and targets its own cell. If no slot matches, nothing changes.
     */
    private void locateUnit(boolean anyOwner) {
        searchIndex = side * 30 + 1;
        while (searchIndex <= (side + 1) * 30) {
            if ((unitData[8749 + searchIndex] == 11 || anyOwner) && unitData[8932 + searchIndex] >= 1) {
                chainIndex = unitData[8993 + searchIndex];
                while (chainIndex > 0) {
                    if (chainIndex == unit) {
                        unitData[4444 + unit] = (byte) searchIndex;
                        unitData[4747 + unit] = (byte) -searchIndex;
                        unitData[3131 + unit] = unitData[0 + unit];
                        unitData[3232 + unit] = unitData[101 + unit];
                        return;
                    }
                    chainIndex = unitData[4545 + chainIndex];
                }
            }
            searchIndex++;
        }
    }

    // Looks up the cost to the current target; 200 when it lies outside the 25x25 table.
    private int movementCost(int x, int y, int mode) {
        byte slot;
        // In mode 0, a 4444 value below -1 returns cost 0 at once.
        if (mode == 0 && unitData[4444 + unit] < -1) return 0;
        // Only mode 0 measures to the entry in row 44 at the coordinates table 28 selects, and not
        // when table 28 gives 43. All other cases use rows 31/32, or rows 112/113 for nonzero
        // modes.
        if ((slot = unitData[rowOffsets[mode == 0 ? 44 : 110] + unit]) >= 1 && lookup[tableOffsets[28] + unitData[2828 + unit]] != 43 && mode == 0) {
            slotM = unitData[rowOffsets[lookup[tableOffsets[28] + unitData[2828 + unit]]] + slot];
            facing = unitData[rowOffsets[lookup[tableOffsets[28] + unitData[2828 + unit]] + 1] + slot];
            if (lookup[tableOffsets[28] + unitData[2828 + unit]] == 83) {
                // For table 28 value 83 the entry covers a rectangle sized from table 138 by its
                // 8749 kind, and clamping finds the rectangle cell nearest (x, y). Units on tile 9
                // or less also take that cell as their target.
                slotM = (byte) clamp(x, slotM, slotM + lookup[tableOffsets[138] + 104 + unitData[8749 + slot]] - 1);
                facing = (byte) clamp(y, facing, facing + lookup[tableOffsets[138] + 130 + unitData[8749 + slot]] - 1);
                if (unitData[2828 + unit] <= 9) {
                    unitData[3131 + unit] = slotM;
                    unitData[3232 + unit] = facing;
                }
            }
        } else {
            slotM = unitData[rowOffsets[mode == 0 ? 31 : 112] + unit];
            facing = unitData[rowOffsets[mode == 0 ? 32 : 113] + unit];
        }
        byte dx = (byte) (slotM - x);
        byte dy = (byte) (facing - y);
        // The table is centred at offset (12,12). For example, dx 3 and dy -2 read entry (12 - 2)
        // * 25 + 12 + 3 = 265.
        return dx < -12 || dy < -12 || dx > 12 || dy > 12 ? 200 : lookup[tableOffsets[53] + (12 + dy) * 25 + 12 + dx];
    }

    /**
     * Limits value to the range low to high: clamp(7, 3, 5) is 5 and clamp(1, 3, 5) is 3.
     */
    private static int clamp(int value, int low, int high) {
        if (value < low) {
            return low;
        }
        return value < high ? value : high;
    }

    /**
     * Sets bits 32 and 64 of the 7979 row for side 0 units 1-50. A unit qualifies when
     * lastWasRight is set, or when three things hold: the table 100 weights of its tile class and
     * its 6464 class sum above 1, its 6565 row is not 9, and its 1717 or 1616 row exceeds 4. While
     * lastWasLeft is set, units already carrying bit 64 are skipped.
     */
    final void markTargets() {
        unit = 1;
        while (unit <= 50) {
            if ((game.lastWasRight || lookup[tableOffsets[100] + lookup[tableOffsets[41] + unitData[2828 + unit]]] + lookup[tableOffsets[100] + lookup[tableOffsets[41] + unitData[6464 + unit]]] > 1 && unitData[6565 + unit] != 9 && (unitData[1717 + unit] > 4 || unitData[1616 + unit] > 4)) && (!game.lastWasLeft || (unitData[7979 + unit] & 64) == 0)) {
                unitData[7979 + unit] = (byte) (unitData[7979 + unit] | 96);
            }
            unit++;
        }
    }

    final void clearFlags() {
        unit = 1;
        while (unit <= 50) {
            // Masking with 159 clears bits 32 and 64, undoing markTargets.
            unitData[7979 + unit] = (byte) (unitData[7979 + unit] & 159);
            // Present units on tile 69 with no order also have their position refreshed.
            if (unitData[1919 + unit] > 0 && unitData[2828 + unit] == 69 && unitData[6161 + unit] == 0) {
                refreshUnitPosition(unit, false);
            }
            unit++;
        }
    }

    final void runTurn() {
        // Any exception ends the tick silently, and changes already made stay in place.
        try {
            updateTimers2();
            side = 0;
            while (side < 2) {
                if (side == 1) {
                    // Side 1 advances its turn timers only after side 0 has moved.
                    updateTurnTimers();
                }
                assignCombatTargets(0);
                if (side == 0) {
                    // counters[0][18] counts up to 850 plus 12 for each point that counters[0][11]
                    // exceeds counters[0][16], then parks at -1 and stops. For example, values 10
                    // and 4 give a limit of 922.
                    if (counters[side][18] >= 0) {
                        counters[side][18]++;
                    }
                    if (counters[side][18] >= (side == 0 ? 850 + (counters[0][11] - counters[0][16]) * 12 : lookup[tableOffsets[274 + game.currentRow] + game.difficulty2] * 50)) {
                        counters[side][18] = -1;
                    }
                }
                unit = side * 50 + 1;
                while (unit <= (side + 1) * 50) {
                    // isStalled runs only for present units and has side effects; a true result
                    // skips the unit for this tick.
                    if (unitData[1919 + unit] != 0 && !isStalled()) {
                        prepareMove();
                        // game.active % 15 can only equal unit & 7 at values 0-7, so each side 0
                        // unit updates its alignment once per 15 ticks at that phase.
                        if (game.active % 15 == (unit & 7) && side == 0 && unitData[1414 + unit] >= 12) {
                            updateAlignment();
                        }
                        // tryActions returns true only after a successful escort, which skips the
                        // rest of this unit's move.
                        if (!tryActions()) {
                            processTurn();
                            // isLeader stays true unless findBestAction runs; advancePath reads it
                            // to decide whether a blocked step may change the tile.
                            isLeader = true;
                            if (unitData[5050 + unit] == 0 && unitData[1414 + unit] >= 12 && unitData[2828 + unit] != 50 && unitData[2828 + unit] != 105) {
                                // canAct first needs one of three conditions: no order, this
                                // side's bit in turnMask (1 for side 0, 2 for side 1), or order 1
                                // with the 808 row not above 707, kind2 / 10 above limit and a
                                // state above 7. It also needs the unit on its own board cell (or
                                // class 16 with a table 18 bonus), and either a tile above 9 or
                                // table 27 bit 4 clear.
                                canAct = (unitData[6161 + unit] == 0 || (turnMask & side + 1) != 0 || unitData[6161 + unit] == 1 && unitData[808 + unit] <= unitData[707 + unit] && kind2 / 10 > limit && (unitData[2929 + unit] & 255) > 7) && (boardGrid[unitData[101 + unit]][unitData[0 + unit]] == unit || (lookup[tableOffsets[41] + unitData[2828 + unit]] == 16 && lookup[tableOffsets[18] + unitData[6565 + unit]] > 0)) && (unitData[2828 + unit] > 9 || (lookup[tableOffsets[27] + unitData[2828 + unit]] & 4) == 0);
                                isLeader = false;
                                findBestAction();
                            }
                            finishMove();
                        }
                    }
                    unit++;
                }
                trySpawnUnit();
                side++;
            }
            if (idleTurns < (byte) 50) {
                idleTurns++;
            }
            unit = 1;
            // counters[0][1] to counters[0][4] are capped at 999 after every tick.
            while (unit <= 4) {
                if (counters[0][unit] > 999) {
                    counters[0][unit] = 999;
                }
                unit++;
            }
        } catch (Exception e) {}
    }

    private void updateTimers2() {
        if (game.lastWasLeft && (game.active & 63) == 2) {
            markTargets();
        }
        // The two exact-tick triggers scale a table value by 1000 / (1 + 3 * currentRow). With
        // currentRow 1 that factor is 250, so a table value of 4 fires at tick 1000.
        if (game.active == lookup[tableOffsets[278] + game.difficulty2] * (1000 / (1 + game.currentRow * 3))) {
            counters[1][8] = 5000;
        }
        if (game.active == lookup[tableOffsets[279] + game.difficulty2] * (1000 / (1 + game.currentRow * 3))) {
            counters[1][9] = 5000;
            counters[1][10] = 5000;
        }
        // campCount is cleared here so that isStalled can recount it on the same tick.
        if (actionPoints == 2) {
            campCount = 0;
        }
    }

    /**
     * Per-tick bookkeeping for the current unit; returns true when the unit must do nothing else
     * this tick.
     */
    private boolean isStalled() {
        // A negative 1919 row makes the 3030 row count ticks up to the objStats duration for the
        // unit's state, after which the unit is removed.
        if (unitData[1919 + unit] < 0) {
            unitData[3030 + unit]++;
            if (unitData[3030 + unit] >= game.objStats[4][unitData[2929 + unit] & 255]) {
                removeUnit(unit);
            }
            return true;
        }
        if (actionPoints == 2 && side == 0 && (unitData[1717 + unit] > 4 || unitData[1616 + unit] > 4)) {
            campCount++;
        }
        limit = lookup[tableOffsets[38] + unitData[2828 + unit]];
        if (limit < 0) {
            limit = unitData[rowOffsets[-limit] + unit];
        }
        // Bit 128 of the 8282 row makes a unit on its own cell perform action 19 in place.
        if ((unitData[8282 + unit] & 128) != 0 && boardGrid[unitData[101 + unit]][unitData[0 + unit]] == unit) {
            performAction(19, unitData[0 + unit], unitData[101 + unit], (byte) unit);
            return true;
        }
        // The 6666 row ticks every 2 ticks when the 1414 row is under 12, otherwise every 4 ticks
        // on side 0 and every 16 on side 1.
        if ((game.active & (unitData[1414 + unit] < 12 ? 1 : side == 0 ? 3 : 15)) == 0) {
            unitData[6666 + unit]++;
        }
        // stepUnit runs every 4 ticks, staggered by unit & 3, and a false result stalls the unit.
        if ((game.active & 3) == (unit & 3) && !stepUnit()) {
            return true;
        }
        // Each unit updates its morale once per 128 ticks, at phase unit & 15.
        if ((game.active & 127) == (unit & 15)) {
            updateMorale();
        }
        if (unitData[2828 + unit] <= 9 && unitData[2828 + unit] != 2 && unitData[2828 + unit] != 7) {
            idleTurns = 0;
        }
        // The 5050 row counts ticks since tryActions last reset it.
        unitData[5050 + unit]++;
        if (unitData[202 + unit] == 0 && unitData[303 + unit] == 0) {
            unitData[1111 + unit] = (byte) (unitData[1111 + unit] & 240);
        }
        // A 3333 value of 11 or more resets to -1, except in states 39, 104 and 105.
        if (unitData[3333 + unit] >= 11 && unitData[2929 + unit] != 39 && unitData[2929 + unit] != 104 && unitData[2929 + unit] != 105) {
            unitData[3333 + unit] = (byte) -1;
        }
        return false;
    }

    /**
     * Carries out orders of 2 or more in the 6161 row, but only for a unit whose 202 and 303 rows
     * are both 0.
     */
    private void prepareMove() {
        if (unitData[6161 + unit] >= 2 && unitData[202 + unit] == 0 && unitData[303 + unit] == 0) {
            // Order 2 marks an attack (6464 set to 69) only if three things hold for the target:
            // the forced evaluation gives a negative cycle, its class differs from the current
            // 6464 class, and it is not class 0 while lastWasRight is set or idleTurns is under
            // 50.
            if (shouldAttack = unitData[6161 + unit] == 2) {
                evaluateTarget(unitData[3131 + unit], unitData[3232 + unit], true);
                if (cycle >= 0) {
                    shouldAttack = false;
                }
                if (lookup[tableOffsets[41] + unitData[6464 + unit]] == lookup[tableOffsets[41] + moveKind2]) {
                    shouldAttack = false;
                }
                if (lookup[tableOffsets[41] + moveKind2] == 0 && (game.lastWasRight || idleTurns < (byte) 50)) {
                    shouldAttack = false;
                }
                if (shouldAttack) {
                    unitData[6464 + unit] = 69;
                }
            }
            if (unitData[1313 + unit] <= 0 && unitData[4646 + unit] >= 0) {
                return;
            }
            // Order 4 unpacks the 4747 row. Values over 100 select row 99 and entry value - 101,
            // so 105 gives entry 4 in row 99; other values select row 0. Within the 4949 distance
            // the order ends in action mode 1; otherwise the unit takes tile 87.
            if (unitData[6161 + unit] == 4) {
                unitData[4444 + unit] = (byte) (unitData[4747 + unit] - (unitData[4747 + unit] <= 100 ? 0 : 101));
                unitData[4747 + unit] = unitData[4747 + unit] <= 100 ? (byte) 0 : (byte) 99;
                unitData[3131 + unit] = unitData[rowOffsets[unitData[4747 + unit]] + unitData[4444 + unit]];
                unitData[3232 + unit] = unitData[rowOffsets[unitData[4747 + unit] + 1] + unitData[4444 + unit]];
                if (movementCost(unitData[0 + unit], unitData[101 + unit], 0) / 10 <= unitData[4949 + unit]) {
                    setActionMode(1);
                    unitData[6161 + unit] = (byte) 0;
                } else {
                    setTile(unit, (byte) 87);
                }
            }
            // Order 2 then uses action mode 0, and other orders use mode 2.
            unitData[808 + unit] = (byte) 0;
            if (unitData[6161 + unit] > 0) {
                setActionMode(unitData[6161 + unit] == 2 ? 0 : 2);
            }
        }
    }

    private boolean tryActions() {
        // Runs for side 0 units with 1414 at 12 or more every 32 ticks, staggered by unit number,
        // and also at tick 0.
        if (((game.active & 0x1f) == (unit & 0x1f) || game.active == 0) && side == 0 && unitData[1414 + unit] >= 12) {
            buildRanking();
        }
        if (unitData[202 + unit] == 0 && unitData[303 + unit] == 0 && unitData[6161 + unit] < 2) {
            // The 5050 timer must reach the 1010 row minus the 7777 row, and a unit in a state
            // above 7 also needs a zero 3030 row.
            if (unitData[5050 + unit] >= ((unitData[1010 + unit] - unitData[7777 + unit])) && ((unitData[2929 + unit] & 255) <= 7 || unitData[3030 + unit] == 0)) {
                if (unitData[1414 + unit] >= 12 && tryEscort()) {
                    unitData[3636 + unit] = (byte) 0;
                    return true;
                }
                // This groups as (class test and cell test and target equal to own cell) or a 4444
                // value of -1, so 4444 at -1 always enters.
                if (((lookup[tableOffsets[31] + unitData[2828 + unit]] == 13 && lookup[tableOffsets[33] + unitData[2828 + unit]] == 13) || (lookup[tableOffsets[41] + unitData[2828 + unit]] >= 13 && lookup[tableOffsets[41] + unitData[2828 + unit]] <= 15)) && (lookup[tableOffsets[39] + unitData[2828 + unit]] != 1 || boardGrid[unitData[101 + unit]][unitData[0 + unit]] != unit) && (unitData[3131 + unit] == unitData[0 + unit] && unitData[3232 + unit] == unitData[101 + unit]) || unitData[4444 + unit] == -1) {
                    if (unitData[4444 + unit] == -1 && (unitData[2828 + unit] >= 10 && unitData[2828 + unit] <= 16) && unitData[3636 + unit] > 0) {
                        handleUnitOrders();
                    } else {
                        tryRally();
                    }
                }
                // Idle units on tile 69 (or tile 84 with a 3939 row of 69) whose target is not
                // their home cell in rows 6262/6363 reconsider it. On side 0 this needs
                // lastWasRight clear and, under lastWasLeft, bit 64 of 7979 clear; on side 1 it
                // needs focusUnit to be negative.
                if (((side == 0 && !game.lastWasRight && (!game.lastWasLeft || (unitData[7979 + unit] & 64) == 0)) || (side == 1 && focusUnit < 0)) && (unitData[1414 + unit] >= 12 && ((unitData[2828 + unit] == 69 || (unitData[2828 + unit] == 84 && unitData[3939 + unit] == 69))) && unitData[7777 + unit] == 0 && unitData[6161 + unit] == 0 && (unitData[3131 + unit] != unitData[6262 + unit] || unitData[3232 + unit] != unitData[6363 + unit]))) {
                    evaluateTarget(unitData[6262 + unit], unitData[6363 + unit], true);
                    chooseIdleAction();
                    // If the home class differs, tiles 12 and 16 head home as tile 60 with class
                    // 12, and other tiles only clear the 4747 row. If it matches, the unit returns
                    // home in action mode 1; moveKind2 16 against class 12 counts as a match.
                    if (lookup[tableOffsets[41] + moveKind2] != lookup[tableOffsets[41] + unitData[6464 + unit]] && (moveKind2 != 16 || unitData[6464 + unit] != 12)) {
                        if (unitData[6464 + unit] == 12 || unitData[6464 + unit] == 16) {
                            setTile(unit, (byte) 60);
                            unitData[6464 + unit] = (byte) 12;
                            unitData[3131 + unit] = unitData[6262 + unit];
                            unitData[3232 + unit] = unitData[6363 + unit];
                        } else {
                            unitData[4747 + unit] = (byte) 0;
                        }
                    } else {
                        unitData[3131 + unit] = unitData[6262 + unit];
                        unitData[3232 + unit] = unitData[6363 + unit];
                        setActionMode(1);
                    }
                }
                // Resetting the timer here makes the commit check below fire only on decision
                // ticks.
                unitData[5050 + unit] = (byte) 0;
            }
            // 4444 at 0 or more follows the entry, -1 handles orders every 64 ticks, and any lower
            // value clears the order.
            if ((boardGrid[unitData[101 + unit]][unitData[0 + unit]] == unit) || unitData[2828 + unit] == 93 || unitData[2828 + unit] == 92 || unitData[2828 + unit] == 106) {
                if (unitData[4444 + unit] >= 0) {
                    updateTarget();
                } else if (unitData[4444 + unit] >= -1) {
                    if ((game.active & 0x3f) == (unit & 0x3f)) {
                        handleUnitOrders();
                    }
                } else {
                    clearOrder();
                }
            }
            // kind2 keeps this cost for runTurn's canAct and for finishMove.
            kind2 = movementCost(unitData[0 + unit], unitData[101 + unit], 0);
            if (unitData[5050 + unit] == 0 && unitData[808 + unit] <= unitData[707 + unit] && kind2 / 10 > limit && boardGrid[unitData[101 + unit]][unitData[0 + unit]] == unit) {
                commitMove();
            }
        }
        return false;
    }

    /**
     * Advances units that are mid-step, have 1313 at -1, or are beyond limit with a nonzero 808
     * row. advance() runs when advancePath did not handle the step and the state is 7 or less.
     * Other units in state 7 or less are settled instead: 3030 and 808 are cleared, the low nibble
     * of 1111 is kept and the sprite is updated.
     */
    private void finishMove() {
        if ((unitData[202 + unit] != 0 || unitData[303 + unit] != 0 || unitData[1313 + unit] == -1) || (kind2 / 10 > limit && unitData[808 + unit] > 0)) {
            unitData[2929 + unit] = unitState(unit);
            // advancePath claims the next cell only while delay is 0.
            delay = 0;
            if (advancePath()) return;
            if ((unitData[2929 + unit] & 255) <= 7 && delay < 2) {
                advance();
                return;
            }
        } else if ((unitData[2929 + unit] & 255) <= 7) {
            unitData[3030 + unit] = (byte) 0;
            unitData[1111 + unit] = (byte) (unitData[1111 + unit] & 15);
            updateSprite();
            unitData[808 + unit] = (byte) 0;
        }
    }

    // Takes the next step on the stored path; returns true when the move was handled here.
    private boolean advancePath() {
        // Mid-step units and those with 1313 at -1 fall through to advance() in finishMove.
        if (unitData[202 + unit] != 0 || unitData[303 + unit] != 0 || unitData[1313 + unit] == -1) {
            return false;
        }
        try {
            // (dx + 1) * 3 + (dy + 1) maps the step offset to an index from 0 to 8; for example,
            // dx 1 and dy -1 give 6. Table 4 turns that index into the 606 direction. An index out
            // of range throws, which ends the order and the path.
            unitData[606 + unit] = lookup[tableOffsets[4] + (pathCoords[0][unit][unitData[707 + unit]] - unitData[0 + unit] + 1) * 3 + (pathCoords[1][unit][unitData[707 + unit]] - unitData[101 + unit] + 1)];
        } catch (Exception e) {
            clearOrder();
            unitData[808 + unit] = 0;
            return true;
        }
        // The step proceeds when the next cell is empty or at cellState 0. A same-side occupant is
        // passed to handleBlocked; otherwise the 4848 row is cleared.
        if (boardGrid[pathCoords[1][unit][unitData[707 + unit]]][pathCoords[0][unit][unitData[707 + unit]]] == 0 || cellState(pathCoords[0][unit][unitData[707 + unit]], pathCoords[1][unit][unitData[707 + unit]], 0) == 0) {
            if (boardGrid[pathCoords[1][unit][unitData[707 + unit]]][pathCoords[0][unit][unitData[707 + unit]]] > side * 50 && boardGrid[pathCoords[1][unit][unitData[707 + unit]]][pathCoords[0][unit][unitData[707 + unit]]] <= (side + 1) * 50) {
                handleBlocked(boardGrid[pathCoords[1][unit][unitData[707 + unit]]][pathCoords[0][unit][unitData[707 + unit]]]);
            } else {
                unitData[4848 + unit] = (byte) 0;
            }
            if (delay == 0) {
                // Table 1 gives x offsets from entry 0 and y offsets from entry 8 by direction. A
                // previous occupant is stored negated in the 4545 row, the same row locateUnit
                // walks, and the cell is then marked -128.
                delta = unitData[0 + unit] + lookup[tableOffsets[1] + 0 + unitData[606 + unit]];
                cost = unitData[101 + unit] + lookup[tableOffsets[1] + 8 + unitData[606 + unit]];
                if (boardGrid[cost][delta] != 0) {
                    unitData[4545 + unit] = (byte) -boardGrid[cost][delta];
                }
                boardGrid[cost][delta] = (byte) -128;
            }
            if ((unitData[2929 + unit] & 255) <= 7 && delay < 2) {
                unitData[707 + unit]++;
            }
        } else {
            // On a blocked step, a unit that ran findBestAction with bestPriority above 1 moves
            // from tile 0 to 1 or from 3 to 4, and drops order 1 to 0, before a new move is
            // committed.
            if (!isLeader && bestPriority > 1) {
                if (unitData[2828 + unit] == 0 || unitData[2828 + unit] == 3) {
                    unitData[2828 + unit]++;
                }
                if (unitData[6161 + unit] == 1) {
                    unitData[6161 + unit] = (byte) 0;
                }
            }
            commitMove();
            return true;
        }
        return false;
    }

}
