package app.atlas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.util.Arrays;

import app.view.AppUtils;

import mobi.teldebex.gamelib.GLView;

/**
 * The loaded textures, each a TextureAtlas in a slot whose index is its handle (-1 = none).
 * An atlas named N is the asset image "N.png"; loadAtlasFile also reads its frames from "N.txt",
 * one frame a line as "x y width height" in pixels (blank lines and lines starting with # skipped).
 */
public class TextureAtlasManager {
    public static TextureAtlas[] atlases;
    /** Slots in use: every handle is below it. */
    public static int atlasCount;
    /** Atlases loaded now. */
    public static int loadedAtlasCount;

    /** Loads "name.png" with the frames of "name.txt" (without it frame 0 is the whole image); a loaded name is shared. */
    public static int loadAtlasFile(String name) {
        int handle = loadAtlasFromPng(name);
        // Frames are read only by the load that created the atlas (refs 1). A shared atlas keeps
        // the frames it already has.
        byte[] list = handle == -1 || atlases[handle].refs > 1 ? null : AppUtils.loadAssetBytes(name + ".txt", 0);
        if (list != null) {
            TextureAtlas atlas = atlases[handle];
            // Drops the whole-image frame, so frame i is the i-th valid line of the file.
            atlas.frames.clear();
            for (String line : new String(list).split("\n")) {
                // A blank line trims to one empty field and is skipped by the length check.
                String[] v = line.trim().split("\\s+");
                // Lines with any other field count are skipped. A non-number in a counted line
                // makes parseInt throw.
                if (v.length == 4 && !v[0].startsWith("#")) {
                    int x = Integer.parseInt(v[0]), y = Integer.parseInt(v[1]);
                    atlas.frames.add(new RectF(x, y, x + Integer.parseInt(v[2]), y + Integer.parseInt(v[3])));
                }
            }
        }
        return handle;
    }

    /** Loads the image "name.png" as an atlas whose frame 0 is the whole image; a loaded name is shared. */
    public static int loadAtlasFromPng(String name) {
        int handle = findAtlas(name);
        if (handle != -1) {
            // An atlas already loaded is shared and gains one reference, which freeAtlas must
            // release.
            atlases[handle].refs++;
            return handle;
        }
        byte[] data = AppUtils.loadAssetBytes(name + ".png", 0);
        // Missing or undecodable image data both give -1.
        Bitmap bmp = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bmp == null) {
            return -1;
        }
        handle = loadTextureFromBitmap(name, bmp, false, true);
        bmp.recycle();
        return handle;
    }

    /** The handle of the loaded atlas with this name, or -1. */
    public static int findAtlas(String name) {
        // atlases is null until the first texture is loaded.
        for (int i = 0; atlases != null && i < atlasCount; i++) {
            if (atlases[i] != null && atlases[i].name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Uploads the bitmap as a new texture named name; frame 0 is the whole bitmap. The caller keeps the bitmap. */
    public static int loadTextureFromBitmap(String name, Bitmap bmp, boolean repeat, boolean linear) {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
        int filter = linear ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
        int wrap = repeat ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE;
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
        // glBindTexture changed the binding behind the renderer's back, so its cached id must be
        // cleared.
        GLView.ProgramResetLastBindedTextureID();
        TextureAtlas atlas = new TextureAtlas(name, tex[0], bmp.getWidth(), bmp.getHeight());
        atlas.frames.add(new RectF(0, 0, atlas.width, atlas.height));
        if (atlases == null) {
            atlases = new TextureAtlas[16];
            atlasCount = 0;
        }
        int handle = 0;
        // Takes the first slot freed by freeAtlas, so a freed handle can come back for a different
        // atlas.
        while (handle < atlasCount && atlases[handle] != null) {
            handle++;
        }
        // Only when every slot is used: the array doubles, e.g. 16 to 32.
        if (handle == atlases.length) {
            atlases = Arrays.copyOf(atlases, handle * 2);
        }
        atlases[handle] = atlas;
        // Never shrinks, so freed slots below it stay searchable.
        atlasCount = Math.max(atlasCount, handle + 1);
        loadedAtlasCount++;
        return handle;
    }

    /** The atlas of a handle, or null. */
    public static TextureAtlas getAtlas(int handle) {
        return atlases != null && handle >= 0 && handle < atlasCount ? atlases[handle] : null;
    }

    /** Releases one load of the atlas; the texture is deleted when no load is left. */
    public static void freeAtlas(int handle) {
        TextureAtlas atlas = getAtlas(handle);
        // Returns while other loads still hold the atlas.
        if (atlas == null || --atlas.refs > 0) {
            return;
        }
        GLES20.glDeleteTextures(1, new int[]{atlas.texId}, 0);
        GLView.ProgramResetLastBindedTextureID();
        // The slot becomes reusable by the next load.
        atlases[handle] = null;
        loadedAtlasCount--;
    }

    /** Blending for the shadow copy drawn under a text: darkens what is below by the drawn alpha. */
    public static void beginShadow() {
        // The result is dst * (1 - src alpha), ignoring the source colour, e.g. alpha 0.5 halves
        // what is below.
        GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /** Normal alpha blending. */
    public static void endShadow() {
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }
}
