// Stand-in for App Center's result callback (com.microsoft.appcenter:appcenter).
package com.microsoft.appcenter.utils.async;

public interface AppCenterConsumer<T> {
    void accept(T value);
}
