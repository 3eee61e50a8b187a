package com.zf;

import android.content.Intent;

/**
 * Turns an intent the activity was opened with into an engine event id for dispatchEvent.
 */
public interface IntentInterpreter {
	int interpret(Intent intent);
}
