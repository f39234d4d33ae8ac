/*
 * Lets the user choose where an observation happened and saves it with the ids, date and note that
 * the caller set. Each tap places or moves a single marker, shifts the camera so the marker sits
 * above the centre, and asks for confirmation. Yes writes the observation through DataStore and
 * pops the back stack, while No only recentres on the marker. The first location fix centres the
 * map, and the next camera change offers that fix as the position, as if it had been tapped.
 */
package cz.selvibex.mammalsonline.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import cz.selvibex.atlascore.AtlasNum;
import cz.selvibex.atlascore.DataStore;
import cz.selvibex.mammalsonline.R;

import java.util.List;

public class MapObserveFragment extends Fragment implements GoogleMap.OnMapClickListener, OnMapReadyCallback {

    private GoogleMap googleMap;
    private MapView mapView;

    private CharSequence[] layers;
    /**
     * Index of the chosen map type, pre-checked in the dialog; 0 is normal and 1 is satellite.
     */
    private int selectedLayer = 0;
    private AlertDialog dialogLayers;

    private boolean showMyPos = true;

    /**
     * The one marker on this map, created on the first tap and moved on each later tap.
     */
    private Marker observationMarker = null;
    /**
     * Position of the latest tap, read both by the Yes handler and by setNewCenter.
     */
    private LatLng markerLatLng = null;
    /**
     * Holds the first fix until the camera-change listener offers it and then clears it.
     */
    private LatLng myFirstLocation = null;

    /**
     * Set by the caller before any confirmation and passed unchanged to
     * DataStore.insertToObservation.
     */
    public List<Integer> ids;
    public int day, month, year;
    public String note;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layers = new CharSequence[2];
        layers[0] = getResources().getString(R.string.defaultLayer);
        layers[1] = getResources().getString(R.string.satelliteLayer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.map_observe_frg, container, false);

        ImageButton btnLayers = rootView.findViewById(R.id.btnLayers);
        btnLayers.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialogLayers();
            }
        });

        try {
            mapView = rootView.findViewById(R.id.mapObserve);
            mapView.onCreate(savedInstanceState);
            mapView.getMapAsync(this);
            MapsInitializer.initialize(getActivity());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Shows the tap hint each time the view is created.
        Toast.makeText(getActivity(), getResources().getString(R.string.shortClickInsertPosObservation), Toast.LENGTH_LONG).show();

        return rootView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check covers the case where finding or setting up the map view failed in
        // onCreateView.
        if(mapView != null)
            mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Only the MapView state is saved into outState here.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onMapClick(LatLng point) {
        // Stored first because the marker, setNewCenter and the Yes handler all read this field.
        markerLatLng = point;

        if (observationMarker == null)
        {
            MarkerOptions mo = new MarkerOptions().position(markerLatLng).icon(BitmapDescriptorFactory.defaultMarker());
            observationMarker = googleMap.addMarker(mo);
        }
        else
            observationMarker.setPosition(point);

        // Shifts the camera so the marker sits 250 px above the centre while the dialog is shown.
        setNewCenter(true);

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getResources().getString(R.string.observation));
        alert.setMessage(R.string.insertObservationToPosition);
        alert.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Saves at markerLatLng as it stands when Yes is pressed, tagged with
                // AtlasNum.MAMMALS.
                DataStore.insertToObservation(ids, day, month, year, markerLatLng.latitude, markerLatLng.longitude, note, AtlasNum.MAMMALS);
                Toast.makeText(getActivity(), getResources().getString(R.string.itemWasInsertedToObserve), Toast.LENGTH_SHORT).show();
                // Pops immediately, so the user returns to the previous screen once the
                // observation is saved.
                getFragmentManager().popBackStackImmediate();
                dialog.dismiss();
            }
        });
        alert.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // No keeps the marker and centres the camera on it without the offset.
                setNewCenter(false);
                dialog.dismiss();
            }
        });
        alert.show();
    }

    @Override
    public void onMapReady(GoogleMap gm) {
        this.googleMap = gm;
        try {
            initializeUiSettings();
            initializeMapLocationSettings();
            initializeMapType();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initializeUiSettings()
    {
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.setOnMapClickListener(this);

        googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                // Only the first fix is used; it centres and zooms the map, and it is stored so
                // the camera listener can offer it.
                if (showMyPos) {
                    myFirstLocation = new LatLng(location.getLatitude(), location.getLongitude());
                    CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
                    CameraUpdate zoom = CameraUpdateFactory.zoomTo(13);

                    googleMap.moveCamera(center);
                    googleMap.animateCamera(zoom);

                    showMyPos = false;
                }
            }
        });

        // once the camera has moved to the first location, offer it as the observation position
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                // Proposes the first fix as the observation point once, unless a point was already
                // tapped, then clears it so later camera moves do nothing.
                if (myFirstLocation != null && observationMarker == null) {
                    onMapClick(myFirstLocation);
                    myFirstLocation = null;
                }
            }
        });
    }

    private void initializeMapLocationSettings() {
        try {
            googleMap.setMyLocationEnabled(true /* myLocationEnabled */);
        }
        catch (SecurityException e) {
        }
    }

    private void initializeMapType() {
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    private void showDialogLayers() {
        AlertDialog.Builder alertLayers = new AlertDialog.Builder(getActivity());
        alertLayers.setTitle(getResources().getString(R.string.mapType));
        alertLayers.setSingleChoiceItems(layers, selectedLayer, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        selectedLayer = 0;
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        break;
                    case 1:
                        selectedLayer = 1;
                        googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        break;
                    default:
                        break;
                }
                dialogLayers.dismiss();
            }
        });
        dialogLayers = alertLayers.create();
        dialogLayers.show();
    }

    /**
     * Projects the marker to screen pixels and, when showActivity is set, targets a point 250 px
     * below it, so centring there leaves the marker 250 px above the centre; for example, a marker
     * at (540, 900) gives a target of (540, 1150). Without the flag, the target is the marker
     * itself.
     */
    private void setNewCenter(boolean showActivity) {
        Point markerPoint = googleMap.getProjection().toScreenLocation(markerLatLng);
        Point targetPoint = new Point();
        targetPoint.x = markerPoint.x;
        if(showActivity)
            targetPoint.y = markerPoint.y + 250;
        else
            targetPoint.y = markerPoint.y;
        LatLng targetLatLng = googleMap.getProjection().fromScreenLocation(targetPoint);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(targetLatLng);

        googleMap.moveCamera(cameraUpdate);
        googleMap.animateCamera(cameraUpdate);
    }
}
