/*
 * Presents the catalog's categories as pages of a ViewPager; each page is a tile inflated fresh in
 * instantiateItem and removed in destroyItem. Tapping a tile opens the product list fragment for
 * that category, and a touch listener shrinks the image to the small dimensions while it is held.
 * getPageWidth depends on the count: four or fewer categories share the pager equally, while more
 * than four use the width of the most recently inflated tile relative to the display width.
 * getItemPosition always returns POSITION_NONE, so notifyDataSetChanged rebuilds every page.
 */
package com.fenletor.ecategory.adapter;

import android.graphics.Point;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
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
public class CategoryPagerAdapter extends PagerAdapter {
    FragmentActivity activity;
    List<Category> mCategoryList;
    List<Brand> mBrandList;
    int fontColor;
    int selectCat;
    /**
     * Width taken from the layout params of the most recently inflated tile and read by
     * getPageWidth; it is 0 until the first page is built.
     */
    private int layoutWidth;
    ImageLoader imageLoader = ImageLoader.getInstance();

	public CategoryPagerAdapter() {
	}
	
	public CategoryPagerAdapter(FragmentActivity activity, int fontColor) {
		this(activity, fontColor, -1);
	}
	
	public CategoryPagerAdapter( FragmentActivity activity, int fontColor, int selectCat )
	{
		this.activity = activity;
		this.mCategoryList = ECatalogHelper.getCategoryList();
		this.fontColor = fontColor;
		this.selectCat = selectCat;
	}
	
	@Override
	public Object instantiateItem( ViewGroup container, final int position )
	{
		final Category curCategory = this.mCategoryList.get( position );
		
		// Inflating with the container but attachToRoot false keeps the XML layout params, which
		// are read into layoutWidth, while the view is added to the container explicitly.
		View layout = this.activity.getLayoutInflater().inflate( R.layout.ecat_category, container, false );
		ImageView optionImage = (ImageView) layout.findViewById( R.id.itemImage );
		TextView optionName = (TextView) layout.findViewById( R.id.itemOverlayName );
		
		if ( curCategory.getImage().isExists() )
		{
            // A plain load with no state drawable; pressed feedback comes from the touch listener
            // instead.
            imageLoader.displayImage( curCategory.getImage().getUri(), optionImage );
        }
		else
		{
			optionImage.setImageResource( R.drawable.ic_empty );
			imageLoader.cancelDisplayTask( optionImage );
		}
		
		optionName.setText( curCategory.getName() );
		optionName.setTextColor( this.fontColor );
		optionName.setVisibility( View.GONE );
		
		optionImage.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick( View v )
			{
				ProductListFragment frag = new ProductListFragment( );
                frag.setFontColor( fontColor );
                frag.setCatIndex( position );
                frag.setRightDrawerOpen( true );
				FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
				ft.replace( R.id.body, frag, "productList" );
				ft.addToBackStack( null );
				ft.commit();

			    ECatalog.setButtonSelected( activity.findViewById( R.id.headerNavButton5 ), false );
			    ECatalog.setButtonSelected( activity.findViewById( R.id.headerNavButton2 ), true );
			}
		});
		
		// shrink the image while it is pressed, restore it on release
		optionImage.setOnTouchListener( new View.OnTouchListener() {
			
		    @Override
		    public boolean onTouch( View v, MotionEvent event )
		    {
                // DOWN switches to the small size, and UP, OUTSIDE or CANCEL restores the normal
                // size. Other actions such as MOVE leave the size unchanged but still trigger
                // requestLayout.
                if  ( event.getAction() == MotionEvent.ACTION_DOWN )
                {
                	v.getLayoutParams().width = activity.getResources().getDimensionPixelOffset( com.fenletor.common.R.dimen.ecat_category_width_small );
                    v.getLayoutParams().height = activity.getResources().getDimensionPixelOffset( com.fenletor.common.R.dimen.ecat_category_height_small );
                }
                else if ( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE
                        || event.getAction() == MotionEvent.ACTION_CANCEL )
                {
                	v.getLayoutParams().width = activity.getResources().getDimensionPixelOffset( com.fenletor.common.R.dimen.ecat_category_width_normal );
                    v.getLayoutParams().height = activity.getResources().getDimensionPixelOffset( com.fenletor.common.R.dimen.ecat_category_height_normal );
                }
                v.requestLayout();

		        // Returning false leaves the event unconsumed, so the click listener still
		        // receives the tap; returning true would stop clicks from firing.
		        return false;
		    }
		});
		
		// A width of -1, which is LayoutParams.MATCH_PARENT, makes getPageWidth fall back to the
		// default page width.
		layoutWidth = layout.getLayoutParams().width;

        container.addView( layout );
		return layout;
	}
	
	@Override
	public int getCount()
	{
		return this.mCategoryList.size();
	}

	@Override
	public int getItemPosition( Object object )
	{
		//returning POSITION_NONE will refresh all items
		return PagerAdapter.POSITION_NONE; 
	}

    @Override
    public boolean isViewFromObject( View view, Object object )
    {
        // Each page object is the page view itself, so a page matches only its own view.
        return view.equals( object );
    }
    	
	@Override
	public void destroyItem( ViewGroup container, int position, Object object )
	{
        container.removeView( (View) object );
	}
	
    @Override
    public float getPageWidth( int position )
    {
        float width = 1;

        // Example: with 6 categories, a tile 240 px wide and a display 1200 px wide, each page
        // takes 0.2 of the pager. The divisor is the display width, not the pager width.
        if ( this.getCount() > 4 )
        {
            Display display = this.activity.getWindowManager().getDefaultDisplay();

            Point size = new Point();
            display.getSize( size );
            
            if ( this.layoutWidth != -1 )
                width = (float) this.layoutWidth / size.x;
            else
                width = super.getPageWidth( position );
        }
        else
        {
           // Example: 3 categories give each page 1/3 of the pager, so all of them fit at once.
           width = (float) 1 / this.getCount();
        }

        return width;
    }

}
