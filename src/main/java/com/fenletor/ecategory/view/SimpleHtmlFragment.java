/*
 * Shows a fixed HTML string in a SignageWebView with a transparent background. The HTML and its
 * base URL are taken from the fields once, when the view is created.
 */
package com.fenletor.ecategory.view;

import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenletor.view.SignageWebView;

public class SimpleHtmlFragment extends Fragment {
	
	/**
	 * Empty defaults mean that if the setters are never called, the view loads an empty page
	 * instead of passing null content.
	 */
	private String htmlString = "";
	private String serverDomain = "";
	int fontColor = android.R.color.black;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		SignageWebView view = new SignageWebView(getActivity());
		view.setBackgroundColor(Color.TRANSPARENT);
		// serverDomain is the base URL, so relative links and images in htmlString resolve against
		// it. Both fields are read only here, so set them before the view is created.
		view.loadDataWithBaseURL(serverDomain, htmlString, "text/html", "utf-8", null); 
		return view;
	}

	public String getHtmlString() {
		return htmlString;
	}

	public void setHtmlString(String htmlString) {
		this.htmlString = htmlString;
	}

	public String getServerDomain() {
		return serverDomain;
	}

	public void setServerDomain(String serverDomain) {
		this.serverDomain = serverDomain;
	}

	public int getFontColor() {
		return fontColor;
	}

	public void setFontColor(int fontColor) {
		this.fontColor = fontColor;
	}
}
