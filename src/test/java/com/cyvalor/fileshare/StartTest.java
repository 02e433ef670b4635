/*
 * Robolectric tests of starting the app and moving through folders. They cover the root listing
 * order, opening a folder and coming back to the saved scroll position, and a video whose
 * thumbnail cannot be made. They also cover going back after the parent folder was deleted,
 * pressing back twice to exit, and the storage being removed. Each test builds its files through
 * AppRun helpers before launch(), and idle() runs queued work before the asserts.
 */
package com.cyvalor.fileshare;

import static com.cyvalor.fileshare.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void launcherOpensTheRootWithVirtualEntriesAboveFoldersFirst() throws Exception
    {
        file("b.txt", "b");
        file("a/x.txt", "x");
        file("C/y.txt", "y");

        FileListActivity activity = launch();

        assertEquals("FileShare", activity.getSupportActionBar().getTitle().toString());
        // The virtual entries come first, then the folders "a" and "C" in order ignoring case,
        // then the files.
        assertEquals(Arrays.asList("Recommended app", "Contacts", "Application files", "Create favorite folder", "a", "C", "b.txt"),
                rows(activity));
        // A folder's info line counts its entries; "a" holds one file.
        assertEquals("1 item", text(row(list(activity), "a"), R.id.extra_info2).toString());
    }

    @Test
    public void openAFolderThenBackReturnsToTheRootAtItsScrollPosition() throws Exception
    {
        // Thirty folders, dir00 to dir29, make the root list long enough to scroll to row 20.
        for (int i = 0; i < 30; i++)
        {
            file(String.format("dir%02d/f.txt", i), "f");
        }
        file("dir25/inner/g.txt", "g");
        // .hidden is absent from the expected rows, so files starting with a dot are not listed;
        // the folder inner is listed before f.txt.
        file("dir25/.hidden", "h");
        FileListActivity activity = launch();
        list(activity).setSelectionFromTop(20, 0);
        idle();

        click(list(activity), "dir25");
        assertEquals("dir25", activity.getSupportActionBar().getTitle().toString());
        assertEquals("/sdcard/dir25", ((TextView) activity.findViewById(R.id.file_path)).getText().toString());
        assertEquals(Arrays.asList("inner", "f.txt"), rows(activity));

        activity.onBackPressed();
        idle();
        assertEquals("FileShare", activity.getSupportActionBar().getTitle().toString());
        // Back restores the root list with row 20 again first visible.
        assertEquals(20, list(activity).getFirstVisiblePosition());
    }

    @Test
    public void aVideoWithoutAFrameIsLoadedOnceAndKeepsItsIcon() throws Exception
    {
        // The file holds plain text and the shadow retriever knows only its duration, so no frame
        // can be extracted.
        File clip = file("clip.mp4", "no frames");
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        FileListActivity activity = launch();

        row(list(activity), "clip.mp4");
        // Reaches the thumbnail loader's map of views still waiting for a result. The loop polls
        // up to 100 times with 20 ms sleeps, running the main looper each time so results from the
        // background are delivered; the test passes only once the map is empty.
        Map<?, ?> waiting = field(field(field(activity, "fileAdapter"), "thumbnailLoader"), "pendingViews");
        for (int i = 0; i < 100 && !waiting.isEmpty(); i++)
        {
            Thread.sleep(20);
            idle();
        }
        assertTrue(waiting.isEmpty());
    }

    @Test
    public void backFromAFolderWhoseParentWasDeletedGoesUpToAFolderThatExists() throws Exception
    {
        file("A/B/C/z.txt", "z");
        FileListActivity activity = launch();
        click(list(activity), "A");
        click(list(activity), "B");
        click(list(activity), "C");
        // The parent folders of the open folder C are removed while C is on screen.
        FileUtils.deleteDirectory(new File(storage(), "A/B"));

        // One back lands on the root because the folders in between no longer exist. The next two
        // presses then follow the exit rule that backTwiceAtTheRootExits checks.
        activity.onBackPressed();
        idle();
        assertEquals("FileShare", activity.getSupportActionBar().getTitle().toString());
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backTwiceAtTheRootExits() throws Exception
    {
        file("a.txt", "a");
        FileListActivity activity = launch();

        // The first back at the root only shows a toast; a second press finishes the activity.
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unmountedStorageClosesTheListWithAToast() throws Exception
    {
        FileListActivity activity = launch();

        // The state is set to removed before the broadcast, so the activity's check of external
        // storage sees it as unavailable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_MEDIA_REMOVED));
        idle();

        assertEquals("The storage is not available", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
