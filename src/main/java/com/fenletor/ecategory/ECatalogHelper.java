/*
 * Keeps the catalog's parsed content in static fields that setContent fills from a DOM element and
 * that the view layer reads. Parsing covers categories with nested products, gallery images and
 * prices, then brands, shops, and the HTML text of pages named companyIntro and promotion. Each
 * setter replaces its previous value outright. Image paths pass through getDownloadUri, which
 * keeps the server path unless the preloadProductImages preference is on; in that case it builds a
 * local file URI using toImageFile and getFileName. Selection flags on the stored Brand objects
 * decide which products getCategoryList returns.
 */
package com.fenletor.ecategory;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.fenletor.data.Image;
import com.fenletor.ecategory.data.Brand;
import com.fenletor.ecategory.data.Category;
import com.fenletor.ecategory.data.Price;
import com.fenletor.ecategory.data.Product;
import com.fenletor.ecategory.data.Shop;
import com.fenletor.signage.core.ConfigManager;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ECatalogHelper {

    private static final String TAG = ECatalogHelper.class.getSimpleName();
    
    /**
     * These stay null until setContent runs; the list getters then substitute an empty Vector.
     */
    private static List<Category> categoryList;
    private static List<Brand> brandList;
    private static List<Shop> shopList;
    
	private static String companyIntroHtmlCode;
	private static String promotionHtmlCode;
	
	/**
	 * The list parsers each catch their own exception and keep what was parsed before it, so one
	 * failing section does not stop the later ones.
	 */
	public static void setContent(Context context, Element content) {
		setCategoryList(context, content);
		setBrandList(context, content);
		setShopList(content);
		setCompanyIntroHtmlCode(content);
		setPromotionHtmlCode(content);
	}

    /**
     * Returns fresh Category copies holding only products whose brand attribute equals the id of a
     * selected brand, or of any brand when none is selected. For example, with brand A selected
     * and B not, a category with products A, B, A yields a copy with the two A products. Brands
     * sharing an id would add a product once per match. A category is kept when its unfiltered
     * list is non-empty, so a copy can hold no products.
     */
    public static List<Category> getCategoryList() {
        if(categoryList == null) {
            categoryList = new Vector<Category>();
        }
        List<Category> tempCategoryList = new ArrayList<Category>();
        
        List<Brand> brandList = getSelectedBrand();
        for (Category category : categoryList) {
        	// Copies are built so filtering never alters the stored product lists.
        	Category tempCategory = new Category(category.getNameTC(), category.getNameEN(), category.getImage().getUri());
			tempCategory.setProductList(new ArrayList<Product>());
        	for (Product product : category.getProductList()) {
        		for (Brand brand : brandList) {
					if (product.getBrand().equals(brand.getId())) {
						tempCategory.getProductList().add(product);
					}
				}
        	}
        	if (category.getProductList().size() > 0) {
        		tempCategoryList.add(tempCategory);
        	}
        }
        
        return tempCategoryList;
    }
    
    /**
     * getElementsByTagName searches all descendants, so category and item elements are matched at
     * any depth. Nested elements would be seen by both the outer and inner searches.
     */
    public static void setCategoryList(Context context, Element content) {
        categoryList = new ArrayList<Category>();
        
        try {
            NodeList categoryNodeList = content.getElementsByTagName("category");
            for (int i = 0; i < categoryNodeList.getLength(); i++) {
                Element categoryEle = (Element) categoryNodeList.item(i);
                // Category images use the COMMON type, so they get no subfolder or name prefix.
                String fileUri = getDownloadUri(context, categoryEle.getAttribute("image"));
	            Category newCategory = new Category(
	                    categoryEle.getAttribute("nameTC"), 
	                    categoryEle.getAttribute("nameEN"), 
	                    fileUri);
	            newCategory.setProductList(new ArrayList<Product>());
	            
	            NodeList productNodeList = categoryEle.getElementsByTagName("item");
	            for (int j = 0; j < productNodeList.getLength(); j++) {
                    Element productEle = (Element) productNodeList.item(j);
                    
                    // Main image and thumbnail use different types so their local files land in
                    // separate folders with different prefixes.
                    String imageUri = getDownloadUri(context, productEle.getAttribute("image"), ImageType.ECAT_IMAGE);
                    String thumbnailUri = getDownloadUri(context, productEle.getAttribute("thumbnail"), ImageType.ECAT_THUMBNAIL);
      
	                Product newProduct = new Product(
	                        productEle.getAttribute("nameTC"), 
	                        productEle.getAttribute("nameEN"), 
	                        productEle.getAttribute("code"), 
	                        imageUri, 
	                        thumbnailUri, 
	                        productEle.getAttribute("detailTC"), 
	                        productEle.getAttribute("detailEN"), 
	                        productEle.getAttribute("brand"),
	                        productEle.getAttribute("categoryID"));
	                
	                NodeList imageNodeList = productEle.getElementsByTagName("image");
	                for (int k = 0; k < imageNodeList.getLength(); k++) {
	                    Element imageEle = (Element) imageNodeList.item(k);
	                    String productImageUri = getDownloadUri(context, imageEle.getAttribute("path"), ImageType.ECAT_IMAGE);
	                    Image image = new Image(productImageUri);
	                    newProduct.getImageList().add(image);
	                }
	                
	                // Prices are kept as the raw attribute strings.
	                NodeList priceNodeList = productEle.getElementsByTagName("price");
	                for (int k = 0; k < priceNodeList.getLength(); k++) {
	                    Element priceEle = (Element) priceNodeList.item(k);
	                    Price newPrice = new Price(
	                            priceEle.getAttribute("unitPrice"), 
	                            priceEle.getAttribute("listPrice"));
	                    newProduct.getPriceList().add(newPrice);
	                }
	                
	                newCategory.getProductList().add(newProduct);
	            }
	            categoryList.add(newCategory);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }
    
    /**
     * Returns the live stored list, so callers see and share changes to it and to its Brand
     * objects.
     */
    public static List<Brand> getBrandList() {
        if(brandList == null) {
        	brandList = new Vector<Brand>();
        }
        return brandList;
    }
    
    /**
     * When nothing is selected, this returns the stored list itself rather than a copy.
     */
    public static List<Brand> getSelectedBrand() {
    	List<Brand> selectedList = new ArrayList<Brand>();
    	for (Brand brand : getBrandList()) {
    		if (brand.isSelected())
    			selectedList.add(brand);
    	}
    	if (selectedList.size() == 0)
    		selectedList = getBrandList();
    	return selectedList;
    }
    
    /**
     * categoryIndex indexes the filtered result of getCategoryList, so it depends on the current
     * brand selection; an index out of range throws. Brands come back in brand-list order, each at
     * most once, and the full list is returned when none match.
     */
    public static List<Brand> getCategoryBrand(int categoryIndex) {
    	List<Brand> brandList = new ArrayList<Brand>();
    	ArrayList<Product> productList = getCategoryList().get(categoryIndex).getProductList();
    	for (Brand brand : getBrandList()) {
			for (Product product : productList) {
				if (product.getBrand().equals(brand.getId()) && !brandList.contains(brand)) {
					brandList.add(brand);
				}
			}
		}
    	if (brandList.size() == 0)
    		brandList = getBrandList();
    	return brandList;
    }
    
    /**
     * The id attribute is what product brand attributes are compared against.
     */
    public static void setBrandList(Context context, Element content) {
    	brandList = new ArrayList<Brand>();
        
        try {
            NodeList brandNodeList = content.getElementsByTagName("brand");
            for (int i = 0; i < brandNodeList.getLength(); i++) {
                Element brandEle = (Element) brandNodeList.item(i);
                
                String uri = getDownloadUri(context, brandEle.getAttribute("image"));
                
                Brand newBrand = new Brand(
                		brandEle.getAttribute("id"), 
                		brandEle.getAttribute("nameTC"), 
                		brandEle.getAttribute("nameEN"),
                		uri);
            	brandList.add(newBrand);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }
    
    /**
     * With no brand selected, getSelectedBrand falls back to all brands.
     */
    public static void resetBrand() {
    	for (Brand brand : getBrandList()) {
			brand.setSelected(false);
		}
    }
    
    /**
     * Returns the first brand with a matching id, or null when none matches.
     */
    public static Brand findBrandById(String id) {
        for (Brand brand : getBrandList()) {
            if (brand.getId().equals(id)) {
                return brand;
            }
        }
        return null;
    }
    
    public static List<Shop> getShopList() {
        if(shopList == null) {
            shopList = new Vector<Shop>();
        }
        return shopList;
    }
    
    /**
     * Shop image and QR code attributes are stored as given, without going through getDownloadUri.
     */
    public static void setShopList(Element content) {
        shopList = new ArrayList<Shop>();
        try {
            NodeList shopNodeList = content.getElementsByTagName("shop");
            for (int i = 0; i < shopNodeList.getLength(); i++) {
                Element shopEle = (Element) shopNodeList.item(i);
                Shop newShop = new Shop(
                        shopEle.getAttribute("nameTC"), 
                        shopEle.getAttribute("nameEN"), 
                        shopEle.getAttribute("addressTC"),
                        shopEle.getAttribute("addressEN"),
                        shopEle.getAttribute("phoneTC"),
                        shopEle.getAttribute("phoneEN"),
                        shopEle.getAttribute("businessHourTC"),
                        shopEle.getAttribute("businessHourEN"),
                        shopEle.getAttribute("image"),
                        shopEle.getAttribute("qrCodeTC"),
                        shopEle.getAttribute("qrCodeEN"),
                        shopEle.getAttribute("lat"),
                        shopEle.getAttribute("lng"));
                shopList.add(newShop);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }
    
    /**
     * Never returns null; an empty string stands for no page.
     */
    public static String getCompanyIntroHtmlCode() {
    	if(companyIntroHtmlCode == null) {
    		companyIntroHtmlCode = "";
    	}
    	return companyIntroHtmlCode;
    }
    
    /**
     * When several pages are named companyIntro, the last one wins. Any exception is swallowed,
     * leaving whatever was assigned before it.
     */
    public static void setCompanyIntroHtmlCode(Element content) {
    	companyIntroHtmlCode = "";
        try {
            NodeList pageNodeList = content.getElementsByTagName("page");
            for (int i = 0; i < pageNodeList.getLength(); i++) {
                Element pageEle = (Element) pageNodeList.item(i);
                if (pageEle.getAttribute("name").equals("companyIntro"))
                	companyIntroHtmlCode = pageEle.getTextContent();
            }
        } catch (Exception exception) {

        }
    }

    public static String getPromotionHtmlCode() {
    	if(promotionHtmlCode == null) {
    		promotionHtmlCode = "";
    	}
    	return promotionHtmlCode;
    }
    
    /**
     * Same rules as the company intro page: the last page named promotion wins and exceptions are
     * swallowed.
     */
    public static void setPromotionHtmlCode(Element content) {
    	promotionHtmlCode = "";
        try {
            NodeList pageNodeList = content.getElementsByTagName("page");
            for (int i = 0; i < pageNodeList.getLength(); i++) {
                Element pageEle = (Element) pageNodeList.item(i);
                if (pageEle.getAttribute("name").equals("promotion"))
                	promotionHtmlCode = pageEle.getTextContent();
            }
        } catch (Exception exception) {

        }
    }
    
    public static String getDownloadUri(Context context, String path) {
    	return getDownloadUri(context, path, ImageType.COMMON);
    }
    
    /**
     * The preference is read from the GoSignage preferences file on every call. With it off, the
     * path is returned unchanged. With it on, the result is a file URI made by prefixing
     * LOCAL_PROJECT_DIR to the absolute path of the local image file.
     */
    public static String getDownloadUri(Context context, String path, ImageType type) {
        SharedPreferences sp  = context.getSharedPreferences("GoSignage", Context.MODE_PRIVATE);
        String fileUri = path;
        if (sp.getBoolean("preloadProductImages", false)) {
        	File file = toImageFile(path, type);
            fileUri = Uri.fromFile(new File(ConfigManager.LOCAL_PROJECT_DIR + file.getAbsolutePath())).toString();
        }
        return fileUri;
    }
    
    /**
     * Only URIs that ImageDownloader classifies as HTTP are used. Anything else keeps path empty
     * and yields an empty name. For /autoresize.aspx the value of the ip query parameter replaces
     * the path; its key is case-insensitive and the last match wins. Any exception returns null.
     */
    public static String getFileName(String serverPath) {
        String folder = null;
        
        try {
            String path = "";
            String imageUri = serverPath;
            if (!imageUri.isEmpty() && ImageDownloader.Scheme.ofUri(imageUri) == ImageDownloader.Scheme.HTTP) {
                URL url = new URL(imageUri);
                path = url.getPath();
                if(path.startsWith("/autoresize.aspx") && url.getQuery() != null && !url.getQuery().isEmpty()) {
                    String[] query = url.getQuery().split("&");
                    for(String q : query) {
                        // Splitting ip=a=b gives three parts and only "a" is used.
                        String[] keyValue = q.split("=");
                        if (keyValue.length > 1 && keyValue[0].toLowerCase().equals("ip"))
                            path = keyValue[1];
                    }
                }
            }
            
            folder = path.replaceAll("[\\[\\]/\\()@#$%^&,\\s]+", "_");
        } catch (Exception exception) {
            
        }
        
        return folder;
    }
    
    public static File toImageFile(String serverPath) {
    	return toImageFile(serverPath, ImageType.COMMON);
    }
    
    /**
     * serverPath must be non-null. An empty path returns the bare ecat folder. Otherwise the type
     * picks a subfolder and a name prefix: for example, ECAT_THUMBNAIL with name _img_a.jpg gives
     * the ecat folder, plus the thumbnail folder, plus the separator and thumbnail_img_a.jpg. A
     * null name from getFileName is concatenated as the text null.
     */
    public static File toImageFile(String serverPath, ImageType type) {
        String folder = ConfigManager.LOCAL_ECAT_FOLDER;
        
        if (!serverPath.isEmpty()) {
            String filePath = getFileName(serverPath);
            switch (type) {
            case ECAT_IMAGE:
                folder += ConfigManager.LOCAL_ECAT_IMAGE_FOLDER;
                filePath = "image" + filePath;
                break;
            case ECAT_THUMBNAIL:
                folder += ConfigManager.LOCAL_ECAT_THUMBNAIL_FOLDER;
                filePath = "thumbnail" + filePath;
                break;
            case COMMON:
                break;
            }
            folder += File.separator + filePath;
        }
        
        return new File(folder);
    }
    
    /**
     * Selects the local subfolder and file-name prefix in toImageFile; COMMON adds neither.
     */
    public enum ImageType {
    	COMMON,
    	ECAT_IMAGE,
    	ECAT_THUMBNAIL;
    }
    
}
