package it.bridelin.offline.common.util;

import android.util.Log;

import java.io.CharArrayWriter;
import java.io.UnsupportedEncodingException;
import java.util.BitSet;

public class UrlCodec
{
	/**
	 * Characters set here are copied unchanged by encode, except space, which becomes '+'; '%' is
	 * included, so existing escapes are not escaped again.
	 */
	static BitSet SAFE_CHARS = new BitSet( 256 );

	static
	{
		for ( int i = 'a'; i <= 'z'; i++ )
		{
			SAFE_CHARS.set( i );
		}
		for ( int i = 'A'; i <= 'Z'; i++ )
		{
			SAFE_CHARS.set( i );
		}
		for ( int i = '0'; i <= '9'; i++ )
		{
			SAFE_CHARS.set( i );
		}
		SAFE_CHARS.set( ' ' );
		// unreserved chars
		SAFE_CHARS.set( '-' );
		SAFE_CHARS.set( '_' );
		SAFE_CHARS.set( '.' );
		SAFE_CHARS.set( '*' );
		// punct
		SAFE_CHARS.set( '!' );
		SAFE_CHARS.set( '#' );
		SAFE_CHARS.set( '$' );
		SAFE_CHARS.set( '%' );
		SAFE_CHARS.set( '&' );
		SAFE_CHARS.set( '(' );
		SAFE_CHARS.set( ')' );
		SAFE_CHARS.set( '+' );
		SAFE_CHARS.set( ',' );
		SAFE_CHARS.set( '/' );
		SAFE_CHARS.set( ':' );
		SAFE_CHARS.set( ';' );
		SAFE_CHARS.set( '=' );
		SAFE_CHARS.set( '?' );
		SAFE_CHARS.set( '@' );
		SAFE_CHARS.set( '[' );
		SAFE_CHARS.set( ']' );
		SAFE_CHARS.set( '^' );
		SAFE_CHARS.set( '|' );
		SAFE_CHARS.set( '{' );
		SAFE_CHARS.set( '}' );
		SAFE_CHARS.set( '~' );
	}

	/**
	 * '+' becomes a space first, so a literal plus must arrive as %2B.
	 */
	public static String decode( String s, String enc ) throws UnsupportedEncodingException
	{
		String text = s.replace( '+', ' ' );
		int numChars = text.length();
		StringBuilder sb = new StringBuilder( numChars );
		byte[] bytes = null;
		int last = 0;
		int ii;
		// decode each run of consecutive %XX sequences as one block of bytes
		while ( (ii = text.indexOf( '%', last )) >= 0 )
		{
			sb.append( text.substring( last, ii ) );
			int i = ii;
			// Finds the end of a run of "%XX" groups, e.g. "%C3%A9x" stops after 6 chars, giving 2
			// bytes.
			while ( i + 2 < numChars && text.charAt( i ) == '%' )
				i += 3;
			if ( bytes == null || bytes.length < (i - ii) / 3 )
				bytes = new byte[(i - ii) / 3];
			int j = 0;
			while ( ii < i )
				try
				{
					// A bad hex pair stops the run; the bytes decoded so far are kept and the rest
					// of the run is copied as text.
					bytes[j] = (byte) Integer.parseInt( text.substring( ii + 1, ii + 3 ), 16 );
					j++;
					ii = ii + 3;
				}
				catch ( NumberFormatException e )
				{
					break;
				}
			String str = new String( bytes, 0, j, enc );
			sb.append( str );
			// a '%' that does not start a valid sequence is kept as is
			if ( ii < numChars && s.charAt( ii ) == '%' )
			{
				sb.append( '%' );
				ii += 1;
			}
			last = ii;
		}
		// last segment
		if ( last < text.length() )
			sb.append( text.substring( last ) );
		return sb.toString();
	}

	public static String encode( String s, String enc ) throws UnsupportedEncodingException
	{

		boolean needToChange = false;
		StringBuffer out = new StringBuffer( s.length() );
		CharArrayWriter charArrayWriter = new CharArrayWriter();

		// Runs of unsafe characters are gathered and converted together so multi-byte and
		// surrogate-pair characters are encoded whole.
		for ( int i = 0; i < s.length(); )
		{
			int c = s.charAt( i );
			if ( SAFE_CHARS.get( c ) )
			{
				if ( c == ' ' )
				{
					c = '+';
					needToChange = true;
				}
				out.append( (char) c );
				i++;
			}
			else
			{
				// convert to external encoding before hex conversion
				do
				{
					charArrayWriter.write( c );
					/*
					 * If this character represents the start of a Unicode surrogate pair, then
					 * pass in two characters. It's not clear what should be done if a bytes
					 * reserved in the surrogate pairs range occurs outside of a legal surrogate
					 * pair. For now, just treat it as if it were any other character.
					 */
					if ( c >= 0xD800 && c <= 0xDBFF )
					{
						if ( (i + 1) < s.length() )
						{
							int d = s.charAt( i + 1 );
							if ( d >= 0xDC00 && d <= 0xDFFF )
							{
								charArrayWriter.write( d );
								i++;
							}
						}
					}
					i++;
				}
				while ( i < s.length() && !SAFE_CHARS.get( c = s.charAt( i ) ) );

				charArrayWriter.flush();
				String str = new String( charArrayWriter.toCharArray() );
				byte[] ba = str.getBytes( enc );
				for ( int j = 0; j < ba.length; j++ )
				{
					out.append( '%' );
					char ch = Character.forDigit( (ba[j] >> 4) & 0xF, 16 );
					// converting to use uppercase letter as part of
					// the hex value if ch is a letter.
					if ( Character.isLetter( ch ) )
					{
						// Subtracting 32 turns the lowercase hex digit into uppercase, e.g. 'e' to
						// 'E'.
						ch -= 32;
					}
					out.append( ch );
					ch = Character.forDigit( ba[j] & 0xF, 16 );
					if ( Character.isLetter( ch ) )
					{
						ch -= 32;
					}
					out.append( ch );
				}
				charArrayWriter.reset();
				needToChange = true;
			}
		}

		// Returns the same instance when nothing changed.
		return (needToChange ? out.toString() : s);
	}

	/**
	 * An unsupported charset is only logged; the input is then returned unchanged.
	 */
	public static String decodeLatin1( String url )
	{
		try
		{
			url = UrlCodec.decode( url, "ISO-8859-1" );
		}
		catch ( UnsupportedEncodingException e )
		{
			Log.e( "OffLine", e.toString() );
		}
		return url;
	}
}
