package com.veldetro.myq.base;

/**
 * A state posted to a screen through LiveData: whether it is enabled, and a title to show.
 */
public class ViewState {

    private boolean enabled;
    private String title;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
