/*
 * Builds and animates an overlay panel over the globe renderer with up to three rows, one per
 * index into ROW_COLORS, each showing a record's count and score plus a button. The constructor
 * computes all geometry once from GLView screen size. Callers set stage, sector and rowCount, then
 * set pendingState to 0 to open or 2 to close. update consumes pendingState, advances the
 * panel-level and per-row state machines (states 0 opening, 1 opened, 2 closing, 3 finished), and
 * draw renders from whatever state those machines are in. The gradientColors array is a shared
 * scratch buffer reused by the constructor and setAlpha to colour several sprites in turn.
 */
package app.scene;

import android.opengl.GLES20;

import app.view.AppUtils;
import app.view.Rect2;
import app.view.anim.EasingTween;
import app.view.anim.Tween;
import app.view.anim.TweenSet;
import app.atlas.GLCapability;
import app.atlas.Sprite;
import app.atlas.TextureAtlasManager;
import app.settings.Settings2;
import app.view.text.TextLabel;
import app.ui.dialog.Button;
import app.earth.EarthRenderer;
import app.earth.TextElement;
import app.map.ButtonLabels;
import app.map.MapData;
import app.map.RecordStore;
import java.text.NumberFormat;
import lib.base.util.text.TextBuilder;
import mobi.nullkm.earth3d.R;
import mobi.teldebex.gamelib.GLView;

public class UpgradePanel {
    /**
     * Per-row accent colours indexed by row index, used for both the row bar and the tooltip, so
     * there can be at most three rows.
     */
    public static final int[] ROW_COLORS = {0xff33cc33, 0xffcccc33, 0xffcc3333};

    // fields
    public final MainMenuScreen buttonFactory;
    public final EarthRenderer callback;

    public final float margin;
    public final float panelX;
    public final Sprite backgroundLeft;
    public final Sprite backgroundRight;
    public final int[] gradientColors;
    public final Button prevButton;
    public final Button nextButton;
    public final float columnWidth;
    public final float panelHeight;
    public final float iconOffset;
    public final Sprite headerSprite;
    public final Sprite footerSprite;
    public final float padding;
    public final TextLabel sideLabel;
    public final float labelOffset;
    public final float barWidth;
    public final Sprite divider;
    public final float dividerOffset;
    public final TextLabel priceLabel;
    public final float priceOffset;
    public final float textInset;
    public final float textX;
    public final TextLabel costLabel;
    public final float amountY;
    public final float costOffset;
    public final int amountWidth;
    public final float amountTextHeight;
    public final TextLabel totalLabel;
    public final float totalY;
    public final float totalOffset;
    public final int totalWidth;
    public final float totalTextHeight;
    public final UpgradeRow[] rows;

    /**
     * Both tween sets use slot 2 for the horizontal offset, slot 3 for the vertical offset and
     * slot 4 for the backdrop alpha, which draw and update read back via valueAt.
     */
    public final TweenSet closeAnim;
    public final TweenSet openAnim;
    public final Tween pulseAnim;

    /**
     * Panel state is -1 before the first open; update only moves it when pendingState differs from
     * it, then resets pendingState to -1.
     */
    public int state; // current panel state
    public int pendingState; // next panel state
    public int rowCount; // visible upgrade rows count
    public boolean animating; // whether open/close animation is playing

    // map state
    public int stage;
    /**
     * stage and sector, with each row index, select the entry in RecordStore.records and the list
     * in MapData.countriesByLevel when the panel opens.
     */
    public int sector;

    public TextLabel titleLabel;
    public TextLabel subtitleLabel;
    public int mode;
    public float offsetX;
    public float offsetY;
    /**
     * Starts at -1 so the first setAlpha call, even with 0, is never skipped by the cache check.
     */
    public float lastAlpha;

    /**
     * One panel row; its geometry is shared through owner, while its own state, progress and
     * labels drive the slide-in of its stats block and button.
     */
    public static class UpgradeRow {
        public final Rect2 info;

        public final float buttonY;
        public final UpgradePanel owner;
        public final int index;
        public final TextElement.Label bar;
        public final Button button;
        public float rowY;
        public float progress;
        public int state;
        public int pendingState;
        public Tween rowAnim;
        public TextLabel valueLabel;
        public TextLabel extraLabel;
        public TextElement.IntegerLabel tooltip;
        public float tooltipOffset;

        /**
         * Only the layout that does not depend on record data is fixed here; rowY, labels, tooltip
         * and button position are set each time the panel opens.
         */
        private UpgradeRow(UpgradePanel owner, int index) {
            this.owner = owner;
            this.index = index;
            float w = owner.columnWidth;
            float h = owner.panelHeight;
            // bw is the button width as a fraction of panelHeight and dh its height as a fraction
            // of columnWidth; update repeats the same fractions to place the button horizontally.
            float bw = 0.9522388f * h;
            float dh = 0.29147983f * w;
            float d = AppUtils.pxToDp(0.01f * bw);

            this.button = Button.createPlate(owner.buttonFactory, bw, dh, d);
            this.button.initSpriteDefault(R.drawable.btn232, 0xffffff, 0x808080);
            this.button.setLabel(ButtonLabels.btnPlay, 0, 0.0f,
                    1, 0xff330000, 0xffcc9966);
            // The event code carries the row index so a press can be traced back to its row.
            this.button.eventCode = index;

            // Places the button at the bottom of the row: row height minus button height minus
            // half the horizontal gap left beside the button (0.0477612 = 1 - 0.9522388).
            this.buttonY = w - dh - 0.0477612f * h / 2.0f;
            // The bar sits just above the divider block, which fills the bottom of the row's
            // reveal area.
            float barY = w - owner.iconOffset - owner.divider.getHeight();
            int barW = (int) (h - owner.padding * 2.0f);
            this.bar = new TextElement.Label(barW, barY, 0, ROW_COLORS[index], 400, ButtonLabels.difficultNames[index]);
            this.bar.setDelay(400);

            this.info = new Rect2();
            this.state = -1;
            this.pendingState = -1;
        }
    }

    /**
     * All sizes derive from GLView.screenWidth and screenHeight, so the panel must be built after
     * those are known and rebuilt if they change.
     */
    public UpgradePanel(MainMenuScreen buttonFactory, EarthRenderer callback) {
        this.gradientColors = new int[4];
        this.buttonFactory = buttonFactory;
        this.callback = callback;

        // background gradient panels
        this.margin = GLView.screenHeight * 0.1f;
        // The panel is a centred square of side screenHeight minus two margins; e.g. a 1920x1080
        // screen gives margin 108, panelW 864 and panelX 528.
        float panelW = GLView.screenHeight - this.margin * 2.0f;
        this.panelX = (GLView.screenWidth - panelW) / 2.0f;
        Sprite bg = new Sprite(0.0f, 0.0f);
        // Both side backgrounds are panelX wide and margin tall; their colours are filled later by
        // setAlpha since gradientColors is still all zero here.
        bg.setGradient(this.panelX, this.margin, this.gradientColors);
        this.backgroundLeft = bg;
        Sprite bg2 = new Sprite(1.0f, 0.0f);
        bg2.setGradient(this.panelX, this.margin, this.gradientColors);
        this.backgroundRight = bg2;
        this.lastAlpha = -1.0f;

        // label widths
        this.barWidth = (int) (panelW - GLView.screenWidth * 0.04f);

        // open animation
        TweenSet open = new TweenSet();
        // Opening slides the title in from -panelX and the subtitle down from -margin over 400 ms
        // while alpha goes 0 to 1; closing reverses each.
        open.setTween(3, new EasingTween(-this.margin, 0.0f, 400, 3));
        open.setTween(2, new EasingTween(-this.panelX, 0.0f, 400, 3));
        open.setTween(4, new EasingTween(0.0f, 1.0f, 400, 0));
        this.openAnim = open;

        // close animation
        TweenSet close = new TweenSet();
        close.setTween(3, new EasingTween(0.0f, -this.margin, 400, 1));
        close.setTween(2, new EasingTween(0.0f, -this.panelX, 400, 1));
        close.setTween(4, new EasingTween(1.0f, 0.0f, 400, 0));
        this.closeAnim = close;

        // nav buttons
        this.prevButton = buttonFactory.makeCloseButton(this.margin);
        this.nextButton = buttonFactory.makeSoundButton(this.margin);

        // layout constants
        this.columnWidth = (GLView.screenHeight - this.margin) / 3.0f;
        // Equal to panelX; used as the width of each row's side column where the label, bar and
        // stats block slide in.
        this.panelHeight = (GLView.screenWidth - panelW) / 2.0f;
        this.iconOffset = 0.03587444f * this.columnWidth;

        // header/footer sprites
        Sprite hdr = new Sprite(0.0f, 0.0f);
        hdr.fill(GLView.screenWidth, this.iconOffset, 0xaaff);
        this.headerSprite = hdr;

        Sprite ftr = new Sprite(0.0f, 0.0f);
        ftr.setGradient(GLView.screenWidth, this.columnWidth * 0.9641256f, this.gradientColors);
        this.footerSprite = ftr;

        // padding and iconOffset are both proportional to columnWidth, so row internals scale with
        // screen height.
        this.padding = 0.05381166f * this.columnWidth;

        // side label (static text)
        this.sideLabel = TextLabel.create(ButtonLabels.regionCountLabel, 0,
                (int) (this.panelHeight - this.padding * 2.0f),
                this.columnWidth * 0.17937219f, 1);
        GLView.MyStringSetColor(this.sideLabel.handle, 0xffcccccc);

        this.labelOffset = this.iconOffset + this.padding;

        // The lower 0.686 of a row is split into three equal text lines: the price caption, the
        // value/cost line and the total line.
        float revealH = this.columnWidth * 0.68609864f;
        float stepH = revealH / 3.0f;
        float contentW = this.panelHeight - this.padding * 2.0f;

        // divider gradient (transparent -> opaque gray)
        this.gradientColors[0] = 0x333333;
        this.gradientColors[1] = 0x80333333;
        this.gradientColors[3] = 0xf0333333;
        this.gradientColors[2] = 0xf0333333;
        Sprite div = new Sprite(0.0f, 0.0f);
        div.setGradient(this.panelHeight, revealH, this.gradientColors);
        this.divider = div;
        // Pushes the divider block to the bottom of the row.
        this.dividerOffset = this.columnWidth - revealH;

        // price label
        TextLabel priceLbl = TextLabel.create(ButtonLabels.privateRecord, 0, contentW, stepH, 1);
        GLView.MyStringSetColor(priceLbl.handle, 0xff99cccc);
        this.priceLabel = priceLbl;
        // Centres the price caption vertically in the first of the three text lines.
        this.priceOffset = this.dividerOffset + stepH / 2.0f - this.priceLabel.getHeight() / 2.0f;

        this.textInset = this.padding;
        this.textX = this.panelHeight - this.textInset;

        // dynamic labels (value + cost)
        TextLabel amount = TextLabel.create("888/888", 2, contentW, stepH, 1);
        // The amount label is created from a widest-case sample text only to measure width and
        // line height for the per-row value labels built on opening.
        TextLabel cost = TextLabel.create(ButtonLabels.foundCountLabel, 0, contentW, stepH, 1);
        GLView.MyStringSetColor(cost.handle, 0xffd0d0d0);
        this.costLabel = cost;

        // auto-fit value+cost row
        float fitSpan = contentW - this.padding;
        float half = amount.measure(0);
        float costHalf = this.costLabel.measure(0);
        // Shrinks both labels by the same factor when they would overflow; e.g. widths 300 and 250
        // with a span of 440 give fit 0.8.
        if (half + costHalf > fitSpan) {
            float fit = fitSpan / (half + costHalf);
            this.costLabel.setSize(this.costLabel.size * fit);
            amount.setSize(amount.size * fit);
        }

        // Centre of the second text line; the value label is drawn here and the cost caption is
        // centred on it.
        this.amountY = this.dividerOffset + stepH + stepH / 2.0f;
        this.costOffset = this.amountY - this.costLabel.getHeight() / 2.0f;
        // Measured after any shrink so the per-row value labels share the fitted width and height.
        this.amountWidth = (int) amount.measure(0);
        this.amountTextHeight = AppUtils.pxToDp(amount.getLineHeight());

        // total label
        String totalProto = TextBuilder.of("8888.88 ")
                .append(ButtonLabels.levelTimeUnit).toString();
        TextLabel totalVal = TextLabel.create(totalProto, 2, contentW, stepH, 1);
        TextLabel totalLbl = TextLabel.create(ButtonLabels.levelTime, 0, contentW, stepH, 1);
        GLView.MyStringSetColor(totalLbl.handle, 0xffd0d0d0);
        this.totalLabel = totalLbl;

        float fit2 = contentW - this.padding;
        float valW = totalVal.measure(0);
        float lblW = this.totalLabel.measure(0);
        if (lblW + valW > fit2) {
            float fit3 = fit2 / (lblW + valW);
            // The caption is also capped at the (possibly shrunk) cost caption size so both
            // captions keep the same size.
            this.totalLabel.setSize(Math.min(this.totalLabel.size * fit3, this.costLabel.size));
            totalVal.setSize(totalVal.size * fit3);
        }
        // Centre of the third text line, used for the total caption and each row's extra label.
        this.totalY = this.dividerOffset + stepH + stepH + stepH / 2.0f;
        this.totalOffset = this.totalY - this.totalLabel.getHeight() / 2.0f;
        this.totalWidth = (int) totalVal.measure(0);
        this.totalTextHeight = AppUtils.pxToDp(totalVal.getLineHeight());

        // upgrade rows
        this.rows = new UpgradeRow[3];
        // Rows must be built after every layout field above, since the UpgradeRow constructor
        // reads columnWidth, panelHeight, iconOffset, padding and divider.
        for (int i = 0; i < 3; i++) {
            this.rows[i] = new UpgradeRow(this, i);
        }

        // apply initial background alpha
        setAlpha(0.0f);

        // Only advanced while animating; update rewinds it on every panel state change, and draw
        // passes its value to the shader.
        this.pulseAnim = new EasingTween(-3.0f, 1.0f, 4000, true);
        this.animating = false;
        this.pendingState = -1;
        this.state = -1;
    }

    /**
     * Checks the two nav buttons and the first rowCount row buttons; update uses 50 as the
     * open-finished state and 0 as the closed state.
     */
    public final boolean isAllInState(int required) {
        boolean all = true;
        all &= (this.prevButton.state == required);
        all &= (this.nextButton.state == required);
        for (int i = 0; i < this.rowCount; i++) {
            all &= (this.rows[i].button.state == required);
        }
        return all;
    }

    /**
     * Returns false and draws nothing once the panel has finished closing, so a caller can stop
     * showing it; otherwise returns true.
     */
    public boolean draw(boolean drawBackdrop) {
        if (this.state == 3) return false;

        // When requested, clears to black and lets the globe renderer draw underneath the panel
        // first.
        if (drawBackdrop) {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            this.callback.draw();
        }

        float tx, ty;
        // Only opening and closing slide the title and subtitle; any other state, including -1,
        // draws them at rest.
        switch (this.state) {
            case 0:
                tx = this.openAnim.valueAt(2);
                ty = this.openAnim.valueAt(3);
                break;
            case 2:
                tx = this.closeAnim.valueAt(2);
                ty = this.closeAnim.valueAt(3);
                break;
            default:
                tx = 0.0f;
                ty = 0.0f;
                break;
        }

        // backgrounds
        GLView.Sprite2DDraw(this.backgroundLeft.handle, 0.0f, 0.0f);
        GLView.Sprite2DDraw(this.backgroundRight.handle, GLView.screenWidth, 0.0f);

        // The subtitle is drawn twice, first shifted inside the shadow pass, then at its normal
        // position on top.
        if (this.subtitleLabel != null) {
            TextureAtlasManager.beginShadow();
            this.subtitleLabel.draw(GLView.screenWidth / 2 + this.offsetX, this.offsetY + ty + this.offsetX, 0, 1);
            TextureAtlasManager.endShadow();
            this.subtitleLabel.draw(GLView.screenWidth / 2, ty + this.offsetY, 0, 1);
        }

        TextLabel title = this.titleLabel;
        if (title != null) {
            GLView.MyStringDrawLinesAll(title.handle, this.panelX / 2.0f + tx, this.margin / 2.0f, 3);
        }

        // draw visible rows
        for (int i = 0; i < this.rowCount; i++) {
            UpgradeRow row = this.rows[i];

            // Rows that were never opened (-1) or have finished closing (3) are skipped.
            switch (row.state) {
                case -1:
                case 3:
                    break;
                default:
                    // row header
                    GLView.Sprite2DDraw(row.owner.headerSprite.handle, 0.0f, row.rowY);
                    // row footer
                    GLView.Sprite2DDraw(row.owner.footerSprite.handle, 0.0f, row.rowY + row.owner.iconOffset);

                    // side label
                    float labelX = GLView.screenWidth - (row.progress - 0.5f) * row.owner.panelHeight;
                    // labelX moves from screenWidth + 0.5*panelHeight at progress 0 to screenWidth
                    // - 0.5*panelHeight at 1, while the bar moves from -0.5 to +0.5 panelHeight,
                    // so the two slide in from opposite sides.
                    float labelY = row.rowY + row.owner.labelOffset;
                    row.owner.sideLabel.draw(labelX, labelY, 0, 1);

                    if (row.tooltip != null) {
                        row.tooltip.draw(labelX, row.rowY + row.tooltipOffset, 1);
                    }

                    // progress bar
                    row.bar.draw((row.progress - 0.5f) * row.owner.panelHeight, row.rowY + row.owner.iconOffset, 1);

                    // The stats block is drawn only inside the row's info clip rect, so text that
                    // has not yet slid up stays hidden.
                    if (GLView.beginClip(row.info)) {
                        // At progress 0 the block starts one full row height below its resting
                        // place, and at progress 1 it sits at rowY.
                        float panelBase = (1.0f - row.progress) * row.owner.columnWidth + row.rowY;

                        // divider
                        GLView.Sprite2DDraw(row.owner.divider.handle, 0.0f, row.owner.dividerOffset + panelBase);

                        // price row
                        row.owner.priceLabel.draw(row.owner.panelHeight / 2.0f, row.owner.priceOffset + panelBase, 0, 1);
                        row.owner.costLabel.draw(row.owner.textInset, row.owner.costOffset + panelBase, 0, 4);

                        // value row
                        if (row.valueLabel != null) {
                            GLView.MyStringDrawLinesAll(row.valueLabel.handle,
                                    row.owner.textX, row.owner.amountY + panelBase, 10);
                        }
                        row.owner.totalLabel.draw(row.owner.textInset, row.owner.totalOffset + panelBase, 0, 4);

                        if (row.extraLabel != null) {
                            GLView.MyStringDrawLinesAll(row.extraLabel.handle,
                                    row.owner.textX, panelBase + row.owner.totalY, 10);
                        }

                        GLView.endClip();
                    }
                    break;
            }
        }

        // While animating, the shader is switched and given the pulse value; each button then gets
        // its own negative position as offset, and the previous mode is restored after the last
        // button.
        if (this.animating) {
            GLCapability.enable(2);
            GLView.ProgramSetTime(this.pulseAnim.value);
        }

        // draw buttons
        for (int i = 0; i < this.rowCount; i++) {
            UpgradeRow row = this.rows[i];
            GLCapability.setOffset(-row.button.position.x);
            GLView.ProgramSetParam2(-row.button.position.y);
            row.button.render(0.0f, 0.0f);
        }

        if (this.animating) {
            GLCapability.setOffset(-this.prevButton.position.x);
            GLView.ProgramSetParam2(-this.prevButton.position.y);
        }
        this.prevButton.render(0.0f, 0.0f);

        if (this.animating) {
            GLCapability.setOffset(-this.nextButton.position.x);
            GLView.ProgramSetParam2(-this.nextButton.position.y);
        }
        this.nextButton.render(0.0f, 0.0f);

        if (this.animating) {
            GLCapability.enable(GLCapability.previousMode);
        }

        return true;
    }

    /** Apply background alpha (cache-guarded). */
    public final void setAlpha(float alpha) {
        // Skips recolouring when alpha matches the last applied value, so calling this every frame
        // is cheap while alpha is unchanged.
        if (this.lastAlpha == alpha) return;
        this.lastAlpha = alpha;
        // E.g. alpha 0.5 gives c = 127 and side colour 0x7f666666, header 0x4000aaff and footer
        // alpha byte 38.
        int c = (int) (255.0f * alpha);
        int argb = 0x666666 | (c << 24);
        this.gradientColors[3] = argb;
        this.gradientColors[2] = argb;
        this.gradientColors[1] = 0;
        this.gradientColors[0] = 0;
        this.backgroundLeft.setColors(this.gradientColors);
        this.backgroundRight.setColors(this.gradientColors);

        // The header peaks at half opacity (128) and the footer at about 30% (77) when alpha is 1.
        int c2 = (int) (128.0f * alpha);
        int argb2 = 0xaaff | (c2 << 24);
        this.headerSprite.setColor(argb2);

        this.gradientColors[1] = 0x2c7ce0;
        this.gradientColors[0] = 0x2c7ce0;
        int c3 = (int) (77.0f * alpha);
        this.gradientColors[2] = 0x2c7ce0 | (c3 << 24);
        this.gradientColors[3] = 0x2c7ce0 | (c3 << 24);
        this.footerSprite.setColors(this.gradientColors);
    }

    /**
     * Call once per frame before draw; dt is in the same units as the 400 ms tween durations, and
     * forwardToCallback also advances the globe renderer.
     */
    public void update(int dt, boolean forwardToCallback) {
        // panel state transition
        if (this.pendingState != -1 && this.pendingState != this.state) {
            this.pulseAnim.rewind();
            this.animating = true;

            switch (this.pendingState) {
                case 0: { // opening: lay out rows from the stored records
                    // Rows are bottom-aligned: with rowCount 2 and columnWidth 324, startY is 432,
                    // giving rows at 432 and 756 that end at 1080.
                    float startY = (3 - this.rowCount) * this.columnWidth + this.margin;
                    for (int i = 0; i < this.rowCount; i++) {
                        float rowY = this.columnWidth * i + startY;
                        UpgradeRow row = this.rows[i];

                        // build row data from map state
                        int storeStage = this.stage;
                        int storeSector = this.sector;
                        row.rowY = rowY;
                        int storeIdx = row.index;

                        int count = 0;
                        float score = 0.0f;
                        // A missing record leaves count 0 and score 0 and shows "0/total" with "-"
                        // for the score.
                        boolean has = RecordStore.records[storeStage][storeSector][storeIdx] != null;
                        if (has) {
                            count = RecordStore.getCount(storeStage, storeSector, row.index);
                            score = RecordStore.getScore(storeStage, storeSector, row.index);
                        }

                        // button position
                        float bx = GLView.screenWidth - row.owner.panelHeight * 0.9522388f - row.owner.panelHeight * 0.0477612f / 2.0f;
                        // x mirrors the constructor's button width fraction and half gap, placing
                        // the button against the right screen edge.
                        row.button.position.set(bx, row.buttonY + rowY);

                        // info rect
                        float divW = row.owner.divider.getWidth();
                        float divH = row.owner.divider.getHeight();
                        row.info.left = 0;
                        row.info.top = (int) (rowY + row.owner.dividerOffset);
                        row.info.right = (int) divW;
                        row.info.bottom = (int) divH;

                        // The number of countries for this sector and row index is the denominator
                        // of the value label and the target of the tooltip counter.
                        int total = MapData.countriesByLevel[storeSector][row.index].size();

                        // tooltip placed below the side label
                        float tipY = row.owner.sideLabel.getHeight() + row.owner.labelOffset + row.owner.padding;
                        // The tooltip fills the space between the side label and the button, with
                        // padding on both sides.
                        float tipYFull = row.buttonY - row.owner.padding - tipY;
                        int tipW = (int) (row.owner.panelHeight - row.owner.padding * 2.0f);
                        int tipColor = ROW_COLORS[row.index];
                        row.tooltip = new TextElement.IntegerLabel(tipW, tipYFull, 1, tipColor, 400, total);
                        row.tooltip.setDelay(400);
                        row.tooltipOffset = tipY;

                        // build label strings
                        String value = "0/" + total;
                        String cost;
                        if (has) {
                            value = count + "/" + total;
                            // Uses the default locale with exactly two decimals, e.g. 12.5 becomes
                            // "12.50" followed by the time unit.
                            NumberFormat nf = NumberFormat.getNumberInstance();
                            nf.setMinimumFractionDigits(2);
                            nf.setMaximumFractionDigits(2);
                            cost = nf.format(score) + " " + ButtonLabels.levelTimeUnit;
                        } else {
                            cost = "-";
                        }

                        row.valueLabel = new TextLabel(value, 2, row.owner.amountWidth, 1, row.owner.amountTextHeight);
                        row.extraLabel = new TextLabel(cost, 0, row.owner.totalWidth, 1, row.owner.totalTextHeight);

                        // Each row starts its own opening on this same update, in the row loop
                        // below.
                        this.rows[i].pendingState = 0;
                    }
                    // The sound button shows its alternate sprite when sound is on, matching the
                    // current setting.
                    this.prevButton.beginPress();
                    this.nextButton.setAltSprite(!Settings2.soundOff);
                    this.nextButton.beginPress();
                    this.openAnim.rewindAll();
                    break;
                }
                case 2: // closing
                    for (int i = 0; i < this.rowCount; i++) {
                        this.rows[i].pendingState = 2;
                    }
                    this.prevButton.beginRelease();
                    this.nextButton.beginRelease();
                    this.closeAnim.rewindAll();
                    break;
                case 3: // finished
                    this.animating = false;
                    break;
            }
            // Any pendingState outside 0, 2 and 3, such as 1, only changes state without further
            // setup.
            this.state = this.pendingState;
            this.pendingState = -1;
        }

        // panel transition animation advance
        switch (this.state) {
            case 0: // OPEN
                this.openAnim.update(dt);
                setAlpha(this.openAnim.valueAt(4));
                // Opening completes only when the tween set reports dirty and every visible button
                // has reached state 50.
                if (this.openAnim.dirty && isAllInState(50)) {
                    this.pendingState = 1;
                }
                break;
            case 1: // OPENED
                break;
            case 2: // CLOSING
                this.closeAnim.update(dt);
                setAlpha(this.closeAnim.valueAt(4));
                // Closing completes when the tween set reports dirty and every visible button is
                // back in state 0; the panel then goes to state 3 and draw stops.
                if (this.closeAnim.dirty && isAllInState(0)) {
                    this.pendingState = 3;
                }
                break;
        }

        // Nav buttons advance every frame so their press or release animations progress regardless
        // of panel state.
        this.prevButton.update(dt);
        this.nextButton.update(dt);

        if (this.animating) {
            this.pulseAnim.advance(dt);
        }

        // rows
        for (int i = 0; i < this.rowCount; i++) {
            UpgradeRow row = this.rows[i];

            // Row transitions mirror the panel's: opening rewinds the bar and tooltip counters and
            // tweens progress 0 to 1, closing tweens 1 to 0.
            if (row.pendingState != -1 && row.pendingState != row.state) {
                switch (row.pendingState) {
                    case 0: // OPEN
                        row.bar.valueTrack.rewind();
                        row.tooltip.valueTrack.rewind();
                        row.button.beginPress();
                        row.rowAnim = new EasingTween(0.0f, 1.0f, 400, 0);
                        row.progress = 0.0f;
                        break;
                    case 1: // OPENED
                        row.progress = 1.0f;
                        break;
                    case 2: // CLOSING
                        row.button.beginRelease();
                        row.progress = 1.0f;
                        row.rowAnim = new EasingTween(1.0f, 0.0f, 400, 0);
                        break;
                    case 3: // finished
                        row.progress = 0.0f;
                        break;
                }
                row.state = row.pendingState;
                row.pendingState = -1;
            }

            switch (row.state) {
                case 0: // OPEN
                    row.progress = row.rowAnim.advance(dt);
                    // A row is considered open or closed by its button's state, not by the
                    // progress tween finishing.
                    if (row.button.state == 50) {
                        row.pendingState = 1;
                    }
                    break;
                case 2: // CLOSING
                    row.progress = row.rowAnim.advance(dt);
                    if (row.button.state == 0) {
                        row.pendingState = 3;
                    }
                    break;
            }

            // Tooltip, bar and button advance each frame for every visible row; the tooltip is
            // assigned only on opening.
            row.tooltip.update(dt);
            row.bar.valueTrack.advance(dt);
            row.button.update(dt);
        }

        if (forwardToCallback) {
            this.callback.update(dt);
        }
    }
}
