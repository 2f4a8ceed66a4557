/*
 * Runs a MIDP game canvas: a per-frame update advances timers, input state and either the idle
 * screen or play mode, and drawing routines build the playfield from tile maps, object tables and
 * offscreen image layers. advanceFrame dispatches on gameStatus (0 or 1); play mode calls
 * updateMovement or handleWait, findNearestTile and updateTimers, which may switch gameStatus back
 * to 0. Most state lives in shared fields: stateBuffer holds per-object values at object index
 * plus fixed offsets, and byteTable holds sub-tables whose bases come from dataOffsets. setCommand
 * saves the flags and subState when a command opens and restores them when it closes. drawMapLayer
 * reuses the previous frame and redraws only changed cells.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Graphics and Image layer arrays are static, so every instance draws into the same offscreen
 * layers.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Both static request flags are cleared only by resetFlags in the code shown.
     */
    static boolean cancelRequested;
    static boolean confirmRequested;
    /**
     * Indexed by the same small layer numbers as layerImages; drawMapLayer copies between the two
     * using layerIndices.
     */
    static final Graphics[] graphicsLayers;
    static final Image[] layerImages;
    /**
     * Flat table read as byteTable[dataOffsets[n] + i], where dataOffsets[n] is the start of
     * sub-table n.
     */
    byte[] byteTable;
    short[] dataOffsets;
    boolean[] flags;
    short[][] stats;
    /**
     * Indexed [screen row][screen column]; drawTileRect redraws a cell and clears its entry only
     * while dirtyOnly is set.
     */
    boolean[][] dirtyCells;
    int spriteBase;
    int spriteIndex;
    int displayValue;
    int displayKind;
    int displayX;
    int displayY;
    boolean popupPending;
    /**
     * Half the squared pixel distance to hoverTarget; findNearestTile resets it to 1000 when no
     * candidate qualifies.
     */
    int bestDistance;
    byte selectedCategory;
    int scrollOffsetX;
    int scrollOffsetY;
    boolean codeMatched;
    /**
     * One-cell scroll direction for the next drawMapLayer call: +1 redraws the last column, -1 the
     * first; if both axes are nonzero the layer is fully redrawn.
     */
    int scrollStepX;
    boolean cheatOneActive;
    int scrollStepY;
    boolean cheatThreeActive;
    /**
     * cellX and cellY are the cell drawTileRect is drawing, and the start/end fields are its
     * inclusive bounds in screen cells.
     */
    int cellX;
    int cellY;
    int startCellX;
    int startCellY;
    int endCellX;
    int endCellY;
    int attackState;
    int specialSpriteIndex;
    int groundSpriteIndex;
    int objectIndex;
    int spriteOriginX;
    byte selectedItemSlot;
    int spriteOriginY;
    byte cursorRow;
    int spriteGroup;
    byte drawBottomY;
    int frameOffset;
    int panelHeight;
    int spriteType;
    int actorIndex;
    short[] statOffsets;
    boolean redrawNeeded;
    boolean[] spriteRedraw;
    /**
     * Indexed [map row][map column] and read as unsigned; values below 175 are plain tile
     * graphics.
     */
    byte[][] tileIds;
    short[][] spriteTable;
    int heightOffset;
    int hudHeight;
    byte savedCursorRow;
    int tickCounter;
    short mapWidth;
    boolean fastMode;
    byte[] layerIndices;
    int[] layoutY;
    boolean[] savedKeys;
    /**
     * Per-cell object codes: 1..50 and 51 and up are selectable objects, -123..-1 are drawn as
     * tiles, and -116..-114 are cleared by the sweep in updateTimers.
     */
    byte[][] tileMap;
    int moveCost;
    int idleTimer;
    short mapHeight;
    int[] layoutX;
    short[] animFrames;
    boolean dirtyPending;
    int blinkPhase;
    boolean rightHeld;
    byte[] stateBuffer;
    int animTimer;
    boolean leftHeld;
    int frameCounter;
    boolean upHeld;
    int tileCycle;
    boolean downHeld;
    byte[][] objectLift;
    byte actionState;
    int frameDelay;
    boolean softKeyHeld;
    int[] enteredCode;
    byte[][] objectFrames;
    boolean bottomDirty;
    byte turnTicks;
    /**
     * Frame delay in normal mode; frameSkip is frameRate / frameDelay, so 120/120 = 1 normally and
     * 120/50 = 2 in fast mode.
     */
    int frameRate = 120;
    int[] cheatCode;
    byte[][] mapTiles;
    byte savedState;
    int frameSkip = 1;
    boolean resetRequested;
    byte[] actionFlags;
    byte statColumn;
    byte panelSide;
    int heldKey;
    boolean warmingUp;
    int targetX;
    byte endingIndex;
    int warmupTicks;
    boolean inputHandled;
    int updateCount;
    boolean resetKeysRequested;
    byte bonusLevel;
    boolean dirtyOnly;
    int selectedUnit;
    boolean blink;
    byte[] itemSlots;
    int actionCode;
    boolean fogEnabled;
    byte keyRepeat;
    boolean buttonDown;
    byte endingTimer;
    boolean targetLocked;
    byte gameStatus;
    int targetUnit;
    int nextScreen = -1;
    boolean firePressed;
    byte subState;
    boolean menuHeld;
    byte prevSubState;
    int savedScreen;
    byte cursorCol;
    boolean animate;
    byte savedCursorCol;
    boolean repaintRequested;
    byte hoverKind;
    boolean selectionActive;
    boolean enterPending;
    byte scrollCol;
    boolean initDone;
    byte savedScrollCol;
    byte scrollRow;
    byte savedScrollRow;
    boolean menuOpen;
    byte colorSlot;
    byte boxWidth;
    boolean submenuOpen;
    byte boxHeight;
    boolean abortRequested;
    byte screenStep;
    byte screenTarget;
    boolean cursorBlocked;
    byte hoverTarget;
    byte actorType;
    int commandId;
    int screenTimer;
    BattleAi boardPanel;
    TextRenderer renderer;

    /**
     * Runs one logic frame. The order matters: timing and blink first, then the status-specific
     * update, then counters and warm-up, and the queued resets last so they override anything set
     * earlier in the frame.
     */
    private void advanceFrame() {
        int delay;
        if (fastMode) {
            delay = 50;
        } else {
            delay = frameRate;
        }
        frameDelay = delay;
        frameSkip = frameRate / frameDelay;
        // blinkPhase cycles 0..7; from phase 6 on, animate and blink are held false.
        blinkPhase++;
        if (blinkPhase >= 6) {
            animate = false;
            blink = false;
        }
        if (blinkPhase >= 8) {
            blinkPhase = 0;
        }
        Thread.yield();
        if (gameStatus == 0) {
            idleTick();
            inputHandled = false;
        } else if (gameStatus == 1) {
            // actionState 0 is consumed once and set to -1. It only leads to the idle screen when
            // subState is not 3 and flags 6, 7 and 8 are all clear.
            if (actionState == 0) {
                actionState = -1;
                if (subState != 3 && !flags[6] && !flags[8] && !flags[7]) {
                    if (flags[0]) {
                        // If neither flag 0 nor flag 4 is set, panelSide keeps its previous value.
                        panelSide = 0;
                    } else if (flags[4]) {
                        panelSide = 1;
                        if (byteTable[dataOffsets[296] + boardPanel.edgeByte] == 3) {
                            // If the table-296 entry is 3, bombCount becomes 120 minus the
                            // table-298 entry, for example 120 - 20 = 100.
                            boardPanel.bombCount = (byte) (120 - byteTable[dataOffsets[298] + boardPanel.edgeByte]);
                        }
                    }
                    // gameStatus is set to 0 before setCommand, so the status check below skips
                    // the play-mode timers for this frame.
                    gameStatus = 0;
                    setCommand(byteTable[dataOffsets[305] + byteTable[dataOffsets[306] + panelSide] + 0]);
                    screenStep = 25;
                    screenTarget = 28;
                    screenTimer = 0;
                    enterPending = true;
                    // Cursor and scroll positions are saved here so they can be restored on return
                    // from the screen that is being opened.
                    savedCursorCol = cursorCol;
                    savedCursorRow = cursorRow;
                    savedScrollCol = scrollCol;
                    savedScrollRow = scrollRow;
                }
            } else if (subState != 2 && subState != 4) {
                updateMovement();
                inputHandled = false;
                findNearestTile();
            } else {
                handleWait();
                inputHandled = false;
            }
            // Checked again because the branch above may have just switched gameStatus to 0.
            if (gameStatus == 1) {
                idleTimer++;
                // setAction(100, ...) fires on every sixth play frame, when idleTimer passes 5.
                if (idleTimer > 5) {
                    idleTimer = 0;
                    setAction((byte) 100, (byte) 0, (byte) 0, (byte) 0);
                }
                // resetFlags sets keyRepeat to 4. One frame later it reaches 5, and from the frame
                // after that heldKey is cleared every frame.
                if (keyRepeat <= 4) {
                    keyRepeat++;
                } else if (keyRepeat >= 0) {
                    heldKey = 0;
                }
                // turnTicks is a byte, so it wraps from 127 to -128.
                turnTicks++;
                updateTimers();
            }
        }
        frameCounter++;
        animTimer++;
        if (animTimer >= 120) {
            animTimer = 0;
        }
        // After warmupTicks is set to 0, as the ending in updateTimers does, three frames run with
        // warmingUp set. The fourth clears all input flags. After that warmupTicks stays at 4.
        if (warmupTicks < 3) {
            warmupTicks++;
            warmingUp = true;
        } else if (warmupTicks == 3) {
            warmupTicks++;
            resetFlags();
            warmingUp = false;
        }
        if (resetRequested) {
            resetRequested = false;
            // actionCode is zeroed first so that setCommand(-1) takes its abort branch.
            // abortRequested is then cleared straight away, so no finishCommand follows. setInputs
            // and subState = 0 override the flags and subState that setCommand restored.
            actionCode = 0;
            setCommand(-1);
            abortRequested = false;
            setInputs(true, true, false, false);
            selectionActive = false;
            subState = 0;
            savedState = 0;
            selectedUnit = 0;
            targetUnit = 0;
            targetX = 0;
            targetY = 0;
            moveCost = 0;
            hoverKind = -1;
            clearSelection();
            targetLocked = false;
            buttonDown = false;
            resetFlags();
        }
        // A lighter reset that clears only the input flags.
        if (resetKeysRequested) {
            resetKeysRequested = false;
            resetFlags();
        }
        updateCount++;
    }

    int targetY;

    /**
     * Clears enterPending and draws the menu. On the first call only, it also initialises the
     * layers and copies layer image 0 into graphics layer 1.
     */
    private void drawMenu() {
        enterPending = false;
        if (!initDone) {
            initLayers();
            graphicsLayers[1].drawImage(layerImages[0], 0, 0, 0);
        }
        spriteRedraw[2] = true;
        drawImageRegion(graphicsLayers[0], layerImages[1], 0, 0, 264, 301, 0, 0, 0);
        // Panel sprite 18 for side 0 or 19 for side 1.
        drawSprite((byte) (panelSide + 18), 0, 0);
        drawSprite((byte) 2, 0, layoutX[byteTable[dataOffsets[195] + 0 + 2]]);
        drawSprite((byte) 17, 0, 320);
        initDone = true;
    }

    /**
     * Besides clearing keys, this sets actionState to -1 so advanceFrame takes no queued action,
     * and keyRepeat to 4 so heldKey is dropped two frames later.
     */
    private void resetFlags() {
        confirmRequested = false;
        cancelRequested = false;
        downHeld = false;
        upHeld = false;
        leftHeld = false;
        rightHeld = false;
        firePressed = false;
        softKeyHeld = false;
        keyRepeat = 4;
        menuHeld = false;
        actionState = -1;
        buttonDown = false;
        heldKey = 0;
    }

    // Walks the chain of linked objects starting at the given index and draws a marker for each.
    private void drawObjectMarkers(int start) {
        // The first pass draws start itself. Each later pass follows the link at
        // stateBuffer[current + 6060], and a link of 0 ends the chain, so object 0 can only be
        // drawn as the start.
        boolean firstPass = true;
        int index = start;
        byte next;
        do {
            int current = index;
            if (!firstPass) {
                try {
                    current = stateBuffer[index + 6060];
                } catch (Exception e) {
                    return;
                }
            }
            firstPass = false;
            try {
                byte frame = stateBuffer[current + 7676];
                byte tileCol = stateBuffer[current + 5252];
                byte viewCol = scrollCol;
                byte offsetX = stateBuffer[current + 5454];
                byte tileRow = stateBuffer[current + 5353];
                byte viewRow = scrollRow;
                byte offsetY = stateBuffer[current + 5555];
                byte lift = objectLift[stateBuffer[current + 5858]][current];
                byte kind = stateBuffer[current + 6565];
                // Only object kinds 1, 2 and 5 get a marker, but their links are still followed.
                if (kind == 1 || kind == 2 || kind == 5) {
                    byte[] table = byteTable;
                    short base = dataOffsets[byteTable[dataOffsets[77] + kind] + 190];
                    // The graphic id is frame × per-kind stride (table 193 at 6 + kind) + kind
                    // base + per-object frame, plus 292 + the kind offset. X is at the centre of a
                    // 22-pixel cell: tileCol 5 and scrollCol 3 give 2 × 22 + 11 = 55 plus offsetX.
                    // Y is raised by lift + 10.
                    drawTileGfx(table[frame * byteTable[dataOffsets[193] + 6 + kind] + base + objectFrames[stateBuffer[current + 5858]][current]]
                            + 292 + byteTable[kind + dataOffsets[193]], (tileCol - viewCol) * 22 + 0 + 11 + offsetX,
                            (tileRow - viewRow) * 16 + 0 + 8 + offsetY - lift - 10);
                }
                next = stateBuffer[current + 6060];
            } catch (Exception e) {
                return;
            }
            index = current;
        } while (next != 0);
    }

    /**
     * Advances one play tick: board updates, the sweep of expiring tile objects, queued aborts and
     * the ending countdown.
     */
    private void updateTimers() {
        try {
            boardPanel.updateUnits();
            boardPanel.updateProjectiles();
            boardPanel.updateEffects();
            boardPanel.updateAnimations();
        } catch (Exception e) {}
        tickCounter++;
        tileCycle++;
        if (tileCycle >= 100) {
            // Clears expired tile objects one map row per tick.
            int row = tileCycle - 100;
            if (row >= mapHeight - 1) {
                tileCycle = 0;
            }
            for (int col = 0; col < mapWidth; col++) {
                // Only codes -116, -115 and -114 are cleared, and each one marks its single cell
                // dirty for redraw.
                if (tileMap[row][col] <= -114 && tileMap[row][col] > -117) {
                    tileMap[row][col] = 0;
                    markDirty(col, row, 1, 1);
                }
            }
        }
        if (abortRequested && subState != 4 && subState != 3) {
            finishCommand();
        }
        // Cleared whether or not it was acted on, so an abort requested during subState 3 or 4 is
        // dropped.
        abortRequested = false;
        if (endingTimer > 0 && gameStatus == 1) {
            endingTimer++;
            // At 41, 41/41 = 1 gives nextScreen 57 and endingIndex 10. At 90, 41/90 = 0 gives 56
            // and 11. The count only runs while gameStatus is 1.
            if (endingTimer == 41 || endingTimer == 90) {
                gameStatus = 0;
                screenStep = 24;
                enterPending = true;
                nextScreen = 41 / endingTimer + 56;
                endingIndex = (byte) (11 - 41 / endingTimer);
                warmupTicks = 0;
            }
        }
    }

    /**
     * Draws the value picked by id. id 1119 draws a vertical list of stat icons and id 1108 a
     * horizontal row. Any other id draws a single graphic at displayKind + displayValue.
     */
    private void drawItemStats(int id) {
        if (id - 1 == 1118) {
            int item = itemSlots[selectedItemSlot];
            if (selectedCategory != 6) {
                // Outside category 6, slot value 16 takes the selected unit's stored item, and
                // other values map to value + 14.
                if (item == 16) {
                    item = stateBuffer[selectedUnit + 8749];
                } else {
                    item = item - 6 + 20;
                }
            }
            // Stat rows start at row 10 of table 138 and are 26 entries wide; row 18 (offset 468)
            // holds how many stats the item has.
            byte count = byteTable[dataOffsets[138] + 468 + item];
            int shown = 0;
            for (int stat = 0; stat < 3; stat++) {
                if (byteTable[dataOffsets[138] + (stat + 10) * 26 + item] != 0) {
                    int top = displayY;
                    // The list is centred on displayY. With a row height of 10 and 3 stats, half =
                    // 10 and rows land at top - 10, top + 2 and top + 14.
                    int half = byteTable[dataOffsets[283] + 2] * (count - 1) / 2;
                    int y = (byteTable[dataOffsets[283] + 2] + 2) * shown + (top - half);
                    drawTileGfx(stat + 627, displayX - 10 + 3, y);
                    // The text colour index comes from the top two bits of the unsigned
                    // mapTiles[3] entry, which gives 0..3.
                    renderer.drawText(displayX + 19, y, (mapTiles[3][id] & 0xff) >> 6,
                            String.valueOf(byteTable[dataOffsets[138] + (stat + 10) * 26 + item]), 0);
                    shown++;
                }
            }
        } else if (id - 1 == 1107) {
            int item = itemSlots[selectedItemSlot] + 12;
            int shown = 0;
            for (int stat = 0; stat < 3; stat++) {
                if (byteTable[dataOffsets[138] + (stat + 10) * 26 + item] != 0) {
                    // Centred on displayX with 30-pixel spacing. With 3 stats, the first x is
                    // displayX - 34.
                    int x = displayX - (byteTable[dataOffsets[138] + 468 + item] - 1) * 34 / 2 + shown * 30;
                    drawTileGfx(stat + 627, x - 2 - 4, displayY);
                    renderer.drawText(x + 15, displayY, (mapTiles[3][id] & 0xff) >> 6,
                            String.valueOf(byteTable[dataOffsets[138] + (stat + 10) * 26 + item]), 0);
                    shown++;
                }
            }
            // layoutX[8] is set to 0 or -20 as a side effect, depending on the unit's item value
            // and the slot.
            layoutX[8] = 0;
            if (stateBuffer[selectedUnit + 8749] == 6 && itemSlots[selectedItemSlot] != 1) {
                layoutX[8] = -20;
            }
        } else {
            if (id - 1 == 1073) {
                // This changes the displayValue field itself, so the division is not repeated on a
                // later call only if the field is set again first.
                displayValue /= 21;
            }
            drawTileGfx(displayKind + displayValue, displayX, displayY);
        }
    }

    // Picks the object under the cursor, or the closest one in the surrounding cells.
    private void findNearestTile() {
        // Map cell under the cursor: scroll position plus cursor position.
        int col = scrollCol + cursorCol;
        int row = scrollRow + cursorRow;
        try {
            byte here = tileMap[row][col];
            // Cell codes -30..-1 and a locked target clear the hover. Objects 1..50 always
            // qualify, and objects 51 and up only in subState 1.
            if (!targetLocked && (here > -1 || here < -30)) {
                if (here >= 51 && subState == 1 || here >= 1 && here <= 50) {
                    hoverTarget = here;
                } else {
                    boolean found = false;
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            if (col + dx < 0 || row + dy < 0 || col + dx >= mapWidth || row + dy >= mapHeight) {
                                continue;
                            }
                            byte object = tileMap[row + dy][col + dx];
                            if (!(object >= 51 && subState == 1 || object >= 1 && object <= 50)) {
                                continue;
                            }
                            // The object's pixel offset in its cell is mirrored by direction, so
                            // the distance is measured from the cursor cell's near edge. For
                            // example, a right-hand neighbour with offsetX 3 gives 25 and dist
                            // 312, which only objects 1..50 may have.
                            int offsetX = stateBuffer[object + 202];
                            int offsetY = stateBuffer[object + 303];
                            if (dy < 0) {
                                offsetY = 16 - offsetY;
                            } else if (dy == 0) {
                                offsetY = 0;
                            } else {
                                offsetY += 16;
                            }
                            if (dx < 0) {
                                offsetX = 22 - offsetX;
                            } else if (dx == 0) {
                                offsetX = 0;
                            } else {
                                offsetX += 22;
                            }
                            int dist = (offsetX * offsetX + offsetY * offsetY) / 2;
                            // The current target refreshes bestDistance. That way it is kept
                            // unless another candidate is strictly closer.
                            if (hoverTarget == object) {
                                if (dist < 13 || object <= 50) {
                                    bestDistance = dist;
                                    found = true;
                                }
                            }
                            if (dist < bestDistance) {
                                // Objects 51 and up must be within distance 13; objects 1..50
                                // qualify at any distance.
                                if (dist < 13 || object <= 50) {
                                    bestDistance = dist;
                                    hoverTarget = object;
                                    found = true;
                                }
                            }
                        }
                    }
                    if (!found) {
                        hoverTarget = 0;
                        bestDistance = 1000;
                    }
                }
                // In subState 1, only targets of 50 or above survive.
                if (hoverTarget < 50 && subState == 1) {
                    hoverTarget = 0;
                }
            } else {
                hoverTarget = 0;
            }
        } catch (Exception e) {}
    }

    /**
     * Draws displayValue as text for the given id. The first switch may transform the value or
     * return without drawing.
     */
    private void drawNumber(int id) {
        switch (id - 1) {
            case 1043:
            case 1047:
            case 1051:
            case 1059:
            case 1063:
                // displayValue is an index into table 126. A negative index or an entry of -1
                // draws nothing; otherwise the value becomes the stored stat plus the bonus from
                // table 127.
                if (displayValue >= 0 && byteTable[dataOffsets[126] + displayValue] != -1) {
                    displayValue = stateBuffer[statOffsets[byteTable[dataOffsets[126] + displayValue]] + statColumn]
                            + byteTable[dataOffsets[127] + displayValue];
                    break;
                }
                return;
            case 1055:
                // Reverses the range, so 9 becomes 1 and 0 becomes 19.
                displayValue = (9 - displayValue) * 2 + 1;
                break;
            case 1067:
                // Drawn only when the value is nonzero and the statColumn entry at 3535 is neither
                // 0 nor 15.
                if (displayValue != 0 && stateBuffer[statColumn + 3535] != 0 && stateBuffer[statColumn + 3535] != 15) {
                    break;
                }
                return;
            default:
                break;
        }
        switch (id - 1) {
            case 1015:
                // id 1016 draws "value/max" against stats[0][16], such as 7/20.
                renderer.drawText(displayX, displayY, (mapTiles[3][id] & 0xff) >> 6,
                        new StringBuffer().append(String.valueOf(displayValue)).append("/").append(stats[0][16])
                        .toString(), displayKind - 1);
                break;
            default:
                renderer.drawText(displayX, displayY, (mapTiles[3][id] & 0xff) >> 6, String.valueOf(displayValue), displayKind - 1);
                break;
        }
    }

    /**
     * repaint only queues a paint, so yielding gives the paint thread a chance to run.
     */
    private void requestRepaint() {
        repaintRequested = true;
        repaint();
        Thread.yield();
    }

    /**
     * A command of 0 or more opens a command screen, -2 marks the selected unit's slot, and any
     * other negative value closes the command and restores state. An open must come before a
     * close, because the close reads savedKeys.
     */
    private void setCommand(int command) {
        commandId = command;
        if (commandId > -1) {
            animFrames[4] = (short) (commandId + 33);
            actionFlags[4] = 1;
            prevSubState = subState;
            // Flag 3 is not saved. The nine entries map in order onto the setFlags arguments used
            // on close.
            savedKeys = new boolean[]{flags[0], flags[1], flags[2], flags[4], flags[5], flags[6],
                    flags[7], flags[8], flags[9]};
            if (commandId <= 5) {
                setInputs(true, false, true, false);
            } else {
                setFlags(flags[0], false, true, flags[4], flags[5], flags[6], flags[7], flags[8],
                        flags[9]);
            }
            int state;
            // Commands 0..2 enter subState 3; 3 and above enter subState 4.
            if (commandId >= 3) {
                state = 4;
            } else {
                state = 3;
            }
            subState = (byte) state;
            spriteRedraw[2] = true;
        } else if (commandId == -2) {
            setSlotFlag(selectedUnit, true);
            animFrames[4] = 0;
        } else {
            subState = prevSubState;
            setFlags(savedKeys[0], savedKeys[1], savedKeys[2], savedKeys[3], savedKeys[4], savedKeys[5], savedKeys[6],
                    savedKeys[7], savedKeys[8]);
            animFrames[4] = 0;
            // actionCode is read here before being zeroed at the end. Code 100 resets at once;
            // otherwise updateTimers finishes the command on the next tick.
            if (actionCode == 100) {
                resetCommand();
            } else {
                abortRequested = true;
            }
            menuOpen = false;
            submenuOpen = false;
        }
        actionCode = 0;
    }

    /**
     * In play mode, draws the map, banner and HUD, copies a layer into graphics layer 3, draws the
     * board twice, and then draws the sprites for flags 0..19.
     */
    private void paintPlayfield() {
        if (gameStatus == 1) {
            colorSlot = layerIndices[1];
            drawMapLayer();
            drawBanner();
            drawHud();
            graphicsLayers[3].drawImage(layerImages[layerIndices[1]], 0, 0, 0);
            colorSlot = 3;
            // The first board pass uses colour slot 3 at the cursor position shifted back by the
            // scroll offset. The second uses the layer colour at the cursor position itself.
            drawOffsetBoard(cursorCol * 22 - scrollOffsetX, cursorRow * 16 - scrollOffsetY);
            colorSlot = layerIndices[1];
            drawOffsetBoard(cursorCol * 22, cursorRow * 16);
            cursorBlocked = false;
            for (byte id = 0; id < 20; id++) {
                if (flags[id]) {
                    drawSprite(id, 0, layoutY[byteTable[dataOffsets[195] + 0 + id]] - 8);
                    colorSlot = layerIndices[1];
                    // Table 195 at 20 + id adds an extra tile: 1 puts tile 524 at the top, and 2
                    // puts tile 528 just above the HUD.
                    if (byteTable[dataOffsets[195] + 20 + id] == 1) {
                        drawTileGfx(524, 0, drawBottomY);
                    } else if (byteTable[dataOffsets[195] + 20 + id] == 2) {
                        drawTileGfx(528, 0, 320 - hudHeight - heightOffset + drawBottomY);
                    }
                }
            }
        } else if (gameStatus == 0) {
            paintIdleScreen();
        }
    }

    // Collects keys after the first cheat key; a full match applies the bonus chosen by the last key.
    private void handleCheatKey(int key) {
        // The first code key always restarts entry, even in the middle of a sequence.
        if (key == cheatCode[0]) {
            for (int i = 0; i < 6; i++) {
                enteredCode[i] = 0;
            }
            enteredCode[0] = cheatCode[0];
        } else if (enteredCode[0] == cheatCode[0]) {
            for (int i = 0; i < 6; i++) {
                // Keys fill the first empty slot. Once all six are filled, further keys are
                // ignored until the first code key comes again, and a key value of 0 would look
                // like an empty slot.
                if (enteredCode[i] == 0) {
                    enteredCode[i] = key;
                    break;
                }
            }
            codeMatched = true;
            // Only the first five keys are compared; the sixth key picks the effect.
            for (int i = 0; i < 5; i++) {
                if (enteredCode[i] != cheatCode[i]) {
                    codeMatched = false;
                    break;
                }
            }
            if (codeMatched && enteredCode[5] != 0) {
                switch (enteredCode[5]) {
                    case 49:
                        cheatOneActive = true;
                        break;
                    case 51:
                        cheatThreeActive = true;
                        break;
                    case 55:
                        // stats entries are shorts, so repeated use can wrap past 32767.
                        stats[0][0] += 100;
                        stats[0][1] += 100;
                        stats[0][2] += 100;
                        stats[0][3] += 100;
                        stats[0][4] += 100;
                        stats[0][5] += 3;
                        stats[0][8] += 3;
                        stats[0][10] += 3;
                        break;
                    case 57:
                        endingTimer = 1;
                        if (bonusLevel == 0) {
                            bonusLevel++;
                        }
                        break;
                    default:
                        break;
                }
                // Any complete sixth key with a matching prefix clears the entry, including an
                // unknown one.
                enteredCode[0] = 0;
            }
        }
    }

    private void handleItemSelect() {
        // Runs once per popupPending. It remembers nextScreen in savedScreen, switches to screen
        // 61, and draws sprite 11 with actionFlags[55] briefly set to 1.
        if (popupPending) {
            popupPending = false;
            savedScreen = nextScreen;
            nextScreen = 61;
            spriteRedraw[11] = true;
            actionFlags[55] = 1;
            drawSprite((byte) 11, 0, 0);
            actionFlags[55] = -1;
            drawSprite((byte) 17, 0, 320);
        }
    }

    private void drawMapLayer() {
        try {
            // A diagonal scroll cannot be handled by one shift, so it forces a full redraw.
            if (scrollStepY != 0 && scrollStepX != 0) {
                redrawNeeded = true;
            }
            startCellX = 0;
            startCellY = 0;
            if (redrawNeeded) {
                redrawNeeded = false;
                bottomDirty = false;
                endCellX = boxWidth - 1;
                endCellY = boxHeight - 1;
                scrollStepY = 0;
                scrollStepX = 0;
                drawTileRect();
            } else {
                cellY = 0;
                // endCellY stays -1 unless some rectangle is drawn below, and that skips the final
                // copy.
                endCellY = -1;
                // Shift the previous frame by the scroll amount, then redraw only the uncovered cells.
                if (scrollStepX != 0) {
                    // The old frame is shifted against the scroll: scrollStepX = 1 moves it 22
                    // pixels left.
                    startCellX = -scrollStepX * 22;
                } else if (scrollStepY != 0) {
                    startCellY = -scrollStepY * 16;
                }
                drawImageRegion(graphicsLayers[layerIndices[1]], layerImages[layerIndices[0]], 0, 0, 264, panelHeight, startCellX, startCellY, 0);
                if (scrollStepX != 0) {
                    // Java division truncates toward zero: step 1 gives (-1/2 + 1) = 1, the last
                    // column, and step -1 gives (-3/2 + 1) = 0, the first column.
                    startCellX = ((scrollStepX - 2) / 2 + 1) * (boxWidth - 1);
                    endCellX = startCellX;
                    startCellY = 0;
                    endCellY = boxHeight - 1;
                    scrollStepX = 0;
                    drawTileRect();
                }
                if (scrollStepY != 0) {
                    startCellY = ((scrollStepY - 2) / 2 + 1) * (boxHeight - 1);
                    endCellY = startCellY;
                    startCellX = 0;
                    endCellX = boxWidth - 1;
                    scrollStepY = 0;
                    drawTileRect();
                }
                if (bottomDirty) {
                    bottomDirty = false;
                    startCellX = 0;
                    endCellX = boxWidth - 1;
                    // Redraws the bottom four rows of cells.
                    startCellY = boxHeight - 1 - 3;
                    endCellY = boxHeight - 1;
                    drawTileRect();
                }
                // Walks the whole box, but dirtyOnly makes drawTileRect skip cells that are not
                // marked.
                if (dirtyPending) {
                    dirtyPending = false;
                    startCellX = 0;
                    endCellX = boxWidth - 1;
                    startCellY = 0;
                    endCellY = boxHeight - 1;
                    dirtyOnly = true;
                    drawTileRect();
                    dirtyOnly = false;
                }
            }
            // Copies the finished frame back to the source layer so that the next frame's shift
            // starts from it. In fog mode this copy is skipped.
            if (endCellY != -1 && !fogEnabled) {
                drawImageRegion(graphicsLayers[layerIndices[0]], layerImages[layerIndices[1]], 0, 0, 264, panelHeight, 0, 0, 0);
            }
        } catch (Exception e) {}
    }

    /**
     * Draws the inclusive screen-cell rectangle from the start fields to the end fields, using the
     * cellX and cellY fields as loop counters. Screen cells are offset by scroll to read the map,
     * and are drawn at 22 × 16 pixels per cell.
     */
    private void drawTileRect() {
        cellY = startCellY;
        while (cellY <= endCellY) {
            cellX = startCellX;
            while (cellX <= endCellX) {
                drawCell: {
                    if (dirtyOnly) {
                        if (!dirtyCells[cellY][cellX]) {
                            // Clean cells are skipped, and a dirty cell is cleared as it is drawn.
                            break drawCell;
                        }
                        dirtyCells[cellY][cellX] = false;
                    }
                    if (!fogEnabled || isTileVisible(cellX + scrollCol, cellY + scrollRow)) {
                        int tile = tileIds[cellY + scrollRow][cellX + scrollCol] & 0xff;
                        if (tile < 175) {
                            drawTileGfx(tile, cellX * 22, cellY * 16);
                        } else {
                            // Tiles 175 and above go through drawTile, which is called without
                            // coordinates.
                            drawTile(tile, (byte) 0);
                        }
                        byte object = tileMap[cellY + scrollRow][cellX + scrollCol];
                        // Only object codes -123..-1 are drawn over the tile here.
                        if (object < 0 && object >= -123) {
                            drawTile(object, (byte) 0);
                        }
                    }
                }
                cellX++;
            }
            cellY++;
        }
    }

    /**
     * Draws the mapTiles[15][spriteGroup] sprites of the group, starting at actor index
     * spriteTable[8][spriteGroup]. A graphic id of 0 in spriteTable[7] skips an actor.
     */
    private void drawSprites() {
        spriteBase = spriteTable[8][spriteGroup];
        specialSpriteIndex = -1;
        groundSpriteIndex = -1;
        spriteIndex = 0;
        while (spriteIndex < mapTiles[15][spriteGroup]) {
            actorIndex = spriteBase + spriteIndex;
            drawOne: {
                if (spriteTable[7][actorIndex] != 0) {
                    frameOffset = 0;
                    // The low four bits of mapTiles[14] give the sprite type, and bit 7 picks
                    // drawTileGfx over drawMarker.
                    spriteType = mapTiles[14][actorIndex] & 0xf;
                    if (actorType == 29) {
                        if (!canMove()) {
                            break drawOne;
                        }
                        // Objects with a value of 12 or more at offset 1414 need checkPassable.
                        // Objects 51 and up also set attackState to 4, which stays set if the
                        // check fails, because it is only reset after a sprite is drawn.
                        if (stateBuffer[objectIndex + 1414] >= 12) {
                            if (objectIndex >= 51) {
                                attackState = 4;
                            }
                            if (!checkPassable()) {
                                break drawOne;
                            }
                        } else {
                            if (spriteType == 7 && stateBuffer[objectIndex + 1515] == 0) {
                                break drawOne;
                            }
                            if (spriteType == 0) {
                                groundSpriteIndex = actorIndex;
                                if (objectIndex >= 51) {
                                    // Objects 51 and up use the next frame of the ground sprite.
                                    frameOffset++;
                                }
                            } else if (spriteType == 9) {
                                specialSpriteIndex = actorIndex;
                                // Bit 0 of the object's value at 5151 picks between two frames.
                                frameOffset = stateBuffer[objectIndex + 5151] & 1;
                            } else if (spriteType == 5) {
                                break drawOne;
                            }
                        }
                        // In actorType 29, a sprite with graphic id 1 still updates the ground and
                        // special indices but is not drawn.
                        if (spriteTable[7][actorIndex] == 1) {
                            break drawOne;
                        }
                    } else if (spriteType == 0) {
                        // In other actor types, a type-0 sprite is recorded as both the ground and
                        // the special sprite.
                        int index = actorIndex;
                        groundSpriteIndex = index;
                        specialSpriteIndex = index;
                    }
                    if ((mapTiles[14][actorIndex] & 0xff) >> 7 == 0) {
                        drawMarker(spriteTable[7][actorIndex] + frameOffset, spriteOriginX + mapTiles[12][actorIndex],
                                spriteOriginY + mapTiles[13][actorIndex]);
                    } else {
                        drawTileGfx(spriteTable[7][actorIndex] + frameOffset, spriteOriginX + mapTiles[12][actorIndex],
                                spriteOriginY + mapTiles[13][actorIndex]);
                    }
                    attackState = -1;
                }
            }
            spriteIndex++;
        }
    }
}
