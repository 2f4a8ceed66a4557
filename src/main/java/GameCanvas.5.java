/*
 * Holds the shared game state for a board screen and drives its input, cursor, action-list and
 * drawing logic from that state. Key handling consumes the static cancel and confirm requests,
 * while moveCursor steps a cursor inside a scrolling viewport and records the scroll direction in
 * dirX and dirY, which drawBoard later reads. loadActions fills actionCodes and sizes the visible
 * list, and marks a layer dirty so that drawEntities redraws it. Sprite runs come from spriteTable
 * and mapTiles and are drawn onto graphicsLayers chosen through frameMap and colorSlot. Per-unit
 * data lives in the flat stateBuffer, each field at a fixed base offset plus a slot or negated
 * unit index.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Index into graphicsLayers; drawBoard copies it into colorSlot before drawing the main
     * sprite.
     */
    static byte activeLayer;
    static boolean cancelRequested;
    /**
     * handleKeys tests cancel before confirm, so when both are set, confirm waits for a later
     * call.
     */
    static boolean confirmRequested;
    static final Graphics[] graphicsLayers;
    static final Image[] images2;
    static int frameCounter;
    /**
     * Multiplied by the number of visible rows in loadActions to get the list height in pixels.
     */
    static int rowHeight;
    /**
     * drawBoard fills a bar 4 * barLevel pixels tall when scrolling horizontally.
     */
    static byte barLevel;
    byte[] byteTable;
    short[] dataOffsets;
    /**
     * flags[2], [5] and [6] choose the action source in loadActions; flags[4] keeps scrollY at 1
     * or more in moveCursor.
     */
    boolean[] flags;
    /**
     * Two bit-mask layers read by tileState as [layer][x >> 5][y], bit x mod 32.
     */
    int[][][] animIndexes;
    int currentMode;
    int cursor;
    int drawOffsetX;
    int drawX;
    int drawY;
    int baseX;
    int drawX2;
    int drawY2;
    int areaY;
    int areaColumns;
    int areaRows;
    int cellColor;
    int rowOffset;
    int entityCooldown;
    int scrollOffset;
    int entityScore;
    int entityCount;
    byte attackFlag;
    byte buttonIndex;
    byte cursorY2;
    byte actionType;
    byte costType;
    int dirX;
    int dirY;
    int cellX;
    byte currentCode;
    int cellY;
    byte itemCount2;
    byte cursorIndex;
    byte boxScreenY;
    byte doorKind;
    byte moveState;
    boolean redrawNeeded;
    boolean[] dirtyFlags;
    /**
     * Row 0 holds the first entry of each sprite group. Row 1 packs an entry: the low 12 bits are
     * a sprite id, bits 12-13 give a 128-pixel vertical page and bits 14-15 a 128-pixel horizontal
     * page.
     */
    short[][] spriteTable;
    /**
     * Order slots as objects[0][field][slot]; a slot is free while objects[0][0][slot] is 0.
     */
    byte[][][] objects;
    int heightOffset;
    byte prevPosY;
    short mapWidth;
    boolean fastMode;
    byte[] frameMap;
    byte[][] tileMap;
    short mapHeight;
    short[] animFrames;
    boolean paused;
    boolean flagC;
    /**
     * Flat byte store; a field of a slot is read as stateBuffer[slot + base], e.g. 3131 and 3232
     * hold a slot's map x and y.
     */
    byte[] stateBuffer;
    int tickCount;
    boolean costFlag;
    byte cursorOffX;
    boolean downHeld;
    byte[] scoreBuffer;
    boolean flagE;
    byte[] movedFlags;
    byte actionState;
    byte[] actedFlags;
    /**
     * Row 0 holds group lengths and rows 1 and 2 hold x and y offsets. Row 3 packs a kind in bits
     * 6-7 and a sub code in bits 0-2, and rows 23 and 24 hold widths and heights by sprite id.
     */
    byte[][] mapTiles;
    boolean blocked;
    byte[] actionFlags;
    byte cursorOffY;
    byte[][] startPositions;
    byte activeSlot;
    byte dashKind3;
    int attackCooldown;
    byte level;
    int selectedUnit;
    boolean blink;
    byte[] effectBuffer2;
    int currentUnit;
    boolean effectFlag2;
    byte[] actionCodes;
    int commandCode;
    byte delta;
    int cursorOffsetX;
    int cursorOffsetY;
    byte actionTaken;
    /**
     * -1 means no slot; drawEntities resets questCounter whenever this differs from lastSlot.
     */
    int currentSlot = -1;
    byte subState;
    int lastSlot = -1;
    byte baseX2;
    int questCounter;
    byte prevPosX;
    int shownCounter;
    byte activeGroup;
    boolean enterPending;
    byte scrollX;
    byte prevScrollX;
    byte scrollY;
    byte prevScrollY;
    boolean flagC2;
    boolean bonusAActive;
    byte colorSlot;
    int drawIndex;
    boolean flagD;
    byte boxWidth;
    int drawCount;
    boolean bonusBActive;
    byte boxHeight;
    int spriteLevel;
    boolean preserveCursor;
    byte animStep2;
    boolean lockUp;
    byte animTicks;
    boolean lockDown;
    int drawX3;
    int drawY3;
    int baseX3;
    boolean canAdvance;
    int baseY;
    boolean confirmed;
    int animTimer;
    BoardPanel boardPanel;
    Renderer renderer;

    /**
     * Handles a cancel or confirm request first and then a pending actionState. A permitted
     * confirm starts a transition animation and returns before actionState is checked.
     */
    private void handleKeys() {
        // Animation 10 is the default and 11 is used on a setback. For example, at level 5 with
        // delta -2 the result is 11, and at level 8 it is 11 only when canAdvance is false.
        int animId = 10;

        if (cancelRequested) {
            cancelRequested = false;
            // Cancel does nothing in subState 3; otherwise it returns to subState 2 and rebuilds
            // the action list.
            if (subState != 3) {
                setMoveFlags(true, false, false, false, true, false, false, false, false);
                subState = 2;
                loadActions();
            }
        } else if (confirmRequested) {
            confirmRequested = false;
            if (subState == 3) {
                commandCode = 0;
                clearCommand(-1);
            } else if (subState != 1 && activeGroup == -1) {
                actionTaken = 0;
                if (level < 7) {
                    if (delta <= -1) animId = 11;
                } else if (!canAdvance) {
                    animId = 11;
                }
                animStep2 = (byte) animId;
                animTicks = 28;
                animTimer = 0;
                enterPending = true;
                confirmed = false;
                // The cursor and scroll positions are saved so they can be restored after the
                // transition.
                prevPosX = baseX2;
                prevPosY = boxScreenY;
                prevScrollX = scrollX;
                prevScrollY = scrollY;
                return;
            } else {
                blocked = true;
                return;
            }
        }

        if (actionState == 1) {
            // Resetting to -1 makes each result run only once.
            actionState = -1;
            if (moveState == 1) {
                moveState = 0;
                baseX2 = cursorOffX;
                // scrollX is chosen so that scrollX + baseX2 lands on the start column. For
                // example, start 12 with cursorOffX 4 gives baseX2 4 and scrollX 8.
                scrollX = (byte) (startPositions[0][0] - baseX2);
                boxScreenY = cursorOffY;
                scrollY = (byte) (startPositions[1][0] - boxScreenY);
                applyMove();
                redrawNeeded = true;
            }
        } else if (actionState == 3) {
            actionState = -1;
            // Level 3 only sets action codes; every other level starts animation 19 with both
            // locks set and reinitialises the level.
            if (level == 3) {
                setActionCodes((byte) 20, (byte) 1, (byte) 0);
            } else {
                actionTaken = 0;
                animStep2 = 19;
                enterPending = true;
                currentSlot = -1;
                lockDown = true;
                lockUp = true;
                fastMode = true;
                prevPosX = baseX2;
                prevPosY = boxScreenY;
                prevScrollX = scrollX;
                prevScrollY = scrollY;
                initLevel();
                resetState();
            }
        }
    }

    /**
     * Acts only while effectFlag2 is set, branching on commandCode. 100 applies a bonus, a
     * negative code retargets currentUnit, 0 to 3 queue an order in objects, and larger codes
     * search for a target at the cursor offset.
     */
    private void handleCommand() {
        if (effectFlag2) {
            if (commandCode == 100) {
                // bonusB takes precedence and clears bonusA and flagC2; bonusA alone only sets
                // flagC2.
                if (bonusBActive) {
                    flagD = bonusBActive;
                    bonusAActive = false;
                    flagC2 = false;
                    boardPanel.resetAi();
                } else if (bonusAActive) {
                    flagC2 = bonusAActive;
                    boardPanel.resetAi();
                }
                // The absolute map cell is the scroll origin plus the cursor position inside the
                // box.
                effectBuffer2[0] = (byte) (scrollX + baseX2);
                effectBuffer2[1] = (byte) (scrollY + boxScreenY);
                clearCommand(-1);
            } else if (commandCode < 0) {
                // currentUnit takes selectedUnit's position (fields 8383 and 8444), and field 2828
                // becomes 43 - commandCode; for example, -3 gives 46.
                stateBuffer[currentUnit + 3131] = stateBuffer[selectedUnit + 8383];
                stateBuffer[currentUnit + 3232] = stateBuffer[selectedUnit + 8444];
                stateBuffer[currentUnit + 2828] = (byte) (-commandCode + 44 - 1);
                stateBuffer[currentUnit + 6161] = 3;
            } else if (commandCode <= 3) {
                dashKind3 = 0;
                while (dashKind3 < 29 && objects[0][0][dashKind3] != 0) dashKind3++;
                objects[0][1][dashKind3] = (byte) commandCode;
                // A code-3 order stores the absolute cursor cell and ends the command. Codes 0 to
                // 2 record the unit pair only when currentUnit is in 1..50.
                if (objects[0][1][dashKind3] == 3) {
                    objects[0][0][dashKind3] = (byte) selectedUnit;
                    objects[0][2][dashKind3] = (byte) (scrollX + baseX2);
                    objects[0][3][dashKind3] = (byte) (scrollY + boxScreenY);
                    clearCommand(-1);
                } else if (classifyRange(currentUnit) == 0) {
                    objects[0][0][dashKind3] = (byte) selectedUnit;
                    objects[0][2][dashKind3] = (byte) currentUnit;
                }
            } else if (inBounds(scrollX + cursorOffsetX, scrollY + cursorOffsetY)) {
                if (findTarget((byte) 0, commandCode, cursorOffsetX + scrollX, cursorOffsetY + scrollY, 1, false, -1) > 0) {
                    clearCommand(-1);
                    subState = 2;
                }
            }
        }
    }

    /**
     * Takes one step per call, checking left, right, up and down in that order. The cursor first
     * moves inside the box toward cursorOffX or cursorOffY, then the view scrolls, and at the map
     * edge the cursor moves on to the border. Only a scroll writes dirX or dirY.
     */
    private void moveCursor() {
        if (paused) return;

        if (downHeld) {
            // downHeld steps the horizontal cursor to the left.
            if (baseX2 > cursorOffX) baseX2--;
            else if (scrollX > 0) {
                scrollX--;
                dirX = -1;
            } else if (baseX2 > 0) baseX2--;
        } else if (flagE) {
            if (baseX2 < cursorOffX) baseX2++;
            else if (scrollX < mapWidth - boxWidth) {
                scrollX++;
                dirX = 1;
            } else if (scrollX + baseX2 < mapWidth - 1 + 0) baseX2++;
        } else if (flagC) {
            if (boxScreenY > cursorOffY) boxScreenY--;
            else if ((scrollY > 0 && !flags[4]) || (scrollY > 1 && flags[4])) {
                scrollY--;
                dirY = -1;
            } else if (boxScreenY > 0) boxScreenY--;
        } else if (costFlag) {
            if (boxScreenY < cursorOffY) boxScreenY++;
            else if (scrollY < mapHeight - boxHeight - 1 - (heightOffset >> 5)) {
                scrollY++;
                dirY = 1;
            } else if (scrollY + boxScreenY < mapHeight - 2 + 0 - (heightOffset >> 5)) boxScreenY++;
        }
    }

    private void loadActions() {
        int limit = 6;
        int start = 0;

        // Any exception, such as an index past byteTable, ends the load silently with fields only
        // partly updated.
        try {
            if (!flags[2] && !flags[5] && !flags[6]) return;

            itemCount2 = 0;
            for (int idx = 0; idx < actionCodes.length; idx++) actionCodes[idx] = 0;
            // Filling starts from an empty list; the same call sets doorKind back to 99.
            doorKind = 99;

            if (flags[2]) {
                loadBase();
                loadSlots();
                loadExtra();
            } else if (flags[5]) {
                loadUnits();
            } else if (flags[6]) {
                // flags[6] copies a run of codes starting at dataOffsets[137]: 11 codes above
                // level 1, otherwise 6, or 3 when currentCode is below 18.
                int end;
                byte from;
                if (level > 1) {
                    end = 11;
                    from = (byte) start;
                } else {
                    end = limit;
                    from = (byte) start;
                    if (currentCode < 18) {
                        end = 3;
                        from = (byte) start;
                    }
                }
                for (; from < end; from++) {
                    actionCodes[from] = byteTable[dataOffsets[137] + from];
                    itemCount2++;
                }
            } else {
                clearActions();
                return;
            }

            if (preserveCursor) {
                // Pull the cursor back while the visible window runs past the list
                while (scrollOffset + entityCooldown > itemCount2 && cursorIndex != 0) {
                    if (scrollOffset > 0) scrollOffset--;
                    cursorIndex--;
                }
            } else {
                cursorIndex = 0;
                scrollOffset = 0;
                activeSlot = 0;
            }

            // The flag makes drawEntities do a full redraw of this layer.
            dirtyFlags[actionType] = true;
            entityCooldown = frameCounter;
            // The visible row count is min(frameCounter, itemCount2).
            if (itemCount2 < entityCooldown) entityCooldown = itemCount2;
            entityCount = rowHeight * entityCooldown;
            // Centres the list in 240 pixels. For example, rowHeight 20 with 5 rows gives 100, so
            // the top is (240 - 100 + 9) / 2 = 74.
            entityScore = (240 - entityCount + 9) / 2;
            layoutActions();
        } catch (Exception ex) {
        }
    }

    /**
     * Maps 1..50 to 0 and 51..100 to 1; everything else, including 0 and negatives, maps to 2.
     */
    private static byte classifyRange(int value) {
        int result = 1;
        if (value >= 1 && value <= 50) result = 0;
        else if (value < 51 || value > 100) result = 2;
        return (byte) result;
    }

    /**
     * Returns 2 when the bit is clear in layer 0, 0 when it is set in both layers, and 1 when it
     * is set in layer 0 only. The int shift uses only the low five bits of x, and x >> 5 picks the
     * word.
     */
    private byte tileState(int x, int y) {
        int state = 1;
        if (((animIndexes[0][x >> 5][y] >> x) & 31 & 1) == 0) {
            state = 2;
        } else if (((animIndexes[1][x >> 5][y] >> x) & 31 & 1) != 0) {
            state = 0;
        }
        return (byte) state;
    }

    private static long timeNow() {
        return System.currentTimeMillis();
    }

    /**
     * Moves unit slot to the cursor cell with order code. This requires field 505 to be at least
     * 10, or flagD, or flagC2 with bit 64 of field 7979; otherwise message 12 is shown.
     */
    private void selectUnit(byte slot, byte code) {
        int cap = 2;

        if (stateBuffer[slot + 505] >= 10 || flagD || (flagC2 && (stateBuffer[slot + 7979] & 64) != 0)) {
            // A code naming a unit of type 6 switches to that unit's action list instead of
            // moving; units are stored at negated indexes.
            if (unitKind(code) == 0 && stateBuffer[-code + 8749] == 6) {
                setFlags(true, false, true, false);
                selectedUnit = -code;
                subState = 2;
                loadActions();
            } else {
                // With attackCooldown above 1, or when the unit is already on the cursor cell,
                // blink is set and an idle unit gets state 3 and starts its move.
                if (attackCooldown > 1 || (stateBuffer[slot + 3131] == baseX2 + scrollX && stateBuffer[slot + 3232] == boxScreenY + scrollY)) {
                    blink = true;
                    if (stateBuffer[slot + 7777] == 0) {
                        stateBuffer[slot + 7777] = 3;
                        boardPanel.startMove(slot);
                        if (stateBuffer[slot + 7777] > 0) {
                            // The high nibble is kept and a table value is added. Bit 0 of field
                            // 606 picks one of two table pairs, the inner lookup uses field 1010
                            // minus 5, and the low nibble is the final index.
                            stateBuffer[slot + 1111] = (byte) ((stateBuffer[slot + 1111] & 240)
                                    + byteTable[dataOffsets[129 + (stateBuffer[slot + 606] & 1) * 2]
                                    + byteTable[dataOffsets[129 + (stateBuffer[slot + 606] & 1) * 2 + 1] + stateBuffer[slot + 1010] - 5]
                                    + (stateBuffer[slot + 1111] & 15)]);
                        }
                    }
                } else {
                    // Without that trigger, a positive field 7777 is recomputed from tables
                    // 133-136 and then cleared to 0.
                    if (stateBuffer[slot + 7777] > 0) {
                        stateBuffer[slot + 1111] = (byte) ((stateBuffer[slot + 1111] & 240)
                                + byteTable[dataOffsets[133 + (stateBuffer[slot + 606] & 1) * 2]
                                + byteTable[dataOffsets[133 + (stateBuffer[slot + 606] & 1) * 2 + 1] + stateBuffer[slot + 1010] - 5]
                                + (stateBuffer[slot + 1111] & 15)]);
                        stateBuffer[slot + 7777] = 0;
                    }
                }

                stateBuffer[slot + 3131] = (byte) (baseX2 + scrollX);
                stateBuffer[slot + 3232] = (byte) (boxScreenY + scrollY);
                // Mask 223 clears bit 32 of field 7979.
                stateBuffer[slot + 7979] = (byte) (stateBuffer[slot + 7979] & 223);
                stateBuffer[slot + 6161] = 2;
                stateBuffer[slot + 4747] = code;
                buttonIndex = (byte) (baseX2 + scrollX);
                cursorY2 = (byte) (boxScreenY + scrollY);
                // attackFlag becomes 2 only when the cell is set in both tileState layers and the
                // code is in 51..100, or is unitKind 1, or is a wall; otherwise it is 1.
                if ((classifyRange(code) != 1 && unitKind(code) != 1 && !isWall(code))
                        || tileState(baseX2 + scrollX, boxScreenY + scrollY) != 0) {
                    cap = 1;
                }
                attackFlag = (byte) cap;
            }
        } else {
            boardPanel.showMessage((byte) 12, slot, 0);
        }
    }

    /**
     * Draws sprite entry 1181 and its scrolled image, then repaints the strip of 5x4-pixel cells
     * that came into view on the edge given by dirX and dirY.
     */
    private void drawBoard() {
        int col = 0;
        int rowStart = 0;

        colorSlot = activeLayer;

        // Bits 12-13 of the entry select a 128-pixel vertical page.
        int yOffset = ((spriteTable[1][1181] >> 12) & 3) << 7;

        placeSprite(spriteTable[1][1181] & 0xFFF,
                mapTiles[1][1181] + 120 + 11,
                mapTiles[2][1181] + 160 + 8 + yOffset);

        // (dirX + 1) / 2 is 1 only for dirX 1, and (1 - dirX) / 2 is 1 only for dirX -1. Source
        // and destination offsets therefore differ by one 5-pixel column, or one 4-pixel row
        // vertically, according to the scroll direction.
        drawRotated(
                graphicsLayers[activeLayer],
                images2[frameMap[1]],
                5 * ((dirX + 1) / 2),
                4 * ((dirY + 1) / 2),
                5 * mapTiles[23][spriteTable[1][1181] & 0xFFF]
                        - 5 * byteTable[dataOffsets[148] + (1 + dirX)]
                        - 44,
                5 * mapTiles[24][spriteTable[1][1181] & 0xFFF]
                        - 4 * byteTable[dataOffsets[148] + (1 + dirY)]
                        - 32,
                5 * ((1 - dirX) / 2) + mapTiles[1][1181] + 131,
                4 * ((1 - dirY) / 2) + (mapTiles[2][1181] + 168) + yOffset,
                0);

        int totalHeight = mapTiles[2][1181] + 160;
        // Draws the frameMap[0] image into the frameMap[1] layer at minus the sprite's drawing
        // position, so the two images line up.
        graphicsLayers[frameMap[1]].drawImage(
                images2[frameMap[0]],
                -1 * (mapTiles[1][1181] + 120 + 11),
                -1 * (totalHeight + 8 + yOffset),
                0);

        // The >> 1 gives 1 only for a direction of 1, so the strip is the last column or row when
        // scrolling right or down and index 0 otherwise.
        int startX = (dirX + 1 >> 1) * (areaColumns - 1);
        int startY = (dirY + 1 >> 1) * (areaRows - 1);

        colorSlot = 1;

        // dirY 0 means a horizontal scroll, which repaints a column; dirX 0 means a vertical one,
        // which repaints a row.
        if (dirY == 0) {
            graphicsLayers[colorSlot].setColor(11180356);
            fillBox(graphicsLayers[colorSlot], 5 * startX - 11, startY - 8, 5, 4 * barLevel);

            for (int row = rowStart; row < areaRows; row++) {
                setCell(baseX3 + startX, baseY + row);
                graphicsLayers[colorSlot].setColor(cellColor);
                // setCell leaves the colour for each cell in cellColor, and cells are drawn 5x4
                // pixels offset by (-11, -8).
                fillBox(graphicsLayers[colorSlot], 5 * startX - 11, (areaY + row) * 4 - 8, 5, 4);
            }
        } else if (dirX == 0) {
            for (; col < areaColumns; col++) {
                setCell(baseX3 + col, baseY + startY);
                graphicsLayers[colorSlot].setColor(cellColor);
                fillBox(graphicsLayers[colorSlot], col * 5 - 11, (areaY + startY) * 4 - 8, 5, 4);
            }
        }
    }

    /**
     * Draws one layer's sprite run for mode. costType 0 means a full redraw (dirty), 1 means
     * pending items only, and 2 means a static redraw allowed by the table at +80; if none
     * applies, nothing is drawn. The table at dataOffsets[195] supplies the layer at +0, the group
     * at +40 and the first actionFlags cursor at +60.
     */
    private void drawEntities(byte mode, int offsetX, int offsetY) {
        currentMode = mode;

        try {
            boolean pending = checkPending();
            if (dirtyFlags[currentMode]) {
                dirtyFlags[17] = true;
                costType = 0;
            } else if (pending) {
                costType = 1;
            } else {
                if (byteTable[dataOffsets[195] + 80 + currentMode] != 1) {
                    return;
                }
                costType = 2;
            }

            colorSlot = frameMap[byteTable[dataOffsets[195] + 0 + currentMode]];
            cursor = byteTable[dataOffsets[195] + 60 + currentMode];

            byte group = byteTable[dataOffsets[195] + 40 + currentMode];

            int runState = 0;

            // The run starts at spriteTable[0][group] and has mapTiles[0][group] entries.
            for (int idx = spriteTable[0][group]; idx < spriteTable[0][group] + mapTiles[0][group]; idx++) {
                int kind = (mapTiles[3][idx] & 255) >> 6;
                int sub = mapTiles[3][idx] & 7;
                baseX = spriteTable[1][idx] & 4095;

                // Outside a run, entries whose kind is below costType are skipped, and a skipped
                // kind-1 entry opens a run.
                if (kind < costType && runState == 0) {
                    if (kind == 1) {
                        runState = 1;
                    }
                } else {
                    drawOffsetX = 0;
                    // The entry after a kind-1 marker takes one actionFlags slot: a cleared flag
                    // under a partial redraw, or a negative flag, skips it. Otherwise it uses
                    // animFrames[cursor] as its offset and clears the flag.
                    if (runState != 0) {
                        runState = 0;
                        if (actionFlags[cursor] == 0 && costType > 0 || actionFlags[cursor] < 0) {
                            cursor++;
                            continue;
                        }
                        drawOffsetX = animFrames[cursor];
                        actionFlags[cursor] = 0;
                        cursor++;
                        runState = 0;
                    } else if (kind == 1) {
                        int skipCount = 1;
                        int tmp;
                        // An undrawable kind-1 entry only opens a run without advancing cursor, so
                        // the next entry consumes the flag.
                        if (actionFlags[cursor] == 0 && costType > 0 || baseX == 0 || kind < costType || actionFlags[cursor] < 0) {
                            tmp = 1;
                            runState = tmp;
                            continue;
                        }
                        runState = skipCount;
                    } else if (kind == 2 && actionFlags[cursor] < 0) {
                        continue;
                    }

                    short s = spriteTable[1][idx];
                    int shift = (spriteTable[1][idx] >> 12 & 3) << 7;
                    drawX2 = mapTiles[1][idx];
                    drawY2 = mapTiles[2][idx];

                    // Modes 13 to 16 use a fixed origin (120, 110) instead of the caller's
                    // offsets.
                    if (mode >= 13 && mode <= 16) {
                        drawX2 += 120;
                        drawY2 += 110;
                    } else {
                        drawX2 += offsetX;
                        drawY2 += offsetY;
                    }

                    drawX2 = ((s >> 14) & 3) * 128 + drawX2;
                    drawY2 += shift;

                    // Entry 1011 first draws entry 1007's sprite with animFrames[3]. Setting baseX
                    // to 0 then keeps the final drawTile branch from drawing 1011 itself.
                    if (idx == 1011) {
                        baseX = spriteTable[1][1007] & 4095;
                        drawOffsetX = animFrames[3];
                        drawTile(sub, 1007);
                        baseX = 0;
                    }

                    if (idx == 1010) {
                        drawHeader(idx, costType, drawY2);
                    } else if (idx == 1137) {
                        drawSpecial(idx, drawX2, drawY2);
                    } else if (sub == 0 && ((mapTiles[3][idx] & 255) >> 6) == 3) {
                        graphicsLayers[colorSlot].setColor(0);
                        byte divisor = 99;
                        if (idx == 1030) {
                            divisor = stateBuffer[activeSlot + 6767];
                        }
                        if (drawOffsetX >= 0) {
                            int amount = mapTiles[23][baseX] * drawOffsetX / divisor;
                            fillBox(graphicsLayers[colorSlot], mapTiles[1][idx] + amount + 1, drawY2, mapTiles[23][baseX] - amount + shift, 4);
                        }
                    } else {
                        // Sprite ids 3 and 4 with sub 3 are drawn by renderer, sized from the
                        // previous entry's sprite times 4. It prepares again only on a dirty layer
                        // or a slot change.
                        if (sub == 3 && baseX >= 3 && baseX <= 4) {
                            if (currentSlot != -1) {
                                if (dirtyFlags[currentMode] || currentSlot != lastSlot) {
                                    renderer.prepare(drawX, drawY, mapTiles[23][spriteTable[1][idx - 1] & 4095] * 4, mapTiles[24][spriteTable[1][idx - 1] & 4095] * 4, currentSlot, (mapTiles[3][idx] & 255) >> 6, baseX - 3);
                                }
                                if (lastSlot != currentSlot) {
                                    lastSlot = currentSlot;
                                    questCounter = 0;
                                }
                                shownCounter = questCounter;
                                renderer.drawFrame(graphicsLayers[colorSlot], questCounter);
                            }
                        } else if (baseX != 0) {
                            drawTile(sub, idx);
                        }
                    }
                }
            }

            // Because the flag is cleared only here, an exception leaves the layer dirty and the
            // next call redraws it fully.
            renderer.finish(graphicsLayers[colorSlot]);
            dirtyFlags[currentMode] = false;
        } catch (Exception ex) {
        }
    }

    /**
     * Resolves unit to a sprite run (drawIndex, drawCount) and a kind limit. Pass 0 draws the run
     * directly and other passes hand it to layoutUnit. The eight-entry scratch arrays are cleared
     * afterwards.
     */
    private void drawArea(int unit, byte pass) {
        int negUnit = -unit;
        int zero = 0;
        int dx = 0;
        int dy = 0;
        int baseOffsetX = cellX * 22;
        int baseOffsetY = cellY * 16;
        int idxAdj;
        byte drawMode;
        byte maxKind;

        if (unitKind(unit) != 2) {
            byte unitType = stateBuffer[negUnit + 8749];
            byte pattern = byteTable[dataOffsets[138] + 104 + unitType];
            byte nextFlag = stateBuffer[negUnit + 9115];

            // dx and dy give the cell's offset from the unit's origin cell, and the pixel base
            // moves back 22x16 per cell to that origin.
            dx = cellX + scrollX - stateBuffer[negUnit + 8383];
            dy = cellY + scrollY - stateBuffer[negUnit + 8444];

            baseOffsetX -= 22 * dx;
            baseOffsetY -= 16 * dy;

            drawIndex = spriteTable[0][1 + unitType];
            drawCount = mapTiles[0][1 + unitType];

            if (pass == 0) {
                // Advance to the sprite that matches the unit's offset within its pattern
                int counter = 0;
                while (true) {
                    int next = counter;
                    if ((mapTiles[3][drawIndex] & 255) >> 6 == 0) {
                        if (counter == pattern * dy + dx) break;
                        next = counter + 1;
                    }
                    if ((mapTiles[3][drawIndex] & 7) != 0) break;
                    drawIndex++;
                    drawCount--;
                    counter = next;
                }
            } else {
                // Walks the unit's linked list from field 8993 through field 4545, storing each
                // member in scoreBuffer at the index from its field 4646.
                for (byte walker = stateBuffer[negUnit + 8993]; walker > 0; walker = stateBuffer[walker + 4545]) {
                    scoreBuffer[stateBuffer[walker + 4646]] = walker;
                }
            }
            unit = unitType;
            drawMode = pass;
            maxKind = nextFlag;
            idxAdj = negUnit;
        } else if (isDoor(unit)) {
            // Door fields sit 61 entries above the negated index, at bases 9833 and 9933.
            idxAdj = negUnit - 61;
            unit = stateBuffer[idxAdj + 9833];
            byte unitType = stateBuffer[idxAdj + 9933];
            drawIndex = spriteTable[0][unit + 27 - 1];
            drawCount = mapTiles[0][unit + 27 - 1];
            drawMode = pass;
            maxKind = unitType;
        } else if (tileKind(unit) != 2) {
            int kindLimit;
            if (tileKind(unit) != 3) {
                // Reads the map tile at the absolute cell. kindLimit is 1 for the tile itself, 2
                // for the entry linked through field 4545, and 0 when neither applies.
                scoreBuffer[0] = tileMap[scrollY + cellY][scrollX + cellX];
                if (tileKind(scoreBuffer[0]) != 2) {
                    if (tileKind(scoreBuffer[0]) == 1) {
                        // Pass -1 routes the tile to layoutUnit instead of drawing it directly.
                        pass = -1;
                    }
                    // The group is -91 - code, stepped down by 3 until it is at most 22; for
                    // example, code -120 gives 29, then 26, 23 and 20.
                    unit = 20 - (scoreBuffer[0] + 111);
                    kindLimit = 1;
                } else if (tileKind(stateBuffer[scoreBuffer[0] + 4545]) != 2) {
                    unit = 20 - (stateBuffer[scoreBuffer[0] + 4545] + 111);
                    kindLimit = 2;
                } else {
                    kindLimit = 0;
                    unit = 0;
                }
                while (unit > 22) {
                    unit -= 3;
                }
            } else {
                kindLimit = 0;
                unit = 23;
            }
            drawIndex = spriteTable[0][1 + unit];
            drawCount = mapTiles[0][1 + unit];
            idxAdj = 0;
            drawMode = pass;
            maxKind = (byte) kindLimit;
        } else if (unit >= 1000) {
            baseOffsetX = drawX3;
            baseOffsetY = drawY3;
            unit -= 1000;
            drawIndex = spriteTable[0][unit];
            drawCount = mapTiles[0][unit];
            // Before any action is taken, this fills fixed preview values into the scratch and
            // state fields, with three fields cycling on tickCount.
            if (actionTaken == 0) {
                scoreBuffer[0] = 1;
                scoreBuffer[1] = 2;
                scoreBuffer[2] = 3;
                stateBuffer[2930] = 39;
                stateBuffer[2931] = 42;
                stateBuffer[2932] = 42;
                stateBuffer[607] = 1;
                stateBuffer[608] = 0;
                stateBuffer[609] = 6;
                stateBuffer[1415] = 25;
                stateBuffer[1416] = 45;
                stateBuffer[1417] = 70;
                stateBuffer[3031] = (byte) (tickCount % 8);
                stateBuffer[3032] = (byte) (tickCount % 8);
                stateBuffer[3033] = (byte) (tickCount % 10);
                stateBuffer[5152] = 8;
                stateBuffer[6566] = 9;
                stateBuffer[5153] = 5;
                stateBuffer[6567] = 2;
                stateBuffer[5154] = 10;
                stateBuffer[6568] = 0;
                stateBuffer[1314] = stateBuffer[1315] = stateBuffer[1316] = 0;
                stateBuffer[6465] = stateBuffer[6466] = stateBuffer[6467] = 0;
            }
            idxAdj = 0;
            drawMode = pass;
            maxKind = 0;
        } else if (unit >= 175) {
            // Codes from 175 map to group code - 146 (180 gives 34), and are drawn rowOffset
            // pixels lower.
            unit = unit - 180 + 34;
            drawIndex = spriteTable[0][unit];
            drawCount = mapTiles[0][unit];
            baseOffsetY += rowOffset;
            idxAdj = 0;
            drawMode = pass;
            maxKind = 0;
        } else {
            unit = 0;
            drawMode = pass;
            idxAdj = negUnit;
            maxKind = (byte) zero;
        }

        // The do-while always draws the first entry and continues until the next entry has kind 0
        // or nonzero sub bits; only entries with kind up to maxKind are drawn.
        if (drawMode == 0) {
            do {
                spriteLevel = (mapTiles[3][drawIndex] & 255) >> 6;
                if (spriteLevel <= maxKind) {
                    drawSpriteAt(spriteTable[1][drawIndex] & 4095,
                            (cellX - dx) * 22 + mapTiles[1][drawIndex],
                            (cellY - dy) * 16 + mapTiles[2][drawIndex]);
                }
                drawIndex++;
            } while ((mapTiles[3][drawIndex] & 7) == 0 && (mapTiles[3][drawIndex] & 255) >> 6 != 0);
        } else {
            layoutUnit(idxAdj, maxKind, (byte) unit, baseOffsetX, baseOffsetY, drawMode);
        }

        // Clears the per-call scratch after drawing, so layoutUnit still sees scoreBuffer as the
        // list walk filled it.
        for (byte idx = 0; idx < 8; idx++) {
            scoreBuffer[idx] = 0;
            actedFlags[idx] = 0;
            movedFlags[idx] = 0;
        }
    }
}
