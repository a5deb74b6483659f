/*
 * Text view that sets a bundled asset font and a 15sp size right after every setText call.
 */
package ir.tapsell.tapselldevelopersdk.styledview;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannedString;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class StyledTextView extends TextView {
    public StyledTextView(Context context) {
        super(context);
    }

    public StyledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StyledTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Usable on any TextView: flattens the current text to a plain string, writes it back only
     * when the view is a StyledButton, then sets typeface and size.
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
            ((StyledButton) textView).setTextNoStyle(text, BufferType.NORMAL);
        Typeface myTypeface = Typeface.createFromAsset(textView.getContext().getAssets(), "fonts/Yekan.ttf");

        textView.setTypeface(myTypeface);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Runs after the parent stores the text, so any size or typeface set elsewhere is reset to
        // this font at 15sp on the next text change.
        super.setText(text, type);
        applyFont(this);
    }
}
