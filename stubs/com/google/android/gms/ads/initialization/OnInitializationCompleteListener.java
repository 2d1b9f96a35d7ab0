/* Plain stand-in for the Mobile Ads SDK's initialization listener; ads are not rebuilt. */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
