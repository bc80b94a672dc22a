/*
 * Checks and requests location permissions for an Activity and reports the outcome through an
 * OnPermissionListener. When everything is already granted, the listener is called at once.
 * Otherwise the listener is stored in the singleton and the system dialog is opened. The host must
 * then forward its permission result to onRequestPermissionsResult, which reports to that stored
 * listener. Both check methods share the one stored listener and the one request code, so only the
 * most recent request's listener hears a result.
 */
package cn.alralio.uhfmagicrf.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {
    //请求权限的回调
    private OnPermissionListener mPermissionListener;

    /**
     * Request code for every request made here; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private static final int PERMISSION_REQ_ID = 39;

    private static PermissionUtil instance = null;

    private PermissionUtil(){

    }

    public static PermissionUtil getInstance() {
        if (instance == null) {
            synchronized (PermissionUtil.class) {
                if (instance == null) {
                    instance = new PermissionUtil();
                }
            }
        }
        return instance;
    }

    /**
     * 获取定位权限
     * @param activity
     * @param listener
     */
    public void checkLocationPermission(Activity activity, OnPermissionListener listener) {
        // Stays true only if both location permissions are already granted; any missing one sets
        // it to false and defers the answer to the system dialog.
        boolean result = true;
        List<String> permissions = new ArrayList<>();

        if (activity != null) {
            if(PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

                result = false;
            }
            if(PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                result = false;
            }
            if (permissions.size() > 0) {
                // 注册监听事件
                mPermissionListener = listener;
                // 如果不具有相应的权限，就向用户请求该权限
                ActivityCompat.requestPermissions(activity, permissions.toArray(new String[]{}), PERMISSION_REQ_ID);
            }
        }
        // A null activity skips every check and leaves result true, so the listener is told
        // success without anything having been checked.
        if ( listener != null && result) {
            listener.onCompleted(true,"");
        }

    }

    /**
     * 获取后台定位权限
     * @param activity
     * @param listener
     */
    public void checkAlwaysLocationPermission(Activity activity, OnPermissionListener listener) {
        List<String> permissions = new ArrayList<>();
        // Before Android 10 (Q) background location is not a separate permission, so the list
        // stays empty and the listener below reports success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            if (activity != null) {
                if(PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                }
                if (permissions.size() > 0) {
                    // 注册监听事件
                    mPermissionListener = listener;
                    // 如果不具有相应的权限，就向用户请求该权限
                    ActivityCompat.requestPermissions(activity, permissions.toArray(new String[]{}), PERMISSION_REQ_ID);
                }
            }
        }
        if ( permissions.size() == 0 && listener != null) {
            listener.onCompleted(true,"");
        }
    }



    /**
     * Also true on versions below Q, where background access comes with ordinary location
     * permission.
     */
    public boolean grantedAlwaysLocation(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        return true;
    }


    /**
     * 无论权限申请是否成功，都要把处理结果返回给插件
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results from other requests, and empty results such as from an interrupted dialog, are
        // dropped without calling the listener.
        if(requestCode == PERMISSION_REQ_ID
                && grantResults != null && grantResults.length > 0) {
            boolean result = true;
            // Stops at the first denial and reports only that permission's message. For example,
            // results granted and denied report the second permission.
            for(int i = 0; i < grantResults.length; i++) {
                if(PackageManager.PERMISSION_GRANTED == grantResults[i]) {
                    continue;
                } else {
                    result = false;
                    if (mPermissionListener != null) {
                        mPermissionListener.onCompleted(false, getPermissionMsg(permissions[i]));
                    }
                    break;
                }
            }
            if (result && mPermissionListener != null) {
                mPermissionListener.onCompleted(true,"");
            }
        }
    }

    /**
     * Turns a permission name into a user message. Names not listed, including
     * ACCESS_BACKGROUND_LOCATION, give an empty string.
     */
    private String getPermissionMsg(String msg) {
        if (msg.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return "存储卡写权限被禁止啦！";
        } else if(msg.equals(Manifest.permission.CAMERA)){
            return "相机权限被禁止啦！";
        } else if(msg.equals(Manifest.permission.RECORD_AUDIO)){
            return "麦克风权限被禁止啦！";
        }  else if(msg.equals(Manifest.permission.READ_EXTERNAL_STORAGE)){
            return "存储卡读权限被禁止啦！";
        }  else if(msg.equals(Manifest.permission.ACCESS_FINE_LOCATION)){
            return "定位权限被禁止啦！";
        }  else if(msg.equals(Manifest.permission.ACCESS_COARSE_LOCATION)){
            return "定位权限被禁止啦！";
        }  else if(msg.equals(Manifest.permission.BLUETOOTH)){
            return "蓝牙权限被禁止啦！";
        }
        return "";
    }

    /**
     * state is true when all requested permissions are granted. The string is then empty;
     * otherwise it holds the message for the first denied permission.
     */
    public interface OnPermissionListener{
        void onCompleted(boolean state, String permission);
    }

}
