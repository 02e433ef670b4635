package com.cyvalor.fileshare;

import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Searches the folder of one entry (a folder, Application files or a favorite) and its subfolders
 * in the background with FileSearcher, then hands the hits to the activity sorted by
 * FileComparator. searchCount counts the searches still running; the search overlay goes away when
 * the last one ends.
 */
public class ContentSearchTask extends AsyncTask
{
    public static int searchCount = 0;

    private FileListActivity activity;

    private FileItem entry;

    private String searchText;

    private List<String> extNames;

    private FileSearcher searcher = new FileSearcher();

    private boolean cancelled = false;

    public ContentSearchTask(FileListActivity activity, FileItem entry, String searchText, List<String> extNames)
    {
        this.activity = activity;
        this.entry = entry;
        this.searchText = searchText;
        this.extNames = extNames;
    }

    @Override
    protected void onPreExecute()
    {
        searchCount++;
        activity.setSearchProgress(false, searchText);
    }

    /**
     * Text typed in Application files matches apps by their label. Every other search matches file
     * names and extensions; Application files skip the folders of the APK file filter.
     */
    protected List<FileItem> searchFiles(FileItem... params)
    {
        File dir = params[0].getFile();
        boolean appFiles = params[0].getType() == 1;
        List<File> files;
        if (appFiles && searchText != null && searchText.length() > 0)
        {
            files = searcher.findApks(activity, dir, searchText);
        }
        else
        {
            files = searcher.findFiles(activity, dir, searchText, extNames, appFiles);
        }

        List<FileItem> results = new ArrayList<FileItem>();
        for (File file : files)
        {
            FileItem item = new FileItem();
            item.setName(file.getName());
            item.setFile(file);
            item.setModified(new Date(file.lastModified()));
            item.setSize(file.length());
            results.add(item);
        }
        Collections.sort(results, new FileComparator());
        return results;
    }

    public void cancel()
    {
        cancelled = true;
        searcher.cancel();
    }

    protected void showResults(List<FileItem> results)
    {
        if (searchCount > 0)
        {
            searchCount--;
        }
        if ( !cancelled)
        {
            activity.showSearchResults(entry, searchText, results);
        }
        if (searchCount == 0)
        {
            activity.setSearchProgress(true, null);
        }
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
        return searchFiles((FileItem) params[0]);
    }

    @Override
    protected void onPostExecute(Object results)
    {
        showResults((List<FileItem>) results);
    }
}
