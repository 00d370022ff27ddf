// Stand-in for Mobile Ads.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
