/*
 * Mutable holder filled field by field through setters. The strings stay null until set, and
 * nothing here checks that token, uri and file name agree.
 */
package com.talbevo.jpradio.classes;

/**
 * One podcast download: the url, the token its status is looked up by, the file name under
 * Downloads, the episode title for the notification and the size when known.
 */
public class FileItem {
    /**
     * The key a download's status is looked up by; nothing here makes it unique.
     */
    private String token;
    private String uri;
    private String fileName;
    private String articleTitle;
    private long fileSize;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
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
