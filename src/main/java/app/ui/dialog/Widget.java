/*
 * Base for dialogs run by DialogManager. The manager owns the life cycle: it calls layout, sets
 * bounds, sprite and manager, then moves state from undefined through inactive, opening, open and
 * closing back to inactive. Each requested nextState is applied by the manager on its next update.
 * Subclasses supply the hooks and drawing, and call slideOut to ask to close. Style groups the
 * fill colors and button settings a dialog is drawn with.
 */
package app.ui.dialog;

import android.graphics.RectF;

import app.view.anim.EasingTween;
import app.view.anim.Tween;
import app.atlas.Sprite;

public abstract class Widget implements TouchControl.Listener
{
	final static int STATE_UNDEFINED = -1;
	/**
	 * Only the manager writes state; other code requests changes through nextState.
	 */
	final static int STATE_INACTIVE = 0, STATE_OPENING = 1, STATE_OPEN = 2, STATE_CLOSING = 3;

	/**
	 * Fractions of screen height used as top inset, bottom inset and margin when a widget has no
	 * backdrop.
	 */
	public static float topRatio = 0.005f, bottomRatio = 0.005f, paddingRatio = 0.005f;

	public static final Style defaultStyle = new Widget.Style(0xE0202020, 0xFF808080, 0xFFFFFFFF, 0);
	public final int viewId;
	public DialogManager manager;
	public Style style;
	public Sprite sprite;
	public Slider background;
	public RectF bounds;
	public Tween tween;
	public float centerOffset;
	/**
	 * nextState holds a pending transition, and STATE_UNDEFINED means none is pending.
	 */
	public int nextState = STATE_UNDEFINED, state = STATE_UNDEFINED;

	public abstract void onEnter();
	public abstract void onExit();
	public abstract boolean shouldClose(int now);
	public abstract void onOpen();
	public abstract void onClose();
	public abstract void onTick(int now);
	public abstract boolean onTouch(int eventType, float x, float y);
	public abstract float layout(float top, float innerWidth, float padding, float margin);
	public abstract void onPause();
	public abstract void draw(float offset);

	public Widget(int viewId) {
		this.viewId = viewId;
		this.background = null;
		this.style = defaultStyle;
	}

	public final boolean isIdle()
	{
		// Both a widget that has never been laid out and one that has finished closing count as
		// idle.
		return state == STATE_UNDEFINED || state == STATE_INACTIVE;
	}


	public final void slideOut()
	{
		// Ignored unless fully open, so repeated calls, or calls during the slide-in, do nothing.
		if (!(state == STATE_OPEN)) return;
		// The tween runs from 0 to minus the panel's bottom edge.
		this.tween = new EasingTween(0, -bounds.bottom, 400, 1);
		onClose();
		nextState = STATE_CLOSING;
	}

	public static class Style
	{
		public final int fillTop, fillBottom, buttonTexture, defaultFontSize, pressedFill, pressedBorder, highlightFill, highlightBorder, disabledText, disabledFill;
		public Style(int fillTop, int fillBottom, int buttonTexture, int defaultFontSize)
		{
			this.fillTop = fillTop;
			this.fillBottom = fillBottom;
			this.buttonTexture = buttonTexture;
			this.defaultFontSize = defaultFontSize;
			// The six remaining colors are fixed, so two Styles built from the same four arguments
			// are equal.
			pressedFill = 0xC0FFC0;
			pressedBorder = 0x608060;
			highlightFill = 0xFFC0C0;
			highlightBorder = 0x806060;
			disabledText = 0xC0C0FF;
			disabledFill = 0x606080;
		}
		@Override
		public boolean equals(Object other)
		{
			if (other == null) return false;
			// Requires an exact class match, so an instance of a subclass never equals a Style.
			if (Style.class != other.getClass()) return false;
			Style s = (Style)other;
			if (fillTop != s.fillTop) return false;
			if (fillBottom != s.fillBottom) return false;
			if (buttonTexture != s.buttonTexture) return false;
			if (defaultFontSize != s.defaultFontSize) return false;
			if (pressedFill != s.pressedFill) return false;
			if (pressedBorder != s.pressedBorder) return false;
			if (highlightFill != s.highlightFill) return false;
			if (highlightBorder != s.highlightBorder) return false;
			if (disabledText != s.disabledText) return false;
			if (disabledFill != s.disabledFill) return false;
			return true;
		}

		@Override
		public int hashCode()
		{
			// Combines every field that equals compares, so equal Styles get the same hash.
			int hash = 7;
			hash = 29 * hash + this.fillTop;
			hash = 29 * hash + this.fillBottom;
			hash = 29 * hash + this.buttonTexture;
			hash = 29 * hash + this.defaultFontSize;
			hash = 29 * hash + this.pressedFill;
			hash = 29 * hash + this.pressedBorder;
			hash = 29 * hash + this.highlightFill;
			hash = 29 * hash + this.highlightBorder;
			hash = 29 * hash + this.disabledText;
			hash = 29 * hash + this.disabledFill;
			return hash;
		}
	}
}
