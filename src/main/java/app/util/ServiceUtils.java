/*
 * Starts or stops a service only after checking whether the system lists it as running.
 * isServiceRunning asks ActivityManager for the running services and looks for one whose package
 * matches this app and whose class name matches the given class. The public methods then call
 * startService or stopService with an explicit Intent for that class.
 */
package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

/**
 * @description:Security method, verify the Service is running
 */
public class ServiceUtils {
    /**
     * verify the Service whether is running
     *
     * @param clsService Service Name
     * @return true：running false：stop
     */
    private static boolean isServiceRunning(Context context, Class<?> clsService) {

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Integer.MAX_VALUE asks for as many entries as the system will return.
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);

        String packageName = context.getPackageName();
        String className = clsService.getName();

        boolean isRunning = false;

        for (ActivityManager.RunningServiceInfo service : serviceList) {
            // Matching the package as well as the class name keeps a same-named class in another
            // app from counting. The loop stops at the first match.
            if ((packageName.equals(service.service.getPackageName())) && (className.equals(service.service.getClassName()))) {
                isRunning = true;
                break;
            }
        }

        return isRunning;
    }

    /**
     * security method to verify before starting Service
     *
     * @param clsService Service Name
     */
    public static void startServiceSafely(Context context, Class<?> clsService) {
        if (!isServiceRunning(context, clsService)) {
            Intent intent = new Intent(context, clsService);
            Log.d("ServiceUtils", "Starting Service: " + clsService.getSimpleName());
            context.startService(intent);
        } else {
            Log.i("ServiceUtils", "Service: " + clsService.getSimpleName() + " already running !!!!!");
        }

    }

    /**
     * stop Service if it is running
     *
     * @param clsService Service Name
     */
    public static void stopServiceIfRunning(Context context, Class<?> clsService) {
        if (isServiceRunning(context, clsService)) {
            Intent intent = new Intent(context, clsService);
            Log.d("ServiceUtils", "Starting Service: " + clsService.getSimpleName());
            context.stopService(intent);
        } else {
            Log.i("ServiceUtils", "Service: " + clsService.getSimpleName() + " not running !!!!!");
        }

    }
}
