/*
 * Runs the game's main canvas: it draws the selection box and unit markers, rebuilds the HUD
 * panel, plays black-bar screen transitions and cutscene frames, loads and prepares scenes, draws
 * a run-length colored minimap, advances turns and dispatches cursor input each frame. Nearly all
 * state is held in shared fields. Data tables live in byteTable at starts given by dataOffsets,
 * and per-entity values live in stateBuffer at fixed strides plus an entity index. HUD changes go
 * through hudValues (last value drawn) and hudPending (change marks), and setting hudDirty
 * requests a redraw. loadScene sets busy and stores scroll and flag state that advanceTurn later
 * restores, so the two run as a pair.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static byte activeLayer;
    /**
     * Drawing layers, selected by frameMap entries, activeLayer or colorSlot; drawing methods
     * always reach a layer through one of those indexes.
     */
    static final Graphics[] graphicsLayers;
    static final Image[] images2;
    static byte cellWidth;
    static byte barLevel;
    /**
     * One flat table; each sub-table starts at byteTable[dataOffsets[k]] and is read with a fixed
     * stride per row.
     */
    byte[] byteTable;
    short[] dataOffsets;
    boolean[] flags;
    byte[][] flags2;
    short[][] stats;
    int currentMode;
    int areaY;
    int areaColumns;
    int areaRows;
    int cellColor;
    int comboCount;
    int entityAttack;
    int blockedFlag;
    int entitySpeed;
    int entityRange;
    int actionTarget;
    int activeEffects;
    int animationStep;
    int dirY;
    byte currentCode;
    byte hudKind;
    byte lockKind;
    byte hasItem;
    byte fillValue;
    byte actionCode;
    byte currentState;
    byte statusIndex;
    byte boxScreenY;
    byte lampKind;
    byte panelOffset;
    int panelHeight;
    byte statusIcon;
    short[] hudStatOffsets;
    boolean redrawNeeded;
    boolean[] dirtyFlags;
    /**
     * Paired with hudValues by slot index: a slot holds 1 when it changed and must be redrawn, 0
     * when unchanged, and -1 when it is skipped.
     */
    short[][] spriteTable;
    int heightOffset;
    int hudHeight;
    int clipX;
    int clipY;
    int clipW;
    int clipH;
    int focusPosition;
    short mapWidth;
    boolean transitionActive;
    byte[] frameMap;
    byte[][] tileMap;
    int colEnd;
    short mapHeight;
    int[] hudOffsets;
    /**
     * Last value shown in each HUD slot; compared with fresh values so that only changed slots are
     * marked.
     */
    short[] hudValues;
    boolean[] flagsBuffer;
    int blinkPhase;
    /**
     * Per-entity records: field f of entity e is at f + e, so offsets such as 2828 or 6868 select
     * a field and the added index selects the entity.
     */
    byte[] stateBuffer;
    int frameCounter;
    int rowEnd;
    boolean armorFlag;
    boolean dirtyFlag;
    boolean endFlag;
    byte[] hudPending;
    byte activeSlot;
    int selectionWidth;
    byte auraKind;
    byte auraKind2;
    /**
     * Entity indexes for the current scene, copied in by loadScene and zeroed by advanceTurn; a 0
     * entry is treated as empty.
     */
    byte[] effectBuffer;
    byte level;
    byte[] statusCodes;
    boolean busy;
    byte actionCode2;
    boolean buttonDown;
    byte delayTimer;
    boolean cursorActive;
    byte[] menuSelection;
    byte actionTaken;
    int selectionHeight;
    /**
     * -1 means no message is waiting; updateHudStatus stores a positive HUD value here.
     */
    int pendingMessage = -1;
    boolean actionPending2;
    byte actionType2;
    boolean blocked2;
    byte baseX2;
    boolean animate;
    byte activeGroup;
    int idleCounter;
    boolean iconLocked;
    int anchorX;
    boolean hudDirty;
    int anchorY;
    boolean enterPending;
    byte scrollX;
    int flashTimer;
    byte prevScrollX;
    boolean attackFlag2;
    byte scrollY;
    boolean showEndIcon;
    byte prevScrollY;
    byte colorSlot;
    byte animStep2;
    int screenPosition;
    byte animTarget;
    int screenPosition2;
    boolean hasRemainder;
    byte altIndex;
    int baseX3;
    int baseY;
    int animTicks;
    BattleAi boardPanel;
    TextRenderer renderer;

    /**
     * Draws the rectangle between the anchor cell and the cursor cell, then adds blinking corner
     * markers around the unit under the cursor. Cells are 22 by 16 pixels and baseX2/boxScreenY
     * are screen cells, so map cells are those plus scrollX/scrollY.
     */
    private void drawSelection() {
        if (this.cursorActive) {
            int startCol;
            // The left edge is the smaller of the anchor's screen column and the cursor column, so
            // the box also works when the anchor is to the right of the cursor.
            if (this.anchorX - this.scrollX <= this.baseX2) {
                startCol = this.anchorX - this.scrollX;
            } else {
                startCol = this.baseX2;
            }
            this.screenPosition = startCol;
            // colEnd and rowEnd hold the start cell plus the scroll, minus one.
            this.colEnd = this.screenPosition + this.scrollX - 1;
            int startRow;
            if (this.anchorY - this.scrollY <= this.boxScreenY) {
                startRow = this.anchorY - this.scrollY;
            } else {
                startRow = this.boxScreenY;
            }
            this.screenPosition2 = startRow;
            this.rowEnd = this.screenPosition2 + this.scrollY - 1;
            this.screenPosition *= 22;
            this.screenPosition2 *= 16;
            // dx is the cursor's map column minus anchorX; its absolute value plus one is the box
            // width in cells. Example: anchorX 5, scrollX 2, baseX2 6 gives start column 3, dx 3
            // and a width of 4 cells, which is 88 pixels.
            int dx = this.scrollX + this.baseX2 - this.anchorX;
            int dy = this.scrollY + this.boxScreenY - this.anchorY;
            int absDx = dx;
            if (dx < 0) {
                absDx = dx * -1;
            }
            this.selectionWidth = absDx + 1;
            int absDy = dy;
            if (dy < 0) {
                absDy = dy * -1;
            }
            this.selectionHeight = absDy + 1;
            int width = (absDx + 1) * 22;
            int height = (absDy + 1) * 16;
            // Outline with a one-pixel shadow under it
            graphicsLayers[this.frameMap[1]].setColor(0);
            // The +11/+8 offset is half a cell; the black copy is drawn first at +1,+1 so the
            // colored outline drawn next lands on top.
            drawRectOutline(graphicsLayers[this.frameMap[1]], this.screenPosition + 11 + 1, this.screenPosition2 + 8 + 1, width, height);
            graphicsLayers[this.frameMap[1]].setColor(1105252);
            drawRectOutline(graphicsLayers[this.frameMap[1]], this.screenPosition + 11, this.screenPosition2 + 8, width, height);
        }
        // Read in map coordinates; for a marked unit the negated cell value is the entity index
        // used in stateBuffer.
        byte cell = this.tileMap[this.scrollY + this.boxScreenY][this.scrollX + this.baseX2];
        if (lookupFlag(cell) == 0) {
            int x = (this.stateBuffer[-cell + 8383] - this.scrollX) * 22;
            int y = (this.stateBuffer[-cell + 8444] - this.scrollY) * 16;
            // The unit's footprint in cells comes from byteTable sub-table 138, with width and
            // height rows 26 apart, selected by the value stored for this unit; the result is then
            // scaled to pixels.
            int w = this.byteTable[this.dataOffsets[138] + 104 + this.stateBuffer[-cell + 8749]] * 22;
            int h = this.byteTable[this.stateBuffer[-cell + 8749] + (this.dataOffsets[138] + 130)] * 16;
            // Corner markers around the unit under the cursor
            this.drawSprite(6, x, y, this.blinkPhase);
            // Corner sprites 6 to 9 are placed top-left, top-right, bottom-left and bottom-right;
            // blinkPhase sets their animation frame, and updateFrame resets it after each action.
            this.drawSprite(7, x + w, y, this.blinkPhase);
            this.drawSprite(8, x, y + h, this.blinkPhase);
            this.drawSprite(9, x + w, h + y, this.blinkPhase);
        }
    }

    /**
     * Rebuilds the HUD panel. frameMap[8] and [9] are held at 0 while it redraws and set to 2 when
     * it finishes.
     */
    private void resetFrame() {
        this.frameMap[8] = 0;
        this.frameMap[9] = 0;
        // Copies a 264-pixel-wide strip of the current image onto the current layer, placed at
        // hudHeight minus panelOffset.
        drawRegion(graphicsLayers[this.frameMap[0]], images2[this.frameMap[1]], 0, 0, 264, this.panelHeight, 0, this.hudHeight - this.panelOffset, 0);
        // Each of the 20 flagged slots is marked dirty and drawn at the y offset that hudOffsets
        // gives for its row in sub-table 195; bytes 20 to 39 of that table choose an extra image.
        for (byte slot = 0; slot < 20; slot++) {
            if (this.flags[slot]) {
                this.dirtyFlags[slot] = true;
                this.drawPanelAt(slot, 0, this.hudOffsets[this.byteTable[this.dataOffsets[195] + 0 + slot]]);
                this.colorSlot = this.frameMap[0];
                // Mode 1 draws image 524 at hudHeight, but not while animStep2 is 20; mode 2 draws
                // image 528 heightOffset pixels above y 320.
                if (this.byteTable[this.dataOffsets[195] + 20 + slot] == 1 && this.animStep2 != 20) {
                    this.drawHudImage(524, 0, this.hudHeight + 0);
                } else if (this.byteTable[this.dataOffsets[195] + 20 + slot] == 2) {
                    this.drawHudImage(528, 0, 320 - this.heightOffset);
                }
            }
        }
        this.frameMap[8] = 2;
        this.frameMap[9] = 2;
    }

    /**
     * Refreshes the group and menu HUD slots. New values go into hudPending first, and the loop
     * then turns them into change marks.
     */
    private void updateHudGroups() {
        this.hudPending[47] = this.statusIcon;
        // Groups 2 and 3 fill slots 48 and 49: 2 if the group is active, 1 if its first flags2
        // entry is positive, otherwise 0.
        for (int i = 0; i < 2; i++) {
            int state;
            if (this.activeGroup == i + 2) {
                state = 2;
            } else if (this.flags2[i + 2][0] > 0) {
                state = 1;
            } else {
                state = 0;
            }
            this.hudPending[i + 48] = (byte) state;
        }
        this.hudPending[50] = (byte) (this.menuSelection[0] + 41);
        this.hudPending[51] = this.byteTable[this.dataOffsets[304] + this.menuSelection[0]];
        // Covers five slots starting at the index in sub-table 195, byte 69. A changed value is
        // copied into hudValues and its pending byte becomes 1; for example a pending 2 over a
        // stored 1 leaves hudValues at 2 and pending at 1. A -1 slot is left alone.
        for (int i = this.byteTable[this.dataOffsets[195] + 60 + 9]; i < this.byteTable[this.dataOffsets[195] + 60 + 9] + 5; i++) {
            if (this.hudPending[i] != -1) {
                if (this.hudValues[i] != this.hudPending[i]) {
                    this.hudValues[i] = (short) this.hudPending[i];
                    this.hudPending[i] = 1;
                    this.hudDirty = true;
                } else {
                    this.hudPending[i] = 0;
                }
            }
        }
    }

    /**
     * Copies the 23 stats of the active slot into hudValues, starting at the base in sub-table
     * 195, byte 64. Each stat's field offset comes from hudStatOffsets through sub-table 147.
     */
    private void updateHudStats() {
        for (int i = 0; i < 23; i++) {
            if (this.stateBuffer[this.hudStatOffsets[this.byteTable[this.dataOffsets[147] + i]] + this.activeSlot]
                    != this.hudValues[this.byteTable[this.dataOffsets[195] + 60 + 4] + i]) {
                this.hudDirty = true;
                this.hudValues[this.byteTable[this.dataOffsets[195] + 60 + 4] + i] = (short) this.stateBuffer[this.hudStatOffsets[this.byteTable[this.dataOffsets[147] + i]]
                        + this.activeSlot];
                this.hudPending[this.byteTable[this.dataOffsets[195] + 60 + 4] + i] = 1;
            }
        }
        // Slots 11 and 12 are always redrawn together: a change in either marks both.
        if (this.hudPending[11] == 1 || this.hudPending[12] == 1) {
            this.hudPending[12] = 1;
            this.hudPending[11] = 1;
        }
        if (this.stateBuffer[this.activeSlot + 3636] == 0) {
            this.hudValues[29] = 0;
        }
        // Slot 14 is recomputed on every call and gets no pending mark, so it is drawn only when
        // some other slot triggers a redraw.
        this.hudValues[14] = (short) (this.stateBuffer[this.activeSlot + 6868] + 108);
    }

    /**
     * Picks the status message or icon. A positive hudValues[4] wins; it is queued as
     * pendingMessage, and status slots 3 and 5 are suppressed for that redraw.
     */
    private void updateHudStatus() {
        if (this.hudValues[4] > 0) {
            this.pendingMessage = this.hudValues[4];
            this.hudPending[3] = -1;
            this.hudPending[5] = -1;
            this.hudDirty = true;
        } else if (this.hudValues[5] != this.statusCodes[this.statusIndex] || this.dirtyFlags[this.currentMode]) {
            this.hudValues[5] = (short) this.statusCodes[this.statusIndex];
            this.hudPending[3] = 1;
            this.hudPending[5] = 1;
            short icon;
            // Codes of 10 and above map to code + 11 (12 gives 23); codes 0 to 9 map to code + 12
            // (3 gives 15). For negative codes the icon is 41 or 29 depending on the flags, and
            // otherwise it is the entity field at 6868 + 108, indexed by the negated code.
            if (this.statusCodes[this.statusIndex] >= 10) {
                icon = (short) (this.statusCodes[this.statusIndex] + 21 - 10);
            } else if (this.statusCodes[this.statusIndex] >= 0) {
                icon = (short) (this.statusCodes[this.statusIndex] + 12);
            } else if (this.showEndIcon) {
                icon = 41;
            } else if (!this.iconLocked && this.hasRemainder) {
                icon = 29;
            } else {
                icon = (short) (this.stateBuffer[-this.statusCodes[this.statusIndex] + 6868] + 108);
            }
            this.hudValues[3] = icon;
            // Slot 4 is set to -1 so that updateHudGroups-style passes skip it while the icon slot
            // is shown.
            this.hudPending[4] = -1;
            this.hudDirty = true;
        }
    }

    /**
     * Runs the screen transition for one frame, then any cutscene frame. A positive comboCount
     * closes black bars from top and bottom by 4 pixels per frame. Once it passes 164 it becomes
     * negative, and the reveal counts up by 4 until it reaches -48 or more; onTransitionDone is
     * called at both of those points.
     */
    private void drawTransition() {
        if (this.comboCount > 0 && !this.attackFlag2) {
            this.comboCount += 4;
            graphicsLayers[GameCanvas.activeLayer].setColor(0);
            fillBlock(graphicsLayers[GameCanvas.activeLayer], 0, 0, 240, this.comboCount + 16);
            fillBlock(graphicsLayers[GameCanvas.activeLayer], 0, 336 - this.comboCount, 240, this.comboCount);
            this.transitionActive = true;
            // Returns early while the bars are closing, so the cutscene steps below never run
            // during that phase. Example: 161 becomes 165, and since 165 - 4 > 160 it flips to
            // -165.
            if (this.comboCount - 4 <= 160) {
                return;
            }
            this.comboCount = -this.comboCount;
            this.transitionActive = false;
            this.onTransitionDone();
        }
        // For one frame the screen is blacked out above y 112 and from y 240, leaving only the
        // middle band open.
        if (this.enterPending && !this.attackFlag2) {
            this.dirtyFlags[12] = true;
            graphicsLayers[GameCanvas.activeLayer].setColor(0);
            fillBlock(graphicsLayers[GameCanvas.activeLayer], 0, 0, 240, 112);
            fillBlock(graphicsLayers[GameCanvas.activeLayer], 0, 240, 240, 96);
        }
        // Kind 1 in sub-table 155 is a sprite cutscene drawn in the middle band. blockedFlag
        // counts frames up to the limit at byte 84; a negative blockedFlag means it has finished.
        if (this.byteTable[this.dataOffsets[155] + 0 + this.entitySpeed] == 1) {
            if (this.blockedFlag >= 0) {
                if (this.blockedFlag >= this.byteTable[this.dataOffsets[155] + 84 + this.entitySpeed] && this.fillValue == 0) {
                    // The early return skips clearing enterPending; when entitySpeed is 0 the
                    // limit is reached without any drawing or end flag.
                    if (this.fillValue == 0 && this.entitySpeed != 0) {
                        this.blockedFlag = -1;
                        this.endFlag = true;
                        return;
                    }
                } else {
                    this.colorSlot = 0;
                    graphicsLayers[GameCanvas.activeLayer].setColor(0);
                    fillBlock(graphicsLayers[GameCanvas.activeLayer], 0, 112, 240, 128);
                    byte frame = this.byteTable[this.dataOffsets[155] + 28 + this.entitySpeed];
                    int step;
                    // When fillValue is nonzero the frame counter stays frozen, and frameCounter
                    // drives the sprite instead.
                    if (this.fillValue == 0) {
                        step = this.blockedFlag;
                    } else {
                        step = this.frameCounter;
                    }
                    this.drawSprite(frame + 98, 120, 176, step);
                    this.drawSprite(104, 120, 176, this.frameCounter);
                    int next;
                    if (this.fillValue == 0) {
                        next = this.blockedFlag + 1;
                    } else {
                        next = this.blockedFlag;
                    }
                    this.blockedFlag = next;
                }
            }
        } else if (this.byteTable[this.dataOffsets[155] + 0 + this.entitySpeed] >= 2 || this.byteTable[this.dataOffsets[155] + 0 + this.currentState] >= 2) {
            this.applyCutsceneStep();
            this.drawPanel();
        }
        this.enterPending = false;
        // The reveal phase: from -165 the value climbs -161, -157 and so on up to -45, which is at
        // least -48, so it is reset to 0.
        if (this.comboCount < 0) {
            this.comboCount += 4;
            this.transitionActive = true;
            if (this.comboCount >= -48) {
                this.comboCount = 0;
                this.transitionActive = false;
                this.onTransitionDone();
            }
        }
        // HUD panels 12 and 17 are drawn at the top and at y 320 only when no transition is
        // running and hasItem is set.
        if (this.comboCount == 0 && this.hasItem != 0) {
            this.drawPanelAt((byte) 12, 0, 0);
            this.drawPanelAt((byte) 17, 0, 320);
        }
    }

    /**
     * Advances a kind-2-or-higher cutscene by one step. It only acts when no transition is running
     * or the screen was just entered.
     */
    private void applyCutsceneStep() {
        if (this.entitySpeed > 0 && this.blockedFlag >= 0 && (this.comboCount == 0 || this.enterPending)) {
            // On the first step only, each entity listed in effectBuffer gets values from
            // sub-table 196: rows are 33 bytes long, the row is the effect index capped at 6, and
            // the column group is 3 times the cutscene frame. Example: effect 8 with frame 2 reads
            // bytes 6*33 + 6 to 6*33 + 8.
            if (this.blockedFlag == 0 && this.byteTable[this.dataOffsets[155] + 28 + this.entitySpeed] > 0) {
                for (int i = 0; i < this.effectBuffer.length; i++) {
                    if (this.effectBuffer[i] != 0) {
                        int row;
                        if (i > 6) {
                            row = 6;
                        } else {
                            row = i;
                        }
                        if (this.byteTable[this.dataOffsets[196] + row * 33 + 0 + this.byteTable[this.dataOffsets[155] + 28 + this.entitySpeed] * 3] != 0) {
                            this.stateBuffer[this.effectBuffer[i] + 2929] = this.byteTable[this.dataOffsets[196] + row * 33 + 0
                                    + this.byteTable[this.dataOffsets[155] + 28 + this.entitySpeed] * 3];
                            this.stateBuffer[this.effectBuffer[i] + 1313] = this.byteTable[this.dataOffsets[196] + row * 33 + 2
                                    + this.byteTable[this.dataOffsets[155] + 28 + this.entitySpeed] * 3];
                            // 105 marks the entity as touched by the cutscene; advanceTurn later
                            // replaces it with 69 or 57.
                            this.stateBuffer[this.effectBuffer[i] + 2828] = 105;
                        }
                        if (this.byteTable[this.dataOffsets[196] + row * 33 + 1 + this.byteTable[this.dataOffsets[155] + 28 + this.entitySpeed] * 3] != 0) {
                            this.stateBuffer[this.effectBuffer[i] + 606] = (byte) (this.byteTable[row * 33 + this.dataOffsets[196] + 1
                                    + this.byteTable[this.dataOffsets[155] + 28 + this.entitySpeed] * 3] - 10);
                            this.stateBuffer[this.effectBuffer[i] + 808] = 0;
                        }
                        this.stateBuffer[this.effectBuffer[i] + 3030] = 0;
                    }
                }
            }
            // At the limit blockedFlag becomes -2. Without an item the cutscene ends here; with an
            // item the increment below makes it -1, which is still not positive, so
            // advanceCutscene is skipped.
            if (this.blockedFlag >= this.byteTable[this.dataOffsets[155] + 84 + this.entitySpeed]) {
                this.blockedFlag = -2;
                if (this.hasItem == 0) {
                    this.endFlag = true;
                    return;
                }
            }
            this.blockedFlag++;
            if (this.blockedFlag > 0) {
                this.advanceCutscene();
            }
        }
    }

    /**
     * Redraws the middle play band for a cutscene frame. It runs when an action is set, when the
     * state's limit byte is at least -1, or when a cutscene step is in progress.
     */
    private void drawPanel() {
        if (this.actionCode != 0 || this.byteTable[this.dataOffsets[155] + 84 + this.currentState] >= -1 || this.blockedFlag > 0) {
            if (this.enterPending) {
                this.redrawNeeded = true;
                this.colorSlot = 1;
                this.refreshPanel();
            }
            // In the attackFlag2 states the band is not redrawn each frame; instead a full rebuild
            // of panel, board and HUD happens once, on the frame the screen is entered.
            if (this.attackFlag2) {
                if (this.enterPending) {
                    this.enterPending = false;
                    this.redrawNeeded = true;
                    this.refreshPanel();
                    this.drawBoard();
                    this.resetFrame();
                    this.dirtyFlags[12] = true;
                }
            } else if (this.comboCount == 0 || this.enterPending) {
                this.entityAttack = 0;
                if (this.entitySpeed == 24) {
                    // Only entitySpeed 24 shakes the band: the copy is shifted down by
                    // entityAttack, and its height shrinks by the same amount so the source stays
                    // inside the 128-pixel band.
                    this.entityAttack = this.randomRange(255, 8);
                }
                drawRegion(graphicsLayers[this.frameMap[0]], images2[this.frameMap[1]], 0, 120, 264, 128 - this.entityAttack, 0, this.entityAttack + 120, 0);
                if (this.entitySpeed == 24) {
                    graphicsLayers[GameCanvas.activeLayer].setColor(0);
                    fillBlock(graphicsLayers[GameCanvas.activeLayer], 0, 96, 240, 16);
                    fillBlock(graphicsLayers[GameCanvas.activeLayer], 0, 240, 240, 16);
                }
                this.colorSlot = 0;
                // The clip fields describe the band while drawBoard runs, and are then set to 528
                // by 704 afterwards.
                this.clipX = 0;
                this.clipY = 120;
                this.clipW = 264;
                this.clipH = 128;
                fillClipped(graphicsLayers[this.colorSlot], this.clipX, this.clipY, this.clipW, this.clipH);
                this.drawBoard();
                this.clipX = 0;
                this.clipY = 0;
                this.clipW = 528;
                this.clipH = 704;
                fillClipped(graphicsLayers[this.colorSlot], this.clipX, this.clipY, this.clipW, this.clipH);
            }
        }
    }

    /**
     * Loads scene currentCode. The steps run in order because later lookups use currentState and
     * entityRange set earlier.
     */
    private void loadScene() {
        this.resetBoard();
        this.clearSlots();
        this.lockKind = 0;
        this.animTicks = 0;
        this.renderer.showText(this.currentCode);
        // Sub-table 310 holds unsigned start indexes; the difference from the next entry gives
        // hudKind, the entry count.
        this.entityRange = (this.byteTable[this.dataOffsets[310] + 0 + this.currentCode]) & 0xff;
        this.currentState = this.byteTable[this.dataOffsets[311] + 229 + this.entityRange];
        // Code 4 or an unset state forces state 27, and it is written back into the table so later
        // loads see 27.
        if (this.currentCode == 4 || this.currentState == 0) {
            this.byteTable[this.dataOffsets[311] + 229 + this.entityRange] = this.currentState = 27;
        }
        this.hudKind = (byte) (((this.byteTable[this.dataOffsets[310] + 0 + this.currentCode + 1]) & 0xff) - this.entityRange);
        this.attackFlag2 = (this.currentState >= 27);
        this.actionTaken = 0;
        // The current animStep2 is saved in animTarget, and advanceTurn restores it when the scene
        // ends without chaining.
        this.animTarget = this.animStep2;
        this.animStep2 = 17;
        this.comboCount = this.byteTable[this.dataOffsets[155] + 56 + this.currentState];
        if (this.comboCount == 1) {
            this.resetFrame();
        }
        // advanceTurn adds one back to scrollY in its non-9 branch unless attackFlag2 is set and
        // flagsBuffer[3] is clear.
        if (this.currentState != 9 && !this.attackFlag2 && this.comboCount != 1) {
            --this.scrollY;
        }
        // flags[3] is skipped, so buffer index 3 holds flags[4]; advanceTurn passes this buffer to
        // setActionFlags in the same order.
        this.flagsBuffer = new boolean[] { this.flags[0], this.flags[1], this.flags[2], this.flags[4], this.flags[5], this.flags[6], this.flags[7], this.flags[8], this.flags[9] };
        this.setMoveFlags(true, true, false, false);
        this.busy = true;
        byte sceneIndex = this.byteTable[this.dataOffsets[310] + 71 + this.currentCode];
        // The scene's effect list is the slice of sub-table 156 bounded by two neighboring entries
        // of sub-table 157. effectBuffer must be at least that long, and entries past the slice
        // keep their old values.
        System.arraycopy(this.byteTable, this.dataOffsets[156] + this.byteTable[this.dataOffsets[157] + sceneIndex], this.effectBuffer, 0, this.byteTable[this.dataOffsets[157] + sceneIndex + 1] - this.byteTable[sceneIndex + this.dataOffsets[157]]);
    }

    /**
     * Applies fixed setup for a few scene codes. Entity fields, tiles and units are placed
     * directly, and every other code is left unchanged.
     */
    private void setupSpecialScene() {
        if (this.currentCode == 3) {
            this.addEffect(5, 20, 2);
            // The setup writes into fields of the entity stored in effect slot 2, which addEffect
            // is called with just before.
            this.stateBuffer[this.effectBuffer[2] + 6161] = 3;
            this.stateBuffer[this.effectBuffer[2] + 2828] = 105;
            this.stateBuffer[this.effectBuffer[2] + 6262] = 5;
            this.stateBuffer[this.effectBuffer[2] + 6363] = 10;
            this.stateBuffer[this.effectBuffer[2] + 1313] = 3;
            this.stateBuffer[this.effectBuffer[2] + 5050] = -1;
        }
        else if (this.currentCode == 37) {
            this.boardPanel.clearBoard();
            // lampKind is changed between setTile and pickCode calls, so each group is placed
            // while a different value is in force.
            this.lampKind = 1;
            this.boardPanel.setTile(4, 46, 9, (byte)0, (byte)9);
            this.pickCode((byte)0, (byte)48, (byte)9, (byte)3, (byte)0);
            this.stateBuffer[2934] = 14;
            this.stateBuffer[611] = 2;
            this.lampKind = 2;
            this.boardPanel.setTile(1, 44, 9, (byte)1, (byte)2);
            this.boardPanel.setTile(1, 45, 11, (byte)1, (byte)2);
            this.stateBuffer[658] = 7;
            this.boardPanel.setTile(1, 48, 11, (byte)1, (byte)2);
            this.stateBuffer[659] = 5;
            this.boardPanel.setTile(2, 48, 9, (byte)1, (byte)2);
            this.stats[0][17] = 0;
        }
        else if (this.currentCode == 38) {
            this.boardPanel.clearBoard();
            this.addUnit((byte)0, 2, 52, 18, 2, true, -1);
            this.addUnit((byte)0, 2, 54, 16, 2, true, -1);
            this.addUnit((byte)0, 2, 55, 19, 2, true, -1);
            this.addUnit((byte)0, 2, 58, 19, 2, true, -1);
            this.lampKind = 0;
            this.boardPanel.setTile(5, 60, 12, (byte)0, (byte)0);
            this.lampKind = 2;
            this.addEffect(57, 17, 1);
            this.renderer.clear();
        }
        else if (this.currentCode == 43) {
            this.playSequence(52, 7);
        }
        else if (this.currentCode == 45) {
            this.boardPanel.resetPieces();
            this.playSequence(57, 30);
            this.placeUnit(1, 54, 30, 5);
            this.placeUnit(1, 54, 31, 5);
            this.placeUnit(1, 55, 31, 5);
            this.placeUnit(1, 55, 32, 5);
        }
        else if (this.currentCode == 48) {
            // Runs setupScene at level 2, sets board phase 6 and finishes it, then places the
            // level 3 units.
            this.level = 2;
            this.setupScene();
            this.boardPanel.phase = 6;
            this.finishScene();
            this.level = 3;
            this.addUnit((byte)0, 24, 18, 67, 2, true, -1);
            this.addUnit((byte)0, 25, 19, 69, 2, true, -1);
            this.addUnit((byte)0, 25, 21, 71, 2, true, -1);
            this.stats[0][12] = 0;
            this.pickCode((byte)0, (byte)26, (byte)69, (byte)60, (byte)0);
            this.stats[0][17] = 1;
            this.boardPanel.setTile(7, 26, 69, (byte)0, (byte)2);
            this.addEffect(23, 69, 1);
            this.boardPanel.setTile(2, 1, 69, (byte)1, (byte)3);
            this.pickCode((byte)1, (byte)21, (byte)69, (byte)60, (byte)0);
            this.stateBuffer[659] = 0;
            this.stateBuffer[2982] = 42;
            this.setStateValue(53, -2);
            this.stateBuffer[657] = 0;
        }
    }

    /**
     * Draws the minimap. The visible map is clamped to cellWidth by barLevel cells, and each cell
     * is 5 by 4 pixels offset by -11,-8.
     */
    private void drawGrid() {
        this.areaColumns = ((this.mapWidth > GameCanvas.cellWidth) ? GameCanvas.cellWidth : this.mapWidth);
        this.areaRows = ((this.mapHeight > GameCanvas.barLevel) ? GameCanvas.barLevel : this.mapHeight);
        this.colorSlot = 1;
        this.drawText(this.spriteTable[1][1181] & 4095, -11, -8);
        // Cells of one color in a row are drawn as a single run
        int atRowEnd = 0;
        int lastCol = 0;
        int startRow = 0;
        // Cells of the same color are merged into one fill. Column areaColumns is an extra step
        // that only flushes the open run, so every row ends with lastCol at 0.
        for (int row = 0; row < this.areaRows; ++row) {
            int lastColor = -1;
            int startCol = 0;
            for (int col = 0; col <= this.areaColumns; ++col) {
                if (col == this.areaColumns) {
                    atRowEnd = 1;
                }
                else {
                    // probeCell sets cellColor for that map cell, and the comparison below reads
                    // that field.
                    this.probeCell(this.baseX3 + col, this.baseY + row);
                }
                if (atRowEnd == 0 && this.cellColor == lastColor) {
                    ++lastCol;
                }
                else {
                    // Example: colors A A B. Column 2 flushes A at x -11 with width 10 and starts
                    // B; the end-of-row step flushes B at x -1 with width 5.
                    if (lastCol > 0) {
                        graphicsLayers[this.colorSlot].setColor(lastColor);
                        fillBlock(graphicsLayers[this.colorSlot], startCol * 5 - 11, (this.areaY + startRow) * 4 - 8, lastCol * 5, 4);
                        lastCol = 0;
                    }
                    if (atRowEnd != 0) {
                        atRowEnd = 0;
                    }
                    else {
                        lastColor = this.cellColor;
                        lastCol = 1;
                        startRow = row;
                        startCol = col;
                    }
                }
            }
        }
    }

    /**
     * Ends the current scene turn. It ticks timers, runs the code-specific effects, releases the
     * scene's entities, restores scroll and flags, and then either returns to play or chains into
     * the next code.
     */
    private void advanceTurn() {
        this.boardPanel.tickTimers();
        // finishTurn runs with busy briefly false, and busy is set back to true afterwards because
        // the scene is still running.
        if (this.currentCode == 26) {
            this.busy = false;
            this.finishTurn();
            this.busy = true;
        }
        if (this.currentState == 9) {
            this.boardPanel.finishPhase();
        }
        else if (this.currentCode == 28) {
            this.addEffect(5, 11, 0);
            this.boardPanel.flagA &= 0xFE;
            this.boardPanel.cooldown[this.byteTable[this.dataOffsets[292] + 4]] = 0;
        }
        else if (this.currentCode == 34) {
            this.addEffect(48, 15, 5);
            this.boardPanel.flagA = 0;
        }
        else if (this.currentCode == 38) {
            this.addEffect(65, 18, 1);
            this.delayTimer = 1;
        }
        else if (this.currentCode == 44) {
            for (int n = 0; n < 10; ++n) {
                this.stateBuffer[n + 9601] = this.fillValue;
            }
            this.addEffect(53, 5, 0);
            this.setStateValue(this.fillValue, -2);
            this.renderer.clear();
        }
        else if (this.currentCode == 48) {
            this.delayTimer = 1;
            this.addEffect(45, 69, 6);
        }
        // Entities marked 105 during the cutscene become 69 if their field at 4646 is negative,
        // otherwise 57; every effect slot is then cleared to 0.
        for (int n2 = 0; n2 < this.effectBuffer.length; ++n2) {
            if (this.stateBuffer[this.effectBuffer[n2] + 2828] == 105) {
                if (this.stateBuffer[this.effectBuffer[n2] + 4646] < 0) {
                    this.stateBuffer[this.effectBuffer[n2] + 2828] = 69;
                }
                else {
                    this.stateBuffer[this.effectBuffer[n2] + 2828] = 57;
                }
            }
            this.effectBuffer[n2] = 0;
        }
        // Phases of 50 and above are reduced by 49 (53 becomes 4), and edgeByte is read from
        // sub-table 294 at phase - 1; code 15 uses 1000000 as the cooldown in place of
        // focusPosition.
        if (this.boardPanel.phase >= 50) {
            this.boardPanel.coolDown = ((this.currentCode == 15) ? 1000000 : this.focusPosition);
            this.boardPanel.phase -= 49;
            this.boardPanel.edgeByte = this.byteTable[this.dataOffsets[294] + this.boardPanel.phase - 1];
            this.boardPanel.bombCount = 0;
        }
        // State 9 restores the scroll saved earlier; other states save it and undo loadScene's
        // scrollY decrement.
        if (this.currentState != 9) {
            this.prevScrollX = this.scrollX;
            this.scrollY = ((this.attackFlag2 && !this.flagsBuffer[3]) ? this.scrollY : ((byte)(this.scrollY + 1)));
            this.prevScrollY = this.scrollY;
        }
        else {
            this.scrollX = this.prevScrollX;
            this.scrollY = this.prevScrollY;
        }
        // busy is cleared before updateTurn, so it runs as normal play.
        this.busy = false;
        this.updateTurn();
        this.prevScrollX = this.scrollX;
        this.prevScrollY = this.scrollY;
        // The listed codes, and code 2 when auraKind2 is 0, chain into the next code in place of
        // restoring play. All others restore the flags saved in loadScene and animStep2; only code
        // 59 skips setting actionTaken.
        if (this.currentCode != 0 && this.currentCode != 1 && (this.currentCode != 2 || this.auraKind2 != 0) && this.currentCode != 32 && this.currentCode != 36 && this.currentCode != 37 && this.currentCode != 39 && this.currentCode != 46 && this.currentCode != 47 && this.currentCode != 49 && this.currentCode != 55) {
            if (this.currentCode != 59) {
                this.actionTaken = 1;
            }
            this.redrawNeeded = true;
            this.setActionFlags(this.flagsBuffer[0], this.flagsBuffer[1], this.flagsBuffer[2], this.flagsBuffer[3], this.flagsBuffer[4], this.flagsBuffer[5], this.flagsBuffer[6], this.flagsBuffer[7], this.flagsBuffer[8]);
            this.animStep2 = this.animTarget;
        }
        else {
            ++this.currentCode;
            this.animStep2 = 28;
            this.enterState(this.currentCode);
            // Chaining into code 47 uses animStep2 18 and takes auraKind from sub-table 154, byte
            // 8.
            if (this.currentCode == 47) {
                this.animStep2 = 18;
                this.auraKind = this.byteTable[this.dataOffsets[154] + 8];
            }
        }
    }

    /**
     * Handles input for one frame. Cursor movement and press handlers run first, then any queued
     * action, then dialog and animation.
     */
    private void updateFrame() {
        this.updateCursor();
        // Release takes priority over press; with neither, idleCounter restarts.
        if (this.cursorActive && this.armorFlag) {
            this.armorFlag = false;
            this.handleCursorRelease();
        }
        else if (this.buttonDown && this.actionType2 != 3) {
            this.armorFlag = false;
            this.handleCursorPress();
        }
        else {
            this.idleCounter = 0;
        }
        // flashTimer separates a hold (4 or more with actionType2 1) from a short press (1 to 3,
        // unless blocked2).
        if (this.flashTimer >= 4 && this.actionType2 == 1) {
            this.handleHoldAction();
        }
        else if (this.flashTimer > 0 && this.flashTimer < 4 && !this.blocked2) {
            this.handleShortPress();
        }
        if (this.actionPending2) {
            this.actionPending2 = false;
            this.actionCode2 = 4;
            this.armorFlag = false;
            byte cell = this.tileMap[this.scrollY + this.boxScreenY][this.scrollX + this.baseX2];
            // Checks run in priority order. An altIndex from 51 to 100 moves the cursor onto that
            // piece's stored position (x at +0, y at +101) and selects it; otherwise the cell
            // under the cursor decides.
            if (this.actionType2 == 1 && this.altIndex >= 51 && this.altIndex <= 100) {
                this.baseX2 = (byte)(this.stateBuffer[this.altIndex + 0] - this.scrollX);
                this.boxScreenY = (byte)(this.stateBuffer[this.altIndex + 101] - this.scrollY);
                this.selectPiece(this.altIndex);
            }
            else if (this.actionType2 == 1 && cellKind(cell) != 0) {
                this.selectPiece(cell);
            }
            else if (this.actionType2 == 3) {
                this.handleUseItem();
            }
            else if (cellKind(cell) == 0) {
                this.setActiveSlot(cell);
            }
            else if (this.actionType2 == 0 && lookupFlag(cell) == 0) {
                this.setItemIndex((byte)(-cell));
            }
            else if (cellKind(this.altIndex) == 0) {
                this.setActiveSlot(this.altIndex);
                this.baseX2 = (byte)(this.stateBuffer[this.altIndex + 0] - this.scrollX);
                this.boxScreenY = (byte)(this.stateBuffer[this.altIndex + 101] - this.scrollY);
            }
            this.animate = true;
            // Resetting blinkPhase restarts the corner markers drawn by drawSelection.
            this.blinkPhase = 0;
        }
        this.updateDialog();
        // A new animation step is taken only when no movement is still in progress. Steps are
        // turned into pixels at 11 and 8, half of the 22 by 16 cell.
        if (this.animationStep == 0 && this.dirY == 0 && !this.dirtyFlag) {
            this.updateAnimation();
            this.actionTarget = this.animationStep * 11;
            this.activeEffects = this.dirY * 8;
        }
    }
}
