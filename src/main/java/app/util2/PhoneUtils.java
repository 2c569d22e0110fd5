/*
 * Static helpers for the app: phone-number checks and normalization, date parsing and formatting,
 * number formatting, call-status label styling, call-quota and permission dialogs, clipboard
 * copies and intent launches, and device-info JSON strings. Most string-date helpers go through
 * parseCalendar, which picks a pattern by string length and returns a cleared Calendar when
 * parsing fails, so the formatters get a value instead of null. Relative-day labels come from
 * daysBetween, which truncates both dates to local midnight before dividing. Two static fields
 * hold process-wide state: wechatIntent, written by both chat-launching methods, and
 * lastClickTime, read and updated by isNotFastClick. Dialog flows pass button clicks to private
 * callbacks that open the settings screen or the VIP page.
 */
package app.util2;

import app.callpopup.CallRecordStore;
import app.loading.DialogHelper;
import app.loading.MessageDialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.jalnevio.se.LoginActivity;
import com.jalnevio.se.MyPermission;
import com.jalnevio.se.R;
import com.jalnevio.se.VipPayActivity;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneUtils {
    //获取应用名称
    public static String getAppName(Context context) {
        try {
            // labelRes is the string resource id of the application label. When the label is a
            // literal rather than a resource, the id is 0 and getString throws. That exception,
            // like any other failure in the lookup, makes the method return null.
            int labelRes = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.labelRes;
            return TextConverter.convert(context.getResources().getString(labelRes));
        } catch (Exception e) {
            return null;
        }
    }
    //校验是否为手机号码
    public static boolean isMobileNumber(String phoneNumber) {
        // A null argument throws here, before the isEmpty check below. The nested calls try each
        // listed prefix in turn, at most once each, so a number carrying one of these prefixes is
        // matched without it.
        if (phoneNumber.startsWith("125831") || phoneNumber.startsWith("125832") || phoneNumber.startsWith("125833")
                || phoneNumber.startsWith("20133")) {
            phoneNumber = removePrefix(removePrefix(removePrefix(removePrefix(phoneNumber, "125831"), "125832"), "125833"), "20133");
        }
        // The pattern requires exactly 11 digits starting with 1, and the second digit limits the
        // third. For example, after 14 only 0 or 4-9 may follow, and after 16 only 2, 5, 6 or 7. A
        // number whose second digit is 2 never matches, because 2 is not in the second-digit
        // alternatives.
        return !TextUtils.isEmpty(phoneNumber) && phoneNumber.matches("^1(3\\d|4[04-9]|5[0-35-9]|6[2567]|7[0-5678]|8\\d|9[01235-9])\\d{8}$");
    }
    //校验是否为固话号码
    public static boolean isLandlineNumber(String phoneNumber) {
        // The pattern allows an optional area code (a 0 plus 2 or 3 digits), then a 7-8 digit
        // local part starting with 2-9, then up to 6 more digits. For example, "02087654321"
        // splits into 020 and 87654321 and matches. Because the local group can repeat, longer
        // digit runs can also pass.
        return !TextUtils.isEmpty(phoneNumber) && phoneNumber.matches("^(0[0-9]{2,3})?([2-9][0-9]{6,7})+([0-9]{1,6})?$");
    }

    //获取影音文件时间长度（单位秒）
    public static int getMediaDurationSeconds(String filePath) throws IOException {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // A file that cannot be opened throws here, and the catch returns 0 instead of
            // rethrowing.
            mmr.setDataSource(filePath);
            // METADATA_KEY_DURATION is a millisecond count held as a string. When it is absent,
            // parseLong receives null and throws, which also ends in 0.
            long duration = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            // Dividing by 1000.0 keeps the fraction so that Math.round gives the nearest whole
            // second. For example, 61500 ms gives 62.
            return (int) Math.round(duration/1000.0);
        }catch(Exception ex) {
            ex.printStackTrace();
            return 0;
        }finally{
            // The finally block releases the retriever on the success path and on the failure path
            // alike.
            mmr.release();
        }
    }

    //读取assets中的颜色列表，每行一项
    public static String[] readColorAsset(Context context) {
        StringBuilder builder = new StringBuilder();
        try {
            AssetManager assets = context.getAssets();
            // Reads the asset named "color" one line at a time and joins the lines with a carriage
            // return, so the split below gives one entry per line. An empty asset gives an array
            // holding one empty string, and an IOException gives null.
            BufferedReader reader = new BufferedReader(new InputStreamReader(assets.open("color")));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append("\r");
            }
            return builder.toString().split("\r");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The pattern pads month, day and time fields to two digits, so month index 7 at 09:05:03
     * prints as 08月07日 09:05:03. A new SimpleDateFormat is made on each call and uses the default
     * locale and time zone.
     */
    public static String formatMonthDayTime(Calendar dateTime){
        return new SimpleDateFormat("MM月dd日 HH:mm:ss").format(dateTime.getTime());
    }
    /**
     * When the string cannot be parsed, parseCalendar returns its cleared Calendar, so the result
     * shows the epoch date rather than an error.
     */
    public static String formatMonthDayTimeStr(String dateTimeStr){
        Calendar dateTime=parseCalendar(dateTimeStr);
        return formatMonthDayTime(dateTime);
    }
    /**
     * Calendar.MONTH is zero-based, hence the +1. No padding is added, so month index 7 and day 7
     * print as 8月7日.
     */
    public static String formatMonthDay(Calendar dateTime){
        int month = dateTime.get(Calendar.MONTH) + 1;
        int day = dateTime.get(Calendar.DATE);
        String result = month + "月" + day + "日";
        return result;
    }
    public static String formatHourMinute(String dateTimeStr){
        Calendar dateTime=parseCalendar(dateTimeStr);
        return new  SimpleDateFormat("HH:mm").format(dateTime.getTime());
    }
    public static String formatDate(Calendar dateTime){
        return new  SimpleDateFormat("MM-dd").format(dateTime.getTime());
    }
    public static String formatDateTime(Calendar dateTime){
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dateTime.getTime());
    }
    public static String formatDateTimeStr(String dateTimeStr){
        Calendar dateTime=parseCalendar(dateTimeStr);
        return formatDateTime(dateTime);
    }
    public static String formatIsoDate(Calendar dateTime){
        try {
            return new SimpleDateFormat("yyyy-MM-dd").format(dateTime.getTime());
        } catch (Exception ex) {
            return "2020-12-12";
        }
    }
    /**
     * The Date is wrapped in a Calendar so that formatIsoDate's yyyy-MM-dd output can be reused.
     */
    public static String formatDateValue(Date date){
        Calendar dateTime = Calendar.getInstance();
        dateTime.setTime(date);
        return formatIsoDate(dateTime);
    }
    public static String formatDateStr(String dateTimeStr){
        Calendar dateTime=parseCalendar(dateTimeStr);
        return formatIsoDate(dateTime);
    }
    public static String formatYearChineseDate(Calendar dateTime){
        int year = dateTime.get(Calendar.YEAR);
        int month = dateTime.get(Calendar.MONTH) + 1;
        int day = dateTime.get(Calendar.DATE);
        String result = year + "年" + month + "月" + day + "日";
        return result;
    }
    public static String formatYearChineseDateStr(String dateTimeStr){
        Calendar dateTime=parseCalendar(dateTimeStr);
        return formatYearChineseDate(dateTime);
    }
    /**
     * Subtracting 2000 gives a short year number without padding, so a year ending in 05 prints as
     * 5年. Years before 2000 come out negative.
     */
    public static String formatShortYearChinese(Calendar dateTime){
        int year = dateTime.get(Calendar.YEAR)-2000;
        int month = dateTime.get(Calendar.MONTH) + 1;
        int day = dateTime.get(Calendar.DATE);
        String result = year + "年" + month + "月" + day + "日";
        return result;
    }
    /**
     * Year, month and day are left unpadded, while hour, minute and second are padded to two
     * digits by hand. For example, 9 h 5 min 3 s becomes 09:05:03. No separator is placed between
     * 日 and the time.
     */
    public static String formatChineseDateTime(Calendar dateTime){
        int year = dateTime.get(Calendar.YEAR);
        int month = dateTime.get(Calendar.MONTH) + 1;
        int day = dateTime.get(Calendar.DATE);
        int hour = dateTime.get(Calendar.HOUR_OF_DAY);
        String m = hour < 10 ? "0" + hour : hour + "";
        int minute = dateTime.get(Calendar.MINUTE);
        String n = minute < 10 ? "0" + minute : minute + "";
        int second = dateTime.get(Calendar.SECOND);
        String s = second < 10 ? "0" + second : second + "";

        String result = year + "年" + month + "月" + day + "日" + m + ":" + n + ":" + s;
        return result;
    }
    /**
     * This repeats parseCalendar's length-based pattern choice. A null or unparseable string
     * throws inside the try and leaves the Calendar cleared. The relative label from
     * getRelativeDayLabel is empty unless the date is within two days of today.
     */
    public static String formatDateWithLabel(String dateTimeStr){
        Calendar dateTime = Calendar.getInstance();
        dateTime.clear();
        try {
            Date dt=new Date();
            SimpleDateFormat sdf;
            if (dateTimeStr.length()>10){
                sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }
            else{
                sdf=new SimpleDateFormat("yyyy-MM-dd");
            }
            Date dateStr=sdf.parse(dateTimeStr);
            dateTime.setTime(dateStr);
        }catch (Exception ex){

        }
        return formatChineseDateTime(dateTime)+getRelativeDayLabel(dateTime);
    }
    /**
     * Parsing works the same way as in parseCalendar, and failures leave a cleared Calendar. The
     * parsed value is then passed to formatExpireLabel.
     */
    public static String formatExpireDate(String dateTimeStr){
        Calendar dateTime = Calendar.getInstance();
        dateTime.clear();
        try {
            Date dt=new Date();
            SimpleDateFormat sdf;
            if (dateTimeStr.length()>10){
                sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }
            else{
                sdf=new SimpleDateFormat("yyyy-MM-dd");
            }
            Date dateStr=sdf.parse(dateTimeStr);
            dateTime.setTime(dateStr);
        }catch (Exception ex){

        }
        return formatExpireLabel(dateTime);
    }
    /**
     * The label depends on the whole-day distance from today, computed by daysBetween. Distances
     * of 0, ±1 and ±2 get fixed texts that start with a space. Larger gaps show the day count: 5
     * days ahead gives [还有 5 天], and 8 days past gives [已到期 8 天].
     */
    public static String formatExpireLabel(Calendar dateTime){
        Calendar pdt = Calendar.getInstance();
        String label="";
        int dayDifference=daysBetween(pdt.getTime(),dateTime.getTime());
        if(dayDifference==0){
            label=" [今天到期]";
        }else if(dayDifference==-1){
            label=" [昨天已到期]";
        }else if(dayDifference==-2){
            label=" [前天已到期]";
        }else if(dayDifference==1){
            label=" [明天即将到期]";
        }else if(dayDifference==2){
            label=" [后天即将到期]";
        }else if(dayDifference>2){
            label="[还有 "+dayDifference+" 天]";
        }else if(dayDifference<-2){
            // Subtracting the negative difference from 0 turns it into a positive day count, so -8
            // becomes 8.
            label="[已到期 "+(0-(dayDifference))+" 天]";
        }
        return PhoneUtils.formatYearChineseDate(dateTime)+label;
    }
    //两个日期之间的天数
    public static int daysBetween(Date smdate, Date bdate)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(smdate);
        cal.set( Calendar.HOUR_OF_DAY, 0 );
        cal.set( Calendar.MINUTE, 0 );
        cal.set( Calendar.SECOND, 0 );
        cal.set( Calendar.MILLISECOND, 0);
        smdate= cal.getTime();

        cal = Calendar.getInstance();
        cal.setTime( bdate );
        cal.set( Calendar.HOUR_OF_DAY, 0);
        cal.set( Calendar.MINUTE, 0);
        cal.set( Calendar.SECOND, 0);
        cal.set( Calendar.MILLISECOND, 0);
        bdate = cal.getTime();
        // The midnight-to-midnight gap is divided by 86400000 ms, one 24-hour day, and truncated
        // toward zero before the cast to int.
        long time = (bdate.getTime() - smdate.getTime()) / 86400000;
        return  (int) time;
    }
    /**
     * Only strings longer than 11 characters are changed, and only the first matching country-code
     * form is removed. substringRange returns "" when the string is too short, so such a
     * comparison simply fails. For example, "+86" followed by 11 digits is 14 characters long and
     * loses its first 3.
     */
    public static String normalizeChinaPhone(String givenPh){
        String resultPh=givenPh;
        if(resultPh.length()>11) {
            String zero_zero_86=substringRange(resultPh,0,4);
            String ph_86=substringRange(resultPh,0,3);
            String one_86=substringRange(resultPh,0,2);
            String one_zz_86=substringRange(resultPh,0,5);
            String zero_86=substringRange(resultPh,0,3);

            // 0086 is checked before the bare 86 form. Since 00186 starts with "00", it cannot be
            // caught by the two-character 86 check and still reaches its own branch.
            if(zero_zero_86.equals("0086")){
                resultPh = substringFrom(resultPh,4);
            }
            else if(ph_86.equals("+86")){
                resultPh = substringFrom(resultPh,3);
            }
            else if(one_86.equals("86")){
                resultPh = substringFrom(resultPh,2);
            }
            else if(one_zz_86.equals("00186")){
                resultPh = substringFrom(resultPh,5);
            }
            else if(zero_86.equals("086")){
                resultPh = substringFrom(resultPh,3);
            }
        }
        return resultPh;
    }

    //校验是否为数字
    public static boolean isDigits(String data) {
        java.util.regex.Pattern p = java.util.regex.Pattern.compile("[0-9]+");
        Matcher m = p.matcher(data);
        return m.matches();
    }

    //返回当月第一天的日历类
    public static Calendar getFirstDayOfMonth(Calendar dateTime){
        Calendar firstDay = (Calendar)dateTime.clone();
        int intCurrentDay = dateTime.get(Calendar.DAY_OF_MONTH);
        firstDay.add(Calendar.DAY_OF_MONTH, 1 - intCurrentDay);
        return firstDay;
    }

    //获取月份的最后一天
    public static Calendar getLastDayOfMonth(Calendar dateTime){
        Calendar lastDay = (Calendar)dateTime.clone();
        int intLastDay = lastDay.getActualMaximum(Calendar.DAY_OF_MONTH);
        lastDay.set(Calendar.DATE, intLastDay);
        return lastDay;
    }

    //将日历类转化为紧凑的日期字符串整型，例如20210807
    public static int toCompactDateInt(Calendar dateTime){
        String resultStr = new SimpleDateFormat("yyyyMMdd").format(dateTime.getTime());
        return roundToInt(resultStr);
    }

    //字符串解析为日期
    public static Calendar parseCalendar(String dateTimeStr){
        Calendar c = Calendar.getInstance();
        c.clear();
        try {
            Date dt=new Date();
            SimpleDateFormat sdf;
            if (dateTimeStr.length()>10){
                sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }
            else{
                sdf=new SimpleDateFormat("yyyy-MM-dd");
            }
            Date dateStr=sdf.parse(dateTimeStr);
            c.setTime(dateStr);
        }catch (Exception ex){

        }
        return c;
    }

    //返回紧凑的时间字符串
    public static String getCompactNow() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }
    // 返回当前日期字符串
    public static String getCurrentDate() {
        Date date = new Date();
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
    // 返回当前时间字符串
    public static String getNowDateTime() {
        Date date = new Date();
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    //字符串解析为毫秒时间戳
    public static long parseToMillis(String dateTimeStr){
        try {
            Calendar c = parseCalendar(dateTimeStr);
            return c.getTimeInMillis();
        } catch (Exception e) {
            return 0;
        }
    }
    //紧凑格式的字符串解析为日期
    public static Calendar parseCompactCalendar(String dateTimeStr){
        Calendar c = Calendar.getInstance();
        c.clear();
        try {
            Date dt=new Date();
            SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
            Date dateStr=sdf.parse(dateTimeStr);
            c.setTime(dateStr);
        }catch (Exception ex){

        }
        return c;
    }
    //字符串四舍五入
    public static int roundToInt(String numStr){
        return (int) Math.round(parseDoubleSafe(numStr));
    }
    //字符串转数值安全的
    public static double parseDoubleSafe(String numStr){
        try {
            numStr=numStr.replace(",","");
            if(numStr.equals("")){
                numStr="0";
            }
            return Double.parseDouble(numStr);
        } catch (Exception e) {
        }
        return 0;
    }
    /**
     * Minutes wrap at 60 and hours are dropped. For example, 3725000 ms is 62 minutes, which wraps
     * to 2, and 3725 seconds mod 60 is 5, giving 02:05.
     */
    public static String formatMillis(int millis){
        return String.format("%02d:%02d", millis / 60000 % 60, millis / 1000 % 60);
    }
    //将Double格式化为千分位字符串
    public static String formatThousandsDouble(Double dVal){
        return new  DecimalFormat("#,###").format(dVal);
    }
    //将带逗号的数值字符串格式化为千分位
    public static String formatThousandsStr(String dVal){
        try {
            dVal=dVal.replace(",","");
            dVal=formatThousandsDouble(Double.parseDouble(dVal));
        } catch (Exception e) {
        }
        return dVal;
    }
    //将整数格式化为千分位字符串
    public static String formatThousands(int intVal){
        return new  DecimalFormat("#,###").format(intVal);
    }
    //将Double格式化为百分比字符串
    public static String formatPercent(Double dVal){
        if (dVal.isNaN()){
            return "0%";
        }
        return new DecimalFormat("0%").format(dVal);
    }
    //将Double格式化为两位小数字符串
    public static String formatTwoDecimals(double val) {
        // Always shows two decimals, rounded half-even, and at least one integer digit. So 3.14159
        // gives 3.14 and .5 gives 0.50.
        return new DecimalFormat("#0.00").format(val);
    }
    //将Double转换为去掉末尾零的字符串（例如 10.100=10.1）
    public static String formatPlain(double val) {
        // String.valueOf gives the shortest decimal text for the double, and stripTrailingZeros
        // removes the trailing zeros. toPlainString avoids exponent form, so 100.0 becomes 100
        // rather than 1E+2.
        BigDecimal bigDecimal=new BigDecimal(String.valueOf(val));
        String strResult=bigDecimal.stripTrailingZeros().toPlainString();
        return strResult;
    }
    //将Double格式化为指定小数位数的字符串
    public static String formatWithDecimals(Double dVal,int decimalDigits){
        String pattern="###0";
        if (decimalDigits>0){
            pattern="###0"+".";
            for (int i=0;i<decimalDigits;i++){
                pattern=pattern+"0";
            }
        }
        return new  DecimalFormat(pattern).format(dVal);
    }
    //将字符串格式化为指定小数位数的字符串
    public static String formatWithDecimalsStr(String dValStr,int decimalDigits){
        // As in formatThousandsStr, unparseable input comes back with its commas already removed.
        try {
            dValStr=dValStr.replace(",","");
            dValStr=formatWithDecimals(Double.parseDouble(dValStr),decimalDigits);
        } catch (Exception e) {
        }
        return dValStr;
    }
    //获取当前版本号
    public static int getAppVersionCode(Context context) {
        int versionCode = 0;
        try {
            // Falls back to 0 when the package lookup throws NameNotFoundException.
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    //获取当前版本名称
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    //DP变PX(根据手机的分辨率从 dp 的单位 转成为 px(像素))
    public static int dpToPx(Activity context, int dp) {
        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return dp * metrics.densityDpi / 160;
    }

    //DP变PX(根据手机的分辨率从 dp 的单位 转成为 px(像素))
    public static int dpToPxFromContext(Context context, int dp) {
        // getActivity returns null when no Activity wraps the context, so this overload expects a
        // context that has an Activity underneath.
        Activity aActivity=PhoneUtils.getActivity(context);
        return dpToPx(aActivity,dp);
    }

    /**
     * Each status styler sets the background, text colour and label together. Stylers without an
     * icon clear the compound drawables, so an icon set earlier on the same TextView by another
     * styler is removed.
     */
    public static void styleDialCancelled(Context context,TextView tv){
        tv.setBackgroundResource(R.drawable.bg_mark_peru);
        tv.setTextColor(context.getResources().getColor(R.color.peruPrimaryDark));
        tv.setText("取消拨打");
        tv.setCompoundDrawables(null,null,null,null);
    }
    public static void styleDialing(Context context,TextView tv){
        tv.setBackgroundResource(R.drawable.bg_mark);
        tv.setTextColor(context.getResources().getColor(R.color.bluePrimary));
        tv.setText("拨打中");
        tv.setCompoundDrawables(null,null,null,null);
    }
    public static void styleNotConnected(Context context, TextView label, int phoneNo) {
        label.setBackgroundResource(R.drawable.bg_mark_orange);
        label.setTextColor(context.getResources().getColor(R.color.orangePrimaryDark));
        label.setText("未接通");
        Drawable icon=null;
        // phoneNo selects the icon variant: 1 and 2 get their own icons, and any other value gets
        // the generic one.
        if(phoneNo==1) {
            icon = context.getResources().getDrawable(R.mipmap.ic_unconnected_phone_1);
        }
        else if(phoneNo==2) {
            icon = context.getResources().getDrawable(R.mipmap.ic_unconnected_phone_2);
        }
        else {
            icon = context.getResources().getDrawable(R.mipmap.ic_unconnected_phone);
        }
        // setCompoundDrawables draws only drawables whose bounds are already set, so the bounds
        // are set to the icon's minimum size first.
        icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
        label.setCompoundDrawables(icon, null, null, null);
    }
    public static void styleCallFailed(Context context,TextView tv, int phoneNo) {
        tv.setBackgroundResource(R.drawable.bg_mark_red);
        tv.setTextColor(context.getResources().getColor(R.color.redPrimaryDark));
        tv.setText("外呼失败");
        Drawable icon=null;
        // The icon choice follows the same rule as styleNotConnected, using the failure icon set.
        if(phoneNo==1) {
            icon = context.getResources().getDrawable(R.mipmap.ic_fail_phone_1);
        }
        else if(phoneNo==2) {
            icon = context.getResources().getDrawable(R.mipmap.ic_fail_phone_2);
        }
        else {
            icon = context.getResources().getDrawable(R.mipmap.ic_fail_phone);
        }
        icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
        tv.setCompoundDrawables(icon, null, null, null);
    }
    public static void styleNotDialed(Context context,TextView tv) {
        tv.setBackgroundResource(R.drawable.bg_mark_purple);
        tv.setTextColor(context.getResources().getColor(R.color.purplePrimaryDark));
        tv.setText("未拨打");
        tv.setCompoundDrawables(null,null,null,null);
    }
    public static void styleConnected(Context context, TextView label, int phoneNo) {
        label.setBackgroundResource(R.drawable.bg_mark_green);
        label.setTextColor(context.getResources().getColor(R.color.greenPrimaryDark));
        label.setText("已接通");
        Drawable icon=null;
        if(phoneNo==1) {
            icon = context.getResources().getDrawable(R.mipmap.ic_connected_phone_1);
        }
        else if(phoneNo==2) {
            icon = context.getResources().getDrawable(R.mipmap.ic_connected_phone_2);
        }
        else {
            icon = context.getResources().getDrawable(R.mipmap.ic_connected_phone);
        }
        icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
        label.setCompoundDrawables(icon, null, null, null);
    }
    /**
     * The two blacklist stylers show the same text and differ only in background and colour.
     */
    public static void styleBlacklistRed(Context context,TextView label) {
        label.setBackgroundResource(R.drawable.bg_mark_red);
        label.setTextColor(context.getResources().getColor(R.color.redPrimaryDark));
        label.setText("黑名单");
        label.setCompoundDrawables(null,null,null,null);
    }
    public static void styleBlacklistBlack(Context context,TextView label) {
        label.setBackgroundResource(R.drawable.bg_mark_black);
        label.setTextColor(context.getResources().getColor(R.color.blackPrimaryDark));
        label.setText("黑名单");
        label.setCompoundDrawables(null,null,null,null);
    }
    /**
     * Returns true when the call may go ahead. The stored call count is checked only when
     * LoginPrefs reports an expired membership. A count of 9 lets the call through, while 10 or
     * more shows the renewal dialog and returns false. Choosing the positive button leads to
     * openVipPage.
     */
    public static boolean checkCallQuota(Activity context) {
        boolean hasExpire = LoginPrefs.getHasExpire(context);
        if (hasExpire){
            int callCount=CallRecordStore.getCallCount(context);
            if(callCount>=10){
                MessageDialog.MessageDialogBuilder msgBuilder=new MessageDialog.MessageDialogBuilder(context);
                msgBuilder.setMessage("今天的体验外呼次数已用完，\n建议续费会员！\n软件会继续升级和优化");
                msgBuilder.setPositiveButton("立刻续费", (dialog, which) -> onUpgradeClick(context,dialog, which));
                msgBuilder.setNegativeButton("暂不续费", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                msgBuilder.create().show();
                return false;
            }
        }
        return true;
    }
    //校验是否需要对拨号权限进行二次提示
    public static boolean checkCallPermissions(Context context) {
        boolean freshApp = true;
        try {
            if (ContextCompat.checkSelfPermission(context, Permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
                return freshApp;
            }
            //空白通行证通知
            if (DeviceUtils.isXiaomi() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                SubscriptionManager sManager= (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                // If the list is null, size() throws and the outer catch returns true without
                // showing a dialog.
                List<SubscriptionInfo> list=sManager.getActiveSubscriptionInfoList();
                boolean callLogEmpty=false;

                String msg="APP外呼时，需要获取手机接通状态。\n您的小米手机开启了空白通行证，必须关闭后才能正常拨打电话。\n并设置“获取手机信息”为“始终允许”。";
                // The dialog opens when no active subscription is visible or the outgoing log
                // reads as empty.
                boolean noSubscription=list.size()==0;
                // An empty outgoing log switches to the longer message, which also asks for
                // call-log access.
                if(isOutgoingCallLogEmpty(context)){
                    msg="APP外呼时，需要获取手机接通状态。\n您的小米手机开启了空白通行证，必须关闭后才能正常拨打电话。\n\n请在“电话”和“通话记录”中设置“始终允许”，并关闭“空白通行证”。";
                    callLogEmpty=true;
                }
                if(noSubscription||callLogEmpty){
                    try {
                        MessageDialog.MessageDialogBuilder msgBuilder=new MessageDialog.MessageDialogBuilder(context);
                        msgBuilder.setMessage(msg);
                        msgBuilder.setPositiveButton("去授权", (dialog, which) -> onGrantCallPermission(context,dialog, which));
                        msgBuilder.setNegativeButton("放弃外呼", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        msgBuilder.create().show();
                        // freshApp turns false only after the dialog was shown. A failure while
                        // building the dialog returns false straight away.
                        freshApp = false;
                    }
                    catch (Exception exception){
                        return false;
                    }
                }
            }
        }
        catch (Exception exception){
            return freshApp;
        }
        //oppo手机弹窗通知
        try {
            // The method continues to the second dialog only when all three conditions hold.
            // Otherwise it returns the result of the first block, and an exception from the log
            // check does the same.
            if (!DeviceUtils.isOppo() || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q || !isOutgoingCallLogEmpty(context)) {
                return freshApp;
            }
        }
        catch (Exception exception){
            return freshApp;
        }
        try {
            MessageDialog.MessageDialogBuilder msgBuilder=new MessageDialog.MessageDialogBuilder(context);
            msgBuilder.setMessage("APP外呼时，需要读取手机通话记录。\n您的Oppo手机开启了隐私替身，必须关闭后才能正常拨打电话。\n\n请在“电话”和“通话记录”中设置“始终允许”，并关闭“隐私替身”。");
            msgBuilder.setPositiveButton("去授权", (dialog, which) -> onGrantPhoneStatePermission(context,dialog, which));
            msgBuilder.setNegativeButton("放弃外呼", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            msgBuilder.create().show();
        }
        catch (Exception exception){

        }
        // This point is reached only after the second dialog was attempted, whether or not it
        // appeared.
        return false;
    }
    //校验读取到的呼出通话记录是否为空（无读取权限时返回false）
    public static boolean isOutgoingCallLogEmpty(Context context) {
        boolean result = true;
        try {
            // Without READ_CALL_LOG the method answers false, so callers never treat a missing
            // permission as an empty log.
            if (ContextCompat.checkSelfPermission(context, Permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
                String[] columns = new String[] {CallLog.Calls._ID, CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.TYPE};
                String strSql = "type = ?"; //仅查找呼出的记录
                String[] params = new String[] { String.valueOf(2) };
                ContentResolver cr = context.getContentResolver();
                // Rows are filtered by the type column through a bound parameter. A null cursor
                // leaves the result true, and so does an exception thrown after the permission
                // check, so both count as empty.
                Cursor cursor = cr.query(CallLog.Calls.CONTENT_URI,columns,strSql,params,"date DESC");
                if(cursor != null){
                    boolean isEmptySet=true;
                    // Any row sets isEmptySet to false, because the first row visited always
                    // satisfies isFirst. The loop still walks every remaining row.
                    while (cursor.moveToNext()) {
                        if(cursor.isFirst()){
                            isEmptySet=false;
                        }
                    }
                    result=isEmptySet;
                }
            }
            else{
                result=false;
            }
        } catch (Exception ex) {

        }
        return result;
    }
    //去掉字符串的指定前缀
    public static String removePrefix(String str,String prefix){
        String res=str;
        if(str.startsWith(prefix)){
            res=str.substring(prefix.length());
        }
        return res;
    }
    /**
     * Returns an 11-digit mobile number, or "" when none can be derived. After the same prefix
     * stripping as isMobileNumber, a 12-character string gets a second try with its first
     * character dropped. Landlines and everything else give "".
     */
    public static String normalizePhone(String someNumStr) {
        String tmpNumStr=someNumStr;
        if(tmpNumStr.startsWith("125831")||tmpNumStr.startsWith("125832")||
                tmpNumStr.startsWith("125833")||tmpNumStr.startsWith("20133")) {
            tmpNumStr=removePrefix(removePrefix(removePrefix(removePrefix(tmpNumStr, "125831"), "125832"), "125833"), "20133");
        }
        if(PhoneUtils.isMobileNumber(tmpNumStr)){
            return tmpNumStr;
        }
        else{
            if(tmpNumStr.length()==12){
                // Only the first character is dropped. A 12-character string that still fails the
                // check is rejected.
                String copiedNumStr=tmpNumStr.substring(1,tmpNumStr.length());
                if(PhoneUtils.isMobileNumber(copiedNumStr)){
                    return copiedNumStr;
                }
            }
            return "";
        }
    }
    // 随机数
    public static int randomInt(int maxNum){
        int result=0;
        Random rand = new Random();
        result = rand.nextInt(maxNum);
        return(result);
    }
    //是否是数字
    public static Boolean isInteger(String intStr){
        try {
            Integer.parseInt(intStr);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    //字符串截取
    public static String substringFrom(String str,int beginIndex){
        String result = "";
        try {
            result=str.substring(beginIndex);
        }catch (Exception ex){

        }
        return result;
    }
    //字符串截取
    public static String substringRange(String str,int beginIndex,int length){
        String result = "";
        try {
            result=str.substring(beginIndex,beginIndex+length);
        }catch (Exception ex){

        }
        return result;
    }
    //字符串拼接
    public static String joinNonEmpty(List<String> strArr,String joinChar){
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < strArr.size(); i++) {
            if(strArr.get(i)!=null&&!strArr.get(i).isEmpty()) {
                result.append(strArr.get(i)).append(joinChar);
            }
        }
        String resultStr=result.toString();
        if(resultStr.length()>1) {
            resultStr=resultStr.substring(0, result.toString().length() - 1);
        }
        return resultStr;
    }
    /**
     * Uses the same day distance as formatExpireLabel but labels only distances within ±2 days.
     * Dates further away give "".
     */
    public static String getRelativeDayLabel(Calendar dateTime) {
        Calendar pdt = Calendar.getInstance();
        String label="";
        int dayDifference=daysBetween(pdt.getTime(),dateTime.getTime());
        if(dayDifference==0){
            label="[今天]";
        }else if(dayDifference==-1){
            label="[昨天]";
        }else if(dayDifference==-2){
            label="[前天]";
        }else if(dayDifference==1){
            label="[明天]";
        }else if(dayDifference==2){
            label="[后天]";
        }
        return label;
    }

    //复制客服微信号并打开微信
    public static void copyWeChatAndOpen(Activity activity) {
        // The customer-service id is picked at random from the array; with a single entry the
        // index is always 0. The id is copied to the clipboard before the launch is attempted. If
        // the chat app is missing, getLaunchIntentForPackage returns null, getComponent throws,
        // and the catch shows the not-installed toast while the copy stays on the clipboard.
        try {
            String[] wxLightCs= {"demo-helpdesk"};
            int rIdx=randomInt(wxLightCs.length);
            String selectedCs=wxLightCs[rIdx];
            ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData mClipData = ClipData.newPlainText("微信号", selectedCs);
            cmb.setPrimaryClip(mClipData);
            ToastUtils.createSuccessToast(activity,"客服微信号已复制，请打开微信搜索！",Toast.LENGTH_LONG,true).show();
            String appPackageName="com.tencent.mm";
            Intent launchIntent=activity.getPackageManager().getLaunchIntentForPackage(appPackageName);
            // A fresh MAIN/LAUNCHER intent keeps only the component of the app's launch intent.
            // FLAG_ACTIVITY_NEW_TASK starts the app as its own task.
            wechatIntent=new Intent(Intent.ACTION_MAIN);
            wechatIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            wechatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            wechatIntent.setComponent(launchIntent.getComponent());
            activity.startActivity(wechatIntent);
        }catch (Exception ex){
            ToastUtils.createInfoToast(activity,"^_^ 打开微信失败了，是不是没装？",Toast.LENGTH_SHORT,true).show();
        }
    }
    /**
     * The dialog has only a close button, so it just shows the text.
     */
    public static void showMessageDialog(Activity context,String msg){
        MessageDialog.MessageDialogBuilder msgBuilder=new MessageDialog.MessageDialogBuilder(context);
        msgBuilder.setMessage(msg);
        msgBuilder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        msgBuilder.create().show();
    }
    //复制手机号
    public static void copyPhoneAndOpenWeChat(Context context, String selectedPhoneNo) {
        // The flow matches copyWeChatAndOpen but takes a plain Context. FLAG_ACTIVITY_NEW_TASK is
        // required for starting an Activity from a non-Activity context.
        try {
            ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData mClipData = ClipData.newPlainText("手机号码", selectedPhoneNo);
            cmb.setPrimaryClip(mClipData);
            ToastUtils.createSuccessToast(context,"手机号码已复制，请打开微信搜索！",Toast.LENGTH_LONG,true).show();
            String appPackageName="com.tencent.mm";
            Intent launchIntent=context.getPackageManager().getLaunchIntentForPackage(appPackageName);
            wechatIntent=new Intent(Intent.ACTION_MAIN);
            wechatIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            wechatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            wechatIntent.setComponent(launchIntent.getComponent());
            context.startActivity(wechatIntent);
        }catch (Exception ex){
            ToastUtils.createInfoToast(context,"^_^打开微信失败了，是不是没装？",Toast.LENGTH_SHORT,true).show();
        }
    }
    /**
     * Shared holder written by both chat-launching methods just before each launch and read only
     * there.
     */
    private static Intent wechatIntent;
    /**
     * Masked numbers containing **** are refused before normalization. A number that
     * normalizePhone cannot turn into a mobile number gets a toast. Otherwise LoginPrefs decides
     * whether a confirmation dialog appears before the number is copied and the chat app is
     * opened.
     */
    public static void addWeChatContact(Context context, final String newNum0) {
        if(newNum0.contains("****")){
            ToastUtils.createInfoToast(context,"当前号码已隐藏，无法添加客户微信！",Toast.LENGTH_SHORT,true).show();
            return;
        }
        String newNum=PhoneUtils.normalizePhone(newNum0);
        if(!newNum.equals("")){
            boolean showAddWechatDialog=LoginPrefs.getShowAddWechatDialog(context);
            if(showAddWechatDialog){
                DialogHelper.DialogHelperBuilder builder = new DialogHelper.DialogHelperBuilder(context);
                builder.setMessage("即将跳转微信APP，以便您可以通过手机号码添加该客户的微信。");
                builder.setCheckBoxText("记住本次选择");
                builder.setTipText("下次添加客户微信时，不再需要确认\n(可以在“个人中心\\授权管理”中重新开启)");
                builder.setSecondaryTipText("下次添加客户微信时，依旧需要确认\n(每次加微信都会出现本弹窗)");
                builder.setCancelable(true);
                builder.setPositiveButton("确认跳转",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //记住用户的选择
                        LoginPrefs.setShowAddWechatDialog(context,!builder.isCheckBoxChecked());
                        copyPhoneAndOpenWeChat(context,newNum);
                    }
                });
                builder.setNegativeButton("不用了",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
            else{
                copyPhoneAndOpenWeChat(context,newNum);
            }
        }else{
            ToastUtils.createInfoToast(context,"当前号码非手机号码！",Toast.LENGTH_SHORT,true).show();
        }
    }
    /**
     * Applies the same masking and mobile-number checks as addWeChatContact before building the
     * SMS intent. ActivityNotFoundException covers devices with no app that handles the intent.
     */
    public static void sendSms(Activity context, String newNum0, String msgBody) {
        if(newNum0.contains("****")){
            ToastUtils.createInfoToast(context,"当前号码已脱敏，无法发送短信！",Toast.LENGTH_SHORT,true).show();
            return;
        }
        String newNum=PhoneUtils.normalizePhone(newNum0);
        if(!newNum.equals("")){
            //使用Intent调用系统发送短信功能
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setData(Uri.parse("smsto:"));
            // setType clears the data URI set just before, so the number travels in the address
            // extra rather than in the smsto URI.
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.putExtra("address",newNum);
            // 设置短信内容
            sendIntent.putExtra("sms_body", msgBody);
            try{
                context.startActivity(sendIntent);
            }catch (ActivityNotFoundException e){
                ToastUtils.createErrorToast(context,"短信发送失败！",Toast.LENGTH_SHORT,true).show();
            }
        }else{
            ToastUtils.createInfoToast(context,"该号码不是手机号，不支持接收短信！",Toast.LENGTH_SHORT,true).show();
        }
    }
    /**
     * The Handler is bound to the calling thread's Looper, so this must run on a thread that has
     * one, usually the main thread. After 500 ms the keyboard is toggled. Being a toggle, it hides
     * a keyboard that is already showing.
     */
    public static void showSoftKeyboardDelayed(final Activity activity) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // pops up automatically
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 500);
    }

    //关闭软键盘
    public static void hideSoftInput(Activity activity){
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus is null when no view has focus. The NullPointerException from the
            // next call is caught, so nothing happens in that case.
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }catch (NullPointerException ignored){

        }
    }
    //禁止EditText获取焦点时弹出软键盘
    public static void disableSoftInput(EditText editText){
        // setShowSoftInputOnFocus(false) is called by reflection. If the method cannot be found or
        // invoked, the exception is ignored and focusing the field still brings up the keyboard.
        try {
            Method setShowSoftInputOnFocus;
            setShowSoftInputOnFocus = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
            setShowSoftInputOnFocus.setAccessible(true);
            setShowSoftInputOnFocus.invoke(editText, false);
        }catch (Exception ignored){

        }
    }
    /**
     * The int holds the address with the first octet in the lowest byte, so 0x04030201 gives
     * 1.2.3.4. Masking with 0xFF after each shift keeps octets above 127 positive despite sign
     * extension.
     */
    public static String ipToString(int addr) {
        return (addr & 0xFF) + "." +
                ((addr >> 8) & 0xFF) + "." +
                ((addr >> 16) & 0xFF) + "." +
                (addr >> 24 & 0xFF);
    }
    public static String getWifiIpAddress(Context context) {
        String ipAddr = "0.0.0.0";
        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            int ipAddress = wm.getConnectionInfo().getIpAddress();
            ipAddr = ipToString(ipAddress);
        }catch (Exception ex) {

        }
        return ipAddr;
    }
    //获取路径中最后一个"/"之后的文件名
    public static String getFileName(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        int separatorIndex = url.lastIndexOf("/");
        // A trailing slash gives "", and so does a string with no slash at all. For example,
        // "a/b/c.mp3" gives "c.mp3".
        return (separatorIndex < 0) ? "" : url.substring(separatorIndex + 1, url.length());
    }
    //只保留数字以及'|'和'-'字符
    public static String stripNonPhoneChars(String sourcestring) {
        // The negated class removes everything except digits, '|' and '-', so "(01) 23-45" becomes
        // "0123-45". The trim finds no whitespace left to remove.
        Pattern p = Pattern.compile("[^0-9|-]");
        Matcher m = p.matcher(sourcestring);
        String replacestring = m.replaceAll("").trim();
        return replacestring;
    }
    /**
     * A null path throws inside the try, and that case, any other exception, and a missing file
     * all return false.
     */
    public static boolean fileExists(String pathStr) {
        try {
            File theFile = new File(pathStr);
            if(theFile.exists()){
                return true;
            }
            else{
                return false;
            }
        }
        catch(Exception ex) {
            return false;
        }
    }
    /**
     * Bubble sort in place on the caller's array, newest first. The flag ends the sort early after
     * a pass with no swaps, and equal times keep their order. A file that does not exist reports
     * lastModified 0 and moves to the end.
     */
    public static File[] sortByModifiedDesc(File[] iFiles) {
        File[] files = iFiles;
        for (int i = 0; i < files.length; i++) {
            boolean flag = true;
            for (int j = 0; j < files.length - 1 - i; j++) {
                if(files[j].lastModified() < files[j + 1].lastModified()) {
                    File temp = files[j];
                    files[j] = files[j + 1];
                    files[j + 1] = temp;
                    flag = false;
                }
            }
            if(flag) {
                break;
            }
        }
        return files;
    }
    /**
     * The file's modification time is formatted in the default time zone. A missing file reports 0
     * and therefore prints the epoch.
     */
    public static String formatFileModified(File fl) {
        String newTime="";
        long modify=fl.lastModified();
        newTime=(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date(modify));
        return newTime;
    }
    //返回当前日期的字符串表达
    public static String getCurrentDateString() {
        Date date = new Date();
        String newTime=
                new SimpleDateFormat("yyyy-MM-dd").format(date);
        return newTime;
    }
    //是否是模拟器
    public static boolean isEmulator() {
        String FINGERPRINT = Build.FINGERPRINT;
        // Returns true when any single build property matches one of the listed markers. A device
        // matching none of them returns false.
        if (FINGERPRINT.startsWith("generic")
                || FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.BRAND.startsWith("generic")
                || Build.DEVICE.startsWith("generic")
                || "google_sdk".equals(Build.PRODUCT)
                || (Build.BRAND.contains("rockchip") && Build.MODEL.contains("SandBox"))
                || Build.BRAND.contains("MCI")
                || Build.BRAND.contains("isoftstone")
                || Build.MANUFACTURER.toUpperCase().equals("VMOS")
        ) {
            return true;
        }
        return false;
    }
    /**
     * Time of the last accepted click, shared by every caller because the field is static.
     */
    private static long lastClickTime;
    //两次点击间隔小于800毫秒时视为快速点击
    public static boolean isNotFastClick() {
        long curClickTime = System.currentTimeMillis();
        long interval = curClickTime - lastClickTime;
        // Rejected clicks do not update lastClickTime, so the 800 ms window runs from the last
        // accepted click. Clicks at 0, 500 and 900 ms accept the first and the third. An interval
        // of 0 or less, such as after the clock moves back, is accepted.
        if (0 < interval && interval < 800) {
            return false;
        }
        lastClickTime = curClickTime;
        return true;
    }
    public static Activity getActivity(Context context) {
        // Unwraps ContextWrapper layers until an Activity appears. An application context, or any
        // non-wrapper context, ends in null.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            return (Activity) context;
        }
        return null;
    }
    //各项权限的授予状态
    public static String getPermissionStatus(Context context) {
        // Appends eight flags in fixed order, each 1 or 0 followed by a colon. With every
        // permission granted, the string ends in 1:1:1:1:1:1:1:1: including a trailing colon.
        StringBuilder sb=new StringBuilder();
        sb.append("APP授权：");
        if(XXPermissions.isGranted(context, Permission.CALL_PHONE)) {
            sb.append("1:");
        }
        else {
            sb.append("0:");
        }
        if(XXPermissions.isGranted(context, Permission.READ_CALL_LOG)) {
            sb.append("1:");
        }
        else {
            sb.append("0:");
        }
        if(XXPermissions.isGranted(context, Permission.READ_PHONE_STATE)) {
            sb.append("1:");
        }
        else {
            sb.append("0:");
        }
        if(XXPermissions.isGranted(context, Permission.MANAGE_EXTERNAL_STORAGE)) {
            sb.append("1:");
        }
        else {
            sb.append("0:");
        }
        if(XXPermissions.isGranted(context, Permission.CAMERA)) {
            sb.append("1:");
        }
        else {
            sb.append("0:");
        }
        if(XXPermissions.isGranted(context, Permission.WRITE_CALENDAR)) {
            sb.append("1:");
        }
        else {
            sb.append("0:");
        }
        if(XXPermissions.isGranted(context, Permission.RECORD_AUDIO)) {
            sb.append("1:");
        }
        else {
            sb.append("0:");
        }
        if(XXPermissions.isGranted(context, Permission.SYSTEM_ALERT_WINDOW)) {
            sb.append("1:");
        }
        else {
            sb.append("0:");
        }
        return sb.toString();
    }
    //权限弹窗按钮回调
    private static void onGrantCallPermission(Context context, DialogInterface dialog, int which) {
        // Both grant callbacks ignore the dialog and which arguments and open the permission
        // settings screen.
        MyPermission.openPermissionSettings(context);
    }
    private static void onGrantPhoneStatePermission(Context context, DialogInterface dialog, int which) {
        MyPermission.openPermissionSettings(context);
    }
    private static void onUpgradeClick(Activity context, DialogInterface dialog, int which) {
        PhoneUtils.openVipPage(context);
    }
    /**
     * Logged-in users are sent to the payment screen with request code 602. Everyone else gets a
     * toast and the login screen with request code 101. Results come back to the calling
     * Activity's onActivityResult under these codes.
     */
    public static void openVipPage(Activity context){
        boolean hasLogin=LoginPrefs.getHasLogin(context);
        if(hasLogin) {
            Intent dialogIntent = new Intent();
            dialogIntent.setClass(context, VipPayActivity.class);
            context.startActivityForResult(dialogIntent,602);
        }
        else{
            // A duration of 0 is Toast.LENGTH_SHORT.
            ToastUtils.createInfoToast(context,"请先登录您的账号！",0,true).show();
            Intent dialogIntent = new Intent();
            dialogIntent.setClass(context, LoginActivity.class);
            context.startActivityForResult(dialogIntent,101);
        }
    }
    //设备信息
    public static String buildDeviceInfoJson(Context ctx) {
        // Every value, including the root flag, is written as a JSON string and placed between
        // quotes as it is. OS joins the Android version, the app version name and the channel
        // meta-data from getMetaDataString with " - ".
        DeviceUtils aDevice= DeviceUtils.getInstance();
        return "{" +
                "\"PhoneModel\"" + ":" + "\"" + DeviceUtils.getPhoneModel() + "\"" + "," +
                "\"OS\"" + ":" + "\"" + aDevice.getAndroidVersion() + " - " + getAppVersionName(ctx) + " - " + getMetaDataString(ctx, "UMENG_CHANNEL") + "\"" + "," +
                "\"Resolution\"" + ":" + "\"" + aDevice.getScreenSize(ctx) + "\"" + "," +
                "\"Mac\"" + ":" + "\"" + DeviceUtils.getUmid(ctx) + "\"" + "," +
                "\"IsSystemRoot\"" + ":" + "\"" + DeviceUtils.isRooted() + "\"" +
                "}";
    }

    //设备信息
    public static String buildDeviceInfoJsonWithSuffix(Context ctx, String suffixLabel) {
        // Same five keys as buildDeviceInfoJson, but OS holds only the app version name and the
        // caller's label.
        DeviceUtils aDevice= DeviceUtils.getInstance();
        return "{" +
                "\"PhoneModel\"" + ":" + "\"" + DeviceUtils.getPhoneModel() + "\"" + "," +
                "\"OS\"" + ":" + "\"" + getAppVersionName(ctx) + " - " + suffixLabel + "\"" + "," +
                "\"Resolution\"" + ":" + "\"" + aDevice.getScreenSize(ctx) + "\"" + "," +
                "\"Mac\"" + ":" + "\"" + DeviceUtils.getUmid(ctx) + "\"" + "," +
                "\"IsSystemRoot\"" + ":" + "\"" + DeviceUtils.isRooted() + "\"" +
                "}";
    }

    //权限设备信息
    public static String buildPermissionJson(Context context) {
        // Reuses the OS key to carry the permission summary from getPermissionStatus.
        DeviceUtils aDevice= DeviceUtils.getInstance();
        return "{" +
                "\"PhoneModel\"" + ":" + "\"" + DeviceUtils.getPhoneModel() + "\"" + "," +
                "\"OS\"" + ":" + "\"" + getPermissionStatus(context) + "\"" + "," +
                "\"Resolution\"" + ":" + "\"" + aDevice.getScreenSize(context) + "\"" + "," +
                "\"Mac\"" + ":" + "\"" + DeviceUtils.getUmid(context) + "\"" + "," +
                "\"IsSystemRoot\"" + ":" + "\"" + DeviceUtils.isRooted() + "\"" +
                "}";
    }

    //扫码连接电脑端设备信息
    public static String buildConnectJson(Context ctx, boolean wifiConnect) {
        // Builds the string with a StringBuilder but keeps the same key order as the other
        // builders. The end of OS is chosen by wifiConnect.
        DeviceUtils aDevice= DeviceUtils.getInstance();
        StringBuilder retJson=new StringBuilder();
        retJson.append("{");
        retJson.append("\"PhoneModel\"");retJson.append(":");retJson.append("\"");retJson.append(DeviceUtils.getPhoneModel());retJson.append("\"");retJson.append(",");
        retJson.append("\"OS\"");retJson.append(":");retJson.append("\"");retJson.append(aDevice.getAndroidVersion());retJson.append(" - ");retJson.append(PhoneUtils.getAppVersionName(ctx));retJson.append(" - ");
        if(wifiConnect){
            retJson.append("扫码连接电脑端-WiFi");
        }
        else{
            retJson.append("扫码连接电脑端-蓝牙");
        }
        retJson.append("\"");retJson.append(",");
        retJson.append("\"Resolution\"");retJson.append(":");retJson.append("\"");retJson.append(aDevice.getScreenSize(ctx));retJson.append("\"");retJson.append(",");
        retJson.append("\"Mac\"");retJson.append(":");retJson.append("\"");retJson.append(DeviceUtils.getUmid(ctx));retJson.append("\"");retJson.append(",");
        retJson.append("\"IsSystemRoot\"");retJson.append(":");retJson.append("\"");retJson.append(DeviceUtils.isRooted());retJson.append("\"");
        retJson.append("}");
        return retJson.toString();
    }
    //HTTP连接电脑端设备信息
    public static String buildHttpConnectJson(Context ctx) {
        DeviceUtils aDevice= DeviceUtils.getInstance();
        // OS ends with a fixed label for the HTTP connection.
        return "{" +
                "\"PhoneModel\"" + ":" + "\"" + DeviceUtils.getPhoneModel() + "\"" + "," +
                "\"OS\"" + ":" + "\"" + aDevice.getAndroidVersion() + " - " + getAppVersionName(ctx) + " - 连接电脑端-HTTP" + "\"" + "," +
                "\"Resolution\"" + ":" + "\"" + aDevice.getScreenSize(ctx) + "\"" + "," +
                "\"Mac\"" + ":" + "\"" + DeviceUtils.getUmid(ctx) + "\"" + "," +
                "\"IsSystemRoot\"" + ":" + "\"" + DeviceUtils.isRooted() + "\"" +
                "}";
    }
    //盗版设备信息
    public static String buildCopycatJson(Context ctx, String copycatTag) {
        DeviceUtils aDevice= DeviceUtils.getInstance();
        // OS ends with a fixed label followed by the caller's tag.
        return "{" +
                "\"PhoneModel\"" + ":" + "\"" + DeviceUtils.getPhoneModel() + "\"" + "," +
                "\"OS\"" + ":" + "\"" + aDevice.getAndroidVersion() + " - " + getAppVersionName(ctx) + " - 盗版 - "+copycatTag+"\"" + "," +
                "\"Resolution\"" + ":" + "\"" + aDevice.getScreenSize(ctx) + "\"" + "," +
                "\"Mac\"" + ":" + "\"" + DeviceUtils.getUmid(ctx) + "\"" + "," +
                "\"IsSystemRoot\"" + ":" + "\"" + DeviceUtils.isRooted() + "\"" +
                "}";
    }
    public static Bundle getIntentExtras(Intent intent) {
        // Returns null both when the intent is null and when it has no extras.
        Bundle bundle = null;
        if (intent != null) {
            Bundle localBundle = intent.getExtras();
            if (localBundle != null) {
                bundle = localBundle;
            }
        }
        return bundle;
    }
    /**
     * Local logout, as the "mine" tab does it: the login and VIP flags are cleared and the expiry
     * falls back to the device's; the caller is told its data changed.
     */
    public static void handleLogout(Activity activity){
        LoginPrefs.setHasExpire(activity, true);
        LoginPrefs.setPhoneNumber(activity, "");
        LoginPrefs.setHasLogin(activity, false);
        LoginPrefs.setHasPay(activity, false);
        LoginPrefs.setBindStatus(activity, false);
        LoginPrefs.setExpireDate(activity, LoginPrefs.getMacExpireDate(activity));
        setDataChangedResult(activity);
    }
    /**
     * Sets RESULT_OK with DataChanged=Y. The caller receives this only when this Activity finishes
     * and was started for a result.
     */
    public static void setDataChangedResult(Activity activity){
        Bundle localBundle=new Bundle();
        localBundle.putString("DataChanged","Y");
        Intent localIntent = new Intent();
        localIntent.putExtras(localBundle);
        activity.setResult(Activity.RESULT_OK, localIntent);
    }

    /**
     * Returns "None" when the context or key is missing or the package lookup fails. A present
     * bundle without the key returns null from getString, and so does a key whose value is not a
     * string.
     */
    public static String getMetaDataString(Context context, String key){
        String result = "None";
        if(context != null && !TextUtils.isEmpty(key)){
            try{
                PackageManager pm = context.getPackageManager();
                if(pm != null){
                    ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if(appInfo != null){
                        Bundle bundle = appInfo.metaData;
                        if(bundle != null){
                            result = bundle.getString(key);
                        }
                    }
                }
            }catch (PackageManager.NameNotFoundException e) {
            }
        }
        return result;
    }

}
