/*
 * Runs a search with one reference face over a folder of images. LoadImage1 opens a picker, and
 * onActivityResult shows the chosen bitmap and starts FaceDetectTask3, whose faces SelectDown1 and
 * SelectUp1 step through. A folder comes from the document-tree picker or the Browser activity;
 * either way it sets folderPath and folderName and sets the start button's text to START.
 * StartProcess reads that button text to decide whether to prepare output files and launch an
 * ImageMatchTask, or to ask before clearing the task's running flag. Results go into the static
 * results list, which is shown through resultAdapter.
 */
package com.minevan.gnetface;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.view.GravityCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Several members used here, such as writeComparisonList, saveMatchedFaces, percentDecrease,
 * wakeLock, appName, searchFaceActivity and requestPermission, are not declared in this class and
 * come through MainActivity.
 */
public class Activity3 extends MainActivity {

    private Context context;
    /**
     * These three fields are static, so they outlive one instance; onCreate binds them to the new
     * ListView and adapter and empties the list.
     */
    public static ListView alertListView;
    Bitmap previewBitmap;
    public static List<FaceMatch> results = new ArrayList<>();
    public static ArrayAdapter<FaceMatch> resultAdapter;
    FaceImage faceSet;
    ImageMatchTask comparisonTask;
    FileWriter comparisonWriter;
    ChartView chartView;
    /**
     * Sorts by descending similarity: with p1 at 80 and p2 at 60 the result is -20, so p1 comes
     * first.
     */
    public static Comparator<FaceMatch> scoreComparator = new Comparator<FaceMatch>() {

        @Override
        public int compare(FaceMatch p1, FaceMatch p2) {
            return p2.similarity - p1.similarity;
        }
    };
    boolean initialized = false;
    boolean loadingImage = true;
    boolean firstLoad=true;
    String logTag3 = "A3";
    /**
     * Read from the "threshold" preference in both onCreate and onResume; a value that does not
     * parse falls back to 50.
     */
    int threshold = 50;
    String imagePath = "";
    String imageName = "";
    /**
     * onResume stops MyService only while this is true.
     */
    boolean serviceRunning = false;
    boolean resumed=false;

    /**
     * The tree picked through folderPicker, handed to ImageMatchTask as its folder; it stays null
     * when the folder came from the Browser activity.
     */
    DocumentFile folderSelection=null;

    /**
     * Request codes that onActivityResult uses to tell the pickers apart; the Browser activity
     * uses the literal 10.
     */
    int requestImage = 1;
    UriFileResolver imagePicker = null;

    int requestFolder = 2;
    UriFileResolver folderPicker = null;

    String folderPath = "";
    String folderName="";


    /**
     * The picker is kept in a field because onActivityResult later calls its loadBitmap and reads
     * its displayName.
     */
    public void LoadImage1(View v) {
        loadingImage = true;
        imagePicker = new UriFileResolver(Activity3.this,requestImage);
        imagePicker.openImagePicker();
    }

    /**
     * Moves to the previous detected face and stops at index 0. The label is one-based, so index 0
     * of 3 variants reads "Face 1 of 3". The image is refreshed only when the selected variant has
     * a faceMat.
     */
    public void SelectDown1(View v) {
        if (faceSet.variantIndex > 0) {
            faceSet.selectVariant(faceSet.variantIndex - 1);
            TextView textView = findViewById(R.id.selectedtext1);
            textView.setText("Face " + String.valueOf(faceSet.variantIndex + 1) + " of " + String.valueOf(faceSet.variants.size()));
            if (faceSet.faceMat != null) {
                ImageView image = findViewById(R.id.img1);
                image.setImageBitmap(faceSet.faceBitmap);
            }
        }
    }

    /**
     * Mirror of SelectDown1, with the upper bound at variants.size() - 1.
     */
    public void SelectUp1(View v) {
        if (faceSet.variantIndex < faceSet.variants.size() - 1) {
            faceSet.selectVariant(faceSet.variantIndex + 1);
            TextView textView = findViewById(R.id.selectedtext1);
            textView.setText("Face " + String.valueOf(faceSet.variantIndex + 1) + " of " + String.valueOf(faceSet.variants.size()));
            if (faceSet.faceMat != null) {
                ImageView image = findViewById(R.id.img1);
                image.setImageBitmap(faceSet.faceBitmap);
            }
        }
    }

    /**
     * When the permission check fails, it requests the permission and returns, so the user has to
     * tap again once access is granted. The tree result comes back under requestFolder.
     */
    public void SelectFolder(View v) {
        try {
            boolean ok = requestPermission("WRITE_EXTERNAL_STORAGE", false, false);
            if (!ok) {
                requestPermission("WRITE_EXTERNAL_STORAGE", true, true);
                return;
            }
        } catch (Exception e) {
        }
        try {
            folderPicker = new UriFileResolver(Activity3.this,requestFolder);
            folderPicker.openDocumentTree("");
        } catch (Exception e) {
        }
    }

    /**
     * Same permission step, then picks a folder through the Browser activity, whose result arrives
     * under request code 10.
     */
    public void SelectFolderOld(View v) {
        try {
            boolean ok = requestPermission("WRITE_EXTERNAL_STORAGE", false, false);
            if (!ok) {
                requestPermission("WRITE_EXTERNAL_STORAGE", true, true);
                return;
            }
        } catch (Exception e) {
        }
        try {
            Intent i = new Intent(this, Browser.class);
            startActivityForResult(i, 10);
        } catch (Exception e) {
        }
    }

    /**
     * The button text holds the state: "START" means begin a run, and any other text means ask to
     * stop. File preparation sits in its own try block, so a failure there does not block the run.
     */
    public void StartProcess(View v) {
        boolean start = ((Button) findViewById(R.id.startprocess)).getText().equals("START");
        try {
            // The comparison list is only opened to start a run, so a stop leaves the running
            // task's list as it is.
            if (start && writeComparisonList) {
                File sdcard = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString(), "G-NetFace");
                if (!sdcard.exists()) sdcard.mkdirs();
                if (saveMatchedFaces) {
                    // The folder name joins the label, folder name and two percentages: label "A",
                    // folder "pics", 10 and 20 give "A_pics;10;20". The .nomedia file inside keeps
                    // the images out of media scans.
                    File images = new File(sdcard, faceSet.label + "_" + folderName + ";" + String.valueOf(percentDecrease) + ";" + String.valueOf(percentHeight));
                    if (!images.exists()) images.mkdirs();
                    File noMedia=new File(images, ".nomedia");
                    if (!noMedia.exists()) noMedia.createNewFile();
                }
                // This gives the same name with "-comparison.txt" added. Opening it with
                // append=false empties any file left by an earlier run of the same settings. A
                // writer left by a start that returned early is closed first.
                File comparison = new File(sdcard, faceSet.label + "_" + folderName + ";" + String.valueOf(percentDecrease) + ";" + String.valueOf(percentHeight) + "-comparison.txt");
                if (comparisonWriter != null) comparisonWriter.close();
                comparisonWriter = new FileWriter(comparison, false);
            }
            // This runs on stop as well as start, because it does not test start.
            if (saveAlignedFaces){
                File sdcard = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString(), "G-NetFace");
                if (!sdcard.exists()) sdcard.mkdirs();
                File images = new File(sdcard, "aligned_images_"+folderName);
                if (!images.exists()) images.mkdirs();
                File noMedia = new File(images,".nomedia");
                if (!noMedia.exists()) noMedia.createNewFile();
            }
        } catch (Exception e) {
        }
        try {
            if (start) {
                // These checks come after the file preparation above, so an early return here can
                // leave a freshly opened comparisonWriter behind.
                if (faceSet == null || faceSet.faceMat == null) {
                    Toast.makeText(this, "No face is detected.", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (folderPath.equals("")) {
                    Toast.makeText(this, "Image folder is not selected.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The shared list is cleared before the new task starts, so the adapter shows only
                // this run's matches.
                results.clear();
                resultAdapter.notifyDataSetChanged();
                comparisonTask = new ImageMatchTask(this);
                comparisonTask.folder=folderSelection;
                comparisonTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // The partial wake lock keeps the CPU running while the screen is off. A failure
                // to get it is ignored and the run goes on.
                try {
                    PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
                    wakeLock.acquire();
                } catch (Exception e) {
                }
                Intent intent = new Intent(this, MyService.class);
                startService(intent);
            } else {
                // Answering Yes only sets the task's running flag to false; nothing here cancels
                // the AsyncTask itself.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Do you want to stop the process?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                comparisonTask.running = false;
                            }
                        }
                ).setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );
                AlertDialog alert = builder.create();
                alert.show();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null intent ends handling without an error. The selector, second-image and similarity
        // panels are hidden before FaceDetectTask3 starts, and any exception while opening the
        // image shows a toast.
        if (requestCode == requestImage && resultCode == RESULT_OK) {
            try {
                if (data == null)
                    return;
                previewBitmap = imagePicker.loadBitmap(data);
                ImageView image1 = (ImageView) findViewById(R.id.img1);
                image1.setImageBitmap(previewBitmap);
                LinearLayout selector=(LinearLayout)findViewById(R.id.selector1);
                selector.setVisibility(View.GONE);
                LinearLayout second = (LinearLayout)findViewById(R.id.secondimage);
                second.setVisibility(View.GONE);
                LinearLayout similarity=(LinearLayout) findViewById(R.id.similaritylayout);
                similarity.setVisibility(View.GONE);
                imagePath=imagePicker.displayName;
                imageName=getDataString(data);
                FaceDetectTask3 detectTask = new FaceDetectTask3(this);
                detectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
                Toast.makeText(this, "Image can not be opened.", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Folder chosen through the older Browser activity
        if (requestCode == 10) {
            if (resultCode == RESULT_OK) {
                try {
                    folderPath = data.getStringExtra("selectedfile");
                    try{
                        // Takes the last path segment: "/sdcard/pics" gives "pics". With no slash,
                        // idx is -1 and the whole string is kept.
                        int idx=folderPath.lastIndexOf("/");
                    folderName=folderPath.substring(idx+1);}
                    catch (Exception e){}
                    ((TextView) findViewById(R.id.selectedfolder)).setText("Folder: "+folderPath);
                    ((Button) findViewById(R.id.startprocess)).setText("START");
                } catch (Exception e) {
                }
            }
            return;
        }
        if (requestCode == requestFolder && resultCode == RESULT_OK) {
            try {
                folderSelection=folderPicker.handleResult(data);
                // folderPath takes parentPath and folderName its last segment, as in the Browser
                // branch. A non-empty folderPath is what StartProcess checks before starting.
                folderPath=folderPicker.parentPath;
                folderName=folderPath.substring(folderPath.lastIndexOf("/") + 1);
                ((TextView) findViewById(R.id.selectedfolder)).setText("Folder: " + folderName);
                ((Button) findViewById(R.id.startprocess)).setText("START");
            } catch (Exception e) {
            }
        }
    }

    /**
     * An open drawer is closed first. Once comparisonTask has been created, Back opens
     * ActivityInfo instead of leaving. Nothing in this class sets comparisonTask back to null, so
     * this holds even after a run ends.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }
        if (comparisonTask == null){
            super.onBackPressed();
        }
        else{
            Intent intent = new Intent(this, ActivityInfo.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }

    /**
     * Inflates activity3 into the parent's content_frame and registers this instance as
     * searchFaceActivity. The whole body is inside one try, so an exception part-way leaves the
     * screen partly set up without any message.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
        searchFaceActivity=this;
        initialized = false;
        LinearLayout layout = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity3, layout);

        // A bundled placeholder bitmap is shown until the user loads an image.
        previewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img1);
        ImageView image1 = findViewById(R.id.img1);
        image1.setImageBitmap(previewBitmap);

        context = this;
        alertListView = (ListView) findViewById(R.id.listViewalert);
        resultAdapter = new MatchListAdapter(this, results, 3);
        alertListView.setAdapter(resultAdapter);
        // The static list may still hold entries from an earlier instance, so it is emptied once
        // the new adapter is bound.
        results.clear();
        resultAdapter.notifyDataSetChanged();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            threshold = Integer.valueOf(prefs.getString("threshold", "50"));
        } catch (Exception e) {
            threshold = 50;
        }

        // The chart is created in code and added to the chart layout, not inflated from XML.
        chartView=new ChartView(this);
        LinearLayout chart=(LinearLayout)findViewById(R.id.chart);
        chart.addView(chartView);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            resumed = false;
        } catch (Exception e) {
        }
    }

    /**
     * Checks the third navigation item to mark this screen, and rereads the threshold so a change
     * made in settings applies on return. It also stops MyService if serviceRunning was set.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu m=navigationView.getMenu();
        MenuItem mi=m.getItem(2);
        mi.setChecked(true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            threshold = Integer.valueOf(prefs.getString("threshold", "50"));
        } catch (Exception e) {
            threshold = 50;
        }
        try {
            if (serviceRunning) {
                Intent intent = new Intent(this, MyService.class);
                stopService(intent);
                serviceRunning = false;
            }
        } catch (Exception e) {
        }
        try {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START))
                drawer.closeDrawer(GravityCompat.START);
        } catch (Exception e) {
        }
    }

    /**
     * On Android O and later, a channel whose id is appName is created before posting; the builder
     * uses that same id. The fixed notification id means a new call replaces the earlier
     * notification. Tapping it reopens Activity3 without animation.
     */
    void showNotification() {
        try {
            NotificationManager notificationManager =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(appName, appName + " notifications", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_icon)
                    .setContentTitle(appName)
                    .setContentText(appName + " is ready.")
                    .setChannelId(appName);
            Intent resultIntent = new Intent(this, Activity3.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
            mBuilder.setContentIntent(resultPendingIntent);
            notificationManager.notify(1007, mBuilder.build());
        } catch (Exception e) {
        }
    }
}
