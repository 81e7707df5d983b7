package app.earth;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.atlas.TextureAtlasManager;
import app.view.AppUtils;

/** Textures loaded from an asset image by its full path. */
public class AssetTextures {

    /** Uploads the image at the asset path as an atlas named by the path (frame 0 = whole image); -1 if it is missing. */
    public static int load(String assetPath) {
        byte[] data = AppUtils.loadAssetBytes(assetPath, 0);
        Bitmap bmp = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bmp == null) {
            return -1;
        }
        int handle = TextureAtlasManager.loadTextureFromBitmap(assetPath, bmp, false, true);
        bmp.recycle();
        return handle;
    }
}
