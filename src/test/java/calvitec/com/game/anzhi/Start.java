package calvitec.com.game.anzhi;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game (GTS) on the host's Device and plays a list of steps, then prints where each picture went.
 * Run: xvfb-run -a mvn -q -B test -Dtest=Start -Dsteps="wait 30; shot start; tap 427 240; wait 10; shot next"
 * -Dsteps takes steps split by ';' or new lines, or the name of a file holding them ('#' starts a comment line). Steps: tap x y (854x480 screen
 * pixels), hold x y n (a finger held n frames), swipe x1 y1 x2 y2, wait n (frames), back, shot name (target/shots/name.png, or under -Dshots=dir).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        String steps = System.getProperty("steps", "wait 30; shot start");
        if (new File(steps).isFile()) steps = new String(Files.readAllBytes(new File(steps).toPath()), "UTF-8");
        Device device = Device.start(GTS.class);
        for (String step : steps.split("[;\n]")) {
            String[] w = step.trim().split("\\s+");
            if (w[0].startsWith("#")) continue;
            switch (w[0]) {
            case "":
                break;
            case "tap":
                device.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                break;
            case "hold":
                device.hold(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                break;
            case "swipe":
                device.swipe(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]), 2);
                break;
            case "wait":
                device.frames(Integer.parseInt(w[1]));
                break;
            case "back":
                device.back();
                break;
            case "shot":
                System.out.println("shot " + w[1] + ": " + device.shot(w[1]));
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
            }
        }
    }
}
