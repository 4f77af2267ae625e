/*
 * Looks up SharedPreferences.Editor.apply by reflection once, when the class loads, and exposes it
 * as APPLY_METHOD, or null if the lookup fails.
 */
package app.ui.common;

import android.content.SharedPreferences;

import java.lang.reflect.Method;

public class ApplyMethodHolder {

  public static final Method APPLY_METHOD;

  static {
    Method applyMethod = null;
    try {
      applyMethod = SharedPreferences.Editor.class.getMethod("apply");
    } catch (NoSuchMethodException noMethodError) {
    }

    APPLY_METHOD = applyMethod;
  }
}
