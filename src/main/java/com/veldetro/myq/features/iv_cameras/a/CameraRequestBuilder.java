package com.veldetro.myq.features.iv_cameras.a;

import android.content.Context;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.b.a.e_2;
import com.b.a.k;
import com.b.a.l;

/**
 * Request builder whose chained calls return this type.
 */
public class CameraRequestBuilder<TranscodeType> extends k<TranscodeType> implements Cloneable {
  /**
   * Package-private, so only this package, as in CameraRequestManager.asType, creates builders.
   */
  CameraRequestBuilder(
      e_2 imageLoader,
      l requestManager,
      Class<TranscodeType> transcodeClass,
      Context context) {
    super(imageLoader, requestManager, transcodeClass, context);
  }

  /**
   * Inherited signatures forward to typed methods that call super, which keeps them from
   * recursing.
   */
  @Override
  @CheckResult
  public k<TranscodeType> a(@NonNull com.b.a.g.e requestOptions) {
    return applyOptions(requestOptions);
  }

  @Override
  @CheckResult
  public k<TranscodeType> a(@Nullable Object model) {
    return load(model);
  }

  // Converts the current options to the app's options type before setting the placeholder.
  @CheckResult
  public CameraRequestBuilder<TranscodeType> placeholder(@DrawableRes int resourceId) {
    // Both branches end in placeholder, so b always holds a CameraRequestOptions afterwards.
    b = (a() instanceof CameraRequestOptions
        ? (CameraRequestOptions) a()
        : new CameraRequestOptions().applyOptions(b)).placeholder(resourceId);
    return this;
  }

  @Override
  @CheckResult
  public k<TranscodeType> b() {
    return copyRequest();
  }

  @SuppressWarnings("unchecked")
  @CheckResult
  public CameraRequestBuilder<TranscodeType> applyOptions(@NonNull com.b.a.g.e requestOptions) {
    return (CameraRequestBuilder<TranscodeType>) super.a(requestOptions);
  }

  @SuppressWarnings("unchecked")
  @CheckResult
  public CameraRequestBuilder<TranscodeType> load(@Nullable Object model) {
    return (CameraRequestBuilder<TranscodeType>) super.a(model);
  }

  @SuppressWarnings("unchecked")
  @CheckResult
  public CameraRequestBuilder<TranscodeType> copyRequest() {
    return (CameraRequestBuilder<TranscodeType>) super.b();
  }

  /**
   * Cloning goes through copyRequest so the copy is cast to this builder type.
   */
  @Override
  @CheckResult
  public Object clone() {
    return copyRequest();
  }
}
