/*
 * Splash screen that asks for startup permissions, then sets up crash reporting and opens either
 * the lock screen or the main screen. onStart calls requestStartupPermissions, which goes straight
 * to startMainFlow when the first permission is already granted and otherwise requests the whole
 * set; onRequestPermissionsResult then either finishes the activity or continues to startMainFlow.
 * The permission count doubles as the request code, so the field must be set before the request is
 * sent.
 */
package cwm.jhy.cwm;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class Activity_startup extends Activity {

    private int permissionCount = 0;

    /**
     * Reads the process name from /proc/<pid>/cmdline; that file has no newline, so readLine
     * returns its whole content, and trim strips the trailing NUL characters. Returns null on any
     * error.
     */
    private static String readProcessName(int pid) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String procName = in.readLine();
            if (!TextUtils.isEmpty(procName)) {
                procName = procName.trim();
            }
            return procName;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private void startMainFlow()
    {
        Context ctx = getApplicationContext();

        final String pkgName = ctx.getPackageName();
        final String procName = readProcessName(Process.myPid());
        // 自定义策略，可改可不改
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(ctx);
        strategy.setAppChannel("华为");
        // A null name counts as the main process, so reports upload unless another process is
        // positively identified.
        boolean isMainProc = procName == null || procName.equals(pkgName);
        strategy.setUploadProcess(isMainProc);
        // 初始化 Bugly
        CrashReport.initCrashReport(getApplicationContext(),
                "YOUR_BUGLY_APP_ID", true,strategy);


        Intent intent = new Intent();
        SharedPreferences lock = getSharedPreferences ( "safelock" , MODE_PRIVATE );
        // With the safe lock on, the lock screen opens first with the isEnter extra set; otherwise
        // the main screen opens directly.
        if ( lock.getBoolean ( "isOpen" ,  false) ){

            intent.setClass ( Activity_startup.this, Activity_lock.class );
            intent.putExtra("isEnter",true);
        }else {
            intent.setClass ( Activity_startup.this
                    , Activity_all_main.class );
        }

        // Waits 800 ms so the splash shows, then switches with no transition animation and
        // finishes so back does not return here.
        new Handler().postDelayed(new Runnable() {

            public void run() {

                startActivity(intent);
                overridePendingTransition(0,0);
                Activity_startup.this.finish();
            }

        },800);
    }

    public void requestStartupPermissions(String[] permissions)
    {
        if(permissions!=null){
            permissionCount = permissions.length;
            // Only the first permission, storage write, decides whether to ask; with the eight
            // entries passed from onStart the request code becomes 8.
            if(ActivityCompat.checkSelfPermission(Activity_startup.this
                    ,permissions[0])!=PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(Activity_startup.this
                        , permissions, permissionCount);
            }
            else startMainFlow();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false without calling super, so the activity's default key handling, including
        // back, is skipped during the splash.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode
            , String[] permissions, int[] grantResults)
    {
        if(requestCode==permissionCount)
        {
            // A cancelled request comes back with no results, which counts as a refusal.
            if(grantResults.length==0)
                grantResults=new int[]{PackageManager.PERMISSION_DENIED};
            for(int i=0;i<grantResults.length;i++)
            {
                // Only the first result decides; refusing any other permission still continues to
                // startMainFlow.
                if(i==0&&grantResults[i]!=PackageManager.PERMISSION_GRANTED)
                {
                    Toast.makeText(Activity_startup.this
                            ,"请求权限失败！您必须允许储存权限！",Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
            }
            startMainFlow();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        requestStartupPermissions(new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_SETTINGS,Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.READ_LOGS });
    }
}
