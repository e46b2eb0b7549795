/*
 * Inflates the re_active layout, keeps the view in rootView and returns it unchanged; no data is
 * loaded or bound here.
 */
package grand.kreidie;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class AwaitingApprovalFragment extends Fragment {

    ArrayList<FaqItem> projects = null;
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.re_active, container, false);

        return rootView;
    }

}
