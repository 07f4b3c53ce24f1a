package calvitec.com.game.anzhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The village's townsfolk and people (shops, recruiting, talk), the bag and tasks, reached from handleAction on the
 * start map (run under Xvfb). */
@RunWith(RobolectricTestRunner.class)
public class TownTest {

    Device device;
    BattleController scene;

    /** A new game on the map, its opening script ended, with 1000 gold and the month's stock in the shops. */
    private void newGame() {
        device = NewGame.start();
        scene = NewGame.onMap(device);
        scene.addGold(1000 - scene.getGold());
        scene.restockShops();
    }

    @After
    public void restore() {
        GameApp.frameMillis = 40;
    }

    // Row i of the shop's stock (left) or the bag (right) on screens 22 and 23.
    private void tapStock(int i) {
        device.tap(190, 135 + i * 50);
    }

    private void tapBag(int i) {
        device.tap(680, 135 + i * 50);
    }

    private void openBag() {
        device.back();
        device.frames(1);
        device.tap(427, GameApp.screen.exitMenu.y + 125);
        device.frames(1);
        assertEquals(23, GameData.screenId);
    }

    @Test
    public void eachShopOpensWithItsStock() {
        newGame();
        int[] sellers = {14, 15, 17};
        Spawner[] stocks = {scene.armoryStock, scene.marketStock, scene.specialStock};
        for (int i = 0; i < 3; i++) {
            NewGame.actOn(device, sellers[i]);
            assertEquals(22, GameData.screenId);
            assertSame(stocks[i], scene.shop.slots[0]);
            NewGame.choose(device, 0);
            assertEquals(15, GameData.screenId);
        }
        // The peddler's script opens the third shop (exit action 1, showScene(3)).
        NewGame.actOn(device, 16);
        NewGame.tapUntil(device, () -> !scene.scripts.isRunning());
        assertEquals(22, GameData.screenId);
        assertSame(scene.bazaarStock, scene.shop.slots[0]);
    }

    @Test
    public void buyingPaysTheDiscountedPriceStacksAndAFullBagRefuses() {
        newGame();
        // Trade tier 3 (130 points) takes 24 off every price.
        scene.playerUnit.offsets[4] = 130;
        NewGame.actOn(device, 15);
        assertEquals(76, scene.shop.discount);
        // The market's second row is the bait, a stacking item: two buys make one row of two.
        assertEquals(20, scene.shop.slots[0].getType(1));
        int price = scene.shop.slots[0].getTimer(1) * 76 / 100;
        tapStock(1);
        tapStock(1);
        assertEquals(1000 - 2 * price, scene.getGold());
        assertEquals(2, scene.bag.countItem(20));
        int rows = scene.bag.count;
        tapStock(1);
        assertEquals(rows, scene.bag.count);
        // With the bag full, a new item is refused and nothing is paid.
        while (!scene.bag.isFull()) {
            scene.bag.addRow(30);
        }
        int gold = scene.getGold();
        tapStock(0);
        assertEquals(gold, scene.getGold());
        assertEquals(0, scene.bag.countItem(scene.shop.slots[0].getType(0)));
    }

    @Test
    public void sellingPaysAQuarter() {
        newGame();
        NewGame.actOn(device, 14);
        int id = scene.bag.getType(0);
        int count = scene.bag.countItem(id);
        tapBag(0);
        assertEquals(1000 + GameData.itemTable[id][5] / 4, scene.getGold());
        assertEquals(count - 1, scene.bag.countItem(id));
    }

    @Test
    public void equippingFromTheBagAndTakingBackWhatWasWorn() {
        newGame();
        Actor hero = scene.playerUnit;
        int attack = hero.xs[46];
        openBag();
        // 22, 23, 52 (sword), 120, 49 (long weapon, wants level 1), 55 (shield).
        tapBag(4);
        assertEquals(0, hero.spawner.table[10][0]);
        tapBag(2);
        assertEquals(52, hero.spawner.table[10][0]);
        assertTrue(hero.xs[46] > attack);
        tapBag(4);
        assertEquals(55, hero.spawner.table[11][0]);
        // At level 1 the long weapon goes on: the sword and the shield come back, one each.
        scene.addExperience(hero, 10);
        tapBag(3);
        assertEquals(49, hero.spawner.table[10][0]);
        assertEquals(0, hero.spawner.table[11][0]);
        int sword = scene.bag.findRow(0, 52);
        assertEquals(1, scene.bag.table[sword][6]);
        assertEquals(1, scene.bag.table[scene.bag.findRow(0, 55)][6]);
        // Worn again and taken off again, the sword stays one.
        tapBag(sword);
        tapBag(scene.bag.findRow(0, 49));
        assertEquals(1, scene.bag.table[scene.bag.findRow(0, 52)][6]);
    }

    @Test
    public void soldiersRecruitedInTheVillageJoinALaneFromTheReserve() {
        newGame();
        int city = scene.currentMap;
        int left = GameData.cityTable[city][28];
        NewGame.actOn(device, 20);
        assertEquals(25, GameData.screenId);
        for (int i = 0; i < 3; i++) {
            device.tap(760, 240);
        }
        device.tap(427, 395);
        assertEquals(15, GameData.screenId);
        assertEquals(left - 3, GameData.cityTable[city][28]);
        assertEquals(1, scene.pendingCount);
        assertEquals(GameData.cityTable[city][23], scene.queuedIds[0]);
        assertEquals(3, scene.queuedCounts[0]);
        // On the bag screen: the reserve entry, then the first lane.
        openBag();
        device.tap(200, 285);
        device.tap(200, 185);
        Actor hero = scene.playerUnit;
        assertEquals(GameData.cityTable[city][23], hero.frames[3]);
        assertEquals(3, hero.frames[4]);
        assertEquals(3, hero.frames[0]);
        assertEquals(0, scene.pendingCount);
    }

    @Test
    public void aFreeGeneralIsRecruitedAndTheCompanionDismissed() {
        newGame();
        Actor hero = scene.playerUnit;
        NewGame.actOn(device, 24);
        assertEquals(2, scene.talkMode);
        NewGame.choose(device, 2);
        assertSame(scene.units[24], hero.children[1]);
        assertEquals(15, GameData.screenId);
        // The companion's script makes him a follower who stays on the map: talk mode 4, where he is dismissed.
        NewGame.talkTo(device, 25);
        NewGame.tapUntil(device, () -> !scene.scripts.isRunning());
        assertEquals(3, hero.state);
        NewGame.actOn(device, 25);
        assertEquals(4, scene.talkMode);
        NewGame.choose(device, 2);
        assertEquals(15, GameData.screenId);
        assertEquals(2, hero.state);
        // He follows no more: talked to again, he is a stranger.
        NewGame.actOn(device, 25);
        assertEquals(1, scene.talkMode);
    }

    @Test
    public void everyGreetingIsALine() {
        newGame();
        for (int i = 0; i < 30; i++) {
            scene.introduceUnit(24);
            assertNotNull(scene.scripts.texts[3]);
        }
    }

    @Test
    public void aFinishedTaskPaysItsRewardAndAOneTimeTaskIsNotOfferedAgain() {
        newGame();
        // Only the collecting task (slot 8) is on offer, once.
        for (int t : new int[]{6, 7, 9}) {
            scene.taskTable.table[t][3] = 0;
        }
        scene.taskTable.table[8][4] = 0;
        NewGame.actOn(device, 22);
        assertEquals(1, scene.talkMode);
        for (int i = 0; i < 100 && scene.registeredCount == 0; i++) {
            NewGame.choose(device, 2);
        }
        assertEquals(8, scene.pendingQueue[0]);
        int item = scene.taskTable.table[8][6];
        scene.bag.addItem(item, scene.taskTable.table[8][7]);
        NewGame.choose(device, 4);
        device.frames(1);
        assertEquals(3, scene.taskTable.table[8][3]);
        NewGame.actOn(device, 22);
        NewGame.choose(device, 2);
        assertEquals(1100, scene.getGold());
        assertEquals(0, scene.bag.countItem(item));
        assertEquals(0, scene.registeredCount);
        for (int i = 0; i < 50; i++) {
            NewGame.choose(device, 2);
        }
        assertEquals(0, scene.registeredCount);
        assertEquals(4, scene.taskTable.table[8][3]);
    }
}
