/**
 * All per-unit state lives in the flat memory array: each field is a fixed base offset plus the
 * unit index, so memory[unitIndex + 9359] and memory[unitIndex + 9381] are one unit's column and
 * row. Tables in counters start at offsets[k]. grid is indexed [row][column].
 */
public final class BattleAi {

    byte[] counters;

    byte phase;
    byte[] unitLevels;
    byte eventIndex;

    short[] offsets;
    GameCanvas world;
    boolean[] flags;
    byte bestDir;
    byte alert;
    byte bombCount;
    byte groupKind;
    byte reinforcements;
    byte[][] slotTable;
    short[][] unitCounts;
    int countI;

    private void retireUnit() {

        // Bit 0 of 9054 is cleared below, so a second call skips releaseUnit.
        if ((memory[unitIndex + 9054] & 1) == 0) {
            world.releaseUnit(unitIndex, 0);
            // 8627 must be read before it is zeroed below.
            if (memory[unitIndex + 8627] == 1) {
                memory[unitIndex + 9115]++;
            }
        }
        memory[unitIndex + 9054] &= 254;
        memory[unitIndex + 8627] = 0;
        memory[unitIndex + 8810] = memory[unitIndex + 9237];
        memory[unitIndex + 9237] = 0;
        slotTable[0][slot] = 0;
        world.removeUnit(unitIndex);

    }

    private void scanTargets() {

        if ((side == 0 && world.flagD) || (side == 1 && reinforcements > 0)) {
            return;
        }
        if (memory[unitIndex + 8627] == 0) {
            // The cap comes from 26-column rows: row 9115 - 1, column 8749. A nonzero 8627 uses
            // the row at 494, which is row 19. With 9115 = 2 and column 5 the entry is at
            // offsets[138] + 31.
            isT = counters[offsets[138] + (memory[unitIndex + 9115] - 1) * 26 + memory[unitIndex + 8749]];
        } else {
            isT = counters[offsets[138] + 494 + memory[unitIndex + 8749]];
        }
        // The count starts at 8932 or more when 8810 is set, so the loop only adds the shortfall.
        if (memory[unitIndex + 9298] < memory[unitIndex + 8932] && memory[unitIndex + 8810] > 0) {
            memory[unitIndex + 9298] = memory[unitIndex + 8932];
        }
        if (memory[unitIndex + 9298] < isT) {
            // Scans this side's 50 units (1..50 or 51..100) and stops once the count reaches the
            // cap.
            for (this.countH = side * 50 + 1; this.countH <= (side + 1) * 50 && memory[unitIndex + 9298] < isT; this.countH++) {

                if (side == 0 && ((memory[this.countH + 2828] == 69)
                        || (memory[this.countH + 2828] == 84 && memory[this.countH + 3939] == 69)) && memory[this.countH + 6161] == 0
                        && counters[offsets[42] + counters[offsets[41] + memory[this.countH + 6464]]] == 2
                        || side == 1 && unitLevels[this.countH - side * 50 - 1] < counters[offsets[242] + world.level] && counters[offsets[42] + counters[offsets[41] + memory[this.countH + 6464]]] != 2) {

                    // on side 0, skip cells held by a unit of this side that is busy
                    if (side != 0 || -grid[memory[this.countH + 6363]][memory[this.countH + 6262]] <= side * 30 || -grid[memory[this.countH + 6363]][memory[this.countH + 6262]] > (side + 1) * 30
                            || (memory[-grid[memory[this.countH + 6363]][memory[this.countH + 6262]] + 8749] < 12 && memory[-grid[memory[this.countH + 6363]][memory[this.countH + 6262]] + 8627] == 0)) {

                        memory[this.countH + 6262] = memory[this.countH + 3131] = memory[unitIndex + 8383];
                        memory[this.countH + 6363] = memory[this.countH + 3232] = memory[unitIndex + 8444];
                        memory[this.countH + 2828] = memory[this.countH + 6464] = 77;
                        memory[this.countH + 6161] = 3;
                        memory[unitIndex + 9298]++;

                        // A recruit that does not occupy its own grid cell gets state 87 instead
                        // of 77.
                        if (grid[memory[this.countH + 101]][memory[this.countH + 0]] != this.countH) {
                            memory[this.countH + 2828] = 87;
                        }

                    }

                }

            }
        }

    }

    private void tickUnit() {

        memory[unitIndex + 9579]++;
        // The state is masked to 0..255 because it is a byte and would otherwise index negatively.
        if (memory[unitIndex + 9579] >= world.mapTiles[4][memory[unitIndex + 9557] & 0xff]) {

            memory[unitIndex + 9579] = 0;

            // Only the state pickNextState sets when a target exists, base plus 37, fires.
            if (memory[unitIndex + 9557] == memory[unitIndex + 9535] + 37) {

                byte x1 = memory[unitIndex + 9359];
                byte x2 = counters[offsets[1] + memory[unitIndex + 9491]];
                byte y1 = memory[unitIndex + 9381];
                byte y2 = counters[offsets[1] + 8 + memory[unitIndex + 9491]];

                // A positive 9601 is a unit index. Zero or negative names entry -9601 of the 8505
                // table, so the shot kind follows the sign and num2 is the absolute value.
                int shotKind = 1;
                if (memory[unitIndex + 9601] <= 0) {
                    shotKind = 2;
                }
                int num2;
                if (memory[unitIndex + 9601] > 0) {
                    num2 = memory[unitIndex + 9601];
                } else {
                    num2 = -memory[unitIndex + 9601];
                }

                // Damage is the table base times (r + 2) / 4. A base of 20 with r = 1 gives 15.
                fireShot(x2 + x1, y2 + y1, 2, shotKind, num2, 0, counters[offsets[182] + memory[unitIndex + 9535]] * (world.randomInt(255, 3) + 2) / 4, 0);

            }

        }

        if (memory[unitIndex + 9403] == 0 && memory[unitIndex + 9425] == 0) {

            memory[unitIndex + 9623] = 0;

            // A value above 19 holds a unit index plus 19 to place. A value of 6..19 means the
            // idle count ran out, so the path is reset and the unit goes idle.
            if (memory[unitIndex + 9447] > 5) {

                if (memory[unitIndex + 9447] > 19) {
                    memory[unitIndex + 9447] -= 19;
                    placeUnit(memory[memory[unitIndex + 9447] + 0], memory[memory[unitIndex + 9447] + 101], memory[unitIndex + 9447], 0);
                } else {
                    resetPath(false);
                    memory[unitIndex + 9557] = (byte) (memory[unitIndex + 9535] + 10);
                    memory[unitIndex + 9579] = 0;
                }

                memory[unitIndex + 9447] = 0;

            } else if ((world.focusPosition % counters[offsets[179] + memory[unitIndex + 9535]] == 0 || (memory[unitIndex + 9557] & 255) <= 7) && (world.level != 3 || phase < 5)) {

                tryStep(6, 6, memory[unitIndex + 9359], memory[unitIndex + 9381]);

                if (memory[unitIndex + 9601] != 0) {

                    if (memory[unitIndex + 9601] > 0) {

                        // A positive target stays valid only while its 1919 is positive and it
                        // still occupies its recorded grid cell.
                        if (memory[memory[unitIndex + 9601] + 1919] > 0 && grid[memory[memory[unitIndex + 9601] + 101]][memory[memory[unitIndex + 9601] + 0]] == memory[unitIndex + 9601]) {

                            memory[unitIndex + 9645] = memory[memory[unitIndex + 9601] + 0];
                            memory[unitIndex + 9667] = memory[memory[unitIndex + 9601] + 101];
                            // Zeroing the route length makes advancePath plan a new route to the
                            // moved goal.
                            memory[unitIndex + 9689] = 0;

                            // Targets farther than 59 are dropped and the goal reset to the unit's
                            // own cell, except in level 3 phase 4.
                            if (distanceTo(memory[unitIndex + 9359], memory[unitIndex + 9381], 101) > 59 && (world.level != 3 || phase != 4)) {
                                memory[unitIndex + 9601] = 0;
                                memory[unitIndex + 9645] = memory[unitIndex + 9359];
                                memory[unitIndex + 9667] = memory[unitIndex + 9381];
                            }

                        } else {
                            memory[unitIndex + 9601] = 0;
                        }

                    } else if (memory[-memory[unitIndex + 9601] + 8505] <= 0) {
                        memory[unitIndex + 9601] = 0;
                    }

                }

            }

            // distanceTo packs distance * 10 + direction, which advancePath splits: 37 means 3
            // cells away, direction 7.
            this.cellType = distanceTo(memory[unitIndex + 9359], memory[unitIndex + 9381], 101);
            advancePath();

        } else {
            memory[unitIndex + 9557] = (byte) (memory[unitIndex + 9535] + 2);
        }

    }

    private void advancePath() {

        // With a target the unit stops one cell short, ending adjacent to it.
        if ((cellType / 10) - (memory[unitIndex + 9601] != 0 ? 1 : 0) > 0) {

            if (memory[unitIndex + 9711] >= memory[unitIndex + 9689]) {

                if (world.focusPosition % counters[offsets[179] + memory[unitIndex + 9535]] == 0 || memory[unitIndex + 9601] != 0) {

                    // scanLine fills routes[0] (columns) and routes[1] (rows) for this unit and
                    // returns the step count.
                    memory[unitIndex + 9711] = memory[unitIndex + 9689] = 0;
                    memory[unitIndex + 9689] = scanLine(memory[unitIndex + 9381], memory[unitIndex + 9359], memory[unitIndex + 9667], memory[unitIndex + 9645], 0, 101);

                    if (memory[unitIndex + 9689] == 0 && flags[2]) {
                        resetPath(false);
                    }

                }

                if (memory[unitIndex + 9557] > 7 || memory[unitIndex + 9711] >= memory[unitIndex + 9689]) {
                    memory[unitIndex + 9557] = (byte) (memory[unitIndex + 9535] + 10);
                    memory[unitIndex + 9579] = 0;
                }

            }

            if (memory[unitIndex + 9711] < memory[unitIndex + 9689]) {

                // If the next route cell has become occupied, the route is dropped. A new one is
                // planned on a later pass.
                if (grid[routes[1][unitIndex][memory[unitIndex + 9711]]][routes[0][unitIndex][memory[unitIndex + 9711]]] != 0) {

                    memory[unitIndex + 9711] = memory[unitIndex + 9689] = 0;
                    memory[unitIndex + 9557] = (byte) (memory[unitIndex + 9535] + 10);
                    memory[unitIndex + 9579] = 0;

                } else {

                    // Direction comes from a 3x3 table at offsets[4], indexed (dx + 1) * 3 + (dy +
                    // 1) with dx and dy in -1..1; a step of dx = 1, dy = 0 reads entry 7.
                    memory[unitIndex + 9491] = counters[offsets[4] + (routes[0][unitIndex][memory[unitIndex + 9711]] - memory[unitIndex + 9359] + 1) * 3
                            + routes[1][unitIndex][memory[unitIndex + 9711]] - memory[unitIndex + 9381] + 1];
                    memory[unitIndex + 9557] = (byte) (memory[unitIndex + 9535] + 2);

                    // The destination cell is marked 128 before the unit arrives, so other units'
                    // route checks see it as occupied; stepDirection moves the unit's own entry
                    // there at mid-step.
                    grid[memory[unitIndex + 9381] + counters[offsets[1] + 8 + memory[unitIndex + 9491]]]
                            [memory[unitIndex + 9359] + counters[offsets[1] + memory[unitIndex + 9491]]] = (byte) 128;

                    memory[unitIndex + 9711]++;
                    memory[unitIndex + 9447] = 0;
                }

            }

        } else {

            // On arrival a moving state clears the frame counter, so the next action is chosen on
            // this tick.
            if ((memory[unitIndex + 9557] & 255) <= 7) {
                memory[unitIndex + 9579] = 0;
            }

            if (memory[unitIndex + 9579] == 0) {

                if (memory[unitIndex + 9447] == 0) {
                    pickNextState();
                }

                // Without a target the idle count climbs to 19. With a target the unit faces it
                // using the direction digit.
                if (memory[unitIndex + 9601] == 0 && memory[unitIndex + 9447] < 19) {

                    memory[unitIndex + 9447]++;

                } else {

                    memory[unitIndex + 9447] = 0;
                    memory[unitIndex + 9491] = (byte) (cellType % 10);

                }

            }

        }

    }

    private void stepDirection() {

        // Only states 0..7, read unsigned, are movement states.
        if ((memory[unitIndex + 9557] & 255) <= 7) {

            parity = memory[unitIndex + 9491] & 1;
            memory[unitIndex + 9623]++;

            // The sub-tile offset is (n + frame * dx) % n, where n is the frame count for this
            // speed and parity. Adding n keeps it non-negative for dx = -1: n = 4, frame 1 gives
            // 3.
            memory[unitIndex + 9403] = counters[offsets[5 + parity] + counters[offsets[12 + parity * 2] + counters[offsets[179] + memory[unitIndex + 9535]]]
                    + (counters[offsets[15] + parity * 9 + counters[offsets[179] + memory[unitIndex + 9535]]] + memory[unitIndex + 9623] * counters[offsets[1] + 0 + memory[unitIndex + 9491]])
                    % counters[offsets[15] + parity * 9 + counters[offsets[179] + memory[unitIndex + 9535]]]];

            memory[unitIndex + 9425] = counters[offsets[7 + parity] + counters[offsets[12 + parity * 2] + counters[offsets[179] + memory[unitIndex + 9535]]]
                    + (counters[offsets[15] + parity * 9 + counters[offsets[179] + memory[unitIndex + 9535]]] + memory[unitIndex + 9623] * counters[offsets[1] + 8 + memory[unitIndex + 9491]])
                    % counters[offsets[15] + parity * 9 + counters[offsets[179] + memory[unitIndex + 9535]]]];

            // The unit changes cells at frame (n + 1) / 2, which is frame 2 when n is 3 or 4.
            if (memory[unitIndex + 9623] == (counters[offsets[15] + parity * 9 + counters[offsets[179] + memory[unitIndex + 9535]]] + 1) / 2) {

                grid[memory[unitIndex + 9381]][memory[unitIndex + 9359]] = 0;
                memory[unitIndex + 9359] += counters[offsets[1] + 0 + memory[unitIndex + 9491]];
                memory[unitIndex + 9381] += counters[offsets[1] + 8 + memory[unitIndex + 9491]];

                // For even n, the offsets are rebased by 22 (column) and 16 (row) once the
                // coordinate has moved backward.
                if ((counters[offsets[15] + parity * 9 + counters[offsets[179] + memory[unitIndex + 9535]]] & 1) == 0 && counters[offsets[1] + 0 + memory[unitIndex + 9491]] < 0) {
                    memory[unitIndex + 9403] += 22;
                }

                if ((counters[offsets[15] + parity * 9 + counters[offsets[179] + memory[unitIndex + 9535]]] & 1) == 0 && counters[offsets[1] + 8 + memory[unitIndex + 9491]] < 0) {
                    memory[unitIndex + 9425] += 16;
                }

                grid[memory[unitIndex + 9381]][memory[unitIndex + 9359]] = (byte) (unitIndex + 101);

            }

        }

    }

    private void buildRoute() {

        this.groupKind = memory[memory[unitIndex + 4444] + 8749];
        // The leader index is memory[unitIndex + 4444]. Offset 156 is row 6 of the 26-column
        // table.
        bestDir = memory[memory[unitIndex + 4444] + 8627] == 0 ? counters[offsets[138] + 156 + this.groupKind] : 0;
        alert = memory[memory[unitIndex + 4444] + 8932];

        for (this.slot = 0; this.slot < 8; this.slot++) {
            // There are eight slots, so every slot value written below must be under 8.
            neighborSlot[this.slot] = 0;
        }

        for (this.slot = memory[memory[unitIndex + 4444] + 8993]; this.slot > 0; this.slot = memory[this.slot + 4545]) {
            neighborSlot[memory[memory[unitIndex + 4444] + 8627] == 0 ? memory[this.slot + 4646]
                    : counters[offsets[93] + counters[offsets[94] + this.groupKind] + memory[this.slot + 4646]]] = (byte) this.slot;
        }

        if (bestDir >= 0 && neighborSlot[0] == 0) {

            // The unit recorded in the leader's 8810 holds bestDir. A holder with a negative slot
            // or another leader narrows the random range by one.
            if (memory[memory[unitIndex + 4444] + 8810] > 0 && memory[memory[unitIndex + 4444] + 8810] != unitIndex) {

                neighborSlot[bestDir] = memory[memory[unitIndex + 4444] + 8810];

                if (memory[neighborSlot[bestDir] + 4646] < 0 || memory[neighborSlot[bestDir] + 4444] != memory[unitIndex + 4444]) {
                    alert++;
                }

            } else {

                // The first unit to find bestDir free takes it and records itself. A holder taking
                // it again bumps the leader's 8932.
                if (memory[memory[unitIndex + 4444] + 8810] == unitIndex) {
                    memory[memory[unitIndex + 4444] + 8932]++;
                }
                memory[unitIndex + 4646] = bestDir;
                memory[memory[unitIndex + 4444] + 8810] = (byte) unitIndex;
                return;

            }

        }

        // pick a random free slot
        memory[unitIndex + 4646] = (byte) (
                world.randomInt(16777215,
                        (memory[memory[unitIndex + 4444] + 8627] == 0
                                ? counters[offsets[138] + (memory[memory[unitIndex + 4444] + 9115] - 1) * 26 + this.groupKind]
                                : counters[offsets[138] + 494 + this.groupKind]) - alert + 1
                ) + 1);

        // The draw above picks the k-th free slot. With slots 0 and 2 taken and k = 2, slot 3 is
        // chosen. Group kind 2 with slot 0 free takes slot 0.
        if (this.groupKind != 2 || neighborSlot[0] != 0) {
            for (this.slot = 0, sliceA = 0; this.slot < (memory[memory[unitIndex + 4444] + 8627] == 0 ? counters[offsets[138] + (memory[memory[unitIndex + 4444] + 9115] - 1) * 26 + this.groupKind] : counters[offsets[138] + 494 + this.groupKind]); this.slot++) {
                if (neighborSlot[this.slot] == 0) {
                    sliceA++;
                }
                if (memory[unitIndex + 4646] == sliceA) {
                    memory[unitIndex + 4646] = (byte) this.slot;
                    break;
                }
            }

            if (memory[memory[unitIndex + 4444] + 8627] != 0) {
                memory[unitIndex + 4646] = counters[offsets[95] + counters[offsets[96] + this.groupKind] + memory[unitIndex + 4646]];
            }
        } else {
            memory[unitIndex + 4646] = 0;
        }

    }

    private void pickNextState() {
        if (memory[unitIndex + 9601] == 0) {
            // slot / 50 chooses between rows three entries apart in the offsets[184] table.
            this.slot = world.randomInt(16777215, 100);
            memory[unitIndex + 9557] = counters[offsets[184] + (this.slot / 50) * 3 + memory[unitIndex + 9535]];
        } else {
            memory[unitIndex + 9557] = (byte) (memory[unitIndex + 9535] + 37);
        }
        if (world.level == 4 && memory[unitIndex + 9469] == 2) {
            memory[unitIndex + 9469] = 3;
        }
    }

    private void updateBlock() {

        if (memory[countI + 9883] == 0) {

            // State 7 is tested before 6, so a block that has just moved to 7 waits a full reload
            // before it is cleared.
            if (memory[countI + 9833] == 7) {
                memory[countI + 9833] = 0;
                grid[memory[countI + 9783]][memory[countI + 9733]] = 0;
                world.redrawTiles(memory[countI + 9733], memory[countI + 9783], 1, 1);
            }

            if (memory[countI + 9833] == 6) {
                memory[countI + 9833] = 7;
                memory[countI + 9883] = counters[offsets[110] + 7];
                world.redrawTiles(memory[countI + 9733], memory[countI + 9783], 1, 1);
            }

            checkHits();

        }

    }

    private void updateTimers() {

        if (unitCounts[1][14] <= 0 && (counters[offsets[279] + world.level] & 1) != 0) {
            if (world.delayTimer == 0) {
                world.delayTimer = 1;
            }
        } else if (unitCounts[0][11] > 0 && (memory[8506] > 0 || (counters[offsets[279] + world.level] & 2) == 0) || world.delayTimer != 0) {
        } else {
            world.delayTimer = 50;
        }

        if (unitCounts[1][14] <= 4 && unitCounts[1][11] <= 0) {

            switch (world.level) {
                case 2:
                    if (phase < 2) {
                        phase = 2;
                    }
                    break;

                case 5:

                    if (world.delayTimer == 0) {
                        world.delayTimer = 1;
                    } else {
                        if (world.delayTimer == 20) {
                            world.delayTimer = 0;
                            world.endStage();
                        }
                    }
                    break;

                default:
                    break;

            }

        }

    }

    private void runEvents() {

        if ((world.auraKind2 & 1) == 1 && world.level < 2) {

            if (eventIndex < counters[offsets[294] + phase] && !world.attackFlag22) {

                // Trigger kinds 1, 2 and 4 jump bombCount to 120 - d, which leaves d more
                // increments. Kind 0 counts from zero up to d.
                if (bombCount < 120 - counters[offsets[298] + eventIndex]) {

                    switch (counters[offsets[296] + eventIndex]) {
                        case 1:
                            // This loop overwrites the unitIndex field.
                            for (unitIndex = 1; unitIndex <= 30; unitIndex++) {
                                if (!world.flagA && memory[unitIndex + 8505] > 0
                                        && memory[unitIndex + 8749] == counters[offsets[297] + eventIndex]) {
                                    bombCount = (byte) (120 - counters[offsets[298] + eventIndex]);
                                    break;
                                }
                            }
                            // With no match the count resets, so kind 1 waits until such a unit
                            // exists.
                            if (bombCount < 120 - counters[offsets[298] + eventIndex]) {
                                bombCount = 0;
                            }
                            break;
                        case 2:
                            for (unitIndex = 1; unitIndex <= 50; unitIndex++) {
                                if (memory[unitIndex + 1919] > 0 && counters[offsets[41] + memory[unitIndex + 2828]] == counters[offsets[297] + eventIndex]) {
                                    bombCount = (byte) (120 - counters[offsets[298] + eventIndex]);
                                    break;
                                }
                            }
                            break;
                        case 4:
                            if (unitCounts[1][11] == 0 && world.flagD) {
                                bombCount = (byte) (120 - counters[offsets[298] + eventIndex]);
                            }
                            break;
                        default:
                            break;
                    }

                }

                // One increment per 8 focus ticks, so d = 10 after a trigger means 80 ticks.
                if ((world.focusPosition & 7) == 0) {
                    bombCount++;
                }

                if (bombCount >= (counters[offsets[296] + eventIndex] == 0 ? counters[offsets[298] + eventIndex] : 120)) {

                    bombCount = 0;
                    applyPose(0, 0, 3);
                    world.startEvent(counters[offsets[295] + eventIndex]);
                    eventIndex++;

                    if (eventIndex == 11) {
                        bestSlot = world.focusPosition + 500;
                    }

                }

            }

        }

    }

    private void checkHits() {

        // This overwrites the caller's side and unitIndex fields.
        for (side = 0; side < 2; side++) {

            for (unitIndex = side * 50 + 1; unitIndex <= (side + 1) * 50; unitIndex++) {

                // Matches units aimed at the block's cell. State 13 matches any column in the
                // block's row.
                if ((memory[unitIndex + 3232]) == memory[countI + 9783] && ((memory[unitIndex + 3131]) == memory[countI + 9733] || memory[unitIndex + 2828] == 13)) {
                    if (memory[unitIndex + 2828] >= 10 && memory[unitIndex + 2828] <= 16) {

                        if (memory[unitIndex + 4444] >= 0) {

                            memory[unitIndex + 4444] = -1;
                            memory[unitIndex + 808] = 0;

                        }

                        if (memory[unitIndex + 2828] == 16 || memory[unitIndex + 2828] == 12) {

                            if (memory[unitIndex + 3636] > 0) {

                                setWait(unitIndex, counters[offsets[160] + memory[unitIndex + 2828]]);
                                afterHit();

                            }
                        }
                    }
                }

            }
        }
    }

    private void moveOrAttack() {

        // These states wander to a nearby random cell, clamped to the map.
        if (memory[unitIndex + 2828] < 10 || memory[unitIndex + 2828] > 16 || memory[unitIndex + 2828] == 11 || memory[unitIndex + 2828] == 14) {

            tryStep(0, 19, clampIndex(memory[unitIndex + 0] + (-3 + world.randomInt(255, 6)), 0, world.mapWidth - 1),
                    clampIndex(memory[unitIndex + 101] + (-3 + world.randomInt(255, 6)), 0, world.mapHeight - 1));

        } else {

            memory[unitIndex + 3131] = memory[unitIndex + 6262];
            memory[unitIndex + 3232] = memory[unitIndex + 6363];

            if (isWall(grid[memory[unitIndex + 6363]][memory[unitIndex + 6262]])) {
                hitObstacle(1);
                return;
            }

            if (checkBlocked(false)) {
                return;
            }

            if (memory[unitIndex + 3636] > 0) {

                setWait(unitIndex, counters[offsets[160] + memory[unitIndex + 2828]]);
                afterHit();

            } else {
                if (memory[unitIndex + 2828] == 12 || memory[unitIndex + 2828] == 16) {
                    setWait(unitIndex, (byte) 60);
                    memory[unitIndex + 6464] = 12;
                    memory[unitIndex + 4444] = 0;
                }
            }
        }

    }

    int unitIndex;
    byte[] memory;
    byte[][] grid;
    int cellType;
    byte[] neighborSlot;
    int side;
    int slot;
    int isT;
    int countH;
    int sliceA;
    byte[][][] routes;
    int parity;
    int bestSlot;

}
