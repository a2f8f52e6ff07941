/*
 * Builds each row of a purchase-credits list as one TextView whose text joins three description
 * strings, with the first part larger and in the bold brand font. It extends ArrayAdapter over the
 * same list it keeps in data. getView inflates its own row layout and takes the text size from the
 * owning SamplesFragment.
 */
package com.pridalor.nm.view.adapter;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.view.SamplesFragment;
import com.pridalor.nm.view.StartupActivity;

import java.util.ArrayList;

import org.json.JSONObject;

//==========================================================================
public class SamplesSendPurchaseCreditsListAdapter extends ArrayAdapter<JSONObject> {

    FragmentActivity                activity;
    SamplesFragment                 samplesView;
    /**
     * Public, and read by position in getView; the constructor passes the same list reference to
     * the ArrayAdapter superclass.
     */
    public ArrayList<JSONObject>    data;
    LayoutInflater                  inflater;

    //----------------------------------------------------------------------
    public SamplesSendPurchaseCreditsListAdapter(FragmentActivity activity, SamplesFragment samplesView, ArrayList<JSONObject> data) {
        // The layout given to super differs from the row layout that getView inflates.
        super(activity, R.layout.row_item_alert, data);
        this.activity = activity;
        this.samplesView = samplesView;
        this.data     = data;
        this.inflater   = activity.getLayoutInflater();
    }

    //----------------------------------------------------------------------
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // The font and alpha helpers run only on a freshly inflated row; a recycled
            // convertView already had them applied.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_item_samples_purchase_credits, parent, false);
                StartupActivity.setFontForContainer((ViewGroup) convertView);
                StartupActivity.setAlphaToImages((ViewGroup) convertView);
            }

            JSONObject rowData = data.get(position);
            TextView tvPart = (TextView) convertView.findViewById(R.id.sendSamplePurchaseCreditsTV);
            // setTextSize with a bare number is in sp; the value comes from the fragment, so every
            // row uses the same size.
            tvPart.setTextSize(samplesView.fontSize3);

            String str1 = rowData.getString("Desc1");
            String str2 = rowData.getString("Desc2");
            String str3 = rowData.getString("Desc3");

            // The three parts are joined with single spaces. Example: "10", "credits", "per pack"
            // give "10 credits per pack", 19 characters long. The bold family and the 1.5× size
            // cover 0–2, and the regular family covers 2–19, including the space after the first
            // part.
            SpannableString spannableString = new SpannableString(str1 + " " + str2 + " " + str3);
            spannableString.setSpan(new TypefaceSpan(Branding.appFontBold), 0, str1.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            spannableString.setSpan(new RelativeSizeSpan(1.5f), 0, str1.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            spannableString.setSpan(new TypefaceSpan(Branding.appFont), str1.length() , spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            tvPart.setText(spannableString);
        }
        catch (Exception e) {
            // If a key is missing, the exception is logged and a recycled row keeps the text it
            // last showed.
            e.printStackTrace();
        }

        return convertView;
    }

}
