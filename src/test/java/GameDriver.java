import java.util.ArrayList;
import java.util.List;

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
                return game.animStep2 == 14 && game.alive && display().getCurrent() == game;
            }
        }, 20000);
        return game;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** One press and release, each held for a few frames so the frame loop sees it. */
    static void key(int code) throws InterruptedException {
        display().keyPressed(code);
        frames(2);
        display().keyReleased(code);
        frames(2);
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
                return game.animStep2 == screen;
            }
        }, 10000);
    }
}
