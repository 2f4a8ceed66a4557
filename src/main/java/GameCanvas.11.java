/*
 * Runs a MIDP game canvas whose worker thread, started through run(), loads data and board
 * sections and then loops once per frame through tick, input, logic and repaint, pacing each frame
 * to frameDelay milliseconds. The key callbacks only set flags and counters, such as actionState,
 * buttonDown, cancelRequested and the four direction flags, and the frame loop reads them later.
 * Most game state sits in the flat stateBuffer, addressed as a fixed base offset plus a unit,
 * building, object or entry slot. tileMap records which of these occupies each cell, and the
 * methods here add or remove entries, objects, effects and units while keeping tileMap, the queues
 * and stateBuffer in step. paint draws either a panel layout or a single layer image, then clears
 * painting so the loop can go on.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Owning application object; quitGame calls notifyDestroyed on it.
     */
    tribes app;

    /**
     * Images drawn by paint, indexed by activeLayer, by frameMap entries or by 3.
     */
    static final Image[] images2;

    static byte activeLayer;
    /**
     * A key code equal to this value, its negation or '#' (35) sets flagP.
     */
    static int hashKeyCode;
    /**
     * A key code equal to this value, its negation or '*' (42) sets cancelRequested.
     */
    static int pendingKey = -6;
    static boolean cancelRequested;
    static boolean flagP;

    /**
     * Together with inputReady, gates whether pressed keys are passed to handleTyped.
     */
    boolean keyHandlingEnabled = true;

    short offsetX;
    byte[] byteTable;
    int[] intTable;
    short[] dataOffsets;
    boolean[] flags;
    byte[][] unitQueues;
    int[][] particleData;
    short[][] sideStats;
    boolean[][] dirtyCells;
    byte[][][] squadData;
    int comboCount;
    int speakerSide;
    int speakerIndex;
    int sceneBase;
    boolean running;
    int actionTarget;
    boolean actionPending;
    int activeEffects;
    byte sceneId;
    byte sceneLength;
    byte sceneStep;
    byte portraitSlot;
    byte portraitId;
    byte portraitMode;
    byte gateKind;
    int panelHeight;
    short labelWidth;
    boolean alive;
    int[] columnHeights;
    boolean[] dirtyFlags;
    int heightOffset;
    int hudHeight;
    int focusPosition;
    short stockA;
    byte[] frameMap;
    int[] layoutY;
    /**
     * Cell occupants by [row][col]: a unit index, 101 + slot for objects, -61 - slot for entries,
     * or 0 when empty.
     */
    byte[][] tileMap;
    short stockB;
    int[] hudOffsets;
    /**
     * Effect slots in 40 columns, with one row per field; a kind of 0 in row 0 marks a free slot.
     */
    byte[][] effectTable;
    boolean cellsDirty;
    short chapterStockA;
    boolean flagC;
    /**
     * Flat game state: each field occupies a region that starts at a fixed base and is indexed by
     * slot, for example unit i's column at i and its row at i + 101.
     */
    byte[] stateBuffer;
    short chapterStockB;
    boolean costFlag;
    boolean flagE;
    boolean downHeld;
    byte actionState;
    int frameDelay;
    boolean armorFlag;
    byte ageCounter;
    byte trackedUnit;
    byte[] actionFlags;
    byte activeSlot;
    int gameAction;
    int attackCooldown;
    boolean dashFlag;
    byte textIndex;
    int sceneTimer;
    boolean auraFlag;
    boolean auraFlag2;
    byte[] portraitMap;
    byte chapter;
    int selectedBuilding;
    boolean skipTiles;
    byte actionCode2;
    boolean buttonDown;
    byte[] objectCounts;
    boolean cursorActive;
    byte actionTaken;
    int activeSlot2 = -1;
    boolean actionPending2;
    byte selectionMode;
    boolean blocked2;
    boolean inputReady;
    /**
     * paint clears this when it finishes; the run loop yields while it is true unless hudFlag5 is
     * set.
     */
    boolean painting;
    byte activeQueue;
    boolean enterPending;
    byte viewX;
    boolean attackFlag2;
    byte viewY;
    boolean selectedHit;
    byte animStep2;
    byte animTarget;
    byte homeMode;
    boolean hiddenFlag;
    boolean hudFlag5;
    Board boardPanel;

    /**
     * Clearing alive makes the run loop return at its next check, and clearing painting keeps it
     * from spinning on a paint that will never come.
     */
    public final void quitGame() {
        alive = false;
        painting = false;
        releaseResources();
        this.app.notifyDestroyed();
    }

    /**
     * hudFlag5 stops the run loop from waiting on paints while the canvas is hidden. Resources are
     * released only on the first pause after start, because actionPending is set afterwards and
     * blocks later calls.
     */
    public final void pauseGame() {
        hiddenFlag = true;
        hudFlag5 = true;
        if (running && !actionPending) {
            releaseResources();
        }
        actionPending = true;
    }

    /**
     * Only hiddenFlag is cleared; hudFlag5 and actionPending stay set.
     */
    public final void resumeGame() {
        hiddenFlag = false;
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
        if (dashFlag || auraFlag) {
            return;
        }
        auraFlag = true;
        if (!isGameKey(keyCode)) {
            return;
        }
        ageCounter = 0;
        // Either sign of pendingKey is accepted, as is '*'.
        if (keyCode == pendingKey || keyCode == -pendingKey || keyCode == 42) {
            cancelRequested = true;
        } else if (keyCode == hashKeyCode || keyCode == -hashKeyCode || keyCode == 35) {
            flagP = true;
        } else {
            switch (keyCode) {
            case 49: // '1'
                blocked2 = true;
                actionState = 1;
                break;

            case 51: // '3'
                blocked2 = true;
                actionState = 3;
                break;

            case 48: // '0'
                actionState = 0;
                break;

            case 57: // '9'
                blocked2 = true;
                actionState = 9;
                break;

            case 55: // '7'
                blocked2 = true;
                actionState = 7;
                break;
            }
            // Typed input is forwarded before the directional decoding below, and only when both
            // gates are open.
            if (keyHandlingEnabled && inputReady) {
                handleTyped(keyCode);
            }
            // getGameAction throws IllegalArgumentException for a code that is not a valid key;
            // 666 then matches none of the tests below, so only the digit checks apply.
            try {
                gameAction = getGameAction(keyCode);
            } catch (Exception ex) {
                gameAction = 666;
            }
            // Game action FIRE (8) or the '5' key. Each press adds to attackCooldown, and
            // actionCode2 restarts at 0 unless the cursor is active.
            if (gameAction == 8 || (keyCode) == 53) {
                armorFlag = true;
                buttonDown = true;
                attackCooldown++;
                if (!cursorActive)
                    actionCode2 = 0;
            } else {
                // Game actions UP (1), DOWN (6), LEFT (2) and RIGHT (5), or the digits 2, 8, 4 and
                // 6, set flagC, costFlag, flagE and downHeld. Because these are else-ifs, one
                // press sets at most one of them.
                if(gameAction == 1 || (keyCode) == 50)
                    flagC = true;
                else if(gameAction == 6 || (keyCode) == 56)
                    costFlag = true;
                else if(gameAction == 2 || (keyCode) == 52)
                    flagE = true;
                else if(gameAction == 5 || (keyCode) == 54)
                    downHeld = true;
            }
        }
    }

    /**
     * Unlike keyPressed, this runs even while auraFlag is set. Releasing 1, 3, 7 or 9 clears
     * blocked2; releasing 0 leaves it unchanged.
     */
    protected final void keyReleased(int keyCode) {
        if (dashFlag || !isGameKey(keyCode)) {
            return;
        }
        ageCounter = 0;
        switch (keyCode) {
        case 49: // '1'
            blocked2 = false;
            break;

        case 51: // '3'
            blocked2 = false;
            break;

        case 55: // '7'
            blocked2 = false;
            break;

        case 57: // '9'
            blocked2 = false;
            break;
        }

        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception ex) {
            gameAction = 666;
        }
        if(gameAction == 8 || (keyCode) == 53) {
            buttonDown = false;
            // a short press counts as a tap
            if (actionCode2 < 4)
                actionPending2 = true;
        }
        // While auraFlag is set, the release is only noted in auraFlag2 and the direction flags
        // stay set.
        if(this.auraFlag)
        {
            auraFlag2 = true;
        }
        else{
            if(gameAction == 1 || (keyCode) == 50)
                flagC = false;
            else if(gameAction == 6 || (keyCode) == 56)
                costFlag = false;
            else if(gameAction == 2 || (keyCode) == 52)
                flagE = false;
            else if(gameAction == 5 || (keyCode) == 54)
                downHeld = false;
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
            if (effectTable[0][slot] == 0) {
                effectTable[1][slot] = 0;
                effectTable[0][slot] = (byte) kind;
                effectTable[2][slot] = (byte) value;
                effectTable[6][slot] = (byte) y;
                effectTable[5][slot] = (byte) x;
                break;
            }
        }
    }

    /**
     * Setup order: data and level load first, the board is attached to this canvas, and sections 1
     * and 2 load only when section 0 reports false. The fields set afterwards give the first
     * frame's starting state.
     */
    public void run() {
        try  {
            initData();
            loadLevel();
            boardPanel.attach(this);
            if(!loadSection(0)) {
                loadSection(1);
                loadSection(2);
            }
            animStep2 = 14;
            actionTaken = 0;
            enterPending = true;
            animTarget = homeMode;
            activeSlot2 = 59;
            focusPosition = -1;
            actionFlags[55] = -1;
            particleData[0][3] = -1000;
            running = true;
            alive = true;
            resetCursor();
            // The loop runs until alive is cleared; it returns right after updateInput if input
            // ended the game.
            for(; alive;) {
                long frameStart = frameTime();
                tick();
                updateInput();
                if(!alive)
                    return;
                updateLogic();
                refreshScreen();
                // Waits until paint has finished the frame.
                for(; painting && !hudFlag5; Thread.yield());
                // A nonzero actionTarget or activeEffects makes paint draw image 3 shifted by
                // those amounts. The loop shows that frame, then clears both values and repaints
                // half a frame later so the view settles back.
                if(actionTarget != 0 || activeEffects != 0) {
                    activeEffects = 0;
                    actionTarget = 0;
                    tribes.waitMillis(frameDelay / 2);
                    refreshScreen();
                    for(; painting && !hudFlag5; Thread.yield());
                }
                long frameEnd = frameTime();
                // With frameDelay 100, a 30 ms frame waits 70 ms, while a 130 ms frame gives -30
                // and waits 0. A result above frameDelay, which happens only if the clock went
                // backwards, also waits 0.
                long remaining = frameDelay - (frameEnd - frameStart);
                long delay;
                if(remaining >= 0L && remaining <= frameDelay)
                    delay = remaining;
                else
                    delay = 0L;
                tribes.waitMillis((int)delay);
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
                int tile = (int)tileMap[y][x];
                if(tile != 0){
                    // start cell taken: look for a free one nearby
                    boardPanel.unitIndex = 0;
                    // scanFrom returns the free cell it found in stateBuffer[3131] and
                    // stateBuffer[3232].
                    boardPanel.scanFrom(1, 127, x, y);
                    x = (int)stateBuffer[3131];
                    y = (int)stateBuffer[3232];
                }
                // If the unit's field at 2929 (unsigned) is at most 7 and the low nibble of its
                // field at 1111 is below half of (1 + table value), a -128 marker is cleared from
                // the neighbouring cell. The dataOffsets[1] table gives that cell's x offset at
                // index stateBuffer[i + 606] and its y offset 8 entries later.
                if((int)(stateBuffer[i + 2929] & 255) <= 7 && ((int)(stateBuffer[i + 1111] & 15)) < (1 + byteTable[dataOffsets[15] + 9 * (((int)stateBuffer[i + 606]) & 1) + (int)stateBuffer[i + 1010] - (int)stateBuffer[i + 7777]]) / 2 && tileMap[stateBuffer[i + 101] + byteTable[dataOffsets[1] + 8 + (int)stateBuffer[i + 606]]][stateBuffer[i] + byteTable[dataOffsets[1] + (int)stateBuffer[i + 606]]] == -128)
                    tileMap[stateBuffer[i + 101] + byteTable[dataOffsets[1] + 8 + (int)stateBuffer[i + 606]]][stateBuffer[i] + byteTable[dataOffsets[1] + (int)stateBuffer[i + 606]]] = 0;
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
                boardPanel.markCell((byte)stateBuffer[i], (byte)stateBuffer[i + 101], stateBuffer[i + 4949]);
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
            if((stateBuffer[child + 4646] == 0 && !recursive) || (stateBuffer[parent + 8749] == 11 && stateBuffer[parent + 8627] == 0 && byteTable[dataOffsets[18] + (int)stateBuffer[child + 6565]] != 0))
                continue;
            if(stateBuffer[child + 2929] != -108 && stateBuffer[child + 2929] != (int)byteTable[dataOffsets[173] + byteTable[dataOffsets[174] + (int)stateBuffer[parent + 8749]] + (int)stateBuffer[child + 4646]] && stateBuffer[child + 2929] != (int)byteTable[dataOffsets[176] + byteTable[dataOffsets[177] + (int)stateBuffer[parent + 8749]] + (int)stateBuffer[child + 4646]])
                removeChild(child, parent, false, false);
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
        stateBuffer[index + 2727] = (byte)(mixValue(255, byteTable[dataOffsets[189] + stateBuffer[index + 1515] * 10 + k * 2 + 1]) + base);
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
        resetCursor();
        if (scene >= 0) {
            sceneId = (byte) scene;
            beginScene();
            layoutScene();
        } else {
            if (sceneStep == sceneLength - 1) {
                endScene();
                return;
            }
            sceneStep++;
        }
        sceneTimer = 0;
        // The text index is the chapter's base plus the step. The speaker's side is -1 when its
        // table entry is negative and 0 otherwise.
        activeSlot2 = sceneStep + 71;
        textIndex = (byte) (byteTable[dataOffsets[154] + chapter] + sceneStep);
        speakerIndex = byteTable[dataOffsets[311] + 229 + sceneBase + sceneStep];
        if (byteTable[dataOffsets[155] + 84 + speakerIndex] < 0) {
            speakerSide = -1;
        } else {
            speakerSide = 0;
        }
        portraitSlot = byteTable[dataOffsets[311] + 0 + sceneBase + sceneStep];
        portraitId = portraitMap[portraitSlot];
        portraitMode = byteTable[dataOffsets[311] + 458 + sceneBase + sceneStep];
        // Portrait mode: above 100 it is shown as is, 99 uses portraitMap[0], 1 to 100 go through
        // portraitMap, -100 is shown specially, and other negatives are shown with -3. Mode 0
        // shows nothing. Scenes 51, 36 and 38 also shift the view.
        if (portraitMode > 100) {
            showCharacter(portraitMode, -2);
        } else if (portraitMode == 99) {
            portraitId = portraitMap[0];
            showCharacter(portraitId, -2);
        } else if (portraitMode > 0) {
            showCharacter(portraitMap[portraitMode], -2);
        } else if (portraitMode == -100) {
            if (sceneId == 51) {
                viewX = 8;
                viewY = 67;
            }
            showCharacter(-100, -2);
        } else if (portraitMode < 0) {
            showCharacter(portraitMode, -3);
            if (sceneId == 36 || sceneId == 38) {
                viewX += 4;
                viewY--;
            }
        }
        enterPending = true;
    }

    /**
     * Takes the first of 22 object slots whose 9513 field is 0, counting the object for its owner
     * except in chapter 3. The 9513 field is then filled from table 180 by type, so the slot
     * counts as busy only if that table value is nonzero.
     */
    final void addObject(int type, int col, int row, int owner) {
        byte slot = 0;
        while (slot < 22) {
            if (stateBuffer[slot + 9513] != 0) {
                slot++;
                continue;
            }
            if (chapter != 3) {
                objectCounts[owner]++;
            }
            break;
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
        stateBuffer[slot + 9491] = (byte) mixValue(255, 8);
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
        boardPanel.clearBuilding((byte) building);
        for (byte child = stateBuffer[building + 8993]; child > 0; child = stateBuffer[child + 4545]) {
            removeChild(child, building, false, false);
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
     * Stocks are restored to the values saved for the chapter before the chapter number rises and
     * the next chapter loads. chapterOffset is recomputed afterwards, with 4 table bytes per
     * chapter.
     */
    final void nextChapter() {
        stockA = chapterStockA;
        stockB = chapterStockB;
        chapter++;
        loadChapter();
        boardPanel.chapterOffset = dataOffsets[219] + chapter * 4;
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
     * Cells outside the view are skipped, and the rest are marked relative to viewX and viewY.
     * cellsDirty is set even when no cell was marked.
     */
    final void markArea(int x, int y, int width, int height) {
        for (int row = y; row < y + height; row++) {
            for (int col = x; col < x + width; col++) {
                if (isOnScreen(col, row)) {
                    dirtyCells[row - viewY][col - viewX] = true;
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
            boardPanel.releaseLinks(building);
        }
        // This branch keeps the tiles: it shows a speaker (-1 for building 1), sets status 3
        // through setStatus, removes the children and the linked unit in 8810, and clears the
        // selection if this building was selected.
        if (keepFootprint) {
            if (building == 1) {
                speaker = -1;
            }
            try {
                showCharacter(speaker, 0);
                stateBuffer[building + 8505] = -1;
                setStatus(building, 3);
                for (byte child = stateBuffer[building + 8993]; child > 0; child = stateBuffer[child + 4545]) {
                    removeChild(child, building, true, false);
                }
                if (stateBuffer[building + 8810] > 1
                        && (stateBuffer[building + 8749] != 2 || stateBuffer[building + 8627] != 0)) {
                    removeChild(stateBuffer[building + 8810], building, true, false);
                }
                if ((selectionMode == 2 || selectionMode == 4) && building == selectedBuilding) {
                    selectionMode = 0;
                    selectedBuilding = 0;
                    refreshMenus(true, true, false, false);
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
                    sideStats[side][16] -= 4;
                    if (sideStats[side][16] < 0) {
                        sideStats[side][16] = 1;
                    }
                    for (int unit = side * 50 + 1; unit <= (side + 1) * 50; unit++) {
                        if (stateBuffer[unit + 3434] == building) {
                            stateBuffer[unit + 3434] = 0;
                        }
                    }
                }
                // Unless skipTiles is set, the loss is counted for this side and the gain for the
                // other.
                if (!skipTiles) {
                    sideStats[side][14]--;
                    sideStats[1 - side][21]++;
                }
                if (type == 0) {
                    // clear the matching squad entry, or the last one if none matches
                    int slot = 0;
                    while (slot < 9 && squadData[side][slot][11] != building) {
                        slot++;
                    }
                    squadData[side][slot][11] = 0;
                }
                boardPanel.removeBuilding(building);
                if (side == 0) {
                    // Only side 0 losses post event 8 at the building's corner.
                    postEvent((byte) 8, col, row, (byte) 0);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only sets selectedHit; nothing here clears it.
     */
    final void checkSelectedHit(int building) {
        if (selectionMode == 2 && building == selectedBuilding) {
            selectedHit = true;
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
                    if (unitQueues[queue][pos] == unit) {
                        // shift the rest of the queue down by one
                        for (; pos < 50; pos++) {
                            if (pos < 49) {
                                unitQueues[queue][pos] = unitQueues[queue][pos + 1];
                            } else {
                                unitQueues[queue][pos] = 0;
                            }
                        }
                        // An emptied queue that was the unit's active one also ends selection mode
                        // 1.
                        if (unitQueues[queue][0] == 0 && activeQueue == stateBuffer[unit + 909]) {
                            if (selectionMode == 1) {
                                selectionMode = 0;
                            }
                            activeQueue = -1;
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
        if (trackedUnit == unit) {
            trackedUnit = 0;
            if (selectionMode == 1) {
                selectionMode = 0;
                activeSlot = 0;
                refreshMenus(true, true, false, false);
            } else if (selectionMode == 2 && stateBuffer[selectedBuilding + 8749] == 6) {
                selectionMode = 0;
                refreshMenus(true, true, false, false);
            }
        }
    }

    /**
     * Units 51 and 52 get -2 and higher units get -1. Units 1 to 3 use their own number, and
     * others use mixValue(65535, 58) + 1. The index is pick % 60 + group * 60 - 1, with the group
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
                    pick = mixValue(65535, 58) + 1;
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
            drawClipped(g, images2[i1], 0, 0, 262, panelHeight, offsetX - 11 + actionTarget, (labelWidth - 8 + hudHeight) - gateKind + activeEffects + baseOffset, 0);
            for(i1 = 0; i1 < 20; i1++) {
                if(flags[i1]) {
                    drawClipped(g, images2[frameMap[byteTable[dataOffsets[195] + baseOffset + i1]]], 0, layoutY[byteTable[dataOffsets[195] + baseOffset + i1]], intTable[byteTable[dataOffsets[195] + baseOffset + i1]] + 11, columnHeights[byteTable[dataOffsets[195] + baseOffset + i1]], offsetX - 11, (labelWidth + hudOffsets[byteTable[dataOffsets[195] + baseOffset + i1]]) + baseOffset, 0);
                    // Elements 7 and 8 also get icon 556 near their bottom edge.
                    if(i1 == 8 || i1 == 7) {
                        drawIcon(g, 556, (offsetX + intTable[byteTable[dataOffsets[195] + baseOffset + i1]]) - 68, ((labelWidth + columnHeights[byteTable[dataOffsets[195] + baseOffset + i1]]) - 55 + hudHeight + hudOffsets[byteTable[dataOffsets[195] + baseOffset + i1]] + baseOffset) - 0 + 5);
                    }
                    int j1;
                    // Table 195 at +20 marks elements that get icon 524 at the top (1) or icon 528
                    // lower down (2); baseOffset is 0 here, so both tests pass.
                    if(byteTable[dataOffsets[195] + 20 + i1] == 1 && baseOffset == 0) {
                        i = offsetX;
                        j1 = (labelWidth + baseOffset) - 0;
                        drawIcon(g, 524, i, j1 + hudHeight);
                    } else if(byteTable[dataOffsets[195] + 20 + i1] == 2 && baseOffset == 0) {
                        drawIcon(g, 528, offsetX, (labelWidth + baseOffset) - 0 + (320 - heightOffset));
                    }
                }
            }

        } else {
            drawClipped(g, images2[activeLayer], 0, 0, 251, 328, offsetX - 11, labelWidth - 8 + 0, 0);
            // With skipTiles set and a negative comboCount, black bars cover the top and bottom;
            // comboCount -10 gives a top bar 26 high and a bottom bar 10 high.
            if(skipTiles && !attackFlag2 && comboCount < 0) {
                g.setColor(0);
                fillRect(g, offsetX - 11, labelWidth - 8 + 0, 240, -comboCount + 16);
                fillRect(g, offsetX - 11, (labelWidth - 8 + 16 + 320) - -comboCount + 0, 240, -comboCount);
            }
        }
        // Tells the run loop this frame has been drawn.
        painting = false;
    }
}
