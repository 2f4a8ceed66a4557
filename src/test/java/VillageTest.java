import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 9, the village half, on the first level. Villagers sent to the level's piles of every kind
 * gather and carry each load into its stock. Then the level afresh, nobody ordered: left alone,
 * with the houses in view, the villagers' needs drain once they start (addressTable, 600 ticks), a
 * hungry one eats in its house and comes out fed, two of them pair off and walk into a house as a
 * couple (seekNeeds: tryFormPair, actions 109..111), and a tired one rests in the farm (type 4, a
 * saved job of category 9) until its energy has risen, then steps out idle again. With the view
 * away from the village a house brings forth a child, born inside and linked into it
 * (spawnFromHome), and the child grows older; side 1 puts up the farm and the house it plans
 * (manageSpawnPoints), their sites built by its people. Until tick 6000 (no wave comes before
 * 10000) nobody dies, the people's energy stays up (rest keeps up with the idle drain) and no adult's
 * health is below two thirds of its own maximum (+6767, the point where the game shows its bar);
 * until tick 9500 side 1's people eat before their food runs out (its villagers with no post are
 * armed at its store, not held idle) and none of them dies.
 * The tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VillageTest {

    static GameCanvas game;
    static final int[] minFood = new int[51], restFrom = new int[51];
    static final boolean[] hungryIn = new boolean[51], known = new boolean[51];
    static boolean paired, rested, fed, linked, halfBorn, died, starvedOne, diedOne;
    static final boolean[] knownOne = new boolean[101];

    /** The type of building b (1..60), or -1. */
    static int type(int b) {
        return b >= 1 && b <= 60 && game.stateBuffer[b + 8505] > 0 ? game.stateBuffer[b + 8749] : -1;
    }

    /** Follows every side-0 villager: couples, rest, hunger inside a house or store, newborns; and side 1's hunger. */
    static void watch() {
        byte[] s = game.stateBuffer;
        for (int u = 51; u <= 100; u++) {
            diedOne |= knownOne[u] && s[u + 1919] <= 0;
            knownOne[u] = s[u + 1919] > 0;
            starvedOne |= knownOne[u] && s[u + 1414] >= 12 && (s[u + 2121] <= 0 || (s[u + 7979] & 4) != 0);
        }
        for (int u = 1; u <= 50; u++) {
            if (s[u + 1919] <= 0) {
                died |= known[u];
                continue;
            }
            int b = s[u + 4444];
            boolean inside = game.tileMap[s[u + 101]][s[u]] != u;
            if (!known[u]) {                           // a newborn: in its house as a member
                known[u] = true;
                halfBorn |= s[u + 2828] == 17 && b == u;
                linked |= inside && s[u + 2828] == 59 && type(b) == 2 && s[b + 8993] == u;
            }
            if (s[u + 1414] < 12) {
                continue;
            }
            if (minFood[u] == 0 || s[u + 2121] < minFood[u]) {
                minFood[u] = s[u + 2121];
            }
            paired |= inside && s[u + 2828] == 111 && type(b) == 2;
            if (inside && type(b) == 4 && game.byteTable[game.dataOffsets[41] + s[u + 6464]] == 9) {
                restFrom[u] = restFrom[u] == 0 ? s[u + 2020] : restFrom[u];
            } else if (!inside && restFrom[u] > 0) {   // out again: rested, and idle (69) as before
                rested |= s[u + 2020] > restFrom[u] && s[u + 6464] == 69;
                restFrom[u] = 0;
            }
            if (inside && (type(b) == 2 || type(b) == 6) && s[u + 2121] <= 20) {
                hungryIn[u] = true;
            } else if (!inside && hungryIn[u]) {      // out again: fed inside
                fed |= s[u + 2121] > 50;
                hungryIn[u] = false;
            }
        }
    }

    /** Side 1's standing buildings of the type. */
    static int sideOne(int type) {
        int n = 0;
        for (int b = 31; b <= 60; b++) {
            if (type(b) == type) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void theVillageLivesByItself() throws Exception {
        if (game == null) {
            game = GameDriver.playFirstLevel();
        } else {                                       // the first level afresh, nobody ordered
            GameDriver.quitToMainMenu();
            GameDriver.step(-6);                       // new game, then continue (nothing saved)
            GameDriver.waitForScreen(3);
            GameDriver.step(-6);
            GameDriver.toMap();
        }
        final int child = game.tileMap[11][7];         // the level's one child
        assertTrue(child >= 1 && child <= 50 && game.stateBuffer[child + 1414] < 12);
        final int age = game.stateBuffer[child + 1414], houses = sideOne(2);
        assertEquals(0, sideOne(4));
        final int[] hungry = new int[1];
        GameDriver.runFastUntil("a villager with a home", new GameDriver.Check() {
            public boolean ok() {
                for (int u = 1; u <= 50 && hungry[0] == 0; u++) {
                    if (game.stateBuffer[u + 1414] >= 12 && type(game.stateBuffer[u + 3434]) == 2) {
                        hungry[0] = u;
                    }
                }
                return hungry[0] > 0;
            }
        }, 100);
        game.stateBuffer[hungry[0] + 2121] = 20;       // it has not eaten: it goes home (seekNeeds)
        for (int u = 1; u <= 50; u++) {                // another has worked hard: it goes to rest
            if (u != hungry[0] && game.stateBuffer[u + 1919] > 0 && game.stateBuffer[u + 1414] >= 12) {
                game.stateBuffer[u + 2020] = 20;
                break;
            }
        }
        int food = 0;
        for (int u = 1; u <= 50; u++) {
            known[u] = game.stateBuffer[u + 1919] > 0;
            if (known[u] && game.stateBuffer[u + 1414] >= 12) {
                food += game.stateBuffer[u + 2121];
            }
        }
        GameDriver.runFastUntil("a villager fed, a couple in a house, one rested and side 1's farm and house", new GameDriver.Check() {
            public boolean ok() {
                watch();
                return fed && paired && rested && sideOne(4) > 0 && sideOne(2) > houses;
            }
        }, 4000);
        GameDriver.cursorTo(20, 20);                   // the houses out of view
        GameDriver.runFastUntil("a newborn and an older child", new GameDriver.Check() {
            public boolean ok() {
                watch();
                return linked && game.stateBuffer[child + 1414] > age;
            }
        }, 3000);
        GameDriver.runFastUntil("tick 6000", new GameDriver.Check() {  // left alone, it keeps its people
            public boolean ok() {
                watch();
                return game.focusPosition >= 6000;
            }
        }, 6000);
        int adults = 0, energy = 0, hurt = 0;
        for (int u = 1; u <= 50; u++) {
            if (game.stateBuffer[u + 1919] > 0 && game.stateBuffer[u + 1414] >= 12) {
                adults++;
                energy += game.stateBuffer[u + 2020];
                if (game.stateBuffer[u + 6767] / 3 * 2 > game.stateBuffer[u + 1919]) {
                    hurt++;                            // below two thirds of its own maximum: its bar shows
                }
            }
        }
        assertTrue("nobody died", !died);
        assertTrue("energy stays up", energy >= 40 * adults);
        assertEquals("adults below two thirds of their health", 0, hurt);
        int least = 0;
        for (int u = 1; u <= 50; u++) {
            least += minFood[u];
        }
        assertTrue("food drained", least < food);
        assertTrue("no newborn left half set up", !halfBorn);
        GameDriver.runFastUntil("tick 9500", new GameDriver.Check() {  // side 1 keeps its people too
            public boolean ok() {
                watch();
                return game.focusPosition >= 9500;
            }
        }, 3500);
        assertTrue("side 1's people eat before their food runs out", !starvedOne);
        assertTrue("side 1 loses nobody", !diedOne);
        assertTrue(GameDriver.uncaught.isEmpty());
    }

    /** Selects unit where it stands and sends it to x, y. */
    static void send(int unit, int x, int y) throws InterruptedException {
        GameDriver.select(unit);
        GameDriver.cursorTo(x, y);
        GameDriver.tap(-5);
        if (game.controlMode != 0) {
            GameDriver.tap(-7);                        // deselect
        }
    }

    /** Sends unit to the level's first pile of kind k until a load of it is in stock k - 1. */
    static void carry(final int unit, final int k) throws InterruptedException {
        final byte[] s = game.stateBuffer;
        int p = 0;
        while (s[p + 9833] != k) {
            p++;
        }
        final int pile = p, amount = s[pile + 9883], stock = game.stats[0][k - 1];
        for (int i = 0; i < 2 && s[pile + 9883] == amount; i++) {  // into fog an order is a plain move
            send(unit, s[pile + 9733], s[pile + 9783]);
            GameDriver.runFastUntil("the villager at the pile of kind " + k, new GameDriver.Check() {
                public boolean ok() {
                    return Math.abs(s[unit] - s[pile + 9733]) <= 1 && Math.abs(s[unit + 101] - s[pile + 9783]) <= 1
                            || s[pile + 9883] < amount;
                }
            }, 600);
        }
        GameDriver.runFastUntil("a load of kind " + k + " in its stock", new GameDriver.Check() {
            public boolean ok() {
                return game.stats[0][k - 1] > stock && s[pile + 9883] < amount;
            }
        }, 800);
    }

    /** Waits for an adult on the map other than skip, of role 2 (fishing) or of another role. */
    static int adult(final boolean fisher, final int skip) throws InterruptedException {
        final int[] found = new int[1];
        GameDriver.runFastUntil("an adult on the map", new GameDriver.Check() {
            public boolean ok() {
                byte[] s = game.stateBuffer;
                for (int u = 1; u <= 50 && found[0] == 0; u++) {
                    if (u != skip && s[u + 1919] > 0 && s[u + 1414] >= 12 && game.tileMap[s[u + 101]][s[u]] == u
                            && (s[u + 6565] == 2) == fisher) {
                        found[0] = u;
                    }
                }
                return found[0] > 0;
            }
        }, 1500);
        return found[0];
    }

    @Test
    public void pilesOfEveryKindAreCarriedIntoTheirStock() throws Exception {
        game = GameDriver.playFirstLevel();
        int unit = adult(false, 0);
        carry(unit, 3);                                // kind 3 at 17,12, then kind 4 at 20,16 and
        carry(unit, 4);                                // kind 1 at 18,4; kind 2 at 2,18 south of the
        carry(unit, 1);                                // village; kind 5 at 23,12, which only role 2
        carry(adult(false, unit), 2);                  // works (cellActionOverride)
        carry(adult(true, 0), 5);
        assertTrue(GameDriver.uncaught.isEmpty());
    }
}
