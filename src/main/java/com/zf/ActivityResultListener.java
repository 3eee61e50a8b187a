/*
 * Callback contract for results delivered back to a launching activity.
 */
package com.zf;

import android.content.Intent;

public interface ActivityResultListener {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
