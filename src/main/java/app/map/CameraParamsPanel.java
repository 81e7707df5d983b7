/*
 * Holds six camera values and applies them to a GradientSprite sized to the pane. The constructor
 * copies the start values, passes the first three to setPosition, scale to setScale and the two
 * pan values to setAngles, then calls update. Only if enabled is true at that point does it also
 * build a minus and a plus button and a text label for each entry in labels, stacked in rows at
 * the right edge of the screen.
 */
package app.map;

import app.atlas.GradientSprite;
import app.ui.dialog.Button;
import app.ui.dialog.TouchControl;
import app.view.AppUtils;
import app.view.text.TextLabel;

import mobi.teldebex.gamelib.GLView;

public class CameraParamsPanel {
    public static final String[] labels = {"X", "Y", "Z", "Sc", "Rx", "Ry"};
    public static final int labelCount = labels.length;

    public final GradientSprite transform;
    public float rotX;
    public float rotY;
    public float rotZ;
    public float scale;
    public float panX;
    public float panY;
    public boolean enabled = false;
    public TextLabel[] labelViews;
    public Button[] buttons;

    public CameraParamsPanel(TouchControl.Listener listener, int paneWidth, int paneHeight, float startRotX, float startRotY, float startRotZ, float startScale, float startPanX, float startPanY) {
        transform = new GradientSprite(paneWidth, paneHeight);
        // The sprite's offset is anchored at 0, 0 before any transform values are applied.
        transform.offset.left = 0;
        transform.offset.top = 0;
        rotX = startRotX;
        rotY = startRotY;
        rotZ = startRotZ;
        scale = startScale;
        panX = startPanX;
        panY = startPanY;
        transform.setPosition(rotX, rotY, rotZ);
        transform.setScale(scale);
        transform.setAngles(panX, panY);
        // update runs after all three setters, so the sprite starts with the complete initial
        // transform.
        transform.update();


        // Everything below builds the control overlay; when enabled is false the panel is just the
        // configured sprite, and labelViews and buttons stay null.
        if (!enabled) return;

        labelViews = new TextLabel[labelCount];
        // Two buttons per label: even slots hold the minus button and odd slots the plus button of
        // the same row.
        buttons = new Button[2 * labelCount];
        for (int i = 0; i < labelCount; i++) {
            Button buttonA = buttons[2*i] = Button.createPlate(listener, 200, 75, 0);
            buttonA.initColored(0xffffff, 0x808080, 0xb0, 0x80);
            buttonA.setLabel("-", 0, 0, 1, 0xff000000, 0xff000000);
            Button buttonB = buttons[2*i+1] = Button.createPlate(listener, 200, 75, 0);
            buttonB.initColored(0xffffff, 0x808080, 0xb0, 0x80);
            buttonB.setLabel("+", 0, 0, 1, 0xff000000, 0xff000000);
            TouchControl button = buttons[2*i];
            // The event code equals the array index, so a listener can get the row as code / 2 and
            // the direction from its parity; for the Sc row (i = 3) minus sends 6 and plus sends
            // 7.
            button.eventCode = 2*i;
            // Rows are 82.5 px apart (75 × 1.1); the 200 px wide minus button starts 420 px from
            // the right edge, which leaves a 20 px gap before the plus button at screenWidth −
            // 200.
            button.position.set(GLView.screenWidth - 220 - 200, i * 75 * 1.1f);
            button.beginPress();
            button = buttons[2*i+1];
            button.eventCode = 2*i+1;
            button.position.set(GLView.screenWidth - 200, i * 75 * 1.1f);
            button.beginPress();
        }


        float textSize = AppUtils.pxToDp(75);
        TextLabel view;

        // Each label shows its name and current value in the order of labels: X, Y and Z carry the
        // three setPosition values, Sc the scale, Rx and Ry the two setAngles values.
        labelViews[0] = view = new TextLabel(labels[0] + ":" + rotX, 0, GLView.screenWidth, 1, textSize);
        GLView.MyStringSetColor(view.handle, 0x80ffffff);
        labelViews[1] = view = new TextLabel(labels[1] + ":" + rotY, 0, GLView.screenWidth, 1, textSize);
        GLView.MyStringSetColor(view.handle, 0x80ffffff);
        labelViews[2] = view = new TextLabel(labels[2] + ":" + rotZ, 0, GLView.screenWidth, 1, textSize);
        GLView.MyStringSetColor(view.handle, 0x80ffffff);
        labelViews[3] = view = new TextLabel(labels[3] + ":" + scale, 0, GLView.screenWidth, 1, textSize);
        GLView.MyStringSetColor(view.handle, 0x80ffffff);
        labelViews[4] = view = new TextLabel(labels[4] + ":" + panX, 0, GLView.screenWidth, 1, textSize);
        GLView.MyStringSetColor(view.handle, 0x80ffffff);
        labelViews[5] = view = new TextLabel(labels[5] + ":" + panY, 0, GLView.screenWidth, 1, textSize);
        GLView.MyStringSetColor(view.handle, 0x80ffffff);
    }

}
