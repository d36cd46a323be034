/*
 * Signs a mail account in, either by logging the stored current account in again or by adding one
 * chosen on screen, and then opens the main screen. onCreate picks the mode: a first login when no
 * accounts are stored, an added account when the add-account extra is set, and otherwise a silent
 * re-login of the current account with no layout shown. The chooser scene sends Gmail through the
 * contacts permission and Google sign-in, and sends every other provider to the LoginHelper form,
 * whose onLogin callback hands the typed values back. Both paths end in LoginTask, which builds a
 * User in the background and connects a Mail for it. On success the task saves a new account,
 * starts a ConnectTask and opens MainActivity. The task reads mLoginStatus and mMailType from the
 * activity, so both must be set before it starts.
 */
package com.dallavan.app.mail.mailclient.activities;

import android.Manifest;
import android.accounts.Account;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.dallavan.app.mail.lib_mail.Gmail;
import com.dallavan.app.mail.lib_mail.Hotmail;
import com.dallavan.app.mail.lib_mail.IMAPProtocol;
import com.dallavan.app.mail.lib_mail.LibFlog;
import com.dallavan.app.mail.lib_mail.Mail;
import com.dallavan.app.mail.lib_mail.MailException;
import com.dallavan.app.mail.lib_mail.MailUtils;
import com.dallavan.app.mail.lib_mail.Office365;
import com.dallavan.app.mail.lib_mail.Outlook;
import com.dallavan.app.mail.lib_mail.Protocol;
import com.dallavan.app.mail.lib_mail.SMTPProtocol;
import com.dallavan.app.mail.mailclient.MainApplication;
import com.dallavan.app.mail.mailclient.R;
import com.dallavan.app.mail.mailclient.model.ItemLogin;
import com.dallavan.app.mail.mailclient.model.User;
import com.dallavan.app.mail.mailclient.model.UserWrapper;
import com.dallavan.app.mail.mailclient.tasks.network.ConnectTask;
import com.dallavan.app.mail.mailclient.utils.AppUtils;
import com.dallavan.app.mail.mailclient.utils.Contants;
import com.dallavan.app.mail.mailclient.utils.FirebaseHelper;
import com.dallavan.app.mail.mailclient.utils.Flog;
import com.dallavan.app.mail.mailclient.utils.SQLUtils;
import com.dallavan.app.mail.mailclient.utils.SharedPrefUtil;
import com.dallavan.app.mail.mailclient.utils.UXUtils;
import com.dallavan.app.mail.mailclient.utils.app.LoginHelper;
import com.dallavan.core.BUtils;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.tbruyelle.rxpermissions3.RxPermissions;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.Executors;

import javax.mail.event.StoreEvent;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, LoginHelper.OnLoginListener {
	private static final String TAG = "LoginActivity";
	/**
	 * Full mail access scope. It is requested at sign-in and is also used to fetch the OAuth token
	 * that serves as the Gmail password.
	 */
	public static final String SCOPE = "https://mail.google.com/";
	/**
	 * Request codes must differ: onActivityResult treats every code other than RC_SIGN_IN, and
	 * RC_AUTHORIZATION granted, as a cancel.
	 */
	private static final int RC_SIGN_IN = 9001;
	private static final int RC_AUTHORIZATION = 9002;
	/**
	 * Request code handed to BUtils.showSettingsDialog when the contacts permission is refused.
	 */
	private static final int RC_READ_WRITE_CONTACT = 10001;
	private ProgressDialog mProgressDialog;
	private GoogleSignInClient mGoogleSignInClient;

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP means that if MainActivity already runs in the task, the activities
	 * above it are closed.
	 */
	public static void openMainActivity(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/**
	 * The activity's two screens are the provider chooser and the LoginHelper form, and
	 * switchScene toggles between them.
	 */
	private enum LoginScenes {
		CHOOSE_TYPEMAIL,
		LOGIN,
	}

	private LoginScenes mCurScene = LoginScenes.CHOOSE_TYPEMAIL;
	private View mLine1;
	private View mLine2;
	private View mLine3;
	private View mBtnBack;
	private View mBtnGoogle;
	private View mBtnOutlook;
	private View mBtnHotmail;
	private View mBtnYahoo;
	private View mBtnOther;
	private TextView mTvGoogle;
	private TextView mTvOutlook;
	private TextView mTvHotmail;
	private TextView mTvOther;
	/**
	 * Elapsed-realtime stamp of the last click that was acted on. onClick ignores clicks that come
	 * closer to it than Contants.TIME_THRESHOLD_BETWEEN_TWO_CLICKS.
	 */
	private long mLastClickTime = 0;
	private View mSceneChooseTypeMail;
	/**
	 * Provider picked in the chooser. LoginTask.input reads it to decide how to build the User,
	 * and OTHER is used if nothing was picked.
	 */
	private Mail.MAIL mMailType = Mail.MAIL.OTHER;
	private LoginHelper mLoginHelper = null;

	/**
	 * NEW is the first account, ADD is another account on top of stored ones, and OLD is a silent
	 * re-login of the current account. Only OLD skips saving the account in onPostExecute.
	 */
	public enum STATUS {
		NEW, OLD, ADD
	}

	private STATUS mLoginStatus = STATUS.NEW;
	private TextView mTvEmail;
	private TextView mTvHostname;
	private TextView mTvUsername;
	private TextView mTvPassword;
	private TextView mTvPort;
	private TextView mTvSecurity;
	private TextView mTvHostnameSmtp;
	private TextView mTvPortSmtp;
	private TextView mTvSecuritySmtp;
	private TextView mTvSettings;
	private RxPermissions rxPermissions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rxPermissions = new RxPermissions(this);
		// No stored accounts gives NEW. Stored accounts plus a true EXTRA_ADD_ACCOUNT flag gives
		// ADD, and stored accounts with no flag or no intent give OLD.
		if (MainApplication.getInstance().getListAccounts().size() <= 0) {
			loginNew(true);
		} else {
			boolean isLoginAgain = getIntent() == null || !getIntent().getBooleanExtra("EXTRA_ADD_ACCOUNT", false);
			if (isLoginAgain) {
				loginOld();
				// OLD returns before setContentView, so no views or LoginHelper exist and the
				// task's progress dialog is the only UI while it runs.
				return;
			} else {
				loginNew(false);
			}
		}
		setContentView(R.layout.activity_login);
		// mLoginHelper must exist before changeColors and switchScene, since both call into it.
		mLoginHelper = new LoginHelper(this).setListener(this);
		initViews();
		setClicks();
		switchScene(LoginScenes.CHOOSE_TYPEMAIL);
		UXUtils.applyColor(this, findViewById(R.id.toolbar));
		changeColors();
		FirebaseHelper.logEvent("on_screen_login");
	}

	/**
	 * Recolours labels, divider lines and the background for the stored theme. It must run after
	 * initViews and after mLoginHelper is built, because every array entry and the helper are
	 * dereferenced.
	 */
	private void changeColors() {

		boolean isDarkTheme = SharedPrefUtil.getInstance().getInt("EXTRA_THEME_STYLE_SELECTED", 0) == Contants.THEME_STYLE_DARK;
		TextView[] texts = new TextView[]{mTvGoogle, mTvOutlook, mTvHotmail, mTvOther, mTvEmail, mTvHostname, mTvUsername, mTvPassword, mTvPort, mTvSecurity, mTvHostnameSmtp, mTvPortSmtp, mTvSecuritySmtp, mTvSettings};
		for (TextView t : texts) {
			t.setTextColor(isDarkTheme ? Color.WHITE : Color.BLACK);
		}
		View[] lines = new View[]{mLine1, mLine2, mLine3};

		for (View v : lines) {
			v.setBackgroundColor(ContextCompat.getColor(this, isDarkTheme ? R.color.colorBrow : R.color.colorGray));
		}
		findViewById(R.id.layout_login).setBackgroundColor(isDarkTheme ? ContextCompat.getColor(this, R.color.colorThemeDarkLighter) : Color.WHITE);
		mLoginHelper.changeColors();
		UXUtils.setThemeNavigationBar(this);
	}

	private void loginOld() {
		mLoginStatus = STATUS.OLD;
		doLoginInThread(null, null);
	}

	/**
	 * Only records whether this is the first account or an added one. The chooser UI is set up by
	 * onCreate afterwards.
	 */
	private void loginNew(boolean first) {
		mLoginStatus = first ? STATUS.NEW : STATUS.ADD;
	}

	/**
	 * Builds the Google client lazily on the first Gmail attempt. Besides the default ID and
	 * profile, it asks for the full mail scope and the userinfo email scope.
	 */
	private void initGoogleSingin() {

		// Configure sign-in to request the user's ID, email address, and basic
		// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
		Scope[] scopes = {
				new Scope("https://www.googleapis.com/auth/userinfo.email")
		};
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestScopes(new Scope(SCOPE), scopes)
				.requestEmail()
				.build();
		// Build a GoogleSignInClient with the options specified by gso.
		mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
	}

	private void signIn() {
		Intent signInIntent = mGoogleSignInClient.getSignInIntent();
		startActivityForResult(signInIntent, RC_SIGN_IN);
	}

	private void signOut() {
		mGoogleSignInClient.signOut()
				.addOnCompleteListener(this, new OnCompleteListener<Void>() {
					@Override
					public void onComplete(@NonNull Task<Void> task) {
						Flog.d(TAG, "singout: onComplete");
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == RC_SIGN_IN) {
			// getSignedInAccountFromIntent turns the picker's result, a cancel included, into a
			// Task that handleSignInResult checks.
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleSignInResult(task);
		} else if (requestCode == RC_AUTHORIZATION && resultCode == RESULT_OK) {
			// The mail scope is granted now, so signing in again gets the token.
			openGoogleDialog();
		} else {
			UXUtils.toast(this, getString(R.string.cancel));
		}
	}

	/**
	 * A failed task gives the "login unsuccessful" toast. A successful task without an Android
	 * Account, or one whose getResult throws, gives the generic failure toast instead. Only an
	 * account with getAccount() set starts LoginTask, which getInfoGmail needs to fetch the token.
	 */
	private void handleSignInResult(@NonNull Task<GoogleSignInAccount> completedTask) {
		final boolean successful = completedTask.isSuccessful();
		Flog.d(TAG, "handleSignInResult:" + successful);

		if (!successful) {
			UXUtils.toast(this, getString(R.string.login) + " " + getString(R.string.unsuccessful));
			return;
		}
		boolean hasAccount = false;
		try {
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);

			hasAccount = account != null && account.getAccount() != null;
			if (hasAccount) {
				doLoginInThread(null, account);
			}

		} catch (ApiException e) {
			e.printStackTrace();
		}
		if (!hasAccount) {
			toastFailed();
		}
	}

	/**
	 * input carries the form values and user carries the Google account. OLD passes neither,
	 * because LoginTask then reads the stored current account. The dialog shown here is hidden in
	 * onPostExecute.
	 */
	private void doLoginInThread(ItemLogin input, GoogleSignInAccount user) {
		showProgressDialog();
		LoginTask loginTask = new LoginTask(this, input, user);
		loginTask.execute();
	}

	/**
	 * The dialog is built once and reused. hideProgressDialog only hides it, so the same instance
	 * comes back on a retry.
	 */
	private void showProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = AppUtils.getBuilderProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.processing) + " " + getString(R.string.login));
			mProgressDialog.setIndeterminate(true);
		}
		mProgressDialog.show();
	}

	private void hideProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.hide();
		}
	}

	private void setClicks() {
		mBtnBack.setOnClickListener(this);
		mBtnGoogle.setOnClickListener(this);
		mBtnOutlook.setOnClickListener(this);
		mBtnHotmail.setOnClickListener(this);
		mBtnYahoo.setOnClickListener(this);
		mBtnOther.setOnClickListener(this);
	}


	private void initViews() {
		mBtnBack = findViewById(R.id.btn_back);
		mSceneChooseTypeMail = findViewById(R.id.scene_choose_typemail);
		mBtnGoogle = findViewById(R.id.btn_google);
		mBtnOutlook = findViewById(R.id.btn_outlook);
		mBtnHotmail = findViewById(R.id.btn_hotmail);
		mBtnYahoo = findViewById(R.id.btn_yahoo);
		mBtnOther = findViewById(R.id.btn_other);
		mTvGoogle = findViewById(R.id.tv_google);
		mTvOutlook = findViewById(R.id.tv_outlook);
		mTvHotmail = findViewById(R.id.tv_hotmail);
		mTvOther = findViewById(R.id.tv_other);
		mLine1 = findViewById(R.id.line_1);
		mLine2 = findViewById(R.id.line_2);
		mLine3 = findViewById(R.id.line_3);
		mTvEmail = findViewById(R.id.tv_email);
		mTvHostname = findViewById(R.id.tv_hostname);
		mTvUsername = findViewById(R.id.tv_username);
		mTvPassword = findViewById(R.id.tv_password);
		mTvPort = findViewById(R.id.tv_port);
		mTvSecurity = findViewById(R.id.tv_security);
		mTvHostnameSmtp = findViewById(R.id.tv_hostname_smtp);
		mTvPortSmtp = findViewById(R.id.tv_port_smtp);
		mTvSecuritySmtp = findViewById(R.id.tv_security_smtp);
		mTvSettings = findViewById(R.id.tv_advanced_settings);

	}


	/**
	 * Only one scene is visible at a time, and mCurScene is what onBackPressed consults.
	 */
	private void switchScene(LoginScenes s) {
		mCurScene = s;
		switch (mCurScene) {
			case CHOOSE_TYPEMAIL:
				mSceneChooseTypeMail.setVisibility(View.VISIBLE);
				mLoginHelper.setVisibility(false);
				break;
			case LOGIN:
				mSceneChooseTypeMail.setVisibility(View.GONE);
				mLoginHelper.setVisibility(true);
				break;
		}
	}


	@Override
	public void onClick(View v) {
		// A click that comes within the threshold after the last accepted one is dropped without
		// updating the stamp. With a 500 ms threshold, clicks at 1000, 1300 and 1600 ms run the
		// first and third, since 1600 is 600 ms after 1000.
		if (SystemClock.elapsedRealtime() - mLastClickTime < Contants.TIME_THRESHOLD_BETWEEN_TWO_CLICKS) {
			return;
		}
		mLastClickTime = SystemClock.elapsedRealtime();

		switch (v.getId()) {
			case R.id.btn_back:
				onBackPressed();
				break;
			case R.id.btn_google:
				nextSceneLogin(Mail.MAIL.GMAIL);
				break;
			case R.id.btn_outlook:
				nextSceneLogin(Mail.MAIL.OUTLOOK);
				break;
			case R.id.btn_hotmail:
				nextSceneLogin(Mail.MAIL.HOTMAIL);
				break;
			case R.id.btn_yahoo:
				nextSceneLogin(Mail.MAIL.YAHOO);
				break;
			case R.id.btn_other:
				nextSceneLogin(Mail.MAIL.OTHER);
				break;
		}


	}

	/**
	 * The advanced-settings button is shown only for OTHER. Gmail goes through the contacts
	 * permission and Google sign-in without the form, and every other type opens the form.
	 */
	private void nextSceneLogin(Mail.MAIL type) {
		mLoginHelper.displayButtonAdvance(type == Mail.MAIL.OTHER);
		if (type == Mail.MAIL.GMAIL) {


			// requestEachCombined emits once for both permissions and is granted only if both are.
			// A refusal opens the settings dialog instead of sign-in.
			rxPermissions.requestEachCombined(
					Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)

					.subscribe(permission -> {
						if (permission.granted) {
							openGoogleDialog();
						} else {
							BUtils.showSettingsDialog(this, RC_READ_WRITE_CONTACT, null);
						}
					});
		} else {
			switchScene(LoginScenes.LOGIN);
		}
		// LoginTask.input reads this only later, after the form is submitted or Google sign-in
		// returns.
		mMailType = type;
	}

	private void openGoogleDialog() {

		if (mGoogleSignInClient == null) {
			initGoogleSingin();
		}
		// signOut drops the previous Google session first. It completes asynchronously and only
		// logs, so signIn starts without waiting for it.
		signOut();
		signIn();

	}


	@Override
	public void onBackPressed() {
		// Back from the form returns to the chooser, and only from the chooser does it leave the
		// activity. btn_back takes the same path.
		if (mCurScene == LoginScenes.LOGIN) {
			switchScene(LoginScenes.CHOOSE_TYPEMAIL);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onLogin(ItemLogin item) {
		Flog.d(TAG, "START LOGIN: email=" + item);
		doLoginInThread(item, null);
	}

	/**
	 * Runs the login off the main thread. input builds a User, login connects it, and
	 * onPostExecute, on the main thread, saves the account and moves on. A null result at any step
	 * means failure, and mIsAccountExists decides which message is shown.
	 */
	private class LoginTask extends AsyncTask<Void, Void, User> {
		private ItemLogin mInput = null;
		/**
		 * Used only to reach the application context in doInBackground. If it has been cleared,
		 * the task returns null.
		 */
		private WeakReference<LoginActivity> mActivityRef;
		private GoogleSignInAccount mGoogleSingInAccount = null;
		/**
		 * Set by createAccount when the account is already stored, so onPostExecute shows the
		 * try-another dialog instead of the failure toast.
		 */
		private boolean mIsAccountExists = false;

		private LoginTask(LoginActivity activity, ItemLogin input, GoogleSignInAccount user) {
			mActivityRef = new WeakReference<>(activity);
			this.mInput = input;
			this.mGoogleSingInAccount = user;
		}

		@Override
		protected User doInBackground(Void... v) {
			if (mActivityRef.get() == null) return null;
			User user = this.input(mActivityRef.get().getApplicationContext());
			if (user == null) return null;
			if (login(user) == null) return null;
			return user;
		}

		/**
		 * Picks a Mail implementation from the user's stored type string and connects it, and any
		 * exception from construction or connect ends as null. For Gmail the password argument
		 * holds the OAuth token from getInfoGmail.
		 */
		private User login(User user) {
			try {
				Mail mail = null;
				switch (AppUtils.getType(user.getType())) {
					case GMAIL:
						mail = new Gmail(user.getEmail(), user.getPass());

						break;
					case HOTMAIL:
						mail = new Hotmail(user.getEmail(), user.getPass(), false);

						break;
					case OUTLOOK:
						mail = new Outlook(user.getEmail(), user.getPass(), false);

						break;
					case OFFICE365:
						mail = new Office365(user.getEmail(), user.getPass(), false);

						break;
					case YAHOO:
						break;
					default:

						// Without form input, as in an OLD re-login of a custom account, the
						// user's own Mail is used. With form input, a Mail is built from the typed
						// hosts, ports and security.
						if (mInput == null) {
							mail = user.getMail();
						} else {
							mail = new Mail(mInput.user, mInput.pwd, false) {
								@Override
								public Mail initPOP3() throws Exception {

									return this;
								}

								@Override
								public Mail initIMAP() throws Exception {
									HashMap<Protocol.TYPE, String> imap = new HashMap<>();
									imap.put(Protocol.TYPE.HOST, mInput.hostImap);
									// Security is matched case-insensitively: "SSL" gives SSL=true
									// and STARTTL=false. Any value other than "tls" or "ssl"
									// leaves both flags false.
									imap.put(Protocol.TYPE.STARTTL, String.valueOf("tls".equalsIgnoreCase(mInput.securityImap)));
									imap.put(Protocol.TYPE.SSL, String.valueOf("ssl".equalsIgnoreCase(mInput.securityImap)));
									imap.put(Protocol.TYPE.USER, mInput.user);
									imap.put(Protocol.TYPE.PASS, mInput.pwd);
									imap.put(Protocol.TYPE.PORT, mInput.portImap);
									imap.put(Protocol.TYPE.AUTH, "true");
									imapProtocol = new IMAPProtocol(false, imap);
									return this;
								}

								@Override
								public Mail initSMTP() throws  MailException {

									HashMap<Protocol.TYPE, String> smtp = new HashMap<>();
									smtp.put(Protocol.TYPE.HOST, mInput.hostSmtp);
									smtp.put(Protocol.TYPE.STARTTL, String.valueOf("tls".equalsIgnoreCase(mInput.securitySmtp)));
									smtp.put(Protocol.TYPE.SSL, String.valueOf("ssl".equalsIgnoreCase(mInput.securitySmtp)));
									smtp.put(Protocol.TYPE.PORT, mInput.portSmtp);
									smtp.put(Protocol.TYPE.USER, mInput.user);
									smtp.put(Protocol.TYPE.PASS, mInput.pwd);
									smtp.put(Protocol.TYPE.AUTH, "true");
									smtpProtocol = new SMTPProtocol(false, smtp);

									return this;
								}

								@Override
								public Mail setMailType() {
									type = MAIL.OTHER;
									return this;
								}

								@Override
								public void notification(StoreEvent ev) {
									LibFlog.d("store : ", "mess : " + ev.getMessage());
								}

								@Override
								public Mail setRootMail() {

									return this;
								}
							};
							// The built IMAP and SMTP properties are serialized into the user's
							// config, so the server settings are stored with the account.
							user.setConfig(User.convertConfigToString(mail.getImapProtocol().getProperties(), mail.getSmtpProtocol().getProperties(), mail.getSmtpProtocol().getProperties()));

						}

						break;
				}


				// A null mail fails the login, because no case built one. Reaching return means
				// connect did not throw.
				if (mail != null) {
					mail.connect();
					return user;
				} else {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * NEW and ADD build a fresh User from mMailType and the form or Google data. OLD reuses
		 * the stored current account with its saved type and credentials.
		 */
		private User input(Context context) {

			if (mLoginStatus == STATUS.NEW || mLoginStatus == STATUS.ADD) {
				switch (mMailType) {
					case GMAIL:
						return this.getInfoGmail(context);
					case HOTMAIL:
						return this.getInfoHotmail();
					case OUTLOOK:
						return this.getInfoOutlook();
					case OFFICE365:
						return this.getInfoOffice365();
					case YAHOO:
						break;
					case OTHER:
					default:
						return this.getOtherMail();
				}
			} else {
				return MainApplication.getInstance().getCurrentAccount();
			}

			return null;
		}

		private User getInfoOffice365() {
			return createAccount(Mail.MAIL.OFFICE365, mInput.email, mInput.pwd, "", null);
		}


		private User getInfoGmail(Context context) {
			try {
				Account account = mGoogleSingInAccount.getAccount();
				// getToken blocks on the network, so it must run here in doInBackground. The token
				// is then stored as the user's password.
				GoogleAccountCredential googleCredential = GoogleAccountCredential.usingOAuth2(MainApplication.getInstance(), Collections.singleton(SCOPE));
				googleCredential.setSelectedAccount(account);
				String token = googleCredential.getToken();
				Flog.d(TAG, "aaaaccount=" + account.name);
				return createAccount(Mail.MAIL.GMAIL, account.name, token, mGoogleSingInAccount.getDisplayName(), mGoogleSingInAccount.getPhotoUrl());
			} catch (Exception e) {
				e.printStackTrace();
				if (e instanceof UserRecoverableAuthException) {
					// Google's consent screen lets the user grant the mail scope; its result comes
					// back to onActivityResult.
					Intent consent = ((UserRecoverableAuthException) e).getIntent();
					runOnUiThread(() -> startActivityForResult(consent, RC_AUTHORIZATION));
				}
				// Returning null ends this attempt with the generic failure toast, since
				// mIsAccountExists stays false, even when the consent screen has opened. A granted
				// consent restarts sign-in through onActivityResult.
				return null;
			}
		}

		private User getInfoHotmail() {
			return createAccount(Mail.MAIL.HOTMAIL, mInput.email, mInput.pwd, "", null);
		}

		private User getInfoOutlook() {
			return createAccount(Mail.MAIL.OUTLOOK, mInput.email, mInput.pwd, "", null);
		}

		private User getOtherMail() {
			return createAccount(Mail.MAIL.OTHER, mInput.email, mInput.pwd, mInput.user, null);
		}


		/**
		 * Builds the User and rejects duplicates. When AppUtils.checkUser returns false the
		 * account counts as existing, so null is returned with mIsAccountExists set.
		 */
		private User createAccount(Mail.MAIL type, String email, String password, String name, Uri photoUrl) {
			// Hotmail, Outlook and Office365 pass an empty name, so their name comes from
			// MailUtils.getUsername on the email. A whitespace-only name is treated the same way.
			if (name == null || name.trim().equals("")) {
				name = MailUtils.getUsername(email);
			}
			User user = new User(email, password).setType(type.name()).setUser(name).setPhotoUrl(photoUrl);
			mIsAccountExists = !AppUtils.checkUser(user);
			if (mIsAccountExists) {
				return null;
			}
			return user;

		}

		/**
		 * Inserts the user through SQLUtils and puts its wrapper first in the in-memory account
		 * list.
		 */
		private void addToDatabase(User user) {
			MainApplication.getInstance().getListAccounts().add(0, new UserWrapper(SQLUtils.insertUser(user)));
		}

		@Override
		protected void onPostExecute(User user) {
			if (user == null) {
				hideProgressDialog();
				if (mIsAccountExists) {

					showTryAnotherDialog();
				} else {
					toastFailed();
				}

				return;
			} else {
				hideProgressDialog();
				// An OLD re-login uses an account that is already stored, so it is not inserted
				// again.
				if (mLoginStatus != STATUS.OLD) {
					addToDatabase(user);
				}
				// Binds the account just logged in, which addToDatabase has made the current one.
				Executors.newSingleThreadScheduledExecutor().execute(new ConnectTask(MainApplication.getInstance().getCurrentAccount(), true));

				// finish removes the login screen, so pressing back from MainActivity does not
				// return here.
				LoginActivity.openMainActivity(LoginActivity.this);
				finish();
			}

		}
	}

	/**
	 * Generic failure message. It is used when no User came back and the account was not a
	 * duplicate, or when Google sign-in yielded no account.
	 */
	private void toastFailed() {
		UXUtils.toast(this, getString(R.string.login_failed) + "!");
	}


	/**
	 * Shown when the chosen account is already stored, asking the user to try a different one.
	 */
	private void showTryAnotherDialog() {
		UXUtils.showSimpleDialog(this, getString(R.string.login) + " " + getString(R.string.unsuccessful), getString(R.string.try_another_one));
	}

}
