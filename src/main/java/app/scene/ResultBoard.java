package app.scene;

import android.graphics.RectF;

import java.text.NumberFormat;

import app.atlas.Sprite;
import app.map.ButtonLabels;
import app.view.anim.EasingTween;
import app.view.text.TextLabel;
import mobi.teldebex.gamelib.GLView;

/**
 * The results table of a run: region and difficulty, then the run's count and time beside the
 * personal record. GameScene fills the value cells with Cell.set, requests showing or hiding
 * through state (0 show, 2 hide) and draws the cells; update slides them in from the right, one
 * row after another, and out to the left. phase: 0 showing, 1 shown, 2 hiding, 3 hidden.
 */
public class ResultBoard {
    /**
     * -1 means no request; update clears it each call, so a request lasts one update.
     */
    public int state = -1;
    /**
     * Starts hidden, matching cells placed one screen width to the right.
     */
    public int phase = 3;
    public final Cell subModeRow, difficultyRow, countRow, timeRow, bestCountRow, bestTimeRow;
    public final Cell[] cells;
    private final float rowHeight, columnWidth, spanWidth;
    private float top, step;

    public static class Cell {
        public Sprite sprite;
        public float x, y, valueOffsetX, valueOffsetY;
        public Value value;
        public int color;
        float restX;
        /**
         * Offsets in screen widths: show runs 1 to 0 (right edge to rest), hide 0 to -1 (rest to
         * one screen left), each over 400 ms.
         */
        final EasingTween show = new EasingTween(1.0f, 0.0f, 400, 3), hide = new EasingTween(0.0f, -1.0f, 400, 1);

        public static void set(Cell cell, Value value, int color) {
            cell.value = value;
            cell.color = color;
        }
    }

    /** A cell's text, drawn left-aligned and vertically centred on the given point. */
    public abstract class Value {
        TextLabel label;

        public void draw(float x, float y, int color) {
            GLView.MyStringSetColor(label.handle, color);
            // Anchor 4 fixes only the left edge; taking off half the height centres the text on y.
            label.draw(x, y - label.getHeight() / 2.0f, 0, 4);
        }

        void setText(String text, int font, float width) {
            // The 0.4 row taken off the width pairs with valueOffsetX's 0.2 row margin on the
            // left, leaving 0.2 on the right; the text is one line, 60% of a row high.
            label = TextLabel.create(text == null ? "" : text, font, width - rowHeight * 0.4f, rowHeight * 0.6f, 1);
        }
    }

    public class TextValue extends Value {
        public TextValue(String text) {
            this(text, spanWidth);
        }

        TextValue(String text, float width) {
            setText(text, 0, width);
        }
    }

    /** "count/total". */
    public class CountValue extends Value {
        public CountValue(int count, int total) {
            // Font 2 is the digits font.
            setText(count + "/" + total, 2, columnWidth);
        }
    }

    /** Seconds with two decimals and the unit, as in the difficulty rows. */
    public class TimeValue extends Value {
        public TimeValue(float seconds) {
            // Default locale, so 12.5 shows as "12.50" or "12,50" by the device's language.
            NumberFormat nf = NumberFormat.getNumberInstance();
            nf.setMinimumFractionDigits(2);
            nf.setMaximumFractionDigits(2);
            setText(nf.format(seconds) + " " + ButtonLabels.levelTimeUnit, 2, columnWidth);
        }
    }

    public ResultBoard(RectF area) {
        float width = area.width() * 0.9f;
        // Five rows with a tenth of a row between them, at most a tenth of the screen high.
        rowHeight = Math.min(area.height() / 5.4f, GLView.screenHeight * 0.1f);
        // Area 540 high on a 1080 screen: rowHeight min(100, 108) = 100, gap 10, step 110, and the
        // five rows span 540, centred.
        float gap = rowHeight * 0.1f;
        step = rowHeight + gap;
        top = area.centerY() - (step * 5.0f - gap) / 2.0f;
        // Caption column 40% of the width, two value columns 30% each; a span value covers both
        // (60%). Each loses one gap.
        float captionWidth = width * 0.4f - gap;
        columnWidth = width * 0.3f - gap;
        spanWidth = width * 0.6f - gap;
        float left = area.centerX() - width / 2.0f, col1 = left + width * 0.4f, col2 = left + width * 0.7f;
        int caption = 0xFFB0C4DE, header = 0xFFFFD060;
        // Row 2 holds only the two column headers; its caption slot stays empty.
        cells = new Cell[] {
                cell(ButtonLabels.paramRegion, caption, left, 0, captionWidth, 0),
                subModeRow = cell(null, -1, col1, 0, spanWidth, 1),
                cell(ButtonLabels.paramDifficult, caption, left, 1, captionWidth, 0),
                difficultyRow = cell(null, -1, col1, 1, spanWidth, 1),
                cell(ButtonLabels.currentGame, header, col1, 2, columnWidth, 2),
                cell(ButtonLabels.privateRecord, header, col2, 2, columnWidth, 2),
                cell(ButtonLabels.foundCountLabel, caption, left, 3, captionWidth, 0),
                countRow = cell(null, -1, col1, 3, columnWidth, 1),
                bestCountRow = cell(null, -1, col2, 3, columnWidth, 1),
                cell(ButtonLabels.levelTime, caption, left, 4, captionWidth, 0),
                timeRow = cell(null, -1, col1, 4, columnWidth, 1),
                bestTimeRow = cell(null, -1, col2, 4, columnWidth, 1)};
    }

    /** A cell of the given width at rest in row {@code row} at x: kind 0 caption, 1 value, 2 column header. */
    private Cell cell(String caption, int color, float x, int row, float width, int kind) {
        Cell cell = new Cell();
        // One four-colour gradient per kind, indexed by kind: caption, value, header.
        int[][] plates = {{0xC0383838, 0xC0383838, 0xC0202020, 0xC0202020},
                {0xC0284868, 0xC0284868, 0xC0183048, 0xC0183048}, {0xC0404040, 0xC0404040, 0xC0303030, 0xC0303030}};
        cell.sprite = new Sprite(0.0f, 0.0f);
        cell.sprite.setGradient(width, rowHeight, plates[kind]);
        cell.restX = x;
        // Placed at the show tween's start value, one screen width right of rest.
        cell.x = x + GLView.screenWidth;
        cell.y = top + row * step;
        cell.valueOffsetX = rowHeight * 0.2f;
        cell.valueOffsetY = rowHeight / 2.0f;
        // Each row starts moving 60 ms after the one above it.
        cell.show.startDelay = cell.hide.startDelay = row * 60;
        // Value cells have a null value until GameScene calls Cell.set.
        if (caption != null) Cell.set(cell, new TextValue(caption, width), color);
        return cell;
    }

    /** Starts a requested show (0) or hide (2), then moves the cells; phase 0 or 2 ends as 1 or 3. */
    public void update(int dt) {
        // A request equal to the running phase is dropped; any other restarts every cell's tween
        // from its start value.
        if ((state == 0 || state == 2) && state != phase) {
            for (Cell cell : cells) (state == 0 ? cell.show : cell.hide).restart();
            phase = state;
        }
        state = -1;
        if (phase == 0 || phase == 2) {
            boolean done = true;
            for (Cell cell : cells) {
                EasingTween tween = phase == 0 ? cell.show : cell.hide;
                cell.x = cell.restX + tween.advance(dt) * GLView.screenWidth;
                // Done only once every tween is inactive, the last row's included after its 240 ms
                // delay.
                done &= !tween.active;
            }
            // Moves 0 (showing) to 1 (shown), 2 (hiding) to 3 (hidden).
            if (done) phase++;
        }
    }
}
