package com.draralor.automap.enums;

import com.draralor.automap.stores.CarModels;
import com.draralor.automap.stores.Cars;
import com.draralor.automap.stores.Events;
import com.draralor.automap.stores.EventsTypes;
import com.draralor.automap.stores.GaugeCategories;
import com.draralor.automap.stores.Groups;
import com.draralor.automap.stores.GroupsLayers;
import com.draralor.automap.stores.Icons;
import com.draralor.automap.stores.Marks;
import com.draralor.automap.stores.Organizations;
import com.draralor.automap.stores.Store;
import com.draralor.automap.stores.Tags;

/**
 * Every store of StoreManager: its alias and its class. The aliases of CARS and GROUPS equal the
 * JReportParamValueType codes "cars" and "groups", which look stores up by alias.
 */
public enum Stores {
	CARS("cars", Cars.class),
	GROUPS("groups", Groups.class),
	ORGANIZATIONS("organizations", Organizations.class),
	GROUPS_LAYERS("groups_layers", GroupsLayers.class),
	ICONS("icons", Icons.class),
	TAGS("tags", Tags.class),
	EVENTS("events", Events.class),
	EVENTS_TYPES("events_types", EventsTypes.class),
	CAR_MODELS("car_models", CarModels.class),
	MARKS("marks", Marks.class),
	GAUGE_CATEGORIES("gauge_categories", GaugeCategories.class);

	private final String alias;
	private final Class<? extends Store> storeClass;

	Stores(String alias, Class<? extends Store> storeClass) {
		this.alias = alias;
		this.storeClass = storeClass;
	}

	public String getAlias() {
		return alias;
	}

	public Class<? extends Store> getStoreClass() {
		return storeClass;
	}
}
