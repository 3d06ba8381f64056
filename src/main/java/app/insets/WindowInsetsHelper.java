/*
 * Static wrappers around Android 11 (API 30) platform calls: reading the SDK extension level for
 * R, building a WindowInsetsAnimation, setting insets on a WindowInsets.Builder, and toggling
 * light status or navigation bar appearance. Each method makes exactly one platform call, or for
 * checkInsetsAnimation one cast, and keeps no state, so the methods can be called in any order.
 */
package app.insets;

import android.graphics.Insets;
import android.os.Build;
import android.os.ext.SdkExtensions;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.WindowInsetsController;
import android.view.animation.Interpolator;

public abstract class WindowInsetsHelper {

	public static int getSdk30ExtensionVersion() {
		return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R);
	}

	public static WindowInsetsAnimation createInsetsAnimation(int types, Interpolator interpolator, long durationMillis) {
		return new WindowInsetsAnimation(types, interpolator, durationMillis);
	}

	public static void setBuilderInsets(WindowInsets.Builder builder, int types, Insets insets) {
		builder.setInsets(types, insets);
	}

	/**
	 * setSystemBarsAppearance takes (appearance, mask), so passing the flag as both sets only that
	 * bit and leaves other appearance flags unchanged.
	 */
	public static void setLightStatusBars(WindowInsetsController controller) {
		controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
	}

	/**
	 * A null argument passes the cast without error; any other non-WindowInsetsAnimation object
	 * throws ClassCastException.
	 */
	public static void checkInsetsAnimation(Object animation) {
		// Only the cast's type check has an effect here.
		var intendedAnimation = (WindowInsetsAnimation) animation;
	}

	/**
	 * A zero appearance with the flag as mask clears only this bit.
	 */
	public static void clearLightStatusBars(WindowInsetsController controller) {
		controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
	}

	public static void setLightNavigationBars(WindowInsetsController controller) {
		controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
	}

	public static void clearLightNavigationBars(WindowInsetsController controller) {
		controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
	}

}
