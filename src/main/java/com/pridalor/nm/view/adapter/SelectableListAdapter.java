/*
 * A RecyclerView adapter for a single-selection list, where each row shows a label, an optional
 * sub-label, an optional icon from a drawable resource or a URL, and a check mark on the selected
 * row. Labels, sub-labels and icons arrive as parallel lists, and each label becomes a ListItem
 * that keeps its original index. items holds the rows shown, and itemsCopy keeps the full list so
 * filter can narrow items by a case-insensitive substring and later restore it. The styling
 * setters only store values that onBindViewHolder reads; redraws come from setSelectedPos,
 * setEnableColorFilterDarkMode, setItemIcons, setItems and filter. A click reports both the shown
 * position and the original index.
 */
package com.pridalor.nm.view.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.Branding;
import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.view.StartupActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SelectableListAdapter extends RecyclerView.Adapter<SelectableListAdapter.CustomViewHolder> {

    /**
     * Set in onCreateViewHolder and read in onBindViewHolder for the white2 color. A holder is
     * always created before it is bound, so context is set by then.
     */
    private Context context;

    /**
     * The rows currently shown. After filter, this is a subset of itemsCopy, and both lists hold
     * the same ListItem objects.
     */
    private ArrayList<ListItem>items = new ArrayList<>();
    private ArrayList<ListItem>itemsCopy = new ArrayList<>();
    /**
     * Compared with each row's position in items, the shown and possibly filtered list, not with
     * the original index. A value below 0 means no row is selected.
     */
    private int selectedPos;

    private int leftMargin = 0;
    private int topBottomMargin = 0;

    /**
     * -2 means "not set" for every custom color below, and each use checks != -2 before applying
     * it.
     */
    private int colorIcon = -2;
    private int colorIconSelected = -2;
    private int colorBackground = -2;
    private int colorBackgroundSelected = -2;
    private int colorText = -2;
    private int colorTextSelected = -2;
    private int colorCheck = -2;
    /**
     * 0 keeps the icon size from the layout, and any other value sets both width and height.
     */
    private int iconSize = 0;
    /**
     * Turned on only by setNewColors. It switches binding from the built-in default colors to the
     * custom ones.
     */
    private boolean changeDefaultColors = false;
    private boolean isTextCentered = false;
    private boolean isTextBold = false;
    private boolean enableColorFilterDarkMode = false;

    private OnItemClickListener listener;

    public interface OnItemClickListener{
        void onItemClicked(int pos, int index);
    }

    /**
     * Describes a row icon as a resource id, or as a URL when the id stays -1. A color of -2 means
     * no tint. The (icon, color) constructor marks the icon as a vector.
     */
    public static class ListItemIcons{
        private String iconURL = null;
        private int icon = -1;
        private int color = Color.BLACK;
        private boolean isVector = false;

        /**
         * Vector icons are set directly with setImageResource, while non-vector resources go
         * through Picasso.
         */
        public ListItemIcons(int icon, int color){
            this.icon = icon;
            this.color = color;
            this.isVector = true;
        }

        public ListItemIcons(int icon, int color, boolean isVector){
            this.icon = icon;
            this.color = color;
            this.isVector = isVector;
        }

        public ListItemIcons(int icon, boolean isVector){
            this.icon = icon;
            this.color = -2;
            this.isVector = isVector;
        }

        /**
         * The icon id stays -1, so binding takes the URL branch and the default BLACK color is not
         * used for tinting.
         */
        public ListItemIcons(String iconURL){
            this.iconURL = iconURL;
            this.isVector = false;
        }

        public int getIcon() {
            return icon;
        }

        public void setIcon(int icon) {
            this.icon = icon;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public String getIconURL() {
            return iconURL;
        }

        public void setIconURL(String iconURL) {
            this.iconURL = iconURL;
        }

        public boolean isVector() {
            return isVector;
        }

        public void setVector(boolean vector) {
            isVector = vector;
        }
    }

    /**
     * A sub-label is shown only when its text is non-empty and its color is not -2.
     */
    public static class ListItemSubLabel{
        private String text = null;
        private int color = -2;

        public ListItemSubLabel(String text, int color){
            this.text = text;
            this.color = color;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }
    }

    /**
     * index is the item's position in the labels list it was built from. It stays fixed through
     * filtering, so clicks can report it.
     */
    private static class ListItem{
        private String label;
        private SelectableListAdapter.ListItemSubLabel subLabel = null;
        private ListItemIcons drawable = null;
        private int index = -1;

        ListItem(String label, SelectableListAdapter.ListItemSubLabel subLabel, ListItemIcons drawable, int index){
            this.label = label;
            this.subLabel = subLabel;
            this.drawable = drawable;
            this.index = index;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setSubLabel(ListItemSubLabel subLabel) {
            this.subLabel = subLabel;
        }

        public ListItemIcons getDrawable() {
            return drawable;
        }

        public void setDrawable(ListItemIcons drawable) {
            this.drawable = drawable;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        SelectableListAdapter.ListItemSubLabel getSubLabel() {
            return subLabel;
        }
    }

    /**
     * An inner, non-static class, so onClick can read the adapter's listener and items. Only
     * parentView listens for clicks.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView label;
        TextView subLabel;
        ImageView imgIcon;
        ImageView imgCheck;
        RelativeLayout rlCheck;
        RelativeLayout rlIcon;
        View parentView;
        View wrapperView;

        CustomViewHolder(@NonNull View itemView) {
            super(itemView);

            label = itemView.findViewById(R.id.tv_label);
            subLabel = itemView.findViewById(R.id.tv_sub_label);
            imgIcon = itemView.findViewById(R.id.iv_icon);
            imgCheck = itemView.findViewById(R.id.iv_check);
            rlCheck = itemView.findViewById(R.id.rl_check);
            rlIcon = itemView.findViewById(R.id.rl_icon);
            parentView = itemView.findViewById(R.id.cv_parent);
            wrapperView = itemView.findViewById(R.id.ll_wrapper);

            // Only taps on cv_parent are reported. Other parts of the row outside it don't trigger
            // onItemClicked.
            parentView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try{
                // getAdapterPosition indexes into the filtered items, and getIndex gives the
                // original position. For example, with labels A, B and C filtered by "c", C is
                // shown at 0 and a click reports (0, 2). A position of -1 for a row being removed
                // makes items.get throw, which the catch below absorbs.
                if(listener != null) listener.onItemClicked(getAdapterPosition(), items.get(getAdapterPosition()).getIndex());
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Sub-labels and icons are used only when their list is non-empty and exactly as long as
     * labels. For example, 3 labels with 2 icons gives every row no icon. With null labels, both
     * lists stay empty.
     */
    public SelectableListAdapter(ArrayList<String>labels, ArrayList<ListItemSubLabel>subLabels, ArrayList<SelectableListAdapter.ListItemIcons>drawables, int selectedPos){

        this.selectedPos = selectedPos;

        if(labels != null){

            for (int i = 0; i < labels.size(); i++) {
                String label = labels.get(i);
                ListItemIcons icon = null;
                ListItemSubLabel subLabel = null;
                if(drawables != null && drawables.size() > 0 && drawables.size() == labels.size()) icon = drawables.get(i);
                if(subLabels != null && subLabels.size() > 0 && subLabels.size()  == labels.size()) subLabel = subLabels.get(i);
                ListItem item = new ListItem(label, subLabel, icon, i);
                items.add(item);
            }

            // Saves the full list so filter can rebuild items from it.
            itemsCopy.addAll(items);
        }
    }

    @NonNull
    @Override
    public SelectableListAdapter.CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Captured here for the color lookup in onBindViewHolder.
        this.context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.row_bottom_sheet_list, parent, false);
        ViewGroup viewGroup = (ViewGroup) view;

        StartupActivity.setFontForContainer(viewGroup);
        // Alpha is applied here and again on each bind, and the font only here.
        StartupActivity.setAlphaToImages(viewGroup);

        return new SelectableListAdapter.CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final SelectableListAdapter.CustomViewHolder holder, final int pos) {

        StartupActivity.setAlphaToImages((ViewGroup)holder.parentView);

        String labelStr = items.get(pos).getLabel();
        ListItemSubLabel subLabel = items.get(pos).getSubLabel();
        final SelectableListAdapter.ListItemIcons drawable = items.get(pos).getDrawable();

        // The icon area shows when there is a resource id or a URL. If both are set, the resource
        // id wins.
        if(null != drawable && (drawable.getIcon() != -1 || drawable.getIconURL() != null)){
            holder.rlIcon.setVisibility(View.VISIBLE);
            if (drawable.getIcon() != -1){
                if(drawable.isVector()){
                    Picasso.get().cancelRequest(holder.imgIcon);
                    holder.imgIcon.setImageResource(drawable.getIcon());
                }else{
                    // Non-vector resources are loaded by Picasso instead of being set directly.
                    Picasso.get().load(drawable.getIcon()).into(holder.imgIcon);
                }

                // Only resource icons get the item's own tint here. The selection branches below
                // may replace it.
                if(drawable.getColor() != -2) ImageViewCompat.setImageTintList(holder.imgIcon, ColorStateList.valueOf(drawable.getColor()));
            }else{
                if(drawable.getIconURL() != null) Picasso.get().load(drawable.getIconURL()).into(holder.imgIcon);
            }
        }else{
            holder.rlIcon.setVisibility(View.GONE);
        }

        holder.label.setText(labelStr);

        // Resizes the icon every bind when a size has been set.
        if(iconSize != 0) Lib.setLayoutSize(holder.imgIcon, iconSize, iconSize);

        // A value of zero leaves the padding alone. The second call reads the left padding back
        // from the view, so both settings take effect together.
        if(leftMargin != 0) holder.wrapperView.setPadding(leftMargin, holder.wrapperView.getPaddingTop(), holder.wrapperView.getPaddingRight(), holder.wrapperView.getPaddingBottom());
        if(topBottomMargin != 0) holder.wrapperView.setPadding(holder.wrapperView.getPaddingLeft(), topBottomMargin, holder.wrapperView.getPaddingRight(), topBottomMargin);

        if(isTextCentered){
            holder.label.setGravity(Gravity.CENTER);
            // With centered text and a resource icon, the label gets 25dp of left padding.
            if(null != drawable && drawable.getIcon() != -1) holder.label.setPadding(Lib.converDpToPixel(holder.label.getContext(), 25), holder.label.getPaddingTop(), holder.label.getPaddingRight(), holder.label.getPaddingBottom());
        }

        if(isTextBold) holder.label.setTypeface(holder.label.getTypeface(), Typeface.BOLD);

        // Needs non-empty text and a color other than -2. Otherwise the sub-label is hidden.
        if(subLabel != null && subLabel.text != null && !subLabel.text.isEmpty() && subLabel.color != -2){
            holder.subLabel.setText(subLabel.text);
            holder.subLabel.setTextColor(subLabel.color);
            holder.subLabel.setVisibility(View.VISIBLE);
        }else{
            holder.subLabel.setVisibility(View.GONE);
        }

        // Selected row. Either the custom colors or the built-in brand colors are applied, and the
        // check mark is shown.
        if(selectedPos > -1 && selectedPos == pos){

            if(changeDefaultColors){
                // In dark mode, the custom selected background is replaced by a darkened brand
                // dark color.
                if(colorBackgroundSelected != -2){
                    if(Globals.isDarkModeEnabled){
                        holder.parentView.setBackgroundColor(Lib.makeDarkColor(Branding.appDefaultColorDark));
                    }else{
                        holder.parentView.setBackgroundColor(colorBackgroundSelected);
                    }
                }
                if(colorTextSelected != -2) holder.label.setTextColor(colorTextSelected);
                if(colorIconSelected != -2){
                    ImageViewCompat.setImageTintList(holder.imgIcon, ColorStateList.valueOf(colorIconSelected));
                    // When enabled, StartupActivity's image color is applied after the tint.
                    if(enableColorFilterDarkMode) StartupActivity.setColorToImage(holder.imgIcon);
                }
                if(colorCheck != -2) ImageViewCompat.setImageTintList(holder.imgCheck, ColorStateList.valueOf(colorCheck));
            }else{
                holder.parentView.setBackgroundColor(ContextCompat.getColor(context, R.color.white2));
                holder.label.setTextColor(Branding.appDefaultColor);

                // This decides the final default selected background: the brand dark color, or a
                // darkened version of it in dark mode. The text is white.
                if(Globals.isDarkModeEnabled){
                    holder.parentView.setBackgroundColor(Lib.makeDarkColor(Branding.appDefaultColorDark));
                }else{
                    holder.parentView.setBackgroundColor(Branding.appDefaultColorDark);
                }

                holder.label.setTextColor(Color.WHITE);

                // Resource icons are tinted white. URL icons have their tint cleared so the remote
                // image keeps its own colors.
                if(drawable != null && drawable.getIconURL() == null){
                    ImageViewCompat.setImageTintList(holder.imgIcon, ColorStateList.valueOf(Color.WHITE));
                    if(enableColorFilterDarkMode) StartupActivity.setColorToImage(holder.imgIcon);
                }else if(null != drawable){
                    ImageViewCompat.setImageTintList(holder.imgIcon, null);
                }
                ImageViewCompat.setImageTintList(holder.imgCheck, ColorStateList.valueOf(Color.WHITE));
            }
            // The check mark is visible only on the selected row.
            holder.rlCheck.setVisibility(View.VISIBLE);
        }else{

            // Unselected row with custom colors, where each color is applied only if it is set.
            if(changeDefaultColors){
                if(colorBackground != -2) holder.parentView.setBackgroundColor(colorBackground);
                if(colorText != -2) holder.label.setTextColor(colorText);

                // With no custom icon color, the tint is cleared, which also drops the item's own
                // tint set above.
                if(colorIcon != -2){
                    if(null != drawable){
                        ImageViewCompat.setImageTintList(holder.imgIcon, ColorStateList.valueOf(colorIcon));
                        if(enableColorFilterDarkMode) StartupActivity.setColorToImage(holder.imgIcon);
                    }
                }else{
                    if (null != drawable){
                        ImageViewCompat.setImageTintList(holder.imgIcon, null);
                    }
                }

                if(colorCheck != -2) ImageViewCompat.setImageTintList(holder.imgCheck, ColorStateList.valueOf(colorCheck));
            }else{

                // Default unselected style: a transparent background and black text. Resource
                // icons get their own color, or no tint when that color is -2.
                holder.parentView.setBackgroundColor(Color.TRANSPARENT);
                holder.label.setTextColor(Color.BLACK);

                if(null != drawable && drawable.getIconURL() == null){

                    if(drawable.getColor() != -2){
                        ImageViewCompat.setImageTintList(holder.imgIcon, ColorStateList.valueOf(drawable.getColor()));
                    }else{
                        ImageViewCompat.setImageTintList(holder.imgIcon, null);
                    }
                    if(enableColorFilterDarkMode) StartupActivity.setColorToImage(holder.imgIcon);
                }else if(null != drawable){
                    ImageViewCompat.setImageTintList(holder.imgIcon, null);
                }
            }

            // Hides the check on unselected rows, so a recycled row that was selected loses its
            // mark.
            holder.rlCheck.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // items is created with the field and never reassigned, so this returns its size.
        return items != null ? items.size() : 0;
    }

    /**
     * This and the other layout and text setters don't redraw. Rows pick up the value on their
     * next bind.
     */
    public void setLeftMargin(int leftMargin) {
        this.leftMargin = leftMargin;
    }

    public void setTopBottomMargin(int topBottomMargin) {
        this.topBottomMargin = topBottomMargin;
    }

    /**
     * Switches binding to the custom colors. Pass -2 for any color that should stay as the row
     * already has it. Nothing is redrawn until the next bind.
     */
    public void setNewColors(int colorIcon, int colorIconSelected, int colorBackground, int colorBackgroundSelected, int colorCheck, int colorText, int colorTextSelected) {

        this.colorIcon = colorIcon;
        this.colorIconSelected = colorIconSelected;
        this.colorBackground = colorBackground;
        this.colorBackgroundSelected = colorBackgroundSelected;
        this.colorCheck = colorCheck;
        this.colorText = colorText;
        this.colorTextSelected = colorTextSelected;
        this.changeDefaultColors = true;
    }

    public void setIconSize(int iconSize) {
        this.iconSize = iconSize;
    }

    public void setIsTextCentered(boolean centered) {
        this.isTextCentered = centered;
    }

    public void setIsTextBold(boolean isTextBold) {
        this.isTextBold = isTextBold;
    }

    /**
     * Redraws every row so the old selection loses its check and the new one gets it.
     */
    public void setSelectedPos(int selectedPos) {
        this.selectedPos = selectedPos;
        notifyDataSetChanged();
    }

    public void setEnableColorFilterDarkMode(boolean enableColorFilterDarkMode) {
        this.enableColorFilterDarkMode = enableColorFilterDarkMode;
        notifyDataSetChanged();
    }

    /**
     * icons must have at least items.size() entries. They are matched by position in items, which
     * after filter is the filtered order. Because the ListItem objects are shared, itemsCopy sees
     * the same change.
     */
    public void setItemIcons(ArrayList<SelectableListAdapter.ListItemIcons>icons) {
        for (int i = 0; i < items.size(); i++) {
            SelectableListAdapter.ListItem item = items.get(i);
            item.setDrawable(icons.get(i));
        }

        notifyDataSetChanged();
    }

    /**
     * selectedPos is kept. With null labels both lists are emptied.
     */
    public void setItems(ArrayList<String>labels, ArrayList<ListItemSubLabel>subLabels, ArrayList<SelectableListAdapter.ListItemIcons>drawables) {
        // Both lists are rebuilt with the same length rule as the constructor, and any active
        // filter is dropped.
        items.clear();
        itemsCopy.clear();

        if(labels != null){

            for (int i = 0; i < labels.size(); i++) {
                String label = labels.get(i);
                ListItemIcons icon = null;
                ListItem item;
                ListItemSubLabel subLabel = null;
                if(drawables != null && drawables.size() > 0 && drawables.size() == labels.size()) icon = drawables.get(i);
                if(subLabels != null && subLabels.size() > 0 && subLabels.size()  == labels.size()) subLabel = subLabels.get(i);

                item = new ListItem(label, subLabel, icon, i);

                items.add(item);
            }

            itemsCopy.addAll(items);
        }
        // Redraws even when labels is null, which leaves the list empty.
        notifyDataSetChanged();
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * text must not be null. An empty string restores the full list. Otherwise the match is
     * case-insensitive against the label, so "ap" keeps "Apple" and "Grape". selectedPos is not
     * adjusted, so it now refers to a position in the filtered list.
     */
    public void filter(String text) {

        items.clear();

        if(text.isEmpty()){
            items.addAll(itemsCopy);
        } else{
            text = text.toLowerCase();

            for(ListItem item: itemsCopy){
                if(item.getLabel().toLowerCase().contains(text)){
                    items.add(item);
                }
            }
        }

        notifyDataSetChanged();
    }
}
