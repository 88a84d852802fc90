package it.bridelin.offline.common;

import java.io.File;
import java.net.URL;

public class DownloadRequest
{
    public int depth;
    public String encoding;
    public File file;
    public SiteOptions options;
    public String referrer;
    public int retries;
    public SiteDownloader mode;
    public String title;
    public URL url;
    public String category;
    public String method;

    /**
     * The method always starts as GET and the encoding as null; callers change them afterwards
     * when needed.
     */
    public DownloadRequest(URL url, File file, SiteOptions options, int depth, SiteDownloader mode, int retries, String title, String referrer, String category) {
        this.url = url;
        this.file = file;
        this.options = options;
        this.depth = depth;
        this.mode = mode;
        this.retries = retries;
        this.title = title;
        this.referrer = referrer;
        this.encoding = null;
        this.category = category;
        this.method = "GET";
    }
}
