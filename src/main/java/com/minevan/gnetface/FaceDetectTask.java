/*
 * Detects faces in one of two picked images off the UI thread and updates that slot's controls in
 * Activity2. onPreExecute disables the start button and the slot's load button. doInBackground
 * builds a FaceImage into faces1 or faces2, onProgressUpdate shows or hides the slot's face
 * selector by how many faces were found, and onPostExecute shows the face or a placeholder and
 * re-enables the buttons. faceIndex picks the slot; with any value other than 1 or 2, only the
 * start button and the chart layout are touched.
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

class FaceDetectTask extends AsyncTask<Void, String, String> {
    private Activity2 activity;

    /**
     * Slot this task serves: 1 uses image1, faces1 and the first set of views, 2 uses the second
     * set.
     */
    int faceIndex;

    public FaceDetectTask(Activity2 activity, int faceIndex) {
        this.activity = activity;
        this.faceIndex = faceIndex;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            if (faceIndex == 1) {
                // A new FaceImage is built only while the user is picking a new picture; otherwise
                // the existing faces1 is re-checked, and if it is null the resulting exception
                // lands in the catch below.
                if (activity.pickingImage1) {
                    activity.faces1 = new FaceImage(activity, activity.image1, 1, true, MainActivity.alignFaces, 2, activity.path1, MainActivity.percentDecrease, MainActivity.percentHeight);
                }

                if (activity.faces1.faceMat != null) {
                    // Publishes "1" when there are several faces to choose between and "0" for
                    // just one; nothing is published without a face matrix, so the selector keeps
                    // its previous state.
                    if (activity.faces1.variants.size() > 1) {
                        publishProgress("1");
                    } else {
                        publishProgress("0");
                    }
                }

            } else {
                if (faceIndex == 2) {
                    if (activity.pickingImage2) {
                        activity.faces2 = new FaceImage(activity, activity.image2, 2, true, MainActivity.alignFaces, 2, activity.path2, MainActivity.percentDecrease, MainActivity.percentHeight);
                    }

                    if (activity.faces2.faceMat != null) {
                        if (activity.faces2.variants.size() > 1) {
                            publishProgress("1");
                        } else {
                            publishProgress("0");
                        }
                    }
                }
            }

        } catch (Exception e) {
            // A face set that could not be built leaves none in its slot, not the old picture's.
            if (faceIndex == 1) {
                activity.faces1 = null;
            } else if (faceIndex == 2) {
                activity.faces2 = null;
            }
        }
        // onPostExecute reads the outcome from the activity's fields, not from this return value.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            Button startButton = (Button) activity.findViewById(R.id.startprocess);
            // Re-enabled here whether detection succeeded or failed.
            startButton.setEnabled(true);

            if (faceIndex == 1) {
                Button button = (Button) activity.findViewById(R.id.loadimage1);
                button.setEnabled(true);
                button.setText("LOAD FACE 1");

                // Success needs both a face set and its face matrix; otherwise the slot reverts to
                // its bundled placeholder picture and a toast reports the miss.
                if (activity.faces1 != null && activity.faces1.faceMat != null) {
                    ImageView imageView1 = (ImageView) activity.findViewById(R.id.img1);
                    imageView1.setImageBitmap(activity.faces1.faceBitmap);
                } else {
                    ImageView imageView1 = (ImageView) activity.findViewById(R.id.img1);
                    imageView1.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.img1));
                    Toast.makeText(activity, "Face 1 is not detected.", Toast.LENGTH_SHORT).show();
                }
                // With the flag cleared, a later run for this slot re-checks faces1 instead of
                // detecting again.
                activity.pickingImage1 = false;
            } else {
                if (faceIndex == 2) {
                    Button button = (Button) activity.findViewById(R.id.loadimage2);
                    button.setEnabled(true);
                    button.setText("LOAD FACE 2");

                    if (activity.faces2 != null && activity.faces2.faceMat != null) {
                        ImageView imageView2 = (ImageView) activity.findViewById(R.id.img2);
                        imageView2.setImageBitmap(activity.faces2.faceBitmap);
                    } else {
                        ImageView imageView2 = (ImageView) activity.findViewById(R.id.img2);
                        imageView2.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.img2));
                        Toast.makeText(activity, "Face 2 is not detected.", Toast.LENGTH_SHORT).show();
                    }
                    activity.pickingImage2 = false;

                }
            }

            LinearLayout chartLayout = (LinearLayout) activity.findViewById(R.id.chartlayout);
            // The chart area is hidden after each load, successful or not.
            chartLayout.setVisibility(View.GONE);

        } catch (Exception e) {

        }
    }


    @Override
    protected void onProgressUpdate(String... obj) {
        try {
            if (faceIndex == 1) {

                if (obj[0].equals("1")) {
                    LinearLayout layoutSelectFace1 = (LinearLayout) activity.findViewById(R.id.selector1);
                    layoutSelectFace1.setVisibility(View.VISIBLE);
                    TextView selectedFaceOne = (TextView) activity.findViewById(R.id.selectedtext1);
                    // variantIndex is zero-based, so index 0 of 3 found faces reads "Face 1 of 3".
                    selectedFaceOne.setText("Face " + String.valueOf(activity.faces1.variantIndex + 1) + " of " + String.valueOf(activity.faces1.variants.size()));
                } else {
                    if (obj[0].equals("0")) {
                        LinearLayout layout = (LinearLayout) activity.findViewById(R.id.selector1);
                        // INVISIBLE keeps the selector's space in the layout, so the slot's other
                        // views do not shift.
                        layout.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                if (faceIndex == 2) {
                    if (obj[0].equals("1")) {
                        LinearLayout layoutSelectFace2 = (LinearLayout) activity.findViewById(R.id.selector2);
                        layoutSelectFace2.setVisibility(View.VISIBLE);
                        TextView selectedFaceTwo = (TextView) activity.findViewById(R.id.selectedtext2);
                        selectedFaceTwo.setText("Face " + String.valueOf(activity.faces2.variantIndex + 1) + " of " + String.valueOf(activity.faces2.variants.size()));

                    } else {
                        if (obj[0].equals("0")) {
                            LinearLayout layout = (LinearLayout) activity.findViewById(R.id.selector2);
                            layout.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onPreExecute() {
        try {
            Button startButton = (Button) activity.findViewById(R.id.startprocess);
            // Start stays disabled until onPostExecute, so processing cannot begin while a face
            // set is being replaced.
            startButton.setEnabled(false);
            if (faceIndex == 1) {
                Button button = (Button) activity.findViewById(R.id.loadimage1);
                button.setEnabled(false);
                button.setText("DETECTING...");
            } else {
                if (faceIndex == 2) {
                    Button button = (Button) activity.findViewById(R.id.loadimage2);
                    button.setEnabled(false);
                    button.setText("DETECTING...");

                }
            }
        } catch (Exception e) {

        }
    }




}
