// Stand-in for com.google.ads.AdRequest of the AdMob SDK: an empty request, since no ads are served.
package com.google.ads;

public class AdRequest {
}
