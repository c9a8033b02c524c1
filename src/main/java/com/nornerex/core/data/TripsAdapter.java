/*
 * Adapter that turns each Trip of the given list into a trip_item row showing its description,
 * distance, time, average speed and track name. The list is kept in its own field rather than
 * handed to ArrayAdapter, so getCount and getView read the Trip objects from that field.
 */
package com.nornerex.core.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.nornerex.core.MyLog;
import com.nornerex.core.R;

import java.util.ArrayList;

/**
 * used to provide the adapter for the list of Trip's an user drove
 */
public class TripsAdapter extends ArrayAdapter<Trip> {
    private final ArrayList<Trip> trips;

    private final MyLog myLog = new MyLog(false);

    public TripsAdapter(Context context, ArrayList<Trip> trips) {
        super(context, R.layout.trip_item);
        this.trips = trips;
        // trips must not be null: its size is read here and in getCount.
        myLog.i("trips.size() " + trips.size());
    }

    @Override
    public int getCount() {
        return trips.size();
    }

    /**
     * A new row is inflated on every call and convertView is not reused, so no state from an
     * earlier row carries over.
     */
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // 1. Create inflater
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 2. Get rowView from inflater
        @SuppressLint("ViewHolder") View rowView = inflater.inflate(R.layout.trip_item, parent, false);
        // 3. Get the text views from the rowView
        TextView descText = rowView.findViewById(R.id.description);
        TextView traveledDistText = rowView.findViewById(R.id.traveledDistance);
        TextView traveledTimeText = rowView.findViewById(R.id.traveledTime);
        TextView traveledAvgVeloText = rowView.findViewById(R.id.avgvelo);
        TextView trackNameText = rowView.findViewById(R.id.trackname);
        // 4. Set the text for textView.
        descText.setText(trips.get(position).getDescription());
        // and distance and time and avgvelo
        traveledDistText.setText(trips.get(position).getTraveledDistance());
        traveledTimeText.setText(trips.get(position).getTraveledTime());
        traveledAvgVeloText.setText(trips.get(position).getAvgVelo());

        String trackTittle = trips.get(position).getTrackName();
        // A track name equal to the dummy string resource is hidden with GONE, which frees its
        // space in the row; any other name is shown.
        if (trackTittle.equals(getContext().getString(R.string.dummy))) {
            trackNameText.setVisibility(View.GONE);
        } else {
            trackNameText.setText(trackTittle);
            trackNameText.setVisibility(View.VISIBLE);
        }
        // 5. return rowView
        return rowView;
    }
}
