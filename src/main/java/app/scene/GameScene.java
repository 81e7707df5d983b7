/*
 * Runs one quiz session on a scrolling, wrapping world map. update() applies any pending state
 * change through applyStateChange(), then steps fling, camera, tap hit-testing, buttons and the
 * logic for the current state. draw() paints the map, or the EarthRenderer in states 5 and 6, with
 * the overlays for that state on top. States are ints from -1 to 10. Code requests a change by
 * writing nextState, and applyStateChange runs that state's entry actions once: button press or
 * release, camera tweens, the country fact panel, scoring and record saving. Camera moves share
 * tweenSet slots 0, 2 and 3, which updateCamera copies into the GlobeView. A Panel subclass shows
 * each question and is bound by level index.
 */
package app.scene;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;

import app.ads.AdStats;
import app.atlas.GradientSprite;
import app.atlas.GLCapability;
import app.atlas.Sprite;
import app.atlas.TextureAtlas;
import app.atlas.TextureAtlasManager;
import app.settings.Settings2;
import app.earth.AssetTextures;
import app.earth.EarthRenderer;
import app.earth.GlobeView;
import app.earth.MenuLayout;
import app.earth.TextElement;
import app.earth.TimerView;
import app.map.ButtonLabels;
import app.map.MapData;
import app.map.RecordStore;
import app.view.text.TextLabel;
import app.ui.dialog.Button;
import app.ui.dialog.TouchControl;
import app.view.AppUtils;
import app.view.Rect2;
import app.view.anim.EasingTween;
import app.view.anim.Tween;
import app.view.anim.TweenSet;

import java.util.ArrayList;

import mobi.nullkm.earth3d.R;
import mobi.teldebex.gamelib.GLView;

public final class GameScene implements GlobeView.GlobeListener {

    /**
     * Static, so every GameScene instance writes over the same five slots in its constructor.
     * Event codes run from 3000 to 3004 by index. Slot 1 is enabled by a pick in
     * onCountrySelected, and slots 3 and 4 come up on the result screen.
     */
    public static final Button[] stageButtons = new Button[5];
    /**
     * Per-label colours applied to statLabels in the constructor. The index matches statLabels, so
     * entries 0 to 2 follow answerState and entry 3 belongs to the result headline.
     */
    public static final int[] stageColors = {-16715776, -65536, -65536, -986944};
    /**
     * Shared scratch area passed to fitRect as the target screen rectangle. It is reset before
     * each use.
     */
    public static final Rect scratchRect = new Rect();
    /**
     * Every call to fitRect returns this same array as {zoom, scrollX, scrollY}. Callers copy the
     * values out before the next call.
     */
    public static final float[] tmpFit = new float[3];
    /**
     * Owning screen. It receives button events, and states 6 and 10 call it to end the game.
     */
    public final MainMenuScreen game;

    /**
     * Camera animation slots: 0 is zoom, 2 is scrollX, 3 is scrollY. Slot 4 is a progress value
     * that panel.draw reads in state 1.
     */
    public final TweenSet tweenSet;
    public final EarthRenderer renderer;

    public int difficulty;

    /**
     * Incremented when state 1 is entered, before panel.bind. The level label shows it plus one.
     */
    public int levelNumber;

    public int levelCount;

    /**
     * Count of correct answers. It is incremented only when state 2 is entered with answerState 0.
     */
    public int score;

    /**
     * -1 means no change is pending. applyStateChange consumes it and sets it back to -1.
     */
    public int nextState;

    public boolean blinkOn;


    /**
     * Current state, from -1 to 10. It changes only at the end of applyStateChange.
     */
    public int state;

    /**
     * Mode 3 uses a CardPanel: code casts panel to CardPanel whenever mode == 3, so the two must
     * agree. Modes 0 to 2 use stageButtons[1] to confirm an answer.
     */
    public int mode;

    /**
     * Region index used with countriesByLevel, RecordStore.records and regionFull, and passed to
     * the renderer when leaving to the result animation.
     */
    public int subMode;

    /**
     * True once the answerPanel slide tween has finished. While it is true, drawName blinks the
     * name and startBlink keeps the blink timer running.
     */
    public boolean answering;

    public final GlobeView globe;


    /**
     * Both cell sizes are 10% of screen height. They set the heights of the top and bottom bars.
     */
    public final float cellWidth;

    public final float cellHeight;

    public final Sprite topBar;
    public final Sprite bottomBar;

    public final Button skipButton;

    /**
     * Made by makeSoundButton. Its alternate sprite is synced with Settings2.soundOff when the
     * pause closes.
     */
    public final Button menuButton;
    /**
     * Two zoom buttons. While canScroll is set, update zooms the map each frame either one is
     * held.
     */
    public final Button[] bottomButtons;
    /**
     * Two pause-menu buttons with event codes 3200 and 3201. They are pressed in on state 7 and
     * released on states 9 and 10.
     */
    public final Button[] choiceButtons;

    /**
     * Fact panel: an 8x8 tiled flag, the country name and up to four value rows. It is filled when
     * state 2 is entered.
     */
    public final MenuLayout flagView;

    public final float halfMargin;

    public final float fontSize;

    /**
     * Headline labels. Indices 0 to 2 follow answerState in states 2 and 3, and index 3 is the
     * result title in states 4 to 6.
     */
    public final TextLabel[] statLabels;
    /**
     * 5% of the average headline height. It is used as the shadow offset for headlines and score
     * labels.
     */
    public final float labelSpacing;

    /**
     * Vertical slide of the headline from one bar height above the screen down to 0 over 400 ms.
     * fadeOut runs the reverse for the top bar and title on exit.
     */
    public final Tween fadeIn;
    public final Tween fadeOut;

    public final ResultBoard effects;
    /**
     * Phase value for the blink shader mode. It advances only while blinkOn or answering is set.
     */
    public final Tween blinkTimer;

    public TextLabel scoreLabel;
    public TextLabel levelLabel;
    /**
     * Measured width of scoreLabel, so levelLabel can be drawn right after it.
     */
    public float labelWidth;
    /**
     * Countries for this run, in level order. Panel.bind indexes it with levelNumber.
     */
    public MapData.Country[] countries;
    /**
     * Map segment out of 32 that the result view in state 4 scrolls to, at minimum zoom.
     */
    public int scrollOffset;
    /**
     * Code of the last tapped country, or null if nothing has been picked this question. State 1
     * clears it.
     */
    public String selectedName;
    public TextLabel nameLabel;
    public float labelY;
    /**
     * Used as the shadow offset on both axes in drawName.
     */
    public float labelOffsetX;
    public Panel panel;
    public final TimerView timer;
    public final float bottomY;
    /**
     * 0 means the pick matched panel.code, 1 means a different country was picked, 2 means the
     * timer ran out with no pick. State 2 uses it to choose the sound and the score change, and
     * draw uses it to choose the headline.
     */
    public int answerState;
    /**
     * State 7 flies the camera to this view. No code in this class writes to it.
     */
    public final float[] cameraStart = new float[3];
    /**
     * Camera view {zoom, scrollX, scrollY} saved on entering states 2 and 7. State 9 restores it,
     * and state 1 returns to it in non-card modes.
     */
    public final float[] cameraEnd = new float[3];
    /**
     * Horizontal slide of the answer name. When it is null, drawName draws nothing and
     * updateAnswerPanel does nothing.
     */
    public Tween answerPanel;

    public GameScene(MainMenuScreen game, EarthRenderer renderer, GlobeView globeView) {
        this.game = game;
        this.renderer = renderer;
        this.globe = globeView;
        // Both sizes are 10% of screen height: on a 1080 px high screen each bar is 108 px.
        this.cellHeight = this.cellWidth = GLView.screenHeight * 0.1f;
        this.topBar = new Sprite(0.0f, 0.0f);
        this.topBar.setGradient(GLView.screenWidth, this.cellWidth, new int[]{1073741824, 1073741824, Integer.MIN_VALUE, Integer.MIN_VALUE});
        // Anchored at (0, 1), to go with draw() placing it at y = screenHeight, so it sits on the
        // bottom edge.
        this.bottomBar = new Sprite(0.0f, 1.0f);
        this.bottomBar.setGradient(GLView.screenWidth, this.cellHeight, new int[]{Integer.MIN_VALUE, Integer.MIN_VALUE, 1073741824, 1073741824});
        float wideWidth = GLView.screenWidth * 0.35f;
        float narrowWidth = GLView.screenWidth * 0.25f;
        float inset = AppUtils.pxToDp(wideWidth * 0.01f);
        // createButton subtracts half the width, so the x passed here is a centre. Buttons 0 and 1
        // share the bottom centre, and button 2 sits against the right edge.
        stageButtons[0] = createButton(game, ButtonLabels.inGameBtns[0], wideWidth, this.cellHeight, inset, GLView.screenWidth / 2, GLView.screenHeight - this.cellHeight, 3000);
        stageButtons[1] = createButton(game, ButtonLabels.inGameBtns[1], wideWidth, this.cellHeight, inset, GLView.screenWidth / 2, GLView.screenHeight - this.cellHeight, 3001);
        stageButtons[2] = createButton(game, ButtonLabels.inGameBtns[2], narrowWidth, this.cellHeight, inset, GLView.screenWidth - (narrowWidth / 2.0f), GLView.screenHeight - this.cellHeight, 3002);
        // Buttons 3 and 4 sit 0.55 widths either side of centre. For a 1920 px screen (wideWidth
        // 672) their centres are 590.4 and 1329.6, which leaves a gap of 67.2 px, a tenth of the
        // width.
        stageButtons[3] = createButton(game, ButtonLabels.inGameBtns[3], wideWidth, this.cellHeight, inset, (GLView.screenWidth / 2) - (wideWidth * 0.55f), GLView.screenHeight - this.cellHeight, 3003);
        stageButtons[4] = createButton(game, ButtonLabels.inGameBtns[4], wideWidth, this.cellHeight, inset, (GLView.screenWidth / 2) + (wideWidth * 0.55f), GLView.screenHeight - this.cellHeight, 3004);
        this.skipButton = game.makeCloseButton(this.cellWidth);
        this.skipButton.eventCode = 3152;
        this.menuButton = game.makeSoundButton(this.cellWidth);
        this.menuButton.eventCode = 3151;
        float zoomWidth = GLView.screenWidth * 0.1f;
        float zoomHeight = GLView.screenHeight * 0.07f;
        this.bottomButtons = new Button[2];
        for (int i = 0; i < 2; i++) {
            // i = 0 is the rightmost zoom button and i = 1 sits 1.1 widths further left. Both then
            // shift left by 2.8 bar heights and are centred vertically in the top bar.
            float x = GLView.screenWidth - zoomWidth / 2.0f - i * zoomWidth * 1.1f;
            this.bottomButtons[i] = createButton(game, ButtonLabels.mapZoomBtns[i], zoomWidth, zoomHeight, 0.0f, x - 2.8f * this.cellWidth, (this.cellWidth - zoomHeight) / 2.0f, i + 3100);
        }
        float pauseWidth = GLView.screenWidth * 0.4f;
        float pauseHeight = GLView.screenHeight * 0.1f;
        float pauseInset = AppUtils.pxToDp(0.01f * pauseWidth);
        this.choiceButtons = new Button[2];
        for (int i = 0; i < 2; i++) {
            // y = (1.1i − 1.05)·h + half the screen height. Button 0 spans from 1.05h above the
            // middle to 0.05h above it, and button 1 starts 0.05h below the middle, leaving a gap
            // of 0.1h.
            this.choiceButtons[i] = createButton(game, ButtonLabels.pauseBtns[i], pauseWidth, pauseHeight, pauseInset, GLView.screenWidth / 2, (i * 1.1f - 1.05f) * pauseHeight + GLView.screenHeight / 2, i + 3200);
        }
        // The tap hit test in update() casts this listener back to GameScene and calls
        // onCountrySelected.
        this.globe.listener = this;
        this.flagView = new MenuLayout(this.cellWidth, GLView.screenHeight * 0.9f);
        this.panel = null;
        float timerWidth;
        this.timer = new TimerView(60, timerWidth = GLView.screenWidth * 0.25f, this.cellWidth * 0.7f, -32640, timerWidth, this.cellHeight * 0.7f, -6250336);
        this.halfMargin = this.cellWidth / 2.0f;
        this.bottomY = GLView.screenHeight - (this.cellHeight / 2.0f);
        this.fontSize = AppUtils.pxToDp(this.cellWidth);
        this.statLabels = new TextLabel[4];
        float totalHeight = 0.0f;
        for (int i = 0; i < 4; i++) {
            // Labels are built at this point, when mode still holds its default value.
            TextLabel label = new TextLabel(ButtonLabels.answerTypes[i], 0, GLView.screenWidth, this.mode, this.fontSize);
            int color = stageColors[i];
            GLView.MyStringSetColor(label.handle, color);
            this.statLabels[i] = label;
            totalHeight += this.statLabels[i].getHeight();
        }
        // 5% of the average label height: total height × 0.05 / 4.
        this.labelSpacing = totalHeight * 0.05f / 4.0f;
        this.fadeIn = new EasingTween(-this.cellWidth, 0.0f, 400, 7);
        this.fadeOut = new EasingTween(0.0f, -this.cellWidth, 400, 2);
        this.tweenSet = new TweenSet();
        this.effects = new ResultBoard(new RectF(0.0f, this.cellWidth, GLView.screenWidth, GLView.screenHeight - this.cellHeight));
        this.blinkTimer = new EasingTween(0.0f, 1.0f, 4000, true);
        this.answering = false;
        this.blinkOn = false;
        // With both at -1, applyStateChange does nothing and the per-state switches in update()
        // and draw() fall to default until nextState is set from outside.
        this.nextState = -1;
        this.state = -1;
    }

    public final void startBlink() {
        // While the answer name is already blinking, the timer keeps its phase instead of
        // restarting.
        if (!this.answering) {
            this.blinkTimer.restart();
        }
        this.blinkOn = true;
    }

    /** Computes zoom and scroll that fit {@code r} into the screen area {@code r2}. */
    public final float[] fitRect(Rect r, Rect r2) {
        // The smaller of the two axis ratios is used so the whole of r fits, then the globe clamps
        // it. Each offset is the map coordinate at the screen's left or top: the rect centre minus
        // the target centre divided by zoom. Example: r is 200×100 at (1000, 500) and r2 is
        // centred at (960, 540) with size 1600×800. The zoom is 8 and x is 1100 − 120 = 980, so
        // screen x 960 shows map x 1100.
        float fsw = r.width();
        float fsh = r.height();
        float scaleX = r2.width() / fsw;
        float scaleY = r2.height() / fsh;
        float zoom = this.globe.clampScale(Math.min(scaleX, scaleY));
        float centerX = fsw / 2.0f + r.left - r2.centerX() / zoom;
        float centerY = fsh / 2.0f + r.top - r2.centerY() / zoom;
        float x = this.globe.wrapX(centerX);
        float y = this.globe.clampY(centerY, zoom);
        tmpFit[0] = zoom;
        tmpFit[1] = x;
        tmpFit[2] = y;
        return tmpFit;
    }

    /** Relative length of a camera move, between 0.5 and 1. */
    public final float moveFactor(float scaleNow, float xNow, float scaleTo, float xTo, float mapWidth) {
        // The larger of the relative zoom change and the horizontal move as a fraction of the map
        // width, kept within 0.5 to 1. Zoom 1 to 2 gives 0.5, and moving 300 of 2000 gives 0.15,
        // so the result is 0.5. Callers multiply it by 400, so camera moves last 200 to 400 ms.
        return Math.min(Math.max(Math.max(Math.abs(scaleTo - scaleNow) / Math.max(scaleTo, scaleNow), Math.abs(xTo - xNow) / mapWidth), 0.5f), 1.0f);
    }

    /** Maps a scroll position to one of 32 segments of the map. */
    public final int segmentAt(float scrollX, float mapWidth, float zoom) {
        // Inverse of the scroll formula used by states 4 and 10. Example: mapWidth 2048,
        // screenWidth 1024, zoom 1 puts the centre scroll at 512, and scrollX 576 gives
        // round(32·64/2048) = 1.
        return Math.round((32.0f * (scrollX - ((mapWidth - (GLView.screenWidth / zoom)) / 2.0f))) / mapWidth);
    }

    public final boolean allInState(Button[] buttonArr, int state) {
        // Checks every button with no early exit. An empty array yields true.
        boolean ok = true;
        for (Button button : buttonArr) {
            if (button.state != state) {
                ok = false;
            }
        }
        return ok;
    }

    public final void applyStateChange() {
        // Entry actions run once per transition, before state is overwritten. That lets each case
        // compare against the old state through current. Requesting the current state again is
        // ignored.
        int next = this.nextState;
        if (next == -1) {
            return;
        }
        int current = this.state;
        if (current == next) {
            return;
        }
        // Every transition stops blinking. Cases that need blinking call startBlink again.
        this.blinkOn = false;
        switch (next) {
            case 0:
                // Coming back from the pause (state 9) keeps the elapsed time. Any other entry
                // resets the timer.
                if (current != 9) {
                    this.timer.reset(false);
                }
                break;
            case 1: {
                // Moves to the next question. The counter goes up before the labels and panel.bind
                // read it.
                this.levelNumber++;
                updateScoreLabels();
                this.panel.bind(this.levelNumber);
                this.selectedName = null;
                this.flagView.hide();
                stageButtons[0].beginRelease();
                this.globe.clearMarks();
                float zoom = this.globe.getZoom();
                float scrollX = this.globe.getScrollX();
                float scrollY = this.globe.offsetY;
                int mapWidth = this.globe.map.width;
                float[] target;
                // Card mode frames the target country on screen. Other modes fly back to the view
                // saved in cameraEnd when the last answer was shown.
                if (this.mode == 3) {
                    for (Button card : ((CardPanel) this.panel).cards) {
                        card.beginPress();
                    }
                    int index = this.globe.indexOf(this.panel.code);
                    this.globe.mark(index, true);
                    Rect bounds = this.panel.country.bounds(mapWidth);
                    // The country is framed in the middle of the screen, with at least 20% of the
                    // height, or one bar height if that is larger, kept clear at top and bottom.
                    int marginY = (int) Math.max((int) Math.max(this.cellWidth, this.cellHeight), GLView.screenHeight * 0.2f);
                    int width = GLView.screenWidth;
                    int marginX = (int) (width * 0.2f);
                    scratchRect.set(marginX, marginY, width - marginX, GLView.screenHeight - marginY);
                    target = fitRect(bounds, scratchRect);
                } else {
                    stageButtons[1].beginPress();
                    stageButtons[1].setEnabled(false);
                    target = this.cameraEnd;
                }
                float zs = target[0];
                float xs = target[1];
                float ys = target[2];
                float width = mapWidth;
                // Takes the copy of the target scroll one map width away if it is closer, so the
                // camera takes the short way around the wrap.
                float x = nearestEdge(scrollX, xs, width);
                int duration = (int) (moveFactor(zoom, scrollX, zs, x, width) * 400.0f);
                TweenSet set = this.tweenSet;
                set.setTween(0, new EasingTween(zoom, zs, duration, 1));
                set.setTween(2, new EasingTween(scrollX, x, duration, 3));
                set.setTween(3, new EasingTween(scrollY, ys, duration, 3));
                // Slot 4 ramps from 0 to 1 over the move. In state 1 it is passed to panel.draw as
                // alpha, which the text panels use to reveal characters.
                set.setTween(4, new EasingTween(0.0f, 1.0f, duration, 0));
                break;
            }
            case 2: {
                Tween slide = this.answerPanel;
                if (slide != null) {
                    // Slides the name label from its current position off to the right edge of the
                    // screen.
                    this.answerPanel = new EasingTween(slide.value, GLView.screenWidth, 400, 2);
                }
                this.answering = false;
                this.fadeIn.restart();
                if (this.mode == 3) {
                    for (Button card : ((CardPanel) this.panel).cards) {
                        card.beginRelease();
                    }
                }
                stageButtons[1].beginRelease();
                stageButtons[0].beginPress();
                this.globe.clearHover();
                int mapWidth = this.globe.map.width;
                float zoom = this.globe.getZoom();
                // Saves the current view so the next question in non-card modes can return here.
                this.cameraEnd[0] = zoom;
                float scrollX = this.globe.getScrollX();
                this.cameraEnd[1] = scrollX;
                float scrollY = this.globe.offsetY;
                this.cameraEnd[2] = scrollY;
                int index = this.globe.indexOf(this.panel.code);
                this.globe.mark(index, true);
                Rect bounds = this.panel.country.bounds(mapWidth);
                // A wrong pick marks the picked country too, with the second argument false, and
                // widens the frame to cover both countries.
                if (this.answerState == 1) {
                    int pickedIndex = this.globe.indexOf(this.selectedName);
                    this.globe.mark(pickedIndex, false);
                    Rect picked = this.globe.shapes[pickedIndex].source.bounds(mapWidth);
                    // Take the narrowest span covering both countries, allowing for wrap-around.
                    int left = Math.min(bounds.left, picked.left);
                    int right = Math.max(bounds.right, picked.right);
                    int span = right - left;
                    // Example with map width 1000, target at 950..990 and pick at 10..40: the
                    // direct span 10..990 is 980 wide, while shifting the target one width left
                    // gives −50..40, only 90 wide, so the shifted span is used. The next check
                    // tries shifting the pick instead.
                    int leftShifted = Math.min(bounds.left - mapWidth, picked.left);
                    int rightShifted = Math.max(bounds.right - mapWidth, picked.right);
                    int spanShifted = rightShifted - leftShifted;
                    if (span > spanShifted) {
                        left = leftShifted;
                        right = rightShifted;
                        span = spanShifted;
                    }
                    int leftOther = Math.min(bounds.left, picked.left - mapWidth);
                    int rightOther = Math.max(bounds.right, picked.right - mapWidth);
                    if (span > rightOther - leftOther) {
                        left = leftOther;
                        right = rightOther;
                    }
                    bounds = new Rect(left, Math.min(bounds.top, picked.top), right, Math.max(bounds.bottom, picked.bottom));
                }
                MenuLayout flags = this.flagView;
                MapData.Country country = this.panel.country;
                flags.hideTween = null;
                String code = country.code;
                MapData.Country shown = flags.country;
                float flagWidth;
                // If the panel already shows this country, it is shown again as it is, with no
                // reload or slide-in.
                if (shown != null && code.equals(shown.code)) {
                    flags.visible = true;
                    flagWidth = flags.flag.scaledWidth();
                } else {
                    int texture = AssetTextures.load("Earth/flags/" + code + ".png");
                    // A missing flag asset gives -1: the panel stays hidden and the framing below
                    // uses the full screen width.
                    if (texture != -1) {
                        flags.country = country;
                        MapData.LocalName names = country.currentName;
                        flags.owner = new TextElement.Label(GLView.screenWidth, flags.slotWidth, 0, -10880, 800, names.name);
                        for (int row = 0; row < 4; row++) {
                            if (row == 0) {
                                flags.values[row] = new TextElement.Label(GLView.screenWidth, flags.valueSize, 0, MenuLayout.valueColors[row], 800, names.capital);
                            } else if (row == 1) {
                                double area = flags.country.area;
                                int whole = (int) area;
                                // Shows two decimals only when the fractional part is over 0.1.
                                // For example, 12.5 is shown as a decimal and 12.05 as the integer
                                // 12.
                                if (area - whole > 0.1f) {
                                    TextElement.DecimalLabel decimal = new TextElement.DecimalLabel(GLView.screenWidth, flags.valueSize, 0, MenuLayout.valueColors[row], 800, 2, area);
                                    decimal.suffix = " " + ButtonLabels.areaUnit;
                                    flags.values[row] = decimal;
                                } else {
                                    TextElement.IntegerLabel number = new TextElement.IntegerLabel(GLView.screenWidth, flags.valueSize, 0, MenuLayout.valueColors[row], 800, whole);
                                    number.suffix = " " + ButtonLabels.areaUnit;
                                    flags.values[row] = number;
                                }
                            } else if (row == 2) {
                                // Population rounded up to a whole hundred: 1234 gives ceil(12.34)
                                // = 13, which is 1300.
                                long population = (long) Math.ceil(flags.country.population.longValue() / 100.0f) * 100L;
                                flags.values[row] = new TextElement.IntegerLabel(GLView.screenWidth, flags.valueSize, 0, MenuLayout.valueColors[row], 800, population);
                            } else if (row == 3) {
                                // The description holds the code of another country. It is
                                // matched, upper-cased and trimmed, against the codes in MapData,
                                // and that country's name is shown.
                                String parent = flags.country.description;
                                boolean hasParent = parent != null;
                                flags.hasParent = hasParent;
                                if (hasParent) {
                                    MapData data = MapData.getInstance();
                                    String key = parent.toUpperCase().trim();
                                    MapData.Country match = null;
                                    for (MapData.Country candidate : data.countries) {
                                        if (candidate.code.equals(key)) {
                                            match = candidate;
                                            break;
                                        }
                                    }
                                    flags.values[row] = new TextElement.Label(GLView.screenWidth, flags.valueSize, 0, MenuLayout.valueColors[row], 800, match.currentName.name);
                                } else {
                                    flags.values[row] = null;
                                }
                            }
                        }
                        // The previous flag's atlas is freed only after a new texture has loaded,
                        // so the old flag stays valid if loading fails.
                        int oldTexture = flags.texture;
                        if (oldTexture != -1) {
                            TextureAtlasManager.freeAtlas(oldTexture);
                        }
                        flags.texture = texture;
                        float flagHeight = flags.slotHeight * 0.9f;
                        TextureAtlas atlas = TextureAtlasManager.getAtlas(texture);
                        flags.flag.setTexture(flags.texture, 0);
                        flags.flag.fitHeight(flagHeight);
                        float scale = flags.flag.getScale();
                        flagWidth = flags.flag.scaledWidth();
                        // Tile sizes start in unscaled texture pixels and are multiplied by scale
                        // once the grid is built.
                        flags.tileWidth = flags.flag.getWidth() / 8.0f;
                        flags.tileHeight = flags.flag.getHeight() / 8.0f;
                        int width = (int) flags.flag.getWidth();
                        int height = (int) flags.flag.getHeight();
                        // Steps round up by one so seven steps plus a shorter last tile cover the
                        // image. For width 100, step is 13 and the last column is 100 − 91 = 9 px
                        // wide.
                        int stepX = width / 8 + 1;
                        int stepY = height / 8 + 1;
                        // Cut the flag into an 8x8 grid of tiles.
                        for (int col = 0; col < 8; col++) {
                            int tileW = col == 7 ? width - stepX * 7 : stepX;
                            for (int row = 0; row < 8; row++) {
                                int tileH = row == 7 ? height - stepY * 7 : stepY;
                                int left = col * stepX;
                                int top = row * stepY;
                                int region = atlas.addRegion(new Rect(left, top, left + tileW, tileH + top));
                                // gridB reuses each region with a colour tint. draw() uses it as
                                // an offset shadow along the last row and column.
                                flags.gridA[col][row].setTexture(flags.texture, region).setScale(scale);
                                flags.gridB[col][row].setTexture(flags.texture, region).setColor(-16777216).setScale(scale);
                            }
                        }
                        flags.tileWidth *= scale;
                        flags.tileHeight *= scale;
                        flags.slideAnim.restart();
                        // advance(0) sets slideX to the tween's start value before the first
                        // frame.
                        flags.slideX = flags.slideAnim.advance(0);
                        flags.visible = true;
                    } else {
                        flags.visible = false;
                        flagWidth = 0.0f;
                    }
                }
                // The frame starts right of the flag panel so the country isn't hidden under it,
                // with vertical margins of 10% of the shorter screen side.
                int left = (int) flagWidth;
                int margin = (int) (Math.min(GLView.screenWidth, GLView.screenHeight) * 0.1f);
                scratchRect.set(left, margin, GLView.screenWidth, GLView.screenHeight - margin);
                float[] target = fitRect(bounds, scratchRect);
                float zs = target[0];
                float xs = target[1];
                float ys = target[2];
                float width = mapWidth;
                float x = nearestEdge(scrollX, xs, width);
                int duration = (int) (moveFactor(zoom, scrollX, zs, x, width) * 400.0f);
                TweenSet set = this.tweenSet;
                set.setTween(0, new EasingTween(zoom, zs, duration, 1));
                set.setTween(2, new EasingTween(scrollX, x, duration, 3));
                set.setTween(3, new EasingTween(scrollY, ys, duration, 3));
                // Keeps slot 4 at 1, so the panel stays fully revealed while the camera moves.
                set.hold(4, 1.0f);
                int answer = this.answerState;
                if (answer == 0) {
                    Settings2.playSound(5);
                    // The score goes up here, when the answer is revealed, not when it is tapped.
                    this.score++;
                    updateScoreLabels();
                } else if (answer == 1) {
                    Settings2.playSound(1);
                } else if (answer == 2) {
                    Settings2.playSound(7);
                }
                break;
            }
            case 3:
                // Clearing the tween makes drawName and updateAnswerPanel skip the name from now
                // on.
                this.answerPanel = null;
                startBlink();
                this.answering = false;
                break;
            case 4: {
                // Result screen: hides the map controls and the fact panel and brings up buttons 3
                // and 4.
                this.fadeIn.restart();
                this.flagView.hide();
                for (Button button : this.bottomButtons) {
                    button.beginRelease();
                }
                this.skipButton.beginRelease();
                this.menuButton.beginRelease();
                stageButtons[0].beginRelease();
                stageButtons[3].beginPress();
                stageButtons[4].beginPress();
                this.globe.clearMarks();
                this.globe.clearHover();
                ResultBoard resultBoard = this.effects;
                int mode = this.mode;
                int subMode = this.subMode;
                int difficulty = this.difficulty;
                int count = this.score;
                TimerView timer = this.timer;
                // Elapsed time in seconds, taken from the timer's accumulated and current
                // milliseconds.
                float seconds = (timer.elapsedDelta + timer.accumulated) / 1000.0f;
                int countryCount = MapData.countriesByLevel[subMode][difficulty].size();
                RecordStore.Record best = RecordStore.records[mode][subMode][difficulty];
                boolean newRecord;
                // The stored best stays only if it has more correct answers, or the same count in
                // less time. Example: best is 10 in 50 s and this run is 10 in 45 s; 50 < 45 is
                // false, so the new run replaces it. An exact tie also replaces it.
                if (best != null && (best.count > count || best.count == count && best.score < seconds)) {
                    newRecord = false;
                } else {
                    long now = System.currentTimeMillis();
                    RecordStore.records[mode][subMode][difficulty] = new RecordStore.Record(now, count, seconds);
                    // Persists time, count and seconds under one key with the suffixes T, C and S.
                    // commit() writes synchronously.
                    String key = RecordStore.recordKey(mode, subMode, difficulty);
                    RecordStore.prefsEditor.putLong(key + "T", now);
                    RecordStore.prefsEditor.putInt(key + "C", count);
                    RecordStore.prefsEditor.putFloat(key + "S", seconds);
                    RecordStore.prefsEditor.commit();
                    newRecord = true;
                }
                int recordCount;
                float recordTime;
                if (!newRecord) {
                    // Without a new record the board shows the stored best, greyed out. A new
                    // record shows this run's own values.
                    recordCount = RecordStore.getCount(mode, subMode, difficulty);
                    recordTime = RecordStore.getScore(mode, subMode, difficulty);
                } else {
                    recordCount = count;
                    recordTime = seconds;
                }
                ResultBoard.Cell.set(resultBoard.subModeRow, resultBoard.new TextValue(ButtonLabels.regionFull[subMode]), -1);
                ResultBoard.Cell.set(resultBoard.difficultyRow, resultBoard.new TextValue(ButtonLabels.difficultNames[difficulty]), UpgradePanel.ROW_COLORS[difficulty]);
                ResultBoard.Cell.set(resultBoard.countRow, resultBoard.new CountValue(count, countryCount), -1);
                ResultBoard.Cell.set(resultBoard.timeRow, resultBoard.new TimeValue(seconds), -1);
                ResultBoard.Cell.set(resultBoard.bestCountRow, resultBoard.new CountValue(recordCount, countryCount), newRecord ? -1 : -4210753);
                ResultBoard.Cell.set(resultBoard.bestTimeRow, resultBoard.new TimeValue(recordTime), newRecord ? -1 : -4210753);
                // Resets the board's own state so it replays. update() waits for its phase to
                // reach 1.
                resultBoard.state = 0;
                int mapWidth = this.globe.map.width;
                float zoom = this.globe.getZoom();
                float scrollX = this.globe.getScrollX();
                float scrollY = this.globe.offsetY;
                float minZoom = this.globe.minZoom;
                float width = mapWidth;
                // Zooms out fully and scrolls to the centred position moved by scrollOffset/32 of
                // the map width.
                float offset = this.scrollOffset * width / 32.0f;
                float x = nearestEdge(scrollX, (width - GLView.screenWidth / minZoom) / 2.0f + offset, width);
                int duration = (int) (moveFactor(zoom, scrollX, minZoom, x, width) * 400.0f);
                TweenSet set = this.tweenSet;
                set.setTween(0, new EasingTween(zoom, minZoom, duration, 1));
                set.setTween(2, new EasingTween(scrollX, x, duration, 5));
                set.setTween(3, new EasingTween(scrollY, 0.0f, duration, 5));
                set.hold(4, 1.0f);
                break;
            }
            case 5:
                this.fadeOut.restart();
                startBlink();
                break;
            case 6:
                this.fadeOut.restart();
                // Board state 2 starts its exit. State 6 in update() waits for phase 3 and for
                // buttons 3 and 4 to reach state 0.
                this.effects.state = 2;
                stageButtons[3].beginRelease();
                stageButtons[4].beginRelease();
                break;
            case 7: {
                // Pause: the name slides off, every in-game control is released and the pause
                // choices come up.
                Tween slide = this.answerPanel;
                if (slide != null) {
                    this.answerPanel = new EasingTween(slide.value, GLView.screenWidth, 400, 2);
                }
                this.answering = false;
                for (Button button : stageButtons) {
                    button.beginRelease();
                }
                for (Button button : this.bottomButtons) {
                    button.beginRelease();
                }
                this.skipButton.beginRelease();
                this.menuButton.beginRelease();
                if (this.mode == 3) {
                    for (Button card : ((CardPanel) this.panel).cards) {
                        card.beginRelease();
                    }
                }
                for (Button button : this.choiceButtons) {
                    button.beginPress();
                }
                int mapWidth = this.globe.map.width;
                float zoom = this.globe.getZoom();
                // The current view is saved into cameraEnd so state 9 can fly back to it after the
                // pause.
                this.cameraEnd[0] = zoom;
                float scrollX = this.globe.getScrollX();
                this.cameraEnd[1] = scrollX;
                float scrollY = this.cameraEnd[2] = this.globe.offsetY;
                float zs = this.cameraStart[0];
                float xs = this.cameraStart[1];
                float ys = this.cameraStart[2];
                float width = mapWidth;
                float x = nearestEdge(scrollX, xs, width);
                int duration = (int) (moveFactor(zoom, scrollX, zs, x, width) * 400.0f);
                TweenSet set = this.tweenSet;
                set.setTween(0, new EasingTween(zoom, zs, duration, 1));
                set.setTween(2, new EasingTween(scrollX, x, duration, 5));
                set.setTween(3, new EasingTween(scrollY, ys, duration, 5));
                set.hold(4, 1.0f);
                break;
            }
            case 8:
                this.answerPanel = null;
                startBlink();
                this.answering = false;
                break;
            case 9: {
                for (Button button : this.choiceButtons) {
                    button.beginRelease();
                }
                if (this.mode == 3) {
                    for (Button card : ((CardPanel) this.panel).cards) {
                        card.beginPress();
                    }
                }
                for (Button button : this.bottomButtons) {
                    button.beginPress();
                }
                this.skipButton.beginPress();
                // The sound toggle's checked state is refreshed from Settings2.soundOff each time the
                // pause closes.
                this.menuButton.setAltSprite(!Settings2.soundOff);
                this.menuButton.beginPress();
                stageButtons[1].beginPress();
                // The confirm button is re-enabled only if a country was already picked, and only
                // then does blinking resume.
                boolean picked = this.selectedName != null;
                stageButtons[1].setEnabled(picked);
                if (picked) {
                    startBlink();
                }
                int mapWidth = this.globe.map.width;
                float zoom = this.globe.getZoom();
                float scrollX = this.globe.getScrollX();
                float scrollY = this.globe.offsetY;
                float zs = this.cameraEnd[0];
                float xs = this.cameraEnd[1];
                float ys = this.cameraEnd[2];
                float width = mapWidth;
                float x = nearestEdge(scrollX, xs, width);
                int duration = (int) (moveFactor(zoom, scrollX, zs, x, width) * 400.0f);
                TweenSet set = this.tweenSet;
                // The easing choices are swapped relative to state 7's outbound move.
                set.setTween(0, new EasingTween(zoom, zs, duration, 3));
                set.setTween(2, new EasingTween(scrollX, x, duration, 1));
                set.setTween(3, new EasingTween(scrollY, ys, duration, 1));
                set.hold(4, 1.0f);
                break;
            }
            case 10: {
                for (Button button : this.choiceButtons) {
                    button.beginRelease();
                }
                int mapWidth = this.globe.map.width;
                float zoom = this.globe.getZoom();
                float scrollX = this.globe.getScrollX();
                float scrollY = this.globe.offsetY;
                float minZoom = this.globe.minZoom;
                float width = mapWidth;
                // Snaps to the 32-segment position nearest the current scroll at minimum zoom,
                // then zooms out to it.
                float offset = segmentAt(scrollX, width, minZoom) * width / 32.0f;
                float x = nearestEdge(scrollX, (width - GLView.screenWidth / minZoom) / 2.0f + offset, width);
                int duration = (int) (moveFactor(zoom, scrollX, minZoom, x, width) * 400.0f);
                TweenSet set = this.tweenSet;
                set.setTween(0, new EasingTween(zoom, minZoom, duration, 1));
                set.setTween(2, new EasingTween(scrollX, x, duration, 5));
                set.setTween(3, new EasingTween(scrollY, 0.0f, duration, 5));
                set.hold(4, 1.0f);
                break;
            }
            default:
                break;
        }
        // State is committed after the entry actions have run, and the request is consumed.
        this.state = this.nextState;
        this.nextState = -1;
    }

    /** Picks among {@code interval} and its copies one map width away the one closest to {@code rot}. */
    public final float nearestEdge(float rot, float interval, float mapWidth) {
        // Ties keep interval over the +width copy, and the −width copy wins only if strictly
        // closer. Example with map 1000, rot 950, interval 20: the distances are 930, 70 (copy at
        // 1020) and 1930, so 1020 is returned.
        float best = Math.abs(interval - rot);
        float x = interval + mapWidth;
        float d = Math.abs(x - rot);
        if (d < best) {
            best = d;
        } else {
            x = interval;
        }
        float left = interval - mapWidth;
        return Math.abs(left - rot) < best ? left : x;
    }

    public final Button createButton(TouchControl.Listener game, String text, float width, float height, float padding, float offsetX, float offsetY, int eventValue) {
        Button button = Button.createPlate(game, width, height, padding);
        // Event 3004 gets its own sprite tint and label colours. Every other button shares one
        // style.
        if (eventValue == 3004) {
            button.initSpriteDefault(R.drawable.btn232, 49152, 24576);
            button.setLabel(text, 0, 0.0f, 1, -1, -8355712);
        } else {
            button.initSpriteDefault(R.drawable.btn232, 16777215, 8421504);
            button.setLabel(text, 0, 0.0f, 1, -13434880, -3368602);
        }

        button.eventCode = eventValue;
        // offsetX is treated as the centre and offsetY as the top.
        button.position.set(offsetX - (width / 2.0f), offsetY);
        return button;
    }

    public void draw() {
        GLES20.glClearColor(0.0f, 0.3f, 0.65f, 1.0f);
        boolean drawLabel = true;
        boolean drawGame = true;
        boolean drawTimer = true;

        // States 5 and 6 hand the picture to the renderer. Every other state draws the flat map.
        if (this.state != 5 && this.state != 6) {
            GlobeView globe = this.globe;
            // Map drawing happens in map space under the globe camera matrix, which is popped
            // before the screen-space overlays.
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            GLView.ProgramSetModeRenderLinear(false);
            GLView.pushMatrix(globe.canvas);
            MapData map = globe.map;
            float halfWidth = map.width / 2.0f;
            float halfHeight = map.height / 2.0f;
            // Each gradient is drawn again one wrapWidth away, so the wrapped copy of the map also
            // has a background.
            GLView.Sprite2DDraw(globe.upperGradient.handle, halfWidth, halfHeight);
            GLView.Sprite2DDraw(globe.lowerGradient.handle, halfWidth, halfHeight);
            GLView.Sprite2DDraw(globe.upperGradient.handle, globe.wrapWidth + halfWidth, halfHeight);
            GLView.Sprite2DDraw(globe.lowerGradient.handle, globe.wrapWidth + halfWidth, halfHeight);
            // Plain shapes are filled first, and hover, sticky and selected are skipped here so
            // they can be drawn on top with outlines.
            for (int i = 0; i < globe.shapeCount; i++) {
                if (i != globe.hoverIndex && i != globe.stickyIndex && i != globe.selectedIndex) {
                    globe.fillShape(globe.shapes[i]);
                }
            }
            // When a hover index exists, only that shape is filled and outlined in this block.
            int selected = globe.hoverIndex;
            if (selected != -1) {
                globe.fillShape(globe.shapes[selected]);
                globe.outlineShape(globe.shapes[globe.hoverIndex]);
            } else {
                boolean hasWrong = globe.selectedIndex != -1;
                if (hasWrong) {
                    // The selectedIndex shape is filled under capability mode 5, with the globe's
                    // blink tween as its parameter.
                    GLCapability.enable(5);
                    GLView.ProgramSetParam1(globe.blinkTween.value);
                }
                int correct = globe.stickyIndex;
                if (correct != -1) {
                    globe.fillShape(globe.shapes[correct]);
                }
                if (hasWrong) {
                    globe.fillShape(globe.shapes[globe.selectedIndex]);
                    // The previous mode is restored before outlining, so the outline is drawn
                    // without the blink effect.
                    GLCapability.enable(GLCapability.previousMode);
                    globe.outlineShape(globe.shapes[globe.selectedIndex]);
                }
                int correctAgain = globe.stickyIndex;
                if (correctAgain != -1) {
                    globe.outlineShape(globe.shapes[correctAgain]);
                }
            }
            // gridAlpha is worked out in update() from the zoom. At 0 the grid pass is skipped
            // entirely.
            if (globe.gridAlpha != 0) {
                GLCapability.enable(6);
                for (float x : globe.meridians) {
                    GLView.Line2DDraw(globe.meridianLine.handle, x, 0.0f);
                    GLView.Line2DDraw(globe.meridianLine.handle, globe.wrapWidth + x, 0.0f);
                }
                for (float y : globe.parallels) {
                    GLView.Line2DDraw(globe.parallelLine.handle, 0.0f, y);
                    GLView.Line2DDraw(globe.parallelLine.handle, globe.wrapWidth + 0.0f, y);
                }
                GLCapability.enable(GLCapability.previousMode);
            }
            GLView.popMatrix();
            GLView.ProgramSetModeRenderLinear(true);
            GLView.Sprite2DDraw(this.topBar.handle, 0.0f, 0.0f);
        } else {
            this.renderer.draw();
            // In states 5 and 6 the top bar slides up with fadeOut.
            GLView.Sprite2DDraw(this.topBar.handle, 0.0f, this.fadeOut.value);
        }

        GLView.Sprite2DDraw(this.bottomBar.handle, 0.0f, GLView.screenHeight);

        for (Button button : this.bottomButtons) {
            button.render(0.0f, 0.0f);
        }
        this.skipButton.render(0.0f, 0.0f);
        this.menuButton.render(0.0f, 0.0f);

        switch (this.state) {

            // Question state: the answer name, the panel fully revealed and the timer at the top
            // centre.
            case 0:
                drawName();
                this.panel.draw(this.state, 1.0f);
                this.timer.draw(GLView.screenWidth / 2, this.halfMargin);
                break;

            case 1:
                this.panel.draw(this.state, this.tweenSet.valueAt(4));
                break;

            case 2:
            case 3: {
                if (this.state == 2) {
                    drawName();
                }
                float alpha = this.fadeIn.value;
                TextureAtlasManager.beginShadow();
                // The shadow copy is drawn first, offset by labelSpacing on both axes, then the
                // label on top. The tween value moves both vertically.
                this.statLabels[this.answerState].draw(GLView.screenWidth / 2 + this.labelSpacing + alpha, this.labelSpacing + alpha, 0, 1);
                TextureAtlasManager.endShadow();
                this.statLabels[this.answerState].draw(GLView.screenWidth / 2, alpha, 0, 1);
                break;
            }

            case 4:
            case 5:
            case 6: {
                drawTimer = false;
                drawLabel = false;
                // State 6 uses fadeOut to slide the title out. States 4 and 5 use fadeIn.
                float alpha = this.state == 6 ? this.fadeOut.value : this.fadeIn.value;

                TextureAtlasManager.beginShadow();
                this.statLabels[3].draw(GLView.screenWidth / 2 + this.labelSpacing + alpha, this.labelSpacing + alpha, 0, 1);
                TextureAtlasManager.endShadow();
                this.statLabels[3].draw(GLView.screenWidth / 2, alpha, 0, 1);

                for (ResultBoard.Cell cell : this.effects.cells) {
                    GLView.Sprite2DDraw(cell.sprite.handle, cell.x, cell.y);
                    cell.value.draw(cell.x + cell.valueOffsetX, cell.y + cell.valueOffsetY, cell.color);
                }
                break;
            }

            case 7:
            case 8:
            case 9:
                // Pause states. The name is hidden only on resume (state 9), and state 8 also
                // hides the stage buttons.
                if (this.state != 9) {
                    drawName();
                }
                if (this.state == 8) {
                    drawGame = false;
                }
                drawLabel = false;
                if (this.mode == 3) {
                    this.panel.draw(this.state, 1.0f);
                }
                this.timer.draw(GLView.screenWidth / 2, this.halfMargin);
                if (this.blinkOn) {
                    GLCapability.enable(1);
                    GLView.ProgramSetTime(this.blinkTimer.value);
                }
                for (Button button : this.choiceButtons) {
                    button.render(0.0f, 0.0f);
                }
                if (this.blinkOn) {
                    GLCapability.enable(GLCapability.previousMode);
                }
                break;

            case 10:
                drawTimer = false;
                drawLabel = false;
                break;

            default:
                break;
        }

        if (drawTimer) {
            TimerView timer = this.timer;
            // Elapsed-time text near the bottom-left, drawn as a shadow copy followed by the text.
            float y = this.bottomY - timer.valueWidth / 2.0f;
            TextureAtlasManager.beginShadow();
            float offset = timer.valuePad;
            timer.valueText.draw(0.0f + offset, offset + y, 0, 4);
            TextureAtlasManager.endShadow();
            GLView.MyStringDrawLine(timer.valueText.handle, 0.0f, y, 0, 4);
        }

        MenuLayout flags = this.flagView;
        if (flags.visible) {
            float x = flags.slideX;
            float top = flags.minValue;
            flags.owner.draw(x, top, 4);
            float below = top + flags.slotWidth;
            // Tiles start one gap below the owner text. Each tile gets the spin time and its
            // index, row·8 + col, as shader inputs.
            float tilesTop = flags.gap + below;
            float time = flags.spinAnim.value;
            GLCapability.enable(4);
            for (int col = 0; col < 8; col++) {
                float tileX = col * flags.tileWidth + x;
                GLView.ProgramSetTime(time);
                for (int row = 0; row < 8; row++) {
                    float tileY = row * flags.tileHeight + tilesTop;
                    GLView.ProgramSetParam1(row * 8 + col);
                    // Shadow tiles, offset by 10 px, are drawn only along the last row and column,
                    // under the tile itself.
                    if (col == 7 || row == 7) {
                        GLView.Sprite2DDraw(flags.gridB[col][row].handle, tileX + 10.0f, tileY + 10.0f);
                    }
                    GLView.Sprite2DDraw(flags.gridA[col][row].handle, tileX + 0.0f, tileY + 0.0f);
                }
            }
            GLCapability.enable(GLCapability.previousMode);
            float rowY = below + flags.slotHeight;
            for (int i = 0; i < 4; i++) {
                // Row 3 appears only when hasParent is set. rowY advances only for drawn rows, so
                // the rows pack together.
                if (i != 3 || flags.hasParent) {
                    Sprite icon = flags.icons[i];
                    GLView.Sprite2DDraw(icon.handle, flags.maxSize / 2.0f + x, flags.itemWidth / 2.0f + rowY);
                    float textX = flags.maxSize + x + flags.margin;
                    float textY = flags.barOffset + rowY;
                    TextureAtlasManager.beginShadow();
                    float shadow = flags.barInset;
                    flags.labels[i].draw(textX + shadow, shadow + textY, 0, 4);
                    TextureAtlasManager.endShadow();
                    flags.labels[i].draw(textX, textY, 0, 4);
                    flags.values[i].draw(textX, textY + flags.barStep, 4);
                    rowY += flags.itemWidth;
                }
            }
        }

        if (drawGame) {
            if (this.blinkOn) {
                GLCapability.enable(1);
                GLView.ProgramSetTime(this.blinkTimer.value);
            }
            // Modes 0 to 2 draw the confirm button (slot 1). Mode 3 leaves it out because cards
            // take its place.
            if (this.mode == 0 || this.mode == 1 || this.mode == 2) {
                stageButtons[1].render(0.0f, 0.0f);
                stageButtons[0].render(0.0f, 0.0f);
                stageButtons[3].render(0.0f, 0.0f);
                stageButtons[4].render(0.0f, 0.0f);
            } else if (this.mode == 3) {
                stageButtons[0].render(0.0f, 0.0f);
                stageButtons[3].render(0.0f, 0.0f);
                stageButtons[4].render(0.0f, 0.0f);
            }
            if (this.blinkOn) {
                GLCapability.enable(GLCapability.previousMode);
            }
        }

        if (drawLabel) {
            TextureAtlasManager.beginShadow();
            this.scoreLabel.draw(this.labelSpacing, this.labelSpacing, 0, 4);
            this.levelLabel.draw(this.labelWidth + this.labelSpacing, this.labelSpacing, 0, 4);
            TextureAtlasManager.endShadow();
            this.scoreLabel.draw(0.0f, 0.0f, 0, 4);
            this.levelLabel.draw(this.labelWidth, 0.0f, 0, 4);
        }
    }

    public final void drawName() {
        // Nothing is drawn until state 2 or a pause creates the slide tween.
        if (this.answerPanel == null) {
            return;
        }
        float alpha = this.answerPanel.value;
        float centerX = (GLView.screenWidth / 2) + alpha;

        TextureAtlasManager.beginShadow();
        // The shadow is offset by labelOffsetX on both axes. The blink mode is switched on before
        // endShadow, so it applies to the front copy drawn next.
        this.nameLabel.draw(centerX + this.labelOffsetX, this.labelY + this.labelOffsetX, 0, 1);
        if (this.answering) {
            GLCapability.enable(1);
            GLView.ProgramSetTime(this.blinkTimer.value);
        }
        TextureAtlasManager.endShadow();
        this.nameLabel.draw(centerX, this.labelY, 0, 1);
        if (this.answering) {
            GLCapability.enable(GLCapability.previousMode);
        }
    }

    public void onCountrySelected(String name, boolean confirmed) {
        // The pick is stored even outside state 0, but only state 0 acts on it.
        this.selectedName = name;
        if (this.state != 0) {
            return;
        }
        if (confirmed) {
            // A second tap on the hovered country confirms it. No sound plays, and answerState
            // keeps the value from the first tap.
            this.nextState = 2;
            return;
        }
        Settings2.playSound(3);
        Button button = stageButtons[1];
        // A disabled confirm button in state 50 or 51 is given pending state 52 and enabled, so it
        // animates in.
        if (button.acceptsTouch && !button.enabled && (button.state == 50 || button.state == 51)) {
            button.pendingState = 52;
            button.onTween.rewindAll();
            button.enabled = true;
        }
        startBlink();
        // The answer is judged by comparing codes, 0 for a match and 1 otherwise. State 2 acts on
        // it.
        this.answerState = this.panel.code.equals(name) ? 0 : 1;
    }

    public void update(int dt) {
        // Applies the change requested during the last frame before anything else reads state.
        applyStateChange();
        for (Button button : stageButtons) {
            button.update(dt);
        }
        if (state != 5 && state != 6) {
            GlobeView globe = this.globe;
            if (globe.flinging) {
                // FLING_DECAY supplies the speed for this step. The screen-space delta is divided
                // by zoom, so the map moves at finger speed at any zoom.
                float speed = GlobeView.FLING_DECAY.advance(dt);
                if (!GlobeView.FLING_DECAY.active) {
                    globe.flinging = false;
                } else {
                    float distance = speed * dt;
                    float dx = globe.velocityX * distance;
                    float dy = globe.velocityY * distance;
                    globe.offsetX = globe.wrapX(globe.offsetX - dx / GlobeView.zoom);
                    globe.offsetY = globe.clampOffsetY(globe.offsetY - dy / GlobeView.zoom);
                    globe.dirty = true;
                }
            }
            // The camera transform is rebuilt only when something moved it, and again once
            // updateCamera sets dirty.
            if (globe.dirty) {
                GradientSprite camera = globe.canvas;
                Rect2 viewport = camera.offset;
                float width = viewport.right;
                float height = viewport.bottom;
                float scale = GlobeView.zoomFactor * GlobeView.zoom;
                // Centres the scale about the viewport. For scale 2, pad is −0.25, so a quarter of
                // the viewport is added back to the position.
                float pad = (1.0f / scale - 1.0f) / 2.0f;
                camera.setPosition(-(width * pad + globe.offsetX), -(height * pad + globe.offsetY), 0.0f);
                camera.setScale(scale);
                camera.update();
                float viewScale = GlobeView.zoomFactor * GlobeView.zoom;
                float left = globe.offsetX;
                GlobeView.visibleLeft = left;
                GlobeView.visibleRight = GLView.screenWidth / viewScale + left;
                // The wrapped copy of the map is drawn to the right when scrolled right (offsetX >
                // 0), otherwise to the left.
                globe.wrapWidth = left > 0.0f ? globe.map.width : -globe.map.width;
                globe.dirty = false;
            }

            if (globe.pressed) {
                float scale = GlobeView.zoomFactor * GlobeView.zoom;
                // Converts the touch point from screen to map coordinates. A null from distanceTo
                // means that shape was not hit.
                float x = globe.downX / scale + globe.offsetX;
                float y = globe.downY / scale + globe.offsetY;
                float distance = Float.MAX_VALUE;
                int nearest = -1;
                for (int i = 0; i < globe.shapeCount; i++) {
                    Float nodeDist = globe.shapes[i].distanceTo(x, y);
                    if (nodeDist != null && distance > nodeDist) {
                        distance = nodeDist;
                        nearest = i;
                    }
                }
                // With no hit, the same point is retried on the wrapped copy.
                if (nearest == -1) {
                    float wrappedX = x - globe.wrapWidth;
                    for (int i = 0; i < globe.shapeCount; i++) {
                        Float nodeDist = globe.shapes[i].distanceTo(wrappedX, y);
                        if (nodeDist != null && distance > nodeDist) {
                            distance = nodeDist;
                            nearest = i;
                        }
                    }
                }
                if (nearest != -1) {
                    GlobeView.GlobeListener listener = globe.listener;
                    boolean accepts = true;
                    if (listener != null) {
                        GameScene scene = (GameScene) listener;
                        // Taps count only in state 0 and outside card mode. Other states discard
                        // them.
                        accepts = scene.state == 0 && scene.mode != 3;
                    }
                    if (accepts) {
                        int currentHover = globe.hoverIndex;
                        // Tapping the hovered country again confirms it. A different country
                        // becomes the new hover and is reported unconfirmed.
                        if (currentHover == nearest) {
                            GlobeView.GlobeListener listener2 = globe.listener;
                            if (listener2 != null) {
                                ((GameScene) listener2).onCountrySelected(globe.shapes[nearest].source.code, true);
                            }
                        } else {
                            if (currentHover != -1) {
                                globe.shapes[currentHover].setActive(false);
                            }
                            globe.hoverIndex = nearest;
                            globe.shapes[nearest].setActive(true);
                            GlobeView.GlobeListener listener3 = globe.listener;
                            if (listener3 != null) {
                                ((GameScene) listener3).onCountrySelected(globe.shapes[nearest].source.code, false);
                            }
                        }
                    }
                }
                // The press is consumed even when no country was hit.
                globe.pressed = false;
            }
            if (GlobeView.restartPulse) {
                GlobeView.capitalPulse.rewindAll();
                GlobeView.restartPulse = false;
            }
            GlobeView.capitalPulse.update(dt);
            GlobeView.capitalHalo.setScale(GlobeView.capitalPulse.valueAt(0));
            globe.blinkTween.advance(dt);

            // The grid fades in between a total zoom of 0.25 (alpha 0) and 0.75 (alpha 255). At
            // 0.5 it gives 127.
            int alpha = (int) ((GlobeView.zoomFactor * GlobeView.zoom - 0.25f) * 2.0f * 255.0f);
            if (alpha < 0) {
                alpha = 0;
            } else if (alpha > 255) {
                alpha = 255;
            }
            alpha <<= 24;
            // Line colours are pushed to GL only when the alpha actually changed.
            if (globe.gridAlpha != alpha) {
                int color = 0x1a1a33 | alpha;
                GLView.Line2DSetColorOne(globe.meridianLine.handle, color);
                GLView.Line2DSetColorOne(globe.parallelLine.handle, color);
            }
            globe.gridAlpha = alpha;

            for (Button button : bottomButtons) {
                button.update(dt);
            }
            skipButton.update(dt);
            menuButton.update(dt);
        } else {
            renderer.update(dt);
        }
        if (blinkOn || answering) {
            blinkTimer.advance(dt);
        }

        boolean canScroll = false;
        switch (state) {
            case 0: {
                panel.update(dt);

                TimerView timer = this.timer;
                long runTime = AdStats.statRunTime;
                // Once finished, the timer only advances its blink tween. Otherwise it is fed the
                // global run time, not dt.
                if (timer.finished) {
                    timer.blinkTween.advance(dt);
                } else {
                    timer.update(runTime);
                }

                if (timer.finished) {
                    // A timeout without a pick counts as answerState 2. With a pick, the answer
                    // from the last tap is judged.
                    if (selectedName == null) {
                        answerState = 2;
                    }
                    nextState = 2;
                }
                updateAnswerPanel(dt);
                canScroll = true;
                break;
            }

            case 1: {
                panel.update(dt);
                updateCamera(dt);
                boolean cardsOk;
                boolean answerOk;
                // Leaves for state 0 once the camera tween set reports dirty, the cards or confirm
                // button have reached state 50, and button 0 is back at 0.
                if (mode == 3) {
                    cardsOk = CardPanel.allInState((CardPanel) panel, 50);
                    answerOk = true;
                } else {
                    answerOk = stageButtons[1].state == 50;
                    cardsOk = true;
                }
                if (tweenSet.dirty && cardsOk && stageButtons[0].state == 0 && answerOk) {
                    nextState = 0;
                }
                break;
            }

            case 2: {
                updateAnswerPanel(dt);
                panel.update(dt);
                fadeIn.advance(dt);
                updateCamera(dt);
                boolean cardsOk;
                boolean answerOk;
                if (mode == 3) {
                    cardsOk = CardPanel.allInState((CardPanel) panel, 0);
                    answerOk = true;
                } else {
                    answerOk = stageButtons[1].state == 0;
                    cardsOk = true;
                }
                // Also waits for the headline slide to finish before moving on to state 3.
                if (tweenSet.dirty && cardsOk && !fadeIn.active && stageButtons[0].state == 50 && answerOk) {
                    nextState = 3;
                }
                break;
            }

            case 3:
                canScroll = true;
                break;

            case 4:
                fadeIn.advance(dt);
                for (Button button : choiceButtons) {
                    button.update(dt);
                }
                updateCamera(dt);
                effects.update(dt);
                // Waits for the board to reach phase 1 and for every control to finish releasing,
                // with buttons 3 and 4 pressed in, then hands over to the renderer at the current
                // map segment.
                if (tweenSet.dirty && effects.phase == 1 && !fadeIn.active) {
                    boolean bottomReleased = allInState(bottomButtons, 0);
                    boolean skipReleased = skipButton.state == 0;
                    boolean menuReleased = menuButton.state == 0;
                    boolean stage0Released = stageButtons[0].state == 0;
                    boolean stage3Pressed = stageButtons[3].state == 50;
                    boolean stage4Pressed = stageButtons[4].state == 50;
                    if (bottomReleased && skipReleased && menuReleased && stage0Released && stage3Pressed && stage4Pressed) {
                        float rot = globe.getScrollX();
                        GlobeView globeView = globe;
                        int segment = segmentAt(rot, globeView.map.width, globeView.minZoom);
                        EarthRenderer renderer = this.renderer;
                        renderer.rotationIndex = segment;
                        renderer.selectedIndex = subMode;
                        renderer.targetState = 7;
                        nextState = 5;
                    }
                }
                break;

            case 5:
                effects.update(dt);
                break;

            case 6:
                fadeOut.advance(dt);
                effects.update(dt);
                // The game ends only after buttons 3 and 4 are released, the title has slid away
                // and the board has reached phase 3.
                if (stageButtons[3].state == 0 && stageButtons[4].state == 0 && !fadeOut.active && effects.phase == 3) {
                    MainMenuScreen game = this.game;
                    game.finishGame(false);
                    game.modeScreen.pendingState = 0;
                    EarthRenderer renderer = game.animator;
                    renderer.selectedIndex = -1;
                    renderer.targetState = 6;
                    game.nextState = 211;
                }
                break;

            case 7:
                panel.update(dt);
                updateAnswerPanel(dt);
                for (Button button : choiceButtons) {
                    button.update(dt);
                }
                updateCamera(dt);
                if (tweenSet.dirty) {
                    boolean cardsReleased;
                    boolean stagesReleased;
                    if (mode == 3) {
                        cardsReleased = CardPanel.allInState((CardPanel) panel, 0);
                        stagesReleased = true;
                    } else {
                        stagesReleased = allInState(stageButtons, 0);
                        cardsReleased = true;
                    }
                    // Pause is settled (state 8) once every control is released and both choice
                    // buttons are in state 50.
                    if (cardsReleased && stagesReleased && allInState(bottomButtons, 0) && skipButton.state == 0 && menuButton.state == 0 && allInState(choiceButtons, 50)) {
                        nextState = 8;
                    }
                }
                break;

            case 8: {
                TimerView timer2 = timer;
                long runTime2 = AdStats.statRunTime;
                if (timer2.finished) {
                    timer2.blinkTween.advance(dt);
                } else {
                    timer2.update(runTime2);
                }
                for (Button button : choiceButtons) {
                    button.update(dt);
                }
                break;
            }

            case 9: {
                panel.update(dt);
                for (Button button : choiceButtons) {
                    button.update(dt);
                }
                updateCamera(dt);
                boolean cardsReleased;
                boolean stagesOk;
                if (mode == 3) {
                    cardsReleased = CardPanel.allInState((CardPanel) panel, 50);
                    stagesOk = true;
                } else {
                    stagesOk = stageButtons[1].state == 50;
                    cardsReleased = true;
                }
                // Resume finishes once the controls are back in state 50 and the choice buttons
                // are released.
                if (tweenSet.dirty && cardsReleased && allInState(bottomButtons, 50) && skipButton.state == 50 && menuButton.state == 50 && allInState(choiceButtons, 0) && stagesOk) {
                    nextState = 0;
                }
                break;
            }

            case 10:
                for (Button button : choiceButtons) {
                    button.update(dt);
                }
                updateCamera(dt);
                if (tweenSet.dirty) {
                    float rot = globe.getScrollX();

                    GlobeView globeView = globe;
                    int segment = segmentAt(rot, globeView.map.width, globeView.minZoom);
                    MainMenuScreen game = this.game;
                    // Quitting uses finishGame(true). State 6 uses false, and both then send the
                    // animator to state 6 and the game to state 211.
                    game.finishGame(true);
                    game.modeScreen.pendingState = 0;
                    EarthRenderer renderer = game.animator;
                    renderer.rotationIndex = segment;
                    renderer.selectedIndex = -1;
                    renderer.targetState = 6;
                    game.nextState = 211;
                }
                break;

            default:
                break;
        }

        MenuLayout flagView = this.flagView;
        if (flagView.visible) {
            Tween tween = flagView.hideTween;
            // A hide tween takes priority. When it ends, the panel is hidden and the tween
            // dropped.
            if (tween != null) {
                flagView.slideX = tween.advance(dt);
                if (!flagView.hideTween.active) {
                    flagView.hideTween = null;
                    flagView.visible = false;
                }
            } else {
                flagView.slideX = flagView.slideAnim.advance(dt);
                // Text rows animate only after the slide-in has finished.
                if (!flagView.slideAnim.active) {
                    flagView.owner.update(dt);
                    for (int i = 0; i < 4; i++) {
                        if (i != 3 || flagView.hasParent) {
                            flagView.values[i].update(dt);
                        }
                    }
                }
            }
            flagView.spinAnim.advance(dt);
        }

        if (canScroll) {
            // Held bottom buttons zoom the map one step per frame. Button 1 takes priority, and
            // a sound plays only when the zoom actually changed.
            if (bottomButtons[1].pressed) {
                if (globe.zoomBy(-1)) {
                    Settings2.playSound(9);
                }
            } else if (bottomButtons[0].pressed && globe.zoomBy(1)) {
                Settings2.playSound(9);
            }
        }
    }

    public final void updateCamera(int dt) {
        // Copies tween slots 0, 2 and 3 into the GlobeView's static zoom and offsets, clamped,
        // with zoomFactor reset to 1. Setting dirty makes the next update rebuild the camera.
        tweenSet.update(dt);
        float zs = tweenSet.valueAt(0);
        float xs = tweenSet.valueAt(2);
        float ys = tweenSet.valueAt(3);
        GlobeView globeView = this.globe;
        GlobeView.zoomFactor = 1.0f;
        GlobeView.zoom = globeView.clampScale(zs);
        globeView.offsetX = globeView.wrapX(xs);
        globeView.offsetY = globeView.clampY(ys, GlobeView.zoom);
        globeView.dirty = true;
    }

    public final void updateScoreLabels() {
        // Rebuilds both labels from scratch. Example: score 3, levelNumber 0, levelCount 20 gives
        // "3" and ":1/20".
        StringBuilder appendSb = new StringBuilder("");
        appendSb.append(this.score);
        TextLabel label = new TextLabel(appendSb.toString(), 2, GLView.screenWidth, 1, fontSize);
        GLView.MyStringSetColor(label.handle, -10027162);
        this.scoreLabel = label;
        this.labelWidth = label.measure(0);
        StringBuilder appendSb2 = new StringBuilder(":");
        appendSb2.append(this.levelNumber + 1);
        appendSb2.append("/");
        appendSb2.append(this.levelCount);
        TextLabel label2 = new TextLabel(appendSb2.toString(), 0, GLView.screenWidth, 1, fontSize);
        GLView.MyStringSetColor(label2.handle, -16);
        this.levelLabel = label2;
    }

    public final void updateAnswerPanel(int dt) {
        if (this.answerPanel == null) {
            return;
        }
        this.answerPanel.advance(dt);
        // answering turns true once the slide-in has finished, which starts the name blinking in
        // drawName.
        this.answering = !this.answerPanel.active;
        GLView.MyStringSetColor(this.nameLabel.handle, -8323200);
    }

    /**
     * Question display for one level. bind(index) sets country and code from owner.countries, and
     * code is what picks are compared against.
     */
    public abstract static class Panel {
        public MapData.Country country;
        public String code;
        public final GameScene owner;
        public final float height;
        public final float y;

        public Panel(GameScene owner, float height, float y) {
            this.owner = owner;
            this.height = height;
            this.y = y;
        }

        public boolean touch(int action, float x, float y) {
            return false;
        }

        public abstract void draw(int state, float alpha);

        public abstract void bind(int index);

        public void update(int dt) {
        }
    }

    public static class FlagPanel extends Panel {
        /**
         * Static, so every FlagPanel shares one loaded flag. -1 means none is loaded, and draw
         * skips.
         */
        public static int loadedFlag = -1;
        public final Sprite flagSprite = new Sprite(0.5f, 1.0f);

        public FlagPanel(GameScene owner, float yPos) {
            super(owner, GLView.screenHeight * 0.2f, yPos);
        }

        @Override
        public void draw(int state, float alpha) {
            if (loadedFlag == -1) {
                return;
            }
            GLView.Sprite2DDraw(this.flagSprite.handle, GLView.screenWidth / 2, this.y);
        }

        @Override
        public void bind(int index) {
            this.country = this.owner.countries[index];
            this.code = this.country.code;
            // The previous flag's atlas is freed before loading, so only one is held at a time.
            if (loadedFlag != -1) {
                TextureAtlasManager.freeAtlas(loadedFlag);
            }
            loadedFlag = -1;
            byte[] assetData = AppUtils.loadAssetBytes("Earth/flags/" + this.code + ".png", 0);
            if (assetData != null) {
                Bitmap decoded = BitmapFactory.decodeByteArray(assetData, 0, assetData.length);
                // The bitmap is uploaded to a texture and then recycled, because only the texture
                // is used afterwards.
                loadedFlag = TextureAtlasManager.loadTextureFromBitmap("flag_" + this.code + "_Q", decoded, false, true);
                if (!decoded.isRecycled()) {
                    decoded.recycle();
                }
            }
            this.flagSprite.setTexture(loadedFlag, 0);
            this.flagSprite.fitHeight(this.height);
        }
    }

    public static class NameLabel extends Panel {
        public TextLabel label;
        public int charCount = 0;
        public float labelPad = 0.0f;

        public NameLabel(GameScene owner, float yPos) {
            super(owner, GLView.screenHeight * 0.1f, yPos);
        }

        @Override
        public void draw(int state, float alpha) {
            if (this.label == null) {
                return;
            }
            float centerX = GLView.screenWidth / 2;
            float centerY = this.y - this.label.getHeight();
            // alpha selects how many characters are drawn: 0.5 of a 6-character name shows 3.
            int visibleChars = (int) (alpha * ((float) this.charCount));
            TextureAtlasManager.beginShadow();
            this.label.drawChars(centerX + this.labelPad, centerY + this.labelPad, 0, 1, visibleChars);
            TextureAtlasManager.endShadow();
            this.label.drawChars(centerX, centerY, 0, 1, visibleChars);
        }

        @Override
        public void bind(int index) {
            this.country = this.owner.countries[index];
            this.code = this.country.code;
            // Shows the capital, drawn in the same way as AnswerLabel.
            String text = this.country.currentName.capital;
            this.label = TextLabel.create(text, 0, GLView.screenWidth, this.height, 1);
            GLView.MyStringSetColor(this.label.handle, -12288);
            this.charCount = text.length();
            this.labelPad = this.label.getHeight() * 0.05f;
        }
    }

    public static class AnswerLabel extends Panel {
        public TextLabel label;
        public int charCount = 0;
        public float labelPad = 0.0f;

        public AnswerLabel(GameScene owner, float yPos) {
            super(owner, GLView.screenHeight * 0.1f, yPos);
        }

        @Override
        public void draw(int state, float alpha) {
            if (this.label == null) {
                return;
            }
            float centerX = GLView.screenWidth / 2;
            float centerY = this.y - this.label.getHeight();
            int visibleChars = (int) (alpha * ((float) this.charCount));
            TextureAtlasManager.beginShadow();
            this.label.drawChars(centerX + this.labelPad, centerY + this.labelPad, 0, 1, visibleChars);
            TextureAtlasManager.endShadow();
            this.label.drawChars(centerX, centerY, 0, 1, visibleChars);
        }

        @Override
        public void bind(int index) {
            this.country = this.owner.countries[index];
            this.code = this.country.code;
            // Shows the country name.
            String answerText = this.country.currentName.name;
            this.label = TextLabel.create(answerText, 0, GLView.screenWidth, this.height, 1);
            GLView.MyStringSetColor(this.label.handle, -12288);
            this.charCount = answerText.length();
            this.labelPad = this.label.getHeight() * 0.05f;
        }
    }

    public static class CardPanel extends Panel {
        /**
         * Six answer cards in a 2×3 grid, with event codes 4000 to 4005 by index.
         */
        public final Button[] cards = new Button[6];

        public CardPanel(GameScene owner, float yPos) {
            super(owner, GLView.screenHeight * 0.2f, yPos);
            float cardHeight = this.height;
            float rowSpacing = 0.05f * cardHeight;
            float screenWidth = GLView.screenWidth;
            float gapX = screenWidth * 0.01f;
            // Three columns with three gaps of 1% of the width. For 1200 px, the gap is 12 and
            // each card is 388 wide.
            float cardWidth = (screenWidth - (gapX * 3.0f)) / 3.0f;
            float cardH = (cardHeight - (rowSpacing * 2.0f)) / 2.0f;
            float rounding = AppUtils.pxToDp(0.01f * cardWidth);
            // Rows are laid out upward from yPos, starting one panel height above it.
            float baseRowY = yPos - this.height;
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 3; col++) {
                    int index = (row * 3) + col;
                    Button button = Button.createPlate(owner.game, cardWidth, cardH, rounding);
                    button.initSpriteDefault(R.drawable.btn232, 16777164, 10066278);
                    cards[index] = button;
                    TouchControl touchControl = cards[index];
                    touchControl.eventCode = index + 4000;
                    touchControl.position.set((cardWidth + gapX) * col, (cardH + rowSpacing) * row + baseRowY);
                }
            }
        }

        public static boolean allInState(CardPanel panel, int state) {
            Button[] buttons = panel.cards;
            boolean allMatch = true;
            for (Button button : buttons) {
                // Non-short-circuit: every card is checked. True only if all six match.
                allMatch &= button.state == state;
            }
            return allMatch;
        }

        @Override
        public boolean touch(int action, float x, float y) {
            Button[] buttons = this.cards;
            for (Button button : buttons) {
                // The first card that takes the touch ends the search.
                if (button.onTouch(action, x, y)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void draw(int state, float alpha) {
            for (Button button : this.cards) {
                button.render(0.0f, 0.0f);
            }
        }

        @Override
        public void bind(int index) {
            this.country = this.owner.countries[index];
            this.code = this.country.code;

            // Every other country is a candidate distractor. The target is excluded by reference.
            ArrayList<MapData.Country> distractors = new ArrayList<>(this.owner.countries.length);
            for (MapData.Country country : this.owner.countries) {
                if (country != this.country) {
                    distractors.add(country);
                }
            }

            // Put the right answer on a random card and fill the others with random distractors.
            MapData.Country[] chosen = new MapData.Country[6];
            int correct = GLView.random.nextInt(6);
            chosen[correct] = this.country;

            for (int i = 0; i < 6; ++i) {
                if (i != correct) {
                    // Each pick is removed, so no distractor appears twice. At least five other
                    // countries are needed, or nextInt is called with 0 and throws.
                    int rand = GLView.random.nextInt(distractors.size());
                    chosen[i] = distractors.get(rand);
                    distractors.remove(rand);
                }
            }

            for (int cardIndex = 0; cardIndex < 6; ++cardIndex) {
                Button button = cards[cardIndex];
                button.textFlags = 2;
                button.setLabel(chosen[cardIndex].currentName.name, 0, 0.0f, 1, -13434880, -3368602);
                // userData keeps the chosen country with its card.
                button.userData = chosen[cardIndex];
            }

        }

        @Override
        public void update(int dt) {
            Button[] buttons = this.cards;
            for (Button button : buttons) {
                button.update(dt);
            }
        }
    }
}
