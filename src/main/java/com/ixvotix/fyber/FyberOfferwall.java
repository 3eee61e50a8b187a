/*
 * Adapts the Fyber offerwall to the ad-source base class. cache asks the SDK for an offerwall on
 * the UI thread. The request callback either stores the returned Intent and reports onLoaded, or
 * clears it and reports onLoadFailed. show launches that Intent for result on the UI thread and
 * consumes it, and the event-bus subscription turns the matching activity result into onWasClosed.
 * The instance registers on the event bus in its constructor and stays registered until cleanup.
 */
package com.ixvotix.fyber;

import services.ServiceLocator;

import android.content.Intent;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.ixvotix.core.adsource.AndroidAbstractInterstitialAdSource;
import com.zf3.core.ZLog;
import com.zf3.core.events.ActivityResultReceived;
import com.zf3.threads.IThreadManager;

import org.greenrobot.eventbus.Subscribe;

public class FyberOfferwall extends AndroidAbstractInterstitialAdSource {

    private static final String TAG = "Fyber";
    /**
     * Picks the offerwall's result out of all results posted on the event bus; show and
     * onActivityResult must use the same value.
     */
    private static final int OFFER_WALL_REQUEST_CODE = 3001;

    private String m_appId;
    private String m_userId;
    /**
     * Null means nothing is loaded. The request callback sets it and show clears it, so each
     * loaded Intent is launched at most once.
     */
    private Intent m_offerwallIntent;

    public FyberOfferwall(final String appId, final String userId, final String securityToken){
        m_appId = appId;
        m_userId = userId;

        ServiceLocator.getInstance().getEventBus().register(this);
        // The SDK start is posted to the UI thread rather than run here, so it happens after the
        // constructor returns.
        ServiceLocator.getInstance().getService(IThreadManager.class).runOnUIThread(
                new Runnable(){
                    @Override
                    public void run(){
                        Fyber.with(appId, ServiceLocator.getInstance().getActivity())
                                .withUserId(userId)
                                .withSecurityToken(securityToken)
                                .start();
                    }
                }
        );
    }

    @Override
    public void cache(){
        if(null != m_offerwallIntent){
            // Already loaded
            return;
        }


        // No flag marks a request in flight, so calling cache again before the callback answers
        // sends another request.
        request();
    }

    @Override
    public boolean isReady(){
        return (null != m_offerwallIntent);
    }

    @Override
    public void show(){
        ServiceLocator.getInstance().getService(IThreadManager.class).runOnUIThread(
            new Runnable(){
                @Override
                public void run(){
                    if(null != m_offerwallIntent){
                        ZLog.debug(TAG, String.format("Show offerwall for %s|%s", m_appId, m_userId));
                        // Reported before the activity starts, with a null source, as in every
                        // event here that takes one.
                        onWillBeShown(null);
                        ServiceLocator.getInstance().getActivity().startActivityForResult(m_offerwallIntent, OFFER_WALL_REQUEST_CODE);
                        // Cleared after launching, so isReady turns false and another cache is
                        // needed before the next show.
                        m_offerwallIntent = null;
                    } else {
                        ZLog.error(TAG, String.format("Couldn't show offerwall for %s|%s : no intent", m_appId, m_userId));
                    }
                }
            }
        );

    }

    @Override
    public void cleanup(){
        ServiceLocator.getInstance().getEventBus().unregister(this);
    }

    // Callbacks
    @Subscribe
    public void onActivityResult(ActivityResultReceived arr){
        // Results with other request codes are ignored. The offerwall result is reported as closed
        // with resume set to true, whatever its result code.
        switch (arr.requestCode){
            case OFFER_WALL_REQUEST_CODE:
                ZLog.debug(TAG, String.format("Returned from offerwall %s|%s", m_appId, m_userId));
                onWasClosed(true, null);
                break;
        }
    }

    private void request(){
        ZLog.debug(TAG, String.format( "Requesting offerwall for %s|%s", m_appId, m_userId));

        ServiceLocator.getInstance().getService(IThreadManager.class).runOnUIThread(
                new Runnable(){
                    @Override
                    public void run(){
                        // Use the SDK callback to perform any task you need to adjust the user experience
                        RequestCallback requestCallback = new RequestCallback() {
                            @Override
                            public void onAdAvailable(Intent intent) {
                                // show later passes the Intent kept here to
                                // startActivityForResult.
                                m_offerwallIntent = intent;
                                ZLog.debug(TAG, "Offers are available");
                                onLoaded(null);
                            }

                            @Override
                            public void onAdNotAvailable(AdFormat adFormat) {
                                m_offerwallIntent = null;
                                ZLog.debug(TAG, "No ad available");
                                onLoadFailed("No ad available");
                            }

                            @Override
                            public void onRequestError(RequestError requestError) {
                                m_offerwallIntent = null;
                                ZLog.error(TAG, "Something went wrong with the request: " + requestError.getDescription());
                                onLoadFailed(requestError.getDescription());
                            }
                        };

                        // The request uses the service locator's context, while show launches
                        // through the activity.
                        OfferWallRequester.create(requestCallback)
                                .closeOnRedirect(true)
                                .request(ServiceLocator.getInstance().getContext());
                    }
                }
        );
    }
}
