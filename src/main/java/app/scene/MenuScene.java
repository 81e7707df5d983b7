/*
 * Drives an overlay menu of seven region buttons, a title, two side gradients, a close button and
 * a sound button, drawn over an optional globe. Callers request a transition by writing
 * pendingState. update applies the request on its next call, starts the matching press or release
 * slide on every control, advances the show or hide tween set and feeds channel 4 of that set into
 * setFade. Once the set is dirty and every control has reached its end state, update queues the
 * next state itself. draw reads channels 2 and 3 of the same set as horizontal and vertical
 * offsets.
 */
package app.scene;

import android.opengl.GLES20;

import app.atlas.GLCapability;
import app.atlas.Sprite;
import app.atlas.TextureAtlasManager;
import app.earth.EarthRenderer;
import app.map.ButtonLabels;
import app.ui.dialog.Button;
import app.ui.dialog.TouchControl;
import app.view.AppUtils;
import app.view.anim.EasingTween;
import app.view.anim.Tween;
import app.view.anim.TweenSet;
import app.settings.Settings2;
import app.view.text.TextLabel;

import mobi.nullkm.earth3d.R;
import mobi.teldebex.gamelib.GLView;

public class MenuScene {
    /**
     * Four packed ARGB colors shared by both gradients. setFade rewrites them in place and pushes
     * them again. They are initialized at declaration so they exist before the constructor's
     * setGradient calls.
     */
    public final int[] colorBuffer = new int[4];
    public final TextLabel titleLabel;
    public final float shadowOffset;
    public final Button[] buttons;
    public final Sprite leftGradient;
    public final Sprite rightGradient;
    public final float titleY;
    public final float margin;
    public final float sideInset;
    /**
     * The last fade value applied. The constructor sets it to -1 so that its first setFade(0) is
     * not skipped by the equality check.
     */
    public float alpha;
    public final TweenSet showAnim;
    public final TweenSet hideAnim;
    public final Tween pulseAnim;
    public boolean animating;
    public int index;
    public final Button leftSprite;
    public final Button rightSprite;
    public TextLabel message;
    /**
     * The requested next state, or -1 for none. It is read and cleared only at the start of
     * update.
     */
    public int pendingState;
    // 0 = showing, 1 = shown, 2 = hiding, 3 = hidden
    public int state;
    public final MainMenuScreen host;
    public final EarthRenderer callback;
    private static final int FADE_TIME = 400;

    /**
     * True only when the close button, the sound button and all seven buttons report the given
     * state. The non-short-circuit & means every control is checked.
     */
    public final boolean allSpritesIn(int state) {
        boolean all = leftSprite.state == state & rightSprite.state == state;
        for (Button b : buttons) {
            all &= b.state == state;
        }
        return all;
    }
    
    /**
     * Returns false without drawing anything only when hidden (state 3). Every other state,
     * including the initial -1, draws the whole scene and returns true.
     */
    public boolean draw(boolean drawMap) {
        if (state == 3) return false;
        if (drawMap) {
            GLES20.glClearColor(0, 0, 0, 1);
            callback.draw();
        }
        float gpOffsetVert = 0;
        float gpOffsetHoriz = 0;
        // The offsets come from a tween set only while showing or hiding. In any other state they
        // stay 0, so everything sits at rest.
        switch (state) {
            case 0:
                gpOffsetHoriz = showAnim.valueAt(2);
                gpOffsetVert = showAnim.valueAt(3);
                break;
            case 2:
                gpOffsetHoriz = hideAnim.valueAt(2);
                gpOffsetVert = hideAnim.valueAt(3);
                break;

        }


        GLView.Sprite2DDraw(leftGradient.handle, 0, 0);
        GLView.Sprite2DDraw(rightGradient.handle, GLView.screenWidth, 0);


        // The shadow copy is drawn first, shifted by shadowOffset on both axes, so the real title
        // drawn next covers it.
        TextureAtlasManager.beginShadow();
        titleLabel.draw(GLView.screenWidth / 2 + shadowOffset, titleY + gpOffsetVert + shadowOffset, 0, 1);
        TextureAtlasManager.endShadow();
        titleLabel.draw(GLView.screenWidth / 2, gpOffsetVert + titleY, 0, 1);

        if (message != null) {
             // The message slides with the horizontal offset. At the start of showing it sits at
             // sideInset/2 - sideInset, for example -140 when sideInset is 280.
             GLView.MyStringDrawLinesAll(message.handle, sideInset / 2f + gpOffsetHoriz, margin / 2f, 3);
        }
        // While animating, capability mode 2 is enabled and the pulse value is fed as program
        // time. Each control then gets its negated position just before it renders, and the
        // previous mode is restored after the last control.
        if (animating) {
            GLCapability.enable(2);
            GLView.ProgramSetTime(pulseAnim.value);
        }
        for (TouchControl b : buttons) {
            if (animating) {
                GLCapability.setOffset(-b.position.x);
                GLView.ProgramSetParam2(-b.position.y);
            }
            b.render(0, 0);
        }
        if (animating) {
            GLCapability.setOffset(-leftSprite.position.x);
            GLView.ProgramSetParam2(-leftSprite.position.y);
        }
        leftSprite.render(0, 0);
        if (animating) {
            GLCapability.setOffset(-rightSprite.position.x);
            GLView.ProgramSetParam2(-rightSprite.position.y);
        }
        rightSprite.render(0, 0);
        if (animating) {
            GLCapability.enable(GLCapability.previousMode);
        }
        return true;
    }
    
    public MenuScene(MainMenuScreen host, EarthRenderer callback) {
        this.host = host;
        this.callback = callback;
        // On a 1200x800 screen, btnW is 300, leftW is 600 and btnH is 80.
        float btnW = GLView.screenWidth * 0.25f;
        float leftW = GLView.screenWidth * 0.5f;
        float btnH = GLView.screenHeight * 0.1f;
        buttons = new Button[7];
        for (int i = 0; i < 7; i++) {
            boolean leftBigButton = i == 0;
            Button b = Button.createPlate(host,leftBigButton ? leftW : btnW, btnH,
                    AppUtils.pxToDp(btnW * 0.01f));
            b.initSpriteDefault(R.drawable.btn232, 0x66cccc, 0x336666);
            b.setLabel(ButtonLabels.regionShort[i], 0, 0, 1, 0xff330000, 0xffcc9966);
            buttons[i] = b;
            b.eventCode = i;
            if (leftBigButton) {
                // Button 0 is centered horizontally at y = screenHeight - btnH. Its slide runs on
                // channel 3, from btnH to 0 on press and back on release.
                b.position.set((GLView.screenWidth - leftW) / 2, GLView.screenHeight - btnH);
                b.pressTween.setTween(3,
                        new EasingTween(btnH, 0, 400, 7));
                b.releaseTween.setTween(3,
                        new EasingTween(0, btnH, 400, 2));
            } else {
                boolean leftSide;
                float yTile = 3.5f;
                int xTile;
                switch (i) {
                    case 1:
                        yTile = 1;
                        xTile = 11;
                        leftSide = false;
                        break;
                    case 2:
                        xTile = 12;
                        leftSide = false;
                        break;

                    case 3:
                        xTile = 0;
                        leftSide = true;
                        break;

                    case 4:
                        yTile = 1;
                        xTile = 1;
                        leftSide = true;
                        break;
                    case 5:
                        yTile = 6;
                        xTile = 1;
                        leftSide = true;
                        break;
                    case 6:
                        yTile = 6;
                        xTile = 11;
                        leftSide = false;
                        break;
                    default:
                        yTile = 0;
                        xTile = 0;
                        leftSide = true;
                        break;

                }
                // xTile counts twelfths of the free width, so 0 is flush left and 12 is flush
                // right. For example, button 2 on 1200x800 gets xPos = 900*12/12 = 900 and yPos =
                // 3.5*80*1.25 = 350.
                float xPos = (GLView.screenWidth - btnW) * xTile / 12f;
                float yPos = yTile * btnH * 1.25f;
                b.position.set(xPos, yPos);

                // The start offset places each button just off screen on its own side. A
                // right-side button at xPos 900 starts at +300, which is x 1200. A left-side
                // button starts at -xPos - btnW, which puts it at x -btnW.
                b.pressTween.setTween(2,
                        new EasingTween(leftSide ? (-xPos - btnW) : (GLView.screenWidth - xPos), 0, 400, 7));
                b.releaseTween.setTween(2,
                        new EasingTween(0, leftSide ? (-xPos - btnW) : (GLView.screenWidth - xPos), 400, 6));
            }
        }

        // margin and sideInset must be set before the gradients, title and tween sets below, which
        // all use them. For example, on 1200x800 margin is 80, centerWidth is 640 and sideInset is
        // 280.
        margin = GLView.screenHeight * 0.1f;
        float centerWidth = GLView.screenHeight - margin * 2;
        sideInset = (GLView.screenWidth - centerWidth) / 2f;
        leftGradient = new Sprite(0,0);
        leftGradient.setGradient(sideInset, margin, colorBuffer);
        rightGradient = new Sprite(1,0);
        rightGradient.setGradient(sideInset, margin, colorBuffer);
        alpha = -1;
        // This runs after both gradients exist, because setFade pushes its colors to them.
        setFade(0);
        TextLabel title = TextLabel.create(ButtonLabels.selectRegionTitle, 0,
                (int) (centerWidth - GLView.screenWidth * 0.04f), margin, 1);
        GLView.MyStringSetColor(title.handle, 0xff66ccff);
        titleLabel = title;
        shadowOffset = title.getHeight() * 0.05f;
        // Centers the title vertically within the top margin band.
        titleY = (margin - title.getHeight()) / 2f;
        showAnim = new TweenSet();
        // The show tweens move channel 3 from -margin to 0, channel 2 from -sideInset to 0, and
        // channel 4 (the fade) from 0 to 1. The hide set runs each channel in reverse over the
        // same FADE_TIME.
        showAnim.setTween(3, new EasingTween(-margin, 0, FADE_TIME, 3));
        showAnim.setTween(2, new EasingTween(-sideInset, 0, FADE_TIME, 3));
        showAnim.setTween(4, new EasingTween(0, 1, FADE_TIME, 0));
        hideAnim = new TweenSet();
        hideAnim.setTween(3, new EasingTween(0, -margin, FADE_TIME, 1));
        hideAnim.setTween(2, new EasingTween(0, -sideInset, FADE_TIME, 1));
        hideAnim.setTween(4, new EasingTween(1, 0, FADE_TIME, 0));
        // The pulse runs from 0 to 1 over 4000 units of inc. It is rewound on each state change
        // and advanced only while animating.
        pulseAnim = new EasingTween(0, 1, 4000, true);
        animating = false;
        leftSprite = host.makeCloseButton(margin);
        rightSprite = host.makeSoundButton(margin);
        pendingState = -1;
        state = -1;

    }

    public final void setFade(float f) {
        if (alpha == f) return;
        alpha = f;
        // The fade becomes the alpha byte of a grey: f = 0.5 gives 127, so the color is
        // 0x7f666666. Entries 2 and 3 get that grey, and entries 0 and 1 get fully transparent
        // black.
        int a = ((int) (f * 0xff)) << 24;
        int col = a | 0x666666;
        colorBuffer[3] = col;
        colorBuffer[2] = col;
        colorBuffer[1] = 0;
        colorBuffer[0] = 0;
        leftGradient.setColors(colorBuffer);
        rightGradient.setColors(colorBuffer);
    }

    public void update(int inc, boolean drawMap) {
        // A request equal to the current state is ignored and left in place. Any other request is
        // applied here, on the first update after it was made, so a draw in between still sees the
        // old state.
        if (pendingState != -1 && pendingState != state) {
            pulseAnim.rewind();
            animating = true;
            // Entering showing starts every control's press slide and the show tweens, and sets
            // the sound button's alternate sprite from the sound setting. Entering hiding starts
            // the release slides. Entering shown leaves animating true, so the pulse keeps
            // running; only entering hidden stops it.
            switch (pendingState) {
                case 0:
                    for (Button b : buttons) {
                        b.beginPress();
                    }
                    showAnim.rewindAll();
                    leftSprite.beginPress();
                    rightSprite.beginPress();
                    rightSprite.setAltSprite(!Settings2.soundOff);
                    break;
                case 1:
                    break;
                case 2:
                    for (Button b : buttons) {
                        b.beginRelease();
                    }
                    hideAnim.rewindAll();
                    leftSprite.beginRelease();
                    rightSprite.beginRelease();
                    break;
                case 3:
                    animating = false;
                    break;
            }
            state = pendingState;
            pendingState = -1;
        }
        switch (state) {
            case 0:
                showAnim.update(inc);
                setFade(showAnim.valueAt(4));
                // Showing ends only when the tween set reports dirty and every control has reached
                // state 50. The switch to shown takes effect on the next update.
                if (showAnim.dirty && allSpritesIn(50)) pendingState = 1;
                break;
            case 1:
                break;
            case 2:
                hideAnim.update(inc);
                setFade(hideAnim.valueAt(4));
                // Hiding ends the same way, with every control at state 0, and leads to hidden.
                if (hideAnim.dirty && allSpritesIn(0)) pendingState = 3;
                break;
        }
        if (animating) {
            pulseAnim.advance(inc);
        }
        // Controls update in every state, which lets their own slides reach the end states checked
        // above. The map updates only when drawMap is set, matching draw.
        leftSprite.update(inc);
        rightSprite.update(inc);
        for (Button b : buttons) b.update(inc);
        if (drawMap) {
            callback.update(inc);
        }
    }
}
