public final class BattleAi {

    byte bestRow;
    byte bestSquare;
    int minCol;
    int maxCol;
    int minRow;
    int maxRow;
    int currentCell;
    int distance;
    int baseX;
    byte[] lookup;
    short[] offsetTable;
    byte[][] cellGrid;
    byte[][][] altPath;
    byte moveCount;
    byte[] dirPair;
    short[] baseOffsets;
    byte[][][] bucketHeads;
    byte[][][] path2;
    byte[][][] backup;
    byte[] cost;
    byte[] order;
    byte[] savedValues;
    int hitSpan;
    int loopIndex;
    int lastIndex;
    byte scanCode4;
    byte mixCode;
    byte mixCode3;
    byte mixCode4;
    int side;
    int unitIndex;
    int parity;
    byte bestPriority;
    byte bestX;
    int diff;
    int threshold;
    byte directionFlags;
    int counter2;
    GameCanvas world;
    byte[] memory;
    short[] offsets;
    boolean[] flags;
    byte[][] nextCursor;
    byte[][][] pathBuffer;
    int baseY;
    int moveGain;
    int moveDir;
    int moveSlot;
    byte mode;
    int countA;
    int countB;
    int countC;
    int candidate;
    int colIndex2;
    int innerIndex;
    int limitI;
    int limitJ;
    int attempts3;

    int scanGroup;

    int cursor;

    int scanUnit;

    int priority;

    int bestDistance;

    int scanDistance;

    int targetX;

    int targetY;

    int deltaX;

    int deltaY;

    private byte scoreRun(int row, int col, int dRow, int dCol, int budget, int kind) {
        // kind 0 fills pathBuffer with a limit of 80 steps, other kinds fill altPath with a limit of 5
        int limit;

        if (kind == 0) {
            limit = 80;
        } else {
            limit = 5;
        }

        try {
            hitSpan = limit;

            initSearch(col, row, dCol, dRow, kind);

            counter2 = 0;
            while (counter2 < moveCount) {
                resetState(kind);
                // The loop repeats only while a flag is set and the result stays under hitSpan.
                // Every other path ends at the break, so it usually runs once.
                if (flags[0] || flags[1]) {
                    advance(true);

                    if ((cost[order[0]] + budget) < hitSpan) {
                        ++counter2;
                        continue;
                    }
                } else {
                    checkLimit(kind);

                    if (lastIndex < 0) {
                        // A negative lastIndex takes the cost from backup; otherwise its low bit
                        // picks the flag and the order slot, and the rest is the cost, so 5 gives
                        // slot order[2], flag 1 and cost 3.
                        cost[order[0]] = (byte) (backup[0][2][counter2] + 1);
                    } else {
                        cost[order[(lastIndex & 1) + 1]]
                            = (byte) ((lastIndex >> 1) + 1);
                        flags[(lastIndex & 1)] = true;
                        advance(false);
                        flags[(lastIndex & 1)] = false;
                    }
                }
                break;
            }

            // Writes savedValues back into world.tileIds for each of the moveCount entries. An
            // entry whose column in backup[1][0] is negative is skipped.
            loopIndex = 0;
            while (loopIndex < moveCount) {
                if (backup[1][0][loopIndex] >= 0) {
                    world.tileIds[backup[1][1][loopIndex]][backup[1][0][loopIndex]]
                        = savedValues[loopIndex];
                }
                ++loopIndex;
            }

            // Trims the cost so that budget plus cost never passes the limit. With limit 5, budget
            // 2 and cost 4, the cost becomes 3 and the copy writes steps 2 to 4.
            if ((cost[order[0]] + budget) >= hitSpan) {
                cost[order[0]] = (byte) (hitSpan - budget);
            }

            counter2 = 0;
            while (counter2 < cost[order[0]]) {
                if (kind == 0) {
                    pathBuffer[0][unitIndex][counter2 + budget]
                        = path2[order[0]][0][counter2];
                    pathBuffer[1][unitIndex][counter2 + budget]
                        = path2[order[0]][1][counter2];
                } else {
                    altPath[0][unitIndex][counter2 + budget]
                        = path2[order[0]][0][counter2];
                    altPath[1][unitIndex][counter2 + budget]
                        = path2[order[0]][1][counter2];
                }
                ++counter2;
            }

            if (kind == 0) {
                memory[unitIndex + 707] = 0;
                memory[unitIndex + 3030] = 0;
                clearPending();
            }
        } catch (Exception ex) {
        }

        // An exception inside the try is swallowed, and cost[order[0]] is returned as it stands at
        // that point.
        return cost[order[0]];
    }

    private void moveUnit() {
        updateBoard();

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
                removeUnit();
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
                // for the column and 16 for the row. These are the same factors planPath uses.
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
    private int applyPending(int value) {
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
                        setType(unitIndex,
                                lookup[offsets[86] + colIndex2]);

                        if (cellGrid[memory[unitIndex + 101]][memory[unitIndex
                                    + 0]]
                                == unitIndex) {
                            // the unit occupies its own cell
                            finishMove();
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
                            setType(unitIndex,
                                lookup[offsets[87] + world.objects[side][1][colIndex2]]);

                            memory[unitIndex + 4040] = (byte) candidate;
                            memory[unitIndex + 7979] = (byte)
                                    (memory[unitIndex + 7979] & ~16);

                            if (cellGrid[memory[unitIndex + 101]][memory[unitIndex
                                        + 0]]
                                    == unitIndex) {
                                // the unit occupies its own cell
                                finishMove();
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

    private int lookupCost(int refX, int refY, int team) {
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
                scanCode4 = memory[offsetTable[lookup[offsets[28]
                                + memory[unitIndex + 2828]]]
                        + anchor];
                mixCode = memory[offsetTable[lookup[offsets[28]
                                + memory[unitIndex + 2828]]
                        + 1] + anchor];

                if (lookup[offsets[28]
                            + memory[unitIndex + 2828]]
                        == 83) {
                    // For kind 83 the reference is clamped into the anchor's rectangle, so the
                    // distance is taken to its nearest point. Start 10 with width 3 clamps into
                    // 10..12.
                    scanCode4 = (byte) clamp(refX, scanCode4,
                            (scanCode4 + lookup[offsets[138] + 104
                                        + memory[anchor + 8749]])
                                - 1);
                    mixCode = (byte) clamp(refY, mixCode,
                            (mixCode + lookup[offsets[138] + 130
                                        + memory[anchor + 8749]])
                                - 1);

                    if (memory[unitIndex + 2828] <= 9) {
                        memory[unitIndex + 3131] = scanCode4;
                        memory[unitIndex + 3232] = mixCode;
                    }
                }
            } else {
                scanCode4 = memory[offsetTable[(team == 0) ? 31 : 112]
                    + unitIndex];
                mixCode = memory[offsetTable[(team == 0) ? 32 : 113]
                    + unitIndex];
            }

            // The differences are narrowed to byte before the ±12 test.
            byte offX = (byte) (scanCode4 - refX);
            byte offY = (byte) (mixCode - refY);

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
        mixCode4 = (byte) unitIndex;
        // The target's index is held in unitIndex during tryMove and moveUnit. It is restored from
        // mixCode4 at the end.
        unitIndex = target;

        if (!tryMove(
                    (byte) ((target < mixCode4) ? 0 : -1), false)) {
            // actual swap
            memory[target + 808] = 0;
            mixCode3 = memory[target + 0];
            memory[target + 0] = memory[mixCode4 + 0];
            memory[mixCode4 + 0] = mixCode3;
            mixCode3 = memory[target + 101];
            memory[target + 101] = memory[mixCode4 + 101];
            memory[mixCode4 + 101] = mixCode3;

            // Position fields now hold the swapped values, so this tests whether the target was
            // heading for its own old cell. If so, its destination is moved to its new cell.
            if ((memory[target + 6262] == memory[mixCode4 + 0])
                    && (memory[target + 6363] == memory[mixCode4
                            + 101])) {
                memory[target + 6262] = memory[target + 0];
                memory[target + 6363] = memory[target + 101];
                memory[target + 3131] = memory[target + 0];
                memory[target + 3232] = memory[target + 101];
            }

            cellGrid[memory[mixCode4 + 101]][memory[mixCode4 + 0]]
                = mixCode4;
            cellGrid[memory[target + 101]][memory[target + 0]]
                = target;

            // The target faces opposite the current unit: direction 6 gives 2.
            memory[target + 606]
                = (byte) ((memory[mixCode4 + 606] + 4) & 7);
            // Keeps the high nibble of 1111 and clears the low-nibble step counter that moveUnit
            // reads.
            memory[target + 1111] &= 240;
            // set the moving status on both units
            memory[target + 4848] = 120;
            memory[mixCode4 + 4848] = 120;
            memory[target + 2929] = locateUnit(target);
            moveUnit();

            if (target > mixCode4) {
                memory[target + 1111] &= 240;
            }

            // attempts3 is 1 after a swap and 2 when tryMove refused it.
            attempts3 = 1;
        } else {
            attempts3 = 2;
        }

        unitIndex = mixCode4;
        return;
    }

    private void scanCandidates(byte b1, byte b2, byte b3) {
        setupScan(b1, b2, b3);
        scanGroup = side;

        // The mode field becomes scanSquares' selector b3, and b3 here becomes its distance limit
        // b4.
        scanSquares(b1, b2, mode, b3);
    }

    private void scanSquares(byte b1, byte b2, byte b3, byte b4) {
        limitI = minCol;
        while (limitI <= maxCol) {
            limitJ = minRow;
            while (limitJ <= maxRow) {
                // Each square's bucket chain starts in bucketHeads, continues through nextCursor
                // and ends at a negative index.
                cursor = bucketHeads[scanGroup][limitJ][limitI];
                while (cursor >= 0) {
                    scanUnit = cursor + lookup[offsets[115] + scanGroup];
                    // Groups 2 and 3 are measured from their centre, using half the width or
                    // height by integer division, so 5 gives 2.
                    targetX = memory[offsetTable[lookup[offsets[118]
                            + scanGroup]] + scanUnit]
                        + (((scanGroup == 2) || (scanGroup == 3))
                            ? (lookup[offsets[138] + 104
                                        + memory[scanUnit + 8749]]
                                / 2)
                            : 0);
                    targetY = memory[offsetTable[lookup[offsets[118]
                            + scanGroup] + 1] + scanUnit]
                        + (((scanGroup == 2) || (scanGroup == 3))
                            ? (lookup[offsets[138] + 130
                                        + memory[scanUnit + 8749]]
                                / 2)
                            : 0);
                    deltaX = targetX - b1;
                    deltaY = targetY - b2;
                    // Distance is the table entry's tens. A delta outside ±12 reads index 0 of
                    // that axis rather than being rejected.
                    scanDistance = lookup[offsets[53]
                        + ((((deltaX >= -12) && (deltaX <= 12)) ? (12 + deltaX) : 0)
                            * 25) + (((deltaY >= -12) && (deltaY <= 12))
                            ? (12 + deltaY)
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
                                    bestX = (byte) targetX;
                                    bestRow = (byte) targetY;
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

                    cursor = nextCursor[scanGroup][cursor];
                }

                ++limitJ;
            }

            ++limitI;
        }
    }

    private void planPath(byte dx, byte dy, int baseLevel, int slope) {
        try {
            // A positive step count means a plan is already running, so nothing is recomputed.
            if (memory[unitIndex + 5959] > 0) {
                return;
            }

            countC = lookup[offsets[77]
                + memory[unitIndex
                    + 6565]];

            // countA is dx from the stored target
            countA = memory[unitIndex + 3131] - dx;
            // countB is dy from the stored target
            countB = memory[unitIndex + 3232] - dy;

            // A plan is made only when the table distance divided by 10 is within threshold. An
            // offset outside ±12 reads index 0 of that axis.
            if (lookup[offsets[53]
                        + (((((countB >= -12) && (countB <= 12))
                                    ? countB + 12
                                    : 0)
                                * 25)
                            + (((countA >= -12) && (countA <= 12))
                                ? countA + 12
                                : 0))]
                    / 10 > threshold) {
                return;
            }

            // current distance
            currentCell = offsetTable[baseOffsets[1]
                + ((((countB > 0) ? countB : -countB) * 11)
                    + ((countA > 0)
                        ? countA
                        : -countA))];
            // The step count is currentCell divided by the speed, and never less than 1. For
            // example, 50 with speed 8 gives 6. This keeps the divisions below from dividing by
            // zero.
            memory[unitIndex + 5959]
                = (byte) ((currentCell > lookup[offsets[159]
                                + countC])
                    ? (currentCell
                        / lookup[offsets[159]
                            + countC])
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
            memory[unitIndex + 5656] = (byte) (((baseX + (22 * countA))
                            + ((countA > 0) ? (1 * memory[unitIndex + 5959] / 2)
                                    : (-1 * memory[unitIndex + 5959] / 2)))
                    / memory[unitIndex + 5959]);
            memory[unitIndex + 5757] = (byte) (((baseY + (16 * countB))
                            + ((countB > 0) ? (1 * memory[unitIndex + 5959] / 2)
                                    : (-1 * memory[unitIndex + 5959] / 2)))
                    / memory[unitIndex + 5959]);
            distance = 0;

            // fill the per-step height and frame tables
            while (distance <= memory[unitIndex + 5959]) {
                world.scratchMapA[distance][unitIndex]
                    = (byte) (((((((-lookup[offsets[159]
                                                        + countC] * distance)
                                                * lookup[offsets[159]
                                                + countC])
                                            * distance)
                                        + ((currentCell * lookup[offsets[159]
                                                        + countC])
                                                * distance))
                                / offsetTable[baseOffsets[3]
                                    + ((countC << 3) + memory[unitIndex + 606])])
                                + baseLevel)
                            - ((distance * slope) / memory[unitIndex
                                + 5959]));

                (world.armorBytes[distance])[unitIndex]
                    = (byte) ((countC == 2) ? (distance & 1)
                            : (clamp (((((currentCell
                                                            - ((lookup[offsets[159]
                                                                    + countC]
                                                                    * 2)
                                                                * distance))
                                                    - ((offsetTable[baseOffsets[3]
                                                                        + ((countC
                                                                            << 3)
                                                                            + memory[unitIndex
                                                                                + 606])]
                                                                * slope)
                                                            / currentCell))
                                                    * -4)
                                                / offsetTable[baseOffsets[3]
                                                    + ((countC << 3)
                                                        + memory[unitIndex + 606])])
                                            + 8,
                                    0, 16)));
                ++distance;
            }

            // Stores the units digit of the distance entry, so 47 gives 7. The range test above
            // used the tens, 47/10 = 4. Both read the same entry when the offsets lie within ±12.
            memory[unitIndex + 7676] = (byte) (lookup[offsets[53]
                        + (((countB + 12) * 25) + (countA + 12))]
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

    private void setType(int unit, byte type) {
        // Type-dependent state is reset only on an actual change. 1111 keeps its low nibble here,
        // the reverse of the mask used in swapUnit.
        if (memory[unit + 2828] != type) {
            memory[unit + 404] = 0;
            memory[unit + 2828] = type;
            memory[unit + 1111] &= 15;
            threshold = lookup[offsets[38] + type];

            // A negative table entry is indirect: -5 reads the unit's value through
            // offsetTable[5]. The threshold field set here is the one planPath compares against.
            if (threshold < 0) {
                threshold = memory[offsetTable[-threshold] + unit];
            }

            if ((type < 83) || (type > 85)) {
                refreshType();
            }
        }

        // 3838 is refreshed even when the type is unchanged.
        memory[unit + 3838]
            = (lookup[offsets[32] + type] == 0)
            ? (byte) unit
            : memory[offsetTable[lookup[offsets[32] + type]] + unit];
    }

    private void computeDirection(int dx, int dy) {
        // sign bits and the dominant axis go into directionFlags, the split lengths into dirPair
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
            dirPair[0] = (byte) (dx - dy);
            dirPair[1] = (byte) dy;
        } else {
            dirPair[0] = (byte) (dy - dx);
            dirPair[1] = (byte) dx;
        }
    }
}
