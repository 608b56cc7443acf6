/*
 * Inserts two location fixes through the app's DatabaseHelper and reads them back by calendar day.
 * Both come back in insertion order with their coordinates and distinct ids. Each has a creation
 * time inside the window measured around the inserts. The day before and the day after return
 * nothing.
 */
package com.cn.belveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cn.belveto.core.ApplicationDelegate;
import com.cn.belveto.core.DatabaseHelper;
import com.cn.belveto.core.LocationItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

/** Job 21: the location history store. */
@RunWith(RobolectricTestRunner.class)
public class LocationHistoryTest {

    @Test
    public void fixesInsertedTodayAreListedForTodayOnly() {
        ApplicationDelegate delegate = ApplicationDelegate.getInstance();
        delegate.setDatabaseHelper(null); // the instance outlives the previous test's application
        delegate.initialize(RuntimeEnvironment.getApplication());
        DatabaseHelper db = delegate.getDatabaseHelper();

        // times are stored to the second
        long before = System.currentTimeMillis() / 1000 * 1000;
        db.insertLocation(fix(51.5007, -0.1246));
        db.insertLocation(fix(-33.8568, 151.2153));
        // after keeps its milliseconds. A truncated stored time is never later than the real time,
        // so the upper bound needs no rounding.
        long after = System.currentTimeMillis();

        List<LocationItem> today = db.queryLocationHistoryForDate(new Date(before));
        assertEquals(2, today.size());
        assertEquals(51.5007, today.get(0).getLatitude(), 1e-9);
        assertEquals(-0.1246, today.get(0).getLongitude(), 1e-9);
        assertEquals(-33.8568, today.get(1).getLatitude(), 1e-9);
        assertEquals(151.2153, today.get(1).getLongitude(), 1e-9);
        assertNotEquals(today.get(0).getItemId(), today.get(1).getItemId());
        for (LocationItem item : today) {
            long time = item.getCreationTime().getTime();
            assertTrue(time >= before && time <= after);
        }

        // One day is 86,400,000 ms. Shifting by it moves the query to the previous or the next
        // calendar day.
        long day = 24L * 60 * 60 * 1000;
        assertTrue(db.queryLocationHistoryForDate(new Date(before - day)).isEmpty());
        assertTrue(db.queryLocationHistoryForDate(new Date(after + day)).isEmpty());
    }

    /**
     * Only the coordinates are set. The id and creation time must come from insertLocation, as the
     * assertions above check.
     */
    private static LocationItem fix(double latitude, double longitude) {
        LocationItem item = new LocationItem();
        item.setLatitude(latitude);
        item.setLongitude(longitude);
        return item;
    }
}
