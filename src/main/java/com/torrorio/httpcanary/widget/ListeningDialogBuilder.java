/*
 * Extends AlertDialog.Builder so that each positive, negative, cancel and dismiss listener passed
 * through the overridden setters is wrapped, and the base builder receives the wrapper instead.
 * Each wrapper forwards events while it still holds its delegate. show builds and shows the dialog
 * through the base class, then hands the dialog to every wrapper. Each wrapper adds a
 * window-attach listener to the decor view and drops its delegate when the window detaches.
 * Wrappers are hooked only in show, so a dialog obtained any other way keeps its delegates.
 */
package com.torrorio.httpcanary.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewTreeObserver;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * AlertDialog builder whose listeners are released once the dialog's window is detached.
 */
public final class ListeningDialogBuilder extends AlertDialog.Builder {
    /**
     * Every wrapper handed to the base builder, kept so show can hook each one to the built dialog's
     * window.
     */
    private List<WindowAttachCallback> pendingListeners;

    public ListeningDialogBuilder(Context context) {
        super(context);
        pendingListeners = new ArrayList<>(2);
    }

    @Override
    public final AlertDialog.Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        // Only the resource-id overload is overridden; text given as a CharSequence goes to the
        // base builder with the caller's listener unwrapped.
        ClickListenerWrapper listenerWrapper = new ClickListenerWrapper(listener);
        // A null listener is still wrapped and registered; the wrapper then ignores clicks.
        pendingListeners.add(listenerWrapper);
        return super.setPositiveButton(textId, listenerWrapper);
    }

    @Override
    public final AlertDialog.Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        CancelListenerWrapper listenerWrapper = new CancelListenerWrapper(onCancelListener);
        pendingListeners.add(listenerWrapper);
        return super.setOnCancelListener(listenerWrapper);
    }

    @Override
    public final AlertDialog.Builder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        DismissListenerWrapper listenerWrapper = new DismissListenerWrapper(onDismissListener);
        pendingListeners.add(listenerWrapper);
        return super.setOnDismissListener(listenerWrapper);
    }

    @Override
    public final AlertDialog.Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        ClickListenerWrapper listenerWrapper = new ClickListenerWrapper(listener);
        pendingListeners.add(listenerWrapper);
        return super.setNegativeButton(textId, listenerWrapper);
    }

    @Override
    public final AlertDialog show() {
        // super.show creates the dialog first, so its window exists before the wrappers attach
        // their observers.
        AlertDialog dialog = super.show();
        // Hooks run in the order the setters were called.
        for (WindowAttachCallback callback : pendingListeners) {
            callback.onDialogCreated(dialog);
        }
        return dialog;
    }

    /**
     * Lets show hook every wrapper kind without knowing its listener type.
     */
    private interface WindowAttachCallback {
        void onDialogCreated(Dialog dialog);
    }

    private static final class CancelListenerWrapper implements DialogInterface.OnCancelListener, WindowAttachCallback {
        private DialogInterface.OnCancelListener listener;

        private CancelListenerWrapper(DialogInterface.OnCancelListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onCancel(DialogInterface dialogInterface) {
            // Turns false once the post queued on detach has run; events after that are dropped.
            if (listener != null) {
                listener.onCancel(dialogInterface);
            }
        }

        @Override
        public final void onDialogCreated(Dialog dialog) {
            // A dialog without a window never releases this delegate.
            Window window = dialog.getWindow();
            if (window == null) {
                return;
            }
            // Only the detach callback has a body; the attach callback is left empty.
            window.getDecorView().getViewTreeObserver().addOnWindowAttachListener(new ViewTreeObserver.OnWindowAttachListener() {
                @Override
                public final void onWindowAttached() {

                }

                @Override
                public final void onWindowDetached() {
                    // Dialog.cancel queues its message before it dismisses the dialog, so the
                    // delegate is released after that message; any later cancel event becomes a
                    // no-op.
                    new Handler(Looper.myLooper()).post(() -> listener = null);
                }
            });
        }
    }

    /**
     * Same release rule as CancelListenerWrapper, applied to dismiss events. Dialog.dismiss
     * detaches the window before it queues the dismiss message, so the delegate is released a
     * turn later, once that message has been handled.
     */
    private static final class DismissListenerWrapper implements DialogInterface.OnDismissListener, WindowAttachCallback {
        private DialogInterface.OnDismissListener listener;

        private DismissListenerWrapper(DialogInterface.OnDismissListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onDismiss(DialogInterface dialogInterface) {
            if (listener != null) {
                listener.onDismiss(dialogInterface);
            }
        }

        @Override
        public final void onDialogCreated(Dialog dialog) {
            Window window = dialog.getWindow();
            if (window == null) {
                return;
            }
            window.getDecorView().getViewTreeObserver().addOnWindowAttachListener(new ViewTreeObserver.OnWindowAttachListener() {
                @Override
                public final void onWindowAttached() {

                }

                @Override
                public final void onWindowDetached() {
                    // myLooper is the looper of the thread running the detach callback, so both
                    // posts run on that thread.
                    Handler handler = new Handler(Looper.myLooper());
                    // The inner post is queued only when the outer one runs, which places the
                    // release behind messages queued in between.
                    handler.post(() -> handler.post(() -> listener = null));
                }
            });
        }
    }

    /**
     * Released on detach, for listeners passed through setPositiveButton and setNegativeButton; the int argument is forwarded
     * unchanged.
     */
    private static final class ClickListenerWrapper implements DialogInterface.OnClickListener, WindowAttachCallback {
        private DialogInterface.OnClickListener listener;

        private ClickListenerWrapper(DialogInterface.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int i) {
            if (listener != null) {
                // The int is the button or item index supplied by the dialog.
                listener.onClick(dialogInterface, i);
            }
        }

        @Override
        public final void onDialogCreated(Dialog dialog) {
            Window window = dialog.getWindow();
            if (window == null) {
                return;
            }
            window.getDecorView().getViewTreeObserver().addOnWindowAttachListener(new ViewTreeObserver.OnWindowAttachListener() {
                @Override
                public final void onWindowAttached() {

                }

                @Override
                public final void onWindowDetached() {
                    // Cleared at once, with no post, unlike the cancel and dismiss wrappers; a
                    // click delivered after detach reaches no listener.
                    listener = null;
                }
            });
        }
    }
}
