package app.earth;

/** Textures loaded from an asset image by its full path. */
public class AssetTextures {

    /** The image at the asset path as an atlas named by the path (frame 0 = whole image); -1 if it is missing. */
    public static int load(String assetPath) {
        return EarthScene.loadTexture(assetPath);
    }
}
