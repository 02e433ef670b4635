package com.cyvalor.fileshare;

import android.view.View;
import android.widget.ListView;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (see README): copies the folder named by -Dfolder into the emulated external
 * storage, starts the launcher activity as Android does, follows the splash into the file list and
 * prints the action bar title and each row that the list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        String folder = System.getProperty("folder");
        if (folder != null && folder.length() > 0)
        {
            FileUtils.copyDirectory(new File(folder), AppRun.storage());
        }
        FileListActivity activity = AppRun.launch();

        StringBuilder screen = new StringBuilder("\n== " + activity.getSupportActionBar().getTitle() + " ==\n");
        ListView list = AppRun.list(activity);
        for (int i = 0; i < list.getCount(); i++)
        {
            View row = list.getAdapter().getView(i, null, list);
            screen.append(AppRun.text(row, R.id.file_name));
            CharSequence info = AppRun.text(row, R.id.extra_info2);
            screen.append(info.length() > 0 ? "  (" + info + ")\n" : "\n");
        }
        System.out.println(screen);
    }
}
