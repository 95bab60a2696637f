package com.pridevio.cmr_schools.interfaces;

public interface ResponseListener {

    // output is the answer's body, or null when the portal can't be reached or answers an error status
    void onResponse(String output);
}
