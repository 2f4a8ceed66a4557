/**
 * Per-unit fields in rows are spaced 101 slots apart (x at +0, y at +101), so a unit id indexes
 * each field directly. Group fields such as +8383, +8749 and +8993 are spaced 61 apart. grid is
 * indexed [y][x], and a cell equal to a unit id means that unit stands on its own tile.
 */
public final class BattleAi {
    int minCol;
    int maxCol;
    int minRow;
    int maxRow;
    byte[] lookup;
    short[] offsetTable;
    byte[][] grid;
    short[] tableBases;
    short[] grudgeScores;
    byte[][] walkPathColumns;
    byte[][] squadSlots;
    byte patrolPoint;
    boolean allMatch;
    byte segmentCount;
    byte pathCost;
    int pathStart;
    byte segmentIndex;
    byte chosenAction;
    int candidateMode;
    int bestTarget;
    int tileX;
    int tileY;
    int groupIndex;
    int link;
    int side;
    int playerIdx;
    int urgency;
    int pathIdx;
    int homeDistance;
    int leader;
    byte stage;
    int slotIndex;
    byte retreatTarget;
    int scanIndex;
    int guardZone;
    byte alertLevel;
    int ruleIndex;
    int roleSlot;
    GameWorld world;
    byte[] rows;
    short[] offsets;
    boolean[] walkPathBool;
    short[][] counters;
    int attackRange;
    int tableIndex;
    int threatCount;
    int scanCount;

    /**
     * Counts this side's ids from side*50+1 to (side+1)*50 that have +1919 positive, +1414 at
     * least 12 and flag 0x40 set.
     */
    private void countTargets() {
        boolean clear = true;
        threatCount = 0;
        playerIdx = side * 50 + 1;
        while (playerIdx <= (side + 1) * 50) {
            if (rows[playerIdx + 1919] > 0
                    && rows[playerIdx + 1414] >= 12
                    && (rows[playerIdx + 7979] & 0x40) != 0) {
                threatCount++;
                if (grid[rows[playerIdx + 101]][rows[playerIdx + 0]] != playerIdx) {
                    // A unit off its own tile gets action 87 and blocks the retreat step.
                    rows[playerIdx + 2828] = 87;
                    rows[playerIdx + 6161] = 3;
                    clear = false;
                } else {
                    if (rows[playerIdx + 6161] == 0) {
                        tableIndex = offsets[239] + (lookup[offsets[240] + world.level] & 0xff)
                                + lookup[offsets[237] + lookup[offsets[238] + world.level] + stage]
                                + retreatTarget * 2;
                        rows[playerIdx + 3131] = lookup[tableIndex];
                        rows[playerIdx + 6262] = lookup[tableIndex];
                        rows[playerIdx + 3232] = lookup[tableIndex + 1];
                        rows[playerIdx + 6363] = lookup[tableIndex + 1];
                        rows[playerIdx + 6161] = 3;
                        rows[playerIdx + 2828] = 69;
                    } else {
                        clear = false;
                    }
                    // Once clear is false it stays false, so later units skip the distance check.
                    if (clear && distanceTo(rows[playerIdx + 0], rows[playerIdx + 101], 0) > 69) {
                        clear = false;
                    }
                }
            }
            playerIdx++;
        }
        // The retreat index moves on once every threat is placed, or after 150 ticks per step.
        // With attackRange 1000, step 0 ends after tick 1150 and step 1 after tick 1300.
        if (clear || attackRange + (retreatTarget + 1) * 150 < world.tickCount) {
            retreatTarget++;
        }
        if (threatCount == 0
                || retreatTarget >= lookup[offsets[236] + lookup[offsets[238] + world.level] + stage]) {
            // -1 means no retreat target: nothing was counted, or the entries for this stage are
            // used up.
            retreatTarget = -1;
        }
    }

    /**
     * While dialogueStep is 1, non-negative scores count up and become -1 on reaching their table
     * value. A -1 stays until dialogueStep changes, which reloads all six scores from the table.
     */
    private void updateScores() {
        roleSlot = 0;
        while (roleSlot < 6) {
            if (world.dialogueStep != 1) {
                grudgeScores[roleSlot] = offsetTable[tableBases[2] + roleSlot];
            } else {
                if (grudgeScores[roleSlot] >= 0) {
                    grudgeScores[roleSlot]++;
                }
                if (grudgeScores[roleSlot] >= offsetTable[tableBases[2] + roleSlot]) {
                    grudgeScores[roleSlot] = -1;
                }
            }
            roleSlot++;
        }
    }

    private byte combinedCode(int distX, int distY, int mapRow, int mapCol) {
        pathCost = 0;
        // walkPathColumns needs segmentCount + 1 entries, because each step also reads the next
        // column.
        segmentCount = sumCodes(distX, distY, mapRow, mapCol);
        segmentIndex = 0;
        while (segmentIndex < segmentCount) {
            // pathCost is read before evalPairCost runs, so any change that call makes to the
            // field is overwritten when the sum is stored. The byte sum wraps past 127.
            pathCost += evalPairCost(walkPathColumns[1][segmentIndex], walkPathColumns[0][segmentIndex],
                    walkPathColumns[1][segmentIndex + 1], walkPathColumns[0][segmentIndex + 1],
                    pathCost, 0);
            // The sum stops early once both walkPathBool flags are false.
            if (!walkPathBool[0] && !walkPathBool[1]) {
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
    private static int clampInt(int value, int lo, int hi) {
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
    private void propagateWeight(byte unitId) {
        // Starting at weight 5, a member raises the weight only when its value plus 3 exceeds 5.
        rows[unitId + 8688] = 5;
        if (side == 0 && rows[unitId + 8749] == 11) {
            leader = rows[unitId + 8993];
            while (leader > 0) {
                // low nibble holds the highest weight, high nibble the highest war score
                if (rows[leader + 4949] + 3 > (rows[unitId + 8688] & 0xf)) {
                    // Sums above 15 are not masked, so they spill into the high nibble.
                    rows[unitId + 8688] = (byte) ((rows[unitId + 8688] & 0xf0) + rows[leader + 4949] + 3);
                }
                if (rows[leader + 7575] > rows[unitId + 8688] >> 4) {
                    rows[unitId + 8688] = (byte) ((rows[unitId + 8688] & 0xf) + (rows[leader + 7575] << 4));
                }
                leader = rows[leader + 4545];
            }
        }
    }

    private void setBounds(byte bestType, byte baseStat, byte param) {
        scanCount = 0;
        // Subtraction binds before the shift, so this is (bestType - param) >> 4: one cell per 16
        // units, clamped to 0..5. bestType 40 with param 20 gives columns 1 to 3, and a negative
        // difference shifts to -1 and clamps to 0.
        minCol = clampInt(bestType - param >> 4, 0, 5);
        maxCol = clampInt(bestType + param >> 4, 0, 5);
        minRow = clampInt(baseStat - param >> 4, 0, 5);
        maxRow = clampInt(baseStat + param >> 4, 0, 5);
    }

    private void applyOutcome() {
        byte cell = 69;
        if (rows[playerIdx + 2828] >= 83 && rows[playerIdx + 3939] >= 44
                && rows[playerIdx + 3939] <= 48) {
            // Maps 44..48 to 8..12, so 44 gives 8.
            rows[playerIdx + 3535] = (byte) (rows[playerIdx + 3939] - 44 + 8);
        }
        if (rows[playerIdx + 2828] == 85) {
            if (rows[playerIdx + 6161] >= 2) {
                // With +6161 at 2 or more, setCell below receives 69.
                rows[playerIdx + 3939] = 69;
            }
            setCell(playerIdx, rows[playerIdx + 3939]);
            if (rows[playerIdx + 2828] >= 44 && rows[playerIdx + 2828] <= 48) {
                rows[playerIdx + 3535] = 0;
            }
            rows[playerIdx + 3939] = 69;
            rows[playerIdx + 1313] = 0;
            rows[playerIdx + 404] = 0;
        } else {
            // Actions 19 to 26 keep cell 69 when +6464 is 69. Other actions take their cell from
            // the table.
            if (rows[playerIdx + 2828] < 19 || rows[playerIdx + 2828] > 26
                    || rows[playerIdx + 6464] != 69) {
                cell = lookup[offsets[160] + rows[playerIdx + 2828]];
            }
            setCell(playerIdx, cell);
        }
        if (rows[playerIdx + 2828] == 26 || rows[playerIdx + 2828] == 27) {
            resetSelection(false);
        }
        if (rows[playerIdx + 6161] < 2
                && (lookup[offsets[39] + rows[playerIdx + 2828]] == 2
                || grid[rows[playerIdx + 101]][rows[playerIdx + 0]] == playerIdx)) {
            resetTarget();
        }
        if (rows[playerIdx + 2828] == 16) {
            fallback();
        }
    }

    private void findNearest(int actionMode, int idx) {
        roleSlot = 0;
        candidateMode = 0;
        // 10000 is a squared-distance ceiling, so a tile 100 or more away is never chosen.
        bestTarget = 10000;
        while (roleSlot < lookup[offsets[20] + actionMode]) {
            tileX = rows[idx + 8383] + lookup[offsets[22] + actionMode * 3 + roleSlot];
            tileY = rows[idx + 8444] + lookup[offsets[23] + actionMode * 3 + roleSlot];
            if (tileX < world.mapWidth && tileY < world.mapHeight && tileX >= 0
                    && tileY >= 0
                    && (grid[tileY][tileX] == 0 || cellCode(tileX, tileY, 0) == 0)) {
                // tileX is reused for the squared distance to the current unit
                tileX = (rows[playerIdx + 0] - tileX) * (rows[playerIdx + 0] - tileX)
                        + (rows[playerIdx + 101] - tileY) * (rows[playerIdx + 101] - tileY);
                // The strict compare keeps the earlier slot on ties.
                if (bestTarget > tileX) {
                    bestTarget = tileX;
                    candidateMode = roleSlot;
                }
            }
            roleSlot++;
        }
        // If no tile qualified, candidateMode is still 0 and the first offset is used anyway.
        rows[playerIdx + 3131] = (byte) (rows[idx + 8383] + lookup[offsets[22] + actionMode * 3 + candidateMode]);
        rows[playerIdx + 3232] = (byte) (rows[idx + 8444] + lookup[offsets[23] + actionMode * 3 + candidateMode]);
        rows[playerIdx + 4040] = lookup[offsets[21] + actionMode * 3 + candidateMode];
    }

    /**
     * Slots 1 and 2 get leaderId and slot 5 gets unitB. A non-zero unitA takes slots 0, 2, 3 and
     * 4. Slots the scan does not reach keep those values, and slot 0 is left untouched when unitA
     * is 0.
     */
    private void collectCandidates(int unitA, int unitB, int startCount) {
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
        scanIndex = startCount;
        if (unitA != counters[0][17] && unitA != 0) {
            // Starting at slot 3 keeps unitA in slot 2 when it differs from leaderId.
            slotIndex = 3;
        } else {
            slotIndex = 2;
        }
        // Only ids up to 50 are scanned.
        while (scanIndex <= 50 && slotIndex <= 4) {
            if (rows[scanIndex + 1919] > 0 && rows[scanIndex + 1414] >= 12 && scanIndex != unitA
                    && scanIndex != counters[0][17]) {
                world.effectBuffer[slotIndex] = (byte) scanIndex;
                slotIndex++;
            }
            scanIndex++;
        }
    }

    private void checkPatrolPoints(int unitId, int offset, int rowLen, int colCount) {
        slotIndex = offsets[289] + lookup[offsets[290] + world.level] + patrolPoint * 4;
        // rowLen and colCount must lie inside this point's inclusive box of four bytes, low bounds
        // first and high bounds after.
        if (rowLen >= lookup[slotIndex] && colCount >= lookup[slotIndex + 1]
                && rowLen <= lookup[slotIndex + 2] && colCount <= lookup[slotIndex + 3]
                && (world.level == 3
                || rows[counters[0][17] + 1919] > 0 && rows[counters[0][17] + 1414] >= 12)) {
            if (world.level == 4 && patrolPoint == 1) {
                refreshFormation(false);
                slotIndex = 0;
                while (slotIndex < 4) {
                    byte member;
                    if (squadSlots[slotIndex][0] != 0) {
                        member = squadSlots[slotIndex][0];
                    } else {
                        // Empty squad slots repeat squadSlots[0][0].
                        member = squadSlots[0][0];
                    }
                    world.effectBuffer[slotIndex + 1] = member;
                    slotIndex++;
                }
            } else {
                // collectCandidates overwrites slotIndex and scanIndex, so the box base is lost
                // after this call.
                collectCandidates(unitId, offset, 1);
                rows[offset + 3131] = rows[offset + 0];
                rows[offset + 3232] = rows[offset + 101];
                scanIndex = 0;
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
                applyRule(rule, 25, rows[anchor + 0], rows[anchor + 101]);
            }
            world.playEffectSound(lookup[offsets[286] + lookup[offsets[288] + world.level] + patrolPoint]);
            patrolPoint += 50;
        }
    }

    /**
     * Groups run from side*30+1 to (side+1)*30. bestType admits groups of any type, not only type
     * 11. The first group whose chain holds the current unit wins, and if none does, nothing
     * changes.
     */
    private void linkUnit(boolean bestType) {
        groupIndex = side * 30 + 1;
        while (groupIndex <= (side + 1) * 30) {
            if ((rows[groupIndex + 8749] == 11 || bestType)
                    && rows[groupIndex + 8932] >= 1) {
                link = rows[groupIndex + 8993];
                while (link > 0) {
                    if (link == playerIdx) {
                        rows[playerIdx + 4444] = (byte) groupIndex;
                        rows[playerIdx + 4747] = (byte) (-groupIndex);
                        rows[playerIdx + 3131] = rows[playerIdx + 0];
                        rows[playerIdx + 3232] = rows[playerIdx + 101];
                        return;
                    }
                    link = rows[link + 4545];
                }
            }
            groupIndex++;
        }
    }

    /**
     * Returns true only when tryCapture succeeds.
     */
    private boolean decide() {
        // This staggers the escape check over 32 ticks by unit id. Unit 37 (37 & 31 = 5) checks on
        // ticks 5, 37, 69 and so on, and tick 0 runs it for every unit.
        if (((world.tickCount & 31) == (playerIdx & 31) || world.tickCount == 0) && side == 0
                && rows[playerIdx + 1414] >= 12) {
            checkEscape();
        }
        if (rows[playerIdx + 202] == 0
                && rows[playerIdx + 303] == 0
                && rows[playerIdx + 6161] < 2) {
            if (rows[playerIdx + 2828] == 109) {
                clearThreat();
            }
            if (rows[playerIdx + 5050] >= rows[playerIdx + 1010] - rows[playerIdx + 7777]
                    && ((rows[playerIdx + 2929] & 0xff) <= 7 || rows[playerIdx + 3030] == 0)) {
                if (rows[playerIdx + 1414] >= 12 && tryCapture()) {
                    rows[playerIdx + 3636] = 0;
                    return true;
                }
                if ((lookup[offsets[31] + rows[playerIdx + 2828]] == 13
                        && lookup[offsets[33] + rows[playerIdx + 2828]] == 13
                        || lookup[offsets[41] + rows[playerIdx + 2828]] >= 13
                        && lookup[offsets[41] + rows[playerIdx + 2828]] <= 15)
                        && (lookup[offsets[39] + rows[playerIdx + 2828]] != 1
                        || grid[rows[playerIdx + 101]][rows[playerIdx + 0]] != playerIdx)
                        && rows[playerIdx + 2929] != -109
                        && rows[playerIdx + 3131] == rows[playerIdx + 0]
                        && rows[playerIdx + 3232] == rows[playerIdx + 101]
                        || rows[playerIdx + 4444] == -1) {
                    if (rows[playerIdx + 4444] == -1
                            && rows[playerIdx + 2828] >= 10
                            && rows[playerIdx + 2828] <= 16
                            && rows[playerIdx + 3636] > 0) {
                        fallback();
                    } else {
                        tryMove();
                    }
                }
                if ((side == 0 && !world.flagD && (!world.flagC2 || (rows[playerIdx + 7979] & 0x40) == 0)
                        || side == 1 && alertLevel < 0)
                        && rows[playerIdx + 1414] >= 12 && (rows[playerIdx + 2828] == 69
                        || rows[playerIdx + 2828] == 84 && rows[playerIdx + 3939] == 69)
                        && rows[playerIdx + 7777] == 0
                        && rows[playerIdx + 6161] == 0
                        && (rows[playerIdx + 3131] != rows[playerIdx + 6262]
                        || rows[playerIdx + 3232] != rows[playerIdx + 6363])) {
                    prepareMove(rows[playerIdx + 6262], rows[playerIdx + 6363], true);
                    evalMovePenalty();
                    if (lookup[offsets[41] + chosenAction] != lookup[offsets[41] + rows[playerIdx + 6464]]
                            && (chosenAction != 16 || rows[playerIdx + 6464] != 12)) {
                        if (rows[playerIdx + 6464] != 12 && rows[playerIdx + 6464] != 16) {
                            rows[playerIdx + 4747] = 0;
                        } else {
                            setCell(playerIdx, (byte) 12);
                            if (!tryPlace(false)) {
                                // If placement fails, the cell becomes 60 and the unit goes back
                                // to its saved target with action 12.
                                setCell(playerIdx, (byte) 60);
                                rows[playerIdx + 6464] = 12;
                                rows[playerIdx + 3131] = rows[playerIdx + 6262];
                                rows[playerIdx + 3232] = rows[playerIdx + 6363];
                            }
                        }
                    } else {
                        rows[playerIdx + 3131] = rows[playerIdx + 6262];
                        rows[playerIdx + 3232] = rows[playerIdx + 6363];
                        if (rows[playerIdx + 505] >= 30) {
                            adjustMood(1);
                        }
                    }
                }
                // The counter is cleared whenever the threshold was reached, whether or not an
                // action followed.
                rows[playerIdx + 5050] = 0;
            }
            if (grid[rows[playerIdx + 101]][rows[playerIdx + 0]] == playerIdx
                    || rows[playerIdx + 2828] == 93
                    || rows[playerIdx + 2828] == 92
                    || rows[playerIdx + 2828] == 106) {
                if (rows[playerIdx + 4444] >= 0) {
                    pursue();
                } else if (rows[playerIdx + 4444] >= -1) {
                    // Units held at -1 fall back on staggered ticks, once per 64.
                    if ((world.tickCount & 63) == (playerIdx & 63)) {
                        fallback();
                    }
                } else {
                    // Values below -1 reset the target.
                    resetTarget();
                }
            }
            homeDistance = distanceTo(rows[playerIdx + 0], rows[playerIdx + 101], 0);
            // Integer division means guardZone 3 needs a homeDistance of 40 or more.
            if (rows[playerIdx + 5050] == 0
                    && rows[playerIdx + 808] <= rows[playerIdx + 707]
                    && homeDistance / 10 > guardZone
                    && grid[rows[playerIdx + 101]][rows[playerIdx + 0]] == playerIdx) {
                scanArea();
            }
        }
        return false;
    }

    private boolean chooseAction(int pathData) {
        // pathData is compared in tens, so guardZone 3 admits values up to 39.
        if (rows[playerIdx + 4444] >= 0 && pathData / 10 <= guardZone
                && (lookup[offsets[39] + rows[playerIdx + 2828]] != 1 || rows[playerIdx + 4646] >= 0)
                || rows[playerIdx + 2828] == 105 || rows[playerIdx + 2828] == 85) {
            rows[playerIdx + 4848] = 0;
            pathStart = rows[playerIdx + 2828];
        } else if (rows[playerIdx + 1414] >= 12) {
            pathStart = 69;
        } else {
            pathStart = 17;
        }
        if (pathStart == 13) {
            // The test reads the byte unsigned. The -111 written here reads as 145, so later
            // passes skip this reset, and only -110 (146) returns early below.
            if ((rows[playerIdx + 2929] & 0xff) < 141) {
                rows[playerIdx + 2929] = -111;
                // This reads the tile to the right, so x must be below the last column.
                byte rightCell = grid[rows[playerIdx + 101]][rows[playerIdx + 0] + 1];
                rows[playerIdx + 606] = (byte) (rightCell <= -61 && rightCell >= -110 ? 0 : 4);
                return true;
            }
            if (rows[playerIdx + 2929] == -110) {
                return true;
            }
        }
        if (rows[playerIdx + 2929] != -101 && rows[playerIdx + 2929] != -100 || urgency <= 20) {
            if (pathStart == 69 && (rows[playerIdx + 7979] & 2) == 0
                    && urgency > 98 && canRetreat()) {
                return true;
            }
        } else {
            // Selection still runs after fleeing. Only lines that return true end it early.
            flee();
        }
        if (pathStart == 72) {
            pathIdx = lookup[offsets[158] + lookup[offsets[77] + rows[playerIdx + 6565]]];
        } else if (pathStart == 69 && (rows[playerIdx + 7979] & 2) > 0) {
            pathIdx = 6;
        } else if (pathStart != 69 && pathStart != 109 && pathStart != 60 && pathStart != 51 && pathStart != 87
                || rows[playerIdx + 3535] == 0 && rows[playerIdx + 6565] != 1) {
            if (pathStart != 83 && pathStart != 85 && pathStart != 105) {
                if (pathStart == 84) {
                    pathIdx = lookup[offsets[167] + rows[playerIdx + 1313]];
                } else {
                    pathIdx = 0;
                }
            } else {
                pathIdx = rows[playerIdx + 1313];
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
            if (lookup[offsets[165] + pathIdx] <= urgency) {
                pathIdx++;
                continue;
            }
            rows[playerIdx + 2929] = lookup[offsets[164] + pathIdx];
            if (rows[playerIdx + 4646] < 0 || rows[rows[playerIdx + 4444] + 8749] != 2
                    || rows[playerIdx + 1313] <= 0) {
                // Masking the low bit treats both 254 and 255 as no upgrade.
                if ((lookup[offsets[171] + (rows[playerIdx + 2929] & 0xff)] & 0xfe) != 254
                        && urgency >= 85) {
                    rows[playerIdx + 2929] = lookup[offsets[171] + (rows[playerIdx + 2929] & 0xff)];
                }
                if (rows[playerIdx + 4646] >= 0) {
                    byte step;
                    if (rows[playerIdx + 2828] != lookup[offsets[58]
                            + lookup[offsets[174] + rows[rows[playerIdx + 4444] + 8749]]
                            + rows[playerIdx + 4646]] && rows[playerIdx + 2828] != 53
                            && rows[playerIdx + 2828] != 111 && (rows[playerIdx + 4646] <= 0
                            || rows[rows[playerIdx + 4444] + 8749] >= 12)
                            || rows[rows[playerIdx + 4444] + 8627] != 0) {
                        step = 50;
                    } else {
                        // The stored step is the position inside the band, not the absolute table
                        // index.
                        step = (byte) (pathIdx - (lookup[offsets[166] + pathStart] & 0xff));
                    }
                    rows[playerIdx + 1313] = step;
                }
            }
            break;
        }
        return false;
    }

    /**
     * An empty rule range returns true. Every rule runs even after one fails.
     */
    private boolean checkAll(int offset, int pathOffset) {
        allMatch = true;
        // There are four start entries per offset, and the end is the entry after the start. With
        // pathOffset 3, the range ends at the next offset's first entry.
        ruleIndex = lookup[offsets[69] + offset * 4 + pathOffset];
        while (ruleIndex < lookup[offsets[69] + offset * 4 + pathOffset + 1]) {
            if (!matchesPattern(lookup[offsets[65] + lookup[offsets[68] + offset] + ruleIndex],
                    lookup[offsets[66] + lookup[offsets[68] + offset] + ruleIndex],
                    lookup[offsets[67] + lookup[offsets[68] + offset] + ruleIndex],
                    lookup[offsets[63] + lookup[offsets[68] + offset] + ruleIndex])) {
                allMatch = false;
            }
            ruleIndex++;
        }
        return allMatch;
    }
}
