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
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The constructor only sets default values and full-screen mode, so every table array stays null
 * until something assigns it.
 */
public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Index into graphicsLayers; drawMinimapStrip copies it into colorSlot before drawing the main
    * sprite.
    *
    * Index into graphicsLayers used for direct drawing in drawAnimatedMenu and in state 32.
    *
    * Index into graphicsLayers that raiseDifficulty draws its bars through.
    */
   static byte activeLayer;
   static byte musicIndex;
   /**
    * A key code equal to this value, its negation or '#' (35) sets rightSoftKey.
    */
   static int hashKeyCode;
   static short[] shortBufferA;
   static byte savedSlot;
   static short[] shortBufferB;
   static byte lastMusicIndex;
   /**
    * Static confirm/cancel request flag; handleListKeys, runFrame and checkCancel clear it when they
    * act on a pending confirm.
    */
   static boolean leftSoftKey;
   /**
    * handleMapKeys tests cancel before confirm, so when both are set, confirm waits for a later
    * call.
    *
    * Static one-shot flag: handleListKeys and runFrame clear it before acting on it, so each set
    * triggers only one cancelAction or advanceScreen.
    */
   static boolean rightSoftKey;
   static byte[] byteBuffer;
   /**
    * A key code equal to this value, its negation or '*' (42) sets leftSoftKey.
    */
   static int pendingKey = -6;
   /**
    * Four shared layer contexts; activeLayer and colorSlot pick which one a draw goes to, so both
    * must stay in the range 0 to 3.
    *
    * Indexed by the same small layer numbers as layerImages; drawMapLayer copies between the two
    * using frameMap.
    *
    * Bars and pips draw into the layer at colorSlot, while range frames and solid fills use the
    * layer at frameMap[1].
    *
    * Drawing layers, selected by frameMap entries, activeLayer or colorSlot; drawing methods
    * always reach a layer through one of those indexes.
    *
    * Drawing targets; drawSprite and drawCursor always pick one by colorSlot.
    */
   static final Graphics[] graphicsLayers;
   /**
    * Images drawn by paint, indexed by activeLayer, by frameMap entries or by 3.
    */
   static final Image[] layerImages;
   static int maxListRows;
   /**
    * Multiplied by the number of visible rows in loadActions to get the list height in pixels.
    *
    * drawList uses this as the horizontal spacing between list entries.
    */
   static int listItemSpacing;
   /**
    * Static, so it is shared by every GameCanvas instance.
    *
    * Shared by every instance because it is static; raiseDifficulty caps it at 98.
    */
   static byte loadProgress;
   /**
    * Width of the visible map window, measured in the same cells as mapWidth; mode 14 uses it to
    * decide whether the view can scroll forward.
    */
   static byte cellWidth;
   /**
    * Height of the visible map window, compared with mapHeight in mode 14 to lock downward
    * scrolling.
    *
    * drawMinimapStrip fills a bar 4 * barLevel pixels tall when scrolling horizontally.
    */
   static byte barLevel;
   /**
    * Owning application object; quitGame calls notifyDestroyed on it.
    */
   tribes app;
   short offsetX;
   /**
    * Together with inputReady, gates whether pressed keys are passed to handleCheatKey.
    */
   boolean keyHandlingEnabled = true;
   /**
    * Flat table read as byteTable[dataOffsets[n] + i], where dataOffsets[n] is the start of
    * sub-table n.
    *
    * Read as byteTable[dataOffsets[k] + index]. Section 138 holds per-type data: footprint width
    * at +104, height at +130, values at +156 and +520. Section 128 holds bar widths, section 141
    * holds nine x offsets followed by nine y offsets, and section 99 holds animation frames.
    *
    * One flat table; each sub-table starts at byteTable[dataOffsets[k]] and is read with a fixed
    * stride per row.
    *
    * Always read as byteTable[dataOffsets[k] + index], so each dataOffsets entry marks the start
    * of one sub-table.
    */
   byte[] byteTable;
   int[] intTable;
   short[] dataOffsets;
   /**
    * flags[2], [5] and [6] choose the action source in loadActions; flags[4] keeps scrollY at 1
    * or more in moveCursor.
    */
   boolean[] flags;
   /**
    * Rows 2, 3 and 4 each hold up to 50 unit ids for one selection group, and 0 marks an empty
    * slot. Row 0 is a scratch copy used by moveSelectionToGroup.
    *
    * Indexed by activeGroup; each row is a member list that ends at its first entry that is not
    * positive.
    */
   byte[][] groupUnits;
   /**
    * Rows 0 to 2 hold two coordinates and a kind for each of the four drifting sprites drawn in
    * drawAnimatedMenu.
    */
   int[][] particleData;
   Image[][] images;
   /**
    * Per-side counters, indexed [side][counter]; creation and removal increment fixed columns
    * such as 11, 12, 13, 14, 16, 19, 20 and 22.
    */
   short[][] stats;
   /**
    * Indexed [screen row][screen column]; drawTileRect redraws a cell and clears its entry only
    * while dirtyOnly is set.
    */
   boolean[][] dirtyCells;
   byte[][][] slotTable;
   /**
    * Two bit-mask layers read by tileState as [layer][x >> 5][y], bit x mod 32.
    */
   int[][][] animIndexes;
   int spriteBase;
   int spriteIndex;
   int count;
   int currentMode;
   int cursor;
   int drawOffsetX;
   int drawX;
   int drawY;
   int baseX;
   int entryX;
   int entryY;
   int areaY;
   int areaColumns;
   int areaRows;
   int cellColor;
   int comboCount;
   int entityAttack;
   int blockedFlag;
   int entitySpeed;
   int entityRange;
   int entityCooldown;
   /**
    * First visible list row; entityCooldown is used as the number of visible rows when scrolling.
    */
   int scrollOffset;
   int entityScore;
   int entityCount;
   byte attackFlag;
   int pendingState;
   boolean running;
   byte buttonIndex;
   int itemCount;
   boolean itemSelected;
   byte markerRow;
   /**
    * Half the squared pixel distance to altIndex; findNearestTile resets it to 1000 when no
    * candidate qualifies.
    */
   int bestDistance;
   boolean gameOver;
   byte actionType;
   int actionTarget;
   boolean resumePending;
   byte costType;
   int activeEffects;
   boolean codeMatched;
   /**
    * One-cell scroll direction for the next drawMapLayer call: +1 redraws the last column, -1 the
    * first; if both axes are nonzero the layer is fully redrawn.
    */
   int dirX;
   boolean cheatUnlockLevels;
   int dirY;
   boolean cheatInvincible;
   /**
    * cellX and cellY are the cell drawTileRect is drawing, and the start/end fields are its
    * inclusive bounds in screen cells.
    *
    * Loop counters of drawMap kept as fields. drawMap can also step cellX one extra column left
    * when it merges a cell with its left neighbour.
    */
   int cellX;
   byte currentCode;
   int cellY;
   byte hudKind;
   int startCellX;
   byte lockKind;
   int startCellY;
   byte portraitSlot;
   int endCellX;
   byte fillValue;
   int endCellY;
   byte actionCode;
   int attackState;
   byte currentState;
   int lastKind;
   byte actionKind;
   int beaconPosition;
   /**
    * Cycles 0, 1, 2 in executeAction; addUnitActions lists it as code 23 + bannerKind, so that
    * entry is always 23 to 25.
    */
   byte bannerKind;
   int bannerPosition;
   /**
    * Number of filled entries in actionCodes; every builder appends at this index and then
    * increments it.
    */
   byte actionCodeCount;
   int minePosition;
   byte cursorIndex;
   int cursorPosition;
   byte cursorRow;
   byte doorKind;
   int doorPosition;
   byte chestKind;
   int chestPosition;
   byte cursorIndex2;
   int code;
   byte lampKind;
   int lampPosition;
   byte gateKind;
   int frameOffset;
   int panelHeight;
   byte moveState;
   int gameState;
   int actorIndex;
   byte flagKind;
   /**
    * Used as the prefix of the record store names; slot n is stored as labelText + n.
    */
   String labelText;
   short labelWidth;
   boolean alive;
   byte[] bytesTable;
   int[] columnHeights;
   short[] addressTable;
   boolean redrawNeeded;
   boolean[] dirtyFlags;
   /**
    * Indexed [map row][map column] and read as unsigned; values below 175 are plain tile
    * graphics.
    */
   byte[][] tileIds;
   int[][] colorTable;
   /**
    * Paired with animFrames by slot index: a slot holds 1 when it changed and must be redrawn, 0
    * when unchanged, and -1 when it is skipped.
    *
    * Row 0 holds the first entry of each sprite group. Row 1 packs an entry: the low 12 bits are
    * a sprite id, bits 12-13 give a 128-pixel vertical page and bits 14-15 a 128-pixel horizontal
    * page.
    */
   short[][] spriteTable;
   /**
    * objects[0][k][t] has 30 records. Row 0 nonzero means active, row 1 is the kind, row 4
    * switches between two sprite variants five ids apart. Row 2 is compared with an id in
    * drawActorOverlays but used as a column in drawMarkers, where row 3 is the row.
    *
    * Order slots as objects[0][field][slot]; a slot is free while objects[0][0][slot] is 0.
    */
   byte[][][] objects;
   int heightOffset;
   int hudHeight;
   int clipX;
   int clipY;
   int clipW;
   byte prevPosY;
   int clipH;
   byte halfIndex;
   int focusPosition;
   short mapWidth;
   boolean fastMode;
   byte[] frameMap;
   int[] layoutY;
   short[] spriteShorts;
   boolean[] savedKeys;
   /**
    * Indexed [y][x]. Positive values are unit ids 1..122, and -1..-60 are buildings. -61..-110
    * are table entries, -111..-122 are saved markers, and -123, -126 and Byte.MIN_VALUE are other
    * marks.
    *
    * Per-cell object codes: 1..50 and 51 and up are selectable objects, -123..-1 are drawn as
    * tiles, and -116..-114 are cleared by the sweep in updateTimers.
    *
    * Per-cell occupant code. Values 1..100 index stateBuffer directly, -1..-60 are negated to
    * index it, -114..-116 mark pulsing cells, and values accepted by isLetterCode index it after
    * subtracting 101.
    *
    * Per-cell value: unit ids 1 to 50, or negative markers from -124 to -127 written while a
    * level loads.
    *
    * Indexed [y][x]. createUnit stores the positive unit slot, spawnUnit fills an object
    * footprint with the negated slot, and some other negative values mark special cells.
    *
    * Cell occupants by [row][col]: a unit index, 101 + slot for objects, -61 - slot for entries,
    * or 0 when empty.
    */
   byte[][] tileMap;
   int selStartX;
   /**
    * slotData[group][o] holds column [0], row [1], a value that must be non-negative [2], and a
    * flag that must equal 1 [3] before a marker is drawn.
    */
   byte[][][] slotData;
   byte lastCount;
   int idleTimer;
   short mapHeight;
   boolean mapLoaded;
   byte[] layoutOffsets;
   int[] hudOffsets;
   /**
    * Cache of the values last shown on screen; each update compares new values against it, so an
    * entry that differs here is what triggers a redraw.
    *
    * Last value shown in each HUD slot; compared with fresh values so that only changed slots are
    * marked.
    */
   short[] animFrames;
   boolean[] flagsBuffer;
   /**
    * Forty effect slots indexed as effectSlots[row][slot]. Row 0 is the sprite id (0 means free),
    * row 1 the frame, row 2 a packed cell offset or attachment key, row 5 the owner id and row 6
    * the anchoring mode.
    *
    * Effect slots in 40 columns, with one row per field; a kind of 0 in row 0 marks a free slot.
    */
   byte[][] effectSlots;
   boolean cellsDirty;
   byte mode;
   int blinkPhase;
   short currentX;
   boolean keyUp;
   /**
    * A flat store of per-entity fields at fixed offsets, for example unit x at i and y at i+101.
    * It is saved whole.
    *
    * Per-entity records: field f of entity e is at f + e, so offsets such as 2828 or 6868 select
    * a field and the added index selects the entity.
    *
    * Flat byte store; a field of a slot is read as stateBuffer[slot + base], e.g. 3131 and 3232
    * hold a slot's map x and y.
    *
    * Flat per-unit table: field k of unit u is read at stateBuffer[u + k], so every offset used
    * below names one field for all units.
    *
    * Flat per-slot attribute store. Unit attributes sit in blocks 101 apart (0, 101, 202 and so
    * on) indexed by unit slot, and object attributes sit in blocks 61 apart starting at 8383,
    * indexed by object slot.
    *
    * Flat game state: each field occupies a region that starts at a fixed base and is indexed by
    * slot, for example unit i's column at i and its row at i + 101.
    */
   byte[] stateBuffer;
   int[] palette;
   /**
    * Thirty build entries. Row 0 is the unit id (0 means free), row 1 counts ticks and row 2 is a
    * mode where 3 unlocks the unit on completion.
    */
   byte[][] costBytes;
   int animTimer;
   short costShort;
   boolean keyDown;
   byte cursorOffX;
   /**
    * Indexed by the selected unit's field 8749; addDefaultActions reads it only after checking
    * that field is below 12.
    */
   byte[] maxCounts;
   int[] loadBarColors;
   byte[][] scoreBytes2;
   int frameCounter;
   boolean keyLeft;
   byte[] scoreBuffer;
   /**
    * Ages of the queued messages, parallel to messageCodes and the rows of dashBytes.
    */
   int[] messageAges;
   /**
    * Screen-sized grid. Positive entries are passed to revealCell once and then zeroed.
    */
   byte[][] fogMap;
   byte levelIndex;
   int pulse;
   int selStartY;
   boolean keyRight;
   byte[] movedFlags;
   int[] tileIndexMap;
   byte[][] pathBufferA;
   byte actionState;
   int frameDelay;
   boolean armorFlag;
   byte[] actedFlags;
   int[] enteredCode;
   byte[][] pathBufferB;
   boolean bottomDirty;
   byte ageCounter;
   /**
    * frameSkip divides animTimer before frame selection in drawLayoutEntry, so it must never be zero.
    *
    * Frame delay in normal mode; frameSkip is frameRate / frameDelay, so 120/120 = 1 normally and
    * 120/50 = 2 in fast mode.
    */
   int frameRate = 120;
   boolean endFlag;
   /**
    * Eight-entry scratch array that buildQueue clears, fills by position and then compacts into
    * actionCodes.
    */
   byte[] candidateList;
   int[] cheatCode;
   /**
    * Row 0 holds group lengths and rows 1 and 2 hold x and y offsets. Row 3 packs a kind in bits
    * 6-7 and a sub code in bits 0-2, and rows 23 and 24 hold widths and heights by sprite id.
    *
    * Per-sprite columns: row 20 holds the type in its low 5 bits, row 21 the source x in its low
    * 7 bits, rows 22 to 24 y, width and height, and row 17 the RGB palette triplets.
    */
   byte[][] mapTiles;
   /**
    * Single selected unit used when activeGroup is -1; moveSelectionToGroup treats it as the only
    * member.
    *
    * Unit held during unit picking (pickingUnit); 0 means none, which addItemAction and cancelAction test
    * for.
    */
   byte defaultEffect;
   int frameSkip = 1;
   boolean resetRequested;
   /**
    * Per-element flags, where 1 means the matching display element must be redrawn.
    * updateStateFlags also stores state values here briefly before turning them into flags.
    */
   byte[] actionFlags;
   byte cursorOffY;
   byte[][] dashBytes;
   byte activeSlot;
   /**
    * Starts at 1 until slot 0 is loaded.
    */
   int cursorLimit = 1;
   byte[] barX;
   byte animPhase;
   int gameAction;
   byte[] barY;
   byte orderSlot;
   int attackCooldown;
   boolean warmingUp;
   int selWidth;
   byte[] auraBuffer;
   byte auraKind;
   int warmupTicks;
   boolean auraFlag;
   byte[] barWidths;
   byte tutorialFlags;
   int updateCount;
   boolean deferredRelease;
   /**
    * Entity indexes for the current scene, copied in by loadScene and zeroed by advanceTurn; a 0
    * entry is treated as empty.
    */
   byte[] effectBuffer;
   byte level;
   boolean dirtyOnly;
   int selectedUnit;
   boolean blink;
   byte[] flagCell;
   byte campaignProgress;
   int currentUnit;
   boolean targetValid;
   /**
    * Entries of the current menu: a negative entry n stands for unit slot -n, other values are
    * command codes dispatched in executeAction.
    */
   byte[] actionCodes;
   byte expected;
   int commandCode;
   /**
    * While set, creation and removal skip the stats counters and the messages they would log.
    */
   boolean busy;
   byte pressTicks;
   byte[] itemCounts;
   byte delta;
   int cursorOffsetX;
   boolean buttonDown;
   byte[] counts;
   byte delayTimer;
   int cursorOffsetY;
   boolean cursorActive;
   /**
    * Message codes of the ten-entry queue; 0 marks a free entry, and entry 0 is the message
    * currently shown.
    */
   byte[] messageCodes;
   byte actionTaken;
   int selHeight;
   /**
    * -1 means no message is waiting; updateHudStatus stores a positive HUD value here.
    *
    * -1 means no slot; drawEntities resets questCounter whenever this differs from lastSlot.
    *
    * Starts at -1. enterState sets it to 64 or 69.
    *
    * Starts at -1; checkCancel restores it from savedShownTextId when it leaves screen 27.
    *
    * Starts at -1, which matches no branch in handleEvent, so nothing is dispatched until a
    * transition sets a code.
    */
   int shownTextId = -1;
   boolean fireTapped;
   byte[] levelStream;
   byte controlMode;
   int lastSlot = -1;
   boolean cornerKeyHeld;
   byte savedControlMode;
   int savedShownTextId;
   boolean forceFlag;
   byte cursorCol;
   boolean animate;
   int questCounter;
   boolean inputReady;
   byte prevPosX;
   int shownCounter;
   /**
    * paint clears this when it finishes; the run loop yields while it is true unless pausePending is
    * set.
    */
   boolean painting;
   /**
    * Row of groupUnits holding the current group, or -1 when no group is active.
    *
    * Group index, or -1 when no group is active; addItemAction and cancelAction test for -1.
    */
   byte activeGroup;
   int idleCounter;
   boolean pickingUnit;
   byte groupTarget;
   int anchorX;
   boolean hudDirty;
   byte unitId;
   int anchorY;
   boolean enterPending;
   byte scrollX;
   int flashTimer;
   boolean initDone;
   byte prevScrollX;
   int scanColumn;
   boolean attackFlag2;
   byte scrollY;
   int scanRow;
   boolean heroChoicePending;
   byte prevScrollY;
   int selCount;
   boolean attackFlagPlaced;
   int selShown;
   boolean bonusAActive;
   byte colorSlot;
   int drawIndex;
   boolean defenceFlagPlaced;
   byte boxWidth;
   int drawCount;
   boolean bonusBActive;
   byte boxHeight;
   int spriteLevel;
   boolean abortRequested;
   /**
    * Current screen number; processScript, advanceScreen and handleTransition branch on it.
    */
   byte currentScreen;
   int screenPosition;
   boolean lockUp;
   /**
    * Return screen: most screen changes store currentScreen here before jumping, and
    * later copy it back.
    */
   byte returnScreen;
   int selRectTop;
   boolean lockDown;
   byte savedReturnScreen;
   int areaOriginX;
   boolean cursorBlocked;
   /**
    * Sub-step of the transition screens 22 and 23 that handleTransition dispatches on (0, 1 or
    * 2).
    */
   byte transitionTask;
   int areaOriginY;
   boolean canMoveBack;
   byte homeMode;
   int moveCount;
   boolean canMoveForward;
   byte altOptionState;
   int computedValue;
   boolean hasRemainder;
   byte altIndex;
   int minimapX;
   boolean canAdvance;
   byte currentType;
   int minimapY;
   boolean confirmed;
   byte actorType;
   int lastCommand;
   boolean canvasHidden;
   byte cursorFogState;
   /**
    * Position inside the current screen's script bytes; screen 25 also uses it as an animation
    * frame counter.
    */
   int animTicks;
   boolean pausePending;
   MusicPlayer musicPlayer;
   BattleAi boardPanel;
   /**
    * drawList uses it to print slot amounts.
    */
   FontRenderer renderer;
   String statusText;
   Random random;
   /**
    * Kind value found in row 1 of the objects records. drawActorOverlays skips records of this kind,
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
    * When set, handleCancel leaves the game without the quit prompt (text 65).
    */
   boolean skipCancelPrompt;


   static {
      hashKeyCode = -7;
      layerImages = new Image[4];
      graphicsLayers = new Graphics[4];
      activeLayer = 0;
      cellWidth = 40;
      barLevel = 60;
   }

   /**
    * The map, view and cost sizes all start at 96. The fixed seed of 1 makes the Random produce
    * the same sequence on every run.
    */
   public GameCanvas(tribes app) {
      this.expected = -1;
      this.delta = -1;
      this.actionTaken = 2;
      this.buttonDown = false;
      this.cursorActive = false;
      this.fireTapped = false;
      this.cornerKeyHeld = false;
      this.colorSlot = 1;
      this.mapWidth = 96;
      this.mapHeight = 96;
      this.currentX = 96;
      this.costShort = 96;
      this.scoreBuffer = new byte[11];
      this.movedFlags = new byte[11];
      this.actedFlags = new byte[11];
      this.moveCount = 5;
      this.altOptionState = 4;
      this.bestDistance = 1000;
      this.attackState = -1;
      this.flags = new boolean[20];
      this.dirtyFlags = new boolean[20];
      this.savedKeys = new boolean[9];
      this.flagsBuffer = new boolean[9];
      this.candidateList = new byte[8];
      this.loadBarColors = new int[]{0, 5251341, 16704820, 16033043, 12010496};
      this.barX = new byte[]{0, 1, 1, 1, 1};
      this.barY = new byte[]{0, 1, 1, 2, 3};
      this.auraBuffer = new byte[]{100, 98, 0, 0, 0};
      this.barWidths = new byte[]{5, 3, 1, 1, 1};
      this.effectBuffer = new byte[40];
      this.bannerKind = 2;
      this.flagCell = new byte[2];
      this.cursorIndex = 3;
      this.lampKind = 2;
      this.messageCodes = new byte[10];
      this.dashBytes = new byte[3][10];
      this.messageAges = new int[10];
      this.labelText = "t";
      this.random = new Random(1L);
      this.canvasHidden = false;
      this.pausePending = false;
      this.running = false;
      this.setFullScreenMode(true);
      this.app = app;
   }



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
					this.campaignProgress = recin.readByte();
					// altOptionState is not saved; it is derived from campaignProgress, so 2 gives 6.
					this.altOptionState = (byte)(this.campaignProgress + 4);
					this.expected = recin.readByte();
					this.delta = recin.readByte();
					this.halfIndex = recin.readByte();
					this.tutorialFlags = recin.readByte();
				} else {
					// level is read before resetAll and decodeLevelMap run, and the arrays are
					// filled only after both have run.
					this.level = recin.readByte();
					this.resetAll();
					this.tutorialFlags = recin.readByte();
					this.lastCount = recin.readByte();
					// Only slot 2 copies lastCount into flagKind.
					if (num == 2) {
						this.flagKind = this.lastCount;
					}
					this.decodeLevelMap();
					// Each read(array) fills an array whose length was set in allocateBuffers, so
					// those lengths must match the ones used when the record was saved.
					recin.read(this.stateBuffer);
					recin.read(this.flagCell);
					for (int k = 0; k < 4; k++)
						recin.read(this.groupUnits[k]);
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
					// One saved byte sets both fields, because saveRecord writes cursorCol once. The
					// same holds for the next three pairs.
					this.prevPosX =
					this.cursorCol = recin.readByte();
					this.prevPosY =
					this.cursorRow = recin.readByte();
					this.scrollX =
					this.prevScrollX = recin.readByte();
					this.scrollY =
					this.prevScrollY = recin.readByte();
					this.levelIndex = recin.readByte();
					this.currentCode = recin.readByte();
					this.focusPosition = recin.readInt();
					this.attackFlagPlaced = recin.readBoolean();
					this.defenceFlagPlaced = recin.readBoolean();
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
					this.boardPanel.quietTurns = recin.readByte();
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
					this.boardPanel.scriptSideMask = recin.readByte();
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
							this.tileMap[recin.readByte()][b2] = (byte)n7;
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
					this.boardPanel.refreshCounts();
					this.boardPanel.rebuildVisibility();
					this.boardPanel.buildBuckets();
					this.clampScroll();
					// After clampScroll, prev and current scroll are made equal, so a fresh load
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


	private void drawOverviewScreen() {
		// The full-screen layer 11 is drawn only once per pending enter. Layer 17 is marked dirty
		// on every call, so it is always redrawn.
		if (this.enterPending) {
			this.enterPending = false;
			this.dirtyFlags[11] = true;
			this.drawEntities((byte)11, 0, 0);
			this.dirtyFlags[14] = true;
			this.clearDirtyFlags();
		}
		this.drawEntities((byte)14, 120, 160);
		this.dirtyFlags[17] = true;
		this.drawEntities((byte)17, 0, 320);
	}

	private void applyGroup(final byte effectvalue) {
		// activeGroup -1 means no group, so only defaultEffect gets the value. Otherwise each
		// positive id in that group's row of 50 receives it, and zeros are skipped.
		if (this.activeGroup != -1) {
			for (int n = 0; n < 50; ++n) {
				if (this.groupUnits[this.activeGroup][n] > 0) {
					this.selectUnit(this.groupUnits[this.activeGroup][n],
							                     effectvalue);
				}
			}
		}
		else {
			this.selectUnit(this.defaultEffect, effectvalue);
		}
		this.attackCooldown = 0;
	}


	/**
	 * n is the column and n2 the row, since tileMap is indexed [y][x]. colorTable has two rows, so
	 * tileState must be 0 or 1 whenever it is not 2.
	 */
	private void updateCellColor(final int n, final int n2) {
		this.cellColor = -1;
		final byte cellState = this.tileState(n, n2);
		if (cellState != 2) {
			if (this.tileMap[n2][n] > 0) {
				// A kind-1 unit with bit 0x2 set at offset 7979 gets no unit colour and falls
				// through to the terrain colour.
				this.cellColor = ((classifyRange(this.tileMap[n2][n]) == 1 && (this.stateBuffer[this.tileMap[n2][n] + 7979] 
																		 & 0x2) != 0)
						? -1
						: this.colorTable[cellState][classifyRange(this.tileMap[n2][n]) + 6]);
			}
			else if (this.tileMap[n2][n] < 0) {
				this.cellColor = this.colorTable[cellState][classifyHealth(this.tileMap[n2][n]) + 9];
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
		this.stateBuffer[n3 + 7979] &= -65;
	}


	private boolean saveRecord(final int num) {
		boolean rc = true;
		RecordStore recstore = null;
		ByteArrayOutputStream recout = null;
		DataOutputStream recstream = null;
		try {
			// The old store is deleted first, if there is one, so the new store holds a single
			// record, which loadRecord reads as record 1.
			try {
				RecordStore.deleteRecordStore(labelText+num);
			} catch (RecordStoreNotFoundException e) {
			}
			recstore =
				RecordStore.openRecordStore(labelText+num, true);
			recout = new ByteArrayOutputStream();
			recstream = new DataOutputStream(recout);
			if (num == 0) {
				recstream.writeInt(this.cursorLimit);
				recstream.writeBoolean(this.canAdvance);
				recstream.writeByte(this.campaignProgress);
				recstream.writeByte(this.expected);
				recstream.writeByte(this.delta);
				recstream.writeByte(this.halfIndex);
				recstream.writeByte(this.tutorialFlags);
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
				recstream.writeByte(this.tutorialFlags);
				recstream.writeByte(this.lastCount);
				recstream.write(this.stateBuffer);
				recstream.write(this.flagCell);
				for (int k = 0; k < 4; k++)
					recstream.write(this.groupUnits[k]);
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
				// Written once here; loadRecord copies the byte into both cursorCol and prevPosX, and
				// does the same for the next three values.
				recstream.writeByte(this.cursorCol);
				recstream.writeByte(this.cursorRow);
				recstream.writeByte(this.scrollX);
				recstream.writeByte(this.scrollY);
				recstream.writeByte(this.levelIndex);
				recstream.writeByte(this.currentCode);
				recstream.writeInt(this.focusPosition);
				recstream.writeBoolean(this.attackFlagPlaced);
				recstream.writeBoolean(this.defenceFlagPlaced);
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
				recstream.writeByte(this.boardPanel.quietTurns);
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
				recstream.writeByte(this.boardPanel.scriptSideMask);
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
			recstore.addRecord(recout.toByteArray(), 0, recout.size());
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


	void initGame() {
		// boardPanel must exist before allocateBuffers and loadRecord, which fill its arrays.
		this.boardPanel = new BattleAi();
		System.gc();
		Thread.yield();
		new CanvasWorker(this);
		// loadProgress is set to 98 before raiseDifficulty(0), and inputReady becomes true only after the
		// canvas is made current.
		loadProgress = 98;
		this.raiseDifficulty(0);
		this.app.display.setCurrent(this);
		this.inputReady = true;
	}


	private void selectBuilding(final byte building) {
		// A building whose type byte is 3 can be selected only when it matches the one recorded at
		// offset 4444 for stats[0][17]. Otherwise dialog 4 opens with an emptied message queue.
		if (this.stateBuffer[building + 8749] == 3 && this.stateBuffer[this.stats[0][17] + 4444] != building) {
			this.actionCodeCount = 0;
			this.actionCodes[0] = 0;
			this.setCommand(4);
		}
		else {
			this.setFlags(true, false, true, false);
			this.selectedUnit = building;
			this.controlMode = 2;
			this.defaultEffect = 0;
			this.loadActions();
		}
	}


	// Scrolls the view onto a unit (1..122), a building (negative) or, for -100, by the view center
	private void centerOn(final int target, final int offsetY) {
		// The previous scroll is saved even when target 0 returns early without any recalculation.
		this.prevScrollX = this.scrollX;
		this.prevScrollY = this.scrollY;
		if (target > 100) {
			this.scrollX = (byte)(this.stateBuffer[target + 9359 - 101] - this.cursorOffX);
			this.scrollY = (byte)(this.stateBuffer[target + 9381 - 101] - this.cursorOffY + offsetY);
		}
		else if (target > 0) {
			this.scrollX = (byte)(this.stateBuffer[target + 0] - this.cursorOffX);
			this.scrollY = (byte)(this.stateBuffer[target + 101] - this.cursorOffY + offsetY);
		}
		else if (target == -100) {
			// This moves the view relative to its current position: scrollX drops by cursorOffX,
			// and scrollY becomes scrollY - cursorOffY + offsetY.
			this.scrollX -= this.cursorOffX;
			this.scrollY -= this.cursorOffY - offsetY;
		}
		else {
			if (target >= 0) {
				return;
			}
			// A building is centred on its midpoint. For example, at x 10 with width 4, scrollX =
			// 10 + 2 - cursorOffX. The byte casts wrap large values.
			this.scrollX = (byte)(this.stateBuffer[-target + 8383] + (this.byteTable[this.dataOffsets[138] + 104 + this.stateBuffer[-target + 8749]] >> 1) - this.cursorOffX);
			this.scrollY = (byte)(this.stateBuffer[-target + 8444] + (this.byteTable[this.dataOffsets[138] + 130 + this.stateBuffer[-target + 8749]] >> 1) - this.cursorOffY
					+ offsetY);
		}
		this.clampScroll();
		this.redrawNeeded = true;
	}


	private void allocateBuffers() {
		System.gc();
		Thread.yield();
		// boxHeight and boxWidth must be set before this call; the extra 3 rows pad both view-sized
		// maps.
		this.fogMap = new byte[this.boxHeight + 3][this.boxWidth];
		this.pathBufferA = new byte[13][101];
		this.pathBufferB = new byte[13][101];
		// Only the first of the two planes is saved and loaded.
		this.animIndexes = new int[2][3][96];
		this.dirtyCells = new boolean[this.boxHeight + 3][this.boxWidth];
		System.gc();
		Thread.yield();
		// Five group rows of 50 ids, of which saveRecord and loadRecord persist the first four.
		this.groupUnits = new byte[5][50];
		this.stats = new short[2][26];
		this.effectSlots = new byte[7][40];
		this.palette = new int[]{14680064, 14999808, 55808, 55808};
		this.maxCounts = new byte[12];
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
		this.actionFlags = new byte[107];
		this.animFrames = new short[107];
		this.actionCodes = new byte[50];
		this.itemCounts = new byte[100];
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
		this.enteredCode = new int[6];
		// Key codes of the digits 8, 7, 3, 9, 1
		this.cheatCode = new int[]{56, 55, 51, 57, 49};
		this.counts = new byte[3];
	}


	private void loadLevel(final byte level) {
		try {
			// Any exception in these steps is swallowed, leaving whatever state the steps had
			// reached.
			this.level = level;
			this.resetAll();
			this.decodeLevelMap();
			this.setupLevel();
		}
		catch (Exception ex) {
		}
	}

    /*
     * Runs a MIDP game canvas: a per-frame update advances timers, input state and either the idle
     * screen or play mode, and drawing routines build the playfield from tile maps, object tables and
     * offscreen image layers. advanceFrame dispatches on actionTaken (0 or 1); play mode calls
     * updateFrame or handleListKeys, findNearestTile and updateTimers, which may switch actionTaken back
     * to 0. Most state lives in shared fields: stateBuffer holds per-object values at object index
     * plus fixed offsets, and byteTable holds sub-tables whose bases come from dataOffsets. setCommand
     * saves the flags and controlMode when a command opens and restores them when it closes. drawMapLayer
     * reuses the previous frame and redraws only changed cells.
     */
    /**
     * The Graphics and Image layer arrays are static, so every instance draws into the same offscreen
     * layers.
     */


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
        if (actionTaken == 0) {
            runFrame();
            auraFlag = false;
        } else if (actionTaken == 1) {
            // actionState 0 is consumed once and set to -1. It only leads to the idle screen when
            // controlMode is not 3 and flags 6, 7 and 8 are all clear.
            if (actionState == 0) {
                actionState = -1;
                if (controlMode != 3 && !flags[6] && !flags[8] && !flags[7]) {
                    if (flags[0]) {
                        // If neither flag 0 nor flag 4 is set, animPhase keeps its previous value.
                        animPhase = 0;
                    } else if (flags[4]) {
                        animPhase = 1;
                        if (byteTable[dataOffsets[296] + boardPanel.edgeByte] == 3) {
                            // If the table-296 entry is 3, bombCount becomes 120 minus the
                            // table-298 entry, for example 120 - 20 = 100.
                            boardPanel.bombCount = (byte) (120 - byteTable[dataOffsets[298] + boardPanel.edgeByte]);
                        }
                    }
                    // actionTaken is set to 0 before setCommand, so the status check below skips
                    // the play-mode timers for this frame.
                    actionTaken = 0;
                    setCommand(byteTable[dataOffsets[305] + byteTable[dataOffsets[306] + animPhase] + 0]);
                    currentScreen = 25;
                    returnScreen = 28;
                    animTicks = 0;
                    enterPending = true;
                    // Cursor and scroll positions are saved here so they can be restored on return
                    // from the screen that is being opened.
                    prevPosX = cursorCol;
                    prevPosY = cursorRow;
                    prevScrollX = scrollX;
                    prevScrollY = scrollY;
                }
            } else if (controlMode != 2 && controlMode != 4) {
                updateFrame();
                auraFlag = false;
                findNearestTile();
            } else {
                handleListKeys();
                auraFlag = false;
            }
            // Checked again because the branch above may have just switched actionTaken to 0.
            if (actionTaken == 1) {
                idleTimer++;
                // logMessage(100, ...) fires on every sixth play frame, when idleTimer passes 5.
                if (idleTimer > 5) {
                    idleTimer = 0;
                    logMessage((byte) 100, (byte) 0, (byte) 0, (byte) 0);
                }
                // resetFlags sets pressTicks to 4. One frame later it reaches 5, and from the frame
                // after that attackCooldown is cleared every frame.
                if (pressTicks <= 4) {
                    pressTicks++;
                } else if (pressTicks >= 0) {
                    attackCooldown = 0;
                }
                // ageCounter is a byte, so it wraps from 127 to -128.
                ageCounter++;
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
            // commandCode is zeroed first so that setCommand(-1) takes its abort branch.
            // abortRequested is then cleared straight away, so no loadActions follows. setFlags
            // and controlMode = 0 override the flags and controlMode that setCommand restored.
            commandCode = 0;
            setCommand(-1);
            abortRequested = false;
            setFlags(true, true, false, false);
            pickingUnit = false;
            controlMode = 0;
            defaultEffect = 0;
            selectedUnit = 0;
            selHeight = 0;
            selWidth = 0;
            selStartY = 0;
            selStartX = 0;
            activeGroup = -1;
            clearSelection();
            cursorActive = false;
            buttonDown = false;
            resetFlags();
        }
        // A lighter reset that clears only the input flags.
        if (deferredRelease) {
            deferredRelease = false;
            resetFlags();
        }
        updateCount++;
    }


    /**
     * Clears enterPending and draws the menu. On the first call only, it also initialises the
     * layers and copies layer image 0 into graphics layer 1.
     */
    private void drawCommandMenu() {
        enterPending = false;
        if (!initDone) {
            resetFrame();
            graphicsLayers[1].drawImage(layerImages[0], 0, 0, 0);
        }
        dirtyFlags[2] = true;
        drawRegionSafe(graphicsLayers[0], layerImages[1], 0, 0, 264, 301, 0, 0, 0);
        // Panel sprite 18 for side 0 or 19 for side 1.
        drawEntities((byte) (animPhase + 18), 0, 0);
        drawEntities((byte) 2, 0, hudOffsets[byteTable[dataOffsets[195] + 0 + 2]]);
        drawEntities((byte) 17, 0, 320);
        initDone = true;
    }


    /**
     * Besides clearing keys, this sets actionState to -1 so advanceFrame takes no queued action,
     * and pressTicks to 4 so attackCooldown is dropped two frames later.
     */
    private void resetFlags() {
        rightSoftKey = false;
        leftSoftKey = false;
        keyRight = false;
        keyLeft = false;
        keyDown = false;
        keyUp = false;
        fireTapped = false;
        armorFlag = false;
        pressTicks = 4;
        cornerKeyHeld = false;
        actionState = -1;
        buttonDown = false;
        attackCooldown = 0;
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
                byte viewCol = scrollX;
                byte offsetX = stateBuffer[current + 5454];
                byte tileRow = stateBuffer[current + 5353];
                byte viewRow = scrollY;
                byte offsetY = stateBuffer[current + 5555];
                byte lift = pathBufferA[stateBuffer[current + 5858]][current];
                byte kind = stateBuffer[current + 6565];
                // Only object kinds 1, 2 and 5 get a marker, but their links are still followed.
                if (kind == 1 || kind == 2 || kind == 5) {
                    short base = dataOffsets[byteTable[dataOffsets[77] + kind] + 190];
                    // The graphic id is frame × per-kind stride (table 193 at 6 + kind) + kind
                    // base + per-object frame, plus 292 + the kind offset. X is at the centre of a
                    // 22-pixel cell: tileCol 5 and scrollX 3 give 2 × 22 + 11 = 55 plus offsetX.
                    // Y is raised by lift + 10.
                    drawSpriteTree(byteTable[frame * byteTable[dataOffsets[193] + 6 + kind] + base + pathBufferB[stateBuffer[current + 5858]][current]]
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
            boardPanel.runTurns();
            boardPanel.processBuildings();
            boardPanel.updateCreatures();
            boardPanel.updateWorld();
        } catch (Exception e) {}
        focusPosition++;
        pulse++;
        if (pulse >= 100) {
            // Clears expired tile objects one map row per tick.
            int row = pulse - 100;
            if (row >= mapHeight - 1) {
                pulse = 0;
            }
            for (int col = 0; col < mapWidth; col++) {
                // Only codes -116, -115 and -114 are cleared, and each one marks its single cell
                // dirty for redraw.
                if (tileMap[row][col] <= -114 && tileMap[row][col] > -117) {
                    tileMap[row][col] = 0;
                    markArea(col, row, 1, 1);
                }
            }
        }
        if (abortRequested && controlMode != 4 && controlMode != 3) {
            loadActions();
        }
        // Cleared whether or not it was acted on, so an abort requested during controlMode 3 or 4 is
        // dropped.
        abortRequested = false;
        if (delayTimer > 0 && actionTaken == 1) {
            delayTimer++;
            // At 41, 41/41 = 1 gives shownTextId 57 and auraKind 10. At 90, 41/90 = 0 gives 56
            // and 11. The count only runs while actionTaken is 1.
            if (delayTimer == 41 || delayTimer == 90) {
                actionTaken = 0;
                currentScreen = 24;
                enterPending = true;
                shownTextId = 41 / delayTimer + 56;
                auraKind = (byte) (11 - 41 / delayTimer);
                warmupTicks = 0;
            }
        }
    }


    /**
     * Draws the value picked by id. id 1119 draws a vertical list of stat icons and id 1108 a
     * horizontal row. Any other id draws a single graphic at baseX + drawOffsetX.
     */
    private void drawItemStats(int id) {
        if (id - 1 == 1118) {
            int item = actionCodes[cursorIndex];
            if (actionType != 6) {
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
                    int top = entryY;
                    // The list is centred on entryY. With a row height of 10 and 3 stats, half =
                    // 10 and rows land at top - 10, top + 2 and top + 14.
                    int half = byteTable[dataOffsets[283] + 2] * (count - 1) / 2;
                    int y = (byteTable[dataOffsets[283] + 2] + 2) * shown + (top - half);
                    drawSpriteTree(stat + 627, entryX - 10 + 3, y);
                    // The text colour index comes from the top two bits of the unsigned
                    // mapTiles[3] entry, which gives 0..3.
                    renderer.addString(entryX + 19, y, (mapTiles[3][id] & 0xff) >> 6,
                            String.valueOf(byteTable[dataOffsets[138] + (stat + 10) * 26 + item]), 0);
                    shown++;
                }
            }
        } else if (id - 1 == 1107) {
            int item = actionCodes[cursorIndex] + 12;
            int shown = 0;
            for (int stat = 0; stat < 3; stat++) {
                if (byteTable[dataOffsets[138] + (stat + 10) * 26 + item] != 0) {
                    // Centred on entryX with 30-pixel spacing. With 3 stats, the first x is
                    // entryX - 34.
                    int x = entryX - (byteTable[dataOffsets[138] + 468 + item] - 1) * 34 / 2 + shown * 30;
                    drawSpriteTree(stat + 627, x - 2 - 4, entryY);
                    renderer.addString(x + 15, entryY, (mapTiles[3][id] & 0xff) >> 6,
                            String.valueOf(byteTable[dataOffsets[138] + (stat + 10) * 26 + item]), 0);
                    shown++;
                }
            }
            // hudOffsets[8] is set to 0 or -20 as a side effect, depending on the unit's item value
            // and the slot.
            hudOffsets[8] = 0;
            if (stateBuffer[selectedUnit + 8749] == 6 && actionCodes[cursorIndex] != 1) {
                hudOffsets[8] = -20;
            }
        } else {
            if (id - 1 == 1073) {
                // This changes the drawOffsetX field itself, so the division is not repeated on a
                // later call only if the field is set again first.
                drawOffsetX /= 21;
            }
            drawSpriteTree(baseX + drawOffsetX, entryX, entryY);
        }
    }


    // Picks the object under the cursor, or the closest one in the surrounding cells.
    private void findNearestTile() {
        // Map cell under the cursor: scroll position plus cursor position.
        int col = scrollX + cursorCol;
        int row = scrollY + cursorRow;
        try {
            byte here = tileMap[row][col];
            // Cell codes -30..-1 and a locked target clear the hover. Objects 1..50 always
            // qualify, and objects 51 and up only in controlMode 1.
            if (!cursorActive && (here > -1 || here < -30)) {
                if (here >= 51 && controlMode == 1 || here >= 1 && here <= 50) {
                    altIndex = here;
                } else {
                    boolean found = false;
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            if (col + dx < 0 || row + dy < 0 || col + dx >= mapWidth || row + dy >= mapHeight) {
                                continue;
                            }
                            byte object = tileMap[row + dy][col + dx];
                            if (!(object >= 51 && controlMode == 1 || object >= 1 && object <= 50)) {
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
                            if (altIndex == object) {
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
                                    altIndex = object;
                                    found = true;
                                }
                            }
                        }
                    }
                    if (!found) {
                        altIndex = 0;
                        bestDistance = 1000;
                    }
                }
                // In controlMode 1, only targets of 50 or above survive.
                if (altIndex < 50 && controlMode == 1) {
                    altIndex = 0;
                }
            } else {
                altIndex = 0;
            }
        } catch (Exception e) {}
    }


    /**
     * Draws drawOffsetX as text for the given id. The first switch may transform the value or
     * return without drawing.
     */
    private void drawNumber(int id) {
        switch (id - 1) {
            case 1043:
            case 1047:
            case 1051:
            case 1059:
            case 1063:
                // drawOffsetX is an index into table 126. A negative index or an entry of -1
                // draws nothing; otherwise the value becomes the stored stat plus the bonus from
                // table 127.
                if (drawOffsetX >= 0 && byteTable[dataOffsets[126] + drawOffsetX] != -1) {
                    drawOffsetX = stateBuffer[addressTable[byteTable[dataOffsets[126] + drawOffsetX]] + activeSlot]
                            + byteTable[dataOffsets[127] + drawOffsetX];
                    break;
                }
                return;
            case 1055:
                // Reverses the range, so 9 becomes 1 and 0 becomes 19.
                drawOffsetX = (9 - drawOffsetX) * 2 + 1;
                break;
            case 1067:
                // Drawn only when the value is nonzero and the activeSlot entry at 3535 is neither
                // 0 nor 15.
                if (drawOffsetX != 0 && stateBuffer[activeSlot + 3535] != 0 && stateBuffer[activeSlot + 3535] != 15) {
                    break;
                }
                return;
            default:
                break;
        }
        switch (id - 1) {
            case 1015:
                // id 1016 draws "value/max" against stats[0][16], such as 7/20.
                renderer.addString(entryX, entryY, (mapTiles[3][id] & 0xff) >> 6,
                        new StringBuffer().append(String.valueOf(drawOffsetX)).append("/").append(stats[0][16])
                        .toString(), baseX - 1);
                break;
            default:
                renderer.addString(entryX, entryY, (mapTiles[3][id] & 0xff) >> 6, String.valueOf(drawOffsetX), baseX - 1);
                break;
        }
    }


    /**
     * repaint only queues a paint, so yielding gives the paint thread a chance to run.
     */
    private void requestRepaint() {
        painting = true;
        repaint();
        Thread.yield();
    }


    /**
     * A command of 0 or more opens a command screen, -2 marks the selected unit's slot, and any
     * other negative value closes the command and restores state. An open must come before a
     * close, because the close reads savedKeys.
     */
    private void setCommand(int command) {
        lastCommand = command;
        if (lastCommand > -1) {
            animFrames[4] = (short) (lastCommand + 33);
            actionFlags[4] = 1;
            savedControlMode = controlMode;
            // Flag 3 is not saved. The nine entries map in order onto the setVisiblePanels arguments used
            // on close.
            savedKeys = new boolean[]{flags[0], flags[1], flags[2], flags[4], flags[5], flags[6],
                    flags[7], flags[8], flags[9]};
            if (lastCommand <= 5) {
                setFlags(true, false, true, false);
            } else {
                setVisiblePanels(flags[0], false, true, flags[4], flags[5], flags[6], flags[7], flags[8],
                        flags[9]);
            }
            int state;
            // Commands 0..2 enter controlMode 3; 3 and above enter controlMode 4.
            if (lastCommand >= 3) {
                state = 4;
            } else {
                state = 3;
            }
            controlMode = (byte) state;
            dirtyFlags[2] = true;
        } else if (lastCommand == -2) {
            destroyBuilding(selectedUnit, true);
            animFrames[4] = 0;
        } else {
            controlMode = savedControlMode;
            setVisiblePanels(savedKeys[0], savedKeys[1], savedKeys[2], savedKeys[3], savedKeys[4], savedKeys[5], savedKeys[6],
                    savedKeys[7], savedKeys[8]);
            animFrames[4] = 0;
            // commandCode is read here before being zeroed at the end. Code 100 resets at once;
            // otherwise updateTimers finishes the command on the next tick.
            if (commandCode == 100) {
                resetCommand();
            } else {
                abortRequested = true;
            }
            bonusAActive = false;
            bonusBActive = false;
        }
        commandCode = 0;
    }


    /**
     * In play mode, draws the map, banner and HUD, copies a layer into graphics layer 3, draws the
     * board twice, and then draws the sprites for flags 0..19.
     */
    private void paintPlayfield() {
        if (actionTaken == 1) {
            colorSlot = frameMap[1];
            drawMapLayer();
            drawMap();
            drawSelectionRect();
            graphicsLayers[3].drawImage(layerImages[frameMap[1]], 0, 0, 0);
            colorSlot = 3;
            // The first board pass uses colour slot 3 at the cursor position shifted back by the
            // scroll offset. The second uses the layer colour at the cursor position itself.
            drawCursor(cursorCol * 22 - actionTarget, cursorRow * 16 - activeEffects);
            colorSlot = frameMap[1];
            drawCursor(cursorCol * 22, cursorRow * 16);
            cursorBlocked = false;
            for (byte id = 0; id < 20; id++) {
                if (flags[id]) {
                    drawEntities(id, 0, layoutY[byteTable[dataOffsets[195] + 0 + id]] - 8);
                    colorSlot = frameMap[1];
                    // Table 195 at 20 + id adds an extra tile: 1 puts tile 524 at the top, and 2
                    // puts tile 528 just above the HUD.
                    if (byteTable[dataOffsets[195] + 20 + id] == 1) {
                        drawSpriteTree(524, 0, gateKind);
                    } else if (byteTable[dataOffsets[195] + 20 + id] == 2) {
                        drawSpriteTree(528, 0, 320 - hudHeight - heightOffset + gateKind);
                    }
                }
            }
        } else if (actionTaken == 0) {
            updateScreen();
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
                        cheatUnlockLevels = true;
                        break;
                    case 51:
                        cheatInvincible = true;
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
                        delayTimer = 1;
                        if (level == 0) {
                            level++;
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


    private void drawPausedScreen() {
        // Runs once per itemSelected. It remembers shownTextId in savedShownTextId, switches to screen
        // 61, and draws sprite 11 with actionFlags[55] briefly set to 1.
        if (itemSelected) {
            itemSelected = false;
            savedShownTextId = shownTextId;
            shownTextId = 61;
            dirtyFlags[11] = true;
            actionFlags[55] = 1;
            drawEntities((byte) 11, 0, 0);
            actionFlags[55] = -1;
            drawEntities((byte) 17, 0, 320);
        }
    }


    private void drawMapLayer() {
        try {
            // A diagonal scroll cannot be handled by one shift, so it forces a full redraw.
            if (dirY != 0 && dirX != 0) {
                redrawNeeded = true;
            }
            startCellX = 0;
            startCellY = 0;
            if (redrawNeeded) {
                redrawNeeded = false;
                bottomDirty = false;
                endCellX = boxWidth - 1;
                endCellY = boxHeight - 1;
                dirY = 0;
                dirX = 0;
                drawTileRect();
            } else {
                cellY = 0;
                // endCellY stays -1 unless some rectangle is drawn below, and that skips the final
                // copy.
                endCellY = -1;
                // Shift the previous frame by the scroll amount, then redraw only the uncovered cells.
                if (dirX != 0) {
                    // The old frame is shifted against the scroll: dirX = 1 moves it 22
                    // pixels left.
                    startCellX = -dirX * 22;
                } else if (dirY != 0) {
                    startCellY = -dirY * 16;
                }
                drawRegionSafe(graphicsLayers[frameMap[1]], layerImages[frameMap[0]], 0, 0, 264, panelHeight, startCellX, startCellY, 0);
                if (dirX != 0) {
                    // Java division truncates toward zero: step 1 gives (-1/2 + 1) = 1, the last
                    // column, and step -1 gives (-3/2 + 1) = 0, the first column.
                    startCellX = ((dirX - 2) / 2 + 1) * (boxWidth - 1);
                    endCellX = startCellX;
                    startCellY = 0;
                    endCellY = boxHeight - 1;
                    dirX = 0;
                    drawTileRect();
                }
                if (dirY != 0) {
                    startCellY = ((dirY - 2) / 2 + 1) * (boxHeight - 1);
                    endCellY = startCellY;
                    startCellX = 0;
                    endCellX = boxWidth - 1;
                    dirY = 0;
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
                if (cellsDirty) {
                    cellsDirty = false;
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
            if (endCellY != -1 && !busy) {
                drawRegionSafe(graphicsLayers[frameMap[0]], layerImages[frameMap[1]], 0, 0, 264, panelHeight, 0, 0, 0);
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
                    if (!busy || inBounds(cellX + scrollX, cellY + scrollY)) {
                        int tile = tileIds[cellY + scrollY][cellX + scrollX] & 0xff;
                        if (tile < 175) {
                            drawSpriteTree(tile, cellX * 22, cellY * 16);
                        } else {
                            // Tiles 175 and above go through drawArea, which is called without
                            // coordinates.
                            drawArea(tile, (byte) 0);
                        }
                        byte object = tileMap[cellY + scrollY][cellX + scrollX];
                        // Only object codes -123..-1 are drawn over the tile here.
                        if (object < 0 && object >= -123) {
                            drawArea(object, (byte) 0);
                        }
                    }
                }
                cellX++;
            }
            cellY++;
        }
    }


    /**
     * Draws the mapTiles[15][chestPosition] sprites of the group, starting at actor index
     * spriteTable[8][chestPosition]. A graphic id of 0 in spriteTable[7] skips an actor.
     */
    private void drawSprites() {
        spriteBase = spriteTable[8][chestPosition];
        lastKind = -1;
        beaconPosition = -1;
        spriteIndex = 0;
        while (spriteIndex < mapTiles[15][chestPosition]) {
            actorIndex = spriteBase + spriteIndex;
            drawOne: {
                if (spriteTable[7][actorIndex] != 0) {
                    frameOffset = 0;
                    // The low four bits of mapTiles[14] give the sprite type, and bit 7 picks
                    // drawSpriteTree over drawSprite.
                    gameState = mapTiles[14][actorIndex] & 0xf;
                    if (actorType == 29) {
                        if (!updateTileState()) {
                            break drawOne;
                        }
                        // Objects with a value of 12 or more at offset 1414 need checkCursor.
                        // Objects 51 and up also set attackState to 4, which stays set if the
                        // check fails, because it is only reset after a sprite is drawn.
                        if (stateBuffer[bannerPosition + 1414] >= 12) {
                            if (bannerPosition >= 51) {
                                attackState = 4;
                            }
                            if (!checkCursor()) {
                                break drawOne;
                            }
                        } else {
                            if (gameState == 7 && stateBuffer[bannerPosition + 1515] == 0) {
                                break drawOne;
                            }
                            if (gameState == 0) {
                                beaconPosition = actorIndex;
                                if (bannerPosition >= 51) {
                                    // Objects 51 and up use the next frame of the ground sprite.
                                    frameOffset++;
                                }
                            } else if (gameState == 9) {
                                lastKind = actorIndex;
                                // Bit 0 of the object's value at 5151 picks between two frames.
                                frameOffset = stateBuffer[bannerPosition + 5151] & 1;
                            } else if (gameState == 5) {
                                break drawOne;
                            }
                        }
                        // In actorType 29, a sprite with graphic id 1 still updates the ground and
                        // special indices but is not drawn.
                        if (spriteTable[7][actorIndex] == 1) {
                            break drawOne;
                        }
                    } else if (gameState == 0) {
                        // In other actor types, a type-0 sprite is recorded as both the ground and
                        // the special sprite.
                        int index = actorIndex;
                        beaconPosition = index;
                        lastKind = index;
                    }
                    if ((mapTiles[14][actorIndex] & 0xff) >> 7 == 0) {
                        drawSprite(spriteTable[7][actorIndex] + frameOffset, minePosition + mapTiles[12][actorIndex],
                                cursorPosition + mapTiles[13][actorIndex]);
                    } else {
                        drawSpriteTree(spriteTable[7][actorIndex] + frameOffset, minePosition + mapTiles[12][actorIndex],
                                cursorPosition + mapTiles[13][actorIndex]);
                    }
                    attackState = -1;
                }
            }
            spriteIndex++;
        }
    }

    /*
     * Draws a tile map view on a MIDP canvas, along with the overlays for units, buildings, effects
     * and the current selection. drawMap is the main pass. It first calls drawMarkers, then walks the
     * visible rows top to bottom and the columns right to left. For each cell it picks an occupant
     * from tileMap and a visibility kind from tileState, then collects, queues or draws the matching
     * sprites, bars and range frames. Effects and build animations are drawn last. Most per-object
     * state lives in the flat stateBuffer, where a fixed base offset is added to an object id.
     * drawMarkers must run before the cell loop because it clears the once-per-frame bit at offset
     * 8871 that drawMap sets.
     */


	// 绘制当前选中对象的标签、状态图标与血条
	private void drawActorOverlays() {
		final int BUILD_ALIAS = 101;
		final int KIND_FACTORY = 29;
		final int BUILDING = 51;
		// lastKind and beaconPosition index the anchor offsets in mapTiles[12] and [13], so
		// nothing is drawn while either is negative or while busy.
		if (!busy && lastKind >= 0 && beaconPosition >= 0) {
			if (actionTaken == 1) {
				// For any actorType other than 29, the label id is shifted by 101. For example,
				// selection 7 shows label 108.
				renderer.bounceSegments((actorType == KIND_FACTORY) ? bannerPosition : (bannerPosition + BUILD_ALIAS),
						minePosition + mapTiles[12][lastKind] + 4,
						cursorPosition + mapTiles[13][lastKind]);
				if ((actorType == KIND_FACTORY) && (doorPosition > -1)) {
					// Only the first matching record is drawn, because of the break. Its sprite is
					// 65 + kind + 5*(1 - row4), so kind 2 gives 72 when row4 is 0 and 67 when row4
					// is 1.
					for (int i = 0; i < 30; i++) {
						if ((objects[0][2][i] == bannerPosition) && (objects[0][1][i] != KIND_ENEMY_SHIP)) {
							drawFrame(objects[0][1][i] + (5 * (1 - objects[0][4][i])) + 65,
									minePosition + mapTiles[12][beaconPosition],
									cursorPosition + mapTiles[13][beaconPosition], animTimer);
							break;
						}
					}
					if ((stateBuffer[bannerPosition + 4646] == 1) && (stateBuffer[bannerPosition + 2828] == BUILDING)
							&& (stateBuffer[bannerPosition + 1313] > 0)) {
						drawFrame(65, minePosition + mapTiles[12][beaconPosition],
								cursorPosition + mapTiles[13][beaconPosition], animTimer);
					}
					// The frame (focusPosition - (bannerPosition & 7)) % 15 offsets the cycle by
					// the low three bits of the id, so neighbouring ids animate out of step.
					if (stateBuffer[bannerPosition + 3333] > -1) {
						drawFrame(stateBuffer[bannerPosition + 3333] + 77,
								minePosition + mapTiles[12][lastKind], cursorPosition + mapTiles[13][lastKind],
								(focusPosition - (bannerPosition & 7)) % 15);
					}
					// A value below -1 is negated to give the sprite id, so -70 draws sprite 70,
					// with its frame taken from offset 3030.
					if (stateBuffer[bannerPosition + 4646] < -1) {
						drawFrame(-stateBuffer[bannerPosition + 4646],
								minePosition + mapTiles[12][beaconPosition], cursorPosition + mapTiles[13][beaconPosition],
								stateBuffer[bannerPosition + 3030]);
					}
					// Bits 4 and 8 of the flag byte at offset 7979 each add their own overlay
					// sprite.
					if ((stateBuffer[bannerPosition + 7979] & 4) == 4) {
						drawFrame(73, minePosition + mapTiles[12][lastKind], cursorPosition + mapTiles[13][lastKind],
								animTimer + bannerPosition);
					}
					if ((stateBuffer[bannerPosition + 7979] & 8) == 8) {
						drawFrame(69, minePosition + mapTiles[12][beaconPosition],
								cursorPosition + mapTiles[13][beaconPosition], animTimer);
					}
					// Only ids up to 50 get the icon and the bar.
					if (bannerPosition <= 50) {
						// bannerKind 0 always shows the icon. Kind 1 shows it only for the default
						// or alternate id, the active group, the occupant of the cursor cell
						// (scrollY + cursorRow, scrollX + cursorCol), or, when currentType is
						// nonzero, a negated cursor occupant equal to the value at 4444.
						if ((bannerKind == 0)
								|| ((bannerKind == 1)
										&& ((bannerPosition == defaultEffect)
												|| (bannerPosition == altIndex)
												|| (stateBuffer[bannerPosition + 909] == activeGroup)
												|| (bannerPosition == tileMap[scrollY + cursorRow][scrollX + cursorCol])
												|| ((currentType != 0)
														&& (-tileMap[scrollY + cursorRow][scrollX + cursorCol]
																== stateBuffer[bannerPosition + 4444]))))) {
							drawSpriteTree(stateBuffer[bannerPosition + 2222] + 577,
									minePosition + mapTiles[12][lastKind],
									cursorPosition + mapTiles[13][lastKind]);
						}
						// The bar needs a positive current value at 1919 and the same relevance
						// tests. It also shows when current is below two thirds of the maximum at
						// 6767: with a maximum of 30, it shows for current values up to 19.
						if (!pickingUnit && (stateBuffer[bannerPosition + 1919] > 0)
								&& ((bannerPosition == defaultEffect)
										|| (bannerPosition == altIndex)
										|| (stateBuffer[bannerPosition + 909] == activeGroup)
										|| (bannerPosition == tileMap[scrollY + cursorRow][scrollX + cursorCol])
										|| (stateBuffer[bannerPosition + 6767] / 3 * 2 > stateBuffer[bannerPosition + 1919])
										|| ((currentType != 0)
												&& (-tileMap[scrollY + cursorRow][scrollX + cursorCol]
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
								drawSpriteTree(statusLevel + 602 - 5,
										minePosition + mapTiles[12][lastKind] + 2 - iconX + 2 - 10,
										cursorPosition + mapTiles[13][lastKind]);
								// Shifts the frame and the bar 2 px right to make room for the
								// status icon.
								barShift = 2;
							}
							drawSpriteTree(iconX + 607, minePosition + mapTiles[12][lastKind] + barShift,
									cursorPosition + mapTiles[13][lastKind]);
							// Colour index (current - 1) * 3 / max lies in 0..2. With a maximum of
							// 30, current 30 gives 2, current 11 gives 1 and current 10 gives 0.
							graphicsLayers[colorSlot]
									.setColor(palette[(stateBuffer[bannerPosition + 1919] - 1) * 3
											/ stateBuffer[bannerPosition + 6767]]);
							// Filled width is the table width scaled by current/max, drawn 2 px
							// tall and 4 px above the anchor.
							fillBox(graphicsLayers[colorSlot],
									barShift + (minePosition + mapTiles[12][lastKind] + 2 - iconX),
									cursorPosition + mapTiles[13][lastKind] - 4,
									byteTable[iconX + dataOffsets[128]] * stateBuffer[bannerPosition + 1919]
											/ stateBuffer[bannerPosition + 6767],
									2);
						}
					}
					// Sprite 41 sits 21 px above the beacon anchor and blinks with blinkPhase.
					if ((pickingUnit || hasRemainder) && (bannerPosition == activeSlot)) {
						drawFrame(41, minePosition + mapTiles[12][beaconPosition] - 1,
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
					if (!inBounds(cellX2, cellY2) || (tileState(cellX2, cellY2) != 0)) {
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
							drawFrame(effectSlots[0][i], upper, left, effectSlots[1][i]);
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
						destroyBuilding(unit, false);
						stateBuffer[unit + 8627] = 3;
					}
					markArea(cellX3, (cellY3 + 1), sizeX, sizeY);
					checkSelectedHit(unit);
				} else {
					// Draws every second cell with frame (2*xx + yy) * 2 + tick - 1 so the cells
					// run out of step. For example, xx 2, yy 0, tick 5 gives frame 12.
					for (int yy = 0; yy < (sizeY + 1); yy += 2) {
						for (int xx = 0; xx < sizeX; xx += 2) {
							if (inBounds(cellX3 + xx, cellY3 + yy)) {
								drawFrame(74,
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
		// cellY -1.
		int upper = -SHIP_H;
		try {
			// Must come first: it clears bit 0 at 8871, which marks objects already handled in
			// this frame.
			drawMarkers();
			// Visits rows -1 through boxHeight + 2, beyond the visible box on both sides.
			for (cellY = -1; cellY < boxHeight + 3; cellY++) {
				int mapRow = (cellY + scrollY);
				if (mapRow < mapHeight) {
					for (cellX = boxWidth + 1 - 1; cellX >= -1; cellX--) {
						int mapCol = (cellX + scrollX);
						if ((mapRow >= 0) && (mapRow < mapHeight) && (mapCol >= 0) && (mapCol < mapWidth)) {
							int leftOffset = cellX * TILE_W;
							// 0 draws normally, 1 adds frame 12 and 2 adds frame 11 or a solid
							// fill. While busy without attackFlag2, every cell is treated as 0.
							byte atkRange = tileState(mapCol, mapRow);
							if (busy && !attackFlag2) {
								atkRange = 0;
							}
							byte tileId = tileMap[mapRow][mapCol];
							int iconId = (tileIds[mapRow][mapCol] & 255);
							if (tileId != 0) {
								// Icon ids 180..231 and 243 are collected unless the cell is kind
								// 2.
								if ((atkRange < 2) && (((iconId >= 180) && (iconId <= 231)) || (iconId == 243))) {
									drawArea(iconId, (byte) 1);
								} else if ((atkRange < 1) && (tileId >= 1) && (tileId <= 100)
										&& ((!busy) || (currentState != 9))) {
									if (classifyTerrain(stateBuffer[tileId + 4545]) != 2) {
										drawArea(stateBuffer[tileId + 4545], (byte) 1);
									}
									if ((classifyTerrain(stateBuffer[tileId + 4545]) == 2)
											|| (stateBuffer[tileId + 2929] <= 14)) {
										// 左侧相邻格满足条件时先处理左侧格
										if ((cellY >= 0)
												&& ((cellX - 1) >= 0)
												&& (stateBuffer[9833
														+ ((61 + tileMap[mapRow][(mapCol - 1)]) * -1)] == 5)
												&& isInRange(tileMap[mapRow][mapCol - 1])) {
											if (cellX < boxWidth) {
												fogMap[cellY][cellX] = 0;
											}
											cellX--;
											mapCol = (cellX + scrollX);
											drawArea(tileMap[mapRow][mapCol], (byte) 1);
										}
										if ((classifyRange(tileId) == 0)
												|| ((stateBuffer[tileId + 7979] & 2) == 0)) {
											setSprite(tileId,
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
											drawArea(tileId, (byte) 1);
											stateBuffer[-tileId + 8871] |= 1;
											byte unitType = stateBuffer[-tileId + 8749];
											byte sizeX = byteTable[104 + dataOffsets[138] + unitType];
											byte sizeY = byteTable[130 + dataOffsets[138] + unitType];
											// On first sight, plays the effect over the footprint
											// with scoreDelta temporarily 0, then stores 4 so it
											// is not replayed.
											if ((stateBuffer[-tileId + 9176] & 4) == 0) {
												boardPanel.scoreDelta = 0;
												boardPanel.markRect(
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
														&& (classifyHealth(tileId) == 0)) {
													// Centres sprite 40 on the footprint. For example,
													// sizeX 2 adds 11 px to the origin x.
													drawFrame(40,
															((stateBuffer[-tileId + 8383] - scrollX) * TILE_W)
																	+ sizeX * 11 - 11,
															sizeY * 8
																	+ ((stateBuffer[-tileId + 8444] - scrollY)
																			* TILE_H) - 8,
															blinkPhase);
												}
												if ((((stateBuffer[-tileId + 8505] > 0)
														&& ((tileId == tileMap[(scrollY + cursorRow)][(scrollX
																+ cursorCol)])
																|| ((stateBuffer[-tileId + 8566]
																		/ 2) > stateBuffer[-tileId + 8505])))
														|| (stateBuffer[-tileId + 8627] == 1)
														|| (stateBuffer[-tileId + 8627] == 2) || (unitType >= 12))
														&& (classifyHealth(tileId) == 0)) {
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
													drawSpriteTree(6 + iconX + 607, barX, barY);
													graphicsLayers[colorSlot]
															.setColor(
																	palette[(3
																			* (stateBuffer[-tileId + 8505] - 1))
																			/ stateBuffer[-tileId + 8566]]);
													fillBox(graphicsLayers[colorSlot],
															barX + 1,
															barY + 1,
															((stateBuffer[-tileId + 8505]
																	* byteTable[6 + iconX
																			+ dataOffsets[128]])
																	/ stateBuffer[-tileId + 8566]),
															2);
													if (tileId == tileMap[(scrollY
															+ cursorRow)][(scrollX + cursorCol)]) {
														// Two 4-bit counts: low nibble then high nibble. For
														// example, 0x21 gives 1 and 2, which is three pips.
														byte modifiers = boardPanel
																.groupOccupancyByte(-tileId);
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
															fillBox(graphicsLayers[colorSlot],
																	priorityX + 0,
																	priorityY - 1,
																	(allPriorities * 4) - 1, 4);
															fillBox(graphicsLayers[colorSlot],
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
																fillBox(graphicsLayers[colorSlot],
																		(p * 4) + priorityX,
																		priorityY, 3, 2);
															}
														}
													}
												}
											}
										}
									} else if ((atkRange < 1) && (isLetterCode(tileId))) {
										setSprite((tileId - 101),
												leftOffset + stateBuffer[(tileId - 101) + 9403],
												upper + stateBuffer[(tileId - 101) + 9425],
												stateBuffer[(tileId - 101) + 9491],
												(byte) FILL_CELL);
									} else if ((atkRange < 2) && ((isInRange(tileId)) || (classifyTerrain(tileId) == 3))) {
										drawArea(tileId, (byte) 1);
									} else if ((atkRange == 0) && (tileId <= -114) && (tileId > -117)) {
										// When pulse is within mapRow + 94..100, sprite 75 plays
										// frames 0..6 (mapRow 3, pulse 97 gives frame 0).
										// Otherwise the icon shows for 5 of every 10 ticks,
										// staggered by cell.
										if ((pulse >= mapRow + 94)
												&& (pulse <= mapRow + 100)) {
											drawFrame(75, leftOffset, upper,
													(pulse - (mapRow + 100)) + 6);
										} else if (((pulse + cellX + cellY) % 10) < 5) {
											drawSpriteTree((tileIds[mapRow][mapCol] & 255),
													leftOffset, upper);
										}
									}
								}
							}
							// Fog exists only inside the screen box, so row -1 and column -1 are
							// skipped.
							if ((cellX >= 0) && (cellX < boxWidth) && (cellY >= 0)) {
								if (fogMap[cellY][cellX] > 0) {
									revealCell(fogMap[cellY][cellX]);
									fogMap[cellY][cellX] = 0;
								}
							}
							if (atkRange == 1) {
								drawSprite(12, leftOffset - 2, upper - 4);
							} else if (atkRange == 2) {
								graphicsLayers[frameMap[1]].setColor(0);
								// Map-edge cells always get frame 11. An interior cell whose four
								// neighbours are all kind 2 is filled solid instead.
								if ((mapCol == 0)
										|| (mapCol == (mapWidth - 1))
										|| (mapRow == 0)
										|| (mapRow == (mapHeight - 1))) {
									drawSprite(11, leftOffset - 2 - 1, upper - 2);
								} else if ((tileState(mapCol - 1, mapRow) == 2)
										&& (tileState(mapCol + 1, mapRow) == 2)
										&& (tileState(mapCol, mapRow - 1) == 2)
										&& (tileState(mapCol, mapRow + 1) == 2)) {
									fillBox(graphicsLayers[frameMap[1]], leftOffset, upper, SHIP_W,
											SHIP_H);
								} else {
									drawSprite(11, leftOffset - 2 - 1, upper - 2);
								}
							}
							// Records the kind of the cursor cell for use by cursorFogState.
							if ((cellY == cursorRow) && (cellX == cursorCol)) {
								cursorFogState = atkRange;
							}
						}
					}
					// Sprite 105 is drawn on the row that holds the cell in flagCell.
					if (((attackFlagPlaced) || (defenceFlagPlaced))
							&& (flagCell[1] - scrollY) == cellY) {
						drawFrame(105,
								(flagCell[0] - scrollX) * SHIP_W,
								upper, animTimer);
					}
					upper += SHIP_H;
				}
			}
			// Shots in flight (5959 steps, set by launchProjectile) are drawn over the rows.
			for (int shooter = 1; shooter <= 100; shooter++)
				if (stateBuffer[shooter + 5959] > 0) drawObjectMarkers(shooter);
			// Effects and builds follow all rows, so they draw over the map.
			updateEffects();
			tickBuilds();
			// The fixed indicator at (218, 11) needs both counters to be zero. defenceFlagPlaced takes
			// precedence over attackFlagPlaced.
			if ((actionTarget == 0) && (activeEffects == 0)) {
				if (defenceFlagPlaced) {
					drawFrame(30, 218, 11, animTimer);
				} else if (attackFlagPlaced) {
					drawFrame(31, 218, 11, animTimer);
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
					if (tileState(
							slotData[usageMode][o][0]
									+ byteTable[dataOffsets[141] + 0 + h],
							slotData[usageMode][o][1] + byteTable[dataOffsets[141] + 9
									+ h]) == 0) {
						drawFrame(68,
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
					&& (tileState(tileId, tile2No) == 0)) {
				drawFrame((5 * (1 - objects[0][4][t])) + 68,
						(tileId - scrollX + 0) * TILE_W,
						(tile2No - scrollY + 0) * TILE_H,
						animTimer);
			}
		}
	}

    /*
     * Runs the game's main canvas: it draws the selection box and unit markers, rebuilds the HUD
     * panel, plays black-bar screen transitions and cutscene frames, loads and prepares scenes, draws
     * a run-length colored minimap, advances turns and dispatches cursor input each frame. Nearly all
     * state is held in shared fields. Data tables live in byteTable at starts given by dataOffsets,
     * and per-entity values live in stateBuffer at fixed strides plus an entity index. HUD changes go
     * through animFrames (last value drawn) and actionFlags (change marks), and setting hudDirty
     * requests a redraw. loadScene sets busy and stores scroll and flag state that advanceTurn later
     * restores, so the two run as a pair.
     */


    /**
     * Draws the rectangle between the anchor cell and the cursor cell, then adds blinking corner
     * markers around the unit under the cursor. Cells are 22 by 16 pixels and cursorCol/cursorRow
     * are screen cells, so map cells are those plus scrollX/scrollY.
     */
    private void drawSelectionRect() {
        if (this.cursorActive) {
            int startCol;
            // The left edge is the smaller of the anchor's screen column and the cursor column, so
            // the box also works when the anchor is to the right of the cursor.
            if (this.anchorX - this.scrollX <= this.cursorCol) {
                startCol = this.anchorX - this.scrollX;
            } else {
                startCol = this.cursorCol;
            }
            this.screenPosition = startCol;
            // selStartX and selStartY hold the start cell plus the scroll, minus one.
            this.selStartX = this.screenPosition + this.scrollX - 1;
            int startRow;
            if (this.anchorY - this.scrollY <= this.cursorRow) {
                startRow = this.anchorY - this.scrollY;
            } else {
                startRow = this.cursorRow;
            }
            this.selRectTop = startRow;
            this.selStartY = this.selRectTop + this.scrollY - 1;
            this.screenPosition *= 22;
            this.selRectTop *= 16;
            // dx is the cursor's map column minus anchorX; its absolute value plus one is the box
            // width in cells. Example: anchorX 5, scrollX 2, cursorCol 6 gives start column 3, dx 3
            // and a width of 4 cells, which is 88 pixels.
            int dx = this.scrollX + this.cursorCol - this.anchorX;
            int dy = this.scrollY + this.cursorRow - this.anchorY;
            int absDx = dx;
            if (dx < 0) {
                absDx = dx * -1;
            }
            this.selWidth = absDx + 1;
            int absDy = dy;
            if (dy < 0) {
                absDy = dy * -1;
            }
            this.selHeight = absDy + 1;
            int width = (absDx + 1) * 22;
            int height = (absDy + 1) * 16;
            // Outline with a one-pixel shadow under it
            graphicsLayers[this.frameMap[1]].setColor(0);
            // The +11/+8 offset is half a cell; the black copy is drawn first at +1,+1 so the
            // colored outline drawn next lands on top.
            drawOutline(graphicsLayers[this.frameMap[1]], this.screenPosition + 11 + 1, this.selRectTop + 8 + 1, width, height);
            graphicsLayers[this.frameMap[1]].setColor(1105252);
            drawOutline(graphicsLayers[this.frameMap[1]], this.screenPosition + 11, this.selRectTop + 8, width, height);
        }
        // Read in map coordinates; for a marked unit the negated cell value is the entity index
        // used in stateBuffer.
        byte cell = this.tileMap[this.scrollY + this.cursorRow][this.scrollX + this.cursorCol];
        if (classifyHealth(cell) == 0) {
            int x = (this.stateBuffer[-cell + 8383] - this.scrollX) * 22;
            int y = (this.stateBuffer[-cell + 8444] - this.scrollY) * 16;
            // The unit's footprint in cells comes from byteTable sub-table 138, with width and
            // height rows 26 apart, selected by the value stored for this unit; the result is then
            // scaled to pixels.
            int w = this.byteTable[this.dataOffsets[138] + 104 + this.stateBuffer[-cell + 8749]] * 22;
            int h = this.byteTable[this.stateBuffer[-cell + 8749] + (this.dataOffsets[138] + 130)] * 16;
            // Corner markers around the unit under the cursor
            this.drawFrame(6, x, y, this.blinkPhase);
            // Corner sprites 6 to 9 are placed top-left, top-right, bottom-left and bottom-right;
            // blinkPhase sets their animation frame, and updateFrame resets it after each action.
            this.drawFrame(7, x + w, y, this.blinkPhase);
            this.drawFrame(8, x, y + h, this.blinkPhase);
            this.drawFrame(9, x + w, h + y, this.blinkPhase);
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
        // hudHeight minus gateKind.
        drawRegionSafe(graphicsLayers[this.frameMap[0]], layerImages[this.frameMap[1]], 0, 0, 264, this.panelHeight, 0, this.hudHeight - this.gateKind, 0);
        // Each of the 20 flagged slots is marked dirty and drawn at the y offset that hudOffsets
        // gives for its row in sub-table 195; bytes 20 to 39 of that table choose an extra image.
        for (byte slot = 0; slot < 20; slot++) {
            if (this.flags[slot]) {
                this.dirtyFlags[slot] = true;
                this.drawEntities(slot, 0, this.hudOffsets[this.byteTable[this.dataOffsets[195] + 0 + slot]]);
                this.colorSlot = this.frameMap[0];
                // Mode 1 draws image 524 at hudHeight, but not while currentScreen is 20; mode 2 draws
                // image 528 heightOffset pixels above y 320.
                if (this.byteTable[this.dataOffsets[195] + 20 + slot] == 1 && this.currentScreen != 20) {
                    this.drawSpriteTree(524, 0, this.hudHeight + 0);
                } else if (this.byteTable[this.dataOffsets[195] + 20 + slot] == 2) {
                    this.drawSpriteTree(528, 0, 320 - this.heightOffset);
                }
            }
        }
        this.frameMap[8] = 2;
        this.frameMap[9] = 2;
    }


    /**
     * Refreshes the group and menu HUD slots. New values go into actionFlags first, and the loop
     * then turns them into change marks.
     */
    private void updateHudGroups() {
        this.actionFlags[47] = this.moveState;
        // Groups 2 and 3 fill slots 48 and 49: 2 if the group is active, 1 if its first groupUnits
        // entry is positive, otherwise 0.
        for (int i = 0; i < 2; i++) {
            int state;
            if (this.activeGroup == i + 2) {
                state = 2;
            } else if (this.groupUnits[i + 2][0] > 0) {
                state = 1;
            } else {
                state = 0;
            }
            this.actionFlags[i + 48] = (byte) state;
        }
        this.actionFlags[50] = (byte) (this.messageCodes[0] + 41);
        this.actionFlags[51] = this.byteTable[this.dataOffsets[304] + this.messageCodes[0]];
        // Covers five slots starting at the index in sub-table 195, byte 69. A changed value is
        // copied into animFrames and its pending byte becomes 1; for example a pending 2 over a
        // stored 1 leaves animFrames at 2 and pending at 1. A -1 slot is left alone.
        for (int i = this.byteTable[this.dataOffsets[195] + 60 + 9]; i < this.byteTable[this.dataOffsets[195] + 60 + 9] + 5; i++) {
            if (this.actionFlags[i] != -1) {
                if (this.animFrames[i] != this.actionFlags[i]) {
                    this.animFrames[i] = this.actionFlags[i];
                    this.actionFlags[i] = 1;
                    this.hudDirty = true;
                } else {
                    this.actionFlags[i] = 0;
                }
            }
        }
    }


    /**
     * Copies the 23 stats of the active slot into animFrames, starting at the base in sub-table
     * 195, byte 64. Each stat's field offset comes from addressTable through sub-table 147.
     */
    private void updateHudStats() {
        for (int i = 0; i < 23; i++) {
            if (this.stateBuffer[this.addressTable[this.byteTable[this.dataOffsets[147] + i]] + this.activeSlot]
                    != this.animFrames[this.byteTable[this.dataOffsets[195] + 60 + 4] + i]) {
                this.hudDirty = true;
                this.animFrames[this.byteTable[this.dataOffsets[195] + 60 + 4] + i] = this.stateBuffer[this.addressTable[this.byteTable[this.dataOffsets[147] + i]]
                        + this.activeSlot];
                this.actionFlags[this.byteTable[this.dataOffsets[195] + 60 + 4] + i] = 1;
            }
        }
        // Slots 11 and 12 are always redrawn together: a change in either marks both.
        if (this.actionFlags[11] == 1 || this.actionFlags[12] == 1) {
            this.actionFlags[12] = 1;
            this.actionFlags[11] = 1;
        }
        if (this.stateBuffer[this.activeSlot + 3636] == 0) {
            this.animFrames[29] = 0;
        }
        // Slot 14 is recomputed on every call and gets no pending mark, so it is drawn only when
        // some other slot triggers a redraw.
        this.animFrames[14] = (short) (this.stateBuffer[this.activeSlot + 6868] + 108);
    }


    /**
     * Picks the status message or icon. A positive animFrames[4] wins; it is queued as
     * shownTextId, and status slots 3 and 5 are suppressed for that redraw.
     */
    private void updateHudStatus() {
        if (this.animFrames[4] > 0) {
            this.shownTextId = this.animFrames[4];
            this.actionFlags[3] = -1;
            this.actionFlags[5] = -1;
            this.hudDirty = true;
        } else if (this.animFrames[5] != this.actionCodes[this.cursorIndex] || this.dirtyFlags[this.currentMode]) {
            this.animFrames[5] = this.actionCodes[this.cursorIndex];
            this.actionFlags[3] = 1;
            this.actionFlags[5] = 1;
            short icon;
            // Codes of 10 and above map to code + 11 (12 gives 23); codes 0 to 9 map to code + 12
            // (3 gives 15). For negative codes the icon is 41 or 29 depending on the flags, and
            // otherwise it is the entity field at 6868 + 108, indexed by the negated code.
            if (this.actionCodes[this.cursorIndex] >= 10) {
                icon = (short) (this.actionCodes[this.cursorIndex] + 21 - 10);
            } else if (this.actionCodes[this.cursorIndex] >= 0) {
                icon = (short) (this.actionCodes[this.cursorIndex] + 12);
            } else if (this.heroChoicePending) {
                icon = 41;
            } else if (!this.pickingUnit && this.hasRemainder) {
                icon = 29;
            } else {
                icon = (short) (this.stateBuffer[-this.actionCodes[this.cursorIndex] + 6868] + 108);
            }
            this.animFrames[3] = icon;
            // Slot 4 is set to -1 so that updateHudGroups-style passes skip it while the icon slot
            // is shown.
            this.actionFlags[4] = -1;
            this.hudDirty = true;
        }
    }


    /**
     * Runs the screen transition for one frame, then any cutscene frame. A positive comboCount
     * closes black bars from top and bottom by 4 pixels per frame. Once it passes 164 it becomes
     * negative, and the reveal counts up by 4 until it reaches -48 or more; handleAutoScreens is
     * called at both of those points.
     */
    private void drawTransition() {
        if (this.comboCount > 0 && !this.attackFlag2) {
            this.comboCount += 4;
            graphicsLayers[GameCanvas.activeLayer].setColor(0);
            fillBox(graphicsLayers[GameCanvas.activeLayer], 0, 0, 240, this.comboCount + 16);
            fillBox(graphicsLayers[GameCanvas.activeLayer], 0, 336 - this.comboCount, 240, this.comboCount);
            this.fastMode = true;
            // Returns early while the bars are closing, so the cutscene steps below never run
            // during that phase. Example: 161 becomes 165, and since 165 - 4 > 160 it flips to
            // -165.
            if (this.comboCount - 4 <= 160) {
                return;
            }
            this.comboCount = -this.comboCount;
            this.fastMode = false;
            this.handleAutoScreens();
        }
        // For one frame the screen is blacked out above y 112 and from y 240, leaving only the
        // middle band open.
        if (this.enterPending && !this.attackFlag2) {
            this.dirtyFlags[12] = true;
            graphicsLayers[GameCanvas.activeLayer].setColor(0);
            fillBox(graphicsLayers[GameCanvas.activeLayer], 0, 0, 240, 112);
            fillBox(graphicsLayers[GameCanvas.activeLayer], 0, 240, 240, 96);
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
                    fillBox(graphicsLayers[GameCanvas.activeLayer], 0, 112, 240, 128);
                    byte frame = this.byteTable[this.dataOffsets[155] + 28 + this.entitySpeed];
                    int step;
                    // When fillValue is nonzero the frame counter stays frozen, and frameCounter
                    // drives the sprite instead.
                    if (this.fillValue == 0) {
                        step = this.blockedFlag;
                    } else {
                        step = this.frameCounter;
                    }
                    this.drawFrame(frame + 98, 120, 176, step);
                    this.drawFrame(104, 120, 176, this.frameCounter);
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
            this.fastMode = true;
            if (this.comboCount >= -48) {
                this.comboCount = 0;
                this.fastMode = false;
                this.handleAutoScreens();
            }
        }
        // HUD panels 12 and 17 are drawn at the top and at y 320 only when no transition is
        // running and portraitSlot is set.
        if (this.comboCount == 0 && this.portraitSlot != 0) {
            this.drawEntities((byte) 12, 0, 0);
            this.drawEntities((byte) 17, 0, 320);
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
                if (this.portraitSlot == 0) {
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
                this.drawMapLayer();
            }
            // In the attackFlag2 states the band is not redrawn each frame; instead a full rebuild
            // of panel, board and HUD happens once, on the frame the screen is entered.
            if (this.attackFlag2) {
                if (this.enterPending) {
                    this.enterPending = false;
                    this.redrawNeeded = true;
                    this.drawMapLayer();
                    this.drawMap();
                    this.resetFrame();
                    this.dirtyFlags[12] = true;
                }
            } else if (this.comboCount == 0 || this.enterPending) {
                this.entityAttack = 0;
                if (this.entitySpeed == 24) {
                    // Only entitySpeed 24 shakes the band: the copy is shifted down by
                    // entityAttack, and its height shrinks by the same amount so the source stays
                    // inside the 128-pixel band.
                    this.entityAttack = this.randomBelow(255, 8);
                }
                drawRegionSafe(graphicsLayers[this.frameMap[0]], layerImages[this.frameMap[1]], 0, 120, 264, 128 - this.entityAttack, 0, this.entityAttack + 120, 0);
                if (this.entitySpeed == 24) {
                    graphicsLayers[GameCanvas.activeLayer].setColor(0);
                    fillBox(graphicsLayers[GameCanvas.activeLayer], 0, 96, 240, 16);
                    fillBox(graphicsLayers[GameCanvas.activeLayer], 0, 240, 240, 16);
                }
                this.colorSlot = 0;
                // The clip fields describe the band while drawMap runs, and are then set to 528
                // by 704 afterwards.
                this.clipX = 0;
                this.clipY = 120;
                this.clipW = 264;
                this.clipH = 128;
                setClipRect(graphicsLayers[this.colorSlot], this.clipX, this.clipY, this.clipW, this.clipH);
                this.drawMap();
                this.clipX = 0;
                this.clipY = 0;
                this.clipW = 528;
                this.clipH = 704;
                setClipRect(graphicsLayers[this.colorSlot], this.clipX, this.clipY, this.clipW, this.clipH);
            }
        }
    }


    /**
     * Loads scene currentCode. The steps run in order because later lookups use currentState and
     * entityRange set earlier.
     */
    private void loadScene() {
        this.cancelDragSelection();
        this.clearEffects();
        this.lockKind = 0;
        this.animTicks = 0;
        this.renderer.seekPage(this.currentCode);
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
        // currentScreen is saved in returnScreen, and advanceTurn restores it when the scene
        // ends without chaining.
        this.returnScreen = this.currentScreen;
        this.currentScreen = 17;
        this.comboCount = this.byteTable[this.dataOffsets[155] + 56 + this.currentState];
        if (this.comboCount == 1) {
            this.resetFrame();
        }
        // advanceTurn adds the same one back to scrollY in its non-9 branch.
        if (this.currentState != 9 && !this.attackFlag2 && this.comboCount != 1) {
            --this.scrollY;
        }
        // flags[3] is skipped, so buffer index 3 holds flags[4]; advanceTurn passes this buffer to
        // setVisiblePanels in the same order.
        this.flagsBuffer = new boolean[] { this.flags[0], this.flags[1], this.flags[2], this.flags[4], this.flags[5], this.flags[6], this.flags[7], this.flags[8], this.flags[9] };
        this.setFlags(true, true, false, false);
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
            // lampKind is changed between setTile and createUnit calls, so each group is placed
            // while a different value is in force.
            this.lampKind = 1;
            this.boardPanel.placeUnits(4, 46, 9, (byte)0, (byte)9);
            this.createUnit((byte)0, (byte)48, (byte)9, (byte)3, (byte)0);
            this.stateBuffer[2934] = 14;
            this.stateBuffer[611] = 2;
            this.lampKind = 2;
            this.boardPanel.placeUnits(1, 44, 9, (byte)1, (byte)2);
            this.boardPanel.placeUnits(1, 45, 11, (byte)1, (byte)2);
            this.stateBuffer[658] = 7;
            this.boardPanel.placeUnits(1, 48, 11, (byte)1, (byte)2);
            this.stateBuffer[659] = 5;
            this.boardPanel.placeUnits(2, 48, 9, (byte)1, (byte)2);
            this.stats[0][17] = 0;
        }
        else if (this.currentCode == 38) {
            this.boardPanel.clearBoard();
            this.spawnUnit((byte)0, 2, 52, 18, 2, true, -1);
            this.spawnUnit((byte)0, 2, 54, 16, 2, true, -1);
            this.spawnUnit((byte)0, 2, 55, 19, 2, true, -1);
            this.spawnUnit((byte)0, 2, 58, 19, 2, true, -1);
            this.lampKind = 0;
            this.boardPanel.placeUnits(5, 60, 12, (byte)0, (byte)0);
            this.lampKind = 2;
            this.addEffect(57, 17, 1);
            this.renderer.clearState();
        }
        else if (this.currentCode == 43) {
            this.placeUnits(52, 7);
        }
        else if (this.currentCode == 45) {
            this.boardPanel.clearEnemies();
            this.placeUnits(57, 30);
            this.addObject(1, 54, 30, 5);
            this.addObject(1, 54, 31, 5);
            this.addObject(1, 55, 31, 5);
            this.addObject(1, 55, 32, 5);
        }
        else if (this.currentCode == 48) {
            // Runs loadObjects at level 2, sets board phase 6 and finishes it, then places the
            // level 3 units.
            this.level = 2;
            this.loadObjects();
            this.boardPanel.phase = 6;
            this.finishScene();
            this.level = 3;
            this.spawnUnit((byte)0, 24, 18, 67, 2, true, -1);
            this.spawnUnit((byte)0, 25, 19, 69, 2, true, -1);
            this.spawnUnit((byte)0, 25, 21, 71, 2, true, -1);
            this.stats[0][12] = 0;
            this.createUnit((byte)0, (byte)26, (byte)69, (byte)60, (byte)0);
            this.stats[0][17] = 1;
            this.boardPanel.placeUnits(7, 26, 69, (byte)0, (byte)2);
            this.addEffect(23, 69, 1);
            this.boardPanel.placeUnits(2, 1, 69, (byte)1, (byte)3);
            this.createUnit((byte)1, (byte)21, (byte)69, (byte)60, (byte)0);
            this.stateBuffer[659] = 0;
            this.stateBuffer[2982] = 42;
            this.centerOn(53, -2);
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
        this.drawSprite(this.spriteTable[1][1181] & 4095, -11, -8);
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
                    // updateCellColor sets cellColor for that map cell, and the comparison below reads
                    // that field.
                    this.updateCellColor(this.minimapX + col, this.minimapY + row);
                }
                if (atRowEnd == 0 && this.cellColor == lastColor) {
                    ++lastCol;
                }
                else {
                    // Example: colors A A B. Column 2 flushes A at x -11 with width 10 and starts
                    // B; the end-of-row step flushes B at x -1 with width 5.
                    if (lastCol > 0) {
                        graphicsLayers[this.colorSlot].setColor(lastColor);
                        fillBox(graphicsLayers[this.colorSlot], startCol * 5 - 11, (this.areaY + startRow) * 4 - 8, lastCol * 5, 4);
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
        this.boardPanel.disbandParty();
        // nextChapter runs with busy briefly false, and busy is set back to true afterwards because
        // the scene is still running.
        if (this.currentCode == 26) {
            this.busy = false;
            this.nextChapter();
            this.busy = true;
        }
        if (this.currentState == 9) {
            this.boardPanel.finishPhase();
        }
        else if (this.currentCode == 28) {
            this.addEffect(5, 11, 0);
            this.boardPanel.scriptSideMask &= 0xFE;
            this.boardPanel.resourceGoals[this.byteTable[this.dataOffsets[292] + 4]] = 0;
        }
        else if (this.currentCode == 34) {
            this.addEffect(48, 15, 5);
            this.boardPanel.scriptSideMask = 0;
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
            this.centerOn(this.fillValue, -2);
            this.renderer.clearState();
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
            this.scrollY = ((this.attackFlag2 || this.byteTable[this.dataOffsets[155] + 56 + this.currentState] == 1) ? this.scrollY : ((byte)(this.scrollY + 1)));
            this.prevScrollY = this.scrollY;
        }
        else {
            this.scrollX = this.prevScrollX;
            this.scrollY = this.prevScrollY;
        }
        // busy is cleared before clampScroll, so it runs as normal play.
        this.busy = false;
        this.clampScroll();
        this.prevScrollX = this.scrollX;
        this.prevScrollY = this.scrollY;
        // The listed codes, and code 2 when tutorialFlags is 0, chain into the next code in place of
        // restoring play. All others restore the flags saved in loadScene and currentScreen; only code
        // 59 skips setting actionTaken.
        if (this.currentCode != 0 && this.currentCode != 1 && (this.currentCode != 2 || this.tutorialFlags != 0) && this.currentCode != 32 && this.currentCode != 36 && this.currentCode != 37 && this.currentCode != 39 && this.currentCode != 46 && this.currentCode != 47 && this.currentCode != 49 && this.currentCode != 55) {
            if (this.currentCode != 59) {
                this.actionTaken = 1;
            }
            this.redrawNeeded = true;
            this.setVisiblePanels(this.flagsBuffer[0], this.flagsBuffer[1], this.flagsBuffer[2], this.flagsBuffer[3], this.flagsBuffer[4], this.flagsBuffer[5], this.flagsBuffer[6], this.flagsBuffer[7], this.flagsBuffer[8]);
            // Restoring a taller bar moves the view down again, and handleAutoScreens restores
            // prevScrollY, so it is saved once more here.
            this.prevScrollY = this.scrollY;
            this.currentScreen = this.returnScreen;
        }
        else {
            ++this.currentCode;
            this.currentScreen = 28;
            this.advanceScene(this.currentCode);
            // Chaining into code 47 uses currentScreen 18 and takes auraKind from sub-table 154, byte
            // 8.
            if (this.currentCode == 47) {
                this.currentScreen = 18;
                this.auraKind = this.byteTable[this.dataOffsets[154] + 8];
            }
        }
    }


    /**
     * Handles input for one frame. Cursor movement and press handlers run first, then any queued
     * action, then dialog and animation.
     */
    private void updateFrame() {
        this.tickFlash();
        // Release takes priority over press; with neither, idleCounter restarts.
        if (this.cursorActive && this.armorFlag) {
            this.armorFlag = false;
            this.collectSelection();
        }
        else if (this.buttonDown && this.controlMode != 3) {
            this.armorFlag = false;
            this.countIdle();
        }
        else {
            this.idleCounter = 0;
        }
        // flashTimer separates a hold (4 or more with controlMode 1) from a short press (1 to 3,
        // unless cornerKeyHeld).
        if (this.flashTimer >= 4 && this.controlMode == 1) {
            this.moveSelectionToGroup();
        }
        else if (this.flashTimer > 0 && this.flashTimer < 4 && !this.cornerKeyHeld) {
            this.selectGroupChange();
        }
        if (this.fireTapped) {
            this.fireTapped = false;
            this.pressTicks = 4;
            this.armorFlag = false;
            byte cell = this.tileMap[this.scrollY + this.cursorRow][this.scrollX + this.cursorCol];
            // Checks run in priority order. An altIndex from 51 to 100 moves the cursor onto that
            // piece's stored position (x at +0, y at +101) and selects it; otherwise the cell
            // under the cursor decides.
            if (this.controlMode == 1 && this.altIndex >= 51 && this.altIndex <= 100) {
                this.cursorCol = (byte)(this.stateBuffer[this.altIndex + 0] - this.scrollX);
                this.cursorRow = (byte)(this.stateBuffer[this.altIndex + 101] - this.scrollY);
                this.applyGroup(this.altIndex);
            }
            else if (this.controlMode == 1 && classifyRange(cell) != 0) {
                this.applyGroup(cell);
            }
            else if (this.controlMode == 3) {
                this.handleCommand();
            }
            else if (classifyRange(cell) == 0) {
                this.handleSelection(cell);
            }
            else if (this.controlMode == 0 && classifyHealth(cell) == 0) {
                this.selectBuilding((byte)(-cell));
            }
            else if (classifyRange(this.altIndex) == 0) {
                this.handleSelection(this.altIndex);
                this.cursorCol = (byte)(this.stateBuffer[this.altIndex + 0] - this.scrollX);
                this.cursorRow = (byte)(this.stateBuffer[this.altIndex + 101] - this.scrollY);
            }
            this.animate = true;
            // Resetting blinkPhase restarts the corner markers drawn by drawSelectionRect.
            this.blinkPhase = 0;
        }
        this.handleMapKeys();
        // A new animation step is taken only when no movement is still in progress. Steps are
        // turned into pixels at 11 and 8, half of the 22 by 16 cell.
        if (this.dirX == 0 && this.dirY == 0 && !this.bottomDirty) {
            this.moveCursor();
            this.actionTarget = this.dirX * 11;
            this.activeEffects = this.dirY * 8;
        }
    }

    /*
     * Holds the shared game state for a board screen and drives its input, cursor, action-list and
     * drawing logic from that state. Key handling consumes the static cancel and confirm requests,
     * while moveCursor steps a cursor inside a scrolling viewport and records the scroll direction in
     * dirX and dirY, which drawMinimapStrip later reads. loadActions fills actionCodes and sizes the visible
     * list, and marks a layer dirty so that drawEntities redraws it. Sprite runs come from spriteTable
     * and mapTiles and are drawn onto graphicsLayers chosen through frameMap and colorSlot. Per-unit
     * data lives in the flat stateBuffer, each field at a fixed base offset plus a slot or negated
     * unit index.
     */


    /**
     * Handles a cancel or confirm request first and then a pending actionState. A permitted
     * confirm starts a transition animation and returns before actionState is checked.
     */
    private void handleMapKeys() {
        // Animation 10 is the default and 11 is used on a setback. For example, at level 5 with
        // delta -2 the result is 11, and at level 8 it is 11 only when canAdvance is false.
        int animId = 10;

        if (leftSoftKey) {
            leftSoftKey = false;
            // Cancel does nothing in controlMode 3; otherwise it returns to controlMode 2 and rebuilds
            // the action list.
            if (controlMode != 3) {
                setVisiblePanels(true, false, false, false, true, false, false, false, false);
                controlMode = 2;
                loadActions();
            }
        } else if (rightSoftKey) {
            rightSoftKey = false;
            if (controlMode == 3) {
                commandCode = 0;
                setCommand(-1);
            } else if (controlMode != 1 && activeGroup == -1) {
                actionTaken = 0;
                if (level < 7) {
                    if (delta <= -1) animId = 11;
                } else if (!canAdvance) {
                    animId = 11;
                }
                currentScreen = (byte) animId;
                returnScreen = 28;
                animTicks = 0;
                enterPending = true;
                confirmed = false;
                // The cursor and scroll positions are saved so they can be restored after the
                // transition.
                prevPosX = cursorCol;
                prevPosY = cursorRow;
                prevScrollX = scrollX;
                prevScrollY = scrollY;
                return;
            } else {
                resetRequested = true;
                return;
            }
        }

        if (actionState == 1) {
            // Resetting to -1 makes each result run only once.
            actionState = -1;
            if (moveState == 1) {
                moveState = 0;
                cursorCol = cursorOffX;
                // scrollX is chosen so that scrollX + cursorCol lands on the start column. For
                // example, start 12 with cursorOffX 4 gives cursorCol 4 and scrollX 8.
                scrollX = (byte) (dashBytes[0][0] - cursorCol);
                cursorRow = cursorOffY;
                scrollY = (byte) (dashBytes[1][0] - cursorRow);
                clampScroll();
                redrawNeeded = true;
            }
        } else if (actionState == 3) {
            actionState = -1;
            // Level 3 only sets action codes; every other level starts animation 19 with both
            // locks set and reinitialises the level.
            if (level == 3) {
                startAction((byte) 20, (byte) 1, (byte) 0);
            } else {
                actionTaken = 0;
                currentScreen = 19;
                enterPending = true;
                shownTextId = -1;
                lockDown = true;
                lockUp = true;
                fastMode = true;
                prevPosX = cursorCol;
                prevPosY = cursorRow;
                prevScrollX = scrollX;
                prevScrollY = scrollY;
                centerCamera();
                drawGrid();
            }
        }
    }


    /**
     * Acts only while targetValid is set, branching on commandCode. 100 applies a bonus, a
     * negative code retargets currentUnit, 0 to 3 queue an order in objects, and larger codes
     * search for a target at the cursor offset.
     */
    private void handleCommand() {
        if (targetValid) {
            if (commandCode == 100) {
                // bonusB takes precedence and clears bonusA and attackFlagPlaced; bonusA alone only sets
                // attackFlagPlaced.
                if (bonusBActive) {
                    defenceFlagPlaced = bonusBActive;
                    bonusAActive = false;
                    attackFlagPlaced = false;
                    boardPanel.markThreats();
                } else if (bonusAActive) {
                    attackFlagPlaced = bonusAActive;
                    boardPanel.markThreats();
                }
                // The absolute map cell is the scroll origin plus the cursor position inside the
                // box.
                flagCell[0] = (byte) (scrollX + cursorCol);
                flagCell[1] = (byte) (scrollY + cursorRow);
                setCommand(-1);
            } else if (commandCode < 0) {
                // currentUnit takes selectedUnit's position (fields 8383 and 8444), and field 2828
                // becomes 43 - commandCode; for example, -3 gives 46.
                stateBuffer[currentUnit + 3131] = stateBuffer[selectedUnit + 8383];
                stateBuffer[currentUnit + 3232] = stateBuffer[selectedUnit + 8444];
                stateBuffer[currentUnit + 2828] = (byte) (-commandCode + 44 - 1);
                stateBuffer[currentUnit + 6161] = 3;
            } else if (commandCode <= 3) {
                orderSlot = 0;
                while (orderSlot < 29 && objects[0][0][orderSlot] != 0) orderSlot++;
                objects[0][1][orderSlot] = (byte) commandCode;
                // A code-3 order stores the absolute cursor cell and ends the command. Codes 0 to
                // 2 record the unit pair only when currentUnit is in 1..50.
                if (objects[0][1][orderSlot] == 3) {
                    objects[0][0][orderSlot] = (byte) selectedUnit;
                    objects[0][2][orderSlot] = (byte) (scrollX + cursorCol);
                    objects[0][3][orderSlot] = (byte) (scrollY + cursorRow);
                    setCommand(-1);
                } else if (classifyRange(currentUnit) == 0) {
                    objects[0][0][orderSlot] = (byte) selectedUnit;
                    objects[0][2][orderSlot] = (byte) currentUnit;
                }
            } else if (inBounds(scrollX + cursorOffsetX, scrollY + cursorOffsetY)) {
                if (spawnUnit((byte) 0, commandCode, cursorOffsetX + scrollX, cursorOffsetY + scrollY, 1, false, -1) > 0) {
                    setCommand(-1);
                    controlMode = 2;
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
        if (cellsDirty) return;

        if (keyLeft) {
            // keyLeft steps the horizontal cursor to the left.
            if (cursorCol > cursorOffX) cursorCol--;
            else if (scrollX > 0) {
                scrollX--;
                dirX = -1;
            } else if (cursorCol > 0) cursorCol--;
        } else if (keyRight) {
            if (cursorCol < cursorOffX) cursorCol++;
            else if (scrollX < mapWidth - boxWidth) {
                scrollX++;
                dirX = 1;
            } else if (scrollX + cursorCol < mapWidth - 1 + 0) cursorCol++;
        } else if (keyUp) {
            if (cursorRow > cursorOffY) cursorRow--;
            else if ((scrollY > 0 && !flags[4]) || (scrollY > 1 && flags[4])) {
                scrollY--;
                dirY = -1;
            } else if (cursorRow > 0) cursorRow--;
        } else if (keyDown) {
            if (cursorRow < cursorOffY) cursorRow++;
            else if (scrollY < mapHeight - boxHeight - 1 - (heightOffset >> 5)) {
                scrollY++;
                dirY = 1;
            } else if (scrollY + cursorRow < mapHeight - 2 + 0 - (heightOffset >> 5)) cursorRow++;
        }
    }


    private void loadActions() {
        int limit = 6;
        int start = 0;

        // Any exception, such as an index past byteTable, ends the load silently with fields only
        // partly updated.
        try {
            if (!flags[2] && !flags[5] && !flags[6]) return;

            actionCodeCount = 0;
            for (int idx = 0; idx < actionCodes.length; idx++) actionCodes[idx] = 0;
            // Filling starts from an empty list; the same call sets doorKind back to 99.
            doorKind = 99;

            if (flags[2]) {
                buildActionCodes();
                buildQueue();
                addDefaultActions();
            } else if (flags[5]) {
                addUnitActions();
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
                    actionCodeCount++;
                }
            } else {
                clearActions();
                return;
            }

            if (abortRequested) {
                // Pull the cursor back while the visible window runs past the list
                while (scrollOffset + entityCooldown > actionCodeCount && cursorIndex != 0) {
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
            entityCooldown = maxListRows;
            // The visible row count is min(maxListRows, actionCodeCount).
            if (actionCodeCount < entityCooldown) entityCooldown = actionCodeCount;
            entityCount = listItemSpacing * entityCooldown;
            // Centres the list in 240 pixels. For example, listItemSpacing 20 with 5 rows gives 100, so
            // the top is (240 - 100 + 9) / 2 = 74.
            entityScore = (240 - entityCount + 9) / 2;
            updateMoveFlags();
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
     * 10, or defenceFlagPlaced, or attackFlagPlaced with bit 64 of field 7979; otherwise message 12 is shown.
     */
    private void selectUnit(byte slot, byte code) {
        int cap = 2;

        if (stateBuffer[slot + 505] >= 10 || defenceFlagPlaced || (attackFlagPlaced && (stateBuffer[slot + 7979] & 64) != 0)) {
            // A code naming a unit of type 6 switches to that unit's action list instead of
            // moving; units are stored at negated indexes.
            if (classifyHealth(code) == 0 && stateBuffer[-code + 8749] == 6) {
                setFlags(true, false, true, false);
                selectedUnit = -code;
                controlMode = 2;
                loadActions();
            } else {
                // With attackCooldown above 1, or when the unit is already on the cursor cell,
                // blink is set and an idle unit gets state 3 and starts its move.
                if (attackCooldown > 1 || (stateBuffer[slot + 3131] == cursorCol + scrollX && stateBuffer[slot + 3232] == cursorRow + scrollY)) {
                    blink = true;
                    if (stateBuffer[slot + 7777] == 0) {
                        stateBuffer[slot + 7777] = 3;
                        boardPanel.pickMode(slot);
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

                stateBuffer[slot + 3131] = (byte) (cursorCol + scrollX);
                stateBuffer[slot + 3232] = (byte) (cursorRow + scrollY);
                // Mask 223 clears bit 32 of field 7979.
                stateBuffer[slot + 7979] = (byte) (stateBuffer[slot + 7979] & 223);
                stateBuffer[slot + 6161] = 2;
                stateBuffer[slot + 4747] = code;
                buttonIndex = (byte) (cursorCol + scrollX);
                markerRow = (byte) (cursorRow + scrollY);
                // attackFlag becomes 2 only when the cell is set in both tileState layers and the
                // code is in 51..100, or is classifyHealth 1, or is a wall; otherwise it is 1.
                if ((classifyRange(code) != 1 && classifyHealth(code) != 1 && !isLetterCode(code))
                        || tileState(cursorCol + scrollX, cursorRow + scrollY) != 0) {
                    cap = 1;
                }
                attackFlag = (byte) cap;
            }
        } else {
            boardPanel.queueAdvice((byte) 12, slot, 0);
        }
    }


    /**
     * Draws sprite entry 1181 and its scrolled image, then repaints the strip of 5x4-pixel cells
     * that came into view on the edge given by dirX and dirY.
     */
    private void drawMinimapStrip() {
        int col = 0;
        int rowStart = 0;

        colorSlot = activeLayer;

        // Bits 12-13 of the entry select a 128-pixel vertical page.
        int yOffset = ((spriteTable[1][1181] >> 12) & 3) << 7;

        drawSprite(spriteTable[1][1181] & 0xFFF,
                mapTiles[1][1181] + 120 + 11,
                mapTiles[2][1181] + 160 + 8 + yOffset);

        // (dirX + 1) / 2 is 1 only for dirX 1, and (1 - dirX) / 2 is 1 only for dirX -1. Source
        // and destination offsets therefore differ by one 5-pixel column, or one 4-pixel row
        // vertically, according to the scroll direction.
        drawRegionSafe(
                graphicsLayers[activeLayer],
                layerImages[frameMap[1]],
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
                layerImages[frameMap[0]],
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
                updateCellColor(minimapX + startX, minimapY + row);
                graphicsLayers[colorSlot].setColor(cellColor);
                // updateCellColor leaves the colour for each cell in cellColor, and cells are drawn 5x4
                // pixels offset by (-11, -8).
                fillBox(graphicsLayers[colorSlot], 5 * startX - 11, (areaY + row) * 4 - 8, 5, 4);
            }
        } else if (dirX == 0) {
            for (; col < areaColumns; col++) {
                updateCellColor(minimapX + col, minimapY + startY);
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
            boolean pending = updateSpriteStates();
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
                    entryX = mapTiles[1][idx];
                    entryY = mapTiles[2][idx];

                    // Modes 13 to 16 use a fixed origin (120, 110) instead of the caller's
                    // offsets.
                    if (mode >= 13 && mode <= 16) {
                        entryX += 120;
                        entryY += 110;
                    } else {
                        entryX += offsetX;
                        entryY += offsetY;
                    }

                    entryX = ((s >> 14) & 3) * 128 + entryX;
                    entryY += shift;

                    // Entry 1011 first draws entry 1007's sprite with animFrames[3]. Setting baseX
                    // to 0 then keeps the final drawLayoutEntry branch from drawing 1011 itself.
                    if (idx == 1011) {
                        baseX = spriteTable[1][1007] & 4095;
                        drawOffsetX = animFrames[3];
                        drawLayoutEntry(sub, 1007);
                        baseX = 0;
                    }

                    if (idx == 1010) {
                        drawList(idx, costType, entryY);
                    } else if (idx == 1137) {
                        drawSelectionBox(idx, entryX, entryY);
                    } else if (sub == 0 && ((mapTiles[3][idx] & 255) >> 6) == 3) {
                        graphicsLayers[colorSlot].setColor(0);
                        byte divisor = 99;
                        if (idx == 1030) {
                            divisor = stateBuffer[activeSlot + 6767];
                        }
                        if (drawOffsetX >= 0) {
                            int amount = mapTiles[23][baseX] * drawOffsetX / divisor;
                            fillBox(graphicsLayers[colorSlot], mapTiles[1][idx] + amount + 1, entryY, mapTiles[23][baseX] - amount + shift, 4);
                        }
                    } else {
                        // Sprite ids 3 and 4 with sub 3 are drawn by renderer, sized from the
                        // previous entry's sprite times 4. It prepares again only on a dirty layer
                        // or a slot change.
                        if (sub == 3 && baseX >= 3 && baseX <= 4) {
                            if (shownTextId != -1) {
                                if (dirtyFlags[currentMode] || shownTextId != lastSlot) {
                                    renderer.wrapText(drawX, drawY, mapTiles[23][spriteTable[1][idx - 1] & 4095] * 4, mapTiles[24][spriteTable[1][idx - 1] & 4095] * 4, shownTextId, (mapTiles[3][idx] & 255) >> 6, baseX - 3);
                                }
                                if (lastSlot != shownTextId) {
                                    lastSlot = shownTextId;
                                    questCounter = 0;
                                }
                                shownCounter = questCounter;
                                renderer.drawLines(graphicsLayers[colorSlot], questCounter);
                            }
                        } else if (baseX != 0) {
                            drawLayoutEntry(sub, idx);
                        }
                    }
                }
            }

            // Because the flag is cleared only here, an exception leaves the layer dirty and the
            // next call redraws it fully.
            renderer.drawSegments(graphicsLayers[colorSlot]);
            dirtyFlags[currentMode] = false;
        } catch (Exception ex) {
        }
    }


    /**
     * Resolves unit to a sprite run (drawIndex, drawCount) and a kind limit. Pass 0 draws the run
     * directly and other passes hand it to drawItems. The eight-entry scratch arrays are cleared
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

        if (classifyHealth(unit) != 2) {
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
        } else if (isInRange(unit)) {
            // Door fields sit 61 entries above the negated index, at bases 9833 and 9933.
            idxAdj = negUnit - 61;
            unit = stateBuffer[idxAdj + 9833];
            byte unitType = stateBuffer[idxAdj + 9933];
            drawIndex = spriteTable[0][unit + 27 - 1];
            drawCount = mapTiles[0][unit + 27 - 1];
            drawMode = pass;
            maxKind = unitType;
        } else if (classifyTerrain(unit) != 2) {
            int kindLimit;
            if (classifyTerrain(unit) != 3) {
                // Reads the map tile at the absolute cell. kindLimit is 1 for the tile itself, 2
                // for the entry linked through field 4545, and 0 when neither applies.
                scoreBuffer[0] = tileMap[scrollY + cellY][scrollX + cellX];
                if (classifyTerrain(scoreBuffer[0]) != 2) {
                    if (classifyTerrain(scoreBuffer[0]) == 1) {
                        // Pass -1 routes the tile to drawItems instead of drawing it directly.
                        pass = -1;
                    }
                    // The group is -91 - code, stepped down by 3 until it is at most 22; for
                    // example, code -120 gives 29, then 26, 23 and 20.
                    unit = 20 - (scoreBuffer[0] + 111);
                    kindLimit = 1;
                } else if (classifyTerrain(stateBuffer[scoreBuffer[0] + 4545]) != 2) {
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
            baseOffsetX = areaOriginX;
            baseOffsetY = areaOriginY;
            unit -= 1000;
            drawIndex = spriteTable[0][unit];
            drawCount = mapTiles[0][unit];
            // Before any action is taken, this fills fixed preview values into the scratch and
            // state fields, with three fields cycling on animTimer.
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
                stateBuffer[3031] = (byte) (animTimer % 8);
                stateBuffer[3032] = (byte) (animTimer % 8);
                stateBuffer[3033] = (byte) (animTimer % 10);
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
            // Codes from 175 map to group code - 146 (180 gives 34), and are drawn entityAttack
            // pixels lower.
            unit = unit - 180 + 34;
            drawIndex = spriteTable[0][unit];
            drawCount = mapTiles[0][unit];
            baseOffsetY += entityAttack;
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
                    drawSpriteTree(spriteTable[1][drawIndex] & 4095,
                            (cellX - dx) * 22 + mapTiles[1][drawIndex],
                            (cellY - dy) * 16 + mapTiles[2][drawIndex]);
                }
                drawIndex++;
            } while ((mapTiles[3][drawIndex] & 7) == 0 && (mapTiles[3][drawIndex] & 255) >> 6 != 0);
        } else {
            drawItems(idxAdj, maxKind, (byte) unit, baseOffsetX, baseOffsetY, drawMode);
        }

        // Clears the per-call scratch after drawing, so drawItems still sees scoreBuffer as the
        // list walk filled it.
        for (byte idx = 0; idx < 8; idx++) {
            scoreBuffer[idx] = 0;
            actedFlags[idx] = 0;
            movedFlags[idx] = 0;
        }
    }

    /*
     * Draws a tile map and its pieces, places actor sprites, lays out screen panels and moves a cursor
     * through lists and step sequences. Most methods share results through instance fields rather than
     * return values. For example, setSprite leaves code, chestPosition, minePosition, cursorPosition
     * and lampPosition for drawSprites, drawActorOverlays and checkCursor to read, and drawItems advances
     * drawIndex across pieces. Packed tables are read by bit field: byteTable is indexed from
     * dataOffsets entries, and spriteTable and mapTiles hold frames, offsets and flags. centerCamera
     * reads the boxHeight that setVisiblePanels computes, so it gives current results only after a layout
     * change has run through setVisiblePanels.
     */


    // Dibuja las piezas del grupo actual según su tipo (3 bits bajos de mapTiles[3]).
    private void drawItems(int unit, byte d, byte sumd, int absX, int absY, byte st) {
        // Phase passed to drawFrame. Type 6 pieces add to it and wrap it into 0..119, and kind 4
        // pieces may replace it, so it carries over between pieces within one call.
        int tabMientras = animTimer;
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
                // bits 6-7. For example, 0xCB gives ff 3, t 1 and spriteLevel 3.
                int ff = mapTiles[3][drawIndex] & 7;
                byte t = (byte) ((mapTiles[3][drawIndex] & 0x3f) >> 3);
                spriteLevel = (mapTiles[3][drawIndex] & 0xff) >> 6;
                currentType = scoreBuffer[t];
                // Bits 14-15 of the entry add a horizontal offset in 128-pixel steps, so a value
                // of 2 gives 256. The low 12 bits are the frame.
                int bOff = (spriteTable[1][drawIndex] & 0xc000) >> 14 << 7;
                // Kind 0 is drawn only when st is 2 and the level equals d exactly.
                if (ff == 0 && st == 2 && spriteLevel == d) {
                    drawSpriteTree(spriteTable[1][drawIndex] & 0xfff, mapTiles[1][drawIndex] + absX + bOff,
                            mapTiles[2][drawIndex] + absY);
                } else if (ff == 1 && spriteLevel <= d) {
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
                            drawSpriteTree((spriteTable[1][drawIndex] & 0xfff) + computedValue,
                                    mapTiles[1][drawIndex] + absX + bOff, mapTiles[2][drawIndex] + absY);
                        }
                        moveCount++;
                    } else if (sumd == 4 && moveCount < 1) {
                        if (unit >= 31) {
                            drawSpriteTree((spriteTable[1][drawIndex] & 0xfff) + 2, mapTiles[1][drawIndex] + absX + bOff,
                                    mapTiles[2][drawIndex] + absY);
                        } else if (stats[0][0] >= 5) {
                            // Below 5 nothing is drawn. Otherwise 5..19 gives 0, 20..34 gives 1,
                            // and 35 or more gives 2.
                            computedValue = stats[0][0] > 35 ? 2 : (stats[0][0] - 5) / 15;
                            drawSpriteTree((spriteTable[1][drawIndex] & 0xfff) + computedValue,
                                    mapTiles[1][drawIndex] + absX + bOff, mapTiles[2][drawIndex] + absY);
                        }
                        moveCount++;
                    } else {
                        // This branch also covers sumd 6 or 4 once their quota is spent, and draws
                        // the plain frame.
                        drawSpriteTree(spriteTable[1][drawIndex] & 0xfff, mapTiles[1][drawIndex] + absX + bOff,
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
                } else if (spriteLevel == 0 || spriteLevel <= d) {
                    int ix = drawIndex;
                    int frame = spriteTable[1][drawIndex] & 0xfff;
                    int cuadro;
                    boolean bDr;
                    if (ff == 6) {
                        // For example, animTimer 100, scrollY 5, cellY 10 and drawIndex 3 give
                        // 121, which wraps to 1.
                        tabMientras += scrollY + cellY + drawIndex * 2;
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
                    } else if (level == 3 && unit == 31 && t == 0) {
                        // On level 3 with unit 31 and slot 0, only frame 116 of kind 4 is drawn,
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
                                drawFrame(90, mapTiles[1][ix] + absX + bOff, mapTiles[2][ix] + absY, animTimer);
                            }
                        }
                    }
                    if (bDr) drawFrame(cuadro, mapTiles[1][ix] + absX + bOff, mapTiles[2][ix] + absY, tabMientras);
                }
            }
        } catch (Exception e) {}
        // Cleared on every exit, including after an exception.
        currentType = 0;
    }


    /**
     * Draws entityCooldown slots from actionCodes starting at scrollOffset, placed listItemSpacing apart
     * from x = entityScore. Entries may be actors (negative), counted items 0..8 or plain cells.
     * Arrows are added when the list can move.
     */
    private void drawList(int maxIndex, byte initialIndex, int y) {
        for (int i = 0; i < entityCooldown; i++) {
            drawIndex = maxIndex;
            int i1 = listItemSpacing * i;
            int o;
            // The cursor entry uses background 548 and the others 549. With initialIndex 2, only
            // the cursor entry is drawn.
            if (scrollOffset + i == cursorIndex) {
                o = 0;
            } else {
                if (initialIndex == 2) continue;
                o = 1;
            }
            drawSprite(spriteTable[1][maxIndex] & 0xfff, entityScore + i1, y - 1);
            drawSpriteTree(o + 548, entityScore + i1, y);
            byte item = actionCodes[scrollOffset + i];
            int x;
            int phase;
            if (item < 0) {
                // A negative item is the actor -item. doorPosition -8 sends setSprite down its
                // direct-code branch with code 8, or 14 if that actor's value at offset 1414 is
                // below 12.
                setSprite(-item, entityScore + i1 + 1, y + 8 + 2 + 3, -8, (byte) 29);
                // Cell 18 is drawn over the actor only for the cursor entry, and only while
                // hasRemainder is set and pickingUnit is clear.
                if (!hasRemainder || pickingUnit || scrollOffset + i != cursorIndex) continue;
                item = 18;
                x = entityScore + i1;
                phase = animTimer;
            } else {
                // Items 0..8 draw sprite 659+item with their amount. Mode 6 shifts the text by
                // (-1, 6) and drops the cursor marker. cursorBlocked is set only when marker cell 3 is
                // drawn.
                if (item <= 8) {
                    drawSpriteTree(item + 659, entityScore + i1, y);
                    int dy;
                    int dx;
                    if (stateBuffer[selectedUnit + 8749] == 6) {
                        dy = 6;
                        dx = -1;
                    } else {
                        dy = 0;
                        dx = 0;
                    }
                    renderer.addString(dx + (entityScore + i1 + 19) + 6, dy + (y + 5) + 2, 1,
                            String.valueOf(itemCounts[scrollOffset + i]), 0);
                    if (stateBuffer[selectedUnit + 8749] != 6 && scrollOffset + i < cursorIndex2
                            && scrollOffset + i == cursorIndex) {
                        drawFrame(3, entityScore + i1 + 6, y + 2 + 2, animTimer);
                        cursorBlocked = true;
                    }
                    continue;
                }
                x = entityScore + i1;
                // Items above 8 are drawn as cells, and only the cursor entry animates.
                phase = scrollOffset + i == cursorIndex ? animTimer : 0;
            }
            drawFrame(item, x, y, phase);
        }
        if (canMoveBack) {
            drawFrame(1, entityScore - 9, y + 8, blinkPhase);
        }
        if (canMoveForward) {
            // The -9 and +9 cancel, so the forward arrow sits at entityScore + entityCount.
            drawFrame(2, entityScore + entityCount - 9 + 9, y + 8, blinkPhase);
        }
    }


    // Calcula el cuadro del actor a partir de su tabla de estado.
    private void setSprite(int bannerPosition, int minePosition, int cursorPosition, int doorPosition, byte actorType) {
        // An exception leaves the fields it has already written in place, and skips drawSprites
        // and drawActorOverlays.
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
                // mapTiles rows 7 and 8 hold per-frame x and y offsets, and entityAttack shifts
                // every actor vertically.
                this.cursorPosition = mapTiles[8][frame] + entityAttack + this.cursorPosition;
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
            drawSprites();
            if (actionTaken != 0) drawActorOverlays();
        } catch (Exception e) {}
    }


    /**
     * Works on stateBuffer blocks for actor state and unit sW. Codes 92, 93 and 106 at offset 2828
     * force the original path. If the unit is linked to this actor, the link is cleared (original
     * path only) and the unit is reset. If the map cell at the actor's stored coordinates (offsets
     * 0 and 101) still holds it, those coordinates are recorded. detachChain runs last when open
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
            checkSelectedHit(sW);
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
                detachChain(sW, false);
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
                drawSpriteSafe(j, o, orX + (mapTiles[18][objPtr] + absX), mapTiles[19][objPtr] + absY);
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
        setVisiblePanels(button1Nav, layout, areaRect, boxes, false, false, false, false, false);
    }


    private void setVisiblePanels(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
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
            // When flag2 is set, messageCodes[0] chooses exactly one of flags 1 and 9.
            if (messageCodes[0] == 0) {
                dirtyFlags[1] = flags[1] = true;
                dirtyFlags[9] = flags[9] = false;
            } else if (messageCodes[0] != 0) {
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
            // Moves up to two rows and shifts cursorRow the opposite way to keep the box still on
            // screen. redrawNeeded is set only when both steps happen, and dirY being nonzero blocks a
            // further shift.
            dirY = 1;
            scrollY++;
            cursorRow--;
            if (scrollY < mapHeight - 1) {
                scrollY++;
                cursorRow--;
                redrawNeeded = true;
            }
        } else if (old > this.hudHeight && !flag4 && dirY == 0 && scrollY > 0) {
            dirY = -1;
            scrollY--;
            cursorRow++;
            if (scrollY > 0) {
                scrollY--;
                cursorRow++;
                redrawNeeded = true;
            }
        }

        // Priority goes 1, 2, 5, 6, 9. If none is set, actionType keeps its previous value.
        if (flags[1]) actionType = 1;
        else if (flags[2]) actionType = 2;
        else if (flags[5]) actionType = 5;
        else if (flags[6]) actionType = 6;
        else if (flags[9]) actionType = 9;

        heightOffset = columnHeights[byteTable[dataOffsets[195] + 0 + actionType]];

        byte old2 = boxHeight;
        // Counts the 16-pixel rows that fit. For example, hudHeight 22, heightOffset 40 and
        // layoutOffsets[2] 0 give 257/16 + 1 = 17 rows and a panelHeight of 288. bottomDirty is
        // set only when the count grows.
        boxHeight = (byte) ((319 - this.hudHeight - heightOffset + layoutOffsets[2]) / 16 + 1);
        if (boxHeight > old2) bottomDirty = true;
        panelHeight = boxHeight * 16;
        panelHeight += 16;
        layoutY[3] = layoutY[2] = panelHeight;
        // Rows 4, 5, 7 and 10 start below panel and bar, and row 11 ends at the bottom of the
        // reference column.
        layoutY[10] = layoutY[7] = layoutY[5] = layoutY[4] = panelHeight + this.hudHeight;
        layoutY[11] = layoutY[byteTable[dataOffsets[195] + 0 + actionType]]
                + columnHeights[byteTable[dataOffsets[195] + 0 + actionType]];
    }


    // Centra la cámara en la vista, limitada a los bordes del mapa.
    private void centerCamera() {
        int tx0 = 0;
        // Centers a cellWidth-wide window on the middle of the box, clamped to [0, mapWidth -
        // cellWidth]. For example, scrollX 10, cellWidth 8 and boxWidth 6 give 9.
        minimapX = scrollX - cellWidth / 2 + (boxWidth >> 1);
        if (minimapX < 0) minimapX = 0;
        else if (minimapX + cellWidth >= mapWidth) minimapX = mapWidth - cellWidth;
        if (barLevel > mapHeight) {
            // This is (barLevel - mapHeight) >> 1, so barLevel 20 and mapHeight 14 give 3. minimapY
            // is left unchanged in this case.
            areaY = barLevel - mapHeight >> 1;
        } else {
            minimapY = scrollY - barLevel / 2 + (boxHeight >> 1);
            if (minimapY < 0) minimapY = tx0;
            else if (minimapY + barLevel >= mapHeight) minimapY = mapHeight - barLevel;
        }
    }


    private boolean checkCursor() {
        // Always returns true. The work runs only in state 10, when not busy, with actionTaken 1
        // and a non-negative doorPosition, and it uses the fields from the last setSprite call.
        if (gameState != 10 || busy || actionTaken != 1 || doorPosition <= -1) return true;
        if (stateBuffer[bannerPosition + 909] != 0 && stateBuffer[bannerPosition + 909] == activeGroup
                || activeGroup == -1 && defaultEffect == bannerPosition) {
            drawSpriteTree(599, minePosition + mapTiles[12][actorIndex], cursorPosition + mapTiles[13][actorIndex]);
        } else if (altIndex == bannerPosition) {
            frameOffset = 1;
            if (altIndex >= 51) frameOffset = 3;
        }
        count = 0;
        // Bounds are inclusive and start one past selStartY and selStartX, so 3 rows by 4 columns
        // scan 12 cells.
        for (int y = selStartY + 1; y <= selStartY + selHeight; y++) {
            for (int x = selStartX + 1; x <= selStartX + selWidth; x++) {
                byte t = tileMap[y][x];
                if (t >= 1 && t <= 50 && stateBuffer[t + 1919] > 0) {
                    ++count;
                    if (t == bannerPosition) frameOffset = 1;
                }
            }
        }
        return true;
    }


    private static boolean isNotBlocker(int q) {
        // False only for -10.
        return (q == -10) ? false : true;
    }


    boolean inView(int x, int y) {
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
                if (!inBounds(x1 + dx, y1 + dy) || tileMap[y1 + dy][x1 + dx] != 0) {
                    allFree = false; continue;
                }
                if (avoidTilesCol && tileState(x1 + dx, y1 + dy) != 0) allFree = false;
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
        // Saves currentScreen and animTicks before they are replaced.
        this.returnScreen = currentScreen;
        this.pendingState = animTicks;
        this.confirmed = true;
        // Below level 7 the test is delta <= -1, otherwise it is !canAdvance. In this branch returnScreen
        // is overwritten with 21, so the saved step is lost.
        if (level < 7 ? delta <= -1 : !canAdvance) {
            this.transitionTask = 1;
            this.currentScreen = 22;
            this.shownTextId = 69;
            this.returnScreen = 21;
        } else {
            this.currentScreen = 16;
            this.shownTextId = 64;
        }
    }


    private void stepBack() {
        // Steps flagged 1 in the table move questCounter, unless lockUp is set. Other steps cycle
        // animTicks backward with wraparound.
        if (byteTable[dataOffsets[153] + 174 + currentScreen] == 1) {
            if (!lockUp) questCounter--;
        } else {
            // Step 12 moves two places, for example 5 to 3, or 0 to itemCount-1 via -1. Step 13
            // skips 0, so 1 goes to itemCount-1.
            if (currentScreen == 12) {
                animTicks--;
            } else if (currentScreen == 13 && animTicks == 1) {
                animTicks--;
            }
            animTicks = animTicks > 0 ? animTicks - 1 : itemCount - 1;
        }
    }


    private void stepForward() {
        if (byteTable[dataOffsets[153] + 174 + currentScreen] == 1) {
            if (!lockDown) questCounter++;
        } else {
            // Wraps from itemCount-1 to 0. Step 12 then forces an odd value, so with itemCount 6,
            // 2 goes to 3, 3 goes to 5 and 5 goes to 1. Step 13 skips 0.
            animTicks = animTicks < itemCount - 1 ? animTicks + 1 : 0;
            if (currentScreen == 12) {
                animTicks = animTicks / 2 * 2 + 1;
            } else if (currentScreen == 13 && animTicks == 0) {
                animTicks++;
            }
        }
    }

    /*
     * Runs the game screen of a tile-map strategy game: it decodes each level's map, places its
     * objects, steps a screen state machine held in currentScreen, keeps unit selection groups and
     * controls music playback. Almost all shared state lives in flat tables. byteTable is read at
     * positions found through dataOffsets, and stateBuffer holds per-unit entries at fixed offsets,
     * such as unitId + 909 for the unit's group number. resetAll zeroes the maps and groups before a
     * level is built. decodeLevelMap reads markers already present in tileMap, so cells left from an
     * earlier level survive unless resetAll ran first. setupLevel then places the view and saves it so
     * that state 28 can later return to it.
     */


	private void handleAutoScreens() {
		// Leaving state 31 sets level to expected, plus one when expected is at least 1. For
		// example, expected 3 gives level 4 and expected 0 leaves level 0. Both branches move to
		// state 22, so none of the checks below match in this same call.
		if (currentScreen == 31) {
			if (delta < expected && level < 7) {
				level = expected;
				if (level >= 1)
					level += 1;
				transitionTask = 0;
				currentScreen = 22;
				shownTextId = 69;
				returnScreen = 18;
			} else {
				transitionTask = 2;
				currentScreen = 22;
				shownTextId = 69;
				returnScreen = 28;
			}
			flagKind = halfIndex;
		}
		// Restores the view position that handleMusicChange saved in the prev* fields before it
		// switched to state 27. setVisiblePanels is given every flag except flags[3].
		if (currentScreen == 28) {
			setVisiblePanels(flags[0], flags[1], flags[2], flags[4], flags[5], flags[6], flags[7], flags[8],
					flags[9]);
			fastMode = false;
			cursorCol = prevPosX;
			cursorRow = prevPosY;
			scrollX = prevScrollX;
			scrollY = prevScrollY;
			redrawNeeded = true;
			actionTaken = 1;
			centerCamera();
		} else if (currentScreen == 19) {
			moveCursor();
			centerCamera();
		} else if (currentScreen == 30) {
			currentScreen = 16;
			shownTextId = 68;
			enterPending = true;
		} else if (currentScreen == 29) {
			// Setting the state to 28 makes the next call restore the saved view.
			setFlags(true, true, false, false);
			redrawNeeded = true;
			currentScreen = 28;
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
			setFlags(true, true, false, false);
			selectedUnit = 0;
			anchorX = cursorCol + scrollX;
			anchorY = cursorRow + scrollY;
			clearSelection();
		}
	}


	private void updateScreen() {
		// The byte at dataOffsets[153] + state flags the states that share the main panel. A
		// focusPosition of -1 draws the animated-frame version of that panel instead.
		if (focusPosition == -1 && byteTable[(dataOffsets[153] + 0 + currentScreen)] == 1) {
			drawAnimatedMenu();
		} else if (byteTable[(dataOffsets[153] + 0 + currentScreen)] == 1) {
			drawMenuScreen();
		} else if (currentScreen == 23) {
			drawWaitScreen();
		} else if (currentScreen == 15) {
			drawPhaseScreen();
		} else if (currentScreen == 17) {
			drawTransition();
		} else if (currentScreen == 20) {
			drawHintScreen();
		} else if (currentScreen == 18) {
			// enterPending makes the first frame of a state redraw its static layers once; later
			// frames redraw only layer 13.
			if (enterPending) {
				enterPending = false;
				dirtyFlags[13] = true;
				dirtyFlags[11] = true;
				drawEntities((byte) 11, 0, 0);
				drawEntities((byte) 17, 0, 320);
			}
			drawEntities((byte) 13, 0, 0);
		} else if (currentScreen == 19) {
			drawOverviewScreen();
		} else if (currentScreen == 24) {
			if (enterPending) {
				enterPending = false;
				dirtyFlags[16] = true;
				dirtyFlags[11] = true;
				drawEntities((byte) 11, 0, 0);
				drawEntities((byte) 16, 0, 0);
				drawEntities((byte) 17, 0, 320);
			}
		} else if (currentScreen == 25) {
			drawCommandMenu();
		} else if (currentScreen == 27) {
			drawPausedScreen();
		} else if (currentScreen == 32) {
			if (enterPending) {
				enterPending = false;
				try {
					graphicsLayers[activeLayer].drawImage(Image.createImage("/l3"), 11, 8, Graphics.TOP | Graphics.LEFT);
				} catch (Exception e) {
				}
				dirtyFlags[17] = true;
				drawEntities((byte) 17, 0, 320);
			}
		}
		// drawAnimatedMenu points colorSlot at activeLayer while it draws; this resets it every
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
						groupUnits[4][selCount] = unitId;
						stateBuffer[unitId + 909] = 4;
					}
					selCount++;
				}
				scanColumn++;
			}
			scanRow++;
		}
		// With no unit found the selection clears. With exactly one, it becomes a single-unit
		// selection through handleSelection and group 4 is emptied.
		if (groupUnits[4][0] == 0) {
			controlMode = 0;
			defaultEffect = 0;
			activeGroup = -1;
		} else if (groupUnits[4][1] == 0) {
			stateBuffer[groupUnits[4][0] + 909] = 0;
			handleSelection(groupUnits[4][0]);
			groupUnits[4][0] = 0;
			activeGroup = -1;
		} else {
			activeGroup = 4;
			controlMode = 1;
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
		cornerKeyHeld = false;
		flashTimer = 0;
		// Command 7 targets group 2 and command 9 targets group 3; any other command only stops
		// the flash.
		switch (actionState) {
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
				id = groupUnits[activeGroup][selCount];
			} else if (selCount == 0) {
				id = defaultEffect;
			} else {
				id = 0;
			}
			unitId = id;
			groupUnits[0][selCount] = unitId;
			stateBuffer[groupUnits[groupTarget][selCount] + 909] = 0;
			groupUnits[groupTarget][selCount] = 0;
			selCount++;
		}
		selCount = 0;
		// Second pass: writes each copied unit into the target group and records the group number
		// in its stateBuffer entry.
		while (selCount < 50) {
			unitId = groupUnits[0][selCount];
			if (unitId != 0) {
				removeFromQueues(unitId);
				groupUnits[groupTarget][selCount] = unitId;
				stateBuffer[unitId + 909] = groupTarget;
			}
			selCount++;
		}
		controlMode = 1;
		activeGroup = groupTarget;
		defaultEffect = 0;
		setFlags(true, true, false, false);
	}


	private void selectGroupChange() {
		cornerKeyHeld = false;
		flashTimer = 0;
		switch (actionState) {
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
			centerOn(groupUnits[activeGroup][0], 0);
		} else if (groupUnits[groupTarget][0] != 0) {
			activeGroup = groupTarget;
			clearSelection();
			selShown = 0;
			selCount = 0;
			// Recounts the members and re-marks their group entry, because clearSelection has just
			// reset the entries of group 4.
			while (selCount < 50) {
				if (groupUnits[activeGroup][selCount] != 0) {
					stateBuffer[groupUnits[activeGroup][selCount] + 909] = activeGroup;
					selShown++;
				}
				selCount++;
			}
			controlMode = 1;
			defaultEffect = 0;
			setFlags(true, true, false, false);
		}
	}


	private void clearSelection() {
		for (int i = 0; i < 50; i++)
			if (groupUnits[4][i] != 0) {
				stateBuffer[groupUnits[4][i] + 909] = 0;
				groupUnits[4][i] = 0;
			}
	}


	private void cancelDragSelection() {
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
		cursorCol = cursorOffX;
		cursorRow = cursorOffY;
		// Clamps scrollX to the range 0 to mapWidth - 1 - boxWidth; for example, with mapWidth 40
		// and boxWidth 10 the maximum is 29. While busy is set, scrollY may stay negative. Its
		// upper bound is strict: with mapHeight 32 and boxHeight 10, scrollY ends at 20 or less.
		while (scrollX < 0)
			scrollX++;
		while (scrollY < 0 && !busy)
			scrollY++;
		while (scrollX + boxWidth > mapWidth - 1)
			scrollX--;
		while (scrollY + boxHeight >= mapHeight - 1)
			scrollY--;
	}


	private void tickFlash() {
		if (cornerKeyHeld) {
			// After activation the flash lasts 11 ticks; the timer ends once it passes 10.
			flashTimer++;
			if (flashTimer > 10) {
				cornerKeyHeld = false;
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
			groupUnits[4][i] = 0;
			groupUnits[3][i] = 0;
			groupUnits[2][i] = 0;
		}
		for (int i = 0; i < 10; i++)
			messageCodes[i] = 0;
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
				tileIds[i][j] = 0;
				tileMap[i][j] = 0;
			}
		}
		for (int i = 0; i < boxHeight + 3; i++) {
			for (int j = 0; j < boxWidth; j++)
				fogMap[i][j] = 0;
		}
		// When busy is set, both stats rows are kept, but stats[0][16] is always set to 1.
		if (!busy) {
			for (byte b = 0; b < 26; b++) {
				stats[1][b] = 0;
				stats[0][b] = 0;
			}
			stats[0][17] = 0;
		}
		stats[0][16] = 1;
		clearEffects();
		focusPosition = 0;
		pulse = 0;
		defenceFlagPlaced = false;
		attackFlagPlaced = false;
		pickingUnit = false;
		heroChoicePending = false;
		minimapY = 0;
		minimapX = 0;
		areaY = 0;
		delayTimer = 0;
		moveState = 0;
		boardPanel.initialize();
		centerCamera();
		resetRequested = true;
	}


	private void decodeLevelMap() {
		int i = 0;
		try {
			System.gc();
			Thread.yield();
			int i1 = 0;
			// Each level has two size bytes at dataOffsets[149]. currentX and costShort keep those
			// decoded dimensions to drive the stream loop, while mapWidth and mapHeight give the
			// playable area. Level 0 uses a fixed 40 by 32, and level 5 is 32 cells narrower.
			short s = byteTable[dataOffsets[149] + level * 2];
			currentX = s;
			mapWidth = s;
			short s1 = byteTable[dataOffsets[149] + level * 2 + 1];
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
						i8 = randomBelow(3, 3) + i;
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
							addEntry(i8 - 175 + 1, i5, i4,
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
					if (isInRange(tileMap[j][i4])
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
		cursorCol = cursorOffX;
		cursorRow = cursorOffY;
		// The start cell comes from two bytes per level at dataOffsets[150]. The scroll is that
		// cell minus the cursor offset, so the box sits over it. The clamped result is then saved
		// in the prev* fields for later restoring.
		scrollX = (byte) (byteTable[dataOffsets[150] + level * 2] - cursorCol);
		scrollY = (byte) (byteTable[dataOffsets[150] + level * 2 + 1] - cursorRow);
		clampScroll();
		prevScrollX = scrollX;
		prevScrollY = scrollY;
		prevPosX = cursorCol;
		prevPosY = cursorRow;
		boardPanel.refreshCounts();
	}


	private void drawAnimatedMenu() {
		// On the first frame only, paints the background bands and sets the motion flags for the
		// current state.
		if (enterPending) {
			enterPending = false;
			colorSlot = frameMap[1];
			graphicsLayers[colorSlot].setColor(9422847);
			fillBox(graphicsLayers[colorSlot], 0, -8, intTable[colorSlot], columnHeights[colorSlot]);
			graphicsLayers[colorSlot].setColor(940839);
			fillBox(graphicsLayers[colorSlot], 0, columnHeights[colorSlot] - 8 - 64, intTable[colorSlot], 64);
			areaOriginX = 0;
			areaOriginY = 248;
			drawArea(1118, (byte) 2);
			if (currentScreen != homeMode && currentScreen != 3 && currentScreen != 12 && currentScreen != 13
					&& currentScreen != 2 && currentScreen != altOptionState && currentScreen != 9 && currentScreen != 14) {
				if (currentScreen == 16 || currentScreen == 21 || currentScreen == 22) {
					actionFlags[53] = 1;
					actionFlags[54] = -1;
				}
			} else {
				actionFlags[53] = -1;
				actionFlags[54] = 1;
			}
			actionFlags[52] = -1;
		}
		colorSlot = activeLayer;
		graphicsLayers[colorSlot].drawImage(layerImages[frameMap[1]], 0, 328, Graphics.BOTTOM | Graphics.LEFT);
		graphicsLayers[colorSlot].setColor(9422847);
		fillBox(graphicsLayers[colorSlot], 0, 0, intTable[colorSlot], 80);
		// Four drifting sprites; one that has left the area starts again above it.
		for (int i = 0; i < 4; i++) {
			// A sprite past 240 is respawned above the area. Setting particleData[0][3] to -1000
			// forces all four sprites to respawn.
			if (particleData[0][i] > 240 || particleData[0][3] == -1000) {
				particleData[0][i] = -88 - randomBelow(65535, 60);
				particleData[1][i] = randomBelow(65535, 48);
				particleData[2][i] = randomBelow(255, 4);
			}
			int kind = particleData[2][i];
			// Higher kinds move faster: kind 0 moves 1 per frame and kind 3 moves 2.
			particleData[0][i] += (kind + 2) >> 1;
			int drift = randomBelow(255, 5) == 0 ? randomBelow(255, 3) - 1 : 0;
			particleData[1][i] += drift;
			drawSprite(kind + 1667, particleData[0][i], particleData[1][i]);
		}
		if (currentScreen != homeMode && currentScreen != 12 && currentScreen != 13 && currentScreen != 2
				&& currentScreen != altOptionState && currentScreen != 9 && currentScreen != 14) {
			if (currentScreen == 16 || currentScreen == 21 || currentScreen == 22) {
				actionFlags[53] = 1;
				actionFlags[54] = -1;
			}
		} else {
			actionFlags[53] = -1;
			actionFlags[54] = 1;
		}
		actionFlags[52] = -1;
		dirtyFlags[10] = true;
		drawSprite(1665, 120, 0);
		areaOriginX = 0;
		areaOriginY = 272;
		drawArea(1118, (byte) 1);
		drawEntities((byte) 10, 25, 64);
		dirtyFlags[17] = true;
		drawEntities((byte) 17, 0, 320);
	}


	private void loadObjects() {
		if (level == 3)
			lampKind = 0;
		short s = dataOffsets[(level + 250)];
		byte b = byteTable[(dataOffsets[262] + level)];
		// Each level has b records stored column by column: field k of record r is at s + k * b +
		// r. Records whose field 0 is -1 are skipped.
		for (byte b1 = 0; b1 < b; b1++) {
			if (byteTable[b * 0 + s + b1] != -1) {
				if (byteTable[b * 1 + s + b1] >= 0) {
					spawnUnit(byteTable[(b * 0 + s + b1)], byteTable[(b * 1 + s + b1)],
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
					createUnit(b2, b3, b4, b5, (byte) (b7 + (b6 >> 1)));
				} else if (byteTable[b * 1 + s + b1] == -2) {
					addEntry(1, byteTable[(b * 2 + s + b1)], byteTable[(b * 3 + s + b1)],
							byteTable[(b * 0 + s + b1)]);
				}
				// Each level has 22 stat bytes: the first 11 go to stats[0], and the next 11,
				// multiplied by 20, go to stats[1]. Level 2, for example, reads offsets 44 to 54
				// and 55 to 65. Levels 1 and 6 leave stats unchanged.
				if (b1 <= 10 && level != 1 && level != 6) {
					stats[0][b1] = byteTable[dataOffsets[263] + level * 11 * 2 + b1];
					stats[1][b1] = (short) (byteTable[(dataOffsets[263] + (level * 2 + 1) * 11 + b1)]
							* 20);
				}
			}
		}
		if (level == 0) {
			stateBuffer[7476] = 4;
			stateBuffer[7479] = 5;
		} else if (level == 3) {
			lampKind = 2;
		}
	}


	private void startMusic() {
		boardPanel.updateMenuState();
		// Picks one of the two tracks listed for levelIndex. The current player is reused only
		// when it is past the unrealized state and the track has not changed.
		musicIndex = bytesTable[(levelIndex * 2 + randomBelow(255, 2))];
		if (musicPlayer == null || musicPlayer.getState() <= Player.UNREALIZED || musicIndex != lastMusicIndex) {
			lastMusicIndex = musicIndex;
			stopMusic();
			musicPlayer = new MusicPlayer((new StringBuffer()).append("/s").append(musicIndex).toString(), "audio/midi");
		}
		musicPlayer.play(mode);
	}


	private void stopMusic() {
		if (musicPlayer != null) {
			// Sets the player to null so that the next startMusic creates a new one.
			musicPlayer.stop();
			musicPlayer.close();
			musicPlayer = null;
		}
	}


	private void handleMusicChange() {
		if (pausePending) {
			// Saves the current state and view position and switches to state 27. Later, state 28
			// in handleAutoScreens restores that view.
			if (currentScreen != 27 && gameOver) {
				itemSelected = true;
				actionTaken = 0;
				savedReturnScreen = returnScreen;
				returnScreen = currentScreen;
				currentScreen = 27;
				prevPosX = cursorCol;
				prevPosY = cursorRow;
				prevScrollX = scrollX;
				prevScrollY = scrollY;
			}
			for (; canvasHidden; tribes.sleep(10)) {
				warmingUp = false;
				Thread.yield();
			}
		}
		pausePending = false;
		resumePending = false;
		// Music restarts only in mode 2, when no player exists or it is not started.
		if (currentScreen != 27 && mode == 2
				&& (musicPlayer == null
						|| musicPlayer.getState() != Player.STARTED))
			startMusic();
		tribes.sleep(10);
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
			// appended from actionCodeCount, while counts are written from position 0.
			for (byte b1 = byteTable[(dataOffsets[144] + i)]; b1 < byteTable[(dataOffsets[144] + i + 1)];
					b1++) {
				if (byteTable[dataOffsets[143] + b1] + 0 >= 6 && cursorIndex2 == -1)
					cursorIndex2 = (byte) (b1 - byteTable[dataOffsets[144] + i]);
				actionCodes[actionCodeCount] = byteTable[(dataOffsets[143] + b1)];
				itemCounts[b1
						- byteTable[dataOffsets[144] + i]] = slotTable[0][chestKind][byteTable[dataOffsets[143] + b1]];
				actionCodeCount++;
			}
			doorKind = 9;
		} else if (stateBuffer[(selectedUnit + 8749)] == 6) {
			// Code 29 is added at most once: when the single unit, or any member of the active
			// group, has a positive entry at offset 3636.
			if (defaultEffect > 0) {
				if (stateBuffer[(defaultEffect + 3636)] > 0) {
					actionCodes[actionCodeCount] = 29;
					actionCodeCount++;
				}
			} else if (activeGroup != -1) {
				for (byte b1 = 0; groupUnits[activeGroup][b1] != 0; b1++) {
					if (stateBuffer[groupUnits[activeGroup][b1] + 3636] > 0) {
						actionCodes[actionCodeCount] = 29;
						actionCodeCount++;
						break;
					}
				}
			}
			// For example, stats[0][3] of 37 gives 7, and results above doorKind are capped to it.
			// Codes 0 to 5 are then added for each positive entry in stats[0][5..10].
			stats[0][6] = (short) (stats[0][3] / 5);
			if (stats[0][6] > doorKind)
				stats[0][6] = doorKind;
			for (byte b1 = 0; b1 < 6; b1++) {
				if (stats[0][b1 + 5] > 0) {
					actionCodes[actionCodeCount] = b1;
					itemCounts[actionCodeCount] = (byte) stats[0][b1 + 5];
					actionCodeCount++;
				}
			}
		} else if (stateBuffer[(selectedUnit + 8749)] == 8) {
			// Adds twice the unit's entry at offset 9115 as codes counting up from 19; for
			// example, an entry of 2 gives codes 19 to 22.
			for (; b < stateBuffer[(selectedUnit + 9115)] * 2; b++) {
				actionCodes[actionCodeCount] = (byte) (b + 19);
				actionCodeCount++;
			}
		}
	}

    /*
     * Drives a menu-and-screen state machine for a unit-based game on a MIDP Canvas. List builders
     * append codes to actionCodes, with actionCodeCount as the fill count: a negative code is a negated
     * unit slot, and a non-negative code is a command. handleListKeys moves cursorIndex and scrollOffset
     * over that list, then confirms or cancels through executeAction and cancelAction. runFrame drives
     * the screens: currentScreen is the current screen, and returnScreen and savedReturnScreen act as a two-level
     * return stack. Script bytes read from byteTable at dataOffsets-based positions choose the next
     * screen. Every method works through shared fields, so the order in which they set and consume
     * flags matters.
     */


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
            this.actionCodes[this.actionCodeCount] = (byte)(-this.candidateList[n4]);
            this.actionCodeCount = (byte)(this.actionCodeCount + 1);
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
            this.actionCodes[this.actionCodeCount] = 28;
            this.actionCodeCount = (byte)(this.actionCodeCount + 1);
        } else if (this.stateBuffer[this.selectedUnit + 8627] != 1 && this.stateBuffer[this.selectedUnit + 8749] < 12 && this.stateBuffer[this.selectedUnit + 9115] < this.maxCounts[this.stateBuffer[this.selectedUnit + 8749]]) {
            this.actionCodes[this.actionCodeCount] = 16;
            this.actionCodeCount = (byte)(this.actionCodeCount + 1);
        }
        if (this.stateBuffer[this.selectedUnit + 8627] == 1) {
            this.actionCodes[this.actionCodeCount] = 27;
            this.actionCodeCount = (byte)(this.actionCodeCount + 1);
        } else if (this.stateBuffer[this.selectedUnit + 8505] < this.stateBuffer[this.selectedUnit + 8566] && this.stateBuffer[this.selectedUnit + 8749] < 12) {
            this.actionCodes[this.actionCodeCount] = 26;
            this.actionCodeCount = (byte)(this.actionCodeCount + 1);
        }
        this.actionCodes[this.actionCodeCount] = 17;
        this.actionCodeCount = (byte)(this.actionCodeCount + 1);
    }


    /**
     * In pickingUnit mode, lists every occupied slot from 1 to 50 (field 1919 positive) as a negated
     * code. Types of 12 and above (field 1414) come first. The others follow only when
     * heroChoicePending is clear. bannerPosition is the loop counter, so it is left at 51. Otherwise it
     * lists the fixed command row.
     */
    private void addUnitActions() {
        if (this.pickingUnit) {
            // units of type 12 and above are listed first
            for (this.bannerPosition = 1; this.bannerPosition <= 50; this.bannerPosition++) {
                if (this.stateBuffer[this.bannerPosition + 1919] <= 0) continue;
                if (this.stateBuffer[this.bannerPosition + 1414] >= 12) {
                    this.actionCodes[this.actionCodeCount] = (byte)(-this.bannerPosition);
                    this.actionCodeCount = (byte)(this.actionCodeCount + 1);
                }
            }
            if (!this.heroChoicePending) {
                for (this.bannerPosition = 1; this.bannerPosition <= 50; this.bannerPosition++) {
                    if (this.stateBuffer[this.bannerPosition + 1919] <= 0) continue;
                    if (this.stateBuffer[this.bannerPosition + 1414] < 12) {
                        this.actionCodes[this.actionCodeCount] = (byte)(-this.bannerPosition);
                        this.actionCodeCount = (byte)(this.actionCodeCount + 1);
                    }
                }
            }
            this.setVisiblePanels(false, false, false, true, true, false, false, false, false);
            return;
        }
        // Code 10 is left out on level 3.
        if (this.level != 3) {
            this.actionCodes[this.actionCodeCount] = 10;
            this.actionCodeCount = (byte)(this.actionCodeCount + 1);
        }
        // defenceFlagPlaced chooses between the entries 15 and 12. executeAction clears defenceFlagPlaced on 15 and sets
        // bonusBActive on 12; 14 and 11 work the same way with attackFlagPlaced and bonusAActive.
        this.actionCodes[this.actionCodeCount] = (byte)(this.defenceFlagPlaced ? 15 : 12);
        this.actionCodeCount = (byte)(this.actionCodeCount + 1);
        if (!this.defenceFlagPlaced) {
            this.actionCodes[this.actionCodeCount] = (byte)(this.attackFlagPlaced ? 14 : 11);
            this.actionCodeCount = (byte)(this.actionCodeCount + 1);
        }
        this.actionCodes[this.actionCodeCount] = 13;
        this.actionCodeCount = (byte)(this.actionCodeCount + 1);
        this.actionCodes[this.actionCodeCount] = (byte)(23 + this.bannerKind);
        this.actionCodeCount = (byte)(this.actionCodeCount + 1);
    }


    /**
     * Handles one input step. The tests run in a fixed order, and at most one branch runs. A
     * positive attackCooldown above 1 only resets it, so the input is spent. keyLeft and keyRight
     * move the cursor by one. keyUp and keyDown change a value. With no confirm pending, rightSoftKey
     * triggers a cancel; a pending confirm runs the selected entry.
     */
    private void handleListKeys() {
        if (this.attackCooldown > 1) {
            this.attackCooldown = 0;
        } else if (this.keyLeft && this.ageCounter != 1) {
            // Moves back one row and stops at 0. When the cursor goes above the window, the window
            // scrolls back one row.
            if (this.cursorIndex >= 0) {
                if (this.cursorIndex > 0) {
                    this.cursorIndex = (byte)(this.cursorIndex - 1);
                }
                if (this.cursorIndex < this.scrollOffset) {
                    --this.scrollOffset;
                }
                this.hasRemainder = false;
                this.updateMoveFlags();
            }
        } else if (this.keyRight && this.ageCounter != 1) {
            if (this.cursorIndex < this.actionCodeCount - 1) {
                // Scrolls only when the cursor is on the last visible row. Example: entityCooldown 4,
                // scrollOffset 0, cursor 3: scrollOffset becomes 1 and the cursor becomes 4.
                if (this.cursorIndex >= this.entityCooldown - 1 && this.cursorIndex - this.scrollOffset == this.entityCooldown - 1) {
                    ++this.scrollOffset;
                }
                this.cursorIndex = (byte)(this.cursorIndex + 1);
                this.hasRemainder = false;
                this.updateMoveFlags();
            }
        } else if (this.keyUp && this.auraFlag) {
            // In flags[6] mode the adjust keys change questCounter, unless lockUp or lockDown
            // blocks that direction. Otherwise they change the count of the entry under the
            // cursor.
            if (this.flags[6]) {
                if (!this.lockUp) {
                    --this.questCounter;
                }
            } else if (this.itemCounts[this.cursorIndex] < this.doorKind) {
                this.itemCounts[this.cursorIndex] = (byte)(this.itemCounts[this.cursorIndex] + 1);
                this.slotTable[0][this.chestKind][this.actionCodes[this.cursorIndex]] = this.itemCounts[this.cursorIndex];
            }
        } else if (this.keyDown && this.auraFlag) {
            if (this.flags[6]) {
                if (!this.lockDown) {
                    ++this.questCounter;
                }
            } else if (this.itemCounts[this.cursorIndex] > 0) {
                this.itemCounts[this.cursorIndex] = (byte)(this.itemCounts[this.cursorIndex] - 1);
                this.slotTable[0][this.chestKind][this.actionCodes[this.cursorIndex]] = this.itemCounts[this.cursorIndex];
            }
        } else if (!this.armorFlag && !leftSoftKey) {
            if (rightSoftKey) {
                rightSoftKey = false;
                this.cancelAction();
            }
        } else {
            // Consumes the confirm request and sets pressTicks to 4. With lastCommand equal to 4
            // nothing is run; with controlMode 4 and lastCommand 3, setCommand(-2) runs instead of
            // the entry.
            this.armorFlag = false;
            leftSoftKey = false;
            this.fireTapped = false;
            this.pressTicks = 4;
            if (this.controlMode == 4 && this.lastCommand == 3) {
                this.setCommand(-2);
            } else if (this.lastCommand != 4) {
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
            // In pickingUnit mode, choosing the unit already held (defaultEffect) finishes the
            // selection. The unit is placed back when the tile map entry at its fields 101 and 0
            // is not the unit, it is reported to boardPanel when heroChoicePending is set, and it is
            // released. Otherwise the chosen unit becomes the held one.
            if (this.pickingUnit) {
                if (this.defaultEffect == this.activeSlot) {
                    if (this.tileMap[this.stateBuffer[this.defaultEffect + 101]][this.stateBuffer[this.defaultEffect + 0]] != this.defaultEffect) {
                        this.updateActor(this.defaultEffect, this.stateBuffer[this.defaultEffect + 4444], true, true);
                    }
                    if (this.heroChoicePending) {
                        this.stats[0][17] = this.defaultEffect;
                        this.heroChoicePending = false;
                        this.boardPanel.leaveHome(this.defaultEffect);
                    }
                    this.forgetUnit(this.defaultEffect);
                    this.pickingUnit = false;
                }
                this.defaultEffect = this.activeSlot;
            } else if (this.hasRemainder) {
                this.updateActor(this.activeSlot, this.selectedUnit, true, true);
                this.hasRemainder = false;
            } else {
                this.hasRemainder = true;
                this.abortRequested = true;
            }
            // Selects the negated field 4444 of the unit when its field 4646 is not negative and
            // its field 2828 is neither 92 nor 106; otherwise it selects the slot itself.
            this.centerOn(this.stateBuffer[this.activeSlot + 4646] >= 0 && this.stateBuffer[this.activeSlot + 2828] != 92 && this.stateBuffer[this.activeSlot + 2828] != 106 ? -this.stateBuffer[this.activeSlot + 4444] : this.activeSlot, 0);
            return;
        }
        if (this.flags[6]) {
            this.resetFlags();
            this.setCommand(0);
            // The command number is read from the table at dataOffsets[138] + 416, indexed by the
            // code.
            this.commandCode = this.byteTable[this.dataOffsets[138] + 416 + this.actionCodes[this.cursorIndex]];
            return;
        }
        if (this.actionCodes[this.cursorIndex] == 17) {
            this.setCommand(3);
            return;
        }
        if (this.actionCodes[this.cursorIndex] == 16 || this.actionCodes[this.cursorIndex] == 26) {
            // Codes 16 and 26 share this path; the second argument is true only for 16.
            this.disableBuilding(this.selectedUnit, this.actionCodes[this.cursorIndex] == 16);
            this.setFlags(true, true, false, false);
            this.controlMode = 0;
            return;
        }
        if (this.actionCodes[this.cursorIndex] == 27) {
            // Resets field 8566 from a table row chosen by field 9115 and a column chosen by field
            // 8749. Example: 9115 = 2 and 8749 = 3 read dataOffsets[138] + 8 * 26 + 3, that is
            // offset 211. Field 8505 is then clamped down to the new value.
            this.stateBuffer[this.selectedUnit + 8566] = this.byteTable[this.dataOffsets[138] + (this.stateBuffer[this.selectedUnit + 9115] + 7 - 1) * 26 + this.stateBuffer[this.selectedUnit + 8749]];
            if (this.stateBuffer[this.selectedUnit + 8505] > this.stateBuffer[this.selectedUnit + 8566]) {
                this.stateBuffer[this.selectedUnit + 8505] = this.stateBuffer[this.selectedUnit + 8566];
            }
            if (this.stateBuffer[this.selectedUnit + 8505] > this.byteTable[this.dataOffsets[138] + (this.stateBuffer[this.selectedUnit + 9115] + 7 - 1) * 26 + this.stateBuffer[this.selectedUnit + 8749]]) {
                this.stateBuffer[this.selectedUnit + 8505] = this.byteTable[this.dataOffsets[138] + (this.stateBuffer[this.selectedUnit + 9115] + 7 - 1) * 26 + this.stateBuffer[this.selectedUnit + 8749]];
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
            this.setVisiblePanels(true, false, false, false, false, true, false, false, false);
            this.abortRequested = true;
            return;
        }
        if (this.actionCodes[this.cursorIndex] == 11) {
            this.bonusAActive = true;
            this.setCommand(2);
            this.commandCode = 100;
            this.resetFlags();
            return;
        }
        if (this.actionCodes[this.cursorIndex] == 14) {
            this.attackFlagPlaced = false;
            this.bonusAActive = false;
            this.boardPanel.clearHunts();
            this.abortRequested = true;
            return;
        }
        if (this.actionCodes[this.cursorIndex] == 12) {
            this.bonusBActive = true;
            this.setCommand(2);
            this.commandCode = 100;
            this.resetFlags();
            return;
        }
        if (this.actionCodes[this.cursorIndex] == 15) {
            this.defenceFlagPlaced = false;
            this.bonusBActive = false;
            this.boardPanel.clearHunts();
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
            this.setCommand(2);
            // Maps codes 6, 7 and 8 to commands 20, 21 and 22.
            this.commandCode = this.actionCodes[this.cursorIndex] + 20 - 6;
            return;
        }
        if (this.actionCodes[this.cursorIndex] >= 6 && this.actionCodes[this.cursorIndex] != 29) {
            // Codes from 9 to 18 that no earlier branch handled do nothing, and nothing runs while
            // controlMode is 3.
            if (this.actionCodes[this.cursorIndex] < 19) return;
            if (this.controlMode == 3) return;
            byte by = 1;
            if (this.actionCodes[this.cursorIndex] == 22) {
                by = 2;
            }
            // Code 22 uses action type 2 and the other codes use 1. The command is code - 19, so
            // 19 gives 0 and 22 gives 3.
            this.setCommand(by);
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
    private void drawMenuScreen() {
        if (this.enterPending) {
            this.enterPending = false;
            this.cancelDragSelection();
            if (this.currentScreen == 10 || this.currentScreen == 11 || this.currentScreen == 12 || this.currentScreen == 13) {
                this.actionFlags[53] = -1;
                this.actionFlags[54] = 1;
            } else if (this.currentScreen == 16 || this.currentScreen == 21 || this.currentScreen == 22) {
                this.actionFlags[53] = 1;
                this.actionFlags[54] = -1;
            }
            this.actionFlags[52] = -1;
            this.dirtyFlags[10] = true;
        }
        this.drawEntities((byte)10, 25, 64);
        this.drawEntities((byte)17, 0, 320);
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
            this.stateBuffer[this.defaultEffect + 3131] = (byte)(this.cursorCol + this.scrollX);
            this.stateBuffer[this.defaultEffect + 3232] = (byte)(this.cursorRow + this.scrollY);
            // Action fields are 44 + code; for example code 2 stores 46. Fields 3131 and 3232 get
            // the cursor position plus the scroll offset.
            this.stateBuffer[this.defaultEffect + 2828] = (byte)(44 + this.actionCodes[this.cursorIndex]);
            this.stateBuffer[this.defaultEffect + 6161] = by;
            this.setFlags(false, true, false, true);
            this.controlMode = 1;
        } else if (this.activeGroup != -1) {
            // every member of the group gets the same target and action
            for (int n2 = 0; this.groupUnits[this.activeGroup][n2] > 0; ++n2) {
                this.stateBuffer[this.groupUnits[this.activeGroup][n2] + 3131] = (byte)(this.cursorCol + this.scrollX);
                this.stateBuffer[this.groupUnits[this.activeGroup][n2] + 3232] = (byte)(this.cursorRow + this.scrollY);
                this.stateBuffer[this.groupUnits[this.activeGroup][n2] + 2828] = (byte)(44 + this.actionCodes[this.cursorIndex]);
                this.stateBuffer[this.groupUnits[this.activeGroup][n2] + 6161] = by;
            }
            this.setFlags(true, true, false, false);
            this.controlMode = 1;
        } else {
            this.setCommand(1);
            // Command is -code - 1; for example code 0 gives -1 and code 29 gives -30.
            this.commandCode = -this.actionCodes[this.cursorIndex] - 1;
        }
        // Runs after every branch, so activeSlot becomes defaultEffect even when no unit was held.
        this.activeSlot = this.defaultEffect;
    }


    /**
     * Backs out one level. It does nothing while heroChoicePending is set. With controlMode 4 it only
     * calls setCommand(-1). Otherwise it returns to the held-unit menu, the group menu or the base
     * menu, in that order of preference. It then clears the selected unit, pickingUnit mode and
     * hasRemainder.
     */
    private void cancelAction() {
        if (this.heroChoicePending) {
            return;
        }
        this.abortRequested = false;
        if (this.controlMode == 4) {
            this.setCommand(-1);
        } else {
            if (this.defaultEffect != 0) {
                this.controlMode = 1;
                this.activeSlot = this.defaultEffect;
                this.setFlags(false, true, false, true);
            } else if (this.activeGroup != -1) {
                this.controlMode = 1;
                this.setFlags(true, true, false, false);
            } else {
                this.controlMode = 0;
                this.setFlags(true, true, false, false);
            }
            this.selectedUnit = 0;
            this.pickingUnit = false;
            this.clearSelection();
            this.hasRemainder = false;
        }
    }


    private void updateMoveFlags() {
        this.dirtyFlags[2] = true;
        // Action type 6 shows the arrows by cursor position. Other types show them by the scroll
        // window. Example: 6 entries, 4 visible rows, scrollOffset 1: both arrows show, 1 + 4 < 6.
        // At scrollOffset 2 the forward arrow goes.
        if (this.actionType == 6) {
            this.canMoveBack = this.cursorIndex > 0;
            this.canMoveForward = this.cursorIndex < this.actionCodeCount - 1;
        } else {
            this.canMoveBack = this.scrollOffset > 0;
            this.canMoveForward = this.scrollOffset + this.entityCooldown < this.actionCodeCount;
        }
        // A unit entry becomes activeSlot at once, so the board follows the cursor before anything
        // is confirmed.
        if (this.actionCodes[this.cursorIndex] < 0) {
            this.activeSlot = (byte)(-this.actionCodes[this.cursorIndex]);
            this.setVisiblePanels(false, false, this.flags[2], true, this.flags[5], false, false, false, false);
        } else if (this.flags[4]) {
            this.activeSlot = 0;
            this.setFlags(true, false, true, false);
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
     * Switches to unit picking (pickingUnit). It resets the cursor, the scroll window and the held unit,
     * then moves activeSlot forward to an occupied slot. The search starts from the current
     * activeSlot, and it needs an occupied slot at or after that index.
     */
    private void startSelection() {
        this.pickingUnit = true;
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
     * handleAutoScreens is skipped by the early return on screen 32. An exception ends the frame
     * quietly.
     */
    private void runFrame() {
        try {
            this.checkCancel();
            if (this.currentScreen == 22 || this.currentScreen == 23) {
                this.handleTransition();
            } else if (rightSoftKey) {
                rightSoftKey = false;
                this.advanceScreen();
            } else if (!this.armorFlag && !leftSoftKey && !this.endFlag || this.blockedFlag > 0 || this.comboCount != 0 || this.currentScreen >= 28 && this.currentScreen != 32) {
                if (this.keyUp) {
                    this.stepBack();
                } else if (this.keyDown) {
                    this.stepForward();
                }
            } else {
                this.endFlag = false;
                this.armorFlag = false;
                leftSoftKey = false;
                this.fireTapped = false;
                this.pressTicks = 4;
                if (this.currentScreen == 32) {
                    return;
                }
                this.processScript();
            }
            this.handleAutoScreens();
        }
        catch (Exception exception) {
        }
    }


    private void checkCancel() {
        // On screen 27 a confirm or cancel consumes the request and clears the selection. It pops
        // the return stack: currentScreen takes returnScreen and returnScreen takes savedReturnScreen. It restores
        // shownTextId and saves state when mode is positive.
        if (this.currentScreen == 27 && (this.armorFlag || leftSoftKey)) {
            this.armorFlag = false;
            leftSoftKey = false;
            this.fireTapped = false;
            this.pressTicks = 4;
            this.clearSelection();
            this.currentScreen = this.returnScreen;
            this.returnScreen = this.savedReturnScreen;
            this.enterPending = true;
            this.shownTextId = this.savedShownTextId;
            if (this.mode > 0) {
                this.startMusic();
            }
        }
    }


    /**
     * Runs the transition screens. It first moves to returnScreen and marks the screen as entered.
     * Step 0 starts the level's phase; when that leads to screen 18, the level message is shown.
     * Step 1 picks a target and chooses screen 10 or 11 as the result. Step 2 waits on loadRecord;
     * when it returns false, the next frame runs step 0.
     */
    private void handleTransition() {
        this.currentScreen = this.returnScreen;
        this.enterPending = true;
        if (this.transitionTask == 0) {
            this.loadLevel(this.level);
            if (this.currentScreen == 18) {
                this.setFlags(true, true, false, false);
                this.animPhase = 0;
                // advanceScene runs with the screen set to 28, and screen 18 is restored
                // afterwards.
                this.currentScreen = 28;
                this.advanceScene(this.byteTable[this.dataOffsets[303] + this.level]);
                this.currentScreen = 18;
            }
        } else if (this.transitionTask == 1) {
            // delta is incremented only while delayTimer is from 1 to 40.
            if (this.delayTimer > 0 && this.delayTimer < 41) {
                this.delta = (byte)(this.delta + 1);
            }
            // Levels below 7 use saveRecord(1) and the result is kept in delta. Later levels use
            // saveRecord(2) and keep it in canAdvance. On success shownTextId is 67 and on failure
            // 66.
            if (!this.saveRecord(this.level < 7 ? 1 : 2)) {
                if (this.level < 7) {
                    this.delta = -1;
                } else {
                    this.canAdvance = false;
                }
                this.shownTextId = 66;
            } else {
                this.shownTextId = 67;
                this.saveRecord(0);
            }
            if (this.level < 7) {
                this.returnScreen = (byte)(this.delta > -1 ? 10 : 11);
            } else {
                this.returnScreen = (byte)(this.canAdvance ? 10 : 11);
            }
            this.redrawNeeded = true;
            // actionTaken is 1 only while the board is drawn and the frame is finished here.
            this.actionTaken = 1;
            this.paintPlayfield();
            this.resetFrame();
            this.actionTaken = 0;
        } else if (this.transitionTask == 2) {
            if (!this.loadRecord(this.level >= 7 ? 2 : 1)) {
                this.returnScreen = this.currentScreen;
                this.transitionTask = 0;
                // Moves to screen 23 with step 0, so the next runFrame calls handleTransition
                // again and that runs loadLevel.
                this.currentScreen = 23;
            }
        }
    }


    /**
     * Leaves the current screen on a one-shot advance. It reads the per-screen byte tables in the
     * row at dataOffsets[153]; the blocks at offsets 29, 58, 87, 116 and 145 are each indexed by
     * currentScreen. A block value of 1 pops back to returnScreen, and a larger value jumps to that
     * screen. enterPending is always set at the end.
     */
    private void advanceScreen() {
        if (this.currentScreen == 32) {
            this.currentScreen = this.homeMode;
            this.enterPending = true;
            return;
        }
        // A value of 1 in block 29 sends any screen to 28; leaving screen 25 this way also clears
        // the pending action.
        if (this.byteTable[this.dataOffsets[153] + 29 + this.currentScreen] == 1) {
            if (this.currentScreen == 25) {
                this.setCommand(-1);
                this.abortRequested = false;
                this.initDone = false;
            }
            this.currentScreen = 28;
        } else if (this.currentScreen == this.homeMode) {
            this.returnScreen = this.currentScreen;
            this.currentScreen = 30;
        } else if (this.currentScreen == 20) {
            // Screen 20 is left only when its block 145 entry is 0; otherwise only enterPending
            // changes.
            if (this.byteTable[this.dataOffsets[153] + 145 + 20] == 0) {
                this.prevPosX = this.cursorCol;
                this.prevPosY = this.cursorRow;
                this.prevScrollX = this.scrollX;
                this.prevScrollY = this.scrollY;
                this.currentScreen = 28;
                this.setVisiblePanels(this.flagsBuffer[0], this.flagsBuffer[1], this.flagsBuffer[2], this.flagsBuffer[3], this.flagsBuffer[4], this.flagsBuffer[5], this.flagsBuffer[6], this.flagsBuffer[7], this.flagsBuffer[8]);
            }
        } else if (this.currentScreen == 16 && this.shownTextId == 60) {
            this.transitionTask = 0;
            this.currentScreen = 22;
            this.shownTextId = 69;
            this.returnScreen = 18;
        } else if (this.currentScreen == 2) {
            this.currentScreen = this.homeMode;
            this.animTicks = 0;
        } else if (this.currentScreen == this.altOptionState || this.currentScreen == 9) {
            this.currentScreen = 13;
            this.animTicks = 1;
        } else if (this.currentScreen == 14) {
            this.quitGame();
        } else if (this.byteTable[this.dataOffsets[153] + 58 + this.currentScreen] == 1) {
            // Screen 12 calls saveRecord(0) before the pop. A pop also takes returnScreen from
            // savedReturnScreen, restores animTicks from pendingState and sets gameOver.
            if (this.currentScreen == 12) {
                this.saveRecord(0);
            }
            this.currentScreen = this.returnScreen;
            this.returnScreen = this.savedReturnScreen;
            this.animTicks = this.pendingState;
            this.animPhase = 0;
            this.gameOver = true;
        } else if (this.byteTable[this.dataOffsets[153] + 58 + this.currentScreen] > 1) {
            this.currentScreen = this.byteTable[this.dataOffsets[153] + 58 + this.currentScreen];
            this.returnScreen = this.savedReturnScreen;
            this.animTicks = this.pendingState;
            this.animPhase = 0;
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
        byte by = this.byteTable[this.dataOffsets[151] + this.byteTable[this.dataOffsets[152] + this.currentScreen] + this.animTicks];
        // Sets altOptionState to 8 before the dispatch, so screen 8 reaches the enterLevel
        // branch in this same call.
        if (this.cheatUnlockLevels) {
            this.altOptionState = 8;
            this.campaignProgress = 4;
        }
        if (this.byteTable[this.dataOffsets[153] + 87 + this.currentScreen] == 1) {
            this.currentScreen = this.returnScreen;
        } else if (this.currentScreen == 19) {
            this.prevPosX = this.cursorCol;
            this.prevPosY = this.cursorRow;
            this.prevScrollX = this.scrollX;
            this.prevScrollY = this.scrollY;
            this.currentScreen = 28;
        } else if (this.currentScreen == 20) {
            this.confirmTarget();
        } else if (this.currentScreen == 18 || this.currentScreen == 17) {
            this.advanceScene(-1);
        } else if (this.currentScreen == 15) {
            this.stepDescent();
        } else if (this.currentScreen == 16) {
            this.handleEvent();
        } else if (this.currentScreen == 12) {
            this.applyOption();
        } else if (this.currentScreen == 13) {
            this.confirmChoice();
        } else if (this.currentScreen == this.altOptionState) {
            this.enterLevel();
        } else if (this.currentScreen == 9) {
            // The script byte chooses the level: the entry is at dataOffsets[249] + byte - 25.
            this.level = this.byteTable[by + this.dataOffsets[249] - 25];
            this.transitionTask = 0;
            this.currentScreen = 22;
            this.shownTextId = 69;
            this.returnScreen = 29;
        } else if (this.currentScreen == 24) {
            this.openScorePage();
        } else if (this.currentScreen == 25) {
            ++this.animTicks;
            // Screen 25 loops animTicks from 0 up to the length in dataOffsets[307] for the
            // current animPhase value, wrapping to 0. The frame is read from that animPhase's sequence and
            // stored in animFrames[4] plus 33.
            if (this.animTicks >= this.byteTable[this.dataOffsets[307] + this.animPhase]) {
                this.animTicks = 0;
            }
            this.animFrames[4] = (short)(this.byteTable[this.dataOffsets[305] + this.byteTable[this.dataOffsets[306] + this.animPhase] + this.animTicks] + 33);
            this.dirtyFlags[2] = true;
        } else if (this.currentScreen == 14) {
            // animTicks is narrowed to a byte here.
            savedSlot = (byte)this.animTicks;
            this.renderer.loadPage(0);
            this.renderer.loadPage(1);
            this.currentScreen = 16;
        } else if (by == 6) {
            this.currentScreen = 28;
        } else if (by == 0) {
            // Byte 0 shows screen 2 and saves the script position in pendingState; advanceScreen
            // later returns from screen 2 to homeMode.
            this.returnScreen = this.currentScreen;
            this.currentScreen = 2;
            this.pendingState = this.animTicks;
        } else if (by == 12) {
            this.level = 0;
            this.returnScreen = this.currentScreen;
            // Byte 12 sets the level to 0, then goes to screen 3 when expected is at least 0, or
            // to screen 13 at tick 1.
            if (this.expected > -1) {
                this.currentScreen = 3;
            } else {
                this.currentScreen = 13;
                this.animTicks = 1;
            }
            this.pendingState = 0;
        } else if (by == 13) {
            this.handleCancel();
        } else if (by == 10) {
            this.beginMove();
        } else if (by == 11) {
            this.currentScreen = 31;
        } else if (by == 9) {
            this.enterState();
        } else if (by == 5) {
            this.returnScreen = this.currentScreen;
            this.currentScreen = 30;
            this.pendingState = this.animTicks;
        } else if (by == 1) {
            this.stopMusic();
            // Bytes 1 and 3 open page screen 15 (back returns here), write 4 or 2 into its block 116
            // entry, set animPhase to 1 or 0 and show text 70 or 74.
            this.prepareRetreat();
            this.byteTable[this.dataOffsets[153] + 116 + this.currentScreen] = 4;
            this.animPhase = 1;
            this.renderer.seekPage(70);
        } else if (by == 3) {
            this.stopMusic();
            this.prepareRetreat();
            this.byteTable[this.dataOffsets[153] + 116 + this.currentScreen] = 2;
            this.animPhase = 0;
            this.renderer.seekPage(74);
        } else if (by == 2) {
            this.returnScreen = this.currentScreen;
            this.currentScreen = 12;
            this.pendingState = this.animTicks;
            this.animTicks = 1;
            // Rewrites entries 1 and 3 of screen 12's own script before jumping there. Example:
            // mode 4 stores 4 / 2 + 17 = 19; cursorLimit 1 stores 18.
            this.byteTable[this.dataOffsets[151] + this.byteTable[this.dataOffsets[152] + 12] + 1] = (byte)(this.mode / 2 + 17);
            this.byteTable[this.dataOffsets[151] + this.byteTable[this.dataOffsets[152] + 12] + 3] = (byte)(this.cursorLimit + 17);
        } else if (by == 4) {
            this.currentScreen = 32;
        } else if (by == 7) {
            this.endMove();
        } else if (by == 8) {
            this.returnScreen = this.currentScreen;
            this.currentScreen = 16;
            this.pendingState = this.animTicks;
            this.shownTextId = 63;
        }
        this.enterPending = true;
    }


    /**
     * Confirms the target on screen 20, but only when its block 145 entry is 0. Action kinds 14
     * and 15 test reach from fillValue, with range 4 or 2. On success the unit's field 6161 is
     * set to 2. Other kinds select actionCode. Cursor and scroll positions are saved, and the
     * screen goes to 28. With heroChoicePending set it then starts unit picking at once.
     */
    private void confirmTarget() {
        if (this.byteTable[this.dataOffsets[153] + 145 + 20] == 0) {
            if (this.actionKind != 14 && this.actionKind != 15) {
                this.centerOn(this.actionCode, 0);
            } else {
                this.handleSelection(this.fillValue);
                this.lockUnit(this.fillValue);
                this.boardPanel.unitIndex = this.fillValue;
                this.boardPanel.side = 0;
                if (this.boardPanel.chooseTarget(this.actionKind == 14 ? 4 : 2)) {
                    this.stateBuffer[this.fillValue + 6161] = 2;
                }
            }
            this.resetFlags();
            if (this.controlMode == 3) {
                // cancelAction returns at once while heroChoicePending is set, so in that case only
                // setCommand(-1) takes effect here.
                this.setCommand(-1);
                this.cancelAction();
            } else {
                this.setVisiblePanels(this.flagsBuffer[0], this.flagsBuffer[1], this.flagsBuffer[2], this.flagsBuffer[3], this.flagsBuffer[4], this.flagsBuffer[5], this.flagsBuffer[6], this.flagsBuffer[7], this.flagsBuffer[8]);
            }
        } else {
            this.setVisiblePanels(this.flagsBuffer[0], this.flagsBuffer[1], this.flagsBuffer[2], this.flagsBuffer[3], this.flagsBuffer[4], this.flagsBuffer[5], this.flagsBuffer[6], this.flagsBuffer[7], this.flagsBuffer[8]);
        }
        this.prevPosX = this.cursorCol;
        this.prevPosY = this.cursorRow;
        this.prevScrollX = this.scrollX;
        this.prevScrollY = this.scrollY;
        this.currentScreen = 28;
        if (this.heroChoicePending) {
            this.warmupTicks = 0;
            this.resetFlags();
            this.setCommand(-1);
            this.abortRequested = false;
            this.setVisiblePanels(true, false, false, false, true, false, false, false, false);
            this.controlMode = 2;
            this.dirtyFlags[4] = true;
            this.clampScroll();
            // startSelection turns on pickingUnit. With heroChoicePending still set, addUnitActions lists
            // only units of type 12 and above, and executeAction clears the flag when a unit is
            // picked.
            this.startSelection();
        }
    }


    /**
     * Draws sprite 11 once per screen entry, unlike drawMenuScreen. actionFlags[55] is 1 only during that
     * draw, and the entry also sets shownTextId to 69.
     */
    private void drawWaitScreen() {
        if (this.enterPending) {
            this.enterPending = false;
            this.dirtyFlags[11] = true;
            this.shownTextId = 69;
            this.actionFlags[55] = 1;
            this.drawEntities((byte)11, 0, 0);
            this.actionFlags[55] = -1;
        }
    }

    /*
     * Runs a menu and turn state machine and draws map sprites and cursor cells onto layered Graphics.
     * Transitions save the current screen code in returnScreen, set a new one in currentScreen and often
     * leave an action code in shownTextId that handleEvent later dispatches. Row choices arrive
     * through animTicks. Most lookups go through byteTable at bases held in dataOffsets, or through
     * stateBuffer at fixed section offsets plus a unit index. updateTileState sets frameOffset and
     * attackState, which drawSprite then uses. drawCursor combines tileMap, stateBuffer and the renderer
     * to draw the cursor and its overlays.
     */
    /**
     * Both a Canvas and a Runnable, so the same object is painted by the display and can be handed to
     * a thread.
     */


	/**
	 * Phases 1 to 3 each show message 70 plus the phase and advance, so phase 1 shows 71 and a
	 * call at phase 3 shows 73 and stops at 4. Phase -1, set by openScorePage, settles the outcome
	 * once.
	 */
	private void stepDescent() {
		if (animPhase < 4) {
			if (animPhase > 0) {
				if (animPhase == 3) {
					byteTable[dataOffsets[153] + 116 + currentScreen] = 2;
				}
				renderer.seekPage(70 + animPhase);
				shownTextId = 71;
				animPhase++;
			} else if (animPhase == -1) {
				// Only delayTimer 41 moves forward: levels 0 to 4 step up by one, level 6 plays
				// effect 59 and becomes 7, and any other level, 5 included, returns home
				// unchanged.
				if (delayTimer == 41) {
					resetAll();
					if (level < 5) {
						level++;
						transitionTask = 0;
						currentScreen = 23;
						shownTextId = 69;
						returnScreen = 18;
						// campaignProgress never drops below the new level's table value. If that value
						// is 3, altOptionState becomes at least 7, the screen confirmChoice and
						// endMove fall back to.
						expected = byteTable[dataOffsets[248] + level];
						if (campaignProgress < expected) campaignProgress = expected;
						altOptionState = (byte) (campaignProgress + 4);
						saveRecord(0);
					} else if (level == 6) {
						focusPosition = -1;
						currentScreen = homeMode;
						advanceScene(59);
						level++;
						currentScreen = 18;
					} else {
						focusPosition = -1;
						currentScreen = homeMode;
					}
					animTicks = 0;
				} else {
					// Levels 1 and 6 step back before the prompt with code 58, whose handler
					// reopens screen 22.
					if (level == 1 || level == 6) level--;
					resetAll();
					returnScreen = homeMode;
					currentScreen = 16;
					shownTextId = 58;
					animTicks = 0;
					focusPosition = -1;
				}
			}
		}
	}


	/**
	 * Acts on the code left in shownTextId. Codes 58, 59, 60, 62, 63, 64, 65 and 68 have branches,
	 * and any other code, such as 69, 70 or 71, does nothing here.
	 */
	private void handleEvent() {
		if (shownTextId == 68) {
			quitGame();
		} else if (shownTextId == 65) {
			resetAll();
			currentScreen = homeMode;
			animTicks = 0;
			focusPosition = -1;
			frameCounter = 0;
		} else if (shownTextId == 58) {
			transitionTask = 0;
			currentScreen = 22;
			shownTextId = 69;
			returnScreen = (byte)(level < 7 ? 18 : 29);
		} else if (shownTextId == 59) {
			mode = 2;
			enterPending = true;
			startMusic();
			currentScreen = returnScreen = homeMode;
		} else if (shownTextId == 64) {
			transitionTask = 1;
			currentScreen = 22;
			shownTextId = 69;
			returnScreen = 21;
		} else if (shownTextId == 63) {
			currentScreen = 31;
		} else if (shownTextId == 60) {
			tutorialFlags = 1;
			transitionTask = 0;
			currentScreen = 22;
			shownTextId = 69;
			returnScreen = 18;
		} else if (shownTextId == 62) {
			// endMove routes to code 62 only while expected is above -1, so resetting it to -1
			// stops the next endMove from coming back here.
			expected = -1;
			delta = -2;
			currentScreen = 13;
			returnScreen = 2;
			animTicks = 1;
			saveRecord(0);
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
			if (musicPlayer != null) {
				musicPlayer.setMode(mode);
			} else {
				stopMusic();
				startMusic();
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
			currentScreen = 9;
			lastCount = flagKind;
		} else {
			if (campaignProgress == 0) {
				currentScreen = 16;
				shownTextId = 60;
				tutorialFlags = 0;
				expected = 0;
			} else {
				currentScreen = altOptionState;
			}
			halfIndex = flagKind;
			saveRecord(0);
		}
		animTicks = 0;
	}


	private void enterLevel() {
		// Three chained lookups: the screen's entry in table 152 locates a row in table 151, the
		// selected row's byte minus 25 indexes table 249, and that value becomes the level.
		level = byteTable[dataOffsets[249] + byteTable[dataOffsets[151] + byteTable[dataOffsets[152] + currentScreen] + animTicks] - 25];
		expected = byteTable[dataOffsets[248] + level];
		if (level == 0) {
			currentScreen = 16;
			shownTextId = 60;
			tutorialFlags = 0;
		} else {
			transitionTask = 0;
			currentScreen = 22;
			shownTextId = 69;
		}
		returnScreen = 18;
		saveRecord(0);
	}


	private void openScorePage() {
		currentScreen = 15;
		animTicks = 0;
		// currentScreen is set to 15 first, so all three writes land at offset 15 of their sections.
		byteTable[dataOffsets[153] + 116 + currentScreen] = 0;
		byteTable[dataOffsets[153] + 145 + currentScreen] = 2;
		byteTable[dataOffsets[153] + 58 + currentScreen] = 0;
		renderer.seekPage(75);
		shownTextId = 71;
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
		returnScreen = currentScreen;
		if (canAdvance) {
			currentScreen = 3;
			animTicks = 0;
		} else if (campaignProgress <= 0 && !confirmed) {
			shownTextId = 70;
			currentScreen = 21;
			animTicks = 0;
		} else {
			currentScreen = 13;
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
		// Screen 3 is a second level: its own return screen goes to savedReturnScreen, which the pops restore.
		savedReturnScreen = returnScreen;
		returnScreen = currentScreen;
		if (level < 7) {
			if (expected > -1) {
				currentScreen = 16;
				shownTextId = 62;
			} else if (currentScreen == 4) {
				currentScreen = 16;
				shownTextId = 60;
				tutorialFlags = 0;
			} else {
				currentScreen = altOptionState;
			}
		} else {
			currentScreen = 13;
			pendingState = 1;
			animTicks = 1;
		}
	}


	private void handleCancel() {
		// Code 65 makes handleEvent do the same reset as the else branch later, so the prompt only
		// delays it.
		if (!skipCancelPrompt) {
			returnScreen = currentScreen;
			currentScreen = 16;
			shownTextId = 65;
		} else {
			resetAll();
			currentScreen = homeMode;
			animTicks = 0;
			focusPosition = -1;
			frameCounter = 0;
		}
	}


	private void prepareRetreat() {
		returnScreen = currentScreen;
		// Must precede the writes below, which index with the new screen 15, not the saved one.
		currentScreen = 15;
		pendingState = animTicks;
		shownTextId = 71;
		byteTable[dataOffsets[153] + 145 + currentScreen] = 0;
		byteTable[dataOffsets[153] + 58 + currentScreen] = 1;
	}


	private void drawPhaseScreen() {
		// A full redraw is done once per request: layers 11 and 15 are marked dirty and layers 11
		// and 17 drawn. Layer 15 is drawn on every call.
		if (enterPending) {
			enterPending = false;
			dirtyFlags[15] = true;
			dirtyFlags[11] = true;
			drawEntities((byte) 11, 0, 0);
			drawEntities((byte) 17, 0, 320);
		}
		drawEntities((byte) 15, 0, 0);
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
					if (!drawRegionSafe(graphicsLayers[colorSlot], images[1][img], mapTiles[21][index] & 127, mapTiles[22][index], mapTiles[23][index], mapTiles[24][index], x, y, Graphics.TOP | Graphics.LEFT)) {
					}
				} else {
					drawRegionSafe(graphicsLayers[colorSlot], images[0][img], mapTiles[21][index] & 127, mapTiles[22][index], mapTiles[23][index], mapTiles[24][index], x, y, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				// Palette entry from bits 5-7 of the type byte and bit 7 of the x byte
				int colorIndex = (mapTiles[21][index] & 128) >> 4 | (mapTiles[20][index] & 255) >> 5; 
				// A type byte of 160 with bit 7 of the x byte set gives 8 | 5 = 13, so RGB is read
				// from entries 39 to 41.
				graphicsLayers[colorSlot].setColor(mapTiles[17][colorIndex * 3] & 255, mapTiles[17][colorIndex * 3 + 1] & 255, mapTiles[17][colorIndex * 3 + 2] & 255);
				if (type == 27) {
					// drawLine gets end points, source x plus width, while drawOutline gets width
					// and height.
					drawLine(graphicsLayers[colorSlot], x + (mapTiles[21][index] & 127), y + mapTiles[22][index], x + mapTiles[23][index], y + mapTiles[24][index]);
				} else if (type == 28) {
					drawOutline(graphicsLayers[colorSlot], x + (mapTiles[21][index] & 127), y + mapTiles[22][index], mapTiles[23][index], mapTiles[24][index]);
				} else if (type == 29) {
					// Types 29 and 30 subtract the 11 and 8 added above. Type 30 multiplies all
					// four values by 4, and type 31 draws nothing.
					fillBox(graphicsLayers[colorSlot], x - 11 + (mapTiles[21][index] & 127), y - 8 + mapTiles[22][index], mapTiles[23][index], mapTiles[24][index]);
				} else if (type == 30) {
					fillBox(graphicsLayers[colorSlot], x - 11 + (mapTiles[21][index] & 127) * 4, y - 8 + mapTiles[22][index] * 4, mapTiles[23][index] * 4, mapTiles[24][index] * 4);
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
					drawLine(g, x + (mapTiles[21][index] & 127), y + mapTiles[22][index], x + mapTiles[23][index], y + mapTiles[24][index]);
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
					fillBox(g, x - 11 + (mapTiles[21][index] & 127), y - 8 + mapTiles[22][index], mapTiles[23][index], mapTiles[24][index]);
				} catch (Exception e) {
				}
			} else if (type == 30) {
				try {
					g.setColor(0);
					fillBox(g, x - 11 + (mapTiles[21][index] & 127) * 4, y - 8 + mapTiles[22][index] * 4, mapTiles[23][index] * 4, mapTiles[24][index] * 4);
				} catch (Exception e) {
				}
			} else {
				try {
					drawRegionSafe(g, images[0][type], mapTiles[21][index] & 127, mapTiles[22][index], mapTiles[23][index], mapTiles[24][index], x, y, Graphics.TOP | Graphics.LEFT);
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
				int high;
				short size;
				byte chunk[];
                // Read chunk size
                high = stream.readByte() & 255;
                if (high == 255) break;
                // Bytes 0x01 and 0x2C give a size of 300.
                size = (short) (high << 8 | stream.readByte() & 0xFF);
                // Allocate a chunk of memory to read the image data into
				chunk = new byte[size];
				stream.readFully(chunk, 0, size);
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


	private void drawCursor(int x, int y) {
		if (attackFlag != 0) {
			// The pending icon sits at its map cell minus the scroll, in 22 by 16 cells, and
			// clears once blinkPhase reaches 5.
			drawFrame(attackFlag + 34, (buttonIndex - scrollX) * 22, (markerRow - scrollY) * 16, blinkPhase);
			if (5 == blinkPhase) attackFlag = 0;
		}
		byte w2 = tileMap[scrollY + cursorRow][scrollX + cursorCol];
		int img = 32;
		byte count2 = -1;
		// Action type 2 draws only the pending icon above.
		if (controlMode == 2) return;
		if (controlMode == 3) {
			if (commandCode == 100) {
				targetValid = true;
				img = 105;
			} else if (commandCode > 3) {
				byte w = byteTable[dataOffsets[138] + 104 + commandCode];
				byte h = byteTable[dataOffsets[138] + 130 + commandCode];
				// Centers the footprint on the cursor: width 3 puts cursorOffsetX at cursorCol - 1
				// and areaOriginX 22 pixels left.
				cursorOffsetX = cursorCol - w / 2;
				cursorOffsetY = cursorRow - h / 2;
				areaOriginX = x - w / 2 * 22;
				areaOriginY = y - h / 2 * 16 - 5 + blinkPhase;
				drawArea(commandCode + 1000 + 1, (byte) 2);
				// targetValid keeps canPlace's result, which also picks icon 41 or 40.
				if (targetValid = canPlace(commandCode, scrollX + cursorOffsetX, scrollY + cursorOffsetY, true)) {
					img = 41;
				} else {
					img = 40;
				}
			} else if ((classifyRange(w2) == 0 && stateBuffer[w2 + 1414] >= 12) || (classifyRange(altIndex) == 0 && stateBuffer[altIndex + 1414] >= 12)) {
				currentUnit = altIndex;
				cursorOffsetX = stateBuffer[currentUnit + 0];
				cursorOffsetY = stateBuffer[currentUnit + 101];
				targetValid = true;
				img = 33;
			} else if (commandCode == 3) {
				targetValid = true;
				img = 33;
			} else {
				targetValid = false;
				img = 32;
			}
		} else if (controlMode == 1) {
			// Icon 34 needs cursorFogState 0 plus a -31 to -60 tile, a letter code, or a category 1 unit
			// whose section 7979 value has bit 1 clear; otherwise 33.
			img = cursorFogState == 0 && (classifyHealth(w2) == 1 || isLetterCode(w2)) ? 34 : (cursorFogState == 0 && classifyRange(w2) == 1 && (stateBuffer[w2 + 7979] & 2) == 0 ? 34 : 33);
			if (defaultEffect != 0) {
				count2 = 1;
			} else if (activeGroup != -1) {
				count2 = 0;
				// Counts nonzero entries among the first 50 flags of the active group.
				for (int k = 0; k < 50; k++) {
					if (groupUnits[activeGroup][k] != 0) {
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
		drawFrame(frame, x, y, blinkPhase);
		if (count2 > 0) {
			renderer.addString(x + 22, y + 8, 0, count2 + "", 1);
			renderer.drawSegments(graphicsLayers[colorSlot]);
		}
		if (count > 0) {
			renderer.addString(x + 22, y + 8, 0, count + "", 1);
			renderer.drawSegments(graphicsLayers[colorSlot]);
		}
		if (controlMode == 3) {
			if (commandCode < 0) {
				// -2 draws number 660.
				drawSpriteTree(659 - commandCode - 1, x + 11 + 5, y + 8 + 5);
			} else if (commandCode <= 3) {
				drawFrame(commandCode + 48, x, y, blinkPhase);
			}
		}
		// Overlays are drawn only for action type 1.
		if (controlMode != 1) return;
		img = 0;
		if (blink && attackFlag != 0) {
			// An armed attack resets cursorFogState to 0, so the check below never hides icon 47.
			cursorFogState = 0;
			img = 47;
		} else {
			if (w2 == -124) img = 44;
			else if (w2 == -125) img = 45;
			else if (classifyHealth(w2) == 0 && stateBuffer[-w2 + 8749] != 10) img = 41;
			else if (isInRange(w2)) img = stateBuffer[-1 * (w2 + 61) + 9833] == 7 ? 46 : 43;
			else img = isLetterCode(w2) && cursorFogState == 0 ? 43 : 0;
		}
		if (img != 0 && cursorFogState != 2)
			drawFrame(img, x, y, blinkPhase);
	}

    /*
     * Keeps the board state for units and placed objects and runs their bookkeeping on a canvas that
     * also runs as its own thread. Each unit or object is a column of the flat stateBuffer, where
     * every attribute is a block of slots at a fixed offset, and each is mirrored onto tileMap.
     * Creating, spawning and removing them also updates per-side counters in stats, the board panel,
     * and the ten-entry message queue that logMessage ages. randomBelow supplies every random roll,
     * and drawing goes through graphicsLayers[activeLayer].
     */


    // Takes the first free unit slot of the given side and initialises its attributes; returns the slot or -1.
    final byte createUnit(byte side, byte x, byte y, byte kind, byte traits)
    {
        byte base = (byte)(side * 50 + 1);
        byte offset;
        // Stops at the first slot whose 1919 field is zero, so an offset of 50 or more means the
        // side has no free slot.
        for (offset = 0; stateBuffer[(base + 1919 + offset)] != 0; offset = (byte)(offset + 1)) {}
        if (offset >= 50) {
            return -1;
        }
        byte unit = (byte)(offset + base);
        if (pickingUnit) {
            abortRequested = true;
        }
        // Seeds three blocks with the same position, so every copy of the position starts equal.
        stateBuffer[(unit + 0)] = stateBuffer[(unit + 6262)] = stateBuffer[(unit + 3131)] = x;
        stateBuffer[(unit + 101)] = stateBuffer[(unit + 6363)] = stateBuffer[(unit + 3232)] = y;
        stateBuffer[(unit + 202)] = stateBuffer[(unit + 303)] = 0;
        stateBuffer[(unit + 808)] = 0;
        stateBuffer[(unit + 909)] = 0;
        stateBuffer[(unit + 1111)] = 0;
        stateBuffer[(unit + 4949)] = (byte)((traits & 0x7) + 4);
        stateBuffer[(unit + 606)] = 3;
        stateBuffer[(unit + 1313)] = 0;
        stateBuffer[(unit + 1414)] = kind;
        stateBuffer[(unit + 1616)] = (byte)((traits & 0x7) * 2 + randomBelow(255, 2));
        stateBuffer[(unit + 1717)] = (byte)((traits & 0x7) * 2 + randomBelow(255, 2));
        stateBuffer[(unit + 1818)] = (byte)((traits & 0x7) + 3);
        // Side 0 rolls 75 to 99 and side 1 rolls 50 to 74, because (1 - side) * 25 adds 25 only
        // for side 0.
        stateBuffer[(unit + 2020)] = (byte)((1 - side) * 25 + 50 + randomBelow(255, 25));
        stateBuffer[(unit + 2121)] = (byte)((1 - side) * 25 + 50 + randomBelow(255, 25));
        stateBuffer[(unit + 505)] = (byte)((1 - side) * 25 + 50 + randomBelow(255, 25));
        int bonus;
        if ((traits & 0x20) != 0) {
            bonus = 3;
        } else {
            bonus = 0;
        }
        // Each pick selects one field of a group of three to get a rolled value of 2 to bonus + 3,
        // and the other two get 1. Trait bit 0x20 widens the roll from 2..3 to 2..6.
        int firstPick = randomBelow(255, 3);
        int secondPick = randomBelow(255, 3);
        stateBuffer[(unit + 6969)] = (byte)(firstPick == 0 ? randomBelow(255, bonus + 2) + 2 : 1);
        stateBuffer[(unit + 7070)] = (byte)(firstPick == 1 ? randomBelow(255, bonus + 2) + 2 : 1);
        stateBuffer[(unit + 7272)] = (byte)(firstPick == 2 ? randomBelow(255, bonus + 2) + 2 : 1);
        stateBuffer[(unit + 7171)] = (byte)(secondPick == 0 ? randomBelow(255, bonus + 2) + 2 : 1);
        // The side shifts this field, so side 1 gets 2 where side 0 gets 1, and the rolled range
        // moves up by one.
        stateBuffer[(unit + 7373)] = (byte)(secondPick == 1 ? side + 2 + randomBelow(255, bonus + 2) : side + 1);
        stateBuffer[(unit + 7474)] = (byte)(secondPick == 2 ? randomBelow(255, bonus + 2) + 2 : 1);
        // Trait bits 3 and 4 pick a band of three: bits = 2 gives 7 to 9.
        stateBuffer[(unit + 7575)] = (byte)((traits >> 3 & 0x3) * 3 + 1 + randomBelow(255, 3));
        stateBuffer[(unit + 6464)] = 69;
        stateBuffer[(unit + 3434)] = -1;
        stateBuffer[(unit + 3535)] = 0;
        stateBuffer[(unit + 3636)] = 0;
        stateBuffer[(unit + 3737)] = (byte)(randomBelow(255, 2) + 2);
        stateBuffer[(unit + 3838)] = unit;
        stateBuffer[(unit + 4545)] = 0;
        stateBuffer[(unit + 4646)] = -1;
        stateBuffer[(unit + 4747)] = unit;
        stateBuffer[(unit + 4848)] = 0;
        int lowBits = randomBelow(255, 3);
        int highBits = randomBelow(15, 4);
        // Packs a roll of 0 to 2 into the low two bits and a roll of 0 to 3 into the next two
        // bits.
        stateBuffer[(unit + 5151)] = (byte)(lowBits | highBits << 2);

        // With lampKind 0 the field is always 0, and with lampKind 1 it is always 1. Any other
        // lampKind gives the value whose counter (stats columns 12 and 13) is smaller and then
        // increments that counter, so the two counts never differ by more than one.
        if (((stats[side][12] > stats[side][13]) && (lampKind != 0)) || (lampKind == 1))
        {
            stateBuffer[(unit + 1515)] = 1;
            stats[side][13]++;
        }
        else
        {
            stateBuffer[(unit + 1515)] = 0;
            stats[side][12]++;
        }
        if (kind < 12)
        {
            stateBuffer[(unit + 2828)] = 17;
            stateBuffer[(unit + 2929)] = 14;
            stateBuffer[(unit + 1919)] = stateBuffer[(unit + 6767)] = (byte)(randomBelow(255, 10) + 5);
            stateBuffer[(unit + 1010)] = 8;
        }
        else
        {
            stateBuffer[(unit + 2828)] = 69;
            stateBuffer[(unit + 2929)] = 8;
            // When field 1515 is 0 this adds 10. For example, a level-0 unit of side 1 with field
            // 1515 = 0 gets 20 + 10 + 0..14, which is 30 to 44, and any other unit gets 40 to 54
            // or 50 to 64.
            stateBuffer[(unit + 1919)] = stateBuffer[(unit + 6767)] = (byte)(((level == 0) && (side == 1) ? 20 : 40) + (stateBuffer[(unit + 1515)] - 1) * -10 + randomBelow(255, 15));
            // For example, traits & 7 = 3 gives 6, and traits & 7 = 0 gives 8.
            stateBuffer[(unit + 1010)] = (byte)((traits & 0x7) == 0 ? 8 : 9 - (traits & 0x7));
        }
        stateBuffer[(unit + 4444)] = unit;

        // The level rules below run after the trait roll, so level 3 always ends at 0, and levels
        // 4 and 5 turn a rolled 1 into 3.
        stateBuffer[(unit + 6565)] = 9;
        if ((traits & 0x40) != 0) {
            stateBuffer[(unit + 6565)] = (byte)randomBelow(255, side * 2 + 4);
        }
        if (level == 3) {
            stateBuffer[(unit + 6565)] = 0;
        }
        if (((level == 4) || (level == 5)) && (stateBuffer[(unit + 6565)] == 1)) {
            stateBuffer[(unit + 6565)] = 3;
        }
        stateBuffer[(unit + 3333)] = -1;
        stateBuffer[(unit + 7979)] = stateBuffer[(unit + 8282)] = 0;
        stateBuffer[(unit + 8080)] = 0;
        stateBuffer[(unit + 2222)] = stateBuffer[(unit + 2323)] = stateBuffer[(unit + 2424)] = stateBuffer[(unit + 2525)] = stateBuffer[(unit + 2626)] = 0;

        refreshCost(unit);
        assignNameIndex(unit);
        // Only an empty cell takes the unit, so any occupant already there stays on the map.
        if (tileMap[y][x] == 0) {
            tileMap[y][x] = unit;
        }
        if (!busy)
        {
            stats[side][11]++;
            if (side == 0) {
                logMessage((byte)1, x, y, unit);
            }
            stats[side][19]++;
        }
        // Runs even when busy is set, so the board panel always sees new side-0 units.
        if (side == 0) {
            boardPanel.markRing(this.stateBuffer[(unit + 0)], this.stateBuffer[(unit + 101)], this.stateBuffer[(unit + 4949)]);
        }
        return unit;
    }


    // Places an object of the given type with its footprint; returns its slot, -1 on failure or -2 when the site is blocked.
    final byte spawnUnit(byte side, int type, int x, int y, int state, boolean placed, int presetIndex)
    {
        // Footprint width and height per type come from byteTable at fixed offsets from
        // dataOffsets[138].
        byte width = this.byteTable[(this.dataOffsets[138] + 104 + type)];
        byte height = this.byteTable[(this.dataOffsets[138] + 130 + type)];
        byte base = (byte)(side * 30 + 1);
        try
        {
            byte offset = 0;
            while (this.stateBuffer[(base + 8505 + offset)] != 0) {
                offset = (byte)(offset + 1);
            }
            // When side 0 has no free slot, this clears messageCodes[0] so that the code-10 message
            // just logged lands in queue entry 0 and shows at once.
            if (offset >= 30)
            {
                if (side == 0)
                {
                    this.commandCode = 100;
                    setCommand(-1);
                    this.messageCodes[0] = 0;
                    logMessage((byte)10, (byte)0, (byte)0, (byte)0);
                }
                return -1;
            }
            byte unit = (byte)(offset + base);
            // With a preset index the placement check is skipped, and that index becomes the slot
            // directly.
            if (presetIndex == -1)
            {
                if (!canPlace(type, x, y, !placed)) {
                    return -2;
                }
            }
            else {
                unit = (byte)presetIndex;
            }
            // Types 20 to 22 are stored as entries of scoreBytes2 instead of taking the object
            // slot found above, and the method returns the entry index.
            if ((type >= 20) && (type <= 22))
            {
                byte entry;
                if (presetIndex == -1)
                {
                    for (entry = 0; entry < 30; entry = (byte)(entry + 1)) {
                        if (this.scoreBytes2[0][entry] == 0) {
                            break;
                        }
                    }
                }
                else
                {
                    entry = (byte)presetIndex;
                }
                if (entry == 30) {
                    return -1;
                }
                this.scoreBytes2[0][entry] = (byte)this.selectedUnit;
                this.scoreBytes2[2][entry] = (byte)x;
                this.scoreBytes2[3][entry] = (byte)y;
                this.scoreBytes2[1][entry] = (byte)type;
                if (!placed) {
                    this.slotTable[0][this.chestKind][this.commandCode + 6 - 20]++;
                    this.tileMap[y][x] = (byte)(side == 0 ? -123 : -126);
                } else {
                    // For example, type 20 of side 0 writes -111, and type 22 of side 1 writes
                    // -119.
                    this.tileMap[y][x] = ((byte)(20 - type - 111 - side * 6));
                }
                markArea(x, y, 1, 1);
                return entry;
            }
            if (type == 0)
            {
                // Type 0 also needs one of eleven columns (0 to 10) in slotTable. A failure here
                // returns before field 8505 is written, so the object slot stays free.
                byte slot = 0;
                while (this.slotTable[side][slot][11] != 0)
                {
                    slot = (byte)(slot + 1);
                    if (slot > 10) {
                        return -1;
                    }
                }
                this.slotTable[side][slot][11] = unit;
            }
            markArea(x, y, width, height);
            this.stateBuffer[(unit + 8383)] = (byte)x;
            this.stateBuffer[(unit + 8444)] = (byte)y;
            this.stateBuffer[(unit + 8749)] = (byte)type;
            this.stateBuffer[(unit + 8871)] = 0;
            this.stateBuffer[(unit + 9176)] = 0;
            this.stateBuffer[(unit + 8932)] = 0;
            this.stateBuffer[(unit + 8993)] = 0;
            this.stateBuffer[(unit + 9054)] = 0;
            if (state == 0)
            {
                // A state of 0 means a default from a table of 12 entries per level band: levels 0
                // and 1 use offset 0, level 2 uses 12, and higher levels use 24. For example,
                // level 3 with type 5 reads entry 29.
                state = this.byteTable[(this.dataOffsets[113] + (this.level < 2 ? 0 : this.level == 2 ? 12 : 24) + type)];
            }
            this.stateBuffer[(unit + 9115)] = (byte)state;
            this.stateBuffer[(unit + 8810)] = 0;
            this.stateBuffer[(unit + 8688)] = 5;
            this.stateBuffer[(unit + 8627)] = 0;
            // Writing field 8505 nonzero is what marks this slot as taken.
            this.stateBuffer[(unit + 8505)] = this.stateBuffer[(unit + 8566)] = this.byteTable[(this.dataOffsets[138] + 182 + type)];
            if ((type >= 12) && (type <= 19))
            {
                if (!boardPanel.addSpawner(unit))
                {
                    if (side == 0)
                    {
                        this.commandCode = 100;
                        setCommand(-1);
                        this.messageCodes[0] = 0;
                        logMessage((byte)10, (byte)0, (byte)0, (byte)0);
                    }
                    // Clearing field 8505 frees the slot again before the -1 return.
                    this.stateBuffer[(unit + 8505)] = 0;
                    return -1;
                }
                this.stateBuffer[(unit + 9237)] = (byte)(side == 0 ? actionCodes[this.cursorIndex] : boardPanel.unitIndex);
                this.stateBuffer[(unit + 8566)] = this.byteTable[(this.dataOffsets[138] + 182 + this.stateBuffer[(unit + 9237)])];
                this.stateBuffer[(unit + 9115)] = 3;
            }
            else if (side == 0)
            {
                // Reports the footprint centre, so a width of 3 at x 10 gives column 11.
                boardPanel.markRing(this.stateBuffer[(unit + 8383)] + this.byteTable[(this.dataOffsets[138] + 104 + this.stateBuffer[(unit + 8749)])] / 2, this.stateBuffer[(unit + 8444)] + this.byteTable[(this.dataOffsets[138] + 130 + this.stateBuffer[(unit + 8749)])] / 2, this.stateBuffer[(unit + 8688)] & 0xF);
            }
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    // Negating the slot keeps object cells apart from the positive unit slots
                    // written by createUnit.
                    this.tileMap[(y + row)][(x + col)] = (byte)-unit;
                }
            }
            if (type == 2)
            {
                this.stats[side][16] += 4;
                // Each type-2 object adds 4 to this counter, and the total never goes above 50.
                if (this.stats[side][16] > 50) {
                    this.stats[side][16] = 50;
                }
            }
            if ((!busy) && (presetIndex == -1))
            {
                this.stats[side][14]++;
                this.stats[side][20]++;
            }
            if (type == 2) {
                boardPanel.confirmSlot(unit);
            }
            if ((placed) && (side == 0)) {
                logMessage((byte)5, (byte)x, (byte)y, (byte)0);
            }
            return unit;
        }
        catch (Exception e)
        {
            return -1;
        }
    }


    /**
     * Finds the first slot of the side's range whose field 8810 equals typeId, then writes val
     * into row 4 of the objects column whose row 0 holds that slot. It returns that column index,
     * or 30 when no column matches, in which case nothing is written. Units 51 and up are side 1,
     * whose slots are 31 to 60.
     */
    final byte setObjectSlotValue(int typeId, byte val)
    {
        byte unit;
        int side;
        if (typeId >= 51) {
            unit = 31;
            side = 1;
        } else {
            side = 0;
            unit = 1;
        }
        for (; unit <= side * 30 + 30; unit = (byte)(unit + 1)) {
            if (this.stateBuffer[(unit + 8810)] == typeId) {
                break;
            }
        }
        byte index;
        for (index = 0; index < 30; index = (byte)(index + 1)) {
            if (this.objects[side][0][index] == unit)
            {
                this.objects[side][4][index] = val;
                break;
            }
        }
        return index;
    }


    /**
     * Masks the random int to a non-negative range and reduces it modulo bound, so the result is 0
     * to bound - 1: mask 255 with bound 25 gives 0 to 24. A bound of 0 throws ArithmeticException.
     */
    final int randomBelow(final int mask, final int bound)
    {
        return (random.nextInt() & mask) % bound;
    }


    public final void start()
    {
        // Runs this canvas's run method on a new thread.
        new Thread(this).start();
    }


    /**
     * Removes a unit. The side comes from the slot number: slot 50 gives 0 and slot 51 gives 1.
     */
    final void removeUnit(final byte unit)
    {
        byte side = (byte)((unit - 1) / 50);
        byte unitX = stateBuffer[(unit + 0)];
        // The cell next to the unit comes from an offset table indexed by field 606, with x
        // offsets first and y offsets 8 entries later.
        int cellX = byteTable[(dataOffsets[1] + stateBuffer[(unit + 606)])] + unitX;
        int cellY = stateBuffer[(unit + 101)] + byteTable[(dataOffsets[1] + 8 + stateBuffer[(unit + 606)])];
        if ((stateBuffer[(unit + 2929)] & 0xFF) <= 7 && (stateBuffer[(unit + 1111)] & 0xF) < (byteTable[(dataOffsets[15]
                + (stateBuffer[(unit + 606)] & 0x1) * 9 + stateBuffer[(unit + 1010)] - stateBuffer[(unit + 7777)])] + 1) / 2
                && tileMap[cellY][cellX] == -128) {
            // A -128 marker in that cell is cleared only when all three tests hold. Field 4545 is
            // restored when it is at least 111, and otherwise the cell is set to 0.
            tileMap[cellY][cellX] = (byte)(stateBuffer[(unit + 4545)] >= 111 ? -stateBuffer[(unit + 4545)] : 0);
        }
        unlinkUnit(unit);
        clearUnitTargets(unit);
        // Set to -1 after unlinking and clearing targets, so those steps still run on a live unit.
        stateBuffer[(unit + 1919)] = -1;
        forgetUnit(unit);
        if (pickingUnit || unit == stateBuffer[(selectedUnit + 8810)]) {
            abortRequested = true;
        }
        if (!busy)
        {
            if (side == 0) {
                logMessage((byte)3, stateBuffer[(unit + 0)], stateBuffer[(unit + 101)], unit);
            }
            // The removal is counted for the opposing side.
            stats[1 - side][22]++;
        }
    }


    /**
     * Kind 18 or above always starts. Below 18 the kind == 18 test is false, so starting needs a
     * nonzero cursorLimit, currentScreen other than 17, heroChoicePending unset and no pending delay.
     */
    final void startAction(final byte kind, final byte fillVal, final byte actCode)
    {
        if (kind >= 18 || (cursorLimit != 0 && currentScreen != 17 && (kind == 18 || !heroChoicePending) && delayTimer <= 0))
        {
            this.animTicks = 0;
            this.warmupTicks = 0;
            clearActions();
            this.actionKind = kind;
            this.actionTaken = 0;
            this.currentScreen = 20;
            this.enterPending = true;
            shownTextId = kind + 12;
            fillValue = fillVal;
            actionCode = actCode;
            // Saves flags 0 to 9, except 3, before setFlags changes them.
            flagsBuffer = new boolean[] { flags[0], flags[1], flags[2], flags[4], flags[5], flags[6], flags[7], flags[8], flags[9] };
            setFlags(flags[0], true, false, flags[4]);
            redrawNeeded = true;
            if ((kind == 4) || (kind == 5) || (kind == 14) || (kind == 15)) {
                byteTable[(dataOffsets[153] + 145 + 20)] = 0;
            } else {
                byteTable[(dataOffsets[153] + 145 + 20)] = 2;
            }
        }
    }


    // Queues a message (up to ten), or with code 100 ages the queue and drops the oldest entry once shown long enough.
    final void logMessage(final byte msgCode, final byte iconType, final byte numUnits, final byte units)
    {
        if ((focusPosition != 0) &&
            (delayTimer <= 0))
        {
            boolean bool = false;
            if (msgCode != 100)
            {
                for (int i = 0; i < 10; i++) {
                    if (this.messageCodes[i] == 0)
                    {
                        this.messageCodes[i] = msgCode;
                        this.dashBytes[0][i] = iconType;
                        this.dashBytes[1][i] = numUnits;
                        this.dashBytes[2][i] = units;

                        this.messageAges[i] = 0;
                        break;
                    }
                }
                bool = true;
            }
            else if (this.messageCodes[0] != 0)
            {
                // With code 100 the shown message is reset, and the queue ages only when it is not
                // empty.
                this.moveState = 0;

                for (int j = 0; j < 9; j++) {
                    this.messageAges[j] += 1;
                }
                // The head message expires after two ticks when another message is waiting and
                // after five ticks when it is alone.
                boolean expired;
                if (this.messageCodes[1] != 0) {
                    expired = this.messageAges[0] > 1;
                } else {
                    expired = this.messageAges[0] > 4;
                }
                if (expired)
                {
                    for (int k = 0; k < 9; k++)
                    {
                        this.messageCodes[k] = this.messageCodes[(k + 1)];
                        this.dashBytes[0][k] = this.dashBytes[0][(k + 1)];
                        this.dashBytes[1][k] = this.dashBytes[1][(k + 1)];
                        this.dashBytes[2][k] = this.dashBytes[2][(k + 1)];
                        this.messageAges[k] = this.messageAges[(k + 1)];

                        // Clearing the next code in each step leaves the last entry free once the
                        // shift ends.
                        this.messageCodes[(k + 1)] = 0;
                    }
                    // A new head with nothing behind it gets its age reset, so it keeps its full
                    // display time.
                    if ((this.messageCodes[0] != 0) && (this.messageCodes[1] == 0)) {
                        this.messageAges[0] = 0;
                    }
                }
                bool = true;
            }
            if ((bool) && (this.flags[1] || this.flags[9]))
            {
                setFlags(this.flags[0], true, false, this.flags[4]);
                // The head counts as showing when either of its first two stored values is
                // nonzero.
                this.moveState = (byte)((this.dashBytes[0][0] != 0) || (this.dashBytes[1][0] != 0) ? 1 : 0);
            }
        }
    }


    /**
     * Adds num, caps the static level at 98, then copies it into bars 2 to 4 and redraws all five
     * bars at an offset of (70, 312) on the active layer.
     */
    final void raiseDifficulty(final int num)
    {
        loadProgress += num;
        if (loadProgress > 98) {
            loadProgress = 98;
        }
        this.auraBuffer[4] = this.auraBuffer[3] = this.auraBuffer[2] = loadProgress;
        for (int i = 0; i < 5; i++)
        {
            graphicsLayers[activeLayer].setColor(this.loadBarColors[i]);

            fillBox(graphicsLayers[activeLayer], this.barX[i] + 70, this.barY[i] + 312, this.auraBuffer[i], this.barWidths[i]);
        }
        // Without ready input it ticks the splash screen (app.splash) and yields the thread, and otherwise it
        // handles input at once.
        if (!this.inputReady)
        {
            this.app.splash.drawSplashFrame();
            Thread.yield();
        }
        else
        {
            requestRepaint();
        }
    }


    /**
     * Stores the pair in the first of 30 entries whose code is zero, and drops it silently when
     * all entries are taken. The code is written last, and a nonzero code is what marks the entry
     * as used.
     */
    final void addCostEntry(int code, int value)
    {
        for (int i = 0; i < 30; i++) {
            if (this.costBytes[0][i] == 0)
            {
                this.costBytes[1][i] = 0;
                this.costBytes[2][i] = ((byte)value);
                this.costBytes[0][i] = ((byte)code);
                break;
            }
        }
    }


    // Draws a sprite and, recursively, the child sprites it is composed of.
    final void drawSpriteTree(int spriteId, int x, int y)
    {
        // The low 13 bits give the first part index, and bits 14 and 15 select an optional base
        // tile: a value of 2 draws tile 4.
        int first = this.spriteTable[9][spriteId] & 0x1FFF;
        int baseTile = (this.spriteTable[9][spriteId] & 0xFFFF) >> 14 & 0x3;
        if (baseTile != 0) {
            drawSprite((baseTile - 1) * 3 + 1, x, y);
        }
        // The part count is the low six bits of mapTiles[16], so a sprite has at most 63 parts.
        for (int part = first; part < first + (this.mapTiles[16][spriteId] & 0x3F); part++)
        {
            int child = this.spriteTable[10][part] & 0x1FFF;
            // Bits 14 and 15 of a part add multiples of 128 to x, and bit 13 picks a nested sprite
            // instead of a tile. For example, a part of 0x6005 draws sprite 5 shifted 128 to the
            // right.
            int shift = (this.spriteTable[10][part] & 0xC000) >> 14 << 7;
            if ((this.spriteTable[10][part] & 0x2000) >> 13 == 0) {
                drawSprite(child, x + shift + this.mapTiles[18][part], y + this.mapTiles[19][part]);
            } else {
                drawSpriteTree(child, x + shift + this.mapTiles[18][part], y + this.mapTiles[19][part]);
            }
        }
    }

    /*
     * Runs a MIDP game canvas whose worker thread, started through run(), loads data and board
     * sections and then loops once per frame through tick, input, logic and repaint, pacing each frame
     * to frameDelay milliseconds. The key callbacks only set flags and counters, such as actionState,
     * buttonDown, leftSoftKey and the four direction flags, and the frame loop reads them later.
     * Most game state sits in the flat stateBuffer, addressed as a fixed base offset plus a unit,
     * building, object or entry slot. tileMap records which of these occupies each cell, and the
     * methods here add or remove entries, objects, effects and units while keeping tileMap, the queues
     * and stateBuffer in step. paint draws either a panel layout or a single layer image, then clears
     * painting so the loop can go on.
     */


    /**
     * Clearing alive makes the run loop return at its next check, and clearing painting keeps it
     * from spinning on a paint that will never come.
     */
    public final void quitGame() {
        alive = false;
        painting = false;
        stopMusic();
        this.app.notifyDestroyed();
    }


    /**
     * pausePending stops the run loop from waiting on paints while the canvas is hidden. Resources are
     * released only on the first pause after start, because resumePending is set afterwards and
     * blocks later calls.
     */
    public final void pauseGame() {
        canvasHidden = true;
        pausePending = true;
        if (running && !resumePending) {
            stopMusic();
        }
        resumePending = true;
    }


    /**
     * Only canvasHidden is cleared; pausePending and resumePending stay set.
     */
    public final void resumeGame() {
        canvasHidden = false;
    }


    public final void hideNotify() {
        pauseGame();
    }


    public final void showNotify() {
        resumeGame();
    }


    /**
     * While auraFlag is set, every later press is ignored. auraFlag is set even for keys that are
     * not game keys, so the first press of any key locks out the ones after it.
     */
    protected final void keyPressed(int keyCode) {
        if (warmingUp || auraFlag) {
            return;
        }
        auraFlag = true;
        if (!isGameKey(keyCode)) {
            return;
        }
        ageCounter = 0;
        // Either sign of pendingKey is accepted, as is '*'.
        if (keyCode == pendingKey || keyCode == -pendingKey || keyCode == KEY_STAR) {
            leftSoftKey = true;
        } else if (keyCode == hashKeyCode || keyCode == -hashKeyCode || keyCode == KEY_POUND) {
            rightSoftKey = true;
        } else {
            switch (keyCode) {
            case KEY_NUM1:
                cornerKeyHeld = true;
                actionState = 1;
                break;

            case KEY_NUM3:
                cornerKeyHeld = true;
                actionState = 3;
                break;

            case KEY_NUM0:
                actionState = 0;
                break;

            case KEY_NUM9:
                cornerKeyHeld = true;
                actionState = 9;
                break;

            case KEY_NUM7:
                cornerKeyHeld = true;
                actionState = 7;
                break;
            }
            // Typed input is forwarded before the directional decoding below, and only when both
            // gates are open.
            if (keyHandlingEnabled && inputReady) {
                handleCheatKey(keyCode);
            }
            // getGameAction throws IllegalArgumentException for a code that is not a valid key;
            // 666 then matches none of the tests below, so only the digit checks apply.
            try {
                gameAction = getGameAction(keyCode);
            } catch (Exception ex) {
                gameAction = 666;
            }
            // Game action FIRE or the '5' key. Each press adds to attackCooldown, and
            // pressTicks restarts at 0 unless the cursor is active.
            if (gameAction == FIRE || keyCode == KEY_NUM5) {
                armorFlag = true;
                buttonDown = true;
                attackCooldown++;
                if (!cursorActive)
                    pressTicks = 0;
            } else {
                // Game actions UP, DOWN, LEFT and RIGHT, or the digits 2, 8, 4 and
                // 6, set keyUp, keyDown, keyLeft and keyRight. Because these are else-ifs, one
                // press sets at most one of them.
                if(gameAction == UP || keyCode == KEY_NUM2)
                    keyUp = true;
                else if(gameAction == DOWN || keyCode == KEY_NUM8)
                    keyDown = true;
                else if(gameAction == LEFT || keyCode == KEY_NUM4)
                    keyLeft = true;
                else if(gameAction == RIGHT || keyCode == KEY_NUM6)
                    keyRight = true;
            }
        }
    }


    /**
     * Unlike keyPressed, this runs even while auraFlag is set. Releasing 1, 3, 7 or 9 clears
     * cornerKeyHeld; releasing 0 leaves it unchanged.
     */
    protected final void keyReleased(int keyCode) {
        if (warmingUp || !isGameKey(keyCode)) {
            return;
        }
        ageCounter = 0;
        switch (keyCode) {
        case KEY_NUM1:
            cornerKeyHeld = false;
            break;

        case KEY_NUM3:
            cornerKeyHeld = false;
            break;

        case KEY_NUM7:
            cornerKeyHeld = false;
            break;

        case KEY_NUM9:
            cornerKeyHeld = false;
            break;
        }

        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception ex) {
            gameAction = 666;
        }
        if(gameAction == FIRE || keyCode == KEY_NUM5) {
            buttonDown = false;
            // a short press counts as a tap
            if (pressTicks < 4)
                fireTapped = true;
        }
        // While auraFlag is set, the release is only noted in deferredRelease and the direction flags
        // stay set.
        if(this.auraFlag)
        {
            deferredRelease = true;
        }
        else{
            if(gameAction == UP || keyCode == KEY_NUM2)
                keyUp = false;
            else if(gameAction == DOWN || keyCode == KEY_NUM8)
                keyDown = false;
            else if(gameAction == LEFT || keyCode == KEY_NUM4)
                keyLeft = false;
            else if(gameAction == RIGHT || keyCode == KEY_NUM6)
                keyRight = false;
        }
    }


    /**
     * Stores an entry in one of 50 slots spread over four stateBuffer regions: id at 9833, column
     * at 9733, row at 9783 and extra at 9883. An id of 0 marks a free slot.
     */
    final void addEntry(int id, int col, int row, byte extra) {
        byte slot;
        byte entoffset;
        // Finds the first free slot; entoffset ends at 50 when every slot is taken.
        for(entoffset = 0; entoffset < 50 && stateBuffer[9833 + entoffset] != 0; entoffset++);
        slot = entoffset;
        if(entoffset == 50)
        {
            // no free slot: reuse one holding a type 6 or 7 entry
            for(slot = 0; stateBuffer[slot + 9833] != 6 && stateBuffer[slot + 9833] != 7; slot++);
            // Clears the reused entry's old cell so tileMap keeps no marker for it.
            tileMap[stateBuffer[slot + 9783]][stateBuffer[slot + 9733]] = 0;
        }
        stateBuffer[9833 + slot] = (byte)id;
        stateBuffer[9733 + slot] = (byte)col;
        stateBuffer[9783 + slot] = (byte)row;
        stateBuffer[9883 + slot] = extra;
        // The marker runs from -61 for slot 0 down to -110 for slot 49; slot 2, for example,
        // writes -63.
        tileMap[row][col] = (byte)(-61 - slot);
    }


    /**
     * Takes the first slot whose kind is 0; if all 40 are busy, the effect is dropped. Row 1 is
     * reset, row 2 holds value, row 5 holds x and row 6 holds y, each cut to a byte.
     */
    final void addEffect(int x, int y, int value, int kind) {
        for (int slot = 0; slot < 40; slot++) {
            if (effectSlots[0][slot] == 0) {
                effectSlots[1][slot] = 0;
                effectSlots[0][slot] = (byte) kind;
                effectSlots[2][slot] = (byte) value;
                effectSlots[6][slot] = (byte) y;
                effectSlots[5][slot] = (byte) x;
                break;
            }
        }
    }


    /**
     * Loads the game's tables from the resource /g (written by src/data/gen.py; its format is
     * described there), creates the four layer images, the font sheets and the arrays that no
     * other step allocates, sets the view and layout values, then creates the renderer and loads
     * the text banks of the language in savedSlot. The loading bar advances after each part.
     */
    final void initData() throws Exception {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/g"));
        int n = in.readUnsignedShort();
        dataOffsets = new short[n];
        byte[][] parts = new byte[n][];
        int total = 0;
        for (int k = 0; k < n; k++) {
            parts[k] = new byte[in.readUnsignedShort()];
            in.readFully(parts[k]);
            dataOffsets[k] = (short) total;
            total += parts[k].length;
        }
        byteTable = new byte[total];
        for (int k = 0; k < n; k++) {
            System.arraycopy(parts[k], 0, byteTable, dataOffsets[k], parts[k].length);
        }
        parts = null;
        addressTable = new short[in.readUnsignedShort()];
        for (int i = 0; i < addressTable.length; i++) {
            addressTable[i] = in.readShort();
        }
        spriteShorts = new short[in.readUnsignedByte()];
        for (int i = 0; i < spriteShorts.length; i++) {
            spriteShorts[i] = in.readShort();
        }
        spriteTable = new short[in.readUnsignedByte()][];
        for (int r = 0; r < spriteTable.length; r++) {
            spriteTable[r] = new short[in.readUnsignedShort()];
            for (int i = 0; i < spriteTable[r].length; i++) {
                spriteTable[r][i] = in.readShort();
            }
        }
        mapTiles = new byte[in.readUnsignedByte()][];
        for (int r = 0; r < mapTiles.length; r++) {
            mapTiles[r] = new byte[in.readUnsignedShort()];
            in.readFully(mapTiles[r]);
        }
        raiseDifficulty(20);
        // The level maps are stored one after another; tileIndexMap holds where each one starts.
        tileIndexMap = new int[in.readUnsignedByte()];
        byte[][] maps = new byte[tileIndexMap.length][];
        total = 0;
        for (int m = 0; m < maps.length; m++) {
            maps[m] = new byte[in.readUnsignedShort()];
            in.readFully(maps[m]);
            tileIndexMap[m] = total;
            total += maps[m].length;
        }
        levelStream = new byte[total];
        for (int m = 0; m < maps.length; m++) {
            System.arraycopy(maps[m], 0, levelStream, tileIndexMap[m], maps[m].length);
        }
        int[][] ints = new int[5][];
        for (int a = 0; a < 5; a++) {
            ints[a] = new int[in.readUnsignedByte()];
            for (int i = 0; i < ints[a].length; i++) {
                ints[a][i] = in.readInt();
            }
        }
        intTable = ints[0];
        columnHeights = ints[1];
        layoutY = ints[2];
        hudOffsets = ints[3];
        palette = ints[4];
        frameMap = new byte[in.readUnsignedByte()];
        in.readFully(frameMap);
        layoutOffsets = new byte[in.readUnsignedByte()];
        in.readFully(layoutOffsets);
        bytesTable = new byte[in.readUnsignedByte()];
        in.readFully(bytesTable);
        in.close();
        raiseDifficulty(20);
        // Four 264 x 704 layers: the map with the panels stored below it, the screen, and two
        // helpers. The splash drawn so far into layer 0 is carried over.
        for (int i = 0; i < 4; i++) {
            Image layer = Image.createImage(264, 704);
            if (layerImages[i] != null) {
                layer.getGraphics().drawImage(layerImages[i], 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            layerImages[i] = layer;
            graphicsLayers[i] = layer.getGraphics();
        }
        images = new Image[3][];
        images[0] = new Image[27];
        images[1] = new Image[6];
        images[2] = new Image[1];
        images[0][24] = Image.createImage("/i24");
        images[0][25] = Image.createImage("/i25");
        particleData = new int[3][4];
        stateBuffer = new byte[addressTable[121]];
        tileMap = new byte[96][96];
        tileIds = new byte[96][96];
        boxWidth = 11;
        boxHeight = 20;
        cursorOffX = 5;
        cursorOffY = 8;
        homeMode = 1;
        maxListRows = 8;
        listItemSpacing = 24;
        offsetX = 0;
        labelWidth = 0;
        statusText = "";
        raiseDifficulty(20);
        renderer = new FontRenderer(this);
        renderer.loadPage(0);
        renderer.loadPage(1);
        raiseDifficulty(20);
    }

    /**
     * Setup order: data and level load first, the board is attached to this canvas, and sections 1
     * and 2 load only when section 0 reports false. The fields set afterwards give the first
     * frame's starting state.
     */
    public void run() {
        try  {
            initData();
            allocateBuffers();
            boardPanel.attach(this);
            if(!loadRecord(0)) {
                loadRecord(1);
                loadRecord(2);
            }
            currentScreen = 14;
            actionTaken = 0;
            enterPending = true;
            returnScreen = homeMode;
            shownTextId = 59;
            focusPosition = -1;
            actionFlags[55] = -1;
            particleData[0][3] = -1000;
            running = true;
            alive = true;
            startMusic();
            // The loop runs until alive is cleared; it returns right after advanceFrame if input
            // ended the game.
            for(; alive;) {
                long frameStart = timeNow();
                handleMusicChange();
                advanceFrame();
                if(!alive)
                    return;
                paintPlayfield();
                requestRepaint();
                // Waits until paint has finished the frame.
                for(; painting && !pausePending; Thread.yield());
                // A nonzero actionTarget or activeEffects makes paint draw image 3 shifted by
                // those amounts. The loop shows that frame, then clears both values and repaints
                // half a frame later so the view settles back.
                if(actionTarget != 0 || activeEffects != 0) {
                    activeEffects = 0;
                    actionTarget = 0;
                    tribes.sleep(frameDelay / 2);
                    requestRepaint();
                    for(; painting && !pausePending; Thread.yield());
                }
                long frameEnd = timeNow();
                // With frameDelay 100, a 30 ms frame waits 70 ms, while a 130 ms frame gives -30
                // and waits 0. A result above frameDelay, which happens only if the clock went
                // backwards, also waits 0.
                long remaining = frameDelay - (frameEnd - frameStart);
                long delay;
                if(remaining >= 0L && remaining <= frameDelay)
                    delay = remaining;
                else
                    delay = 0L;
                tribes.sleep((int)delay);
            }
        }
        catch(Exception exception) { }
    }


    /**
     * Moves every live unit, meaning one whose field at 1919 is positive, to a cell near (col,
     * row). First every live unit is lifted off tileMap so old positions do not block the new
     * ones, and then the units are placed one by one.
     */
    final void placeUnits(int col, int row) {
        for(byte i = 1; i <= 50; i++)
            if(stateBuffer[i + 1919] > 0)
                tileMap[stateBuffer[i + 101]][stateBuffer[i]] = 0;
        for(byte i = 1; i <= 50; i++) {
            int x = col;
            int y = row;
            if(stateBuffer[i + 1919] > 0) {
                if(tileMap[y][x] != 0){
                    // start cell taken: look for a free one nearby
                    boardPanel.unitIndex = 0;
                    // scanFrom returns the free cell it found in stateBuffer[3131] and
                    // stateBuffer[3232].
                    boardPanel.scanTargets(1, 127, x, y);
                    x = stateBuffer[3131];
                    y = stateBuffer[3232];
                }
                // If the unit's field at 2929 (unsigned) is at most 7 and the low nibble of its
                // field at 1111 is below half of (1 + table value), a -128 marker is cleared from
                // the neighbouring cell. The dataOffsets[1] table gives that cell's x offset at
                // index stateBuffer[i + 606] and its y offset 8 entries later.
                if((stateBuffer[i + 2929] & 255) <= 7 && (stateBuffer[i + 1111] & 15) < (1 + byteTable[dataOffsets[15] + 9 * (stateBuffer[i + 606] & 1) + stateBuffer[i + 1010] - stateBuffer[i + 7777]]) / 2 && tileMap[stateBuffer[i + 101] + byteTable[dataOffsets[1] + 8 + stateBuffer[i + 606]]][stateBuffer[i] + byteTable[dataOffsets[1] + stateBuffer[i + 606]]] == -128)
                    tileMap[stateBuffer[i + 101] + byteTable[dataOffsets[1] + 8 + stateBuffer[i + 606]]][stateBuffer[i] + byteTable[dataOffsets[1] + stateBuffer[i + 606]]] = 0;
                // The position is written to three regions (3131/3232, 6262/6363 and the base
                // 0/101) so every copy agrees with the new cell.
                stateBuffer[i + 3131] = (byte)x;
                stateBuffer[i + 6262] = (byte)x;
                stateBuffer[i] = (byte)x;
                stateBuffer[i + 3232] = (byte)y;
                stateBuffer[i + 6363] = (byte)y;
                stateBuffer[i + 101] = (byte)y;
                stateBuffer[i + 303] = 0;
                stateBuffer[i + 202] = 0;
                stateBuffer[i + 808] = 0;
                stateBuffer[i + 2828] = 69;
                stateBuffer[i + 2929] = 8;
                stateBuffer[i + 3030] = 0;
                stateBuffer[i + 6161] = 0;
                // tileMap stores the unit index itself, from 1 to 50.
                tileMap[stateBuffer[i + 101]][stateBuffer[i]] = i;
                boardPanel.markRing(stateBuffer[i], stateBuffer[i + 101], stateBuffer[i + 4949]);
            }
            // the next unit starts from where this one was placed
            col = x;
            row = y;
        }
    }


    /**
     * Walks the parent's child list, which starts at parent + 8993, follows child + 4545 and stops
     * at a value of 0 or less. A child is skipped when its 4646 field is 0 and recursive is false,
     * or when the parent has type 11 and status 0 and the table flag for the child's 6565 value is
     * set. Any other child is removed unless its 2929 state is -108 or matches one of two table
     * values chosen by parent type and child slot.
     */
    final void detachChain(int parent, boolean recursive) {
        for(byte child = stateBuffer[parent + 8993]; child > 0; child = stateBuffer[child + 4545]) {
            if((stateBuffer[child + 4646] == 0 && !recursive) || (stateBuffer[parent + 8749] == 11 && stateBuffer[parent + 8627] == 0 && byteTable[dataOffsets[18] + stateBuffer[child + 6565]] != 0))
                continue;
            if(stateBuffer[child + 2929] != -108 && stateBuffer[child + 2929] != byteTable[dataOffsets[173] + byteTable[dataOffsets[174] + stateBuffer[parent + 8749]] + stateBuffer[child + 4646]] && stateBuffer[child + 2929] != byteTable[dataOffsets[176] + byteTable[dataOffsets[177] + stateBuffer[parent + 8749]] + stateBuffer[child + 4646]])
                updateActor(child, parent, false, false);
        }
    }


    /**
     * Picks a bucket k: 4 for index 51, 3 above 51, and otherwise 0, 1 or 2 from the 1414 field
     * (below 12, below 35, or higher). Table rows are 10 bytes per 1515 value with two bytes per
     * bucket, a base and a spread. A 1414 value of 20 gives k = 1, so the entries at row*10 + 2
     * and row*10 + 3 are read.
     */
    final void refreshCost(byte index) {
        int k = 2;
        if(index >= 51)
            k = index != 51 ? 3 : 4;
        else if(stateBuffer[index + 1414] < 12)
            k = 0;
        else if(stateBuffer[index + 1414] < 35)
            k = 1;
        byte base = byteTable[dataOffsets[189] + stateBuffer[index + 1515] * 10 + k * 2];
        stateBuffer[index + 2727] = (byte)(randomBelow(255, byteTable[dataOffsets[189] + stateBuffer[index + 1515] * 10 + k * 2 + 1]) + base);
        // When the costed slot is the active one, its dirty flag is taken from flags[4] so the HUD
        // follows the change.
        if(index == activeSlot)
            dirtyFlags[4] = flags[4];
    }


    /**
     * A scene number of 0 or more starts that scene; a negative value moves to the next step, or
     * ends the scene on its last step, returning before any of the per-step state is touched.
     */
    final void advanceScene(int scene) {
        startMusic();
        if (scene >= 0) {
            currentCode = (byte) scene;
            loadScene();
            setupSpecialScene();
        } else {
            if (lockKind == hudKind - 1) {
                advanceTurn();
                return;
            }
            lockKind++;
        }
        warmupTicks = 0;
        // The text index is the level's base plus the step. The speaker's side is -1 when its
        // table entry is negative and 0 otherwise.
        shownTextId = lockKind + 71;
        auraKind = (byte) (byteTable[dataOffsets[154] + level] + lockKind);
        entitySpeed = byteTable[dataOffsets[311] + 229 + entityRange + lockKind];
        if (byteTable[dataOffsets[155] + 84 + entitySpeed] < 0) {
            blockedFlag = -1;
        } else {
            blockedFlag = 0;
        }
        portraitSlot = byteTable[dataOffsets[311] + 0 + entityRange + lockKind];
        fillValue = effectBuffer[portraitSlot];
        actionCode = byteTable[dataOffsets[311] + 458 + entityRange + lockKind];
        // Portrait mode: above 100 it is shown as is, 99 uses effectBuffer[0], 1 to 100 go through
        // effectBuffer, -100 is shown specially, and other negatives are shown with -3. Mode 0
        // shows nothing. Scenes 51, 36 and 38 also shift the view.
        if (actionCode > 100) {
            centerOn(actionCode, -2);
        } else if (actionCode == 99) {
            fillValue = effectBuffer[0];
            centerOn(fillValue, -2);
        } else if (actionCode > 0) {
            centerOn(effectBuffer[actionCode], -2);
        } else if (actionCode == -100) {
            if (currentCode == 51) {
                scrollX = 8;
                scrollY = 67;
            }
            centerOn(-100, -2);
        } else if (actionCode < 0) {
            centerOn(actionCode, -3);
            if (currentCode == 36 || currentCode == 38) {
                scrollX += 4;
                scrollY--;
            }
        }
        enterPending = true;
    }


    /**
     * Takes the first of 22 object slots whose 9513 field is 0, counting the object for its owner
     * except on level 3. The 9513 field is then filled from table 180 by type, so the slot
     * counts as busy only if that table value is nonzero. With all 22 busy nothing is added.
     */
    final void addObject(int type, int col, int row, int owner) {
        byte slot = 0;
        while (slot < 22) {
            if (stateBuffer[slot + 9513] != 0) {
                slot++;
                continue;
            }
            if (level != 3) {
                counts[owner]++;
            }
            break;
        }
        if (slot == 22) {
            return;
        }
        stateBuffer[slot + 9513] = byteTable[dataOffsets[180] + type];
        stateBuffer[slot + 9535] = (byte) type;
        // Column and row are each stored twice (9645/9359 and 9667/9381), in the same way as unit
        // positions.
        stateBuffer[slot + 9645] = (byte) col;
        stateBuffer[slot + 9359] = (byte) col;
        stateBuffer[slot + 9667] = (byte) row;
        stateBuffer[slot + 9381] = (byte) row;
        stateBuffer[slot + 9425] = 0;
        stateBuffer[slot + 9403] = 0;
        stateBuffer[slot + 9689] = 0;
        stateBuffer[slot + 9711] = 0;
        stateBuffer[slot + 9601] = 0;
        stateBuffer[slot + 9491] = (byte) randomBelow(255, 8);
        stateBuffer[slot + 9469] = (byte) owner;
        stateBuffer[slot + 9557] = byteTable[dataOffsets[184] + type];
        stateBuffer[slot + 9579] = 0;
        stateBuffer[slot + 9447] = 0;
        // objects are marked on the map as 101 + slot
        tileMap[row][col] = (byte) (slot + 101);
    }


    /**
     * Clears the building from the board and removes every child in its list. The 8627 status
     * becomes 1 when primary and 2 otherwise.
     */
    final void disableBuilding(int building, boolean primary) {
        boardPanel.addCapturedBuilding((byte) building);
        for (byte child = stateBuffer[building + 8993]; child > 0; child = stateBuffer[child + 4545]) {
            updateActor(child, building, false, false);
        }
        stateBuffer[building + 8627] = (byte) (primary ? 1 : 2);
        if (primary) {
            // Table 138 holds rows of 26 bytes, one per type. A 9115 value of 0 reads row 7, which
            // is offset 182 + type.
            stateBuffer[building + 8566] = byteTable[dataOffsets[138] + (stateBuffer[building + 9115] + 7) * 26
                    + stateBuffer[building + 8749]];
        }
    }


    /**
     * Stocks are restored to the values saved for the level before the level number rises and
     * the next level loads. boardPanel.bufferBase is recomputed afterwards, with 4 table bytes per
     * level.
     */
    final void nextChapter() {
        mapWidth = currentX;
        mapHeight = costShort;
        level++;
        loadObjects();
        boardPanel.bufferBase = dataOffsets[219] + level * 4;
    }


    /**
     * Unit 57, for example, gives (56 / 50) * 30 + 1 = 31, so buildings 31 to 60 are searched.
     * Only the first building whose 8810 field is the unit, skipping type 2 buildings with status
     * 0, is detached and cleared. Before that match, buildings with status 1 or 2 also drop the
     * unit from their 9237 field.
     */
    final void unlinkUnit(int unit) {
        // each side owns 50 units and 30 buildings
        for (int building = (unit - 1) / 50 * 30 + 1; building <= (unit - 1) / 50 * 30 + 30; building++) {
            if (stateBuffer[building + 8810] == unit
                    && (stateBuffer[building + 8749] != 2 || stateBuffer[building + 8627] != 0)) {
                detachChain(building, false);
                stateBuffer[building + 8810] = 0;
                stateBuffer[building + 9298] = 0;
                break;
            }
            if ((stateBuffer[building + 8627] == 2 || stateBuffer[building + 8627] == 1)
                    && stateBuffer[building + 9237] == unit) {
                stateBuffer[building + 9237] = 0;
            }
        }
    }


    /**
     * Cells outside the view are skipped, and the rest are marked relative to scrollX and scrollY.
     * cellsDirty is set even when no cell was marked.
     */
    final void markArea(int x, int y, int width, int height) {
        for (int row = y; row < y + height; row++) {
            for (int col = x; col < x + width; col++) {
                if (inView(col, row)) {
                    dirtyCells[row - scrollY][col - scrollX] = true;
                }
            }
        }
        cellsDirty = true;
    }


    /**
     * The side is 0 for buildings 1 to 30 and 1 otherwise, and the footprint size comes from table
     * 138 at offsets 104 and 130 by type. A thrown exception ends either branch early and quietly,
     * so the steps after it do not run.
     */
    final void destroyBuilding(int building, boolean keepFootprint) {
        int speaker = 0;
        byte type = stateBuffer[building + 8749];
        byte col = stateBuffer[building + 8383];
        byte row = stateBuffer[building + 8444];
        byte width = byteTable[dataOffsets[138] + 104 + type];
        byte height = byteTable[dataOffsets[138] + 130 + type];
        int side;
        if (building < 31) {
            side = 0;
        } else {
            side = 1;
        }
        if (type == 2) {
            boardPanel.releasePairAtBuilding(building);
        }
        // This branch keeps the tiles: it shows a speaker (-1 for building 1), sets status 3
        // through addCostEntry, removes the children and the linked unit in 8810, and clears the
        // selection if this building was selected.
        if (keepFootprint) {
            if (building == 1) {
                speaker = -1;
            }
            try {
                centerOn(speaker, 0);
                stateBuffer[building + 8505] = -1;
                addCostEntry(building, 3);
                for (byte child = stateBuffer[building + 8993]; child > 0; child = stateBuffer[child + 4545]) {
                    updateActor(child, building, true, false);
                }
                if (stateBuffer[building + 8810] > 1
                        && (stateBuffer[building + 8749] != 2 || stateBuffer[building + 8627] != 0)) {
                    updateActor(stateBuffer[building + 8810], building, true, false);
                }
                if ((controlMode == 2 || controlMode == 4) && building == selectedUnit) {
                    controlMode = 0;
                    selectedUnit = 0;
                    setFlags(true, true, false, false);
                }
            } catch (Exception e) {
            }
        } else {
            // This branch clears every footprint cell and sets status 3. For type 2 it lowers side
            // stat 16 by 4, resetting it to 1 if it goes negative, and frees the units that point
            // here through 3434.
            try {
                stateBuffer[building + 8505] = 0;
                stateBuffer[building + 8627] = 3;
                for (int dy = 0; dy < height; dy++) {
                    for (int dx = 0; dx < width; dx++) {
                        tileMap[row + dy][col + dx] = 0;
                    }
                }
                if (type == 2) {
                    stats[side][16] -= 4;
                    if (stats[side][16] < 0) {
                        stats[side][16] = 1;
                    }
                    for (int unit = side * 50 + 1; unit <= (side + 1) * 50; unit++) {
                        if (stateBuffer[unit + 3434] == building) {
                            stateBuffer[unit + 3434] = 0;
                        }
                    }
                }
                // Unless busy is set, the loss is counted for this side and the gain for the
                // other.
                if (!busy) {
                    stats[side][14]--;
                    stats[1 - side][21]++;
                }
                if (type == 0) {
                    // clear the matching squad entry, or the last one if none matches
                    int slot = 0;
                    while (slot < 9 && slotTable[side][slot][11] != building) {
                        slot++;
                    }
                    slotTable[side][slot][11] = 0;
                }
                boardPanel.removeSpawner(building);
                if (side == 0) {
                    // Only side 0 losses post event 8 at the building's corner.
                    logMessage((byte) 8, col, row, (byte) 0);
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * Only sets abortRequested; updateTimers consumes it.
     */
    final void checkSelectedHit(int building) {
        if (controlMode == 2 && building == selectedUnit) {
            abortRequested = true;
        }
    }


    /**
     * Queues 0 to 3 come from table 125, where -1 means no queue, and queue 4 is always searched.
     * Only the first match is removed: removing 9 from [5, 9, 2, 0, ...] gives [5, 2, 0, ...],
     * with 0 filling the last place.
     */
    final void removeFromQueues(int unit) {
        for (int q = 0; q < 5; q++) {
            byte queue;
            if (q < 4) {
                queue = byteTable[dataOffsets[125] + q];
            } else {
                queue = 4;
            }
            if (queue != -1) {
                for (int pos = 0; pos < 50; pos++) {
                    if (groupUnits[queue][pos] == unit) {
                        // shift the rest of the queue down by one
                        for (; pos < 50; pos++) {
                            if (pos < 49) {
                                groupUnits[queue][pos] = groupUnits[queue][pos + 1];
                            } else {
                                groupUnits[queue][pos] = 0;
                            }
                        }
                        // An emptied queue that was the unit's active one also ends selection mode
                        // 1.
                        if (groupUnits[queue][0] == 0 && activeGroup == stateBuffer[unit + 909]) {
                            if (controlMode == 1) {
                                controlMode = 0;
                            }
                            activeGroup = -1;
                        }
                        stateBuffer[unit + 909] = 0;
                        return;
                    }
                }
            }
        }
    }


    /**
     * Only the tracked unit counts. Mode 1 also resets activeSlot, and mode 2 ends only when the
     * selected building has type 6.
     */
    final void clearTracking(int unit) {
        if (defaultEffect == unit) {
            defaultEffect = 0;
            if (controlMode == 1) {
                controlMode = 0;
                activeSlot = 0;
                setFlags(true, true, false, false);
            } else if (controlMode == 2 && stateBuffer[selectedUnit + 8749] == 6) {
                controlMode = 0;
                setFlags(true, true, false, false);
            }
        }
    }


    /**
     * Units 51 and 52 get -2 and higher units get -1. Units 1 to 3 use their own number, and
     * others use randomBelow(65535, 58) + 1. The index is pick % 60 + group * 60 - 1, with the group
     * read from 1515, so unit 2 in group 1 gets 2 + 60 - 1 = 61.
     */
    final void assignNameIndex(int unit) {
        byte nameIndex;
        if (unit != 51 && unit != 52) {
            if (unit > 51) {
                nameIndex = -1;
            } else {
                int pick;
                if (unit > 3) {
                    pick = randomBelow(65535, 58) + 1;
                } else {
                    pick = unit;
                }
                nameIndex = (byte) (pick % 60 + stateBuffer[unit + 1515] * 60 - 1);
            }
        } else {
            nameIndex = -2;
        }
        stateBuffer[unit + 6868] = nameIndex;
    }


    /**
     * Tracking is cleared before queue removal, since removeFromQueues may return early.
     */
    final void forgetUnit(int unit) {
        clearTracking(unit);
        removeFromQueues(unit);
    }


    /**
     * When actionTaken is 1, the panel layout is drawn: the base image, which is image 3 shifted
     * by actionTarget and activeEffects when either is nonzero, and then each of 20 flagged
     * elements. Table 195 maps each element to a layout index, which selects its image, y
     * position, width + 11, height and y offset.
     */
    protected final void paint(Graphics g) {
        if(actionTaken == 1) {
            int i = activeEffects;
            int i1 = actionTarget;
            byte baseOffset = 0;
            if(i1 != 0 || i != 0) {
                i1 = 3;
            } else {
                i1 = frameMap[1];
            }
            drawRegionSafe(g, layerImages[i1], 0, 0, 262, panelHeight, offsetX - 11 + actionTarget, (labelWidth - 8 + hudHeight) - gateKind + activeEffects + baseOffset, 0);
            for(i1 = 0; i1 < 20; i1++) {
                if(flags[i1]) {
                    drawRegionSafe(g, layerImages[frameMap[byteTable[dataOffsets[195] + baseOffset + i1]]], 0, layoutY[byteTable[dataOffsets[195] + baseOffset + i1]], intTable[byteTable[dataOffsets[195] + baseOffset + i1]] + 11, columnHeights[byteTable[dataOffsets[195] + baseOffset + i1]], offsetX - 11, (labelWidth + hudOffsets[byteTable[dataOffsets[195] + baseOffset + i1]]) + baseOffset, 0);
                    // Elements 7 and 8 also get icon 556 near their bottom edge.
                    if(i1 == 8 || i1 == 7) {
                        drawGroup(g, 556, (offsetX + intTable[byteTable[dataOffsets[195] + baseOffset + i1]]) - 68, ((labelWidth + columnHeights[byteTable[dataOffsets[195] + baseOffset + i1]]) - 55 + hudHeight + hudOffsets[byteTable[dataOffsets[195] + baseOffset + i1]] + baseOffset) - 0 + 5);
                    }
                    int j1;
                    // Table 195 at +20 marks elements that get icon 524 at the top (1) or icon 528
                    // lower down (2); baseOffset is 0 here, so both tests pass.
                    if(byteTable[dataOffsets[195] + 20 + i1] == 1 && baseOffset == 0) {
                        i = offsetX;
                        j1 = (labelWidth + baseOffset) - 0;
                        drawGroup(g, 524, i, j1 + hudHeight);
                    } else if(byteTable[dataOffsets[195] + 20 + i1] == 2 && baseOffset == 0) {
                        drawGroup(g, 528, offsetX, (labelWidth + baseOffset) - 0 + (320 - heightOffset));
                    }
                }
            }

        } else {
            drawRegionSafe(g, layerImages[activeLayer], 0, 0, 251, 328, offsetX - 11, labelWidth - 8 + 0, 0);
            // With busy set and a negative comboCount, black bars cover the top and bottom;
            // comboCount -10 gives a top bar 26 high and a bottom bar 10 high.
            if(busy && !attackFlag2 && comboCount < 0) {
                g.setColor(0);
                fillBox(g, offsetX - 11, labelWidth - 8 + 0, 240, -comboCount + 16);
                fillBox(g, offsetX - 11, (labelWidth - 8 + 16 + 320) - -comboCount + 0, 240, -comboCount);
            }
        }
        // Tells the run loop this frame has been drawn.
        painting = false;
    }

    /*
     * A full-screen MIDP Canvas that keeps the game's state in instance fields and draws into one of
     * four Graphics layers held in static arrays. Each frame, updateSpriteStates picks an update for
     * the current mode. It compares live values with the copies cached in animFrames, raises
     * per-element redraw flags in actionFlags, and reports whether any panel changed. The drawing
     * helpers turn sprite indices into frames and offsets through the spriteTable and mapTiles rows,
     * then pass them to drawSpriteTree, drawSprite or the FontRenderer, whose buffered text appears only
     * after flush. Nearly every table read goes through byteTable at a base taken from dataOffsets, so
     * those arrays must be filled before any of these methods run.
     */
    /**
     * The constructor only sets default values and full-screen mode, so every table array stays null
     * until something assigns it.
     */


   /**
    * Refreshes the panel for mode 6. animFrames[36] caches the action code under the cursor. When
    * that code changes, or dirtyFlags for the mode forces it, all five entries 34 to 38 are marked
    * for redraw and shownTextId takes the code.
    */
   private void refreshAnimState() {
      if(this.animFrames[36] != this.actionCodes[this.cursorIndex] || this.dirtyFlags[this.currentMode]) {
         this.shownTextId = this.actionCodes[this.cursorIndex] + 0;
         this.animFrames[36] = this.actionCodes[this.cursorIndex];
         this.actionFlags[34] = this.actionFlags[38] = this.actionFlags[36] = this.actionFlags[37] = this.actionFlags[35] = 1;
         this.hudDirty = true;
      }

      // A change in the quest counter only affects entry 38, so only that entry is flagged.
      if(this.shownCounter != this.questCounter) {
         this.actionFlags[38] = 1;
         this.hudDirty = true;
      }

      // Entry 34 is rewritten on every call whether or not anything changed.
      this.animFrames[34] = (short)(this.actionCodes[this.cursorIndex] + 0);
   }


   /**
    * Computes the two state values shown in mode 17 and writes them at the base index that
    * byteTable gives for the current mode. The values come from the action state when actionTaken
    * is 1, from a fixed pair when currentScreen is 32, and from two byteTable rows otherwise.
    */
   private void updateStateFlags() {
      if(this.actionTaken == 1) {
         int i;
         // && binds tighter than ||, so the selectedUnit test only applies when neither
         // controlMode is 3 nor lastCommand is 4. State 2 wins over 1, and 0 is left for action
         // types 2 and 4.
         if(this.controlMode == 3 || this.lastCommand == 4 || this.selectedUnit > 0 && this.stateBuffer[this.selectedUnit + 8749] == 0 && this.actionCodes[this.cursorIndex] >= 0 && this.actionCodes[this.cursorIndex] <= 5) {
            i = 2;
         } else if(this.controlMode != 4 && this.controlMode != 2) {
            i = 1;
         } else {
            i = 0;
         }

         this.actionFlags[this.byteTable[this.dataOffsets[195] + 60 + this.currentMode]] = (byte)i;
         if(this.heroChoicePending) {
            i = 2;
         } else if(this.controlMode != 1 && this.activeGroup == -1 && (this.actionType == 1 || this.actionType == 9)) {
            i = 1;
         } else {
            i = 0;
         }

         this.actionFlags[this.byteTable[this.dataOffsets[195] + 60 + this.currentMode] + 1] = (byte)i;
      } else if(this.currentScreen == 32) {
         this.actionFlags[this.byteTable[this.dataOffsets[195] + 60 + this.currentMode]] = 2;
         this.actionFlags[this.byteTable[this.dataOffsets[195] + 60 + this.currentMode] + 1] = 3;
      } else {
         this.actionFlags[this.byteTable[this.dataOffsets[195] + 60 + this.currentMode]] = this.byteTable[this.dataOffsets[153] + 116 + this.currentScreen];
         this.actionFlags[this.byteTable[this.dataOffsets[195] + 60 + this.currentMode] + 1] = this.byteTable[this.dataOffsets[153] + 145 + this.currentScreen];
      }

      // The loop reads the mode-17 base directly, so it matches the entries written above only
      // when currentMode is 17. It turns each stored state into a change flag. For example, if
      // animFrames holds 1 and the new state is 2, animFrames becomes 2 and actionFlags becomes 1;
      // an unchanged state leaves the flag at 0.
      for(int index = this.byteTable[this.dataOffsets[195] + 60 + 17]; index < this.byteTable[this.dataOffsets[195] + 60 + 17] + 2; ++index) {
         if(this.animFrames[index] != this.actionFlags[index]) {
            this.animFrames[index] = this.actionFlags[index];
            this.actionFlags[index] = 1;
            this.hudDirty = true;
         } else {
            this.actionFlags[index] = 0;
         }
      }

   }


   /**
    * Runs the enter sequence once per pending request. It clears the layers, resets entities and
    * prepares a frame, then forces a full redraw of section 12. After that, sections 12 and 17 are
    * drawn on every call.
    */
   private void drawHintScreen() {
      if(this.enterPending) {
         this.enterPending = false;
         this.redrawNeeded = true;
         this.drawMapLayer();
         this.drawMap();
         this.resetFrame();
         this.dirtyFlags[12] = true;
      }

      this.drawEntities((byte)12, 0, 0);
      this.drawEntities((byte)17, 0, 320);
   }


   /**
    * Draws a vertical list of items for the current screen, each row on a cell background with
    * its label text. It then marks the row at animTicks with two animated frames placed on either
    * side of the centre.
    */
   private void drawSelectionBox(int index, int x, int y) {
      int spacing = this.byteTable[this.dataOffsets[283] + 2] + 6;
      int anchorY = 0;
      byte card = this.byteTable[this.dataOffsets[152] + this.currentScreen];
      // The item count is the gap between this entry's start card and the next entry's start card
      // in the same byteTable row.
      this.itemCount = this.byteTable[this.dataOffsets[152] + this.currentScreen + 1] - card;
      int anchorX = x + this.mapTiles[23][this.spriteTable[1][index] & 4095] / 2 * 4;
      // Centres the list on y. For example, 3 rows with spacing 20 give startY = y - 30 + 10 = y -
      // 20, so the rows sit at y - 20, y and y + 20.
      int startY = y - this.itemCount * spacing / 2 + spacing / 2;

      for(int row = 0; row < this.itemCount; ++row) {
         // If animTicks is not a valid row, anchorY stays 0 and the marker frames are drawn near
         // the top.
         if(row == this.animTicks) {
            anchorY = startY;
         }

         this.drawSprite(this.spriteTable[1][index] & 4095, x, startY);
         this.renderer.addSegment(anchorX, startY, 1, 57 + this.byteTable[this.dataOffsets[151] + card + row], 0);
         startY += spacing;
      }

      // Text calls are only buffered, so flush must come after the loop for the labels to reach
      // the colorSlot layer.
      this.renderer.drawSegments(graphicsLayers[this.colorSlot]);
      this.drawFrame(2, anchorX - 50 - 20, anchorY + 4, this.blinkPhase);
      this.drawFrame(1, anchorX + 49 + 20, anchorY + 4, this.blinkPhase);
   }


   private static void setClipRect(Graphics graphics, int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
   }


   /**
    * Clears hudDirty, runs the refresh for currentMode, and returns the flag as the helpers
    * left it. Modes with no branch, such as 3 and 11, change nothing and return false.
    */
   private boolean updateSpriteStates() {
      this.hudDirty = false;
      if(this.currentMode == 0) {
         // Mode 0 checks five stats, chosen through a byteTable index row, against their cached
         // copies and flags each one that differs.
         for(int stat = 0; stat < 5; ++stat) {
            if(this.stats[0][this.byteTable[this.dataOffsets[146] + stat]] != this.animFrames[this.byteTable[this.dataOffsets[195] + 60 + 0] + stat]) {
               this.hudDirty = true;
               this.animFrames[this.byteTable[this.dataOffsets[195] + 60 + 0] + stat] = this.stats[0][this.byteTable[this.dataOffsets[146] + stat]];
               this.actionFlags[this.byteTable[this.dataOffsets[195] + 60 + 0] + stat] = 1;
            }
         }
      } else if(this.currentMode == 1 || this.currentMode == 9) {
         this.updateHudGroups();
      } else if(this.currentMode != 2 && this.currentMode != 5) {
         if(this.currentMode == 4) {
            this.updateHudStats();
         } else if(this.currentMode == 6) {
            this.refreshAnimState();
         } else if(this.currentMode != 7 && this.currentMode != 8) {
            if(this.currentMode == 10) {
               if(this.currentScreen == 16 && this.shownCounter != this.questCounter) {
                  this.actionFlags[53] = 1;
               }
            } else if(this.currentMode == 15) {
               this.animFrames[73] = (short)(this.animPhase + 98);
               if(this.shownCounter != this.questCounter) {
                  this.actionFlags[72] = 1;
                  this.hudDirty = true;
               }
            } else if(this.currentMode == 12) {
               // '3' is the char value 51, so at level 2 or below any fillValue of 51 or more is
               // clamped to 51. For example, 60 becomes 51.
               if(this.fillValue >= '3' && this.level <= 2) {
                  this.fillValue = 51;
               }

               // Shows 104 when stats[0][17] already equals fillValue. Otherwise it shows the
               // stateBuffer entry plus 108, and the next test can replace either result with 105.
               this.animFrames[57] = (short)(this.stats[0][17] == this.fillValue?104:this.stateBuffer[this.fillValue + 6868] + 108);
               if(this.currentScreen == 17 && this.portraitSlot == 3 && (this.currentCode == 35 || this.currentCode == 50 || this.currentCode == 54)) {
                  this.animFrames[57] = 105;
               }

               this.animFrames[58] = this.stateBuffer[this.fillValue + 2727];
               if(this.shownCounter != this.questCounter) {
                  this.actionFlags[56] = 1;
                  this.hudDirty = true;
               }
            } else if(this.currentMode == 13) {
               // Level 7 uses the fixed value 21 instead of a byteTable entry, and 82 is added in
               // both cases.
               this.animFrames[62] = (short)((this.level == 7?21:this.byteTable[this.dataOffsets[248] + this.level]) + 82);
               this.animFrames[63] = this.lockKind;
               if(this.shownCounter != this.questCounter) {
                  this.actionFlags[61] = 1;
                  this.hudDirty = true;
               }
            } else if(this.currentMode == 14) {
               // Scroll limits for mode 14. With mapWidth 96 and cellWidth 40, minimapX = 56 gives
               // 96 < 96, which is false, so forward movement stops. lockDown sets once minimapY + 60
               // reaches mapHeight.
               this.canMoveBack = this.minimapX != 0;
               this.canMoveForward = this.minimapX + this.cellWidth < this.mapWidth;
               this.lockUp = this.minimapY == 0;
               this.lockDown = this.minimapY + barLevel >= this.mapHeight;
               if(this.animFrames[66] != this.minimapX || this.animFrames[71] != this.minimapY) {
                  this.animFrames[66] = (short)this.minimapX;
                  this.animFrames[71] = (short)this.minimapY;
                  this.drawMinimapStrip();
               }

               // Entry 66 is flagged on every mode-14 call, even when the position has not
               // changed, and the vertical movement and animation step are reset.
               this.actionFlags[66] = 1;
               this.dirY = 0;
               this.dirX = 0;
            } else if(this.currentMode == 17) {
               this.updateStateFlags();
            } else if(this.currentMode == 16) {
               if(this.shownCounter != this.questCounter) {
                  this.actionFlags[76] = 1;
                  this.hudDirty = true;
               }
            } else if(this.currentMode == 18 || this.currentMode == 19) {
               // Modes 18 and 19 flag only the option equal to animTicks; every other option up to
               // the byteTable count is cleared.
               for(int option = 0; option < this.byteTable[this.dataOffsets[307] + this.animPhase]; ++option) {
                  this.actionFlags[this.byteTable[this.dataOffsets[195] + 60 + this.currentMode] + option] = (byte)(option == this.animTicks?1:0);
               }
            }
         } else if(this.animFrames[46] != this.actionCodes[this.cursorIndex] || this.dirtyFlags[this.currentMode]) {
            this.animFrames[46] = this.actionCodes[this.cursorIndex];
            this.hudDirty = true;
            if(this.actionCodes[this.cursorIndex] < 10) {
               this.animFrames[this.byteTable[this.dataOffsets[195] + 60 + this.currentMode]] = this.actionCodes[this.cursorIndex];
               this.animFrames[this.byteTable[this.dataOffsets[195] + 60 + this.currentMode] + 1] = this.byteTable[this.dataOffsets[138] + 338 + this.actionCodes[this.cursorIndex] + 12];
               this.animFrames[this.byteTable[this.dataOffsets[195] + 60 + this.currentMode] + 2] = this.byteTable[this.dataOffsets[138] + 364 + this.actionCodes[this.cursorIndex] + 12];
            }
         }
      } else {
         this.updateHudStatus();
      }

      return this.hudDirty;
   }


   /**
    * True for -110 to -61 inclusive, so -61 passes and -60 fails.
    */
   private static boolean isInRange(int value) {
      return value <= -61 && value >= -110;
   }


   /**
    * When attackCooldown is above 1, the cooldown is cleared and a selection area is opened one
    * cell up and left of the scroll position, sized boxWidth by boxHeight. Both slot fields are
    * then reset to 0. Otherwise the slot is chosen only when its stateBuffer count is positive; if
    * not, nothing changes.
    */
   private void handleSelection(byte slot) {
      if(this.attackCooldown > 1) {
         this.attackCooldown = 0;
         this.selStartX = this.scrollX - 1;
         this.selStartY = this.scrollY - 1;
         this.selWidth = this.boxWidth;
         this.selHeight = this.boxHeight;
         this.cursorActive = true;
         this.buttonDown = true;
         this.collectSelection();
         this.setFlags(true, true, false, false);
         this.defaultEffect = this.activeSlot = 0;
      } else if(this.stateBuffer[slot + 1919] > 0) {
         this.setFlags(false, true, false, true);
         this.controlMode = 1;
         this.defaultEffect = this.activeSlot = slot;
         this.activeGroup = -1;
      }
   }


   /**
    * Dispatches on kind: 0 draws a cell, 1 a special, 2 an animated frame, 3 an image, backdrop or
    * text depending on baseX, and 4 sets the clip. Kind 0 remembers the drawn position in drawX
    * and drawY.
    */
   private void drawLayoutEntry(int kind, int index) {
      if(kind == 0) {
         this.drawSprite(this.baseX, this.entryX, this.entryY);
         this.drawX = this.entryX;
         this.drawY = this.entryY;
      } else if(kind == 1) {
         this.drawItemStats(index);
      } else if(kind == 2) {
         // scroll arrows are hidden when the map cannot scroll further that way
         if((!this.lockUp || this.baseX != 4 && this.baseX != 94) && (!this.lockDown || this.baseX != 5 && this.baseX != 95) && (this.canMoveBack || this.baseX != 1) && (this.canMoveForward || this.baseX != 2)) {
            // Sprite index 1202 also draws an outline of the current selection. The outline uses 5
            // pixels per column and 4 per row, measured from the scroll origin, plus the fixed 11
            // and 8 pixel margins used throughout this method.
            if(index - 1 == 1201) {
               graphicsLayers[activeLayer].setColor(1105252);
               drawOutline(graphicsLayers[activeLayer], this.entryX + 11 + (this.scrollX - this.minimapX) * 5, this.entryY + 8 + (this.scrollY - this.minimapY + this.areaY) * 4, this.boxWidth * 5 - 1, this.boxHeight * 4 - 1);
               this.drawFrame(this.baseX, this.entryX + (this.cursorCol + this.scrollX - this.minimapX) * 5 - 11, this.entryY + (this.cursorRow + this.scrollY - this.minimapY + this.areaY) * 4 - 8, this.animTimer / this.frameSkip);
            } else {
               this.drawFrame(this.baseX, this.entryX, this.entryY, this.animTimer / this.frameSkip);
            }

            // Only set when the frame was actually drawn, so a hidden arrow leaves cursorBlocked
            // as it was.
            this.cursorBlocked = true;
         }
      } else if(kind == 3 && this.baseX == 11) {
         // The source width and height come from mapTiles rows 23 and 24, scaled by 4.
         drawRegionSafe(graphicsLayers[this.activeLayer], layerImages[this.frameMap[1]], 0, 0, this.mapTiles[23][this.spriteTable[1][1181] & 4095] * 4, this.mapTiles[24][this.spriteTable[1][1181] & 4095] * 4, this.entryX + 11, this.entryY + 8, 0);
      } else if(kind == 3 && this.baseX == 10) {
         // Any exception from setting the effect or drawing the image is ignored, so that draw is
         // skipped for the frame.
         try {
            this.loadImage(this.auraKind);
            graphicsLayers[this.activeLayer].drawImage(this.images[2][0], this.entryX + 11, this.entryY + 8, Graphics.HCENTER | Graphics.VCENTER);
         } catch (Exception e) {
            ;
         }
      } else if(kind == 3 && this.baseX <= 2) {
         this.drawNumber(index);
      } else if(kind == 3 && this.baseX <= 6) {
         if(index - 1 == 1128 && (this.messageCodes[0] == 3 || this.messageCodes[0] == 1)) {
            // (mapTiles[3][index] & 255) >> 6 keeps the top two bits of the low byte, which gives
            // a value from 0 to 3. Sprite 1129 also shows a value when messageCodes[0] is 1 or 3.
            this.renderer.addSegments(this.entryX, this.entryY, (this.mapTiles[3][index] & 255) >> 6, this.stateBuffer[this.dashBytes[2][0] + 6868] + 108, this.drawOffsetX + (this.stateBuffer[this.dashBytes[2][0] + 1515] == 0?0:1), -1, this.baseX - 5);
         } else {
            this.renderer.addSegment(this.entryX, this.entryY, (this.mapTiles[3][index] & 255) >> 6, this.drawOffsetX, this.baseX - 5);
         }
      } else if(kind == 4) {
         if(this.baseX != 1) {
            // The & 127 drops the top bit of the stored x offset. The clip box is kept in the clip
            // fields so later code can read it.
            this.clipX = this.entryX + 11 + (this.mapTiles[21][this.baseX] & 127);
            this.clipY = this.entryY + 8 + this.mapTiles[22][this.baseX];
            this.clipW = this.mapTiles[23][this.baseX];
            this.clipH = this.mapTiles[24][this.baseX];
            setClipRect(graphicsLayers[this.colorSlot], this.clipX, this.clipY, this.clipW, this.clipH);
         } else {
            // baseX 1 resets the clip to the full 528 by 704 area.
            this.clipX = 0;
            this.clipY = 0;
            this.clipW = 528;
            this.clipH = 704;
            setClipRect(graphicsLayers[this.colorSlot], this.clipX, this.clipY, this.clipW, this.clipH);
         }
      }

   }


   /**
    * Draws the selected slot and every slot from 6 up. Slots 0 to 5 other than the selected one
    * are skipped, so a selected value of 6 or more shows only the fixed slots.
    */
   private void drawEffects(int x, int y, int selected) {
      for(int slot = 0; slot < this.effectBuffer.length; ++slot) {
         if(slot == selected || slot >= 6) {
            this.drawEffect(x, y, this.effectBuffer[slot]);
         }
      }

   }


   /**
    * The sprite's first frame comes from spriteTable[5], and time wraps by the frame count in
    * mapTiles[9], so that count must be nonzero. For example, start 30 with 4 frames and time 9
    * gives frame 31, which is drawn at offsets from mapTiles rows 10 and 11.
    */
   private void drawFrame(int sprite, int x, int y, int time) {
      int frame = this.spriteTable[5][sprite] + time % this.mapTiles[9][sprite];
      this.drawSpriteTree(this.spriteTable[6][frame], x + this.mapTiles[10][frame], y + this.mapTiles[11][frame]);
   }


   private static void drawLine(Graphics g,int x1, int y1, int x2, int y2) {
      g.drawLine(x1, y1, x2, y2);
   }

    /*
     * Members that this class calls and no part of it declared, written from their callers.
     */

    /**
     * Clears every per-cell redraw mark and cellsDirty when the overview screen (19) is entered.
     * That screen draws no map layer, so marks left from the last play frame would stay pending
     * and keep moveCursor from scrolling; the return to play (28) redraws the whole map anyway.
     */
    private void clearDirtyFlags() {
        for (int row = 0; row < dirtyCells.length; row++) {
            for (int col = 0; col < dirtyCells[row].length; col++) {
                dirtyCells[row][col] = false;
            }
        }
        cellsDirty = false;
    }

    /**
     * Closing the bonus-flag command (code 100) resets the command and the selection as a whole:
     * the reset queued here runs at the end of the next advanceFrame.
     */
    private void resetCommand() {
        resetRequested = true;
    }

    /**
     * Draws the unit whose drawing drawMap deferred to this cell through fogMap. It is drawn at its
     * own cell and pixel offset, as drawMap draws a unit standing on its cell.
     */
    private void revealCell(int unit) {
        if (classifyRange(unit) == 0 || (stateBuffer[unit + 7979] & 2) == 0) {
            setSprite(unit, (stateBuffer[unit] - scrollX) * TILE_W + stateBuffer[unit + 202],
                    (stateBuffer[unit + 101] - scrollY) * TILE_H + stateBuffer[unit + 303],
                    stateBuffer[unit + 606], (byte) 29);
        }
    }

    /**
     * Puts the scene entity held in effectBuffer[slot] on the map cell (col, row), or on the free
     * cell near it that boardPanel.scanTargets finds, the way placeUnits places a unit: every copy
     * of its position is set and its pixel offsets are cleared.
     */
    final void addEffect(int col, int row, int slot) {
        byte unit = effectBuffer[slot];
        if (unit > 0) {
            if (tileMap[stateBuffer[unit + 101]][stateBuffer[unit]] == unit) {
                tileMap[stateBuffer[unit + 101]][stateBuffer[unit]] = 0;
            }
            if (tileMap[row][col] != 0) {
                boardPanel.unitIndex = 0;
                boardPanel.scanTargets(1, 127, col, row);
                col = stateBuffer[3131];
                row = stateBuffer[3232];
            }
            stateBuffer[unit + 3131] = stateBuffer[unit + 6262] = stateBuffer[unit] = (byte) col;
            stateBuffer[unit + 3232] = stateBuffer[unit + 6363] = stateBuffer[unit + 101] = (byte) row;
            stateBuffer[unit + 202] = stateBuffer[unit + 303] = stateBuffer[unit + 808] = 0;
            tileMap[row][col] = unit;
            markArea(col - 1, row - 1, 3, 3);
        }
    }

    /**
     * One frame of a kind-2-or-higher cutscene: every entity in effectBuffer moves to the next
     * frame of its pose (2929), wrapping at that pose's frame count in mapTiles[4].
     */
    private void advanceCutscene() {
        for (int i = 0; i < effectBuffer.length; i++) {
            if (effectBuffer[i] != 0) {
                stateBuffer[effectBuffer[i] + 3030]++;
                if (stateBuffer[effectBuffer[i] + 3030] >= mapTiles[4][stateBuffer[effectBuffer[i] + 2929] & 0xff]) {
                    stateBuffer[effectBuffer[i] + 3030] = 0;
                }
            }
        }
    }

    /**
     * Starts the board phase that the scene has just set, as advanceTurn does when a scene step
     * ends: the script timer starts now, the event index starts at the phase's entry of table 294
     * and the event delay restarts.
     */
    private void finishScene() {
        boardPanel.coolDown = focusPosition;
        boardPanel.edgeByte = byteTable[dataOffsets[294] + boardPanel.phase - 1];
        boardPanel.bombCount = 0;
    }

    /**
     * Empties the action list, as loadActions does before filling it.
     */
    private void clearActions() {
        for (int i = 0; i < actionCodes.length; i++) {
            actionCodes[i] = 0;
        }
        actionCodeCount = 0;
        cursorIndex = 0;
        scrollOffset = 0;
    }

    /**
     * Readies the hint's unit for a new walk: action 69 without an order target, and bit 0x40 of
     * 7979 cleared, as setUnitState does. The caller then lets boardPanel choose the target cell.
     */
    private void lockUnit(int unit) {
        stateBuffer[unit + 2828] = 69;
        stateBuffer[unit + 4747] = 0;
        stateBuffer[unit + 7979] &= -65;
    }

    /**
     * Drops the removed unit as order target (4747) of every live unit, so none keeps chasing it.
     */
    private void clearUnitTargets(int unit) {
        for (int other = 1; other <= 100; other++) {
            if (stateBuffer[other + 1919] > 0 && stateBuffer[other + 4747] == unit) {
                stateBuffer[other + 4747] = 0;
            }
        }
    }

    /**
     * The keys the game reacts to: the digits, * and #, both soft keys, and any code the device
     * maps to a game action.
     */
    private boolean isGameKey(int keyCode) {
        if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_STAR || keyCode == KEY_POUND
                || keyCode == pendingKey || keyCode == -pendingKey || keyCode == hashKeyCode || keyCode == -hashKeyCode) {
            return true;
        }
        try {
            return getGameAction(keyCode) != 0;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Draws one scene entity of effectBuffer at (x, y) in its current pose and direction; an empty
     * slot draws nothing.
     */
    private void drawEffect(int x, int y, int unit) {
        if (unit != 0) {
            setSprite(unit, x, y, stateBuffer[unit + 606], (byte) 29);
        }
    }
}
