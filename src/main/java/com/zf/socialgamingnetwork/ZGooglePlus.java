/*
 * Bridges Google+ people data from the Play Services client to native code. Once the helper's
 * client connects, the signed-in person is reported, then the visible people are loaded
 * asynchronously, while load(id) fetches a single person on demand. Each result is copied into
 * PlusPlayer or PlusLocalPlayer value objects and handed to a native method through the view's
 * queueEvent, so native code receives it on the GL rendering thread. All requests use the client
 * owned by the helper, and the connection callback must be registered before the client connects
 * for the first reports to happen.
 */
package com.zf.socialgamingnetwork;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.zf3.core.ZLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ZGooglePlus {
	private final GLSurfaceView view;
	private final ZGooglePlayServicesHelper helper;
	/**
	 * Holds the Play Services availability code from construction; only compared against SUCCESS.
	 */
	private int available;
	private static final String TAG = "ZGooglePlus";

	public ZGooglePlus(Context context, GLSurfaceView view, ZGooglePlayServicesHelper helper) {
		this.view = view;
		this.helper = helper;
		available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

		if (!isAvailable()) {
			ZLog.d(TAG, "Google play services are unavailable");
		}

		// Registered even when services are unavailable, so connection reporting depends only on
		// the client actually connecting.
		helper.getApiClient().registerConnectionCallbacks(connectionCallback);
	}

	private boolean isAvailable() {
		return (available == ConnectionResult.SUCCESS);
	}

	public boolean isConnected() {
		return helper.getApiClient().isConnected();
	}

	private GoogleApiClient.ConnectionCallbacks connectionCallback = new GoogleApiClient.ConnectionCallbacks() {
		@Override
		public void onConnected(Bundle connectionHint) {
			// A null current person skips the local-player report, but the friends load below
			// still runs.
			Person localPerson = Plus.PeopleApi.getCurrentPerson(helper.getApiClient());
			if (localPerson != null)
				invokeOnPlayerReceived(view, new PlusLocalPlayer(localPerson));
			// Loads visible people with no page token; the result arrives later on
			// LoadFriendsCallback, separate from the local-player event queued above.
			Plus.PeopleApi.loadVisible(helper.getApiClient(), null).setResultCallback(new LoadFriendsCallback(view));
		}

		@Override
		public void onConnectionSuspended(int cause) {
		}
	};

	/**
	 * Asynchronous, with no connection check here; the outcome reaches native code as either
	 * onPlayerReceived or onLoadError for this id.
	 */
	public void load(String id) {
		Plus.PeopleApi.load(helper.getApiClient(), id).setResultCallback(new LoadPeopleCallback(view, id));
	}

	/**
	 * Keeps the requested id so an error can be reported against it.
	 */
	private static class LoadPeopleCallback implements ResultCallback<People.LoadPeopleResult> {
		private final GLSurfaceView view;
		private final String id;

		public LoadPeopleCallback(GLSurfaceView view, String id) {
			this.id = id;
			this.view = view;
		}

		@Override
		public void onResult(People.LoadPeopleResult peopleData) {
			String errorMsg = "";
			// Stays false unless exactly one person came back; every other path ends in
			// onLoadError.
			boolean OK = false;
			switch (peopleData.getStatus().getStatusCode()) {
			case CommonStatusCodes.SUCCESS:
				PersonBuffer subDataBuffer = peopleData.getPersonBuffer();
				try {
					if (subDataBuffer.getCount() == 1) {
						invokeOnPlayerReceived(view, new PlusPlayer(subDataBuffer.get(0)));
						OK = true;
						// The finally block still closes the buffer before this break leaves the
						// switch.
						break;
					}
				} finally {
					subDataBuffer.close();
				}
				// Reached when the count is not one, for example zero or two people; the error is
				// then sent with the initial message, since no case text was set.
				break;
			case CommonStatusCodes.SIGN_IN_REQUIRED:
				Log.e(TAG, "SIGN_IN_REQUIRED");
				errorMsg = "sign_in_required";
				break;
			default:
				Log.e(TAG, "Error when listing people: " + peopleData.getStatus());
				errorMsg = peopleData.getStatus().toString();
				break;
			}
			if (!OK)
				invokeOnLoadError(view, id, errorMsg);
		}
	}

	private static class LoadFriendsCallback implements ResultCallback<People.LoadPeopleResult> {
		private final GLSurfaceView view;

		public LoadFriendsCallback(GLSurfaceView view) {
			this.view = view;
		}

		@Override
		public void onResult(People.LoadPeopleResult peopleData) {
			switch (peopleData.getStatus().getStatusCode()) {
			case CommonStatusCodes.SUCCESS:
				PersonBuffer subDataBuffer = peopleData.getPersonBuffer();
				try {
					// Person data is copied into PlusPlayer strings before the buffer is closed in
					// finally, so the list stays usable afterwards.
					List<PlusPlayer> friends = new ArrayList<PlusPlayer>();
					for (Person p : subDataBuffer) {
						friends.add(new PlusPlayer(p));
					} 
					Log.d(TAG, friends.toString());
					// Passes an iterator over the copied list, so native code walks the friends in
					// buffer order.
					invokeOnFriendsReceived(view, friends.iterator());
				} finally {
					subDataBuffer.close();
				}
				break;
			// Sign-in and other failures are only logged; native code gets no friends event in
			// these cases.
			case CommonStatusCodes.SIGN_IN_REQUIRED:
				Log.e(TAG, "SIGN_IN_REQUIRED");
				break;
			default:
				Log.e(TAG, "Error when listing people: " + peopleData.getStatus());
				break;
			}
		}
	}

	private static void invokeOnPlayerReceived(GLSurfaceView view, final PlusPlayer player) {
		// queueEvent defers the native call to the GL thread, keeping native callbacks off the
		// Play Services callback thread.
		view.queueEvent(new Runnable() {
			public void run() {
				Log.d(TAG, "invokeOnPlayerReceived");
				onPlayerReceived(player);
			}
		});
	}

	private static void invokeOnPlayerReceived(GLSurfaceView view, final PlusLocalPlayer player) {
		view.queueEvent(new Runnable() {
			public void run() {
				Log.d(TAG, "invokeOnLocalPlayerReceived");
				onLocalPlayerReceived(player);
			}
		});
	}

	private static void invokeOnFriendsReceived(GLSurfaceView view, final Iterator<PlusPlayer> players) {
		view.queueEvent(new Runnable() {
			public void run() {
				Log.d(TAG, "invokeOnFriendsReceived");
				onFriendsReceived(players);
			}
		});
	}

	private static void invokeOnLoadError(GLSurfaceView view, final String id, final String errorMsg) {
		view.queueEvent(new Runnable() {
			public void run() {
				Log.d(TAG, "invokeOnLoadError");
				onLoadError(id, errorMsg);
			}
		});
	}

	/**
	 * Implemented in native code; each of these is invoked only from a queued runnable.
	 */
	public static native void onPlayerReceived(PlusPlayer player);

	public static native void onLocalPlayerReceived(PlusLocalPlayer player);

	public static native void onFriendsReceived(Iterator<PlusPlayer> players);

	public static native void onLoadError(String id, String errorMsg);

	static class PlusPlayer {
		private final String id;
		private final String name;
		private final String imageUrl;

		/**
		 * Returns null when the person has no image, so imageUrl may be null.
		 */
		static String getPersonImageUrl(Person p) {
			Person.Image img = p.getImage();
			return (img != null) ? img.getUrl() : null;
		}

		public PlusPlayer(Person p) {
			this(p.getId(), p.getDisplayName(), getPersonImageUrl(p));
		}

		public PlusPlayer(String id, String name, String imageUrl) {
			this.id = id;
			this.name = name;
			this.imageUrl = imageUrl;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getImageUrl() {
			return imageUrl;
		}
	}

	static class PlusLocalPlayer extends PlusPlayer {

		// Maps the Person gender code to a text value.
		private static String getGender(Person p) {
			int g = p.getGender();
			// For example, a code of 2 or -1 becomes "other".
			return g == 0 ? "male" : g == 1 ? "female" : "other";
		}

		/**
		 * Adds birthday and mapped gender to the fields shared with PlusPlayer, for the signed-in
		 * person only.
		 */
		public PlusLocalPlayer(Person p) {
			this(p.getId(), p.getDisplayName(), getPersonImageUrl(p), p.getBirthday(), getGender(p));
		}

		public PlusLocalPlayer(String id, String name, String imageUrl, String birthday, String gender) {
			super(id, name, imageUrl);
			this.birthday = birthday;
			this.gender = gender;
		}

		private final String birthday;
		private final String gender;

		public String getGender() {
			return gender;
		}

		public String getBirthday() {
			return birthday;
		}

	}
}
