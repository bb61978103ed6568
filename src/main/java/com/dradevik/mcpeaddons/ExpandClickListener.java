package com.dradevik.mcpeaddons;

import android.view.View;

class ExpandClickListener implements View.OnClickListener {
    final LineCollapser collapser;

    ExpandClickListener(LineCollapser collapser) {
        this.collapser = collapser;
    }

    @Override
    public void onClick(View view) {
        // A false tag keeps the text expanded and the button hidden until the row is bound again.
        collapser.textView.setTag(false);
        collapser.textView.setMaxLines(Integer.MAX_VALUE);
        collapser.moreButton.setVisibility(View.GONE);
    }
}  // end ExpandClickListener
