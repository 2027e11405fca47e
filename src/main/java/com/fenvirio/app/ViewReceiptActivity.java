/*
 * Shows one expense receipt full screen, either as an image or by handing a PDF to another app.
 * launch checks connectivity and passes the URL and expense id as extras, and the activity hosts a
 * retained ReceiptFragment that reads them back from its arguments. Image receipts are loaded into
 * a zoomable PhotoView through an authenticated Picasso, which is built once an auth token has
 * been fetched. PDF receipts are downloaded on a background task, or used directly when the URL is
 * not http, and opened through a FileProvider content URI, after which this activity finishes.
 * Failures end in a toast or a dialog.
 */
package com.fenvirio.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fenvirio.R;
import com.fenvirio.models.Account;
import com.fenvirio.models.HarvestLog;

import api.request.NetworkHelper;
import api.request.PdfDownload;
import app.error.BaseApiException;
import app.helper.AccountSession;
import app.helper.AnalyticsTracker;
import app.helper.ViewUtils;
import app.push.fullscreen.AutoHideController;

import java.io.File;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ViewReceiptActivity extends ToolbarActivity {

  private static void showToast(Context context, int message) {
    if (context != null) Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
  }

  /**
   * Without a connection no activity starts and only a short toast is shown; the extra keys
   * written here are the ones onCreate reads back.
   */
  public static void launch(Context context, int expenseId, String url) {
    if (NetworkHelper.isNetworkAvailable(context)) {
      Intent intent = new Intent(context, ViewReceiptActivity.class);
      intent.putExtra("receipt_url", url);
      intent.putExtra("expense_id", expenseId);
      context.startActivity(intent);
    } else {
      showToast(context, R.string.notConnected);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_view_receipt);
    String receiptUrl = getIntent().getStringExtra("receipt_url");
    int expenseId = getIntent().getIntExtra("expense_id", 0);

    // On recreation the fragment manager restores the existing fragment, so adding one only on a
    // fresh start avoids stacking a second ReceiptFragment in the container.
    if (savedInstanceState == null) {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.add(R.id.container, ReceiptFragment.newInstance(receiptUrl, expenseId));
      transaction.commit();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    AnalyticsTracker.trackActivityScreen("View Receipt", this);
  }

  public static class ReceiptFragment extends Fragment {

    private com.squareup.picasso.Picasso picasso;
    private PhotoView photoView;
    private ProgressBar progressBar;
    private String receiptUrl;
    private int expenseId;
    private Long accountId;
    /**
     * Holds whichever background task is in flight, either the token task or the download, so
     * onDestroy can cancel it.
     */
    private AsyncTask loadTask;

    private String getFileProviderAuthority() {
      return getContext().getPackageName() + ".multipicker.fileprovider";
    }

    private boolean canResolveIntent(Intent intent) {
      return (getActivity().getPackageManager()
              .resolveActivity(intent, 0) != null);
    }

    private boolean isPdf() {
      return receiptUrl.toLowerCase().contains(".pdf");
    }

    /**
     * The "file:/" text is stripped before the path is wrapped in a content URI under the
     * package-specific authority, and the read grant lets the receiving PDF app open it.
     */
    private Intent buildViewIntent(String filePath) {
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      File file = new File(filePath.replace("file:/", ""));
      Uri contentUri = FileProvider.getUriForFile(getContext(),
              getFileProviderAuthority(), file);
      intent.setDataAndType(contentUri, "application/pdf");
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      return intent;
    }

    public static ReceiptFragment newInstance(String receiptUrl, int expenseId) {
      ReceiptFragment fragment = new ReceiptFragment();
      Bundle bundle = new Bundle();
      bundle.putString("receipt_url", receiptUrl);
      bundle.putInt("expense_id", expenseId);
      fragment.setArguments(bundle);
      return fragment;
    }

    /**
     * The Picasso instance is built once per fragment with the account's auth token and reused on
     * later calls; a null token ends in the error toast.
     */
    private void loadLocalReceipt() {
      if (picasso != null) {
        picasso.load(receiptUrl).into(photoView, receiptCallback());
      } else {
        loadTask = new AccountSession.AuthTokenTask(getActivity()) {
          @Override
          protected void onPostExecute(String token) {
            // The task can finish after the fragment has been detached, and in that case no view
            // is touched.
            if (ReceiptFragment.this.getActivity() == null) return;
            if (token != null) {
              picasso = NetworkHelper.buildPicasso(ReceiptFragment.this.getActivity(), token, accountId);
              picasso.load(receiptUrl).into(photoView, receiptCallback());
            } else {
              showError();
            }
          }
        }.execute();
      }
    }

    private com.squareup.picasso.Callback receiptCallback() {
      return new com.squareup.picasso.Callback() {
        @Override
        public void onSuccess() {
          // The spinner is hidden only once the image is in place; on failure showError hides it
          // instead.
          progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onError() {
          showError();
        }
      };
    }

    private void fetchReceipt() {
      // A URL without an http prefix is treated as a path already on the device and opened without
      // downloading.
      if (!receiptUrl.startsWith("http")) {
        openReceipt(receiptUrl);
      } else {
        loadTask = new ReceiptDownloadTask(getActivity(), receiptUrl, expenseId) {
          @Override
          protected void onPostExecute(Object result) {
            if (ReceiptFragment.this.getActivity() == null) return;
            // The download task yields the local file path, or null when the request failed, and
            // openReceipt turns null into the error toast.
            String filePath = (String) result;
            openReceipt(filePath);
          }
        }.execute();
      }
    }

    private void openReceipt(String filePath) {
      if (filePath != null) {
        Intent intent = buildViewIntent(filePath);
        if (canResolveIntent(intent)) {
          // Once an external viewer has taken the PDF this screen has nothing left to show, so it
          // finishes.
          startActivity(intent);
          getActivity().finish();
        } else {
          showPdfAppError();
        }
      } else {
        showError();
      }
    }

    private void setupTapListener() {
      final AutoHideController controller =
              new AutoHideController(getActivity(), 1, 0);
      PhotoViewAttacher photoViewAttacher = new PhotoViewAttacher(photoView);
      photoViewAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
        @Override
        public void onViewTap(View view, float x, float y) {
          controller.toggle();
        }
      });
      // The controller is shown once up front; each tap on the photo then toggles it.
      controller.show();
    }

    private void showError() {
      progressBar.setVisibility(View.INVISIBLE);
      showToast(getActivity(), R.string.receipt_error_msg);
    }

    protected void showPdfAppError() {
      AlertDialog.Builder builder = ViewUtils.createDialogBuilder(getActivity());
      builder.setMessage(R.string.pdf_app_error_msg);
      builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Dismissing the dialog leaves the screen, since the receipt cannot be displayed.
          getActivity().finish();
        }
      });
      builder.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      setupTapListener();
      // Runs on every attach, including after a configuration change of the retained fragment, so
      // loading restarts while an already built Picasso is reused.
      if (isPdf()) {
        fetchReceipt();
      } else {
        loadLocalReceipt();
      }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Retaining keeps the fields, Picasso and the running task across activity recreation
      // instead of rebuilding the fragment.
      setRetainInstance(true);
      receiptUrl = getArguments().getString("receipt_url");
      expenseId = getArguments().getInt("expense_id");
      Account currentAccount = HarvestApplication.getCurrentAccount();
      if (currentAccount != null) {
        accountId = currentAccount.getAccountId();
        // With a current account, its id is kept for Picasso and the URL is rewritten for that
        // account; otherwise accountId stays null and the URL is used as given.
        receiptUrl = AccountSession.rewriteApiUrl(currentAccount, receiptUrl);
      }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
      View layout = inflater.inflate(R.layout.fragment_view_receipt, container, false);
      photoView = (PhotoView) layout.findViewById(R.id.image);
      progressBar = (ProgressBar) layout.findViewById(R.id.progress);
      return layout;
    }

    @Override
    public void onDestroy() {
      super.onDestroy();
      if (loadTask != null) {
        // A cancelled AsyncTask does not deliver onPostExecute, so a pending token fetch or
        // download cannot reach the views after this point.
        loadTask.cancel(true);
      }
    }
  }

  /**
   * Runs the PdfDownload request off the main thread for the current account and hands back a
   * plain Object, which the fragment casts to a file path string.
   */
  private static class ReceiptDownloadTask extends AsyncTask<Void, Void, Object> {

    private Context context;

    private String receiptUrl;
    private int expenseId;

    private ReceiptDownloadTask(Context context, String receiptUrl, int expenseId) {
      this.context = context;
      this.receiptUrl = receiptUrl;
      this.expenseId = expenseId;
    }

    @Override
    protected Object doInBackground(Void... voids) {
      try {
        Account account = HarvestApplication.getCurrentAccount();
        PdfDownload request = new PdfDownload(account, context, receiptUrl,
                expenseId);
        return request.fetch();
      } catch (BaseApiException e) {
        HarvestLog.loge(e);
      }
      return null;
    }
  }
}
