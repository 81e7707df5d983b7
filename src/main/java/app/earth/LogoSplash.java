/*
 * Plays a logo intro as a phase machine driven by update with elapsed milliseconds. Phase 0
 * assembles the logo pieces from three tween sets, then frees their atlas. Phase 1 fades the halo
 * in. Phase 2 moves and shrinks the glow logo to its target while the black backdrop fades. Phase
 * 3 pulses the halo and updates the button, and phase 4 slides centerX along exitTrack back into
 * phase 3. draw reads state, which update copies from phase at its start, so drawing follows the
 * phase reached by the previous update. lastColor caches the last ARGB value so colours are only
 * pushed when they change.
 */
package app.earth;

import android.graphics.PointF;

import app.view.anim.EasingTween;
import app.view.anim.KeyframeTween;
import app.view.anim.TweenSet;
import app.atlas.Sprite;
import app.atlas.TextureAtlasManager;
import app.ui.dialog.Button;
import app.ui.dialog.TouchControl.Listener;

import mobi.teldebex.gamelib.GLView;

public class LogoSplash
{
   public final Button logoButton;

   public int phase;
   public int state;

   // Tween channels: 0 scale, 1 rotation, 2 x, 3 y, 4 alpha
   public final TweenSet rimTrack;
   public final TweenSet topTrack;
   public final TweenSet bottomTrack;

   public float centerX;
   public float centerY;
   public final float targetX;
   public final float targetY;

   public final float scale;
   public final float baseScale;
   public final float glowScale;

   public final Sprite shadowSprite;
   public final Sprite topSprite;
   public final Sprite bottomSprite;
   public final Sprite leftSprite;
   public final Sprite rightSprite;
   public final Sprite glowSprite;
   public final Sprite haloSprite;

   public final TweenSet exitTrack;
   public final TweenSet haloFadeTrack;

   /**
    * The last ARGB value sent to a sprite; it starts at -1.
    */
   public int lastColor;

   public LogoSplash(Listener uiListener, float logoRadius, float viewHeight, float startScale, float endScale, float exitX)
   {
      centerX = logoRadius / 2;
      centerY = viewHeight / 2;

      lastColor = -1;

      // The field initializers for logoTextureId and glowTextureId run before this body, even
      // though they are declared after the constructor.
      logoTextureId = -1;
      logoTextureId = TextureAtlasManager.loadAtlasFile("Gui/logo");

      leftSprite = new Sprite(0, 0);
      leftSprite.setTexture(logoTextureId, 0);
      rightSprite = new Sprite(0, 1);
      rightSprite.setFrame(logoTextureId, 0, false, true);
      topSprite = new Sprite(0, 0);
      topSprite.setTexture(logoTextureId, 1);
      bottomSprite = new Sprite(0, 0);
      bottomSprite.setTexture(logoTextureId, 2);

      final float defaultLogoSize = 580f;
      // Maps the native 580-wide logo to startScale; 290 gives 0.5. The pixel offsets 71, 155 and
      // 164 used later are multiplied by this.
      scale = startScale / defaultLogoSize;
      leftSprite.setScale(scale);
      rightSprite.setScale(scale);
      topSprite.setScale(scale);
      bottomSprite.setScale(scale);

      // Horizontal slide-in
      float targetTopX = centerX - 71 * scale;
      topTrack = new TweenSet();
      topTrack.setTween(
            2,
            new EasingTween(2 * logoRadius, targetTopX, 1600,
                  0));

      // Fade in, shrink and slide-in
      float secondTopStart = 1.1465969f;
      // Starting multiplier for topSprite, read after setScale(scale); channel 0 eases it to 1,
      // and update multiplies it by scale.
      float secondTopScale = secondTopStart * logoRadius / topSprite.scaledWidth();
      float secondTarget = centerX - 155 * scale;
      bottomTrack = new TweenSet();
      bottomTrack.setTween(
            4,
            new EasingTween(0, 255, 1600,
                  1));
      bottomTrack.setTween(
            0,
            new EasingTween(secondTopScale, 1, 1600,
                  1));
      bottomTrack.setTween(
            2,
            new EasingTween(-secondTopScale * scale * 56, secondTarget, 1600,
                  1));

      // Left and right halves: vertical drop, grow and rotation
      rimTrack = new TweenSet();
      rimTrack.setTween(
            3,
            new EasingTween(0, centerY + 200 * scale, 1600,
                  1));
      rimTrack.setTween(
            0,
            new EasingTween(0, 1, 1600,
                  1));
      // The halves spin 1140 degrees, three turns plus 60, while dropping and growing from 0 to
      // full size.
      float startRotation = -1230f;
      float endRotation = -90f;
      rimTrack.setTween(
            1,
            new EasingTween(startRotation, endRotation, 1600,
                  3));

      phase = 0;
      state = 0;

      // Logo Glow
      glowTextureId = TextureAtlasManager.loadAtlasFile("Gui/logo_glow");

      glowSprite = Sprite.create();
      glowSprite.setTexture(glowTextureId, 1);

      glowScale = startScale / glowSprite.getWidth();
      glowSprite.setScale(glowScale);

      haloSprite = Sprite.create();

      haloSprite.setTexture(glowTextureId, 0);
      // The halo is always kept at 1.1903508 times the glow scale. Its colour has zero alpha, so
      // it is invisible until phase 1 raises the alpha.
      GLView.Sprite2DSetScale(haloSprite.handle, glowScale * 1.1903508f);
      haloSprite.setColor(0xFFFFFF);

      haloFadeTrack = new TweenSet();
      haloFadeTrack.setTween(4, new EasingTween(
               0, 255, 800, 0));

      baseScale = endScale / glowSprite.getWidth();
      this.targetX = exitX;
      // The target is viewHeight minus half the halo's height at its final baseScale size.
      this.targetY = viewHeight - (haloSprite.getHeight() * (baseScale * 1.1903508f)) / 2f;

      exitTrack = new TweenSet();
      exitTrack.setTween(2, new EasingTween(
            centerX, targetX, 800, 1));
      exitTrack.setTween(3, new EasingTween(
            centerY, targetY, 800, 3));
      exitTrack.setTween(4, new EasingTween(
            255, 0, 800, 1));
      exitTrack.setTween(0, new EasingTween(
            this.glowScale, this.baseScale, 800, 1));

      shadowSprite = new Sprite(0, 0);
      // A full-screen black backdrop; phase 2 fades its alpha from 255 to 0 with exitTrack channel
      // 4.
      shadowSprite.fill(GLView.screenWidth, GLView.screenHeight,
            0xFF000000);

      // Sized to the final glow and offset by half that size, so it is centred on the target
      // point.
      logoButton = Button.atPoint(
            uiListener,
            glowSprite.getWidth() * baseScale, glowSprite.getHeight() * baseScale,
            new PointF(this.targetX - (glowSprite.getWidth() * baseScale) / 2f,
                  this.targetY - (glowSprite.getHeight() * baseScale) / 2f));
      logoButton.eventCode = 2007;
   }

   public int logoTextureId = -1;
   public int glowTextureId = -1;

   public void draw(float drawOffset)
   {
      switch (this.state) {
         case 0:  // Logo animation in progress.

            // After phase 0 frees the atlas, state stays 0 until the next update, so this frame
            // draws the glow instead of the freed pieces.
            if (logoTextureId == -1) {
               drawGlow(0f);
            } else {
               GLView.Sprite2DDraw(topSprite.handle, bottomTrack.valueAt(2), centerY + 15 * scale);
               // Both halves share one position and rotation, offset by 1 px horizontally.
               GLView.Sprite2DDrawRot(rightSprite.handle, centerX - 164 * scale + 0f, rimTrack.valueAt(3),
                     rimTrack.valueAt(1));
               GLView.Sprite2DDrawRot(leftSprite.handle, centerX - 164 * scale - 1f, rimTrack.valueAt(3),
                     rimTrack.valueAt(1));
               GLView.Sprite2DDraw(bottomSprite.handle, topTrack.valueAt(2), centerY - 173 * scale);
            }

            break;
         case 1:  // Glowing logo, fade in effect

            GLView.Sprite2DDraw(shadowSprite.handle, 0, 0);
            drawGlow(0);
            break;

         case 2: // Active splash screen, logo with glow

            GLView.Sprite2DDraw(shadowSprite.handle, drawOffset, 0);
            drawGlow(drawOffset);
            break;

         case 3: // Active splash with logo on initial position

            drawGlow(drawOffset);
            break;

         case 4: // splash logo moving towards the exit point

            drawGlow(drawOffset);
            break;
      }
   }

   public final void drawGlow(float drawOffset)
   {
      drawOffset += this.centerX;
      // drawOffset is a horizontal shift relative to centerX; states 0 and 1 pass 0.
      GLView.Sprite2DDraw(haloSprite.handle, drawOffset + 0f * scale, centerY + 0f * scale);
      GLView.Sprite2DDraw(glowSprite.handle, drawOffset, centerY);
   }

   public int update(int elapsedMillis)
   {
      // Phase state and state converge
      if (state != phase) {
         state = phase;
      }

      switch (phase) {
         case 0:

            // Animation is in progress
            boolean animationDone = bottomTrack.update(elapsedMillis)
                  & rimTrack.update(elapsedMillis);
            animationDone = animationDone & topTrack.update(elapsedMillis);

            if (!animationDone) {
               // Channel 4 fades from 0 to 255 on the top piece and both halves; bottomSprite
               // keeps its colour.
               int alpha = (int) bottomTrack.valueAt(4);
               int argb = (alpha << 24) + 0xFFFFFF;

               if (lastColor != argb) {
                  topSprite.setColor(argb);
                  rightSprite.setColor(argb);
                  leftSprite.setColor(argb);
                  lastColor = argb;
               }

               topSprite.setScale(bottomTrack.valueAt(0) * scale);
               rightSprite.setScale(rimTrack.valueAt(0) * scale);
               leftSprite.setScale(rimTrack.valueAt(0) * scale);
            } else {
               TextureAtlasManager.freeAtlas(logoTextureId);
               logoTextureId = -1;
               phase = 1;  // proceed to fade in animation
            }

            break;

         case 1: // fade in the glow splash logo

            animationDone = this.haloFadeTrack.update(elapsedMillis);
            if (!animationDone) {
               int argb = ((int)haloFadeTrack.valueAt(4) << 24) + 0xFFFFFF;
               if (lastColor != argb) {
                  haloSprite.setColor(argb);
                  lastColor = argb;
               }
            } else {
               phase = 2;
            }
            break;
         case 2: // move the glow logo to its initial position

            animationDone = this.exitTrack.update(elapsedMillis);
            if (!animationDone) {
               // Black with a falling alpha, without the white RGB used for the halo.
               int argb = (int)exitTrack.valueAt(4) << 24;
               if (lastColor != argb) {
                  this.shadowSprite.setColor(argb);
                  lastColor = argb;
               }
               centerX = exitTrack.valueAt(2);
               centerY = exitTrack.valueAt(3);

               float s = exitTrack.valueAt(0);
               glowSprite.setScale(s);
               haloSprite.setScale(s * 1.1903508f);
            } else {
               // Snaps to the exact targets and swaps channel 4 for a repeating 255 to 0 to 255
               // pulse over 1600 ms.
               centerX = targetX;
               centerY = targetY;
               glowSprite.setScale(baseScale);
               haloSprite.setScale(baseScale * 1.1903508f);
               haloFadeTrack.setTween(4, new KeyframeTween(new float[]{
                     255, 0, 255 }, 1600, true));
               phase = 3; // stay in initial pos
            }
            break;

         case 3: // Stay at initial position till click
            // The pulse loops, so whether it has finished is ignored.
            haloFadeTrack.update(elapsedMillis);
            int argb = ((int)haloFadeTrack.valueAt(4) << 24) + 0xFFFFFF;
            if (lastColor != argb) {
               haloSprite.setColor(argb);
               lastColor = argb;
            }
            this.logoButton.update(elapsedMillis);
            break;

         case 4: // move towards the exit point
            animationDone = this.exitTrack.update(elapsedMillis);
            if (!animationDone) {
               // Only centerX follows the track here; centerY and the scales stay as they are.
               centerX = exitTrack.valueAt(2);
            } else {
               phase = 3;
            }
            break;
      }

      return this.phase;
   }
}
