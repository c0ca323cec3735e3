/*
 * Shows the category grid, and each time the view is created it hands the activity and the
 * configured font colour to a new CategoryAdapter.
 */
package com.fenletor.ecategory.view;

import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenletor.ecategory.adapter.CategoryAdapter;
import com.fenletor.signage.R;

public class HomeFragment extends Fragment{
	public static final String BG_IMAGE_URL = "backgroundImageURL";
	public static final String FONT_COLOR = "fontColor";
	String backgroundImageURL;
	/**
	 * Defaults to black. setFontColor must be called before onCreateView for the grid to use
	 * another colour, because the int value is passed into the adapter when the adapter is built.
	 */
	private int fontColor = Color.BLACK;
	ImageLoader imageLoader = ImageLoader.getInstance();
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(
                R.layout.ecat_home, container, false);
        // The grid gets a fresh adapter on every view creation, so a colour changed later shows up
        // only after the view is recreated.
        GridView gridview = (GridView) rootView.findViewById(R.id.categoryGrid);
        CategoryAdapter aAdapter = new CategoryAdapter(getActivity(), fontColor);
    	gridview.setAdapter(aAdapter);
        return rootView;
    }

	public int getFontColor() {
		return fontColor;
	}

	public void setFontColor(int fontColor) {
		this.fontColor = fontColor;
	}
	public String getBackgroundImageURL() {
		return backgroundImageURL;
	}

	public void setBackgroundImageURL(String backgroundImageURL) {
		this.backgroundImageURL = backgroundImageURL;
	}
}
