/*
 * Drives the favorite-folder screens under Robolectric, checking both the rows the list shows and
 * what FavoriteFolderStore holds. Each test starts the file list, opens the create or modify
 * screen from it, enters a name and file kinds, saves, and passes the result back to the list. The
 * private helpers follow the order the screen needs: name confirms the name dialog, addExtensions
 * taps the grid's last cell and answers the extension dialog, and save presses the add menu item
 * and then lets queued work run. launchWithFavorite chains these steps, so the later tests start
 * from one stored favorite over three files in two folders.
 */
package com.cyvalor.fileshare;

import static com.cyvalor.fileshare.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoriteTest
{
    private static final int OK = DialogInterface.BUTTON_POSITIVE;

    private static void name(Activity screen, String name)
    {
        screen.findViewById(R.id.rl_name).performClick();
        // The name only takes effect when the dialog's positive button confirms it.
        answer(R.id.et_name, name, OK);
    }

    private static void tapGrid(Activity screen, int position)
    {
        GridView grid = (GridView) screen.findViewById(R.id.gv_filter);
        // performItemClick needs a row view, so the adapter builds a fresh one for that position;
        // the position doubles as the id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    /**
     * Taps the grid's add cell, checks the named categories and types the extensions.
     */
    private static void addExtensions(Activity screen, String typed, String... categories)
    {
        GridView grid = (GridView) screen.findViewById(R.id.gv_filter);
        // The add cell follows the kinds already chosen, so its index is the count minus one; with
        // no kinds yet it is position 0.
        tapGrid(screen, grid.getCount() - 1);
        ListView choices = (ListView) dialog().findViewById(R.id.lv_ext);
        for (String category : categories)
        {
            click(choices, category);
        }
        answer(R.id.et_ext, typed, OK);
    }

    private static void save(Activity screen)
    {
        shadowOf(screen).clickMenuItem(R.id.action_add);
        // Lets the save, its toast and the screen's finish run before the caller checks them.
        idle();
    }

    private static FileListActivity launchWithFavorite(String name, String typed, String... categories) throws Exception
    {
        file("a.jpg", "a");
        file("b/c.mp3", "c");
        file("b/d.txt", "d");
        FileListActivity activity = launch();
        click(list(activity), "Create favorite folder");
        Activity screen = follow(activity);
        name(screen, name);
        addExtensions(screen, typed, categories);
        save(screen);
        // Hands the finished screen's result to the list so it reloads and shows the new favorite.
        returnResult(activity, screen);
        return activity;
    }

    private static List<FavoriteFolder> stored(Activity activity)
    {
        // A fresh store per call reads what was written to the database, not the list's own copy.
        FavoriteFolderStore store = new FavoriteFolderStore(activity);
        store.open();
        List<FavoriteFolder> favorites = store.getFavoriteFolders();
        store.close();
        return favorites;
    }

    @Test
    public void createNeedsANameAndAnExtensionThenTheRootListsIt() throws Exception
    {
        file("a.jpg", "a");
        FileListActivity activity = launch();
        click(list(activity), "Create favorite folder");
        Activity screen = follow(activity);
        assertEquals("Create favorite folder", ((android.support.v7.app.AppCompatActivity) screen).getSupportActionBar().getTitle().toString());

        // Saving with no name and then with no kind gives two different toasts, and nothing is
        // stored.
        save(screen);
        assertEquals("Enter a name", ShadowToast.getTextOfLatestToast());
        name(screen, "Media");
        save(screen);
        assertEquals("Choose at least one file type", ShadowToast.getTextOfLatestToast());
        screen.onBackPressed();
        assertEquals("Save this favorite folder?", shadowOf(dialog()).getMessage().toString());
        // Answers no to the save prompt and keeps editing the same screen.
        answer(0, null, DialogInterface.BUTTON_NEGATIVE);

        // The checked category comes first and the typed text is split at the comma and trimmed,
        // so the stored list is image, mp3, txt.
        addExtensions(screen, "mp3, txt", "image");
        save(screen);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        returnResult(activity, screen);

        assertTrue(rows(activity).contains("Media"));
        assertEquals(Arrays.asList("image", "mp3", "txt"), stored(activity).get(0).extNames);
    }

    @Test
    public void openingAFavoriteListsEveryFileOfItsKindsAndTypingSearchesInIt() throws Exception
    {
        FileListActivity activity = launchWithFavorite("Media", "mp3", "image");

        click(list(activity), "Media");
        assertEquals("Media", activity.getSupportActionBar().getTitle().toString());
        // a.jpg sits at the root and c.mp3 in folder b, so the favorite's listing reaches into
        // subfolders; d.txt is left out because txt is not one of its kinds.
        assertEquals(Arrays.asList("a.jpg", "c.mp3"), rows(activity));

        SearchTest.type(activity, "c");
        assertEquals(Arrays.asList("c.mp3"), rows(activity));
    }

    @Test
    public void modifyUpdatesTheStoredFavorite() throws Exception
    {
        FileListActivity activity = launchWithFavorite("Media", "mp3", "image");

        longClick(list(activity), "Media");
        action(activity, "fileActionMode", R.id.action_rename);
        Activity screen = follow(activity);
        assertTrue(screen instanceof ChangeFavoriteFolder);
        assertEquals("Modify favorite folder", ((ChangeFavoriteFolder) screen).getSupportActionBar().getTitle().toString());
        assertEquals("Media", ((TextView) screen.findViewById(R.id.tv_fliter_name)).getText().toString());
        name(screen, "Music");
        // Cell 0 holds image, and tapping it drops that kind, which leaves only mp3.
        tapGrid(screen, 0);
        save(screen);
        returnResult(activity, screen);

        // The edit updates the one stored favorite in place instead of adding a second.
        assertEquals(1, stored(activity).size());
        assertEquals("Music", stored(activity).get(0).name);
        assertEquals(Arrays.asList("mp3"), stored(activity).get(0).extNames);
        assertTrue(rows(activity).contains("Music"));
        assertFalse(rows(activity).contains("Media"));
    }

    @Test
    public void deleteRemovesTheFavorite() throws Exception
    {
        FileListActivity activity = launchWithFavorite("Media", "mp3");

        longClick(list(activity), "Media");
        // The delete runs with no confirmation dialog to answer.
        action(activity, "fileActionMode", R.id.action_confirm_delete);

        assertFalse(rows(activity).contains("Media"));
        assertTrue(stored(activity).isEmpty());
    }
}
