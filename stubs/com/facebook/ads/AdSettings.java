/*
 * Stand-in for Facebook's Audience Network AdSettings, an ad service that is not rebuilt here.
 * Test devices only matter to the real network, so they are taken and not kept.
 */
package com.facebook.ads;

public class AdSettings {

    /**
     * Keeps nothing; the real call registers the device for test ads.
     */
    public static void addTestDevice(String deviceIdHash) {
    }
}
