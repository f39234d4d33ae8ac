/*
 * Shows a list of mammal records as markers on a Google map, fits the camera to them, and slides
 * up a detail panel when a marker is tapped. The map arrives asynchronously, and onMapReady wires
 * the listeners before initializeMarkers pairs each map marker id with its ItemMammalDTO in a
 * CustomMarker. onMarkerClick uses those pairs to fill the panel. A long press stores the tapped
 * position in DataStore.observationPosition and asks whether to start an observation, which opens
 * the mammal list. A static snapshot taken when state is saved can be appended back into mammals
 * and turned into markers on resume.
 */
package cz.selvibex.mammalsonline.fragments;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import cz.selvibex.atlascore.DataStore;
import cz.selvibex.atlascore.Utils;
import cz.selvibex.atlascore.data.CustomMarker;
import cz.selvibex.atlascore.data.ItemMammalDTO;
import cz.selvibex.mammalsonline.MainActivity;
import cz.selvibex.mammalsonline.R;

import java.util.ArrayList;
import java.util.List;

 public class MammalsMapFragment extends Fragment implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMyLocationChangeListener, OnMapReadyCallback{

    /**
     * When set before the view is created, onCreateView shows the long-press hint once and then
     * clears this flag.
     */
    public boolean showInfoToast = false;

    private View rootView;
    /**
     * Static, so the snapshot is shared by every instance; onSaveInstanceState fills it only while
     * it is null, so later saves keep the first snapshot.
     */
    public static ArrayList<ItemMammalDTO> savedMammals;
    private GoogleMap googleMap;
    private MapView mapView;

    /**
     * False until the first camera fit; the first fit animates, and every later fit jumps straight
     * to the bounds.
     */
    private boolean wasZoomed;
    /**
     * One entry per map marker added by initializeMarkers, holding the marker id and its record;
     * onMarkerClick searches it by id.
     */
    private List<CustomMarker> markers = new ArrayList<CustomMarker>();
    /**
     * Labels for the map-type dialog; index 0 is the normal map and index 1 is satellite, matching
     * the cases in showDialogLayers.
     */
    private CharSequence[] layers;
    private int selectedLayers = 0;
    /**
     * Kept as a field so the item listener created in showDialogLayers can dismiss the dialog that
     * owns it.
     */
    private AlertDialog dialogLayers;
    /**
     * Detail panel whose height is animated from its measured height to 220 dp when a marker is
     * tapped, and back to 0 when the map is tapped.
     */
    private RelativeLayout mammalLayout;

    /**
     * Lets the first location fix centre the map, and only while mammals is empty; it is cleared
     * after that single move.
     */
    private boolean showMyPos = true;

    /**
     * Shared by both buttons of the long-press dialog, which tells them apart by the button
     * constant in which.
     */
    DialogInterface.OnClickListener dialogAddObservationListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:

                    // The list gets its own clones of each DataStore.ListMammals entry; an entry
                    // whose clone throws is printed and left out.
                    ListMammalFragment list = new ListMammalFragment();
                    for(ItemMammalDTO m : DataStore.ListMammals) {
                        try {
                            list.mammals.add((ItemMammalDTO)m.clone());
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                    }
                    ListMammalFragment.isObservationClicked = true;
                    android.app.FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, list, "LIST_MAMMALS");
                    // Added to the back stack so that Back returns to this map.
                    transaction.addToBackStack(null);
                    transaction.commit();

                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    // A No answer clears the position that onMapLongClick stored before showing
                    // the dialog.
                    DataStore.observationPosition = null;

                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivity.isListAll = false;

        // The order of these labels must match the indices handled in showDialogLayers.
        layers = new CharSequence[2];
        layers[0] = getResources().getString(R.string.defaultLayer);
        layers[1] = getResources().getString(R.string.satelliteLayer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is reused across view recreation and is reinflated only after onDestroyView has
        // detached and nulled it.
        if(rootView == null)
        {
            rootView = inflater.inflate(R.layout.map_fragment, container, false);

            //inicializace layoutu pro popisek bodu
            mammalLayout = rootView.findViewById(R.id.coreDetailLayout);
            ImageButton btnLayers = rootView.findViewById(R.id.btnLayers);
            btnLayers.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showDialogLayers();
                }
            });
        }

        // MapView needs its onCreate before getMapAsync, and later lifecycle calls are forwarded
        // to it. Any failure here is printed, and the view is returned anyway.
        try {
            mapView = rootView.findViewById(R.id.mapFragment);
            mapView.onCreate(savedInstanceState);
            mapView.getMapAsync(this);
            MapsInitializer.initialize(getActivity());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        if(showInfoToast) {
            Toast.makeText(getActivity(), getResources().getString(R.string.longClickInsertObservation), Toast.LENGTH_LONG).show();
            showInfoToast = false;
        }

        return rootView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Forwards the pause to MapView; this relies on mapView having been found in onCreateView.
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
        // The view is detached and dropped only if it still has a parent; otherwise it is kept and
        // returned again by the next onCreateView.
        if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
            rootView = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        mapView.onResume();
        // The snapshot is appended to mammals, and markers are rebuilt, only when the fragment
        // manager holds an added fragment under R.id.mapFragment and a snapshot exists.
        Fragment mapFragment = getFragmentManager().findFragmentById(R.id.mapFragment);
        if (mapFragment != null && mapFragment.isAdded())
        {
            if (savedMammals != null) {
                for (ItemMammalDTO item : savedMammals) {
                    mammals.add(item);
                }
                initializeMarkers();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        mapView.onSaveInstanceState(outState);

        // The snapshot holds clones, so later changes to mammals do not touch it; an item whose
        // clone fails is skipped.
        if(savedMammals == null) {
            savedMammals = new ArrayList<ItemMammalDTO>();
            for(ItemMammalDTO item : mammals)
                    try {
                        savedMammals.add((ItemMammalDTO)item.clone());
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onMapClick(LatLng point) {
        // Collapses the detail panel from its current measured height to 0 over 500 ms by
        // rewriting its layout height on each animation frame.
        ValueAnimator slideAnim = ValueAnimator.ofInt(mammalLayout.getMeasuredHeight(), 0);
        slideAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = mammalLayout.getLayoutParams();
                layoutParams.height = val;
                mammalLayout.setLayoutParams(layoutParams);
            }
        });
        slideAnim.setDuration(500);
        slideAnim.start();
    }

    /**
     * Records to plot; initializeMarkers reads it when the map is ready. If it is empty, no
     * markers are drawn and the first location fix may centre the map.
     */
    public ArrayList<ItemMammalDTO> mammals = new ArrayList<ItemMammalDTO>();
    @Override
    public void onMapLongClick(LatLng point) {
        // Stored as [latitude, longitude] in DataStore before the dialog opens, so the observation
        // flow can read it; the No button clears it.
        final double[] position = new double[]{ point.latitude, point.longitude };

        DataStore.observationPosition = position;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.insertObservationToPosition).setPositiveButton(R.string.yes, dialogAddObservationListener)
                .setNegativeButton(R.string.no, dialogAddObservationListener).show();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Linear search through markers comparing ids; the panel is filled from the first match
        // and the loop then stops.
        String markerId = marker.getId();

        CustomMarker customMarker;
        for(int i = 0; i < markers.size(); i++)
        {
            customMarker = markers.get(i);
            // The cast runs for every entry before the id is compared, so each stored itemObject
            // is expected to be an ItemMammalDTO.
            final ItemMammalDTO m = ((ItemMammalDTO)customMarker.itemObject);
            if(customMarker.getCustomMarkerId().compareTo(markerId) == 0)
            {
                TextView txtTitle = mammalLayout.findViewById(R.id.txvTitleDetail);
                TextView txtTitleLat = mammalLayout.findViewById(R.id.txvTitleDetailLat);
                TextView txtGenus = mammalLayout.findViewById(R.id.txvGenus);
                TextView txtNote = mammalLayout.findViewById(R.id.txvNote);
                TextView txtGPS = mammalLayout.findViewById(R.id.txvGPS);
                ImageView imgLinkTo = mammalLayout.findViewById(R.id.imgGPS);
                ImageView imgDetail = mammalLayout.findViewById(R.id.imgShowDetail);

                txtTitle.setText(m.Title);
                txtTitleLat.setText(m.TitleLatin);
                txtGenus.setText(m.Genus);
                txtNote.setText(m.Note);
                txtGPS.setText(Utils.convertGpsToString(m.Lat, m.Lon));

                // The clipboard gets the raw latitude and longitude joined by one space, while the
                // panel shows the Utils.convertGpsToString form.
                final String gps = String.valueOf(m.Lat) + " " + String.valueOf(m.Lon);
                imgLinkTo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager clipboard =
                                (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("GPS", gps);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(getActivity(), getActivity().getString(R.string.gpsCopied), Toast.LENGTH_LONG).show();
                    }
                });

                imgDetail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the detail screen only when Utils reports a network; otherwise it
                        // shows an error dialog with a single OK button.
                        if(!Utils.isNetworkAvailable(getActivity()))
                        {
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                            alertDialog.setTitle(R.string.error);
                            alertDialog.setMessage(getActivity().getResources().getString(R.string.noInternetConnection));
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.show();
                        }
                        else {

                            DetailMammalFragment details = new DetailMammalFragment();
                            details.Mammal = m;

                            // Puts the new detail fragment's playback fields into a stopped state
                            // before it is shown.
                            details.isPaused = false;
                            details.isPlay = false;
                            details.mTimer = null;

                            android.app.FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                            transaction.replace(R.id.container, details);
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
                    }
                });

                // Converts 220 dp to pixels for the panel's target height; at a density of 2.0
                // this gives 440 px.
                int dp = 220;
                Resources r = getResources();
                int px = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());

                ValueAnimator anim = ValueAnimator.ofInt(mammalLayout.getMeasuredHeight(), px);
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int val = (Integer) valueAnimator.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = mammalLayout.getLayoutParams();
                        layoutParams.height = val;
                        mammalLayout.setLayoutParams(layoutParams);
                    }
                });
                anim.setDuration(500);
                anim.start();
                break;
            }
        }
        // Returning false leaves the map's default marker-click behaviour in place, in addition to
        // the panel opening.
        return false;
    }

    @Override
    public void onMyLocationChange(Location location) {
        // Centres the map on the first fix and then animates the zoom to level 13 only when there
        // are no mammals to show. If mammals is non-empty, the flag stays set and later fixes are
        // checked again.
        if(showMyPos) {
            if(mammals.size() == 0) {
                CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
                CameraUpdate zoom = CameraUpdateFactory.zoomTo(13);

                googleMap.moveCamera(center);
                googleMap.animateCamera(zoom);

                showMyPos = false;
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap gm) {
        // The steps run in order, and an exception in one is printed and skips the rest, including
        // the markers.
        this.googleMap = gm;

        try {
            initializeUiSettings();
            initializeMapLocationSettings();
            initializeMapType();
            initializeMarkers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initializeUiSettings()
    {
        googleMap.getUiSettings().setCompassEnabled(true);
        // Rotation is turned off, so the map stays north-up, while tilt and zoom controls remain
        // available.
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);

        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnMapClickListener(this);
        googleMap.setOnMapLongClickListener(this);
        googleMap.setOnMyLocationChangeListener(this);
    }

    private void initializeMapLocationSettings()
    {
        try {
            // A SecurityException, thrown when location permission is missing, is swallowed; the
            // map then runs without the my-location layer.
            googleMap.setMyLocationEnabled(true /* myLocationEnabled */);
        }
        catch (SecurityException e) {
        }
    }

    private void initializeMapType(){
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    private void showDialogLayers()
    {
        AlertDialog.Builder alertLayers = new AlertDialog.Builder(getActivity());
        alertLayers.setTitle(getResources().getString(R.string.mapType));
        // The current choice is pre-checked; picking an item records its index, switches the map
        // type and closes the dialog.
        alertLayers.setSingleChoiceItems(layers, selectedLayers, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        selectedLayers = 0;
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        break;
                    case 1:
                        selectedLayers = 1;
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

    private void initializeMarkers() {
        // Returns early on an empty list, because LatLngBounds.Builder.build throws when no point
        // has been included.
        if(mammals.size() == 0)
            return;

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        String markerId;
        for(ItemMammalDTO item : mammals) {

            CustomMarker cm = new CustomMarker();
            cm.itemObject = item;

            cm.setCustomMarkerLatitude(item.Lat);
            cm.setCustomMarkerLongitude(item.Lon);

            LatLng newPoint = new LatLng(cm.getCustomMarkerLatitude(), cm.getCustomMarkerLongitude());
            MarkerOptions mo = new MarkerOptions().position(newPoint).icon(BitmapDescriptorFactory.defaultMarker());
            // The marker id returned by the map is what links a later marker click back to this
            // record.
            Marker m = googleMap.addMarker(mo);

            markerId = m.getId();
            cm.setCustomMarkerId(markerId);

            //store MARKER to object
            markers.add(cm);

            builder.include(m.getPosition());
        }

        // The camera is fitted to the bounds of all markers with 60 px of padding.
        final LatLngBounds bounds = builder.build();
        try {
            // The first fit animates and sets wasZoomed; later fits, such as the rebuild on
            // resume, move the camera immediately.
            if(wasZoomed) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 60));
            }
            else {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 60));
                wasZoomed = true;
            }
        } catch (IllegalStateException e) {
            // map not laid out yet; retry once it has loaded
            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    // Makes the same animate-or-jump choice as the direct attempt above, so
                    // wasZoomed is set by whichever path runs first.
                    if(wasZoomed) {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 60));
                    }
                    else {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 60));
                        wasZoomed = true;
                    }
                }
            });
        }
    }

}
