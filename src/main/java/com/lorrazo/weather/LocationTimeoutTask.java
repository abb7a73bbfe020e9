/*
 * Runnable bound to one WeatherCnProcessor. Running it calls stopLocation(true) on that processor.
 */
package com.lorrazo.weather;

/**
 * Stops locating when no fix has arrived in time, reporting the failure.
 */
final class LocationTimeoutTask implements Runnable
{
	final WeatherCnProcessor owner;

	LocationTimeoutTask( WeatherCnProcessor weatherCnProcessor )
	{
		owner = weatherCnProcessor;
	}

	public final void run()
	{
		owner.stopLocation( true );
	}
}
