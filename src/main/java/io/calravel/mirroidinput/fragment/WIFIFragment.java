/*
 * Screen for choosing how to connect. It shows the device's IP address and has three rows: USB
 * guide, Wi-Fi guide and QR code scan. One shared listener dispatches by view id. The guides and
 * the scanner are started through the host activity, so their results go to the activity's
 * onActivityResult. Scanning first needs the camera permission. The IP text is refreshed whenever
 * the page becomes visible to the user.
 */
package io.calravel.mirroidinput.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.calravel.mirroidinput.Ln;
import io.calravel.mirroidinput.MacUtils;
import io.calravel.mirroidinput.R;
import io.calravel.mirroidinput.activity.USBConnectActivity;
import io.calravel.mirroidinput.activity.WIFIConnectActivity;
import io.calravel.mirroidinput.zxing.android.CaptureActivity;

public class WIFIFragment extends BaseFragment
{

    /**
     * Request code shared by the USB and Wi-Fi guide launches.
     */
    private static int DEVELOP_ACTIVITY_RESULT = 512;
    /**
     * Request code for the QR scanner launch; it differs from the guide code, so the activity can
     * tell the scan result apart.
     */
    private static int QRCODE_REQUEST_CODE = 1010;
    /**
     * Kept as a field so setUserVisibleHint can refresh it; it is null until initView runs.
     */
    TextView txt_ip;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        initView(v);
        return v;
    }

    public void initView(View view)
    {
        txt_ip = (TextView) view.findViewById(R.id.txt_ip);
        // Shows the address at creation; setUserVisibleHint updates it later.
        txt_ip.setText(MacUtils.getIPAddress());

        LinearLayout layout_usb = view.findViewById(R.id.layout_usb);
        layout_usb.setOnClickListener(layoutClick);

        LinearLayout layout_wifi = view.findViewById(R.id.layout_wifi);
        layout_wifi.setOnClickListener(layoutClick);

        LinearLayout layout_qrcode = view.findViewById(R.id.layout_qrcode);
        layout_qrcode.setOnClickListener(layoutClick);

        // The requested orientation applies to the whole host activity, not only this page.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Shared by all three rows; the row is chosen by comparing the clicked view's id.
     */
    private View.OnClickListener layoutClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v.getId() == R.id.layout_usb)
            {
                openUSBGuide();
            }
            else if (v.getId() == R.id.layout_wifi)
            {
                openWIFIGuide();
            }
            else if (v.getId() == R.id.layout_qrcode)
            {
                openQRCode();
            }
        }
    };

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before the view exists, so the null check skips the refresh in that
        // case.
        if(isVisibleToUser && txt_ip != null){
            txt_ip.setText(MacUtils.getIPAddress());
        }
    }

    private void openUSBGuide(){
        // A detached fragment has no activity to launch from, so the click is ignored.
        if(getActivity() != null){
            Intent intent = new Intent(getActivity(), USBConnectActivity.class);
            getActivity().startActivityForResult(intent, DEVELOP_ACTIVITY_RESULT);
        }
    }
    private void openWIFIGuide(){
        if(getActivity() != null){
            Intent intent = new Intent(getActivity(), WIFIConnectActivity.class);
            getActivity().startActivityForResult(intent, DEVELOP_ACTIVITY_RESULT);
        }
    }
    private void openQRCode(){
        // The scanner opens only when the camera permission is already granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED ) {
            // The prompt's answer goes to the activity's onRequestPermissionsResult with this
            // code. This branch does not open the scanner itself.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 124);
        }else{
            gotoQRScan();
        }
    }

    /**
     * 打开二维码扫描界面
     */
    private void gotoQRScan() {
        Intent open = new Intent(getActivity(),CaptureActivity.class);
        Ln.i("MMMMMMMMMMM    startActivityForResult  requestcode :==" + QRCODE_REQUEST_CODE);
        // Launched from the activity, so the activity's onActivityResult receives request code
        // 1010.
        getActivity().startActivityForResult(open, QRCODE_REQUEST_CODE);
    }


}
