/*
 * Detects faces in the image picked in Activity4 off the UI thread. onPreExecute disables both the
 * start and load buttons, and doInBackground rebuilds faceImageSet from selectedBitmap while
 * pickingImage is set. onProgressUpdate reveals the face selector when more than one face was
 * found. onPostExecute shows the face and path or a placeholder, re-enables both buttons, and
 * clears pickingImage and the static faceResults list.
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

class FaceDetectTask4 extends AsyncTask<Void, String, String> {
    private Activity4 activity;

    double minScore = -1;
    double maxScore = 0;

    public FaceDetectTask4(Activity4 activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            // With pickingImage false, the current faceImageSet is re-checked; a null one throws,
            // and the catch leaves it null.
            if (activity.pickingImage) {
                activity.faceImageSet = new FaceImage(activity, activity.selectedBitmap, 1, true, MainActivity.alignFaces, 3, activity.imagePath, MainActivity.percentDecrease, MainActivity.percentHeight);
                activity.faceImageSet.sourceUri = activity.imageName;
            }

            // Nothing is published without a face matrix, so the selector keeps whatever
            // visibility it had.
            if (activity.faceImageSet.faceMat != null) {
                if (activity.faceImageSet.variants.size() > 1) {
                    publishProgress("1");
                } else {
                    publishProgress("0");
                }
            }

        } catch (Exception e) {
            // A face set that could not be built leaves none, not the previous picture's.
            activity.faceImageSet = null;
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            if (activity.faceImageSet != null && activity.faceImageSet.faceMat != null) {
                ImageView imageView1 = (ImageView) activity.findViewById(R.id.img1);
                imageView1.setImageBitmap(activity.faceImageSet.faceBitmap);
                TextView textView1 = (TextView) activity.findViewById(R.id.img1name);
                // Shows imagePath, the same path passed into FaceImage, under the face.
                textView1.setText(activity.imagePath);

            } else {
                ImageView imageView1 = (ImageView) activity.findViewById(R.id.img1);
                imageView1.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.img1));
                Toast.makeText(activity, "No face is detected.", Toast.LENGTH_SHORT).show();
            }
            Button button = (Button) activity.findViewById(R.id.loadimage1);
            button.setEnabled(true);
            button.setText("LOAD FACE");

            Button startButton = (Button) activity.findViewById(R.id.startprocess);
            // Restores the start button that onPreExecute disabled, whether detection worked or
            // not.
            startButton.setEnabled(true);

            // With the flag cleared, a later run re-checks faceImageSet rather than detecting
            // again.
            activity.pickingImage=false;

            // faceResults is static on Activity4; emptying it and notifying faceAdapter drops rows
            // computed for the previous face set.
            Activity4.faceResults.clear();
            Activity4.faceAdapter.notifyDataSetChanged();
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
                // variantIndex is zero-based, so the first of two faces reads "Face 1 of 2".
                selectedFaceOne.setText("Face " + String.valueOf(activity.faceImageSet.variantIndex + 1) + " of " + String.valueOf(activity.faceImageSet.variants.size()));
            } else {
                if (obj[0].equals("0")) {
                    LinearLayout layout = (LinearLayout) activity.findViewById(R.id.selector1);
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
            button.setText("START");
            // Disabled until onPostExecute, so processing cannot start against a face set that is
            // still being built.
            button.setEnabled(false);

            Button loadButton = (Button) activity.findViewById(R.id.loadimage1);
            loadButton.setEnabled(false);

            loadButton.setText("DETECTING...");


        } catch (Exception e) {

        }
    }




}
