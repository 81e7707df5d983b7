package app.atlas;

import android.graphics.RectF;

import mobi.teldebex.gamelib.GLView;

/** A native Shard2D: a sprite whose shape is a triangle mesh (a quad for a plain frame). */
public class Shard extends Sprite {

    public Shard(float anchorX, float anchorY) {
        super(GLView.Shard2DNew(anchorX, anchorY));
    }

    /** The frame as a quad mesh, corners right-top, left-top, right-bottom, left-bottom. */
    @Override
    public Sprite setTexture(int atlas, int frame) {
        TextureAtlas a = TextureAtlasManager.getAtlas(atlas);
        RectF r = a.getFrameRect(frame);
        // Truncated to whole pixels. The order follows the corner order buildVertices and the
        // native mesh expect.
        int[] xs = {(int) r.right, (int) r.left, (int) r.right, (int) r.left};
        int[] ys = {(int) r.top, (int) r.top, (int) r.bottom, (int) r.bottom};
        // buildVertices places the top-left corner at 0, 0, so the mesh has the frame's size.
        GLView.Shard2DSetTextureAtlas(handle, atlas, frame, a.buildVertices(xs, ys), a.texId, 0);
        return this;
    }

    @Override
    public Sprite setColor(int argb) {
        // The Shard2D setter, since the handle was made by Shard2DNew.
        GLView.Shard2DSetColorOne(handle, argb);
        return this;
    }
}
