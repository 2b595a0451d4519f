/*
 * Checks Activity3's search of a picked folder for the face loaded on screen. setUp fills "pics"
 * with folderOfFaces, adds two_faces.jpg, and writes a 400x400 PNG of the astronaut into pics/sub,
 * so the folder holds the same face at another size and format. Each test opens the screen, loads
 * the astronaut photo and picks the tree in that order, and runTasks drives the search to its end.
 * Matches are left in the static Activity3.results, which the tests read afterwards.
 */
package com.minevan.gnetface;

import static com.minevan.gnetface.AppTestSupport.answer;
import static com.minevan.gnetface.AppTestSupport.click;
import static com.minevan.gnetface.AppTestSupport.document;
import static com.minevan.gnetface.AppTestSupport.documents;
import static com.minevan.gnetface.AppTestSupport.folderOfFaces;
import static com.minevan.gnetface.AppTestSupport.pick;
import static com.minevan.gnetface.AppTestSupport.runTasks;
import static com.minevan.gnetface.AppTestSupport.setting;
import static com.minevan.gnetface.AppTestSupport.text;
import static com.minevan.gnetface.AppTestSupport.tree;
import static com.minevan.gnetface.AppTestSupport.watch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FolderSearchTest {

    Activity3 activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
        folderOfFaces("grace_hopper.jpg");
        AppTestSupport.photos("pics", "two_faces.jpg");
        Bitmap astronaut = BitmapFactory.decodeStream(getClass().getResourceAsStream("/faces/astronaut.jpg"));
        // The scaled copy is saved as lossless PNG at quality 100. pics/sub must already exist at
        // this point, because FileOutputStream does not create folders.
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "pics/sub/small.png"))) {
            Bitmap.createScaledBitmap(astronaut, 400, 400, true).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    void open() {
        activity = Robolectric.buildActivity(Activity3.class).setup().get();
    }

    void loadFace() throws Exception {
        click(activity, R.id.loadimage1);
        pick(activity, document("pics/astronaut.jpg"));
        runTasks();
    }

    void selectFolder() {
        click(activity, R.id.selectfolder);
        pick(activity, tree("pics"));
    }

    @Test
    public void listsMatchesBestFirstAndWritesWhatTheSettingsAsk() throws Exception {
        // All three flags are on, so every output file checked at the end is written.
        setting("faceCascadeFlag", true);
        setting("eyeCascadeFlag", true);
        setting("neuralNetFlag", true);
        open();
        loadFace();
        selectFolder();
        assertEquals("Folder: pics", text(activity, R.id.selectedfolder));

        click(activity, R.id.startprocess);
        // The button reads STOP while the search runs and START again when it ends.
        assertEquals("STOP", text(activity, R.id.startprocess));
        // STOP is tapped once the first face is compared, and the question is left unanswered.
        List<String> progress = watch(activity, R.id.selectedfolder, () -> activity.findViewById(R.id.startprocess).performClick());
        runTasks();

        assertEquals("START", text(activity, R.id.startprocess));
        List<FaceMatch> results = Activity3.results;
        // Three matches at 50 or more are listed: the astronaut itself first at 100, plus
        // two_faces_1 and small_1.
        assertEquals(3, results.size());
        assertEquals("astronaut_1", results.get(0).name);
        assertEquals(100, results.get(0).similarity);
        assertEquals("100%", text(activity, R.id.similarity));
        assertEquals("G-NetFace is ready.", AppTestSupport.lastNotificationText());

        // The comparison file holds 6 lines though only 3 results are listed. Each listed result
        // must appear in it as a tab-separated line of query face, match name and similarity.
        List<String> lines = Files.readAllLines(documents("astronaut.jpg_1_pics;10;120-comparison.txt").toPath());
        assertEquals(6, lines.size());
        // watch collected the folder label's texts during the run, and the first of them starts
        // with "Working...".
        assertTrue(progress.toString(), progress.get(0).startsWith("Working..."));
        List<String> names = new ArrayList<>();
        for (FaceMatch match : results) {
            names.add(match.name);
            assertTrue(match.name, lines.contains("astronaut.jpg_1\t" + match.name + "\t" + match.similarity));
            assertTrue(match.name, match.similarity >= 50);
        }
        assertTrue(names.toString(), names.contains("two_faces_1") && names.contains("small_1"));
        // Each match gets an image whose name starts with its similarity (100 for the astronaut)
        // inside a folder named like the comparison file.
        assertTrue(documents("astronaut.jpg_1_pics;10;120/100_astronaut.jpg_1-astronaut_1;10;120.png").isFile());
        // The PNG in the sub folder is aligned and saved just like the JPEG faces.
        assertTrue(documents("aligned_images_pics/small_1.png").isFile());
    }

    @Test
    public void yesOnStopEndsTheRun() throws Exception {
        open();
        loadFace();
        selectFolder();
        click(activity, R.id.startprocess);
        // The second click while running asks to stop. Yes ends the run and leaves no results.
        click(activity, R.id.startprocess);
        assertEquals("Do you want to stop the process?", answer(true));
        runTasks();
        assertEquals("START", text(activity, R.id.startprocess));
        assertEquals(0, Activity3.results.size());
    }

    @Test
    public void resolverGivesThePickedPicturesFolderAndASecondaryVolumesPath() throws Exception {
        open();
        loadFace();
        // After a load, the picker's parentPath is the picked photo's folder as a plain file path.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "pics").getPath(), activity.imagePicker.parentPath);
        Uri onCard = DocumentsContract.buildDocumentUri(AppTestSupport.AUTHORITY, "1234-5678:DCIM/a.jpg");
        // For the document id "1234-5678:DCIM/a.jpg" on another volume, the part before the colon
        // goes under /storage and the rest is appended after it.
        assertEquals("/storage/1234-5678/DCIM/a.jpg", activity.imagePicker.getFilePath(onCard));
    }

    @Test
    public void startNeedsAFaceAndAFolder() throws Exception {
        open();
        // The face is checked before the folder: with neither, the toast is about the face, and
        // once a face is loaded it asks for the folder.
        click(activity, R.id.startprocess);
        assertEquals("No face is detected.", ShadowToast.getTextOfLatestToast());
        loadFace();
        click(activity, R.id.startprocess);
        assertEquals("Image folder is not selected.", ShadowToast.getTextOfLatestToast());
    }
}
