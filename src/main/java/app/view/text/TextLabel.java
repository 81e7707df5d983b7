package app.view.text;

import java.util.Arrays;

import app.engine.view.text.FontTable;
import app.view.AppUtils;

import mobi.teldebex.gamelib.GLView;

/**
 * A native MyString text in one of the FontTable fonts. create() scales it to fit a box, the
 * constructor gives it a height in AppUtils "dp". Characters missing from the alphabet are left out.
 */
public class TextLabel {
	/** The characters every font holds; a character's index here is its symbol index in the fonts. */
	public static String alphabet;
	/** The number of fonts. */
	public static int tableCount;

	public final long handle;
	public final FontTable font;
	/** The current scale; 1 is the font's own height. */
	public float size;

	/**
	 * Fits the text into maxW x maxH: the box holds maxLines lines (lines wrap at words when maxLines
	 * is not 1), and the text shrinks until its widest line and all its lines fit.
	 */
	public static TextLabel create(String text, int font, float maxW, float maxH, int maxLines) {
		FontTable f = FontTable.get(font);
		// Box height shared by the lines: maxH 30, one line, font height 50 gives scale 0.6.
		float scale = maxH / (Math.max(maxLines, 1) * f.height);
		for (int i = 0; ; i++) {
			// maxW 0 for a single line: no wrapping, the width is fitted by shrinking.
			TextLabel label = new TextLabel(text, f, maxLines == 1 ? 0 : maxW, 0, scale);
			float height = label.getHeight();
			// Never above scale: a widest line of 300 against maxW 240 gives scale * 0.8.
			float fit = scale * Math.min(1, Math.min(maxH / height, maxW / GLView.MyStringGetWidthMax(label.handle)));
			// Too many wrapped lines: shrink at least 10% and rebuild.
			if (maxLines > 1 && Math.round(height / label.getLineHeight()) > maxLines) {
				fit = Math.min(fit, scale * 0.9f);
			}
			// Wrapped text is rebuilt at the smaller scale, where its lines wrap differently.
			if (maxLines == 1 || i == 11 || !(fit < scale * 0.98f)) {
				// Labels only shrink; a text smaller than the box keeps the starting scale.
				if (fit < scale) {
					label.setSize(fit);
				}
				return label;
			}
			// Each discarded try frees its native string before the next.
			GLView.MyStringFree(label.handle);
			scale = fit;
		}
	}

	/** A text sizeDp high (0 keeps the font's own height), wrapped at maxW and cut after maxLines lines (0 = all). */
	public TextLabel(String text, int font, float maxW, int maxLines, float sizeDp) {
		// A sizeDp of 0 or less keeps scale 1.
		this(text, FontTable.get(font), maxW, maxLines, sizeDp > 0 ? AppUtils.dpToPx(sizeDp) / FontTable.get(font).height : 1);
	}

	private TextLabel(String text, FontTable font, float maxW, int maxLines, float scale) {
		this.font = font;
		// The wrap width is divided by scale because the scale is applied after layout: maxW 200
		// at scale 0.5 wraps at 400 font units.
		handle = GLView.MyStringNew(symbols(text), font.handle, 0, maxW / scale, 1, maxLines);
		setSize(scale);
	}

	/** The text split at '\n', each character as its alphabet index. */
	static int[][] symbols(String text) {
		// Limit -1 keeps trailing empty lines: "a\n" gives two lines.
		String[] lines = text.split("\n", -1);
		int[][] result = new int[lines.length][];
		for (int l = 0; l < lines.length; l++) {
			int[] line = new int[lines[l].length()];
			int n = 0;
			for (int k = 0; k < line.length; k++) {
				// alphabet must be set before any label is built.
				int index = alphabet.indexOf(lines[l].charAt(k));
				if (index >= 0) {
					line[n++] = index;
				}
			}
			// Trims the line to the characters kept.
			result[l] = Arrays.copyOf(line, n);
		}
		return result;
	}

	public void setSize(float scale) {
		size = scale;
		GLView.MyStringSetScale(handle, scale);
	}

	/** Height of all lines. */
	public float getHeight() {
		return GLView.MyStringGetHeightAll(handle);
	}

	public float getLineHeight() {
		return GLView.MyStringGetHeightLine(handle);
	}

	/** Width of one line. */
	public float measure(int line) {
		return GLView.MyStringGetWidthLine(handle, line);
	}

	/** The font height in px at the current scale. */
	public float measure() {
		return GLView.MyFontGetHeight(font.handle, size);
	}

	/** Draws one line at x, y by the anchor (1 centre, 4 left; 2 middle, 16 top; 0 top-left). */
	public void draw(float x, float y, int line, int anchor) {
		GLView.MyStringDrawLine(handle, x, y, line, anchor);
	}

	/** draw with only the first count characters of the line. */
	public void drawChars(float x, float y, int line, int anchor, int count) {
		GLView.MyStringDrawLineNChars(handle, x, y, line, anchor, count);
	}
}
