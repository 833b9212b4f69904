package com.veldetro.myq.features.iv_cameras.a;

import android.content.Context;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request builder whose chained calls return this type.
 */
public class CameraRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
  /**
   * Package-private, so only this package, as in CameraRequestManager.as, creates builders.
   */
  CameraRequestBuilder(
      Glide imageLoader,
      RequestManager requestManager,
      Class<TranscodeType> transcodeClass,
      Context context) {
    super(imageLoader, requestManager, transcodeClass, context);
  }

  // Converts the current options to the app's options type before setting the placeholder.
  @CheckResult
  public CameraRequestBuilder<TranscodeType> placeholder(@DrawableRes int resourceId) {
    // Both branches end in placeholder, so requestOptions always holds a CameraRequestOptions afterwards.
    requestOptions = (getMutableOptions() instanceof CameraRequestOptions
        ? (CameraRequestOptions) getMutableOptions()
        : new CameraRequestOptions().apply(requestOptions)).placeholder(resourceId);
    return this;
  }

  @SuppressWarnings("unchecked")
  @Override
  @CheckResult
  public CameraRequestBuilder<TranscodeType> apply(@NonNull RequestOptions requestOptions) {
    return (CameraRequestBuilder<TranscodeType>) super.apply(requestOptions);
  }

  @SuppressWarnings("unchecked")
  @Override
  @CheckResult
  public CameraRequestBuilder<TranscodeType> load(@Nullable Object model) {
    return (CameraRequestBuilder<TranscodeType>) super.load(model);
  }

  /**
   * The copy is cast to this builder type.
   */
  @SuppressWarnings("unchecked")
  @Override
  @CheckResult
  public CameraRequestBuilder<TranscodeType> clone() {
    return (CameraRequestBuilder<TranscodeType>) super.clone();
  }
}
