/*
 * Wraps the SQLite tables behind the link list. The links table holds each saved link with its
 * options, title, category, sort order and update stamps, and the urls table holds a mime type and
 * charset per downloaded URL of a link. open() must run before use; most writers return false when
 * the database is closed, and updates report whether any row changed. Static helpers turn a links
 * row into a one-line pipe-separated record and parse such a line back into a map, and exportLinks
 * uses them to dump the table.
 */
package it.bridelin.offline.common.list;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.StringTokenizer;
import java.util.TreeMap;

import it.bridelin.offline.common.LinkRecord;
import it.bridelin.offline.common.SiteOptions;
import it.bridelin.offline.common.StringUtils;

public class LinkDatabase {


    /**
     * Null until open() and again after close(); isOpen() checks both that and the open state.
     */
    private SQLiteDatabase db;
    private final Context context;
    /**
     * Created in open(); close() calls it directly, so close() needs a prior open().
     */
    private DatabaseHelper helper;

    /** Costruttore */
    public LinkDatabase(Context ctx) {
        this.context = ctx;
    }


 /**
  * Stores the next token under key, turning the literal text "null" back into null; if tokens run
  * out the key is left absent.
  */
 private static void putToken(TreeMap map,String key,StringTokenizer tokenizer) {
       if (tokenizer.hasMoreElements()) {
            String val=tokenizer.nextToken();
            if (val != null && val.equals("null")) {
                val=null;
            }
           map.put(key,val);
        }
    }

 /**
  * Builds link||options||title||category||sortnumber||_id from the current row. Pipes in link,
  * title and category become '-', while options is written without that replacement. Empty values
  * and nulls are written as the text null, and every newline becomes a space so the record stays
  * on one line: link a|b with an empty title gives a-b||...||null||... .
  */
 public static String toRecord(Cursor cursor) {

      String id=cursor.getString(cursor.getColumnIndexOrThrow("_id"));
      String link=escapePipes(cursor.getString(cursor.getColumnIndexOrThrow("link")));
      String options=cursor.getString(cursor.getColumnIndexOrThrow("options"));
      String title=escapePipes(cursor.getString(cursor.getColumnIndexOrThrow("title")));
      String category=escapePipes(cursor.getString(cursor.getColumnIndexOrThrow("category")));
      String sortnumber=cursor.getString(cursor.getColumnIndexOrThrow("sortnumber"));

      return new StringBuilder()
              .append(link).append("||")
              .append(emptyToNull(options)).append("||")
              .append(emptyToNull(title)).append("||")
              .append(emptyToNull(category)).append("||")
              .append(emptyToNull(sortnumber)).append("||")
              .append(id)
              .toString().replace("\n"," ");
    }



    /**
     * Only _id, link and options are read; title and category are ignored.
     */
    public static LinkRecord fromCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        String link=cursor.getString(cursor.getColumnIndexOrThrow("link"));
        String options=cursor.getString(cursor.getColumnIndexOrThrow("options"));
        return new LinkRecord(id,link, new SiteOptions(options));
    }

    /**
     * Turns an empty string into null so StringBuilder.append writes the text null for it, which
     * keeps a field between the separators.
     */
    private static String emptyToNull(String value) {
        if (value != null) {
            if (value.length() == 0) {
                return null;
            }
        }
        return value;
    }



    /**
     * Reads the fields in the fixed toRecord order. A line with fewer fields leaves the trailing
     * keys absent, and all values, _id and sortnumber included, are strings.
     */
    public static TreeMap parseRecord(String string) {
        TreeMap map = new TreeMap();
         // StringTokenizer treats each character of "||" as a delimiter and merges runs of them,
         // so a single '|' also splits and empty fields vanish.
         StringTokenizer tokenizer = new StringTokenizer(string, "||");
          putToken(map,"link",tokenizer);
         putToken(map,"options",tokenizer);
         putToken(map,"title",tokenizer);
         putToken(map,"category",tokenizer);
         putToken(map,"sortnumber",tokenizer);
         putToken(map,"_id",tokenizer);
        return map;
    }

    private static String escapePipes(String link) {
        if (link != null) {
           link = link.replace("|", "-");
        }
        return link;
    }

  /**
   * Overwrites the URL of the row with this id; false when closed or no row matches.
   */
  public boolean updateLink(int rowId,String link) {
   if (!isOpen()) {
       return false;
   }
   ContentValues values = new ContentValues();
   values.put("link",link);
   int updated = this.db.update("links", values, "_id=" + rowId, null);
   return updated > 0;

  }


    public boolean updateSortNumber(long id,int number) {
        if (!isOpen()) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("sortnumber", number);

        int updated = this.db.update("links", values, "_id=" + id, null);
        return updated > 0;
    }

    /**
     * The extra condition leaves a non-empty title untouched, so false can also mean the row
     * already had a title.
     */
    public boolean updateTitleIfEmpty(int rowId,String title) {
        if (!isOpen()) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("title",title);
        int updated = this.db.update("links", values, "_id=" + rowId+" AND (title IS NULL OR title='')", null);
        return updated > 0;
    }

     /**
      * Upserts the mime type and charset for one URL of a link. If getUrlCursor finds a row, it
      * closes it and updates; otherwise it inserts a new row with rowId and url, and insert's -1
      * on error gives false. Synchronized, so concurrent calls on this object cannot both find no
      * row and both insert.
      */
     public synchronized boolean saveUrl(long rowId, String  url,String mime,String charset) {
         String where = "rowId=" + rowId + " AND url='" + StringUtils.escapeSql(url) + "'";
         if (!isOpen()) {
             return false;
         }
          Cursor cursor = getUrlCursor(rowId, url);
         ContentValues values = new ContentValues();
         values.put("mime", mime);
         values.put("url_charset", charset);
         if (cursor != null) {
             cursor.close();
             int updated = this.db.update("urls", values, where, null);
             return updated > 0;
         }
         values.put("rowId", Long.valueOf(rowId));
         values.put("url", url);
         return this.db.insert("urls", null, values) >= 0;
     }


    /**
     * Closes the helper, then the handle if it is still open, and clears db so later isOpen()
     * calls return false.
     */
    public void close() {
       helper.close();
        if(db!= null && db.isOpen()) {
            db.close();
        }
        db=null;
    }

    /**
     * Places a new link after all others: sortnumber is the current maximum plus 100. An empty
     * table (MAX is NULL, read as 0) gives 100, and a maximum of 300 gives 400. A failing max
     * query is only logged and treated as 0. Returns the new row id, or -1 when the insert fails.
     */
    public long insertLink(String link,String options,String title,String category) {
        int max = 0;
        try {
            Cursor cursor=db.rawQuery("SELECT MAX(sortnumber) FROM links",null);
            if (cursor.moveToFirst()) {
                max=cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception  e) {
         Log.d("OffLine","createLinksort number: "+e);
        }
        int sortnumber=max+100;
        ContentValues initialValues = new ContentValues();
        initialValues.put("link", link);
        initialValues.put("options", options);
        initialValues.put("title", title);
        initialValues.put("category", category);
        initialValues.put("sortnumber", sortnumber);
        return this.db.insert("links", null, initialValues);
     }




    /**
     * Like insertLink, but keeps the caller's _id and sortnumber instead of computing them; an _id
     * already in use makes insert return -1.
     */
    public long insertLinkWithId(int id, String link, String options, String title, String category, int sortnumber) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("_id", id);
        initialValues.put("link", link);
        initialValues.put("options", options);
        initialValues.put("title", title);
        initialValues.put("category", category);
        initialValues.put("sortnumber", sortnumber);
        return this.db.insert("links", null, initialValues);
    }


    public boolean deleteLink(long rowId) {
        int deleted = this.db.delete("links", "_id=" + rowId, null);
        return deleted > 0;
    }

    /**
     * One record per line, in the given ORDER BY order.
     */
    public String exportLinks(String sort) {
        // sort goes straight into ORDER BY, and null leaves the order to SQLite. An empty table
        // yields an empty string; otherwise every record ends with a newline.
        Cursor cursor = this.db.query("links",new String[]{"_id",
                "link", "options", "lastUpdate",
                "title", "category","sortnumber"},
                null, null, null, null, sort);

        StringBuffer buffer=new StringBuffer();
        while (cursor.moveToNext()) {
            buffer.append(toRecord(cursor)+"\n");
        }
        cursor.close();
        return buffer.toString();
    }

    /**
     * Builds the WHERE clause in steps. An empty category or 'all' in any case means every
     * category, '-' means links with no category, and anything else is an exact match. A non-empty
     * contains then adds, joined with AND, category='C' AND (title LIKE '%T%' OR link LIKE '%T%'),
     * where C and T are the escaped inputs. Rows come sorted by sortnumber, and the caller closes
     * the cursor.
     */
    public Cursor queryLinks(String category,String contains) {
        String select=null;
        if (StringUtils.isEmpty(category) || category.equalsIgnoreCase("all")) {
            select=null;
        }
        else {
            if (category.equalsIgnoreCase("-")) {
                select="category IS NULL";
            }
            else {
                select="category='"+ StringUtils.escapeSql(category)+"'";
            }
        }
        if (!StringUtils.isEmpty(contains)) {
            String prefix=select==null?"":select+" AND ";
            String escaped=StringUtils.escapeSql(contains);
            select=prefix+"(title LIKE '%" + escaped + "%' OR link LIKE '%" + escaped + "%')" ;
        }
        Cursor cursor = this.db.query(
                "links",
                new String[]{    "_id",
                                    "link",
                                    "options",
                                    "lastUpdate",
                                    "title",
                                    "category",
                                    "sortnumber"
                                },
                select,
                null, null, null, "sortnumber");
        return cursor;
    }


    /**
     * Also reads lastpage, which queryLinks does not. The cursor is moved to its first row but
     * returned even when empty, and getLinkUrl and getTitle read from it directly.
     */
    public Cursor getLinkCursor(long rowId) {
        Cursor cursor = this.db.query(true, "links", new String[]{
                "_id", "link", "options", "lastUpdate", "title", "category",
                "sortnumber","lastpage"
        }, "_id=" + rowId, null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Returns a cursor on the first matching row, or null after closing it when none matches;
     * callers close a non-null result.
     */
    public Cursor getUrlCursor(long rowId,String url) {
        String escapedUrl= StringUtils.escapeSql(url);
        String select="rowId=" + rowId + " AND url='" + escapedUrl+ "'";
        Cursor cursor = this.db.query(true,"urls", new String[]{"url_charset","mime"
        }, select, null, null, null, null, null);
        if ((cursor != null) && (cursor.moveToFirst() == false)) {
            cursor.close();
            cursor = null;
        }
        return cursor;
    }


    public String getLinkUrl(long rowId) {
        String rv = null;
        Cursor cursor = getLinkCursor(rowId);
        rv= cursor.getString(cursor.getColumnIndexOrThrow("link"));
        cursor.close();
        return rv;
    }


    /**
     * Returns the _id of the first row whose link equals url exactly, or -1 when none does; the
     * query is always logged because debug is fixed to true.
     */
    public int findIdByLink(String url) {
        boolean debug=true;
        if (debug) Log.d("OffLine","QUERY: link='"+ StringUtils.escapeSql(url)+"'");
        Cursor cursor = this.db.query(true, "links", new String[]{
                "_id",
                "link",
                "options",
                "lastUpdate",
                "title",
                "category"
        }, "link='"+ StringUtils.escapeSql(url)+"'", null, null, null, null, null);
        if (cursor == null || !cursor.moveToFirst())
        {
            if (cursor != null) { cursor.close(); }
            return -1;
        }

        int id=cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        cursor.close();
        return id;

    }


    public int getSortNumber(long rowId) {
        Cursor cursor = this.db.query(true, "links", new String[]{
                "sortnumber"
        }, "_id=" + rowId, null, null, null, null, null);
        if (cursor == null || !cursor.moveToFirst())
        {
            if (cursor != null) { cursor.close(); }
            return -1;
        }

        int num=cursor.getInt(cursor.getColumnIndexOrThrow("sortnumber"));
        cursor.close();
        return num;
    }


    public String getTitle(long rowId) {
        String rv = null;
        Cursor cursor = getLinkCursor(rowId);
        rv = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        cursor.close();
        return rv;
    }



    public boolean isOpen() {
        return (this.db != null) && this.db.isOpen();
    }

    /**
     * Exchanges the sort numbers of two links: rowId first takes rowIdPrev's number, then
     * rowIdPrev takes rowId's old one, so 200 and 100 end as 100 and 200. If the first update
     * changes nothing, it returns false with both rows untouched; the second update's result is
     * not checked.
     */
    public synchronized boolean swapSortNumbers(long rowId, long rowIdPrev) {
        if (!isOpen()) { return false; }
        int sortnum=getSortNumber(rowId);
        if (!updateSortNumber(rowId,getSortNumber(rowIdPrev))) {
            return false;
        }
        updateSortNumber(rowIdPrev,sortnum);
        return true;
    }


    /**
     * Must run before any other instance method; it returns this so the call can be chained after
     * the constructor.
     */
    public LinkDatabase open() {
        this.helper = new DatabaseHelper(this.context);
        this.db = helper.getWritableDatabase();
        return this;
    }



    /**
     * Removes every saved URL row of one link; false when closed or there were none.
     */
    public synchronized boolean deleteUrls(long rowId) {
        String delete = "rowId=" + rowId;
        if (!isOpen()) {
            return false;
        }
        int deleted=this.db.delete("urls", delete, null);
        Log.d("OffLine","URLS - Deleted: "+deleted);
        return (deleted > 0);
    }


    public synchronized boolean resetLastUpdate(long rowId) {
        if (!isOpen()) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("lastUpdate",0);
        int updated = this.db.update("links", values, "_id=" + rowId, null);
        return updated > 0;
    }

    /**
     * Unlike the other updaters, a failure during the update is logged and reported as false
     * instead of thrown.
     */
    public synchronized boolean updateLastPage(long rowId, String lastpage) {
        if (!isOpen()) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("lastpage", lastpage);
        boolean isUpdated = false;
        try {
            int updated = this.db.update("links", values, "_id=" + rowId, null);
            isUpdated =  updated > 0;
        }
        catch (Throwable e) {
            Log.e("OffLine", e.toString());
        }
        return isUpdated ;
    }




    public synchronized boolean updateLastUpdate(long rowId) {
        if (!isOpen()) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("lastUpdate", System.currentTimeMillis());
        int updated = this.db.update("links", values, "_id=" + rowId, null);
        return updated > 0;
    }

    /**
     * Overwrites all four editable columns at once, so a null argument clears that column.
     */
    public synchronized boolean updateLinkDetails(long rowId,String link,
                                                  String options,String title,String category) {
        if (!isOpen()) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("link", link);
        values.put("options", options);
        values.put("title", title);
        values.put("category", category);
        int updated = this.db.update("links", values, "_id=" + rowId, null);
        return updated > 0;
    }

}
