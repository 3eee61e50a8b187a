/*
 * Looks up one user's name by id through the Graph API. run() reads the current access token and
 * reports a load error if there is none. Otherwise it sends an async Graph path request for
 * userId, and UserNameCallback handles the reply.
 */
package com.zf.socialgamingnetwork;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;

class UserDataLoader implements Runnable {

    /**
     * UserNameCallback reads this to send results and errors back to native code.
     */
    final ZFacebook facebook;

    final String userId;

    UserDataLoader(ZFacebook facebook, String userId) {
        this.facebook = facebook;
        this.userId = userId;
    }

    @Override
    public void run() {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            facebook.invokeUserDataLoadError();
            return;
        }
        final GraphRequest request = GraphRequest.newGraphPathRequest(
                accessToken, userId, new UserNameCallback(this));
        request.executeAsync();
    }
}
