/*
 * Mutable integer rectangle; the float constructor truncates toward zero, so 2.9 becomes 2 and
 * -2.9 becomes -2, and the copy constructor copies the four fields.
 */
package app.view;

public final class Rect2 {

	public int left, top, right, bottom;
	
	public Rect2 () {
		this.set(0, 0, 0, 0);
	}
	
	public void set (int l, int t, int r, int b) {
		left = l;
		top = t;
		right = r;
		bottom = b;
	}
	
	public Rect2 (float l, float t, float r, float b) {
		this.set((int)l, (int)t, (int)r, (int)b);
	}

	public Rect2 (int l, int t, int r, int b) {
		left = l;
		top = t;
		right = r;
		bottom = b;
	}
	
	public Rect2 (Rect2 r) {
		this.set(r.left, r.top, r.right, r.bottom);
	}
	
}
