/*
 * Instrumentation run that opens the playlist-change activity, walks its whole view tree for
 * fixture strings, and checks that the support view can take focus. It then builds the real
 * adapter by reflection around a model whose URL and name both hold a credential-bearing fixture
 * URL, binds one row, and inspects that row as well. It also checks that binding leaves the model
 * URL intact, tests safeName, and compares VuBridge.read before and after. The main-thread checks
 * run inside runOnMainSync, and any error they raise is passed back through an array.
 */
package store.jedflix.pilot;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Instrumentation run that opens the packages screen and checks that provider data never appears
 * in views. The verdict goes in "result".
 */
public final class PackagesTests extends Instrumentation {

    /**
     * Instrumentation.start runs onStart on a new thread, so the blocking sync calls below stay
     * off the main thread.
     */
    @Override public void onCreate(Bundle args) { super.onCreate(args); start(); }

    void check(boolean condition, String error) {
        // The AssertionError thrown here is caught as a Throwable in onStart and becomes a FAIL
        // result.
        if (!condition) throw new AssertionError(error);
    }

    void inspect(View view) {
        // A null content description turns into the text null, which contains neither fixture, so
        // such views pass. Children are checked recursively, and any WebView must be GONE, which
        // is what PackagesUi.hide sets.
        String value = String.valueOf(view.getContentDescription());
        if (view instanceof TextView) value += " " + ((TextView) view).getText();
        check(!value.contains("example.test") && !value.contains("secret-fixture"), "provider data exposed");
        if (view instanceof WebView) check(view.getVisibility() == View.GONE, "WebView still visible");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                inspect(((ViewGroup) view).getChildAt(i));
    }

    @Override public void onStart() {
        Bundle out = new Bundle();
        try {
            Context target = getTargetContext();
            // Snapshot of the stored credential, compared at the end to prove that opening and
            // rendering the screen did not change it.
            String before = VuBridge.read(target);
            Intent intent = new Intent()
                    .setClassName(target, "com.super.tela.xc.activities.XCChangePlaylistActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("is_home", true);
            Activity a = startActivitySync(intent);
            waitForIdleSync();
            // The Runnable cannot throw checked exceptions, so failures are stored here and
            // rethrown on the instrumentation thread once runOnMainSync returns.
            Throwable[] failure = new Throwable[1];
            runOnMainSync(new Runnable() { @Override public void run() {
                try {
                    inspect(a.getWindow().getDecorView());
                    check(PackagesUi.find(a, "contact").isFocusable(), "support focus");

                    Class<?> urlModel = Class.forName("com.super.tela.parent.parentmodel.AppInfoModel$UrlModel");
                    Object model = urlModel.newInstance();
                    // The same credential-bearing URL goes into both the URL and the name, so the
                    // row must hide it even when it arrives as the display name.
                    String provider = "https://example.test/get.php?username=fixture&password=secret-fixture";
                    urlModel.getMethod("setUrl", String.class).invoke(model, provider);
                    urlModel.getMethod("setName", String.class).invoke(model, provider);
                    ArrayList<Object> models = new ArrayList<>(); models.add(model);
                    Class<?> render = Class.forName("kotlin.jvm.functions.Function3");
                    Object callback = Proxy.newProxyInstance(render.getClassLoader(),
                            new Class<?>[] { render }, new InvocationHandler() {
                                @Override public Object invoke(Object o, Method m, Object[] args) { return null; }
                            });
                    Class<?> adapterClass = Class.forName("com.super.tela.parent.adapter.PortalRecyclerAdapter");
                    Object adapter = adapterClass.getConstructor(List.class, Context.class,
                            int.class, render).newInstance(models, a, 0, callback);
                    // Mirrors what RecyclerView does: it creates a holder with a throwaway
                    // FrameLayout parent and view type 0, then binds position 0.
                    Object holder = adapterClass.getMethod("onCreateViewHolder", ViewGroup.class, int.class)
                            .invoke(adapter, new FrameLayout(a), 0);
                    Class<?> holderClass = Class.forName("androidx.recyclerview.widget.RecyclerView$ViewHolder");
                    adapterClass.getMethod("onBindViewHolder", holderClass, int.class).invoke(adapter, holder, 0);
                    inspect((View) holderClass.getField("itemView").get(holder));
                    // Binding must not rewrite the model's stored URL.
                    check(provider.equals(urlModel.getMethod("getUrl").invoke(model)), "provider URL modified");
                    // A bare domain must be replaced by the hint, while a plain name must pass
                    // through unchanged.
                    check("JEDFLIX".equals(PackagesUi.safeName("provider.example.com")), "bare domain");
                    check("Family package".equals(PackagesUi.safeName("Family package")), "friendly name");
                } catch (Throwable e) { failure[0] = e; }
            }});
            if (failure[0] != null) throw failure[0];
            check(before.equals(VuBridge.read(target)), "credential changed");
            out.putString("result", "PASS: actual packages activity, real adapter with sensitive fixture, accessibility text, WebView hidden, friendly name, provider URL and activation preserved");
            finish(Activity.RESULT_OK, out);
        } catch (Throwable failure) {
            out.putString("result", "FAIL: " + failure);
            finish(Activity.RESULT_CANCELED, out);
        }
    }
}
