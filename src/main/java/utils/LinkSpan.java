package utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A link inside an addon description ("links" entries: type, target, value). Like the reference
 * link on the detail screen, an empty or "default" type opens the value in WebviewActivity; any
 * other type hands the value to the system as a URL.
 */
public class LinkSpan extends ClickableSpan {

    private String type;
    private String value;
    private Context context;

    public LinkSpan(String type, String value, Context context) {
        this.type = type;
        this.value = value;
        this.context = context;
    }

    @Override
    public void onClick(View widget) {
        if (type.length() == 0 || type.equalsIgnoreCase("default")) {
            Intent intent = new Intent(context, WebviewActivity.class);
            intent.putExtra("WEBVIEW_TITLE", "");
            intent.putExtra("WEBVIEW_URL", value);
            context.startActivity(intent);
        } else {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
        }
    }
}
