// Stand-in for the phone that runs the game: EGL check, GL, GL thread, touches, back key and screen pictures.
package calvitec.com.game.anzhi;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.utils.ScreenUtils;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.microedition.khronos.opengles.GL10;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Stand-in for the phone under the app, on the host (Robolectric; run under Xvfb). It does what a phone does and
 * Robolectric does not: the EGL check (ShadowAndroidGraphics), a GL (a hidden GLFW window and libGDX's Lwjgl3GL20),
 * the GL thread's calls (onSurfaceChanged once, onDrawFrame each frame, then the main looper runs), touches through
 * the app's view, the back key, a PNG of the screen, and a media player that takes any sound file (a 1 s clip).
 * It launches the activity and runs nothing of the game.
 * The screen is 854x480 pixels (qualifiers in robolectric.properties).
 */
public class Device {
    private static final int WIDTH = 854;
    private static final int HEIGHT = 480;
    private static GL20 gl;
    private static long window;

    public final ActivityController<? extends AndroidApplication> controller;
    public final AndroidApplication activity;
    public final AndroidGraphics graphics;
    private final GL10 gl10;
    private long downTime;

    /** Launches the activity, gives it the GL surface (this runs create()) and draws nothing yet. */
    public static Device start(Class<? extends AndroidApplication> type) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        return new Device(Robolectric.buildActivity(type).setup());
    }

    private Device(ActivityController<? extends AndroidApplication> controller) {
        this.controller = controller;
        activity = controller.get();
        graphics = (AndroidGraphics) activity.getGraphics();
        graphics.setGL20(gl());
        gl10 = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("glViewport")) gl.glViewport((int) args[0], (int) args[1], (int) args[2], (int) args[3]);
                    Class<?> r = method.getReturnType();
                    return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == float.class ? (Object) 0f : null;
                });
        graphics.onSurfaceChanged(gl10, WIDTH, HEIGHT);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** One GL context for the whole run: a hidden GLFW window current on this thread. */
    private static GL20 gl() {
        if (gl != null) return gl;
        if (!GLFW.glfwInit()) throw new IllegalStateException("no display for GLFW (run under xvfb-run)");
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        window = GLFW.glfwCreateWindow(WIDTH, HEIGHT, "device", 0, 0);
        if (window == 0) throw new IllegalStateException("no GL window");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        try {
            Constructor<?> c = Class.forName("com.badlogic.gdx.backends.lwjgl3.Lwjgl3GL20").getDeclaredConstructor();
            c.setAccessible(true);
            gl = (GL20) c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return gl;
    }

    /** Runs n frames of the GL thread, each followed by the main thread's queued work. */
    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            graphics.onDrawFrame(gl10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A finger down at (x, y) screen pixels, held for one frame, then lifted. */
    public void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        frames(1);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** A finger down at (x, y) screen pixels, held for n frames, then lifted. */
    public void hold(int x, int y, int n) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        frames(n);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** A finger down at (x1, y1), held for n frames, then lifted at (x2, y2): a swipe. */
    public void swipe(int x1, int y1, int x2, int y2, int n) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        frames(n);
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        graphics.getView().dispatchTouchEvent(event);
        event.recycle();
    }

    public void back() {
        activity.onBackPressed();
    }

    /**
     * The system's part once the app is finishing: pause (libGDX then disposes the app), stop, destroy. libGDX waits
     * for its GL thread meanwhile, so a GL thread draws on here while the main thread runs these steps.
     */
    public void close() throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        GLFW.glfwMakeContextCurrent(0);
        Thread glThread = new Thread(() -> {
            GLFW.glfwMakeContextCurrent(window);
            GL.createCapabilities();
            while (!done.get()) graphics.onDrawFrame(gl10);
            GLFW.glfwMakeContextCurrent(0);
        }, "GLThread");
        glThread.start();
        try {
            controller.pause().stop().destroy();
        } finally {
            done.set(true);
            glThread.join();
            GLFW.glfwMakeContextCurrent(window);
        }
    }

    /** Saves the screen as dir/name.png (dir from -Dshots, else target/shots) and returns the file. */
    public File shot(String name) {
        Pixmap pixmap = ScreenUtils.getFrameBufferPixmap(0, 0, WIDTH, HEIGHT);
        ByteBuffer pixels = pixmap.getPixels();
        int row = WIDTH * 4;
        byte[] a = new byte[row], b = new byte[row];
        for (int y = 0; y < HEIGHT / 2; y++) {
            pixels.position(y * row).get(a);
            pixels.position((HEIGHT - 1 - y) * row).get(b);
            pixels.position(y * row).put(b);
            pixels.position((HEIGHT - 1 - y) * row).put(a);
        }
        pixels.position(0);
        File file = new File(System.getProperty("shots", "target/shots"), name + ".png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        PixmapIO.writePNG(new FileHandle(file), pixmap);
        pixmap.dispose();
        return file;
    }
}
