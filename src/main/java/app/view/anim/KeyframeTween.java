/*
 * Plays a tween through a list of keyframes by chaining one EasingTween per consecutive pair.
 * advance passes time to the current segment and, when it finishes, carries the leftover time into
 * the next segment, or the previous one when reversed; past either end it restarts if looping or
 * else stops. Both constructors end in buildSegments, which also resets segment, value and active.
 */
package app.view.anim;

import app.ads.PlaceException;

import org.acra.ACRA;
import org.acra.ErrorReporter;

public class KeyframeTween extends Tween {

	public final int segmentCount;
	public final EasingTween[] segments;
	// The current segment, valid indices are [0, segmentCount)
	    public int segment;

	/**
	 * Splits duration evenly and gives the remainder to the last segment: 4 keyframes and 1000
	 * give 333, 333 and 334. Fewer than two keyframes make segmentCount zero and the division
	 * throws.
	 */
	public KeyframeTween (float[] keyframes, int duration, boolean loop) {
		segmentCount = keyframes.length - 1;
		this.loop = loop;
		int segmentDuration = duration / segmentCount;
		int        extra = duration % segmentCount;
		int[] durations = new int[segmentCount];
		int[] easings = new int[segmentCount];
		for (int i = 0;  i < segmentCount; ++i) {
		    durations[i] = segmentDuration;
		    easings[i] = 0;
		}
	    durations[segmentCount - 1] += extra;
	    segments = buildSegments(keyframes, durations, easings);
	}
	            
	/**
	 * Durations are used as given; a count other than keyframes.length - 1 makes buildSegments
	 * throw.
	 */
	public KeyframeTween (float[] keyframes, int[] durations, boolean loop) {
		segmentCount = keyframes.length - 1;
		this.loop = loop;
		int[] easings = new int[segmentCount];
		for (int i = 0;  i < segmentCount; ++i) {
		    int value = durations[i];
		    easings[i] = 0;
		}
		segments = buildSegments(keyframes, durations, easings);
	}
	
	@Override
	public Tween rewind () {
		return restart();
	}
	
	@Override
	public float advance (int timeDiff) {
		
		// While a start delay remains the value is held; time beyond the delay carries on.
		if (delayLeft > 0) {
			delayLeft -= timeDiff;
			if (delayLeft > 0) {
				return value;
			}
			else {
				timeDiff = -delayLeft;
			}
		}
		if (active == false) return value;
	    // A non-looping tween whose index ran past the last segment sends a dump of every
	    // segment's state to ACRA, then stops.
	    if (!loop && segment >= segmentCount) {
	    	ErrorReporter acraReporter = ACRA.getErrorReporter();
			StringBuilder acraMsg = new StringBuilder();
			acraMsg.append("num=").append(segmentCount).append("\n");
			for (int i = 0; i < segmentCount; ++i) {
				acraMsg.append("[").append(i).append("]");
				EasingTween tmpET = segments[i];
				acraMsg.append(tmpET.from + " - " + tmpET.to + "|tM=" + tmpET.duration + "|tm=" + tmpET.elapsed + "|vl=" + tmpET.value + "|rv=" + tmpET.reverse + "|lp=" + tmpET.loop + "|ac=" + tmpET.active);
				acraMsg.append("\n");
			}
			acraMsg.append("|an=").append(segment).append("|tm=").append(elapsed).append("|vl=").append(value).append("|rv=").append(reverse).append("|lp=").append(loop).append("|ac=").append(active);
			acraReporter.handleSilentException(new PlaceException(17, 0, acraMsg.toString()));
			onSegmentEnd();
			return value;
		}
		
		EasingTween currentSegment = segments[segment];
		value = currentSegment.advance(timeDiff);
		if (!segments[segment].active) {
			currentSegment = segments[segment];
			// Leftover time past the segment's end: with duration 300, elapsed 250 and a step of
			// 100, elapsed becomes 350 and 50 carries into the next segment through the recursive
			// advance.
			int overshoot = currentSegment.active ? 0 : currentSegment.reverse ? -currentSegment.elapsed : currentSegment.elapsed - currentSegment.duration;
		    if (reverse) {
		    	--segment;
				if (segment < 0)
				    onSegmentEnd();
			} else {
				++segment;
				if (segment >= segmentCount)
				    onSegmentEnd();
			}
			value = advance(overshoot);
		}
		return value;
	}

	public final void onSegmentEnd () {
	    if (loop) {
			restart();
	    } else {
	    	active = false;
	    }
	}
	
	public final EasingTween[] buildSegments (float[] keyframes, int[] durations, int[] easings) {
		// deliberate crash on a length mismatch
		if (durations.length != segmentCount) {
			int fail = 1 / 0;
		}
		if (easings.length != segmentCount) {
			int fail = 1 / 0;
		}
	    // Segment i runs from keyframes[i] to keyframes[i + 1] with easings[i].
	    EasingTween[] result = new EasingTween[segmentCount];
	    for (int i=0; i < segmentCount; ++i)
	        result[i] = new EasingTween(keyframes[i], keyframes[i + 1], durations[i], easings[i]);
	    segment = 0;
	    elapsed = 0;
	    value = keyframes[segment];
	    active = true;
	    return result;
	}
	
	public KeyframeTween restart () {
		elapsed = 0;
		// Each segment takes this tween's direction, so a reversed tween plays every segment backwards.
		for (int sg = 0; sg < segmentCount; ++sg) {
			segments[sg].reverse = reverse;
			segments[sg].restart();
		}
		// A reversed segment restarts at its end value, so a reversed tween begins at the last
		// keyframe.
		if (reverse) segment = segmentCount - 1;
		else         segment = 0;
		
		value = segments[segment].value;
		active = true;
		return this;
	}
	
}
