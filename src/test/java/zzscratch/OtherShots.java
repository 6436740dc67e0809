package zzscratch;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.os.Environment;
import android.preference.Preference;
import android.view.Window;
import android.widget.ListView;

import com.evlevan.crossdj.AppHost;
import com.evlevan.crossdj.CrossMediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import virtual.dj.mixer.circle.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtherShots {
    @Test
    public void shots() {
        android.content.pm.PackageInfo vending = new android.content.pm.PackageInfo();
        vending.packageName = "com.android.vending";
        vending.applicationInfo = new android.content.pm.ApplicationInfo();
        vending.applicationInfo.packageName = "com.android.vending";
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(vending);
        RuntimeEnvironment.getApplication().getSharedPreferences("cross_rating", 0).edit()
                .putInt("PREF_TOTAL_LAUNCH_COUNT", 20).putLong("PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH", 1).commit();
        com.evlevan.crossdj.TestMedia.install();
        com.evlevan.crossdj.TestMedia.addTrack("Mix One", "Me", "Mixes", 120, 10);
        AppHost host = AppHost.launch();
        ContentValues mix = new ContentValues();
        mix.put("title", "Mix One");
        mix.put("duration", 10000);
        mix.put("_data", new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Mix One.wav").getPath());
        host.app.getContentResolver().insert(CrossMediaStore.MyMixes.CONTENT_URI, mix);
        Activity dj = host.current();
        Dialog rate = ShadowDialog.getLatestDialog();
        Shots.save(rate, "o_rateme");
        if (rate != null) { rate.findViewById(R.id.later).performClick(); host.settle(); }
        try {
            Dialog d = new Dialog(dj);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.commercial_popup);
            d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            d.show();
            host.settle();
            Shots.save(d, "o_commercial");
            d.dismiss();
        } catch (Throwable t) { t.printStackTrace(System.out); }
        dj.findViewById(R.id.toggle_more_view_btn).performClick();
        host.runFor(400);
        dj.findViewById(R.id.settingsButton).performClick();
        host.settle();
        Activity settings = host.current();
        Shots.save(settings, "o_settings");
        try {
            ListView list = settings.findViewById(android.R.id.list);
            list.scrollListBy(2000);
            host.settle();
            Shots.save(settings, "o_settings2");
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if ("about".equals(((Preference) list.getAdapter().getItem(i)).getKey()))
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            host.settle();
            Shots.save(host.current(), "o_about");
            host.back();
        } catch (Throwable t) { t.printStackTrace(System.out); }
        host.back();
        System.out.println("TOP " + host.current());
        try {
            dj.findViewById(R.id.storeButton).performClick();
            host.runFor(500);
            Shots.save(host.current(), "o_store");
            host.back();
        } catch (Throwable t) { t.printStackTrace(System.out); }
        try {
            dj.findViewById(R.id.myMixesButton).performClick();
            host.runFor(500);
            Activity mm = host.current();
            Shots.save(mm, "o_mymixes");
            android.support.v7.widget.RecyclerView rv = mm.findViewById(R.id.recycler_view);
            rv.getChildAt(0).findViewById(R.id.shareMixButton).performClick();
            host.settle();
            Activity share = host.current();
            Shots.save(share, "o_share");
            ListView services = share.findViewById(R.id.listUploadServices);
            services.performItemClick(services.getChildAt(0), 0, 0);
            host.settle();
            Shots.save(share, "o_share_soundcloud");
            host.back();
            host.back();
            rv.getChildAt(0).findViewById(R.id.item_menu_image_button).performClick();
            host.settle();
            android.widget.PopupWindow pw = org.robolectric.Shadows.shadowOf(host.app).getLatestPopupWindow();
            Shots.save(pw.getContentView().getRootView(), "o_mix_popup");
        } catch (Throwable t) { t.printStackTrace(System.out); }
    }
}
