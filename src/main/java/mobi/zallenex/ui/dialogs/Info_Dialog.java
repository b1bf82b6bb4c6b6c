/*
 * Shows a full-screen popup with a title, a description and an optional subtitle. The popup is
 * built once from the confirmation layout in the constructor and refilled on each show call.
 * Tapping the layout's root dialog view or its button dismisses it.
 */
package mobi.zallenex.ui.dialogs;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import mobi.zallenex.R;

public class Info_Dialog {

    final Activity activity;
    final View content;
    final PopupWindow dialog;

    public Info_Dialog(Activity owner) {
        activity = owner;
        content = owner.getLayoutInflater().inflate(R.layout.dialog_confirmation, null);
        dialog = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        content.findViewById(R.id.dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    @SuppressWarnings("SameParameterValue")
    public void show(View v, CharSequence title, CharSequence description) {
        // Passing null as the subtitle leaves the subtitle view as it currently is.
        show(v, title, description, null);
    }

    public void show(View v, CharSequence title, CharSequence description, CharSequence subtitle) {
        dialog.setFocusable(true);

        ((TextView) content.findViewById(R.id.dialog_title)).setText(title);
        ((TextView) content.findViewById(R.id.dialog_description)).setText(description);
        // The subtitle view is made visible only when text is given; otherwise its visibility is
        // left unchanged.
        if (subtitle != null) {
            ((TextView) content.findViewById(R.id.dialog_subtitle)).setText(subtitle);
            content.findViewById(R.id.dialog_subtitle).setVisibility(View.VISIBLE);
        }
        // The button's listener is attached again on every show, and it only dismisses.
        content.findViewById(R.id.dialog_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // No window is shown if the owning activity is finishing.
        if (!activity.isFinishing()) {
            dialog.showAtLocation(v, Gravity.CENTER, 0, 0);
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
