/*
 * Base fragment whose instances receive EventBus messages: each one registers on the default bus
 * in onAttach and unregisters in onDetach, so its @Subscribe methods run only while it is
 * attached.
 */
package app.filebrowser;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.greenrobot.eventbus.EventBus;

public class EventBusFragment extends Fragment {
    public boolean registered;

    public final FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    @Override
    public void onAttach(Context ac) {
        super.onAttach(ac);
	    EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

}
