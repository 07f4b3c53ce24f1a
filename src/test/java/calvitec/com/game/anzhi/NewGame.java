package calvitec.com.game.anzhi;

import com.badlogic.gdx.math.MathUtils;

/** GTS started on the Device, and a new game begun with the name screen's OK; frames then take no sleep, and the
 * game's random draws repeat from run to run. */
final class NewGame {
    static Device start() {
        GameApp.frameMillis = 0;
        Device device = Device.start(GTS.class);
        device.frames(2);
        device.tap(670, 420);
        device.frames(1);
        MathUtils.random.setSeed(1);
        return device;
    }
}
