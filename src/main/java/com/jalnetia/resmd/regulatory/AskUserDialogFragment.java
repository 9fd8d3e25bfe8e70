package com.jalnetia.resmd.regulatory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A yes/no question with an icon. The positive button calls doPositiveClick and the negative button
 * doNegativeClick of the listener given to newInstance, after this dialog is dismissed: a dialog
 * that the listener shows is then not taken off the back stack with this one. The listener is held
 * by this instance only: a fragment the system restores without it just closes on either button.
 */
public class AskUserDialogFragment extends DialogFragment {

    private static final String ARG_ICON = "icon";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";

    private PositiveNegativeListener listener;

    public static AskUserDialogFragment newInstance(int iconResId, int messageResId, int positiveResId,
            int negativeResId, PositiveNegativeListener listener) {
        AskUserDialogFragment fragment = new AskUserDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ICON, iconResId);
        args.putInt(ARG_MESSAGE, messageResId);
        args.putInt(ARG_POSITIVE, positiveResId);
        args.putInt(ARG_NEGATIVE, negativeResId);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setIcon(args.getInt(ARG_ICON))
                .setMessage(args.getInt(ARG_MESSAGE))
                .setPositiveButton(args.getInt(ARG_POSITIVE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                        if (listener != null) {
                            listener.doPositiveClick();
                        }
                    }
                })
                .setNegativeButton(args.getInt(ARG_NEGATIVE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                        if (listener != null) {
                            listener.doNegativeClick();
                        }
                    }
                })
                .create();
    }
}
