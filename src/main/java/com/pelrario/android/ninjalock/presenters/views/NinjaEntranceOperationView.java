/*
 * A RelativeLayout hosts an OpenEntranceButton; when the button reports an open, the request runs
 * off the UI thread on a dedicated HandlerThread. The target is read from the public entranceInfo
 * when the task runs: the keybox path if entranceInfo.selected is true, otherwise the entrance
 * identified by deviceId. On failure, an error dialog is shown through the hosting
 * NavigationActivity. The worker thread is quit on detach and replaced on the next attach, with
 * operationThreadQuit tracking which state it is in.
 */
package com.pelrario.android.ninjalock.presenters.views;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.KeyboxManager;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.presenters.activities.NavigationActivity;
import com.pelrario.android.ninjalock.util.NinjaLockApi;
import com.pelrario.customcontrols.Button.OpenEntranceButton;

public class NinjaEntranceOperationView extends RelativeLayout {
    /**
     * Must be set before the button fires; the posted task reads it only when it runs, so a change
     * in between alters which device is opened.
     */
    public Device entranceInfo;
    Handler operationHandler;
    HandlerThread operationThread;
    /**
     * True from onDetachedFromWindow until the next onAttachedToWindow, meaning operationThread
     * has been quit and must be replaced before use.
     */
    private boolean operationThreadQuit;

    private OpenEntranceButton openButton;

    public NinjaEntranceOperationView(Context context) {
        super(context);
        init(context);
    }

    public NinjaEntranceOperationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NinjaEntranceOperationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(final Context context) {
        inflate(context, R.layout.view_ninjaentrance_operate, this);

        openButton = (OpenEntranceButton) findViewById(R.id.open_entrance_button);

        // Started in init so the handler exists before the first attach. All posted opens run one
        // at a time, in order, on this single thread.
        operationThread = new HandlerThread("NinjaEntranceOperationView thread");;
        operationThread.start();
        operationHandler = new Handler(operationThread.getLooper());

        openButton.setListner(new OpenEntranceButton.EntranceListener() {
            @Override
            public void onEntranceOpened() {
                // Each button event queues its own task, so repeated presses run sequential open
                // requests instead of blocking the UI thread.
                operationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Check if the resource opened successfully.
                        boolean success =
                            entranceInfo.selected ?
                            NinjaLockApi.openKeybox(entranceInfo.serialNumber, KeyboxManager.getInstance().keyboxId) :
                            NinjaLockApi.openEntrance(entranceInfo.deviceId, false);
                        // Display error message for failed operation.
                        if (!success) {
                            // Requires the view's context to be a NavigationActivity; any other
                            // context makes this cast throw on the worker thread.
                            NavigationActivity activity = (NavigationActivity) getContext();
                            if (activity != null) {
                                String title = activity.getString(R.string.id_lang_common_error);
                                String msg = activity.getString(R.string.id_lang_ninjaentrance_open_failed);
                                // The resource string is a format string whose placeholder
                                // receives the entrance's display name.
                                msg = String.format(msg, entranceInfo.displayName);
                                activity.showMessageDialog(title, msg);
                            }
                        }
                    }
                });
            }
        });

        openButton.setWillNotDraw(false);    // this allows for overriding view functionality,
                                             // but is not without its own performance overhead
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new thread is created only after a real detach; the first attach keeps the thread
        // created in init.
        if (operationThreadQuit) {
            operationThreadQuit = false;
            operationThread = new HandlerThread("NinjaEntranceOperationView thread");
            operationThread.start();
            operationHandler = new Handler(operationThread.getLooper());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pending open requests are dropped before the looper stops; a new thread is started
        // if the view is attached again.
        operationHandler.removeCallbacksAndMessages(null);
        operationThread.quit();
        operationThreadQuit = true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        openButton.setClickable(enabled);
        openButton.setEnabled(enabled);
        // Walks only the button's children; this layout's other children get nothing beyond
        // super.setEnabled.
        for ( int idx=0; idx<openButton.getChildCount(); idx++ ) {
            View view = openButton.getChildAt(idx);
            view.setEnabled(enabled);
            setEnabledRecursive(view, enabled);
        }
    }

    /**
     * Depth-first: the view is updated first, then each child of a ViewGroup is recursed into;
     * non-group views end the recursion.
     */
    private void setEnabledRecursive(View view, boolean enabled) {
        view.setEnabled(enabled);
        ViewGroup vg = (view instanceof ViewGroup) ? (ViewGroup) view : null;
        if (vg != null) {
            for ( int idx=0; idx<vg.getChildCount(); idx++ ) {
                setEnabledRecursive(vg.getChildAt(idx), enabled);
            }
        }
    }
}
