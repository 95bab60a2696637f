/*
 * Drives the launcher activity, a parent login screen, against a LoopbackServer that acts as the
 * portal through the portal.url property read by ServerConfig. Each action goes through Launch,
 * which waits for the background request and its main-thread reply, so assertions can follow each
 * action directly. Results are checked in the JSON body the server received, the SchoolParent
 * database, the Users preferences, toasts, dialogs and started activities.
 */
package com.pridevio.cmr_schools.MobileLogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;

import com.pridevio.cmr_schools.Changepassword;
import com.pridevio.cmr_schools.Launch;
import com.pridevio.cmr_schools.LoopbackServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParentLogin_SingleSchoolTest {

    /**
     * The path of ApiUrls.PARENT_LOGIN under the base URL, written with the leading slash the
     * server sees.
     */
    private static final String LOGIN = "/api/parent_login";
    private LoopbackServer portal;

    @Before
    public void startPortal() throws Exception {
        portal = new LoopbackServer();
        // Set before any activity starts so the login request reaches this server, and cleared
        // after each test so it cannot leak into later tests in the same JVM.
        System.setProperty("portal.url", portal.url());
    }

    @After
    public void stopPortal() {
        portal.stop();
        System.clearProperty("portal.url");
    }

    private void answer(String json) {
        // Single quotes become double quotes so replies can be written inline, e.g.
        // {'resp':'failed'} becomes {"resp":"failed"}; the same bytes answer every later login
        // until they are replaced.
        portal.replies.put(LOGIN, json.replace('\'', '"').getBytes());
    }

    /**
     * Builds a success reply with one student per id, all in school SC1771, the school the login
     * is expected to post as school_id.
     */
    private void answerStudents(String... studentIds) throws Exception {
        JSONArray students = new JSONArray();
        for (String studentId : studentIds) {
            students.put(new JSONObject().put("first_name", "Kid " + studentId).put("school_id", "SC1771")
                    .put("class_id", "C5").put("user_type", "parent").put("class_type", "primary")
                    .put("student_id", studentId).put("image", studentId + ".jpg"));
        }
        answer(new JSONObject().put("resp", "success").put("student_details", students).toString());
    }

    /**
     * Fills in the registration id and the password, picks the school in the spinner by its exact
     * label, then taps login.
     */
    private static void login(Activity screen, String regId, String password) throws Exception {
        Launch.step(screen, "etparenUsername1=" + regId);
        Launch.step(screen, "etparenpwd1=" + password);
        Launch.step(screen, "mrng1=ALDER GLOBAL ACADEMY -Eastfield");
        Launch.step(screen, "click=login_parensub1");
    }

    private static List<String> savedStudents(Activity screen) {
        List<String> saved = new ArrayList<>();
        // Reads the app's database directly; ordering by id gives the rows in insertion order.
        try (Cursor rows = screen.openOrCreateDatabase("SchoolParent", Context.MODE_PRIVATE, null)
                .rawQuery("select uemail, student_id from SchoolParent order by id", null)) {
            while (rows.moveToNext()) {
                saved.add(rows.getString(0) + ":" + rows.getString(1));
            }
        }
        return saved;
    }

    @Test
    public void savesEveryStudentOfEachLoginAndOpensChangepassword() throws Exception {
        answerStudents("ST1", "ST2");
        Activity screen = Launch.start("", "");
        login(screen, "R100", "secret");

        JSONObject posted = new JSONObject(portal.posted);
        assertEquals("R100 SC1771 secret", posted.getString("reg_id") + " " + posted.getString("school_id")
                + " " + posted.getString("password"));
        assertTrue(posted.has("gcm_id"));
        // Reading the intent removes it, so later checks see only activities started after this
        // one.
        assertEquals(Changepassword.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // A second login with another id adds its students after those of the first instead of
        // replacing them.
        answerStudents("ST3");
        login(screen, "R200", "secret");
        assertEquals(Arrays.asList("R100:ST1", "R100:ST2", "R200:ST3"), savedStudents(screen));
        SharedPreferences users = screen.getSharedPreferences("Users", Context.MODE_PRIVATE);
        JSONArray userData = new JSONArray(users.getString("user_data", ""));
        // Index 2 is ST3, the third student saved, so user_data also keeps all three in order.
        assertEquals("ST3", userData.getJSONObject(2).getString("student_id"));
        assertTrue(userData.getJSONObject(2).has("gcm_id"));
        assertEquals("true", users.getString("isNormalLogin", ""));
        // Neither the database nor the preferences may hold the password as typed.
        assertEquals(0, DatabaseUtils.queryNumEntries(screen.openOrCreateDatabase("SchoolParent", Context.MODE_PRIVATE, null),
                "SchoolParent", "upwd = ?", new String[]{"secret"}));
        for (int i = 0; i < userData.length(); i++) {
            assertNotEquals("secret", userData.getJSONObject(i).getString("upwd"));
        }
    }

    @Test
    public void refusedLoginsSayWhy() throws Exception {
        Activity screen = Launch.start("", "");
        // With every field empty, the login is refused before any request is made.
        Launch.step(screen, "click=login_parensub1");
        assertEquals("fields should not be empty", ShadowToast.getTextOfLatestToast());

        answer("{'resp':'failed','message':'Invalid registration id or password'}");
        login(screen, "R100", "wrong");
        // The portal's own message is not shown; the app shows its own wording instead.
        assertEquals("Invalid Login Credentials", ShadowToast.getTextOfLatestToast());

        answer("{'resp':'failed','message':'inactive','contact':'5550100'}");
        login(screen, "R100", "secret");
        // No view has the id "Call Now", so Launch finds it as a dialog button label.
        Launch.step(screen, "click=Call Now");
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:5550100", dial.getAction() + " " + dial.getData());

        answerStudents("ST1");
        login(screen, "R100", "secret");
        // Cleared so the next assertion can tell whether any request was sent at all.
        portal.posted = null;
        // Ids that differ only in letter case count as the same student, and the duplicate is
        // caught without contacting the server.
        login(screen, "r100", "secret");
        assertEquals("Student Already Added !", ShadowToast.getTextOfLatestToast());
        assertNull(portal.posted);

        // With no reply stored the server answers 404, which JsonRequestTask turns into null.
        portal.replies.clear();
        login(screen, "R300", "secret");
        assertEquals("Unable to contact server.Please Try Again", ShadowToast.getTextOfLatestToast());

        // With the server stopped the connection is refused, which gives the same null and the
        // same toast; the reset makes sure the asserted toast is a new one.
        ShadowToast.reset();
        portal.stop();
        login(screen, "R400", "secret");
        assertEquals("Unable to contact server.Please Try Again", ShadowToast.getTextOfLatestToast());

        // A null active network makes ConnectionDetector report offline; a freshly launched screen
        // then attempts the login.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login(Launch.start("", ""), "R500", "secret");
        assertEquals("Please Check your internet connection", ShadowToast.getTextOfLatestToast());
    }
}
