/*
 * Lists map layers as checkbox rows with a navigate button, and ties them to the map fragment
 * reached through the activity. Toggling a checkbox marks the Layer selected, shows or hides its
 * button and tells the map to redraw layers. Tapping the button fetches the layer's bounding box
 * in the background and zooms the map to it. The activity must implement FragmentsCallbacks, since
 * both paths cast mContext to it.
 */
package com.draralor.automap.adapters;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draralor.automap.R;
import com.draralor.automap.exceptions.AccessDeniedException;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.exceptions.ResourcesNotFoundedException;
import com.draralor.automap.fragments.FragmentsCallbacks;
import com.draralor.automap.fragments.MapFragment;
import com.draralor.automap.models.layers.BoundingBox;
import com.draralor.automap.models.layers.GroupLayer;
import com.draralor.automap.models.layers.Layer;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;

import java.util.List;

import org.osmdroid.util.BoundingBoxE6;

public class LayersArrayAdapter extends ArrayAdapter<GroupLayer> {
    private static final String LOG_TAG = "LayersArrayAdapter";
    private Activity mContext;
    private List<GroupLayer> mList;
    private View.OnClickListener mOnNavigateImgClickListener;

    public LayersArrayAdapter(Activity context, List<GroupLayer> result, ListView listView) {
        super(context, R.layout.list_item_layers, result);
        this.mContext = context;
        this.mList = result;

        // One listener is shared by every row. It takes the Layer from the button's tag, so it
        // follows whichever layer the row currently shows.
        this.mOnNavigateImgClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Layer layer = (Layer) v.getTag();
                navigateToLayer(layer.getId());
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each GroupLayer is unwrapped to its Layer, and only the Layer is shown and changed.
        Layer layer = mList.get(position).getLayer();
        View customView = convertView;
        if (customView == null) {
            customView = mContext.getLayoutInflater().inflate(R.layout.list_item_layers, parent, false);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.relativeLayout = (RelativeLayout) customView.findViewById(R.id.relativeLayoutLayersItem);
            viewHolder.layerId = (TextView) customView.findViewById(R.id.textLayerId);
            viewHolder.checkbox = (CheckBox) customView.findViewById(R.id.checkBoxLayerName);
            viewHolder.img = (ImageButton) customView.findViewById(R.id.img);

            viewHolder.img.setOnClickListener(mOnNavigateImgClickListener);

            customView.setTag(viewHolder);

            // As in the else branch, the tag must be refreshed on every bind, because both the
            // checkbox listener and the button listener read the layer from it.
            viewHolder.img.setTag(layer);

        } else {
            ((ViewHolder) customView.getTag()).img.setTag(layer);
        }
        final ViewHolder holder = (ViewHolder) customView.getTag();
        holder.layerId.setText(layer.getId().toString());
        // Cleared before setChecked so that restoring a recycled row's state does not fire the
        // previous listener and trigger a redraw.
        holder.checkbox.setOnCheckedChangeListener(null);
        holder.checkbox.setChecked(layer.isSelected());
        holder.checkbox.setText(layer.getName());
        // INVISIBLE keeps the button's space, so the row layout does not shift when the selection
        // changes.
        holder.img.setVisibility(layer.isSelected() ? View.VISIBLE : View.INVISIBLE);

        // A new listener is created on each bind. It reads the layer from the img tag when the
        // change happens rather than capturing the layer bound here.
        holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Layer layer = (Layer) holder.img.getTag();
                layer.setSelected(b);
                holder.img.setVisibility(b ? View.VISIBLE : View.INVISIBLE);

                MapFragment mapFragment = ((FragmentsCallbacks) mContext).getMapFragment();
                // The order is: flag the layer controller for a redraw, update the enabled layers,
                // then draw.
                mapFragment.getLayerController().setNeedToRedraw(true);
                mapFragment.setLayersEnabled();
                mapFragment.drawLayers();
            }
        });

        return customView;
    }

    private void navigateToLayer(final Long layerId) {
        new AsyncTask<Void, Void,BoundingBoxE6>() {
            @Override
            protected BoundingBoxE6 doInBackground(Void... voids) {
                BoundingBoxE6 bbox = null;
                try {
                    // The network call runs on the background thread with the current token and
                    // the layer id.
                    BoundingBox boundingBox = Api.getService().getLayerBbox(TokenManager.getToken().getValue(), layerId).getBoundingBox();

                    // The arguments go north, east, south, west, so maxy, maxx, miny, minx. The
                    // bounds arrive as strings and are parsed to doubles.
                    bbox = new BoundingBoxE6(
                            Double.parseDouble( boundingBox.getMaxy() ),
                            Double.parseDouble( boundingBox.getMaxx() ),
                            Double.parseDouble( boundingBox.getMiny() ),
                            Double.parseDouble( boundingBox.getMinx() )
                    );

                } catch (NoConnectionException | NoHttpResponseException | AccessDeniedException | ResourcesNotFoundedException e) {
                    // Any of the four listed failures leaves bbox null, which onPostExecute turns
                    // into a toast.
                    e.printStackTrace();
                }
                return bbox;
            }
            @Override
            protected void onPostExecute(BoundingBoxE6 bbox) {
                if ( bbox != null) {
                    FragmentsCallbacks callbacks = (FragmentsCallbacks) mContext;
                    if (callbacks != null ) {
                        // Zooms the map first, then switches navigation to fragment index 0.
                        callbacks.getMapFragment().mapView.zoomToBoundingBox(bbox);
                        callbacks.getNavigationHelper().navigateToFragment(0);
                    }
                } else {
                    Toast.makeText(mContext, R.string.error_locating_layout, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    static class ViewHolder {
        RelativeLayout relativeLayout;
        TextView layerId;
        CheckBox checkbox;
        ImageButton img;
    }

    /**
     * Wraps a single BoundingBox behind a getter.
     */
    public class BoundingBoxWrapper {
        private BoundingBox boundingBox;

        public BoundingBox getBoundingBox() {
            return boundingBox;
        }
    }

}
