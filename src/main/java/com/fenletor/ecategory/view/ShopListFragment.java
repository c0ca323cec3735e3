/*
 * Shows a scrolling list of shops filled by ShopAdapter, with the text colour given to the
 * adapter. onCreateView inflates the layout, finds the list and attaches the adapter and a scroll
 * listener in one pass. The list is rebuilt each time the view is created.
 */
package com.fenletor.ecategory.view;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.fenletor.ecategory.adapter.ShopAdapter;
import com.fenletor.signage.R;

public class ShopListFragment extends Fragment {

    public ListView mListView;
	/**
	 * Opaque black in ARGB. It is read only when onCreateView builds the adapter, so setFontColor
	 * must be called before the view is created; later calls do not recolour a list already shown.
	 */
	int fontColor = 0xFF000000;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.ecat_shop_list, container, false);
		ListView shopListView = (ListView)view.findViewById(R.id.shopList);
		
		// Pauses image loading while the user drags the list (true), but not during a fling
		// (false), so images keep loading as the list coasts.
		PauseOnScrollListener mPauseOnScrollListener = new PauseOnScrollListener(ImageLoader.getInstance(), true, false);
		shopListView.setAdapter(new ShopAdapter(getActivity(), fontColor));
		shopListView.setDividerHeight(1);
		shopListView.setOnScrollListener(mPauseOnScrollListener);
    	return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

	public int getFontColor() {
		return fontColor;
	}

	public void setFontColor(int fontColor) {
		this.fontColor = fontColor;
	}    
    public void onDestroyView() {
		super.onDestroyView();
    	
    }
}
