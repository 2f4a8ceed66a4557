import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 1: the splash stages and the loading bar lead to the language screen (14), whose choice loads the text. */
public class StartTest {

    @Test
    public void splashStagesAndLoadingBarLeadToLanguageScreenWhoseChoiceLoadsText() throws Exception {
        // What the player sees while the game loads: each splash stage with its picture (/l0 green,
        // /l1 blue, /l2 red), then the loading bar (its yellow row at layer y 321).
        final Set<String> seen = new LinkedHashSet<String>();
        Thread watch = new Thread() {
            public void run() {
                while (GameDriver.game == null || !GameDriver.game.alive) {
                    Object m = MIDletBridge.getCurrentMIDlet();
                    if (m instanceof tribes && ((tribes) m).splash != null) {
                        seen.add("stage " + ((tribes) m).splash.phase + " " + GameDriver.pixel(115, 112));
                        seen.add("bar " + GameDriver.pixel(130, 321));
                    }
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        watch.setDaemon(true);
        watch.start();
        GameCanvas game = GameDriver.start("memory");
        assertTrue(seen.toString(), seen.containsAll(Arrays.asList("stage 0 3c8c32", "stage 1 2850c8", "bar fee534")));
        assertEquals(5, GameDriver.midlet.splash.phase);
        assertEquals(98, game.auraBuffer[2]);

        // Language screen: confirming its only row (language 0) loads the text banks /0/s and /0/t.
        short[] names = game.renderer.offsetTable.clone();
        Arrays.fill(game.renderer.offsetTable, (short) 0);
        Arrays.fill(game.renderer.segmentOffsets, (short) 0);
        GameCanvas.savedSlot = 1;
        GameDriver.tap(-6);
        GameDriver.waitForScreen(16);
        assertEquals(0, GameCanvas.savedSlot);
        assertArrayEquals(names, game.renderer.offsetTable);
        assertTrue(game.renderer.segmentOffsets[71] > 0);
        assertEquals(59, game.shownTextId);
        assertTrue(GameDriver.uncaught.isEmpty());
    }
}
