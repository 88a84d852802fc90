/*
 * Crawls one saved site at a time on a background thread, then asks the download manager for the
 * next site until none is returned or the thread is stopped. For each site, downloadSite processes
 * the root page or rebuilds the parser from the saved request, hands style and image resources
 * straight to the download manager, and gathers page links into pending. Each depth level then
 * dispatches pending in one batch, and waitForLevel polls the manager until that batch finishes.
 * The visited set, shared by the queue methods under this object's lock, keeps each host-plus-path
 * from being requested twice. Progress and errors go to the handler as messages keyed by the
 * download id.
 */
package it.bridelin.offline.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.CookieManager;

import it.bridelin.offline.common.html.HtmlResourceParser;
import it.bridelin.offline.common.list.OffLine;
import it.bridelin.offline.common.util.CacheFiles;
import it.bridelin.offline.common.util.LocalizedException;
import it.bridelin.offline.common.util.WebUtils;
import it.bridelin.offlinepro.R;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class SiteDownloader extends Thread {
	private LinkRecord siteLink;
	private int downloadId;
	private String url;
	private SiteOptions site;
	private int progress;
	/**
	 * These flags are set from other threads by stopDownload and cancelDownload, so volatile makes
	 * the change visible to this thread's checks.
	 */
	private volatile boolean stopped;
	private volatile boolean cancelled;
	/**
	 * Holds host plus file (path and query) keys already requested for the current site; loadState
	 * replaces it with a new set for each site.
	 */
	private TreeSet visited;
	/**
	 * Holds page requests gathered for the next depth pass; downloadSite snapshots and clears it
	 * at the start of each pass.
	 */
	private Vector pending;
	private int imageCount;
	private String pageTitle;
	private String redirectedUrl;
	private boolean deferred;
	private int filesDone;
	private Handler handler;
	private Context context = null;
	/**
	 * Depth currently being dispatched: 0 while the root page is processed, then 1 up to the site
	 * depth; queueStyles and queueImages tag requests with it.
	 */
	private int level = 0;

	public SiteDownloader(Context context, Handler handler, LinkRecord siteLink) {
		this.siteLink = siteLink;
		this.context = context;
		this.handler = handler;
		// Per-site fields come from siteLink here, and run resets them the same way before each
		// later site.
		loadState();
	}

	/**
	 * Aggiunge url all'elenco delle url da scaricare. Si fa che la url sia
	 * corretta e non sia gi√† stata inserita
	 */
	private synchronized boolean queueUrl(URL siteurl) {
		// Returns true only for a new URL that passes the site filter; null, a stopped crawl, a
		// filtered URL or a repeated key all give false.
		if (siteurl == null || stopped)
			return false;

		if (!site.matchesFilterUrl(siteurl))
			return false;

		String key = siteurl.getHost() + siteurl.getFile();
		if (!visited.add(key))
			return false;
		return true;
	}

	/**
	 * Does the same duplicate check as queueUrl but without the site filter, so resources and
	 * deferred URLs are not subject to it.
	 */
	private synchronized boolean markVisited(URL siteurl) {
		if (siteurl == null || stopped)
			return false;
		String key = siteurl.getHost() + siteurl.getFile();
		if (!visited.add(key))
			return false;
		return true;
	}

	private void waitForLevel(int level, SiteOptions site)
			throws InterruptedException {
		int maxLevel = site.getDepth();
		if (maxLevel <= 1)
			maxLevel = 1;
		// The level's range runs from the previous level's mark to one below this level's. With
		// depth 3, level 1 spans 10 to 54 and level 2 spans 55 to 77. At level 0, as for a single
		// media file, the bounds are 10 and 9, so the clamps below hold the report at 10.
		double prevProgress = calcProgress(10, level - 1, maxLevel);
		double maxProgress = calcProgress(10, level, maxLevel) - 1;

		sendProgress((int) prevProgress);

		int activeDownloads = OffLine.getDownloadManager().countActive(downloadId);
		int maxActiveDownloads = Math.max(1, activeDownloads);
		// lower bound of the reported progress, raised slowly while new downloads keep arriving
		double minProgress = prevProgress;
		int lastNotFullCount = 0;
		Log.d("OffLine", ">>livello: " + level + "/" + maxLevel
				+ " attivi:" + activeDownloads + ", pageToDownl:"
				+ pending.size() + ", prog=" + prevProgress + ", maxProg="
				+ maxProgress);
		// Polls every five seconds until no download is active for this id. Progress is the
		// finished share of the largest active count seen; for example, span 10..54, peak 4 and 1
		// still active gives 10 + 3*44/4 = 43.
		while (activeDownloads > 0) {
			double diff = maxProgress - prevProgress;
			int complete = maxActiveDownloads - activeDownloads;
			double newVal = prevProgress + complete * diff / maxActiveDownloads;
			newVal = Math.min(maxProgress, newVal);
			newVal = Math.max(minProgress, newVal);
			sendProgress((int) newVal);
			Thread.sleep(5000);
			// Because of the post-increment, the connectivity check runs on every seventh poll,
			// and only for sites flagged offline.
			if (lastNotFullCount++ >= 6) {
				if (this.siteLink.offline)
					WebUtils.checkConnectivity(context, !this.siteLink.offline);
				lastNotFullCount = 0;
			}
			activeDownloads = OffLine.getDownloadManager().countActive(downloadId);
			// When more downloads arrive than the peak, the finished share falls, so the floor,
			// which the report never goes below, rises by 0.25 per poll until it reaches a third
			// of the span.
			if (activeDownloads > maxActiveDownloads)
				if (minProgress < prevProgress + diff / 3)
					minProgress += 0.25;

			maxActiveDownloads = Math.max(maxActiveDownloads, activeDownloads);
		}

	}

	/**
	 * Date le percentuali calcola la percentuale dell'avanzamento di un singolo
	 * event
	 * 
	 * @param prev
	 *            la percentuale avanzata dagli eventi precedenti
	 * @param currRnd
	 *            l'evento corrente
	 * @param leftEvents
	 *            il numero di eventi ancora da processare (compreso quello
	 *            corrente)
	 */
	private static int calcProgress(int prev, int currRnd, int leftEvents) {
		// Each round adds half of what remains above prev. With prev 10 and 3 events, round 0
		// gives 10, round 1 gives 55, round 2 gives 77.5 rounded to 78, and round 3 or more gives
		// 100.
		float eventProgress = 100 - prev;
		if (currRnd >= leftEvents)
			return 100;
		float pcnt = prev;
		for (int n = 0; n < currRnd; n++) {
			eventProgress = eventProgress / 2;
			pcnt += eventProgress;
		}

		return Math.round(pcnt);
	}

	private void downloadSite() {
		try {
			String strUrl = url;
			Log.d("OffLine", "dwn :" + strUrl);

			if (!strUrl.toLowerCase().startsWith("http")
					&& !strUrl.toLowerCase().startsWith("file:"))
				strUrl = "http://" + strUrl;

			String userInfo = null;
			try {
				WebUtils.checkConnectivity(context, !this.siteLink.offline);
				if (!OffLine.proVersion) {
					userInfo = extractUserInfo(strUrl);
					if (userInfo != null)
						strUrl = strUrl.replace(userInfo + "@", "");
				}
				Log.d("OffLine", ">>>>> main link:" + strUrl);
				if (this.site.isCacheCookies()) CacheFiles.clearCacheFor(context, downloadId);

				level = 0;

				sendProgress(5);

				// The root URL is marked visited first, so links back to it from its pages are not
				// queued again.
				queueUrl(new URL(strUrl));
				String cookies = null;
				try {
					// A failure to read cookies only logs and leaves cookies null; the download
					// goes on without them.
					cookies = CookieManager.getInstance().getCookie(url);
				} catch (Exception err) {
					Log.e("OffLine", "error on cookies;" + err.toString());
				}
				File rootFile = WebUtils.getCacheFile(context, downloadId,
						strUrl);

				// A media URL is saved directly to rootFile with no parsing, so no links or
				// resources are followed.
				if (WebUtils.isMediaFile(strUrl)) {
					DownloadRequest media = new DownloadRequest(new URL(strUrl),
							rootFile, site, downloadId, this, level, cookies,
							strUrl, null);
					media.userInfo = userInfo;
					WebUtils.downloadFile(media, context);

					waitForLevel(level, this.site);
					sendProgress(100);
					return;
				}
				filesDone++;

				long startTime = System.currentTimeMillis();

				HtmlResourceParser parser = new HtmlResourceParser(context,
						site, strUrl);
				DownloadRequest req = new DownloadRequest(new URL(strUrl), null,
						site, downloadId, this, level, cookies, strUrl, null);
				req.userInfo = userInfo; // sent as Basic authorization
				// siteLink.cached decides whether the root page is processed by the parser and
				// written to rootFile, or the parser is rebuilt from the saved request with depth
				// cut to 1.
				if (!siteLink.cached) { // La pagina in parte root non √® ancora scaricata
					parser.setCookies(req.cookies);
					parser.storeMetadata(req);
					startTime = System.currentTimeMillis();

					if (site.getMaxPages() > 0) site.getDepth();

					parser.applyReplacements();

					CacheFiles.writeEncodedText(rootFile, parser);

					// Title and final base URL ride on the next progress message, and sendProgress
					// then clears them.
					pageTitle = parser.getDecodedTitle();
					redirectedUrl = parser.getBaseUrlString();
				} else { // La parte root della pagina e' gia' in cache
					// Inizializzo il parser con le info salvate in DownloadReq
					parser.initFromRequest(req);
					site.setDepth(1);
				}

				loadDeferred(parser); // Mi inserisce gli urls letti nel file deferred.txt

				// Styles and images go to the download manager at level 0, while page links are
				// collected in pending for the level loop.
				queueStyles(parser);
				queueImages(parser);

				sendProgress(10);

				if (this.site.getDepth() > 0) queueLinks(parser, this.level);
				// Deferred URLs sit in pending, so depth 0 is raised to 1 to run the one pass that
				// dispatches them.
				if (deferred && site.getDepth() == 0) site.setDepth(1);
				int counter = 0;
				level = 1;
				// Each pass dispatches one depth level; the loop ends past the site depth or once
				// the asset count reaches getMaxAssets.
				while (level <= site.getDepth()
						&& counter < site.getMaxAssets()) {
					Log.d("OffLine", "livello: " + level);

					// pending is snapshotted and cleared, so requests added while this level
					// downloads are left for the next pass.
					Vector temp = new Vector(pending);
					pending.clear();

					Iterator it = temp.iterator();
					while (it.hasNext()) {
						DownloadRequest curReq = (DownloadRequest) it.next();
						if (curReq.url == null)
							continue;

						OffLine.getDownloadManager().addLink(curReq);
						// Only URLs without .css count toward the asset limit.
						if (curReq.url.toString().indexOf(".css") < 0)
							counter++;

						// Entries left in temp after the limit were already removed from pending
						// and are not dispatched.
						if (counter >= site.getMaxAssets()) {
							Log.d("OffLine", "level " + level
									+ ": raggiunto limite sito :" + counter);
							break;
						}
					}
					waitForLevel(level, this.site);
					// After the first pass has dispatched the deferred URLs, deferred.txt is
					// removed so loadDeferred finds nothing on a later run.
					if (level == 1) {
						File pagePath = WebUtils.getPageDir(context,downloadId);
						File f = new File(pagePath, "deferred.txt");
						if (f.exists()) f.delete();
					}
					level++;
				}
				sendProgress(100);
				Log.d("OffLine", "time totale "
						+

						url
						+ ": "
						+ (System.currentTimeMillis() - startTime) / 1000);

			} catch (IOException err) {
				// Each failure branch reports an error through the handler and calls stopDownload
				// before returning to run.
				Log.e("OffLine", err.toString(), err);
				sendError(context.getString(R.string.error_write));
				stopDownload();
				return;
			} catch (LocalizedException err) {
				sendError(err.describe(context));
				stopDownload();
				return;
			} catch (InterruptedException ie) {
				sendError("Interrupted download: " + strUrl);
				stopDownload();
				return;
			} catch (Throwable err) {
				Log.e("OffLine", "DownloadThread: ", err);
				sendError(context.getString(R.string.error_generic) + " "
						+ err.getLocalizedMessage());
				stopDownload();
				return;
			}
		} catch (Throwable err) {
			// The outer catch only logs, so nothing thrown while reporting the error reaches run.
			Log.e("OffLine", err.toString());
		}
	}


	private void loadState() {
		this.downloadId = (int) siteLink.id;
		this.url = siteLink.url;

		this.site = siteLink.options;

		this.progress = 0;
		this.stopped = false;
		this.cancelled = false;
		this.visited = new TreeSet();
		this.pending = new Vector();
		this.imageCount = 0;
		this.pageTitle = null;
		this.redirectedUrl = null;
		this.deferred = false;
		this.filesDone = 0;
	}

	private String extractUserInfo(String urlString) {
		if (urlString == null) return null;
		int atPos = urlString.lastIndexOf('@');
		int slashPos = urlString.indexOf("//");
		if (slashPos < 0)
			slashPos = 0;
		else
			slashPos += 2;

		// only an '@' before the path belongs to the user info
		int pathPos = urlString.indexOf('/', slashPos);
		if (pathPos >= 0 && atPos > pathPos) {
			atPos = urlString.lastIndexOf('@', pathPos);
			if (atPos < slashPos)
				return null;
		}

		if (atPos > 0)
			return urlString.substring(slashPos, atPos);
		return null;
	}

	private void sendProgress(int progress) throws InterruptedException {
		// The InterruptedException unwinds downloadSite to its interrupt branch, which is how a
		// stop or cancel ends the current site.
		if (stopped)
			throw new InterruptedException();
		// Ho cancellato, esco
		if (cancelled)
			throw new InterruptedException();

		this.progress = progress;

		if (handler == null)
			return;
		Message m = new Message();
		m.arg1 = downloadId;
		m.arg2 = this.progress;
		// Title and redirect are attached only once, to the first message after they are set.
		if ((pageTitle != null) || (redirectedUrl != null)) {
			Bundle b = new Bundle();
			if (pageTitle != null)
				b.putString("link_title", pageTitle);

			if (redirectedUrl != null)
				b.putString("link_redirected", redirectedUrl);
			m.setData(b);
			pageTitle = null;
			redirectedUrl = null;
		}
		handler.sendMessage(m);
	}

	private void sendError(String errorText) {
		// An arg2 of -1 marks an error message; run also sends one with a null text when the
		// thread finishes.
		progress = -1;
		Message m = new Message();
		m.arg1 = downloadId;
		m.arg2 = -1;
		Bundle b = new Bundle();
		b.putString("error", errorText);
		m.setData(b);
		handler.sendMessage(m);
	}

	/**
	 * Processa il file deferred che contiene le risorse "aggaggiunte" dopo il
	 * download principale
	 * 
	 * @param parser
	 */
	public void loadDeferred(HtmlResourceParser parser) {
		if (stopped)return;
		File fDef = new File(WebUtils.getPageDir(context, downloadId), "deferred.txt");
		if (!fDef.exists()) return;
		// Each line of deferred.txt is read as one URL. Lines that fail to parse are logged and
		// skipped, but any line at all sets the deferred flag.
		ArrayList deferred = CacheFiles.readLines(fDef);
		Log.d("OffLine", "Deferred, size: " + deferred.size());
		Iterator iter = deferred.iterator();
		while (iter.hasNext()) {
			String sUrl = (String) iter.next();
			this.deferred = true;
			try {
				URL url = new URL(sUrl);
				// Accepted URLs skip the site filter and enter pending at level 0, so the first
				// pass dispatches them.
				if (markVisited(url)) {
					File f = parser.getCacheFile(url);
					if (f != null) {
						pending.add(new DownloadRequest(url, f, site, downloadId, this, 0, parser.getCookies(), parser.pageUrl, parser.getBaseUrl()));
					}
				}
			} catch (Throwable err) {
				Log.e("OffLine", err.toString());
			}

		}
	}

	public void queueLinks(HtmlResourceParser parser, int level) {
		if (parser.isEmpty())
			return;
		if (stopped)
			return;
		// Requests from a parser whose getLastModified() differs from downloadId are dropped;
		// queueStyles and queueImages apply the same check without logging.
		if (parser.getLastModified() != downloadId) {
			Log.d("OffLine", "Scarto download thread stoppato: " + parser.getLastModified());
			return;
		}
		Set entries = parser.getPageUrls().keySet();
		for (Iterator it = entries.iterator(); it.hasNext(); ) {
			String key = (String) it.next();
			URL url = (URL) parser.getPageUrls().get(key);
			// Each accepted link enters pending one level deeper than the given level; a null
			// cache file drops it.
			if (queueUrl(url)) {
				File f = parser.getCacheFile(url);
				if (f != null) {
					pending.add(new DownloadRequest(url, f, site, downloadId, this, level + 1, parser.getCookies(), parser.pageUrl, parser.getBaseUrl()));
				}
			}
		}
	}

	public void queueStyles(HtmlResourceParser parser) {
		if (parser.isEmpty())
			return;
		if (stopped)
			return;
		if (parser.getLastModified() != downloadId)
			return;
		Set entries = parser.getScriptUrls().keySet();
		DownloadRequest dr;

		for (Iterator it = entries.iterator(); it.hasNext(); ) {
			String key = (String) it.next();
			URL url = (URL) parser.getScriptUrls().get(key);
			// Styles skip the site filter and are sent to the manager at once, without waiting for
			// a level pass.
			if (markVisited(url)) {
				File f = parser.getCacheFile(url);
				dr = new DownloadRequest(url, f, site, downloadId, this, level, parser.getCookies(), parser.pageUrl, parser.getBaseUrl());
				OffLine.getDownloadManager().addLink(dr);

			}
		}
	}

	public void queueImages(HtmlResourceParser parser) {
		if (parser.isEmpty())
			return;
		if (stopped)
			return;
		if (parser.getLastModified() != downloadId)
			return;
		if (this.site.isImages()) {
			Set entries = parser.getOtherUrls().keySet();
			int maxImages = this.site.getMaxImages();
			for (Iterator it = entries.iterator(); it.hasNext(); ) {
				String key = (String) it.next();
				URL url = (URL) parser.getOtherUrls().get(key);
				if (markVisited(url)) {
					// The cap applies only past level 0, and images at level 0 are not counted.
					// With getMaxImages() 50, the method returns at the 152nd visited image.
					if ((this.level > 0) && (this.imageCount++ > maxImages + 100)) {
						Log.d("OffLine", "REACHED THE MAX NUMBER of IMAGES!");
						return;
					}
					// Images are handed to the parser's enqueueDownload rather than to pending.
					parser.enqueueDownload(url, site, downloadId);
				}
			}
		}

	}

	public Context getContext() {
		return context;
	}

	public int getProgress() {
		return this.progress;
	}

	public LinkRecord getSiteLink() {
		return siteLink;
	}

	public int getFilesDone() {
		return filesDone;
	}

	public void countFileDone() {
		filesDone++;
	}

	public void sendErrorResource(int resource) {
		sendError(context.getString(resource));
	}

	@Override
	public void run() {
		// Handles one site per iteration, then takes the next from the download manager; the loop
		// ends when none is returned or stopped is still set.
		while (siteLink != null && !stopped) {
			try {
				downloadSite();
				// Clearing cancelled here limits a cancel to the site that was running.
				cancelled = false;
				siteLink = OffLine.getDownloadManager().pollSite();
				Log.d("OffLine", "StopProc: " + stopped + " - next sitelink: " + siteLink);
			} catch (Throwable err) {
				// An escape from downloadSite or pollSite ends the thread without loading another
				// site.
				Log.e("OffLine", err.toString());
				stopped = true;
				siteLink = null;
			}

			// loadState resets every per-site field, including stopped and cancelled, before the
			// loop condition is checked again.
			if (siteLink != null)loadState();
		}
		// On exit the thread removes itself from the manager and sends a final message with arg2
		// -1 and a null error text.
		OffLine.getDownloadManager().removeSite(this);
		sendError(null);
	}

	public void stopDownload() {
		this.stopped = true;
	}

	public void cancelDownload() {
		this.cancelled = true;
	}
}
