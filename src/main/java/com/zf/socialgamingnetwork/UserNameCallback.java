/*
 * Turns the Graph reply for one user lookup into a native callback by reading the "name" field of
 * the response JSON and passing it, with the loader's userId, to invokeUserDataLoaded.
 */
package com.zf.socialgamingnetwork;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

class UserNameCallback implements GraphRequest.Callback {

    final UserDataLoader loader;

    UserNameCallback(UserDataLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onCompleted(GraphResponse graphResponse) {
        // Any exception is reported as a load error instead, for example a missing "name" key, a
        // value that is not a String, or no JSON object in the response.
        try {
            loader.facebook.invokeUserDataLoaded(
                    loader.userId,
                    (String) graphResponse.getJSONObject().get("name"));
        } catch(final Exception e) {
            loader.facebook.invokeUserDataLoadError();
        }
    }
}
