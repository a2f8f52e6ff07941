/*
 * Shows a list of strings as rows inflated from dialog_list_grow. The app font is applied once to
 * each newly inflated row, and text size, colour and content are set every time a row is bound.
 */
package com.pridalor.nm.libs;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pridalor.nm.R;
import com.pridalor.nm.view.StartupActivity;

import java.util.List;

//
// adapter showing a list of strings in a dialog
//
class ListDialogArrayAdapter extends ArrayAdapter<String>
{
    /**
     * Must be an Activity, because getView casts it to get a layout inflater.
     */
    private Context context;

    public ListDialogArrayAdapter(Context context, int resource, List<String> objects)
    {
        super(context, resource, objects);
        this.context = context;
    }

    //
    // returns the view
    //
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Inflating and setting the font happen only when no recycled row is passed in; a recycled
        // row keeps its font and only gets its text fields reset.
        if(convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.dialog_list_grow, parent, false);
            StartupActivity.setFontForContainer((ViewGroup) convertView);
        }
        TextView mTextView = convertView.findViewById(R.id.txt);
        // todo: make these settable
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        mTextView.setTextColor(Lib.DIALOG_TEXT_COLOR);
        mTextView.setText(getItem(position));
        return convertView;
    }
}
