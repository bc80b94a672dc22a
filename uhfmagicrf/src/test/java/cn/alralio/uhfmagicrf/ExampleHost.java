/*
 * Drives the plugin's modules from standard input the way the uni-app runtime would. run reads the
 * android section of the JSON file named by the plugin.json property, calls the hook's onCreate
 * and builds an Activity. It then treats each line as a wait, a broadcast or a module call. call
 * finds its module through module, which creates each module on first use and caches it. Results
 * and failures are printed.
 */
package cn.alralio.uhfmagicrf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example host, standing in for the uni-app runtime: reads the plugin's registration, calls the
 * hook at app start, creates the modules with an Activity as context and runs one command a line
 * from standard input (see the README). Started by the start profile, not by surefire.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    private JSONObject android;
    private Activity activity;
    /**
     * Modules are cached under their name in the plugin entries, so state a module keeps carries
     * over from one line to the next.
     */
    private final Map<String, UniModule> modules = new HashMap<>();

    @Test
    public void run() throws Exception {
        android = JSON.parseObject(new String(Files.readAllBytes(Paths.get(System.getProperty("plugin.json"))),
                StandardCharsets.UTF_8)).getJSONObject("_dp_nativeplugin").getJSONObject("android");
        // The hook's onCreate runs once, with the test Application, before any module exists.
        Application application = RuntimeEnvironment.getApplication();
        ((UniAppHookProxy) Class.forName(android.getString("hooksClass")).getDeclaredConstructor().newInstance())
                .onCreate(application);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // The main looper runs its pending work after every line, failed or not, so receivers and
        // posted tasks act before the next command is read.
        for (String line; (line = in.readLine()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            // A line splits into at most three parts, so a broadcast's extras JSON keeps its
            // spaces. A blank line gives one empty word and matches no branch.
            String[] words = line.trim().split("\\s+", 3);
            try {
                if (words[0].equals("wait")) {
                    // For example, wait 500 sleeps 500 ms so background work can report; a missing
                    // count fails like any other line.
                    Thread.sleep(Long.parseLong(words[1]));
                } else if (words[0].equals("broadcast")) {
                    Intent intent = new Intent(words[1]);
                    JSONObject extras = words.length > 2 ? JSON.parseObject(words[2]) : new JSONObject();
                    for (Map.Entry<String, Object> extra : extras.entrySet()) {
                        // Integer and Boolean values keep their types, so receivers that read int
                        // or boolean extras find them; any other value is sent as its
                        // String.valueOf text.
                        if (extra.getValue() instanceof Integer) {
                            intent.putExtra(extra.getKey(), (Integer) extra.getValue());
                        } else if (extra.getValue() instanceof Boolean) {
                            intent.putExtra(extra.getKey(), (Boolean) extra.getValue());
                        } else {
                            intent.putExtra(extra.getKey(), String.valueOf(extra.getValue()));
                        }
                    }
                    application.sendBroadcast(intent);
                } else if (!words[0].isEmpty()) {
                    // The arguments are the rest of the trimmed line after the command word,
                    // parsed as a JSON array, e.g. name.method [{"a":1}].
                    call(words[0], JSON.parseArray(line.trim().substring(words[0].length()).trim()));
                }
            } catch (InvocationTargetException e) {
                // Reflection wraps whatever the module method threw, so the cause is printed
                // instead of the wrapper.
                System.out.println(line + " failed: " + e.getCause());
            } catch (Exception e) {
                System.out.println(line + " failed: " + e);
            }
        }
    }

    /**
     * Splits target at its last dot; with no dot, the module name is empty and the whole target is
     * the method name. The first public method with that name and the UniJSMethod mark is used.
     * UniJSCallback parameters get a printing callback without consuming an element; every other
     * parameter takes the next array element, converted to its type.
     */
    private void call(String target, JSONArray args) throws Exception {
        int dot = target.lastIndexOf('.');
        UniModule module = module(target.substring(0, Math.max(dot, 0)));
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(target.substring(dot + 1)) && method.isAnnotationPresent(UniJSMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0, j = 0; i < types.length; i++) {
                    values[i] = types[i] == UniJSCallback.class ? callback(method.getName())
                            : args.getObject(j++, types[i]);
                }
                method.invoke(module, values);
                return;
            }
        }
        throw new IllegalArgumentException("unknown method " + target);
    }

    /**
     * Creates a module for every matching module entry (the last match stays cached) and points
     * both SDK-instance fields at one Instance around the Activity.
     */
    private UniModule module(String name) throws Exception {
        if (!modules.containsKey(name)) {
            for (Object plugin : android.getJSONArray("plugins")) {
                JSONObject entry = (JSONObject) plugin;
                if (entry.getString("type").equals("module") && entry.getString("name").equals(name)) {
                    UniModule module = (UniModule) Class.forName(entry.getString("class"))
                            .getDeclaredConstructor().newInstance();
                    module.mUniSDKInstance = new UniModule.Instance(activity);
                    module.mWXSDKInstance = module.mUniSDKInstance;
                    modules.put(name, module);
                }
            }
        }
        if (!modules.containsKey(name)) {
            throw new IllegalArgumentException("unknown module " + name);
        }
        return modules.get(name);
    }

    /**
     * invokeAndKeepAlive prints the same way as invoke, so each repeated event shows up as its own
     * method -> JSON line.
     */
    private static UniJSCallback callback(String method) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(method + " -> " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }
}
