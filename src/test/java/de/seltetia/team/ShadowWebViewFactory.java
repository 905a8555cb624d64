package de.seltetia.team;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import java.lang.reflect.Proxy;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the WebView provider's statics, which Robolectric lacks: a file chooser's result
 * is the picked item's URI when the picker answers RESULT_OK with data.
 */
@Implements(value = WebViewFactory.class, isInAndroidSdk = false)
public class ShadowWebViewFactory {
    @Implementation
    protected static WebViewFactoryProvider getProvider() {
        ClassLoader loader = WebViewFactoryProvider.class.getClassLoader();
        Object statics = Proxy.newProxyInstance(loader, new Class<?>[] {WebViewFactoryProvider.Statics.class}, (p, m, a) -> {
            if (!m.getName().equals("parseFileChooserResult")) return null;
            Intent data = (Intent) a[1];
            return (int) a[0] == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
        });
        return (WebViewFactoryProvider) Proxy.newProxyInstance(loader, new Class<?>[] {WebViewFactoryProvider.class},
            (p, m, a) -> m.getName().equals("getStatics") ? statics : null);
    }
}
