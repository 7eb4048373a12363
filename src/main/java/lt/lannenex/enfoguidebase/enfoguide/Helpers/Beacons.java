package lt.lannenex.enfoguidebase.enfoguide.Helpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import lt.lannenex.enfoguidebase.enfoguide.DataManager;
import lt.lannenex.enfoguidebase.enfoguide.Models.ExhibitionPosition;

/**
 * Scans for Bluetooth LE beacons while ContainerActivity is in front. A beacon advertises its
 * serial as its name; its signal strength becomes the distance of the exhibition with that serial.
 */
public class Beacons {
    private static BluetoothLeScanner _scanner;

    private static ScanCallback _scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            String serial = record != null ? record.getDeviceName() : null;

            if (serial == null)
                return;

            // RSSI is negative and grows as the beacon gets nearer, so nearer exhibitions sort first.
            for (ExhibitionPosition position : DataManager.getPositions()) {
                if (serial.equals(position.getBeaconSerial()))
                    position.setDistance(result.getRssi());
            }
        }
    };

    public static void init(Context context) {
        try {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;

            // No Bluetooth, or Bluetooth off: no scan.
            if (adapter == null || !adapter.isEnabled())
                return;

            stop();
            _scanner = adapter.getBluetoothLeScanner();
            _scanner.startScan(_scanCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void stop() {
        try {
            if (_scanner != null)
                _scanner.stopScan(_scanCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        _scanner = null;
    }
}
