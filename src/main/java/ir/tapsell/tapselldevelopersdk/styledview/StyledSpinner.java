/*
 * Spinner that records in dropdownShown when a click opens its dropdown; performClick sets the
 * flag and callers can clear it with setDropdownShown.
 */
package ir.tapsell.tapselldevelopersdk.styledview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class StyledSpinner extends Spinner {

    /**
     * Becomes true on every click and stays true until setDropdownShown changes it.
     */
    private boolean dropdownShown;

    public StyledSpinner(Context context) {
        super(context);
    }

    public StyledSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StyledSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean performClick() {
        dropdownShown = true;
        return super.performClick();
    }


    public void setDropdownShown(boolean dropdownShown) {
        this.dropdownShown = dropdownShown;
    }
}
