/*
 * Shows a sign-up form in a dialog, checks the name, email and password locally, then posts them
 * with NetMan and reacts to the parsed reply. Other dialogs are requested by sending "uiEvent"
 * local broadcasts, and the dialog listens on the same action so a dismiss event closes it while
 * it is started. The arguments bundle carries an eventId/subEventId pair, which is broadcast again
 * after a successful sign-up and is forwarded to the login dialog and to the Google sign-in event.
 * setLoading and setLoaded swap the form and wait frames and keep the waiting flag, which,
 * together with isDismissable, decides whether onDismiss reaches the superclass.
 */
package ir.pelretro.app.dialogs;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import ir.pelretro.app.Constants;
import ir.pelretro.app.DataClasses.RegisterResponse;
import ir.pelretro.app.R;
import ir.pelretro.app.Utilities;
import ir.sollero.NetMan.MyGson;
import ir.sollero.NetMan.NetMan;

public class RegisterDialog extends DialogFragment {
    private EditText nameInput, emailInput, passwordInput;
    private View registerFrame, registerWaitFrame, registerButton, gSignIn;

    /**
     * Filled by getFormErrors from the inputs and read when the register request is built, so
     * validation must run before the request.
     */
    private String email, name, password;
    private IntentFilter intentFilter = new IntentFilter("uiEvent");
    /**
     * waiting is true between setLoading and setLoaded, and isDismissable is set only by
     * dismiss(). onDismiss needs one of them to be true before it passes to the superclass.
     */
    private boolean isDismissable = false, waiting = false;

    /**
     * Registered in onStart and unregistered in onStop, so dismiss events are acted on only while
     * the fragment is started. A missing "event" extra reads as 0 and matches no case.
     */
    BroadcastReceiver uiEvent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int event = intent.getIntExtra("event", 0);
            switch (event) {
                case Constants.EVENT_DISMISS_DIALOG:
                    // getDialog() may be null or already hidden, and dismiss is skipped in either
                    // case.
                    if (getDialog() != null && getDialog().isShowing())
                        dismiss();
                    break;
            }
        }
    };

    /**
     * With null args no bundle is set, so getArguments() stays null. The login and Google buttons
     * then forward nothing, and no follow-up event is sent after success.
     */
    public static RegisterDialog newInstance(Bundle args) {
        RegisterDialog rd = new RegisterDialog();
        if (args != null)
            rd.setArguments(args);
        return rd;
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(uiEvent, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uiEvent);
        // Drops any pending register request, matched by the class tag set on it, so its listeners
        // do not run after the dialog stops.
        NetMan.with(getActivity()).cancel(RegisterDialog.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Context c = getActivity();
        // Features must be requested before the dialog gets its content, which DialogFragment sets
        // from the view returned here.
        getDialog().getWindow().requestFeature(Window.FEATURE_PROGRESS);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.dialogAnimation;
        View v = inflater.inflate(R.layout.register_dialog, container, false);
        registerButton = v.findViewById(R.id.registerRegister);
        nameInput = (EditText) v.findViewById(R.id.registerNameInput);
        emailInput = (EditText) v.findViewById(R.id.registerEmailInput);
        passwordInput = (EditText) v.findViewById(R.id.registerPasswordInput);
        registerFrame = v.findViewById(R.id.registerFrame);
        registerWaitFrame = v.findViewById(R.id.registerWaitFrame);
        gSignIn = v.findViewById(R.id.registerGoogleSignIn);
        View login = v.findViewById(R.id.registerLogin);
        View resend = v.findViewById(R.id.registerResend);

        Utilities.applyEnglishFont(c, nameInput);
        Utilities.applyEnglishFont(c, emailInput);
        Utilities.applyEnglishFont(c, passwordInput);
        // Opens the login dialog in place of this one and passes the same arguments, so the
        // follow-up event is kept.
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent("uiEvent");
                i.putExtra("event", Constants.EVENT_SHOW_DIALOG);
                i.putExtra("dialog", Constants.DIALOG_LOGIN);
                if (getArguments() != null) {
                    i.putExtra("args", getArguments());
                }
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
                dismiss();
            }
        });
        // Asks for a notice dialog in email mode, carrying the verification-email endpoint and a
        // prompt string id, then closes this dialog.
        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent("uiEvent");
                i.putExtra("event", Constants.EVENT_SHOW_DIALOG).putExtra("dialog", Constants.DIALOG_NOTICE).putExtra("mode", Constants.NOTICE_EMAIL).putExtra("uri",
                        "https://api.beeptunes.com/service/user/send-verification-email").putExtra(
                        "messageId", R.string.enterEmail);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
                dismiss();
            }
        });

        // Uses the separate "mainEvent" action, not "uiEvent". The dialog is not dismissed here;
        // it switches to the wait frame, and the waiting flag lets a later dismissal pass
        // onDismiss.
        gSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent("mainEvent");
                i.putExtra("event", Constants.EVENT_GOOGLE_SIGNIN);
                if (getArguments() != null) {
                    i.putExtra("args", getArguments());
                }
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
                setLoading();
            }
        });

        passwordInput.setSelectAllOnFocus(true);
        // The field is left-aligned while it holds text and right-aligned when empty. The watcher
        // is attached only from API 17.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            passwordInput.addTextChangedListener(new TextWatcher() {
                @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() > 0)
                        passwordInput.setGravity(Gravity.LEFT);
                    else
                        passwordInput.setGravity(Gravity.RIGHT);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // null means every field passed. Otherwise it is the newline-joined error text,
                // shown in a long toast.
                String validate = getFormErrors();
                if (validate == null) {
                    setLoading();
                    // Outside touches cannot close the dialog while the request is in flight. Each
                    // failure branch below turns this back on.
                    getDialog().setCanceledOnTouchOutside(false);
                    NetMan.with(getActivity()).
                            load("https://api.beeptunes.com/service/user/register").
                            addParameter("firstname", name).
                            addParameter("email", email).
                            addParameter("password", password).
                            setTag(RegisterDialog.class).
                            setListener(new Response.Listener<String>() {
                                @Override
                                public void onResponse(String res) {
                                    // A null parse result is handled the same way as a network
                                    // failure.
                                    RegisterResponse response = MyGson.parse(res, RegisterResponse.class);
                                    if (response == null) {
                                        setLoaded();
                                        Dialog d = getDialog();
                                        if (d != null)
                                            getDialog().setCanceledOnTouchOutside(true);
                                        Toast.makeText(getActivity(), R.string.connectionError, Toast.LENGTH_SHORT).show();
                                    } else if (response.success) {
                                        // On success a notice with the success message is
                                        // requested first, then the follow-up event from the
                                        // arguments is sent, and then this dialog closes.
                                        Intent i = new Intent("uiEvent");
                                        i.putExtra("event", Constants.EVENT_SHOW_DIALOG);
                                        i.putExtra("dialog", Constants.DIALOG_NOTICE);
                                        i.putExtra("messageId", R.string.registerSuccessful);
                                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
                                        executeGoAfterEvent();
                                        dismiss();
                                    } else {
                                        // When the server rejects the data, the error is reported,
                                        // the form comes back and outside touches may close the
                                        // dialog again.
                                        evaluateError(response.errorCode);
                                        setLoaded();
                                        Dialog d = getDialog();
                                        if (d != null)
                                            getDialog().setCanceledOnTouchOutside(true);
                                    }
                                }
                            }).setErrorListener(new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            setLoaded();
                            if (getDialog() != null)
                                getDialog().setCanceledOnTouchOutside(true);
                            Toast.makeText(getActivity(), R.string.connectionError, Toast.LENGTH_SHORT).show();
                        }
                    }).commit();
                } else {
                    Toast.makeText(getActivity(), validate, Toast.LENGTH_LONG).show();
                }

            }
        });
        return v;
    }

    /**
     * Hides the form, shows the wait frame and marks a request as pending.
     */
    private void setLoading() {
        registerFrame.setVisibility(View.GONE);
        registerWaitFrame.setVisibility(View.VISIBLE);
        waiting = true;
    }

    private void setLoaded() {
        registerWaitFrame.setVisibility(View.GONE);
        registerFrame.setVisibility(View.VISIBLE);
        waiting = false;
    }

    /**
     * Maps a server error code to feedback for the user. An existing email opens a notice dialog
     * in login mode and returns early with no toast. An invalid email or any other code shows a
     * long toast, and the form stays open.
     */
    private void evaluateError(int err) {
        String message;
        switch (err) {
            case Constants.ERROR_INVALID_EMAIL:
                message = getResources().getString(R.string.errorInvalidEmail);
                break;
            case Constants.ERROR_EMAIL_EXISTS:
                Intent i = new Intent("uiEvent");
                i.putExtra("event", Constants.EVENT_SHOW_DIALOG).putExtra("dialog", Constants.DIALOG_NOTICE).putExtra("mode", Constants.NOTICE_LOGIN).putExtra(
                        "messageId", R.string.errorEmailExists);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
                return;
            default:
                message = getResources().getString(R.string.errorRegGeneral);
        }
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

    }

    /**
     * Copies the three inputs into fields and collects one message per failing field. The limits
     * are: name 1 to 30 chars, an email matching Patterns.EMAIL_ADDRESS, and a password of 6 to 30
     * chars. For example, name "ab", an empty email and password "abc" give two lines, the
     * empty-email and password-length messages, each ending in a newline.
     */
    private String getFormErrors() {
        name = nameInput.getText().toString();
        password = passwordInput.getText().toString();
        email = emailInput.getText().toString();
        boolean error = false;
        StringBuilder sb = new StringBuilder();
        if (name.isEmpty()) {
            sb.append(getResources().getString(R.string.errorEmptyName)).append("\n");
            error = true;
        } else if (name.length() > 30) {
            sb.append(getResources().getString(R.string.errorNameLength)).append("\n");
            error = true;
        }
        if (email.isEmpty()) {
            sb.append(getResources().getString(R.string.errorEmptyEmail)).append("\n");
            error = true;
        } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            sb.append(getString(R.string.errorInvalidEmail)).append("\n");
            error = true;
        }
        if (password.isEmpty()) {
            sb.append(getResources().getString(R.string.errorEmptyPassword)).append("\n");
            error = true;
        } else if (password.length() < 6 || password.length() > 30) {
            sb.append(getResources().getString(R.string.errorPasswordLength)).append("\n");
            error = true;
        }
        return error ? sb.toString() : null;

    }

    /**
     * Broadcasts the follow-up event stored in the arguments again. eventId and subEventId read 0
     * when absent. When eventId is EVENT_SHOW_DIALOG, subEventId goes under the "dialog" key, the
     * same key the other show-dialog broadcasts here use.
     */
    private void executeGoAfterEvent() {
        Bundle args = getArguments();
        if (args != null) {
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

    @Override
    public void dismiss() {
        // The flag is set before super.dismiss so the onDismiss it triggers reaches the
        // superclass. Any exception from the dismissal is caught and ignored.
        try {
            isDismissable = true;
            super.dismiss();
        } catch (Exception e) {
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Dismissals that come neither through dismiss() nor during a pending request stop here
        // and skip the superclass handling.
        if (isDismissable || waiting) {
            super.onDismiss(dialog);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A back press or outside touch cancels the dialog. Routing it through dismiss() sets
        // isDismissable, so the dismissal passes onDismiss.
        super.onCancel(dialog);
        dismiss();
    }
}
