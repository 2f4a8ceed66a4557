/*
 * A full-screen MIDP Canvas that keeps the game's state in instance fields and draws into one of
 * four Graphics layers held in static arrays. Each frame, updateSpriteStates picks an update for
 * the current mode. It compares live values with the copies cached in animFrames, raises
 * per-element redraw flags in actionFlags, and reports whether any panel changed. The drawing
 * helpers turn sprite indices into frames and offsets through the spriteTable and mapTiles rows,
 * then pass them to drawTile, setupCell or the TextRenderer, whose buffered text appears only
 * after flush. Nearly every table read goes through byteTable at a base taken from dataOffsets, so
 * those arrays must be filled before any of these methods run.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor only sets default values and full-screen mode, so every table array stays null
 * until something assigns it.
 */
public final class TribesCanvas extends Canvas implements Runnable {
   static byte activeLayer;
   static byte musicIndex;
   static int hashKeyCode;
   static short[] shortBufferA;
   static byte savedSlot;
   static short[] shortBufferB;
   static byte lastMusicIndex;
   static boolean cancelRequested;
   static boolean flagP;
   static byte[] byteBuffer;
   static int pendingKey = -6;
   /**
    * Four shared layer contexts; activeLayer and colorSlot pick which one a draw goes to, so both
    * must stay in the range 0 to 3.
    */
   static final Graphics[] graphicsLayers;
   static final Image[] images2;
   static int rowHeight;
   static int columnWidth;
   static byte difficultyLevel;
   /**
    * Width of the visible map window, measured in the same cells as mapWidth; mode 14 uses it to
    * decide whether the view can scroll forward.
    */
   static byte cellWidth;
   /**
    * Height of the visible map window, compared with mapHeight in mode 14 to lock downward
    * scrolling.
    */
   static byte barLevel;
   tribes app;
   short offsetX;
   boolean firstFrame = true;
   byte[] byteTable;
   int[] intTable;
   short[] dataOffsets;
   boolean[] flags;
   byte[][] flags2;
   int[][] particleData;
   Image[][] images;
   short[][] stats;
   boolean[][] dirtyCells;
   byte[][][] layerData;
   int[][][] frameData;
   int tick;
   int timer;
   int count;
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
   int comboCount;
   int entityAttack;
   int blockedFlag;
   int entitySpeed;
   int entityRange;
   int entityCooldown;
   int scrollOffset;
   int entityScore;
   int entityCount;
   byte attackFlag;
   int pendingState;
   boolean running;
   byte buttonIndex;
   int itemCount;
   boolean itemSelected;
   byte cursorY2;
   int bestDistance;
   boolean gameOver;
   byte actionType;
   int actionTarget;
   boolean actionPending;
   byte costType;
   int activeEffects;
   boolean cheatMatched;
   int animationStep;
   boolean animationDone;
   int dirY;
   boolean repeatFlag;
   int cellX;
   byte selectedCode;
   int animStep;
   byte hudKind;
   int hudPosition;
   byte lockKind;
   int lockPosition;
   byte currentCode;
   int endCellX;
   byte fillValue;
   int endCellY;
   byte actionCode;
   int attackState;
   byte currentState;
   int lastKind;
   byte actionKind;
   int beaconPosition;
   byte bannerKind;
   int bannerPosition;
   byte itemCount2;
   int minePosition;
   byte cursorIndex;
   int cursorPosition;
   byte drawY3;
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
   int stepCounter;
   byte moveState;
   int gameState;
   int actorIndex;
   byte flagKind;
   String labelText;
   short labelWidth;
   boolean alive;
   byte[] bytesTable;
   int[] columnHeights;
   short[] addressTable;
   boolean redrawNeeded;
   boolean[] dirtyFlags;
   byte[][] tileIds;
   int[][] colorTable;
   short[][] spriteTable;
   byte[][][] objects;
   int heightOffset;
   int hudHeight;
   int clipX;
   int clipY;
   int clipW;
   byte layerIndex;
   int clipH;
   byte halfIndex;
   int focusPosition;
   short mapWidth;
   boolean fastMode;
   byte[] frameMap;
   int[] layoutY;
   short[] spriteShorts;
   boolean[] savedKeys;
   byte[][] tileMap;
   int colEnd;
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
    */
   short[] animFrames;
   boolean[] flagsBuffer;
   byte[][] effectSlots;
   boolean refreshPending;
   byte mode;
   int blinkPhase;
   short viewWidth;
   boolean flagC;
   byte[] stateBuffer;
   int[] palette;
   byte[][] costBytes;
   int animTimer;
   short costShort;
   boolean costFlag;
   byte menuIndex;
   byte[] maxCounts;
   int[] colorTable2;
   byte[][] scoreBytes2;
   int scorePosition;
   boolean flagE;
   byte[] scoreBuffer;
   int[] messageAges;
   byte[][] fogMap;
   byte levelIndex;
   int pulse;
   int gridOriginY;
   boolean downHeld;
   byte[] movedFlags;
   int[] tileIndexMap;
   byte[][] scratchMapA;
   byte actionState;
   int frameDelay;
   boolean stepDone;
   byte[] actedFlags;
   int[] armorInts;
   byte[][] armorBytes;
   boolean optionEnabled;
   byte ageCounter;
   /**
    * frameSkip divides animTimer before frame selection in drawSprite, so it must never be zero.
    */
   int frameRate = 120;
   boolean timerActive;
   byte[] candidateList;
   int[] cheatCode;
   byte[][] mapTiles;
   byte defaultEffect;
   int frameSkip = 1;
   boolean blocked;
   /**
    * Per-element flags, where 1 means the matching display element must be redrawn.
    * updateStateFlags also stores state values here briefly before turning them into flags.
    */
   byte[] actionFlags;
   byte optionIndex;
   byte[][] dashBytes;
   byte activeSlot;
   int cursorLimit = 1;
   byte[] barX;
   byte animPhase;
   int dashPosition;
   byte[] barY;
   byte barIndex;
   int attackCooldown;
   boolean barVisible;
   int endX;
   byte[] auraBuffer;
   byte auraKind;
   int auraPosition;
   boolean auraFlag;
   byte[] auraBuffer2;
   byte auraKind2;
   int auraCounter;
   boolean auraFlag2;
   byte[] effectBuffer;
   byte level;
   boolean blink;
   int selectedUnit;
   boolean unitSelected;
   byte[] effectBuffer2;
   byte effectKind2;
   int effectTimer;
   boolean effectFlag2;
   byte[] actionCodes;
   byte expected;
   int expectedCount;
   boolean busy;
   byte pageIndex;
   byte[] itemCounts;
   byte delta;
   int cursorOffsetX;
   boolean buttonDown;
   byte[] counts;
   byte delayTimer;
   int delayCounter;
   boolean cursorActive;
   byte[] counters;
   byte actionTaken;
   int endY;
   int activeSlot2 = -1;
   boolean actionPending2;
   byte[] levelStream;
   byte actionType2;
   int lastSlot = -1;
   boolean blocked2;
   byte questKind2;
   int eventArg;
   boolean forceFlag;
   byte drawX3;
   boolean layoutChanged;
   int questCounter;
   boolean inputReady;
   byte slotKind;
   int currentSlotValue;
   boolean painting;
   byte activeGroup;
   int idleCounter;
   boolean flagA;
   byte groupTarget;
   int rangePosition2;
   boolean needsStatUpdate;
   byte moveKind2;
   int movePosition;
   boolean enterPending;
   byte scrollX;
   int flashTimer;
   boolean initialized;
   byte prevScrollX;
   int attackPosition;
   boolean attackFlag2;
   byte scrollY;
   int attackPosition2;
   boolean attackFlag22;
   byte prevScrollY;
   int selCount;
   boolean flagC2;
   int selShown;
   boolean bonusAActive;
   byte colorSlot;
   int drawIndex;
   boolean flagD;
   byte boxWidth;
   int drawCount;
   boolean bonusBActive;
   byte boxHeight;
   int skillPosition5;
   boolean abortRequested;
   byte animStep2;
   int screenPosition;
   boolean lockUp;
   byte animTarget;
   int screenPosition2;
   boolean lockDown;
   byte altState;
   int rowOffset;
   boolean cursorBlocked;
   byte screenKind4;
   int columnOffset;
   boolean canMoveBack;
   byte homeMode;
   int moveCount;
   boolean canMoveForward;
   byte altOptionState;
   int computedValue;
   boolean hasRemainder;
   byte altIndex;
   int baseX3;
   boolean canAdvance;
   byte currentType;
   int baseY;
   boolean confirmed;
   byte actorType;
   int actionCode3;
   boolean hiddenFlag;
   byte hudKind6;
   int animTicks;
   boolean hudFlag5;
   ItemSlotSprite itemSlotSprite;
   BattleAi boardPanel;
   TextRenderer renderer;
   String statusText;
   Random random;

   static {
      hashKeyCode = -7;
      images2 = new Image[4];
      graphicsLayers = new Graphics[4];
      activeLayer = 0;
      cellWidth = 40;
      barLevel = 60;
   }

   /**
    * The map, view and cost sizes all start at 96. The fixed seed of 1 makes the Random produce
    * the same sequence on every run.
    */
   public TribesCanvas(tribes app) {
      this.expected = -1;
      this.delta = -1;
      this.actionTaken = 2;
      this.buttonDown = false;
      this.cursorActive = false;
      this.actionPending2 = false;
      this.blocked2 = false;
      this.colorSlot = 1;
      this.mapWidth = 96;
      this.mapHeight = 96;
      this.viewWidth = 96;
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
      this.colorTable2 = new int[]{0, 5251341, 16704820, 16033043, 12010496};
      this.barX = new byte[]{0, 1, 1, 1, 1};
      this.barY = new byte[]{0, 1, 1, 2, 3};
      this.auraBuffer = new byte[]{100, 98, 0, 0, 0};
      this.auraBuffer2 = new byte[]{5, 3, 1, 1, 1};
      this.effectBuffer = new byte[40];
      this.bannerKind = 2;
      this.effectBuffer2 = new byte[2];
      this.cursorIndex = 3;
      this.lampKind = 2;
      this.counters = new byte[10];
      this.dashBytes = new byte[3][10];
      this.messageAges = new int[10];
      this.labelText = "t";
      this.random = new Random(1L);
      this.hiddenFlag = false;
      this.hudFlag5 = false;
      this.running = false;
      this.setFullScreenMode(true);
      this.app = app;
   }

   /**
    * Refreshes the panel for mode 6. animFrames[36] caches the action code under the cursor. When
    * that code changes, or dirtyFlags for the mode forces it, all five entries 34 to 38 are marked
    * for redraw and activeSlot2 takes the code.
    */
   private void refreshAnimState() {
      if(this.animFrames[36] != this.actionCodes[this.cursorIndex] || this.dirtyFlags[this.currentMode]) {
         this.activeSlot2 = this.actionCodes[this.cursorIndex] + 0;
         this.animFrames[36] = (short)this.actionCodes[this.cursorIndex];
         this.actionFlags[34] = this.actionFlags[38] = this.actionFlags[36] = this.actionFlags[37] = this.actionFlags[35] = 1;
         this.needsStatUpdate = true;
      }

      // A change in the quest counter only affects entry 38, so only that entry is flagged.
      if(this.currentSlotValue != this.questCounter) {
         this.actionFlags[38] = 1;
         this.needsStatUpdate = true;
      }

      // Entry 34 is rewritten on every call whether or not anything changed.
      this.animFrames[34] = (short)(this.actionCodes[this.cursorIndex] + 0);
   }

   /**
    * Computes the two state values shown in mode 17 and writes them at the base index that
    * byteTable gives for the current mode. The values come from the action state when actionTaken
    * is 1, from a fixed pair when animStep2 is 32, and from two byteTable rows otherwise.
    */
   private void updateStateFlags() {
      if(this.actionTaken == 1) {
         int i;
         // && binds tighter than ||, so the selectedUnit test only applies when neither
         // actionType2 is 3 nor actionCode3 is 4. State 2 wins over 1, and 0 is left for action
         // types 2 and 4.
         if(this.actionType2 == 3 || this.actionCode3 == 4 || this.selectedUnit > 0 && this.stateBuffer[this.selectedUnit + 8749] == 0 && this.actionCodes[this.cursorIndex] >= 0 && this.actionCodes[this.cursorIndex] <= 5) {
            i = 2;
         } else if(this.actionType2 != 4 && this.actionType2 != 2) {
            i = 1;
         } else {
            i = 0;
         }

         this.actionFlags[this.byteTable[this.dataOffsets[195] + 60 + this.currentMode]] = (byte)i;
         if(this.attackFlag22) {
            i = 2;
         } else if(this.actionType2 != 1 && this.activeGroup == -1 && (this.actionType == 1 || this.actionType == 9)) {
            i = 1;
         } else {
            i = 0;
         }

         this.actionFlags[this.byteTable[this.dataOffsets[195] + 60 + this.currentMode] + 1] = (byte)i;
      } else if(this.animStep2 == 32) {
         this.actionFlags[this.byteTable[this.dataOffsets[195] + 60 + this.currentMode]] = 2;
         this.actionFlags[this.byteTable[this.dataOffsets[195] + 60 + this.currentMode] + 1] = 3;
      } else {
         this.actionFlags[this.byteTable[this.dataOffsets[195] + 60 + this.currentMode]] = this.byteTable[this.dataOffsets[153] + 116 + this.animStep2];
         this.actionFlags[this.byteTable[this.dataOffsets[195] + 60 + this.currentMode] + 1] = this.byteTable[this.dataOffsets[153] + 145 + this.animStep2];
      }

      // The loop reads the mode-17 base directly, so it matches the entries written above only
      // when currentMode is 17. It turns each stored state into a change flag. For example, if
      // animFrames holds 1 and the new state is 2, animFrames becomes 2 and actionFlags becomes 1;
      // an unchanged state leaves the flag at 0.
      for(int index = this.byteTable[this.dataOffsets[195] + 60 + 17]; index < this.byteTable[this.dataOffsets[195] + 60 + 17] + 2; ++index) {
         if(this.animFrames[index] != this.actionFlags[index]) {
            this.animFrames[index] = (short)this.actionFlags[index];
            this.actionFlags[index] = 1;
            this.needsStatUpdate = true;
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
   private void updateHeader() {
      if(this.enterPending) {
         this.enterPending = false;
         this.redrawNeeded = true;
         this.clearLayers();
         this.resetEntities();
         this.prepareFrame();
         this.dirtyFlags[12] = true;
      }

      this.drawSection((byte)12, 0, 0);
      this.drawSection((byte)17, 0, 320);
   }

   /**
    * Draws a vertical list of items for the current animStep2, each row on a cell background with
    * its label text. It then marks the row at animTicks with two animated frames placed on either
    * side of the centre.
    */
   private void drawSelectionBox(int index, int x, int y) {
      int spacing = this.byteTable[this.dataOffsets[283] + 2] + 6;
      int anchorY = 0;
      byte card = this.byteTable[this.dataOffsets[152] + this.animStep2];
      // The item count is the gap between this entry's start card and the next entry's start card
      // in the same byteTable row.
      this.itemCount = this.byteTable[this.dataOffsets[152] + this.animStep2 + 1] - card;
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

         this.setupCell(this.spriteTable[1][index] & 4095, x, startY);
         this.renderer.drawText(anchorX, startY, 1, 57 + this.byteTable[this.dataOffsets[151] + card + row], 0);
         startY += spacing;
      }

      // Text calls are only buffered, so flush must come after the loop for the labels to reach
      // the colorSlot layer.
      this.renderer.flush(graphicsLayers[this.colorSlot]);
      this.drawFrame(2, anchorX - 50 - 20, anchorY + 4, this.blinkPhase);
      this.drawFrame(1, anchorX + 49 + 20, anchorY + 4, this.blinkPhase);
   }

   private static void setClipRect(Graphics graphics, int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
   }

   /**
    * Clears needsStatUpdate, runs the refresh for currentMode, and returns the flag as the helpers
    * left it. Modes with no branch, such as 3 and 11, change nothing and return false.
    */
   private boolean updateSpriteStates() {
      this.needsStatUpdate = false;
      if(this.currentMode == 0) {
         // Mode 0 checks five stats, chosen through a byteTable index row, against their cached
         // copies and flags each one that differs.
         for(int stat = 0; stat < 5; ++stat) {
            if(this.stats[0][this.byteTable[this.dataOffsets[146] + stat]] != this.animFrames[this.byteTable[this.dataOffsets[195] + 60 + 0] + stat]) {
               this.needsStatUpdate = true;
               this.animFrames[this.byteTable[this.dataOffsets[195] + 60 + 0] + stat] = this.stats[0][this.byteTable[this.dataOffsets[146] + stat]];
               this.actionFlags[this.byteTable[this.dataOffsets[195] + 60 + 0] + stat] = 1;
            }
         }
      } else if(this.currentMode == 1 || this.currentMode == 9) {
         this.updateStatus();
      } else if(this.currentMode != 2 && this.currentMode != 5) {
         if(this.currentMode == 4) {
            this.updateTimer();
         } else if(this.currentMode == 6) {
            this.refreshAnimState();
         } else if(this.currentMode != 7 && this.currentMode != 8) {
            if(this.currentMode == 10) {
               if(this.animStep2 == 16 && this.currentSlotValue != this.questCounter) {
                  this.actionFlags[53] = 1;
               }
            } else if(this.currentMode == 15) {
               this.animFrames[73] = (short)(this.animPhase + 98);
               if(this.currentSlotValue != this.questCounter) {
                  this.actionFlags[72] = 1;
                  this.needsStatUpdate = true;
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
               if(this.animStep2 == 17 && this.currentCode == 3 && (this.selectedCode == 35 || this.selectedCode == 50 || this.selectedCode == 54)) {
                  this.animFrames[57] = 105;
               }

               this.animFrames[58] = (short)this.stateBuffer[this.fillValue + 2727];
               if(this.currentSlotValue != this.questCounter) {
                  this.actionFlags[56] = 1;
                  this.needsStatUpdate = true;
               }
            } else if(this.currentMode == 13) {
               // Level 7 uses the fixed value 21 instead of a byteTable entry, and 82 is added in
               // both cases.
               this.animFrames[62] = (short)((this.level == 7?21:this.byteTable[this.dataOffsets[248] + this.level]) + 82);
               this.animFrames[63] = this.lockKind;
               if(this.currentSlotValue != this.questCounter) {
                  this.actionFlags[61] = 1;
                  this.needsStatUpdate = true;
               }
            } else if(this.currentMode == 14) {
               // Scroll limits for mode 14. With mapWidth 96 and cellWidth 40, baseX3 = 56 gives
               // 96 < 96, which is false, so forward movement stops. lockDown sets once baseY + 60
               // reaches mapHeight.
               this.canMoveBack = this.baseX3 != 0;
               this.canMoveForward = this.baseX3 + this.cellWidth < this.mapWidth;
               this.lockUp = this.baseY == 0;
               this.lockDown = this.baseY + barLevel >= this.mapHeight;
               if(this.animFrames[66] != this.baseX3 || this.animFrames[71] != this.baseY) {
                  this.animFrames[66] = (short)this.baseX3;
                  this.animFrames[71] = (short)this.baseY;
                  this.refreshPanel();
               }

               // Entry 66 is flagged on every mode-14 call, even when the position has not
               // changed, and the vertical movement and animation step are reset.
               this.actionFlags[66] = 1;
               this.dirY = 0;
               this.animationStep = 0;
            } else if(this.currentMode == 17) {
               this.updateStateFlags();
            } else if(this.currentMode == 16) {
               if(this.currentSlotValue != this.questCounter) {
                  this.actionFlags[76] = 1;
                  this.needsStatUpdate = true;
               }
            } else if(this.currentMode == 18 || this.currentMode == 19) {
               // Modes 18 and 19 flag only the option equal to animTicks; every other option up to
               // the byteTable count is cleared.
               for(int option = 0; option < this.byteTable[this.dataOffsets[307] + this.animPhase]; ++option) {
                  this.actionFlags[this.byteTable[this.dataOffsets[195] + 60 + this.currentMode] + option] = (byte)(option == this.animTicks?1:0);
               }
            }
         } else if(this.animFrames[46] != this.actionCodes[this.cursorIndex] || this.dirtyFlags[this.currentMode]) {
            this.animFrames[46] = (short)this.actionCodes[this.cursorIndex];
            this.needsStatUpdate = true;
            if(this.actionCodes[this.cursorIndex] < 10) {
               this.animFrames[this.byteTable[this.dataOffsets[195] + 60 + this.currentMode]] = (short)this.actionCodes[this.cursorIndex];
               this.animFrames[this.byteTable[this.dataOffsets[195] + 60 + this.currentMode] + 1] = (short)(this.byteTable[this.dataOffsets[138] + 338 + this.actionCodes[this.cursorIndex] + 12]);
               this.animFrames[this.byteTable[this.dataOffsets[195] + 60 + this.currentMode] + 2] = (short)(this.byteTable[this.dataOffsets[138] + 364 + this.actionCodes[this.cursorIndex] + 12]);
            }
         }
      } else {
         this.resetCursor();
      }

      return this.needsStatUpdate;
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
         this.colEnd = this.scrollX - 1;
         this.gridOriginY = this.scrollY - 1;
         this.endX = this.boxWidth;
         this.endY = this.boxHeight;
         this.cursorActive = true;
         this.buttonDown = true;
         this.refreshSelectionArea();
         this.setDirtyFlags(true, true, false, false);
         this.defaultEffect = this.activeSlot = 0;
      } else if(this.stateBuffer[slot + 1919] > 0) {
         this.setDirtyFlags(false, true, false, true);
         this.actionType2 = 1;
         this.defaultEffect = this.activeSlot = slot;
         this.activeGroup = -1;
      }
   }

   /**
    * Dispatches on kind: 0 draws a cell, 1 a special, 2 an animated frame, 3 an image, backdrop or
    * text depending on baseX, and 4 sets the clip. Kind 0 remembers the drawn position in drawX
    * and drawY.
    */
   private void drawSprite(int kind, int index) {
      if(kind == 0) {
         this.setupCell(this.baseX, this.drawX2, this.drawY2);
         this.drawX = this.drawX2;
         this.drawY = this.drawY2;
      } else if(kind == 1) {
         this.drawSpecial(index);
      } else if(kind == 2) {
         // scroll arrows are hidden when the map cannot scroll further that way
         if((!this.lockUp || this.baseX != 4 && this.baseX != 94) && (!this.lockDown || this.baseX != 5 && this.baseX != 95) && (this.canMoveBack || this.baseX != 1) && (this.canMoveForward || this.baseX != 2)) {
            // Sprite index 1202 also draws an outline of the current selection. The outline uses 5
            // pixels per column and 4 per row, measured from the scroll origin, plus the fixed 11
            // and 8 pixel margins used throughout this method.
            if(index - 1 == 1201) {
               graphicsLayers[activeLayer].setColor(1105252);
               fillRectOutline(graphicsLayers[activeLayer], this.drawX2 + 11 + (this.scrollX - this.baseX3) * 5, this.drawY2 + 8 + (this.scrollY - this.baseY + this.areaY) * 4, this.boxWidth * 5 - 1, this.boxHeight * 4 - 1);
               this.drawFrame(this.baseX, this.drawX2 + (this.drawX3 + this.scrollX - this.baseX3) * 5 - 11, this.drawY2 + (this.drawY3 + this.scrollY - this.baseY + this.areaY) * 4 - 8, this.animTimer / this.frameSkip);
            } else {
               this.drawFrame(this.baseX, this.drawX2, this.drawY2, this.animTimer / this.frameSkip);
            }

            // Only set when the frame was actually drawn, so a hidden arrow leaves cursorBlocked
            // as it was.
            this.cursorBlocked = true;
         }
      } else if(kind == 3 && this.baseX == 11) {
         // The source width and height come from mapTiles rows 23 and 24, scaled by 4.
         drawImageClipped(graphicsLayers[this.activeLayer], images2[this.frameMap[1]], 0, 0, this.mapTiles[23][this.spriteTable[1][1181] & 4095] * 4, this.mapTiles[24][this.spriteTable[1][1181] & 4095] * 4, this.drawX2 + 11, this.drawY2 + 8, 0);
      } else if(kind == 3 && this.baseX == 10) {
         // Any exception from setting the effect or drawing the image is ignored, so that draw is
         // skipped for the frame.
         try {
            this.setActiveEffect(this.auraKind);
            graphicsLayers[this.activeLayer].drawImage(this.images[2][0], (this.drawX2 + 11) * 1, (this.drawY2 + 8) * 1, 3);
         } catch (Exception e) {
            ;
         }
      } else if(kind == 3 && this.baseX <= 2) {
         this.drawBackdrop(index);
      } else if(kind == 3 && this.baseX <= 6) {
         if(index - 1 == 1128 && (this.counters[0] == 3 || this.counters[0] == 1)) {
            // (mapTiles[3][index] & 255) >> 6 keeps the top two bits of the low byte, which gives
            // a value from 0 to 3. Sprite 1129 also shows a value when counters[0] is 1 or 3.
            this.renderer.drawTextWithValue(this.drawX2, this.drawY2, (this.mapTiles[3][index] & 255) >> 6, this.stateBuffer[this.dashBytes[2][0] + 6868] + 108, this.drawOffsetX + (this.stateBuffer[this.dashBytes[2][0] + 1515] == 0?0:1), -1, this.baseX - 5);
         } else {
            this.renderer.drawText(this.drawX2, this.drawY2, (this.mapTiles[3][index] & 255) >> 6, this.drawOffsetX, this.baseX - 5);
         }
      } else if(kind == 4) {
         if(this.baseX != 1) {
            // The & 127 drops the top bit of the stored x offset. The clip box is kept in the clip
            // fields so later code can read it.
            this.clipX = this.drawX2 + 11 + (this.mapTiles[21][this.baseX] & 127);
            this.clipY = this.drawY2 + 8 + this.mapTiles[22][this.baseX];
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
      this.drawTile(this.spriteTable[6][frame], x + this.mapTiles[10][frame], y + this.mapTiles[11][frame]);
   }

   private static void drawLine(Graphics g,int x1, int y1, int x2, int y2) {
      g.drawLine(x1, y1, x2, y2);
   }

}
