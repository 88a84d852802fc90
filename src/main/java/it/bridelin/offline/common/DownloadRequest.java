/*
 * Holds the parameters for fetching one resource: the source URL and destination file, the owning
 * site's id, options and downloader, a level, and the HTTP details (cookies, referer, page URL,
 * method and user info) to send with the request.
 */
package it.bridelin.offline.common;

import java.io.File;
import java.net.URL;

public class DownloadRequest
{
    public int siteId;
    public String userInfo;
    public File file;
    public SiteOptions options;
    public String pageUrl;
    public int level;
    public SiteDownloader downloader;
    public String cookies;
    public URL url;
    public String referer;
    public String method;

    /**
     * The method always starts as GET and the userInfo as null; callers change them afterwards
     * when needed.
     */
    public DownloadRequest(URL url, File file, SiteOptions options, int siteId, SiteDownloader downloader, int level, String cookies, String pageUrl, String referer) {
        this.url = url;
        this.file = file;
        this.options = options;
        this.siteId = siteId;
        this.downloader = downloader;
        this.level = level;
        this.cookies = cookies;
        this.pageUrl = pageUrl;
        this.userInfo = null;
        this.referer = referer;
        this.method = "GET";
    }
}
