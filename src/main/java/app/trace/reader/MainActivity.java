/*
 * Hosts one WebView that shows the site at a configured origin along with locally served offline
 * pages, and wraps it in a native toolbar, an options dialog, an error panel and key and back
 * handling. Startup reads preferences and an injected script asset, builds the layout and then the
 * WebView, and loads the remembered page once origin migration calls back. TraceClient routes each
 * navigation and intercepts requests; after a page finishes or the history changes, it remembers
 * the URL, injects the adapter script and refreshes the window chrome. TraceChrome handles the
 * microphone, file picking, JavaScript dialogs and fullscreen video. Downloads go through a system
 * save dialog and are fetched on one background thread, and fields such as lastUrl,
 * loginDestination, offlinePage, pendingDownload and fileCallback carry state between these
 * callbacks.
 */
package app.trace.reader;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class MainActivity extends Activity {
	/**
	 * Request codes for startActivityForResult and requestPermissions. onActivityResult checks
	 * AppUpdater.INSTALL_PERMISSION first and then lets englishBridge claim its own codes, so a
	 * value shared with those would be consumed before it reached the branches here.
	 */
	private static final int PICK_BOOK = 1, SAVE_FILE = 2, RECORD_VOICE = 3;
	private UrlPolicy policy;
	private JournalAssets journalAssets;
	private OfflineEnglishAssets englishAssets;
	private OfflineEnglishBridge englishBridge;
	private AppUpdater updater;
	private SharedPreferences preferences;
	private WebView web;
	private LinearLayout root, errorPanel, toolbar;
	private FrameLayout content;
	private ProgressBar progress;
	private TextView errorText;
	private ValueCallback<Uri[]> fileCallback;
	private View fullscreenContent;
	private WebChromeClient.CustomViewCallback fullscreenCallback;
	private PendingDownload pendingDownload;
	/**
	 * lastUrl is the page restored at startup and reloaded by the reconnect button. origin is the
	 * base that policy treats as internal. adapter holds the script text injected after loads.
	 * loginDestination is the URL to return to once a login flow lands on "/".
	 */
	private String lastUrl, origin, adapter, loginDestination;
	private PermissionRequest microphoneRequest;
	private long exitPressed;
	/**
	 * Written in onPageStarted and loadTrustedUrl on the UI thread, but read in
	 * shouldInterceptRequest, which WebView calls off the UI thread; that is why it is volatile.
	 */
	private volatile boolean offlinePage;
	/**
	 * A single thread runs saves one at a time; chooseDownloadDestination also refuses a second
	 * download while one is waiting for its destination.
	 */
	private final ExecutorService downloads = Executors.newSingleThreadExecutor();

	@Override public void onCreate(Bundle state) {
		super.onCreate(state);
		preferences = getSharedPreferences("reader", MODE_PRIVATE);
		// A system property, when set, overrides the build-time origin, so policy, updater and
		// bridge all share the same base.
		origin = System.getProperty("trace.origin", BuildConfig.TRACE_ORIGIN);
		policy = new UrlPolicy(origin, false);
		journalAssets = new JournalAssets(this, policy);
		updater = new AppUpdater(this, origin);
		englishAssets = new OfflineEnglishAssets(this);
		englishBridge = new OfflineEnglishBridge(this, origin, englishAssets,
				this::loadTrustedUrl, this::showOptions);
		lastUrl = preferences.getString("lastUrl", origin + "/");
		// && binds tighter than ||, so lastUrl falls back to the home page when it is neither
		// internal nor the offline shell, or when its path starts with /login. For example, origin
		// + "/login?next=x" becomes origin + "/".
		if (!policy.isInternal(lastUrl) && !OfflineEnglishAssets.isShell(lastUrl)
				|| policy.path(lastUrl).startsWith("/login")) lastUrl = origin + "/";
		// Reads the whole asset into memory as UTF-8. A missing asset stops startup because
		// applyAdapter depends on this text on every load.
		try (InputStream input = getAssets().open("reader-adapter.js");
				ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[4096];
			for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
			adapter = output.toString(StandardCharsets.UTF_8.name());
		} catch (Exception exception) {
			throw new IllegalStateException("Reader adapter is missing.", exception);
		}
		// The layout must exist first: createWebView inserts the WebView into content and attaches
		// errorPanel above it.
		createLayout();
		createWebView();
		// The first load waits for OriginMigration's callback. Saved state is restored only when
		// there is a bundle, and the code falls back to lastUrl if restoreState returns null or
		// lands on a page that is neither internal nor the shell.
		OriginMigration.run(this, preferences, origin, () -> {
			if (state == null || web.restoreState(state) == null || !policy.isInternal(web.getUrl())
					&& !OfflineEnglishAssets.isShell(web.getUrl()))
				web.loadUrl(lastUrl);
		});
		// From Android 13 the back gesture is routed through this dispatcher; on older versions
		// onBackPressed is used. Both paths end in handleBack.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
					OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
	}

	/**
	 * Builds a vertical root: a toolbar, a 2dp progress bar, and a content frame with weight 1
	 * that takes the remaining height. The error panel is built here but added to content in
	 * createWebView, so it sits above the WebView.
	 */
	private void createLayout() {
		root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xfff6f7f2);
		root.setFitsSystemWindows(true);
		toolbar = new LinearLayout(this);
		toolbar.setGravity(Gravity.CENTER_VERTICAL);
		toolbar.setPadding(dp(6), 0, dp(6), 0);
		Button record = button("记录", () -> navigate("/"));
		TextView title = new TextView(this);
		title.setText(R.string.app_name);
		title.setTextSize(17);
		title.setTextColor(0xff2a352e);
		title.setGravity(Gravity.CENTER);
		toolbar.addView(record, new LinearLayout.LayoutParams(dp(80), dp(48)));
		toolbar.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
		toolbar.addView(button("英语", () -> openOfflineEnglish(null)),
				new LinearLayout.LayoutParams(dp(72), dp(48)));
		toolbar.addView(button("选项", this::showOptions), new LinearLayout.LayoutParams(dp(80), dp(48)));
		root.addView(toolbar);
		progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		root.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(2)));
		content = new FrameLayout(this);
		root.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
		errorPanel = new LinearLayout(this);
		errorPanel.setOrientation(LinearLayout.VERTICAL);
		errorPanel.setGravity(Gravity.CENTER);
		errorPanel.setPadding(dp(28), dp(28), dp(28), dp(28));
		errorPanel.setBackgroundColor(Color.WHITE);
		TextView heading = new TextView(this);
		heading.setText(R.string.connection_error_title);
		heading.setTextSize(22);
		heading.setTextColor(Color.BLACK);
		errorPanel.addView(heading);
		errorText = new TextView(this);
		errorText.setTextSize(15);
		errorText.setTextColor(Color.DKGRAY);
		errorText.setPadding(0, dp(18), 0, dp(24));
		errorPanel.addView(errorText);
		// Reconnect reloads lastUrl, the last remembered page, rather than the URL that failed.
		errorPanel.addView(button("重新连接", () -> {
			hideError();
			web.loadUrl(lastUrl);
		}));
		errorPanel.addView(button("本机记录 · 无需联网", () -> navigate("/journal/index.html")));
		errorPanel.addView(button("离线英语 · 无需联网", () -> openOfflineEnglish(null)));
		errorPanel.setVisibility(View.GONE);
		setContentView(root);
	}

	/**
	 * Also called from onRenderProcessGone to build a replacement WebView. The WebView goes in at
	 * index 0 and the errorPanel parent check stops the panel from being added twice, so the panel
	 * always stays stacked on top.
	 */
	private void createWebView() {
		web = new WebView(this);
		web.setBackgroundColor(Color.WHITE);
		WebView.setWebContentsDebuggingEnabled(false);
		WebSettings settings = web.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(true);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		settings.setSafeBrowsingEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setSupportMultipleWindows(false);
		settings.setMediaPlaybackRequiresUserGesture(true);
		settings.setUserAgentString(settings.getUserAgentString() + " TraceAndroid/" + BuildConfig.VERSION_NAME);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
		web.setWebViewClient(new TraceClient());
		web.setWebChromeClient(new TraceChrome());
		// The listeners are registered only when the feature is supported, and each accepts
		// messages only from origin. The fourth lambda argument, named same, is the listener's
		// main-frame flag, so messages from iframes are ignored; isInternal is checked again on
		// the source.
		if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
			WebViewCompat.addWebMessageListener(web, "TraceAndroidOptions",
					Collections.singleton(origin), (view, message, source, same, reply) -> {
				if (same && policy.isInternal(source.toString())
						&& message.getType() == WebMessageCompat.TYPE_STRING
						&& "options".equals(message.getData())) showOptions();
			});
			WebViewCompat.addWebMessageListener(web, "TraceOfflineEnglish",
					Collections.singleton(origin), (view, message, source, same, reply) -> {
				if (same && policy.isInternal(source.toString())
						&& "open".equals(message.getData()))
					openOfflineEnglish(view.getUrl());
			});
			WebViewCompat.addWebMessageListener(web, "TraceAndroidUpdate",
					Collections.singleton(origin), (view, message, source, same, reply) -> {
				// The update check also requires the WebView to be showing an internal page at the
				// moment the message arrives.
				if (same && policy.isInternal(source.toString())
						&& policy.isInternal(view.getUrl())
						&& message.getType() == WebMessageCompat.TYPE_STRING
						&& "check".equals(message.getData())) updater.check();
			});
		}
		englishBridge.attach(web);
		web.setDownloadListener(this::chooseDownloadDestination);
		content.addView(web, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		if (errorPanel.getParent() == null) content.addView(errorPanel,
				new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		updateWindow();
	}

	/**
	 * Clears the field before denying, so any code that runs afterwards sees no request pending.
	 */
	private void cancelMicrophoneRequest() {
		PermissionRequest request = microphoneRequest;
		microphoneRequest = null;
		if (request != null) request.deny();
	}

	/**
	 * The page may have navigated while the system permission dialog was up. That is why the grant
	 * re-checks that the activity is alive and that both the current page and the request origin
	 * are still internal; otherwise the request is denied.
	 */
	private void completeMicrophoneRequest(boolean granted) {
		PermissionRequest request = microphoneRequest;
		microphoneRequest = null;
		if (request == null) return;
		if (granted && !isFinishing() && !isDestroyed()
				&& policy.isInternal(web.getUrl())
				&& policy.isInternal(request.getOrigin().toString())) {
			request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
		} else request.deny();
	}

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] results) {
		super.onRequestPermissionsResult(requestCode, permissions, results);
		// Exactly one permission is requested. An empty results array, as after an interrupted
		// dialog, counts as a denial.
		if (requestCode == RECORD_VOICE)
			completeMicrophoneRequest(results.length == 1
					&& results[0] == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Shell URLs are stored as both lastUrl and englishLastUrl, so openOfflineEnglish can resume
	 * there. The options path is never stored, and login paths are not stored, so a restart does
	 * not land on the login page.
	 */
	private void remember(String url) {
		if (OfflineEnglishAssets.isShell(url)) {
			lastUrl = url;
			preferences.edit()
					.putString("lastUrl", url)
					.putString("englishLastUrl", url)
					.apply();
			return;
		}
		if (policy.path(url).equals("/__android/options")) return;
		if (!policy.path(url).startsWith("/login")) {
			lastUrl = url;
			preferences.edit().putString("lastUrl", url).apply();
		}
	}

	/**
	 * Acts only when a page at path "/" loads while a destination is pending, and consumes that
	 * destination once. Example: login began from origin/read and the site sends the user to
	 * origin/ afterwards. The method posts a load of origin/read and returns true, so the caller
	 * skips remembering "/". Posting defers the load until the current WebView callback has
	 * returned.
	 */
	private boolean returnAfterLogin(String loaded) {
		if (loginDestination == null || !policy.path(loaded).equals("/")) return false;
		String requested = loginDestination;
		loginDestination = null;
		if (requested.equals(loaded) || !policy.isInternal(requested)) return false;
		web.post(() -> web.loadUrl(requested));
		return true;
	}

	/**
	 * Re-injects the full adapter source and then calls its install hook with the origin the page
	 * should use (the shell's own ORIGIN or the site origin) and the eink flag. A JSON failure
	 * skips injection entirely.
	 */
	private void applyAdapter() {
		if (!policy.isInternal(web.getUrl()) && !OfflineEnglishAssets.isShell(web.getUrl()))
			return;
		JSONObject configuration = new JSONObject();
		try {
			configuration.put("origin", OfflineEnglishAssets.isShell(web.getUrl())
					? OfflineEnglishAssets.ORIGIN : origin);
			configuration.put("eink", preferences.getBoolean("eink", false));
		} catch (Exception ignored) { return; }
		web.evaluateJavascript(adapter + "\nwindow.__traceAndroidInstall(" + configuration
				+ ");", null);
	}

	/**
	 * A page counts as reading when it is standalone or is the shell; while web is null, lastUrl
	 * is used instead. The toolbar hides while reading or in fullscreen video. System bars hide
	 * for fullscreen video, or while reading when the fullscreen preference is on (it defaults to
	 * on).
	 */
	private void updateWindow() {
		boolean reading = policy.isStandalone(web == null ? lastUrl : web.getUrl())
				|| OfflineEnglishAssets.isShell(web == null ? lastUrl : web.getUrl());
		boolean hide = fullscreenContent != null || reading && preferences.getBoolean("fullscreen", true);
		toolbar.setVisibility(reading || fullscreenContent != null ? View.GONE : View.VISIBLE);
		// On Android 11 and later the insets controller hides the bars and lets a swipe show them
		// for a moment. Older versions use legacy flags, and light status and navigation bars are
		// requested when the bars are shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowInsetsController controller = getWindow().getInsetsController();
			if (controller == null) return;
			controller.setSystemBarsBehavior(
					WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
			if (hide) controller.hide(WindowInsets.Type.systemBars());
			else controller.show(WindowInsets.Type.systemBars());
		} else {
			int flags;
			if (hide) flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			else {
				flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
					flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
			}
			getWindow().getDecorView().setSystemUiVisibility(flags);
		}
	}

	/**
	 * Item positions map one-to-one to the switch cases below, so adding or reordering an item
	 * requires the matching case to change with it. The on/off labels are read when the dialog
	 * opens.
	 */
	private void showOptions() {
		String[] items = {"学习记录", "英语学习（可离线）", "打开书架", "计划与进度",
				"墨水屏模式：" + state("eink", false),
				"全屏阅读：" + state("fullscreen", true),
				"音量键翻页：" + state("volumeKeys", true),
				"翻页键方向：" + (preferences.getBoolean("reverseKeys", false) ? "反向" : "正常"),
				"刷新当前页面", "在浏览器打开", "检查更新", "使用说明",
				"本机草稿与离线记录"};
		showDialog(new AlertDialog.Builder(this).setTitle("Trace · 应用选项").setItems(items,
				(dialog, which) -> {
					switch (which) {
					case 0 -> navigate("/");
					case 1 -> openOfflineEnglish(null);
					case 2 -> navigate("/read");
					case 3 -> navigate("/plans");
					case 4 -> toggle("eink", false);
					case 5 -> toggle("fullscreen", true);
					case 6 -> toggle("volumeKeys", true);
					case 7 -> toggle("reverseKeys", false);
					case 8 -> { hideError(); web.reload(); }
					// The shell maps to the site's English page, an internal page opens its own
					// URL, and anything else opens the reading page; openBrowser then accepts only
					// external URLs.
					case 9 -> openBrowser(OfflineEnglishAssets.isShell(web.getUrl())
							? origin + "/learn/english" : policy.isInternal(web.getUrl())
							? web.getUrl() : origin + "/read");
					case 10 -> updater.check();
					case 11 -> showDialog(new AlertDialog.Builder(this).setTitle("Trace " + BuildConfig.VERSION_NAME)
							.setMessage("记录每天学到的内容，继续英语和阅读。书籍、位置与记录和网页版共用，使用原来的 Trace 密码登录。\n\n英语文字课程可离线学习，安装包自带 Day 1–30，可在英语页选项中继续按 30 天缓存。原来的本机笔记、计时与未同步记录会保留，连接原账号后确认合并同步。\n\n记录直接使用键盘或系统输入法填写。计划只查看完成进度，不催促、不限制应用。墨水屏可以在选项中开启黑白高对比度。\n\n选项中可检查更新。同签名覆盖安装会保留本机数据，系统安装窗口仍需你确认。需要 Android 8.0 或以上，WebView 建议 Chromium 111 或以上。")
							.setPositiveButton("知道了", null).create());
					case 12 -> navigate("/journal/index.html");
					default -> { }
					}
				}).setNegativeButton("关闭", null).create());
	}

	private String state(String key, boolean fallback) {
		return preferences.getBoolean(key, fallback) ? "开启" : "关闭";
	}

	/**
	 * Flips a stored flag and re-applies the adapter and the window state, so the change takes
	 * effect without a reload.
	 */
	private void toggle(String key, boolean fallback) {
		preferences.edit().putBoolean(key, !preferences.getBoolean(key, fallback)).apply();
		applyAdapter();
		updateWindow();
	}

	private void showDialog(AlertDialog dialog) {
		dialog.show();
		// Turns off the dialog's window animations after it is shown.
		if (dialog.getWindow() != null) dialog.getWindow().setWindowAnimations(0);
	}

	/**
	 * Takes one of three routes. In the shell, the path goes to the offline page's navigate hook,
	 * and the optional call does nothing if the hook is absent. On a non-internal page it does a
	 * full load. On an internal page it clicks an anchor whose href is exactly the path, so the
	 * page's own handlers run, and otherwise it calls location.assign. JSONObject.quote escapes
	 * the path as a JavaScript string literal.
	 */
	private void navigate(String path) {
		hideError();
		if (OfflineEnglishAssets.isShell(web.getUrl())) {
			web.evaluateJavascript("window.__traceOfflineNavigate?.("
					+ JSONObject.quote(origin + path) + ")", null);
			return;
		}
		if (!policy.isInternal(web.getUrl())) {
			web.loadUrl(origin + path);
			return;
		}
		String encoded = JSONObject.quote(path);
		web.evaluateJavascript("(() => {const path=" + encoded + ";const link=[...document.querySelectorAll('a[href]')].find(a=>a.getAttribute('href')===path);if(link)link.click();else location.assign(path);})()", null);
	}

	/**
	 * Only /learn/english without online=1 and without planId goes to the offline shell. Example:
	 * origin/learn/english?day=3 returns true; adding online=1 or a planId returns false.
	 */
	private boolean shouldUseOfflineEnglish(String url) {
		if (!policy.isInternal(url) || !"/learn/english".equals(policy.path(url))) return false;
		Uri target = Uri.parse(url);
		return !"1".equals(target.getQueryParameter("online"))
				&& target.getQueryParameter("planId") == null;
	}

	/**
	 * Does nothing if the shell is already showing and no specific URL was asked for. It starts
	 * from englishLastUrl when that is a shell URL, otherwise from HOME. A day of one to three
	 * digits between 1 and 365 rebuilds the target, and practice is kept only if it is one of the
	 * four listed modes. Example: ...?day=12&practice=listen gives HOME?day=12&practice=listen,
	 * while day=400 leaves the resumed URL.
	 */
	private void openOfflineEnglish(String requestedUrl) {
		if (OfflineEnglishAssets.isShell(web.getUrl()) && requestedUrl == null) return;
		loginDestination = null;
		String target = preferences.getString("englishLastUrl", OfflineEnglishAssets.HOME);
		if (!OfflineEnglishAssets.isShell(target))
			target = OfflineEnglishAssets.HOME;
		if (requestedUrl != null && policy.isInternal(requestedUrl)) {
			Uri original = Uri.parse(requestedUrl);
			String day = original.getQueryParameter("day");
			String mode = original.getQueryParameter("practice");
			if (day != null && day.matches("[0-9]{1,3}") && Integer.parseInt(day) >= 1
					&& Integer.parseInt(day) <= 365) {
				Uri.Builder built = Uri.parse(OfflineEnglishAssets.HOME)
						.buildUpon().appendQueryParameter("day", day);
				if (Arrays.asList("vocab", "listen", "shadow", "output").contains(mode))
					built.appendQueryParameter("practice", mode);
				target = built.build().toString();
			}
		}
		hideError();
		web.loadUrl(target);
	}

	/**
	 * Passed to the English bridge. It sets loginDestination so that, if the site sends the user
	 * through login and back to "/", returnAfterLogin reopens this URL. offlinePage is cleared
	 * before the load so that requests made before onPageStarted are not treated as offline.
	 */
	private void loadTrustedUrl(String url) {
		if (!policy.isInternal(url)) return;
		loginDestination = url;
		offlinePage = false;
		hideError();
		web.loadUrl(url);
	}

	/**
	 * Down, right, page-down and volume-down mean forward; the opposite keys mean back. Keys are
	 * handled only on reading pages with no error panel showing, and volume keys only when that
	 * preference is on.
	 */
	@Override public boolean dispatchKeyEvent(KeyEvent event) {
		int code = event.getKeyCode(), direction = 0;
		boolean volume = code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN;
		if (code == KeyEvent.KEYCODE_VOLUME_DOWN || code == KeyEvent.KEYCODE_PAGE_DOWN
				|| code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_DPAD_RIGHT)
			direction = 1;
		else if (code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_PAGE_UP
				|| code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_LEFT)
			direction = -1;
		if (direction == 0 || !policy.isReading(web.getUrl()) || errorPanel.getVisibility() == View.VISIBLE
				|| volume && !preferences.getBoolean("volumeKeys", true)) return super.dispatchKeyEvent(event);
		// Both key-down and key-up are consumed, so the volume does not change, but only the first
		// non-repeated key-down turns a page. reverseKeys flips the sign: VOLUME_UP gives -1 × -1
		// = 1, which is PageDown. The script does nothing without .reader-prose, with an open
		// dialog, or while a form field has focus.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
			String key = direction * (preferences.getBoolean("reverseKeys", false) ? -1 : 1) > 0
					? "PageDown" : "PageUp";
			web.evaluateJavascript("(() => {if(!document.querySelector('.reader-prose')||document.querySelector('dialog[open]')||document.activeElement?.matches('input,textarea,select,[contenteditable]'))return;(document.activeElement||document.body).dispatchEvent(new KeyboardEvent('keydown',{key:'" + key + "',bubbles:true,cancelable:true}));})()", null);
		}
		return true;
	}

	@Override public void onBackPressed() { handleBack(); }

	/**
	 * Checks in order: native fullscreen video, then the error panel (which leads to the reading
	 * page), then a foreign page (plain history). Otherwise a script exits document fullscreen or
	 * cancels an open dialog, closing it only if the cancel event was not prevented. The script
	 * reports true when it handled back; any other result falls through to history.
	 */
	private void handleBack() {
		if (fullscreenContent != null) hideCustomView();
		else if (errorPanel.getVisibility() == View.VISIBLE) {
			hideError();
			web.loadUrl(origin + "/read");
		} else if (!policy.isInternal(web.getUrl()) && !OfflineEnglishAssets.isShell(web.getUrl())) {
			historyBack();
		} else web.evaluateJavascript("(() => {if(document.fullscreenElement){document.exitFullscreen();return true;}const d=document.querySelector('dialog[open]');if(!d)return false;const e=new Event('cancel',{cancelable:true});if(d.dispatchEvent(e))d.close();return true;})()", value -> {
			if (!"true".equals(value)) historyBack();
		});
	}

	/**
	 * With no history left, a second press within 2000 ms of the previous one, measured on
	 * elapsedRealtime, finishes the activity. exitPressed starts at 0, so the first press only
	 * shows the hint.
	 */
	private void historyBack() {
		if (web.canGoBack()) web.goBack();
		else {
			long now = SystemClock.elapsedRealtime();
			if (exitPressed > 0 && now - exitPressed < 2000) finish();
			else {
				exitPressed = now;
				toast("再按一次返回键退出 Trace");
			}
		}
	}

	/**
	 * Clears both fields before notifying, so the WebView's hidden callback runs at most once per
	 * custom view.
	 */
	private void hideCustomView() {
		if (fullscreenContent == null) return;
		content.removeView(fullscreenContent);
		fullscreenContent = null;
		if (fullscreenCallback != null) {
			fullscreenCallback.onCustomViewHidden();
			fullscreenCallback = null;
		}
		updateWindow();
	}

	/**
	 * External URLs open in the browser and other non-internal schemes are dropped. The cookie and
	 * user agent are captured now, because the later fetch uses HttpURLConnection and sends them
	 * itself.
	 */
	private void chooseDownloadDestination(String url, String agent, String disposition,
			String type, long size) {
		if (!policy.isInternal(url)) {
			if (policy.isExternal(url)) openBrowser(url);
			return;
		}
		if (pendingDownload != null) {
			toast("请先完成当前文件保存。");
			return;
		}
		pendingDownload = new PendingDownload(url,
				CookieManager.getInstance().getCookie(url), agent, type);
		String guessed = URLUtil.guessFileName(url, disposition, type);
		// Path separators and control characters become underscores so the suggested name cannot
		// contain a path.
		String safeGuess = guessed.replaceAll("[\\\\/\\p{Cntrl}]", "_");
		// An RFC 5987 filename* parameter overrides the guess. '+' is escaped to %2B first so that
		// URLDecoder keeps it as a plus rather than a space: filename*=UTF-8''a%20b+c.pdf gives "a
		// b+c.pdf". If decoding fails, the sanitized guess is kept.
		if (disposition != null) {
			Matcher encoded = Pattern.compile(
					"(?:^|;)\\s*filename\\*=UTF-8''([^;]+)", Pattern.CASE_INSENSITIVE)
					.matcher(disposition);
			if (encoded.find()) try {
				safeGuess = URLDecoder.decode(encoded.group(1).replace("+", "%2B"), "UTF-8")
						.replaceAll("[\\\\/\\p{Cntrl}]", "_");
			} catch (Exception ignored) { }
		}
		Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
				.addCategory(Intent.CATEGORY_OPENABLE)
				.setType(type == null ? "application/octet-stream" : type)
				.putExtra(Intent.EXTRA_TITLE, safeGuess);
		try {
			startActivityForResult(create, SAVE_FILE);
		} catch (ActivityNotFoundException ignored) {
			pendingDownload = null;
			toast("设备没有文件保存器，请启用系统文件应用。");
		}
	}

	/**
	 * The updater's code is checked first, then the bridge may claim the result; only after that
	 * do the local codes apply.
	 */
	@Override protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		if (request == AppUpdater.INSTALL_PERMISSION) {
			updater.permissionReturned();
			return;
		}
		if (englishBridge.onActivityResult(request, result, data)) return;
		if (request == PICK_BOOK && fileCallback != null) {
			// Only content-scheme URIs are passed on. null tells the WebView the pick was
			// cancelled, and the callback is cleared because each one may be answered only once.
			Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
			fileCallback.onReceiveValue(uri != null && "content".equals(
					uri.getScheme()) ? new Uri[]{uri} : null);
			fileCallback = null;
		} else if (request == SAVE_FILE) {
			// pendingDownload is cleared on every result, including a cancelled one, so a new
			// download can start afterwards.
			PendingDownload download = pendingDownload;
			pendingDownload = null;
			if (result != RESULT_OK || data == null || data.getData() == null
					|| download == null) return;
			Uri destination = data.getData();
			toast("正在保存文件…");
			downloads.execute(() -> saveDownload(download, destination));
		}
	}

	/**
	 * Runs on the downloads thread. Redirects are not followed, so the fetch stays at the internal
	 * URL that was checked; any status other than 200 fails. "wt" truncates the chosen document
	 * before writing.
	 */
	private void saveDownload(PendingDownload download, Uri destination) {
		HttpURLConnection connection = null;
		try {
			if (!policy.isInternal(download.url)) throw new IllegalStateException("Invalid origin");
			connection = (HttpURLConnection) new URL(download.url).openConnection();
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (download.cookie != null) connection.setRequestProperty("Cookie", download.cookie);
			connection.setRequestProperty("User-Agent", download.agent);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IllegalStateException("Download unavailable");
			try (InputStream input = connection.getInputStream();
					OutputStream output = getContentResolver().openOutputStream(destination, "wt")) {
				if (output == null) throw new IllegalStateException("Document unavailable");
				byte[] buffer = new byte[16384];
				for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
			}
			runOnUiThread(() -> toast("文件已保存。"));
		} catch (Exception ignored) {
			try {
				DocumentsContract.deleteDocument(getContentResolver(), destination);
			} catch (Exception ignoredDelete) { }
			runOnUiThread(() -> toast("保存失败，请检查网络和登录状态后重试。"));
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * Answers a waiting file chooser with null, which the WebView treats as cancelled.
	 */
	private void cancelFilePicker() {
		if (fileCallback != null) {
			fileCallback.onReceiveValue(null);
			fileCallback = null;
		}
	}

	/**
	 * Only URLs that policy marks external are handed out, with the BROWSABLE category so that
	 * only browser-capable apps receive them.
	 */
	private void openBrowser(String url) {
		if (!policy.isExternal(url)) return;
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
					.addCategory(Intent.CATEGORY_BROWSABLE));
		} catch (ActivityNotFoundException ignored) {
			toast("设备没有浏览器。");
		}
	}

	/**
	 * Hides the progress bar too, because onPageFinished may not follow a failed load.
	 */
	private void showError(String message) {
		errorText.setText(message);
		errorPanel.setVisibility(View.VISIBLE);
		progress.setVisibility(View.GONE);
	}

	private void hideError() { errorPanel.setVisibility(View.GONE); }

	private Button button(String text, Runnable action) {
		Button result = new Button(this);
		result.setText(text);
		result.setAllCaps(false);
		result.setTextSize(14);
		result.setBackgroundColor(Color.TRANSPARENT);
		result.setTextColor(0xff376955);
		result.setMinHeight(dp(48));
		result.setOnClickListener(view -> action.run());
		return result;
	}

	/**
	 * Converts dp to pixels with rounding; for example, 48 dp at density 2.0 gives 96 px.
	 */
	private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

	/**
	 * Skipped while the activity is finishing.
	 */
	private void toast(String message) {
		if (!isFinishing()) Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override protected void onSaveInstanceState(Bundle state) {
		web.saveState(state);
		super.onSaveInstanceState(state);
	}

	/**
	 * Internal and shell pages get a background event first, while their scripts still run
	 * normally. Cookies are flushed so the session survives the process being killed.
	 */
	@Override protected void onPause() {
		if (policy.isInternal(web.getUrl()) || OfflineEnglishAssets.isShell(web.getUrl()))
			web.evaluateJavascript("window.dispatchEvent(new Event('trace-android-background'));", null);
		web.onPause();
		web.pauseTimers();
		CookieManager.getInstance().flush();
		super.onPause();
	}

	@Override protected void onResume() {
		super.onResume();
		if (web != null) {
			web.onResume();
			web.resumeTimers();
			updateWindow();
		}
	}

	@Override public void onWindowFocusChanged(boolean focused) {
		super.onWindowFocusChanged(focused);
		if (focused && web != null) updateWindow();
	}

	/**
	 * Denies a pending microphone request and cancels the picker so the WebView is not left
	 * waiting. shutdown stops new saves but lets a queued save finish. The WebView is detached
	 * before it is destroyed.
	 */
	@Override protected void onDestroy() {
		cancelMicrophoneRequest();
		cancelFilePicker();
		downloads.shutdown();
		englishBridge.close();
		updater.close();
		if (web != null) {
			content.removeView(web);
			web.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Decides which URLs the WebView may load, serves local assets, records visited pages, and
	 * turns load failures into the error panel or the offline journal.
	 */
	private final class TraceClient extends WebViewClient {
		/**
		 * URLs on the local offline origin load only under /offline/; other local URLs are
		 * blocked. Internal main-frame loads may be redirected to the English shell, the options
		 * dialog or the update check. Every other URL is blocked, and it opens the browser only
		 * for a main-frame request made with a user gesture.
		 */
		@Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			String url = request.getUrl().toString();
			if (OfflineEnglishAssets.isLocal(url))
				return !url.startsWith(OfflineEnglishAssets.ORIGIN + "/offline/");
			if (policy.isInternal(url)) {
				if (request.isForMainFrame() && shouldUseOfflineEnglish(url)) {
					openOfflineEnglish(url);
					return true;
				}
				if (request.isForMainFrame() && "/__android/options".equals(policy.path(url))) {
					view.stopLoading();
					showOptions();
					return true;
				}
				if (request.isForMainFrame() && "/__android/update".equals(policy.path(url))) {
					view.stopLoading();
					updater.check();
					return true;
				}
				return false;
			}
			if (request.isForMainFrame() && request.hasGesture() && policy.isExternal(url)) openBrowser(url);
			return true;
		}

		/**
		 * English assets are tried first. Journal assets are served only when the current page is
		 * not offline. On an offline page, any subresource not served locally gets a missing
		 * response instead of going to the network.
		 */
		@Override public WebResourceResponse shouldInterceptRequest(WebView view,
				WebResourceRequest request) {
			WebResourceResponse english = englishAssets.intercept(request);
			if (english != null) return english;
			if (!offlinePage) {
				WebResourceResponse journal = journalAssets.intercept(request);
				if (journal != null) return journal;
			}
			if (offlinePage && !request.isForMainFrame()) return OfflineEnglishAssets.missing();
			return null;
		}

		/**
		 * Marks whether the new page is local, denies any pending microphone request from the old
		 * page, and, when login starts with no destination set, records lastUrl as the place to
		 * return to.
		 */
		@Override public void onPageStarted(WebView view, String url, Bitmap icon) {
			offlinePage = OfflineEnglishAssets.isLocal(url);
			cancelMicrophoneRequest();
			if (policy.path(url).equals("/login") && loginDestination == null)
				loginDestination = lastUrl;
			hideError();
			progress.setVisibility(View.VISIBLE);
		}

		/**
		 * The destination is cleared once it has loaded at a non-login path. The English check
		 * catches English pages that arrive here without the main-frame override, and
		 * returnAfterLogin may replace the load, in which case nothing is remembered.
		 */
		@Override public void onPageFinished(WebView view, String url) {
			if (url.equals(loginDestination) && !policy.path(url).startsWith("/login"))
				loginDestination = null;
			if (shouldUseOfflineEnglish(url)) {
				openOfflineEnglish(url);
				return;
			}
			if (returnAfterLogin(url)) return;
			if (policy.isInternal(url) || OfflineEnglishAssets.isShell(url)) {
				remember(url);
				applyAdapter();
				updateWindow();
			}
			progress.setVisibility(View.GONE);
			CookieManager.getInstance().flush();
		}

		/**
		 * Repeats the onPageFinished routing for history changes. The switch to the shell is
		 * posted so it runs after this callback has returned.
		 */
		@Override public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
			if (shouldUseOfflineEnglish(url)) {
				view.post(() -> openOfflineEnglish(url));
				return;
			}
			if (returnAfterLogin(url)) return;
			if (policy.isInternal(url) || OfflineEnglishAssets.isShell(url)) {
				remember(url);
				applyAdapter();
				updateWindow();
			}
		}

		/**
		 * Every certificate error cancels the load; there is no way to proceed past it.
		 */
		@Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			handler.cancel();
			showError("连接的安全校验没有通过。请检查设备日期、网络和系统更新，再重试。");
		}

		/**
		 * Subresource errors are ignored. A failed main-frame load of "/" or "/entries/new" falls
		 * back to the local journal page; any other failure shows the panel.
		 */
		@Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			if (request.isForMainFrame()) {
				String path = policy.path(request.getUrl().toString());
				if (policy.isInternal(request.getUrl().toString()) && ("/".equals(path)
						|| "/entries/new".equals(path))) {
					view.loadUrl(origin + "/journal/index.html");
					return;
				}
				showError("连接网络后可打开书架和 Trace，也可以使用本机记录或离线英语。");
			}
		}

		/**
		 * Only 5xx responses for the main frame show the panel; 4xx pages are left for the site to
		 * render.
		 */
		@Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
				WebResourceResponse response) {
			if (request.isForMainFrame() && response.getStatusCode() >= 500)
				showError("服务器暂时没有响应，请稍后重试。");
		}

		/**
		 * Drops the dead view and builds a new one. The file callback belonged to the old WebView,
		 * so it is cancelled. Returning true keeps the app process alive, and reconnect then
		 * reloads lastUrl.
		 */
		@Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			content.removeView(view);
			view.destroy();
			cancelFilePicker();
			createWebView();
			showError("阅读页面已暂停。点击重新连接即可恢复上次的位置。");
			return true;
		}
	}

	/**
	 * Handles the WebView's requests for the microphone, files, JavaScript dialogs and fullscreen
	 * custom views.
	 */
	private final class TraceChrome extends WebChromeClient {
		/**
		 * Work moves onto the UI thread. Only a request for exactly one resource, audio capture,
		 * from an internal origin while an internal page is showing is considered; an earlier
		 * pending request is denied first. If the runtime permission is already held, the request
		 * is granted at once; otherwise the system is asked, and onRequestPermissionsResult
		 * completes it.
		 */
		@Override public void onPermissionRequest(PermissionRequest request) {
			runOnUiThread(() -> {
				if (policy.isInternal(request.getOrigin().toString())
						&& policy.isInternal(web.getUrl())
						&& request.getResources().length == 1
						&& PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(
								request.getResources()[0])) {
					cancelMicrophoneRequest();
					microphoneRequest = request;
					if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
							== PackageManager.PERMISSION_GRANTED)
						completeMicrophoneRequest(true);
					else requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
							RECORD_VOICE);
				} else request.deny();
			});
		}

		/**
		 * Forgets the request only if it is the one pending, without denying it, since the WebView
		 * has already withdrawn it.
		 */
		@Override public void onPermissionRequestCanceled(PermissionRequest request) {
			runOnUiThread(() -> {
				if (microphoneRequest == request) microphoneRequest = null;
			});
		}

		@Override public void onProgressChanged(WebView view, int value) { progress.setProgress(value); }

		/**
		 * Any earlier callback is answered with null first. The picker accepts every MIME type,
		 * and returning true tells the WebView this activity will answer the callback.
		 */
		@Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
				FileChooserParams params) {
			cancelFilePicker();
			fileCallback = callback;
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				startActivityForResult(intent, PICK_BOOK);
			} catch (ActivityNotFoundException ignored) {
				cancelFilePicker();
				toast("设备没有文件选择器，请启用系统文件应用。");
			}
			return true;
		}

		/**
		 * Alerts from pages that are neither internal nor local are cancelled without showing
		 * anything. Confirming or cancelling the dialog resolves the JsResult.
		 */
		@Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			if (!policy.isInternal(url) && !OfflineEnglishAssets.isLocal(url)) {
				result.cancel();
				return true;
			}
			showDialog(new AlertDialog.Builder(MainActivity.this).setMessage(message)
					.setPositiveButton("知道了", (dialog, which) -> result.confirm())
					.setOnCancelListener(dialog -> result.cancel()).create());
			return true;
		}

		@Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			if (!policy.isInternal(url) && !OfflineEnglishAssets.isLocal(url)) {
				result.cancel();
				return true;
			}
			showDialog(new AlertDialog.Builder(MainActivity.this).setMessage(message)
					.setPositiveButton("确认", (dialog, which) -> result.confirm())
					.setNegativeButton("取消", (dialog, which) -> result.cancel())
					.setOnCancelListener(dialog -> result.cancel()).create());
			return true;
		}

		/**
		 * A second custom view while one is showing is refused by hiding it at once.
		 */
		@Override public void onShowCustomView(View view, CustomViewCallback callback) {
			if (fullscreenContent != null) {
				callback.onCustomViewHidden();
				return;
			}
			fullscreenContent = view;
			fullscreenCallback = callback;
			content.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
			updateWindow();
		}

		@Override public void onHideCustomView() { hideCustomView(); }
	}

	/**
	 * A snapshot taken when the download starts, so that the save that runs later uses the cookie
	 * and agent as they were at that moment.
	 */
	private record PendingDownload(String url, String cookie, String agent, String mime) { }
}
