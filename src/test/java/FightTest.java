import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Job 9, the fighting half, on level 2 (level select row 1), a level with wild creatures: one spawns
 * at its spawn point (updateCreatures) and is counted; a hunting one bites a person and is hunted down
 * (action 4, or 9 with a missile) until it leaves the map; a fighter with a missile (role 2) launches
 * shots (launchProjectile) that fly (projectileStep) and lower the hit points of what they were shot
 * at; a wave of side 1 (launchWave) follows its route to the player's village (advanceWave); a person
 * brought to 0 hit points dies, leaves its cell and the side's count.
 */
public class FightTest {

    static GameCanvas game;
    static final int[] shotAt = new int[101];  // per shooter: what its shot in flight aims at, + 1
    static final int[] hpAtShot = new int[101];
    static final int[] preyHp = new int[22];   // per creature: hit points of the person it hunts
    static final int[] creatureHp = new int[22];
    static final int[] ROUTE = { 24, 16, 14, 10, 7, 9 };    // beside side 1's hall, midway, the player's village
    static final int[] leg = new int[101];     // per person of the first wave: 1 + waypoints it was sent to
    static int setOut;                         // the tick the first wave set out
    static boolean bitten, creatureKilled, missileHit, waveArrived;

    /** Hit points of the target of a fight: a creature for the hunts (4, 9), else a person. */
    static int hp(int action, int target) {
        return game.stateBuffer[target + (action == 9 ? 9513 : 1919)];
    }

    static void watch() {
        byte[] s = game.stateBuffer;
        for (int c = 0; c < 22; c++) {
            int t = s[c + 9601];
            if (s[c + 9513] > 0 && t > 0 && t <= 100) {
                bitten |= preyHp[c] > 0 && s[t + 1919] < preyHp[c];
                preyHp[c] = s[t + 1919];
            } else {
                preyHp[c] = 0;
            }
            if (creatureHp[c] > 0 && s[c + 9513] <= 0 && game.tileMap[s[c + 9381]][s[c + 9359]] != c + 101) {
                creatureKilled = true;         // gone from the map after people's blows
            }
            creatureHp[c] = s[c + 9513];
        }
        int start = setOut;
        for (int u = 51; u <= 100; u++) {     // side 1's first wave (bit 64) is sent (6262) along its route
            if (start == 0 && (s[u + 7979] & 64) != 0) {
                leg[u] = 1;
                setOut = game.focusPosition;
            }
            if (leg[u] > 0 && leg[u] < 4 && s[u + 6262] == ROUTE[2 * leg[u] - 2] && s[u + 6363] == ROUTE[2 * leg[u] - 1]) {
                leg[u]++;
            }
            waveArrived |= leg[u] == 4 && Math.abs(s[u] - 7) <= 1 && Math.abs(s[u + 101] - 9) <= 1
                    && game.focusPosition - setOut < 800;
        }
        for (int u = 1; u <= 100; u++) {
            int a = s[u + 2828];
            if (s[u + 5959] > 0 && (a == 5 || a == 6 || a == 9) && shotAt[u] == 0) {
                shotAt[u] = s[u + 4444] + 1;   // a missile is in flight
                hpAtShot[u] = hp(a, shotAt[u] - 1);
            } else if (s[u + 5959] == 0 && shotAt[u] != 0) {
                missileHit |= hp(a, shotAt[u] - 1) < hpAtShot[u];
                shotAt[u] = 0;
            }
        }
    }

    static void row(int r) throws InterruptedException {
        for (int i = 0; i < 12 && game.animTicks != r; i++) {
            GameDriver.tap(-2);
        }
    }

    /** A side-0 adult standing on its own cell, other than not. */
    static int standing(int not) {
        byte[] s = game.stateBuffer;
        for (int u = 1; u <= 50; u++) {
            if (u != not && s[u + 1919] > 0 && s[u + 1414] >= 12 && game.tileMap[s[u + 101]][s[u]] == u) {
                return u;
            }
        }
        throw new AssertionError("nobody standing");
    }

    @Test
    public void creaturesMissilesAndDeaths() throws Exception {
        game = GameDriver.startToMainMenu();
        GameDriver.taps(56, 55, 51, 57, 49, 49);   // the key code, then 1: every level unlocked
        row(0);
        GameDriver.tap(-6);                    // new campaign
        GameDriver.waitForScreen(13);
        GameDriver.tap(-6);
        GameDriver.waitForScreen(8);
        row(1);
        GameDriver.tap(-6);
        GameDriver.runUntil("the map", new GameDriver.Check() {
            public boolean ok() {
                return game.currentScreen == 28 && game.actionTaken == 1;
            }
        }, 20000);
        assertEquals(2, game.level);

        // roles are rolled at random (createUnit): this villager carries a missile (role 2) and
        // is sent to the creatures' spawn point
        final int bowman = standing(0);
        game.stateBuffer[bowman + 6565] = 2;
        GameDriver.cursorTo(game.stateBuffer[bowman], game.stateBuffer[bowman + 101]);
        GameDriver.tap(-5);
        assertEquals(bowman, game.activeSlot);
        GameDriver.cursorTo(16, 13);
        GameDriver.tap(-5);
        if (game.activeSlot != 0) {
            GameDriver.tap(-7);
        }
        GameDriver.runFastUntil("a creature", new GameDriver.Check() {
            public boolean ok() {
                return game.stateBuffer[9513] > 0;
            }
        }, 100);
        assertEquals(1, game.counts[0]);       // counted for its spawn point
        GameDriver.runFastUntil("a bite, a missile hit, a killed creature and a wave", new GameDriver.Check() {
            public boolean ok() {
                watch();
                return bitten && missileHit && creatureKilled && waveArrived;
            }
        }, 2500);

        // a blow as strong as its hit points (side 1, through hitCell) on the overview, where
        // the world stands still
        for (int i = 0; i < 5 && game.currentScreen != 19; i++) {
            GameDriver.runUntil("the map", new GameDriver.Check() {
                public boolean ok() {
                    return game.currentScreen == 28 && game.actionTaken == 1;
                }
            }, 20000);
            if (game.heroChoicePending) {
                GameDriver.taps(-5, -5, -7);   // the hero fell: pick the next one, close its list
            }
            GameDriver.tap(51);                // key 3 (a scene may come first: read on)
        }
        assertEquals("key 3 " + game.controlMode + " " + game.activeSlot + " " + game.activeGroup + " " + game.auraFlag + " "
                + game.cornerKeyHeld + " " + game.actionState + " " + game.heroChoicePending, 19, game.currentScreen);
        final int u = standing(bowman);
        final int x = game.stateBuffer[u], y = game.stateBuffer[u + 101], people = game.stats[0][11];
        Method m = BattleAi.class.getDeclaredMethod("hitCell", int.class, int.class, int.class, int.class, int.class,
                int.class, int.class, int.class);
        m.setAccessible(true);
        game.boardPanel.unitIndex = 51;
        m.invoke(game.boardPanel, x, y, 1, 2, 0, 0, (int) game.stateBuffer[u + 1919], 0);
        assertTrue(game.stateBuffer[u + 1919] <= 0);
        GameDriver.tap(-6);
        GameDriver.waitForScreen(28);
        GameDriver.runFastUntil("the dead villager gone", new GameDriver.Check() {
            public boolean ok() {
                return game.tileMap[y][x] != u;
            }
        }, 200);
        assertTrue(game.stats[0][11] < people);
        assertTrue(GameDriver.uncaught.isEmpty());
    }
}
