package app.gfx;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;

/**
 * A texture loaded from a ".flt" path through the AssetManager.
 */
public class FltTexture extends Texture {
    public FltTexture(FileHandle file) {
        super(file);
    }
}
