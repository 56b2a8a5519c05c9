/*
 * Renders events with their info text, a formatted start time and an icon fetched by Picasso. The
 * icon URL joins the current profile's server, the event type's icon path from the EVENTS_TYPES
 * store, and the current token as a query parameter. The store, profile and token must therefore
 * all be available whenever a row is bound.
 */
package com.draralor.automap.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draralor.automap.R;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.storeModels.Event;
import com.draralor.automap.models.storeModels.EventType;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.profile.ProfilePrefs;
import com.draralor.automap.stores.EventsTypes;
import com.draralor.automap.stores.StoreManager;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class EventsArrayAdapter extends ArrayAdapter<Event> {
    private Activity mContext;
    private List<Event> mList;

    public EventsArrayAdapter(Activity context, List<Event> result) {
        super(context, R.layout.list_item_car_event, result);
        this.mContext = context;
        this.mList = result;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View customView = convertView;
        if (customView == null) {
            customView = mContext.getLayoutInflater().inflate(R.layout.list_item_car_event, parent, false);
        }

        TextView eventName = (TextView) customView.findViewById(R.id.eventName);
        TextView startTime = (TextView) customView.findViewById(R.id.startTime);
        ImageView eventIcon = (ImageView) customView.findViewById(R.id.eventIcon);

        Event event = mList.get(position);
        eventName.setText(event.getInfo());
        startTime.setText(prepareStartTime(event));

        // Picasso loads asynchronously, so the icon can appear after the row has been returned.
        Picasso.with(mContext)
                .load(getImageUrl(event))
                .into(eventIcon);

        return customView;
    }

    private String prepareStartTime(Event event) {
        // Formats as day.month hours:minutes:seconds, with no year.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM HH:mm:ss");
        // getDataFrom is read as epoch milliseconds, the unit Date(long) expects.
        Date startDate = new Date(event.getDataFrom());
        return sdf.format(startDate);
    }

    private String getImageUrl(Event event) {
        EventsTypes eventTypesStore = (EventsTypes) StoreManager.getInstance().getStore(Stores.EVENTS_TYPES);
        // The lookup is keyed by the event's getEventId value, and the returned type supplies the
        // icon path.
        EventType eventType = eventTypesStore.getById(event.getEventId());
        return ProfilePrefs.getCurrentProfile().getServer() + eventType.getIconList() + "?token=" + TokenManager.getToken().getValue();
    }
}
