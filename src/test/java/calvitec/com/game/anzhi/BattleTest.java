package calvitec.com.game.anzhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Battles from a new game: the scene runs on screens 16/27, touches drive the hero, a touch on the result leads back. */
@RunWith(RobolectricTestRunner.class)
public class BattleTest {

    Device device;
    BattleController bc;

    // A new game (NameEntry's OK); the hero gets the troops of his card when asked.
    void newGame(boolean troops) {
        device = NewGame.start();
        device.frames(1);
        bc = GameApp.screen.scene;
        if (troops) {
            bc.setupTroops(bc.playerUnit);
        }
    }

    // A battle of the given type against unit 2, as moveUnit and the scripts start it.
    BattleScene battle(int type) {
        bc.startBattle(bc.playerUnit, bc.units[2], type, 0);
        return bc.battleData;
    }

    // Runs frames until the battle is decided and its result is up.
    void decide() {
        for (int i = 0; i < 300 && GameApp.screen.roundOver == 0; i++) {
            device.frames(10);
        }
        assertTrue(GameData.battleState > 1);
    }

    @After
    public void restore() {
        GameApp.frameMillis = 40;
    }

    @Test
    public void duelWonWithAutoBattle() {
        newGame(false);
        BattleScene b = battle(1);
        assertEquals(16, GameData.screenId);
        device.tap(427, 20);
        assertTrue(b.autoBattle);
        decide();
        assertEquals(2, GameData.battleState);
        assertEquals(0, b.partnerUnit.heights[9]);
        device.shot("duel_won");
        int duels = GameData.duelCount;
        device.tap(427, 240);
        assertEquals(15, GameData.screenId);
        assertEquals(duels + 1, GameData.duelCount);
        assertNull(bc.battleData);
    }

    @Test
    public void duelLostByAWoundedHero() {
        newGame(false);
        bc.playerUnit.xs[34] = 100;
        BattleScene b = battle(1);
        decide();
        assertEquals(3, GameData.battleState);
        assertTrue(b.partnerUnit.heights[9] > 0);
        device.tap(427, 240);
        assertEquals(15, GameData.screenId);
        // A lost duel leaves the hero 10 hit points.
        assertEquals(10, bc.playerUnit.xs[34]);
    }

    @Test
    public void armyRoundEndsInTheResult() {
        newGame(true);
        BattleScene b = battle(3);
        assertEquals(27, GameData.screenId);
        device.tap(427, 20);
        device.frames(1);
        assertTrue(b.sideUnitCounts[0][6] > 1);
        decide();
        device.shot("army_result");
        device.tap(427, 240);
        assertNull(bc.battleData);
        assertTrue(GameData.screenId == 15 || GameData.screenId == 42 || GameData.screenId == 78);
    }

    @Test
    public void skillCastCostsManaAndHurts() {
        newGame(false);
        BattleScene b = battle(1);
        Actor hero = b.heroUnit;
        hero.raw[3] = 1;
        hero.xs[54] = 3;
        // Skills cool down at first; the hero casts once the enemy is close in front of him.
        for (int i = 0; i < 400 && (hero.heights[40] > 0 || hero.heights[2] > 3 || !ahead(hero, b.partnerUnit)); i++) {
            device.frames(1);
        }
        int mana = hero.heights[11];
        int hp = b.partnerUnit.heights[9];
        device.tap(539, 435);
        assertEquals(mana - GameData.skillTable[3][3], hero.heights[11]);
        device.frames(60);
        device.shot("skill");
        assertTrue(b.partnerUnit.heights[9] < hp);
    }

    static boolean ahead(Actor a, Actor b) {
        int d = (b.heights[7] - a.heights[7]) * (a.heights[4] == 3 ? 1 : -1);
        return d > 0 && d < 300;
    }

    @Test
    public void laneOrderSendsThatLane() {
        newGame(true);
        BattleScene b = battle(3);
        device.frames(50);
        Actor one = b.findUnit(0, 1);
        Actor two = b.findUnit(0, 2);
        int x1 = one.heights[7];
        int x2 = two.heights[7];
        device.tap(45, 255);
        assertTrue(b.cooldowns[0][1] > 0);
        device.frames(40);
        device.shot("lane");
        assertTrue(one.heights[7] > x1 + 80);
        assertEquals(x2, two.heights[7]);
    }
}
