/*
 * Narrows the listed Glide option methods to return CameraRequestOptions, so chained calls on the
 * app's options keep the app type. Each override delegates to RequestOptions and casts the result.
 * The cast holds because the superclass returns either this instance or a clone, and clone is
 * overridden here to keep the runtime class.
 */
package com.veldetro.myq.features.iv_cameras.a;

import android.graphics.Bitmap;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request options whose chained calls return this type.
 */
public final class CameraRequestOptions extends RequestOptions implements Cloneable {

  @Override
  @CheckResult
  public final CameraRequestOptions clone() {
    // Object.clone keeps the runtime class, so the copy is a CameraRequestOptions and the cast
    // succeeds.
    return (CameraRequestOptions) super.clone();
  }

  @Override
  @CheckResult
  public final CameraRequestOptions optionalCenterCrop() {
    // Optional variants skip resource types the transformation cannot handle instead of failing.
    return (CameraRequestOptions) super.optionalCenterCrop();
  }

  @Override
  @CheckResult
  public final CameraRequestOptions optionalFitCenter() {
    return (CameraRequestOptions) super.optionalFitCenter();
  }

  @Override
  @CheckResult
  public final CameraRequestOptions optionalCenterInside() {
    return (CameraRequestOptions) super.optionalCenterInside();
  }

  @Override
  public final CameraRequestOptions lock() {
    // After lock, further changes on this instance throw, so clone first to get a mutable copy.
    return (CameraRequestOptions) super.lock();
  }

  @Override
  public final CameraRequestOptions autoClone() {
    // Locks these options and makes later changes act on a clone instead of throwing.
    return (CameraRequestOptions) super.autoClone();
  }

  /**
   * Each override narrows the inherited return type to this class. It must call super, not this,
   * or it would recurse forever.
   * The 0 to 1 range is checked only by lint annotations, not at runtime.
   */
  @Override
  @CheckResult
  public final CameraRequestOptions sizeMultiplier(@FloatRange(from = 0f, to = 1f) float sizeMultiplier) {
    // The multiplier scales the target size before loading: a 200 by 100 target with 0.5 loads at
    // 100 by 50.
    return (CameraRequestOptions) super.sizeMultiplier(sizeMultiplier);
  }

  @Override
  @CheckResult
  public final CameraRequestOptions placeholder(@DrawableRes int placeholderId) {
    return (CameraRequestOptions) super.placeholder(placeholderId);
  }

  @Override
  @CheckResult
  public final CameraRequestOptions override(int overrideWidth, int overrideHeight) {
    // Fixes the load size in pixels, replacing the target's own size.
    return (CameraRequestOptions) super.override(overrideWidth, overrideHeight);
  }

  @Override
  @CheckResult
  public final CameraRequestOptions downsample(@NonNull DownsampleStrategy downsampleStrategy) {
    return (CameraRequestOptions) super.downsample(downsampleStrategy);
  }

  @Override
  @CheckResult
  public final <T> CameraRequestOptions set(@NonNull Option<T> option, @NonNull T value) {
    // Stores a typed option value keyed by option. A later set with the same option replaces the
    // value.
    return (CameraRequestOptions) super.set(option, value);
  }

  @Override
  @CheckResult
  public final CameraRequestOptions transform(@NonNull Transformation<Bitmap> transformation) {
    return (CameraRequestOptions) super.transform(transformation);
  }

  @Override
  @CheckResult
  public final CameraRequestOptions apply(@NonNull RequestOptions other) {
    // Copies values set on other into this instance, so values other did set replace existing ones
    // and the rest are kept.
    return (CameraRequestOptions) super.apply(other);
  }

  @Override
  @CheckResult
  public final CameraRequestOptions priority(@NonNull Priority priority) {
    return (CameraRequestOptions) super.priority(priority);
  }

  @Override
  @CheckResult
  public final CameraRequestOptions diskCacheStrategy(@NonNull DiskCacheStrategy diskCacheStrategy) {
    return (CameraRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
  }

  @Override
  @CheckResult
  public final CameraRequestOptions signature(@NonNull Key signature) {
    // The signature becomes part of the cache key, so changing it forces a fresh load.
    return (CameraRequestOptions) super.signature(signature);
  }

  @Override
  @CheckResult
  public final CameraRequestOptions decode(@NonNull Class<?> resourceClass) {
    return (CameraRequestOptions) super.decode(resourceClass);
  }

  @Override
  @CheckResult
  public final CameraRequestOptions useAnimationPool(boolean useAnimationPool) {
    return (CameraRequestOptions) super.useAnimationPool(useAnimationPool);
  }

  /**
   * true skips the memory cache.
   */
  @Override
  @CheckResult
  public final CameraRequestOptions skipMemoryCache(boolean skip) {
    return (CameraRequestOptions) super.skipMemoryCache(skip);
  }
}
