/*
 * Shows the events of one car, identified by glonassId, in a list. After the views are bound,
 * main() sets the title, shows the progress dialog and starts getEvents() on a background thread.
 * That method reads the car's events from the store, sorts them and hands them to setEvents() on
 * the UI thread, which fills the list and dismisses the dialog. onDestroy cancels a load that has
 * not finished, so no result is delivered to a destroyed fragment.
 */
package com.draralor.automap.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draralor.automap.AutomapApplication;
import com.draralor.automap.R;
import com.draralor.automap.adapters.EventsArrayAdapter;
import com.draralor.automap.enums.Stores;
import com.draralor.automap.models.storeModels.Event;
import com.draralor.automap.stores.Events;
import com.draralor.automap.stores.StoreManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.api.BackgroundExecutor;

@EFragment(R.layout.fragment_car_events)
public class CarEventsFragment extends BaseFragment {

	@ViewById
	ListView eventsList;
	
	@ViewById
	TextView existEvents;

	@FragmentArg("glonassId")
	Long glonassId;
	
	/**
	 * Uses the AndroidAnnotations subclass so the views and background methods are wired up. The
	 * id goes in the arguments, so a fragment the system recreates still has it.
	 */
	public static CarEventsFragment getInstance(Long glonassId){
		CarEventsFragment carEventsFragment = new CarEventsFragment_();
		Bundle args = new Bundle();
		args.putLong("glonassId", glonassId);
		carEventsFragment.setArguments(args);
		return carEventsFragment;
	}
	
	@AfterViews
	public void main() {
		mTitle = getString(R.string.title_car_event);
		showTitle();
		showProgressDialog();
		getEvents();
	}

	@Override
	public void onDestroy() {
		// The id must match the one on getEvents; true interrupts a load already running.
		BackgroundExecutor.cancelAll("eventsThread", true);
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Registers the detached fragment with the application's ref watcher.
		AutomapApplication.getRefWatcher(getActivity()).watch(this);
	}

	@Background(id = "eventsThread")
	protected void getEvents() {
		StoreManager.getInstance().getStore(Stores.EVENTS_TYPES);

		Events eventStore = (Events) StoreManager.getInstance().getStore(
				Stores.EVENTS);
		List<Event> events = eventStore.getEventsByGlonassId(glonassId);
		if (!events.isEmpty()) {
			// newest events first
			Collections.sort(events, new Comparator<Event>() {
				@Override
				public int compare(Event lhs, Event rhs) {
					// Compares getDataFrom in descending order: for a lhs of 100 and a rhs of 200,
					// it returns 1, so 200 comes first.
					return (lhs.getDataFrom().longValue() == rhs.getDataFrom().longValue()) ? 0 : (lhs.getDataFrom().longValue() < rhs.getDataFrom().longValue()) ? 1 :-1;
				}
			});
		}
		setEvents(events);
	}

	@UiThread
	protected void setEvents(List<Event> events) {
		// With no events, the existEvents view stays visible and no adapter is set. The dialog is
		// dismissed either way.
		if (!events.isEmpty()) {
			existEvents.setVisibility(View.GONE);
			EventsArrayAdapter eventsArrayAdapter = new EventsArrayAdapter(getActivity(), events);
			eventsList.setAdapter(eventsArrayAdapter);
		}

		dismissProgressDialog();
	}
}
