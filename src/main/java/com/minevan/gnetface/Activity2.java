/*
 * Compares two faces. The user picks an image for each of two slots through a content chooser, and
 * each decoded image starts a FaceDetectTask tagged with its slot number. Arrow handlers step
 * through the detected face variants held in faces1 or faces2, refresh the preview and the "Face n
 * of m" label, and clear any earlier result. StartProcess runs a FaceCompareTask only when both
 * slots have a face matrix, disabling the start button while it works. The screen reuses
 * MainActivity's drawer layout.
 */
package com.minevan.gnetface;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.InputStream;

public class Activity2 extends MainActivity {
    Bitmap image1;
    Bitmap image2;
    FaceImage faces1;
    FaceImage faces2;
    ChartView chartView;
    boolean resumed = false;
    /**
     * Each flag is set to true whenever a picker is launched for its slot.
     */
    boolean pickingImage1 = true;
    boolean pickingImage2 = true;

    String logTag2 = "A2";

    String path1 = "";
    String path2 = "";
    
    /**
     * The request codes tell onActivityResult which slot a picked image belongs to.
     */
    int request1 = 1;
    int request2 = 2;
    
    /**
     * Takes a View so it can serve as a click handler. The result comes back through
     * onActivityResult with request1.
     */
    public void LoadImage1(View v) {
    
        pickingImage1 = true;
        
        Intent i = new Intent();

        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(i, "Select Picture"), request1);
        
    }

    public void LoadImage2(View v) {
    
        pickingImage2 = true;
        
        Intent i = new Intent();

        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(i, "Select Picture"), request2);
        
    }
    
    public void SelectDown1(View v) {
        
        // At the first face this does nothing. For example, at index 2 of 4 it selects index 1,
        // and the label reads "Face 2 of 4".
        if(faces1.variantIndex > 0) {
            
            faces1.selectVariant(faces1.variantIndex - 1);

            ((TextView) findViewById(R.id.selectedtext1)).setText("Face " + String.valueOf(faces1.variantIndex + 1) + " of " + String.valueOf(faces1.variants.size()));

            // The preview is replaced only when the selected variant has a face matrix. Otherwise
            // the previous bitmap stays.
            if((faces1.faceMat != null)) {
        
                ((ImageView) findViewById(R.id.img1)).setImageBitmap(faces1.faceBitmap);
            
            }

            ((TextView) findViewById(R.id.similarity)).setText("");
            
            ((TextView) findViewById(R.id.resulttext)).setText("");
        
        }
        
    }
    
    /**
     * Mirrors SelectDown1 for the second slot and its own views.
     */
    public void SelectDown2(View v) {
        
        if(faces2.variantIndex > 0) {
            
            faces2.selectVariant(faces2.variantIndex - 1);

            ((TextView) findViewById(R.id.selectedtext2)).setText("Face " + String.valueOf(faces2.variantIndex + 1) + " of " + String.valueOf(faces2.variants.size()));

            if((faces2.faceMat != null)) {
        
                ((ImageView) findViewById(R.id.img2)).setImageBitmap(faces2.faceBitmap);
            
            }

            ((TextView) findViewById(R.id.similarity)).setText("");
            
            ((TextView) findViewById(R.id.resulttext)).setText("");
        
        }
        
    }
    
    public void SelectUp1(View v) {
        
        // At the last face this does nothing. With 3 variants at index 2, nothing changes.
        if(faces1.variantIndex < (faces1.variants.size() - 1)) {
            
            faces1.selectVariant(faces1.variantIndex + 1);

            ((TextView) findViewById(R.id.selectedtext1)).setText("Face " + String.valueOf(faces1.variantIndex + 1) + " of " + String.valueOf(faces1.variants.size()));

            if((faces1.faceMat != null)) {
        
                ((ImageView) findViewById(R.id.img1)).setImageBitmap(faces1.faceBitmap);
            
            }

            ((TextView) findViewById(R.id.similarity)).setText("");
            
            ((TextView) findViewById(R.id.resulttext)).setText("");
        
        }
        
    }
    
    /**
     * Mirrors SelectUp1 for the second slot.
     */
    public void SelectUp2(View v) {
        
        if(faces2.variantIndex < (faces2.variants.size() - 1)) {
            
            faces2.selectVariant(faces2.variantIndex + 1);

            ((TextView) findViewById(R.id.selectedtext2)).setText("Face " + String.valueOf(faces2.variantIndex + 1) + " of " + String.valueOf(faces2.variants.size()));

            if((faces2.faceMat != null)) {
        
                ((ImageView) findViewById(R.id.img2)).setImageBitmap(faces2.faceBitmap);
            
            }

            ((TextView) findViewById(R.id.similarity)).setText("");
            
            ((TextView) findViewById(R.id.resulttext)).setText("");
        
        }
        
    }
    
    /**
     * Face 1 is checked first, so when both faces are missing only the face 1 message is shown.
     */
    public void StartProcess(View v) {
        
        ((TextView) findViewById(R.id.resulttext)).setText("Result:");

        Button startBtn = ((Button) findViewById(R.id.startprocess));

        ((TextView) findViewById(R.id.similaritytitle)).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.similarity)).setVisibility(View.INVISIBLE);
            
        if(faces1 != null && faces1.faceMat != null) {
            
            if(faces2 != null && faces2.faceMat != null) {
                
                startBtn.setText("WORKING...");
                // The button is disabled so a second comparison cannot start while one is running.
                startBtn.setEnabled(false);

                // The thread pool executor lets this task run alongside detection tasks, rather
                // than queue behind them as the serial default would.
                new FaceCompareTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

             } else {

                Toast.makeText(this, "Face 2 is not detected.", Toast.LENGTH_SHORT).show();
                
            }
            
        } else {
            
            Toast.makeText(this, "Face 1 is not detected.", Toast.LENGTH_SHORT).show();
            
        }
        
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        super.onActivityResult(requestCode, resultCode, data);
            

        // Only successful picks are handled. A cancelled picker falls through and changes nothing.
        if (requestCode == request1 && resultCode == RESULT_OK) {

            if (data == null) {

                // Null data returns silently, without the error toast.
                return;

            } else {

                // Any exception while hiding the chart is ignored so the image still loads.
                try {

                    ((LinearLayout) (findViewById(R.id.chartlayout))).setVisibility(View.GONE);

                } catch (Exception e) {
                    
                }

                try {

                    // Any failure while opening or reading the stream jumps to the catch, and from
                    // there to the error toast.
                    InputStream stream = getContentResolver().openInputStream(data.getData());
                    image1 = BitmapFactory.decodeStream(stream);
                    stream.close();

                    ((ImageView) findViewById(R.id.img1)).setImageBitmap(image1);

                    ((LinearLayout) findViewById(R.id.selector1)).setVisibility(View.INVISIBLE);

                    ((TextView) findViewById(R.id.similarity)).setText("");
                    
                    ((TextView) findViewById(R.id.resulttext)).setText("");

                    ((Button) findViewById(R.id.startprocess)).setEnabled(true);

                    // Stores the picked file's name, read by the inherited getFileNameFromIntent.
                    path1 = getFileNameFromIntent(data);

                    new FaceDetectTask(this, 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    
                    // Returning here skips the error toast, which is reached only after an
                    // exception.
                    return;

                } catch (Exception e) {

                   
                }

           
            }
            
            Toast.makeText(this, "Image can not be opened.", Toast.LENGTH_SHORT).show();
            
            return;
            
        }

        // Slot 2 mirrors slot 1 except that it leaves the chart layout as it is.
        if (requestCode == request2 && resultCode == RESULT_OK) {
            
            if (data == null) {

                return;

            } else {

                try {

                    InputStream stream = getContentResolver().openInputStream(data.getData());
                    image2 = BitmapFactory.decodeStream(stream);
                    stream.close();

                    ((ImageView) findViewById(R.id.img2)).setImageBitmap(image2);

                    ((LinearLayout) findViewById(R.id.selector2)).setVisibility(View.INVISIBLE);

                    ((TextView) findViewById(R.id.similarity)).setText("");
                    
                    ((TextView) findViewById(R.id.resulttext)).setText("");

                    ((Button) findViewById(R.id.startprocess)).setEnabled(true);

                    path2 = getFileNameFromIntent(data);

                    new FaceDetectTask(this, 2).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    
                    return;

                } catch (Exception e) {
                    
                    
                }

            
            }
            
            Toast.makeText(this, "Image can not be opened.", Toast.LENGTH_SHORT).show();
            
            return;
            
        }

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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets MainActivity's static compareFacesActivity to this screen.
        MainActivity.compareFacesActivity = this;
        resumed = false;
        LinearLayout content = findViewById(R.id.content_frame);

        getLayoutInflater().inflate(R.layout.activity2, content);

        // Both slots start with bundled images. The compare button still checks for detected faces
        // before running.
        image1 = BitmapFactory.decodeResource(getResources(), R.drawable.img1);
        ((ImageView) findViewById(R.id.img1)).setImageBitmap(image1);

        image2 = BitmapFactory.decodeResource(getResources(), R.drawable.img2);
        ((ImageView) findViewById(R.id.img2)).setImageBitmap(image2);


        // If creating or adding the chart fails, the error is ignored and the screen opens without
        // it.
        try {

            chartView = new ChartView(this);

            ((LinearLayout) findViewById(R.id.chart)).addView(chartView);

        } catch (Exception e) {
            
        }
        

    }

    @Override
    protected void onResume() {

        // resumed is reset on every resume as well as in onCreate.
        resumed = false;
        super.onResume();

        NavigationView navigationView = findViewById(R.id.nav_view);
        // Index 1 is the second menu item, checked to mark this screen as current.
        MenuItem compareItem = navigationView.getMenu().getItem(1);
        compareItem.setChecked(true);

    }

}
