/*
 * Keeps a color theme for each of two players: a fixed table maps indices 0 to 6 to a style and a
 * label string. initPlayerThemes reads each player's index from the default shared preferences,
 * takes colors from that style's PlayerTheme attributes, caches them in static fields and loads a
 * typeface. The getters then serve the cached colors by player index (0 or 1), either directly or
 * scaled darker or brighter, so initPlayerThemes must run first or they return the field default
 * of 0.
 */
package com.evlevan.crossdj.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import virtual.dj.mixer.circle.R;

public final class ThemeUtils {

    /**
     * Both preferences hold the theme index as a decimal string, since initPlayerThemes parses
     * them with Integer.parseInt and writes them back with String.valueOf.
     */
    public static final String PLAYER_A_STYLE_KEY = "player_a_color";
    public static final String PLAYER_B_STYLE_KEY = "player_b_color";

    /**
     * Keys 0 to 6 are the indices stored under the two preference keys; each ThemeDesc pairs a
     * style resource with the string resource naming it.
     */
    public static final SparseArray<ThemeDesc> sColorThemes = new SparseArray<>();
    public static int sPlayerAThemeStyle = R.style.CrossDJTheme_Orange;
    public static int sPlayerBThemeStyle = R.style.CrossDJTheme_Red;


    /**
     * Cached by initPlayerThemes from the chosen styles; they stay 0 until it runs.
     */
    private static int sPlayerABrightGradient, sPlayerADarkGradient, sPlayerAColor;
    private static int sPlayerBBrightGradient, sPlayerBDarkGradient, sPlayerBColor;

    public static Typeface sRobotoBoldItalicTf;


    static {
        sColorThemes.append(0, new ThemeDesc(R.style.CrossDJTheme_Orange, R.string.orange));
        sColorThemes.append(1, new ThemeDesc(R.style.CrossDJTheme_Blue, R.string.blue));
        sColorThemes.append(2, new ThemeDesc(R.style.CrossDJTheme_Yellow, R.string.yellow));
        sColorThemes.append(3, new ThemeDesc(R.style.CrossDJTheme_Red, R.string.red));
        sColorThemes.append(4, new ThemeDesc(R.style.CrossDJTheme_Purple, R.string.purple));
        sColorThemes.append(5, new ThemeDesc(R.style.CrossDJTheme_Green, R.string.green));
        sColorThemes.append(6, new ThemeDesc(R.style.CrossDJTheme_Pink, R.string.pink));
    }

    public static void initPlayerThemes(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // When nothing is stored yet, player A falls back to index 0 and player B to index 1.
        final int a_color = Integer.parseInt(sharedPrefs.getString(ThemeUtils.PLAYER_A_STYLE_KEY, "0"));
        final int b_color = Integer.parseInt(sharedPrefs.getString(ThemeUtils.PLAYER_B_STYLE_KEY, "1"));
        sPlayerAThemeStyle = sColorThemes.get(a_color).themeStyleId;
        sPlayerBThemeStyle = sColorThemes.get(b_color).themeStyleId;

        TypedArray ta = context.obtainStyledAttributes(sColorThemes.get(a_color).themeStyleId,
                R.styleable.PlayerTheme);
        // Indices follow the attribute order of R.styleable.PlayerTheme. Color.WHITE (opaque white)
        // is returned when the style leaves an attribute unset.
        sPlayerABrightGradient = ta.getColor(0, Color.WHITE);
        sPlayerADarkGradient = ta.getColor(1, Color.WHITE);
        // Index 4 is the player's main color, the one the getters below return or scale; indices 2
        // and 3 are not read here.
        sPlayerAColor = ta.getColor(4, Color.WHITE);
        ta.recycle();

        ta = context.obtainStyledAttributes(sColorThemes.get(b_color).themeStyleId,
                R.styleable.PlayerTheme);
        sPlayerBBrightGradient = ta.getColor(0, Color.WHITE);
        sPlayerBDarkGradient = ta.getColor(1, Color.WHITE);
        sPlayerBColor = ta.getColor(4, Color.WHITE);
        ta.recycle();

        // Writing the indices back stores the defaults on first run, so both preference entries
        // exist afterwards; commit writes synchronously.
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putString(ThemeUtils.PLAYER_A_STYLE_KEY, String.valueOf(a_color));
        prefsEditor.putString(ThemeUtils.PLAYER_B_STYLE_KEY, String.valueOf(b_color));
        prefsEditor.commit();

        sRobotoBoldItalicTf = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-BoldItalic.ttf");
    }

    /**
     * Returns -1, which is opaque white as an ARGB int, for any index other than 0 or 1.
     */
    public static int getPlayerColor(int playerIdx) {
        int color = -1;
        switch (playerIdx) {
            case 0:
                color = sPlayerAColor;
                break;
            case 1:
                color = sPlayerBColor;
                break;
        }
        return color;
    }

    /**
     * Divides each RGB channel by (1 + percent) and keeps alpha; percent 0.25 gives scale 0.8, so
     * a red channel of 200 becomes 160, and percent 0 leaves the color unchanged.
     */
    public static int getDarkerPlayerColor(int playerIdx, float percent) {
        float scaleFactor = 1 / (1 + percent);
        int color = -1;
        switch (playerIdx) {
            case 0:
                color = sPlayerAColor;
                break;
            case 1:
                color = sPlayerBColor;
                break;
        }
        return Color.argb(Color.alpha(color),
                (int) (Color.red(color) * scaleFactor),
                (int) (Color.green(color) * scaleFactor),
                (int) (Color.blue(color) * scaleFactor)
        );
    }

    /**
     * Shrinks each channel's distance to 255 by the same 1 / (1 + percent) factor, moving it
     * toward white with alpha kept; with percent 0.25 a channel of 200 has distance 55, scaled to
     * 44, giving 211.
     */
    public static int getBrighterPlayerColor(int playerIdx, float percent) {
        float scaleFactor = 1 / (1 + percent);
        int color = -1;
        switch (playerIdx) {
            case 0:
                color = sPlayerAColor;
                break;
            case 1:
                color = sPlayerBColor;
                break;
        }
        return Color.argb(Color.alpha(color),
                255 - (int) ((255 - Color.red(color)) * scaleFactor),
                255 - (int) ((255 - Color.green(color)) * scaleFactor),
                255 - (int) ((255 - Color.blue(color)) * scaleFactor)
        );
    }

    /**
     * Index 10 gets a fixed opaque color rather than a player's theme, and any other index returns
     * 0, which is fully transparent.
     */
    public static int getPadBrightGradientColor(int playerIdx) {
        int color = 0;
        switch (playerIdx) {
            case 0:
                color = sPlayerABrightGradient;
                break;
            case 1:
                color = sPlayerBBrightGradient;
                break;
            case 10:
                color = 0xFF6A6D73;
                break;
        }
        return color;
    }

    /**
     * Same index rules as getPadBrightGradientColor, using the dark gradient colors.
     */
    public static int getPadDarkGradientColor(int playerIdx) {
        int color = 0;
        switch (playerIdx) {
            case 0:
                color = sPlayerADarkGradient;
                break;
            case 1:
                color = sPlayerBDarkGradient;
                break;
            case 10:
                color = 0xFF6A6D73;
                break;
        }
        return color;
    }

    /**
     * Immutable pair of a theme style resource and the string resource used as its label.
     */
    public static final class ThemeDesc {
        public final int themeStyleId, themeDescId;

        public ThemeDesc(int themeStyleId, int themeDescId) {
            this.themeStyleId = themeStyleId;
            this.themeDescId = themeDescId;
        }
    }
}
