/*
 * Stores the signed-in user's profile in a private SharedPreferences file named by PREF_NAME, so
 * it survives app restarts. saveUser writes all fields plus a logged-in flag in one commit; the
 * getters read them back, and logout wipes the whole file. One Editor is taken in the constructor
 * and reused by every write.
 */
package com.belletro.app;

import android.content.Context;
import android.content.SharedPreferences;

// Session Manager สร้าง SessionManager ไว้สำหรับเก็บ Session/SharedPreferences
public class SessionManager {

    SharedPreferences pref;
    /**
     * Taken once from pref and shared by saveUser and logout; each of them ends with commit.
     */
    SharedPreferences.Editor editor;
    Context context;

    private static final String PREF_NAME = "CJSession";
    private static final String IS_LOGIN = "is_login";

    private static final String KEY_USERNAME = "username";
    private static final String KEY_NAME = "name";
    private static final String KEY_DEPT = "department";
    private static final String KEY_OFFICE = "office";
    private static final String KEY_EMAIL = "emailDisplay";

    // ================== 1. Constructor ==================
    public SessionManager(Context context) {
        this.context = context;

        // MODE_PRIVATE keeps the file readable only by this app; every SessionManager built with
        // the same name reads and writes the same file.
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    // ================== 2. บันทึกข้อมูล User ==================
    public void saveUser(String username,
                         String name,
                         String dept,
                         String office,
                         String email) {

        // The flag is written together with the profile fields, so isLoggedIn turns true only
        // after a full save.
        editor.putBoolean(IS_LOGIN, true);
        editor.putString(KEY_USERNAME, username);
        editor.putString(KEY_NAME, name);
        editor.putString(KEY_DEPT, dept);
        editor.putString(KEY_OFFICE, office);
        editor.putString(KEY_EMAIL, email);

        // commit writes synchronously and returns only when done, so a screen opened right after
        // login reads the new values.
        editor.commit(); // บันทึกทันที
    }

    // ================== 3. เช็ค Login ==================
    public boolean isLoggedIn() {
        // Defaults to false when nothing has been saved or after logout.
        return pref.getBoolean(IS_LOGIN, false);
    }

    // ================== 4. ดึงข้อมูล ==================

    public String getUsername() {
        // Each getter returns an empty string, never null, for a key that was never saved or was
        // cleared by logout.
        return pref.getString(KEY_USERNAME, "");
    }

    public String getName() {
        return pref.getString(KEY_NAME, "");
    }

    public String getDepartment() {
        return pref.getString(KEY_DEPT, "");
    }

    public String getOffice() {
        return pref.getString(KEY_OFFICE, "");
    }

    public String getEmail() {
        return pref.getString(KEY_EMAIL, "");
    }

    // ================== 5. Logout ==================
    public void logout() {
        // clear drops every key in this file, including the login flag, so isLoggedIn then returns
        // false and all getters return empty strings.
        editor.clear();
        editor.commit();
    }
}
