/*
 * Passes the first location fix to its WeatherCnProcessor: it stores the fix, stops updates
 * without an error notice, and tells the owner's listener that data is ready.
 */
package com.lorrazo.weather;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.lorrazo.xlib.util.XLog;

final class WeatherLocationListener implements LocationListener
{
	final WeatherCnProcessor owner;

	WeatherLocationListener( WeatherCnProcessor weatherCnProcessor )
	{
		owner = weatherCnProcessor;
	}

	public final void onStatusChanged( String provider, int status, Bundle extras )
	{
		XLog.getLog().debug( "LocationListener.onStatusChanged " + provider + status );
	}

	public final void onProviderDisabled( String provider )
	{
		XLog.getLog().debug( "onProviderDisabled " + provider );
	}

	public final void onProviderEnabled( String provider )
	{
		XLog.getLog().debug( "onProviderEnabled " + provider );
	}

	public final void onLocationChanged( Location location )
	{
		// Location is set before stopLocation runs, so its failure check sees a fix and stays
		// silent.
		owner.location = location;
		owner.stopLocation( false );
		if( owner.listener != null )
			owner.listener.dataDidFinish( 0 );
	}
}
