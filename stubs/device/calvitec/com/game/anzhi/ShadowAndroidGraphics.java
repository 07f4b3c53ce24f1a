// Stand-in for the phone's EGL check (part of the device in Device.java).
package calvitec.com.game.anzhi;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's EGL check: a phone answers whether OpenGL ES 2.0 is there; the host has no EGL, and
 * Device brings a GL of its own. Named in src/test/resources/robolectric.properties.
 */
@Implements(AndroidGraphics.class)
public class ShadowAndroidGraphics {

    @Implementation
    protected boolean checkGL20() {
        return true;
    }
}
