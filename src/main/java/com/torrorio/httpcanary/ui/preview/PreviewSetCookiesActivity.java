/*
 * Shows parsed cookies from the launching intent, either as one cookie's fields in a flat list or
 * as a list of cookies whose fields open in an END-edge drawer. onCreate reads EXTRA_COOKIE and
 * EXTRA_COOKIE_LIST, finishes when both are empty, and otherwise uses the single cookie first.
 * Each cookie string goes through Cookie.parse with EXTRA_HOST. cookieAdapter holds label/value
 * pairs filled by showCookieDetails. Tapping a row asks before copying, a long press copies at
 * once, and copyWithFeedback reports the clipboard result in a toast.
 */
package com.torrorio.httpcanary.ui.preview;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.github.valrelia.netbare.http.Cookie;
import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.common.util.BaseItemAdapter;
import com.torrorio.common.util.CollectionUtils;
import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.utils.ClipboardUtils;
import com.torrorio.httpcanary.utils.Logger;
import com.torrorio.httpcanary.widget.ListeningDialogBuilder;
import com.httpcanary.pro.R;

import java.util.ArrayList;
import java.util.List;

public class PreviewSetCookiesActivity extends BaseActivity {
  /**
   * Source data for decode; each string constant reads its own slice of this table with its own
   * key.
   */
  private static short[] encodedTable = {3466, 3469, 3473, 3478, 4782, 4792, 4777, 4848, 4798, 4786, 4786, 4790, 4788, 4792, 1506, 1524, 1509, 1468, 1522, 1534, 1534, 1530, 1528, 1524, 1506, -7281, -7264, -7252, -7260, -7274, -7263, -7252, -7243, -7259, -269, -296, -294, -298, -290, -295, -6908, -6859, -6880, -6852, -6476, -6519, -6527, -6504, -6525, -6508, -6526, -6434, -6468, -6512, -6519, -6436, -6480, -6506, -6508, -8048, -8026, -8032, -8010, -8015, -8026, -3245, -3249, -3249, -3253, -1975, -1941, -1936, -1930, -1941, -1936, -1939, -1952, 26606, 26591, 26572, 26573, 26587, 26526, 26573, 26587, 26570, 26515, 26589, 26577, 26577, 26581, 26583, 26587, 26526, 26584, 26591, 26583, 26578, 26587, 26586, 26500, 26526};
  public static final String EXTRA_HOST = decode(0, 4, 3554);
  public static final String EXTRA_COOKIE = decode(4, 14, 4829);
  public static final String EXTRA_COOKIE_LIST = decode(14, 25, 1425);
  /**
   * Assigned in onCreate; it is also the anchor view for the copy toast and the target of Back
   * handling, so it must be set before either runs.
   */
  DrawerLayout drawerLayout;

  /**
   * Label/value rows for one cookie, shared by both modes and refilled each time another cookie is
   * selected.
   */
  private BaseItemAdapter<Pair<String, String>> cookieAdapter;

  /**
   * Builds a string of length end - start: each short in encodedTable from start up to but not
   * including end is XORed with key and cast to a char, so decode(0, 4, k) yields four chars from
   * the first four entries.
   */
  private static String decode(int start, int end, int key) {
    char[] temp = new char[end - start];
    for (int i = 0; i < end - start; i++) {
      temp[i] = (char) (encodedTable[start + i] ^ key);
    }
    return new String(temp);
  }

  /**
   * Fills the shared detail adapter with label/value rows. There are seven rows, plus an eighth
   * only when Cookie.sameSite is non-null, so row positions are not fixed.
   */
  private void showCookieDetails(Cookie cookie) {
    List<Pair<String, String>> data = new ArrayList<>();
    data.add(new Pair<>(decode(25, 29, -7231), cookie.name));
    data.add(new Pair<>(decode(29, 34, -7232), cookie.value));
    data.add(new Pair<>(decode(34, 40, -329), cookie.domain));
    data.add(new Pair<>(decode(40, 44, -6828), cookie.path));
    data.add(new Pair<>(decode(44, 59, -6415), cookie.getExpires()));
    data.add(new Pair<>(decode(59, 65, -7997), String.valueOf(cookie.secure)));
    data.add(new Pair<>(decode(65, 69, -3301), String.valueOf(cookie.httpOnly)));
    if (cookie.sameSite != null) {
      data.add(new Pair<>(decode(69, 77, -2023), cookie.sameSite));
    }

    // setItems swaps in the new rows and notifyDataSetChanged makes the attached ListView redraw
    // them.
    cookieAdapter.setItems(data);
    cookieAdapter.notifyDataSetChanged();
  }

  /**
   * The title is the row label and the message is the value; only the positive button copies, and
   * the negative button just dismisses.
   */
  private void showConfirmDialog(String name, String value) {
    new ListeningDialogBuilder(this)
        .setTitle(name)
        .setMessage(value)
        .setNegativeButton(R.string.str00d3, null)
        .setPositiveButton(R.string.str00d5,
            (dialog, which) -> onCopyConfirmed(value, dialog, which))
        .show();
  }

  /**
   * Copies value and shows one of two toast strings on drawerLayout, chosen by whether
   * ClipboardUtils reported success.
   */
  private void copyWithFeedback(String value) {
    boolean ok = ClipboardUtils.copyToClipboard(value);
    ToastUtils.show(
        drawerLayout,
        ok
            ? R.string.str00c2
            : R.string.str00c1);
  }

  /**
   * Positive-button callback; dialog and which are ignored.
   */
  private void onCopyConfirmed(String value, DialogInterface dialog, int which) {
    copyWithFeedback(value);
  }

  /**
   * Back closes the END-edge drawer when it is open; only otherwise does the
   * activity handle it.
   */
  @Override
  public void onBackPressed() {
    if (drawerLayout.isDrawerOpen(Gravity.END)) {
      drawerLayout.closeDrawer(Gravity.END);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout004f);

    List<String> cookieList = getIntent().getStringArrayListExtra(EXTRA_COOKIE_LIST);
    String cookie = getIntent().getStringExtra(EXTRA_COOKIE);
    // Either extra may be absent, and the screen needs at least one. Past this check an empty
    // cookie implies a non-empty cookieList, which the list branch relies on.
    if (CollectionUtils.isEmpty(cookieList) && TextUtils.isEmpty(cookie)) {
      finish();
      return;
    }
    // Passed to Cookie.parse with every cookie string; null when the extra is absent.
    String host = getIntent().getStringExtra(EXTRA_HOST);

    drawerLayout =
        findViewById(R.id.id025d);
    drawerLayout.setScrimColor(
        getResources().getColor(R.color.color00cf));
    // From API 21 (minSdk) the drawer's elevation draws its shadow and this call has no effect.
    drawerLayout.setDrawerShadow(null, Gravity.END);
    // Locked closed so a swipe cannot open it; the drawer opens only from code, when a cookie row
    // is tapped.
    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

    // Each detail row shows the label with a string resource appended, followed by the value.
    cookieAdapter =
        new BaseItemAdapter<Pair<String, String>>(this) {
          @Override
          protected void bindView(View itemView, final Pair<String, String> item,
                                  int position) {
            ((TextView) findView(itemView, R.id.id0257))
                .setText(item.first + getString(R.string.str03a4));
            ((TextView) findView(itemView, R.id.id0258))
                .setText(item.second);
          }

          @Override
          protected int getLayoutId(int position) {
            return R.layout.layout00a5;
          }
        };

    ListView listView;
    // A non-empty EXTRA_COOKIE always takes this single-cookie path over the list.
    if (TextUtils.isEmpty(cookie)) {
      final List<Cookie> cookies = new ArrayList<>(cookieList.size());
      // Iterates a copy because cookieList is changed inside the loop, and removing from the list
      // being iterated would throw ConcurrentModificationException. If only the second of three
      // strings fails to parse, cookies and cookieList both end with the first and third, in that
      // order.
      for (String cookieString : new ArrayList<>(cookieList)) {
        Cookie parsedCookie = Cookie.parse(host, cookieString);
        if (parsedCookie != null) {
          cookies.add(parsedCookie);
        } else {
          // Drop entries that fail to parse so positions stay in line with cookies
          cookieList.remove(cookieString);
          // Logs a prefix from decode followed by the raw string that failed.
          Logger.info(decode(77, 102, 26558) + cookieString);
        }
      }
      ListView list = findViewById(R.id.id0259);
      list.setAdapter(
          new BaseItemAdapter<Cookie>(this, cookies) {
            @Override
            protected void bindView(View itemView, final Cookie item, int position) {
              ((TextView) findView(itemView, R.id.id025a))
                  .setText(item.name);
              ((TextView) findView(itemView, R.id.id025c))
                  .setText(item.value);
              ((TextView) findView(itemView, R.id.id0256))
                  .setText(item.getExpires());
            }

            @Override
            protected int getLayoutId(int position) {
              return R.layout.layout00a4;
            }
          });
      list.setOnItemClickListener(
          new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
              // Positions index cookies, which backs this adapter, so the tapped row maps straight
              // to its parsed Cookie.
              Cookie parsedCookie = cookies.get(position);
              showCookieDetails(parsedCookie);
              // The rows are filled first, so the drawer opens already showing the chosen cookie.
              drawerLayout.openDrawer(Gravity.END);
            }
          });
      list.setOnItemLongClickListener(
          new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
              // Indexes cookieList with a position taken from cookies, so both must hold the same
              // entries in the same order.
              copyWithFeedback(cookieList.get(position));
              // Returning true consumes the long press, so no item click follows it.
              return true;
            }
          });

      // In list mode the detail rows go to this ListView.
      listView = findViewById(R.id.id0255);
    } else {
      Cookie parsedCookie = Cookie.parse(host, cookie);
      if (parsedCookie == null) {
        finish();
      } else {
        showCookieDetails(parsedCookie);
      }

      // With one cookie there is nothing to choose, so the detail list is shown directly and the
      // whole drawer layout is hidden.
      ListView list = findViewById(R.id.id025b);
      list.setVisibility(View.VISIBLE);
      drawerLayout.setVisibility(View.GONE);

      listView = list;
    }

    // Both modes share the row handlers below; only the adapter's contents differ.
    listView.setAdapter(cookieAdapter);
    listView.setOnItemClickListener(
        new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position,
                                  long id) {
            final Pair<String, String> item =
                cookieAdapter.getItem(position);
            // Rows whose value is null or empty ignore taps, so no dialog opens with nothing to
            // copy.
            if (!TextUtils.isEmpty(item.second)) {
              showConfirmDialog(item.first, item.second);
            }
          }
        });
    listView.setOnItemLongClickListener(
        new AdapterView.OnItemLongClickListener() {
          @Override
          public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                         long id) {
            final Pair<String, String> item =
                cookieAdapter.getItem(position);
            if (!TextUtils.isEmpty(item.second)) {
              copyWithFeedback(item.second);
            }
            // Returns true even when nothing was copied, so an empty row's long press is still
            // consumed.
            return true;
          }
        });
  }
}
