package com.calrevio.gmailwidget.util;

import android.app.Activity;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.calrevio.gmailwidget.R;
import com.calrevio.gmailwidget.activity.PermissionActivity;

import java.util.ArrayList;
import java.util.List;

public class PermissionsHelper {
    /**
     * Callers compare this with the request code in onRequestPermissionsResult to recognise
     * results of the requests made here.
     */
    public static final int REQUEST_PERMISSION_CODE = 124;

    /**
     * This method will post a notification that opens the permission request Activity
     * in case if we don't have the given permission at the moment.
     *
     * @param context     Pass Context from which we call this method, it will be used to retrieve
     *                    Application context and to check permissions.
     */
    public static void requestPermission(Context context, String permission) {

        // When the permission is already granted, nothing is posted.
        if (ContextCompat.checkSelfPermission(context,
                                              permission) == PackageManager.PERMISSION_DENIED) {
            Intent intent = new Intent(context, PermissionActivity.class);
            // The extra EXTRA_PERMISSION carries the permission name to PermissionActivity.
            intent.putExtra(PermissionActivity.EXTRA_PERMISSION, permission);

            // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching pending intent
            // instead of keeping the old ones. The request code keeps one per permission.
            PendingIntent pIntent = PendingIntent.getActivity(context, /* Request code */ permission.hashCode(), intent,
                                                              PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            int smallIcon = android.R.drawable.stat_sys_warning;
            String bigText = context.getString(R.string.notification_app_permission_text);
            Notification.Builder builder = new Notification.Builder(context.getApplicationContext());
            builder.setSmallIcon(smallIcon);
            builder.setContentTitle(context.getString(R.string.notification_app_permission_title));
            builder.setContentText(bigText);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentIntent(pIntent);
            // The collapsed notification shows the single-line content text. The expanded
            // notification shows the full text.
            builder.setStyle(new Notification.BigTextStyle().bigText(bigText));
            Notification notification = builder.build();
            // The notification is removed once the user taps it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // The id comes from the permission name, so repeated calls for the same permission
            // replace one notification instead of stacking. Different permissions get separate
            // notifications unless their hashes collide.
            notificationManager.notify(permission.hashCode(), notification);
        }
    }


    /**
     * This method will request permission. Check the result code to
     * {@link PermissionsHelper#REQUEST_PERMISSION_CODE}.
     *
     * @param permissions a list that contains Manifest.permissions to be requested
     * @param fragment    context to check and request permission
     * @return true if all permissions have already been granted and false otherwise
     */
    public static boolean requestPermissionIfNecessary(List<String> permissions, Fragment fragment) {

        ArrayList<String> permissionsToBeRequested = new ArrayList<>();
        for (String permission : permissions) {
            boolean shouldRequest = ContextCompat.checkSelfPermission(fragment.getActivity(), permission)
                    == PackageManager.PERMISSION_DENIED;
            if (shouldRequest) {
                permissionsToBeRequested.add(permission);
            }
        }
        if (permissionsToBeRequested.size() == 0) {
            return true;
        } else {
            FragmentCompat.requestPermissions(fragment,
                    permissionsToBeRequested.toArray(new String[permissionsToBeRequested.size()]), REQUEST_PERMISSION_CODE);
        }
        return false;
    }

    /**
     * Activity counterpart of the fragment overload, with the same rules. The result is delivered
     * to the activity's onRequestPermissionsResult.
     */
    public static boolean requestPermissionIfNecessary(ArrayList<String> permissions, Activity activity) {
        ArrayList<String> permissionsToBeRequested = new ArrayList<>();
        for (String permission : permissions) {
            boolean shouldRequest = ContextCompat.checkSelfPermission(activity, permission)
                    == PackageManager.PERMISSION_DENIED;
            if (shouldRequest) {
                permissionsToBeRequested.add(permission);
            }
        }
        if (permissionsToBeRequested.size() == 0) {
            return true;
        } else {
            ActivityCompat.requestPermissions(activity,
                    permissionsToBeRequested.toArray(new String[permissionsToBeRequested.size()]), REQUEST_PERMISSION_CODE);
        }
        return false;
    }
}
