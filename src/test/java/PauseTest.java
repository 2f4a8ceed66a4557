import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Jobs 13 and 14 on the first map, from one start: hiding the canvas pauses the game (screen 27) and
 * showing it resumes; the key code 8-7-3-9-1 then 1, 3, 7 or 9; the host ending the MIDlet (destroyApp).
 * The tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameCanvas game;

    @BeforeClass
    public static void startWithSoundAndOpenTheFirstMap() throws Exception {
        game = GameDriver.startToMainMenu();
        GameDriver.taps(LEFT_SOFT, RIGHT_SOFT); // new campaign, then back: leaving a screen so arms the pause screen
        GameDriver.waitForScreen(1);
        assertTrue(game.gameOver);
        GameDriver.taps(LEFT_SOFT, LEFT_SOFT, LEFT_SOFT); // new campaign, first difficulty, first level
        GameDriver.waitForScreen(18);
        for (int i = 0; i < 20 && game.currentScreen != 28; i++) {
            GameDriver.tap(LEFT_SOFT);
        }
        GameDriver.waitForScreen(28);
        GameDriver.nextFrame();
        assertEquals(1, game.actionTaken);
    }

    static void waitForTicks() throws InterruptedException {
        final int tick = game.focusPosition;
        GameDriver.waitFor("the game to run", new GameDriver.Check() {
            public boolean ok() {
                return game.focusPosition > tick + 2;
            }
        }, 5000);
    }

    @Test
    public void t1HidingPausesAndShowingResumesWithMusic() throws Exception {
        waitForTicks();
        assertEquals(400, game.musicPlayer.getState());
        int text = game.shownTextId;
        Display display = GameDriver.display().getDisplay();
        display.setCurrent(new Form("call"));  // another screen comes up: MicroEmulator calls hideNotify
        GameDriver.waitForScreen(27);
        assertNull(game.musicPlayer);
        int frame = game.updateCount;
        int tick = game.focusPosition;
        GameDriver.frames(4);
        assertEquals(frame, game.updateCount); // the frame loop waits while hidden

        display.setCurrent(game);              // shown again: showNotify; the pause screen waits for a key
        GameDriver.nextFrame();
        GameDriver.frames(3);
        assertEquals(27, game.currentScreen);
        assertEquals(61, game.shownTextId);
        assertEquals(tick, game.focusPosition);
        assertNull(game.musicPlayer);
        GameDriver.tap(RIGHT_SOFT);            // only confirm leaves it, restoring the screen and its text
        assertEquals(27, game.currentScreen);
        GameDriver.tap(LEFT_SOFT);
        GameDriver.waitForScreen(28);
        assertEquals(text, game.shownTextId);
        GameDriver.nextFrame();
        assertEquals(1, game.actionTaken);
        assertEquals(400, game.musicPlayer.getState());
        waitForTicks();
        assertTrue(GameDriver.uncaught.isEmpty());
    }

    static void code(int last) throws InterruptedException {
        GameDriver.taps(56, 55, 51, 57, 49, last);
    }

    /** One blow of strength 4 from side 1 at the cell of player unit u, through BattleAi.hitCell. */
    static boolean hit(int u) throws Exception {
        Method m = BattleAi.class.getDeclaredMethod("hitCell", int.class, int.class, int.class, int.class, int.class,
                int.class, int.class, int.class);
        m.setAccessible(true);
        game.boardPanel.unitIndex = 51;
        return ((Boolean) m.invoke(game.boardPanel, game.stateBuffer[u], game.stateBuffer[u + 101], 1, 2, 0, 0, 4, 0))
                .booleanValue();
    }

    @Test
    public void t2KeyCodeUnlocksProtectsAddsResourcesAndWins() throws Exception {
        GameDriver.taps(56, 55, 51);           // key 3 opens the overview, where the world stands still
        assertEquals(19, game.currentScreen);
        short[] before = game.stats[0].clone();
        GameDriver.taps(57, 49, 55);           // 7: +100 of each resource
        for (int i = 0; i < 5; i++) {
            assertEquals(before[i] + 100, game.stats[0][i]);
        }
        assertEquals(before[5] + 3, game.stats[0][5]);

        // 3: invincible; the world does not run on the overview, so a blow can be dealt by hand
        int u = 1;
        while (game.stateBuffer[u + 1919] <= 0) {
            u++;
        }
        byte[] state = game.stateBuffer.clone();
        assertTrue(hit(u));
        assertTrue(game.stateBuffer[u + 1919] < state[u + 1919]);
        System.arraycopy(state, 0, game.stateBuffer, 0, state.length);
        code(51);
        assertTrue(game.cheatInvincible);
        assertFalse(hit(u));
        assertEquals(state[u + 1919], game.stateBuffer[u + 1919]);

        code(49);                              // 1: every campaign level unlocked at the next confirm
        GameDriver.tap(LEFT_SOFT);
        GameDriver.waitForScreen(28);
        assertEquals(4, game.campaignProgress);
        assertEquals(8, game.altOptionState);

        code(57);                              // 9: the level is won
        GameDriver.tap(LEFT_SOFT);
        GameDriver.waitForScreen(24);
        assertEquals(57, game.shownTextId);
        assertTrue(GameDriver.uncaught.isEmpty());
    }

    @Test
    public void t3HostEndingTheMidletStopsTheGame() throws Exception {
        GameDriver.nextFrame();
        MIDletBridge.getMIDletAccess().destroyApp(true);
        GameDriver.waitFor("the frame loop to end", new GameDriver.Check() {
            public boolean ok() {
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if (t instanceof CanvasWorker) {
                        return false;
                    }
                }
                return true;
            }
        }, 5000);
        assertFalse(game.alive);
        assertNull(game.musicPlayer);
        assertTrue(GameDriver.uncaught.isEmpty());
    }
}
