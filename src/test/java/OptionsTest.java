import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 3: the options screen (12) switches sound and hints; leaving it saves record store t0, which the
 * next start reads back. Sound is asked for again at every start (prompt 59): t0 keeps the hints only.
 */
public class OptionsTest {

    static final int DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The label byte of options row 1 (sound) or 3 (hints): 17 off, 18 on. */
    static int label(GameCanvas game, int row) {
        return game.byteTable[game.dataOffsets[151] + game.byteTable[game.dataOffsets[152] + 12] + row];
    }

    @Test
    public void soundAndHintsSwitchAndHintsComeBackAfterRestart() throws Exception {
        File home = tmp.newFolder();
        System.setProperty("user.home", home.getPath());
        GameCanvas game = GameDriver.start("file");
        // t0 was never saved, so it loads as nothing and the defaults stand
        assertEquals(1, game.cursorLimit);
        assertEquals(0, game.campaignProgress);
        assertEquals(-1, game.expected);
        GameDriver.tap(LEFT_SOFT);
        GameDriver.waitForScreen(16);
        GameDriver.tap(LEFT_SOFT);
        GameDriver.waitForScreen(1);
        GameDriver.taps(DOWN, DOWN, DOWN, LEFT_SOFT);
        GameDriver.waitForScreen(12);
        assertEquals(1, game.animTicks);
        assertEquals(18, label(game, 1));
        assertEquals(18, label(game, 3));

        GameDriver.tap(LEFT_SOFT);             // sound off: the music stops
        assertEquals(0, game.mode);
        assertEquals(17, label(game, 1));
        assertEquals(300, game.musicPlayer.getState());
        GameDriver.tap(DOWN);                  // the cursor skips the even rows
        assertEquals(3, game.animTicks);
        GameDriver.tap(LEFT_SOFT);             // hints off
        assertEquals(0, game.cursorLimit);
        assertEquals(17, label(game, 3));
        GameDriver.tap(RIGHT_SOFT);            // back to the menu saves t0
        GameDriver.waitForScreen(1);
        assertTrue(GameDriver.uncaught.isEmpty());

        String out = GameDriver.runChild(home, "p:cursorLimit", "p:mode", "t:" + LEFT_SOFT, "s:16", "p:shownTextId");
        assertTrue(out, out.contains("cursorLimit=0\n"));
        assertTrue(out, out.contains("mode=0\n"));
        assertTrue(out, out.contains("shownTextId=59\n"));
    }
}
