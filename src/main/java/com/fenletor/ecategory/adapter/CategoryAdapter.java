/*
 * Renders the catalog's categories as image tiles in a list adapter, using the category list read
 * from ECatalogHelper when the adapter is built. Each bind reuses a tagged holder and loads the
 * category image asynchronously into a drawable that shrinks when pressed or selected. The name
 * label is filled but hidden. Tapping the image replaces the body fragment with a product list for
 * that category index and switches the selection between two header buttons. The tile whose index
 * equals selectCat gets a highlight background.
 */
package com.fenletor.ecategory.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.fenletor.ecategory.ECatalog;
import com.fenletor.ecategory.ECatalogHelper;
import com.fenletor.ecategory.data.Brand;
import com.fenletor.ecategory.data.Category;
import com.fenletor.ecategory.view.ProductListFragment;
import com.fenletor.signage.R;

import java.util.List;

/**
 * Adapter for displaying category list.
 */
public class CategoryAdapter extends BaseAdapter {
    FragmentActivity activity;
    List<Category> mCategoryList;
    List<Brand> mBrandList;
    /**
     * Colour applied to the name label and also passed on to the product list fragment.
     */
    int fontColor;
    /**
     * Index of the highlighted category, or -1 for none.
     */
    int selectCat;
    ImageLoader imageLoader = ImageLoader.getInstance();

	private class ViewItem {
		ImageView optionImage;
		TextView optionName;
	}
	
	public CategoryAdapter() {
	}
	
	public CategoryAdapter(FragmentActivity activity, int fontColor) {
		// A category taken from the list always has an index of 0 or more, so -1 highlights no
		// tile.
		this(activity, fontColor, -1);
	}
	
	public CategoryAdapter( FragmentActivity activity, int fontColor, int selectCat )
	{
		this.activity = activity;
		this.mCategoryList = ECatalogHelper.getCategoryList();
		this.fontColor = fontColor;
		this.selectCat = selectCat;
	}
	
	@Override
	public int getCount()
	{
		return this.mCategoryList.size();
	}
	
	@Override
	public Object getItem( int index )
	{
		return this.mCategoryList.get( index );
	}
	
	@Override
	public long getItemId( int index )
	{
		return index;
	}
	
	@Override
	public View getView( final int position, View convertView, ViewGroup parent )
	{
		ViewItem viewItem = null;
		
		if ( convertView == null )
		{
			convertView = this.activity.getLayoutInflater().inflate( R.layout.ecat_category, null );
			
			viewItem = new ViewItem();
			
			viewItem.optionImage = (ImageView) convertView.findViewById( R.id.itemImage );
			
			viewItem.optionName = (TextView) convertView.findViewById( R.id.itemOverlayName );
			
			convertView.setTag( viewItem );
		}
		else
		{
			viewItem = (ViewItem) convertView.getTag();
		}
		
		final Category curCategory = this.mCategoryList.get( position );
		
		if ( curCategory.getImage().isExists() )
		{
            imageLoader.displayImage( curCategory.getImage().getUri(), viewItem.optionImage, new ImageLoadingListener( ) {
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
                	StateListDrawable stateListDrawable = new StateListDrawable();
                	Drawable dbEnabled = new BitmapDrawable( activity.getResources(), loadedImage);
                	
                	// pressed state shrinks the image from normal to small size
                	LayerDrawable dbPressed = new LayerDrawable( new Drawable[] { dbEnabled } );
                	// Each inset is half the gap between the normal and small dimensions, which
                	// centres the smaller picture. For example, a normal height of 120 px and a
                	// small height of 100 px give 10 px top and bottom, so the bitmap is drawn 100
                	// px high.
                	int insetHeight = (int) ( ( activity.getResources().getDimensionPixelOffset( com.fenletor.common.R.dimen.ecat_category_height_normal ) - 
		    				activity.getResources().getDimensionPixelOffset( com.fenletor.common.R.dimen.ecat_category_height_small ) ) / 2 );
                	int insetWidth = (int) ( ( activity.getResources().getDimensionPixelOffset( com.fenletor.common.R.dimen.ecat_category_width_normal ) - 
		    				activity.getResources().getDimensionPixelOffset( com.fenletor.common.R.dimen.ecat_category_width_small ) ) / 2 );
                	dbPressed.setLayerInset( 0, insetWidth, insetHeight, insetWidth, insetHeight );
                		
                	stateListDrawable.addState( new int[]{
                			android.R.attr.state_pressed}, dbPressed);
                	stateListDrawable.addState( new int[]{
                			android.R.attr.state_selected}, dbPressed);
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
			viewItem.optionImage.setImageResource( R.drawable.ic_empty );
			imageLoader.cancelDisplayTask( viewItem.optionImage );
		}
		
		viewItem.optionName.setText( curCategory.getName() );
		viewItem.optionName.setTextColor( this.fontColor );
		// Text and colour are set, but the label stays hidden, so only the image shows.
		viewItem.optionName.setVisibility( View.GONE );

		
		// The listener sits on the image, not the row, so the setClickable calls on the row
		// further down do not govern taps on the image.
		viewItem.optionImage.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick( View v )
			{
				ProductListFragment frag = new ProductListFragment( );
                frag.setFontColor( fontColor );
                // The captured position is the index into ECatalogHelper's category list, which
                // this adapter also reads.
                frag.setCatIndex( position );
                frag.setRightDrawerOpen( true );
				FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
				// The fragment is tagged "productList" and added to the back stack, so Back pops
				// it and returns to the previous body content.
				ft.replace( R.id.body, frag, "productList" );
				ft.addToBackStack( null );
				ft.commit();

			    // Button 5 is deselected and button 2 selected, so the header reflects the product
			    // list that is now shown.
			    ECatalog.setButtonSelected( activity.findViewById( R.id.headerNavButton5 ), false );
			    ECatalog.setButtonSelected( activity.findViewById( R.id.headerNavButton2 ), true );
			}
		});
		
		// indexOf uses equals and returns the first match. If the list holds equal duplicates,
		// only the first of them can match selectCat.
		if ( this.mCategoryList.indexOf( curCategory ) == selectCat )
		{
			convertView.setBackgroundResource( R.drawable.brand_selected );
			convertView.setClickable( false );
		}
		else
		{
			convertView.setBackgroundResource( 0 );
			convertView.setClickable( true );
		}
		
		return convertView;
	}
}
