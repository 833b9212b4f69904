/*
 * Wraps the account endpoints of the server API. Each public method builds an ApiRequest from an
 * HTTP verb, a method path and a base path. It attaches an anonymous ResponseCallback that reads
 * the ApiResponse and forwards the result to one of the nested callback interfaces, then adds
 * query parameters or a JSON body. Most requests are handed to the shared client listener, while
 * both region-content lookups go straight to ApiClientBase.getInstance(). resendEmailConfirmation
 * only builds a request, so resendActivationEmail and requestUsernameCheck must add a body and
 * send it themselves.
 */
package com.veldetro.account;

import android.os.Build;
import android.util.Log;

import com.veldetro.api.ApiClient;
import com.veldetro.api.ApiClientBase;
import com.veldetro.api.ApiRequest;
import com.veldetro.api.ApiRequest.ApiResponse;
import com.veldetro.api.ApiRequest.ResponseCallback;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.MyqUtils;
import com.veldetro.myq.alerts.AccountInfo;
import com.veldetro.myq.alerts.DeviceOption;
import com.veldetro.myq.logging.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserApi
{
	/**
	 * Fetched once per instance from ApiClient.getClient(). Every send in this class goes through
	 * it except the two region-content lookups.
	 */
	protected ApiClient.ApiClientListener client = ApiClient.getClient();

	/**
	 * Upper-cases only the first character and leaves the rest as given, so "acme" becomes "Acme"
	 * and "aCME" becomes "ACME". The input must be non-empty: an empty string has no arr[0] and
	 * throws.
	 */
	private String capitalize(final String line)
	{
		final char[] arr = line.toCharArray();
		arr[0] = Character.toUpperCase(arr[0]);
		return new String(arr);
	}

	/**
	 * Builds four query parameters for getRegionContent: name, the brand with its first letter
	 * capitalized, the device language as Culture, and a two-value Region.
	 */
	private HashMap<String, String> buildRegionParams(final String contentName, final String brand)
	{
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("name", contentName);
		params.put("Brand", capitalize(brand));
		params.put("Culture", MyqUtils.getDeviceLanguage());
		// The region id is compared in its string form, so only an id of 1 maps to "NA". Any other
		// id, for example 2, falls through to "EU".
		final boolean northAmericaRegion = String.valueOf(AppServices.getSettingsHelper().getRegionId()).equals("1");
		params.put("Region", northAmericaRegion ? "NA" : "EU");

		return params;
	}

	/**
	 * onChanged receives the password the caller submitted, not anything read from the response.
	 * onChangeFailed receives the message first and then the code.
	 */
	public interface PasswordChangeCallback
	{
		void onChanged(String password);

		void onChangeFailed(String message, String code);
	}

	public interface CountriesCallback
	{
		void onCountriesFailed();

		void onCountries(Map<String, String> options);
	}

	/**
	 * options maps each entry's list position, as a string, to its label. Both DeviceOption lists
	 * hold the same objects in the same order.
	 */
	public interface TimezonesCallback
	{
		void onTimezonesFailed();

		void onTimezones(Map<String, String> options, ArrayList<DeviceOption> timeZones, ArrayList<DeviceOption> globalTimeZone);
	}

	public interface VerifyCallback
	{
		void onVerified(String email);

		void onVerifyFailed(String errorMessage, String regCode);
	}

	/**
	 * culture is the server's CultureCode, or an empty string when the field is missing or the
	 * body cannot be read.
	 */
	public interface CultureCallback
	{
		void onCulture(ApiResponse response, String culture);
	}

	/**
	 * resetPassword passes the response's error code as the first argument and its error message
	 * as the second.
	 */
	public interface PasswordResetCallback
	{
		void onReset(String username);

		void onResetFailed(String message, String failure);
	}

	public interface LanguageUpdateCallback
	{
		void onLanguageUpdated(ApiResponse response);
	}

	public interface VerifyUserCallback
	{
		void onUserVerified(String username);

		void onUserVerifyFailed(String message);
	}

	public interface UserProfileCallback
	{
		void onProfile(ApiResponse response, AccountInfo accountInfo);
	}

	public interface ValidateUserCallback
	{
		void onValidateUser(ApiResponse response);
	}

	public interface ValidateResponseCallback
	{
		void onValidateResponse(ApiResponse response);
	}

	public interface UpdateUserCallback
	{
		void onUpdated(ApiResponse response);
	}

	/**
	 * The two methods take their strings in opposite orders: onContentWithPayload gets code then
	 * message, and onContent gets message then code.
	 */
	public interface RegionContentCallback
	{
		void onContentWithPayload(String errorCode, String errorMessage, String payload);

		void onContent(String errorMessage, String errorCode);
	}

	/**
	 * The message argument carries the response's error code. tags is null for device register and
	 * unregister, and a possibly empty list for getPushTokenTags.
	 */
	public interface TagsListener
	{
		void onTagsLoaded(boolean success, String message, List<String> tags);
	}

	public interface ValidationResultCallback
	{
		void onValidated(String email, String type);

		void onValidationFailed(String email, String type);
	}

	/**
	 * createUser passes the response's error code as result.
	 */
	public interface StringResultCallback
	{
		void onResult(boolean success, String message, String result);
	}

	/**
	 * Builds the POST but never enqueues it. resendActivationEmail and requestUsernameCheck reuse
	 * it, add their own body, and enqueue it themselves.
	 */
	public ApiRequest resendEmailConfirmation(final ResponseCallback callback)
	{
		// A null callback is tolerated here, and the response is then simply dropped.
		ApiRequest request = new ApiRequest(
				"POST",
				"ResendEmailConfirmation",
				"api/v4/User",
				new ResponseCallback()
				{
					@Override
					public void onResponse(ApiResponse response)
					{
						if(callback != null)
						{
							callback.onResponse(response);
						}
					}
				});
		return request;
	}

	/**
	 * Turns the Options array into a map from each country's Value to its Label. A repeated Value
	 * keeps the label of its last occurrence. Nothing is parsed when the callback is null.
	 */
	public void getCountries(final CountriesCallback callback)
	{
		ApiRequest req = new ApiRequest("GET",
				"country/options/get",
				"api/v4",
				new ResponseCallback()
				{
					@Override
					public void onResponse(ApiResponse response)
					{
						if(callback != null)
						{
							Map<String, String> result = new HashMap<String, String>();
							try
							{
								JSONObject jsonResponse = response.getJson();
								JSONArray options = new JSONArray(jsonResponse.getJSONArray("Options").toString());

								for(int i = 0; i < options.length(); ++i)
								{
									JSONObject country = options.getJSONObject(i);
									result.put(country.getString("Value"), country.getString("Label"));
								}
							}
							catch(Exception e)
							{
								AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
								// Clearing drops entries gathered before a bad element. If the
								// third option lacks "Label" after two good ones, the caller gets
								// onCountriesFailed rather than a partial map.
								result.clear();
							}

							// An empty Options array is reported as a failure, exactly like a
							// parse error.
							if(result.size() == 0)
							{
								callback.onCountriesFailed();
								AppLog.debug(this, "GetCountries Failed.");
							}
							else
							{
								callback.onCountries(result);
							}
						}
					}
				});

		// Country labels are requested in the device language.
		req.addQueryParam("CultureCode", MyqUtils.getDeviceLanguage());
		client.sendRequest(req);
	}

	/**
	 * The callback must be non-null, because the handler calls it without a check. Any missing
	 * field in any option fails the whole list.
	 */
	public void getTimezones(final TimezonesCallback callback)
	{
		ApiRequest req = new ApiRequest("GET",
				"timezone/options/get",
				"api/v4",
				new ResponseCallback()
				{
					@Override
					public void onResponse(ApiResponse response)
					{
						final Map<String, String> result = new HashMap<String, String>();
						final ArrayList<DeviceOption> displayNamesList = new ArrayList<DeviceOption>();

						try
						{
							JSONObject jsonResponse = response.getJson();

							JSONArray options = new JSONArray(jsonResponse.getJSONArray("Options").toString());

							final ArrayList<DeviceOption> globalTimeZone = new ArrayList<DeviceOption>();

							for(int i = 0; i < options.length(); ++i)
							{
								JSONObject timezone = options.getJSONObject(i);
								// Keying by index rather than by label keeps time zones that share
								// a label as separate entries.
								result.put(String.valueOf(i), timezone.getString("Label"));

								// Reads Label, UsesDst, UtcOffset as an int, and Value. A missing
								// or mistyped field throws and sends control to the catch.
								final DeviceOption dispName = new DeviceOption(timezone.getString("Label"),
										timezone.getBoolean("UsesDst"),
										timezone.getInt("UtcOffset"),
										timezone.getString("Value"));

								displayNamesList.add(dispName);
								globalTimeZone.add(dispName);
							}

							if(result.size() == 0)
							{
								AppLog.debug(this, "GetTimezones Failed.");
								callback.onTimezonesFailed();
							}
							else
							{
								// This call sits inside the try, so an exception thrown by
								// onTimezones also ends in onTimezonesFailed.
								callback.onTimezones(result, displayNamesList, globalTimeZone);
							}
						}
						catch(Exception e)
						{
							AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
							callback.onTimezonesFailed();
						}
					}
				});

		req.addQueryParam("CultureCode", MyqUtils.getDeviceLanguage());
		client.sendRequest(req);
	}

	/**
	 * Does not look at isSuccessful(). The raw response is passed along so the caller can judge
	 * the outcome itself.
	 */
	public void getUserCulture(final CultureCallback callback)
	{
		ApiRequest req = new ApiRequest("GET",
				"GetUserCulture",
				"api/v4/User",
				new ResponseCallback()
				{
					@Override
					public void onResponse(ApiResponse response)
					{
						if(callback != null)
						{
							try
							{
								JSONObject json = response.getJson();
								// optString yields an empty string when CultureCode is absent.
								String userCulture = json.optString("CultureCode");
								callback.onCulture(response, userCulture);
							}
							catch(Exception e)
							{
								AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
								callback.onCulture(response, "");
							}
						}
					}
				});

		client.sendRequest(req);
	}

	/**
	 * Fills an AccountInfo only when the response is successful. Otherwise the callback still
	 * fires with a freshly constructed AccountInfo next to the failed response.
	 */
	public void getUser(final UserProfileCallback callback)
	{
		AppLog.debug(this, "GetUserProfile");

		ApiRequest req = new ApiRequest(
				"GET",
				"GetUser",
				"api/v4/User",
				new ResponseCallback()
				{
					@Override
					public void onResponse(final ApiResponse response)
					{
						AccountInfo accountInfo = new AccountInfo();

						if(response.isSuccessful())
						{
							JSONObject user = null;
							try
							{
								user = response.getJson();
							}
							catch(JSONException e)
							{
								AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
							}

							AppLog.debug(this, "user params: " + user);

							// The opt getters supply defaults for missing keys: "" for strings,
							// false for booleans and 0 for ints.
							accountInfo.setAgreeTermsOfService(user.optBoolean("AgreeTermsOfService"));
							accountInfo.setBusinessPhone(user.optString("BusinessPhone"));
							accountInfo.setCityName(user.optString("CityName"));
							accountInfo.setFaxPhone(user.optString("FaxPhone"));
							accountInfo.setFirstName(user.optString("FirstName"));
							accountInfo.setHomeOwner(user.optBoolean("IamHomeOwner"));
							accountInfo.setLastName(user.optString("LastName"));
							accountInfo.setMobilePhone(user.optString("MobilePhone"));
							accountInfo.setStreetName(user.optString("StreetName"));
							accountInfo.setStreet2Name(user.optString("Street2Name"));
							accountInfo.setCountryCode(user.optString("CountryCode"));
							accountInfo.setCountryName(user.optString("CountryName"));
							accountInfo.setRegionCode(user.optString("RegionCode"));
							accountInfo.setRegionName(user.optString("RegionName"));
							accountInfo.setPostalCode(user.optString("StreetPostalCode"));
							// Only the integer 1 counts as true. A missing key defaults to 0, so
							// it becomes false.
							boolean requestAccountLinkInfo = (user.optInt("RequestAccountLinkInfo", 0) == 1);

							// Daylight-saving time zones are stored with a "#DST" suffix
							String timeZone = user.optBoolean("UseDaylightSavings", false) ? user.optString("TimeZoneId")
									+ "#DST"
									: user.optString("TimeZoneId");
							accountInfo.setRequestAccountLinkInfo(requestAccountLinkInfo);
							accountInfo.setTimeZoneId(timeZone);
							accountInfo.setUseDaylightSavings(user.optBoolean("UseDaylightSavings"));
							accountInfo.setBrandId(user.optInt("BrandId"));
							accountInfo.setMailingListOptIn(user.optBoolean("MailingListOptIn"));
						}

						if(callback != null)
						{
							callback.onProfile(response, accountInfo);
						}
					}
				});

		client.sendRequest(req);
	}

	/**
	 * Serializes the AccountInfo into the PUT body under the same keys getUser reads. The
	 * exceptions are the time zone, which is converted back, and the optional fields, which may be
	 * left out.
	 */
	public void updateUser(final AccountInfo accountInfo, final UpdateUserCallback callback)
	{
		AppLog.debug(this, "UpdateUserProfile");
		ApiRequest req = new ApiRequest(
				"PUT",
				"PutUser",
				"api/v4/User",
				new ResponseCallback()
				{
					@Override
					public void onResponse(ApiResponse response)
					{
						if(callback != null)
						{
							callback.onUpdated(response);
						}
					}
				});

		JSONObject json = new JSONObject();
		try
		{
			json.put("FirstName", accountInfo.getFirstName());
			json.put("LastName", accountInfo.getLastName());
			json.put("BusinessPhone", accountInfo.getBusinessPhone());
			json.put("MobilePhone", accountInfo.getMobilePhone());
			json.put("FaxPhone", accountInfo.getFaxPhone());
			json.put("StreetName", accountInfo.getStreetName());
			json.put("Street2Name", accountInfo.getStreet2Name());
			json.put("CityName", accountInfo.getCityName());
			json.put("IamHomeOwner", accountInfo.isHomeOwner());
			json.put("StreetPostalCode", accountInfo.getPostalCode());
			json.put("CountryName", accountInfo.getCountryName());
			json.put("RegionName", accountInfo.getRegionName());
			json.put("RequestAccountLinkInfo", accountInfo.isRequestAccountLinkInfo() ? 1 : 0);

			// The country code is left out when it is null or the literal text "null". The region
			// code below follows the same rule.
			if(accountInfo.getCountryCode() != null && !accountInfo.getCountryCode().equals("null"))
			{
				json.put("CountryCode", accountInfo.getCountryCode());
			}

			if(accountInfo.getRegionCode() != null && !accountInfo.getRegionCode().equals("null"))
			{
				json.put("RegionCode", accountInfo.getRegionCode());
			}

			String timeZone = accountInfo.getTimeZoneId();

			// Reverses the getUser encoding. For "12#DST", group 1 is "12", so TimeZoneId 12 is
			// sent as an int with UseDaylightSavings true. The part before the suffix must parse
			// as an integer. Without the suffix the id is sent as the stored string, with the flag
			// false.
			if(timeZone.contains("#DST"))
			{
				Pattern stuff = Pattern.compile("(.*)#DST");
				Matcher matcher = stuff.matcher(timeZone);
				matcher.find();
				String timeZoneNumber = matcher.group(1);
				json.put("UseDaylightSavings", true);
				json.put("TimeZoneId", Integer.parseInt(timeZoneNumber));
			}
			else
			{
				json.put("UseDaylightSavings", false);
				json.put("TimeZoneId", accountInfo.getTimeZoneId());
			}

			// MailingListOptIn is sent only when the AccountInfo reports that it holds a value for
			// it.
			if(accountInfo.hasMailingListOptIn())
			{
				json.put("MailingListOptIn", accountInfo.isMailingListOptIn());
			}
		}
		catch(JSONException e)
		{
			AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
		}
		// The body is attached even if a put threw, carrying whichever fields were added before
		// the exception.
		req.setBody(json);

		client.sendRequest(req);
	}

	public void changePassword(final String password, final PasswordChangeCallback callback)
	{
		AppLog.debug(this, "ChangePassword");
		ApiRequest req = new ApiRequest("PUT", "changepassword", "api/v4/User", new ResponseCallback()
		{
			@Override
			public void onResponse(ApiResponse response)
			{
				if(callback != null)
				{
					if(response.isSuccessful())
					{
						callback.onChanged(password);
					}
					else
					{
						callback.onChangeFailed(response.getErrorMessage(), response.getErrorCode());
					}
				}
			}
		});

		// If building the body fails, the request is still sent, without a body.
		try
		{
			JSONObject json = new JSONObject();
			json.put("NewPassword", password);
			req.setBody(json);
		}
		catch(JSONException e)
		{
			AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
		}

		client.sendRequest(req);
	}

	/**
	 * Sends the email, a fixed brand id of 3 and the device language as query parameters on a GET.
	 * On success the callback echoes back the email the caller passed.
	 */
	public void resetPassword(final String email, final PasswordResetCallback callback)
	{
		AppLog.debug(this, String.format("ResetPassword: %s", email));
		ApiRequest req = new ApiRequest("GET", "resetpassword", "api/v4/User", new ResponseCallback()
		{
			@Override
			public void onResponse(ApiResponse response)
			{
				if(callback != null)
				{
					if(response.isSuccessful())
					{
						callback.onReset(email);
					}
					else
					{
						callback.onResetFailed(response.getErrorCode(), response.getErrorMessage());
					}
				}
			}
		});

		int brandId = 3;
		req.addQueryParam("Email", email);
		req.addQueryParam("brandid", String.valueOf(brandId));
		req.addQueryParam("culture", MyqUtils.getDeviceLanguage());

		client.sendRequest(req);
	}

	/**
	 * Registers this device under smartdevices/ followed by the stored device UUID. The body holds
	 * the model, OS release, platform, a fixed app version string, the push hub and the push
	 * token.
	 */
	public void registerDevice(final String token, final TagsListener callback)
	{
		final String deviceId = AppServices.getSettingsHelper().getDeviceUuid();
		String apiMethod = "smartdevices/" + deviceId;

		ApiRequest request = new ApiRequest("PUT", apiMethod, "api/v4/User", new ResponseCallback()
		{
			@Override
			public void onResponse(ApiResponse response)
			{
				if(callback != null)
				{
					callback.onTagsLoaded(response.isSuccessful(), response.getErrorCode(), null);
				}
			}
		});
		AppLog.log(AppLog.LogLevel.INFO, this, "model " + Build.MODEL);
		AppLog.log(AppLog.LogLevel.INFO, this, "uuid " + deviceId);
		try
		{
			JSONObject json = new JSONObject();
			json.put("Model", Build.MODEL);
			json.put("OSVersion", Build.VERSION.RELEASE);
			json.put("Platform", "Android");
			json.put("AppVersion", "3.123.18.32343");
			json.put("Hub", AppServices.getPushService().getHub());
			json.put("DeviceToken", token);

			request.setBody(json);
			// The send happens inside the try, so if building the body throws, no request goes out
			// and the callback never fires.
			client.sendRequest(request);
		}
		catch(JSONException e)
		{
			AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
		}
	}

	/**
	 * The new culture travels as a query parameter on a PUT with no body.
	 */
	public void updateUserLanguage(final String language, final LanguageUpdateCallback callback)
	{
		AppLog.debug(this, String.format("UpdateUserLanguage: %s", language));
		ApiRequest req = new ApiRequest("PUT", "PutUserCulture", "api/v4/User", new ResponseCallback()
		{
			@Override
			public void onResponse(ApiResponse response)
			{
				if(callback != null)
				{
					callback.onLanguageUpdated(response);
				}
			}
		});

		req.addQueryParam("CultureCode", language);
		client.sendRequest(req);
	}

	/**
	 * Reuses the unsent request from resendEmailConfirmation, sets a username body, and sends it.
	 */
	public void resendActivationEmail(String username, final ResponseCallback callback)
	{
		ApiRequest request = resendEmailConfirmation(callback);

		try
		{
			JSONObject json = new JSONObject();
			json.put("username", username);
			request.setBody(json);
		}
		catch(JSONException e)
		{
			AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
		}
		client.sendRequest(request);
	}

	public void getRegionContent(final String contentName, final String brand, final RegionContentCallback callback)
	{
		AppLog.debug(this, String.format("GetRegionContent: %s", contentName));
		ApiRequest req = new ApiRequest("GET", "Content/Get", "api/v4", new ResponseCallback()
		{
			@Override
			public void onResponse(ApiResponse response)
			{
				// payload stays empty when the response failed or the Payload key is missing,
				// which routes the result to onContent.
				String payload = "";
				try
				{
					if(response.isSuccessful())
					{
						payload = response.getJson().getString("Payload");
					}
				}
				catch(Exception e)
				{
					AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
				}

				if(callback != null)
				{
					if(payload != null && payload.length() > 0)
					{
						callback.onContentWithPayload(response.getErrorCode(), response.getErrorMessage(), payload);
					}
					else
					{
						callback.onContent(response.getErrorMessage(), response.getErrorCode());
					}
				}
			}
		});

		// The region parameters go on the query string, and the request is sent through
		// ApiClientBase directly rather than through the queue in client.
		final HashMap<String, String> params = buildRegionParams(contentName, brand);
		for(Map.Entry<String, String> param : params.entrySet())
		{
			req.addQueryParam(param.getKey(), param.getValue());
		}
		ApiClientBase.getInstance().sendRequest(req);
	}

	/**
	 * Posts username and password to the same Validate endpoint as validateUser. Unlike
	 * validateUser, it also sets an application id on the request.
	 */
	public void validateMyQUser(String username, String password, final ValidateResponseCallback callback)
	{
		AppLog.debug(this, "validateMyQUser");
		ApiRequest request = new ApiRequest(
				"POST",
				"Validate",
				"api/v4/User",
				new ResponseCallback()
				{
					@Override
					public void onResponse(ApiResponse response)
					{
						if(callback != null)
						{
							callback.onValidateResponse(response);
						}
					}
				});

		try
		{
			JSONObject json = new JSONObject();
			json.put("username", username);
			json.put("password", password);
			request.setBody(json);
			request.setApplicationId("APP_ID_PLACEHOLDER");
		}
		catch(JSONException e)
		{
			AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
		}

		client.sendRequest(request);
	}

	public void sendNotification(String username, String password, final ValidationResultCallback callback)
	{
	}

	public void fetchNotifications(String username, String password, final VerifyCallback callback)
	{
	}

	public void validateUser(String username, String password, final ValidateUserCallback callback)
	{
		AppLog.debug(this, "validateUSer");
		ApiRequest request = new ApiRequest(
				"POST",
				"Validate",
				"api/v4/User",
				new ResponseCallback()
				{
					@Override
					public void onResponse(ApiResponse response)
					{
						if(callback != null)
						{
							callback.onValidateUser(response);
						}
					}
				});

		try
		{
			JSONObject json = new JSONObject();
			json.put("username", username);
			json.put("password", password);
			request.setBody(json);
		}
		catch(JSONException e)
		{
			AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
		}

		client.sendRequest(request);
	}

	/**
	 * Confirms a registration by sending Email and RegCode in a PUT body. On success the callback
	 * gets back the email the caller passed.
	 */
	public void verifyUser(final String email, String regCode, final VerifyUserCallback callback)
	{
		AppLog.debug(this, String.format("VerifyUser: %s, %s", email, regCode));
		ApiRequest request = new ApiRequest(
				"PUT",
				"register",
				"api/v4/User",
				new ResponseCallback()
				{
					@Override
					public void onResponse(ApiResponse response)
					{
						if(callback != null)
						{
							if(response.isSuccessful())
							{
								callback.onUserVerified(email);
							}
							else
							{
								callback.onUserVerifyFailed(response.getErrorMessage());
							}
						}
					}
				});

		try
		{
			JSONObject json = new JSONObject();
			json.put("Email", email);
			json.put("RegCode", regCode);
			request.setBody(json);
		}
		catch(JSONException e)
		{
			AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
		}

		client.sendRequest(request);
	}

	/**
	 * The caller's JSON is sent as the body unchanged.
	 */
	public void createUser(JSONObject info, final StringResultCallback callback)
	{
		AppLog.debug(this, "createUser");
		ApiRequest request = new ApiRequest(
				"POST",
				"PostUser",
				"api/v4/User",
				new ResponseCallback()
				{
					@Override
					public void onResponse(ApiResponse response)
					{
						if(callback != null)
						{
							if(response.isSuccessful())
							{
								// Pushes the device language as the new user's culture with no
								// callback. This runs only when a callback was supplied, because
								// it sits inside that null check.
								AppServices.getApiClient().updateUserLanguage(MyqUtils.getDeviceLanguage(), null);
							}

							callback.onResult(response.isSuccessful(), response.getErrorMessage(), response.getErrorCode());
						}
					}
				});

		request.setBody(info);
		client.sendRequest(request);
	}

	/**
	 * Deletes the same smartdevices/UUID resource that registerDevice creates. The token argument
	 * is not sent.
	 */
	public void unregisterDevice(String token, final TagsListener callback)
	{
		String deviceId = AppServices.getSettingsHelper().getDeviceUuid();
		String apiMethod = "smartdevices/" + deviceId;
		ApiRequest request = new ApiRequest("DELETE", apiMethod, "api/v4/User", new ResponseCallback()
		{
			@Override
			public void onResponse(ApiResponse response)
			{
				if(callback != null)
				{
					callback.onTagsLoaded(response.isSuccessful(), response.getErrorCode(), null);
				}
			}
		});

		client.sendRequest(request);
	}

	/**
	 * Same flow as resendActivationEmail, but it also sets an application id on the request.
	 */
	public void requestUsernameCheck(String username, final ResponseCallback callback)
	{
		ApiRequest request = resendEmailConfirmation(callback);

		try
		{
			JSONObject json = new JSONObject();
			json.put("username", username);
			request.setBody(json);
			request.setApplicationId("APP_ID_PLACEHOLDER");
		}
		catch(JSONException e)
		{
			AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
		}
		client.sendRequest(request);
	}

	/**
	 * Get Region Content by Brand
	 */
	public void getRegionContentByBrand(String contentName, String brand, final RegionContentCallback callback)
	{

		// Differs from getRegionContent: the brand is sent as given, not capitalized, and no
		// Culture parameter is added.
		AppLog.debug(this, String.format("GetRegionContent: %s", contentName));
		ApiRequest req = new ApiRequest("GET", "Content/Get", "api/v4", new ResponseCallback()
		{
			@Override
			public void onResponse(ApiResponse response)
			{
				String payload = "";
				try
				{
					if(response.isSuccessful())
					{
						payload = response.getJson().getString("Payload");
					}
				}
				catch(Exception e)
				{
					AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
				}

				if(callback != null)
				{
					if(payload != null && payload.length() > 0)
					{
						callback.onContentWithPayload(response.getErrorCode(), response.getErrorMessage(), payload);
					}
					else
					{
						callback.onContent(response.getErrorMessage(), response.getErrorCode());
					}
				}
			}
		});

		req.addQueryParam("name", contentName);
		req.addQueryParam("Brand", brand);

		// Region is added only when the API client reports it has none, and its value is the
		// string form of MyqUtils.getRegionCode().
		if(!AppServices.getApiClient().hasRegion())
		{
			String regionCode = String.valueOf(MyqUtils.getRegionCode());
			req.addQueryParam("Region", regionCode);
		}

		ApiClientBase.getInstance().sendRequest(req);
	}

	/**
	 * Get Push Token Tags
	 */
	public void getPushTokenTags(String token, final TagsListener tagsListener)
	{
		String deviceId = AppServices.getSettingsHelper().getDeviceUuid();
		String apiMethod = "smartdevices/" + deviceId + "/tags";
		ApiRequest request = new ApiRequest("GET", apiMethod, "api/v4/User", new ResponseCallback()
		{
			@Override
			public void onResponse(ApiResponse response)
			{
				List<String> channels = new ArrayList<String>();
				if(response.isSuccessful())
				{
					try
					{
						// Each Channels element must be a JSON string for the cast to hold.
						JSONArray jsonChanels = response.getJson().getJSONArray("Channels");
						for(int i = 0; i < jsonChanels.length(); i++)
						{
							channels.add((String)jsonChanels.get(i));
						}
					}
					catch(JSONException e)
					{
						// If reading the array fails part way, the channels already added are
						// kept, and the listener still sees the response's success flag.
						e.printStackTrace();
					}
				}

				if(tagsListener != null)
				{
					tagsListener.onTagsLoaded(response.isSuccessful(), response.getErrorCode(), channels);
				}
			}
		});

		client.sendRequest(request);
	}

}
