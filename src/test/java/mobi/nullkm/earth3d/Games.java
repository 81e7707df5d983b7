package mobi.nullkm.earth3d;

import app.map.ButtonLabels;
import app.scene.GameScene;
import app.scene.MainMenuScreen;
import app.ui.dialog.Button;
import device.Device;
import java.util.function.BooleanSupplier;
import mobi.teldebex.gamelib.GLView;

/** Shared steps of the tests: start to the main menu, reach a game. */
public final class Games {
    /**
     * Enters age 25 on the first-start keypad, then waits for the main menu (state 201, menu scene
     * state 1).
     */
    public static Device start() throws Exception {
        Device d = new Device(System.out).start();
        d.until("OK", 5000);
        d.waitMs(1000);
        d.tap("2");
        d.tap("5");
        d.tap("OK");
        until(d, () -> menu().state == 201 && menu().menuScene.currentState == 1, 15000);
        return d;
    }

    static MainMenuScreen menu() {
        return (MainMenuScreen) GLView.currentScreen;
    }

    static void until(Device d, BooleanSupplier c, int ms) {
        // The condition is checked before each frame, so one that already holds returns with no
        // frame. Time is counted in steps of FRAME_MS.
        for (int t = 0; !c.getAsBoolean(); t += Device.FRAME_MS) {
            if (t > ms) throw new AssertionError("waited " + ms + " ms; " + d.state());
            d.frame();
        }
    }

    /** Game type, region and the first difficulty row ("Play") tapped as the player does; waits for the first question. */
    static GameScene enter(Device d, int type, int region) {
        MainMenuScreen m = menu();
        d.tap(ButtonLabels.gameTypeNames[type]);
        until(d, () -> m.state == 203 && m.modeScreen.state == 1, 10000);
        d.tap(ButtonLabels.regionShort[region]);
        until(d, () -> m.state == 206 && m.setupScreen.state == 1, 10000);
        tapFirst(d, ButtonLabels.btnPlay);
        until(d, () -> m.state == 209 && m.game.state == 0, 10000);
        return m.game;
    }

    /** Game type, region and difficulty chosen as the menus' buttons do; waits for the first question. */
    static GameScene play(Device d, int type, int region, int difficulty) {
        MainMenuScreen m = menu();
        // From the main menu, the type button event is 2000 + type. Elsewhere the type is set
        // directly on the mode screen.
        if (m.state == 201) m.onEvent(m.menuScene.buttons[type], 2000 + type);
        else m.modeScreen.index = type;
        until(d, () -> m.state == 203 && m.modeScreen.state == 1, 10000);
        m.onEvent(m.modeScreen.buttons[region], region);
        until(d, () -> m.state == 206 && m.setupScreen.state == 1, 10000);
        m.onEvent(m.setupScreen.rows[difficulty].button, difficulty);
        until(d, () -> m.state == 209 && m.game.state == 0, 10000);
        return m.game;
    }

    /** Back, then "Quit" in the pause: back on the region menu. */
    static void quit(Device d, GameScene g) {
        d.key(android.view.KeyEvent.KEYCODE_BACK);
        until(d, () -> g.state == 8, 5000);
        tap(d, g.choiceButtons[1]);
        until(d, () -> menu().state == 203 && menu().modeScreen.state == 1, 10000);
    }

    /**
     * Taps the centre of the button.
     */
    static void tap(Device d, Button b) {
        d.tap(b.position.x + b.width / 2, b.position.y + b.height / 2);
    }

    /** The first drawn text equal to s, tapped (the last one lies on top, this one comes first). */
    static void tapFirst(Device d, String s) {
        for (Device.Draw t : d.last) {
            if (s.equals(t.text)) {
                d.tap(t.centerX(), t.centerY());
                return;
            }
        }
        throw new AssertionError("no " + s);
    }

    static boolean drawn(Device d, String s) {
        return d.last.stream().anyMatch(t -> s.equals(t.text));
    }
}
