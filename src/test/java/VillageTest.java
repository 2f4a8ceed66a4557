import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 9, the village half, on the first level with nobody ordered: the villagers' food drains once
 * the needs start (addressTable, 600 ticks), a hungry villager sees to it (goes into its house, or
 * eats where it stands, action 79, and its food rises again), the child grows older, and with the
 * view away from the village the house brings forth a child (spawnFromHome); side 1 puts up the farm
 * and the house it plans (manageSpawnPoints), their sites built by its people. Then, on the same map,
 * a villager sent to a resource pile gathers and carries the load to the store, and goes back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VillageTest {

    static GameCanvas game;
    static final int[] minFood = new int[51];
    static boolean ateOrHoused;

    /** Follows every side-0 adult: its lowest food, and whether it then ate or went into its house. */
    static void watch() {
        byte[] s = game.stateBuffer;
        for (int u = 1; u <= 50; u++) {
            if (s[u + 1919] <= 0 || s[u + 1414] < 12) {
                continue;
            }
            if (minFood[u] == 0 || s[u + 2121] < minFood[u]) {
                minFood[u] = s[u + 2121];
            }
            boolean housed = s[u + 2828] == 59 && s[u + 4444] > 0 && s[s[u + 4444] + 8749] == 2;
            if (minFood[u] <= 20 && (housed || s[u + 2121] > minFood[u] + 5)) {
                ateOrHoused = true;
            }
        }
    }

    /** Side 1's standing buildings of the type. */
    static int sideOne(int type) {
        int n = 0;
        for (int b = 31; b <= 60; b++) {
            if (game.stateBuffer[b + 8505] > 0 && game.stateBuffer[b + 8749] == type) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void theVillageLivesByItself() throws Exception {
        game = GameDriver.playFirstLevel();
        final int child = game.tileMap[11][7];         // the level's one child
        assertTrue(child >= 1 && child <= 50 && game.stateBuffer[child + 1414] < 12);
        final int age = game.stateBuffer[child + 1414];
        final int people = game.stats[0][11], houses = sideOne(2);
        assertEquals(0, sideOne(4));
        int food = 0;
        for (int u = 1; u <= 50; u++) {
            if (game.stateBuffer[u + 1919] > 0 && game.stateBuffer[u + 1414] >= 12) {
                food += game.stateBuffer[u + 2121];
            }
        }
        GameDriver.cursorTo(20, 20);                   // the house out of view
        GameDriver.runFastUntil("a fed villager, an older child, a newborn and side 1's farm and house", new GameDriver.Check() {
            public boolean ok() {
                watch();
                return ateOrHoused && game.stateBuffer[child + 1414] > age && game.stats[0][11] > people
                        && sideOne(4) > 0 && sideOne(2) > houses;
            }
        }, 2400);
        int fed = 0;
        for (int u = 1; u <= 50; u++) {
            fed += minFood[u];
        }
        assertTrue("food drained", fed < food);
        int born = 0;
        for (int u = 1; u <= 50; u++) {
            if (u != child && game.stateBuffer[u + 1919] > 0 && game.stateBuffer[u + 1414] < 12) {
                born++;
            }
        }
        assertTrue("a newborn", born > 0);
        assertTrue(GameDriver.uncaught.isEmpty());
    }

    static int stock, trips;

    @Test
    public void villagerCarriesFromThePileToTheStore() throws Exception {
        if (game == null) {
            game = GameDriver.playFirstLevel();
        }
        final byte[] s = game.stateBuffer;
        int p = 0;                                     // the pile (kind 3) at 17,12; store 5 at 16..18,8..9
        while (s[p + 9733] != 17 || s[p + 9783] != 12) {
            p++;
        }
        final int pile = p, amount = s[pile + 9883];
        int u = 1;
        while (s[u + 1919] <= 0 || s[u + 1414] < 12 || game.tileMap[s[u + 101]][s[u]] != u) {
            u++;
        }
        final int unit = u;
        stock = game.stats[0][2];
        for (int i = 0; i < 2 && s[pile + 9883] == amount; i++) {   // into fog an order is a plain move
            GameDriver.select(unit);
            GameDriver.cursorTo(17, 12);
            GameDriver.tap(-5);
            if (game.actionType2 != 0) {
                GameDriver.tap(-7);                    // deselect
            }
            GameDriver.runFastUntil("the villager at the pile", new GameDriver.Check() {
                public boolean ok() {
                    return Math.abs(s[unit] - 17) <= 1 && Math.abs(s[unit + 101] - 12) <= 1;
                }
            }, 600);
        }
        GameDriver.runFastUntil("two loads carried to the store", new GameDriver.Check() {
            public boolean ok() {
                if (game.stats[0][2] > stock) {
                    stock = game.stats[0][2];
                    if (s[unit + 101] <= 10 && s[unit] >= 15 && s[unit] <= 19) {
                        trips++;
                    }
                }
                return trips >= 2;
            }
        }, 800);
        assertTrue("the pile fell", s[pile + 9883] < amount);
        assertTrue(GameDriver.uncaught.isEmpty());
    }
}
