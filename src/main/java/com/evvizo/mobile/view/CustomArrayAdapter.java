/*
 * Adapts a list of strings for a spinner and adds a title as an extra first row, shifting every
 * position by one so that position 0 maps to the title and position n maps to option n-1. The
 * dropdown draws the title row bold from its own layout and draws option rows light at a fixed
 * height. The title row is disabled, so it cannot be picked.
 */
package com.evvizo.mobile.view;

import air.com.jingit.mobile.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvizo.mobile.FontLoaderSingleton;

import java.util.List;

public final class CustomArrayAdapter extends ArrayAdapter {

    private String              title;

    public CustomArrayAdapter(final Context aContext, final List<String> aOptions, final String aTitle) {
        super(aContext, R.layout.simple_spinner_item, aOptions);
        title = aTitle;
    }

    /**
     * The base adapter fills this row from getItem, which is overridden below, so position 0 in
     * the closed spinner shows the title.
     */
    @Override
    public final View getView(final int aPosition, final View aConvertView, final ViewGroup aParent) {
        TextView v = (TextView) super.getView(aPosition, aConvertView, aParent);
        v.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Light());
        return v;
    }

    @Override
    public final View getDropDownView(final int aPosition, final View aConvertView, final ViewGroup aParent) {
        LinearLayout v;
        TextView tv;
        if (aPosition == 0) {
            // Each call inflates a new row instead of reusing aConvertView, and picks the layout
            // by whether the row is the title.
            v = (LinearLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_spinner_list_item_title, aParent, false);
            tv = (TextView) v.findViewById(R.id.text);
            tv.setText(getOption(aPosition));
            tv.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Bold());
        } else {
            v = (LinearLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_spinner_list_item, aParent, false);
            tv = (TextView) v.findViewById(R.id.text);
            tv.setText(getOption(aPosition));
            // Option rows are twice the text size tall; for example, 30 px text gives a 60 px row.
            tv.setHeight((int) (tv.getTextSize() * 2));
            tv.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Light());
        }
        return v;
    }

    @Override
    public final int getCount() {
        // One more than the option count, to make room for the title: three options give a count
        // of four.
        int count = super.getCount();
        return count + 1;
    }

    private String getOption(final int aPosition) {
        if (aPosition == 0) {
            return title;
        } else {
            return (String) super.getItem(aPosition - 1);
        }
    }

    @Override
    public final Object getItem(final int position) {
        return getOption(position);
    }

    @Override
    public final boolean isEnabled(final int position) {
        return (position != 0);
    }
}
