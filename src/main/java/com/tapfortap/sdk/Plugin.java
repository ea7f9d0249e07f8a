package com.tapfortap.sdk;

/**
 * A named part that plugs into TapForTap; GenericAd finds ad providers by this name.
 */
public abstract class Plugin {
    /**
     * @return the name that the preferred-SDK lists use for this plugin.
     */
    public abstract String getPluginName();
}
