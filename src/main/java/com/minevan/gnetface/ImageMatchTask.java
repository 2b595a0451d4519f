/*
 * Scans a chosen document folder and its direct subfolders on a background thread, scoring each
 * face found in image files against the reference face held by Activity3 and streaming results to
 * that screen. doInBackground calls processFolder for the top folder and then for each direct
 * subdirectory; processFolder builds FaceImage variants per image, scores each one that has a
 * faceMat, fills the chart series, optionally writes files, tracks the best score and calls
 * publishProgress. onProgressUpdate adds matches at or above the threshold to Activity3.results on
 * the UI thread. onPreExecute opens the EmbeddingDao that onPostExecute closes, and `running` is
 * checked between entries so a run can stop early.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import app.embeddings.EmbeddingDao;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Iterator;

class ImageMatchTask extends AsyncTask<Void, Object, String>
{
    /**
     * Owning screen; it supplies the reference faceSet, threshold, chart, writer and views that
     * every phase of the task reads or updates.
     */
    private Activity3 activity = null;
    double threshold = -1;
    int similarity = 0;
    String imageName = "";
    /**
     * Entry count of the folder being processed, overwritten by each processFolder call, so
     * progress text counts within the current folder only.
     */
    int totalCount = 0;
    String bestName = "";
    Bitmap bestBitmap;
    /**
     * Reset to 0 in doInBackground, so a face becomes the best only with a score above 0.
     */
    int bestScore;
    /**
     * Checked before each entry and each subfolder; once false, the scan returns at the next
     * check.
     */
    boolean running = true;
    String currentFileName;
    /**
     * The crop and alignment settings are captured when the task is created, so later changes
     * to MainActivity do not reach FaceImage during this run.
     */
    int percentDecrease = MainActivity.percentDecrease;
    int percentHeight = MainActivity.percentHeight;
    boolean alignFaces = MainActivity.alignFaces;
    FaceImage currentFace;

    public ImageMatchTask(Activity3 a)
    {
        activity = a;
    }

    /**
     * Must be set before execute; if it is null, listFiles throws inside doInBackground's catch
     * and nothing is scanned.
     */
    DocumentFile folder = null;
    EmbeddingDao database;

    /**
     * Writes the bitmap as "<folderName>/<name>.png"; the folder must already exist, since
     * FileOutputStream does not create it. Write failures are printed, and the media scan is
     * requested either way.
     */
    void saveBitmap(Bitmap bitmap, String name, String folderName)
    {
        try {
            String path = folderName + "/" + name + ".png";

            File file = new File(path);

            FileOutputStream outStream = null;
            try {
                outStream = new FileOutputStream(path);
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (outStream != null)
                    try {
                        outStream.close();
                    } catch (Exception ex) {
                    }
            }
            scanMediaFile(file);
        } catch (Exception e)
        {

        }
    }

    /**
     * Asks the system media scanner to index the file so it appears in gallery apps; no MIME type
     * or completion callback is given.
     */
    public void scanMediaFile(File photo){
        try {
            MediaScannerConnection.scanFile(activity, new String[] {
                    photo.toString() }, null, null);
        } catch (Exception e)
        {

        }
    }

    /**
     * Lists only this folder's entries and skips subdirectories, so it does not recurse;
     * doInBackground supplies the one extra level.
     */
    void processFolder(DocumentFile folderToProcess)
    {
    	int i = 0;
    	DocumentFile[] entriesLocal = folderToProcess.listFiles();
    	totalCount = entriesLocal.length;
        for (i = 0; i < entriesLocal.length; i++)
        {
            // The catch around each entry means a failing file, such as a parse error below, skips
            // only that entry's remaining variants and the loop goes on.
            try {
                if (!running) return;
                Bitmap b = loadBitmap(entriesLocal[i].getUri());
                currentFileName = entriesLocal[i].getName();
                // The extension check ignores case, so "A.JPG" is taken too. The bitmap above
                // is already loaded for every entry, folders included, and is null when decoding
                // fails.
                if (!entriesLocal[i].isDirectory() && (currentFileName.toLowerCase().endsWith(".jpg") || currentFileName.toLowerCase().endsWith(".png") || currentFileName.toLowerCase().endsWith(".jpeg") || currentFileName.toLowerCase().endsWith(".bmp") || currentFileName.toLowerCase().endsWith(".webp")))
                {
                    String baseName = currentFileName;
                    try {
                        // Strips the extension, e.g. "photo.jpg" gives "photo"; the extension
                        // check guarantees a dot is present.
                        baseName = baseName.substring(0, baseName.lastIndexOf("."));
                    }
                    catch (Exception e)
                    {

                    }
                currentFace = new FaceImage(activity, b, i, false, alignFaces, 3, baseName, percentDecrease, percentHeight);
                    if (currentFace.variants.size() > 0) {
                        for (FaceImage faceImage : currentFace.variants) {
                            // The loop variable replaces currentFace, so from here on the fields
                            // refer to one variant, not the source image.
                            currentFace = faceImage; //we shall extract the features of the variant
                            currentFace.sourceUri = entriesLocal[i].getUri().toString();
                            try {
                                // Group is the label up to its last underscore, e.g. "photo_2"
                                // gives "photo"; with no underscore, substring(0, -1) throws and
                                // group is left unchanged.
                                currentFace.group = currentFace.label.substring(0, currentFace.label.lastIndexOf("_"));
                            } catch (Exception e) {

                            }
                            if (currentFace.faceMat != null) {
                                //we calculate the similarity
                                similarity = (int) MainActivity.distanceToScore(this.activity.faceSet.featureDistance(currentFace, MainActivity.neuralNetBackup));
                                // parse the printed form of both feature matrices into arrays
                                String[] fMat1 = activity.faceSet.refMat.dump().replace("[", "").replace("]", "").split(",");
                                // Strips the brackets and splits on commas; Double.parseDouble
                                // trims the space after each comma. The loop bound is fMat1's
                                // length, so a shorter fMat2 throws and the entry is abandoned.
                                String[] fMat2 = currentFace.refMat.dump().replace("[", "").replace("]", "").split(",");
                                activity.faceSet.features = new double[fMat1.length];
                                currentFace.features = new double[fMat2.length];
                                for (int j = 0; j < fMat1.length; j++) {
                                    activity.faceSet.features[j] = Double.parseDouble(fMat1[j]);
                                    currentFace.features[j] = Double.parseDouble(fMat2[j]);
                                }
                                // The chart reads these arrays when onProgressUpdate invalidates
                                // it.
                                activity.chartView.seriesOne = activity.faceSet.features;
                                activity.chartView.seriesTwo = currentFace.features;
                                try {
                                    if (MainActivity.saveAlignedFaces) {
                                        String folderName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString() + "/G-NetFace/aligned_images_" + activity.folderName;
                                        saveBitmap(currentFace.alignedBitmap, currentFace.label, folderName);
                                    }
                                    if (MainActivity.writeComparisonList) {
                                        // Appends one tab-separated line per scored face:
                                        // reference label, face label, score.
                                        activity.comparisonWriter.write(activity.faceSet.label + "\t" + currentFace.label + "\t" + String.valueOf(similarity) + "\n");
                                        // Saving matched faces is nested under
                                        // writeComparisonList, so it never happens unless the list
                                        // is also being written.
                                        if (MainActivity.saveMatchedFaces && similarity >= activity.threshold) {
                                            String folderName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString() + "/G-NetFace/" + activity.faceSet.label + "_" + activity.folderName;
                                            try {
                                                // Reads MainActivity's current crop values, not the
                                                // ones captured at creation, e.g.
                                                // "/ref_folder;10;20" for 10 and 20.
                                                folderName += ";" + String.valueOf(MainActivity.percentDecrease) + ";" + String.valueOf(MainActivity.percentHeight);
                                                saveBitmap(currentFace.faceBitmap, String.valueOf(similarity) + "_" + activity.faceSet.label + "-" + currentFace.label + ";" + String.valueOf(MainActivity.percentDecrease) + ";" + String.valueOf(MainActivity.percentHeight), folderName);
                                            } catch (Exception e) {

                                            }

                                        }
                                    }
                                } catch (Exception e) {

                                }
                                // Strict comparison keeps the first face reached when scores tie.
                                // bestName joins label and source index, e.g. "photo_1" and 2 give
                                // "photo_12".
                                if (similarity > bestScore) {
                                    bestBitmap = currentFace.faceBitmap;
                                    bestScore = similarity;
                                    bestName = currentFace.label + String.valueOf(currentFace.sourceIndex);
                                }
                                // onProgressUpdate runs later on the UI thread, when these fields
                                // may hold the next face, so the face and its file name are handed
                                // on with the values.
                                publishProgress(String.valueOf(i), String.valueOf(similarity), currentFace, currentFileName);
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {

            }
        }        
    }
    
    @Override
	protected String doInBackground(final Void... params) {
        try {
        	// Listed separately from processFolder so the loop below can find the direct
        	// subdirectories.
        	DocumentFile[] entriesLocal = folder.listFiles();
        	totalCount = entriesLocal.length;
            bestScore = 0;
            processFolder(folder);
            if (running)
            {
                for (int i = 0; i < entriesLocal.length; i++)
                {
                    if (!running) {
                        break;
                    }
                    else
                    {
                        // Only direct children are visited; a subfolder's own subfolders are
                        // skipped by processFolder.
                        if (entriesLocal[i].isDirectory()) processFolder(entriesLocal[i]);
                    }
                }
            }
        } catch (Exception e)
        {

        }
        // The result is unused; onPostExecute reads the task's fields instead.
        return null;
    }

    /**
     * Returns null on any failure, including URIs that are directories or cannot be decoded.
     */
    Bitmap loadBitmap(Uri uri)
    {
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
        try
        {
            // Sorted once more at the end so the adapter shows the final order.
            Collections.sort(Activity3.results, Activity3.scoreComparator);
            Activity3.resultAdapter.notifyDataSetChanged();
            Button startButton = (Button) activity.findViewById(R.id.startprocess);
            startButton.setEnabled(true);                            
            startButton.setText("START");
            if (Activity3.results.size() == 0)
            {
                ((LinearLayout) activity.findViewById(R.id.similaritylayout)).setVisibility(LinearLayout.GONE);
                Toast.makeText(activity, "No face is found in selected folder with similarity bigger than set threshold.", Toast.LENGTH_SHORT).show();                
            }            
            
            ((TextView)activity.findViewById(R.id.similarity)).setText(String.valueOf(bestScore) + "%");
            ((ImageView)activity.findViewById(R.id.img2)).setImageBitmap(bestBitmap);
            TextView text = (TextView)activity.findViewById(R.id.img2name);
            try
            {
                // Drops text after the last dot; with no dot, substring(0, -1) throws and the full
                // name is shown.
                text.setText(bestName.substring(0, bestName.lastIndexOf(".")));
            }
            catch (Exception e)
            {
                text.setText(bestName);
            }
            ((TextView)activity.findViewById(R.id.selectedfolder)).setText("Folder: " + activity.folderPath);            
            ((Button)activity.findViewById(R.id.loadimage1)).setEnabled(true);
            ((Button)activity.findViewById(R.id.selectfolder)).setEnabled(true);            
            // The writer is closed only when the list option is on, matching the condition under
            // which rows were written.
            if (MainActivity.writeComparisonList) activity.comparisonWriter.close();
        }
        catch (Exception e)
        {
            
        }
        try
        {
            // The isHeld check is needed because releasing a wake lock that is not held throws.
            if (MainActivity.wakeLock.isHeld()) MainActivity.wakeLock.release();
        }
        catch (Exception e)
        {
            
        }
        try
        {
            // The notification is shown, and the service is stopped and the flag cleared only
            // while the screen is resumed.
            activity.serviceRunning = true;
            activity.showNotification();

            if (activity.resumed) {
                Intent intent = new Intent(activity, MyService.class);
                activity.stopService(intent);
                activity.serviceRunning = false;
            }
        }
        catch (Exception e)
        {
            
        }
        try {
            ((LinearLayout)activity.findViewById(R.id.chartlayout)).setVisibility(LinearLayout.GONE);
        }
        catch (Exception e)
        {

        }
        // Outside any try, so a failure here propagates from the UI-thread callback.
        database.close();
    }
    
    @Override
    protected void onProgressUpdate(Object... values)
    {                
        try
        {
            // Values arrive in the order publishProgress sent them: index string, score string,
            // face, file name.
            FaceImage face = (FaceImage) values[2];
            String fileName = (String) values[3];
            int score = Integer.parseInt((String) values[1]);
            ((TextView)activity.findViewById(R.id.selectedfolder)).setText("Working..." + values[0] + " from " + String.valueOf(totalCount));
            ((ImageView)activity.findViewById(R.id.img2)).setImageBitmap(face.faceBitmap);            
            ((TextView)activity.findViewById(R.id.img2name)).setText(face.label);
            ((TextView)activity.findViewById(R.id.similarity)).setText(values[1] + "%");
            activity.chartView.invalidate();
            // The threshold is inclusive: a score exactly equal to it is kept.
            if (score >= activity.threshold)
            {
                FaceMatch match = new FaceMatch();
                match.name = face.label;
                match.sourceImage = face.sourceBitmap;
                match.screen = 3;
                try
                {
                    // Same extension stripping as in processFolder, falling back to the full name
                    // when there is no dot.
                    match.imageName = fileName.substring(0, fileName.lastIndexOf("."));
                }
                catch (Exception e)
                {
                    match.imageName = fileName;
                }
                match.faceImage = face.faceBitmap;
                match.similarity = score;
                Activity3.results.add(match);
                // Re-sorted on every match so the list stays ordered while the scan runs.
                Collections.sort(Activity3.results, Activity3.scoreComparator);
                Activity3.resultAdapter.notifyDataSetChanged();
            }
        }
        catch (Exception e)
        {
            
        }               
    }
    
    @Override
    protected void onPreExecute() {
        // One try covers the setup, so a failure in any step skips the rest, including opening the
        // database.
        try
        {
            ((Button) activity.findViewById(R.id.startprocess)).setText("STOP");              
            ((LinearLayout)activity.findViewById(R.id.secondimage)).setVisibility(LinearLayout.VISIBLE);
            ((LinearLayout)activity.findViewById(R.id.similaritylayout)).setVisibility(LinearLayout.VISIBLE);
            ((Button)activity.findViewById(R.id.loadimage1)).setEnabled(false);            
            ((Button)activity.findViewById(R.id.selectfolder)).setEnabled(false);
            try
            {
                ((ImageView)activity.findViewById(R.id.img2)).setImageResource(android.R.color.transparent);
                ((TextView)activity.findViewById(R.id.similarity)).setText("");
            }
            catch (Exception e)
            {
                
            }

            activity.serviceRunning = false;
            ((LinearLayout)activity.findViewById(R.id.chartlayout)).setVisibility(LinearLayout.VISIBLE);
            // Opened here on the UI thread before the background work starts, and closed in
            // onPostExecute.
            database = new EmbeddingDao(activity, "1.db");
            database.open();
        }
        catch (Exception e)
        {
            
        }
    }    
}
