package com.belbelix.sdk.network.http;

/**
 * Each constant's name is sent verbatim as the request method.
 */
public enum HttpMethod {
    GET,
    POST,
    PUT
}
