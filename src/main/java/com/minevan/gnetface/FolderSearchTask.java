/*
 * Runs a query face against a database of stored embeddings in the background. doInBackground
 * opens the database and extracts the query's features. It then walks the entries: it computes
 * each Euclidean distance, converts it to an integer score, reloads the stored image, and may
 * write a saved crop and a tab-separated log line. New best scores and per-entry progress go to
 * onProgressUpdate, and matches reach the result list through runOnUiThread. onPostExecute sorts
 * and shows the results, re-enables the controls, closes the log writer and database, and decides
 * on the notification service.
 */
package com.minevan.gnetface;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.embeddings.EmbeddingDao;
import app.embeddings.EmbeddingEntry;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

/**
 * Scores one query face against the stored entries that match its crop settings. It can
 * save and log matches at or above threshold and collects them in faceResults.
 */
class FolderSearchTask extends AsyncTask<Void, String, String> {
    private Activity4 activity = null;
    double lastScore = -1;
    /**
     * Score of the entry being processed, truncated to a whole percentage.
     */
    int currentScore = 0;
    String currentPath = "";
    int totalFaces = 0;
    EmbeddingDao database;

    String bestName = "";
    /**
     * Highest score so far; doInBackground starts it at 0, so an entry scoring 0 never becomes
     * best.
     */
    int bestScore;
    boolean running = true;
    Bitmap currentBitmap = null;

    /**
     * Set from every new best even when its bitmap failed to load, whereas bestBitmap keeps the
     * last non-null one; progress shows bestImage, the final view shows bestBitmap.
     */
    Bitmap bestImage = null;
    String currentName = "";

    int percentDecrease = MainActivity.percentDecrease;
    int percentHeight = MainActivity.percentHeight;
    boolean alignFaces = MainActivity.alignFaces;
    Bitmap bestBitmap; //used to store the best match

    public FolderSearchTask(Activity4 activity) {
        this.activity = activity;

    }

    /**
     * Writes savePath/bitmapName.png without creating the folder; if the folder is missing,
     * opening the stream fails, the trace is printed and the scan is still requested.
     */
    void saveBitmap(Bitmap bitmap, String bitmapName, String savePath) {  //Save the bitmap as a PNG file with the given name in the given folder
        try {

            File file = new File(savePath + "/" + bitmapName + ".png");
            FileOutputStream fOut = null;

            try {
                fOut = new FileOutputStream(savePath + "/" + bitmapName + ".png");

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);

            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (Exception e) {

                    }
                }
            }

            scanFile(file);

        } catch (Exception e) {

        }

    }

    /**
     * Requests a media scan of the path with no MIME type and no callback.
     */
    public void scanFile(File file) {  //Scan the element's file so that the android can take notice of it immediately

        try {
            MediaScannerConnection.scanFile(activity,
                    new String[]{file.toString()}, null,
                    null);
        } catch (Exception e) {

        }

    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            // The database is opened on the background thread here, and onPostExecute closes it.
            database = new EmbeddingDao(activity, activity.databaseFile);

            database.open();
            // Only entries stored with the same crop settings as the query are
            // compared.
            List<EmbeddingEntry> dbFaces = database.findByZoomAndLeverage(activity.faceImageSet.percentDecrease, activity.faceImageSet.percentHeight);
            // totalFaces is the number of matching entries and serves as the progress denominator.
            totalFaces = dbFaces.size();
            bestScore = 0;
            // The query's features are computed with neuralNetBackup, then its reference matrix is
            // parsed into the features array the distance loop reads.
            activity.faceImageSet.extractFeatures(MainActivity.neuralNetBackup);

            String s1 = activity.faceImageSet.refMat.dump().replace("[", "");
            s1 = s1.replace("]", "");
            String[] words1 = s1.split(",");


            activity.faceImageSet.features = new double[words1.length];


            for (int i = 0; i < words1.length; i++) {

                activity.faceImageSet.features[i] = Double.parseDouble(words1[i]);

            }


            // Once running is cleared, the remaining entries are skipped without being scored,
            // though the loop still runs to its end.
            for (int i = 0; i < totalFaces; i++) {
                if (running) {
                    currentName = dbFaces.get(i).getName();
                    double eucDist = 0;

                    // The sum runs over the query's feature length, so each stored embedding must
                    // be at least that long; a shorter one throws to the outer catch and ends the
                    // whole search. Example: query (1,2) and stored (4,6) give sqrt(9+16) = 5.
                    for (int j = 0; j < activity.faceImageSet.features.length; j++) {

                        eucDist += (activity.faceImageSet.features[j] - dbFaces.get(i).getEmbedding()[j]) * (activity.faceImageSet.features[j] - dbFaces.get(i).getEmbedding()[j]);

                    }
                    eucDist = Math.sqrt(eucDist);

                    // The cast truncates, so 87.9 becomes 87 before it is compared, logged and
                    // shown.
                    currentScore = (int) MainActivity.distanceToScore(eucDist);
                    // The stored path is parsed as a URI and reopened through the content
                    // resolver; if that fails, both bitmaps stay null for this entry.
                    String realLabel = dbFaces.get(i).getPath();
                    currentBitmap = null;
                    Bitmap tempFaceBitmap = null;

                    try {
                        try {
                            tempFaceBitmap = loadBitmap(Uri.parse(realLabel));

                            if (tempFaceBitmap != null) {
                                currentBitmap = tempFaceBitmap;
                            } else {
                                currentBitmap = null;
                            }

                        } catch (Exception e) {

                        }


                        String realFolder = "";
                        // A crop is saved only when saving is on and the score reaches the
                        // threshold. With label q, score 92, entry img.jpg, zoom 10 and leverage
                        // 20 the file is 92_q-img.jpg;10;20.png, in a folder named from the query
                        // label, the folder name and the current MainActivity crop settings joined
                        // by semicolons.
                        if ((MainActivity.saveMatchedFaces) && (currentScore >= activity.threshold)) {

                            realFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString() + "/G-NetFace/" + activity.faceImageSet.label + "_" + activity.folderName+";"+String.valueOf(MainActivity.percentDecrease)+";"+String.valueOf(MainActivity.percentHeight);
                            saveBitmap(tempFaceBitmap, String.valueOf(currentScore) + "_" + activity.faceImageSet.label + "-" + dbFaces.get(i).getName()+";"+String.valueOf(dbFaces.get(i).getZoom())+";"+String.valueOf(dbFaces.get(i).getLeverage()), realFolder);


                        }

                    } catch (Exception e) {

                    }

                    if (MainActivity.writeComparisonList) {

                        // One tab-separated line per scored entry: query label, entry name, score;
                        // the writer is closed in onPostExecute.
                        activity.comparisonWriter.write(activity.faceImageSet.label + "\t" + dbFaces.get(i).getName() + "\t" + String.valueOf(currentScore) + "\n");

                    }

                    // Strictly greater, so on a tie the earlier entry stays best.
                    if (currentScore > bestScore) {

                        if (tempFaceBitmap != null) {
                            bestBitmap = tempFaceBitmap;
                        }


                        bestScore = currentScore;
                        bestName = dbFaces.get(i).getName();
                        bestImage = currentBitmap;

                        // A first value of "0" tells onProgressUpdate to show the new best image
                        // and name.
                        publishProgress("0", String.valueOf(currentScore), currentName);


                    }


                    // The threshold is inclusive. Matches go into the shared static list on the UI
                    // thread, which shows it; the list is sorted once in onPostExecute.
                    if (currentScore >= activity.threshold) {

                        // A new record is built per match, so each posted lambda adds its own
                        // object even after the loop moves on.
                        FaceMatch tempFaceMatch = new FaceMatch();
                        tempFaceMatch.screen = 4;
                        tempFaceMatch.name = currentName;
                        tempFaceMatch.sourceImage = currentBitmap;
                        tempFaceMatch.faceImage = currentBitmap;
                        tempFaceMatch.imageName = currentName;
                        tempFaceMatch.similarity = currentScore;

                        activity.runOnUiThread(() -> {
                            Activity4.faceResults.add(tempFaceMatch);
                            Activity4.faceAdapter.notifyDataSetChanged();
                        });

                    }

                    // Regular progress: the entry index, its score and its name.
                    publishProgress(String.valueOf(i), String.valueOf(currentScore), currentName);


                }


            }

        } catch (Exception ee) {

        }
        return null;


    }

    Bitmap loadBitmap(Uri uri) {

        Bitmap bitmap = null;

        try {

            ParcelFileDescriptor parcelFileDescriptor = activity.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            parcelFileDescriptor.close();

        } catch (Exception e) {


        }


        return bitmap;

    }

    @Override
    protected void onPostExecute(String result) {

        try {

            // The results are sorted with matchComparator once, after the background loop has
            // finished, then the list view is refreshed.
            Collections.sort(Activity4.faceResults, Activity4.matchComparator);


            Activity4.faceAdapter.notifyDataSetChanged();


            Button startButton = (Button) activity.findViewById(R.id.startprocess);
            startButton.setEnabled(true);
            startButton.setText("START");

            // An empty list hides the similarity panel and shows a toast; the best score and image
            // below are still set.
            if (Activity4.faceResults.size() == 0) {

                LinearLayout linearLayout2 = (LinearLayout) activity.findViewById(R.id.similaritylayout);
                linearLayout2.setVisibility(View.GONE);
                Toast.makeText(activity, "No face is found in selected folder with similarity bigger than set threshold.", Toast.LENGTH_SHORT).show();

            }

            TextView textView = (TextView) activity.findViewById(R.id.similarity);
            textView.setText(String.valueOf(bestScore) + "%");

            ImageView imageView2 = (ImageView) activity.findViewById(R.id.img2);
            imageView2.setImageBitmap(bestBitmap);

            TextView imgTextView = (TextView) activity.findViewById(R.id.img2name);

            try {

                // Drops the extension, so img.jpg shows as img; a name with no dot makes
                // substring(0, -1) throw, and the full name is shown instead.
                imgTextView.setText(bestName.substring(0, bestName.lastIndexOf(".")));

            } catch (Exception ee) {
                imgTextView.setText(bestName);
            }
            TextView t1 = (TextView) activity.findViewById(R.id.selectedfolder);

            t1.setText("Folder: " + activity.folderPath);

            Button button = (Button) activity.findViewById(R.id.loadimage1);
            button.setEnabled(true);
            button = (Button) activity.findViewById(R.id.selectfolder);
            button.setEnabled(true);

            // The writer is closed only when logging is on, the same condition under which
            // doInBackground wrote to it.
            if (MainActivity.writeComparisonList) {

                activity.comparisonWriter.close();


            }


        } catch (Exception e) {

        }

        try {

            if (MainActivity.wakeLock.isHeld()) {

                MainActivity.wakeLock.release();

            }

        } catch (Exception e) {

        }

        try{

            // The notification is shown first; the service is stopped and the flag cleared only if
            // the activity is resumed.
            activity.serviceRunning = true;
            activity.showNotification();

            if(activity.resumed){

                activity.stopService(new Intent(activity, MyService.class));
                activity.serviceRunning = false;


            }

        }catch(Exception e){

        }

        try{

            // Closes the database opened in doInBackground; its own try keeps a failure here from
            // affecting the steps above.
            database.close();

        }catch(Exception e){

        }


    }

    @Override
    protected void onProgressUpdate(String... values) {

        try {
            // A first value of "0" marks a new best, shown with its name and score; any other
            // value is the entry index for the progress text. The score line is updated in both
            // cases.
            if (values[0].equals("0")) {
                ImageView imageView = (ImageView) activity.findViewById(R.id.img2);
                if (bestImage != null) {
                    imageView.setImageBitmap(bestImage);
                }
                TextView textView = (TextView) activity.findViewById(R.id.img2name);
                textView.setText(values[2] + " [" + values[1] + "%]");

            } else {
                TextView t1 = (TextView) activity.findViewById(R.id.selectedfolder);
                t1.setText("Working..." + values[0] + "  [" + String.valueOf(totalFaces) + "]");
            }

            TextView r1 = (TextView) activity.findViewById(R.id.similarity);
            r1.setText(values[1] + "%");


        } catch (Exception e) {

        }

    }

    @Override
    protected void onPreExecute() {

        try {

            Button startButton = (Button) activity.findViewById(R.id.startprocess);
            startButton.setText("STOP");
            LinearLayout linearLayout = (LinearLayout) activity.findViewById(R.id.secondimage);
            linearLayout.setVisibility(View.VISIBLE);
            // The second-image and result panels are made visible for the run, and the image and
            // score below are cleared so earlier results do not remain on screen.
            LinearLayout resultLayout = (LinearLayout) activity.findViewById(R.id.similaritylayout);
            resultLayout.setVisibility(View.VISIBLE);
            Button button = (Button) activity.findViewById(R.id.loadimage1);
            button.setEnabled(false);
            button = (Button) activity.findViewById(R.id.selectfolder);
            button.setEnabled(false);

            try {
                ImageView imageView = (ImageView) activity.findViewById(R.id.img2);
                imageView.setImageResource(android.R.color.transparent);
                TextView textView = (TextView) activity.findViewById(R.id.similarity);
                textView.setText("");
            } catch (Exception e) {

            }

            activity.serviceRunning = false;
            LinearLayout chartLayout = (LinearLayout) activity.findViewById(R.id.chartlayout);
            chartLayout.setVisibility(View.VISIBLE);



        } catch (Exception e) {

        }


    }
}
