/*
 * Shows a fixed, title-less notice dialog from the widget_added_dialog layout, which closes on an
 * outside touch and uses the shared dialog animation style; it has no state or listeners.
 */
package ir.pelretro.app.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import ir.pelretro.app.R;

public class WidgetAddedDialog extends DialogFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_PROGRESS);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.dialogAnimation;
        // Inflated with no parent, so the layout params of the root element are not applied.
        View v = inflater.inflate(R.layout.widget_added_dialog, null);
        return v;
    }
}
