/*
 * Drives one UHF RFID reader over a serial port for the uni-app module and turns its results into
 * JSON events. init sets the PowerCtl lines, opens the reader, registers a function-key receiver,
 * sets output power and starts a background InventoryThread; every other command then calls the
 * reader directly and answers through its own callback. Continuous inventory follows the volatile
 * startFlag, which is set from JavaScript or toggled by F1–F5 key broadcasts, and the polling
 * thread reports tags as onEpc events. Single inventory runs on a single-thread executor, and all
 * events, including log lines, go through the one callback stored by setCallback. close stops the
 * thread, closes the reader and sets the power lines back to 0.
 */
package cn.alralio.uhfmagicrf.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alreno.uhfreader.UhfReaderDevice;
import com.alreno.uhfreaderlib.reader.Tools;
import com.alreno.uhfreaderlib.reader.UhfReader;
import com.zalleto.iodev2.PowerCtl;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UhfManager {

    private static final String TAG = "UhfManager";
    /**
     * Created lazily by getInstance, which is synchronized so that concurrent first calls still
     * share one instance.
     */
    private static UhfManager ins;
    /**
     * Default device path, replaced when init's param contains serialPortPath.
     */
    private String serialPortPath = "/dev/ttysWK2";
    /**
     * Volatile because JavaScript calls and the key receiver write it while InventoryThread's loop
     * reads it; true means poll continuously.
     */
    private volatile boolean startFlag = false;
    /**
     * One worker thread, so inventoryOnce requests run one after another in the order they were
     * submitted.
     */
    private ExecutorService service = Executors.newSingleThreadExecutor();
    private UhfReader uhfReader;
    private UhfReaderDevice readerDevice;
    /**
     * Set by setCallback and null until then; while it is null, callBack drops every event.
     */
    private UniJSCallback callback;

    private UhfManager() {

    }

    public static synchronized UhfManager getInstance() {
        if (ins == null) {
            ins = new UhfManager();
        }
        return ins;
    }

    public void init(Context context, JSONObject param) {
        log("init " + context + " param " + param.toString());

        try {
            // The three PowerCtl calls take 1 here and 0 in close; a failure here is only logged,
            // so opening the reader is still tried.
            powerCtl = new PowerCtl();
            powerCtl.identity_uhf_power(1);
            powerCtl.identity_ctl(1);
            powerCtl.uhf_ctl(1);
        } catch (Throwable e) {
            log("powerCtl:" + e.toString());
            e.printStackTrace();
        }


        try {
            if (param.containsKey("serialPortPath")) {
                serialPortPath = param.getString("serialPortPath");
            }
            // The port path is set before the reader instance is obtained, so the chosen path is
            // in place when the reader is fetched.
            UhfReader.setPortPath(serialPortPath);
            uhfReader = UhfReader.getInstance();
            readerDevice = UhfReaderDevice.getInstance();
            // With no reader, init ends here: no power is set, no inventory thread starts and
            // nothing after this point runs.
            if (uhfReader == null) {
                log("init uhfReader is init fail!");
                return;
            }
            // A missing device object is only logged; close checks it for null before calling
            // powerOff.
            if (readerDevice == null) {
                log("init readerDevice is init fail!");
            }
            // Registered once per manager; a second init reuses the receiver that already exists.
            if (keyReceiver == null) {
                registerReceiver(context);
            }
            // Pauses 100 ms before the power command that follows.
            Thread.sleep(100);
        } catch (Throwable e) {
            e.printStackTrace();
            log(e.toString());
        }


        // powerDbm defaults to 26; for example, a param of {"power":30} sends setOutputPower(30).
        try {
            // 设置输出功率
            int powerDbm = 26;
            if (param.containsKey("power")) {
                powerDbm = param.getInteger("power");
            }

            Log.d(TAG, "power" + powerDbm);
            uhfReader.setOutputPower(powerDbm);
        } catch (Throwable e) {
            log(e.toString());
            e.printStackTrace();
        }

        // On re-init, clearing the previous thread's runFlag makes it leave its loop, so only the
        // new thread keeps polling.
        if (inventoryThread != null) {
            inventoryThread.runFlag = false;
        }
        inventoryThread = new InventoryThread();
        inventoryThread.start();

        log("init end");
    }

    public void setCallback(UniJSCallback callback) {
        log("setCallback " + callback);
        this.callback = callback;
    }

    public void getFirmware(UniJSCallback callback) {
        log("getFirmware " + callback);
        String firmware = "";
        // If getFirmware throws, the callback still receives the initial empty value; otherwise
        // the returned bytes become a String in the platform default charset.
        try {
            firmware = new String(uhfReader.getFirmware());
        } catch (Exception e) {
            log(Log.getStackTraceString(e));
        }
        callback.invoke(firmware);
    }

    public void setOutputPower(int value, UniJSCallback callback) {
        log("setOutputPower " + value + callback);
        // The reader's return value goes straight back to JavaScript without conversion.
        callback.invoke(uhfReader.setOutputPower(value));
    }

    public void inventoryRealTime(boolean isStart) {
        log("inventoryRealTime " + isStart);
        // Polling starts or stops on the background thread's next loop pass, not immediately.
        this.startFlag = isStart;
    }

    /**
     * Repeats until one inventory round returns at least one tag, or until close. With no tag in
     * range it keeps the executor busy, and queued requests wait.
     */
    public void inventoryOnce() {
        service.execute(new Runnable() {
            @Override
            public void run() {
                // Stays null until a round finds tags; a non-null value ends the loop after the
                // callback.
                JSONArray data = null;
                // 反复盘点，直到读到标签为止
                do {
                    List<byte[]> epcList = uhfReader.inventoryRealTime();
                    if (epcList != null && !epcList.isEmpty()) {
                        //成功操作后播放提示音
                        Util.play();
                        data = new JSONArray();
                        for (byte[] epc : epcList) {
                            if (epc != null) {
                                // Each EPC becomes a hex string and null entries are skipped, so
                                // the array can be shorter than epcList.
                                String epcStr = Tools.Bytes2HexString(epc, epc.length);
                                data.add(epcStr);
                            }
                        }
                        callBack("onInventoryOnce", data);
                        epcList.clear();
                    }

                    try {
                        // A 40 ms gap between rounds, applied after the successful round as well.
                        Thread.sleep(40);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                while (data == null && inventoryThread.runFlag);
            }
        });
    }

    /**
     * Called from the key receiver; each key press inverts startFlag, so one press starts
     * continuous inventory and the next press stops it.
     */
    private void inventory() {
        log("inventory");
        inventoryRealTime(!startFlag);
    }

    public void selectEPC(String epc) {
        log("selectEPC " + epc);
        // The EPC arrives as a hex string and is decoded to bytes before selection.
        uhfReader.selectEpc(Tools.HexString2Bytes(epc));
    }

    public void readFrom6C(JSONObject param, UniJSCallback callback) {
        log("readFrom6C " + param + " " + callback);
        // Missing keys default to bank 0, address 0, length 0 and an empty password array; for
        // example, {memBank:3,startAddr:0,length:4} reads with those numbers and no password
        // bytes.
        int memoryArea = 0;
        int startAddr = 0;
        int dataCount = 0;
        byte[] pwd = new byte[0];   //访问密码

        if (param.containsKey("memBank")) {
            memoryArea = param.getInteger("memBank");
        }
        if (param.containsKey("startAddr")) {
            startAddr = param.getInteger("startAddr");
        }
        if (param.containsKey("length")) {
            dataCount = param.getInteger("length");
        }
        if (param.containsKey("accessPassword")) {
            String pwdStr = param.getString("accessPassword");
            pwd = Tools.HexString2Bytes(pwdStr);
        }

        byte[] data = uhfReader.readFrom6C(memoryArea, startAddr, dataCount, pwd);
        // The returned bytes go back as one hex string.
        callback.invoke(Tools.Bytes2HexString(data, data.length));
    }

    public void writeTo6C(JSONObject param, UniJSCallback callback) {
        log("writeTo6C " + param + " " + callback);
        int startAddr = 0;
        int dataLen = 0;
        byte[] password = new byte[0];
        byte[] data = new byte[0];
        int memoryArea = 0;

        // The access password key here is password, not accessPassword as in readFrom6C.
        if (param.containsKey("password")) {
            String passStr = param.getString("password");
            password = Tools.HexString2Bytes(passStr);
        }
        if (param.containsKey("memBank")) {
            memoryArea = param.getInteger("memBank");
        }
        if (param.containsKey("startAddr")) {
            startAddr = param.getInteger("startAddr");
        }
        if (param.containsKey("dataLen")) {
            dataLen = param.getInteger("dataLen");
        }
        if (param.containsKey("data")) {
            String dataStr = param.getString("data");
            data = Tools.HexString2Bytes(dataStr);
        }

        // The length argument is the decoded byte count of data; for example, hex 11223344 gives
        // 4.
        callback.invoke(uhfReader.writeTo6C(password, memoryArea, startAddr, data.length, data));
    }

    public void setWorkArea(int area, UniJSCallback callback) {
        log("setWorkArea " + area + " " + callback);
        callback.invoke(uhfReader.setWorkArea(area));
    }

    public void getFrequency(UniJSCallback callback) {
        log("getFrequency " + callback);
        callback.invoke(uhfReader.getFrequency());
    }

    /**
     * The JavaScript keys map as startFrequency to freStart, freqSpace to freSpan and freqQuality
     * to freNum, and each one defaults to 0.
     */
    public void setFrequency(JSONObject param, UniJSCallback callback) {
        log("setFrequency " + param + "" + callback);
        int freStart = 0;
        int freSpan = 0;
        int freNum = 0;
        if (param.containsKey("startFrequency")) {
            freStart = param.getInteger("startFrequency");
        }
        if (param.containsKey("freqSpace")) {
            freSpan = param.getInteger("freqSpace");
        }
        if (param.containsKey("freqQuality")) {
            freNum = param.getInteger("freqQuality");
        }

        callback.invoke(uhfReader.setFrequency(freStart, freSpan, freNum));
    }

    public void lock6C(JSONObject param, UniJSCallback callback) {
        log("lock6C " + param + "" + callback);
        // Missing password, memBank or lockType keys fall back to an empty password and 0.
        byte[] accesspwd = new byte[0];
        int lockMemBank = 0;
        int lockType = 0;

        if (param.containsKey("password")) {
            String passStr = param.getString("password");
            accesspwd = Tools.HexString2Bytes(passStr);
        }

        if (param.containsKey("memBank")) {
            lockMemBank = param.getInteger("memBank");
        }
        if (param.containsKey("lockType")) {
            lockType = param.getInteger("lockType");
        }

        callback.invoke(uhfReader.lock6C(accesspwd, lockMemBank, lockType));
    }

    public void kill6c(String killPassword, UniJSCallback callback) {
        byte[] killPWD = Tools.HexString2Bytes(killPassword);
        callback.invoke(uhfReader.kill6C(killPWD));
    }

    /**
     * Order matters here: stop polling first, then close the reader, power off the device and set
     * the PowerCtl lines to 0. Each step is skipped if its object was never created.
     */
    public void close() {
        log("close");
        if (inventoryThread != null) {
            // Also ends any retrying inventoryOnce task, because its loop tests this same flag.
            inventoryThread.runFlag = false;
        }
        if (uhfReader != null) {
            uhfReader.close();
        }
        if (readerDevice != null) {
            readerDevice.powerOff();
        }
        if (powerCtl != null) {
            powerCtl.identity_uhf_power(0);
            powerCtl.identity_ctl(0);
            powerCtl.uhf_ctl(0);
        }
    }

    public void setSensitivity(int sensitive) {
        log("setSensitivity " + sensitive);
        uhfReader.setSensitivity(sensitive);
    }

    /* ----------------------------------------------必要流程------------------------------------------------------------------------------*/

    private PowerCtl powerCtl;
    /**
     * Replaced on each init; inventoryOnce reads this field's runFlag to decide when to stop
     * retrying.
     */
    InventoryThread inventoryThread;

    /**
     * Runs until runFlag is cleared, but only polls the reader while startFlag is true, sleeping
     * 40 ms after each poll and sending found tags as onEpc events.
     */
    class InventoryThread extends Thread {
        private List<byte[]> epcList;
        private volatile boolean runFlag = true;

        @Override
        public void run() {
            super.run();
            while (runFlag) {
                if (startFlag) {
                    epcList = uhfReader.inventoryRealTime();
                    if (epcList != null && !epcList.isEmpty()) {
                        //成功操作后播放提示音
                        Util.play();
                        JSONArray data = new JSONArray();
                        for (byte[] epc : epcList) {
                            if (epc != null) {
                                String epcStr = Tools.Bytes2HexString(epc, epc.length);
                                data.add(epcStr);
                            }
                        }
                        callBack("onEpc", data);
                    }
                    // The list is dropped after each poll so that the next round starts fresh.
                    epcList = null;

                    try {
                        Thread.sleep(40);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private KeyReceiver keyReceiver;

    /**
     * Listens for both function-key actions on the given context, so broadcasts using either
     * action name reach KeyReceiver.
     */
    private void registerReceiver(Context context) {
        keyReceiver = new KeyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.rfid.FUN_KEY");
        filter.addAction("android.intent.action.FUN_KEY");
        context.registerReceiver(keyReceiver, filter);
    }

    private void unregisterReceiver(Context context) {
        context.unregisterReceiver(keyReceiver);
    }

    private class KeyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the key code from keyCode and falls back to keycode when the first is absent
            // or 0.
            int keyCode = intent.getIntExtra("keyCode", 0);

            if (keyCode == 0) {
                keyCode = intent.getIntExtra("keycode", 0);
            }
            boolean keyDown = intent.getBooleanExtra("keydown", false);

            // Only key-down broadcasts for F1 to F5 toggle inventory; key-up broadcasts and other
            // keys are ignored.
            if (keyDown) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_F1:
                    case KeyEvent.KEYCODE_F2:
                    case KeyEvent.KEYCODE_F3:
                    case KeyEvent.KEYCODE_F4:
                    case KeyEvent.KEYCODE_F5:
                        inventory();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /*----------------------------------------------log------------------------------------------------------------------------*/
    private void log(String log) {
        // Every log line also reaches JavaScript as a log event when a callback is set, including
        // the trace that init and each command write.
        Log.d(TAG, log);
        callBack("log", log);
    }

    /**
     * Wraps msg as {event, data} and converts data with fastjson's toJSON; for example,
     * callBack("log", "close") sends {"event":"log","data":"close"}.
     */
    private void callBack(String event, Object msg) {
        if (callback != null) {
            JSONObject action = new JSONObject();
            action.put("event", event);
            action.put("data", JSON.toJSON(msg));
            // invokeAndKeepAlive keeps the JavaScript callback usable, so the same callback serves
            // every later event.
            callback.invokeAndKeepAlive(action);
        }
    }
}
