/*
 * Draws a tile map view on a MIDP canvas, along with the overlays for units, buildings, effects
 * and the current selection. drawMap is the main pass. It first calls drawMarkers, then walks the
 * visible rows top to bottom and the columns right to left. For each cell it picks an occupant
 * from tileMap and a visibility kind from cellKind, then collects, queues or draws the matching
 * sprites, bars and range frames. Effects and build animations are drawn last. Most per-object
 * state lives in the flat stateBuffer, where a fixed base offset is added to an object id.
 * drawMarkers must run before the cell loop because it clears the once-per-frame bit at offset
 * 8871 that drawMap sets.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Kind value found in row 1 of the objects records. drawSelection skips records of this kind,
	 * and drawMarkers draws them as markers.
	 */
	private static final int KIND_ENEMY_SHIP = 3;
	/**
	 * A cell's screen position is ((col - scrollX) * 22, (row - scrollY) * 16). For example,
	 * column 5 with scrollX 2 is drawn at x 66.
	 */
	private static final int TILE_W = 22;
	private static final int TILE_H = 16;

	/**
	 * Bars and pips draw into the layer at colorSlot, while range frames and solid fills use the
	 * layer at frameMap[1].
	 */
	static final Graphics[] graphicsLayers;

	/**
	 * Read as byteTable[dataOffsets[k] + index]. Section 138 holds per-type data: footprint width
	 * at +104, height at +130, values at +156 and +520. Section 128 holds bar widths, section 141
	 * holds nine x offsets followed by nine y offsets, and section 99 holds animation frames.
	 */
	byte[] byteTable;
	short[] dataOffsets;

	int actionTarget;

	int activeEffects;

	/**
	 * Loop counters of drawMap kept as fields. drawMap can also step cellX one extra column left
	 * when it merges a cell with its left neighbour.
	 */
	int cellX;

	int animStep;

	byte currentState;
	int lastKind;

	int beaconPosition;

	byte bannerKind;

	int bannerPosition;
	int minePosition;
	int cursorPosition;
	byte boxScreenY;
	int doorPosition;

	short[] addressTable;
	byte[][] tileIds;
	short[][] spriteTable;
	/**
	 * objects[0][k][t] has 30 records. Row 0 nonzero means active, row 1 is the kind, row 4
	 * switches between two sprite variants five ids apart. Row 2 is compared with an id in
	 * drawSelection but used as a column in drawMarkers, where row 3 is the row.
	 */
	byte[][][] objects;

	int focusPosition;
	short mapWidth;
	byte[] frameMap;
	/**
	 * Per-cell occupant code. Values 1..100 index stateBuffer directly, -1..-60 are negated to
	 * index it, -114..-116 mark pulsing cells, and values accepted by isUnitSprite index it after
	 * subtracting 101.
	 */
	byte[][] tileMap;
	/**
	 * slotData[group][o] holds column [0], row [1], a value that must be non-negative [2], and a
	 * flag that must equal 1 [3] before a marker is drawn.
	 */
	byte[][][] slotData;
	short mapHeight;

	/**
	 * Forty effect slots indexed as effectSlots[row][slot]. Row 0 is the sprite id (0 means free),
	 * row 1 the frame, row 2 a packed cell offset or attachment key, row 5 the owner id and row 6
	 * the anchoring mode.
	 */
	byte[][] effectSlots;
	int blinkPhase;

	byte[] stateBuffer;
	int[] palette;

	/**
	 * Thirty build entries. Row 0 is the unit id (0 means free), row 1 counts ticks and row 2 is a
	 * mode where 3 unlocks the unit on completion.
	 */
	byte[][] costBytes;
	int animTimer;
	/**
	 * Screen-sized grid. Positive entries are passed to revealCell once and then zeroed.
	 */
	byte[][] fogMap;
	int pulse;

	byte[][] mapTiles;
	byte defaultEffect;
	byte activeSlot;

	byte[] effectBuffer2;

	boolean busy;

	byte actionTaken;
	byte baseX2;

	byte activeGroup;
	boolean flagA;

	byte scrollX;

	boolean attackFlag2;
	byte scrollY;

	boolean flagC2;

	byte colorSlot;

	byte boxWidth;
	byte boxHeight;

	boolean hasRemainder;
	boolean flagD;

	byte altIndex;

	byte currentType;

	byte actorType;

	byte hudKind6;

	BattleAi boardPanel;
	TextRenderer textRenderer;

	// 绘制当前选中对象的标签、状态图标与血条
	private void drawSelection() {
		final int BUILD_ALIAS = 101;
		final int KIND_FACTORY = 29;
		final int BUILDING = 51;
		// lastKind and beaconPosition index the anchor offsets in mapTiles[12] and [13], so
		// nothing is drawn while either is negative or while busy.
		if (!busy && lastKind >= 0 && beaconPosition >= 0) {
			if (actionTaken == 1) {
				// For any actorType other than 29, the label id is shifted by 101. For example,
				// selection 7 shows label 108.
				textRenderer.drawLabel((actorType == KIND_FACTORY) ? bannerPosition : (bannerPosition + BUILD_ALIAS),
						minePosition + mapTiles[12][lastKind] + 4,
						cursorPosition + mapTiles[13][lastKind]);
				if ((actorType == KIND_FACTORY) && (doorPosition > -1)) {
					// Only the first matching record is drawn, because of the break. Its sprite is
					// 65 + kind + 5*(1 - row4), so kind 2 gives 72 when row4 is 0 and 67 when row4
					// is 1.
					for (int i = 0; i < 30; i++) {
						if ((objects[0][2][i] == bannerPosition) && (objects[0][1][i] != KIND_ENEMY_SHIP)) {
							drawSprite(objects[0][1][i] + (5 * (1 - objects[0][4][i])) + 65,
									minePosition + mapTiles[12][beaconPosition],
									cursorPosition + mapTiles[13][beaconPosition], animTimer);
							break;
						}
					}
					if ((stateBuffer[bannerPosition + 4646] == 1) && (stateBuffer[bannerPosition + 2828] == BUILDING)
							&& (stateBuffer[bannerPosition + 1313] > 0)) {
						drawSprite(65, minePosition + mapTiles[12][beaconPosition],
								cursorPosition + mapTiles[13][beaconPosition], animTimer);
					}
					// The frame (focusPosition - (bannerPosition & 7)) % 15 offsets the cycle by
					// the low three bits of the id, so neighbouring ids animate out of step.
					if (stateBuffer[bannerPosition + 3333] > -1) {
						drawSprite(stateBuffer[bannerPosition + 3333] + 77,
								minePosition + mapTiles[12][lastKind], cursorPosition + mapTiles[13][lastKind],
								(focusPosition - (bannerPosition & 7)) % 15);
					}
					// A value below -1 is negated to give the sprite id, so -70 draws sprite 70,
					// with its frame taken from offset 3030.
					if (stateBuffer[bannerPosition + 4646] < -1) {
						drawSprite(-stateBuffer[bannerPosition + 4646],
								minePosition + mapTiles[12][beaconPosition], cursorPosition + mapTiles[13][beaconPosition],
								stateBuffer[bannerPosition + 3030]);
					}
					// Bits 4 and 8 of the flag byte at offset 7979 each add their own overlay
					// sprite.
					if ((stateBuffer[bannerPosition + 7979] & 4) == 4) {
						drawSprite(73, minePosition + mapTiles[12][lastKind], cursorPosition + mapTiles[13][lastKind],
								animTimer + bannerPosition);
					}
					if ((stateBuffer[bannerPosition + 7979] & 8) == 8) {
						drawSprite(69, minePosition + mapTiles[12][beaconPosition],
								cursorPosition + mapTiles[13][beaconPosition], animTimer);
					}
					// Only ids up to 50 get the icon and the bar.
					if (bannerPosition <= 50) {
						// bannerKind 0 always shows the icon. Kind 1 shows it only for the default
						// or alternate id, the active group, the occupant of the cursor cell
						// (scrollY + boxScreenY, scrollX + baseX2), or, when currentType is
						// nonzero, a negated cursor occupant equal to the value at 4444.
						if ((bannerKind == 0)
								|| ((bannerKind == 1)
										&& ((bannerPosition == defaultEffect)
												|| (bannerPosition == altIndex)
												|| (stateBuffer[bannerPosition + 909] == activeGroup)
												|| (bannerPosition == tileMap[scrollY + boxScreenY][scrollX + baseX2])
												|| ((currentType != 0)
														&& (-tileMap[scrollY + boxScreenY][scrollX + baseX2]
																== stateBuffer[bannerPosition + 4444]))))) {
							drawIcon(stateBuffer[bannerPosition + 2222] + 577,
									minePosition + mapTiles[12][lastKind],
									cursorPosition + mapTiles[13][lastKind]);
						}
						// The bar needs a positive current value at 1919 and the same relevance
						// tests. It also shows when current is below two thirds of the maximum at
						// 6767: with a maximum of 30, it shows for current values up to 19.
						if (!flagA && (stateBuffer[bannerPosition + 1919] > 0)
								&& ((bannerPosition == defaultEffect)
										|| (bannerPosition == altIndex)
										|| (stateBuffer[bannerPosition + 909] == activeGroup)
										|| (bannerPosition == tileMap[scrollY + boxScreenY][scrollX + baseX2])
										|| (stateBuffer[bannerPosition + 6767] / 3 * 2 > stateBuffer[bannerPosition + 1919])
										|| ((currentType != 0)
												&& (-tileMap[scrollY + boxScreenY][scrollX + baseX2]
														== stateBuffer[bannerPosition + 4444])))) {
							// Maximum divided by 20 picks both the frame icon (607 + iconX) and
							// the bar width entry. For example, a maximum of 45 gives 2.
							int iconX = stateBuffer[bannerPosition + 6767] / 20;
							int barShift = 0;
							// 任一状态值超过阈值时，在血条旁绘制状态图标并右移血条
							if ((stateBuffer[bannerPosition + 1616] >= 5) || (stateBuffer[bannerPosition + 1717] >= 5)
									|| (stateBuffer[bannerPosition + 7575] > 5)) {
								// Takes the largest of the three status values. If the one at 7575
								// wins, it is lowered by 1, matching its stricter > 5 threshold.
								// Example: 6, 3, 7 gives 6, which is icon 603.
								int statusLevel;
								if (stateBuffer[bannerPosition + 1616] > stateBuffer[bannerPosition + 1717]) {
									if (stateBuffer[bannerPosition + 1616] > stateBuffer[bannerPosition + 7575]) {
										statusLevel = stateBuffer[bannerPosition + 1616];
									} else if (stateBuffer[bannerPosition + 1717] >= stateBuffer[bannerPosition + 7575]) {
										statusLevel = stateBuffer[bannerPosition + 1717];
									} else {
										statusLevel = stateBuffer[bannerPosition + 7575] - 1;
									}
								} else if (stateBuffer[bannerPosition + 1717] >= stateBuffer[bannerPosition + 7575]) {
									statusLevel = stateBuffer[bannerPosition + 1717];
								} else {
									statusLevel = stateBuffer[bannerPosition + 7575] - 1;
								}
								drawIcon(statusLevel + 602 - 5,
										minePosition + mapTiles[12][lastKind] + 2 - iconX + 2 - 10,
										cursorPosition + mapTiles[13][lastKind]);
								// Shifts the frame and the bar 2 px right to make room for the
								// status icon.
								barShift = 2;
							}
							drawIcon(iconX + 607, minePosition + mapTiles[12][lastKind] + barShift,
									cursorPosition + mapTiles[13][lastKind]);
							// Colour index (current - 1) * 3 / max lies in 0..2. With a maximum of
							// 30, current 30 gives 2, current 11 gives 1 and current 10 gives 0.
							graphicsLayers[colorSlot]
									.setColor(palette[(stateBuffer[bannerPosition + 1919] - 1) * 3
											/ stateBuffer[bannerPosition + 6767]]);
							// Filled width is the table width scaled by current/max, drawn 2 px
							// tall and 4 px above the anchor.
							fillRect(graphicsLayers[colorSlot],
									barShift + (minePosition + mapTiles[12][lastKind] + 2 - iconX),
									cursorPosition + mapTiles[13][lastKind] - 4,
									byteTable[iconX + dataOffsets[128]] * stateBuffer[bannerPosition + 1919]
											/ stateBuffer[bannerPosition + 6767],
									2);
						}
					}
					// Sprite 41 sits 21 px above the beacon anchor and blinks with blinkPhase.
					if ((flagA || hasRemainder) && (bannerPosition == activeSlot)) {
						drawSprite(41, minePosition + mapTiles[12][beaconPosition] - 1,
								cursorPosition + mapTiles[13][beaconPosition] - 16 - 5, blinkPhase);
					}
				}
			}
		}
	}

	// 渲染特效槽中的动画
	private void updateEffects() {
		final int KIND_FACTORY = 29;
		// Reused as the owner id of each live slot, so after the loop it holds the last owner
		// visited, or -1.
		bannerPosition = -1;
		// Any exception ends the whole pass silently, leaving later slots undrawn this frame.
		try {
			for (int i = 0; i < 40; i++) {
				if (effectSlots[0][i] > 0) {
					bannerPosition = effectSlots[5][i];
					int cellX2;
					int cellY2;
					int unit;
					// Mode 1 anchors at the owner cell (offsets 0 and 101, table base 29). Mode 2
					// uses offsets 9359 and 9381, zeroes the key and uses base 108. Other modes
					// add the packed offset to the origin at 8383 and 8444, so a key of 0x23 gives
					// x + 3, y + 2.
					if (effectSlots[6][i] == 1) {
						cellX2 = (stateBuffer[bannerPosition + 0]);
						cellY2 = (stateBuffer[bannerPosition + 101]);
						unit = KIND_FACTORY;
					} else if (effectSlots[6][i] == 2) {
						cellX2 = (stateBuffer[bannerPosition + 9359]);
						cellY2 = (stateBuffer[bannerPosition + 9381]);
						effectSlots[2][i] = 0;
						unit = 108;
					} else {
						cellX2 = (stateBuffer[bannerPosition + 8383] + (effectSlots[2][i] & 0xf));
						cellY2 = (stateBuffer[bannerPosition + 8444] + ((effectSlots[2][i] >> 4) & 0xf));
						unit = KIND_FACTORY;
					}
					// 特效失效时清除该槽并结束本次遍历
					if (!inBounds(cellX2, cellY2) || (cellKind(cellX2, cellY2) != 0)) {
						effectSlots[0][i] = 0;
						i = 1000;
					} else {
						// Only mode 1 depends on the owner's value at 1919 being positive.
						boolean valid = ((stateBuffer[bannerPosition + 1919] > 0));
						if (effectSlots[6][i] != 1) {
							valid = true;
						}
						if (!valid) {
							effectSlots[0][i] = 0;
							i = 1000;
						} else {
							// Despite the names, upper is the x pixel and left is the y pixel.
							int upper = (cellX2 - scrollX) * TILE_W;
							int left = (cellY2 - scrollY) * TILE_H;
							if ((effectSlots[6][i] == 1) || (effectSlots[6][i] == 2)) {
								final int ANI = 99;
								// 计算动画帧偏移
								byte currentFrame = byteTable[stateBuffer[bannerPosition + 606]
										+ dataOffsets[ANI]
										+ (((spriteTable[3][stateBuffer[addressTable[unit]
												+ bannerPosition]
												& 255] >> 14)
												& 3) * 8)];
								short currentTable = spriteTable[2][stateBuffer[addressTable[unit]
										+ bannerPosition]
										& 255];
								byte someSize = mapTiles[4][stateBuffer[addressTable[unit]
										+ bannerPosition]
										& 255];
								// Entry index is the owner's base value plus frame * someSize plus
								// the low 12 bits of spriteTable[2][type].
								int arrayPosition = (stateBuffer[addressTable[unit + 1]
										+ bannerPosition]
										+ ((currentFrame * someSize) + (currentTable & 4095)));
								int positionTemp2 = spriteTable[4][arrayPosition];
								short positionTemp3 = spriteTable[8][spriteTable[4][arrayPosition]];
								int tempArrayPosition = 0;
								// Scans this part's attachment entries for one whose low nibble
								// equals the slot key. Setting h to the count stops the scan. With
								// no match, the last entry scanned is used, and with zero entries
								// the index stays 0.
								for (short h = 0; h < mapTiles[15][positionTemp2]; h++) {
									tempArrayPosition = (positionTemp3 + h);
									if ((mapTiles[14][tempArrayPosition] & 0xf) == effectSlots[2][i]) {
										h = mapTiles[15][positionTemp2];
									}
								}
								// Only anchored modes add the owner's pixel offset and the
								// attachment point. Other modes stay on the bare cell.
								if (effectSlots[6][i] == 1) {
									upper += stateBuffer[bannerPosition + 202]
											+ mapTiles[12][tempArrayPosition];
									left += stateBuffer[bannerPosition + 303]
											+ mapTiles[13][tempArrayPosition];
								} else if (effectSlots[6][i] == 2) {
									upper += stateBuffer[bannerPosition + 9403]
											+ mapTiles[12][tempArrayPosition];
									left += stateBuffer[bannerPosition + 9425]
											+ mapTiles[13][tempArrayPosition];
								}
							}
							// The frame advances on every call, and the slot is freed once it
							// reaches the sprite's frame count in mapTiles[9].
							drawSprite(effectSlots[0][i], upper, left, effectSlots[1][i]);
							effectSlots[1][i]++;
							if (effectSlots[1][i] >= mapTiles[9][effectSlots[0][i]]) {
								effectSlots[0][i] = 0;
							}
						}
					}
				}
			}
		} catch (Exception exception) {
		}
	}

	// 渲染放置动画，动画结束后放置对象
	private void tickBuilds() {
		for (int i = 0; i < 30; i++) {
			if (costBytes[0][i] != 0) {
				byte unit = costBytes[0][i];
				byte cellX3 = stateBuffer[unit + 8383];
				// Starts one row above the origin and loops to sizeY inclusive, so the animation
				// covers one extra row.
				int cellY3 = (stateBuffer[unit + 8444] - 1);
				byte sizeX = byteTable[104 + dataOffsets[138] + stateBuffer[unit + 8749]];
				byte sizeY = byteTable[130 + dataOffsets[138] + stateBuffer[unit + 8749]];
				// On the twentieth tick the entry is freed, the unit is placed at its real origin
				// row (cellY3 + 1) and its slot is cleared. Mode 3 also unlocks it and sets 8627
				// to 3.
				if (costBytes[1][i] >= 20) {
					costBytes[0][i] = 0;
					if (costBytes[2][i] == 3) {
						setLocked(unit, false);
						stateBuffer[unit + 8627] = 3;
					}
					placeUnit(cellX3, (cellY3 + 1), sizeX, sizeY);
					clearSlot(unit);
				} else {
					// Draws every second cell with frame (2*xx + yy) * 2 + tick - 1 so the cells
					// run out of step. For example, xx 2, yy 0, tick 5 gives frame 12.
					for (int yy = 0; yy < (sizeY + 1); yy += 2) {
						for (int xx = 0; xx < sizeX; xx += 2) {
							if (inBounds(cellX3 + xx, cellY3 + yy)) {
								drawSprite(74,
										(cellX3 + xx - scrollX) * TILE_W,
										(cellY3 + yy - scrollY) * TILE_H,
										((xx * 2) + yy) * 2 + costBytes[1][i] - 1);
							}
						}
					}
				}
				// The counter still advances on the completion tick, but the entry is already free
				// because row 0 is 0.
				costBytes[1][i]++;
			}
		}
	}

	// 清空所有特效槽
	private void clearEffects() {
		// Only the sprite ids are zeroed, which marks each slot free. The other rows keep their
		// values.
		for (byte i = 0; i < 40; i = (byte) (i + 1)) {
			effectSlots[0][i] = 0;
		}
	}

	// 逐行绘制可见地图格子、单位与覆盖层，然后绘制特效
	private void drawMap() {
		final int SHIP_W = 22;
		final int SHIP_H = 16;
		final int KIND_FACTORY = 29;
		final int FILL_CELL = 108;
		// Row y in pixels. It starts one tile above the screen because the first row drawn is
		// animStep -1.
		int upper = -SHIP_H;
		try {
			// Must come first: it clears bit 0 at 8871, which marks objects already handled in
			// this frame.
			drawMarkers();
			// Visits rows -1 through boxHeight + 2, beyond the visible box on both sides.
			for (animStep = -1; animStep < boxHeight + 3; animStep++) {
				int mapRow = (animStep + scrollY);
				if (mapRow < mapHeight) {
					for (cellX = boxWidth + 1 - 1; cellX >= -1; cellX--) {
						int mapCol = (cellX + scrollX);
						if ((mapRow >= 0) && (mapRow < mapHeight) && (mapCol >= 0) && (mapCol < mapWidth)) {
							int leftOffset = cellX * TILE_W;
							// 0 draws normally, 1 adds frame 12 and 2 adds frame 11 or a solid
							// fill. While busy without attackFlag2, every cell is treated as 0.
							byte atkRange = cellKind(mapCol, mapRow);
							if (busy && !attackFlag2) {
								atkRange = 0;
							}
							byte tileId = tileMap[mapRow][mapCol];
							int iconId = (tileIds[mapRow][mapCol] & 255);
							if (tileId != 0) {
								// Icon ids 180..231 and 243 are collected unless the cell is kind
								// 2.
								if ((atkRange < 2) && (((iconId >= 180) && (iconId <= 231)) || (iconId == 243))) {
									collect(iconId, (byte) 1);
								} else if ((atkRange < 1) && (tileId >= 1) && (tileId <= 100)
										&& ((!busy) || (currentState != 9))) {
									if (kindOf(stateBuffer[tileId + 4545]) != 2) {
										collect(stateBuffer[tileId + 4545], (byte) 1);
									}
									if ((kindOf(stateBuffer[tileId + 4545]) == 2)
											|| (stateBuffer[tileId + 2929] <= 14)) {
										// 左侧相邻格满足条件时先处理左侧格
										if ((animStep >= 0)
												&& ((cellX - 1) >= 0)
												&& (stateBuffer[9833
														+ ((61 + tileMap[mapRow][(mapCol - 1)]) * -1)] == 5)
												&& isCollectible(tileMap[mapRow][mapCol - 1])) {
											if (cellX < boxWidth) {
												fogMap[animStep][cellX] = (byte) 0;
											}
											cellX--;
											mapCol = (cellX + scrollX);
											collect(tileMap[mapRow][mapCol], (byte) 1);
										}
										if ((tileCategory(tileId) == 0)
												|| ((stateBuffer[tileId + 7979] & 2) == 0)) {
											queueSprite(tileId,
													leftOffset + stateBuffer[tileId + 202],
													upper + stateBuffer[tileId + 303],
													stateBuffer[tileId + 606],
													(byte) KIND_FACTORY);
										}
									}
								} else {
									// Negative occupants are objects whose state is read at
									// stateBuffer[-tileId + offset].
									if ((tileId <= -1) && (tileId >= -60)
											&& ((atkRange < 2) || (stateBuffer[-tileId + 9176] > 0))) {
										// Once bit 4 is set, 9176 records this cell's kind (6 for
										// 0, 5 for 1). Its low two bits then override atkRange: 6
										// & 3 = 2 forces 0, 5 & 3 = 1 forces 1.
										if ((stateBuffer[-tileId + 9176] & 4) != 0) {
											switch (atkRange) {
												case 0:
													stateBuffer[-tileId + 9176] = 6;
													break;

												case 1:
													stateBuffer[-tileId + 9176] = 5;
													break;
											}
										}
										switch (stateBuffer[-tileId + 9176] & 3) {
											case 1:
												atkRange = 1;
												break;

											case 2:
												atkRange = 0;
												break;
										}
										// Bit 0 ensures a multi-cell object is collected and its
										// bar drawn once per frame, even though it covers several
										// cells.
										if ((stateBuffer[-tileId + 8871] & 1) == 0) {
											collect(tileId, (byte) 1);
											stateBuffer[-tileId + 8871] |= 1;
											byte unitType = stateBuffer[-tileId + 8749];
											byte sizeX = byteTable[104 + dataOffsets[138] + unitType];
											byte sizeY = byteTable[130 + dataOffsets[138] + unitType];
											// On first sight, plays the effect over the footprint
											// with scoreDelta temporarily 0, then stores 4 so it
											// is not replayed.
											if ((stateBuffer[-tileId + 9176] & 4) == 0) {
												boardPanel.scoreDelta = 0;
												boardPanel.playEffect(
														stateBuffer[-tileId + 8383], stateBuffer[-tileId + 8444],
														sizeX,
														sizeY);
												boardPanel.scoreDelta = 1;
												stateBuffer[-tileId + 9176] = 4;
											}
											if ((busy) || (unitType >= 22)) {
											} else {
												if (((byteTable[156 + dataOffsets[138] + unitType] != -1)
														|| (stateBuffer[-tileId + 8627] == 1)
														|| (stateBuffer[-tileId + 8627] == 2))
														&& (stateBuffer[-tileId + 8810] == 0)
														&& (pendingFlag(tileId) == 0)) {
													// Centres sprite 40 on the footprint. For example,
													// sizeX 2 adds 11 px to the origin x.
													drawSprite(40,
															((stateBuffer[-tileId + 8383] - scrollX) * TILE_W)
																	+ sizeX * 11 - 11,
															sizeY * 8
																	+ ((stateBuffer[-tileId + 8444] - scrollY)
																			* TILE_H) - 8,
															blinkPhase);
												}
												if ((((stateBuffer[-tileId + 8505] > 0)
														&& ((tileId == tileMap[(scrollY + boxScreenY)][(scrollX
																+ baseX2)])
																|| ((stateBuffer[-tileId + 8566]
																		/ 2) > stateBuffer[-tileId + 8505])))
														|| (stateBuffer[-tileId + 8627] == 1)
														|| (stateBuffer[-tileId + 8627] == 2) || (unitType >= 12))
														&& (pendingFlag(tileId) == 0)) {
													// Maximum divided by 80 selects the frame, six icons
													// after the selection bars.
													int iconX = (stateBuffer[-tileId + 8566] / 80);
													int barX = (sizeX * 11
															+ ((stateBuffer[-tileId + 8383] - scrollX) * TILE_W)
															- 11);
													// Raises the bar 8 px per unit of the type's value
													// at +520, plus 5 px.
													int barY = (upper
															- (byteTable[unitType
																	+ dataOffsets[138] + 520] * 8) - 5);
													drawIcon(6 + iconX + 607, barX, barY);
													graphicsLayers[colorSlot]
															.setColor(
																	palette[(3
																			* (stateBuffer[-tileId + 8505] - 1))
																			/ stateBuffer[-tileId + 8566]]);
													fillRect(graphicsLayers[colorSlot],
															barX + 1,
															barY + 1,
															((stateBuffer[-tileId + 8505]
																	* byteTable[6 + iconX
																			+ dataOffsets[128]])
																	/ stateBuffer[-tileId + 8566]),
															2);
													if (tileId == tileMap[(scrollY
															+ boxScreenY)][(scrollX + baseX2)]) {
														// Two 4-bit counts: low nibble then high nibble. For
														// example, 0x21 gives 1 and 2, which is three pips.
														byte modifiers = boardPanel
																.countFor(-tileId);
														int nonPriorities = (modifiers & 0xf);
														int priorities = ((modifiers >> 4) & 0xf);
														int allPriorities = nonPriorities + priorities;
														if (allPriorities > 0) {
															// Centres the pips, 4 px each, under the middle of
															// the bar.
															int priorityX = (barX + 1
																	+ (byteTable[6 + iconX
																			+ dataOffsets[128]] / 2)
																	- (allPriorities * 4 / 2) + 1);
															int priorityY = (barY + 6);
															graphicsLayers[colorSlot].setColor(0);
															// Two overlapping black rectangles form an outline
															// with clipped corners.
															fillRect(graphicsLayers[colorSlot],
																	priorityX + 0,
																	priorityY - 1,
																	(allPriorities * 4) - 1, 4);
															fillRect(graphicsLayers[colorSlot],
																	priorityX - 1,
																	priorityY + 0,
																	(allPriorities * 4) + 1, 2);
															// The first nonPriorities pips use one colour and
															// the rest use the other.
															for (byte p = 0; p < allPriorities; p++) {
																graphicsLayers[colorSlot]
																		.setColor(
																				(p < nonPriorities)
																						? 16164864
																						: 4207389);
																fillRect(graphicsLayers[colorSlot],
																		(p * 4) + priorityX,
																		priorityY, 3, 2);
															}
														}
													}
												}
											}
										}
									} else if ((atkRange < 1) && (isUnitSprite(tileId))) {
										queueSprite((tileId - 101),
												leftOffset + stateBuffer[(tileId - 101) + 9403],
												upper + stateBuffer[(tileId - 101) + 9425],
												stateBuffer[(tileId - 101) + 9491],
												(byte) FILL_CELL);
									} else if ((atkRange < 2) && ((isCollectible(tileId)) || (kindOf(tileId) == 3))) {
										collect(tileId, (byte) 1);
									} else if ((atkRange == 0) && (tileId <= -114) && (tileId > -117)) {
										// When pulse is within mapRow + 94..100, sprite 75 plays
										// frames 0..6 (mapRow 3, pulse 97 gives frame 0).
										// Otherwise the icon shows for 5 of every 10 ticks,
										// staggered by cell.
										if ((pulse >= mapRow + 94)
												&& (pulse <= mapRow + 100)) {
											drawSprite(75, leftOffset, upper,
													(pulse - (mapRow + 100)) + 6);
										} else if (((pulse + cellX + animStep) % 10) < 5) {
											drawIcon((tileIds[mapRow][mapCol] & 255),
													leftOffset, upper);
										}
									}
								}
							}
							// Fog exists only inside the screen box, so row -1 and column -1 are
							// skipped.
							if ((cellX >= 0) && (cellX < boxWidth) && (animStep >= 0)) {
								if (fogMap[animStep][cellX] > 0) {
									revealCell(fogMap[animStep][cellX]);
									fogMap[animStep][cellX] = 0;
								}
							}
							if (atkRange == 1) {
								drawFrame(12, leftOffset - 2, upper - 4);
							} else if (atkRange == 2) {
								graphicsLayers[frameMap[1]].setColor(0);
								// Map-edge cells always get frame 11. An interior cell whose four
								// neighbours are all kind 2 is filled solid instead.
								if ((mapCol == 0)
										|| (mapCol == (mapWidth - 1))
										|| (mapRow == 0)
										|| (mapRow == (mapHeight - 1))) {
									drawFrame(11, leftOffset - 2 - 1, upper - 2);
								} else if ((cellKind(mapCol - 1, mapRow) == 2)
										&& (cellKind(mapCol + 1, mapRow) == 2)
										&& (cellKind(mapCol, mapRow - 1) == 2)
										&& (cellKind(mapCol, mapRow + 1) == 2)) {
									fillRect(graphicsLayers[frameMap[1]], leftOffset, upper, SHIP_W,
											SHIP_H);
								} else {
									drawFrame(11, leftOffset - 2 - 1, upper - 2);
								}
							}
							// Records the kind of the cursor cell for use by hudKind6.
							if ((animStep == boxScreenY) && (cellX == baseX2)) {
								hudKind6 = atkRange;
							}
						}
					}
					// Sprite 105 is drawn on the row that holds the cell in effectBuffer2.
					if (((flagC2) || (flagD))
							&& (effectBuffer2[1] - scrollY) == animStep) {
						drawSprite(105,
								(effectBuffer2[0] - scrollX) * SHIP_W,
								upper, animTimer);
					}
					upper += SHIP_H;
				}
			}
			// Effects and builds follow all rows, so they draw over the map.
			updateEffects();
			tickBuilds();
			// The fixed indicator at (218, 11) needs both counters to be zero. flagD takes
			// precedence over flagC2.
			if ((actionTarget == 0) && (activeEffects == 0)) {
				if (flagD) {
					drawSprite(30, 218, 11, animTimer);
				} else if (flagC2) {
					drawSprite(31, 218, 11, animTimer);
				}
			}
		} catch (Exception exception) {
		}
	}

	// 重置对象标记，并绘制可见范围内的区域标记
	private void drawMarkers() {
		// Ids 1..60. A positive value at 9176 is reset to 5, whose low bits force atkRange 1 until
		// drawMap records a new kind.
		for (int i = 1; i <= 60; i++) {
			stateBuffer[i + 8871] &= 254;
			if (stateBuffer[i + 9176] > 0) {
				stateBuffer[i + 9176] = 5;
			}
		}
		// Visits group 0 slots 0..4, then group 1 slots 1..4, accepting anchors within one cell
		// outside the box.
		for (int o = 0, usageMode = 0; o < 5;) {
			if ((slotData[usageMode][o][2] >= 0)
					&& (slotData[usageMode][o][3] == 1)
					&& (slotData[usageMode][o][0] >= (scrollX - 1))
					&& (slotData[usageMode][o][0] <= (scrollX + boxWidth + 1))
					&& (slotData[usageMode][o][1] >= (scrollY - 1))
					&& (slotData[usageMode][o][1] <= (scrollY + boxHeight + 1))) {
				// Nine cells around the anchor, offset by the section-141 table. Only kind 0 cells
				// get sprite 68.
				for (int h = 0; h < 9; h++) {
					if (cellKind(
							slotData[usageMode][o][0]
									+ byteTable[dataOffsets[141] + 0 + h],
							slotData[usageMode][o][1] + byteTable[dataOffsets[141] + 9
									+ h]) == 0) {
						drawSprite(68,
								(slotData[usageMode][o][0] - scrollX
										+ byteTable[dataOffsets[141] + 0 + h])
										* TILE_W,
								(slotData[usageMode][o][1] - scrollY
										+ byteTable[dataOffsets[141] + 9 + h])
										* TILE_H,
								animTimer);
					}
				}
			}
			// 第一组处理完后切换到第二组，从下标 1 继续
			if ((o == 4) && (usageMode == 0)) {
				o = 1;
				usageMode = 1;
			} else {
				o++;
			}
		}
		// Active kind-3 records on a visible kind 0 cell draw sprite 68 when row 4 is 1 and sprite
		// 73 when it is 0.
		for (int t = 0; t < 30; t++) {
			final int KIND_ENEMY = 3;
			byte tileId = objects[0][2][t];
			byte tile2No = objects[0][3][t];
			if ((objects[0][1][t] == KIND_ENEMY) && (objects[0][0][t] != 0)
					&& (tileId >= scrollX - 1)
					&& (tileId <= scrollX + boxWidth + 1)
					&& (tile2No >= scrollY - 1)
					&& (tile2No <= scrollY + boxHeight + 1)
					&& (cellKind(tileId, tile2No) == 0)) {
				drawSprite((5 * (1 - objects[0][4][t])) + 68,
						(tileId - scrollX + 0) * TILE_W,
						(tile2No - scrollY + 0) * TILE_H,
						animTimer);
			}
		}
	}

}
