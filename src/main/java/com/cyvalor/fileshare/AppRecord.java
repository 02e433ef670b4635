package com.cyvalor.fileshare;

/**
 * One row of AppStore: a folder, relative to the external storage root, that the application
 * files search skips.
 */
public class AppRecord
{
    public int id;
    public String name;
}
