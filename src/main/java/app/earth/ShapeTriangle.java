/*
 * Copies three consecutive points of a flat point array as one label triangle, enlarges it by
 * moving each corner 3 units outward from its centroid, and records the enlarged triangle's
 * bounding box and area for ShapeRegion hit testing and area totals.
 */
package app.earth;

import android.graphics.Point;
import android.graphics.PointF;

import app.view.Rect2;

public class ShapeTriangle {
	
	public final PointF corners[];
	public final Rect2 bounds;
	public final float area;
	
	public ShapeTriangle(Point[] vertices, int offset) {
		// offset arrives as a triangle index; times three gives its first point, so index 2 reads
		// points 6 to 8.
		offset *= 3;
		corners = new PointF[3];
		float cx = 0;
		float cy = 0;
		for (int i = 0; i < 3; i++) {
			Point p = vertices[offset + i];
			corners[i] = new PointF(p.x, p.y);
			cx += p.x;
			cy += p.y;
		}
		cx /= 3;
		cy /= 3;
		float minx = Float.MAX_VALUE;
		float miny = Float.MAX_VALUE;
		float maxx = -Float.MAX_VALUE;
		float maxy = -Float.MAX_VALUE;
		// push each corner 3 units further away from the centroid
		for (int i = 0; i < 3; i++) {
			float x = corners[i].x;
			float y = corners[i].y;
			double dx = x - cx;
			double dy = y - cy;
			double angle = Math.atan2(dy, dx);
			// A corner 6 units from the centroid ends up 9 units away along the same direction.
			double distance = Math.sqrt(dy * dy + dx * dx) + 3;
			x = (float) (Math.cos(angle) * distance + cx);
			y = (float) (Math.sin(angle) * distance + cy);
			corners[i].set(x, y);
			if (minx > x) minx = x;
			if (maxx < x) maxx = x;
			if (miny > y) miny = y;
			if (maxy < y) maxy = y;
		}
		// Built from the box origin plus width and height, not from the far corner.
		bounds = new Rect2(minx, miny, maxx - minx, maxy - miny);
		area = ShapeRegion.triangleArea(corners[0], corners[1], corners[2]);
	}
	
}
