/*
 * Holds one public, mutable static string used as a base URL.
 */
package com.galdano.Config;

public class mConfig {

    public static String mApiUrl = "https://legacy-disabled.invalid/api/";

}
