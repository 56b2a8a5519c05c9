/*
 * Bubble for layer objects at a tapped point. onOpen expects the JSONObject from the layer-objects
 * answer. It stores that object in the shared LayersObjectsManager instance, then shows the title
 * of the first object of the first layer and a count of the other objects. The More button opens
 * LayersObjectsFragment for the first layer's id. A touch anywhere on the bubble closes it, and so
 * does any error while binding.
 */
package com.draralor.automap.osmdroid.Layers;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.draralor.automap.R;
import com.draralor.automap.fragments.FragmentsCallbacks;
import com.draralor.automap.fragments.LayersObjectsFragment;
import com.draralor.automap.network.LayersObjectsManager;
import com.draralor.automap.osmdroid.InfoWindowListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.views.MapView;

public class MyTilesOverlayInfoWindow extends InfoWindow {
    private static final String LOG_TAG = "MyTilesOverlayInfo";

    private LayersObjectsManager LOManager;
    private TextView mLayerNameField;
    private LinearLayout mCounterField;
    private TextView mFoundLayersCount;
    private Button mBtnMore;
    private InfoWindowListener mListener;

    public MyTilesOverlayInfoWindow(int layoutResId, MapView mapView, InfoWindowListener listener) {
        super(layoutResId, mapView);
        // The layout passed in must contain layerName, btnMore, foundLayersCount and infoBlock_2,
        // or these fields are null and onOpen fails into its catch.
        mLayerNameField = (TextView) mView.findViewById(R.id.layerName);
        mBtnMore = (Button) mView.findViewById(R.id.btnMore);
        mFoundLayersCount = (TextView) mView.findViewById(R.id.foundLayersCount);
        mCounterField = (LinearLayout) mView.findViewById(R.id.infoBlock_2);

        // close the bubble when it is tapped; consume all touches
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    close();
                }
                return true;
            }
        });

        mListener = listener;
    }

    @Override
    public void onOpen(Object item) {
        try {
            // The data goes into a single shared manager instance, so each open replaces whatever
            // that manager held before.
            LOManager = LayersObjectsManager.getInstance();
            LOManager.setData((JSONObject) item);
            final JSONObject firstLayerInfo = LOManager.getFirstLayerInfo();

            String layerTitle = LOManager.getObjectTitle(firstLayerInfo, 0);
            mLayerNameField.setText(layerTitle);
            setCountOfObjects();

            mBtnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A missing layerId gives 0, which skips navigation; the bubble still closes.
                    Long layerId = firstLayerInfo.optLong("layerId", 0L);
                    if(layerId != 0) {
                        // The map view's context must implement FragmentsCallbacks, or the cast
                        // throws when the button is clicked.
                        FragmentsCallbacks parentCb = (FragmentsCallbacks) mView.getContext();
                        parentCb.getNavigationHelper().setFragment(LayersObjectsFragment.newInstance(layerId, 0), true);
                    }

                    close();
                }
            });

            // The listener is told only after the bubble is fully bound.
            if(mListener != null)
                mListener.onOpen();
        } catch (Exception e) {
            // Any failure while binding is logged, not thrown, and the open listener is then not
            // notified. The bubble is closed, so it does not show the previous layer's title and
            // button.
            Crashlytics.logException(e);
            close();
        }
    }

    @Override
    public void onClose() { }


    private void setCountOfObjects() throws JSONException {
        int countOfObjects = LOManager.getFoundedObjectsCount ();
        // The number shown excludes the object whose title is displayed. For example, 3 found
        // objects show "2", and 1 or 0 objects hide the counter block.
        if (countOfObjects > 1) {
            mCounterField.setVisibility(View.VISIBLE);
            mFoundLayersCount.setText(String.valueOf(countOfObjects - 1));
        } else {
            mCounterField.setVisibility(View.GONE);
        }
    }
}
