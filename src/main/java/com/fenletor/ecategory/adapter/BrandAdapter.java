/*
 * Shows one tile per brand, with the brand image and a highlight on the selected brand. getView
 * reuses a recycled row through the holder stored in its tag. It then either starts an
 * asynchronous image load or shows a placeholder, and attaches a click handler. A click clears the
 * selected flag on every brand in the shared list and sets it on the tapped brand. It then
 * refreshes both this adapter and the second adapter passed in, and closes any drawer found in the
 * activity, so the selected flags in the list are the state both adapters draw from.
 */
package com.fenletor.ecategory.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import androidx.drawerlayout.widget.DrawerLayout;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.fenletor.ecategory.data.Brand;
import com.fenletor.signage.R;

import java.util.Iterator;
import java.util.List;

/**
 * Adapter for displaying brand list.
 */
public class BrandAdapter extends BaseAdapter {
	
	private Activity activity;
	private List<Brand> brandList;
	/**
	 * Second adapter that is refreshed after each selection change. The click handler calls it
	 * without a null check, so it must be set whenever rows can be clicked.
	 */
	BaseAdapter adapter;
	ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * Holder kept in the row's tag, so a recycled row skips the findViewById lookup.
	 */
	private class ViewItem {
		ImageView brandImage;
	}
	
	/**
	 * Leaves the activity, list and second adapter null. getCount dereferences the list, so only
	 * the three-argument constructor yields a usable adapter.
	 */
	public BrandAdapter() {
	}
	
	public BrandAdapter( Activity activity, List<Brand> data, BaseAdapter adapter )
	{
		this.activity = activity;
		this.brandList = data;
		this.adapter = adapter;
	}
	
	@Override
	public int getCount()
	{
		return this.brandList.size();
	}
	
	@Override
	public Object getItem( int index )
	{
		return this.brandList.get( index );
	}
	
	@Override
	public long getItemId( int index )
	{
		// The position doubles as the id, so an id follows the slot, not the brand, if the list is
		// reordered.
		return index;
	}
	
	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		ViewItem viewItem = null;
		
		if ( convertView == null )
		{
			convertView = activity.getLayoutInflater().inflate( R.layout.ecat_brand, null );
			
			viewItem = new ViewItem();
			
			viewItem.brandImage = (ImageView) convertView.findViewById( R.id.itemImage );
			
			convertView.setTag( viewItem );
		}
		else
		{
			viewItem = (ViewItem) convertView.getTag();
		}
		
		final Brand curBrand = this.brandList.get( position );
		
		// Only an existing image is loaded. Otherwise the placeholder is set and any load still
		// pending on this recycled ImageView is cancelled, so a late bitmap from an earlier
		// position cannot replace the placeholder.
		if ( curBrand.getImage().isExists()  )
		{
			imageLoader.displayImage( curBrand.getImage().getUri(), viewItem.brandImage , new ImageLoadingListener( ) {
                @Override
                public void onLoadingStarted( String imageUri, View view )
                {
                }

                @Override
                public void onLoadingFailed( String imageUri, View view, FailReason failReason )
                {
                }

                @Override
                public void onLoadingComplete( String imageUri, View view, Bitmap loadedImage )
                {
                	// pressed and selected states show the image slightly inset
                	StateListDrawable stateListDrawable = new StateListDrawable();
                	Drawable dbEnabled = new BitmapDrawable( activity.getResources(), loadedImage);
                	
                	LayerDrawable dbPressed = new LayerDrawable( new Drawable[] { dbEnabled } );
                	// Insets are in pixels: 5 left and right, 3 top and bottom. For example, a
                	// 100x60 view draws the bitmap in 90x54 while pressed or selected.
                	dbPressed.setLayerInset( 0, 5, 3, 5, 3 );

                	stateListDrawable.addState( new int[]{
                			android.R.attr.state_pressed}, dbPressed);
                	stateListDrawable.addState( new int[]{
                			android.R.attr.state_selected}, dbPressed);
                	// StateListDrawable uses the first matching entry, so the wildcard must be
                	// added last; added first, it would hide the pressed and selected looks.
                	stateListDrawable.addState( StateSet.WILD_CARD, dbEnabled );
                		
                	((ImageView) view).setImageDrawable( stateListDrawable );
                };

                @Override
                public void onLoadingCancelled( String imageUri, View view )
                {
                }

            } );
        }
		else
		{
			viewItem.brandImage.setImageResource( R.drawable.ic_empty );
			imageLoader.cancelDisplayTask( viewItem.brandImage );
		}
		

        // The listener is rebuilt on every bind so that it captures the brand now at this
        // position, not the one the recycled row showed before.
        convertView.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick( View v )
			{
				// Clearing every flag first keeps at most one brand selected.
				Iterator<Brand> itr = brandList.iterator();
				
				while (itr.hasNext() )
				{
					Brand brand = itr.next();
					brand.setSelected( false );
				}
				
				curBrand.setSelected( true );
				adapter.notifyDataSetChanged();
				
				notifyDataSetChanged();
				
				DrawerLayout drawer = (DrawerLayout) activity.findViewById( R.id.drawer_layout );
				
				if ( drawer != null )
				{
					drawer.closeDrawers();
				}
				
			}
		});
				
		// This runs after setOnClickListener because that call makes the view clickable. Reversing
		// the order would leave the selected row clickable.
		if ( curBrand.isSelected() )
		{
			convertView.setBackgroundResource( R.drawable.brand_selected );
			convertView.setClickable( false );
		}
		else
		{
			// Resource 0 removes the highlight that a recycled row may still carry from a
			// previously selected brand.
			convertView.setBackgroundResource( 0 );
			convertView.setClickable( true );
		}
		
		return convertView;
	}
}
