/*
 * Hides and shows an activity's status bar by setting or clearing FLAG_FULLSCREEN on its window,
 * tracks whether it is visible and reports each change to an optional listener. The controller
 * delegates to a WindowFlagHider. hide and show first remove any queued HideRunnable from the
 * main-thread handler, so a pending hide cannot undo an explicit call.
 */
package app.push.fullscreen;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

public final class AutoHideController {
    private final AbstractHider hider;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideRunnable = new HideRunnable();

    public AutoHideController(Activity activity, int mode, int options) {
        this(activity, mode, options, null);
    }

    private void cancelHide() {
        handler.removeCallbacks(hideRunnable);
    }

    public void hide() {
        cancelHide();
        hider.hide();
    }

    public void show() {
        cancelHide();
        hider.show();
    }

    /**
     * Unlike hide and show, toggle leaves a queued hide in place.
     */
    public void toggle() {
        if (hider.isVisible()) {
            hider.hide();
        } else {
            hider.show();
        }
    }

    public AutoHideController(Activity activity, int mode, int options, VisibilityListener visibilityListener) {
        this.hider = new WindowFlagHider(activity, mode, options, visibilityListener);
    }

    abstract static class AbstractHider {
        final Activity activity;
        final int mode;
        final int options;
        final VisibilityListener listener;
        /**
         * Starts true, so the first toggle hides.
         */
        boolean visible = true;

        AbstractHider(Activity activity, int mode, int options, VisibilityListener listener) {
            this.activity = activity;
            this.mode = mode;
            this.options = options;
            this.listener = listener;
        }

        boolean isVisible() {
            return visible;
        }

        void setVisible(boolean visible) {
            this.visible = visible;

            if (this.listener != null) {
                this.listener.onVisibilityChanged(visible);
            }
        }

        abstract void hide();
        abstract void show();
    }

    static class WindowFlagHider extends AbstractHider {

        WindowFlagHider(Activity activity, int mode, int options, VisibilityListener listener) {
            super(activity, mode, options, listener);

            // lowest option bit lets the window extend over the screen bounds
            if ((options & 1) != 0) {
                // These flags are added once here and are never cleared by hide or show.
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }
        }

        @Override
        void hide() {
            // When mode is 0 or below, hide and show do nothing: the flags, visible and the
            // listener are left untouched, so toggle keeps calling hide.
            if (mode > 0) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                setVisible(false);
            }
        }

        @Override
        void show() {
            if (mode > 0) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                setVisible(true);
            }
        }
    }

    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    private class HideRunnable implements Runnable {
        @Override
        public void run() {
            // Goes through the controller's hide, so the call also removes any other queued copy
            // of this runnable.
            AutoHideController.this.hide();
        }
    }
}
