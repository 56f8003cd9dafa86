/*
 * Reads the device API level once at class load and answers whether it is at least KitKat (19) or
 * Lollipop.
 */
package org.nortatec.special.base.sipuli.view.ripple;

class SdkVersion {

    public static int sdkInt = android.os.Build.VERSION.SDK_INT;

    public static boolean isKitKatOrLater(){//4.4
        return sdkInt>=19;
    }
    public static boolean isLollipopOrLater(){
        return sdkInt>=android.os.Build.VERSION_CODES.LOLLIPOP;//5.0
    }
}
