package app.atlas;

import android.opengl.GLES20;
import android.opengl.Matrix;

import app.view.Rect2;

import mobi.teldebex.gamelib.GLView;

/**
 * A view state: a viewport and the matrix the shaders get while it is current (GLView.pushMatrix).
 * The matrix maps pixels of the viewport (y down) to GL, after the model transform: turned by the
 * angles (about x, then y), moved by the position, then scaled about the viewport centre.
 */
public class GradientSprite {
    /** The viewport: left, top, and the width in right, the height in bottom, as Rect2 is used by GLView. */
    public final Rect2 offset;
    public final float[] matrix = new float[16];
    public float x, y, z;
    public float scale = 1;
    public float angleX, angleY;

    public GradientSprite(int width, int height) {
        this(new Rect2(0, 0, width, height));
    }

    /** Uses the given rectangle itself, so a state made on GLView.rootClip follows the surface. */
    public GradientSprite(Rect2 viewport) {
        // Not copied: changes to the rectangle show in the next reset.
        offset = viewport;
        update();
    }

    public void resize(int width, int height) {
        // Takes effect only at the next update or reset.
        offset.right = width;
        offset.bottom = height;
    }

    public void setPosition(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /** Angles in degrees. */
    public void setAngles(float angleX, float angleY) {
        this.angleX = angleX;
        this.angleY = angleY;
    }

    /** Recomputes the matrix. */
    public void update() {
        float w = width(), h = height();
        // The z range grows with the viewport, e.g. 800 x 480 gives (800 + 480) * 8 + 1 = 10241.
        // The +1 keeps it non-zero.
        float depth = (w + h) * 8 + 1;
        // y runs down (top 0, bottom h). Math.max keeps orthoM from getting a zero-width or
        // zero-height range, which it rejects.
        Matrix.orthoM(matrix, 0, 0, Math.max(w, 1), Math.max(h, 1), 0, -depth, depth);
        // Applied to vertices in reverse order: rotate, then move by position minus half the size,
        // then scale, then move the centre back. With x = y = 0 the centre stays put at any scale.
        Matrix.translateM(matrix, 0, w / 2, h / 2, 0);
        Matrix.scaleM(matrix, 0, scale, scale, scale);
        Matrix.translateM(matrix, 0, x - w / 2, y - h / 2, z);
        Matrix.rotateM(matrix, 0, angleX, 1, 0, 0);
        Matrix.rotateM(matrix, 0, angleY, 0, 1, 0);
    }

    /** Applies the viewport and recomputes the matrix; GLView calls it when the state becomes current. */
    public void reset() {
        // GL viewports count from the bottom, so y flips, e.g. screen 1080, top 100, height 200
        // gives 780.
        GLES20.glViewport(offset.left, GLView.screenHeight - offset.top - height(), width(), height());
        update();
    }

    // An empty viewport (rootClip before the first clip) stands for the whole surface.
    private int width() {
        return offset.right > 0 ? offset.right : GLView.screenWidth;
    }

    private int height() {
        return offset.bottom > 0 ? offset.bottom : GLView.screenHeight;
    }
}
