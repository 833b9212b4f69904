/*
 * Walks the user through a chain of questions from the learn service to identify their opener,
 * then passes the collected answer ids to the door programming step. Each answer goes to
 * getBrandingQuestions with the chosen id and a comma-joined list of all answer ids. onQuestion
 * then either adds the next question or, when the collect id is empty, ends the chain and enables
 * the learn button. Re-answering an earlier question first trims later questions and answers using
 * selectedIndex. Side paths load help content, switch the device to monitor mode through a device
 * attribute, and in onStart refresh devices once to fill the session ids.
 */
package com.veldetro.myq.features.places.adddevice;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.BuildEnvironment;
import com.veldetro.android.liftmaster.myq.DeviceManager;
import com.veldetro.api.ApiFacade;
import com.veldetro.myq.device.DeviceAttributeClient;
import com.veldetro.myq.device.OperationResult;
import com.veldetro.api.ApiRequest.ApiResponse;
import com.veldetro.account.UserApi;
import com.veldetro.account.LearnApiV4;
import com.veldetro.myq.adapter.SensorQuestionAdapter;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.fragment.BaseHeaderFragment;
import com.veldetro.myq.features.places.AddDeviceActivity;
import com.veldetro.myq.logging.AppLog;
import com.veldetro.myq.format.DialogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QuestionsFragment extends BaseHeaderFragment implements UserApi.RegionContentCallback, LearnApiV4.QuestionCallback, SensorQuestionAdapter.OnQuestionClickListener, FilterableListFragment.OnItemChosenListener {

    private LearnApiV4 questionService;
    /**
     * Holds each question's options, keyed by collect id; onQuestionClick looks entries up by the
     * clicked button's text.
     */
    private HashMap<String, HashMap<String, String>> questionMap;

    private LinearLayout questionsContainer;
    private SensorQuestionAdapter adapter;
    private Button learnButton;
    /**
     * Answer ids in the order chosen; joinIds turns this into the history sent with every question
     * request.
     */
    private ArrayList<String> responseList;
    /**
     * Question indexes in the order onQuestion received them; onItemChosen trims this list by
     * selectedIndex.
     */
    private ArrayList<Integer> responseValues;
    //save position of button pressed this allows us to clear out the previous responses
    private int selectedIndex = -1;
    private AddDeviceActivity activity;
    private Button helpButton;
    private String deviceSerial;

    private int grayColor;

    private LinearLayout monitorContainer;

    /**
     * Makes the device refresh in onStart run only once per fragment instance.
     */
    private boolean loaded = false;

    /**
     * Rebuilds the container from the adapter on every call, creating fresh row views and putting
     * a divider between rows but none after the last. For example, three rows give row, divider,
     * row, divider, row.
     */
    private void populateQuestions() {
        questionsContainer.removeAllViews();

        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, null);
            questionsContainer.addView(row);

            if (i < adapter.getCount() - 1) {
                View divider = adapter.createDivider();
                questionsContainer.addView(divider);
            }
        }
    }

    private void setMonitorVisible(boolean visible) {
        monitorContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Comma-joins ids with no trailing separator; for example, ids a and b give "a,b", and a
     * single id gives just that id.
     */
    public String joinIds(ArrayList<String> responseValues) {
        StringBuilder ids = new StringBuilder();

        for (int i = 0; i < responseValues.size(); i++) {
            String id = responseValues.get(i);
            ids.append(id);

            if (i < responseValues.size() - 1) {
                ids.append(",");
            }
        }
        return ids.toString();
    }

    @Override
    public void onItemChosen(int position, String chosenValue, String collectId) {

        // Drops everything after the re-answered question. For example, with responseValues
        // [q0,q1,q2], responseList [a0,a1] and selectedIndex 1: at i=2 only q2 is removed; at i=1
        // a1 is removed but q1 is kept. Adding the new id then gives [a0,new].
        adapter.removeFrom(selectedIndex);

        for (int i = responseValues.size() - 1; i >= selectedIndex; i--) {
            if (i < responseList.size()) {
                responseList.remove(i);
            }

            if (i > selectedIndex) {
                responseValues.remove(i);
            }
        }

        // The learn button stays disabled until onQuestion reports the end of the chain.
        learnButton.setTextColor(grayColor);
        learnButton.setEnabled(false);

        // For logging
        AppLog.debug(this, "mResponseList size: " + this.responseList.size());
        AppLog.debug(this, "ButtonPressed: " + selectedIndex);
        AppLog.debug(this, "selectionStr: " + chosenValue);
        AppLog.debug(this, "selectionId: " + collectId);

        this.responseList.add(collectId);

        // The loop keeps the entry at selectedIndex, so the chosen text is set on the question
        // that was re-answered.
        adapter.setAnswer(this.responseValues.get(this.selectedIndex), chosenValue);
        adapter.notifyDataSetChanged();
        adapter.setShowLoading(true);

        populateQuestions();

        // Asks for the next question using the new answer id plus the full joined answer history.
        questionService.getBrandingQuestions(this, collectId, joinIds(responseList));
    }

    @Override
    public void onQuestionClick(TextView button, int index) {
        String currentQuestion = button.getText().toString();

        // With no options stored for the clicked text, an error is shown and selectedIndex is left
        // unchanged.
        if (questionMap.get(currentQuestion) == null) {
            activity.getHelper().showError(getString(R.string.QuestionProblemError));
        } else {
            activity.showFilterableList(questionMap.get(currentQuestion), this);

            // Remembered here so that onItemChosen knows where to trim when the options list
            // returns a choice.
            selectedIndex = index;
            AppServices.getApiClient().reset();
        }
    }

    @Override
    public void onError(String response) {
        // An empty response means there is no server text, so the user gets a retry-or-cancel
        // dialog; any other response is shown as the message itself.
        if (TextUtils.isEmpty(response)) {
            DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    String answerID = "";
                    // Retry re-sends the most recent answer id, or the same empty id the first
                    // request used if nothing was answered yet.
                    if (responseList.size() > 0) {
                        answerID = responseList.get(responseList.size() - 1);
                    }

                    questionService.getBrandingQuestions(QuestionsFragment.this, answerID, joinIds(responseList));
                }
            };

            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    activity.onBackPressed();
                }
            };

            // The dialog is skipped once the fragment is no longer attached to an activity.
            if (getActivity() != null) {
                activity.getHelper().showDialog(
                        R.string.QuestionError,
                        R.string.ProblemGettingQuestionError,
                        R.string.Cancel,
                        R.string.TryAgain,
                        cancelListener,
                        retryListener
                );
            }
        }
        else {
            activity.getHelper().showMessageDialog(getString(R.string.QuestionError), response, R.string.OK, null);
        }
    }

    @Override
    public void onQuestion(String collectId, int questionIndex, HashMap<String, String> options, ArrayList<String> restrictids) {
        // An empty collect id ends the chain: loading stops and the learn button becomes usable.
        if (collectId.equals("")) {
            //stop showing loading
            adapter.setShowLoading(false);
            populateQuestions();
            //allow them to press the enter device button
            learnButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            learnButton.setEnabled(true);
        } else {
            adapter.addQuestion(questionIndex, collectId);
            adapter.notifyDataSetChanged();

            questionMap.put(collectId, options);
            // Gets one entry per question received, in arrival order.
            responseValues.add(questionIndex);

            populateQuestions();

            learnButton.setTextColor(grayColor);
            learnButton.setEnabled(false);
        }

        //if no restrict ids and we have pressed a button show monitor button
        if (restrictids == null && selectedIndex >= 0)
            setMonitorVisible(true);
        else
            setMonitorVisible(false);
    }

    @Override
    public void onContent(String url, String errorMessage) {
        //button can  be pressed again
        helpButton.setEnabled(true);

        //if there is an error we will report it to the user
        String cleanErrorMessage = TextUtils.isEmpty(url) ? getString(R.string.NoNetworkError) : url;

        DialogHelper.getInstance().showError(getActivity(), cleanErrorMessage);
    }

    @Override
    public void onContentWithPayload(String title, String message, String url) {
        helpButton.setEnabled(true);
        // A non-empty url is opened in an external viewer; an empty one only re-enables the help
        // button.
        if (!url.equals("")) {
            Uri uri = Uri.parse(url);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setContentLayout(R.layout.fragment_questions);
        updateButtons(true, false);
        activity = (AddDeviceActivity) getActivity();

        questionService = AppServices.getApiClient().getServiceApi();
        deviceSerial = AppServices.getSessionInfo().getConnectServerDeviceId();
        // Outside connect-server mode the numeric myQ device id, as a string, is what
        // showProgramDoor receives.
        if (!AppServices.getSettingsHelper().isConnectServerMode()) {
            deviceSerial = String.valueOf(AppServices.getSessionInfo().getMyQDeviceId());
        }

        questionMap = new HashMap<>();


        InstrumentationCallbacks.setOnClickListenerCalled(leftButton, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The left button refreshes the device list and then leaves the add flow.
                AppServices.getDeviceManager().refreshDevices();
                activity.finishActivity();
            }
        });

        questionsContainer = (LinearLayout) content.findViewById(R.id.layout_questions_container);

        adapter = new SensorQuestionAdapter(getActivity(), this);
        adapter.setShowLoading(true);
        populateQuestions();

        learnButton = (Button) content.findViewById(R.id.button_questions_learn);

        InstrumentationCallbacks.setOnClickListenerCalled(learnButton, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the answer ids in chosen order, comma-joined, to the programming step.
                String joinedResponseList = joinIds(responseList);

                activity.showProgramDoor(deviceSerial, joinedResponseList);
            }
        });

        grayColor = ContextCompat.getColor(getContext(), R.color.gray);

        //disable learn button
        learnButton.setTextColor(grayColor);
        learnButton.setEnabled(false);

        responseList = new ArrayList<>();
        responseValues = new ArrayList<>();

        activity.setTitle(R.string.SelectOpenerNavLabel);

        //get ready for help button
        helpButton = (Button) content.findViewById(R.id.button_questions_help);
        //enable the help button
        helpButton.setEnabled(true);
        InstrumentationCallbacks.setOnClickListenerCalled(helpButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled until onContent or onContentWithPayload re-enables it, which blocks
                // repeat requests.
                helpButton.setEnabled(false);
                String brand;
                ApiFacade client;

                // the help content is requested for the brand of this build
                if (BuildEnvironment.defaultEnvironment.isPrimaryBrand()) {
                    brand = "acme";
                    client = AppServices.getApiClient();

                    client.loadContent(
                            activity.getString(R.string.VgdoLearnButtonHelpUrl),
                            brand,
                            QuestionsFragment.this
                    );

                } else {
                    brand = "globex";
                    client = AppServices.getApiClient();

                    client.loadContent(
                            activity.getString(R.string.VgdoLearnButtonHelpUrl),
                            brand,
                            QuestionsFragment.this
                    );
                }
            }
        });

        adapter.setShowLoading(true);
        // The first request, with an empty answer id and empty history, starts the question chain.
        questionService.getBrandingQuestions(this, "", joinIds(responseList));

        final DeviceAttributeClient.SetAttributeCallback createAccountCallback = new DeviceAttributeClient.SetAttributeCallback() {
            @Override
            public void onAttributeSet(Device device, String attributeName, OperationResult result) {
                activity.getHelper().hideLoading();

                // Moves to name registration without a device object, whatever the result; a
                // failure message is then shown on top of that screen.
                activity.showDeviceNameRegister((Device) null);

                if (!result.isSuccess()) {
                    activity.getHelper().showError(result.getErrorMessage());
                }
            }
        };

        monitorContainer = (LinearLayout) content.findViewById(R.id.layout_questions_monitor);

        Button monitorButton = (Button) content.findViewById(R.id.button_questions_monitor);

        InstrumentationCallbacks.setOnClickListenerCalled(monitorButton, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.getHelper().showLoading(null, getString(R.string.loading));

                int monmode = 1;

                DeviceAttributeClient client = new DeviceAttributeClient(true);
                // The monitor mode value is sent as its decimal string under the myqmonitormode
                // attribute.
                client.setAttribute(AppServices.getSessionInfo().getConnectServerDeviceId(), AppServices.getSessionInfo().getMyQDeviceId(), "myqmonitormode", Integer.toString(monmode), createAccountCallback);

                AppLog.debug(this, "setting monitor only to : " + monmode);
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!loaded) {
            activity.getHelper().showLoading(null, getString(R.string.loading));
            AppServices.getDeviceManager().refreshDevicesWithCallback(new DeviceManager.DeviceListCallback() {
                @Override
                public void onResult(ApiResponse error, List<Device> devices) {
                    // When devices come back, the first one supplies the session's connect-server
                    // and myQ device ids; an error or empty list leaves the session unchanged.
                    if (devices != null && !devices.isEmpty()) {
                        Device foundDevice = devices.get(0);

                        AppServices.getSessionInfo().setConnectServerDeviceId(foundDevice.getConnectServerDeviceId());
                        AppServices.getSessionInfo().setMyQDeviceId(foundDevice.getMyQDeviceId());
                    }

                    activity.getHelper().hideLoading();
                }
            });

            // Set right away, not in the callback, so a second onStart while the refresh is
            // pending starts no new refresh.
            loaded = true;
        }
    }
}
