/*
 * Shows a document attachment whose URL arrives in the intent extra "url". Picture URLs load
 * directly in the WebView, which answers HTTP auth challenges from the document's own host with
 * the stored user name and password. Other files are downloaded once into the app's external files
 * directory by an HTTP client that uses a jcifs-based NTLM scheme. They are then handed, chosen by
 * file name ending, to an external viewer through ACTION_VIEW, and a file already present there
 * opens without a new download. One progress dialog field is shared by the download task and the
 * WebView callbacks, and dissmissDialog clears it.
 */
package com.veltario.solutions.ihm;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltario.solutions.utils.BPAFonts;
import com.veltario.solutions.utils.ListItemUtils;
import com.veltario.solutions.utils.ViewHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * Classe:      DocumentActivity
 * Package:     com.veltario.solutions.ihm
 * Description: Class used to display an attached Document
 */

@SuppressLint("SetJavaScriptEnabled")
public class DocumentActivity extends BPAFragmentActivity {

    private static final String TAG = DocumentActivity.class.getSimpleName();

    /*	MSOFFICE	*/
    public static final String MIME_TYPE_WORD = "msword";
    /**
     * Like MIME_TYPE_WORD these are only subtypes; openOfficeDoc prefixes them with "application/"
     * to build the full MIME type.
     */
    public static final String MIME_TYPE_EXCEL = "vnd.ms-excel";
    public static final String MIME_TYPE_PPT = "vnd.ms-powerpoint";
    public static final String MIME_TYPE_OUTLOOK = "vnd.ms-outlook";

    /*	ImageView	*/
    private ImageView back;

    /*	TextView	*/
    private TextView title;

    /*	WebView	*/
    private WebView browser;
    /**
     * Progress dialog shared by openPicture, the download task and MyBrowser; dissmissDialog sets
     * it back to null after dismissing it.
     */
    public Dialog dialog;
    /**
     * url is the remote document address from the intent; username and password serve both the
     * WebView auth callback and the NTLM download.
     */
    String url, username, password;

    RelativeLayout principal;

    public static final int MESSAGE_START = 1;

    /**
     * Local copy target set by downloadDocument and read by openFile; it stays null when the
     * external files directory is unavailable.
     */
    private File docFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.document_layout);

        back = (ImageView) findViewById(R.id.back);
        title = (TextView) findViewById(R.id.title);

        title.setTypeface(BPAFonts.getFont_segoe(), Typeface.BOLD);
        title.setText("Attachment");

        back.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        principal = (RelativeLayout) findViewById(R.id.principal_layout);

        browser = (WebView) findViewById(R.id.webview);
        browser.setWebChromeClient(new WebChromeClient());
        // MyBrowser closes the progress dialog, handles SSL errors and answers auth challenges
        // while a picture loads.
        browser.setWebViewClient(new MyBrowser());

        if (getIntent().getExtras() != null)
            url = getIntent().getExtras().getString("url");

        // Only the part before the first @ is kept, so user@domain becomes user; a name without @
        // is kept whole.
        username = prefsManager.getUsername().split("@")[0];
        password = prefsManager.getPassword();

        // Pictures are shown in the WebView; any other URL goes through the download-and-open
        // path.
        if (ListItemUtils.isPicture(url)) {
            openPicture(url);
        } else {
            downloadDocument(url);
        }
    }

    private void downloadDocument(String remoteUrl) {
        // The last path segment names the local file, so a URL ending in /Shared/report.pdf gives
        // report.pdf; a query string stays part of that segment.
        final String[] parts = remoteUrl.split("/");
        final String fileName = parts[parts.length - 1];

        /*
         * To verify if the document has already been downloaded from the
         * remoteUrl We check on file documents stored in the local repository
         * if the file exists or not
         */

        File filesDir = getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not available, and then nothing
        // is downloaded or opened.
        if (filesDir != null) {
            String basePath = filesDir.getAbsolutePath() + File.separator;

            /**
             * If the document has not yet been downloaded, then we download it
             * to the local directory
             */
            docFile = new File(basePath, fileName);
            // An existing file with the same name is reused as is, so a remote document changed
            // under the same name is not fetched again.
            if (!docFile.exists()) {
                new AsyncTask<String, Void, Boolean>() {

                    @Override
                    protected void onPreExecute() {
                        /* Show the loading dialog */
                        dialog = ProgressDialog
                                .show(DocumentActivity.this, "",
                                        getString(R.string.loading), true);
                        dialog.setCancelable(false);
                        dialog.show();
                    }

                    @Override
                    protected Boolean doInBackground(String... params) {
                        /*
                         * Download the file This method returns true in case of
                         * successful download or false otherwise
                         */
                        return runDownloadPostRequest(params[0], docFile);
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        /* Dismiss the loading dialog */
                        dissmissDialog();

                        // runDownloadPostRequest returns a primitive boolean, so the boxed result
                        // is never null when it is unboxed here.
                        if (result) {
                            Toast.makeText(DocumentActivity.this,
                                    "Document downloaded with success",
                                    Toast.LENGTH_SHORT).show();
                            /* Display the file according to its mime type */
                            openFile(fileName);
                        } else {
                            /* Show an error and request file */
                            Toast.makeText(DocumentActivity.this,
                                    "Failed to download document !",
                                    Toast.LENGTH_SHORT).show();
                            // On failure the screen closes, since there is no document to show.
                            finish();
                        }
                    }
                }.execute(remoteUrl);
            } else {
                openFile(fileName);
            }
        }
    }

    /**
     * Matching is on the name's ending and is case-sensitive, so REPORT.PDF matches no branch. A
     * name that fits no branch opens nothing, and the screen stays empty.
     */
    private void openFile(String fileName) {
        /* Display the file according to its mime type */
        if (fileName.endsWith("pdf")) {
            openPDF(docFile);
        } else if (fileName.endsWith("doc") || fileName.endsWith("docx")) {
            openOfficeDoc(docFile, MIME_TYPE_WORD);
        } else if (fileName.endsWith("xls") || fileName.endsWith("xlsx")
                || fileName.endsWith("csv")) {
            openOfficeDoc(docFile, MIME_TYPE_EXCEL);
        } else if (fileName.endsWith("ppt") || fileName.endsWith("pptx")) {
            openOfficeDoc(docFile, MIME_TYPE_PPT);
        } else if (fileName.endsWith("msg")) {
            openOfficeDoc(docFile, MIME_TYPE_OUTLOOK);
        }
    }

    /**
     * The progress dialog opened here is dismissed by MyBrowser once the page finishes or fails to
     * load.
     */
    public void openPicture(String url) {
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setUseWideViewPort(true);
        browser.getSettings().setAllowFileAccess(true);
        browser.getSettings().setLoadWithOverviewMode(true);
        dialog = ProgressDialog.show(DocumentActivity.this, "",
                getString(R.string.loading), true);
        dialog.setCancelable(false);
        dialog.show();
        browser.loadUrl(url);
    }

    private void loadLocalImage(String basePath, String pathImage) {
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setUseWideViewPort(true);
        browser.getSettings().setAllowFileAccess(true);
        browser.getSettings().setLoadWithOverviewMode(true);
        browser.getSettings().setBuiltInZoomControls(true);

        // load a web page in a web view

        String summary = "<html><head></head><body><img src=\"" + pathImage
                + "\"></body></html>";
        Log.i(TAG, ">>> Image path : " + summary);
        browser.loadDataWithBaseURL("file://" + basePath, summary, "text/html",
                "utf-8", "");
    }

    /**
     * The null check makes repeated calls harmless, since only the first one finds a dialog to
     * dismiss.
     */
    private void dissmissDialog() {
        /* Dismiss the loading dialog */
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private class MyBrowser extends WebViewClient {

        /**
         * Holds the last event seen, so onPageFinished can tell a page that started normally from
         * one that went through shouldOverrideUrlLoading.
         */
        private int webViewPreviousState;
        private final int PAGE_STARTED = 0x1;
        private final int PAGE_REDIRECTED = 0x2;

        /*
         * (non-Javadoc)
         *
         * @see
         * android.webkit.WebViewClient#onPageStarted(android.webkit.WebView,
         * java.lang.String, android.graphics.Bitmap)
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            webViewPreviousState = PAGE_STARTED;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            webViewPreviousState = PAGE_REDIRECTED;
            Log.e("***** WEBVIEW LINK **********", url);
            // Links stay inside this WebView instead of opening another app.
            view.loadUrl(url);
            return false; // then it is not handled by default action
        }

        public void onPageFinished(WebView view, String url) {
            // After an override the state stays PAGE_REDIRECTED until the next onPageStarted
            // resets it. The dialog therefore closes only on a finish that follows a started page.
            if (webViewPreviousState == PAGE_STARTED) {
                /* Dismiss the loading dialog */
                dissmissDialog();
            }
        }

        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // Any load error closes the progress dialog so the screen is not left blocked behind
            // it.
            Log.i(TAG, "error code:" + errorCode);
            super.onReceivedError(view, errorCode, description, failingUrl);

            /* Dismiss the loading dialog */
            dissmissDialog();
        }

        @Override
        public void onReceivedSslError(final WebView view,
                                       final SslErrorHandler handler, SslError error) {

            /* Dismiss the loading dialog */
            dissmissDialog();

            // The prompt is posted to the UI thread, and the SSL handler is held until one of its
            // buttons is pressed.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            DocumentActivity.this);

                    builder.setMessage("Unable to load page. Click continue to retry");

                    // Continue retries the load; an untrusted certificate is never accepted.
                    builder.setPositiveButton("Continue",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    // The handler is cancelled before the reload, so this load
                                    // ends refused and the reload starts a fresh request.
                                    handler.cancel();
                                    view.reload();
                                }
                            });

                    builder.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    handler.cancel();
                                }
                            });

                    AlertDialog dialog = builder.create();

                    dialog.show();
                }
            });
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view,
                                              HttpAuthHandler handler, String host, String realm) {

            String documentUrl = DocumentActivity.this.url;
            String documentHost = documentUrl != null ? Uri.parse(documentUrl).getHost() : null;
            // Credentials go only to a challenging host equal to the document URL's host, ignoring
            // case. Other hosts, and a null url, fall back to the default handling, which cancels
            // the request.
            if (host != null && host.equalsIgnoreCase(documentHost)) {
                handler.proceed(username, password);
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        // Releases WebView resources after the superclass teardown; browser is null afterwards, so
        // nothing may use it after this point.
        super.onDestroy();
        Log.e("**************DESTROYED*************",
                "**************DESTROYED*************");
        try {
            browser.removeAllViews();
            browser.destroyDrawingCache();
            browser.clearCache(true);
            browser.clearHistory();
            browser = null;
            System.gc();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-out animation for leaving this screen.
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    /**
     * Open an Office document
     *
     * @param f     The file
     * @param mimeType The document type
     */
    private void openOfficeDoc(File f, String mimeType) {
        try {
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);

            // For example MIME_TYPE_EXCEL gives application/vnd.ms-excel; the data is a file URI
            // pointing at the downloaded copy.
            intent.setDataAndType(Uri.fromFile(f), "application/" + mimeType);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no installed app handles the type, a message dialog is shown instead of the
            // document.
            Log.e(TAG, "Error loading file " + f.getName() + ":" + e.toString());
            ViewHelper
                    .displayMsgInDialogWithBack(
                            "No external application to display this document ! Install one and try again later",
                            this);
        }
    }

    private void openPDF(File f) {
        try {

            Intent intent = new Intent();
            // Limiting the intent to one package means only that viewer is tried; if it is absent,
            // the same message as for Office files appears.
            intent.setPackage("com.adobe.reader");
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(f), "application/pdf");
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Error loading file " + f.getName() + ":" + e.toString());
            ViewHelper
                    .displayMsgInDialogWithBack(
                            "No external application to display this document ! Install one and try again later",
                            this);
        }
    }

    /**
     * Custom NTLMEngine for jcifs
     */
    public static class JCIFSEngine implements NTLMEngine {

        public JCIFSEngine() {
        }

        /**
         * Type 1 is the client's opening negotiate message, Base64-encoded for the Authorization
         * header; the engine keeps no state between calls.
         */
        @Override
        public String generateType1Msg(String domain, String workstation)
                throws NTLMEngineException {
            Type1Message t1m = new Type1Message(Type1Message.getDefaultFlags(),
                    domain, workstation);
            return Base64.encode(t1m.toByteArray());
        }

        @Override
        public String generateType3Msg(String username, String password,
                                       String domain, String workstation, String challenge)
                throws NTLMEngineException {
            Type2Message t2m;
            try {
                // The server's challenge arrives Base64-encoded; a challenge that cannot be parsed
                // becomes an NTLMEngineException, so HttpClient's auth attempt fails.
                t2m = new Type2Message(Base64.decode(challenge));
            } catch (IOException ex) {
                throw new NTLMEngineException("Invalid Type2 message", ex);
            }
            // The Type 3 message answers the parsed challenge from the password, domain, user name
            // and workstation.
            Type3Message t3m = new Type3Message(t2m, password, domain, username,
                    workstation, 0);
            return Base64.encode(t3m.toByteArray());
        }
    }

    /**
     * Custom AuthSchemeFactory for JCIFS NTLM Engine
     */
    public class NTLMSchemeFactory implements AuthSchemeFactory {
        public NTLMSchemeFactory() {
        }

        @Override
        public AuthScheme newInstance(final HttpParams params) {
            // Each call returns a new NTLMScheme around a fresh engine; the HTTP params are not
            // used.
            return new NTLMScheme(new JCIFSEngine());
        }
    }

    /**
     * Downloads urlStr with one GET into file. Returns true only after the whole body has been
     * written, and any failure is logged and yields false.
     */
    protected boolean runDownloadPostRequest(String urlStr, File file) {
        try {
            HttpGet httpGet = new HttpGet(urlStr);

            DefaultHttpClient client = new DefaultHttpClient();

            // Register the JCIFS based NTLM auth scheme
            client.getAuthSchemes().register("ntlm",
                    new NTLMSchemeFactory());

            // Supply the credentials; they'll be used when NTLM challenged
            Log.e(TAG, "------------------- username: " + username);
            // Domain and workstation are passed as empty strings.
            NTCredentials creds = new NTCredentials(username, password, "", "");

            // Offered only to the document's host (any port or realm), as in the WebView's check.
            client.getCredentialsProvider().setCredentials(
                    new AuthScope(httpGet.getURI().getHost(), AuthScope.ANY_PORT), creds);

            // Request content; a 401 response will be handled by the
            // NTLMSchemeFactory automagically.
            HttpResponse response = client.execute(httpGet);
            HttpEntity entity = response.getEntity();

            // A WWW-Authenticate header on the final response means the NTLM exchange did not
            // succeed. The body is then consumed to free the connection, and the download fails.
            for (Header header : response.getAllHeaders()) {
                if (header.getName().equals("WWW-Authenticate")) {
                    entity.consumeContent();
                    throw new Exception("Failed Authentication");
                }
            }
            // An error page is not the document: nothing is saved.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                entity.consumeContent();
                throw new Exception("Response " + response.getStatusLine());
            }

            Log.d(TAG, "\nSending 'GET' request to URL : " + urlStr);
            Log.d(TAG, "Response StatusLine : " + response.getStatusLine());
            BufferedInputStream bis = new BufferedInputStream(entity.getContent());
            // Copies in chunks of up to 5000 bytes; nb is the count actually read, so only that
            // many bytes are written on each pass.
            byte[] buf = new byte[5000];
            try {
                FileOutputStream fos = new FileOutputStream(file);
                int nb;
                while ((nb = bis.read(buf)) != -1) {
                    // writing data bytes to the output stream
                    fos.write(buf, 0, nb);
                }

                if (fos != null) {
                    fos.close();
                }

                // Reached only after the stream reports its end and the output file has been
                // closed.
                return true;
            } catch (Exception ex) {
                Log.e(TAG, "Error copying files from WEB: " + ex.getMessage());
                // A partial file would be taken for the document at the next opening.
                file.delete();
            }

        } catch (Exception e) {
            Log.e(TAG, "Problem while making download request ! " + urlStr
                    + ": " + e.getMessage());
        }

        // Reached after any exception, including the ones thrown for authentication or status
        // failures.
        return false;
    }
}
