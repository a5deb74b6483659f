/*
 * Button that applies a bundled asset font at 15sp each time its text is set. Every setText passes
 * through applyFont, which writes the text back as a plain string through setTextNoStyle so the
 * override is not re-entered.
 */
package ir.tapsell.tapselldevelopersdk.styledview;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannedString;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;

public class StyledButton extends Button {

    public StyledButton(Context context) {
        super(context);
    }

    public StyledButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StyledButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static void applyFont(final Button button) {
        String text;
        // All three branches yield only the text's characters, so spans such as colors or links
        // are dropped when written back.
        if (button.getText() instanceof SpannedString) {
            SpannedString temp = (SpannedString) button.getText();
            text = temp.toString();
        } else if (button.getText() instanceof SpannableString) {
            SpannableString temp = (SpannableString) button.getText();
            text = temp.toString();
        } else {
            text = button.getText().toString();
        }
        if (button instanceof StyledButton)
            ((StyledButton) button).setTextNoStyle(text, TextView.BufferType.NORMAL);
        // The typeface is loaded from assets anew on every call, with no caching.
        Typeface myTypeface = Typeface.createFromAsset(button.getContext().getAssets(), "fonts/Yekan.ttf");

        button.setTypeface(myTypeface);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    }

    /**
     * Calls the parent setText directly, bypassing the override below and so avoiding endless
     * recursion with applyFont.
     */
    public void setTextNoStyle(CharSequence text, BufferType type) {
        super.setText(text, type);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        applyFont(this);
    }

}
