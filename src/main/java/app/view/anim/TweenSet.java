/*
 * Holds one optional tween per property index, falling back to defaultValues when a slot is empty.
 * update advances each present tween and returns true once none is active; the set then stays
 * finished and skips advancing until setTween or rewindAll clears dirty.
 */
package app.view.anim;

public class TweenSet {

    // Whether this tween set has been fully updated 
    public boolean dirty;
    
    // This tween set's current tween values
    public final float[] values;
    // The current tweens
	public final Tween[] tweens;
    
    public static final float defaultValues[] = { 1, 0, 0, 0, 255 };
    
	public final static int tweenCount = defaultValues.length;
	
	public TweenSet () {
		tweens = new Tween[tweenCount];
		values = new float[tweenCount];
		System.arraycopy(defaultValues, 0, values, 0, defaultValues.length);
		dirty = false;
	}

	/**
	 * type must lie in 0 to 4.
	 */
	public float valueAt (int type) {
	    return (tweens[type] == null) ? values[type] : tweens[type].value;
	}
	
	public TweenSet rewindAll () {
		for (Tween t : tweens) {
			if ( t != null ) t.rewind();
		}
		dirty = false;
		return this;
	}
	
	public TweenSet setTween (int type, Tween tween) {
		    tweens[type] = tween;
		    dirty = false;
	    return this;
	}

	public TweenSet hold (int type, float value) {
	    // Pins the property at value with a tween of length 1; unlike setTween it leaves dirty
	    // unchanged.
	    tweens[type] = new EasingTween(value, value, 1, false);
	    return this;
	}
	
	public boolean update (int timeDiff) {
		
	    if(dirty) return true;
	    dirty = true;
	    for (int i = 0; i < tweenCount; i++) {
	    	if (tweens[i] == null) 
				dirty = dirty & true;
	    	else {
			    Tween a = tweens[i];
			    a.advance(timeDiff);
			    dirty = dirty & !a.active; 
	    	}
		}
		return dirty;
	}
}
