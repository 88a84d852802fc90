/*
 * Schedules offline downloads on two kinds of threads: SiteDownloader threads, at most three, and
 * LinkWorker threads, capped by a thread-count preference that defaults to six. Work beyond a cap
 * waits in pendingSites or pendingLinks, and a running thread takes the next item through pollSite
 * or pollLink rather than a new thread being started. The volatile stopped flag, set by stopAll
 * and cleared by resume, makes the add methods drop requests and the poll methods return null.
 * addLink reads its preference through the context that addSite stores, so a site has to be added
 * before any link.
 */
package it.bridelin.offline.common;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import app.debug.log.util.DebugLog;
import it.bridelin.offline.common.util.CacheFiles;
import it.bridelin.offlinepro.R;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Vector;

public class DownloadQueue
{
    /**
     * LinkWorker threads started by addLink; dead ones are pruned at the next addLink, and
     * cancelDownload and stopAll remove entries too.
     */
    private Vector linkThreads = new Vector();
    /**
     * SiteDownloader threads; finished ones stay listed until removeFinishedSites or removeSite
     * drops them.
     */
    private Vector siteThreads = new Vector();
    /**
     * Stored by every addSite call and read by addLink and by LinkWorker for plain downloads; null
     * until a site is added.
     */
    private Context context = null;
    private Handler handler = null;
    /**
     * Requests waiting for a free link worker, handed out oldest first by pollLink.
     */
    private Vector pendingLinks = new Vector();
    /**
     * Sites waiting for one of the three site slots, handed out in order by pollSite.
     */
    private ArrayList pendingSites = new ArrayList();
    /**
     * Volatile so methods that read it without the lock, such as pendingCount and hasActiveSites,
     * see the write made by stopAll.
     */
    private volatile boolean stopped = false;

    /**
     * Searches only the waiting sites, not the running ones; the loop ends on the first id match,
     * and null means the id is not waiting.
     */
    private LinkRecord findSiteLink(long id)
    {
        Iterator iterator = this.pendingSites.iterator();
        LinkRecord lr = null;
        boolean found = false;
        while ((!found) && (iterator.hasNext()))
        {
            lr = (LinkRecord)iterator.next();
            found = ((lr.id) == id);
        }
        if (found)
            return lr;
        return null;
    }

    public synchronized void addLink(DownloadRequest req)
    {
        // A request without a target file is dropped, as is any request once the queue is stopped.
        if ((this.stopped) || (req.file == null))
        {
            return;
        }

        // A plain file download, one with no site downloader, is skipped when link checking is off
        // and the file already exists with content, so files already on disk are not fetched
        // again.
        if ((req.downloader == null) &&
                (!req.options.isCheckLinks()) &&
                (req.file.exists()) &&
                (req.file.length() > 0L))
        {
            return;
        }

        // Re-enters the lock this method already holds; pruning dead workers here limits the cap
        // check below to live threads.
        synchronized(this)
        {
            Iterator iterator = this.linkThreads.iterator();

            while (iterator.hasNext())
            {
                LinkWorker worker = (LinkWorker)iterator.next();
                if (!worker.isAlive())
                    iterator.remove();
            }
            this.linkThreads.size();
        }
        Thread thread = null;

        try
        {
            Thread.sleep(15);
        }
        catch(Exception e)
        {
        }

        // Worker cap from preferences, 6 when unset: with 6 live workers the request waits in
        // pendingLinks instead of starting a seventh thread.
        int threadCount = CacheFiles.getIntPref(this.context,this.context.getString(R.string.pref_thread_key), 0x6);
        if (this.linkThreads.size() < threadCount)
        {
            if (!this.stopped)
            {
                // The new worker does not end after this request; it keeps pulling from
                // pendingLinks through pollLink.
                thread = new LinkWorker(req, this);
                this.linkThreads.add(thread);
                thread.start();
            }
        }
        else
        {

            try
            {
                if (!this.stopped)
                {
                    this.pendingLinks.add(req);
                }
            }
            catch (Exception e)
            {
                Log.e("OffLine","Errore aggiungendo link "+e.toString());
            }
        }
    }

    public synchronized void addSite(Context ctx, Handler handler, LinkRecord link)
    {
        this.context = ctx;
        this.handler = handler;
        if (this.stopped)
        {
            return;
        }

        // Pruning dead downloaders first frees their slots before the cap of three is checked.
        removeFinishedSites();

        // A site already running or waiting is ignored, so a repeated request does not start it
        // twice.
        if (isSiteQueued(link.id))
        {
            return;
        }

        Thread currentThread = null;
        if (this.siteThreads.size() < 3)
        {
            if (!this.stopped)
            {
                currentThread = new SiteDownloader(this.context,this.handler, link);
                this.siteThreads.add(currentThread);
                currentThread.start();
            }
        }
        else
        {

            try
            {
                if (!this.stopped)
                {
                    this.pendingSites.add(link);
                }
            }
            catch (Exception e)
            {
                Log.e("OffLine","Errore aggiungendo site link "+e.toString());
            }

        }
    }

    /**
     * Counts live workers whose current request belongs to the site plus queued requests for it;
     * e.g. two such workers and three queued requests give 5. Once stopped it throws
     * InterruptedException instead of counting.
     */
    public synchronized int countActive(int siteId)
            throws InterruptedException
    {
        if (this.stopped)
        {
            throw new InterruptedException();
        }
        int totalAttivi = 0;


        try
        {
            Iterator iterator = this.linkThreads.iterator();
            while (iterator.hasNext())
            {
                LinkWorker worker = (LinkWorker)iterator.next();
                if ((worker.isAlive()) &&
                        (worker.getSiteId() == siteId))
                {
                    totalAttivi++;
                }
            }
        }
        catch (Exception e)
        {
            Log.e("OffLine","ContaAttivi:",e);
        }

        try
        {
            // Locking the Vector itself keeps its own synchronized add and remove calls out while
            // the iteration runs.
            synchronized(this.pendingLinks)
            {
                Iterator iterator = this.pendingLinks.iterator();
                while (iterator.hasNext())
                {
                    DownloadRequest cur = (DownloadRequest)iterator.next();
                    if (cur.siteId == siteId)
                    {
                        totalAttivi++;
                    }
                }
            }
        }
        catch(ConcurrentModificationException e)
        {
            Log.e("OffLine","Concurrent in contaAttivi",e);
        }
        return totalAttivi;
    }

    public Context getContext()
    {
        return this.context;
    }

    public synchronized DownloadRequest pollLink()
    {
        // Removes and returns the oldest waiting request; a LinkWorker that gets null ends its
        // loop.
        Iterator iterator = this.pendingLinks.iterator();
        if ((!this.stopped) &&
                (iterator.hasNext()))
        {
            DownloadRequest req = (DownloadRequest)iterator.next();
            iterator.remove();
            return req;
        }
        return null;
    }

    public synchronized LinkRecord pollSite()
    {
        // a site thread that stopAll has let go of takes no further site
        if ((this.stopped) || (this.pendingSites.isEmpty()) || (!this.siteThreads.contains(Thread.currentThread())))
        {
            return null;
        }
        // Taken from the head, so sites start in the order they were queued.
        LinkRecord lr = (LinkRecord)this.pendingSites.get(0);
        this.pendingSites.remove(0);
        return lr;
    }

    public int getSiteStatus(long id)
    {


        // Gives the progress of a live downloader for the id, 0 when the id is only waiting, and
        // -1 when it is unknown or the scan fails.
        try
        {
            Iterator iterator = this.siteThreads.iterator();
            while (iterator.hasNext())
            {
                SiteDownloader sd = (SiteDownloader)iterator.next();
                if ((sd.isAlive()) && (sd.getSiteLink() != null) &&
                        (sd.getSiteLink().id == id))
                {
                    return sd.getProgress();
                }
            }

            if (findSiteLink(id) != null)
            {
                return 0;
            }
        }
        catch (Throwable t)
        {
            Log.e("OffLine",t.toString());
        }
        return -1;
    }

    public int pendingCount()
    {
        if (this.stopped)
        {
            return 0;
        }
        // Dropping finished downloaders first keeps them out of the count; e.g. 3 running and 2
        // queued give 5.
        removeFinishedSites();
        return this.siteThreads.size() + this.pendingSites.size();
    }

    public int getFilesDone(Long idsite)
    {
        try
        {
            Iterator iterator = this.siteThreads.iterator();
            while (iterator.hasNext())
            {
                SiteDownloader sd = (SiteDownloader)iterator.next();
                if ((sd.isAlive()) && (sd.getSiteLink() != null) &&
                        (sd.getSiteLink().id == idsite.longValue()))
                {
                    return sd.getFilesDone();
                }
            }
        }
        catch (Throwable t)
        {
            Log.e("OffLine",t.toString());
        }
        return 0;
    }

    public void countFileDone(long id)
    {
        try
        {
            // Passes the count to the live downloader for the site; LinkWorker calls this after
            // each plain file download, and nothing happens when no live downloader matches.
            Iterator iterator = this.siteThreads.iterator();
            while (iterator.hasNext())
            {
                SiteDownloader sd = (SiteDownloader)iterator.next();
                if ((sd.isAlive()) && (sd.getSiteLink() != null) &&
                        (sd.getSiteLink().id == id))
                {
                    sd.countFileDone();
                    return;
                }
            }
        } catch (Throwable t) {
            Log.e("OffLine", t.toString());
        }
    }

    public synchronized boolean removeFinishedSites()
    {
        Iterator it = this.siteThreads.iterator();
        while (it.hasNext())
        {
            SiteDownloader sd = (SiteDownloader)it.next();
            if (!sd.isAlive())
                it.remove();
        }

        // The result reports whether no link workers are tracked; the site list does not affect
        // it.
        return this.linkThreads.size() == 0;
    }

    public boolean hasActiveSites()
    {
        if (this.stopped)
        {
            return false;
        }
        return !this.siteThreads.isEmpty();
    }

    public boolean isSiteQueued(long id)
    {
        try
        {
            // True for a live downloader or a waiting entry with the id; any error during the scan
            // gives false.
            Iterator iterator = this.siteThreads.iterator();
            while (iterator.hasNext())
            {
                SiteDownloader sd = (SiteDownloader)iterator.next();
                if ((sd.isAlive()) && (sd.getSiteLink().id == id))
                    return true;
            }
            if (findSiteLink(id) != null)
                return true;
        }
        catch (Throwable localThrowable)
        {
        }
        return false;
    }

    public synchronized void removeSite(SiteDownloader sd)
    {
        this.siteThreads.remove(sd);
    }
    public void resume()
    {
        // Only clears the flag; lists emptied by stopAll stay empty and nothing is restarted.
        this.stopped = false;
    }
    public synchronized void stopAll()
    {
        // The flag is set first so add and poll calls arriving during shutdown refuse work.
        // Threads are only asked to stop, through stopDownload or their stopped flag, and are not
        // joined, so they may still run after this returns while no longer being tracked.
        this.stopped = true;
        try
        {
            this.pendingSites.clear();
            Iterator iterator = this.siteThreads.iterator();
            while (iterator.hasNext())
            {
                SiteDownloader sd = (SiteDownloader)iterator.next();
                if (sd.isAlive())
                {
                    sd.stopDownload();
                }
            }
            synchronized (this.siteThreads)
            {
                this.siteThreads.notifyAll();
            }
        }
        catch (Exception ex)
        {
            DebugLog.logException(ex, DebugLog.buildMessage("errore: "), "OffLine");
        }

        try
        {
            this.siteThreads.clear();
            this.pendingLinks.clear();
            Iterator iterator = this.linkThreads.iterator();
            while (iterator.hasNext())
            {
                LinkWorker lt = (LinkWorker)iterator.next();
                if (lt.isAlive())
                {
                    lt.stopped = true;
                }
            }
            synchronized (this.linkThreads)
            {
                this.linkThreads.notifyAll();
            }

        }
        catch (Exception ex)
        {
            DebugLog.logException(ex, DebugLog.buildMessage("errore: "), "OffLine");
        }
        this.linkThreads.clear();
        return;
    }

    /**
     * Cancels the running site of this id, drops the pending entry and stops that
     * site's link workers.
     */
    public synchronized void cancelDownload(int siteId)
    {
        try
        {
            Iterator iterator = this.siteThreads.iterator();
            while (iterator.hasNext())
            {
                SiteDownloader sd = (SiteDownloader)iterator.next();
                // Only the first live downloader with the id is cancelled; the int id is widened
                // to long for the comparison.
                if ((sd.isAlive()) && (sd.getSiteLink().id == siteId))
                {
                    sd.cancelDownload();
                    break;
                }

            }

            LinkRecord lr = findSiteLink(siteId);
            if (lr != null)
                this.pendingSites.remove(lr);
            iterator = this.linkThreads.iterator();

            while (iterator.hasNext())
            {
                LinkWorker lt = (LinkWorker)iterator.next();
                // Matching workers are both told to stop and removed, so their slots are free at
                // once.
                if ((lt.isAlive()) && (lt.getSiteId() == siteId))
                {
                    lt.stopped = true;
                    iterator.remove();
                }
            }

        } catch (Throwable t) {
            Log.e("OffLine",DebugLog.buildMessage("errore: ").append(t.toString()).toString());
        }
    }
}
