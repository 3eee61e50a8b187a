/*
 * Connects the Facebook SDK's login and Graph requests to native callbacks. The request* methods
 * move work onto the UI thread with runOnUiThread, and that work sends async Graph requests.
 * Results go back to the GLSurfaceView's render thread through queueEvent before a native method
 * is called. Login outcomes arrive through the LoginManager callback registered in the
 * constructor, so the host must forward activity results to onActivityResult. Every request reads
 * the SDK's current AccessToken, which is the only login state shared between calls.
 */
package com.zf.socialgamingnetwork;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zf.ActivityResultListener;
import com.zf3.core.ZLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZFacebook implements ActivityResultListener {

    private static final String TAG = "ZFacebook";

    /**
     * Registers the single login callback. All three outcomes are queued onto the GL thread, and
     * only success carries the token string.
     */
    public ZFacebook(final Activity activity, final GLSurfaceView view) {
        ZLog.debug(TAG, "onCreate");
        this.activity = activity;
        this.view = view;
        FacebookSdk.setLegacyTokenUpgradeSupported(true);
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                view.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        onLoggedIn(loginResult.getAccessToken().getToken());
                    }
                });
            }

            @Override
            public void onCancel() {
                // Cancel and error both map to onFailedToLogin, so native code cannot tell them
                // apart.
                view.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        onFailedToLogin();
                    }
                });
            }

            @Override
            public void onError(FacebookException e) {
                view.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        onFailedToLogin();
                    }
                });
            }
        });
    }

    /**
     * Used both to show the login UI and to reach the UI thread through runOnUiThread.
     */
    protected final Activity activity;

    protected GLSurfaceView view;

    /**
     * Must receive activity results through onActivityResult, or the login callback registered
     * above never runs.
     */
    private CallbackManager callbackManager;

    /**
     * Sends a "me" request. Without a current token it returns with no native callback at all.
     */
    private void fetchUserInfo() {
        ZLog.debug(TAG, "fetchUserInfo");
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) return;
        final GraphRequest.GraphJSONObjectCallback callback = new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(final JSONObject object, GraphResponse response) {
                try {
                    FacebookRequestError error = response.getError();

                    // A Graph error is sent to userDataLoadError, not to userInfoLoaded.
                    if (error != null) {
                        ZLog.error(TAG, error.toString());
                        invokeUserDataLoadError();
                        return;
                    }

                    final JSONObject user = object;
                    ZLog.debug(TAG,
                            "Yes! I'm " + user.optString("first_name") +
                                    ", id == " + user.optString("id"));
                    // optString gives a default instead of throwing when "id" or "name" is
                    // missing, so userInfoLoaded is still called.
                    view.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            userInfoLoaded(user.optString("id"), user.optString("name"));
                        }
                    });
                } catch (Exception e) {
                    ZLog.exception(TAG, "Failed to load user data", e);
                }
            }
        };

        // The "fields" parameter limits the reply to id and name.
        final Bundle bundle = new Bundle();
        bundle.putString("fields", "id,name");

        final GraphRequest request = new GraphRequest(
                accessToken,
                "me",
                bundle,
                null,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse graphResponse) {
                        callback.onCompleted(graphResponse.getJSONObject(), graphResponse);
                    }
                });
        final GraphRequestBatch batch = new GraphRequestBatch(request);
        batch.executeAsync();
    }

    /**
     * Shared error path for UserDataLoader, UserNameCallback and fetchUserInfo. It can be called
     * from any thread because the native call runs on the GL thread.
     */
    final void invokeUserDataLoadError() {
        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                userDataLoadError();
            }
        });
    }

    final void invokeUserDataLoaded(final String userId, final String userName) {
        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                userDataLoaded(userId, userName);
            }
        });
    }

    /**
     * Implemented in native code. The iterator walks the list that fetchUserFriendsInfo builds in
     * its callback.
     */
    public native void friendsListLoaded(Iterator<ZFacebookFriend> friendsIterator);

    public native void userDataLoadError();

    public native void userDataLoaded(String userId, String userName);

    public native void onFailedToLogin();

    public native void onLoggedIn(String facebookToken);

    public native void onLoggedOut();

    public native void userInfoLoaded(final String id, final String name);

    private boolean isTokenCached() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    /**
     * With no current token it returns silently. Otherwise it maps each friend entry to a
     * ZFacebookFriend and sends the list to native code.
     */
    public void fetchUserFriendsInfo() {
        ZLog.debug(TAG, "fetchUserFriendsInfo");
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) return;

        final GraphRequest.GraphJSONArrayCallback callback = new GraphRequest.GraphJSONArrayCallback() {
            @Override
            public void onCompleted(final JSONArray array, final GraphResponse response) {
                FacebookRequestError error = response.getError();
                // A Graph error is only logged, and friendsListLoaded is not called.
                if (error != null) {
                    ZLog.error(TAG, error.toString());
                    return;
                }

                ZLog.debug(TAG, "Friends list loaded!");
                // The list is built in full before queueing, and the GL thread gets an iterator
                // over it.
                final List<ZFacebookFriend> friends = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);
                    friends.add(new ZFacebookFriend(
                            object.optString("id"),
                            object.optString("name")));
                }

                view.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        friendsListLoaded(friends.iterator());
                    }
                });
            }
        };

        final GraphRequest request = GraphRequest.newMyFriendsRequest(accessToken, callback);
        final GraphRequestBatch batch = new GraphRequestBatch(request);
        batch.executeAsync();
    }

    /**
     * If no token is cached and allowLoginUi is false, this fails at once without showing any login UI. A
     * cached token is reported as logged in without asking the SDK.
     */
    public void login(ArrayList<String> params, boolean allowLoginUi) {
        if (!isTokenCached() && !allowLoginUi) {
            view.queueEvent(new Runnable() {
                @Override
                public void run() {
                    onFailedToLogin();
                }
            });
            return;
        }
        // This branch also runs when allowLoginUi is false. With a cached token, login(params,
        // false) reports onLoggedIn and params is never read.
        if (isTokenCached()) {
            view.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // The token is read again when the event runs on the GL thread, not when login
                    // was called.
                    onLoggedIn(AccessToken.getCurrentAccessToken().getToken());
                }
            });
            return;
        }

        ZLog.debug(TAG, "login");

        // The permission list is copied in order, and an empty list asks for no permissions.
        String[] permissions = new String[params.size()];
        for(int i = 0; i < params.size(); ++i) {
            permissions[i] = params.get(i);
        }

        // The outcome comes later through the callback registered in the constructor, once
        // onActivityResult has forwarded the result.
        LoginManager.getInstance().logInWithReadPermissions(
                activity,
                Arrays.asList(permissions));
    }

    public void logout() {
        ZLog.debug(TAG, "logout");
        LoginManager.getInstance().logOut();
        // Called directly on the calling thread, unlike the other native callbacks, which are
        // queued onto the GL thread.
        this.onLoggedOut();
    }

    @Override
    public boolean onActivityResult(int requestCode, int responseCode, Intent intent) {
        ZLog.debug(TAG, "onActivityResult");
        callbackManager.onActivityResult(requestCode, responseCode, intent);
        // Returns false whatever callbackManager did with the result.
        return false;
    }

    /**
     * The loader runs on the UI thread and only starts the async request. Its result comes back
     * through invokeUserDataLoaded or invokeUserDataLoadError.
     */
    public void requestUserData(final String userId) {
        ZLog.debug(TAG, "requestUserData");
        activity.runOnUiThread(new UserDataLoader(this, userId));
    }

    public void requestUserFriendsInfo() {
        // The Graph request is started from the UI thread. Its result reaches friendsListLoaded on
        // the GL thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fetchUserFriendsInfo();
            }
        });
    }

    public void requestUserInfo() {
        // Same pattern as requestUserFriendsInfo, but fetchUserInfo reports through userInfoLoaded
        // or userDataLoadError.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fetchUserInfo();
            }
        });
    }
}
