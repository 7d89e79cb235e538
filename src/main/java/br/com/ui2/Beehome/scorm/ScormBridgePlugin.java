/*
 * Lets JavaScript open a SCORM content URL in a separate WebView activity and later close it.
 * openScorm checks the url, passes url, title and canFinish to ScormWebViewActivity as intent
 * extras and starts it for a result. The same PluginCall stays pending until that activity
 * returns, and then handleScormResult resolves it with the completed and finishRequested flags
 * read from the result. closeScorm resolves at once with the boolean returned by
 * ScormWebViewActivity.closeActive.
 */
package br.com.ui2.Beehome.scorm;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ScormBridge")
public class ScormBridgePlugin extends Plugin {

    @PluginMethod
    public void openScorm(PluginCall call) {
        String url = call.getString("url");
        String title = call.getString("title", "");
        boolean canFinish = call.getBoolean("canFinish", false);

        // An empty url is rejected the same way as a missing one, so no activity is started.
        if (url == null || url.isEmpty()) {
            call.reject("url is required");
            return;
        }

        Intent intent = new Intent(getActivity(), ScormWebViewActivity.class);
        intent.putExtra(ScormWebViewActivity.EXTRA_URL, url);
        intent.putExtra(ScormWebViewActivity.EXTRA_TITLE, title);
        intent.putExtra(ScormWebViewActivity.EXTRA_CAN_FINISH, canFinish);

        // The string must match the name of the @ActivityCallback method below, so the JS promise
        // resolves only when the activity finishes.
        startActivityForResult(call, intent, "handleScormResult");
    }

    @PluginMethod
    public void closeScorm(PluginCall call) {
        boolean closed = ScormWebViewActivity.closeActive();
        JSObject object = new JSObject();
        object.put("closed", closed);
        call.resolve(object);
    }

    @ActivityCallback
    private void handleScormResult(PluginCall call, ActivityResult result) {
        // There is no call to resolve, so the result is dropped.
        if (call == null) {
            return;
        }
        boolean completed = false;
        boolean finishRequested = false;
        // When the activity returns no extras, both flags stay false, yet opened is still reported
        // as true.
        if (result != null && result.getData() != null && result.getData().getExtras() != null) {
            completed = result.getData().getExtras().getBoolean(ScormWebViewActivity.RESULT_COMPLETED, false);
            finishRequested = result.getData().getExtras().getBoolean(ScormWebViewActivity.RESULT_FINISH_REQUESTED, false);
        }

        JSObject object = new JSObject();
        object.put("opened", true);
        object.put("completed", completed);
        object.put("finishRequested", finishRequested);
        call.resolve(object);
    }
}
