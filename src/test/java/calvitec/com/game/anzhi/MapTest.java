package calvitec.com.game.anzhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.gfx.ListMenu;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A new game and the map (screen 15), on the host's Device (run under Xvfb). */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    // Taps through the opening script (on the first choice's place, which also advances its lines).
    private static void endScript(Device device) {
        for (int i = 0; i < 300 && GameApp.screen.scene.scripts.isRunning(); i++) {
            device.tap(317, 390);
            device.frames(10);
        }
        assertFalse(GameApp.screen.scene.scripts.isRunning());
    }

    @After
    public void restoreFrameTime() {
        GameApp.frameMillis = 40;
    }

    @Test
    public void theNameTypedIsTheOneOverTheHeroOnTheMap() {
        Device device = Device.start(GTS.class);
        GameApp.frameMillis = 0;
        device.frames(1);
        // Clear, then the grid's first two cells (at 20,100, 56 points a cell), then OK.
        device.tap(670, 330);
        device.tap(48, 128);
        device.tap(104, 128);
        device.tap(670, 420);
        device.frames(1);
        BattleController scene = GameApp.screen.scene;
        assertEquals(15, GameData.screenId);
        assertEquals(64, scene.currentMap);
        // drawStage labels each unit with generalNames[stats[4]].
        assertEquals(NameEntry.charTable[0] + NameEntry.charTable[1], GameData.generalNames[scene.playerUnit.stats[4]]);
    }

    @Test
    public void holdingTheRightArrowWalksThePlayerToAnotherCell() {
        Device device = NewGame.start();
        endScript(device);
        int[] at = GameApp.screen.scene.playerUnit.stats;
        int col = at[1];
        int row = at[2];
        device.hold(170, 370, 20);
        device.frames(2);
        assertTrue(at[1] > col);
        assertEquals(row, at[2]);
        assertEquals(at[0], GameApp.screen.scene.occupancy[row][at[1]]);
        // The hero's data passes processTurn's check on the stat points.
        assertEquals(0, GameData.eventState.flags[2]);
    }

    @Test
    public void daysPassAndTheMonthsSettlementChangesTheCities() {
        Device device = NewGame.start();
        endScript(device);
        BattleController scene = GameApp.screen.scene;
        // City 2's soldiers to recruit are all taken.
        int[] city = GameData.cityTable[2];
        city[28] = 0;
        int military = city[7];
        for (int i = 0; i < 3000 && Calendar.month == 2; i++) {
            if (scene.scripts.isRunning()) {
                device.tap(317, 390);
            }
            device.frames(10);
        }
        assertEquals(3, Calendar.month);
        // The month refills them: twice the city's military; and the shops are stocked.
        assertEquals(2 * military, city[28]);
        assertTrue(scene.specialStock.count > 0);
        // The month's script (trigger 3) brings the travelling merchant back to the village, where he stays.
        NewGame.tapUntil(device, () -> !scene.scripts.isRunning());
        device.frames(100);
        Actor merchant = scene.units[17];
        assertEquals(64, merchant.stats[3]);
        assertEquals(16, merchant.stats[1]);
        assertEquals(2, merchant.stats[2]);
    }

    @Test
    public void backKeyScreens() {
        Device device = NewGame.start();
        // Not while a script runs.
        device.back();
        assertEquals(15, GameData.screenId);
        endScript(device);
        device.back();
        assertEquals(71, GameData.screenId);
        ListMenu menu = GameApp.screen.exitMenu;
        int x = menu.x + menu.width / 2;
        device.tap(x, menu.y + menu.itemHeight / 2);
        assertEquals(15, GameData.screenId);
        device.back();
        device.tap(x, menu.y + menu.itemHeight * 3 / 2);
        device.frames(1);
        assertTrue(device.activity.isFinishing());
        GameApp.screen.setScreen((short) 2);
        device.back();
        assertEquals(13, GameData.screenId);
    }

    @Test
    public void theHeaderShowsTheTasksTaken() {
        Device device = NewGame.start();
        BattleController scene = NewGame.onMap(device);
        scene.taskTable.table[6][3] = 0;
        scene.taskTable.table[7][3] = 0;
        scene.taskTable.table[9][3] = 0;
        // A stranger (talk mode 1) offers the collecting task (slot 8).
        scene.placeUnit(scene.units[2], 64, 5, 10);
        NewGame.actOn(device, 2);
        for (int i = 0; i < 100 && scene.registeredCount == 0; i++) {
            NewGame.choose(device, 2);
        }
        NewGame.choose(device, 4);
        device.tap(20, 10);
        assertEquals(24, GameData.screenId);
        assertEquals(GameData.taskNames[8], scene.getTaskNames()[0]);
        device.frames(1);
        device.tap(427, 240);
        assertEquals(15, GameData.screenId);
    }

    @Test
    public void leavingACityLeavesTheHeroBesideItsGate() {
        Device device = NewGame.start();
        BattleController scene = NewGame.onMap(device);
        // On the world map, east of city 48's gate (27, 18).
        scene.travelTo(0, 1, 28, 18);
        device.frames(1);
        device.hold(50, 370, 8);
        assertEquals(32, GameData.screenId);
        assertEquals(48, scene.visitedCity);
        NewGame.choose(device, 1);
        assertEquals(15, GameData.screenId);
        device.frames(20);
        assertEquals(15, GameData.screenId);
        assertEquals(28, scene.playerUnit.stats[1]);
        assertEquals(18, scene.playerUnit.stats[2]);
        // Enter takes him to the city's own map.
        device.hold(50, 370, 4);
        NewGame.choose(device, 0);
        device.frames(1);
        assertEquals(48, scene.currentMap);
    }
}
