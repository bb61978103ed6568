/*
 * Runs after the review text view is laid out (ReviewAdapter posts it) and collapses text to five
 * lines, showing the "more" button only when lines were hidden. The TextView's tag stores the
 * decision: true means collapsed with the button, false means no button. ExpandClickListener sets
 * the tag to false on click, so a later run keeps the text expanded.
 */
package com.dradevik.mcpeaddons;

import android.view.View;
import android.widget.TextView;

class LineCollapser implements Runnable{
    final TextView textView;
    final View moreButton;

    LineCollapser(ReviewAdapter adapter, TextView tv, View btnMore) {
        textView = tv;
        moreButton = btnMore;
    }

    @Override
    public void run () {
        int lineCount = textView.getLineCount();
        // A tag set since the row was bound (ReviewAdapter clears it on each bind) is reused
        // without measuring: true shows the button, false hides it.
        if (textView.getTag() != null) {
            if ((boolean)textView.getTag()) {
                moreButton.setVisibility(View.VISIBLE);
                return;
            }
            moreButton.setVisibility(View.GONE);
            return;
        }
        // Exactly five lines is clipped to five but gets no button, because nothing is hidden.
        if (lineCount >= 5 && textView.getMaxLines() == Integer.MAX_VALUE) {
            textView.setMaxLines(5);
            if(lineCount > 5){
                textView.setTag(true);
                moreButton.setVisibility(View.VISIBLE);
                moreButton.setOnClickListener(new ExpandClickListener(this));

            }else{
                textView.setTag(false);
                moreButton.setVisibility(View.GONE);
            }
            return;
        }
        textView.setTag(false);
        moreButton.setVisibility(View.GONE);
    }
}
