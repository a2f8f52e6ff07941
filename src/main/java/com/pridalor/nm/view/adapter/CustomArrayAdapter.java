/*
 * An ArrayAdapter of strings that inflates the given layout and, for every row, sets the string as
 * white text on the opaque branding default color.
 */
package com.pridalor.nm.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.view.StartupActivity;

import java.util.List;

public class CustomArrayAdapter extends ArrayAdapter<String> {

    private Context context;
    private List<String> data = null;

    private int resource;
    private int textViewResourceId;

    public CustomArrayAdapter(Context context, int resource, int textViewResourceId, List<String> list) {
        super(context, resource, textViewResourceId, list);

        this.resource = resource;
        this.context = context;
        this.data = list;

        this.textViewResourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        try {
            // Font and alpha are applied only to newly inflated views; a convertView passed back
            // in has already been styled.
            if (view == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(resource, parent, false);

                StartupActivity.setFontForContainer((ViewGroup) view);
                StartupActivity.setAlphaToImages((ViewGroup) view);
            }

            TextView textView = (TextView) view.findViewById(textViewResourceId);
            textView.setTextColor(Color.WHITE);
            textView.setText(data.get(position));
            // The mask drops the alpha byte so the background is always opaque, e.g. 0x80336699
            // gives "#336699". If anything here throws, the error is printed and the view is
            // returned as far as it got.
            String hexColor = String.format("#%06X", (0xFFFFFF & Branding.appDefaultColor));
            view.setBackgroundColor(Color.parseColor(hexColor));
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        return view;
    }
}
