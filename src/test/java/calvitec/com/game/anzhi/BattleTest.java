package calvitec.com.game.anzhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.MathUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Battles from a new game, started the way the game starts them: the scene runs on screens 16/27, touches drive the
 * hero, a touch on the result leads on. */
@RunWith(RobolectricTestRunner.class)
public class BattleTest {

    Device device;
    BattleController bc;

    void newGame() {
        device = NewGame.start();
        bc = NewGame.onMap(device);
    }

    // Runs frames until the battle is decided and its result is up.
    void decide() {
        for (int i = 0; i < 300 && GameApp.screen.roundOver == 0; i++) {
            device.frames(10);
        }
        assertTrue(GameData.battleState > 1);
    }

    // Auto battle (the label at the top centre), then frames until the result.
    void autoDecide() {
        MathUtils.random.setSeed(1);
        device.tap(427, 20);
        assertTrue(bc.battleData.autoBattle);
        decide();
    }

    @After
    public void restore() {
        GameApp.frameMillis = 40;
    }

    @Test
    public void theSparringMastersDuelIsWonWithAutoBattle() {
        newGame();
        // Script 9's exit code 9: a duel of type 1.
        NewGame.talkTo(device, 22);
        assertEquals(16, GameData.screenId);
        assertEquals(1, bc.mode);
        BattleScene b = bc.battleData;
        autoDecide();
        assertEquals(2, GameData.battleState);
        assertEquals(0, b.partnerUnit.heights[9]);
        device.shot("duel_won");
        int duels = GameData.duelCount;
        device.tap(427, 240);
        assertEquals(15, GameData.screenId);
        assertEquals(duels + 1, GameData.duelCount);
        assertNull(bc.battleData);
        // The win's experience is the hero's first level.
        assertEquals(1, bc.playerUnit.xs[36]);
    }

    @Test
    public void aLostDuelLeavesTheHero10HitPoints() {
        newGame();
        bc.playerUnit.xs[34] = 100;
        NewGame.talkTo(device, 22);
        BattleScene b = bc.battleData;
        decide();
        assertEquals(3, GameData.battleState);
        assertTrue(b.partnerUnit.heights[9] > 0);
        device.tap(427, 240);
        assertEquals(15, GameData.screenId);
        assertEquals(10, bc.playerUnit.xs[34]);
    }

    @Test
    public void theChallengersDuelToTheEndReturnsToTheMap() {
        newGame();
        // A unit with xs[0] 8 starts script 10, whose exit code 10 is a duel of type 2.
        NewGame.actOn(device, 23);
        NewGame.tapUntil(device, () -> !bc.scripts.isRunning());
        assertEquals(16, GameData.screenId);
        assertEquals(2, bc.mode);
        int duels = GameData.duelCount;
        autoDecide();
        boolean won = GameData.battleState == 2;
        device.tap(427, 240);
        assertEquals(15, GameData.screenId);
        assertNull(bc.battleData);
        assertEquals(won ? duels + 1 : duels, GameData.duelCount);
    }

    @Test
    public void anArmyRoundLeadsToTheLootOrTheDefeat() {
        newGame();
        // The first army battle's trigger-6 script has run already.
        bc.scripts.defs[7][1] = 2;
        // A bandit at place 65 chases the hero and walks into him: an army battle of type 3.
        bc.travelTo(0, 65, 8, 5);
        for (int i = 0; i < 2000 && GameData.screenId == 15; i++) device.frames(1);
        assertEquals(27, GameData.screenId);
        assertSame(bc.playerUnit, bc.unitGrid[0][0]);
        assertEquals(9, bc.unitGrid[1][0].xs[2]);
        autoDecide();
        device.shot("army_result");
        int expected = GameData.battleState == 2 ? 78 : 42;
        device.tap(427, 240);
        assertNull(bc.battleData);
        assertEquals(expected, GameData.screenId);
    }

    @Test
    public void theCaptainsSiegeIsFoughtAgainstTheWallAndHisDefenceByIt() {
        newGame();
        // The first army battle's trigger-6 script has run already.
        bc.scripts.defs[7][1] = 2;
        NewGame.talkTo(device, 28);
        device.tap(317, 330);
        NewGame.tapUntil(device, () -> !bc.scripts.isRunning());
        // Type 4 at place 66, held by its wall (the selected unit): hit points from its defence, troops by its military.
        assertEquals(27, GameData.screenId);
        assertEquals(4, bc.mode);
        Actor wall = bc.selectedUnit;
        assertSame(wall, bc.unitGrid[1][0]);
        assertEquals(GameData.cityTable[66][10] * 1000, wall.xs[34]);
        assertTrue(wall.frames[0] > 0);
        assertEquals(1, GameData.characterTable[wall.frames[3]][1]);
        int wins = GameData.victoryCount;
        autoDecide();
        boolean won = GameData.battleState == 2;
        device.tap(427, 240);
        // A win takes the fort; a loss shows the defeat, and a tap there the map.
        assertEquals(won ? wins + 1 : wins, GameData.victoryCount);
        assertEquals(won ? 15 : 42, GameData.screenId);
        device.tap(427, 240);
        // Type 5 at place 65: its wall, whole again, defends against the bandit 65.
        NewGame.talkTo(device, 28);
        device.tap(537, 330);
        NewGame.tapUntil(device, () -> !bc.scripts.isRunning());
        assertEquals(5, bc.mode);
        assertSame(wall, bc.unitGrid[0][0]);
        assertSame(bc.units[65], bc.unitGrid[1][0]);
        assertEquals(GameData.cityTable[65][10] * 1000, wall.xs[34]);
    }

    @Test
    public void theLearnedSkillCostsManaHurtsAndCoolsDown() {
        newGame();
        NewGame.talkTo(device, 21);
        NewGame.talkTo(device, 22);
        BattleScene b = bc.battleData;
        Actor hero = b.heroUnit;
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
        // While it cools down, and without the mana, a tap casts nothing.
        device.tap(539, 435);
        assertEquals(mana - GameData.skillTable[3][3], hero.heights[11]);
        hero.heights[40] = 0;
        hero.heights[11] = GameData.skillTable[3][3] - 1;
        device.tap(539, 435);
        assertEquals(GameData.skillTable[3][3] - 1, hero.heights[11]);
        assertEquals(0, hero.heights[40]);
    }

    static boolean ahead(Actor a, Actor b) {
        int d = (b.heights[7] - a.heights[7]) * (a.heights[4] == 3 ? 1 : -1);
        return d > 0 && d < 300;
    }

    @Test
    public void aSwipeChargesWithRageAndADismountedHeroNeedsRiding() {
        newGame();
        NewGame.talkTo(device, 22);
        Actor hero = bc.battleData.heroUnit;
        device.frames(150);
        hero.heights[25] = 100;
        hero.heights[33] = 1;
        device.swipe(300, 150, 650, 150, 2);
        device.frames(1);
        assertTrue(hero.heights[2] != 5);
        assertTrue(hero.heights[25] >= 100);
        // Riding (skill 35) lets him charge; the charge spends 60 rage.
        hero.raw[35] = 1;
        int rage = hero.heights[25];
        device.swipe(300, 150, 650, 150, 2);
        device.frames(1);
        assertEquals(5, hero.heights[2]);
        assertTrue(hero.heights[25] < rage - 50);
    }

    @Test
    public void laneOrderSendsThatLane() {
        newGame();
        bc.setupTroops(bc.playerUnit);
        bc.startBattle(bc.playerUnit, bc.units[2], 3, 0);
        BattleScene b = bc.battleData;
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

    @Test
    public void anAreaEffectInAReusedSlotRemovesNoEffectBesideIt() {
        EntityPool pool = new EntityPool();
        // An area effect, and a hit box spawned from it that lasts two passes.
        int area = pool.addLayered(0, 0, 0, 100, 100, 1, 1, 100, 0, 3, 1000, 10, 10, 0);
        int box = pool.addSprite(0, 0, 0, 10, 10, 1, 1, 0, area);
        pool.update();
        pool.update();
        assertEquals(0, pool.cells[0][box][0]);
        int next = pool.addLayered(0, 0, 0, 100, 100, 1, 1, 100, 0, 3, 1000, 10, 10, 0);
        assertEquals(box, next);
        pool.remove(0, next);
        assertEquals(5, pool.cells[0][area][0]);
    }

    @Test
    public void aBoxSweptLeftOrUpAcrossAHitBoxHitsIt() {
        EntityPool pool = new EntityPool();
        int box = pool.addSprite(0, 100, 100, 20, 20, 1, 1, 0, 0);
        assertEquals(box, pool.hitTest(0, 130, 110, -40, 0, 0));
        assertEquals(box, pool.hitTest(0, 110, 130, 0, -40, 0));
        assertEquals(0, pool.hitTest(0, 130, 110, 40, 0, 0));
    }

    @Test
    public void theWeaponsEquippedLoadTheirAnimationInBattle() {
        newGame();
        Actor hero = bc.playerUnit;
        // Sword (slot 10) and shield (slot 11): layout 2, man/HZD12.anu.
        bc.equipItem(hero, bc.bag.findRow(0, 52), 10);
        bc.equipItem(hero, bc.bag.findRow(0, 55), 11);
        NewGame.talkTo(device, 22);
        device.frames(2);
        assertNotNull(bc.battleData.animCache[0][19].frameBounds);
    }
}
