/*
 * Operations a dialog hands to a helper object: two creation hooks, setting or adding content,
 * finding views, title and menu updates, and stop and destroy.
 */
package dialog;

import android.view.View;
import android.view.ViewGroup;

public interface DialogDelegate {
    void preOnCreate();

    void postOnCreate();

    void setContent(int layoutResID);

    void setContent(View view);

    void setContent(View view, ViewGroup.LayoutParams params);

    void addContent(View view, ViewGroup.LayoutParams params);

    <T extends View> T findView(int id);

    void setTitleText(CharSequence title);

    void invalidateMenu();

    void stop();

    void destroy();
}
