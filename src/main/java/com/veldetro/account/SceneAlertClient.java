/*
 * Sends notification-rule and scene requests to the "api/v5" service and hands the results back
 * through caller callbacks. Each public method builds a path and wraps an ApiRequest around an
 * anonymous response handler. Some methods also attach a JSON body, and then the request goes to
 * httpClient. Rule paths go through buildPath, which reads the account id and current member's
 * username from the account manager on every call; scene paths use only an account id. Callbacks
 * are invoked only when non-null, and after a parse error they still receive whatever was built,
 * after the error is logged.
 */
package com.veldetro.account;

import android.util.Log;

import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.api.ApiClientFactory;
import com.veldetro.api.ApiRequest;
import com.veldetro.myq.alerts.AccountMember;
import com.veldetro.myq.alerts.Automation;
import com.veldetro.myq.alerts.AlertRule;
import com.veldetro.myq.alerts.UserAccount;
import com.veldetro.myq.logging.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SceneAlertClient extends RuleSceneClient {

	public SceneAlertClient() {
		super();
		// httpClient is inherited from RuleSceneClient; every request in this class is sent
		// through the client returned by ApiClientFactory.getInstance().
		httpClient = ApiClientFactory.getInstance();
	}

	// Fills the account id and the current user's name in ahead of the given arguments.
	private static String buildPath(String format, String ... args) {
		// The user account is looked up fresh on each call, so paths always reflect the account
		// and member current at the time of the request.
		UserAccount userAccount = AppServices.getAccountManager().getUserAccount();
		AccountMember accountMember = userAccount.findCurrentMember();
		ArrayList<Object> pathArgs = new ArrayList<>();
		pathArgs.add(userAccount.getAccountId());
		pathArgs.add(accountMember.getUsername());
		pathArgs.addAll(Arrays.asList(args));

		// The format's first two %s take the account id and username, and any extra args fill the
		// later ones; for example account "A1", user "bob" and args ("42") give
		// "Accounts/A1/Users/bob/Notifications/42".
		return String.format(format, pathArgs.toArray());
	}

	@Override
	public void getRules(final RuleListCallback callback) {
		String path = buildPath("Accounts/%s/Users/%s/Notifications");

		ApiRequest request = new ApiRequest("GET", path, "api/v5", new ApiRequest.ResponseCallback() {
			@Override
			public void onResponse(ApiRequest.ApiResponse response) {
				ArrayList<AlertRule> rules = new ArrayList<>();

				if (response.isSuccessful()) {
					try {
						JSONObject json = response.getJson();

						// The items array is read only when count is positive, so a zero count
						// yields an empty list without touching items.
						if (json.getInt("count") > 0) {
							JSONArray array = json.getJSONArray("items");
							for (int i = 0; i < array.length(); i++) {
								AlertRule alertRule = new AlertRule();
								alertRule.fromNotificationJson(array.getJSONObject(i));
								rules.add(alertRule);
							}
						}
					} catch (Exception ex) {
						// A failure part-way through leaves the rules parsed before it in the
						// list, and the callback below still receives them.
						AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(ex));
					}
				}
				if (callback != null) {
					// The callback gets the raw response as well, so callers check it for success;
					// on failure the list is empty rather than null.
					callback.onRules(response, rules);
				}
			}
		});
		httpClient.sendRequest(request);
	}

	@Override
	public void createScene(Automation scene, final SceneListCallback callback) {
		String accountId = AppServices.getAccountManager().getAccountId();
		String path = String.format("Accounts/%s/scenes", accountId);

		ApiRequest request = new ApiRequest("POST", path, "api/v5", new ApiRequest.ResponseCallback() {
			@Override
			public void onResponse(ApiRequest.ApiResponse response) {
				if (callback != null) {
					// Creation reports only success and error; no scene list is passed back.
					callback.onScenes(response.isSuccessful(), response.getError(), null);
				}
			}
		});
		try{
			JSONObject obj = new JSONObject();
			scene.toLegacyJson(obj);
			// toLegacyJson fills obj in place, and a new JSONObject parsed from its text becomes
			// the body.
			request.setBody(new JSONObject(obj.toString()));
		}catch (Exception ex){
			AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(ex));
			if (callback != null) {
				// If the body cannot be built, the caller is told of failure with no error object
				// and the request is never sent.
				callback.onScenes(false, null, null);
			}
			return;
		}
		httpClient.sendRequest(request);
	}

	@Override
	public void getScenes(final String accountId, final SceneListCallback callback) {
		String path = String.format("Accounts/%s/scenes", accountId);

		ApiRequest request = new ApiRequest("GET", path, "api/v5", new ApiRequest.ResponseCallback() {
			@Override
			public void onResponse(ApiRequest.ApiResponse response) {
				List<Automation> scenes = new ArrayList<>();

				try {
					if (response.isSuccessful()) {
						JSONObject json = response.getJson();
						JSONArray array = new JSONArray(json.getJSONArray("items").toString());
						for (int i = 0; i < array.length(); i++) {
							Automation scene = new Automation();
							// Each scene is tagged with the accountId argument, captured as final
							// so the response handler can use it.
							scene.setAccountId(accountId);
							scene.readLegacyJson(array.getJSONObject(i));
							scenes.add(scene);
						}
					}
				} catch (Exception ex) {
					AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(ex));
				}
				if (callback != null) {
					// The success flag comes from the response, not from parsing, so a successful
					// response with a bad item still reports true with the scenes parsed before
					// it.
					callback.onScenes(response.isSuccessful(), response.getError(), scenes);
				}
			}
		});
		httpClient.sendRequest(request);
	}

	@Override
	public void updateScene(Automation scene, final SceneListCallback callback) {
		String accountId = AppServices.getAccountManager().getAccountId();
		// The scene id goes into the path, and the full scene is also sent as the body below.
		String path = String.format("Accounts/%s/scenes/%s", accountId, scene.getId());

		ApiRequest request = new ApiRequest("PUT", path, "api/v5", new ApiRequest.ResponseCallback() {
			@Override
			public void onResponse(ApiRequest.ApiResponse response) {
				if (callback != null) {
					callback.onScenes(response.isSuccessful(), response.getError(), null);
				}
			}
		});
		try{
			JSONObject obj = new JSONObject();
			scene.toLegacyJson(obj);
			request.setBody(new JSONObject(obj.toString()));
		}catch (Exception ex){
			AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(ex));
			if (callback != null) {
				callback.onScenes(false, null, null);
			}
			return;
		}
		httpClient.sendRequest(request);
	}

	@Override
	public void createRule(AlertRule rule, final RuleCallback callback) {
		String path = buildPath("Accounts/%s/Users/%s/Notifications");
		ApiRequest request = new ApiRequest("POST", path, "api/v5", new ApiRequest.ResponseCallback() {
			@Override
			public void onResponse(ApiRequest.ApiResponse response) {
				// This local rule hides the method parameter; the callback receives the rule
				// parsed from the server's reply, or null on failure.
				AlertRule rule = null;
				try {
					if (response.isSuccessful()) {
						JSONObject obj = response.getJson();
						rule = new AlertRule();
						rule.fromNotificationJson(obj);
					}
				}catch (Exception ex){
					AppLog.log(AppLog.LogLevel.ERROR, this, "Error creating alert: " + ex.getLocalizedMessage());
				}
				if (callback != null){
					callback.onRule(response, rule);
				}
			}
		});

		try {
			// If toNotificationJson throws, the error is logged and the request below is still
			// sent, without a body being set here.
			request.setBody(rule.toNotificationJson());
		} catch (Exception ex) {
			AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(ex));
		}

		httpClient.sendRequest(request);
	}

	@Override
	public void deleteScene(Automation scene, final SceneListCallback callback) {
		String accountId = AppServices.getAccountManager().getAccountId();
		String path = String.format("Accounts/%s/scenes/%s", accountId, scene.getId());

		ApiRequest request = new ApiRequest("DELETE", path, "api/v5", new ApiRequest.ResponseCallback() {
			@Override
			public void onResponse(ApiRequest.ApiResponse response) {
				if (callback != null) {
					callback.onScenes(response.isSuccessful(), response.getError(), null);
				}
			}
		});
		httpClient.sendRequest(request);
	}

	@Override
	public void updateRule(AlertRule rule, final RuleCallback callback) {
		// The rule's alert id fills the third %s after the account id and username.
		String path = buildPath("Accounts/%s/Users/%s/Notifications/%s", rule.getAlertId());
		ApiRequest request = new ApiRequest("PUT", path, "api/v5", new ApiRequest.ResponseCallback() {
			@Override
			public void onResponse(ApiRequest.ApiResponse response) {
				if (callback != null){
					// No rule is returned; the caller reads the outcome from the response.
					callback.onRule(response, null);
				}
			}
		});

		try {
			request.setBody(rule.toNotificationJson());
		} catch (Exception ex) {
			AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(ex));
		}

		httpClient.sendRequest(request);
	}

	@Override
	public void deleteRule(AlertRule rule, final RuleCallback callback) {
		// Deletion sends no body; the alert id in the path alone names the rule.
		String path = buildPath("Accounts/%s/Users/%s/Notifications/%s", rule.getAlertId());
		ApiRequest request = new ApiRequest("DELETE", path, "api/v5", new ApiRequest.ResponseCallback() {
			@Override
			public void onResponse(ApiRequest.ApiResponse response) {
				if (callback != null) {
					callback.onRule(response, null);
				}
			}
		});

		httpClient.sendRequest(request);
	}

	@Override
	public void testRule(AlertRule rule, final RuleCallback callback) {
		// The rule's JSON is posted to its Test sub-path; as with update, a body error is only
		// logged before sending.
		String path = buildPath("Accounts/%s/Users/%s/Notifications/%s/Test", rule.getAlertId());
		ApiRequest request = new ApiRequest("POST", path, "api/v5", new ApiRequest.ResponseCallback() {
			@Override
			public void onResponse(ApiRequest.ApiResponse response) {
				if (callback != null){
					callback.onRule(response, null);
				}
			}
		});

		try {
			request.setBody(rule.toNotificationJson());
		} catch (Exception ex) {
			AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(ex));
		}

		httpClient.sendRequest(request);
	}
}
