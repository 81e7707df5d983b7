/*
 * Builds one drawable, hit-testable piece of a region from a map fragment. It loads the fragment's
 * texture, shifts each fragment vertex by the texture centre, flattens the triangle list into
 * parallel x and y arrays, and passes them to the atlas to build a textured sprite. It also sums
 * triangle areas and stores each triangle's centroid for ShapeRegion.distanceTo. Parts narrower or
 * shorter than 100 get a larger hit rectangle, and the owning region's bounds grow to cover it, so
 * the region's left, top and bounds must be set before this constructor runs.
 */
package app.earth;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import app.atlas.TextureAtlas;
import app.atlas.Shard;
import app.atlas.Sprite;
import app.atlas.TextureAtlasManager;
import app.map.MapData;

public class ShapePart {
	
	public final int textureId;
	public final int textureHandle;
	public final Point offset;
	public final int triangleCount;
	public final PointF centroids[];
	public final float area;
	public final Rect bounds;
	public final Sprite sprite;
	
	public final boolean small;
	public final RectF largeBounds;
	public Sprite largeSprite;
	
	/**
	 * Row 0 holds x and row 1 holds y; entries 3t, 3t+1 and 3t+2 are the corners of triangle t,
	 * already shifted by offset.
	 */
	public final int[][] coords;
	/**
	 * Index of the triangle last found under a hit point in ShapeRegion.distanceTo; stays -1 until
	 * a hit and is set only for parts that are not small.
	 */
	public int lastHit = -1;
	
	public ShapePart(ShapeRegion region, MapData.MapFragment fragment) {
		textureId = fragment.textureId;
		textureHandle = EarthScene.loadTexture("Earth/p/m" + textureId);
		offset = new Point(fragment.textureCenter);
		bounds = new Rect(fragment.bounds);
		float area = 0;
		boolean small = false;
		// A part is flagged small when either side is under 100, so it needs an enlarged hit area.
		if (bounds.width() < 100) small = true;
		if (bounds.height() < 100) small = true;
		if (small) {
			// small parts get a minimum 100x100 hit area
			final float width = (bounds.width() < 100) ? 100 : bounds.width();
			// For bounds 40 wide and 150 high this gives 100 by 150, centred on the original
			// centre, so the rectangle reaches 30 past each side.
			final float height = (bounds.height() < 100) ? 100 : bounds.height();
			largeBounds = new RectF(
					bounds.centerX() - (width / 2.0f),
					bounds.centerY() - (height / 2.0f),
					bounds.centerX() + (width / 2.0f),
					bounds.centerY() + (height / 2.0f));
			this.small = true;
			largeSprite = Sprite.create();
			largeSprite.fill(width, height, 0x80000000);
			// largeBounds is region-local; shifting it by the region's left and top puts it in the
			// same absolute space as region.bounds for the overflow test.
			final RectF actualBounds = new RectF(largeBounds);
			actualBounds.offset(
				region.left,
				region.top
			);
			boolean adjust = false;
			if (actualBounds.left < region.bounds.left) { adjust = true; }
			if (actualBounds.right > region.bounds.right) { adjust = true; }
			if (actualBounds.top < region.bounds.top) { adjust = true; }
			if (actualBounds.bottom > region.bounds.bottom) { adjust = true; }
			if (adjust) {
				// Grows the region bounds to the union of both rectangles and rebuilds its bounds
				// sprite at the new size; distanceTo filters on region.bounds first, so without
				// this the part of the enlarged area outside them could never be hit.
				float left = Math.min(actualBounds.left, region.bounds.left);
				float right = Math.max(actualBounds.right, region.bounds.right);
				float top = Math.min(actualBounds.top, region.bounds.top);
				float bottom = Math.max(actualBounds.bottom, region.bounds.bottom);
				region.bounds.set(left, top, right, bottom);
				region.boundsSprite = Sprite.create();
				region.boundsSprite.fill(
					region.bounds.width(),
					region.bounds.height(),
					0xa000ff00);
			}
		} else {
			this.small = false;
			largeBounds = null;
		}
		final int verts = fragment.vertices.length;
		final Point vertices[] = new Point[verts];
		for (int i = 0; i < verts; i++) {
			vertices[i] = new Point(fragment.vertices[i]);
			vertices[i].offset(offset.x, offset.y);
		}
		final int triangles[][] = fragment.triangles;
		triangleCount = triangles.length;
		sprite = new Shard(0, 0);
		{
			int[][] coords = new int[2][triangles.length * 3];
			for (int i = 0; i < triangles.length; i++) {
				for (int ii = 0; ii < 3; ii++) {
					Point c = vertices[triangles[i][ii]];
					coords[0][i * 3 + ii] = c.x;
					coords[1][i * 3 + ii] = c.y;	
				}
			}
			this.coords = coords;
			TextureAtlas mesh = TextureAtlasManager.getAtlas(textureHandle);
			sprite.setTexture(textureHandle, mesh.buildVertices(coords[0], coords[1]));
			sprite.setColor(0xffababff);
		}
		centroids = new PointF[triangles.length];
		// Area is the plain sum of triangle areas and each centroid is the mean of its corners;
		// for example (0,0), (6,0), (0,3) adds 9 to the area and gives centroid (2,1).
		for (int i = 0; i < triangleCount; i++) {
			final int x1 = coords[0][(i * 3) + 0];
			final int y1 = coords[1][(i * 3) + 0];
			final int x2 = coords[0][(i * 3) + 1];
			final int y2 = coords[1][(i * 3) + 1];
			final int x3 = coords[0][(i * 3) + 2];
			final int y3 = coords[1][(i * 3) + 2];
			area += ShapeRegion.triangleArea(new PointF(x1, y1), new PointF(x2, y2), new PointF(x3, y3));
			centroids[i] = new PointF((x1 + x2 + x3) / 3.0f, (y1 + y2 + y3) / 3.0f);
		}
		this.area = area;
	}

}
