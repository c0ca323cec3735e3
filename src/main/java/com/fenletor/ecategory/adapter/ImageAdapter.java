/*
 * Pages through a list of images in one of two roles. As a viewer it shows each image with
 * loading, empty and error drawables and a fade-in; as an indicator it shows plain thumbnails.
 * setViewer and setIndicator keep the two flags opposite, and the linked pagers and optional
 * parent must be set before pages are built, because instantiateItem reads them. A tapped
 * thumbnail moves the viewer pager, and a ViewPager parent if one is set, to that position. A page
 * change in the viewer pager moves the indicator pager. getPageWidth fits pages from a layout
 * width set from outside.
 */
package com.fenletor.ecategory.adapter;

import android.app.Activity;
import android.graphics.Point;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.fenletor.data.Image;
import com.fenletor.signage.R;
import com.fenletor.view.ScaleImageView;

import java.util.List;

/**
 * Pager adapter for displaying images, either as viewer or as indicator.
 */
public class ImageAdapter extends PagerAdapter {
	/**
	 * Above this many images, the page width comes from layoutWidth; at or below it, pages share
	 * the width equally.
	 */
	public static final int PAGE_PER_WIDTH = 6;
	
	private boolean indicator;
	private ViewPager indicatorPager;
	
	private boolean viewer;
	private ViewPager viewerPager;
	
	/**
	 * Optional parent: if it is a ViewPager, a thumbnail tap moves it too, and when set, its
	 * display is used for page sizing.
	 */
	private ViewGroup parent;
	
	private Activity activity;
	private List<Image> imageList;
    ImageLoader imageLoader = ImageLoader.getInstance();
    
    /**
     * Set only through setLayoutWidth; -1 selects the default page width. The field starts at 0,
     * so the -1 fallback applies only after -1 has been set explicitly.
     */
    private int layoutWidth;
	
	public ImageAdapter() {
	}
	
	public ImageAdapter(Activity activity, List<Image> imageList) {
		this.activity = activity;
		this.imageList = imageList;
	}
	
	@Override
	public Object instantiateItem( ViewGroup container, final int position ) 
	{
		final Image curImage = imageList.get( position );
		ScaleImageView productImage = new ScaleImageView( activity );

		if ( curImage.isExists() )
		{
		    // Both flags start false, so until a role setter is called, this branch takes the
		    // plain load and no tap or sync listener is attached.
		    if ( this.isViewer() )
		    {
                // Shows a stub while loading, the empty drawable for an empty URI and the error
                // drawable on failure. The image is cached in memory and on disk, kept at its
                // original size (ImageScaleType.NONE) and faded in over 200 ms.
                DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading( R.drawable.ic_stub ) // resource
                                                                                                                          // or
                                                                                                                          // drawable
                        .showImageForEmptyUri( R.drawable.ic_empty ) // resource
                                                                     // or
                                                                     // drawable
                        .showImageOnFail( R.drawable.ic_error ) // resource or
                                                                // drawable
                        .cacheInMemory( true ).cacheOnDisc( true ).imageScaleType( ImageScaleType.NONE ) 
                        .displayer( new FadeInBitmapDisplayer( 200 ) ).build();
                imageLoader.displayImage( curImage.getUri(), productImage, options );
            }
		    else
		    {
                // Indicator thumbnails use the loader's default display options.
                imageLoader.displayImage( curImage.getUri(), productImage );
            }
        }
		else
		{
			productImage.setImageResource( R.drawable.ic_empty );
			imageLoader.cancelDisplayTask( productImage );

		}
		
		// indicator thumbnails move the viewer to the tapped image
		if ( this.isIndicator() && this.viewerPager != null )
		{
    		productImage.setOnClickListener( new View.OnClickListener() {
    			
    			@Override
    			public void onClick( View v )
    			{
    			    // The viewer scrolls smoothly to the tapped image, while a parent ViewPager
    			    // jumps there without animation.
    			    viewerPager.setCurrentItem( position, true );
    			    if (getParent() != null && getParent() instanceof ViewPager)
    			    {
    			        ((ViewPager) getParent()).setCurrentItem(position);
    			    }
    			}
    		});
		}
		
		// keep the indicator in sync with the viewer
		if ( this.isViewer() && this.indicatorPager != null && this.viewerPager != null )
		{
		    // Each instantiateItem call sets this again, and setOnPageChangeListener replaces the
		    // previous listener, so only one sync listener is active. Its position argument is the
		    // newly selected page.
		    viewerPager.setOnPageChangeListener( new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged( int state ) {
                }

                @Override
                public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {
                }

                @Override
                public void onPageSelected( int position ) {
                    indicatorPager.setCurrentItem( position );
                }   
		    });
		}
		

    	// The page view is added to the container and returned as its own key, which
    	// isViewFromObject then matches by equality.
    	container.addView( productImage );

		return productImage;
	}
	
	@Override
	public int getCount()
	{
		return this.imageList.size();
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
	    
	    // The image count is compared with PAGE_PER_WIDTH, so the width is computed from
	    // layoutWidth only when there are more images than that.
	    if ( this.getCount() > PAGE_PER_WIDTH )
		{
		    Display display = this.activity.getWindowManager().getDefaultDisplay();
		    
		    if ( this.getParent() != null )
		    {
		        display = this.getParent().getDisplay();
		    }

		    Point size = new Point();
		    display.getSize( size );
		    
		    // Example: with 10 images, layoutWidth 200 and a screen 1080 px wide, each page is
		    // about 0.185 of the pager.
		    if ( this.layoutWidth != -1 )
		    	width = (float) this.layoutWidth / size.x;
		    else
		    	width = super.getPageWidth( position );
		}
		else
		{
		    // When layoutWidth is not -1, 6 or fewer images share the pager equally; for example,
		    // 4 images give 0.25 each.
		    if (this.layoutWidth != -1)
		        width = (float) 1 / this.getCount();
			else
				width = super.getPageWidth( position );
		}

		return width;
	}


    public int getLayoutWidth()
    {
        return layoutWidth;
    }

    public void setLayoutWidth( int layoutWidth )
    {
        this.layoutWidth = layoutWidth;
    }

    public boolean isIndicator() {
        return indicator;
    }

    /**
     * Setting the indicator role clears the viewer role, and setting the viewer role clears the
     * indicator role, so exactly one role is on after either setter.
     */
    public void setIndicator( boolean indicator ) {
        this.indicator = indicator;
        this.viewer = !indicator;
    }

    public ViewPager getIndicatorPager() {
        return indicatorPager;
    }

    public void setIndicatorPager( ViewPager indicatorPager ) {
        this.indicatorPager = indicatorPager;
    }

    public boolean isViewer() {
        return viewer;
    }

    /**
     * Mirrors setIndicator, so either setter can choose the role.
     */
    public void setViewer( boolean viewer ) {
        this.viewer = viewer;
        this.indicator = !viewer;
    }

    public ViewPager getViewerPager() {
        return viewerPager;
    }

    public void setViewerPager( ViewPager viewerPager ) {
        this.viewerPager = viewerPager;
    }

    public ViewGroup getParent()
    {
        return parent;
    }

    public void setParent( ViewGroup parent )
    {
        this.parent = parent;
    }
}
