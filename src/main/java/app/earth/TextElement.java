/*
 * Each label is built from a screen position: the constructor measures a sprite of its text to set
 * spacing, vertical offset and shadow offset. Then update(ms) advances the 0-to-1 track and
 * draw(x, y, alpha) renders the result. The numeric subclasses rebuild their TextLabel whenever
 * the scaled track value changes, while Label keeps one sprite and only varies how many characters
 * it draws. setDelay can hold the track back or skip it ahead.
 */
package app.earth;

import app.atlas.TextureAtlasManager;
import app.view.AppUtils;
import app.view.anim.EasingTween;
import app.view.anim.Tween;
import app.view.text.TextLabel;

import java.text.NumberFormat;

import mobi.teldebex.gamelib.GLView;

/**
 * This is an animated text label. valueTrack runs from 0 to 1 and drives either the shown number
 * or the count of characters revealed. Each label is drawn twice, as a mask-blended shadow offset
 * by shadowOffset and then as plain text on top.
 */
public abstract class TextElement {
    /**
     * Numeric labels replace this sprite on each value change, so a reference taken earlier goes
     * stale.
     */
    public TextLabel textSprite;
    public float spacing;
    public float offsetY;
    public float shadowOffset;

    public final int alignment;
    public final Tween valueTrack;
    public final int color;

    public static final class DecimalLabel extends TextElement {
        public final double multiplier;
        public final NumberFormat formatter;
        public String suffix;
        public double lastValue;

        /**
         * The first sprite shows multiplier itself, the value reached when the track hits 1, so
         * layout measures the final text; refreshText then replaces it with the text for 0.
         */
        public DecimalLabel(float x, float y, int alignMode, int color, int durationMs, int decimals, double multiplier) {
            super(alignMode, color, durationMs, 3);
            this.multiplier = multiplier;
            this.formatter = NumberFormat.getNumberInstance();
            // decimals sets only the minimum, so values are padded to at least that many fraction
            // digits.
            this.formatter.setMinimumFractionDigits(decimals);
            this.suffix = "";
            this.textSprite = TextLabel.create(formatter.format(this.multiplier),
                    alignMode, x, y, 1);
            layout(y);
            this.lastValue = 0;
            refreshText();
        }

        @Override
        public void draw(float x, float y, int alpha) {
            float textY = y + offsetY;
            // The shadow pass is drawn between beginShadow and endShadow, shifted by shadowOffset
            // on both axes, and the plain text is then drawn unshifted on top.
            TextureAtlasManager.beginShadow();
            textSprite.draw(x + shadowOffset,
                    textY + shadowOffset, 0, alpha);
            TextureAtlasManager.endShadow();
            GLView.MyStringDrawLine(textSprite.handle, x, textY, 0, alpha);
        }

        @Override
        public void update(int ms) {
            this.valueTrack.advance(ms);
            // Comparing with the last value keeps a new TextSprite from being built on frames where
            // the value does not change.
            double newValue = valueTrack.value * multiplier;
            if(lastValue != newValue) {
                this.lastValue = newValue;
                refreshText();
            }
        }

        public final void refreshText() {
            // Passes screenWidth and the measured spacing. A changed suffix shows only after the
            // next rebuild, which happens only when the value changes, and each new sprite needs
            // its color set again.
            this.textSprite = new TextLabel(formatter.format(this.lastValue) + suffix,
                    alignment, GLView.screenWidth, 1, spacing);
            GLView.MyStringSetColor(textSprite.handle, color);
        }
    }

    public static final class IntegerLabel extends TextElement {
        public final long scale;
        public final NumberFormat formatter;

        public long lastValue;
        public String suffix;

        public IntegerLabel(float x, float y, int alignMode, int color, int durationMs, long scale) {
            super(alignMode, color, durationMs, 3);
            this.scale = scale;
            this.formatter = NumberFormat.getIntegerInstance();
            this.textSprite = TextLabel.create(formatter.format(this.scale),
                    alignMode, x, y, 1);
            layout(y);
            this.suffix = "";
            this.lastValue = 0;
            refreshText();
        }

        @Override
        public void draw(float x, float y, int alpha) {
            float textY = y + offsetY;
            TextureAtlasManager.beginShadow();
            textSprite.draw(x + shadowOffset,
                    textY + shadowOffset, 0, alpha);
            TextureAtlasManager.endShadow();

            GLView.MyStringDrawLine(textSprite.handle, x, textY, 0, alpha);
        }

        @Override
        public void update(int ms) {
            this.valueTrack.advance(ms);
            // The product is truncated: with scale 1001 and a track value of 0.5, 500.5 shows as
            // 500. Comparing longs keeps frames with an unchanged value from rebuilding the
            // sprite.
            long newValue = (long)(valueTrack.value * scale);
            if(lastValue != newValue) {
                lastValue = newValue;
                refreshText();
            }
        }

        public final void refreshText() {
            this.textSprite = new TextLabel(formatter.format(this.lastValue) + suffix,
                    alignment, GLView.screenWidth, 1, spacing);
            GLView.MyStringSetColor(textSprite.handle, color);
        }
    }

    public static final class Label extends TextElement {
        public final int length;
        public final String text;

        public Label(float x, float y, int alignMode, int color, int durationMs, String text) {
            // Uses easing type 0 where the numeric labels use 3; the sprite is made once with the
            // full text and colored here.
            super(alignMode, color, durationMs, 0);
            this.text = text;
            this.length = text.length();
            this.textSprite = TextLabel.create(text,
                    alignMode, x, y, 1);
            layout(y);
            GLView.MyStringSetColor(textSprite.handle, color);
        }

        @Override
        public void draw(float x, float y, int alpha) {
            // The revealed count is truncated: a 10-character text at track value 0.55 shows 5
            // characters, and all 10 only once the track reaches 1.
            int chars = (int)(valueTrack.value * length);
            float textY = y + offsetY;

            TextureAtlasManager.beginShadow();
            textSprite.drawChars(x + shadowOffset,
                    textY + shadowOffset, 0, alpha, chars);
            TextureAtlasManager.endShadow();
            textSprite.drawChars(x, textY, 0, alpha, chars);
        }

        @Override
        public void update(int ms) {
            this.valueTrack.advance(ms);
        }
    }

    private TextElement(int alignMode, int color, int durationMs, int easingType) {
        this.alignment = alignMode;
        this.color = color;
        this.valueTrack =
                new EasingTween(0, 1, durationMs, easingType);
    }

    /**
     * Measures the current sprite: spacing is its height converted by pxToDp, offsetY is y minus
     * that height, and the shadow offset is 5% of y, so y = 200 gives 10.
     */
    public void layout(float y) {
        this.spacing = AppUtils.pxToDp(textSprite.getHeight());
        this.offsetY = y - textSprite.getHeight();
        this.shadowOffset = y * 0.05f;
    }

    public abstract void draw(float textX, float textY, int alpha);

    public abstract void update(int ms);

    /**
     * A positive delay sets both startDelay and delayLeft. A negative one clears delayLeft and
     * advances the track by its size, so -300 starts it as if 300 ms had already passed. Zero
     * changes only startDelay.
     */
    public void setDelay(int delayMs) {
        this.valueTrack.startDelay = delayMs;
        if(delayMs > 0)
            valueTrack.delayLeft = delayMs;
        else if(delayMs < 0) {
            valueTrack.delayLeft = 0;
            valueTrack.advance(-delayMs);
        }
    }
}
