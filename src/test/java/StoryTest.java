import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 5, 6 and 10 on the campaign, from one start: the level intro (18) paging its text, hints (20)
 * only while hints are on, the map cursor and scrolling, the overview (19, key 3), the fog of war,
 * the message queue (key 1), a scene (17) with its portrait at the level's tick 101; then a won level
 * counting down to the ending (24), the score (15) and the next level, unlocked in record t0, a level
 * lost once side 0 is gone while a new hero is to be picked, a lost level offering to retry it (prompt
 * 58), and level 5's script of scenes. The tests run in name order, each where the previous one left
 * the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    static final int UP = -1, DOWN = -2, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameCanvas game;

    @BeforeClass
    public static void startTheFirstLevel() throws Exception {
        game = GameDriver.startToMainMenu();
        GameDriver.tap(LEFT_SOFT);             // new campaign
        GameDriver.waitForScreen(13);
        GameDriver.tap(LEFT_SOFT);
        GameDriver.waitForScreen(16);
        GameDriver.tap(LEFT_SOFT);             // start the first chapter
        GameDriver.waitForScreen(18);
    }

    static int cursorX() {
        return game.scrollX + game.cursorCol;
    }

    static int cursorY() {
        return game.scrollY + game.cursorRow;
    }

    /** Cell (x, y) has been seen (fog bit plane 0). */
    static boolean explored(int x, int y) {
        return (game.animIndexes[0][x >> 5][y] >> (x & 31) & 1) != 0;
    }

    /** Switches hints in the options of the in-game menu and returns to the map. */
    static void switchHints() throws InterruptedException {
        GameDriver.tap(RIGHT_SOFT);
        GameDriver.waitForScreen(11);
        GameDriver.taps(DOWN, DOWN, LEFT_SOFT);
        GameDriver.waitForScreen(12);
        GameDriver.taps(DOWN, LEFT_SOFT, RIGHT_SOFT);
        GameDriver.waitForScreen(11);
        GameDriver.tap(RIGHT_SOFT);
        GameDriver.waitForScreen(28);
        GameDriver.nextFrame();
    }

    /** The scene's last page, confirmed, closes it: the map shows and takes orders again. */
    static void lastPageGivesTheMapBack() throws InterruptedException {
        GameDriver.step(LEFT_SOFT);
        GameDriver.waitForScreen(28);
        GameDriver.nextFrame();
        assertEquals(1, game.actionTaken);
        assertFalse(game.busy);
        assertTrue(GameDriver.uncaught.isEmpty());
    }

    @Test
    public void a_introPagesThroughTheLevelTextThenShowsTheMap() throws Exception {
        assertEquals(0, game.level);
        assertEquals(71, game.shownTextId);    // first step of the intro scene
        assertEquals(0, game.actionTaken);
        assertTrue(game.busy);
        GameDriver.step(LEFT_SOFT);
        assertEquals(18, game.currentScreen);
        assertEquals(72, game.shownTextId);    // its second page
        lastPageGivesTheMapBack();
    }

    /**
     * Lowers the villager's morale below what an order needs. The world re-rolls each villager's
     * morale once every 32 ticks, so this waits until that roll is more than six ticks away.
     */
    static void lowMorale(final int unit) throws InterruptedException {
        GameDriver.waitFor("the morale roll to be far off", new GameDriver.Check() {
            public boolean ok() {
                return ((unit & 15) - game.focusPosition & 31) > 6;
            }
        }, 8000);
        game.stateBuffer[unit + 505] = 3;
    }

    @Test
    public void b_refusedOrderShowsAHintOnlyWhileHintsAreOn() throws Exception {
        switchHints();
        assertEquals(0, game.cursorLimit);
        int unit = game.tileMap[cursorY()][cursorX()];
        assertTrue(unit >= 1 && unit <= 50);
        GameDriver.tap(-5);                    // select the villager
        assertEquals(unit, game.activeSlot);
        lowMorale(unit);
        GameDriver.taps(UP, -5);               // order it one cell up: refused, no hint
        GameDriver.nextFrame();
        assertEquals(28, game.currentScreen);
        assertEquals(unit, game.activeSlot);
        assertTrue(game.stateBuffer[unit + 3232] != cursorY());

        GameDriver.taps(RIGHT_SOFT, DOWN);     // deselect, back on the villager
        switchHints();
        assertEquals(1, game.cursorLimit);
        GameDriver.tap(-5);
        assertEquals(unit, game.activeSlot);
        lowMorale(unit);
        GameDriver.taps(UP, -5);
        GameDriver.waitForScreen(20);
        assertEquals(12, game.actionKind);
        assertEquals(24, game.shownTextId);    // text 12 + kind
        assertEquals(0, game.actionTaken);
        GameDriver.step(LEFT_SOFT);
        GameDriver.waitForScreen(28);
        GameDriver.nextFrame();
        assertEquals(1, game.actionTaken);
        game.stateBuffer[unit + 505] = 60;
        GameDriver.tap(RIGHT_SOFT);            // deselect
        assertTrue(GameDriver.uncaught.isEmpty());
    }

    @Test
    public void c_cursorScrollsTheViewUpToTheMapEdge() throws Exception {
        int x = cursorX(), sx = game.scrollX;
        GameDriver.tap(RIGHT);                 // the cursor sits mid-view: the view scrolls
        assertEquals(x + 1, cursorX());
        assertEquals(sx + 1, game.scrollX);
        GameDriver.display().keyPressed(DOWN); // held: one step a frame
        GameDriver.waitFor("the cursor at the bottom row", new GameDriver.Check() {
            public boolean ok() {
                return cursorY() == game.mapHeight - 2;
            }
        }, 8000);
        GameDriver.nextFrame();
        GameDriver.nextFrame();
        GameDriver.display().keyReleased(DOWN);
        GameDriver.nextFrame();
        assertEquals(game.mapHeight - 2, cursorY());   // the border row stays out of reach
        assertEquals(game.mapHeight - game.boxHeight - 1, game.scrollY);
        assertTrue(GameDriver.uncaught.isEmpty());
    }

    @Test
    public void d_fogHidesWhatTheVillageHasNotSeen() throws Exception {
        assertTrue(explored(3, 10));           // around the villagers
        assertTrue(explored(4, 4));            // the hall
        assertFalse(explored(cursorX(), cursorY()));
        assertFalse(explored(game.mapWidth - 5, game.mapHeight - 5));
        // cell (3, 10) is in sight now (plane 1); the cursor's cell is not
        assertTrue((game.animIndexes[1][0][10] >> 3 & 1) != 0);
        assertEquals(0, game.animIndexes[1][cursorX() >> 5][cursorY()] >> (cursorX() & 31) & 1);
    }

    @Test
    public void e_overviewMovesTheViewOnConfirmOnly() throws Exception {
        int sx = game.scrollX, sy = game.scrollY;
        GameDriver.tap('3');
        GameDriver.waitForScreen(19);
        assertEquals(0, game.actionTaken);
        GameDriver.taps(UP, UP, UP, UP, UP, UP, UP, UP, UP, UP);
        assertTrue(game.scrollY < sy);
        GameDriver.tap(RIGHT_SOFT);            // back: the view stays where it was
        GameDriver.waitForScreen(28);
        GameDriver.nextFrame();
        assertEquals(sx, game.scrollX);
        assertEquals(sy, game.scrollY);

        GameDriver.tap('3');
        GameDriver.waitForScreen(19);
        GameDriver.taps(UP, UP, UP, UP, UP, UP, UP, UP, UP, UP);
        int ny = game.scrollY;
        assertTrue(ny < sy);
        GameDriver.tap(LEFT_SOFT);             // confirm: the map opens there
        GameDriver.waitForScreen(28);
        GameDriver.nextFrame();
        assertEquals(1, game.actionTaken);
        assertEquals(sx, game.scrollX);
        assertEquals(ny, game.scrollY);
        assertTrue(GameDriver.uncaught.isEmpty());
    }

    @Test
    public void f_keyOneJumpsToTheMessage() throws Exception {
        // the world reports a villager's death at (20, 16)
        game.logMessage((byte) 3, (byte) 20, (byte) 16, (byte) 1);
        assertEquals(3, game.messageCodes[0]);
        assertEquals(1, game.moveState);
        assertTrue(cursorX() != 20 || cursorY() != 16);
        GameDriver.tap('1');
        GameDriver.nextFrame();
        assertEquals(20, cursorX());
        assertEquals(16, cursorY());
        assertTrue(GameDriver.uncaught.isEmpty());
    }

    @Test
    public void g_sceneShowsItsPortraitAndWaitsForThePlayer() throws Exception {
        assertTrue(game.focusPosition < 101);
        GameDriver.waitFor("the scene at tick 101", new GameDriver.Check() {
            public boolean ok() {
                return game.currentScreen == 17;
            }
        }, 30000);
        assertEquals(61, game.currentCode);    // the hall may go up a level
        assertTrue(game.portraitSlot != 0);
        assertEquals(0, game.actionTaken);
        assertTrue(game.busy);
        int tick = game.focusPosition;
        GameDriver.waitFor("the step to finish", new GameDriver.Check() {
            public boolean ok() {
                return game.blockedFlag < 0;
            }
        }, 8000);
        GameDriver.frames(3);
        assertEquals(17, game.currentScreen);      // it waits for the player
        assertEquals(tick, game.focusPosition);
        lastPageGivesTheMapBack();
    }

    static void waitForEnding() throws InterruptedException {
        GameDriver.waitFor("the ending", new GameDriver.Check() {
            public boolean ok() {
                return game.currentScreen == 24;
            }
        }, 15000);
    }

    @Test
    public void h_wonLevelCountsDownShowsTheScoreAndOpensTheNextLevel() throws Exception {
        GameDriver.taps('8', '7', '3', '9', '1', '9'); // the code's instant win; its 3 opens the overview
        GameDriver.waitForScreen(19);
        assertEquals(1, game.delayTimer);
        GameDriver.tap(LEFT_SOFT);
        GameDriver.waitForScreen(28);
        GameDriver.frames(3);
        assertTrue(game.delayTimer > 1 && game.delayTimer < 41);   // the countdown runs on the map
        assertEquals(1, game.actionTaken);
        waitForEnding();
        assertEquals(41, game.delayTimer);
        assertEquals(57, game.shownTextId);    // victory
        assertEquals(1, game.level);
        GameDriver.step(LEFT_SOFT);
        GameDriver.waitForScreen(15);          // the score page
        assertEquals(71, game.shownTextId);
        assertEquals(-1, game.animPhase);
        int score = 0;
        for (int i = 19; i < 24; i++) {
            score += game.stats[0][i] * game.byteTable[game.dataOffsets[112] + i - 19] / 10;
        }
        assertTrue(score > 0);
        assertEquals(score, game.stats[0][24]);
        GameDriver.step(LEFT_SOFT);
        GameDriver.waitForScreen(18);          // the next level's intro
        assertEquals(2, game.level);
        assertEquals(1, game.expected);
        assertEquals(1, game.campaignProgress);     // two levels in the level select
        assertEquals(5, game.altOptionState);
        RecordStore t0 = RecordStore.openRecordStore("t0", false);
        assertEquals(1, t0.getRecord(1)[5]);   // campaignProgress after cursorLimit (int) and canAdvance
        t0.closeRecordStore();
        GameDriver.toMap();
        assertEquals(0, game.delayTimer);
        assertTrue(GameDriver.uncaught.isEmpty());
    }

    /** The defeat counts down to its ending (text 56), then the score page and the question to retry. */
    static void defeatAsksToRetry() throws InterruptedException {
        waitForEnding();
        assertEquals(90, game.delayTimer);
        assertEquals(56, game.shownTextId);    // defeat
        GameDriver.step(LEFT_SOFT);
        GameDriver.waitForScreen(15);
        GameDriver.step(LEFT_SOFT);
        GameDriver.waitForScreen(16);
        assertEquals(58, game.shownTextId);    // try this chapter again?
    }

    /** A pending hero choice holds the level while side 0 has adults; once the side is gone, the level is lost. */
    @Test
    public void i_sideGoneEndsTheLevelAlsoWhileANewHeroIsToBePicked() throws Exception {
        final byte[] s = game.stateBuffer;
        s[game.stats[0][17] + 1919] = 0;       // the hero falls
        GameDriver.waitFor("the hint to pick a new hero", new GameDriver.Check() {
            public boolean ok() {
                return game.currentScreen == 20;
            }
        }, 15000);
        assertEquals(30, game.shownTextId);
        assertTrue(game.heroChoicePending);
        GameDriver.step(LEFT_SOFT);
        GameDriver.waitForScreen(28);
        s[1 + 8505] = 0;                       // the hall falls: the choice holds the level
        GameDriver.runToTick(game.focusPosition + 100);
        assertTrue(game.heroChoicePending);
        assertEquals(0, game.delayTimer);
        for (int u = 1; u <= 50; u++) {
            s[u + 1919] = 0;                   // the last of side 0 fall
        }
        defeatAsksToRetry();
        GameDriver.step(LEFT_SOFT);
        GameDriver.waitForScreen(18);
        GameDriver.toMap();
        assertTrue(GameDriver.uncaught.isEmpty());
    }

    @Test
    public void j_lostLevelOffersToRetryIt() throws Exception {
        game.stateBuffer[1 + 8505] = 0;        // the hall falls
        defeatAsksToRetry();
        assertEquals(2, game.level);
        assertEquals(1, game.campaignProgress);
        GameDriver.step(LEFT_SOFT);
        GameDriver.waitForScreen(18);
        assertEquals(2, game.level);
        assertTrue(game.stateBuffer[1 + 8505] > 0);
        GameDriver.toMap();
        assertTrue(GameDriver.uncaught.isEmpty());
    }

    static void waitForScene(final int code) throws InterruptedException {
        GameDriver.runFastUntil("scene " + code, new GameDriver.Check() {
            public boolean ok() {
                return game.currentScreen == 17 && game.currentCode == code;
            }
        }, 500);
    }

    /** Level 5's script (scriptedEventStep): a villager reaching the zone, then a side-1 death, play its scenes. */
    @Test
    public void k_levelScriptPlaysItsScenesStepByStep() throws Exception {
        GameDriver.quitToMainMenu();
        GameDriver.taps('8', '7', '3', '9', '1', '1');   // every level unlocked
        for (int i = 0; i < 12 && game.animTicks != 0; i++) {
            GameDriver.tap(DOWN);
        }
        GameDriver.tap(LEFT_SOFT);             // new game: continue or a new campaign
        GameDriver.waitForScreen(3);
        GameDriver.taps(DOWN, LEFT_SOFT);
        GameDriver.waitForScreen(16);          // the campaign so far is lost: confirm
        GameDriver.step(LEFT_SOFT);
        GameDriver.waitForScreen(13);
        GameDriver.tap(LEFT_SOFT);
        GameDriver.waitForScreen(8);
        for (int i = 0; i < 12 && game.animTicks != 4; i++) {
            GameDriver.tap(DOWN);
        }
        GameDriver.step(LEFT_SOFT);
        GameDriver.waitForScreen(18);
        GameDriver.toMap();
        assertEquals(5, game.level);
        assertEquals(0, game.boardPanel.phase);
        GameDriver.cursorTo(game.stateBuffer[2], game.stateBuffer[2 + 101]);
        GameDriver.tap(-5);                    // villager 2 is sent to the zone north of the red camp
        assertEquals(2, game.activeSlot);
        GameDriver.cursorTo(9, 15);
        GameDriver.tap(-5);
        int sy = game.scrollY;                 // villager 2 held: the taller bar
        waitForScene(64);
        assertEquals(50, game.boardPanel.phase);   // the step runs its scene
        GameDriver.step(LEFT_SOFT);
        GameDriver.waitForScreen(28);
        assertEquals(sy, game.scrollY);        // the scene gives the view back where it was
        assertEquals(1, game.boardPanel.phase);    // its end moves the script on
        game.stateBuffer[51 + 1919] = 0;       // a red warrior falls
        waitForScene(65);                      // the next step's scene
        assertEquals(51, game.boardPanel.phase);
        assertTrue(GameDriver.uncaught.isEmpty());
    }
}
