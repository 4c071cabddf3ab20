/*
 * Adapts a Dialog to AppCompat by forwarding every DialogDelegate call to an AppCompatDelegate
 * created for that dialog, with this object as its callback. AppCompat's action-mode events come
 * back through the AppCompatCallback methods and are passed on to the DialogHost without the
 * ActionMode argument. The theme in themeResId is applied only when postOnCreate runs, so it must
 * be set before that call. preOnCreate should come first, so AppCompat's view factory is in place
 * before any content is inflated.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatCallback;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ActionMode;

public class WindowDialogDelegate implements DialogDelegate, AppCompatCallback {
    public final AppCompatDelegate delegate;
    public final DialogHost host;
    /**
     * Theme applied in postOnCreate; it stays 0 unless the owner sets it.
     */
    public int themeResId;

    public WindowDialogDelegate(Context context, Window window, Dialog dialog, DialogHost host) {
        this.host = host;
        this.delegate = AppCompatDelegate.create(dialog, this);
    }

    @Override
    public void preOnCreate() {
        // Installs AppCompat's inflater factory so views inflated later for the dialog become
        // AppCompat widgets.
        delegate.installViewFactory();
    }

    @Override
    public void postOnCreate() {
        delegate.setTheme(themeResId);
        // The theme is set before onCreate so the delegate builds its decor with it; there is no
        // saved state, so null is passed.
        delegate.onCreate(null);
    }

    @Override
    public void setContent(int layoutResID) {
        delegate.setContentView(layoutResID);
    }

    @Override
    public void setContent(View view) {
        delegate.setContentView(view);
    }

    @Override
    public void setContent(View view, ViewGroup.LayoutParams params) {
        delegate.setContentView(view, params);
    }

    @Override
    public void addContent(View view, ViewGroup.LayoutParams params) {
        delegate.addContentView(view, params);
    }

    @Override
    public <T extends View> T findView(int id) {
        return delegate.findViewById(id);
    }

    @Override
    public void setTitleText(CharSequence title) {
        delegate.setTitle(title);
    }

    @Override
    public void invalidateMenu() {
        delegate.invalidateOptionsMenu();
    }

    @Override
    public void stop() {
        delegate.onStop();
    }

    @Override
    public void destroy() {
        delegate.onDestroy();
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        host.onSupportActionModeStarted();
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        host.onSupportActionModeFinished();
    }

    @Override
    public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
        host.onSupportActionModeRequested();
        // Returning null tells AppCompat to create and run the action mode itself; the host is
        // only told that one was requested.
        return null;
    }
}
