/*
 * Backdrop a widget can sit in; DialogManager reads its width, top and height as layout insets.
 */
package app.ui.dialog;

import android.graphics.RectF;

public interface Slider
{
	float getWidth();
	float getTop();
	float getHeight();
	void layoutIn(RectF bounds, float x, float y);
	void setState(int state);
	boolean isEnabled();
	Slider withState(int state);
}
