/*
 * Shows a full-screen popup over an activity with a title, a description and up to three action
 * buttons. Callers enable buttons through the text and listener setters, then call show, which
 * fills in the text, reveals the enabled buttons, arranges the button panel and displays the popup
 * centred unless the activity is finishing. Each button click runs the caller's listener, if one
 * was set, passing that button's view, and then dismisses the popup. The enabled flags are shared
 * between the setters, show and the layout step, so setters must run before show for their buttons
 * to appear.
 */
package mobi.zallenex.ui.dialogs;

import android.app.ActionBar;
import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import mobi.zallenex.R;

public class Action_Dialog {

    final Activity activity;
    final PopupWindow dialog;
    final View content;
    /**
     * These flags are only ever set to true, by the text and listener setters, and they decide
     * both visibility and panel orientation in show.
     */
    boolean positiveButtonEnabled = false;
    boolean negativeButtonEnabled = false;
    boolean neutralButtonEnabled = false;
    View.OnClickListener positiveOnClick;
    View.OnClickListener negativeOnClick;
    View.OnClickListener neutralOnClick;

    public Action_Dialog(final Activity activity) {
        this.activity = activity;
        LayoutInflater inflater = activity.getLayoutInflater();
        content = inflater.inflate(R.layout.dialog_actions, null);
        // Both dimensions match the parent, so the popup covers the whole window rather than
        // wrapping its content.
        dialog = new PopupWindow(content, ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        // The caller's listener runs first and the popup is dismissed afterwards, so a button with
        // no listener still closes the dialog.
        content.findViewById(R.id.button_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pressPositiveButton();
                dismiss();
            }
        });
        content.findViewById(R.id.button_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pressNegativeButton();
                dismiss();
            }
        });
        content.findViewById(R.id.button_neutral).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pressNeutralButton();
                dismiss();
            }
        });
    }

    public void show(View anchor, CharSequence title, CharSequence description) {
        dialog.setFocusable(true);
        ((TextView) content.findViewById(R.id.dialog_title)).setText(title);
        ((TextView) content.findViewById(R.id.dialog_description)).setText(description);
        // Buttons are only made visible here; a button that is not enabled keeps whatever
        // visibility the layout gives it.
        if (positiveButtonEnabled) {
            content.findViewById(R.id.button_positive).setVisibility(View.VISIBLE);
        }
        if (negativeButtonEnabled) {
            content.findViewById(R.id.button_negative).setVisibility(View.VISIBLE);
        }
        if (neutralButtonEnabled) {
            content.findViewById(R.id.button_neutral).setVisibility(View.VISIBLE);
        }
        // This must follow the flag checks above, since the orientation depends on how many
        // buttons are enabled.
        orientButtonPanel();
        // Showing a popup on an activity that is being torn down would attach a window to it, so
        // display is skipped in that case.
        if (!activity.isFinishing()) {
            dialog.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        }
    }

    private void dismiss() {
        dialog.dismiss();
    }

    public void setPositiveButtonText(String buttonText) {
        // Setting text alone is enough to enable the button, even without a listener.
        positiveButtonEnabled = true;
        ((Button) content.findViewById(R.id.button_positive)).setText(buttonText);
    }

    public void setNegativeButtonText(String buttonText) {
        negativeButtonEnabled = true;
        ((Button) content.findViewById(R.id.button_negative)).setText(buttonText);
    }

    public void setNeutralButtonText(String buttonText) {
        neutralButtonEnabled = true;
        ((Button) content.findViewById(R.id.button_neutral)).setText(buttonText);
    }

    public void setPositiveButton(View.OnClickListener callBack) {
        positiveButtonEnabled = true;
        positiveOnClick = callBack;
    }

    public void setNegativeButton(View.OnClickListener callBack) {
        negativeButtonEnabled = true;
        negativeOnClick = callBack;
    }

    private void pressPositiveButton() {
        // With no listener set, a press does nothing here and only dismisses.
        if (positiveOnClick != null) positiveOnClick.onClick(content.findViewById(R.id.button_positive));
    }

    private void pressNegativeButton() {
        if (negativeOnClick != null) negativeOnClick.onClick(content.findViewById(R.id.button_negative));
    }

    private void pressNeutralButton() {
        if (neutralOnClick != null) neutralOnClick.onClick(content.findViewById(R.id.button_neutral));
    }

    // More than two buttons are stacked vertically, otherwise they share one row
    private void orientButtonPanel() {
        int numButtons = 0;
        if (positiveButtonEnabled) {
            numButtons++;
        }
        if (negativeButtonEnabled) {
            numButtons++;
        }
        if (neutralButtonEnabled) {
            numButtons++;
        }
        // For example, three enabled buttons give a count of 3, so they are stacked vertically;
        // one or two share a horizontal row.
        if (numButtons > 2) {
            ((LinearLayout) content.findViewById(R.id.button_container)).setOrientation(LinearLayout.VERTICAL);
            layoutButtonDirection(false);
        } else {
            ((LinearLayout) content.findViewById(R.id.button_container)).setOrientation(LinearLayout.HORIZONTAL);
            layoutButtonDirection(true);
        }
    }

    /**
     * Re-adds all three buttons, hidden ones included, in a fixed order: neutral, negative,
     * positive from left to right, or positive on top down to neutral when vertical.
     */
    private void layoutButtonDirection(boolean left_to_right) {
        LinearLayout parent = (LinearLayout) content.findViewById(R.id.button_container);
        Button neutral = (Button) content.findViewById(R.id.button_neutral);
        Button negative = (Button) content.findViewById(R.id.button_negative);
        Button positive = (Button) content.findViewById(R.id.button_positive);
        // Children must be detached first, because adding a view that already has a parent throws
        // an IllegalStateException.
        parent.removeAllViews();
        if (left_to_right) {
            parent.addView(neutral);
            parent.addView(negative);
            parent.addView(positive);
        } else {
            parent.addView(positive);
            parent.addView(negative);
            parent.addView(neutral);
        }
    }
}
