package com.evlevan.crossdj.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevan.common.utils.Connectivity;
import com.evlevan.common.utils.FileUtils;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.adapters.holders.SongViewHolder;

import java.io.File;

import virtual.dj.mixer.circle.R;

public final class CrossUtils {

    private CrossUtils() {
    }

    public static boolean doWeHaveInternet(Context context) {
        return Connectivity.isConnected(context);
    }

    /**
     * Lets the user take the cover from the gallery (request 0) or the camera (request 1, written
     * to a file prepared for this mix). Results go to the fragment when one is given, else to the
     * activity. Returns the prepared file's Uri, or null without external storage.
     */
    public static Uri launchImagePickIntent(final Activity activity, long mixId, final Fragment fragment) {
        String dir = FileUtils.getDirExternal(activity, "upload");
        final File cover = (dir == null) ? null : new File(dir, "cover_" + mixId + ".jpg");
        CharSequence[] sources = {activity.getString(R.string.cover_from_gallery), activity.getString(R.string.cover_from_camera)};
        new AlertDialog.Builder(activity).setItems(sources, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                if (which == 0) {
                    intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                } else {
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (cover != null) {
                        // The camera gets the file through the provider; a file Uri may not leave the app.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + ".covers", cover));
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                }
                try {
                    if (fragment != null) {
                        fragment.startActivityForResult(intent, which);
                    } else {
                        activity.startActivityForResult(intent, which);
                    }
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, R.string.cannot_load_picture, Toast.LENGTH_SHORT).show();
                }
            }
        }).show();
        return (cover == null) ? null : Uri.fromFile(cover);
    }

    public static void sendEmail(Context context, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.support_mail_address)});
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.contact_support)));
    }

    /**
     * Colours the row title by the track's state: loaded on deck A or B (that deck's colour),
     * already played, or none (the layout's own colours).
     */
    public static void computeTextColor(SongViewHolder holder, String trackId) {
        TextView title = holder.songTitleTextView;
        ColorStateList defaultColors = (ColorStateList) title.getTag(R.id.song_title_text_view);
        if (defaultColors == null) {
            defaultColors = title.getTextColors();
            title.setTag(R.id.song_title_text_view, defaultColors);
        }

        if (trackId == null) {
            title.setTextColor(defaultColors);
        } else if (trackId.equals(CollectionActivity.trackLoadedPlayerAStr)) {
            title.setTextColor(ThemeUtils.getPlayerColor(0));
        } else if (trackId.equals(CollectionActivity.trackLoadedPlayerBStr)) {
            title.setTextColor(ThemeUtils.getPlayerColor(1));
        } else if (CollectionActivity.trackPlayed.contains(trackId)) {
            title.setTextColor(title.getResources().getColor(R.color.track_played_text));
        } else {
            title.setTextColor(defaultColors);
        }
    }
}
