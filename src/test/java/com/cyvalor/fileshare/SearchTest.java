/*
 * Robolectric tests of searching in the file list, both typed and spoken. Each test writes files
 * under emulated storage, launches the activity and opens "docs" before searching. The type helper
 * sets the query on the activity's private searchView, and the voice test feeds it through a
 * recognizer result instead. Asserts check the result rows, the highlighted match, the folder path
 * shown under each hit and the empty-result view.
 */
package com.cyvalor.fileshare;

import static com.cyvalor.fileshare.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.speech.RecognizerIntent;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
    /**
     * Expands the search view before setting the query, so the query is applied as if the user had
     * opened the field; false sets the text without submitting it. idle() lets queued work finish
     * so results are on screen before the caller asserts.
     */
    static void type(FileListActivity activity, String text)
    {
        SearchView search = field(activity, "searchView");
        search.setIconified(false);
        search.setQuery(text, false);
        idle();
    }

    @Test
    public void typingSearchesTheFolderAndItsSubfoldersAndClearingReloadsIt() throws Exception
    {
        file("docs/Report.txt", "r");
        file("docs/old/my report.txt", "r");
        file("docs/other.txt", "o");
        file("elsewhere/report.txt", "r");
        FileListActivity activity = launch();
        click(list(activity), "docs");

        // "rep" matches both report files in docs and its subfolder, ignoring case, but not
        // other.txt; elsewhere/report.txt lies outside the opened folder, so it must not appear.
        type(activity, "rep");

        // "my report.txt" comes before "Report.txt", which is the order when names are compared
        // ignoring case.
        assertEquals(Arrays.asList("my report.txt", "Report.txt"), rows(activity));
        View row = row(list(activity), "my report.txt");
        Spanned name = (Spanned) text(row, R.id.file_name);
        ForegroundColorSpan[] spans = name.getSpans(0, name.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        // The span covers only the matched text: in "my report.txt" the prefix "my " takes indices
        // 0–2, so "rep" spans 3 up to the exclusive end 6.
        assertEquals(3, name.getSpanStart(spans[0]));
        assertEquals(6, name.getSpanEnd(spans[0]));
        // For a search hit, the second info line shows the folder that holds the file, here the
        // subfolder old.
        assertTrue(text(row, R.id.extra_info2).toString().endsWith("/sdcard/docs/old"));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_dialog).getVisibility());

        // Clearing the query reloads the plain folder listing, with the folder old before the
        // files.
        type(activity, "");
        assertEquals(Arrays.asList("old", "other.txt", "Report.txt"), rows(activity));

        type(activity, "zzz");
        TextView empty = (TextView) activity.findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No result", empty.getText().toString());
    }

    @Test
    public void voiceSearchTypesTheRecognizedWordsOrSaysNothingMatched() throws Exception
    {
        // An activity answering ACTION_RECOGNIZE_SPEECH is registered with the shadow package
        // manager, after which the voice menu item is expected to be visible.
        ComponentName recognizer = new ComponentName("com.example.voice", "com.example.voice.Listen");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(recognizer);
        packages.addIntentFilterForActivity(recognizer, new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
        file("docs/report.txt", "r");
        file("docs/other.txt", "o");
        FileListActivity activity = launch();
        click(list(activity), "docs");

        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_voice_search).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_voice_search);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        // The recognizer reports "re port", and the query becomes "report" with the space dropped.
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("re port")));
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, heard);
        idle();

        assertEquals("report", ((SearchView) field(activity, "searchView")).getQuery().toString());
        assertEquals(Arrays.asList("report.txt"), rows(activity));

        // A result with no EXTRA_RESULTS takes the "nothing recognized" path and shows a toast.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        assertEquals("Nothing was recognized", ShadowToast.getTextOfLatestToast());
    }
}
