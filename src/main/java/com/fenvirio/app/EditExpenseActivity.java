/*
 * Lets the user create or edit one expense. onCreate restores an Expense from saved state, loads
 * it by id, or builds a new one, then binds the date, notes, billable, project/category and amount
 * views to that object, and each view writes its changes back into it. Receipts can come from a
 * PDF file picker, a gallery ImagePicker, a CameraImagePicker or a shared ACTION_SEND intent. Each
 * of these paths first checks the storage permission and, if it is missing, records a
 * PendingAction (and, for shares, the intent) that onRequestPermissionsResult replays once the
 * permission is granted. Picker results come back through onActivityResult into the library
 * callbacks, which set the expense's image path and refresh the receipt views. The amount field
 * shows a raw number while focused and a formatted value otherwise, and it is stored as a total
 * cost or as units depending on the category's unit price.
 */
package com.fenvirio.app;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.fenvirio.R;
import com.fenvirio.app.selection.BasicMetadata;
import com.fenvirio.app.selection.MetadataSelectActivity;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.Account;
import com.fenvirio.models.Expense;
import com.fenvirio.models.ExpenseCategory;
import com.fenvirio.models.HarvestLog;
import com.fenvirio.models.Project;
import com.fenvirio.views.KeyboardAwareLinearLayout;
import com.j256.ormlite.dao.Dao;
import com.kbeanie.multipicker.api.entity.ChosenFile;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import app.format.DateFormats;
import app.helper.AccountSession;
import app.helper.AnalyticsTracker;
import app.helper.DatePickers;
import app.helper.ImageUtils;
import app.helper.InputFormatter;
import core.app.helper.SelectionCache;
import app.core.helper.SimpleTextWatcher;
import core.app.helper.StringHelper;
import app.helper.TimesheetApproval;
import app.helper.ViewUtils;

import com.kbeanie.multipicker.api.ImagePicker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditExpenseActivity extends ToolbarActivity
    implements com.kbeanie.multipicker.api.callbacks.ImagePickerCallback, ActivityCompat.OnRequestPermissionsResultCallback {
  /**
   * Request code the project button passes to MetadataSelectActivity; the category button passes 3
   * instead, and results are routed through handleOtherResult.
   */
  private static final int REQ_PROJECT_CATEGORY = 1;

  /**
   * Last selections returned from metadata selection. They are written in onSaveInstanceState and,
   * when the screen is rebuilt, take priority over the project and category ids stored on the
   * expense.
   */
  private BasicMetadata projectSelection;
  private BasicMetadata categorySelection;

  private Button projectButton;
  private TextView clientNameView;
  private Button saveButton;
  private CheckBox billableCheckBox;
  private TextView dateView;
  private EditText amountInput;

  private KeyboardAwareLinearLayout outerContainer;
  private InputFormatter amountFormatter;
  private Button categoryButton;
  private TextView notesView;
  /**
   * Code of the last image result accepted in onActivityResult. 4222 marks a camera result, which
   * changes the analytics event name and makes resizedFile broadcast a media scan.
   */
  private int lastRequestCode;
  private com.kbeanie.multipicker.api.FilePicker pdfPicker;
  private ImagePicker imagePicker;
  private com.kbeanie.multipicker.api.CameraImagePicker cameraPicker;
  private Expense expense;
  /**
   * Set only when a receipt arrives through a shared intent; saveExpense then shows the "expense
   * created" toast.
   */
  private boolean createdToastPending;
  /**
   * File path returned by the camera picker. It is kept across restarts so a recreated picker can
   * be reinitialized with it before submit is called.
   */
  private String imageFilePath;
  /**
   * Operation to resume after the permission dialog; the intent is filled only for shared files,
   * and both are cleared once the action is replayed.
   */
  private Intent pendingIntent;
  private PendingAction pendingAction;

  /**
   * True for either a remote receipt or a local image path. It decides whether the add buttons ask
   * for replace confirmation and which receipt view is visible.
   */
  private boolean hasAttachment() {
    return expense.hasReceipt() || expense.hasImage();
  }

  /**
   * Save is enabled only when both a project and a category are set. Every caller also gets the
   * amount field rewritten from the expense through refreshAmountDisplay.
   */
  private void refreshState() {
    boolean hasSelection = expense.getProject() != null && expense.getExpenseCategory() != null;
    setSaveEnabled(hasSelection);
    refreshAmountDisplay();
  }

  /**
   * Builds a fresh FilePicker limited to PDFs. The callbacks may run off the main thread, so all
   * UI work is posted with runOnUiThread, and only the first chosen file is used.
   */
  private void startPdfPicker() {
    pdfPicker = new com.kbeanie.multipicker.api.FilePicker(this);
    pdfPicker.setCacheLocation(400);
    pdfPicker.setMimeType("application/pdf");
    pdfPicker.setFilePickerCallback(
        new com.kbeanie.multipicker.api.callbacks.FilePickerCallback() {
          @Override
          public void onFilesChosen(List<ChosenFile> files) {
            final ChosenFile file = files.get(0);
            HarvestLog.logi(">>> mime type : " + file.getMimeType());
            HarvestLog.logi(">>> extension : " + file.getExtension());
            HarvestLog.logi(">>> path : " + file.getOriginalPath());

            // A file that fails the PDF test leaves the expense untouched and only shows an error
            // toast.
            if (isPdfFile(file)) {
              AnalyticsTracker.trackEntityEvent(EditExpenseActivity.this, "expense_receipt_pdf_selected",
                  "ui_action", expense);
              runOnUiThread(
                  new Runnable() {
                    public void run() {
                      expense.setImg(file.getOriginalPath());
                      updateReceiptViews();
                    }
                  });
            } else {
              runOnUiThread(
                  new Runnable() {
                    public void run() {
                      Toast.makeText(EditExpenseActivity.this,
                          R.string.pdf_type_error, Toast.LENGTH_LONG).show();
                    }
                  });
            }
          }

          @Override
          public void onError(String message) {
            final Context context = EditExpenseActivity.this;
            final String errMsg = message;
            runOnUiThread(
                new Runnable() {
                  @Override
                  public void run() {
                    Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
                  }
                });
          }
        });
  }

  /**
   * Request code 3111 builds the ImagePicker; any other code builds the camera picker.
   * Reinitializing with imageFilePath lets a picker that was created after the activity was
   * recreated continue with the path recorded before.
   */
  private void initPicker(int reqCode) {
    if (reqCode == 3111) {
      imagePicker = new ImagePicker(this);
      imagePicker.setCacheLocation(400);
      imagePicker.setImagePickerCallback(this);
      if (imageFilePath != null) {
        imagePicker.reinitialize(imageFilePath);
      }
    } else {
      cameraPicker = new com.kbeanie.multipicker.api.CameraImagePicker(this);
      cameraPicker.setCacheLocation(100);
      cameraPicker.setFolderName("Receipts");
      cameraPicker.shouldGenerateThumbnails(false);
      cameraPicker.setImagePickerCallback(this);
      if (imageFilePath != null) {
        cameraPicker.reinitialize(imageFilePath);
      }
    }
  }

  /**
   * True only when a category is selected and it has no unit price. In that case the amount field
   * holds a total cost; otherwise it holds a unit count, so typing 3 under a priced category calls
   * setUnits(3).
   */
  private boolean isUnitPriceMissing() {
    ExpenseCategory expenseCategory = expense.getExpenseCategory();
    return expenseCategory != null && expenseCategory.getUnitPrice() == null;
  }

  /**
   * Accepts three cases: MIME type application/pdf; MIME type "file" with a path ending in .pdf in
   * any case; or application/octet-stream with an extension equal to .pdf ignoring case. For
   * example, octet-stream with extension ".PDF" passes, while octet-stream with a null extension
   * fails.
   */
  private boolean isPdfFile(ChosenFile pickedFile) {
    if ("application/pdf".equals(pickedFile.getMimeType())
             ||
             ("file".equals(pickedFile.getMimeType()) && pickedFile.getOriginalPath().toLowerCase().endsWith(".pdf"))
             ||
         ("application/octet-stream".equals(pickedFile.getMimeType())
             && pickedFile.getExtension() != null
             && ".pdf".equals(pickedFile.getExtension().toLowerCase()))) {
      return true;
    } else {
      return false;
    }
  }

  private boolean isLocalOnly() { return expense.onlyOnDevice(); }

  /**
   * Shared callback for both image pickers: lastRequestCode selects the analytics event name, and
   * only the first image is attached.
   */
  @Override
  public void onImagesChosen(List<ChosenImage> images) {
    AnalyticsTracker.trackEntityEvent(EditExpenseActivity.this, lastRequestCode == 4222 ? "expense_receipt_photo_taken" : "expense_receipt_photo_selected", "ui_action",
        expense);
    attachImageFile(this, images.get(0).getOriginalPath());
  }

  @Override
  public void onError(String message) {
    final Context context = this;
    final String errMsg = message;
    runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
          }
        });
  }

  /**
   * Runs on the UI thread. It tries to write a resized copy next to the original through
   * ImageUtils.saveResizedImage with 512, and stores the original path instead when that returns
   * false. On IOException the image is cleared and an alert is shown; the receipt views refresh in
   * every case.
   */
  private void attachImageFile(final Context context, final String path) {
    runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            try {
              File original = new File(path);
              File copy = resizedFile(path);

              if (ImageUtils.saveResizedImage(original, copy, 512)) {
                expense.setImg(copy.getAbsolutePath());
              } else {
                expense.setImg(original.getAbsolutePath());
              }

            } catch (IOException e) {
              String msg = getString(R.string.unable_to_attach) + " " + e.getMessage();
              ViewUtils.showAlert(context, msg);
              HarvestLog.loge(e);
              expense.setImg(null);
            }
            updateReceiptViews();
          }
        });
  }

  /**
   * Uses "$" when no project is set. The project is refreshed from the database before its
   * currency symbol is read; a refresh failure is only logged and the in-memory project is still
   * used. The category is reloaded by id so getDisplayAmount sees its stored unit price.
   */
  private void refreshAmountDisplay() {
    // Refresh selected category data
    String currencySymbol = "$";
    Project project = expense.getProject();
    HarvestDatabaseHelper helper = HarvestApplication.getDatabaseHelper();

    if (project != null) {
      try {
        helper.getProjectDao().refresh(project);
      } catch (SQLException ex) {
        HarvestLog.loge(ex);
      }

      currencySymbol = project.getCurrencySymbol();
    }

    ExpenseCategory category = expense.getExpenseCategory();

    if (category != null) {
      category = helper.getExpenseCategoryById(category.getId());
    }

    // The width is set before the text so the field matches the current mode, total cost or units.
    updateAmountLayout();

    String displayAmount = expense.getDisplayAmount(amountFormatter, currencySymbol, category,
            true);
    amountInput.setText(displayAmount);
  }

  /**
   * Without WRITE_EXTERNAL_STORAGE the request is deferred as ChoosePDF. Otherwise a new picker is
   * built and launched at once, and any launch exception is logged and shown as a toast.
   */
  private void startPdfSelection() {
    if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      requestStoragePermission(PendingAction.ChoosePDF, null);
    } else {
      startPdfPicker();

      try {
        pdfPicker.pickFile();
      } catch (Exception ex) {
        HarvestLog.loge(ex);
        Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * The camera branch stores the path returned by pickImage in imageFilePath so it can be saved
   * and reused if the activity is recreated while the camera is open.
   */
  private void startPhotoSelection(int requestCode) {
    if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      requestStoragePermission(
          requestCode == 4222 ? PendingAction.TakePhoto
                              : PendingAction.ChoosePhoto,
          null);
    } else {
      initPicker(requestCode);
      try {
        if (requestCode == 3111) {
          imagePicker.pickImage();
        } else {
          imageFilePath = cameraPicker.pickImage();
        }
      } catch (Exception ex) {
        HarvestLog.loge(ex);
        Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Records what to resume before asking for the permission. When the system says a rationale
   * should be shown, the permission is requested only after the user taps OK on an indefinite
   * snackbar. Request code 0 is the only code that onRequestPermissionsResult acts on.
   */
  private void requestStoragePermission(PendingAction action, Intent intent) {
    pendingAction = action;
    pendingIntent = intent;

    if (ActivityCompat.shouldShowRequestPermissionRationale(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      final Snackbar snackbar = Snackbar.make(outerContainer, R.string.permission_storage_rationale,
              Snackbar.LENGTH_INDEFINITE);
      snackbar.setAction(R.string.ok,
          new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // Request permission if not granted yet
              String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
              ActivityCompat.requestPermissions(
                  EditExpenseActivity.this, PERMISSIONS, 0 // requestCode
              );
            }
          });
      snackbar.show();
    } else {
      // Request permission if not granted yet
      String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
      ActivityCompat.requestPermissions(
          this, PERMISSIONS, 0 // requestCode
      );
    }
  }

  /**
   * Routes 3111 and 4222 to the image pickers and 7555 to the PDF picker. Anything else, including
   * non-OK results for those codes, goes to handleOtherResult. A picker is rebuilt when its field
   * is null, because the activity may have been recreated while the external screen was open.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    if (requestCode == 3111 && resultCode == RESULT_OK) {
      lastRequestCode = requestCode;

      if (imagePicker == null) {
        initPicker(requestCode);
      }

      imagePicker.submit(intent);
    } else if (requestCode == 4222 && resultCode == RESULT_OK) {
      lastRequestCode = requestCode;

      if (cameraPicker == null) {
        initPicker(requestCode);
      }

      cameraPicker.submit(intent);
    } else if (requestCode == 7555 && resultCode == RESULT_OK) {
      if (pdfPicker == null) {
        startPdfPicker();
      }

      // PDFs whose size, as reported by ImageUtils.getFileSize, is above 3000000 are rejected with
      // an alert and never submitted. A size of exactly 3000000 is accepted.
      long fileSize = ImageUtils.getFileSize(intent.getData(), this);

      if (fileSize <= 3000000L) {
        pdfPicker.submit(intent);
      } else {
        ViewUtils.showAlert(this, getString(R.string.receipt_too_large_message));
      }
    } else {
      handleOtherResult(requestCode, resultCode, intent);
    }
  }

  /**
   * A total-cost field gets the fixed dimension width; a unit field spans the full parent width.
   */
  private void updateAmountLayout() {
    if (isUnitPriceMissing()) {
      int amountInputWidth =
          getResources().getDimensionPixelSize(R.dimen.expense_amount_edit_width);
      amountInput.setLayoutParams(
          new LinearLayout.LayoutParams(amountInputWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
    } else {
      amountInput.setLayoutParams(
          new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
  }

  /**
   * Either extra may be absent; each one that is present is applied with syncState true, so save
   * state and the amount display update.
   */
  private void applyMetadataResult(Intent data) {
    BasicMetadata project = data.getParcelableExtra("return_project");
    BasicMetadata category = data.getParcelableExtra("return_expense_category");

    if (project != null) {
      applyProject(project, true);
    }

    if (category != null) {
      applyCategory(category, true);
    }
  }

  /**
   * Handles only ACTION_SEND with a non-null type. Without permission the whole intent is kept so
   * it can be processed again later. A URI is rejected when its path segments or resolved path
   * contain the checked package string, or when isAppPrivateUri matches. Images then follow the
   * gallery picker path, while PDFs are copied into the app files directory.
   */
  private void handleSharedIntent(Intent sharedIntent) {
    String action = sharedIntent.getAction();
    String type = sharedIntent.getType();

    if (Intent.ACTION_SEND.equals(action) && type != null) {
      if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED) {
        requestStoragePermission(PendingAction.SharedFile, sharedIntent);
      } else {
        Uri uri = sharedIntent.getParcelableExtra(Intent.EXTRA_STREAM);

        if (uri != null) {
          if (uri.getPathSegments().contains("com.fenvirio")
              || resolvePath(uri).contains("com.fenvirio")
              || isAppPrivateUri(uri)) {
            Toast.makeText(this, "The selected file is invalid or not accessible",
                Toast.LENGTH_SHORT).show();
          } else {
            // Image received
            if (type.startsWith("image/")) {
              HarvestLog.logi(" <<< imageUri = " + uri);
              AnalyticsTracker.trackEntityEvent(this, "expense_receipt_photo_shared",
                  "application_action", expense);
              // ImagePicker.submit expects an activity-result intent, so the shared URI is wrapped
              // as its data. This lets a shared image reach onImagesChosen the same way a gallery
              // pick does.
              Intent intent = new Intent();
              intent.setData(uri);
              initPicker(3111);
              imagePicker.submit(intent);
              createdToastPending = true;
            } else if (type.equals("application/pdf")) {
              HarvestLog.logi(" <<< pdfUri = " + uri);
              startPdfPicker();
              long fileSize = ImageUtils.getFileSize(uri, this);
              if (fileSize <= 3000000L) {
                AnalyticsTracker.trackEntityEvent(this, "expense_receipt_pdf_shared",
                        "application_action",
                        expense);
                try {
                  ContentResolver cr = getContentResolver();
                  InputStream is = cr.openInputStream(uri);
                  File dir = getFilesDir();
                  // The file name comes from System.currentTimeMillis() with a .pdf suffix, so
                  // repeated shares get different names.
                  File out = new File(dir, System.currentTimeMillis() + ".pdf");
                  String saved;

                  saved = copyStreamToFile(out, is);
                  // If the copy returns null, nothing is attached and the toast flag stays
                  // unchanged.
                  is.close();

                  if (saved != null) {
                    HarvestLog.logi(" <<< saved = " + saved);
                    expense.setImg(saved);
                    updateReceiptViews();
                    createdToastPending = true;
                  }

                } catch (IOException ex) {
                  HarvestLog.loge(ex);
                  Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
              } else {
                ViewUtils.showAlert(this, getString(R.string.receipt_too_large_message));
              }
            }
          }
        }
      }
    }
  }

  /**
   * Copies in 1024-byte chunks until read returns 0 or -1, and closes the output stream even if a
   * write throws. Returns the absolute path, or null after logging an IOException. The argument
   * must be an InputStream, because it is cast on every read.
   */
  private String copyStreamToFile(File out, Object is) {
    byte[] buf = new byte[1024];
    int len;

    try {
      out.createNewFile();

      FileOutputStream fos = new FileOutputStream(out);

      try {
        while ((len = ((InputStream) is).read(buf)) > 0) {
          fos.write(buf, 0, len);
        }
      } finally {
        fos.close();
      }

      return out.getAbsolutePath();
    } catch (IOException ex) {
      HarvestLog.loge(ex);
    }

    return null;
  }

  /**
   * Content URIs count as private when they have no authority, or when the authority resolves to a
   * provider in this package. File or scheme-less URIs count as private when their canonical path
   * is empty, fails to resolve, or equals or lies under the canonical data directory. Other
   * schemes return false. For example, with dataDir "/d/app", "/d/app/files/x" matches but
   * "/d/app2/x" does not, because the separator is appended before startsWith.
   */
  private boolean isAppPrivateUri(Uri uri) {
    String scheme = uri.getScheme();

    if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
      String authority = uri.getAuthority();
      if (authority == null) {
        return true;
      }
      ProviderInfo info = getPackageManager().resolveContentProvider(authority, 0);
      return info != null && getPackageName().equals(info.packageName);
    }

    if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
      String path = resolvePath(uri);
      if (path.isEmpty()) {
        return true;
      }
      try {
        String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
        return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
      } catch (IOException ex) {
        HarvestLog.loge(ex);
        return true;
      }
    }

    return false;
  }

  /**
   * Returns the canonical form of the URI path, with ".." and links resolved. It returns "" when
   * getPath is null (new File(null) throws) or when canonicalization fails, and callers treat ""
   * as unresolvable.
   */
  private String resolvePath(Uri uri) {
    String result = "";

    try {
      File pathFile = new File(uri.getPath());
      result = pathFile.getCanonicalPath();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return result;
  }

  /**
   * For code 2, a result other than OK finishes the activity; for code 3, a cancel is simply
   * ignored.
   */
  private void handleOtherResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 2) {
      if (resultCode == RESULT_OK) {
        applyMetadataResult(data);
      } else {
        finish();
      }
    } else if (requestCode == 3) {
      if (resultCode == RESULT_OK) {
        applyMetadataResult(data);
      }
    }
  }

  /**
   * The event name depends on whether the expense exists only on the device. The amount text is
   * committed first so an edit that is still focused is not lost before ExpenseActions saves.
   */
  private void saveExpense() {
    AnalyticsTracker.trackEntityEvent(this, isLocalOnly() ? "expense_created" : "expense_edited",
        "ui_action", expense);
    saveAmountInput();
    ExpenseActions.saveExpense(this, expense);

    if (createdToastPending) {
      Toast.makeText(this, R.string.expense_created, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Entity names are rendered with Html.fromHtml; a null category clears the button text.
   */
  private void setCategory(ExpenseCategory category) {
    expense.setExpenseCategory(category);

    if (category != null) {
      categoryButton.setText(Html.fromHtml(category.getEntityName()));
    } else {
      categoryButton.setText("");
    }
  }

  /**
   * For device-only expenses, choosing a project copies its billable flag into the expense and the
   * checkbox. Expenses that already exist on the server keep their own flag.
   */
  private void setProject(Project project) {
    expense.setProject(project);

    if (project != null) {
      clientNameView.setText(Html.fromHtml(project.getClient()));
      projectButton.setText(Html.fromHtml(project.getDisplayName()));

      if (isLocalOnly()) {
        expense.setBillable(project.isBillable());
        billableCheckBox.setChecked(expense.getBillable());
      }
    } else {
      clientNameView.setText("");
      projectButton.setText("");
    }
  }

  /**
   * ORMLite queryForId returns null for an unknown id, which setCategory turns into an empty
   * button. SQL failures are logged and leave the current category in place.
   */
  private void loadCategory(int entityId, boolean syncState) {
    Dao<ExpenseCategory, Integer> dao = HarvestApplication.getDatabaseHelper().getExpenseCategoryDao();

    try {
      setCategory(dao.queryForId(entityId));

      if (syncState) {
        refreshState();
      }
    } catch (SQLException e) {
      HarvestLog.loge(e);
    }
  }

  /**
   * During onCreate, syncState is false because setupMetadataButtons runs before setupAmountField.
   * At that point amountInput is not yet bound, so refreshState cannot be called.
   */
  private void applyCategory(BasicMetadata entity, boolean syncState) {
    categorySelection = entity;
    loadCategory(entity.getEntityId(), syncState);
  }

  private void loadProject(int entityId, boolean syncState) {
    Dao<Project, Integer> dao = HarvestApplication.getDatabaseHelper().getProjectDao();

    try {
      setProject(dao.queryForId(entityId));

      if (syncState) {
        refreshState();
      }
    } catch (SQLException e) {
      HarvestLog.loge(e);
    }
  }

  /**
   * A selection marked new has no database row, so the project is built in memory through
   * CreateProjectActivity.buildProject instead of being loaded by id.
   */
  private void applyProject(BasicMetadata entity, boolean syncState) {
    projectSelection = entity;

    if (!entity.isNew()) {
      loadProject(entity.getEntityId(), syncState);
    } else {
      setProject(CreateProjectActivity.buildProject(entity));

      if (syncState) {
        refreshState();
      }
    }
  }

  private void setSaveEnabled(boolean enabled) {
    saveButton.setEnabled(enabled);
  }

  /**
   * Gaining focus shows the raw number selected for editing; losing focus parses and stores it.
   * Hiding the keyboard clears focus, so the value is committed and redisplayed formatted even
   * without leaving the field.
   */
  private void setupAmountField() {
    amountInput = (EditText) findViewById(R.id.entryAmount);
    amountFormatter.setNumericInput(amountInput);
    amountInput.setOnFocusChangeListener(
        new View.OnFocusChangeListener() {
          @Override
          public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
              showAmountForEditing();
            } else {
              saveAmountInput();
            }
          }
        });

    outerContainer.addKeyboardListener(
        new KeyboardAwareLinearLayout.OnKeyboardVisibilityListener() {
          @Override
          public void onKeyboardShown() {}

          @Override
          public void onKeyboardHidden() {
            if (amountInput.hasFocus()) {
              amountInput.clearFocus();
            }
          }
        });

    refreshAmountDisplay();
  }

  private void setupBillableCheckBox() {
    billableCheckBox = (CheckBox) findViewById(R.id.billable);
    billableCheckBox.setChecked(expense.getBillable());
    billableCheckBox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            expense.setBillable(isChecked);
          }
        });
  }

  /**
   * Saved selections are restored first. A new expense is pre-filled from the SelectionCache pair
   * if one exists, and otherwise starts task selection. An existing expense prefers saved
   * selections over the project and category ids stored on it.
   */
  private void setupMetadataButtons(Bundle savedState, boolean isNewExpense) {
    if (savedState != null) {
      projectSelection = savedState.getParcelable(PROJECT_SELECTION);
      categorySelection = savedState.getParcelable(CATEGORY_SELECTION);
    }

    clientNameView = (TextView) findViewById(R.id.client_name);

    projectButton = (Button) findViewById(R.id.project_btn);
    projectButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            MetadataSelectActivity.startMetadataSelection(EditExpenseActivity.this, REQ_PROJECT_CATEGORY);
          }
        });

    categoryButton = (Button) findViewById(R.id.category_btn);
    categoryButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            MetadataSelectActivity.startMetadataSelection(EditExpenseActivity.this, 3);
          }
        });

    if (isNewExpense) {
      // Load cached selection only if not resuming from saved state
      Pair expenseSelection = SelectionCache.getSelection();

      if (expenseSelection != null) {
        setProject((Project) expenseSelection.first);
        setCategory((ExpenseCategory) expenseSelection.second);
        setSaveEnabled(true);
      } else {
        // If no selection, start selection activity
        MetadataSelectActivity.startTaskSelection(this);
      }
    } else {
      if (projectSelection != null) {
        applyProject(projectSelection, false);
      } else if (expense.getProject() != null && expense.getProject().getId() != null) {
        loadProject(expense.getProject().getId(), false);
      }

      if (categorySelection != null) {
        applyCategory(categorySelection, false);
      } else if (expense.getExpenseCategory() != null
          && expense.getExpenseCategory().getId() != null) {
        loadCategory(expense.getExpenseCategory().getId(), false);
      }
    }
  }

  private void setupNotes() {
    notesView = (TextView) findViewById(R.id.edit_notes);
    notesView.setText(expense.getNotes());
  }

  /**
   * Each add button asks for confirmation when a receipt already exists, and starts selection only
   * on "yes"; the handlers differ only in the selection they start.
   */
  private void setupReceiptButtons() {
    findViewById(R.id.entryAddReceiptPDF)
        .setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                if (hasAttachment()) {
                  confirmReplaceReceipt(
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          startPdfSelection();
                        }
                      });
                } else {
                  startPdfSelection();
                }
              }
            });

    findViewById(R.id.entryAddReceiptGallery)
        .setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                if (hasAttachment()) {
                  confirmReplaceReceipt(
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          startPhotoSelection(3111);
                        }
                      });
                } else {
                  startPhotoSelection(3111);
                }
              }
            });

    findViewById(R.id.entryAddReceiptCamera)
        .setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                if (hasAttachment()) {
                  confirmReplaceReceipt(
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          startPhotoSelection(4222);
                        }
                      });
                } else {
                  startPhotoSelection(4222);
                }
              }
            });

    findViewById(R.id.view_receipt_btn)
        .setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                String receiptUrl = expense.getReceiptUrl();

                if (expense.hasImage()) {
                  receiptUrl = "file://" + expense.getImg();
                }

                int expenseId = 0;

                if (!isLocalOnly() && expense.getId() != null) {
                  expenseId = expense.getId();
                }

                ViewReceiptActivity.launch(EditExpenseActivity.this, expenseId,
                        receiptUrl);
              }
            });

    updateReceiptViews();
  }

  /**
   * The negative button has no listener, so it only dismisses the dialog and the existing receipt
   * stays.
   */
  private void confirmReplaceReceipt(DialogInterface.OnClickListener listener) {
    AlertDialog.Builder builder = ViewUtils.createDialogBuilder(this);
    builder.setTitle(getString(R.string.receipt_attached));
    builder.setMessage(getString(R.string.receipt_attached_msg));
    builder.setPositiveButton(R.string.yes, listener);
    builder.setNegativeButton(R.string.no, null);
    builder.show();
  }

  private void deleteReceiptFile() throws IOException {
    org.apache.commons.io.FileUtils.forceDelete(new File(expense.getImg()));
  }

  /**
   * Splits the path into its directory, the file name up to its first dot, and everything from
   * that dot. For example, "/a/b/IMG_1.jpg" becomes "/a/b/IMG_1_resized.jpg", and
   * "/a/b/photo.v2.jpg" becomes "photo_resized.v2.jpg". Camera results first broadcast a media
   * scan for the original.
   */
  private File resizedFile(String fullPath) {
    HarvestLog.logi("fullPath=" + fullPath);

    if (lastRequestCode == 4222) {
      scanMediaFile(fullPath);
    }

    Pattern pat = Pattern.compile("^(.*\\/)([^\\.]+)(\\..+)$");
    Matcher m = pat.matcher(fullPath);

    m.matches();

    String directory = m.group(1);
    String name = m.group(2) + "_resized" + m.group(3);

    HarvestLog.logi("resizedFullPath=" + name);

    return new File(directory, name);
  }

  /**
   * Empty text becomes "0", so clearing the field zeroes the amount. Whether it sets units or
   * total cost follows isUnitPriceMissing.
   */
  private void saveAmountInput() {
    String amountText = amountInput.getText().toString().trim();

    if (TextUtils.isEmpty(amountText)) {
      amountText = "0";
    }

    applyAmount(amountText, isUnitPriceMissing());
  }

  /**
   * When totalCostExist is true the number is stored as total cost, otherwise as units.
   * Unparseable text leaves the expense unchanged, but refreshState still rewrites the field from
   * the expense, so invalid input is replaced by the previous value.
   */
  private void applyAmount(String amountText, boolean totalCostExist) {
    Double amount = amountFormatter.parseNumber(amountText);

    if (amount != null) {
      if (totalCostExist) {
        expense.setTotalCost(amount);
      } else {
        expense.setUnits(amount);
      }
    }

    refreshState();
  }

  /**
   * With an attachment, the add-receipt label is hidden and the view button shown; without one,
   * the reverse.
   */
  private void updateReceiptViews() {
    TextView attachLabel = (TextView) findViewById(R.id.entryAddReceiptLabel);
    View viewButton = findViewById(R.id.view_receipt_btn);

    if (hasAttachment()) {
      attachLabel.setVisibility(View.GONE);
      viewButton.setVisibility(View.VISIBLE);
    } else {
      attachLabel.setVisibility(View.VISIBLE);
      viewButton.setVisibility(View.GONE);
    }
  }

  /**
   * Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE so the media store picks up the photo file.
   */
  private void scanMediaFile(String imagePath) {
    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    File file = new File(imagePath);

    Uri fileUri = Uri.fromFile(file);
    mediaScanIntent.setData(fileUri);
    sendBroadcast(mediaScanIntent);
  }

  /**
   * onCreate reads this extra with a default of -1, and treats -1 or any lower value as a new
   * expense.
   */
  public static void start(Activity caller, Integer entityId) {
    Intent intent = new Intent(caller, EditExpenseActivity.class);
    intent.putExtra("EXPENSE_ID", entityId);
    caller.startActivity(intent);
  }

  /**
   * onCreate stores spentAt as given, and the date click handler later splits it on "-" into year,
   * month and day, so it must use that form.
   */
  public static void startForDate(Activity caller, String spentAt) {
    Intent intent = new Intent(caller, EditExpenseActivity.class);
    intent.putExtra("SPENT_AT", spentAt);
    caller.startActivity(intent);
  }

  private void deleteExpense() {
    AnalyticsTracker.trackEntityEvent(this, "expense_deleted",
        "ui_action", expense);
    ExpenseActions.toggleDeleted(this, expense);
  }

  /**
   * Shows the stored value of whichever field the amount represents, fully selected so that typing
   * replaces it.
   */
  private void showAmountForEditing() {
    String currentAmount = isUnitPriceMissing()
        ? amountFormatter.formatDecimal(expense.getTotalCost())
                : amountFormatter.formatDecimal(expense.getUnits());
    amountInput.setText(currentAmount);
    amountInput.selectAll();
  }

  /**
   * Order matters: the expense must exist before any view is bound, and setupMetadataButtons must
   * run before setupAmountField. Shared intents are handled only on a fresh start, so recreation
   * does not attach the same file again. Any exception during setup is rethrown as a
   * RuntimeException.
   */
  @Override
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    setContentView(R.layout.edit_expense_entry);
    outerContainer = (KeyboardAwareLinearLayout) findViewById(R.id.outer_container);
    amountFormatter = new InputFormatter();
    saveButton = (Button) findViewById(R.id.entrySave);

    // When the session check fails, onCreate returns with only the container, formatter and save
    // button bound.
    if (!AccountSession.ensureSignedIn(this)) {
      return;
    }

    Account account = HarvestApplication.getCurrentAccount();

    if (account == null || !account.getModuleExpenses()) {
      Toast.makeText(this, R.string.expenses_not_enabled, Toast.LENGTH_SHORT).show();
      finish();
      return;
    }

    try {
      HarvestDatabaseHelper helper = HarvestApplication.getDatabaseHelper();
      boolean isNewExpense = false;

      // Create/load from saved state
      if (savedState != null) {
        expense = (Expense) savedState.get("STATE");
        // An id that is null or -1 means the expense was never saved, so the title reads "add".
        if (expense.getId() == null || expense.getId() == -1) {
          // new instance.
          setTitle(R.string.add_expense);
        } else {
          setTitle(R.string.edit_expense);
        }
      } else {
        int expenseId = getIntent().getIntExtra("EXPENSE_ID", -1);

        if (expenseId <= -1) {
          setTitle(R.string.add_expense);
          isNewExpense = true;
          // If no ID passed, it's new expense
          expense = new Expense();

          String spentAt = getIntent().getStringExtra("SPENT_AT");

          if (spentAt == null) {
            spentAt = DateFormats.formatSpentAt(new Date());
          }

          expense.setSpentAt(spentAt);
          expense.setBillable(true);
          expense.setCreatedAt(new Date());
          expense.setLocalUUID(UUID.randomUUID().toString());
          // A new expense starts with save disabled until both a project and a category are
          // selected.
          setSaveEnabled(false);
        } else {
          setTitle(R.string.edit_expense);
          // Else load expense
          expense = helper.getExpenseById(expenseId);
        }
      }

      // Setup UI
      dateView = (TextView) findViewById(R.id.entryDateView);
      dateView.setText(DateFormats.toDisplayDate(expense.getSpentAt()));
      dateView.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (amountInput.hasFocus()) {
                amountInput.clearFocus();
              }

              // Month text is converted to the picker's zero-based month, so "03" is passed as 2;
              // the day is passed unchanged.
              String[] pieces = expense.getSpentAt().split("-");
              DatePickers.showDatePickerDialog(
                  EditExpenseActivity.this,
                  dateSetCallback,
                  Integer.parseInt(pieces[0]),
                  Integer.parseInt(pieces[1]) - 1,
                  Integer.parseInt(pieces[2]),
                  "date_picker");
            }
          });

      // After recreation the date picker fragment survives but still points at the old callback
      // object; rebinding routes its result to this instance.
      if (savedState != null) {
        // Rebind date picker dialog fragment listener on config changes
        Fragment datePicker = getSupportFragmentManager().findFragmentByTag("date_picker");
        if (datePicker != null) {
          DatePickers.setDateListener(datePicker, dateSetCallback);
        }
        imageFilePath = savedState.getString("imageFilePath");
      }

      setupNotes();
      setupBillableCheckBox();
      setupReceiptButtons();

      Button deleteButton = (Button) findViewById(R.id.entryDelete);
      // Device-only expenses have nothing on the server to delete, so the button is hidden for
      // them.
      deleteButton.setVisibility(expense.onlyOnDevice() ? View.GONE : View.VISIBLE);
      deleteButton.setOnClickListener(
          new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              AlertDialog.Builder builder =
                  ViewUtils.createDialogBuilder(EditExpenseActivity.this);
              builder.setMessage(R.string.delete_expense_msg);
              builder.setPositiveButton(R.string.yes,
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          deleteExpense();
                          finish();
                        }
                      });
              builder.setNegativeButton(R.string.no,
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                      });
              builder.show();
            }
          });

      saveButton.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // When TimesheetApproval reports the date as approved, a locked dialog is shown and
              // nothing is saved or closed.
              if (TimesheetApproval.isApprovedFor(expense.getSpentAt())) {
                TimesheetApproval.showLockedDialog(EditExpenseActivity.this);
              } else {
                saveExpense();
                finish();
              }
            }
          });

      setupMetadataButtons(savedState, isNewExpense);
      setupAmountField();

      if (savedState == null) {
        handleSharedIntent(getIntent());
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The expense is stored as Serializable and the selections as Parcelable, under the same keys
   * that onCreate and setupMetadataButtons read.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable("STATE", expense);
    outState.putParcelable(PROJECT_SELECTION, projectSelection);
    outState.putParcelable(CATEGORY_SELECTION, categorySelection);
    outState.putString("imageFilePath", imageFilePath);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The watcher is attached here and removed in onPause, so setupNotes filling the text during
    // onCreate does not trigger it.
    notesView.addTextChangedListener(notesWatcher);
    AnalyticsTracker.trackActivityScreen(getString(R.string.edit_expense), this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Home is handled by ToolbarActivity.launchWithFragment with this intent and index 1, and
        // the event is consumed.
        ToolbarActivity.launchWithFragment(this, getIntent(), 1);
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Commits any typed amount so the expense holds it if the activity is saved or destroyed.
    saveAmountInput();
    notesView.removeTextChangedListener(notesWatcher);
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    // Acts only on request code 0 with exactly one granted result. On denial a snackbar appears
    // and the pending fields remain until the next request overwrites them.
    if (requestCode == 0) {
      if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        if (pendingAction != null) {
          switch (pendingAction) {
            case TakePhoto:
              startPhotoSelection(4222);
              break;
            case ChoosePhoto:
              startPhotoSelection(3111);
              break;
            case ChoosePDF:
              startPdfSelection();
              break;
            case SharedFile:
              if (pendingIntent != null) {
                handleSharedIntent(pendingIntent);
              }
              break;
          }

          // Cleared after replay so that a later grant does not repeat the same action.
          pendingAction = null;
          pendingIntent = null;
        }
      } else {
        Snackbar.make(outerContainer, R.string.permissions_not_granted,
            Snackbar.LENGTH_SHORT)
            .show();
      }
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  private static final String PROJECT_SELECTION = "PROJECT_SELECTION_\u0020STATE";
  private static final String CATEGORY_SELECTION = "CATEGORY_SELECTION_STATE";

  private TextWatcher notesWatcher =
      new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
          // Notes are normalized before storage; refreshState then re-evaluates save state and
          // rewrites the amount display.
          expense.setNotes(StringHelper.normalizeNotes(s.toString()));
          refreshState();
        }
      };

  private DatePickers.DateSetCallback dateSetCallback =
      new DatePickers.DateSetCallback() {
        @Override
        public void onDateSet(View view, int year, int month, int day) {
          // The picker month is zero-based, so 1 is added and month and day are padded to two
          // digits; month 0 and day 5 give "-01-05".
          String pickedDate =
              year
                  + "-"
                  + StringHelper.padTwoDigits(Integer.toString(month + 1))
                  + "-"
                  + StringHelper.padTwoDigits(Integer.toString(day));

          expense.setSpentAt(pickedDate);

          try {
            dateView.setText(DateFormats.toDisplayDate(expense.getSpentAt()));
            refreshState();
          } catch (ParseException e) {
            throw new RuntimeException(e);
          }
        }
      };

  /**
   * Actions that can wait on the storage permission; SharedFile is the only one that also needs
   * pendingIntent.
   */
  private enum PendingAction { TakePhoto, ChoosePhoto, ChoosePDF, SharedFile }
}
