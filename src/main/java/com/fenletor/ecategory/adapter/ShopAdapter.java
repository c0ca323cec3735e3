/*
 * Supplies list cells for every shop in ECatalogHelper's shop list, which is read once at
 * construction. Each cell shows the shop image and QR code, HTML-formatted name, address, phone
 * and business hours, and a location button. The button marks only its shop as the target on the
 * shared Shop objects, then swaps in a map fragment that can read that target.
 */
package com.fenletor.ecategory.adapter;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenletor.ecategory.ECatalogHelper;
import com.fenletor.ecategory.data.Shop;
import com.fenletor.ecategory.view.MapDetailFragment;
import com.fenletor.signage.R;

import java.util.List;

public class ShopAdapter extends BaseAdapter {
	/**
	 * Caches a cell's child views in the cell's tag so lookups happen once per inflated cell.
	 */
	private class ViewItem {
		ImageView shopImage;
		TextView shopName;
		TextView shopAddress;
		TextView shopPhone;
		TextView shopBusinessHour;
		ImageView shopQR;
		Button shopLocation;		
	}
	
	private FragmentActivity activity;
	ImageLoader imageLoader = ImageLoader.getInstance();
	List<Shop> shopList;
	int fontColor;
	
	public ShopAdapter() {}
	
	public ShopAdapter(FragmentActivity activity, int fontColor) {
		this.activity = activity;
		this.fontColor = fontColor;
		this.shopList = ECatalogHelper.getShopList();
	}

	@Override
	public int getCount() {
		return shopList.size();
	}

	@Override
	public Object getItem(int position) {
		return shopList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewItem viewItem;
		
		if (convertView == null) {
			// The root is null, so the attach flag has no effect and the inflated layout is
			// returned unattached.
			convertView = activity.getLayoutInflater().inflate(R.layout.ecat_shop, null, true);
			
			viewItem = new ViewItem();
			viewItem.shopImage = (ImageView) convertView.findViewById(R.id.shopImage);
			viewItem.shopName = (TextView) convertView.findViewById(R.id.shopName);
			viewItem.shopAddress = (TextView) convertView.findViewById(R.id.shopAddress);
			viewItem.shopPhone = (TextView) convertView.findViewById(R.id.shopPhone);
			viewItem.shopBusinessHour = (TextView) convertView.findViewById(R.id.shopBusinessHour);
			viewItem.shopQR = (ImageView) convertView.findViewById(R.id.shopQR);
			viewItem.shopLocation = (Button) convertView.findViewById(R.id.shopLocation);
			
			convertView.setTag(viewItem);
		} else {
			viewItem = (ViewItem) convertView.getTag();
		} 
		
		final Shop curShop = shopList.get(position);
		
		//Images
		if (curShop.getImage().isExists()) {
			imageLoader.displayImage(curShop.getImage().getUri(), viewItem.shopImage);
		} else {
			// Sets a placeholder and cancels any pending load, so a recycled cell cannot later
			// show another shop's image.
			viewItem.shopImage.setImageResource(R.drawable.ic_empty);
			imageLoader.cancelDisplayTask(viewItem.shopImage);
		}
		
		if (curShop.isQrCodeExists()) {
			// The QR value is passed directly to the image loader as a URI.
			imageLoader.displayImage(curShop.getQrCode(), viewItem.shopQR);
		} else {
			viewItem.shopQR.setImageResource(R.drawable.ic_empty);
			imageLoader.cancelDisplayTask(viewItem.shopQR);
		}
		
		//Texts
		viewItem.shopName.setText(Html.fromHtml(curShop.getName()));
		// Each field is parsed as HTML, so markup in the shop data is rendered as styled text.
		viewItem.shopAddress.setText(Html.fromHtml(curShop.getAddress()));
		viewItem.shopPhone.setText(Html.fromHtml(curShop.getPhone()));
		viewItem.shopBusinessHour.setText(Html.fromHtml(curShop.getBusinessHour()));
		
		//Buttons Events
		convertView.setClickable(false);
		// Re-enables the button because a recycled cell may carry a button that an earlier click
		// disabled.
		viewItem.shopLocation.setEnabled(true);
		viewItem.shopLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling the button blocks repeat taps while the map opens.
				v.setEnabled(false);
				//Reset all location Target to false
				for (Shop s : shopList) {
					// Clearing every flag first leaves exactly one shop, the clicked one, marked
					// as target.
					s.setTarget(false);
				}
				//Set current shop as target
				curShop.setTarget(true);
				
				openMap();
			}
		});
		
		//Setting Font Colors
		viewItem.shopName.setTextColor(fontColor);
		viewItem.shopAddress.setTextColor(fontColor);
		viewItem.shopPhone.setTextColor(fontColor);
		viewItem.shopBusinessHour.setTextColor(fontColor);

		return convertView;
	}

	private void openMap() {
		// Replaces whatever is in the body container with the map. The back-stack entry lets Back
		// return to the shop list.
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.body, new MapDetailFragment(), "mapDetail");
		ft.addToBackStack("shopList");
		ft.commit();
	}
	
}
