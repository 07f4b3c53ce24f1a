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
        for (int i = 0; i < 300 && GameApp.screen.scene.battle.isRunning(); i++) {
            device.tap(317, 390);
            device.frames(10);
        }
        assertFalse(GameApp.screen.scene.battle.isRunning());
    }

    @After
    public void restoreFrameTime() {
        GameApp.frameMillis = 40;
    }

    @Test
    public void newGameReachesTheMapWithTheHerosName() {
        Device device = Device.start(GTS.class);
        GameApp.frameMillis = 0;
        device.frames(1);
        String name = GameApp.screen.nameEntry.text;
        device.tap(670, 420);
        device.frames(1);
        BattleController scene = GameApp.screen.scene;
        assertEquals(15, GameData.screenId);
        assertEquals(64, scene.activeTeam);
        assertEquals(19, scene.playerUnit.stats[4]);
        assertEquals(name, GameData.generalNames[scene.playerUnit.stats[4]]);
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
        // City 2's soldiers to recruit are all taken.
        int[] city = GameData.cityTable[2];
        city[28] = 0;
        int military = city[7];
        for (int i = 0; i < 3000 && Calendar.month == 2; i++) {
            if (GameApp.screen.scene.battle.isRunning()) {
                device.tap(317, 390);
            }
            device.frames(10);
        }
        assertEquals(3, Calendar.month);
        // The month refills them: twice the city's military.
        assertEquals(2 * military, city[28]);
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
}
