/*
 * Welcome screen that switches between a four-page product tour and an email and password sign-in
 * form, with Google sign-in and sign-up offered alongside. Parallel arrays give each tour page its
 * illustration, caption and background colour. TourPageListener blends the window colour between
 * pages while the user scrolls, and animateTourTransition swaps the tour and sign-in containers
 * and reflows their layout rules. signInVisible is flipped only after each transition, so the
 * transition code reads the state being left. Each sign-in or sign-up entry first saves the
 * developer server settings, and a bus subscription, live between onResume and onPause, refreshes
 * those fields when developer mode changes.
 */
package com.fenvirio.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.transition.TransitionManager;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.fenvirio.R;

import api.request.NetworkHelper;
import app.model.FlagValue;
import app.helper.AnalyticsTracker;
import app.helper.AppPreferences;
import app.helper.DeveloperMode;
import app.helper.GoogleSignInHelper;
import app.helper.InstallReferrer;
import app.helper.ViewUtils;

import com.squareup.otto.Subscribe;

import java.util.Arrays;

import me.relex.circleindicator.CircleIndicator;

public class WelcomeActivity extends ToolbarActivity implements GoogleApiClient.OnConnectionFailedListener {

  /**
   * Indexed by pager position, so this array and the caption and background arrays must have the
   * same length; the adapter takes its page count from TOUR_CAPTIONS.
   */
  private static final int[] TOUR_ILLUSTRATIONS =
          new int[]{R.drawable.tour_overview_illustration,
                  R.drawable.tour_timesheets_illustration,
                  R.drawable.tour_expenses_illustration, R.drawable.tour_reports_illustration};

  private static final int[] TOUR_CAPTIONS = new int[]{R.string.tour_caption_1, R.string.tour_caption_2, R.string.tour_caption_3, R.string.tour_caption_4};

  private static final int[] TOUR_BACKGROUNDS = new int[]{R.color.tour_background_1, R.color.tour_background_2, R.color.tour_background_3, R.color.tour_background_4};

  /**
   * False while the tour shows and true while the sign-in form shows; showSignInForm and showTour
   * set it only after the transition has run.
   */
  private boolean signInVisible = false;

  private EditText emailInput;
  private EditText passwordInput;
  private ViewGroup rootView;
  private View tourContainer;
  private View signInContainer;
  private View commonButtons;
  private Button viewTourButton;
  private ViewPager tourPager;
  private View tourBackgroundHolder;
  private View tourPagerBackgroundHolder;
  private View tourIndicatorBackgroundHolder;
  private TextSwitcher tourText;
  private Window window;
  private ArgbEvaluator argbEvaluator = new ArgbEvaluator();
  private Typeface typeface;
  private Spinner protocolSpinner;
  private EditText domainInput;
  private String[] protocols;
  private GoogleApiClient googleApiClient;

  private void signIn() {
    if (validateCredentials()) {
      String email = emailInput.getText().toString().trim();
      String password = passwordInput.getText().toString().trim();
      // Both fields are trimmed before being handed to SignInActivity, so any spaces around the
      // password are dropped as well.
      SignInActivity.startWelcome(this, email, password);
    }
  }

  private boolean validateCredentials() {
    // The single & evaluates both validators even when the first one fails, so each field is
    // checked on every attempt.
    boolean valid = ViewUtils.validateRequired(passwordInput) &
            ViewUtils.validateEmail(emailInput);
    if (valid) {
      // The connection check runs only after both fields pass; when offline, an alert is shown
      // instead of a sign-in attempt.
      if (!NetworkHelper.isNetworkAvailable(this)) {
        ViewUtils.showAlert(this,
                getString(R.string.sign_in_failure_connection));
        return false;
      }
    } else {
      return false;
    }

    return true;
  }

  public static void start(Context context) {
    startClearingTask(context, false);
  }

  /**
   * With clearTask set, the welcome screen starts in a new task and the activities of the existing
   * task are cleared, so back cannot return to them.
   */
  public static void startClearingTask(Context context, boolean clearTask) {
    Intent intent = new Intent(context, WelcomeActivity.class);
    if (clearTask) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
    context.startActivity(intent);
  }

  private class TourPageListener implements ViewPager.OnPageChangeListener {

    private int lastPosition;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      int color;
      // Between pages the colour is interpolated from this page's background towards the next
      // one's; for example, position 1 with offset 0.5 gives the colour halfway from
      // tour_background_2 to tour_background_3. The last page has no next colour and uses its own.
      if (position < TOUR_BACKGROUNDS.length - 1) {
        color = (int) argbEvaluator
                .evaluate(positionOffset, getColor(TOUR_BACKGROUNDS[position]),
                        getColor(TOUR_BACKGROUNDS[position + 1]));
      } else {
        color = getColor(TOUR_BACKGROUNDS[TOUR_BACKGROUNDS.length - 1]);
      }

      // Swipe colours are applied to the window and status bar only while the tour container is
      // visible.
      if (tourContainer.getVisibility() == View.VISIBLE) {
        window.getDecorView().setBackgroundColor(color);
        window.setStatusBarColor(color);
        // On the first page the scroll offset doubles as alpha, so the background holders, which
        // setupTour starts at 0, fade in towards full opacity as the user swipes to page two.
        if (position == 0) {
          setTourAlpha(positionOffset);
        }
      }
    }

    @Override
    public void onPageSelected(int position) {
      // The caption slides up when moving forward and down when moving back, judged against the
      // last selected position.
      if (lastPosition < position) {
        tourText.setInAnimation(WelcomeActivity.this, R.anim.slide_in_up);
        tourText.setOutAnimation(WelcomeActivity.this, R.anim.slide_out_up);
      } else {
        tourText.setInAnimation(WelcomeActivity.this, R.anim.slide_in_down);
        tourText.setOutAnimation(WelcomeActivity.this, R.anim.slide_out_down);
      }
      tourText.setText(getString(TOUR_CAPTIONS[position]));
      lastPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
  }

  private static class TourPagerAdapter extends PagerAdapter {

    @Override
    public int getCount() {
      return TOUR_CAPTIONS.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      FrameLayout layout = new FrameLayout(container.getContext());
      ImageView image = new ImageView(container.getContext());
      image.setImageResource(TOUR_ILLUSTRATIONS[position]);
      layout.addView(image, FrameLayout.LayoutParams.WRAP_CONTENT,
              FrameLayout.LayoutParams.WRAP_CONTENT);
      // The first illustration is centred with no padding; later ones get 16dp of top padding and
      // are anchored to the bottom centre of the page.
      int top = position == 0 ? 0 : ViewUtils.dpToPx(container.getContext(), 16);
      layout.setPadding(0, top, 0, 0);
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) image.getLayoutParams();
      params.gravity = position == 0 ? Gravity.CENTER : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
      image.setLayoutParams(params);
      // The page layout itself is returned as the pager's key object, which is why
      // isViewFromObject compares by identity.
      container.addView(layout, FrameLayout.LayoutParams.MATCH_PARENT,
              FrameLayout.LayoutParams.MATCH_PARENT);

      return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }
  }

  private void animateTourTransition(boolean animate) {
    // signInVisible still holds the state being left: while the tour shows, hiddenView is the
    // sign-in container about to appear and visibleView is the tour about to fade out.
    final View hiddenView = signInVisible ? tourContainer : signInContainer;
    View visibleView = !signInVisible ? tourContainer : signInContainer;
    // Going to sign-in, the colour runs from the current page's background to tour_background_1;
    // going back to the tour, it runs the other way.
    int color = getColor(signInVisible ? TOUR_BACKGROUNDS[tourPager.getCurrentItem()] : R.color.tour_background_1);
    int oldColor = getColor(!signInVisible ? TOUR_BACKGROUNDS[tourPager.getCurrentItem()] : R.color.tour_background_1);

    if (animate) {
      hiddenView.setAlpha(0);
      hiddenView.setVisibility(View.VISIBLE);

      hiddenView.animate().alpha(1).setDuration(250).setListener(null);
      visibleView.animate().alpha(0).setDuration(250).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          // The outgoing container becomes invisible only after its fade ends, so it stays drawn
          // during the 250 ms crossfade.
          visibleView.setVisibility(View.INVISIBLE);
        }
      });
      // On the first page, where the holder's alpha otherwise follows the swipe, it is raised to 1
      // behind the sign-in form and returned to 0 when the tour comes back.
      if (tourPager.getCurrentItem() == 0) {
        tourBackgroundHolder.animate().alpha(signInVisible ? 0 : 1).setDuration(250);
      }

      ObjectAnimator colorAnimation = ObjectAnimator.ofObject(window.getDecorView(),
              "backgroundColor", argbEvaluator, Integer.valueOf(oldColor), Integer.valueOf(color));
      ObjectAnimator statusBarAnimation = ObjectAnimator.ofObject(window,
              "statusBarColor", argbEvaluator, Integer.valueOf(oldColor), Integer.valueOf(color));
      colorAnimation.setDuration(250).start();
      statusBarAnimation.setDuration(250).start();
    } else {
      hiddenView.setVisibility(View.VISIBLE);
      visibleView.setVisibility(View.INVISIBLE);

      if (tourPager.getCurrentItem() == 0) {
        tourBackgroundHolder.setAlpha(signInVisible ? 0 : 1);
      }
      window.getDecorView().setBackgroundColor(color);
      window.setStatusBarColor(color);
    }

    // Leaving the sign-in form hides the view-tour button; the else branch below shows it again
    // when the form comes up.
    if (signInVisible) {
      viewTourButton.setVisibility(View.GONE);
    }

    // The layout rule changes that follow are animated by the delayed transition started on the
    // root view.
    TransitionManager.beginDelayedTransition(rootView);
    RelativeLayout.LayoutParams signInParams =
            (RelativeLayout.LayoutParams) signInContainer.getLayoutParams();
    RelativeLayout.LayoutParams commonParams =
            (RelativeLayout.LayoutParams) commonButtons.getLayoutParams();
    // Returning to the tour pins the form above the common buttons, with both at the bottom of the
    // parent; opening the form pins it to the top with the common buttons directly below it.
    if (signInVisible) {
      signInParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
      signInParams.addRule(RelativeLayout.ABOVE, R.id.common_buttons);
      signInParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      commonParams.removeRule(RelativeLayout.BELOW);
      commonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    } else {
      signInParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      signInParams.removeRule(RelativeLayout.ABOVE);
      signInParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      commonParams.addRule(RelativeLayout.BELOW, R.id.sign_in_container);
      commonParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      viewTourButton.setVisibility(View.VISIBLE);
    }
    // Setting the params back on the views makes them lay out again with the changed rules.
    signInContainer.setLayoutParams(signInParams);
    commonButtons.setLayoutParams(commonParams);
  }

  private void setTourAlpha(float alpha) {
    tourBackgroundHolder.setAlpha(alpha);
    tourPagerBackgroundHolder.setAlpha(alpha);
    tourIndicatorBackgroundHolder.setAlpha(alpha);
  }

  private void saveServerSettings() {
    // With custom domains enabled, the chosen protocol and the trimmed domain are stored as the
    // dev server; otherwise configureDomain is called with false.
    if (HarvestApplication.customDomainEnabled) {
      AppPreferences.setDevServer(this, protocols[protocolSpinner.getSelectedItemPosition()],
              domainInput.getText().toString().trim());
    } else {
      HarvestApplication.configureDomain(this, false);
    }
  }

  private void initDevSettings() {
    View devContainer = findViewById(R.id.dev_container);
    protocolSpinner = (Spinner) findViewById(R.id.protocol);
    domainInput = (EditText) findViewById(R.id.domain);
    protocols = getResources().getStringArray(R.array.protocols);
    // The developer fields are shown only when custom domains are enabled, and are then filled
    // from the stored dev server address; this runs again whenever the developer-mode event
    // arrives.
    if (!HarvestApplication.customDomainEnabled) {
      devContainer.setVisibility(View.GONE);
    } else {
      devContainer.setVisibility(View.VISIBLE);
      ArrayAdapter<CharSequence> protocolsAdapter =
              ArrayAdapter.createFromResource(this, R.array.protocols,
                      android.R.layout.simple_spinner_item);
      protocolsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      protocolSpinner.setAdapter(protocolsAdapter);

      Pair<String, String> devServer = AppPreferences.getDevServerAddress(this);
      protocolSpinner.setSelection(Arrays.binarySearch(protocols, devServer.first));
      domainInput.setText(devServer.second);
    }
  }

  private void setupGoogleSignIn() {
    Button signInGoogle = (Button) findViewById(R.id.sign_in_google_button);
    // Without Play Services no client is created, googleApiClient stays null, and the button is
    // disabled and greyed out.
    if (GoogleSignInHelper.isPlayServicesAvailable(this)) {
      googleApiClient = GoogleSignInHelper.createClient(this, this);

      signInGoogle.setOnClickListener(v -> {
        saveServerSettings();
        // Server settings are saved first, as on every sign-in path, and the outcome of the Google
        // flow comes back in onActivityResult.
        GoogleSignInHelper.startSignIn(this, null, googleApiClient);
      });
    } else {
      signInGoogle.setEnabled(false);
      signInGoogle.setTextColor(getResources().getColor(R.color.gray));
    }
  }

  private void setupSignInForm() {
    View logo = findViewById(R.id.logo);
    logo.setOnClickListener(v -> DeveloperMode.toggleDeveloperMode(this, null));
    emailInput = (EditText) findViewById(R.id.email);
    passwordInput = (EditText) findViewById(R.id.password);
    passwordInput.setOnEditorActionListener((p, actionId, event) -> {
      // Only the keyboard's Done action submits, yet returning true consumes every editor action,
      // including the others.
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        saveServerSettings();
        signIn();
      }
      return true;
    });

    Button signUp = (Button) findViewById(R.id.sign_up_button);
    // The sign-up label joins two strings, with the second rendered bold through HTML.
    signUp.setText(Html.fromHtml(getString(R.string.dont_have_account) + " <b>" + getString(R.string.try_free) + "</b>"));
    signUp.setOnClickListener(v -> {
      saveServerSettings();
      SignUpActivity.start(this);
    });

    initDevSettings();

    setupGoogleSignIn();
  }

  private void setupTour() {
    tourText = (TextSwitcher) findViewById(R.id.tour_text);
    tourText.setFactory(() -> {
      TextView text = new TextView(WelcomeActivity.this);
      text.setTypeface(typeface);
      text.setGravity(Gravity.CENTER);
      text.setTextSize(18);
      text.setTextColor(Color.WHITE);
      FrameLayout.LayoutParams params =
              new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                      FrameLayout.LayoutParams.MATCH_PARENT);
      text.setLayoutParams(params);
      return text;
    });
    // The first caption is set without animation; later captions arrive through
    // TourPageListener.onPageSelected.
    tourText.setCurrentText(getString(TOUR_CAPTIONS[0]));

    tourPager = (ViewPager) findViewById(R.id.tour_pager);
    tourBackgroundHolder = findViewById(R.id.tour_background_holder);
    tourPagerBackgroundHolder = findViewById(R.id.tour_pager_background_holder);
    tourIndicatorBackgroundHolder = findViewById(R.id.tour_indicator_background_holder);
    // The background holders start fully transparent and fade in as the user swipes off the first
    // page.
    setTourAlpha(0);
    CircleIndicator indicator = (CircleIndicator) findViewById(R.id.tour_pager_indicator);

    tourPager.setAdapter(new TourPagerAdapter());
    tourPager.addOnPageChangeListener(new TourPageListener());
    indicator.setViewPager(tourPager);

    Button signIn = (Button) findViewById(R.id.tour_sign_in);
    signIn.setOnClickListener(v -> {
      // The same button first reveals the form and, once the form is showing, submits it.
      if (signInVisible) {
        saveServerSettings();
        signIn();
      } else {
        showSignInForm(true);
      }
    });

    viewTourButton = (Button) findViewById(R.id.view_tour);
    viewTourButton.setOnClickListener(v -> {
      ViewUtils.hideKeyboard(v);
      // Validation errors are cleared before the tour returns, so they are not still shown when
      // the form next appears.
      emailInput.setError(null);
      passwordInput.setError(null);
      showTour();
    });
  }

  private void showSignInForm(boolean animate) {
    // The transition must run before the flag flips, because it reads signInVisible as the state
    // being left.
    animateTourTransition(animate);
    signInVisible = true;
  }

  private void showTour() {
    animateTourTransition(true);
    signInVisible = false;
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    // A failure that carries no error message is ignored without an alert.
    if (connectionResult.getErrorMessage() != null) {
      ViewUtils.showAlert(this,
              getString(R.string.google_connection_error, connectionResult.getErrorMessage()));
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == GoogleSignInHelper.RC_SIGN_IN) {
      if (resultCode == RESULT_OK) {
        // Only a RESULT_OK return for the sign-in request code is processed; any other result code
        // does nothing here.
        GoogleSignInResult result = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        if (result.isSuccess()) {
          GoogleSignInAccount account = result.getSignInAccount();
          SignInActivity.startGoogleSignIn(this, account.getEmail() , account.getIdToken(), null, false);
          // The Google client is signed out once the email and ID token have been handed to
          // SignInActivity.
          GoogleSignInHelper.signOut(googleApiClient);
        } else {
          // The status message is appended directly after the failure text.
          ViewUtils.showAlert(this, getString(R.string.google_sign_in_fail_msg) + result.getStatus().getStatusMessage());
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_welcome);

    window = getWindow();
    rootView = (ViewGroup) findViewById(R.id.welcome_root);
    tourContainer = findViewById(R.id.tour_container);
    signInContainer = findViewById(R.id.sign_in_container);
    commonButtons = findViewById(R.id.common_buttons);

    // The font is loaded before setupTour because the caption factory applies it to each TextView
    // it creates.
    typeface = ResourcesCompat.getFont(this, R.font.fakt_pro);

    setupSignInForm();
    setupTour();
    InstallReferrer.trackInstallReferrer(this);
  }

  /**
   * Delivered only while this activity is registered on the bus, between onResume and onPause.
   */
  @Subscribe
  public void onDevModeChanged(FlagValue flagValue) {
    initDevSettings();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Unregistering here pairs with the registration in onResume.
    BusHolder.bus().unregister(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    BusHolder.bus().register(this);
    DeveloperMode.resetDeveloperMode(this, null);
    AnalyticsTracker.trackActivityScreen("Welcome", this);
  }
}
