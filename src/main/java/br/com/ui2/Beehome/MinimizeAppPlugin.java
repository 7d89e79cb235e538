/*
 * Exposes a Capacitor method, minimize, that moves the app's task to the background and resolves
 * the call without data.
 */
package br.com.ui2.Beehome;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "MinimizeApp")
public class MinimizeAppPlugin extends Plugin {
    @PluginMethod
    public void minimize(PluginCall call) {
        getActivity().moveTaskToBack(true);
        call.resolve();
    }
}
