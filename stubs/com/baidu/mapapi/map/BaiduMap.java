package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the Baidu map SDK (not served here; a map renderer): only the members the app
 * calls. It keeps what the screen sets so a run can read it back.
 */
public class BaiduMap {

    public static final int MAP_TYPE_NORMAL = 1;

    /** Told of taps on the map. */
    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        boolean onMapPoiClick(MapPoi poi);
    }

    /** Told of taps on a marker. */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView view;
    private final List<Marker> markers = new ArrayList<Marker>();
    private MapStatus status = new MapStatus(new LatLng(39.9042, 116.4074), 12);
    private int mapType;
    private InfoWindow infoWindow;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public void setMapStatus(MapStatusUpdate update) {
        status = update.status;
        view.postInvalidate();
    }

    public MapStatus getMapStatus() {
        return status;
    }

    /**
     * Casts to MarkerOptions, so only markers can be added here, while the SDK also takes other
     * overlays such as polylines.
     */
    public Marker addOverlay(OverlayOptions options) {
        Marker marker = new Marker((MarkerOptions) options);
        markers.add(marker);
        view.postInvalidate();
        return marker;
    }

    public void clear() {
        markers.clear();
        infoWindow = null;
        view.postInvalidate();
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public void showInfoWindow(InfoWindow window) {
        infoWindow = window;
        view.postInvalidate();
    }

    public void hideInfoWindow() {
        infoWindow = null;
        view.postInvalidate();
    }

    public InfoWindow getInfoWindow() {
        return infoWindow;
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /** A tap on the marker, as the map's user makes it. */
    public boolean clickMarker(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    /** A tap on the map away from the markers. */
    public void clickMap(LatLng point) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }
}
