// Stand-in for androidx.appcompat's AppCompatActivity (served only as an AAR that reads its own R). See README.
package androidx.appcompat.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Lifecycling;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

/** A platform Activity with a lifecycle (for lifecycleScope and observers), a toolbar action bar and platform fragments. */
public class AppCompatActivity extends Activity implements LifecycleOwner {
    private final Registry registry = new Registry();

    @Override
    public Lifecycle getLifecycle() {
        return registry;
    }

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public FragmentManager getSupportFragmentManager() {
        // Returns the platform android.app.FragmentManager, unlike AppCompat, which returns an
        // androidx FragmentManager.
        return getFragmentManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registry.handle(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        registry.handle(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registry.handle(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        registry.handle(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        registry.handle(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        registry.handle(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    private class Registry extends Lifecycle {
        private final Map<LifecycleObserver, LifecycleEventObserver> observers = new IdentityHashMap<>();
        private State state = State.INITIALIZED;

        @Override
        public void addObserver(LifecycleObserver observer) {
            LifecycleEventObserver target = Lifecycling.lifecycleEventObserver(observer);
            // Re-adding a registered observer replaces it and replays the catch-up events, unlike
            // androidx LifecycleRegistry, which ignores a repeated add.
            observers.put(observer, target);
            // Brings the newcomer up to the current state, as the real registry does.
            for (Event event : new Event[]{Event.ON_CREATE, Event.ON_START, Event.ON_RESUME}) {
                if (state.isAtLeast(event.getTargetState())) target.onStateChanged(AppCompatActivity.this, event);
            }
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            observers.remove(observer);
        }

        @Override
        public State getCurrentState() {
            return state;
        }

        void handle(Event event) {
            state = event.getTargetState();
            for (LifecycleEventObserver observer : new ArrayList<>(observers.values())) {
                observer.onStateChanged(AppCompatActivity.this, event);
            }
        }
    }
}
