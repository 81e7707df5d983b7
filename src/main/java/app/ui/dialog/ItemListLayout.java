/*
 * Builds a dialog body as a vertical stack of items (text blocks, scaled images, divider lines and
 * button rows) with up to two buttons made from labels at the bottom. The builder methods fill
 * `items` and set the left and right labels, and `layout` then checks the setup, creates the
 * bottom buttons, measures each item from top to bottom and returns the total height. After
 * layout, `onTick` advances the animations, `draw` renders items and buttons, and `onTouch` sends
 * touches to items first and then to the buttons. Each button press is reported to
 * `manager.handleButton`, and the dialog slides out when that call returns true. In locked mode no
 * bottom buttons are built or drawn, and any touch or enter key reports code 1.
 */
package app.ui.dialog;

import app.ads.PlaceException;
import app.atlas.GLCapability;
import app.atlas.Line2D;
import app.atlas.Sprite;
import app.atlas.TextureAtlasManager;
import app.view.AppUtils;
import app.view.anim.TweenSet;
import app.view.text.TextLabel;

import java.util.ArrayList;
import java.util.Iterator;

import mobi.teldebex.gamelib.GLView;

public final class ItemListLayout extends Widget {
    /**
     * Color given to each new Label; `build` passes it to `setCenteredText` as the sub-text color.
     */
    private static final int COLOR_DEFAULT = -1;
    public final ArrayList<Item> items;
    public boolean itemsBuilt;
    /**
     * Set by `addImage`, `setLeftLabel` and `setRightLabel`; an unlocked layout refuses to run
     * without it, so text items alone are not enough.
     */
    public boolean content;
    /**
     * Incremented once by each call to `addImage`, `setLeftLabel` or `setRightLabel`, including
     * calls that replace an earlier label.
     */
    public int lines;
    /**
     * False until the first tick after `onOpen`; that tick starts the button press animations, and
     * `shouldClose` ignores scrolling until then.
     */
    public boolean started;
    /**
     * Reset to 0 in `onOpen` and summed in `shouldClose`. For example, deltas of -5 and then +5
     * give -5 (stay open) and then 0 (report code 1 and close).
     */
    public int scrollOffset;
    public Label leftLabel;
    public Label rightLabel;
    /**
     * Built in `layout` from `leftLabel`, and only when not locked; `rightWidget` is only built
     * when `leftLabel` is set too, so a right button never exists alone.
     */
    public Button leftWidget;
    public Button rightWidget;
    public boolean locked = false;
    /**
     * Chooses the code reported by the enter key in the unlocked case: 0 when true, 2 when false.
     */
    public boolean compact = false;
    /**
     * Height of the bottom button row as a fraction of screen height; for example, 0.08 of 1920 px
     * gives 153.6.
     */
    public static float labelRatio = 0.08f;

    public ItemListLayout(int i) {
        super(i);
        this.started = false;
        this.items = new ArrayList<>();
        this.itemsBuilt = false;
        this.content = false;
        this.lines = 0;
    }

    /**
     * Five percent of the given pixel size, converted with `pxToDp`; for example, a 100 px row
     * gets `pxToDp(5)`. It serves as the inner margin for every button built here.
     */
    public static float scaledMargin(float f) {
        return AppUtils.pxToDp(0.05f * f);
    }

    /**
     * The left button reports 1 and the right button reports 2. Any other button reports its own
     * `eventCode`, which for item rows is the index given to `addImage`.
     */
    @Override
    public void onEvent(TouchControl touchControl, int i) {
        if (touchControl instanceof Button) {
            Button button = (Button) touchControl;
            boolean close;
            if (button == this.leftWidget)
                close = this.manager.handleButton(this, 1);
            else if (button == this.rightWidget)
                close = this.manager.handleButton(this, 2);
            else
                close = this.manager.handleButton(this, button.eventCode);
            if (close)
                slideOut();
        }
    }

    /**
     * Locked mode always reports 1 and closes. Otherwise the enter key acts only when `state` is
     * 2, reporting 0 or 2 depending on `compact`, and in every other state it does nothing.
     */
    @Override
    public void onEnter() {
        if (this.locked) {
            this.manager.handleButton(this, 1);
            slideOut();
        } else if (this.state == 2) {
            this.manager.handleButton(this, this.compact ? 0 : 2);
            slideOut();
        }
    }

    /**
     * Lets each item free its resources; among the item types here, only an `ImageItem` built with
     * `wrap` set frees anything (its atlas).
     */
    @Override
    public void onExit() {
        for (int i = 0; i < this.items.size(); i++)
            this.items.get(i).release();
    }

    @Override
    public boolean onTouch(int i, float x, float y) {
        float tx;
        float ty;
        // Locked mode ignores where the touch landed and reports code 1, but does not slide out
        // here.
        if (this.locked) {
            this.manager.handleButton(this, 1);
            return true;
        } else {
            // Makes y relative to the dialog top, matching the offsets that `measure` stored.
            // Items keep the screen x, because rows are positioned in screen coordinates, while
            // the buttons get x relative to `bounds.left`.
            ty = y - this.bounds.top;
            for (int j = 0; j < this.items.size(); j++) {
                if (this.items.get(j).onTouch(i, x, ty))
                    return true;
            }

            tx = x - this.bounds.left;
            if (this.leftWidget != null && this.leftWidget.onTouch(i, tx, ty))
                return true;
            else if (this.rightWidget != null && this.rightWidget.onTouch(i, tx, ty))
                return true;
            // Every path returns true, so a touch counts as consumed whether or not anything was
            // hit.
            return true;
        }
    }

    @Override
    public void onPause() {
        if (this.itemsBuilt)
            throw null;
    }

    @Override
    public void draw(float y) {
        // Items are drawn around the horizontal centre, and buttons from the left edge; their own
        // positions come from `layout`.
        float x = this.bounds.left;
        float xc = this.bounds.centerX();
        for (int i = 0; i < this.items.size(); i++)
            this.items.get(i).draw(xc, y);
        if (!this.locked && this.leftWidget != null) {
            this.leftWidget.render(x, y);
            if (this.rightWidget != null)
                this.rightWidget.render(x, y);
        }
    }

    @Override
    public void onOpen() {
        this.scrollOffset = 0;
        this.started = false;
    }

    /**
     * Starts the release animations of the same buttons that `draw` shows.
     */
    @Override
    public void onClose() {
        if (!this.locked && this.leftWidget != null) {
            this.leftWidget.beginRelease();
            if (this.rightWidget != null)
                this.rightWidget.beginRelease();
        }
    }

    @Override
    public void onTick(int i) {
        // Items advance first so their row buttons animate on every tick, even before the bottom
        // buttons start.
        for (int j = 0; j < this.items.size(); j++)
            this.items.get(j).onScroll(i);

        // `beginPress` runs on the first tick, before the `update` below, so that `update` already
        // advances the newly started animation.
        if (!this.started) {
            this.started = true;
            if (!this.locked && this.leftWidget != null) {
                this.leftWidget.beginPress();
                if (this.rightWidget != null)
                    this.rightWidget.beginPress();
            }
        }
        if (!this.locked && this.leftWidget != null) {
            this.leftWidget.update(i);
            if (this.rightWidget != null)
                this.rightWidget.update(i);
        }
        if (this.itemsBuilt)
            throw null;
    }

    @Override
    public boolean shouldClose(int i) {
        // Scroll deltas only count in locked mode after the first tick; an unlocked dialog never
        // closes this way.
        if (this.locked && this.started) {
            this.scrollOffset += i;
            if (this.scrollOffset >= 0) {
                this.manager.handleButton(this, 1);
                return true;
            }
        }
        return false;
    }

    @Override
    public float layout(float width, float innerWidth, float padding, float itemSpacing) {
        // Validation: a locked dialog may not have labels, an unlocked one needs content, and both
        // need at least one item. Each case throws a `PlaceException` with its own code.
        if (this.locked) {
            if (this.leftLabel != null) {
                throw new PlaceException(15, 3);
            }
            if (this.rightLabel != null) {
                throw new PlaceException(15, 4);
            }
        } else if (!this.content) {
            throw new PlaceException(15, 5);
        }
        if (this.items.isEmpty()) {
            throw new PlaceException(15, 6);
        } else {
            float labelColWidth;
            float labelBlockHeight;
            if (!this.locked && this.leftLabel != null) {
                // The bottom button block reserves one spacing plus a row whose height is tied to
                // screen height.
                float labelRowHeight = labelRatio * GLView.screenHeight;
                // Two buttons split the inner width minus one padding gap; for example, an inner
                // width of 600 with padding 20 gives columns of 290 each.
                if (this.rightLabel != null)
                    labelColWidth = (innerWidth - padding) / 2.0f;
                else
                    labelColWidth = innerWidth;
                labelBlockHeight = itemSpacing + labelRowHeight;
                // A pair of buttons uses the style's pressed and highlight color pairs, while a
                // single button uses the disabled text and fill colors.
                if (this.leftLabel != null && this.rightLabel != null) {
                    this.leftLabel.style = this.style;
                    this.leftWidget = Label.build(this.leftLabel, this, labelColWidth, labelRowHeight, super.style.pressedFill, this.style.pressedBorder);
                    this.rightLabel.style = this.style;
                    this.rightWidget = Label.build(this.rightLabel, this, labelColWidth, labelRowHeight, super.style.highlightFill, this.style.highlightBorder);
                } else {
                    if (this.leftLabel != null) {
                        this.leftLabel.style = this.style;
                        this.leftWidget = Label.build(this.leftLabel, this, labelColWidth, labelRowHeight, this.style.disabledText, this.style.disabledFill);
                    }
                    if (this.rightLabel != null) {
                        this.rightLabel.style = this.style;
                        this.rightWidget = Label.build(this.rightLabel, this, labelColWidth, labelRowHeight, this.style.disabledText, this.style.disabledFill);
                    }
                }
            } else {
                // Locked, or no left label: no button block is reserved and no buttons are built.
                labelColWidth = 0.0f;
                labelBlockHeight = 0.0f;
            }
            // Collects every labelled row with its label text, and tracks the smallest row width
            // and height so one shared font size can be fitted later.
            ArrayList matched = new ArrayList();
            ArrayList labelTexts = new ArrayList();
            float minItemWidth = Float.MAX_VALUE;
            float minItemHeight = Float.MAX_VALUE;
            int startB = 0;
            for (int k = 0; k < this.items.size(); k++) {
                Item item = this.items.get(k);
                if (item instanceof LabeledItem) {
                    LabeledItem labeledItem = (LabeledItem)item;
                    if (labeledItem.labelText != null) {
                        matched.add(labeledItem);
                        labelTexts.add(labeledItem.labelText);
                        if (minItemWidth > labeledItem.width)
                            minItemWidth = labeledItem.width;
                        if (minItemHeight > labeledItem.height)
                            minItemHeight = labeledItem.height;
                        // Inside this branch `labelText` is non-null, so this evaluates to 2 if
                        // any collected row also has value text, and to 0 otherwise; 1 never
                        // occurs.
                        startB = Math.max(startB, (labeledItem.valueText != null) ?
                                (labeledItem.labelText == null ? 1 : 2) : 0);
                    }
                }
            }
            // All labelled rows share one font size, fitted on a button of the smallest row size
            if (!matched.isEmpty()) {
                String[] texts = (String[]) labelTexts.toArray(new String[labelTexts.size()]);
                Button btn = null;
                // Builds a test button of the same kind the rows will use (a plate when label
                // only, a toggle when label plus value). `fitFontSize` is then run over all the
                // label texts.
                switch (startB) {
                    case 0:
                        btn = Button.createPlate(this, minItemWidth, minItemHeight,
                                scaledMargin(minItemHeight));
                        break;
                    case 2:
                        btn = Button.createToggle(this, minItemWidth, minItemHeight,
                                scaledMargin(minItemHeight), false);
                }
                if (btn != null) {
                    float expectedB = Button.fitFontSize(btn, texts, super.style.defaultFontSize, 0);
                    Iterator itor = matched.iterator();
                    while (itor.hasNext()) {
                        LabeledItem item = (LabeledItem)itor.next();
                        // `measure` later passes `valueScale` to `setLabel`, so every labelled row
                        // renders at the fitted size; rows left at -1 keep the default behaviour.
                        item.valueScale = expectedB;
                    }
                }
            }
            float accum = 0.0f;
            for (int i = 0; i < this.items.size(); i++) {
                Item item = this.items.get(i);
                accum += item.measure(accum + itemSpacing, innerWidth) + itemSpacing;
            }
            accum += itemSpacing;
            float height;
            // Unlocked: buttons sit one spacing below the items. In the example above they are at
            // y 120, and the height is the button block plus 120.
            if (!this.locked) {
                height = labelBlockHeight + accum + itemSpacing;
                accum = itemSpacing + accum;
                if (this.leftWidget != null)
                    if (this.rightWidget != null) {
                        // With two buttons, the right one takes the first column and the left one
                        // the second column after a padding gap. The event codes 1 and 2 match
                        // what `onEvent` reports.
                        this.rightWidget.position.set(padding, accum);
                        this.rightWidget.eventCode = 2;
                        this.leftWidget.position.set(padding + labelColWidth + padding, accum);
                        this.leftWidget.eventCode = 1;
                    } else {
                        this.leftWidget.position.set(padding, accum);
                        this.leftWidget.eventCode = 1;
                    }
            } else {
                // In locked mode `labelBlockHeight` is 0, so the height is just the item stack.
                height = labelBlockHeight + accum;
            }

            if (this.itemsBuilt)
                throw null;
            else
                return height;
        }
    }

    /**
     * Describes a bottom button: main text, sub-text and its color, the style to draw with, and
     * whether the style's sprite is used.
     */
    public static class Label {
        public String text;
        public String subText;
        public int color;
        public Style style;
        public boolean visible;
        public Label() {
            this.text = null;
            this.subText = null;
            this.color = COLOR_DEFAULT;
            this.visible = true;
        }

        /**
         * Picks the button kind from which texts are present: sub-text only gives a text button,
         * both give a toggle, and main text only gives a plate. It then sets the background and
         * text to match.
         */
        public static Button build(final Label label, final TouchControl.Listener listener, final float width, final float height, final int color, final int subColor) {
            Button button = null;
            // 0: text only, 1: sub text only, 2: text and sub text
            int type;
            if (label.subText != null) {
                if (label.text == null) {
                    type = 1;
                }
                else {
                    type = 2;
                }
            }
            else {
                type = 0;
            }
            final float margin = ItemListLayout.scaledMargin(height);
            switch (type) {
                default: {
                    break;
                }
                case 1: {
                    button = Button.createText(listener, width, height, margin);
                    break;
                }
                case 2: {
                    button = Button.createToggle(listener, width, height, margin, false);
                    break;
                }
                case 0: {
                    button = Button.createPlate(listener, width, height, margin);
                    break;
                }
            }
            // The style's sprite is used unless the style has none (-1) or the label is hidden; in
            // either of those cases the button is drawn flat in the given colors.
            final int defaultSprite = label.style.buttonTexture;
            if (defaultSprite != -1 && label.visible) {
                button.initSpriteDefault(defaultSprite, color, subColor);
            }
            else {
                button.initColored(color, subColor, 0, 0);
            }
            switch (type) {
                default: {
                    break;
                }
                case 1: {
                    button.setCenteredText(label.subText, label.color, -1);
                    break;
                }
                case 2: {
                    button.setLabel(label.text, label.style.defaultFontSize, -1.0f, 1, -16777216, -8355712);
                    button.setCenteredText(label.subText, label.color, -1);
                    break;
                }
                case 0: {
                    button.setLabel(label.text, label.style.defaultFontSize, -1.0f, 1, -16777216, -8355712);
                    break;
                }
            }
            return button;
        }
    }

    /**
     * A centred image loaded from a texture atlas and scaled to fit a box sized as fractions of
     * the screen.
     */
    public static class ImageItem implements Item {
        public final String name;
        public final int color;
        public final int flags;
        public final float maxWidth;
        public final float maxHeight;
        public final boolean wrap;
        public int textureId;
        public float offsetY;
        public Sprite sprite;

        /**
         * `maxWidth` and `maxHeight` are given as screen fractions and stored in pixels.
         */
        public ImageItem(String textureName, int textureFlags, int spriteColor, float maxWidth, float maxHeight, boolean wrap) {
            this.textureId = -1;
            this.name = textureName;
            this.flags = textureFlags;
            this.color = spriteColor;
            this.maxWidth = maxWidth * GLView.screenWidth;
            this.maxHeight = maxHeight * GLView.screenHeight;
            this.wrap = wrap;
        }

        @Override
        public boolean onTouch(int action, float x, float y) {
            return false;
        }

        @Override
        public void draw(float x, float y) {
            // Uses the sprite and offset created by `measure`, so `measure` must run first.
            GLView.Sprite2DDraw(sprite.handle, x, y + offsetY);
        }

        @Override
        public float measure(float offsetY, float width) {
            this.offsetY = offsetY;
            // Each call loads the atlas again and builds a new sprite, so repeated layouts repeat
            // the load.
            this.textureId = TextureAtlasManager.loadAtlasFile(this.name);
            Sprite created = new Sprite(0.5f, 0.0f);
            created.setTexture(textureId, flags);
            this.sprite = created;
            created.setColor(color);
            // Uniform scale that fits both limits while keeping the aspect ratio. For example, a
            // 1000×200 sprite in a 500×300 box gets min(0.5, 1.5) = 0.5, and the returned height
            // is 100.
            float scale = Math.min(this.maxWidth / this.sprite.getWidth(), this.maxHeight / this.sprite.getHeight());
            this.sprite.setScale(scale);
            return this.sprite.getScaledHeight();
        }

        @Override
        public void release() {
            // The atlas is freed only for images built with `wrap` set; the id goes back to -1,
            // its value before loading.
            if (this.wrap) {
                TextureAtlasManager.freeAtlas(this.textureId);
                this.textureId = -1;
            }
        }

        @Override
        public void onScroll(int i) {
        }
    }

    /**
     * A block of text laid out to the width it is measured with, in the owner's style font.
     */
    public static class TextItem implements Item {
        public final String text;
        public final float maxWidth;
        public final int textColor;
        public final Widget layout;
        public final int fontSize;
        public float offsetY;
        public TextLabel textBlock;

        public TextItem(Widget layout, String t, float maxWidth, int color) {
            this.layout = layout;
            this.text = t;
            // The width argument is a percentage of GLView.screenWidth, converted with pxToDp.
            this.maxWidth = AppUtils.pxToDp(GLView.screenWidth * maxWidth / 100.0f);
            this.textColor = color;
            // Always -1 here, so `measure` always takes the owner's default font size.
            this.fontSize = -1;
        }

        @Override
        public boolean onTouch(int action, float x, float y) {
            return false;
        }

        @Override
        public void draw(float x, float y) {
            GLView.MyStringDrawLinesAll(textBlock.handle, x, y + this.offsetY, 1);
        }

        @Override
        public float measure(float offsetY, float width) {
            this.offsetY = offsetY;
            int font = this.fontSize == -1 ? this.layout.style.defaultFontSize : this.fontSize;
            // With `maxWidth` equal to -1 the text is laid out with the screen height as its
            // limit; otherwise `maxWidth` is passed on. The width is truncated to an int in both
            // cases.
            if (this.maxWidth == -1.0f) {
                this.textBlock = TextLabel.create(this.text, font, (int)width, GLView.screenHeight, 1);
            } else {
                this.textBlock = new TextLabel(this.text, font, (int)width, 0, this.maxWidth);
            }
            GLView.MyStringSetColor(textBlock.handle, this.textColor);
            return this.textBlock.getHeight();
        }

        @Override
        public void release() {
        }

        @Override
        public void onScroll(int i) {
        }
    }

    /**
     * A horizontal divider line spanning the measured width, drawn in its own GL mode.
     */
    public static class LineItem implements Item {
        public final int color;
        public final int programMode;
        /**
         * Shared by all instances and overwritten by each constructor with 0.5% of screen width;
         * for example, 1080 px gives 5.4, so the line is 10.8 thick.
         */
        public static float lineHalfWidth;
        public float offsetY;
        public Line2D line;

        public LineItem(int programMode, int color) {
            lineHalfWidth = 0.01f * GLView.screenWidth / 2.0f;
            this.programMode = programMode;
            this.color = color;
        }

        @Override
        public boolean onTouch(int action, float x, float y) {
            return false;
        }

        @Override
        public void draw(float x, float y) {
            // Switches to this line's mode for the draw, then restores `previousMode` so later
            // drawing is unaffected.
            GLCapability.enable(this.programMode);
            // Shifting by half the thickness places the stroke centre so that the line fills the
            // space from its offset down to offset plus thickness.
            GLView.Line2DDraw(line.handle, x, y + this.offsetY + lineHalfWidth);
            GLCapability.enable(GLCapability.previousMode);
        }

        @Override
        public float measure(float offsetY, float width) {
            this.offsetY = offsetY;
            Line2D created = new Line2D(0.5f);
            created.setLine(0.0f, 0.0f, width, 0.0f);
            GLView.Line2DSetColorOne(created.handle, this.color);
            GLView.Line2DSetLineWidth(created.handle, lineHalfWidth * 2.0f);
            this.line = created;
            // The reported height equals the stroke thickness, so the line takes exactly its own
            // width in the stack.
            return lineHalfWidth * 2.0f;
        }

        @Override
        public void release() {
        }

        @Override
        public void onScroll(int i) {
        }
    }

    /**
     * A button row created at layout time; its index becomes the code reported when it is pressed.
     */
    public static class LabeledItem implements Item {
        public final Widget owner;
        public final int index;
        public int align;
        public int valueFlags;
        public int valueColor;
        public int valueSize;
        public String valueText;
        public int valueOffset;
        public String labelText;
        public int labelColor;
        public int labelOffset;
        public float valueScale;
        public int selected;
        public final float width;
        public boolean wrapText;
        public boolean centered;
        public final float height;
        public boolean bold;
        public float padding;
        public int lines;
        public Button row;

        /**
         * Width and height are screen fractions stored in pixels. `valueScale` starts at -1 until
         * `layout` fits a shared font size.
         */
        public LabeledItem(Widget owner, int i, float w, float h) {
            this.valueScale = -1.0f;
            this.wrapText = true;
            this.centered = true;
            this.bold = true;
            this.lines = 1;
            this.owner = owner;
            this.index = i;
            this.width = w * GLView.screenWidth;
            this.height = h * GLView.screenHeight;
            this.padding = 0;
            this.align = 0;
            this.selected = -1;
        }

        @Override
        public boolean onTouch(int action, float x, float y) {
            // Gets a y already made relative to the dialog top by `ItemListLayout.onTouch`.
            return this.row.onTouch(action, x, y);
        }

        @Override
        public void draw(float x, float y) {
            // Passes 0 rather than the given centre x; `measure` has already put the row's
            // position at the screen-centred x.
            this.row.render(0.0f, y);
        }

        @Override
        public void onScroll(int i) {
            this.row.update(i);
        }

        @Override
        public float measure(float y, float maxWidth) {
            int buttonType;
            if (this.valueText != null) {
                if (this.labelText == null) {
                    buttonType = 1;
                } else {
                    buttonType = 2;
                }
            } else {
                buttonType = 0;
            }
            // A padding of 0 means unset and is replaced by the standard five-percent margin of
            // the row height.
            if (this.padding == 0.0f) {
                this.padding = ItemListLayout.scaledMargin(height);
            }
            // Same three-way choice as `Label.build`, but keyed on `valueText` and `labelText`:
            // value only gives a text button, both give a toggle, and label only gives a plate.
            switch (buttonType) {
                case 0: {
                    row = Button.createPlate(owner, width, height, padding);
                    break;
                }
                case 1: {
                    row = Button.createText(owner, width, height, padding);
                    break;
                }
                case 2: {
                    row = Button.createToggle(owner, width, height, padding, bold);
                    break;
                }
            }
            int defaultSprite = owner.style.buttonTexture;
            if (defaultSprite == -1) {
                // `align` and `valueFlags` are passed as the two color arguments. With a sprite,
                // an `align` of 0 selects fixed colors instead.
                this.row.initColored(align, valueFlags, 0, 0);
            } else {
                if (align == 0) {
                    row.initSprite(defaultSprite, 16777215, 13421772, 0xff, 0x80);
                } else {
                    row.initSpriteDefault(defaultSprite, align, valueFlags);
                }
            }
            switch (buttonType) {
                case 0: {
                    row.setLabel(labelText, owner.style.defaultFontSize, valueScale, lines, labelColor, labelOffset);
                    break;
                }
                case 1: {
                    row.setCenteredText(valueText, valueColor, valueOffset);
                    break;
                }
                case 2: {
                    row.setLabel(labelText, owner.style.defaultFontSize, valueScale, lines, labelColor, labelOffset);
                    row.setCenteredText(valueText, valueColor, valueOffset);
                    break;
                }
            }
            // A `selected` of -1 means no pressed sprite; any other value also turns on the
            // alternate sprite according to `wrapText`.
            if (selected != -1) {
                row.setPressedSprite(selected, valueSize);
                row.setAltSprite(wrapText);
            }
            // Fresh press and release tweens with their first value set to 1 and rewound, so each
            // layout starts the row's animations from the same state.
            row.pressTween = new TweenSet();
            row.pressTween.values[0] = 1.0f;
            row.pressTween.rewindAll();
            row.releaseTween = new TweenSet();
            row.releaseTween.values[0] = 1.0f;
            row.releaseTween.rewindAll();
            row.setEnabled(centered);
            // Lets `onEvent` report this row's index to the manager.
            row.eventCode = index;
            row.beginPress();
            // Centres the row on the screen horizontally; for example, a 540 px row on a 1080 px
            // screen gets x 270.
            row.position.set((GLView.screenWidth - width) / 2.0f, y);
            return this.height;
        }

        @Override
        public void release() {
        }
    }

    /**
     * `measure` runs during layout with the row's top offset and the available width; it builds
     * the drawable and returns its height. `draw` and `onTouch` rely on what `measure` built,
     * `onScroll` runs every tick, and `release` runs on exit.
     */
    public interface Item {
        boolean onTouch(int action, float x, float y);
        void draw(float x, float y);
        float measure(float y, float width);
        void release();
        void onScroll(int i);
    }

    /**
     * `width` is a percentage of screen width; this does not set `content`, so text alone cannot
     * satisfy an unlocked layout.
     */
    public ItemListLayout addText(String text, float width, int fontColor) {
        this.items.add(new TextItem(this, text, width, fontColor));
        return this;
    }

    /**
     * Adds a button row whose id becomes its event code. Its width and height are screen
     * fractions, and `align` and `flags2` become the row colors.
     */
    public ItemListLayout addImage(int id, int align, int flags2, float width, float height) {
        LabeledItem item = new LabeledItem(this, id, width, height);
        item.align = align;
        item.valueFlags = flags2;
        this.items.add(item);
        this.content = true;
        this.lines++;
        return this;
    }

    /**
     * Returns the first row with the given id, or null if none matches; with duplicate ids the
     * later rows are never found.
     */
    public LabeledItem findImage(int i) {
        for (int j = 0; j < this.items.size(); j++) {
            Item item = this.items.get(j);
            if (item instanceof LabeledItem) {
                LabeledItem labeledItem = (LabeledItem)item;
                if (labeledItem.index == i)
                    return labeledItem;
            }
        }

        return null;
    }

    /**
     * Replaces any earlier right label. Its button is only built if a left label is set too, and
     * it reports code 2.
     */
    public ItemListLayout setRightLabel(String text) {
        Label label = new Label();
        label.text = text;
        label.subText = null;
        label.color = COLOR_DEFAULT;
        this.rightLabel = label;
        this.content = true;
        this.lines++;
        return this;
    }

    /**
     * Replaces any earlier left label; the bottom buttons are built only when this is set and the
     * dialog is not locked.
     */
    public ItemListLayout setLeftLabel(String text) {
        Label label = new Label();
        label.text = text;
        label.subText = null;
        label.color = COLOR_DEFAULT;
        this.leftLabel = label;
        this.content = true;
        this.lines++;
        return this;
    }
}
