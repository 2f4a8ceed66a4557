import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet tribes on MicroEmulator's headless 240x320 device inside the test JVM and plays it
 * as a player does: key presses through the emulator's event thread, the game's own frame loop.
 * MicroEmulator keeps its state in statics, so each test class gets a fresh JVM (see the pom).
 */
final class GameDriver {

    /** Exceptions that escaped any thread, e.g. a key handler on MicroEmulator's event thread. */
    static final List<Throwable> uncaught = new ArrayList<Throwable>();

    static tribes midlet;
    static GameCanvas game;

    interface Check {
        boolean ok();
    }

    private GameDriver() {
    }

    /** Starts tribes with the given record-store kind and waits until the language screen (14) is up. */
    static GameCanvas start(String rms) throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                synchronized (uncaught) {
                    uncaught.add(e);
                }
                e.printStackTrace();
            }
        });
        Headless.main(new String[] { "--rms", rms, "--resizableDevice", "240", "320", "--appclassloader", "system",
                "tribes" });
        midlet = (tribes) MIDletBridge.getCurrentMIDlet();
        waitFor("the game canvas", new Check() {
            public boolean ok() {
                return midlet.game != null;
            }
        }, 20000);
        game = midlet.game;
        waitFor("the language screen", new Check() {
            public boolean ok() {
                // keys are ignored until the loop's first frames (warmupTicks 0..3) have run
                return game.currentScreen == 14 && game.alive && game.warmupTicks > 3 && display().getCurrent() == game;
            }
        }, 20000);
        return game;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The colour at (x, y) of layer 0 (the splash and the loading bar, then the map), as rrggbb. */
    static String pixel(int x, int y) {
        Image layer = GameCanvas.layerImages[0];
        int[] rgb = new int[1];
        if (layer == null || x >= layer.getWidth() || y >= layer.getHeight()) {
            return "-";
        }
        layer.getRGB(rgb, 0, 1, x, y, 1, 1);
        return Integer.toHexString(rgb[0] & 0xFFFFFF);
    }

    /** One press and release, each held for a few frames so the frame loop sees it. */
    static void key(int code) throws InterruptedException {
        display().keyPressed(code);
        frames(2);
        display().keyReleased(code);
        frames(2);
    }

    /** One press held for exactly one frame of the game's loop: a held direction steps a menu every frame. */
    static void tap(int code) throws InterruptedException {
        display().keyPressed(code);
        nextFrame();
        display().keyReleased(code);
        nextFrame();
    }

    /** Taps a key once the game takes keys again (a new story step ignores them for three frames). */
    static void step(int key) throws InterruptedException {
        waitFor("keys taken", new Check() {
            public boolean ok() {
                return game.warmupTicks > 3;
            }
        }, 3000);
        tap(key);
    }

    /** From the map, the in-game menu's last row: quit, confirmed, to the main menu (screen 1). */
    static void quitToMainMenu() throws InterruptedException {
        tap(-7);
        waitForScreen(11);
        taps(-1, -6);
        waitForScreen(16);
        step(-6);
        waitForScreen(1);
    }

    /** Confirms the story screens of a level until its map shows. */
    static void toMap() throws InterruptedException {
        for (int i = 0; i < 20 && game.currentScreen != 28; i++) {
            step(-6);
        }
        waitForScreen(28);
        nextFrame();
        assertEquals(1, game.actionTaken);
    }

    static void taps(int... codes) throws InterruptedException {
        for (int i = 0; i < codes.length; i++) {
            tap(codes[i]);
        }
    }

    static void nextFrame() throws InterruptedException {
        final int count = game.updateCount;
        waitFor("a frame", new Check() {
            public boolean ok() {
                return game.updateCount != count;
            }
        }, 5000);
    }

    static void keys(int... codes) throws InterruptedException {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    static void frames(int n) throws InterruptedException {
        Thread.sleep(n * 130L);
    }

    static void waitFor(String what, Check check, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void waitForScreen(final int screen) throws InterruptedException {
        waitFor("screen " + screen, new Check() {
            public boolean ok() {
                return game.currentScreen == screen;
            }
        }, 10000);
    }

    /** Starts a new campaign and pages through the intro to the map of the first level (screen 28). */
    /** Starts tribes with record stores in memory, chooses the language, answers yes to sound (16) and waits for the main menu (1). */
    static GameCanvas startToMainMenu() throws Exception {
        start("memory");
        tap(-6);
        waitForScreen(16);
        tap(-6);
        waitForScreen(1);
        return game;
    }

    static GameCanvas playFirstLevel() throws Exception {
        startToMainMenu();
        tap(-6);                               // new campaign
        waitForScreen(13);
        tap(-6);
        waitForScreen(16);
        tap(-6);                               // start the first chapter
        waitForScreen(18);
        runUntil("the map", new Check() {
            public boolean ok() {
                return game.currentScreen == 28 && game.actionTaken == 1;
            }
        }, 20000);
        nextFrame();
        return game;
    }

    /**
     * Lets the game run until check holds, confirming each story step (17, 18) or hint (20) that
     * waits for the player, as a player reading them does.
     */
    static void runUntil(String what, Check check, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            if ((game.currentScreen == 17 || game.currentScreen == 18 || game.currentScreen == 20) && game.warmupTicks > 3
                    && game.blockedFlag <= 0) {
                tap(-6);
            } else {
                Thread.sleep(20);
            }
        }
    }

    /** Runs the world at a frame every 10 ms (120 ms in play) until check holds, for at most ticks ticks. */
    static void runFastUntil(String what, final Check check, int ticks) throws InterruptedException {
        final int last = game.focusPosition + ticks;
        game.frameRate = 10;
        try {
            runUntil(what, new Check() {
                public boolean ok() {
                    return check.ok() || game.focusPosition > last;
                }
            }, 60000 + ticks * 20L);
        } finally {
            game.frameRate = 120;
        }
        if (!check.ok()) {
            throw new AssertionError("no " + what + " within " + ticks + " ticks");
        }
    }

    /** Runs the world fast until its clock reaches tick. */
    static void runToTick(final int tick) throws InterruptedException {
        runFastUntil("tick " + tick, new Check() {
            public boolean ok() {
                return game.focusPosition >= tick;
            }
        }, tick - game.focusPosition);
    }

    /** Steps the map cursor with the direction keys onto cell (x, y). */
    static void cursorTo(int x, int y) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            int cx = game.scrollX + game.cursorCol, cy = game.scrollY + game.cursorRow;
            if (cx == x && cy == y) {
                return;
            }
            if ((game.currentScreen == 17 || game.currentScreen == 18 || game.currentScreen == 20) && game.warmupTicks > 3) {
                tap(-6);                       // a story step interrupts: read on
            } else {
                tap(cx < x ? -4 : cx > x ? -3 : cy < y ? -2 : -1);
            }
        }
        throw new AssertionError("the cursor did not reach " + x + "," + y);
    }

    /** Selects the unit with the cursor and FIRE, again when it stepped on or a hint that came up took the key. */
    static void select(int unit) throws InterruptedException {
        for (int i = 0; game.defaultEffect != unit; i++) {
            if (i == 3) {
                throw new AssertionError("unit " + unit + " not selected");
            }
            if (game.controlMode != 0) {
                tap(-7);                       // deselect
                nextFrame();
            }
            cursorTo(game.stateBuffer[unit], game.stateBuffer[unit + 101]);
            tap(-5);
        }
    }

    /** Drags a frame from cell (x0, y0) to (x1, y1), FIRE held at the first corner: the villagers in it are selected. */
    static void frame(int x0, int y0, int x1, int y1) throws InterruptedException {
        cursorTo(x0, y0);
        display().keyPressed(-5);
        waitFor("the frame", new Check() {
            public boolean ok() {
                return game.cursorActive;
            }
        }, 5000);
        display().keyReleased(-5);
        nextFrame();
        cursorTo(x1, y1);
        tap(-5);
    }

    /**
     * Plays one run of the game in a fresh JVM with file record stores under home, as a restart does,
     * and returns what it printed. Steps: k:CODE a key, t:CODE a one-frame tap, w:N wait N frames, s:N wait for screen N,
     * p:FIELD print a GameCanvas field as FIELD=value.
     */
    static String runChild(File home, String... steps) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
                "-Duser.home=" + home.getAbsolutePath(), "-cp", System.getProperty("java.class.path"), "GameDriver"));
        cmd.addAll(Arrays.asList(steps));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        for (String line; (line = r.readLine()) != null;) {
            out.append(line).append('\n');
        }
        if (!p.waitFor(120, TimeUnit.SECONDS) || p.exitValue() != 0) {
            throw new AssertionError("child run failed:\n" + out);
        }
        return out.toString();
    }

    public static void main(String[] steps) throws Exception {
        start("file");
        for (int i = 0; i < steps.length; i++) {
            String[] s = steps[i].split(":");
            int n = s[0].equals("p") ? 0 : Integer.parseInt(s[1]);
            if (s[0].equals("k")) {
                key(n);
            } else if (s[0].equals("t")) {
                tap(n);
            } else if (s[0].equals("w")) {
                frames(n);
            } else if (s[0].equals("s")) {
                waitForScreen(n);
            } else {
                System.out.println(s[1] + "=" + GameCanvas.class.getDeclaredField(s[1]).get(game));
            }
        }
        System.exit(uncaught.isEmpty() ? 0 : 3);
    }
}
