/*
 * Numeric keypad dialog that collects a one- or two-digit age. layout builds the title, the
 * subtitle, a display box and twelve keys whose positions come from the static tables. Each key's
 * eventCode is its index, so onEvent maps presses to delete, digit or OK. The typed digits live in
 * age; shouldClose runs on every tick while the dialog is open, copies age into shownAge and
 * rebuilds the display label when the two differ. OK parses age, slides the dialog out and stores
 * the number on the callback, which is cast to MainMenuScreen. layout must run before onOpen,
 * onTick, onTouch or draw, because it creates the keys and labels.
 */
package app.ui.dialog;

import app.scene.MainMenuScreen;
import app.view.AppUtils;
import app.atlas.Sprite;
import app.log.AdLog;
import app.view.text.TextLabel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobi.teldebex.gamelib.GLView;

public class AgeDialog extends app.ui.dialog.Widget
{
	/**
	 * Set once in the constructor from the screen size, and decides which set of key tables layout
	 * and rowCount read.
	 */
	public final boolean portrait;
	public final Sprite backdrop;
	public final Button[] keys;

	public final AgeDialog.Callback callback;
	public final int buttonTexture;
	public final String iconName;
	public String age;
	public final int iconId;
	public TextLabel titleLabel, subtitleLabel, ageValueText;
	public String shownAge;
	public float displayY,line1Y, line2Y;
	public final int rowCount;
	public final int font;
	public final String titleKey;
	public final String subtitleKey;
	/**
	 * Indexed by key index, which is also the eventCode onEvent receives: 0 deletes, 1 to 9 are
	 * those digits, 10 is zero and 11 confirms.
	 */
	public final static String[] keyLabels = {"BACK", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "OK"};
	/**
	 * Each table has twelve entries in key order. Offsets are in key pitches (dy), rows count down
	 * from the first key row, and spans are widths in keys. The Wide set is used when portrait is
	 * true and the Tall set otherwise.
	 */
	public final static float[] keyOffsetXWide = {1f, 0f, 1f, 2f, 0f, 1f, 2f, 0f, 1f, 2f, 0f, 0f};
	public final static int[] keyRowsWide =      {3,  0,  0,  0,  1,  1,  1,  2,  2,  2,  3,  4};
	public final static int[] keySpanWide =      {2,  1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  3};
	public final static float[] keyOffsetXTall = {0f, -2f, -1f, 0f, 1f, -2f, -1f, 0f, 1f, -2f, -1f, -2f};
	public final static int[] keyRowsTall =      {2, 0,  0,  0,  0,  1,  1,  1,  1,  2,  2,  3};
	public final static int[] keySpanTall =      {2, 1,  1,  1,  1,  1,  1,  1,  1,  1,  1,  4};

   public AgeDialog(int viewId, Callback callback, int font, int buttonTexture, String iconName, int iconId, String titleKey, String subtitleKey) {
      super(viewId);
		// Only a height strictly greater than the width counts as portrait, so a square screen
		// uses the Tall tables.
		this.portrait = GLView.screenHeight > GLView.screenWidth;
		this.backdrop = Sprite.create();
		this.keys = new Button[12];

		this.callback = callback;
		this.buttonTexture = buttonTexture;
		this.iconName = iconName;
		this.iconId = iconId;
		this.titleKey = titleKey;
		this.subtitleKey = subtitleKey;
		this.font = font;
		List<Integer> rows = new ArrayList<>();
		if (portrait)
		{
			for (int row: keyRowsWide)
				rows.add(row);
		}
		else
		{
			for (int row: keyRowsTall)
				rows.add(row);
		}
		// Highest row index plus one: the tables used in portrait give 5 rows and the others give
		// 4. layout adds dy to its returned height for each row.
		rowCount = Collections.max(rows) + 1;
   }

   @Override // app.ui.dialog.Widget
   public void onEnter() {}
   @Override // app.ui.dialog.Widget
   public void onOpen() {
		// keys is filled in layout, so this needs layout to have run first; DialogManager.update
		// calls layout before it calls onOpen.
		for (int i = 0; i < keys.length; ++i)
			keys[i].beginPress();
   }
   @Override // app.ui.dialog.Widget
   public void onClose() {
		for (int i = 0; i < keys.length; ++i)
			keys[i].beginRelease();
	}
   @Override // app.ui.dialog.Widget
   public void onExit() {
	}

	@Override
	public void onPause()
	{
	}

   @Override // app.ui.dialog.Widget
   public void onTick(int now) {
		for (int i = 0; i < keys.length; ++i)
			keys[i].update(now);
	}

   @Override // app.ui.dialog.Widget
   public boolean onTouch(int event, float x, float y) {
		// Makes touch coordinates relative to the dialog's top edge and the horizontal screen
		// center, the same origin the keys are placed and rendered against.
		y -= this.bounds.top;
		x -= GLView.screenWidth / 2;
		for (Button key : keys)
		{
			if (key.onTouch(event, x, y)) return true;
		}
		// Returns true even when no key took the touch, so a touch on the dialog is never passed
		// on.
		return true;
	}

	@Override
	public void onEvent(TouchControl source, int event)
	{
		MainMenuScreen activityView;
		AdLog.log("DlgAge", "Tap Btn Id = " + event);
		switch (event)
		{
			case 0:
			   // Drops the last digit; an empty age stays empty.
			   if (!age.isEmpty()) age = age.substring(0, age.length() - 1);
				AdLog.log("DlgAge", "Delete: Age = " + age);
				break;

			case 10:
			   // The key labelled 0 has index 10, so its code becomes the digit 0 before falling
			   // through to the digit branch.
			   event = 0;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				// Appends only while fewer than two digits are held, and never as a leading zero.
				// From empty, pressing 0 is ignored; pressing 4 then 2 gives "42"; a third digit
				// is dropped.
				if (age.length() < 2 && (!age.isEmpty() || (event != 0 && age.isEmpty()))) age += event;
				AdLog.log("DlgAge", "Number: Age = " + age);
				break;

			case 11:
				if (!age.isEmpty())
				{
					// age holds one or two digits, has no sign and cannot start with 0, so the
					// parsed value is 1 to 99.
					int ageNum = Integer.parseInt(age);
					AdLog.d("DlgAge", "Age = " + ageNum);
					// slideOut only acts while the dialog is fully open, but the age is stored on
					// the callback either way.
					slideOut();
					activityView = (MainMenuScreen)callback;
					activityView.userAge = ageNum;
				}
				else
				   AdLog.log("DlgAge", "No age");
				break;
		}
	}

	@Override // app.ui.dialog.Widget
	public void draw(float delta)
	{
		// Everything is centered on the screen's horizontal middle and shifted down by delta.
		float centerX = GLView.screenWidth / 2;

		GLView.MyStringDrawLinesAll(titleLabel.handle, centerX, line1Y + delta, 17);
		GLView.MyStringDrawLinesAll(subtitleLabel.handle, centerX, line2Y + delta, 17);

		GLView.Sprite2DDraw(backdrop.handle, centerX, displayY + delta);
		GLView.MyStringDrawLinesAll(ageValueText.handle, centerX, displayY + delta, 3);

		for (int i = 0; i < keys.length; ++i)
			keys[i].render(centerX, delta);
	}

   @Override // app.ui.dialog.Widget
   public boolean shouldClose(int elapsed) {
		// Used as a per-tick hook: the display label is rebuilt only when the typed age has
		// changed. It always returns false, so the manager never closes this dialog through
		// shouldClose; closing comes from OK.
		if (!shownAge.equals(age)) {
			shownAge = age;
			refreshAgeText();
		}
		return false;
	}

	@Override
	public float layout(float top, float innerWidth, float padding, float margin)
	{
		float leftWidth = 0f, rightWidth = 0f, keyWidth, keyHeight, y, x, dy, fontHeight;
		float boxWidth;

		// The backdrop's top and height are the space reserved above and below the panel; without
		// a backdrop, the static ratios of screen height are used instead.
		if (background != null)
		{
			leftWidth = background.getTop();
			rightWidth = background.getHeight();
		}
		else
		{
			leftWidth = topRatio * GLView.screenHeight;
			rightWidth = bottomRatio * GLView.screenHeight;
		}
		// Splits 95% of the screen height, less both insets, into 9 rows in portrait or 8
		// otherwise, then subtracts one margin. A 1000 px screen with insets of 5 and a margin of
		// 5 gives 940 / 9 - 5 ≈ 99.4 in portrait.
		keyHeight = (GLView.screenHeight * 0.95f - leftWidth - rightWidth) / (portrait ? 9 : 8) - margin;
		y = 0f;

		// The title may take two key heights and two lines, the subtitle one of each; y grows by
		// each label's height plus margin.
		titleLabel = TextLabel.create(titleKey, font, innerWidth, keyHeight * 2f, 2);
		line1Y = y;
		y += titleLabel.getHeight() + margin * 2f;

		subtitleLabel = TextLabel.create(subtitleKey, font, innerWidth, keyHeight, 1);
		GLView.MyStringSetColor(subtitleLabel.handle, 0xFFFFFF00);
		line2Y = y;
		y += subtitleLabel.getHeight() + margin;

		// Keys are square and capped so that three fit across the inner width.
		keyHeight = Math.min(innerWidth / 3f, keyHeight);
		keyWidth = keyHeight;
		dy = keyHeight + margin;
		fontHeight = AppUtils.pxToDp(0.025f * keyHeight);

		boxWidth = keyWidth * 3f + padding * 2f;
		// The age display box is 1.2 times a three-key span wide and 1.2 times a key high, and its
		// center sits half a key below the labels.
		backdrop.slice(buttonTexture, (int)(boxWidth * 1.2f), (int)(keyHeight * 1.2f));
		backdrop.setColor(0xFF102020);
		displayY = keyHeight / 2f + y;
		y += dy;

		// Each layout clears both the typed age and the shown text, so shouldClose sees no change
		// until a key is pressed.
		age = "";
		shownAge = age;
		refreshAgeText();

		for (int i = 0, span, row; i < keys.length; ++i)
		{
			span = (portrait ? keySpanWide[i] : keySpanTall[i]);
			// A key spanning n columns covers n key widths plus the n - 1 gaps between them; span
			// 3 gives 3 * keyWidth + 2 * padding.
			boxWidth = (keyWidth + padding) * span - padding;
			if (i == 0)
			{
				// Key 0 shows the icon instead of a text label.
				keys[i] = Button.createText(this, boxWidth, keyHeight, 10f * fontHeight)
						.setCenteredText(iconName, iconId, 0xF0F0F0);
			}
			else
			{
				keys[i] = Button.createPlate(this, boxWidth, keyHeight, fontHeight);
				keys[i].setLabelFull(keyLabels[i], font, 0f, 1, -1, -8355712, -1);
			}
			keys[i].initSpriteDefault(buttonTexture, 0x408080, 0x204040);
			// x is measured from the screen center that render and onTouch use, so the negative
			// offsets in the Tall table place keys left of center.
			x = margin / 2f + (portrait ? keyOffsetXWide[i] : keyOffsetXTall[i]) * dy;
			row = (portrait ? keyRowsWide[i] : keyRowsTall[i]);
			keys[i].position.set(x, dy * row + y);
			// The index becomes the code passed to onEvent.
			keys[i].eventCode = i;
		}

		// The returned height covers the labels, the display row and every key row.
		y += dy * rowCount;
		return y;
	}

	public final boolean refreshAgeText()
	{
		// The label is sized to fit the display backdrop.
		float x = backdrop.getWidth();
		float y = backdrop.getHeight();
		String labelText;
		// Pads to two characters: one digit shows as an underscore followed by that digit, and an
		// empty age shows two underscores.
		if (shownAge.length() == 1) labelText = "_" + shownAge;
		else if (shownAge.length() == 2) labelText = shownAge;
		else labelText = "__";
		ageValueText = TextLabel.create(labelText, font, x, y, 1);
		GLView.MyStringSetColor(ageValueText.handle, 0xFFFFFFFF);
		return true;
	}

	/**
	 * Has no methods; onEvent casts the instance to MainMenuScreen to store the age.
	 */
	public interface Callback {
	}
}
