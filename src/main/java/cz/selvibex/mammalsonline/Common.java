package cz.selvibex.mammalsonline;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.provider.Settings;

import cz.selvibex.atlascore.DataStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Location permission and GPS for the activity; the last known position is kept in
 * DataStore.gpsLat and gpsLon.
 */
public class Common {

    /**
     * True when the location permissions are granted. Otherwise they are asked for and the answer
     * comes to the activity's onRequestPermissionsResult.
     */
    public static boolean requestPermissions(Activity activity) {
        List<String> missing = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        if (missing.isEmpty())
            return true;

        activity.requestPermissions(missing.toArray(new String[0]), DataStore.REQUEST_ID_MULTIPLE_PERMISSIONS);
        return false;
    }

    /**
     * With GPS off, asks once a run to turn it on in the location settings. With GPS on, follows
     * the position; without the permission no position is known.
     */
    public static void turnOnGPS(final Activity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (!DataStore.hasAskedGPS) {
                DataStore.hasAskedGPS = true;
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.turnOnGPS)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
            return;
        }

        try {
            Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) {
                DataStore.gpsLat = last.getLatitude();
                DataStore.gpsLon = last.getLongitude();
            }
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    DataStore.gpsLat = location.getLatitude();
                    DataStore.gpsLon = location.getLongitude();
                }
            });
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * The last known position as {lat, lon}; 0, 0 while none is known.
     */
    public static double[] getPositionGPS() {
        if (DataStore.gpsLat == null || DataStore.gpsLon == null)
            return new double[]{0, 0};
        return new double[]{DataStore.gpsLat, DataStore.gpsLon};
    }
}
