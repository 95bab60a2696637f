/*
 * Logs a parent in to one of a fixed list of schools and stores each returned student locally.
 * onCreate counts the rows already in the SchoolParent SQLite table and opens a write handle. The
 * spinner sets schoolId, and the login button checks connectivity, non-empty fields and duplicate
 * accounts before calling requestLogin. requestLogin posts the credentials and, on "success",
 * writes one database row and one entry in the "user_data" preference array per student, then
 * opens Changepassword. On "failed" it shows either an inactive-account dialog or an
 * invalid-credentials toast.
 */
package com.pridevio.cmr_schools.MobileLogin;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.pridevio.cmr_schools.BaseActivity;
import com.pridevio.cmr_schools.Changepassword;
import com.pridevio.cmr_schools.ConnectionDetector;
import com.pridevio.cmr_schools.R;
import com.pridevio.cmr_schools.constants.ApiUrls;
import com.pridevio.cmr_schools.interfaces.ResponseListener;
import com.pridevio.cmr_schools.tasks.JsonRequestTask;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Shares the SchoolParent database file with other screens: the table created here has the same
 * name as the database and holds one row per stored student login.
 */
public class ParentLogin_SingleSchool extends BaseActivity {

    Button loginButton;
    String password, schoolId;
    SharedPreferences tokenPref;
    String gcmId;
    /**
     * Filled in by onCreate with the app's databases directory, so it is empty until then.
     */
    private static String DATABASE_DIR = "";
    private static String DATABASE_NAME = "SchoolParent";
    Context ctx;
    Spinner schoolSpinner;
    ArrayAdapter<String> dataAdapter;
    Boolean isInternetPresent = false;
    ConnectionDetector cd;
    HashMap<String, String> user = new HashMap<String, String>();
    List<String> listedValues = new ArrayList<String>();
    SQLiteDatabase db_sqlite;
    /**
     * Row count read once in onCreate; requestLogin uses it to choose between inserting new rows
     * and overwriting the row with id 1.
     */
    int count;
    /**
     * Spinner entries; onItemSelected maps each exact string to a school id, so an edited label
     * here also needs its comparison changed there.
     */
    private String[] schoolNames = {"ALDER ACADEMY-Eastfield", "ALDER GLOBAL ACADEMY -Eastfield",
            "ALDER PRIMARY ACADEMY -WESTBROOK"};
    String selectedSchool;
    String studentImage;

    // The password is kept only as a salted PBKDF2 hash: "salt:hash", each in Base64.
    private static String hashPassword(String password) throws GeneralSecurityException {
        // The salt is random on each call, so hashing the same password twice gives different
        // strings. With 16 salt bytes and a 256-bit (32-byte) key, the NO_WRAP Base64 parts are 24
        // and 44 characters, giving a 69-character result.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
        return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
    }

    /**
     * Expects username, password and schoolId to be set already: the click handler sets the first
     * two and the spinner listener sets schoolId. The response is handled in the listener passed
     * to JsonRequestTask.
     */
    public void requestLogin() {
        try {
            JSONObject jsonObject = new JSONObject();

            // The push token is read from the "FCM_Token" preferences under "Notification" and is
            // sent as an empty string if none is stored yet.
            tokenPref = getSharedPreferences("FCM_Token", MODE_PRIVATE);
            gcmId = tokenPref.getString("Notification", "");
            // The trimmed username is sent as reg_id and the password is sent as typed (trimmed).
            // Only the stored copies are hashed.
            jsonObject.put("reg_id", username);
            jsonObject.put("school_id", schoolId);
            jsonObject.put("password", password);
            jsonObject.put("gcm_id", gcmId);
            String Url = ServerConfig.getBaseUrl() + ApiUrls.PARENT_LOGIN;
            new JsonRequestTask(ParentLogin_SingleSchool.this,
                    jsonObject, Url, new ResponseListener() {
                @Override
                public void onResponse(String output) {

                    try {

                        // Stays "0" unless at least one student is processed. Only a "1" leads on
                        // to the change-password screen after the response is handled.
                        String FlagStatus = "0";
                        // A null or empty body is treated as an unreachable server, not as a
                        // failed login.
                        if (output != null && !TextUtils.isEmpty(output)) {
                            Log.e("Loginresponse", output);
                            JSONObject jsonObj = new JSONObject(output);

                            // The status key is read from a string resource, so it must match the
                            // server's field name exactly.
                            String resp = jsonObj
                                    .getString(getString(R.string.resp));
                            // Only the exact values "success" and "failed" are acted on; any other
                            // status shows nothing and does not navigate.
                            if (resp.equals("success")) {

                                try {
                                    // A missing "student_details" array or a missing per-student
                                    // field throws, and the catch below shows the save-failed
                                    // toast.
                                    JSONArray studdata = jsonObj.getJSONArray("student_details");
                                    // Hashed once before the loop so every student row from this
                                    // login stores the same salt:hash string.
                                    String passwordHash = hashPassword(passwordField.getText().toString().trim());

                                    for (int i = 0; i < studdata.length(); i++) {
                                        JSONObject eachStudentObj = studdata.getJSONObject(i);
                                        String studentName = eachStudentObj.getString("first_name");
                                        String schoolId = eachStudentObj.getString("school_id");
                                        String classId = eachStudentObj.getString("class_id");
                                        String userType = eachStudentObj.getString("user_type");
                                        String classType = eachStudentObj.getString("class_type");
                                        String studentId = eachStudentObj.getString("student_id");
                                        ContentValues cv = new ContentValues();
                                        cv.put("school_id", schoolId);
                                        cv.put("uemail", usernameField.getText().toString().trim());
                                        cv.put("upwd", passwordHash);
                                        cv.put("utype", userType);
                                        cv.put("mute", "1");
                                        cv.put("ulogin", "1");
                                        cv.put("school_name", "");
                                        cv.put("student_name", studentName);
                                        cv.put("student_id", studentId);
                                        cv.put("class_id", classId);
                                        cv.put("class_type", classType);
                                        // If the table was empty at onCreate, each student is
                                        // inserted as a new row. Otherwise each student overwrites
                                        // row id 1 in turn. For example, with count 0 and two
                                        // students, two rows are added, but with count 1 the
                                        // second student replaces the first and only one row
                                        // remains.
                                        if (count == 0) {
                                            sqliteDbWithPath.insert(DATABASE_NAME, null, cv);
                                        } else {
                                            sqliteDbWithPath.update(DATABASE_NAME, cv, "id" + "=" + "1", null);
                                        }
                                        SharedPreferences.Editor userPrefsEdit = userPrefs.edit();
                                        // Read again on every pass: apply() updates the in-memory
                                        // preferences at once, so after the first student creates
                                        // the array, later students fall into the append branch.
                                        String getUserPref = userPrefs.getString("user_data", "empty");
                                        // "empty" is the sentinel for no stored array. The first
                                        // student starts a new one-element JSON array and later
                                        // logins append to it.
                                        if (getUserPref.equals("empty")) {
                                            JSONArray newJSONArray = new JSONArray();
                                            JSONObject studentObject = new JSONObject();
                                            studentObject.put("school_id", schoolId);
                                            studentObject.put("uemail", usernameField.getText().toString().trim());
                                            studentObject.put("upwd", passwordHash);
                                            studentObject.put("utype", userType);
                                            studentObject.put("mute", "1");
                                            studentObject.put("ulogin", "1");
                                            studentObject.put("school_name", "");
                                            studentObject.put("student_name", studentName);
                                            studentObject.put("student_id", studentId);
                                            studentObject.put("class_id", classId);
                                            studentObject.put("class_type", classType);
                                            studentObject.put("gcm_id", gcmId);
                                            studentImage = eachStudentObj.getString("image");
                                            // The profile image address is the portal's upload
                                            // path plus this student's school id and "image" file
                                            // name.
                                            studentObject.put("student_profile", "https://school-portal.example/uploads/schools/" + schoolId + "/" + studentImage);
                                            newJSONArray.put(studentObject);
                                            userPrefsEdit.putString("user_data", newJSONArray.toString());
                                            userPrefsEdit.apply();
                                        } else {
                                            // Appends to the existing array, so repeated logins
                                            // keep every earlier student. The click handler's
                                            // uemail check is what blocks a second login with the
                                            // same username.
                                            JSONArray jsonRespArray = new JSONArray(userPrefs.getString("user_data", ""));

                                            JSONObject studentObject = new JSONObject();
                                            studentObject.put("school_id", schoolId);
                                            studentObject.put("uemail", usernameField.getText().toString().trim());
                                            studentObject.put("upwd", passwordHash);
                                            studentObject.put("utype", userType);
                                            studentObject.put("mute", "1");
                                            studentObject.put("ulogin", "1");
                                            studentObject.put("school_name", "");
                                            studentObject.put("student_name", studentName);
                                            studentObject.put("student_id", studentId);
                                            studentObject.put("class_id", classId);
                                            studentObject.put("class_type", classType);
                                            studentObject.put("gcm_id", gcmId);
                                            studentImage = eachStudentObj.getString("image");
                                            studentObject.put("student_profile", "https://school-portal.example/uploads/schools/" + schoolId + "/" + studentImage);
                                            jsonRespArray.put(studentObject);
                                            userPrefsEdit.putString("user_data", jsonRespArray.toString());
                                            userPrefsEdit.commit();
                                        }
                                        // Set once the first student has been fully written. An
                                        // exception in a later student still leaves it at "1", so
                                        // navigation happens even though the toast also appears.
                                        if (i == 0) {
                                            FlagStatus = "1";
                                        }
                                    }
                                } catch (Exception e) {
                                    // Failures while parsing or saving are reported with a toast
                                    // and are not rethrown. Rows already written for earlier
                                    // students are not rolled back.
                                    e.printStackTrace();
                                    Toast.makeText(ctx, "Unable to save the login details.Please Try Again", Toast.LENGTH_LONG).show();
                                }
                            } else {

                                // Only a "failed" status with a "message" shows anything. Without
                                // a message the login simply does nothing visible.
                                if (resp.equals("failed")) {
                                    if (jsonObj.has("message")) {
                                        String message = jsonObj.getString("message");
                                        // "inactive" shows the dialog only when a "contact" field
                                        // is present. Any other message is reported as invalid
                                        // credentials.
                                        if (message.equals("inactive")) {
                                            if (jsonObj.has("contact")) {
                                                final String contactNumber = jsonObj.getString("contact");

                                                AlertDialog.Builder builder = new AlertDialog.Builder(ParentLogin_SingleSchool.this);
                                                builder.setTitle("Alert!!");
                                                builder.setMessage("Your Account is Inactive.\nPlease Contact School Admin.");
                                                // The call button is left out when the contact is
                                                // the literal text "null" or empty, leaving only
                                                // Close.
                                                if (!contactNumber.equals("null") && !contactNumber.equals("")) {
                                                    builder.setPositiveButton("Call Now", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            // ACTION_DIAL opens the dialer with the number
                                                            // filled in; the user still places the call, so no
                                                            // call permission is needed.
                                                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                                            callIntent.setData(Uri.parse("tel:" + contactNumber));
                                                            startActivity(callIntent);
                                                        }
                                                    });
                                                }
                                                builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();
                                                    }
                                                });
                                                builder.show();
                                            }
                                        } else {
                                            Toast.makeText(ctx, "Invalid Login Credentials", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    FlagStatus = "0";
                                }
                            }

                        } else {
                            // Reached for a null or empty response body.
                            FlagStatus = "0";
                            Toast.makeText(ParentLogin_SingleSchool.this,
                                    "Unable to contact server.Please Try Again", Toast.LENGTH_LONG).show();
                        }
                        // The "isNormalLogin" flag is written before the change-password screen is
                        // started, so that screen can read it.
                        if (!FlagStatus.equals("0")){
                            userPrefs.edit().putString("isNormalLogin", "true").apply();
                            startActivity(new Intent(ParentLogin_SingleSchool.this, Changepassword.class));
                        }



                    } catch (Exception er) {
                        // Any other exception in the response handler, including one from bad
                        // JSON, is only printed and the user sees no message.
                        er.printStackTrace();
                    }
                }
            }).execute();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    EditText usernameField, passwordField;
    SharedPreferences userPrefs;
    String username, databasePath;
    SQLiteDatabase sqliteDbWithPath;

    /**
     * Finishes this screen directly instead of using the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Closes the write handle opened in onCreate; requestLogin must not run after this point.
     */
    @Override
    protected void onDestroy() {
        sqliteDbWithPath.close();
        super.onDestroy();
    }

    /**
     * Runs the database setup before the layout is set, so count is known before any login can
     * start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userPrefs = getSharedPreferences("Users", MODE_PRIVATE);
        getSupportActionBar().hide();
        try {
            // The first handle only creates the table if needed and counts its rows, then it is
            // closed. Writes go through sqliteDbWithPath, which opens the same file by full path.
            db_sqlite = openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            db_sqlite.execSQL("CREATE TABLE IF NOT EXISTS " + DATABASE_NAME
                    + "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "school_id varchar,school_name varchar,student_name varchar,student_id varchar,uemail varchar,upwd varchar,utype varchar,class_type varchar,class_id varchar,mute varchar,ulogin varchar)");
            ctx = this;
            // The count(*) query always returns one row, so moveToFirst and getInt(0) are safe
            // even when the table is empty.
            Cursor c = db_sqlite.rawQuery("select count(*) from "
                    + DATABASE_NAME, null);
            Log.e("Cursor", DatabaseUtils.dumpCursorToString(c));
            c.moveToFirst();
            count = c.getInt(0);
            c.close();
            db_sqlite.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Builds the full path to the database file that openOrCreateDatabase above created by
        // name. Both branches end in "/databases/".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DATABASE_DIR = getApplicationInfo().dataDir + "/databases/";
        } else {
            // Work Around pre-Jelly-Bean
            DATABASE_DIR = getFilesDir().getParentFile().getPath()
                    + "/databases/";
        }
        databasePath = DATABASE_DIR + DATABASE_NAME;
        // Kept open for the whole activity and closed in onDestroy.
        sqliteDbWithPath = SQLiteDatabase.openOrCreateDatabase(databasePath,
                null);
        cd = new ConnectionDetector(getApplicationContext());
        // get Internet status
        isInternetPresent = cd.isConnectingToInternet();
        setContentView(R.layout.paren_newlogin1_single);
        usernameField = findViewById(R.id.etparenUsername1);
        passwordField = findViewById(R.id.etparenpwd1);
        schoolSpinner = findViewById(R.id.mrng1);
        loginButton = findViewById(R.id.login_parensub1);
        dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, schoolNames);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        schoolSpinner.setAdapter(dataAdapter);
        schoolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Sets schoolId only for the three known labels. Any other value leaves the
                // previous school id unchanged.
                selectedSchool = adapterView.getSelectedItem().toString();
                if (selectedSchool.equals("ALDER ACADEMY-Eastfield")) {
                    schoolId = "SC1770";
                } else if (selectedSchool.equals("ALDER GLOBAL ACADEMY -Eastfield")) {
                    schoolId = "SC1771";
                } else if (selectedSchool.equals("ALDER PRIMARY ACADEMY -WESTBROOK")) {
                    schoolId = "SC1772";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Checks run in this order: connectivity, non-empty fields, duplicate username, then the
        // request.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connectivity is checked again on each tap, because the value from onCreate may
                // be stale.
                isInternetPresent = cd.isConnectingToInternet();
                if (isInternetPresent) {

                    // Both fields must be filled in
                    if (usernameField.length() > 0 && passwordField.length() > 0) {
                        // The emptiness check above uses the raw text length, so a field of only
                        // spaces passes it but trims to an empty string here.
                        username = usernameField.getText().toString().trim();
                        password = passwordField.getText().toString().trim();

                        // With no stored students, the duplicate check is skipped and the request
                        // is sent at once.
                        String getLocalData = userPrefs.getString("user_data", "empty");
                        if (!getLocalData.equals("empty")) {

                            try {
                                JSONArray userObj = new JSONArray(userPrefs.getString("user_data", "empty"));
                                ArrayList<String> list = new ArrayList<String>();
                                // Collects the lowercased uemail of each stored student so the
                                // check ignores case; for example, stored "Parent01" blocks
                                // "parent01".
                                for (int i = 0; i < userObj.length(); i++) {
                                    JSONObject eachUserObj = userObj.getJSONObject(i);
                                    String getEmail = eachUserObj.getString("uemail");
                                    list.add(getEmail.toLowerCase());
                                }
                                // A match shows a toast and sends no request. A JSON error in the
                                // stored array also sends nothing and is only printed.
                                if (list.contains(username.toLowerCase())) {
                                    Toast.makeText(ParentLogin_SingleSchool.this, "Student Already Added !", Toast.LENGTH_SHORT).show();
                                } else {
                                    requestLogin();
                                }
                            } catch (JSONException eR) {
                                eR.printStackTrace();
                            }
                        } else {
                            requestLogin();
                        }
                    }
                    else {
                        Toast.makeText(getApplicationContext(),
                                "fields should not be empty", Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Please Check your internet connection", Toast.LENGTH_LONG)
                            .show();
                }
            }
        });
    }
}
