/*
 * Stores named text assets from an API answer, one UTF-8 file each, in a tapfortap_assets folder
 * under the app's files directory, with the asset version in its own file. initialize must run
 * first; until then both public methods throw IOException. writeAssets writes every asset before
 * the version file, so the stored version is only replaced after every asset write has succeeded.
 */
package com.tapfortap.sdk;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the assets that API answers carry, a file each under the app's files dir, and their version.
 */
class AssetManager {
    private static final String VERSION_FILE = "asset_version";
    /**
     * Null until initialize runs; shared by every caller in the process.
     */
    private static File directory;

    static void initialize(Context context) {
        directory = new File(context.getFilesDir(), "tapfortap_assets");
        // Creates the folder and any missing parents; an existing folder is left as it is.
        directory.mkdirs();
    }

    /**
     * @throws IOException when no version is stored
     */
    static String getVersion() throws IOException {
        if (directory == null) {
            throw new IOException("AssetManager is not initialized.");
        }
        ByteArrayOutputStream version = new ByteArrayOutputStream();
        // When no version file exists, FileInputStream throws FileNotFoundException, an
        // IOException, which is the "no version stored" case.
        Utils.copyStream(new FileInputStream(new File(directory, VERSION_FILE)), version);
        return version.toString("UTF-8");
    }

    static void writeAssets(String version, JSONObject assets) throws IOException, JSONException {
        if (directory == null) {
            throw new IOException("AssetManager is not initialized.");
        }
        Iterator<String> names = assets.keys();
        while (names.hasNext()) {
            String name = names.next();
            // Only the last path segment of each name is kept, so "css/ad.css" is stored as
            // "ad.css" directly in the folder; two names with the same last segment overwrite each
            // other, and the later key in iteration wins.
            write(new File(directory, new File(name).getName()), assets.getString(name));
        }
        // Written last, after all assets.
        write(new File(directory, VERSION_FILE), version);
    }

    private static void write(File file, String contents) throws IOException {
        InputStream in = new ByteArrayInputStream(contents.getBytes("UTF-8"));
        Utils.copyStream(in, new FileOutputStream(file));
    }
}
