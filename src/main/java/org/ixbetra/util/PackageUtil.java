/*
 * Reads the signing certificates of an installed package through PackageManager, and turns the
 * first one into a digest string using MD5Util.
 */
package org.ixbetra.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

public class PackageUtil {
    public static String TAG = "[ixbetra]PackageUtil"; 

	/**
	 * Returns null for a null or empty package name, a package that is not installed, or missing
	 * package info.
	 */
	static Signature[] getRawSignature(Context context, String packageName)
	{
		Signature[] signature = null;
        if (packageName == null || packageName.length() == 0){
            Log.e(TAG,"获取签名失败，包名为 null");
            return signature;
        }

		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = null;

		try{
			// 通过包管理器获得指定包名包含签名的包信息
			packageInfo = packageManager.getPackageInfo(packageName,PackageManager.GET_SIGNATURES);
			if(packageInfo == null){
                Log.e(TAG, "信息为 null, 包名 = " + packageName);
				return signature;
            }
		}catch(PackageManager.NameNotFoundException e){
            Log.e(TAG,"包名没有找到...");
			return signature;
		}		
		signature = packageInfo.signatures;
		return signature;
	}

	public static String getSign(Context context, String packageName)
	{
		Signature[] signs = getRawSignature(context, packageName);
        String strDigest = "";
        // An empty string is returned when no signature could be read, so callers get "" instead
        // of null.
        if (signs == null || signs.length == 0) {
            Log.e(TAG,"signs is null");
        }else {
            // Only the first signature is used, even when the package lists several.
            byte[] strSign = signs[0].toByteArray();
            strDigest = MD5Util.getMessageDigest(strSign);
        }
        return strDigest;
	}
}
