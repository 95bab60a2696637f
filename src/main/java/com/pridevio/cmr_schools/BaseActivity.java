/*
 * A shared parent for the app's activities; it adds nothing to AppCompatActivity.
 */
package com.pridevio.cmr_schools;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
