/*
 * Holds four static user attributes, each in an InfoHelpers.MutableVariable keyed by its JSON
 * field name. Setters turn their input into a string and store it, getters return the shared
 * holder itself, and addTo asks each holder to write itself into a given JSON object.
 */
package com.tapfortap.sdk;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App publishers can set user specific information about the app's user here
 * (eg: year of birth, gender, location, and user account id).
 */
public class UserInfo {
    private static final InfoHelpers.MutableVariable yearOfBirth = new InfoHelpers.MutableVariable("year_of_birth");
    private static final InfoHelpers.MutableVariable gender = new InfoHelpers.MutableVariable("gender");
    private static final InfoHelpers.MutableVariable location = new InfoHelpers.MutableVariable("location");
    private static final InfoHelpers.MutableVariable userAccountId = new InfoHelpers.MutableVariable("user_account_id");

    public static void setYearOfBirth(int userYearOfBirth) {
        UserInfo.yearOfBirth.setValue(String.valueOf(userYearOfBirth));
    }

    public static void setGender(TapForTap.Gender userGender) {
        // The gender is stored as the name returned by the enum's getName.
        UserInfo.gender.setValue(userGender.getName());
    }

    public static void setLocation(Location userLocation) {
        // Latitude and longitude are joined with an x, so 45.5 and -73.6 are stored as
        // "45.5x-73.6".
        UserInfo.location.setValue(userLocation.getLatitude() + "x" + userLocation.getLongitude());
    }

    public static void setUserAccountId(String userAccount) {
        UserInfo.userAccountId.setValue(userAccount);
    }

    /**
     * The holder itself is returned, so a caller sees later values set through the setters.
     */
    public static InfoHelpers.MutableVariable getYearOfBirth() {
        return UserInfo.yearOfBirth;
    }

    public static InfoHelpers.MutableVariable getGender() {
        return UserInfo.gender;
    }

    public static InfoHelpers.MutableVariable getLocation() {
        return UserInfo.location;
    }

    public static InfoHelpers.MutableVariable getUserAccountId() {
        return UserInfo.userAccountId;
    }

    // Adds the values that the developer has set to the JSONObject.
    static void addTo(JSONObject dest) throws JSONException {
        // Each holder writes its own entry into dest; the JSONException from any of them stops the
        // remaining ones.
        UserInfo.yearOfBirth.addTo(dest);
        UserInfo.gender.addTo(dest);
        UserInfo.location.addTo(dest);
        UserInfo.userAccountId.addTo(dest);
    }
}
