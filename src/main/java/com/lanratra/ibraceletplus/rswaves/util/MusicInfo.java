/*
 * Holds a music player's state in plain fields that default to empty strings and not playing. Only
 * the package name can be read back; the other fields are set only.
 */
package com.lanratra.ibraceletplus.rswaves.util;

/**
 * A running music player: its app name, package, whether it plays, and the current title.
 */
public class MusicInfo {
    private String appName = "";
    private String pkgName = "";
    private boolean musicState;
    private String title = "";

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setMusicState(boolean musicState) {
        this.musicState = musicState;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
