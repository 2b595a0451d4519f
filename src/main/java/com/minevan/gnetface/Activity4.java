/*
 * Lets the user pick an image, step through the faces found in it, choose a folder and a database,
 * and then runs a background FolderSearchTask that compares the chosen face with that folder and
 * fills a shared result list. An image picked through the system chooser is decoded and handed to
 * FaceDetectTask4, which runs with this activity. The folder path comes back from the Browser
 * activity. StartProcess is a toggle driven by the start button's label: on "START" it can open a
 * comparison text file, then launches the task, takes a partial wake lock and starts MyService; on
 * any other label it asks before clearing the task's running flag.
 */
package com.minevan.gnetface;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Activity4 extends MainActivity {

    /**
     * Static, so one list is shared by every instance of the class. onCreate clears it, and
     * StartProcess clears it again before each run, telling faceAdapter both times.
     */
    public static List<FaceMatch> faceResults = new ArrayList<FaceMatch>();

    // Sorts matches by descending score.
    public static Comparator<FaceMatch> matchComparator = new Comparator<FaceMatch>() {
        @Override
        public int compare(FaceMatch first, FaceMatch second) {
            // Returns a negative value when the first match scores higher, so that match sorts
            // first: similarities 80 and 60 give 60 - 80 = -20.
            return second.similarity - first.similarity;
        }
    };

    private Context context;
    /**
     * Static and replaced by each onCreate that gets this far, so it refers to the adapter of the
     * latest such instance.
     */
    public static ArrayAdapter<FaceMatch> faceAdapter;
    public static ListView alertListView;

    Bitmap selectedBitmap;
    /**
     * Holds the detected faces of the loaded image. The buttons read variants, variantIndex,
     * faceMat, faceBitmap and label from it, and StartProcess will not start while it or its
     * faceMat is null.
     */
    FaceImage faceImageSet;
    /**
     * Once StartProcess has assigned it, a non-null value makes onBackPressed open ActivityInfo
     * instead of leaving. The stop dialog clears its running flag.
     */
    FolderSearchTask comparisonTask;
    FileWriter comparisonWriter;
    boolean imageLoaded = false;
    boolean pickingImage = true;

    int threshold = 50;
    String imagePath = "";
    boolean serviceRunning = false;
    boolean resumed = false;
    String imageName = "";
    String databaseName = "Database 1";
    String databaseFile = "1.db";
    /**
     * Request code that onActivityResult matches for the image chooser; the Browser folder picker
     * uses 10.
     */
    int pickImageRequest = 1;
    String folderPath="";
    String folderName="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Assigned first, so the inherited field is set even if a later step throws and the
            // catch below skips the rest.
            databaseSearchActivity=this;
            imageLoaded = false;
            final LinearLayout contentFrameLayout = (LinearLayout) findViewById(R.id.content_frame);
            getLayoutInflater().inflate(R.layout.activity4, contentFrameLayout);

            // A bundled image is shown until the user picks one.
            selectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img1);
            ((ImageView) findViewById(R.id.img1)).setImageBitmap(selectedBitmap);

            context = this;
            alertListView = findViewById(R.id.listViewalert);
            faceAdapter = new MatchListAdapter(this, faceResults, 4);
            alertListView.setAdapter(faceAdapter);
            // Results that an earlier instance left in the static list are dropped here and the
            // new adapter is told, so the list starts empty.
            faceResults.clear();
            faceAdapter.notifyDataSetChanged();

            // Entry pos of this array pairs with the label at the same position in
            // listArraysDatabase. The selected label becomes databaseName and the value plus ".db"
            // becomes databaseFile, so a value "2" gives "2.db".
            final String[] databaseValues = getResources().getStringArray(R.array.listValuesDatabase);
            Spinner spinner = (Spinner) findViewById(R.id.database_spinner);
            ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.listArraysDatabase, android.R.layout.simple_spinner_item);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(spinnerAdapter);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
                    databaseName = arg0.getItemAtPosition(pos).toString();
                    databaseFile = databaseValues[pos] + ".db";
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        } catch (final Exception e) {

        }
    }

    public void LoadImage1(View view){
        pickingImage=true;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), pickImageRequest);
    }

    public void SelectDown1(View view){
        // Steps back only when an earlier face exists, so index 0 stays put. The label counts from
        // one: variantIndex 2 of 5 variants reads "Face 3 of 5".
        if(faceImageSet.variantIndex>0){
            faceImageSet.selectVariant(faceImageSet.variantIndex-1);
            ((TextView)findViewById(R.id.selectedtext1)).setText("Face "+String.valueOf(faceImageSet.variantIndex+1)+" of "+String.valueOf(faceImageSet.variants.size()));
            // The picture is replaced only when the selected variant has a face matrix; otherwise
            // the previous picture stays.
            if(faceImageSet.faceMat!=null) {
                ((ImageView) findViewById(R.id.img1)).setImageBitmap(faceImageSet.faceBitmap);
            }

        }
    }

    public void SelectFolder(View view){
        try {
            // When the first requestPermission call returns false, a second call with both flags
            // true is made and the folder browser does not open on this tap.
            if(!requestPermission("WRITE_EXTERNAL_STORAGE",false,false)) {
                requestPermission("WRITE_EXTERNAL_STORAGE",true,true);
                return;
            }
        }catch (final Exception e){}


        try {
            Intent intent = new Intent(this, Browser.class);
            // The chosen path comes back in onActivityResult under request code 10 as the
            // "selectedfile" extra.
            startActivityForResult(intent, 10);
        }catch (final Exception e){}
    }

    public void SelectUp1(View view){
        // Mirrors SelectDown1: it moves forward only while a later variant exists, so the last
        // index is kept.
        if(faceImageSet.variantIndex<faceImageSet.variants.size()-1){
            faceImageSet.selectVariant(faceImageSet.variantIndex+1);
            ((TextView)findViewById(R.id.selectedtext1)).setText("Face "+String.valueOf(faceImageSet.variantIndex+1)+" of "+String.valueOf(faceImageSet.variants.size()));
            if(faceImageSet.faceMat!=null) {
                ((ImageView) findViewById(R.id.img1)).setImageBitmap(faceImageSet.faceBitmap);
            }
        }

    }

    public void StartProcess(View view) {

        // The button label holds the run state. onActivityResult sets it to "START" when a folder
        // is chosen, and any other text takes the stop branch.
        boolean isStart= ((Button)findViewById(R.id.startprocess)).getText().equals("START");

        try {
            // The output file is only prepared to start a run with writeComparisonList set.
            // Otherwise comparisonWriter keeps its previous value, and a stop leaves the running
            // task's file.
            if(isStart && writeComparisonList) {
                // If faceImageSet is null, building the names below throws and the catch abandons
                // this block. The check in the next block then shows the no-face toast.
                File myDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString(), "G-NetFace");
                if (!myDir.exists()) {
                    myDir.mkdirs();
                }

                if (saveMatchedFaces) {
                    // Named like the comparison file below: label "face1", folder "pics",
                    // percentDecrease 10 and percentHeight 20 give "face1_pics;10;20".
                    File myDir2 = new File(myDir, faceImageSet.label+"_"+folderName+";"+ String.valueOf(percentDecrease)+";"+String.valueOf(percentHeight) );
                    if (!myDir2.exists()) {
                        myDir2.mkdirs();
                    }

                    // An empty .nomedia file makes Android's media scanner skip this folder, so
                    // saved face crops stay out of galleries.
                    File noMediaFile= new File(myDir2, ".nomedia");
                    if (!noMediaFile.exists()) {
                        noMediaFile.createNewFile();
                    }
                }

                // Sits beside the folder above, for example "face1_pics;10;20-comparison.txt".
                File myFile = new File(myDir,faceImageSet.label+"_"+folderName+";"+ String.valueOf(percentDecrease)+";"+String.valueOf(percentHeight) + "-comparison.txt");
                // false truncates any existing comparison file of the same name instead of
                // appending to it. A writer left by a start that returned early is closed first.
                if (comparisonWriter != null) {
                    comparisonWriter.close();
                }
                comparisonWriter = new FileWriter(myFile,false);

            }
        }catch (final Exception e){}

        try {
            if (isStart) {
                // This check runs after the file block, so a start with no face can still have
                // created the output folders and file.
                if (faceImageSet == null || faceImageSet.faceMat==null){

                    Toast.makeText(this, "No face is detected.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Old matches are dropped before the task starts, so the list shows only this
                // run's matches.
                faceResults.clear();
                faceAdapter.notifyDataSetChanged();
                comparisonTask = new FolderSearchTask(this);
                // Runs on the shared thread pool instead of the default serial executor, so it
                // does not queue behind other AsyncTasks such as FaceDetectTask4.
                comparisonTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                try {
                    PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    // A partial wake lock keeps the CPU running with the screen off. It is
                    // acquired without a timeout and stored in the inherited wakeLock field.
                    wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
                    wakeLock.acquire();
                }catch (final Exception e){}
                startService(new Intent(this, MyService.class));

            }
            else{
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setMessage("Do you want to stop the process?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Only clears the task's running flag; the dialog closes at once
                                // and does not wait for the task to end.
                                comparisonTask.running=false;
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }catch (final Exception e){}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode== pickImageRequest && resultCode==RESULT_OK){
            if(data==null){
                return;
            }
            try {
                // Opens the picked content URI. A failure to open the stream lands in the catch
                // and shows the toast. After decoding, the face selector, second-image and
                // similarity views are hidden for the new image.
                InputStream stream = getContentResolver().openInputStream(data.getData());
                selectedBitmap = BitmapFactory.decodeStream(stream);
                stream.close();
                ((ImageView) findViewById(R.id.img1)).setImageBitmap(selectedBitmap);
                ((LinearLayout) findViewById(R.id.selector1)).setVisibility(View.GONE);

                ((LinearLayout) findViewById(R.id.secondimage)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.similaritylayout)).setVisibility(View.GONE);

                // Both helpers are inherited and read the result intent. FaceDetectTask4 then runs
                // on the thread pool with this activity.
                imagePath = getFileNameFromIntent(data);
                imageName = getDataString(data);
                FaceDetectTask4 faceDetectTask4 = new FaceDetectTask4(this);
                faceDetectTask4.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }catch (final Exception e){
                Toast.makeText(this,"Image can not be opened.",Toast.LENGTH_SHORT).show();
            }
        }
        else if(requestCode==10 && resultCode==RESULT_OK){
            try {
                folderPath = data.getStringExtra("selectedfile");
                try {
                    // Keeps the last path segment, so "/storage/emulated/0/pics" gives "pics". A
                    // path without "/" is kept whole because lastIndexOf returns -1. If this
                    // throws, folderName keeps its old value while folderPath is already updated.
                    folderName = folderPath.substring(folderPath.lastIndexOf("/") + 1);
                } catch (final Exception e) {
                }

                ((TextView) findViewById(R.id.selectedfolder)).setText("Folder: " + folderPath);
                ((Button)findViewById(R.id.startprocess)).setText("START");
            }catch (final Exception e){}
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        else if(comparisonTask==null) {
            super.onBackPressed();
        }
        else {
            // Reached once a task has been assigned: instead of finishing this activity, back
            // opens ActivityInfo without an animation.
            Intent i = new Intent(this, ActivityInfo.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumed tracks whether the activity is in the foreground: onResume sets it to true and
        // onPause sets it to false.
        resumed = true;
        NavigationView navigationView=findViewById(R.id.nav_view);
        // Marks the third drawer entry as the current screen.
        navigationView.getMenu().getItem(2).setChecked(true);
        try {
            // Stops MyService when serviceRunning is set, then clears the flag so later resumes do
            // not stop it again.
            if (serviceRunning) {
                stopService(new Intent(this, MyService.class));
                serviceRunning = false;
            }
        }catch (final Exception ex){
        }

        try {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            }
        } catch (final Exception ea) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            resumed = false;
        }catch (Exception e){

        }
    }

    void showNotification() {
        try {
            // The app name is also the channel id, so repeated calls reuse one channel. Channels
            // exist only from API 26 (O), hence the version check.
            String NOTIFICATION_CHANNEL_ID = appName;
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        appName + " notifications", NotificationManager.IMPORTANCE_DEFAULT);

                notificationManager.createNotificationChannel(notificationChannel);
            }
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_icon)
                    .setContentTitle(appName)
                    .setContentText(appName + " is ready.")
                    .setChannelId(NOTIFICATION_CHANNEL_ID);

            Intent notificationIntent = new Intent(this, Activity4.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            // Tapping the notification reopens Activity4 without a transition animation.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            notificationBuilder.setContentIntent(pendingIntent);
            // Uses the fixed id 1007, which Activity5 also uses, so a new notification replaces
            // any earlier one from either screen.
            notificationManager.notify(1007, notificationBuilder.build());
        }catch (final Exception e){}
    }

}
