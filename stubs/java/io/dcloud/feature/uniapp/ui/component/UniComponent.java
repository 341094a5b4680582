package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

/**
 * Stand-in for the uni-app runtime's base of a native component: the runtime creates the
 * component, mounts it with createView and ends it with destroy.
 */
public abstract class UniComponent<T extends View> {

    private final UniSDKInstance instance;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, int ref, AbsComponentData basicComponentData) {
        this(instance, parent, basicComponentData);
    }

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        this.instance = instance;
    }

    protected abstract T initComponentHostView(Context context);

    /** The host's mount: builds the component's view in the instance's context. */
    public T createView() {
        return initComponentHostView(getContext());
    }

    public Context getContext() {
        return instance.getContext();
    }

    public void destroy() {
    }
}
