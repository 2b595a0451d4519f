/*
 * Binds each FaceMatch to a row from the match_row layout, filling its face picture, its name and
 * its similarity followed by a percent sign.
 */
package com.minevan.gnetface;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each match as its face, its name and its similarity. screen is the screen that lists
 * them.
 */
public class MatchListAdapter extends ArrayAdapter<FaceMatch> {

    public MatchListAdapter(Context context, List<FaceMatch> matches, int screen) {
        super(context, R.layout.match_row, matches);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row that the list hands back for reuse is filled again, so inflating happens only for
        // positions with no row yet; inflating with attach set to false leaves attaching to the
        // list.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.match_row, parent, false);
        FaceMatch match = getItem(position);
        ((ImageView) row.findViewById(R.id.matchface)).setImageBitmap(match.faceImage);
        ((TextView) row.findViewById(R.id.matchname)).setText(match.name);
        ((TextView) row.findViewById(R.id.matchsimilarity)).setText(match.similarity + "%");
        return row;
    }
}
