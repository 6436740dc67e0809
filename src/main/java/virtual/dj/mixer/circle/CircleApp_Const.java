/*
 * Gathers app-wide settings as public static strings and one flag: ad placement identifiers, a
 * store link, a privacy-policy link, a host address, and screen and reward-video settings. None of
 * them is final, so any code can overwrite them at run time, and every reader sees the latest
 * value.
 */
package virtual.dj.mixer.circle;

public class CircleApp_Const {

    public static String MORE_APP = "https://play.google.com/store/apps/developer?id=Sample Dev";
    public static String START_APP_ID = "";
    public static String FB_BANNER_PUB_ID = "";
    public static String FB_INTRESTITIAL_AD_PUB_ID1 = "";
    public static String FB_INTRESTITIAL_AD_PUB_ID2 = "";
    public static String FB_NATIVE_PUB_ID1 = "";
    public static String FB_NATIVE_PUB_ID2 = "";

    public static String ADMOB_BANNER_PUB_ID = "";
    public static String ADMOB_NATIVE_PUB_ID1 = "";
    public static String ADMOB_NATIVE_PUB_ID2 = "";
    public static String ADMOB_INTRESTITIAL_AD_PUB_ID1 = "";
    public static String ADMOB_INTRESTITIAL_AD_PUB_ID2 = "";
    /**
     * Starts true. Because it is not final, it can be switched at run time.
     */
    public static boolean is_Ads_Active = true;
    public static String AD_SCREEN_VISIBLE = "";
    public static String PRIVACY_POLICY = "http://sampledev.example/2018/07/privacy-policy.html";
    public static String HOST_URL = "http://adservice.example/prank_adservice/";
    public static String REWARD_VIDEO = "";

}
