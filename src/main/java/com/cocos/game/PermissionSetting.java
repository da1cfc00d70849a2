/*
 * Holds the settings for one Android runtime permission request: request code, permission name,
 * dialog title and message, and the texts for granted or refused results. Each Init method
 * overwrites every field for one permission kind, so the most recent call decides which permission
 * the object describes. Before any call, the fields stay 0 and null.
 */
package com.cocos.game;

public class PermissionSetting {
    // Request codes used to identify the permission in the permission result callback
    public final static int REQUEST_ACCESS_PERMISSIONS_CODE = 1012;
    public final static int REQUEST_CAMERA_PERMISSIONS_CODE = 1011;
    public final static int REQUEST_RECORD_AUDIO_PERMISSIONS_CODE = 1010;
    /**
     * Set to one of the three request codes above, so a result callback can match the result back
     * to this setting.
     */
    protected int permissionRequestCode;
    protected String permissionString;
    protected String alertTitleString; // show message in Alert Dialog
    protected String alertMsgString; // show message in Alert Dialog
    protected String onPermissionsAccessStr; // 取得權限時需要更新的
    /**
     * Each Init method sets a distinct value here, naming which permission a result belongs to.
     */
    protected String permissionReturnTag;
    protected String onPermissionsDismissStr; // 沒取得權限時需要更新的

    public void InitAccessSetting(){
        permissionRequestCode = REQUEST_ACCESS_PERMISSIONS_CODE;
        // A standard Android permission name string.
        permissionString = "android.permission.WRITE_EXTERNAL_STORAGE";
        alertTitleString = "需要開啟存取權限！";
        alertMsgString = "如果關閉了存取權限就無法使用頭像上傳或截圖分享等功能囉！";
        onPermissionsAccessStr = "可以開心使用上傳頭像或截圖分享等功能啦！";
        permissionReturnTag = "permission.WriteExtermalStorageOriOSPhotoAlbum";
        onPermissionsDismissStr = "無法使用上傳頭像或截圖分享等相簿相關功能";
    }
    public void InitCameraSetting(){
        permissionRequestCode = REQUEST_CAMERA_PERMISSIONS_CODE;
        permissionString = "android.permission.CAMERA";
        alertTitleString = "需要開啟使用相機的權限！";
        alertMsgString = "如果關閉了使用相機權限就無法使用頭像上傳功能囉！";
        onPermissionsAccessStr = "可以開心拍照上傳自己的頭像啦！";
        permissionReturnTag = "permission.Camera";
        onPermissionsDismissStr = "無法拍照上傳屬於自己的頭像";
    }
    public void InitRecordAudioSetting(){
        permissionRequestCode = REQUEST_RECORD_AUDIO_PERMISSIONS_CODE;
        permissionString = "android.permission.RECORD_AUDIO";
        alertTitleString = "需要開啟麥克風權限！";
        alertMsgString = "如果關閉了麥克風權限就無法使用語音相關功能囉！";
        onPermissionsAccessStr = "可以開心用語音一起玩樂啦！";
        permissionReturnTag = "permission.RECORD_AUDIO";
        // Text shown when the microphone permission is not granted.
        onPermissionsDismissStr = "很遺憾最終我們沒能走到一起 :((";
    }
}
