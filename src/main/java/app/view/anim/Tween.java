package app.view.anim;

public abstract class Tween {
	public boolean loop;
	public boolean active;
	
	public int startDelay = 0;
	/**
	 * This counts down before motion starts, in the same time units as advance.
	 */
	public int delayLeft = 0;
	
	// The current value
	public float value;
	// The time elapsed within the current segment
	public int elapsed;
	// Whether to run in the reverse direction
	public boolean reverse;

	public Tween () {}
	
	/**
	 * Advances this tween by the given time and returns the new value.
	 * 
	 * @param timeDiff The time elapsed since the previous advance.
	 * @return     The current value of the tween.
	 */
	public abstract float advance (int timeDiff);

    // Restarts this tween
    public abstract Tween rewind ();
    public abstract Tween restart();

}
