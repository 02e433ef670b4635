/*
 * Orders FileItems with directories ahead of files, then by sortMode: name through SortKeyUtil
 * ignoring case, modified date, or size, each ascending.
 */
package com.cyvalor.fileshare;

import java.util.Comparator;

public class FileComparator implements Comparator
{
    // 0: by name, 1: by date, 2: by size
    private int sortMode = 0;

    public int compareItems(FileItem lhs, FileItem rhs)
    {
        int ret = 0;
        if (lhs.getFile().isDirectory() && rhs.getFile().isFile())
        {
            ret = -1;
        }
        else if (rhs.getFile().isDirectory() && lhs.getFile().isFile())
        {
            ret = 1;
        }
        else
        {
            // Two directories or two files reach here; a mode outside 0 to 2 leaves them equal.
            switch (sortMode)
            {

            case 0:
                ret = SortKeyUtil.getSortKey(lhs.getName()).compareToIgnoreCase(SortKeyUtil.getSortKey(rhs.getName()));
                break;
            case 1:
                ret = lhs.getModified().compareTo(rhs.getModified());
                break;
            case 2:
                ret = Long.valueOf(lhs.getSize()).compareTo(Long.valueOf(rhs.getSize()));
                break;
            default:
                break;
            }
        }
        return ret;
    }

    /**
     * Raw Comparator entry point; both arguments must be FileItems or the casts fail.
     */
    @Override
    public int compare(Object lhs, Object rhs)
    {
        return compareItems((FileItem) lhs, (FileItem) rhs);
    }

}
