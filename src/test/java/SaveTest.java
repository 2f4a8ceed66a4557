/*
 * Drives one running game through a skirmish with key taps and screen waits, then checks its
 * fields and record stores directly. The ordered tests share the static game and savedTick: b
 * unlocks and opens the skirmish that c saves, and d and e compare the tick they restore against
 * the one c recorded. The last test runs two child processes on a fresh home folder, one saving a
 * campaign and one continuing it, so the save is checked across a real restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * Jobs 11 and 12: skirmish (9), saving it from the in-game menu (11) into record store t2 and loading
 * it back (10, 31), then a campaign saved into t1 and continued (3) after a restart. The in-process
 * tests run in name order on one start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    static final int UP = -1, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameCanvas game;
    /**
     * Tick (focusPosition) at the moment of the save; later tests accept a restored tick from
     * savedTick up to savedTick + 4.
     */
    static int savedTick;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startToTheMainMenu() throws Exception {
        game = GameDriver.startToMainMenu();
    }

    /**
     * Opening with create set to true makes an absent store empty, so a store never written counts
     * 0 records instead of throwing.
     */
    static int records(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        int n = rs.getNumRecords();
        rs.closeRecordStore();
        return n;
    }

    /**
     * Taps DOWN until the menu cursor (animTicks) reaches the row; the ten-tap cap stops a row
     * that never comes from looping forever, and the assert then fails instead.
     */
    static void row(int row) throws InterruptedException {
        for (int i = 0; i < 10 && game.animTicks != row; i++) {
            GameDriver.tap(DOWN);
        }
        assertEquals(row, game.animTicks);
    }

    /**
     * Waits two frames after the map screen appears before checking that actionTaken is 1.
     */
    static void toMap() throws InterruptedException {
        GameDriver.waitForScreen(28);
        GameDriver.nextFrame();
        GameDriver.nextFrame();
        assertEquals(1, game.actionTaken);
    }

    @Test
    public void b_skirmishOpensOnceUnlockedAndPlaysItsMap() throws Exception {
        row(2);
        GameDriver.tap(LEFT_SOFT);
        GameDriver.waitForScreen(21);          // not before the first chapter is won
        assertEquals(70, game.shownTextId);
        GameDriver.tap(LEFT_SOFT);
        GameDriver.waitForScreen(1);
        GameDriver.taps('8', '7', '3', '9', '1', '1'); // the code that unlocks every level
        row(2);
        GameDriver.tap(LEFT_SOFT);
        GameDriver.waitForScreen(13);
        assertEquals(7, game.level);
        GameDriver.taps(DOWN, LEFT_SOFT);      // second difficulty
        GameDriver.waitForScreen(9);
        assertEquals(1, game.lastCount);
        GameDriver.tap(LEFT_SOFT);             // the first skirmish map
        toMap();
        assertEquals(7, game.level);
        assertEquals(1, game.flagKind);
        assertTrue(game.stateBuffer[31 + 8505] > 0);   // the other village's hall
        assertTrue(GameDriver.uncaught.isEmpty());
    }

    @Test
    public void c_savingASkirmishWritesStoreT2() throws Exception {
        RecordStore.deleteRecordStore("t2");    // the menus opened it: a save also makes it anew
        GameDriver.frames(5);
        GameDriver.tap(RIGHT_SOFT);
        GameDriver.waitForScreen(11);          // no skirmish saved yet
        GameDriver.taps(DOWN, LEFT_SOFT);
        GameDriver.waitForScreen(21);
        assertEquals(67, game.shownTextId);    // game saved
        // Read right after the save prompt appears, so a restored tick should land within a few
        // ticks of it.
        savedTick = game.focusPosition;
        assertEquals(1, records("t2"));
        assertEquals(0, records("t1"));
        assertTrue(game.canAdvance);
        GameDriver.tap(LEFT_SOFT);
        GameDriver.waitForScreen(10);          // the menu with a save
        GameDriver.tap(RIGHT_SOFT);
        toMap();
        assertTrue(GameDriver.uncaught.isEmpty());
    }

    @Test
    public void d_loadingRestoresTheSaveAndRebuildsTileMap() throws Exception {
        GameDriver.frames(8);
        assertTrue(game.focusPosition > savedTick + 5);
        // Both values are spoiled on purpose, the difficulty and the map cell at building 1's
        // corner, so the checks below pass only if loading restores the difficulty and rebuilds
        // tileMap.
        game.flagKind = 0;
        game.tileMap[game.stateBuffer[8444 + 1]][game.stateBuffer[8383 + 1]] = 0;
        GameDriver.tap(RIGHT_SOFT);
        GameDriver.waitForScreen(10);
        GameDriver.taps(DOWN, DOWN, LEFT_SOFT);
        GameDriver.waitForScreen(16);
        assertEquals(63, game.shownTextId);
        GameDriver.tap(LEFT_SOFT);
        toMap();
        assertEquals(7, game.level);
        assertTrue(game.focusPosition >= savedTick && game.focusPosition < savedTick + 5);
        assertEquals(1, game.flagKind);        // the skirmish difficulty comes back
        byte[] sb = game.stateBuffer;
        // Each unit whose value at offset 1919 is positive and at offset 4646 negative must hold
        // its own id at tileMap[y][x], with x at offset 0 and y at offset 101.
        for (int u = 1; u <= 100; u++) {
            if (sb[u + 1919] > 0 && sb[u + 4646] < 0) {
                assertEquals("unit " + u, u, game.tileMap[sb[u + 101]][sb[u]]);
            }
        }
        // Each present building fills a w by h block from its corner with -b, w and h taken from
        // byteTable by its type at offsets 104 and 130 past table 138; for example, building 3 of
        // a 2 by 2 type marks four cells with -3.
        for (int b = 1; b <= 60; b++) {
            if (sb[b + 8505] != 0) {
                int type = sb[b + 8749];
                int w = game.byteTable[game.dataOffsets[138] + 104 + type];
                int h = game.byteTable[game.dataOffsets[138] + 130 + type];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        assertEquals("building " + b, -b, game.tileMap[sb[b + 8444] + y][sb[b + 8383] + x]);
                    }
                }
            }
        }
        assertTrue(GameDriver.uncaught.isEmpty());
    }

    @Test
    public void e_skirmishContinuesFromTheMainMenu() throws Exception {
        GameDriver.frames(8);
        GameDriver.tap(RIGHT_SOFT);
        GameDriver.waitForScreen(10);
        GameDriver.taps(UP, LEFT_SOFT);        // quit to the main menu
        GameDriver.waitForScreen(16);
        GameDriver.tap(LEFT_SOFT);
        GameDriver.waitForScreen(1);
        row(2);
        GameDriver.tap(LEFT_SOFT);
        GameDriver.waitForScreen(3);           // continue the saved skirmish or start anew
        row(0);
        GameDriver.tap(LEFT_SOFT);
        toMap();
        assertEquals(7, game.level);
        assertTrue(game.focusPosition >= savedTick && game.focusPosition < savedTick + 5);
        assertTrue(GameDriver.uncaught.isEmpty());
    }

    @Test
    public void f_campaignSavedInT1ContinuesAfterARestart() throws Exception {
        File home = tmp.newFolder();
        // Each step taps a key (t), waits for a screen (s) or prints a field as name=value (p);
        // this run starts the first level, saves it from the in-game menu and prints the tick.
        String out = GameDriver.runChild(home, "t:-6", "s:16", "t:-6", "s:1", "t:-6", "s:13", "t:-6", "s:16",
                "t:-6", "s:18", "w:4", "t:-6", "w:4", "t:-6", "s:28", "w:20", "t:-7", "s:11", "t:-2", "t:-6", "s:21",
                "p:focusPosition");
        int i = out.indexOf("focusPosition=");
        assertTrue(out, i >= 0);
        // 14 is the length of "focusPosition=", so the number runs from there to the end of its
        // line.
        int saved = Integer.parseInt(out.substring(i + 14, out.indexOf('\n', i)));
        assertTrue(out, saved > 10);

        // The second child reuses the home folder and so reads the saved campaign; continuing from
        // screen 3 must give level 0 within six ticks of the save.
        out = GameDriver.runChild(home, "t:-6", "s:16", "t:-6", "s:1", "t:-6", "s:3", "t:-6", "s:28", "w:2",
                "p:level", "p:focusPosition", "p:actionTaken");
        assertTrue(out, out.contains("level=0\n"));
        assertTrue(out, out.contains("actionTaken=1\n"));
        i = out.indexOf("focusPosition=");
        int tick = Integer.parseInt(out.substring(i + 14, out.indexOf('\n', i)));
        assertTrue(out, tick >= saved && tick < saved + 6);
    }
}
