/*
 * Turns the first occurrence of a phrase in a TextView's current text into a bold, coloured,
 * optionally underlined tap target that runs a callback. applyLinkWithUnderline rebuilds the text
 * as a SpannableString and layers a LinkSpan plus style spans on one range. It also installs
 * LinkMovementMethod so the view delivers taps to the span. applyLink and makeClickable are
 * shorthands without underline.
 */
package com.veldetro.myq.alerts;

import android.graphics.Typeface;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

public class LinkSpan extends ClickableSpan {

    private ClickCallback callback;

    public interface ClickCallback {
        void onLinkClick();
    }

    public LinkSpan(ClickCallback callback) {
        this.callback = callback;
    }

    public static void applyLink(TextView textView, String clickableText,
                                 @ColorRes int colorId, ClickCallback callback) {
        LinkSpan.applyLinkWithUnderline(textView, clickableText, colorId, false, callback);
    }

    public static void applyLinkWithUnderline(@NonNull TextView textView, String clickableText,
                                 @ColorRes int colorId, boolean isUnderlined, ClickCallback callback) {
        // toString drops any spans already on the text, so a second call on the same view keeps
        // only the newest link.
        String text = textView.getText().toString();
        LinkSpan clickable = new LinkSpan(callback);
        // Only the first match is linked; when the phrase is absent the view is left unchanged.
        int linkIndex = text.indexOf(clickableText);

        if (linkIndex == -1)
            return;

        // Holds the exclusive end index rather than a length: for 'Tap here' and 'here', start 4
        // and end 8.
        int linkLength = clickableText.length() + linkIndex;
        SpannableString spanText = SpannableString.valueOf(text);
        spanText.setSpan(clickable, linkIndex, linkLength, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
                ContextCompat.getColor(textView.getContext(), colorId));
        spanText.setSpan(foregroundColorSpan, linkIndex, linkLength, 0);

        StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
        spanText.setSpan(styleSpan, linkIndex, linkLength, 0);

        if (isUnderlined) {
            UnderlineSpan underlineSpan = new UnderlineSpan();
            spanText.setSpan(underlineSpan, linkIndex, linkLength, 0);
        }

        textView.setText(spanText);

        // Without LinkMovementMethod the TextView does not pass taps to a ClickableSpan; an
        // existing one is kept.
        if (! (textView.getMovementMethod() instanceof LinkMovementMethod)) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void onClick(View widget) {
        // A null callback makes the tap a no-op.
        if (callback != null) callback.onLinkClick();
    }

    // Keeps the spans' own styling instead of the default link look
    @Override
    public void updateDrawState(TextPaint ds) {}

    public static void makeClickable(TextView textView, String clickableText, int colorRes, ClickCallback callback) {
        applyLink(textView, clickableText, colorRes, callback);
    }
}
