/*
 * Reads and writes the reader's font scale, theme, page turn effect and brightness in the default
 * shared preferences of the BaseKit activity. Each getter opens the preferences on every call and
 * falls back to the DEF_ constants when nothing is stored, and each setter commits at once.
 * getSharedSettings hands out one lazily made instance, though the class holds no state of its
 * own.
 */
package net.jalsavo.papyrus;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusBookSettings {
    
    /**
     * Theme names stored as plain strings; setTheme stores any string without checking it against
     * these.
     */
    public static final String THEME_DEFAULT = "Default";
    public static final String THEME_WHITE = "White";
    public static final String THEME_SEPIA = "Sepia";
    public static final String THEME_BLACK = "Black";

    /**
     * Turn effect names; Curl is returned when none is stored.
     */
    public static final String TURN_EFFECT_NONE = "None";
    public static final String TURN_EFFECT_DISSOLOVE = "Dissolve";
    public static final String TURN_EFFECT_SCROLL = "Scroll";
    public static final String TURN_EFFECT_CURL = "Curl";

    /**
     * Preference keys in the default shared preferences file.
     */
    private static final String KEY_FONT_SCALE = "Book:fontScale";
    private static final String KEY_THEME = "Book:theme";
    private static final String KEY_TURN_EFFECT = "Book:turnEffect";
    private static final String KEY_BRIGHTNESS = "Book:brightness";

    private static final float DEF_FONT_SCALE = 1.0f;
    private static final String DEF_THEME = THEME_DEFAULT;
    private static final String DEF_TURN_EFFECT = TURN_EFFECT_CURL;
    private static final float DEF_BRIGHTNESS = 1.0f;

    private static PapyrusBookSettings sSharedSettings = null;
    
    public float getFontScale() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BaseKit.getInstance().getActivity());
        return pref.getFloat(KEY_FONT_SCALE, DEF_FONT_SCALE);
    }
    
    public void setFontScale(float fontScale) {
        // Clamped to 0.1..10.0 before saving, e.g. 12 is stored as 10.0 and 0.05 as 0.1.
        if ( fontScale < 0.1 ) fontScale = 0.1f;
        if ( fontScale > 10.0 ) fontScale = 10.0f;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BaseKit.getInstance().getActivity());
        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat(KEY_FONT_SCALE, fontScale);
        // commit writes synchronously and returns only after the write.
        editor.commit();
    }
    
    public String getTheme() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BaseKit.getInstance().getActivity());
        return pref.getString(KEY_THEME, DEF_THEME);
    }
    
    public void setTheme(String theme) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BaseKit.getInstance().getActivity());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_THEME, theme);
        editor.commit();
    }
    
    public String getTurnEffect() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BaseKit.getInstance().getActivity());
        return pref.getString(KEY_TURN_EFFECT, DEF_TURN_EFFECT);
    }
    
    public void setTurnEffect(String turnEffect) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BaseKit.getInstance().getActivity());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_TURN_EFFECT, turnEffect);
        editor.commit();
    }
    
    public float getBrightness() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BaseKit.getInstance().getActivity());
        return pref.getFloat(KEY_BRIGHTNESS, DEF_BRIGHTNESS);
    }
    
    public void setBrightness(float brightness) {
        // Clamped to 0.1..1.0, e.g. 1.5 is stored as 1.0 and 0 as 0.1.
        if ( brightness < 0.1 ) brightness = 0.1f;
        if ( brightness > 1.0 ) brightness = 1.0f;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BaseKit.getInstance().getActivity());
        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat(KEY_BRIGHTNESS, brightness);
        editor.commit();
    }

    /////////////////////////////////////////////////////////////
    
    public static PapyrusBookSettings getSharedSettings() {
        // Created on the first call and reused afterwards.
        if ( sSharedSettings == null ) {
            sSharedSettings = new PapyrusBookSettings();
        }
        return sSharedSettings;
    }    

}
