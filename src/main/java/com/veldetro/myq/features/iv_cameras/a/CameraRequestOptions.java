package com.veldetro.myq.features.iv_cameras.a;

import android.graphics.Bitmap;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;

import com.b.a.c.b.h;
import com.b.a.c.d.a.j;
import com.b.a.c.i;
import com.b.a.c.m;
import com.b.a.i_2;

/**
 * Request options whose chained calls return this type.
 */
public final class CameraRequestOptions extends com.b.a.g.e implements Cloneable {

  /**
   * Each typed method casts the inherited result and throws ClassCastException if that result is
   * not a CameraRequestOptions.
   */
  @CheckResult
  public final CameraRequestOptions copyOptions() {
    return (CameraRequestOptions) super.a();
  }

  @CheckResult
  public final CameraRequestOptions copyDefaults() {
    return (CameraRequestOptions) super.d();
  }

  @CheckResult
  public final CameraRequestOptions copyFitCenter() {
    return (CameraRequestOptions) super.e();
  }

  @CheckResult
  public final CameraRequestOptions copyCenterInside() {
    return (CameraRequestOptions) super.f();
  }

  public final CameraRequestOptions copyCircleCrop() {
    return (CameraRequestOptions) super.g();
  }

  public final CameraRequestOptions copyNoTransform() {
    return (CameraRequestOptions) super.h();
  }

  /**
   * Inherited signatures forward to the typed methods, so callers holding the base type still get
   * this class. Typed methods must call super, not this, or each pair would recurse forever.
   */
  @Override
  @CheckResult
  public com.b.a.g.e a() {
    return copyOptions();
  }

  @Override
  @CheckResult
  public com.b.a.g.e a(@FloatRange(from = 0f, to = 1f) float sizeMultiplier) {
    return sizeMultiplier(sizeMultiplier);
  }

  @Override
  @CheckResult
  public com.b.a.g.e a(@DrawableRes int placeholderId) {
    return placeholder(placeholderId);
  }

  @Override
  @CheckResult
  public com.b.a.g.e a(int overrideWidth, int overrideHeight) {
    return override(overrideWidth, overrideHeight);
  }

  @Override
  @CheckResult
  public com.b.a.g.e a(@NonNull j diskCacheStrategy) {
    return diskCacheStrategy(diskCacheStrategy);
  }

  /**
   * The raw signature loses the link between option and value type that the generic set method
   * keeps, hence the unchecked suppression.
   */
  @SuppressWarnings("unchecked")
  @Override
  @CheckResult
  public com.b.a.g.e a(@NonNull i option, @NonNull Object value) {
    return set(option, value);
  }

  @SuppressWarnings("unchecked")
  @Override
  @CheckResult
  public com.b.a.g.e a(@NonNull m transformation) {
    return transform(transformation);
  }

  @Override
  @CheckResult
  public com.b.a.g.e a(@NonNull com.b.a.g.e other) {
    return applyOptions(other);
  }

  @Override
  @CheckResult
  public com.b.a.g.e a(@NonNull i_2 options) {
    return applyOption(options);
  }

  @Override
  @CheckResult
  public com.b.a.g.e a(boolean useAnimation) {
    return useAnimation(useAnimation);
  }

  @Override
  @CheckResult
  public com.b.a.g.e b(@NonNull h decodeFormat) {
    return decodeFormat(decodeFormat);
  }

  @Override
  @CheckResult
  public com.b.a.g.e b(@NonNull com.b.a.c.h downsampleStrategy) {
    return downsampleStrategy(downsampleStrategy);
  }

  @Override
  @CheckResult
  public com.b.a.g.e b(@NonNull Class resourceClass) {
    return forResourceClass(resourceClass);
  }

  @Override
  @CheckResult
  public com.b.a.g.e b(boolean isCacheable) {
    return cacheable(isCacheable);
  }

  /**
   * The 0 to 1 range is checked only by lint annotations, not at runtime.
   */
  @CheckResult
  public final CameraRequestOptions sizeMultiplier(@FloatRange(from = 0f, to = 1f) float sizeMultiplier) {
    return (CameraRequestOptions) super.a(sizeMultiplier);
  }

  @CheckResult
  public final CameraRequestOptions placeholder(@DrawableRes int placeholderId) {
    return (CameraRequestOptions) super.a(placeholderId);
  }

  @CheckResult
  public final CameraRequestOptions override(int overrideWidth, int overrideHeight) {
    return (CameraRequestOptions) super.a(overrideWidth, overrideHeight);
  }

  @CheckResult
  public final CameraRequestOptions diskCacheStrategy(@NonNull j diskCacheStrategy) {
    return (CameraRequestOptions) super.a(diskCacheStrategy);
  }

  /**
   * T ties the value's type to the option's type at compile time.
   */
  @CheckResult
  public final <T> CameraRequestOptions set(@NonNull i<T> option, @NonNull T value) {
    return (CameraRequestOptions) super.a(option, value);
  }

  @CheckResult
  public final CameraRequestOptions transform(@NonNull m<Bitmap> transformation) {
    return (CameraRequestOptions) super.a(transformation);
  }

  @CheckResult
  public final CameraRequestOptions applyOptions(@NonNull com.b.a.g.e other) {
    return (CameraRequestOptions) super.a(other);
  }

  @CheckResult
  public final CameraRequestOptions applyOption(@NonNull i_2 options) {
    return (CameraRequestOptions) super.a(options);
  }

  @CheckResult
  public final CameraRequestOptions decodeFormat(@NonNull h decodeFormat) {
    return (CameraRequestOptions) super.b(decodeFormat);
  }

  @CheckResult
  public final CameraRequestOptions downsampleStrategy(@NonNull com.b.a.c.h downsampleStrategy) {
    return (CameraRequestOptions) super.b(downsampleStrategy);
  }

  @CheckResult
  public final CameraRequestOptions forResourceClass(@NonNull Class<?> resourceClass) {
    return (CameraRequestOptions) super.b(resourceClass);
  }

  @CheckResult
  public final CameraRequestOptions useAnimation(boolean useAnimation) {
    return (CameraRequestOptions) super.a(useAnimation);
  }

  /**
   * Copies go through copyOptions rather than Object.clone, so Cloneable never reaches a
   * field-by-field copy here.
   */
  @Override
  @CheckResult
  public Object clone() {
    return copyOptions();
  }

  @Override
  @CheckResult
  public com.b.a.g.e d() {
    return copyDefaults();
  }

  @CheckResult
  public final CameraRequestOptions cacheable(boolean isCacheable) {
    return (CameraRequestOptions) super.b(isCacheable);
  }

  @Override
  @CheckResult
  public com.b.a.g.e e() {
    return copyFitCenter();
  }

  @Override
  @CheckResult
  public com.b.a.g.e f() {
    return copyCenterInside();
  }

  @Override
  public com.b.a.g.e g() {
    return copyCircleCrop();
  }

  @Override
  public com.b.a.g.e h() {
    return copyNoTransform();
  }
}
