/*
 * Wraps three partner requests on the API client: loadAllDevices fetches the partner list,
 * loadDevice deletes the named partner, and loadDeviceList requests an authorization URL for a
 * partner. This object is the callback for all three; it turns the response code into a boolean
 * with isSuccessCode and forwards the result to the one stored listener.
 */
package com.veldetro.myq.device;

import com.veldetro.account.CameraPartnerClient;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.alerts.PartnerInfo;

import java.util.ArrayList;

public class DeviceListLoader
        implements CameraPartnerClient.DeleteCallback, CameraPartnerClient.PartnerListCallback,
        CameraPartnerClient.AuthUrlCallback {

    /**
     * Replaced by each load call, so only the latest caller hears about any response;
     * clearListener drops it, and later responses are then discarded.
     */
    private DeviceListCallback listener;

    public void clearListener(){
        listener = null;
    }

    public interface DeviceListCallback {
        void onSuccess(boolean success);
        void onSuccessWithText(boolean success, String text);
        void onSuccessWithDevices(boolean success, ArrayList<PartnerInfo> devices);
    }

    public void loadAllDevices(DeviceListCallback callback) {
        listener = callback;
        AppServices.getApiClient().getPartners(this);
    }

    public void loadDevice(String partner, DeviceListCallback callback) {
        listener = callback;
        AppServices.getApiClient().deletePartner(partner, this);
    }

    public void loadDeviceList(String partner, DeviceListCallback callback) {
        listener = callback;
        AppServices.getApiClient().getAuthRequest(partner, this);
    }

    @Override
    public void onDeleted(String message, String code) {
        if (listener != null) {
            listener.onSuccess(AppServices.getApiClient().isSuccessCode(code));
        }
    }

    @Override
    public void onAuthUrl(String message, String code, String url) {
        if (listener != null) {
            listener.onSuccessWithText(AppServices.getApiClient().isSuccessCode(code), url);
        }
    }

    @Override
    public void onPartners(String message, String code, ArrayList<PartnerInfo> list) {
        if (listener != null) {
            listener.onSuccessWithDevices(AppServices.getApiClient().isSuccessCode(code), list);
        }
    }
}
