package com.veldetro.myq.features.notifications;

import android.support.v4.app.FragmentActivity;

import com.veldetro.account.UserApi;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.logging.AppLog;

import java.util.List;

/**
 * Registers the device for push notifications of the signed-in user when a device screen opens.
 */
public class NotificationsHelper {

    public void register(FragmentActivity activity) {
        AppServices.getPushService().register(new UserApi.TagsListener() {
            @Override
            public void onTagsLoaded(boolean success, String message, List<String> tags) {
                if (!success) {
                    AppLog.log(AppLog.LogLevel.ERROR, NotificationsHelper.this,
                            "Push registration failed: " + message);
                }
            }
        });
    }

    /** Same as register. */
    public void initialize(FragmentActivity activity) {
        register(activity);
    }
}
