/*
 * Fetches today's forecast and current conditions for one city and stores them as attributes on a
 * data item's extended properties. processData resolves the city id in this order: an id given to
 * the constructor, then a reverse-geocoded location, then a remote lookup when remoteCityLookup is
 * set, and finally the lookup URL with an empty name when city location is enabled. startLocation
 * registers a listener whose callback fills the shared location field and calls stopLocation, so a
 * later processData can use that fix. A temporary service attribute marks that weather has been
 * requested, and needUpdate reads it.
 */
package com.lorrazo.weather;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.view.View;

import com.lorrazo.info.XPSData;
import com.lorrazo.lib.IXDataProcess;
import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.lib.XPSDataThread;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.data.JsonPropSet;
import com.lorrazo.xlib.dataservice.XConnection;
import com.lorrazo.xlib.dataservice.XDataUtil;
import com.lorrazo.xlib.http.XHttpParams;
import com.lorrazo.xlib.util.XAttributeSet;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.StringRes;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WeatherCnProcessor implements IXDataProcess
{
	/**
	 * When true and no id was resolved earlier, processData asks a fixed remote address for a city
	 * id, and replaces a result outside the expected prefix with a fixed default.
	 */
	public static boolean remoteCityLookup = false;
	
	/**
	 * The constructor sets at most one of cityId and cityLookupUrl; processData fills cityId later
	 * and keeps it, so a resolved id is reused on every later call.
	 */
	private String cityId = null;
	private String cityLookupUrl = null;
	
	XPSDataListener listener = null;
	private boolean weatherLoaded = false; 
	/**
	 * True between a successful startLocation and the next stopLocation; stopLocation unregisters
	 * updates only while it is set.
	 */
	boolean locating = false;
	/**
	 * The view that timeoutTask was posted on, kept so that stopLocation can remove the callback.
	 */
	private View timeoutView = null;
	private boolean cityLocationEnabled = false;
	LocationListener locationListener = new WeatherLocationListener( this );
	Runnable timeoutTask = new LocationTimeoutTask( this );
	private Context context;
	/**
	 * Written by the listener on the first fix; while cityId is null, a non-null location makes
	 * processData reverse-geocode it.
	 */
	Location location;
	
	public WeatherCnProcessor( Context context, String cityIdOrUrl )
	{
		this.context = context;
		
		// A value containing ':' is a city lookup URL, otherwise a city id
		if( cityIdOrUrl != null && cityIdOrUrl.length() > 2 )
		{			
			// A colon at index 0 is not counted, so such a value becomes a city id.
			if( cityIdOrUrl.indexOf( ':' ) > 0 )
			{
				cityLookupUrl = cityIdOrUrl;
			}else{
				cityId = cityIdOrUrl;
			}
		}
	}
	
	/**
	 * 获取城市标识
	 * 
	 * @return 城市标识
	 */
	public final String getCityId()
	{
		return cityId;
	}
	
	/**
	 * 启用城市定位
	 */
	public final void enableCityLocation()
	{
		cityLocationEnabled = true;
	}
	
	/**
	 * 是否启用城市定位
	 * 
	 * @return true: 启用; 否则: 不启用
	 */
	public final boolean isCityLocationEnabled()
	{
		return cityLocationEnabled;
	}
	
	/**
	 * True once a fix has arrived but processData has not yet completed a load for this instance.
	 */
	public final boolean isLocationPending()
	{
		return location != null && !weatherLoaded;
	}
	
	/**
	 * 定位中
	 * 
	 * @return true: 正在定位; 否则: 未定位或定位结束
	 */
	public final boolean isLocating()
	{
		return locating;
	}
	
	/**
	 * Compares the w_dataflag written by a forecast response with today's yyyy-MM-dd date in the
	 * default time zone; returns false when attrs is null or lacks the flag.
	 */
	public static boolean isUpdatedToday( XAttributeSet attrs )
	{
		if( attrs != null && attrs.hasAttribute( "w_dataflag" ) )
		{
			DateFormat df = new SimpleDateFormat( "yyyy-MM-dd", Locale.US );
			String today = df.format( new Date() );
			return today.equals( attrs.getString( "w_dataflag" ) );
		}		
		
		return false;
	}	
	
	public final void stop()
	{
	}	
	
	public final int getDataProcessFlag( XPSData data )
	{
		return 0;
	}
	
	/**
	 * Returns true until processData or startLocation has set x_weathercn in the service's
	 * temporary attributes.
	 */
	public final boolean needUpdate()
	{
		if( !XPSService.getInstance().getTmpAttributes().hasAttribute( "x_weathercn" ) )
			return true;
		
		return false;
	}

	/**
	 * 实现IXDataProcess接口处理数据
	 */
	public final boolean processData( XPSData data, XPSDataThread loader ) throws XException
	{		
		final XConnection con = new XConnection();		
		con.setHttpParams( new XHttpParams() );		
		
		if( cityId == null && location != null )
		{
			cityId = lookupCityByLocation( con, location );
		}
		
		if( cityId == null && remoteCityLookup )
		{
			// The value after "id=" up to the next semicolon is taken, e.g. "x id=123;y" gives
			// "123". If "id=" is missing or sits at index 0, city stays null and an exception
			// follows.
			byte[] buf = con.doGet( "http://61.4.185.48:81/g/", null );
			String city = null;
			if( buf != null && con.result == 0 )
			{
				String resCity = new String( buf );
				int pos = resCity.indexOf( "id=" );
				if( pos > 0 )
				{
					resCity = resCity.substring( pos + 3 );
					pos = resCity.indexOf( ';' );
					if( pos > 0 )
						resCity = resCity.substring( 0, pos );
					city = resCity;
				}
			}
			if( city == null )
			{
				throw new XException( 65540, "Get weather city failed!" );
			}else if( !city.startsWith( "10128" ) ){				
				city = "101280101";
			}
			
			cityId = city;
		}
		
		if( cityId == null )
		{
			// Any exception is swallowed, so cityId may stay null and processData then returns
			// false.
			if( cityLocationEnabled )
			try
			{
				cityId = lookupCityId( con, "" );
			}catch( Exception e ){
			}
		}
		
		if( cityId != null )
		{
			boolean processToday = false;
			
			// The forecast request is skipped only when the stored properties belong to the same
			// city and were flagged today; a change of city forces a fresh forecast.
			if( data.extProps != null && data.extProps.hasAttribute( "w_cityid" ) )
			{
				if( cityId.equals( data.extProps.getString( "w_cityid" ) ) )
				{
					processToday = isUpdatedToday( data.extProps );
				}		
			}
		
			StringBuilder buf = new StringBuilder( 256 );
			String url;
			byte[] response;
			
			if( !processToday )
			{
				buf.append( "http://www.weather.com.cn/data/cityinfo/" );
				buf.append( cityId );
				buf.append( ".html" );
				// A failed request is not an error here; only an unparsable body throws.
				response = con.doGet( buf.toString(), null );
				if( response != null && con.result == 0 )
				{
					if( data.extProps == null )
						data.extProps = new JsonPropSet( new JSONObject() );
					if( !parseWeatherInfo( cityId, response, data.extProps ) )
						throw new XException( 65540, "Get today weather failed!" );
				}
			}
			// Current conditions are fetched on every call, refreshing w_temp and w_date.
			buf.delete( 0, buf.length() );
			buf.append( "http://www.weather.com.cn/data/sk/" );
			buf.append( cityId );
			buf.append( ".html" );
			url = buf.toString();
			response = con.doGet( url, null );
			
			if( response != null && con.result == 0 )
			{
				if( data.extProps == null )
					data.extProps = new JsonPropSet( new JSONObject() );
				if( !parseWeatherInfo( cityId, response, data.extProps ) )
					throw new XException( 65540, "Get now weather failed!" );
			}
			// Icons are downloaded only after a fresh forecast, because parseWeatherInfo has just
			// cleared w_icon1 and w_icon2.
			if( !processToday && data.extProps != null )
			{
				String icon1Url = data.extProps.getString( "w_icon1_url" );	
				if( icon1Url != null )
				{
					buf.delete( 0, buf.length() );
					buf.append( XDataUtil.getDataCacheFdr( data ) );
					String cacheFdr = buf.toString();
					// The target is the cache folder, then the data's cache file name, then "1"
					// and the icon name, e.g. folder + name + "1x.gif". isInsideFolder refuses
					// names that resolve outside the folder.
					buf.append( XDataUtil.getDataCacheFileName( data ) );
					buf.append( "1" + icon1Url );
					url = "http://m.weather.com.cn/img/" + icon1Url;

					if( isInsideFolder( cacheFdr, buf.toString() ) 
							&& con.downloadFile( url, buf.toString() ) )
					{
						data.extProps.setAttribute( "w_icon1", buf.toString() );
					}
				}
				
				String icon2Url = data.extProps.getString( "w_icon2_url" );		
				if( icon2Url != null )
				{				
					buf.delete( 0, buf.length() );
					buf.append( XDataUtil.getDataCacheFdr( data ) );
					String cacheFdr = buf.toString();
					buf.append( XDataUtil.getDataCacheFileName( data ) );
					buf.append( "2" + icon2Url );
					url = "http://m.weather.com.cn/img/" + icon2Url;

					if( isInsideFolder( cacheFdr, buf.toString() ) 
							&& con.downloadFile( url, buf.toString() ) )
					{
						data.extProps.setAttribute( "w_icon2", buf.toString() );
					}
				}		
			}
			// Setting this turns isLocationPending false; extProps are then persisted and the flag
			// checked by needUpdate is set.
			weatherLoaded = true;
			XPSService.getInstance().getStore().saveDataFields( data, "extprops" );

			XPSService.getInstance().getTmpAttributes().setAttribute( "x_weathercn", "true" );	
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Resolves both paths canonically and requires the target to begin with the base plus a
	 * separator. For example, base /c with path /c/../d fails, and so does the folder itself. An
	 * I/O error also yields false.
	 */
	private static boolean isInsideFolder( String folder, String path )
	{
		try
		{
			String base = new File( folder ).getCanonicalPath();
			String target = new File( path ).getCanonicalPath();
			if( !base.endsWith( File.separator ) )
				base = base + File.separator;
			return target.startsWith( base );
		}catch( IOException e ){
			return false;
		}
	}
	
	/**
	 * Tells the two response kinds apart by the presence of temp. Current-conditions bodies set
	 * only w_temp; forecast bodies set the date flag, city, temperature range, weather text and
	 * icon names, and clear the stored icon paths. Both kinds stamp w_date as MM/dd/HH:mm. Any
	 * exception, such as a missing weatherinfo, yields false, and attributes already set stay set.
	 */
	private static boolean parseWeatherInfo( String cityId, byte[] data, JsonPropSet props )
	{
		try
		{
			JSONObject json = new JSONObject( new String( data, "UTF-8" ) );
			json = json.getJSONObject( "weatherinfo" );	
			
			if( json.has( "temp" ) )
			{
				props.setAttribute( "w_temp", 
						json.getString( "temp" ) + '°' );
			}else{
				DateFormat df = new SimpleDateFormat( "yyyy-MM-dd", Locale.US );
				String today = df.format( new Date() );				
				props.setAttribute( "w_dataflag", today );
				
				props.setAttribute( "w_cityid", cityId );			
				props.setAttribute( "w_city", json.get( "city" ) );
				props.setAttribute( "w_temp_h", 
						json.getString( "temp1" ).replace( '℃', '°' ) );
				props.setAttribute( "w_temp_l", 
						json.getString( "temp2" ).replace( '℃', '°' ) );
				props.setAttribute( "w_weather", json.get( "weather" ) );				
				String url = json.getString( "img1" );
				if( url != null && url.length() > 0 )
				{
					// Every d and n in the name becomes a, e.g. "n1.gif" becomes "a1.gif".
					url = url.replace( 'd', 'a' ).replace( 'n', 'a' );
					props.setAttribute( "w_icon1_url", url );
				}else{
					props.setAttribute( "w_icon1_url", null );
				}
				url = json.getString( "img2" );
				if( url != null && url.length() > 0 )
				{
					url = url.replace( 'd', 'a' ).replace( 'n', 'a' );
					props.setAttribute( "w_icon2_url", url );
				}else{
					props.setAttribute( "w_icon2_url", null );
				}

				props.setAttribute( "w_icon1", null );
				props.setAttribute( "w_icon2", null );
			}
			
			DateFormat df = new SimpleDateFormat( "MM/dd/HH:mm", Locale.US );
			String now = df.format( new Date() );

			props.setAttribute( "w_date", now );
		}catch( Exception e ){
			return false;
		}		
		
		return true;
	}
	
	/**
	 * Requires the GPS provider to be enabled; otherwise, or on any error, it returns false
	 * without registering. GPS and network updates go to the same listener with a 200 ms interval
	 * and no distance threshold, and the first fix stops both. When a view is given, timeoutTask
	 * is posted to run after 30 seconds unless stopLocation removes it first.
	 */
	public final boolean startLocation( XPSDataListener listener, View view )
	{
		// The flag is set before the provider check, so needUpdate reports false even when
		// locating fails to start.
		XPSService.getInstance().getTmpAttributes().setAttribute( "x_weathercn", "true" );	
		this.listener = listener;
		LocationManager lm = (LocationManager)context.getSystemService( Context.LOCATION_SERVICE );

		try
		{
			if( lm != null && lm.isProviderEnabled( LocationManager.GPS_PROVIDER ) )
			{
				if( view != null )
				{
					timeoutView = view;
					timeoutView.postDelayed( timeoutTask, 30000 );
				}
				locating = true;
				lm.requestLocationUpdates( LocationManager.GPS_PROVIDER, 200, 0, locationListener );
				lm.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 200, 0, locationListener );
				
				return true;
			}
		}catch( Throwable t ){
			XLog.getLog().error( "WeatherCN startLocation error:", t );
		}
		
		return false;
	}
	
	/**
	 * A second call does nothing more: the callback is removed once, and updates are unregistered
	 * only while locating. With notifyErr set and no fix, the listener receives a failure carrying
	 * the localized location-failed message.
	 */
	public final void stopLocation( boolean notifyErr )
	{		
		if( timeoutView != null )
		{
			timeoutView.removeCallbacks( timeoutTask );
			timeoutView = null;
		}	

		if( locating )
		{
			LocationManager lm = (LocationManager)context.getSystemService( Context.LOCATION_SERVICE );
			lm.removeUpdates( locationListener );
			
			locating = false;
			
			if( notifyErr && location == null && listener != null )
			{
				listener.dataDidFail( new XException( 65538, 
						context.getResources().getString( StringRes.locationFailed ) ) );
			}
		}
	}
	
	/**
	 * Queries the geocoding endpoint with coordinates formatted under Locale.US, so the decimal
	 * separator is a point. It takes long_name from the first component typed locality, scanning
	 * results in order, and passes it to lookupCityId. If no locality is found, null is returned.
	 * An empty body throws the connection's error, or a generic one.
	 */
	private String lookupCityByLocation( XConnection con, Location loc ) throws XException
	{
		String city = null;
		
		String url = String.format( Locale.US, 
				"http://maps.google.com/maps/api/geocode/json?language=zh-CN&sensor=true&latlng=%f,%f", 
				loc.getLatitude(), loc.getLongitude() );
		byte[] buf = con.doGet( url, null );
		if( buf != null && buf.length > 0 )
		{
			try
			{
				JSONObject json = new JSONObject( new String( buf, "UTF-8" ) );
				if( json.has( "results" ) )
				{
					JSONArray results = json.getJSONArray( "results" );					
					int i=0, j, k;
					JSONObject result, component;
					JSONArray components, types;
					String type;
					loop1: for( ; i < results.length(); i++ )
					{
						result = results.getJSONObject( i );
						if( !result.has( "address_components" ) )
							continue;
						
						components = result.getJSONArray( "address_components" );
						for( j = 0; j < components.length(); j++ )
						{
							component = components.getJSONObject( j );
							if( !component.has( "types" ) )
								continue;
							
							types = component.getJSONArray( "types" );
							for( k = 0; k < types.length(); k++ )
							{
								type = types.getString( k );
								if( "locality".equals( type ) )
								{
									city = component.getString( "long_name" );
									break loop1;
								}
							}
						}
					}
				}
			}catch( Exception e ){
				XLog.getLog().error( "WeatherCN geocode json error: ", e );
				throw new XException( 65540, "Get city failed!" );
			}

			return lookupCityId( con, city );
		}else if( con.result != 0 ){
			throw new XException( con.result, con.message );
		}else{
			throw new XException( 65540, "Get city failed!" );
		}		
	}
	
	/**
	 * Appends the URL-encoded name to cityLookupUrl and returns the cityid field of the JSON
	 * reply, e.g. 北京 is sent as %E5%8C%97%E4%BA%AC. A null name returns null. A reply that cannot
	 * be parsed or lacks cityid is logged and then reported as the generic failure.
	 */
	private String lookupCityId( XConnection con, String city ) throws XException
	{
		if( city == null )
			return null;
		
		try
		{
			if( city.length() > 0 )
				city = URLEncoder.encode( city, "UTF-8" );
		}catch( UnsupportedEncodingException e ){
		}
		String url = cityLookupUrl + city;
		byte[] buf = con.doGet( url, null );

		if( buf != null && buf.length > 0 )
		{
			try
			{
				JSONObject json = new JSONObject( new String( buf, "UTF-8" ) );

				city = json.getString( "cityid" );
				return city;
			}catch( Exception e ){
				XLog.getLog().error( "WeatherCN cityid json error: ", e );
			}
		}else if( con.result != 0 ){
			throw new XException( con.result, con.message );
		}

		throw new XException( 65540, "Get cityid failed!" );
	}		
}
