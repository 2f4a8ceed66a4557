public final class GameLogic {

    byte bestX;
    byte bestRow;
    byte bestPriority;
    byte cellType2;
    int cellType;
    int cellY;
    byte alert;
    int coolDown;
    int threshold;
    int attempts2;
    int side;
    byte phase;
    short[] offsets;
    boolean[] flags;
    short[] baseOffsets;
    short[][] counters;
    byte neighbor;
    GameCanvas world;
    boolean actedThisTurn;
    byte dx;
    int unitIndex;
    boolean active;
    byte[][] pairSlots;
    int slot;
    byte[][] cellGrid;
    int candidateCell;
    int stepValue;
    int candidateIndex;
    int bestDistance;
    int candidateType;
    // Flat per-unit state: each attribute sits at a fixed offset plus the unit index.
    byte[] memory;
    int otherUnit;
    byte[] lookup;
    short[] offsetTable;

    private boolean updatePairState() {
        // The pair slot is kept in bits 1..6 of the unit's flag byte.
        slot = ((int) memory[unitIndex + 8282] & 127) / 2 - 1;
        // A flag byte whose low seven bits are 0 or 1 decodes to -1, meaning no pair slot. For
        // example, 134 gives (134 & 127) / 2 - 1 = 2.
        if (slot < 0) return false;
        if (memory[unitIndex + 2828] < 109) {
            // A +1515 value of 0 gives kind 110 and a value of 1 gives kind 109.
            setKind(unitIndex, (byte) (110 - (int) memory[unitIndex + 1515]));
            pairSlots[4][slot] = 2;
            // The unit acts only while it occupies its own grid cell. Rows are indexed by +101 and
            // columns by +0.
            if (cellGrid[memory[unitIndex + 101]][memory[unitIndex + 0]] != unitIndex) {
                setAction(3);
                return true;
            }
            decideTarget();
            return true;
        }
        if (pairSlots[4][slot] == 2) {
            if ((int) memory[pairSlots[0][slot] + 0] == memory[pairSlots[0][slot] + 3131]) {
                if ((int) memory[pairSlots[0][slot] + 101] == memory[pairSlots[0][slot] + 3232]) {
                    // The second member must stand one column to the right of the first member's
                    // stored position.
                    if ((int) memory[pairSlots[1][slot] + 0] == memory[pairSlots[0][slot] + 3131] + 1) {
                        if ((int) memory[pairSlots[1][slot] + 101] == memory[pairSlots[0][slot] + 3232]) {
                            if ((int) memory[pairSlots[0][slot] + 2828] == 109) {
                                if ((int) memory[pairSlots[1][slot] + 2828] == 109) {
                                    if ((int) memory[pairSlots[0][slot] + 202] == 0) {
                                        if ((int) memory[pairSlots[0][slot] + 303] == 0) {
                                            if ((int) memory[pairSlots[1][slot] + 202] == 0) {
                                                if ((int) memory[pairSlots[1][slot] + 303] == 0) {
                                                    // The first member's +1515 field picks which member
                                                    // becomes attempts2; the other becomes cellY. It
                                                    // must be 0 or 1, or the lookup reads a different
                                                    // row of pairSlots.
                                                    attempts2 = pairSlots[memory[pairSlots[0][slot] + 1515] + 0][slot];
                                                    cellY = pairSlots[1 - (int) memory[pairSlots[0][slot] + 1515]][slot];
                                                    // This is a two-pass handshake. The first pass
                                                    // (below) marks attempts2 with -99 and cellY with
                                                    // -98 and returns, so only a later call reaches this
                                                    // branch.
                                                    if ((int) memory[attempts2 + 2929] == -99) {
                                                        if ((int) memory[unitIndex + 3030] == 6) {
                                                            if ((int) memory[attempts2 + 3535] == 15) {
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
                                                        if ((int) memory[unitIndex + 3030] == world.mapTiles[4][(int) memory[unitIndex + 2929] & 255] - 1) {
                                                            memory[attempts2 + 3131] = memory[pairSlots[5][slot] + 8383];
                                                            memory[attempts2 + 3232] = memory[pairSlots[5][slot] + 8444];
                                                            memory[cellY + 3131] = memory[pairSlots[5][slot] + 8383];
                                                            memory[cellY + 3232] = memory[pairSlots[5][slot] + 8444];
                                                            memory[attempts2 + 2828] = 111;
                                                            memory[cellY + 2828] = 111;
                                                            memory[attempts2 + 808] = 0;
                                                            memory[cellY + 808] = 0;
                                                            pairSlots[4][slot] = 3;
                                                            // setAction works on unitIndex, so the current unit
                                                            // is parked in candidateCell while each pair member
                                                            // is acted on. unitIndex must be restored before
                                                            // returning.
                                                            candidateCell = unitIndex;
                                                            unitIndex = pairSlots[0][slot];
                                                            setAction(3);
                                                            unitIndex = pairSlots[1][slot];
                                                            setAction(3);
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
                                                    world.setBlocked(pairSlots[5][slot], true);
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
            setFlagValue(unitIndex, 0);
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
            setAction(2);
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
            tryMove(0, (int) memory[unitIndex + 4949] * 2 + 1,
                clamp(memory[unitIndex + 0] - 3 + world.nextRandom(255, 6), 0, world.mapWidth - 1),
                clamp(memory[unitIndex + 101] - 3 + world.nextRandom(255, 6), 0, world.mapHeight - 1));
            return;
        }
        if (memory[unitIndex + 2828] == 109) {
            // This needs a pair slot in the flag byte; without one the index would be -1.
            candidateCell = (((int) memory[unitIndex + 8282] & 127) / 2) - 1;
            tryMove(3, 127, pairSlots[2][candidateCell], pairSlots[3][candidateCell]);
            setAction(3);
            return;
        }
        if (memory[unitIndex + 2828] == 110) {
            // If the move fails, the unit falls back to kind 109 and heads for the slot's position
            // in pairSlots rows 2 and 3.
            if (!tryMove(4, (int) memory[unitIndex + 4949] * 2 + 1, (int) memory[unitIndex + 0], (int) memory[unitIndex + 101])) {
                setKind(unitIndex, (byte) 109);
                candidateCell = (((int) memory[unitIndex + 8282] & 127) / 2) - 1;
                tryMove(3, 127, pairSlots[2][candidateCell], pairSlots[3][candidateCell]);
            }
            setAction(3);
            return;
        }
        idleStep();
    }

    private void updateCombat() {
        refreshNeighbors();
        // Distances come back scaled by ten, so 47 counts as 4 against threshold.
        if (memory[unitIndex + 808] >= 1 || distanceTo(memory[unitIndex + 0], memory[unitIndex + 101], 0) / 10 <= threshold) {
            if (memory[unitIndex + 808] > 0) {
                if (memory[unitIndex + 2828] <= 9 || memory[unitIndex + 2828] == 59 || memory[unitIndex + 2828] == 87
                    || (side == 0 && world.alarmActive) || (side == 1 && alert > 0) || (world.level == 3 && phase == 4)) {
                    memory[unitIndex + 7777] = 3;
                }
            }
            return;
        }
        memory[unitIndex + 4848]++;
        if (flags[2]) {
            // This clears bit 5 (32).
            memory[unitIndex + 7979] = (byte) ((int) memory[unitIndex + 7979] & 223);
            if (lookup[offsets[39] + memory[unitIndex + 2828]] == 1) {
                handleCarry((int) memory[memory[unitIndex + 4444] + 8749], (int) memory[unitIndex + 4444]);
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
                tryMove(0, (int) memory[unitIndex + 4949] * 2 + 1,
                    clamp(memory[unitIndex + 0] - 3 + world.nextRandom(255, 6), 0, world.mapWidth - 1),
                    clamp(memory[unitIndex + 101] - 3 + world.nextRandom(255, 6), 0, world.mapHeight - 1));
            }
        }
    }

    private boolean tryPlan() {
        if (world.level == 3 && phase >= 5) return false;
        if (world.level == 2 && phase == 1) return false;
        prepareMove(memory[unitIndex + 0], memory[unitIndex + 101], memory[unitIndex + 4949]);
        bestPriority = 0;
        // Each side owns a block of candidates (six on level 3, three elsewhere).
        for (candidateIndex = side * (world.level == 3 ? 6 : 3); candidateIndex <= side * (world.level == 3 ? 6 : 3) + 2; candidateIndex++) {
            // Only side 0 can reach index 1, so this skip affects side 0 on level 3.
            if (world.level == 3 && candidateIndex == 1) continue;
            candidateType = lookup[offsets[120] + candidateIndex];
            scanCell(memory[unitIndex + 0], memory[unitIndex + 101], (byte) 0, (byte) 0);
            // Scanning stops as soon as a candidate reaches the highest priority its type allows.
            if (bestPriority == lookup[offsets[119] + candidateType]) break;
        }
        if (bestPriority <= 0) return false;
        if (!actedThisTurn && memory[unitIndex + 2828] <= 9) {
            // && binds tighter than ||. active stays true if the kind's own priority is below the
            // best found, or if the unit is beyond threshold while the best cell is within it.
            active = active && (lookup[offsets[122] + memory[unitIndex + 2828]] < bestPriority
                || cellType / 10 > threshold && bestDistance <= threshold);
        }
        cellType2 = cellGrid[bestRow][bestX];
        finishMove();
        return true;
    }

    private void updateTargeting() {
        neighbor = memory[unitIndex + 4444];
        if (memory[offsetTable[lookup[offsets[26] + memory[unitIndex + 2828]]] + neighbor] <= 0) {
            updateIdle();
        }
        // Only kinds whose table entry has bit 1 set go on to tracking.
        if ((lookup[offsets[27] + memory[unitIndex + 2828]] & 2) <= 0) {
            return;
        }
        dx = (byte) (distanceTo(memory[unitIndex + 0], memory[unitIndex + 101], 0) / 10);
        if (memory[unitIndex + 2828] != 92 && memory[unitIndex + 2828] != 106) {
            if (dx <= (int) memory[unitIndex + 4949] + 2) {
                // If the target point is unchanged, there is nothing to update.
                if ((int) memory[unitIndex + 3131] == (int) memory[offsetTable[lookup[offsets[28] + memory[unitIndex + 2828]]] + neighbor]
                    && (int) memory[unitIndex + 3232] == (int) memory[offsetTable[lookup[offsets[28] + memory[unitIndex + 2828]] + 1] + neighbor]) {
                    return;
                }
                memory[unitIndex + 3131] = memory[offsetTable[lookup[offsets[28] + memory[unitIndex + 2828]]] + neighbor];
                memory[unitIndex + 3232] = memory[offsetTable[lookup[offsets[28] + memory[unitIndex + 2828]] + 1] + neighbor];
                if (dx <= threshold) {
                    return;
                }
                updateCombat();
                if (memory[unitIndex + 2828] < 94 || memory[unitIndex + 2828] > 97 || ((int) memory[unitIndex + 7979] & 16) <= 0) {
                    return;
                }
                world.clearFlag(unitIndex, (byte) 0);
                // This clears bit 4 (16) after the flag has been handed to the world.
                memory[unitIndex + 7979] = (byte) ((int) memory[unitIndex + 7979] & 239);
            } else {
                if (memory[unitIndex + 808] != 0) {
                    return;
                }
                if (memory[unitIndex + 2828] <= 9 && memory[unitIndex + 6161] == 0) {
                    stop();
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
            clearTarget(false);
            setKind(unitIndex, lookup[offsets[57] + lookup[offsets[174] + memory[memory[unitIndex + 4444] + 8749]] + (int) memory[unitIndex + 4646]]);
            setState(0);
            memory[unitIndex + 3030] = -1;
        } else {
            memory[unitIndex + 3131] = memory[offsetTable[lookup[offsets[28] + memory[unitIndex + 2828]]] + neighbor];
            memory[unitIndex + 3232] = memory[offsetTable[lookup[offsets[28] + memory[unitIndex + 2828]] + 1] + neighbor];
        }
    }

    private boolean updateGrowth() {
        // Side 0 needs 125 ticks per stage; the other side needs 50.
        if ((int) memory[unitIndex + 6666] >= (side == 0 ? 125 : 50)) {
            memory[unitIndex + 6666] = 0;
            memory[unitIndex + 1414]++;
            stepValue = lookup[offsets[97] + memory[unitIndex + 1414]] + world.nextRandom(255, 5) - 2;
            if (memory[unitIndex + 1515] == 1) {
                // With +1515 equal to 1, a positive step shrinks by one and any other step grows
                // by one: 3 becomes 2, 0 becomes 1, -2 becomes -1.
                stepValue = stepValue + (stepValue > 0 ? -1 : 1);
            }
            memory[unitIndex + 6767] = (byte) clamp((int) memory[unitIndex + 6767] + stepValue,
                0, lookup[offsets[98] + memory[unitIndex + 1414]]);
            if (stepValue > 0) {
                memory[unitIndex + 1919] += stepValue;
                // This fires only on the step that crosses 55 upward, e.g. 53 + 4 = 57 with 57 - 4
                // = 53. The +1010 field is never lowered below 6 here.
                if (memory[unitIndex + 6767] >= 55 && (int) memory[unitIndex + 6767] - stepValue < 55 && memory[unitIndex + 1010] > 6 && memory[unitIndex + 202] == 0 && memory[unitIndex + 303] == 0) {
                    memory[unitIndex + 1010]--;
                }
            }
            // This keeps the current value between 0 and the maximum in +6767.
            memory[unitIndex + 1919] = (byte) clamp(memory[unitIndex + 1919], 0, (int) memory[unitIndex + 6767]);
            // A false result means event 19 was sent for this unit, so nothing more may be
            // updated.
            if (!updateLifetime()) return false;
            if (memory[unitIndex + 1414] == 12) {
                setKind(unitIndex, (byte) 69);
                resetSpawn();
                memory[unitIndex + 6464] = 69;
                memory[unitIndex + 3030] = 20;
                memory[unitIndex + 6262] = memory[unitIndex + 3131] = memory[unitIndex + 0];
                memory[unitIndex + 6363] = memory[unitIndex + 3232] = memory[unitIndex + 101];
            }
            if (memory[unitIndex + 1414] == 12 || memory[unitIndex + 1414] == 35) {
                world.removeUnit((byte) unitIndex);
            }
        }
        if (memory[unitIndex + 1414] == 11 && cellGrid[memory[unitIndex + 101]][memory[unitIndex + 0]] != unitIndex
            && memory[unitIndex + 1313] >= 0) {
            memory[unitIndex + 6161] = 3;
            setKind(unitIndex, (byte) 59);
        }
        if (!updateEnergy()) return false;
        if (((int) memory[unitIndex + 7979] & 8) > 0) {
            memory[unitIndex + 8181]++;
            // Bit 3 expires after 120 ticks. 120 fits in the signed byte counter.
            if ((int) memory[unitIndex + 8181] >= 120) {
                memory[unitIndex + 8181] = 0;
                memory[unitIndex + 7979] = (byte) ((int) memory[unitIndex + 7979] & 247);
            }
        }
        return true;
    }

    private void updateIdle() {
        if (memory[unitIndex + 2828] == 2 || memory[unitIndex + 2828] == 7) {
            if (((int) memory[unitIndex + 7979] & 128) == 0) {
                setAction(1);
            } else {
                stop();
            }
        }
        if (memory[unitIndex + 2828] == 93 || memory[unitIndex + 2828] == 92 || memory[unitIndex + 2828] == 106) {
            clearTarget(false);
            setKind(unitIndex, lookup[offsets[57] + lookup[offsets[174] + memory[memory[unitIndex + 4444] + 8749]] + (int) memory[unitIndex + 4646]]);
            setState(0);
            memory[unitIndex + 3030] = -1;
        }
        if ((lookup[offsets[27] + memory[unitIndex + 2828]] & 1) > 0) {
            if (memory[unitIndex + 1414] < 12) {
                stop();
            } else {
                if (memory[unitIndex + 6565] == 9 && (memory[unitIndex + 2828] == 0 || memory[unitIndex + 2828] == 3)) {
                    // Kind 0 becomes 1 and kind 3 becomes 2.
                    memory[unitIndex + 2828] ^= 1;
                }
                actedThisTurn = true;
                active = true;
                // On success the plan from tryPlan stays in place; otherwise the unit stops.
                if (memory[unitIndex + 2828] <= 9 && tryPlan()) {
                } else {
                    stop();
                    if (((int) memory[unitIndex + 2929] & 255) > 7) {
                        memory[unitIndex + 3131] = memory[unitIndex + 0];
                        memory[unitIndex + 3232] = memory[unitIndex + 101];
                    }
                }
            }
        }
        if (memory[unitIndex + 2828] >= 94 && memory[unitIndex + 2828] <= 96) {
            updateAttack();
        }
    }

    private boolean updateEnergy() {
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
                    adjustEnergy(unitIndex, -1);
                }
                if (memory[unitIndex + 2020] <= 5 && world.effectsEnabled && ((int) memory[unitIndex + 7979] & 64) != 0) {
                    emitEffect((byte) 14, unitIndex, unitIndex);
                }
            }
            // Masking reads +2929 as unsigned, so negative bytes count as above 14. The per-value
            // table is therefore only indexed with 0..14.
            stepValue = (int) (((int) memory[unitIndex + 2929] & 255) > 14 ? lookup[offsets[52] + memory[unitIndex + 2828]] : lookup[offsets[170] + memory[unitIndex + 2929]]);
            if (stepValue < Byte.MAX_VALUE && world.focusPosition % (stepValue * (side * 4 + 1)) <= 3) {
                if (memory[unitIndex + 2121] > 0) {
                    memory[unitIndex + 2121]--;
                } else {
                    adjustEnergy(unitIndex, -1);
                }
                if (memory[unitIndex + 2121] <= 5 && world.effectsEnabled && ((int) memory[unitIndex + 7979] & 64) != 0) {
                    emitEffect((byte) 15, unitIndex, unitIndex);
                }
            }
            if (!updateLifetime()) return false;
        }
        if (memory[unitIndex + 7373] > 1 && lookup[offsets[41] + memory[unitIndex + 6464]] == 11) {
            // The period shortens by 3 per level of +7373, e.g. level 5 gives 46 - 15 = 31.
            if (world.focusPosition % (46 - (int) memory[unitIndex + 7373] * 3) <= 3) {
                adjustEnergy(unitIndex, 2);
            }
        } else if ((world.focusPosition & Byte.MAX_VALUE) == (unitIndex & 15)) {
            if (((int) memory[unitIndex + 7979] & 4) == 0) {
                adjustEnergy(unitIndex, 1);
            }
        } else if (((int) memory[unitIndex + 7979] & 4) > 0 && (world.focusPosition & 31) == (unitIndex & 15)) {
            adjustEnergy(unitIndex, -1);
            if (!updateLifetime()) return false;
        }
        return true;
    }

    private void tickWorld() {
        world.renderer.update();
        // The board updates on every fourth focus position.
        if ((world.focusPosition & 3) == 0) {
            updateBoard();
        }
        if (world.effectsEnabled && (world.focusPosition & 63) == 2) {
            updateTimers();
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

    private boolean updateLifetime() {
        if (memory[unitIndex + 1919] <= 0) {
            // A unit occupying its own cell is reported through event 19 and the caller must stop.
            // Otherwise it is revived at 1 of 1.
            if (cellGrid[memory[unitIndex + 101]][memory[unitIndex + 0]] == unitIndex) {
                sendEvent(19, memory[unitIndex + 0], memory[unitIndex + 101], (byte) unitIndex);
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

}
