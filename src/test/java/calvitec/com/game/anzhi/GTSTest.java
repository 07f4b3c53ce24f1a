/*
 * Starts GTS on a Device under Robolectric, drives it frame by frame with taps, pause and resume,
 * and then reads the game's static state in GameApp and GameData. Each test starts its own Device,
 * but statics such as GameApp.frameMillis outlive a test, so any test that changes them must set
 * them back.
 */
package calvitec.com.game.anzhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.gfx.UiPainter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GTS on the host's Device (run under Xvfb). */
@RunWith(RobolectricTestRunner.class)
public class GTSTest {

    @Test
    public void framesInitializeAndShowTheFirstScreen() {
        Device device = Device.start(GTS.class);
        assertSame(device.activity, GameApp.session);
        // Two frames bring loading to state 2 and the screen shown to 13.
        device.frames(2);
        assertEquals(2, GameData.loadState);
        assertEquals(13, GameData.screenId);
    }

    @Test
    public void tapReachesPress() {
        Device device = Device.start(GTS.class);
        device.frames(1);
        String name = GameApp.screen.nameEntry.text;
        // The first cell of the name grid (at 20,100, 56 points a cell) adds its character to the name.
        device.tap(48, 128);
        device.frames(1);
        assertEquals(48, GameData.touchStartX);
        assertEquals(name + NameEntry.charTable[0], GameApp.screen.nameEntry.text);
    }

    @Test
    public void adSlotsFillAndRefill() {
        Device device = Device.start(GTS.class);
        GTS gts = (GTS) device.activity;
        GameApp.frameMillis = 0;
        for (int i = 0; i < 20000 && gts.rewardVideoAdB == null; i++) device.frames(1);
        assertNotNull(gts.rewardVideoAdA);
        assertTrue(gts.rewardVideoAdBCached);
        gts.showRewardVideoA();
        device.frames(1);
        // Showing slot A empties it, and the next loop waits for it to be filled again.
        assertNull(gts.rewardVideoAdA);
        for (int i = 0; i < 20000 && gts.rewardVideoAdA == null; i++) device.frames(1);
        assertNotNull(gts.rewardVideoAdA);
        GameApp.frameMillis = 40;
    }

    @Test
    public void framesStopWhilePausedAndGoOnAfterResume() {
        Device device = Device.start(GTS.class);
        device.frames(1);
        device.controller.pause();
        // frameCount stays still over three paused frames and gains exactly three after resume.
        int frame = GameData.frameCount;
        device.frames(3);
        assertEquals(frame, GameData.frameCount);
        device.controller.resume();
        device.frames(3);
        assertEquals(frame + 3, GameData.frameCount);
        assertEquals(13, GameData.screenId);
    }

    @Test
    public void exitEndsAndDisposesTheApp() throws Exception {
        Device device = Device.start(GTS.class);
        device.frames(1);
        GameApp.exitGame();
        device.frames(1);
        assertTrue(device.activity.isFinishing());
        device.close();
        // A libGDX texture's handle reads 0 once it is disposed, so closing the device disposed
        // the UI sheet.
        assertEquals(0, UiPainter.utilSheet.getTextureObjectHandle());
    }
}
