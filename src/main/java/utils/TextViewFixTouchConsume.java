/*
 * TextView that reports a touch as handled only when it hit a link, so touches on plain text can
 * reach parent views. LinkTouchMovement, when set as the movement method, marks touchConsumed
 * during the superclass touch handling. onTouchEvent then returns that flag instead of the
 * superclass result while consumeTouches is true. One shared LinkTouchMovement instance is handed
 * out by getInstance.
 */
package utils;

import android.content.Context;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class TextViewFixTouchConsume extends AppCompatTextView {
    boolean consumeTouches = true;

    public TextViewFixTouchConsume(Context context) {
        super(context);
    }

    public TextViewFixTouchConsume(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewFixTouchConsume(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Reporting no focusable content means containers such as list rows do not treat this view as
     * taking focus.
     */
    @Override
    public boolean hasFocusable() {
        return false;
    }

    boolean touchConsumed;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Cleared before dispatch because the movement method only ever sets it to true, and a
        // stale true would consume the next touch.
        touchConsumed = false;
        boolean handled = super.onTouchEvent(event);
        // While consumeTouches is set, the event counts as handled only when it landed on a link.
        if (consumeTouches) {
            return touchConsumed;
        }
        return handled;
    }

    /**
     * Wraps the parsed HTML in a mutable spannable, so the movement method can set and clear
     * selection on it.
     */
    public void setTextViewHTML(String html) {
        setText(new SpannableStringBuilder(Html.fromHtml(html)));
    }

    /**
     * Movement method that acts on links on both DOWN and UP and passes every other touch to plain
     * scrolling.
     */
    public static class LinkTouchMovement extends LinkMovementMethod {

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Converts view coordinates into text layout coordinates: padding is removed, then
                // the scroll offset is added, so a tap on scrolled text finds the right character.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int offset = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] link = buffer.getSpans(offset, offset, ClickableSpan.class);

                // On DOWN the first link at the offset is highlighted by selecting its span, and
                // on UP it is clicked.
                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        link[0].onClick(widget);
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer,
                                buffer.getSpanStart(link[0]),
                                buffer.getSpanEnd(link[0]));
                    }
                    if (widget instanceof TextViewFixTouchConsume) {
                        ((TextViewFixTouchConsume) widget).touchConsumed = true;
                    }
                    return true;
                } else {
                    // A tap off any link clears the highlight and still scrolls, but reports not
                    // handled so the host view can pass the event on.
                    Selection.removeSelection(buffer);
                    Touch.onTouchEvent(widget, buffer, event);
                    return false;
                }
            }
            return Touch.onTouchEvent(widget, buffer, event);
        }

        /**
         * Shared by every view that asks for it, and created on first request.
         */
        static LinkTouchMovement instance;

        public static LinkTouchMovement getInstance() {
            if (instance == null) {
                instance = new LinkTouchMovement();
            }
            return instance;
        }
    }
}
