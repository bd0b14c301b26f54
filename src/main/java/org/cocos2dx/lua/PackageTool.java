/*
 * Inspects other installed packages by comparing each one's signing-certificate hash against an
 * expected value, together with the device language and time zone from LuaAndroidTools. check
 * reduces this to a boolean, and getSignatureErrorJson reports every mismatch as a JSON object.
 * test prints every installed package with its hash to standard output. All three compute hashes
 * through getSignatureKeyHash, and packages that are not installed are skipped.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;

import com.mopub.common.util.Json;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PackageTool {

    /**
     * Returns true when some installed package in the map has the expected value "0" or a
     * differing hash, stopping at the first such package. Otherwise it returns true only when the
     * language is zh-CN or the time zone is Asia/Shanghai; null arguments, or an exception from
     * either lookup, give false. Example: map {a: "0"} with a installed gives true at once; with a
     * absent, language en-US and time zone Europe/Berlin, it gives false.
     */
    public static boolean check(Context context, Map<String,String> signatureMap){
        if (null == context
                || null == signatureMap ){
            return false;
        }

        PackageManager packageManager = context.getPackageManager();
        boolean failed = false;
        for (Map.Entry<String, String> entry : signatureMap.entrySet()) {

            try {
                PackageInfo info = packageManager.getPackageInfo(entry.getKey(),
                        PackageManager.GET_SIGNATURES | PackageManager.GET_GIDS);
                if (info == null){
                    continue;
                }

                //"0"表示只要安装了该包就算命中，否则比较签名
                failed = TextUtils.equals("0", entry.getValue());
                if (!failed){
                    failed = !TextUtils.equals(getSignatureKeyHash(info), entry.getValue());
                    if (!failed){
                        continue;
                    }
                }
            }
            catch (Exception e) {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // which lands here and moves on to the next entry.
                continue;
            }
            // Reached only when failed is true, since a matching hash continues; so failed after
            // the loop records whether the loop was cut short.
            break;
        }

        if (!failed){
            try {
                // Either condition is enough: failed becomes true unless both the language and the
                // time zone differ.
                if (!TextUtils.equals("zh-CN",LuaAndroidTools.getLanguage()) &&
                        !TextUtils.equals("Asia/Shanghai", LuaAndroidTools.getTimeZone())) {
                    return false;
                }
                failed = true;
            }
            catch (Exception e) {
            }
        }

        return failed;
    }

    public static void test(Context context){
        PackageManager package_manager = context.getPackageManager();
        List<PackageInfo> packages = package_manager.getInstalledPackages(PackageManager.GET_SIGNATURES);
        for (int i = 0; i < packages.size(); i++) {
            System.out.println("PackageTool==" + packages.get(i).applicationInfo.loadLabel(package_manager)
                    + "==packageName=" + packages.get(i).packageName
                    +"==signature=" + getSignatureKeyHash(packages.get(i)));
        }
    }

    /**
     * Unlike check, this visits every entry. An installed package mapped to "0" is recorded with
     * "0", one whose hash differs is recorded with its actual hash (possibly null), and matching
     * or absent packages are left out. Language and timezone are added whenever their lookups
     * succeed, so the JSON is rarely empty even when all packages match.
     */
    public static String getSignatureErrorJson(Context context, Map<String, String> signatureMap){
        if (null == context
                || null == signatureMap ){
            return "";
        }

        PackageManager packageManager = context.getPackageManager();
        Map<String,String> errorMap = new HashMap<String,String>();
        for (Map.Entry<String, String> entry : signatureMap.entrySet()) {

            try {
                PackageInfo info = packageManager.getPackageInfo(entry.getKey(),
                        PackageManager.GET_SIGNATURES | PackageManager.GET_GIDS);
                if (info == null){
                    continue;
                }

                if (TextUtils.equals("0", entry.getValue())){
                    errorMap.put(entry.getKey(), "0");
                    continue;
                }

                String key = getSignatureKeyHash(info);
                if (!TextUtils.equals(key, entry.getValue())){
                    errorMap.put(entry.getKey(), key);
                }
            }
            catch (Exception e) {
            }
        }

        try {
            errorMap.put("language", LuaAndroidTools.getLanguage());
            errorMap.put("timezone", LuaAndroidTools.getTimeZone());
        }
        catch (Exception e) {
        }

        return Json.mapToJsonString(errorMap);
    }

    /**
     * Hashes only the first signature with SHA-1 and Base64-encodes it; flag 0 is Base64.DEFAULT,
     * which wraps lines, so the regex strips whitespace and asterisks to leave one comparable
     * line. A null or empty signatures array, or any digest error, yields null, which
     * TextUtils.equals never matches to a non-null expected value.
     */
    private static String getSignatureKeyHash(PackageInfo packageInfo) {
        if (packageInfo.signatures != null) {
            try {
                MessageDigest instance = MessageDigest.getInstance("SHA");
                instance.update(packageInfo.signatures[0].toByteArray());
                String str = Base64.encodeToString(instance.digest(), 0);
                return str.replaceAll("[\\s*\t\n\r]", "");
            }
            catch (Exception e) {
            }
        }
        return null;
    }

}
