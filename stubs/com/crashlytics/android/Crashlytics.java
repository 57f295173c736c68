/*
 * Stand-in for the Crashlytics kit, which no registry here serves; handed to the Fabric
 * stand-in by AppHelpers.onCreate, it reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
