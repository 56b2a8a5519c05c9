// Stand-in for Crossfader (com.mikepenz.crossfader) in this project, written from the project's callers.
package com.mikepenz.crossfader.view;

import android.view.View;

/**
 * A sliding pane that fades its wide ("first") view in and its narrow ("second") view out as it
 * opens.
 */
public interface ICrossFadeSlidingPaneLayout {

    void setCrossFadeViews(View first, View second);

    void setOffset(float slideOffset);
}
