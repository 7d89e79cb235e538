/*
 * Hosts a SCORM course in a full-screen WebView under a fixed header and hands back to the caller
 * whether the course reported a completed or passed status and whether the user tapped Finalizar.
 * Several independent detectors feed the single idempotent onScormMarkedComplete: a stub LMS API
 * whose SetValue calls the BeeScormBridge JavaScript interface, wrappers around an existing
 * LMSSetValue or SetValue, a postMessage listener, a console-message heuristic and a GetValue poll
 * on a main-thread handler. onPageStarted installs the stub. onPageFinished calls injectScormHook,
 * which reinstalls the stub, injects the wrappers and listener, and restarts polling. The flags
 * scormCompleted and resultSent gate that work, and finishWithResult or onDestroy turn
 * scormCompleted into the returned extras, while a static weak reference to the latest created
 * instance lets closeActive finish it from elsewhere.
 */
package br.com.ui2.Beehome.scorm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The code only ever calls setResult with RESULT_OK, so the caller must read RESULT_COMPLETED and
 * RESULT_FINISH_REQUESTED from the returned Intent to learn the outcome. The two flags are
 * independent: completed=true with finishRequested=false happens when the user leaves with Back
 * after completion.
 */
public class ScormWebViewActivity extends AppCompatActivity {
    public static final String EXTRA_URL = "scorm_url";
    public static final String EXTRA_TITLE = "scorm_title";
    /**
     * Read once in onCreate into canFinish, with a default of false when the extra is absent.
     */
    public static final String EXTRA_CAN_FINISH = "scorm_can_finish";
    public static final String RESULT_COMPLETED = "scorm_completed";
    /** Extra de resultado: {@code true} se o usuário tocou em Finalizar. */
    public static final String RESULT_FINISH_REQUESTED = "scorm_finish_requested";

    /**
     * Tenta fechar a Activity SCORM ativa.
     *
     * @return {@code true} se havia uma Activity SCORM ativa a fechar.
     */
    public static boolean closeActive() {
        // The reference is weak, and onDestroy clears it only when it still points at the instance
        // being destroyed, so null here means no instance is reachable.
        Activity activity = activeActivityRef != null ? activeActivityRef.get() : null;
        if (activity == null) {
            return false;
        }
        // finish is posted to that activity's UI thread so this method can be called from any
        // thread. true is returned once the instance is reachable, even if it is already
        // finishing. Because finish is called directly rather than finishWithResult, the returned
        // extras are the ones onDestroy sets when no result was sent yet.
        activity.runOnUiThread(activity::finish);
        return true;
    }

    /**
     * Script run at page start and page finish that gives the main window and each directly
     * reachable iframe an in-memory LMS API under both API and API_1484_11, unless either already
     * exists or the __beeLmsStubEarly flag is set. Its setter stores every key for GetValue and
     * always answers 'true'. It calls BeeScormBridge.onCompletedStatus for a status key set to
     * completed, or for lesson_status or success_status set to passed; e.g.
     * SetValue('cmi.core.lesson_status',' Passed ') trims and lowercases to 'passed' and fires,
     * while cmi.completion_status='passed' does not. Errors in a window, such as cross-origin
     * access, are swallowed.
     */
    private static final String LMS_STUB_INSTALLER_JS =
            "(function(){"
                    + "function install(root){"
                    + "try{"
                    + "if(!root||root.__beeLmsStubEarly||root.API||root.API_1484_11)return;"
                    + "root.__beeLmsStubEarly=true;"
                    + "var store={};"
                    + "function bridgeDone(){"
                    + "try{"
                    + "var b=window.BeeScormBridge||(root.top&&root.top.BeeScormBridge);"
                    + "if(b&&b.onCompletedStatus)b.onCompletedStatus();"
                    + "}catch(e){}"
                    + "}"
                    + "function setkv(k,v){"
                    + "k=String(k);"
                    + "v=v==null?'':String(v);"
                    + "store[k]=v;"
                    + "var lk=k.toLowerCase(),vv=v.toLowerCase().trim();"
                    + "if(lk!=='cmi.core.lesson_status'&&lk!=='cmi.completion_status'&&lk!=='cmi.success_status')return 'true';"
                    + "if(vv==='completed'){bridgeDone();return 'true';}"
                    + "if((lk==='cmi.core.lesson_status'||lk.indexOf('lesson_status')>=0)&&vv==='passed'){bridgeDone();return 'true';}"
                    + "if(lk==='cmi.success_status'&&vv==='passed'){bridgeDone();return 'true';}"
                    + "return 'true';"
                    + "}"
                    + "function getv(k){"
                    + "return store[String(k)]||'';"
                    + "}"
                    + "var stub={"
                    + "LMSInitialize:function(){return 'true';},"
                    + "LMSFinish:function(){return 'true';},"
                    + "LMSGetValue:getv,LMSSetValue:setkv,LMSCommit:function(){return 'true';},"
                    + "LMSGetLastError:function(){return '0';},LMSGetErrorString:function(){return '';},LMSGetDiagnostic:function(){return '';},"
                    + "Initialize:function(){return 'true';},Terminate:function(){return 'true';},"
                    + "GetValue:getv,SetValue:setkv,Commit:function(){return 'true';},"
                    + "GetLastError:function(){return '0';},GetErrorString:function(){return '';},GetDiagnostic:function(){return '';}"
                    + "};"
                    + "root.API=stub;root.API_1484_11=stub;"
                    + "}catch(e){}"
                    + "}"
                    + "install(window);"
                    + "try{"
                    + "var fr=document.getElementsByTagName('iframe');"
                    + "var bi,w;"
                    + "for(bi=0;bi<fr.length;bi++){"
                    + "w=fr[bi].contentWindow;"
                    + "if(w)install(w);"
                    + "}"
                    + "}catch(e){}"
                    + "})();";

    private FrameLayout headerBar;
    private WebView webView;
    private Button finishButton;
    private boolean canFinish;
    /**
     * Set only by onScormMarkedComplete and never reset. Once true, stub injection and polling
     * stop, and the value goes into RESULT_COMPLETED.
     */
    private boolean scormCompleted = false;
    /**
     * Set by the first finishWithResult call. The JS and poll callbacks check it so their work
     * stops once the result exists, and onDestroy uses it to avoid overwriting that result.
     */
    private boolean resultSent = false;
    /**
     * Bound to the main looper, so the poll runnable and its re-posts run on the UI thread, where
     * the WebView must be touched.
     */
    private final Handler scormPollHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the pending poll step. It is re-posted from the evaluateJavascript callback and set to
     * null by stopScormStatusPolling.
     */
    private Runnable scormPollRunnable;
    /**
     * Counts poll steps since the last startScormStatusPolling; scheduleScormStatusPoll caps it.
     */
    private int scormPollTicks = 0;
    /**
     * Static so closeActive can reach the current instance; each onCreate overwrites it with the
     * new instance.
     */
    private static WeakReference<Activity> activeActivityRef;
    /**
     * Elapsed-realtime time of the last bridge message shown. With the 400 ms interval below,
     * ordinary debug messages that arrive sooner than that after the last shown one are dropped
     * from the UI.
     */
    private long lastJsBridgeUiElapsedMs = 0L;
    private static final long JS_BRIDGE_UI_MIN_INTERVAL_MS = 400L;

    /**
     * Converts density-independent pixels to whole pixels using the display density, rounding to
     * nearest; e.g. 96 dp at a density of 2.0 gives 192 px.
     */
    private int dpToPx(int dp) {
        return Math.round(
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        dp,
                        getResources().getDisplayMetrics()));
    }

    /** Heurística: log de SetValue / exemplo com status=completed (player ou framework). */
    private static boolean looksLikeLessonStatusCompletedSetValueLog(String message) {
        if (message == null || message.isEmpty()) {
            return false;
        }
        // Matching is plain substring search on a US-locale lowercase copy, so the words count
        // wherever they appear. 'LMSSetValue(cmi.core.lesson_status, Completed)' matches the first
        // branch, 'status = completed' the third and 'lesson_status: passed' the fourth, while
        // 'module completed' alone matches none and yields false.
        String m = message.toLowerCase(Locale.US);
        if (m.contains("completed")) {
            if (m.contains("cmi.core.lesson_status")
                    || m.contains("lesson_status")
                    || m.contains("lesson status")
                    || m.contains("completion_status")
                    || m.contains("completion status")) {
                return true;
            }
            // Catches spellings the first list misses; e.g. 'SetValue lessonStatus completed'
            // lowercases to 'setvalue lessonstatus completed', which has 'lesson' but neither
            // 'lesson_status' nor 'lesson status'.
            if (m.contains("setvalue") && m.contains("completed")
                    && (m.contains("lesson") || m.contains("completion"))) {
                return true;
            }
        }
        if (m.contains("status=completed") || m.contains("status = completed")) {
            return true;
        }
        if (m.contains("passed") && (m.contains("lesson_status") || m.contains("success_status"))) {
            return true;
        }
        return false;
    }

    private void onScormMarkedComplete() {
        // Detectors may fire repeatedly, and several may fire for the same event, so this flag
        // makes everything after it run once. Callers post this method to the UI thread because it
        // touches views.
        if (scormCompleted) {
            return;
        }
        scormCompleted = true;
        // The Finalizar button stays hidden until this point, so the user can only request
        // finishing after completion is seen.
        if (finishButton != null) {
            finishButton.setVisibility(View.VISIBLE);
            if (headerBar != null) {
                // Keeps the button drawn above the full-width title view if the two overlap.
                headerBar.bringChildToFront(finishButton);
            }
        }
        setStatusUi("Status: concluído detectado (lesson_status = completed)");
        reportLastTrainingStatusEvent(
                "conclusão",
                "cmi.core.lesson_status = completed · LMSSetValue / postMessage / poll / console");
    }

    private void stopScormStatusPolling() {
        // Passing null drops every pending callback and message on this handler. In the shown code
        // the handler only carries the poll runnable, so any chain in flight is cut.
        scormPollHandler.removeCallbacksAndMessages(null);
        scormPollRunnable = null;
        scormPollTicks = 0;
    }

    /**
     * Consulta periódica (~2s) do status via GetValue nas APIs SCORM da página, do parent, do top e dos iframes.
     * Teto de tentativas evita poll infinito se a conclusão não for detectada.
     */
    private void scheduleScormStatusPoll() {
        // Each step checks the stop conditions first. A destroyed WebView, a sent result or a
        // detected completion ends the chain because nothing is re-posted.
        if (webView == null || resultSent || scormCompleted) {
            return;
        }
        // Post-increment compares the old value, so steps with counts 0 to 300 run their script
        // (301 checks) and the next one stops. With a 2.5 s first delay and 2 s between steps,
        // that is roughly ten minutes of checking.
        if (scormPollTicks++ > 300) {
            runOnUiThread(() -> {
                if (!scormCompleted) {
                    setStatusUi("Status: limite de verificações · conclusão não detectada");
                }
            });
            return;
        }
        // The script reads lesson_status, completion_status and success_status through LMSGetValue
        // or GetValue from the API of this window, its parent, top and each iframe, and returns
        // {done, summary, frames}. A window counts as done for lesson_status completed or passed,
        // or for completion_status completed. The success_status clause also needs one of those,
        // so ls='', cs='incomplete', ss='passed' is not done. Windows that throw, such as
        // cross-origin ones, are skipped.
        String js =
                "(function(){try{"
                        + "function snap(api,where){"
                        + "var o={where:String(where),ls:'',cs:'',ss:'',hasApi:!!api,hasGet:false,done:false};"
                        + "if(!api)return o;"
                        + "var g=api.LMSGetValue||api.GetValue;"
                        + "if(!g)return o;"
                        + "o.hasGet=true;"
                        + "try{o.ls=String(g.call(api,'cmi.core.lesson_status')||'').toLowerCase().trim();}catch(e){o.ls='?';}"
                        + "try{o.cs=String(g.call(api,'cmi.completion_status')||'').toLowerCase().trim();}catch(e){o.cs='?';}"
                        + "try{o.ss=String(g.call(api,'cmi.success_status')||'').toLowerCase().trim();}catch(e){o.ss='?';}"
                        + "o.done=(o.ls==='completed'||o.ls==='passed')||(o.cs==='completed')||(o.ss==='passed'&&(o.cs==='completed'||o.ls==='completed'||o.ls==='passed'));"
                        + "return o;"
                        + "}"
                        + "var parts=[],anyDone=false,w=window,a,s,i,r,fr,j,p,summary=[];"
                        + "try{a=w.API||w.API_1484_11;s=snap(a,'self');parts.push(s);if(s.done)anyDone=true;}catch(e){parts.push({where:'self',err:1});}"
                        + "try{if(w.parent!==w){a=w.parent.API||w.parent.API_1484_11;s=snap(a,'parent');parts.push(s);if(s.done)anyDone=true;}}catch(e){}"
                        + "try{if(w.top!==w){a=w.top.API||w.top.API_1484_11;s=snap(a,'top');parts.push(s);if(s.done)anyDone=true;}}catch(e){}"
                        + "try{fr=w.document.getElementsByTagName('iframe');for(i=0;i<fr.length;i++){r=fr[i].contentWindow;if(!r)continue;a=r.API||r.API_1484_11;s=snap(a,'if'+i);parts.push(s);if(s.done)anyDone=true;}}catch(e){}"
                        + "for(j=0;j<parts.length;j++){p=parts[j];if(p.err)continue;if(p.hasApi||p.hasGet)summary.push(p.where+': ls='+p.ls+' cs='+p.cs+' ss='+p.ss);}"
                        + "return {done:anyDone,summary:summary.join(' | '),frames:parts.length};"
                        + "}catch(e){return {done:false,summary:String(e.message||e)};}"
                        + "})()";
        // evaluateJavascript gives the callback the script's return value serialized as JSON text,
        // and runs the callback on the UI thread.
        webView.evaluateJavascript(
                js,
                result -> {
                    // The activity may have finished or been destroyed while the script ran;
                    // onDestroy nulls webView, so these checks end the chain.
                    if (resultSent || webView == null) {
                        return;
                    }
                    if (scormCompleted) {
                        return;
                    }
                    boolean found = false;
                    if (result != null) {
                        try {
                            // JSONTokener parses the text. A non-object value falls back to
                            // building a JSONObject from its string form, which fails for a null
                            // script result ('null'); the JSONException leaves found false, so the
                            // poll simply retries.
                            Object parsed = new JSONTokener(result).nextValue();
                            JSONObject o =
                                    parsed instanceof JSONObject
                                            ? (JSONObject) parsed
                                            : new JSONObject(String.valueOf(parsed));
                            found = o.optBoolean("done", false);
                        } catch (JSONException ignored) {
                            found = false;
                        }
                    }
                    final boolean doActivateNow = found;
                    // Only a negative check updates the status text. The scormCompleted re-check
                    // inside the posted block skips it if another detector won in between.
                    runOnUiThread(
                            () -> {
                                if (scormCompleted) {
                                    return;
                                }
                                if (!doActivateNow) {
                                    setStatusUi("Status: verificando progresso do módulo…");
                                }
                            });
                    // A positive check hands off to onScormMarkedComplete and posts nothing more.
                    // A negative or unparsable one re-posts the same runnable two seconds later,
                    // which is how the chain continues.
                    if (doActivateNow) {
                        runOnUiThread(this::onScormMarkedComplete);
                    } else {
                        scormPollHandler.postDelayed(scormPollRunnable, 2000L);
                    }
                });
    }

    private void startScormStatusPolling() {
        // Cancels any chain started for an earlier page. onPageFinished runs for every load, and
        // without this, parallel chains would stack. The counter restarts, so each finished page
        // gets its own 301-check budget.
        stopScormStatusPolling();
        scormPollTicks = 0;
        scormPollRunnable = this::scheduleScormStatusPoll;
        // The first check runs 2.5 s after the hook is injected; later checks come every 2 s from
        // the callback.
        scormPollHandler.postDelayed(scormPollRunnable, 2500L);
    }

    /** Instala uma API LMS stub (API e API_1484_11) na janela e nos iframes que ainda não têm uma. */
    private void injectEarlyLmsStub(@Nullable WebView wv) {
        // Skipped once the result is sent or completion is known, since no further detection is
        // needed. The script itself leaves windows that already have an API untouched.
        if (wv == null || resultSent || scormCompleted) {
            return;
        }
        wv.evaluateJavascript(LMS_STUB_INSTALLER_JS, null);
    }

    /** Ponte exposta ao JavaScript como {@code BeeScormBridge}. */
    private class BeeScormBridge {
        @JavascriptInterface
        public void onScormDebug(String message) {
            // Bridge methods are invoked from JavaScript on a WebView background thread, not the
            // UI thread. The message is therefore copied to a non-null local and the work is
            // posted with runOnUiThread.
            final String msg = message != null ? message : "";

            runOnUiThread(
                    () -> {
                        // Debug text is also a completion signal; it goes through the same
                        // substring heuristic as console messages.
                        if (looksLikeLessonStatusCompletedSetValueLog(msg)) {
                            onScormMarkedComplete();
                        }
                        // Messages with these markers always reach the status line and the event
                        // report; the rest are throttled below.
                        boolean highPriority =
                                msg.contains("postMessage")
                                        || msg.contains("notify()")
                                        || msg.contains("conclusão")
                                        || msg.contains("LMS ")
                                        || msg.contains("hook SCORM");
                        long now = SystemClock.elapsedRealtime();
                        // With the last message shown at 10 000 ms, an ordinary message at 10 300
                        // ms is dropped. One at 10 400 ms is shown and becomes the new reference
                        // time.
                        if (!highPriority && (now - lastJsBridgeUiElapsedMs) < JS_BRIDGE_UI_MIN_INTERVAL_MS) {
                            return;
                        }
                        lastJsBridgeUiElapsedMs = now;
                        // Long text is cut to 397 characters plus an ellipsis for the status line,
                        // and to 217 plus an ellipsis for the event report, so lengths are capped
                        // at 398 and 218.
                        String uiText = msg.length() > 400 ? msg.substring(0, 397) + "…" : msg;
                        setStatusUi("JS: " + uiText);
                        String logSnippet =
                                msg.length() > 220 ? msg.substring(0, 217) + "…" : msg;
                        reportLastTrainingStatusEvent("JS / SCORM", logSnippet);
                    });
        }

        @JavascriptInterface
        public void onCompletedStatus() {
            // Called by the stub setter and by the hook's notify function. It may arrive many
            // times and from a background thread, so it is posted to the UI thread and relies on
            // the handler being idempotent.
            runOnUiThread(ScormWebViewActivity.this::onScormMarkedComplete);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first so closeActive can reach this instance for its whole life; creating
        // another instance replaces the reference.
        activeActivityRef = new WeakReference<>(this);

        canFinish = getIntent().getBooleanExtra(EXTRA_CAN_FINISH, false);
        String rawTitle = getIntent().getStringExtra(EXTRA_TITLE);

        FrameLayout root = new FrameLayout(this);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        webView = new WebView(this);

        // One height serves as both the header height and the WebView's top margin, so the page
        // starts exactly below the header.
        int headerHeightPx = dpToPx(96);

        finishButton = new Button(this);
        FrameLayout.LayoutParams finishParams =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        // The button sits at the header's end edge, vertically centered; the title reserves 90 dp
        // on that side for it.
        finishParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        finishParams.setMargins(dpToPx(6), 0, dpToPx(8), 0);
        finishButton.setLayoutParams(finishParams);
        finishButton.setAllCaps(false);
        finishButton.setText("Finalizar");

        // Layout compacto:
        // - texto menor
        // - padding menor para aumentar a largura útil do título
        // - com borda visível
        finishButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        finishButton.setTypeface(Typeface.DEFAULT_BOLD);
        int finishPadV = dpToPx(1);
        int finishPadH = dpToPx(5);
        finishButton.setPadding(finishPadH, finishPadV, finishPadH, finishPadV);
        // Zero minimum sizes let the small padding and 10 sp text set the button's size instead of
        // the theme's default minimums.
        finishButton.setMinHeight(0);
        finishButton.setMinWidth(0);

        GradientDrawable finishBtnBg = new GradientDrawable();
        finishBtnBg.setColor(Color.parseColor("#E8F1FE"));
        finishBtnBg.setStroke(dpToPx(1), Color.parseColor("#C7DAF4"));
        finishBtnBg.setCornerRadius(dpToPx(3));
        finishButton.setBackground(finishBtnBg);

        finishButton.setTextColor(Color.parseColor("#174EA6"));
        finishButton.setVisibility(View.GONE);
        // A tap reports finishRequested=true. RESULT_COMPLETED carries scormCompleted, which is
        // true here because the button only becomes visible after completion.
        finishButton.setOnClickListener(
                v -> {
                    reportLastTrainingStatusEvent("Finalizar", "usuário tocou em Finalizar");
                    finishWithResult(true);
                });

        // IMPORTANTE: não deixar a WebView por baixo do header
        FrameLayout.LayoutParams webParams =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        webParams.topMargin = headerHeightPx;
        webView.setLayoutParams(webParams);

        headerBar = new FrameLayout(this);
        FrameLayout.LayoutParams headerParams =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        headerHeightPx);
        headerParams.gravity = Gravity.TOP;
        headerBar.setLayoutParams(headerParams);
        headerBar.setBackgroundColor(Color.WHITE);

        TextView titleTextView = new TextView(this);
        FrameLayout.LayoutParams titleParams =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.TOP;
        // The 90 dp right margin keeps the single-line, end-ellipsized title clear of the
        // Finalizar button.
        titleParams.setMargins(dpToPx(16), dpToPx(6), dpToPx(90), 0);
        titleTextView.setLayoutParams(titleParams);
        titleTextView.setSingleLine(true);
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleTextView.setTextColor(Color.BLACK);
        // A null or empty title extra falls back to the fixed label.
        titleTextView.setText(
                rawTitle == null || rawTitle.isEmpty() ? "Módulo SCORM" : rawTitle);

        reportLastTrainingStatusEvent("abertura", "tela SCORM iniciada");

        WebSettings settings = webView.getSettings();
        // JavaScript must be enabled for the stub, hook and poll scripts and for the bridge
        // interface to work.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookie acceptance is set per WebView, so it is enabled on this instance in
        // addition to the global accept flag.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // Registered before loadUrl so the first page already sees window.BeeScormBridge.
        webView.addJavascriptInterface(new BeeScormBridge(), "BeeScormBridge");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Only completion-like or error-level console lines are reported, cut to 217
                // characters plus an ellipsis. A completion-like line also marks the course
                // complete, whatever its level.
                String msg = consoleMessage != null ? consoleMessage.message() : null;
                boolean looksLessonCompleted = looksLikeLessonStatusCompletedSetValueLog(msg);
                boolean looksError =
                        consoleMessage != null
                                && ConsoleMessage.MessageLevel.ERROR.equals(consoleMessage.messageLevel());
                if (msg != null && !msg.isEmpty() && (looksLessonCompleted || looksError)) {
                    String level =
                            consoleMessage != null && consoleMessage.messageLevel() != null
                                    ? String.valueOf(consoleMessage.messageLevel())
                                    : "LOG";
                    String line =
                            msg.length() > 220 ? msg.substring(0, 217) + "…" : msg;
                    reportLastTrainingStatusEvent("console " + level, line);
                }
                if (looksLessonCompleted) {
                    runOnUiThread(ScormWebViewActivity.this::onScormMarkedComplete);
                }
                return super.onConsoleMessage(consoleMessage);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The stub is installed as soon as a navigation starts and again when it finishes
                // in injectScormHook. The __beeLmsStubEarly flag and the existing-API check make
                // the second run leave the first stub in place.
                injectEarlyLmsStub(view);
                runOnUiThread(
                        () -> {
                            setStatusUi("Status: carregando página…");
                            String u = url != null ? url : "";
                            String shortUrl = u.length() > 96 ? u.substring(0, 93) + "…" : u;
                            reportLastTrainingStatusEvent("carregamento", "página: " + shortUrl);
                        });
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Each finished load re-injects the hook and restarts polling from zero.
                injectScormHook();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // This callback fires for failed subresources as well as the main page. The error
                // is only reported, and loading carries on.
                String rawErr = error != null ? String.valueOf(error.getDescription()) : "erro";
                runOnUiThread(
                        () -> reportLastTrainingStatusEvent("erro WebView", rawErr));
            }

            @Override
            public boolean onRenderProcessGone(
                    WebView view, RenderProcessGoneDetail detail) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Polling stops because the renderer that ran the page is gone, and the user
                    // is told to reopen the training.
                    stopScormStatusPolling();
                    runOnUiThread(
                            () -> {
                                reportLastTrainingStatusEvent("WebView", "processo de render finalizado");
                                setStatusUi("Status: render encerrado — volte e abra o treinamento de novo");
                            });
                }
                // Returning true tells WebView that the app handled the renderer loss, so the app
                // process keeps running.
                return true;
            }
        });

        // The WebView is added first and the header last, so the header draws above it in the
        // FrameLayout.
        root.addView(webView);
        headerBar.addView(titleTextView);
        headerBar.addView(finishButton);
        root.addView(headerBar);
        root.bringChildToFront(headerBar);

        setContentView(root);

        // normalizeScormUrl returns its input, so a missing or empty URL extra reaches the check
        // below unchanged.
        String url = normalizeScormUrl(getIntent().getStringExtra(EXTRA_URL));

        if (url != null && !url.isEmpty()) {
            webView.loadUrl(url);
        } else {
            // Without a URL, the screen closes at once with completed=false and
            // finishRequested=false.
            finishWithResult(false);
        }
    }

    private String normalizeScormUrl(String rawUrl) {
        return rawUrl;
    }

    private void injectScormHook() {
        // Instala o stub LMS, envolve LMSSetValue/SetValue das APIs encontradas
        // (window, parent, top e iframes, repetindo a busca por um tempo),
        // registra um listener de postMessage e inicia o polling de status.

        if (webView == null) {
            return;
        }

        // Reinstalls the stub now that the iframes present at load end exist, so the hook below
        // finds an API to wrap in each of them.
        injectEarlyLmsStub(webView);

        reportLastTrainingStatusEvent("hook", "injeção do monitor SCORM + polling");

        // The script adds a capturing message listener, once per window. Log-style or string
        // postMessage payloads that mention a status key with completed or passed count as
        // completion, as does completed next to status, lesson, cmi, scorm or completion, and each
        // call the bridge. hookOneWin replaces LMSSetValue and SetValue with one wrapper that
        // checks completion keys before calling the original. It then reads the current statuses,
        // so an already finished course is caught; lesson_status='passed' fires,
        // completion_status='passed' does not. scanAll repeats over self, parent, top and iframes
        // every 3 s, twenty times.
        String js =
                "(function(){"
                        + "function dbg(m){}"
                        + "function notify(){"
                        + "try{"
                        + "var b=window.BeeScormBridge||(window.top&&window.top.BeeScormBridge)||(window.parent&&window.parent.BeeScormBridge);"
                        + "if(b&&b.onCompletedStatus){b.onCompletedStatus();}"
                        + "}catch(e){}"
                        + "}"
                        + "if(!window.__beeScormPostMessageHook){window.__beeScormPostMessageHook=true;"
                        + "function playerDisplayLogMeansDone(t){"
                        + "var s=String(t||'').toLowerCase();"
                        + "if(s.indexOf('completed')<0&&s.indexOf('passed')<0)return false;"
                        + "if(s.indexOf('lmssetvalue')>=0&&s.indexOf('cmi.core.lesson_status')>=0)return true;"
                        + "if(s.indexOf('lmssetvalue')>=0&&s.indexOf('lesson_status')>=0)return true;"
                        + "if((s.indexOf('lesson_status')>=0||s.indexOf('completion_status')>=0||s.indexOf('success_status')>=0)&&(s.indexOf('completed')>=0||s.indexOf('passed')>=0))return true;"
                        + "return false;"
                        + "}"
                        + "window.addEventListener('message',function(ev){"
                        + "try{"
                        + "var d=ev&&ev.data,msg='',hit=false;"
                        + "if(d!=null&&typeof d==='object'&&!Array.isArray(d)){"
                        + "var ty=String(d.type==null?'':d.type).toLowerCase();"
                        + "if(ty==='log'&&d.message!=null){"
                        + "if(typeof d.message==='string'){msg=String(d.message);}"
                        + "else if(d.message!=null){try{msg=String(d.message);}catch(e2){msg='';}}"
                        + "hit=playerDisplayLogMeansDone(msg);"
                        + "}"
                        + "if(!hit){try{msg=d.message!=null?String(d.message):'';}catch(e3){msg='';}"
                        + "hit=playerDisplayLogMeansDone(msg);}"
                        + "}else if(typeof d==='string'){msg=d;"
                        + "hit=playerDisplayLogMeansDone(msg);}"
                        + "if(!hit&&msg){"
                        + "var u=msg.toLowerCase();"
                        + "if(u.indexOf('status = completed')>=0||u.indexOf('status=completed')>=0){hit=true;}"
                        + "if(!hit&&u.indexOf('completed')>=0&&(u.indexOf('status')>=0||u.indexOf('lesson')>=0||u.indexOf('cmi')>=0||u.indexOf('scorm')>=0||u.indexOf('completion')>=0)){hit=true;}"
                        + "if(!hit&&u.indexOf('passed')>=0&&(u.indexOf('lesson_status')>=0||u.indexOf('success_status')>=0)){hit=true;}"
                        + "}"
                        + "if(hit){notify();}"
                        + "}catch(e){}"
                        + "},true);"
                        + "}"
                        + "function markCompleted(v,el){"
                        + "var sv=String(v==null?'':v).toLowerCase().trim();"
                        + "if(!sv){return;}"
                        + "var done=(sv==='completed')||(el==='lesson'&&(sv==='passed'||sv==='completed'))||(el==='success'&&sv==='passed');"
                        + "if(done){notify();}"
                        + "}"
                        + "function isCompletionKey(name){"
                        + "var n=String(name).toLowerCase();"
                        + "return n==='cmi.core.lesson_status'||n==='cmi.completion_status'||n==='cmi.success_status';"
                        + "}"
                        + "function hookOneWin(win,label){"
                        + "if(!win||win.__beeScormLmsHookDone)return false;"
                        + "var api=win.API||win.API_1484_11;"
                        + "if(!api){return false;}"
                        + "var setFn=typeof api.LMSSetValue==='function'?'LMSSetValue':(typeof api.SetValue==='function'?'SetValue':null);"
                        + "var getFn=typeof api.LMSGetValue==='function'?'LMSGetValue':(typeof api.GetValue==='function'?'GetValue':null);"
                        + "if(!setFn){"
                        + "if(!getFn){return false;}"
                        + "try{markCompleted(api[getFn]('cmi.core.lesson_status'),'lesson');}catch(e){}"
                        + "try{markCompleted(api[getFn]('cmi.completion_status'),'');}catch(e){}"
                        + "try{markCompleted(api[getFn]('cmi.success_status'),'success');}catch(e){}"
                        + "win.__beeScormLmsHookDone=true;"
                        + "return true;"
                        + "}"
                        + "if(api.__beeWrapped){win.__beeScormLmsHookDone=true;return true;}"
                        + "var origFn=(setFn==='LMSSetValue'?api.LMSSetValue:api.SetValue);"
                        + "if(typeof origFn!=='function'){origFn=api.LMSSetValue||api.SetValue;}"
                        + "if(typeof origFn!=='function'){return false;}"
                        + "var originalSet=origFn.bind(api);"
                        + "var wrapped=function(name,value){"
                        + "try{"
                        + "if(isCompletionKey(name)){"
                        + "var nk=String(name).toLowerCase();"
                        + "var le=(nk==='cmi.core.lesson_status'||nk.indexOf('lesson_status')>=0)?'lesson':(nk==='cmi.success_status'?'success':'');"
                        + "markCompleted(value,le);"
                        + "}"
                        + "}catch(e){}"
                        + "return originalSet(name,value);"
                        + "};"
                        + "if(typeof api.LMSSetValue==='function'){api.LMSSetValue=wrapped;}"
                        + "if(typeof api.SetValue==='function'){api.SetValue=wrapped;}"
                        + "if(getFn){"
                        + "try{markCompleted(api[getFn]('cmi.core.lesson_status'),'lesson');}catch(e){}"
                        + "try{markCompleted(api[getFn]('cmi.completion_status'),'');}catch(e){}"
                        + "try{markCompleted(api[getFn]('cmi.success_status'),'success');}catch(e){}"
                        + "}"
                        + "api.__beeWrapped=true;"
                        + "win.__beeScormLmsHookDone=true;"
                        + "return true;"
                        + "}"
                        + "function scanAll(){"
                        + "var n=0;"
                        + "try{if(hookOneWin(window,'self'))n++;}catch(e){}"
                        + "try{if(window.parent!==window&&hookOneWin(window.parent,'parent'))n++;}catch(e){}"
                        + "try{if(window.top!==window&&hookOneWin(window.top,'top'))n++;}catch(e){}"
                        + "try{"
                        + "var fr=document.getElementsByTagName('iframe');"
                        + "var i,w;"
                        + "for(i=0;i<fr.length;i++){"
                        + "w=fr[i].contentWindow;"
                        + "if(!w)continue;"
                        + "if(hookOneWin(w,'iframe'+i))n++;"
                        + "}"
                        + "}catch(e){}"
                        + "}"
                        + "scanAll();"
                        + "var r=0;var iv=setInterval(function(){scanAll();r++;if(r>=20)clearInterval(iv);},3000);"
                        + "})();";

        // The script runs without a callback, so its detections reach Java only through
        // BeeScormBridge; polling starts alongside it as an independent check.
        webView.evaluateJavascript(js, null);
        startScormStatusPolling();
    }

    private void setStatusUi(String text) {
        // Sem efeito (no-op).
    }

    private void reportLastTrainingStatusEvent(String source, String detail) {
        // Sem efeito (no-op).
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's own history, one press per history entry, before it
        // closes the screen.
        if (webView != null && webView.canGoBack()) {
            reportLastTrainingStatusEvent("voltar", "histórico do WebView");
            webView.goBack();
            return;
        }

        // With no history left, the screen closes without a finish request. scormCompleted is
        // still returned, so completion is not lost by leaving this way.
        reportLastTrainingStatusEvent("voltar", "sair sem Finalizar · completed=" + scormCompleted);
        finishWithResult(false);
    }

    private void finishWithResult(boolean finishRequested) {
        // Only the first call builds and sets the result. Later calls, such as a Finalizar tap
        // after Back already sent one, just finish.
        if (resultSent) {
            finish();
            return;
        }

        // Set before finish so onDestroy sees it and does not replace this result.
        resultSent = true;

        Bundle bundle = new Bundle();
        bundle.putBoolean(RESULT_COMPLETED, scormCompleted);
        bundle.putBoolean(RESULT_FINISH_REQUESTED, finishRequested);

        Intent data = new Intent();
        data.putExtras(bundle);

        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Teardown order: loading stops, and the clients are detached so no callback reaches
            // this activity afterwards. The WebView is then destroyed and nulled, and the poll
            // callback and injectScormHook check for that null.
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
        // Cleared only if the static reference still points here; if a newer instance already
        // registered, its entry is kept.
        Activity cur = activeActivityRef != null ? activeActivityRef.get() : null;
        if (cur == this) {
            activeActivityRef = null;
        }
        // When the activity closes some other way, such as closeActive or the system, a result is
        // still set with finishRequested=false and the current completion flag.
        if (!resultSent) {
            Bundle bundle = new Bundle();
            bundle.putBoolean(RESULT_COMPLETED, scormCompleted);
            bundle.putBoolean(RESULT_FINISH_REQUESTED, false);

            Intent data = new Intent();
            data.putExtras(bundle);
            setResult(RESULT_OK, data);
        }

        // Pending poll steps are removed before super.onDestroy, so none runs after the WebView is
        // gone.
        stopScormStatusPolling();
        super.onDestroy();
    }
}
