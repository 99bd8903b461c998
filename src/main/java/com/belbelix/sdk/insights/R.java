package com.belbelix.sdk.insights;

public final class R {
}
