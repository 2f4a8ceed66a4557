/**
 * Runs one unit's turn per processTurn call, reading and writing per-unit fields kept in the flat
 * unitData array at a fixed base plus the unit index. Behaviour comes from tables inside lookup,
 * each found through tableOffsets. A turn first advances the unit's timers. When the state timer
 * reaches the state's duration from context.objStats, the unit either concludes a reserved move,
 * tries to take a place in its group, or flags a pending move; evaluateMove2 then decides whether
 * applyStep picks a new state. Methods share scratch fields such as selectedUnit, cursor4, kind,
 * index2 and kind2, so call order matters. boardGrid and each unit's position fields are always
 * changed together.
 */
public final class UnitAi {
    GameCanvas context;
    byte[] unitData;                    // per-unit fields, addressed as unitData[fieldBase + unit]
    byte[][][] cellFlags;
    short[][] counters;
    byte[] lookup;                      // all lookup tables concatenated
    short[] tableOffsets;               // start of each table inside lookup
    short[] rowOffsets;                 // field bases inside unitData
    short[] alertFlags;
    byte[][] boardGrid;                 // [y][x]: id of the unit standing on a cell, 0 when empty
    byte[] neighbors;
    byte[] colors;
    byte[] levels;
    byte[] flags;
    byte[] pieceKinds;
    byte[][][] influenceMaps;
    byte chestLimit;
    byte chestYes;
    boolean[] visited;
    int availableUnitsGen;
    byte lastKey;                       // result of the last cell evaluation
    int availableUnits;
    byte chestNo;
    int rangeUnits;
    int sideCount;
    short[] limits;
    int currentSide;
    int selectedUnit;                   // the unit being processed
    int counter2;                       // 1 when the unit faces a diagonal direction
    int cursor4;                        // random roll 0..99, also used to walk unit chains
    int index2;
    int kind2;                          // path cost to the current target
    /**
     * Upper bound for a packed cost divided by 10; costs whose quotient exceeds it stop the unit
     * from moving on.
     */
    int limit;
    int typeCount;
    int delay;
    int typeCount2;
    int unitCount2;
    int kind;
    /**
     * Set by processTurn or evaluateMove2 and read at the end of evaluateMove2, where true makes
     * applyStep choose the next state.
     */
    boolean pendingMove;
    byte mode2;
    int choice;
    int index;
    int boost;
    /**
     * Scratch byte that switchUnit uses to exchange the two units' coordinates.
     */
    byte swapByte;
    byte attackFlag;                    // unit that was active before a swap
    /**
     * Computed in computeOffsets as speed (field 1010) minus slowdown (field 7777); it indexes the
     * rows of the step-animation tables together with counter2.
     */
    int speedIndex;

    /**
     * Any exception raised while handling the selected unit ends its turn with no further effect.
     */
    private void processTurn() {
        try {
        pendingMove = false;
        stepTimers();
        // Field 3030 counts ticks in the current state and objStats[4] gives each state's
        // duration. The state byte is read with & 0xff so that states 128..255 stay positive
        // indices.
        if (unitData[3030 + selectedUnit] >= context.objStats[4][unitData[2929 + selectedUnit] & 0xff]) {
            unitData[3030 + selectedUnit] = 0;
            // Group slot values below -1 are clamped to -1, the "no slot" marker that finishMove2
            // also writes.
            if (unitData[4646 + selectedUnit] < -1) unitData[4646 + selectedUnit] = -1;
            // States 0..7 skip the group and interaction logic and go directly to evaluateMove2.
            if ((unitData[2929 + selectedUnit] & 0xff) > 7) {
                if (checkIdle()) return;
                // A kind whose table 39 entry is 2 and whose field 1313 is -3 ends its move here
                // without setting pendingMove.
                if (lookup[tableOffsets[39] + unitData[2828 + selectedUnit]] == 2 && unitData[1313 + selectedUnit] == -3) {
                    if (unitData[2828 + selectedUnit] == 59 && unitData[4646 + selectedUnit] == 0 && lookup[tableOffsets[138] + 156 + unitData[8749 + unitData[4444 + selectedUnit]]] >= 0)
                        context.processChain(unitData[4444 + selectedUnit], false);
                    finishMove2();
                    return;
                }
                if (tryInteract()) return;
                pendingMove = true;
            }
        }
        // Reached on every call, including ticks where the state timer has not expired, so the
        // step counter can still trigger a decision.
        evaluateMove2();
        return;
        } catch (Exception e) {
            // a failure while processing one unit is ignored
            return;
        }
    }

    private void stepTimers() {
        unitData[3030 + selectedUnit]++;
        // The high nibble of field 1111 counts steps and the low nibble counts sub-steps, so
        // adding 16 adds one step. States whose table 171 entry is -2 do not count steps.
        if (lookup[tableOffsets[171] + (unitData[2929 + selectedUnit] & 0xff)] != -2) unitData[1111 + selectedUnit] += 16;
        // For kinds 0..4 whose group field (row chosen through table 26) is positive, the hit
        // lands on the tick given by objStats[5]. It strikes the cell one step ahead: table 1
        // holds dx at [dir] and dy at [8 + dir].
        if (unitData[2828 + selectedUnit] <= 4 && unitData[rowOffsets[lookup[tableOffsets[26] + unitData[2828 + selectedUnit]]] + unitData[4444 + selectedUnit]] > 0
                && context.objStats[5][unitData[2929 + selectedUnit] & 0xff] == unitData[3030 + selectedUnit]) {
            attackCell(unitData[0 + selectedUnit] + lookup[tableOffsets[1] + unitData[606 + selectedUnit]], unitData[101 + selectedUnit] + lookup[tableOffsets[1] + 8 + unitData[606 + selectedUnit]], currentSide,
                    lookup[tableOffsets[124] + unitData[1717 + selectedUnit]] + lookup[tableOffsets[102] + unitData[6565 + selectedUnit]]);
        }
        // States 35 and 36 strike the reserved tile on their last tick, with strength 1616 / 3
        // plus a table 102 bonus; for example 1616 = 9 gives 3 plus that bonus.
        if (unitData[3030 + selectedUnit] == context.objStats[4][unitData[2929 + selectedUnit] & 0xff] && unitData[2929 + selectedUnit] >= 35 && unitData[2929 + selectedUnit] <= 36) {
            attackCell(unitData[3131 + selectedUnit], unitData[3232 + selectedUnit], currentSide, unitData[1616 + selectedUnit] / 3 + lookup[tableOffsets[102] + unitData[6565 + selectedUnit]]);
        }
        // State 22 applies attributes once, on its tenth tick; kind 26 skips the counter increase
        // but still runs applyAttributes.
        if (unitData[2929 + selectedUnit] == 22 && unitData[3030 + selectedUnit] == 10 && unitData[2828 + selectedUnit] <= 26) {
            if (unitData[2828 + selectedUnit] < 26) counters[currentSide][23] += unitData[3636 + selectedUnit];
            applyAttributes();
        }
    }

    private boolean checkIdle() {
        // Resets the slowdown in field 7777 (subtracted from speed in computeOffsets) when the
        // packed cost is within limit. The method returns false on every path.
        if (kind2 / 10 <= limit) {
            if (unitData[6161 + selectedUnit] == 1) unitData[6161 + selectedUnit] = 0;
            unitData[7777 + selectedUnit] = 0;
        }
        return false;
    }

    /** Concludes a completed move: the unit leaves its group and takes the reserved tile. */
    private void finishMove2() {
        // Field 8932 counts members of the group; tryInteract increments it when a unit joins.
        unitData[8932 + (unitData[4444 + selectedUnit])]--;
        // unlink this unit from the group's chain
        if (unitData[8993 + unitData[4444 + selectedUnit]] == selectedUnit) {
            // Field 8993 is the head of the group's member chain and field 4545 is each unit's
            // next link. A head unit is removed by moving the head to its successor.
            unitData[8993 + unitData[4444 + selectedUnit]] = unitData[4545 + selectedUnit];
        } else {
            // cursor4 walks the chain to this unit's predecessor and relinks around it; the walk
            // also stops at link 0.
            cursor4 = unitData[8993 + unitData[4444 + selectedUnit]];
            while (unitData[4545 + cursor4] != selectedUnit && cursor4 != 0) cursor4 = unitData[4545 + cursor4];
            unitData[4545 + cursor4] = unitData[4545 + selectedUnit];
        }
        unitData[4646 + selectedUnit] = -1;
        unitData[4545 + selectedUnit] = 0;
        unlinkUnit(unitData[4444 + selectedUnit]);
        // Searches from the group's cell shifted by the table 24 and 25 offsets for the group type
        // held in field 8749.
        searchMoves(1, 127, unitData[8383 + unitData[4444 + selectedUnit]] + lookup[tableOffsets[24] + unitData[8749 + unitData[4444 + selectedUnit]]], unitData[8444 + unitData[4444 + selectedUnit]] + lookup[tableOffsets[25] + unitData[8749 + unitData[4444 + selectedUnit]]]);
        unitData[0 + selectedUnit] = unitData[3131 + selectedUnit];       // take the reserved tile
        unitData[101 + selectedUnit] = unitData[3232 + selectedUnit];
        unitData[202 + selectedUnit] = 0;  // sub-tile offset
        unitData[303 + selectedUnit] = 0;
        // The facing is taken from table 111 for the group type, not kept from the walk.
        unitData[606 + selectedUnit] = lookup[tableOffsets[111] + unitData[8749 + unitData[4444 + selectedUnit]]];
        boardGrid[unitData[101 + selectedUnit]][unitData[0 + selectedUnit]] = (byte) selectedUnit;
        unitData[1313 + selectedUnit] = 0;
        unitData[1818 + selectedUnit] -= 2;
        if (unitData[2828 + selectedUnit] == 59) {
            unitData[6464 + selectedUnit] = 69; unitData[6262 + selectedUnit] = unitData[0 + selectedUnit]; unitData[6363 + selectedUnit] = unitData[101 + selectedUnit]; }
        updateSprite();
        // Clears the sub-step nibble and keeps the step count.
        unitData[1111 + selectedUnit] &= 240;
        unitData[5050 + selectedUnit] = unitData[1010 + selectedUnit];
        context.refresh(selectedUnit);
        if (lookup[tableOffsets[160] + unitData[2828 + selectedUnit]] == 69) {
            // If no rally applies, the unit searches toward a point near itself, shifted by random
            // amounts and clamped to the map bounds.
            if (!tryRally()) {
                searchMoves(1, 21,
                        clamp(unitData[0 + selectedUnit] - 3 + (context.randomInt(255, 6)), 0, context.mapWidth2-1),
                        clamp(unitData[101 + selectedUnit] - 3 + (context.randomInt(255, 6)), 0, context.mapHeight2-1));
                chooseIdleAction();
            }
            resetUnit();
            // kind2 is recomputed from the new tile, so later checks against limit use the fresh
            // cost.
            kind2 = movementCost(unitData[0 + selectedUnit], unitData[101 + selectedUnit], 0);
            return;
        }
        if (unitData[6161 + selectedUnit] < 2) decideMove();
    }

    private boolean tryInteract() {
        // Interaction needs all of these: kind table 39 value 1, a remembered direction in field
        // 4040 above 0, a state of 8 or more, and the unit standing on its reserved tile.
        if (lookup[tableOffsets[39] + unitData[2828 + selectedUnit]] == 1 && (unitData[4040 + selectedUnit]) > 0 && (unitData[2929 + selectedUnit] & 0xFF) >= 8
                && unitData[3131 + selectedUnit] == unitData[0 + selectedUnit] && unitData[3232 + selectedUnit] == unitData[101 + selectedUnit]) {
            if (isReachable(unitData[4444 + selectedUnit])) {
                unitData[2929 + selectedUnit] = unitState(selectedUnit);
                // The member count is not increased for the unit recorded in the group's field
                // 8810.
                if (unitData[8810 + unitData[4444 + selectedUnit]] != selectedUnit) unitData[8932 + unitData[4444 + selectedUnit]]++;
                unitData[606 + selectedUnit] = unitData[4040 + selectedUnit]; // face the remembered direction
                unitData[1313 + selectedUnit] = -1;
                // A value of -100 marks the remembered direction as used, so this branch cannot
                // fire again until field 4040 becomes positive.
                unitData[4040 + selectedUnit] = -100;
                unitData[1111 + selectedUnit] &= 240;
                unitData[4848 + selectedUnit] = 0;
            } else if (lookup[tableOffsets[41] + unitData[2828 + selectedUnit]] == 0 && unitData[2828 + selectedUnit] != 69 && unitData[8749 + unitData[4444 + selectedUnit]] != 11) {
                if (findTarget(unitData[8749 + unitData[4444 + selectedUnit]])) startOrder(1);
            } else if (lookup[tableOffsets[41] + unitData[2828 + selectedUnit]] == 0 || (lookup[tableOffsets[41] + unitData[2828 + selectedUnit]] >= 13 && lookup[tableOffsets[41] + unitData[2828 + selectedUnit]] <= 15)) {
            } else chooseIdleAction();
            // Returns true whenever the interaction conditions held, so processTurn returns before
            // setting pendingMove.
            return true;
        } else {
            // States 0..7 count as handled.
            if ((unitData[2929 + selectedUnit] & 0xFF) <= 7) return true;
            return false;
        }
    }

    /* ---- the unit's turn decision: whether it moves on, holds, or heads for a new target ---- */
    private void evaluateMove2() {
        // For states whose table 171 entry is not -2, a decision is due once the step count
        // reaches the kind's table 37 threshold; for example 1111 = 0x35 gives 3 steps, which
        // meets a threshold of 3. States with -2 decide only when pendingMove is set.
        if (lookup[tableOffsets[171] + (unitData[2929 + selectedUnit] & 0xFF)] != -2 && ((unitData[1111 + selectedUnit] & 0xFF) >> 4) >= lookup[tableOffsets[37] + unitData[2828 + selectedUnit]]
                || lookup[tableOffsets[171] + (unitData[2929 + selectedUnit] & 0xFF)] == -2 && pendingMove) {
            unitData[1111 + selectedUnit] &= 15;
            // Kind 84 with field 3939 in 28..49 maps to skill index 0..21.
            if (unitData[2828 + selectedUnit] == 84 && unitData[3939 + selectedUnit] >= 28 && unitData[3939 + selectedUnit] <= 49 && canUseSkill(unitData[3939 + selectedUnit] - 28, selectedUnit)) unitData[404 + selectedUnit] = 100;
            // Because of short-circuit evaluation, executeTurn runs only for units that have a
            // group (field 4444 >= 0) and whose cost is within limit.
            if (unitData[4444 + selectedUnit] >= 0 && kind2 / 10 <= limit && executeTurn() && (unitData[2828 + selectedUnit] != 69 || unitData[6161 + selectedUnit] < 2)) {
                if (unitData[3131 + selectedUnit] == unitData[0 + selectedUnit] && unitData[3232 + selectedUnit] == unitData[101 + selectedUnit]) {
                    // On its reserved tile, the unit stops if boardGrid shows another occupant
                    // there.
                    if (boardGrid[unitData[101 + selectedUnit]][unitData[0 + selectedUnit]] != selectedUnit) return;
                } else {
                    // assignCombatTargets may return a different unit, and the rest of this turn
                    // then works on that unit.
                    if (unitData[2828 + selectedUnit] == 58) selectedUnit = assignCombatTargets(selectedUnit);
                    kind2 = movementCost(unitData[0 + selectedUnit], unitData[101 + selectedUnit], 0);
                    resetUnit();
                    // A positive field 808 ends the turn before any new state is chosen.
                    if (unitData[808 + selectedUnit] > 0) return;
                }
                pendingMove = true;
            }
        }
        if (pendingMove) applyStep(kind2);
    }

    /* ---- movement execution ---- */
    private void applyStep(int duration) {
        // refreshTarget returns false on every path, but it must run first because it sets the
        // roll in cursor4.
        if (refreshTarget()) return;
        if (unitData[2828 + selectedUnit] == 69 && unitData[202 + selectedUnit] == 0 && unitData[303 + selectedUnit] == 0) {
            if (cursor4 < 3) {  // turn to a neighbouring direction
                // Rolls 0..2 turn the unit by -1, 0 or +1 direction; for example direction 0 with
                // roll 0 gives (0 + 7) & 7 = 7.
                unitData[606 + selectedUnit] = (byte) ((unitData[606 + selectedUnit] + (cursor4 % 3) + 7) & 7);
            } else if (cursor4 < 4 && duration == 0) rollIdle();
        } else if (unitData[2828 + selectedUnit] == 84 && unitData[3939 + selectedUnit] == 69 && cursor4 < 1) {
            setTile(selectedUnit, (byte) 69);
        }
        // choose the next animation state
        if (unitData[2828 + selectedUnit] > 9 && unitData[2828 + selectedUnit] != 92 && unitData[2828 + selectedUnit] != 93 && unitData[2828 + selectedUnit] != 106 || duration / 10 > limit) {
            if (selectNextState(duration)) return;
        } else {
            kind = unitData[6565 + selectedUnit];
            // When table 18 gives 0 for the kind, the pick ranges over 4 entries; otherwise a
            // single entry is used.
            index2 = context.randomInt(16777215, (lookup[tableOffsets[18] + kind] == 0 ? 4 : 1));
            unitData[2929 + selectedUnit] = lookup[tableOffsets[161] + lookup[tableOffsets[163] + kind] + index2];
        }
        // kind comes from either branch above; kind 105 never overrides the facing.
        if (lookup[tableOffsets[38] + kind] != 0 && kind != 105) unitData[606 + selectedUnit] = (byte) (duration % 10);
        // States 39, 104 and 105 set field 3333 to 11; updateAlignment leaves that field alone
        // while the unit is in one of these states.
        if (unitData[2929 + selectedUnit] == 39 || unitData[2929 + selectedUnit] == 104 || unitData[2929 + selectedUnit] == 105) unitData[3333 + selectedUnit] = 11;
    }

    private boolean refreshTarget() {
        // A unit holding a group slot with field 1313 at -2 reports to the context.
        if (unitData[4646 + selectedUnit] >= 0 && unitData[1313 + selectedUnit] == -2) {
            context.onTargetReached(unitData[4444 + selectedUnit]);
            // If the table 42 category for the target kind in field 6464 differs from the unit's
            // own positive category, the target is reset from table 29.
            if (lookup[tableOffsets[42] + lookup[tableOffsets[41] + unitData[6464 + selectedUnit]]] != lookup[tableOffsets[42] + lookup[tableOffsets[41] + unitData[2828 + selectedUnit]]] && lookup[tableOffsets[42] + lookup[tableOffsets[41] + unitData[2828 + selectedUnit]]] > 0)
                 unitData[6464 + selectedUnit] = lookup[tableOffsets[29] + unitData[2828 + selectedUnit]];
        }
        // roll 0..99 used by the following state choice
        cursor4 = context.randomInt(16777215, 100);
        return false;
    }

    /* ---- picks the next state from the unit kind's weighted state list ---- */
    private boolean selectNextState(int duration) {
        // A unit with a group, a cost within limit and (where table 39 requires it) a slot uses
        // its own kind's list. Kind 105 always does. Otherwise it falls back to list 69 when field
        // 1414 is at least 12, or list 17.
        if (unitData[4444 + selectedUnit] >= 0 && duration / 10 <= limit && (lookup[tableOffsets[39] + unitData[2828 + selectedUnit]] != 1 || unitData[4646 + selectedUnit] >= 0) || unitData[2828 + selectedUnit] == 105) {
            unitData[4848 + selectedUnit] = 0;
            kind = unitData[2828 + selectedUnit];
        } else if (unitData[1414 + selectedUnit] >= 12) {
            kind = 69;
        } else {
            kind = 17;
        }
        // Kind 13 faces direction 0 when the cell to its right holds a value in -110..-61, and
        // faces 4 otherwise.
        if (kind == 13) unitData[606 + selectedUnit] = (byte) ((boardGrid[unitData[101 + selectedUnit]][unitData[0 + selectedUnit] + 1] <= -61 && boardGrid[unitData[101 + selectedUnit]][unitData[0 + selectedUnit] + 1] >= -110) ? 0 : 4);
        if (kind == 72) index2 = lookup[tableOffsets[158] + lookup[tableOffsets[77] + unitData[6565 + selectedUnit]]];
        else if (kind == 69 || kind == 60 || kind == 87) {
            if (unitData[3535 + selectedUnit] == 0 && unitData[6565 + selectedUnit] != 1) index2 = 0;
            else index2 = (kind == 60) ? 1 : 2;
        } else if (kind == 105) index2 = unitData[1313 + selectedUnit];
        else if (kind != 84) index2 = 0;
        else index2 = lookup[tableOffsets[167] + unitData[1313 + selectedUnit]];
        // Table 166 gives where each kind's list starts, and the next entry gives where it ends,
        // so index2 becomes an absolute position.
        index2 += lookup[tableOffsets[166] + kind] & 255;
        for (; index2 < (lookup[tableOffsets[166] + kind + 1] & 255); ++index2)
        {
            // The weights are cumulative, so the first entry whose weight exceeds the roll wins;
            // with weights 30, 70, 100 and roll 45, the second entry is chosen.
            if (lookup[tableOffsets[165] + index2] <= cursor4) continue;  // weight below the roll
            unitData[2929 + selectedUnit] = lookup[tableOffsets[164] + index2];
            if (unitData[4646 + selectedUnit] >= 0 && !(unitData[8749 + unitData[4444 + selectedUnit]] == 2 && unitData[1313 + selectedUnit] > 0))
                unitData[1313 + selectedUnit] = (unitData[2828 + selectedUnit] != lookup[tableOffsets[58] + lookup[tableOffsets[174] + unitData[8749 + unitData[4444 + selectedUnit]]] + unitData[4646 + selectedUnit]] && unitData[4646 + selectedUnit] <= 0) ? (byte) 50 : (byte) (index2 - (lookup[tableOffsets[166] + kind] & 255));
            return false;
        }
        // When no weight exceeds the roll, the state stays unchanged.
        return false;
    }

    /* ---- whether the group still has a free place for this unit ---- */
    private boolean isReachable(int roileId) {
        if (isPlaceable(roileId)) {
            // Capacity comes from table 138, whose rows of 26 are selected by field 9115 minus 1
            // and indexed by group type.
            mode2 = lookup[tableOffsets[138] + ((unitData[9115 + roileId]-1)*26) + unitData[8749 + roileId]];
            // One place is taken away when the group's recorded unit is another unit that either
            // stands on its own cell or belongs to a different group.
            if (lookup[tableOffsets[138] + 156 + unitData[8749 + roileId]] > -1 && unitData[8810 + roileId] > 0 && unitData[8810 + roileId] != selectedUnit && (boardGrid[unitData[101 + unitData[8810 + roileId]]][unitData[0 + unitData[8810 + roileId]]] == unitData[8810 + roileId] || unitData[4444 + unitData[8810 + roileId]] != roileId)) mode2--;
            // There is room only while capacity exceeds the member count; for example capacity 3
            // with 2 members gives true.
            return mode2 > unitData[8932 + roileId];
        } else {
            chooseIdleAction();
            return false;
        }
    }

    /* ---- whether the group's cell suits this unit's kind ---- */
    private boolean isPlaceable(int roileId) {
        // A group whose field 8505 is 0 or less never accepts the unit, and evaluateTarget is then
        // skipped.
        if (unitData[8505 + roileId] <= 0) return false;
        evaluateTarget(unitData[8383 + roileId], unitData[8444 + roileId], true);
        // evaluateTarget leaves its result in lastKey, which is compared by table 41 category with
        // the unit's kind.
        return lookup[tableOffsets[41] + lastKey] == lookup[tableOffsets[41] + unitData[2828 + selectedUnit]];
    }

    /* ---- initialises the unit's stats and sorts its ranked slots ---- */
    final void buildRanking() {
        unitData[2222 + selectedUnit] = lookup[tableOffsets[41] + unitData[6464 + selectedUnit]];
        unitData[2424 + selectedUnit] = unitData[2323 + selectedUnit] = 5;
        // Set to 1 when field 1616 exceeds field 1717, and 0 otherwise.
        unitData[2525 + selectedUnit] = (byte) (unitData[1616 + selectedUnit] > unitData[1717 + selectedUnit] ? 1 : 0);
        unitData[2626 + selectedUnit] = 1;
        // The lower bound grows with field 1616; for example 1616 = 4 gives a lower bound of 5.
        unitData[1818 + selectedUnit] = (byte) clamp(unitData[1818 + selectedUnit], 3 + unitData[1616 + selectedUnit] / 2, 7);
        unitData[4949 + selectedUnit] = (byte) clamp(unitData[4949 + selectedUnit], unitData[1818 + selectedUnit] + 1, 9);
        // Each candidate 2..4 is compared with ranked slots 23 and 24 and is inserted before the
        // first slot whose score is lower.
        for (choice = 2; choice < 5; ++choice) { // insert each candidate into the ranked slots
            for (index = 23; index <= 24; ++index) {
                if (unitData[rowOffsets[lookup[tableOffsets[107] + unitData[rowOffsets[index] + selectedUnit]]] + selectedUnit] < unitData[rowOffsets[lookup[tableOffsets[107] + choice]] + selectedUnit]) {
                    // A candidate whose table 108 value equals the unit's category is not
                    // inserted; categories 1..7 are compared as 7. The loop breaks either way, so
                    // a candidate is examined at one slot at most.
                    if (lookup[tableOffsets[108] + choice] != (unitData[2222 + selectedUnit] < 8 && unitData[2222 + selectedUnit] > 0 ? (byte) 7 : unitData[2222 + selectedUnit])) {
                        // Shifts lower slots down one place to open slot index; whatever was in
                        // slot 24 is dropped.
                        for (boost = 24; boost > index; --boost) unitData[rowOffsets[boost] + selectedUnit] = unitData[rowOffsets[boost - 1] + selectedUnit];
                        unitData[rowOffsets[index] + selectedUnit] = (byte) choice;
                    }
                    break;
                }
            }
        }
        // Slot values above 4 become -1 (empty); all others are replaced by their table 108 value.
        for (index = 23; index <= 26; ++index) { // map ranked slots to their table values
            if (unitData[rowOffsets[index] + selectedUnit] > 4) unitData[rowOffsets[index] + selectedUnit] = -1;
            else unitData[rowOffsets[index] + selectedUnit] = lookup[tableOffsets[108] + unitData[rowOffsets[index] + selectedUnit]];
        }
    }

    /* ---- counts down the idle delay and may pick a new idle action ---- */
    private void updateAlignment() {
        // Units in states 39, 104 and 105 keep the value 11 that applyStep placed in field 3333.
        if (unitData[2929 + selectedUnit] == 39 || unitData[2929 + selectedUnit] == 104 || unitData[2929 + selectedUnit] == 105) return;
        // A value of 0 or more restarts the countdown at a random value from -5 down to -8. Each
        // later call adds 1 until the value reaches -1; for example -8 needs 7 calls.
        if (unitData[3333 + selectedUnit] >= 0) unitData[3333 + selectedUnit] = (byte) (-5 - (context.randomInt(255, 4)));
        else if (unitData[3333 + selectedUnit] < -1) unitData[3333 + selectedUnit]++;
        if (unitData[3333 + selectedUnit] < -1 || unitData[2828 + selectedUnit] <= 9) return;
        choice = context.randomInt(16777215, 22);
        // Table 56 holds four rows of 11: the field to test, its minimum, its maximum and a
        // percent chance. Only picks below 11 can be accepted, and an accepted pick becomes the
        // idle action.
        if (choice < 11 && unitData[rowOffsets[lookup[tableOffsets[56] + choice]] + selectedUnit] >= lookup[tableOffsets[56] + 11 + choice] && unitData[rowOffsets[lookup[tableOffsets[56] + choice]] + selectedUnit] <= lookup[tableOffsets[56] + 22 + choice] && (context.randomInt(16777215, 100)) < lookup[tableOffsets[56] + 33 + choice]) unitData[3333 + selectedUnit] = (byte) choice;
    }

    private void updateMode() {
        // Kinds with a table 40 entry force that mode; the progress in field 3636 resets only when
        // the mode changes.
        if (lookup[tableOffsets[40] + unitData[2828 + selectedUnit]] != -1) {
            if (unitData[3535 + selectedUnit] != lookup[tableOffsets[40] + unitData[2828 + selectedUnit]]) {
                unitData[3636 + selectedUnit] = 0;
                unitData[3535 + selectedUnit] = lookup[tableOffsets[40] + unitData[2828 + selectedUnit]];
            }
            return;
        }
        // Without a forced mode, the mode clears once its progress in field 3636 is 0.
        if (unitData[3636 + selectedUnit] == 0) unitData[3535 + selectedUnit] = 0;
    }

    /* ---- swaps the positions of the active unit and the given one ---- */
    private void switchUnit(byte roile) {
        // The active unit is kept in attackFlag so that selectedUnit can point at the other unit
        // during advance and be restored afterwards.
        attackFlag = (byte) selectedUnit;
        selectedUnit = roile;
        unitData[808 + selectedUnit] = 0;
        swapByte = unitData[0 + selectedUnit];
        unitData[0 + selectedUnit] = unitData[0 + attackFlag];
        unitData[0 + attackFlag] = swapByte;
        swapByte = unitData[101 + selectedUnit];
        unitData[101 + selectedUnit] = unitData[101 + attackFlag];
        unitData[101 + attackFlag] = swapByte;
        // After the exchange, attackFlag holds the other unit's old cell. If that cell was the
        // other unit's target, the target and reservation move to its new cell.
        if (unitData[6262 + selectedUnit] == unitData[0 + attackFlag] && unitData[6363 + selectedUnit] == unitData[101 + attackFlag]) {
            unitData[6262 + selectedUnit] = unitData[0 + selectedUnit];
            unitData[6363 + selectedUnit] = unitData[101 + selectedUnit];
            unitData[3131 + selectedUnit] = unitData[0 + selectedUnit];
            unitData[3232 + selectedUnit] = unitData[101 + selectedUnit];
        }
        boardGrid[unitData[101 + attackFlag]][unitData[0 + attackFlag]] = attackFlag;
        boardGrid[unitData[101 + selectedUnit]][unitData[0 + selectedUnit]] = (byte) selectedUnit;
        // Opposite facing is (d + 4) & 7; for example 6 becomes 2.
        unitData[606 + selectedUnit] = (byte) ((unitData[606 + attackFlag] + 4) & 7);  // face the opposite direction
        unitData[1111 + selectedUnit] &= 240;
        // A value of 120 marks a swap, which makes advance skip the midpoint tile change and shift
        // the drawing offset instead.
        unitData[4848 + selectedUnit] = unitData[4848 + attackFlag] = 120;
        unitData[2929 + selectedUnit] = unitState(selectedUnit);
        // advance runs on the other unit while selectedUnit points at it.
        advance();
        if (selectedUnit > attackFlag) unitData[1111 + selectedUnit] &= 240;
        delay = 1;
        selectedUnit = attackFlag;
    }

    /* ---- advances the unit one animation step and moves it to the next tile halfway through ---- */
    private void advance() {
        computeOffsets();
        // The move to the next tile happens at the midpoint sub-step, (frames + 1) / 2; for
        // example 7 frames give sub-step 4.
        if ((unitData[1111 + selectedUnit] & 15) == (lookup[tableOffsets[15] + counter2 * 9 + speedIndex] + 1) / 2 && unitData[4848 + selectedUnit] != 120) {
            boardGrid[unitData[101 + selectedUnit]][unitData[0 + selectedUnit]] = 0;
            // A link value of -111 or less is left on the vacated cell and then cleared.
            if (unitData[4545 + selectedUnit] <= -111) {
                boardGrid[unitData[101 + selectedUnit]][unitData[0 + selectedUnit]] = unitData[4545 + selectedUnit];
                unitData[4545 + selectedUnit] = 0;
            }
            if (unitData[4545 + selectedUnit] >= 111) {
                unitData[4545 + selectedUnit] *= -1;
                unitData[1313 + selectedUnit] = 0;
            }
            // Arrival returns before the unit is placed on a new cell; the cell cleared above
            // stays empty until completeArrival places it.
            if (unitData[1313 + selectedUnit] == -1) { completeArrival(); return; }
            unitData[0 + selectedUnit] += lookup[tableOffsets[1] + 0 + unitData[606 + selectedUnit]];
            unitData[101 + selectedUnit] += lookup[tableOffsets[1] + 8 + unitData[606 + selectedUnit]];
            boardGrid[unitData[101 + selectedUnit]][unitData[0 + selectedUnit]] = (byte) selectedUnit;
        }
        if (unitData[4848 + selectedUnit] == 120) {
            // Before the midpoint, a swap subtracts one full tile step, 22 horizontally and 16
            // vertically, which are the same amounts computeOffsets adds back.
            if ((unitData[1111 + selectedUnit] & 15) < (lookup[tableOffsets[15] + counter2 * 9 + speedIndex] + 1) / 2) {
                unitData[202 + selectedUnit] -= lookup[tableOffsets[1] + 0 + unitData[606 + selectedUnit]] * 22;
                unitData[303 + selectedUnit] -= lookup[tableOffsets[1] + 8 + unitData[606 + selectedUnit]] * 16;
            }
            unitData[202 + selectedUnit] += lookup[tableOffsets[9 + counter2] + lookup[tableOffsets[12 + counter2 * 2] + speedIndex] + (unitData[1111 + selectedUnit] & 15)] * lookup[tableOffsets[2] + 0 + unitData[606 + selectedUnit]];
            unitData[303 + selectedUnit] += lookup[tableOffsets[11 + counter2 * 2] + lookup[tableOffsets[12 + counter2 * 2] + speedIndex] + (unitData[1111 + selectedUnit] & 15)] * lookup[tableOffsets[2] + 8 + unitData[606 + selectedUnit]];
        }
    }

    private void computeOffsets() {
        // Odd directions are diagonal and select the second set of tables.
        counter2 = unitData[606 + selectedUnit] & 1;
        speedIndex = unitData[1010 + selectedUnit] - unitData[7777 + selectedUnit];
        // Advances the sub-step nibble; a carry past 15 would increase the step count.
        unitData[1111 + selectedUnit]++;
        // The index is (frames + sub-step * dx) % frames. With 8 frames and sub-step 3, dx = -1
        // gives 5, dx = 1 gives 3, and dx = 0 gives 0.
        unitData[202 + selectedUnit] = lookup[tableOffsets[5 + counter2] + lookup[tableOffsets[12 + counter2 * 2] + speedIndex] + (lookup[tableOffsets[15] + counter2 * 9 + speedIndex] + (unitData[1111 + selectedUnit] & 15) * lookup[tableOffsets[1] + 0 + unitData[606 + selectedUnit]]) % lookup[tableOffsets[15] + counter2 * 9 + speedIndex]];
        unitData[303 + selectedUnit] = lookup[tableOffsets[7 + counter2] + lookup[tableOffsets[12 + counter2 * 2] + speedIndex] + (lookup[tableOffsets[15] + counter2 * 9 + speedIndex] + (unitData[1111 + selectedUnit] & 15) * lookup[tableOffsets[1] + 8 + unitData[606 + selectedUnit]]) % lookup[tableOffsets[15] + counter2 * 9 + speedIndex]];
        // A swap ends (field 4848 becomes 1) once both offsets return to zero.
        if (unitData[202 + selectedUnit] == 0 && unitData[303 + selectedUnit] == 0 && unitData[4848 + selectedUnit] == 120) unitData[4848 + selectedUnit] = 1;
        if ((unitData[1111 + selectedUnit] & 15) == (lookup[tableOffsets[15] + counter2 * 9 + speedIndex] + 1) / 2) {
            // With an even frame count, negative directions gain a full tile at the midpoint,
            // matching the tile change made in advance at that sub-step.
            if ((lookup[tableOffsets[15] + counter2 * 9 + speedIndex] & 1) == 0 && lookup[tableOffsets[1] + 0 + unitData[606 + selectedUnit]] < 0) unitData[202 + selectedUnit] += 22;
            if ((lookup[tableOffsets[15] + counter2 * 9 + speedIndex] & 1) == 0 && lookup[tableOffsets[1] + 8 + unitData[606 + selectedUnit]] < 0) unitData[303 + selectedUnit] += 16;
        }
    }
}
