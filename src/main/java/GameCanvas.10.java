/*
 * Keeps the board state for units and placed objects and runs their bookkeeping on a canvas that
 * also runs as its own thread. Each unit or object is a column of the flat stateBuffer, where
 * every attribute is a block of slots at a fixed offset, and each is mirrored onto tileMap.
 * Creating, spawning and removing them also updates per-side counters in stats, the board panel,
 * and the ten-entry message queue that logMessage ages. randomBelow supplies every random roll,
 * and drawing goes through graphicsLayers[activeLayer].
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Index into graphicsLayers that raiseDifficulty draws its bars through.
     */
    static byte activeLayer;
    static final Graphics[] graphicsLayers;
    /**
     * Shared by every instance because it is static; raiseDifficulty caps it at 98.
     */
    static byte difficultyLevel;
    tribes app;
    byte[] byteTable;
    short[] dataOffsets;
    boolean[] flags;
    /**
     * Per-side counters, indexed [side][counter]; creation and removal increment fixed columns
     * such as 11, 12, 13, 14, 16, 19, 20 and 22.
     */
    short[][] stats;
    byte[][][] slotTable;
    byte fillValue;
    byte actionCode;
    byte actionKind;
    byte cursorIndex;
    byte chestKind;
    byte lampKind;
    byte moveState;
    boolean redrawNeeded;
    short[][] spriteTable;
    byte[][][] objects;
    int focusPosition;
    /**
     * Indexed [y][x]. createUnit stores the positive unit slot, spawnUnit fills an object
     * footprint with the negated slot, and some other negative values mark special cells.
     */
    byte[][] tileMap;
    boolean[] flagsBuffer;
    /**
     * Flat per-slot attribute store. Unit attributes sit in blocks 101 apart (0, 101, 202 and so
     * on) indexed by unit slot, and object attributes sit in blocks 61 apart starting at 8383,
     * indexed by object slot.
     */
    byte[] stateBuffer;
    byte[][] costBytes;
    int[] colorTable2;
    int cursorLimit = 1;
    byte[][] scoreBytes2;
    /**
     * Ages of the queued messages, parallel to counters and the rows of dashBytes.
     */
    int[] messageAges;
    byte[][] mapTiles;
    byte[][] dashBytes;
    byte[] barX;
    byte[] barY;
    byte[] auraBuffer;
    int animCounter;
    byte[] barWidths;
    byte level;
    int selectedUnit;
    byte[] actionCodes;
    int commandCode;
    /**
     * While set, creation and removal skip the stats counters and the messages they would log.
     */
    boolean busy;
    byte delayTimer;
    /**
     * Message codes of the ten-entry queue; 0 marks a free entry, and entry 0 is the message
     * currently shown.
     */
    byte[] counters;
    byte actionTaken;
    int activeSlot2 = -1;
    boolean inputReady;
    boolean flagA;
    boolean enterPending;
    boolean attackFlag22;
    boolean abortRequested;
    byte animStep2;
    int animTicks;
    BattleAi boardPanel;
    Random random;

    // Takes the first free unit slot of the given side and initialises its attributes; returns the slot or -1.
    final byte createUnit(byte side, byte x, byte y, byte kind, byte traits)
    {
        byte base = (byte)(side * 50 + 1);
        byte offset;
        // Stops at the first slot whose 1919 field is zero, so an offset of 50 or more means the
        // side has no free slot.
        for (offset = 0; stateBuffer[(base + 1919 + offset)] != 0; offset = (byte)(offset + 1)) {}
        if (offset >= 50) {
            return -1;
        }
        byte unit = (byte)(offset + base);
        if (flagA) {
            abortRequested = true;
        }
        // Seeds three blocks with the same position, so every copy of the position starts equal.
        stateBuffer[(unit + 0)] = stateBuffer[(unit + 6262)] = stateBuffer[(unit + 3131)] = x;
        stateBuffer[(unit + 101)] = stateBuffer[(unit + 6363)] = stateBuffer[(unit + 3232)] = y;
        stateBuffer[(unit + 202)] = stateBuffer[(unit + 303)] = 0;
        stateBuffer[(unit + 808)] = 0;
        stateBuffer[(unit + 909)] = 0;
        stateBuffer[(unit + 1111)] = 0;
        stateBuffer[(unit + 4949)] = (byte)((traits & 0x7) + 4);
        stateBuffer[(unit + 606)] = 3;
        stateBuffer[(unit + 1313)] = 0;
        stateBuffer[(unit + 1414)] = kind;
        stateBuffer[(unit + 1616)] = (byte)((traits & 0x7) * 2 + randomBelow(255, 2));
        stateBuffer[(unit + 1717)] = (byte)((traits & 0x7) * 2 + randomBelow(255, 2));
        stateBuffer[(unit + 1818)] = (byte)((traits & 0x7) + 3);
        // Side 0 rolls 75 to 99 and side 1 rolls 50 to 74, because (1 - side) * 25 adds 25 only
        // for side 0.
        stateBuffer[(unit + 2020)] = (byte)((1 - side) * 25 + 50 + randomBelow(255, 25));
        stateBuffer[(unit + 2121)] = (byte)((1 - side) * 25 + 50 + randomBelow(255, 25));
        stateBuffer[(unit + 505)] = (byte)((1 - side) * 25 + 50 + randomBelow(255, 25));
        int bonus;
        if ((traits & 0x20) != 0) {
            bonus = 3;
        } else {
            bonus = 0;
        }
        // Each pick selects one field of a group of three to get a rolled value of 2 to bonus + 3,
        // and the other two get 1. Trait bit 0x20 widens the roll from 2..3 to 2..6.
        int firstPick = randomBelow(255, 3);
        int secondPick = randomBelow(255, 3);
        stateBuffer[(unit + 6969)] = (byte)(firstPick == 0 ? randomBelow(255, bonus + 2) + 2 : 1);
        stateBuffer[(unit + 7070)] = (byte)(firstPick == 1 ? randomBelow(255, bonus + 2) + 2 : 1);
        stateBuffer[(unit + 7272)] = (byte)(firstPick == 2 ? randomBelow(255, bonus + 2) + 2 : 1);
        stateBuffer[(unit + 7171)] = (byte)(secondPick == 0 ? randomBelow(255, bonus + 2) + 2 : 1);
        // The side shifts this field, so side 1 gets 2 where side 0 gets 1, and the rolled range
        // moves up by one.
        stateBuffer[(unit + 7373)] = (byte)(secondPick == 1 ? side + 2 + randomBelow(255, bonus + 2) : side + 1);
        stateBuffer[(unit + 7474)] = (byte)(secondPick == 2 ? randomBelow(255, bonus + 2) + 2 : 1);
        // Trait bits 3 and 4 pick a band of three: bits = 2 gives 7 to 9.
        stateBuffer[(unit + 7575)] = (byte)((traits >> 3 & 0x3) * 3 + 1 + randomBelow(255, 3));
        stateBuffer[(unit + 6464)] = 69;
        stateBuffer[(unit + 3434)] = -1;
        stateBuffer[(unit + 3535)] = 0;
        stateBuffer[(unit + 3636)] = 0;
        stateBuffer[(unit + 3737)] = (byte)(randomBelow(255, 2) + 2);
        stateBuffer[(unit + 3838)] = unit;
        stateBuffer[(unit + 4545)] = 0;
        stateBuffer[(unit + 4646)] = -1;
        stateBuffer[(unit + 4747)] = unit;
        stateBuffer[(unit + 4848)] = 0;
        int lowBits = randomBelow(255, 3);
        int highBits = randomBelow(15, 4);
        // Packs a roll of 0 to 2 into the low two bits and a roll of 0 to 3 into the next two
        // bits.
        stateBuffer[(unit + 5151)] = (byte)(lowBits | highBits << 2);

        // With lampKind 0 the field is always 0, and with lampKind 1 it is always 1. Any other
        // lampKind gives the value whose counter (stats columns 12 and 13) is smaller and then
        // increments that counter, so the two counts never differ by more than one.
        if (((stats[side][12] > stats[side][13]) && (lampKind != 0)) || (lampKind == 1))
        {
            stateBuffer[(unit + 1515)] = 1;
            stats[side][13]++;
        }
        else
        {
            stateBuffer[(unit + 1515)] = 0;
            stats[side][12]++;
        }
        if (kind < 12)
        {
            stateBuffer[(unit + 2828)] = 17;
            stateBuffer[(unit + 2929)] = 14;
            stateBuffer[(unit + 1919)] = stateBuffer[(unit + 6767)] = (byte)(randomBelow(255, 10) + 5);
            stateBuffer[(unit + 1010)] = 8;
        }
        else
        {
            stateBuffer[(unit + 2828)] = 69;
            stateBuffer[(unit + 2929)] = 8;
            // When field 1515 is 0 this adds 10. For example, a level-0 unit of side 1 with field
            // 1515 = 0 gets 20 + 10 + 0..14, which is 30 to 44, and any other unit gets 40 to 54
            // or 50 to 64.
            stateBuffer[(unit + 1919)] = stateBuffer[(unit + 6767)] = (byte)(((level == 0) && (side == 1) ? 20 : 40) + (stateBuffer[(unit + 1515)] - 1) * -10 + randomBelow(255, 15));
            // For example, traits & 7 = 3 gives 6, and traits & 7 = 0 gives 8.
            stateBuffer[(unit + 1010)] = (byte)((traits & 0x7) == 0 ? 8 : 9 - (traits & 0x7));
        }
        stateBuffer[(unit + 4444)] = unit;

        // The level rules below run after the trait roll, so level 3 always ends at 0, and levels
        // 4 and 5 turn a rolled 1 into 3.
        stateBuffer[(unit + 6565)] = 9;
        if ((traits & 0x40) != 0) {
            stateBuffer[(unit + 6565)] = (byte)randomBelow(255, side * 2 + 4);
        }
        if (level == 3) {
            stateBuffer[(unit + 6565)] = 0;
        }
        if (((level == 4) || (level == 5)) && (stateBuffer[(unit + 6565)] == 1)) {
            stateBuffer[(unit + 6565)] = 3;
        }
        stateBuffer[(unit + 3333)] = -1;
        stateBuffer[(unit + 7979)] = stateBuffer[(unit + 8282)] = 0;
        stateBuffer[(unit + 8080)] = 0;
        stateBuffer[(unit + 2222)] = stateBuffer[(unit + 2323)] = stateBuffer[(unit + 2424)] = stateBuffer[(unit + 2525)] = stateBuffer[(unit + 2626)] = 0;

        setupUnit(unit);
        registerUnit(unit);
        // Only an empty cell takes the unit, so any occupant already there stays on the map.
        if (tileMap[y][x] == 0) {
            tileMap[y][x] = unit;
        }
        if (!busy)
        {
            stats[side][11]++;
            if (side == 0) {
                logMessage((byte)1, x, y, unit);
            }
            stats[side][19]++;
        }
        // Runs even when busy is set, so the board panel always sees new side-0 units.
        if (side == 0) {
            boardPanel.setBoardCell(this.stateBuffer[(unit + 0)], this.stateBuffer[(unit + 101)], this.stateBuffer[(unit + 4949)]);
        }
        return unit;
    }

    // Places an object of the given type with its footprint; returns its slot, -1 on failure or -2 when the site is blocked.
    final byte spawnUnit(byte side, int type, int x, int y, int state, boolean placed, int presetIndex)
    {
        // Footprint width and height per type come from byteTable at fixed offsets from
        // dataOffsets[138].
        byte width = this.byteTable[(this.dataOffsets[138] + 104 + type)];
        byte height = this.byteTable[(this.dataOffsets[138] + 130 + type)];
        byte base = (byte)(side * 30 + 1);
        try
        {
            byte offset = 0;
            while (this.stateBuffer[(base + 8505 + offset)] != 0) {
                offset = (byte)(offset + 1);
            }
            // When side 0 has no free slot, this clears counters[0] so that the code-10 message
            // just logged lands in queue entry 0 and shows at once.
            if (offset >= 30)
            {
                if (side == 0)
                {
                    this.commandCode = 100;
                    selectItem(-1);
                    this.counters[0] = 0;
                    logMessage((byte)10, (byte)0, (byte)0, (byte)0);
                }
                return -1;
            }
            byte unit = (byte)(offset + base);
            // With a preset index the placement check is skipped, and that index becomes the slot
            // directly.
            if (presetIndex == -1)
            {
                if (!canPlace(type, x, y, !placed)) {
                    return -2;
                }
            }
            else {
                unit = (byte)presetIndex;
            }
            // Types 20 to 22 are stored as entries of scoreBytes2 instead of taking the object
            // slot found above, and the method returns the entry index.
            if ((type >= 20) && (type <= 22))
            {
                byte entry;
                if (presetIndex == -1)
                {
                    for (entry = 0; entry < 30; entry = (byte)(entry + 1)) {
                        if (this.scoreBytes2[0][entry] == 0) {
                            break;
                        }
                    }
                }
                else
                {
                    entry = (byte)presetIndex;
                }
                if (entry == 30) {
                    return -1;
                }
                this.scoreBytes2[0][entry] = (byte)this.selectedUnit;
                this.scoreBytes2[2][entry] = (byte)x;
                this.scoreBytes2[3][entry] = (byte)y;
                this.scoreBytes2[1][entry] = (byte)type;
                if (!placed) {
                    this.slotTable[0][this.chestKind][this.commandCode + 6 - 20]++;
                    this.tileMap[y][x] = (byte)(side == 0 ? -123 : -126);
                } else {
                    // For example, type 20 of side 0 writes -111, and type 22 of side 1 writes
                    // -119.
                    this.tileMap[y][x] = ((byte)(20 - type - 111 - side * 6));
                }
                markArea(x, y, 1, 1);
                return entry;
            }
            if (type == 0)
            {
                // Type 0 also needs one of eleven columns (0 to 10) in slotTable. A failure here
                // returns before field 8505 is written, so the object slot stays free.
                byte slot = 0;
                while (this.slotTable[side][slot][11] != 0)
                {
                    slot = (byte)(slot + 1);
                    if (slot > 10) {
                        return -1;
                    }
                }
                this.slotTable[side][slot][11] = unit;
            }
            markArea(x, y, width, height);
            this.stateBuffer[(unit + 8383)] = (byte)x;
            this.stateBuffer[(unit + 8444)] = (byte)y;
            this.stateBuffer[(unit + 8749)] = (byte)type;
            this.stateBuffer[(unit + 8871)] = 0;
            this.stateBuffer[(unit + 9176)] = 0;
            this.stateBuffer[(unit + 8932)] = 0;
            this.stateBuffer[(unit + 8993)] = 0;
            this.stateBuffer[(unit + 9054)] = 0;
            if (state == 0)
            {
                // A state of 0 means a default from a table of 12 entries per level band: levels 0
                // and 1 use offset 0, level 2 uses 12, and higher levels use 24. For example,
                // level 3 with type 5 reads entry 29.
                state = this.byteTable[(this.dataOffsets[113] + (this.level < 2 ? 0 : this.level == 2 ? 12 : 24) + type)];
            }
            this.stateBuffer[(unit + 9115)] = (byte)state;
            this.stateBuffer[(unit + 8810)] = 0;
            this.stateBuffer[(unit + 8688)] = 5;
            this.stateBuffer[(unit + 8627)] = 0;
            // Writing field 8505 nonzero is what marks this slot as taken.
            this.stateBuffer[(unit + 8505)] = this.stateBuffer[(unit + 8566)] = this.byteTable[(this.dataOffsets[138] + 182 + type)];
            if ((type >= 12) && (type <= 19))
            {
                if (!boardPanel.isFree(unit))
                {
                    if (side == 0)
                    {
                        this.commandCode = 100;
                        selectItem(-1);
                        this.counters[0] = 0;
                        logMessage((byte)10, (byte)0, (byte)0, (byte)0);
                    }
                    // Clearing field 8505 frees the slot again before the -1 return.
                    this.stateBuffer[(unit + 8505)] = 0;
                    return -1;
                }
                this.stateBuffer[(unit + 9237)] = (byte)(side == 0 ? actionCodes[this.cursorIndex] : boardPanel.unitIndex);
                this.stateBuffer[(unit + 8566)] = this.byteTable[(this.dataOffsets[138] + 182 + this.stateBuffer[(unit + 9237)])];
                this.stateBuffer[(unit + 9115)] = 3;
            }
            else if (side == 0)
            {
                // Reports the footprint centre, so a width of 3 at x 10 gives column 11.
                boardPanel.setBoardCell(this.stateBuffer[(unit + 8383)] + this.byteTable[(this.dataOffsets[138] + 104 + this.stateBuffer[(unit + 8749)])] / 2, this.stateBuffer[(unit + 8444)] + this.byteTable[(this.dataOffsets[138] + 130 + this.stateBuffer[(unit + 8749)])] / 2, this.stateBuffer[(unit + 8688)] & 0xF);
            }
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    // Negating the slot keeps object cells apart from the positive unit slots
                    // written by createUnit.
                    this.tileMap[(y + row)][(x + col)] = (byte)-unit;
                }
            }
            if (type == 2)
            {
                this.stats[side][16] += 4;
                // Each type-2 object adds 4 to this counter, and the total never goes above 50.
                if (this.stats[side][16] > 50) {
                    this.stats[side][16] = 50;
                }
            }
            if ((!busy) && (presetIndex == -1))
            {
                this.stats[side][14]++;
                this.stats[side][20]++;
            }
            if (type == 2) {
                boardPanel.confirmSlot(unit);
            }
            if ((placed) && (side == 0)) {
                logMessage((byte)5, (byte)x, (byte)y, (byte)0);
            }
            return unit;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /**
     * Finds the first slot of the side's range whose field 8810 equals typeId, then writes val
     * into row 4 of the objects column whose row 0 holds that slot. It returns that column index,
     * or 30 when no column matches, in which case nothing is written. For typeId 51 or more the
     * scan starts at 31, which is not below 30, so the loop body never runs and slot 31 is used as
     * is.
     */
    final byte setObjectSlotValue(int typeId, byte val)
    {
        byte unit;
        int side;
        if (typeId >= 51) {
            unit = 31;
            side = 1;
        } else {
            side = 0;
            unit = 1;
        }
        for (; unit < 30; unit = (byte)(unit + 1)) {
            if (this.stateBuffer[(unit + 8810)] == typeId) {
                break;
            }
        }
        byte index;
        for (index = 0; index < 30; index = (byte)(index + 1)) {
            if (this.objects[side][0][index] == unit)
            {
                this.objects[side][4][index] = val;
                break;
            }
        }
        return index;
    }

    /**
     * Masks the random int to a non-negative range and reduces it modulo bound, so the result is 0
     * to bound - 1: mask 255 with bound 25 gives 0 to 24. A bound of 0 throws ArithmeticException.
     */
    final int randomBelow(final int mask, final int bound)
    {
        return (random.nextInt() & mask) % bound;
    }

    public final void start()
    {
        // Runs this canvas's run method on a new thread.
        new Thread(this).start();
    }

    /**
     * Removes a unit. The side comes from the slot number: slot 50 gives 0 and slot 51 gives 1.
     */
    final void updateUnit(final byte unit)
    {
        byte side = (byte)((unit - 1) / 50);
        byte unitX = stateBuffer[(unit + 0)];
        // The cell next to the unit comes from an offset table indexed by field 606, with x
        // offsets first and y offsets 8 entries later.
        int cellX = byteTable[(dataOffsets[1] + stateBuffer[(unit + 606)])] + unitX;
        int cellY = stateBuffer[(unit + 101)] + byteTable[(dataOffsets[1] + 8 + stateBuffer[(unit + 606)])];
        if ((stateBuffer[(unit + 2929)] & 0xFF) <= 7 && (stateBuffer[(unit + 1111)] & 0xF) < (byteTable[(dataOffsets[15]
                + (stateBuffer[(unit + 606)] & 0x1) * 9 + stateBuffer[(unit + 1010)] - stateBuffer[(unit + 7777)])] + 1) / 2
                && tileMap[cellY][cellX] == -128) {
            // A -128 marker in that cell is cleared only when all three tests hold. Field 4545 is
            // restored when it is at least 111, and otherwise the cell is set to 0.
            tileMap[cellY][cellX] = (byte)(stateBuffer[(unit + 4545)] >= 111 ? -stateBuffer[(unit + 4545)] : 0);
        }
        unlinkUnit(unit);
        clearUnitTargets(unit);
        // Set to -1 after unlinking and clearing targets, so those steps still run on a live unit.
        stateBuffer[(unit + 1919)] = -1;
        releaseUnit(unit);
        if (flagA || unit == stateBuffer[(selectedUnit + 8810)]) {
            abortRequested = true;
        }
        if (!busy)
        {
            if (side == 0) {
                logMessage((byte)3, stateBuffer[(unit + 0)], stateBuffer[(unit + 101)], unit);
            }
            // The removal is counted for the opposing side.
            stats[1 - side][22]++;
        }
    }

    /**
     * Kind 18 or above always starts. Below 18 the kind == 18 test is false, so starting needs a
     * nonzero cursorLimit, animStep2 other than 17, attackFlag22 unset and no pending delay.
     */
    final void startAction(final byte kind, final byte fillVal, final byte actCode)
    {
        if (kind >= 18 || (cursorLimit != 0 && animStep2 != 17 && (kind == 18 || !attackFlag22) && delayTimer <= 0))
        {
            this.animTicks = 0;
            this.animCounter = 0;
            clearActions();
            this.actionKind = kind;
            this.actionTaken = 0;
            this.animStep2 = 20;
            this.enterPending = true;
            activeSlot2 = kind + 12;
            fillValue = fillVal;
            actionCode = actCode;
            // Saves flags 0 to 9, except 3, before setFlags changes them.
            flagsBuffer = new boolean[] { flags[0], flags[1], flags[2], flags[4], flags[5], flags[6], flags[7], flags[8], flags[9] };
            setFlags(flags[0], true, false, flags[4]);
            redrawNeeded = true;
            if ((kind == 4) || (kind == 5) || (kind == 14) || (kind == 15)) {
                byteTable[(dataOffsets[153] + 145 + 20)] = 0;
            } else {
                byteTable[(dataOffsets[153] + 145 + 20)] = 2;
            }
        }
    }

    // Queues a message (up to ten), or with code 100 ages the queue and drops the oldest entry once shown long enough.
    final void logMessage(final byte msgCode, final byte iconType, final byte numUnits, final byte units)
    {
        if ((focusPosition != 0) &&
            (delayTimer <= 0))
        {
            boolean bool = false;
            if (msgCode != 100)
            {
                for (int i = 0; i < 10; i++) {
                    if (this.counters[i] == 0)
                    {
                        this.counters[i] = msgCode;
                        this.dashBytes[0][i] = iconType;
                        this.dashBytes[1][i] = numUnits;
                        this.dashBytes[2][i] = units;

                        this.messageAges[i] = 0;
                        break;
                    }
                }
                bool = true;
            }
            else if (this.counters[0] != 0)
            {
                // With code 100 the shown message is reset, and the queue ages only when it is not
                // empty.
                this.moveState = 0;

                for (int j = 0; j < 9; j++) {
                    this.messageAges[j] += 1;
                }
                // The head message expires after two ticks when another message is waiting and
                // after five ticks when it is alone.
                boolean expired;
                if (this.counters[1] != 0) {
                    expired = this.messageAges[0] > 1;
                } else {
                    expired = this.messageAges[0] > 4;
                }
                if (expired)
                {
                    for (int k = 0; k < 9; k++)
                    {
                        this.counters[k] = this.counters[(k + 1)];
                        this.dashBytes[0][k] = this.dashBytes[0][(k + 1)];
                        this.dashBytes[1][k] = this.dashBytes[1][(k + 1)];
                        this.dashBytes[2][k] = this.dashBytes[2][(k + 1)];
                        this.messageAges[k] = this.messageAges[(k + 1)];

                        // Clearing the next code in each step leaves the last entry free once the
                        // shift ends.
                        this.counters[(k + 1)] = 0;
                    }
                    // A new head with nothing behind it gets its age reset, so it keeps its full
                    // display time.
                    if ((this.counters[0] != 0) && (this.counters[1] == 0)) {
                        this.messageAges[0] = 0;
                    }
                }
                bool = true;
            }
            if ((bool) && (this.flags[1] || this.flags[9]))
            {
                setFlags(this.flags[0], true, false, this.flags[4]);
                // The head counts as showing when either of its first two stored values is
                // nonzero.
                this.moveState = (byte)((this.dashBytes[0][0] != 0) || (this.dashBytes[1][0] != 0) ? 1 : 0);
            }
        }
    }

    /**
     * Adds num, caps the static level at 98, then copies it into bars 2 to 4 and redraws all five
     * bars at an offset of (70, 312) on the active layer.
     */
    final void raiseDifficulty(final int num)
    {
        difficultyLevel += num;
        if (difficultyLevel > 98) {
            difficultyLevel = 98;
        }
        this.auraBuffer[4] = this.auraBuffer[3] = this.auraBuffer[2] = difficultyLevel;
        for (int i = 0; i < 5; i++)
        {
            graphicsLayers[activeLayer].setColor(this.colorTable2[i]);

            drawBar(graphicsLayers[activeLayer], this.barX[i] + 70, this.barY[i] + 312, this.auraBuffer[i], this.barWidths[i]);
        }
        // Without ready input it ticks app.rowDelta and yields the thread, and otherwise it
        // handles input at once.
        if (!this.inputReady)
        {
            this.app.rowDelta.tick();
            Thread.yield();
        }
        else
        {
            handleInput();
        }
    }

    /**
     * Stores the pair in the first of 30 entries whose code is zero, and drops it silently when
     * all entries are taken. The code is written last, and a nonzero code is what marks the entry
     * as used.
     */
    final void addCostEntry(int code, int value)
    {
        for (int i = 0; i < 30; i++) {
            if (this.costBytes[0][i] == 0)
            {
                this.costBytes[1][i] = 0;
                this.costBytes[2][i] = ((byte)value);
                this.costBytes[0][i] = ((byte)code);
                break;
            }
        }
    }

    // Draws a sprite and, recursively, the child sprites it is composed of.
    final void drawSpriteTree(int spriteId, int x, int y)
    {
        // The low 13 bits give the first part index, and bits 14 and 15 select an optional base
        // tile: a value of 2 draws tile 4.
        int first = this.spriteTable[9][spriteId] & 0x1FFF;
        int baseTile = (this.spriteTable[9][spriteId] & 0xFFFF) >> 14 & 0x3;
        if (baseTile != 0) {
            drawTile((baseTile - 1) * 3 + 1, x, y);
        }
        // The part count is the low six bits of mapTiles[16], so a sprite has at most 63 parts.
        for (int part = first; part < first + (this.mapTiles[16][spriteId] & 0x3F); part++)
        {
            int child = this.spriteTable[10][part] & 0x1FFF;
            // Bits 14 and 15 of a part add multiples of 128 to x, and bit 13 picks a nested sprite
            // instead of a tile. For example, a part of 0x6005 draws sprite 5 shifted 128 to the
            // right.
            int shift = (this.spriteTable[10][part] & 0xC000) >> 14 << 7;
            if ((this.spriteTable[10][part] & 0x2000) >> 13 == 0) {
                drawTile(child, x + shift + this.mapTiles[18][part], y + this.mapTiles[19][part]);
            } else {
                drawSpriteTree(child, x + shift + this.mapTiles[18][part], y + this.mapTiles[19][part]);
            }
        }
    }

}
