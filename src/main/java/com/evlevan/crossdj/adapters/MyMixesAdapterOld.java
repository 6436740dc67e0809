/*
 * A ListView CursorAdapter for saved mixes, in which each row is a MixUploadLayout that gets
 * upload progress rows added once, when the row is created. bindView reads the mix's id, title,
 * file path, cover, comment and duration by column name, wires the play, share, edit and cover
 * controls, and loads the cover through Picasso. Play and cover clicks go to an
 * OnActionItemListener supplied by the owner. Share and edit clicks start ShareActivity or
 * EditMyMixActivity with the mix's fields under the MIX_*_KEY names. The play button appears
 * selected for the mix id passed to setMixIdPreviewing.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.crossdj.EditMyMixActivity;
import com.evlevan.crossdj.ShareActivity;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.widgets.MixUploadLayout;
import com.squareup.picasso.Picasso;

import java.io.File;

import virtual.dj.mixer.circle.R;

public class MyMixesAdapterOld extends CursorAdapter{

    /**
     * Keys for the mix fields sent to the edit and share screens. EditMyMixActivity receives them
     * as direct intent extras, and ShareActivity receives them inside a Bundle stored under
     * mix_infos.
     */
    public final static String MIX_ID_KEY = "mix_id";
    public final static String MIX_COVER_KEY = "mix_cover";
    public final static String MIX_TITLE_KEY = "mix_title";
    public final static String MIX_COMMENT_KEY = "mix_comment";
    public final static String MIX_PATH_KEY = "mix_path";

    private LayoutInflater inflater = null;
    /**
     * The context given at construction, used later by click handlers to start activities and by
     * Picasso to load covers.
     */
    protected Context mContext;
    private OnActionItemListener onActionItemListener;
    /**
     * Compared with each row's _id to decide the play button's selected state. It starts at 0.
     */
    private long currentMixIdPreviewing;

    /**
     * flags are forwarded to CursorAdapter unchanged.
     */
    public MyMixesAdapterOld(Context context, Cursor cursor,int flags) {
        super(context, cursor,flags);
    inflater = ( LayoutInflater ) context.
            getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        mContext = context;
    }

    /**
     * Stores the listener for play and cover clicks. With null, those clicks do nothing, because
     * each callback checks for null first.
     */
    public void setOnCoverChooserListener(OnActionItemListener onActionItemListener) {
        this.onActionItemListener = onActionItemListener;
    }

    /**
     * Runs only for new rows, so the progress rows are added once per view and reused with it. The
     * inflated root must be a MixUploadLayout, or the cast throws.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.my_mix_list_item, parent, false);
        constructProgressLayout(mContext, (MixUploadLayout) v);
        return v;
    }

    /**
     * Adds a vertical container below the title that holds two inflated upload progress rows. Each
     * row is tagged with the service name of the RemoteServices value at the same index, so that
     * enum must have at least two values or the array index throws.
     */
    private void constructProgressLayout(Context context, MixUploadLayout parent) {
        final LinearLayout uploadLayouts = new LinearLayout(context);
        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, R.id.mixTitle);
        uploadLayouts.setOrientation(LinearLayout.VERTICAL);


        for (int i = 0; i < 2; i++) {
            final RelativeLayout uploadProgressLayout = (RelativeLayout) inflater.inflate(R.layout.upload_progress_layout, uploadLayouts, false);

            uploadLayouts.addView(uploadProgressLayout);
            uploadProgressLayout.setTag(MixSession.getDjMixInstance().remoteMedia().getServiceName(DjMixRemoteMedia.RemoteServices.values()[i]));
        }
        parent.addView(uploadLayouts, lp);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // Values are captured in finals so the listeners created below act on this row's data, not
        // on wherever the cursor points when the click happens.
        final long mixId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        final String titleMix = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        final String mixPath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
        final String coverPath = cursor.getString(cursor.getColumnIndexOrThrow("cover_art"));
        final String mixComment = cursor.getString(cursor.getColumnIndexOrThrow("comments"));
        // The cursor position is the index later passed to onPlayClick.
        final int positionMix = cursor.getPosition();

        ((MixUploadLayout) view).setFilePath(mixPath);

        // A fresh view gets its holder on its first bind, and later binds of a recycled view reuse
        // it.
        if (view.getTag() == null) {
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.mixId = mixId;
            viewHolder.coverView = view.findViewById(R.id.cover);
            viewHolder.titleTextView = view.findViewById(R.id.mixTitle);
            viewHolder.durationTextView = view.findViewById(R.id.mixDuration);
            viewHolder.playButton = view.findViewById(R.id.playMixButton);
            viewHolder.shareButton = view.findViewById(R.id.shareMixButton);
            viewHolder.editButton = view.findViewById(R.id.editMixButton);

            view.setTag(viewHolder);
        }

        final ViewHolder viewHolder = (ViewHolder) view.getTag();

        removeTextWatchers(viewHolder);

        // When a recycled view now shows a different mix, the holder is reset and records the new
        // id.
        if (viewHolder.mixId != mixId) {
            resetViewHolder(viewHolder);

            viewHolder.mixId = mixId;
        }

        final View mixView = view;

        // Listeners are replaced on every bind, so a recycled view never acts on the previous mix.
        viewHolder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onActionItemListener != null) {
                    onActionItemListener.onPlayClick(mixId, mixView, positionMix);
                }
            }
        });

        // Recomputed on every bind, so rows change only after the list rebinds following
        // setMixIdPreviewing.
        viewHolder.playButton.setSelected(currentMixIdPreviewing == mixId);

        viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPublishDialog(mixId,titleMix, mixComment, coverPath, mixPath);
            }
        });


        viewHolder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditDialog(mixId,titleMix, mixComment, coverPath, mixPath);
            }
        });

        final Uri coverUri = TextUtils.isEmpty(coverPath) ? null
                : (Uri.parse(coverPath).getScheme() == null ? Uri.fromFile(new File(coverPath)) : Uri.parse(coverPath));
        Picasso.with(mContext)
                .load(coverUri)
                .placeholder(R.drawable.artwork_default)
                .centerCrop()
                .into(viewHolder.coverView);

        viewHolder.coverView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onActionItemListener != null) {
                    onActionItemListener.onCoverChooserClick(mixId);
                }
            }
        });


        viewHolder.titleTextView.setText(titleMix);

        // The duration is read straight from the cursor by name and formatted by CollectionUtils.
        viewHolder.durationTextView.setText(CollectionUtils.convertTimeToPresentableString(cursor.getLong(cursor.getColumnIndexOrThrow("duration")), true));
    }

    private void resetViewHolder(ViewHolder viewHolder) {

    }

    private void removeTextWatchers(ViewHolder viewHolder) {

    }

    /**
     * Sends each field as a separate extra under the MIX_*_KEY names.
     */
    private void showEditDialog(long mixId, String mixTitle, String mixComment, String coverPath, String filePath) {
        Intent dataFromMix = new Intent(mContext, EditMyMixActivity.class);
        dataFromMix.putExtra(MIX_ID_KEY, mixId);
        dataFromMix.putExtra(MIX_COVER_KEY, coverPath);
        dataFromMix.putExtra(MIX_TITLE_KEY, mixTitle);
        dataFromMix.putExtra(MIX_COMMENT_KEY, mixComment);
        dataFromMix.putExtra(MIX_PATH_KEY, filePath);
        mContext.startActivity(dataFromMix);
    }


    /**
     * Bundles the same fields, with the id stored as a long, and sends the Bundle under mix_infos.
     */
    private void showPublishDialog(long mixId, String mixTitle, String mixComment, String coverPath, String filePath) {
        Intent dataFromMix = new Intent(mContext, ShareActivity.class);
        Bundle mixInfos = new Bundle();
        mixInfos.putLong(MIX_ID_KEY, mixId);
        mixInfos.putString(MIX_COVER_KEY, coverPath);
        mixInfos.putString(MIX_TITLE_KEY, mixTitle);
        mixInfos.putString(MIX_COMMENT_KEY, mixComment);
        mixInfos.putString(MIX_PATH_KEY, filePath);
        dataFromMix.putExtra("mix_infos", mixInfos);
        mContext.startActivity(dataFromMix);
    }

    /**
     * Only stores the id and does not notify the list, so play buttons change only when rows are
     * bound again.
     */
    public void setMixIdPreviewing(long mixIdPreviewing) {
        this.currentMixIdPreviewing = mixIdPreviewing;
    }

    /**
     * Row action callbacks. The index is the cursor position of the clicked row.
     */
    public interface OnActionItemListener {
        void onPlayClick(long id, View clickedView, int index);
        void onLongPlayClick(long id, View clickedView, int index);
        void onCoverChooserClick(long customMixId);
    }

    /**
     * Holds a row's views and the mix id last bound to it, which bindView compares to detect a
     * change of mix.
     */
    private static class ViewHolder {
        private long mixId;
        private ImageView coverView;
        private TextView titleTextView;
        private TextView durationTextView;
        private ImageView playButton;
        private ImageView shareButton;
        private ImageView editButton;
    }
}
