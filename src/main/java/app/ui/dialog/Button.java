/*
 * Builds a rectangular dialog button from optional layers (a background sprite tinted by normal or
 * pressed color and an alpha, an icon sprite with an optional second sprite, and a text label) and
 * draws them about the control's centre. layoutFlags gates the setters: flag 1 allows a label,
 * flag 2 an icon and pressed sprite, and flag 0x10 splits the label area. A background from
 * initSprite or initColored must exist before setColors, setEnabled or any press, since they
 * recolor it. TouchControl.update drives scale and alpha tweens that reach the layers through
 * setScale and applyColor.
 */
package app.ui.dialog;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import app.view.AppUtils;
import app.view.anim.EasingTween;
import app.view.anim.TweenSet;
import app.atlas.Sprite;
import app.atlas.TextureAtlasManager;
import app.ads.PlaceException;
import app.view.text.TextLabel;

import mobi.teldebex.gamelib.GLView;

public class Button extends TouchControl {
    /**
     * Read in setTextWithFont on each load: true loads the font texture through loadAtlasFile,
     * false through loadAtlasFromPng.
     */
    public static boolean useAtlasFile = true;
    /**
     * Shared settings for the icon layer; scale is the button scale last applied and baseScale the
     * fit scale found by setTextWithFont, so the drawn size is their product.
     */
    public static abstract class Appearance {
        public final int textureId;
        public float scale;
        public float baseScale;
        public int tint;
        public int alpha;
        public abstract void setAlpha(int val);
        public Appearance(int texture) {
            textureId = texture;
            scale=baseScale=1.0f;
            tint = 0xffffff;
            alpha = 255;
        }
    }

    /**
     * Icon layer made of a normal sprite and, once setPressedSprite runs, a second sprite;
     * useAltSprite picks which one is drawn, but only while hasPressedSprite is true.
     */
    public static class SpriteAppearance extends Appearance {
        public final Sprite normalSprite;
        public Sprite pressedSprite;
        public boolean hasPressedSprite;
        public boolean useAltSprite;

        @Override
        public void setAlpha(int val) {
            if (alpha == val) return;
            alpha=val;
            normalSprite.setColor((val << 24) | tint);
            if (hasPressedSprite && pressedSprite!=null) {
                pressedSprite.setColor((val << 24) + 0);
            }
        }

        public SpriteAppearance(int texture, int index) {
            super(texture);
            normalSprite = Sprite.create();
            normalSprite.setTexture(texture, index);
            hasPressedSprite = false;
            useAltSprite = true;
        }
    }

    /**
     * Inner margin in pixels, converted from dp in the constructor; computeLabelRect and the text
     * setters subtract it on each side.
     */
    public final float inset;
    public final boolean mirrored;
    public final int layoutFlags;
    /**
     * Share of the label area's height given to panel 0 when flag 0x10 is set; panel 1 gets the
     * rest.
     */
    public float splitRatio = 0.0f;

    public int normalColor;
    public int pressedColor;
    public int enabledAlpha;
    public int disabledAlpha;
    /**
     * Alphas for the icon layer only, applied by refreshColors; enabledAlpha and disabledAlpha
     * above are for the background sprite.
     */
    public int enabledBackgroundAlpha = 255;
    public int disabledBackgroundAlpha = 128;

    public Sprite sprite;
    public Appearance appearance;
    public TextLabel label;
    public RectF labelRect;

    /**
     * Label size before scaling, so setScale rescales from it instead of compounding.
     */
    public float labelBaseSize;
    /**
     * Label centre relative to the button centre in unscaled units; draw multiplies it by scale.
     */
    public PointF labelOffset;
    public int labelColor;
    public int disabledLabelColor;
    public int pressedLabelColor;
    public float textOffsetX;
    public Object userData;

    public float scale = 1.0f;

    /**
     * Nine-slice margins returned by initSprite; computeLabelRect uses them only while hasPadding
     * is also true.
     */
    public Rect padding = null;
    public boolean hasPadding = false;


    public int textFlags = 1;

    public boolean enabled = true;

    /**
     * Last values sent to applyColor, kept so unchanged calls return early and so state changes
     * can keep the color while only the alpha moves.
     */
    public int currentAlpha = 0;
    public int currentColor = 0;
    public boolean pressed = false;
    public boolean selected = false;

    /**
     * Alpha fades between enabledAlpha and disabledAlpha, run by TouchControl.update in states 51
     * (off) and 52 (on) through tween slot 4.
     */
    public TweenSet onTween, offTween;

    public Button(Listener listener, float w, float h, float inset,
                   int layout, boolean mirror, float ratio) {
        super(w, h, true, false, listener);
        this.inset = AppUtils.dpToPx(inset);
        layoutFlags = layout;
        mirrored = mirror;
        // flag 0x10 splits the label area into two panels
        if ((layout & 0x10) != 0) {
            // Ratios of 0.1 or less and 0.9 or more are refused, so each panel keeps more than a
            // tenth of the height.
            if (ratio <= 0.1f || ratio >= 0.9f) throw new PlaceException(12, 0);
        }
        splitRatio = ratio;
        // Both alphas are still 0 here, so these tweens fade from 0 to 0 until setColors rebuilds
        // them.
        initAnimations();
    }

    public static Button atPoint(Listener listener, float w, float h, PointF point) {
        Button b = new Button(listener, w, h, 0, 0, false, 0.0f);
        // Becomes state 50 at the first update, so it accepts touches at once, unlike the other
        // factories whose controls stay in inactive state 0.
        b.pendingState = 50;
        b.position.set(point.x, point.y);
        return b;
    }

    public static Button createPlate(Listener listener, float w, float h, float inset) {
        return new Button(listener, w, h, inset, 1, false, 0.0f);
    }

    /**
     * Flags 1 and 2: label plus icon; computeLabelRect reserves one slot of height plus inset for
     * the icon, on the right, or on the left when mirrored.
     */
    public static Button createToggle(Listener listener, float w, float h, float inset, boolean mirror) {
        return new Button(listener, w, h, inset, 3, mirror, 0.0f);
    }

    /**
     * Flag 2 only: icon text through setTextWithFont, and setLabelFull refuses a label.
     */
    public static Button createText(Listener listener, float w, float h, float inset) {
        return new Button(listener, w, h, inset, 2, false, 0.0f);
    }

    /**
     * Lays out each string in the given panel's rectangle and returns the smallest value measure()
     * gives; an empty array returns Float.MAX_VALUE.
     */
    public static float fitFontSize(Button button, String[] texts, int textureId, int panel) {
        RectF rect = button.computeLabelRect(panel);
        float min = Float.MAX_VALUE;
        for (int idx = 0; idx < texts.length; idx++) {
            float h = TextLabel.create(texts[idx], textureId, rect.width(), rect.height(), button.textFlags).measure();
            if (min > h) {
                min = h;
            }
        }
        return min;
    }

    @Override
    public void draw(float x, float y) {
        // The caller passes the top-left corner; every layer is drawn about the centre.
        x += width / 2.0f;
        y += height / 2.0f;

        // While growing (20) or shrinking (40), tween slots 2 and 3 add x and y offsets.
        switch (state) {
            case 20:
                x += pressTween.valueAt(2);
                y += pressTween.valueAt(3);
                break;
            case 40:
                x += releaseTween.valueAt(2);
                y += releaseTween.valueAt(3);
                break;
        }

        // Layers draw back to front: background, icon, label.
        if (sprite != null) {
            GLView.Sprite2DDraw(sprite.handle, x, y);
        }

        if (appearance != null) {
            float ax = textOffsetX * scale + x;
            SpriteAppearance app = (SpriteAppearance) appearance;
            // useAltSprite true shows the normal sprite and false the pressed one;
            // setPressedSprite sets it to false.
            if (app.hasPressedSprite) {
                if (app.useAltSprite) {
                    GLView.Sprite2DDraw(app.normalSprite.handle, ax, y);
                } else {
                    GLView.Sprite2DDraw(app.pressedSprite.handle, ax, y);
                }
            } else {
                GLView.Sprite2DDraw(app.normalSprite.handle, ax, y);
            }
        }

        if (label != null) {
            GLView.MyStringDrawLinesAll(label.handle, x + labelOffset.x * scale, y + labelOffset.y * scale, 3);
        }
    }

    public final void setPressed(boolean _pressed) {
        // A disabled button never shows as pressed; the pressed color swaps in at the current
        // alpha.
        if (!enabled) _pressed = false;
        if (pressed == _pressed)
            return;

        pressed = _pressed;
        applyColor(currentAlpha, pressed ? pressedColor : normalColor);
    }

    /**
     * Sends one scale to all three layers: icon sprites get val times baseScale (0.8 with
     * baseScale 0.5 gives 0.4), the label labelBaseSize times val, the background val itself.
     */
    public final void setScale(float val) {
        if (scale == val)
            return;

        scale = val;

        if (appearance != null) {
            SpriteAppearance app = (SpriteAppearance) appearance;
            if (app.scale != val) {
                app.scale = val;
                app.normalSprite.setScale(val * app.baseScale);

                if (app.hasPressedSprite && app.pressedSprite != null) {
                    app.pressedSprite.setScale(val * app.baseScale);
                }
            }
        }

        if (label != null) {
            label.setSize(labelBaseSize * scale);
        }

        if (sprite != null) {
            sprite.setScale(scale);
        }
    }

    /**
     * Does nothing without an icon or a pressed sprite, whereas isAltSprite throws in the same
     * cases.
     */
    public Button setAltSprite(boolean val) {
        if (appearance == null)
            return this;

        SpriteAppearance sa = (SpriteAppearance) appearance;

        if (!sa.hasPressedSprite)
            return this;

        sa.useAltSprite = val;
        return this;
    }

    public boolean isAltSprite() {
        if (appearance == null)
            throw new PlaceException(12, 117);

        SpriteAppearance sa = (SpriteAppearance) appearance;

        if (!sa.hasPressedSprite)
            throw new PlaceException(12, 17);

        return sa.useAltSprite;
    }


    /**
     * Needs sprite from initSprite or initColored. Keeps only the low 24 bits of color, e.g. alpha
     * 128 with 0x336699 gives 0x80336699.
     */
    public final void applyColor(int alpha, int color) {
        if (currentAlpha == alpha && currentColor == color) return;
        currentAlpha = alpha;
        currentColor = color;
        sprite.setColor(((alpha << 24) + (color & 0xffffff)));
    }

    /**
     * Returns the text area for a panel, relative to the button centre. Example: width 200, height
     * 60, inset 10, flag 2 only, not mirrored: l 10, w 180, h 40; w shrinks by 50 to 130, giving
     * (-90, -20, 40, 20).
     */
    public RectF computeLabelRect(int panel) {
        float l = inset;
        float w = width - inset * 2.0f;

        // Padding replaces the horizontal bounds here and the vertical ones further down, after h
        // has sized the icon slots, so the slots follow the inset-based height.
        if (hasPadding && padding != null) {
            l = padding.left;
            w = width - padding.left - Math.abs(padding.right);
        }

        float t = inset;
        float h = height - inset * 2.0f;

        final boolean rightIcon = (layoutFlags & 2) != 0;
        final boolean rightCheck = (layoutFlags & 4) != 0;
        // With both slots, one sits on each side, so the start moves by one slot and the width
        // shrinks by two.
        if (rightIcon && rightCheck) {
            w -= (h + inset) * 2.0f;
            l += (h + inset);
        } else if (rightIcon || rightCheck) {
            w -= (h + inset);
            if (mirrored) {
                l += (h + inset);
            }
        }

        if (hasPadding && padding != null) {
            t = padding.top;
            h = height - padding.top - Math.abs(padding.bottom);
        }

        // With ratio 0.25 and h 40, panel 0 gets height 10 and panel 1 starts 10 lower with height
        // 30; any other panel number throws.
        if ((layoutFlags & 0x10) != 0) {
            switch (panel) {
                case 0:
                    h = h * splitRatio;
                    break;
                case 1:
                    t += h * splitRatio;
                    h = h * (1.0f - splitRatio);
                    break;
                default:
                    throw new PlaceException(12, 6);
            }
        }

        // Moves the origin to the button centre, matching how draw places labelOffset.
        l -= width / 2.0f;
        t -= height / 2.0f;

        return new RectF(l, t, l + w, t + h);
    }

    public Button initSpriteDefault(int textureId, int normalColor, int pressedColor) {
        initSprite(textureId, normalColor, pressedColor, 255, 128);
        return this;
    }

    public Button initSprite(int textureId, int normalColor, int pressedColor,
                             int enabledAlpha, int disabledAlpha) {
        // The background is sliced to the button size, and the slice margins are kept as padding.
        sprite = Sprite.create();
        padding = sprite.slice(textureId, (int) width, (int) height);
        setColors(normalColor, pressedColor, enabledAlpha, disabledAlpha);
        return this;
    }

    public Button initColored(int normalColor, int pressedColor, int enabledAlpha, int disableAlpha) {
        Sprite sprite = Sprite.create();
        // Filled with the normal color at enabled alpha straight away; setColors then records the
        // colors, the color cache and the tweens.
        sprite.fill(width, height, (enabledAlpha << 24) + (normalColor & 0xffffff));
        this.sprite = sprite;
        setColors(normalColor, pressedColor, enabledAlpha, disableAlpha);
        return this;
    }

    public Button setCenteredText(String name, int fontId, int color) {
        // Without flag 1 the text is centred over the inner width; with it the text takes a square
        // slot at the right end, or the left end when mirrored, the same side computeLabelRect
        // leaves free for flag 2.
        if ((layoutFlags & 1) == 0) {
            setTextWithFont(name, fontId, color, width - inset * 2.0f, 1);
        } else {
            setTextWithFont(name, fontId, color, Math.min(width, height) - inset * 2.0f,
                    mirrored ? 4 : 8);
        }
        return this;
    }

    public Button setTextWithFont(String fontTexName, int fontId, int color, float maxSize, int align) {
        // Needs flag 2, a font texture name, an index other than -1, and a texture that loads,
        // since -1 means loading failed. It replaces any earlier appearance, so a pressed sprite
        // is dropped.
        if ((layoutFlags & 2) == 0) {
            throw new PlaceException(12, 11);
        }

        if (fontTexName == null || fontId == -1) {
            throw new PlaceException(12, 12);
        }

        final int textureId;
        if (useAtlasFile) {
            textureId = TextureAtlasManager.loadAtlasFile(fontTexName);
        } else {
            textureId = TextureAtlasManager.loadAtlasFromPng(fontTexName);
        }
        if (textureId == -1) {
            throw new PlaceException(12, 13);
        }

        appearance = new SpriteAppearance(textureId, fontId);
        SpriteAppearance sa = (SpriteAppearance) appearance;
        // The sprite is fitted into maxSize by the inner height; the scale that fit needs becomes
        // baseScale, so later setScale calls multiply it instead of overwriting it.
        final float height = this.height - inset * 2.0f;
        sa.normalSprite.setSize(maxSize, height);
        sa.baseScale = sa.normalSprite.getScale();

        float textWidth = sa.normalSprite.scaledWidth();

        sa.tint = color;
        // Opaque at first; the 24-bit color is kept as tint for later alpha changes.
        sa.normalSprite.setColor(0xff000000 + color);

        float textPos = 0;
        // Places the text centre in button coordinates: 1 centres it, 4 puts its left edge at the
        // inset, 8 its right edge; other values leave 0. E.g. width 200, inset 10, text 40 wide,
        // align 8: 200 - 10 - 20 = 170, so textOffsetX is 70.
        switch (align) {
            case 1:
                textPos = width / 2.0f;
                break;
            case 4:
                textPos = inset + textWidth / 2.0f;
                break;
            case 8:
                textPos = width - inset - textWidth / 2.0f;
                break;
        }

        textOffsetX = textPos - width / 2.0f;
        return this;
    }

    public Button setLabel(String text, int textureId,
                           float fontSize, int align, int color, int disabledColor) {
        // The pressed label color is the same as the normal one.
        setLabelFull(text, textureId, fontSize, align, color, disabledColor, color);
        return this;
    }

    public Button setLabelFull(String text, int textureId, float fontSize, int align, int color, int disabledColor, int pressedColor) {
        // Needs flag 1. The label is fitted to panel 0, so with a split it fills only the first
        // panel.
        if ((layoutFlags & 1) == 0) {
            throw new PlaceException(12, 8);
        }

        labelColor = color;
        disabledLabelColor = disabledColor;
        this.pressedLabelColor = pressedColor;

        labelRect = computeLabelRect(0);

        label = TextLabel.create(text, textureId, labelRect.width(), labelRect.height(), textFlags);

        // A positive fontSize in pixels becomes a size factor relative to the font height at size
        // 1; zero or less keeps the label's own size.
        if (fontSize > 0.0f) {
            final float dp = AppUtils.pxToDp(fontSize);
            label.setSize(AppUtils.dpToPx(dp) / GLView.MyFontGetHeight(label.font.handle, 1.0f));
        }
        // Recorded before measuring so setScale always rescales from this size.
        labelBaseSize = label.size;

        label.measure();

        refreshColors(enabled);

        // Positions by the widest line: left edge by default, centred when align has flag 1, right
        // edge with flag 8; flag 1 wins if both are set.
        final float widthMax = GLView.MyStringGetWidthMax(label.handle);
        float offX = labelRect.left + (widthMax / 2.0f);
        if ((align & 1) != 0) {
            offX = labelRect.centerX();
        } else if ((align & 8) != 0) {
            offX = labelRect.right - (widthMax / 2.0f);
        }

        labelOffset = new PointF(offX, labelRect.centerY());
        return this;
    }

    public Button setPressedSprite(int index, int offs) {
        // Needs flag 2, an index other than -1 and an appearance from setTextWithFont. The new
        // sprite gets baseScale, not the current button scale, and useAltSprite becomes false so
        // draw shows it until setAltSprite(true).
        if ((layoutFlags & 2) == 0) {
            throw new PlaceException(12, 14);
        }
        if (index == -1) {
            throw new PlaceException(12, 15);
        }
        if (appearance == null) {
            throw new PlaceException(12, 16);
        }

        SpriteAppearance sa = (SpriteAppearance) appearance;

        sa.pressedSprite = Sprite.create();
        sa.pressedSprite.setTexture(sa.textureId, index);
        sa.pressedSprite.setScale(sa.baseScale);
        sa.hasPressedSprite = true;
        sa.useAltSprite = false;
        return this;
    }

    public Button setColors(int normalColor, int pressedColor, int enabledAlpha, int disabledAlpha) {
        // Out-of-range alphas throw before anything changes, and a background sprite must already
        // exist.
        if (enabledAlpha < 0 || enabledAlpha > 255)
            throw new PlaceException(12, 3, "val= " + enabledAlpha);
        if (disabledAlpha < 0 || disabledAlpha > 255)
            throw new PlaceException(12, 4, "val= " + disabledAlpha);

        if (sprite == null) {
            throw new PlaceException(12, 5);
        }

        // Only normalColor is masked here; pressedColor is masked later when applyColor packs it.
        this.normalColor = normalColor & 0xffffff;
        this.pressedColor = pressedColor;
        this.enabledAlpha = enabledAlpha & 0xff;
        this.disabledAlpha = disabledAlpha & 0xff;
        // Tweens are rebuilt so fades use the new alphas; the enabled alpha is then applied at
        // once.
        initAnimations();
        applyColor(this.enabledAlpha, pressed ? this.pressedColor : this.normalColor);
        return this;
    }

    private void initAnimations() {
        offTween = new TweenSet();
        // Slot 4 carries the alpha that update reads in states 51 and 52.
        offTween.setTween(4, new EasingTween(enabledAlpha, disabledAlpha, 400, 0));

        onTween = new TweenSet();
        onTween.setTween(4, new EasingTween(disabledAlpha, enabledAlpha, 400, 0));
    }

    public Button setEnabled(boolean value) {
        // Switches alpha at once with no fade; the tweens run only while update is in state 51 or
        // 52.
        enabled = value;
        if (enabled) {
            applyColor(enabledAlpha, currentColor);
        } else {
            applyColor(disabledAlpha, currentColor);
        }
        refreshColors(enabled);
        return this;
    }


    /**
     * Uses its argument, not the field, so update can show the target look at the start of a fade.
     * Disabled shows disabledLabelColor; enabled shows pressedLabelColor while selected, else
     * labelColor.
     */
    public final void refreshColors(boolean enabled) {
        if (appearance != null) {
            appearance.setAlpha(enabled ? enabledBackgroundAlpha : disabledBackgroundAlpha);
        }
        int color = disabledLabelColor;
        if (enabled) {
            color = selected ? pressedLabelColor : labelColor;
        }
        if (label != null) {
            GLView.MyStringSetColor(label.handle, color);
        }
    }

}
