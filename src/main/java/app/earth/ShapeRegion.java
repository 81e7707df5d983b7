/*
 * Groups the parts of one map country into a selectable region. It builds a ShapePart per
 * fragment, optionally a set of enlarged label triangles drawn as one coloured shard, and totals
 * their areas for sorting. Each frame, draw culls horizontally against the visible span after the
 * camera shift, and the select, state and active setters recolour every part sprite and the centre
 * shard. distanceTo hit-tests a point against the label triangles first and then the parts,
 * returning a squared distance to the centre of whatever was hit, or null.
 */
package app.earth;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Comparator;

import app.view.Rect2;
import app.atlas.Shard;
import app.atlas.Sprite;
import app.map.MapData;
import mobi.teldebex.gamelib.GLView;

public class ShapeRegion {
	
	// Larger areas first.
	public static final Comparator<ShapeRegion> AREA_ORDER = new Comparator<ShapeRegion>() {
		@Override
		public int compare(ShapeRegion first, ShapeRegion second) {
			// Example: areas 10 and 4 give diff 6, so -1 and the first sorts earlier; equal areas
			// compare as 0.
			float diff = first.area - second.area;
			return diff == 0 ? 0 : diff > 0 ? -1 : 1;
		}
	};
	
	public final MapData.Country source;
	public final int sourceId;
	public final int partCount;
	public final ShapePart parts[];
	
	public final float area;
	/**
	 * Absolute map coordinates, starting as the clip rectangle; ShapePart constructors may enlarge
	 * it to cover small parts' hit rectangles.
	 */
	public final RectF bounds;
	
	/**
	 * left and top are the region origin; parts, label triangles and the hit test inside
	 * distanceTo work in coordinates relative to it.
	 */
	public final int left;
	public final int top;
	public final int width;
	
	/**
	 * These flags drive the colours; distanceTo answers only for selected regions.
	 */
	public boolean selected;
	public boolean active;
	public boolean marked;
	
	public final PointF minCorner;
	
	public final int triangleCount;
	public final ShapeTriangle triangles[];
	/**
	 * Corners of the enlarged label triangles, three per triangle in order, region-local.
	 */
	public final PointF vertices[];
	public final PointF centroids[];
	public final Shard centerSprite;
	public Sprite boundsSprite;
	
	public ShapeRegion(GlobeView map, MapData.Country source) {
		this.source = source;
		sourceId = source.group;
		float area = 0;
		// left, top and bounds are assigned before the parts loop because each ShapePart
		// constructor reads them.
		left = source.clipRect.left;
		top = source.clipRect.top;
		width = source.clipRect.width();
		source.clipRect.height();
		bounds = new RectF(left, top, source.clipRect.right, source.clipRect.bottom);
		final MapData.MapFragment f[] = source.fragments;
		partCount = f.length;
		parts = new ShapePart[partCount];
		for (int i = 0; i < partCount; i++) {
			parts[i] = new ShapePart(this, f[i]);
			area += parts[i].area;
		}
		if (source.labelPoints != null) {
			final Point coords[] = source.labelPoints;
			// labelPoints is read as consecutive triples; one or two points left over beyond a
			// multiple of three are ignored by the integer division.
			triangleCount = coords.length / 3;
			triangles = new ShapeTriangle[triangleCount];
			vertices = new PointF[triangleCount * 3];
			centroids = new PointF[triangleCount];
			float minx = Float.MAX_VALUE;
			float miny = Float.MAX_VALUE;
			for (int i = 0; i < triangleCount; i++) {
				triangles[i] = new ShapeTriangle(coords, i);
				float cx = 0;
				float cy = 0;
				for (int ii = 0; ii < 3; ii++) {
					final PointF p = triangles[i].corners[ii];
					vertices[i * 3 + ii] = new PointF(p.x, p.y);
					if (minx > p.x) minx = p.x;
					if (miny > p.y) miny = p.y;
					cx += p.x; cy += p.y;
				}
				// Label triangle areas are counted after enlargement, on top of the part areas.
				area += triangles[i].area;
				centroids[i] = new PointF(cx / 3, cy / 3);
			}
			// Smallest x and y over all label corners; draw places the centre shard at this offset
			// from the region origin.
			minCorner = new PointF(minx, miny);
			centerSprite = new Shard(0, 0);
			{
				// Interleaves x,y pairs into one flat array for the native shard call, which takes
				// a single fill colour.
				float cVerticesF[] = new float[vertices.length * 2];
				for (int i = 0, ii = 0; i < vertices.length; i++) {
					cVerticesF[ii++] = vertices[i].x;
					cVerticesF[ii++] = vertices[i].y;
				}
				if (vertices.length == 4)
					GLView.Shard2DSetColorOneVerts(centerSprite.handle, cVerticesF, 0xff676799);
				else
					GLView.Shard2DSetColorOneNVerts(centerSprite.handle, vertices.length, cVerticesF, 0xff676799);
			}
		} else {
			triangleCount = 0;
			triangles = null;
			vertices = null;
			minCorner = null;
			centroids = null;
			centerSprite = null;
		}
		this.area = area;
		selected = false;
		this.active = false;
		marked = false;
	}
	
	public static float triangleArea(PointF a, PointF b, PointF c) {
		// Shoelace formula halved and made positive, so corner order does not matter; (0,0),
		// (4,0), (0,3) gives 12 / 2 = 6.
		float area = a.x * (b.y - c.y) + b.x * (c.y - a.y) + c.x * (a.y - b.y);
		area = Math.abs(area / 2);
		return area;
	}
	
	public void draw(float cameraX) {
		// Skips the whole region when it lies horizontally outside the visible span after the
		// camera shift. Only x is culled, never y.
		if ((left + cameraX) > GlobeView.visibleRight) return;
		if ((left + cameraX + width) < GlobeView.visibleLeft) return;
		for (int i = 0; i < partCount; i++) {
			float x = left + cameraX;
			float y = top;
			// Per-part culling with the same horizontal test, using the part's bounds offset from
			// the region origin.
			if ((x + parts[i].bounds.left) > GlobeView.visibleRight) continue;
			if ((x + parts[i].bounds.left + parts[i].bounds.width()) < GlobeView.visibleLeft) continue;
			
			GLView.Sprite2DDraw(parts[i].sprite.handle, x + parts[i].bounds.left, y + parts[i].bounds.top);
		}
		// The centre shard exists and is drawn only when label triangles were built.
		if (triangleCount > 0) {
			float x = left + cameraX + minCorner.x;
			float y = top + minCorner.y;
			GLView.Sprite2DDraw(centerSprite.handle, x, y);
		}
	}
	
	public void drawIndicator(float cameraX) {
		if (active || marked) {
			// The halo rotates by the current value of the shared pulse, and the dot is drawn
			// unrotated on top, both at the country centre shifted by the camera.
			float x = source.center.x + cameraX;
			float y = source.center.y;
			float angle = GlobeView.capitalPulse.valueAt(1);
			GLView.Sprite2DDrawRot(GlobeView.capitalHalo.handle, x, y, angle);
			GLView.Sprite2DDraw(GlobeView.capitalDot.handle, x, y);
		}
	}
	
	public void setSelected(boolean selected) {
		// Active and marked are cleared even when the selection does not change, because this runs
		// before the early return.
		active = false;
		marked = false;
		if (this.selected == selected) return;
		this.selected = selected;
		if (triangleCount > 0) GLView.Shard2DSetColorOne(centerSprite.handle, this.selected ? 0xff99947a : 0xff676799);
		for (int i = 0; i < partCount; i++)
			parts[i].sprite.setColor(this.selected ? 0xfffff7cc : 0xffababff);
	}
	
	public void setState(boolean visible, boolean marked) {
		// Marked parts show green when visible and red otherwise; unmarking restores the selected
		// colours, not the unselected ones.
		this.marked = marked;
		for (int i = 0; i < partCount; i++) {
			parts[i].sprite.setColor(marked ? (visible ? 0xff00ff00 : 0xffff0000) : 0xfffff7cc);
		}
		if (triangleCount > 0) GLView.Shard2DSetColorOne(centerSprite.handle, marked ? (visible ? 0xff009900 : 0xff990000) : 0xff99947a);
		if (this.marked)
			GlobeView.restartPulse = true;
	}
	
	public void setActive(boolean active) {
		// Deactivating also restores the selected colours rather than the unselected ones.
		if (this.active == active) return;
		this.active = active;
		for (int i = 0; i < partCount; i++)
			parts[i].sprite.setColor(this.active ? 0xffffd400 : 0xfffff7cc);
		if (triangleCount > 0) GLView.Shard2DSetColorOne(centerSprite.handle, this.active ? 0xff998000 : 0xff99947a);
		if (this.active)
			GlobeView.restartPulse = true;
	}
	
	/**
	 * Squared distance from the hit point to the centre of the hit triangle or part,
	 * or null when nothing is hit.
	 */
	public Float distanceTo(float x, float y) {
		if (!selected) return null;
		// The bounds check truncates to integers in absolute space; after it, x and y are shifted
		// to region-local coordinates.
		if (bounds.contains((int) x, (int) y)) {
			x -= left;
			y -= top;
			if (triangleCount > 0)
			for (int ii = 0; ii < triangleCount; ii++) {
				Rect2 box = triangles[ii].bounds;
				new Rect().contains(0, 0);
				// Cheap rejection against the triangle's Rect2 box before the exact test.
				if (!(box.left >= x) && !(box.left + box.right < x) && !(box.top >= y) && !(box.top + box.bottom < y)) {
					// even-odd ray casting against the triangle's edges
					boolean inside = false;
					int o = ii * 3;
					for (int e = 0, prev = o + 2; e < 3; prev = o + e++) {
						float x1 = vertices[prev].x; float y1 = vertices[prev].y;
						float x2 = vertices[o + e].x; float y2 = vertices[o + e].y;
						// Each edge is skipped if it is horizontal or the point is at or right of
						// its rightmost end; the y range is half-open so a shared corner toggles
						// only once. Edges wholly right of the point toggle directly, others
						// toggle when the point lies left of the edge's crossing at that y, which
						// counts crossings of a ray towards +x.
						if (y1 == y2 || (x2 < x1 ? (x >= x1) : (x >= x2)))
							continue;
						if (y2 < y1) {if (y < y2 || y >= y1) continue;}
						else {if (y < y1 || y >= y2) continue;}
						if (x < (x2 < x1 ? x2 : x1))
							inside = !inside;
						else
							if (x - (y2 < y1 ? x2 : x1) < (double) (y - (y2 < y1 ? y2 : y1)) / (y1 - y2) * (x1 - x2))
								inside = !inside;
					}
					// The first containing triangle wins; for example centroid (5,5) and point
					// (2,1) return 9 + 16 = 25.
					if (inside) {
						float dx = centroids[ii].x - x;
						float dy = centroids[ii].y - y;
						return dx * dx + dy * dy;
					}
				}
			}
			// Parts are tested only when no label triangle contains the point.
			for (int i = 0; i < partCount; i++) {
				boolean contains = false;
				if (parts[i].small) {
					// Small parts are hit on their enlarged rectangle alone, with no triangle
					// test.
					contains = parts[i].largeBounds.contains(x, y);
				} else {
					if (parts[i].bounds.contains((int) x, (int) y)) {
						// Moves the region-local point into the space of coords by subtracting the
						// bounds corner and adding offset, so it can be tested against coords
						// directly.
						float hitX = x - (parts[i].bounds.left - parts[i].offset.x);
						float hitY = y - (parts[i].bounds.top - parts[i].offset.y);
						int vertsX[] = parts[i].coords[0];
						int vertsY[] = parts[i].coords[1];
						// Same even-odd test per triangle; contains is reset for each triangle,
						// and the first containing one is recorded in lastHit.
						for (int t = 0, o; t < parts[i].triangleCount; t++) {
							contains = false;
							o = (t * 3) + 0;
							for (int e = 0, l1, l2, l3, l4, ii = o + 2; e < 3; ii = o + e++) {
								l1 = (vertsX[ii]); l2 = (vertsY[ii]);
								l3 = (vertsX[o + e]); l4 = (vertsY[o + e]);
								if (l2 == l4 || (l3 < l1 ? (hitX >= l1) : (hitX >= l3)))
									continue;
								if (l4 < l2) {if (hitY < l4 || hitY >= l2) continue;}
								else {if (hitY < l2 || hitY >= l4) continue;}
								if (hitX < (l3 < l1 ? l3 : l1))
									contains = !contains;
								else
									if (hitX - (l4 < l2 ? l3 : l1) < (double) (hitY - (l4 < l2 ? l4 : l2)) / (l2 - l4) * (l1 - l3))
										contains = !contains;
							}
							if (contains) {
								parts[i].lastHit = t;
								break;
							}
						}
					}
				}
				// Small parts measure from the enlarged rectangle's centre, others from the
				// centroid of the triangle just hit, in the same shifted space.
				if (contains) {
					float dx;
					float dy;
					if (parts[i].small) {
						dx = parts[i].largeBounds.centerX() - x;
						dy = parts[i].largeBounds.centerY() - y;
					} else {
						PointF p = parts[i].centroids[parts[i].lastHit];
						float hitX = x - (parts[i].bounds.left - parts[i].offset.x);
						float hitY = y - (parts[i].bounds.top - parts[i].offset.y);
						dx = p.x - hitX;
						dy = p.y - hitY;
					}
					return dx * dx + dy * dy;
				}
			}
		}
		// Reached when the point is outside the bounds or no triangle or part contains it.
		return null;
	}
	
}
