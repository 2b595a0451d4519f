/*
 * Compares two face sets already loaded in the activity, in the background, turning their feature
 * distance into a similarity percentage and parsing each reference matrix into a double array.
 * onPostExecute then shows the raw distance and the percentage and hands both arrays to the chart
 * view.
 */
package com.minevan.gnetface;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;

class FaceCompareTask extends AsyncTask<Void, String, String> {
    /**
     * Stays -1 if featureDistance throws, and the result text then shows -1.
     */
    double rawScore = -1;
    double similarityPercent = 0d;
    private Activity2 activity = null;

    public FaceCompareTask(Activity2 activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {

            rawScore = activity.faces1.featureDistance(activity.faces2, MainActivity.neuralNet);
            similarityPercent = MainActivity.distanceToScore(rawScore);

            // Mat.dump prints the values in brackets separated by commas; once the brackets are
            // removed, each piece is parsed, and Double.parseDouble trims the spaces around it.
            String s1 = activity.faces1.refMat.dump().replace("[", "");
            s1 = s1.replace("]", "");
            String[] words1 = s1.split(",");
            String s2 = activity.faces2.refMat.dump().replace("[", "");
            s2 = s2.replace("]", "");
            String[] words2 = s2.split(",");

            activity.faces1.features = new double[words1.length];
            activity.faces2.features = new double[words2.length];

            // Both arrays are filled by the same index, so the two matrices are expected to hold
            // the same number of values.
            for (int i = 0; i < words1.length; i++) {

                activity.faces1.features[i] = Double.parseDouble(words1[i]);
                activity.faces2.features[i] = Double.parseDouble(words2[i]);

            }

        } catch (Exception e) {

        }

        return null;

    }

    @Override
    protected void onPostExecute(String result) {
        try {

            TextView t1 = (TextView) activity.findViewById(R.id.resulttext);
            t1.setText("Result:" + String.valueOf(rawScore));

            Button startButton = (Button) activity.findViewById(R.id.startprocess);
            startButton.setText("COMPARE FACES");
            startButton.setEnabled(true);
            activity.pickingImage1 = false;
            activity.pickingImage2 = false;

            TextView t2 = (TextView) activity.findViewById(R.id.similaritytitle);
            t2.setVisibility(View.VISIBLE);

            TextView t3 = (TextView) activity.findViewById(R.id.similarity);
            // At most two fraction digits and no grouping, so 87.456 shows as 87.46%; the decimal
            // separator follows the default locale.
            NumberFormat numberFormat = NumberFormat.getInstance();
            numberFormat.setMaximumFractionDigits(2);
            numberFormat.setGroupingUsed(false);
            t3.setText(numberFormat.format(similarityPercent) + "%");
            t3.setVisibility(View.VISIBLE);

            LinearLayout chartLayout = (LinearLayout) activity.findViewById(R.id.chartlayout);
            chartLayout.setVisibility(View.VISIBLE);

            // The chart draws the two feature arrays as its two series; invalidate makes it redraw
            // with them.
            activity.chartView.seriesOne = activity.faces1.features;
            activity.chartView.seriesTwo = activity.faces2.features;
            activity.chartView.invalidate();

        } catch (Exception e) {

        }

    }

    @Override
    protected void onProgressUpdate(String... values) {

    }

}
