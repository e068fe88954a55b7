/*
 * Takes over every link the WebView is asked to follow: it loads the link in that view, then
 * destroys the view.
 */
package anime.app.com.appnime;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PreventWebView extends WebViewClient {

    WebView vads;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        view.destroy();

        return true;
    }

}
