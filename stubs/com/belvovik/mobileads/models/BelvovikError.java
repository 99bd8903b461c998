// Stand-in for the belvovik SDK's error codes.
package com.belvovik.mobileads.models;

public enum BelvovikError {
    ALREADY_DISPLAYED,
    REQUEST_FAILED
}
