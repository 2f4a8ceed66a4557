/**
 * State lives in flat byte arrays. A unit's fields sit at memory[unit + k * 101], and cellGrid
 * indexing shows memory[unit] is the column and memory[unit + 101] is the row. Side 0 owns units
 * 1..50 and side 1 owns units 51..100.
 */
public final class GameLogic {
    GameCanvas world;
    byte[] memory;
    short[] offsets;
    byte[] lookup;
    short[] offsetTable;
    short[][] counters;

    int unitIndex;
    int cellType;
    byte mode;
    byte[] ids;

    byte[][] cellGrid;
    byte[][] activeSlots;
    byte[][] progressSlots;
    byte[][] pairSlots;
    short[] cooldown;

    int actionType2;
    int moveDistance;
    int side;
    int currentUnit;
    int slot;
    int unitCount;
    int sideFlags;
    int loopIndex;
    int actionIndex;
    int damage;
    int targetSlot;
    int countG;
    int partnerUnit;
    int buildSite;
    boolean accepted;
    byte pendingX;
    byte pendingY;
    byte statusByte;

    private boolean evaluateMove(int targetX, int targetY, int distMode, int weaponId, int attackRange, int targetHp, int basePower, int maxRange)
    {
        actionType2 = lookup[offsets[78] + 14 + weaponId];

        int dist;
        if (weaponId == 0){
            dist = 10;
        }
        else if (weaponId == 2){
            dist = 0;
        }
        else{
            // The distance table is 25 entries wide and centred on entry 12, so the index is (dy +
            // 12) * 25 + 12 + dx with dx and dy each within -12..12. For example, dx = 3 and dy =
            // -2 give 10 * 25 + 15 = 265. Larger offsets would read from a neighbouring row.
            dist = lookup[offsets[53] + (memory[attackRange + offsetTable[actionType2 + 1]] + 12 - targetY) * 25 + 12 + memory[attackRange + offsetTable[actionType2]] - targetX] / 10;
        }
        moveDistance = dist;

        int newTargetX = targetX;
        int newTargetY = targetY;
        if (moveDistance <= maxRange && moveDistance > 0){
            newTargetX = memory[attackRange + offsetTable[actionType2]];
            newTargetY = memory[attackRange + offsetTable[actionType2 + 1]];
        }

        turnToward(newTargetX, newTargetY, distMode & 1, 1);

        if (world.repeatFlag && ids[0] == 1 && ids[2] <= 50){
            return false;
        }

        // A value of 127 is checked before line 73 uses it as an offsetTable index.
        if (lookup[offsets[78] + ids[0]] == 127){
            return false;
        }

        if (memory[ids[2] + offsetTable[lookup[offsets[78] + ids[0]]]] <= 0){
            return false;
        }

        if (distMode < 2 && ids[3] == 0 && (ids[0] == 1 || ids[0] == 2)){
            return false;
        }

        int power;
        if (distMode == 0)
        {
            power = basePower;
            // In mode 0, being within 4 cells on both axes of unit counters[0][17] raises power by
            // half with integer rounding. For example, 7 becomes 10.
            if (memory[unitIndex] - memory[counters[0][17] + 0] >= -4 &&
                memory[unitIndex] - memory[counters[0][17]] <= 4 &&
                memory[unitIndex + 101] - memory[counters[0][17] + 101] >= -4 &&
                memory[unitIndex + 101] - memory[counters[0][17] + 101] <= 4){
                power = basePower * 3 / 2;
            }
        }
        else{
            power = basePower;
        }

        if (ids[0] == 2)
        {
            if ((memory[ids[2] + 9054] & 0x80) == 0)
            {
                // This narrows to a byte the field index of this unit's column, or of its row when
                // distMode is 2.
                mode = (byte)(unitIndex + (distMode == 2 ? 101 : 0));
                // The side is flipped only for this call so the attack counts for the other side.
                // It must be restored right after.
                side ^= 1;

                applyAttack((byte)(memory[ids[2] + 8383] + lookup[offsets[138] + 104 + ids[1]] / 2),
                    (byte)(memory[ids[2] + 8444] + lookup[offsets[138] + 130 + ids[1]] / 2), (byte)8);
                side ^= 1;
            }

            // Setting bit 0x80 afterwards means the return attack above runs only while the bit is
            // clear.
            memory[ids[2] + 9054] |= (byte)128;
            world.markDone(ids[2], true);

            // Power is halved, but a power of 1 stays 1. For example, 5 becomes 2.
            int divisor = power > 1 ? 2 : 1;
            power /= divisor;
        }

        if (ids[0] == 1 && (memory[ids[2] + 7979] & 8) != 0)
        {
            int divisor = power > 1 ? 2 : 1;
            power /= divisor;
        }

        // The + 1 keeps a zero distance from dividing by zero. For example, power 9 at distance 2
        // gives 3. A result below 1 is no hit at all.
        int step1 = power / (moveDistance + 1);

        if (step1 < 1){
            return false;
        }

        // The attacker is recorded at 4747 only when 6161 is still 0.
        if (ids[0] == 1 && memory[ids[2] + 1919] > 0 && memory[ids[2] + 1414] >= 12 && memory[ids[2] + 6161] == 0
            && memory[ids[2] + 2828] > 9 && memory[ids[2] + 2828] != 59 && memory[ids[2] + 2828] != 87
            && memory[ids[2] + 2828] != 50){
            memory[ids[2] + 6161] = 4;
            memory[ids[2] + 4747] = (byte)unitIndex;
        }

        if ((ids[0] == 1) || (ids[0] == 5)){
            world.renderer.endX[ids[2] + (ids[0] == 5 ? 101 : 0)] -= step1;
        }

        if (ids[0] == 5 && distMode != 2 && memory[ids[2] + 9601] <= 0){
            memory[ids[2] + 9447] = (byte)(unitIndex + 19);
        }

        memory[ids[2] + offsetTable[lookup[offsets[78] + ids[0]]]] -= step1;

        // A destroyed target is removed, and the move reports no hit.
        if (memory[ids[2] + offsetTable[lookup[offsets[78] + ids[0]]]] <= 0){
            removeUnit(lookup[offsets[78] + ids[0]], newTargetX, newTargetY, ids[2]);
            return false;
        }

        // Shift binds looser than minus, so this is dx + (dy << 4). For example, dx = 3 and dy = 2
        // give 3 + 32 = 35.
        int effectCode = ids[0] == 2 ? newTargetX - memory[ids[2] + 8383] + (newTargetY - memory[ids[2] + 8444] << 4) : targetHp;

        // The derived value is passed through clampRange with bounds 52 and 61.
        world.applyDamage(ids[2], lookup[offsets[178] + ids[0]], effectCode,
            clampRange(step1 / 4 * 3 + 52 + world.randomInt(255, 3), 52, 61));

        // Only side 0 units raise these events.
        if (ids[0] == 1 && ids[2] <= 50)
        {
            if (memory[ids[2] + 1414] < 12)
            {
                postEvent((byte)16, counters[0][17], ids[2]);
            }
            else if (cooldown[0] < 0)
            {
                // Setting this to 0 stops the branch from firing again while cooldown[0] stays
                // non-negative.
                cooldown[0] = 0;
                world.queueEvent((byte)7, (byte)newTargetX, (byte)newTargetY, (byte)0);
            }
            else if (distMode == 2 && memory[ids[2] + 2828] != 2 && memory[ids[2] + 2828] != 7)
            {
                pendingX = (byte)newTargetX;
                pendingY = (byte)newTargetY;
                postEvent((byte)5, ids[2], ids[2]);
            }
        }

        return true;
    }

    /**
     * The group index is memory[unitIndex + 4444]. Unit fields at 202, 303 and 3030 are cleared,
     * and only the high nibble of 1111 is kept.
     */
    private void joinGroup()
    {
        memory[unitIndex + 202] = 0;
        memory[unitIndex + 303] = 0;
        memory[unitIndex + 3030] = 0;
        memory[unitIndex + 1111] &= 0xf0;

        if (memory[unitIndex + 6161] <= 1 && lookup[offsets[39] + memory[unitIndex + 2828]] == 1
            && canJoin(memory[unitIndex + 4444]))
        {
            world.detachUnit(unitIndex);
            memory[unitIndex + 6161] = 0;
            // The unit's current column and row are saved before the path reset.
            memory[unitIndex + 3131] = memory[unitIndex];
            memory[unitIndex + 3232] = memory[unitIndex + 101];
            memory[unitIndex + 1313] = -2;
            memory[unitIndex + 1818] += 2;
            resetPath();

            // link this unit at the head of the group's member list
            memory[unitIndex + 4545] = memory[memory[unitIndex + 4444] + 8993];
            memory[memory[unitIndex + 4444] + 8993] = (byte)unitIndex;
            refreshGroup(memory[unitIndex + 4444]);

            if ((lookup[offsets[27] + memory[unitIndex + 2828]] & 0x80) == 0)
            {
                byte action;
                if (memory[memory[unitIndex + 4444] + 8627] == 0){
                    action = lookup[offsets[57]
                        + lookup[offsets[174] + memory[memory[unitIndex + 4444] + 8749]]
                        + memory[unitIndex + 4646]];
                }
                else{
                    action = lookup[offsets[59]
                        + lookup[offsets[177] + memory[memory[unitIndex + 4444] + 8749]]
                        + memory[unitIndex + 4646]];
                }
                setAction(unitIndex, action);
            }

            if (memory[unitIndex + 4646]
                    == lookup[offsets[138] + 156 + memory[memory[unitIndex + 4444] + 8749]]
                || lookup[offsets[138] + 156 + memory[memory[unitIndex + 4444] + 8749]] < 0
                    && memory[memory[unitIndex + 4444] + 8749] != 2
                    && memory[memory[unitIndex + 4444] + 8749] != 3
                || memory[memory[unitIndex + 4444] + 8749] >= 12
                || memory[memory[unitIndex + 4444] + 8627] != 0)
            {
                if (lookup[offsets[42] + lookup[offsets[41] + lookup[offsets[16] + lookup[offsets[17] + 2]
                        + memory[memory[unitIndex + 4444] + 8749]]]] == 0
                    && memory[memory[unitIndex + 4444] + 8627] == 0){
                    memory[unitIndex + 6464] = lookup[offsets[16] + lookup[offsets[17] + 2]
                        + memory[memory[unitIndex + 4444] + 8749]];
                }
                memory[unitIndex + 6262] = memory[memory[unitIndex + 4444] + 8383];
                memory[unitIndex + 6363] = memory[memory[unitIndex + 4444] + 8444];
            }

            if ((memory[unitIndex + 7979] & 4) != 0 && (memory[memory[unitIndex + 4444] + 8627] != 0
                || memory[memory[unitIndex + 4444] + 8749] != 8)){
                memory[memory[unitIndex + 4444] + 8871] |= 2;
            }

            byte action;
            if (memory[memory[unitIndex + 4444] + 8627] == 0){
                action = lookup[offsets[172]
                    + lookup[offsets[174] + memory[memory[unitIndex + 4444] + 8749]]
                    + memory[unitIndex + 4646]];
            }
            else{
                action = lookup[offsets[175]
                    + lookup[offsets[177] + memory[memory[unitIndex + 4444] + 8749]]
                    + memory[unitIndex + 4646]];
            }
            memory[unitIndex + 2929] = action;
        }
        else
        {
            if (memory[unitIndex + 6161] == 1){
                memory[unitIndex + 6161] = 0;
            }

            // This must match the condition used in countUnits, or the member count at 8932 drifts
            // from the real one.
            if (memory[memory[unitIndex + 4444] + 8810] != unitIndex
                || memory[memory[unitIndex + 4444] + 8749] == 2
                    && memory[memory[unitIndex + 4444] + 8627] == 0){
                memory[memory[unitIndex + 4444] + 8932]--;
            }

            memory[unitIndex + 1313] = 0;
            // The grid is indexed by row first and then by column.
            cellGrid[memory[unitIndex + 101]][memory[unitIndex]] = (byte)unitIndex;
            updateCell();
            updateView();
        }
    }

    /**
     * This walks the group's member list from 8993 through 4545 until it reaches 0. unitCount and
     * sideFlags are added to, not reset, so the caller must zero them.
     */
    private void scanUnits()
    {
        for (currentUnit = memory[unitIndex + 8993]; currentUnit > 0; currentUnit = memory[currentUnit + 4545])
        {
            ++unitCount;
            if (cellType == 2 && memory[unitIndex + 8627] == 0)
            {
                if (memory[currentUnit + 4646] == 0){
                     // If several members have 4646 equal to 0, the last one wins.
                     slot = currentUnit;
                }

                if (memory[currentUnit + 1313] > 0 && memory[currentUnit + 2828] == 111){
                     sideFlags |= 1 + memory[currentUnit + 1515];
                }
            }
            else
            {
                if (cellType >= 12 && memory[unitIndex + 8505] >= lookup[offsets[138] + 182 + memory[unitIndex + 9237]]){
                    if (side == 0){
                            memory[currentUnit + 2828] = 87;
                            memory[currentUnit + 6161] = 3;
                    }
                    else if (side == 1){
                            memory[currentUnit + 6161] = 2;
                    }
                }
                else if ((memory[currentUnit + 2828] != 87) && (memory[currentUnit + 1313] != -3))
                {
                    // The signed byte at 2929 is masked to 0..255 before it is used as an index.
                    // For example, -109 becomes 147. The && terms group together, so a unit passes
                    // either when 1313 is not -2 or when all three later tests hold.
                    if (memory[currentUnit + 1313] != -2 || memory[currentUnit + 3030] >= world.mapTiles[4][memory[currentUnit + 2929] & 0xff] - 1
                        && lookup[offsets[42] + lookup[offsets[41] + memory[currentUnit + 6464]]] == lookup[offsets[42] + lookup[offsets[41] + memory[currentUnit + 2828]]] && memory[currentUnit + 3636] <= 0)
                    {
                        if ((memory[currentUnit + 2929] != -109 && memory[currentUnit + 2929] != -102) || memory[currentUnit + 3030] >= world.mapTiles[4][memory[currentUnit + 2929] & 0xff] - 1){
                            if ((memory[unitIndex + 8627] == 0) || (memory[currentUnit + 2828] == 56 || memory[currentUnit + 2828] == 76 || memory[currentUnit + 2828] == 77 || memory[currentUnit + 2828] == 78)){
                                handleUnitAction();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This reads currentUnit, slot, cellType and side as scanUnits left them.
     */
    private void handleUnitAction(){

        if (memory[currentUnit + 4646] == 0)
        {
            if (memory[currentUnit + 6161] == 2){
                return;
            }

            if (memory[unitIndex + 8627] != 0)
            {
                // Reaching the target clears both values, which lets the next test fire at once.
                if (activeSlots[1][slot] >= activeSlots[2][slot]){
                        activeSlots[1][slot] = activeSlots[2][slot] = 0;
                }

                if (activeSlots[2][slot] == 0)
                {
                    setAction(currentUnit, (byte)99);
                    memory[currentUnit + 6161] = 3;
                }
            }
            else if (progressSlots[1][slot] < lookup[offsets[80] + memory[unitIndex + 9237]] && cellType >= 12
                || cellType == 4 && counters[side][0] < 40 && memory[currentUnit + 2828] == 66)
            {
                memory[currentUnit + 6161] = 3;

                if (cellType >= 12){
                    setAction(currentUnit,
                            lookup[offsets[81] + lookup[offsets[82] + memory[unitIndex + 9237]] + progressSlots[1][slot]]);
                }
                else if (memory[currentUnit + 3636] > 0
                    && (memory[currentUnit + 3535] == 1
                        || memory[currentUnit + 3535] == 5
                        || memory[currentUnit + 3535] == 6
                        || memory[currentUnit + 3535] == 7))
                {
                    setAction(currentUnit, (byte)54);
                    memory[currentUnit + 6161] = 0;
                }
                else{
                    setAction(currentUnit, (byte)37);
                }
            }

            if (memory[unitIndex + 8749] == 6 || memory[unitIndex + 8749] == 16 && memory[unitIndex + 9237] == 6)
            {
                if (memory[currentUnit + 6161] == 3)
                {
                    memory[currentUnit + 6161] = 0;
                    if (applyAction(memory[currentUnit + 2828], false, currentUnit))
                    {
                        if (memory[unitIndex + 8749] == 16){
                            // This increments the progress once. The assignment stores the same
                            // value again.
                            progressSlots[1][slot] = (byte) (++progressSlots[1][slot]);
                        }

                        resetAction(false);
                    }
                    else
                    {
                        accepted = true;
                        // Progress at 8505 below the table threshold turns the acceptance back
                        // off.
                        if (memory[unitIndex + 8749] != 6
                            && memory[unitIndex + 8505] < lookup[
                                    offsets[83] + lookup[offsets[84] + memory[unitIndex + 9237]]
                                        + progressSlots[1][slot]])
                        {
                            accepted = false;
                        }

                        resetAction(accepted);
                    }
                }
                else{
                    resetAction(false);
                }
            }
        }
        else if (memory[currentUnit + 2828] != 59)
        {
            if (memory[unitIndex + 8627] != 0)
            {
                if (activeSlots[1][slot] < activeSlots[2][slot]){
                        setAction(currentUnit, lookup[offsets[60] + lookup[offsets[177] + cellType] + memory[currentUnit + 4646]]);
                }
                else{setAction(currentUnit, lookup[offsets[59] + lookup[offsets[177] + cellType] + memory[currentUnit + 4646]]);}
            }
            else if (memory[unitIndex + 8505] < lookup[offsets[83]
                + lookup[offsets[84] + memory[unitIndex + 9237]] + progressSlots[1][slot]] && cellType >= 12 || cellType == 4 && counters[side][0] > 0){
                    setAction(currentUnit, lookup[offsets[58] + lookup[offsets[174] + cellType] + memory[currentUnit + 4646]]);
            }
            else{
                setAction(currentUnit, lookup[offsets[57] + lookup[offsets[174] + cellType] + memory[currentUnit + 4646]]);
            }
        }
    }

    /**
     * This counts the side's units whose group is unitIndex and stores the total as a byte. The
     * count is added to unitCount without resetting it.
     */
    private void countUnits()
    {
        for (int member = side * 50 + 1; member <= (side + 1) * 50; ++member){
            if (memory[member + 1919] > 0 && memory[member + 4444] == unitIndex && memory[member + 4646] < 0 && memory[member + 1313] == -1 &&
                (member != memory[unitIndex + 8810] || memory[unitIndex + 8749] == 2 && memory[unitIndex + 8627] == 0)){
                ++unitCount;
            }
        }

        memory[unitIndex + 8932] = (byte)unitCount;
    }

    private boolean tryAssign(boolean assignMode)
    {
        // Without assignMode, a pairing is attempted only when counters[side][18] is negative, the
        // random roll is at least 4, and field 505 is at least 75.
        if (!assignMode && (counters[side][18] >= 0 || world.randomInt(65535, 10) < 4 || memory[unitIndex + 505] < 75)){
            return false;
        }

        int randomCount = world.randomInt(65535, counters[side][11] / 2 + 1);
        int assignCount = 0;

        // walks the side's units, wrapping around, until more than randomCount candidates were passed
        partnerUnit = side * 50 + 1;
        // A candidate pass with no hits breaks out, so this loop ends. Otherwise assignCount grows
        // on every lap until it exceeds randomCount.
        while (true)
        {
            if ((memory[partnerUnit + 505] >= 75 || assignMode) && (!assignMode || partnerUnit != loopIndex)
                && memory[unitIndex + 1515] != memory[partnerUnit + 1515] && memory[partnerUnit + 1919] > 0 && memory[partnerUnit + 1414] >= 12 && memory[partnerUnit + 2828] < 109 && (memory[partnerUnit + 8282] & 127) == 0){
                if (++assignCount > randomCount){
                    break;
                }
            }

            if (partnerUnit > 50 * (side + 1)){
                if (assignCount == 0){
                    break;
                }
                // Reset to one below the side's first unit so that the increment below lands on
                // side * 50 + 1.
                partnerUnit = side * 50;
            }
            partnerUnit++;
        }

        // Ending past the side's last unit means no partner is used.
        if (partnerUnit > 50 * (side + 1)){
            return false;
        }

        for (slot = 0; slot < 10; slot++)
        {
            if (pairSlots[4][slot] != 0){
                continue;
            }

            int randomBuild = world.randomInt(65535, counters[side][14] / 2 + 1);
            int buildCount = 0;

            buildSite = side * 30 + 1;
            while (true)
            {
                if (memory[buildSite + 8505] >= 0 && memory[buildSite + 8749] == 2 && memory[buildSite + 8627] == 0 && memory[buildSite + 9237] == 0 && memory[buildSite + 8932] <= 1 && ++buildCount > randomBuild)
                {
                    counters[side][18] = 0;
                    pairSlots[4][slot] = 1;
                    pairSlots[0][slot] = (byte)unitIndex;
                    pairSlots[1][slot] = (byte)partnerUnit;
                    // Slot numbers are stored as (slot + 1) << 1, with the low bit set for the
                    // partner. For example, slot 2 gives 6 here and 7 for the partner. A nonzero
                    // value fails the (& 127) == 0 test in the partner scan.
                    memory[unitIndex + 8282] += slot + 1 << 1;
                    memory[partnerUnit + 8282] += (slot + 1 << 1) + 1;
                    pairSlots[5][slot] = (byte)buildSite;
                    memory[buildSite + 9237] = 1;
                    pairSlots[2][slot] = (byte)(memory[buildSite + 8383] + 1);
                    pairSlots[3][slot] = (byte)(memory[buildSite + 8444] + 2);
                    setAction(unitIndex, (byte)(110 - memory[unitIndex + 1515]));
                    releaseSlot();
                    return true;
                }

                if (buildSite > 30 * (side + 1)){
                    if (buildCount == 0){
                        break;
                    }
                    buildSite = side * 30;
                }
                buildSite++;
            }
            // Only the first slot whose flag is clear is tried.
            break;
        }
        return false;
    }

    private boolean applyAction(int actionId, boolean apply, int unit){
        // Action ids start at 28. For example, action 37 gives index 9.
        this.actionIndex = actionId - 28;
        this.accepted = this.checkAction(this.actionIndex, apply, unit);
        boolean result;
        if(!this.accepted) {
            // A rejected applied action also drops the pending state and the slot.
            if(apply) {
                this.clearPending();
                this.releaseSlot();
            }

            result = false;
        } else {
            int amount;
            if(actionId == 37) {
                amount = clampRange(9, 1, this.counters[this.side][1]);
            } else {
                amount = 0;
            }

            if(actionId == 99) {
                if(this.memory[this.targetSlot + 8627] == 2) {
                    // loopIndex is a field, so this loop overwrites the unit index that tryAssign
                    // excludes as a partner.
                    for(this.loopIndex = 0; this.loopIndex < 3; ++this.loopIndex) {
                        // The divisor 8566 * 2 must not be zero. For example, a table value of 40,
                        // damage 3 and 8566 = 5 give 40 * 3 / 10 = 12 taken from the counter.
                        this.counters[this.side][this.loopIndex + 2] = (short)(this.counters[this.side][this.loopIndex + 2] - this.lookup[this.offsets[138] + (this.loopIndex + 10) * 26 + this.memory[this.targetSlot + 8749]] * this.damage / (this.memory[this.targetSlot + 8566] * 2));
                    }
                } else {
                    for(this.loopIndex = 0; this.loopIndex < 3; ++this.loopIndex) {
                        this.counters[this.side][this.loopIndex + 2] = (short)(this.counters[this.side][this.loopIndex + 2] - this.lookup[this.offsets[138] + (this.loopIndex + 13) * 26 + this.memory[this.targetSlot + 8749]]);
                    }
                }

                this.countG = 0;

                while(this.countG < 20) {
                    // Only the first of the 20 active slots that matches the target is updated.
                    if(this.activeSlots[0][this.countG] == this.targetSlot) {
                        this.activeSlots[2][this.countG] = (byte)(this.memory[this.targetSlot + 8627] == 2?-this.damage:this.lookup[this.offsets[138] + (this.memory[this.targetSlot + 9115] + 7 - 1) * 26 + this.memory[this.targetSlot + 8749]] - this.lookup[this.offsets[138] + (this.memory[this.targetSlot + 9115] + 7) * 26 + this.memory[this.targetSlot + 8749]]);
                        if(!apply) {
                            // When apply is false, the change is stored negated.
                            this.activeSlots[2][this.countG] = (byte)(this.activeSlots[2][this.countG] * -1);
                        }
                        break;
                    }

                    ++this.countG;
                }
            } else {
                // Entries for an action run from lookup[offsets[73] + i] up to, but not including,
                // lookup[offsets[73] + i + 1]. Each entry names a counter through offsets[71] and
                // a cost through offsets[72]. Action 37 uses amount in place of the table cost.
                for(this.loopIndex = this.lookup[this.offsets[73] + this.actionIndex]; this.loopIndex < this.lookup[this.offsets[73] + this.actionIndex + 1]; ++this.loopIndex) {
                    this.counters[this.side][this.lookup[this.offsets[71] + this.loopIndex]] = (short)(this.counters[this.side][this.lookup[this.offsets[71] + this.loopIndex]] - (actionId == 37?amount:this.lookup[this.offsets[72] + this.loopIndex]));
                }
            }

            if(apply) {
                if(this.memory[unit + 2828] == 99) {
                    this.memory[unit + 3636] = 9;
                    this.memory[unit + 3535] = 2;
                } else if(this.memory[unit + 2828] >= 44) {
                    // The previous entry is refunded only when it is 5 or less, before 6565 is
                    // overwritten. For example, 2828 = 47 stores 3.
                    if(this.memory[unit + 6565] <= 5) {
                        this.counters[this.side][this.lookup[this.offsets[88] + this.memory[unit + 6565]]] = (short)(this.counters[this.side][this.lookup[this.offsets[88] + this.memory[unit + 6565]]] + this.lookup[this.offsets[105] + this.memory[unit + 6565]]);
                    }

                    this.memory[unit + 6565] = (byte)(this.memory[unit + 2828] - 44);
                    this.world.releaseUnit(this.memory[unit + 4444]);
                } else {
                    this.memory[unit + 3636] = (byte)(actionId == 37?amount:this.lookup[this.offsets[75] + this.actionIndex]);
                    this.memory[unit + 3535] = this.lookup[this.offsets[74] + this.actionIndex];
                }
            }

            result = true;
        }

        return result;
    }
}
