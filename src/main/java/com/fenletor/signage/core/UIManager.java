/*
 * Builds and wires the on-screen panels of a signage layout, and also provides a few admin
 * helpers. Each build method finds its RelativeLayout parent in the Activity by id and creates the
 * panel view. It copies colours, fonts and a background image path onto the view. For playlist
 * panels it also reads a layout element from the XML config at ConfigManager.CONFIG_FULL_PATH and
 * hands it to a looping PlaybackController from PlaybackManager before init and start. Settings
 * come from the "GoSignage" SharedPreferences, the default preferences and PanelLayout values,
 * while the remaining methods show screen-size and config dialogs, switch locale, run the app
 * update check under a timeout and raise the soft keyboard.
 */
package com.fenletor.signage.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;
import com.fenletor.common.ResponseListener;
import com.fenletor.data.model.Device;
import com.fenletor.download.DownloadFileTask;
import com.fenletor.download.DownloadTask;
import com.fenletor.layout.camera.Camera;
import com.fenletor.layout.data.LayoutType;
import com.fenletor.layout.data.PanelLayout;
import com.fenletor.layout.datetime.DateTimeDisplay;
import com.fenletor.layout.image.ImageShowcase;
import com.fenletor.layout.pickup.PickupNumberDisplay;
import com.fenletor.layout.pickup.model.PickupNumberSetting;
import com.fenletor.layout.queue_v4.QueueV4;
import com.fenletor.layout.queueclient.QueueClient;
import com.fenletor.layout.queueclient.model.ClientLayout;
import com.fenletor.layout.ticker.MarqueeText;
import com.fenletor.layout.usbimage.UsbImage;
import com.fenletor.layout.video.VideoPlayer;
import com.fenletor.layout.webpage.WebPageViewer;
import com.fenletor.media.playback.PlaybackController;
import com.fenletor.media.playback.PlaybackListener;
import com.fenletor.media.playback.PlaybackManager;
import com.fenletor.model.MoshiAdapters;
import com.fenletor.model.WebviewUrlInfo;
import com.fenletor.signage.R;
import com.fenletor.sound.SoundPlayerHelper;
import com.fenletor.utils.CommonUtils;
import com.fenletor.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stateless holder of static factory and helper methods; the only field is the log tag.
 */
public class UIManager {
	private static final String TAG = UIManager.class.getSimpleName();
	
	/**
	 * Builds a web page panel from a URL list parsed as a JSON array of WebviewUrlInfo. When
	 * "useLocalSettings" is true the list comes from pref_url_setting_key in the default
	 * preferences, otherwise from "localWebviewUrls" in "GoSignage", which defaults to "[]" and so
	 * gives an empty list. If the list has an entry at position idx, that URL is shown; otherwise
	 * the panel's value1 is used, or "" when absent. For example, with three stored URLs idx 2
	 * picks the third, and idx 3 falls back to value1.
	 */
	public static WebPageViewer buildWebView(final Context context, int parentViewId, String tagId, PanelLayout panelLayout, int idx){
		SharedPreferences prefs = context.getSharedPreferences(
                "GoSignage", Context.MODE_PRIVATE);
		String url = "";
		if(panelLayout != null){
			if(panelLayout.getValue1() != null){
				url = panelLayout.getValue1();
			}
		}
		
		String bgImageUri = null;
		String bgColor = null;
		if(panelLayout != null){
			bgImageUri = panelLayout.getBgImageUri();
		}
		if(panelLayout != null){
			bgColor = panelLayout.getBgColor();
		}
		
		boolean useLocalSetting = prefs.getBoolean("useLocalSettings", false);
		List<Object> webviewUrlList = new ArrayList<>();
		try {
			String urlStr = useLocalSetting ? PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_url_setting_key), context.getString(R.string.pref_url_setting_def)) : prefs.getString("localWebviewUrls", "[]");
			// A parse IOException is only printed, so the list stays empty and the value1 URL is
			// used instead.
			WebviewUrlInfo[] tmpInfos = MoshiAdapters.INSTANCE.getPreferenceUrls().fromJson(urlStr);
			if(tmpInfos != null){
				for (WebviewUrlInfo t : tmpInfos) {
					webviewUrlList.add(t.getUrl());
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (webviewUrlList.size() > idx) {
			// show webpage playlist
			RelativeLayout parent = ((RelativeLayout) ((Activity) context).findViewById(parentViewId));
				
			String goUrl = webviewUrlList.get(idx).toString();
			
			final WebPageViewer webView = new WebPageViewer(context, LayoutType.WEBPAGE, goUrl, tagId);
			try {
				// The background image keeps only its last folder and file name, rebased under
				// LOCAL_PROJECT_DIR: "/x/proj7/bg.png" becomes LOCAL_PROJECT_DIR +
				// "/proj7/bg.png". A null URI, or one with no parent folder, throws inside the
				// try, and the empty catch leaves the background image unset.
				File file = new File(bgImageUri);
				String localPath = ConfigManager.LOCAL_PROJECT_DIR + File.separator + file.getParentFile().getName() + File.separator + file.getName();
				webView.setBgImageUri(localPath);
			} catch (Exception e){}
			webView.setBgColor(bgColor);
			webView.setParent(parent);
			webView.setTagId(tagId);
			webView.init();
			return webView;
		} else {
			// only show 1 url
			RelativeLayout parent = ((RelativeLayout) ((Activity) context).findViewById(parentViewId));
			
			// Single-URL branch; it uses value1, or an empty string when the panel or its value1
			// is null.
			final WebPageViewer webView = new WebPageViewer(context, LayoutType.WEBPAGE, url, tagId);
			try {
				// Same rebasing of the background path as in the playlist branch.
				File file = new File(bgImageUri);
				String localPath = ConfigManager.LOCAL_PROJECT_DIR + File.separator + file.getParentFile().getName() + File.separator + file.getName();
				webView.setBgImageUri(localPath);
			} catch (Exception e){}
			webView.setBgColor(bgColor);
			webView.setParent(parent);
			webView.setTagId(tagId);
			webView.init();
			return webView;
		}
	}
	
	/**
	 * Builds a looping video panel from the VIDEO layout element for tagId, and returns null when
	 * the config has no such element. start only runs when init returns true, yet the player is
	 * returned either way, so a non-null result does not mean playback began.
	 */
	public static VideoPlayer buildVideo(Context context, int parentViewId, String tagId){
		Element element = PlaylistXmlParser.getLayout(
				ConfigManager.CONFIG_FULL_PATH, tagId,
				LayoutType.VIDEO.name());

		if (element != null) {
			RelativeLayout parent = ((RelativeLayout) ((Activity) context).findViewById(parentViewId));
			final VideoPlayer videoPlayer  = new VideoPlayer(context, LayoutType.VIDEO); 
			videoPlayer.setParent(parent);
			// The controller is registered in PlaybackManager under tagId and linked to this
			// player. Playlist entries are resolved under LOCAL_VIDEO_DIR, with a trailing
			// separator so names can be appended directly.
			final PlaybackController controller = PlaybackManager.getInstance().createPlaybackController(tagId, videoPlayer);
			controller.setWeeklyPlayList(element, ConfigManager.LOCAL_VIDEO_DIR + File.separator);
			controller.setLoop(true);
			if(videoPlayer.init()){
				videoPlayer.start();
			}
			return videoPlayer;
		}
		return null;
	} 
	
	/**
	 * Same as the three-argument buildVideo but also applies the panel's background colour. layout
	 * must be non-null because getBgColor is called on it unconditionally.
	 */
	public static VideoPlayer buildVideo(Context context, int parentViewId, String tagId, final PanelLayout layout){
		Element element = PlaylistXmlParser.getLayout(
				ConfigManager.CONFIG_FULL_PATH, tagId,
				LayoutType.VIDEO.name());

		if (element != null) {
			RelativeLayout parent = ((RelativeLayout) ((Activity) context).findViewById(parentViewId));
			final VideoPlayer videoPlayer  = new VideoPlayer(context, LayoutType.VIDEO); 
			videoPlayer.setParent(parent);
			videoPlayer.setBgColor(layout.getBgColor());
			final PlaybackController controller = PlaybackManager.getInstance().createPlaybackController(tagId, videoPlayer);
			controller.setWeeklyPlayList(element, ConfigManager.LOCAL_VIDEO_DIR + File.separator);
			controller.setLoop(true);
			if(videoPlayer.init()){
				videoPlayer.start();
			}
			return videoPlayer;
		}
		return null;
	} 
	
	/**
	 * Shorthand with no background colour or image; the null URI leaves the background image
	 * unset.
	 */
	public static ImageShowcase buildImageShowcase(Context context, Calendar fineTuneStart, int parentViewId, String tagId){
		return buildImageShowcase(context, fineTuneStart, parentViewId, tagId, null, null);
	}
	
	/**
	 * panelLayout must be non-null; only its background colour and image URI are used.
	 */
	public static ImageShowcase buildImageShowcase(Context context, Calendar fineTuneStart, int parentViewId, String tagId, final PanelLayout panelLayout){
		return buildImageShowcase(context, fineTuneStart, parentViewId, tagId, panelLayout.getBgColor(), panelLayout.getBgImageUri());
	}
	
	/**
	 * Builds an image slideshow. It returns null unless LOCAL_IMAGE_DIR exists, is a directory
	 * with at least one entry, and the config holds an IMAGE element for tagId; a plain file at
	 * that path also yields null. fineTuneStart is handed to the showcase unchanged. Unlike the
	 * video builders, init and start both run unconditionally once the element is found.
	 */
	public static ImageShowcase buildImageShowcase(Context context, Calendar fineTuneStart, int parentViewId, String tagId, String bgColor, String bgImageUri){
		File mImgFolder = new File(ConfigManager.LOCAL_IMAGE_DIR);
		if (!mImgFolder.exists()) {
			return null;
		} else if (mImgFolder.isDirectory() == true
				&& mImgFolder.listFiles().length > 0) {
			Element element = PlaylistXmlParser.getLayout(
					ConfigManager.CONFIG_FULL_PATH, tagId,
					LayoutType.IMAGE.name());

			if (element != null) {
				RelativeLayout parent = ((RelativeLayout) ((Activity) context)
						.findViewById(parentViewId));
				final ImageShowcase showcase = new ImageShowcase(context, LayoutType.IMAGE);
				showcase.setParent(parent);
				showcase.setFineTuneStart(fineTuneStart);
				showcase.setBgColor(bgColor);
				try {
					File file = new File(bgImageUri);
					String localPath = ConfigManager.LOCAL_PROJECT_DIR + File.separator + file.getParentFile().getName() + File.separator + file.getName();
					showcase.setBgImageUri(localPath);
				} catch (Exception e){}
				final PlaybackController controller = PlaybackManager
						.getInstance().createPlaybackController(tagId, showcase);
				controller.setWeeklyPlayList(element,
						ConfigManager.LOCAL_IMAGE_DIR + File.separator);
				controller.setLoop(true);
				showcase.init();
				showcase.start();
				return showcase;
			}
		}
		return null;
	}
	
	/**
	 * Shorthand with no font colour, background colour or background image.
	 */
	public static ImageShowcase buildSwipeSlideShow(Context context, Calendar fineTuneStart, int parentViewId, String tagId) {
		return buildSwipeSlideShow(context, fineTuneStart, parentViewId, tagId, null, null, null);
	}
	
	/**
	 * panelLayout must be non-null; it supplies the font colour, background colour and image URI.
	 */
	public static ImageShowcase buildSwipeSlideShow(Context context, Calendar fineTuneStart, int parentViewId, String tagId, final PanelLayout panelLayout) {
		return buildSwipeSlideShow(context, fineTuneStart, parentViewId, tagId, panelLayout.getFontColor(), panelLayout.getBgColor(), panelLayout.getBgImageUri());
	}
	
	/**
	 * Swipe variant of buildImageShowcase. It applies the same folder check but reads the
	 * SWIPEIMAGE element, turns swiping on and also applies a font colour.
	 */
	public static ImageShowcase buildSwipeSlideShow(Context context, Calendar fineTuneStart, int parentViewId, String tagId, String fontColor, String bgColor, String bgImageUri) {
		File mImgFolder = new File(ConfigManager.LOCAL_IMAGE_DIR);
		if (!mImgFolder.exists()) {
			return null;
		} else if (mImgFolder.isDirectory() == true
				&& mImgFolder.listFiles().length > 0) {
			Element element = PlaylistXmlParser.getLayout(
					ConfigManager.CONFIG_FULL_PATH, tagId,
					LayoutType.SWIPEIMAGE.name());

			if (element != null) {
				RelativeLayout parent = ((RelativeLayout) ((Activity) context).findViewById(parentViewId));
				final ImageShowcase showcase = new ImageShowcase(context, LayoutType.SWIPEIMAGE);
				showcase.setParent(parent);
				showcase.setFineTuneStart(fineTuneStart);
				showcase.setSwipeable(true);
				showcase.setFontColor(fontColor);
				showcase.setBgColor(bgColor);
				try {
					File file = new File(bgImageUri);
					String localPath = ConfigManager.LOCAL_PROJECT_DIR + File.separator + file.getParentFile().getName() + File.separator + file.getName();
					showcase.setBgImageUri(localPath);
				} catch (Exception e){}
				final PlaybackController controller = PlaybackManager.getInstance().createPlaybackController(tagId, showcase);
				controller.setWeeklyPlayList(element, ConfigManager.LOCAL_IMAGE_DIR + File.separator);
				controller.setLoop(true);
				showcase.init();
				showcase.start();
				return showcase;
			}
		}
		return null;
	}
	
	/**
	 * Takes the font colour, font size, background colour and image from panelLayout, which must
	 * be non-null.
	 */
	public static MarqueeText buildMarquee(Context context, int parentViewId, String tagId, final PanelLayout panelLayout){
		return buildMarquee(context, parentViewId, tagId, panelLayout.getFontColor(), panelLayout.getFontSize(), panelLayout.getBgColor(), panelLayout.getBgImageUri());
	}
	
	/**
	 * Defaults are font size 0, background "00000000" and an empty image path. new File("") has no
	 * parent folder, so the rebasing below throws into its empty catch and no background image is
	 * set.
	 */
	public static MarqueeText buildMarquee(Context context, int parentViewId, String tagId, String fontColor){
		return buildMarquee(context, parentViewId, tagId, fontColor, 0, "00000000", "");
	}
	
	/**
	 * Builds a scrolling text panel. It returns null when the config file is missing, when the
	 * file has no TEXT element for tagID, or when init fails, so only a started marquee is ever
	 * returned.
	 */
	public static MarqueeText buildMarquee(Context context, int parentViewId, final String tagID, String fontColor, int fontSize, String bgColor, String bgImageUri){

		if (!new File(ConfigManager.CONFIG_FULL_PATH).exists()) {
			return null;
		}

		Element element = PlaylistXmlParser.getLayout(
				ConfigManager.CONFIG_FULL_PATH, tagID,
				LayoutType.TEXT.name());
		
		if(element != null){

			// each marquee region gets its own playback controller
			PlaybackController controller = PlaybackManager.getInstance()
					.createPlaybackController(tagID);
			// Text playlist paths are resolved under LOCAL_IMAGE_DIR, the same folder the image
			// panels use.
			controller.setWeeklyPlayList(element,
					ConfigManager.LOCAL_IMAGE_DIR + File.separator);
			controller.setLoop(true);
			RelativeLayout parent = ((RelativeLayout) ((Activity) context)
					.findViewById(parentViewId));
			MarqueeText text = new MarqueeText(context, LayoutType.TEXT);
			text.setPlaybackController(controller);
			// On every playback start the listener reads the text items for tagID from the config
			// file again rather than caching them from build time.
			text.setPlaybackListener(new PlaybackListener() {
				
				@Override
				public void onStart(Object arg0) {
					Log.d(TAG, "call on start");
					((MarqueeText)arg0).setItems(PlaylistXmlParser.getTextFromPlaylist(ConfigManager.CONFIG_FULL_PATH, tagID));
				}
				
				@Override
				public void onFinish() {
					
				}
			});
			text.setParent(parent);
			text.setTagId(tagID);
			text.setFontColor(fontColor);
			text.setFontSize(fontSize);
			text.setBgColor(bgColor);
			try {
				File file = new File(bgImageUri);
				String localPath = ConfigManager.LOCAL_PROJECT_DIR + File.separator + file.getParentFile().getName() + File.separator + file.getName();
				text.setBgImageUri(localPath);
			} catch (Exception e){}
			
			if(text.init()){
				text.start();
				return text;
			}
			
		}
		return null;
	}

	/**
	 * Default queue number display with white text sized by the queue_default_fontsize dimension.
	 * The number text size is 60 percent of that dimension, truncated to int: a 100 px dimension
	 * gives 60 px. No background colour, background image or key listener is set.
	 */
	public static PickupNumberDisplay buildQueueNumDisplay(Context context, int parentViewId, String tagId){
		String queueTitle = context.getResources().getString(R.string.queueNumberTitle);
		double numberTextRatio = 0.6;
		PickupNumberSetting pickupNumberSetting = new PickupNumberSetting("N",  
				7, 3, 4, queueTitle, (int) (numberTextRatio * context.getResources().getDimensionPixelOffset(R.dimen.queue_default_fontsize)), context.getResources().getDimensionPixelOffset(R.dimen.queue_default_fontsize), false, false);
		return buildQueueNumDisplay(context, parentViewId, tagId, "FFFFFF", context.getResources().getDimensionPixelOffset(R.dimen.queue_default_fontsize), null, null, pickupNumberSetting, null);
	}
	
	/**
	 * panelLayout's value1 must hold the JSON of a PickupNumberSetting, which Gson turns into the
	 * setting object.
	 */
	public static PickupNumberDisplay buildQueueNumDisplay(Context context, int parentViewId, String tagId, final PanelLayout panelLayout, PickupNumberDisplay.OnKeyUpListener listener){
		PickupNumberSetting pickupNumberSetting = new Gson().fromJson(panelLayout.getValue1(), PickupNumberSetting.class);
		return buildQueueNumDisplay(context, parentViewId, tagId, panelLayout.getFontColor(), panelLayout.getFontSize(), panelLayout.getBgColor(), panelLayout.getBgImageUri(), pickupNumberSetting, listener);
	}
	
	/**
	 * Builds the pickup number panel; every setter runs first and init is called last. The panel
	 * is marked connected from the start and uses R.id.queueTitle for its title view.
	 * pickupNumberSetting must be non-null because getCallNumber is read after init.
	 */
	public static PickupNumberDisplay buildQueueNumDisplay(Context context, int parentViewId, String tagId, String fontColor, int fontSize, String bgColor, String bgImageUri, PickupNumberSetting pickupNumberSetting, PickupNumberDisplay.OnKeyUpListener listener){
		RelativeLayout parent = ((RelativeLayout) ((Activity) context).findViewById(parentViewId));
		PickupNumberDisplay pickupNumberDisplay = new PickupNumberDisplay(context, LayoutType.QUEUE);
		pickupNumberDisplay.setFontColor(fontColor);
		pickupNumberDisplay.setFontSize(fontSize);
		pickupNumberDisplay.setBgColor(bgColor);
		try {
			File file = new File(bgImageUri);
			String localPath = ConfigManager.LOCAL_PROJECT_DIR + File.separator + file.getParentFile().getName() + File.separator + file.getName();
			pickupNumberDisplay.setBgImageUri(localPath);
		} catch (Exception e){}
		pickupNumberDisplay.setPickupNumberSetting(pickupNumberSetting);
		pickupNumberDisplay.setConnected(true);
		pickupNumberDisplay.setParent(parent);
		pickupNumberDisplay.setTitleResId(R.id.queueTitle);
		pickupNumberDisplay.setTagId(tagId);
		pickupNumberDisplay.setOnKeyUpListener(listener);
		pickupNumberDisplay.init();

		// When number calling is on, a SoundPlayerHelper for the panel's tag id is initialised.
		// Each called number goes through Integer.parseInt before playSound, which strips leading
		// zeros: "007" is played as "7". A non-numeric number throws NumberFormatException inside
		// the callback.
		if(pickupNumberSetting.getCallNumber()){
			SoundPlayerHelper helper;
			helper = SoundPlayerHelper.getInstance(pickupNumberDisplay.getTagId());
			helper.init(context);
			pickupNumberDisplay.setOnCallNumberListener(number -> helper.playSound(String.valueOf(Integer.parseInt(number))));
		}

		return pickupNumberDisplay;
	}
	
	/**
	 * Builds the date and time panel from panelLayout's font and background values; panelLayout
	 * must be non-null. It returns null only when the config file is missing. start is skipped
	 * when init fails, but the panel is still returned.
	 */
	public static DateTimeDisplay buildDateTimeDisplay(Context context, int parentViewId, final PanelLayout panelLayout){

		if (!new File(ConfigManager.CONFIG_FULL_PATH).exists()) {
			return null;
		}
		
		RelativeLayout parent = ((RelativeLayout) ((Activity) context)
				.findViewById(parentViewId));
		DateTimeDisplay dateTimeDisplay = new DateTimeDisplay(context, LayoutType.DATETIME);
		dateTimeDisplay.setParent(parent);
		dateTimeDisplay.setFontColor(panelLayout.getFontColor());
		dateTimeDisplay.setFontSize(panelLayout.getFontSize());
		dateTimeDisplay.setBgColor(panelLayout.getBgColor());
		try {
			File file = new File(panelLayout.getBgImageUri());
			String localPath = ConfigManager.LOCAL_PROJECT_DIR + File.separator + file.getParentFile().getName() + File.separator + file.getName();
			dateTimeDisplay.setBgImageUri(localPath);
		} catch (Exception e){}
		
		if(dateTimeDisplay.init()){
			dateTimeDisplay.start();
		}
		return dateTimeDisplay;
	}
	
	/**
	 * Builds a queue client panel whose layout enum comes from "selectedQueueClientLayout",
	 * defaulting to LANDSCAPE_A. A stored name matching no ClientLayout constant makes valueOf
	 * throw IllegalArgumentException. build is called only after domain, layout and tag id are
	 * set.
	 */
	public static QueueClient buildQueueClient(Context context, int parentViewId, String tagId){
		
		QueueClient client = new QueueClient(context, LayoutType.QUEUECLIENT, tagId);
		RelativeLayout parent = (RelativeLayout) ((Activity) context).findViewById(parentViewId);
		client.setParent(parent);
		
		String serverAddress = ConfigManager.getInstance().getServerDomain();
		SharedPreferences prefs = context.getSharedPreferences("GoSignage", Context.MODE_PRIVATE);
		boolean useLocalSetting = prefs.getBoolean("useLocalQueueUrl", false);
		// The ConfigManager server domain is used unless "useLocalQueueUrl" is true and
		// "localQueueUrl" is non-empty, in which case the local URL wins.
		serverAddress = useLocalSetting && !TextUtils.isEmpty(prefs.getString("localQueueUrl", "")) ? prefs.getString("localQueueUrl", "") : serverAddress;
		ClientLayout layout = ClientLayout.valueOf(prefs.getString("selectedQueueClientLayout", "LANDSCAPE_A"));
		
		client.setServerDomain(serverAddress);
		client.setLayout(layout);
		client.setTagId(tagId);
		client.build();
		
		return client;
	}
	
	/**
	 * Builds the QueueV4 panel, choosing the server address the same way as buildQueueClient. The
	 * panel height starts as panelLayout's height unless that is -1, and its y offset is
	 * panelLayout's top. After the parent's first layout pass, a global layout listener replaces
	 * both the full and the panel height with the parent's measured height, overriding the value
	 * set here. panelLayout must be non-null.
	 */
	public static QueueV4 buildQueueV4(Context context, int parentViewId, PanelLayout panelLayout){

		final QueueV4 view = new QueueV4(context, LayoutType.QUEUECLIENTV4);
		String serverAddress = ConfigManager.getInstance().getServerDomain();
		SharedPreferences prefs = context.getSharedPreferences("GoSignage", Context.MODE_PRIVATE);
		boolean useLocalSetting = prefs.getBoolean("useLocalQueueUrl", false);
		serverAddress = useLocalSetting&& !TextUtils.isEmpty(prefs.getString("localQueueUrl", "")) ? prefs.getString("localQueueUrl", "") : serverAddress;

		final RelativeLayout parent = (RelativeLayout) ((Activity) context).findViewById(parentViewId);

		ViewTreeObserver vto = parent.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself on its first callback, so the heights are set once.
				// API 16 and later use removeOnGlobalLayoutListener; older versions use
				// removeGlobalOnLayoutListener.
				if(parent.getViewTreeObserver().isAlive()){
					if (Build.VERSION.SDK_INT >= 16)
						parent.getViewTreeObserver().removeOnGlobalLayoutListener(
								this);
					else
						parent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}

				view.setFullLayoutHeight(parent.getMeasuredHeight());
				view.setPanelLayoutHeight(parent.getMeasuredHeight());
			}
		});
		view.setServerDomain(serverAddress);
		if(panelLayout.getHeight() != -1)
			view.setPanelLayoutHeight(panelLayout.getHeight());

		view.setPanelLayoutY(panelLayout.getTop());

		view.setVersionName("2.3.4");

		view.setParent(parent);
		// Here start is called before initialize, the opposite of the init-then-start order the
		// other builders use.
		view.start();
		view.initialize();

		return view;
	}
	
	/**
	 * Builds a USB image slideshow whose slide duration comes from the "duration" string in
	 * value1's JSON: {"duration":"8"} gives 8. With no panelLayout or no value1, the
	 * usb_slide_duration string resource is used. Malformed JSON or a missing key also falls back
	 * to that resource, but a non-numeric duration throws NumberFormatException out of this
	 * method. The panel is returned whether or not init succeeds.
	 */
	public static UsbImage buildUsbImageDisplay(Context context, int parentViewID, final PanelLayout panelLayout){
		
		UsbImage usbImage = new UsbImage(context, LayoutType.USBIMAGE);
		RelativeLayout parent = (RelativeLayout) ((Activity) context).findViewById(parentViewID);
		
		int slideDuration = 0;
		try {
			slideDuration = Integer.parseInt(panelLayout!=null&&panelLayout.getValue1()!=null ? new JSONObject(panelLayout.getValue1()).getString("duration"):context.getString(R.string.usb_slide_duration));
		} catch (JSONException e) {
			slideDuration = Integer.parseInt(context.getString(R.string.usb_slide_duration));
		}
		
		
		String bgColor = panelLayout != null ? panelLayout.getBgColor() : null;
		
		usbImage.setParent(parent);
		usbImage.setBgColor(bgColor);
		usbImage.setSlideDuration(slideDuration);
		
		if(usbImage.init()){
			usbImage.start();
		}
		
		return usbImage;
	}
	
	/**
	 * Opens the camera chosen by "selectedCameraNumber", default "1" parsed as an int, inside the
	 * parent view. Only initialize is called, not start.
	 */
	public static Camera buildCamera(Context context, int parentViewId){
		SharedPreferences prefs = context.getSharedPreferences("GoSignage", Context.MODE_PRIVATE);
		String cameraNumber = prefs.getString("selectedCameraNumber", "1");
		Camera camera = new Camera(context, LayoutType.CAMERA);
		RelativeLayout parent = (RelativeLayout) ((Activity) context).findViewById(parentViewId);
		camera.setParent(parent);
		camera.setCameraNumber(Integer.parseInt(cameraNumber));
		camera.initialize();
		return camera;
	}
	
	/**
	 * Shows a centred white label naming the unsupported layout type over a black parent. The text
	 * size is the default_text_size dimension in pixels, and panelLayout must be non-null for its
	 * type.
	 */
	public static void buildUnsupportedLayout(Context context, int parentViewId, final PanelLayout panelLayout){
		RelativeLayout parent = (RelativeLayout) ((Activity) context).findViewById(parentViewId);
		TextView unsupportedText = new TextView(context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		unsupportedText.setText(context.getString(
		        R.string.sys_error_unsupported_layout_type,
		        panelLayout.getType().toString()));
		unsupportedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
		        .getDimensionPixelOffset(R.dimen.default_text_size));
		unsupportedText.setTextColor(0xFFFFFFFF);
		unsupportedText.setGravity(Gravity.CENTER);
		parent.setBackgroundColor(0xFF000000);
		parent.addView(unsupportedText, layoutParams);
	}
	
	/**
	 * Shows the default display's pixel size in a dialog with an OK button, width first, for
	 * example "1920 x 1080".
	 */
	public static void showScreenSize(Context context){

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setPadding(10, 0, 10, 0);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
        TextView textView = new TextView(context);
        
        DisplayMetrics displaymetrics = new DisplayMetrics();  
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);            
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        
        textView.setText(width + " x " + height);
        linearLayout.addView(textView);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.menu_admin_screenSize).setView(linearLayout).setPositiveButton(R.string.dialog_ok, null).show();
	}
	
	/**
	 * Shows the whole config XML, pretty-printed, in a scrollable dialog. The title carries the
	 * file's last-modified time in the default locale's date-time format. The file is parsed into
	 * a DOM, normalised and serialised again with indentation. Any exception, such as a missing or
	 * malformed file, is only logged as a warning, and no dialog appears.
	 */
	public static void viewConfig(Context context){

		try {
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setPadding(10, 0, 10, 0);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

            ScrollView scrollView = new ScrollView(context);
            scrollView.setLayoutParams(new RelativeLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

            TextView textView = new TextView(context);
            textView.setLayoutParams(new RelativeLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));


            DateFormat dateFormat = DateFormat.getDateTimeInstance();
            File configFile = new File(ConfigManager.CONFIG_FULL_PATH);
            Date lastModifiedDate = new Date(configFile.lastModified());
            String strLastModified = dateFormat.format(lastModifiedDate);

            String title = context.getString(R.string.config_update_at,
                    strLastModified);

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // and the new document builder based on this factory
            DocumentBuilder db = dbf.newDocumentBuilder();
            // parse the file
            Document config = db.parse(configFile);

            // normalize merges adjacent text nodes so the indented output is not split at node
            // boundaries.
            config.getDocumentElement().normalize();
            Transformer tf = TransformerFactory.newInstance().newTransformer();
            tf.setOutputProperty(OutputKeys.INDENT, "yes");
            Writer out = new StringWriter();
            tf.transform(new DOMSource(config), new StreamResult(out));

            textView.setText(out.toString());
            scrollView.addView(textView);
            linearLayout.addView(scrollView);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title).setView(linearLayout)
                    .setPositiveButton(R.string.dialog_ok, null).show();
        } catch (Exception e) {
            Log.w(TAG, "view config error : " + e.toString());
        }
	}
	
	/**
	 * Switches the app locale and saves the code under pref_locale in the default preferences. The
	 * code is split on "_": "en" gives a language only, "zh_TW" a language and country, and
	 * "en_US_POSIX" a language, country and variant. Any other number of parts is passed whole as
	 * the language. With isRecreate, the Activity restarts its own intent with
	 * FLAG_ACTIVITY_CLEAR_TOP; a toast then shows the locale's display name.
	 */
	public static void changeLocale(Context context, String languageCode, boolean isRecreate){
		Locale locale = new Locale(languageCode);
		if(languageCode.split("_").length == 2){
			locale = new Locale(languageCode.split("_")[0],languageCode.split("_")[1]);
		}else if(languageCode.split("_").length == 3){
			locale = new Locale(languageCode.split("_")[0],languageCode.split("_")[1],languageCode.split("_")[2]);
		}
		Locale.setDefault(locale);
		Configuration config = context.getResources().getConfiguration();
		// Writing the locale into the resource Configuration and calling updateConfiguration makes
		// resources resolve in the new language. Locale.setDefault alone affects only JVM-level
		// formatting.
		config.locale = locale;
		context.getResources().updateConfiguration(config,context.getResources().getDisplayMetrics());
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.pref_locale), languageCode).apply();
		if(isRecreate){
			Activity activity = (Activity)context;
			Intent intent = activity.getIntent();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
		}
		Toast.makeText(context, locale.getDisplayName(), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Checks for, downloads and installs a newer app package. A progress dialog is shown, and a
	 * worker thread reads revision.txt, picks the package to download and runs a DownloadFileTask.
	 * On success the file is renamed into place and compared with the installed package.
	 * Installation goes through a root pm install when root is available; otherwise the system
	 * installer opens after the user confirms. isForce downloads and installs even without a newer
	 * version. An ExecuteTimeoutReceiver armed at the end closes the dialog and interrupts the
	 * thread if the check runs too long.
	 */
	public static void checkApplicationUpdate(Context context, boolean isForce) {
        try {
            ProgressDialog checkUpdate = new ProgressDialog(context, 0);
            checkUpdate.setMessage(context.getString(R.string.sys_updateApp_checking));
            checkUpdate.setCancelable(false);
            checkUpdate.show();
            SharedPreferences prefs = context.getSharedPreferences("GoSignage", Context.MODE_PRIVATE);
            // updateURL defaults to a placeholder URL, and updateFolder defaults to
            // ConfigManager.DEF_SERVER_DOWNLOAD_FOLDER.
            final String serverUrl = prefs.getString("updateURL", "http://default.url");
            final String serverFolder = prefs.getString("updateFolder", ConfigManager.DEF_SERVER_DOWNLOAD_FOLDER);
            // The receiver is created here but armed only at the end of this method, after its
            // timeout listener is attached.
            final ExecuteTimeoutReceiver executeTimeoutReceiver = new ExecuteTimeoutReceiver(context);

            final Device device = ConfigManager.getInstance().getDeviceInfo();

            final Thread checkUpdateThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // Without device info or its app version there is nothing to compare or
                    // download, so the check ends quietly.
                    if (device == null || device.getAppVersion() == null) {
                        executeTimeoutReceiver.stop();
                        if (checkUpdate.isShowing()) {
                            checkUpdate.dismiss();
                        }
                        return;
                    }

                    // By default the download is updateURL plus the file path of the device's
                    // recorded app version, saved into LOCAL_APK_FOLDER. apkPath is where the
                    // success handler later looks for the package.
                    String urlName = serverUrl + device.getAppVersion().getFilePath();
                    final String apkPath = ConfigManager.LOCAL_APK_DIR
                            + "/" + device.getAppVersion().getFileName();

                    // The task list is a one-element array because execute takes an array. The
                    // revision.txt branches below may swap in a new array.
                    DownloadTask[] downloadTasks = new DownloadTask[1];
                    downloadTasks[0] = new DownloadTask(urlName,
                            ConfigManager.LOCAL_APK_FOLDER);
                    final DownloadFileTask mDownloadFileTask = new DownloadFileTask(context, checkUpdate, false);
                    mDownloadFileTask.setResponseListener(new ResponseListener() {

                        @Override
                        public void responseSuccessfully() {
                            // Each finished download is moved from its downloading path to its
                            // destination by renaming.
                            DownloadTask[] downloadedTasks = mDownloadFileTask.getDownloadTasks();
                            for (int i = 0; i < downloadedTasks.length; i++) {
                                File downloadingFile = new File(downloadedTasks[i].getDownloadingPath());
                                File destFile = new File(downloadedTasks[i].getDestinationPath());
                                Log.d(TAG, "replace file to : " + destFile.getAbsolutePath());
                                downloadingFile.renameTo(destFile);
                            }

                            try {
                                File apk = new File(apkPath);
                                if (apk.exists()) {
                                    PackageManager pm = context.getPackageManager();
                                    PackageInfo pi_apk = pm.getPackageArchiveInfo(apkPath, 0);
                                    PackageInfo pi_version = pm.getPackageInfo(context.getPackageName(), 0);

                                    // The archive must parse and carry this app's own package
                                    // name; otherwise the check stops without installing.
                                    if (pi_apk == null || pi_version == null
                                            || !context.getPackageName().equals(pi_apk.packageName)) {
                                        executeTimeoutReceiver.stop();
                                        if (checkUpdate.isShowing()) {
                                            checkUpdate.dismiss();
                                        }
                                        return;
                                    }

                                    int remoteVersionCode = pi_apk.versionCode;
                                    int currentVersionCode = pi_version.versionCode;

                                    // isForce installs regardless of version. Otherwise the
                                    // archive's versionCode must be strictly higher: 41 over an
                                    // installed 40 installs, while 40 over 40 deletes the
                                    // downloaded file.
                                    if (isForce || currentVersionCode < remoteVersionCode) {
                                        if (RootTools.isRootAvailable()) {
                                            final ProgressDialog installPd = new ProgressDialog(context, 0);
                                            installPd.setMessage(context.getString(R.string.sys_updateApp_installing));
                                            installPd.setCancelable(false);
                                            installPd.show();
                                            try {
                                                // shellQuote keeps a path with spaces or quotes as
                                                // one argument to pm. -r replaces the installed app
                                                // and -d permits a lower version code, which the
                                                // forced path can produce.
                                                Command command = new Command(0, "su -c pm install -r -d " + shellQuote(apkPath)) {
                                                    @Override
                                                    public void commandCompleted(int id, int exitcode) {
                                                        super.commandCompleted(id, exitcode);
                                                        if (installPd != null) {
                                                            installPd.dismiss();
                                                        }
                                                    }

                                                    @Override
                                                    public void commandTerminated(int id, String reason) {
                                                        super.commandTerminated(id, reason);
                                                        if (installPd != null) {
                                                            installPd.dismiss();
                                                        }
                                                    }
                                                };

                                                RootTools.runShellCommand(RootTools.getShell(true), command);
                                                // After the install command is queued, the app's
                                                // launch component is started through a root shell
                                                // with am start.
                                                Intent launchIntent = context.getPackageManager()
                                                        .getLaunchIntentForPackage(context.getPackageName());
                                                Command startCommand = new Command(0, "am start -n " + launchIntent.getComponent().flattenToString());
                                                RootTools.runShellCommand(RootTools.getShell(true), startCommand);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                installPd.dismiss();
                                            } catch (TimeoutException e) {
                                                e.printStackTrace();
                                                installPd.dismiss();
                                            } catch (RootDeniedException e) {
                                                e.printStackTrace();
                                                installPd.dismiss();
                                            }

                                        } else {

                                            // Without root, the user is asked to confirm, with the
                                            // new versionName in the message. OK opens the file
                                            // with the package-archive MIME type through
                                            // ACTION_VIEW in a new task.
                                            String v = pi_apk.versionName;
                                            String showMsg = context.getString(R.string.sys_updateApp_confirm_msg, v);

                                            CommonUtils.openDialog((Activity) context,
                                                    R.string.dialog_title, showMsg, false,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            Intent intent = new Intent();
                                                            intent.setAction(Intent.ACTION_VIEW);
                                                            intent.setDataAndType(Uri.parse("file://" + apkPath), "application/vnd.android.package-archive");
                                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            context.startActivity(intent);
                                                        }
                                                    });
                                        }
                                    } else {
                                        // Already up to date: the message is only logged and the
                                        // downloaded file is deleted.
                                        String showMsg = context.getString(R.string.sys_updateApp_latest_msg,
                                                currentVersionCode, pi_version.versionName);
                                        Log.d(TAG, showMsg);
                                        new File(apkPath).delete();
                                    }
                                    executeTimeoutReceiver.stop();
                                    if (checkUpdate.isShowing()) {
                                        checkUpdate.dismiss();
                                    }
                                } else {
                                    // The download reported success, but no file exists at
                                    // apkPath, so an error dialog is shown.
                                    Log.d(TAG, context
                                            .getString(R.string.sys_updateApp_error_notExist));
                                    if (checkUpdate.isShowing()) {
                                        checkUpdate.dismiss();
                                    }
                                    CommonUtils.openErrorDialog((Activity) context,
                                            R.string.sys_updateApp_error_notExist);
                                    executeTimeoutReceiver.stop();
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                // A NameNotFoundException while reading this app's own package
                                // info is logged, and the timeout receiver is stopped.
                                Log.e(TAG, "", e);
                                executeTimeoutReceiver.stop();
                            }
                        }

                        @Override
                        public void responseFailed(Throwable throwable) {
                            // Any download failure is reported to the user as the package not
                            // existing on the server.
                            Log.d(TAG, context
                                    .getString(R.string.sys_updateApp_error_notExistOnServer));
                            if (checkUpdate.isShowing()) {
                                checkUpdate.dismiss();
                            }
                            CommonUtils.openErrorDialog((Activity) context,
                                    R.string.sys_updateApp_error_notExistOnServer);
                            executeTimeoutReceiver.stop();
                        }

                        @Override
                        public void onCancelled() {
                            executeTimeoutReceiver.stop();
                        }
                    });
                    // revision.txt sits at updateURL + updateFolder + LOCAL_APK_FOLDER and holds
                    // JSON with "fileName" and, for the normal path, "versionCode", for example
                    // {"fileName":"app-41.apk","versionCode":41}.
                    String revision = serverUrl + serverFolder
                            + ConfigManager.LOCAL_APK_FOLDER + File.separator + "revision.txt";

                    // Forced path: the file named in revision.txt replaces the default task and is
                    // given the device's recorded file name, the same name apkPath uses. If
                    // revision.txt is missing or unreadable, the default task built from the
                    // device info is downloaded instead.
                    if (isForce) {
                        if (Utils.checkUrlExistable(revision)) {
                            Log.d(TAG, revision + " exists!");
                            String content = Utils.getUrlResponse(revision);
                            try {
                                JSONObject json = new JSONObject(content);
                                String fileName = json.getString("fileName");
                                Log.d(TAG, String.format("FileName : %1$s", fileName));

                                String downloadUrl = serverUrl + serverFolder
                                        + ConfigManager.LOCAL_APK_FOLDER + File.separator + fileName;

                                DownloadTask[] tmp = new DownloadTask[1];
                                tmp[0] = new DownloadTask(downloadUrl,
                                        ConfigManager.LOCAL_APK_FOLDER,
                                        device.getAppVersion().getFileName());
                                downloadTasks = tmp;
                            } catch (Exception e) {
                            }

                        }
                        mDownloadFileTask.execute(downloadTasks);
                    } else {
                        // Normal path: the download starts only when revision.txt's versionCode
                        // exceeds the installed one. Equal or lower codes, or any parse or package
                        // error, leave isUrlSet false and end the check with a log line.
                        Log.d(TAG, revision);
                        if (Utils.checkUrlExistable(revision)) {
                            Log.d(TAG, revision + " exists!");
                            String content = Utils.getUrlResponse(revision);
                            JSONObject json;
                            String appVersionName = "";
                            int apkVersionCode = 0;
                            int appVersionCode = 0;
                            boolean isUrlSet = false;
                            try {
                                json = new JSONObject(content);
                                apkVersionCode = json.getInt("versionCode");

                                PackageInfo pi_version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                                appVersionCode = pi_version.versionCode;
                                appVersionName = pi_version.versionName;

                                // True only for a strictly higher server versionCode, for example
                                // 41 against 40.
                                isUrlSet = apkVersionCode > appVersionCode;

                                String fileName = json.getString("fileName");
                                Log.d(TAG, String.format("FileName : %1$s", fileName));

                                String downloadUrl = serverUrl + serverFolder
                                        + ConfigManager.LOCAL_APK_FOLDER + File.separator + fileName;

                                DownloadTask[] tmp = new DownloadTask[1];
                                tmp[0] = new DownloadTask(downloadUrl,
                                        ConfigManager.LOCAL_APK_FOLDER,
                                        device.getAppVersion().getFileName());
                                downloadTasks = tmp;

                            } catch (JSONException e) {
                                Log.e(TAG, "parse json error", e);
                                if (checkUpdate.isShowing()) {
                                    checkUpdate.dismiss();
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                Log.e(TAG, "get package error", e);
                                if (checkUpdate.isShowing()) {
                                    checkUpdate.dismiss();
                                }
                            } catch (NullPointerException e) {
                                Log.e(TAG, "parse json error", e);
                                if (checkUpdate.isShowing()) {
                                    checkUpdate.dismiss();
                                }
                            }

                            if (isUrlSet) {
                                mDownloadFileTask.execute(downloadTasks);
                            } else {
                                if (checkUpdate.isShowing()) {
                                    checkUpdate.dismiss();
                                }
                                executeTimeoutReceiver.stop();
                                String showMsg = context.getString(R.string.sys_updateApp_latest_msg,
                                        appVersionCode, appVersionName);
                                Log.d(TAG, showMsg);
                            }
                        } else {
                            Log.d(TAG, revision + " not exists!");
                            if (checkUpdate.isShowing()) {
                                checkUpdate.dismiss();
                            }
                            executeTimeoutReceiver.stop();
                        }
                    }

                }
            });

            // The network work runs on this thread, while the dialog and receiver are set up from
            // the calling thread.
            checkUpdateThread.start();

            // On timeout the dialog closes, a still-running check thread is interrupted, and the
            // receiver is stopped; errors here are only logged.
            executeTimeoutReceiver
                    .setOnTimeoutListener(new ExecuteTimeoutReceiver.OnTimeoutListener() {
                        @Override
                        public void onTimeout() {
                            try {
                                if (checkUpdate.isShowing()) {
                                    checkUpdate.dismiss();
                                }

                                if (checkUpdateThread.isAlive()) {
                                    checkUpdateThread.interrupt();
                                }
                                executeTimeoutReceiver.stop();
                            } catch (Exception e) {
                                Log.e(TAG, e.toString(), e);
                            }
                        }
                    });

            // setTimeout arms the receiver; the worker and the download callbacks disarm it with
            // stop on their exit paths.
            executeTimeoutReceiver.setTimeout();
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }
	
	/**
	 * Wraps a value in single quotes for a POSIX shell. Each embedded quote becomes '\'', which
	 * closes the quoted string, adds an escaped quote and reopens it: a'b becomes 'a'\''b'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	/**
	 * Focuses the field at once and shows the keyboard 200 ms later through postDelayed on the
	 * field, after the focus request. Nothing happens if the input method service is unavailable.
	 */
	public static void showSoftKeyboard(final Context context, final EditText input) {
		input.requestFocus();
		input.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (keyboard !=null)
					keyboard.showSoftInput(input, 0);
			}
		}, 200);
	}
}
