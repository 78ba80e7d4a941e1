package com.landerel.dlna;

/**
 * A media item pushed by a DLNA control point, as the host's player is started with it.
 */
public class DLNAMedia {
    private String uri;
    private String title;
    private String artist;
    private String album;
    private String albumiconuri;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getAlbumiconuri() {
        return albumiconuri;
    }

    public void setAlbumiconuri(String albumiconuri) {
        this.albumiconuri = albumiconuri;
    }
}
