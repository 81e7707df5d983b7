/*
 * Base for touch-driven dialog controls: a small state machine, press and focus tracking shared
 * through static fields, and drawing at an offset position. A state change is requested through
 * pendingState and takes effect only at the next update(), which recomputes stateGroup,
 * acceptsTouch and inactive, then advances the tween that belongs to the state. onTouch turns
 * Android motion actions into pressed and focused changes and reports eventCode to the listener on
 * release. Both update and onTouch cast this to Button, so every subclass used with them must be a
 * Button.
 */
package app.ui.dialog;

import android.content.res.Configuration;
import android.graphics.PointF;
import android.view.MotionEvent;

import app.view.AppUtils;
import app.view.Rect2;
import app.view.anim.EasingTween;
import app.view.anim.TweenSet;
import app.ads.PlaceException;

import mobi.teldebex.gamelib.GLView;

public abstract class TouchControl {
    public interface Listener {
        void onEvent(TouchControl source, int code);
    }

    /**
     * Scratch rectangle shared by every clipped control in render.
     */
    public static final Rect2 hitTestRect = new Rect2();
    /**
     * At most one control is pressed and one holds exclusive focus at a time, across all controls.
     */
    public static TouchControl pressedWidget = null;
    public static TouchControl focusedWidget = null;

    public final float width;
    public final float height;
    public final boolean touchable;
    public final boolean exclusiveFocus;
    public final Listener listener;
    public int eventCode;
    /**
     * Requested through pendingState and applied in update; stateGroup is state / 10.
     */
    public int state = -1;
    public int stateGroup = -1;
    public int pendingState = -1;
    public boolean clipped = false;
    public boolean acceptsTouch;
    public boolean inactive;
    public final PointF position;
    public TweenSet pressTween, releaseTween, activeTween;
    public static final float unitScale;

    static {
        // If no scale has been set yet, derives it from the screen height in landscape or square
        // orientation, else the width, in dp divided by 50; e.g. 400 dp gives 8. GLView.activity
        // and the screen sizes must be ready before this class first loads.
        if (AppUtils.scale == -1.0f) {
            int orientation = GLView.activity.getResources().getConfiguration().orientation;
            AppUtils.scale = AppUtils.pxToDp(orientation == Configuration.ORIENTATION_LANDSCAPE
                    || orientation == Configuration.ORIENTATION_SQUARE
                    ? GLView.screenHeight : GLView.screenWidth) / 50.0f;
        }
        // unitScale is that scale times the pixel size of 1 dp.
        unitScale = AppUtils.scale * AppUtils.dpToPx(1);
    }


    public abstract void draw(float x, float y);

    /**
     * Returns whether the touch changed this control; only the up action reports to the listener.
     */
    public boolean onTouch(int action, float x, float y) {
        boolean changed = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (acceptsTouch && touchable) {
                    // The hit test is half-open: the top and left edges count, the bottom and
                    // right edges don't.
                    float ox = x - (position.x + 0.0f);
                    float oy = y - (position.y + 0.0f);
                    if (ox >= 0 && ox < width && oy >= 0 && oy < height) {
                        ((Button) this).setPressed(true);
                        changed = true;
                        pressedWidget = this;
                        // With exclusive focus the control keeps getting moves and stays pressed
                        // on release; otherwise focus is cleared.
                        focusedWidget = exclusiveFocus ? this : null;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (focusedWidget == this) {
                    // Focus is dropped once the control leaves the touchable 50s states, but this
                    // move still counts as a change.
                    if (!acceptsTouch) {
                        focusedWidget = null;
                    }
                    changed = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pressedWidget == this) {
                    x = position.x;
                    // A focused control stays pressed and keeps both statics; others release them
                    // and unpress, reporting a change only when enabled.
                    if (focusedWidget == this) {
                        changed = true;
                    } else {
                        changed = false;
                        pressedWidget = null;
                        focusedWidget = null;
                        Button wb = (Button) this;
                        if (wb.enabled) {
                            Button.Appearance appearance = wb.appearance;
                            if (appearance != null) {
                                Button.SpriteAppearance sa = (Button.SpriteAppearance) appearance;
                                if (sa.hasPressedSprite) {
                                    sa.useAltSprite = sa.useAltSprite;
                                }
                            }
                            wb.setPressed(false);
                            changed = true;
                        }
                    }
                }

                if (changed) {
                    // The listener gets eventCode, which is -1 unless a caller sets it.
                    listener.onEvent(this, eventCode);
                }
                break;
            default:
                break;
        }

        return changed;
    }

    /**
     * Touchable controls must have a listener; non-touchable ones ignore the one given. The
     * control starts in state 0, so it is inactive until a state is requested.
     */
    public TouchControl(float w, float h, boolean touch, boolean focus, Listener listener) {
        width = w;
        height = h;
        touchable = touch;
        if (touch) {
            if (listener == null) {
                throw new PlaceException(11, 0);
            }
            this.listener = listener;
        } else {
            this.listener = null;
        }
        eventCode = -1;
        exclusiveFocus = focus;
        state = 0;
        updateState();
        position = new PointF(0, 0);

        pressTween = new TweenSet();
        // Slot 0 runs 0 to 1 while growing (state 20) and 1 to 0 while shrinking (state 40);
        // update passes it to setScale.
        pressTween.setTween(0, new EasingTween(0.0f, 1.0f, 400, 4));
        releaseTween = new TweenSet();
        releaseTween.setTween(0, new EasingTween(1.0f, 0.0f, 400, 2));
        activeTween = null;
    }

    /**
     * Adds position to the parent offset and skips inactive controls. A clipped control is drawn
     * only when beginClip accepts the rectangle, and endClip follows each accepted begin.
     */
    public final void render(float x, float y) {
        if (inactive) return;
        x += position.x;
        y += position.y;

        if (clipped) {
            hitTestRect.left = (int) x;
            hitTestRect.top = (int) y;
            hitTestRect.right = (int)width;
            hitTestRect.bottom = (int)height;
            if (GLView.beginClip(hitTestRect)) {
                draw(x, y);
                GLView.endClip();
            }
        } else {
            draw(x, y);
        }
    }

    public final void beginPress() {
        // Ignored while already growing; starts from state 0 or from a shrink in progress,
        // rewinding the tween.
        if (stateGroup == 2)
            return;

        if (state == 0 || stateGroup == 4) {
            pendingState = 20;
            pressTween.rewindAll();
        }
    }

    public final void beginRelease() {
        // Ignored while already shrinking; only a control in the 20s or 50s can start shrinking.
        if (stateGroup == 4)
            return;

        if (stateGroup == 5 || stateGroup == 2) {
            pendingState = 40;
            releaseTween.rewindAll();
        }
    }

    public final void update(int tick) {
        // A requested state takes effect here, one tick after it was set, and clears activeTween
        // so the new state's tween is picked fresh.
        if (pendingState != -1) {
            state = pendingState;
            pendingState = -1;
            updateState();
            activeTween = null;
        }

        Button widgetButton = (Button) this;
        Button.Appearance appearance = widgetButton.appearance;
        // Every control other than the pressed one is unpressed on each tick, even an inactive
        // one.
        if (pressedWidget != widgetButton) {
            widgetButton.setPressed(false);
        }

        if (inactive)
            return;

        switch (state) {
            case 20:
                if (activeTween == null) {
                    activeTween = pressTween;
                }
                // When the grow tween finishes the control moves to 50, the touchable resting
                // state.
                if (activeTween.update(tick)) {
                    pendingState = 50;
                }
                widgetButton.setScale(activeTween.valueAt(0));
                break;

            case 40:
                if (activeTween == null) {
                    activeTween = releaseTween;
                }
                boolean done = activeTween.update(tick);
                if (done) {
                    pendingState = 0;
                }
                // After shrinking, the background returns to full enabled alpha before the control
                // goes back to inactive state 0.
                if (done) {
                    widgetButton.applyColor(widgetButton.enabledAlpha, widgetButton.currentColor);
                }
                widgetButton.setScale(activeTween.valueAt(0));
                break;

            case 51:
                // States 51 and 52 fade the background alpha; label and icon switch at the first
                // tick, and the state returns to 50 when the fade finishes.
                if (widgetButton.activeTween == null) {
                    widgetButton.activeTween = widgetButton.offTween;
                    widgetButton.refreshColors(false);
                }
                if (widgetButton.activeTween.update(tick)) {
                    widgetButton.pendingState = 50;
                }
                widgetButton.applyColor((int) widgetButton.activeTween.valueAt(4), widgetButton.currentColor);
                break;

            case 52:
                if (widgetButton.activeTween == null) {
                    widgetButton.activeTween = widgetButton.onTween;
                    widgetButton.refreshColors(true);
                }
                if (widgetButton.activeTween.update(tick)) {
                    widgetButton.pendingState = 50;
                }
                widgetButton.applyColor((int) widgetButton.activeTween.valueAt(4), widgetButton.currentColor);
                break;

            default:
                break;
        }
    }

    @Override
    public void finalize() throws Throwable {
        if (pressedWidget == this) {
            pressedWidget = null;
        }
        if (focusedWidget == this) {
            focusedWidget = null;
        }
        super.finalize();
    }

    public final void updateState() {
        stateGroup = state / 10;
        // states 50..59 accept touches; state 0 is neither drawn nor updated
        acceptsTouch = stateGroup == 5;
        inactive = state == 0;
    }
}
