/*
 * Stores and reads timestamped latitude and longitude rows in one SQLite table. The constructor
 * hands the create statement and version 1 to DatabaseService and opens the database at once, so
 * both methods can use the inherited database handle straight away. Rows are stamped on insert and
 * read back one calendar day at a time.
 */
package com.cn.belveto.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.cn.belveto.utils.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DatabaseHelper extends DatabaseService {

    public static final String DB_NAME = Constants.APP_IDENTIFIER + ".db";
    private static final String LOCATION_TABLE_NAME = "LocationHistory";

    private final static String CreateLocationTableStatement = "create table if not exists LocationHistory  (itemId INTEGER PRIMARY KEY AUTOINCREMENT, latitude REAL,longitude REALT, creationTime DATETIME);";


    public DatabaseHelper(Context mContext, String dbPath) {
        super(mContext, DB_NAME, 1, Arrays.asList(CreateLocationTableStatement));
        this.open();
    }

    public void insertLocation(LocationItem location){

        ContentValues values = new ContentValues();

        // The stored time is the moment of insertion, not any time held by the LocationItem;
        // itemId is left to AUTOINCREMENT.
        values.put("creationTime",  DateUtility.dateToLongString(new Date()));
        values.put("latitude", location.getLatitude());
        values.put("longitude", location.getLongitude());

        database.insert(LOCATION_TABLE_NAME, null, values);
    }

    public List<LocationItem> queryLocationHistoryForDate(Date date){
        List<LocationItem> result = new ArrayList<>();

        Cursor c = null;

        try {
            String beginTimeString = DateUtility.dateToShortString(date);

            // Both bounds wrap the day's short date string D, giving D 00:00:00 through D 23:59:59
            // inclusive; SQLite datetime() normalises both sides before comparing, and a stored
            // value it cannot parse yields NULL and is left out.
            String whereStatement = String.format("datetime(creationTime)>=datetime('%s') and datetime(creationTime)<=datetime('%s') ",
                    beginTimeString + " 00:00:00",
                    beginTimeString+ " 23:59:59");

            c = database.query(
                    LOCATION_TABLE_NAME,
                    new String[]{"itemId", "latitude", "longitude","creationTime"},
                    whereStatement, null,
                    null, null,null, null);

            // Columns are read by position in projection order itemId, latitude, longitude,
            // creationTime; with zero rows the loop never runs and an empty list is returned.
            int numRows = c.getCount();

            c.moveToFirst();

            for (int i = 0; i < numRows; ++i) {
                LocationItem entity = new LocationItem();

                entity.setItemId(c.getInt(0));
                entity.setLatitude(c.getDouble(1));
                entity.setLongitude(c.getDouble(2));
                entity.setCreationTime(DateUtility.stringToLongDate(c.getString(3)));

                result.add(entity);

                c.moveToNext();
            }
        }catch (SQLException ex){
            // An SQLException is only printed, so the caller gets whatever rows were added before
            // it.
            ex.printStackTrace();
        }finally {

            if(c!=null&&!c.isClosed()){
                c.close();
            }
        }



        return result;
    }



}
