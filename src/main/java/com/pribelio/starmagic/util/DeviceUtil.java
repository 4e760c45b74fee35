/*
 * Gathers facts about the device, OS, CPU, memory, screen, network, locale and this app's package
 * for the rest of the app. It reads them from Android system services, Build fields and the /proc
 * and /sys text files. Many getters store their first useful answer in a static field and return
 * that on later calls. The CPU getters share one parse of /proc/cpuinfo kept in a five-slot array.
 * The export counter lives in the "export" SharedPreferences; the first time it is bumped, it is
 * seeded by scanning exported video file names into the shared localVideoNames list.
 */
package com.pribelio.starmagic.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.pribelio.starmagic.VideoEditorApplication;
import com.pribelio.starmagic.filter.StoragePaths;
import com.pribelio.starmagic.tool.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class DeviceUtil {
	static String TAG = "DeviceUtil";
	
    /**
     * Lazily filled caches: a null (or 0 for the numbers) means "not loaded yet", so a lookup that
     * yields null or 0 is simply tried again on the next call.
     */
    private static String cachedCpuModel = null;
    private static String cachedSerial = null;
    private static String deviceId = null;
    private static String cachedNetworkName = null;
    private static String androidId = null;
    private static int versionCode = 0;
    private static String versionName = null;
    /**
     * Filled only by getCpuArchitectureInfo: [0] the "Processor" text, [1] "ARM" or "INTEL", [2]
     * ARM version number, [3] "neon" or "atom", [4] core count.
     */
    private static Object [] cpuInfoCache = null;
    /**
     * Screen sides in pixels; 0 means initScreenSize has not run yet.
     */
    private static int screenLongSide = 0;
    private static int screenShortSide = 0;
    private static int cachedVideoCount = -1;
    private static String cachedDisplayName = null;
    /**
     * Shared by listLocalVideos, which only appends to it, and read by updateExportCount.
     */
    static List<String> localVideoNames = new ArrayList<>();
    
    
	/**
	 * Treats a file as playable when the platform can build a mini video thumbnail from it. A null
	 * path gives false without probing. Any exception during decoding also gives false.
	 */
	public static boolean isVideoSupported(String filePath)
    {
        boolean tempSupported = false;

        if (filePath == null) {
            return tempSupported;
        } else {
        	Logger.logInfo(TAG, "videoIsSupportedOrNot filePath = " + filePath);
            Bitmap tempbitmap = null;
            
            try
            {
                tempbitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
                if(tempbitmap != null) {
                	Logger.logInfo(TAG, "bitmap is okay");
                	tempSupported =  true;
                } else {
                	Logger.logInfo(TAG, "bitmap is null");
                	tempSupported =  false;
                }
                
            }catch(Exception e){
            	 e.printStackTrace();
            	 Logger.logInfo(TAG, "bitmap is null");
            }finally{
                // The bitmap is only a probe, so it is recycled on every path to free its pixels
                // at once.
                if (tempbitmap != null && !tempbitmap.isRecycled()) {     
                	tempbitmap.recycle();
                	tempbitmap = null;
                }
            }
            
       	    return tempSupported;
        }
    }
	
	
	/**
	 * A tablet needs all three conditions: a screen layout of LARGE or bigger, a width of at least
	 * 600 dp, and no phone radio. For example, 1200 px at density 2.0 is 600 dp. widthPixels
	 * follows the current rotation, so the same device can pass in landscape and fail in portrait.
	 */
	public static boolean isTablet(Context context) {
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
		
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float widthDpi = (float) metrics.widthPixels / metrics.density; 
		Logger.logInfo(TAG, "width="+metrics.widthPixels+"---height="+metrics.heightPixels+"---density="+metrics.density);
		if ((large && widthDpi >= 600 && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
			Logger.logInfo(TAG, "this is tablet!");
			return true;
		} else {
			Logger.logInfo(TAG, "this is phone!");
			return false;
		}
	}

    /**
     * The first answer from TelephonyManager is cached. If that answer was null, the next call
     * asks again.
     */
    public static String getDeviceId2(Context context) {
       if (deviceId == null) {
    	   TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	   deviceId = telManager.getDeviceId();
       }
       
       return deviceId;
    }
    
    public static String getModel() {
    	return android.os.Build.MODEL;
    }

    /**
     * Case-insensitive substring test on the "http.agent" system property. It is false when the
     * property or the argument is null.
     */
    public static boolean isSpecialOS(String specifyOSName) {
    	String agent = System.getProperty("http.agent");
    	Logger.logInfo(TAG, "isSpecialOS specifyOSName:" + specifyOSName + " agent:" + agent);
    	return (agent != null) && (specifyOSName != null) && agent.toUpperCase().contains(specifyOSName.toUpperCase());
    }
    
    public static String getBrandHardware() {
        return android.os.Build.BRAND + Build.HARDWARE;
    }
    
	public static String getSdkVersion() {
		return Build.VERSION.SDK;
	}

	public static int getSdkInt() {
		return Build.VERSION.SDK_INT;
	}
	
	/**
	 * Maps API level to a readable label. Any level not listed, including every one above 23, gets
	 * the default "Android 6.0+".
	 */
	public static String getAndroidVersionName() {
		String versionName;
		switch (Build.VERSION.SDK_INT) {
		case 1:
			versionName = "Android 1.0";
			break;

		case 2:
			versionName = "Android 1.1 Petit Four";
			break;

		case 3:
			versionName = "Android 1.5 Cupcake";
			break;

		case 4:
			versionName = "Android 1.6 Donut";
			break;

		case 5:
			versionName = "Android 2.0 Éclair";
			break;

		case 6:
			versionName = "Android 2.0.1 Éclair";
			break;

		case 7:
			versionName = "Android 2.1 Éclair";
			break;

		case 8:
			versionName = "Android 2.2 - 2.2.3 Froyo";
			break;

		case 9:
			versionName = "Android 2.3 - 2.3.2 Gingerbread";
			break;

		case 10:
			versionName = "Android 2.3.3 - 2.3.7 Gingerbread";
			break;

		case 11:
			versionName = "Android 3.0 Honeycomb";
			break;

		case 12:
			versionName = "Android 3.1 Honeycomb";
			break;

		case 13:
			versionName = "Android 3.2 Honeycomb";
			break;

		case 14:
			versionName = "4.0 - 4.0.2 Ice Cream Sandwich";
			break;

		case 15:
			versionName = "Android 4.0.3 - 4.0.4 Ice Cream Sandwich";
			break;
			
		case 16:
		    versionName = "Android 4.1 Jelly Bean";
		    break;
		    
		case 17:
		    versionName = "Android 4.2 Jelly Bean";
		    break;
		    
		case 18:
		    versionName = "Android 4.3 Jelly Bean";
		    break;
		    
		case 19:
		    versionName = "Android 4.4 KitKat";
		    break;
		    
		case 20:
		    versionName = "Android 4.4W";
		    break;
		    
		case 21:
		    versionName = "Android 5.0 Lollipop";
		    break;
		    
		case 22:
		    versionName = "Android 5.1 Lollipop";
		    break;
		    
		case 23:
		    versionName = "Android 6.0 Marshmallow";
		    break;
		    
		default:
			versionName = "Android 6.0+";
		}

		return versionName;
	}

	/**
	 * Cached after the first non-null read from the content resolver.
	 */
	public static String getAndroidId(Context context) {
		if (androidId == null) {
			androidId = Settings.System
					.getString(context.getContentResolver(),
							Settings.Secure.ANDROID_ID);
		}

		return androidId;
	}

	public static int getVersionCode(Context context) {
		// 0 doubles as "not loaded", so a failed package lookup leaves 0 and the lookup is retried
		// on the next call.
		if (versionCode == 0) {
			try {
				
				PackageInfo packageInfo = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0);
				versionCode = packageInfo.versionCode;
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		return versionCode;
	}
	
	/**
	 * Not cached. Returns 1 when the named package is not installed.
	 */
	public static int getVersionCodeOf(Context context, String pkgName) {
		int vc = 1;
		try {
			
			PackageInfo pi = context.getPackageManager()
					.getPackageInfo(pkgName, 0);
			vc = pi.versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return vc;
	}

	public static String getVersionName(Context context) {
		if (versionName == null) {
			try {
				PackageInfo packageInfo = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0);
				versionName = packageInfo.versionName;
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		return versionName;
	}
	
	
	/**
	 * Input is a kHz string as found in the cpufreq files. At 1,000,000 kHz or more it becomes GHz
	 * rounded half-up to one decimal, e.g. "1512000" -> 1.512 -> "1.5GHZ". Below that it becomes
	 * truncated MHz, e.g. "998400" -> 998 -> "998MHZ". "N/A" and unparsable text, including "",
	 * are returned unchanged.
	 */
	private static String formatCpuFreq(String freqKhz) {
		String cpufreq = freqKhz;
		if (!freqKhz.equalsIgnoreCase("N/A")) {
			try {
				double freq = Double.valueOf(cpufreq.trim());
				if (freq / 1000 >= 1000) {
					double freqDouble = freq / 1000000;
					String freqFormatted = String.valueOf(NumberUtil.roundDouble(freqDouble, 1, BigDecimal.ROUND_HALF_UP)); 
					cpufreq = freqFormatted + "GHZ";
				} else {
					int freqInt = (int) (freq / 1000);
					cpufreq = String.valueOf(freqInt) + "MHZ";
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		

		return cpufreq;
	}
	
	/**
	 * Runs cat on the sysfs max-frequency file and collects its output in 24-byte chunks. The
	 * buffer starts zeroed, so a value that arrives in one short read leaves NUL characters, which
	 * trim() strips. Failing to start or read the process gives "N/A".
	 */
	public static String getMaxCpuFreq() {
		String result = "";
		ProcessBuilder cmd;

		InputStream in = null;
		try {
			String[] args = { "/system/bin/cat",
					"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" };
			cmd = new ProcessBuilder(args);

			Process process = cmd.start();
			in = process.getInputStream();
			byte[] re = new byte[24];
			while (in.read(re) != -1) {
				result = result + new String(re);
			}
			in.close();
		} catch (IOException ex) {
			ex.printStackTrace();
			result = "N/A";
		}

		String cpufreq = result.trim();
		return formatCpuFreq(cpufreq);
	}
	
	/**
	 * Same read as getMaxCpuFreq but returns the raw trimmed kHz text (or "N/A") without unit
	 * formatting.
	 */
	public static String getMaxCpuFreqRaw() {
		String result = "";
		ProcessBuilder cmd;

		InputStream in = null;
		try {
			String[] args = { "/system/bin/cat",
					"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" };
			cmd = new ProcessBuilder(args);

			Process process = cmd.start();
			in = process.getInputStream();
			byte[] re = new byte[24];
			while (in.read(re) != -1) {
				result = result + new String(re);
			}
			in.close();
		} catch (IOException ex) {
			ex.printStackTrace();
			result = "N/A";
		}

		String cpufreq = result.trim();
		return cpufreq;
	}
	
	/**
	 * Same process read as getMaxCpuFreq, applied to the minimum-frequency file.
	 */
	public static String getMinCpuFreq() {
		String result = "";
		ProcessBuilder cmd;

		InputStream in = null;
		try {
			String[] args = { "/system/bin/cat",
					"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq" };
			cmd = new ProcessBuilder(args);

			Process process = cmd.start();
			in = process.getInputStream();
			byte[] re = new byte[24];
			while (in.read(re) != -1) {
				result = result + new String(re);
			}
			in.close();
		} catch (IOException ex) {
			ex.printStackTrace();
			result = "N/A";
		}

		String cpufreq = result.trim();
		return formatCpuFreq(cpufreq);
	}

	/**
	 * Reads the current scaling frequency straight from the file instead of spawning cat. A
	 * missing file leaves "N/A", which formatCpuFreq passes through.
	 */
	public static String getCurCpuFreq() {
		String result = "N/A";
		try {
			FileReader fr = new FileReader(
					"/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
			BufferedReader br = new BufferedReader(fr);
			String text = br.readLine();
			result = text.trim();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return formatCpuFreq(result.trim());
	}
	
	public static String getCpuAbi() {
	    Logger.logInfo("DeviceUtil", "Build.CPU_ABI:" + Build.CPU_ABI);
	    return Build.CPU_ABI;
	}
	
	/**
	 * Prefers slot 0 of the cpuinfo cache (the "Processor" line). It falls back to Build.CPU_ABI
	 * and finally to "ARMv7".
	 */
	public static String getCpuName() {
	    String cpuName = null;
	    Object[] cpuInfo = getCpuArchitectureInfo();
	    if (cpuInfo != null && cpuInfo[0] != null) {
	        cpuName = cpuInfo[0].toString();
	    } else {
	        cpuName = getCpuAbi();
	    }
	    
	    if (cpuName == null) {
	        cpuName = "ARMv7";
	    }
	    
        Logger.logInfo("DeviceUtil", "DeviceUtil.getCpuName cpuName:" + cpuName);
        return cpuName;
	}
	
	/**
	 * Splits the first line of /proc/cpuinfo at the first colon followed by whitespace and returns
	 * the rest. For example, "Processor : ARMv7 Processor rev 0 (v7l)" gives "ARMv7 Processor rev
	 * 0 (v7l)". A line without such a colon makes the index lookup throw, and the result is null.
	 */
	public static String readCpuNameFromProc() {
        FileReader fstream;
        String name = null;
        try {
            fstream = new FileReader("/proc/cpuinfo");
            BufferedReader in = new BufferedReader(fstream);
            String result = in.readLine();
            String[] cpuinfo = result.split(":\\s+", 2);
            for (int i = 0; i < cpuinfo.length; ++i) {
                Logger.logInfo("DeviceUtil", "DeviceUtil getCpuName["
                        + i + "]=" + cpuinfo[i]);
            }
            
            name = cpuinfo[1];
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return name;
	}

	/**
	 * The ABI is kept as is when it contains "ARM" or "X86" in any case. Otherwise the method
	 * tries cpuinfo slot 1, then the first /proc/cpuinfo line, and ends at the default "ARM".
	 */
	public static String getCpuArchi() {
		String cpuName = getCpuAbi();
		if (cpuName == null || (!cpuName.toUpperCase().contains("ARM") && !cpuName.toUpperCase().contains("X86"))) {
			try {
	            Object [] cpuInfo = getCpuArchitectureInfo();
	            if (cpuInfo != null && cpuInfo[1] != null) {
	                cpuName = cpuInfo[1].toString();
	            }
	            
	            // Slot 1 may hold "INTEL", which fails this test. The proc line still replaces the
	            // name only when it starts with "ARM".
	            if (cpuName == null || !cpuName.toUpperCase().contains("ARM")) {
	                String procCpuName = readCpuNameFromProc();
	                if (procCpuName != null && procCpuName.startsWith("ARM")) {
	                    cpuName = procCpuName;
	                }
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        
	        if (cpuName == null) {
	            cpuName = "ARM"; // by default
	        }
		}
        Logger.logInfo("DeviceUtil", "DeviceUtil.getCpuArchi cpuArchiName:" + cpuName);
        return cpuName;
	}
	
	/**
	 * Parses /proc/cpuinfo once. Only lines that split into exactly two parts on ':' are read, so
	 * a value that itself contains a colon is skipped. "Processor" and "processor" are matched
	 * case-sensitively, so the ARM summary line and the per-core index lines stay apart.
	 */
	public static Object[] getCpuArchitectureInfo() {
	    if (cpuInfoCache != null) {
	        return cpuInfoCache;
	    } else {
	        // The array is stored before parsing, so a failed read still leaves a non-null cache
	        // that every later call returns unchanged.
	        cpuInfoCache = new Object[5]; // name, type, armv, features, cpu count
	    }
	    
		try {
			BufferedReader in;
			FileInputStream fs;
			InputStreamReader inReader;
			try {
				fs = new FileInputStream("/proc/cpuinfo");
				inReader = new InputStreamReader(fs);
				in = new BufferedReader(inReader);
				String read = null;
				try {
				    // Starts at 0, so a file with no "processor" lines reports zero cores.
				    cpuInfoCache[4] = 0; // cpu count
					while (true) {
						read = in.readLine();
						Logger.logInfo("getCpuArchitecture", read);
						if (read == null) {
							break;
						} else {
							String[] strArray = read.split(":");//Processor       : ARMv7 Processor rev 0 (v7l)
							if (strArray.length == 2) {
								String key = strArray[0].trim();
								String value = strArray[1].trim();
								if (key.compareTo("Processor") == 0) { 
									//ARMv7 Processor rev 0 (v7l)
									String cArchi = "";
									try {
										// Collects the digits right after "ARMv", e.g. "ARMv7
										// Processor rev 0 (v7l)" -> "7" -> 7. Without "ARMv",
										// indexOf gives -1 and the scan starts at index 3. An
										// empty digit run makes parseInt throw, and the slot is
										// set to 0.
										for (int i = value.indexOf("ARMv")+4; i < value.length(); ++i) {
											String curCh = "" + value.charAt(i);
											if (curCh.matches("\\d")) {
												cArchi += curCh;
											} else {
												break;
											}
										}

										cpuInfoCache[2] = Integer.parseInt(cArchi);
									} catch (Exception e) {
										cpuInfoCache[2] = 0;
										e.printStackTrace();
									}
									// Slot 1 is set to "ARM" here, but a later "model name" line
									// naming Intel overwrites it with "INTEL".
									cpuInfoCache[0] = value;
									cpuInfoCache[1] = "ARM";
								} else if (key.compareToIgnoreCase("Features") == 0) {
									if (value.contains("neon")) { 
										cpuInfoCache[3] = "neon";
									}
								} else if (key.compareToIgnoreCase("model name") == 0) {
								    if (value.contains("Intel")) { 
                                        cpuInfoCache[1] = "INTEL";
                                        cpuInfoCache[3] = "atom";
                                    }
								} else if (key.compareTo("processor") == 0) {
									try {
									    // Core lines carry zero-based indexes, so the count is the
									    // highest index plus one. For example, indexes 0 to 3 give
									    // 4.
									    int cpuCount = Integer.parseInt(value);
									    cpuCount++;
									    if (cpuCount > (Integer)cpuInfoCache[4]) {
									        cpuInfoCache[4] = cpuCount; // highest processor index + 1
									    }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
								}
							}
						}
					}
				} finally {
					in.close();
					inReader.close();
					fs.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			for (int i = 0; i < cpuInfoCache.length; ++i) {
				Logger.logInfo("DeviceUtil", "DeviceUtil getCpuArchitecture[" + i + "]=" + cpuInfoCache[i]);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return cpuInfoCache;
	}
	
	/**
	 * Counts the entries of /sys/devices/system/cpu whose whole name is "cpu" followed by one
	 * digit, so only cpu0 to cpu9 are counted. A null listing gives 0. An exception keeps the
	 * starting value of 1. The do/while(false) body runs exactly once.
	 */
	public static int getCpuCoreCount() {
	    int cpuCoreCount = 1;
	    do {
	        
	        class CpuDirFilter implements FileFilter {
	            @Override
	            public boolean accept(File pathname) {
	                if(Pattern.matches("cpu[0-9]", pathname.getName())) {
	                     return true;
	                }
	              
	                return false;
	             }
	             
	        }
	        
	        try {
	            //Get directory containing CPU info
	            File diCpu = new File("/sys/devices/system/cpu/");
	            //Filter to only list the devices we care about
	            File[] files = diCpu.listFiles(new CpuDirFilter());
	            //Return the number of cores (virtual CPU devices)
	            cpuCoreCount = files != null ? files.length : 0;
	        } catch(Exception e) {
	        }
	    } while (false);
	    
	    return cpuCoreCount;	    
	}

	public static String getProduct() {
		return android.os.Build.PRODUCT;
	}

	/**
	 * Free RAM in bytes as reported by ActivityManager.MemoryInfo.
	 */
	public static long getAvailMemory(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return mi.availMem;
	}
	
	public static String getAvailMemoryText(Context context) {
	    return FileUtil.formatSize(getAvailMemory(context), 1L << 30);
	}

    /**
     * Parses the first line of /proc/meminfo. For example, "MemTotal: 2048000 kB" splits on
     * whitespace into fields[1] = "2048000", and times 1024 that is 2097152000 bytes. Any read or
     * parse failure returns 0. The context argument is not used.
     */
    public static long getTotalMemory(Context context) {
		long totalMem = 0;

		String path = "/proc/meminfo";
		String firstLine = null;
		try {
			FileReader fileReader = new FileReader(path);
			BufferedReader br = new BufferedReader(fileReader, 8192);
			firstLine = br.readLine();
			String[] fields = firstLine.split("\\s+");

			for (String num : fields) {
				Logger.logInfo(firstLine, num + "\t");
			}

			totalMem = Long.valueOf(fields[1]) * 1024;
			br.close();
		} catch (Exception e) {
		    totalMem = 0;
		}

		return totalMem;
	}
	
	public static String getTotalMemoryText(Context context) {
	    return FileUtil.formatSize(getTotalMemory(context), 1L << 30);
	}
	
	/**
	 * Returns 0 if the size conversion throws.
	 */
	public static double getTotalMemoryGb(Context context) {
	    double totalMemoryGb = 0;
	    try {
	        totalMemoryGb = FileUtil.sizeInGb(getTotalMemory(context));
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    
	    return totalMemoryGb;
	}
	
	/**
	 * Measures the screen only while the cached side is still 0.
	 */
	public static int getScreenLongSide(Context context) {
	    if (screenLongSide == 0) {
            initScreenSize(context);
        }

        return screenLongSide;
	}
	
	public static int getScreenShortSide(Context context) {
	    if (screenShortSide == 0) {
	        initScreenSize(context);
	    }

	    return screenShortSide;
	}
	
	/**
	 * Display width and height follow the current rotation. Storing them as long and short sides
	 * makes the result the same in either orientation: 1080x1920 and 1920x1080 both give long
	 * 1920, short 1080. A public call overwrites both cached values.
	 */
	public static void initScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
           
        int bottomWidth = display.getWidth();
        int bottomHeight = display.getHeight();
        if (bottomWidth < bottomHeight) {
        	screenLongSide = bottomHeight;
        	screenShortSide = bottomWidth;
        } else {
        	screenLongSide = bottomWidth;
        	screenShortSide = bottomHeight;
        }
    }
	
	////网络相关 begin
    public static boolean isWifiConnected(Context context) {
        // True only if some network entry is named "WIFI" and is connected. A null context,
        // manager or array gives false.
        if(context != null){
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if(mConnectivityManager != null){
                NetworkInfo[] allNetworkInfo = mConnectivityManager.getAllNetworkInfo();
                if(allNetworkInfo != null){
                    for (int i = 0; i < allNetworkInfo.length; i++) {
                        if (allNetworkInfo[i].getTypeName().equals("WIFI")
                                && allNetworkInfo[i].isConnected()) {
                            return true;
                        }
                    }
                }
            }
        }        
        return false;
     }
    
    /**
     * Looks only at the active network and reports whether it is available, which is not the same
     * as connected. A null context or no active network gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        if(context != null){
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if(info != null){
                return info.isAvailable();
            }
        }
        return false;
    }
    
    /**
     * Builds three newline-terminated lines: the operator name ("noSimCard" when empty), the
     * network type, and the phone type. Wi-Fi wins over any cellular type. Cellular types not
     * listed in the switch stay "unknow".
     */
    public static String getNetworkInfo(Context ctx){
        if(ctx == null){
            return "";
        }
        
        String info = "";
        //手机网络信息     
        TelephonyManager telephoneManage = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String operatorName = telephoneManage.getNetworkOperatorName();
        if(operatorName == null || operatorName.length() == 0){
            info += "opName:noSimCard\n";
        }else{
            info += "opName:"+operatorName+"\n";
        }
        
        String typeName = "unknow";
        if(isWifiConnected(ctx)){
            typeName = "wifi";
        }else{
            switch (telephoneManage.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                typeName = "1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                typeName = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                typeName = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                typeName = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                typeName = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                typeName = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                typeName = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                typeName = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                typeName = "EVDO0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                typeName = "EVDOA";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                typeName = "IDEN";
                break;
            default:
                break;
            }
        }
        
        info += "netWork type:"+typeName+"\n";
        
        String phoneType = "unknow";
        switch (telephoneManage.getPhoneType()) {
        case TelephonyManager.PHONE_TYPE_CDMA:
            phoneType = "CDMA";
            break;
        case TelephonyManager.PHONE_TYPE_GSM:
            phoneType = "GSM";
            break;
        default:
            break;
        }
        info += "phone type:"+phoneType+"\n";
        return info;
    }
    ////网络相关 end

    public static String getLocaleString() {
    	// Fills the application's shared localeCode once, as language-country such as "zh-CN".
    	// While it is non-empty it is returned as is, so a later locale change is not seen here.
    	if (TextUtils.isEmpty(VideoEditorApplication.localeCode)) {
        	Locale currentLocale = VideoEditorApplication.getInstance().getResources().getConfiguration().locale;
        	VideoEditorApplication.localeCode = currentLocale.getLanguage() + "-" + currentLocale.getCountry();
    	}
    	
    	return VideoEditorApplication.localeCode;
    }
    
    /**
     * Recomputes from the given context, or from the application when the context is null. The
     * shared localeCode is returned only if that lookup throws.
     */
    public static String getLocaleStringOf(Context context) {
    	String locale = VideoEditorApplication.localeCode;
    	try {
    		if (context == null) {
    			Locale currentLocale = VideoEditorApplication.getInstance().getResources().getConfiguration().locale;
    			locale = currentLocale.getLanguage() + "-" + currentLocale.getCountry();
    		} else {
    			Locale currentLocale = context.getResources().getConfiguration().locale;
    			locale = currentLocale.getLanguage() + "-" + currentLocale.getCountry();
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return locale;
    }
    
    public static String getLanguage() {
    	Locale currentLocale = VideoEditorApplication.getInstance().getResources().getConfiguration().locale;
    	return currentLocale.getLanguage();
    }
    public static String getCountry() {
    	Locale currentLocale = VideoEditorApplication.getInstance().getResources().getConfiguration().locale;
    	return currentLocale.getCountry();
    }
    
    /**
     * 视频导出计数增加
     * 
     * @param context
     */
    public static void updateExportCount(Context context) {
        // A null context changes nothing.
        if (context == null)
            return;
        SharedPreferences mSharedPreferences = context.getSharedPreferences("export", Context.MODE_PRIVATE);
        SharedPreferences.Editor mPrefsEditor = mSharedPreferences.edit();

        int exportedIndex = 0;
        // With no stored count yet, the method seeds it from exported file names. The highest
        // index found plus one is stored, or 1 when none is found. For example, indexes 2 and 5
        // store 6. Every later call adds 1 to the stored value.
        if (!mSharedPreferences.contains("export_LocalVideo_count")) {
            listLocalVideos(context);
            exportedIndex = countExportedIndex(localVideoNames);
        }

        if (!mSharedPreferences.contains("export_LocalVideo_count") && exportedIndex == 0) {
            mPrefsEditor.putInt("export_LocalVideo_count", 1);
        } else if (!mSharedPreferences.contains("export_LocalVideo_count")
                && exportedIndex != 0) {
            mPrefsEditor.putInt("export_LocalVideo_count", exportedIndex + 1);
        } else if (mSharedPreferences.contains("export_LocalVideo_count")) {
            int localVideoCount = mSharedPreferences.getInt("export_LocalVideo_count", -1);
            mPrefsEditor.putInt("export_LocalVideo_count", localVideoCount + 1);
        }
        // commit() writes synchronously, so getExportCount sees the new value right after this
        // returns.
        mPrefsEditor.commit();
    }
    
    /**
     * 根据已导出的视频名字统计导出视频的最大个数
     * 
     * @param localVideoNames
     * @return 已导出视频的最大个数
     */
    private static int countExportedIndex(List<String> localVideoNames) {
        // For each name that has '第' with at least one character before the next '部', the method
        // parses the text between them. beforeindex tracks the running maximum, and index is reset
        // to it after each match. For example, 3, 10, 7 give 3, 10, 10, so the result is 10. Text
        // that is not a number counts as 0. Names that do not match leave the result unchanged.
        int index = 0;
        int beforeindex = 0;
        if (localVideoNames == null || localVideoNames.size() == 0)
            return 0;
        for (int i = 0; i < localVideoNames.size(); i++) {
            String localVideoName = localVideoNames.get(i);
            int beforeIndex = localVideoName.indexOf("第");
            int afterIndex = localVideoName.indexOf("部");
            if (beforeIndex >= 0 && afterIndex > (beforeIndex + 1)) {
                localVideoName = localVideoName.substring(beforeIndex + 1, afterIndex);
                try {
                    index = Integer.valueOf(localVideoName);
                } catch (Exception e) {
                    index = 0;
                }

                if (beforeindex < index)
                    beforeindex = index;
                else
                    index = beforeindex;
            }
        }
        return index;
    }
    
    /**
     * 遍历本地的视频
     */
    private static List<String> listLocalVideos(Context context) {
        // listFiles is called only for its filter side effect, and its returned array is ignored.
        // A missing folder adds nothing.
        File folder = new File(StoragePaths.getOutputDir(3));
        folder.listFiles(new FileFilter() {

            @Override
            public boolean accept(File file) {
                String name = file.getName();
                //in case of weird local videos
                int p = name.indexOf('.');
                // A name needs a dot and a locale-specific marker. Only the zh-CN and zh-TW
                // locales can match, so any other locale adds no names. The locale is recomputed
                // for every file.
                if (p != -1) {
                    if (DeviceUtil.getLocaleStringOf(context).equals("zh-CN") && name.contains("乐秀")) {
                        localVideoNames.add(name);
                        return true;
                    } else if (DeviceUtil.getLocaleStringOf(context).equals("zh-TW") && name.contains("樂秀")) {
                        localVideoNames.add(name);
                        return true;
                    }
                    return false;
                }
                return false;
            }
            
        });
        
        return localVideoNames;
        
    }
    
    /**
     * With no stored count, the method reports 1.
     */
    public static int getExportCount(Context context) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences("export", Context.MODE_PRIVATE);
        return mSharedPreferences.contains("export_LocalVideo_count") ? mSharedPreferences.getInt(
                "export_LocalVideo_count", -1) : 1;
    }
    
    /**
     * Falls back to the hard-coded package name when the lookup throws or yields an empty name.
     */
    public static String getPackageName(Context context) {
        String pkgName = "com.pribelio.starmagic";
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            pkgName = packageInfo.packageName;
            if (pkgName == null || pkgName.length() == 0) {
                pkgName = "com.pribelio.starmagic";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return pkgName;
    }
	 
	public static boolean hasCamera(Context context) {
		PackageManager pm = context.getPackageManager();
		return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
	
	/**
	 * Returns null instead of throwing when Camera.open fails.
	 */
	public static Camera openCamera() {
		Camera c = null;
		try {
			c = Camera.open();
		} catch (Exception e) {
		}

		return c;
	}

	/**
	 * Layout: [0] width and [1] height default to the application's video size. [2] is set to 1
	 * only when the camera reports video sizes. [3] and [4] stay 0. The first entry after sorting
	 * with CameraSizeComparator(-1) is used, taken from video sizes when any exist, otherwise from
	 * preview sizes.
	 */
	public static int[] getVideoSize() {
		int[] videoSize = { VideoEditorApplication.videoWidth, VideoEditorApplication.videoHeight, 0, 0, 0 };
		if (DeviceUtil.hasCamera(VideoEditorApplication.getInstance())) {
			Camera camera = openCamera();
			if (camera != null) {
				// The do/while(false) lets break skip the preview-size fallback once a video size
				// has been taken.
				do {
				    try {
	                    Camera.Parameters cp = camera.getParameters();
	                    List<Camera.Size> vsizes = cp.getSupportedVideoSizes();
	                    if (vsizes != null && vsizes.size() != 0) {
	                        videoSize[2] = 1; // supported
	
	                        Collections.sort(vsizes, new CameraSizeComparator(-1));
	                        videoSize[0] = vsizes.get(0).width;
	                        videoSize[1] = vsizes.get(0).height;
	
	                        // The camera is released before leaving the loop in both paths, since
	                        // only one client can hold it; after an exception the catch releases
	                        // it.
	                        camera.release();
	                        break;
	                    }
	                    
	                    List<Camera.Size> psizes = cp.getSupportedPreviewSizes();
	                    if (psizes != null && psizes.size() > 0) {
	                        Collections.sort(psizes, new CameraSizeComparator(-1));
	                        videoSize[0] = psizes.get(0).width;
	                        videoSize[1] = psizes.get(0).height;
	                    }
	
	                    camera.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                        camera.release();
                    }
				} while (false);
			}
		}
		return videoSize;
	}
	
	private static String cachedMacAddress;
    /**
     * Re-queried while the cached value is null or empty. Uses the application context to get the
     * WifiManager.
     */
    public static String getMacAddress2() {
        if (cachedMacAddress == null || cachedMacAddress.equals("")) {
            WifiManager wifi = (WifiManager) VideoEditorApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            cachedMacAddress = info.getMacAddress();
        }
        return cachedMacAddress;
    }
	
}
