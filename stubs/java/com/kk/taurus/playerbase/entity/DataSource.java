// Stand-in for the video player framework's data source: a media path (local file or URL).
package com.kk.taurus.playerbase.entity;

public class DataSource {

    private final String path;

    public DataSource(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /** The controller cover here shows no title. */
    public void setTitle(String title) {
    }
}
