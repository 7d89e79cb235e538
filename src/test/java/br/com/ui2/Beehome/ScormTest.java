/*
 * Robolectric tests of ScormBridge. openScorm is expected to start ScormWebViewActivity for a
 * result. The test builds that screen from the recorded intent, drives its WebView and Finish
 * button, then passes the screen's result back to MainActivity so the plugin can answer callback
 * "O". closeScorm is checked with the screen still open and after it is destroyed.
 */
package br.com.ui2.Beehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import br.com.ui2.Beehome.scorm.ScormWebViewActivity;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScormTest {
    private MainActivity app;
    /**
     * The start request recorded by MainActivity's shadow; its intent both builds the screen and
     * routes the result back.
     */
    private ShadowActivity.IntentForResult request;
    /**
     * Kept so a test can take the screen through pause, stop and destroy.
     */
    private ActivityController<ScormWebViewActivity> screen;

    @Rule
    public final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        app = Host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    private void open(String options) {
        Host.call(app, "O", "ScormBridge", "openScorm", options);
        // Runs the main looper until the plugin has started the screen; the lambda stores the
        // request it finds.
        assertTrue(Host.until(app, 20_000, () -> (request = shadowOf(app).getNextStartedActivityForResult()) != null));
        // Robolectric does not launch started activities on its own, so the screen is built from
        // the recorded intent.
        screen = Robolectric.buildActivity(ScormWebViewActivity.class, request.intent).setup();
    }

    /** Hands the screen's result back to MainActivity and returns the web app's answer. */
    private String result() {
        ShadowActivity shadow = shadowOf(screen.get());
        // Passing back the same intent lets the result be matched to the plugin's request; the
        // plugin then resolves "O".
        shadowOf(app).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
        return Host.await(app, "O");
    }

    /**
     * Depth-first search in child order; returns the first view of that type, or null if there is
     * none.
     */
    private <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View content() {
        return screen.get().findViewById(android.R.id.content);
    }

    @Test
    public void completedModuleFinishesThroughTheFinishButton() throws Exception {
        // canFinish=true must reach the screen as an extra; the title has non-ASCII characters and
        // must be shown unchanged.
        open("{\"url\":\"https://lms.example/course/index.html\",\"title\":\"Segurança\",\"canFinish\":true}");
        assertTrue(request.intent.getBooleanExtra(ScormWebViewActivity.EXTRA_CAN_FINISH, false));
        WebView webView = find(content(), WebView.class);
        assertEquals("https://lms.example/course/index.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.getSettings().getMixedContentMode());
        assertEquals("Segurança", find(content(), TextView.class).getText().toString());
        Button finish = find(content(), Button.class);
        // Finish stays hidden until the module reports completion.
        assertEquals(View.GONE, finish.getVisibility());

        // The interface object is only known as Object here, so its method is looked up and
        // invoked through reflection.
        Object bridge = shadowOf(webView).getJavascriptInterface("BeeScormBridge");
        Method completed = bridge.getClass().getMethod("onCompletedStatus");
        completed.setAccessible(true);
        completed.invoke(bridge);
        assertEquals(View.VISIBLE, finish.getVisibility());
        finish.performClick();

        assertTrue(screen.get().isFinishing());
        // The result must say the module was opened and completed, and that finishing was
        // requested.
        assertTrue(result().contains("\"data\":{\"opened\":true,\"completed\":true,\"finishRequested\":true}"));
    }

    @Test
    public void backWithoutCompletionResolvesNotCompleted() {
        open("{\"url\":\"https://lms.example/course/index.html\"}");
        // Without a title option, the screen shows a default title.
        assertEquals("Módulo SCORM", find(content(), TextView.class).getText().toString());

        // Going back before completion must resolve with completed and finishRequested both false.
        screen.get().onBackPressed();

        assertTrue(result().contains("\"data\":{\"opened\":true,\"completed\":false,\"finishRequested\":false}"));
    }

    @Test
    public void lessonStatusInTheConsoleMarksCompletion() {
        open("{\"url\":\"https://lms.example/course/index.html\"}");
        WebView webView = find(content(), WebView.class);

        // An unrelated console line must not reveal Finish; only a line setting lesson_status to
        // completed does.
        shadowOf(webView).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
                "3 of 3 asset checks passed", "", 1, ConsoleMessage.MessageLevel.LOG));
        assertEquals(View.GONE, find(content(), Button.class).getVisibility());
        shadowOf(webView).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
                "LMSSetValue cmi.core.lesson_status completed", "", 1, ConsoleMessage.MessageLevel.LOG));

        assertEquals(View.VISIBLE, find(content(), Button.class).getVisibility());
    }

    @Test
    public void playerLogPostedToThePageMarksCompletion() throws Exception {
        open("{\"url\":\"https://lms.example/course/index.html\"}");
        WebView webView = find(content(), WebView.class);
        // Finishing the page is expected to make the screen evaluate its monitor script, read back
        // below as the last evaluated JavaScript.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://lms.example/course/index.html");

        // The page's monitor script runs in Node, in a window whose BeeScormBridge counts completions.
        String page = "var done=0,listeners=[],window={BeeScormBridge:{onCompletedStatus:function(){done++;}},"
                + "addEventListener:function(t,f){listeners.push(f);},document:{getElementsByTagName:function(){return [];}}};"
                + "window.parent=window.top=window;var document=window.document;setInterval=function(){};\n"
                + shadowOf(webView).getLastEvaluatedJavascript()
                + ";\nlisteners[0]({data:{type:'log',message:'LMSSetValue(\"cmi.core.lesson_status\", \"completed\")'}});"
                + "process.stdout.write(String(done));";
        // Needs node on the PATH. The stub window keeps message listeners and turns setInterval
        // into a no-op. The first listener gets a log message setting lesson_status to completed,
        // and onCompletedStatus must run exactly once, so "1" is printed.
        Process node = new ProcessBuilder("node", "-e", page).redirectErrorStream(true).start();
        assertEquals("1", new String(node.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void openWithoutUrlIsRejected() {
        Host.call(app, "O", "ScormBridge", "openScorm", "{\"title\":\"x\"}");
        // The call is rejected with "url is required", and no screen may be started.
        assertTrue(Host.await(app, "O").contains("\"message\":\"url is required\""));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void closeScormClosesTheOpenScreen() {
        open("{\"url\":\"https://lms.example/course/index.html\"}");

        Host.call(app, "C", "ScormBridge", "closeScorm", "{}");
        // With the screen open, closeScorm reports closed=true and makes the screen finish.
        assertTrue(Host.await(app, "C").contains("\"data\":{\"closed\":true}"));
        assertTrue(screen.get().isFinishing());

        // Once the screen is destroyed, a second closeScorm finds nothing open and must report
        // closed=false.
        screen.pause().stop().destroy();
        Host.call(app, "D", "ScormBridge", "closeScorm", "{}");
        assertTrue(Host.await(app, "D").contains("\"data\":{\"closed\":false}"));
    }
}
