/*
 * Loads a URL from the intent into a WebView with JavaScript on, showing a loader until a page
 * finishes or fails. When the screen was started for a result, the first finished page gets the
 * intent's user id and password typed into its form and submitted. Every finished page then has
 * its cookies read, and once both rtFa and FedAuth are found their values go back to the caller
 * and the screen closes. Back steps through WebView history unless a load failed, and the options
 * menu, shown only on that result path, copies either credential.
 */
package com.veltario.solutions.ihm;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltario.solutions.utils.ViewHelper;

public class ShowUrlWebView extends BPAFragmentActivity {
	private static final String TAG = null;
	private String url;
	private WebView webView;
	private LinearLayout loader_container;
	private boolean failed = false,isFirstStart = true;
	private String userID = "", password = "";
	private TextView loadingTxt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_web_view);

		TextView header_text = (TextView) findViewById(R.id.title);
		loader_container = (LinearLayout)findViewById(R.id.loader_container);
		loadingTxt = (TextView) findViewById(R.id.loadingTxt);

		if(getIntent().getExtras() != null){
			url = getIntent().getExtras().getString("URL");
			header_text.setText(getIntent().getExtras().getString("title"));
			userID = getIntent().getExtras().getString("user_id");
			password = getIntent().getExtras().getString("password");
		}

		webView = (WebView) findViewById(R.id.webView1);

		startWebView(url);

		ImageView back = (ImageView)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void startWebView(String url) {

		webView.setWebViewClient(new WebViewClient() {

			// Loading the URL in the same view and returning true keeps every link inside this
			// WebView.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				Log.e("", ">>> onLoadResource...............");
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.e("", ">>> onPageFinished............... " + url);
				loader_container.setVisibility(View.GONE);
				
				// Only a caller that started this screen for a result gets the sign-in and cookie
				// steps; plain viewing just hides the loader.
				if(getCallingActivity() !=  null){
					// Credentials are filled only on the first finished page, and later pages,
					// such as those reached after submitting, only have their cookies checked.
					if(isFirstStart){
						setCredentials();
						isFirstStart = false;
					}
					getCookies(url);
				}	
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				Log.e("", ">>> onReceivedError...............");
				loader_container.setVisibility(View.GONE);
				// This flag makes back close the screen rather than step through WebView history.
				failed = true;
				hideErrorPage(view);
				ViewHelper.displayMsgInDialog(getResources().getString(R.string.error), ShowUrlWebView.this);
			}

		});
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		Log.e("", ">>> start URL ... "+url);
		webView.loadUrl(url);
		loadingTxt.setText(getResources().getString(R.string.loading_url));
		loader_container.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hide error page
	 * @param view
	 */
	private void hideErrorPage(WebView view){
		String customErrorPageHtml = "<html></html>";
		view.loadData(customErrorPageHtml, "text/html", null);
	}
	

	@Override
	public void onBackPressed() {
		// webView is nulled when the screen is left, so back presses after that do nothing.
		if (webView == null)
			return;
		if (webView.canGoBack() && !failed) {
			webView.goBack();
		} else {
			// Clearing the client first stops page callbacks from running setCredentials or
			// getCookies while the activity finishes.
			webView.setWebViewClient(null);
			webView = null;
			super.onBackPressed();
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
		}	    
	}

	/**
	 * Get the cookies we need
	 * @param siteName The Url You called.
	 */
	
	public void getCookies(String siteName){
		
		boolean RTFA=false, FedAuth = false;
		try {
			
			 CookieManager cookieManager = CookieManager.getInstance();
			 String cookies = cookieManager.getCookie(siteName);
			 
			 Log.i("", ">>> Cookies read for: " + siteName);
			 
			 // The cookie string has the form "name=value; name=value", so splitting on semicolons
			 // gives one cookie per segment, some with a leading space.
			 String seperated[] = cookies.split(";");
			 Intent intent = new Intent();
			 
			 for (int i = 0; i <= seperated.length-1; i++) {
				 
				 if ( seperated[i].contains("rtFa") == true && RTFA == false) {
					 // trim drops that space, and 5 skips the "rtFa=" prefix: " rtFa=abc" gives
					 // "abc".
					 String RTFA_Value = seperated[i].trim().substring(5);
					 intent.putExtra("rtFa", RTFA_Value);
					 RTFA =true;
				 }
				 
				 if ( seperated[i].contains("FedAuth") == true && FedAuth == false) {
					 // 8 is the length of "FedAuth=", so "FedAuth=xyz" gives "xyz".
					 String FedAuth_Value = seperated[i].trim().substring(8);
					 intent.putExtra("FedAuth", FedAuth_Value);
					 FedAuth =true;
				 }
			 }
			 
			 // The result is returned only when both cookies are present; otherwise the screen
			 // stays open and the next finished page checks again.
			 if(RTFA && FedAuth){
				 setResult(RESULT_OK, intent);
				 finish();
			 }
			
		}
		catch (Exception e) {
			e.printStackTrace();		
		}
		  
	}
	
	@SuppressLint("NewApi")
	private void setCredentials(){
		// Each value is escaped before it goes between the single quotes of its JavaScript string,
		// and the scripts reach the form fields by these element ids.
		String setUserId =  String.format("var u = document.getElementById('cred_userid_inputtext').value = '%s';",escapeJs(userID));
		String setPassword = String.format("var p = document.getElementById('cred_password_inputtext').value = '%s';",escapeJs(password));
		String submitCreds = "Post.SubmitCreds();";
		String focusPasswordEdit = "var x = document.getElementById('cred_password_inputtext').focus();";
		
		Log.i(TAG, ">>> setUserId: " + setUserId);
		
		// evaluateJavascript exists from KitKat on; older versions run the same scripts, in the
		// same order, as javascript: URLs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		    webView.evaluateJavascript(setUserId, null);
		    webView.evaluateJavascript(setPassword, null);
		    webView.evaluateJavascript(submitCreds, null);
		    webView.evaluateJavascript(focusPasswordEdit, null);
		    webView.evaluateJavascript(submitCreds, null);
		}else{
		    webView.loadUrl("javascript:"+setUserId);
		    webView.loadUrl("javascript:"+setPassword);
		    webView.loadUrl("javascript:"+submitCreds);
		    webView.loadUrl("javascript:"+focusPasswordEdit);
		    webView.loadUrl("javascript:"+submitCreds);
		}
	}

	/**
	 * Escape a value placed inside a single-quoted JavaScript string literal.
	 */
	private static String escapeJs(String value){
		if(value == null)
			return null;
		// Backslashes are doubled first so that the ones added for quotes and line breaks are not
		// doubled again: a'b becomes a\'b, and a line break becomes the two characters \n.
		return value.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;
		
		// Returning false shows no menu, so the copy actions exist only when the screen was
		// started for a result.
		if(getCallingActivity() !=  null){
			getMenuInflater().inflate(R.menu.webview_menu, menu);
			result = true;
		}
			
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.copy_username:
			copy("Username", userID);
			break;
		case R.id.copy_password:
			copy("Password", password);
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	private void copy(String field, String text){
		ClipboardManager clipboard = (ClipboardManager) 
				getSystemService(Context.CLIPBOARD_SERVICE);              
		ClipData clip = ClipData.newPlainText("text label",text);
		clipboard.setPrimaryClip(clip);
		Toast.makeText(this, field + " copied", Toast.LENGTH_SHORT).show();
	}
}
