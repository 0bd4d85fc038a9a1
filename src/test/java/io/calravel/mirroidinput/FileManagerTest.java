/*
 * Robolectric tests that drive the file browser through its intents, touches, popup menus and
 * dialogs, then check both the real files under external storage and the names the grid's adapter
 * holds. Helpers build a file tree with make, launch the screen with open and idle the main
 * looper, and reach a grid item by laying the RecyclerView out so its view holders exist. Export
 * tests listen on a local ServerSocket in the PC's place. PC-side commands arrive as intents to
 * EmpActivity through pcCommand.
 */
package io.calravel.mirroidinput;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.calravel.mirroidinput.activity.EmpActivity;
import io.calravel.mirroidinput.activity.FileTransferActivity;
import io.calravel.mirroidinput.widget.DocumentAdapter;
import io.calravel.mirroidinput.widget.DocumentInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    /**
     * Every path in these tests is resolved under this one directory, both when building trees and
     * when checking results.
     */
    private final File storage = Environment.getExternalStorageDirectory();

    @Test
    public void gridListsFoldersFirstWithCalravelFirst() throws Exception {
        // Calravel must come first, then the other folders in name order, then the dot folder,
        // then files, whatever order make used.
        make("b.txt", "Alpha/", "Calravel/", ".hidden/", "Zeta/");

        assertEquals(Arrays.asList("Calravel", "Alpha", "Zeta", ".hidden", "b.txt"), names(open(null)));
    }

    @Test
    public void folderOpensAndBackReturnsThenCloses() throws Exception {
        make("Alpha/inner.txt");
        FileTransferActivity activity = open(null);

        // Clicking a folder swaps the grid to that folder's contents in place.
        item(activity, "Alpha").performClick();
        assertEquals(Arrays.asList("inner.txt"), names(activity));

        // The first back press leaves the subfolder for the root; a second press at the root
        // finishes the activity.
        activity.findViewById(R.id.btn_goback).performClick();
        assertEquals(Arrays.asList("Alpha"), names(activity));
        activity.findViewById(R.id.btn_goback).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileOpensInAnotherAppThroughTheFileProvider() throws Exception {
        make("notes.txt");
        // The package manager is given a viewer with an ACTION_VIEW, DEFAULT, text/plain filter so
        // the text file's view intent can resolve to it.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter texts = new IntentFilter(Intent.ACTION_VIEW);
        texts.addCategory(Intent.CATEGORY_DEFAULT);
        texts.addDataType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, texts);
        FileTransferActivity activity = open(null);

        item(activity, "notes.txt").performClick();

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("content://io.calravel.mirroidinput.fileprovider/external/notes.txt", view.getDataString());
        assertEquals("text/plain", view.getType());
        // assertEquals on the flags means read permission is the only flag set, not just one of
        // them.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());
    }

    @Test
    public void moreMenuMakesANewFolderWithAFreeName() {
        FileTransferActivity activity = open(null);

        // The second click finds newFolder already taken and must make newFolder1.
        for (int i = 0; i < 2; i++) {
            activity.findViewById(R.id.btn_more).performClick();
            choose(R.id.txt_newfolder);
        }

        assertTrue(new File(storage, "newFolder").isDirectory());
        assertTrue(new File(storage, "newFolder1").isDirectory());
        assertEquals(Arrays.asList("newFolder1", "newFolder"), names(activity));
    }

    @Test
    public void renameRefusesABadNameAndTakesAGoodOne() throws Exception {
        make("old.txt");
        FileTransferActivity activity = open(null);
        longPress(activity, "old.txt", R.id.txt_rename);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.txt_content);

        // A name with a slash must be refused: the warning shows, the file keeps its name and the
        // dialog stays open for another try.
        name.setText("a/b");
        dialog.findViewById(R.id.txt_rename).performClick();
        assertEquals(activity.getString(R.string.wrongFileName), ((TextView) dialog.findViewById(R.id.txt_warn)).getText().toString());
        assertTrue(new File(storage, "old.txt").exists());

        name.setText("new.txt");
        dialog.findViewById(R.id.txt_rename).performClick();
        assertTrue(new File(storage, "new.txt").exists());
        assertEquals(Arrays.asList("new.txt"), names(activity));
    }

    @Test
    public void deleteAfterTheConfirmRemovesTheWholeTree() throws Exception {
        make("Tree/branch/leaf.txt");
        FileTransferActivity activity = open(null);
        longPress(activity, "Tree", R.id.txt_delete);
        // Choosing delete from the menu only opens the confirm dialog; the tree must still be on
        // disk here.
        assertTrue(new File(storage, "Tree").exists());

        ShadowDialog.getLatestDialog().findViewById(R.id.txt_delete).performClick();

        assertFalse(new File(storage, "Tree").exists());
        assertEquals(new ArrayList<String>(), names(activity));
    }

    @Test
    public void exportSendsThePathToThePc() throws Exception {
        make("song.mp3");
        FileTransferActivity activity = open(null);
        // Port 10019 on localhost is where the export is expected to connect; try-with-resources
        // closes the socket even if an assertion fails.
        try (ServerSocket pc = listenAsPc()) {
            longPress(activity, "song.mp3", R.id.txt_export);

            assertArrayEquals(TestSupport.packet(118, new File(storage, "song.mp3").getPath()), TestSupport.receive(pc));
        }
        // The result toast is checked after the socket closes and is polled for with
        // TestSupport.waitFor.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.exportSendMsgSuc), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportOfANonLatinNameSendsATemporaryCopy() throws Exception {
        make("照片.jpg");
        FileTransferActivity activity = open(null);
        try (ServerSocket pc = listenAsPc()) {
            longPress(activity, "照片.jpg", R.id.txt_export);

            // Bytes 4 to 259 of the received data, decoded as UTF-8 and trimmed, must hold a path
            // rather than the original file's path.
            String sent = new String(TestSupport.receive(pc), 4, 256, StandardCharsets.UTF_8).trim();
            // The sent path must name a folder called 14 digits plus _mirroidtemp that holds a
            // copy under the original name.
            assertTrue(sent, new File(sent).getName().matches("\\d{14}_mirroidtemp"));
            assertTrue(new File(sent, "照片.jpg").isFile());
        }
    }

    /**
     * The test passes only when accept times out, meaning no connection was made within 1000 ms
     * after the notice toast.
     */
    @Test(expected = SocketTimeoutException.class)
    public void exportOfAFolderWithANonLatinSubfolderIsRefused() throws Exception {
        // Three subfolders have Latin names and one does not; that single folder must be enough to
        // refuse the whole export.
        make("Docs/a/", "Docs/b/", "Docs/c/", "Docs/相册/");
        FileTransferActivity activity = open(null);
        try (ServerSocket pc = listenAsPc()) {
            longPress(activity, "Docs", R.id.txt_export);

            TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(activity.getString(R.string.exportNoticeMsg), ShadowToast.getTextOfLatestToast());
            pc.setSoTimeout(1000);
            pc.accept();
        }
    }

    @Test
    public void oldTemporaryCopiesAreCleanedAtStart() throws Exception {
        make("20200101000000_mirroidtemp/x.jpg", "29990101000000_mirroidtemp/");
        // 31 * 60 * 1000 = 1,860,000 ms, so the first folder's modification time lies 31 minutes
        // back while the second keeps its fresh one.
        new File(storage, "20200101000000_mirroidtemp").setLastModified(System.currentTimeMillis() - 31 * 60 * 1000);

        FileTransferActivity activity = open(null);

        TestSupport.waitFor(() -> !new File(storage, "20200101000000_mirroidtemp").exists());
        // Only the folder with the old modification time is removed; the other, though named in
        // the same pattern, stays listed.
        assertEquals(Arrays.asList("29990101000000_mirroidtemp"), names(activity));
    }

    @Test
    public void pcDeletesOnlyATemporaryFolderAndTheOpenListRefreshes() throws Exception {
        make("1_mirroidtemp/x.jpg", "Keep/");
        FileTransferActivity activity = open(null);

        // The same command is sent for a temporary folder and for an ordinary one; only the first
        // may be deleted.
        pcCommand("showCalravelTemp", "1_mirroidtemp");
        pcCommand("showCalravelTemp", "Keep");
        // Idling the main looper lets the already open list pick up the deletion before names is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(storage, "1_mirroidtemp").exists());
        assertEquals(Arrays.asList("Keep"), names(activity));
    }

    @Test
    public void pcTransferCommandScansTheCalravelFolder() throws Exception {
        make("Calravel/clip.mp4", "Calravel/readme.txt");
        // TestSupport.MediaStoreScanner is registered under the media authority so scan requests
        // land in its scanned list.
        Robolectric.setupContentProvider(TestSupport.MediaStoreScanner.class, "media");

        assertTrue(pcCommand("showCalravelTransfer", null).isFinishing());

        TestSupport.waitFor(() -> !TestSupport.MediaStoreScanner.scanned.isEmpty());
        // Only the video's canonical path is expected, so the text file in the same folder must
        // not be scanned.
        assertEquals(Arrays.asList(new File(storage, "Calravel/clip.mp4").getCanonicalPath()), TestSupport.MediaStoreScanner.scanned);
    }

    @Test
    public void listOpensAtTheFolderThePcNames() throws Exception {
        make("Calravel/shot.png", "Other/");

        assertEquals(Arrays.asList("shot.png"), names(open("Calravel")));
    }

    /**
     * A path ending in "/" becomes a directory with all its parents; any other path becomes an
     * empty file after its parent folders are created.
     */
    private void make(String... paths) throws Exception {
        for (String path : paths) {
            File file = new File(storage, path);
            if (path.endsWith("/")) {
                file.mkdirs();
            } else {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
        }
    }

    /**
     * A null showPath puts a null extra on the intent, and the screen opens at the storage root;
     * idling afterwards lets queued listing work finish before assertions run.
     */
    private static FileTransferActivity open(String showPath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileTransferActivity.class).putExtra("showPath", showPath);
        FileTransferActivity activity = Robolectric.buildActivity(FileTransferActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The activity is returned after setup so callers can check whether it finished at once.
     */
    private static EmpActivity pcCommand(String op, String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmpActivity.class).putExtra("op", op).putExtra("path", path);
        return Robolectric.buildActivity(EmpActivity.class, intent).setup().get();
    }

    private static List<String> names(FileTransferActivity activity) {
        List<String> names = new ArrayList<>();
        for (DocumentInfo info : adapter(activity).getData()) {
            names.add(info.getFileName());
        }
        return names;
    }

    private static DocumentAdapter adapter(FileTransferActivity activity) {
        // The grid's adapter is cast to DocumentAdapter; its getData order is the order the tests
        // compare.
        return (DocumentAdapter) ((RecyclerView) activity.findViewById(R.id.ly_files)).getAdapter();
    }

    private static View item(FileTransferActivity activity, String name) {
        RecyclerView grid = activity.findViewById(R.id.ly_files);
        // The grid gets an exact 1080 by 1920 measure and layout, because view holders are only
        // bound after layout; items laid out past that height have none.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        // A name not in the list gives index -1, no view holder is found, and reading itemView
        // throws a NullPointerException.
        return grid.findViewHolderForAdapterPosition(names(activity).indexOf(name)).itemView;
    }

    /**
     * Holds a finger on the item past the long-press time, lifts it, then picks from the menu.
     */
    private static void longPress(FileTransferActivity activity, String name, int choice) {
        View item = item(activity, name);
        long down = SystemClock.uptimeMillis();
        item.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Idling a full second with the finger still down lets the pending long-press callback run
        // before ACTION_UP arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        item.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        // This idle lets the popup menu appear so choose can find it.
        shadowOf(Looper.getMainLooper()).idle();
        choose(choice);
    }

    private static void choose(int choice) {
        // Only the most recently shown popup window is searched for the view with the given id.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(choice).performClick();
    }

    private static ServerSocket listenAsPc() throws Exception {
        return new ServerSocket(10019, 1, InetAddress.getByName("localhost"));
    }
}
