/*
 * Reads device facts for callers. Process name, CPU model, maximum frequency and core count come
 * from text files under /proc and /sys. Memory, display density, storage state and telephony
 * values come from Android services reached through a Context. The methods share no state, and
 * each catches its own exceptions and returns a fallback such as "", "unknown", "0", 0 or 1. The
 * two fixed integers are handed out only through getMask and getToken.
 */
package org.ixbetra.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.util.regex.Pattern;

public class Device {

    static public String TAG = "[ixbetra]Java";

    private static int _mask = 16485354;
	private static int _head = 262856769;

	/**
	 * Reads the process's command line, whose arguments are NUL-separated. trim drops the trailing
	 * NULs because it removes every character at or below a space. Returns "" when the file is
	 * missing, empty or unreadable.
	 */
	public static String getProcessName(int pid) {

        String name = "";

	    BufferedReader bf = null;
	    try {
            bf = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = bf.readLine();

            if(!TextUtils.isEmpty(processName)) {
                name = processName.trim();
            }
        } catch (Throwable tr) {
	        Log.e(TAG, "[Device] (getProcessName) get pid[" + pid + "] process name failed !");
        } finally {
            if(null != bf) {
                try {
                    bf.close();
                } catch (Exception ex) {
                }
            }
        }

        return name;
    }

	/**
	 * Takes the first line of /proc/cpuinfo and keeps what follows the first colon and its spaces,
	 * so "Processor : ARMv7 rev 2" gives "ARMv7 rev 2". A line without a colon throws on index 1
	 * and leaves "unknown".
	 */
	public static String getCPUName() {
		String ret = "unknown";
		FileReader fr = null;
    	BufferedReader bf = null;
    	
    	try {
    		fr = new FileReader("/proc/cpuinfo");
    		bf = new BufferedReader(fr);    		
    		ret = bf.readLine().split(":\\s+", 2)[1];    		
    		
    	} catch (Exception e) {
    		Log.e(TAG, "[Device] (getCPUName) get cpu name failed !");
    	} finally {
    		if (null != fr) {
        		try {
        			fr.close();
        		} catch (Exception e) {
            		// ignore
            	}
        	}
    		if (null != bf) {
        		try {
        			bf.close();
        		} catch (Exception e) {
            		// ignore
            	}
        	}
    	}
    	
    	return ret.trim();
	}
	
	/**
	 * Parses the first line of cpu0's cpufreq maximum as an integer, which the kernel reports in
	 * kHz. Only cpu0 is consulted, and 0 is returned if the file cannot be read or parsed.
	 */
	public static int getCPUMaxHz() {
    	int ret = 0;
	    FileReader fr = null;
    	BufferedReader bf = null;
    	
    	try {
    		fr = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
    		bf = new BufferedReader(fr);    		
    		String str = bf.readLine();
    		ret = Integer.parseInt(str.trim());
    		
    	} catch (Exception e) {
    		Log.e(TAG, "[Device] (getCPUMaxHz) get cpu max hz failed !");
    	} finally {
    		if (null != fr) {
        		try {
        			fr.close();
        		} catch (Exception e) {
            		// ignore
            	}
        	}
    		if (null != bf) {
        		try {
        			bf.close();
        		} catch (Exception e) {
            		// ignore
            	}
        	}
    	}
    	
    	return ret;
	}
	
	public static int getCPUCores() {
		// Pattern.matches needs the whole name to match, so cpu0 to cpu9 are counted while
		// cpufreq, cpuidle and cpu10 are not.
		class CPUFilter implements FileFilter {
	        @Override
	        public boolean accept(File pathname) {
	            if(Pattern.matches("cpu[0-9]", pathname.getName())) {
	                return true;
	            }
	            return false;
	        }      
	    }
        
        // Falls back to 1 on failure. This includes the null that listFiles returns for an
        // unreadable directory, which throws at files.length. A directory with no matching entries
        // gives 0.
        int ret = 1;
        try {
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new CPUFilter());
            ret = files.length;
        } catch (Exception e) {
        	Log.e(TAG, "[Device] (getCPUCores) get cpu cores failed !");
        }
 
        return ret;
    }
	
	public static long getMemoryTotal() {
    	long ret = 0;
	    FileReader fr = null;
    	BufferedReader bf = null;
    	
    	try {
    		fr = new FileReader("/proc/meminfo");
    		bf = new BufferedReader(fr);    		
    		String str = bf.readLine();
    		// For the line "MemTotal:  2048000 kB", dropping every non-digit leaves 2048000, and
    		// times 1024 gives 2097152000 bytes. The long literal keeps that product from
    		// overflowing int. If the line lacks "MemTotal:", indexOf gives -1, substring throws
    		// and 0 is returned.
    		int kb = Integer.parseInt(str.substring(str.indexOf("MemTotal:")).replaceAll("\\D+",""));
    		ret = kb * 1024L;
    		
    	} catch (Exception e) {
    		Log.e(TAG, "[Device] (getMemoryTotal) get memory total size failed !");
    	} finally {
    		if (null != fr) {
        		try {
        			fr.close();
        		} catch (Exception e) {
            		// ignore
            	}
        	}
    		if (null != bf) {
        		try {
        			bf.close();
        		} catch (Exception e) {
            		// ignore
            	}
        	}
    	}
		return ret;
	}
	
	/**
	 * Asks ActivityManager for the memory currently available to the system, in bytes, and returns
	 * 0 if the service call fails.
	 */
	public static long getMemoryAvailable(Context context) {
		long ret = 0;
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(info);
			
			ret = info.availMem;
    	} catch (Exception e) {
    		// ignore
    	}
		return ret;
	}
	
	/**
	 * Returns the display's logical scale factor, where 1.0 is the 160 dpi baseline; 0.0 on
	 * failure.
	 */
	public static double getDensity(Context context) {
		double ret = 0.0;
		try {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			ret = dm.density;
    	} catch (Exception e) {
    		// ignore
    	}
		return ret;
	}
	
	/**
	 * densityDpi is the screen's dots-per-inch bucket; 0 on failure.
	 */
	public static int getDensityDPI(Context context) {
		int ret = 0;
		try {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			ret = dm.densityDpi;
    	} catch (Exception e) {
    		// ignore
    	}
		return ret;
	}
	
	/**
	 * True only for MEDIA_MOUNTED, so storage that is mounted read-only, removed or otherwise
	 * unavailable gives false.
	 */
	public static boolean isSDCardExist() {
		boolean ret = false;
		try {
			ret = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);		
    	} catch (Exception e) {
    		// ignore
    	}
		return ret;
	}
	
	/**
	 * Returns "0" when the telephony service yields a null or empty ID, or when the call throws,
	 * for instance without the phone-state permission.
	 */
	public static String getDeviceID(Context context) {
        String ret = "0";
        
        try {  
        	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        	String deviceId = tm.getDeviceId();
            if (null != deviceId && !deviceId.isEmpty()) {
            	ret = deviceId;
            }           
        } catch (Exception e) {
        	// ignore
        }
        
        return ret;
    }
	
	/**
	 * Three outcomes: the operator code when present, "unknown" when it is null or empty, and
	 * "None" only when the lookup throws.
	 */
	public static String getNetworkOperator(Context context) {
        String ret = "None";
        
        try {  
        	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        	String networkOperator = tm.getNetworkOperator();
            if (null != networkOperator && !networkOperator.isEmpty()) {
            	ret = networkOperator;
            } else {
            	ret = "unknown";
            }           
        } catch (Exception e) {
            // ignore
        }
        
        return ret;
    }

	/**
	 * getMask and getToken return the two fixed integers unchanged; nothing in this class assigns
	 * to them.
	 */
	public static int getMask() {
		return _mask;
	}

	public static int getToken() {
		return _head;
	}
}
