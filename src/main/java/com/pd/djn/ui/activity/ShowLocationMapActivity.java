/*
 * Shows one place on a Baidu map, either from a "longitude,latitude" string passed in the intent
 * or by geocoding an address text when that string is absent. Both paths end in showPoint2Map,
 * which centres the map and leaves a single marker titled with the address. Tapping the marker
 * opens an info window with that title; tapping the map or the window closes it again. The
 * geocoder and map view made in onCreate are released in onDestroy.
 */
package com.pd.djn.ui.activity;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.pd.djn.R;
import com.pd.cow_outletplugin.common.Utils;
import com.pd.util.StringUtils;
import com.pd.djn.util.TelephoneInfo;

/**
 * 显示地址
 * 
 */
public class ShowLocationMapActivity extends BaseActivity {

	private String address;
	private String gps;
	private MapView bmapView;
	/**
	 * Marker icon shared by every marker from showPoint2Map; it is set in onCreate before either
	 * path can call that method.
	 */
	BitmapDescriptor bitmapNomal = null;

	/**
	 * Last info window shown; stays null until the first marker tap, which lets a map tap know
	 * whether there is anything to hide.
	 */
	private InfoWindow infoWindow;

	private GeoCoder mSearch ;  
	private BaiduMap baiduMap;
	private String title;
	/**
	 * Only forward geocoding is requested, so the reverse callback is left empty; a null or failed
	 * result shows a toast and leaves the map unchanged.
	 */
	OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {

		public void onGetGeoCodeResult(GeoCodeResult result) {
			if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
				Toast.makeText(ShowLocationMapActivity.this
						.getApplicationContext(), R.string.no_result,
						Toast.LENGTH_LONG).show();
			} else {
				LatLng point = result.getLocation();
				showPoint2Map(point);

			}
		}

		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_show_location_map);
		super.onCreate(savedInstanceState);
		address = getIntent().getStringExtra("message");
		title = getIntent().getStringExtra("nickname");
		gps = getIntent().getStringExtra("gps");
		// The nickname extra may hold a phone number, in which case the title shows the matching
		// contact name instead.
		if(Utils.isPhoneNumber(title)){
			title = TelephoneInfo.getContactNameByPhoneNumber(getApplicationContext(), title);
		}
		setTitleBarText(title);
		bmapView = (MapView) findViewById(R.id.bmapView);
		baiduMap = bmapView.getMap();
		bitmapNomal = BitmapDescriptorFactory
				.fromResource(R.drawable.icon_gcoding_normal);
		baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(listener);

		baiduMap.setOnMarkerClickListener(onMarkerClickListener);
		// 地图监听事件
		baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {

			@Override
			public boolean onMapPoiClick(MapPoi poi) {
				// Returning false leaves POI taps unhandled.
				return false;
			}

			@Override
			public void onMapClick(LatLng point) {
				if (infoWindow != null)
					baiduMap.hideInfoWindow();
			}
		});
		if (StringUtils.isNull(gps)) {

			// No coordinates were passed, so the map waits for the geocoder listener to place the
			// marker.
			mSearch.geocode(new GeoCodeOption().city("").address(address));
		} else {
			// Expects "longitude,latitude": for "116.40,39.91" the point is LatLng(39.91, 116.40),
			// since LatLng takes latitude first.
			String[] ll = gps.split(",");
			LatLng point = new LatLng(Double.parseDouble(ll[1]),
					Double.parseDouble(ll[0]));
			showPoint2Map(point);

		}

	}

	private void showPoint2Map(LatLng point) {
		MapStatus mMapStatus = new MapStatus.Builder().target(point).zoom(14)
				.build();
		baiduMap.setMapStatus(MapStatusUpdateFactory
				.newMapStatus(mMapStatus));
		OverlayOptions option = new MarkerOptions().position(point)
				.icon(bitmapNomal).title(address);
		// Clearing first keeps exactly one marker on the map even if this is called again.
		baiduMap.clear();
		baiduMap.addOverlay(option);

	}

	/**
	 * 点击地图上标记事件的监听器。
	 */
	private BaiduMap.OnMarkerClickListener onMarkerClickListener = new BaiduMap.OnMarkerClickListener() {

		@Override
		public boolean onMarkerClick(Marker marker) {
			TextView tv = new TextView(getApplicationContext());
			tv.setBackgroundResource(R.drawable.map_infowindow_bg);
			tv.setPadding(15, 5, 15, 5);
			tv.setText(marker.getTitle());
			// Projects the marker position to screen pixels and back to a map coordinate, which
			// becomes the info window anchor.
			LatLng ll = baiduMap.getProjection().fromScreenLocation(
					baiduMap.getProjection().toScreenLocation(
							marker.getPosition()));

			BitmapDescriptor bitmap = BitmapDescriptorFactory.fromView(tv);
			// The -60 vertical offset moves the window away from the marker point; tapping the
			// window hides it.
			infoWindow = new InfoWindow(bitmap, ll, -60,
					new InfoWindow.OnInfoWindowClickListener() {

						@Override
						public void onInfoWindowClick() {
							baiduMap.hideInfoWindow();
						}
					});
			baiduMap.showInfoWindow(infoWindow);

			// Returning true marks the tap as handled.
			return true;
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the geocoder created in onCreate and the map.
		mSearch.destroy();
		bmapView.onDestroy();
	}
}
