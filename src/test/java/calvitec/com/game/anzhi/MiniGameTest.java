package calvitec.com.game.anzhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.MathUtils;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Fishing (screen 39), gathering (21) and chests (20) on the start map, opened from the action button (handleAction). */
@RunWith(RobolectricTestRunner.class)
public class MiniGameTest {
    private Device device;
    private BattleController scene;

    /** A new game on the map, its opening script ended, item (bait, key) in the bag; then the hero faces the spot
     * (unit id, on the start map) and taps the action button. */
    private void openNextTo(int id, int item) {
        device = NewGame.start();
        scene = NewGame.onMap(device);
        scene.bag.addItem(item, 1);
        NewGame.actOn(device, id);
        // The small games' random draws (fish, stop goal) then repeat from run to run.
        MathUtils.random.setSeed(1);
    }

    private void tapAction() {
        device.tap(760, 370);
        // The small games' random draws (fish, stop goal) then repeat from run to run.
        MathUtils.random.setSeed(1);
    }

    private void framesUntil(BooleanSupplier done) {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) device.frames(1);
    }

    @After
    public void restore() {
        GameApp.frameMillis = 40;
    }

    @Test
    public void aCastThatMeetsAFishCountsItAndTheFishReachTheBag() {
        openNextTo(6, 20);
        assertEquals(39, GameData.screenId);
        assertEquals(0, scene.bag.countItem(20));
        FishingGame game = GameApp.screen.fishingGame;
        device.tap(427, 240);
        // Cast every 40 frames until a fish is hooked.
        for (int i = 0; i < 3000 && game.catchCount == 0; i++) {
            if (i % 40 == 0) device.tap(427, 240); else device.frames(1);
        }
        assertEquals(1, game.catchCount);
        // The clock runs out; the round ends once the line is back.
        game.timeLeft = 1;
        framesUntil(() -> GameApp.screen.roundOver != 0);
        int inBag = 0;
        for (int k = 3; k <= 8; k++) {
            assertEquals(game.caughtByKind[k], scene.bag.countItem(k + 10));
            inBag += scene.bag.countItem(k + 10);
        }
        assertEquals(game.catchCount, inBag);
        device.tap(427, 240);
        assertEquals(15, GameData.screenId);
    }

    @Test
    public void theGatheringCursorStopsOnTheItemThatIsAdded() {
        openNextTo(4, 0);
        assertEquals(21, GameData.screenId);
        FishingRound round = GameApp.screen.gatherGame;
        device.tap(427, 240);
        device.frames(40);
        device.tap(427, 240);
        framesUntil(() -> GameApp.screen.roundOver != 0);
        int item = round.currentValue();
        device.frames(20);
        assertEquals(item, round.currentValue());
        assertTrue(item > 0);
        assertEquals(1, scene.bag.countItem(item));
        assertEquals(1, GameData.itemFlags[item]);
        device.tap(427, 240);
        assertEquals(15, GameData.screenId);
        // The spot is used up now.
        tapAction();
        assertEquals(15, GameData.screenId);
        assertEquals(1, scene.bag.countItem(item));
    }

    @Test
    public void aChestOpensOnHitsAndStaysShutOnAMiss() {
        openNextTo(9, 21);
        assertEquals(20, GameData.screenId);
        ReelGauge gauge = GameApp.screen.chestDialog;
        int item = gauge.itemId;
        // Stopping at once leaves the marker 128 along, short of the first zone (from 160 less twice the level).
        device.tap(427, 240);
        device.tap(427, 240);
        framesUntil(() -> GameApp.screen.roundOver != 0);
        assertEquals(1, GameApp.screen.roundOver);
        device.tap(427, 240);
        assertEquals(15, GameData.screenId);
        assertEquals(1, scene.units[9].stats[13]);
        assertEquals(0, scene.bag.countItem(21));
        assertEquals(0, scene.bag.countItem(item));

        scene.bag.addItem(21, 1);
        tapAction();
        assertEquals(20, GameData.screenId);
        item = gauge.itemId;
        // Each stop lands 120 past the second tap: 56 + 120 in the first zone, 136 + 120 in the second.
        for (int s = 0, at = 56; s < 2; s++, at += 80) {
            final int k = s, p = at;
            device.tap(427, 240);
            framesUntil(() -> gauge.segmentProgress[k] >= p);
            device.tap(427, 240);
            framesUntil(() -> gauge.segmentStates[k] > 2);
            assertEquals(4, gauge.segmentStates[k]);
        }
        assertEquals(3, GameApp.screen.roundOver);
        assertEquals(0, scene.units[9].stats[13]);
        assertEquals(gauge.itemCount, scene.bag.countItem(item));
        assertEquals(1, GameData.eventFlags[7]);
    }
}
