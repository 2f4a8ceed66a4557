/*
 * Runs a menu and turn state machine and draws map sprites and cursor cells onto layered Graphics.
 * Transitions save the current screen code in animTarget, set a new one in animStep2 and often
 * leave an action code in activeSlot2 that handleEvent later dispatches. Row choices arrive
 * through animTicks. Most lookups go through byteTable at bases held in dataOffsets, or through
 * stateBuffer at fixed section offsets plus a unit index. updateTileState sets frameOffset and
 * attackState, which drawSprite then uses. drawCell combines tileMap, stateBuffer and the renderer
 * to draw the cursor and its overlays.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Both a Canvas and a Runnable, so the same object is painted by the display and can be handed to
 * a thread.
 */
public final class GameCanvas extends Canvas implements Runnable {

	boolean canAdvance, confirmed, enterPending, effectFlag2, animate, attackArmed, fullRedraw, skipCancelPrompt;
	/**
	 * Drawing targets; drawSprite and drawCell always pick one by colorSlot.
	 */
	static final Graphics[] graphicsLayers;
	byte scrollX, scrollY;
	byte colorSlot;
	Image images[][];
	byte attackFlag2, buttonIndex, cursorY2, boxScreenY, flagKind, halfIndex, lastCount, defaultEffect, animPhase, auraKind2, level, effectKind2, expected, delta, delayTimer, actionType2, baseX2, activeGroup, animStep2, animTarget, screenKind4, homeMode, altOptionState, altIndex, hudKind6;
	int count, pendingState, attackState, lastKind, beaconPosition, bannerPosition, doorPosition, code, lampPosition, frameOffset, gameState, actorIndex, focusPosition, blinkPhase, scorePosition, currentUnit, commandCode, cursorOffsetX, cursorOffsetY, drawX3, drawY3, animTicks;
	int cursorLimit = 1;
	/**
	 * Starts at -1, which matches no branch in handleEvent, so nothing is dispatched until a
	 * transition sets a code.
	 */
	int activeSlot2 = -1;
	short mapWidth, mapHeight;
	TextRenderer renderer;
	ItemSlotSprite itemSlotSprite;
	byte tileMap[][];
	byte flags2[][];
	/**
	 * Per-sprite columns: row 20 holds the type in its low 5 bits, row 21 the source x in its low
	 * 7 bits, rows 22 to 24 y, width and height, and row 17 the RGB palette triplets.
	 */
	byte mapTiles[][];
	byte mode;
	short dataOffsets[];
	short stats[][];

	byte[] byteTable, stateBuffer;
	boolean dirtyFlags[];

	/**
	 * Phases 1 to 3 each show message 70 plus the phase and advance, so phase 1 shows 71 and a
	 * call at phase 3 shows 73 and stops at 4. Phase -1, set by beginPhaseOne, settles the outcome
	 * once.
	 */
	private void stepDescent() {
		if (animPhase < 4) {
			if (animPhase > 0) {
				if (animPhase == 3) {
					byteTable[dataOffsets[153] + 116 + animStep2] = (byte) 2;
				}
				renderer.showMessage(70 + animPhase);
				activeSlot2 = 71;
				animPhase++;
			} else if (animPhase == -1) {
				// Only delayTimer 41 moves forward: levels 0 to 4 step up by one, level 6 plays
				// effect 59 and becomes 7, and any other level, 5 included, returns home
				// unchanged.
				if (delayTimer == 41) {
					clearState();
					if (level < 5) {
						level++;
						screenKind4 = 0;
						animStep2 = 23;
						activeSlot2 = 69;
						animTarget = 18;
						// effectKind2 never drops below the new level's table value. If that value
						// is 3, altOptionState becomes at least 7, the screen confirmChoice and
						// endMove fall back to.
						expected = byteTable[dataOffsets[248] + level];
						if (effectKind2 < expected) effectKind2 = expected;
						altOptionState = (byte) (effectKind2 + 4);
						selectNext(0);
					} else if (level == 6) {
						focusPosition = -1;
						animStep2 = homeMode;
						playEffect(59);
						level++;
						animStep2 = 18;
					} else {
						focusPosition = -1;
						animStep2 = homeMode;
					}
					animTicks = 0;
				} else {
					// Levels 1 and 6 step back before the prompt with code 58, whose handler
					// reopens screen 22.
					if (level == 1 || level == 6) level--;
					clearState();
					animTarget = homeMode;
					animStep2 = 16;
					activeSlot2 = 58;
					animTicks = 0;
					focusPosition = -1;
				}
			}
		}
	}

	/**
	 * Acts on the code left in activeSlot2. Codes 58, 59, 60, 62, 63, 64, 65 and 68 have branches,
	 * and any other code, such as 69, 70 or 71, does nothing here.
	 */
	private void handleEvent() {
		if (activeSlot2 == 68) {
			advanceFrame();
		} else if (activeSlot2 == 65) {
			clearState();
			animStep2 = homeMode;
			animTicks = 0;
			focusPosition = -1;
			scorePosition = 0;
		} else if (activeSlot2 == 58) {
			screenKind4 = 0;
			animStep2 = 22;
			activeSlot2 = 69;
			animTarget = (byte)(level < 7 ? 18 : 29);
		} else if (activeSlot2 == 59) {
			mode = 2;
			enterPending = true;
			resetCursor();
			animStep2 = animTarget = homeMode;
		} else if (activeSlot2 == 64) {
			screenKind4 = 1;
			animStep2 = 22;
			activeSlot2 = 69;
			animTarget = 21;
		} else if (activeSlot2 == 63) {
			animStep2 = 31;
		} else if (activeSlot2 == 60) {
			auraKind2 = 1;
			screenKind4 = 0;
			animStep2 = 22;
			activeSlot2 = 69;
			animTarget = 18;
		} else if (activeSlot2 == 62) {
			// endMove routes to code 62 only while expected is above -1, so resetting it to -1
			// stops the next endMove from coming back here.
			expected = -1;
			delta = -2;
			animStep2 = 13;
			animTarget = 2;
			animTicks = 1;
			selectNext(0);
		}
	}

	/**
	 * Row 1 flips mode between 0 and 2 and row 3 flips cursorLimit between 0 and 1. Each writes 17
	 * or 18 into a byteTable slot found through two chained lookups. Other rows change nothing.
	 */
	private void applyOption() {
		if (animTicks == 1) {
			mode = (byte) (mode == 0 ? 2 : 0);
			byteTable[dataOffsets[151] + byteTable[dataOffsets[152] + 12] + 1] = (byte) (mode / 2 + 17);
			// The new mode goes to the sprite when one exists; otherwise selection and cursor are
			// reset in its place.
			if (itemSlotSprite != null) {
				itemSlotSprite.setMode(mode);
			} else {
				resetSelection();
				resetCursor();
			}
		} else if (animTicks == 3) {
			cursorLimit = cursorLimit == 0 ? 1 : 0;
			byteTable[dataOffsets[151] + byteTable[dataOffsets[152] + 12] + 3] = (byte) (cursorLimit + 17);
		}
	}

	private void confirmChoice() {
		// Two rows per choice: row 5 gives 2.
		flagKind = (byte) (animTicks / 2);
		if (level >= 7) {
			animStep2 = 9;
			lastCount = flagKind;
		} else {
			if (effectKind2 == 0) {
				animStep2 = 16;
				activeSlot2 = 60;
				auraKind2 = 0;
				expected = 0;
			} else {
				animStep2 = altOptionState;
			}
			halfIndex = flagKind;
			selectNext(0);
		}
		animTicks = 0;
	}

	private void enterLevel() {
		// Three chained lookups: the screen's entry in table 152 locates a row in table 151, the
		// selected row's byte minus 25 indexes table 249, and that value becomes the level.
		level = byteTable[dataOffsets[249] + byteTable[dataOffsets[151] + byteTable[dataOffsets[152] + animStep2] + animTicks] - 25];
		expected = byteTable[dataOffsets[248] + level];
		if (level == 0) {
			animStep2 = 16;
			activeSlot2 = 60;
			auraKind2 = 0;
		} else {
			screenKind4 = 0;
			animStep2 = 22;
			activeSlot2 = 69;
		}
		animTarget = 18;
		selectNext(0);
	}

	private void beginPhaseOne() {
		animStep2 = 15;
		animTicks = 0;
		// animStep2 is set to 15 first, so all three writes land at offset 15 of their sections.
		byteTable[dataOffsets[153] + 116 + animStep2] = 0;
		byteTable[dataOffsets[153] + 145 + animStep2] = 2;
		byteTable[dataOffsets[153] + 58 + animStep2] = 0;
		renderer.showMessage(75);
		activeSlot2 = 71;
		animPhase = -1;

		// Adds to stats[i][24] for both rows a weighted sum of stats[i][19] to [23], with weights
		// from table 112. Each term truncates on its own, so stat 7 with weight 3 adds 21 / 10 =
		// 2. Repeated calls add again.
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 5; j++) {
				stats[i][24] += stats[i][j + 19] * byteTable[dataOffsets[112] + j] / 10;
			}
		}
	}

	/**
	 * Always forces level 7 and pendingState 1. canAdvance wins, then the no-effect, unconfirmed
	 * case that raises code 70, else screen 13 on row 1.
	 */
	private void beginMove() {
		level = 7;
		animTarget = animStep2;
		if (canAdvance) {
			animStep2 = 3;
			animTicks = 0;
		} else if (effectKind2 <= 0 && !confirmed) {
			activeSlot2 = 70;
			animStep2 = 21;
			animTicks = 0;
		} else {
			animStep2 = 13;
			animTicks = 1;
		}
		pendingState = 1;
	}

	/**
	 * Below level 7 a pending expected value raises code 62, screen 4 raises code 60, and anything
	 * else opens altOptionState. Level 7 and above goes to screen 13 on row 1.
	 */
	private void endMove() {
		animTicks = 0;
		animTarget = animStep2;
		if (level < 7) {
			if (expected > -1) {
				animStep2 = 16;
				activeSlot2 = 62;
			} else if (animStep2 == 4) {
				animStep2 = 16;
				activeSlot2 = 60;
				auraKind2 = 0;
			} else {
				animStep2 = altOptionState;
			}
		} else {
			animStep2 = 13;
			pendingState = 1;
			animTicks = 1;
		}
	}

	private void handleCancel() {
		// Code 65 makes handleEvent do the same reset as the else branch later, so the prompt only
		// delays it.
		if (!skipCancelPrompt) {
			animTarget = animStep2;
			animStep2 = 16;
			activeSlot2 = 65;
		} else {
			clearState();
			animStep2 = homeMode;
			animTicks = 0;
			focusPosition = -1;
			scorePosition = 0;
		}
	}

	private void prepareRetreat() {
		animTarget = animStep2;
		// Must precede the writes below, which index with the new screen 15, not the saved one.
		animStep2 = 15;
		pendingState = animTicks;
		activeSlot2 = 71;
		byteTable[dataOffsets[153] + 145 + animStep2] = 0;
		byteTable[dataOffsets[153] + 58 + animStep2] = 1;
	}

	private void refreshInput() {
		// A full redraw is done once per request: layers 11 and 15 are marked dirty and layers 11
		// and 17 drawn. Layer 15 is drawn on every call.
		if (fullRedraw) {
			fullRedraw = false;
			dirtyFlags[15] = true;
			dirtyFlags[11] = true;
			drawLayer((byte) 11, 0, 0);
			drawLayer((byte) 17, 0, 320);
		}
		drawLayer((byte) 15, 0, 0);
	}

	private static byte classifyHealth(int value) {
		// -1 to -30 gives 0, -31 to -60 gives 1, and everything else, 0 and positive values
		// included, gives 2: -45 gives 1.
		return (byte) (-1 >= value & value >= -30 ? 0 : (-31 >= value & value >= -60 ? 1 : 2));
	}

	/**
	 * Index 0 draws nothing. Types below 27 blit from an image set, and types 27 to 30 draw shapes
	 * in a palette color. attackState from updateTileState can send one type to images[1]: state 0
	 * swaps type 5 to image 0, state 4 maps 14 and 15 to images 4 and 5, and other states swap
	 * type 9 to image attackState.
	 */
	private void drawSprite(int index, int x, int y) {
		if (index != 0) {
			int type = mapTiles[20][index] & 31;
			x += 11;
			y += 8;
			if (type < 27) {
				int img = type;
				boolean alt = false;
				if (attackState > -1) {
					if (attackState == 0) {
						img = (type == 5) ? attackState : img;
						alt = type == 5;
					} else if (attackState == 4) {
						img = (type == 14) ? 4 : ((type == 15) ? 5 : img);
						alt = type == 14 || type == 15;
					} else {
						img = (type == 9) ? attackState : img;
						alt = type == 9;
					}
				}
				if (alt) {
					if (!drawImagePart(graphicsLayers[colorSlot], images[1][img], mapTiles[21][index] & 127, mapTiles[22][index], mapTiles[23][index], mapTiles[24][index], x, y, 20)) {
					}
				} else {
					drawImagePart(graphicsLayers[colorSlot], images[0][img], mapTiles[21][index] & 127, mapTiles[22][index], mapTiles[23][index], mapTiles[24][index], x, y, 20);
				}
			} else {
				// Palette entry from bits 5-7 of the type byte and bit 7 of the x byte
				int colorIndex = (mapTiles[21][index] & 128) >> 4 | (mapTiles[20][index] & 255) >> 5; 
				// A type byte of 160 with bit 7 of the x byte set gives 8 | 5 = 13, so RGB is read
				// from entries 39 to 41.
				graphicsLayers[colorSlot].setColor(mapTiles[17][colorIndex * 3] & 255, mapTiles[17][colorIndex * 3 + 1] & 255, mapTiles[17][colorIndex * 3 + 2] & 255);
				if (type == 27) {
					// drawFrame gets end points, source x plus width, while drawOutline gets width
					// and height.
					drawFrame(graphicsLayers[colorSlot], x + (mapTiles[21][index] & 127), y + mapTiles[22][index], x + mapTiles[23][index], y + mapTiles[24][index]);
				} else if (type == 28) {
					drawOutline(graphicsLayers[colorSlot], x + (mapTiles[21][index] & 127), y + mapTiles[22][index], mapTiles[23][index], mapTiles[24][index]);
				} else if (type == 29) {
					// Types 29 and 30 subtract the 11 and 8 added above. Type 30 multiplies all
					// four values by 4, and type 31 draws nothing.
					fillPattern(graphicsLayers[colorSlot], x - 11 + (mapTiles[21][index] & 127), y - 8 + mapTiles[22][index], mapTiles[23][index], mapTiles[24][index]);
				} else if (type == 30) {
					fillPattern(graphicsLayers[colorSlot], x - 11 + (mapTiles[21][index] & 127) * 4, y - 8 + mapTiles[22][index] * 4, mapTiles[23][index] * 4, mapTiles[24][index] * 4);
				}
			}
		}
	}

	/**
	 * Same sprite layout drawn onto a given Graphics without the 11 and 8 shift or attack swaps.
	 * Shapes always use color 0, and each draw has its own try so an exception skips only that
	 * sprite.
	 */
	private void drawSpriteSafe(Graphics g, int index, int x, int y) {
		if (index != 0) {
			int type = mapTiles[20][index] & 31;
			if (type == 27) {
				try {
					g.setColor(0);
					drawFrame(g, x + (mapTiles[21][index] & 127), y + mapTiles[22][index], x + mapTiles[23][index], y + mapTiles[24][index]);
				} catch (Exception e) {
				}
			} else if (type == 28) {
				try {
					g.setColor(0);
					drawOutline(g, x + (mapTiles[21][index] & 127), y + mapTiles[22][index], mapTiles[23][index], mapTiles[24][index]);
				} catch (Exception e) {
				}
			} else if (type == 29) {
				try {
					g.setColor(0);
					fillPattern(g, x - 11 + (mapTiles[21][index] & 127), y - 8 + mapTiles[22][index], mapTiles[23][index], mapTiles[24][index]);
				} catch (Exception e) {
				}
			} else if (type == 30) {
				try {
					g.setColor(0);
					fillPattern(g, x - 11 + (mapTiles[21][index] & 127) * 4, y - 8 + mapTiles[22][index] * 4, mapTiles[23][index] * 4, mapTiles[24][index] * 4);
				} catch (Exception e) {
				}
			} else {
				try {
					drawImagePart(g, images[0][type], mapTiles[21][index] & 127, mapTiles[22][index], mapTiles[23][index], mapTiles[24][index], x, y, 20);
				} catch (Exception e) {
				}
			}
		}
	}

	private static void drawOutline(Graphics g, int px, int py, int w, int h) {
		// MIDP drawRect covers w + 1 by h + 1 pixels.
		g.drawRect(px, py, w, h);
	}

	/**
	 * Returns false when the unit at bannerPosition is skipped in gameState. Only states 0 and 9
	 * reset frameOffset; the other branches add to the value already there.
	 */
	private boolean updateTileState() {
		if (gameState == 0) {
			beaconPosition = actorIndex;
			frameOffset = 0;
			// Bits 2 and 3; values 2 and 3 drop by 2 and set attackState 0. With bits 3,
			// bannerPosition 60 and a section 1515 value of 1, frameOffset is 72 + 36 + 18 = 126.
			frameOffset = stateBuffer[5151 + bannerPosition] >> 2 & 3;
			if (frameOffset > 1) {
				frameOffset -= 2;
				attackState = 0;
			}
			frameOffset *= 72;
			if (bannerPosition >= 51) frameOffset += 36;
			frameOffset += 18 * stateBuffer[1515 + bannerPosition];
		} else if (gameState == 9) {
			lastKind = actorIndex;
			frameOffset = 0;
			frameOffset = stateBuffer[5151 + bannerPosition] & 3;
			if (bannerPosition >= 51) attackState = 3;
			else if (frameOffset > 0) attackState = frameOffset;
			// A section 1515 value of 1 picks frame 1; otherwise a section 1414 value below 30
			// picks 3, below 50 picks 2, else 0. A value of 40 ends as 24.
			frameOffset = stateBuffer[1515 + bannerPosition] == 1 ? 1 : stateBuffer[1414 + bannerPosition] < 30 ? 3 : stateBuffer[1414 + bannerPosition] < 50 ? 2 : 0;
			frameOffset *= 12;
		} else if (gameState == 7) {
			if (bannerPosition == stats[0][17]) {
				frameOffset += 2;
			} else if (byteTable[dataOffsets[42] + byteTable[dataOffsets[41] + stateBuffer[6464 + bannerPosition]]] != 0) {
				frameOffset += byteTable[dataOffsets[42] + byteTable[dataOffsets[41] + stateBuffer[6464 + bannerPosition]]] - 1;
			} else {
				return false;
			}
		} else if (lampPosition == 0 && gameState >= 5 && gameState <= 8) {
			if (doorPosition < 0 && stateBuffer[6565 + bannerPosition] == 1)
				return false;
			if (gameState == 5 && stateBuffer[6565 + bannerPosition] == 4 || gameState == 6 && stateBuffer[6565 + bannerPosition] == 5)
				frameOffset = 1;
			else if (byteTable[dataOffsets[145] + stateBuffer[6565 + bannerPosition]] != gameState)
				return false;
		} else if (lampPosition == 2) {
			if (stateBuffer[3535 + bannerPosition] != 0) {
				if (gameState == 4 && (stateBuffer[3636 + bannerPosition] > 0 || code == 113 || code == 114 || code == 115 || code == 116)) {
					frameOffset += stateBuffer[3535 + bannerPosition];
				} else if (gameState == 5) {
					if (stateBuffer[6565 + bannerPosition] != 9)
						frameOffset += stateBuffer[6565 + bannerPosition];
					else return false;
				} else if (gameState == 8) {
					return false;
				}
			} else if (stateBuffer[3535 + bannerPosition] == 0) {
				if (gameState != 4) {
					if (gameState == 5) {
						if (stateBuffer[6565 + bannerPosition] != 1 && stateBuffer[6565 + bannerPosition] != 9)
							frameOffset += stateBuffer[6565 + bannerPosition];
						else return false;
					} else if (gameState == 8 && stateBuffer[6565 + bannerPosition] != 1) {
						return false;
					}
				} else {
					return false;
				}
			}
		} else if (lampPosition == 1 && gameState == 5) {
			if (stateBuffer[6565 + bannerPosition] != 9)
				frameOffset += stateBuffer[6565 + bannerPosition];
			else return false;
		}
		return true;
	}

	private static boolean isLetterCode(int ch) {
		// Codes 101 to 122.
		return ch >= 'e' && ch <= 'z';
	}

	private boolean inBounds(int x, int y) {
		// Upper bounds are exclusive.
		return x >= 0 && y >= 0 && x < mapWidth && y < mapHeight;
	}

	private static byte classifyTerrain(int value) {
		// -111 to -116 gives 0, -117 to -122 gives 1, exactly -123 gives 3, and all other values
		// give 2.
		return (byte) (-111 >= value & value >= -116 ? 0 : (-117 >= value & value >= -122 ? 1 : (value == -123 ? 3 : 2)));
	}
	
	private void loadImage(byte index) {
        // Release any unused memory before loading images
		System.gc();
		// Let other threads run
		Thread.yield();
		// Skip size-prefixed chunks until the one at index, which becomes images[2][0]
		try {
			// Chunks are a two-byte big-endian size, then that many image bytes, with at most 12
			// read.
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/pi8"));
			for (byte i = 0; i < 12; i++) {
				byte high;
				short size;
				byte chunk[];
                // Read chunk size
                high = (byte) (stream.readByte() & 255);
                if (high == 255) break;
                // Bytes 0x01 and 0x2C give a size of 300.
                size = (short) (high << 8 | stream.readByte() & 0xFF);
                // Allocate a chunk of memory to read the image data into
				chunk = new byte[size];
				stream.read(chunk, 0, size);
                // Create Image Object
				if (i == index) {
					images[2][0] = Image.createImage(chunk, 0, size);
					break;
				}
			}
			stream.close();
		} catch (Exception e) {
		}
	}

	private void drawCell(int x, int y) {
		if (attackFlag2 != 0) {
			// The pending icon sits at its map cell minus the scroll, in 22 by 16 cells, and
			// clears once blinkPhase reaches 5.
			drawIcon(attackFlag2 + 34, (buttonIndex - scrollX) * 22, (cursorY2 - scrollY) * 16, blinkPhase);
			if (5 == blinkPhase) attackFlag2 = 0;
		}
		byte w2 = tileMap[scrollY + boxScreenY][scrollX + baseX2];
		int img = 32;
		byte count2 = -1;
		// Action type 2 draws only the pending icon above.
		if (actionType2 == 2) return;
		if (actionType2 == 3) {
			if (commandCode == 100) {
				effectFlag2 = true;
				img = 105;
			} else if (commandCode > 3) {
				byte w = byteTable[dataOffsets[138] + 104 + commandCode];
				byte h = byteTable[dataOffsets[138] + 130 + commandCode];
				// Centers the footprint on the cursor: width 3 puts cursorOffsetX at baseX2 - 1
				// and drawX3 22 pixels left.
				cursorOffsetX = baseX2 - w / 2;
				cursorOffsetY = boxScreenY - h / 2;
				drawX3 = x - w / 2 * 22;
				drawY3 = y - h / 2 * 16 - 5 + blinkPhase;
				setIndex(commandCode + 1000 + 1, (byte) 2);
				// effectFlag2 keeps tryPlace's result, which also picks icon 41 or 40.
				if (effectFlag2 = tryPlace(commandCode, scrollX + cursorOffsetX, scrollY + cursorOffsetY, true)) {
					img = 41;
				} else {
					img = 40;
				}
			} else if ((categoryOf(w2) == 0 && stateBuffer[w2 + 1414] >= 12) || (categoryOf(altIndex) == 0 && stateBuffer[altIndex + 1414] >= 12)) {
				currentUnit = altIndex;
				cursorOffsetX = stateBuffer[currentUnit + 0];
				cursorOffsetY = stateBuffer[currentUnit + 101];
				effectFlag2 = true;
				img = 33;
			} else if (commandCode == 3) {
				effectFlag2 = true;
				img = 33;
			} else {
				effectFlag2 = false;
				img = 32;
			}
		} else if (actionType2 == 1) {
			// Icon 34 needs hudKind6 0 plus a -31 to -60 tile, a letter code, or a category 1 unit
			// whose section 7979 value has bit 1 clear; otherwise 33.
			img = hudKind6 == 0 && (classifyHealth(w2) == 1 || isLetterCode(w2)) ? 34 : (hudKind6 == 0 && categoryOf(w2) == 1 && (stateBuffer[w2 + 7979] & 2) == 0 ? 34 : 33);
			if (defaultEffect != 0) {
				count2 = 1;
			} else if (activeGroup != -1) {
				count2 = 0;
				// Counts nonzero entries among the first 50 flags of the active group.
				for (int k = 0; k < 50; k++) {
					if (flags2[activeGroup][k] != 0) {
						count2++;
					}
				}
			}
		}
		byte frame = (byte) img;
		// While animate is set, blink phases 0 and 1 draw frames up to 34 five later, so 33 shows
		// as 38.
		if (animate && blinkPhase < 2 && frame <= 34)
			frame = (byte) (frame + 5);
		drawIcon(frame, x, y, blinkPhase);
		if (count2 > 0) {
			renderer.layoutText(x + 22, y + 8, 0, count2 + "", 1);
			renderer.drawText(graphicsLayers[colorSlot]);
		}
		if (count > 0) {
			renderer.layoutText(x + 22, y + 8, 0, count + "", 1);
			renderer.drawText(graphicsLayers[colorSlot]);
		}
		if (actionType2 == 3) {
			if (commandCode < 0) {
				// -2 draws number 660.
				drawNumber(659 - commandCode - 1, x + 11 + 5, y + 8 + 5);
			} else if (commandCode <= 3) {
				drawIcon(commandCode + 48, x, y, blinkPhase);
			}
		}
		// Overlays are drawn only for action type 1.
		if (actionType2 != 1) return;
		img = 0;
		if (attackArmed && attackFlag2 != 0) {
			// An armed attack resets hudKind6 to 0, so the check below never hides icon 47.
			hudKind6 = 0;
			img = 47;
		} else {
			if (w2 == -124) img = 44;
			else if (w2 == -125) img = 45;
			else if (classifyHealth(w2) == 0 && stateBuffer[-w2 + 8749] != 10) img = 41;
			else if (isSpecialKind(w2)) img = stateBuffer[-1 * (w2 + 61) + 9833] == 7 ? 46 : 43;
			else img = isLetterCode(w2) && hudKind6 == 0 ? 43 : 0;
		}
		if (img != 0 && hudKind6 != 2)
			drawIcon(img, x, y, blinkPhase);
	}

}
