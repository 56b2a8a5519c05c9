// Stand-in for osmbonuspack (org.osmdroid.bonuspack.overlays) in this project, written from the project's callers.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.osmdroid.views.MapView;

/**
 * Bubble of a Marker: opened by Marker.showInfoWindow with the marker as the item. By default it
 * shows the marker's title in a TextView with id "bubble_title", if the layout has one.
 */
public class MarkerInfoWindow extends InfoWindow {

    public MarkerInfoWindow(int layoutResId, MapView mapView) {
        super(layoutResId, mapView);
    }

    @Override
    public void onOpen(Object item) {
        Context context = mView.getContext();
        int titleId = context.getResources().getIdentifier("bubble_title", "id", context.getPackageName());
        View title = titleId == 0 ? null : mView.findViewById(titleId);
        if (title instanceof TextView) {
            ((TextView) title).setText(((Marker) item).getTitle());
        }
    }

    @Override
    public void onClose() {
    }
}
