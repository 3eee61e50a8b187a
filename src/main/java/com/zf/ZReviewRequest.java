/*
 * Shows a three-button review request dialog and reports the user's choice to native code. The
 * dialog is built and shown on the UI thread through runOnUiThread, while every button and cancel
 * handler forwards to a native method through the GLSurfaceView's queueEvent, so the native side
 * runs on the GL thread. Review calls pressedYes and then pressedDontAsk, the neutral button and
 * cancel both call pressedRemindMeLater, and the negative button calls pressedDontAsk.
 */
package com.zf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

public class ZReviewRequest
{
    /**
     * Its queueEvent carries the handlers' native calls onto the GL thread.
     */
    private GLSurfaceView view;
    private Activity activity;

    public ZReviewRequest(Activity activity, GLSurfaceView view)
    {
        this.activity = activity;
        this.view = view;
    }

    /**
     * Returns at once; the dialog appears later on the UI thread. The three button strings are
     * used as labels for review, remind me later and don't ask.
     */
    public void showReviewRequest(final String title, final String message, final String btnRemindMeLater, final String btnReview, final String btnDontAsk)
    {
        activity.runOnUiThread(new Runnable() {
            public void run() {

                Dialog dialog = ZActivities.newAlertDialogBuilder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(btnReview, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                view.queueEvent(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Choosing review also sends the don't-ask call, in this
                                        // order, after pressedYes.
                                        pressedYes();
                                        pressedDontAsk();
                                    }
                                });
                            }
                        })
                        .setNeutralButton(btnRemindMeLater, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                view.queueEvent(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        pressedRemindMeLater();
                                    }
                                });
                            }
                        })
                        .setNegativeButton(btnDontAsk, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // User declined the review
                                view.queueEvent(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        pressedDontAsk();
                                    }
                                });
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            // Closing the dialog without a button, such as with back, counts as
                            // remind me later.
                            public void onCancel(DialogInterface dialog)
                            {
                                // User just closed dialog
                                view.queueEvent(new Runnable()
                                {
                                    public void run()
                                    {
                                        pressedRemindMeLater();
                                    }
                                });
                            }
                        })
                        .create();

                // Runs after layout, when the decor view and button sizes are known; the window is
                // only widened, never narrowed.
                dialog.setOnShowListener(new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(DialogInterface dialog)
                    {
                        AlertDialog alertDialog = (AlertDialog) dialog;
                        final View mainView = alertDialog.getWindow().getDecorView();
                        int minWidth = mainView.getWidth();

                        final View button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        // Width needed to show the positive button: its right edge plus its right
                        // padding plus the decor view's side paddings. Example: right edge 580,
                        // padding 16, decor paddings 8 and 8 give 612, so a 600 wide window is set
                        // to 612.
                        int buttonSizeX = button.getRight() + button.getPaddingRight() + mainView.getPaddingLeft() + mainView.getPaddingRight();

                        if (minWidth < buttonSizeX)
                            alertDialog.getWindow().setLayout(buttonSizeX, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Implemented in native code; here each is only called from events queued on the
     * GLSurfaceView.
     */
    private native void pressedYes();
    private native void pressedDontAsk();
    private native void pressedRemindMeLater();
}
