package com.google.ads;

/**
 * Stand-in for the AdMob ad request: an ad service is not rebuilt here. It carries nothing.
 */
public class AdRequest {
}
