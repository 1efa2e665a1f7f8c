/*
 * Shows the filtered orders both as a scrollable list and as clustered markers on a map, with
 * draggable dividers between the two areas. onCreateView wires the shared order adapter, the
 * location service callback and the overlay buttons, then requests the map asynchronously.
 * onMapReady stores the map, builds the cluster manager and renderer, and applies the saved map
 * settings. After that, selection and data set callbacks, location updates and divider moves all
 * go through updateMap, updateCamera and resizeIcons, which rely on googleMap being set. The dark
 * or the white button set is shown depending on the map style, and the light sensor listener is
 * unregistered on every pause.
 */
package de.norlerex.dev.wfc.gui.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bugfender.sdk.Bugfender;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.maps.android.clustering.ClusterManager;

import de.norlerex.R;
import de.norlerex.dev.wfc.adapters.OrderAdapter;
import de.norlerex.dev.wfc.enums.AddressType;
import de.norlerex.dev.wfc.gui.activities.LeftDrawerActivity;
import de.norlerex.dev.wfc.gui.dialogs.MapSettingsDialog;
import de.norlerex.dev.wfc.gui.listeners.onclick.ClusterInfoWindowOnClickListener;
import de.norlerex.dev.wfc.gui.listeners.onclick.CompassOnClickListener;
import de.norlerex.dev.wfc.gui.listeners.onclick.DirectionsOnClickListener;
import de.norlerex.dev.wfc.gui.listeners.onclick.OnOrderClusterClickListener;
import de.norlerex.dev.wfc.gui.listeners.onclick.OnOrderClusterItemClickListener;
import de.norlerex.dev.wfc.gui.listeners.other.NightModeSensorListener;
import de.norlerex.dev.wfc.gui.listeners.other.OrderOnRefreshListener;
import de.norlerex.dev.wfc.gui.other.MovableDivider;
import de.norlerex.dev.wfc.gui.other.MultilineInfoWindowAdapter;
import de.norlerex.dev.wfc.gui.other.OrderClusterRenderer;
import de.norlerex.dev.wfc.gui.other.SmoothScroller;
import de.norlerex.dev.wfc.interfaces.callbacks.DividerMovedCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.LocationChangedCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.OrderDataSetChangedCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.OrderSelectionCallback;
import de.norlerex.dev.wfc.interfaces.other.MapCameraUpdater;
import de.norlerex.dev.wfc.model.MapSettings;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.other.WfcApplicationKt;
import de.norlerex.dev.wfc.services.LocationService;
import de.norlerex.dev.wfc.services.OrderService;
import de.norlerex.dev.wfc.services.SettingsService;

import java.util.List;

import kotlin.ExceptionsKt;

/**
 * Passes itself as each callback it registers with the order adapter, location service, dividers
 * and map, and also to the compass listener, cluster renderer and settings dialog.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback, OrderSelectionCallback,
		OrderDataSetChangedCallback, DividerMovedCallback, GoogleMap.OnCameraMoveListener, MapCameraUpdater,
		LocationChangedCallback {
	/**
	 * Zoom used only when there are no filtered orders to fit, when the camera centres on the last
	 * location or on DEFAULT_POSITION.
	 */
	private static final float DEFAULT_ZOOM_LEVEL = 10;

	/**
	 * Fallback camera centre when there are no filtered orders and no last known location.
	 */
	private static final LatLng DEFAULT_POSITION = new LatLng(50, 10);
	/**
	 * Null until onMapReady and again after onDestroyView; most map work checks it before use.
	 */
	private GoogleMap googleMap;

	/**
	 * Guideline percent range handed to every MovableDivider, so the divider stays between 0 and
	 * 0.66 of the layout.
	 */
	private static final float DIVIDER_LIMIT_TOP = 0.66f;
	private static final float DIVIDER_LIMIT_BOTTOM = 0;
	private View tvNoOrdersFound;
	private Marker myPositionMarker;

	private ClusterManager<Order> clusterManager;
	private OrderClusterRenderer orderClusterRenderer;
	private View imgMyLocation;
	private View progressBarLocation;
	private View nightModeOn;
	private View nightModeOff;
	private RecyclerView recyclerView;
	private RecyclerView.SmoothScroller smoothScroller;
	private boolean created;
	/**
	 * Saved state from onCreate, kept because the MapView is created later in onCreateView and
	 * needs it for its own onCreate.
	 */
	private Bundle mBundle;
	private MapView mapView;
	/**
	 * The three marker descriptors are rebuilt by resizeIcons for the current divider position and
	 * stay null until onMapReady first calls it.
	 */
	private BitmapDescriptor myPositionDrawable;
	private BitmapDescriptor orderDrawable;
	private BitmapDescriptor selectedOrderDrawable;
	private View inflatedView;
	private OrderAdapter orderAdapter;
	private FloatingActionButton compassFab;
	/**
	 * Set to true only when the fit-to-bounds animation finishes, so a repeated initCamera keeps
	 * the current view; every camera move and a cancelled animation set it back to false.
	 */
	private boolean blockCameraInit;
	private View imgDirections;
	/**
	 * Intrinsic width in pixels of the person pin drawable, the base size for marker bitmaps and
	 * map padding.
	 */
	private int iconSize;
	private static final String TAG_GOOGLE_WATER_MARK = "GoogleWatermark";
	private NightModeSensorListener nightModeSensorListener;
	private View progressBarLocationNight;
	private View imgMyLocationNight;
	private FloatingActionButton compassFabNight;
	private View settings;
	private View settingsNight;
	private View nightModeOnNight;
	private View nightModeOffNight;

	@Nullable
	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Without an order adapter nothing is inflated and the returned view is null.
		if (OrderService.getInstance().getOrderAdapter() != null) {
			inflatedView = inflater.inflate(R.layout.fragment_order_map, container, false);

			tvNoOrdersFound = inflatedView.findViewById(R.id.textView_no_orders_found);
			Drawable drawable = getResources().getDrawable(R.drawable.ic_person_pin_accent_48dp);
			iconSize = drawable.getIntrinsicWidth();

			// The same adapter instance backs the RecyclerView below, so the list and the map
			// share one set of filtered orders and one selection.
			orderAdapter = OrderService.getInstance().getOrderAdapter();

			// Registered here and removed in onDestroyView.
			orderAdapter.registerOrderSelectionCallback(this);
			orderAdapter.registerOrderDataSetChangedCallback(this);

			// Empty-list hint; onOrderDataSetChanged keeps it in step afterwards.
			if (orderAdapter.getFilteredOrders().size() > 0) {
				tvNoOrdersFound.setVisibility(View.GONE);
			} else {
				tvNoOrdersFound.setVisibility(View.VISIBLE);
			}

			recyclerView = inflatedView.findViewById(R.id.rv_orders);
			recyclerView.setHasFixedSize(false);

			// use a linear layout manager
			RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
			recyclerView.setLayoutManager(mLayoutManager);
			recyclerView.setAdapter(OrderService.getInstance().getOrderAdapter());

			DividerItemDecoration itemDecorator = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
			itemDecorator.setDrawable(getResources().getDrawable(R.drawable.divider));
			recyclerView.addItemDecoration(itemDecorator);
			// Uses the view pool held by OrderService rather than one per RecyclerView.
			recyclerView.setRecycledViewPool(OrderService.getInstance().getPoolOrders());

			// SNAP_TO_START makes the smooth scroll in onOrderSelectionChanged put the selected
			// order at the top of the list.
			smoothScroller = new SmoothScroller(LinearSmoothScroller.SNAP_TO_START, getContext());

			imgDirections = inflatedView.findViewById(R.id.img_directions);
			imgDirections.setOnClickListener(new DirectionsOnClickListener(getContext()));

			progressBarLocation = inflatedView.findViewById(R.id.progressBar_location);
			progressBarLocationNight = inflatedView.findViewById(R.id.progressBar_location_night);


			imgMyLocation = inflatedView.findViewById(R.id.img_location);
			// Lets onLocationChanged refresh the position marker; removed again in onDestroyView.
			LocationService.getInstance().registerCallback(this);
			imgMyLocation.setOnClickListener(v -> {
				// The spinner replaces the button only when requestLocation reports a started
				// request; onLocationChanged swaps them back.
				boolean requested = LocationService.getInstance().requestLocation((LeftDrawerActivity) getActivity());
				if (requested) {
					//provide user feedback
					progressBarLocation.setVisibility(View.VISIBLE);
					imgMyLocation.setVisibility(View.INVISIBLE);
				}
			});
			imgMyLocationNight = inflatedView.findViewById(R.id.img_location_night);
			LocationService.getInstance().registerCallback(this);
			imgMyLocationNight.setOnClickListener(v -> {
				boolean requested = LocationService.getInstance().requestLocation((LeftDrawerActivity) getActivity());
				if (requested) {
					//provide user feedback
					progressBarLocationNight.setVisibility(View.VISIBLE);
					imgMyLocationNight.setVisibility(View.INVISIBLE);
				}
			});

			SwipeRefreshLayout swipeToRefresh = inflatedView.findViewById(R.id.swipe_refrash_layout_order_list);
			swipeToRefresh.setColorSchemeResources(R.color.colorPrimaryDark);
			swipeToRefresh.setOnRefreshListener(new OrderOnRefreshListener(swipeToRefresh));
			// The refresh listener is attached but the swipe gesture stays disabled.
			swipeToRefresh.setEnabled(false);

			// A failed initialization is logged as a warning and view creation continues.
			try {
				MapsInitializer.initialize(requireActivity());
			} catch (Exception e) {
				WfcApplicationKt.warnLogJava(this, ExceptionsKt.stackTraceToString(e));
			}

			mapView = inflatedView.findViewById(R.id.mapView);
			// The MapView has no lifecycle of its own, so onCreate, onResume, onPause and
			// onDestroy are forwarded to it from this fragment.
			mapView.onCreate(mBundle);

			nightModeOn = inflatedView.findViewById(R.id.img_mode_on);
			nightModeOff = inflatedView.findViewById(R.id.img_mode_off);
			nightModeOnNight = inflatedView.findViewById(R.id.img_mode_on_night);
			nightModeOffNight = inflatedView.findViewById(R.id.img_mode_off_night);

			settings = inflatedView.findViewById(R.id.img_settings);
			settingsNight = inflatedView.findViewById(R.id.img_settings_night);

			setUpMap(inflatedView);
		}
		return inflatedView;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBundle = savedInstanceState;
		created = true;
	}

	/**
	 * Requests the map only when none is held; the result arrives in onMapReady on the main
	 * thread.
	 */
	private void setUpMap(final View view) {
		final MapView mapView = (MapView) view.findViewById(R.id.mapView);
		if (googleMap == null) {
			mapView.getMapAsync(this);
		}
	}

	/**
	 * Requires a ready map; before onMapReady or after onDestroyView googleMap is null and this
	 * call throws.
	 */
	public float getZoom() {
		return googleMap.getCameraPosition().zoom;
	}

	@Override
	public void onMapReady(final GoogleMap googleMap) {
		final MovableDivider divider = inflatedView.findViewById(R.id.view_divider_left);
		final Guideline guideline = inflatedView.findViewById(R.id.guideline_dragable);
		final MovableDivider dividerRight = inflatedView.findViewById(R.id.view_divider_right);
		final MovableDivider dividerButton = inflatedView.findViewById(R.id.view_divider_button);

		// Runs before every draw of the layout, setting the guideline to the stored divider
		// position and re-initialising all three dividers; returning true lets the draw go ahead.
		inflatedView.getViewTreeObserver().addOnPreDrawListener(() -> {
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) guideline.getLayoutParams();
			params.guidePercent = SettingsService.INSTANCE.getMapSettings().getDividerPosition();
			guideline.setLayoutParams(params);

			divider.init(guideline, inflatedView, DIVIDER_LIMIT_BOTTOM, DIVIDER_LIMIT_TOP, MapFragment.this);
			dividerRight.init(guideline, inflatedView, DIVIDER_LIMIT_BOTTOM, DIVIDER_LIMIT_TOP, MapFragment.this);
			dividerButton.init(guideline, inflatedView, DIVIDER_LIMIT_BOTTOM, DIVIDER_LIMIT_TOP, MapFragment.this);
			return true;
		});

		// Must be set before resizeIcons, which calls setPadding on this field.
		MapFragment.this.googleMap = googleMap;


		float dividerPosition = SettingsService.INSTANCE.getMapSettings().getDividerPosition();
		// On first ready orderClusterRenderer is still null, so resizeIcons only builds icons and
		// padding and does not call updateMap yet.
		resizeIcons(dividerPosition);

		// Finds the map's watermark view by tag and zeroes its margins; the cast expects
		// RelativeLayout parameters.
		View locationButton = inflatedView.findViewWithTag(TAG_GOOGLE_WATER_MARK);
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
		rlp.setMargins(0, 0, 0, 0);
		locationButton.setLayoutParams(rlp);

		MapFragment.this.googleMap.setBuildingsEnabled(true);

		compassFab = inflatedView.findViewById(R.id.floatingActionButton_Compass);
		compassFab.setOnClickListener(new CompassOnClickListener(this));
		compassFabNight = inflatedView.findViewById(R.id.floatingActionButton_Compass_night);
		compassFabNight.setOnClickListener(new CompassOnClickListener(this));
		MapFragment.this.googleMap.setOnCameraMoveListener(this);

		googleMap.getUiSettings().setCompassEnabled(false);
		googleMap.getUiSettings().setMapToolbarEnabled(false);

		// The cluster manager becomes the camera-idle, marker-click and info-window-click
		// listener, so clusters are recomputed each time the camera stops.
		clusterManager = new ClusterManager<>(requireContext(), googleMap);
		orderClusterRenderer = new OrderClusterRenderer(getContext(), googleMap, clusterManager, MapFragment.this);
		// Two or more nearby orders are drawn as a cluster; a lone order stays a single marker.
		orderClusterRenderer.setMinClusterSize(2);

		googleMap.setOnCameraIdleListener(clusterManager);
		// Camera moves come to this fragment to rotate the compass buttons and reset
		// blockCameraInit.
		googleMap.setOnCameraMoveListener(this);
		googleMap.setOnMarkerClickListener(clusterManager);
		googleMap.setOnInfoWindowClickListener(clusterManager);
		googleMap.setInfoWindowAdapter(new MultilineInfoWindowAdapter(getContext()));

		clusterManager.setOnClusterClickListener(new OnOrderClusterClickListener(orderClusterRenderer));
		clusterManager.setOnClusterItemClickListener(new OnOrderClusterItemClickListener(clusterManager));
		ClusterInfoWindowOnClickListener listener = new ClusterInfoWindowOnClickListener();
		clusterManager.setOnClusterInfoWindowClickListener(listener);

		clusterManager.setRenderer(orderClusterRenderer);

		googleMap.setOnMarkerClickListener(clusterManager);

		clusterManager.setAnimation(true);

		// Cleared so the first initCamera after the map is ready may fit all orders.
		blockCameraInit = false;

		settings.setOnClickListener(v -> new MapSettingsDialog(this).show());
		settingsNight.setOnClickListener(v -> new MapSettingsDialog(this).show());

		View.OnClickListener nightModeListener = v -> toggleNightMode();
		nightModeOn.setOnClickListener(nightModeListener);
		nightModeOff.setOnClickListener(nightModeListener);
		nightModeOnNight.setOnClickListener(nightModeListener);
		nightModeOffNight.setOnClickListener(nightModeListener);

		// Created here but registered with the light sensor only through setNightModeAuto.
		nightModeSensorListener = new NightModeSensorListener(this);

		// Called last because it needs every button and the sensor listener assigned above.
		applyMapSettings();
	}

	/**
	 * Pushes traffic, buildings, map type and style from the stored MapSettings onto the map, then
	 * refreshes buttons and the sensor registration; googleMap must be set.
	 */
	public void applyMapSettings() {
		MapSettings mapSettings = SettingsService.INSTANCE.getMapSettings();

		googleMap.setTrafficEnabled(mapSettings.isTrafficEnabled());
		googleMap.setBuildingsEnabled(mapSettings.isBuildingEnabled());
		// Change the map type based on the user's selection.
		googleMap.setMapType(mapSettings.getMapType());
		MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(getContext(), mapSettings.getMapStyleRes());
		googleMap.setMapStyle(style);


		showIcons();

		// Registers or unregisters the light sensor so it matches the auto night mode setting.
		setNightModeAuto(mapSettings.isNightModeAuto());
	}

	/**
	 * Shows one of two button sets, dark or white, depending on the map style. Each pair below
	 * uses View.VISIBLE and View.INVISIBLE, so exactly one set is visible.
	 */
	private void showIcons() {
		MapSettings mapSettings = SettingsService.INSTANCE.getMapSettings();

		int whiteVisibility = View.INVISIBLE;
		int darkVisibility = View.VISIBLE;

		if (mapSettings.whiteIconsRequired()) {
			whiteVisibility = View.VISIBLE;
			darkVisibility = View.INVISIBLE;
		}

		showIcons(mapSettings, darkVisibility, whiteVisibility);

		// With night mode disabled all four toggle icons are hidden, overriding the pair made
		// visible just before.
		if (!mapSettings.isNightModeEnabled()) {
			hideNightModeIcons();
		}

		// The location button visibility set above is overridden here according to whether a
		// location request is running.
		showLocationsIcons(darkVisibility, whiteVisibility);
	}

	private void showIcons(MapSettings mapSettings, int darkVisibility, int whiteVisibility) {
		compassFabNight.setVisibility(whiteVisibility);
		imgMyLocationNight.setVisibility(whiteVisibility);
		settingsNight.setVisibility(whiteVisibility);

		compassFab.setVisibility(darkVisibility);
		imgMyLocation.setVisibility(darkVisibility);
		settings.setVisibility(darkVisibility);

		// Only the toggle icon matching the current night mode state is shown, in the active
		// colour set.
		if (mapSettings.isNightModeOn()) {
			nightModeOn.setVisibility(darkVisibility);
			nightModeOff.setVisibility(View.INVISIBLE);

			nightModeOnNight.setVisibility(whiteVisibility);
			nightModeOffNight.setVisibility(View.INVISIBLE);
		} else {
			nightModeOn.setVisibility(View.INVISIBLE);
			nightModeOff.setVisibility(darkVisibility);

			nightModeOnNight.setVisibility(View.INVISIBLE);
			nightModeOffNight.setVisibility(whiteVisibility);
		}
	}

	private void hideNightModeIcons() {
		nightModeOff.setVisibility(View.INVISIBLE);
		nightModeOn.setVisibility(View.INVISIBLE);
		nightModeOffNight.setVisibility(View.INVISIBLE);
		nightModeOnNight.setVisibility(View.INVISIBLE);
	}

	private void showLocationsIcons(int darkVisibility, int whiteVisibility) {
		// While a request runs, the active set shows its spinner and both buttons are hidden;
		// otherwise spinners are GONE and the active button is shown.
		if (LocationService.getInstance().isRequesting()) {
			progressBarLocation.setVisibility(darkVisibility);
			progressBarLocationNight.setVisibility(whiteVisibility);

			imgMyLocation.setVisibility(View.INVISIBLE);
			imgMyLocationNight.setVisibility(View.INVISIBLE);
		} else {
			progressBarLocation.setVisibility(View.GONE);
			progressBarLocationNight.setVisibility(View.GONE);

			imgMyLocation.setVisibility(darkVisibility);
			imgMyLocationNight.setVisibility(whiteVisibility);
		}
	}

	/**
	 * Recomputes the two visibilities from the settings with the same rule as showIcons, for
	 * callers that have no MapSettings at hand.
	 */
	private void showLocationsIcons() {
		boolean whiteIcons = SettingsService.INSTANCE.getMapSettings().whiteIconsRequired();
		int darkVisibility = View.VISIBLE;
		int whiteVisibility = View.INVISIBLE;

		if (whiteIcons) {
			darkVisibility = View.INVISIBLE;
			whiteVisibility = View.VISIBLE;
		}

		showLocationsIcons(darkVisibility, whiteVisibility);
	}

	/**
	 * A manual toggle turns automatic night mode off with a notice, saves, and reapplies the
	 * settings, which also unregisters the light sensor.
	 */
	private void toggleNightMode() {
		MapSettings mapSettings = SettingsService.INSTANCE.getMapSettings();

		mapSettings.toggleNightMode();

		if(mapSettings.isNightModeAuto()) {
			Toast.makeText(getContext(), R.string.map_night_mode_auto_deactivated, Toast.LENGTH_LONG).show();
			mapSettings.setNightModeAuto(false);
		}

		SettingsService.INSTANCE.saveMapSettings();

		applyMapSettings();
	}

	private void setNightModeAuto(boolean value) {
		// Acts only when the wanted state differs from the listener's registered flag, so repeated
		// calls do nothing; before onMapReady the listener is null and nothing happens. Without a
		// sensor manager or light sensor the flag stays unchanged.
		if ((nightModeSensorListener != null) && (value != nightModeSensorListener.isRegistered())) {

			SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);

			if (sensorManager != null) {
				Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

				if (lightSensor != null) {
					if (value) {
						sensorManager.registerListener(nightModeSensorListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
						nightModeSensorListener.setRegistered(true);
					} else {
						sensorManager.unregisterListener(nightModeSensorListener);
						nightModeSensorListener.setRegistered(false);
					}
				}
			}
		}
	}

	/**
	 * True only when a default light sensor exists; needs an attached fragment because it reads
	 * getContext.
	 */
	public boolean isLightSensorAvailable() {
		SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);

		if (sensorManager != null) {

			Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
			return lightSensor != null;
		}

		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mapView != null) {
			mapView.onResume();
		}
		if (googleMap != null) {
			// Re-registers the sensor only once the map is ready, because the listener is created
			// in onMapReady.
			setNightModeAuto(SettingsService.INSTANCE.getMapSettings().isNightModeAuto());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mapView != null) {
			mapView.onPause();
		}
		// Always unregisters on pause without touching the stored setting, so onResume can
		// register again.
		setNightModeAuto(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The MapView may already be null here because onDestroyView destroys and drops it.
		if (mapView != null) {
			mapView.onDestroy();
		}
	}

	public void updateMap() {
		updateMap(true);
	}

	/**
	 * With all set, every marker and cluster is rebuilt from the filtered orders; otherwise only
	 * the old position marker is removed. Both paths then add the position marker at the last
	 * location, if there is one.
	 */
	private void updateMap(boolean all) {
		if (all) {
			// googleMap.clear also removes the position marker, which is why it is always added
			// again below.
			clear();

			clusterManager.addItems(orderAdapter.getFilteredOrders());
			clusterManager.cluster();
		} else {
			if (myPositionMarker != null) {
				myPositionMarker.remove();
			}
		}

		Location lastLocation = LocationService.getInstance().getLastLocation();

		if (lastLocation != null) {
			if (googleMap != null) {
				myPositionMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())).title(inflatedView.getContext().getString(R.string.my_position)).icon(myPositionDrawable));
				myPositionMarker.setTag(null);
			}
		}
		// A location update ends any running request, so the location buttons are refreshed.
		showLocationsIcons();
	}

	/**
	 * Exceptions while clearing are logged and swallowed so updateMap still adds the orders again.
	 */
	private void clear() {
		try {
			googleMap.clear();
			orderClusterRenderer.clear();
			clusterManager.clearItems();
		} catch (Exception e) {
			Bugfender.e(WfcApplicationKt.getTAG(this), Log.getStackTraceString(e));
		}
	}

	/**
	 * Draws the drawable into a square ARGB bitmap of iconSize times sizeFactor, cut to an int;
	 * for example iconSize 96 and factor 0.375 gives 36 by 36 pixels.
	 */
	private BitmapDescriptor getBitmapDescriptor(int drawableRes, double sizeFactor) {
		Drawable drawable = getResources().getDrawable(drawableRes);
		drawable.setBounds(0, 0, (int) (iconSize * sizeFactor), (int) (iconSize * sizeFactor));
		Bitmap orderBitmap = Bitmap.createBitmap((int) (iconSize * sizeFactor), (int) (iconSize * sizeFactor), Bitmap.Config.ARGB_8888);
		drawable.draw(new Canvas(orderBitmap));
		return BitmapDescriptorFactory.fromBitmap(orderBitmap);
	}

	@Override
	public void updateCamera() {
		try {
			if (orderAdapter.getSelectedOrder() != null) {
				// Centres on the selected order's consumer address, keeps the current zoom and
				// resets tilt and bearing to 0; any failure along the chain is caught and logged.
				final CameraUpdate center = CameraUpdateFactory.newCameraPosition(new CameraPosition(orderAdapter.getSelectedOrder().getAddressByType(AddressType.CONSUMER).getLocation().getCoordinates().getAsLatLng(), googleMap.getCameraPosition().zoom, 0, 0));

				googleMap.animateCamera(center);
			}
		} catch (Exception e) {
			Bugfender.e(WfcApplicationKt.getTAG(this), "MapFragment#updateCamera, ex=" + e);
		}
	}

	/**
	 * Fits the camera to every filtered order plus the last location; with no orders it centres on
	 * the last location or DEFAULT_POSITION at DEFAULT_ZOOM_LEVEL. Skipped while blockCameraInit
	 * is true.
	 */
	private void cameraBoxingIn() {
		if (!blockCameraInit) {
			if (orderAdapter.getFilteredOrders().size() > 0) {
				LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
				for (Order order : orderAdapter.getFilteredOrders()) {
					boundsBuilder.include(order.getAddressByType(AddressType.CONSUMER).getLocation().getCoordinates().getAsLatLng());
				}

				Location lastLocation = LocationService.getInstance().getLastLocation();
				if (lastLocation != null) {
					boundsBuilder.include(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
				}

				// Bounds padding is 0, but the map padding set by resizeIcons still keeps markers
				// clear of the edges.
				final CameraUpdate center = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 0);

				googleMap.animateCamera(center, new GoogleMap.CancelableCallback() {
					@Override
					public void onFinish() {
						blockCameraInit = true;
					}

					@Override
					public void onCancel() {
						blockCameraInit = false;
					}
				});
			} else {
				Location lastLocation = LocationService.getInstance().getLastLocation();

				if (lastLocation != null) {
					final CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), DEFAULT_ZOOM_LEVEL);
					googleMap.animateCamera(center);
				} else {
					final CameraUpdate center = CameraUpdateFactory.newLatLngZoom(DEFAULT_POSITION, DEFAULT_ZOOM_LEVEL);
					googleMap.animateCamera(center);
				}
			}
		}
	}

	@Override
	public void initCamera() {
		if (orderAdapter.getSelectedOrder() != null) {
			updateCamera();
		} else {
			cameraBoxingIn();
		}
	}


	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && isResumed() && googleMap != null) {
			if (clusterManager != null && clusterManager.getMarkerCollection().getMarkers().size() + clusterManager.getClusterMarkerCollection().getMarkers().size() == 0) {
				updateMap();
			}
			initCamera();
		}
	}

	@Override
	public void onOrderSelectionChanged(@Nullable Order currentSelection) {
		if (googleMap != null) {
			// A negative position means the selection is not in the adapter's list; then the
			// directions button is hidden and no scrolling happens.
			if (currentSelection != null && orderAdapter.getItemPosition(currentSelection) >= 0) {
				// Jumps first so the target row is near, then after 500 ms smooth-scrolls it to
				// the top; errors in the delayed scroll are logged and ignored.
				recyclerView.scrollToPosition(orderAdapter.getItemPosition(currentSelection));

				Handler handler = new Handler();
				handler.postDelayed(() -> {
					try {
						smoothScroller.setTargetPosition(orderAdapter.getItemPosition(currentSelection));
						recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
					} catch (Exception e) {
						Bugfender.d(WfcApplicationKt.getTAG(this), "Problem in der Map. Keine Ahnung was hier schief geht. Einfach mal schlucken und loggen...\n\n" + e.getMessage());
					}
				}, 500);

				imgDirections.setVisibility(View.VISIBLE);
			} else {
				imgDirections.setVisibility(View.GONE);
			}

			// The renderer updates the marker icons before the camera recentres on the new
			// selection.
			updateSelection(currentSelection);
			updateCamera();
		}
	}

	@Override
	public void onOrderDataSetChanged(List<Order> filteredOrders) {
		// The hint is updated even before the map is ready; the map is rebuilt only once it
		// exists.
		if (filteredOrders.size() > 0) {
			tvNoOrdersFound.setVisibility(View.GONE);
		} else {
			tvNoOrdersFound.setVisibility(View.VISIBLE);
		}

		if (googleMap != null) {
			updateMap();
		}
	}

	public BitmapDescriptor getSelectedOrderDrawable() {
		return selectedOrderDrawable;
	}

	public BitmapDescriptor getOrderDrawable() {
		return orderDrawable;
	}

	/**
	 * adjust = (dividerPosition + 1) / 2, so 0 to 0.66 maps to 0.5 to 0.83. For example position
	 * 0.5 and iconSize 96 give adjust 0.75, padding 36 on the sides and bottom and 90 on top, and
	 * icons of 72, 36 and 54 pixels.
	 */
	public void resizeIcons(float dividerPosition) {
		float adjust = (dividerPosition + 1.0f)/2;
		googleMap.setPadding((int) (iconSize * adjust*0.5), (int) (iconSize * adjust*1.25), (int) (iconSize * adjust*0.5), (int) (iconSize * adjust*0.5));

		myPositionDrawable = getBitmapDescriptor(R.drawable.ic_person_pin_accent_48dp, 1.0 * adjust);
		orderDrawable = getBitmapDescriptor(R.drawable.map_marker_night, 0.5 * adjust);
		selectedOrderDrawable = getBitmapDescriptor(R.drawable.map_marker_selected, 0.75 * adjust);

		// Markers are rebuilt only once the renderer exists, so they are drawn again after the
		// icons change.
		if (googleMap != null && orderClusterRenderer != null) {
			updateMap();
		}
	}

	@Override
	public void onDividerMoveFinished(float position) {
		resizeIcons(position);

		Order order = OrderService.getInstance().getOrderAdapter().getSelectedOrder();

		if (order != null && orderAdapter.getItemPosition(order) >= 0) {
			recyclerView.scrollToPosition(orderAdapter.getItemPosition(order));
		}

		updateCamera();

		// The pre-draw listener from onMapReady reads this stored value each time it sets the
		// guideline.
		SettingsService.INSTANCE.getMapSettings().setDividerPosition(position);
		SettingsService.INSTANCE.saveMapSettings();
	}

	private void updateSelection(Order currentSelection) {
		orderClusterRenderer.updateSelection(currentSelection);
	}

	@Override
	public void onCameraMove() {
		// Any camera move lifts the block, so the next initCamera may fit the orders again.
		blockCameraInit = false;
		// Turns the compass the other way from the map bearing so it tracks north; a bearing of 90
		// gives a rotation of -90.
		compassFab.setRotation(googleMap.getCameraPosition().bearing * -1);
		compassFabNight.setRotation(googleMap.getCameraPosition().bearing * -1);
	}

	@Override
	public void onLocationChanged(Location location) {
		if (SettingsService.INSTANCE.getMapSettings().whiteIconsRequired()) {
			imgMyLocationNight.setVisibility(View.VISIBLE);
		} else {
			imgMyLocation.setVisibility(View.VISIBLE);
		}
		progressBarLocation.setVisibility(View.GONE);
		progressBarLocationNight.setVisibility(View.GONE);

		updateMap(false);
		updateCamera();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (orderAdapter != null) {
			orderAdapter.removeOrderSelectionCallback(this);
			orderAdapter.removeOrderDataSetChangedCallback(this);
		}
		LocationService.getInstance().removeCallback(this);
		if (mapView != null) {
			mapView.onDestroy();
			mapView = null;
		}
		googleMap = null;
		orderClusterRenderer = null;
	}
}
