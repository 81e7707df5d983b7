package app.engine.view.debug;

import android.graphics.PointF;
import android.view.MotionEvent;

import app.atlas.Line2D;

/** Trace of the touch points while GLView.recordingTouch is on; a new press starts a new trace. */
public class TouchRecorder {
    public static final PointF[] points = new PointF[256];
    public static int count;
    /** The line GLView draws the trace with, made on the first frame that draws one. */
    public static Line2D line;

    public static void record(int action, float x, float y) {
        // A press empties the trace. Earlier points are overwritten, not cleared.
        if (action == MotionEvent.ACTION_DOWN) count = 0;
        // After 256 points, further moves are dropped until the next press.
        if (count < points.length) {
            // Each slot's PointF is made once and reused by later traces.
            if (points[count] == null) points[count] = new PointF();
            points[count++].set(x, y);
        }
    }
}
