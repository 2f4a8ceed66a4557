import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 8 on the first level, through the action lists of the left soft key and of a tapped building:
 * the training ground's counts, trained by a villager sent into it, who comes out a trained
 * fighter; that villager armed at the store; the attack flag set, taken up by that fighter and taken
 * back; a house site placed and built by the villagers, each drawn over its own footprint; the hall
 * upgraded by the villagers at its cost and a damaged building repaired; the farm demolished; the
 * defence flag set, plain villagers armed at the store under it, and taken back. Sites, upgrades and
 * repairs recruit the idle villagers at hand, with no order first; a site or an upgrade begun short
 * of goods waits for them, and goes on once they are there. The tests run in name order, each
 * where the previous one left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuildingsTest {

    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static GameCanvas game;

    @BeforeClass
    public static void startTheFirstLevel() throws Exception {
        game = GameDriver.playFirstLevel();
    }

    /** The list of the building under the cursor, or of the left soft key: runs the entry with code. */
    static void choose(int code) throws InterruptedException {
        int row = 0;
        while (game.actionCodes[row] != code) {
            row++;
            assertTrue("code " + code + " listed", row < game.actionCodeCount);
        }
        while (game.cursorIndex != row) {
            GameDriver.tap(game.cursorIndex < row ? RIGHT : LEFT);
        }
        GameDriver.tap(FIRE);
    }

    static void tapBuilding(int x, int y, int building) throws InterruptedException {
        GameDriver.cursorTo(x, y);
        GameDriver.tap(FIRE);
        assertEquals(building, game.selectedUnit);
        assertEquals(2, game.controlMode);
    }

    static void back() throws InterruptedException {
        while (game.controlMode != 0) {
            GameDriver.tap(RIGHT_SOFT);
            GameDriver.nextFrame();
        }
    }

    /** The colour at the middle of map cell (x, y) on the map layer. */
    static String cell(int x, int y) {
        return GameDriver.pixel((x - game.scrollX) * 22 + 22, (y - game.scrollY) * 16 + 16);
    }

    static boolean idle(int u) {
        return game.stateBuffer[u + 2828] == 69 && game.tileMap[game.stateBuffer[u + 101]][game.stateBuffer[u]] == u;
    }

    /** Puts the cursor on unit u once it stands idle on its cell. */
    static void cursorOnto(final int u) throws InterruptedException {
        GameDriver.runFastUntil("unit " + u + " idle", new GameDriver.Check() {
            public boolean ok() {
                return idle(u);
            }
        }, 500);
        for (int i = 0; i < 5 && game.tileMap[game.scrollY + game.cursorRow][game.scrollX + game.cursorCol] != u; i++) {
            GameDriver.cursorTo(game.stateBuffer[u], game.stateBuffer[u + 101]);   // it may have stepped on
        }
    }

    /**
     * The plain villagers recruited for the work on hall b (saved job 77) come out and take up life
     * again, their job dropped.
     */
    static void recruitsComeOut(final int b) throws InterruptedException {
        final byte[] s = game.stateBuffer;
        final boolean[] recruit = new boolean[51];
        int n = 0;
        for (int u = 1; u <= 50; u++) {
            recruit[u] = s[u + 6464] == 77 && s[u + 6262] == s[b + 8383] && s[u + 6363] == s[b + 8444]
                    && s[u + 6565] == 9;               // a plain villager, who may enter the hall
            n += recruit[u] ? 1 : 0;
        }
        assertTrue(n > 0);
        GameDriver.runFastUntil("the recruits of building " + b + " out and idle", new GameDriver.Check() {
            public boolean ok() {
                for (int u = 1; u <= 50; u++) {
                    if (recruit[u] && s[u + 1919] > 0 && (s[u + 6464] == 77 || game.tileMap[s[u + 101]][s[u]] != u)) {
                        return false;
                    }
                }
                return true;
            }
        }, 600);
    }

    static int buildingOfType(int type) {
        for (int b = 1; b <= 30; b++) {
            if (game.stateBuffer[b + 8505] > 0 && game.stateBuffer[b + 8749] == type) {
                return b;
            }
        }
        return 0;
    }

    @Test
    public void a0_trainingGroundTrainsWhatItCounts() throws Exception {
        tapBuilding(3, 6, 3);
        assertEquals(0, game.actionCodes[0]);
        assertEquals(1, game.actionCodes[1]);
        GameDriver.taps(UP, UP, UP);
        GameDriver.tap(RIGHT);
        GameDriver.tap(UP);
        assertEquals(3, game.slotTable[0][game.chestKind][0]);
        assertEquals(1, game.slotTable[0][game.chestKind][1]);
        assertEquals(3, game.slotTable[0][game.chestKind][11]);
        GameDriver.tap(DOWN);
        assertEquals(0, game.slotTable[0][game.chestKind][1]);
        back();

        final int row = game.chestKind, spears = game.stats[0][5];
        int unit = 1;
        while (game.stateBuffer[unit + 1414] < 12 || game.stateBuffer[unit + 6565] != 9 || !idle(unit)) {
            unit++;                                    // a villager
        }
        cursorOnto(unit);
        GameDriver.tap(FIRE);
        assertEquals(unit, game.activeSlot);
        GameDriver.cursorTo(3, 6);
        GameDriver.tap(FIRE);                          // sent into the training ground: its head
        back();
        GameDriver.runFastUntil("a spear trained", new GameDriver.Check() {
            public boolean ok() {
                return game.slotTable[0][row][0] < 3;
            }
        }, 1000);
        assertEquals(unit, game.stateBuffer[3 + 8810]);
        assertEquals(spears + 3 - game.slotTable[0][row][0], game.stats[0][5]);
        assertTrue(game.stateBuffer[unit + 1717] > 4);   // a trained fighter
        assertTrue(GameDriver.uncaught.isEmpty());
    }

    @Test
    public void a1_villagerSentToTheStoreComesOutArmed() throws Exception {
        GameDriver.runToTick(320);                     // past the scene of tick 300 (T299)
        int spears = game.stats[0][5];
        final int unit = game.stateBuffer[3 + 8810];   // the one trained
        tapBuilding(16, 8, 5);
        choose(0);                                     // a spear, for the villager picked next
        cursorOnto(unit);
        GameDriver.tap(FIRE);                          // sent to the store (44: code 0)
        back();
        GameDriver.runFastUntil("the villager armed", new GameDriver.Check() {
            public boolean ok() {
                return game.stateBuffer[unit + 6565] != 9;
            }
        }, 1000);
        assertEquals(0, game.stateBuffer[unit + 6565]);
        assertEquals(spears - 1, game.stats[0][5]);
        assertTrue(GameDriver.uncaught.isEmpty());
    }

    @Test
    public void a2_attackFlagIsTakenUpByATrainedFighter() throws Exception {
        GameDriver.tap(LEFT_SOFT);
        choose(11);                                    // the attack flag
        assertEquals(100, game.commandCode);
        GameDriver.cursorTo(8, 13);
        GameDriver.tap(FIRE);
        assertTrue(game.attackFlagPlaced);
        assertEquals(8, game.flagCell[0]);
        assertEquals(13, game.flagCell[1]);
        back();
        GameDriver.runFastUntil("a fighter at the attack flag", new GameDriver.Check() {
            public boolean ok() {
                int u = game.tileMap[13][8];
                return u >= 1 && u <= 50 && (game.stateBuffer[u + 7979] & 64) != 0;
            }
        }, 500);
        GameDriver.tap(LEFT_SOFT);
        choose(14);                                    // take it back
        assertTrue(!game.attackFlagPlaced);
        back();
        assertTrue(GameDriver.uncaught.isEmpty());
    }

    @Test
    public void a_siteThatDoesNotFitIsRefusedAndAPlacedSiteIsBuiltIntoAHouse() throws Exception {
        int buildings = game.stats[0][14], stock2 = game.stats[0][2], stock3 = game.stats[0][3];
        GameDriver.tap(LEFT_SOFT);
        choose(10);                                    // build
        choose(2);                                     // a house
        assertEquals(3, game.controlMode);
        assertEquals(14, game.commandCode);            // its site
        GameDriver.cursorTo(8, 7);
        GameDriver.tap(FIRE);                          // over the farm: it does not fit
        assertEquals(0, buildingOfType(14));
        assertEquals(buildings, game.stats[0][14]);
        assertEquals(3, game.controlMode);
        GameDriver.cursorTo(13, 9);
        final String beside = cell(14, 9);             // right of the house's 2x2 footprint
        GameDriver.tap(FIRE);
        GameDriver.waitFor("the site drawn", new GameDriver.Check() {
            public boolean ok() {
                return !beside.equals(cell(13, 9));
            }
        }, 3000);
        assertEquals(beside, cell(14, 9));
        final int site = buildingOfType(14);
        assertTrue(site > 0);
        assertEquals(12, game.stateBuffer[site + 8383]);
        assertEquals(8, game.stateBuffer[site + 8444]);
        assertEquals(-site, game.tileMap[9][13]);
        assertEquals(buildings + 1, game.stats[0][14]);
        back();
        GameDriver.runFastUntil("the house", new GameDriver.Check() {
            public boolean ok() {
                return game.stateBuffer[site + 8749] == 2;
            }
        }, 1000);
        assertEquals(50, game.stateBuffer[site + 8505]);
        int listed2 = game.byteTable[game.dataOffsets[138] + 10 * 26 + 14];   // the cost the build list
        int listed3 = game.byteTable[game.dataOffsets[138] + 11 * 26 + 14];   // shows for the site ...
        assertTrue(listed2 > 0 && listed3 > 0);
        assertEquals(stock2 - listed2, game.stats[0][2]);   // ... paid by its first builder
        assertEquals(stock3 - listed3, game.stats[0][3]);
        GameDriver.nextFrame();
        assertEquals(beside, cell(14, 9));             // nothing of the site stays beside the house
        stock2 = game.stats[0][2];
        stock3 = game.stats[0][3];
        game.stats[0][2] = game.stats[0][3] = 0;       // the next site, begun short of goods, waits
        GameDriver.tap(LEFT_SOFT);
        choose(10);
        choose(2);
        GameDriver.cursorTo(13, 12);
        GameDriver.tap(FIRE);
        final int next = buildingOfType(14);
        assertTrue(next > 0);
        back();
        GameDriver.runToTick(game.focusPosition + 400);
        assertEquals(14, game.stateBuffer[next + 8749]);
        game.stats[0][2] = (short) stock2;              // the goods come: the same villagers build it
        game.stats[0][3] = (short) stock3;
        GameDriver.runFastUntil("the second house", new GameDriver.Check() {
            public boolean ok() {
                return game.stateBuffer[next + 8749] == 2;
            }
        }, 1500);
        assertEquals(stock2 - listed2, game.stats[0][2]);
        assertEquals(stock3 - listed3, game.stats[0][3]);
        assertTrue(GameDriver.uncaught.isEmpty());
    }

    @Test
    public void b_hallIsUpgradedByItsVillagers() throws Exception {
        GameDriver.runToTick(320);                     // the hall may go up a level after tick 100
        int stock2 = game.stats[0][2], stock3 = game.stats[0][3], stock4 = game.stats[0][4];
        int hp = game.stateBuffer[1 + 8505];
        assertTrue(stock2 < 20);                       // the sites took the goods: the upgrade waits
        tapBuilding(4, 3, 1);
        choose(16);                                    // upgrade
        assertEquals(1, game.stateBuffer[1 + 8627]);
        assertEquals(120, game.stateBuffer[1 + 8566]);
        back();
        GameDriver.runToTick(game.focusPosition + 400);
        assertEquals(1, game.stateBuffer[1 + 9115]);
        assertEquals(hp, game.stateBuffer[1 + 8505]);  // nobody works on it before it is paid
        assertEquals(stock2, game.stats[0][2]);
        stock2 = game.stats[0][2] += 30;               // goods carried in
        stock3 = game.stats[0][3] += 20;
        GameDriver.runFastUntil("the upgraded hall", new GameDriver.Check() {
            public boolean ok() {
                return game.stateBuffer[1 + 8627] == 0;
            }
        }, 1000);
        assertEquals(2, game.stateBuffer[1 + 9115]);
        assertEquals(120, game.stateBuffer[1 + 8505]);
        assertEquals(stock2 - 20, game.stats[0][2]);   // the hall's upgrade cost, T138 rows 13..15
        assertEquals(stock3 - 15, game.stats[0][3]);
        assertEquals(stock4, game.stats[0][4]);
        recruitsComeOut(1);
        assertTrue(GameDriver.uncaught.isEmpty());
    }

    @Test
    public void c_damagedBuildingIsRepairedAtACost() throws Exception {
        game.stateBuffer[1 + 8505] = 60;               // the hall, hit by raiders
        int stone = game.stats[0][2];
        tapBuilding(4, 3, 1);
        choose(26);                                    // repair
        assertEquals(2, game.stateBuffer[1 + 8627]);
        back();
        GameDriver.runFastUntil("the repaired hall", new GameDriver.Check() {
            public boolean ok() {
                return game.stateBuffer[1 + 8627] == 0;
            }
        }, 1500);
        assertTrue(game.stateBuffer[1 + 8505] >= 120); // every worker adds its point in the last tick
        assertTrue(game.stats[0][2] < stone);
        recruitsComeOut(1);
        assertTrue(GameDriver.uncaught.isEmpty());
    }

    @Test
    public void e_farmIsDemolishedAfterTheQuestion() throws Exception {
        tapBuilding(7, 6, 4);
        choose(17);                                    // demolish: asks first
        assertEquals(4, game.controlMode);
        assertTrue(game.stateBuffer[4 + 8505] > 0);
        GameDriver.tap(FIRE);                          // yes
        GameDriver.nextFrame();
        assertTrue(game.stateBuffer[4 + 8505] <= 0 || game.stateBuffer[4 + 8627] == 3);
        back();
        assertTrue(GameDriver.uncaught.isEmpty());
    }

    @Test
    public void f_defenceFlagArmsPlainVillagersAtTheStore() throws Exception {
        final byte[] s = game.stateBuffer;
        final boolean[] plain = new boolean[51];
        for (int u = 1; u <= 50; u++) {
            plain[u] = s[u + 1919] > 0 && s[u + 1414] >= 12 && s[u + 6565] == 9;
        }
        GameDriver.tap(LEFT_SOFT);
        choose(12);                                    // the defence flag
        GameDriver.cursorTo(6, 9);
        GameDriver.tap(FIRE);
        assertTrue(game.defenceFlagPlaced);
        assertEquals(6, game.flagCell[0]);
        assertEquals(9, game.flagCell[1]);
        back();
        GameDriver.runFastUntil("a plain villager armed at the store", new GameDriver.Check() {
            public boolean ok() {
                for (int u = 1; u <= 50; u++) {
                    if (plain[u] && s[u + 6565] != 9) {
                        return true;
                    }
                }
                return false;
            }
        }, 600);
        GameDriver.tap(LEFT_SOFT);
        choose(15);
        assertTrue(!game.defenceFlagPlaced);
        back();
        GameDriver.runFastUntil("nobody held by the flag", new GameDriver.Check() {
            public boolean ok() {
                for (int u = 1; u <= 50; u++) {
                    if (s[u + 1919] > 0 && (s[u + 2828] == 50 || (s[u + 7979] & 64) != 0)) {
                        return false;
                    }
                }
                return true;
            }
        }, 300);
        assertTrue(GameDriver.uncaught.isEmpty());
    }
}
