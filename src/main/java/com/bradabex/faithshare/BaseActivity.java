/*
 * Gives its subclasses a header that shows either an upper-cased title or the logo, and a loading
 * overlay whose visibility is tracked in showingOverlay.
 */
package com.bradabex.faithshare;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

public class BaseActivity extends ApplicationSessionActivity {

    /**
     * A subclass must assign this before setHeaderText is called.
     */
    protected ViewGroup headerView;

    protected boolean showingOverlay;

    public void setHeaderText(String title) {

        // A null title shows the logo instead; the hidden one is set INVISIBLE, so it keeps its
        // space.
        if (title != null) {
            ((TextView) headerView.findViewById(R.id.headerText)).setText(title.toUpperCase());
            headerView.findViewById(R.id.headerText).setVisibility(View.VISIBLE);
            headerView.findViewById(R.id.headerLogo).setVisibility(View.INVISIBLE);
        }
        else {
            headerView.findViewById(R.id.headerText).setVisibility(View.INVISIBLE);
            headerView.findViewById(R.id.headerLogo).setVisibility(View.VISIBLE);
        }
    }

    public void showLoading() {
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
        // The animation runs only while the overlay shows; hideLoading clears it.
        findViewById(R.id.loadingText).startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_loop));
        this.showingOverlay = true;
    }

    public void hideLoading() {
        findViewById(R.id.loading).setVisibility(View.GONE);
        findViewById(R.id.loadingText).clearAnimation();
        this.showingOverlay = false;
    }

    public boolean isShowingOverlay() {
        return showingOverlay;
    }


}
