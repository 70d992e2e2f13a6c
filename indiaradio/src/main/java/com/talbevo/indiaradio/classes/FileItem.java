/*
 * Mutable holder for one episode download, with getters and setters. It does no checking, so any
 * field stays null until a caller sets it.
 */
package com.talbevo.indiaradio.classes;

/**
 * One podcast episode to download: its address, the token the download is looked up by, and the
 * file name it is saved under.
 */
public class FileItem {
    private String uri;
    private String token;
    private String fileName;
    private String articleTitle;
    private long fileSize;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        // Stored as given, so a caller that needs a canonical URL must normalise it first.
        this.uri = uri;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getArticleTitle() {
        return articleTitle;
    }

    public void setArticleTitle(String articleTitle) {
        this.articleTitle = articleTitle;
    }

    public long getFileSize() {
        return fileSize;
    }
}
