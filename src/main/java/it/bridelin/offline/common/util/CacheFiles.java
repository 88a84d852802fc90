/*
 * Finds a writable root folder for the app's files and derives the archive, backup, cache and tmp
 * folders beneath it, and offers small helpers for reading and writing text files and for reading
 * and writing settings. getRootDir is the hub: each folder getter calls it first, and it saves the
 * folder it picks under the "cache_dir" setting so later calls reuse that folder. Every preference
 * helper uses the same private preferences file, so the root folder lives beside the other
 * settings. Read and write helpers either log failures and return quietly or wrap them in
 * LocalizedException, as each method shows.
 */
package it.bridelin.offline.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import it.bridelin.offline.common.StringUtils;
import it.bridelin.offline.common.html.HtmlResourceParser;
import it.bridelin.offlinepro.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;

public class CacheFiles
{
	/**
	 * Resolves the page's folder and empties it; any failure, including one from getRootDir, is
	 * only logged, so callers never see an exception.
	 */
	public static void clearCacheFor( Context ctx, long id )
	{
		try
		{
			File cacheDir = WebUtils.getPageDir( ctx, id );
			clearDirectory( cacheDir );
		}
		catch ( Exception e )
		{
			Log.e( "OffLine", e.toString() );
		}
	}

	/**
	 * Deletes only the direct children of the folder and keeps the folder itself; a child folder
	 * that still holds files fails to delete, and that result is ignored.
	 */
	public static void clearDirectory( File dir )
	{
		if ( dir.exists() && dir.isDirectory() )
		{
			String[] children = dir.list();
			for ( int i = 0; i < children.length; i++ )
			{
				new File( dir, children[i] ).delete();
			}
		}
	}

	/**
	 * Writes a one-byte ".nomedia" marker into the folder only when it is missing; write errors
	 * are logged and not rethrown.
	 */
	public static void createNoMediaFile( File noMediaDir )
	{
		File file = new File( noMediaDir, ".nomedia" );
		if ( !file.exists() )
		{
			Log.d( "OffLine", "Create no media" );
			FileOutputStream fos = null;
			try
			{
				fos = new FileOutputStream( file );
				fos.write( 0 );
				fos.flush();
			}
			catch ( Exception e )
			{
				Log.e( "OffLine", "error writing to Disk1:" + e.toString() );
			}
			finally
			{
				if ( fos != null )
				{
					try
					{
						fos.close();
					}
					catch ( Exception e )
					{}
				}
			}
		}
	}

	public static File getArchiveDir( Context ctx )
	{
		String rootDirCache = getRootDir( ctx );
		File cacheDir = new File( rootDirCache );
		// Each subfolder getter makes its folder on demand, so callers can write into the returned
		// File at once.
		File archiveDir = new File( cacheDir, "/archive" );
		if ( !archiveDir.exists() )
			archiveDir.mkdirs();
		return archiveDir;
	}

	public static File getBackupDir( Context ctx )
	{
		String rootDirCache = getRootDir( ctx );
		File cacheDir = new File( rootDirCache );
		File backupDir = new File( cacheDir, "/backup" );
		if ( !backupDir.exists() )
			backupDir.mkdirs();
		return backupDir;
	}

	public static File getCacheDir( Context ctx )
	{
		String rootDirCache = getRootDir( ctx );
		File cacheDir = new File( rootDirCache, "/cache/" );
		if ( !cacheDir.exists() )
			cacheDir.mkdirs();
		return cacheDir;
	}

	// create root dir if not exists
	public static String getRootDir( Context ctx )
	{
		File dir;
		// A saved path is tried first; if it is missing and mkdirs cannot make it writable, it is
		// set to null so the search below runs again and replaces the saved value.
		String rootDirCache = getStringPref( ctx, "cache_dir", null );

		if ( !StringUtils.isEmpty( rootDirCache ) )
		{
			dir = new File( rootDirCache );
			if ( !dir.exists() || !dir.canWrite() )
			{
				dir.mkdirs();
				Log.d( "OffLine", "creating root folder (rootDirCache): " + rootDirCache );
				if ( !dir.exists() || !dir.canWrite() )
				{
					Log.d( "OffLine", "NOT VALID folder" );
					rootDirCache = null;
				}
			}
		}
		// Fallback order: public Downloads/OffBrowser, then the app's external files folder plus
		// OffBrowser, then the first writable entry of getExternalFilesDirs on KitKat and later,
		// and last the internal files folder.
		if ( StringUtils.isEmpty( rootDirCache ) )
		{
			dir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS );
			dir = new File( dir, "/OffBrowser" );
			Log.d( "OffLine", "New Root dir (getExternalStoragePublicDirector): " + dir.getAbsolutePath() );
			if ( !dir.exists() )
			{
				Log.d( "OffLine", "Make new Root dir: " );
				dir.mkdirs();
			}
			if ( !dir.exists() || !dir.canWrite() )
			{
				dir = ctx.getExternalFilesDir( null );
				dir = new File( dir, "/OffBrowser" );
				Log.d( "OffLine", "External dir (ctx.getExternalFilesDir): " + dir.getAbsolutePath() );
				if ( !dir.exists() )
				{
					Log.d( "OffLine", "Make Ext dir" );
					dir.mkdirs();
				}
			}
			if ( (!dir.exists() || !dir.canWrite()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
				try
				{
					File[] files = ctx.getExternalFilesDirs( null );
					// Entries may be null, for example storage that is not mounted, so they are
					// skipped.
					for ( File ff : files )
					{
						if ( ff != null )
						{
							Log.d( "OffLine", "Try external: " + ff.getAbsolutePath() );
							if ( ff.canWrite() )
							{
								dir = ff;
								break;
							}
						}
					}
				}
				catch ( Exception e )
				{
					Log.e( "OffLine", "Error: " + e.toString() );
				}
			if ( !dir.exists() || !dir.canWrite() )
			{
				Log.d( "OffLine", "Use internal dir (ctx.getFilesDir())" );
				dir = ctx.getFilesDir();
			}
			rootDirCache = dir.getAbsolutePath();

			// Saving the choice means later calls skip the search as long as the folder stays
			// writable.
			putStringPref( ctx, "cache_dir", rootDirCache );
		}
		dir = new File( rootDirCache );
		if ( !dir.exists() || !dir.canWrite() )
		{
			throw new LocalizedException( R.string.error_unable_to_write, rootDirCache, false );
		}
		return rootDirCache;
	}

	public static boolean getBooleanPref( Context ctx, String key, boolean defaultValue )
	{
		SharedPreferences sharedPreferences = ctx.getSharedPreferences( "it.bridelin.offline.common.common", Context.MODE_PRIVATE );
		if ( sharedPreferences == null )
			return defaultValue;
		return sharedPreferences.getBoolean( key, defaultValue );
	}

	public static int getIntPref( Context ctx, String key, int defaultValue )
	{
		SharedPreferences sharedPreferences = ctx.getSharedPreferences( "it.bridelin.offline.common.common", Context.MODE_PRIVATE );
		if ( sharedPreferences == null )
			return defaultValue;
		// The value is stored as a string and parsed here, so a default of 5 becomes "5" and then
		// 5 again; a stored value that is not a number makes parseInt throw.
		return Integer.parseInt( sharedPreferences.getString( key, defaultValue + "" ) );
	}

	public static String getStringPref( Context ctx, String key, String defaultValue )
	{
		SharedPreferences sharedPreferences = ctx.getSharedPreferences( "it.bridelin.offline.common.common", Context.MODE_PRIVATE );
		if ( sharedPreferences == null )
			return defaultValue;
		return sharedPreferences.getString( key, defaultValue );
	}

	public static File getTmpDir( Context ctx )
	{
		String rootDirCache = getRootDir( ctx );
		File cacheDir = new File( rootDirCache );
		File tmpDir = new File( cacheDir, "/tmp" );
		if ( !tmpDir.exists() )
			tmpDir.mkdirs();
		return tmpDir;
	}

	/**
	 * Uses the platform's default charset; on a read error it logs and returns the lines read so
	 * far, possibly none, and never throws.
	 */
	public static ArrayList readLines( File f )
	{
		ArrayList lines = new ArrayList();
		FileReader fr;

		BufferedReader rd = null;
		String riga;
		try
		{
			fr = new FileReader( f );
			rd = new BufferedReader( fr );
			while ( (riga = rd.readLine()) != null )
				lines.add( riga );

		}
		catch ( Exception e1 )
		{
			Log.e( "OffLine", "error reading list from disk:" + e1.toString() );
		}
		finally
		{
			if ( rd != null )
			{
				try
				{
					rd.close();
				}
				catch ( Exception e )
				{}
			}
		}
		return lines;
	}

	/**
	 * Reads as UTF-8 and adds "\n" after every line, the last one too, so a file holding "a\nb"
	 * comes back as "a\nb\n"; errors become LocalizedException.
	 */
	public static String readFileText( File f )
	{
		StringBuffer data = new StringBuffer();
		BufferedReader ins = null;
		try
		{
			ins = new BufferedReader( new InputStreamReader( new FileInputStream( f ), "UTF-8" ) );
			String str;
			while ( (str = ins.readLine()) != null )
				data.append( str ).append( "\n" );
		}
		catch ( Exception e )
		{
			Log.e( "OffLine", "error reading from Disk:" + e.toString() );
			throw new LocalizedException( R.string.error_generic, e );
		}
		finally
		{
			if ( ins != null )
			{
				try
				{
					ins.close();
				}
				catch ( Exception e )
				{}
			}
		}
		return data.toString();
	}

	private static final String[] INVALID_CHARS = new String[] {
	"|", "\\", "?", "*", "<", "\"", ":", ">", " ", ".", "/" };

	/**
	 * Removes every character in INVALID_CHARS, spaces and dots included, then cuts the result to
	 * 200 characters; "My Page.html" becomes "MyPagehtml", and null stays null.
	 */
	public static String sanitizeName( String title )
	{
		if ( title == null )
			return null;
		for ( int i = 0; i < INVALID_CHARS.length; i++ )
			title = title.replace( INVALID_CHARS[i], "" );
		if ( title.length() > 200 )
			title = title.substring( 0, 200 );
		return title;
	}

	/**
	 * Overwrites the file with each item's toString plus "\n", in the default charset; errors are
	 * only logged.
	 */
	public static void writeLines( File f, Collection items )
	{
		FileWriter fw;
		BufferedWriter out = null;
		try
		{
			fw = new FileWriter( f );
			out = new BufferedWriter( fw );
			for ( Object o : items )
				out.write( o.toString() + "\n" );
			out.flush();
		}
		catch ( Exception e )
		{
			Log.e( "OffLine", "error writing list to disk:" + e.toString() );
		}
		finally
		{
			if ( out != null )
			{
				try
				{
					out.close();
				}
				catch ( Exception e )
				{}
			}
		}
	}

	public static void writeEncodedText( File f, HtmlResourceParser parser )
	{
		FileOutputStream fOut = null;
		try
		{
			String data = parser.getContent();
			String encoding = parser.getContentEncoding();
			String metaencoding = parser.getMetaCharset();
			// When the header says UTF-8 but the page's meta tag says ISO-8859-1, the meta charset
			// wins.
			if ( encoding.toUpperCase().equals( "UTF-8" ) && metaencoding.toUpperCase().equals( "ISO-8859-1" ) )
				encoding = metaencoding;
			String lowencoding = encoding.toLowerCase();
			String lowmetaencoding = metaencoding.toLowerCase();
			// When header and meta agree, ignoring case, on any charset other than utf-8 or
			// iso-8859-1, for example both "windows-1252", the text is written as UTF-16 instead.
			if ( lowencoding.equals( lowmetaencoding ) && !lowencoding.equals( "utf-8" ) && !lowencoding.equals( "iso-8859-1" ) )
				encoding = "UTF-16";

			// An unknown charset name throws here and ends up as LocalizedException.
			byte[] textbyte = data.getBytes( encoding );
			fOut = new FileOutputStream( f );

			fOut.write( textbyte );
			fOut.flush();
		}
		catch ( Exception e )
		{
			Log.e( "OffLine", "error writing to Disk2:" + e.toString() );
			throw new LocalizedException( R.string.error_generic, e );
		}
		finally
		{
			if ( fOut != null )
			{
				try
				{
					fOut.close();
				}
				catch ( Exception e )
				{}
			}
		}
	}

	/**
	 * Replaces the file's contents with the UTF-8 bytes of the string; failures become
	 * LocalizedException.
	 */
	public static void writeUtf8Text( File f, String data )
	{
		byte[] textbyte;
		FileOutputStream fOut = null;
		try
		{
			textbyte = data.getBytes( "UTF-8" );
			fOut = new FileOutputStream( f );

			fOut.write( textbyte );
			fOut.flush();
		}
		catch ( Exception e )
		{
			Log.e( "OffLine", "error writing to Disk3:" + e.toString() );
			throw new LocalizedException( R.string.error_generic, e );
		}
		finally
		{
			if ( fOut != null )
			{
				try
				{
					fOut.close();
				}
				catch ( Exception e )
				{}
			}
		}
	}

	public static void putStringPref( Context ctx, String key, String value )
	{
		SharedPreferences sharedPreferences = ctx.getSharedPreferences( "it.bridelin.offline.common.common", Context.MODE_PRIVATE );
		SharedPreferences.Editor ed = sharedPreferences.edit();
		ed.putString( key, value );
		// commit writes the value at once, so a getStringPref call made straight after sees it.
		ed.commit();
	}
}
