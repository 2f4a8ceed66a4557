// AI helpers that pick targets, score moves, collect candidate units and release paired slots.
public final class BattleAi {
    byte bestRow;
    int activeCode;
    boolean actedThisTurn;
    byte[] lookup;
    short[] offsetTable;
    byte[][] cellGrid;
    byte[][] pairSlots;
    byte rowCount;
    short[] cooldown;
    byte[][][] path2;
    boolean changedFlag;
    byte[][] altTable;
    byte[][][] backup;
    byte[] cost;
    byte ammoCount;
    byte[] order;
    int loopIndex;
    int altSpan;
    byte[] ids;
    int bestDistance, lastIndex, scanSpan2;
    byte scanCode4, mixCode, mixCode2;
    int side, unitIndex, slot;
    byte bestPriority, bestX;
    int counter, cursor, threshold, configIndex, probeHigh;
    int pieceValue;
    byte scoreDelta;
    int actionType2;
    byte distance2;
    int damage, sumC;
    int counter2;
    GameCanvas world;
    byte[] memory;
    int attempts2;
    int[] maskTable = new int[26];
    short[] offsets;
    short[][] counters;
    byte[][][] pathBuffer;
    int countI, cellY, totalI, totalJ;
    byte dirIndex;
    int candidateCell, attempts3;

    private boolean isSafeMove(int unitIndex, boolean flag, int otherIndex) {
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
                        // Event 9 is posted only on side 0 and only while cooldown[1] is negative,
                        // and it is then cleared.
                        if(cooldown[1] < 0 && side == 0) {
                            cooldown[1] = 0;
                            world.postEvent((byte) 9, (byte) 0, (byte) 0, (byte) 0);
                        }
                        result = false;
                        break;
                    }
                }

            } else {
                for(pieceValue = 0; pieceValue < 3; pieceValue++) {
                    if(counters[side][pieceValue + 2] < lookup[offsets[138] + (pieceValue + 13) * 26 + memory[sumC + 8749]]) {
                        memory[otherIndex + 3535] = lookup[offsets[76] + 2 + pieceValue];
                        if(cooldown[1] < 0 && side == 0) {
                            cooldown[1] = 0;
                            world.postEvent((byte) 9, (byte) 0, (byte) 0, (byte) 0);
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
                        if(cooldown[1] < 0 && side == 0) {
                            cooldown[1] = 0;
                            world.postEvent((byte) 9, (byte) 0, (byte) 0, (byte) 0);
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

    private boolean selectBestTarget(boolean flag) {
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
                distance2 = (byte) (lookup[offsets[53] + (bestX > -12 && bestX < 12 ? 12 + bestX : 0) + (bestRow > -12 && bestRow < 12 ? 12 + bestRow : 0) * 25] / 10);
                if(distance2 <= (flag ? memory[unitIndex + 4949] : 9) && distance2 < dirIndex && isBlockedBy((byte) (-countI - 61))) {
                    targetX = memory[countI + 9733];
                    targetY = memory[countI + 9783];
                    dirIndex = distance2;
                }
            }
        }

        if(dirIndex < 12) {
            memory[unitIndex + 3131] = targetX;
            memory[unitIndex + 3232] = targetY;
            clearEntry(2);
        } else {
            result = false;
        }
        return result;
    }

    private void copyPieceToSlot(byte newIndex) {
        // Takes the first slot in this side's range whose field 1919 is 0. If none is free,
        // nothing changes.
        for(pieceValue = side * 50 + 1; pieceValue <= (1 + side) * 50; pieceValue++) {
            if(memory[pieceValue + 1919] != 0) {
                continue;
            }
            if(side == 1) {
                world.releaseUnit(newIndex);
                world.hideUnit(newIndex);
                emit((byte) 17, counters[0][17], newIndex);
            }
            memory[newIndex + 4444] = 0;

            for(actionType2 = 0; actionType2 < 83; actionType2++) {
                memory[offsetTable[actionType2] + pieceValue] = memory[offsetTable[actionType2] + newIndex];
            }

            for(actionType2 = 0; actionType2 < 80; actionType2++) {
                pathBuffer[0][pieceValue][actionType2] = pathBuffer[0][newIndex][actionType2];
                pathBuffer[1][pieceValue][actionType2] = pathBuffer[1][newIndex][actionType2];
            }

            // The unit and its type count move from the other side to this one.
            counters[side][11]++;
            counters[side ^ 1][11]--;
            counters[side][memory[pieceValue + 1515] + 12]++;
            counters[side ^ 1][memory[pieceValue + 1515] + 12]--;
            memory[newIndex + 1919] = 0;
            cellGrid[memory[pieceValue + 101]][memory[pieceValue + 0]] = (byte) pieceValue;
            world.placeUnit((byte) pieceValue);
            world.showUnit((byte) pieceValue);
            break;
        }

    }

    private void evaluateMove() {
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

    private void fillCandidateRow(int candidateCell, int index2) {
        // Columns 1 to 7 save the fields before they are overwritten. This replaces the sort key
        // that collectCandidates left in column 1.
        altTable[index2][0] = (byte) candidateCell;

        for(counter = 1; counter < 8; counter++) {
            altTable[index2][counter] = memory[offsetTable[lookup[offsets[186] + counter]] + candidateCell];
            memory[offsetTable[lookup[offsets[186] + counter]] + candidateCell] = (byte) (lookup[offsets[186] + counter] == 29 ? lookup[offsets[188] + index2] : (lookup[offsets[186] + counter] == 46 ? index2 + 1 : lookup[offsets[187] + counter]));
        }

        // When the lead unit already heads the list at 8994, linking it again would make it point
        // to itself.
        if(! (candidateCell == counters[0][17] && ammoCount != 0)) {
            memory[candidateCell + 4545] = memory[8994];
            memory[8994] = (byte) candidateCell;
        }
    }

    private void checkPawnPromotion(int unitIndex, int posX, int posY) {
        if(tryPlace(unitIndex, posX, side, lookup[offsets[79] + memory[this.unitIndex + 2828]], memory[this.unitIndex + 4444], posY, lookup[offsets[124] + memory[this.unitIndex + 1717]] + lookup[offsets[102] + memory[this.unitIndex + 6565]], 0) &&
                (memory[this.unitIndex + 2929] & 0xff) >= 31 &&
                memory[this.unitIndex + 6565] != 9 &&
                ids[0] == 1 &&
                memory[ids[2] + 202] == 0 &&
                memory[ids[2] + 303] == 0 &&
                !(memory[ids[2] + 2929] >= 106 && memory[ids[2] + 2929] <= 108)) {
            memory[ids[2] + 2929] = 42;
            memory[ids[2] + 3030] = 0;
            // An odd slot gives -63 and an even slot gives -62.
            memory[ids[2] + 4646] = (byte) -((slot & 1) + 62);
        }
    }

    private void scanDirection(int initialPos, int dirIndexLocal, int phase, int useUnitPos) {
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
                        applyDelta(0, 0, phase);
                    } else {
                        applyDelta(code, dest, phase);
                    }
                    break;
                }
            }
        } else {
            applyDelta(0, 0, phase);
        }
        if(ids[0] == 1 || ids[0] == 2) {
            if(memory[offsetTable[lookup[offsets[78] + 0 + ids[0]]] + ids[2]] <= 0) {
                applyDelta(-126, 6, phase);
            }
        }
    }

    private void collectCandidates(boolean allowHostiles) {
        changedFlag = false;
        ammoCount = 0;
        if(memory[8994] == counters[0][17]) {
            ammoCount = 1;
        }
        fillCandidateRow(counters[0][17], 0);

        for(counter = 1; counter < 4; counter++) {
            altTable[counter][1] = 0;
            altTable[counter][0] = 0;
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
                if(altTable[counter][1] < probeHigh || allowHostiles && !changedFlag && memory[cursor + 6464] == 57) {
                    configIndex = 3;
                    while(configIndex > counter) {
                        altTable[configIndex][0] = altTable[configIndex - 1][0];
                        altTable[configIndex][1] = altTable[configIndex - 1][1];
                        configIndex--;
                    }
                    altTable[counter][0] = (byte) cursor;
                    altTable[counter][1] = (byte) probeHigh;
                    if(allowHostiles && !changedFlag && memory[cursor + 6464] == 57) {
                        changedFlag = true;
                    }
                    break;
                }
                counter++;
            }

        }

        // fillCandidateRow reuses the counter field, so this loop counts with rowCount. It stops
        // at the first empty row. memory[8933] then holds the filled rows plus row 0, which gives
        // 3 when two candidates were found.
        for(rowCount = 1; rowCount < 4 && altTable[rowCount][0] != 0; rowCount++) {
            fillCandidateRow(altTable[rowCount][0], rowCount);
            if(rowCount == 1 && allowHostiles) {
                memory[altTable[rowCount][0] + 6464] = 57;
            }
        }

        memory[8933] = rowCount;
    }

    private boolean advanceSearch() {
        if(memory[unitIndex + 202] == 0 && memory[unitIndex + 303] == 0 && memory[unitIndex + 1313] != -1) {
            try {
                // The step to the next path cell is looked up in a 3 by 3 table at (dx + 1) * 3 +
                // (dy + 1). Any exception while reading it resets the search, and the call reports
                // it as handled.
                memory[unitIndex + 606] = lookup[offsets[4] + (pathBuffer[0][unitIndex][memory[unitIndex + 707]] - memory[unitIndex + 0] + 1) * 3 + pathBuffer[1][unitIndex][memory[unitIndex + 707]] - memory[unitIndex + 101] + 1];
            } catch(Exception e) {
                resetState();
                memory[unitIndex + 808] = 0;
                return true;
            }
            if(cellGrid[pathBuffer[1][unitIndex][memory[unitIndex + 707]]][pathBuffer[0][unitIndex][memory[unitIndex + 707]]] != 0 &&
                    getCode(pathBuffer[0][unitIndex][memory[unitIndex + 707]], pathBuffer[1][unitIndex][memory[unitIndex + 707]], 0) != 0) {
                if(!this.actedThisTurn && bestPriority > 1) {

                    if(memory[unitIndex + 2828] == 0 || memory[unitIndex + 2828] == 3) {
                        memory[unitIndex + 2828]++;
                    }

                    if(memory[unitIndex + 6161] == 1) {
                        memory[unitIndex + 6161] = 0;
                    }
                }

                commitMove();
                return true;
            } else if(cellGrid[pathBuffer[1][unitIndex][memory[unitIndex + 707]]][pathBuffer[0][unitIndex][memory[unitIndex + 707]]] > side * 50 && cellGrid[pathBuffer[1][unitIndex][memory[unitIndex + 707]]][pathBuffer[0][unitIndex][memory[unitIndex + 707]]] <= (1 + side) * 50) {
                setEntry(cellGrid[pathBuffer[1][unitIndex][memory[unitIndex + 707]]][pathBuffer[0][unitIndex][memory[unitIndex + 707]]]);
            } else {
                memory[unitIndex + 4848] = 0;
            }

            if(attempts3 == 0) {
                int
                    changeX = lookup[offsets[1] + 0 + memory[unitIndex + 606]],
                    changeY = lookup[offsets[1] + 8 + memory[unitIndex + 606]];
                attempts2 = memory[unitIndex + 0] + changeX;
                cellY = memory[unitIndex + 101] + changeY;

                if(cellGrid[cellY][attempts2] != 0) {
                    memory[unitIndex + 4545] = (byte) -cellGrid[cellY][attempts2];
                }

                // If attempts3 is 0, the next cell is reserved with Byte.MIN_VALUE. Its former
                // occupant is kept, negated, in field 4545.
                cellGrid[cellY][attempts2] = Byte.MIN_VALUE;
            }

            if((memory[unitIndex + 2929] & 0xff) <= 7 && attempts3 < 2) {
                memory[unitIndex + 707]++;
            }
        }

        return false;
    }

    private boolean isBlockedBy(byte targetI) {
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

    private boolean shouldRetreat(int attackerUnitIndex) {
        boolean result;

        if(!isActive(attackerUnitIndex)) {
            skipTurn();
            return false;
        }
        // The table row comes from field 9115 when field 8627 is 0. Otherwise it is row 19, the
        // one at 494.
        mixCode2 = (memory[attackerUnitIndex + 8627] == 0 ?
            lookup[offsets[138] + (memory[attackerUnitIndex + 9115] - 1) * 26 + memory[attackerUnitIndex + 8749]] :
            lookup[offsets[138] + 494 + memory[attackerUnitIndex + 8749]]);
        if((lookup[offsets[138] + 156 + memory[attackerUnitIndex + 8749]] > -1 ||
                memory[attackerUnitIndex + 8627] != 0) &&
                memory[attackerUnitIndex + 8810] > 0 &&
                memory[attackerUnitIndex + 8810] != unitIndex &&
                (cellGrid[memory[memory[attackerUnitIndex + 8810] + 101]][memory[memory[attackerUnitIndex + 8810] + 0]] == memory[attackerUnitIndex + 8810] ||
                memory[memory[attackerUnitIndex + 8810] + 4444] != attackerUnitIndex)) {
            mixCode2--;
        }
        if(memory[unitIndex + 2828] == 51) {
            result = memory[attackerUnitIndex + 8810] >= 1 &&
                memory[memory[attackerUnitIndex + 8810] + 2828] == 57 &&
                memory[memory[attackerUnitIndex + 8810] + 1313] >= 1 &&
                memory[attackerUnitIndex + 8932] == 1 &&
                memory[attackerUnitIndex + 9237] == 0 ? true : false;
        } else {
            if(mixCode2 > memory[attackerUnitIndex + 8932]) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    private void findNearest(int attackerUnitIndex) {
        int sideIndex = 2;
        distanceScore(backup[0][0][counter2], backup[0][1][counter2], attackerUnitIndex);
        bestDistance = (scanCode4 - backup[0][0][counter2]) * (scanCode4 - backup[0][0][counter2])
                + (mixCode - backup[0][1][counter2]) * (mixCode - backup[0][1][counter2]);
        // lastIndex stays -1 when no point beats the first distance.
        lastIndex = -1;
        if(bestDistance > threshold) {
            if(cost[order[1]] > cost[order[2]]) {
                sideIndex = 1;
            }
            scanSpan2 = cost[order[sideIndex]] * 2;
            // Alternate between both point lists, keeping the closest point found
            for(loopIndex = 0; loopIndex < scanSpan2; loopIndex++) {
                if(cost[order[(loopIndex & 1) + 1]] > loopIndex >> 1) {
                    altSpan = (scanCode4 - path2[order[(loopIndex & 1) + 1]][0][loopIndex >> 1])
                            * (scanCode4 - path2[order[(loopIndex & 1) + 1]][0][loopIndex >> 1]) + (mixCode
                            - path2[order[(loopIndex & 1) + 1]][1][loopIndex >> 1])
                            * (mixCode - path2[order[(loopIndex & 1) + 1]][1][loopIndex >> 1]);
                    if(altSpan < bestDistance) {
                        bestDistance = altSpan;
                        lastIndex = loopIndex;
                        if(distanceScore(path2[order[(loopIndex & 1) + 1]][0][loopIndex >> 1],
                                path2[order[(loopIndex & 1) + 1]][1][loopIndex >> 1], attackerUnitIndex) / 10 <= threshold) {
                            return;
                        }
                    }
                }
            }
        }
    }

    private void releaseSlot(int index, int priority) {
        // The low seven bits of field 8282 hold the pair number plus one in bits 1 to 6, and the
        // member in bit 0. For 11 the pair is 4, and the odd bit frees the member in pairSlots[0].
        // A result below 0 means the unit is in no pair.
        candidateCell = ((memory[index + 8282] & 0x7f) >> 1) - 1;
        if(candidateCell >= 0) {
            if(priority <= 0 || pairSlots[4][candidateCell] == 3) {
                pairSlots[4][candidateCell] = 0;
                freeSlot(pairSlots[((memory[index + 8282] + 1) & 1) + 0][candidateCell]);
                if(priority < 0) {
                    freeSlot(index);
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
    final byte getMoveScore(int targetUnitIndex) {
        byte baseScore = memory[targetUnitIndex + 8932], cap;
        if((lookup[offsets[138] + 156 + memory[targetUnitIndex + 8749]] <= -1 && memory[targetUnitIndex + 8627] == 0) || memory[targetUnitIndex + 8810] <= 0) {
        } else {
            // The base rises by one unless the linked unit points back to this one and its field
            // 4646 is not negative.
            baseScore = (byte) (memory[memory[targetUnitIndex + 8810] + 4646] >= 0 &&
                memory[memory[targetUnitIndex + 8810] + 4444] == targetUnitIndex ?
                baseScore :
                (byte) (baseScore + 1));
        }
        cap = (byte) (memory[targetUnitIndex + 8627] == 0 ?
            (memory[targetUnitIndex + 8749] != 3 ? lookup[offsets[138] + (memory[targetUnitIndex + 9115] - 1) * 26 + memory[targetUnitIndex + 8749]] : 1) :
            lookup[offsets[138] + 494 + memory[targetUnitIndex + 8749]]);

        return (byte) (baseScore + (clamp(cap - baseScore, 0, 7) << 4));
    }
}
