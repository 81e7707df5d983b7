/*
 * Wraps a StringBuilder so appends chain from a start text; each append returns the same builder
 * and toString gives the text so far.
 */
package lib.base.util.text;

/**
 * A chained StringBuilder: TextBuilder.of("a").append(1).append("b").toString() gives "a1b".
 */
public class TextBuilder {
    private final StringBuilder text;

    private TextBuilder(String start) {
        // A null start throws, as the StringBuilder(String) constructor does.
        text = new StringBuilder(start);
    }

    public static TextBuilder of(String start) {
        return new TextBuilder(start);
    }

    public TextBuilder append(int value) {
        text.append(value);
        return this;
    }

    public TextBuilder append(String value) {
        text.append(value);
        return this;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
