/*
 * Builds a tabbed catalog screen inside a host activity's container and swaps fragments into the
 * body view as header buttons are pressed. build() inflates the layout and wires five header
 * buttons. Each click deselects the other tagged buttons, marks the clicked one selected and
 * replaces the body fragment. It then opens the home view and gives each view tagged "headerNav" a
 * state-dependent background. Font color, home background URL and server domain are read only when
 * a fragment is created, so set them before build() or before the next button press. The context
 * must be an Activity for build() and a FragmentActivity for the open methods.
 */
package com.fenletor.ecategory;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import android.util.Log;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenletor.ecategory.view.HomeFragment;
import com.fenletor.ecategory.view.HtmlImageViewerFragment;
import com.fenletor.ecategory.view.ProductListFragment;
import com.fenletor.ecategory.view.ShopListFragment;
import com.fenletor.ecategory.view.SimpleHtmlFragment;
import com.fenletor.signage.R;
import com.fenletor.signage.core.ConfigManager;
import com.fenletor.utils.Utils;

import java.util.ArrayList;

/**
 * The controller for ecatalog; switching between different views
 */
public class ECatalog {

    float x1, x2; 
    float y1, y2; 
    float dx, dy; 
    
    private Context mContext;
    private int resId;
    
    /**
     * Passed to the home, product list and shop list fragments each time one is created.
     */
    private int fontColor = Color.BLACK;
    private String homeBackgroundImageURL = "";
    /**
     * An empty or null value makes resolveServerDomain fall back to the ConfigManager domain.
     */
    private String serverDomain = "";

    /**
     * Leaves mContext and resId unset; build() needs both.
     */
    public ECatalog() {
    	
    }
    
    /**
     * resId names a ViewGroup in the activity's layout that receives the inflated catalog at full
     * size.
     */
    public ECatalog(Context context, int resId) {
        mContext = context;
        this.resId = resId;
    }

    /**
     * setBackground, used near the end of build(), needs API level 16, which the lint suppression
     * covers.
     */
    @SuppressLint("NewApi")
	public void build() {
    	// Tagged header views are later searched in this container rather than in ecat, so the
    	// inflated layout must already be attached when the listeners run.
    	final ViewGroup container = (ViewGroup) ((Activity)mContext).findViewById(resId);
        // Inflated with no parent, so the MATCH_PARENT params given to addView are the ones
        // applied.
        View ecat = ((Activity)mContext).getLayoutInflater().inflate(R.layout.ecat_layout, null);
        container.addView(ecat, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        
        ecat.findViewById(R.id.headerNavButton1)
            .setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The clicked view is excluded by id, so it is only updated by the next call.
                    resetHeaderNavState(container, v);
                    // A selected button is also made unclickable, so tapping the active tab again
                    // does not rebuild its fragment.
                    setButtonSelected(v, true);
                    openCompanyIntro();	
                }
            });
        ecat.findViewById(R.id.headerNavButton2)
            .setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    resetHeaderNavState(container, v);
                    setButtonSelected(v, true);
                    openProductList(); 
                }
            });      
        ecat.findViewById(R.id.headerNavButton3)
            .setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    resetHeaderNavState(container, v);
                    setButtonSelected(v, true);
                    openPromotion();
                }
            });
        ecat.findViewById(R.id.headerNavButton4)
            .setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    resetHeaderNavState(container, v);
                    setButtonSelected(v, true);
                    openShopList();	
                }
            });
        ecat.findViewById(R.id.headerNavButton5)
            .setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    resetHeaderNavState(container, v);
                    setButtonSelected(v, true);
                    openHome();
                }
            });
        // Home starts selected without going through resetHeaderNavState, so the other buttons
        // keep their inflated default state.
        setButtonSelected(ecat.findViewById(R.id.headerNavButton5), true);
        openHome();      
                
        // Each background is built from the view's current drawable, which is shared by all three
        // states added below.
        ArrayList<View> headerNavViews = Utils.getViewsByTag(container, "headerNav");
        for (View headerNav : headerNavViews) {
            Resources res = headerNav.getContext().getResources();
            StateListDrawable stateListDrawable = new StateListDrawable();
            Drawable loadedDrawable = headerNav.getBackground();
            // Pressed and selected states draw the original drawable at full size.
            stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, loadedDrawable);
            stateListDrawable.addState(new int[] {android.R.attr.state_selected}, loadedDrawable);
            // The default state draws the same drawable shrunk by insets. For example, a large
            // height of 60px and a normal height of 40px give paddingH 10 on top and bottom,
            // leaving 40px.
            LayerDrawable normalDrawable = new LayerDrawable(new Drawable[] {loadedDrawable});
            int paddingH = (res.getDimensionPixelOffset(com.fenletor.common.R.dimen.ecat_header_button_height_large)
                              - res.getDimensionPixelOffset(com.fenletor.common.R.dimen.ecat_header_button_height_normal))
                           / 2; // half the difference between 'height_large' and 'height_normal'
            int paddingW = (res.getDimensionPixelOffset(com.fenletor.common.R.dimen.ecat_header_button_width_large)
                              - res.getDimensionPixelOffset(com.fenletor.common.R.dimen.ecat_header_button_width_normal))
                           / 2; // half the difference between 'width_large' and 'width_normal'
            // Equal insets on opposite sides keep the smaller image centered. Integer division
            // drops a leftover odd pixel.
            normalDrawable.setLayerInset(0, paddingW, paddingH, paddingW, paddingH);
            // `StateSet.WILD_CARD` means "default state"
            stateListDrawable.addState(StateSet.WILD_CARD, normalDrawable);

            headerNav.setBackground(stateListDrawable);
        }
    }
    
    /**
     * Deselects every tagged view and makes it clickable again, except views whose id equals
     * filter's id. A null filter resets all of them.
     */
    private void resetHeaderNavState(ViewGroup container, View filter) {
        ArrayList<View> headerNavViews = Utils.getViewsByTag(container, "headerNav");
        for (View headerNav : headerNavViews) {
        	if (filter != null && headerNav.getId() == filter.getId()) {
        		Log.d("ECatalog", "filter");
        		continue;
        	}
        	setButtonSelected(headerNav, false);
        	headerNav.requestLayout();
        }
    }
    
    /**
     * Selection and clickability are always set together: a selected view cannot be clicked.
     */
    public static void setButtonSelected(View view, boolean selected) {
    	if (selected) {
    		view.setSelected(true);
    		view.setClickable(false);
    	} else {
            view.setSelected(false);
            view.setClickable(true);
    	}
    }
    
    /**
     * Each open method creates a new fragment and replaces whatever occupies R.id.body. The tag
     * names the fragment in the fragment manager, and commit schedules the change rather than
     * running it immediately.
     */
    private void openHome() {
    	HomeFragment home = new HomeFragment();
    	home.setFontColor(fontColor);
    	home.setBackgroundImageURL(homeBackgroundImageURL);
        FragmentTransaction ft = ((FragmentActivity)mContext).getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.body, home, "home");
        ft.commit();
    }
    
    private void openCompanyIntro() {
    	SimpleHtmlFragment intro = new SimpleHtmlFragment();
    	intro.setHtmlString(ECatalogHelper.getCompanyIntroHtmlCode());
    	intro.setServerDomain(resolveServerDomain());
        FragmentTransaction ft = ((FragmentActivity)mContext).getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.body, intro, "companyIntro");
        ft.commit();
    }

    private void openProductList() {
        ProductListFragment productList = new ProductListFragment();
        productList.setFontColor(fontColor);
        // Product list opens with both its drawers requested open.
        productList.setRightDrawerOpen(true);
        productList.setLeftDrawerOpen(true);
        productList.setServerDomain(resolveServerDomain());
        FragmentTransaction ft = ((FragmentActivity)mContext).getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.body, productList, "productList");
        ft.commit();
    }

    private void openPromotion() {
    	HtmlImageViewerFragment promotion = new HtmlImageViewerFragment();
    	promotion.setHtmlString(ECatalogHelper.getPromotionHtmlCode());
    	promotion.setServerDomain(resolveServerDomain());
        FragmentTransaction ft = ((FragmentActivity)mContext).getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.body, promotion, "promotion");
        ft.commit();
    }
    
    private void openShopList() {
    	ShopListFragment shopList = new ShopListFragment();
    	shopList.setFontColor(fontColor);
        FragmentTransaction ft = ((FragmentActivity)mContext).getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.body, shopList, "shopList");
        ft.commit();
    }
    
    /**
     * Destroy and clean up instances 
     */
    public void destroy() {
        // Only stops the shared ImageLoader singleton; views and fragments added by build() stay
        // in place.
        ImageLoader.getInstance().stop();
    }

    public int getFontColor() {
        return fontColor;
    }

    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }
    
    public String getHomeBackgroundImageURL() {
        return homeBackgroundImageURL;
    }

    public void setHomeBackgroundImageURL(String homeBackgroundImageURL) {
        this.homeBackgroundImageURL = homeBackgroundImageURL;
    }
    
    public String getServerDomain() {
        return serverDomain;
    }

    /**
     * Checked at every fragment creation, so a domain set later, or a later ConfigManager value,
     * is picked up.
     */
    private String resolveServerDomain() {
        if (serverDomain == null || serverDomain.isEmpty()) {
            return ConfigManager.getInstance().getServerDomain();
        }
        return serverDomain;
    }

    public void setServerDomain(String serverDomain) {
        this.serverDomain = serverDomain;
    }
}
