/*
 * Stand-in for the old AdMob SDK (com.google.ads), which no package registry serves: an ad request.
 */
package com.google.ads;

/**
 * Empty, unlike the SDK's AdRequest, which takes keywords and test devices.
 */
public class AdRequest {
}
