/*
 * Builds a product gallery view from one shared singleton. getInstance rebinds the activity, and
 * init resets the image list, height and background. Setters then adjust these values, and create
 * inflates the layout with a main ViewPager and a thumbnail ViewPager, each fed by its own
 * ImageAdapter over the same list. Because one instance is shared, settings left by one caller
 * carry over to the next unless init is called first.
 */
package com.fenletor.ecategory.view;

import android.app.Activity;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.fenletor.data.Image;
import com.fenletor.ecategory.adapter.ImageAdapter;
import com.fenletor.signage.R;

import java.util.ArrayList;
import java.util.List;

public class GalleryView {
	/**
	 * volatile, together with the double-checked lock in getInstance, makes sure only one instance
	 * is created across threads.
	 */
	private static volatile GalleryView instance = null;
	private Activity activity;
	private int backgroundResId;
	private int viewerHeight;
	private List<Image> imageList;
	
	/**  
	* <p>get initiated activity's field</p>  
	* @param  activity. 
	* @return instance
	*/
	public static GalleryView getInstance (Activity activity) {
		if (instance == null) {
			synchronized (GalleryView.class) {
				if (instance == null) {
					instance = new GalleryView();
				}
			}
		}
		// The activity is replaced on every call, so create uses whichever activity asked last.
		instance.activity = activity;
		return instance;
	}
	
	/**  
	* <p>initiate the class field</p>  
	* @return instance
	*/
	public GalleryView init() {
		imageList = new ArrayList<Image>();
		
		viewerHeight = 0;
		backgroundResId = R.drawable.product_detail_border;
		return instance; 
	}
	
	/**  
	* <p>create the view</p>  
	* @return view
	*/
	public ViewGroup create() {
		ViewGroup view = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.dialog_product_gallery, null);
		view.setBackgroundResource(backgroundResId);
		
		ViewPager viewer = (ViewPager) view.findViewById(R.id.imagePager);
		// Zero means the viewer keeps the height set in the layout.
		if (viewerHeight != 0) {
			viewer.getLayoutParams().height = viewerHeight;
		}
		ViewPager indicator = (ViewPager) view.findViewById(R.id.indicator);
		
		ImageAdapter viewerAdapter = new ImageAdapter(activity, imageList);
		viewerAdapter.setLayoutWidth(LayoutParams.MATCH_PARENT);
		viewer.setAdapter(viewerAdapter);
		
		ImageAdapter indicatorAdapter = new ImageAdapter(activity, imageList);
		indicatorAdapter.setLayoutWidth((int) activity.getResources().getDimensionPixelOffset(com.fenletor.common.R.dimen.ecat_product_gallery_thumbnail_width_normal));
		indicatorAdapter.setParent(indicator);
		indicator.setAdapter(indicatorAdapter);
		
		// With zero or one image, the thumbnail pager is hidden and the viewer shrinks to its
		// content. With more images, each adapter is told its role and given the other pager.
		if (imageList.size() <= 1) {
			viewer.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
			indicator.setVisibility(View.GONE);
		} else {
			viewer.setPageMargin((int) activity.getResources().getDimensionPixelOffset(com.fenletor.common.R.dimen.ecat_product_gallery_page_margin));
			
			// Thumbnail spacing is added only past six images: seven images get the page margin,
			// six do not.
			if (imageList.size() > 6) 
				indicator.setPageMargin((int) activity.getResources().getDimensionPixelOffset(com.fenletor.common.R.dimen.ecat_product_gallery_page_margin));
			
			indicatorAdapter.setIndicator(true);
			indicatorAdapter.setViewerPager(viewer);
			viewerAdapter.setViewer(true);
			viewerAdapter.setIndicatorPager(indicator);
			viewerAdapter.setViewerPager(viewer);
		}
		return view;
	}
	
	public List<Image> getImageList() {
		return imageList;
	}

	public void setImageList(List<Image> imageList) {
		this.imageList = imageList;
	}

	public int getBackgroundResId() {
		return backgroundResId;
	}

	public void setBackgroundResId(int backgroundResId) {
		this.backgroundResId = backgroundResId;
	}

	public int getViewerHeight() {
		return viewerHeight;
	}

	public void setViewerHeight(int viewerHeight) {
		this.viewerHeight = viewerHeight;
	}
}
