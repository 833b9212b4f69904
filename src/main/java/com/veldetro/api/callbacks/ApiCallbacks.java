package com.veldetro.api.callbacks;

import com.veldetro.account.DeviceService;
import com.veldetro.api.ApiRequest.ApiResponse;
import com.veldetro.myq.features.iv_cameras.c.SessionInfo;
import com.veldetro.myq.features.iv_cameras.c.VideoEvent;

import java.util.List;

/**
 * The DeviceService callbacks as DeviceManager implements them: the camera event list and the
 * camera stream details arrive under the names onEventsLoaded and onDetailLoaded.
 */
public class ApiCallbacks {

    public interface DevicesCallback extends DeviceService.DevicesCallback {
    }

    public interface ListCallback extends DeviceService.ListCallback {
        void onEventsLoaded(ApiResponse response, List<VideoEvent> events);

        @Override
        default void onListResult(ApiResponse response, List<VideoEvent> events) {
            onEventsLoaded(response, events);
        }
    }

    public interface DetailCallback extends DeviceService.DetailCallback {
        void onDetailLoaded(ApiResponse response, SessionInfo session);

        @Override
        default void onDetailResult(ApiResponse response, SessionInfo session) {
            onDetailLoaded(response, session);
        }
    }
}
