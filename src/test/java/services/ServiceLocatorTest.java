package services;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceLocatorTest {
    @Test
    public void registeredServiceIsFoundAndNullClearsIt() {
        ServiceLocator locator = ServiceLocator.getInstance();
        Application app = RuntimeEnvironment.getApplication();
        locator.register(Application.class, app);
        assertSame(app, locator.getService(Application.class));
        locator.register(Application.class, null);
        assertNull(locator.getService(Application.class));
    }
}
