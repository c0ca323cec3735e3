/*
 * Shows all shops as markers on a Google map, which sits in a child SupportMapFragment, and zooms
 * onto the shop flagged as target. onActivityCreated puts a fresh map fragment into R.id.map. On
 * each resume, if Play services report success, setupMapOptions fetches the map once and
 * buildShopList adds markers from ECatalogHelper while collecting the target's position in the
 * bounds builder. updateCamera then animates to the centre of those bounds. The back button clears
 * the target flag and pops the back stack.
 */
package com.fenletor.ecategory.view;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.LatLngBounds.Builder;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fenletor.ecategory.ECatalogHelper;
import com.fenletor.ecategory.data.Shop;
import com.fenletor.signage.R;

import java.util.List;

@SuppressLint("NewApi")
public class MapDetailFragment extends Fragment {
	public static final String TAG = MapDetailFragment.class.getSimpleName();
	private SupportMapFragment mMapFragment = null;
	private GoogleMap mMap = null;
	private Shop targetShop;
	private Builder builderLatLng = null;
	private LatLngBounds HONGKONG = new LatLngBounds(new LatLng(22.231904, 113.908782), new LatLng(22.498601, 114.378448));
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	// Inflate the layout for this fragment
        View rootView = inflater.inflate(
                R.layout.ecat_shop_map, container, false);
        
        rootView.findViewById(R.id.mapBack).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing the flag stops this shop from counting as the target the next time the
				// shared shop list is read.
				if (targetShop != null) targetShop.setTarget(false);
				if (getFragmentManager().getBackStackEntryCount() > 0) {
					getFragmentManager().popBackStackImmediate();
				}
			}
        	
        });
        return rootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	mMapFragment = SupportMapFragment.newInstance();
    	// Cleared so that the next setupMapOptions fetches the map from the new child fragment.
    	mMap = null;
		FragmentTransaction fragmentTransaction =
            getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.map, mMapFragment);
        fragmentTransaction.commit();
    }
    
    private void setupMapOptions() {
		// This runs once per map fragment. mMap and builderLatLng are kept across later resumes.
		if (mMap == null) {
			mMap = mMapFragment.getMap();
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		
			// Jumps without animation to the centre of the HONGKONG bounds before any shop is
			// known.
			updateCamera(false, HONGKONG);
			builderLatLng = new LatLngBounds.Builder();
		}
	}
	
	private void updateCamera() {
		updateCamera(true, builderLatLng.build());
	}
	
	private void updateCamera(boolean animate, LatLngBounds target) {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point displaySize = new Point();
		display.getSize(displaySize);
		// Zoom is fixed at 18 and only the centre of the bounds is used, so two far-apart targets
		// still get zoom 18 on their midpoint.
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(target.getCenter(), 18.0f);
		
		if (animate) {
			mMap.animateCamera(cameraUpdate);
		} else {
			mMap.moveCamera(cameraUpdate);
		}
	}
	
	public void buildShopList() {
		List<Shop> shopList = ECatalogHelper.getShopList();
		for (Shop s : shopList) {
			mMap.addMarker(new MarkerOptions()
					.position(new LatLng(s.getLat(), s.getLng()))
					.title(s.getName())
					.snippet(s.getAddressTC())
					.alpha(0.9f)
					);
			// Every flagged shop is added to the bounds, and the last one becomes targetShop; with
			// one target, the camera centres exactly on it.
			if (s.isTarget()) {
				targetShop = s;
				builderLatLng.include(new LatLng(targetShop.getLat(), targetShop.getLng()));
			}
		}
	}
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Without Play services the map is never set up, so mMap stays null and no markers are
    	// added.
    	if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
			setupMapOptions();
			buildShopList();
			updateCamera();
		}	
    }
    
    @Override
    public void onDestroyView() {
    	// The child map is removed only when this fragment itself is being removed, not when only
    	// its view is torn down. The manager that added it is stopped by now, so state loss is allowed.
    	if (mMapFragment != null && this.isRemoving()) {
			getChildFragmentManager().beginTransaction().remove(mMapFragment).commitAllowingStateLoss();
    	}
    	super.onDestroyView();
    }
}
