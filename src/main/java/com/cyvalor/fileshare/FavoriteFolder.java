/*
 * Plain record of a favorite folder: row id, name and extension names.
 */
package com.cyvalor.fileshare;

import java.util.List;

public class FavoriteFolder
{
    public int id;
    public String name;
    public List<String> extNames;
}
