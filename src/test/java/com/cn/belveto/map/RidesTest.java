/*
 * Drives the app's ride tracking, ride summary and ride history screens under Robolectric and
 * checks them against a live web service at Constants.MY_BASE_URL. GPS fixes are fed through the
 * shadowed LocationManager, and each step advances the main looper through Host so that the app's
 * one-second clock ticks run. Every finished Volley request body is recorded in order, which lets
 * the history tests read the paging offset the app sent. Accounts and rides are created directly
 * over HTTP, and the login preferences are filled in the way the app's login screen would fill
 * them.
 */
package com.cn.belveto.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.cn.belveto.Host;
import com.cn.belveto.MyApplication;
import com.cn.belveto.R;
import com.cn.belveto.Vehicle;
import com.cn.belveto.activity.FragmentTracking;
import com.cn.belveto.bluetooth.LFBluetootService;
import com.cn.belveto.utils.Constants;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/** Ride tracking, ride summary and ride history, signed in against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RidesTest {
    /**
     * Worked example: 150 m is 150 / 111195 ≈ 0.001349 degrees, so route(22.5, 0, 150) ends near
     * latitude 22.501349.
     */
    private static final double M = 1 / 111195.0; // degrees of latitude per metre
    /** Form bodies of the app's finished Volley requests, in order. */
    private final List<String> sent = new ArrayList<>();
    /**
     * Set up in setUp, then read by fix() to inject locations and by the tests to count registered
     * location listeners.
     */
    private LocationManager gps;

    @Before
    public void setUp() throws Exception {
        // Host.prepare() supplies the context, and the GPS provider is enabled on it before any
        // screen asks for location.
        gps = (LocationManager) Host.prepare().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MyApplication.preferences.edit().putBoolean(Constants.PREFERENCES_FIRST_LAUNCHING, false).commit();
        // The listener fires for each request the queue finishes, including failed ones, so sent
        // also counts requests whose server could not be reached.
        MyApplication.queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                try {
                    // The body is the URL-encoded form, for example one containing "limit=10",
                    // which page() and request() hand back to the tests.
                    sent.add(new String(request.getBody(), "UTF-8"));
                } catch (Exception e) {
                    // Any failure to read a body fails the test here instead of leaving a gap in
                    // sent.
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    @After
    public void closeScreens() {
        Host.closeScreens();
    }

    @Test
    public void trackingRecordsRidesAndUploadsThem() throws Exception {
        Activity main = Host.launch();
        Vehicle vehicle = new Vehicle("AA:BB:CC:DD:EE:05", "Ride five");
        // The vehicle must accept the Bluetooth connection before frame() can deliver speed data
        // to the Tracking tab.
        LFBluetootService.getInstance().connect(vehicle.device.getAddress());
        vehicle.acceptConnection();
        main.findViewById(R.id.main_bottom_sport).performClick();
        // Idling here lets the tab's views and map fragment attach before signIn and the tab
        // switch that follows.
        Host.idle();
        // signed in (unit left at its default, miles) once the tab exists, then back to the tab
        String id = signIn("tracker%40rides.test").getString("id");
        main.findViewById(R.id.main_bottom_more).performClick();
        main.findViewById(R.id.main_bottom_sport).performClick();
        Host.idle();
        GoogleMap map = null;
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            // Keeps the map of the last FragmentTracking found; it stays null if the activity
            // holds no such fragment.
            map = f instanceof FragmentTracking ? mapOf(f.getChildFragmentManager(), R.id.map) : map;
        }
        TextView time = (TextView) main.findViewById(R.id.sport_text_time);
        TextView distance = (TextView) main.findViewById(R.id.sport_text_distance);
        TextView average = (TextView) main.findViewById(R.id.sport_text_avg_speed);
        main.findViewById(R.id.sport_button_start).performClick();
        awaitText(distance, "0.00 Mile"); // first tick, before any speed
        click(main, R.id.sport_button_pause);
        // The frame's bytes are passed as they stand, and the check below relies on them producing
        // the 15.7 MPH reading.
        vehicle.frame(0xF1, 0, 252);
        assertEquals("Speed: 15.7 MPH", ((TextView) main.findViewById(R.id.sport_text_speed)).getText().toString());
        // The pause button still reads Pause, so the ride is running at this point.
        assertEquals("Pause", click(main, R.id.sport_button_pause));
        double[] metres = {0, 150, 300, 360, 420}; // 360 is under 100 m from the route's last point
        // Each fix advances the clock by one second. The 360 m point lies only 60 m past the 300 m
        // point and is left out of the expected route, while 420 m is 120 m past it and is kept.
        for (double m : metres) {
            fix(22.5 + m * M, 5);
        }
        awaitText(time, "00:00:02"); // two more ticks at 25.2 km/h: 14 m in 3 s
        // The button now reads Resume, so the ride is paused. The 1.3 s wait then checks that the
        // displayed time stays at 00:00:02 while paused.
        assertEquals("Resume", click(main, R.id.sport_button_pause));
        Thread.sleep(1300);
        Host.idle();
        assertEquals(Arrays.asList("00:00:02", "0.01 Mile", "Average: 10.4 MPH"),
                Arrays.asList(time.getText().toString(), distance.getText().toString(), average.getText().toString()));
        List<LatLng> route = route(22.5, 0, 150, 300, 420);
        assertEquals(route, last(map).getPoints());

        main.findViewById(R.id.sport_button_finish).performClick();
        Activity summary = Host.follow(main);
        assertEquals(Arrays.asList("Distance: 0.01 miles", "Time: 00:00:03", "Top speed: 15.7 mph"), texts(summary).subList(2, 5));
        assertEquals(route, last(mapOf(((FragmentActivity) summary).getSupportFragmentManager(), R.id.history_map)).getPoints());
        // The web service lists the newest ride first, so index 0 is the ride just finished. Its
        // four points match the four route points drawn on the map.
        JSONObject saved = listed(id, 1).getJSONObject(0);
        assertEquals(summary.getIntent().getStringExtra("time"), saved.getString("time"));
        assertEquals(4, saved.getJSONArray("location").length());

        fix(22.6, 0); // between rides: joins no route
        assertEquals("Pause", click(main, R.id.sport_button_start));
        awaitText(distance, "0.00 Mile");
        assertEquals("Average: 0.0 MPH", average.getText().toString()); // no speed left from the first ride
        fix(22.7, 5); // 5 m/s is 18 km/h
        fix(22.7 + 150 * M, 5);
        // Only the two fixes of the second ride appear, so the 22.6 fix taken between rides
        // started nothing.
        assertEquals(route(22.7, 0, 150), last(map).getPoints());
        main.findViewById(R.id.sport_button_finish).performClick();
        summary = Host.follow(main);
        // 18 km/h is about 11.2 mph, which shows the top speed was reset rather than kept at the
        // first ride's 15.7.
        assertEquals("Top speed: 11.2 mph", texts(summary).get(4));
        assertEquals(route(22.7, 0, 150), last(mapOf(((FragmentActivity) summary).getSupportFragmentManager(), R.id.history_map)).getPoints());
        // With two rides stored, the newest one holds just its two points.
        assertEquals(2, listed(id, 2).getJSONObject(0).getJSONArray("location").length());
    }

    /** GPS starts once location is granted, and stops with the screen, as does a running ride's clock. */
    @Test
    public void trackingStartsGpsOnGrantAndReleasesItWithTheScreen() throws Exception {
        // Both location permissions start out denied, so neither the main screen nor the map may
        // register for GPS until a grant arrives.
        shadowOf(RuntimeEnvironment.getApplication())
                .denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity main = Host.launch();
        answerPermissions(main, PackageManager.PERMISSION_DENIED); // the main screen's own request
        main.findViewById(R.id.main_bottom_sport).performClick();
        Host.idle();
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
        answerPermissions(main, PackageManager.PERMISSION_GRANTED); // the map's
        // Exactly one listener was registered, and only after the grant.
        assertEquals(1, shadowOf(gps).getLocationUpdateListeners().size());

        main.findViewById(R.id.sport_button_start).performClick();
        awaitText((TextView) main.findViewById(R.id.sport_text_time), "00:00:01");
        // Closing the screens while the clock runs must remove the GPS listener and stop the
        // ticks. The 1.2 s wait that follows lets a stray tick surface during Host.idle().
        Host.closeScreens();
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
        Thread.sleep(1200);
        Host.idle(); // a tick reaching the closed tab would fail here
    }

    /** Answers the system's permission dialog the screen opened last, as the person would. */
    private static void answerPermissions(Activity screen, int answer) {
        // Drains every activity the screen started and keeps the last permission-request intent.
        // The screen must have opened one, or dialog is still null and the lookup below throws.
        Intent dialog = null;
        for (Intent next = shadowOf(screen).getNextStartedActivity(); next != null; next = shadowOf(screen).getNextStartedActivity()) {
            dialog = "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()) ? next : dialog;
        }
        String[] names = dialog.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, answer);
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // The shadow application is granted the permissions too, so later permission checks
            // agree with the result that is delivered.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        // The result comes back through the screen's activity-result path, carrying the same names
        // and one result per name.
        shadowOf(screen).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        Host.idle();
    }

    @Test
    public void historyListsRidesByDayRefreshesLoadsMoreAndOpensOne() throws Exception {
        // Kilometres are selected here so rows read "km". The last test leaves the default in
        // place and gets miles.
        MyApplication.preferences.edit().putString(Constants.PREFERENCES_UNIT_STATE, Constants.PREFERENCES_UNIT_STATE_KM).commit();
        String token = signIn("history%40rides.test").getString("token");
        // twelve rides, four a day over three days, newest first
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        List<String> rows = new ArrayList<>();
        for (int k = 1; k <= 12; k++) {
            // Worked example for k = 5: (5 - 1) / 4 = 1 day back, minus 300 s, giving yesterday at
            // 11:55. Rides 1 to 4 fall today at 11:59 down to 11:56.
            long time = noon.getTimeInMillis() / 1000 - (k - 1) / 4 * 86400 - k * 60;
            save(token, time, k);
            // Only the first ride of each day, where (k - 1) % 4 == 0, carries the day heading.
            // For k = 3 the row reads "Distance: 3.00 km Time: 00:03:00".
            rows.add(((k - 1) % 4 == 0 ? day(time) + " " : "") + "Distance: " + k + ".00 km Time: " + String.format("00:%02d:00", k));
        }
        ActivitiesAcvitity history = history(Host.launch());
        ListView list = (ListView) history.findViewById(R.id.listView);
        // The first load asks from offset 0 and shows ten rows. A refresh asks from 0 again, and
        // load more continues from the ten rows held.
        assertTrue(request(1).contains("limit=0"));
        assertEquals(rows.subList(0, 10), rows(list));
        assertTrue(page(list, false).contains("limit=0"));
        assertEquals(rows.subList(0, 10), rows(list));
        assertTrue(page(list, true).contains("limit=10"));
        assertEquals(rows, rows(list));

        ((ViewGroup) list.getAdapter().getView(list.getHeaderViewsCount() + 4, null, list)).findViewById(R.id.rl_item).performClick();
        // The row at header count + 4 is ride k = 5, saved with 5 km, 300 s, a top speed of 20 and
        // a route at latitude 5.
        Activity summary = Host.follow(history);
        assertEquals(Arrays.asList("Distance: 5.00 km", "Time: 00:05:00", "Top speed: 20.0 km/h"), texts(summary).subList(2, 5));
        assertEquals(route(5, 0, 150), last(mapOf(((FragmentActivity) summary).getSupportFragmentManager(), R.id.history_map)).getPoints());
    }

    @Test
    public void historyWithoutRidesSignedOutOrOffline() throws Exception {
        Activity main = Host.launch();
        signIn("new%40rides.test");
        ListView list = (ListView) history(main).findViewById(R.id.listView);
        // Opening history sends one request, which returns no rides for a new account.
        request(1);
        assertEquals(new ArrayList<String>(), rows(list));
        page(list, true); // load more on nothing
        assertEquals(new ArrayList<String>(), rows(list));
        // the server out of reach: no rows to pull or load more on
        Constants.MY_BASE_URL = "http://127.0.0.1:1/Model/";
        list = (ListView) history(main).findViewById(R.id.listView);
        // This is request 3: one for the first open, one for load more, and now one for the second
        // open.
        request(3);
        page(list, false);
        page(list, true);
        assertEquals(new ArrayList<String>(), rows(list));

        MyApplication.preferences.edit().putBoolean(Constants.PREFERENCES_ISLOGIN, false).commit();
        history(main);
        // A signed-out user gets a toast instead of a request.
        assertEquals("Log in to see your ride history", ShadowToast.getTextOfLatestToast());
        MyApplication.preferences.edit().putBoolean(Constants.PREFERENCES_ISLOGIN, true).commit();
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        history(main);
        assertEquals("Please check the network connection", ShadowToast.getTextOfLatestToast());
        // The five requests are 2 against the reachable server and 3 against the unreachable one.
        // The signed-out and offline opens add none.
        assertEquals(5, sent.size());
    }

    /** Days are local days, rows carry miles by default, and each page starts where the rows held end. */
    @Test
    public void historyDaysUnitsAndPageOffsets() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // day() and the app both format with the default zone, so fixing it to Tokyo makes the
        // expected day headings match. The finally block restores the previous zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            String token = signIn("pages%40rides.test").getString("token");
            Calendar last = Calendar.getInstance();
            last.set(2026, Calendar.MARCH, 10, 23, 59, 59);
            // 25 rides 6 h apart from 23:59:59 back: 4 a day, the day's last at 05:59:59 (20:59:59 UTC the day before)
            List<String> rows = new ArrayList<>();
            for (int k = 0; k < 25; k++) {
                // 21600 s is 6 h. Rides k = 0 to 3 share the last day, and k = 4 starts the
                // previous one.
                long time = last.getTimeInMillis() / 1000 - k * 21600;
                save(token, time, k + 1);
                // Example: ride k = 0 is 1 km, so 1 × 0.6213712 gives "0.62 miles".
                rows.add((k % 4 == 0 ? day(time) + " " : "") + "Distance: " + String.format(Locale.US, "%.2f", (k + 1) * 0.6213712)
                        + " miles Time: " + String.format("00:%02d:00", k + 1));
            }
            ActivitiesAcvitity history = history(Host.launch());
            ListView list = (ListView) history.findViewById(R.id.listView);
            request(1);
            assertEquals(rows.subList(0, 10), rows(list));
            assertTrue(page(list, true).contains("limit=10"));
            // Offsets follow the rows held: 10, then 20. Twenty-five rides then fill the list.
            assertTrue(page(list, true).contains("limit=20"));
            assertEquals(rows, rows(list));
            // With all 25 held, load more asks from 25 and gets nothing new.
            assertTrue(page(list, true).contains("limit=25"));
            assertEquals(rows, rows(list));
            assertTrue(page(list, false).contains("limit=0"));
            assertEquals(rows.subList(0, 10), rows(list));
            assertTrue(page(list, true).contains("limit=10"));
            // After a refresh back to ten rows, load more resumes from 10, not from 25.
            assertEquals(rows.subList(0, 20), rows(list));

            ((ViewGroup) list.getAdapter().getView(list.getHeaderViewsCount(), null, list)).findViewById(R.id.rl_item).performClick();
            Activity summary = Host.follow(history);
            // Top speed 20 km/h shows as 12.4 mph with the miles default.
            assertEquals(Arrays.asList("Date: 2026-03-10 Tuesday", "Distance: 0.62 miles", "Time: 00:01:00", "Top speed: 12.4 mph"),
                    texts(summary).subList(1, 5));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** A GPS fix at this latitude, a second after the last one. */
    private void fix(double latitude, float speed) {
        // Longitude stays at 114.0, so routes differ only in latitude. Speed is in metres per
        // second.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(114.0);
        fix.setAltitude(12);
        fix.setSpeed(speed);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(gps).simulateLocation(fix);
        // Advancing one second lets a clock tick run between fixes.
        Host.idleFor(1000);
    }

    /**
     * Builds the expected polyline points, one LatLng per metre offset along a fixed longitude.
     */
    private static List<LatLng> route(double latitude, double... metres) {
        List<LatLng> route = new ArrayList<>();
        for (double m : metres) {
            route.add(new LatLng(latitude + m * M, 114.0));
        }
        return route;
    }

    /**
     * The most recently added polyline. A map with none makes get(-1) throw.
     */
    private static com.google.android.gms.maps.model.Polyline last(GoogleMap map) {
        return map.getPolylines().get(map.getPolylines().size() - 1);
    }

    /** The map a SupportMapFragment hands out. */
    private static GoogleMap mapOf(FragmentManager fm, int id) {
        // A one-slot array holds the result, since the anonymous callback can only write to a
        // final reference.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fm.findFragmentById(id)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // Idling runs the map-ready callback. If it has not run, null is returned.
        Host.idle();
        return map[0];
    }

    /** Clicks a button; returns the pause button's text after it. */
    private static String click(Activity main, int id) {
        // Reading the pause button afterwards exposes the ride state: Pause means running, Resume
        // means paused.
        main.findViewById(id).performClick();
        Host.idle();
        return ((TextView) main.findViewById(R.id.sport_button_pause)).getText().toString();
    }

    /**
     * Polls with Host.waitFor, then asserts, so a timeout reports the expected text against the
     * actual one.
     */
    private static void awaitText(final TextView view, final String text) throws Exception {
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getText().toString().equals(text);
            }
        });
        assertEquals(text, view.getText().toString());
    }

    /**
     * Host.texts collects the window's texts in view order. The tests pick the summary lines by
     * position, for example subList(2, 5).
     */
    private static List<String> texts(Activity screen) {
        return Host.texts(screen.getWindow().getDecorView());
    }

    /** The history screen, opened from the Tracking tab's history button. */
    private static ActivitiesAcvitity history(Activity main) {
        // History opens from the Tracking tab's top button, and the activity that button starts is
        // returned.
        main.findViewById(R.id.main_bottom_sport).performClick();
        Host.idle();
        main.findViewById(R.id.sport_top_iv).performClick();
        return (ActivitiesAcvitity) Host.follow(main);
    }

    /** Each ride row as the list shows it: "[weekday day ]distance time". */
    private static List<String> rows(ListView list) {
        // Walks only the data positions between the header and footer views. A null adapter yields
        // an empty list.
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            rows.add(TextUtils.join(" ", Host.texts(adapter.getView(i, null, list))));
        }
        return rows;
    }

    /** Pulls to refresh or taps Load more, waits for the answer; returns the request's form. */
    private String page(ListView list, boolean more) throws Exception {
        // The count is taken before acting, so the request returned is the one this action
        // triggers.
        int before = sent.size();
        if (more) {
            // The last adapter position is the load-more footer, and its first child is the
            // button.
            ListAdapter adapter = list.getAdapter();
            ((ViewGroup) adapter.getView(adapter.getCount() - 1, null, list)).getChildAt(0).performClick();
        } else {
            // Down at y 60, then move and up at y 400, gives a 340-pixel drag downward, which
            // pulls the list to refresh.
            long t = SystemClock.uptimeMillis();
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
                list.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 50, action == MotionEvent.ACTION_DOWN ? 60 : 400, 0));
            }
        }
        // Two seconds of looper time lets the refresh or load-more request go out and its answer
        // be delivered.
        Host.idleFor(2000);
        return request(before + 1);
    }

    /** The n-th request the app sent, once its answer has been delivered. */
    private String request(final int n) throws Exception {
        // n counts from 1 in the order requests finished. The test fails if that many never
        // arrive.
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sent.size() >= n;
            }
        }));
        return sent.get(n - 1);
    }

    /**
     * Seconds are turned into milliseconds. The English weekday and date use the default zone.
     */
    private static String day(long seconds) {
        return new SimpleDateFormat("EEEE yyyy-MM-dd", Locale.ENGLISH).format(seconds * 1000);
    }

    /** Posts a form to the web-service stand-in; returns its JSON answer. */
    private static JSONObject web(String file, String form) throws Exception {
        // setDoOutput makes HttpURLConnection send a POST. The "\A" delimiter makes Scanner read
        // the whole answer as one token.
        HttpURLConnection c = (HttpURLConnection) new URL(Constants.MY_BASE_URL + file).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    /** Registers at the stand-in and keeps what LoginRegisterActivity keeps after a login. */
    private static JSONObject signIn(String email) throws Exception {
        // The email arrives already URL-encoded, so the %40 is turned back into @ for the stored
        // name.
        JSONObject user = web("user.php", "method=Eregister&firstName=Ann&lastName=Lee&password=secret1&email=" + email);
        MyApplication.preferences.edit().putBoolean(Constants.PREFERENCES_ISLOGIN, true)
                .putString(Constants.PREFERENCES_NAME, email.replace("%40", "@"))
                .putString(Constants.PREFERENCES_FIRST_NAME, user.getString("firstName"))
                .putString(Constants.PREFERENCES_USER_TOKEN, user.getString("token"))
                .putString(Constants.PREFERENCES_USER_ID, user.getString("id")).commit();
        return user;
    }

    /** Saves a ride of km kilometres and km minutes at 20 km/h, with a 150 m route at latitude km. */
    private static void save(String token, long time, int km) throws Exception {
        // The two route points lie 150 m apart at latitude km. Example: km = 3 runs from 3 to
        // about 3.001349.
        String route = "[{\"altitude\":1,\"longitude\":114.0,\"latitude\":" + km + "},{\"altitude\":1,\"longitude\":114.0,\"latitude\":"
                + (km + 150 * M) + "}]";
        // Time is in seconds. Worked example for km = 3: distance 3 and timeLong 180, which the
        // list shows as "00:03:00".
        web("activityRoute.php", "method=save&token=" + token + "&time=" + time + "&distance=" + km + "&timeLong=" + km * 60
                + "&topSpeed=20&location=" + URLEncoder.encode(route, "UTF-8"));
    }

    /** The rides the stand-in lists for this user, once there are n. */
    private static org.json.JSONArray listed(final String id, final int n) throws Exception {
        final org.json.JSONArray[] rides = new org.json.JSONArray[1];
        // Polls until the list holds exactly n rides, since the app's upload may finish after the
        // summary opens.
        assertTrue(Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // limit=0 and size=10 return the first page, newest ride first.
                rides[0] = web("activityRoute.php", "method=get&limit=0&size=10&id=" + id).getJSONArray("activity");
                return rides[0].length() == n;
            }
        }));
        return rides[0];
    }
}
