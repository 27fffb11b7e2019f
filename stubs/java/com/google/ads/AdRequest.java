package com.google.ads;

/**
 * Stand-in for the ad service's request, which can't be had here: it carries nothing.
 */
public class AdRequest {
}
