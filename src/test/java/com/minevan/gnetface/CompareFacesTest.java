/*
 * Drives the face-comparison screen under Robolectric. Each test loads photos into the two slots
 * through a simulated document picker, then drains the queued background work with runTasks before
 * reading back the shown bitmaps and result labels. setUp places four sample photos in a "pics"
 * folder before the activity is built, so every later pick finds its file. The last two tests skip
 * the screen and call FaceImage and MainActivity.distanceToScore directly. They check that
 * alignment lowers the feature distance to a rotated copy, and that the score falls from 100 to 0
 * as the distance grows.
 */
package com.minevan.gnetface;

import static com.minevan.gnetface.AppTestSupport.click;
import static com.minevan.gnetface.AppTestSupport.document;
import static com.minevan.gnetface.AppTestSupport.photos;
import static com.minevan.gnetface.AppTestSupport.pick;
import static com.minevan.gnetface.AppTestSupport.runTasks;
import static com.minevan.gnetface.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CompareFacesTest {

    Activity2 activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
        // The photos must be on storage before any test picks them, and the activity is built only
        // after both setup steps.
        photos("pics", "astronaut.jpg", "grace_hopper.jpg", "two_faces.jpg", "coffee.jpg");
        activity = Robolectric.buildActivity(Activity2.class).setup().get();
    }

    /**
     * Loading takes three steps in this order: tap the slot's button, hand the picked document
     * back to the activity, then run the queued tasks. Without the last step, the work started by
     * the pick would not have finished when the asserts read the views.
     */
    void load(int button, String photo) throws Exception {
        click(activity, button);
        pick(activity, document("pics/" + photo));
        runTasks();
    }

    /**
     * Unwraps the slot's drawable as a BitmapDrawable, so the calls here rely on the slot always
     * showing a bitmap; any other drawable type would throw ClassCastException.
     */
    Bitmap shown(int id) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    /**
     * The label must end in "%". The number is parsed after dropping the sign and turning a
     * decimal comma into a point, so "43,27%" reads as 43.27 whatever the locale formats.
     */
    double similarity() {
        String similarity = text(activity, R.id.similarity);
        assertTrue(similarity, similarity.endsWith("%"));
        return Double.parseDouble(similarity.replace("%", "").replace(',', '.'));
    }

    @Test
    public void comparesTwoPeopleWithDistanceSimilarityAndChart() throws Exception {
        load(R.id.loadimage1, "astronaut.jpg");
        load(R.id.loadimage2, "grace_hopper.jpg");
        assertTrue(shown(R.id.img1).getWidth() < 512);
        assertTrue(shown(R.id.img2).getWidth() < 512);

        click(activity, R.id.startprocess);
        runTasks();

        assertEquals("COMPARE FACES", text(activity, R.id.startprocess));
        // The result label has the form "Result:<distance>". The prefix is cut off by its length
        // before parsing, so "Result:0.83" yields 0.83.
        double distance = Double.parseDouble(text(activity, R.id.resulttext).substring("Result:".length()));
        assertTrue(distance > 0.5);
        // The shown percentage must equal distanceToScore of the printed distance to within 0.01,
        // which ties the two labels together. For these two different people, the distance is over
        // 0.5 and the score under 50.
        assertEquals(MainActivity.distanceToScore(distance), similarity(), 0.01);
        assertTrue(similarity() < 50);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chartlayout).getVisibility());
        // The chart holds 128 values, the same length as an embedding stored in the databases.
        assertEquals(128, activity.chartView.seriesOne.length);
    }

    @Test
    public void samePhotoInBothSlotsIsHundredPercent() throws Exception {
        load(R.id.loadimage1, "astronaut.jpg");
        load(R.id.loadimage2, "astronaut.jpg");
        click(activity, R.id.startprocess);
        runTasks();
        // The same photo in both slots must score exactly 100, with no tolerance.
        assertEquals(100, similarity(), 0);
    }

    @Test
    public void arrowsSwitchBetweenTwoFaces() throws Exception {
        load(R.id.loadimage1, "two_faces.jpg");
        // The selector appears only because the photo holds two faces. The width check proves the
        // label was laid out, not just given text.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.selector1).getVisibility());
        assertEquals("Face 1 of 2", text(activity, R.id.selectedtext1));
        assertTrue(activity.findViewById(R.id.selectedtext1).getWidth() > 0);
        Bitmap first = shown(R.id.img1);

        // SelectUp1 moves to the next face and changes the label, the face label's suffix and the
        // shown bitmap. A second SelectUp1 at the last face stays on 2, so the index stops at the
        // ends instead of wrapping. The handlers are called with a null View.
        activity.SelectUp1(null);
        assertEquals("Face 2 of 2", text(activity, R.id.selectedtext1));
        assertEquals("two_faces.jpg_2", activity.faces1.label);
        assertNotSame(first, shown(R.id.img1));
        activity.SelectUp1(null);
        assertEquals("Face 2 of 2", text(activity, R.id.selectedtext1));
        activity.SelectDown1(null);
        assertEquals("Face 1 of 2", text(activity, R.id.selectedtext1));
    }

    @Test
    public void missingFaceIsReportedAndPlaceholderStays() throws Exception {
        // With no face loaded, compare shows a toast for slot 1 and leaves the button's text and
        // enabled state unchanged, so no run starts.
        click(activity, R.id.startprocess);
        assertEquals("Face 1 is not detected.", ShadowToast.getTextOfLatestToast());
        assertEquals("COMPARE FACES", text(activity, R.id.startprocess));
        assertTrue(activity.findViewById(R.id.startprocess).isEnabled());

        load(R.id.loadimage1, "coffee.jpg");
        // A photo with no face leaves faceMat null, repeats the toast, and keeps a placeholder 128
        // pixels wide in the slot.
        assertNull(activity.faces1.faceMat);
        assertEquals("Face 1 is not detected.", ShadowToast.getTextOfLatestToast());
        assertEquals(128, shown(R.id.img1).getWidth());
    }

    @Test
    public void aligningLevelsTheEyesOfATiltedFace() {
        Bitmap upright = BitmapFactory.decodeStream(getClass().getResourceAsStream("/faces/astronaut.jpg"));
        Bitmap tilted = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tilted);
        canvas.drawColor(Color.WHITE);
        // The photo is turned 10 degrees about the point (223, 113) of the 512x512 canvas, and
        // white fills the corners it no longer covers.
        canvas.rotate(10, 223, 113);
        canvas.drawBitmap(upright, 0, 0, null);
        double[] distances = new double[2];
        // Pass 0 builds both faces without alignment and pass 1 with it. Every other constructor
        // argument is the same, so the two distances differ only by that flag.
        for (int align = 0; align < 2; align++) {
            FaceImage first = new FaceImage(activity, upright, 1, true, align == 1, 2, "upright", 10, 120);
            FaceImage second = new FaceImage(activity, tilted, 2, true, align == 1, 2, "tilted", 10, 120);
            distances[align] = first.featureDistance(second, MainActivity.neuralNet);
        }
        // Alignment must cut the distance by more than 0.1: for example, 0.45 unaligned must fall
        // below 0.35 aligned.
        assertTrue(distances[1] + 0.1 < distances[0]);
    }

    @Test
    public void distanceToScoreRunsFromHundredDownToZero() {
        // Both ends of the mapping are pinned exactly (distance 0 gives 100 and 1.5 gives 0), and
        // in between a smaller distance must score higher.
        assertEquals(100, MainActivity.distanceToScore(0), 0);
        assertTrue(MainActivity.distanceToScore(0.2) > MainActivity.distanceToScore(0.6));
        assertEquals(0, MainActivity.distanceToScore(1.5), 0);
    }
}
