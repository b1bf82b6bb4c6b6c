/*
 * Shows an alert dialog built from a custom layout, with a title, a message and up to three
 * optional action buttons. The title and message travel in the fragment's arguments, which
 * newInstance sets. Button labels and listeners live in fields filled by the setters, so the
 * setters must run before the dialog is created. onCreateDialog reads both, shows only the buttons
 * that have a label, and then lays out the button row horizontally or vertically depending on how
 * many there are.
 */
package mobi.zallenex.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import mobi.zallenex.R;

public class Action_DialogFragment extends DialogFragment {
    String positiveButtonText;
    View.OnClickListener positiveOnClick;

    String negativeButtonText;
    View.OnClickListener negativeOnClick;

    String neutralButtonText;
    View.OnClickListener neutralOnClick;

    /**
     * Title and description are stored in the arguments under "title" and "message", and
     * onCreateDialog reads them back from there; a null value leaves the layout's text as
     * inflated.
     */
    public static Action_DialogFragment newInstance(String title, String description) {
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putString("message", description);
        Action_DialogFragment dialogFragment = new Action_DialogFragment();
        dialogFragment.setArguments(arguments);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialogfragment_actions, null);

        if (getArguments() != null && getArguments().getString("title") != null) {
            ((TextView) view.findViewById(R.id.dialog_title)).setText(getArguments().getString("title"));
        }
        if (getArguments() != null && getArguments().getString("message") != null) {
            ((TextView) view.findViewById(R.id.dialog_description)).setText(getArguments().getString("message"));
        }

        // A button is shown and wired only when its label is non-null. Each click runs the
        // matching listener if there is one and then always dismisses, so a label set without a
        // listener gives a button that only closes the dialog.
        if (positiveButtonText != null) {
            ((Button) view.findViewById(R.id.button_positive)).setText(positiveButtonText);
            view.findViewById(R.id.button_positive).setVisibility(View.VISIBLE);
            view.findViewById(R.id.button_positive).setOnClickListener(v -> {
                pressPositiveButton(view.findViewById(R.id.button_positive));
                dismiss();
            });
        }
        if (negativeButtonText != null) {
            ((Button) view.findViewById(R.id.button_negative)).setText(negativeButtonText);
            view.findViewById(R.id.button_negative).setVisibility(View.VISIBLE);
            view.findViewById(R.id.button_negative).setOnClickListener(v -> {
                pressNegativeButton(view.findViewById(R.id.button_negative));
                dismiss();
            });
        }
        if (neutralButtonText != null) {
            ((Button) view.findViewById(R.id.button_neutral)).setText(neutralButtonText);
            view.findViewById(R.id.button_neutral).setVisibility(View.VISIBLE);
            view.findViewById(R.id.button_neutral).setOnClickListener(v -> {
                pressNeutralButton(view.findViewById(R.id.button_neutral));
                dismiss();
            });
        }

        // This must run after the buttons are configured, because it counts the same non-null
        // labels to choose the orientation.
        orientButtonPanel(view);

        builder.setView(view);
        return builder.create();
    }

    public void setPositiveButton (String label, View.OnClickListener onClick) {
        positiveButtonText = label;
        positiveOnClick = onClick;
    }

    /**
     * Sets only the label, so any negative listener set earlier through setNegativeButton stays in
     * place.
     */
    public void setNegativeButtonText (String label) {
        negativeButtonText = label;
    }

    public void setNegativeButton (String label, View.OnClickListener onClick) {
        negativeButtonText = label;
        negativeOnClick = onClick;
    }
    public void setNeutralButton (String label, View.OnClickListener onClick) {
        neutralButtonText = label;
        neutralOnClick = onClick;
    }

    public void setNeutralButtonText (String label) {
        neutralButtonText = label;
    }

    /**
     * The listener receives the Button itself as its clicked view.
     */
    private void pressPositiveButton(Button button) {
        if (positiveOnClick != null) { positiveOnClick.onClick(button); }
    }

    private void pressNegativeButton(Button button) {
        if (negativeOnClick != null) { negativeOnClick.onClick(button); }
    }

    private void pressNeutralButton(Button button) {
        if (neutralOnClick != null) { neutralOnClick.onClick(button); }
    }

    /**
     * Buttons are counted by their non-null labels. Three buttons give a vertical stack, and zero
     * to two keep a horizontal row.
     */
    private void orientButtonPanel(View view) {
        int numberOfButtons = 0;
        if (positiveButtonText != null) { numberOfButtons++; }
        if (negativeButtonText != null) { numberOfButtons++; }
        if (neutralButtonText != null) { numberOfButtons++; }

        if (numberOfButtons > 2) {
            // vertical
            ((LinearLayout) view.findViewById(R.id.button_container)).setOrientation(LinearLayout.VERTICAL);
            layoutButtonDirection(view, false);
        }
        else {
            // horizontal
            ((LinearLayout) view.findViewById(R.id.button_container)).setOrientation(LinearLayout.HORIZONTAL);
            layoutButtonDirection(view, true);
        }
    }

    /**
     * Removes every child of the container and re-adds the three buttons in a fixed order. A
     * horizontal row reads neutral, negative, positive from left to right; a vertical stack reads
     * positive, negative, neutral from top to bottom. Hidden buttons are re-added as well and keep
     * their visibility.
     */
    private void layoutButtonDirection(View view, boolean leftToRight) {
        LinearLayout button_container = view.findViewById(R.id.button_container);
        Button neutralButton = view.findViewById(R.id.button_neutral);
        Button negativeButton = view.findViewById(R.id.button_negative);
        Button positiveButton = view.findViewById(R.id.button_positive);
        button_container.removeAllViews();

        if (leftToRight) {
            button_container.addView(neutralButton);
            button_container.addView(negativeButton);
            button_container.addView(positiveButton);
        }
        else {
            button_container.addView(positiveButton);
            button_container.addView(negativeButton);
            button_container.addView(neutralButton);
        }
    }

    /**
     * Adds the fragment in its own transaction committed with commitAllowingStateLoss, so it can
     * still be attempted after the host's state is saved. If the transaction throws
     * IllegalStateException, the exception is swallowed and the dialog is not shown.
     */
    public void showAllowingStateLoss(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        }
        catch (IllegalStateException ignored) {
        }
    }
}
