/*
 * Shows a map route from the device's last network-reported location to a branch or item whose
 * coordinates, name and image come from the launching intent. onCreate reads the extras, wires the
 * refresh and show-location buttons, may show a loading dialog, then calls setupMap, which gets
 * the map asynchronously. While autoRoute is true and the screen is not in item mode, each
 * location change calls drawRoute. drawRoute adds the user marker and both points to the shared
 * bounds builder and hands origin and destination to RouteFetcher, whose callback draws the branch
 * marker, polyline, distance and time, frames the bounds and clears autoRoute.
 */
package grand.kreidie;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.joooonho.SelectableRoundedImageView;

import grand.kreidie.core.helpers.ApiRequest;
import grand.kreidie.util.RouteFetcher;
import grand.kreidie.util.RouteInfo;

@SuppressLint({"NewApi", "InflateParams"}) 
public class BranchLocation extends FragmentActivity
{
	// map class to control map within fragment.
	MapFragment mapFragment;
	// map object shown inside the fragment.
	GoogleMap map;
	// bounds builder to combine multiple zooms later on.
	LatLngBounds.Builder boundsBuilder;
	// loading dialog.
	Dialog loadingDialog;
	// latitude, and longitude of the branch location.
	Double latitude = 30.1195983;
	Double longitude = 31.4189158;
	// Stays true until the first route callback completes; while it is true, outside item mode,
	// every location change starts a new route.
	Boolean autoRoute = true;
	// Read from the "isItem" extra; in item mode no dialog is shown at start and routing begins
	// only from the show-location button.
	Boolean itemMode = false;
	// Filled with the route's distance and duration by the route callback.
	TextView distanceView, timeView;
	// Holds the last "You Here" marker added by drawRoute.
	Marker marker = null;
	
	@Override protected void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.branch_location );
		// Hands this activity to ApiRequest as its shared static context.
		ApiRequest.context = BranchLocation.this;
		
		// create new zooms builder.
		boundsBuilder = new LatLngBounds.Builder();

		TextView title = (TextView) findViewById(R.id.textView1);
		distanceView = (TextView) findViewById(R.id.distance);
		timeView = (TextView) findViewById(R.id.time);
		
		try { itemMode = getIntent().getBooleanExtra( "isItem", false ); }
		catch ( Exception e ) { }
		
		title.setText( getIntent().getStringExtra( "name" ) + " " + getResources().getString( R.string.location ) );
		ImageView arrow = (ImageView) findViewById( R.id.imageView1 );
    	// Flips the back arrow for Arabic so it points the other way.
    	if ( AppHelper.defaultLanguage.equals( "ar" ) ) {
    		arrow.setRotation( 180 );
    	}
    	
    	ImageView refresh = (ImageView) findViewById( R.id.refresh );
    	refresh.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick( View view ) 
			{
				// The map is null until onMapReady runs; drawRoute then only cancels the dialog.
				if ( map != null ) {
					map.clear();
				}
				// the new route is framed by its own points only
				boundsBuilder = new LatLngBounds.Builder();
				
				// show dialog for inited task.
				loadingDialog = new Dialog( BranchLocation.this );
				// Not cancelable, so only drawRoute's early exit or the route callback dismisses
				// it.
				loadingDialog.setCancelable( false );
				loadingDialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
				loadingDialog.setContentView( R.layout.loadingbar );
				loadingDialog.getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
				
				loadingDialog.show();
				
				drawRoute();
			}
		});
    	try {
    		// getDoubleExtra returns 0 for a missing extra, so without "lat" and "lng" the
    		// destination becomes 0,0 rather than the field defaults.
    		latitude = getIntent().getDoubleExtra( "lat", 0 );
    		longitude = getIntent().getDoubleExtra( "lng", 0 );
    	} catch (Exception e) { }
    	
    	// Outside item mode the dialog stays up until the first location change produces a route
    	// or hits drawRoute's early exit.
    	if ( !itemMode ) {
    		// show dialog for inited task.
    		loadingDialog = new Dialog( BranchLocation.this );
    		loadingDialog.setCancelable( false );
    		loadingDialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
    		loadingDialog.setContentView( R.layout.loadingbar );
    		loadingDialog.getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );

    		loadingDialog.show();
    	} else {
    		// In item mode this button starts routing by hand.
    		Button showLocation = (Button) findViewById( R.id.showLocation );
    		showLocation.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick( View v ) 
				{
					drawRoute();
				}
			});
    		showLocation.setVisibility( View.VISIBLE );
    	}
    	// Called last so the location listener sees itemMode and the coordinates already set.
    	setupMap();
	}

	// obtains the map and draws the route on location updates until the first route is shown.
	public void setupMap() 
	{
		// A framework MapFragment, so it is found through getFragmentManager rather than the
		// support manager.
		mapFragment = (MapFragment) getFragmentManager().findFragmentById( R.id.directionMap );
		
		mapFragment.getMapAsync( new OnMapReadyCallback() {
			
			@Override
			public void onMapReady( final GoogleMap googleMap ) 
			{
				map = googleMap;
				// Enabling the my-location layer is what produces the location updates the
				// listener below reacts to.
				map.setMyLocationEnabled( true );
				map.setOnMyLocationChangeListener( new GoogleMap.OnMyLocationChangeListener()
					{
						@Override
						public void onMyLocationChange( Location location ) 
						{
							if ( autoRoute && !itemMode ) {
								drawRoute();
							}
						}
					});
			}
		});
	}
	
	// Routes from the last known network fix to the destination fields; the drawing happens later
	// in the fetcher callback, not on return.
	public void drawRoute() 
	{
	    LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService( Context.LOCATION_SERVICE );
		// Only the network provider is asked; it gives null when it holds no cached fix.
		Location l = locationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
		
		RouteInfo info = new RouteInfo();
    	
		// no location to route from, or no map to draw on yet: stop waiting, the user can refresh
		if ( l == null || map == null ) {
			if ( loadingDialog != null ) {
				loadingDialog.cancel();
			}
			return;
		}
		try {
			Double mLatitude = l.getLatitude();
			Double mLongitude = l.getLongitude();
			
			 MarkerOptions markerOpt = new MarkerOptions();
			 markerOpt.position( new LatLng( mLatitude, mLongitude ) ).title( "You Here" ).visible( true );
			 // Each call adds another user marker; only map.clear on refresh removes earlier ones.
			 marker = map.addMarker( markerOpt );
			 
			// The builder keeps every point included since its last reset, so repeated calls
			// before a refresh can widen the final frame.
			boundsBuilder.include( new LatLng( mLatitude, mLongitude ) );
			boundsBuilder.include( new LatLng( latitude, longitude ) );
			
			info.setOrigin( new LatLng( mLatitude, mLongitude ) );
			info.setDestination( new LatLng( latitude, longitude ) );
			
			// onRouteReady receives the fetched RouteInfo and does all map drawing once the route
			// is known.
			RouteFetcher fetcher = new RouteFetcher( new RouteFetcher.RouteCallback() {
				
				@Override
				public void onRouteReady(RouteInfo routeInfo) 
				{
					try 
					{
				    	LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				    	// Inflated without a parent so it can be rendered off-screen into the
				    	// marker bitmap.
				    	View markerLayout = inflater.inflate( R.layout.custom_marker, null );
				    	
				    	SelectableRoundedImageView imageView = (SelectableRoundedImageView) markerLayout.findViewById( R.id.image );
				    	imageView.setBorderColor( Color.parseColor( AppHelper.primaryColor ) );
				    	
						DisplayImageOptions 	options = new DisplayImageOptions.Builder()
				            .showImageForEmptyUri( android.R.color.transparent )
				            .showImageOnFail(android.R.color.transparent)
				            .cacheInMemory( true )
				            .cacheOnDisk( true )
				            .build();
					    
					    new ImageLoaderConfiguration.Builder( getApplicationContext() )
					    .threadPriority(3).denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator( new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator() )
					    .tasksProcessingOrder( com.nostra13.universalimageloader.core.assist.QueueProcessingType.LIFO )
					    .build();
					    
					    // The image comes from the "image" extra; an empty or failing load shows
					    // transparent.
					    ImageLoader.getInstance().displayImage( getIntent().getStringExtra( "image" ), imageView, options );
						
						MarkerOptions 	markerOpt = new MarkerOptions();
						// The marker icon is a snapshot of the layout taken at this moment by
						// captureView.
						markerOpt.position( new LatLng( latitude, longitude ) ).icon( BitmapDescriptorFactory.fromBitmap( captureView( BranchLocation.this, markerLayout ) ) ).title( getIntent().getStringExtra( "name" ) ).visible( true );
						map.addMarker( markerOpt );

						// Centers on the destination at zoom 15; the bounds move below replaces
						// this view.
						CameraUpdate location = CameraUpdateFactory.newLatLngZoom( new LatLng( latitude, longitude ), (float) 15.0 );
						map.moveCamera( location );

					    // the dialog only exists if it was shown before
					    if ( loadingDialog != null ) {
					    	loadingDialog.cancel();
					    }
						
					    PolylineOptions 	nOpt = routeInfo.getPolylineOptions();
					    // The route line takes the app's primary color.
					    nOpt.color( Color.parseColor( AppHelper.primaryColor ) );
					    map.addPolyline( nOpt );

						distanceView.setText( "  " + routeInfo.getDistance() );
						timeView.setText( "  " + routeInfo.getDuration() );
						((RelativeLayout) findViewById( R.id.detailsLayout )).setVisibility( View.VISIBLE );
						
						int width = getResources().getDisplayMetrics().widthPixels;
		                // Leaves 10% of screen width as margin around the bounds, e.g. 1080 px
		                // wide gives 108 px.
		                int padding = (int) ( width * 0.10 );

		                // moves the camera to the position of the route
		                LatLngBounds bounds = boundsBuilder.build();
						CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds( bounds, padding );
		                map.moveCamera( cameraUpdate );
						
						// Stops location-driven redraws; refresh and the show-location button
						// still call drawRoute directly.
						autoRoute = false;
					} catch ( Exception e ) { }
				}
			});

	    	// Starts the fetch for this origin and destination; the result arrives in onRouteReady
	    	// above.
	    	fetcher.execute( info );
		} catch ( Exception e ) { }
	}
	
	// renders the given view into a bitmap using the screen size for layout.
	@SuppressLint("NewApi") 
	public static Bitmap captureView( Context context, View view ) 
	{
	    // Get device dimensions
	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    // The context must be an Activity, or this cast throws.
	    android.view.Display display = ( (Activity) context ).getWindowManager().getDefaultDisplay();
	    display.getMetrics( displayMetrics );

	    // Give the view wrap-content layout params and lay it out over the screen size
	    view.setLayoutParams( new ActionBar.LayoutParams( ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT ) );
	    // A plain pixel count has zero mode bits, so View.MeasureSpec reads it as UNSPECIFIED and
	    // the view takes its wrap-content size.
	    view.measure( displayMetrics.widthPixels, displayMetrics.heightPixels );
	    view.layout( 0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels );

	    // Build the drawing cache so we can get the bitmap out
	    view.buildDrawingCache();
	    // The bitmap is sized to the measured view, not the screen.
	    Bitmap bitmap = Bitmap.createBitmap( view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888 );
	    Canvas canvas = new Canvas( bitmap );
	    view.draw( canvas );

	    return bitmap;
	}

	// The View parameter lets a layout bind this as an onClick handler.
	public void back( View view )
	{
		finish();
	}

}
