/*
 * Counts down from a fixed number of seconds against AdStats.statRunTime and also keeps a running
 * total of elapsed time across runs. reset starts a run. update rebuilds both text labels at most
 * every 100 ms and marks the timer finished when it reaches zero. draw shows the countdown with a
 * shadow and blinks it once the timer has finished. The label fields are replaced on every
 * refresh, so draw always uses the newest ones.
 */
package app.earth;

import app.ads.AdStats;
import app.atlas.TextureAtlasManager;
import app.view.anim.KeyframeTween;
import app.view.anim.Tween;
import app.view.text.TextLabel;

import mobi.teldebex.gamelib.GLView;

public class TimerView {
   public final int primaryColor;
   public final int valueColor;
   public final String format;
   public final int digits;
   public final int fontSize;
    public final float fontScale;
   public final int valueDigits;
    public final float valueScale;
   public float labelHeight;
   public float labelPad;
   public float valueWidth;
   public float valuePad;
   public final Tween blinkTween;
   public boolean finished;
   public long lastUpdate;
   public long lastTick;
   public long startTime;
   public long accumulated;
   public long elapsedDelta;
   public TextLabel primaryText;
   public TextLabel valueText;

   public TimerView(int digits, float fontSize, float fontScale, int primaryColor, float valueDigits, float valueScale, int valueColor) {
      this.digits = digits;
      // The width of the whole-seconds field is the number of characters in digits. For example,
      // digits 60 gives "%02d.%d", so 7.5 seconds shows as "07.5".
      this.format = "%0" + ("" + digits).length() + "d.%d";
      this.fontSize = (int)fontSize;
      this.fontScale = fontScale;
      this.primaryColor = primaryColor;
       this.valueDigits = (int)valueDigits;
      this.valueScale = valueScale;
      this.valueColor = valueColor;
      this.primaryText = TextLabel.create(String.format(this.format, 0, 0), 2, this.fontSize, this.fontScale, 1);
      this.valueText = TextLabel.create("888.88", 2, this.valueDigits, this.valueScale, 1);
      // The keyframes go 1, 0, 1 in 200 ms segments. Marking every segment stepped makes the value
      // jump rather than ease, which gives an on/off blink.
      KeyframeTween tween = new KeyframeTween(new float[]{1.0F, 0.0F, 1.0F}, new int[]{200, 200}, true);

      for(int i = 0; i < tween.segmentCount; ++i) {
         tween.segments[i].stepped = true;
      }

      this.blinkTween = tween;
      this.finished = false;
      this.elapsedDelta = 0L;
      this.accumulated = 0L;
      this.startTime = 0L;
      this.lastUpdate = -1L;
      this.update(0L);
   }

   public void draw(float x, float y) {
      // While the countdown runs the label always draws; after it finishes, the label draws only
      // while the blink value is nonzero.
      if (!this.finished || this.blinkTween.value != 0.0F) {
         float ty = y - this.labelHeight / 2.0F;
         // The shadow copy is drawn first, offset by labelPad on both axes, so the main text drawn
         // at x, ty lands on top of it.
         TextureAtlasManager.beginShadow();
         this.primaryText.draw(x + this.labelPad, ty + this.labelPad, 0, 1);
         TextureAtlasManager.endShadow();
         GLView.MyStringDrawLine(this.primaryText.handle, x, ty, 0, 1);
      }
   }

   public void reset(boolean clear) {
      if (clear) {
         this.accumulated = 0L;
      } else {
         // Without clear, the last run's elapsed time is carried into accumulated, so the total
         // keeps growing across runs.
         this.accumulated += this.elapsedDelta;
      }

      this.elapsedDelta = 0L;
      long runTime = AdStats.statRunTime;
      this.startTime = runTime;
      // The countdown ends digits seconds after the start. For example, digits 60 and runTime 5000
      // give lastTick 65000.
      this.lastTick = this.digits * 1000 + runTime;
      this.finished = false;
      this.update(runTime);
   }

   // refreshes the labels at most every 100 ms
   public final void update(long now) {
      if (now >= 100L + this.lastUpdate) {
         this.lastUpdate = now;
         long timeLeft = this.lastTick - now;
         // When time runs out, now is clamped to lastTick. The countdown then stops at 0.0,
         // elapsedDelta equals the full run length and the blink restarts from its first keyframe.
         if (timeLeft <= 0L) {
            now = this.lastTick;
            this.lastUpdate = now;
            timeLeft = 0L;
            this.finished = true;
            this.blinkTween.restart();
         }

         // Milliseconds become tenths of a second: timeLeft 12345 gives ds 123, whole 12 and frac
         // 3.
         int ds = (int)(timeLeft / 100L);
         int whole = ds / 10;
         int frac = ds % 10;
         TextLabel newLabel = TextLabel.create(String.format(this.format, whole, frac), 2, this.fontSize, this.fontScale, 1);
         GLView.MyStringSetColor(newLabel.handle, this.primaryColor);
         this.primaryText = newLabel;
         this.labelHeight = newLabel.getHeight();
         this.labelPad = this.labelHeight * 0.05F;
         // The total is accumulated plus this run. For example, 4000 plus 2567 ms gives ds 65,
         // shown as "6.5".
         this.elapsedDelta = now - this.startTime;
         long dms = this.accumulated + this.elapsedDelta;
         ds = (int)(dms / 100L);
         whole = ds / 10;
         frac = ds % 10;
         TextLabel valueLabel = TextLabel.create(whole + "." + frac, 2, this.valueDigits, this.valueScale, 1);
         GLView.MyStringSetColor(valueLabel.handle, this.valueColor);
         this.valueText = valueLabel;
         this.valueWidth = valueLabel.getHeight();
         this.valuePad = this.valueWidth * 0.05F;
      }
   }
}
