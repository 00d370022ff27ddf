// Stand-in for Mobile Ads: the error a failed load hands over.
package com.google.android.gms.ads;

public class LoadAdError {
}
