package app.map;

import app.ui.dialog.Widget;
import mobi.nullkm.earth3d.R;

/** Look of the menu dialogs: dark blue panel for light text, btn232 button plates, font 0. */
public class MapStyles {
    /**
     * Same plate and font as DialogStyles.alert; only the two colours differ.
     */
    public static final Widget.Style DEFAULT_STYLE = new Widget.Style(0xE0183048, 0xFF406080, R.drawable.btn232, 0);
}
