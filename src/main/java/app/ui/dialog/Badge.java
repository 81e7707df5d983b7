/*
 * Holds a full-screen sprite filled with one color plus a text label, and draws nothing unless
 * visible is set: the color fill only when draw is forced, the label every time, centred on screen
 * and shifted down by offs.
 */
package app.ui.dialog;

import app.atlas.Sprite;
import app.view.text.TextLabel;

import mobi.teldebex.gamelib.GLView;

public class Badge {
    public final int layer;
    public final Sprite sprite;
    public TextLabel label;
    public String text = null;
    public boolean visible = false;

    public Badge(int layer, int color) {
        this.layer = layer;
        sprite = new Sprite(0, 0);
        sprite.fill(GLView.screenWidth, GLView.screenHeight, color);
    }

    public void draw(boolean force, float offs) {
        if (!visible) return;
        if (force) {
            GLView.Sprite2DDraw(sprite.handle, 0.0f, 0.0f);
        }

        GLView.MyStringDrawLinesAll(label.handle, GLView.screenWidth / 2, GLView.screenHeight / 2 + offs, 3);
    }
}
