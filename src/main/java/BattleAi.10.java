/**
 * Entity fields live in memory at a fixed base plus the entity id. In cellGrid, units 1..100
 * appear as positive ids, with side s owning s*50+1..(s+1)*50, and structures 1..60 appear
 * negated, with side s owning s*30+1..(s+1)*30. Loop counters are fields, so a callee inside a
 * loop must not reuse that loop's field.
 */
public final class BattleAi {

    GameCanvas world;
    byte[][] cellGrid, pairSlots, activeSlots, edgeGrid;
    byte[] memory, altBuf, lookup;
    short[] offsets, offsetTable, baseOffsets, cooldown;
    short[][] counters;
    int unitIndex, otherUnit, side, bufferBase, countG;
    int cell, lastCheck, cursor, candidateCell, spawnState;
    int scanPos, bestSlot, bestPiece, bestDistance, threshold, bombCount, auxCount;
    int limitG, limitC, bestScore, counter2, cost2;
    boolean foundTarget;
    byte phase, scoreDelta2, distance2, flagA, flagF, attempts, alert, dirIndex, coolDown, edgeByte;
    byte flagB, bestX, bestRow, advanceCount, bestPriority, flagA2, cellType2;

    final void initialize() {
        phase = 0;
        coolDown = 0;
        bombCount = 0;
        flagB = 0;
        edgeByte = 0;
        scoreDelta2 = 1;
        flagA2 = 50;
        world.session.reset();
        flagA = (byte)(world.level == 2 ? 3 : 0);
        attempts = -1;
        lastCheck = -1;
        bestSlot = -1;
        // (byte)128 is -128, so on levels 2 and 4 advanceCount starts at the byte minimum.
        advanceCount  = (byte)((world.level == 2 || world.level == 4) ? 128 : 0);
        alert = flagF = -1;
        for (counter2 = 0; counter2 < 3; counter2++) {
            world.counts[counter2] = 0;
        }
        for (counter2 = 0; counter2 < 10; counter2++) {
            pairSlots[4][counter2] = 0;
        }
        for (counter2 = 0; counter2 < 6; counter2++) {
            cooldown[counter2] = -1;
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
        refresh();
        // Four entries per level, e.g. level 2 starts at offsets[219] + 8.
        bufferBase = offsets[219] + world.level * 4;
    }

    final void queueAction(byte actionType, int x, int y) {
        if (x > 50) return;

        // Runs only if the level meets the action's minimum from the table and the action's
        // cooldown slot is idle (negative, -1 after initialize). Actions can share a slot through
        // the table.
        if (world.level >= lookup[offsets[293] + actionType] &&
            cooldown[lookup[offsets[292] + actionType]] < 0) {
            // The slot is claimed even when the action below is not forwarded.
            cooldown[lookup[offsets[292] + actionType]] = 0;
            // Actions 4 and 5 go out only when (bestX, bestRow) lies outside the visible box.
            // Other actions go out only while flagA2 is at least 50.
            if ((actionType != 4 && actionType != 5 && flagA2 >= 50) || ((actionType == 4 || actionType == 5) && (bestX < world.scrollX || bestX >= world.scrollX + world.boxWidth || bestRow < world.scrollY || bestRow >= world.scrollY + world.boxHeight)))
                world.queueAction(actionType, (byte) x, (byte) y);
        }
    }

    final void releaseTarget(int candidateId) {
        // Entries whose 9237 value is below 1 hold no pair slot to release.
        if (memory[candidateId+9237] < 1)
            return;
        for (limitG = 0; limitG < 10; limitG++) {
            // Only the first in-use pair slot naming this id is released.
            if (pairSlots[4][limitG] != 0 && pairSlots[5][limitG] == candidateId) {
                setPhase(pairSlots[0][limitG], -1);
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
                cost2 = lookup[offsets[54]+(lookup[offsets[55] + radius] & 0xff) + scanPos];
                // Centers each span on cellX, e.g. a width of 5 starts at cellX-2.
                markCell(cellX - (cost2 >> 1), cellK - radius + scanPos, cost2);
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
            bestDistance = world.scanPath(targetCol, x, y, (byte) 20, (byte) 0);
            // A positive scanPath result is used as the id of the placed unit.
            if (bestDistance > 0) {
                memory[bestDistance + 6565] = (byte) unitId;
                if (spawnState >= 0 && targetCol == 1) {
                    unitIndex = bestDistance;
                    // The parity of the id picks one of two address-table entries.
                    memory[offsetTable[(bestDistance & 1) + 16] + bestDistance] = (byte) cell;
                    updateCell();
                    memory[bestDistance+7979] |= 0x40;
                }
            }
        }
    }

    // Marks a block of rows, each of the given width
    final void markLine(int cellX, int cellK, int width, int length) {
        for (scanPos = 0; scanPos < length; scanPos++) {
            // Rows cellK..cellK+length-1, clipped at both map edges.
            if (scanPos + cellK >= 0) {
                if (scanPos + cellK >= world.mapHeight)
                    return;
                markCell(cellX, scanPos + cellK, width);
            }
        }
    }

    // Cache frequently-used references
    final void bind(GameCanvas grid) {
        world = grid;
        cellGrid = world.tileMap;
        memory = world.stateBuffer;
        counters = world.stats;
        lookup = world.byteTable;
        offsets = world.dataOffsets;
        offsetTable = world.addressTable;
        baseOffsets = world.spriteShorts;
    }

    final boolean addEdge(byte unitId) {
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
            memory[unitIndex + 3131] = (byte) clampRange(memory[unitIndex + 0], 
                memory[bestPiece + 8383], 
                memory[bestPiece + 8383] + lookup[offsets[138]+104 + memory[bestPiece + 8749]]-1);
            memory[unitIndex + 3232] = (byte) clampRange(memory[unitIndex + 101], 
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
                        distance2 = (byte) (lookup[offsets[53] + (offset[1] + 12) * 25 + 12 + offset[0]] / 10);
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
                            if (cellType2 != 0 && cellType2 != pairSlots[1][candidateCell])
                                continue;
                            cellType2 = pairSlots[(1 - (memory[unitIndex+8282] & 1))][candidateCell];
                            if (memory[cellType2+2828] == 109) {
                                memory[cellType2+3131] = (byte) (offset[0] + originX + 1 - (memory[unitIndex+8282] & 1));
                                memory[cellType2+3232] = (byte) (offset[1] + originY);
                            }
                        } else if (!(actionToEvaluate == 2 ? cellType2 == 0 : (actionToEvaluate == 1 ? cellType2 == 0 : (actionToEvaluate == 4 ? (world.tileIds[offset[1] + originY][offset[0] + originX] >= 95 && world.tileIds[offset[1] + originY][offset[0] + originX] <= 114 && cellType2 == 0) : isClearCell(cellType2))))) {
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
                        prepare();
                        if (memory[unitIndex+808] > 0 || estimateCost(memory[unitIndex+0], memory[unitIndex+101], 0) / 10 <= threshold) {
                            if (memory[unitIndex+6161] > 0 || memory[unitIndex+2828] == 10 || memory[unitIndex+2828] == 13 || memory[unitIndex+2828] == 15) {
                                memory[unitIndex+6262] = memory[unitIndex+3131];
                                memory[unitIndex+6363] = memory[unitIndex+3232];
                            }
                            commit(2);
                            return true;
                        }
                    } else if (actionToEvaluate == 6) {
                        if (distance2 <= 3) {
                            if (-cellType2 > 0 && -cellType2 <= 30 && memory[unitIndex+9601] == 0) {
                                if (memory[-cellType2+8505] > 0 && memory[-cellType2+8932] != 0) {
                                    addCandidate(offset[0] + originX, offset[1] + originY, (byte) cellType2, 50);
                                }
                            } else if (cellType2 > 0 && cellType2 <= 100 && memory[cellType2+1919] > 0 && (memory[unitIndex + 9601] <= 0 || cellType2 > 50)) {
                                addCandidate(offset[0] + originX, offset[1] + originY, (byte) cellType2, 50);
                                // A side-1 unit ends the scan at once.
                                if (cellType2 > 50)
                                    return true;
                            }
                        }
                    } else if (actionToEvaluate == 7) {
                        if (cellType2 > oppositeSide * 50 && cellType2 <= (oppositeSide + 1) * 50) {
                            if (memory[cellType2+1919] > 0 &&
                                ((memory[unitIndex+7979] & 2) > 0 && (10 - memory[unitIndex+7575]) / 3 + 1 + memory[cellType2+7575] / (memory[unitIndex+7575] - 3) >= distance2 || (memory[unitIndex+7979] & 2) == 0 && memory[cellType2+4949] >= distance2)) {
                                // A hit clears bit 0 of the unit's 7979 flags.
                                memory[unitIndex+7979] &= 0xfe;
                                return true;
                            }
                        } else if (-cellType2 > oppositeSide * 30 && -cellType2 <= (oppositeSide + 1) * 30) {
                            if (memory[-cellType2+8505] > 0 && memory[-cellType2+8932] != 0 && offset[0] + originX == memory[-cellType2+8383] + lookup[offsets[138]+104 + memory[-cellType2+8749]] / 2 && offset[1] + originY == memory[-cellType2+8444] + lookup[offsets[138]+130 + memory[-cellType2+8749]] / 2 &&
                                ((memory[unitIndex+7979] & 2) > 0 && (10 - memory[unitIndex+7575]) / 3 + 1 + (memory[-cellType2+8688] >> 4) / (memory[unitIndex+7575] - 3) >= distance2 || (memory[unitIndex+7979] & 2) == 0 && (memory[-cellType2+8688] & 0xf) >= distance2)) {
                                memory[unitIndex+7979] &= 0xfe;
                                return true;
                            }
                        } else if (-cellType2 >= (side ^ 1) * 6 + 111 && -cellType2 < (side ^ 1) * 6 + 111 + 3 && memory[unitIndex + 7575] >= 6 && distance2 <= memory[unitIndex + 7575] - 4) {
                            // Side 0 adds 3 and side 1 subtracts 3, so both move the opponent's
                            // markers into -114..-116. For example, -117 becomes -114 and -111
                            // becomes -114.
                            cellGrid[offset[1] + originY][offset[0] + originX] += 3 - side * 6;
                            world.markDirty(offset[0] + originX, offset[1] + originY, 1, 1);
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
            if (!world.flagD && (lookup[offsets[100]+lookup[offsets[41] + memory[unitIndex+2828]]] + lookup[offsets[100]+lookup[offsets[41] + memory[unitIndex+6464]]] <= 1 || memory[unitIndex+6565] == 9 || memory[unitIndex+1717] <= 4 && memory[unitIndex+1616] <= 4 && memory[unitIndex+7575] <= 4))
                continue;
            // Sets bits 0x20 and 0x40. clearHunts clears them again with mask 0x9f.
            if (!world.flagC2 || (memory[unitIndex+7979] & 0x40) == 0) memory[unitIndex+7979] |= 0x60;
        }
    }

    final void clearBomb(int candidateId) {
        byte bombId = memory[candidateId+3434];
        if (bombId > 0) {
            // Which counter drops depends on whether the bomb's 8627 value is zero.
            memory[offsetTable[memory[bombId+8627] == 0 ? 90 : 97] + bombId]--;
            memory[candidateId+3434] = (byte)0;
        }
    }

    final boolean addActive(byte unitId) {
        for (countG = 0; countG < 20; countG++) {
            if (activeSlots[0][countG] < 1) {
                activeSlots[0][countG] = unitId;
                activeSlots[1][countG] = 0;
                activeSlots[2][countG] = 0;
                // Copies 8810 into 9237 before releaseTarget runs, because releaseTarget tests
                // 9237.
                memory[unitId+9237] = memory[unitId+8810];
                memory[unitId+8810] = 0;
                memory[unitId+9298] = 0;
                if (memory[unitId+8749] == 2)
                    releaseTarget(unitId);
                return true;
            }
        }
        return false;
    }

    final void clearHunts() {
        for (unitIndex = 1; unitIndex <= 50; unitIndex++) {
            memory[unitIndex+7979] = (byte)(memory[unitIndex+7979] & 0x9f);
            if (memory[unitIndex+1919] > 0 && memory[unitIndex+2828] == 69 && memory[unitIndex+6161] == 0)
                setAlert(unitIndex, false);
        }
    }

    final void removeEdge(int unitId) {
        for (countG = 0; countG < 10; countG++) {
            // Clears every slot holding the id, since addEdge allows duplicates.
            if (edgeGrid[0][countG] == unitId)
                edgeGrid[0][countG] = 0;
        }
    }

    final void rebuildGrids() {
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
                    markLine(memory[slot+8383], memory[slot+8444],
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
}
