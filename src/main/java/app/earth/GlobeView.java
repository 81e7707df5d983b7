/*
 * Holds the view state of a flat world map that can be dragged and zoomed, and turns touch events
 * into changes of that state. Drags move offsetX and offsetY in map units and record a velocity in
 * pixels per millisecond. On release the gesture becomes either a tap, which sets pressed, or a
 * fling whose speed is capped. zoomBy rescales around the canvas center. offsetX wraps by the map
 * width, and offsetY is clamped so the map covers the screen height. Hover, sticky and selected
 * indices point into the area-sorted region array and switch region states; dirty is set whenever
 * offsets or zoom change.
 */
package app.earth;

import app.view.AppUtils;
import app.view.Rect2;
import app.view.anim.EasingTween;
import app.view.anim.KeyframeTween;
import app.view.anim.Tween;
import app.view.anim.TweenSet;
import app.atlas.GradientSprite;
import app.atlas.Line2D;
import app.atlas.Sprite;
import app.atlas.TextureAtlasManager;
import app.map.MapData;

import java.util.ArrayList;
import java.util.Collections;

import mobi.teldebex.gamelib.GLView;

public class GlobeView
{
   public interface GlobeListener
   {
   }

   /**
    * The effective scale is zoom multiplied by zoomFactor, and every pixel delta is divided by it
    * to get map units; both fields are static, so all instances share them.
    */
   public static float zoom;  // absolute zoom
   public static float zoomFactor = 1;   // relative zoom
   public static float visibleLeft;
   public static float visibleRight;
   public static boolean restartPulse;

   public static Sprite capitalDot;
   public static Sprite capitalHalo;
   public static TweenSet capitalPulse;

   /**
    * Set again by every constructor; on release it is compared against the squared distance from
    * the down point, and a smaller value counts as a tap.
    */
   public static float tapThreshold;

   public final MapData map;
   /**
    * The zoom at which the map height exactly fills the screen height, e.g. screen 1080 over map
    * 540 gives 2.0; it is the lower bound in clampScale.
    */
   public final float minZoom;

   public boolean dirty;

   public final Sprite upperGradient;
   public final Sprite lowerGradient;

   public final int shapeCount;
   public final ShapeRegion shapes[];
   public final Tween blinkTween;
   public final GradientSprite canvas;

   public final float speedLimit = 1f;

   /**
    * These three index into the sorted shapes array, not map.countries, and -1 means none.
    */
   public int hoverIndex = -1;
   public int stickyIndex = -1;
   public int selectedIndex = -1;

   public boolean pressed = false;   // pressed
   public boolean tracking = false;   // tracking
   public float lastX = 0;
   public float lastY = 0;
   public float downX = 0;
   public float downY = 0;

   public boolean multiTouch = false;

   public float pinchStart = 0;
   public float driftX;
   public float driftY;
   public float velocityX;
   public float velocityY;
   public boolean flinging = false;

   public float offsetX;
   public float offsetY;
   public float wrapWidth;
   public GlobeListener listener = null;
   public long lastMoveTime;

   /**
    * Static decay from 1 to 0 over 800 ms, shared by all instances and restarted whenever a
    * release starts a fling.
    */
   public static final EasingTween FLING_DECAY = new EasingTween(
         1, 0, 800, 5);

   /**
    * X positions of meridians every 30 degrees and Y positions of parallels, drawn with one shared
    * line each.
    */
   public final float meridians[];
   public final Line2D meridianLine;
   public final float parallels[];
   public final Line2D parallelLine;
   public int gridAlpha;

   public GlobeView()
   {
      hoverIndex = -1;
      stickyIndex = -1;
      selectedIndex = -1;
      pressed = false;
      tracking = false;

      lastX = 0;
      lastY = 0;

      downX = 0;
      downY = 0;

      multiTouch = false;
      pinchStart = 0;

      driftY = 0;
      driftX = 0;

      velocityX = 0;
      velocityY = 0;
      listener = null;

      tapThreshold = AppUtils.dpToPx(25);

      map = MapData.getInstance();
      minZoom = (float)GLView.screenHeight / map.height;

      upperGradient = new Sprite(0.5f, 1);
      // The two gradient colour arrays mirror each other, so the stacked halves shade
      // symmetrically about the middle.
      upperGradient.setGradient(map.width, map.height / 2,
            new int[]{0xff0000ff, 0xff0000ff, 0xff000080, 0xff000080});

      lowerGradient = new Sprite(0.5f, 0);
      lowerGradient.setGradient(map.width, map.height / 2,
            new int[]{0xff000080, 0xff000080, 0xff0000ff, 0xff0000ff});

      shapeCount = map.countries.length;
      shapes = new ShapeRegion[shapeCount];

      ArrayList<ShapeRegion> list = new ArrayList<ShapeRegion>();
      for (int i = 0; i < shapeCount; ++i) {
         ShapeRegion region = new ShapeRegion(this, map.countries[i]);
         list.add(region);
      }
      // Regions are ordered by descending area, so indices in shapes[] do not match map.countries[]
      // order.
      Collections.sort(list, ShapeRegion.AREA_ORDER);
      list.toArray(shapes);

      // Pulses 1 to 0.5 to 1 over 1000 ms; mark rewinds it on each new non-sticky selection.
      blinkTween = new KeyframeTween(new float[]{1, 0.5f, 1}, 1000, true);

      dirty = false;

      canvas = new GradientSprite(GLView.rootClip);

      int textureId;
      textureId = TextureAtlasManager.loadAtlasFile("Earth/capital");

      capitalDot = Sprite.create();
      capitalDot.setTexture(textureId, 1);
      capitalDot.setSize(12f);
      capitalDot.setColor(0xffffff00);

      capitalHalo = new Sprite(0.5f, 0.526087f);
      capitalHalo.setTexture(textureId, 0);
      GLView.Sprite2DSetColorOne(capitalHalo.handle, 0x80ffff00);
      capitalHalo.setSize(12f);

      // The halo scale is measured at size 12 and again at size 64 to get the pulse's start and
      // end scales; the halo is left sized 64.
      float beg = capitalHalo.getScale();
      capitalHalo.setSize(64f);

      float end = capitalHalo.getScale();

      capitalPulse = new TweenSet();
      // channel 0: scale
      capitalPulse.setTween(0,
            new KeyframeTween(new float[]{beg, end, beg}, 1200, true));
      // channel 1: rotation
      capitalPulse.setTween(1, new EasingTween(0, 360, 4000, true));

      // reset needs only map and minZoom here, and since all indices are still -1, clearHover and
      // clearMarks touch no region.
      reset(0);
      meridians = new float[12];
      float step = 30;
      for (int i = 0; i < meridians.length; ++i) {
         // i*30-180 gives longitudes -180 to 150, twelve meridians without repeating the 180 seam.
         meridians[i] = map.lonToX(i * step - 180);
      }

      meridianLine = new Line2D(0f);
      meridianLine.setLine(0f, 0f, 0f, map.height);
      GLView.Line2DSetColorOne(meridianLine.handle, 0);
      GLView.Line2DSetLineWidth(meridianLine.handle, 1);

      parallels = new float[5];
      for (int i = 0; i < parallels.length; ++i) {
         // Gives latitudes -60, -30, 0, 30 and 60.
         parallels[i] = map.latToY(i * step - 60);
      }

      parallelLine = new Line2D(0f);
      parallelLine.setLine(0f, 0f, map.width, 0f);
      GLView.Line2DSetColorOne(parallelLine.handle, 0);
      GLView.Line2DSetLineWidth(parallelLine.handle, 1);
      gridAlpha = 0;
   }

   /**
    * Codes are 0 down, 1 up and 2 move; any other code returns false. Every call first clears
    * flinging and pressed, so pressed stays true only after a tap release and until the next
    * event.
    */
   public boolean onTouch(int eventCode, float x, float y)
   {
      flinging = false;
      pressed = false;
      switch (eventCode) {
         default:
            return false;

         case 0: // down
            tracking = true;
            downX = x;
            this.lastX = x;
            downY = y;
            this.lastY = y;

            lastMoveTime = System.currentTimeMillis();
            if (multiTouch) {
               // With several fingers down, the down point is pushed far away so the distance from
               // it stays large.
               downY = 1.7014117E38f;
               downX = 1.7014117E38f;
            }

            velocityY = 0;
            velocityX = 0;
            return true;

         case 2: // move

            if (tracking) {
               if (multiTouch) {
                  downX = downY = GLView.screenWidth + GLView.screenHeight;
                  velocityY = 0;
                  velocityX = 0;
               } else {
                  // Dragging the finger right decreases offsetX, which moves the content with the
                  // finger; at effective zoom 2 a 10 px drag shifts the offset by 5 map units.
                  float relZoom = zoomFactor * zoom;
                  float xDiff = x - this.lastX;
                  float yDiff = y - this.lastY;
                  offsetX = this.wrapX(offsetX - xDiff / relZoom);
                  offsetY = clampY(offsetY - yDiff / relZoom, relZoom);
                  dirty = true;

                  long curr = System.currentTimeMillis();
                  long dt = (curr - lastMoveTime);
                  // Two moves in the same millisecond would divide by zero, so dt is at least 1.
                  if (dt == 0) {
                     dt = 1;
                  }
                  lastMoveTime = curr;
                  // Velocity is in pixels per millisecond from the last move only, so the most
                  // recent segment decides the fling.
                  velocityX = xDiff / dt;
                  velocityY = yDiff / dt;
               }
            } else {
               return false;
            }

            dirty = true;
            this.lastX = x;
            this.lastY = y;
            return true;

         case 1: // up

            if (!tracking) {
               return false;
            }

            tracking = false;

            float relZoom = zoomFactor * zoom;
            float xDiff = x - this.lastX;
            float yDiff = y - this.lastY;
            offsetX = this.wrapX(offsetX - xDiff / relZoom);
            offsetY = clampY(offsetY - yDiff / relZoom, relZoom);
            dirty = true;

            if (!multiTouch) {
               float dx = x - downX;
               float dy = y - downY;
               boolean tapped = (dx * dx + dy * dy) < tapThreshold;
               if (tapped) {
                  pressed = true;
                  flinging = false;
                  velocityY = 0;
                  velocityX = 0;
               } else {
                  flinging = (velocityX != 0) || (velocityY != 0);
                  if (flinging) {
                     float xAbs, yAbs;
                     // Caps the dominant axis at speedLimit and scales the other axis by the same
                     // ratio to keep the direction; vx=3, vy=1.5 becomes vx=1, vy=0.5.
                     if ((xAbs = Math.abs(velocityX)) > (yAbs = Math.abs(velocityY))) {
                        if (xAbs > speedLimit) {
                           velocityY = velocityY * (speedLimit / xAbs);
                           velocityX = speedLimit * Math.signum(velocityX);
                        }
                     } else if (yAbs > speedLimit) {
                        velocityX = velocityX * (speedLimit / yAbs);
                        velocityY = speedLimit * Math.signum(velocityY);
                     }

                     FLING_DECAY.restart();
                  }
               }
            }
            this.lastY = this.lastX = 0;
            return true;
      }
   }

   /**
    * Adds or subtracts the width only once, so with width 1000, -1200 becomes -200 and 1300
    * becomes 300, while 2500 would stay above the width.
    */
   public float wrapX(float valX)
   {
      if (valX < -map.width) {
         valX = map.width + valX;
      } else if (valX > map.width) {
         valX = valX - map.width;
      }
      return valX;
   }

   public float clampOffsetY(float valY)
   {
      return this.clampY(valY, zoomFactor * zoom);
   }

   public float clampY(float valY, float relZoom)
   {
      if (valY < 0) {
         valY = 0;
      }

      // The offset at which the map's bottom edge meets the screen bottom, in map units: height
      // 540, zoom 4 and screen 1080 give 540-270=270. At minZoom it is 0. Because the lower bound
      // is applied first, a zoom below minZoom yields a negative result.
      float maxY = (map.height * relZoom - GLView.screenHeight) / relZoom;
      if (valY > maxY) {
         valY = maxY;
      }
      return valY;
   }

   /**
    * Clamps to the range minZoom to 4; if minZoom were above 4, the result would be 4.
    */
   public float clampScale(float valK)
   {
      if (valK < minZoom) {
         valK = minZoom;
      }
      if (valK > 4) {
         valK = 4;
      }
      return valK;
   }

   public final void outlineShape(ShapeRegion segment)
   {
      segment.drawIndicator(0);
      segment.drawIndicator(wrapWidth);
   }

   public final void fillShape(ShapeRegion segment)
   {
      segment.draw(0);
      segment.draw(wrapWidth);
   }

   /**
    * Linear search by region code; the result indexes the sorted shapes array, or is -1 when no
    * code matches.
    */
   public int indexOf(String valText)
   {
      for (int i = 0; i < shapeCount; i++) {
         if (shapes[i].source.code.equals(valText)) {
            return i;
         }
      }
      return -1;
   }

   public float getScrollX()
   {
      // Maps offsetX from the range -width to width into 0 to width; with width 1000, -200 gives
      // 800.
      return ((map.width + offsetX) % map.width);
   }

   public float getZoom()
   {
      return zoom * zoomFactor;
   }

   /**
    * Each unit changes the absolute zoom by 0.025; the value is first limited to 0.1 to 4, then to
    * minZoom to 4. The offset shift keeps the map point under the canvas center fixed: center 500,
    * zoom 1 to 2 adds 500-250=250. Returns whether the zoom actually changed.
    */
   public boolean zoomBy(int valInt)
   {
      multiTouch = false;
      tracking = false;
      zoomFactor = 1;

      float valK = (valInt * 0.025f) + zoom;
      if (valK > 4) {
         valK = 4;
      } else if (valK < 0.1f) {
         valK = 0.1f;
      }

      Rect2 rect;
      rect = canvas.offset;
      float centerX = rect.right / 2f;
      float centerY = rect.bottom / 2f;
      float oldZoom = zoom;
      zoom = clampScale(valK);

      if (oldZoom != zoom) {
         offsetX = wrapX((centerX / oldZoom) - (centerX / zoom) + offsetX);
         offsetY = clampOffsetY((centerY / oldZoom) - (centerY / zoom) + offsetY);
         dirty = true;
         return true;
      } else {
         return false;
      }
   }

   public void clearMarks()
   {
      // The first setState argument separates the sticky mark (true) from the selection (false),
      // as in mark.
      if (stickyIndex != -1) {
         ShapeRegion segment = shapes[stickyIndex];
         segment.setState(true, false);
      }

      stickyIndex = -1;
      if (selectedIndex != -1) {
         shapes[selectedIndex].setState(false, false);
      }

      selectedIndex = -1;
   }

   public void clearHover()
   {
      if (hoverIndex != -1) {
         shapes[hoverIndex].setActive(false);
      }
      hoverIndex = -1;
   }

   public final void reset(int valRotation)
   {
      flinging = false;
      pressed = false;
      tracking = false;
      lastY = 0;
      lastX = 0;
      downY = 0;
      downX = 0;
      multiTouch = false;
      pinchStart = 0;
      driftX = 0;
      driftY = 0;
      velocityX = 0;
      velocityY = 0;

      this.clearHover();
      this.clearMarks();

      restartPulse = false;

      // valRotation is in 32nds of the map width, added to the offset that centres a minZoom view.
      // Width 1000, screen 1280 and minZoom 2 give (1000-640)/2=180, and rotation 8 adds 250 for
      // 430.
      float width = (map.width * (float)valRotation) / 32f;
      zoomFactor = 1;
      zoom = clampScale(minZoom);
      offsetX = wrapX(width + ((map.width - GLView.screenWidth / minZoom) / 2f));
      offsetY = clampOffsetY(0f);
      dirty = true;
   }

   /**
    * Unmarks the previous sticky or selected region before marking valIndex, which must be a valid
    * shapes index. Only plain selections rewind blinkTween.
    */
   public void mark(int valIndex, boolean valSticky)
   {
      if (valSticky) {
         if (stickyIndex != -1) {
            shapes[stickyIndex].setState(true, false);
         }
         stickyIndex = valIndex;
         shapes[valIndex].setState(true, true);
      } else {
         if (selectedIndex != -1) {
            shapes[selectedIndex].setState(false, false);
         }
         selectedIndex = valIndex;
         shapes[valIndex].setState(false, true);
         blinkTween.rewind();
      }
   }
}
