/*
 * Holds one more-apps ad entry (app name, package name, icon string and icon Uri) and three shared
 * static lists of entries, one each for the interstitial, start and exit slots. The lists are
 * public static fields, reachable directly or through static getters and setters, so every caller
 * shares the same instances. A list setter replaces the reference; it does not copy entries.
 */
package virtual.dj.mixer.circle;

import java.util.ArrayList;

public class Ads_MoreApps {


    /**
     * Starts empty. After a setter runs, this holds the caller's own list object, so changes the
     * caller makes through its reference show up here too.
     */
    public static ArrayList<Ads_MoreApps> arrAdDataInterstitial = new ArrayList<>();
    public static ArrayList<Ads_MoreApps> arrAdDataStart = new ArrayList<>();
    public static ArrayList<Ads_MoreApps> arrAdDataExit = new ArrayList<>();

    String app_name = "";
    String package_name = "";
    String app_icon = "";
    /**
     * Stays null until setIcon_uri is called; nothing here derives it from app_icon.
     */
    android.net.Uri icon_uri;

    public android.net.Uri getIcon_uri() {
        return icon_uri;
    }

    public void setIcon_uri(android.net.Uri icon_uri) {
        this.icon_uri = icon_uri;
    }

    public static ArrayList<Ads_MoreApps> getArrAdDataInterstitial() {
        return arrAdDataInterstitial;
    }

    public static void setArrAdDataInterstitial(ArrayList<Ads_MoreApps> arrAdDataInterstitial) {
        Ads_MoreApps.arrAdDataInterstitial = arrAdDataInterstitial;
    }

    public static ArrayList<Ads_MoreApps> getArrAdDataStart() {
        return arrAdDataStart;
    }

    public static void setArrAdDataStart(ArrayList<Ads_MoreApps> arrAdDataStart) {
        Ads_MoreApps.arrAdDataStart = arrAdDataStart;
    }

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public String getApp_icon() {
        return app_icon;
    }

    public void setApp_icon(String app_icon) {
        this.app_icon = app_icon;
    }


    public static ArrayList<Ads_MoreApps> getArrAdDataExit() {
        return arrAdDataExit;
    }

    public static void setArrAdDataExit(ArrayList<Ads_MoreApps> arrAdDataExit) {
        Ads_MoreApps.arrAdDataExit = arrAdDataExit;
    }
}
