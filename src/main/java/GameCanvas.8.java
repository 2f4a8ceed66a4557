/*
 * Drives a menu-and-screen state machine for a unit-based game on a MIDP Canvas. List builders
 * append codes to actionCodes, with itemCount2 as the fill count: a negative code is a negated
 * unit slot, and a non-negative code is a command. handleKeys moves cursorIndex and scrollOffset
 * over that list, then confirms or cancels through executeAction and cancelAction. runFrame drives
 * the screens: animStep2 is the current screen, and animTarget and altState act as a two-level
 * return stack. Script bytes read from byteTable at dataOffsets-based positions choose the next
 * screen. Every method works through shared fields, so the order in which they set and consume
 * flags matters.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas
extends Canvas
implements Runnable {
    static byte savedSlot;
    /**
     * Static confirm/cancel request flag; handleKeys, runFrame and checkCancel clear it when they
     * act on a pending confirm.
     */
    static boolean cancelRequested;
    /**
     * Static one-shot flag: handleKeys and runFrame clear it before acting on it, so each set
     * triggers only one cancelAction or advanceScreen.
     */
    static boolean flagP;
    byte[][] tileMap;
    short[] dataOffsets;
    byte[] byteTable;
    /**
     * Flat per-unit table: field k of unit u is read at stateBuffer[u + k], so every offset used
     * below names one field for all units.
     */
    byte[] stateBuffer;
    /**
     * Eight-entry scratch array that buildQueue clears, fills by position and then compacts into
     * actionCodes.
     */
    byte[] candidateList;
    /**
     * Cycles 0, 1, 2 in executeAction; addUnitActions lists it as code 23 + bannerKind, so that
     * entry is always 23 to 25.
     */
    byte bannerKind;
    int bannerPosition;
    byte[][][] slotTable;
    /**
     * Indexed by activeGroup; each row is a member list that ends at its first entry that is not
     * positive.
     */
    byte[][] flags2;
    int blockedFlag;
    /**
     * First visible list row; blockedFlag is used as the number of visible rows when scrolling.
     */
    int scrollOffset;
    /**
     * Group index, or -1 when no group is active; addItemAction and cancelAction test for -1.
     */
    byte activeGroup;
    int cursorLimit = 1;
    boolean[] flags;
    byte cursorIndex;
    boolean enterPending;
    boolean armorFlag;
    boolean endFlag;
    int pendingState;
    boolean initDone;
    byte mode;
    byte[] itemCounts;
    boolean canMoveBack;
    boolean canMoveForward;
    boolean flagC;
    int attackCooldown;
    byte cooldown;
    boolean actionPending2;
    byte actionType2;
    byte homeMode;
    int selectedUnit;
    /**
     * Starts at -1; checkCancel restores it from savedEventArg when it leaves screen 27.
     */
    int eventArg = -1;
    int savedEventArg;
    boolean cursorBlocked;
    boolean adjustEnabled;
    byte scrollX;
    boolean costFlag;
    byte scrollY;
    byte tileXPos;
    boolean downHeld;
    int comboCount;
    boolean canAdvance;
    byte altState;
    int commandCode;
    byte auraPosition;
    /**
     * Entries of the current menu: a negative entry n stands for unit slot -n, other values are
     * command codes dispatched in executeAction.
     */
    byte[] actionCodes;
    int blockedFlag_;
    int actionCode3;
    byte altOptionState;
    boolean altMenuEnabled;
    boolean abortRequested;
    boolean gameOver;
    byte idle;
    byte expected;
    byte actionCode;
    boolean attackFlag22;
    boolean redrawNeeded;
    boolean[] dirtyFlags;
    boolean[] flagsBuffer;
    byte[] actionFlags;
    int fillValue;
    /**
     * Indexed by the selected unit's field 8749; addDefaultActions reads it only after checking
     * that field is below 12.
     */
    byte[] maxCounts;
    byte delta;
    int scrollDelta;
    short[] animFrames;
    short[][] stats;
    byte activeSlot;
    byte actionTaken;
    byte actionType;
    BattleAi boardPanel;
    /**
     * Number of filled entries in actionCodes; every builder appends at this index and then
     * increments it.
     */
    byte itemCount2;
    byte delayTimer;
    byte savedTileX;
    /**
     * Return screen: most screen changes store the current animStep2 here before jumping, and
     * later copy it back.
     */
    byte animTarget;
    byte prevPosX;
    byte prevScrollX;
    byte boxScreenY;
    byte prevScrollY;
    byte level;
    byte actionKind;
    byte doorKind;
    byte chestKind;
    /**
     * Unit held during flagA selection; 0 means none, which addItemAction and cancelAction test
     * for.
     */
    byte defaultEffect;
    /**
     * Current screen number; processScript, advanceScreen and handleTransition branch on it.
     */
    byte animStep2;
    /**
     * Sub-step of the transition screens 22 and 23 that handleTransition dispatches on (0, 1 or
     * 2).
     */
    byte screenKind4;
    /**
     * Position inside the current screen's script bytes; screen 25 also uses it as an animation
     * frame counter.
     */
    int animTicks;
    boolean flagA;
    boolean flagD;
    boolean flagE;
    boolean flagC2;
    byte effectKind2;
    boolean lockUp;
    boolean lockDown;
    boolean bonusAActive;
    boolean bonusBActive;
    TextRenderer renderer;
    byte ageCounter;

    /**
     * Builds the unit part of the menu for selectedUnit. An optional head unit is read from field
     * 8810. The rest is a linked list: it starts at field 8993 and follows field 4545 until a
     * value that is not positive. Each list unit with a positive field 1313 is put into
     * candidateList at its field 4646 position. When the head was placed, that position is shifted
     * by one. The compaction loop relies on each listed unit getting its own slot below 8.
     * Example: head 5 is placed; unit 9 has key 0 and unit 7 has key 2. That gives [5,9,0,7], and
     * the codes -5, -9, -7 are appended.
     */
    private void buildQueue() {
        // Clears all eight slots so the compaction can treat 0 as an empty slot.
        for (byte b2 = 0; b2 < 8; b2 = (byte)(b2 + 1)) {
            this.candidateList[b2] = 0;
        }
        int n2 = 0;
        int n3 = 0;
        // The head unit is listed only when it exists and the unit does not have field 8749 equal
        // to 2 together with field 8627 equal to 0.
        if (this.stateBuffer[this.selectedUnit + 8810] > 0) {
            if (this.stateBuffer[this.selectedUnit + 8749] != 2 || this.stateBuffer[this.selectedUnit + 8627] != 0) {
                n2 = 0 + 1;
                this.candidateList[0] = this.stateBuffer[this.selectedUnit + 8810];
                n3 = 0 + 1;
            }
        } else {
            n3 = 0;
            n2 = 0;
        }
        byte b3 = this.stateBuffer[this.selectedUnit + 8993];
        while (b3 > 0) {
            if (this.stateBuffer[b3 + 1313] > 0) {
                // Skips the head unit when it was already placed, so it is not listed twice.
                if (this.stateBuffer[this.selectedUnit + 8810] != b3 || this.stateBuffer[this.selectedUnit + 8749] == 2 && this.stateBuffer[this.selectedUnit + 8627] == 0) {
                    this.candidateList[n3 + this.stateBuffer[b3 + 4646]] = b3;
                    ++n2;
                }
            }
            b3 = this.stateBuffer[b3 + 4545];
        }
        int n4 = 0;
        for (byte b4 = 0; b4 < n2; b4 = (byte)(b4 + 1)) {
            // Skips the empty slots left where no unit took a position; n2 counts how many slots
            // are filled.
            while (this.candidateList[n4] == 0) {
                ++n4;
            }
            // Stored negated, so executeAction and updateMoveFlags read this entry as unit slot
            // candidateList[n4].
            this.actionCodes[this.itemCount2] = (byte)(-this.candidateList[n4]);
            this.itemCount2 = (byte)(this.itemCount2 + 1);
            ++n4;
        }
    }

    /**
     * Appends the selected unit's fixed commands, which executeAction handles. The first is 28
     * when field 8627 is 2. Otherwise it is 16, but only when field 8627 is not 1, field 8749 is
     * below 12 and field 9115 is below that type's maxCounts entry. The second is 27 when field
     * 8627 is 1. Otherwise it is 26, but only when field 8505 is below field 8566 and the type is
     * below 12. Code 17 is always appended last.
     */
    private void addDefaultActions() {
        if (this.stateBuffer[this.selectedUnit + 8627] == 2) {
            this.actionCodes[this.itemCount2] = 28;
            this.itemCount2 = (byte)(this.itemCount2 + 1);
        } else if (this.stateBuffer[this.selectedUnit + 8627] != 1 && this.stateBuffer[this.selectedUnit + 8749] < 12 && this.stateBuffer[this.selectedUnit + 9115] < this.maxCounts[this.stateBuffer[this.selectedUnit + 8749]]) {
            this.actionCodes[this.itemCount2] = 16;
            this.itemCount2 = (byte)(this.itemCount2 + 1);
        }
        if (this.stateBuffer[this.selectedUnit + 8627] == 1) {
            this.actionCodes[this.itemCount2] = 27;
            this.itemCount2 = (byte)(this.itemCount2 + 1);
        } else if (this.stateBuffer[this.selectedUnit + 8505] < this.stateBuffer[this.selectedUnit + 8566] && this.stateBuffer[this.selectedUnit + 8749] < 12) {
            this.actionCodes[this.itemCount2] = 26;
            this.itemCount2 = (byte)(this.itemCount2 + 1);
        }
        this.actionCodes[this.itemCount2] = 17;
        this.itemCount2 = (byte)(this.itemCount2 + 1);
    }

    /**
     * In flagA mode, lists every occupied slot from 1 to 50 (field 1919 positive) as a negated
     * code. Types of 12 and above (field 1414) come first. The others follow only when
     * attackFlag22 is clear. bannerPosition is the loop counter, so it is left at 51. Otherwise it
     * lists the fixed command row.
     */
    private void addUnitActions() {
        if (this.flagA) {
            // units of type 12 and above are listed first
            for (this.bannerPosition = 1; this.bannerPosition <= 50; this.bannerPosition++) {
                if (this.stateBuffer[this.bannerPosition + 1919] <= 0) continue;
                if (this.stateBuffer[this.bannerPosition + 1414] >= 12) {
                    this.actionCodes[this.itemCount2] = (byte)(-this.bannerPosition);
                    this.itemCount2 = (byte)(this.itemCount2 + 1);
                }
            }
            if (!this.attackFlag22) {
                for (this.bannerPosition = 1; this.bannerPosition <= 50; this.bannerPosition++) {
                    if (this.stateBuffer[this.bannerPosition + 1919] <= 0) continue;
                    if (this.stateBuffer[this.bannerPosition + 1414] < 12) {
                        this.actionCodes[this.itemCount2] = (byte)(-this.bannerPosition);
                        this.itemCount2 = (byte)(this.itemCount2 + 1);
                    }
                }
            }
            this.setBattleFlags(false, false, false, true, true, false, false, false, false);
            return;
        }
        // Code 10 is left out on level 3.
        if (this.level != 3) {
            this.actionCodes[this.itemCount2] = 10;
            this.itemCount2 = (byte)(this.itemCount2 + 1);
        }
        // flagD chooses between the entries 15 and 12. executeAction clears flagD on 15 and sets
        // bonusBActive on 12; 14 and 11 work the same way with flagC2 and bonusAActive.
        this.actionCodes[this.itemCount2] = (byte)(this.flagD ? 15 : 12);
        this.itemCount2 = (byte)(this.itemCount2 + 1);
        if (!this.flagD) {
            this.actionCodes[this.itemCount2] = (byte)(this.flagC2 ? 14 : 11);
            this.itemCount2 = (byte)(this.itemCount2 + 1);
        }
        this.actionCodes[this.itemCount2] = 13;
        this.itemCount2 = (byte)(this.itemCount2 + 1);
        this.actionCodes[this.itemCount2] = (byte)(23 + this.bannerKind);
        this.itemCount2 = (byte)(this.itemCount2 + 1);
    }

    /**
     * Handles one input step. The tests run in a fixed order, and at most one branch runs. A
     * positive attackCooldown above 1 only resets it, so the input is spent. flagE and downHeld
     * move the cursor by one. flagC and costFlag change a value. With no confirm pending, flagP
     * triggers a cancel; a pending confirm runs the selected entry.
     */
    private void handleKeys() {
        if (this.attackCooldown > 1) {
            this.attackCooldown = 0;
        } else if (this.flagE && this.ageCounter != 1) {
            // Moves back one row and stops at 0. When the cursor goes above the window, the window
            // scrolls back one row.
            if (this.cursorIndex >= 0) {
                if (this.cursorIndex > 0) {
                    this.cursorIndex = (byte)(this.cursorIndex - 1);
                }
                if (this.cursorIndex < this.scrollOffset) {
                    --this.scrollOffset;
                }
                this.cursorBlocked = false;
                this.updateMoveFlags();
            }
        } else if (this.downHeld && this.ageCounter != 1) {
            if (this.cursorIndex < this.itemCount2 - 1) {
                // Scrolls only when the cursor is on the last visible row. Example: blockedFlag 4,
                // scrollOffset 0, cursor 3: scrollOffset becomes 1 and the cursor becomes 4.
                if (this.cursorIndex >= this.blockedFlag - 1 && this.cursorIndex - this.scrollOffset == this.blockedFlag - 1) {
                    ++this.scrollOffset;
                }
                this.cursorIndex = (byte)(this.cursorIndex + 1);
                this.cursorBlocked = false;
                this.updateMoveFlags();
            }
        } else if (this.flagC && this.adjustEnabled) {
            // In flags[6] mode the adjust keys change scrollDelta, unless lockUp or lockDown
            // blocks that direction. Otherwise they change the count of the entry under the
            // cursor.
            if (this.flags[6]) {
                if (!this.lockUp) {
                    --this.scrollDelta;
                }
            } else if (this.itemCounts[this.cursorIndex] < this.doorKind) {
                this.itemCounts[this.cursorIndex] = (byte)(this.itemCounts[this.cursorIndex] + 1);
                this.slotTable[0][this.chestKind][this.actionCodes[this.cursorIndex]] = this.itemCounts[this.cursorIndex];
            }
        } else if (this.costFlag && this.adjustEnabled) {
            if (this.flags[6]) {
                if (!this.lockDown) {
                    ++this.scrollDelta;
                }
            } else if (this.itemCounts[this.cursorIndex] > 0) {
                this.itemCounts[this.cursorIndex] = (byte)(this.itemCounts[this.cursorIndex] - 1);
                this.slotTable[0][this.chestKind][this.actionCodes[this.cursorIndex]] = this.itemCounts[this.cursorIndex];
            }
        } else if (!this.armorFlag && !cancelRequested) {
            if (flagP) {
                flagP = false;
                this.cancelAction();
            }
        } else {
            // Consumes the confirm request and sets cooldown to 4. With actionCode3 equal to 4
            // nothing is run; with actionType2 4 and actionCode3 3, setAction(-2) runs instead of
            // the entry.
            this.armorFlag = false;
            cancelRequested = false;
            this.actionPending2 = false;
            this.cooldown = 4;
            if (this.actionType2 == 4 && this.actionCode3 == 3) {
                this.setAction(-2);
            } else if (this.actionCode3 != 4) {
                this.executeAction();
            }
        }
    }

    /**
     * Runs the entry under the cursor. The tests are ordered: 13, then unit entries, then every
     * other code while flags[6] is set, then the single commands, then ranges. An earlier test
     * hides a later one; for example, in flags[6] mode codes 16 and 17 never reach their own
     * branches.
     */
    private void executeAction() {
        if (this.actionCodes[this.cursorIndex] == 13) {
            this.startSelection();
            return;
        }
        if (this.actionCodes[this.cursorIndex] < 0) {
            // In flagA mode, choosing the unit already held (defaultEffect) finishes the
            // selection. The unit is placed back when the tile map entry at its fields 101 and 0
            // is not the unit, it is reported to boardPanel when attackFlag22 is set, and it is
            // released. Otherwise the chosen unit becomes the held one.
            if (this.flagA) {
                if (this.defaultEffect == this.activeSlot) {
                    if (this.tileMap[this.stateBuffer[this.defaultEffect + 101]][this.stateBuffer[this.defaultEffect + 0]] != this.defaultEffect) {
                        this.placeUnit(this.defaultEffect, this.stateBuffer[this.defaultEffect + 4444], true, true);
                    }
                    if (this.attackFlag22) {
                        this.stats[0][17] = (short)this.defaultEffect;
                        this.attackFlag22 = false;
                        this.boardPanel.select(this.defaultEffect);
                    }
                    this.releaseUnit(this.defaultEffect);
                    this.flagA = false;
                }
                this.defaultEffect = this.activeSlot;
            } else if (this.cursorBlocked) {
                this.placeUnit(this.activeSlot, this.selectedUnit, true, true);
                this.cursorBlocked = false;
            } else {
                this.cursorBlocked = true;
                this.abortRequested = true;
            }
            // Selects the negated field 4444 of the unit when its field 4646 is not negative and
            // its field 2828 is neither 92 nor 106; otherwise it selects the slot itself.
            this.selectUnit(this.stateBuffer[this.activeSlot + 4646] >= 0 && this.stateBuffer[this.activeSlot + 2828] != 92 && this.stateBuffer[this.activeSlot + 2828] != 106 ? -this.stateBuffer[this.activeSlot + 4444] : this.activeSlot, 0);
            return;
        }
        if (this.flags[6]) {
            this.clearPending();
            this.setAction(0);
            // The command number is read from the table at dataOffsets[138] + 416, indexed by the
            // code.
            this.commandCode = this.byteTable[this.dataOffsets[138] + 416 + this.actionCodes[this.cursorIndex]];
            return;
        }
        if (this.actionCodes[this.cursorIndex] == 17) {
            this.setAction(3);
            return;
        }
        if (this.actionCodes[this.cursorIndex] == 16 || this.actionCodes[this.cursorIndex] == 26) {
            // Codes 16 and 26 share this path; the second argument is true only for 16.
            this.setUnitFacing(this.selectedUnit, this.actionCodes[this.cursorIndex] == 16);
            this.setMenuState(true, true, false, false);
            this.actionType2 = 0;
            return;
        }
        if (this.actionCodes[this.cursorIndex] == 27) {
            // Resets field 8566 from a table row chosen by field 9115 and a column chosen by field
            // 8749. Example: 9115 = 2 and 8749 = 3 read dataOffsets[138] + 8 * 26 + 3, that is
            // offset 211. Field 8505 is then clamped down to the new value.
            this.stateBuffer[this.selectedUnit + 8566] = this.byteTable[this.dataOffsets[138] + ((int)this.stateBuffer[this.selectedUnit + 9115] + 7 - 1) * 26 + (int)this.stateBuffer[this.selectedUnit + 8749]];
            if (this.stateBuffer[this.selectedUnit + 8505] > this.stateBuffer[this.selectedUnit + 8566]) {
                this.stateBuffer[this.selectedUnit + 8505] = this.stateBuffer[this.selectedUnit + 8566];
            }
            if (this.stateBuffer[this.selectedUnit + 8505] > this.byteTable[this.dataOffsets[138] + ((int)this.stateBuffer[this.selectedUnit + 9115] + 7 - 1) * 26 + (int)this.stateBuffer[this.selectedUnit + 8749]]) {
                this.stateBuffer[this.selectedUnit + 8505] = this.byteTable[this.dataOffsets[138] + ((int)this.stateBuffer[this.selectedUnit + 9115] + 7 - 1) * 26 + (int)this.stateBuffer[this.selectedUnit + 8749]];
            }
            byte[] byArray = this.stateBuffer;
            int n2 = this.selectedUnit + 9054;
            // Sets bit 0 of field 9054 and keeps its other bits; code 28 below does the same.
            byArray[n2] = (byte)(byArray[n2] | 1);
            this.abortRequested = true;
            return;
        }
        if (this.actionCodes[this.cursorIndex] == 28) {
            byte[] byArray = this.stateBuffer;
            int n3 = this.selectedUnit + 9054;
            byArray[n3] = (byte)(byArray[n3] | 1);
            this.abortRequested = true;
            return;
        }
        if (this.actionCodes[this.cursorIndex] == 10) {
            this.setBattleFlags(true, false, false, false, false, true, false, false, false);
            this.abortRequested = true;
            return;
        }
        if (this.actionCodes[this.cursorIndex] == 11) {
            this.bonusAActive = true;
            this.setAction(2);
            this.commandCode = 100;
            this.clearPending();
            return;
        }
        if (this.actionCodes[this.cursorIndex] == 14) {
            this.flagC2 = false;
            this.bonusAActive = false;
            this.boardPanel.refresh();
            this.abortRequested = true;
            return;
        }
        if (this.actionCodes[this.cursorIndex] == 12) {
            this.bonusBActive = true;
            this.setAction(2);
            this.commandCode = 100;
            this.clearPending();
            return;
        }
        if (this.actionCodes[this.cursorIndex] == 15) {
            this.flagD = false;
            this.bonusBActive = false;
            this.boardPanel.refresh();
            this.abortRequested = true;
            return;
        }
        if (this.actionCodes[this.cursorIndex] >= 23 && this.actionCodes[this.cursorIndex] <= 25) {
            // Advances bannerKind 0 to 1 to 2 and back to 0, so the listed banner code moves from
            // 23 to 24 to 25 and back to 23.
            this.bannerKind = (byte)(this.bannerKind + 1);
            if (this.bannerKind > 2) {
                this.bannerKind = 0;
            }
            this.abortRequested = true;
            return;
        }
        if (this.actionCodes[this.cursorIndex] >= 6 && this.actionCodes[this.cursorIndex] <= 8) {
            this.setAction(2);
            // Maps codes 6, 7 and 8 to commands 20, 21 and 22.
            this.commandCode = this.actionCodes[this.cursorIndex] + 20 - 6;
            return;
        }
        if (this.actionCodes[this.cursorIndex] >= 6 && this.actionCodes[this.cursorIndex] != 29) {
            // Codes from 9 to 18 that no earlier branch handled do nothing, and nothing runs while
            // actionType2 is 3.
            if (this.actionCodes[this.cursorIndex] < 19) return;
            if (this.actionType2 == 3) return;
            byte by = 1;
            if (this.actionCodes[this.cursorIndex] == 22) {
                by = 2;
            }
            // Code 22 uses action type 2 and the other codes use 1. The command is code - 19, so
            // 19 gives 0 and 22 gives 3.
            this.setAction(by);
            this.commandCode = (byte)(this.actionCodes[this.cursorIndex] - 19);
            return;
        }
        this.addItemAction();
    }

    /**
     * Draws the two HUD sprites on every call. On the first call after a screen change
     * (enterPending) it also resets the cursor and marks dirty slot 10. It then sets the
     * actionFlags 53 and 54 pair to -1 and 1 for screens 10 to 13, or to 1 and -1 for screens 16,
     * 21 and 22; other screens keep their values.
     */
    private void drawHud() {
        if (this.enterPending) {
            this.enterPending = false;
            this.resetCursorState();
            if (this.animStep2 == 10 || this.animStep2 == 11 || this.animStep2 == 12 || this.animStep2 == 13) {
                this.actionFlags[53] = -1;
                this.actionFlags[54] = 1;
            } else if (this.animStep2 == 16 || this.animStep2 == 21 || this.animStep2 == 22) {
                this.actionFlags[53] = 1;
                this.actionFlags[54] = -1;
            }
            this.actionFlags[52] = -1;
            this.dirtyFlags[10] = true;
        }
        this.drawSprite((byte)10, 25, 64);
        this.drawSprite((byte)17, 0, 320);
    }

    /**
     * Handles codes 0 to 5 and 29, and acts only when the selected unit's field 8749 is 6. Code 29
     * stores step value 2 and the others store 3. The order goes to the held unit first, then to
     * every member of the active group. Without either it becomes a pending command.
     */
    private void addItemAction() {
        if (this.stateBuffer[this.selectedUnit + 8749] != 6) return;
        byte by = 3;
        if (this.actionCodes[this.cursorIndex] == 29) {
            by = 2;
        }
        if (this.defaultEffect > 0) {
            this.stateBuffer[this.defaultEffect + 3131] = (byte)(this.tileXPos + this.scrollX);
            this.stateBuffer[this.defaultEffect + 3232] = (byte)(this.boxScreenY + this.scrollY);
            // Action fields are 44 + code; for example code 2 stores 46. Fields 3131 and 3232 get
            // the cursor position plus the scroll offset.
            this.stateBuffer[this.defaultEffect + 2828] = (byte)(44 + this.actionCodes[this.cursorIndex]);
            this.stateBuffer[this.defaultEffect + 6161] = by;
            this.setMenuState(false, true, false, true);
            this.actionType2 = 1;
        } else if (this.activeGroup != -1) {
            // every member of the group gets the same target and action
            for (int n2 = 0; this.flags2[this.activeGroup][n2] > 0; ++n2) {
                this.stateBuffer[this.flags2[this.activeGroup][n2] + 3131] = (byte)(this.tileXPos + this.scrollX);
                this.stateBuffer[this.flags2[this.activeGroup][n2] + 3232] = (byte)(this.boxScreenY + this.scrollY);
                this.stateBuffer[this.flags2[this.activeGroup][n2] + 2828] = (byte)(44 + this.actionCodes[this.cursorIndex]);
                this.stateBuffer[this.flags2[this.activeGroup][n2] + 6161] = by;
            }
            this.setMenuState(true, true, false, false);
            this.actionType2 = 1;
        } else {
            this.setAction(1);
            // Command is -code - 1; for example code 0 gives -1 and code 29 gives -30.
            this.commandCode = -this.actionCodes[this.cursorIndex] - 1;
        }
        // Runs after every branch, so activeSlot becomes defaultEffect even when no unit was held.
        this.activeSlot = this.defaultEffect;
    }

    /**
     * Backs out one level. It does nothing while attackFlag22 is set. With actionType2 4 it only
     * calls setAction(-1). Otherwise it returns to the held-unit menu, the group menu or the base
     * menu, in that order of preference. It then clears the selected unit, flagA mode and
     * cursorBlocked.
     */
    private void cancelAction() {
        if (this.attackFlag22) {
            return;
        }
        this.abortRequested = false;
        if (this.actionType2 == 4) {
            this.setAction(-1);
        } else {
            if (this.defaultEffect != 0) {
                this.actionType2 = 1;
                this.activeSlot = this.defaultEffect;
                this.setMenuState(false, true, false, true);
            } else if (this.activeGroup != -1) {
                this.actionType2 = 1;
                this.setMenuState(true, true, false, false);
            } else {
                this.actionType2 = 0;
                this.setMenuState(true, true, false, false);
            }
            this.selectedUnit = 0;
            this.flagA = false;
            this.clearSelection();
            this.cursorBlocked = false;
        }
    }

    private void updateMoveFlags() {
        this.dirtyFlags[2] = true;
        // Action type 6 shows the arrows by cursor position. Other types show them by the scroll
        // window. Example: 6 entries, 4 visible rows, scrollOffset 1: both arrows show, 1 + 4 < 6.
        // At scrollOffset 2 the forward arrow goes.
        if (this.actionType == 6) {
            this.canMoveBack = this.cursorIndex > 0;
            this.canMoveForward = this.cursorIndex < this.itemCount2 - 1;
        } else {
            this.canMoveBack = this.scrollOffset > 0;
            this.canMoveForward = this.scrollOffset + this.blockedFlag < this.itemCount2;
        }
        // A unit entry becomes activeSlot at once, so the board follows the cursor before anything
        // is confirmed.
        if (this.actionCodes[this.cursorIndex] < 0) {
            this.activeSlot = (byte)(-this.actionCodes[this.cursorIndex]);
            this.setBattleFlags(false, false, this.flags[2], true, this.flags[5], false, false, false, false);
        } else if (this.flags[4]) {
            this.activeSlot = 0;
            this.setMenuState(true, false, true, false);
        }
        // Both flags are cleared first, so at most one of flags[7] and flags[8] is set for the
        // current entry.
        this.flags[8] = false;
        this.flags[7] = false;
        if (this.actionType == 6 || this.actionCodes[this.cursorIndex] >= 6 && this.actionCodes[this.cursorIndex] <= 8 || this.actionCodes[this.cursorIndex] == 16) {
            this.dirtyFlags[8] = true;
            this.flags[8] = true;
        } else if (this.actionCodes[this.cursorIndex] >= 0 && this.actionCodes[this.cursorIndex] < 6) {
            this.dirtyFlags[7] = true;
            this.flags[7] = true;
        }
    }

    /**
     * Switches to flagA unit picking. It resets the cursor, the scroll window and the held unit,
     * then moves activeSlot forward to an occupied slot. The search starts from the current
     * activeSlot, and it needs an occupied slot at or after that index.
     */
    private void startSelection() {
        this.flagA = true;
        this.cursorIndex = 0;
        this.scrollOffset = 0;
        this.defaultEffect = 0;
        // skip to the first slot that holds a unit
        while (this.stateBuffer[this.activeSlot + 1919] <= 0) {
            this.activeSlot = (byte)(this.activeSlot + 1);
        }
        this.abortRequested = true;
    }

    /**
     * Runs one screen-logic frame. checkCancel goes first, so screen 27 can leave before the rest
     * looks at the flags. Then comes one of these: the transition screens 22 and 23, a one-shot
     * advance, direction handling, or a consumed confirm that runs the screen script.
     * finishKeyHandling is skipped by the early return on screen 32. An exception ends the frame
     * quietly.
     */
    private void runFrame() {
        try {
            this.checkCancel();
            if (this.animStep2 == 22 || this.animStep2 == 23) {
                this.handleTransition();
            } else if (flagP) {
                flagP = false;
                this.advanceScreen();
            } else if (!this.armorFlag && !cancelRequested && !this.endFlag || this.blockedFlag_ > 0 || this.comboCount != 0 || this.animStep2 >= 28 && this.animStep2 != 32) {
                if (this.flagC) {
                    this.handleLeftKey();
                } else if (this.costFlag) {
                    this.handleRightKey();
                }
            } else {
                this.endFlag = false;
                this.armorFlag = false;
                cancelRequested = false;
                this.actionPending2 = false;
                this.cooldown = 4;
                if (this.animStep2 == 32) {
                    return;
                }
                this.processScript();
            }
            this.finishKeyHandling();
        }
        catch (Exception exception) {
        }
    }

    private void checkCancel() {
        // On screen 27 a confirm or cancel consumes the request and clears the selection. It pops
        // the return stack: animStep2 takes animTarget and animTarget takes altState. It restores
        // eventArg and saves state when mode is positive.
        if (this.animStep2 == 27 && (this.armorFlag || cancelRequested)) {
            this.armorFlag = false;
            cancelRequested = false;
            this.actionPending2 = false;
            this.cooldown = 4;
            this.clearSelection();
            this.animStep2 = this.animTarget;
            this.animTarget = this.altState;
            this.enterPending = true;
            this.eventArg = this.savedEventArg;
            if (this.mode > 0) {
                this.saveState();
            }
        }
    }

    /**
     * Runs the transition screens. It first moves to animTarget and marks the screen as entered.
     * Step 0 starts the level's phase; when that leads to screen 18, the level message is shown.
     * Step 1 picks a target and chooses screen 10 or 11 as the result. Step 2 waits on checkTimer;
     * when it returns false, the next frame runs step 0.
     */
    private void handleTransition() {
        this.animStep2 = this.animTarget;
        this.enterPending = true;
        if (this.screenKind4 == 0) {
            this.beginPhase(this.level);
            if (this.animStep2 == 18) {
                this.setMenuState(true, true, false, false);
                this.idle = 0;
                // showMessage runs with the screen set to 28, and screen 18 is restored
                // afterwards.
                this.animStep2 = 28;
                this.showMessage(this.byteTable[this.dataOffsets[303] + this.level]);
                this.animStep2 = 18;
            }
        } else if (this.screenKind4 == 1) {
            // delta is incremented only while delayTimer is from 1 to 40.
            if (this.delayTimer > 0 && this.delayTimer < 41) {
                this.delta = (byte)(this.delta + 1);
            }
            // Levels below 7 use pickTarget(1) and the result is kept in delta. Later levels use
            // pickTarget(2) and keep it in canAdvance. On success eventArg is 67 and on failure
            // 66.
            int n2 = this.level < 7 ? 1 : 2;
            if (!this.pickTarget(n2)) {
                if (this.level < 7) {
                    this.delta = (byte)-1;
                } else {
                    this.canAdvance = false;
                }
                this.eventArg = 66;
            } else {
                this.eventArg = 67;
                this.pickTarget(0);
            }
            if (this.level < 7) {
                this.animTarget = (byte)(this.delta > -1 ? 10 : 11);
            } else {
                this.animTarget = (byte)(this.canAdvance ? 10 : 11);
            }
            this.redrawNeeded = true;
            // actionTaken is 1 only while the board is drawn and the frame is finished here.
            this.actionTaken = 1;
            this.drawBoard();
            this.finishFrame();
            this.actionTaken = 0;
        } else if (this.screenKind4 == 2) {
            int n3 = this.level >= 7 ? 2 : 1;
            if (!this.checkTimer(n3)) {
                this.animTarget = this.animStep2;
                this.screenKind4 = 0;
                // Moves to screen 23 with step 0, so the next runFrame calls handleTransition
                // again and that runs beginPhase.
                this.animStep2 = 23;
            }
        }
    }

    /**
     * Leaves the current screen on a one-shot advance. It reads the per-screen byte tables in the
     * row at dataOffsets[153]; the blocks at offsets 29, 58, 87, 116 and 145 are each indexed by
     * animStep2. A block value of 1 pops back to animTarget, and a larger value jumps to that
     * screen. enterPending is always set at the end.
     */
    private void advanceScreen() {
        if (this.animStep2 == 32) {
            this.animStep2 = this.homeMode;
            this.enterPending = true;
            return;
        }
        // A value of 1 in block 29 sends any screen to 28; leaving screen 25 this way also clears
        // the pending action.
        if (this.byteTable[this.dataOffsets[153] + 29 + this.animStep2] == 1) {
            if (this.animStep2 == 25) {
                this.setAction(-1);
                this.abortRequested = false;
                this.initDone = false;
            }
            this.animStep2 = 28;
        } else if (this.animStep2 == this.homeMode) {
            this.animTarget = this.animStep2;
            this.animStep2 = 30;
        } else if (this.animStep2 == 20) {
            // Screen 20 is left only when its block 145 entry is 0; otherwise only enterPending
            // changes.
            if (this.byteTable[this.dataOffsets[153] + 145 + 20] == 0) {
                this.prevPosX = this.tileXPos;
                this.savedTileX = this.boxScreenY;
                this.prevScrollX = this.scrollX;
                this.prevScrollY = this.scrollY;
                this.animStep2 = 28;
                this.setBattleFlags(this.flagsBuffer[0], this.flagsBuffer[1], this.flagsBuffer[2], this.flagsBuffer[3], this.flagsBuffer[4], this.flagsBuffer[5], this.flagsBuffer[6], this.flagsBuffer[7], this.flagsBuffer[8]);
            }
        } else if (this.animStep2 == 16 && this.eventArg == 60) {
            this.screenKind4 = 0;
            this.animStep2 = 22;
            this.eventArg = 69;
            this.animTarget = 18;
        } else if (this.animStep2 == 2) {
            this.animStep2 = this.homeMode;
            this.animTicks = 0;
        } else if (this.animStep2 == this.altOptionState || this.animStep2 == 9) {
            this.animStep2 = 13;
            this.animTicks = 1;
        } else if (this.animStep2 == 14) {
            this.returnToMap();
        } else if (this.byteTable[this.dataOffsets[153] + 58 + this.animStep2] == 1) {
            // Screen 12 calls pickTarget(0) before the pop. A pop also takes animTarget from
            // altState, restores animTicks from pendingState and sets gameOver.
            if (this.animStep2 == 12) {
                this.pickTarget(0);
            }
            this.animStep2 = this.animTarget;
            this.animTarget = this.altState;
            this.animTicks = this.pendingState;
            this.idle = 0;
            this.gameOver = true;
        } else if (this.byteTable[this.dataOffsets[153] + 58 + this.animStep2] > 1) {
            this.animStep2 = this.byteTable[this.dataOffsets[153] + 58 + this.animStep2];
            this.animTarget = this.altState;
            this.animTicks = this.pendingState;
            this.idle = 0;
        }
        this.enterPending = true;
    }

    /**
     * Runs the current screen's script. The script byte is at dataOffsets[151] + (the screen's
     * start in dataOffsets[152]) + animTicks. Example: start 40 with animTicks 1 reads entry 41.
     * Screens with their own branch are tested before the byte, so the byte only matters on other
     * screens. enterPending is always set at the end.
     */
    private void processScript() {
        byte by = this.byteTable[this.dataOffsets[151] + (int)this.byteTable[this.dataOffsets[152] + this.animStep2] + this.animTicks];
        // Sets altOptionState to 8 before the dispatch, so screen 8 reaches the confirmEntry
        // branch in this same call.
        if (this.altMenuEnabled) {
            this.altOptionState = 8;
            this.effectKind2 = 4;
        }
        if (this.byteTable[this.dataOffsets[153] + 87 + this.animStep2] == 1) {
            this.animStep2 = this.animTarget;
        } else if (this.animStep2 == 19) {
            this.prevPosX = this.tileXPos;
            this.savedTileX = this.boxScreenY;
            this.prevScrollX = this.scrollX;
            this.prevScrollY = this.scrollY;
            this.animStep2 = 28;
        } else if (this.animStep2 == 20) {
            this.confirmTarget();
        } else if (this.animStep2 == 18 || this.animStep2 == 17) {
            this.showMessage(-1);
        } else if (this.animStep2 == 15) {
            this.openMenuAction();
        } else if (this.animStep2 == 16) {
            this.openStatusMenu();
        } else if (this.animStep2 == 12) {
            this.openFormMenu();
        } else if (this.animStep2 == 13) {
            this.openBattleMenu();
        } else if (this.animStep2 == this.altOptionState) {
            this.confirmEntry();
        } else if (this.animStep2 == 9) {
            // The script byte chooses the level: the entry is at dataOffsets[249] + byte - 25.
            this.level = this.byteTable[by + this.dataOffsets[249] - 25];
            this.screenKind4 = 0;
            this.animStep2 = 22;
            this.eventArg = 69;
            this.animTarget = 29;
        } else if (this.animStep2 == 24) {
            this.openShop();
        } else if (this.animStep2 == 25) {
            ++this.animTicks;
            // Screen 25 loops animTicks from 0 up to the length in dataOffsets[307] for the
            // current idle value, wrapping to 0. The frame is read from that idle's sequence and
            // stored in animFrames[4] plus 33.
            if (this.animTicks >= this.byteTable[this.dataOffsets[307] + this.idle]) {
                this.animTicks = 0;
            }
            this.animFrames[4] = (short)(this.byteTable[this.dataOffsets[305] + this.byteTable[this.dataOffsets[306] + this.idle] + this.animTicks] + 33);
            this.dirtyFlags[2] = true;
        } else if (this.animStep2 == 14) {
            // animTicks is narrowed to a byte here.
            savedSlot = (byte)this.animTicks;
            this.renderer.setLayer(0);
            this.renderer.setLayer(1);
            this.animStep2 = 16;
        } else if (by == 6) {
            this.animStep2 = 28;
        } else if (by == 0) {
            // Byte 0 shows screen 2 and saves the script position in pendingState; advanceScreen
            // later returns from screen 2 to homeMode.
            this.animTarget = this.animStep2;
            this.animStep2 = 2;
            this.pendingState = this.animTicks;
        } else if (by == 12) {
            this.level = 0;
            this.animTarget = this.animStep2;
            // Byte 12 sets the level to 0, then goes to screen 3 when expected is at least 0, or
            // to screen 13 at tick 1.
            if (this.expected > -1) {
                this.animStep2 = 3;
            } else {
                this.animStep2 = 13;
                this.animTicks = 1;
            }
            this.pendingState = 0;
        } else if (by == 13) {
            this.openSpellMenu();
        } else if (by == 10) {
            this.openItemMenu();
        } else if (by == 11) {
            this.animStep2 = 31;
        } else if (by == 9) {
            this.openEquipMenu();
        } else if (by == 5) {
            this.animTarget = this.animStep2;
            this.animStep2 = 30;
            this.pendingState = this.animTicks;
        } else if (by == 1) {
            this.resetSelection();
            // Bytes 1 and 3 write 4 or 2 into this screen's block 116 entry, set idle to 1 or 0
            // and show text 70 or 74.
            this.byteTable[this.dataOffsets[153] + 116 + this.animStep2] = 4;
            this.idle = 1;
            this.renderer.showText(70);
        } else if (by == 3) {
            this.resetSelection();
            this.byteTable[this.dataOffsets[153] + 116 + this.animStep2] = 2;
            this.idle = 0;
            this.renderer.showText(74);
        } else if (by == 2) {
            this.animTarget = this.animStep2;
            this.animStep2 = 12;
            this.pendingState = this.animTicks;
            this.animTicks = 1;
            // Rewrites entries 1 and 3 of screen 12's own script before jumping there. Example:
            // mode 4 stores 4 / 2 + 17 = 19; cursorLimit 1 stores 18.
            this.byteTable[this.dataOffsets[151] + this.byteTable[this.dataOffsets[152] + 12] + 1] = (byte)(this.mode / 2 + 17);
            this.byteTable[this.dataOffsets[151] + this.byteTable[this.dataOffsets[152] + 12] + 3] = (byte)(this.cursorLimit + 17);
        } else if (by == 4) {
            this.animStep2 = 32;
        } else if (by == 7) {
            this.openItemMenuAlt();
        } else if (by == 8) {
            this.animTarget = this.animStep2;
            this.animStep2 = 16;
            this.pendingState = this.animTicks;
            this.eventArg = 63;
        }
        this.enterPending = true;
    }

    /**
     * Confirms the target on screen 20, but only when its block 145 entry is 0. Action kinds 14
     * and 15 test reach from auraPosition, with range 4 or 2. On success the unit's field 6161 is
     * set to 2. Other kinds select actionCode. Cursor and scroll positions are saved, and the
     * screen goes to 28. With attackFlag22 set it then starts unit picking at once.
     */
    private void confirmTarget() {
        if (this.byteTable[this.dataOffsets[153] + 145 + 20] == 0) {
            if (this.actionKind != 14 && this.actionKind != 15) {
                this.selectUnit(this.actionCode, 0);
            } else {
                this.setSelectedUnit(this.auraPosition);
                this.lockUnit(this.auraPosition);
                this.boardPanel.unitIndex = this.auraPosition;
                this.boardPanel.side = 0;
                if (this.boardPanel.checkReach(this.actionKind == 14 ? 4 : 2)) {
                    this.stateBuffer[this.auraPosition + 6161] = 2;
                }
            }
            this.clearPending();
            if (this.actionType2 == 3) {
                // cancelAction returns at once while attackFlag22 is set, so in that case only
                // setAction(-1) takes effect here.
                this.setAction(-1);
                this.cancelAction();
            } else {
                this.setBattleFlags(this.flagsBuffer[0], this.flagsBuffer[1], this.flagsBuffer[2], this.flagsBuffer[3], this.flagsBuffer[4], this.flagsBuffer[5], this.flagsBuffer[6], this.flagsBuffer[7], this.flagsBuffer[8]);
            }
        } else {
            this.setBattleFlags(this.flagsBuffer[0], this.flagsBuffer[1], this.flagsBuffer[2], this.flagsBuffer[3], this.flagsBuffer[4], this.flagsBuffer[5], this.flagsBuffer[6], this.flagsBuffer[7], this.flagsBuffer[8]);
        }
        this.prevPosX = this.tileXPos;
        this.savedTileX = this.boxScreenY;
        this.prevScrollX = this.scrollX;
        this.prevScrollY = this.scrollY;
        this.animStep2 = 28;
        if (this.attackFlag22) {
            this.fillValue = 0;
            this.clearPending();
            this.setAction(-1);
            this.abortRequested = false;
            this.setBattleFlags(true, false, false, false, true, false, false, false, false);
            this.actionType2 = 2;
            this.dirtyFlags[4] = true;
            this.updateScroll();
            // startSelection turns on flagA. With attackFlag22 still set, addUnitActions lists
            // only units of type 12 and above, and executeAction clears the flag when a unit is
            // picked.
            this.startSelection();
        }
    }

    /**
     * Draws sprite 11 once per screen entry, unlike drawHud. actionFlags[55] is 1 only during that
     * draw, and the entry also sets eventArg to 69.
     */
    private void updateAnimation() {
        if (this.enterPending) {
            this.enterPending = false;
            this.dirtyFlags[11] = true;
            this.eventArg = 69;
            this.actionFlags[55] = 1;
            this.drawSprite((byte)11, 0, 0);
            this.actionFlags[55] = -1;
        }
    }

}
