package com.cn.belveto.map;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cn.belveto.MyApplication;
import com.cn.belveto.R;
import com.cn.belveto.utils.Constants;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Summary of one ride from its bundle: "distance" in km, "timeLong" in seconds, "time" the start
 * in epoch seconds, "topSpeed" in km/h and "location", the route as JSON text, which may be
 * absent. Distance and speed show in the user's unit; the route is drawn with start and end
 * markers.
 */
public class ActivitiesToHistory extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener {

    private static final String TAG = "ActivitiesToHistory";
    /**
     * Stays empty when the route is absent. If parsing fails partway, it keeps the points read
     * before the bad entry.
     */
    private final List<LatLng> points = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activities_to_history);
        MyApplication.addActivity(this);
        ((TextView) findViewById(R.id.normal_top_bar_title)).setText(R.string.history_title);
        findViewById(R.id.normal_top_bar_back).setOnClickListener(this);

        Bundle bundle = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        // A missing unit counts as Mile, as in the history list.
        boolean km = Constants.PREFERENCES_UNIT_STATE_KM.equals(MyApplication.preferences.getString(
                Constants.PREFERENCES_UNIT_STATE, Constants.PREFERENCES_UNIT_STATE_MILE));
        // Kilometres to miles: 10 km * 0.6213712 = 6.21 miles.
        double num = km ? 1 : 0.6213712;
        // Seconds to milliseconds for the date texts. The cast applies before the multiply, so
        // fractions are dropped: "1.5" gives 1000.
        long start = (long) toDouble(bundle.getString("time")) * 1000;

        ((TextView) findViewById(R.id.history_distance)).setText(getString(R.string.history_distance,
                String.format(Locale.CHINA, "%.2f", toDouble(bundle.getString("distance")) * num),
                getString(km ? R.string.rides_unit_km : R.string.rides_unit_mile)));
        ((TextView) findViewById(R.id.history_time)).setText(getString(R.string.history_time,
                ChangeToHour.change((int) toDouble(bundle.getString("timeLong")))));
        ((TextView) findViewById(R.id.history_top_speed)).setText(getString(R.string.history_top_speed,
                String.format(Locale.CHINA, "%.1f", toDouble(bundle.getString("topSpeed")) * num),
                getString(km ? R.string.main_speed_unit_km : R.string.main_speed_unit_mi)));
        ((TextView) findViewById(R.id.history_date)).setText(getString(R.string.history_date,
                ChangeToHour.changeTimeToDate(start), ChangeToHour.changeTimeToWeek(start)));

        // When null, only the map is shown, with no line and no markers. Otherwise it must be a
        // JSON array of objects with latitude and longitude keys.
        String location = bundle.getString("location");
        if (location != null) {
            try {
                JSONArray array = new JSONArray(location);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject point = array.getJSONObject(i);
                    // A missing key or a non-object element throws JSONException, which ends the
                    // loop.
                    points.add(new LatLng(point.getDouble("latitude"), point.getDouble("longitude")));
                }
            } catch (JSONException e) {
                // The summary still shows, and the map gets whatever points were read before the
                // failure.
                Log.e(TAG, "unreadable route: " + location, e);
            }
        }
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.history_map)).getMapAsync(this);
    }

    /** A missing or malformed value counts as 0. */
    private static double toDouble(String text) {
        if (text == null) {
            return 0;
        }
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // With no route, the map keeps its default camera and gets no markers.
        if (points.isEmpty()) {
            return;
        }
        Polyline route = googleMap.addPolyline(new PolylineOptions().add(points.toArray(new LatLng[points.size()])));
        route.setWidth(15f);
        route.setColor(Color.RED);
        // Geodesic segments follow the earth's curve between points instead of straight screen
        // lines.
        route.setGeodesic(true);
        LatLng first = points.get(0);
        // Green marker on the first point, red on the last. A one-point route puts both markers on
        // the same spot.
        googleMap.addMarker(new MarkerOptions().position(first)
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.location_green)).title(getString(R.string.history_start)));
        googleMap.addMarker(new MarkerOptions().position(points.get(points.size() - 1))
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.location_red)).title(getString(R.string.history_end)));
        // Centres on the start at zoom 15 rather than fitting the route, so a long ride's end may
        // be off screen.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(first, 15));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.normal_top_bar_back) {
            finish();
        }
    }
}
