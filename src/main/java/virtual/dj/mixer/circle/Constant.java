/*
 * Persists two integers in private SharedPreferences, each in its own preferences file but both
 * under the same key "value". Each setter writes with apply(), which saves asynchronously. Each
 * getter returns the stored int, or 0 when nothing was saved or the read throws. Callers therefore
 * cannot tell an unset value from a stored 0.
 */
package virtual.dj.mixer.circle;

import android.content.Context;
import android.content.SharedPreferences;

public class  Constant {



    private static final String PRIVACYPOLOCY = "setapi_key";

    public static void setprivacypolocy (Context context, int numb){
        SharedPreferences sharedpreferences = context.getSharedPreferences(PRIVACYPOLOCY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt("value", numb);
        editor.apply();
    }

    public static int getprivacypolocy (Context context){
        int value=0;
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PRIVACYPOLOCY, Context.MODE_PRIVATE);
            value = sharedPreferences.getInt("value", 0);
        } catch (Exception e) {

        }
        return value;
    }

   /**
    * A separate file name keeps this value from overwriting the other pair's, since both use the
    * key "value".
    */
   private static final String NATIVE = "permission_key";

    public static void setPermission (Context context, int Native){
        SharedPreferences sharedpreferences = context.getSharedPreferences(NATIVE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt("value", Native);
        editor.apply();
    }

    public static int getPermission (Context context){
        int value=0;
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(NATIVE, Context.MODE_PRIVATE);
            value = sharedPreferences.getInt("value", 0);
        } catch (Exception e) {

        }
        return value;
    }
}
