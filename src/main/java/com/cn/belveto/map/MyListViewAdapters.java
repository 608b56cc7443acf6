/*
 * Binds a list of activity records to list rows and to sticky day headers, grouping records by
 * calendar day. The constructor scans the list once to find the index where each new day starts,
 * and keeps the first record's timestamp for each day. The section-index methods answer only from
 * those two arrays, so restore must rebuild them whenever the list changes. Each row shows the
 * distance in the unit stored in shared preferences, plus the duration. Tapping a row packs that
 * record, with its points serialized as a JSON string, into an intent for the history screen.
 */
package com.cn.belveto.map;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cn.belveto.MyApplication;
import com.cn.belveto.R;
import com.cn.belveto.utils.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Section i of the index is day i in list order, and mDate_location and mDate_list are parallel
 * arrays with one entry per day.
 */
public class MyListViewAdapters extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {

    private final Context mContext;
    private LayoutInflater mInflater;
    /**
     * This is the caller's list itself, not a copy: clear() empties it for the caller too, and
     * restore() rebuilds the day index from whatever it holds at that moment.
     */
    private List<ActivitiesInfo.ActivitiesBean> mList;
    /**
     * Ascending index in mList of the first record of each day; mDate_list holds that record's raw
     * timeInterval string at the same index.
     */
    private int[] mDate_location;
    private String[] mDate_list;
    private String unit_state;
    private double num=1;
    private JSONArray mLocationArray;
    private JSONObject jsonObject;

    private SharedPreferences preferences;
    private static final String TAG="MyListViewAdapters";

    public MyListViewAdapters(Context context, List<ActivitiesInfo.ActivitiesBean> list) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mList = list;
        // Must run before getDate, which sizes and fills its array from mDate_location.
        mDate_location=getLocationDate();
        mDate_list = getDate();
        mLocationArray=new JSONArray();

        preferences= MyApplication.preferences;

    }

    /**
     * Section labels are the unformatted timeInterval strings, not the date text used in headers.
     */
    private String[] getDate() {
        String[] strDate=new String[mDate_location.length];
        for (int i=0;i<mDate_location.length;i++){
            strDate[i]=mList.get(mDate_location[i]).getTimeInterval();
        }
        return strDate;
    }

    // Positions in mList where a new day starts
    private int[] getLocationDate() {
        // Each record's date is compared with the date of the current day start, so only a change
        // between neighbours opens a new day. Dates A,A,B,B,B,C give [0,2,5], while A,B,A gives
        // [0,1,2] with A counted twice. A timeInterval that is not a whole number makes
        // Long.valueOf throw.
        ArrayList<Integer> location = new ArrayList<Integer>();
        // timeInterval is in seconds, so multiplying by 1000 gives milliseconds. Index 0 is read
        // only after an empty list has returned no days.
        if (mList.isEmpty()) {
            return new int[0];
        }
        String str_date=ChangeToHour.changeTimeToDate(Long.valueOf(mList.get(0).getTimeInterval()) * 1000);
        location.add(0);
        for (int i = 1; i < (mList.size()); i++) {
            if (!ChangeToHour.changeTimeToDate(Long.valueOf(mList.get(i).getTimeInterval()) * 1000).equals(str_date)) {
                str_date = ChangeToHour.changeTimeToDate(Long.valueOf(mList.get(i).getTimeInterval()) * 1000);
                location.add(i);
            }
        }
        int[] locationArray = new int[location.size()];
        for (int i = 0; i < location.size(); i++) {
            locationArray[i] = location.get(i);
        }

        return locationArray;

    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        Log.d("listadapter",position+"");
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Every visible field is set again on each call because convertView may be a recycled row that
     * showed another record.
     */
    @Override
    public View getView(final int i, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.activities_listview_item, parent, false);

            holder.tv_distance = (TextView) convertView.findViewById(R.id.listview_item_distance);
            holder.tv_time = (TextView) convertView.findViewById(R.id.listview_item_time);
            holder.rl_item = (RelativeLayout) convertView.findViewById(R.id.rl_item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The unit is read on every bind, so a unit change in preferences shows up on rows as they
        // are redrawn.
        unit_state=preferences.getString(Constants.PREFERENCES_UNIT_STATE, Constants.PREFERENCES_UNIT_STATE_MILE);

        if (i >= 0) {
            final ActivitiesInfo.ActivitiesBean activitiesBean = mList.get(i);
            String distance_result = activitiesBean.getDistance();
            Log.i("MyListViewAdapters", "distance_result=" + distance_result + "----" + activitiesBean.getTime());
            // Distances are taken as kilometres: the KM branch multiplies by 1 and the mile branch
            // by 0.6213712, so "10" shows as 10.00 km or 6.21 miles. Any other stored value leaves
            // the distance text as it was.
            if (unit_state.equals(Constants.PREFERENCES_UNIT_STATE_KM)) {
                num=1;
                float distance=(float) ((Double.valueOf(distance_result))*num);
                // Locale.CHINA makes the decimal separator a dot whatever the device locale is.
                holder.tv_distance.setText("Distance: " + String.format(Locale.CHINA, "%.2f", distance) + " km");
            } else if (unit_state.equals(Constants.PREFERENCES_UNIT_STATE_MILE)) {
                num=0.6213712;
                float distance=(float) ((Double.valueOf(distance_result))*num);

                holder.tv_distance.setText("Distance: " + String.format(Locale.CHINA,"%.2f",distance) + " miles");
            }

            String time_string = activitiesBean.getTime();
            // The duration string must parse as an int, or Integer.valueOf throws;
            // ChangeToHour.change turns it into the displayed text.
            String time_result=ChangeToHour.change(Integer.valueOf(time_string));
            holder.tv_time.setText("Time: " + time_result);

            // A new listener replaces the old one on each bind, so a recycled row opens the record
            // it currently shows, with i captured for this bind.
            holder.rl_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("aaa","1111111111111111"+i);
                    switch (v.getId()) {
                        case R.id.rl_item:
                            // mList is read again at click time, so the record is whatever sits at
                            // index i then.
                            ActivitiesInfo.ActivitiesBean activitiesBean=mList.get(i);
                            Intent intent = new Intent();
                            intent.setClass(mContext, ActivitiesToHistory.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            Bundle bundle = new Bundle();
                            // These bundle keys equal the distance, time, top-speed and
                            // time-interval key values in Constants, but are written here as
                            // literals.
                            bundle.putString("distance", activitiesBean.getDistance());
                            bundle.putString("timeLong", activitiesBean.getTime());
                            bundle.putString("time", activitiesBean.getTimeInterval());
                            bundle.putString("topSpeed", activitiesBean.getTopSpeed());
                            List<ActivitiesInfo.ActivitiesBean.LocationBean>createLocationInfo=activitiesBean.getLocation();
                            // Only the clicked activity's points go to the history screen
                            mLocationArray=new JSONArray();
                            // Each pass serializes the whole array again and overwrites
                            // "location", so only the last pass's string, which holds all points,
                            // is kept. A record with no points sends no "location" extra.
                            for (int i=0;i<createLocationInfo.size();i++){
                                ActivitiesInfo.ActivitiesBean.LocationBean locationBeanInfo=createLocationInfo.get(i);
                                // Each coordinate must parse as a double, or Double.valueOf throws
                                // inside the click handler.
                                Double altitude=Double.valueOf(locationBeanInfo.getAltitude());
                                Double longtitude=Double.valueOf(locationBeanInfo.getLongitude());
                                Double latitude=Double.valueOf(locationBeanInfo.getLatitude());
                                jsonObject=changeDataToJson(altitude,longtitude,latitude);
                                mLocationArray.put(jsonObject);
                                String str=changeJsonToData(mLocationArray);
                                bundle.putString("location",str);
                            }
                            intent.putExtras(bundle);
                            mContext.startActivity(intent);
                            break;
                    }
                }
            });
        }
        return convertView;
    }

     /**
      * Builds the JSON text by hand from each element's three fields: one point (1.0, 2.0, 3.0)
      * gives [{"altitude":1.0,"longitude":2.0,"latitude":3.0}]. The closing bracket is added only
      * with the last element, so an empty array yields "[" alone. An element missing a key is
      * skipped after its stack trace is printed.
      */
     public String changeJsonToData(JSONArray mJsonArray){
         StringBuilder sb=new StringBuilder();
         sb.append("[");
         for (int i=0;i<mJsonArray.length();i++){
             try {
                 JSONObject jsonObject= (JSONObject) mJsonArray.get(i);
                 String altitude=jsonObject.getString("altitude");
                 String longtitude=jsonObject.getString("longitude");
                 String latitude=jsonObject.getString("latitude");
                 if (i==mJsonArray.length()-1){
                     sb.append("{\"altitude\":"+altitude+",\"longitude\":"+longtitude+",\"latitude\":"+latitude+"}]");
                 }else {
                     sb.append("{\"altitude\":"+altitude+",\"longitude\":"+longtitude+",\"latitude\":"+latitude+"},");
                 }
             } catch (JSONException e) {
                 e.printStackTrace();
             }
         }
         return sb.toString();
     }

    /**
     * JSONObject.put rejects NaN and infinite doubles with JSONException; the stack trace is
     * printed and the object is returned without that key and the keys after it.
     */
    public JSONObject changeDataToJson(double altitude,double longitude,double latitude){
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("altitude",altitude);
            jsonObject.put("longitude",longitude);
            jsonObject.put("latitude",latitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }


    @Override
    public Object[] getSections() {
        return mDate_list;
    }

    @Override
    public int getPositionForSection(int i) {
        // With no days, every section maps to row 0. Otherwise an out-of-range section clamps to
        // the first or last day: with [0,2,5], section 7 gives 5 and -1 gives 0.
        if (mDate_location.length == 0) {
            return 0;
        }
        if (i >= mDate_location.length) {
            i = mDate_location.length - 1;
        } else if (i < 0) {
            i = 0;
        }
        return mDate_location[i];
    }

    @Override
    public int getSectionForPosition(int i) {
        // Finds the first day start past the position and returns the day before it: with [0,2,5],
        // position 3 gives 1 and position 6 falls through to 2. With no days, or with a negative
        // position, the result is -1.
        for (int j = 0; j < mDate_location.length; j++) {
            if (i < mDate_location[j]) {
                return j - 1;
            }
        }
        return mDate_location.length - 1;
    }

    /**
     * Empties the shared list and both day arrays together, so the section methods see no days.
     */
    public void clear() {
        mList.clear();
        mDate_location = new int[0];
        mDate_list = new String[0];
        notifyDataSetChanged();
    }

    /**
     * Call this after refilling the list; mDate_location is rebuilt first because getDate depends
     * on it.
     */
    public void restore() {
        mDate_location = getLocationDate();
        mDate_list = getDate();
        notifyDataSetChanged();
    }
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.activities_listview_head, parent, false);
            holder.tv_week = (TextView) convertView.findViewById(R.id.listview_item_week);
            holder.tv_date = (TextView) convertView.findViewById(R.id.listview_item_date);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // The header shows the date and weekday of the record at this position.
        ActivitiesInfo.ActivitiesBean activitiesBean = mList.get(position);
        String date = activitiesBean.getTimeInterval();

        String date_result = ChangeToHour.changeTimeToDate(Long.valueOf(date) * 1000);
        String week_result = ChangeToHour.changeTimeToWeek(Long.valueOf(date) * 1000);
        holder.tv_week.setText(week_result);
        holder.tv_date.setText(date_result);
        return convertView;
    }


    @Override
    public String getHeaderId(int position) {
        // Uses the same day text as getLocationDate, so header ids and sections break at the same
        // records when records of one day are adjacent.
        return ChangeToHour.changeTimeToDate(Long.valueOf(mList.get(position).getTimeInterval()) * 1000);
    }

    class HeaderViewHolder {
        public TextView tv_week;
        public TextView tv_date;
    }
    class ViewHolder {
        public TextView tv_distance;
        public TextView tv_speed;
        public TextView tv_time;
        public RelativeLayout rl_item;
    }
}
