/*
 * One row's stream. desc starts empty, so an unset description shows blank text rather than null.
 */
package com.bralerio.gogoanimetv2019.model.anime;

public class StreamContent {
    public String url;
    public String title;
    public String filename;
    public String desc = "";
    public String mimeType;
    public String driveId;
    public String cookies;
}
