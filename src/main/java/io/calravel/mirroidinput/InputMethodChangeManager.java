/*
 * Switches the device's default keyboard between this app's input method service and others by
 * writing the secure default_input_method setting, which needs the WRITE_SECURE_SETTINGS
 * permission. changeToNoxInput saves the previous default in the private "NoxMirrod" preferences
 * before switching, and changeToDefaultInputMethod writes that saved value back, so a restore
 * works only after a save. changeDefaultInput instead picks a replacement from the enabled
 * keyboards and passes it to DaemonService. The static helpers run a command through su or call
 * the system input method service by reflection.
 */
package io.calravel.mirroidinput;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.ServiceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.android.internal.view.IInputMethodManager;

import io.calravel.mirroidinput.service.DaemonService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputMethodChangeManager {

    private static final String GET_DEFAULT_INPUTMETHOD = " settings get secure default_input_method ";
    private static final String PUT_DEFAULT_INPUTMETHOD = " ime set ";

    private static final String GET_ENABLE_INPUTMETHOD = " settings get secure enabled_input_methods ";

    private static final String PUT_ENABLE_INPUTMETHOD = " ime enable ";
    /**
     * Full component id of this app's input method; enableInputMethod skips entries that contain
     * it as a substring, while changeDefaultInput skips only an exact match.
     */
    private static final String MIRROD_INPUT = "io.calravel.mirroidinput/.service.CalravelInputMethodService";


    public static InputMethodChangeManager getInstance() {
        return InputMethodChangeManagerHolder.Instance;
    }

    public boolean changeToNoxInput(Context context) {

        try {

            //  change default input to calravel
            String preInputMethod = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);

            // preInputMethod is read before this call because enableInputMethod rewrites the
            // default to the first other enabled keyboard; reading it afterwards would save that
            // keyboard instead of the user's.
            enableInputMethod(context);
            String packageName = genInputMethodName(context);

            SharedPreferences spf = context.getSharedPreferences("NoxMirrod", Context.MODE_PRIVATE);

            // Saving is skipped when this app is already the default, so a repeated call does not
            // overwrite the saved keyboard with this app's own id; a null previous value removes
            // the saved entry.
            if (!packageName.equals(preInputMethod)) {

                // commit writes synchronously, so the saved value is on disk before the default
                // changes.
                spf.edit().putString("InputMethod", preInputMethod).commit();
            }
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, packageName);
        } catch (Exception e) {
            // Any failure, such as lacking permission to write secure settings, returns false; by
            // then enableInputMethod may already have changed the setting.
            return false;
        }

        return true;


    }

    private String genInputMethodName(Context context) {
        // Built from the running package name, so it equals MIRROD_INPUT only when the package is
        // io.calravel.mirroidinput.
        return context.getPackageName() + "/.service.CalravelInputMethodService";
    }


    public void enableInputMethod(Context context) {

        String currInputMethods = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS);
        Ln.i("MMMMMMMMMMM  ========= enabledInputMethods: " + currInputMethods);

        if (!TextUtils.isEmpty(currInputMethods)) {

            // The setting lists enabled ids separated by ':'; any ';' subtype suffix stays
            // attached to its id.
            String[] nameList = currInputMethods.split(":");


            String currentIME = "";
            for (int i = 0; i < nameList.length; i++) {
                if (nameList[i] != null && !nameList[i].trim().isEmpty()) {
                    // Picks the first non-blank entry that does not contain this app's id: for
                    // "x/.A:io.calravel.mirroidinput/.service.CalravelInputMethodService" it picks
                    // "x/.A".
                    if (nameList[i].indexOf(MIRROD_INPUT) < 0) {
                        currentIME = nameList[i];
                        break;
                    }
                }
            }

            Ln.i("MMMMMMMMMMMM==== getInput :" + currentIME);

            // If every entry is this app's id or blank, the default is left as it was.
            if (!currentIME.isEmpty()) {
                Ln.i("MMMMMM======== start putString " + currentIME);

                Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, currentIME);

                Ln.i("MMMMMMMM==== set input :" + PUT_DEFAULT_INPUTMETHOD + currentIME);


            }

        } else {

            Log.d("MMMMMMMMMMMMM", "enabled_input_methods  is Null ");
        }


    }


    public boolean changeToDefaultInputMethod(Context context) {

        try {
            SharedPreferences spf = context.getSharedPreferences("NoxMirrod", Context.MODE_PRIVATE);

            // The value is empty when nothing was saved or the entry was removed; the method then
            // returns false without touching the setting.
            String inputMethod = spf.getString("InputMethod", "");
            if (!TextUtils.isEmpty(inputMethod)) {
                Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, inputMethod);
                return true;

            }
        } catch (Exception e) {
            return false;
        }


        return false;


    }

    /**
     * Runs cmd in a shell and returns its standard output, reading it only after waitFor returns;
     * it returns "-1" on any exception.
     */
    private String exec(String cmd) {
        try {
            Process p = Runtime.getRuntime().exec("sh");
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
            writer.write(cmd);
            writer.flush();
            p.waitFor();
            BufferedReader bis = new BufferedReader(new InputStreamReader(p.getInputStream()));
            char[] buf = new char[4096];
            StringBuffer sb = new StringBuffer();
            int read;
            while ((read = bis.read(buf)) > 0) {
                sb.append(buf, 0, read);
            }
            bis.close();
            writer.close();
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "-1";
    }


    public void changeDefaultInput(Context context) {
        InputMethodManager mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);


        String defaultImeId = "";
        String matchWithManufactureImeId = "";
        String baiduImeId = "";
        String ohterImeId = "";
        // The manufacturer name is lower-cased and then tested as a substring of each enabled id.
        String buildInfo = Build.MANUFACTURER.toLowerCase();
        List<InputMethodInfo> enableInputMethod = mInputMethodManager.getEnabledInputMethodList();

        // Each bucket keeps the last id that matched it, so with two keyboards from the same
        // manufacturer the later one in the list wins.
        for (InputMethodInfo info : enableInputMethod) {
            String id = info.getId();
            if (id != null && !MIRROD_INPUT.equals(id)) {

                // The manufacturer test comes first, so an id containing both the manufacturer
                // name and "google" lands in the manufacturer bucket.
                if (id.indexOf(buildInfo) > -1) {
                    matchWithManufactureImeId = id;
                    continue;
                }

                if (id.indexOf("google") > -1 || id.indexOf("sogou") > -1 || id.indexOf("baidu") > -1) {
                    baiduImeId = id;
                    continue;
                }
                ohterImeId = id;

            }


        }

        // Order of preference: a google, sogou or baidu keyboard, then the manufacturer's
        // keyboard, then any other enabled one.
        if (baiduImeId.trim().length() > 0) {
            defaultImeId = baiduImeId;

        }else if (matchWithManufactureImeId.trim().length() > 0) {
            defaultImeId = matchWithManufactureImeId;

        } else if (ohterImeId.trim().length() > 0) {

            defaultImeId = ohterImeId;


        }

        // When no other keyboard is enabled, nothing is switched.
        if (!defaultImeId.isEmpty()){
            DaemonService.changeInput(defaultImeId);
        }


    }

    private static Pattern pattern = Pattern.compile("[\\\\d.]*/app_process");

    private String getPid(String text) {

        Matcher m = pattern.matcher(text);
        if (m.find()) {
            return m.group(0);
        } else {
            return "";
        }
    }


    /**
     * Sends the command and then "exit" to a root shell and blocks until the shell ends; on a
     * device without su, exec throws IOException, which is caught here.
     */
    public static void execSuCmd(String command) {
        Process process = null;
        DataOutputStream os = null;

        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command + "\n");
            os.flush();
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
            Fn.i("NNNNNNNNNNN", "========== eeeee:" + e.getMessage());
        } catch (InterruptedException e) {
            Fn.i("NNNNNNNNNNN", "========== eeeee:" + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
            }
            if (process != null) {
                // destroy runs even after a normal exit and releases the process's streams.
                process.destroy();
            }
        }


    }


    public static void execIme(String imeid) {
        // Binds directly to the system input method service through hidden platform classes; mImm
        // is null when the service cannot be found.
        IInputMethodManager mImm = IInputMethodManager.Stub.asInterface(ServiceManager.getService(Context.INPUT_METHOD_SERVICE));
        if (mImm == null) {
            Fn.i("MMMMMMMMMMM", " ===== create mImm Failed");
            return;
        }

        try {
            // SDK 35's interface no longer declares it: called where the platform still has it
            mImm.getClass().getMethod("setInputMethod", IBinder.class, String.class).invoke(mImm, null, imeid);
        } catch (Exception e) {
            Fn.i("MMMMMMMMMMM", "========exec Failed========" + e.getLocalizedMessage());


        }


    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class loading
     * guarantees one instance across threads.
     */
    private static class InputMethodChangeManagerHolder {
        public static final InputMethodChangeManager Instance = new InputMethodChangeManager();
    }
}
