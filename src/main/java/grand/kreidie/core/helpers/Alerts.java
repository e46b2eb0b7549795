/*
 * Static shortcuts for a short toast, for starting an activity class from a context, and for
 * opening the dialer with a number filled in.
 */
package grand.kreidie.core.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class Alerts {

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void openActivity(Context context, Class<?> activity) {
        context.startActivity(new Intent(context, activity));
    }

    public static void callNumber(Context context, String number) {
        // ACTION_DIAL only opens the dialer with the tel: number; the user still places the call.
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }
}
