// Stand-in for androidx.lifecycle's LifecycleRegistry (lifecycle-runtime): keeps the owner's
// current state; each handled event moves it and is passed to the observers.
package androidx.lifecycle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LifecycleRegistry extends Lifecycle {
    private final LifecycleOwner mOwner;
    private final List<LifecycleObserver> mObservers = new CopyOnWriteArrayList<>();
    private State mState = State.INITIALIZED;

    public LifecycleRegistry(LifecycleOwner owner) {
        mOwner = owner;
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        mObservers.add(observer);
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        mObservers.remove(observer);
    }

    @Override
    public State getCurrentState() {
        return mState;
    }

    /**
     * There is no main-thread check here, unlike the library, which throws when this method is
     * called off the main thread.
     */
    public void handleLifecycleEvent(Event event) {
        mState = event.getTargetState();
        for (LifecycleObserver observer : mObservers) {
            if (observer instanceof DefaultLifecycleObserver) {
                dispatch((DefaultLifecycleObserver) observer, event);
            }
            if (observer instanceof LifecycleEventObserver) {
                ((LifecycleEventObserver) observer).onStateChanged(mOwner, event);
            }
        }
    }

    private void dispatch(DefaultLifecycleObserver observer, Event event) {
        switch (event) {
            case ON_CREATE: observer.onCreate(mOwner); break;
            case ON_START: observer.onStart(mOwner); break;
            case ON_RESUME: observer.onResume(mOwner); break;
            case ON_PAUSE: observer.onPause(mOwner); break;
            case ON_STOP: observer.onStop(mOwner); break;
            case ON_DESTROY: observer.onDestroy(mOwner); break;
            default: break;
        }
    }
}
