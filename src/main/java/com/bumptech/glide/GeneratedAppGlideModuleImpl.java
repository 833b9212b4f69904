/*
 * Passes Glide's setup calls to one CameraGlideModule instance, so options, component registration
 * and the manifest-parsing flag all come from it. No modules are excluded, and request managers
 * are built as CameraRequestManager.
 */
package com.bumptech.glide;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.veldetro.myq.features.iv_cameras.a.CameraGlideModule;
import com.veldetro.myq.features.iv_cameras.a.CameraRequestManager;

import java.util.Collections;
import java.util.Set;

/**
 * What Glide's annotation processor makes from the app's AppGlideModule (CameraGlideModule): Glide
 * finds it by this name, and it hands out the app's request managers (CameraRequestManager).
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final CameraGlideModule appGlideModule = new CameraGlideModule();

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    @NonNull
    Set<Class<?>> getExcludedModuleClasses() {
        // An empty set means no library module is skipped.
        return Collections.emptySet();
    }

    @Override
    @NonNull
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // The constructor reference fits the factory's single build method, so request managers
        // the retriever builds through this factory are CameraRequestManager instances.
        return CameraRequestManager::new;
    }
}
