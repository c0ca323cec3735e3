/*
 * Robolectric UI tests drive the e-catalogue through its screens on a FragmentActivity configured
 * as a 1280x800 English screen. setUp writes a fixed config, parses its ECAT layout, builds the
 * catalogue into a FrameLayout and drains the main looper. Tests then tap header buttons by id and
 * click grid cells or list rows taken straight from adapters. Afterwards they inspect the latest
 * dialog or the map fragment. Each click is followed by idling the main looper, so that work
 * posted there by the click has run before anything is asserted.
 */
package com.fenletor.ecategory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fenletor.signage.R;
import com.fenletor.signage.core.ConfigManager;
import com.fenletor.signage.core.PlaylistXmlParser;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The e-catalogue built as PanelBuilder builds it: the ECAT layout element of a config.xml handed
 * to ECatalogHelper.setContent, then ECatalog built into a container of a fragment activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "en-w1280dp-h800dp")
public class ECatalogTest {
    /**
     * The config holds two brands, two categories and one shop. The first category has three
     * chairs and the second has one table. The counts asserted below follow from this: two cells
     * on the home grid, three products in the first category, and two entries in each drawer.
     */
    private static final String CONFIG = "<signage version=\"2\" layout=\"101\">"
            + "<layout id=\"101\" type=\"ECAT\" value1=\"\">"
            + "<page name=\"companyIntro\"><![CDATA[<h1>About us</h1>]]></page>"
            + "<page name=\"productList\">"
            + "<brand id=\"B1\" nameTC=\"甲\" nameEN=\"Alpha\" image=\"\"/>"
            + "<brand id=\"B2\" nameTC=\"乙\" nameEN=\"Beta\" image=\"\"/>"
            + "<category nameTC=\"椅\" nameEN=\"Chairs\" image=\"\">"
            + item("C1", "Oak chair", "B1", "1000") + item("C2", "Pine chair", "B2", "1200")
            + item("C3", "Chair on request", "B1", null)
            + "</category>"
            + "<category nameTC=\"檯\" nameEN=\"Tables\" image=\"\">" + item("T1", "Desk", "B2", "5000") + "</category>"
            + "</page>"
            + "<shop nameTC=\"中環店\" nameEN=\"Central\" addressTC=\"中環\" addressEN=\"1 Queen's Road\" phoneTC=\"\" phoneEN=\"2345 6789\""
            + " businessHourTC=\"\" businessHourEN=\"10-20\" image=\"\" qrCodeTC=\"\" qrCodeEN=\"\" lat=\"22.28\" lng=\"114.16\"/>"
            + "</layout></signage>";

    /**
     * The name is used for both languages and, escaped as an HTML paragraph, for both details.
     * Every item gets categoryID 1. A null price leaves out the price element entirely, and the
     * no-price test relies on that.
     */
    private static String item(String code, String name, String brand, String price) {
        return "<item nameTC=\"" + name + "\" nameEN=\"" + name + "\" code=\"" + code + "\" image=\"\" thumbnail=\"\""
                + " detailTC=\"&lt;p&gt;" + name + "&lt;/p&gt;\" detailEN=\"&lt;p&gt;" + name + "&lt;/p&gt;\" brand=\"" + brand + "\" categoryID=\"1\">"
                + (price == null ? "" : "<price unitPrice=\"" + price + "\" listPrice=\"\"/>") + "</item>";
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        // getLayout reads by path, so the config goes to a temporary file. The arguments "101" and
        // "ECAT" select the layout element that the root's layout attribute names.
        File config = folder.newFile("config.xml");
        Files.write(config.toPath(), CONFIG.getBytes(StandardCharsets.UTF_8));
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // ImageLoader is a process-wide singleton, so it is set up only when isInited reports
        // false, which keeps it from being set up twice across tests in one process.
        ConfigManager.newInstance(activity);
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(activity));
        }
        FrameLayout container = new FrameLayout(activity);
        // ECatalog is handed this id, so the container must carry it for the catalogue to be built
        // into it.
        container.setId(R.id.image1Layout);
        activity.setContentView(container);
        // setContent runs before build, the same order in which PanelBuilder prepares the
        // catalogue.
        ECatalogHelper.setContent(activity, PlaylistXmlParser.getLayout(config.getPath(), "101", "ECAT"));
        new ECatalog(activity, R.id.image1Layout).build();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View tap(int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
        return view;
    }

    /**
     * The adapter builds a fresh view with no recycled view to reuse. The view is never attached
     * to the window, but performClick on it still runs its listeners.
     */
    private static View cell(GridView grid, int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    @Test
    public void homeShowsCategoriesAndAProductOpensItsDetailWithSuggestions() {
        GridView home = activity.findViewById(R.id.categoryGrid);
        assertEquals(2, home.getAdapter().getCount());

        // headerNavButton2 opens the product grid, which shows the first category's three chairs.
        tap(R.id.headerNavButton2);
        GridView products = activity.findViewById(R.id.productGrid);
        assertEquals(3, products.getAdapter().getCount());
        assertEquals(2, ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter().getCount());
        assertEquals(2, ((ListView) activity.findViewById(R.id.right_drawer)).getAdapter().getCount());

        cell(products, 0).performClick();
        idle();
        // The product detail is the most recently shown dialog, and it is an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("C1", ((TextView) dialog.findViewById(R.id.productCode)).getText().toString());
        // Pine chair at 12.00 is within 50-150 % of 10.00; the chair without a price is not
        assertEquals(1, ((GridView) dialog.findViewById(R.id.productGrid)).getAdapter().getCount());
    }

    @Test
    public void productWithoutPriceOpensItsDetailWithoutSuggestions() {
        tap(R.id.headerNavButton2);
        // Position 2 is C3, the only item built without a price element.
        cell((GridView) activity.findViewById(R.id.productGrid), 2).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("C3", ((TextView) dialog.findViewById(R.id.productCode)).getText().toString());
        // The whole suggestion section is checked, not only its grid.
        assertEquals(View.GONE, dialog.findViewById(R.id.productYouMayAlsoLike).getVisibility());
    }

    @Test
    public void shopLocationOpensTheMapCentredOnThatShop() {
        // headerNavButton4 shows the shop list, which holds the config's single shop.
        tap(R.id.headerNavButton4);
        ListView shops = activity.findViewById(R.id.shopList);
        assertEquals(1, shops.getAdapter().getCount());
        View row = shops.getAdapter().getView(0, null, shops);
        assertEquals("Central", ((TextView) row.findViewById(R.id.shopName)).getText().toString());

        row.findViewById(R.id.shopLocation).performClick();
        idle();
        // The map sits in the child fragment manager of the fragment tagged mapDetail, not in the
        // activity's own manager.
        SupportMapFragment map = (SupportMapFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("mapDetail").getChildFragmentManager().findFragmentById(R.id.map);
        GoogleMap googleMap = map.getMap();
        assertEquals(1, googleMap.getMarkers().size());
        assertEquals("Central", googleMap.getMarkers().get(0).getTitle());
        // The camera target matches the shop's lat attribute, 22.28, and the zoom is fixed at 18.
        assertEquals(22.28, googleMap.getCameraTarget().latitude, 1e-9);
        assertEquals(18f, googleMap.getCameraZoom(), 0f);

        // mapBack removes the map fragment and brings back the shop list.
        tap(R.id.mapBack);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("mapDetail"));
        assertNotNull(activity.findViewById(R.id.shopList));
    }
}
