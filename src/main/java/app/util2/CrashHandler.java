/*
 * Installs itself as the process-wide default uncaught exception handler. On a crash it writes a
 * text trace with device details to external storage, passes that file to CrashReporter, then
 * forwards the crash to the earlier handler or kills the process. init must run first, because it
 * captures the earlier default handler and the application context that every other method reads.
 * saveCrashLog sets crashFilePath, which sendCrashReport then reads, so the two must run in that
 * order. A timestamp in SharedPreferences lets at most one crash per minute be logged.
 */
package app.util2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    // 系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler defaultHandler;
    // 程序的Context对象
    private Context context;
    /**
     * Set by saveCrashLog only once the trace file's path is built; sendCrashReport sends nothing
     * while it is still null or empty.
     */
    private String crashFilePath;
    /**
     * Computed once at class load from the external storage root; every trace file is written into
     * this folder.
     */
    private static final String logDir = Environment.getExternalStorageDirectory().getPath()+"/电销电话/log/";
    // 单例模式
    private static CrashHandler instance = new CrashHandler();

    /**
     * 获取CrashHandler实例
     *
     * @return 实例
     */
    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * 保证只有一个CrashHandler实例
     */
    private CrashHandler() {

    }

    /**
     * 初始化
     *
     * @param context context
     */
    public void init(Context context) {
        // The identity check stops a second init call from storing this handler as its own
        // defaultHandler, which would make the fallback call back into itself.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
        // The application context is kept instead of the caller's, so an Activity passed in is not
        // held for the life of the process.
        this.context = context.getApplicationContext();
    }

    //捕捉异常并保存下来
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Crashes are logged only when the all-files storage permission is granted; otherwise they
        // go straight to the fallback.
        if (XXPermissions.isGranted(this.context, Permission.MANAGE_EXTERNAL_STORAGE)) {

            SharedPreferences sharedPreferences = context.getSharedPreferences("CRASH", Context.MODE_PRIVATE);
            long lastUpload = sharedPreferences.getLong("LastUpload", 0);
            long currentTime = System.currentTimeMillis();
            // A stored value of 0 means nothing has been logged yet. The window is 1000 * 60 =
            // 60000 ms: a crash 30 s after the last logged one is only passed on, while one 61 s
            // after is logged.
            if (lastUpload == 0 || currentTime - lastUpload > 1000 * 60) {
                try {
                    // String.valueOf turns a null message into the text "null", so the contains
                    // checks below never receive null.
                    String msg = String.valueOf(ex.getMessage());
                    // A message containing any of these fragments is skipped: nothing is written
                    // or sent and the timestamp stays as it was, but the finally block still
                    // forwards the crash.
                    if (msg.contains("java.lang.NullPointerException: NullPointerException in DoInvoke because of null receiver")) {

                    } else if (msg.contains("com.jalnevio.mvc.adapter.CommonChoiceListViewAdapter.getView(CommonChoiceListViewAdapter.jav")) {

                    } else if (msg.contains("reportSizeConfigurations: ActivityRecord not found for: Token")) {

                    } else if (msg.contains("java.lang.IndexOutOfBoundsException: Inconsistency detected. Invalid view holder adapter positionViewHolder")) {

                    } else if (msg.contains("androidx.recyclerview.widget.RecyclerView$Recycler.tryGetViewHolderForPositionByDeadline")) {

                    } else if (msg.contains("Cannot call this method while RecyclerView is computing a layout or scrolling androidx.recyclerview.widget.RecyclerView")) {

                    } else if (msg.contains("Failure delivering result ResultInfo")) {

                    } else if (msg.contains("Unable to add window -- token") && msg.contains("is not valid; is your activity running")) {

                    } else if (msg.contains("java.lang.IllegalArgumentException: pointerIndex out of range")) {

                    } else {
                        this.saveCrashLog(ex);

                        // Must follow saveCrashLog, which sets the crashFilePath this call reads.
                        this.sendCrashReport();
                        SharedPreferences.Editor spEditor = sharedPreferences.edit();
                        // The timestamp is stored only after a report has been produced. commit
                        // writes synchronously, so the value is saved before the process ends.
                        spEditor.putLong("LastUpload", System.currentTimeMillis());
                        spEditor.commit();
                        // Delays the hand-off in the finally block by three seconds.
                        Thread.sleep(3000);
                    }
                } catch (Exception e) {

                } finally {
                    // Runs on every path through the try, including skipped messages and
                    // exceptions thrown while logging, so the crash is always forwarded or the
                    // process is killed.
                    if (defaultHandler != null){
                        defaultHandler.uncaughtException(thread, ex);
                    }
                    else{
                        // 退出程序
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
            } else {
                passToDefault(thread, ex);
            }
        } else {
            passToDefault(thread, ex);
        }
    }

    /**
     * Same hand-off as the finally block: the handler that init found, if there was one, otherwise
     * the process is killed.
     */
    private void passToDefault(Thread thread, Throwable ex) {
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Writes one labeled line per item: the identifier from DeviceUtils.getUmid, the login phone
     * number, app version name and code, OS release and SDK level, manufacturer, model and
     * supported ABIs. A failed package lookup throws here, and saveCrashLog's catch absorbs it.
     */
    private void writeDeviceInfo(PrintWriter pw) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        DeviceUtils.getInstance();
        pw.print("MAC："); pw.println(DeviceUtils.getUmid(this.context));
        pw.print("手机号："); pw.println(LoginPrefs.getPhoneNumber(this.context));
        pw.print("App版本号: "); pw.print(pi.versionName); pw.print(" _  版本序号："); pw.println(pi.versionCode);
        //os版本號
        pw.print("OS版本："); pw.print(android.os.Build.VERSION.RELEASE);
        //os的SDk 版本號
        pw.print(" _  SDK版本："); pw.println(android.os.Build.VERSION.SDK_INT);
        //手機廠商
        pw.print("手机厂商："); pw.println(android.os.Build.MANUFACTURER);
        //手機型號
        pw.print("手机型号："); pw.println(android.os.Build.MODEL);
        //CPU  ABI
        pw.print("CPU ABI: "); pw.println(Arrays.toString(Build.SUPPORTED_ABIS));
    }

    private void saveCrashLog(Throwable ex) {
        // When external storage is not mounted nothing is written and crashFilePath keeps its
        // previous value.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return;
        }
        File d = new File(logDir);
        if (!d.exists()) {
            d.mkdirs();
        }
        long timestamp = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = sdf.format(new Date(timestamp));
        // The name is "crash" plus the time to the second plus ".trace", so two crashes in the
        // same second share a name and FileWriter overwrites the first file.
        crashFilePath = logDir + "crash" + time + ".trace";
        File file = new File(crashFilePath);

        try {
            // Any failure while opening or writing, including one from writeDeviceInfo, is caught
            // and dropped.
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            pw.println(time);
            writeDeviceInfo(pw);
            pw.println();
            // The stack trace follows the time line, the device block and a blank line.
            ex.printStackTrace(pw);
            pw.close(); // close the stream
        } catch (Exception e) {

        }
    }

    /**
     * Builds a one-line summary of app and device versions separated by asterisks. It sends that
     * summary and the trace path through CrashReporter, under a fixed prefix plus the login phone
     * number.
     */
    private void sendCrashReport() throws PackageManager.NameNotFoundException {
        if(TextUtils.isEmpty(crashFilePath)) return;
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        //app版本號
        String appVer = pi.versionName;
        int appVerInt = pi.versionCode;
        //os版本號
        String OsVer = android.os.Build.VERSION.RELEASE;
        //os的SDk 版本號
        int OsSDKver = android.os.Build.VERSION.SDK_INT;
        //手機廠商
        String manufacturer = android.os.Build.MANUFACTURER;
        //手機型號
        String model = android.os.Build.MODEL;
        String deviceInfo = "App版本号: " + appVer + "      版本序号："+ appVerInt + " *****  " +
                "OS版本："+ OsVer + "      SDK版本："+OsSDKver
                +"  *****    手机厂商：" + manufacturer + "   *****   手机型号：" + model + "  *****   ";
        CrashReporter.getInstance().sendReport("电销电话-"+LoginPrefs.getPhoneNumber(context),deviceInfo,crashFilePath);
    }
}
