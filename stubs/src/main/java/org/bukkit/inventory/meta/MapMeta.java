// Stand-in for the Paper API's MapMeta: the map view a filled map shows.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public final class MapMeta extends ItemMeta {
    private MapView mapView;

    public void setMapView(MapView mapView) {
        this.mapView = mapView;
    }
}
