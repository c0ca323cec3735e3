/*
 * Supplies one gradient-filled button per category to a list or grid view. Category keys come from
 * the shared QueueConfig singleton, and button labels come from its category map. A button is
 * clickable at full opacity only when its key is in the Period's list for today and the adapter is
 * enabled; otherwise it is dimmed to half opacity and made unclickable. A click passes the
 * category key, not the label, to the listener.
 */
package com.fenletor.layout.queueclient.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.fenletor.common.R;
import com.fenletor.layout.queueclient.model.Period;
import com.fenletor.layout.queueclient.model.QueueConfig;
import com.fenletor.layout.queueclient.model.QueueCustomization;

import java.util.List;

public class CategoryAdapter extends BaseAdapter {

    private Context context;
    private List<String> categoryList;
    private OnCategoryButtonClickListener onClickListener;
    private Period period;
    private boolean enabled = true;

    public CategoryAdapter(Context context, Period period, OnCategoryButtonClickListener onClickListener) {
        this.context = context;
        this.period = period;
        // The list reference is captured once, so item count and order follow this list; a later
        // setCategoryList call on QueueConfig is not seen by this adapter.
        this.categoryList = QueueConfig.getInstance().getCategoryList();
        this.onClickListener = onClickListener;
    }

    @Override
    public int getCount() {
        return categoryList.size();
    }

    @Override
    public Object getItem(int position) {
        return categoryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Button view;
        if( convertView == null ) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_category, parent, false);
            view = (Button) convertView;
            // The tag holds the button itself, so recycled rows get it back from getTag; the
            // layout's root view must be a Button for these casts.
            convertView.setTag(view);
        } else {
            view = (Button) convertView.getTag();
        }

        // The label is looked up by category key in the config's category map, for example key "A"
        // shows whatever text the map holds for "A".
        view.setText(QueueConfig.getInstance().getQueueCategory().get(categoryList.get(position)));
        // A new top-to-bottom gradient is built on every bind; Color.parseColor throws
        // IllegalArgumentException if either configured colour string cannot be parsed.
        view.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                Color.parseColor(QueueCustomization.getInstance().getNumberButtonTop()),
                Color.parseColor(QueueCustomization.getInstance().getNumberButtonBottom())
        }));

        if(period.getCategoryForToday().contains(categoryList.get(position))) {
            if(onClickListener != null) {
                // setOnClickListener also marks the view clickable, so the setClickable calls
                // below must come after it to decide the final state.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickListener.onClick(categoryList.get(position));
                    }
                });
            }

            if(enabled) {
                // enabled
                view.setClickable(true);
                view.setAlpha(1.0f);
            } else {
                // disabled
                view.setClickable(false);
                view.setAlpha(0.5f);
            }
        } else {
            view.setClickable(false);
            view.setAlpha(0.5f);
        }

        return convertView;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Redraws every visible row so the new flag is applied by getView.
        notifyDataSetChanged();
    }

    public interface OnCategoryButtonClickListener {
        void onClick(String category);
    }
}
