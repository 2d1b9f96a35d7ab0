/* Plain stand-in for the Mobile Ads SDK's initialization status; ads are not rebuilt. */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
