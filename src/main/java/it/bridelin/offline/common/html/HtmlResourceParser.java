/*
 * Scans an HTML page as the base parser reports start tags, end tags and text, and sorts the URLs
 * it finds into three maps: pages to follow, media and documents, and scripts and stylesheets. Tag
 * attributes, inline CSS (@import and url()) and quoted strings in script text that follow markers
 * such as href or location all feed the queue methods. Those methods resolve the text against
 * baseUrl and, unless downloads are disabled, record an Attribute whose replacement is the local
 * file name built by fileNameFor. Replacements are kept sorted by offset, and applyReplacements
 * writes them into content in one pass once parsing is done. Title and charset are extracted along
 * the way, and storeMetadata saves them to LinkDatabase.
 */
package it.bridelin.offline.common.html;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import it.bridelin.offline.common.DownloadRequest;
import it.bridelin.offline.common.SiteOptions;
import it.bridelin.offline.common.StringUtils;
import it.bridelin.offline.common.list.LinkDatabase;
import it.bridelin.offline.common.list.OffLine;
import it.bridelin.offline.common.util.LinkInfo;
import it.bridelin.offline.common.util.UrlCodec;
import it.bridelin.offline.common.util.WebUtils;

import text.html.entity.decode.TitleDecoder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.TreeMap;

// HTML document parser which extracts the resources referred to by the document
// and collects some helpful metadata about the page.
public class HtmlResourceParser extends HtmlParser {
    // Markers inside script text after which a quoted URL may follow.
    private static final String[] ATTRIBUTE_MARKERS = new String[] {
        "location","href","sURL ","SWFObject(","location.replace(","\"http:", "\"//static.squarespace"
    };

    // Markers from this index on are part of the URL itself, so their start position is returned.
    private static final int MIN_MARKER_INDEX = 5;
    /**
     * context is used for page directories and the link database; settings gates images, scripts,
     * Flash, the page limit and URL filters.
     */
    private Context context; private SiteOptions settings;
    /**
     * Keys are mostly normalized paths as written in the page, and values are the resolved URLs,
     * so a path met twice is stored once.
     */
    private TreeMap pageUrls = new TreeMap(); private TreeMap otherUrls = new TreeMap();
    /**
     * Also receives URLs from queueUrl, which are collected for download but never rewritten in
     * this page.
     */
    private TreeMap scriptUrls = new TreeMap(); // style e js
    protected String metaCharset;
    /**
     * lastModified stays -1 until initFromRequest or storeMetadata copies the request's siteId
     * into it. title keeps only the first non-empty text seen while inTitle is set between the
     * title start and end tags.
     */
    protected long lastModified; private String title; private boolean inTitle;
    /**
     * pendingReplacements holds Attributes in ascending offset order, with at most one per offset.
     * headElement is the range of the head start tag, used by applyReplacements.
     */
    private ArrayList pendingReplacements; private Attribute headElement;
    /**
     * Compared with each link to detect links back to this page, and used as the fallback base
     * URL.
     */
    public String pageUrl;
    /**
     * downloadDisabled copies settings.isAllowOnline(); when it is true, URLs are still collected
     * but no link in the page is rewritten. The two site flags are fixed once from substrings of
     * pageUrl.
     */
    protected boolean downloadDisabled, isJwSite, isButzbach;

    /**
     * pageUrl may be null; both site flags then stay false and no link is mapped to the home name.
     */
    public HtmlResourceParser(Context context, SiteOptions settings, String pageUrl) {
        this.context = context;
        this.settings = settings;
        lastModified = -1;
        this.metaCharset = null;
        // inScript is inherited and starts false, so text is not treated as script until a script
        // tag without src opens.
        this.inScript = false;
        pendingReplacements = new ArrayList();
        this.pageUrl = pageUrl;
        downloadDisabled = settings.isAllowOnline();
        isJwSite = (pageUrl != null && pageUrl.contains("jw.org"));
        isButzbach = (pageUrl != null && pageUrl.contains(".butzbach"));
    }

    // Within the normalized string, finds the earliest occurring marker and returns the offset where its URL starts.
    private int findNextMarker(String document, int from) {
        // Every marker is searched from `from`. The first three (location, href, sURL) count only
        // when they are followed by blanks and at least one '=', so `x.href = "a.html"` matches
        // but `location.reload()` does not.
        int earliest = -1, marker = 0, earliestMarker = 0;
        for (marker = 0; marker < ATTRIBUTE_MARKERS.length; marker++) {
            int next = document.indexOf(ATTRIBUTE_MARKERS[marker], from);
            // Ties keep the marker checked first because the comparison is strict. In
            // `location.replace(`, the plain location marker fails its '=' test, so the longer
            // marker wins.
            if (next >= 0 && (earliest < 0 || next < earliest)) {
                boolean ok = (marker < 3) ? false : true;
                if (marker < 3) {
                    for (int index = next + ATTRIBUTE_MARKERS[marker].length(); index < document.length() && (StringUtils.isWhitespace(document.charAt(index)) || document.charAt(index) == '='); index++) {
                        if (document.charAt(index) == '=') ok = true;
                    }
                }
                if (ok) {
                    earliest = next;
                    earliestMarker = marker;
                }
            }
        }
        // For `a.href = 'b.html'`, href is found at 2 and 6 is returned, which processScript then
        // advances past the blanks and '='. Markers 5 and 6 begin with a quote, so their start is
        // returned and the quoted URL is read from there.
        if (earliest >= 0 && earliestMarker < MIN_MARKER_INDEX) { // get position after pattern
            earliest += ATTRIBUTE_MARKERS[earliestMarker].length();
        } else if (earliest >= 0 && earliestMarker >= MIN_MARKER_INDEX) { // the marker starts the URL
        }
        // -1 when no usable marker follows `from`.
        return earliest;
    }

	// Resolves the given potentially relative href relative to the given page URL.
	private URL resolveUrl(URL base, String href) {
		// A null href and any MalformedURLException both give null, so callers only check for
		// null.
		if (href == null) return null;
		try {
		    href = href.replace("\\", "");
			if (href.startsWith("?")) {
			    return new URL(base, base.getPath() + href);
			} else if (href.startsWith("//")) {
			    String protocol = (base != null ? base.toString() : "");
			    if (protocol.startsWith("https:")) href = "https:"+href;
			    else href = "https:"+href;
			}
			// Relative paths resolve against base by java.net.URL rules; an absolute href ignores
			// base.
			return new URL(base, href);
		} catch (MalformedURLException ex) {
			return null;
		}
	}

	/**
	 * Builds one flat ASCII file name from the URL's path and query, prefixed by "f" and a hash,
	 * so URLs whose kept characters coincide can still get different names.
	 */
	public static String fileNameFor(URL url) {
        String fileString = url.getFile();
        // An empty or root path falls back to the host with dots turned into underscores, so host
        // a.b gives a_b.
        String s = ((fileString.length() == 0 || fileString.equals("/")) ? url.getHost().replace(".", "_") : fileString);
        s = UrlCodec.decodeLatin1(s);

        // A session id is cut out when "**" follows it: "/p;jsessionid=AB**x.html" becomes
        // "/px.html".
        int endname = s.indexOf(";jsessionid");
        if (endname > 0) {
            int startname = s.indexOf("**");
            if (startname > endname) s = s.substring(0, endname)+ ((startname+2 < s.length()) ? s.substring(startname+2) : "");
        }
        // Such wiki file pages get .htm added so they are saved with an HTML extension even though
        // the path names a .png.
        if (s.contains("wiki/File:") && s.contains(".png")) s += ".htm";
        // ?width= and all that follows are dropped before hashing, so size variants of one file
        // share a name.
        int posWiki = s.indexOf("?width=");
        if (posWiki > 0) {
            s = s.substring(0, posWiki);
        }
        // The hash is taken before the query is removed, so the query still makes the name
        // distinct. It may be negative, which gives names like "f-123…".
        int hash = s.hashCode();
        // When OffLine.isFlagZero(5) holds, the host's hash is added, so the same path on two
        // hosts gets two names.
        boolean jwTo = OffLine.isFlagZero(5);
        if (jwTo) hash += url.getHost().hashCode();
        // The query is removed only from the readable part of the name.
        int pos = s.indexOf("?");
        if (pos > 0) s = s.substring(0, pos);
        StringBuffer sb = new StringBuffer(s.length());
        boolean dirty = false;
        // Only ASCII letters, digits, '.', '-' and '_' are kept; slashes are dropped too, so
        // "/img/a-b.png" becomes "imga-b.png".
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (((c >= '0') && (c <= '9')) || ((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z'))
                    || (c == '.') || (c == '-') || (c == '_')) sb.append(c);
            else dirty = true;
        }
        if (dirty) s = sb.toString();
        s = s.replace(".xml", ".htm");
        // Since no '/' remains, getName returns the whole cleaned string.
        File f = new File(s);
        String filename = f.getName();
        // Names longer than 108 characters keep their first 100 and last 8 characters, 108 in
        // total, so a short extension survives.
        if (filename.length() > 108) filename = filename.substring(0, 100) + filename.substring(filename.length() - 8);
	    return "f" + hash + filename;
	}

    // Inserts the replacement sorted by offset, ignoring a second one at the same offset.
    private void addReplacement(Attribute repl) {
        // Attributes without a replacement have nothing to write and are never queued.
        if (repl.replacement == null) return;
        int offset = repl.offset;
        // Scans backward from the end. With offsets [10, 30], inserting 20 stops at index 1 after
        // seeing 10 < 20, and inserting 30 returns on the equal offset.
        int insertAt = pendingReplacements.size();
        for(; insertAt > 0; insertAt--) {
            if (((Attribute)pendingReplacements.get(insertAt-1)).offset == offset) return;
            if (((Attribute)pendingReplacements.get(insertAt-1)).offset < offset) break;
        }
        // insertAt equal to size means the new offset is the largest, so it is appended.
        if (insertAt < 0 || insertAt >= pendingReplacements.size()) pendingReplacements.add(repl);
        else pendingReplacements.add(insertAt, repl);
    }

    /**
     * Records a script or stylesheet under its normalized path and, unless downloads are disabled,
     * marks its text to be rewritten to the local name.
     */
    private void queueScript(Attribute script)  {
        if (script == null || StringUtils.isEmpty(script.text)) return;
        String path = StringUtils.normalize(script.text);
        // Resolves against baseUrl, which a base tag earlier in the page may have changed.
        URL url = resolveUrl(baseUrl, path);
        if (url != null) {
            scriptUrls.put(path, url);
            if (!downloadDisabled) {
                // The local file name replaces the attribute's text in applyReplacements.
                script.replacement = getLocalName(url);
                addReplacement(script);
            }
        }
    }
    /**
     * Only records the URL for download in scriptUrls; no text in the page is rewritten, and a
     * repeated path overwrites its entry.
     */
    private void queueUrl(String path)  {
        if (path == null || StringUtils.isEmpty(path)) return;
        path = StringUtils.normalize(path);
        URL url = resolveUrl(baseUrl, path);
        if (url != null) {
            scriptUrls.put(path, url);
        }
    }

    /**
     * Classifies a link as a page, a media or document file, or a script or stylesheet, and
     * returns true once it is accepted. fromJs is true for script strings, frames, refresh metas
     * and some link rels, and skips the same-site and filter checks.
     */
    private boolean queuePage(Attribute link, boolean fromJs) {
        if (link == null || StringUtils.isEmpty(link.text)) return false;
        String path = StringUtils.normalize(link.text);
        URL url = resolveUrl(baseUrl, path);
        if (url != null && WebUtils.isFollowableLink(path)) {
            // The key loses its #fragment, so p.html#a and p.html#b share one entry, while the
            // stored URL was resolved before the cut.
            path = StringUtils.substringBeforeLast(path, "#");
            // Outside scripts, a link must be on the same site or be a media file, and must then
            // pass matchesFilterUrl.
            if (!fromJs && !(WebUtils.isSameSite(baseUrl, url, settings) || WebUtils.isMediaFile(path))) return false;

            if (!fromJs && !settings.matchesFilterUrl(url)) return false;
            String pathLC = path.toLowerCase();
            // The lowercase test lets .JS and .CSS count as scripts and stylesheets.
            if (!pathLC.endsWith(".js") && !pathLC.endsWith(".css")) {
                // is a page
                if (WebUtils.isMediaFile(path) || WebUtils.isDocument(path)) {
                    otherUrls.put(path, url);
                } else {
                    pageUrls.put(path, url);
                    String fullUrl = url.toString();
                    // For the first site flag, some non-English page URLs also get a ?snip=yes
                    // variant, keyed by the full URL string.
                    if (isJwSite && fullUrl.contains(".jw.org") && !fullUrl.contains("/en/") && (fullUrl.contains("/wol/lv") || fullUrl.contains("/wol/binav/"))) {
                        String s = fullUrl + "?snip=yes";
                        try {
                            if (!pageUrls.containsKey(s)) pageUrls.put(s, new URL(s));
                        } catch (MalformedURLException e) {
                            Log.e("OffLine", "malformed url: " + s);
                        }
                    }
                }
            } else  scriptUrls.put(path, url); // js e css

            // Accepted links of every kind are rewritten to their local name unless downloads are
            // disabled.
            if (downloadDisabled == false) {
                link.replacement = getLocalName(url);
                addReplacement(link);
            }
            return true;
        }
        return false;
    }

    /**
     * Collects images and other media; nothing is queued when settings disable images, and a URL
     * is kept only when allowsContentType accepts it.
     */
    private void queueMedia(Attribute link)  {
        if (link == null || StringUtils.isEmpty(link.text)) return;
        if (settings!=null && settings.isImages() == false) return;
        String path = StringUtils.normalize(link.text);
        URL url = resolveUrl(baseUrl, path);
        if (url != null && settings.allowsContentType(url)) {
            otherUrls.put(path, url);
            if (!downloadDisabled) {
                link.replacement = getLocalName(url);
                addReplacement(link);
            }
        }
    }

    /**
     * Runs only when JavaScript is enabled in settings. Failures are logged and end processing of
     * this tag's data- attributes only.
     */
    private void processDataAttributes(HtmlTag tag)  {
        if (!settings.isJavascriptEnabled()) return;
        try {
            // Each attribute whose name starts with data- is examined.
            ArrayList attrs = tag.findAttributes("data-");
            if (attrs == null) return;
            for (Object o : attrs) {
                Attribute a = (Attribute) o;
                if (a.attributeName.equals("data-src") || a.attributeName.equals("data-image")
                        || a.attributeName.equals("data-jsonurl")) {
                    queueMedia(a);
                } else if (a.attributeName.equals("data-target") &&
                        (a.text.contains("ajax"))) {
                    Log.d("OffLine", "butzbach target: " + a.text);
                    queuePage(a, false);
                        if (isButzbach) queueUrl("/de/" + a.text);
                } else if (a.text.startsWith("http") || a.text.startsWith("/")) {
                    queueMedia(a);
                }
            }
        } catch (Throwable t) { Log.e("OffLine", t.toString()); }
    }

    private void processStyle(HtmlTag tag)  {
        String style = tag.getValue();
        String attr = null;
        // For `@import "a.css";`, attr is ` "a.css"`, the quotes sit at 1 and 7, and "a.css" is
        // queued at importAt + 2 within the style.
        int importAt = style.indexOf("@import");
        while (importAt >= 0) {
            importAt += 7;
            int semicolonAt = style.indexOf(';', importAt);
            // Returning here also skips the url() scan for the rest of this style.
            if (semicolonAt < 0 || semicolonAt - importAt > 300) return; // May be a malfunctioning regexp.
            attr = style.substring(importAt, semicolonAt);
            int valueStart = attr.indexOf('"'), valueEnd = -1;
            if (valueStart >= 0) valueEnd = attr.indexOf('"', valueStart + 1);
            if (valueStart <= 0 || valueEnd <= 0) { // Try single quotes.
                valueStart = attr.indexOf('\'');
                if (valueStart >= 0) valueEnd = attr.indexOf('\'', valueStart + 1);
            } if (valueStart <= 0 || valueEnd <= 0) { // Try no quotes.
                valueStart = attr.indexOf('(');
                if (valueStart >= 0) valueEnd = attr.indexOf(')', valueStart + 1);
            }
            if (valueStart >= 0 && valueEnd >= 0) {
                attr = attr.substring(valueStart + 1, valueEnd).trim();
                if (!StringUtils.isEmpty(attr))
                    queueScript(new Attribute(tag.getStart() + importAt + valueStart + 1, attr));
            }
            importAt = style.indexOf("@import", semicolonAt);
        } int backgroundAt = style.indexOf("url(");
        // Each url( is read up to the next ')'; finding no ')' stops the scan.
        while (backgroundAt >= 0) {
            backgroundAt+=4;
            // valueEnd points at the last character before ')'.
            int valueEnd = (style.indexOf(')', backgroundAt)-1);
            if (valueEnd < backgroundAt) return;
            // Values of 300 characters or more are skipped, but the scan goes on after them.
            if (valueEnd - backgroundAt < 300) {
                while(StringUtils.isWhitespace(style.charAt(backgroundAt)) || style.charAt(backgroundAt) == '\'' || (style.charAt(backgroundAt) == '"' && backgroundAt < valueEnd)) backgroundAt++;
                while(StringUtils.isWhitespace (style.charAt(valueEnd)) || style.charAt(valueEnd) == '\'' || (style.charAt(valueEnd) == '"' && valueEnd > backgroundAt)) valueEnd--;
                // For `url( 'img/bg.png' )`, the blanks and quotes are stepped over on both sides,
                // leaving img/bg.png.
                attr = style.substring(backgroundAt, valueEnd+1).trim();
                Attribute a = new Attribute(tag.getStart() + backgroundAt, attr);
                // A value containing ".js" or "css" is treated as a script or stylesheet, and
                // anything else as media.
                if (attr.contains(".js") || attr.contains("css")) queueScript(a);
                else queueMedia(a);
            }
            // The next search starts from this value's end, so each url( is read once.
            backgroundAt = style.indexOf("url(", valueEnd);
        }
    }

    /**
     * Rewrites some script fragments and queues quoted URLs found after markers as pages with
     * fromJs set. Any Throwable is logged and ends the scan of this script.
     */
    private void processScript(HtmlTag tag)  {
        // baseUrl is put back in finally, so the scan leaves it as it was even when an exception
        // escapes.
        URL oldBase = baseUrl;
        try {
            String sUrl = (sourceUrl == null) ? "" : sourceUrl.toString();
            String script = tag.getValue();
            // On the first site, inside a script whose source URL names that minified file, the
            // matched call is replaced by the same call with a ,"text" argument added.
            if (isJwSite && sUrl.contains("wol.desktop.min")) {
            	final String snipCall = "{t+=\"?snip=yes\",n.get(t,function(n){r.html(n)}";
            	final String snipCallAsText = snipCall+",\"text\"";
                int at = script.indexOf(snipCall);
                if (at > 0) {
                    Log.d("OffLine", "FIX JW.org: trovato snip: " + at);
                    Attribute a = new Attribute(tag.getStart() + at, snipCall);
                    a.replacement = snipCallAsText;
                    addReplacement(a);
                }
            }
            // Each navigator.onLine found at a position above 0 is rewritten to false.
            final String onLineProperty = "navigator.onLine";
            int markerAt = script.indexOf("navigator.onLine");
            // Player calls are only removed from scripts that also check navigator.onLine.
            if (markerAt > 0) {
                while (markerAt > 0) {
                    Log.d("OffLine", "FIX navigator.onLine: trovato snip: " + markerAt);
                    Attribute a = new Attribute(tag.getStart() + markerAt, onLineProperty);
                    a.replacement = "false"; addReplacement(a);
                    markerAt += onLineProperty.length();
                    markerAt = script.indexOf(onLineProperty, markerAt);
                }
                markerAt = 0;
                // Removes player.play(); then player1.play(); to player4.play();, each searched
                // from where the previous one was found, and stops at the first one missing.
                for (int i = 0; i < 5; i++) {
                    final String playerCall = "player" + (i == 0 ? "" : i + "") +".play();";
                    markerAt = script.indexOf(playerCall, markerAt);
                    if (markerAt < 0) break;
                    Attribute a = new Attribute(tag.getStart() + markerAt, playerCall);
                    a.replacement = ""; addReplacement(a);
                }
                // The pause search starts where the play search left off.
                for (int i = 0; i < 5; i++) {
                    final String playerCall = "player" + (i == 0 ? "" : i + "") +".pause();";
                    markerAt = script.indexOf(playerCall, markerAt);
                    if (markerAt < 0) break;
                    Attribute a = new Attribute(tag.getStart() + markerAt, playerCall);
                    a.replacement = ""; addReplacement(a);
                }
            }
            // Look for URLs that appear to be surrounded by quotation marks.
            markerAt = findNextMarker(script, 0);
            // The loop goes on while findNextMarker returns a position.
            while (markerAt >= 0) {
                while (StringUtils.isWhitespace(script.charAt(markerAt)) || script.charAt(markerAt) == '=') markerAt++;
                // Only quoted values are taken; anything else after a marker is passed over.
                if (script.charAt(markerAt) == '\'' || script.charAt(markerAt) == '"') {
                    char quote = script.charAt(markerAt++);
                    // A missing closing quote makes substring throw, which the catch below logs,
                    // ending this script's scan.
                    int markerAtEnd = script.indexOf(quote, markerAt);
                    String path = script.substring(markerAt, markerAtEnd);
                    // Values holding quotes, '+', ',' or ')', blank values, and those starting
                    // with '#', '{', ';' or ':' look like code rather than a URL and are skipped.
                    if (path.indexOf('\'') >= 0 || path.indexOf('+') >= 0 || path.indexOf(',') >= 0 ||
                                path.indexOf(')') >= 0 || path.indexOf('\"') >= 0 || path.trim().length() == 0 ||
                                path.startsWith("#") || path.startsWith("{") || path.startsWith(";") ||
                                path.startsWith(":")) {
                            // Abort, invalid character.
                    } else {
                        // The offset is the value's first character in content, so the rewrite
                        // replaces exactly the text between the quotes.
                        Attribute a = new Attribute(tag.getStart() + markerAt, path);
                        queuePage(a, true);
                    }
                }
                // Searching from markerAt + 1 keeps the loop moving even when the value was
                // skipped.
                markerAt = findNextMarker(script, markerAt + 1);
            }
        } catch (Throwable e) {
            Log.e("OffLine", e.toString());
        } finally { baseUrl = oldBase; }
    }

    /**
     * Reads the charset from a meta content such as "text/html; charset=UTF-8": "charset" is at
     * 11, "=" at 18, and the name runs from 19 to the end or the next ';' or blank, giving
     * "UTF-8". With no usable meta, contentEncoding is returned.
     */
    public String getMetaCharset() {
        if(StringUtils.isEmpty(metaCharset)) return contentEncoding;
        try {
            int posCharset = metaCharset.indexOf("charset");
            if (posCharset < 0) return contentEncoding;
            int posEq = metaCharset.indexOf('=', posCharset);
            if (posEq < 0)return contentEncoding;
            posEq++;
            while(StringUtils.isWhitespace(metaCharset.charAt(posEq))) posEq++;
            int posEnd = posEq+1, len = metaCharset.length();
            while (posEnd < len && metaCharset.charAt(posEnd) != ';' && !StringUtils.isWhitespace(metaCharset.charAt(posEnd))) posEnd++;
            return metaCharset.substring(posEq, posEnd);
        } catch (Throwable e) {
            Log.d("OffLine", new StringBuilder("meta charset not found: ").append(e.toString()).toString());
            return contentEncoding;
        }
    }

    /**
     * -1 until a request's siteId is stored.
     */
    public long getLastModified()  { return lastModified; }

    /**
     * Returns the decoded title, first re-read in the meta charset when it differs from
     * contentEncoding ignoring case.
     */
    public String getDecodedTitle()  {
        String result, toCs, fromCs;
        if (title == null) return null;
        result = title;
        toCs = getMetaCharset();
        fromCs = contentEncoding;
        if (fromCs != null && !fromCs.toLowerCase().equals(toCs.toLowerCase())) {
            Log.d("OffLine", new StringBuilder("change title charset: ").append(fromCs).append(" / ").append(toCs).toString());
            try {
                // Turns the title back into bytes in the transport charset and decodes them in the
                // declared one; an unsupported name keeps the title as it is.
                result = new String(title.getBytes(fromCs), toCs);
            } catch (UnsupportedEncodingException e) {
                Log.w("OffLine", e.toString());
            }
        }
        return result;
    }

    /**
     * Must be called before getCacheFile, since file is the directory that cache files are placed
     * in.
     */
    public void initFromRequest(DownloadRequest req)  {
        // req.siteId is stored as lastModified and also picks the page directory.
        lastModified = req.siteId;
        file = WebUtils.getPageDir(context, req.siteId);
    }

    /**
     * Prepares like initFromRequest, then loads the downloaded file and records its name, the
     * LinkInfo name and charset in LinkDatabase.
     */
    public void storeMetadata(DownloadRequest req) {
        lastModified = req.siteId;
        file = WebUtils.getPageDir(context, req.siteId);
        // A missing file counts as modified at time 0.
        long fileModified = (req.file != null && req.file.exists()) ? req.file.lastModified() : 0 ;
        LinkInfo inf = load(req, fileModified);
        // Nothing is saved unless a file exists, content was loaded and online access is allowed.
        if (req.file == null || isEmpty() || inf == null || !req.options.isAllowOnline()) return;
        String fileEnc = inf.charset; // charset meta-data
        // ISO-8859-1 is saved as null.
        if ("ISO-8859-1".equals(fileEnc)) fileEnc = null;
        LinkDatabase database = new LinkDatabase(context);
        // The database is opened and closed around this one save.
        database.open(); database.saveUrl(req.siteId, req.file.getName(), inf.name, fileEnc);
        database.close();
    }

    /**
     * Maps a URL to its file in the page directory; null for the page itself.
     */
    public File getCacheFile(URL url) {
        String fileName = getLocalName(url);
        if (fileName != null && fileName.equals("_h_.html")) { // link pointing to the page itself
            Log.w("OffLine", "ATTENTION: return home in transformFileIMage");
            return null;
        }
        try {
            // Reinterprets the name's Latin-1 bytes as UTF-8; an unsupported name leaves it as it
            // is.
            fileName = new String(fileName.getBytes("ISO-8859-1"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.w("OffLine", e.toString());
        }
        return new File(this.file.getAbsolutePath()+"/"+fileName);
    }

    /**
     * A URL equal to pageUrl, ignoring case, maps to the fixed home name "_h_.html"; anything else
     * goes through fileNameFor.
     */
    public String getLocalName(URL url)  {
        try {
            if (pageUrl != null && pageUrl.equalsIgnoreCase(url.toString())) return "_h_.html";
        } catch (Exception ix) { }
        return HtmlResourceParser.fileNameFor(url);
    }

    /**
     * Routes non-empty text: the first text inside title becomes the title, text inside a script
     * goes to processScript, and any other text is scanned as CSS.
     */
    @Override
    public void onText(HtmlTag tag) {
        if (tag.isEmpty() == false) {
            if (inTitle && title == null) {
                title = tag.getValue().trim();
                try {
                    // Entities in the title are decoded; a failure keeps the raw trimmed text.
                    title = TitleDecoder.decode(title);
                } catch (Throwable t) {Log.e("OffLine","err: "+t);}
            }
            else if (inScript) {
                // Errors are logged with the source URL so the rest of the page is still parsed.
                try { processScript(tag); }
                catch (Exception e) { Log.e("OffLine", new StringBuilder("Error in script ").append(sourceUrl).toString(), e); }
            } else {
                try {processStyle(tag);}
                catch (Exception e) {Log.e("OffLine", new StringBuilder("Error in import ").append(sourceUrl).toString(), e);}
            }
        }
    }

    /**
     * Closing title or script clears its flag, so later text is no longer captured as title or
     * script.
     */
    @Override
    public void onEndTag(HtmlTag tag) {
        String word = tag.readWord(true);
        if (word == null) return;
        if (word.equals("title")) inTitle = false;
        else if (word.equals("script")) inScript = false;
    }

    /**
     * Dispatches on the tag name to the queue method for each attribute that can hold a URL. The
     * background check runs on every tag first, ahead of the dispatch.
     */
    @Override
    public void onStartTag(HtmlTag tag) {
        String word = tag.readWord(true), lowerValue = null;
        if (word == null) {
            Log.w("OffLine", "tag null: "+tag);
            return;
        }
        String tagValue = tag.getValue();
        // A tag whose value contains "background" is checked for url(...) after it, else for a
        // background attribute.
        int backgroundAt = tagValue.indexOf("background");
        if (backgroundAt >= 0) {
            backgroundAt = tagValue.indexOf("url(", backgroundAt+10);
            int valueEnd = (backgroundAt > 0 ? tagValue.indexOf(')', backgroundAt + 4) : -1);
            if (backgroundAt > 0 && valueEnd > 0) {
                // Skips "url(" and steps back from ')', then trims blanks and quotes at both ends
                // as processStyle does.
                backgroundAt+=4; valueEnd--;
                while(StringUtils.isWhitespace(tagValue.charAt(backgroundAt)) || tagValue.charAt(backgroundAt) == '\'' || (tagValue.charAt(backgroundAt) == '"' && backgroundAt < valueEnd)) backgroundAt++;
                while(StringUtils.isWhitespace (tagValue.charAt(valueEnd)) || tagValue.charAt(valueEnd) == '\'' || (tagValue.charAt(valueEnd) == '"' && valueEnd > backgroundAt)) valueEnd--;
                String attr = tagValue.substring(backgroundAt, valueEnd+1).trim();
                Attribute a = new Attribute(tag.getStart() + backgroundAt, attr);
                queueMedia(a);
            } else {
                Attribute background = tag.findAttribute("background");
                if (background != null) queueMedia(background);
            }
        }
        // Anchors are only followed while the page limit is not reached.
        if ((word.equals("a") || word.equals("area")) && pageUrls.size() < settings.getMaxPages()) {
            // href is queued first, then a url attribute when it has text.
            queuePage(tag.findAttribute("href"), false);
            Attribute urlAttr = tag.findAttribute("url");
            if ((urlAttr == null ? null : urlAttr.text)  != null) queuePage(tag.findAttribute("url"), false);
            processDataAttributes(tag);
            // On the first site, a link with data-targetverses also gets a JSON URL built from its
            // href.
            if (isJwSite) {
                Attribute attTargetV = tag.findAttribute("data-targetverses");
                String targetV = (attTargetV == null ? null : attTargetV.text);
                Attribute attHref = tag.findAttribute("href");
                String href = (attHref == null ? null : attHref.text);
                if (targetV != null && href != null) {
                    try {
                        // The href is cut at its third-to-last slash: "/a/b/c/d" gives "/a", so
                        // "/a/json/html/" plus the verses value is queued. Too few slashes can
                        // make substring throw, which is ignored.
                        int posGen = href.lastIndexOf("/");
                        int ix = 0;
                        while (ix < 2 && posGen > 0) {
                            posGen--;
                            posGen = href.lastIndexOf("/", posGen);
                            ix++;
                        }
                        String href1 = href.substring(0, posGen) + "/json/html/" + targetV;
                        queueUrl(href1);
                    } catch (Exception eex) {}
                }
            }
            // For the second site, a "/referen" link that has a data-target also queues the href
            // with /reference_view_js added, keyed by that string.
            if (isButzbach) {
                try {
                    Attribute attHref1 = tag.findAttribute("href");
                    String hrefVal = (attHref1 == null ? null : attHref1.text);
                    if (hrefVal != null && hrefVal.contains("/referen")) {
                        Attribute attButz = tag.findAttribute("data-target");
                        String dTarget = (attButz == null ? null : attButz.text);
                        if (!StringUtils.isEmpty(dTarget)) {
                            String hrefModal = hrefVal + "/reference_view_js";
                            if (!pageUrls.containsKey(hrefModal)) {
                                Log.d("OffLine", "Butz fix: " + hrefModal);
                                pageUrls.put(hrefModal, new URL(hrefModal));
                            }
                        }
                    }
                } catch (Exception eb) {
                    Log.e("OffLine", "Error in Butz" + eb);
                }
            }
        } else if (word.equals("div") || word.equals("span")) {
            // An onclick using location.href is tried first; plain location is the fallback.
            Attribute onclick = tag.findQuotedAttribute("onclick", "location.href");
            if (onclick != null) queuePage(onclick, false);
            else {
                onclick = tag.findQuotedAttribute("onclick", "location");
                if (onclick != null) queuePage(onclick, false);
            }
            processDataAttributes(tag);
            if (pageUrl != null && pageUrl.contains("thenational")) { // keep the subscription content from being erased by scripts
                Attribute idAttr = tag.findAttribute("id");
                String idAttValue = (idAttr != null ? idAttr.text : null);
                if (idAttValue != null && idAttValue.equals("subscription-content")) {
                		Attribute idAttr2 = tag.findAttribute("id");
                		idAttr2.replacement = "";
                		addReplacement(idAttr2);
                }
            }
        } else if (word.equals("img") || word.equals("amp-img") || word.equals("amp-list")) {
            // Images, amp-img and amp-list use src as media.
            queueMedia(tag.findAttribute("src"));
            // On KITKAT and later, srcset is emptied in the output, so the browser falls back to
            // the rewritten src.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Attribute attSrcset = tag.findAttribute("srcset");
                if (attSrcset != null && attSrcset.text != null) {
                    attSrcset.replacement = "";
                    addReplacement(attSrcset);
                }
            }
            processDataAttributes(tag);
        } else if (word.equals("source")) {
            queueMedia(tag.findAttribute("src"));
        } else if (word.equals("video")) {
            // The poster frame is saved as media.
            queueMedia(tag.findAttribute("poster"));
            // For one site, a fixed set of player scripts and styles is collected; repeated URLs
            // collapse into one map entry.
            if (pageUrl != null && pageUrl.contains("champ-children")) {
                Log.d("OffLine", "Add custom per VIDEO");
                queueUrl("https://champ-children.morphdev.co.uk/wp-includes/js/wp-emoji-release.min.js?ver=4.9.9");
                queueUrl("https://f.vimeocdn.com/p/3.8.30/js/player.js");
                queueUrl("https://f.vimeocdn.com/p/3.8.30/js/player.js");
                queueUrl("https://f.vimeocdn.com/p/3.8.30/css/player.css");
                queueUrl("https://f.vimeocdn.com/js_opt/modules/utils/vuid.min.js");
                queueUrl("https://f.vimeocdn.com/p/3.8.30/css/player.css");
                queueUrl("https://f.vimeocdn.com/js_opt/modules/utils/vuid.min.js");
            	queueUrl("https://f.vimeocdn.com/p/external/sentry.min.js");
            }
        } else if (word.equals("style")) {
            // The style text that follows is passed to onText and scanned by processStyle.
            hasPendingText = true;
        } else if (word.equals("base")) {
            Attribute href = tag.findAttribute("href");
            if (href != null && href.text != null) {
                try {
                    // Later links resolve against the new base; a malformed href keeps the old
                    // one.
                    baseUrl = new URL(baseUrl, href.text);
                } catch (MalformedURLException e) { }
                // The base href is emptied in the output, so the saved page resolves links against
                // its own location.
                href.replacement = "";
                addReplacement(href);
            }
        } else if (word.equals("script") && settings.isJavascriptEnabled()) {
            // A script with src is queued as a file; one without src has its inline text scanned
            // by processScript.
            Attribute attScript = tag.findAttribute("src");
            if (attScript != null && attScript.text!= null) {
                queueScript(attScript);
  				if (isJwSite &&  (attScript.text == null ? false : attScript.text.endsWith("/cms.js"))) {
      				int ixAss = attScript.text.indexOf("/assets/");
      				// For "/x/assets/js/cms.js", ixAss is 2 and dir is "/assets/js/templates/",
      				// under which the fixed template pages are queued.
      				String dir = attScript.text.substring(ixAss, attScript.text.length() - 6) + "templates/";

      				queueUrl(dir + "DownloadModal.html");
      				queueUrl(dir + "BibleModal.html");
      				queueUrl(dir + "VideoModal.html");
      				queueUrl(dir + "VideoBibleModal.html");
      				queueUrl(dir + "ImageModal.html");
      				queueUrl(dir + "ScriptureDialog.html");
  				}
            }
            else {
                hasPendingText = true;
                inScript = true;
            }
        } else if (word.equals("link")) {
            // A missing rel counts as empty, which sends the href to queueMedia at the end.
            Attribute att = tag.findAttribute("rel");
            String rel = (att == null ? null : att.text);
            if (rel == null) rel = "";
            // Icon and image rels are media; navigation-like rels are pages with fromJs set;
            // stylesheets are scripts; alternate links are ignored.
            if (rel.contains("icon") || rel.contains("image")) queueMedia(tag.findAttribute("href"));
            else if (rel.equalsIgnoreCase("next") || rel.startsWith("prev") || rel.startsWith("next")
                  || rel.startsWith("pingback") || rel.startsWith("canonical")
                  || rel.startsWith("shortlink") || rel.startsWith("prefetch")
                    ) queuePage(tag.findAttribute("href"), true);
            else if (rel.contains("stylesheet")) queueScript(tag.findAttribute("href"));
            else if (!rel.equalsIgnoreCase("alternate")) queueMedia(tag.findAttribute("href"));
        } else if (word.equals("frame")) {
            queuePage(tag.findAttribute("src"), true); // fromJs = true
        } else if (word.equals("iframe")) {
            queuePage(tag.findAttribute("src"), true); // fromJs = true
        } else if (word.equals("head")) {
            // Remembered so applyReplacements can insert a charset meta here.
            headElement = tag.getTagRange();
        } else if (word.equals("title" )) {
            // The next text is captured as the title.
            hasPendingText = true;
            inTitle = true;
        } else if (word.equals("meta" )) {
            Attribute httpEquiv = tag.findAttribute("http-equiv");
            if (httpEquiv != null && httpEquiv.text != null) {
                if (httpEquiv.text.equalsIgnoreCase("content-type")) {
                    Attribute content = tag.findAttribute("content");
                    // Stores the whole content value; getMetaCharset extracts the charset later.
                    metaCharset = (content != null ? content.text : null);
                    return;
                } else if (httpEquiv.text.equalsIgnoreCase("refresh")) {
                    Attribute content = tag.findAttribute("content");
                    if (content != null && content.text != null) {
                        // For content "5; url=next.html", the text after the first '=' is queued
                        // as a page, with its offset inside the content value.
                        String s = content.text.toLowerCase();
                        int pos = content.text.indexOf("=");
                        if (s.indexOf("url") >= 0 && pos >= 0) {
                            String path = content.text.substring(pos + 1);
                            queuePage(new Attribute(content.offset + pos + 1, path), true); // true = fromJs
                        }
                    }
                    return;
                }
                // any other http-equiv meta is ignored
                return;
            }
            Attribute charset = tag.findAttribute("charset");
            Attribute property = tag.findAttribute("property");
            Attribute name = tag.findAttribute("name");
            // Stored as "charset=…" so getMetaCharset parses it like a content-type value.
            if (charset != null && charset.text != null) metaCharset = "charset=" + (charset == null ? null : charset.text);
            else if (property != null && (property.text == null ? false : property.text.contains("image"))) {
                // Meta properties containing "image" or "url" are queued as media; audio and video
                // ones only when Flash is enabled.
                Attribute content = tag.findAttribute("content");
                queueMedia(content);
            } else if (property != null && (property.text == null ? false : property.text.contains("url"))) {
            	Attribute content = tag.findAttribute("content");
            	queueMedia(content);
            } else if (settings.isFlashEnabled() && property != null
            		&& (property.text == null ? false : property.text.contains("audio"))) {
            	Attribute content = tag.findAttribute("content");
            	queueMedia(content);
            } else if (settings.isFlashEnabled() && property != null
            		&& (property.text == null ? false : property.text.contains("video"))) {
            	Attribute content = tag.findAttribute("content");
            	queueMedia(content);
            } else if (name != null && (name.text == null ? false : name.text.contains("logo"))) {
            	// A meta named with "logo" is queued only when its content is an absolute http
            	// URL.
            	Attribute content = tag.findAttribute("content");
            	if (content != null && (content.text == null ? false : content.text.startsWith("http"))) queueMedia(content);
            }
        } else if (settings.isFlashEnabled()) { // Solo per Flash!
            // param takes its value when the tag mentions "movie", and object takes data when it
            // mentions "data".
            Attribute file = null;  lowerValue = tag.getLowerValue();
            if (word.equals("param") && lowerValue.contains("movie")) file = tag.findAttribute("value");
            else if (word.equals("embed") && lowerValue.contains("src")) {
                Attribute tmpFile = tag.findAttribute("src");
                try {
                	Attribute flashVars = tag.findAttribute("flashvars");
	            	// 14 is the length of "configFilename".
	            	int pos = (flashVars == null ? -1 : flashVars.text.indexOf("configFilename"));
	            	if (pos >= 0) {
	            		int posEq = flashVars.text.indexOf('=', pos + 14);
	                    if (posEq >= 0) {
	                    	int posAnd = flashVars.text.indexOf('&', posEq + 1);
	                    	if (posAnd > posEq + 1) {
	                    		// With flashvars "a=1&configFilename=cfg.xml&b=2", the value is
	                    		// "cfg.xml"; with no '&' after it, the rest of the text is taken.
	                    		file = new Attribute(flashVars.offset + posEq + 1, flashVars.text.substring(posEq + 1, posAnd));
	                    	} else file = new Attribute(flashVars.offset + posEq + 1, flashVars.text.substring(posEq + 1));
	                    }
	            	}
                } catch (Exception ex) { }
                if (file != null) {
                	Log.d("OffLine", new StringBuilder("Flash configFileName =  ").append(file.text).toString());
                	queueMedia(file);
                }
                // After the config file, the embed's src becomes the file queued below.
                file = tmpFile;
            }
            else if (word.equals("object") && lowerValue.contains("data")) {
            	Log.d("OffLine","Flash object data!!!");
            	file = tag.findAttribute("data");
            }
            // Blank or missing values are not queued.
            boolean empty = (file == null || (file.text == null ? true : file.text.trim().length() == 0));
            if (!empty) {
            	Log.d("OffLine", new StringBuilder("Flash: ").append(file.text).toString());
            	queueMedia(file);
            }  // ignore tag
        }
    }

    /**
     * Creates a download request for the URL's cache file, with this page as referrer and its base
     * URL, and hands it to the download manager. A link to the page itself gets a null file.
     */
    public void enqueueDownload(URL url, SiteOptions settings, int siteId) {
		if (url != null) {
    		File file = getCacheFile(url);
            DownloadRequest request = new DownloadRequest(url, file, settings, siteId, null, 0, cookies, pageUrl, this.getBaseUrl());
            OffLine.getDownloadManager().addLink(request);
	    }
	}

    /**
     * Writes all pending replacements into content in offset order and clears the list, so a
     * second call changes nothing unless more replacements were added.
     */
    public void applyReplacements() {
        // Only when the page declares no charset, the head start tag is replaced by one followed
        // by a meta naming contentEncoding.
        if (metaCharset == null && contentEncoding != null && headElement != null) {
            headElement.replacement = new StringBuilder("<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=").append(contentEncoding).append("\" />").toString();
            addReplacement(headElement);
        }
        if (pendingReplacements.size() > 0) {
            StringBuilder sb = new StringBuilder(content.length());
            int at = 0;
            for(Object o:pendingReplacements) {
                Attribute a = (Attribute)o; int offset = a.offset;
                // An entry starting inside text already replaced is skipped, so overlapping
                // rewrites never interleave.
                if (offset < at || a.replacement == null) continue;
                sb.append(content, at, offset);
                sb.append(a.replacement);
                // Each entry replaces exactly its own text length from its offset.
                at = offset + a.text.length();
            }
            if (at < content.length()) sb.append(content, at, content.length());
            pendingReplacements.clear();
            // content now holds the rewritten page.
            content = sb;
        }
	}

    /**
     * Maps are returned as is, so callers see later additions.
     */
    public TreeMap getScriptUrls()  { return scriptUrls; }
    /**
     * sourceUrl wins; pageUrl is the fallback.
     */
    public String getBaseUrl() {
    	if (sourceUrl != null) return sourceUrl.toString();
    	else return pageUrl;
    }

	public TreeMap getOtherUrls()  { return otherUrls; }
	public TreeMap getPageUrls()   { return pageUrls; }
}
