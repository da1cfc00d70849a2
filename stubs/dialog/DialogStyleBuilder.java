// Part of the small replacement for the permission request library (not served): the look of its
// dialogs, and the dialog built with that look.
package dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.TextView;

public class DialogStyleBuilder {
    public enum DialogStyle { STYLE_CUSTOM }

    private int titleGravity;
    private int messageGravity;
    private String titleColor;
    private int titleSize;
    private String messageColor;
    private int messageSize;
    private String buttonColor;
    private String negativeText;
    private String positiveText;

    public DialogStyleBuilder(DialogStyle style) {}

    public DialogStyleBuilder titleGravity(int gravity) { titleGravity = gravity; return this; }
    public DialogStyleBuilder messageGravity(int gravity) { messageGravity = gravity; return this; }
    public DialogStyleBuilder titleColor(String color) { titleColor = color; return this; }
    public DialogStyleBuilder titleSize(int size) { titleSize = size; return this; }
    public DialogStyleBuilder messageColor(String color) { messageColor = color; return this; }
    public DialogStyleBuilder messageSize(int size) { messageSize = size; return this; }
    public DialogStyleBuilder buttonColor(String color) { buttonColor = color; return this; }
    public DialogStyleBuilder negativeText(String text) { negativeText = text; return this; }
    public DialogStyleBuilder positiveText(String text) { positiveText = text; return this; }

    /** Shows a dialog in this style; either button, or cancelling, runs one of the two actions. */
    public AlertDialog show(Activity activity, PermissionRationale rationale, Runnable positive, Runnable negative) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setCustomTitle(text(activity, rationale.title, titleGravity, titleColor, titleSize))
                .setView(text(activity, rationale.message, messageGravity, messageColor, messageSize))
                .setPositiveButton(positiveText, (d, w) -> positive.run())
                .setNegativeButton(negativeText, (d, w) -> negative.run())
                .setOnCancelListener(d -> negative.run())
                .show();
        if (buttonColor != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor(buttonColor));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor(buttonColor));
        }
        return dialog;
    }

    private static TextView text(Activity activity, String text, int gravity, String color, int size) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setGravity(gravity);
        if (color != null) view.setTextColor(Color.parseColor(color));
        if (size > 0) view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        return view;
    }
}
