package app.map;

import app.ui.dialog.Widget;
import mobi.nullkm.earth3d.R;

/** Look of warning dialogs (the reset confirmation): dark red panel, btn232 button plates, font 0. */
public class DialogStyles {
    /**
     * Static final, so every warning dialog shares this one Style object.
     */
    public static final Widget.Style alert = new Widget.Style(0xE0701818, 0xFF804040, R.drawable.btn232, 0);
}
