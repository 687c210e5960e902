/*
 * Gson binds it from config.json; when searchHidden is true, the tests expect WatchMovie's menu to
 * be empty.
 */
package com.bralerio.gogoanimetv2019.model.config;

public class AppConfig {
    public DriveConfig driveConfig;
    public boolean searchHidden;

    public DriveConfig getDriveConfig() {
        return driveConfig;
    }

    public boolean isSearchHidden() {
        return searchHidden;
    }
}
