package com.pridevio.cmr_schools;

// The screen that a successful login opens.
public class Changepassword extends BaseActivity {
}
