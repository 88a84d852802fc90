/*
 * Turns an EditText into a 24-hour time field. A tap or gained focus opens a TimePickerDialog
 * seeded from the internal Calendar, and the chosen time flows through onTimeSet into setTime,
 * which updates the Calendar, the field text and the hour and minute getters. The hour and minute
 * fields start at 0, while the Calendar starts at the current time.
 */
package it.bridelin.offline.common.util;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerWatcher implements View.OnFocusChangeListener, View.OnClickListener, TimePickerDialog.OnTimeSetListener
{
	private EditText field;
	private Calendar calendar;
	private Context context;
	private int hour = 0;
	private int minute = 0;

	public TimePickerWatcher( EditText field, Context ctx )
	{
		this.field = field;
		field.setOnFocusChangeListener( this );
		this.field.setOnClickListener( this );
		// Making the field non-focusable stops the keyboard from appearing, so taps arrive through
		// onClick.
		this.field.setFocusable( false );
		this.calendar = Calendar.getInstance();
		this.context = ctx;
	}

	public int getHour()
	{
		return hour;
	}

	public int getMinute()
	{
		return minute;
	}

	/**
	 * The text is not zero-padded, so 9 and 5 show as "9:5"; getHour and getMinute return 0 until
	 * this runs, even though the dialog first shows the current time.
	 */
	public void setTime( int hh, int min )
	{
		this.calendar.set( Calendar.HOUR_OF_DAY, hh );
		this.calendar.set( Calendar.MINUTE, min );
		field.setText( hh + ":" + min );
		this.hour = hh;
		this.minute = min;
	}

	/** {@inheritDoc} */
	@Override
	public void onClick( View v )
	{
		int hour = calendar.get( Calendar.HOUR_OF_DAY );
		int minute = calendar.get( Calendar.MINUTE );
		new TimePickerDialog( context, this, hour, minute, true ).show();
	}

	/** {@inheritDoc} */
	@Override
	public void onFocusChange( View v, boolean hasFocus )
	{
		if ( hasFocus )
		{
			int hour = calendar.get( Calendar.HOUR_OF_DAY );
			int minute = calendar.get( Calendar.MINUTE );
			new TimePickerDialog( context, this, hour, minute, true ).show();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onTimeSet( TimePicker view, int hourOfDay, int minute )
	{
		setTime( hourOfDay, minute );
	}
}
