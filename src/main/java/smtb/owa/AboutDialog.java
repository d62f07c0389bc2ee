package smtb.owa;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.WebView;

public class AboutDialog {
    /**
     * App name, version and a short text as HTML styled by css.
     */
    public static void show(Activity activity, String css) {
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            OwaHelper.logDebug("AboutDialog", "version:" + e.getMessage());
        }

        String html = "<html><head><style>" + css + "</style></head><body>"
                + "<h2>" + activity.getString(R.string.app_name) + "</h2>"
                + "<p>" + activity.getString(R.string.about_version) + " " + version + "</p>"
                + "<p>" + activity.getString(R.string.about_text) + "</p>"
                + "</body></html>";

        WebView webView = new WebView(activity);
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.menu_about));
        builder.setView(webView);
        builder.setPositiveButton(activity.getString(R.string.ok), null);
        if (activity.isFinishing()) {
            return;
        }
        builder.create().show();
    }
}
