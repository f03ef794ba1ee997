/*
 * Splits a URI from the intent into the URI without its query, one row per query value, and the
 * fragment when present. onCreate finishes unless EXTRA_URL holds a Uri with at least one query
 * parameter, so later code can assume uri is set. Taps on the URL or fragment ask before copying,
 * long presses copy at once, and a parameter tap opens a DetailMenu. Each copy goes through
 * copyWithFeedback, which toasts on urlView. The options menu copies the full URI or hands it to
 * another app.
 */
package com.torrorio.httpcanary.ui.preview;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.torrorio.httpcanary.base.BaseActivity;
import com.torrorio.common.util.BaseItemAdapter;
import com.torrorio.common.util.CollectionUtils;
import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.ui.menu.DetailMenu;
import com.torrorio.httpcanary.utils.ClipboardUtils;
import com.torrorio.httpcanary.widget.ListeningDialogBuilder;
import com.torrorio.httpcanary.widget.SimulateListView;
import com.httpcanary.pro.R;

import java.util.ArrayList;
import java.util.List;

public class PreviewURLActivity extends BaseActivity {
  /**
   * Source data for decode; each string constant reads its own slice with its own key.
   */
  private static short[] encodedTable = {6845, 6842, 6817, 20325, 20330, 20320, 20342, 20331, 20333, 20320, 20266, 20333, 20330, 20336, 20321, 20330, 20336, 20266, 20325, 20327, 20336, 20333, 20331, 20330, 20266, 20311, 20289, 20298, 20288, 19362, 19379, 19374, 19362, 19449, 19366, 19386, 19383, 19391, 19384, 21041, 21054, 21044, 21026, 21055, 21049, 21044, 21118, 21049, 21054, 21028, 21045, 21054, 21028, 21118, 21045, 21032, 21028, 21026, 21041, 21118, 20996, 21013, 21000, 20996};
  public static final String EXTRA_URL = decode(0, 3, 6856);
  /**
   * Full URI with its query; kept for the menu actions, which need more than the stripped text in
   * urlView.
   */
  private Uri uri;
  /**
   * Set in onCreate and used as the anchor view for each toast.
   */
  private TextView urlView;

  /**
   * Returns end - start chars, each being encodedTable[start + i] XORed with key.
   */
  private static String decode(int start, int end, int key) {
    char[] temp = new char[end - start];
    for (int i = 0; i < end - start; i++) {
      temp[i] = (char) (encodedTable[start + i] ^ key);
    }
    return new String(temp);
  }

  /**
   * Message-only dialog; only the positive button copies value.
   */
  private void showConfirmDialog(Activity context, String value) {
    new ListeningDialogBuilder(context)
        .setMessage(value)
        .setNegativeButton(R.string.str00d3, null)
        .setPositiveButton(R.string.str00d5,
            (dialog, which) -> onCopyConfirmed(value, dialog, which))
        .show();
  }

  private void copyWithFeedback(String value) {
    boolean ok = ClipboardUtils.copyToClipboard(value);
    ToastUtils.show(
        urlView,
        ok
            ? R.string.str00c2
            : R.string.str00c1);
  }

  /**
   * The URL and fragment views share the same pair of behaviors: a tap asks before copying, a long
   * press copies at once.
   */
  private void onUrlClick(String value, View view) {
    showConfirmDialog(this, value);
  }

  private boolean onUrlLongClick(String value, View view) {
    copyWithFeedback(value);
    return true;
  }

  private void onFragmentClick(String value, View view) {
    showConfirmDialog(this, value);
  }

  private boolean onFragmentLongClick(String value, View view) {
    copyWithFeedback(value);
    return true;
  }

  private void onCopyConfirmed(String value, DialogInterface dialog, int which) {
    copyWithFeedback(value);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout0050);

    uri = getIntent().getParcelableExtra(EXTRA_URL);
    // A URI whose query has no parameters gives an empty name set, so the screen closes.
    if (uri == null || CollectionUtils.isEmpty(uri.getQueryParameterNames())) {
      finish();
      return;
    }

    final String uriString = uri.buildUpon().clearQuery().build().toString();
    urlView = findViewById(
        R.id.id01f1);
    urlView.setText(uriString);
    urlView.setOnLongClickListener(view -> onUrlLongClick(uriString, view));
    urlView.setOnClickListener(view -> onUrlClick(uriString, view));

    List<Pair<String, String>> params = new ArrayList<>();
    // Each name comes once from getQueryParameterNames, and getQueryParameters yields every value
    // for it, so a=1&a=2 makes two rows, a=1 then a=2.
    for (String key : uri.getQueryParameterNames()) {
      List<String> values = uri.getQueryParameters(key);
      // A name with no value list still gets one row, with a null value.
      if (CollectionUtils.isEmpty(values)) {
        params.add(new Pair<>(key, null));
        continue;
      }
      for (String value : values) {
        params.add(new Pair<>(key, value));
      }
    }

    ((SimulateListView) findViewById(
        R.id.id01f2))
        .setAdapter(new BaseItemAdapter<Pair<String, String>>(this, params) {
          // Opens a DetailMenu built from the key, the value and a separator string resource.
          private void onParamClick(Pair<String, String> item, View view) {
            new DetailMenu(PreviewURLActivity.this, item.first, item.second,
                getString(R.string.str03a5))
                .menu.show();
          }

          // Copies the key, the same string resource and the value joined into one string.
          private boolean onParamLongClick(Pair<String, String> item, View view) {
            copyWithFeedback(item.first + getString(R.string.str03a5) +
                item.second);
            return true;
          }

          @Override
          protected void bindView(View itemView, final Pair<String, String> item,
                                  int position) {
            ((TextView) itemView.findViewById(R.id.id0205))
                .setText(item.first);
            ((TextView) itemView.findViewById(R.id.id0206))
                .setText(item.second);
            // Listeners are attached per row here, each capturing this row's item.
            itemView.setOnClickListener(v -> onParamClick(item, v));
            itemView.setOnLongClickListener(v -> onParamLongClick(item, v));
          }

          @Override
          protected int getLayoutId(int position) {
            return R.layout.layout00a0;
          }
        });

    final String fragmentString = uri.getFragment();
    // The fragment section stays hidden unless the URI has a non-empty fragment.
    if (!TextUtils.isEmpty(fragmentString)) {
      findViewById(R.id.id01f0).setVisibility(View.VISIBLE);
      TextView fragmentView = findViewById(
          R.id.id01ef);
      fragmentView.setText(uri.getFragment());
      fragmentView.setOnLongClickListener(v -> onFragmentLongClick(fragmentString, v));
      fragmentView.setOnClickListener(v -> onFragmentClick(fragmentString, v));
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu000d, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Copies uri, which still holds the query, unlike the text in urlView.
    if (item.getItemId() == R.id.id0180) {
      copyWithFeedback(uri.toString());
    } else if (item.getItemId() == R.id.id0197) {
      // Builds an intent whose action, MIME type and extra key all come from decode, and puts the
      // full URI string in that extra.
      Intent intent = new Intent(decode(3, 29, 20228));
      intent.setType(decode(29, 39, 19414));
      intent.putExtra(decode(39, 64, 21072), uri.toString());
      // Starts the intent only when some activity resolves it, since startActivity with no handler
      // throws ActivityNotFoundException; otherwise a warning toast appears.
      if (getPackageManager().resolveActivity(intent, 0) != null) {
        startActivity(intent);
      } else {
        ToastUtils.showWarning(urlView, R.string.str038b);
      }
    }

    // Each item, handled here or not, is still passed to the superclass.
    return super.onOptionsItemSelected(item);
  }
}
