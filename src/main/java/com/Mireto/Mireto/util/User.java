/*
 * Holds the signed-in user's profile and organization display fields, plus the token that the
 * Volley request classes put in their Authorization header. createToken builds that token from a
 * username and password; setToken loads a token obtained some other way.
 */
package com.Mireto.Mireto.util;

import android.util.Base64;
import android.util.Log;

public class User {

    private static final String TAG = "User";
    private String token;

    private String email;
    private String name;

    private String org_name;
    private String org_thumbnail;
    private String org_color_primary;
    private String org_color_secundary;
    private String org_color_tertiary;

    public String getToken() {
        return token;
    }

    /**
     * The token is the Base64 of "user:pass" in UTF-8 with no line wrapping, the form HTTP Basic
     * authentication uses. For example, user "a" and password "b" give "a:b" and the token "YTpi".
     * The throws clause covers getBytes with a charset name.
     */
    public void createToken(String user, String pass) throws Exception {

        String data = user + ":" + pass;
        byte[] encrypt = data.getBytes("UTF8");
        String text = Base64.encodeToString(encrypt, Base64.NO_WRAP);

        Log.d(TAG, "Encripted key created");

        this.token = text;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrg_name() {
        return org_name;
    }

    public void setOrg_name(String org_name) {
        this.org_name = org_name;
    }

    public String getOrg_thumbnail() {
        return org_thumbnail;
    }

    public void setOrg_thumbnail(String org_thumbnail) {
        this.org_thumbnail = org_thumbnail;
    }

    public String getOrg_color_primary() {
        return org_color_primary;
    }

    public void setOrg_color_primary(String org_color_primary) {
        this.org_color_primary = org_color_primary;
    }

    public String getOrg_color_secundary() {
        return org_color_secundary;
    }

    public void setOrg_color_secundary(String org_color_secundary) {
        this.org_color_secundary = org_color_secundary;
    }

    public String getOrg_color_tertiary() {
        return org_color_tertiary;
    }

    public void setOrg_color_tertiary(String org_color_tertiary) {
        this.org_color_tertiary = org_color_tertiary;
    }
}
