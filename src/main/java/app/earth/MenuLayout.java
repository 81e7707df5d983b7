/*
 * Computes the layout of a four-row value panel from a value range. Slot, bar and gap sizes all
 * scale with hi minus lo, and the four icons and text labels are tinted with matching entries of
 * valueColors. The constructor also creates two 8 by 8 sprite grids, a flag sprite, a spin tween
 * and a slide-in tween. texture -1 marks that nothing is selected; hide checks it before building
 * a slide-out tween from the current slideX.
 */
package app.earth;

import app.atlas.Sprite;
import app.atlas.TextureAtlasManager;
import app.map.ButtonLabels;
import app.map.MapData;
import app.view.AppUtils;
import app.view.anim.EasingTween;
import app.view.anim.Tween;
import app.view.text.TextLabel;

import mobi.teldebex.gamelib.GLView;

public class MenuLayout {
   /**
    * Entry i tints icon frame i and the label built from ButtonLabels.countryParams[i], so the
    * array needs one entry for each of the four rows.
    */
   public static final int[] valueColors = new int[]{-16640, -3379968, -3375063, -24525};
   public final float minValue;
   public final float range;
   public final float slotWidth;
   public final float slotHeight;
   public final float gap;
   public final float itemWidth;
   public final float barHeight;
   public final float barOffset;
   public final float barStep;
   public final float barInset;
   public final float valueSize;
   public final float margin;
   public final float maxSize;
   public final Sprite[] icons;
   public final TextLabel[] labels;
   public final TextElement[] values;
   public final Sprite flag;

   public final Sprite[][] gridA;
   public final Sprite[][] gridB;
   public final Tween spinAnim;
   public final Tween slideAnim;
   public float slideX;
   public float tileWidth;
   public float tileHeight;
   public TextElement owner;
   public Tween hideTween;
   public boolean visible;
   public boolean hasParent;
   public int texture;
   public MapData.Country country;

   public MenuLayout(float lo, float hi) {
      this.minValue = lo;
      this.range = hi - lo;
      this.flag = new Sprite(0.0F, 0.0F);
      this.gridA = new Sprite[8][8];
      this.gridB = new Sprite[8][8];

      for(int y = 0; y < 8; ++y) {
         for(int x = 0; x < 8; ++x) {
            this.gridA[y][x] = new Sprite(0.0F, 0.0F);
            this.gridB[y][x] = new Sprite(0.0F, 0.0F);
         }
      }

      int maxW = GLView.screenWidth;
      // The spin runs from 0 to 2π over 1200 ms.
      this.spinAnim = new EasingTween(0.0F, 6.2831855F, 1200, true);
      // -maxW / 2 is integer division done before the float conversion, so a 1081-pixel screen
      // starts the slide at -540 and it ends at 0 after 400 ms.
      this.slideAnim = new EasingTween(-maxW / 2, 0.0F, 400, 3);
      this.hideTween = null;
      // Every size grows linearly with range. For example, range 230 gives slotWidth 30,
      // slotHeight 80 and a gap of about 4.
      this.slotWidth = this.range * 0.13043478F;
      this.slotHeight = 0.3478261F * this.range;
      this.gap = this.slotHeight * 0.100000024F / 2.0F;
      this.itemWidth = this.range * 0.13043478F;
      int texHandle = TextureAtlasManager.loadAtlasFile("Gui/icons");
      // Continuing with range 230: itemWidth is 30 and the button is 27, barOffset 1.5 centres the
      // button in the item, barWidth is 9, barInset is 0.45 and valueSize is 18.
      float btnSize = this.itemWidth * 0.9F;
      this.barHeight = btnSize;
      this.barOffset = (this.itemWidth - btnSize) / 2.0F;
      // The bar width is a third of the bar height and sets both the text size and the step.
      // valueSize is the other two thirds.
      float barWidth = this.barHeight * 0.33333334F;
      this.barStep = barWidth;
      float barSpace = 0.05F * barWidth;
      this.barInset = barSpace;
      float txtSize = AppUtils.pxToDp(barWidth);
      this.valueSize = this.barHeight - barWidth;
      this.margin = maxW * 0.01F;
      this.labels = new TextLabel[4];
      this.values = new TextElement[4];
      this.icons = new Sprite[4];
      float maxDim = 0.0F;
      int widestIdx = -1;

      for(int i = 0; i < 4; ++i) {
         Sprite sp = Sprite.create();
         sp.setTexture(texHandle, i);
         sp.setColor(valueColors[i]);
         this.icons[i] = sp;
         // The comparison is strict, so when two icons have the same width the earlier index is
         // kept.
         if (maxDim < sp.getWidth()) {
            maxDim = sp.getWidth();
            widestIdx = i;
         }

         TextLabel label = new TextLabel(ButtonLabels.countryParams[i], 0, maxW, 1, txtSize);
         GLView.MyStringSetColor(label.handle, valueColors[i]);
         this.labels[i] = label;
      }

      // size the widest icon, then give all icons its scale
      this.icons[widestIdx].fitHeight(this.barHeight);
      float aspect = this.icons[widestIdx].getScale();

      for(int i = 0; i < 4; ++i) {
         this.icons[i].setScale(aspect);
      }

      // maxSize is the widest icon's width after the shared scale is applied, and every icon now
      // uses that scale.
      this.maxSize = this.icons[widestIdx].getWidth();
      this.texture = -1;
      this.country = null;
      this.visible = false;
   }

   /**
    * Only replaces hideTween; visible, slideX and texture are left unchanged here.
    */
   public void hide() {
      if (this.texture != -1) {
         // Animates from the current slideX to minus the screen width over 400 ms. With
         // nothing selected, the animation is cleared.
         this.hideTween = new EasingTween(this.slideX, -GLView.screenWidth, 400, 2);
      } else {
         this.hideTween = null;
      }

   }
}
