/*
 * Exercises the file list's actions end to end under Robolectric: opening files, creating folders,
 * rename, delete, copy, move, zip, unzip, details, share, Beam, settings and the menu links. Each
 * test writes files under the storage root with file, launches FileListActivity, and selects rows
 * with select. It then answers the dialogs that follow with answer and checks the disk, the rows
 * shown, the latest toast or the next started intent. FakeMedia is registered under the media
 * store's authority so a rename can be checked against the paths that store records.
 */
package com.cyvalor.fileshare;

import static com.cyvalor.fileshare.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.SubMenu;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest
{
    private static final int OK = DialogInterface.BUTTON_POSITIVE;

    private static String read(File file) throws Exception
    {
        // Test files hold short text, so reading them whole as UTF-8 lets the checks compare
        // content directly.
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    /**
     * Long-presses the first name and taps the others, then taps the action.
     */
    private static void select(FileListActivity activity, int action, String... names)
    {
        // The long press starts the action mode with this row checked; while that mode is open,
        // plain clicks add the other rows instead of opening them.
        longClick(list(activity), names[0]);
        for (int i = 1; i < names.length; i++)
        {
            click(list(activity), names[i]);
        }
        // Picks the action from the menu of the action mode held in the list's fileActionMode
        // field.
        action(activity, "fileActionMode", action);
    }

    /**
     * In the folder picker that is showing, opens the folder and presses OK.
     */
    private static void pick(String folder)
    {
        ListView folders = (ListView) dialog().findViewById(R.id.file_list);
        // Clicking a folder in the picker opens it, and OK then confirms the folder that is open,
        // so the destination is the clicked folder.
        click(folders, folder);
        answer(0, null, OK);
    }

    @Test
    public void openingAFileSendsAViewIntentThroughTheFileProvider() throws Exception
    {
        file("notes.txt", "hello");
        FileListActivity activity = launch();

        click(list(activity), "notes.txt");

        // Each call takes the next intent the activity started, so a second check sees a later
        // one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("text/plain", intent.getType());
        // The file is exposed through the file provider's content URI, not a file path, and the
        // read-grant flag lets the viewing app open it.
        assertEquals("content://com.cyvalor.fileshare.fileprovider/external/notes.txt", intent.getData().toString());
        assertEquals("hello", read(new File(AppRun.storage(), "notes.txt")));
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void openingAnApkAsksToInstallIt() throws Exception
    {
        file("app.apk", "apk");
        FileListActivity activity = launch();

        click(list(activity), "app.apk");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    @Test
    public void openingAFileNoAppHandlesShowsAToast() throws Exception
    {
        file("notes.txt", "hello");
        FileListActivity activity = launch();
        // With activity checking on, a start with no matching app fails, which the list turns into
        // a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        click(list(activity), "notes.txt");

        assertEquals("No app can open this file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openingAZipOffersTheUnzipFolderPicker() throws Exception
    {
        file("x.zip", "zip");
        FileListActivity activity = launch();

        click(list(activity), "x.zip");

        assertEquals("Unzip to folder", shadowOf(dialog()).getTitle().toString());
        // A zip opens the folder picker for unzipping rather than starting a viewer.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void createFolderMakesItOrReportsTheFailure() throws Exception
    {
        file("taken", "a file");
        FileListActivity activity = launch();

        shadowOf(activity).clickMenuItem(R.id.action_add);
        // An empty name creates nothing and adds no blank row.
        answer(R.id.et_input, "", OK);
        assertFalse(rows(activity).contains(""));

        shadowOf(activity).clickMenuItem(R.id.action_add);
        answer(R.id.et_input, "photos", OK);
        assertTrue(new File(AppRun.storage(), "photos").isDirectory());
        assertTrue(rows(activity).contains("photos"));

        shadowOf(activity).clickMenuItem(R.id.action_add);
        // A plain file named taken blocks the folder, so the error dialog quotes the name.
        answer(R.id.et_input, "taken", OK);
        assertEquals("Could not create folder taken", ((TextView) dialog().findViewById(R.id.tv_message)).getText().toString());
    }

    /**
     * The media store's images, video and audio tables, kept in an in-memory database.
     */
    public static class FakeMedia extends ContentProvider
    {
        /**
         * In-memory table store that lives as long as the provider instance.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate()
        {
            db = SQLiteDatabase.create(null);
            for (String table : new String[] { "images", "video", "audio" })
            {
                // Only _id and _data columns, enough to hold the path of each media item.
                db.execSQL("create table " + table + " (_id integer primary key, _data text)");
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            // Path segment 1 picks the table: for the images URI external/images/media it is
            // images, and the same holds for video and audio.
            return db.query(uri.getPathSegments().get(1), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            // Returns the content URI with the new row id appended, so the first image becomes
            // .../images/media/1.
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(1), null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            return db.update(uri.getPathSegments().get(1), values, selection, args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args)
        {
            return db.delete(uri.getPathSegments().get(1), selection, args);
        }

        @Override
        public String getType(Uri uri)
        {
            return null;
        }
    }

    @Test
    public void renameAndDelete() throws Exception
    {
        file("old.txt", "text");
        file("gone.txt", "text");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Registering under the media store authority routes the resolver's calls here and in the
        // list code.
        Robolectric.setupContentProvider(FakeMedia.class, MediaStore.AUTHORITY);
        for (String name : new String[] { "a.jpg", "b.jpg" })
        {
            ContentValues image = new ContentValues();
            // The DATA column keeps each image's absolute path under pics.
            image.put(MediaStore.MediaColumns.DATA, file("pics/" + name, "jpg").getAbsolutePath());
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        }
        FileListActivity activity = launch();

        select(activity, R.id.action_rename, "pics");
        answer(R.id.et_input, "photos", OK);
        // Ordering by _id returns the rows in insert order, a before b.
        Cursor images = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, "_id");
        List<String> paths = new ArrayList<String>();
        while (images.moveToNext())
        {
            // A null projection yields the table's columns in order, so column 1 is _data.
            paths.add(images.getString(1));
        }
        images.close();
        // Renaming the folder pics to photos has to rewrite the stored path of every image inside
        // it.
        assertEquals(java.util.Arrays.asList(new File(AppRun.storage(), "photos/a.jpg").getPath(),
                new File(AppRun.storage(), "photos/b.jpg").getPath()), paths);

        select(activity, R.id.action_rename, "old.txt");
        answer(R.id.et_input, "new.txt", OK);
        assertEquals("old.txt renamed to new.txt", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(AppRun.storage(), "new.txt").exists());
        assertTrue(rows(activity).contains("new.txt"));

        // Both selected files are deleted in one action, with a single toast.
        select(activity, R.id.action_confirm_delete, "gone.txt", "new.txt");
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(AppRun.storage(), "gone.txt").exists());
        assertFalse(new File(AppRun.storage(), "new.txt").exists());
        assertFalse(rows(activity).contains("gone.txt"));
    }

    @Test
    public void copyToAFolderKeepsTheOriginalAndNumbersATakenName() throws Exception
    {
        file("a.txt", "new");
        file("dest/a.txt", "old");
        FileListActivity activity = launch();

        select(activity, R.id.action_copy, "a.txt");
        pick("dest");

        assertEquals("Copied to /sdcard/dest. Open that folder?", ((TextView) dialog().findViewById(R.id.tv_message)).getText().toString());
        // A taken name gets " (1st copy)" before the extension, so a.txt becomes "a (1st
        // copy).txt"; the file already in dest keeps its content.
        assertEquals("new", read(new File(AppRun.storage(), "dest/a (1st copy).txt")));
        assertEquals("old", read(new File(AppRun.storage(), "dest/a.txt")));
        assertTrue(new File(AppRun.storage(), "a.txt").exists());

        file("v1.0/README", "readme");
        // Declining the offer to open dest keeps the list at the root, where v1.0 can be clicked.
        answer(0, null, DialogInterface.BUTTON_NEGATIVE);
        click(list(activity), "v1.0");
        select(activity, R.id.action_copy, "README");
        pick("v1.0");
        // README has no extension, so the suffix goes at the end of the name even though its
        // folder name holds a dot; here the copy lands in the same folder as the original.
        assertEquals(java.util.Arrays.asList("README", "README (1st copy)"), rows(activity));
    }

    @Test
    public void moveSkipsOrReplacesClashingNames() throws Exception
    {
        file("a.txt", "new");
        file("b.txt", "b");
        file("dest/a.txt", "old");
        FileListActivity activity = launch();

        select(activity, R.id.action_cut, "a.txt", "b.txt");
        pick("dest");
        // The clash is reported for a.txt only; the neutral button skips it, so b.txt still moves
        // while both a.txt files keep their content.
        assertEquals("a.txt already in /sdcard/dest", ((TextView) dialog().findViewById(R.id.tv_message)).getText().toString());
        answer(0, null, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(new File(AppRun.storage(), "dest/b.txt").exists());
        assertFalse(new File(AppRun.storage(), "b.txt").exists());
        assertEquals("new", read(new File(AppRun.storage(), "a.txt")));
        assertEquals("old", read(new File(AppRun.storage(), "dest/a.txt")));

        select(activity, R.id.action_cut, "a.txt");
        pick("dest");
        // The positive answer replaces the target: dest/a.txt now holds the moved file and the
        // source is gone.
        answer(0, null, OK);
        assertFalse(new File(AppRun.storage(), "a.txt").exists());
        assertEquals("new", read(new File(AppRun.storage(), "dest/a.txt")));
    }

    @Test
    public void movingAFolderIntoItselfFailsAndKeepsIt() throws Exception
    {
        file("box/inner/x.txt", "x");
        FileListActivity activity = launch();

        select(activity, R.id.action_cut, "box");
        ListView folders = (ListView) dialog().findViewById(R.id.file_list);
        click(folders, "box");
        // The destination box/inner lies inside the folder being moved, so the move fails with a
        // toast and leaves the tree as it was.
        pick("inner");

        assertEquals("The operation failed. Some files may not have been handled.", ShadowToast.getTextOfLatestToast());
        assertEquals("x", read(new File(AppRun.storage(), "box/inner/x.txt")));
        assertFalse(new File(AppRun.storage(), "box/inner/box").exists());
    }

    @Test
    public void zipAsksBeforeOverwritingAnArchive() throws Exception
    {
        file("a.txt", "a");
        file("docs/b.txt", "b");
        FileListActivity activity = launch();

        select(activity, R.id.action_zip, "a.txt", "docs");
        // Accepts the dialog that comes before the name prompt; the typed name pack is saved with
        // .zip added.
        answer(0, null, OK);
        answer(R.id.et_input, "pack", OK);
        assertEquals("pack.zip saved in /sdcard", ShadowToast.getTextOfLatestToast());
        List<String> entries = new ArrayList<String>();
        ZipFile zip = new ZipFile(new File(AppRun.storage(), "pack.zip"));
        for (ZipEntry entry : java.util.Collections.list(zip.entries()))
        {
            entries.add(entry.getName());
        }
        zip.close();
        // A selected folder's files are stored under its name, so b.txt is entered as docs/b.txt.
        assertEquals(java.util.Arrays.asList("docs/b.txt", "a.txt"), entries);

        select(activity, R.id.action_zip, "a.txt");
        answer(0, null, OK);
        answer(R.id.et_input, "pack", OK);
        assertEquals("An archive with this name exists. Overwrite it?", ((TextView) dialog().findViewById(R.id.tv_message)).getText().toString());
        answer(0, null, OK);
        zip = new ZipFile(new File(AppRun.storage(), "pack.zip"));
        // The overwrite rebuilt the archive from the new selection alone, so it holds one entry.
        assertEquals(1, zip.size());
        zip.close();

        // A folder named docs.zip takes the archive's place, so after the overwrite is accepted,
        // writing fails with the failure toast.
        new File(AppRun.storage(), "docs.zip").mkdir();
        select(activity, R.id.action_zip, "a.txt");
        answer(0, null, OK);
        answer(R.id.et_input, "docs", OK);
        answer(0, null, OK);
        assertEquals("The operation failed. Some files may not have been handled.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unzipMakesANewFolderEachTimeAndSkipsEntriesOutsideIt() throws Exception
    {
        File archive = new File(AppRun.storage(), "x.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive));
        // The third entry's path climbs above the folder it is unpacked into.
        for (String name : new String[] { "in.txt", "sub/deep.txt", "../evil.txt" })
        {
            out.putNextEntry(new ZipEntry(name));
            out.write(name.getBytes(StandardCharsets.UTF_8));
        }
        out.close();
        FileListActivity activity = launch();

        select(activity, R.id.action_zip, "x.zip");
        // Running the zip action on an archive unpacks it; the first run makes folder x, the
        // second "x (2)" rather than reusing x.
        answer(0, null, OK);
        select(activity, R.id.action_zip, "x.zip");
        answer(0, null, OK);

        assertEquals("in.txt", read(new File(AppRun.storage(), "x/in.txt")));
        assertEquals("sub/deep.txt", read(new File(AppRun.storage(), "x/sub/deep.txt")));
        assertTrue(new File(AppRun.storage(), "x (2)/in.txt").exists());
        // The entry that climbs out is not written next to the storage root.
        assertFalse(new File(AppRun.storage().getParentFile(), "evil.txt").exists());
        assertEquals("Unzipped to /sdcard/x (2)", ShadowToast.getTextOfLatestToast());

        out = new ZipOutputStream(new FileOutputStream(new File(AppRun.storage(), "cut.zip")));
        out.putNextEntry(new ZipEntry("big.txt"));
        out.write(new byte[100000]);
        out.close();
        byte[] whole = FileUtils.readFileToByteArray(new File(AppRun.storage(), "cut.zip"));
        // 100000 zero bytes are compressed and then cut to the first 60 bytes, so the entry's data
        // ends early and unpacking fails.
        FileUtils.writeByteArrayToFile(new File(AppRun.storage(), "cut.zip"), java.util.Arrays.copyOf(whole, 60));
        // The list reloads so cut.zip, written after launch, can be selected.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        idle();
        select(activity, R.id.action_zip, "cut.zip");
        answer(0, null, OK);
        assertEquals("The operation failed. Some files may not have been handled.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailsListEachSelectedItem() throws Exception
    {
        file("docs/b.txt", "b");
        file("a.txt", "abc");
        FileListActivity activity = launch();

        select(activity, R.id.action_details, "docs", "a.txt");

        ListView details = (ListView) shadowOf(dialog()).getView();
        List<Object> rows = new ArrayList<Object>();
        for (int i = 0; i < details.getCount(); i++)
        {
            rows.add(details.getItemAtPosition(i));
        }
        // Two items give eight rows: the folder's block ends with a blank row at index 3, and the
        // text file's starts at index 4, reporting 3 bytes for "abc".
        assertEquals(8, rows.size());
        assertEquals("Type: folder", rows.get(0));
        assertEquals("Path: /sdcard/docs", rows.get(1));
        assertEquals("", rows.get(3));
        assertEquals("Type: txt file", rows.get(4));
        assertEquals("Size: 3 bytes", rows.get(6));
    }

    /**
     * Installs an app that takes ACTION_SEND and ACTION_SEND_MULTIPLE of any type.
     */
    private static void installShareTarget() throws Exception
    {
        // A made-up app whose filters take both send actions with any MIME type, so every
        // selection has a target.
        ComponentName target = new ComponentName("com.example.share", "com.example.share.Receive");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(target);
        for (String action : new String[] { Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE })
        {
            IntentFilter filter = new IntentFilter(action);
            filter.addDataType("*/*");
            packages.addIntentFilterForActivity(target, filter);
        }
    }

    /**
     * Picks the share target in the action mode's share menu and returns the intent that it was
     * started with.
     */
    private static Intent share(FileListActivity activity)
    {
        android.support.v7.view.ActionMode mode = field(activity, "fileActionMode");
        // Performing the share item fills its submenu with the matching apps; the installed target
        // is its first item.
        mode.getMenu().performIdentifierAction(R.id.action_share, 0);
        SubMenu targets = mode.getMenu().findItem(R.id.action_share).getSubMenu();
        targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);
        // Lets the share run before the started intent is read.
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void shareSendsOneFileWithItsTypeAndSeveralAsMultiple() throws Exception
    {
        file("a.txt", "a");
        file("b.jpg", "b");
        installShareTarget();
        FileListActivity activity = launch();

        longClick(list(activity), "a.txt");
        Intent one = share(activity);
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals("text/plain", one.getType());
        // One file is sent with ACTION_SEND, a MIME type taken from its extension and a
        // file-provider URI as EXTRA_STREAM.
        assertEquals(Uri.parse("content://com.cyvalor.fileshare.fileprovider/external/a.txt"), one.getParcelableExtra(Intent.EXTRA_STREAM));

        longClick(list(activity), "a.txt");
        // With b.jpg added, the list of URIs goes out as ACTION_SEND_MULTIPLE.
        click(list(activity), "b.jpg");
        Intent several = share(activity);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        assertEquals(2, several.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void beamPushesTheSelectionAndAsksToTurnBeamOn() throws Exception
    {
        // NFC is present but Beam is not switched on, so the action asks first, and OK opens the
        // NFC settings.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        file("a.txt", "a");
        FileListActivity activity = launch();

        longClick(list(activity), "a.txt");
        action(activity, "fileActionMode", R.id.action_bump);

        assertEquals("Beam needs NFC and Android Beam. Turn on NFC and Android Beam in the settings.",
                ((TextView) dialog().findViewById(R.id.tv_message)).getText().toString());
        answer(0, null, OK);
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void showingHiddenFilesInTheSettingsReloadsTheListOnReturn() throws Exception
    {
        // A name starting with a dot is hidden until the setting is changed.
        file(".secret", "s");
        file("a.txt", "a");
        FileListActivity activity = launch();
        assertFalse(rows(activity).contains(".secret"));

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Activity settings = follow(activity);
        settings.findViewById(R.id.rl_show_hide_file).performClick();
        // Finishing and passing the result back is what makes the list reload with the new
        // setting.
        settings.finish();
        returnResult(activity, settings);

        assertTrue(rows(activity).contains(".secret"));
    }

    @Test
    public void menuRefreshesShowsHelpAndOpensThePrivacyAndStorePages() throws Exception
    {
        file("a.txt", "a");
        FileListActivity activity = launch();
        // late.txt is written after launch, so only the refresh makes it appear.
        file("late.txt", "l");

        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        idle();
        assertTrue(rows(activity).contains("late.txt"));

        shadowOf(activity).clickMenuItem(R.id.action_help);
        // The help dialog shows the information string resource.
        assertEquals(activity.getString(R.string.information), ((TextView) dialog().findViewById(R.id.tv_message)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_private);
        assertEquals("https://docs.example/file_manger/index.html", shadowOf(activity).getNextStartedActivity().getDataString());

        // The Recommended app row opens the store page through the market scheme.
        click(list(activity), "Recommended app");
        assertEquals("market://details?id=com.buding.dualapp", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutAStoreAppTheRecommendedAppOpensItsWebPage() throws Exception
    {
        file("a.txt", "a");
        FileListActivity activity = launch();
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browse");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(browser, web);
        // Activity checking is turned on after the browser is registered, so the market intent
        // finds no app and the list falls back to the https page the browser handles.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        click(list(activity), "Recommended app");

        assertEquals("https://play.google.com/store/apps/details?id=com.buding.dualapp",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void selectAllAtTheRootChecksOnlyFilesAndFolders() throws Exception
    {
        file("a.txt", "a");
        file("b/c.txt", "c");
        FileListActivity activity = launch();

        longClick(list(activity), "a.txt");
        // Select all counts only a.txt and b, giving "2 selected"; shortcut rows such as Contacts
        // stay unchecked.
        action(activity, "fileActionMode", R.id.action_select_all);

        android.support.v7.view.ActionMode mode = field(activity, "fileActionMode");
        assertEquals("2 selected", mode.getTitle().toString());
        assertFalse(list(activity).isItemChecked(position(list(activity), "Contacts")));
        assertTrue(list(activity).isItemChecked(position(list(activity), "b")));
    }
}
