/*
 * Exposes the UHF reader to uni-app JavaScript, where each bridge method passes its arguments
 * unchanged to the shared UhfManager singleton. Methods that take a callback get one direct
 * result. Continuous and single inventory, log lines and key-triggered reads report only through
 * the callback registered with setCallback, so that callback should be set before inventory
 * starts. init must run first, because the other calls use the reader that init opens.
 */
package cn.alralio.uhfmagicrf;

import cn.alralio.uhfmagicrf.api.UhfManager;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * UHF读写器
 */
public class UhfMagicModule extends UniModule {


    /**
     * The context comes from the running uni-app instance; param may carry serialPortPath and
     * power, and missing keys keep the manager's defaults.
     */
    @UniJSMethod()
    public void init(JSONObject param) {
        UhfManager.getInstance().init(mUniSDKInstance.getContext(), param);
    }

    /**
     * 设置异步回调
     */
    @UniJSMethod()
    public void setCallback(UniJSCallback callback) {
        // Replaces any earlier callback; it is kept alive and receives every later event object
        // with event and data keys.
        UhfManager.getInstance().setCallback(callback);
    }

    /**
     * 查询固件版本
     */
    @UniJSMethod()
    public void getFirmware(UniJSCallback callback) {
        UhfManager.getInstance().getFirmware(callback);
    }

    /**
     * 设置输出功率
     */
    @UniJSMethod()
    public void setOutputPower(int value, UniJSCallback callback) {
        UhfManager.getInstance().setOutputPower(value, callback);
    }

    /**
     * 循环盘点
     */
    @UniJSMethod()
    public void inventoryRealTime(boolean isStart) {
        // Only sets the flag that the background thread polls; tags then arrive as onEpc events,
        // and false stops the polling.
        UhfManager.getInstance().inventoryRealTime(isStart);
    }

    /**
     * 单次盘点
     */
    @UniJSMethod()
    public void inventoryOnce() {
        // Returns at once; the result arrives later as an onInventoryOnce event, after the work
        // runs on the manager's single worker thread.
        UhfManager.getInstance().inventoryOnce();
    }

    /**
     * 选标签
     */
    @UniJSMethod()
    public void selectEPC(String epc) {
        UhfManager.getInstance().selectEPC(epc);
    }

    /**
     * 读取EPC C1G2 标签
     */
    @UniJSMethod()
    public void readFrom6C(JSONObject param, UniJSCallback callback) {
        UhfManager.getInstance().readFrom6C(param, callback);
    }

    /**
     * 写入EPC C1G2 标签
     */
    @UniJSMethod()
    public void writeTo6C(JSONObject param, UniJSCallback callback) {
        UhfManager.getInstance().writeTo6C(param, callback);
    }

    /**
     * 设置区域
     */
    @UniJSMethod()
    public void setWorkArea(int area, UniJSCallback callback) {
        UhfManager.getInstance().setWorkArea(area, callback);
    }

    /**
     * 查询频率
     */
    @UniJSMethod()
    public void getFrequency(UniJSCallback callback) {
        UhfManager.getInstance().getFrequency(callback);
    }

    /**
     * 设置频率
     */
    @UniJSMethod()
    public void setFrequency(JSONObject param, UniJSCallback callback) {
        UhfManager.getInstance().setFrequency(param, callback);
    }

    /**
     * 锁6C
     */
    @UniJSMethod()
    public void lock6C(JSONObject param, UniJSCallback callback) {
        UhfManager.getInstance().lock6C(param, callback);
    }

    /**
     * 销毁6C
     */
    @UniJSMethod()
    public void kill6c(String killPassword, UniJSCallback callback) {
        // The password is a hex string, decoded like the other passwords.
        UhfManager.getInstance().kill6c(killPassword, callback);
    }

    /**
     * 关闭设备
     */
    @UniJSMethod()
    public void close() {
        UhfManager.getInstance().close();
    }

    /**
     * 设置灵敏度
     */
    @UniJSMethod()
    public void setSensitivity(int sensitive) {
        UhfManager.getInstance().setSensitivity(sensitive);
    }
}
