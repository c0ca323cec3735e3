/*
 * Supplies grid cells for one category's products, each showing a thumbnail and its code and name,
 * and turns a click into a dialog. Products without detail text open a gallery of their images.
 * Products with detail text open a detail dialog with the detail page, brand logo and up to three
 * price-similar suggestions, shown in a nested grid backed by a second ProductAdapter. Open
 * dialogs are recorded in view tags on the clicked view or its parent grid, so a repeated tap does
 * not stack dialogs. A suggestion grid's adapter holds the detail dialog that created it and
 * closes that dialog before opening a new one.
 */
package com.fenletor.ecategory.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.fenletor.common.AlertBuilder;
import com.fenletor.ecategory.ECatalogHelper;
import com.fenletor.ecategory.data.Brand;
import com.fenletor.ecategory.data.Category;
import com.fenletor.ecategory.data.Price;
import com.fenletor.ecategory.data.Product;
import com.fenletor.ecategory.view.GalleryView;
import com.fenletor.signage.R;
import com.fenletor.view.SignageWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@SuppressLint("NewApi")
public class ProductAdapter extends BaseAdapter{
	/**
	 * Caches a cell's child views in the cell's tag so findViewById runs once per inflated cell,
	 * not on every bind.
	 */
	private class ViewItem {
		ImageView productImage;
		TextView productName;
	}
	
	private Activity activity;
	private List<Product> productList;
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * catIndex indexes ECatalogHelper.getCategoryList(); it is used again on refresh and when
	 * building suggestions.
	 */
	int catIndex, fontColor;
	/**
	 * The detail dialog that owns the suggestion grid this adapter fills; it stays null for a
	 * top-level adapter unless the setter is called.
	 */
	AlertDialog prevAlertDialog;
	/**
	 * Base URL for detail text loaded as inline HTML, so relative links and images resolve against
	 * it; empty by default.
	 */
	private String serverDomain = "";

	public ProductAdapter() {}
	
	public ProductAdapter(Activity activity, int catIndex, int fontColor) {
		this.activity = activity;
		this.catIndex = catIndex;
		this.productList = ECatalogHelper.getCategoryList().get(catIndex).getProductList();
		this.fontColor = fontColor;
	}
	
	/**
	 * Used for the suggestion grid; catIndex is still passed so clicks inside that grid can build
	 * their own suggestions.
	 */
	public ProductAdapter(Activity activity, int catIndex, List<Product> productList, int fontColor) {
		this.activity = activity;
		this.catIndex = catIndex;
		this.productList = productList;
		this.fontColor = fontColor;
	}
	
	@Override
	public int getCount() {
		return productList.size();
	}

	@Override
	public Object getItem(int position) {
		return productList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids change whenever the list changes.
		return position;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Re-reads the category's list by catIndex, so even an adapter built with an explicit list
		// shows the whole category after a refresh.
		this.productList = ECatalogHelper.getCategoryList().get(catIndex).getProductList();
		super.notifyDataSetChanged();
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewItem viewItem;
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.ecat_product, null);
			
			viewItem = new ViewItem();
			viewItem.productImage = (ImageView) convertView.findViewById(R.id.itemImage);
			viewItem.productName = (TextView) convertView.findViewById(R.id.itemOverlayName);
			
			convertView.setTag(viewItem);
		} else {
			viewItem = (ViewItem) convertView.getTag();
		}
		
		// A recycled cell keeps its old click listener and tag until the steps below overwrite
		// them for this product.
		final Product curProduct = productList.get(position);
		
		//Image
		if (curProduct.getThumbnail().isExists()) {
			// The bitmap arrives asynchronously; only a completed load replaces the drawable, and
			// a failed or cancelled one leaves the view as it was.
			imageLoader.displayImage(curProduct.getThumbnail().getUri(), viewItem.productImage, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					StateListDrawable stateListDrawable = new StateListDrawable();
					Drawable loadedDrawable = new BitmapDrawable(activity.getResources(), loadedImage);
					LayerDrawable pressedDrawable = new LayerDrawable(new Drawable[]{loadedDrawable});
			        // Press feedback: the pressed and selected states draw the same bitmap inset
			        // by 7 px on each side, so it appears to shrink.
			        pressedDrawable.setLayerInset(0, 7, 7, 7, 7);
					stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
					stateListDrawable.addState(new int[] {android.R.attr.state_selected}, pressedDrawable);
					// StateListDrawable uses the first state that matches, so the wildcard
					// fallback must be added after the pressed and selected entries.
					stateListDrawable.addState(StateSet.WILD_CARD, loadedDrawable);
					
					((ImageView)view).setImageDrawable(stateListDrawable);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
		} else {
			// Sets a placeholder and cancels any pending load, so a recycled view does not later
			// receive an earlier product's image.
			viewItem.productImage.setImageResource(R.drawable.ic_empty);
			imageLoader.cancelDisplayTask(viewItem.productImage);
		}
		
		//Texts
		viewItem.productName.setText(curProduct.getCode() + "\n" + curProduct.getName());
		viewItem.productName.setTextColor(fontColor);
		viewItem.productImage.setPadding(3, 3, 3, 3);
		
		// Shared by the cell and the enlarge button in the detail dialog. On the cell, the tag is
		// the ViewItem, so the gallery dialog is tracked on the parent grid. On the enlarge
		// button, which has no tag, the dialog is tracked on the button itself.
		final View.OnClickListener showLargeImage = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog prevDialog = null;
				
				// Views already tagged with something else keep the dialog on the parent instead
				if (v.getTag() != null && !(v.getTag() instanceof AlertDialog)) {
					if (parent.getTag() == null || parent.getTag() instanceof AlertDialog) 
						prevDialog = (AlertDialog)parent.getTag();
				} else {
					prevDialog = (AlertDialog)v.getTag();
				}
				
				// Opens a gallery only when no tracked dialog is still showing; this blocks
				// duplicate dialogs from quick repeated taps.
				if (prevDialog == null || !prevDialog.isShowing()) {
					GalleryView galleryView = GalleryView.getInstance(activity).init();
					galleryView.setImageList(curProduct.getImageList());
					ViewGroup viewGroup = galleryView.create();
					AlertDialog.Builder builder = new AlertBuilder(activity);
					
					builder.setTitle(curProduct.getName())
					.setView(viewGroup)
					.setPositiveButton(android.R.string.ok, null);
					
					AlertDialog galleryAlertDialog = builder.create();
					galleryAlertDialog.show();
					
					// Records the new dialog in the same place the lookup above read from.
					if (v.getTag() != null && !(v.getTag() instanceof AlertDialog)) {
						if (parent.getTag() == null || parent.getTag() instanceof AlertDialog) 
							parent.setTag(galleryAlertDialog);
					} else {
						v.setTag(galleryAlertDialog);
					}
				}
			}
		};
		
		//Image Click
		if (curProduct.getDetail().isEmpty())
			convertView.setOnClickListener(showLargeImage);
		else
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Set only on suggestion-grid adapters: it closes the detail dialog this
					// suggestion sits in, and that dialog's dismiss listener clears its own grid's
					// tag.
					if (prevAlertDialog != null && prevAlertDialog.isShowing()) {
						prevAlertDialog.dismiss();
					}
					// The parent grid's tag holds this grid's open detail dialog, or a gallery
					// dialog opened from one of its cells.
					AlertDialog prevDialog = (AlertDialog) parent.getTag();
					if (prevDialog == null || !prevDialog.isShowing()) {
						// The cell stays disabled until the dialog's dismiss listener enables it
						// again.
						v.setEnabled(false);
						LinearLayout wrapper = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.dialog_product_detail, null);
						ImageView productImage = (ImageView) wrapper.findViewById(R.id.productImage);
						SignageWebView productDetail = (SignageWebView) wrapper.findViewById(R.id.productDetail);
						TextView productName = (TextView) wrapper.findViewById(R.id.productName);
						ImageView brandLogo = (ImageView) wrapper.findViewById(R.id.brandLogo);
						TextView productCode = (TextView) wrapper.findViewById(R.id.productCode);
						ImageButton productImageEnlarge = (ImageButton) wrapper.findViewById(R.id.productImageEnlarge);
						
						GridView youMayAlsoLikeGrid = (GridView) wrapper.findViewById(R.id.productGrid);
						TextView youMayAlsoLikeTextView = (TextView) wrapper.findViewById(R.id.productYouMayAlsoLike);
						
						//Setting texts
						productName.setText(curProduct.getName());
						
						//Setting Events
						productImageEnlarge.setOnClickListener(showLargeImage);
						
						//Setting product details
						switch(ImageDownloader.Scheme.ofUri(curProduct.getDetailTC())) {
							// HTTP and HTTPS detail values are loaded as URLs; any other value is
							// treated as inline HTML.
							case HTTP:
							case HTTPS:
								productDetail.loadUrl(curProduct.getDetailTC());
								break;
							default:
								String htmlString = curProduct.getDetailTC();
								productDetail.loadDataWithBaseURL(serverDomain, htmlString, "text/html", "utf-8", null);
						}
						productDetail.setVerticalScrollBarEnabled(true);
						productDetail.setScrollbarFadingEnabled(false);
						productDetail.setBackgroundColor(Color.TRANSPARENT);
						// The dimension's pixel value is used as the WebView default font size.
						productDetail.getSettings().setDefaultFontSize(activity.getResources().getDimensionPixelOffset(com.fenletor.common.R.dimen.ecat_product_detail_webview_text_size));
						productDetail.getSettings().setBuiltInZoomControls(false);
						
						Brand brand = ECatalogHelper.findBrandById(curProduct.getBrand());
						imageLoader.displayImage(brand.getImage().getUri(), brandLogo);
						
						productCode.setText(curProduct.getCode());
						
						AlertDialog.Builder builder = new AlertBuilder(activity);
						
						builder.setView(wrapper)
						.setPositiveButton(android.R.string.ok, null);
						
						AlertDialog productDetailAlertDialog = builder.create();
						
						// On dismiss, the cell is enabled again and the parent tag is cleared so
						// the next click can open a new dialog.
						productDetailAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								v.setEnabled(true);
								parent.setTag(null);
							}
						});
						
						imageLoader.displayImage(curProduct.getThumbnail().getUri(), productImage);
						
						List<Product> youMayAlsoLike = getYouMayAlsoLike(curProduct);
						if (youMayAlsoLike.size() > 0) {
							// The nested adapter gets this dialog, so tapping a suggestion first
							// closes this dialog and then opens the suggestion's own detail.
							ProductAdapter adapter = new ProductAdapter(activity, catIndex, youMayAlsoLike, fontColor);
							adapter.setProductDetailAlertDialog(productDetailAlertDialog);
							youMayAlsoLikeGrid.setAdapter(adapter);
						} else {
							youMayAlsoLikeGrid.setVisibility(View.GONE);
							youMayAlsoLikeTextView.setVisibility(View.GONE);
						}
						
						// The tag is set before show() so any later click on this grid sees the
						// open dialog.
						parent.setTag(productDetailAlertDialog);
						productDetailAlertDialog.show();
					}
				}
			});
		
		return convertView;
	}
	
	/**
	 * Picks suggestions from the same category whose first unit price is within 50%-150% of this
	 * product's, excluding the same code. A price of 100 keeps 50 to 150 inclusive. Products
	 * without a price get and give no suggestions.
	 */
	private List<Product> getYouMayAlsoLike(Product product) {
		List<Product> tempProductList = new ArrayList<Product>();
		if (product.getPriceList().isEmpty()) return tempProductList;
		// Only the first price entry counts; with a price of 80, the bounds computed below are 40
		// and 120.
		double curPrice = product.getPriceList().get(0).getUnitPrice();
		
		// Candidates come from the whole category list by catIndex, not from this adapter's own
		// list.
		for (Product p : ECatalogHelper.getCategoryList().get(catIndex).getProductList()) {
			if (p.getPriceList().isEmpty()) continue;
			double price = p.getPriceList().get(0).getUnitPrice();
			double min = (curPrice * 0.5);
			double max = (curPrice * 1.5);
			
			// A candidate must also carry the same category value as the product.
			if ((price >= min && price <= max) && !p.getCode().equals(product.getCode()) && p.getCategory().equals(product.getCategory()))
				tempProductList.add(p);
		}
		
		List<Product> youMayAlsoLike = new ArrayList<Product>();
		
		Random r = new Random();
		// With 3 or fewer candidates, all of them are returned in list order. With more, three
		// distinct ones are drawn at random.
		if (tempProductList.size() > 3) {
			// i advances only when a new product is added; with 5 candidates, a repeated draw is
			// discarded and drawn again.
			for (int i = 0; i < 3; ) {
				// Draws from indexes 0 to size-1. With more than 3 candidates there are at least 3
				// distinct indexes, so the loop always ends.
				int rIndex = r.nextInt(tempProductList.size());
				Product p = tempProductList.get(rIndex);
				if (!youMayAlsoLike.contains(p)) {
					youMayAlsoLike.add(p);
					i++;
				}
			}
		} else {
			youMayAlsoLike = tempProductList;
		}
		
		return youMayAlsoLike;
	}

	/**
	 * Returns the detail dialog that owns this suggestion grid, or null.
	 */
	public AlertDialog getProductDetailAlertDialog() {
		return prevAlertDialog;
	}

	public void setProductDetailAlertDialog(AlertDialog productDetailAlertDialog) {
		this.prevAlertDialog = productDetailAlertDialog;
	}

	public String getServerDomain() {
		return serverDomain;
	}

	public void setServerDomain(String serverDomain) {
		this.serverDomain = serverDomain;
	}
}
