package app.ads;

/**
 * Sets interstitialReady; queued through the GL view so the write happens on that thread.
 */
public class ShowFlagTask implements Runnable {
    public final AdManager manager;
    public final boolean ready;

    public ShowFlagTask(AdManager manager, boolean ready) {
        this.manager = manager;
        this.ready = ready;
    }

    @Override
    public void run() {
        manager.interstitialReady = ready;
    }
}
