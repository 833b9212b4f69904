/*
 * Declares a Glide app module with no overridden configuration methods.
 */
package com.veldetro.myq.features.iv_cameras.a;

public final class CameraGlideModule extends com.bumptech.glide.module.AppGlideModule {
}
