/*
 * Shows the products of one category in a grid between two drawers: the left drawer lists
 * categories, and the right drawer lists that category's brands. catIndex, fontColor and
 * serverDomain must be set before the view is created, because they are passed into the adapters
 * there. Two handle buttons toggle the drawers and slide along with them. onResume reopens, after
 * a short delay, whichever drawers the open flags mark.
 */
package com.fenletor.ecategory.view;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.drawerlayout.widget.DrawerLayout.DrawerListener;
import androidx.drawerlayout.widget.DrawerLayout.SimpleDrawerListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.fenletor.ecategory.ECatalogHelper;
import com.fenletor.ecategory.adapter.BrandAdapter;
import com.fenletor.ecategory.adapter.CategoryAdapter;
import com.fenletor.ecategory.adapter.ProductAdapter;
import com.fenletor.signage.R;

@SuppressLint("NewApi")
public class ProductListFragment extends Fragment {
	DrawerLayout drawerLayout;
	Button leftDrawerHandle;
	Button rightDrawerHandle;
	private int fontColor = Color.BLACK;
	/**
	 * Index into ECatalogHelper's category list, passed to all three adapters; 0 is the first
	 * category.
	 */
	private int catIndex = 0;
	private String serverDomain = "";
	private boolean leftDrawerOpen = false;
	private boolean rightDrawerOpen = false;
	
	/**
	 * Calls ECatalogHelper.resetBrand on every construction, so it always runs before onCreateView
	 * builds the brand adapter.
	 */
	public ProductListFragment() {
		ECatalogHelper.resetBrand();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(
                R.layout.ecat_product_list, container, false);
        
        // One listener is shared by all three lists. With the arguments true and false, it pauses
        // image loading while a list is being scrolled but not while it is flung.
        PauseOnScrollListener mPauseOnScrollListener = new PauseOnScrollListener(ImageLoader.getInstance(), true, false);
        
        // With no categories the lists get no adapters, but the drawer handles are still wired
        // below.
        if(ECatalogHelper.getCategoryList().size()>0)
        {
	        ProductAdapter aProductAdapter = new ProductAdapter(getActivity(), catIndex, fontColor);
	        aProductAdapter.setServerDomain(serverDomain);
	        GridView gridView = (GridView) rootView.findViewById(R.id.productGrid);
	    	gridView.setAdapter(aProductAdapter);
	    	gridView.setOnScrollListener(mPauseOnScrollListener);
	        
	        CategoryAdapter sAdapter = new CategoryAdapter(getActivity(), fontColor, catIndex);
	    	ListView drawerList = (ListView) rootView.findViewById(R.id.left_drawer);
	    	drawerList.setAdapter(sAdapter);
	    	drawerList.setOnScrollListener(mPauseOnScrollListener);
	    	
	    	// The brand list for catIndex is passed together with the grid's product adapter, so
	    	// the brand adapter can reach the grid's adapter.
	    	BrandAdapter bAdapter = new BrandAdapter(getActivity(), ECatalogHelper.getCategoryBrand(catIndex), aProductAdapter);
	    	ListView brandDrawerList = (ListView) rootView.findViewById(R.id.right_drawer);
	    	brandDrawerList.setAdapter(bAdapter);
	    	brandDrawerList.setOnScrollListener(mPauseOnScrollListener);
        }
    	
    	leftDrawerHandle = (Button) rootView.findViewById(R.id.leftDrawerHandle);
    	rightDrawerHandle = (Button) rootView.findViewById(R.id.rightDrawerHandle);
    	
    	drawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer_layout);
    	
    	DrawerListener drawerToggle = new SimpleDrawerListener() {
		    @Override
		    public void onDrawerSlide(View drawerView, float slideOffset) {
		        // Move the drawer handle along with the sliding drawer
		        switch (drawerView.getId()) {
		        case R.id.left_drawer:
		        	// The handle moves by the drawer width times the slide fraction: a 300 px
		        	// drawer that is half open shifts it 150 px. The right handle moves by the
		        	// negative amount, to the left.
		        	leftDrawerHandle.setTranslationX(drawerView.getWidth()*slideOffset);
		        	// Selecting the handle on every slide keeps it selected while dragging; only
		        	// onDrawerClosed clears it.
		        	leftDrawerHandle.setSelected(true);
		        	break;
		        case R.id.right_drawer:
		        	rightDrawerHandle.setTranslationX(-drawerView.getWidth()*slideOffset);
		        	rightDrawerHandle.setSelected(true);
		        	break;
		        }
		        super.onDrawerSlide(drawerView, slideOffset);
		    }

			@Override
		    public void onDrawerClosed(View drawerView) {
		        switch (drawerView.getId()) {
		        case R.id.left_drawer:
		        	leftDrawerHandle.setSelected(false);
		        	break; 
		        case R.id.right_drawer:
		        	rightDrawerHandle.setSelected(false);
		        	break;
		        }
		        super.onDrawerClosed(drawerView);
		    }

			@Override
		    public void onDrawerOpened(View drawerView) {
		        switch (drawerView.getId()) {
		        case R.id.left_drawer:
		        	leftDrawerHandle.setSelected(true);
		        	break;
		        case R.id.right_drawer:
		        	rightDrawerHandle.setSelected(true);
		        	break;
		        }
		        super.onDrawerOpened(drawerView);
		    }
		};
		
    	// setDrawerListener replaces any listener set earlier on this layout.
    	drawerLayout.setDrawerListener(drawerToggle);
    	
    	leftDrawerHandle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each handle toggles only its own side's drawer.
				if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
					drawerLayout.closeDrawer(Gravity.LEFT);
				} else {
					drawerLayout.openDrawer(Gravity.LEFT);
				}
			}
    		
    	});
    	
    	rightDrawerHandle.setOnClickListener(new OnClickListener() {

    		@Override
			public void onClick(View v) {
    			if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
    				drawerLayout.closeDrawer(Gravity.RIGHT);
    			} else {
    				drawerLayout.openDrawer(Gravity.RIGHT);
    			}
			}
    		
    	});
    	
        return rootView;
    }
	
	@Override
	public void onResume() {
		//reopen the drawers that were open before
		Handler h = new Handler();
		// The reopen runs on this thread's looper 100 ms later, after onResume has returned. The
		// open flags change only through setLeftDrawerOpen and setRightDrawerOpen; the drawer
		// callbacks here do not update them.
		Runnable openDrawer = new Runnable() {
			
			@Override
			public void run() {
				if (rightDrawerOpen) {
					drawerLayout.openDrawer(Gravity.RIGHT);
				}
    			if (leftDrawerOpen) {
    				drawerLayout.openDrawer(Gravity.LEFT);
    			}
			}
		};
		h.postDelayed(openDrawer, 100);
    	
		super.onResume();
	}
	
	public boolean isLeftDrawerOpen() {
		return leftDrawerOpen;
	}

	public void setLeftDrawerOpen(boolean leftDrawerOpen) {
		this.leftDrawerOpen = leftDrawerOpen;
	}

	public boolean isRightDrawerOpen() {
		return rightDrawerOpen;
	}

	public void setRightDrawerOpen(boolean rightDrawerOpen) {
		this.rightDrawerOpen = rightDrawerOpen;
	}

	public int getFontColor() {
		return fontColor;
	}
	
	public void setFontColor(int fontColor) {
		this.fontColor = fontColor;
	}

	public int getCatIndex() {
		return catIndex;
	}

	public void setCatIndex(int catIndex) {
		this.catIndex = catIndex;
	}

	public String getServerDomain() {
		return serverDomain;
	}

	public void setServerDomain(String serverDomain) {
		this.serverDomain = serverDomain;
	}
}
