package calvitec.com.game.anzhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Event scripts, run by the game from their triggers: the map, a unit talked to, the end of the game (run under
 * Xvfb). */
@RunWith(RobolectricTestRunner.class)
public class ScriptTest {

    Device device;
    ScriptRunner scripts;

    /** A new game: OK on the name screen reaches the map, where entering map 64 starts script 2. */
    private void newGame() {
        device = NewGame.start();
        scripts = GameApp.screen.scene.scripts;
    }

    @After
    public void restore() {
        GameApp.frameMillis = 40;
    }

    @Test
    public void mapScriptRunsByTapsToItsEnd() {
        newGame();
        assertEquals(15, GameData.screenId);
        assertTrue(scripts.isRunning());
        NewGame.tapUntil(device, () -> scripts.choiceShowing == 1);
        device.tap(317, 390);
        NewGame.tapUntil(device, () -> !scripts.isRunning());
        assertFalse(scripts.isRunning());
        assertEquals(2, scripts.defs[2][1]);
    }

    @Test
    public void aChoiceJumpsToItsBranch() {
        newGame();
        int gold = GameApp.screen.scene.getGold();
        NewGame.tapUntil(device, () -> scripts.choiceShowing == 1);
        // The second choice (the herb) jumps past the gold's lines to the herb's.
        device.tap(537, 390);
        device.frames(2);
        assertEquals(8, scripts.textIndex);
        assertEquals(gold, GameApp.screen.scene.getGold());
        assertEquals(1, GameApp.screen.scene.bag.countItem(24));
    }

    @Test
    public void aTownsmanWithoutAScriptOfHisOwnStartsTheFortuneTellersScript() {
        newGame();
        NewGame.onMap(device);
        NewGame.actOn(device, 13);
        assertTrue(scripts.isRunning());
        assertTrue(scripts.texts[0].startsWith("算命先生"));
    }

    @Test
    public void theTrainersScriptTeachesTheHerosSkillAndRiding() {
        newGame();
        BattleController scene = NewGame.onMap(device);
        Actor hero = scene.playerUnit;
        NewGame.talkTo(device, 21);
        assertFalse(scripts.isRunning());
        assertEquals(1, hero.raw[3]);
        assertEquals(3, hero.xs[54]);
        assertEquals(1, hero.raw[35]);
    }

    @Test
    public void aFieldSetFromAVariableReadsTheVariableAgainAfterAJumpBack() {
        newGame();
        BattleController scene = NewGame.onMap(device);
        assertEquals(1, scripts.startScript(scene, 3));
        // vars[2] = 7; the gold (field kind 7) of the player unit (8888) plus vars[2]; back to the second row.
        scripts.commands = new int[][]{{32, 7, 2, 0, 0, 0, 0}, {35, 8888, 7, 0, 1, 2, 0}, {12, 1, 0, 0, 0, 0, 0}};
        int gold = scene.getGold();
        for (int i = 0; i < 5; i++) {
            scripts.step(scene);
        }
        assertEquals(gold + 14, scene.getGold());
    }

    @Test
    public void theLordTakesTheHeroIntoHisForceAndLetsHimGo() {
        newGame();
        BattleController scene = NewGame.onMap(device);
        NewGame.talkTo(device, 29);
        device.tap(317, 330);
        NewGame.tapUntil(device, () -> !scripts.isRunning());
        assertEquals(8, scene.playerUnit.xs[2]);
        // Now one of the force: talk mode 3.
        NewGame.actOn(device, 29);
        assertEquals(3, scene.talkMode);
        NewGame.choose(device, 0);
        NewGame.tapUntil(device, () -> scripts.choiceShowing == 1);
        device.tap(537, 330);
        NewGame.tapUntil(device, () -> !scripts.isRunning());
        assertEquals(0, scene.playerUnit.xs[2]);
    }

    @Test
    public void theStorytellersScriptShowsAnAd() {
        newGame();
        NewGame.onMap(device);
        GTS gts = (GTS) device.activity;
        for (int i = 0; i < 20000 && gts.rewardVideoAdA == null; i++) device.frames(1);
        assertNotNull(gts.rewardVideoAdA);
        // Exit code 17: GTS.switchTo(1, 0) shows slot A, which is emptied when the ad closes.
        NewGame.talkTo(device, 27);
        device.frames(1);
        assertNull(gts.rewardVideoAdA);
        assertEquals(15, GameData.screenId);
    }

    @Test
    public void theHermitsEndSavesStaysOnTheEndingUntilBackAndOkThereBeginsANewGame() {
        newGame();
        int day = Calendar.day;
        NewGame.onMap(device);
        Calendar.advanceDays(2);
        assertFalse(Gdx.app.getPreferences("progress").contains("victoryCount"));
        NewGame.talkTo(device, 26);
        device.tap(317, 390);
        for (int i = 0; i < 300 && GameData.screenId != 2; i++) device.frames(1);
        assertEquals(2, GameData.screenId);
        assertTrue(Gdx.app.getPreferences("progress").contains("victoryCount"));
        // The ending is the script's caption (no endingText is built for it).
        assertNull(GameApp.screen.scene.endingText);
        assertTrue(scripts.texts[scripts.textIndex].startsWith("你放下刀剑"));
        device.tap(427, 240);
        device.frames(1);
        assertEquals(2, GameData.screenId);
        device.back();
        assertEquals(13, GameData.screenId);
        // OK there begins a new game: the calendar, the opening script and the start kit as at the first start.
        device.frames(200);
        device.tap(670, 420);
        device.frames(1);
        BattleController scene = GameApp.screen.scene;
        assertEquals(day, Calendar.day);
        assertTrue(scene.scripts.isRunning());
        assertEquals(10, scene.bag.countItem(120));
        assertEquals(1, scene.bag.countItem(49));
    }

    @Test
    public void uniting47CitiesEndsTheGameWithItsText() {
        newGame();
        BattleController scene = NewGame.onMap(device);
        scene.playerUnit.xs[2] = 1;
        for (int c = 2; c < 49; c++) {
            GameData.cityTable[c][2] = 1;
        }
        // The next day's settlement (updateCities) counts the cities and starts script 109, which ends on screen 2.
        for (int i = 0; i < 3000 && GameData.screenId != 2; i++) device.frames(1);
        assertEquals(2, GameData.screenId);
        assertTrue(scene.endingText.contains(GameData.generalNames[19]));
    }
}
