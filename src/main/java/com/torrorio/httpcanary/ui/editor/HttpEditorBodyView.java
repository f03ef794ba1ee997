/*
 * Lets the user supply a request body either by picking content through an external chooser or by
 * editing it as text. It keeps the current body as a file path plus a byte offset into that file.
 * A click on either child view opens a two-item source dialog. Item 0 starts the chooser with
 * request code 1024, and item 1 starts HttpEditorBodyActivity with request code 1025, passing the
 * existing body as text. loadBody copies a Uri's content on a background thread through
 * saveBodyStream into a new cache file, then posts notifyBodyUpdated back to the UI thread to
 * refresh the views and tell the listener the new path.
 */
package com.torrorio.httpcanary.ui.editor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrorio.httpcanary.base.ToastUtils;
import com.torrorio.httpcanary.body.EncodedBodyInputStream;
import com.torrorio.httpcanary.model.ContentEncoding;
import com.torrorio.httpcanary.model.ContentInfo;
import com.torrorio.httpcanary.model.TransferEncoding;
import com.torrorio.httpcanary.utils.BackgroundExecutor;
import com.torrorio.httpcanary.utils.Logger;
import com.torrorio.httpcanary.widget.ListeningDialogBuilder;
import com.torrorio.common.util.IoUtils;
import com.httpcanary.pro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class HttpEditorBodyView extends LinearLayout {
     private static short[] encodedChars = new short[]{-7950, -7939, -7945, -7967, -7940, -7942, -7945, -8003, -7942, -7939, -7961, -7946, -7939, -7961, -8003, -7950, -7952, -7961, -7942, -7940, -7939, -8003, -7980, -7978, -7993, -7988, -7984, -7972, -7971, -7993, -7978, -7971, -7993, -2563, -2568, -2563, -3741, -3732, -3738, -3728, -3731, -3733, -3738, -3796, -3733, -3732, -3722, -3737, -3732, -3722, -3796, -3743, -3741, -3722, -3737, -3739, -3731, -3728, -3717, -3796, -3763, -3758, -3769, -3764, -3773, -3776, -3762, -3769, -6672, -6657, -6667, -6685, -6658, -6664, -6667, -6721, -6664, -6657, -6683, -6668, -6657, -6683, -6721, -6668, -6679, -6683, -6685, -6672, -6721, -6691, -6690, -6702, -6704, -6691, -6706, -6690, -6689, -6691, -6712, -1305, -1301, -1302, -1296, -1311, -1302, -1296, -10091, -10070, -10049, -10060, -9990, -10052, -10061, -10058, -10049, -9990, -10065, -10072, -10061, -9990, -10071, -10066, -10072, -10049, -10053, -10057, -9990, -10052, -10053, -10061, -10058, -10049, -10050, -9996, -2919, -2890, -2893, -2886, -2817, -2902, -2899, -2890, -2817, -2890, -2900, -2817, -2886, -2894, -2897, -2901, -2906, -2831, -8454, -8477, -8450, -8139, -8169, -8168, -8106, -8168, -8167, -8190, -8106, -8171, -8188, -8173, -8169, -8190, -8173, -8106, -8190, -8165, -8186, -8106, -8176, -8161, -8166, -8173, -8104};
     /**
      * Supplies the charset used when reading the body and the encodings applied when writing a
      * new body file; null means UTF-8 and no wrapping.
      */
     public ContentInfo contentInfo;
     /**
      * Path of the file holding the body; null means no body has been chosen yet.
      */
     public String bodyFile;
     /**
      * Number of leading bytes in bodyFile that are not part of the body; sizes and reads always
      * subtract or skip it.
      */
     public int bodyFileOffset;
     private OnBodyUpdateListener bodyUpdateListener;
     private TextView fileInfoView;
     private View bodyPickerView;

     // XOR-decodes the characters of encodedChars in [i, i2) with key i3.
     private static String decodeString(int i, int i2, int i3) {
          char[] cArr = new char[(i2 - i)];
          for (int i4 = 0; i4 < i2 - i; i4++) {
               cArr[i4] = (char) (encodedChars[i + i4] ^ i3);
          }
          return new String(cArr);
     }

     public HttpEditorBodyView(Context context, AttributeSet attributeSet) {
          super(context, attributeSet);
     }

     /**
      * Dispatches on the dialog item index; any index other than 0 or 1 does nothing.
      */
     private void handleSourceChoice(DialogInterface dialogInterface, int which) {
          if (which == 0) {
               Intent intent = new Intent(decodeString(0, 33, -8045));
               intent.setType(decodeString(33, 36, -2601));
               intent.addCategory(decodeString(36, 68, -3838));
               intent.putExtra(decodeString(68, 99, -6767), true);
               // If no activity can handle the picker intent, a toast is shown instead.
               if (getContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    Context context = getContext();
                    if (context instanceof Activity) {
                         ((Activity) context).startActivityForResult(intent, 1024);
                         return;
                    }
                    return;
               }
               ToastUtils.showToast(this, R.string.str00f3);
          } else if (which == 1) {
               String bodyContent;
               if (this.bodyFile != null) {
                    File file = new File(this.bodyFile);
                    // Bodies larger than 32 KiB are not opened in the text editor
                    if (file.length() - this.bodyFileOffset > 32768) {
                         // Instead of loading the file, a dialog with only a negative button is
                         // shown. For example, a 40000-byte file at offset 1000 leaves 39000
                         // bytes, which is over 32768, so the dialog appears.
                         new ListeningDialogBuilder(getContext()).setMessage(getString(R.string.str00f0)).setNegativeButton(R.string.str00de, null).show();
                         return;
                    }
                    FileInputStream fileInputStream = null;
                    try {
                         fileInputStream = new FileInputStream(file);
                         Charset charset = null;
                         if (this.contentInfo != null) {
                              charset = this.contentInfo.charset();
                         }
                         // EncodedBodyInputStream is built from the file stream, contentInfo and
                         // bodyFileOffset, and the bytes it yields are read fully into memory.
                         // They are turned into text with the body's charset, or UTF-8 when
                         // contentInfo or its charset is null.
                         bodyContent = new String(IoUtils.readBytes(new EncodedBodyInputStream(fileInputStream, this.contentInfo, this.bodyFileOffset)), charset == null ? StandardCharsets.UTF_8 : charset);
                    } catch (IOException e) {
                         Logger.logError(e);
                         ToastUtils.showToast(this, R.string.str00f1);
                         // On a read error the editor is not opened; the finally block still
                         // closes the file stream.
                         return;
                    } finally {
                         IoUtils.closeQuietly(fileInputStream);
                    }
               } else {
                    // With no body file the editor is still opened, just without initial text.
                    bodyContent = null;
               }
               Intent intent = new Intent(getContext(), HttpEditorBodyActivity.class);
               if (bodyContent != null) {
                    intent.putExtra(decodeString(99, 106, -1404), bodyContent);
               }
               Context context = getContext();
               if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent, 1025);
               }
          }
     }

     private void onFileInfoClicked(View view) {
          showSourceDialog();
     }

     private void showSourceDialog() {
          // Item 0 and item 1 of this list map to the two branches of handleSourceChoice, so their
          // order must match.
          new ListeningDialogBuilder(getContext()).setTitle(R.string.str00ed).setItems(new String[]{getString(R.string.str00f2), getString(R.string.str00ef)}, (dialogInterface, i) -> {
               handleSourceChoice(dialogInterface, i);
          }).show();
     }

     /**
      * Runs on the background thread started by loadBody, so errors are reported by posting to the
      * view rather than touching the UI directly.
      */
     private void loadBodyFromUri(Uri uri) {
          try {
               if (uri == null) {
                    throw new IOException(decodeString(134, 152, -2849));
               }
               // A null stream from the resolver is treated as a failure, just like a null Uri.
               InputStream openInputStream = getContext().getContentResolver().openInputStream(uri);
               if (openInputStream != null) {
                    saveBodyStream(openInputStream);
                    return;
               }
               throw new IOException(decodeString(106, 134, -10022));
          } catch (IOException e) {
               Logger.logError(e);
               post(() -> {
                    showLoadError();
               });
          }
     }

     private void onBodyPickerClicked(View view) {
          showSourceDialog();
     }

     /**
      * Refreshes the views before calling the listener, so the visible state already matches
      * bodyFile when onUpdate runs.
      */
     private void notifyBodyUpdated() {
          refreshViews();
          if (this.bodyUpdateListener != null) {
               this.bodyUpdateListener.onUpdate(this.bodyFile);
          }
     }

     private void showLoadError() {
          ToastUtils.showToast(this, getString(R.string.str00ee));
     }

     public String getBodyFile() {
          return this.bodyFile;
     }

     public int getBodyFileOffset() {
          return this.bodyFileOffset;
     }

     @Override
     protected void onFinishInflate() {
          super.onFinishInflate();
          this.bodyPickerView = findViewById(R.id.id00a5);
          // Both views open the same source dialog, so tapping either the empty-state picker or
          // the size label lets the user replace the body.
          this.bodyPickerView.setOnClickListener(view -> {
               onFileInfoClicked(view);
          });
          this.fileInfoView = findViewById(R.id.id00a6);
          this.fileInfoView.setOnClickListener(view -> {
               onBodyPickerClicked(view);
          });
          // The initial refresh needs both view references, which is why it comes after they are
          // found.
          refreshViews();
     }

     public void setOnBodyUpdateListener(OnBodyUpdateListener listener) {
          this.bodyUpdateListener = listener;
     }

     public final String getString(int i) {
          return getResources().getString(i);
     }

     /**
      * Uses the views assigned in onFinishInflate, so it must not run before inflation finishes.
      * The picker is shown when there is no path, the file is missing, or no bytes remain past the
      * offset; otherwise the size label is shown.
      */
     public final void refreshViews() {
          if (this.bodyFile == null) {
               this.bodyPickerView.setVisibility(View.VISIBLE);
               this.fileInfoView.setVisibility(View.GONE);
               return;
          }
          File file = new File(this.bodyFile);
          if (!file.exists() || file.length() - this.bodyFileOffset <= 0) {
               this.bodyPickerView.setVisibility(View.VISIBLE);
               this.fileInfoView.setVisibility(View.GONE);
               return;
          }
          this.bodyPickerView.setVisibility(View.GONE);
          this.fileInfoView.setVisibility(View.VISIBLE);
          // Shows the byte count past the offset; for example, a 2048-byte file with offset 512
          // displays the formatted size of 1536 bytes.
          this.fileInfoView.setText(getResources().getString(R.string.str00ec, Formatter.formatFileSize(getContext(), file.length() - this.bodyFileOffset)));
     }

     /**
      * Returns at once; the copy and any error toast happen later.
      */
     public final void loadBody(Uri uri) {
          BackgroundExecutor.execute(() -> {
               loadBodyFromUri(uri);
          });
     }

     /**
      * Synchronized on the view so two concurrent loads cannot interleave their writes to bodyFile
      * and bodyFileOffset. Both streams are closed on success and on failure, and failures are
      * rethrown to the caller.
      */
     public final void saveBodyStream(InputStream inputStream) throws IOException {
          OutputStream outputStream;
          synchronized (this) {
               File cacheDir = new File(getContext().getExternalCacheDir(), decodeString(152, 155, -8562));
               // Each save uses the current time in milliseconds as the file name, so a new file
               // is created instead of overwriting the previous body.
               File bodyFile = new File(cacheDir, String.valueOf(System.currentTimeMillis()));
               outputStream = null;
               try {
                    if (cacheDir.exists() || cacheDir.mkdirs()) {
                         FileOutputStream fileOutputStream = new FileOutputStream(bodyFile);
                         if (this.contentInfo != null) {
                              outputStream = fileOutputStream;
                              // The file stream is wrapped first with the transfer encodings and
                              // then with the content encodings. Copied bytes therefore enter the
                              // content-encoding layer and pass through the transfer-encoding
                              // layer before reaching the file.
                              outputStream = TransferEncoding.wrapOutput(this.contentInfo.transferEncodings, fileOutputStream);
                              outputStream = ContentEncoding.wrapOutput(this.contentInfo.contentEncodings, outputStream);
                         } else {
                              outputStream = fileOutputStream;
                         }
                         IoUtils.copy(inputStream, outputStream);
                         IoUtils.closeQuietly(outputStream);
                         IoUtils.closeQuietly(inputStream);
                         this.bodyFile = bodyFile.getPath();
                         // The new file contains only the body, so the offset is reset to zero.
                         this.bodyFileOffset = 0;
                         // Posted because this runs on a background thread, while
                         // notifyBodyUpdated touches views.
                         post(() -> {
                              notifyBodyUpdated();
                         });
                    } else {
                         throw new IOException(decodeString(155, 179, -8074));
                    }
               } catch (Throwable th) {
                    IoUtils.closeQuietly(outputStream);
                    IoUtils.closeQuietly(inputStream);
                    throw th;
               }
          }
     }

     /**
      * Receives the new body file path after each successful save.
      */
     public interface OnBodyUpdateListener {
          void onUpdate(String str);
     }
}
