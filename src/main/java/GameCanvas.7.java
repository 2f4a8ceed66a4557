/*
 * Runs the game screen of a tile-map strategy game: it decodes each level's map, places its
 * objects, steps a screen state machine held in animStep2, keeps unit selection groups and
 * controls music playback. Almost all shared state lives in flat tables. byteTable is read at
 * positions found through dataOffsets, and stateBuffer holds per-unit entries at fixed offsets,
 * such as unitId + 909 for the unit's group number. resetAll zeroes the maps and groups before a
 * level is built. loadLevel reads markers already present in tileMap, so cells left from an
 * earlier level survive unless resetAll ran first. setupLevel then places the view and saves it so
 * that state 28 can later return to it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Index into graphicsLayers used for direct drawing in handleFrameOne and in state 32.
	 */
	static byte activeLayer;

	static byte musicIndex;

	static byte lastMusicIndex;

	static final Graphics[] graphicsLayers;

	static final Image[] images2;

	byte[] byteTable;

	int[] intTable;

	short[] dataOffsets;

	boolean[] flags;

	/**
	 * Rows 2, 3 and 4 each hold up to 50 unit ids for one selection group, and 0 marks an empty
	 * slot. Row 0 is a scratch copy used by moveSelectionToGroup.
	 */
	byte[][] flags2;

	/**
	 * Rows 0 to 2 hold two coordinates and a kind for each of the four drifting sprites drawn in
	 * handleFrameOne.
	 */
	int[][] particles;

	short[][] stats;

	byte[][][] slotTable;

	int[][][] animIndexes;

	int areaY;

	boolean itemSelected;

	boolean gameOver;

	boolean hudFlag5;

	byte itemCount2;

	byte boxScreenY;

	byte doorKind;

	byte chestKind;

	byte cursorIndex2;

	byte levelMode;

	byte moveState;

	byte flagKind;

	byte[] bytesTable;

	int[] columnHeights;

	short[] addressTable;

	boolean redrawNeeded;

	boolean[] dirtyFlags;

	byte[][] tileIds;

	short[][] spriteTable;

	byte[][][] objects;

	byte prevBoxScreenY;

	byte halfIndex;

	int focusPosition;

	short mapWidth;

	boolean fastMode;

	byte[] frameMap;

	/**
	 * Per-cell value: unit ids 1 to 50, or negative markers from -124 to -127 written while a
	 * level loads.
	 */
	byte[][] tileMap;

	int selStartX;

	byte[][][] slotData;

	short mapHeight;

	byte mode;

	short currentX;

	byte[] stateBuffer;

	byte[][] costBytes;

	short costShort;

	byte cursorOffX;

	byte[][] scoreBytes2;

	byte[][] fogMap;

	byte levelIndex;

	int pulse;

	int selStartY;

	int[] tileIndexMap;

	byte lastCommand;

	byte[][] mapTiles;

	/**
	 * Single selected unit used when activeGroup is -1; moveSelectionToGroup treats it as the only
	 * member.
	 */
	byte defaultEffect;

	boolean ready;

	byte[] motionFlags;

	byte cursorOffY;

	boolean cursorActive2;

	int selWidth;

	byte level;

	int selectedUnit;

	byte[] actionCodes;

	byte expected;

	boolean pause;

	byte[] itemCounts;

	byte delta;

	boolean buttonDown;

	byte delayTimer;

	boolean cursorActive;

	byte[] counters;

	byte actionTaken;

	int selHeight;

	int activeSlot2 = -1;

	byte[] levelStream;

	byte selectionMode;

	boolean flashActive;

	byte baseX2;

	byte prevPosX;

	/**
	 * Row of flags2 holding the current group, or -1 when no group is active.
	 */
	byte activeGroup;

	int idleCounter;

	boolean flagA;

	byte groupTarget;

	int attackPosition2;

	byte unitId;

	int movePosition;

	boolean enterPending;

	byte scrollX;

	int flashTimer;

	byte prevScrollX;

	int scanColumn;

	byte scrollY;

	int scanRow;

	boolean attackFlag22;

	byte prevScrollY;

	int selCount;

	boolean flagC2;

	int selShown;

	byte colorSlot;

	boolean levelFlag;

	byte boxWidth;

	byte boxHeight;

	byte animStep2;

	byte animTarget;

	byte altState;

	int textX;

	byte screenKind4;

	int textY;

	byte mainMenuState;

	byte subMenuState;

	int baseX3;

	int baseY;

	boolean hiddenFlag;

	boolean actionPending;

	ItemSlotSprite itemSlotSprite;

	BattleAi boardPanel;

	private void updateStateA() {
		// Leaving state 31 sets level to expected, plus one when expected is at least 1. For
		// example, expected 3 gives level 4 and expected 0 leaves level 0. Both branches move to
		// state 22, so none of the checks below match in this same call.
		if (animStep2 == 31) {
			if (delta < expected && level < 7) {
				level = expected;
				if (level >= 1)
					level += 1;
				screenKind4 = 0;
				animStep2 = 22;
				activeSlot2 = 69;
				animTarget = 18;
			} else {
				screenKind4 = 2;
				animStep2 = 22;
				activeSlot2 = 69;
				animTarget = 28;
			}
			flagKind = halfIndex;
		}
		// Restores the view position that handleMusicChange saved in the prev* fields before it
		// switched to state 27. setFlags9 is given every flag except flags[3].
		if (animStep2 == 28) {
			setFlags9(flags[0], flags[1], flags[2], flags[4], flags[5], flags[6], flags[7], flags[8],
					flags[9]);
			fastMode = false;
			baseX2 = prevPosX;
			boxScreenY = prevBoxScreenY;
			scrollX = prevScrollX;
			scrollY = prevScrollY;
			redrawNeeded = true;
			actionTaken = 1;
			refreshView();
		} else if (animStep2 == 19) {
			clearMenuState();
			resetMenu();
		} else if (animStep2 == 30) {
			animStep2 = 16;
			activeSlot2 = 68;
			enterPending = true;
		} else if (animStep2 == 29) {
			// Setting the state to 28 makes the next call restore the saved view.
			setFlags4(true, true, false, false);
			redrawNeeded = true;
			animStep2 = 28;
		}
	}

	private void countIdle() {
		// Cursor mode starts on the fifth call, when the counter first exceeds 4. Both anchor
		// positions are map cells, found by adding the scroll offset to the box position on
		// screen.
		idleCounter++;
		if (idleCounter > 4) {
			cursorActive = true;
			buttonDown = false;
			idleCounter = 0;
			activeGroup = 4;
			defaultEffect = 0;
			setFlags4(true, true, false, false);
			selectedUnit = 0;
			attackPosition2 = baseX2 + scrollX;
			movePosition = boxScreenY + scrollY;
			clearSelection();
		}
	}

	private void updateScreen() {
		// The byte at dataOffsets[153] + state flags the states that share the main panel. A
		// focusPosition of -1 draws the animated-frame version of that panel instead.
		if (focusPosition == -1 && byteTable[(dataOffsets[153] + 0 + animStep2)] == 1) {
			handleFrameOne();
		} else if (byteTable[(dataOffsets[153] + 0 + animStep2)] == 1) {
			drawMainPanel();
		} else if (animStep2 == 23) {
			handleState23();
		} else if (animStep2 == 15) {
			handleState15();
		} else if (animStep2 == 17) {
			handleState17();
		} else if (animStep2 == 20) {
			handleState20();
		} else if (animStep2 == 18) {
			// enterPending makes the first frame of a state redraw its static layers once; later
			// frames redraw only layer 13.
			if (enterPending) {
				enterPending = false;
				dirtyFlags[13] = true;
				dirtyFlags[11] = true;
				drawLayer((byte) 11, 0, 0);
				drawLayer((byte) 17, 0, 320);
			}
			drawLayer((byte) 13, 0, 0);
		} else if (animStep2 == 19) {
			handleState19();
		} else if (animStep2 == 24) {
			if (enterPending) {
				enterPending = false;
				boolean[] dirty = dirtyFlags;
				dirtyFlags[16] = true;
				dirty[11] = true;
				drawLayer((byte) 11, 0, 0);
				drawLayer((byte) 16, 0, 0);
				drawLayer((byte) 17, 0, 320);
			}
		} else if (animStep2 == 25) {
			handleState25();
		} else if (animStep2 == 27) {
			handleState27();
		} else if (animStep2 == 32) {
			if (enterPending) {
				enterPending = false;
				try {
					graphicsLayers[activeLayer].drawImage(Image.createImage("/l3"), 11, 8, 20);
				} catch (Exception e) {
				}
				dirtyFlags[17] = true;
				drawLayer((byte) 17, 0, 320);
			}
		}
		// handleFrameOne points colorSlot at activeLayer while it draws; this resets it every
		// frame.
		colorSlot = frameMap[1];
	}

	// Gathers the units inside the selection rectangle into group 4.
	private void collectSelection() {
		cursorActive = false;
		buttonDown = false;
		clearSelection();
		selCount = 0;
		// Scanning starts one past the start corner, so for selStartY 2 and selHeight 3 it reads
		// rows 3 to 5.
		scanRow = selStartY + 1;
		while (scanRow <= selStartY + selHeight) {
			scanColumn = selStartX + 1;
			while (scanColumn <= selStartX + selWidth) {
				unitId = tileMap[scanRow][scanColumn];
				if (unitId >= 1 && unitId <= 50 && stateBuffer[unitId + 1919] > 0) {
					// Only the first 50 units are stored, but selCount keeps counting, so selShown
					// is capped below.
					if (selCount < 50) {
						flags2[4][selCount] = unitId;
						stateBuffer[unitId + 909] = 4;
					}
					selCount++;
				}
				scanColumn++;
			}
			scanRow++;
		}
		// With no unit found the selection clears. With exactly one, it becomes a single-unit
		// selection through selectSingleUnit and group 4 is emptied.
		if (flags2[4][0] == 0) {
			selectionMode = 0;
			defaultEffect = 0;
			activeGroup = -1;
		} else if (flags2[4][1] == 0) {
			stateBuffer[flags2[4][0] + 909] = 0;
			selectSingleUnit(flags2[4][0]);
			flags2[4][0] = 0;
			activeGroup = -1;
		} else {
			activeGroup = 4;
			selectionMode = 1;
			selShown = selCount;
			if (selShown > 50)
				selShown = 50;
		}
		// The rectangle is cleared so that the next drag starts fresh.
		selHeight = 0;
		selWidth = 0;
		selStartY = 0;
		selStartX = 0;
	}

	private void moveSelectionToGroup() {
		flashActive = false;
		flashTimer = 0;
		// Command 7 targets group 2 and command 9 targets group 3; any other command only stops
		// the flash.
		switch (lastCommand) {
		case 7:
			groupTarget = 2;
			break;
		case 9:
			groupTarget = 3;
			break;
		default:
			return;
		}
		selCount = 0;
		// First pass: copies the current selection into row 0 and empties the target group,
		// resetting each old member's group entry. Emptying first means a unit already in the
		// target group still ends up assigned there in the second pass.
		while (selCount < 50) {
			byte id;
			if (activeGroup != -1) {
				id = flags2[activeGroup][selCount];
			} else if (selCount == 0) {
				id = defaultEffect;
			} else {
				id = 0;
			}
			unitId = id;
			flags2[0][selCount] = unitId;
			stateBuffer[flags2[groupTarget][selCount] + 909] = 0;
			flags2[groupTarget][selCount] = 0;
			selCount++;
		}
		selCount = 0;
		// Second pass: writes each copied unit into the target group and records the group number
		// in its stateBuffer entry.
		while (selCount < 50) {
			unitId = flags2[0][selCount];
			if (unitId != 0) {
				assignUnit(unitId);
				flags2[groupTarget][selCount] = unitId;
				stateBuffer[unitId + 909] = groupTarget;
			}
			selCount++;
		}
		selectionMode = 1;
		activeGroup = groupTarget;
		defaultEffect = 0;
		setFlags4(true, true, false, false);
	}

	private void selectGroupChange() {
		flashActive = false;
		flashTimer = 0;
		switch (lastCommand) {
		case 7:
			groupTarget = 2;
			break;
		case 9:
			groupTarget = 3;
			break;
		default:
			return;
		}
		// Choosing the group that is already active focuses on its first unit. An empty target
		// group is ignored.
		if (activeGroup == groupTarget) {
			focusUnit(flags2[activeGroup][0], 0);
		} else if (flags2[groupTarget][0] != 0) {
			activeGroup = groupTarget;
			clearSelection();
			selShown = 0;
			selCount = 0;
			// Recounts the members and re-marks their group entry, because clearSelection has just
			// reset the entries of group 4.
			while (selCount < 50) {
				if (flags2[activeGroup][selCount] != 0) {
					stateBuffer[flags2[activeGroup][selCount] + 909] = activeGroup;
					selShown++;
				}
				selCount++;
			}
			selectionMode = 1;
			defaultEffect = 0;
			setFlags4(true, true, false, false);
		}
	}

	private void clearSelection() {
		for (int i = 0; i < 50; i++)
			if (flags2[4][i] != 0) {
				stateBuffer[flags2[4][i] + 909] = 0;
				flags2[4][i] = 0;
			}
	}

	private void resetCursor() {
		if (cursorActive) {
			cursorActive = false;
			activeGroup = -1;
			defaultEffect = 0;
			selHeight = 0;
			selWidth = 0;
			selStartY = 0;
			selStartX = 0;
		}
	}

	private void clampScroll() {
		baseX2 = cursorOffX;
		boxScreenY = cursorOffY;
		// Clamps scrollX to the range 0 to mapWidth - 1 - boxWidth; for example, with mapWidth 40
		// and boxWidth 10 the maximum is 29. While pause is set, scrollY may stay negative. Its
		// upper bound is strict: with mapHeight 32 and boxHeight 10, scrollY ends at 20 or less.
		while (scrollX < 0)
			scrollX++;
		while (scrollY < 0 && !pause)
			scrollY++;
		while (scrollX + boxWidth > mapWidth - 1)
			scrollX--;
		while (scrollY + boxHeight >= mapHeight - 1)
			scrollY--;
	}

	private void tickFlash() {
		if (flashActive) {
			// After activation the flash lasts 11 ticks; the timer ends once it passes 10.
			flashTimer++;
			if (flashTimer > 10) {
				flashActive = false;
				flashTimer = 0;
			}
		}
	}

	private void resetAll() {
		cursorActive = false;
		buttonDown = false;
		activeGroup = -1;
		for (int i = 0; i < addressTable[121]; i++)
			stateBuffer[i] = 0;
		// Gives 101 entries at each of three offsets non-zero starting values, after the zeroing
		// loop above has cleared them.
		for (int i = 0; i <= 100; i++) {
			stateBuffer[i + 4040] = -100;
			stateBuffer[i + 4242] = 1;
			stateBuffer[i + 4343] = -1;
		}
		for (int i = 0; i < 50; i++) {
			byte[] bs = flags2[2];
			byte[] bs1 = flags2[3];
			flags2[4][i] = 0;
			bs1[i] = 0;
			bs[i] = 0;
		}
		for (int i = 0; i < 10; i++)
			counters[i] = 0;
		for (int i = 0; i < 5; i++)
			slotData[0][i][2] = -1;
		for (byte b = 0; b < 30; b++)
			costBytes[0][b] = 0;
		for (byte b = 0; b < 3; b++) {
			for (byte c = 0; c < 96; c++)
				animIndexes[0][b][c] = 0;
		}
		for (byte b = 0; b < 10; b++) {
			for (byte c = 0; c < 12; c++) {
				slotTable[0][b][c] = 0;
				slotTable[1][b][c] = 0;
			}
		}
		for (byte b = 0; b < 30; b++) {
			for (byte c = 0; c < 4; c++)
				scoreBytes2[c][b] = 0;
			for (byte c = 0; c < 5; c++) {
				byte[] bs = objects[0][c];
				objects[1][c][b] = 0;
				bs[b] = 0;
			}
		}
		for (int i = 0; i < 96; i++) {
			for (int j = 0; j < 96; j++) {
				byte[] bs = tileMap[i];
				tileIds[i][j] = 0;
				bs[j] = 0;
			}
		}
		for (int i = 0; i < boxHeight + 3; i++) {
			for (int j = 0; j < boxWidth; j++)
				fogMap[i][j] = 0;
		}
		// When pause is set, both stats rows are kept, but stats[0][16] is always set to 1.
		if (!pause) {
			for (byte b = 0; b < 26; b++) {
				short[] ss = stats[0];
				stats[1][b] = 0;
				ss[b] = 0;
			}
			stats[0][17] = 0;
		}
		stats[0][16] = 1;
		resetTables();
		focusPosition = 0;
		pulse = 0;
		levelFlag = false;
		flagC2 = false;
		flagA = false;
		attackFlag22 = false;
		baseY = 0;
		baseX3 = 0;
		areaY = 0;
		delayTimer = 0;
		moveState = 0;
		boardPanel.reset();
		refreshView();
		ready = true;
	}

	private void loadLevel() {
		int i = 0;
		try {
			System.gc();
			Thread.yield();
			int i1 = 0;
			// Each level has two size bytes at dataOffsets[149]. currentX and costShort keep those
			// decoded dimensions to drive the stream loop, while mapWidth and mapHeight give the
			// playable area. Level 0 uses a fixed 40 by 32, and level 5 is 32 cells narrower.
			short s = (short) byteTable[(dataOffsets[149] + level * 2)];
			currentX = s;
			mapWidth = s;
			short s1 = (short) byteTable[(dataOffsets[149] + level * 2 + 1)];
			costShort = s1;
			mapHeight = s1;
			if (level == 0) {
				mapWidth = 40;
				mapHeight = 32;
			} else if (level == 5) {
				mapWidth = (short) (mapWidth - 32);
			}
			int i2 = 0;
			int i3 = 10;
			for (int i4 = 0; i4 < costShort; i4++) {
				int i5 = 0;
				while (i5 < currentX) {
					int i6 = i1;
					// Once the current run is used up the next code is read; codes from 250 up start a new run.
					if (i3 >= byteTable[(dataOffsets[197] + 0 + i2)]) {
						short s2 = (short) (levelStream[(tileIndexMap[byteTable[(dataOffsets[248] + level)]] + i1)] & 0xFF);
						i1++;
						i = s2;
						i6 = i1;
						// A code from 250 up selects run pattern code - 250 and resets the run
						// counter. Its tile value comes from offset 6 + pattern, and the byte at
						// offset 0 + pattern gives the run length. For example, code 252 repeats
						// the byte at dataOffsets[197] + 8 for the number of cells given at
						// dataOffsets[197] + 2. A code below 250 is used for the current cell
						// only, because the counter stays past the run length.
						if (s2 >= 250) {
							i3 = 0;
							i2 = s2 - 250;
							i = byteTable[(dataOffsets[197] + 6 + i2)] & 0xFF;
						} else {
							i1 = i6;
						}
					} else {
						i1 = i6;
					}
					int i7 = i3 + 1;
					int i8;
					if (i <= 8) {
						i8 = randomInt(3, 3) + i;
					} else {
						i8 = i;
					}
					tileIds[i4][i5] = (byte) i8;
					short s2 = spriteTable[9][i8];
					// A cell gets marker -126 when its tile is 175 or more or has bit 13 set in
					// spriteTable[9], unless the cell already holds -127. Otherwise any stale -126
					// is cleared.
					if (i8 < 175 && (((s2 & 0xFFFF) >> 13 & 0x1) != 1) || tileMap[i4][i5] == -127) {
						if (tileMap[i4][i5] == -126)
							tileMap[i4][i5] = 0;
					} else {
						tileMap[i4][i5] = -126;
					}
					if (level != 3) {
						if (((mapTiles[16][i8] & 0xFFFF) >> 6 & 0x3) == 2)
							tileMap[i4][i5] = -125;
						// Except on level 3, tiles 180 to 231 become -124, and tiles 175 to 179
						// register overlay numbers 1 to 5.
						if (i8 >= 180 && i8 <= 231) {
							tileMap[i4][i5] = -124;
						} else if (i8 >= 175 && i8 <= 179) {
							setTileOverlay(i8 - 175 + 1, i5, i4,
									byteTable[(i8 + dataOffsets[110] - 175 + 1)]);
						}
					}
					// The first and last rows and the last column are always marked -126.
					if (i4 == 0 || i4 == costShort - 1 || i5 == currentX - 1)
						tileMap[i4][i5] = -126;
					i5++;
					i3 = i7;
				}
			}
			for (int j = 0; j < mapHeight; j++) {
				for (int i4 = 1; i4 < mapWidth - 1; i4++) {
					// The stateBuffer index is derived from the cell value; for example, -126
					// gives 65 + 9833 = 9898. Neighbours with tile ids 33, 34, 37 or 38 are then
					// marked -127.
					if (isSolidTile(tileMap[j][i4])
							&& stateBuffer[((tileMap[j][i4] + 61) * -1 + 9833)] == 5) {
						byte b = tileIds[j][i4 - 1];
						if (b == 33 || b == 34 || b == 37 || b == 38)
							tileMap[j][i4 - 1] = -127;
						byte b1 = tileIds[j][i4 + 1];
						if (b1 == 33 || b1 == 34 || b1 == 37 || b1 == 38)
							tileMap[j][i4 + 1] = -127;
					}
				}
			}
		} catch (Exception exception) {
		}
	}

	private void setupLevel() {
		loadObjects();
		stats[0][17] = (short) (level != 3 ? 1 : 0);
		baseX2 = cursorOffX;
		boxScreenY = cursorOffY;
		// The start cell comes from two bytes per level at dataOffsets[150]. The scroll is that
		// cell minus the cursor offset, so the box sits over it. The clamped result is then saved
		// in the prev* fields for later restoring.
		scrollX = (byte) (byteTable[dataOffsets[150] + level * 2] - baseX2);
		scrollY = (byte) (byteTable[dataOffsets[150] + level * 2 + 1] - boxScreenY);
		clampScroll();
		prevScrollX = scrollX;
		prevScrollY = scrollY;
		prevPosX = baseX2;
		prevBoxScreenY = boxScreenY;
		boardPanel.prepareLevel();
	}

	private void handleFrameOne() {
		// On the first frame only, paints the background bands and sets the motion flags for the
		// current state.
		if (enterPending) {
			enterPending = false;
			colorSlot = frameMap[1];
			graphicsLayers[colorSlot].setColor(9422847);
			fillArea(graphicsLayers[colorSlot], 0, -8, intTable[colorSlot], columnHeights[colorSlot]);
			graphicsLayers[colorSlot].setColor(940839);
			fillArea(graphicsLayers[colorSlot], 0, columnHeights[colorSlot] - 8 - 64, intTable[colorSlot], 64);
			textX = 0;
			textY = 248;
			drawText(1118, (byte) 2);
			if (animStep2 != mainMenuState && animStep2 != 3 && animStep2 != 12 && animStep2 != 13
					&& animStep2 != 2 && animStep2 != subMenuState && animStep2 != 9 && animStep2 != 14) {
				if (animStep2 == 16 || animStep2 == 21 || animStep2 == 22) {
					motionFlags[53] = 1;
					motionFlags[54] = -1;
				}
			} else {
				motionFlags[53] = -1;
				motionFlags[54] = 1;
			}
			motionFlags[52] = -1;
		}
		colorSlot = activeLayer;
		graphicsLayers[colorSlot].drawImage(images2[frameMap[1]], 0, 328, 36);
		graphicsLayers[colorSlot].setColor(9422847);
		fillArea(graphicsLayers[colorSlot], 0, 0, intTable[colorSlot], 80);
		// Four drifting sprites; one that has left the area starts again above it.
		for (int i = 0; i < 4; i++) {
			// A sprite past 240 is respawned above the area. Setting particles[0][3] to -1000
			// forces all four sprites to respawn.
			if (particles[0][i] > 240 || particles[0][3] == -1000) {
				particles[0][i] = -88 - randomInt(65535, 60);
				particles[1][i] = randomInt(65535, 48);
				particles[2][i] = randomInt(255, 4);
			}
			int kind = particles[2][i];
			// Higher kinds move faster: kind 0 moves 1 per frame and kind 3 moves 2.
			particles[0][i] += (kind + 2) >> 1;
			int drift = randomInt(255, 5) == 0 ? randomInt(255, 3) - 1 : 0;
			particles[1][i] += drift;
			drawSprite(kind + 1667, particles[0][i], particles[1][i]);
		}
		if (animStep2 != mainMenuState && animStep2 != 12 && animStep2 != 13 && animStep2 != 2
				&& animStep2 != subMenuState && animStep2 != 9 && animStep2 != 14) {
			if (animStep2 == 16 || animStep2 == 21 || animStep2 == 22) {
				motionFlags[53] = 1;
				motionFlags[54] = -1;
			}
		} else {
			motionFlags[53] = -1;
			motionFlags[54] = 1;
		}
		motionFlags[52] = -1;
		dirtyFlags[10] = true;
		drawSprite(1665, 120, 0);
		textX = 0;
		textY = 272;
		drawText(1118, (byte) 1);
		drawLayer((byte) 10, 25, 64);
		dirtyFlags[17] = true;
		drawLayer((byte) 17, 0, 320);
	}

	private void loadObjects() {
		if (level == 3)
			levelMode = 0;
		short s = dataOffsets[(level + 250)];
		byte b = byteTable[(dataOffsets[262] + level)];
		// Each level has b records stored column by column: field k of record r is at s + k * b +
		// r. Records whose field 0 is -1 are skipped.
		for (byte b1 = 0; b1 < b; b1++) {
			if (byteTable[b * 0 + s + b1] != -1) {
				if (byteTable[b * 1 + s + b1] >= 0) {
					placeObject(byteTable[(b * 0 + s + b1)], byteTable[(b * 1 + s + b1)],
							byteTable[(b * 2 + s + b1)], byteTable[(b * 3 + s + b1)],
							byteTable[(b * 4 + s + b1)], true, -1);
				} else if (byteTable[b * 1 + s + b1] == -1) {
					// When field 1 is -1, the low bit of field 0 chooses the kind. The remaining
					// bits are added to flagKind, or to 0 when that bit is clear.
					byte b2 = (byte) (byteTable[(b * 0 + s + b1)] & 0x1);
					byte b3 = byteTable[(b * 2 + s + b1)];
					byte b4 = byteTable[(b * 3 + s + b1)];
					byte b5 = byteTable[(b * 4 + s + b1)];
					byte b6 = byteTable[(b * 0 + s + b1)];
					byte b7;
					if ((byteTable[(b * 0 + s + b1)] & 0x1) != 0) {
						b7 = flagKind;
					} else {
						b7 = 0;
					}
					computeTile(b2, b3, b4, b5, (byte) (b7 + (b6 >> 1)));
				} else if (byteTable[b * 1 + s + b1] == -2) {
					applyEffect(1, byteTable[(b * 2 + s + b1)], byteTable[(b * 3 + s + b1)],
							byteTable[(b * 0 + s + b1)]);
				}
				// Each level has 22 stat bytes: the first 11 go to stats[0], and the next 11,
				// multiplied by 20, go to stats[1]. Level 2, for example, reads offsets 44 to 54
				// and 55 to 65. Levels 1 and 6 leave stats unchanged.
				if (b1 <= 10 && level != 1 && level != 6) {
					stats[0][b1] = (short) (byteTable[dataOffsets[263] + level * 11 * 2 + b1]);
					stats[1][b1] = (short) (byteTable[(dataOffsets[263] + (level * 2 + 1) * 11 + b1)]
							* 20);
				}
			}
		}
		if (level == 0) {
			stateBuffer[7476] = 4;
			stateBuffer[7479] = 5;
		} else if (level == 3) {
			levelMode = 2;
		}
	}

	private void startMusic() {
		boardPanel.update();
		// Picks one of the two tracks listed for levelIndex. The current player is reused only
		// when it is past position 100 and the track has not changed.
		musicIndex = bytesTable[(levelIndex * 2 + randomInt(255, 2))];
		if (itemSlotSprite == null || itemSlotSprite.getPosition() <= 100 || musicIndex != lastMusicIndex) {
			lastMusicIndex = musicIndex;
			stopMusic();
			String s = (new StringBuffer()).append("/s").append(musicIndex).toString();
			itemSlotSprite = new ItemSlotSprite("audio/midi");
		}
		itemSlotSprite.play(mode);
	}

	private void stopMusic() {
		if (itemSlotSprite != null) {
			// Sets the player to null so that the next startMusic creates a new one.
			itemSlotSprite.stop();
			itemSlotSprite.close();
			itemSlotSprite = null;
		}
	}

	private void handleMusicChange() {
		if (actionPending) {
			// Saves the current state and view position and switches to state 27. Later, state 28
			// in updateStateA restores that view.
			if (animStep2 != 27 && gameOver) {
				itemSelected = true;
				actionTaken = 0;
				altState = animTarget;
				animTarget = animStep2;
				animStep2 = 27;
				prevPosX = baseX2;
				prevBoxScreenY = boxScreenY;
				prevScrollX = scrollX;
				prevScrollY = scrollY;
			}
			for (; hiddenFlag; tribes.pause(10)) {
				cursorActive2 = false;
				Thread.yield();
			}
		}
		actionPending = false;
		hudFlag5 = false;
		// Music restarts only in mode 2, when no player exists or its position is not 400.
		if (animStep2 != 27 && mode == 2
				&& (itemSlotSprite == null
						|| itemSlotSprite != null && itemSlotSprite.getPosition() != 400))
			startMusic();
		tribes.pause(10);
	}

	private void buildActionCodes() {
		byte b = 0;
		if (stateBuffer[(selectedUnit + 8749)] == 0) {
			chestKind = 0;
			// The scan stops only at a row whose column 11 equals selectedUnit, so such a row must
			// exist before the call.
			while (slotTable[0][chestKind][11] != selectedUnit)
				chestKind++;
			cursorIndex2 = -1;
			int i = stateBuffer[(selectedUnit + 9115)] - 1;
			// Appends the unit's action codes listed between two entries at dataOffsets[144].
			// cursorIndex2 records the position of the first code that is 6 or more. Codes are
			// appended from itemCount2, while counts are written from position 0.
			for (byte b1 = byteTable[(dataOffsets[144] + i)]; b1 < byteTable[(dataOffsets[144] + i + 1)];
					b1++) {
				if (byteTable[dataOffsets[143] + b1] + 0 >= 6 && cursorIndex2 == -1)
					cursorIndex2 = (byte) (b1 - byteTable[dataOffsets[144] + i]);
				actionCodes[itemCount2] = byteTable[(dataOffsets[143] + b1)];
				itemCounts[b1
						- byteTable[dataOffsets[144] + i]] = slotTable[0][chestKind][byteTable[dataOffsets[143] + b1]];
				itemCount2++;
			}
			doorKind = 9;
		} else if (stateBuffer[(selectedUnit + 8749)] == 6) {
			// Code 29 is added at most once: when the single unit, or any member of the active
			// group, has a positive entry at offset 3636.
			if (defaultEffect > 0) {
				if (stateBuffer[(defaultEffect + 3636)] > 0) {
					actionCodes[itemCount2] = 29;
					itemCount2++;
				}
			} else if (activeGroup != -1) {
				for (byte b1 = 0; flags2[activeGroup][b1] != 0; b1++) {
					if (stateBuffer[flags2[activeGroup][b1] + 3636] > 0) {
						actionCodes[itemCount2] = 29;
						itemCount2++;
						break;
					}
				}
			}
			// For example, stats[0][3] of 37 gives 7, and results above doorKind are capped to it.
			// Codes 0 to 5 are then added for each positive entry in stats[0][5..10].
			stats[0][6] = (short) (stats[0][3] / 5);
			if (stats[0][6] > doorKind)
				stats[0][6] = (short) doorKind;
			for (byte b1 = 0; b1 < 6; b1++) {
				if (stats[0][b1 + 5] > 0) {
					actionCodes[itemCount2] = b1;
					itemCounts[itemCount2] = (byte) stats[0][b1 + 5];
					itemCount2++;
				}
			}
		} else if (stateBuffer[(selectedUnit + 8749)] == 8) {
			// Adds twice the unit's entry at offset 9115 as codes counting up from 19; for
			// example, an entry of 2 gives codes 19 to 22.
			for (; b < stateBuffer[(selectedUnit + 9115)] * 2; b++) {
				actionCodes[itemCount2] = (byte) (b + 19);
				itemCount2++;
			}
		}
	}

}
