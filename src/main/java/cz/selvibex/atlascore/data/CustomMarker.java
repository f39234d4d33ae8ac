package cz.selvibex.atlascore.data;

/**
 * Ties a map marker, by the id the map gave it, to the item it shows and its position.
 */
public class CustomMarker {
    public Object itemObject;
    private String customMarkerId;
    private double customMarkerLatitude;
    private double customMarkerLongitude;

    public String getCustomMarkerId() {
        return customMarkerId;
    }

    public void setCustomMarkerId(String customMarkerId) {
        this.customMarkerId = customMarkerId;
    }

    public double getCustomMarkerLatitude() {
        return customMarkerLatitude;
    }

    public void setCustomMarkerLatitude(double customMarkerLatitude) {
        this.customMarkerLatitude = customMarkerLatitude;
    }

    public double getCustomMarkerLongitude() {
        return customMarkerLongitude;
    }

    public void setCustomMarkerLongitude(double customMarkerLongitude) {
        this.customMarkerLongitude = customMarkerLongitude;
    }
}
