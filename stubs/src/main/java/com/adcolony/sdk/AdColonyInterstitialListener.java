/*
 * Stand-in for an ad network type, written from the apps' code: they only declare fields of it.
 */
package com.adcolony.sdk;

public abstract class AdColonyInterstitialListener {
}
