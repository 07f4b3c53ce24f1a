package calvitec.com.game.anzhi;

import app.gfx.ListMenu;
import com.badlogic.gdx.math.MathUtils;
import java.util.function.BooleanSupplier;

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

    /** A new game on the map, its opening script ended as the script's own last line ends it. */
    static BattleController onMap(Device device) {
        BattleController scene = GameApp.screen.scene;
        scene.scripts.markDone(2);
        device.frames(1);
        return scene;
    }

    /** The hero steps into the cell below unit u on the map shown, faces it (up) and taps the action icon. */
    static void actOn(Device device, int u) {
        BattleController scene = GameApp.screen.scene;
        Actor unit = scene.units[u];
        scene.placeUnit(scene.playerUnit, scene.currentMap, unit.stats[1], unit.stats[2] + 1);
        scene.playerUnit.stats[5] = 0;
        device.tap(760, 370);
        device.frames(1);
    }

    /** Taps row i of the choices on show (talk, city, shop, recruiting). */
    static void choose(Device device, int i) {
        ListMenu m = GameApp.screen.choiceMenu;
        device.tap(m.x + m.width / 2, m.y + i * m.itemHeight + m.itemHeight / 2);
    }

    /** Taps below the choices every few frames (a line types out before a tap takes it) until done holds. */
    static void tapUntil(Device device, BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            device.frames(5);
            if (!done.getAsBoolean()) device.tap(427, 440);
        }
        device.frames(2);
    }

    /** Talks to unit u (the talk screen's first choice) and taps through its script until the script shows a choice
     * or ends. */
    static void talkTo(Device device, int u) {
        actOn(device, u);
        choose(device, 0);
        ScriptRunner scripts = GameApp.screen.scene.scripts;
        tapUntil(device, () -> scripts.choiceShowing == 1 || !scripts.isRunning());
    }
}
