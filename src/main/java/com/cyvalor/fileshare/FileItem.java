package com.cyvalor.fileshare;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * One row of the file list. The name and the label are one and the same text. Type 0 is a file or
 * folder, 1 application files, 2 the recommended app, 3 contacts, 4 a favorite folder and 5 the
 * create favorite entry. The child count stays -1 until it is set.
 */
public class FileItem
{
    public int favoriteId;

    private File file;
    private String name;
    private Date modified;
    private long size;
    private int childCount = -1;
    private int type;
    private List<String> extNames;

    public File getFile()
    {
        return file;
    }

    public void setFile(File file)
    {
        this.file = file;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getLabel()
    {
        return name;
    }

    public void setLabel(String label)
    {
        this.name = label;
    }

    public Date getModified()
    {
        return modified;
    }

    public void setModified(Date modified)
    {
        this.modified = modified;
    }

    public long getSize()
    {
        return size;
    }

    public void setSize(long size)
    {
        this.size = size;
    }

    public int getChildCount()
    {
        return childCount;
    }

    public void setChildCount(int childCount)
    {
        this.childCount = childCount;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public List<String> getExtNames()
    {
        return extNames;
    }

    public void setExtNames(List<String> extNames)
    {
        this.extNames = extNames;
    }
}
