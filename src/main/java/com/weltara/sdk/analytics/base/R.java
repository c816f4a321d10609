package com.weltara.sdk.analytics.base;

public final class R
{
    private R()
    {
    }
}
