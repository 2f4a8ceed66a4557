/*
 * Draws a tile map and its pieces, places actor sprites, lays out screen panels and moves a cursor
 * through lists and step sequences. Most methods share results through instance fields rather than
 * return values. For example, setSprite leaves code, chestPosition, minePosition, cursorPosition
 * and lampPosition for updateBounds, updateStatus and checkCursor to read, and drawItems advances
 * drawIndex across pieces. Packed tables are read by bit field: byteTable is indexed from
 * dataOffsets entries, and spriteTable and mapTiles hold frames, offsets and flags. centerCamera
 * reads the boxHeight that setFlags_impl computes, so it gives current results only after a layout
 * change has run through setFlags_impl.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * drawList uses this as the horizontal spacing between list entries.
     */
    static int rowHeight;
    static byte cellWidth;
    static byte barLevel;
    /**
     * Always read as byteTable[dataOffsets[k] + index], so each dataOffsets entry marks the start
     * of one sub-table.
     */
    byte[] byteTable;
    short[] dataOffsets;
    boolean[] flags;
    short[][] stats;
    int count;
    int areaY;
    int spriteOffsetY;
    int entityCooldown;
    int scrollOffset;
    int entityScore;
    int entityCount;
    int pendingState;
    int itemCount;
    byte refType;
    int dirY;
    int scaleValue;
    int bannerPosition;
    int minePosition;
    byte cursorIndex;
    int cursorPosition;
    byte boxScreenY;
    int doorPosition;
    int chestPosition;
    byte usableSlots;
    int code;
    int lampPosition;
    byte gateKind;
    int spriteKind;
    int panelHeight;
    int gameState;
    int actorIndex;
    int[] columnHeights;
    short[] addressTable;
    boolean scrolled;
    boolean[] dirtyFlags;
    short[][] spriteTable;
    int heightOffset;
    int hudHeight;
    short mapWidth;
    int[] layoutY;
    byte[][] tileMap;
    int areaLeft;
    short mapHeight;
    byte[] layoutOffsets;
    int blinkPhase;
    byte[] stateBuffer;
    int syncTime;
    byte[] itemCounts;
    int areaTop;
    byte[] movedFlags;
    byte[] actedFlags;
    boolean layoutChanged;
    byte[][] mapTiles;
    byte defaultEffect;
    int areaCols;
    byte board;
    int currentItem;
    byte[] slotItems;
    boolean busy;
    byte[] slotAmounts;
    byte delta;
    byte[] counters;
    byte actionTaken;
    int areaRows;
    /**
     * Starts at -1. enterState sets it to 64 or 69.
     */
    int activeSlot = -1;
    boolean forceFlag;
    int questCounter;
    byte activeGroup;
    boolean hasRemainder;
    byte scrollX;
    byte scrollY;
    int drawIndex;
    byte boxWidth;
    int drawCount;
    byte boxHeight;
    int partLevel;
    byte animStep;
    boolean lockUp;
    byte tileY;
    boolean lockDown;
    boolean indi;
    byte screenKind;
    boolean canMoveBack;
    int moveCount;
    boolean canMoveForward;
    int computedValue;
    boolean dirtyFlag;
    byte targetTile2;
    int baseX3;
    boolean canAdvance;
    byte currentType;
    int baseY;
    boolean confirmed;
    byte actorType;
    int animCount;
    /**
     * drawList uses it to print slot amounts.
     */
    TextRenderer textRenderer;

    // Dibuja las piezas del grupo actual según su tipo (3 bits bajos de mapTiles[3]).
    private void drawItems(int unit, byte d, byte sumd, int absX, int absY, byte st) {
        // Phase passed to drawCell. Type 6 pieces add to it and wrap it into 0..119, and kind 4
        // pieces may replace it, so it carries over between pieces within one call.
        int tabMientras = syncTime;
        // Caps the special frame choice at five pieces for sumd 6 and one piece for sumd 4. It
        // restarts at 0 on every call.
        moveCount = 0;
        // Any exception stops the rest of the group silently, and currentType is still cleared
        // afterwards.
        try {
            // drawIndex is a field that advances with i, so the caller sets the first piece. On
            // return it points just past the last piece drawn, or at the piece that threw.
            for (int i = 0; i < drawCount; ++i, ++drawIndex) {
                // The mapTiles[3] byte packs kind in bits 0-2, slot t in bits 3-5 and level in
                // bits 6-7. For example, 0xCB gives ff 3, t 1 and partLevel 3.
                int ff = mapTiles[3][drawIndex] & 7;
                byte t = (byte) ((mapTiles[3][drawIndex] & 0x3f) >> 3);
                partLevel = (mapTiles[3][drawIndex] & 0xff) >> 6;
                currentType = itemCounts[t];
                // Bits 14-15 of the entry add a horizontal offset in 128-pixel steps, so a value
                // of 2 gives 256. The low 12 bits are the frame.
                int bOff = (spriteTable[1][drawIndex] & 0xc000) >> 14 << 7;
                // Kind 0 is drawn only when st is 2 and the level equals d exactly.
                if (ff == 0 && st == 2 && partLevel == d) {
                    drawSprite(spriteTable[1][drawIndex] & 0xfff, mapTiles[1][drawIndex] + absX + bOff,
                            mapTiles[2][drawIndex] + absY);
                } else if (ff == 1 && partLevel <= d) {
                    if (sumd == 6 && moveCount < 5) {
                        // The sum counts stats[0][5] twice and is narrowed through byte, so it
                        // stays within -128..127.
                        stats[0][byteTable[dataOffsets[142]]] = (short) (byte) (stats[0][5] + stats[0][8]
                                + stats[0][5] + stats[0][9] + stats[0][10]);
                        if (stats[0][byteTable[dataOffsets[142] + moveCount]] > 0 || unit >= 31) {
                            // The first entry is divided by 7 and later entries by 70, capped at
                            // 4. For example, 30 gives frame+4 at moveCount 0 and frame+0 at
                            // moveCount 2. Units from 31 up always get frame+4.
                            computedValue = stats[0][byteTable[dataOffsets[142] + moveCount]] / 7 / (moveCount == 0 ? 1 : 10);
                            if (computedValue >= 5 || unit >= 31) computedValue = 4;
                            drawSprite((spriteTable[1][drawIndex] & 0xfff) + computedValue,
                                    mapTiles[1][drawIndex] + absX + bOff, mapTiles[2][drawIndex] + absY);
                        }
                        moveCount++;
                    } else if (sumd == 4 && moveCount < 1) {
                        if (unit >= 31) {
                            drawSprite((spriteTable[1][drawIndex] & 0xfff) + 2, mapTiles[1][drawIndex] + absX + bOff,
                                    mapTiles[2][drawIndex] + absY);
                        } else if (stats[0][0] >= 5) {
                            // Below 5 nothing is drawn. Otherwise 5..19 gives 0, 20..34 gives 1,
                            // and 35 or more gives 2.
                            computedValue = stats[0][0] > 35 ? 2 : (stats[0][0] - 5) / 15;
                            drawSprite((spriteTable[1][drawIndex] & 0xfff) + computedValue,
                                    mapTiles[1][drawIndex] + absX + bOff, mapTiles[2][drawIndex] + absY);
                        }
                        moveCount++;
                    } else {
                        // This branch also covers sumd 6 or 4 once their quota is spent, and draws
                        // the plain frame.
                        drawSprite(spriteTable[1][drawIndex] & 0xfff, mapTiles[1][drawIndex] + absX + bOff,
                                mapTiles[2][drawIndex] + absY);
                    }
                } else if (ff != 2 && ff != 4 && ff != 6 || st == 2) {
                    // Tipos 3, 5 y 7: actores anclados a la pieza
                    if ((ff == 3 || ff == 5 || ff == 7) && movedFlags[t] == 0 && currentType > 0 && st != 2) {
                        // bD decides whether the slot's actor is placed. cT becomes setSprite's
                        // doorPosition, and because it is non-negative it takes the table-lookup
                        // branch.
                        boolean bD;
                        byte cT = 0;
                        // For units from 31 up whose low two bits at this offset are below 2, no
                        // actor is placed, whatever the kind.
                        if (unit >= 31 && (stateBuffer[unit + 9176] & 3) < 2) {
                            bD = false;
                        } else if (ff == 7 && stateBuffer[currentType + 1313] == 50) {
                            bD = true;
                        } else if (ff == 3 && stateBuffer[currentType + 1313] >= 1 && stateBuffer[currentType + 1313] != 50) {
                            // A two-level lookup: the sumd entry under dataOffsets[140] gives a
                            // base within the dataOffsets[139] table, which is then indexed by
                            // slot. A result of -1 falls back to the per-actor value at offset
                            // 606.
                            cT = byteTable[dataOffsets[139] + byteTable[dataOffsets[140] + sumd] + t];
                            switch (cT) {
                                case -1:
                                    cT = stateBuffer[currentType + 606];
                                    break;
                            }
                            bD = true;
                        } else if (ff == 5 && stateBuffer[currentType + 1313] <= 0) {
                            if ((stateBuffer[currentType + 3535] != 0 || stateBuffer[currentType + 6565] == 1)
                                    && sumd != 10 && sumd != 11) {
                                // setSprite consumes forceFlag on its next call: unless code is
                                // 124, it adds 48 to chestPosition and sets code to 1, then clears
                                // the flag.
                                forceFlag = true;
                            }
                            // cT stays 0 unless actionTaken is 0.
                            if (actionTaken == 0) {
                                cT = stateBuffer[currentType + 606];
                            }
                            bD = true;
                        } else {
                            bD = false;
                        }
                        if (bD) {
                            // actorType 29 makes setSprite read its bases from addressTable[29]
                            // and addressTable[30].
                            setSprite(currentType, mapTiles[1][drawIndex] + absX + bOff,
                                    absY + mapTiles[2][drawIndex], cT, (byte) 29);
                            // Since placement requires movedFlags[t] == 0, each slot's actor is
                            // placed at most once while the flag stays set.
                            movedFlags[t] = 1;
                        }
                    }
                } else if (partLevel == 0 || partLevel <= d) {
                    int ix = drawIndex;
                    int frame = spriteTable[1][drawIndex] & 0xfff;
                    int cuadro;
                    boolean bDr;
                    if (ff == 6) {
                        // For example, syncTime 100, scrollY 5, scaleValue 10 and drawIndex 3 give
                        // 121, which wraps to 1.
                        tabMientras += scrollY + scaleValue + drawIndex * 2;
                        for (; tabMientras >= 120; tabMientras -= 120) {}
                        // This reads as t == 1, or t == 2 with the unit's value at offset 8627
                        // equal to 1 or 2. Units from 31 up use the following frame.
                        if (t == 1 || t == 2 && (stateBuffer[unit + 8627] == 1 || stateBuffer[unit + 8627] == 2)) {
                            cuadro = frame;
                            if (unit >= 31) cuadro = frame + 1;
                            bDr = true;
                        } else {
                            // Otherwise slot 2 is hidden and other slots draw their base frame.
                            bDr = t != 2;
                            cuadro = frame;
                        }
                    } else if (board == 3 && unit == 31 && t == 0) {
                        // On board 3 with unit 31 and slot 0, only frame 116 of kind 4 is drawn,
                        // and always at phase 0.
                        if (frame == 116 && ff == 4) {
                            bDr = true;
                            tabMientras = 0;
                        } else {
                            bDr = false;
                        }
                        cuadro = frame;
                    } else if (ff == 2 && (stateBuffer[currentType + 1313] <= 0 || stateBuffer[currentType + 1313] >= 50)) {
                        // A value of 51 also marks the slot as acted, so a later kind 4 piece for
                        // the same slot is skipped.
                        bDr = true;
                        if (stateBuffer[currentType + 1313] == 51) actedFlags[t] = 1;
                        cuadro = frame;
                    } else {
                        bDr = false;
                        cuadro = frame;
                        if (ff == 4 && actedFlags[t] == 0 && stateBuffer[currentType + 1313] >= 1
                                && stateBuffer[currentType + 1313] != 50) {
                            // The frame comes from the following spriteTable[1] entries, offset by
                            // the state value minus one. For example, a value of 3 uses entry
                            // drawIndex+2. The phase comes from the actor's offset 3030.
                            cuadro = spriteTable[1][drawIndex + stateBuffer[currentType + 1313] - 1] & 0xfff;
                            tabMientras = stateBuffer[currentType + 3030];
                            bDr = true;
                            actedFlags[t] = 1;
                            if (stateBuffer[unit + 8749] == 2 && stateBuffer[currentType + 1313] == 2) {
                                drawCell(90, mapTiles[1][ix] + absX + bOff, mapTiles[2][ix] + absY, syncTime);
                            }
                        }
                    }
                    if (bDr) drawCell(cuadro, mapTiles[1][ix] + absX + bOff, mapTiles[2][ix] + absY, tabMientras);
                }
            }
        } catch (Exception e) {}
        // Cleared on every exit, including after an exception.
        currentType = 0;
    }

    /**
     * Draws entityCooldown slots from slotItems starting at scrollOffset, placed rowHeight apart
     * from x = entityScore. Entries may be actors (negative), counted items 0..8 or plain cells.
     * Arrows are added when the list can move.
     */
    private void drawList(int maxIndex, byte initialIndex, int y) {
        for (int i = 0; i < entityCooldown; i++) {
            drawIndex = maxIndex;
            int i1 = rowHeight * i;
            int o;
            // The cursor entry uses background 548 and the others 549. With initialIndex 2, only
            // the cursor entry is drawn.
            if (scrollOffset + i == cursorIndex) {
                o = 0;
            } else {
                if (initialIndex == 2) continue;
                o = 1;
            }
            drawFrame(spriteTable[1][maxIndex] & 0xfff, entityScore + i1, y - 1);
            drawSprite(o + 548, entityScore + i1, y);
            byte item = slotItems[scrollOffset + i];
            int x;
            int phase;
            if (item < 0) {
                // A negative item is the actor -item. doorPosition -8 sends setSprite down its
                // direct-code branch with code 8, or 14 if that actor's value at offset 1414 is
                // below 12.
                setSprite(-item, entityScore + i1 + 1, y + 8 + 2 + 3, -8, (byte) 29);
                // Cell 18 is drawn over the actor only for the cursor entry, and only while
                // dirtyFlag is set and hasRemainder is clear.
                if (!dirtyFlag || hasRemainder || scrollOffset + i != cursorIndex) continue;
                item = 18;
                x = entityScore + i1;
                phase = syncTime;
            } else {
                // Items 0..8 draw sprite 659+item with their amount. Mode 6 shifts the text by
                // (-1, 6) and drops the cursor marker. indi is set only when marker cell 3 is
                // drawn.
                if (item <= 8) {
                    drawSprite(item + 659, entityScore + i1, y);
                    int dy;
                    int dx;
                    if (stateBuffer[currentItem + 8749] == 6) {
                        dy = 6;
                        dx = -1;
                    } else {
                        dy = 0;
                        dx = 0;
                    }
                    textRenderer.drawText(dx + (entityScore + i1 + 19) + 6, dy + (y + 5) + 2, 1,
                            String.valueOf(slotAmounts[scrollOffset + i]), 0);
                    if (stateBuffer[currentItem + 8749] != 6 && scrollOffset + i < usableSlots
                            && scrollOffset + i == cursorIndex) {
                        drawCell(3, entityScore + i1 + 6, y + 2 + 2, syncTime);
                        indi = true;
                    }
                    continue;
                }
                x = entityScore + i1;
                // Items above 8 are drawn as cells, and only the cursor entry animates.
                phase = scrollOffset + i == cursorIndex ? syncTime : 0;
            }
            drawCell(item, x, y, phase);
        }
        if (canMoveBack) {
            drawCell(1, entityScore - 9, y + 8, blinkPhase);
        }
        if (canMoveForward) {
            // The -9 and +9 cancel, so the forward arrow sits at entityScore + entityCount.
            drawCell(2, entityScore + entityCount - 9 + 9, y + 8, blinkPhase);
        }
    }

    // Calcula el cuadro del actor a partir de su tabla de estado.
    private void setSprite(int bannerPosition, int minePosition, int cursorPosition, int doorPosition, byte actorType) {
        // An exception leaves the fields it has already written in place, and skips updateBounds
        // and updateStatus.
        try {
            this.bannerPosition = bannerPosition;
            this.minePosition = minePosition;
            this.cursorPosition = cursorPosition;
            this.doorPosition = doorPosition;
            this.actorType = actorType;
            // The actor's code is read unsigned, 0..255, from the block at
            // addressTable[actorType].
            code = stateBuffer[addressTable[this.actorType] + this.bannerPosition] & 0xff;
            if (this.doorPosition >= 0) {
                // Bits 14-15 of the code's spriteTable[3] entry pick a block of 8 remap entries.
                // For example, block 2 with doorPosition 3 reads offset 19.
                this.doorPosition = byteTable[dataOffsets[99] + ((spriteTable[3][code] >> 14 & 3) << 3) + this.doorPosition];
                // Base frame of the code, plus direction times frames per direction (mapTiles[4]),
                // plus the actor's own offset from the block at addressTable[actorType + 1].
                int frame = (spriteTable[2][code] & 0xfff) + this.doorPosition * mapTiles[4][code]
                        + stateBuffer[addressTable[this.actorType + 1] + this.bannerPosition];
                chestPosition = spriteTable[4][frame];
                this.minePosition += mapTiles[7][frame];
                // mapTiles rows 7 and 8 hold per-frame x and y offsets, and spriteOffsetY shifts
                // every actor vertically.
                this.cursorPosition = mapTiles[8][frame] + spriteOffsetY + this.cursorPosition;
                if (forceFlag) {
                    if (code != 124) {
                        chestPosition += 48;
                        code = 1;
                    }
                    forceFlag = false;
                }
                if (code == 141 || code == 142 || code == 143 || code == 144) {
                    // Codes 141 to 144 move x by 22 pixels per unit of the table value for the
                    // actor's offset 606.
                    this.minePosition += byteTable[dataOffsets[1] + stateBuffer[this.bannerPosition + 606]] * 22;
                }
            } else {
                // A negative doorPosition gives the code directly and always uses that code's
                // third frame for chestPosition.
                code = -this.doorPosition;
                if (stateBuffer[this.bannerPosition + 1414] < 12) {
                    code = 14;
                    this.cursorPosition -= 6;
                }
                chestPosition = spriteTable[4][(spriteTable[2][code] & 0xfff) + 2];
            }
            // Bits 12-13 are shifted out, so this takes only bits 14-15, giving 0..3.
            lampPosition = (spriteTable[2][code] & 0xf000) >> 14;
            updateBounds();
            if (actionTaken != 0) updateStatus();
        } catch (Exception e) {}
    }

    /**
     * Works on stateBuffer blocks for actor state and unit sW. Codes 92, 93 and 106 at offset 2828
     * force the original path. If the unit is linked to this actor, the link is cleared (original
     * path only) and the unit is reset. If the map cell at the actor's stored coordinates (offsets
     * 0 and 101) still holds it, those coordinates are recorded. refreshUnit runs last when open
     * is set.
     */
    private void updateActor(int state, int sW, boolean original, boolean open) {
        if (stateBuffer[state + 2828] == 93 || stateBuffer[state + 2828] == 92 || stateBuffer[state + 2828] == 106) {
            original = true;
        }
        if (stateBuffer[sW + 8810] == state && (stateBuffer[sW + 8749] != 2 || stateBuffer[sW + 8627] != 0)) {
            if (original) {
                stateBuffer[sW + 8810] = 0;
            }
            resetUnit(sW);
            if (tileMap[stateBuffer[state + 101]][stateBuffer[state + 0]] != state) {
                if (original) {
                    stateBuffer[state + 6161] = 2;
                } else {
                    stateBuffer[state + 2828] = 87;
                    stateBuffer[state + 6161] = 3;
                }
            } else {
                stateBuffer[state + 3131] = stateBuffer[state + 0];
                stateBuffer[state + 3232] = stateBuffer[state + 101];
                if (original) {
                    stateBuffer[state + 6262] = stateBuffer[state + 0];
                    stateBuffer[state + 6363] = stateBuffer[state + 101];
                }
                stateBuffer[state + 2828] = 69;
                if (original) {
                    stateBuffer[state + 6161] = 2;
                    stateBuffer[state + 4747] = 0;
                } else {
                    stateBuffer[state + 6161] = 3;
                }
            }
            if (open) {
                refreshUnit(sW, false);
            }
        } else if (original && (stateBuffer[sW + 8627] != 0 || stateBuffer[sW + 8749] != 2 && stateBuffer[sW + 8749] != 7
                && stateBuffer[sW + 8749] != 4 && stateBuffer[sW + 8749] != 8)) {
            stateBuffer[state + 6161] = 2;
        } else {
            stateBuffer[state + 2828] = 87;
            stateBuffer[state + 6161] = 3;
        }
    }

    // Dibuja un grupo de piezas; las marcadas con el bit 0x2000 son subgrupos.
    private void drawGroup(Graphics j, int player, int absX, int absY) {
        // The first child index is the low 13 bits of spriteTable[9], and the child count is the
        // low 6 bits of mapTiles[16], so 0..63 children.
        int objPtr = spriteTable[9][player] & 0x1fff;
        for (int objEnd = objPtr + (mapTiles[16][player] & 0x3f); objPtr < objEnd; ++objPtr) {
            int o = spriteTable[10][objPtr] & 0x1fff;
            // Bits 14-15 add 128-pixel x steps, and bit 13 marks a nested group. Offsets add up
            // through every nesting level.
            int orX = (spriteTable[10][objPtr] & 0xc000) >> 14 << 7;
            if ((spriteTable[10][objPtr] & 0x2000) >> 13 == 0) {
                drawTile(j, o, orX + (mapTiles[18][objPtr] + absX), mapTiles[19][objPtr] + absY);
            } else {
                drawGroup(j, o, orX + (mapTiles[18][objPtr] + absX), mapTiles[19][objPtr] + absY);
            }
        }
    }

    /**
     * Fills a w×h rectangle shifted 11 pixels right and 8 pixels down from (x, y).
     */
    private static void fillBox(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x + 11, y + 8, w, h + 0);
    }

    /**
     * Sets flags 0, 1, 2 and 4, and clears flags 5 to 9.
     */
    private void setFlags(boolean button1Nav, boolean layout, boolean areaRect, boolean boxes) {
        setFlags_impl(button1Nav, layout, areaRect, boxes, false, false, false, false, false);
    }

    private void setFlags_impl(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9) {
        // Each flag is written to both flags and dirtyFlags. Index 3 and indexes 10 to 16 are left
        // alone, and index 17 is always set.
        dirtyFlags[0] = flags[0] = flag1;
        dirtyFlags[1] = flags[1] = flag2;
        dirtyFlags[2] = flags[2] = flag3;
        dirtyFlags[4] = flags[4] = flag4;
        dirtyFlags[5] = flags[5] = flag5;
        dirtyFlags[6] = flags[6] = flag6;
        dirtyFlags[7] = flags[7] = flag7;
        dirtyFlags[8] = flags[8] = flag8;
        dirtyFlags[9] = flags[9] = flag9;
        dirtyFlags[17] = flags[17] = true;
        if (flag2) {
            // When flag2 is set, counters[0] chooses exactly one of flags 1 and 9.
            if (counters[0] == 0) {
                dirtyFlags[1] = flags[1] = true;
                dirtyFlags[9] = flags[9] = false;
            } else if (counters[0] != 0) {
                dirtyFlags[9] = flags[9] = true;
                dirtyFlags[1] = flags[1] = false;
            }
        }
        int old = this.hudHeight;
        // The top bar is 48 pixels when flag 4 is set and 22 otherwise.
        if (flags[4]) {
            this.hudHeight = 48;
            gateKind = layoutOffsets[3];
        } else {
            this.hudHeight = 22;
            gateKind = layoutOffsets[2];
        }
        // Desplaza la vista si cambia la altura de la barra superior
        if (old < this.hudHeight && dirY == 0 && scrollY < mapHeight - 1) {
            // Moves up to two rows and shifts boxScreenY the opposite way to keep the box still on
            // screen. scrolled is set only when both steps happen, and dirY being nonzero blocks a
            // further shift.
            dirY = 1;
            scrollY++;
            boxScreenY--;
            if (scrollY < mapHeight - 1) {
                scrollY++;
                boxScreenY--;
                scrolled = true;
            }
        } else if (old > this.hudHeight && !flag4 && dirY == 0 && scrollY > 0) {
            dirY = -1;
            scrollY--;
            boxScreenY++;
            if (scrollY > 0) {
                scrollY--;
                boxScreenY++;
                scrolled = true;
            }
        }

        // Priority goes 1, 2, 5, 6, 9. If none is set, refType keeps its previous value.
        if (flags[1]) refType = 1;
        else if (flags[2]) refType = 2;
        else if (flags[5]) refType = 5;
        else if (flags[6]) refType = 6;
        else if (flags[9]) refType = 9;

        heightOffset = columnHeights[byteTable[dataOffsets[195] + 0 + refType]];

        byte old2 = boxHeight;
        // Counts the 16-pixel rows that fit. For example, hudHeight 22, heightOffset 40 and
        // layoutOffsets[2] 0 give 257/16 + 1 = 17 rows and a panelHeight of 288. layoutChanged is
        // set only when the count grows.
        boxHeight = (byte) ((319 - this.hudHeight - heightOffset + layoutOffsets[2]) / 16 + 1);
        if (boxHeight > old2) layoutChanged = true;
        panelHeight = boxHeight * 16;
        panelHeight += 16;
        layoutY[3] = layoutY[2] = panelHeight;
        // Rows 4, 5, 7 and 10 start below panel and bar, and row 11 ends at the bottom of the
        // reference column.
        layoutY[10] = layoutY[7] = layoutY[5] = layoutY[4] = panelHeight + this.hudHeight;
        layoutY[11] = layoutY[byteTable[dataOffsets[195] + 0 + refType]]
                + columnHeights[byteTable[dataOffsets[195] + 0 + refType]];
    }

    // Centra la cámara en la vista, limitada a los bordes del mapa.
    private void centerCamera() {
        int tx0 = 0;
        // Centers a cellWidth-wide window on the middle of the box, clamped to [0, mapWidth -
        // cellWidth]. For example, scrollX 10, cellWidth 8 and boxWidth 6 give 9.
        baseX3 = scrollX - cellWidth / 2 + (boxWidth >> 1);
        if (baseX3 < 0) baseX3 = 0;
        else if (baseX3 + cellWidth >= mapWidth) baseX3 = mapWidth - cellWidth;
        if (barLevel > mapHeight) {
            // This is (barLevel - mapHeight) >> 1, so barLevel 20 and mapHeight 14 give 3. baseY
            // is left unchanged in this case.
            areaY = barLevel - mapHeight >> 1;
        } else {
            baseY = scrollY - barLevel / 2 + (boxHeight >> 1);
            if (baseY < 0) baseY = tx0;
            else if (baseY + barLevel >= mapHeight) baseY = mapHeight - barLevel;
        }
    }

    private boolean checkCursor() {
        // Always returns true. The work runs only in state 10, when not busy, with actionTaken 1
        // and a non-negative doorPosition, and it uses the fields from the last setSprite call.
        if (gameState != 10 || busy || actionTaken != 1 || doorPosition <= -1) return true;
        if (stateBuffer[bannerPosition + 909] != 0 && stateBuffer[bannerPosition + 909] == activeGroup
                || activeGroup == -1 && defaultEffect == bannerPosition) {
            drawSprite(599, minePosition + mapTiles[12][actorIndex], cursorPosition + mapTiles[13][actorIndex]);
        } else if (targetTile2 == bannerPosition) {
            spriteKind = 1;
            if (targetTile2 >= 51) spriteKind = 3;
        }
        count = 0;
        // Bounds are inclusive and start one past areaTop and areaLeft, so 3 rows by 4 columns
        // scan 12 cells.
        for (int y = areaTop + 1; y <= areaTop + areaRows; y++) {
            for (int x = areaLeft + 1; x <= areaLeft + areaCols; x++) {
                byte t = tileMap[y][x];
                if (t >= 1 && t <= 50 && stateBuffer[t + 1919] > 0) {
                    ++count;
                    if (t == bannerPosition) spriteKind = 1;
                }
            }
        }
        return true;
    }

    private static boolean isNotBlocker(int q) {
        // False only for -10.
        return (q == -10) ? false : true;
    }

    private boolean inView(int x, int y) {
        // A half-open tile rectangle: scrollX 4 and boxWidth 6 accept x from 4 to 9.
        return (x >= scrollX && x < scrollX + boxWidth &&
                y >= scrollY && y < scrollY + boxHeight);
    }

    /** `avoidTilesCol`: si es true, tampoco se admiten casillas con marca. */
    private boolean canPlace(int piece, int x1, int y1, boolean avoidTilesCol) {
        // Width and height come from table rows at +104 and +130 indexed by piece. A zero width or
        // height places trivially.
        byte w = byteTable[dataOffsets[138] + 104 + piece];
        byte h = byteTable[dataOffsets[138] + 130 + piece];
        boolean allFree = true;
        for (int dy = 0; dy < h; dy++)
            for (int dx = 0; dx < w; dx++) {
                // Any out-of-map or occupied cell fails. The scan still finishes, but the result
                // is the same.
                if (!isInBounds(x1 + dx, y1 + dy) || tileMap[y1 + dy][x1 + dx] != 0) {
                    allFree = false; continue;
                }
                if (avoidTilesCol && getTileFlag(x1 + dx, y1 + dy) != 0) allFree = false;
            }
        return allFree;
    }

    static boolean drawRegionSafe(Graphics g, Image img, int imageX, int imageY, int w, int h, int absX, int absY, int anchor) {
        try {
            // Transform 0 draws unmirrored. MIDP's drawRegion throws when the region leaves the
            // image, and this reports that as false.
            g.drawRegion(img, imageX, imageY, w, h, 0, absX, absY, anchor);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    private void enterState() {
        // Saves animStep and animCount before they are replaced.
        this.tileY = animStep;
        this.pendingState = animCount;
        this.confirmed = true;
        // Below board 7 the test is delta <= -1, otherwise it is !canAdvance. In this branch tileY
        // is overwritten with 21, so the saved step is lost.
        if (board < 7 ? delta <= -1 : !canAdvance) {
            this.screenKind = 1;
            this.animStep = 22;
            this.activeSlot = 69;
            this.tileY = 21;
        } else {
            this.animStep = 16;
            this.activeSlot = 64;
        }
    }

    private void stepBack() {
        // Steps flagged 1 in the table move questCounter, unless lockUp is set. Other steps cycle
        // animCount backward with wraparound.
        if (byteTable[dataOffsets[153] + 174 + animStep] == 1) {
            if (!lockUp) questCounter--;
        } else {
            // Step 12 moves two places, for example 5 to 3, or 0 to itemCount-1 via -1. Step 13
            // skips 0, so 1 goes to itemCount-1.
            if (animStep == 12) {
                animCount--;
            } else if (animStep == 13 && animCount == 1) {
                animCount--;
            }
            animCount = animCount > 0 ? animCount - 1 : itemCount - 1;
        }
    }

    private void stepForward() {
        if (byteTable[dataOffsets[153] + 174 + animStep] == 1) {
            if (!lockDown) questCounter++;
        } else {
            // Wraps from itemCount-1 to 0. Step 12 then forces an odd value, so with itemCount 6,
            // 2 goes to 3, 3 goes to 5 and 5 goes to 1. Step 13 skips 0.
            animCount = animCount < itemCount - 1 ? animCount + 1 : 0;
            if (animStep == 12) {
                animCount = animCount / 2 * 2 + 1;
            } else if (animStep == 13 && animCount == 0) {
                animCount++;
            }
        }
    }
}
