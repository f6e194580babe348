/*
 * Adapts a list of Song to the platform's one-line list item, with each row showing its song's
 * title.
 */
package com.lab.sid.mymusicplayer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The song list's adapter: one row a song, showing its title.
 */
public class SongAdapter extends ArrayAdapter<Song> {
    public SongAdapter(Context context, ArrayList<Song> songs) {
        super(context, android.R.layout.simple_list_item_1, songs);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because simple_list_item_1's root is a TextView. ArrayAdapter writes the
        // item's toString() into it, and Song has no toString, so the title must be set
        // afterwards.
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).getTitle());
        return row;
    }
}
