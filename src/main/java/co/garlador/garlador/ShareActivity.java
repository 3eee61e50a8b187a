package co.garlador.garlador;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * 'Invisible' Activity which starts the share intent and handles its result
 * in onActivityResult
 */
public class ShareActivity extends Activity {

    /**
     * Start time of the share, used for the "endToEndShareMs" measurement when greater than zero.
     */
    static volatile long shareStartNanos = 0;

    /**
     * Kept in the saved instance state so the result reported after the activity is recreated
     * still carries the share it belongs to.
     */
    private String shareId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Tracer.beginTrace("share-activity");
        try {
            super.onCreate(savedInstanceState);
            // Check if there is an previously stored shareId
            if (savedInstanceState != null && savedInstanceState.containsKey("EXTRA_SHARE_ID")) {
                // A restored activity already launched the share intent before it was recreated,
                // so launching again would open a second modal; the pending result still arrives
                // in onActivityResult.
                Tracer.log("Restored ShareActivity, no need to recreate share modal. Aborting");
                Tracer.addTag("restored", true);
                return;
            }

            Intent in = getIntent();

            Intent shareIntent = in.getParcelableExtra("EXTRA_SHARE_INTENT");
            shareId = in.getStringExtra("EXTRA_SHARE_ID");

            if (shareIntent != null) {
                // We use startActivityForResult here, since only then, the life-cycle method
                // onActivityResult is called.
                startActivityForResult(shareIntent, 0);
                // Zero means no start time was recorded, so no duration is reported.
                if (shareStartNanos > 0) {
                    Tracer.recordTiming("endToEndShareMs", shareStartNanos);
                }
            } else {
                Tracer.log("No share intent detected, aborting");
                Tracer.addTag("missingIntent", true);
                // Without a share intent nothing would ever call onActivityResult, so the
                // invisible activity has to close itself here.
                finish();
            }
        } catch (RuntimeException e) {
            Tracer.reportError(e);
            // Any failure while launching also closes the activity, so no invisible screen is left
            // behind.
            finish();
        } finally {
            Tracer.endOperation();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("EXTRA_SHARE_ID", shareId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        shareId = savedInstanceState.getString("EXTRA_SHARE_ID");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Tracer.beginTrace("share-activity-result");
        try {
            Tracer.addTag("request", requestCode);
            Tracer.addTag("code", resultCode);
            super.onActivityResult(requestCode, resultCode, data);

            switch (requestCode) {
                case 0:
                    // Request code 0 matches the startActivityForResult call in onCreate. Only
                    // RESULT_OK counts as a completed share; any other code, RESULT_CANCELED
                    // included, is reported as false.
                    Components.get(getApplicationContext()).shareManager().handleShareResult(resultCode == Activity.RESULT_OK, shareId);
                    break;
            }
            // This activity was summoned for the sole purpose of handling
            // the call to the share intent, so here we can safely close it
        } catch (RuntimeException e) {
            Tracer.reportError(e);
        } finally {
            // Runs even when handleShareResult throws, so the pending share is always cleared and
            // the activity always closes.
            SharingManager.resetInProgress();
            finish();
            Tracer.endOperation();
        }
    }
}
