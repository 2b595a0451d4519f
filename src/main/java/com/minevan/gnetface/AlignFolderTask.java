/*
 * Walks a picked document tree, decodes each image file, detects and aligns faces in it, and
 * stores each face's extracted features through the EmbeddingDao. onPreExecute locks the controls
 * and opens the database, doInBackground processes the root folder and then each of its direct
 * subfolders, onProgressUpdate shows each stored face, and onPostExecute restores the controls,
 * releases the wake lock, settles the service and closes the database. The running flag, checked
 * before each file, lets the caller stop the walk early. The task and its activity share
 * serviceRunning to decide whether the notification service keeps going.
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
import android.widget.Spinner;
import android.widget.TextView;

import app.embeddings.EmbeddingDao;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;

class AlignFolderTask extends AsyncTask<Void, Object, String> {
    private Activity5 activity = null;
    double similarity = -1;
    int scanned = 0;
    String currentPath = "";
    EmbeddingDao database;
    int totalImages = 0;
    String currentFolder = "";
    boolean running = true;
    /**
     * Crop and alignment settings are copied from MainActivity when the task is built, so changing
     * them during a run does not affect it.
     */
    int percentDecrease = MainActivity.percentDecrease;
    int percentHeight = MainActivity.percentHeight;
    boolean alignFaces = MainActivity.alignFaces;
    FaceImage currentFace;
    String currentName;
    /**
     * Must be set before execute; if it is null, listFiles throws inside doInBackground's catch
     * and no image is processed.
     */
    DocumentFile rootEntry = null;
    int alignedCount;

    public AlignFolderTask(Activity5 activity) {
        this.activity = activity;

    }

    /**
     * Writes to savePath/bitmapName.png. The folder is not created here, so if it is missing the
     * stream fails to open, the trace is printed and the scan is still requested. PNG is lossless,
     * so the quality value 100 has no effect.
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
     * The path is sent with no MIME type and no completion callback, so the scan runs without
     * reporting back to this task.
     */
    public void scanFile(File file) {  //Scan the element's file so that the android can take notice of it immediately

        try {
            MediaScannerConnection.scanFile(activity,
                    new String[]{file.toString()}, null,
                    null);
        } catch (Exception e) {

        }

    }

    void alignFolder(DocumentFile folderEntry) {

        DocumentFile[] allChildren = folderEntry.listFiles();
        // totalImages is overwritten for every folder, so the progress text shows the entry count
        // of the folder being walked, subfolders and non-image entries included.
        totalImages = allChildren.length;

        for (int i = 0; i < allChildren.length; i++) {
            try {

                // A stop takes effect only between entries; the entry in progress finishes first.
                if(!running){
                    return;
                }

                // The bitmap is loaded before the directory and extension checks. The extension
                // match ignores case, so ".JPG" is taken too.
                Bitmap currentBitmap = loadBitmap(allChildren[i].getUri());
                currentName = allChildren[i].getName();

                if (!allChildren[i].isDirectory() && (currentName.toLowerCase().endsWith(".jpg") || currentName.toLowerCase().endsWith(".png") || currentName.toLowerCase().endsWith(".jpeg") || currentName.toLowerCase().endsWith(".bmp") || currentName.toLowerCase().endsWith(".webp"))) {

                    // Stripping from the last dot turns holiday_2.JPG into holiday_2; the
                    // extension check guarantees a dot, so the substring does not throw here.
                    String tempLabel = currentName;
                    try {

                        tempLabel = tempLabel.substring(0, tempLabel.lastIndexOf("."));


                    } catch (Exception e) {


                    }

                    // FaceImage gets the decoded bitmap, the entry index and the base label; an
                    // empty variants list means nothing is stored for this file, and a null bitmap
                    // from a failed load is passed on as is.
                    currentFace = new FaceImage(activity, currentBitmap, i, false, alignFaces, 3, tempLabel, percentDecrease, percentHeight);



                    if (currentFace.variants.size() > 0) {


                        for (FaceImage variant : currentFace.variants) {

                            try{

                                // currentFace follows the latest variant, which is handed on to
                                // onProgressUpdate with its index.
                                currentFace = variant;
                                // The document URI string is attached to the variant before
                                // saveRecord stores it.
                                currentFace.sourceUri = allChildren[i].getUri().toString();

                                try {

                                    String temp = currentFace.label;

                                    // The group is the label up to its last underscore, so
                                    // face_07_1 gives face_07; a label with no underscore makes
                                    // substring throw, and the group is left as it was.
                                    currentFace.group = temp.substring(0, temp.lastIndexOf("_"));


                                } catch (Exception e) {


                                }

                                // Variants without a face matrix are skipped: nothing is stored,
                                // saved or shown for them.
                                if (currentFace.faceMat != null) {//proceed only if faces are found

                                    // Features are extracted before saveRecord so the stored
                                    // record carries the embedding; a failure in either step skips
                                    // only this variant.
                                    currentFace.extractFeatures(MainActivity.neuralNetBackup);
                                    currentFace.saveRecord(database);

                                    try{

                                        if(MainActivity.saveAlignedFaces){

                                            // Aligned crops go to
                                            // Documents/G-NetFace/aligned_images_ plus the
                                            // activity's folder name, one PNG per variant label,
                                            // so variants with equal labels overwrite each other.
                                            String realFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString() + "/G-NetFace/" + "aligned_images_"+activity.folderName;
                                            saveBitmap(currentFace.alignedBitmap, currentFace.label, realFolder);

                                        }

                                    }catch(Exception ee){


                                    }

                                    // The index sent is the entry's position in its own folder,
                                    // not a count across the whole run.
                                    publishProgress(String.valueOf(i), currentFace);

                                }


                            }catch(Exception ee){

                            }
                        }


                    }


                }

            } catch (Exception ee) {

            }
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {

            DocumentFile[] allImageEntries = rootEntry.listFiles();


            totalImages = allImageEntries.length;

            alignedCount = 0;

            // The root is processed first, then each direct subfolder once; folders nested deeper
            // are not entered because alignFolder does not recurse.
            alignFolder(rootEntry);


            if(running){

                for (int i = 0; i < allImageEntries.length; i++) {

                    if((running) && (allImageEntries[i].isDirectory())){

                        alignFolder(allImageEntries[i]);

                    }

                }

            }



        } catch (Exception ee) {

        }
        return null;


    }

    /**
     * Returns null when the URI cannot be opened or its data does not decode as an image.
     */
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

        // Each cleanup stage has its own try, so a missing view does not stop the wake lock,
        // service and database steps below.
        try {

            Button startButton = (Button) activity.findViewById(R.id.startprocess);
            startButton.setEnabled(true);
            startButton.setText("START");
            TextView t1 = (TextView) activity.findViewById(R.id.selectedfolder);
            t1.setText("Folder: " + activity.folderPath);
            Button button = (Button) activity.findViewById(R.id.selectfolder);
            button.setEnabled(true);

            Spinner tempSpinner = (Spinner) activity.findViewById(R.id.database_spinner2);

            tempSpinner.setEnabled(true);


        } catch (Exception e) {

        }

        try {

            if (MainActivity.wakeLock.isHeld()) {

                MainActivity.wakeLock.release();

            }

        } catch (Exception e) {

        }

        try{

            // serviceRunning is set and the notification shown before the resumed check, so the
            // flag ends true only when the activity is not resumed.
            activity.serviceRunning = true;
            activity.showNotification();

            // The service is stopped only while the activity is resumed.
            if (activity.resumed) {

                activity.stopService(new Intent(activity, MyService.class));
                activity.serviceRunning = false;

            }


        }catch(Exception e){

        }

        try{

            // Closes the database opened in onPreExecute, after all background writes have
            // finished.
            database.close();

        }catch(Exception e){

        }


    }

    @Override
    protected void onProgressUpdate(Object... values) {

        try {
            // values[0] is the entry index as text and values[1] the FaceImage variant, in the
            // order alignFolder publishes them.
            FaceImage face = (FaceImage) values[1];
            TextView t1 = (TextView) activity.findViewById(R.id.selectedfolder);
            t1.setText("Working..." + values[0] + " [" + String.valueOf(totalImages) + "]");
            ImageView imageView2 = (ImageView) activity.findViewById(R.id.img2);
            imageView2.setImageBitmap(face.faceBitmap);
            TextView tt1 = (TextView) activity.findViewById(R.id.img2name);
            tt1.setText(face.label);


        } catch (Exception e) {

        }

    }


    @Override
    protected void onPreExecute() {

        Spinner tempSpinner = null;

        try {

            // The start button reads STOP while the task runs; onPostExecute sets it back to
            // START.
            Button startButton = (Button) activity.findViewById(R.id.startprocess);
            startButton.setText("STOP");
            Button button = (Button) activity.findViewById(R.id.selectfolder);
            button.setEnabled(false);
            tempSpinner = (Spinner) activity.findViewById(R.id.database_spinner2);
            tempSpinner.setEnabled(false);
            try {
                ImageView imageView = (ImageView) activity.findViewById(R.id.img2);
                imageView.setImageResource(android.R.color.transparent);

            } catch (Exception e) {

            }
            activity.serviceRunning = false;

            // The database is opened here on the UI thread, before doInBackground runs and writes
            // records to it.
            database = new EmbeddingDao(activity, activity.databaseFile2);
            database.open();

        } catch (Exception e) {

        }

    }
}
