package com.pridevio.cmr_schools.MobileLogin;

public class ServerConfig {

    // The school portal's base URL; the Java system property portal.url points it elsewhere.
    public static String getBaseUrl() {
        return System.getProperty("portal.url", "https://school-portal.example/");
    }
}
