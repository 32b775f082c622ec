/*
 * Shows the current user's accounts in a RecyclerView and runs the flows that connect or remove
 * them. The list holds the two local entries, then each connected account, then one dimmed "add"
 * row per service in apps. Tapping an add row starts a connect flow. Facebook uses the SDK login,
 * Google uses a device account token, and other cases open a web auth activity. Each token goes
 * through addUserAccount to a server callback. The resulting account is merged into the stored
 * user and "refresh_accounts" is posted on EventBus, which the instance registered by get()
 * receives to rebuild its list and the host's tabs. The loading dialog field is shared by the
 * background flows and is only touched on the UI thread.
 */
package com.quarera.android.ui.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookLogin;
import com.facebook.login.LoginResult;
import com.quarera.android.tools.AccountsManager;
import com.quarera.android.tools.ActivityResultCodes;
import com.quarera.android.tools.Analytics;
import com.quarera.android.tools.DialogManager;
import com.quarera.android.tools.RPC;
import com.quarera.android.tools.SizeManager;
import com.quarera.android.tools.ToastManager;
import com.quarera.android.tools.Users;
import com.quarera.android.tools.imageloading.ImageLoaderManager;
import com.quarera.android.ui.SplashScreen;
import com.quarera.android.ui.WebAuthActivity_;
import com.quarera.android.widget.dialog.ContextMenuDialog;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.Action;
import com.quarera.common.datamodel.SimpleUser;
import com.quarera.common.datamodel.User;
import com.quarera.common.datamodel.UserAccount;
import com.quarera.common.enums.APP;
import com.quarera.common.enums.JCLASS;
import com.quarera.common.interfaces.Thumbable;
import com.quarera.common.tool.ToolException;
import com.quarera.common.tool.ToolString;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import de.greenrobot.event.EventBus;

import org.androidannotations.api.BackgroundExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AllTabFragment extends Fragment {
	private static final String TAG = AllTabFragment.class.getSimpleName();

	static final Logger LOG = LoggerFactory.getLogger(AllTabFragment.class);

	private SimpleUserAdapter mAdapter;
	/**
	 * Latest instance built by get(); onDestroy clears it only when it still points at the
	 * instance being destroyed.
	 */
	private static AllTabFragment mAllTabFragment;
	private AccountSelectionListener mAccountSelectionListener;
    /**
     * Counted in seconds, because the Google polling loop sleeps one second per pending pass.
     */
    private final static int MAX_WAIT_GOOGLE = 60;

	/**
	 * Loading dialog shown during a connect flow; showDialog replaces it and hideDialog dismisses
	 * it and sets it to null.
	 */
	private MaterialDialog dialog;

	public interface AccountSelectionListener {
		public void onAccountSelected(SimpleUser user);
	}

	/**
	 * Each call builds a new instance and overwrites the static reference. The previous instance
	 * is passed to EventBus.getDefault().unregister before the new one goes to EventBus.getDefault().register.
	 */
	public static AllTabFragment get(AccountSelectionListener listener) {
		if (mAllTabFragment != null) {
			EventBus.getDefault().unregister(mAllTabFragment);
		}
		mAllTabFragment = new AllTabFragment();
		mAllTabFragment.setAccountSelectionListener(listener);
		EventBus.getDefault().register(mAllTabFragment);
		return mAllTabFragment;
	}

	private RecyclerView mRecyclerView;

	public void setAccountSelectionListener(AccountSelectionListener accountSelectionListener) {
		mAccountSelectionListener = accountSelectionListener;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Instances never passed to get(), or already unregistered by a later get(), are not
		// registered, so the check skips them.
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		// Identity check so destroying an older instance does not clear the reference to a newer
		// one.
		if (mAllTabFragment == this) {
			mAllTabFragment = null;
		}
	}

	/**
	 * The order here sets the order of the add rows at the end of the list.
	 */
	public static final List<APP> apps = Arrays.asList(APP.FACEBOOK, APP.INSTAGRAM, APP.DROPBOX, APP.GOOGLE);

	/**
	 * Needs an attached context, since it reads string resources; it is first called when the
	 * adapter is built in onCreateView. Example: a user with one Dropbox account gives 2 local
	 * rows, 1 account row and 4 add rows, 7 in all.
	 */
	private List<SimpleUser> getSimpleUsers() {
        List<SimpleUser> users = new ArrayList<>();
        
        users.add(AccountsManager.getLocalPhotoAccount());
        users.add(AccountsManager.getLocalAlbumsAccount());
        
        for (UserAccount userAccounts : Users.getUser().getUserAccounts()) {
			users.add(new SimpleUser(userAccounts));
		}

		for (APP app : apps) {
			// The appId "add_account" is what the click handler tests to choose between adding and
			// selecting.
			SimpleUser su = new SimpleUser(app, "add_account");
			su.setType(SimpleUser.TYPE.add_account);

			su.setUserName(getContext().getString(R.string.service_photos, app.getSimpleName()));
			// Points the image loader at a drawable resource id rather than a web address.
			su.setBuddyIconUrl("drawable://" + AccountsManager.getAppImage(app));
			users.add(su);
		}

		return users;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRecyclerView = new RecyclerView(getContext());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		mAdapter = new SimpleUserAdapter();
		mRecyclerView.setAdapter(mAdapter);

		return mRecyclerView;
	}

	public class SimpleUserAdapter extends RecyclerView.Adapter<SimpleUserAdapter.MyViewHolder> {
		/**
		 * Built once when the adapter is created; refresh() replaces it as a whole.
		 */
		private List<SimpleUser> mSimpleUserList = getSimpleUsers();

		public void refresh() {
			mSimpleUserList = getSimpleUsers();
			notifyDataSetChanged();
		}

		@Override
		public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_account_thumb, parent, false);
			return new MyViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(MyViewHolder holder, int position) {
			SimpleUser user = mSimpleUserList.get(position);
			holder.username.setText(user.getThumbTitle());
			holder.app_img.setImageResource(AccountsManager.getAppImage(user.getApp()));
			// Add rows are drawn at half opacity so they read as actions, not accounts.
			holder.app_img.setAlpha(user.getType() == SimpleUser.TYPE.add_account ? 0.5f : 1f);
			
			switch (user.getApp()) {
            case FACEBOOK:
                holder.app_img.setBackgroundResource(R.drawable.accounts_circle_background_facebook);
                break;
            case INSTAGRAM:
                holder.app_img.setBackgroundResource(R.drawable.accounts_circle_background_instagram);
                break;
            case DROPBOX:
                holder.app_img.setBackgroundResource(R.drawable.accounts_circle_background_dropbox);
                break;
            case GOOGLE:
                holder.app_img.setBackgroundResource(R.drawable.accounts_circle_background_google_plus);
                break;
            case LOCAL:
                holder.app_img.setBackgroundResource(R.drawable.accounts_circle_background_device_photos);
                break;
            default:
                break;
            }
            
			// The tag carries the row's SimpleUser to the click handlers and to the Thumbable
			// check below.
			holder.itemView.setTag(user);

			// Only real connected accounts of external services get an avatar; local, QUARERA and
			// OTHER rows keep the thumb view as it was.
			if (user.getType() != SimpleUser.TYPE.fake && user.getType() != SimpleUser.TYPE.add_account) {
				if (user.getApp() != APP.LOCAL && user.getApp() != APP.QUARERA && user.getApp() != APP.OTHER) {
					holder.thumb_img.setVisibility(View.VISIBLE);
					if (holder.thumb_img != null && holder.itemView.getTag() instanceof Thumbable) {
					    // The avatar is requested as a square of 30 scaled units.
					    int imageSideSize = SizeManager.getScaledSize(30);
						ImageLoaderManager.loadUserAccountAvatar(holder.thumb_img, (Thumbable) holder.itemView.getTag(), imageSideSize, imageSideSize);
					}
				}
			} else {
			    // Matched by equals against a freshly built local albums entry, which swaps in the
			    // album icon and background.
			    if(user.equals(AccountsManager.getLocalAlbumsAccount())) {
	                holder.app_img.setImageResource(R.drawable.accounts_devicealbum);
                    holder.app_img.setBackgroundResource(R.drawable.accounts_circle_background_device_album);
			    }
                // Hidden so a recycled holder does not keep an avatar from an earlier row.
                holder.thumb_img.setVisibility(View.GONE);
			}

			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getTag() instanceof SimpleUser) {
						SimpleUser user = (SimpleUser) v.getTag();
						if (user.getAppId().equals("add_account")) {
							APP app = user.getApp();

							// With exactly one account of that service the user is asked to
							// confirm first; with zero or two or more accounts addApp runs at
							// once.
							if (Users.getUser().getUserAccounts(app).size() == 1) {
							    showAccountAlreadyConnected(app);
							} else {
							    addApp(app);
							}
						} else {
							// Assumes a listener was set, as get() does.
							mAccountSelectionListener.onAccountSelected(user);
						}
					}
				}
			});

			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (v.getTag() instanceof SimpleUser) {
						SimpleUser user = (SimpleUser) v.getTag();

						if (user.getType() != SimpleUser.TYPE.fake && user.getType() != SimpleUser.TYPE.add_account) {
							// Looks up the stored account by app and appId; the remove item is
							// only offered when it exists.
							final UserAccount userAccount = Users.getUser().getUserAccount(user.getApp(), user.getAppId());
							if (userAccount != null) {
								ContextMenuDialog menu = new ContextMenuDialog(getContext());
								menu.addItem(getContext().getString(R.string.remove_account, userAccount.getUserName(), userAccount.getApp().getSimpleName()), new Runnable() {
									@Override
									public void run() {
										ToastManager.toast(getContext().getString(R.string.removed_account, userAccount.getApp().getSimpleName(), userAccount.getUserName()));
										removeUserAccount(userAccount);
									}
								});
							}
						}
						
					} 

					// Returns false, so the long press is not reported as consumed.
					return false;
				}
			});
		}

		@Override
		public int getItemCount() {
			return mSimpleUserList.size();
		}

		public class MyViewHolder extends RecyclerView.ViewHolder {
			public TextView username;
			public ImageView app_img;
			public com.quarera.android.widget.ImageView thumb_img;

			public MyViewHolder(View v) {
				super(v);
				username = (TextView) v.findViewById(R.id.username);
				app_img = (ImageView) v.findViewById(R.id.app_img);
				thumb_img = (com.quarera.android.widget.ImageView) v.findViewById(R.id.thumb_img);
			}
		}

	}

    private void showAccountAlreadyConnected(final APP app) {
        // Cannot be dismissed by tapping outside; only the positive button goes on to addApp.
        new MaterialDialog.Builder(getContext())
                .cancelable(false)
                .content(getContext().getString( R.string.you_have_already_connected_your_accounts, app.getSimpleName(), app.getSimpleName()))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        addApp(app);
                    }
                })
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .show();
    }

	/**
	 * Runs on a background thread. The Facebook SDK login is used only while no Facebook account
	 * is connected, so a further Facebook account goes through the web auth activity. Google with
	 * device accounts shows a chooser; every other case starts the web auth activity for
	 * ACCOUNT_CONNECTED. The start is tracked after whichever branch ran.
	 */
	void addApp(final APP app) {
		BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if ((app == APP.FACEBOOK) && Users.getUser().getUserAccounts(app).isEmpty()) {
					showDialog(app);
					connectFacebook();
				} else {
					List<Account> accounts = AccountsManager.getAccountsWithEmail();
					if ((app == APP.GOOGLE) && !accounts.isEmpty()) {
						showGoogleAccounts(accounts);
					} else {
                        LOG.debug("app: " + app);

						Intent i = WebAuthActivity_
                                .intent(getContext())
                                .app(app)
                                .get();
	                    getActivity().startActivityForResult(i, ActivityResultCodes.ACCOUNT_CONNECTED);
					}
				}
				Analytics.trackStartAddAccount(app);
			}
		});
	}

	/**
	 * Does nothing when detached. A missing package only hides the dialog, and the SDK login is
	 * still started. On success the token goes to addUserAccount, whose finally block hides the
	 * dialog.
	 */
	void connectFacebook() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						getContext().getPackageManager().getApplicationInfo("com.facebook.katana", 0);
					} catch (PackageManager.NameNotFoundException e) {
                        LOG.debug("Facebook app not installed");
						hideDialog();
					}

					//Facebook
					FacebookLogin.logIn(getActivity(), new FacebookCallback<LoginResult>() {
						@Override
						public void onSuccess(LoginResult result) {
                            LOG.debug("Facebook login onSuccess " + result);
							addUserAccount(APP.FACEBOOK, result.getAccessToken().getToken());
						}

						@Override
						public void onCancel() {
							LOG.warn("User canceled Facebook login");
							hideDialog();
						}

						@Override
						public void onError(FacebookException error) {
							LOG.warn(error.getClass().getSimpleName() + " " + error.getMessage());
							hideDialog();
						}
					});
				}
			});
		}
	}

	/**
	 * i counts attempts: the first call passes 0, and a timed-out attempt calls again with 1,
	 * which cannot retry again because only i <= 0 retries.
	 */
	protected void connectGoogle(final Account account, final int i) {
		BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				showDialog(APP.GOOGLE);
				// The one-slot array lets the callback and the polling loop share the token. The
				// AtomicBoolean makes parseResult run once, whichever side sees completion first.
				final String[] tokenContainer = new String[1];
				final AtomicBoolean parsed = new AtomicBoolean(false);
				AccountManagerFuture<Bundle> accountManagerFuture = AccountManager.get(getContext())
                        .getAuthToken(
                        account,
                        "oauth2:" + APP.GOOGLE.getoAuth2().getScope(),
                        null, getActivity(),
                        new AccountManagerCallback<Bundle>() {
                            @Override
                            public void run(AccountManagerFuture<Bundle> future) {
                                if (parsed.compareAndSet(false, true)) {
                                    parseResult(tokenContainer, future, account);
                                }
                            }
                        },
                        null);

				// Example: if nothing arrives, 60 passes of one second each bring timeWaited to 60
				// and the loop stops.
				int timeWaited = 0;
				// timeWaited grows on every pending pass. A cancelled or finished future ends the
				// loop.
				while (tokenContainer[0] == null && timeWaited < MAX_WAIT_GOOGLE) {
					if (accountManagerFuture.isCancelled()) {
						LOG.info("Google add account task canceled");
						break;
					} else if (accountManagerFuture.isDone()) {
						if (parsed.compareAndSet(false, true)) {
							parseResult(tokenContainer, accountManagerFuture, account);
						}
						break;
					} else {
						try {
                            LOG.debug("waited " + timeWaited + " sec for Google response");
							Thread.sleep(1000);
						} catch (InterruptedException ignored) {
						}
					}
					timeWaited++;
				}

				// Hides the dialog on every outcome; onGoogleTokenFirst then runs on its own
				// thread.
				hideDialog();
				// A break skips the increment, so a cancelled or finished attempt ends below the
				// limit and is not retried. Example: a cancel seen on pass 5 leaves timeWaited at
				// 5.
				if (!(timeWaited < MAX_WAIT_GOOGLE) && i <= 0) {
					//Try google account login 2 time
                    LOG.info("waited 60 sec, retrying");
					connectGoogle(account, i + 1);
				}
			}
		});
	}

	/**
	 * Called only after the future has finished, by the callback or the loop. A cancel is logged
	 * as a warning, any other failure as an error, and both hide the dialog.
	 */
	void parseResult(final String[] tokenContainer, AccountManagerFuture<Bundle> accountManagerFuture, Account account) {
		try {
			tokenContainer[0] = accountManagerFuture.getResult().getString(AccountManager.KEY_AUTHTOKEN);
            // The token itself is masked in the log.
            LOG.debug("token:" + (tokenContainer[0] != null ? "[hidden]" : "null") + ", " + accountManagerFuture.getResult().keySet());
			onGoogleTokenFirst(account, tokenContainer[0]);
		} catch (android.accounts.OperationCanceledException e) {
			LOG.warn("user cancelled getAuthToken");
			hideDialog();
		} catch (Throwable throwable) {
			LOG.error("error while getAuthToken", throwable);
			hideDialog();
		}
	}

	/**
	 * A blocking network call, run here only from background threads. The token counts as valid
	 * when a body was read and it lacks "invalid_token"; an IOException leaves the result false.
	 */
	static boolean checkGoogleToken(String token) {
		boolean isValidToken = false;
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder()
                .url("https://accounts.google.com/o/oauth2/tokeninfo?access_token=" + token).get().build();
		Call futureCall = client.newCall(request);
		Response response;
		String iString;
		try {
			response = futureCall.execute();
			iString = response.body().string();
            LOG.debug("tokeninfo : " + iString);
			if (iString != null && !iString.contains("invalid_token"))
				isValidToken = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return isValidToken;
	}

	/**
	 * A valid token goes straight on. Otherwise the cached token is invalidated and a new one is
	 * fetched with a blocking call, with failure notification on, and that one is passed on
	 * unchecked.
	 */
	void onGoogleTokenFirst(final Account account, final String token) {
		BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				boolean isValidToken = checkGoogleToken(token);
				if (isValidToken) {
					addUserAccount(APP.GOOGLE, token);
				} else {
					AccountManager accountManager = AccountManager.get(getContext());
					accountManager.invalidateAuthToken(account.type, token);
					try {
						String freshTokenNameKey = AccountManager.get(getContext()).blockingGetAuthToken(account, "oauth2:" + APP.GOOGLE.getoAuth2().getScope(), true);
						addUserAccount(APP.GOOGLE, freshTokenNameKey);
					} catch (android.accounts.OperationCanceledException e) {
						hideDialog();
						LOG.warn("user cancelled getAuthToken");
					} catch (Throwable throwable) {
						hideDialog();
						ToastManager.toast(R.string.an_error_occured_please_try_again);
						LOG.error("error while creating a user\n" + ToolException.stack2string(throwable));
					}
				}
			}
		});
	}

	/**
	 * Builds the chooser on the UI thread: one item per device account, each starting
	 * connectGoogle at attempt 0, then an item that opens web auth with request code 0.
	 */
	void showGoogleAccounts(final List<Account> accounts) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ContextMenuDialog contextMenuDialog = new ContextMenuDialog(getContext());
					for (final Account account : accounts) {
						contextMenuDialog.addItem(account.name, new Runnable() {
							@Override
							public void run() {
								connectGoogle(account, 0);
							}
						});
					}
					contextMenuDialog.addItem(getContext().getString(R.string.other_email), new Runnable() {
						@Override
						public void run() {
							//Other google login
                            Intent i = WebAuthActivity_
                                    .intent(getContext())
                                    .app(APP.GOOGLE)
                                    .get();
							getActivity().startActivityForResult(i, 0);
						}
					});
				}
			});
		}
	}

	/**
	 * No-op when detached. Any earlier dialog is dismissed first, so the field refers to at most
	 * one shown loading dialog.
	 */
	void showDialog(final APP app) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (dialog != null) {
						dialog.dismiss();
					}

					String content = getContext().getString(R.string.quarera_is_checking_your_credentials, app.getSimpleName());
					dialog = DialogManager.showLoadingDialog(getContext(), content, true);
				}
			});
		}
	}

	/**
	 * Clearing the field makes a repeat call harmless; failures while dismissing are logged and
	 * swallowed.
	 */
	void hideDialog() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (dialog != null) {
							dialog.dismiss();
						}
						dialog = null;
					} catch (Throwable throwable) {
						LOG.error(ToolException.stack2string(throwable));
					}
				}
			});
		}
	}

	/**
	 * With an authentication token for this credential, we doDataCallback on it to get a user account.
	 *
	 * @param app   The Credential app.
	 * @param token The authentication token.
	 */
	void addUserAccount(final APP app, final String token) {
		BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (ToolString.isNotBlank(token)) {
						// The app name is lowercased with Locale.ENGLISH, so names containing "I"
						// such as FACEBOOK are not altered under a locale with a dotless i.
						String callbackUrl = ToolString.toUrl("auth", "data_callback", app.toString().toLowerCase(Locale.ENGLISH));
						// The token is passed as the androidToken query parameter.
						callbackUrl += "?androidToken=" + token;
						Object object = RPC.doDataCallback(callbackUrl);
                        LOG.debug(app + " doDataCallback object : " + object);

						UserAccount userAccount = null;
						// The server may return a whole User, which replaces the current user and
						// yields an account only when exactly one of that app exists, or a single
						// UserAccount.
						if (object instanceof User) {
							User user = (User) object;
							Users.setCurrentUser(user, false);
							if (user.getUserAccounts(app).size() == 1) {
								userAccount = user.getUserAccounts(app).iterator().next();
							}

						} else if (object instanceof UserAccount) {
							userAccount = (UserAccount) object;
						}

						if (userAccount != null) {
							onNewUserAccount(userAccount);
						}

						// Tracked whenever the callback returns without throwing, even when no
						// account was extracted.
						Analytics.trackUserAccountAdded(app);

					} else {
						LOG.warn("addUserAccount null token!");
					}
				} catch (Throwable throwable) {
					LOG.error(ToolException.stack2string(throwable));
					ToastManager.toast(throwable.getMessage());
				} finally {
					// Runs on every path, including a blank token and a failure.
					hideDialog();
				}

			}
		});
	}

	/**
	 * Merges the account into the current user on a background thread, persists the user and posts
	 * the refresh event. It is also reached from EventBus when a UserAccount is posted.
	 */
	void onNewUserAccount(final UserAccount userAccount) {
		BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				User user = Users.getUser();

				// Skip tracking when the account is already known
				boolean needTrackAdd = true;
				// A user with exactly one account is always tracked. Otherwise tracking is skipped
				// when the same app and appId is already stored. Example: a user with a Dropbox
				// and a Google account receiving that Google account again is not tracked.
				if (user.getUserAccounts().size() != 1) {
					UserAccount userAccountOld = user.getUserAccount(userAccount.getApp(), userAccount.getAppId());
					if (userAccountOld != null) {
						needTrackAdd = false;
					}
				}

				user.addAccount(userAccount);
				Users.persistCurrentUser();
				if (needTrackAdd) {
					Analytics.trackUserAccountAdded(userAccount.getApp());
				}

                Log.d(TAG, "onEventMainThread: refresh send");
				// Received on the main thread by onEventMainThread of the registered instance.
				EventBus.getDefault().post("refresh_accounts");
			}
		});
	}

	public static void removeUserAccount(UserAccount userAccount) {
		removeUserAccount(userAccount, null);
	}

	public static void removeUserAccount(final UserAccount userAccount, final MaterialDialog loadingDialog) {
		BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				User user = Users.getUser();

				// Cloned before removal so the server action still carries the removed account's
				// data.
				final UserAccount userAccountRemoved = userAccount.clone();

				user.removeUserAccount(userAccount.getApp(), userAccount.getAppId());
				Users.persistCurrentUser();

				// One Action records both the removal of the account and the change to the user's
				// userAccounts field, and it is sent in a single doActions call.
				Action action = new Action(Action.TYPE.REMOVE, userAccountRemoved, UserAccount.class, UserAccount.FIELD.all, userAccountRemoved.getId());
				action.add(User.class, User.FIELD.userAccounts, user.getId());

				RPC.getRpcService().doActions(JCLASS.User, Arrays.asList(action));
				Analytics.trackRemoveAccount(userAccount);

				if (userAccountRemoved.getApp() == APP.FACEBOOK) {
					// Removing a Facebook account also ends the SDK login session.
					FacebookLogin.logOut();
				}

                Log.d(TAG, "onEventMainThread: refresh send");
				EventBus.getDefault().post("refresh_accounts");

				// A caller's dialog is dismissed last, after the refresh has been posted.
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
			}
		});
	}

	/**
	 * EventBus calls onEventMainThread on the main thread for each posted String; only
	 * "refresh_accounts" acts.
	 */
	public void onEventMainThread(String msg) {
		if ("refresh_accounts".equals(msg)) {
			refreshAccounts();
            Log.d(TAG, "onEventMainThread: refresh receive");
		}
	}

	/**
	 * A posted UserAccount takes the same merge path as one returned by the server.
	 */
	public void onEventMainThread(UserAccount account) {
		onNewUserAccount(account);
	}

	public void refreshAccounts() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mAdapter.refresh();

					((SplashScreen) getActivity()).refreshTabs();
				}
			});
		}
	}
}
