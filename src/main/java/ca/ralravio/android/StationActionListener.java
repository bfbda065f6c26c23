package ca.ralravio.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A titled list of choices shown as a dialog. The listener hears which choice was picked, and, when
 * the dialog goes away, whether it was left without a choice.
 */
public class StationActionListener extends DialogFragment {
    private static final String TITLE = "title";
    private static final String BUTTONS = "buttons";

    public interface MapNaviListener {
        void onNaviExitChanged(StationActionListener sheet, boolean cancelled);

        void onMapAppChosen(StationActionListener sheet, int which);
    }

    // Not kept when the dialog is recreated, so a recreated dialog reports to no one.
    private MapNaviListener listener;
    private boolean chosen = false;

    public static Builder create(Context context, FragmentManager fragmentManager) {
        return new Builder(fragmentManager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(requireArguments().getInt(TITLE))
                .setItems(requireArguments().getStringArray(BUTTONS), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        chosen = true;
                        if (listener != null) {
                            listener.onMapAppChosen(StationActionListener.this, which);
                        }
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onNaviExitChanged(this, !chosen);
        }
    }

    public static class Builder {
        private final FragmentManager fragmentManager;
        private final Bundle args = new Bundle();
        private boolean cancelable = true;
        private MapNaviListener listener;

        Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setTitle(int titleRes) {
            args.putInt(TITLE, titleRes);
            return this;
        }

        public Builder setButtons(String... buttons) {
            args.putStringArray(BUTTONS, buttons);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setListener(MapNaviListener listener) {
            this.listener = listener;
            return this;
        }

        public StationActionListener show() {
            StationActionListener sheet = new StationActionListener();
            sheet.setArguments(args);
            sheet.setCancelable(cancelable);
            sheet.listener = listener;
            sheet.show(fragmentManager, "StationActionListener");
            return sheet;
        }
    }
}
