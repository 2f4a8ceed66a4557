import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the splash stages and the loading bar lead to the language screen, whose choice loads the text. */
public class StartTest {

    @Test
    public void splashLeadsToLanguageScreenAndChoosingLoadsText() throws Exception {
        GameCanvas game = GameDriver.start("memory");
        assertEquals(5, GameDriver.midlet.splash.phase);
        assertEquals(98, GameCanvas.loadProgress);
        assertNotNull(game.renderer);
        GameDriver.key(-6);
        GameDriver.waitForScreen(16);
        assertTrue(GameDriver.uncaught.isEmpty());
    }
}
