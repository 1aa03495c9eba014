/*
 * Runs the -Dcalls entries in order against one activity, printing each call and then its return
 * value once the looper and any started threads have had time to settle. Unity messages appear on
 * stdout because ShadowLog is streamed there.
 */
package com.ElsaLix.MineLegendary;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

// Plays the Unity host's part: starts HDActivity as Unity's player does, then calls its methods (else HDStatic's)
// by name as the game's scripts do through Unity's Java bridge. -Dcalls='Method|arg|arg;Method': string and int
// arguments only; a parameter that is an Activity or Context gets the activity.
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        HDActivity activity = Robolectric.buildActivity(HDActivity.class).setup().get();
        settle();
        // An empty property splits to one empty string, which the continue skips.
        for (String call : System.getProperty("calls", "").split(";")) {
            if (call.isEmpty()) continue;
            // The limit -1 keeps trailing empty arguments, so "PayALI|" gives one empty string
            // argument.
            String[] parts = call.split("\\|", -1);
            // HDActivity is searched first, so a method in HDStatic with the same name and count
            // is never reached.
            Method method = find(HDActivity.class, parts[0], parts.length - 1);
            if (method == null) method = find(HDStatic.class, parts[0], parts.length - 1);
            if (method == null) throw new NoSuchMethodException(call);
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            // given starts at 1 to skip the method name; Context parameters use up no part, and a
            // non-numeric int argument throws NumberFormatException.
            for (int i = 0, given = 1; i < types.length; i++) {
                if (Context.class.isAssignableFrom(types[i])) args[i] = activity;
                else if (types[i] == int.class) args[i] = Integer.parseInt(parts[given++]);
                else args[i] = parts[given++];
            }
            System.out.println("> " + call);
            // Static methods are invoked with a null receiver.
            Object result = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : activity, args);
            settle();
            System.out.println("< " + parts[0] + " returned " + (method.getReturnType() == void.class ? "nothing" : "\"" + result + "\""));
        }
    }

    // The method of that name whose parameters, less the Activity or Context ones, number count.
    private static Method find(Class<?> type, String name, int count) {
        // getMethods lists only public methods, inherited ones included; the count covers every
        // parameter that is not a Context, and the first match wins.
        for (Method method : type.getMethods()) {
            int strings = 0;
            for (Class<?> parameter : method.getParameterTypes())
                if (!Context.class.isAssignableFrom(parameter)) strings++;
            if (method.getName().equals(name) && strings == count) return method;
        }
        return null;
    }

    // Lets the main looper and the threads that a call started (PayALI's, the billing library's) finish.
    private static void settle() throws InterruptedException {
        // A fixed wait of about half a second rather than a check for completion, so slower
        // threads may log after the "<" line.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }
}
