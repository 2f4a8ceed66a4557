/*
 * Saves and restores game state through MIDP record stores, one store per slot, named labelText
 * followed by the slot number, and also holds canvas helpers for drawing, cell colours, selection
 * and view scrolling. Slot 0 holds a few settings; every other slot holds a whole game in one
 * record. saveRecord writes that record's fields in exactly the order loadRecord reads them, so
 * the two must change together. tileMap is not stored except for marker tiles -111..-122;
 * loadRecord rebuilds it from the entity tables in stateBuffer and scoreBytes2. Most state lives
 * in shared arrays created by allocateBuffers, and their sizes fix the record's length.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas
implements Runnable {

	/**
	 * Returns false when the store has no record or the read fails. A failed read deletes the
	 * store, so the following reload finds it empty. Its result is ignored, and rc stays false.
	 */
	private boolean loadRecord(final int num) {
		boolean rc = true;
		try {
			System.gc();
			Thread.yield();
			final RecordStore recstore =
				RecordStore.openRecordStore( this.labelText+num, true );
			// With create set to true, opening a slot that was never saved makes an empty store,
			// which is reported here as "nothing to load".
			if (recstore.getNumRecords() <= 0) {
				recstore.closeRecordStore();
				return false;
			}
			final DataInputStream recin =
				new DataInputStream(
						new ByteArrayInputStream(
								recstore.getRecord(1)
							)
					);
			try {
				if (num == 0) {
					this.cursorLimit = recin.readInt();
					this.canAdvance = recin.readBoolean();
					this.effectKind2 = recin.readByte();
					// altOptionState is not saved; it is derived from effectKind2, so 2 gives 6.
					this.altOptionState = (byte)(this.effectKind2 + 4);
					this.expected = recin.readByte();
					this.delta = recin.readByte();
					this.halfIndex = recin.readByte();
					this.auraKind2 = recin.readByte();
				} else {
					// level is read before clearTiles and clearItems run, and the arrays are
					// filled only after both have run.
					this.level = recin.readByte();
					this.clearTiles();
					this.auraKind2 = recin.readByte();
					this.lastCount = recin.readByte();
					// Only slot 2 copies lastCount into flagKind.
					if (num == 2) {
						this.flagKind = this.lastCount;
					}
					this.clearItems();
					// Each read(array) fills an array whose length was set in allocateBuffers, so
					// those lengths must match the ones used when the record was saved.
					recin.read(this.stateBuffer);
					recin.read(this.effectBuffer2);
					for (int k = 0; k < 4; k++)
						recin.read(this.flags2[k]);
					for (int i = 0; i < 26; i++) {
						this.stats[0][i] = recin.readShort();
						this.stats[1][i] = recin.readShort();
					}
					for (int k = 0; k < 3; k++)
						recin.read(this.costBytes[k]);
					for (int n4 = 0; n4 < 10; ++n4) {
						for (int n5 = 0; n5 < 12; ++n5) {
							this.slotTable[0][n4][n5] = recin.readByte();
							this.slotTable[1][n4][n5] = recin.readByte();
						}
					}
					for (int k = 0; k < 4; k++)
						recin.read(this.scoreBytes2[k]);
					for (int n6 = 0; n6 < 5; ++n6) {
						recin.read(this.objects[0][n6]);
						recin.read(this.objects[1][n6]);
						recin.read(this.slotData[0][n6]);
						recin.read(this.slotData[1][n6]);
					}
					this.bannerKind = recin.readByte();
					// One saved byte sets both fields, because saveRecord writes baseX2 once. The
					// same holds for the next three pairs.
					this.prevPosX =
					this.baseX2 = recin.readByte();
					this.hoverKind =
					this.boxScreenY = recin.readByte();
					this.scrollX =
					this.prevScrollX = recin.readByte();
					this.scrollY =
					this.prevScrollY = recin.readByte();
					this.levelIndex = recin.readByte();
					this.currentCode = recin.readByte();
					this.focusPosition = recin.readInt();
					this.flagC2 = recin.readBoolean();
					this.flagD = recin.readBoolean();
					for (int i = 0; i < 3; ++i) {
						for (int actorIndex = 0; actorIndex < 96; ++actorIndex) {
							this.animIndexes[0][i][actorIndex] = recin.readInt();
						}
					}
					recin.read(this.boardPanel.pairSlots[0]);
					recin.read(this.boardPanel.pairSlots[1]);
					recin.read(this.boardPanel.pairSlots[2]);
					recin.read(this.boardPanel.pairSlots[3]);
					recin.read(this.boardPanel.pairSlots[4]);
					recin.read(this.boardPanel.pairSlots[5]);
					this.boardPanel.phase = recin.readByte();
					this.boardPanel.flagA2 = recin.readByte();
					this.boardPanel.advanceCount = recin.readByte();
					this.boardPanel.flagB = recin.readByte();
					this.boardPanel.bestSlot = recin.readInt();
					recin.read(this.boardPanel.edgeGrid[0]);
					recin.read(this.boardPanel.edgeGrid[1]);
					recin.read(this.boardPanel.activeSlots[0]);
					recin.read(this.boardPanel.activeSlots[1]);
					recin.read(this.boardPanel.activeSlots[2]);
					recin.read(this.boardPanel.altBuf);
					this.boardPanel.delay = recin.readByte();
					this.boardPanel.attempts = recin.readByte();
					this.boardPanel.edgeByte = recin.readByte();
					this.boardPanel.bombCount = recin.readByte();
					this.boardPanel.flagA = recin.readByte();
					recin.read(this.counts);
					// Tile markers -111..-122 are stored as (x, y) pairs, each group ended by 127
					int n7 = -111;
					// Example: a -111 tile at tileMap[4][7] was saved as 7, 4, 127. Here 7 is
					// read, then 4, so tileMap[4][7] becomes -111, and 127 moves on to -112. The
					// loop ends after the terminator of the -122 group.
					while (n7 >= -122) {
						final byte b2 = recin.readByte();
						if (b2 == Byte.MAX_VALUE) {
							--n7;
						}
						else {
							final byte b3 = recin.readByte();
							this.tileMap[b3][b2] = (byte)n7;
						}
					}
					// Rows 2 and 3 of scoreBytes2 hold x and y, and a nonzero row 0 means the
					// entry is present. Values above 30 draw as -126, others as -123.
					for (int k = 0; k < 30; ++k) {
						if (this.scoreBytes2[0][k] != 0)
							this.tileMap[this.scoreBytes2[3][k]][this.scoreBytes2[2][k]] = (byte) ((this.scoreBytes2[0][k] > 30) ? -126 : -123);
					}
					// Entries 0..49 become tiles -61..-110, and only when their byte at offset
					// 9833 is at least 6.
					for (int i = 0; i < 50; ++i) {
						if (this.stateBuffer[i + 9833] >= 6) {
							this.tileMap[this.stateBuffer[i + 9783]][this.stateBuffer[i + 9733]] = (byte)(-61 - i);
						}
					}
					// Units 1..100 keep x at offset i and y at offset i+101, and each is written
					// into tileMap as its own index. When the conditions hold and the target cell
					// is empty, the cell beside it is marked Byte.MIN_VALUE. The value at i+606
					// picks that cell's x offset from the table at dataOffsets[1] and its y offset
					// eight entries further on.
					for (int i = 1; i <= 100; ++i) {
						if (this.stateBuffer[i + 1919] != 0) {
							this.stateBuffer[i + 808] = 0;
							if (this.stateBuffer[i + 4646] < 0) {
								this.tileMap[this.stateBuffer[i + 101]][this.stateBuffer[i + 0]] = (byte)i;
								if ((this.stateBuffer[i + 2929] & 0xFF) <= 7 && (this.stateBuffer[i + 1111] & 0xF) < (this.byteTable[this.dataOffsets[15] + (this.stateBuffer[i + 606] & 0x1) * 9 + this.stateBuffer[i + 1010] - this.stateBuffer[i + 7777]] + 1) / 2 && this.tileMap[this.stateBuffer[i + 101] + this.byteTable[this.dataOffsets[1] + 8 + this.stateBuffer[i + 606]]][this.stateBuffer[i + 0] + this.byteTable[this.dataOffsets[1] + this.stateBuffer[i + 606]]] == 0) {
									this.tileMap[this.stateBuffer[i + 101] + this.byteTable[this.dataOffsets[1] + 8 + this.stateBuffer[i + 606]]][this.stateBuffer[i + 0] + this.byteTable[this.dataOffsets[1] + this.stateBuffer[i + 606]]] = Byte.MIN_VALUE;
								}
							}
						}
					}
					// The 22 units with ids 101..122 use the parallel block: x at 9359+i, y at
					// 9381+i. The neighbour cell is marked the same way.
					for (int i = 0; i < 22; ++i) {
						this.stateBuffer[i + 9689] = 0;
						if (this.stateBuffer[i + 9513] != 0) {
							this.tileMap[this.stateBuffer[i + 9381]][this.stateBuffer[i + 9359]] = (byte)(i + 101);
							if ((this.stateBuffer[i + 9557] & 0xFF) <= 7 && (this.stateBuffer[i + 9623] & 0xF) < (this.byteTable[this.dataOffsets[15] + (this.stateBuffer[i + 9491] & 0x1) * 9 + this.byteTable[this.dataOffsets[179] + this.stateBuffer[i + 9535]]] + 1) / 2 && this.tileMap[this.stateBuffer[i + 9381] + this.byteTable[this.dataOffsets[1] + 8 + this.stateBuffer[i + 9491]]][this.stateBuffer[i + 9359] + this.byteTable[this.dataOffsets[1] + this.stateBuffer[i + 9491]]] == 0) {
								this.tileMap[this.stateBuffer[i + 9381] + this.byteTable[this.dataOffsets[1] + 8 + this.stateBuffer[i + 9491]]][this.stateBuffer[i + 9359] + this.byteTable[this.dataOffsets[1] + this.stateBuffer[i + 9491]]] = Byte.MIN_VALUE;
							}
						}
					}
					// Each of buildings 1..60 fills a rectangle with -i. Its height (rows) comes
					// from table entry 130+type and its width (columns) from 104+type, where the
					// type is at 8749+i.
					for (int i = 1; i <= 60; ++i) {
						if (this.stateBuffer[i + 8505] != 0) {
							for (int n8 = 0; n8 < this.byteTable[this.dataOffsets[138] + 130 + this.stateBuffer[i + 8749]]; ++n8) {
								for (int n9 = 0; n9 < this.byteTable[this.dataOffsets[138] + 104 + this.stateBuffer[i + 8749]]; ++n9) {
									this.tileMap[this.stateBuffer[i + 8444] + n8][this.stateBuffer[i + 8383] + n9] = (byte)(-i);
								}
							}
						}
					}
					this.boardPanel.resetPaths();
					this.boardPanel.clearAccumulators();
					this.boardPanel.buildOrder();
					this.recalcView();
					// After recalcView, prev and current scroll are made equal, so a fresh load
					// shows no scroll step.
					this.prevScrollX = this.scrollX;
					this.prevScrollY = this.scrollY;
				}
			} catch (Exception ex) {
				rc = false;
			}
			recin.close();
			recstore.closeRecordStore();
			if (!rc) {
				RecordStore.deleteRecordStore(labelText+num);
				loadRecord(num);
			}
		} catch (Exception ex2) {
			rc = false;
		}
		return rc;
	}

	private void drawHeader() {
		// The full-screen layer 11 is drawn only once per pending enter. Layer 17 is marked dirty
		// on every call, so it is always redrawn.
		if (this.enterPending) {
			this.enterPending = false;
			this.dirtyFlags[11] = true;
			this.drawLayer((byte)11, 0, 0);
			this.dirtyFlags[14] = true;
			this.clearDirtyFlags();
		}
		this.drawLayer((byte)14, 120, 160);
		this.dirtyFlags[17] = true;
		this.drawLayer((byte)17, 0, 320);
	}
	private void applyGroup(final byte effectvalue) {
		// activeGroup -1 means no group, so only defaultEffect gets the value. Otherwise each
		// positive id in that group's row of 50 receives it, and zeros are skipped.
		if (this.activeGroup != -1) {
			for (int n = 0; n < 50; ++n) {
				if (this.flags2[this.activeGroup][n] > 0) {
					this.applyEffect(this.flags2[this.activeGroup][n],
							                     effectvalue);
				}
			}
		}
		else {
			this.applyEffect(this.defaultEffect, effectvalue);
		}
		this.cursorIndex = 0;
	}

	/**
	 * n is the column and n2 the row, since tileMap is indexed [y][x]. colorTable has two rows, so
	 * cellState must be 0 or 1 whenever it is not 2.
	 */
	private void updateCellColor(final int n, final int n2) {
		this.cellColor = -1;
		final byte cellState = this.cellState(n, n2);
		if (cellState != 2) {
			if (this.tileMap[n2][n] > 0) {
				// A kind-1 unit with bit 0x2 set at offset 7979 gets no unit colour and falls
				// through to the terrain colour.
				this.cellColor = ((cellKind(this.tileMap[n2][n]) == 1 && (this.stateBuffer[this.tileMap[n2][n] + 7979] 
																		 & 0x2) != 0)
						? -1
						: this.colorTable[cellState][cellKind(this.tileMap[n2][n]) + 6]);
			}
			else if (this.tileMap[n2][n] < 0) {
				this.cellColor = this.colorTable[cellState][auraKind(this.tileMap[n2][n]) + 9];
			}
			// This fallback also catches empty tiles and the -1 entries in colorTable. For
			// example, a kind-1 unit in state 1 reads column 7, which is -1, so it shows its
			// terrain colour from the table at dataOffsets[194].
			if (this.cellColor == -1) {
				this.cellColor = this.colorTable[cellState][this.byteTable[this.dataOffsets[194] + (this.tileIds[n2][n] & 0xFF)]];
			}
		}
		else {
			this.cellColor = 6049325;
		}
	}

	/**
	 * n3 is the unit index into stateBuffer's per-unit blocks, and n and n2 are stored truncated
	 * to bytes. The last step clears only bit 0x40 (-65 is ~0x40) at offset 7979 and keeps the
	 * other bits.
	 */
	private void setUnitState(final int n, final int n2, final int n3) {
		this.stateBuffer[n3 + 2828] = 69;
		this.stateBuffer[n3 + 3131] = (byte)n;
		this.stateBuffer[n3 + 3232] = (byte)n2;
		this.stateBuffer[n3 + 6161] = 2;
		this.stateBuffer[n3 + 4747] = 0;
		final byte[] stateBuffer = this.stateBuffer;
		final int n4 = n3 + 7979;
		stateBuffer[n4] &= (byte)-65;
	}

	private boolean saveRecord(final int num) {
		boolean rc = true;
		RecordStore recstore = null;
		ByteArrayOutputStream recout = null;
		DataOutputStream recstream = null;
		try {
			// The old store is deleted first, so the new store holds a single record, which
			// loadRecord reads as record 1.
			RecordStore.deleteRecordStore(labelText+num);
			recstore =
				RecordStore.openRecordStore(labelText+num, true);
			recout = new ByteArrayOutputStream();
			recstream = new DataOutputStream(recout);
			if (num == 0) {
				recstream.writeInt(this.cursorLimit);
				recstream.writeBoolean(this.canAdvance);
				recstream.writeByte(this.effectKind2);
				recstream.writeByte(this.expected);
				recstream.writeByte(this.delta);
				recstream.writeByte(this.halfIndex);
				recstream.writeByte(this.auraKind2);
			}
			else {
			    // For slot 2 canAdvance is set, and for slot 1 delta is taken from the table at
			    // dataOffsets[248] by level. Neither field is written in this branch.
			    if (num == 2) {
			    	canAdvance = true;
			    } else if (num == 1) {
			    	this.delta  = byteTable[dataOffsets[248] + this.level];
			    }
				recstream.writeByte(this.level);
				recstream.writeByte(this.auraKind2);
				recstream.writeByte(this.lastCount);
				recstream.write(this.stateBuffer);
				recstream.write(this.effectBuffer2);
				for (int k = 0; k < 4; k++)
					recstream.write(this.flags2[k]);
				for (int i = 0; i < 26; i++) {
					recstream.writeShort(this.stats[0][i]);
					recstream.writeShort(this.stats[1][i]);
				}
				for (int k = 0; k < 3; k++)
					recstream.write(this.costBytes[k]);
				for (int n4 = 0; n4 < 10; ++n4) {
					for (int n5 = 0; n5 < 12; ++n5) {
						recstream.writeByte(this.slotTable[0][n4][n5]);
						recstream.writeByte(this.slotTable[1][n4][n5]);
					}
				}
				for (int k = 0; k < 4; k++)
					recstream.write(this.scoreBytes2[k]);
				for (int n6 = 0; n6 < 5; ++n6) {
					recstream.write(this.objects[0][n6]);
					recstream.write(this.objects[1][n6]);
					recstream.write(this.slotData[0][n6]);
					recstream.write(this.slotData[1][n6]);
				}
				recstream.writeByte(this.bannerKind);
				// Written once here; loadRecord copies the byte into both baseX2 and prevPosX, and
				// does the same for the next three values.
				recstream.writeByte(this.baseX2);
				recstream.writeByte(this.boxScreenY);
				recstream.writeByte(this.scrollX);
				recstream.writeByte(this.scrollY);
				recstream.writeByte(this.levelIndex);
				recstream.writeByte(this.currentCode);
				recstream.writeInt(this.focusPosition);
				recstream.writeBoolean(this.flagC2);
				recstream.writeBoolean(this.flagD);
				for (int i = 0; i < 3; ++i) {
					for (int actorIndex = 0; actorIndex < 96; ++actorIndex) {
						recstream.writeInt(this.animIndexes[0][i][actorIndex]);
					}
				}
				recstream.write(this.boardPanel.pairSlots[0]);
				recstream.write(this.boardPanel.pairSlots[1]);
				recstream.write(this.boardPanel.pairSlots[2]);
				recstream.write(this.boardPanel.pairSlots[3]);
				recstream.write(this.boardPanel.pairSlots[4]);
				recstream.write(this.boardPanel.pairSlots[5]);
				recstream.writeByte(this.boardPanel.phase);
				recstream.writeByte(this.boardPanel.flagA2);
				recstream.writeByte(this.boardPanel.advanceCount);
				recstream.writeByte(this.boardPanel.flagB);
				recstream.writeInt(this.boardPanel.bestSlot);
				recstream.write(this.boardPanel.edgeGrid[0]);
				recstream.write(this.boardPanel.edgeGrid[1]);
				recstream.write(this.boardPanel.activeSlots[0]);
				recstream.write(this.boardPanel.activeSlots[1]);
				recstream.write(this.boardPanel.activeSlots[2]);
				recstream.write(this.boardPanel.altBuf);
				recstream.writeByte(this.boardPanel.delay);
				recstream.writeByte(this.boardPanel.attempts);
				recstream.writeByte(this.boardPanel.edgeByte);
				recstream.writeByte(this.boardPanel.bombCount);
				recstream.writeByte(this.boardPanel.flagA);
				recstream.write(this.counts);
				// Tile markers -111..-122 as (x, y) pairs, each group ended by 127
				for (int n = -111; n >= -122; --n) {
					for (int j = 0; j < this.mapWidth; j++) {
						for (int m = 0; m < this.mapHeight; m++) {
							if (this.tileMap[m][j] == n) {
								recstream.writeByte(j);
								recstream.writeByte(m);
							}
						}
					}
					recstream.writeByte(127);
				}
			}
			byte[] array = recout.toByteArray();
			recstore.addRecord(array, 0, recout.size());
		}
		catch (Exception ex3) {
			rc = false;
		}
		// Closing errors are ignored; rc reflects only whether the record was written.
		try 	{
			if (recstore != null) {
				recstore.closeRecordStore();
			}
			if (recout != null) {
				recout.close();
			}
			if (recstream != null) {
				recstream.close();
			}
		}
		catch (Exception ex2) {
		}
		return rc;
	}

	private void initGame() {
		// boardPanel must exist before allocateBuffers and loadRecord, which fill its arrays.
		this.boardPanel = new BattleAi();
		System.gc();
		Thread.yield();
		new CanvasWorker(this);
		// screenId is set to 98 before enterScreen(0), and initialized becomes true only after the
		// canvas is made current.
		screenId = 98;
		this.enterScreen(0);
		this.midlet.display.setCurrent(this);
		this.initialized = true;
	}

	private void selectBuilding(final byte building) {
		// A building whose type byte is 3 can be selected only when it matches the one recorded at
		// offset 4444 for stats[0][17]. Otherwise dialog 4 opens with an emptied message queue.
		if (this.stateBuffer[building + 8749] == 3 && this.stateBuffer[this.stats[0][17] + 4444] != building) {
			this.messageCount = 0;
			this.pendingMessages[0] = 0;
			this.showDialog(4);
		}
		else {
			this.setSoftKeys(true, false, true, false);
			this.selectedBuilding = building;
			this.selectionMode = 2;
			this.defaultEffect = 0;
			this.refreshMenu();
		}
	}

	// Scrolls the view onto a unit (1..122), a building (negative) or, for -100, by the view center
	private void centerOn(final int target, final int offsetY) {
		// The previous scroll is saved even when target 0 returns early without any recalculation.
		this.prevScrollX = this.scrollX;
		this.prevScrollY = this.scrollY;
		if (target > 100) {
			this.scrollX = (byte)(this.stateBuffer[target + 9359 - 101] - this.viewCenterX);
			this.scrollY = (byte)(this.stateBuffer[target + 9381 - 101] - this.viewCenterY + offsetY);
		}
		else if (target > 0) {
			this.scrollX = (byte)(this.stateBuffer[target + 0] - this.viewCenterX);
			this.scrollY = (byte)(this.stateBuffer[target + 101] - this.viewCenterY + offsetY);
		}
		else if (target == -100) {
			// This moves the view relative to its current position: scrollX drops by viewCenterX,
			// and scrollY becomes scrollY - viewCenterY + offsetY.
			this.scrollX -= this.viewCenterX;
			this.scrollY -= this.viewCenterY - offsetY;
		}
		else {
			if (target >= 0) {
				return;
			}
			// A building is centred on its midpoint. For example, at x 10 with width 4, scrollX =
			// 10 + 2 - viewCenterX. The byte casts wrap large values.
			this.scrollX = (byte)(this.stateBuffer[-target + 8383] + (this.byteTable[this.dataOffsets[138] + 104 + this.stateBuffer[-target + 8749]] >> 1) - this.viewCenterX);
			this.scrollY = (byte)(this.stateBuffer[-target + 8444] + (this.byteTable[this.dataOffsets[138] + 130 + this.stateBuffer[-target + 8749]] >> 1) - this.viewCenterY
					+ offsetY);
		}
		this.recalcView();
		this.viewMoved = true;
	}

	private void allocateBuffers() {
		System.gc();
		Thread.yield();
		// viewRows and viewCols must be set before this call; the extra 3 rows pad both view-sized
		// maps.
		this.scratchMapA = new byte[this.viewRows + 3][this.viewCols];
		this.pathBufferA = new byte[13][101];
		this.pathBufferB = new byte[13][101];
		// Only the first of the two planes is saved and loaded.
		this.animIndexes = new int[2][3][96];
		this.visitedMap = new boolean[this.viewRows + 3][this.viewCols];
		System.gc();
		Thread.yield();
		// Five group rows of 50 ids, of which saveRecord and loadRecord persist the first four.
		this.flags2 = new byte[5][50];
		this.stats = new short[2][26];
		this.listTable = new byte[7][40];
		this.barColors = new int[]{14680064, 14999808, 55808, 55808};
		this.menuItems = new byte[12];
		this.costBytes = new byte[3][30];
		this.slotTable = new byte[2][10][12];
		this.scoreBytes2 = new byte[4][30];
		this.objects = new byte[2][5][30];
		this.slotData = new byte[2][5][5];
		System.gc();
		Thread.yield();
		// The columns are indexed by cell kind + 6 and aura kind + 9 in updateCellColor, and the
		// -1 entries send it to the terrain colour.
		this.colorTable = new int[][]{{7250486, 11637795, 2652080, 2454300, 3881776, 4605510, 16766976, 14352640, 10966528,
				16750080, 7406848, -1},
				{5276696, 8810262, 678290, 480512, 1907986, 2631720, 16766976, -1, -1, 16750080, 5439488, -1}};
		this.unitFlags = new byte[107];
		this.unitValues = new short[107];
		this.pendingMessages = new byte[50];
		this.eventLog = new byte[100];
		System.gc();
		Thread.yield();
		this.boardPanel.unitPaths = new byte[2][101][80];
		this.boardPanel.squadSlots = new byte[2][22][5];
		this.boardPanel.groupGrid = new byte[5][6][6];
		this.boardPanel.groupMembers = new byte[5][50];
		this.boardPanel.sideFlags = new byte[2];
		this.boardPanel.priorities = new byte[6];
		this.boardPanel.targetsX = new byte[3];
		this.boardPanel.targetsY = new byte[3];
		this.boardPanel.routeSteps = new byte[3][2][96];
		this.boardPanel.targetKinds = new byte[3];
		this.boardPanel.buildQueue = new byte[2][3][10];
		this.boardPanel.queueCounts = new byte[10];
		this.boardPanel.pairSlots = new byte[6][10];
		this.boardPanel.targetActive = new boolean[3];
		this.boardPanel.unitOrders = new byte[2][50];
		this.boardPanel.resourceGoals = new short[6];
		this.boardPanel.scratch = new byte[8];
		this.boardPanel.zoneTable = new byte[4][8];
		this.boardPanel.edgeGrid = new byte[2][10];
		this.boardPanel.activeSlots = new byte[3][20];
		this.boardPanel.altBuf = new byte[50];
		this.boardPanel.zoneCounts = new byte[4];
		this.counters = new int[6];
		// Key codes of the digits 8, 7, 3, 9, 1
		this.cheatCode = new int[]{56, 55, 51, 57, 49};
		this.counts = new byte[3];
	}

	private void loadLevel(final byte level) {
		try {
			// Any exception in these steps is swallowed, leaving whatever state the steps had
			// reached.
			this.level = level;
			this.clearTiles();
			this.clearItems();
			this.prepareLevel();
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Static, so it is shared by every GameCanvas instance.
	 */
	static byte screenId;
	tribes midlet;
	byte[] byteTable;
	short[] dataOffsets;
	byte[][] flags2;
	short[][] stats;
	boolean[][] visitedMap;
	byte[][][] slotTable;
	int[][][] animIndexes;
	int cellColor;
	byte currentCode;
	byte bannerKind;
	byte messageCount;
	byte boxScreenY;
	byte flagKind;
	/**
	 * Used as the prefix of the record store names; slot n is stored as labelText + n.
	 */
	String labelText;
	boolean viewMoved;
	boolean[] dirtyFlags;
	byte[][] tileIds;
	int[][] colorTable;
	byte[][][] objects;
	byte hoverKind;
	byte halfIndex;
	int focusPosition;
	short mapWidth;
	/**
	 * Indexed [y][x]. Positive values are unit ids 1..122, and -1..-60 are buildings. -61..-110
	 * are table entries, -111..-122 are saved markers, and -123, -126 and Byte.MIN_VALUE are other
	 * marks.
	 */
	byte[][] tileMap;
	byte[][][] slotData;
	byte lastCount;
	short mapHeight;
	short[] unitValues;
	byte[][] listTable;
	/**
	 * A flat store of per-entity fields at fixed offsets, for example unit x at i and y at i+101.
	 * It is saved whole.
	 */
	byte[] stateBuffer;
	int[] barColors;
	byte[][] costBytes;
	byte viewCenterX;
	byte[] menuItems;
	byte[][] scoreBytes2;
	byte[][] scratchMapA;
	byte levelIndex;
	byte[][] pathBufferA;
	int[] counters;
	byte[][] pathBufferB;
	int[] cheatCode;
	byte defaultEffect;
	byte[] unitFlags;
	byte viewCenterY;
	/**
	 * Starts at 1 until slot 0 is loaded.
	 */
	int cursorLimit = 1;
	int cursorIndex;
	byte auraKind2;
	byte level;
	int selectedBuilding;
	byte[] effectBuffer2;
	byte effectKind2;
	byte[] pendingMessages;
	byte expected;
	byte[] eventLog;
	byte delta;
	byte[] counts;
	byte selectionMode;
	byte baseX2;
	boolean initialized;
	byte prevPosX;
	byte activeGroup;
	boolean enterPending;
	byte scrollX;
	byte prevScrollX;
	byte scrollY;
	byte prevScrollY;
	boolean flagC2;
	boolean flagD;
	byte viewCols;
	byte viewRows;
	byte altOptionState;
	boolean canAdvance;
	BattleAi boardPanel;

}
