/*
 * Downloads one URL into memory, can write those bytes to a destination file, and can rewrite CSS
 * url() references inside the downloaded text. An instance keeps the source, the destination and
 * the fetched bytes in content. fetchContent must therefore succeed before getContentText,
 * extractUrls or saveToFile have anything to work on, and downloadAndSave chains the fetch and the
 * save. Errors are logged under sourceId and reported as false or null instead of being thrown.
 */
package com.quavora.assessment.activation;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public class FileDownloader {

    private final String url;
    private final String destPath;
    private final int sourceId;
    /**
     * Null until a fetch succeeds; extractUrls replaces it with the rewritten text.
     */
    private byte[] content;

    public FileDownloader(int sourceId, String src, String dest) {
        this.url = src;
        this.destPath = dest;
        this.sourceId = sourceId;
    }

    public String getContentText() {
        // Decodes with the platform default charset and gives "" before any successful fetch.
        return this.content != null ? new String(this.content) : "";
    }

    /**
     * Opens a new connection just to read one response header. It returns null for an empty name,
     * an I/O failure or an absent header, and disconnects in finally.
     */
    public String getHeader(Context context, String headerName) {
        if (headerName == null || headerName.isEmpty()) return null;
        URLConnection conn = null;
        try {
            conn = new URL(this.url).openConnection();
            conn.setConnectTimeout(60 * 1000);
            return conn.getHeaderField(headerName);
        } catch (IOException e) {
            LoggingFunctions.logError(context, e.getMessage(), "Download", "FileDownloaderClass", sourceId);
            return null;
        } finally {
            if (conn != null) {
                if (conn instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) conn).disconnect();
                } else {
                    ((HttpURLConnection) conn).disconnect();
                }
            }
        }
    }

    public boolean downloadAndSave(Context context) {
        // The && short-circuits, so nothing is written when the fetch fails.
        return fetchContent(context) && saveToFile(context);
    }

    /**
     * Collects every CSS url(...) reference except those starting with data: or about:, quoted or
     * not, and rewrites content in place. Group 1 is "url(" plus an optional opening quote, group
     * 2 is the address, and group 3 is an optional closing quote plus ")".
     */
    public List<String> extractUrls() {
        List<String> urls = new ArrayList<>();
        if (content != null && content.length != 0) {
            String text = new String(this.content);
            // Pattern to match various forms of 'url()' in CSS
            String regex = "(url\\((?!['\"]?(?:data|about):)['\"]?)([^'\"\\)]*)(['\"]?\\))";
            Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(text);
            StringBuffer sb = new StringBuffer();
            while (matcher.find()) {
                String urlMatch = matcher.group(2);
                String prefix = matcher.group(1);
                String suffix = matcher.group(3);
                // A protocol-relative address gets https added, both for the list and for the
                // rewrite.
                if (urlMatch.startsWith("//")) {
                    urlMatch = "https:" + urlMatch;
                }
                // The list holds the absolute address before it is rewritten. A relative address
                // is resolved against this file's own and stays as it is in the content.
                String absoluteUrl = urlMatch;
                try {
                    absoluteUrl = new URL(new URL(this.url), urlMatch).toString();
                } catch (MalformedURLException e) {
                    // An address of an unknown scheme is listed as it is, and its download fails.
                }
                urls.add(absoluteUrl);
                int comIdx = urlMatch.contains(".com") ? urlMatch.indexOf(".com") + 4 : -1;
                if (urlMatch.contains(".com") && urlMatch.length() > 4) {
                    String prefixUrl = urlMatch.substring(0, comIdx);
                    urlMatch = urlMatch.replace(prefixUrl, "..");
                }
                // Re-create the URL for replacement
                String replacement = prefix + urlMatch + suffix;
                // quoteReplacement keeps any $ or backslash in the address literal instead of
                // treating it as a group reference.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
            }
            // appendTail copies the text after the last match. The result is re-encoded with the
            // default charset, even when nothing matched.
            matcher.appendTail(sb);
            // Update the content with the rewritten URLs
            this.content = sb.toString().getBytes();
        }
        return urls;
    }

    /**
     * Reads the whole response into memory, one byte at a time through a buffered stream, with
     * redirects enabled. On failure the earlier content, if any, is kept.
     */
    public boolean fetchContent(Context context) {
        if (url == null || url.isEmpty()) return false;
        BufferedInputStream in = null;
        ByteArrayOutputStream out = null;
        InputStream is = null;
        URLConnection conn = null;
        // success starts true and is cleared only by a failure during the request or read. A
        // failure while closing is logged but does not change the result.
        boolean success = true;
        try {
            conn = new URL(this.url).openConnection();
            conn.setConnectTimeout(60 * 1000);
            if (conn instanceof HttpsURLConnection)
                ((HttpsURLConnection)conn).setInstanceFollowRedirects(true);
            else
                ((HttpURLConnection)conn).setInstanceFollowRedirects(true);
            is = conn.getInputStream();
            in = new BufferedInputStream(is);
            out = new ByteArrayOutputStream();
            int result;
            while ((result = in.read()) != -1)
                out.write((byte) result);
            this.content = out.toByteArray();
        } catch (IOException e) {
            success = false;
            LoggingFunctions.logError(context, e.getMessage(), "Download", "FileDownloaderClass", sourceId);
        } finally {
            if (conn != null) {
                if (conn instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) conn).disconnect();
                } else {
                    ((HttpURLConnection) conn).disconnect();
                }
            }
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
                if (is != null)
                    is.close();
            } catch (IOException e) {
                LoggingFunctions.logError(context, e.getMessage(), "Download", "FileDownloaderClass", sourceId);
            }
        }
        return success;
    }

    public boolean saveToFile(Context context) {
        // Needs both a destination and fetched content. FileOutputStream replaces any existing
        // file at that path.
        if (this.destPath == null || this.destPath.isEmpty() || this.content == null) return false;
        boolean success = true;
        FileOutputStream fos = null;
        try {
            File file = new File(this.destPath);
            fos = new FileOutputStream(file);
            fos.write(this.content);
        } catch (IOException e) {
            success = false;
            LoggingFunctions.logError(context, e.getMessage(), "save", "FileDownloaderClass", sourceId);
        } finally {
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                LoggingFunctions.logError(context, e.getMessage(), "save", "FileDownloaderClass", sourceId);
            }
        }
        return success;
    }

    @Override
    public String toString() {
        return "src: " + this.url + " dest: " + this.destPath;
    }
}
