/*
 * Keeps one LevelPlay interstitial ad and brokers loads and shows for callers through weakly held
 * listeners. Request listeners queue while a load runs, each gets a 12-second timeout on the ad
 * thread scheduler, and the SDK listener drains the queue on load success or failure. A show is
 * accepted only for a ready ad and only while no show listener is held; that listener receives the
 * display, click and end callbacks and is cleared on close or display failure. m_loading stops
 * preloadFromCache and requestInterstitial from starting a second load before the SDK answers.
 */
package com.ixvotix.supersonic;

import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener;
import com.ixvotix.core.ZAdContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import services.ServiceLocator;

public class SupersonicInterstitialWrapper {
	private static final String TAG = "SupersonicInterstitial";
	/**
	 * Delay after which a request that is still queued is failed by RequestTooLongNotifier.
	 */
	private static final long c_requestTimeoutInSeconds = 12;

	private boolean m_loading = false;
	/**
	 * Non-null while a show is in progress, and it blocks another showInterstitial even if its
	 * referent has been collected.
	 */
	private WeakReference<SupersonicShowListener> m_showListener = null;
	/**
	 * Guarded by its own monitor because the timeout task touches it from the ad thread scheduler.
	 */
	private final List<WeakReference<SupersonicRequestListener>> m_requestListeners = new ArrayList<>();
	private LevelPlayInterstitialAd m_interstitialAd = null;
	private String m_adUnitId = null;

	private SupersonicInterstitialWrapper() {
	}

	/**
	 * Holder idiom: class initialization builds the instance once, on the first getInstance call.
	 */
	private static class LazyHolder {
		private static final SupersonicInterstitialWrapper s_instance =
			new SupersonicInterstitialWrapper();
	}

	public static SupersonicInterstitialWrapper getInstance() {
		return LazyHolder.s_instance;
	}

	/**
	 * Starts a load only if the ad exists, no load is running and no ad is ready. The default unit
	 * is configured only while no unit is.
	 */
	public static void preloadFromCache() {
		SupersonicInterstitialWrapper wrapper = getInstance();
		if (wrapper.m_interstitialAd == null) {
			wrapper.configure("YOUR_INTERSTITIAL_AD_UNIT_ID");
		}
		if (wrapper.m_interstitialAd != null && !wrapper.m_loading && !wrapper.isReady()) {
			wrapper.m_loading = true;
			wrapper.m_interstitialAd.loadAd();
			Log.i(TAG, "Pre-loading interstitial ad with unit ID: " + wrapper.m_adUnitId);
		}
	}

	/**
	 * Another ad unit id replaces the ad; the configured one keeps it.
	 */
	public void configure(String adUnitId) {
		// adUnitId must be non-null; an unchanged id keeps the current ad and its load state.
		if (adUnitId.equals(m_adUnitId)) {
			return;
		}
		m_adUnitId = adUnitId;
		// A replacement ad starts unloaded, and m_loading is left as it was.
		m_interstitialAd = new LevelPlayInterstitialAd(adUnitId);
		m_interstitialAd.setListener(new SupersonicInterstitialListener());

		Log.i(TAG, "Configured with ad unit ID: " + adUnitId);
	}

	public boolean isReady() {
		return m_interstitialAd != null && m_interstitialAd.isAdReady();
	}

	public boolean removeRequestListener(SupersonicRequestListener requestListener) {
		synchronized (m_requestListeners) {
			// Removes the first entry that still refers to the given listener
			WeakReference<SupersonicRequestListener> listenerToRemove = null;
			for (WeakReference<SupersonicRequestListener> listenerRef : m_requestListeners) {
				SupersonicRequestListener listener = listenerRef.get();
				if (listener != null && listener == requestListener) {
					listenerToRemove = listenerRef;
					break;
				}
			}
			// True only when this call removed the entry, which tells RequestTooLongNotifier the
			// request was still pending.
			return listenerToRemove != null && m_requestListeners.remove(listenerToRemove);
		}
	}

	public void removeShowListener(SupersonicShowListener showListenerToRemove) {
		if (null == m_showListener) {
			return;
		}
		SupersonicShowListener listener = m_showListener.get();
		// Clears the slot only when the held listener is the given one, and a collected referent
		// leaves it set.
		if (listener != null && listener == showListenerToRemove) {
			m_showListener = null;
		}
	}

	public void requestInterstitial(SupersonicRequestListener requestListener) {
		if (null == requestListener) {
			return;
		}
		// A ready ad answers at once with no timeout; otherwise the listener is queued, a 12 s
		// timeout is armed and a load starts if none is running.
		if (isReady()) {
			requestListener.onInterstitialRequestSucceeded();
		} else {
			synchronized (m_requestListeners) {
				m_requestListeners.add(new WeakReference<>(requestListener));
			}

			ZAdContext adContext = ServiceLocator.getInstance().getService(ZAdContext.class);
			if (adContext != null) {
				// With no ad context the request gets no timeout and waits only for a load result.
				adContext.getAdThreadScheduler().schedule(new RequestTooLongNotifier(requestListener),
						c_requestTimeoutInSeconds, TimeUnit.SECONDS);
			}

			// With no configured ad nothing loads, so only the timeout answers the queued
			// listener.
			if (!m_loading && m_interstitialAd != null) {
				m_loading = true;
				m_interstitialAd.loadAd();
			}
		}
	}

	public void showInterstitial(SupersonicShowListener showListener) {
		if (null == showListener) {
			return;
		}

		if (!isReady()) {
			showListener.onInterstitialError(new IronSourceError(510, "Interstitial is not available yet."));
			return;
		}

		// Held until onAdClosed or onAdDisplayFailed clears it.
		if (null != m_showListener) {
			showListener.onInterstitialError(new IronSourceError(510, "Interstitial is already been displayed."));
			return;
		}

		// Stored before showAd, so display callbacks fired during the show find the listener.
		m_showListener = new WeakReference<>(showListener);
		m_interstitialAd.showAd(ServiceLocator.getInstance().getActivity());
	}

	private class SupersonicInterstitialListener implements LevelPlayInterstitialAdListener {
		/**
		 * Snapshots and clears the queue under the lock, then calls listeners outside it, so a
		 * listener that calls requestInterstitial again is queued for the next load, not this one.
		 */
		private void notifyListenersAboutRequestResults(boolean success, IronSourceError error) {
			List<WeakReference<SupersonicRequestListener>> copyOfListeners;

			synchronized (m_requestListeners) {
				copyOfListeners = new ArrayList<>(m_requestListeners);
				m_requestListeners.clear();
			}

			for (WeakReference<SupersonicRequestListener> weakRequestListener : copyOfListeners) {
				SupersonicRequestListener requestListener = weakRequestListener.get();
				if (requestListener != null) {
					if (success) {
						requestListener.onInterstitialRequestSucceeded();
					} else {
						// A failure without an SDK error falls back to a code 509 error.
						requestListener.onInterstitialRequestFailed(
								error != null ? error : new IronSourceError(509, "Ads are not available right now."));
					}
				}
			}
		}

		@Override
		public void onAdLoaded(LevelPlayAdInfo adInfo) {
			Log.i(TAG, "Supersonic interstitial ready.");
			m_loading = false;
			notifyListenersAboutRequestResults(true, null);
		}

		@Override
		public void onAdLoadFailed(LevelPlayAdError adError) {
			Log.e(TAG, "Supersonic interstitial failed to load: " + adError.getErrorMessage());
			// Cleared before notifying, so a listener that retries from
			// onInterstitialRequestFailed starts a fresh load.
			m_loading = false;
			notifyListenersAboutRequestResults(false,
					new IronSourceError(adError.getErrorCode(), adError.getErrorMessage()));
		}

		@Override
		public void onAdDisplayed(LevelPlayAdInfo adInfo) {
			Log.i(TAG, "Supersonic interstitial shown.");
			if (null != m_showListener) {
				SupersonicShowListener showListener = m_showListener.get();
				if (showListener != null) {
					showListener.onInterstitialStarted();
				}
			}
		}

		@Override
		public void onAdDisplayFailed(LevelPlayAdError adError, LevelPlayAdInfo adInfo) {
			Log.e(TAG, "Supersonic interstitial failed to show: " + adError.getErrorMessage());
			if (null != m_showListener) {
				SupersonicShowListener showListener = m_showListener.get();
				if (showListener != null) {
					showListener.onInterstitialError(
							new IronSourceError(adError.getErrorCode(), adError.getErrorMessage()));
				}
			}
			// Freed here and in onAdClosed so the next show can be accepted.
			m_showListener = null;
		}

		@Override
		public void onAdClicked(LevelPlayAdInfo adInfo) {
			Log.i(TAG, "Supersonic interstitial clicked.");
			if (null != m_showListener) {
				SupersonicShowListener showListener = m_showListener.get();
				if (showListener != null) {
					showListener.onInterstitialClicked();
				}
			}
		}

		@Override
		public void onAdClosed(LevelPlayAdInfo adInfo) {
			Log.i(TAG, "Supersonic interstitial close.");
			if (null != m_showListener) {
				SupersonicShowListener showListener = m_showListener.get();
				if (showListener != null) {
					showListener.onInterstitialEnded();
				}
			}
			m_showListener = null;
		}

		@Override
		public void onAdInfoChanged(LevelPlayAdInfo adInfo) {
		}
	}

	/**
	 * Holds the requester weakly so a pending timeout does not keep it alive, and a collected
	 * requester makes the task do nothing.
	 */
	private class RequestTooLongNotifier implements Runnable {
		private final WeakReference<SupersonicRequestListener> m_requester;

		RequestTooLongNotifier(SupersonicRequestListener requester) {
			m_requester = new WeakReference<>(requester);
		}

		@Override
		public void run() {
			SupersonicRequestListener requester = m_requester.get();

			if (null == requester) {
				return;
			}

			// Fails the request only if its entry is still queued; once a load result has drained
			// it, removal returns false and nothing is sent, so each entry is answered once.
			if (removeRequestListener(requester)) {
				requester.onInterstitialRequestFailed(new IronSourceError(509, "Request took too long."));
			}
		}
	}
}
