/*
 * Sends input-method switch requests to a daemon on a local TCP port and runs commands without a
 * shell, returning their combined output as text. changeInput returns at once; execCmd blocks
 * until the process ends.
 */
package io.calravel.mirroidinput.service;

import io.calravel.mirroidinput.Ln;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class DaemonService {

    private static int port = 18017;
    public static int running = 1;

    // Asks the local daemon to switch the input method
    public static void changeInput(String name){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    InetAddress inetAddress = InetAddress.getByName("localhost");
                    Socket socket = new Socket(inetAddress, port);
                    OutputStream out = socket.getOutputStream();
                    String cmd = "ime set "+name;
                    Ln.i("MMMMMMMMM======== cmd:"+cmd);
                    out.write(cmd.getBytes());
                    out.flush();
                    socket.close();
                    Ln.i("MMMMMMM======  send cmd");
                } catch (Exception e) {
                    e.printStackTrace();
                    Ln.i("MMMMMMMMMMM===== ex=== "+e.getMessage());
                }
            }
        }).start();

    }

    /**
     * The command is split on whitespace and run without a shell, so quotes and pipes pass
     * literally; e.g. " ls  -l /sdcard " runs ls with -l and /sdcard. Output is returned whatever
     * the exit status, and "-1" on any exception.
     */
    public static String execCmd(String command) {
        try{
            // The error stream joins standard output, which is read to end of stream before
            // waitFor, so a full pipe cannot stall the child process.
            Process p = new ProcessBuilder(command.trim().split("\\s+")).redirectErrorStream(true).start();
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            char[] buffer = new char[4096];
            StringBuffer sb = new StringBuffer();
            int readLenth = -1;
            while ((readLenth = in.read(buffer)) > 0) {
                sb.append(buffer, 0, readLenth);
            }
            in.close();
            p.waitFor();
            String result = sb.toString();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "-1";
    }
}
