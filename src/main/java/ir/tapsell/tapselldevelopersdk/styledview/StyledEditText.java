/*
 * Edit text that re-applies a bundled asset font and a 15sp size after every setText call, through
 * its static applyFont helper.
 */
package ir.tapsell.tapselldevelopersdk.styledview;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannedString;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

public class StyledEditText extends EditText {
    public StyledEditText(Context context) {
        super(context);
    }

    public StyledEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StyledEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Takes any TextView; the plain-string copy of the text is written back only for a
     * StyledButton, so for this class and other views only the typeface and size change.
     */
    public static void applyFont(final TextView textView) {
        String text;
        if (textView.getText() instanceof SpannedString) {
            SpannedString temp = (SpannedString) textView.getText();
            text = temp.toString();
        } else if (textView.getText() instanceof SpannableString) {
            SpannableString temp = (SpannableString) textView.getText();
            text = temp.toString();
        } else {
            text = textView.getText().toString();
        }
        if (textView instanceof StyledButton)
            ((StyledButton) textView).setTextNoStyle(text, TextView.BufferType.NORMAL);
        // Reloaded from assets on each call, so every text change reads the font again.
        Typeface myTypeface = Typeface.createFromAsset(textView.getContext().getAssets(), "fonts/Yekan.ttf");

        textView.setTypeface(myTypeface);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        applyFont(this);
    }

}
