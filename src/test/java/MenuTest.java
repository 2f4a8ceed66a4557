import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Jobs 2, 4 and 15 from one start: the main menu (screen 1) and its prompts (16), new game (3), help (2)
 * with its pages (15), difficulty (13) and level select (4..8), and the quit prompt ending the MIDlet. The tests run in name order, each
 * leaving the game where the next begins.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static final int UP = -1, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameCanvas game;

    @BeforeClass
    public static void startAndAnswerSoundPrompt() throws Exception {
        game = GameDriver.start("memory");
        GameDriver.tap(LEFT_SOFT);
        GameDriver.waitForScreen(16);
        assertEquals(59, game.shownTextId);
        GameDriver.tap(LEFT_SOFT);
        GameDriver.waitForScreen(1);
        assertEquals(2, game.mode);
        assertEquals(400, game.musicPlayer.getState());
    }

    /** Moves the menu cursor with DOWN to the given row (rows wrap), at most ten steps. */
    static void row(int row) throws InterruptedException {
        for (int i = 0; i < 10 && game.animTicks != row; i++) {
            GameDriver.tap(DOWN);
        }
        assertEquals(row, game.animTicks);
    }

    /** Confirms the current row and checks the screen (and text) it opens. */
    static void open(int screen, int text) throws InterruptedException {
        GameDriver.tap(LEFT_SOFT);
        GameDriver.waitForScreen(screen);
        if (text >= 0) {
            assertEquals(text, game.shownTextId);
        }
    }

    static void back(int screen) throws InterruptedException {
        GameDriver.tap(RIGHT_SOFT);
        GameDriver.waitForScreen(screen);
    }

    /** The in-game menu (right soft key on the map); its last row asks to quit to the main menu. */
    static void quitToMenu() throws InterruptedException {
        back(11);
        GameDriver.tap(UP);
        open(16, 65);
        open(1, -1);
        assertEquals(-1, game.focusPosition);
    }

    @Test
    public void t1MainMenuRowsOpenTheirScreensAndPrompts() throws Exception {
        row(0);
        open(13, -1);                          // new campaign: difficulty, then the first-level prompt
        open(16, 60);
        assertEquals(0, game.expected);
        GameDriver.tap(LEFT_SOFT);
        GameDriver.waitForScreen(18);
        assertEquals(0, game.level);
        assertEquals(1, game.tutorialFlags);
        GameDriver.toMap();
        quitToMenu();
        row(2);
        open(21, 70);                          // skirmish, refused before any campaign progress (level 7)
        open(1, -1);
        row(0);
        open(3, -1);                           // new game: the campaign begun is continued or started anew
        open(18, -1);                          // continue, nothing saved: the campaign's level afresh, not a skirmish
        assertEquals(0, game.level);
        GameDriver.toMap();
        assertTrue(game.focusPosition < 10);
        assertTrue(game.stats[0][11] > 0);     // its villagers
        quitToMenu();
        row(1);
        open(2, -1);                           // help: the story and the keys, each a page of screen 15
        row(0);
        open(15, 71);
        assertEquals(70, game.renderer.scrollOffset);
        back(2);
        row(1);
        open(15, 71);
        assertEquals(74, game.renderer.scrollOffset);
        back(2);
        back(1);
        row(3);
        open(12, -1);                          // options
        back(1);
        row(4);
        open(32, -1);                          // about: confirm stays, back returns
        GameDriver.tap(LEFT_SOFT);
        assertEquals(32, game.currentScreen);
        back(1);
        row(5);
        open(16, 68);                          // exit prompt; back keeps the game
        back(1);
        assertTrue(game.alive);
        assertTrue(GameDriver.uncaught.isEmpty());
    }

    @Test
    public void t2NewCampaignPromptDifficultyAndLevelSelectStartOnlyUnlockedLevels() throws Exception {
        // Levels 0 and 2 unlocked (levels 0 and 1 won), as record t0 gives them: level select is screen 5.
        game.campaignProgress = 1;
        game.altOptionState = 5;
        assertEquals(0, game.expected);        // the campaign of t1 is in progress
        row(0);
        open(3, -1);                           // continue it or start anew
        GameDriver.tap(DOWN);
        open(16, 62);
        back(3);                               // backing out of the prompt, then of screen 3, leads home
        back(1);
        row(0);
        open(3, -1);
        GameDriver.tap(DOWN);
        open(16, 62);
        open(13, -1);
        assertEquals(-1, game.expected);
        assertEquals(-2, game.delta);
        back(2);                               // the campaign is gone: back leads home, new game starts anew
        back(1);
        row(0);
        open(13, -1);
        assertEquals(1, game.animTicks);       // row 0 is the title
        GameDriver.tap(DOWN);
        open(5, -1);                           // second difficulty
        assertEquals(1, game.halfIndex);
        assertEquals(2, game.itemCount);       // one row per unlocked level: DOWN wraps after two rows
        GameDriver.taps(DOWN, DOWN);
        assertEquals(0, game.animTicks);
        back(13);
        open(5, -1);                           // first difficulty: the same level list
        assertEquals(0, game.halfIndex);
        GameDriver.tap(DOWN);
        open(18, -1);                          // level 2 starts with its intro
        assertEquals(2, game.level);
        assertEquals(1, game.expected);
        GameDriver.toMap();
        quitToMenu();
        assertTrue(GameDriver.uncaught.isEmpty());
    }

    @Test
    public void t3QuitPromptEndsTheMidlet() throws Exception {
        back(16);                              // back on the main menu asks to quit
        assertEquals(68, game.shownTextId);
        GameDriver.display().keyPressed(LEFT_SOFT);
        GameDriver.waitFor("the MIDlet and its frame loop to end", new GameDriver.Check() {
            public boolean ok() {
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if (t instanceof CanvasWorker) {
                        return false;
                    }
                }
                return MIDletBridge.getCurrentMIDlet() != GameDriver.midlet;
            }
        }, 5000);
        assertFalse(game.alive);
        assertNull(game.musicPlayer);
        assertTrue(GameDriver.uncaught.isEmpty());
    }
}
