/*
 * Wraps one Android Activity, held through a weak reference, behind static calls that read package
 * version data, open URLs and share sheets, show toasts and dark-themed alert dialogs, keep the
 * window immersive and awake, and look up the advertising identifier in the background. init must
 * run first, because every method that touches the activity dereferences mActivity. A runtime
 * permission is requested by integer code. requestPermission either runs the shared completion
 * callback at once or marks the code pending and asks the system. The callback runs later from
 * onRequestPermissionsResult, or from onResume while the request is still marked pending.
 */
package com.obvilor.NoodleX;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

public class NoodleXNative
{
    /**
     * A weak reference does not keep the activity from being garbage collected; every use goes
     * through get().
     */
    private static WeakReference<Activity> mActivity;
    /**
     * Before init this is null. From init until the background lookup finishes it is "unknown",
     * and after that it holds the identifier or "opt-out".
     */
    private static String advertisingID;
    /**
     * NO_PERMISSION means no request is outstanding. Otherwise this holds the code passed to
     * requestPermission until onRequestPermissionsResult or onResume clears it.
     */
    private static int pendingPermission;
    /**
     * A single shared slot, called with no arguments when a permission request settles by any of
     * the three paths in requestPermission, onRequestPermissionsResult and onResume; null means
     * nobody is notified.
     */
    private static Callable<Void> permissionCompleteCallback;

    public static String getAdvertisingID()
    {
        return advertisingID;
    }

    /**
     * Maps an integer permission code to a one-element array of manifest permission strings; for
     * example NOODLEX_WRITE_EXTERNAL_STORAGE gives {WRITE_EXTERNAL_STORAGE}. Any other code yields
     * null, which havePermission and requestPermission treat as an unsupported permission.
     */
    private static String[] getPermissionString(int requestedPermission)
    {
        String[] permissionString = null;

        // Permissions are requested by integer code; translate the code into the permission strings.
        switch(requestedPermission)
        {
            case NoodleXBridge.NOODLEX_WRITE_EXTERNAL_STORAGE:
                permissionString = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                break;
            default:
                if (NoodleXBridge.debug)
                    Log.d("NoodleX", "Requested permission is not implemented!");
        }

        return permissionString;
    }

    /**
     * Returns the absolute path of the shared public Pictures directory on external storage; it
     * neither creates the directory nor checks the storage permission.
     */
    public static String getPhotosDirectory()
    {
        String directory = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).getAbsolutePath();

        if (NoodleXBridge.debug)
            Log.d("NoodleX", "External photos directory is " + directory);

        return directory;
    }

    /**
     * Falls back to 1 when the package lookup throws for any reason, including an activity that is
     * missing, because the exception is swallowed.
     */
    public static int getVersionCode()
    {
        int versionCode = 1;

        try
        {
            PackageInfo packageInfo = mActivity.get().getPackageManager().getPackageInfo(
                    mActivity.get().getPackageName(), 0);

            if (NoodleXBridge.debug)
                Log.d("NoodleX", "Version code: " + packageInfo.versionCode);

            versionCode = packageInfo.versionCode;
        }catch(Exception e) { }

        return versionCode;
    }

    /**
     * Same lookup as getVersionCode, but the fallback on any exception is the empty string and the
     * result is the manifest's version name.
     */
    public static String getVersionNumber()
    {
        String versionNumber = "";

        try
        {
            PackageInfo packageInfo = mActivity.get().getPackageManager().getPackageInfo(
                    mActivity.get().getPackageName(), 0);

            if (NoodleXBridge.debug)
                Log.d("NoodleX", "Version number: " + packageInfo.versionName);

            versionNumber = packageInfo.versionName;
        }catch(Exception e) { }

        return versionNumber;
    }

    public static boolean havePermission(int requestedPermission)
    {
        if (NoodleXBridge.debug)
            Log.d("NoodleX", "Checking if we have a permission...");

        boolean havePermission = false;

        // An unsupported code makes this return false right away, before any API-level check.
        String[] permissionString = getPermissionString(requestedPermission);
        if(permissionString == null)
        {
            return false;
        }
        else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            // Below Android 6.0 (API 23), permissions declared in the manifest are granted at
            // install time, so no runtime check is made.
            havePermission = true;
        }
        else
        {
            // Only the first string is checked, which covers the whole array while each code maps
            // to a single permission.
            havePermission = (ContextCompat.checkSelfPermission(mActivity.get(),
                    permissionString[0]) == PackageManager.PERMISSION_GRANTED);
        }

        return havePermission;
    }

    /**
     * Must be called before any other method here. Calling it again replaces the activity, resets
     * pendingPermission and starts a fresh identifier lookup.
     */
    public static void init(WeakReference<Activity> activity)
    {
        Log.d("NoodleX", "Initializing NoodleXNative...");

        mActivity = activity;
        advertisingID = "unknown";
        pendingPermission = NoodleXBridge.NO_PERMISSION;

        // Spin off a quick thread to get the advertising identifier...
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // This stays the published value if the lookup throws, for example when Google
                // Play services is unavailable.
                String adID = "unknown";

                // 'getAdvertisingIdInfo' blocks, so it runs off the main thread.
                try
                {
                    // The activity is read from mActivity when the thread runs, not when init was
                    // called.
                    AdvertisingIdClient.Info adInfo =
                            AdvertisingIdClient.getAdvertisingIdInfo(mActivity.get());

                    // If limit ad tracking is enabled, then return the "opt out" string.
                    if(!adInfo.isLimitAdTrackingEnabled())
                        adID = adInfo.getId();
                    else
                        adID = "opt-out";
                } catch (Exception e)
                {
                    Log.e("NoodleX", "Failed to obtain advertising identifier!");
                }

                // The single assignment at the end publishes the result, so readers see "unknown"
                // until the lookup has finished or failed.
                advertisingID = adID;
            }
        }).start();

        Log.d("NoodleX", "NoodleXNative initialization complete!");
    }

    // Prevent the device from going to sleep.
    public static void keepScreenOn()
    {
        // Nothing here clears this window flag; onWindowFocusChanged sets it again on each call.
        mActivity.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The arguments are ignored, so the callback has to call havePermission itself to learn the
     * outcome. pendingPermission is cleared here, as in onResume, so the callback runs once per
     * request.
     */
    public static void onRequestPermissionsResult(int requestCode,
                                                  String permissions[], int[] grantResults)
    {
        pendingPermission = NoodleXBridge.NO_PERMISSION;
        // An exception from the callback is logged and swallowed, so delivery of the permission
        // result still completes.
        if(permissionCompleteCallback != null)
        {
            try
            {
                permissionCompleteCallback.call();
            }
            catch(Exception e)
            {
                Log.e("NoodleX", "Permission complete callback failed: " + e.toString());
            }
        }
    }

    /**
     * When a request is still pending, returning to the activity is treated as the end of that
     * request and the callback runs once. Either way, immersive mode and keep-awake are reapplied.
     */
    public static void onResume()
    {
        if(pendingPermission != NoodleXBridge.NO_PERMISSION)
        {
            // Were we waiting on a permission? Let's check our current permissions...
            pendingPermission = NoodleXBridge.NO_PERMISSION;

            if (NoodleXBridge.debug)
                Log.d("NoodleX", "Back from asking for permission!");

            if (permissionCompleteCallback != null)
            {
                try
                {
                    permissionCompleteCallback.call();
                }
                catch (Exception e)
                {
                    Log.e("NoodleX", "Permission complete callback failed: " + e.toString());
                }
            }
        }

        // The focus flag is ignored by onWindowFocusChanged, so this simply reapplies both window
        // settings on every resume.
        onWindowFocusChanged(true);
    }

    /**
     * hasFocus is not read, so immersive mode and keep-awake are reapplied when focus is gained
     * and also when it is lost.
     */
    public static void onWindowFocusChanged(boolean hasFocus)
    {
        setImmersiveMode();
        keepScreenOn();
    }

    public static void openURL(String url)
    {
        if (NoodleXBridge.debug)
            Log.d("NoodleX", "Opening URL " + url + "...");

        Uri uri = Uri.parse(url);
        Intent openURLIntent = new Intent(Intent.ACTION_VIEW);
        openURLIntent.setData(uri);
        // If no installed app handles the URI, startActivity throws ActivityNotFoundException, and
        // it is not caught here.
        mActivity.get().startActivity(openURLIntent);

        if (NoodleXBridge.debug)
            Log.d("NoodleX", "Web intent started.");
    }

    public static void rateGame()
    {
        openURL("market://details?id=" + mActivity.get().getPackageName());
    }

    /**
     * Has three outcomes: an unsupported code or an already granted permission runs the callback
     * synchronously, and anything else starts an asynchronous system request whose result arrives
     * later through onRequestPermissionsResult or onResume.
     */
    public static void requestPermission(int requestedPermission)
    {
        if (NoodleXBridge.debug)
            Log.d("NoodleX", "Requesting a permission...");

        String[] permissionString = getPermissionString(requestedPermission);
        if(permissionString == null)
        {
            // The callback still runs so that the caller is not left waiting; a later
            // havePermission call for this code returns false.
            if (permissionCompleteCallback != null)
            {
                try
                {
                    permissionCompleteCallback.call();
                }
                catch (Exception e)
                {
                    Log.e("NoodleX", "Permission complete callback failed: " + e.toString());
                }
            }
        }
        // Don't ask for a permission we already have...
        else if(havePermission(requestedPermission))
        {
            Log.d("NoodleX", "Permission has already been granted!");

            // No dialog is shown and pendingPermission is left unchanged, so onResume will not run
            // the callback a second time for this request.
            if (permissionCompleteCallback != null)
            {
                try
                {
                    permissionCompleteCallback.call();
                }
                catch (Exception e)
                {
                    Log.e("NoodleX", "Permission complete callback failed: " + e.toString());
                }
            }
        }
        else
        {
            // Ask for the permission!
            pendingPermission = requestedPermission;
            // The permission code doubles as the request code the system hands back.
            // pendingPermission is set just before this so onResume can tell a request was made,
            // and the callback is not called here.
            ActivityCompat.requestPermissions(mActivity.get(), permissionString, requestedPermission);

            if (NoodleXBridge.debug)
                Log.d("NoodleX", "Permission successfully requested!");
        }
    }

    // Set SYSTEM_UI flag to immersive / sticky, if the API level is correct.
    public static void setImmersiveMode()
    {
        // From API 19 (KitKat) up, the navigation bar is hidden too and sticky immersive mode is
        // used; older versions get only fullscreen, low-profile and layout flags. The call sets
        // the whole visibility flag set at once.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            mActivity.get().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LOW_PROFILE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        else
            mActivity.get().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LOW_PROFILE |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Replaces any earlier callback, and passing null turns notification off. The one callback
     * serves every permission request.
     */
    public static void setPermissionCompleteCallback(Callable<Void> callable)
    {
        permissionCompleteCallback = callable;
    }

    /**
     * Shares a PNG and optional text through a chooser. text must be non-null because equals is
     * called on it, and the MIME type is image/png whatever the file really is.
     */
    public static void shareImageWithText(String imagePath, String text)
    {
        if (NoodleXBridge.debug)
            Log.d("NoodleX", "Sharing image...");

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        Uri imageURI;

        if (!imagePath.startsWith("file://"))
            imageURI = Uri.parse("file://" + imagePath);
        else
            imageURI = Uri.parse(imagePath);

        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageURI);

        // With empty text, no text extra is attached and only the image is shared.
        if (!text.equals(""))
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        // The chooser makes the user pick a target app each time; startActivity here is not
        // wrapped in a try.
        mActivity.get().startActivity(Intent.createChooser(shareIntent, "Share..."));

        if (NoodleXBridge.debug)
            Log.d("NoodleX", "Share intent started.");
    }

    public static void shareText(String text)
    {
        if (NoodleXBridge.debug)
            Log.d("NoodleX", "Sharing text...");

        // Unlike shareImageWithText, the text extra is always attached, even when empty.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        mActivity.get().startActivity(Intent.createChooser(shareIntent, "Share..."));

        if (NoodleXBridge.debug)
            Log.d("NoodleX", "Share intent started.");
    }

    /**
     * Can be called from any thread, because dialog creation is posted to the UI thread. All
     * strings must be non-null since they are copied with new String, and a null callback leaves
     * the button only dismissing the dialog.
     */
    public static void showOneButtonPopup(String uiTitle, String uiMessage,
                                          String uiButton1Text, final Callable<Void> button1Callback)
    {
        // Copy the strings for the UI thread:
        final String title =  new String(uiTitle);
        final String message = new String(uiMessage);
        final String button1 = new String(uiButton1Text);

        mActivity.get().runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                // Show a one-button popup with a callback. That's "showOneButtonPopup(title, message, button1, callback)"
                AlertDialog dialog = new AlertDialog.Builder(mActivity.get(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(button1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (button1Callback != null) {
                                try {
                                    // An exception from the callback is logged and not propagated;
                                    // AlertDialog dismisses the dialog on the button click in
                                    // either case.
                                    button1Callback.call();
                                } catch (Exception e) {
                                    Log.e("NoodleX", "Error in button1callback: " + e.toString());
                                }
                            }
                        }
                    }).show();
            }
        });
    }

    /**
     * button1 is the positive button, button2 the neutral button and button3 the negative button.
     * Each callback may be null, and every string must be non-null for the copies.
     */
    public static void showThreeButtonPopup(String uiTitle, String uiMessage,
                                            String uiButton1Text, String uiButton2Text, String uiButton3Text,
                                            final Callable<Void> button1Callback, final Callable<Void> button2Callback,
                                            final Callable<Void> button3Callback)
    {
        // Copy the strings for the UI thread:
        final String title =  new String(uiTitle);
        final String message = new String(uiMessage);
        final String button1 = new String(uiButton1Text);
        final String button2 = new String(uiButton2Text);
        final String button3 = new String(uiButton3Text);

        mActivity.get().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Show a three-button popup with a callback. That's "showThreeButtonPopup(title, message, button1, button2, button 3, callback1, callback2, callback3)"
                final AlertDialog dialog = new AlertDialog.Builder(mActivity.get(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                                        .setTitle(title)
                                        .setMessage(message)
                                        .setPositiveButton(button1, new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int whichButton)
                                            {
                                                if(button1Callback != null)
                                                {
                                                    try
                                                    {
                                                        button1Callback.call();
                                                    }
                                                    catch(Exception e)
                                                    {
                                                        Log.e("NoodleX", "Error in button1callback: " + e.toString());
                                                    }
                                                }
                                            }
                                        }).setNeutralButton(button2, new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int whichButton)
                                            {
                                                if(button2Callback != null)
                                                {
                                                    try
                                                    {
                                                        button2Callback.call();
                                                    }
                                                    catch(Exception e)
                                                    {
                                                        Log.e("NoodleX", "Error in button2callback: " + e.toString());
                                                    }
                                                }
                                            }
                                        }).setNegativeButton(button3, new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int whichButton)
                                            {
                                                if(button3Callback != null)
                                                {
                                                    try
                                                    {
                                                        button3Callback.call();
                                                    }
                                                    catch(Exception e)
                                                    {
                                                        Log.e("NoodleX", "Error in button3callback: " + e.toString());
                                                    }
                                                }
                                            }
                                        }).create();
                                        // The width check is attached to the positive button's row
                                        // when the dialog is shown, which is when the buttons have
                                        // a parent layout.
                                        dialog.setOnShowListener(new DialogInterface.OnShowListener()
                                        {
                                            public void onShow(DialogInterface dialogInterface)
                                            {
                                                verifyButtonWidths(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
                                            }
                                        });
                                        dialog.show();

                                        try
                                        {
                                            // If the positive button's parent is a LinearLayout,
                                            // the row is stacked vertically whatever its width. If
                                            // the cast or lookup fails, the exception is swallowed
                                            // and the default layout stays.
                                            LinearLayout buttonContainer = (LinearLayout) dialog.getButton(DialogInterface.BUTTON_POSITIVE).getParent();
                                            buttonContainer.setOrientation(LinearLayout.VERTICAL);
                                        }
                                        catch(Exception e) {}
            }
        });
    }

    public static void showToast(String message)
    {
        // Unlike the popup methods, this does not post to the UI thread, so the caller's thread
        // needs a Looper, normally the UI thread.
        Toast.makeText(mActivity.get(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * button1 is the positive button and button2 the negative button; unlike the three-button
     * version, there is no width check and no forced stacking.
     */
    public static void showTwoButtonPopup(String uiTitle, String uiMessage,
                                          String uiButton1Text, String uiButton2Text,
                                          final Callable<Void> button1Callback, final Callable<Void> button2Callback)
    {
        // Copy the strings for the UI thread:
        final String title =  new String(uiTitle);
        final String message = new String(uiMessage);
        final String button1 = new String(uiButton1Text);
        final String button2 = new String(uiButton2Text);

        mActivity.get().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Show a two-button popup with a two callbacks. That's "showTwoButtonPopup(title, message, button1, button2, callback1, callback2)"
                AlertDialog dialog = new AlertDialog.Builder(mActivity.get(), AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                                        .setTitle(title)
                                        .setMessage(message)
                                        .setPositiveButton(button1, new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int whichButton)
                                            {
                                                if(button1Callback != null)
                                                {
                                                    try
                                                    {
                                                        button1Callback.call();
                                                    }
                                                    catch(Exception e)
                                                    {
                                                        Log.e("NoodleX", "Error in button1callback: " + e.toString());
                                                    }
                                                }
                                            }
                                        }).setNegativeButton(button2, new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int whichButton)
                                            {
                                                if(button2Callback != null)
                                                {
                                                    try
                                                    {
                                                        button2Callback.call();
                                                    }
                                                    catch(Exception e)
                                                    {
                                                        Log.e("NoodleX", "Error in button2callback: " + e.toString());
                                                    }
                                                }
                                            }
                                        }).show();
            }
        });
    }

    /**
     * Watches the button's parent row until its first layout with nonzero width, then checks
     * whether the buttons overflow. If they do, it stacks them vertically, full width and
     * right-aligned, with the Space spacers removed. A null button or a parent that is not a
     * LinearLayout does nothing.
     */
    public static void verifyButtonWidths(Button button){
        if(button != null){
            if(button.getParent() instanceof LinearLayout){
                final LinearLayout linearLayout = (LinearLayout) button.getParent();

                linearLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
                {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                    {
                        // Layouts with zero width come before the row has been measured; the
                        // listener stays attached until a real width arrives.
                        if((right - left) > 0)
                        {
                            int linearLayoutWidth = linearLayout.getWidth();
                            int totalChildWidths = 0;
                            for (int i=0; i < linearLayout.getChildCount(); i++) {
                                totalChildWidths += linearLayout.getChildAt(i).getWidth();
                            }

                            // For example, with a row 600 px wide and buttons of 250, 250 and 200
                            // px, the total is 700 > 600, so the row is stacked; at 600 or less it
                            // is left horizontal.
                            if (totalChildWidths > linearLayoutWidth) {
                                linearLayout.setOrientation(LinearLayout.VERTICAL);

                                // Set the top padding to 0
                                linearLayout.setPadding(linearLayout.getPaddingLeft(), 0,
                                        linearLayout.getPaddingRight(), linearLayout.getPaddingBottom());

                                for (int i=0; i < linearLayout.getChildCount(); i++) {
                                    if (linearLayout.getChildAt(i) instanceof Button) {
                                        final Button buttonChild = (Button) linearLayout.getChildAt(i);

                                         /* Set buttons back to right justified now that buttons are
                                          * stacked vertically */
                                        buttonChild.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                                        LinearLayout.LayoutParams buttonLayoutParams = (LinearLayout.LayoutParams) buttonChild.getLayoutParams();
                                        buttonLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                                        buttonLayoutParams.gravity = Gravity.END | Gravity.RIGHT;
                                        // Setting new layout params triggers another layout pass
                                        // of the row.
                                        buttonChild.setLayoutParams(buttonLayoutParams);
                                    } else if (linearLayout.getChildAt(i) instanceof Space) {
                                        /* Remove spacers since they are unnecessary space now that
                                         * buttons are stacked vertically */
                                        linearLayout.removeViewAt(i);
                                        // Remove one from i to account for removed child.
                                        i = i-1;
                                    }
                                }
                            }
                            // Removed after the first measured layout whether or not it stacked,
                            // so the layout passes caused by the changes above do not run the
                            // check again.
                            linearLayout.removeOnLayoutChangeListener(this);
                        }
                    }
                });
            }
        }
    }
}
