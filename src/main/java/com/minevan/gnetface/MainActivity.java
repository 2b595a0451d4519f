package com.minevan.gnetface;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.opencv.core.Core;
import org.opencv.dnn.Dnn;
import org.opencv.dnn.Net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of every screen: the navigation drawer around a content frame that each screen fills with
 * its own layout, the settings that the tasks read, and the face engine, loaded once.
 */
public class MainActivity extends Activity implements NavigationView.OnNavigationItemSelectedListener {

    public static String appName = "G-NetFace";

    public static MainActivity lastInstance;
    public static MainActivity compareFacesActivity;
    public static MainActivity searchFaceActivity;
    public static MainActivity databaseSearchActivity;
    public static MainActivity databaseActivity;
    public static MainActivity infoActivity;
    public static boolean scanEnabled = false;

    // Settings, read from the default shared preferences whenever a screen starts or resumes.
    public static boolean alignFaces = true;
    public static int percentDecrease = 10;
    public static int percentHeight = 120;
    public static boolean writeComparisonList = false;
    public static boolean saveMatchedFaces = false;
    public static boolean saveAlignedFaces = false;

    /** The embedding network; the folder and database tasks use the backup copy. */
    public static Net neuralNet;
    public static Net neuralNetBackup;
    public static PowerManager.WakeLock wakeLock;

    /** The screens in the order of the drawer menu. */
    static final Class<?>[] screens = {ActivityInfo.class, Activity2.class, Activity3.class, About.class,
            Activity4.class, Activity5.class, SettingsActivity.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        loadSettings();
        loadFaceEngine(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadSettings();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Menu menu = ((NavigationView) findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i) == item) {
                Intent intent = new Intent(this, screens[i]);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    void loadSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        alignFaces = prefs.getBoolean("faceDetectionEnabled", true);
        percentDecrease = readInt(prefs, "percentDecrease", 10);
        percentHeight = readInt(prefs, "percentHeight", 120);
        writeComparisonList = prefs.getBoolean("faceCascadeFlag", false);
        saveMatchedFaces = prefs.getBoolean("eyeCascadeFlag", false);
        saveAlignedFaces = prefs.getBoolean("neuralNetFlag", false);
    }

    /**
     * A missing or non-numeric value gives the default.
     */
    static int readInt(SharedPreferences prefs, String key, int defaultValue) {
        try {
            return Integer.parseInt(prefs.getString(key, String.valueOf(defaultValue)));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Loads OpenCV's native library and the embedding network on the first start only.
     */
    static synchronized void loadFaceEngine(Context context) {
        if (neuralNet != null) {
            return;
        }
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
        String network = copyRawResource(context, R.raw.face_net, "face_net.prototxt");
        neuralNet = Dnn.readNet(network);
        neuralNetBackup = Dnn.readNet(network);
    }

    /**
     * OpenCV reads its files from paths, so a raw resource is copied to the cache folder first.
     */
    static String copyRawResource(Context context, int id, String fileName) {
        File file = new File(context.getCacheDir(), fileName);
        try (InputStream in = context.getResources().openRawResource(id);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Can not copy " + fileName, e);
        }
        return file.getPath();
    }

    /**
     * The similarity in percent: 100 at distance 0, falling by one per 0.01 of distance, never
     * below 0. It is rounded to hundredths, so that the rounding of stored embeddings leaves the
     * same face at 100.
     */
    public static double distanceToScore(double distance) {
        return Math.max(0, Math.round(10000 * (1 - distance)) / 100.0);
    }

    /**
     * Tells whether android.permission.[permission] is granted. When it is not, request asks the
     * user for it and explain says that the action can be tried again once it is allowed.
     */
    public boolean requestPermission(String permission, boolean request, boolean explain) {
        String name = "android.permission." + permission;
        if (ContextCompat.checkSelfPermission(this, name) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (explain) {
            Toast.makeText(this, "Allow the storage access, then try again.", Toast.LENGTH_SHORT).show();
        }
        if (request) {
            ActivityCompat.requestPermissions(this, new String[]{name}, 1);
        }
        return false;
    }

    /**
     * The display name of the picked file, "" when the provider gives none.
     */
    public String getFileNameFromIntent(Intent data) {
        return new UriFileResolver(this, 0).getDisplayName(data.getData());
    }

    public String getDataString(Intent data) {
        return data.getDataString();
    }
}
