/*
 * Checks UhfMagicModule against the UhfReader whose tags come from a temporary port file. Before
 * each test the hook runs, and the module gets an Activity and the shared answer callback. init
 * then opens a port file listing TAG1, a blank line and TAG2, and after each test close releases
 * the reader. Replies passed to invoke land in answers and keep-alive events land in events. call,
 * event and quietFor wait on these queues, and reader state is read back through reflection.
 */
package cn.alralio.uhfmagicrf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;

import cn.alralio.uhfmagicrf.api.UhfManager;
import cn.alralio.uhfmagicrf.sound.SoundManager;
import cn.alralio.uhfmagicrf.sound.SoundModule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alreno.uhfreaderlib.reader.UhfReader;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UhfMagicModuleTest {
    /**
     * Two 12-byte EPCs in the upper-case hex that Tools produces, so the reported strings can be
     * compared directly.
     */
    private static final String TAG1 = "E20000172211014418900001";
    private static final String TAG2 = "E20000172211014418900002";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
    /**
     * One callback serves both roles: the method the module calls on it decides which queue gets
     * the data.
     */
    private final UniJSCallback answer = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            answers.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            events.add((JSONObject) data);
        }
    };
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final UhfMagicModule module = new UhfMagicModule();
    private File port;

    @Before
    public void setUp() throws Exception {
        // Clears UhfManager's static ins so that nothing it held in an earlier test carries into
        // this one.
        ReflectionHelpers.setStaticField(UhfManager.class, "ins", null);
        new UHFMagicAppProxy().onCreate(RuntimeEnvironment.getApplication());
        module.mUniSDKInstance = new UniModule.Instance(activity);
        module.setCallback(answer);
        port = folder.newFile("ttyUHF");
        // UhfReader skips the blank middle line, so the field holds TAG1 and then TAG2.
        Files.write(port.toPath(), Arrays.asList(TAG1, "", TAG2));
        module.init(JSON.parseObject("{serialPortPath: '" + port + "'}"));
    }

    @After
    public void tearDown() {
        // UhfReader keeps one instance until close, so closing here lets the next test's init read
        // its own port file.
        module.close();
    }

    /**
     * Waits up to 5 s for each next event and drops events with other names. Each poll restarts
     * the wait, so this fails only after 5 s with no event at all.
     */
    private Object event(String name) throws InterruptedException {
        for (JSONObject e; (e = events.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (e.getString("event").equals(name)) {
                return e.get("data");
            }
        }
        throw new AssertionError("no " + name + " event");
    }

    /**
     * The first 200 ms lets events already under way arrive and be cleared. The result then covers
     * only the next 300 ms.
     */
    private boolean quietFor(String name) throws InterruptedException {
        Thread.sleep(200);
        events.clear();
        Thread.sleep(300);
        return events.stream().noneMatch(e -> e.getString("event").equals(name));
    }

    /**
     * Invokes the first public method with this name, with answer appended as the last argument.
     * It returns the invoke reply within 5 s, or null if none comes.
     */
    private Object call(String method, Object... args) throws Exception {
        for (java.lang.reflect.Method m : UhfMagicModule.class.getMethods()) {
            if (m.getName().equals(method)) {
                Object[] all = Arrays.copyOf(args, args.length + 1);
                all[args.length] = answer;
                m.invoke(module, all);
                return answers.poll(5, TimeUnit.SECONDS);
            }
        }
        throw new AssertionError(method);
    }

    private static int playsOfMsg() {
        // Counts the playbacks of R.raw.msg recorded by Robolectric's shadow of SoundManager's
        // private pool. Tests compare it with a count taken first.
        SoundPool pool = ReflectionHelpers.getField(SoundManager.getInstance(null), "mSoundPool");
        return shadowOf(pool).getResourcePlaybacks(R.raw.msg).size();
    }

    @Test
    public void inventoryOnceReportsTheTagsAndBeeps() throws Exception {
        int plays = playsOfMsg();
        module.inventoryOnce();
        assertEquals(Arrays.asList(TAG1, TAG2), event("onInventoryOnce"));
        assertEquals(plays + 1, playsOfMsg());
        // Here getInstance returns the reader opened by init, whose output power the test expects
        // to be 26 after an inventory.
        assertEquals(26, (int) ReflectionHelpers.getField(UhfReader.getInstance(), "outputPower"));
    }

    @Test
    public void continuousInventoryStopsWhenSetFalseAndAfterClose() throws Exception {
        module.inventoryRealTime(true);
        assertEquals(Arrays.asList(TAG1, TAG2), event("onEpc"));
        module.inventoryRealTime(false);
        assertTrue(quietFor("onEpc"));
        module.inventoryRealTime(true);
        event("onEpc");
        UhfReader open = UhfReader.getInstance();
        // After close, no onEpc may follow, and getInstance must build a new reader because close
        // cleared the singleton. That reader is then closed as well.
        module.close();
        assertTrue(quietFor("onEpc"));
        UhfReader reopened = UhfReader.getInstance();
        assertNotSame(open, reopened);
        reopened.close();
    }

    @Test
    public void writeAndReadActOnTheSelectedTag() throws Exception {
        module.selectEPC(TAG2);
        // Word 1 of the USER bank is byte 2, so the four data bytes fill bytes 2 to 5 of TAG2.
        JSONObject write = JSON.parseObject("{password: '00000000', memBank: 3, startAddr: 1, data: '11223344'}");
        assertEquals(true, call("writeTo6C", write));
        JSONObject read = JSON.parseObject("{memBank: 3, startAddr: 0, length: 3, accessPassword: '00000000'}");
        // Three words from address 0 are bytes 0 to 5: two untouched bytes, then the data, giving
        // 000011223344.
        assertEquals("000011223344", call("readFrom6C", read));
        module.selectEPC(TAG1);
        assertEquals("000000000000", call("readFrom6C", read));
        read.put("length", 33);
        // 33 words need 66 bytes, but the USER bank holds 64, so the reader returns no bytes and
        // the reply is empty.
        assertEquals("", call("readFrom6C", read));
    }

    @Test
    public void lockedBankTakesOnlyTheAccessPassword() throws Exception {
        // Words 2 and 3 of the reserved bank hold the access password, so this write sets it to
        // 12345678.
        call("writeTo6C", JSON.parseObject("{memBank: 0, startAddr: 2, data: '12345678'}"));
        // Locking checks the access password, so the old value fails and 12345678 succeeds.
        assertEquals(false, call("lock6C", JSON.parseObject("{password: '00000000', memBank: 3, lockType: 1}")));
        assertEquals(true, call("lock6C", JSON.parseObject("{password: '12345678', memBank: 3, lockType: 1}")));
        JSONObject write = JSON.parseObject("{password: '00000000', memBank: 3, data: 'AABB'}");
        assertEquals(false, call("writeTo6C", write));
        write.put("password", "12345678");
        assertEquals(true, call("writeTo6C", write));
    }

    /**
     * Kill is refused until a kill password is written to words 0 and 1. After that, only the
     * matching password removes the tag, and the next inventory lists TAG2 alone.
     */
    @Test
    public void killWithItsPasswordRemovesTheTag() throws Exception {
        assertEquals(false, call("kill6c", "12345678"));
        call("writeTo6C", JSON.parseObject("{memBank: 0, startAddr: 0, data: '12345678'}"));
        assertEquals(false, call("kill6c", "12345679"));
        assertEquals(true, call("kill6c", "12345678"));
        module.inventoryOnce();
        assertEquals(Arrays.asList(TAG2), event("onInventoryOnce"));
    }

    @Test
    public void settingsReachTheReader() throws Exception {
        assertEquals("UHF module stand-in 1.0", call("getFirmware"));
        assertEquals(true, call("setOutputPower", 20));
        assertEquals(true, call("setWorkArea", 2));
        // setSensitivity is called directly with no reply awaited; its effect is checked on the
        // reader fields below.
        module.setSensitivity(3);
        UhfReader reader = UhfReader.getInstance();
        assertEquals(20, (int) ReflectionHelpers.getField(reader, "outputPower"));
        assertEquals(2, (int) ReflectionHelpers.getField(reader, "workArea"));
        assertEquals(3, (int) ReflectionHelpers.getField(reader, "sensitivity"));
        call("setFrequency", JSON.parseObject("{startFrequency: 902750, freqSpace: 500, freqQuality: 50}"));
        // JSON.toJSON turns the reply into a JSON array so it compares with the parsed list.
        assertEquals(JSON.parseArray("[902750, 500, 50]"), JSON.toJSON(call("getFrequency")));
    }

    @Test
    public void initOnAMissingPortLogsTheFailure() throws Exception {
        module.close();
        module.init(JSON.parseObject("{serialPortPath: '" + new File(folder.getRoot(), "none") + "'}"));
        // Each event call takes the next log event. The loop ends at the failure text, or fails
        // after 5 s without a log event.
        while (!"init uhfReader is init fail!".equals(event("log"))) {
        }
        // The module is expected to have pointed the reader at the missing file, which getInstance
        // can't read, so it returns null.
        assertNull(UhfReader.getInstance());
    }

    @Test
    public void functionKeysToggleContinuousInventory() throws Exception {
        module.init(JSON.parseObject("{serialPortPath: '" + port + "'}"));
        press(KeyEvent.KEYCODE_F1, true, "keyCode");
        event("onEpc");
        press(KeyEvent.KEYCODE_F6, true, "keyCode");
        // Neither F6 down nor F2 up, the latter sent under the lower-case keycode extra, is
        // expected to stop continuous inventory; F5 down is.
        press(KeyEvent.KEYCODE_F2, false, "keycode");
        assertFalse(quietFor("onEpc"));
        press(KeyEvent.KEYCODE_F5, true, "keycode");
        assertTrue(quietFor("onEpc"));
    }

    /**
     * Runs the main looper after sending, so receivers handle the key before the test continues.
     */
    private void press(int keyCode, boolean down, String extra) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("android.rfid.FUN_KEY").putExtra(extra, keyCode).putExtra("keydown", down));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenOnOpensTheClosedReader() throws Exception {
        module.close();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting the port file before getInstance shows the broadcast already opened the reader,
        // because reading the missing file would give null.
        Files.delete(port.toPath());
        UhfReader reopened = UhfReader.getInstance();
        assertNotNull(reopened);
        reopened.close();
    }

    @Test
    public void soundModulePlaysTheMessageSound() {
        int plays = playsOfMsg();
        SoundModule sound = new SoundModule();
        sound.mWXSDKInstance = new UniModule.Instance(activity);
        sound.playSuccess();
        sound.playError();
        // playSuccess and playError are each expected to play R.raw.msg once.
        assertEquals(plays + 2, playsOfMsg());
    }
}
