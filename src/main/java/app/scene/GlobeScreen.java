/*
 * Runs a menu screen through fade-in, wait, fade-out and complete phases. It draws two shaded
 * bars, a shadowed title, seven buttons, a sixteen-frame globe sprite and an optional version
 * line. A phase change is queued in pendingState and applied at the start of the next update,
 * which starts the buttons' press or release and rewinds the matching tween. Each update then
 * advances that tween and queues the next phase once the tween ends and every button reaches the
 * expected state. draw turns currentState into a progress value from 0 to 1 that slides the title,
 * globe and spinner.
 */
package app.scene;

import android.content.pm.PackageManager;
import android.graphics.PointF;

import app.atlas.GLCapability;
import app.atlas.Sprite;
import app.atlas.TextureAtlasManager;
import app.earth.EarthRenderer;
import app.earth.LogoSplash;
import app.map.ButtonLabels;
import app.ui.dialog.Button;
import app.ui.dialog.TouchControl;
import app.view.AppUtils;
import app.view.InputHandler;
import app.view.anim.EasingTween;
import app.view.anim.Tween;
import app.view.text.TextLabel;

import mobi.nullkm.earth3d.R;
import mobi.teldebex.gamelib.GLView;

/**
 * Main menu screen: a spinning globe with the menu buttons around it
 *
 */
public class GlobeScreen {

    public final MainMenuScreen host;

    public final EarthRenderer gameState;
    public final LogoSplash spinner;

    private static final int STATE_FADE_IN = 0;
    private static final int STATE_WAIT = 1;
    private static final int STATE_FADE_OUT = 2;
    private static final int STATE_COMPLETE = 3;

    /**
     * Starts at -1, which matches no case in draw or update, so nothing animates and progress
     * stays 0 until a queued state is applied.
     */
    public int currentState;
    /**
     * -1 means no change is queued; update both consumes and sets it.
     */
    public int pendingState;

    public final Button[] buttons;
    public final Sprite[] globeFrames;

    public final Tween frameAnim;

    public final Sprite topBar;
    public final Sprite bottomBar;

    public final TextLabel titleText;
    public final float titleOffset;
    public final TextLabel versionText;

    public final Tween fadeIn;
    public final Tween fadeOut;
    public final Tween pulse;
    public boolean pulseActive;

    /**
     * Worked example for a 1280-wide screen: titleWidth is 900, sideMargin is (1280 - 900) / 2 =
     * 190, and swingRange is 95.
     */
    public final float globeSize;
    public final float sideMargin;
    public final float swingRange;

    /**
     * The top byte is empty; applyAlpha puts the alpha there by shifting it left 24 bits.
     */
    private static final int BAR_COLOR = 0x3399;
    public int lastAlpha;
    /**
     * Static scratch array reused for both bars, so it is overwritten between the two setColors
     * calls.
     */
    public static final int[] colors = new int[4];

    /**
     * Holds the currentIndex value that triggers a reload: loadGlobe sets it to 8 when
     * currentIndex is 9 and to 9 otherwise.
     */
    public int globeType;
    public int globeTexture;

    public GlobeScreen(MainMenuScreen host, EarthRenderer gameState, LogoSplash spinner) {
        this.host = host;
        this.gameState = gameState;
        this.spinner = spinner;

        globeSize = GLView.screenHeight * 0.13247283f;
        final float titleWidth = 0.703125f * GLView.screenWidth;
        sideMargin = (GLView.screenWidth - titleWidth) / 2;
        swingRange = sideMargin / 2;

        final float bottomBarHeight = globeSize * 0.2f;

        final float buttonWidth = GLView.screenWidth / 4;
        final float BUTTON_HEIGHT_RATIO = 0.35f;
        final float BUTTON_TEXT_SPACE_RATIO = 0.02f;
        final float buttonHeight = buttonWidth * BUTTON_HEIGHT_RATIO;
        final float buttonTextMargin = AppUtils.pxToDp(buttonWidth * BUTTON_TEXT_SPACE_RATIO);
        // only used to find a font size that fits every menu label
        Button sample = Button.createPlate(host, buttonWidth, buttonHeight, buttonTextMargin);
        sample.textFlags = 2;

        // Slots 0 to 3 hold the game-type buttons, 4 the settings button, 5 the globe button and 6
        // the exit button.
        buttons = new Button[7];

        // One font size is fitted against all menu labels and shared, so every menu button,
        // including the settings button, uses the same text size.
        float textSize = Button.fitFontSize(sample, ButtonLabels.gameTypeNames, 0, 0);

        // Case 0 is the top right, case 1 the second row left, case 2 the second row right, and
        // case 3 falls to default, the top left.
        for(int i = 0; i < 4; i++) {
            Button button = Button.createPlate(host, buttonWidth, buttonHeight, buttonTextMargin);
            buttons[i] = button;
            button.initSpriteDefault(
                    R.drawable.btn232,
                    0xFFB022,
                    0x996011
            );
            button.textFlags = 2;
            button.setLabel(ButtonLabels.gameTypeNames[i], 0, textSize,
                    1,
                    0xFF330000,
                    0xFFCC9966
            );

            float x, y;
            switch(i) {
                case 0:
                    x = GLView.screenWidth - buttonWidth;
                    y = 0;
                    break;
                case 1:
                    x = 0;
                    y = buttonHeight * 1.35f;
                    break;
                case 2:
                    x = GLView.screenWidth - buttonWidth;
                    y = buttonHeight * 1.35f;
                    break;
                default:
                    x = 0;
                    y = 0;
                    break;
            }
            // All rows start at twice globeSize; for example, with globeSize 100 and buttonHeight
            // 112, the second row sits at 200 + 151.2 = 351.2.
            button.position.set(x, globeSize * 2 + y);
            // Codes run 2000 to 2003 here, and the remaining buttons continue with 2004 to 2006.
            button.eventCode = 2000 + i;
        }

        final float ADS_HEIGHT_RATIO = 0.25f;
        final float ADS_TEXT_SPACE_RATIO = 0.015f;
        Button settingsButton = Button.createPlate(
                host,
                buttonWidth,
                buttonWidth * ADS_HEIGHT_RATIO,
                AppUtils.pxToDp(buttonWidth * ADS_TEXT_SPACE_RATIO)
        );
        settingsButton.initSpriteDefault(R.drawable.btn232, 0x66CCCC, 0x336666);
        settingsButton.setLabel(
                ButtonLabels.btnSets,
                0,
                textSize,
                1,
                0xFF330000,
                0xFFCC9966
        );
        buttons[4] = settingsButton;
        // The settings button is anchored to the bottom right, its height above viewportY.
        settingsButton.position.set(
                GLView.screenWidth - buttonWidth,
                InputHandler.viewportY - buttonWidth * ADS_HEIGHT_RATIO
        );

        settingsButton.eventCode = 2004;

        // A square of side globeSize, offset horizontally by swingRange minus half its width.
        Button globeButton = Button.atPoint(
                host,
                globeSize,
                globeSize,
                new PointF(swingRange - globeSize / 2, 0)
        );
        buttons[5] = globeButton;
        globeButton.eventCode = 2005;

        Button plate = Button.createText(host, globeSize / 2, globeSize / 2, 0);
        plate.initColored(0, 0, 0, 0);
        // The button returned by setCenteredText, not the transparent plate itself, is stored as
        // the exit button.
        Button exitButton = plate.setCenteredText("Gui/btns", 5, 0x404040);
        buttons[6] = exitButton;
        exitButton.position.set(
                GLView.screenWidth - globeSize * 3 / 4,
                globeSize / 6
        );
        exitButton.eventCode = 2006;

        globeFrames = new Sprite[16];
        for (int i = 0; i < 16; i++)
            globeFrames[i] = new Sprite(.5f, 0);

        // Ending at 15.999 instead of 16 keeps the truncated value within 0 to 15.
        frameAnim = new EasingTween(0, 15.999f, 800, true);
        // Set before loadGlobe so that the first call has no previous atlas to free.
        globeTexture = -1;
        loadGlobe();

        Sprite topBar = new Sprite(0, 0);
        // The top bar and bottom bar heights add up to globeSize.
        topBar.fill(GLView.screenWidth, globeSize - bottomBarHeight, 0);
        this.topBar = topBar;

        Sprite bottomBar = new Sprite(0, 1);
        bottomBar.fill(GLView.screenWidth, bottomBarHeight, 0);
        this.bottomBar = bottomBar;

        // -1 never equals a real alpha, so the following applyAlpha(0) always sets the bar colors.
        lastAlpha = -1;
        applyAlpha(0);

        TextLabel label = TextLabel.create(ButtonLabels.titleGameName, 0, titleWidth, globeSize, 1);
        GLView.MyStringSetColor(label.handle, 0xFFFFFF00);
        titleText = label;
        titleOffset = titleText.getHeight() * 0.05f;

        fadeIn = new EasingTween(0, 1, 400, 3);
        fadeOut = new EasingTween(1, 0, 400, 1);

        pulse = new EasingTween(0, 1, 4000, true);
        pulseActive = false;

        // Stays null if the package lookup throws; draw skips the version line in that case.
        TextLabel version = null;

        try {
            String packageName = GLView.activity.getApplicationContext().getPackageName();
            String ver = GLView.activity.getPackageManager().getPackageInfo(packageName, 0).versionName;

            label = TextLabel.create("VERSION: " + ver, 0, InputHandler.viewportX / 6, GLView.screenHeight, 1);
            GLView.MyStringSetColor(label.handle, 0xFFFFFF00);
            version = label;
        } catch (PackageManager.NameNotFoundException ignore) {}
        versionText = version;

        pendingState = -1;
        currentState = -1;
    }

    /**
     * Combines all seven buttons with &= and no early exit; returns true only if every button is
     * in the given state.
     */
    public final boolean allButtonsAt(int state) {
        boolean allMatched = true;

        for(Button button : buttons)
            allMatched &= button.state == state;

        return allMatched;
    }


    /**
     * Render the bars, title, buttons, globe and version text
     */
    public void draw() {
        // Drawn first so that the bars, title, buttons and globe paint over it.
        gameState.draw();

        // Progress is 0 when complete, 1 when waiting, and the tween's value while fading.
        float p = 0;

        switch (currentState) {
        case STATE_COMPLETE:
            p = 0;
            break;

        case STATE_WAIT:
            p = 1;
            break;

        case STATE_FADE_IN:
            p = fadeIn.value;
            break;

        case STATE_FADE_OUT:
            p = fadeOut.value;
            break;
        }

        GLView.Sprite2DDraw(topBar.handle, 0, 0);
        GLView.Sprite2DDraw(bottomBar.handle, 0, globeSize);

        // Maps progress to a horizontal swing: with swingRange 95, p 0 gives -95, p 0.5 gives 0
        // and p 1 gives 95.
        final float pos = (2 * p - 1) * swingRange;

        {
            // At p 1 the title rests at 0; at p 0 it sits a full globeSize higher, so it slides in
            // from above.
            float offset = (p - 1) * globeSize;
            // The shadow copy is drawn first, shifted by titleOffset, so the main copy lands on
            // top of it.
            TextureAtlasManager.beginShadow();
            titleText.draw(GLView.screenWidth / 2 + titleOffset, offset + titleOffset, 0, 1);

            TextureAtlasManager.endShadow();
            titleText.draw(GLView.screenWidth / 2, offset, 0, 1);
        }

        // While pulsing, mode 2 gets the pulse time and each button's negated position;
        // previousMode is restored after the loop.
        if(pulseActive) {
            GLCapability.enable(2);
            GLView.ProgramSetTime(pulse.value);
        }
        for(TouchControl button : buttons) {
            if(pulseActive) {
                GLView.ProgramSetParam1(-button.position.x);
                GLView.ProgramSetParam2(-button.position.y);
            }
            button.render( 0, 0);
        }
        if(pulseActive)
            GLCapability.enable(GLCapability.previousMode);

        // Adding 8 shifts the sequence by half a turn: a value of 3.7 gives frame 11, and 12 gives
        // 20 % 16 = 4.
        final int frame = (((int)frameAnim.value) + 8) % 16;
        GLView.Sprite2DDraw(globeFrames[frame].handle, pos, 0);

        float spinnerOffset = 0;
        // Only in spinner state 3 is the spinner shifted, by up to -2 × targetX when p is 0.
        if(spinner.state == 3)
            spinnerOffset = spinner.targetX * 2 * (p - 1);

        spinner.draw(spinnerOffset);

        if(versionText != null)
            GLView.MyStringDrawLinesAll(versionText.handle, GLView.screenWidth / 2, GLView.screenHeight, 33);
    }

    public final void loadGlobe() {
        globeType = gameState.currentIndex == 9 ? 8 : 9;

        // The previous atlas is freed before the new one is loaded, so only one globe atlas is
        // held at a time.
        if(globeTexture != -1)
            TextureAtlasManager.freeAtlas(globeTexture);

        String globeTex = globeType == 9 ? "political" : "phisical";

        globeTexture = TextureAtlasManager.loadAtlasFile("Earth/globus/" + globeTex);

        for(int i = 0; i < 16; i++) {
            globeFrames[i].setTexture(globeTexture, i);
            globeFrames[i].setSize(globeSize);
        }
    }

    /**
     * Skips all work when the alpha is unchanged. For example, alpha 0x80 gives the color
     * 0x80003399.
     */
    public final void applyAlpha(int alpha) {
        if(lastAlpha == alpha)
            return;

        lastAlpha = alpha;

        int color = alpha << 24 | BAR_COLOR;

        // The top bar gets the alpha color in entries 0 and 1 and the bare color in 2 and 3; the
        // bottom bar gets the reverse.
        colors[0] = colors[1] = color;
        colors[2] = colors[3] = BAR_COLOR;

        topBar.setColors(colors);

        colors[0] = colors[1] = BAR_COLOR;
        colors[2] = colors[3] = color;

        bottomBar.setColors(colors);
    }

    /**
     * General method for updating all animations for all screen elements
     * @param deltaTime time since the previous frame, in milliseconds
     */
    public void update(int deltaTime, boolean running) {

        // Any applied change rewinds the pulse and turns it on; only COMPLETE turns it off again,
        // so it stays on through WAIT.
        if(pendingState != -1 && pendingState != currentState) {
            pulse.rewind();
            pulseActive = true;
            switch (pendingState) {
            case STATE_FADE_IN:
                for(Button button : buttons)
                    button.beginPress();
                fadeIn.rewind();
                break;

            case STATE_FADE_OUT:
                for(Button button : buttons)
                    button.beginRelease();
                fadeOut.rewind();
                break;

            case STATE_COMPLETE:
                pulseActive = false;
                break;
            }
            // Clearing the queue makes this block run once per change.
            currentState = pendingState;
            pendingState = -1;
        }
        for(Button button : buttons)
            button.update(deltaTime);

        // The scene behind the menu advances only while running, but the buttons update every
        // frame.
        if(running)
            gameState.update(deltaTime);

        switch (currentState) {
        case STATE_WAIT:
            if(pulseActive)
                pulse.advance(deltaTime);
            // After the reload globeType flips, so this does not fire again until currentIndex
            // changes to match it.
            if(gameState.currentIndex == globeType) {
                loadGlobe();
                InputHandler.justLoaded = true;
            }
            frameAnim.advance(deltaTime);
            break;

        case STATE_FADE_OUT:
            // The tween goes from 1 to 0 and is scaled to an alpha from 255 to 0; for example, 0.5
            // gives 127.
            applyAlpha((int) (0xFF * fadeOut.advance(deltaTime)));
            // COMPLETE is only queued here and takes effect at the start of the next update.
            if(!fadeOut.active && allButtonsAt(0))
                pendingState = STATE_COMPLETE;
            break;

        case STATE_FADE_IN:
            applyAlpha((int) (0xFF * fadeIn.advance(deltaTime)));
            // Waiting starts only after the fade ends and every button has reached state 50.
            if(!fadeIn.active && allButtonsAt(50))
                pendingState = STATE_WAIT;
            break;
        }
    }


}
