// Stand-in for the video player framework's data source: a media path (local file or URL) and a title.
package com.kk.taurus.playerbase.entity;

public class DataSource {

    private final String path;
    private String title;

    public DataSource(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
