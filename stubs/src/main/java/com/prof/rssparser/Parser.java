/*
 * Stand-in for the RSS library's Parser, written from the apps' calls: reads the items of an
 * RSS 2.0 feed (title, guid, pubDate, category, enclosure url/type, itunes:duration) into
 * Articles. fetch() downloads the feed and parses it on the calling thread.
 */
package com.prof.rssparser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Parser {

    private static final int TIMEOUT_MILLIS = 15000;

    /** Downloads the feed at url and returns its items; an HTTP error or a malformed feed throws. */
    public List<Article> fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = newParser();
                // the encoding comes from the XML declaration (UTF-8 when none)
                parser.setInput(in, null);
                return read(parser);
            } catch (XmlPullParserException e) {
                throw new IOException("not a feed: " + url, e);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Returns the items of the feed text; a malformed feed throws IllegalArgumentException. */
    public List<Article> parse(String xml) {
        try {
            XmlPullParser parser = newParser();
            parser.setInput(new StringReader(xml));
            return read(parser);
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("not a feed", e);
        }
    }

    private static XmlPullParser newParser() throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newPullParser();
    }

    private List<Article> read(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<Article> articles = new ArrayList<>();
        Article article = null;
        // Items are built only from the tags handled below, so link, description, content and
        // image are skipped, while the library's parser fills those into its Article as well.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.END_TAG && article != null && plain(parser, "item")) {
                articles.add(article);
                article = null;
            } else if (event != XmlPullParser.START_TAG) {
                continue;
            } else if (plain(parser, "item")) {
                article = new Article();
            } else if (article == null) {
                continue;
            } else if (plain(parser, "title")) {
                article.title = parser.nextText().trim();
            } else if (plain(parser, "guid")) {
                article.guid = parser.nextText().trim();
            } else if (plain(parser, "pubDate")) {
                article.pubDate = parser.nextText().trim();
            } else if (plain(parser, "category")) {
                article.categories.add(parser.nextText().trim());
            } else if (plain(parser, "enclosure") && article.enclosure == null) {
                article.enclosure = parser.getAttributeValue(null, "url");
                article.enclosureMimeType = parser.getAttributeValue(null, "type");
            } else if (parser.getName().equals("duration")) {
                // itunes:duration
                article.duration = parser.nextText().trim();
            }
        }
        return articles;
    }

    /** An element of RSS itself (no namespace) with that name. */
    private static boolean plain(XmlPullParser parser, String name) {
        return name.equals(parser.getName()) && parser.getNamespace().isEmpty();
    }
}
