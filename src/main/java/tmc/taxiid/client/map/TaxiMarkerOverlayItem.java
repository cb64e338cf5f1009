/*
 * Map overlay item that wraps a location entity and derives a marker type from its class: cars are
 * TAXI, or BRANDED_TAXI when branded, stands are STAND and companies COMPANY.
 */
package tmc.taxiid.client.map;

import com.google.android.maps.GeoPoint;

import de.android1.overlaymanager.ManagedOverlayItem;

import tmc.taxiid.client.data.Bedrijf;
import tmc.taxiid.client.data.Car;
import tmc.taxiid.client.data.LocationEntity;
import tmc.taxiid.client.data.Standplaats;

public class TaxiMarkerOverlayItem extends ManagedOverlayItem {
    public LocationEntity entity;
    /**
     * Left at the int default of 0 for any other entity class.
     */
    public int type;
    
    public TaxiMarkerOverlayItem(GeoPoint point, LocationEntity entity) {
            // The entity must be non-null, since its name is read before anything else.
            super(point, entity.name, entity.entityName);
            this.entity = entity;
            if (entity instanceof Car) { 
            	type = TaxiMarkerRenderer.TAXI;
            	if (((Car)entity).branded) type = TaxiMarkerRenderer.BRANDED_TAXI; 
            }
            else if (entity instanceof Standplaats) type = TaxiMarkerRenderer.STAND;
            else if (entity instanceof Bedrijf) type = TaxiMarkerRenderer.COMPANY;
    }
}
