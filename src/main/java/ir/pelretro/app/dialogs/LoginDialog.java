/*
 * Shows an email and password login dialog that can also hand off to registration, password reset
 * or an external sign-in flow through local broadcasts. Login validates the form, swaps to the
 * wait frame, blocks outside-touch cancel and posts the credentials with a tag so onStop can
 * cancel the request. A successful reply is saved to the default shared preferences and announced
 * as a login-success mainEvent. The event stored in the arguments by newInstance is then
 * broadcast, and the dialog closes. Failures restore the form and show a toast, while the waiting
 * and isDismissable flags decide whether onDismiss reaches the base class.
 */
package ir.pelretro.app.dialogs;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import ir.pelretro.app.Constants;
import ir.pelretro.app.DataClasses.LoginData;
import ir.pelretro.app.R;
import ir.pelretro.app.Utilities;
import ir.pelretro.app.utils.Prefs;
import ir.sollero.NetMan.MyGson;
import ir.sollero.NetMan.NetMan;

public class LoginDialog extends DialogFragment
{
	private EditText emailInput;
	private View loginButton;
	private EditText passwordInput;
	private String password;
	private String email;
	private IntentFilter intentFilter = new IntentFilter("uiEvent");
	private View gSignIn;
	private boolean isDismissable = false;
	private View loginFrame;
	private View loginWaitFrame;
	private boolean waiting = false;


	/**
	 * A null bundle leaves the arguments unset, so executeGoAfterEvent and the register and
	 * sign-in handlers forward nothing.
	 */
	public static LoginDialog newInstance(Bundle args)
	{
		LoginDialog ld = new LoginDialog();
		if (args != null)
			ld.setArguments(args);
		return ld;
	}

	/**
	 * Stores the event to replay after a successful login; executeGoAfterEvent reads both ints
	 * back.
	 */
	public static LoginDialog newInstance(int eventId, int subEventId)
	{
		Bundle b = new Bundle();
		b.putInt("eventId", eventId);
		b.putInt("subEventId", subEventId);
		LoginDialog ld = new LoginDialog();
		ld.setArguments(b);
		return ld;
	}

	/**
	 * This calls the fragment's own dismiss(), so isDismissable is set and onDismiss reaches the
	 * base class.
	 */
	BroadcastReceiver uiEventReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getIntExtra("event", 0) == Constants.EVENT_DISMISS_DIALOG)
				if (getDialog() != null && getDialog().isShowing())
					dismiss();
		}
	};

	@Override
	public void onStart()
	{
		super.onStart();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(uiEventReceiver, intentFilter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The style is read when the dialog is created, which is after onCreate.
		setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialogTheme);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uiEventReceiver);
		// Cancels requests tagged with LoginDialog.class, the tag the login call sets.
		NetMan.with(getActivity()).cancel(LoginDialog.class);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final Context c = getActivity();
		getDialog().getWindow().requestFeature(Window.FEATURE_PROGRESS);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(true);
		getDialog().getWindow().getAttributes().windowAnimations = R.style.dialogAnimation;


		View v = inflater.inflate(R.layout.login_dialog, container, false);

		loginButton = v.findViewById(R.id.loginLogin);
		emailInput = (EditText) v.findViewById(R.id.loginEmailInput);
		passwordInput = (EditText) v.findViewById(R.id.loginPasswordInput);
		loginFrame = v.findViewById(R.id.loginFrame);
		loginWaitFrame = v.findViewById(R.id.loginWaitFrame);
		gSignIn = v.findViewById(R.id.loginGoogleSignIn);

		TextView register = (TextView) v.findViewById(R.id.loginRegister);
		TextView resetPass = (TextView) v.findViewById(R.id.loginResetPassword);

		Utilities.applyEnglishFont(c, emailInput);
		Utilities.applyEnglishFont(c, passwordInput);

		register.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent("uiEvent");
				i.putExtra("event", Constants.EVENT_SHOW_DIALOG);
				i.putExtra("dialog", Constants.DIALOG_REGISTER);
				// Forwards this dialog's arguments under args when present, and then this dialog
				// closes.
				if (getArguments() != null)
					i.putExtra("args", getArguments());
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
				dismiss();
			}
		});

		resetPass.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent("uiEvent");
				// Requests the notice dialog in email mode, with the reset-request URI and the
				// enterEmail prompt, and then closes this dialog.
				i.putExtra("event", Constants.EVENT_SHOW_DIALOG).putExtra("dialog", Constants.DIALOG_NOTICE).putExtra("mode", Constants.NOTICE_EMAIL).putExtra("uri", "https://api.service.example/service/user/password/reset-request").putExtra("messageId", R.string.enterEmail);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
				dismiss();
			}
		});

		gSignIn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent("mainEvent");
				i.putExtra("event", Constants.EVENT_GOOGLE_SIGNIN);
				if (getArguments() != null)
					i.putExtra("args", getArguments());
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
				// Only the wait frame is shown here; outside-touch cancel stays enabled, and with
				// waiting set a dismissal still reaches super.onDismiss.
				setLoading();
			}
		});

		passwordInput.setSelectAllOnFocus(true);
		// The listener is attached only from API 17. It aligns the password field left once it has
		// text and right when empty, so typing one character switches it to left and deleting that
		// character switches it back.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			passwordInput.addTextChangedListener(new TextWatcher()
			{

				@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
				@Override
				public void onTextChanged(CharSequence c, int start, int before, int count)
				{
					if (c.length() > 0)
						passwordInput.setGravity(Gravity.LEFT);
					else
						passwordInput.setGravity(Gravity.RIGHT);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void afterTextChanged(Editable s)
				{
				}
			});

		loginButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// getFormErrors also copies the fields into email and password, which the request
				// below reads, so it must run first.
				String validate = getFormErrors();
				if (validate == null)
				{
					setLoading();
					// Blocks outside-touch cancel while the request runs. Each response path that
					// keeps the dialog open restores it, checking getDialog() because the reply
					// may arrive after the dialog is gone.
					getDialog().setCanceledOnTouchOutside(false);
					NetMan.with(getActivity()).load("https://api.service.example/service/user/login").addParameter("email", email).addParameter("password", password).setTag(LoginDialog.class).setListener(new Response.Listener<String>()
					{
						@Override
						public void onResponse(String res)
						{
							// An unparseable reply is shown as a connection error, like a network
							// failure.
							LoginData response = MyGson.parse(res, LoginData.class);
							if (response == null)
							{
								setLoaded();
								if (getDialog() != null)
									getDialog().setCanceledOnTouchOutside(true);
								Toast.makeText(getActivity(), R.string.connectionError, Toast.LENGTH_SHORT).show();
							}
							else if (response.result)
							{
								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
								Prefs.saveLoginData(prefs, response);
								Intent i = new Intent("mainEvent");
								i.putExtra("event", Constants.EVENT_LOGIN_SUCCESS);
								LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
								// The login data is saved before the success broadcast goes out,
								// and the stored follow-up event is sent before the dialog closes.
								executeGoAfterEvent();
								dismiss();
							}
							else
							{
								String errorMessage = evaluateError((int) response.errorCode);
								Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
								setLoaded();
								if (getDialog() != null)
									getDialog().setCanceledOnTouchOutside(true);
							}
						}
					}).setErrorListener(new Response.ErrorListener()
					{
						@Override
						public void onErrorResponse(VolleyError error)
						{
							setLoaded();
							if (getDialog() != null)
								getDialog().setCanceledOnTouchOutside(true);
							Toast.makeText(getActivity(), R.string.connectionError, Toast.LENGTH_SHORT).show();
						}
					}).commit();
				}
				else
					Toast.makeText(getActivity(), validate, Toast.LENGTH_LONG).show();
			}
		});

		return v;
	}

	private void setLoading()
	{
		loginFrame.setVisibility(View.GONE);
		loginWaitFrame.setVisibility(View.VISIBLE);
		waiting = true;
	}

	private void setLoaded()
	{
		loginWaitFrame.setVisibility(View.GONE);
		loginFrame.setVisibility(View.VISIBLE);
		waiting = false;
	}


	/**
	 * Maps server error codes to messages; any code other than the three handled ones gets the
	 * generic login error.
	 */
	private String evaluateError(int err)
	{
		String message;
		switch (err)
		{
			case Constants.ERROR_EMAIL_EXISTS:
			{
				message = getString(R.string.errorEmailExists);
				break;
			}
			case Constants.ERROR_INVALID_EMAIL:
			{
				message = getString(R.string.errorInvalidEmail);
				break;
			}
			case Constants.ERROR_UNVERIFIED_USER:
			{
				message = getString(R.string.errorUnverifiedUser);
				break;
			}
			default:
				message = getString(R.string.errorLogin);
		}
		return message;
	}

	/**
	 * Returns null when both fields pass, otherwise all messages joined with newlines. Each field
	 * adds at most one message: an empty email skips the pattern check and an empty password skips
	 * the length rule. That rule accepts 6 to 30 characters, so a 5-character password adds the
	 * length message while one of 30 passes.
	 */
	private String getFormErrors()
	{
		password = passwordInput.getText().toString();
		email = emailInput.getText().toString();

		boolean error = false;
		StringBuilder sb = new StringBuilder();

		if (email.isEmpty())
		{
			sb.append(getResources().getString(R.string.errorEmptyEmail)).append("\n");
			error = true;
		}
		else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
		{
			sb.append(getString(R.string.errorInvalidEmail)).append("\n");
			error = true;
		}

		if (password.isEmpty())
		{
			sb.append(getResources().getString(R.string.errorEmptyPassword)).append("\n");
			error = true;
		}
		else if (password.length() < 6 || password.length() > 30)
		{
			sb.append(getResources().getString(R.string.errorPasswordLength)).append("\n");
			error = true;
		}

		return error ? sb.toString() : null;
	}

	/**
	 * Bundle.getInt yields 0 for a missing key, so arguments from newInstance(Bundle) without
	 * these keys send event 0. With EVENT_SHOW_DIALOG, the sub-event id is put under dialog, the
	 * key the other handlers here use to request dialogs.
	 */
	private void executeGoAfterEvent()
	{
		Bundle args = getArguments();
		if (args != null)
		{
			int eventId = args.getInt("eventId");
			int subEventId = args.getInt("subEventId");
			String subEvent = null;
			if (eventId == Constants.EVENT_SHOW_DIALOG)
				subEvent = "dialog";

			Intent i = new Intent("uiEvent");
			i.putExtra("event", eventId).putExtra(subEvent, subEventId);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
		}
	}

	/**
	 * Sets isDismissable before closing so onDismiss passes through; any exception from the base
	 * dismiss is ignored.
	 */
	@Override
	public void dismiss()
	{
		try
		{
			isDismissable = true;
			super.dismiss();
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * super.onDismiss is skipped when the dialog closes by another route while the form is showing
	 * and dismiss() was never called.
	 */
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		if (isDismissable || waiting)
			super.onDismiss(dialog);
	}

	/**
	 * Cancelling goes through dismiss() so that isDismissable is set and onDismiss completes.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		dismiss();
	}
}
