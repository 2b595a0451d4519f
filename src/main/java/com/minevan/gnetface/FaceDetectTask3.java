/*
 * Detects faces in the single image picked in Activity3 off the UI thread and refreshes its
 * controls. doInBackground builds a FaceImage into faceSet while a new image is loading, and
 * onProgressUpdate shows the face selector only when several faces were found. onPostExecute shows
 * the face and its path or a placeholder, re-enables loading, and empties the shared result list.
 */
package com.minevan.gnetface;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

class FaceDetectTask3 extends AsyncTask<Void, String, String> {
    private Activity3 activity;

    double minScore = -1;
    double maxScore = 0;

    public FaceDetectTask3(Activity3 activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            if (activity.loadingImage) {
                activity.faceSet = new FaceImage(activity, activity.previewBitmap, 1, true, MainActivity.alignFaces, 3, activity.imagePath, MainActivity.percentDecrease, MainActivity.percentHeight);
                // The face set keeps the image name alongside the detected faces.
                activity.faceSet.sourceUri = activity.imageName;
            }

            // Publishes "1" for several faces and "0" for one; with no face matrix nothing is
            // published and the selector keeps its state.
            if (activity.faceSet.faceMat != null) {
                if (activity.faceSet.variants.size() > 1) {
                    publishProgress("1");
                } else {
                    publishProgress("0");
                }
            }

        } catch (Exception e) {
            // A face set that could not be built leaves none, not the previous picture's.
            activity.faceSet = null;
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            if (activity.faceSet != null && activity.faceSet.faceMat != null) {
                ImageView imageView1 = (ImageView) activity.findViewById(R.id.img1);
                imageView1.setImageBitmap(activity.faceSet.faceBitmap);
                TextView textView1 = (TextView) activity.findViewById(R.id.img1name);
                textView1.setText(activity.imagePath);

            } else {
                ImageView imageView1 = (ImageView) activity.findViewById(R.id.img1);
                imageView1.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.img1));
                Toast.makeText(activity, "No face is detected.", Toast.LENGTH_SHORT).show();
            }
            Button button = (Button) activity.findViewById(R.id.loadimage1);
            button.setEnabled(true);
            button.setText("LOAD FACE");

            activity.loadingImage=false;

            // results and resultAdapter are static fields of Activity3; the list is emptied after
            // every load, and the adapter is notified so the list view drops rows from the
            // previous face set.
            Activity3.results.clear();
            Activity3.resultAdapter.notifyDataSetChanged();

            LinearLayout chartLayout = (LinearLayout) activity.findViewById(R.id.chartlayout);
            chartLayout.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }


    @Override
    protected void onProgressUpdate(String... obj) {
        try {

            if (obj[0].equals("1")) {
                LinearLayout layoutSelectFace1 = (LinearLayout) activity.findViewById(R.id.selector1);
                layoutSelectFace1.setVisibility(View.VISIBLE);
                TextView selectedFaceOne = (TextView) activity.findViewById(R.id.selectedtext1);
                selectedFaceOne.setText("Face " + String.valueOf(activity.faceSet.variantIndex + 1) + " of " + String.valueOf(activity.faceSet.variants.size()));
            } else {
                if (obj[0].equals("0")) {
                    LinearLayout layout = (LinearLayout) activity.findViewById(R.id.selector1);
                    // GONE frees the selector's space in the layout, unlike INVISIBLE.
                    layout.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {

        }
    }


    @Override
    protected void onPreExecute() {
        try {
            Button button = (Button) activity.findViewById(R.id.startprocess);
            // Only the label is reset; the start button stays enabled during detection.
            button.setText("START");

            Button loadButton = (Button) activity.findViewById(R.id.loadimage1);
            loadButton.setEnabled(false);

            loadButton.setText("DETECTING...");


        } catch (Exception e) {

        }
    }




}
