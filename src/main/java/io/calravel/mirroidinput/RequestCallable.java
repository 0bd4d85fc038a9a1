/*
 * Sends a one-shot hello message to a peer given as "host:port". call() opens a TCP socket with an
 * 8-second connect timeout, writes the frame built by genMsgBytes and closes the socket. It
 * returns "OK" on success, or "ERROR" when connecting or writing fails.
 */
package io.calravel.mirroidinput;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

public class RequestCallable implements Callable {
    private String host = "";

    public RequestCallable(String host){
        this.host = host;
    }


    @Override
    public Object call() throws Exception {
        // The host string must hold a colon followed by a numeric port; a missing port or bad
        // number throws here, outside the try, so call() throws instead of returning "ERROR".
        String[] split = host.split(":");
        InetSocketAddress sas = new InetSocketAddress(split[0], Integer.parseInt(split[1]));
        Socket socket = new Socket();


        try {
            Ln.i("MMMMMMM   start  connect  "+host);
            socket.connect(sas, 8000);
            OutputStream outputStream = socket.getOutputStream();


            byte[] msg = genMsgBytes();
            StringBuffer sb = new StringBuffer();
            for(int i=0;i<msg.length;i++){
                sb.append((int) msg[i] +" ");
            }
            outputStream.write(genMsgBytes());
            outputStream.flush();
            outputStream.close();
            socket.close();
            Ln.i("MMMMMMM   s  connect  "+host+"    return OK");
            return "OK";
        } catch (Exception e) {
            Ln.i("MMMMMMM   connect "+host+" Failed   return ERROR");
            try {
                socket.close();
            } catch (IOException ignored) {
            }

        }
        return "ERROR";
    }

    private byte[] genMsgBytes(){
        String ip = MacUtils.getIPAddress();
        byte[] ip_bytes = ip.getBytes();
        byte[] msg = new byte[ip_bytes.length+2];
        msg[0] = 0x01;
        msg[1] = Byte.parseByte(String.valueOf(ip_bytes.length), 10);
        System.arraycopy(ip_bytes,0,msg,2,ip_bytes.length);
        return msg;

    }

}
