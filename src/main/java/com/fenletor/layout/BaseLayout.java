/*
 * Base for screen layouts. It holds the host context and parent view group weakly, along with
 * colour, font and background settings and an optional playback controller and listener. Setters
 * configure an instance, and setParent must be called before init. init then paints the parent's
 * background from an image file or a colour. When the debug flag is on, it also adds an overlay
 * showing the current play item; subclasses override init, start and stop to add their own
 * content.
 */
package com.fenletor.layout;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenletor.common.Debug;
import com.fenletor.common.R;
import com.fenletor.layout.data.LayoutType;
import com.fenletor.media.playback.PlayItem;
import com.fenletor.media.playback.PlaybackController;
import com.fenletor.media.playback.PlaybackListener;

import java.io.File;
import java.lang.ref.WeakReference;

public class BaseLayout {
    /**
     * Context and parent are held weakly so this layout does not keep them alive; getContext and
     * getParent return null once they have been collected.
     */
    private WeakReference<Context> weakContext;
    private WeakReference<ViewGroup> weakParent;

    /**
     * Full-size overlay that setShowInfo adds to the parent on first use; it holds the debug text
     * view.
     */
    private RelativeLayout fileNameDisplay;
    private String tagId;
    private String bgImageUri;
    private int fontColor;
    private int fontSize;
    private int bgColor;
    private LayoutType type;
    /**
     * Starts from the global debug setting, and init applies it.
     */
    private boolean showLayoutInfo = Debug.isShowLayoutInfo();

    private PlaybackController playbackController;
    private PlaybackListener playbackListener;
    private boolean stopped = false;

    public BaseLayout(Context context, LayoutType type) {
        this.type = type;
        this.weakContext = new WeakReference<Context>(context);
        // The dimension resource is resolved to whole pixels; black text and a transparent
        // background stay in effect until a setter replaces them.
        fontSize = context.getResources().getDimensionPixelSize(R.dimen.default_text_size);
        fontColor = Color.BLACK;
        bgColor = Color.TRANSPARENT;
    }

    public boolean init() {

        // setBgImageUri turns null into an empty string, and both cases mean the background colour
        // is used.
        if(this.bgImageUri == null || this.bgImageUri.isEmpty()) {
            getParent().setBackgroundColor(bgColor);
        }else {

            File f = new File(this.bgImageUri);
            if(f.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decoded at full size with dithering off.
                options.inDither = false;
                Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                BitmapDrawable bitmapDrawable = new BitmapDrawable(getContext().getResources(), bitmap);
                getParent().setBackground(bitmapDrawable);
            }else {
                getParent().setBackgroundColor(bgColor);
            }
        }

        // Applies the debug overlay flag, which needs the parent already set because it may add a
        // view to it.
        setShowInfo(this.showLayoutInfo);

        return true;
    }

    /**
     * Does nothing here; subclasses start their own content.
     */
    public void start() throws Exception {

    }

    public void stop() {
        // Only sets the flag reported by isStopped; nothing in this class clears it.
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void restart() {
        // Requires a playback controller to have been set.
        getPlaybackController().resetPlayback();

    }


    public LayoutType getType() {
        return type;
    }

    public void setType(LayoutType type) {
        this.type = type;
    }

    public Context getContext() {
        return weakContext.get();
    }

    public Resources getResources() {
        return getContext().getResources();
    }

    public ViewGroup getParent() {
        return weakParent.get();
    }

    public void setParent(ViewGroup parent) {
        this.weakParent = new WeakReference<ViewGroup>(parent);
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public int getFontColor() {
        return fontColor;
    }

    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }

    /**
     * Takes hex digits without the leading '#': "FF0000" becomes "#FF0000" and parses to opaque
     * red, while "80FF0000" adds alpha 0x80. Null, empty or unparseable text gives transparent,
     * not the black default.
     */
    public void setFontColor(String fontColor) {
        if(fontColor == null || fontColor.isEmpty()) {
            setFontColor(Color.TRANSPARENT);
        }else {
            try{
                setFontColor(Color.parseColor("#" + fontColor));
            }catch (Exception e) {
                setFontColor(Color.TRANSPARENT);
            }
        }
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    /**
     * Parses the same way as setFontColor(String): "FFFFFF" gives opaque white, and null, empty or
     * invalid text gives transparent.
     */
    public void setBgColor(String bgColor) {
        if(bgColor == null || bgColor.isEmpty()) {
            setBgColor(Color.TRANSPARENT);
        }else {
            try{
                setBgColor(Color.parseColor("#" + bgColor));
            }catch (Exception e) {
                setBgColor(Color.TRANSPARENT);
            }
        }
    }

    public String getBgImageUri() {
        return bgImageUri;
    }

    public void setBgImageUri(String bgImageUri) {
        // Null is stored as an empty string, so once this has been called getBgImageUri never
        // returns null.
        if(bgImageUri == null || bgImageUri.isEmpty()) {
            this.bgImageUri = "";
        }else {
            this.bgImageUri = bgImageUri;
        }
    }

    public boolean isShowInfo() {
        return showLayoutInfo;
    }

    /**
     * Turning the overlay on creates it once and refills it from the current item. Turning it off
     * only clears its children, leaving the empty overlay in the parent so a later call reuses it.
     */
    public void setShowInfo(boolean showInfo) {
        this.showLayoutInfo = showInfo;
        if(showLayoutInfo) {
            if (fileNameDisplay == null) {
                fileNameDisplay = new RelativeLayout(getContext());
                RelativeLayout.LayoutParams fileNameDisplay_params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                // getParent is dereferenced here, so the parent must already be set.
                getParent().addView(this.fileNameDisplay, fileNameDisplay_params);
            }
            showInfo();
        }else {
            if(fileNameDisplay != null)
                fileNameDisplay.removeAllViews();
        }
    }

    /**
     * Rebuilds the overlay's content on each call, so repeated calls never stack text views.
     */
    public void showInfo() {
        fileNameDisplay.removeAllViews();
        TextView txt = new TextView(getContext());
        // Semi-transparent dark grey behind white bold text, sized 40 in scaled pixels and
        // right-aligned.
        txt.setBackgroundColor(0x88333333);
        txt.setTextColor(Color.WHITE);
        txt.setTextSize(40F);
        txt.setGravity(Gravity.RIGHT);
        txt.setTypeface(null, Typeface.BOLD);

        // With no controller, the overlay stays empty after the clear above.
        if(getPlaybackController() == null) return;

        PlayItem playItem = getPlaybackController().getCurrentItem();
        if (playItem != null) {
            // Shows three lines: the file name, then the start and end times joined by '-', then
            // the duration.
            txt.setText(playItem.getFileName() + "\n" + playItem.getStartTime() + "-" + playItem.getEndTime() + "\n" + playItem.getDuration());
            txt.setPadding(10,10,10,10);

            RelativeLayout.LayoutParams txtLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Pins the text box to the overlay's top-right corner.
            txtLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            txtLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            fileNameDisplay.addView(txt, txtLayoutParams);
        }
    }

    public PlaybackController getPlaybackController() {
        return playbackController;
    }

    public void setPlaybackController(PlaybackController playbackController) {
        this.playbackController = playbackController;
    }

    public PlaybackListener getPlaybackListener() {
        return playbackListener;
    }

    public void setPlaybackListener(PlaybackListener playbackListener) {
        this.playbackListener = playbackListener;
    }
}
