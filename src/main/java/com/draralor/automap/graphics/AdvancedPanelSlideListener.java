/*
 * Adds hooks called before a sliding pane starts opening or closing.
 */
package com.draralor.automap.graphics;

import android.support.v4.widget.SlidingPaneLayout;

public interface AdvancedPanelSlideListener extends SlidingPaneLayout.PanelSlideListener {
    void beforePanelOpening();
    void beforePanelClosing();
}
