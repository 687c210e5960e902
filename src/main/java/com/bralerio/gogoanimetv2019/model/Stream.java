/*
 * The playback details a started player receives as JSON in its "stream" extra, per the tests.
 */
package com.bralerio.gogoanimetv2019.model;

public class Stream {
    public String url;
    public String title;
    public boolean isDrive;
    public String cookies;
}
