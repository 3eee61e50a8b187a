package services;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The one registry of the program's services, keyed by class, with the current activity, the
 * application and the event bus.
 */
public class ServiceLocator {
    private static final ServiceLocator instance = new ServiceLocator();

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private final EventBus eventBus = EventBus.getDefault();
    private volatile Activity activity;
    private volatile Application application;

    public static ServiceLocator getInstance() {
        return instance;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        if (activity != null)
            application = activity.getApplication();
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    /** The current activity, or the application while no activity is set. */
    public Context getContext() {
        Activity current = activity;
        return current != null ? current : application;
    }

    public <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }

    /** A null service clears the entry. */
    public <T> void register(Class<T> type, T service) {
        if (service == null)
            services.remove(type);
        else
            services.put(type, service);
    }

    /** Registers every service of the module. */
    public void register(ServiceModule module) {
        services.putAll(module.services);
    }

    /** Forgets the activity and the services registered for it; the application stays. */
    public void release() {
        services.clear();
        activity = null;
    }
}
