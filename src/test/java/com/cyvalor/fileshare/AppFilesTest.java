/*
 * Drives the Application files entry and the APK file filter screen end to end. Setup writes APK
 * copies and plain files to the emulated storage before launch. The filter screen is reached
 * through the settings menu, and folders are added through its dialog. The tests then check the
 * listed apps, the labels and states loaded for them, the search by label, and that the filter
 * persists across reopening.
 */
package com.cyvalor.fileshare;

import static com.cyvalor.fileshare.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The application's own resource APK, made by the build, stands for an app on the storage.
 */
@RunWith(RobolectricTestRunner.class)
public class AppFilesTest
{
    /**
     * The dialog button that confirms an add or a delete.
     */
    private static final int OK = DialogInterface.BUTTON_POSITIVE;

    private static void apk(String path) throws Exception
    {
        // Needs the build output to exist under target before the test runs; each copy becomes an
        // installable app file at the given storage path.
        FileUtils.copyFile(new File("target/resources.ap_"), new File(AppRun.storage(), path));
    }

    private static Activity openFilter(FileListActivity activity)
    {
        // The path goes settings menu, then the settings activity, then the APK file filter row,
        // then the filter activity; each follow starts the activity just launched.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Activity settings = follow(activity);
        settings.findViewById(R.id.rl_apk_file_filter).performClick();
        return follow(settings);
    }

    private static ListView filterList(Activity filter)
    {
        // The filter activity sets its ListView as the whole content view, so it is the content
        // frame's only child.
        return (ListView) ((ViewGroup) filter.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static List<String> folders(Activity filter)
    {
        ListView list = filterList(filter);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++)
        {
            // The filter adapter holds plain folder names, not FileItems.
            names.add((String) list.getItemAtPosition(i));
        }
        return names;
    }

    private static void addFolder(Activity filter, String name)
    {
        shadowOf(filter).clickMenuItem(R.id.action_add);
        // The add dialog's text field receives the name, then OK stores it.
        answer(R.id.et_input, name, OK);
    }

    private static void waitForText(View row, int id) throws InterruptedException
    {
        // Waits at most 100 rounds of 50 ms, about 5 seconds, for the row's text to be filled in
        // the background; idle runs the posted updates between tries.
        for (int i = 0; i < 100 && text(row, id).length() == 0; i++)
        {
            Thread.sleep(50);
            idle();
        }
    }

    @Test
    public void applicationFilesListEveryApkOutsideTheFilteredFolders() throws Exception
    {
        apk("apps/fileshare.apk");
        apk("hidden/other.apk");
        file("notes.txt", "n");
        FileListActivity activity = launch();
        // "hidden" is relative to the storage root, so hidden/other.apk is skipped while
        // apps/fileshare.apk stays.
        addFolder(openFilter(activity), "hidden");

        click(list(activity), "Application files");

        assertEquals("Application files", activity.getSupportActionBar().getTitle().toString());
        // notes.txt is not an app, so only the one APK outside the filtered folder is listed.
        assertEquals(Arrays.asList("fileshare.apk"), rows(activity));
        View row = row(list(activity), "fileshare.apk");
        // The label, version and installed state show up later than the row itself.
        waitForText(row, R.id.extra_info3);
        assertEquals("FileShare", text(row, R.id.file_name).toString());
        assertEquals("1.0", text(row, R.id.extra_info1).toString());
        assertEquals("Installed", text(row, R.id.extra_info3).toString());
    }

    @Test
    public void typingInApplicationFilesFindsAppsByTheirLabel() throws Exception
    {
        apk("apps/fileshare.apk");
        file("share.txt", "not an app");
        FileListActivity activity = launch();
        click(list(activity), "Application files");

        // "Share" matches the app's label, FileShare, and not the file share.txt, since typing
        // here searches labels only.
        SearchTest.type(activity, "Share");
        assertEquals(Arrays.asList("fileshare.apk"), rows(activity));

        // No app label contains "notes", so the empty view shows.
        SearchTest.type(activity, "notes");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void filterFoldersAreAddedAndRemovedForGood() throws Exception
    {
        file("a.txt", "a");
        FileListActivity activity = launch();
        Activity filter = openFilter(activity);

        // An empty entry adds nothing, so only Download/old is stored.
        addFolder(filter, "");
        addFolder(filter, "Download/old");
        assertEquals(Arrays.asList("Download/old"), folders(filter));
        // Finishing and reopening proves the folder comes back from the store, not from the old
        // screen's memory.
        filter.finish();

        filter = openFilter(activity);
        assertEquals(Arrays.asList("Download/old"), folders(filter));
        // Tapping row 0 opens the remove dialog for Download/old.
        filterList(filter).performItemClick(null, 0, 0);
        // Field id 0 skips typing and only presses OK.
        answer(0, null, OK);
        assertTrue(folders(filter).isEmpty());
        filter.finish();

        assertTrue(folders(openFilter(activity)).isEmpty());
    }
}
