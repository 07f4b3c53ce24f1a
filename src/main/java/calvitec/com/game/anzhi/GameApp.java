/*
 * Acts as the libGDX application root: create records the display's longer and shorter sides,
 * builds a fixed 854x480 camera with scaling factors, then creates the GameData screen. Each
 * render waits for assets and runs screen initialization once when loadState is 1. While loadState
 * is 2 it updates and draws the screen, then sleeps to hold roughly frameMillis per frame. HTTP
 * replies arrive through the listener methods, and their text is handed to UiPainter.splitBraces.
 */
package calvitec.com.game.anzhi;

import app.gfx.UiPainter;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.graphics.OrthographicCamera;

/**
 * Root application.
 */
class GameApp extends ApplicationAdapter implements ApplicationListener, Net.HttpResponseListener {

    /**
     * Target frame length in milliseconds; 40 gives about 25 frames per second.
     */
    public static int frameMillis = 40;
    public static int pauseFlag;
    private long lastTick;
    public static OrthographicCamera camera;
    public static GameData screen;
    public static float zoom = 1;
    public static GTS session;

    public static void exitGame() {
        session.onIdleAds();
        Gdx.app.exit();
    }

    public void cancelled() {
    }

    public void create() {

        UiPainter.displayValue = Gdx.graphics.getWidth();
        UiPainter.padding = Gdx.graphics.getHeight();
        // Orders the two sizes so displayValue holds the longer side; for example, a 480x854
        // portrait report becomes 854 and 480.
        if (UiPainter.displayValue < UiPainter.padding) {
            int tmp = UiPainter.displayValue;
            UiPainter.displayValue = UiPainter.padding;
            UiPainter.padding = tmp;
        }

        UiPainter.screenWidth = 854;
        UiPainter.screenHeight = 480;

        GameApp.camera = new OrthographicCamera(UiPainter.screenWidth, UiPainter.screenHeight);
        GameApp.camera.position.set(UiPainter.screenWidth / 2, UiPainter.screenHeight / 2, 0);
        // Ratios from device pixels to the 854x480 virtual space; TouchInput multiplies raw touch
        // coordinates by them.
        UiPainter.iconScale = (float) UiPainter.screenWidth / UiPainter.displayValue;
        UiPainter.uiScale = (float) UiPainter.screenHeight / UiPainter.padding;
        UiPainter.init();
        GameApp.screen = new GameData();

        GameData.host = this;
    }

    public void dispose() {
        pauseFlag = 0;
        UiPainter.dispose();
    }

    public void failed(Throwable throwable) {
        System.out.print("=========网络错误=======\n");
        System.out.print(throwable.toString());
    }

    public void handleHttpResponse(Net.HttpResponse httpresponse) {
        String reply = httpresponse.getResultAsString();
        if (reply == null)
            return;
        System.out.printf("\n网络回复：%s\n",reply);
        UiPainter.splitBraces(reply);
    }

    public void pause() {
        pauseFlag = 1;
    }

    public void render() {
        if (!UiPainter.assets.update())
            return;

        long start = System.currentTimeMillis();
        UiPainter.frame++;
        GameData.frameCount++;

        GameApp.camera.zoom = zoom;
        GameApp.camera.update();
        UiPainter.batch.setProjectionMatrix(GameApp.camera.combined);

        if (GameData.loadState == 1) {
            screen.initialize();
            GameData.loadState = 2;
        }
        if (screen != null && GameData.loadState == 2) {
            screen.update();
            screen.draw();
        }

        // Only this frame's work time is accumulated, not the sleep, so ad reloading fires after
        // about a second of summed work time rather than wall time.
        long diff = System.currentTimeMillis() - start;
        lastTick += diff;
        if (lastTick > 1000) {
            lastTick = 0L;
            session.loadAllRewardAds();
        }
        // Sleeps the remainder, so a frame whose work took 15 ms waits another 25 ms.
        if (diff < frameMillis)
            try {
                Thread.sleep(frameMillis - diff);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    public void resize(int width, int height) {
    }

    public void resume() {
    }

}
