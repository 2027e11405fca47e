/*
 * An Android screen that creates a new expense or edits an existing one, held in the mutable state
 * Expense that every handler reads and writes. onCreate picks the expense from saved instance
 * state, from an id extra, or builds a new one for a date, then fills the date view, project and
 * category spinners, notes, receipt and amount row from it. User edits change state in place and
 * call infoUpdated, which decides whether Save is enabled and redraws the amount. Save, delete and
 * revert persist or void the entry and queue sync work on background tasks, then close the screen
 * at once. Camera and gallery results arrive in onActivityResult, which stores a resized copy's
 * path on the expense.
 */
package com.fenvirio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.helper.ImageUtils;
import co.touchlab.ir.UserActionLog;

import com.fenvirio.ActivityUtils;
import com.fenvirio.R;
import com.fenvirio.api.ExpensesForDayRequest;
import com.fenvirio.api.SyncExpenseEntry;
import com.fenvirio.commonsutil.StringUtils;
import com.fenvirio.data.Currency;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.Expense;
import com.fenvirio.models.ExpenseCategory;
import com.fenvirio.models.Project;
import com.fenvirio.models.ServiceCommand;
import com.fenvirio.util.HarvestUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EditExpenseEntry extends AbstractHarvestActivity {

    /**
     * Intent extra with the database id of an existing expense; callMe(Activity, Integer) sets it
     * and onCreate treats any value above -1 as edit mode.
     */
    public static final String EXPENSE_ID = "EXPENSE_ID";
    /**
     * Intent extra with the spent-at date string for a new expense; when it is absent, onCreate
     * uses today's date formatted for the timesheet.
     */
    public static final String SPENT_AT = "SPENT_AT";

    /**
     * Bundle key under which the edited Expense is serialized so that changes not yet saved
     * survive recreation of the activity.
     */
    public static final String KEY_STATE = "STATE";
    /**
     * Bundle key for photoPath, so a camera result that returns after the activity was recreated
     * can still find the file it asked the camera to write.
     */
    private static final String KEY_PHOTO_PATH = "PHOTO_PATH";

    private TextView entryDateView;
    private Spinner entryProjectSpinner;
    private Spinner entryCategorySpinner;
    private Button entrySave;

    /**
     * Layout that the project and category spinners use for their rows.
     */
    public static final int SPINNER_RESOURCE = android.R.layout.simple_spinner_dropdown_item;

    /**
     * The expense being edited; every listener, dialog and background task changes this one
     * object, and it reaches the database only on save, delete or revert.
     */
    private Expense state;
    private Button entryRevertButton;
    private TextView entryAmount;
    /**
     * US symbols force '.' as the decimal separator whatever the device locale, so 12.5 is shown
     * as 12.50.
     */
    private DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
    private Button entryDelete;

    /**
     * Called after any edit. Save is enabled only when a real project and a real category are both
     * chosen, so a null or filler entry in either disables it; the amount line is then redrawn,
     * because a new project can change the currency symbol and a new category can change the unit
     * suffix.
     */
    private void infoUpdated() {
        setToggleSaveButtonEnabled(
                state.getProject() != null && state.getExpenseCategory() != null
                        && !state.getProject()
                        .isFiller() && !state.getExpenseCategory()
                        .isFiller()
        );

        refreshEntryAmount();
    }

    /**
     * Keeps the enabled flag and the background drawable in step, so a disabled button also looks
     * disabled.
     */
    private void setToggleSaveButtonEnabled(boolean enabled) {
        entrySave.setEnabled(enabled);
        entrySave.setBackgroundResource(enabled ? R.drawable.green_button_selector : R.drawable.disabled_button_background);
    }

    /*
   Retain back to Expense Entries view while sync proceeds in background
    */
    private void deleteExpense()  {
        // The row is marked deleted and flagged as a local update rather than removed, so the sync
        // command queued below can still load it by local id and send the deletion.
        state.setDeleted(true);
        state.setLocalUpdate(true);
        state.setUpdatedAt(new Date());
        // This save runs on the calling thread before the background task starts, so the deleted
        // flag is stored before the sync command is queued.
        getHelper().saveEntity(state);

        ExpensesForDayRequest.notifyMe(this);

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    Intent notifyIntent = new Intent("ACTION_EXPENSES_UPDATED");
                    sendBroadcast(notifyIntent);

                    // The command carries only the local id; the sync worker reads the expense as
                    // it is stored at that time.
                    ServiceCommand command = ServiceCommand.create(ServiceCommand.Type.SyncExpenseEntry, state.getLocalId());
                    getHelper().addServiceCommand(command, EditExpenseEntry.this);
                } catch (SQLException e) {
                    ActivityUtils.loge(getClass(), e);
                }

                return null;
            }
        }.execute();
    }

    /*
        Retain back to Expense Entries view while sync proceeds in background
         */
    private void saveUpdateExpense() {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    // Every step here runs on the background thread, including the save itself,
                    // because the caller finishes the activity right after starting this task.
                    state.setLocalUpdate(true);
                    state.setUpdatedAt(new Date());
                    // Only a new expense gets the active account's user id; an existing one keeps
                    // the owner it was loaded with.
                    if (isNew())
                        state.setUserId(getActiveAccountId());
                    // Clearing the stored error tells the sync side that this version has not
                    // failed yet; onCreate shows the revert button only when this string is
                    // non-null.
                    state.setSyncErrorString(null);
                    getHelper().saveEntity(state);

                    ExpensesForDayRequest.notifyMe(EditExpenseEntry.this);

                    ServiceCommand command = ServiceCommand.create(ServiceCommand.Type.SyncExpenseEntry, state.getLocalId());
                    getHelper().addServiceCommand(command, EditExpenseEntry.this);
                } catch (SQLException e) {
                    ActivityUtils.loge(getClass(), e);
                }

                return null;
            }
        }.execute();
    }

    public boolean isNew() {
        return state.isNew();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //Make sure we save our edited version!
        outState.putSerializable(KEY_STATE, state);
        outState.putSerializable(KEY_PHOTO_PATH, photoPath);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_expense_entry);


        entrySave = (Button) findViewById(R.id.entrySave);


        HarvestDatabaseHelper helper;

        try {
            helper = getHelper();

            // A saved bundle takes priority over the intent, so edits are not lost by reloading
            // the expense from the database when the activity is recreated.
            if (savedInstanceState != null) {
                state = (Expense) savedInstanceState.get(KEY_STATE);
                photoPath = (File) savedInstanceState.getSerializable(KEY_PHOTO_PATH);
            } else {
                int id = getIntent().getIntExtra(EXPENSE_ID, -1);
                // Edit mode: callMe(Activity, Integer) sets an id, and its absence gives -1, which
                // selects the new-expense branch below.
                if (id > -1) {
                    TextView expenseHeader = (TextView) findViewById(R.id.expenseHeader);
                    expenseHeader.setText("Edit Expense");
                    state = helper.getExpenseById(id);
                } else {
                    state = new Expense();
                    String spentAt = getIntent().getStringExtra(SPENT_AT);
                    // With no SPENT_AT extra the new expense is dated today.
                    if (spentAt == null)
                        spentAt = HarvestUtils.formatTimesheetDate(new Date());
                    //set the date here(to replace clicking datePicker)
                    state.setSpentAt(spentAt);
                    state.setCreatedAt(new Date());

                    // A new expense starts without a project or category, so Save stays off until
                    // infoUpdated finds both chosen.
                    setToggleSaveButtonEnabled(false);
                }
            }

            entryDateView = (TextView) findViewById(R.id.entryDateView);
            entryDateView.setText(HarvestUtils.formatMediumTimesheetDateFromString(state.getSpentAt()));
            entryDateView.setOnClickListener(new UserActionLog.OnClickListener("entryDateView") {
                @Override
                public void onClickLogged(View v) {
                    // spentAt is split on '-' as year, month, day. DatePickerDialog uses a
                    // zero-based month, so the month is lowered by one here, and onDateSet raises
                    // it by one again before zero padding; month index 2 from the picker is stored
                    // as month 3.
                    final String[] parts = state.getSpentAt()
                            .split("-");
                    DatePickerDialog dialog = new DatePickerDialog(EditExpenseEntry.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            state.setSpentAt(year + "-" + HarvestUtils.zeroPad(Integer.toString(monthOfYear + 1)) + "-" + HarvestUtils.zeroPad(Integer.toString(dayOfMonth)));
                            try {
                                entryDateView.setText(HarvestUtils.formatMediumTimesheetDateFromString(state.getSpentAt()));
                                infoUpdated();
                            } catch (ParseException e) {
                                // A stored date that cannot be parsed for display is turned into
                                // an unchecked exception, which ends the app instead of being
                                // shown to the user.
                                throw new RuntimeException(e);
                            }
                        }
                    }, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));

                    dialog.show();
                }
            });


            helper.getProjectDao();

            entryProjectSpinner = (Spinner) findViewById(R.id.entryProjectSpinner);
            // The project list comes from a helper and may hold filler rows and plain String rows,
            // which the project listener in onResume handles separately.
            ProjectSpinnerAdapter projectAdapter = HarvestUtils.createActionableProjectAdapter(EditExpenseEntry.this, SPINNER_RESOURCE, helper);
            entryProjectSpinner.setAdapter(projectAdapter);

            // The adapter finds the position of the saved project; the selection is set before
            // onResume attaches the listener, so this first selection does not call infoUpdated.
            if (state.getProject() != null) {
                int index = projectAdapter.findSelectedProjectIndex(state.getProject());
                entryProjectSpinner.setSelection(index);
            }

            //Get category list
            Dao<ExpenseCategory, Integer> excatdao = helper.getExpenseCategoryDao();
            QueryBuilder builder = excatdao.queryBuilder();
            // Categories are sorted by name in ascending order so the list order does not depend
            // on the order of the rows in the database.
            builder.orderBy("name", true);
            List<ExpenseCategory> expenseCategories = excatdao.query(builder.prepare());

            // A placeholder is put at index 0, so the first real category sits at position 1 and
            // the loop below counts positions in the same list the adapter shows.
            ExpenseCategory ec = new ExpenseCategory("Select Category...");
            expenseCategories.add(0, ec);

            entryCategorySpinner = (Spinner) findViewById(R.id.entryCategorySpinner);
            OtherSpinnerAdapter expenseCategoriesAdapter = new OtherSpinnerAdapter(this, SPINNER_RESOURCE, (List) expenseCategories, true);

            entryCategorySpinner.setAdapter(expenseCategoriesAdapter);

            ExpenseCategory currentExpenseCat = state.getExpenseCategory();
            if (currentExpenseCat != null) {
                int count = 0;
                // Matches the selected category by id rather than by object, because the expense's
                // category and the queried rows are separate instances; the placeholder has no id,
                // so it is skipped.
                for (ExpenseCategory ex : expenseCategories) {

                    if (ex.getId() != null && ex.getId()
                            .equals(currentExpenseCat.getId())) {
                        entryCategorySpinner.setSelection(count);
                        break;
                    }
                    count++;
                }
            }

            //Show notes if present
            fillNotesDisplay();

            findViewById(R.id.entryAddNotes).setOnClickListener(new UserActionLog.OnClickListener("entryAddNotes") {
                @Override
                public void onClickLogged(View view) {
                    promptForNotes();
                }
            });

            // Receipts come from two sources, the gallery picker and the camera; both return
            // through onActivityResult.
            findViewById(R.id.entryAddReceiptGallery).setOnClickListener(new UserActionLog.OnClickListener("entryAddReceiptGallery") {
                @Override
                public void onClickLogged(View v) {
                    getGalleryPic();
                }
            });

            findViewById(R.id.entryAddReceiptCamera).setOnClickListener(new UserActionLog.OnClickListener("entryAddReceiptCamera") {
                @Override
                public void onClickLogged(View v) {
                    getPic();
                }
            });

            fillPhotoText();

            entryAmount = (TextView) findViewById(R.id.entryAmount);
            // Entering an amount needs a category, because the category's unit price decides
            // whether the dialog asks for a total or for a number of units.
            findViewById(R.id.entryAmountRow).setOnClickListener(new UserActionLog.OnClickListener("entryAmountRow") {
                @Override
                public void onClickLogged(View view) {
                    ExpenseCategory ec = state.getExpenseCategory();
                    if (ec == null) {
                        Toast.makeText(EditExpenseEntry.this, "Select category before entering amount", Toast.LENGTH_LONG).show();
                    } else {
                        // The category is read again from the database by id so that its unit
                        // price and unit name are loaded before the dialog is built.
                        ec = getHelper().getExpenseCategoryById(ec.getId());
                        promptForValue(ec);
                    }
                }
            });
            refreshEntryAmount();

            entryDelete = (Button) findViewById(R.id.entryDelete);
            // Delete is hidden for an expense that has never been saved, since nothing exists to
            // delete or sync.
            entryDelete.setVisibility(state.isNew() ? View.GONE : View.VISIBLE);
            entryDelete.setOnClickListener(new UserActionLog.OnClickListener("entryDelete") {
                @Override
                public void onClickLogged(View view) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(EditExpenseEntry.this);

                    alert.setTitle("Delete Expense?");

                    alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // deleteExpense saves on this thread before finish, so the deleted
                            // flag is stored even though its sync queuing goes on in the
                            // background after the screen closes.
                            deleteExpense();
                            finish();
                        }
                    });

                    alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            //Just leave it.
                        }
                    });

                    alert.show();
                }
            });

            entrySave.setOnClickListener(new UserActionLog.OnClickListener("entrySave") {
                @Override
                public void onClickLogged(View view) {
                    // The save runs in a background task and finish is called at once, so the list
                    // screen may reappear before the write is done; ExpensesForDayRequest.notifyMe
                    // inside the task is what signals the change.
                    saveUpdateExpense();
                    finish();
                }
            });

            entryRevertButton = (Button) findViewById(R.id.entryRevert);
            // Revert appears only for an expense whose last sync left an error string.
            entryRevertButton.setVisibility(state.getSyncErrorString() == null ? View.GONE : View.VISIBLE);
            entryRevertButton.setOnClickListener(new UserActionLog.OnClickListener("entryRevertButton") {
                @Override
                public void onClickLogged(View view) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(EditExpenseEntry.this);

                    alert.setTitle("Revert Expense?");

                    alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            new AsyncTask() {
                                @Override
                                protected Object doInBackground(Object... params) {
                                    // voidEntry gets the account, the database helper and the
                                    // current state, and runs off the main thread because finish
                                    // below closes the screen without waiting.
                                    SyncExpenseEntry.voidEntry(getActiveAccount(), getHelper(), EditExpenseEntry.this, state);
                                    return null;
                                }
                            }.execute();
                            finish();
                        }
                    });

                    alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            //Just leave it.
                        }
                    });

                    alert.show();
                }
            });


        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The receipt label has two modes. With an image it becomes a Clear action behind a
     * confirmation; without one it only shows a prompt and has no click handler, since adding is
     * done by the gallery and camera buttons.
     */
    private void fillPhotoText() {
        TextView label = (TextView) findViewById(R.id.entryAddReceiptLabel);
        if (state.hasImage()) {
            label.setText("Clear receipt photo");
            label.setOnClickListener(new UserActionLog.OnClickListener("entryAddReceiptLabel") {
                @Override
                public void onClickLogged(View view) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(EditExpenseEntry.this);

                    alert.setTitle("Clear receipt image?");

                    alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Only the path on the expense is cleared; calling fillPhotoText again
                            // then switches the label back to the add mode and removes this
                            // listener.
                            state.setImg(null);
                            fillPhotoText();
                        }
                    });

                    alert.setNegativeButton("No", null);

                    alert.show();
                }
            });

        } else {
            label.setText("Add receipt photo");
            label.setOnClickListener(null);
        }
    }


    /**
     * Request code for the gallery pick; it must differ from CAMERA_TAKE_PICTURE, because
     * onActivityResult chooses its branch by comparing request codes.
     */
    public final static int ACTIVITY_SELECT_IMAGE = 999;

    private void getGalleryPic() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, ACTIVITY_SELECT_IMAGE);
    }

    /**
     * Output file handed to the camera; it stays set between getPic and onActivityResult and is
     * saved in onSaveInstanceState for that reason.
     */
    protected File photoPath = null;
    protected String name = null;
    protected int CAMERA_TAKE_PICTURE = 22;

    private void getPic() {
        // This local state is the external storage state string and hides the Expense field of the
        // same name inside this method.
        String state = Environment.getExternalStorageState();

        File path = null;
        // The camera output goes to a folder on external storage when it is mounted; if the folder
        // is missing and mkdirs fails, path is set back to null so that the app's internal files
        // folder is used.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            path = new File(Environment.getExternalStorageDirectory(), "harvest");

            if (!path.exists()) {
                boolean madeThem = path.mkdirs();

                if (!madeThem)
                    path = null;
            }
        }

        if (path == null) {
            path = getFilesDir();
        }

        try {
            // The name is the current time in milliseconds plus .jpg, so each capture gets a new
            // file in the chosen folder.
            photoPath = new File(path, System.currentTimeMillis() + ".jpg");
        } catch (Exception e) {
            ActivityUtils.loge(getClass(), e);
        }

        if (photoPath != null) {
            // Create the intent to take a picture and return control to the calling	application
            Intent takePictureFromCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT makes the camera write the full image to photoPath instead of returning
            // it in the result intent, which is why the result branch checks the file rather than
            // the intent data.
            takePictureFromCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoPath)); // set the image file name

            // Start the image capture intent to take photo
            startActivityForResult(takePictureFromCameraIntent, CAMERA_TAKE_PICTURE);
        } else {
            // Reached only when photoPath is still null after the try block above.
            Toast.makeText(EditExpenseEntry.this, "Cannot access your SD card.  SD card required for taking pictures.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        File photoFile = null;

        // The request code chooses the source: a camera result uses the file named in photoPath, a
        // gallery result uses the URI in the returned intent.
        boolean fromCamera = requestCode == CAMERA_TAKE_PICTURE;

        if (fromCamera) {
            if (resultCode == RESULT_OK) {
                // A success code with no file on disk is reported to the user as a failed capture
                // instead of being stored as a missing image.
                if (photoPath.exists())
                    photoFile = photoPath;
                else
                    Toast.makeText(EditExpenseEntry.this, "Error taking picture. Your phone may be out of disk space.", Toast.LENGTH_LONG).show();
            } else {
                //Didn't return OK
                ActivityUtils.logi(getClass(), "OnResult:Result code was " + resultCode);
            }
        } else if (requestCode == ACTIVITY_SELECT_IMAGE) {
            if (resultCode == RESULT_OK) {
                Uri selectedImage = data.getData();
                // The picked image is returned as a content URI; findLocalPath turns it into a
                // file path so it can be read as a File.
                String imageName = findLocalPath(this, selectedImage.toString());
                photoFile = new File(imageName);
                ActivityUtils.logi(getClass(), "selected image: " + imageName);
            } else {
                ActivityUtils.logi(getClass(), "OnResult:Result code was " + resultCode);
            }
        }

        if (photoFile != null) {
            // The resized copy is written beside the source with a small_ prefix; for a camera
            // file named 1000.jpg the stored path is small_1000.jpg in the same folder.
            File outFile = new File(photoFile.getParentFile(), "small_" + photoFile.getName());
            try {
                ImageUtils.saveResizedImage(photoFile, outFile, 1024);
                state.setImg(outFile.getCanonicalPath());
                // Only the camera original is deleted, since that file was created for this entry;
                // a gallery original belongs to the user's own photos and is left alone.
                if(fromCamera)
                    photoFile.delete();
            } catch (IOException e) {
                ActivityUtils.loge(getClass(), e);
                // If resizing fails, the image path is cleared so the expense does not refer to a
                // file that may be partial or absent.
                state.setImg(null);
            }
            fillPhotoText();
        }
    }

    /**
     * Only strings that start with content are looked up in the media store's DATA column. Any
     * other string, a cursor with no rows, or a missing column gives back the input unchanged.
     */
    private String findLocalPath(Context context, String filePath) {
        String[] filePathColumn = {MediaStore.MediaColumns.DATA};

        boolean content = filePath.startsWith("content");
        if (content) {
            Cursor cursor = context.getContentResolver()
                    .query(Uri.parse(filePath), filePathColumn, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    if (columnIndex >= 0)
                        filePath = cursor.getString(columnIndex);
                }
            } finally {
                cursor.close();
            }
        }

        return filePath;
    }


    /**
     * Builds the amount line as currency symbol plus the screen total in 0.00 form, then a units
     * suffix for unit-priced categories; with no project the symbol is empty, so a total of 7.5
     * shows as 7.50.
     */
    private void refreshEntryAmount() {
        String curr = "";
        Project project = state.getProject();
        if (project != null) {

            try {
                // Reloads the project from the database so that its currency field is filled in
                // before it is read; a failure is logged and the object is used as it is.
                getHelper().getProjectDao()
                        .refresh(project);
            } catch (SQLException e) {
                ActivityUtils.loge(getClass(), e);
            }

            // A currency code that the lookup cannot map gives null and falls back to the dollar
            // sign.
            Currency currency = Currency.valueOf(project.getCurrency());
            if (currency == null)
                curr = "$";
            else
                curr = currency.getDisplaySymbol();
        }

        String dollarDisplay = curr + df.format(state.getScreenTotal(getHelper()));

        ExpenseCategory expenseCategory = state.getExpenseCategory();
        if (expenseCategory != null) {
            // The category on the expense may hold only its id, so it is loaded again to read its
            // unit price and unit name.
            expenseCategory = getHelper().getExpenseCategoryById(expenseCategory.getId());
            if (expenseCategory.getUnitPrice() != null)
                dollarDisplay += " (" + state.getUnits() + " " + expenseCategory.getUnitName() + ")";
        }

        entryAmount.setText(dollarDisplay);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Listeners are attached here and removed in onPause, so selections set by code in
        // onCreate, or by the spinner on layout, are not taken as user edits.
        entryProjectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Object item = adapterView.getAdapter()
                        .getItem(i);

                // Rows that are plain strings rather than projects are ignored and leave the
                // current project as it was.
                if (item instanceof String)
                    return;
                    
                Project project = (Project) item;
                
                // Choosing the project that is already selected is ignored, so infoUpdated and the
                // amount refresh do not run for no change.
                if (!project.isFiller() && state.getProject() != null && state.getProject().getId().equals(project.getId())) {
                    return;
                }

                // A filler row clears the project instead of storing the filler, which keeps Save
                // disabled through infoUpdated.
                state.setProject(project.isFiller() ? null : project);
                infoUpdated();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                state.setProject(null);
            }
        });

        entryCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ExpenseCategory expenseCategory = (ExpenseCategory) adapterView.getAdapter()
                        .getItem(i);

                // Choosing the same category again is ignored; the placeholder has no id, so
                // choosing it always goes on to clear the category.
                if (state.getExpenseCategory() != null && expenseCategory.getId() != null && expenseCategory.getId()
                        .equals(state.getExpenseCategory()
                                .getId())) {
                    return;
                }

                state.setExpenseCategory(expenseCategory.isFiller() ? null : expenseCategory);
                infoUpdated();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                state.setExpenseCategory(null);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing both listeners ensures that no callback changes state while the activity is
        // paused, and onResume attaches fresh ones.
        entryProjectSpinner.setOnItemSelectedListener(null);
        entryCategorySpinner.setOnItemSelectedListener(null);
    }

    private void promptForNotes() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Notes");
        alert.setMessage("Add Notes To Expense");

        final EditText input = new EditText(this);
        // A null note is shown as an empty field, and surrounding spaces are removed before
        // editing starts.
        input.setText(StringUtils.trimToEmpty(state.getNotes()));
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText()
                        .toString();
                // trimToNull stores a note of only spaces as null rather than as an empty string,
                // so fillNotesDisplay then shows nothing.
                state.setNotes(StringUtils.trimToNull(value));
                fillNotesDisplay();
                infoUpdated();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();

        // Focus and the keyboard are requested 300 ms later, after the dialog has been shown, so
        // the EditText is on screen when it asks for focus.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                input.requestFocus();
                ActivityUtils.showKeys(EditExpenseEntry.this, input);
            }
        }, 300);
    }

    private void fillNotesDisplay() {
        TextView tv = (TextView) findViewById(R.id.notesDisplay);

        tv.setText(state.getNotes());
    }

    private void promptForValue(ExpenseCategory cat) {
        // A category with no unit price takes a total cost; one with a unit price takes a count of
        // units, and the shown total comes from units times price through the model.
        final boolean absoluteValue = cat.getUnitPrice() == null;

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(absoluteValue ? "Total Value" : cat.getUnitName());
        alert.setMessage(absoluteValue ? "Total Dollar Value" : "Total " + cat.getUnitName());

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View entryView = inflater.inflate(R.layout.expense_amount_entry, null);

        final EditText input = (EditText) entryView.findViewById(R.id.entryAmount);

        // This local formatter hides the field of the same name; it is passed to updateAmount so
        // the value is parsed with the same US pattern that formatted it.
        final DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));


        // The signed flag lets the keyboard enter negative values, which updateAmount stores
        // unchanged.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

        // The field starts with the current total or units in 0.00 form, and selectAll in the
        // delayed task below makes the first keystroke replace it.
        input.setText(StringUtils.trimToEmpty(df.format(absoluteValue ? state.getTotalCost() : state.getUnits())));

        alert.setView(entryView);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                updateAmount(value, df, absoluteValue);

            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        alert.show();

        new Handler().postDelayed(new Runnable() {
            public void run() {
                input.requestFocus();
                ActivityUtils.showKeys(EditExpenseEntry.this, input);
                input.selectAll();
            }
        }, 300);
    }

    /**
     * DecimalFormat.parse reads from the start of the text and throws only when nothing there is a
     * number, so 12abc is stored as 12 while abc shows the Bad value toast and leaves the expense
     * unchanged.
     */
    private void updateAmount(String value, DecimalFormat df, boolean absoluteValue) {
        try {
            Double dval = df.parse(value)
                    .doubleValue();
            if (absoluteValue)
                state.setTotalCost(dval);
            else
                state.setUnits(dval);
            infoUpdated();
        } catch (ParseException e) {
            Toast.makeText(this, "Bad value", Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Opens the screen in edit mode for the expense with this database id.
     */
    static public void callMe(Activity source, Integer expenseId) {
        Intent intent = new Intent(source, EditExpenseEntry.class);
        intent.putExtra(EXPENSE_ID, expenseId);
        source.startActivity(intent);
    }

    /**
     * Opens the screen for a new expense dated by spentAt, in the same dash-separated year, month
     * and day form that the date picker writes back.
     */
    static public void callMe(Activity source, String spentAt) {
        Intent intent = new Intent(source, EditExpenseEntry.class);
        intent.putExtra(SPENT_AT, spentAt);
        source.startActivity(intent);
    }

    /**
     * Reports the expenses menu id to the base activity for this screen.
     */
    @Override
    protected Integer selectedMenu() {
        return R.id.icoExpenses;
    }
}
