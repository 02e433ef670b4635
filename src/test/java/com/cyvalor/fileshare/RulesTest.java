/*
 * Checks the sorting and search rules directly, without an activity. sorted wraps files in
 * FileItems and orders them with FileComparator, and names reduces FileSearcher results to sorted
 * names. The search test also records a folder name in AppStore and expects a search with its last
 * argument true to skip that folder.
 */
package com.cyvalor.fileshare;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that the list and the searches rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
    private static List<String> sorted(File... files)
    {
        List<FileItem> items = new ArrayList<FileItem>();
        for (File file : files)
        {
            FileItem item = new FileItem();
            item.setFile(file);
            item.setName(file.getName());
            items.add(item);
        }
        Collections.sort(items, new FileComparator());
        List<String> names = new ArrayList<String>();
        for (FileItem item : items)
        {
            names.add(item.getName());
        }
        return names;
    }

    private static List<String> names(List<File> files)
    {
        List<String> names = new ArrayList<String>();
        for (File file : files)
        {
            names.add(file.getName());
        }
        // Sorting keeps the expected lists independent of the order in which the search walks
        // folders.
        Collections.sort(names);
        return names;
    }

    @Test
    public void foldersComeFirstAndChineseNamesSortByTheirPinyin() throws Exception
    {
        File dir = AppRun.storage();
        for (String name : new String[] { "苹果.txt", "Banana.txt", "橙子.txt", "apple.txt" })
        {
            new File(dir, name).createNewFile();
        }
        new File(dir, "zoo").mkdir();

        // Chinese names sort by their pinyin key, so with folders first the order is zoo, then
        // apple, Banana, 橙子 as chengzi and 苹果 as pingguo, with case ignored.
        assertEquals("pingguo", SortKeyUtil.getSortKey("苹果"));
        assertEquals(Arrays.asList("zoo", "apple.txt", "Banana.txt", "橙子.txt", "苹果.txt"),
                sorted(new File(dir, "苹果.txt"), new File(dir, "Banana.txt"), new File(dir, "zoo"), new File(dir, "橙子.txt"),
                        new File(dir, "apple.txt")));
    }

    @Test
    public void findFilesMatchesKindsExtensionsAndWordsAndSkipsFilteredFolders() throws Exception
    {
        for (String path : new String[] { "cat.jpg", "dog.jpg", "cat.pdf", "dog.pdf", "notes.txt", "skip/cat.pdf" })
        {
            AppRun.file(path, "x");
        }
        File dir = AppRun.storage();
        android.content.Context context = RuntimeEnvironment.getApplication();
        List<String> kinds = Arrays.asList("image", "pdf");

        // The word cat with kinds image and pdf matches cat.jpg and both cat.pdf files, including
        // the one in skip; a null word takes every file of those kinds, and null kinds match by
        // name alone.
        assertEquals(Arrays.asList("cat.jpg", "cat.pdf", "cat.pdf"), names(new FileSearcher().findFiles(context, dir, "cat", kinds, false)));
        assertEquals(Arrays.asList("cat.jpg", "cat.pdf", "cat.pdf", "dog.jpg", "dog.pdf"),
                names(new FileSearcher().findFiles(context, dir, null, kinds, false)));
        assertEquals(Arrays.asList("notes.txt"), names(new FileSearcher().findFiles(context, dir, "note", null, false)));

        AppStore store = new AppStore(context);
        store.open();
        // Once skip is recorded, the search with its last argument true leaves out skip/cat.pdf.
        store.insertApp("skip");
        store.close();
        assertEquals(Arrays.asList("cat.jpg", "cat.pdf"), names(new FileSearcher().findFiles(context, dir, "cat", kinds, true)));
    }
}
