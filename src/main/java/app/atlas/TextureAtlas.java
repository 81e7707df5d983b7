package app.atlas;

import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * One texture and its frames: pixel rectangles in the texture, looked up by index. Frame 0 is the
 * whole texture unless the atlas file lists its frames.
 */
public class TextureAtlas {
    public final String name;
    /** The GL texture name. */
    public final int texId;
    public final int width;
    public final int height;
    public final ArrayList<RectF> frames = new ArrayList<RectF>();
    /** How many loads share this atlas; freeAtlas deletes it at 0. */
    public int refs = 1;

    public TextureAtlas(String name, int texId, int width, int height) {
        this.name = name;
        this.texId = texId;
        this.width = width;
        this.height = height;
    }

    /** A copy of the frame's pixel rectangle. */
    public RectF getFrameRect(int frame) {
        // A copy, so callers may change it without touching the frame.
        return new RectF(frames.get(frame));
    }

    /** Adds the frame bounding the given corners (texture pixels). */
    public void addFrame(int[] xs, int[] ys) {
        // Starts empty at the first corner, and union grows it. xs must hold at least one corner.
        RectF r = new RectF(xs[0], ys[0], xs[0], ys[0]);
        for (int i = 1; i < xs.length; i++) {
            r.union(xs[i], ys[i]);
        }
        frames.add(r);
    }

    /** Adds a frame and returns its index. */
    public int addRegion(Rect r) {
        frames.add(new RectF(r));
        return frames.size() - 1;
    }

    /**
     * The vertices of a mesh cut from this texture, {x, y, u, v} each: the position relative to the
     * corners' top-left and the texture coordinate (0..1) of the corner at texture pixel xs[i], ys[i].
     */
    public float[] buildVertices(int[] xs, int[] ys) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
        for (int i = 0; i < xs.length; i++) {
            minX = Math.min(minX, xs[i]);
            minY = Math.min(minY, ys[i]);
        }
        float[] v = new float[xs.length * 4];
        for (int i = 0; i < xs.length; i++) {
            // Positions relative to the top-left, e.g. xs {10, 50} gives 0 and 40.
            v[i * 4] = xs[i] - minX;
            v[i * 4 + 1] = ys[i] - minY;
            // E.g. x 64 in a 256-wide texture gives u 0.25. A zero size gives 0 instead of
            // dividing by it.
            v[i * 4 + 2] = width > 0 ? xs[i] / (float) width : 0;
            v[i * 4 + 3] = height > 0 ? ys[i] / (float) height : 0;
        }
        return v;
    }

    /** {width, height, u0, v0, u1, v1} of a frame, as Sprite2DSetTextureAtlas takes it. */
    public float[] frameMap(int frame) {
        RectF r = getFrameRect(frame);
        // E.g. frame (64, 0)-(128, 32) in 256 x 256 gives {64, 32, 0.25, 0, 0.5, 0.125}.
        return new float[]{r.width(), r.height(), r.left / width, r.top / height, r.right / width, r.bottom / height};
    }
}
