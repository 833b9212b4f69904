/*
 * ViewModel that creates an empty MutableLiveData of strings when constructed and holds it
 * privately.
 */
package com.veldetro.myq.features.help;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.MutableLiveData;

public class ContentViewModel extends ViewModel {

    private MutableLiveData<String> messages;

    public ContentViewModel() {
        messages = new MutableLiveData<>();
    }
}
