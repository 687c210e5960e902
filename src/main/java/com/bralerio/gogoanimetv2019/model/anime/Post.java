/*
 * The JSON shape of the "post" extra that WatchMovie is launched with.
 */
package com.bralerio.gogoanimetv2019.model.anime;

public class Post {
    public String videoTitle;
    public String videoUrl;
    public String videoUrlHd;
}
