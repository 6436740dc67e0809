/*
 * Loads a fixed list of three store items on a background thread, each with its SKU and its title,
 * description and logo resources. Nothing is kept between loads, so each start builds the list
 * again.
 */
package com.evlevan.crossdj.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.evlevan.crossdj.objects.InAppDesc;

import java.util.Arrays;
import java.util.List;

import virtual.dj.mixer.circle.R;

/**
 * The store's items: the FX packs FxView locks by SKU.
 */
public class InAppLoader extends AsyncTaskLoader<List<InAppDesc>> {

    public InAppLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // No result is cached, so every start forces a new load.
        forceLoad();
    }

    @Override
    public List<InAppDesc> loadInBackground() {
        // Every item has a non-null SKU, so InAppDesc reports none of them as owned.
        return Arrays.asList(
                new InAppDesc("fx_pack_delayfilter", R.string.fx_pack_delayfilter_title, R.string.fx_pack_delayfilter_desc, R.drawable.picto_essential_fx),
                new InAppDesc("fx_pack_beat", R.string.fx_pack_beat_title, R.string.fx_pack_beat_desc, R.drawable.picto_beats_fx),
                new InAppDesc("fx_pack_morphing", R.string.fx_pack_morphing_title, R.string.fx_pack_morphing_desc, R.drawable.picto_morph_fx));
    }
}
