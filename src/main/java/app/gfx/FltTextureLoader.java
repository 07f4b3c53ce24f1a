/*
 * Lets libGDX's AssetManager load ".flt" files as FltTexture: the manager resolves the path, asks
 * getDependencies first and then calls load, which hands the file straight to Texture, so loading
 * happens in one synchronous step.
 */
package app.gfx;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.SynchronousAssetLoader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;

/**
 * Loads a ".flt" file as it is, an image libGDX reads directly; nothing is decoded.
 */
public class FltTextureLoader extends SynchronousAssetLoader<FltTexture, FltLoadParams> {
    public FltTextureLoader(FileHandleResolver resolver) {
        super(resolver);
    }

    @Override
    public FltTexture load(AssetManager assetManager, String fileName, FileHandle file, FltLoadParams parameter) {
        // The parameters are ignored, so every ".flt" texture loads the same way.
        return new FltTexture(file);
    }

    @Override
    public Array<AssetDescriptor> getDependencies(String fileName, FileHandle file, FltLoadParams parameter) {
        // Null tells the AssetManager there is nothing to load before this texture.
        return null;
    }
}
