/*
 * Enters game type 0 in region 1 and presses Back to reach game state 8, then checks that every
 * pause button is drawn. It taps the first button and checks that the same question returns with
 * the menu screen still at 209. It then leaves through Games.quit, which waits for the region
 * menu.
 */
package mobi.nullkm.earth3d;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import app.map.ButtonLabels;
import app.scene.GameScene;
import device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6 in a game: back pauses it; the pause resumes the same question or quits to the region menu. */
@RunWith(RobolectricTestRunner.class)
public class GamePauseTest {
    @Test
    public void backPausesThenResumesOrQuits() throws Exception {
        Device d = Games.start();
        try {
            GameScene g = Games.enter(d, 0, 1);
            // Kept so the test can prove that resuming did not move on to another question.
            int question = g.levelNumber;
            d.key(KeyEvent.KEYCODE_BACK);
            Games.until(d, () -> g.state == 8, 5000);
            for (String b : ButtonLabels.pauseBtns) StartTest.assertDrawn(d, b);
            d.tap(ButtonLabels.pauseBtns[0]);
            Games.until(d, () -> g.state == 0, 5000);
            assertEquals(question, g.levelNumber);
            assertEquals(209, Games.menu().state);
            Games.quit(d, g);
        } finally {
            d.close();
        }
    }
}
