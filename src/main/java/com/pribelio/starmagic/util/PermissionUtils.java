/*
 * Checks whether the app may draw over other apps or holds a given runtime permission, and opens
 * the system screen with this app's details. The overlay check branches on API level: from 19 it
 * reads an app-op through checkAppOp, which finds AppOpsManager.checkOp by reflection, and below
 * 19 it asks PackageManager about the manifest permission. All methods are static and share no
 * state besides the log tag.
 */
package com.pribelio.starmagic.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import com.pribelio.starmagic.tool.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 权限相关工具
 * （1）检测浮层权限及其他权限是否已授予
 * （2）打开应用的权限设置界面
 */
public class PermissionUtils {
    public static String TAG = "PermissionUtil"; // 打印日志时，用于区分属于哪些信息

    /**
     * 检测当前使用的手机是否拥有浮层权限
     * @param context 上下文
     * @return false 表示没有权限 true 表示有权限[该应用可以在其他 APP 上面显示内容了]
     */
    public static boolean isOverlayPermissionGranted(Context context) {
        boolean hasPermission = false;

        if (Build.VERSION.SDK_INT >= 19) {
            try {
                // Any reflection or invocation failure is caught here and leaves the result false.
                hasPermission = checkAppOp(context, 24);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            String pkgName = context.getPackageName();
            int permissionUid = context.getPackageManager().checkPermission(
                    "android.permission.SYSTEM_ALERT_WINDOW", pkgName);
            if (PackageManager.PERMISSION_GRANTED == permissionUid)
                hasPermission = true;
        }
        return hasPermission;
    }

    public static boolean checkAppOp(Context context, int opId) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
        AppOpsManager aom = (AppOpsManager)context.getSystemService("appops");
        Class c = aom.getClass();
        // checkOp(int, int, String) is looked up on the runtime class and invoked with the op id,
        // the caller's uid from Binder and the application package name; the boxed int result is
        // then unboxed.
        Method checkOp = c.getMethod("checkOp", Integer.TYPE, Integer.TYPE, String.class);
        int perm = ((Integer)checkOp.invoke(aom, opId, Binder.getCallingUid(),
                context.getApplicationContext().getPackageName())).intValue();
        // Any mode other than MODE_ALLOWED, such as ignored, errored or default, counts as not
        // granted.
        if (perm != AppOpsManager.MODE_ALLOWED) {
            return false;
        }
        return true;
    }

    /**
     * 打开手机的权限设置项
     * @param context 上下文
     * @param packageName 自己的包名
     */
    public static void openAppSettings(Context context, String packageName) {
        Intent intent = new Intent();
        String gingerbread = "com.android.settings.ApplicationPkgName";
        String froyo="pkg";
        final int apiLevel = Build.VERSION.SDK_INT;

        // From API 9 the details action is given a package: URI; older levels address
        // InstalledAppDetails directly and pass the package name under the extra key that level
        // reads, "pkg" on 8 and the longer key otherwise.
        if(apiLevel>=9){ //Build.VERSION_CODES.GINGERBREAD
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", packageName, null);
            intent.setData(uri);
        }else{ //Build.VERSION_CODES.FROYO
            final String pkgName = (apiLevel == 8 ? froyo : gingerbread);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra(pkgName, packageName);
        }

        context.startActivity(intent);
    }

    /**
     * 检测当前所使用的手机是否拥有 permmission 该字段所表示的权限
     * @param context 上下文
     * @param permission 要被查证的权限字段
     * @return 如果拥有则返回 true 反正返回 false
     */
    public static boolean hasPermission(Context context, String permission)
    {
        boolean hasPermission = true;
        // Anything but PERMISSION_GRANTED gives false, and every call logs the permission with its
        // outcome.
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
        {
            hasPermission = false;
        }

        Logger.logInfo(TAG, "permission:" + permission + " grant:" + hasPermission);
        return hasPermission;
    }
}
