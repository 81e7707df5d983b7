/*
 * Routes touches, back presses and button events to whichever screen is active, chosen by the
 * inherited state: 201 for menuScene, 203 for modeScreen, 206 for setupScreen and 209 for game.
 * Screen changes give the outgoing screen pendingState 2 and the incoming one 0, and set nextState
 * to an in-between value (202, 204, 205, 207 or 208). While rootMenu holds a dialog, touches and
 * back go to that dialog's current widget and the screens get nothing. The constructor builds
 * three dialogs once, to be pushed later, and finishGame counts games to pace interstitial ads.
 */
package app.scene;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import app.ads.AdManager;
import app.ads.AdStats;
import app.ads.HttpRequestTask;
import app.ads.InterstitialLoadTask;
import app.ads.InterstitialShowTask;
import app.earth.EarthRenderer;
import app.earth.GlobeView;
import app.earth.LogoSplash;
import app.map.AppBootstrap;
import app.map.ButtonLabels;
import app.map.MapData;
import app.map.MapStyles;
import app.settings.Settings2;
import app.ui.dialog.AgeDialog;
import app.ui.dialog.Badge;
import app.ui.dialog.Button;
import app.ui.dialog.DialogManager;
import app.ui.dialog.ItemListLayout;
import app.ui.dialog.TouchControl;
import app.ui.dialog.Widget;
import app.view.text.TextLabel;
import app.view.InputHandler;

import mobi.teldebex.gamelib.GLView;

public class MainMenuScreen extends InputHandler
        implements TouchControl.Listener, AdStats.Hook,
        DialogManager.Host, HttpRequestTask.DownloadCallback,
        AgeDialog.Callback {
    /**
     * Dialog stack. Its empty flag decides whether input goes to a dialog or to the active screen,
     * and current is the widget that receives touches and back presses.
     */
    public final DialogManager rootMenu;
    /**
     * Exit confirmation, pushed by onBack while the globe menu is showing; it is built once and
     * re-added on each push.
     */
    public final ItemListLayout startMenu;
    /**
     * Market prompt, pushed by globe menu event 2007.
     */
    public final ItemListLayout helpMenu;
    /**
     * Settings dialog, pushed by globe menu event 2004; its sound row is resynced from Settings2
     * on each push.
     */
    public final ItemListLayout buttonMenu;
    public LogoSplash splash;
    public GlobeScreen menuScene;
    public GameScene game;
    public EarthRenderer animator;
    public GlobeView earth;
    public UpgradePanel setupScreen;
    public MenuScene modeScreen;
    /**
     * While this is null or visible, onTouchDown and onBack ignore input meant for the screens.
     */
    public Badge loadingBadge;
    public TextLabel progressLabel;
    public Activity activity;
    public int loadStep;
    public AgeDialog ageDialog;
    public Resources resources;
    public long seconds = 0L;
    /**
     * Counts calls to finishGame; its parity decides when the ad manager is reached.
     */
    public int finishedGames = 0;
    public int userAge = 0;

    public MainMenuScreen(Activity activity, int x, int y, int width, int height, Context context) {
        super(x, y, width, height);
        this.activity = activity;
        this.nextState = 0;
        this.rootMenu = new DialogManager(this, null, MapStyles.DEFAULT_STYLE);
        // These ratios are static, so the values set here apply to every layout and widget, not
        // just the three built below.
        ItemListLayout.labelRatio = 0.1f;
        Widget.topRatio = 0.05f;
        Widget.bottomRatio = 0.05f;
        Widget.paddingRatio = 0.02f;
        this.startMenu = new ItemListLayout(300);
        this.startMenu.addText(ButtonLabels.exitConfirm, 5.0f, -1);
        this.startMenu.setLeftLabel(ButtonLabels.btnNo);
        this.startMenu.setRightLabel(ButtonLabels.btnYes);
        this.startMenu.compact = true;
        this.helpMenu = new ItemListLayout(304);
        this.helpMenu.addText(ButtonLabels.marketTitle, 5.0f, -986896);
        ItemListLayout.ImageItem logoItem = new ItemListLayout.ImageItem(
                "Gui/logo_glow", 1, -1, 0.3f, 0.2f, false);
        this.helpMenu.items.add(logoItem);
        this.helpMenu.addText(ButtonLabels.marketMsg1, 3.7f, -16711936);
        this.helpMenu.addText(ButtonLabels.marketMsg2, 3.5f, -16715776);
        this.helpMenu.setRightLabel(ButtonLabels.btnCancel);
        this.helpMenu.setLeftLabel(ButtonLabels.btnOpen);
        this.buttonMenu = new ItemListLayout(401);
        this.buttonMenu.addText(ButtonLabels.btnSets, 5.0f, -987136);
        this.buttonMenu.setLeftLabel(ButtonLabels.btnOk);
        // Rows 3 (sound), 4 (language) and 5 (reset) carry the ids DialogManager.handleButton acts on.
        for (int i = 0; i < 3; i++) {
            {
                int entryId = i + 3;
                // The third row (id 5) gets its own two image values and a height of 0.11 instead
                // of 0.12.
                if (i == 2) {
                    this.buttonMenu.addImage(entryId, 12582912, 6684672, 0.5f, 0.11f);
                } else {
                    this.buttonMenu.addImage(entryId, 0, 0, 0.5f, 0.12f);
                }
                // findImage returns the row just added, so the label and glyph settings below land
                // on that row.
                ItemListLayout.LabeledItem entry = this.buttonMenu.findImage(entryId);
                entry.labelText = ButtonLabels.settingsBtns[i];
                entry.labelColor = -16777216;
                entry.labelOffset = -8355712;
                entry.bold = true;
                entry.lines = 1;
                switch (i) {
                    case 0:
                        // Each row pairs "Gui/btns" with 1, 2 or 3, the same way the sound and
                        // close buttons pass 1 and 4 to setTextWithFont.
                        entry.valueText = "Gui/btns";
                        entry.valueColor = 1;
                        entry.valueOffset = 16777215;
                        entry.valueSize = 8421504;
                        entry.selected = 0;
                        // The sound row starts out showing the current switch. If the row's button
                        // exists, it goes on that button; otherwise it is stored in wrapText,
                        // which event 2004 later sets the same way.
                        boolean soundOn = !Settings2.soundOff;
                        if (entry.row != null) {
                            entry.row.setAltSprite(soundOn);
                            break;
                        } else {
                            entry.wrapText = soundOn;
                            break;
                        }
                    case 1:
                        entry.valueText = "Gui/btns";
                        entry.valueColor = 2;
                        entry.valueOffset = 16777215;
                        break;
                    case 2:
                        entry.valueText = "Gui/btns";
                        entry.valueColor = 3;
                        entry.valueOffset = 12542048;
                        break;
                }
            }
        }
    }

    @Override
    public void onEvent(TouchControl source, int eventId) {
        // Only Button sources are handled, and events from other controls are dropped. The outer
        // state picks the screen that the event id belongs to.
        if (source instanceof Button) {
            switch (state) {
                case 201:
                    // The click plays for every button on the globe menu, even for ids outside
                    // 2000 to 2007, which do nothing else.
                    Settings2.playSound(8);
                    GlobeScreen states = menuScene;
                    switch (eventId - 2000) {
                        case 0:
                            states.host.openLevel(0);
                            break;
                        case 1:
                            states.host.openLevel(1);
                            break;
                        case 2:
                            states.host.openLevel(2);
                            break;
                        case 3:
                            states.host.openLevel(3);
                            break;
                        case 4:
                            MainMenuScreen levelScene = states.host;
                            levelScene.rootMenu.add(levelScene.buttonMenu);
                            // The sound row shows the switch as it is now (other screens flip it too).
                            ItemListLayout.LabeledItem soundRow = levelScene.buttonMenu.findImage(3);
                            soundRow.wrapText = !Settings2.soundOff;
                            if (soundRow.row != null) soundRow.row.setAltSprite(soundRow.wrapText);
                            break;
                        case 5:
                            int currentIdx = states.gameState.currentIndex;
                            // Toggles between indexes 8 and 9: a current index of 9 selects 8, and
                            // any other value selects 9.
                            int selected = currentIdx == 9 ? 8 : 9;
                            states.gameState.selectedIndex = selected;
                            break;
                        case 6:
                            states.host.onBack();
                            break;
                        case 7:
                            MainMenuScreen helpScene = states.host;
                            helpScene.rootMenu.add(helpScene.helpMenu);
                            break;
                    }
                    break;
                case 203:
                    Settings2.playSound(8);
                    MenuScene menu = modeScreen;
                    Button clicked = (Button) source;
                    // The left and right sprites are checked by identity before the generic case,
                    // so their ids never reach the region branch.
                    if (menu.leftSprite == clicked) {
                        menu.host.openPause();
                    } else if (menu.rightSprite == clicked) {
                        menu.host.toggleSound(clicked);
                    } else {
                        // Any other button's eventId is taken as a region index and must be valid
                        // for MapData.maxLevels and ButtonLabels.regionFull.
                        int stage = menu.index;
                        // The mode screen leaves and the setup panel enters (pendingState 0
                        // below), with 204 as the in-between state.
                        menu.host.modeScreen.pendingState = 2;
                        UpgradePanel panel = menu.host.setupScreen;
                        panel.callback.selectedIndex = eventId;
                        // Region 0 sends the callback to target state 2, and every other region
                        // sends it to 4.
                        if (eventId == 0) {
                            panel.callback.targetState = 2;
                        } else {
                            panel.callback.targetState = 4;
                        }
                        panel.sector = eventId;
                        panel.stage = stage;
                        // One row more than maxLevels: maxLevels 4 gives rowCount 5, which bounds
                        // the row loop in onTouchDown.
                        panel.rowCount = MapData.maxLevels[eventId] + 1;
                        TextLabel subtitle = TextLabel.create(ButtonLabels.regionFull[eventId], 0,
                                panel.barWidth, panel.margin, 1);
                        GLView.MyStringSetColor(subtitle.handle, -1479680);
                        panel.subtitleLabel = subtitle;
                        panel.offsetX = subtitle.getHeight() * 0.05f;
                        // Centres the subtitle vertically in the margin band: a margin of 60 and a
                        // height of 40 give offsetY 10.
                        panel.offsetY = (panel.margin - panel.subtitleLabel.getHeight()) / 2.0f;
                        TextLabel title = TextLabel.create(ButtonLabels.gameTypeNames[stage],
                                0, panel.panelX - GLView.screenWidth * 0.04f, panel.margin * 0.95f, 2);
                        GLView.MyStringSetColor(title.handle, -1);
                        panel.titleLabel = title;
                        panel.pendingState = 0;
                        menu.host.nextState = 204;
                    }
                    break;
                case 206:
                    Settings2.playSound(8);
                    UpgradePanel upgradePanel = setupScreen;
                    Button button = (Button) source;
                    // The same identity check is used here: prevButton goes back to the mode
                    // screen through openSettings, and nextButton toggles sound.
                    if (button == upgradePanel.prevButton) {
                        upgradePanel.buttonFactory.openSettings();
                    } else if (button == upgradePanel.nextButton) {
                        upgradePanel.buttonFactory.toggleSound(button);
                    } else {
                        // The chosen mode is stored before the panel leaves. The animator is
                        // cleared to no selection with target 5, and 207 marks the change.
                        upgradePanel.mode = eventId;
                        MainMenuScreen mainMenu = upgradePanel.buttonFactory;
                        mainMenu.animator.selectedIndex = -1;
                        mainMenu.animator.targetState = 5;
                        mainMenu.setupScreen.pendingState = 2;
                        mainMenu.nextState = 207;
                    }
                    break;
                case 209:
                    GameScene gameScene = game;
                    Button sourceButton = (Button) source;
                    // Back and sound ids are checked before the sub-state, so they work in every
                    // sub-state and play no click here; toggleSound plays its own click when sound
                    // turns on.
                    if (eventId == 3152) {
                        gameScene.game.onBack();
                        return;
                    } else if (eventId == 3151) {
                        gameScene.game.toggleSound(sourceButton);
                        return;
                    } else {
                        switch (gameScene.state) {
                            case 0:
                                if (gameScene.mode == 3) {
                                    // In mode 3, six cards have ids 4000 to 4005, and the card
                                    // index is eventId minus 4000, so 4002 reads cards[2].
                                    if (eventId >= 4000 && eventId < 4006) {
                                        Settings2.playSound(8);
                                        String countryCode = ((MapData.Country) ((GameScene.CardPanel) gameScene.panel)
                                                .cards[eventId - 4000].userData).code;
                                        gameScene.selectedName = countryCode;
                                        boolean differs = true;
                                        if (gameScene.panel.code.equals(countryCode)) {
                                            differs = false;
                                        }
                                        // answerState is 0 when the picked country's code equals
                                        // the panel's code and 1 when it differs; nextState 2 then
                                        // moves on.
                                        gameScene.answerState = differs ? 1 : 0;
                                        gameScene.nextState = 2;
                                        return;
                                    }
                                } else {
                                    // Other modes have a single confirm id, 3001.
                                    if (eventId == 3001) {
                                        Settings2.playSound(8);
                                        gameScene.nextState = 2;
                                        return;
                                    }
                                }
                                break;
                            case 3:
                                if (eventId == 3000) {
                                    // On the last level, when levelNumber is at least levelCount
                                    // minus 1, the game goes to state 4 with sound 12; otherwise
                                    // it goes to state 1 with sound 4. With levelCount 10, level 9
                                    // ends and level 8 continues.
                                    if (gameScene.levelNumber >= gameScene.levelCount - 1) {
                                        Settings2.playSound(12);
                                        gameScene.nextState = 4;
                                        return;
                                    } else {
                                        Settings2.playSound(4);
                                        gameScene.nextState = 1;
                                        return;
                                    }
                                }
                                break;
                            case 5:
                                if (eventId == 3003) {
                                    Settings2.playSound(10);
                                    gameScene.nextState = 6;
                                    return;
                                } else if (eventId == 3004) {
                                    Settings2.playSound(13);
                                    // The rate dialog is built fresh on each press and pushed onto
                                    // the host's rootMenu, which then takes all input.
                                    ItemListLayout topList = new ItemListLayout(301);
                                    topList.addText(ButtonLabels.rateTitle, 5.0f, -32768);
                                    ItemListLayout.LineItem line = new ItemListLayout.LineItem(6, -8355712);
                                    topList.items.add(line);
                                    topList.addText(ButtonLabels.rateMsgStars, 8.0f, -16711936);
                                    topList.addText(ButtonLabels.rateMsg1, 5.0f, -256);
                                    topList.setRightLabel(ButtonLabels.btnLater);
                                    topList.setLeftLabel(ButtonLabels.btnRateNow);
                                    gameScene.game.rootMenu.add(topList);
                                    return;
                                }
                                break;
                            case 8:
                                // Sub-state 8 offers two choices: 3200 goes to state 9 and 3201
                                // goes to state 10.
                                if (eventId == 3200) {
                                    Settings2.playSound(0);
                                    gameScene.nextState = 9;
                                    return;
                                } else if (eventId == 3201) {
                                    Settings2.playSound(10);
                                    gameScene.nextState = 10;
                                    return;
                                }
                                break;
                        }
                        // Unknown ids end up here. Every path in case 209 returns, so this case
                        // never falls into default.
                        return;
                    }
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onTouchDown(int pointer, float x, float y) {
        boolean handled;
        handled = false;
        // With no dialog open, the active screen's controls are tried in a fixed order. The first
        // control that accepts ends the search, so earlier controls win where they overlap.
        if (rootMenu.empty) {
            if (loadingBadge == null || loadingBadge.visible) {
                return false;
            }
            switch (state) {
                case 201:
                    // Each screen accepts touches only in its state 1; in any other state the
                    // touch is ignored.
                    if (menuScene.currentState != 1) {
                        return false;
                    }
                    for (Button button : menuScene.buttons) {
                        if (button.onTouch(pointer, x, y)) {
                            return true;
                        }
                    }
                    // The spinner's logo button is tried after all menu buttons.
                    return menuScene.spinner.logoButton.onTouch(pointer, x, y);
                case 203:
                    if (modeScreen.state != 1) {
                        return false;
                    }
                    MenuScene levelView = modeScreen;
                    if (levelView.leftSprite.onTouch(pointer, x, y)) {
                        return true;
                    }
                    if (levelView.rightSprite.onTouch(pointer, x, y)) {
                        return true;
                    }
                    for (Button levelButton : levelView.buttons) {
                        if (levelButton.onTouch(pointer, x, y)) {
                            return true;
                        }
                    }
                    return false;
                case 206:
                    if (setupScreen.state != 1) {
                        return false;
                    }
                    UpgradePanel playPanel = setupScreen;
                    if (playPanel.prevButton.onTouch(pointer, x, y)) {
                        return true;
                    }
                    if (playPanel.nextButton.onTouch(pointer, x, y)) {
                        return true;
                    }
                    // Only the first rowCount rows are live, matching the count set from maxLevels
                    // in onEvent.
                    for (int i = 0; i < playPanel.rowCount; i++) {
                        if (playPanel.rows[i].button.onTouch(pointer, x, y)) {
                            return true;
                        }
                    }
                    return false;
                case 209:
                    GameScene mainGameScene = game;
                    int state = mainGameScene.state;
                    // Game sub-states 0 and 3 end with the globe, so the globe only gets touches
                    // that no button or panel accepted.
                    if (state != 0) {
                        if (state == 3) {
                            if (GameScene.stageButtons[0].onTouch(pointer, x, y)) {
                                return true;
                            }
                            for (Button stageButton : mainGameScene.bottomButtons) {
                                if (stageButton.onTouch(pointer, x, y)) {
                                    return true;
                                }
                            }
                            if (mainGameScene.skipButton.onTouch(pointer, x, y)) {
                                return true;
                            }
                            if (mainGameScene.menuButton.onTouch(pointer, x, y)) {
                                return true;
                            }
                            return mainGameScene.globe.onTouch(pointer, x, y);
                        } else if (state == 5) {
                            // Sub-state 5 checks only static stageButtons 3 and 4, which are
                            // reached through the class rather than this scene.
                            Button overlayButton = GameScene.stageButtons[3];
                            if (!overlayButton.onTouch(pointer, x, y)) {
                                Button closeButton = GameScene.stageButtons[4];
                                if (!closeButton.onTouch(pointer, x, y)) {
                                    return false;
                                }
                            }
                            return true;
                        } else if (state == 8) {
                            // In sub-state 8, only the choice buttons take touches.
                            Button[] sideButtons = mainGameScene.choiceButtons;
                            for (Button choice : sideButtons) {
                                if (choice.onTouch(pointer, x, y)) {
                                    return true;
                                }
                            }
                            return false;
                        }
                    } else {
                        if (mainGameScene.panel.touch(pointer, x, y)) {
                            return true;
                        }
                        if (GameScene.stageButtons[1].onTouch(pointer, x, y)) {
                            return true;
                        }
                        for (Button midButton : mainGameScene.bottomButtons) {
                            if (midButton.onTouch(pointer, x, y)) {
                                return true;
                            }
                        }
                        if (mainGameScene.skipButton.onTouch(pointer, x, y)) {
                            return true;
                        }
                        if (mainGameScene.menuButton.onTouch(pointer, x, y)) {
                            return true;
                        }
                        if (mainGameScene.globe.onTouch(pointer, x, y)) {
                            return true;
                        }
                    }
                    // Sub-states other than 0, 3, 5 and 8 arrive here and take no touch.
                    return false;
                default:
                    return false;
            }
        }
        // An idle dialog widget gets no touch, and the event is reported as unhandled.
        if (!rootMenu.empty) {
            Widget activeWidget = rootMenu.current;
            if (!activeWidget.isIdle()) {
                // Only a widget in state 2 gets the touch; any other busy widget swallows it
                return activeWidget.state != 2 || activeWidget.onTouch(pointer, x, y);
            }
        }
        return handled;
    }

    @Override
    public boolean onTouchMove(int pointer, float x, float y) {
        // Moves are handled only in game sub-states 0 and 3; everywhere else they are ignored.
        if (state != 209) {
            return false;
        }
        GameScene gameScene = game;
        int gameSubState = gameScene.state;
        if (gameSubState != 0 && gameSubState != 3) {
            return false;
        }
        GlobeView view = gameScene.globe;
        // Any move cancels the press and the fling and parks the press point at screenWidth plus
        // screenHeight, beyond both screen edges.
        view.pressed = false;
        view.flinging = false;
        view.downX = view.downY = GLView.screenWidth + GLView.screenHeight;
        // The pointer value is used as an event kind: 0 starts a pinch, 1 ends it and 2 updates
        // it, and any other value just returns true.
        switch (pointer) {
            case 0:
                // Pinch start: remember the midpoint and squared distance between both pointers
                view.multiTouch = true;
                // Without tracking, multiTouch is still set, but no midpoint or start distance is
                // stored.
                if (view.tracking) {
                    float deltaX = x - view.lastX;
                    float deltaY = y - view.lastY;
                    view.driftX = (view.lastX + x) / 2.0f;
                    view.driftY = (view.lastY + y) / 2.0f;
                    view.pinchStart = deltaX * deltaX + deltaY * deltaY;
                    GlobeView.zoomFactor = 1.0f;
                    return true;
                }
                return true;
            case 1:
                // Ending the pinch folds the live factor into zoom and resets it to 1, so the next
                // pinch starts from the committed zoom.
                view.multiTouch = false;
                GlobeView.zoom = GlobeView.zoom * GlobeView.zoomFactor;
                GlobeView.zoomFactor = 1.0f;
                view.dirty = true;
                return true;
            case 2:
                if (view.tracking & view.multiTouch) {
                    float dx = x - view.lastX;
                    float dy = y - view.lastY;
                    // The factor is the current distance over the start distance, since both are
                    // squared: points 100 apart give pinchStart 10000, and 150 apart now gives
                    // sqrt(22500/10000) = 1.5.
                    float zoomFactor = (float) Math.sqrt((dx * dx + dy * dy) / view.pinchStart);
                    if (GlobeView.zoomFactor != zoomFactor) {
                        float clamped = GlobeView.zoom * zoomFactor;
                        // If clampScale changes the target, the factor is cut back so that zoom
                        // times factor equals the limit; for example, zoom 2 limited to 3 gives a
                        // factor of 1.5.
                        float limited = view.clampScale(clamped);
                        if (limited != clamped) {
                            zoomFactor = limited / GlobeView.zoom;
                        }
                        float oldZoom = GlobeView.zoomFactor;
                        GlobeView.zoomFactor = zoomFactor;
                        float factor = 1.0f / oldZoom;
                        float delta = 1.0f / zoomFactor;
                        // Offsets shift by the pinch midpoint times the change in inverse scale.
                        // With zoom 1 and the factor going from 1 to 2, scale is (1 - 0.5) / 1 =
                        // 0.5, so offsetX grows by half of driftX; X wraps and Y is clamped.
                        float scale = (factor - delta) / GlobeView.zoom;
                        float offsetX = view.offsetX;
                        view.offsetX = view.wrapX(view.driftX * scale + offsetX);
                        float offsetY = view.offsetY;
                        view.offsetY = view.clampOffsetY(offsetY + view.driftY * scale);
                        view.dirty = true;
                        return true;
                    }
                    return true;
                }
                return true;
        }
        return true;
    }

    @Override
    public boolean onBack() {
        // An open dialog takes the back press through its current widget's onEnter, and the
        // screens see nothing.
        if (!rootMenu.empty) {
            if (rootMenu.empty) {
                return false;
            } else {
                rootMenu.current.onEnter();
                return true;
            }
        }
        // The same loadingBadge gate as in onTouchDown applies, so back is not consumed while
        // loading shows.
        if (loadingBadge == null || loadingBadge.visible) {
            return false;
        }
        switch (state) {
            case 201:
                rootMenu.add(startMenu);
                return true;
            case 203:
                openPause();
                return true;
            case 206:
                openSettings();
                return true;
            case 209:
                GameScene gameScene = game;
                // While a state change is pending (nextState not -1), back is swallowed so it
                // cannot start a second change.
                if (gameScene.nextState != -1) {
                    return true;
                }
                // Sub-states mirror their buttons, with differences: 0 goes to 7, where button
                // 3001 goes to 2; 3 repeats the logic of id 3000; 5 matches id 3003 but without
                // its sound; 8 matches id 3200.
                switch (gameScene.state) {
                    case 0:
                        gameScene.nextState = 7;
                        Settings2.playSound(0);
                        return true;
                    case 3:
                        if (gameScene.levelNumber >= gameScene.levelCount - 1) {
                            Settings2.playSound(12);
                            gameScene.nextState = 4;
                            return true;
                        }
                        Settings2.playSound(4);
                        gameScene.nextState = 1;
                        return true;
                    case 5:
                        gameScene.nextState = 6;
                        return true;
                    case 8:
                        gameScene.nextState = 9;
                        Settings2.playSound(0);
                        return true;
                    default:
                        return true;
                }
            default:
                return true;
        }
    }

    /**
     * Square close button at the top right. With screenWidth 1000 and size 100, x is 880, so it
     * spans 880 to 980, right of the sound button from makeSoundButton, which spans 770 to 870.
     */
    public Button makeCloseButton(float size) {
        Button close = Button.createText(this, size, size, 0.0f);
        close.initColored(0, 0, 0, 0);
        close.setTextWithFont("Gui/btns", 4, 8454143, size, 1);
        float x = GLView.screenWidth - size * 1.2f;
        close.position.set(x, 0.0f);
        return close;
    }

    /**
     * Sound button is 80% as tall as wide, placed 2.3 sizes from the right edge so it lies left of
     * the close button.
     */
    public Button makeSoundButton(float size) {
        Button ok = Button.createText(this, size, 0.8f * size, 0.0f);
        ok.initColored(0, 0, 0, 0);
        ok.setTextWithFont("Gui/btns", 1, 15790320, size, 1);
        // Only the sound button gets a pressed sprite; the close button has none.
        ok.setPressedSprite(0, 8421504);
        float x = GLView.screenWidth - 2.3f * size;
        // Lowered by 0.1 size, so the 0.8-tall button sits centred in a band one size tall, with
        // 0.1 above and 0.1 below.
        ok.position.set(x, size * 0.1f);
        return ok;
    }

    /**
     * Switches from the globe menu to the mode screen: the globe leaves, and the mode screen
     * enters with a title from gameTypeNames[levelIndex], which must be a valid index there. The
     * animator is cleared with target 1, and 202 is the in-between state.
     */
    public void openLevel(int levelIndex) {
        menuScene.pendingState = 2;
        MenuScene levelState = this.modeScreen;
        levelState.index = levelIndex;
        TextLabel levelLabel = TextLabel.create(ButtonLabels.gameTypeNames[levelIndex], 0,
                levelState.sideInset - GLView.screenWidth * 0.04f, levelState.margin * 0.95f, 2);
        GLView.MyStringSetColor(levelLabel.handle, -1);
        levelState.message = levelLabel;
        levelState.pendingState = 0;
        animator.selectedIndex = -1;
        animator.targetState = 1;
        nextState = 202;
    }

    /**
     * Goes back from the setup panel to the mode screen (setup leaves, mode enters) with a click,
     * an animator target of 1 and the in-between state 208.
     */
    public void openSettings() {
        Settings2.playSound(0);
        setupScreen.pendingState = 2;
        modeScreen.pendingState = 0;
        animator.selectedIndex = -1;
        animator.targetState = 1;
        nextState = 208;
    }

    /**
     * Goes back from the mode screen to the globe menu through 205. The animator picks 8 or 9 at
     * random, the same pair that event 2005 toggles.
     */
    public void openPause() {
        Settings2.playSound(0);
        modeScreen.pendingState = 2;
        menuScene.pendingState = 0;
        animator.selectedIndex = GLView.random.nextBoolean() ? 9 : 8;
        animator.targetState = 3;
        nextState = 205;
    }

    /**
     * The alt sprite means sound on, as the constructor sets it. Turning sound on plays click 8
     * after the switch so it can be heard, and turning it off stays silent.
     */
    public void toggleSound(Button soundButton) {
        boolean soundOn = soundButton.isAltSprite();
        Settings2.setSoundOff(soundOn);
        soundButton.setAltSprite(!soundOn);
        if (!soundOn) {
            Settings2.playSound(8);
        }
    }

    /**
     * Every second call sets the ad state (4 when the game was quit, 2 when it was played out)
     * and either shows a ready interstitial or starts loading one on the UI thread.
     */
    public final void finishGame(boolean quit) {
        // Counts 2, 4, 6 and so on pass the parity check below, while counts 1, 3, 5 and so on do
        // nothing further.
        finishedGames++;
        // Only every second call reaches the ad manager
        if (finishedGames % 2 == 0) {
            AdManager adManager = AppBootstrap.instance.adManager;
            adManager.adState = quit ? 4 : 2;
            if (adManager.interstitialReady) {
                // Ready flag is cleared after queuing the show so the next call loads a fresh one.
                adManager.activity.runOnUiThread(new InterstitialShowTask(adManager));
                adManager.interstitialReady = false;
            } else {
                adManager.activity.runOnUiThread(new InterstitialLoadTask(adManager));
            }
        }
    }

    /**
     * Downloads reported to this callback are ignored.
     */
    @Override
    public void onDownloaded(HttpRequestTask task, int action, int userData, byte[] data) {
    }
}
