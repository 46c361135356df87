/*
 * Holds the display and file fields of one playlist track as public strings.
 */
package com.valvoria.laguviavallenoffline;

/**
 * One track of a playlist.
 */
public class AudioItem {

    public String title;
    public String fileName;
    public String path;
    public String description;
    public String type;
}
