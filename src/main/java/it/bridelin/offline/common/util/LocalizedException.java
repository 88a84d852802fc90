/*
 * An unchecked error that carries a string resource id and an optional detail, so the message can
 * be built later in the user's language with describe. The RuntimeException message stays null;
 * toString shows the id and the detail. The owner id starts as null in every constructor and is
 * set only through setOwnerId.
 */
package it.bridelin.offline.common.util;

import android.content.Context;
import android.util.Log;

public class LocalizedException extends RuntimeException
{
	private int resId;
	private String detail;
	private Long ownerId;
	private boolean rawMessage;

	public LocalizedException( int resId )
	{
		super();
		this.resId = resId;
		this.ownerId = null;
		this.rawMessage = true;
	}

	public LocalizedException( int resId, Exception e )
	{
		super();
		this.resId = resId;
		// getLocalizedMessage may return null, and then describe shows only the resource text.
		this.detail = e.getLocalizedMessage();
		this.rawMessage = true;
		this.ownerId = null;
	}

	public LocalizedException( int resId, String detail )
	{
		super();
		this.resId = resId;
		this.detail = detail;
		this.ownerId = null;
		this.rawMessage = true;
	}

	public LocalizedException( int resId, String detail, boolean rawMessage )
	{
		super();
		this.resId = resId;
		this.detail = detail;
		this.ownerId = null;
		this.rawMessage = rawMessage;
	}

	public String describe( Context context )
	{
		try
		{
			// Raw mode adds the detail after the resource text; otherwise the detail fills the
			// resource's format slot, so a resource "Cannot write %s" with detail "/x" gives
			// "Cannot write /x". If lookup fails the result is "Error".
			return rawMessage || detail == null ? context.getString( resId ) + (detail == null ? "" : detail) : context.getString( resId, detail );
		}
		catch ( Exception e )
		{
			Log.e( "OffLine", "getMessage error: " + e );
			return "Error";
		}
	}

	/**
	 * @return the resId
	 */
	public int getResId()
	{
		return resId;
	}

	public Long getOwnerId()
	{
		return ownerId;
	}

	/**
	 * @param resId
	 *            the resId to set
	 */
	public void setResId( int resId )
	{
		this.resId = resId;
	}

	public void setOwnerId( Long ownerId )
	{
		this.ownerId = ownerId;
	}

	/** {@inheritDoc} */
	@Override
	public String toString()
	{
		return "LocalizedException " + resId + " : " + detail;
	}
}
