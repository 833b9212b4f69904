package com.veldetro.myq.features.iv_cameras.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.b.a.d.h;
import com.b.a.d.m;
import com.b.a.e_2;
import com.b.a.k;
import com.b.a.l;

/**
 * Request manager that hands out the app's request builders and options.
 */
public class CameraRequestManager extends l {
    public CameraRequestManager(
            e_2 imageLoader,
            h requestTracker,
            m lifecycle,
            Context context) {
        super(imageLoader, requestTracker, lifecycle, context);
    }

    @SuppressWarnings("unchecked")
    @Override
    @CheckResult
    public k a(Class resourceClass) {
        return asType(resourceClass);
    }

    @Override
    @CheckResult
    public k a(@Nullable Object object) {
        return loadObject(object);
    }

    /**
     * Foreign options are copied into a new CameraRequestOptions, so the superclass here only ever
     * receives this package's options type.
     */
    @Override
    protected void a(@NonNull com.b.a.g.e requestOptions) {
        if (requestOptions instanceof CameraRequestOptions) {
            super.a((CameraRequestOptions) requestOptions);
        } else {
            super.a(new CameraRequestOptions().applyOptions(requestOptions));
        }
    }

    /**
     * Throws ClassCastException if the inherited call returns a builder that is not a
     * CameraRequestBuilder.
     */
    @SuppressWarnings("unchecked")
    @CheckResult
    public CameraRequestBuilder<Drawable> loadObject(@Nullable Object object) {
        return (CameraRequestBuilder<Drawable>) super.a(object);
    }

    @CheckResult
    public <ResourceType> CameraRequestBuilder<ResourceType> asType(Class<ResourceType> resourceClass) {
        // Builds this package's builder so chained calls such as placeholder return
        // CameraRequestBuilder.
        return new CameraRequestBuilder<ResourceType>(a, this, resourceClass, b);
    }

    @Override
    @CheckResult
    public k f() {
        return asBitmap();
    }

    @Override
    @CheckResult
    public k g() {
        return asDrawable();
    }

    @SuppressWarnings("unchecked")
    @CheckResult
    public CameraRequestBuilder<Bitmap> asBitmap() {
        return (CameraRequestBuilder<Bitmap>) super.f();
    }

    @SuppressWarnings("unchecked")
    @CheckResult
    public CameraRequestBuilder<Drawable> asDrawable() {
        return (CameraRequestBuilder<Drawable>) super.g();
    }
}
