package app.view.anim;

public class EasingTween extends Tween {

	// Constants for the parameters of this tween
	public final float from; // Start value
    public final float to;   // End value
    public final int  duration;
	public final int  easing;

	// Additional parameters for some easings
	    public float    exponent; // For powers
	    public boolean  stepped; // Whether to jump between the end values instead of interpolating
	
	public EasingTween (float start, float end, int duration, boolean loop) {
		this.exponent = 1;
		this.from = start;
		this.to = end;
		this.duration = duration;
		this.easing = 0;
		this.loop = loop;
		reset();
	}
	
	public EasingTween (float start, float end, int duration, int easing) {
		this.exponent = 1;
		this.from = start;
		this.to = end;
		this.duration = duration;
		this.easing = easing;
		this.loop = false;
		reset();
	}
	
	@Override
	public Tween rewind () {
		return restart();
	}
	// Advances this tween by the given time and returns the new value.
	@Override
	public float advance (int timeDiff) {
		
		// Time left over once the delay expires is carried into this same call.
		if (delayLeft > 0) {
			delayLeft -= timeDiff;
			if (delayLeft > 0) {
				// While the delay runs, the value is held at the starting end for the current
				// direction.
				return value = reverse ? to : from;
			} else {
				timeDiff = -delayLeft;
			}
		}
		
		if (active == false) return value;

		if (reverse) {
			elapsed -= timeDiff;
			if (elapsed < 0) {
				if (loop) {
					int overshoot = -elapsed;
					elapsed = duration;
					// A loop wraps around and recurses with the leftover time. For example, with
					// duration 100, elapsed 110 continues as advance(10) from 0. A duration of 0
					// with a positive step would recurse without end.
					return advance(overshoot);
				} else {
					active = false;
					value = from;
					return value;
				}
			}
		} else {
			elapsed += timeDiff;
			if (elapsed > duration) {
				if (loop) {
					int overshoot = elapsed - duration;
					elapsed = 0;
					return advance(overshoot);
				}
				else {
					active = false;
					value = to;
					return value;
				}
			}
		}
		
		if (stepped) {
			if (reverse) value = elapsed > 0 ? to : from;
			else 		 value = elapsed < duration ? from : to;
			return value;
		}
		// Pt = P0 + (P1-P0) * f((t-t0)/(t1-t0));
		// A duration of 0 makes alpha NaN or infinite.
		float alpha = (float)elapsed / (float)duration;
		switch (easing) 
		{
			case 0: // Linear interpolation
				break;
			case 1: // Power easing in
				if (exponent != 2)
					alpha = (float)Math.pow(alpha, exponent);
				else						
					alpha = alpha*alpha;
				break;
			case 2: // Back easing in
				alpha = ((1 + exponent) * alpha - exponent) * (alpha * alpha);
				break;
			case 3: // Power easing out
				if (exponent == 2)
				{
					float t_de1 = 1 - alpha;
					alpha = 1 - t_de1*t_de1;
				} else {
					alpha = 1 - (float)Math.pow(1 - alpha, exponent);
				}
				break;
			case 4: // Back easing out
				alpha -= 1;
				alpha = ((exponent + 1) * alpha + exponent) * (alpha * alpha) + 1;
				break;
			case 5: // Sinusoidal easing in-out
				alpha = 0.5f + 0.5f * (float)Math.cos(Math.PI * (alpha + 1));
				break;
			case 6: // Back easing in-out
				if (alpha < 0.5f) {
					float t = alpha * 2;
					alpha = ((1 + exponent) * t - exponent) * (t * t);
				} else {
					float t = alpha * 2 - 2;
					alpha = ((1 + exponent) * t + exponent) * (t * t) + 2;
				}
				alpha *= 0.5f;
				break;
			case 7: // Bouncing
				// Scaling by 1.1226 stretches the input so the last bounce lands near alpha 1.04,
				// ending at about 0.95.
				alpha *= 1.1226f;
				if (alpha < 0.3535f)
					alpha = quadratic(alpha);
				else if (alpha < 0.7408f)
					alpha = quadratic(alpha - 0.54719f) + 0.7f;
				else if (alpha < 0.9644f)
					alpha = quadratic(alpha - 0.8526f) + 0.9f;
				else
					alpha = quadratic(alpha - 1.0435f) + 0.95f;
				break;
			default: // Stays at the start value
				alpha = 0;
				break;
		}
		value = from + alpha * (to - from);		
		return value;
	}

	/**
	 * This overwrites any exponent that was set before it is called. Easings 1 to 5 use 2, 6 uses
	 * 3, and easing 0 keeps 1.
	 */
	public final void reset () {
		switch (easing) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				exponent = 2;
				break;
			case 6:
				exponent = 3;
				break;
		}
		    // Compute the value of the segment evaluated at a time of zero
		    elapsed = 0;
		    value = from;
		    stepped = false;
		active = true;
	}
	
    // Restarts this tween from its start (or its end when reversed) and applies the start delay.
	public EasingTween restart () {
		active = true;
		if (reverse) {
			elapsed = duration;
			value = (to - from) * 1 + from;
		} else {
			elapsed = 0;
			value = (to - from) * 0 + from;    
		}
		// A negative delay starts the tween already advanced by that amount.
		if (startDelay > 0)
			delayLeft = startDelay;
		else if (startDelay < 0) {
			delayLeft = 0;
			advance(-startDelay);
		}
		
	    return this;
	}

	public static float quadratic (float t) { return t * t * 8; }
}
