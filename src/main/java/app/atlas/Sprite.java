package app.atlas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import mobi.teldebex.gamelib.GLView;

/**
 * A native Sprite2D: a textured or coloured quad, drawn with GLView.Sprite2DDraw(handle, x, y).
 * The constructor takes the anchor, the fraction of the width and height that lands on the drawn
 * point ((0, 0) top-left, (0.5, 0.5) centre). Sizes are in pixels before the scale unless named scaled.
 */
public class Sprite {
    public final long handle;
    /** The quad of the last fill or setGradient, {x, y} per corner, for setColors. */
    public float[] verts;

    public Sprite(float anchorX, float anchorY) {
        this(GLView.Sprite2DNew(anchorX, anchorY));
    }

    protected Sprite(long handle) {
        this.handle = handle;
    }

    /** A sprite anchored at its centre. */
    public static Sprite create() {
        return new Sprite(0.5f, 0.5f);
    }

    /** Shows the frame of the atlas at its size in pixels. */
    public Sprite setTexture(int atlas, int frame) {
        TextureAtlas a = TextureAtlasManager.getAtlas(atlas);
        GLView.Sprite2DSetTextureAtlas(handle, atlas, frame, a.frameMap(frame), a.texId, 0);
        return this;
    }

    /** setTexture with the frame mirrored. */
    public void setFrame(int atlas, int frame, boolean flipX, boolean flipY) {
        TextureAtlas a = TextureAtlasManager.getAtlas(atlas);
        GLView.Sprite2DSetTextureAtlasFlip(handle, atlas, frame, flipX, flipY, a.frameMap(frame), a.texId, 0);
    }

    /** Shows a mesh of the atlas texture, vertices as TextureAtlas.buildVertices gives them. */
    public void setTexture(int atlas, float[] vertices) {
        TextureAtlas a = TextureAtlasManager.getAtlas(atlas);
        // Four floats per vertex, e.g. 16 floats make 4 vertices.
        GLView.Shard2DSetTextureAtlasNVerts(handle, atlas, 0, vertices.length / 4, vertices, a.texId, 0);
    }

    /** The colour (ARGB): the tint of a texture, the fill of a coloured quad. */
    public Sprite setColor(int argb) {
        GLView.Sprite2DSetColorOne(handle, argb);
        return this;
    }

    /** An untextured w x h quad of one colour. */
    public void fill(float w, float h, int argb) {
        // Corners top-left, top-right, bottom-left, bottom-right, the same order as the colours of
        // setGradient.
        verts = new float[]{0, 0, w, 0, 0, h, w, h};
        GLView.Sprite2DSetColorOneVerts(handle, verts, argb);
    }

    /** An untextured w x h quad with corner colours: top-left, top-right, bottom-left, bottom-right. */
    public void setGradient(float w, float h, int[] argb) {
        verts = new float[]{0, 0, w, 0, 0, h, w, h};
        setColors(argb);
    }

    /** New corner colours for the quad of the last fill or setGradient. */
    public void setColors(int[] argb) {
        // Uses the quad from the last fill or setGradient. verts is null before either is called.
        GLView.Sprite2DSetColors(handle, verts, argb, 1f);
    }

    /**
     * Shows the drawable resource drawn at w x h (a nine-patch stretches its borders) and returns its
     * padding. Textures are shared per resource and size.
     */
    public Rect slice(int resId, int w, int h) {
        Drawable d = GLView.activity.getResources().getDrawable(resId, null);
        Rect padding = new Rect();
        d.getPadding(padding);
        // Size is part of the name, so each size gets its own texture, and a repeat call with the
        // same size reuses it.
        String name = "res:" + resId + ":" + w + "x" + h;
        int atlas = TextureAtlasManager.findAtlas(name);
        if (atlas == -1) {
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            d.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
            d.draw(new Canvas(bmp));
            // Frame 0 is the whole bitmap, the frame shown below.
            atlas = TextureAtlasManager.loadTextureFromBitmap(name, bmp, false, true);
            // The pixels were uploaded to the texture, so the bitmap is no longer needed.
            bmp.recycle();
        }
        setTexture(atlas, 0);
        return padding;
    }

    public void setScale(float scale) {
        GLView.Sprite2DSetScale(handle, scale);
    }

    public float getScale() {
        return GLView.Sprite2DGetScale(handle);
    }

    /** Scales to the width w. */
    public void setWidth(float w) {
        setScale(w / getWidth());
    }

    /** Scales to the height h. */
    public void fitHeight(float h) {
        setScale(h / getHeight());
    }

    /** Scales so the larger side is s. */
    public void setSize(float s) {
        // E.g. a 200 x 100 sprite with s = 50 gets scale 0.25.
        setScale(s / Math.max(getWidth(), getHeight()));
    }

    /** Scales to the largest size that fits w x h. */
    public void setSize(float w, float h) {
        // E.g. 200 x 100 into 100 x 100 gives min(0.5, 1.0) = 0.5.
        setScale(Math.min(w / getWidth(), h / getHeight()));
    }

    public float getWidth() {
        return GLView.Sprite2DWidth(handle);
    }

    public float getHeight() {
        return GLView.Sprite2DHeight(handle);
    }

    public float scaledWidth() {
        return GLView.Sprite2DGetWidthScaled(handle);
    }

    public float getScaledHeight() {
        return GLView.Sprite2DGetHeightScaled(handle);
    }
}
