/*
 * Lets the user pick one of their accounts and hands the chosen id back to the caller as an
 * activity result. start() serializes an optional WhoAmI to JSON and launches this screen for a
 * result, and onCreate adds an AccountListFragment built from the same extras. The fragment either
 * shows the accounts from the passed WhoAmI at once or, when none was given, fetches one with
 * WhoAmITask while a loading view is shown. A tap on an enabled row calls back into the activity's
 * returnAccountId, which sets RESULT_OK with the id and finishes.
 */
package com.fenvirio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenvirio.R;
import com.fenvirio.models.v2.WhoAmI;
import com.fenvirio.models.v2.WhoAmI.Account;

import app.helper.AccountSession;
import app.helper.AnalyticsTracker;
import app.helper.ViewUtils;
import app.sync.WhoAmITask;

import java.util.List;

public class AccountListActivity extends ToolbarActivity {

  /**
   * Binds each Account to a recycled row. The row id is the account's id, and the list's click
   * listener passes that id to returnAccountId.
   */
  private static class AccountAdapter extends ArrayAdapter<Account> {

    private final LayoutInflater inflater;

    public AccountAdapter(Context context, List<Account> data) {
      super(context, 0, data);
      inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Fills the name and the optional expiration line, hiding the subtitle with GONE when there is
     * no message so the row shrinks. Inactive accounts get gray text on both lines and an
     * INVISIBLE chevron, which still takes up its layout space.
     */
    private void bindView(int position, ViewHolder holder) {
      Account account = getItem(position);

      holder.nameText.setText(account.name);
      if (!TextUtils.isEmpty(account.expirationMessage)) {
        holder.subtitleText.setVisibility(View.VISIBLE);
        holder.subtitleText.setText(account.expirationMessage);
      } else {
        holder.subtitleText.setVisibility(View.GONE);
      }

      // Set colors
      holder.nameText.setTextColor(account.isActive ? this.getContext().getResources().getColor(R.color.timesheet_text_dark_gray) : this.getContext().getResources().getColor(R.color.gray));
      holder.subtitleText.setTextColor(account.isActive ? this.getContext().getResources().getColor(R.color.timesheet_text_gray) : this.getContext().getResources().getColor(R.color.gray));
      holder.chevron.setVisibility(account.isActive ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public long getItemId(int position) {
      Account account = getItem(position);
      // Overriding the id lets the item click callback receive the account id directly instead of
      // the row position.
      return account.id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
      ViewHolder holder;
      // A new row is inflated and its child views are looked up once. Later recycled rows fetch
      // the cached holder from the view tag.
      if (convertView == null) {
        holder = new ViewHolder();
        convertView = inflater.inflate(R.layout.list_item_account, container, false);
        holder.findViews(convertView);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      bindView(position, holder);

      return convertView;
    }

    /**
     * Disabled rows ignore taps, so only active accounts can be returned; inactive ones stay
     * visible but grayed out by bindView.
     */
    @Override
    public boolean isEnabled(int position) {
      Account account = getItem(position);
      return account.isActive;
    }

    public static class ViewHolder {

      public TextView nameText;
      public TextView subtitleText;
      public ImageView chevron;

      /**
       * The two text views use the platform's text1 and text2 ids, so list_item_account must
       * declare those ids along with chevron.
       */
      public void findViews(View root) {
        nameText = (TextView) root.findViewById(android.R.id.text1);
        subtitleText = (TextView) root.findViewById(android.R.id.text2);
        chevron = (ImageView) root.findViewById(R.id.chevron);
      }
    }
  }

  /**
   * Holds the account list. Its WhoAmI and account id come from the arguments and, after
   * recreation, from its own saved state, which takes precedence.
   */
  public static class AccountListFragment extends Fragment {

    ViewFlipper flipper;
    ListView listView;
    View singleFooter;
    View moreFooter;
    Button signInButton;
    /**
     * Kept so onDestroy can cancel a fetch that is still running.
     */
    AsyncTask accountTask;
    private WhoAmI whoAmI;
    private Long accountId;

    /**
     * The WhoAmI travels as JSON in the arguments bundle and is left out when null; onCreate reads
     * it back with the same key.
     */
    public static AccountListFragment newInstance(WhoAmI whoAmI, Long accountId) {
      AccountListFragment f = new AccountListFragment();
      Bundle args = new Bundle();
      if (whoAmI != null) {
        args.putString(ARG_WHOAMI, whoAmI.toJson());
      }
      args.putLong(ARG_ACCOUNTID, accountId);
      f.setArguments(args);
      return f;
    }

    private void showAccounts(WhoAmI whoAmI) {
      this.whoAmI = whoAmI;
      // When the WhoAmI reports unscoped accounts, the footer with the sign-in button is shown.
      // Otherwise a list of exactly one account gets the single-account footer, and larger lists
      // get none. Both footers are added as non-selectable, and before setAdapter so the list
      // already includes them when the adapter is attached.
      List<Account> accounts = whoAmI.getHarvestAccounts(false, true);
      if (whoAmI.hasUnscopedHarvestAccounts()) {
        listView.addFooterView(moreFooter, null, false);
      } else if (accounts.size() == 1) {
        listView.addFooterView(singleFooter, null, false);
      }
      listView.setAdapter(new AccountAdapter(getActivity(), accounts));
      showLoading(false);
    }

    /**
     * Flipper child 1 is the loading view and child 0 the list, so the layout's child order must
     * match.
     */
    private void showLoading(boolean loading) {
      flipper.setDisplayedChild(loading ? 1 : 0);
    }

    @Override
    public void onCreate(Bundle savedState) {
      super.onCreate(savedState);
      // The arguments are read first and then overridden by saved state, so a WhoAmI fetched after
      // launch survives recreation even when none was passed in.
      whoAmI = WhoAmI.fromJson(getArguments().getString(ARG_WHOAMI));
      accountId = getArguments().getLong(ARG_ACCOUNTID);
      if (savedState != null) {
        String json = savedState.getString(ARG_WHOAMI);
        if (json != null) {
          whoAmI = WhoAmI.fromJson(json);
        }
        accountId = savedState.getLong(ARG_ACCOUNTID);
      }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_account_list, container, false);

      flipper = (ViewFlipper) view.findViewById(R.id.flipper);
      listView = (ListView) view.findViewById(android.R.id.list);
      // The footers are inflated without a parent because showAccounts attaches them to the list
      // later; signInButton lives in the "more" footer.
      singleFooter = inflater.inflate(R.layout.list_account_single_footer, null, false);
      moreFooter = inflater.inflate(R.layout.list_account_more_footer, null, false);
      signInButton = (Button) moreFooter.findViewById(R.id.sign_in);

      return view;
    }

    @Override
    public void onDestroy() {
      // Cancelling stops a pending fetch from delivering its result into a destroyed fragment;
      // onPostExecute also checks isAdded for the same reason.
      if (accountTask != null) {
        accountTask.cancel(true);
      }
      super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
      // whoAmI stays null until a fetch succeeds, so nothing is stored then and the next onCreate
      // falls back to the arguments.
      if (whoAmI != null) {
        outState.putString(ARG_WHOAMI, whoAmI.toJson());
      }
      outState.putLong(ARG_ACCOUNTID, accountId);
      super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
          // id is the account id supplied by AccountAdapter.getItemId, not the row position.
          AccountListActivity activity = (AccountListActivity) getActivity();
          activity.returnAccountId(id);
        }
      });
      signInButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // After the sign-out call, finish closes this screen without setting a result.
          AccountSession.signOutAndWelcome(getActivity());
          getActivity().finish();
        }
      });

      // A passed-in WhoAmI is shown at once under the choose-account title. Otherwise the screen
      // is titled as an account switcher and loads the data itself.
      if (whoAmI != null) {
        getActivity().setTitle(R.string.choose_account);
        showAccounts(whoAmI);
      } else {
        getActivity().setTitle(R.string.switch_accounts);
        showLoading(true);

        // Fetch data
        accountTask = new WhoAmITask(getActivity()) {
          @Override
          protected void onPostExecute(WhoAmI whoAmI) {
            // isAdded drops a result that arrives after the fragment was detached, when
            // getActivity and getString would not be usable. On a null result an alert is shown
            // and the flipper returns to child 0 with no adapter set.
            if (isAdded()) {
              if (whoAmI != null) {
                showAccounts(whoAmI);
              } else {
                ViewUtils.showAlert(getActivity(), getString(R.string.account_list_error_msg));
                showLoading(false);
              }
            }
          }
        }.execute();
      }
    }
  }

  /**
   * These keys are shared by the activity extras, the fragment arguments and the saved state.
   */
  private static final String ARG_WHOAMI = "WHOAMI";
  private static final String ARG_ACCOUNTID = "ACCOUNT_ID";

  private void returnAccountId(long accountId) {
    Intent result = new Intent();
    // The literal equals ARG_ACCOUNTID, so callers read the result under the same key used to pass
    // the id in.
    result.putExtra("ACCOUNT_ID", accountId);
    setResult(Activity.RESULT_OK, result);
    finish();
  }

  public static void start(Activity activity, WhoAmI whoAmI, Long accountId, int resultCode) {
    Intent intent = new Intent(activity, AccountListActivity.class);
    Bundle args = new Bundle();
    if (whoAmI != null) {
      args.putString(ARG_WHOAMI, whoAmI.toJson());
    }
    // A null accountId is omitted, in which case getLong in onCreate yields 0.
    if (accountId != null) {
      args.putLong(ARG_ACCOUNTID, accountId);
    }
    intent.putExtras(args);
    activity.startActivityForResult(intent, resultCode);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_toolbar_fragment_container);

    Bundle args = getIntent().getExtras();
    WhoAmI whoAmI = null;
    String json = args.getString(ARG_WHOAMI);
    if (json != null) {
      whoAmI = WhoAmI.fromJson(json);
    }
    Long accountId = args.getLong(ARG_ACCOUNTID);

    // The fragment is only added on a fresh start. After recreation the fragment manager restores
    // the existing fragment, and adding another would stack a second copy.
    if (savedInstanceState == null) {
      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      Fragment f = AccountListFragment.newInstance(whoAmI, accountId);
      ft.add(R.id.container, f);
      ft.commit();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    AnalyticsTracker.trackActivityScreen(getString(R.string.choose_account), this);
  }
}
