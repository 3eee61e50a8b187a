/*
 * Relays telephony call-state changes to a call-state listener and a sound player, and tracks
 * whether a call is in progress. Each handled state updates inCall first, so getInCall already
 * reflects the new state when the two callbacks run.
 */
package com.zf;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zf3.core.ZLog;

public class PhoneCallListener extends PhoneStateListener {
    private static final String TAG = "PhoneStateListener";
    
    
    private boolean inCall = false;
    private ZSoundPlayer soundPlayer;
    private CallStateListener callStateListener;
    
    public PhoneCallListener(CallStateListener callStateListener, ZSoundPlayer soundPlayer) {
    	this.soundPlayer = soundPlayer;
    	this.callStateListener = callStateListener;
    }
    
    public boolean getInCall() { return inCall; }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
    	// Ringing and off-hook both count as in a call. An answered incoming call therefore
    	// reports onCallStarted and callStarted twice, once per state, before idle ends it. Any
    	// other state is ignored.
    	switch (state) {
    	case TelephonyManager.CALL_STATE_IDLE:
    		ZLog.debug(TAG, "CALL_STATE_IDLE");
    		inCall = false;
    		callStateListener.onCallFinished();
    		soundPlayer.callFinished();
    		break;
    	case TelephonyManager.CALL_STATE_OFFHOOK:
    		ZLog.debug(TAG, "CALL_STATE_OFFHOOK");
    		inCall = true;
    		callStateListener.onCallStarted();
    		soundPlayer.callStarted();
    		break;
    	case TelephonyManager.CALL_STATE_RINGING:
    		ZLog.debug(TAG, "CALL_STATE_RINGING");
    		inCall = true;
    		callStateListener.onCallStarted();
    		soundPlayer.callStarted();
    		break;
    	}

    }
}
