/*
 * Glide URL that downloads from url but caches under sessionUrl, the returned cache key.
 */
package com.veldetro.myq.features.iv_cameras.b;

import com.bumptech.glide.load.model.GlideUrl;

public class AuthUrl extends GlideUrl {
    private final String sessionUrl;

    public AuthUrl(String url, String sessionUrl) {
        super(url);
        this.sessionUrl = sessionUrl;
    }

    @Override
    public String getCacheKey() {
        return sessionUrl;
    }
}
