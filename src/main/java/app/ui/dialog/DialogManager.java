/*
 * Queue of dialog widgets in which only the first one is live. add appends a widget unless its
 * viewId is already queued, filling in the shared backdrop and style. update, called with the
 * current time, lays out a new head widget and drives it through opening, open and closing using
 * its tween and state fields. It ticks the widget, and once the widget is idle again it calls
 * onExit and drops it so the next one becomes current. handleButton reacts to presses from menu
 * dialogs, keyed by the source's viewId and the button id.
 */
package app.ui.dialog;

import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;

import app.scene.MainMenuScreen;
import app.map.AppBootstrap;
import app.map.DialogStyles;
import app.map.ButtonLabels;
import app.map.RecordStore;
import app.map.StatsReporter;
import app.view.BaseActivity;
import app.ads.AdStats;
import app.ads.HttpRequestTask;
import app.atlas.Sprite;
import app.view.anim.EasingTween;
import app.settings.Settings2;

import java.util.ArrayList;
import java.util.HashMap;

import mobi.nullkm.earth3d.MainActivity;
import mobi.teldebex.gamelib.GLView;

public class DialogManager
{
	/**
	 * Replaces Widget.defaultStyle on widgets added with it.
	 */
	public final Widget.Style defaultStyle;
	public final Host host;
	public final ArrayList<Widget> views;
	/**
	 * Kept in step with views, one entry per widget at the same index, so duplicate viewIds can be
	 * rejected.
	 */
	public final ArrayList<Integer> viewIds;
	public final Sprite rootSprite;
	public final Slider scroller;

	/**
	 * Written by refreshCurrent; current is views.get(0), or null when views is empty.
	 */
	public boolean empty;
   public Widget current;

   public DialogManager(Host host, Slider scroller, Widget.Style defaultStyle) {
		this.rootSprite = new Sprite(0, 0);
		rootSprite.fill(GLView.screenWidth, GLView.screenHeight, Integer.MIN_VALUE);
		this.host = host;
		this.defaultStyle = defaultStyle;
		this.scroller = scroller;
		this.views = new ArrayList<>();
		this.viewIds = new ArrayList<>();
		this.empty = true;
		this.current = null;
   }

	public final void refreshCurrent()
	{
		empty = views.isEmpty();
		current = empty ? null : views.get(0);
	}

   public void add(Widget view) {
		int id = view.viewId;
		// A widget whose viewId is already queued is ignored, so the same dialog cannot be stacked
		// twice.
		if (viewIds.indexOf(id) != -1) return;
		if (scroller != null && view.background == null) view.background = scroller;
		// Style.equals compares every field, so any widget still on the default values gets this
		// manager's style.
		if (view.style.equals(Widget.defaultStyle)) view.style = defaultStyle;
		views.add(view);
		viewIds.add(id);
		refreshCurrent();
   }

	public boolean update(int now)
	{
		float titleH, y, backX, backY;
		boolean hasBackdrop;

		// Returns false only when nothing is queued.
		if (empty || current == null) return false;

		if (current.state == Widget.STATE_UNDEFINED) // Just created
		{
			current.manager = this;
			hasBackdrop = (current.background != null);
			// Without a backdrop, the side inset is 1% of screen width and the top and bottom
			// insets come from Widget's ratios.
			backX = hasBackdrop ? current.background.getWidth() : GLView.screenWidth * 0.01f;
			titleH = hasBackdrop ? current.background.getTop() : Widget.topRatio * GLView.screenHeight;
			backY = hasBackdrop ? current.background.getHeight() : Widget.bottomRatio * GLView.screenHeight;
			// Half the difference between the top and bottom insets; equal insets give 0.
			current.centerOffset = 0.5f * (titleH - backY);

			float innerWidth, innerHeight;
			y = GLView.screenWidth * 0.01f;
			// The panel width is the screen less both side insets, and innerWidth removes a
			// further 1% padding on each side. A 1000 px wide screen with an inset of 10 gives a
			// 980 panel and 960 inside.
			innerWidth = (GLView.screenWidth - 2f * backX) - y * 2f;
			// layout runs once per widget, here and before onOpen, and the height it returns is
			// used to center the bounds vertically.
			innerHeight = current.layout(GLView.screenWidth - 2f * backX, innerWidth, y, Widget.paddingRatio * GLView.screenHeight);
			float boundsX = 0.5f * (GLView.screenWidth - (GLView.screenWidth - 2f * backX)), boundsY = (GLView.screenHeight - innerHeight) / 2f;
			current.bounds = new RectF(boundsX, boundsY, boundsX + (GLView.screenWidth - 2f * backX), boundsY + innerHeight);

			y = innerHeight;
			// The fill sprite also covers the top and bottom insets, unless a backdrop is present
			// and disabled.
			if (!hasBackdrop || current.background.isEnabled()) y += titleH + backY;

			current.sprite = new Sprite(0.5f, 0.5f);
			current.sprite.fill(GLView.screenWidth, y, current.style.fillTop);
			if (hasBackdrop) current.background.withState(current.style.fillBottom);
			current.state = Widget.STATE_INACTIVE;
		}
		// A freshly prepared widget starts its slide at the screen height minus its top edge and
		// ends at 0. The open request goes through nextState, so it is applied in the next block.
		if (current.isIdle() && current.state == Widget.STATE_INACTIVE)
		{ // Start slide in
			current.tween = new EasingTween(GLView.screenHeight - current.bounds.top, 0f, 400, 3);
			current.onOpen();
			current.nextState = Widget.STATE_OPENING;
		}
		// Check for state transition
		if (current.nextState != Widget.STATE_UNDEFINED)
		{
			current.state = current.nextState;
			current.nextState = Widget.STATE_UNDEFINED;
		}
		if (!current.isIdle()) // Tick if not idle
		{
			switch (current.state)
			{
				case Widget.STATE_OPEN:
					// shouldClose is polled only while the widget is fully open.
					if (current.shouldClose(now))
					{
						current.slideOut();
					}
					break;

				case Widget.STATE_OPENING:
					current.tween.advance(now);
					// When the tween ends, opening becomes open and closing becomes inactive, each
					// one update later.
					if (!current.tween.active) current.nextState = Widget.STATE_OPEN;
					break;

				case Widget.STATE_CLOSING:
					current.tween.advance(now);
					if (!current.tween.active) current.nextState = Widget.STATE_INACTIVE;
					break;
			}
			if (current.background != null) current.background.setState(now);
			// Update custom stuff
			current.onTick(now);
		}
		// Once a closing widget reaches inactive it is exited and removed, and the next queued
		// widget is prepared on the following update.
		if (current.isIdle())
		{
			views.get(0).onExit();
			views.remove(0);
			viewIds.remove(0);
			refreshCurrent();
		}
      return true;
   }

	public boolean handleButton(Widget source, int buttonId)
	{
		boolean activated;
		// Both casts happen before the switch, so host must be a MainMenuScreen and every source
		// an ItemListLayout.
		MainMenuScreen screen = (MainMenuScreen)host;
		ItemListLayout menu = (ItemListLayout)source;

		switch (source.viewId)
		{
			case 300:
				Settings2.playSound(3);
				// Button 2 ends the app: exitOrRestart saves the stats, frees the resources and ends the process.
				if (buttonId == 2) GLView.exitOrRestart(false);
				// Breaking out of the switch reaches the shared tail, which also plays sound 8 and
				// returns true.
				break;

			case 301:
			case 302:
			case 303:
				if (buttonId == 1)
				{
					Settings2.playSound(5);
					// The target is built from ten fixed fragments, reversed, and given the
					// package key before it is opened as a view intent.
					StringBuilder s = new StringBuilder();
					for (int i = 0; i < 10; ++i)
					{
						switch (i)
						{
							case 0: s.append("=d"); break;
							case 1: s.append("i?"); break;
							case 2: s.append("sl"); break;
							case 3: s.append("ia"); break;
							case 4: s.append("te"); break;
							case 5: s.append("d/"); break;
							case 6: s.append("/:"); break;
							case 7: s.append("te"); break;
							case 8: s.append("kr"); break;
							case 9: s.append("am"); break;
						}
					}
					s.reverse();
					MainActivity.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(s + StatsReporter.packageKey)));
					break;
				}
				// Other buttons play sound 9 and then, through the tail, sound 8.
				Settings2.playSound(9);
				break;

			case 304:
				if (buttonId == 1)
				{
					MainActivity.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")));
				}
				break;

			case 400:
				if (buttonId == 1)
				{
					// Install, package and version details and three time counters divided by 1000
					// are sent as a query, then the same target as in the 301 to 303 case is
					// opened.
					HashMap<String, String> params = new HashMap<>();
					params.put("instId", StatsReporter.installId);
					params.put("pkgNam", StatsReporter.packageName);
					params.put("pkgVrsC", new StringBuilder().append(StatsReporter.versionCode).toString());
					params.put("globSec", new StringBuilder().append(AdStats.globalTime / 1000L).toString());
					params.put("tRlSec", new StringBuilder().append(AdStats.statRunTime / 1000L).toString());
					params.put("tGmSec", new StringBuilder().append(AdStats.statGlobalTime / 1000L).toString());
					String queryString = StatsReporter.buildQuery(params);
					HttpRequestTask.enqueue(StatsReporter.instance, 7, "https://api.example/earth3d/newvers.php", false, queryString);
					StringBuilder s = new StringBuilder();
					for (int i = 0; i < 10; ++i)
					{
						switch (i)
						{
							case 0: s.append("=d"); break;
							case 1: s.append("i?"); break;
							case 2: s.append("sl"); break;
							case 3: s.append("ia"); break;
							case 4: s.append("te"); break;
							case 5: s.append("d/"); break;
							case 6: s.append("/:"); break;
							case 7: s.append("te"); break;
							case 8: s.append("kr"); break;
							case 9: s.append("am"); break;
						}
					}
					s.reverse();
					MainActivity.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(s + StatsReporter.packageKey)));
				}
				Settings2.playSound(8);
				// Returns true whichever button was pressed.
				return true;

			case 401:
				if (buttonId == 5)
				{
					Settings2.playSound(6);
					// Queues a compact alert with id 402 asking for confirmation; its presses come
					// back through the 402 case.
					menu = new ItemListLayout(402);
					menu.addText(ButtonLabels.resetConfirm, 5f, -1);
					menu.setLeftLabel(ButtonLabels.btnNo);
					menu.setRightLabel(ButtonLabels.btnYes);
					menu.compact = true;
					menu.style = DialogStyles.alert;
					screen.rootMenu.add(menu);
					return true;
				}
				else if (buttonId == 4)
				{
					BaseActivity picker = AppBootstrap.activity;
					picker.languagePicker.show(picker);
				}
				else if (buttonId == 3)
				{
					ItemListLayout.LabeledItem item = menu.findImage(3);
					// Reads the toggle from the row's alternate sprite, or from wrapText when the
					// item has no row. That value goes to setSoundOff before it is inverted and
					// stored, so the shown flag flips on each press.
					activated = (item.row != null) ? item.row.isAltSprite() : item.wrapText;
					Settings2.setSoundOff(activated);
					activated = !activated;
					if (item.row != null) item.row.setAltSprite(activated);
					else item.wrapText = activated;
					Settings2.playSound(8);
				}
				else if (buttonId == 1)
				{
					Settings2.playSound(8);
					return true;
				}
				// Buttons 3 and 4, and any button not handled above, return false here.
				return false;

			case 402:
				if (buttonId == 2)
				{
					// Button 2 clears all saved preferences, commits the change and reloads the
					// record store.
					RecordStore.prefsEditor.clear();
					RecordStore.prefsEditor.commit();
					RecordStore.load();
				}
				Settings2.playSound(8);
				return true;

			default:
				Settings2.playSound(8);
				return true;
		}
		Settings2.playSound(8);
		return true;
	}

	public interface Host
	{
	}
}
