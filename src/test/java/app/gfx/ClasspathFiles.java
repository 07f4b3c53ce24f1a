package app.gfx;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.lang.reflect.Proxy;

/** Gdx.files for plain JUnit: every path is an internal file, which libGDX reads from the class path. */
public class ClasspathFiles {
    public static void install() {
        Gdx.files = (Files) Proxy.newProxyInstance(Files.class.getClassLoader(), new Class<?>[]{Files.class},
                (proxy, method, args) -> new FileHandle((String) args[0], Files.FileType.Internal) {});
    }
}
