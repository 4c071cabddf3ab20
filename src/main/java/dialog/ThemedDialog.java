/*
 * Provides a Dialog that hands content, view lookup, title, menu and lifecycle calls to a
 * WindowDialogDelegate. The delegate is created on first use and shares the dialog's window. A
 * theme id of 0 is replaced with the context theme's dialogTheme attribute. Key events first go
 * through KeyEventDispatcher, and KeyCallback passes unhandled events back to the plain Dialog
 * dispatch.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;
import androidx.core.view.KeyEventDispatcher;

import com.yxgj.mcjsyctjq.R;

@SuppressWarnings("deprecation")
public class ThemedDialog extends Dialog implements DialogHost {
    public final KeyCallback keyCallback = new KeyCallback();
    public WindowDialogDelegate delegate;

    public ThemedDialog(@NonNull Context context, @StyleRes int themeId) {
        super(context, resolveThemeResId(context, themeId));

        // Apply the resolved theme to the delegate
        DialogDelegate delegate = getDelegate();
        ((WindowDialogDelegate) delegate).themeResId = resolveThemeResId(context, themeId);
        // The theme id is stored on the delegate before postOnCreate runs, so setup can use it.
        delegate.postOnCreate();
    }

    /**
     * Creates the delegate once with this dialog as both callback arguments; later calls reuse it.
     */
    public final DialogDelegate getDelegate() {
        if (delegate == null) {
            delegate = new WindowDialogDelegate(getContext(), getWindow(), this, this);
        }
        return delegate;
    }

    /**
     * Example: themeId 0 resolves R.attr.dialogTheme through the context theme and returns its
     * resourceId; a non-zero id such as a style resource is returned unchanged.
     */
    public static int resolveThemeResId(@NonNull Context context, @StyleRes int themeId) {
        if (themeId == 0) {
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.dialogTheme, outValue, true);
            themeId = outValue.resourceId;
        }
        return themeId;
    }
    @Override
    public final void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContent(view, params);
    }
    @Override
    public final void onSupportActionModeFinished() {
        // no-op
    }
    @Override
    public final void onSupportActionModeStarted() {
        // no-op
    }

    @Override
    public final void onSupportActionModeRequested() {
        // no-op
    }
    @Override
    public final void setContentView(int layoutResID) {
        getDelegate().setContent(layoutResID);
    }

    @Override
    public final void setContentView(View view) {
        getDelegate().setContent(view);
    }

    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContent(view, params);
    }

    @Override
    public final <T extends View> T findViewById(int id) {
        return getDelegate().findView(id);
    }

    @Override
    public final void setTitle(int titleId) {
        super.setTitle(titleId);
        // Passes the resolved string so the delegate receives text rather than a resource id.
        getDelegate().setTitleText(getContext().getString(titleId));
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        getDelegate().setTitleText(title);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Lets KeyEventDispatcher give the decor view's listeners the first chance at the event.
        // Otherwise it goes to keyCallback, which calls dispatchKeyEventSuper rather than this
        // override, so dispatch cannot loop back here.
        View decor = getWindow().getDecorView();
        return KeyEventDispatcher.dispatchKeyEvent(keyCallback, decor, this, event);
    }

    @Override
    public final void invalidateOptionsMenu() {
        getDelegate().invalidateMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The delegate prepares before Dialog.onCreate runs and finishes setup after it.
        getDelegate().preOnCreate();
        super.onCreate(savedInstanceState);
        getDelegate().postOnCreate();
    }

    @Override
    public final void onStop() {
        super.onStop();
        getDelegate().stop();
    }

    @Override
    public final void dismiss() {
        super.dismiss();
        // The delegate is destroyed after the window is dismissed.
        getDelegate().destroy();
    }

    public final boolean dispatchKeyEventSuper(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }
    private final class KeyCallback implements KeyEventDispatcher.Component {
        @Override
        public boolean superDispatchKeyEvent(KeyEvent event) {
            return ThemedDialog.this.dispatchKeyEventSuper(event);
        }
    }
}
