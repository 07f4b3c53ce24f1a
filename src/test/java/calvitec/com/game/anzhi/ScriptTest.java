package calvitec.com.game.anzhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Event scripts on the map (issue 7), run by the game from their triggers (run under Xvfb). */
@RunWith(RobolectricTestRunner.class)
public class ScriptTest {

    Device device;
    ScriptRunner scripts;

    /** A new game: OK on the name screen reaches the map, where entering map 64 starts script 2. */
    private void newGame() {
        device = NewGame.start();
        scripts = GameApp.screen.scene.battle;
    }

    @After
    public void restore() {
        GameApp.frameMillis = 40;
    }

    /** Taps below the choices every few frames (taps before a line has typed out do nothing) until done holds. */
    private void tapUntil(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            device.frames(5);
            device.tap(427, 440);
        }
        device.frames(2);
    }

    /** Taps through script 2's three lines to its choice, and picks choice 0 (100 gold) or 1 (a herb). */
    private void toChoice(int choice) {
        tapUntil(() -> scripts.choiceShowing == 1);
        assertEquals(1, scripts.choiceShowing);
        device.tap(317 + choice * 220, 390);
        device.frames(2);
    }

    @Test
    public void mapScriptRunsByTapsToItsEnd() {
        newGame();
        assertEquals(15, GameData.screenId);
        assertTrue(scripts.isRunning());
        toChoice(0);
        tapUntil(() -> !scripts.isRunning());
        assertFalse(scripts.isRunning());
        assertEquals(2, scripts.defs[2][1]);
    }

    @Test
    public void choiceJumpsToTheChosenBranch() {
        newGame();
        int gold = GameApp.screen.scene.getGold();
        toChoice(1);
        assertEquals(8, scripts.textIndex);
        assertEquals(gold, GameApp.screen.scene.getGold());
    }

    @Test
    public void giveCommandAddsGold() {
        newGame();
        int gold = GameApp.screen.scene.getGold();
        toChoice(0);
        assertEquals(gold + 100, GameApp.screen.scene.getGold());
    }
}
