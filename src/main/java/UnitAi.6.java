/**
 * Runs the per-tick behaviour of units, production cells and 22 roaming entries, all stored in the
 * flat byte array unitData, where each attribute sits at a fixed offset plus an index. updateAll,
 * updateSpawns and updateAllUnits are the entry points; they set the shared cursor fields side,
 * unit, counter2 and kind2, and the private helpers read those fields instead of taking
 * parameters, so a helper is only meaningful after its caller has set them. Work is spread over
 * ticks by comparing masked or modulo values of game.active with an index. Table data comes from
 * lookup through tableOffsets, and cell occupancy lives in boardGrid.
 */
public final class UnitAi {

    GameCanvas game;

    /**
     * Flat attribute store: attribute k of index i is read as unitData[k + i], for example 1919 +
     * unit or 9359 + unit for a roaming entry.
     */
    byte[] unitData;
    /**
     * Planned steps per roaming entry: path[0][entry][step] gives the second boardGrid index and
     * path[1][entry][step] gives the first; the step count is held at 9689 and the next step at
     * 9711.
     */
    byte[][][] path;
    /**
     * Per-side counters; slot 18 gates trySpawnUnit, which proceeds only while it is -1, and
     * counters[0][17] holds the unit picked in updateAllUnits.
     */
    short[][] counters;
    /**
     * Concatenated tables: table k starts at lookup[tableOffsets[k]], so entry j is
     * lookup[tableOffsets[k] + j].
     */
    byte[] lookup;
    short[] tableOffsets;
    short[] rowOffsets;
    short[] limits;
    byte[] colors;

    byte phase;
    int candidateIndex;
    int frameCount;
    int ticks;
    byte actionPoints;
    int reserved;
    boolean[] visited;
    int pendingCount;
    byte facing;
    short[] alertFlags;
    int side;
    /**
     * Shared cursor reused by almost every method, as a unit, a cell or an entry index;
     * trySpawnUnit and updateAllUnits overwrite it while scanning.
     */
    int unit;
    /**
     * Shared cursor: the current queue member in processQueue and processUnit, a tier in
     * updateSpawns, a bit mask in trySpawnUnit.
     */
    int counter2;
    int cursor4;
    /**
     * Holds a cell kind in updateAll, but in updateMovement it is reused for the movementCost
     * result, which updatePath splits into tens and units.
     */
    int kind2;
    int hits;
    int limit;
    /**
     * Running count built by processQueue and countNearbyUnits for the current cell before it is
     * stored at 8932.
     */
    int delta;
    byte rank2;
    int boost;
    byte mode2;
    byte attackFlag;
    int speedIndex;
    byte firstTarget;
    int lastHit;
    byte dir;
    int action;

    int minY;
    int maxX;

    int cursor;
    int actionIndex;
    int spare;
    int curHp;
    int rate;
    int colCount;
    int other;
    int anchor;
    int cellIndex;
    int delta2;
    int cursor2;

    /**
     * Occupancy grid indexed [row][column]: holds a unit index, an entry index plus 101, -128 for
     * a cell reserved by a moving entry, or 0 when free.
     */
    byte[][] boardGrid;
    byte idleTurns;
    byte focusUnit;

    /**
     * Starts a unit's action: resets its counters at 3030 and 1313 to 0 and -3, and copies its
     * position at 0 and 101 into 3131 and 3232.
     */
    private void initUnit() {
        locateUnit(true);
        // Chained lookup: the unit's cell at 4444 gives the cell kind at 8749, table 174 turns
        // that kind into a row base, 4646 picks the column, and table 173 supplies the result.
        unitData[2929 + unit] = lookup[tableOffsets[173] + lookup[tableOffsets[174] + unitData[8749 + unitData[4444 + unit]]] + unitData[4646 + unit]];
        unitData[3030 + unit] = 0;
        unitData[1313 + unit] = -3;

        game.selectPiece(unitData[4444 + unit]);
        unitData[3131 + unit] = unitData[0 + unit];
        unitData[3232 + unit] = unitData[101 + unit];
        if (lookup[tableOffsets[39] + unitData[2828 + unit]] != 2) {
            setTile(unit, (byte) 59);
        }
    }

    /**
     * Returns false once the unit has been removed by checkUnitAlive, so callers must stop using
     * the current unit.
     */
    private boolean stepUnit() {
        // The counter at 6666 must reach 125 for side 0 or 50 for side 1 before the stage at 1414
        // advances.
        if (unitData[6666 + unit] >= ((side == 0 ? 125 : 50))) {
            unitData[6666 + unit] = 0;
            unitData[1414 + unit]++;
            // Growth is the stage's entry in table 97 plus a random term shifted down by 2.
            delta2 = lookup[tableOffsets[97] + unitData[1414 + unit]] + game.randomInt(255, 5) - 2;
            // When 1515 is 1 the growth moves one step toward zero: 3 becomes 2, -2 becomes -1,
            // and 0 becomes 1.
            if (unitData[1515 + unit] == 1) {
                delta2 += ((delta2 > 0) ? -1 : 1);
            }
            // The cap at 6767 takes the growth but stays within 0 and the stage's maximum from
            // table 98.
            unitData[6767 + unit] = (byte) clamp(unitData[6767 + unit] + delta2, 0, lookup[tableOffsets[98] + unitData[1414 + unit]]);
            if (delta2 > 0) {
                // Only positive growth is added to the current value, which is then kept at or
                // below the new cap, so a shrinking cap pulls it down.
                unitData[1919 + unit] += delta2;
            }
            unitData[1919 + unit] = (byte) clamp(unitData[1919 + unit], 0, unitData[6767 + unit]);
            if (!checkUnitAlive()) {
                return false;
            }
            if (unitData[1414 + unit] == 12) {
                setTile(unit, (byte) 69);
                buildRanking();
            }
            if ((unitData[1414 + unit] == 12) || (unitData[1414 + unit] == 35)) {
                game.updateStat((byte) unit);
            }
        }
        if (!updateAttack()) {
            return false;
        }
        return true;
    }

    private boolean updateAttack() {
        // Meter decay starts only from stage 12 and once game.active reaches the difficulty's
        // threshold in rowOffsets.
        if ((unitData[1414 + unit] >= 12) && (game.active >= rowOffsets[limits[4] + game.difficulty2])) {
            // This branch runs once every 64 ticks, when the low six bits of the tick equal those
            // of the unit, and lets 2020 recover up to 100.
            if (lookup[tableOffsets[41] + (int) unitData[6464 + unit]] == 9 && (game.active & 63) == (unit & 63)) {
                if (unitData[2020 + unit] < 100) {
                    unitData[2020 + unit]++;
                }
            } else {
                // A table value of 127 disables decay; otherwise the period is the value times 1
                // for side 0 or 5 for side 1, and the remainder window 0 to 3 makes it fire on
                // four ticks per period, e.g. value 10 on side 1 fires at ticks 0 to 3 of every
                // 50.
                if (lookup[tableOffsets[50] + unitData[2828 + unit]] < 127
                        && game.active % ((int) lookup[tableOffsets[50] + unitData[2828 + unit]] * (side * 4 + 1)) <= 3) {
                    if (unitData[2020 + unit] > 0) {
                        unitData[2020 + unit]--;
                    } else {
                        // Once the reserve at 2020 is empty, each further decay step lowers the
                        // unit's meter instead.
                        adjustUnitMeter(unit, -1);
                    }
                }
            }

            // The rate comes from table 170 when the unsigned value at 2929 is 14 or less,
            // otherwise from table 52 by the unit's 2828 value, and uses the same 127 and period
            // rules as above for the reserve at 2020 plus 101, at 2121.
            delta2 = ((int) unitData[2929 + unit] & 0xff) <= 14 ? (int) lookup[tableOffsets[170] + (int) unitData[2929 + unit]] : (int) lookup[tableOffsets[52] + (int) unitData[2828 + unit]];
            if (delta2 < 127 && game.active % (delta2 * (side * 4 + 1)) <= 3) {
                if (unitData[2121 + unit] > 0) {
                    unitData[2121 + unit]--;
                } else {
                    adjustUnitMeter(unit, -1);
                }
            }

            if (!checkUnitAlive()) {
                return false;
            }
        }

        // Recovery happens once every 32 ticks, when the low five bits of the tick equal the low
        // four bits of the unit, and only while bit 4 of 7979 is clear.
        if ((game.active & 31) == (unit & 15) && (unitData[7979 + unit] & 4) == 0) {
            adjustUnitMeter(unit, 1);
        }
        return true;
    }

    /**
     * A unit whose value at 1919 has dropped to zero is removed through performAction(19) only if
     * it still occupies its own grid cell; otherwise it is kept with value and cap set to 1, 6161
     * set to 2 and bit 128 set at 8282.
     */
    private boolean checkUnitAlive() {
        if (unitData[1919 + unit] <= 0) {
            if (boardGrid[unitData[101 + unit]][unitData[0 + unit]] == unit) {
                performAction(19, unitData[0 + unit], unitData[101 + unit], (byte) unit);
                return false;
            } else {
                unitData[1919 + unit] = unitData[6767 + unit] = 1;
                unitData[6161 + unit] = 2;
                unitData[8282 + unit] |= 128;
            }
        }
        return true;
    }

    private void updateMorale() {
        // Score at 505 is 50 minus three times the gap between side 0's counters 11 and 16, plus a
        // random term, held in 0 to 99; a gap of 6 gives 32 before the random part, whatever side
        // is current.
        unitData[505 + unit] = (byte) clamp(50 - (counters[0][11] - counters[0][16]) * 3 + game.randomInt(65535, 30), 0, 99);
    }

    private void trySpawnUnit() {
        if (game.difficulty2 == 3) {
            return;
        }
        if (side == 1) {
            // On side 1 slot 18 is set to 0 once counter 11 reaches the limit for the current row
            // and difficulty, which makes the check below return.
            if (counters[side][11] >= lookup[tableOffsets[276 + game.currentRow] + (int) game.difficulty2]) {
                counters[1][18] = 0;
            }
        }
        if (counters[side][18] != -1) {
            return;
        }
        // Scans this side's cells, 1 to 30 or 31 to 60, for an active kind-2 cell with at most 3
        // attached units whose position lies outside the window from colPos-1 to colPos+blockX and
        // curY-1 to curY+blockY.
        for (cellIndex = side * 30 + 1; cellIndex <= (side + 1) * 30; cellIndex++) {
            if (unitData[8505 + cellIndex] != 0 && (unitData[8749 + cellIndex] == 2) && unitData[8932 + cellIndex] <= 3) {
                if ((unitData[8383 + cellIndex] < game.colPos - 1) || (unitData[8444 + cellIndex] < game.curY - 1) || (unitData[8383 + cellIndex] > game.colPos + game.blockX) || (unitData[8444 + cellIndex] > game.curY + game.blockY)) {
                    // The first matching cell ends the search and closes the gate, whether or not
                    // a unit is spawned.
                    counters[side][18] = 0;
                    if ((side != 1) || (focusUnit <= 0)) {
                        for (unit = side * 50 + 1, counter2 = 0; unit <= (side + 1) * 50; unit++) {
                            if ((unitData[1919 + unit] > 0) && (unitData[1414 + unit] >= 12)) {
                                // Collects the 1515 values of living stage-12 units as bits: one
                                // unit with 0 and one with 1 give 1 | 2 = 3, the only mask that
                                // lets the spawn go ahead.
                                counter2 |= unitData[1515 + unit] + 1;
                            }
                        }
                        if (counter2 != 3) {
                            return;
                        }
                        unitData[9237 + cellIndex] = 0;
                        if ((unit = game.spawnMonster((byte) side,
                                unitData[8383 + cellIndex], unitData[8444 + cellIndex], (byte) (2 + side * 10), (byte) 0)) >= 1) {
                            // The new unit is tied to the cell, counted at 8932, and pushed onto
                            // the front of the cell's list: its 4545 link takes the old head at
                            // 8993 and the head becomes the new unit.
                            unitData[4444 + unit] = (byte) cellIndex;
                            unitData[8932 + cellIndex]++;
                            chooseNextStep();
                            unitData[4545 + unit] = unitData[8993 + cellIndex];
                            unitData[8993 + cellIndex] = (byte) unit;
                            unitData[1313 + unit] = -3;

                            unitData[2929 + unit] = (side == 0) ? (byte) 71 : (byte) 70;
                            unitData[3030 + unit] = 0;
                            unitData[2828 + unit] = 59;
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Walks every active cell of both sides: grows the value at 8505 and, for kinds 4 and 12
     * upward, refreshes attached units and triggers production; any exception ends the rest of the
     * pass for this tick silently.
     */
    final void updateAll() {
        try {
            begin();
            for (side = 0; side < 2; side++) {
                for (unit = side * 30 + 1; unit <= (side + 1) * 30; unit++) {
                    if (unitData[8505 + unit] == 0) {
                        continue;
                    }
                    kind2 = unitData[8749 + unit];

                    if ((this.game.active & 0xf) == 0) {
                        // Every 16 ticks bit 7 of 9054 is cleared for each active cell.
                        unitData[9054 + unit] &= 127;
                    }
                    // Cells of kind below 12 grow toward their limit at 8566 by one step per 64
                    // ticks, on the tick whose low six bits match the cell index's low five bits.
                    if (unitData[8505 + unit] > 0 && unitData[8505 + unit] < unitData[8566 + unit]) {
                        if (kind2 < 12 && (this.game.active & 63) == (unit & 31)) {
                            unitData[8505 + unit]++;
                        }
                    }

                    if (kind2 >= 12 || kind2 == 4) {
                        hits = cursor4 = delta = 0;
                        // delta ends up as the number of attached units, counted first through the
                        // cell's list and then by countNearbyUnits.
                        processQueue();

                        if ((this.game.active & 255) == unit) {
                            countNearbyUnits();
                        }

                        if (kind2 >= 12 && unitData[8505 + unit] > 0) {
                            // useSkill is called only when 8810 is zero, because of the
                            // short-circuit; either way growth happens at most once per 16 ticks.
                            if ((unitData[8810 + unit] != 0
                                    || useSkill(99, false, 0)) && (this.game.active & 15) == (unit & 15)) {
                                unitData[8505 + unit]++;
                            }
                        }

                        // When the progress at 8505 reaches the threshold for the queued item at
                        // 9237 in table 138, the item is spawned at the cell's position and the
                        // queue slot is cleared.
                        if (kind2 >= 12 && (unitData[8505 + unit] >= lookup[tableOffsets[138] + 182 + unitData[9237 + unit]])) {
                            this.game.spawnUnit((byte) side, unitData[9237 + unit], unitData[8383 + unit], unitData[8444 + unit],
                                    0, true, unit);
                            this.game.queueEffect(unit, 0);
                            unitData[9237 + unit] = 0;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    private void processQueue() {
        // Follows the cell's unit list from the head at 8993 through the 4545 links until a
        // non-positive link; every member counts toward delta, even those skipped.
        for (counter2 = unitData[8993 + unit]; counter2 > 0; counter2 = (int) unitData[4545 + counter2]) {
            delta++;
            if ((unitData[2828 + counter2] == 87) || (unitData[1313 + counter2] == -3)) {
                continue;
            }
            // A member with 1313 equal to -2 is processed only after its frame counter reaches the
            // last frame of its animation, its 6464 and 2828 values map to the same group in table
            // 42, and 3636 is not positive.
            if (unitData[1313 + counter2] != -2 || (unitData[3030 + counter2] >= ((int) game.objStats[4][unitData[2929 + counter2] & 0xff] - 1)
                    && lookup[tableOffsets[42] + lookup[tableOffsets[41] + (int) unitData[6464 + counter2]]] == lookup[tableOffsets[42] + lookup[tableOffsets[41] + (int) unitData[2828 + counter2]]] && unitData[3636 + counter2] <= 0)) {
                processUnit();
            }
        }
    }

    /**
     * Sets the tile of queue member counter2 from its 4646 value, the side's counter 0 and the
     * cell kind in kind2.
     */
    private void processUnit() {
        if (unitData[4646 + counter2] == 0) {
            if (unitData[6161 + counter2] == 2) {
                return;
            }
            if (counters[side][0] < 40 && unitData[2828 + counter2] == 66) {
                // With a positive 3636 and 3535 equal to 1, 5, 6 or 7 the member gets tile 54 and
                // 6161 becomes 0; otherwise 6161 becomes 3 with tile 37.
                if (unitData[3636 + counter2] > 0 && (unitData[3535 + counter2] == 1
                        || unitData[3535 + counter2] == 5 || unitData[3535 + counter2] == 6 || unitData[3535 + counter2] == 7)) {
                    setTile(counter2, (byte) 54);
                    unitData[6161 + counter2] = 0;
                    return;
                }
                unitData[6161 + counter2] = 3;
                setTile(counter2, (byte) 37);
                return;
            }
        } else if (unitData[2828 + counter2] != 59) {
            // Table 58 is used while the side's counter 0 is positive and table 57 when it is zero
            // or less; the row comes from table 174 by cell kind, the column from 4646.
            setTile(counter2, lookup[tableOffsets[(counters[side][0] > 0) ? 58 : 57] + lookup[tableOffsets[174] + kind2] + unitData[4646 + counter2]]);
        }
    }

    private void countNearbyUnits() {
        // Counts the side's units tied to this cell that are alive, have a negative 4646, have
        // 1313 equal to -1 and are not the unit stored at 8810.
        for (int idx = side * 50 + 1; idx <= (side + 1) * 50; idx++) {
            if (unitData[1919 + idx] <= 0 || unitData[4444 + idx] != unit
                    || unitData[4646 + idx] >= 0 || unitData[1313 + idx] != -1 || idx == unitData[8810 + unit]) {
                continue;
            }
            delta++;
        }
        unitData[8932 + unit] = (byte) delta;
    }

    final void updateSpawns() {
        try {
            // Fires when table 203 gives a positive slot count for the difficulty, at the tick
            // whose remainder modulo table 205 times 40 is 10, and on difficulty 4 only after tick
            // 5000.
            if ((int) lookup[tableOffsets[203] + (int) game.difficulty2] > 0
                    && game.active % (int) (lookup[tableOffsets[205] + (int) game.difficulty2] * 40) == 10
                    && (game.difficulty2 != 4 || game.active > 5000)) {
                // side is reused as a slot index: a random slot is tried first, and if it is full
                // a linear scan takes the first slot under the limit; if every slot is full side
                // equals the slot count and nothing is added.
                if (game.countTable[side = game.randomInt(16777215,
                        lookup[tableOffsets[203] + (int) game.difficulty2])] >= lookup[tableOffsets[206] + (int) game.difficulty2]) {
                    side = 0;
                    while (side < lookup[tableOffsets[203] + (int) game.difficulty2]
                            && game.countTable[side] >= lookup[tableOffsets[206] + (int) game.difficulty2]) {
                        side++;
                    }
                }

                if (side < lookup[tableOffsets[203] + (int) game.difficulty2]) {
                    unit = game.randomInt(16777215, 100);
                    counter2 = 0;
                    // Picks tier 0 to 3 by how many of up to three thresholds the roll of 0 to 99
                    // reaches: with thresholds 50, 80 and 95, a roll of 85 gives tier 2.
                    while (counter2 < 3
                            && unit >= lookup[tableOffsets[185] + (lookup[tableOffsets[202] + (int) game.difficulty2]
                            + side) * 2 + counter2]) {
                        counter2++;
                    }

                    unit = 0;
                    searchMoves(1, 10, (int) lookup[tableOffsets[200] + lookup[tableOffsets[202] + (int) game.difficulty2] + side],
                            (int) lookup[tableOffsets[201] + lookup[tableOffsets[202] + (int) game.difficulty2] + side]);
                    // Runs searchMoves with unit set to 0, then adds the entry at the coordinates
                    // held in slot 0 of 3131 and 3232.
                    game.addEntry(counter2, unitData[3131], unitData[3232], side);

                    if ((game.difficulty2 == 4 && game.countTable[0] > 1)
                            && game.randomInt(16777215, 10) < game.countTable[0]) {
                        // On difficulty 4, with a chance that grows with countTable[0], every
                        // entry whose 9469 is 0 is set to 2 and the count is reset.
                        for (unit = 0; unit < 22; unit++) {
                            if (unitData[9469 + unit] == 0) {
                                unitData[9469 + unit] = 2;
                            }
                        }

                        game.countTable[0] = 0;
                    }
                }
            }

            // Each of the 22 roaming entries with a positive 9513 is moved and then animated once
            // per call.
            for (unit = 0; unit < 22; unit++) {
                if (unitData[9513 + unit] > 0) {
                    updateMovement();
                    animateStep();
                }
            }
        } catch (Exception ex) {
        }
    }

    private void updateMovement() {
        // The frame counter at 9579 wraps at the frame count of the current state, read from
        // objStats[4].
        unitData[9579 + unit]++;
        if (unitData[9579 + unit] >= (int) game.objStats[4][unitData[9557 + unit] & 0xff]) {
            unitData[9579 + unit] = 0;
            // On the last frame of the attack state, 38 plus the type at 9535, the cell one step
            // in direction 9491 is hit for the type's base from table 182 scaled by (2 + random) /
            // 4; a base of 20 with a random result of 1 gives 20 * 3 / 4 = 15.
            if (unitData[9557 + unit] == 38 + unitData[9535 + unit]) {
                attackCell(
                        unitData[9359 + unit] + lookup[tableOffsets[1] + unitData[9491 + unit]],
                        unitData[9381 + unit] + lookup[tableOffsets[1] + 8 + unitData[9491 + unit]],
                        2, (lookup[tableOffsets[182] + unitData[9535 + unit]] * (2 + game.randomInt(255, 3))) / 4);
            }
        }

        // Decisions are taken only when both sub-cell offsets are zero, i.e. the entry stands
        // exactly on a cell; otherwise it stays in its moving state, 3 plus type.
        if (unitData[9403 + unit] == 0 && unitData[9425 + unit] == 0) {
            // The for loop with break acts as a block that can be left early; it also resets the
            // step counter at 9623.
            for (unitData[9623 + unit] = 0; true;) {
                // A wait counter above 19 holds 19 plus a unit index and queues an action at that
                // unit's position; 16 to 19 means the entry waited long enough and picks a new
                // destination.
                if (unitData[9447 + unit] > 15) {
                    if (unitData[9447 + unit] > 19) {
                        unitData[9447 + unit] -= 19;
                        queueAction((int) unitData[0 + unitData[9447 + unit]], (int) unitData[101 + unitData[9447 + unit]],
                                unitData[9447 + unit]);
                    } else {
                        chooseDestination(false);
                        unitData[9557 + unit] = (byte) (11 + unitData[9535 + unit]);
                        unitData[9579 + unit] = 0;
                    }
                    unitData[9447 + unit] = 0;
                    break;
                }

                // Retargeting runs when the tick is a multiple of the type's period in table 179
                // or the entry is in a state of 7 or below, and on difficulty 3 only while
                // actionPoints is under 5.
                if ((game.active % ((int) lookup[tableOffsets[179] + unitData[9535 + unit]]) == 0 || ((unitData[9557 + unit] & 0xff) <= 7))) {
                    if ((game.difficulty2 != 3 || actionPoints < 5)) {
                        searchMoves(6, 6, (int) unitData[9359 + unit], (int) unitData[9381 + unit]);
                        if (unitData[9601 + unit] != 0) {
                            // A positive target at 9601 is a unit, kept only if alive and still on
                            // its grid cell; its position becomes the destination and the path is
                            // cleared so it is planned again.
                            if (unitData[9601 + unit] > 0) {
                                if (unitData[1919 + unitData[9601 + unit]] > 0
                                        && boardGrid[unitData[101 + unitData[9601 + unit]]][unitData[0 + unitData[9601 + unit]]] == unitData[9601 + unit]) {
                                    unitData[9645 + unit] = unitData[0 + unitData[9601 + unit]];
                                    unitData[9667 + unit] = unitData[101 + unitData[9601 + unit]];
                                    unitData[9689 + unit] = 0;

                                    // A target whose movement cost exceeds 59 is dropped, except
                                    // on difficulty 3 with actionPoints at 3, and the destination
                                    // falls back to the entry's own cell.
                                    if (movementCost(unitData[9359 + unit], unitData[9381 + unit], 101) > 59
                                            && (game.difficulty2 != 3 || actionPoints != 3)) {
                                        unitData[9601 + unit] = 0;
                                        unitData[9645 + unit] = unitData[9359 + unit];
                                        unitData[9667 + unit] = unitData[9381 + unit];
                                    }
                                } else {
                                    unitData[9601 + unit] = 0;
                                }
                            } else {
                                // A negative target refers to the cell at its absolute value and
                                // is dropped once that cell's 8505 is no longer positive.
                                if (unitData[8505 + -unitData[9601 + unit]] <= 0) {
                                    unitData[9601 + unit] = 0;
                                }
                            }
                        }
                    }
                }
                break;
            }

            kind2 = movementCost(unitData[9359 + unit], unitData[9381 + unit], 101);
            updatePath();
            return;
        }
        unitData[9557 + unit] = (byte) (3 + unitData[9535 + unit]);
    }

    private void updatePath() {
        // The tens part of the cost, lowered by 1 when a target exists, decides between walking a
        // path and acting in place; a cost of 15 with a target gives 0 and acts in place.
        if ((kind2 / 10 - (unitData[9601 + unit] != 0 ? 1 : 0) > 0)) {
            if (unitData[9711 + unit] >= unitData[9689 + unit]) {
                if ((game.active % ((int) lookup[tableOffsets[179] + unitData[9535 + unit]]) == 0) || (unitData[9601 + unit] != 0)) {
                    unitData[9689 + unit] = unitData[9711 + unit] = 0;
                    // evaluateCell rebuilds the path toward the destination and returns its
                    // length; a zero length with visited[2] set makes the entry choose a new
                    // destination.
                    unitData[9689 + unit] = evaluateCell(unitData[9381 + unit], unitData[9359 + unit],
                            unitData[9667 + unit], unitData[9645 + unit], 0, 101);
                    if (unitData[9689 + unit] == 0) {
                        if (visited[2]) {
                            chooseDestination(false);
                        }
                    }
                }

                if (unitData[9557 + unit] > 7
                        || unitData[9711 + unit] >= unitData[9689 + unit]) {
                    unitData[9557 + unit] = (byte) (11 + unitData[9535 + unit]);
                    unitData[9579 + unit] = 0;
                }
            }

            if (unitData[9711 + unit] < unitData[9689 + unit]) {
                // If the next cell has become occupied, the path is discarded and the entry goes
                // idle, 11 plus type, to plan again later.
                if (boardGrid[(int) path[1][unit][unitData[9711 + unit]]][(int) path[0][unit][unitData[9711 + unit]]] != 0) {
                    unitData[9689 + unit] = unitData[9711 + unit] = 0;
                    unitData[9557 + unit] = (byte) (11 + unitData[9535 + unit]);
                    unitData[9579 + unit] = 0;
                    return;
                }

                // Direction comes from a 3-by-3 table indexed (dx + 1) * 3 + (dy + 1), so dx 1 and
                // dy 0 use entry 7.
                unitData[9491 + unit] = lookup[tableOffsets[4] + ((path[0][unit][unitData[9711 + unit]] - unitData[9359 + unit] + 1) * 3)
                        + path[1][unit][unitData[9711 + unit]] - unitData[9381 + unit] + 1];
                unitData[9557 + unit] = (byte) (3 + unitData[9535 + unit]);
                // The destination cell is reserved with -128 so other movers see it as taken until
                // animateStep moves the entry in.
                boardGrid[unitData[9381 + unit] + lookup[tableOffsets[1] + 8 + unitData[9491 + unit]]][unitData[9359 + unit] + lookup[tableOffsets[1] + unitData[9491 + unit]]] = -128;
                unitData[9711 + unit]++;
                unitData[9447 + unit] = 0;
                return;
            }
        } else {
            if (((unitData[9557 + unit] & 0xff) <= 7)) {
                unitData[9579 + unit] = 0;
            }

            if (unitData[9579 + unit] == 0) {
                if (unitData[9447 + unit] == 0) {
                    chooseAction();
                }
                // Without a target the wait counter climbs by one per cycle until it passes 15,
                // when updateMovement picks a new destination; otherwise the entry faces the units
                // digit of the cost.
                if (unitData[9601 + unit] == 0 && unitData[9447 + unit] < 19) {
                    unitData[9447 + unit]++;
                    return;
                } else {
                    unitData[9447 + unit] = 0;
                    unitData[9491 + unit] = (byte) (kind2 % 10);
                }
            }
        }
    }

    private void animateStep() {
        // Offsets are stepped only in states of 7 or below; the direction's low bit selects which
        // table set holds the sub-cell offsets.
        if ((unitData[9557 + unit] & 0xff) <= 7) {
            counter2 = unitData[9491 + unit] & 1;
            unitData[9623 + unit]++;
            // The x offset is read from table 5 or 6 at the type's base plus (len + step * dx)
            // modulo len, where len is the type's step length in table 15; y uses table 7 or 8
            // with dy.
            unitData[9403 + unit] = lookup[tableOffsets[5 + counter2]
                    + lookup[tableOffsets[12 + counter2 * 2] + lookup[tableOffsets[179] + unitData[9535 + unit]]]
                    + (lookup[tableOffsets[15] + counter2 * 9 + lookup[tableOffsets[179] + unitData[9535 + unit]]]
                    + unitData[9623 + unit] * lookup[tableOffsets[1] + 0 + unitData[9491 + unit]])
                    % lookup[tableOffsets[15] + counter2 * 9 + lookup[tableOffsets[179] + unitData[9535 + unit]]]];
            unitData[9425 + unit] = lookup[tableOffsets[7 + counter2]
                    + lookup[tableOffsets[12 + counter2 * 2] + lookup[tableOffsets[179] + unitData[9535 + unit]]]
                    + (lookup[tableOffsets[15] + counter2 * 9 + lookup[tableOffsets[179] + unitData[9535 + unit]]]
                    + unitData[9623 + unit] * lookup[tableOffsets[1] + 8 + unitData[9491 + unit]])
                    % lookup[tableOffsets[15] + counter2 * 9 + lookup[tableOffsets[179] + unitData[9535 + unit]]]];
            // Halfway through, at step (len + 1) / 2, so 3 for len 5 and 2 for len 4, the entry
            // leaves its old cell and its position moves by one step.
            if (unitData[9623 + unit] == (lookup[tableOffsets[15] + counter2 * 9 + lookup[tableOffsets[179] + unitData[9535 + unit]]] + 1) / 2) {
                boardGrid[unitData[9381 + unit]][unitData[9359 + unit]] = 0;
                unitData[9359 + unit] += lookup[tableOffsets[1] + 0 + unitData[9491 + unit]];
                unitData[9381 + unit] += lookup[tableOffsets[1] + 8 + unitData[9491 + unit]];
                // For an even len a negative step raises the x offset by 22 and the y offset by
                // 16.
                if (((lookup[tableOffsets[15] + counter2 * 9 + lookup[tableOffsets[179] + unitData[9535 + unit]]] & 1) == 0) && lookup[tableOffsets[1] + 0 + unitData[9491 + unit]] < 0) {
                    unitData[9403 + unit] += 22;
                }
                if (((lookup[tableOffsets[15] + counter2 * 9 + lookup[tableOffsets[179] + unitData[9535 + unit]]] & 1) == 0) && lookup[tableOffsets[1] + 8 + unitData[9491 + unit]] < 0) {
                    unitData[9425 + unit] += 16;
                }

                // The new cell takes the entry index plus 101, replacing the -128 reservation made
                // in updatePath.
                boardGrid[unitData[9381 + unit]][unitData[9359 + unit]] = (byte) (unit + 101);
            }
        }
    }

    private void chooseAction() {
        // Without a target the state comes from table 184 for the type; with one it is the attack
        // state that updateMovement checks for.
        unitData[9557 + unit] = (byte) (unitData[9601 + unit] == 0 ? (int) lookup[tableOffsets[184] + unitData[9535 + unit]] : 38 + unitData[9535 + unit]);

        if (game.difficulty2 == 4 && unitData[9469 + unit] == 2) {
            unitData[9469 + unit] = 3;
        }
    }

    private void chooseDestination(boolean useDirection) {
        // 0 keeps the current cell as target, 1 picks a new one
        int pickTarget;
        // The cell is kept only on difficulty 3 for an entry whose 9469 is 0 standing in columns
        // 20 to 27 and rows up to 6.
        pickTarget = game.difficulty2 == 3 && unitData[9469 + unit] == 0 && unitData[9359 + unit] <= 27
                && unitData[9359 + unit] >= 20 && unitData[9381 + unit] <= 6 ? 0 : 1;
        unitData[9689 + unit] = 0;
        // The low three bits of the random value give dx and the next three give dy, each minus 4:
        // a value of 43 gives dx -1 and dy 1.
        cursor4 = game.randomInt(16777215, 63);
        counter2 = lookup[tableOffsets[202] + (int) game.difficulty2] + unitData[9469 + unit];
        limit = (int) lookup[tableOffsets[204] + (int) game.difficulty2];
        // Random moves are clamped to limit cells around the center in tables 200 and 201 for this
        // slot; directed moves take one step in dir and are clamped to the map.
        unitData[9645 + unit] = (byte) (pickTarget == 0 ? (int) unitData[9359 + unit] : clamp(unitData[9359 + unit]
                + (useDirection ? (int) lookup[tableOffsets[1] + (int) dir] : (cursor4 & 7) - 4), useDirection ? 0 : lookup[tableOffsets[200] + counter2] - limit,
                useDirection ? game.mapWidth2 - 1 : lookup[tableOffsets[200] + counter2] + limit));
        unitData[9667 + unit] = (byte) (pickTarget == 0 ? (int) unitData[9381 + unit] : clamp(unitData[9381 + unit]
                + (useDirection ? (int) lookup[tableOffsets[1] + 8 + (int) dir] : (cursor4 >> 3 & 7) - 4), useDirection ? 0 : lookup[tableOffsets[201] + counter2] - limit,
                useDirection ? game.mapHeight2 - 1 : lookup[tableOffsets[201] + counter2] + limit));

        // A newly chosen cell that is occupied is passed to searchMoves with range 127.
        if (boardGrid[unitData[9667 + unit]][unitData[9645 + unit]] != 0 && pickTarget != 0) {
            searchMoves(2, 127, (int) unitData[9645 + unit], (int) unitData[9667 + unit]);
        }
    }

    final void updateAllUnits() {
        // Each of the 50 tile slots with a nonzero type at 9833 changes its value at 9883: type 6
        // loses one per 128 ticks down to 0, others except type 7 gain one per 512 ticks up to
        // their cap in table 110.
        for (cursor2 = 0; cursor2 < 50; cursor2++) {
            if (unitData[9833 + cursor2] != 0) {
                if (((game.active & 127) == 1) && unitData[9833 + cursor2] == 6) {
                    if (unitData[9883 + cursor2] > 0) {
                        unitData[9883 + cursor2]--;
                    }
                } else if ((game.active & 511) == 1 && (unitData[9833 + cursor2] != 7)) {
                    if (unitData[9883 + cursor2] < lookup[tableOffsets[110] + unitData[9833 + cursor2]]) {
                        unitData[9883 + cursor2]++;
                    }
                }
                if ((game.active & 7) == (cursor2 & 7)) {
                    processTileState();
                }

                for (counter2 = 0; counter2 <= 3; counter2++) {
                    // The level is the first of 0 to 3 whose threshold, cap times the table 85
                    // entry over 10, is not below the value; a cap of 40 with entry 2 gives 8, and
                    // a level change marks the 1-by-1 region for redraw.
                    if (unitData[9883 + cursor2] <= lookup[tableOffsets[110] + unitData[9833 + cursor2]] * lookup[tableOffsets[85] + counter2] / 10) {
                        if (unitData[9933 + cursor2] != counter2) {
                            game.markRegion(unitData[9733 + cursor2], unitData[9783 + cursor2], 1, 1);
                        }
                        unitData[9933 + cursor2] = (byte) counter2;
                        break;
                    }
                }
            }
        }

        // Picks a new focus unit when the current one at counters[0][17] is gone or under stage
        // 12, blocked on difficulty 3 and on difficulty 2 above 2 actionPoints.
        if (game.difficulty2 != 3 && (game.difficulty2 != 2 || actionPoints <= 2) && (unitData[1919 + counters[0][17]] == 0 || unitData[1414 + counters[0][17]] < 12)) {
            if (!game.inMenu && counters[0][11] > 0 && actionPoints < 50 && game.cooldown == 0 && idleTurns >= 50) {
                // Takes the first living unit of side 0 at stage 12 or above, leaving unit at that
                // index.
                for (unit = 1; unit <= 50; unit++) {
                    if ((unitData[1919 + unit] > 0) && (unitData[1414 + unit] >= 12)) {
                        counters[0][17] = (short) unit;
                        break;
                    }
                }
            }
        }

        // Difficulty 4 uses tryTriggerEvent and the rest tryExecuteAction; a true result skips the
        // special-state and production updates for this tick.
        if (game.difficulty2 == 4) {
            if (tryTriggerEvent()) {
                return;
            }
        } else {
            if (tryExecuteAction()) {
                return;
            }
        }

        updateSpecialState();
        updateProduction();
    }

}
