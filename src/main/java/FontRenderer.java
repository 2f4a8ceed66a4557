/*
 * Lays out and draws bitmap-font text for the game canvas. Text is read from resources into byte
 * banks, and each byte is translated through a lookup table into a glyph code. That code divided
 * by 30 picks a glyph group and the remainder picks a glyph in it, while glyph x edges, heights
 * and source rows come from tables in the canvas's shared byteTable. Short labels are queued with
 * addString or addSegment and flushed by drawSegments each frame. Floating number popups live in a
 * ring of 20 slots, advanced by updateEffects and drawn by bounceSegments, and long passages are
 * split into lines by wrapText before drawLines paints a page of them. Loop counters and pen
 * positions are shared fields, so one call must finish before the next starts.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class FontRenderer {
    GameCanvas game;
    /**
     * Shared with the canvas: tableOffsets[k] is where table k starts inside byteTable, such as
     * 280 for the byte-to-glyph translation and 281 plus style for glyph x edges.
     */
    byte[] byteTable;
    short[] tableOffsets;

    byte[] textBuffer = new byte[1601];
    short[] offsetTable = new short[228];
    byte[] textData = new byte[33639];
    short[] segmentOffsets = new short[290];

    /**
     * Bank 0 holds short strings in textBuffer, and banks 1 and 2 share textData, so a page loaded
     * into bank 2 overwrites bank 1's text from entry 71 onward.
     */
    byte[][] dataBanks = {textBuffer, textData, textData};
    short[][] offsetBanks = {offsetTable, segmentOffsets, segmentOffsets};
    String[] resourceSuffixes = {"/s", "/t", "/d"};

    /**
     * Slots 0 to 12 hold per-frame labels, filled in segmentCount order, and slots 13 to 32 form a
     * ring of 20 popups running from firstSlot (oldest) to nextSlot (next free).
     */
    byte[][] glyphRows = new byte[33][127];
    byte[][] glyphGroups = new byte[33][127];
    byte[] segmentLengths = new byte[33];
    short[] segmentWidths = new short[33];
    short[] segmentY = new short[33];
    short[] segmentPositions = new short[33];
    byte[] segmentStyles = new byte[33];
    byte segmentCount = 0;
    byte nextSlot;
    byte firstSlot;
    /**
     * Amounts waiting to be shown as popups, indexed by id; updateEffects turns each nonzero entry
     * into a signed string and then clears it.
     */
    byte[] pendingDeltas = new byte[123];
    int charIndex;
    InputStream resourceStream = null;
    int currentByte;
    int dataPos;
    int slotIndex;
    int charPos;
    int loadedPage = -1;
    int scrollOffset;
    int slot;
    byte glyphCode;
    int totalShift;
    int firstSegment;
    int loopIndex;
    int columnIndex;
    int penX;
    int penY;
    int glyphWidth;
    int prevWidth;
    int drawX;
    /**
     * lineStarts[i] is the bank-1 offset where line i begins and lineStarts[i + 1] where it ends,
     * and lineXs[i] is that line's left x.
     */
    short[] lineStarts = new short[64];
    short[] lineXs = new short[64];
    /**
     * Despite its name, this holds the y of the first line after any vertical centering.
     */
    int lineStartX;
    int lineStyle;
    int linesPerPage;
    int lineCount;
    int scanPos;
    int breakPos;
    int lineWidth;
    int breakWidth;
    int iconIndex;
    int glyphIndex;

    public FontRenderer(GameCanvas gameCanvas) {
        this.game = gameCanvas;
        byteTable = this.game.byteTable;
        tableOffsets = this.game.dataOffsets;
    }
    /**
     * Empties the popup ring and the 122 pending deltas read by updateEffects; per-frame slots
     * need no reset because drawSegments zeroes segmentCount.
     */
    final void clearState() {
        for(loopIndex = 13; loopIndex < 33; loopIndex++) {
            segmentPositions[loopIndex] = 0;
        }
        firstSlot = nextSlot = 0;
        for(loopIndex = 0; loopIndex < 122; loopIndex++) {
            pendingDeltas[loopIndex] = 0;
        }
    }
    /**
     * Takes as the page number the index, relative to table 308, of the first threshold byte up to
     * table 309 that exceeds position, and reloads bank 2 only when that page differs from the
     * cached loadedPage.
     */
    final void seekPage(int position) {
        game.lastSlot = -1;
        scrollOffset = position;
        
        for(dataPos = tableOffsets[308]; dataPos < tableOffsets[309]; dataPos++) {
            if(position < byteTable[dataPos]) {
                dataPos -= tableOffsets[308];
                break;
            }
        }
        if(loadedPage != dataPos) {
            loadedPage = dataPos;
            loadPage(2);
        }
    }
    /**
     * Reads the resource "/" + savedSlot + suffix, with the page number added for bank 2. Bank 2
     * entries are numbered from 71 and written from the offset where bank 1's entry 71 begins.
     */
    final void loadPage(int bank) {
        try {
            resourceStream = getClass().getResourceAsStream(new StringBuffer().append("/").append(GameCanvas.savedSlot).append(resourceSuffixes[bank]).append(bank == 2 ? String.valueOf(loadedPage) : "").toString());
            if(resourceStream != null) {
                if(bank < 2) {
                    slotIndex = 0;
                    offsetBanks[bank][0] = 0;
                    dataPos = 0;
                } else {
                    slotIndex = 71;
                    dataPos = offsetBanks[1][71];
                }
                while((currentByte = resourceStream.read()) != -1) {
                    // 124 ends an entry, 31 is replaced by the status text
                    if(currentByte == 124) {
                        slotIndex++;
                        offsetBanks[bank][slotIndex] = (short)dataPos;
                    } else {
                        if(currentByte == 31) {
                            for(charPos = 0; charPos < game.statusText.length(); charPos++) {
                                dataBanks[bank][dataPos] = byteTable[tableOffsets[280] + (byte)game.statusText.charAt(charPos)];
                                dataPos++;
                            }
                            // Steps back once so that the shared dataPos++ below leaves dataPos
                            // just past the inserted text.
                            dataPos--;
                        } else {
                            dataBanks[bank][dataPos] = byteTable[tableOffsets[280] + currentByte];
                        }
                        dataPos++;
                    }
                }
            }
            resourceStream.close();
            resourceStream = null;
        } catch (IOException e) {
        } catch (Exception e) {
        }
    }
    /**
     * Writes s, translated to glyph codes, into textBuffer at scratch entry 226 and marks entry
     * 227's start as its end, so the segment length is s.length(). addSegment copies the glyphs
     * out before the next call reuses that space.
     */
    final void addString(int n, int n2, int n3, String s, int n4) {
        for(charIndex = 0; charIndex < s.length(); charIndex++) {
            textBuffer[offsetTable[226] + charIndex] = byteTable[tableOffsets[280] + (byte)s.charAt(charIndex)];
        }
        offsetTable[227] = (short)(offsetTable[226] + s.length());
        addSegment(n, n2, n3, 226, n4);
    }
    /**
     * n is the x or, for a popup, its owner id; n2 is the y or -100 for a popup; n3 is the
     * alignment, n4 the entry index and n5 the font style.
     */
    final void addSegment(int n, int n2, int n3, int n4, int n5) {
        slot = n2 == -100 ? 13 + nextSlot : segmentCount;
        // A popup slot whose key is still nonzero means the ring is full, and the new popup is
        // dropped.
        if(slot >= 13 && segmentPositions[slot] != 0) {
            return;
        }
        segmentLengths[slot] = (byte)(offsetTable[n4 + 1] - offsetTable[n4]);
        segmentStyles[slot] = (byte)n5;
        // Popups are measured with style 1 spacing, while segmentStyles keeps the caller's n5 for
        // bounceSegments.
        if(slot >= 13) {
            n5 = 1;
        }
        // Width starts as the gaps between glyphs, length - 1 times the style, and each glyph's
        // own width is added below.
        segmentWidths[slot] = (short)((segmentLengths[slot] - 1) * (0 + n5));
        segmentPositions[slot] = (short)n;
        segmentY[slot] = (short)(slot >= 13 ? 0 : n2);
        for(charIndex = 0; charIndex < segmentLengths[slot]; charIndex++) {
            glyphCode = textBuffer[offsetTable[n4] + charIndex];
            
            if(glyphCode == 126) {
                glyphGroups[slot][charIndex] = glyphCode;
                // Removes both the gap counted for this character and the style + 2 pullback that
                // drawing applies at a 126.
                segmentWidths[slot] -= (0 + n5) * 2 + 2;
                continue;
            }
            glyphGroups[slot][charIndex] = (byte)(glyphCode / 30);
            glyphRows[slot][charIndex] = (byte)(glyphCode % 30);
            // Group 0 glyphs from row 14 up are drawn over the previous glyph and add no width.
            if(glyphCode / 30 == 0 && glyphCode % 30 >= 14) continue;
            // A glyph's width is the difference between its x edge and the next one in the style's
            // table, which has 21 entries per group.
            segmentWidths[slot] += (byteTable[tableOffsets[281 + n5] + glyphGroups[slot][charIndex] * 21 + glyphRows[slot][charIndex] + 1] & 0xFF) - (byteTable[tableOffsets[281 + n5] + glyphGroups[slot][charIndex] * 21 + glyphRows[slot][charIndex]] & 0xFF);
        }
        // Entry 97 also draws two sprite trees on either side of its line.
        if(n4 == 97) {
            game.drawSpriteTree(1023, 22, n2 - 2);
            game.drawSpriteTree(1029, 182, n2 - 2);
        }
        if(slot < 13) {
            // An n3 of 0, 1 or 2 keeps, centers or right-aligns the segment: with width 40 and n3
            // of 1 it moves left by 20.
            segmentPositions[slot] -= segmentWidths[slot] * n3 / 2;
            ++segmentCount;
            return;
        }
        nextSlot++;
        if(nextSlot >= 20) {
            nextSlot = 0;
        }
    }
    /**
     * Places up to three entries side by side with 1-unit gaps, each added left-anchored. It then
     * shifts every segment from the first one added up to segmentCount by totalShift * n3 / 2 to
     * align the whole row.
     */
    final void addSegments(int n, int n2, int n3, int n4, int n5, int n6, int n7) {
        if(n4 >= 0) {
            addSegment(n, n2, 0, n4, n7);
            totalShift = segmentWidths[slot] + 1;
            firstSegment = slot;
        }
        if(n5 >= 0) {
            addSegment(n + totalShift, n2, 0, n5, n7);
            totalShift += segmentWidths[slot] + 1;
        }
        if(n6 >= 0) {
            addSegment(n + totalShift, n2, 0, n6, n7);
            totalShift += segmentWidths[slot];
        }
        while(firstSegment < segmentCount) {
            segmentPositions[firstSegment] -= totalShift * n3 / 2;
            ++firstSegment;
        }
    }
    /**
     * Draws segments 0 to segmentCount - 1 from font image 24 + style and then resets
     * segmentCount, so labels must be added again every frame. Source y and height come from
     * tables 284 and 283, indexed by style * 3 + group.
     */
    final void drawSegments(Graphics graphics) {
        for(loopIndex = 0; loopIndex < segmentCount; loopIndex++) {
            penX = segmentPositions[loopIndex];
            for(columnIndex = 0; columnIndex < segmentLengths[loopIndex]; columnIndex++) {
                if(glyphGroups[loopIndex][columnIndex] == 126) {
                    penX -= 0 + segmentStyles[loopIndex] + 2;
                    continue;
                }
                penY = segmentY[loopIndex];
                drawX = penX;
                glyphWidth = (byteTable[tableOffsets[281 + segmentStyles[loopIndex]] + glyphGroups[loopIndex][columnIndex] * 21 + glyphRows[loopIndex][columnIndex] + 1] & 0xFF) - (byteTable[tableOffsets[281 + segmentStyles[loopIndex]] + glyphGroups[loopIndex][columnIndex] * 21 + glyphRows[loopIndex][columnIndex]] & 0xFF);
                if(glyphGroups[loopIndex][columnIndex] == 0 && glyphRows[loopIndex][columnIndex] >= 14) {
                    penY -= byteTable[tableOffsets[285] + glyphRows[loopIndex][columnIndex] - 14];
                    // Overlay glyphs are raised by table 285 and pulled back over the previous
                    // glyph by the mean of both widths.
                    drawX -= 1 + (glyphWidth + prevWidth) / 2;
                }
                GameCanvas.drawRegionSafe(graphics, game.images[0][24 + segmentStyles[loopIndex]], byteTable[tableOffsets[281 + segmentStyles[loopIndex]] + glyphGroups[loopIndex][columnIndex] * 21 + glyphRows[loopIndex][columnIndex]] & 0xFF, byteTable[tableOffsets[284] + segmentStyles[loopIndex] * 3 + glyphGroups[loopIndex][columnIndex]], glyphWidth, byteTable[tableOffsets[283] + segmentStyles[loopIndex] * 3 + glyphGroups[loopIndex][columnIndex]], 11 + drawX, 8 + penY, Graphics.TOP | Graphics.LEFT);
                if(glyphGroups[loopIndex][columnIndex] != 0 || glyphRows[loopIndex][columnIndex] < 14) {
                    // Overlay glyphs leave the pen where it is.
                    penX += glyphWidth + 0 + segmentStyles[loopIndex];
                }
                prevWidth = glyphWidth;
            }
        }
        segmentCount = 0;
    }
    /**
     * Ages each live popup: y goes 1, 2, 3, 4, 6, 8, 11, 14, 18, so a popup expires on its ninth
     * update. Expiry clears its key and advances firstSlot, which assumes the oldest popup expires
     * first.
     */
    final void updateEffects() {
        for(loopIndex = 13 + firstSlot; loopIndex != 13 + nextSlot; ++loopIndex) {
            segmentY[loopIndex] += segmentY[loopIndex] / 4 + 1;
            if(segmentY[loopIndex] >= 15) {
                segmentPositions[loopIndex] = 0;
                ++firstSlot;
                if(firstSlot >= 20) {
                    firstSlot = 0;
                }
            }
            // Slot 32 ends the ring, and setting 12 lets the ++ wrap to 13.
            if(loopIndex == 32) {
                loopIndex = 12;
            }
        }
        // A delta is released only when id % 3 matches animTimer % 3, which spreads new popups
        // over three frames. Positive values get a plus sign and style 2, and negative ones get
        // style 1 for ids up to 50 and style 0 above; the id becomes the popup's key.
        for(loopIndex = 0; loopIndex < 122; loopIndex++) {
            if(pendingDeltas[loopIndex] == 0 || loopIndex % 3 != game.animTimer % 3) continue;
            addString(loopIndex, -100, 0, new StringBuffer().append(pendingDeltas[loopIndex] > 0 ? "+" : "").append(pendingDeltas[loopIndex]).toString(), pendingDeltas[loopIndex] > 0 ? 2 : (loopIndex <= 50 ? 1 : 0));
            pendingDeltas[loopIndex] = 0;
        }
    }
    /**
     * Draws every live popup keyed n onto graphicsLayers[1], centered at n2 with randomBelow
     * jitter and lifted 2 units per unit of age above n3 - 5. Glyphs always come from the style 1
     * tables and image 25, and the stored style times table 283's style 1, group 0 height moves
     * the source y to another band.
     */
    final void bounceSegments(int n, int n2, int n3) {
        loopIndex = 13 + firstSlot;
        while(loopIndex != 13 + nextSlot) { if(segmentPositions[loopIndex] == n) {
                penX = n2 - segmentWidths[loopIndex] / 2 + game.randomBelow(255, 5) - 2;
                penY = n3 - 5 - segmentY[loopIndex] * 2;
                columnIndex = 0;
                while(columnIndex < segmentLengths[loopIndex]) {
                    glyphWidth = (byteTable[tableOffsets[282] + glyphGroups[loopIndex][columnIndex] * 21 + glyphRows[loopIndex][columnIndex] + 1] & 0xFF) - (byteTable[tableOffsets[282] + glyphGroups[loopIndex][columnIndex] * 21 + glyphRows[loopIndex][columnIndex]] & 0xFF);
                    GameCanvas.drawRegionSafe(GameCanvas.graphicsLayers[1], game.images[0][25], byteTable[tableOffsets[282] + glyphGroups[loopIndex][columnIndex] * 21 + glyphRows[loopIndex][columnIndex]] & 0xFF, byteTable[tableOffsets[284] + 3 + glyphGroups[loopIndex][columnIndex]] + byteTable[tableOffsets[283] + 3 + 0] * segmentStyles[loopIndex], glyphWidth, byteTable[tableOffsets[283] + 3 + glyphGroups[loopIndex][columnIndex]], 11 + penX, 8 + penY, Graphics.TOP | Graphics.LEFT);
                    penX += glyphWidth + 0 + 1;
                    ++columnIndex;
                }
            }
            if(loopIndex >= 32) {
                loopIndex = 12;
            }
            loopIndex++;
        }
    }

    /**
     * n, n2, n3 and n4 are the box x, y, width and height, shrunk by the margins below; n5 is the
     * bank 1 entry, n6 the alignment flags and n7 the style.
     */
    final void wrapText(int n, int n2, int n3, int n4, int n5, int n6, int n7) {
        ++n;
        n3 -= 2;
        n2 += 4;
        n4 -= 4;
        // Entries from 71 up are page-relative and get the current page's base from table 309,
        // indexed by scrollOffset.
        if(n5 >= 71) {
            n5 += byteTable[tableOffsets[309] + scrollOffset] & 0xFF;
        }
        breakPos = 0;
        lineCount = 0;
        lineStarts[0] = offsetBanks[1][n5];
        lineWidth = 0;

        // A 42 whose next byte is below 90 or at least 112, or a 127, lets a new line start right
        // after it.
        for(scanPos = offsetBanks[1][n5] & 0xFFFF; scanPos < (offsetBanks[1][n5 + 1] & 0xFFFF); ++scanPos) { if((dataBanks[1][scanPos] == 42 && (dataBanks[1][scanPos + 1] < 90 || dataBanks[1][scanPos + 1] >= 112)) || dataBanks[1][scanPos] == 127) {
                breakPos = scanPos + 1;
                breakWidth = lineWidth;
            }
            if(dataBanks[1][scanPos] == 126) {
                lineWidth -= 0 + n7 + 2;
            } else if(dataBanks[1][scanPos] < 127 && (dataBanks[1][scanPos] / 30 != 0 || dataBanks[1][scanPos] % 30 < 14)) {
                lineWidth += 0 + n7;
                // Codes from 90 up count as 12 wide, the same width drawLines uses for composites.
                lineWidth += dataBanks[1][scanPos] >= 90 ? 12 : (byteTable[tableOffsets[281 + n7] + dataBanks[1][scanPos] / 30 * 21 + dataBanks[1][scanPos] % 30 + 1] & 0xFF) - (byteTable[tableOffsets[281 + n7] + dataBanks[1][scanPos] / 30 * 21 + dataBanks[1][scanPos] % 30] & 0xFF);
            }
            // Breaks when the line overflows and a break point lies past the line's start, or at a
            // forced 127. Bit 0 of n6 centers the line: width 100 and breakWidth 60 give x = n +
            // 20. Scanning then resumes at the break point.
            if(lineWidth > n3 && breakPos > (lineStarts[lineCount] & 0xFFFF) || dataBanks[1][scanPos] == 127) {
                ++lineCount;
                lineStarts[lineCount] = (short)breakPos;
                lineXs[lineCount - 1] = (short)(n + (n3 - breakWidth) * (n6 & 1) / 2);
                scanPos = breakPos - 1;
                lineWidth = 0;
            }
            // Bytes 70, 73 and 78 allow a break right after themselves.
            if(dataBanks[1][scanPos] != 70 && dataBanks[1][scanPos] != 73 && dataBanks[1][scanPos] != 78) continue;
            breakPos = scanPos + 1;
            breakWidth = lineWidth;
        }
        // Closes a trailing partial line at the entry's end.
        if(lineWidth > 0) {
            ++lineCount;
            lineXs[lineCount - 1] = (short)(n + (n3 - lineWidth) * (n6 & 1) / 2);
            lineStarts[lineCount] = offsetBanks[1][n5 + 1];
        }
        // When n6 is 3 and the lines fit, the block is centered vertically: height 60 and 3 lines
        // of 12 give an offset of 12.
        lineStartX = n2 + (n6 != 3 || lineCount * 12 >= n4 ? 0 : (n4 - lineCount * 12) / 2);
        lineStyle = n7;
        linesPerPage = n4 / 12;
    }
    /**
     * Paints up to linesPerPage lines, 12 apart, starting at line n. It sets lockUp on the first
     * line and lockDown when the last line is visible, and any exception stops drawing with both
     * flags unchanged.
     */
    final void drawLines(Graphics graphics, int n) {
        try {
            loopIndex = n;
            while(loopIndex < n + linesPerPage) { if(loopIndex >= lineCount) break;
                penX = lineXs[loopIndex];
                columnIndex = lineStarts[loopIndex] & 0xFFFF;
                while(columnIndex < (lineStarts[loopIndex + 1] & 0xFFFF)) {
                    if(dataBanks[1][columnIndex] != 127) {
                        if(dataBanks[1][columnIndex] == 126) {
                            penX -= 0 + lineStyle + 2;
                        } else {
                            penY = lineStartX + (loopIndex - n) * 12;
                            if(dataBanks[1][columnIndex] > 112) {
                                // codes above 112 insert a pair of stat values
                                iconIndex = dataBanks[1][columnIndex] - 112 - 1 + 19;
                                // Stat 24 is shown as ten times its value plus randomBelow(65535,
                                // 10). The first value sits at x 20 and the second is
                                // right-aligned at 187.
                                addString(20, penY, 0, String.valueOf(iconIndex == 24 ? game.stats[0][iconIndex] * 10 + game.randomBelow(65535, 10) : game.stats[0][iconIndex]), 0);
                                addString(187, penY, 2, String.valueOf(iconIndex == 24 ? game.stats[1][iconIndex] * 10 + game.randomBelow(65535, 10) : game.stats[1][iconIndex]), 0);
                            } else {
                                iconIndex = dataBanks[1][columnIndex] / 30;
                                glyphIndex = dataBanks[1][columnIndex] % 30;
                                glyphWidth = iconIndex >= 3 ? 12 : (byteTable[tableOffsets[281 + lineStyle] + iconIndex * 21 + glyphIndex + 1] & 0xFF) - (byteTable[tableOffsets[281 + lineStyle] + iconIndex * 21 + glyphIndex] & 0xFF);
                                drawX = penX;
                                if(iconIndex >= 3) {
                                    // codes from 90 up are drawn as composites
                                    game.drawSpriteTree(565 + dataBanks[1][columnIndex] - 90, drawX, penY - 1);
                                } else {
                                    if(iconIndex == 0 && glyphIndex >= 14) {
                                        penY -= byteTable[tableOffsets[285] + glyphIndex - 14];
                                        drawX -= 1 + (glyphWidth + prevWidth) / 2;
                                    }
                                    GameCanvas.drawRegionSafe(graphics, game.images[0][24 + lineStyle], byteTable[tableOffsets[281 + lineStyle] + iconIndex * 21 + glyphIndex] & 0xFF, byteTable[tableOffsets[284] + lineStyle * 3 + iconIndex], glyphWidth, byteTable[tableOffsets[283] + lineStyle * 3 + iconIndex], 11 + drawX, 8 + penY, Graphics.TOP | Graphics.LEFT);
                                }
                                if(iconIndex != 0 || glyphIndex < 14) {
                                    penX += glyphWidth + 0 + lineStyle;
                                }
                                prevWidth = glyphWidth;
                            }
                        }
                    }
                    ++columnIndex;
                }
                ++loopIndex;
            }
            if(n == 0) {
                game.lockUp = true;
            } else {
                game.lockUp = false;
            }
            if(n + linesPerPage >= lineCount) {
                game.lockDown = true;
            } else {
                game.lockDown = false;
            }
        } catch(Exception e) {
            return;
        }
    }
}
