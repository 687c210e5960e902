package com.bralerio.gogoanimetv2019.model.config;

public class DriveConfig {
    public String xorigin;
    public String referer;
    public String xreferer;
    // The Drive files and video-info endpoints, each followed by a file id.
    public String filesUrl;
    public String videoInfoUrl;
}
