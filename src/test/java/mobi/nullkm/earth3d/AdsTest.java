/*
 * Starts the app at the main menu and checks that the banner and the interstitial are set up by
 * AdManager. It then wraps the interstitial's listener with counters that pass each call on to a
 * real InterstitialAdListener. Finishing two games through MainMenuScreen.finishGame should open
 * and close the ad only after the second game, and one more frame should load the next
 * interstitial.
 */
package mobi.nullkm.earth3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import app.ads.AdManager;
import app.ads.InterstitialAdListener;
import app.map.AppBootstrap;
import app.scene.MainMenuScreen;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 12: banner, and the interstitial after every second finished game; the rewarded ad stays off. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * The anonymous listener below increments these; they are fields because an anonymous class
     * cannot assign captured locals.
     */
    int opened, closed;

    @Test
    public void interstitialAfterEverySecondGame() throws Exception {
        Device d = Games.start();
        try {
            AdManager ads = AppBootstrap.instance.adManager;
            ViewGroup box = d.activity.findViewById(R.id.adView);
            assertTrue(box.getChildAt(0) instanceof AdView);
            assertEquals("banner loaded", 1, ((AdView) box.getChildAt(0)).getChildCount());
            assertNull("rewarded stays off", ads.rewarded);
            assertFalse(ads.rewardedLoaded);
            d.frame(); // runs what is queued on the GL thread (ShowFlagTask)
            assertTrue("interstitial ready", ads.interstitialReady);
            // Each callback goes on to a listener built on the same manager, so the manager sees
            // open, close and load as it would without the counters; onAdLoaded is passed on
            // without being counted.
            AdListener real = new InterstitialAdListener(ads);
            ads.interstitial.setAdListener(new AdListener() {
                public void onAdOpened() { opened++; real.onAdOpened(); }
                public void onAdClosed() { closed++; real.onAdClosed(); }
                public void onAdLoaded() { real.onAdLoaded(); }
            });
            MainMenuScreen m = Games.menu();
            m.finishGame(false);
            d.waitMs(500);
            assertEquals("game 1: no ad", 0, opened + closed);
            assertEquals(-1, ads.adState);
            // Read right after the second finish, before any wait lets the ad open: it reads 2
            // here and is back to -1 once the ad has closed.
            m.finishGame(false);
            assertEquals(2, ads.adState);
            d.waitMs(500);
            assertEquals("game 2: opened once", 1, opened);
            assertEquals("game 2: closed once", 1, closed);
            assertEquals(-1, ads.adState);
            // As at the start, a frame has to run before the reloaded interstitial reports ready.
            d.frame();
            assertTrue("next interstitial loaded", ads.interstitialReady && ads.interstitial.isLoaded());
        } finally {
            d.close();
        }
    }
}
