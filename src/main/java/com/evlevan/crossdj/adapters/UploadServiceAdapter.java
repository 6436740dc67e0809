/*
 * Supplies a fixed list of upload destinations to an AdapterView, one row per entry in
 * uploadServices showing its logo and name. One row is marked as chosen by setting its title to
 * bold italic. setSelected stores the chosen index and asks the view to redraw, so getView
 * restyles every visible row.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.common.djmix.api.DjMixRemoteMedia;

import virtual.dj.mixer.circle.R;

public class UploadServiceAdapter extends BaseAdapter {

    /**
     * The order of this array is the position order used by getItem, getView and setSelected.
     */
    public static final UploadServiceGUIObject[] uploadServices = {
            new UploadServiceGUIObject(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD, R.drawable.soundcloud_logo, "SoundCloud"),
            new UploadServiceGUIObject(DjMixRemoteMedia.RemoteServices.MIXCLOUD, R.drawable.mixcloud_logo_small, "Mixcloud")
    };

    private LayoutInflater mInflater;
    /**
     * Defaults to 0, so the first service, SoundCloud, is drawn as selected until setSelected is
     * called.
     */
    private int selectedPosition;

    public UploadServiceAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return uploadServices.length;
    }

    @Override
    public UploadServiceGUIObject getItem(int position) {
        // Out-of-range positions return null rather than throwing.
        return position >= 0 && position < uploadServices.length ? uploadServices[position] : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSelected(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A recycled view without a ViewHolder tag is inflated again, so the tag read below is
        // never null.
        if (convertView == null || convertView.getTag() == null) {
            convertView = mInflater.inflate(R.layout.list_with_two_icons, null);
            viewHolder = new ViewHolder();
            viewHolder.titleView = convertView.findViewById(R.id.itemName);
            viewHolder.logoView = convertView.findViewById(R.id.leftIcon);
            convertView.setTag(viewHolder);
        }

        viewHolder = (ViewHolder) convertView.getTag();

        viewHolder.logoView.setImageResource(uploadServices[position].logoId);
        viewHolder.titleView.setText(uploadServices[position].serviceName);

        // Both branches set the typeface because a recycled row may still carry the previous row's
        // bold italic.
        if (selectedPosition == position){
            viewHolder.titleView.setTypeface(null, Typeface.BOLD_ITALIC);
        }else {
            viewHolder.titleView.setTypeface(null, Typeface.NORMAL);
        }

        return convertView;
    }

    public static final class UploadServiceGUIObject {
        public DjMixRemoteMedia.RemoteServices uploadService;
        public int logoId;
        public String serviceName;

        public UploadServiceGUIObject(DjMixRemoteMedia.RemoteServices uploadService, int logoId, String serviceName) {
            this.uploadService = uploadService;
            this.logoId = logoId;
            this.serviceName = serviceName;
        }
    }

    private class ViewHolder {
        private ImageView logoView;
        private TextView titleView;
    }
}
