package services;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bundle of services that ServiceLocator.register(ServiceModule) registers together once the
 * game view exists, before GameActivityOnCreateCalled is posted.
 */
public class ServiceModule {
    final Map<Class<?>, Object> services = new LinkedHashMap<>();

    protected <T> void provide(Class<T> type, T service) {
        services.put(type, service);
    }
}
