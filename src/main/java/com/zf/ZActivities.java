package com.zf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.safedk.android.utils.Logger;
import com.zf3.core.ZLog;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity related helpers (popups, URLs, sharing, vibration).
 * The activity passed to the constructor must be a ZActivity; commands are
 * forwarded to that instance.
 */
public class ZActivities {
    private static final String TAG = ZActivities.class.getSimpleName();
    
    public static final String ASSERTION_TEXT = "ASSERTION_TEXT";
    
    private static final String FB_MOBILE_OLD_URL = "fb://page/";
    private static final String FB_MOBILE_NEW_URL = "fb://facewebmodal/f?href=https://www.facebook.com/";
    private static final String FB_WEB_URL = "https://www.facebook.com/";
    private static final String TWITTER_MOBILE_URL = "twitter://user?screen_name=";
    private static final String TWITTER_WEB_URL = "https://www.twitter.com/";
    
    /**
     * Values for showTextInputPopup's type; any other value behaves like POPUP_NORMAL,
     * POPUP_UNCANCELABLE only turns off cancelling, and the phone and email values only change the
     * keyboard type.
     */
    public static final int POPUP_NORMAL = 0;
    public static final int POPUP_UNCANCELABLE = 1;
    public static final int POPUP_PHONE_INPUT = 2;
    public static final int POPUP_EMAIL_INPUT = 3;
    
    public static final Class<?> VIDEO_ACTIVITY = ZVideoActivity.class;
    
	/**
	 * Written by the queued native check in shouldChangeText and read after mCondition opens;
	 * reset to false before each check.
	 */
	private boolean textAccepted = false;
	/**
	 * Created lazily by the first showTextInputPopup run; shouldChangeText closes it, then blocks
	 * on it until the event-thread runnable opens it.
	 */
	private ConditionVariable mCondition = null;
	
	/**
	 * Popups currently on screen; backed by ConcurrentHashMap so it can be iterated and changed
	 * from more than one thread without ConcurrentModificationException.
	 */
	private Set<AlertDialog> dialogs = Collections.newSetFromMap(new ConcurrentHashMap<AlertDialog, Boolean>());
	
	/**
	 * Attached to the dialogs built by showOKCancelPopup, showPopup and showTextInputPopup, so a
	 * dismissed dialog leaves the set and the activity is told through onDialogDismiss.
	 */
	DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			dialogs.remove(dialog);
			activity.onDialogDismiss();
		}
	};
	
	/**
	 * Registers a dialog only once it is actually shown, so hideAllPopups never sees one that was
	 * built but never displayed.
	 */
	DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {
		@Override
		public void onShow(DialogInterface dialog) {
			dialogs.add((AlertDialog) dialog);
		}
	};
	
    protected ZActivity activity;
    
    /**
     * The cast means passing any activity that is not a ZActivity throws ClassCastException here
     * rather than later.
     */
    public ZActivities(Activity a) {
        this.activity = (ZActivity) a;
    }
    
    public static SharedPreferences getSharedPreferences(Activity a, String key, int mode) {
    	return a.getSharedPreferences(key, mode);
    }
    
    
    private final String OPENURL_TAG = "OPENURL";

    private final Pattern facebookPattern = Pattern.compile("(?:https?://)?(?:[\\w\\-]+\\.)?facebook\\.com/(?:(?:\\w)*#!/)?(?:pages/)?(?:[\\w\\-]*/)*([\\w\\-\\.]*)");
    /**
     * Matches youtu.be/ID or youtube.com/watch?...v=ID; openUrl uses the match only to choose the
     * plain view intent, not the captured ID.
     */
    private final Pattern youtubePattern = Pattern.compile("(?:https?://)?(?:youtu\\.be/|(?:[\\w\\-]+\\.)?youtube\\.com/watch(?:\\.php)?\\?.*v=)([a-zA-Z0-9\\-_]+)");
    private final Pattern twitterPattern = Pattern.compile("(?:https?://)?(?:[\\w\\-]+\\.)?twitter\\.com/(?:@|#!/)?([\\w\\-_]*)(?:/)?([\\w\\-_]*)?");
    private final String intentPrefix = "intent://";
    
    /**
     * Hides the system bars and keeps them hidden. On API 35 and up it enables edge-to-edge and
     * hides bars through WindowInsetsControllerCompat; below that it ORs the legacy immersive
     * flags into the current visibility. The returned runnable reapplies the hiding and is also
     * run by the visibility listener.
     */
    @SuppressLint({"InlinedApi", "NewApi"})
    public static Runnable makeFullScreen(final Activity activity) {
    	final Runnable immersiveRunnable;
    	
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
    		if (activity instanceof ComponentActivity) EdgeToEdge.enable((ComponentActivity) activity);
    		WindowCompat.setDecorFitsSystemWindows(activity.getWindow(),false);
    		WindowInsetsControllerCompat wicc = WindowCompat.getInsetsController(activity.getWindow(),activity.getWindow().getDecorView());
			if (wicc != null) {
				wicc.hide(WindowInsetsCompat.Type.systemBars());
				wicc.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
			}
    		// Lets content extend into the short-edge display cutout.
    		activity.getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

        	immersiveRunnable = new Runnable() {
				@Override
				public void run() {
					WindowInsetsControllerCompat wicc = WindowCompat.getInsetsController(activity.getWindow(),activity.getWindow().getDecorView());
					if (wicc != null) {
						wicc.hide(WindowInsetsCompat.Type.systemBars());
						wicc.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
					}
				}
			};
    	} else {
	        // uiOptions is captured once, so every later run reapplies the flags as they stood at
	        // this call plus the immersive ones.
	        final int uiOptions = activity.getWindow().getDecorView().getSystemUiVisibility()
	                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	                | View.SYSTEM_UI_FLAG_FULLSCREEN;
	        
	        immersiveRunnable = new Runnable() {
				
				@Override
				public void run() {
					activity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
				}
			};
			
			// The legacy branch applies its flags only through the runnable, so it runs once here;
			// the newer branch already hid the bars above.
			immersiveRunnable.run();
    	}
        
        final Runnable listenerRunnable = immersiveRunnable;
        
        // A visibility of 0 means no hiding flags remain, i.e. the bars came back, so the runnable
        // hides them again; this listener is set on both branches.
        activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			public void onSystemUiVisibilityChange(int visibility) {
				if(visibility == 0 && listenerRunnable != null)
					listenerRunnable.run();
			}
		});
        
        return listenerRunnable;
    }
    
    /**
     * All tracked popups use this builder, giving them the device-default light theme; showAssert
     * builds its own.
     */
    @SuppressLint("NewApi")
	public static AlertDialog.Builder newAlertDialogBuilder(Context c) {
		return new AlertDialog.Builder(c,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    }
    
    private void setFacebookUrl(String arg, Intent intent) {
    	int version = getPackageVersion("com.facebook.katana");
		String fb_web_url = FB_WEB_URL+arg;
		String fb_mobile_url = null;
		if (version < 0) {
			fb_mobile_url = fb_web_url;
			ZLog.info(TAG, "FB App not found");
		} else {
			if (version >= 3002850) {
				fb_mobile_url = FB_MOBILE_NEW_URL+arg;
				ZLog.info(TAG, "Found new version of FB App");
			} else {
				fb_mobile_url = FB_MOBILE_OLD_URL+arg;
				ZLog.info(TAG, "Found old version of FB App");
			}
		}
		
		
		if (intent != null) {
			intent.setData(Uri.parse(fb_mobile_url));
			if (!isCallable(intent)) {
				intent.setData(Uri.parse(fb_web_url));
			}
		}
		
    }

    private void setTwitterUrl(String arg, Intent intent) {
    	PackageManager pm = activity.getPackageManager();
		String twitter_web_url = TWITTER_WEB_URL+arg;
		String twitter_mobile_url = null;
		
		try {
			pm.getPackageInfo("com.twitter.android", 0);
			ZLog.info(TAG, "Found Twitter App");
			twitter_mobile_url = TWITTER_MOBILE_URL+arg;
		} catch (PackageManager.NameNotFoundException e) {
			ZLog.info(TAG, "Twitter App not found");
			twitter_mobile_url = twitter_web_url;
		}
		
		if (intent != null) {
			intent.setData(Uri.parse(twitter_mobile_url));
			if (!isCallable(intent)) {
				intent.setData(Uri.parse(twitter_web_url));
			}
		}
		
    }
    
    /**
     * Cancels any running vibration, including the long one started by enableVibrator.
     */
    public void disableVibrator() {
    	Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.cancel();
    }
    
    public void enableVibrator() {
    	Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// Integer.MAX_VALUE milliseconds is about 24.8 days, so the vibration effectively lasts
		// until disableVibrator cancels it.
		vibrator.vibrate(Integer.MAX_VALUE);
    }
    
    public void exit() {
		// Posted to the UI thread so the call works from any thread.
		activity.runOnUiThread(() -> activity.finish());
    }
    
    /**
     * Returns the installed versionCode, or -1 when the package is absent; setFacebookUrl treats
     * -1 as not installed.
     */
    public int getPackageVersion(String pkg) {
    	try {
			return activity.getPackageManager().getPackageInfo(pkg, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
    }
    
    /**
     * Copies and clears the set before dismissing, because each dismiss fires dismissListener,
     * which removes from the same set; looping over the copy keeps iteration apart from those
     * removals, and onDialogDismiss still runs for each dialog.
     */
    public void hideAllPopups() {
    	Set<AlertDialog> tmpDialogs = new HashSet<AlertDialog>();
		tmpDialogs.addAll(dialogs);
		dialogs.clear();
		for (AlertDialog d : tmpDialogs) {
			d.dismiss();
		}
    }
    
    /**
     * True when at least one activity matches with the default category; openUrl and the URL
     * setters check this because starting an intent with no match throws
     * ActivityNotFoundException.
     */
    public boolean isCallable(Intent intent) {
        List<ResolveInfo> list =
                activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
	
	/**
	 * Compares the given name to each running app process name; any exception, such as a null
	 * process list, yields false.
	 */
	public boolean isRunning(String name) {
		boolean isRunning = false;
		
		try {
			final ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
			final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
			for(int i = 0; i < procInfos.size(); i++)
			{
				if(procInfos.get(i).processName.equals(name)) 
				{
					isRunning = true;
					break;
				}
			}
		} catch (Exception ex) {
			isRunning = false;
		}
		
		return isRunning;
	}
	
	/**
	 * Returns true as soon as a launch intent exists and the start is queued; it does not report
	 * whether the start succeeded, since that happens later on the UI thread.
	 */
	public boolean launchApp(String pkgName) {
		final Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(pkgName);
		if (launchIntent == null) {
			return false;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					ZActivities.startActivitySafely(activity,launchIntent);
				} catch (ActivityNotFoundException ex) {
					ex.printStackTrace();
				}
			}
		});
		
		return true;
	}
	
	public void openMailComposer(String to, String subject) {
		try {
			// Uri.fromParts builds the mailto address and ACTION_SENDTO restricts handlers to apps
			// that accept it; the intent is wrapped in an untitled chooser, and any failure is
			// logged, not thrown.
			Intent intent = new Intent(Intent.ACTION_SENDTO,Uri.fromParts("mailto", to, null));
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent = Intent.createChooser(intent,null);
			startActivitySafely(activity,intent);
		} catch (Exception e) {
			e.printStackTrace();
			ZLog.error(OPENURL_TAG, "openMailComposer failure: " + to + ", " + subject);
		}
	}
	
	public boolean openUrl(String url) {
		try {
			Matcher fbM = facebookPattern.matcher(url);
			Matcher ytM = youtubePattern.matcher(url);
			Matcher twM = twitterPattern.matcher(url);
			Intent intent = null;
			
			ZLog.info(TAG, "Trying to open URL: " + url);
			
			if (fbM.lookingAt()) {
				intent = new Intent(Intent.ACTION_VIEW);
				setFacebookUrl(fbM.group(1), intent);
			} else if (ytM.lookingAt()) {
				// YouTube links are opened by the plain view intent below
			} else {
				if (twM.lookingAt()) {
					intent = new Intent(Intent.ACTION_VIEW);
					setTwitterUrl(twM.group(1), intent);
				} else if (url.startsWith(intentPrefix)) {
					intent = new Intent();
					int queryIndex = url.indexOf('?');
					// With no query part, the rest of the URL is the action.
					if (queryIndex < 0)
						queryIndex = url.length();
					intent.setAction(url.substring(intentPrefix.length(), queryIndex));
					// Math.min keeps the index in range when there is no '?', giving an empty
					// string that splits into one empty element and adds no extras.
					String paramDesc = url.substring(Math.min(queryIndex + 1, url.length()));
					String[] params = paramDesc.split("&");
					for (String param : params) {
						// Pairs without exactly one '=' are dropped, e.g. a lone key or a=b=c;
						// every extra is stored as a String.
						String[] pair = param.split("=");
						if (pair.length == 2) {
							intent.putExtra(pair[0], pair[1]);
						}
					}
				}
			}
			
			// Reached for YouTube links and for every URL no pattern claimed.
			if (intent == null) {
				intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
			}
			
			if(isCallable(intent)) {
	    		ZActivities.startActivitySafely(activity,intent);
	    		return true;
	    	} else {
	    		ZLog.error(OPENURL_TAG, "Url " + url + " is not callable");
	    		return false;
	    	}
			
		} catch (Exception e) {
			e.printStackTrace();
			ZLog.error(OPENURL_TAG, "Exception: " + url);
		}
		return false;
	}
	
	public void setOrientation(int orientation) {
		activity.setRequestedOrientation(orientation);
	}
	
	/**
	 * Sends plain text, or a JPEG when imagePath is set. The file becomes a content URI through
	 * the FileProvider authority <package>.provider, and the read-URI grant lets the receiving app
	 * open it. A null subject or msg leaves that extra out, and title heads the chooser.
	 */
	public void share(String title, String subject, String msg, String imagePath) {
		final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    shareIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
	    shareIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
	    shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	    shareIntent.setType("text/plain");
	    if (subject != null)
	    	shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
	    if (msg != null)
	    	shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
	    if (imagePath != null) {
	    	Uri uri = FileProvider.getUriForFile(activity,activity.getPackageName()+".provider",new File(imagePath));

	    	shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
    		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    	shareIntent.setType("image/jpeg");
	    }
	    startActivitySafely(activity,Intent.createChooser(shareIntent, title));
	}
	
	/**
	 * Asks native code on the view's event thread whether an edit may apply, and blocks the
	 * calling thread (the input filter, on the UI thread) until it answers. close must come before
	 * queueing, or block could return at once on the previous check's open. It relies on
	 * mCondition from showTextInputPopup.
	 */
	public boolean shouldChangeText(final String dest, final String source, final int start, final int count) {
		textAccepted = false;
		mCondition.close();
		activity.view.queueEvent(new Runnable() {
			@Override
			public void run() {
				textAccepted = nativeShouldChangeText(dest, source, start, count);
				mCondition.open();
			}
		});
		mCondition.block();
		return textAccepted;
	}
	
	/**
	 * Built with a plain builder and no show or dismiss listener, so this dialog is not tracked
	 * and hideAllPopups leaves it.
	 */
	public void showAssert(final String msg) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		        builder.setCancelable(true);
		        builder.setTitle("Assertion Failed!");
		        builder.setMessage(msg);
		        builder.setPositiveButton("Ok", null);
		        builder.create().show();
			}
		});
	}
	
	/**
	 * Sends the result to native code through systemOKCancelPopupFinished on the view's event
	 * thread: true for the OK button, false for the Cancel button or a cancel by back or outside
	 * touch.
	 */
	public void showOKCancelPopup(final String title, final String msg, final String textOK, final String textCancel) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = newAlertDialogBuilder(activity);
		        builder.setTitle(title);
		        builder.setMessage(msg);
		        builder.setPositiveButton(textOK, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	activity.view.queueEvent(new Runnable() {
							@Override
							public void run() {
								systemOKCancelPopupFinished(true);
							}
						});
		            }
		        });
		        builder.setNegativeButton(textCancel, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	activity.view.queueEvent(new Runnable() {
							@Override
							public void run() {
								systemOKCancelPopupFinished(false);
							}
						});
		            }
		        });
		        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						activity.view.queueEvent(new Runnable() {
							@Override
							public void run() {
								systemOKCancelPopupFinished(false);
							}
						});
					}
				});
		        Dialog d = builder.create();
		        d.setOnShowListener(showListener);
		        d.setOnDismissListener(dismissListener);
		        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		        d.show();
			}
		});
	}
	
	/**
	 * Implementer can override function in order to display custom pop-up
	 * @param title
	 * @param msg
	 */
	public void showPopup(final String title, final String msg) {
		// Uses the same native callback as the OK/Cancel popup: true when OK is pressed and false
		// when the dialog is cancelled.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = newAlertDialogBuilder(activity);
		        builder.setTitle(title);
		        builder.setMessage(msg);
		        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                activity.view.queueEvent(new Runnable() {
							@Override
							public void run() {
								systemOKCancelPopupFinished(true);
							}
						});
		            }
		        });
		        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						activity.view.queueEvent(new Runnable() {
							@Override
							public void run() {
								systemOKCancelPopupFinished(false);
							}
						});
					}
				});
		        Dialog d = builder.create();
		        d.setOnShowListener(showListener);
		        d.setOnDismissListener(dismissListener);
		        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		        d.show();
			}
		});
	}
	
	/**
	 * Implementer can override function in order to display a text input pop-up
	 * @param title
	 * @param hint
	 * @param msg
	 * @param type 0 - normal text, 1 - not cancelable, 2 - phone field, 3 - e-mail field
	 * @param positiveButton
	 * @param negativeButton (null if not allowed)
	 */
	public void showTextInputPopup(final String title, final String hint, final String msg, final int type, final String positiveButton, final String negativeButton) {
		// Builds the whole dialog on the UI thread. Confirming sends the typed text to
		// systemTextPopupFinished, the optional negative button calls systemTextPopupCancelled,
		// and a cancel calls systemPopupCanceled, each from a runnable on the view's event thread.
		Runnable action = new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = newAlertDialogBuilder(activity);
				builder.setTitle(title);
				if (msg != null && !msg.isEmpty())
					builder.setMessage(msg);
				final EditText input = new EditText(activity);
		        if (hint != null) 
		        	input.setHint(hint);
		        switch (type) {
		        case POPUP_PHONE_INPUT:
		        	input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_PHONE);
		        	break;
		        case POPUP_EMAIL_INPUT:
		        	input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		        	break;
		        default:
		        	input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
		        }
		        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		        input.setMaxLines(1);
		        input.setTextColor(android.graphics.Color.BLACK);
		        builder.setView(input);
		        if (type == POPUP_UNCANCELABLE) {
		        	builder.setCancelable(false);
		        }
		        // Created before the filter is set, so shouldChangeText has a ConditionVariable to
		        // block on from the first keystroke.
		        if (mCondition == null)
		        	mCondition = new ConditionVariable();
		        // Every edit goes through native code: on refusal the filter returns the span
		        // being replaced, which keeps the old text, while null accepts the edit as typed.
		        // Example: typing x at the end of ab calls shouldChangeText("ab", "x", 2, 0).
		        input.setFilters(new InputFilter[]{ new InputFilter() {
					@Override
					public CharSequence filter(CharSequence input, int start, int end, Spanned spanned, int dstart, int dend) {
						final String dest = spanned.toString();
						final String source = input.subSequence(start, end).toString();
						if (!shouldChangeText(dest, source, dstart, dend-dstart)) {
							return spanned.subSequence(dstart, dend);
						}
						return null;
					}
				}});
		        builder.setPositiveButton(positiveButton==null?"Ok":positiveButton, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, final int which) {
		            	// The text is read on the UI thread before queueing, so the event-thread
		            	// runnable gets a fixed String.
		            	final String text = input.getText().toString();
		            	ZLog.error("ZActivities", text);
		            	
		                activity.view.queueEvent(new Runnable() {
							@Override
							public void run() {
                                systemTextPopupFinished(text);
							}
						});
		            }
		        });
		        // Without a negative button a cancel still reaches systemPopupCanceled, unless
		        // type is POPUP_UNCANCELABLE.
		        if (negativeButton != null) {
			        builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			                activity.view.queueEvent(new Runnable() {
								@Override
								public void run() {
		                            systemTextPopupCancelled();
								}
							});
			            }
			        });
		        }
		        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						ZLog.error("ZActivities", "OnCancel");
						activity.view.queueEvent(new Runnable() {
							@Override
							public void run() {
	                            systemPopupCanceled();
							}
						});
					}
				});
		        final Dialog d = builder.create();
		        d.setOnShowListener(showListener);
		        d.setOnDismissListener(dismissListener);
		        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		        d.show();
		        
		        // Focus and a forced soft keyboard are requested after show; posting defers the
		        // keyboard request to a later UI-thread turn, after the dialog window is up.
		        input.requestFocus();
		        input.post(new Runnable() {
				    @Override
				    public void run() {
				        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				        imm.showSoftInput(input, InputMethodManager.SHOW_FORCED);
				    }
				});
		        
			}
		};
		
		activity.runOnUiThread(action);
	}
	
	/**
	 * Starts an activity of the given class in this app; failures are printed, not thrown to the
	 * caller.
	 */
	public void start(final Class<?> kls) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					ZActivities.startActivitySafely(activity,new Intent(activity,kls));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public SharedPreferences getSharedPreferences(String key, int mode) {
		return activity.getSharedPreferences(key, mode);
	}

	/**
	 * Native entry points; each call in this class is made from a runnable queued on
	 * activity.view, never directly from the UI thread.
	 */
	native boolean nativeShouldChangeText(String dest, String source, int start, int count);
    native void systemOKCancelPopupFinished(boolean result);
	native void systemPopupCanceled();
    native void systemTextPopupFinished(String text); 
    native void systemTextPopupCancelled();

	/**
	 * Logs a marker line through Logger, then starts the intent; an unresolvable intent still
	 * throws ActivityNotFoundException, which launchApp and start catch and openUrl avoids by
	 * checking isCallable first.
	 */
	public static void startActivitySafely(Context context, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		// A null intent is ignored instead of throwing
		if (intent == null) return;
		context.startActivity(intent);
	}
}
