/*
 * Keeps one shared instance that holds two directory paths, each ending in a separator: a hidden
 * folder on external storage and the app's private files directory. Until Init runs, both getters
 * return empty strings.
 */
package com.cocos.game;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class UUIDManager {

    // Singleton.
    private static UUIDManager s_instance;
    /**
     * Checks for null outside the lock and again inside it, so that only the first caller creates
     * the instance.
     */
    public  static UUIDManager GetInstance(){
        if( s_instance == null )    {
            synchronized( UUIDManager.class )   {
                if( s_instance == null )  {
                    s_instance = new UUIDManager();
                }
            }
        }
        return s_instance;
    }

    /**
     * After this call, the next GetInstance builds a fresh instance whose paths stay empty until
     * Init is called again.
     */
    public static void DestoryInstance(){
        if( s_instance != null )    {
            synchronized( UUIDManager.class )   {
                s_instance = null;
            }
        }
    }

    private UUIDManager(){} // 防止外部调用

    private final static String TAG   = "UUIDManager";

    private String              m_devicePathStr = "";     // 文件存放的目录路径, 设备
    private String              m_appPathStr    = "";     // 文件存放的目录路径, 应用路径，私有空间
    public String GetAppPath(){
        return m_appPathStr;
    }
    public String GetDevicePath(){
        return m_devicePathStr;
    }

    // 需要初始化获取存储目录，读写权限
    public void Init(Context context){
        // The device path is set only when external storage is mounted; otherwise it keeps its
        // previous value.
        if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(Environment.getExternalStorageState())) {
            // 在sd卡上
            File rootDir = new File(               Environment.getExternalStorageDirectory().getAbsolutePath(), ".igs.vigor");
            m_devicePathStr = rootDir.getAbsolutePath() + File.separator;

            // Creates the folder, along with any missing parent folders, when it does not yet
            // exist.
            if( rootDir.exists() == false ){
                rootDir.mkdirs();
            }
        }

        File appDir = context.getFilesDir();
        // The trailing separator lets callers append a file name directly.
        m_appPathStr = appDir.getAbsolutePath() + File.separator;
    }
}
