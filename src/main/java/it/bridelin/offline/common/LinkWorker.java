/*
 * Worker thread that handles one download request at a time, starting with the one it was built
 * with and then taking each next one from DownloadQueue.pollLink until none is left or it is
 * stopped. A request with a site downloader is parsed as an HTML page and saved, and its styles,
 * links and images are handed back to that downloader; a request without one is fetched as a plain
 * file. Each request that completes counts one file done for its site, and errors are logged per
 * request so the loop goes on.
 */
package it.bridelin.offline.common;

import android.util.Log;

import it.bridelin.offline.common.html.HtmlResourceParser;
import it.bridelin.offline.common.util.CacheFiles;
import it.bridelin.offline.common.util.LocalizedException;
import it.bridelin.offline.common.util.WebUtils;
import it.bridelin.offlinepro.R;

public class LinkWorker extends Thread
{
    private DownloadQueue queue;
    /**
     * Public so DownloadQueue can tell the thread to stop; it is checked before each request and
     * before a parsed page's resources are queued.
     */
    public boolean stopped;
    private DownloadRequest link;

    public   LinkWorker(DownloadRequest link, DownloadQueue queue)
    {
        this.queue = queue;
        this.stopped = false;
        this.link = link;
    }

    private void processLink(DownloadRequest lnkDesc)
    {
        HtmlResourceParser parser = new HtmlResourceParser(
                lnkDesc.downloader.getContext(),
                lnkDesc.options,
                lnkDesc.pageUrl);
        parser.setCookies(lnkDesc.cookies);
        parser.storeMetadata(lnkDesc);
        if (!parser.isFinished() && !parser.isEmpty())
        {
            parser.applyReplacements();
            CacheFiles.writeEncodedText(lnkDesc.file,parser);
        }
        if ((!parser.isEmpty() && !this.stopped))
        {
            lnkDesc.downloader.queueStyles(parser);
            // e.g. with depth 2, a level-1 page queues its links and a level-2 page does not.
            int depth = lnkDesc.options.getDepth();
            int level = lnkDesc.level;
            // Links are only followed while the level is below the configured depth.
            if (depth > level)
            {
                lnkDesc.downloader.queueLinks(parser,level);
            }
            int imageCount = lnkDesc.options.getMaxImages();
            if ((imageCount > 0))
            {
                lnkDesc.downloader.queueImages(parser);
            }
        }
    }

    public int getSiteId()
    {
        if (this.link == null) return -1;
        return this.link.siteId;
    }

    public void run()
    {
        try{
        while((this.link) != null && (!this.stopped))
        {
            try {
                if ((this.link.downloader) != null) {
                    processLink(this.link);
                    link.downloader.countFileDone();
                } else {
                    WebUtils.downloadFile(link,queue.getContext());
                    // A plain file download is counted as done for the owning site.
                    queue.countFileDone(link.siteId);
                }
            }
            catch (LocalizedException t)
            {
                if ((link.downloader) != null)
                    Log.e("OffLine", t.describe(link.downloader.getContext()));
                else
                    Log.e("OffLine", t.getMessage());
            }
            catch (OutOfMemoryError e) {throw e;}
            catch (Throwable t) {Log.e("OffLine", t.toString(), t);}
            try
            {
                Thread.sleep(50);
            } catch (Throwable t) {}

            // Null, from an empty or stopped queue, ends the loop and with it the thread.
            this.link = queue.pollLink();
        }
        } catch (OutOfMemoryError e) {
            System.gc();
            this.stopped = true;
            if ((this.link) != null && (this.link.downloader) != null)
            {
                (this.link.downloader).sendErrorResource(R.string.error_out_of_memory);
            }
            Log.e("OffLine", "Error in run ", e);
        } catch (Throwable e) {
            Log.e("OffLine", "Error in run ", e);
        }
    }


}
