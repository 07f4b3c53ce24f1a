package calvitec.com.game.anzhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Shops, the bag, recruiting and tasks (issue 9), reached from handleAction on the map (run under Xvfb). */
@RunWith(RobolectricTestRunner.class)
public class TownTest {

    Device device;
    BattleController scene;

    /** A new game on the map, its opening script ended. */
    private void newGame() {
        device = NewGame.start();
        scene = GameApp.screen.scene;
        scene.battle.markDone(2);
        scene.addGold(1000 - scene.getGold());
    }

    @After
    public void restore() {
        GameApp.frameMillis = 40;
    }

    /** Puts a unit (the first general but the hero) of the given kind and subtype in front of the hero and acts on it. */
    private int actOn(int kind, int subtype) {
        int k = 1;
        while (scene.units[k].xs == null || scene.units[k] == scene.playerUnit) {
            k++;
        }
        Actor u = scene.units[k];
        u.stats[16] = kind;
        u.stats[4] = subtype;
        // A general of another faction: talk mode 1.
        u.xs[0] = 0;
        u.xs[2] = scene.playerUnit.xs[2] + 1;
        // Facing right (direction 3), the unit in the next cell.
        scene.playerUnit.stats[5] = 3;
        scene.occupancy[scene.playerUnit.stats[2]][scene.playerUnit.stats[1] + 1] = k;
        GameData.screenId = 15;
        scene.handleAction();
        device.frames(1);
        return k;
    }

    @Test
    public void buyingPaysTheDiscountedPriceAndAFullBagRefuses() {
        newGame();
        scene.restockShops();
        // Trade tier 3 (130 points) takes 24 off every price.
        scene.playerUnit.offsets[4] = 130;
        actOn(1, 14);
        assertEquals(22, GameData.screenId);
        assertEquals(76, scene.shop.discount);
        Spawner stock = scene.shop.slots[0];
        int id = stock.getType(0);
        int price = stock.getTimer(0) * scene.shop.discount / 100;
        int held = scene.camera.countKind(id);
        device.tap(200, 135);
        assertEquals(1000 - price, scene.getGold());
        assertEquals(held + 1, scene.camera.countKind(id));

        // Stacking rows count up to 999; a full bag takes no new row and the shop sells nothing.
        scene.camera.summon(20, 998);
        scene.camera.summon(20, 5);
        assertEquals(999, scene.camera.countKind(20));
        while (!scene.camera.isFull()) {
            scene.camera.addRow(30);
        }
        assertEquals(-1, scene.camera.summon(24, 1));
        id = stock.getType(0);
        held = scene.camera.countKind(id);
        device.tap(200, 135);
        assertEquals(1000 - price, scene.getGold());
        assertEquals(held, scene.camera.countKind(id));
    }

    @Test
    public void sellingPaysAQuarter() {
        newGame();
        actOn(1, 15);
        assertEquals(22, GameData.screenId);
        int id = scene.camera.getType(0);
        int count = scene.camera.countKind(id);
        device.tap(650, 135);
        assertEquals(1000 + GameData.recordTable[id][5] / 4, scene.getGold());
        assertEquals(count - 1, scene.camera.countKind(id));
    }

    @Test
    public void equippingFromTheBagRaisesAttack() {
        newGame();
        Actor hero = scene.playerUnit;
        int attack = hero.xs[46];
        int row = scene.camera.findRow(0, 49);
        device.back();
        device.frames(1);
        device.tap(427, GameApp.screen.exitMenu.y + 125);
        device.frames(1);
        assertEquals(23, GameData.screenId);
        device.tap(650, 135 + row * 50);
        assertEquals(49, hero.spawner.table[10][0]);
        assertEquals(0, scene.camera.countKind(49));
        assertTrue(hero.xs[46] > attack);
    }

    @Test
    public void recruitingAddsTheChosenCount() {
        newGame();
        int city = scene.activeTeam;
        GameData.cityTable[city][2] = scene.playerUnit.xs[2];
        int left = GameData.cityTable[city][28];
        actOn(1, 20);
        assertEquals(25, GameData.screenId);
        for (int i = 0; i < 3; i++) {
            device.tap(760, 240);
        }
        device.tap(427, 395);
        assertEquals(15, GameData.screenId);
        assertEquals(1, scene.pendingCount);
        assertEquals(GameData.cityTable[city][23], scene.queuedIds[0]);
        assertEquals(3, scene.peaceQueue[0]);
        assertEquals(left - 3, GameData.cityTable[city][28]);
    }

    @Test
    public void aFinishedTaskPaysItsReward() {
        newGame();
        // Only the collecting task (slot 8) is on offer.
        for (int t : new int[]{6, 7, 9}) {
            scene.scoreboard.table[t][3] = 0;
        }
        actOn(3, 5);
        assertEquals(30, GameData.screenId);
        assertEquals(1, scene.talkMode);
        for (int i = 0; i < 100 && scene.lastEventId == 0; i++) {
            device.tap(427, 240);
        }
        assertEquals(8, scene.pendingQueue[0]);
        int item = scene.scoreboard.table[8][6];
        scene.camera.summon(item, scene.scoreboard.table[8][7]);
        device.tap(427, 340);
        device.frames(1);
        assertEquals(3, scene.scoreboard.table[8][3]);
        actOn(3, 5);
        device.tap(427, 240);
        assertEquals(1100, scene.getGold());
        assertEquals(0, scene.camera.countKind(item));
        assertEquals(0, scene.lastEventId);
    }
}
