/*
 * Acts as a Weex host for TXImModule. Each line of the file named by the calls system property is
 * split into a method name and optional JSON. Every public @JSMethod with that name is invoked on
 * one module instance, and whatever the module sends to its callback is printed indented.
 * Robolectric supplies the Application that the WXSDKInstance wraps and the main looper, which is
 * drained after every line so replies posted there print under the call that caused them.
 */
package com.tx.im;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

// 示例：扮演 Weex 宿主。逐行读取 -Dcalls 指定的文件（`method` 或 `method {json}`），
// 调用 TXImModule 同名的 @JSMethod，打印 JS 收到的每个 JSON
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        TXImModule module = new TXImModule();
        module.mWXSDKInstance = new WXSDKInstance(RuntimeEnvironment.getApplication());
        // Both paths print the same way, so the output looks the same whichever one the module
        // uses.
        JSCallback print = new JSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println("  " + data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println("  " + data);
            }
        };
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // The limit of 2 keeps spaces inside the JSON. For example, "login {\"userId\":
            // \"a\"}" gives ["login", "{\"userId\": \"a\"}"], while "logout" gives ["logout"],
            // whose arguments are parsed from "{}".
            String[] call = line.trim().split(" ", 2);
            System.out.println("> " + line);
            for (Method method : TXImModule.class.getMethods()) {
                // A name with no matching annotated method only echoes the line. JSON is parsed
                // only for a matching method, so malformed JSON stops the run only then.
                if (method.getName().equals(call[0]) && method.isAnnotationPresent(JSMethod.class)) {
                    // 参数是 (JSONObject, JSCallback)、(JSCallback) 或 ()：取其尾部
                    Object[] args = {JSONObject.parseObject(call.length > 1 ? call[1] : "{}"), print};
                    // For example, unInitialize has 0 parameters, so copyOfRange(args, 2, 2) is
                    // empty; logout has 1 and gets only the printer.
                    method.invoke(module, Arrays.copyOfRange(args, 2 - method.getParameterCount(), 2));
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
