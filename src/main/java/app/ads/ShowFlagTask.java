package app.ads;

/**
 * Sets interstitialBusy; queued through the GL view so the write happens on that thread.
 */
public class ShowFlagTask implements Runnable {
    public final AdManager manager;
    public final boolean enabled;

    public ShowFlagTask(AdManager manager, boolean flag) {
        this.manager = manager;
        this.enabled = flag;
    }

    @Override
    public void run() {
        manager.interstitialBusy = enabled;
    }
}
