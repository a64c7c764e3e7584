/*
 * Turns each added word into a picture of an inflated TextView and lays it over the word with an
 * ImageSpan, followed by a plain space. setBubbleLayout must be called before addToken, which
 * rebuilds the whole text each time.
 */
package de.prilevia.app.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * A text field that shows words as bubbles: each token is drawn from the bubble layout and set
 * over the token's text.
 */
public class TokenField extends EditText {

    private int bubbleLayout;

    public TokenField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param layout a layout whose root TextView draws one token
     */
    public void setBubbleLayout(int layout) {
        bubbleLayout = layout;
    }

    public void clear() {
        setText(null);
    }

    public void addToken(String token) {
        TextView bubble = (TextView) LayoutInflater.from(getContext()).inflate(bubbleLayout, null);
        bubble.setText(token);
        // The bubble is never attached to a window, so it is measured at its natural size and laid
        // out by hand before it can draw.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        bubble.measure(unspecified, unspecified);
        bubble.layout(0, 0, bubble.getMeasuredWidth(), bubble.getMeasuredHeight());
        // createBitmap rejects a zero size, hence the one-pixel minimum for an empty token.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, bubble.getWidth()), Math.max(1, bubble.getHeight()), Bitmap.Config.ARGB_8888);
        bubble.draw(new Canvas(bitmap));
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());

        SpannableStringBuilder text = new SpannableStringBuilder(getText());
        int start = text.length();
        text.append(token).append(' ');
        // For text "ab " and token "cd", start is 3 and the span covers 3 to 5, leaving the space
        // at 5 as plain text between bubbles.
        text.setSpan(new ImageSpan(drawable), start, start + token.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(text);
    }
}
