/*
 * Explains how to start pairing for one kind of device, picked by the int argument under
 * learningDeviceKey. The "gdo_explanation1" flag selects a second, gate-specific layout. For most
 * types the right button goes to showLearnDevice. For type 5 it first opens this screen again with
 * the flag set, and that second pass then binds showLearnDevice. Type 400 is the sensor path: the
 * right button either starts sensor learning at once or first writes the "erasedevices" attribute
 * on the selected device, starting learning only if that write succeeds. Progress shown by
 * removePairing is dismissed in the learn callbacks.
 */
package com.veldetro.myq.features.places.adddevice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.myq.device.DeviceAttributeClient;
import com.veldetro.myq.device.OperationResult;
import com.veldetro.account.LearnApiV4;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.MyqUtils;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.fragment.BaseHeaderFragment;
import com.veldetro.myq.features.places.AddDeviceActivity;
import com.veldetro.myq.logging.AppLog;

public class LearnExplanationFragment extends BaseHeaderFragment
{
    private AddDeviceActivity addDeviceActivity;

    private void removePairing()
    {
        addDeviceActivity.getHelper().showProgress(0, R.string.loading);

        DeviceAttributeClient deviceAttributeClient = new DeviceAttributeClient(true);
        // On success the progress stays visible while learning starts. On failure it is dismissed
        // and the server's error message is shown.
        deviceAttributeClient.setAttribute(AppServices.getSessionInfo().getSelectedDeviceId(), AppServices.getSessionInfo().getSelectedDeviceType(), "erasedevices", "4",
                new DeviceAttributeClient.SetAttributeCallback()
                {
                    @Override
                    public void onAttributeSet(Device device, String atributeName, OperationResult result)
                    {
                        if (result.isSuccess())
                        {
                            startSensorLearning();
                        }
                        else
                        {
                            AppLog.debug(this, "There was a problem removing the pairing for this VGDO.");
                            addDeviceActivity.getHelper().dismissProgress();
                            addDeviceActivity.getHelper().showErrorMessage(result.getErrorMessage());
                        }
                    }
                });
    }

    private void configureLearnStep(final int deviceType, Button learnButton)
    {
        // The generic intro text is set first, so a type that reaches the default branch keeps it
        // and gets no image.
        TextView addIntro = (TextView) content.findViewById(R.id.add_intro_text);
        addIntro.setText(R.string.WalkUpToYourDeviceAndLocateItsLearn);

        ImageView learnImage = (ImageView) content.findViewById(R.id.learn_image);

        int resourceId;

        switch (deviceType)
        {
            case 2:
                addIntro.setText(getString(R.string.WalkUpToYour_AndLocateItsLearn, getString(R.string.GarageDoor), getString(R.string.LearnButton)));
                resourceId = LearningDeviceFragment.getDefaultLearnImage();
                learnImage.setImageResource(resourceId);
                break;
            case 3:
                addIntro.setText(R.string.WalkUpToYourRemoteLightAndLocateItsLearn);
                resourceId = R.drawable.learnimage_lights;
                learnImage.setImageResource(resourceId);
                break;

            case 9:
                addIntro.setText(getString(R.string.WalkUpToYour_AndLocateItsLearn,
                                            getString(R.string.CommercialDoorOpener), getString(R.string.RadioButton)));
                resourceId = R.drawable.learnimage_cdo;
                learnImage.setImageResource(resourceId);
                break;

            case 5:
                addIntro.setText(R.string.WalkUpToYourGateOperatorAndLocateItsReset);
                resourceId = R.drawable.learnimage_gates;
                learnImage.setImageResource(resourceId);
                break;

            default:
                AppLog.log(AppLog.LogLevel.ERROR, this, "Unhandled device type!");
                break;
        }

        View motorOrWallUnit = content.findViewById(R.id.motor_or_wall_unit);
        // The motor-or-wall-unit hint stays only for type 2 outside the Australasian region. For
        // example, type 3 hides it, and so does type 2 inside that region.
        if (deviceType != 2 || MyqUtils.isAustralasianRegion())
        {
            motorOrWallUnit.setVisibility(View.GONE);
        }

        // Gates need a second explanation step before learning
        if (deviceType == 5)
        {
            // This is the only listener type 5 gets on its first pass, because onCreateView skips
            // its own listener in that case.
            InstrumentationCallbacks.setOnClickListenerCalled(learnButton, new View.OnClickListener()
            {
                @Override
                public void onClick(View aView)
                {
                    addDeviceActivity.showLearnExplanation(deviceType, true, false);
                }
            });
        }
    }

    private void configureSensorStep(Button learnButton)
    {
        ImageView learnImage = (ImageView) content.findViewById(R.id.learn_image);
        addDeviceActivity.setTitle(R.string.ProgramSensor);
        learnImage.setImageResource(R.drawable.door_sensor);
        TextView addIntro = (TextView) content.findViewById(R.id.add_intro_text);
        addIntro.setText(getString(R.string.VGDOLocateTestButton));
        content.findViewById(R.id.motor_or_wall_unit).setVisibility(View.GONE);

        InstrumentationCallbacks.setOnClickListenerCalled(learnButton, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // When shouldLearnSensor is false, removePairing runs first and calls
                // startSensorLearning only after the attribute write succeeds.
                if (AppServices.getSettingsHelper().shouldLearnSensor())
                {
                    // No progress is shown on this direct path, although the learn callbacks still
                    // call dismissProgress.
                    startSensorLearning();
                }
                else
                {
                    removePairing();
                }
            }
        });
    }

    private void startSensorLearning()
    {
        // Only onLearnReady moves on to the communicating screen. Every call to onLearnReadyResult
        // shows ErrorPreparingSensor whatever isLearnReady holds, and onLearnNotReady does the
        // same.
        AppServices.getApiClient().getLearnApi().startDetonatorLearn(new LearnApiV4.LearnReadyCallback()
        {
            @Override
            public void onLearnReady()
            {
                AppLog.debug(this, "Set Sensor Learning successful.");
                addDeviceActivity.getHelper().dismissProgress();
                addDeviceActivity.showSensorCommunicating();
            }

            @Override
            public void onLearnReadyResult(boolean isLearnReady)
            {
                AppLog.debug(this, "Set Sensor Learning failed.");
                addDeviceActivity.getHelper().dismissProgress();
                addDeviceActivity.getHelper().showErrorMessage(getString(R.string.ErrorPreparingSensor));
            }

            @Override
            public void onLearnNotReady()
            {
                AppLog.debug(this, "Set Sensor Learning not ready.");
                // The not-ready callback may arrive after detach, when getString could not run, so
                // then it does nothing.
                if (getActivity() != null)
                {
                    addDeviceActivity.getHelper().dismissProgress();
                    addDeviceActivity.getHelper().showErrorMessage(getString(R.string.ErrorPreparingSensor));
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // A missing type key reads as 0, which configureLearnStep sends to its default branch.
        final int deviceType = getArguments().getInt(learningDeviceKey);
        boolean secondLearnExplanation = getArguments().getBoolean("gdo_explanation1", false);
        addDeviceActivity = (AddDeviceActivity) getActivity();
        // The layout must be set before the configure methods run, because they look up their
        // views in content.
        setContentLayout(secondLearnExplanation ? R.layout.fragment_learn_explanation_gate : R.layout.fragment_learn_explanation);
        getActivity().setTitle(R.string.AddNewDeviceNavLabel);

        updateButtons(false, true);

        // The second gate pass skips both configure methods, so the gate layout keeps its own text
        // and image.
        if(!secondLearnExplanation)
        {
            // 400 is the door sensor learn step
            if(deviceType == 400)
            {
                configureSensorStep(rightButton);
                // Returning here keeps the sensor listener from being replaced by the
                // showLearnDevice listener below.
                return view;
            }
            else
            {
                configureLearnStep(deviceType, rightButton);
            }
        }

        // Type 5 on its first pass skips this, keeping the listener from configureLearnStep. Type
        // 5 on its second pass goes to showLearnDevice(5), and type 3 goes straight to
        // showLearnDevice(3).
        if (deviceType != 5 || secondLearnExplanation)
        {
            InstrumentationCallbacks.setOnClickListenerCalled(rightButton, new View.OnClickListener()
            {
                @Override
                public void onClick(View aView)
                {
                    addDeviceActivity.showLearnDevice(deviceType);
                }
            });
        }

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
