/*
 * Builds MainActivity, idles the main looper so setup work has run, and prints the view tree under
 * the content view to standard output with no assertions. Each line gives the view's class, its
 * visibility and any TextView text, indented two spaces per level.
 */
package com.evmelio.pdks.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: runs MainActivity under Robolectric and prints what its screen holds. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    print((ViewGroup) activity.findViewById(android.R.id.content), "");
  }

  /**
   * A WebView is treated as a leaf: its children are not walked. Instead it prints its last loaded
   * URL, the cookie stored for that URL (null when nothing was loaded) and its user agent.
   */
  private static void print(View view, String indent) {
    String visibility = view.getVisibility() == View.VISIBLE ? "visible"
        : view.getVisibility() == View.GONE ? "gone" : "invisible";
    System.out.println(indent + view.getClass().getSimpleName() + " " + visibility
        + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
    if (view instanceof WebView) {
      WebView web = (WebView) view;
      String url = shadowOf(web).getLastLoadedUrl();
      System.out.println(indent + "  loaded: " + url);
      System.out.println(indent + "  cookie: " + (url == null ? null : CookieManager.getInstance().getCookie(url)));
      System.out.println(indent + "  user agent: " + web.getSettings().getUserAgentString());
    } else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
    }
  }
}
