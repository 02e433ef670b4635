/*
 * Plain holder for one contact: a numeric id, a display name and a photo id, each stored and read
 * through its own accessor.
 */
package com.cyvalor.fileshare;

public class Contact
{
    private long id;
    private String name;
    private long photoId;

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setPhotoId(long photoId)
    {
        this.photoId = photoId;
    }

    public long getPhotoId()
    {
        return photoId;
    }
}
