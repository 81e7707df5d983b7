package app.engine.view.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import app.view.text.TextLabel;

import mobi.teldebex.gamelib.GLView;

/**
 * The fonts of LevelTables.fontTable, as GLView.onSurfaceChanged copies them into the static arrays,
 * and the native fonts built from them on first use. Type 1 is a font file in the assets, any other
 * type a system typeface of that name; the flag makes the face bold. Every font holds the characters
 * of TextLabel.alphabet, drawn in a grid into a widths x heights glyph texture.
 */
public class FontTable {
    public static boolean loaded;
    public static String[] names;
    public static int[] types;
    public static boolean[] flags;
    public static int[] widths;
    public static int[] heights;

    private static FontTable[] fonts;
    private static String alphabet;

    /** The MyFont handle. */
    public final long handle;
    /** The glyph height in px at scale 1. */
    public final float height;

    /** The font of that index, built when it is first asked for or after the table or alphabet changed. */
    public static FontTable get(int index) {
        // Compared by reference: a new alphabet String rebuilds every font even if its text is the
        // same.
        if (!loaded || alphabet != TextLabel.alphabet) {
            // Sized by TextLabel.tableCount, so index must be below it.
            fonts = new FontTable[TextLabel.tableCount];
            alphabet = TextLabel.alphabet;
            loaded = true;
        }
        if (fonts[index] == null) {
            fonts[index] = new FontTable(index);
        }
        return fonts[index];
    }

    private FontTable(int index) {
        // A width or height of 0 or less uses 512.
        int w = widths[index] > 0 ? widths[index] : 512;
        int h = heights[index] > 0 ? heights[index] : 512;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(types[index] == 1 ? Typeface.createFromAsset(GLView.activity.getAssets(), names[index])
                : Typeface.create(names[index], Typeface.NORMAL));
        paint.setFakeBoldText(flags[index]);
        // The largest text size whose glyph cells all fit the texture.
        int n = alphabet.length(), cols;
        float size = 66, glyphH, cellW, cellH;
        Paint.FontMetrics fm;
        do {
            // Tries 64, 62, ... down to 8. If nothing fits, 8 is used anyway.
            paint.setTextSize(size -= 2);
            fm = paint.getFontMetrics();
            // Falls back to the text size when the metrics give no height.
            glyphH = fm.descent - fm.ascent > 0 ? fm.descent - fm.ascent : size;
            // 2 px per cell leaves a 1 px margin on each side of every glyph.
            cellH = glyphH + 2;
            cellW = 2;
            for (int i = 0; i < n; i++) {
                cellW = Math.max(cellW, paint.measureText(alphabet, i, i + 1) + 2);
            }
            // Always at least one column, even when a cell is wider than the texture.
            cols = Math.max(1, (int) (w / cellW));
        } while (size > 8 && cols * (int) (h / cellH) < n);
        // Only coverage is stored. The colour comes at draw time.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < n; i++) {
            // The baseline sits at the cell top + 1 - ascent (ascent is negative), so each glyph
            // starts 1 px inside its cell.
            canvas.drawText(alphabet, i, i + 1, (i % cols) * cellW + 1, (i / cols) * cellH + 1 - fm.ascent, paint);
        }
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
        GLView.ProgramResetLastBindedTextureID();
        long[] symbols = new long[n];
        for (int i = 0; i < n; i++) {
            // The character codes in alphabet order, matching the grid order of the glyphs drawn
            // above.
            symbols[i] = alphabet.charAt(i);
        }
        // The glyph height of the size that was finally used.
        height = glyphH;
        handle = GLView.MyFontNew(texture[0], symbols, height, flags[index] ? 1 : 0, 0);
    }
}
