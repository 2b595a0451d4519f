/*
 * Covers building face-embedding databases from a folder with Activity5 and searching them with
 * Activity4. folderOfFaces prepares the "pics" tree before each test. Builds write to the numbered
 * file chosen on the screen, 1.db or 2.db. Searches pick a database by spinner, load a face and
 * list stored faces by similarity. rows reads a database file back directly through EmbeddingDao,
 * so results are checked apart from the screens. Tests that search first run a build so that
 * database 1 has rows to match.
 */
package com.minevan.gnetface;

import static com.minevan.gnetface.AppTestSupport.answer;
import static com.minevan.gnetface.AppTestSupport.app;
import static com.minevan.gnetface.AppTestSupport.click;
import static com.minevan.gnetface.AppTestSupport.document;
import static com.minevan.gnetface.AppTestSupport.documents;
import static com.minevan.gnetface.AppTestSupport.folderOfFaces;
import static com.minevan.gnetface.AppTestSupport.idle;
import static com.minevan.gnetface.AppTestSupport.pick;
import static com.minevan.gnetface.AppTestSupport.runTasks;
import static com.minevan.gnetface.AppTestSupport.setting;
import static com.minevan.gnetface.AppTestSupport.text;
import static com.minevan.gnetface.AppTestSupport.tree;
import static com.minevan.gnetface.AppTestSupport.watch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.widget.ListView;
import android.widget.Spinner;

import app.embeddings.EmbeddingDao;
import app.embeddings.EmbeddingEntry;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * The toast text for a search that ends with no match, whether the settings differ from those
     * the rows were built with or the database is empty.
     */
    static final String NOTHING_FOUND = "No face is found in selected folder with similarity bigger than set threshold.";

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
        folderOfFaces("two_faces.jpg");
    }

    /**
     * Opens the named file and reads only rows stored with the values 10 and 120, so rows saved
     * with other values stay unseen. It keys them by face name in a TreeMap, so keySet prints in
     * sorted order, and closes the DAO before returning.
     */
    static TreeMap<String, EmbeddingEntry> rows(String file) {
        EmbeddingDao dao = new EmbeddingDao(app(), file);
        dao.open();
        TreeMap<String, EmbeddingEntry> rows = new TreeMap<>();
        for (EmbeddingEntry entry : dao.findByZoomAndLeverage(10, 120)) {
            rows.put(entry.getName(), entry);
        }
        dao.close();
        return rows;
    }

    /**
     * Changing a Spinner's selection reaches its listener through the main looper, so idle runs
     * that looper to let the activity handle the choice before the next step.
     */
    static void choose(Activity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        idle();
    }

    /**
     * Returns a build screen with the "pics" tree already picked, so a click on start builds from
     * that folder.
     */
    Activity5 buildActivity5() throws Exception {
        Activity5 activity = Robolectric.buildActivity(Activity5.class).setup().get();
        click(activity, R.id.selectfolder);
        pick(activity, tree("pics"));
        return activity;
    }

    /**
     * Database names are "1" or "2" and the spinner position is the number minus one, so "2"
     * selects position 1. The astronaut photo is then loaded, so the search has a face to look
     * for.
     */
    Activity4 searchActivity4(String database) throws Exception {
        Activity4 activity = Robolectric.buildActivity(Activity4.class).setup().get();
        choose(activity, R.id.database_spinner, Integer.parseInt(database) - 1);
        load(activity, "astronaut.jpg");
        return activity;
    }

    static void load(Activity4 activity, String photo) throws Exception {
        click(activity, R.id.loadimage1);
        pick(activity, document("pics/" + photo));
        runTasks();
    }

    @Test
    public void buildStoresOneRowPerFoundFace() throws Exception {
        // A renamed copy of the astronaut photo with an upper-case JPG extension goes into the sub
        // folder. The build below expects a row for it named from the file name without its
        // extension.
        setting("neuralNetFlag", true);
        Files.copy(new File(Environment.getExternalStorageDirectory(), "pics/astronaut.jpg").toPath(),
                new File(Environment.getExternalStorageDirectory(), "pics/sub/copy.JPG").toPath());
        Activity5 activity = buildActivity5();
        // Only the first 12 characters, "Folder: pics", are compared, because the label may go on
        // past the folder name.
        assertEquals("Folder: pics", text(activity, R.id.selectedfolder).substring(0, 12));
        click(activity, R.id.startprocess);
        runTasks();

        assertEquals("START", text(activity, R.id.startprocess));
        assertEquals("G-NetFace is ready.", AppTestSupport.lastNotificationText());
        TreeMap<String, EmbeddingEntry> rows = rows("1.db");
        // One row per found face, named by file name plus a face number that starts at 1, so
        // two_faces.jpg gives two_faces_1 and two_faces_2.
        assertEquals("[astronaut_1, copy_1, grace_hopper_1, two_faces_1, two_faces_2]", rows.keySet().toString());
        EmbeddingEntry face = rows.get("two_faces_2");
        // The stored path is the document URI built from the picked tree and the file's document
        // id, not a plain file path.
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree("pics"), "primary:pics/sub/two_faces.jpg").toString(), face.getPath());
        assertEquals(128, face.getEmbedding().length);
        // Only the database chosen on the build screen is filled. The spinner was left at its
        // first position here, so database 2 stays empty.
        assertTrue(rows("2.db").isEmpty());
        // Each face's aligned image is also written under a folder named after the source folder.
        assertTrue(documents("aligned_images_pics/two_faces_2.png").isFile());
    }

    @Test
    public void searchFindsTheSamePhotoFirstAndNamesTheListAfterTheBrowsedFolder() throws Exception {
        // Database 1 is built before faceCascadeFlag is turned on, and the flag is set before the
        // search screen is created.
        click(buildActivity5(), R.id.startprocess);
        runTasks();
        setting("faceCascadeFlag", true);
        Activity4 activity = searchActivity4("1");

        // The folder is chosen through Browser: the intent the search screen started is replayed
        // into a real Browser, which enters pics, taps item 0, and enters pics again. After this,
        // the path shown must be pics itself.
        click(activity, R.id.selectfolder);
        Intent browse = shadowOf(activity).getNextStartedActivityForResult().intent;
        Browser browser = Robolectric.buildActivity(Browser.class, browse).setup().get();
        ListView folders = browser.findViewById(R.id.browserlist);
        shadowOf(folders).performItemClick(browser.adapter.getPosition("pics"));
        shadowOf(folders).performItemClick(0);
        shadowOf(folders).performItemClick(browser.adapter.getPosition("pics"));
        String pics = new File(Environment.getExternalStorageDirectory(), "pics").getPath();
        assertEquals(pics, text(browser, R.id.browserpath));
        browser.SelectThisFolder(null);
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        // The browser's result is handed back to the search screen by hand, since Robolectric does
        // not deliver it on its own. The label then shows the full path, unlike the short name
        // shown for a picked tree.
        shadowOf(activity).receiveResult(browse, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        assertEquals("Folder: " + pics, text(activity, R.id.selectedfolder));

        click(activity, R.id.startprocess);
        // STOP is tapped once the first face is compared, and the question is left unanswered.
        watch(activity, R.id.similarity, () -> activity.findViewById(R.id.startprocess).performClick());
        runTasks();
        // faceResults is a static list, so it is copied before checking. The first entry is the
        // same photo at 100 with its face image kept, and each later entry is at least 50 and no
        // higher than the one before.
        List<FaceMatch> results = new ArrayList<>(Activity4.faceResults);
        assertEquals("astronaut_1", results.get(0).name);
        assertEquals(100, results.get(0).similarity);
        assertNotNull(results.get(0).faceImage);
        for (int i = 1; i < results.size(); i++) {
            assertTrue(results.get(i).similarity >= 50 && results.get(i).similarity <= results.get(i - 1).similarity);
        }
        assertEquals("100%", text(activity, R.id.similarity));
        // The comparison file's name joins the loaded file, its face number, the folder name and
        // the two values that rows filters on. Here it holds 4 lines.
        assertEquals(4, Files.readAllLines(documents("astronaut.jpg_1_pics;10;120-comparison.txt").toPath()).size());
    }

    @Test
    public void aFaceThatCanNotBeBuiltLeavesNoFaceAndFreesTheButtons() throws Exception {
        Activity4 activity = Robolectric.buildActivity(Activity4.class).setup().get();
        for (int i = 0; i < 2; i++) {
            // The cascades can not be copied: first before any face was found, then after one was.
            FaceImage.faceCascade = null;
            // Clearing the static cascade makes the next load copy the cascade files again.
            // Resetting toasts keeps the message from an earlier pass from satisfying the check.
            ShadowToast.reset();
            File blocked = new File(activity.getCacheDir(), "haarcascade_eye.xml");
            blocked.delete();
            // A directory created under the eye cascade's file name makes writing that file fail.
            // It is deleted right after the load, so the astronaut load that ends each pass can
            // find a face again.
            blocked.mkdirs();
            load(activity, "grace_hopper.jpg");
            blocked.delete();
            assertEquals("No face is detected.", ShadowToast.getTextOfLatestToast());
            // The failed load must leave faceImageSet null and re-enable both buttons, so the
            // screen is not stuck waiting.
            assertNull(activity.faceImageSet);
            assertTrue(activity.findViewById(R.id.loadimage1).isEnabled() && activity.findViewById(R.id.startprocess).isEnabled());
            load(activity, "astronaut.jpg");
        }
    }

    @Test
    public void otherSettingsOrAnEmptyDatabaseFindNothing() throws Exception {
        click(buildActivity5(), R.id.startprocess);
        runTasks();
        // Rows were built before percentDecrease changed to 20, and a search under the new value
        // finds nothing, so stored faces match only a search made under the same setting. The
        // value is set back to 10 before the empty database 2 is searched.
        setting("percentDecrease", 20);
        Activity4 other = searchActivity4("1");
        click(other, R.id.startprocess);
        runTasks();
        assertEquals(NOTHING_FOUND, ShadowToast.getTextOfLatestToast());
        // A search that finds nothing also leaves the static faceResults empty.
        assertTrue(Activity4.faceResults.isEmpty());

        setting("percentDecrease", 10);
        ShadowToast.reset();
        Activity4 empty = searchActivity4("2");
        click(empty, R.id.startprocess);
        runTasks();
        assertEquals(NOTHING_FOUND, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startNeedsFolderOrFaceAndYesOnStopEndsTheRun() throws Exception {
        Activity5 build = Robolectric.buildActivity(Activity5.class).setup().get();
        // Start without a picked folder only shows a toast.
        click(build, R.id.startprocess);
        assertEquals("Image folder is not selected.", ShadowToast.getTextOfLatestToast());
        build = buildActivity5();
        click(build, R.id.startprocess);
        // A second click while the build runs asks for confirmation. Answering yes ends the run
        // before any row reaches database 1, and the button returns to START.
        click(build, R.id.startprocess);
        assertEquals("Do you want to stop the process?", answer(true));
        runTasks();
        assertEquals("START", text(build, R.id.startprocess));
        assertTrue(rows("1.db").isEmpty());

        Activity4 search = Robolectric.buildActivity(Activity4.class).setup().get();
        // Starting a search with no face loaded shows a toast and starts nothing.
        click(search, R.id.startprocess);
        assertEquals("No face is detected.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearAsksThenEmptiesOnlyTheChosenDatabase() throws Exception {
        // Each database gets one row stored with the values rows reads, so clearing one database
        // can be told apart from clearing both.
        for (String file : new String[]{"1.db", "2.db"}) {
            EmbeddingDao dao = new EmbeddingDao(app(), file);
            dao.open();
            dao.insert("face_1", "face", "uri", 10, 120, new double[128]);
            dao.close();
        }
        Activity5 activity = Robolectric.buildActivity(Activity5.class).setup().get();
        // Spinner position 1 is database 2, as the confirmation names it. ClearDatabase is called
        // with a null View and empties the file only after the dialog is answered yes.
        choose(activity, R.id.database_spinner3, 1);
        activity.ClearDatabase(null);
        assertEquals("Are you sure you want to clear Database 2?", answer(true));
        assertTrue(rows("2.db").isEmpty());
        assertEquals(1, rows("1.db").size());
    }
}
