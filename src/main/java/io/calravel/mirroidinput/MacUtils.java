/*
 * Reads the device's Wi-Fi MAC address and a private local IPv4 address. getMac picks one of three
 * readers by Android version: WifiInfo before 6.0, the wlan0 sysfs file on 6.x, and the wlan0
 * network interface from 7.0 on. The readers fail in different ways: getMacDefault returns "" or
 * null, the sysfs reader returns null, and the interface reader returns "". WifiInfo and interface
 * results come back upper-case; the sysfs text keeps the case the file has.
 */
package io.calravel.mirroidinput;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class MacUtils {

    public static String getMacDefault(Context context) {
        if (context == null) {
            return "";
        }
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = null;
        try {
            info = wifi.getConnectionInfo();
        } catch (Exception e) {
            info = null;
            e.printStackTrace();
        }
        if (info == null) {
            return null;
        }
        String mac = info.getMacAddress();
        // Upper-cased only when present, so null and empty values pass through unchanged.
        if (!TextUtils.isEmpty(mac)) {
            mac = mac.toUpperCase(Locale.ENGLISH);
        }
        return mac;
    }


    public static String getMacAddress() {
        String str = "";
        String macSerial = null;

        try {
            // Only the first line of the file is read; macSerial stays null when the command fails
            // or prints nothing.
            Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            for (; null != str; ) {
                str = input.readLine();
                if (str != null) {
                    macSerial = str.trim();// 去空格
                    break;
                }
            }
            input.close();
            pp.destroy();
        } catch (IOException ex) {
            ex.printStackTrace();

        }
        return macSerial;
    }


    public static String getMacFromHardware() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {

                // Only the interface named wlan0 is read; if none exists, the loop ends and "" is
                // returned.
                if (nif.getName().equals("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }

                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        // Each byte becomes two upper-case hex digits plus a colon, and negative
                        // bytes print unsigned: bytes 0x0A and -1 give "0A:FF:" before the last
                        // colon is removed.
                        res1.append(String.format("%02X:", b));
                    }

                    // Guards an empty hardware address, which would leave no trailing colon to
                    // remove.
                    if (!TextUtils.isEmpty(res1)) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString();

                }
            }
        } catch (Exception ex) {

            ex.printStackTrace();        }
        return "";
    }


    public static String getMac(Context context) {
        String mac = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mac = MacUtils.getMacDefault(context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mac = MacUtils.getMacAddress();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mac = MacUtils.getMacFromHardware();
        } else {
            mac = "UnknowMac";
        }


        return mac;
    }

    public  static  String getIPAddress(){

        final String unKnown = "unKnown";

        try {
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = (NetworkInterface) en.nextElement();

                for (Enumeration enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress address = (InetAddress) enumIpAddr.nextElement();
                    if (!address.isLoopbackAddress()) {
                        String Saddr = address.getHostAddress();
                        // An address containing '%' is treated as not IPv4; other IPv6 addresses
                        // are rejected below because they contain no dot.
                        boolean isIPV4 = Saddr.indexOf('%') < 0;
                        if (isIPV4) {
                           if (isVaildIPV4(Saddr))
                           {
                               Ln.i("MMMMMMMM  + return Saddr" + Saddr);
                               // The first match wins, in the order in which interfaces and their
                               // addresses are enumerated.
                               return Saddr;
                           }
                        }

                    }
                }
            }
        } catch (Exception e) {

        }


        // Also reached when enumeration throws, since the catch above swallows the exception.
        Ln.i("MMMMMMM    return   unNnown");
        return unKnown;
    }

    private static boolean isVaildIPV4(String ipv4){

       return  (ipv4.startsWith("192") || ipv4.startsWith("10.") || ipv4.startsWith("100") || ipv4.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*")) && ipv4.indexOf(".") > -1;
    }

}
