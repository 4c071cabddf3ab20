/*
 * Click listener that confirms a WebView JavaScript result whichever dialog button was pressed.
 */
package web;

import android.content.DialogInterface;
import android.webkit.JsResult;

public class JsResultHandler implements DialogInterface.OnClickListener {
    public final JsResult result;

    public JsResultHandler(JsResult result) {
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The button index in which is ignored, so any button ends the script's wait with a
        // confirm.
        result.confirm();
    }
}
