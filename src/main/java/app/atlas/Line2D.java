package app.atlas;

import mobi.teldebex.gamelib.GLView;

/** A native Line2D; colour, width and drawing go through the GLView Line2D natives. */
public class Line2D {
    /**
     * The native object's id, passed to every Line2D native call.
     */
    public final long handle;

    public Line2D(float maxThick) {
        handle = GLView.Line2DNew(maxThick);
    }

    public void setLine(float x0, float y0, float x1, float y1) {
        GLView.Line2DSetLine(handle, x0, y0, x1, y1);
    }
}
