import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 7 on the first level: a villager selected by a tap and sent to a cell and to work in the farm;
 * villagers selected by dragging a frame, kept as group 2 by holding key 7 and called back by a tap
 * on 7; a villager picked from the action list (left soft key) and sent off; and the paths the
 * villagers are given to cells they can't reach. The tests run in name order, each on the map where
 * the previous one left it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnitsTest {

    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, RIGHT = -4;
    static GameCanvas game;

    @BeforeClass
    public static void startTheFirstLevel() throws Exception {
        game = GameDriver.playFirstLevel();
    }

    /** The right soft key deselects; with nothing selected it would open the game menu. */
    static void deselect() throws InterruptedException {
        if (game.controlMode != 0) {
            GameDriver.tap(RIGHT_SOFT);
            GameDriver.nextFrame();
        }
        assertEquals(0, game.controlMode);
        assertEquals(28, game.currentScreen);
    }

    static void walkedTo(final int unit, final int x, final int y) throws InterruptedException {
        GameDriver.runUntil("unit " + unit + " at " + x + "," + y, new GameDriver.Check() {
            public boolean ok() {
                return game.stateBuffer[unit] == x && game.stateBuffer[unit + 101] == y;
            }
        }, 30000);
    }

    @Test
    public void a_tappedVillagerWalksToACellAndGoesToWorkInTheFarm() throws Exception {
        final int unit = game.tileMap[10][5];          // the cursor starts on this villager
        assertTrue(unit >= 1 && unit <= 50);
        GameDriver.cursorTo(5, 10);
        GameDriver.tap(FIRE);
        assertEquals(unit, game.activeSlot);
        assertEquals(1, game.controlMode);

        GameDriver.cursorTo(9, 13);
        GameDriver.tap(FIRE);                          // an empty cell: go there
        assertEquals(9, game.stateBuffer[unit + 3131]);
        assertEquals(13, game.stateBuffer[unit + 3232]);
        walkedTo(unit, 9, 13);

        GameDriver.cursorTo(7, 6);
        GameDriver.tap(FIRE);                          // the farm, building 4: work there
        assertEquals(-4, game.stateBuffer[unit + 4747]);
        GameDriver.runUntil("the villager in the farm", new GameDriver.Check() {
            public boolean ok() {
                return game.stateBuffer[unit + 4444] == 4 && game.stateBuffer[unit + 4646] >= 0;
            }
        }, 30000);
        assertTrue(game.tileMap[game.stateBuffer[unit + 101]][game.stateBuffer[unit]] != unit);  // inside
        deselect();
        assertTrue(GameDriver.uncaught.isEmpty());
    }

    @Test
    public void b_dragFrameSelectsAndKeySevenKeepsTheGroup() throws Exception {
        GameDriver.frame(2, 9, 7, 11);                 // FIRE held: a frame over the villagers
        assertEquals(4, game.activeGroup);
        assertEquals(1, game.controlMode);
        int count = game.selShown;
        assertTrue(count >= 3);
        for (int i = 0; i < count; i++) {
            int u = game.groupUnits[4][i];
            assertTrue(game.stateBuffer[u] >= 2 && game.stateBuffer[u] <= 7);
            assertTrue(game.stateBuffer[u + 101] >= 9 && game.stateBuffer[u + 101] <= 11);
        }

        GameDriver.display().keyPressed('7');          // held: the selection becomes group 2
        GameDriver.waitFor("group 2", new GameDriver.Check() {
            public boolean ok() {
                return game.activeGroup == 2;
            }
        }, 5000);
        GameDriver.display().keyReleased('7');
        GameDriver.nextFrame();
        for (int i = 0; i < count; i++) {
            assertEquals(2, game.stateBuffer[game.groupUnits[2][i] + 909]);
        }
        deselect();
        assertEquals(-1, game.activeGroup);
        GameDriver.tap('7');                           // a tap calls the group back
        GameDriver.nextFrame();
        assertEquals(2, game.activeGroup);
        assertEquals(1, game.controlMode);
        assertEquals(count, game.selShown);

        GameDriver.cursorTo(10, 14);
        GameDriver.tap(FIRE);                          // the whole group is sent there
        for (int i = 0; i < count; i++) {
            assertEquals(10, game.stateBuffer[game.groupUnits[2][i] + 3131]);
            assertEquals(14, game.stateBuffer[game.groupUnits[2][i] + 3232]);
        }
        deselect();
        assertTrue(GameDriver.uncaught.isEmpty());
    }

    @Test
    public void c_actionListPicksAVillagerToOrder() throws Exception {
        GameDriver.tap(LEFT_SOFT);                     // the action list
        assertEquals(2, game.controlMode);
        int pick = 0;
        while (game.actionCodes[pick] != 13) {
            pick++;
        }
        for (int i = 0; i < pick; i++) {
            GameDriver.tap(RIGHT);
        }
        GameDriver.tap(FIRE);                          // "pick a villager": the villagers are listed
        assertTrue(game.pickingUnit);
        int row = 1;                                   // the second villager on the map
        while (game.tileMap[game.stateBuffer[-game.actionCodes[row] + 101]][game.stateBuffer[-game.actionCodes[row]]]
                != -game.actionCodes[row]) {
            row++;
        }
        for (int i = 0; i < row; i++) {
            GameDriver.tap(RIGHT);
        }
        final int unit = -game.actionCodes[row];
        assertEquals(unit, game.activeSlot);
        GameDriver.tap(FIRE);                          // picked
        assertEquals(unit, game.defaultEffect);
        GameDriver.tap(RIGHT_SOFT);                    // back to the map with it selected
        GameDriver.nextFrame();
        assertEquals(1, game.controlMode);
        GameDriver.cursorTo(12, 12);
        GameDriver.tap(FIRE);
        assertEquals(12, game.stateBuffer[unit + 3131]);
        assertEquals(12, game.stateBuffer[unit + 3232]);
        walkedTo(unit, 12, 12);
        assertTrue(GameDriver.uncaught.isEmpty());
    }

    /**
     * A unit sent to a cell inside a building, which no path reaches, goes round the building on
     * free cells: from a villager's cell to each building cell of the first map, the planned steps
     * (BattleAi.planPathToTarget, on the overview where the world stands still) follow each other
     * cell by cell and enter no building.
     */
    @Test
    public void d_aPathToACellInsideABuildingGoesRoundIt() throws Exception {
        GameDriver.tap(51);                            // key 3: the overview
        GameDriver.waitForScreen(19);
        Method plan = BattleAi.class.getDeclaredMethod("planPathToTarget");
        plan.setAccessible(true);
        game.boardPanel.side = 0;
        for (int u = 1; u <= 50; u++) {
            final int x0 = game.stateBuffer[u], y0 = game.stateBuffer[u + 101];
            if (game.tileMap[y0][x0] != u) {
                continue;                              // only the villagers standing on the map
            }
            final int gx0 = game.stateBuffer[u + 3131], gy0 = game.stateBuffer[u + 3232];
            game.boardPanel.unitIndex = u;
            for (int gy = 0; gy < game.mapHeight; gy++) {
                for (int gx = 0; gx < game.mapWidth; gx++) {
                    if (game.tileMap[gy][gx] >= 0 || game.tileMap[gy][gx] < -100) {
                        continue;
                    }
                    game.stateBuffer[u + 3131] = (byte) gx;
                    game.stateBuffer[u + 3232] = (byte) gy;
                    plan.invoke(game.boardPanel);
                    int x = x0, y = y0;
                    for (int i = 0; i < game.stateBuffer[u + 808]; i++) {
                        int nx = game.boardPanel.unitPaths[0][u][i], ny = game.boardPanel.unitPaths[1][u][i];
                        String at = "unit " + u + " from " + x0 + "," + y0 + " to " + gx + "," + gy + " step " + i + " " + nx + "," + ny;
                        assertTrue(at, Math.abs(nx - x) <= 1 && Math.abs(ny - y) <= 1);
                        assertTrue(at, game.tileMap[ny][nx] >= 0 || game.tileMap[ny][nx] < -100 || nx == gx && ny == gy);
                        x = nx;
                        y = ny;
                    }
                }
            }
            game.stateBuffer[u + 3131] = (byte) gx0;
            game.stateBuffer[u + 3232] = (byte) gy0;
            plan.invoke(game.boardPanel);
        }
        GameDriver.tap(-6);
        GameDriver.waitForScreen(28);
        assertTrue(GameDriver.uncaught.isEmpty());
    }
}
