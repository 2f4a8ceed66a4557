/**
 * Per-unit state lives in unitData as parallel runs, read as unitData[base + unit]. Base 0 holds
 * the column and base 101 the row, since cells is indexed [row][column]. Scratch fields such as
 * pathIndex and loopIndex are shared, so one method's counter is left for the next to read.
 */
public final class BattleAi {

    GameCanvas gameCanvas;
    byte[] data;
    short[] dataOffsets;
    byte[] unitData;
    short[] offsetTable;
    byte turnPhase;
    int turnNumber;
    int boostCounter;
    boolean missed;
    byte[][] cells;
    byte[] savedValues;
    byte[][][] history;
    byte[] ids;
    byte bestAction;
    byte[] numbers;
    byte[][][] path2;
    int bestDist;
    byte[] pathPos;
    int tenDist;
    int fiveDist;
    byte chosenMove;
    int unitIndex;
    int baseUnit;
    byte savedIdx;
    byte savedAction;
    byte previousAction;
    byte targetKind;
    byte flagA2;
    int previousValue;
    int pathIndex;
    int loopIndex;
    int splitIndex;
    int shiftAmount;
    int maxPathLength;
    byte[] specials;
    byte[] order;
    boolean[] pathFlags;
    short[][] weightsTable;

    private void setPending(int x, int y, byte unit, int limit) {
        // A new x, y and unit replace any pending ones already stored.
        if (data[dataOffsets[181] + unitData[unitIndex + 9535]] > limit || unitData[unitIndex + 9601] != 0) {
            unitData[unitIndex + 9645] = (byte) x;
            unitData[unitIndex + 9667] = (byte) y;
            unitData[unitIndex + 9601] = unit;
        } else {
            setWaiting(true);
        }
    }

    private void applyAction(int action, int x, int y, byte unit) {
        if (action == 106) {
            markMoved(unit);
            gameCanvas.addEffect(6, x, y,
                    data[dataOffsets[183] + unitData[unit + 9535]]);
            gameCanvas.markDirty(x, y, 1, 1);
        } else if (action == 19) {
            if (unit <= 50) {
                switch (data[dataOffsets[41] + unitData[unit + 6464]]) {
                    case 8:
                        gameCanvas.placeUnit((byte) 14, (byte) x, (byte) y, unit);
                        break;
                    case 9:
                        gameCanvas.placeUnit((byte) 12, (byte) x, (byte) y, unit);
                        break;
                    case 10:
                        gameCanvas.placeUnit((byte) 15, (byte) x, (byte) y, unit);
                        break;
                    case 11:
                        gameCanvas.placeUnit((byte) 13, (byte) x, (byte) y, unit);
                        break;
                }
                // Removing the unit named in weightsTable[0][17] takes 25 from +505 of every unit
                // 1..50 whose +1414 is at least 12, held within 0..99.
                if (unit == weightsTable[0][17]) {
                    for (int k = 1; k <= 50; k++) {
                        if (unitData[k + 1414] >= 12) {
                            unitData[k + 505] = (byte) clamp(unitData[k + 505] - 25, 0, 99);
                        }
                    }
                }
            }
            gameCanvas.removeUnit(unit);
            unitData[unit + 2929] = (byte) ((unitData[unit + 1414] >= 12) ? 43 : 44);
            unitData[unit + 3030] = (byte) ((unit > unitIndex) ? -1 : 0);
            unitData[unit + 4646] = (byte) 192;
            // Units 1..50 map to group 0 and 51..100 to group 1, e.g. (51 - 1) / 50 = 1.
            updateIndex((unit - 1) / 50, unit);
        } else if (action == 85) {
            gameCanvas.setVisible(unit, true);
        }
        // Fires only for action 106 or for removal of a unit above 50, while turnPhase is below
        // the level's bound and that phase's entry is 10.
        if (turnPhase < data[dataOffsets[291] + gameCanvas.level] && data[dataOffsets[287] +
                data[dataOffsets[288] + gameCanvas.level] + turnPhase] == 10 &&
                (action == 106 || (action == 19 && unit > 50))) {
            moveTo(0, 0, 1);
            gameCanvas.setHint(data[dataOffsets[286] + data[dataOffsets[288] + gameCanvas.level] + turnPhase]);
            // turnPhase is a byte, so this wraps once it passes 127, e.g. 100 + 50 becomes -106.
            turnPhase += 50;
        }
    }

    private void updateParity() {
        tenDist = unitData[unitIndex + 606] & 1;
        fiveDist = unitData[unitIndex + 1010] - unitData[unitIndex + 7777];
        // Only the low nibble of +1111 counts steps, so the 16th increment carries into the high
        // nibble. updateUnit keeps the high nibble when it clears the count.
        ++unitData[unitIndex + 1111];
        // The index is start + (len + step * dir) % len; adding len first keeps a single backward
        // step non-negative. With len 8, step 3 and dir 1 this gives (8 + 3) % 8 = 3.
        unitData[unitIndex + 202] = data[dataOffsets[5 + tenDist] +
                 data[dataOffsets[12 + tenDist * 2] + fiveDist] +
                 (data[dataOffsets[15] + tenDist * 9 + fiveDist]
                 + (unitData[unitIndex + 1111] & 15) *
                 data[dataOffsets[1] + 0 + unitData[unitIndex + 606]])
                 % data[dataOffsets[15] + tenDist * 9 + fiveDist]];
        unitData[unitIndex + 303] = data[dataOffsets[7 + tenDist] +
                 data[dataOffsets[12 + tenDist * 2] + fiveDist] +
                 (data[dataOffsets[15] + tenDist * 9 + fiveDist]
                 + (unitData[unitIndex + 1111] & 15) *
                 data[dataOffsets[1] + 8 + unitData[unitIndex + 606]])
                 % data[dataOffsets[15] + tenDist * 9 + fiveDist]];
        if (unitData[unitIndex + 202] == 0 && unitData[unitIndex + 303] == 0
                && unitData[unitIndex + 4848] == 120) {
            unitData[unitIndex + 4848] = 1;
        }
        // The halfway step is (len + 1) / 2, so len 8 gives 4 and len 9 gives 5. The offsets apply
        // only to even lengths moving in a negative direction.
        if ((unitData[unitIndex + 1111] & 15)
            == (data[dataOffsets[15] + tenDist * 9 + fiveDist] + 1) / 2) {
            if ((data[dataOffsets[15] + tenDist * 9 + fiveDist] & 1) == 0
                && data[dataOffsets[1] + 0 + unitData[unitIndex + 606]] < 0) {
                unitData[unitIndex + 202] += 22;
            }
            if ((data[dataOffsets[15] + tenDist * 9 + fiveDist] & 1) == 0
                && data[dataOffsets[1] + 8 + unitData[unitIndex + 606]] < 0) {
                unitData[unitIndex + 303] += 16;
            }
        }
    }

    /**
     * Walks the shortest of three candidate paths from (x1, y1) and records each run of occupied
     * cells in history. Entry [0] holds the cell before the run and its index; entry [1] holds the
     * first free cell after it. At most 10 runs fit, and an 11th ends the walk. Any exception also
     * ends planning silently, keeping what was recorded so far.
     */
    private void planPath(int x1, int y1, int x2, int y2, int limit) {
        try {
            setDelta(x2 - x1, y2 - y1);
            for (pathIndex = 0; pathIndex < 3; pathIndex++) {
                pathPos[pathIndex << 1] = (byte) x1;
                pathPos[(pathIndex << 1) + 1] = (byte) y1;
            }
            clearPath(limit);
            bestDist = 1000;
            for (pathIndex = 0; pathIndex < 3; pathIndex++) {
                if (numbers[pathIndex] < bestDist) {
                    bestDist = numbers[pathIndex];
                    // Strict < keeps the lowest index on ties. order[1] and order[2] are the other
                    // two in cyclic order, e.g. order[0] = 2 gives 0 then 1.
                    order[0] = (byte) pathIndex;
                }
            }
            order[1] = (byte) ((order[0] + 1) % 3);
            order[2] = (byte) ((order[0] + 2) % 3);
            savedAction = 0;
            savedIdx = 0;
            if (numbers[order[0]] <= 0) {
                return;
            }
            for (pathIndex = 0; pathIndex < specials[order[0]]; pathIndex++) {
                byte result;
                // savedAction starts at 0, so a path whose first cell is occupied opens a run at
                // (x1, y1) with index -1.
                previousAction = savedAction;
                final byte xx = path2[order[0]][0][pathIndex];
                final byte yx = path2[order[0]][1][pathIndex];
                if (cells[yx][xx] == 0) {
                    result = 0;
                } else {
                    result = scoreCell(xx, yx, limit);
                }
                savedAction = result;
                if (previousAction == 0 && savedAction != 0) {
                    if (savedIdx < 10) {
                        history[0][0][savedIdx] = (byte) ((pathIndex != 0)
                                ? path2[order[0]][0][pathIndex - 1] : x1);
                        history[0][1][savedIdx] = (byte) ((pathIndex != 0)
                                ? path2[order[0]][1][pathIndex - 1] : y1);
                        history[0][2][savedIdx] = (byte) (pathIndex - 1);
                        history[1][0][savedIdx] = -1;
                        ++savedIdx;
                    } else {
                        return;
                    }
                } else if (previousAction != 0 && savedAction == 0) {
                    history[1][0][savedIdx - 1] = xx;
                    history[1][1][savedIdx - 1] = yx;
                    history[1][2][savedIdx - 1] = (byte) pathIndex;
                    savedValues[savedIdx - 1] = gameCanvas.tileIds[yx][xx];
                    // The tile is tagged with the run number as a negative byte: run 1 stores 255,
                    // read as -1, and run 2 stores -2. The original id is kept in savedValues[run
                    // - 1].
                    gameCanvas.tileIds[yx][xx] = (byte) (256 - savedIdx);
                }
            }
        } catch (Exception e) {
            // Any failure abandons the path plan.
        }
    }

    private void chooseMove(int unit, int index, boolean idMatch) {
        if (idMatch) {
            unitData[unitIndex + 4747] = cells[index][unit];
        }
        evaluate(unit, index, baseUnit, 0);
        targetKind = ids[0];
        bestAction = pickDirection();
        if (ids[3] == 0) {
            chosenMove = data[ids[targetKind != 4 ? 1 : 2]
                    + (data[dataOffsets[17] + targetKind]
                    + dataOffsets[16])];
            if (targetKind == 2) {
                if (ids[1] == 6 && unitData[unitIndex + 3636] > 0
                        && unitData[unitIndex + 3535] <= 13 && !idMatch) {
                    chosenMove = data[dataOffsets[121] + unitData[unitIndex + 3535]];
                }
                if (ids[1] >= 12 && unitData[ids[2] + 8505] >=
                        data[unitData[ids[2] + 9237] + (dataOffsets[138] + 182)]) {
                    chosenMove = 69;
                }
            }
        } else if (unitData[ids[2] + 1414] >= 12 || ids[0] == 2) {
            chosenMove = (byte) (data[dataOffsets[19] + targetKind - 1] + (idMatch ? 1 : 0));
        } else {
            chosenMove = 107;
        }
        // The byte test also passes negative values, so they get the offset too.
        if (chosenMove <= 9) {
            chosenMove += data[dataOffsets[18] + unitData[unitIndex + 6565]];
        }
        // This is checked last, so on level 3 it overrides every earlier choice.
        if (gameCanvas.level == 3 && data[dataOffsets[41] + chosenMove] != 0) {
            chosenMove = 69;
        }
    }

    private void predictPosition(int units, boolean mode) {
        unitData[units + 3131] = unitData[units + 0];
        unitData[units + 3232] = unitData[units + 101];
        // & 255 reads the state unsigned, so negative states such as -108 (148) fail the test.
        // +808 is cleared whatever the outcome.
        if ((unitData[units + 2929] & 255) <= 7
                && (unitData[units + 1111] & 15) < (data[dataOffsets[15] +
                (unitData[units + 606] & 1) * 9 + unitData[units + 1010] -
                unitData[units + 7777]] + 1) / 2
                && unitData[units + 1313] >= 0
                && unitData[units + 808] > 0) {
            unitData[units + 3131] += data[dataOffsets[1] + unitData[units + 606]];
            unitData[units + 3232] += data[dataOffsets[1] + 8 + unitData[units + 606]];
        }
        unitData[units + 808] = 0;
        if (mode) {
            unitData[units + 6262] = unitData[units + 3131];
            unitData[units + 6363] = unitData[units + 3232];
            setMode(units, (byte) 69);
        }
    }

    private void mergeOrder(boolean mode) {
        // && binds tighter than ||, so this swaps when pathFlags[0] is false, or when order[1] is
        // longer and pathFlags[1] is set.
        if (!pathFlags[0] || specials[order[1]] > specials[order[2]] && pathFlags[1]) {
            loopIndex = order[1];
            order[1] = order[2];
            order[2] = (byte) loopIndex;
        }
        loopIndex = 0;
        // Copies the walked path up to and including the run's entry index; entry 3 gives 4 points
        // and length 4.
        while (loopIndex <= history[0][2][pathIndex]) {
            path2[order[2]][0][loopIndex] = path2[order[0]][0][loopIndex];
            path2[order[2]][1][loopIndex] = path2[order[0]][1][loopIndex];
            loopIndex++;
        }
        specials[order[2]] = (byte) (history[0][2][pathIndex] + 1);
        loopIndex = 0;
        // The <= copies one point past the detour's length. Both the copy and the length are
        // bounded by maxPathLength.
        while (loopIndex <= specials[order[1]]
                && loopIndex + specials[order[2]] < maxPathLength) {
            path2[order[2]][0][loopIndex + specials[order[2]]] = path2[order[1]][0][loopIndex];
            path2[order[2]][1][loopIndex + specials[order[2]]] = path2[order[1]][1][loopIndex];
            loopIndex++;
        }
        specials[order[2]] = (byte) clamp(specials[order[2]] + specials[order[1]], 0, maxPathLength);
        // The merged path becomes order[0], and the old walked path moves to order[2] as the
        // source of the tail.
        loopIndex = order[0];
        order[0] = order[2];
        order[2] = (byte) loopIndex;
        if (mode && specials[order[0]] < maxPathLength) {
            // The tail resumes at the exit of run numbers[order[1]]. Later runs shift by
            // shiftAmount so their indexes match the merged path.
            splitIndex = history[1][2][numbers[order[1]]];
            shiftAmount = specials[order[1]] - splitIndex + history[0][2][pathIndex] + 1;
            loopIndex = 0;
            while (loopIndex <= specials[order[2]] - splitIndex
                    && loopIndex + specials[order[0]] < maxPathLength) {
                path2[order[0]][0][loopIndex + specials[order[0]]] =
                        path2[order[2]][0][loopIndex + splitIndex];
                path2[order[0]][1][loopIndex + specials[order[0]]] =
                        path2[order[2]][1][loopIndex + splitIndex];
                loopIndex++;
            }
            specials[order[0]] = (byte) clamp(specials[order[0]] + specials[order[2]]
                    - splitIndex, 0, maxPathLength);
            pathIndex = numbers[order[1]];
            loopIndex = pathIndex + 1;
            while (loopIndex < savedIdx) {
                history[0][2][loopIndex] += shiftAmount;
                history[1][2][loopIndex] += shiftAmount;
                loopIndex++;
            }
        }
    }

    private boolean updateUnit() {
        int mask;
        // A negative +1919 counts +3030 up to the state's mapTiles[4] entry, read unsigned, and
        // then releases the unit.
        if (unitData[unitIndex + 1919] < 0) {
            ++unitData[unitIndex + 3030];
            if (unitData[unitIndex + 3030] >=
                    gameCanvas.mapTiles[4][unitData[unitIndex + 2929] & 255]) {
                release(unitIndex);
            }
            if (unitData[unitIndex + 5959] > 0) {
                scanThreats();
            }
            return true;
        }
        if (turnPhase == 2 && baseUnit == 0 && (unitData[unitIndex + 1717] > 4
                || unitData[unitIndex + 1616] > 4)) {
            ++boostCounter;
        }
        turnNumber = data[dataOffsets[38] + unitData[unitIndex + 2828]];
        // A negative entry is indirect: -3 reads this unit's value at offsetTable[3].
        if (turnNumber < 0) {
            turnNumber = unitData[offsetTable[-turnNumber] + unitIndex];
        }
        if ((unitData[unitIndex + 8282] & 128) != 0
                && cells[unitData[unitIndex + 101]][unitData[unitIndex + 0]] == unitIndex) {
            applyAction(19, unitData[unitIndex + 0],
                    unitData[unitIndex + 101],
                    (byte) unitIndex);
            return true;
        }
        if (unitData[unitIndex + 1414] >= 12) {
            mask = (baseUnit != 0)
                    ? 15 : 3;
        } else {
            mask = 1;
        }
        // Masks 1, 3 and 15 make +6666 grow on one focusPosition value in 2, 4 or 16.
        if ((mask & gameCanvas.focusPosition) == 0) {
            ++unitData[unitIndex + 6666];
        }
        // The low bits of unitIndex spread work across focusPosition: canAct every 4 values,
        // attack every 8, and seekTarget once per 32, since unitIndex & 15 never matches a value
        // with bit 4 set.
        if ((gameCanvas.focusPosition & 3) == (unitIndex & 3) && !canAct()) {
            return true;
        }
        if ((gameCanvas.focusPosition & 31) == (unitIndex & 15)) {
            seekTarget();
        }
        if (unitData[unitIndex + 3434] < 1 && unitData[unitIndex + 1414] >= 12
                && (gameCanvas.focusPosition & 31) == 0) {
            seekItem();
        }
        if ((unitData[unitIndex + 7979] & 4) != 0
                && (gameCanvas.focusPosition & 7) == (unitIndex & 7) &&
                cells[unitData[unitIndex + 101]][unitData[unitIndex + 0]] == unitIndex) {
            attack();
        }
        // This and attack need opposite states of bit 2 in +7979, so at most one runs per call.
        if ((gameCanvas.focusPosition & 1) == 1
                && (unitData[unitIndex + 7979] & 4) == 0) {
            setFlag();
        }
        if (unitData[unitIndex + 2828] <= 9 && unitData[unitIndex + 2828] != 2
                && unitData[unitIndex + 2828] != 7) {
            flagA2 = 0;
        }
        ++unitData[unitIndex + 5050];
        if (unitData[unitIndex + 202] == 0 && unitData[unitIndex + 303] == 0) {
            unitData[unitIndex + 1111] &= 240;
        }
        if (unitData[unitIndex + 3333] >= 11
                && unitData[unitIndex + 2929] != 39
                && unitData[unitIndex + 2929] != 104
                && unitData[unitIndex + 2929] != 105) {
            unitData[unitIndex + 3333] = -1;
        }
        return false;
    }

    /**
     * Multiplying by baseRatio flips the test when it is negative, so the stat steps toward add
     * from either side.
     */
    private boolean tryAttack(byte need, byte limit,
            byte add, byte baseRatio) {
        previousValue = unitData[offsetTable[data[dataOffsets[44] + need]] + unitIndex];
        if (gameCanvas.randomValue(16777215, 100) < limit
                && previousValue * baseRatio < add * baseRatio) {
            unitData[offsetTable[data[dataOffsets[44] + need]] + unitIndex] += baseRatio;
            if (need == 4) {
                if (unitData[unitIndex + 6767] >= data[dataOffsets[98] + unitData[unitIndex + 1414]]) {
                    unitData[unitIndex + 6767] = data[dataOffsets[98] + unitData[unitIndex + 1414]];
                }
                unitData[unitIndex + 1919] += unitData[unitIndex + 6767] - previousValue;
                return true;
            }
        }
        // True only when add is reached and limit is at least 100.
        return unitData[offsetTable[data[dataOffsets[44] + need]] + unitIndex] * baseRatio >= add * baseRatio
                && limit >= 100;
    }

    private boolean shouldRetreat(byte chance, boolean check) {
        if (unitData[unitIndex + 4646] >= 0) {
            if (unitData[unitIndex + 2929] == data[dataOffsets[173] +
                    data[dataOffsets[174] + unitData[unitData[unitIndex + 4444] + 8749]] +
                            unitData[unitIndex + 4646]]) {
                return true;
            }
            if (unitData[unitIndex + 2929] == data[dataOffsets[176] +
                    data[dataOffsets[177] + unitData[unitData[unitIndex + 4444] + 8749]] +
                            unitData[unitIndex + 4646]]) {
                return true;
            }
        }
        // A unit in state -108 reacts until +3030 reaches one less than mapTiles[4][148], the
        // unsigned form of -108.
        final boolean noReaction = unitData[unitIndex + 2828] != 79
                && unitData[unitIndex + 2828] != 80
                && (unitData[unitIndex + 2828] < 83 ||
                unitData[unitIndex + 2828] > 85)
                && (!check || data[dataOffsets[42] +
                data[dataOffsets[41] + unitData[unitIndex + 6464]]] == 0)
                && (unitData[unitIndex + 2929] != -108 ||
                unitData[unitIndex + 3030] ==
                        gameCanvas.mapTiles[4][unitData[unitIndex + 2929] & 255] - 1);
        if (noReaction) {
            return false;
        }
        // Modes 83 and 84 become 85 and mode 79 becomes 80, and these go on to setIdle. Modes 80
        // and 85 return in the branch below without it.
        if (unitData[unitIndex + 2828] == 83 || unitData[unitIndex + 2828] == 84) {
            setMode(unitIndex, (byte) 85);
        } else if (unitData[unitIndex + 2828] == 79) {
            setMode(unitIndex, (byte) 80);
        } else {
            if (check && data[dataOffsets[42] + data[dataOffsets[41] +
                    unitData[unitIndex + 6464]]] > 0 && unitData[unitIndex + 2929] != -108) {
                unitData[unitIndex + 808] = 0;
                unitData[unitIndex + 2929] = -108;
                unitData[unitIndex + 3030] = chance;
                if (cells[unitData[unitIndex + 101]][unitData[unitIndex + 0]] != unitIndex) {
                    unitData[unitIndex + 1313] = (byte) ((unitData[unitData[unitIndex +
                                     4444] + 8627] != 0) ?
                                    50 :
                                             (unitData[unitData[unitIndex +
                                                      4444] + 8749] == 7) ?
                                                      51 :
                                                               1);
                }
            }
            return true;
        }
        setIdle(0);
        unitData[unitIndex + 3030] = chance;
        return true;
    }

    private boolean tryDefend(int index, byte s) {
        if (isBlocked(index)) {
            if (cells[unitData[unitIndex + 101]]
                    [unitData[unitIndex + 0]] != unitIndex) {
                setMode(unitIndex, (byte) 87);
            }
            setPhase(1);
            return true;
        }
        if (missed) {
            return false;
        }
        sendMove(s, unitIndex, unitIndex);
        return false;
    }

    private boolean adjustHealth(int value, int bias) {
        // 251 is ~4, so clearing bit 2 also turns off the attack test in updateUnit.
        if (bias > 1) {
            unitData[value + 8080] = -100;
            unitData[value + 7979] &= 251;
        }
        // When health is already full and bias is positive, nothing is changed or recorded.
        if (unitData[value + 1919] >= unitData[value + 6767] && bias > 0) {
            return true;
        }
        // Losses are always recorded; gains only when baseUnit is 0.
        if (baseUnit == 0 || bias < 0) {
            gameCanvas.renderer.healthDeltas[value] += bias;
        }
        unitData[value + 1919] = (byte)
                clamp(unitData[value + 1919] + bias,
                        0, unitData[value + 6767]);
        return unitData[value + 1919] >= unitData[value + 6767];
    }
}
