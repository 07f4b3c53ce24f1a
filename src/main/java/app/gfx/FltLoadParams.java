package app.gfx;

import com.badlogic.gdx.assets.AssetLoaderParameters;

/**
 * Parameters for FltTextureLoader; it needs none of its own.
 */
public class FltLoadParams extends AssetLoaderParameters<FltTexture> {
}
