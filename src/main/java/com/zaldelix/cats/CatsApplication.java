/*
 * Runs once at process start: it registers the Application with the ServiceLocator first, then
 * starts the ANR supervisor, the rewards and the sharing SDK, in that order.
 */
package com.zaldelix.cats;

import android.app.Application;

import com.zaldelix.cats.anrsupervisor.ANRSupervisor;
import com.zf.rewards.Rewards;

import services.ServiceLocator;

/**
 * Starts the parts that take the Application.
 */
public class CatsApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ServiceLocator.getInstance().setApplication(this);
        ANRSupervisor.getInstance().superviseForegroundOnly(this);
        Rewards.onApplicationCreate(this);
        GarladorSdk.onApplicationCreate(this);
    }
}
