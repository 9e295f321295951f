/*
 * Loads the help page into a WebView, appending the app version, Android release with device
 * model, and default language as URL-encoded query parameters. The same three values go into the
 * recommendation link and, apart from the language, the support mail subject. Both mail actions
 * send a message/rfc822 ACTION_SEND intent, and when no activity can handle it they show the same
 * error dialog instead.
 */
package com.rallevex.esh.medibilgi;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.webkit.WebView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Locale;

/**
 * Help page in a WebView, plus actions to recommend the app and to e-mail support. It can be
 * opened without the password.
 */
public class HelpActivity extends AuthManager {
    @Override
    public final boolean requiresPrivacy(){
        return false;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help_activity);

        final WebView helpView = (WebView)findViewById(R.id.help_web_view);
        // Alpha 0 makes the WebView background fully transparent so the layout behind it shows
        // through.
        helpView.setBackgroundColor(0x00ffffff);
        helpView.setWebViewClient(new HelpWebViewClient(this));
        helpView.getSettings().setJavaScriptEnabled(true);
        helpView.loadUrl(String.format(
                "https://www.vendor.example/help/guide/index.php?m=1" +
                "&v=%s&d=%s&lg=%s&client=DEMO",
                Uri.encode(getAppVersion()), Uri.encode(getDeviceInfo()),
                Uri.encode(Locale.getDefault().getLanguage())));
    }

    /**
     * Falls back to "0" when the package lookup throws.
     */
    final String getAppVersion() {
        String appVersion = "0";
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(),
                    0).versionName;
        }
        catch(final PackageManager.NameNotFoundException ex) {
            // Should not be here
        }
        return appVersion;
    }

    private static String getDeviceInfo() {
        // Release and model joined by a comma, used in the query strings and the mail subject.
        return Build.VERSION.RELEASE + ", " + Build.MODEL;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Add "Recommend to a Friend"
        final MenuItem likeItem = menu.add(R.string.recommend);
        likeItem.setIcon(R.drawable.ic_like);
        likeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
                MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        likeItem.setOnMenuItemClickListener(
                new RecommendClickListener(this));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean handled;
        if(item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public final void shareApp() {
        // Builds the link first with each value URL-encoded, inserts it into the HTML string
        // resource, then parses the result into a Spanned for the mail body.
        final Spanned msgSpanned = Html.fromHtml(String.format(
                AppResources.getString(
                R.string.recommendation_message_html),
                String.format("http://www.vendor.example/link?m=android&" +
                "v=%s&d=%s&lg=%s&client=DEMO",
                Uri.encode(getAppVersion()), Uri.encode(getDeviceInfo()),
                Uri.encode(Locale.getDefault().getLanguage()))));

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, AppResources.getString(
                R.string.recommendation_subject));
        intent.putExtra(Intent.EXTRA_TEXT, msgSpanned);

        try {
            startActivity(intent);
        }
        catch(final android.content.ActivityNotFoundException ex) {
            // No e-mail client found
            final DialogFragment fragment = ErrorDialogFragment.newInstance(
                    R.string.cannot_send_email_title,
                    R.string.cannot_send_email_message);
            fragment.show(getSupportFragmentManager(),
                    "CannotSendEmailFragment");
        }
    }

    public void onClickContactSupportButton(final View view) {
        final StringBuilder subjectBuilder = new StringBuilder(
                AppResources.getString(R.string.my_medical));
        // The subject reads the app name string, " Versiyon " with the version, then the device
        // info in parentheses, so a failed version lookup shows "Versiyon 0".
        subjectBuilder.append(" Versiyon " + getAppVersion());
        subjectBuilder.append(" (" + getDeviceInfo() + ")");

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        final String supportEmail = "support@customer.example";
        // EXTRA_EMAIL takes an array of recipients; here it holds one fixed support address.
        intent.putExtra(Intent.EXTRA_EMAIL,
                new String[] { supportEmail });
        intent.putExtra(Intent.EXTRA_SUBJECT, subjectBuilder.toString());

        try {
            startActivity(intent);
        }
        catch(final android.content.ActivityNotFoundException ex) {
            // No e-mail client found
            final DialogFragment fragment = ErrorDialogFragment.newInstance(
                    R.string.cannot_send_email_title,
                    R.string.cannot_send_email_message);
            fragment.show(getSupportFragmentManager(),
                    "CannotSendEmailFragment");
        }
    }
}
