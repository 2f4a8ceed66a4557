public final class BattleAi {

    GameCanvas world;
    byte[] memory;
    short[] offsets;
    byte[][] activeSlots;
    int countF;
    int side;
    short[][] counters;
    byte[][] cellGrid;
    byte[] lookup;
    short[] offsetTable;
    int unitIndex;
    boolean actedThisTurn;
    boolean active;
    int actionType2;
    int activeCode;
    int cellType;
    int parity;
    boolean accepted;
    byte alert;
    int pieceValue;
    boolean[] flags;

    private boolean decideAction() {
        // Units whose 2929 value is 8..14 do nothing unless their code is 60 or 87.
        if (memory[(int) 2929 + unitIndex] >= 8 && memory[(int) 2929 + unitIndex] <= 14
                && memory[(int) 2828 + unitIndex] != 60
                && memory[(int) 2828 + unitIndex] != 87) {
            return false;
        } else {
            accepted = false;
            if (memory[(int) 2828 + unitIndex] > 9) {
                if (!matchesCodeRange()) {
                    return false;
                }
            }
            // Codes 28..49 and 99 are handled entirely by applyAction and skip the steps below.
            if (memory[(int) 2828 + unitIndex] >= 28 && memory[(int) 2828 + unitIndex] <= 49
                    || memory[(int) 2828 + unitIndex] == 99) {
                applyAction(memory[(int) 2828 + unitIndex], true, unitIndex);
            } else {
                prepareAction();
                if (memory[(int) 2929 + unitIndex] == 117) {
                    alertAllies(0);
                }
                if (memory[(int) 4646 + unitIndex] >= 0) {
                    if ((lookup[(int) offsets[70] + memory[(int) memory[(int) 4444
                            + unitIndex] + 8749]] & 2) > 0 && memory[(int) memory[(int) 4444
                            + unitIndex] + 8627] == 0
                            && (memory[(int) memory[(int) 4444 + unitIndex] + 8810] == unitIndex
                            || (lookup[(int) offsets[70] + memory[(int) memory[(int) 4444 + unitIndex]
                                + 8749]] & 1) > 0)
                            && memory[(int) 1313 + unitIndex] > 0) {
                        accepted = tryAttackTarget(memory[(int) memory[(int) 4444
                                + unitIndex] + 8749], memory[(int) memory[(int) 4444 + unitIndex]
                                + 9115] - 1);
                    }
                } else if ((lookup[(int) offsets[48]
                        + memory[(int) 2828 + unitIndex]] & 2) > 0) {
                    evaluateRule(lookup[(int) offsets[45] + memory[(int) 2828 + unitIndex]],
                            lookup[(int) offsets[46] + memory[(int) 2828 + unitIndex]],
                            lookup[(int) offsets[47] + memory[(int) 2828 + unitIndex]],
                            lookup[(int) offsets[64]
                            + lookup[(int) offsets[45] + memory[(int) 2828 + unitIndex]]]);
                }
                // A true result means performAction already finished the turn (through retreat),
                // so nothing further runs.
                if (performAction()) {
                    return true;
                }
                if (memory[(int) 2828 + unitIndex] == 84
                        && memory[(int) 404 + unitIndex] == 100) {
                    accepted = true;
                }
                if (memory[(int) 2828 + unitIndex] == 70
                        || memory[(int) 2828 + unitIndex] == 71) {
                    // The divisor stays nonzero only if the byte at 6767 is outside -23..-1. For
                    // example, 0 gives 1, so the test at 76 passes for remainders 0..4 of 100. A
                    // value of 36 gives 4, so the modulus becomes 25.
                    actionType2 = (memory[(int) 6767 + unitIndex] + 12) / 12;
                    if (memory[(int) 2020 + unitIndex] % (100 / actionType2) <= 4) {
                        counters[side][0]--;
                    }
                }
                // Multiplying both sides by activeCode makes the sign of activeCode decide the
                // direction of the test. With a positive code this is pieceValue >= the table
                // value; with a negative one it is <=; with zero it always passes. activeCode is
                // only refreshed by matchesCodeRange for codes above 9, so smaller codes reuse
                // whatever value was left from earlier.
                if (pieceValue
                        * activeCode >= lookup[(int) offsets[30] + memory[(int) 2828 + unitIndex]]
                        * activeCode) {
                    if (lookup[(int) offsets[31] + memory[(int) 2828 + unitIndex]] > 0
                            && memory[(int) 2828 + unitIndex] > 9) {
                        memory[(int) offsetTable[lookup[(int) offsets[31]
                                + memory[(int) 2828 + unitIndex]]] + memory[(int) 3838
                                + unitIndex]] = lookup[(int) offsets[30]
                                + memory[(int) 2828 + unitIndex]];
                    }
                    accepted = true;
                }
            }
            if (accepted) {
                // Code 13 below unsigned 145 takes this branch, which does not call finishMove and
                // returns false.
                if (memory[(int) 2828 + unitIndex] == 13
                        && (memory[(int) 2929 + unitIndex] & 255) < 145) {
                    // Stored as a signed byte, 146 reads back as -110. The test at 95 masks with
                    // 255 to compare unsigned. Likewise, the -116 tested at 134 is 140 unsigned.
                    memory[(int) 2929 + unitIndex] = (byte) 146;
                    memory[(int) 3636 + unitIndex]--;
                    memory[(int) 404 + unitIndex] = 99;
                } else {
                    if (executeSpecial()) {
                        return true;
                    }
                    finishMove();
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
        actionType2 = memory[(int) memory[(int) 4444 + unitIndex] + 8993];
        while (actionType2 > 0) {
            if (actionType2 != unitIndex) {
                if (mode == 0) {
                    // The bonus is half of the caller's 7272 value rounded up, e.g. 7 gives 4. The
                    // result is clamped to 0..99 so it fits the byte.
                    memory[(int) 505 + actionType2] = (byte) clampInt(memory[(int) 505
                            + actionType2] + (memory[(int) 7272 + unitIndex] + 2) / 2, 0, 99);
                    memory[(int) 2121 + actionType2] = (byte) clampInt(memory[(int) 2121
                            + actionType2] + (memory[(int) 7272 + unitIndex] + 2) / 2, 0, 99);
                } else {
                    // In mode 1, a member whose 1919 value has reached its 6767 value is switched
                    // to code 87.
                    adjustMorale(actionType2, 10);
                    if (memory[(int) 1919 + actionType2] >= memory[(int) 6767 + actionType2]) {
                        memory[(int) 2828 + actionType2] = 87;
                        memory[(int) 6161 + actionType2] = 3;
                    }
                }
            }
            actionType2 = (int) memory[(int) 4545 + actionType2];
        }
    }

    private boolean performAction() {
        if (memory[(int) 2929 + unitIndex] == -116
                && memory[(int) 404 + unitIndex] >= lookup[(int) offsets[49]
                + memory[(int) 2828 + unitIndex]]) {
            if (memory[(int) 2828 + unitIndex] >= 94
                    && memory[(int) 2828 + unitIndex] <= 97) {
                completeSpecial();
            } else if (memory[(int) 2828 + unitIndex] == 55) {
                alertAllies(1);
                memory[(int) 404 + unitIndex] = 0;
            }
        } else if (lookup[(int) offsets[33] + memory[(int) 2828 + unitIndex]] == 4
                && memory[(int) 404 + unitIndex] >= lookup[(int) offsets[49]
                + memory[(int) 2828 + unitIndex]]) {
            if (memory[(int) 4646 + unitIndex] >= 0) {
                if ((lookup[(int) offsets[70] + memory[(int) memory[(int) 4444
                        + unitIndex] + 8749]] & 2) == 0
                        && (memory[(int) memory[(int) 4444 + unitIndex] + 8810] == unitIndex
                        || (lookup[(int) offsets[70]
                                + memory[(int) memory[(int) 4444 + unitIndex] + 8749]] & 1) > 0)
                        || memory[(int) memory[(int) 4444 + unitIndex] + 8627] != 0) {
                    byte code;
                    if (memory[(int) memory[(int) 4444 + unitIndex] + 8627] == 0) {
                        code = memory[(int) memory[(int) 4444
                                + unitIndex] + 8749];
                    } else {
                        // When the group's 8627 entry is nonzero, target code 16 replaces the
                        // group's own 8749 entry.
                        code = 16;
                    }
                    accepted = tryAttackTarget(code, memory[(int) memory[(int) 4444
                            + unitIndex] + 9115] - 1);
                }
                if (memory[(int) memory[(int) 4444 + unitIndex] + 8627] != 0) {
                    actionType2 = 0;
                    // If the group is not among the first 20 slots, the loop stops at 20 and slot
                    // 20 is incremented. activeSlots[1] therefore needs at least 21 entries unless
                    // the group is always listed.
                    while (actionType2 < 20
                            && activeSlots[0][actionType2] != memory[(int) 4444 + unitIndex]) {
                        actionType2++;
                    }
                    activeSlots[1][actionType2]++;
                }
            } else if ((lookup[(int) offsets[48]
                    + memory[(int) 2828 + unitIndex]] & 2) == 0) {
                evaluateRule(lookup[(int) offsets[45] + memory[(int) 2828 + unitIndex]],
                        lookup[(int) offsets[46] + memory[(int) 2828 + unitIndex]],
                        lookup[(int) offsets[47] + memory[(int) 2828 + unitIndex]],
                        lookup[(int) offsets[64]
                        + lookup[(int) offsets[45] + memory[(int) 2828 + unitIndex]]]);
            }
            // Table value 13 is excluded from the offsetTable update.
            if (lookup[(int) offsets[31] + memory[(int) 2828 + unitIndex]] != 13) {
                memory[offsetTable[lookup[(int) offsets[31] + memory[(int) 2828 + unitIndex]]]
                        + memory[(int) 3838 + unitIndex]] += activeCode;
            }
            // Resetting to zero restarts the count compared against the offsets[49] table.
            memory[(int) 404 + unitIndex] = 0;
            if (memory[(int) 2828 + unitIndex] == 111) {
                accepted = true;
            }
            if (memory[(int) 2828 + unitIndex] == 107) {
                if (cellType < 20) {
                    accepted = true;
                } else {
                    memory[(int) memory[(int) 4444 + unitIndex]
                            + 4444] = (byte) unitIndex;
                }
            }
            if (lookup[(int) offsets[31] + memory[(int) 2828 + unitIndex]] == 36
                    && lookup[(int) offsets[30] + memory[(int) 2828 + unitIndex]] == 99
                    && memory[(int) 3636 + unitIndex] >= memory[(int) 3737 + unitIndex]) {
                accepted = true;
            }
            if ((memory[(int) 2828 + unitIndex] == 11 || memory[(int) 2828 + unitIndex] == 14)
                    && memory[(int) 3636 + unitIndex] < memory[(int) 3737 + unitIndex]) {
                retreat();
                return true;
            } else if (memory[(int) 2828 + unitIndex] == 10
                    || memory[(int) 2828 + unitIndex] == 15
                    || memory[(int) 2828 + unitIndex] == 12
                    || memory[(int) 2828 + unitIndex] == 16
                    || memory[(int) 2828 + unitIndex] == 13) {
                // The count is decremented but floored at zero.
                memory[(int) memory[(int) 4444 + unitIndex] + 9883]--;
                if (memory[(int) memory[(int) 4444 + unitIndex] + 9883] < 0) {
                    memory[(int) memory[(int) 4444
                            + unitIndex] + 9883] = 0;
                }
            } else if (memory[(int) 2828 + unitIndex] == 54) {
                counters[side][0]++;
            }
        }
        return false;
    }

    private void checkPieceCaptured(int i) {
        // A 3535 value of 15, set for code 110 in executeSpecial, clears the unit's 3636 value.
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

    private void assignPiece() {
        memory[(int) 3939 + unitIndex] = memory[(int) 2828 + unitIndex];
        setAction(unitIndex, (byte) 83);
        pieceValue = lookup[(int) offsets[169] + memory[(int) 3939 + unitIndex]];
        // The bytes at offsets 0 and 2 of the offsets[168] record are the inclusive min and max,
        // so randomInt gets a width of max - min + 1.
        memory[(int) 1313 + unitIndex] = (byte) (lookup[(int) offsets[168]
                + 0 + pieceValue] + world.randomInt(16777215, lookup[(int) offsets[168]
                + 2 + pieceValue] - lookup[(int) offsets[168] + 0 + pieceValue] + 1));
    }

    private boolean executeSpecial() {
        if (memory[(int) 2828 + unitIndex] <= 9) {
            if (memory[(int) 6565 + unitIndex] == 9
                    && (memory[(int) 2828 + unitIndex] == 0 || memory[(int) 2828
                    + unitIndex] == 3)) {
                // XOR with 1 swaps 0 with 1 and 3 with 2; only 0 and 3 reach here.
                memory[(int) 2828 + unitIndex] ^= 1;
            }
            actedThisTurn = true;
            active = true;
            if (checkDone()) {
                return true;
            }
        }
        if (memory[(int) 2828 + unitIndex] == 26
                || memory[(int) 2828 + unitIndex] == 27) {
            markTurnTaken(true);
        }
        if (memory[(int) 2828 + unitIndex] >= 94
                && memory[(int) 2828 + unitIndex] <= 97) {
            updateSpecial();
        }
        if (memory[(int) 2828 + unitIndex] == 50) {
            // Clears bit 64, the bit tested at 397 and 452.
            memory[(int) 7979 + unitIndex] &= 191;
            clearSelection();
        }
        if (memory[(int) 2828 + unitIndex] == 111) {
            memory[(int) 3636 + unitIndex] = 0;
            shouldStop();
        }
        if (memory[(int) 2828 + unitIndex] == 109) {
            setState(unitIndex, 0);
        }
        if (memory[(int) 2828 + unitIndex] == 110) {
            memory[(int) 3535 + unitIndex] = 15;
        }
        if (memory[(int) 2828 + unitIndex] == 107) {
            onSummon(memory[(int) 4444 + unitIndex]);
        }
        if (memory[(int) 2828 + unitIndex] == 79) {
            memory[(int) 3333 + unitIndex] = -1;
        }
        // Only codes 0..4 qualify, and only while the target cell holds the unit's 4747 value.
        if (memory[(int) 2828 + unitIndex] <= 4
                && cellGrid[memory[(int) 3232 + unitIndex]][memory[(int) 3131 + unitIndex]]
                    == memory[(int) 4747 + unitIndex]
                && memory[(int) offsetTable[lookup[(int) offsets[31]
                    + memory[(int) 2828 + unitIndex]]]
                    + memory[(int) 4444 + unitIndex]] == 0) {
            moveUnit(lookup[(int) offsets[31] + memory[(int) 2828 + unitIndex]],
                    memory[(int) 3131 + unitIndex], memory[(int) 3232 + unitIndex],
                    memory[(int) 4444 + unitIndex]);
        }
        if ((lookup[(int) offsets[27] + memory[(int) 2828 + unitIndex]] & 8) != 0) {
            if (planMove()) {
                return true;
            }
        }
        if (memory[(int) 2828 + unitIndex] == 60) {
            // Code 12 is set before tryHeal runs, and 60 is restored if tryHeal declines, so a
            // failed heal leaves the unit unchanged.
            setAction(unitIndex, (byte) 12);
            if (tryHeal(true)) {
                return true;
            } else {
                setAction(unitIndex, (byte) 60);
            }
        }
        if (memory[(int) 1414 + unitIndex] < 11
                && memory[(int) 2828 + unitIndex] == 17) {
            if (hasEnergy(10)) {
                setAction(unitIndex, (byte) 73);
                consumeAction(1);
                return true;
            }
        }
        return false;
    }

    private void releaseUnit(int i) {
        // Masking with 255 reads the byte unsigned, so negative stored values count as 128..255
        // and fail this test.
        if ((memory[(int) 9557 + i] & 255) <= 7
                && memory[i + 9623] < (lookup[(int) offsets[15] + (memory[i + 9491] & 1) * 9
                    + lookup[(int) offsets[179] + memory[(int) 9535 + i]]] + 1) / 2
                && cellGrid[memory[(int) 9381 + i] + lookup[(int) offsets[1]
                    + 8 + memory[(int) 9491 + i]]][memory[(int) 9359 + i]
                        + lookup[(int) offsets[1] + memory[(int) 9491 + i]]] == -128) {
            cellGrid[memory[(int) 9381 + i] + lookup[(int) offsets[1]
                    + 8 + memory[(int) 9491 + i]]][memory[(int) 9359 + i]
                        + lookup[(int) offsets[1] + memory[(int) 9491 + i]]] = 0;
        }
        cellGrid[memory[(int) 9381 + i]][memory[(int) 9359 + i]] = 0;
        memory[i + 9513] = 0;
        // World counts are decremented only for entries below the level's limit.
        if (memory[i + 9469] < lookup[(int) offsets[202] + world.level]) {
            world.counts[memory[(int) 9469 + i]]--;
        }
    }

    private boolean matchesCodeRange() {
        // Entries c and c+1 of the offsets[166] table bound a half-open range [start, end) into
        // the offsets[164] list. Bytes are masked with 255, so the bounds run 0..255. On success
        // activeCode is left at the matching index, and on failure at the end bound; decideAction
        // uses that value afterwards.
        activeCode = lookup[(int) offsets[166]
                + memory[(int) 2828 + unitIndex]] & 255;
        while (activeCode < (lookup[(int) offsets[166]
                + memory[(int) 2828 + unitIndex] + 1] & 255)) {
            if (memory[(int) 2929 + unitIndex]
                    == lookup[(int) offsets[164] + activeCode]) {
                return true;
            }
            activeCode++;
        }
        return false;
    }

    private void removeUnit(int i) {
        byte code = 0;
        setState(i, 0);
        memory[i + 1919] = 0;
        memory[i + 5959] = 0;
        byte[] row = cellGrid[memory[(int) 101 + i]];
        byte col = memory[(int) 0 + i];
        // Only cell values of -111 or less carried in the 4545 entry survive in the grid; anything
        // else clears the cell to 0.
        if (memory[(int) 4545 + i] <= -111) {
            code = memory[(int) 4545 + i];
        }
        row[col] = code;
        // Units 1..50 count toward side 0 and 51..100 toward side 1. Index 0 is not a unit.
        counters[(i - 1) / 50][11]--;
        counters[(i - 1) / 50][memory[(int) 1515 + i] + 12]--;
        clearUnit(i);
    }

    private boolean handleSelection() {
        if (side == 1) {
            // alert is used as a unit index, and that unit's position becomes this unit's target.
            if ((memory[(int) 7979 + unitIndex] & 32) != 0 && alert >= 1) {
                if (cellGrid[memory[(int) 101
                        + unitIndex]][memory[(int) 0 + unitIndex]] == unitIndex) {
                    memory[(int) 3131 + unitIndex] = memory[(int) 0 + alert];
                    memory[(int) 3232 + unitIndex] = memory[(int) 101 + alert];
                    // Clears bit 32, so this branch does not repeat on the next call.
                    memory[(int) 7979 + unitIndex] &= 223;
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
                && (!world.flagD
                || memory[unitIndex + 3131] != memory[unitIndex + 0]
                || memory[unitIndex + 3232] != memory[unitIndex + 101]
                || (world.focusPosition & 31) > memory[unitIndex + 1010])) {
            return false;
        } else {
            if (cellGrid[memory[unitIndex
                    + 101]][memory[unitIndex + 0]] == unitIndex) {
                if (world.flagD
                        && (memory[(int) 7979 + unitIndex] & 64) != 0) {
                    memory[unitIndex + 3636] = 0;
                    if (memory[unitIndex + 2828] != 50) {
                        if (hasEnergy(6)
                                && memory[unitIndex + 6565] == 9) {
                            setAction(unitIndex, (byte) 50);
                            memory[unitIndex + 6161] = 3;
                            memory[unitIndex + 7777] = 3;
                            return true;
                        }
                        memory[unitIndex + 7979] &= 191;
                    }
                } else {
                    memory[unitIndex + 3131] = world.effectBuffer2[0];
                    memory[unitIndex + 3232] = world.effectBuffer2[1];
                    memory[unitIndex + 7979] &= 223;
                    if (memory[unitIndex + 0] != memory[unitIndex + 3131]
                            || memory[unitIndex + 101] != memory[unitIndex + 3232]) {
                        setAction(unitIndex, (byte) 69);
                        memory[unitIndex + 6161] = 3;
                        memory[unitIndex + 7777] = 3;
                        return true;
                    }
                }
            } else if (world.flagD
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

    private void placeUnit(int i) {
        unitIndex = 0;
        // Each placement record is four bytes. Bytes 0 and 2 bound the first coordinate and bytes
        // 1 and 3 the second; the width passed to randomInt is max - min + 1. The record index is
        // scaled by 4 to reach the record.
        parity = offsets[i] + (lookup[(int) offsets[i + 1]
                + world.level] + world.randomInt(255, lookup[(int) offsets[i + 1]
                + world.level + 1] - lookup[(int) offsets[i + 1] + world.level])) * 4;
        tryPlace(1, 127, lookup[parity] + world.randomInt(65535,
                lookup[parity + 2] - lookup[parity] + 1), lookup[parity + 1] + world.randomInt(65535,
                lookup[parity + 3] - lookup[parity + 1] + 1));
    }

    private boolean planMove() {
        if (world.level == 3 || world.flagD
                || (world.flagC2
                || side == 1) && (memory[(int) 7979 + unitIndex] & 64) != 0
                || memory[(int) 1414 + unitIndex] < 12) {
            return false;
        } else {
            if (side == 0) {
                if (shouldStop()) {
                    return true;
                } else if (tryRetreat(false)) {
                    return true;
                }
            }
            if (lookup[(int) offsets[50]
                    + memory[(int) 2828 + unitIndex]] != 127
                    && lookup[(int) offsets[52]
                    + memory[(int) 2828 + unitIndex]] != 127) {
                // The threshold is 20 when the 505 value is above 5, otherwise 50.
                if (memory[(int) 2121 + unitIndex] <= ((memory[(int) 505 + unitIndex] > 5)
                        ? 20 : 50)) {
                    if (cellGrid[memory[(int) 101
                            + unitIndex]][memory[(int) 0 + unitIndex]] != unitIndex) {
                        setAction(unitIndex, (byte) 87);
                        consumeAction(1);
                        return true;
                    } else {
                        countF = world.randomInt(255, 3);
                        if (memory[(int) 3434 + unitIndex] > 0
                                && memory[(int) memory[(int) 3434
                                + unitIndex] + 8627] == 0 && memory[(int) memory[(int) 3434
                                + unitIndex] + 9237] < 2) {
                            memory[(int) 3131 + unitIndex] = memory[(int) memory[(int) 3434
                                    + unitIndex] + 8383];
                            memory[(int) 3232 + unitIndex] = memory[(int) memory[(int) 3434
                                    + unitIndex] + 8444];
                            consumeAction(1);
                        } else if (countF == 1 && hasEnergy(7)) {
                            consumeAction(1);
                        } else {
                            memory[(int) 3131 + unitIndex] = memory[unitIndex + 0];
                            memory[(int) 3232 + unitIndex] = memory[unitIndex + 101];
                            setAction(unitIndex, (byte) 79);
                            memory[(int) 2929 + unitIndex] = 40;
                            memory[(int) 3030 + unitIndex] = 0;
                        }
                        // markAssigned runs only when no 3434 link is set.
                        if (memory[(int) 3434 + unitIndex] <= 0) {
                            markAssigned((byte) 1, unitIndex, unitIndex);
                        }
                        return true;
                    }
                } else if (memory[(int) 2020 + unitIndex] <= ((memory[(int) 505
                        + unitIndex] > 5) ? 20 : 50) && memory[(int) 6464
                        + unitIndex] != 66 && memory[(int) 2828 + unitIndex] != 66) {
                    if (tryPlan(4, (byte) 0)) {
                        return true;
                    }
                }
                if (memory[(int) 505 + unitIndex] <= 30
                        && memory[(int) 6464 + unitIndex] != 86
                        && memory[(int) 2828 + unitIndex] != 86) {
                    if (tryPlan(7, (byte) 2)) {
                        return true;
                    } else if (memory[(int) 505 + unitIndex] <= 5
                            && lookup[(int) offsets[41]
                            + memory[(int) 2828 + unitIndex]] != 0) {
                        if (cellGrid[memory[(int) 101
                                + unitIndex]][memory[(int) 0 + unitIndex]] != unitIndex) {
                            setAction(unitIndex, (byte) 87);
                            memory[(int) 6161 + unitIndex] = 3;
                            return true;
                        } else {
                            attackNearby();
                        }
                    }
                }
                // Integer arithmetic: a 6767 value of 30 gives a limit of 20.
                if ((memory[(int) 1919
                        + unitIndex] < memory[(int) 6767 + unitIndex] * 2 / 3
                        || (memory[(int) 7979 + unitIndex] & 4) != 0)
                        && memory[(int) 6464 + unitIndex] != 57
                        && memory[(int) 2828 + unitIndex] != 57) {
                    if (tryPlan(8, (byte) 3)) {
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

    private void updateThreat() {
        if (memory[(int) 4848 + unitIndex] > 1) {
            memory[(int) 4848 + unitIndex] = 0;
        }
        flags[2] = true;
        // The unit's current position and its target are passed in the same order the grid is
        // indexed: 101 and 3232 select the outer array, 0 and 3131 the inner one.
        memory[(int) 808
                + unitIndex] = computeFacing(memory[(int) 101 + unitIndex], memory[(int) 0
                        + unitIndex], memory[(int) 3232 + unitIndex], memory[(int) 3131
                        + unitIndex]);
    }

    private void tryCast(int i) {
        if (memory[this.unitIndex
                + 2828] > 9
                && (memory[this.unitIndex + 2828] < 44
                || memory[this.unitIndex + 2828] > 50)) {
            if (cellGrid[memory[(int) 101 + this.unitIndex]][memory[(int) 0
                + this.unitIndex]] != this.unitIndex) {
                setAction(this.unitIndex, (byte) 59);
                memory[(int) 6161 + this.unitIndex] = 3;
            } else if (memory[(int) 202 + this.unitIndex] == 0
                    && memory[(int) 303 + this.unitIndex] == 0) {
                // A non-negative i maps to code i + 44, e.g. 3 gives 47; a negative i maps to 50.
                // Codes 44..50 are excluded at 557, so a unit already holding one is not cast
                // again.
                setAction(this.unitIndex, (byte) ((i >= 0) ? i + 44 : 50));
                if (hasEnergy(6)) {
                    consumeAction(2);
                } else {
                    // Without energy, the cast code just set is replaced by 69.
                    setAction(this.unitIndex, (byte) 69);
                }
            }
        }
    }

}
