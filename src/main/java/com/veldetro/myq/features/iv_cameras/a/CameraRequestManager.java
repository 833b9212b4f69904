/*
 * Makes Glide requests produce the app's option and builder types instead of the library defaults.
 * Stored default options are converted to CameraRequestOptions, and builders are created in as,
 * which makes a CameraRequestBuilder. The other load methods only narrow return types.
 */
package com.veldetro.myq.features.iv_cameras.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request manager that hands out the app's request builders and options.
 */
public class CameraRequestManager extends RequestManager {
    public CameraRequestManager(
            Glide imageLoader,
            Lifecycle lifecycle,
            RequestManagerTreeNode treeNode,
            Context context) {
        super(imageLoader, lifecycle, treeNode, context);
    }

    @Override
    protected void setRequestOptions(@NonNull RequestOptions requestOptions) {
        // A plain RequestOptions is copied onto a fresh CameraRequestOptions via apply, so the
        // stored defaults are the app type whichever kind was passed.
        if (requestOptions instanceof CameraRequestOptions) {
            super.setRequestOptions((CameraRequestOptions) requestOptions);
        } else {
            super.setRequestOptions(new CameraRequestOptions().apply(requestOptions));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    @CheckResult
    public CameraRequestBuilder<Drawable> load(@Nullable Object object) {
        // The cast holds because the inherited load obtains its builder through as, overridden
        // below.
        return (CameraRequestBuilder<Drawable>) super.load(object);
    }

    @Override
    @CheckResult
    public <ResourceType> CameraRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // glide and context are fields inherited from RequestManager.
        return new CameraRequestBuilder<ResourceType>(glide, this, resourceClass, context);
    }

    @SuppressWarnings("unchecked")
    @Override
    @CheckResult
    public CameraRequestBuilder<Bitmap> asBitmap() {
        return (CameraRequestBuilder<Bitmap>) super.asBitmap();
    }

    @SuppressWarnings("unchecked")
    @Override
    @CheckResult
    public CameraRequestBuilder<Drawable> asDrawable() {
        return (CameraRequestBuilder<Drawable>) super.asDrawable();
    }
}
