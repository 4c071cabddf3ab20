/*
 * Robolectric test that builds a ThemedDialog on a launched MainActivity with theme 0 and checks
 * the theme it picks, its title, its content and that it can be shown and dismissed. The expected
 * theme is the one the activity's own theme gives for the dialogTheme attribute.
 */
package dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.TypedValue;
import android.widget.TextView;

import com.ralrivia.h5app.Launch;
import com.ralrivia.h5app.MainActivity;
import com.yxgj.mcjsyctjq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemedDialogTest {
    @Test
    public void showsTitleAndContentWithTheContextsDialogTheme() throws Exception {
        MainActivity activity = Launch.start(null);
        TypedValue dialogTheme = new TypedValue();
        // resolveAttribute with resolveRefs true follows references down to the final style
        // resource id.
        activity.getTheme().resolveAttribute(R.attr.dialogTheme, dialogTheme, true);
        // A nonzero id keeps the equality check below from passing trivially when both values are
        // 0.
        assertNotEquals(0, dialogTheme.resourceId);

        // Passing 0 as the theme makes the dialog take the context's dialogTheme; the test expects
        // that id in the delegate's themeResId.
        ThemedDialog dialog = new ThemedDialog(activity, 0);
        assertEquals(dialogTheme.resourceId, dialog.delegate.themeResId);
        dialog.setTitle("Settings");
        // The activity layout serves only as content that holds a known view id for the lookup
        // below.
        dialog.setContentView(R.layout.activity_main);
        dialog.show();
        assertTrue(dialog.isShowing());
        // The title is expected in AppCompat's title view, which shows that the dialog's decor
        // comes from AppCompat.
        assertEquals("Settings", ((TextView) dialog.findViewById(androidx.appcompat.R.id.title)).getText().toString());
        assertNotNull(dialog.findViewById(R.id.activity_main_back));

        // Dismissing must leave the dialog not showing.
        dialog.dismiss();
        assertFalse(dialog.isShowing());
    }
}
