package com.veldetro.myq.features.iv_cameras.b;

import com.b.a.c.c.g;

public class AuthUrl extends g {
    private final String sessionUrl;

    public AuthUrl(String url, String sessionUrl) {
        super(url);
        this.sessionUrl = sessionUrl;
    }

    /**
     * Returns sessionUrl, not the url given to the superclass.
     */
    @Override
    public String c() {
        return sessionUrl;
    }
}
