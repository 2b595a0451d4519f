/*
 * Lets the user choose an image folder and a target database, run an AlignFolderTask over that
 * folder in the background, and clear a chosen database after confirmation. The folder comes
 * either from the system document-tree picker through UriFileResolver, which also yields a
 * DocumentFile handed to the task, or from the older Browser activity. StartProcess prepares the
 * aligned-image output folder when saveAlignedFaces is set, then toggles on the start button's
 * label: "START" launches the task with a partial wake lock and MyService, and any other label
 * asks before clearing the task's running flag. Two spinners share one adapter but write to
 * different fields.
 */
package com.minevan.gnetface;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.view.GravityCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import app.embeddings.EmbeddingDao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Activity5 extends MainActivity {

    public static List<FaceMatch> faceResults = new ArrayList<FaceMatch>();

    private Context context;
    /**
     * Once StartProcess has launched a task, a non-null value makes onBackPressed open
     * ActivityInfo instead of leaving.
     */
    AlignFolderTask processTask;
    boolean resumed = false;

    boolean flagOne=true, flagTwo=true;
    String tag="A5";
    int maxFaces = 50;
    String imagePath = "";
    String imageName = "";
    boolean serviceRunning = false;
    /**
     * Static, like databaseFile, so the database chosen for clearing is shared by all instances.
     * Both hold "Database 1" and "1.db" until database_spinner3 reports a selection.
     */
    static String databaseName = "Database 1";
    /**
     * Set by the first spinner, database_spinner2, together with databaseFile2; ClearDatabase uses
     * the static pair instead.
     */
    String databaseName2 = "Database 1";
    String databaseFile2 = "1.db";
    static String databaseFile = "1.db";

    /**
     * The document-tree picker's result, which StartProcess passes to AlignFolderTask as
     * rootEntry. The Browser branch leaves it unchanged, so it stays null until a tree has been
     * picked.
     */
    DocumentFile pickedFolder=null;
    /**
     * Request code for the document-tree picker. The Browser uses 10, which onActivityResult
     * checks first.
     */
    int folderRequest=2;
    UriFileResolver folderPicker=null;

    String folderPath="";
    String folderName="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Assigned before any step that can throw, so the inherited field is set even if the
            // layout work fails.
            databaseActivity =this;
            resumed = false;
            final LinearLayout contentFrameLayout = (LinearLayout) findViewById(R.id.content_frame);
            getLayoutInflater().inflate(R.layout.activity5, contentFrameLayout);
            context = this;

            // The spinner position pos selects databaseValues[pos], so each visible name is paired
            // with the file named by that value plus ".db".
            final String[] databaseValues = getResources().getStringArray(R.array.listValuesDatabase);
            Spinner spinner = (Spinner) findViewById(R.id.database_spinner2);
            ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.listArraysDatabase, android.R.layout.simple_spinner_item);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(spinnerAdapter);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
                    databaseName2 = arg0.getItemAtPosition(pos).toString();
                    databaseFile2 = databaseValues[pos] + ".db";
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            //Spinner with the database that ClearDatabase clears.
            Spinner spinner2 = (Spinner) findViewById(R.id.database_spinner3);
            // Reuses the first spinner's adapter, so both spinners list the same databases while
            // each keeps its own selection.
            spinner2.setAdapter(spinnerAdapter);

            spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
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

    public void ClearDatabase(View view) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // The message uses databaseName as it is when the dialog opens, while the Yes handler
            // reads databaseFile at the moment it is tapped.
            builder.setMessage("Are you sure you want to clear " + databaseName + "?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // Opens, upgrades and closes the chosen database file in that
                                // order. A failure is told in a toast.
                                EmbeddingDao dao = new EmbeddingDao(Activity5.this, databaseFile);
                                dao.open();
                                dao.upgrade();
                                dao.close();
                            }catch (final Exception e){
                                Toast.makeText(Activity5.this, databaseName + " can not be cleared.", Toast.LENGTH_SHORT).show();
                            }

                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }catch (final Exception e){}
    }

    public void SelectFolder5(View view){
        try {
            // When the first requestPermission call returns false, a second call with both flags
            // true is made and no picker opens on this tap.
            if(!requestPermission("WRITE_EXTERNAL_STORAGE",false,false)) {
                requestPermission("WRITE_EXTERNAL_STORAGE",true,true);
                return;
            }
        }catch (final Exception e){}

        try {
            // A new resolver is made on each tap. onActivityResult reads handleResult and
            // parentPath through this same field when request code folderRequest returns.
            folderPicker = new UriFileResolver(this, folderRequest);
            folderPicker.openDocumentTree("");
        }catch (final Exception e){}
    }

    /**
     * The older folder chooser, using the in-app Browser; its result returns with request code 10
     * as the "selectedfile" extra.
     */
    public void SelectFolder5Old(View view){
        try {
            if(!requestPermission("WRITE_EXTERNAL_STORAGE",false,false)) {
                requestPermission("WRITE_EXTERNAL_STORAGE",true,true);
                return;
            }
        }catch (final Exception e){}


        try {
            Intent intent = new Intent(this, Browser.class);
            startActivityForResult(intent, 10);
        }catch (final Exception e){}
    }

    public void StartProcess(View view) {
        try {
            // Output directories are only prepared when saveAlignedFaces is set. Folder "pics"
            // gives "aligned_images_pics".
            if(saveAlignedFaces) {
                // Runs on every tap, stop taps included, and before the folder check. With no
                // folder chosen, folderName is empty and the folder is named "aligned_images_".
                File myDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString(), "G-NetFace");
                if (!myDir.exists()) {
                    myDir.mkdirs();
                }

                File myDir2 = new File(myDir, "aligned_images_"+folderName);
                if (!myDir2.exists()) {
                    myDir2.mkdirs();
                }

                File noMediaFile= new File(myDir2, ".nomedia");
                if (!noMediaFile.exists()) {
                    noMediaFile.createNewFile();
                }
            }
        }catch (final Exception e){}

        boolean isStart= ((Button)findViewById(R.id.startprocess)).getText().equals("START");

        try {
            if (isStart) {

                // Only the path is checked. A folder taken from the Browser therefore starts the
                // task with pickedFolder still null, or left over from an earlier tree pick.
                if(folderPath.equals("")){
                    Toast.makeText(this, "Image folder is not selected.", Toast.LENGTH_SHORT).show();
                    return;
                }

                processTask = new AlignFolderTask(this);
                // Set before executeOnExecutor, so the folder is in place before the task's
                // background work can begin.
                processTask.rootEntry=pickedFolder;
                processTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                try {
                    PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    // The partial wake lock keeps the CPU running while the screen is off and is
                    // stored in the inherited wakeLock field.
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
                                // Only asks the task to stop by clearing its flag; the dialog does
                                // not wait for the task to finish.
                                processTask.running=false;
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

        if(requestCode==10 && resultCode==RESULT_OK){
            try {
                folderPath = data.getStringExtra("selectedfile");
                try {
                    // "/storage/emulated/0/pics" gives "pics". If this throws, folderName keeps
                    // its previous value while folderPath is already updated.
                    folderName = folderPath.substring(folderPath.lastIndexOf("/") + 1);
                } catch (final Exception e) {
                }
                ((TextView) findViewById(R.id.selectedfolder)).setText("Folder: " + folderPath);
                ((Button)findViewById(R.id.startprocess)).setText("START");
            }catch (final Exception e){}
        }
        else if(requestCode==folderRequest && resultCode==RESULT_OK){

            // Results for folderRequest come from the document-tree picker opened in
            // SelectFolder5. Unlike the Browser branch, the label here shows only folderName.
            try {
                // If handleResult throws, the previous folder and pickedFolder stay as they were.
                pickedFolder = folderPicker.handleResult(data);
                // folderName keeps only the last segment of parentPath, like the Browser branch.
                folderPath = folderPicker.parentPath;
                folderName = folderPath.substring(folderPath.lastIndexOf("/") + 1);
                ((TextView) findViewById(R.id.selectedfolder)).setText("Folder: " + folderName);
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
        else if(processTask == null) {
            super.onBackPressed();
        }
        else {
            // Reached once a task has been assigned: instead of finishing, back opens ActivityInfo
            // without an animation.
            Intent i = new Intent(this, ActivityInfo.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        NavigationView navigationView = findViewById(R.id.nav_view);
        // Checks the third drawer entry, the same one Activity4 checks, so both screens highlight
        // one item.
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
        } catch (final Exception eq) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // resumed mirrors the foreground state: onResume sets it to true and onPause sets it
            // to false.
            resumed = false;
        }catch (Exception e){

        }
    }

    void showNotification() {
        try {
            // The app name is also the channel id, so calls from either activity reuse one
            // channel, which is created only on API 26 (O) and later.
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

            // Tapping the notification reopens Activity5 without a transition animation.
            Intent notificationIntent = new Intent(this, Activity5.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            notificationBuilder.setContentIntent(pendingIntent);
            // Activity4 uses the same id 1007, so each new notification replaces the previous one.
            notificationManager.notify(1007, notificationBuilder.build());
        }catch (final Exception e){}
    }

}
