// Stand-in for the AdMob ads SDK, which can't be had here: an ad, as the listener sees it.
package com.google.ads;

public interface Ad {
}
