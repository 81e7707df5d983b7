package app.view.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.earth.TextElement;
import app.engine.view.text.FontTable;
import app.view.AppUtils;
import device.Device;
import device.FrameLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TextLabel's own rules: fitting a box, wrapping, line limits, size in dp, scale, the alphabet (read through the renderer stand-in);
 * the animated number label ends on its value. */
@RunWith(RobolectricTestRunner.class)
public class TextLabelTest {
    /**
     * Static, so the app is started and closed once per JVM; later tests reuse the fonts and
     * alphabet loaded by that first start.
     */
    static Device device;

    @Before
    public void start() throws Exception {
        // The fonts and the alphabet come from the app's first surface (LevelTables, strings).
        if (device == null) (device = new Device(System.out).start()).close();
    }

    @Test
    public void createFitsTheBox() {
        TextLabel roomy = TextLabel.create("Settings", 0, 1000, 50, 1);
        assertEquals(50, roomy.getHeight(), 0.01);
        assertEquals(Arrays.asList("Settings"), lines(roomy));
        // One line with room to spare, so the text is not shrunk.
        assertTrue(roomy.measure(0) < 1000);

        // Too wide for one line: shrinks to the width, text kept.
        TextLabel narrow = TextLabel.create("Settings", 0, 100, 50, 1);
        assertEquals(100, narrow.measure(0), 0.5);
        assertEquals(Arrays.asList("Settings"), lines(narrow));

        // Wrapped at spaces into at most maxLines, shrunk where more lines would be needed; nothing is lost.
        for (String text : new String[]{"Countries in region", "one two three four five six seven", "Countries"}) {
            for (int maxLines : new int[]{2, 3}) {
                TextLabel l = TextLabel.create(text, 0, 200, 120, maxLines);
                List<String> lines = lines(l);
                assertTrue(text + " in " + lines, lines.size() <= maxLines);
                assertEquals(text, String.join(" ", lines));
                assertTrue(l.getHeight() <= 120.01);
                for (int i = 0; i < lines.size(); i++) assertTrue(lines + " " + i, l.measure(i) <= 200.01);
            }
        }
        TextLabel two = TextLabel.create("Countries in region", 0, 300, 100, 2);
        // 100 px over 2 lines gives a line height of 50.
        assertEquals(Arrays.asList("Countries in", "region"), lines(two));
        assertEquals(50, two.getLineHeight(), 0.01);
    }

    @Test
    public void sizeInDpWrapCutAndAlphabet() {
        float px = AppUtils.dpToPx(3);
        TextLabel sized = new TextLabel("1/10", 0, 0, 0, 3);
        assertEquals(px, sized.getLineHeight(), 0.01);
        assertEquals(px, sized.measure(), 0.01);
        // Size 0 falls back to the font's own height.
        assertEquals(FontTable.get(0).height, new TextLabel("1/10", 0, 0, 0, 0).getLineHeight(), 0.01);

        // A character not in the alphabet is left out.
        assertEquals(Arrays.asList("1/10"), lines(new TextLabel("1\u20ac/10", 0, 0, 0, 3)));

        // '\n' starts a line; maxW wraps at the label's own size, maxLines cuts what is left.
        assertEquals(Arrays.asList("Your", "record"), lines(new TextLabel("Your\nrecord", 0, 0, 0, 3)));
        // One px wider than "one two", so "three" wraps to a new line and maxLines 2 drops "four
        // five".
        float w = new TextLabel("one two", 0, 0, 0, 3).measure(0) + 1;
        TextLabel cut = new TextLabel("one two three four five", 0, w, 2, 3);
        assertEquals(Arrays.asList("one two", "three"), lines(cut));
        // Doubling the size doubles the line height, but the lines stay as first wrapped.
        cut.setSize(cut.size * 2);
        assertEquals(2 * px, cut.getLineHeight(), 0.01);
        assertEquals(Arrays.asList("one two", "three"), lines(cut));
    }

    @Test
    public void decimalLabelKeepsItsFraction() {
        TextElement.DecimalLabel area = new TextElement.DecimalLabel(1000, 50, 0, -1, 800, 2, 1234.56);
        // The animated value must end exactly on 1234.56, not on a rounded whole number.
        area.update(1000);
        assertEquals(1234.56, area.lastValue, 1e-9);
    }

    /** The label's lines as the renderer stand-in records them when each is drawn. */
    static List<String> lines(TextLabel l) {
        // Discards records left by earlier draws.
        FrameLog.take();
        // One index past the line count is also drawn, so a stray extra line would show. Height
        // 100 with line height 50 draws indexes 0, 1 and 2.
        int n = Math.round(l.getHeight() / l.getLineHeight());
        for (int i = 0; i <= n; i++) l.draw(0, 0, i, 0);
        List<String> lines = new ArrayList<>();
        // The text is the sixth field; the limit of 6 keeps the spaces inside it.
        for (String s : FrameLog.take().split("\n")) if (!s.isEmpty()) lines.add(s.split(" ", 6)[5]);
        return lines;
    }
}
