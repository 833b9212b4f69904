/*
 * Wraps the account endpoints of the "api/v5" REST version for the app's user screens: profile,
 * password, email change, registration, login and push-device registration. Each method builds an
 * ApiRequest from an HTTP verb, a path and an anonymous ResponseCallback, attaches a JSON body or
 * query parameter where the endpoint needs one, and hands it to the shared client held in the
 * inherited client field. When the response arrives, the anonymous callback turns the ApiResponse
 * into calls on the caller's typed callback, parsing JSON for countries, timezones, profile and
 * tags. resendEmailConfirmation differs: it returns the request instead of sending it.
 */
package com.veldetro.account;

import android.os.Build;
import android.util.Log;

import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.MyqUtils;
import com.veldetro.api.ApiClientFactory;
import com.veldetro.api.ApiRequest;
import com.veldetro.api.ApiRequest.ApiResponse;
import com.veldetro.api.ApiRequest.ResponseCallback;
import com.veldetro.myq.alerts.AccountInfo;
import com.veldetro.myq.alerts.DeviceOption;
import com.veldetro.myq.logging.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyqAccountApi extends UserApi {

    public MyqAccountApi() {
        // Every sending method below goes through this client, so it must be set before any of
        // them runs; it is taken from the factory's shared instance rather than created per
        // object.
        client = ApiClientFactory.getInstance();
    }

    @Override
    public ApiRequest resendEmailConfirmation(final ResponseCallback callback) {
        ApiRequest request = new ApiRequest("POST", "Login/resendregistrationemail", "api/v5", new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        });
        return request;
    }

    @Override
    public void getCountries(final CountriesCallback callback) {
        // The server is expected to return a JSON array of objects, each with "Code" and "Name".
        ApiRequest request = new ApiRequest("GET", "Countries", "api/v5", new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (callback != null) {
                    // Maps country code to display name; a repeated code keeps the name of its
                    // last entry, since HashMap.put overwrites.
                    HashMap<String, String> countries = new HashMap<>();
                    // getString throws when a field is missing, so one malformed entry fails the
                    // whole list rather than skipping that country.
                    try {
                        JSONArray countryArray = response.getJsonArray();
                        for (int i = 0; i < countryArray.length(); ++i) {
                            JSONObject obj = countryArray.getJSONObject(i);
                            // For example, an array [{"Code":"US","Name":"United States"}] yields
                            // the map {"US" -> "United States"}.
                            countries.put(obj.getString("Code"), obj.getString("Name"));
                        }
                    } catch (Exception e) {
                        AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
                        callback.onCountriesFailed();
                        return;
                    }

                    // An empty array is treated as a failure, so onCountries is only ever called
                    // with at least one entry.
                    if (countries.size() == 0) {
                        callback.onCountriesFailed();
                        AppLog.debug(this, "GetCountries Failed.");
                    } else {
                        callback.onCountries(countries);
                    }
                }
            }
        });
        client.sendRequest(request);
    }

    @Override
    public void getTimezones(final TimezonesCallback callback) {
        // Parses the timezone list into three views that the callback receives together.
        ApiRequest request = new ApiRequest("GET", "Timezones", "api/v5", new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                Map<String, String> timezones = new HashMap<>();
                // devOptions and options receive the same DeviceOption objects in the same order,
                // so the two lists are equal in content.
                ArrayList<DeviceOption> devOptions = new ArrayList<>();
                try {
                    JSONArray timezoneArray = response.getJsonArray();
                    ArrayList<DeviceOption> options = new ArrayList<>();
                    for (int i = 0; i < timezoneArray.length(); ++i) {
                        JSONObject obj = timezoneArray.getJSONObject(i);
                        // Keys are the array positions as strings, so entries come out as "0",
                        // "1", "2" and so on, and a name's key depends only on its place in the
                        // server's ordering.
                        timezones.put(String.valueOf(i), obj.getString("Name"));
                        // Unlike "Name" above, these fields use opt getters, so a missing one
                        // falls back to "", false or 0 instead of failing the parse.
                        DeviceOption option = new DeviceOption(obj.optString("Name"), obj.optBoolean("UseDaylightSavingsTime"), obj.optInt("UtcOffsetMinutes"), obj.optString("Id"));
                        option.setTag(obj.optString("FrameworkId"));
                        devOptions.add(option);
                        options.add(option);
                    }
                    // An empty array reports failure rather than an empty result.
                    if (timezones.size() == 0) {
                        AppLog.debug(this, "GetTimezones Failed.");
                        callback.onTimezonesFailed();
                    } else {
                        // The success callback runs inside the try, so an exception thrown by
                        // onTimezones is caught below and is followed by a call to
                        // onTimezonesFailed.
                        callback.onTimezones(timezones, devOptions, options);
                    }
                } catch (Exception e) {
                    AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
                    callback.onTimezonesFailed();
                }
            }
        });
        client.sendRequest(request);
    }

    @Override
    public void getUser(final UserProfileCallback callback) {
        // Fetches the signed-in user's profile and copies it into a fresh AccountInfo.
        ApiRequest request = new ApiRequest("GET", "My", "api/v5", new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                // Created before the success check so the callback always gets a non-null
                // AccountInfo, left unfilled when the request fails.
                AccountInfo info = new AccountInfo();
                if (response.isSuccess()) {
                    // Fields are filled in order and any exception stops the copy where it
                    // happened, so a partial profile can still reach the callback; for example, an
                    // "Account" object without "Id" leaves the timezone, culture and mailing-list
                    // fields unset.
                    try {
                        JSONObject navigation = response.getJson();
                        info.setFirstName(navigation.optString("FirstName"));
                        info.setLastName(navigation.optString("LastName"));
                        info.setUserName(navigation.optString("Email"));
                        info.setPhone(navigation.optString("Phone"));
                        info.setCompanyName(navigation.optString("Phone"));

                        // The address and its nested country are optional; when either is absent,
                        // those fields are simply not set.
                        JSONObject obj = navigation.optJSONObject("Address");
                        if (obj != null) {
                            info.setAddressLine1(obj.optString("AddressLine1"));
                            info.setAddressLine2(obj.optString("AddressLine2"));
                            info.setCity(obj.optString("City"));
                            info.setState(obj.optString("State", ""));
                            info.setPostalCode(obj.optString("PostalCode"));
                            JSONObject country = obj.optJSONObject("Country");
                            if (country != null) {
                                info.setCountryCode(country.optString("Code", ""));
                                info.setDistrict(country.optString("Code", ""));
                            }
                        }
                        info.setRequestAccountLinkInfo(navigation.optBoolean("RequestAccountLinkInfo"));

                        // optJSONObject returns null when "Account" is missing, and the getString
                        // call that follows then throws, ending the parse here; the
                        // "expand=account" query below is what asks the server to include this
                        // object.
                        JSONObject accntObj = navigation.optJSONObject("Account");

                        info.setMiddleName(accntObj.getString("Name"));
                        info.setAccountIdKey(accntObj.getString("Id"));

                        JSONObject timezoneInfo = navigation.optJSONObject("TimeZone");
                        info.setTimeZoneId(timezoneInfo.optString("Id"));
                        info.setLocked(timezoneInfo.optBoolean("UseDaylightSavingsTime"));

                        // The user's timezone is also wrapped as a DeviceOption with the same
                        // field mapping used in getTimezones.
                        DeviceOption option = new DeviceOption(timezoneInfo.optString("Name"), timezoneInfo.optBoolean("UseDaylightSavingsTime"), timezoneInfo.optInt("UtcOffsetMinutes"), timezoneInfo.optString("Id"));
                        info.setDefaultDevice(option);
                        info.setCultureCode(navigation.optString("CultureCode"));
                        info.setMarketingOptIn(navigation.optBoolean("MailingListOptIn"));
                    } catch (Exception e) {
                        AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
                    }
                }
                if (callback != null) {
                    // Called whether or not parsing succeeded; the caller tells success apart
                    // through the response passed alongside the info.
                    callback.onProfile(response, info);
                }
            }
        });

        // Query parameters are added after construction but before sending, since the request is
        // only transmitted by sendRequest.
        request.addQueryParam("expand", "account");
        client.sendRequest(request);
    }

    @Override
    public void updateUser(AccountInfo info, final UpdateUserCallback callback) {
        // Sends the whole profile as the PUT body and forwards the raw response; no local state is
        // changed here.
        ApiRequest request = new ApiRequest("PUT", "My", "api/v5", new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (callback != null) {
                    callback.onUpdated(response);
                }
            }
        });
        // The body comes from AccountInfo.toJson with a null argument.
        request.setBody(info.toJson(null));
        client.sendRequest(request);
    }

    @Override
    public void changePassword(String password, final PasswordChangeCallback callback) {
        AppLog.debug(this, "ChangePassword");
        final String pwd = password;
        // On success the callback receives the new password that was sent, captured in pwd, not
        // anything read from the response.
        ApiRequest request = new ApiRequest("POST", "Login/ChangePassword", "api/v5", new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (callback != null) {
                    if (response.isSuccess()) {
                        callback.onChanged(pwd);
                    } else {
                        callback.onChangeFailed(response.getErrorCode(), response.getMessage());
                    }
                }
            }
        });
        // sendRequest sits inside the try, so if building the body throws, the request is never
        // sent and the callback is never called; the same pattern holds for resetPassword,
        // registerDevice, sendNotification and fetchNotifications.
        try {
            JSONObject params = new JSONObject();
            params.put("NewPassword", password);
            request.setBody(params);
            client.sendRequest(request);
        } catch (JSONException e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
        }
    }

    @Override
    public void resetPassword(String userName, final PasswordResetCallback callback) {
        AppLog.debug(this, String.format("ResetPassword: %s", userName));
        final String username = userName;

        // Asks the server to start a password reset for the given user name; on success the
        // callback gets back the same name that was sent.
        ApiRequest request = new ApiRequest("POST", "Login/ResetPassword", "api/v5", new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (callback != null) {
                    if (response.isSuccess()) {
                        callback.onReset(username);
                    } else {
                        callback.onResetFailed(response.getErrorCode(), response.getMessage());
                    }
                }
            }
        });
        try {
            JSONObject params = new JSONObject();
            params.put("username", userName);
            request.setBody(params);
            client.sendRequest(request);
        } catch (JSONException e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
        }
    }

    @Override
    public void registerDevice(String deviceToken, final TagsListener callback) {
        // The device is identified by the UUID kept in settings, so registration, unregistration
        // and tag lookup all address the same "My/smartdevices/{uuid}" path.
        String deviceId = AppServices.getSettingsHelper().getDeviceUuid();
        String path = String.format("My/smartdevices/%s", deviceId);
        ApiRequest request = new ApiRequest("PUT", path, "api/v5", new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (callback != null) {
                    // Uses the tags listener only to report the outcome; the tags argument is null
                    // because this response carries none.
                    callback.onTagsLoaded(response.isSuccess(), response.getMessage(), null);
                }
            }
        });

        AppLog.log(AppLog.LogLevel.INFO,this,"model "+ Build.MODEL);
        AppLog.log(AppLog.LogLevel.INFO,this,"uuid " + deviceId);
        // The body describes this device to the push backend: hardware model, OS release, platform
        // name, a fixed app version string, the push service's hub id and the token passed in.
        try {
            JSONObject params = new JSONObject();
            params.put("model", Build.MODEL);
            params.put("os_version", Build.VERSION.RELEASE);
            params.put("platform", "Android");
            params.put("app_version", "3.123.18.32343");
            params.put("hub", AppServices.getPushService().getHubId());
            params.put("device_token",deviceToken);
            request.setBody(params);
            client.sendRequest(request);
        } catch (JSONException e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
        }
    }

    @Override
    public void sendNotification(String oldEmail, String newEmail, final ValidationResultCallback callback) {
        AppLog.debug(this, String.format("Old Email: %s ; New Email: %s - unconfirmed", oldEmail, newEmail));
        final String oldE = oldEmail;
        final String newE = newEmail;
        // Requests an email change; the new address is only sent here and is confirmed later by
        // fetchNotifications.
        ApiRequest request = new ApiRequest("PUT", "My/Email", "api/v5", new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (callback != null) {
                    if (response.isSuccess()) {
                        // The argument order is new email first, then old.
                        callback.onValidated(newE, oldE);
                    } else {
                        callback.onValidationFailed(response.getErrorCode(), response.getMessage());
                    }
                }
            }
        });
        try {
            JSONObject params = new JSONObject();
            params.put("Email", newE);
            request.setBody(params);
            client.sendRequest(request);
        } catch (JSONException e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
        }
    }

    @Override
    public void fetchNotifications(String newEmail, String confirmationCode, final VerifyCallback callback) {
        AppLog.debug(this, String.format("New Email: %s - confirmed", newEmail));
        final String newE = newEmail;
        // Completes the email change started by sendNotification by posting the new address
        // together with the confirmation code the user received.
        ApiRequest request = new ApiRequest("POST", "My/Email/ConfirmChange", "api/v5", new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (callback != null) {
                    if (response.isSuccess()) {
                        callback.onVerified(newE);
                    } else {
                        callback.onVerifyFailed(response.getErrorCode(), response.getMessage());
                    }
                }
            }
        });
        try {
            JSONObject params = new JSONObject();
            params.put("new_email", newE);
            params.put("confirmation_code", confirmationCode);
            request.setBody(params);
            client.sendRequest(request);
        } catch (JSONException e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
        }
    }

    @Override
    public void validateMyQUser(String userName, String pass, final ValidateResponseCallback callback) {
        final String username = userName;
        final String password = pass;
        // Logs in with user name and password and forwards the raw response; unlike most methods,
        // it also sets an application id on the request.
        ApiRequest request = new ApiRequest("POST", "login", "api/v5", new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                // A null response is dropped silently, so the callback is not called at all in
                // that case.
                if (response != null) {
                    if (callback != null) {
                        callback.onValidateResponse(response);
                    }
                }
            }
        });
        try {
            JSONObject params = new JSONObject();
            params.put("username", username);
            params.put("password", password);
            request.setBody(params);
            request.setApplicationId("YOUR_API_KEY");
        } catch (JSONException e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
        }

        // Sent outside the try, so the request goes out even if building the body threw, possibly
        // without credentials.
        client.sendRequest(request);
    }

    @Override
    public void validateUser(String userName, String pass, final ValidateUserCallback callback) {
        final String username = userName;
        final String password = pass;
        // Same login call as validateMyQUser but without an application id, and it reports through
        // a different callback type.
        ApiRequest request = new ApiRequest("POST", "login", "api/v5", new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (response != null) {
                    if (callback != null) {
                        callback.onValidateUser(response);
                    }
                }
            }
        });
        try {
            JSONObject params = new JSONObject();
            params.put("username", username);
            params.put("password", password);
            request.setBody(params);
        } catch (JSONException e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
        }

        client.sendRequest(request);
    }

    @Override
    public void verifyUser(String email, String code, final VerifyUserCallback callback) {
        AppLog.debug(this, String.format("CompleteRegistration: %s", email));
        final String newE = email;
        // Completes a new registration by sending the email with its registration code; failures
        // pass on only the server message, not the error code.
        ApiRequest request = new ApiRequest("PUT", "Login/CompleteRegistration", "api/v5", new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (callback != null) {
                    if (response.isSuccess()) {
                        callback.onUserVerified(newE);
                    } else {
                        callback.onUserVerifyFailed(response.getMessage());
                    }
                }
            }
        });
        try {
            JSONObject obj = new JSONObject();
            obj.put("Email", newE);
            obj.put("RegistrationCode", code);
            request.setBody(obj);
        } catch (JSONException e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
        }
        // As with the login methods, the request is sent even when the body could not be built.
        client.sendRequest(request);
    }

    @Override
    public void createUser(JSONObject body, final StringResultCallback callback) {
        // Creates an account from a body the caller has already built.
        ApiRequest request = new ApiRequest("POST", "Users", "api/v5", new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (callback != null) {
                    if (callback != null) {
                        if (response.isSuccess() == true) {
                            // On success it also pushes the device language through the app-wide
                            // API client, with no callback, before reporting the result, so the
                            // caller's onResult does not wait for that update.
                            AppServices.getApiClient().updateUserLanguage(MyqUtils.getDeviceLanguage(), null);
                        }
                        callback.onResult(response.isSuccess(), response.getErrorCode(), response.getMessage());
                    }
                }
            }
        });
        request.setBody(body);
        client.sendRequest(request);
    }

    /**
     * Removes this device's registration with a DELETE on the same UUID-based path used by
     * registerDevice; no body is sent.
     */
    @Override
    public void unregisterDevice(String deviceToken, final TagsListener callback) {
        String deviceId = AppServices.getSettingsHelper().getDeviceUuid();
        String path = String.format("My/smartdevices/%s", deviceId);
        ApiRequest request = new ApiRequest("DELETE", path, "api/v5", new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (callback != null) {
                    callback.onTagsLoaded(response.isSuccess(), response.getMessage(), null);
                }
            }
        });
        client.sendRequest(request);
    }

    @Override
    public void getPushTokenTags(String deviceToken, final TagsListener callback) {
        String deviceId = AppServices.getSettingsHelper().getDeviceUuid();
        String path = String.format("My/smartdevices/%s/tags", deviceId);

        // Reads the push channels registered for this device.
        ApiRequest request = new ApiRequest("GET", path, "api/v5", new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                // Starts as an empty list, so the callback gets an empty list, not null, when the
                // request fails.
                List<String> tags = new ArrayList<>();
                if (response.isSuccess()) {
                    try {
                        JSONObject obj = response.getJson();
                        // Expects an object holding a "channels" array of strings, e.g.
                        // {"channels":["a","b"]} gives the list [a, b].
                        JSONArray jsonArray = obj.getJSONArray("channels");
                        for(int i=0; i<jsonArray.length(); i++){
                            tags.add((String)jsonArray.get(i));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (callback != null) {
                    callback.onTagsLoaded(response.isSuccess(), response.getMessage(), tags);
                }
            }
        });
        client.sendRequest(request);
    }
}
