/*
 * Renders purchasable InAppDesc items in a list. Each row shows an HTML-formatted title and
 * description taken from string resources, an optional logo and a price badge. isEnabled disables
 * rows for items the user already owns, and areAllItemsEnabled returns false so the list checks
 * each row. getView reuses the ViewHolder tagged on a convertView when there is one, and otherwise
 * inflates list_inapp and caches its views in a new holder. setItemSizes records a width and
 * height pair and reports whether it changed.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.crossdj.objects.InAppDesc;

import java.util.List;

import virtual.dj.mixer.circle.R;

/**
 * This class defines a specialized adapter to display in app purchases
 * items.
 */
public class InAppArrayAdapter extends ArrayAdapter<InAppDesc> {

    /**
     * Last sizes given to setItemSizes. Both start at zero, so a first call with (0, 0) reports no
     * change.
     */
    private int mImageWidth;
    private int mImageHeight;

    /**
     * Each constructor forwards its arguments unchanged to ArrayAdapter. getView below inflates
     * its own layout, so the resource ids passed here are not used to build rows.
     */
    public InAppArrayAdapter(Context context) {
        super(context, 0);
    }

    public InAppArrayAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public InAppArrayAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public InAppArrayAdapter(Context context, int resource, InAppDesc[] objects) {
        super(context, resource, objects);
    }

    public InAppArrayAdapter(Context context, int resource, List<InAppDesc> objects) {
        super(context, resource, objects);
    }

    public InAppArrayAdapter(Context context, int resource, int textViewResourceId, InAppDesc[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public InAppArrayAdapter(Context context, int resource, int textViewResourceId, List<InAppDesc> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    /**
     * Returning false tells the list that some rows may be disabled, so it calls isEnabled for
     * each position.
     */
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * A row is clickable only while its item exists and is not owned. A null item counts as
     * disabled.
     */
    public boolean isEnabled(int pos) {
        InAppDesc someItem = getItem(pos);
        return someItem != null && !someItem.isOwnedByUser();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder theHolder;

        // A convertView without a tag is handled like no view at all, and a fresh row is inflated.
        if (convertView != null && convertView.getTag() != null) {
            theHolder = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_inapp, parent, false);

            theHolder = new ViewHolder();
            theHolder.title = convertView.findViewById(R.id.InAppTitleTextView);
            theHolder.description = convertView.findViewById(R.id.InAppDescTextView);
            theHolder.price = convertView.findViewById(R.id.InAppPriceTextView);
            theHolder.logo = convertView.findViewById(R.id.InAppLogoImageView);
            theHolder.bgImage = convertView.findViewById(R.id.InAppImageBg);
            convertView.setTag(theHolder);
        }
        // Title and description are resource ids, so getString throws if an id does not name a
        // string resource. The text is then parsed as HTML, so markup in those strings is
        // rendered.
        InAppDesc inAppD = getItem(position);
        String sAppName = getContext().getResources().getString(inAppD.getInAppTitleResourceId());
        String sAppDesc = getContext().getResources().getString(inAppD.getInAppDescResourceId());
        sAppName = (sAppName == null) ? "" : sAppName;
        sAppDesc = (sAppDesc == null) ? "" : sAppDesc;

        theHolder.title.setText(Html.fromHtml(sAppName));
        theHolder.description.setText(Html.fromHtml(sAppDesc));

        // A logo id of 0 means no logo. The image is cleared so a recycled row does not show
        // another item's logo.
        if (inAppD.getInAppLogoResourceId() != 0) {
            theHolder.logo.setImageResource(inAppD.getInAppLogoResourceId());
        } else {
            theHolder.logo.setImageDrawable(null);
        }

        // Owned items show the owned badge with empty text. For unowned items, a null or empty
        // price hides the badge; otherwise the badge is shown with the store price background.
        if (inAppD.isOwnedByUser()) {
            theHolder.price.setVisibility(View.VISIBLE);
            theHolder.price.setBackgroundResource(R.drawable.inapp_owned_btn);
            theHolder.price.setText("");
        } else {
            if (inAppD.getInAppPrice() == null || inAppD.getInAppPrice().isEmpty()) {
                theHolder.price.setVisibility(View.GONE);
            } else {
                theHolder.price.setVisibility(View.VISIBLE);
                theHolder.price.setBackgroundResource(R.drawable.btn_store_price_bg);
            }
        }

        // Every row gets the same opaque background color, ARGB (255, 0, 119, 186), which replaces
        // any background the layout sets.
        convertView.setBackgroundColor(Color.argb(255, 0, 119, 186));

        return convertView;
    }

    /**
     * Returns true only when either dimension differs from the stored pair, and in that case
     * stores the new pair. For example, after setItemSizes(100, 50), repeating the call returns
     * false, and setItemSizes(100, 60) returns true.
     */
    public boolean setItemSizes(int itemWidth, int itemHeight) {
        if (itemHeight == mImageHeight && itemWidth == mImageWidth) {
            return false;
        } else {
            mImageHeight = itemHeight;
            mImageWidth = itemWidth;
            return true;
        }
    }

    /**
     * Views looked up once per inflated row and stored as the row's tag, so reused rows skip
     * findViewById.
     */
    protected static class ViewHolder {
        public TextView title;
        public TextView description;
        public TextView price;
        public ImageView logo;
        public ImageView bgImage;
    }
}
