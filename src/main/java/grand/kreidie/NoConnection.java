/*
 * Shows an offline screen whose reload action resolves checkedHost by DNS on a background thread.
 * Once resolution succeeds, it closes this screen and opens SplashScreen. Both the button listener
 * and reLoad(View) cancel any ConnectionChecker held in checkTask before starting a fresh one, so
 * only the latest check is tracked. Each check's result flows from checkConnection in the
 * background to onConnectionChecked on the main thread.
 */
package grand.kreidie;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.net.InetAddress;

public class NoConnection extends Activity {

    public static String checkedHost = "google.com";   // host the reload resolves; tests point it at this machine

    ConnectionChecker checkTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.no_connection);

        try {
            // setStatusBarColor and setNavigationBarColor exist only from API 21. Any exception,
            // such as an unparseable AppHelper.primaryColor, is swallowed and the bars keep their
            // default colors.
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(AppHelper.darkenColor(Color.parseColor(AppHelper.primaryColor), 3));
                window.setNavigationBarColor(AppHelper.darkenColor(Color.parseColor(AppHelper.primaryColor), 3));
            }
        } catch (Exception e) {
        }

        final Button reload = (Button) findViewById(R.id.reload);

        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // On the first click checkTask is still null, so cancel throws; the exception
                    // is swallowed and a new check starts anyway.
                    checkTask.cancel(true);
                }catch (Exception e){}
                checkTask = new ConnectionChecker();
                checkTask.execute(true);
            }
        });

    }

    /**
     * Same restart logic as the reload button's listener, for use as a click handler that receives
     * the clicked View.
     */
    public void reLoad(View view) {
        try {
            checkTask.cancel(true);
        }catch (Exception e){}
        checkTask = new ConnectionChecker();
        checkTask.execute(true);
    }


    private class ConnectionChecker extends AsyncTask<Boolean, Void, Boolean> {


        @Override
        protected Boolean doInBackground(Boolean... files) {
            return checkConnection(files);
        }

        @Override
        protected void onPostExecute(Boolean k) {
            onConnectionChecked(k);
        }

        // Returns false when the host could be resolved, true when the lookup failed
        protected Boolean checkConnection(Boolean... files) {
            Boolean lookupFailed = false;
            try {
                // Any failure to resolve the host, such as an UnknownHostException while offline,
                // lands in the catch and reports the lookup as failed.
                lookupFailed = InetAddress.getByName(checkedHost).equals("");
            } catch (Exception e) {
                lookupFailed = true;
            }
            return lookupFailed;
        }


        protected void onConnectionChecked(Boolean k) {
            // k is false only when resolution succeeded. After a failed lookup nothing happens,
            // the screen stays, and the user can press reload again.
            if (!k) {
                finish();                                           // Finishes the NoConnection activity and starts SplashScreen instead
                Intent myIntent = new Intent(NoConnection.this, SplashScreen.class);
                startActivity(myIntent);
            }

            super.onPostExecute(k);
        }

    }

}
