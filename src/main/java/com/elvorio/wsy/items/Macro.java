package com.elvorio.wsy.items;

/**
 * The local store: splashActivity copies the asset ASSETS_NAME to getDatabasePath(DB_NAME).
 */
public class Macro {
    /**
     * The fields are static and not final, so any assignment changes the name for every later
     * reader.
     */
    public static String DB_NAME = "wsy.db";
    public static String ASSETS_NAME = "wsy.db";
}
