/*
 * Shows every image linked from an HTML string as a gallery. onCreateView reuses the shared
 * GalleryView and resets it with init, fills it with the image URLs parsed out of htmlString, and
 * clears its background.
 */
package com.fenletor.ecategory.view;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.fenletor.data.Image;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlImageViewerFragment extends Fragment {
	private String htmlString;
	private String serverDomain;
	
	/**
	 * Both fields start empty, so without setup the gallery has no images and relative paths stay
	 * as written.
	 */
	public HtmlImageViewerFragment() {
		htmlString = "";
		serverDomain = "";
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
		
		GalleryView galleryView = GalleryView.getInstance(getActivity()).init();
		galleryView.setImageList(getAllImagesFromHtml(htmlString));
		galleryView.setBackgroundResId(0);
		return galleryView.create();
    }

	public String getHtmlString() {
		return htmlString;
	}

	public void setHtmlString(String htmlString) {
		this.htmlString = htmlString;
	}

	/**  
	* <p>get all image tags' src</p>  
	* @return Image list
	*/
	private List<Image> getAllImagesFromHtml(String html) {
		List<Image> imageList = new ArrayList<Image>();
		Document doc = Jsoup.parse(html);
		// Only img tags whose src contains .png, .jpg, .jpeg or .gif, in any letter case, are
		// taken. The regex selector matches anywhere in the value, so "a.png?x=1" also qualifies.
		Elements images = doc.select("img[src~=(?i)\\.(png|jpe?g|gif)]");
		for (Element image : images) {
			String url = image.attr("src");
			// A src whose scheme the image loader does not recognise, such as "/img/a.png", gets
			// serverDomain put in front of it.
			if (ImageDownloader.Scheme.ofUri(url) == ImageDownloader.Scheme.UNKNOWN) {
				url = serverDomain + url;
			}
			imageList.add(new Image(url));
			Log.d(HtmlImageViewerFragment.class.getSimpleName(), "\nsrc : " + image.attr("src"));
			Log.d(HtmlImageViewerFragment.class.getSimpleName(), "uri : " + url);
		}
		return imageList;
	}

	public String getServerDomain() {
		return serverDomain;
	}

	public void setServerDomain(String serverDomain) {
		this.serverDomain = serverDomain;
	}
}
