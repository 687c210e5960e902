package com.bralerio.gogoanimetv2019.model.config;

public class DriveConfig {
    public String xorigin;
    public String referer;
    public String xreferer;
    // The Drive files endpoint (metadata, and the file itself with alt=media) and the video-info
    // endpoint, each followed by the file id.
    public String filesUrl;
    public String videoInfoUrl;
}
