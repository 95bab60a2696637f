/*
 * Endpoint paths, relative to the portal's base URL that ServerConfig gives.
 */
package com.pridevio.cmr_schools.constants;

public class ApiUrls {

    public static final String PARENT_LOGIN = "api/parent_login";
}
