public final class BattleAi {
    byte rowDelta;
    byte direction;
    int distance;
    byte[] attributeTable;
    byte[][] squareIndex;
    int result;
    byte[] pathPos;
    byte[][][] path2;
    int attempt;
    byte[] accumulators;
    byte[][][] backup;
    byte phase;
    int turns;
    byte[] cost;
    byte[][] summonSlots;
    int splitPoint;
    byte[] order;
    byte[][] activeSlots;
    int start;
    int actionType;
    byte[] ids;
    byte bestAction;
    byte chosenMove;
    byte flagA;
    int side;
    byte bestDir;
    int unitIndex;
    int slot;
    int cell;
    byte bestX;
    byte cellType2;
    byte flagA2;
    int threshold;
    byte advanceCount;
    int groupStart;
    int groupIndex;
    int counter2;
    GameCanvas world;
    byte[] memory;
    int attempts2;
    short[] offsets;
    boolean[] flags;
    short[][] counters;
    int candidate;
    int cellY;
    int colIndex2;
    int innerIndex;

    /**
     * Traces a wall-following path from the target cell for both sides, turning
     * one way on the first pass and the other way on the second.
     */
    private void searchPaths(int col2) {
        try {
            // splitPoint flips sign after each attempt. Attempt 1 turns with +1 and attempt 2 with
            // -1, and each sets its own flags[attempt - 1].
            splitPoint = 1;
            attempt = 1;
            while (attempt < 3) {
                start = order[attempt];
                cost[start] = 0;
                flags[attempt - 1] = false;
                // Maps the step from the origin to the next stored path cell into a 3x3 grid
                // index, (dx + 1) + (dy + 1) * 3 = dx + dy * 3 + 4. For example, dx = 1 and dy = 0
                // gives 5. The lookup only means something when both deltas are in -1..1.
                direction = attributeTable[offsets[3]
                        + path2[order[0]][0][backup[0][2][counter2] + 1] - backup[0][0][counter2]
                        + (path2[order[0]][1][backup[0][2][counter2] + 1] - backup[0][1][counter2]) * 3 + 4];
                pathPos[start * 2] = backup[0][0][counter2];
                pathPos[start * 2 + 1] = backup[0][1][counter2];
                distance = 0;
                while (distance < 80) {
                    // turn until a free neighbour or the map edge is found
                    for (turns = 0; turns < 8; turns++) {
                        byte nextX = (byte) (pathPos[start * 2] + attributeTable[offsets[1] + direction]);
                        byte nextY = (byte) (pathPos[start * 2 + 1] + attributeTable[offsets[1] + 8 + direction]);
                        byte code;
                        if (nextX < world.mapWidth && nextY < world.mapHeight && nextX >= 0 && nextY >= 0) {
                            if (squareIndex[nextY][nextX] == 0) {
                                code = 0;
                            } else {
                                code = cellCode(nextX, nextY, col2);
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
                            byte i2 = world.tileIds[pathPos[start * 2 + 1] + attributeTable[offsets[1] + 8 + turned]][pathPos[start * 2] + attributeTable[offsets[1] + turned]];
                            // Tile ids from -10 up to -col2 - 1 end the trace. The stored value is
                            // -(id + 1), so -10 gives 9 and -col2 - 1 gives col2.
                            if (i2 < -col2 && i2 >= -10) {
                                accumulators[start] = (byte) (-(i2 + 1));
                                flags[attempt - 1] = true;
                                distance = 130;
                                break;
                            }
                            // Reaching the origin cell again means the loop around the obstacle is
                            // closed.
                            if (pathPos[start * 2] + attributeTable[offsets[1] + turned] == backup[0][0][counter2] &&
                                    pathPos[start * 2 + 1] + attributeTable[offsets[1] + 8 + turned] == backup[0][1][counter2]) {
                                distance = 130;
                                break;
                            }
                        }
                        pathPos[start * 2] += attributeTable[offsets[1] + direction];
                        pathPos[start * 2 + 1] += attributeTable[offsets[1] + 8 + direction];
                        break;
                    }
                    // turns < 8 means a step was taken or the stop marker was set. Standing on the
                    // origin again also ends this attempt.
                    if (turns < 8 && (pathPos[start * 2] != backup[0][0][counter2] || pathPos[start * 2 + 1] != backup[0][1][counter2])) {
                        if (distance <= 127) {
                            byte i3 = world.tileIds[pathPos[start * 2 + 1]][pathPos[start * 2]];
                            if (i3 < -col2 && i3 >= -10) {
                                accumulators[start] = (byte) (-(i3 + 1));
                                flags[attempt - 1] = true;
                                break;
                            }
                            // distance stays below 80 here, so only path indexes 0..79 are ever
                            // written.
                            path2[start][0][distance] = pathPos[start * 2];
                            path2[start][1][distance] = pathPos[start * 2 + 1];
                            cost[start]++;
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
                            flags[2] = false;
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

    private void resolveTarget(boolean mode) {
        for (candidate = 0; candidate < 10; candidate++) {
            // Only an occupied slot whose unit links back to this unit matches. The first match
            // ends the scan.
            if (world.slotTable[side][candidate][11] > 0 && unitIndex == memory[world.slotTable[side][candidate][11] + 8810]) {
                colIndex2 = world.slotTable[side][candidate][10];
                if (mode) {
                    if (memory[unitIndex + 2828] == 26) {
                        counters[side][attributeTable[offsets[88] + colIndex2]]++;
                        world.releaseUnit(memory[unitIndex + 4444]);
                    } else {
                        for (innerIndex = 0; innerIndex < 30; innerIndex++) {
                            if (world.scoreBytes2[0][innerIndex] == world.slotTable[side][candidate][11] &&
                                    world.scoreBytes2[2][innerIndex] == memory[unitIndex + 3131] &&
                                    world.scoreBytes2[3][innerIndex] == memory[unitIndex + 3232]) {
                                break;
                            }
                        }
                        // For example, side 1 and column 2 give -111 - 6 - 2 + 6 = -113.
                        squareIndex[memory[unitIndex + 3232]][memory[unitIndex + 3131]] = (byte) (-111 - side * 3 * 2 - colIndex2 + 6);
                        world.fillCells(memory[unitIndex + 3131], memory[unitIndex + 3232], 1, 1);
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
                    world.releaseUnit(world.slotTable[side][candidate][11]);
                } else {
                    // This stores the table value plus 3.
                    memory[unitIndex + 3535] = (byte) (attributeTable[offsets[88] + colIndex2] - 5 + 8);
                    memory[unitIndex + 3636] = 1;
                }
                break;
            }
        }
    }

    private void chooseStrike() {
        // The unit scans the six entries from 0 when 1717 is not below 1616, and from 3 otherwise.
        // It takes the first one whose counter covers the cost.
        int start = (memory[unitIndex + 1717] < memory[unitIndex + 1616] ? 3 : 0);
        groupStart = start;
        for (groupIndex = groupStart; groupIndex < groupStart + 6; groupIndex++) {
            if (counters[side][attributeTable[offsets[88] + attributeTable[offsets[103] + groupIndex]]]
                    >= attributeTable[offsets[104] + groupIndex]) {
                // The cost is paid from the side's counter before the strike is recorded, so the
                // counter never goes negative here.
                counters[side][attributeTable[offsets[88] + attributeTable[offsets[103] + groupIndex]]] -= attributeTable[offsets[104] + groupIndex];
                memory[unitIndex + 6565] = attributeTable[offsets[103] + groupIndex];
                world.releaseUnit(memory[unitIndex + 4444]);
                break;
            }
        }
    }

    private boolean planAction() {
        boolean abort = true;
        // A unit in state 78 with a value 113..116 is skipped and true is returned. True tells
        // decide to do nothing this turn.
        if (!(memory[unitIndex + 2828] == 78 && (memory[unitIndex + 2929] >= 113 && memory[unitIndex + 2929] <= 116))) {
            if (memory[unitIndex + 4646] >= 0 && memory[unitIndex + 1313] == -2) {
                world.releaseUnit(memory[unitIndex + 4444]);
                if (memory[unitIndex + 2828] == 51) {
                    attempts2 = memory[memory[unitIndex + 4444] + 8810];
                    if (memory[attempts2 + 1313] >= 0 && memory[attempts2 + 4646] >= 0) {
                        memory[attempts2 + 2828] = 55;
                    } else {
                        memory[unitIndex + 6161] = 3;
                        memory[unitIndex + 2828] = 87;
                    }
                }
                if (attributeTable[offsets[42] + attributeTable[offsets[41] + memory[unitIndex + 6464]]] !=
                        attributeTable[offsets[42] + attributeTable[offsets[41] + memory[unitIndex + 2828]]] && attributeTable[offsets[42] + attributeTable[offsets[41] + memory[unitIndex + 2828]]] > 0) {
                    memory[unitIndex + 2929] = -109;
                    memory[unitIndex + 1313] = (byte) (memory[memory[unitIndex + 4444] + 8627] != 0 ? 50 :
                            memory[memory[unitIndex + 4444] + 8749] == 7 ? 51 : 1);
                    return abort;
                }
                if (memory[memory[unitIndex + 4444] + 8810] == unitIndex && (memory[memory[unitIndex + 4444] + 8749] >= 12 || memory[memory[unitIndex + 4444] + 8627] != 0) &&
                        memory[unitIndex + 3636] == 9) {
                    if (memory[memory[unitIndex + 4444] + 8749] >= 12) {
                        for (bestDir = 0; bestDir < 10; bestDir++) {
                            if (summonSlots[0][bestDir] == memory[unitIndex + 4444]) {
                                break;
                            }
                        }
                        summonSlots[1][bestDir]++;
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
            slot = world.randomRoll(0xFFFFFF, 100);
            abort = false;
        }
        return abort;
    }

    private void executeMove(int direction) {
        try {
            if (memory[unitIndex + 6161] > 1) {
                // A value of 2 becomes 1 and any other value above 1 becomes 0. Only 1 lets
                // applyAction run after the move is committed.
                memory[unitIndex + 6161] = (byte) (memory[unitIndex + 6161] != 2 ? 0 : 1);

                if (flagA == 1 || flagA == 2 || world.level == 2 && side == 1 && phase == 1) {
                    memory[unitIndex + 7777] = 3;
                }
            }

            if (direction < 3) {
                updateWatch(unitIndex, direction);
            }
            // The move goes ahead only if the unit's own cell still holds this unit.
            if (squareIndex[memory[unitIndex + 101]][memory[unitIndex + 0]] != unitIndex) {
                abortMove();
            } else {
                reserveCell(memory[unitIndex + 3131], memory[unitIndex + 3232], direction > 0);
                // Read as bestAction < 0 || (bestAction == 10 && direction >= 2).
                if (bestAction < 0 || bestAction == 10 && direction >= 2) {
                    finishMove(direction);
                } else {
                    memory[unitIndex + 3131] = memory[unitIndex + 0];
                    memory[unitIndex + 3232] = memory[unitIndex + 101];
                    commitMove();
                    if (memory[unitIndex + 6161] == 1) {
                        applyAction(bestAction, unitIndex, unitIndex);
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
    private boolean findNearbyTarget() {
        // Steps by 2, so only the columns at x - 1 and x + 1 are checked, three rows each. The
        // unit's own column is never examined.
        for (attempts2 = memory[unitIndex + 0] - 1; attempts2 < memory[unitIndex + 0] + 2; attempts2 += 2) {
            for (cellY = memory[unitIndex + 101] - 1; cellY < memory[unitIndex + 101] + 2; cellY++) {
                if (attempts2 > 0 && attempts2 < world.mapWidth - 1 && cellY > 0 && cellY < world.mapHeight - 1) { // inside the map border
                    cell = squareIndex[cellY][attempts2];
                    // Units of side 0 hold ids 1..50 and units of side 1 hold ids 51..100.
                    if (cell > side * 50 && cell <= (side + 1) * 50) {
                        if (memory[cell + 2929] == 8 || memory[cell + 2929] == 9 || memory[cell + 2929] >= 15 && memory[cell + 2929] <= 18) {
                            memory[unitIndex + 2929] = (byte) (memory[unitIndex + 3535] == 0 && memory[unitIndex + 6565] != 1 ? -101 : -100);
                            // The offsets[53] table is 25 wide with its centre at 12, so the index
                            // is (dy + 12) * 25 + (dx + 12). For example, dx = 1 and dy = -1 gives
                            // 288. Each entry packs distance * 10 + direction, and % 10 keeps the
                            // direction.
                            memory[unitIndex + 606] = (byte) ((attributeTable[offsets[53] + (cellY + 12 - memory[unitIndex + 101]) * 25 + 12 + attempts2 - memory[unitIndex + 0]]) % 10);
                            // Adding 4 within 8 directions points the other unit back at this one.
                            // For example, 6 becomes 2.
                            memory[cell + 606] = (byte) (memory[unitIndex + 606] + 4 & 7);
                            memory[unitIndex + 4646] = (byte) (-92 - attributeTable[offsets[99] + 8 + memory[unitIndex + 606]]);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private void finishMove(int direction) {
        memory[unitIndex + 4444] = ids[2];
        if (chosenMove == 2 || chosenMove == 7) {
            // Bit 128 is set or cleared by the move. The inner | is a non-short-circuit boolean
            // OR, so both sides are evaluated.
            memory[unitIndex + 7979] = (byte) (memory[unitIndex + 2828] != 60 && direction != 0 && (memory[unitIndex + 2828] != 2 && memory[unitIndex + 2828] != 7 |
                    (memory[unitIndex + 7979] & 128) != 0) ? memory[unitIndex + 7979] | 128 : memory[unitIndex + 7979] & 127);
        }

        if ((direction == 0 || !world.flagD &&
                        (chosenMove == 12 || chosenMove == 16) && (attributeTable[offsets[41] + memory[unitIndex + 6464]] == 3 ||
                        attributeTable[offsets[41] + memory[unitIndex + 6464]] == 7))
                        && (!world.flagD && flagA2 >= 50 || attributeTable[offsets[41] + chosenMove] != 0)) {
            if (squareIndex[memory[unitIndex + 101]][memory[unitIndex + 0]] == unitIndex &&
                    (attributeTable[offsets[39] + chosenMove] != 1 ||
                            memory[ids[2] + 8810] != unitIndex && attributeTable[offsets[41] + chosenMove] != 0)) {
                world.clearOccupant(unitIndex);
            }
            if (attributeTable[offsets[39] + chosenMove] != 1) {
                memory[unitIndex + 6464] = (byte) (direction == 0 && chosenMove >= 19 && chosenMove <= 26 ? 69 : attributeTable[offsets[29] + chosenMove]);
                memory[unitIndex + 6262] = memory[unitIndex + 3131];
                memory[unitIndex + 6363] = memory[unitIndex + 3232];
            }
        }

        if (memory[unitIndex + 1414] >= 12 && (direction < 2 || !world.flagD &&
                (chosenMove == 12 || chosenMove == 16) && (attributeTable[offsets[41] + memory[unitIndex + 6464]] == 3 ||
                attributeTable[offsets[41] + memory[unitIndex + 6464]] == 7))) {
            setSignal(unitIndex, chosenMove);
        }

        if (memory[unitIndex + 2828] == 13) {
            if (memory[unitIndex + 3131] > 0 && (squareIndex[memory[unitIndex + 3232]][memory[unitIndex + 3131] - 1] == -127 ||
                    squareIndex[memory[unitIndex + 3232]][memory[unitIndex + 3131] - 1] == unitIndex)) {
                memory[unitIndex + 3131]--;
            }
            // This test sees the column already moved left. A left step is undone when the
            // starting cell is -127 or holds this unit.
            if (memory[unitIndex + 3131] < world.mapWidth - 1 && (squareIndex[memory[unitIndex + 3232]][memory[unitIndex + 3131] + 1] == -127
                    || squareIndex[memory[unitIndex + 3232]][memory[unitIndex + 3131] + 1] == unitIndex)) {
                memory[unitIndex + 3131]++;
            }
        }

        if (attributeTable[offsets[39] + memory[unitIndex + 2828]] == 1) {
            applyEffect(ids[1], ids[2]);
        }
    }

    private boolean updateStatus() {
        boolean flee = false;
        // each unit takes its turn here once every 8 steps
        if ((world.focusPosition & 7) == (unitIndex & 7)) {
            memory[unitIndex + 7979] = (byte) (memory[unitIndex + 7979] | 1);
            markArea(7, 17, memory[unitIndex + 0], memory[unitIndex + 101]);
            if (side == 0) {
                for (cellType2 = 0; cellType2 < 5; cellType2++) {
                    if (world.slotData[1][cellType2][2] >= 0 && world.slotData[1][cellType2][3] != 1) {
                        bestX = (byte) (world.slotData[1][cellType2][0] - memory[unitIndex + 0]);
                        rowDelta = (byte) (world.slotData[1][cellType2][1] - memory[unitIndex + 101]);
                        // Deltas outside -9..9 fall back to index 0 on that axis. / 10 takes the
                        // distance part of the packed entry.
                        if ((attributeTable[offsets[53] + (rowDelta > -10 && rowDelta < 10 ? rowDelta + 12 : 0) * 25 +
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

    private void decide(int direction) {
        if (!planAction()) {
            if (memory[unitIndex + 2828] == 69 && memory[unitIndex + 202] == 0 && memory[unitIndex + 303] == 0) {
                if (slot >= 3) {
                    if (slot < 5 && direction == 0 && (memory[unitIndex + 7979] & 2) == 0) {
                        ambush();
                    }
                } else {
                    // slot 0, 1 or 2 adds 7, 8 or 9, which within 8 directions means turn -1,
                    // stay, or turn +1.
                    memory[unitIndex + 606] = (byte) (memory[unitIndex + 606] + (slot % 3 + 7) & 7);
                }
            } else if (memory[unitIndex + 2828] == 84 && memory[unitIndex + 3939] == 69 && slot < 10) {
                setSignal(unitIndex, (byte) 85);
            }
            if ((memory[unitIndex + 2828] <= 9 || memory[unitIndex + 2828] == 93 || memory[unitIndex + 2828] == 92 ||
                    memory[unitIndex + 2828] == 106) && direction / 10 <= threshold) {
                actionType = memory[unitIndex + 6565];

                cell = world.randomRoll(0xFFFFFF, (attributeTable[offsets[18] + actionType] == 0 ? memory[unitIndex + 1717] + 2 : 1));

                memory[unitIndex + 2929] = (byte) ( // select animation
                attributeTable[offsets[161] + attributeTable[offsets[163] + actionType] + cell]);
            } else if (tryAttack(direction)) {
                return;
            }

            if (attributeTable[offsets[38] + actionType] != 0 && actionType != 105) {
                memory[unitIndex + 606] = (byte) (direction % 10);
            }

            if (actionType >= 94 && actionType <= 97 && (memory[unitIndex + 7979] & 16) == 0) {
                world.setFlag(unitIndex, (byte)1);
                // Bit 16 makes setFlag run only once per unit.
                memory[unitIndex + 7979] = (byte) (memory[unitIndex + 7979] | 16);
            }

            if (memory[unitIndex + 2929] == 39 || memory[unitIndex + 2929] == 104 || memory[unitIndex + 2929] == 105) {
                // Slot parity picks 11 or 12.
                memory[unitIndex + 3333] = (byte) ((slot & 1) + 11);
            }

            // (auraKind2 & 5) == 1 needs bit 1 set and bit 4 clear, and the & 9 test needs bit 8
            // clear. Line 430 sets that bit, so each aura fires at most once.
            if (actionType == 57 && side == 0 && world.level < 7 && ((world.auraKind2 & 5) == 1 || (world.auraKind2 & 9) == 1 && memory[memory[unitIndex + 4444] + 9115] == 2)) {
                bumpCounter(unitIndex, 0, 1);
                world.setAura(((world.auraKind2 & 5) == 1 ? 60 : 62));
                world.auraKind2 = (byte) (world.auraKind2 | ((world.auraKind2 & 5) == 1 ? 4 : 8));
            }
        }
    }

}
