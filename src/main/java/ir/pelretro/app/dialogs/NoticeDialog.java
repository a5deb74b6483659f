/*
 * Shows a one-message alert whose buttons depend on an integer mode, and turns button presses into
 * activity launches, local broadcasts or a network request. Static factories pack the message,
 * mode, uri, cancel flag or an inner bundle into the fragment arguments, and onCreateDialog reads
 * them back to build an AlertDialog with the matching buttons. Most buttons do not act on other
 * screens directly but send LocalBroadcastManager intents on the uiEvent, mainEvent or playerEvent
 * actions for receivers elsewhere to handle. Every button path except the one in mode 10 ends in
 * the overridden dismiss, which sets a flag that onDismiss checks before letting the fragment
 * finish its own dismissal.
 */
package ir.pelretro.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import ir.pelretro.app.AppConfig;
import ir.pelretro.app.Constants;
import ir.pelretro.app.DataClasses.Success;
import ir.pelretro.app.R;
import ir.pelretro.app.Utilities;
import ir.sollero.NetMan.MyGson;
import ir.sollero.NetMan.NetMan;

public class NoticeDialog extends DialogFragment {

    /**
     * Holds the AlertDialog built by the latest onCreateDialog call.
     */
    AlertDialog d;
    /**
     * Set only by dismiss. While it is false, onDismiss skips the fragment's own dismissal
     * handling, so a dialog that closes without going through dismiss leaves the fragment side
     * alone.
     */
    boolean isDismissable=false;


    /**
     * Builds a plain notice with no mode argument, so onCreateDialog falls back to mode 0 and
     * shows one OK button. A zero title is replaced by the generic notice string resource.
     */
    public static NoticeDialog newInstance(int title, int message) {
        NoticeDialog nd = new NoticeDialog();
        Bundle args = new Bundle();
        if (title == 0) {
            args.putInt("titleId", R.string.notice);
        } else {
            args.putInt("titleId", title);
        }
        args.putInt("messageId", message);
        nd.setArguments(args);
        return nd;
    }

    /**
     * The cancel flag is read only by mode 3, where false swaps the broadcasting cancel button for
     * a plain later button.
     */
    public static NoticeDialog newInstance(int message, String uri, int mode, boolean cancel) {
        NoticeDialog nd = new NoticeDialog();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putString("uri", uri);
        args.putInt("messageId", message);
        args.putBoolean("cancelable", cancel);
        nd.setArguments(args);
        return nd;
    }

    /**
     * Feeds NOTICE_INTENT mode. innerIntent should hold positiveButton, a string resource id, and
     * innerEventClass, which becomes the action of the intent that is launched or broadcast.
     */
    public static NoticeDialog newInstance(int message, int mode, Bundle innerIntent) {
        NoticeDialog nd = new NoticeDialog();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putInt("messageId", message);
        args.putBundle("intent", innerIntent);
        nd.setArguments(args);
        return nd;
    }

    /**
     * Stores the message as text under the same messageId key the other factories use for a
     * resource id. onCreateDialog reads it as text only in modes 9 and 10, so this factory fits
     * those two modes.
     */
    public static NoticeDialog newInstance(String message, String uri, int mode) {
        NoticeDialog nd = new NoticeDialog();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putString("uri", uri);
        args.putString("messageId", message);
        nd.setArguments(args);
        Log.i("noticeLog", uri + "            uri");
        return nd;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();

        // Factories that omit mode, such as the title one, land in case 0.
        final int mode = args.getInt("mode", 0);
        // Filled by modes 5 and 11 with eventId 6 and subEventId 4 when nobody is logged in.
        final Bundle b = new Bundle();
        AlertDialog.Builder b1 = new AlertDialog.Builder(getActivity());

        // Each case only adds buttons, while the message and window setup after the switch apply
        // to every mode. A mode with no case gets a message and no buttons.
        switch (mode) {

            case 0:
                b1.setNeutralButton(R.string.ok, dismisser);
                break;
            case Constants.NOTICE_MARKET:
                b1.setNegativeButton(R.string.cancel, dismisser)
                        .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                try {
                                    // Opening the uri can fail if no app handles it. Here that
                                    // shows a toast instead of crashing, unlike mode 2.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(args.getString("uri"))));
                                } catch (Exception e) {
                                    Toast.makeText(getActivity(), R.string.cantInstall, Toast.LENGTH_LONG).show();
                                }
                                // Runs whether or not the launch succeeded.
                                dismiss();
                            }
                        });
                break;
            // Same layout as NOTICE_MARKET, but with the download label on the positive button.
            case 2:
                b1.setNegativeButton(R.string.cancel, dismisser)
                        .setPositiveButton(R.string.downloadBazaar, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(args.getString("uri"))));
                                dismiss();
                            }
                        });
                break;
            case 3:
                // Defaults to cancelable when the flag is absent, so the cancel button broadcasts
                // event 8 on mainEvent. With false, a later button just closes the dialog.
                if (args.getBoolean("cancelable", true))
                    b1.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            Intent i = new Intent("mainEvent");
                            i.putExtra("event", 8);
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
                            dismiss();
                        }
                    });
                else
                    b1.setNegativeButton(R.string.later, dismisser);
                // Retry is reported as event 7 on mainEvent, and the receiver decides what to
                // retry.
                b1.setPositiveButton(R.string.tryAgain, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        Intent i = new Intent("mainEvent");
                        i.putExtra("event", 7);
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
                        dismiss();
                    }
                });
                break;
            case Constants.NOTICE_LOGIN:
                b1.setPositiveButton(R.string.loginOrRegister, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // First asks receivers to close the current dialog, then, in a second
                        // broadcast, to show the login dialog.
                        Intent i = new Intent("uiEvent");
                        i.putExtra("event", Constants.EVENT_DISMISS_DIALOG);
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
                        i = new Intent("uiEvent").
                                putExtra("event", Constants.EVENT_SHOW_DIALOG).
                                putExtra("dialog", Constants.DIALOG_LOGIN);
                        if (mode == 5)
                            i.putExtra("args", b);
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
                        dismiss();
                    }
                });
                break;
            case 5:
                // Logged-in users get a buy button that sends event 6 with dialog 4 on uiEvent.
                // Otherwise no button is added, and the same two numbers go into b instead.
                if (AppConfig.loggedIn) {
                    b1.setPositiveButton(R.string.buySubscription, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            Intent i = new Intent("uiEvent").
                                    putExtra("event", 6).
                                    putExtra("dialog", 4);
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
                            dismiss();
                        }
                    });
                } else {


                    b.putInt("eventId", 6);
                    b.putInt("subEventId", 4);
                }

                break;
            case Constants.NOTICE_INTENT:
                b1.setNegativeButton(R.string.cancel, dismisser);
                final Bundle innerIntent = args.getBundle("intent");
                // getBundle gives null when the factory got no bundle, and this line then throws
                // while the dialog is being built, outside the try below.
                b1.setPositiveButton(innerIntent.getInt("positiveButton"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        try {
                            // A missing innerEventClass makes equals throw here, which lands in
                            // the catch. The special value first opens the app's store details
                            // page, then still falls through to build and broadcast an intent that
                            // uses that value as its action.
                            if (innerIntent.getString("innerEventClass").equals("BAZAAR")) {
                                Intent i=new Intent(Intent.ACTION_EDIT, Uri
                                        .parse("bazaar://details?id=ir.pelretro.app"));

                                startActivity(i);

                            }

                            // Copies every extra from the inner bundle, including positiveButton
                            // and innerEventClass, onto an intent whose action is the class
                            // string.
                            Intent  i = new Intent(innerIntent.getString("innerEventClass"));
                            i.putExtras(innerIntent);
                            // Only ACTION_SEND is launched as an activity, typed as plain text so
                            // apps that accept text can match. Every class is still broadcast
                            // locally on the next line.
                            if (innerIntent.getString("innerEventClass").equals(Intent.ACTION_SEND)) {
                                i.setType("text/plain");
                                startActivity(i);
                            }
                            // Any failure, including a missing innerEventClass or no app to handle
                            // the action, shows a toast, and finally always dismisses.
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), R.string.errorGeneral, Toast.LENGTH_LONG).show();
                        } finally {
                            dismiss();
                        }
                    }
                });
                break;
            case Constants.NOTICE_RATE:
                // Each rating answer replaces this dialog with a new NOTICE_INTENT notice through
                // a uiEvent broadcast, carrying an inner bundle built here.
                b1.setNegativeButton(R.string.notLikedIt, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {

                        Bundle b = new Bundle();
                        b.putInt("positiveButton", R.string.sendFeedback);
                        // Sends the follow-up notice down the ACTION_SEND path, with the recipient
                        // array copied in under EXTRA_EMAIL.
                        b.putString("innerEventClass", Intent.ACTION_SEND);
                        b.putStringArray(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
                        Intent i = new Intent("uiEvent").
                                putExtra("event", Constants.EVENT_SHOW_DIALOG).
                                putExtra("dialog", Constants.DIALOG_NOTICE).
                                putExtra("mode", Constants.NOTICE_INTENT).
                                putExtra("messageId", R.string.noticeNotLikedIt).
                                putExtra("innerIntent", b);
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);

                        dismiss();
                    }
                }).setPositiveButton(R.string.likedIt, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        Bundle b = new Bundle();
                        b.putInt("positiveButton", R.string.rateInBazaar);
                        // Sends the follow-up notice down the store-details branch, after which it
                        // broadcasts an intent with this value as its action.
                        b.putString("innerEventClass", "BAZAAR");
                        Intent i = new Intent("uiEvent").
                                putExtra("event", Constants.EVENT_SHOW_DIALOG).
                                putExtra("dialog", Constants.DIALOG_NOTICE).
                                putExtra("mode", Constants.NOTICE_INTENT).
                                putExtra("messageId", R.string.noticeLikedIt).
                                putExtra("innerIntent", b);
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);

                        dismiss();
                    }
                });
                break;
            case Constants.NOTICE_EMAIL:
                Context c = getActivity();
                // Inflated with a null parent, so the layout's root must itself be the EditText or
                // the cast fails.
                final EditText et = (EditText) LayoutInflater.from(c).inflate(R.layout.email_input, null);
                Utilities.applyEnglishFont(c, et);
                b1.setView(et).setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Captured before the dismiss below, because the toasts in the callbacks
                        // run after the fragment has closed, when getActivity may no longer return
                        // it.
                        final Context c = getActivity();
                        // Posts the typed text as the email parameter to the uri from the
                        // arguments. commit starts the request, and dismiss runs right after
                        // without waiting for the answer.
                        NetMan.with(c).load(args.getString("uri")).addParameter("email", et.getText().toString()).setListener(new Response.Listener<String>() {
                            @Override
                            public void onResponse(String res) {
                                // A body that does not parse gives null and falls through to the
                                // generic failure toast, as does any error code other than the two
                                // handled below.
                                Success s = MyGson.parse(res, Success.class);
                                if (s != null && s.success)
                                    Toast.makeText(c, R.string.checkEmail, Toast.LENGTH_LONG).show();
                                else if (s != null && s.errorCode == 3003) {
                                    Toast.makeText(c, R.string.errorEmailNotExists, Toast.LENGTH_LONG).show();

                                } else if (s != null && s.errorCode == 3007) {
                                    Toast.makeText(c, R.string.errorAlreadyActivated, Toast.LENGTH_LONG).show();

                                } else
                                    Toast.makeText(c, R.string.errorFailedRequest, Toast.LENGTH_LONG).show();

                            }
                        }).setErrorListener(new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Network and HTTP errors from Volley get the same toast as an
                                // unparsed or unknown response.
                                Toast.makeText(c, R.string.errorFailedRequest, Toast.LENGTH_LONG).show();
                            }
                        }).commit();
                        dismiss();
                    }
                }).setNegativeButton(R.string.cancel, dismisser);
                break;

            // Same flow as NOTICE_MARKET with an OK label, and in this mode the message is read as
            // text.
            case 9:
                b1.setNegativeButton(R.string.cancel, dismisser)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(args.getString("uri"))));
                                } catch (Exception e) {
                                    Toast.makeText(getActivity(), R.string.cantInstall, Toast.LENGTH_LONG).show();
                                }
                                dismiss();
                            }
                        });
                break;

            case 10:
                // Unlike the other buttons, this handler never calls dismiss. The AlertDialog
                // still closes itself after the click, but because isDismissable is still false,
                // onDismiss skips the fragment's handling.
                b1.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("bazaar://details?id=ir.pelretro.app"));
                        i.setPackage("com.farsitel.bazaar");
                        try {
                            startActivity(i);
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), R.string.cantInstall, Toast.LENGTH_LONG).show();
                        }
                    }
                }).setCancelable(false);

                break;
            // Like mode 5, plus a neutral button that tells playerEvent receivers to go on with
            // the download. Without a login, neither button is added.
            case 11:
                if (AppConfig.loggedIn) {
                    b1.setPositiveButton(R.string.buySubscription, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            Intent i = new Intent("uiEvent").
                                    putExtra("event", 6).
                                    putExtra("dialog", 4);
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
                            dismiss();
                        }
                    }).setNeutralButton(R.string.noticeContinueToDownload, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent("playerEvent");
                            intent.putExtra("message", "download");
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                            dismiss();
                        }
                    });
                } else {
                    b.putInt("eventId", 6);
                    b.putInt("subEventId", 4);
                }
                break;
        }
        // Modes 9 and 10 carry the message as text, all others as a string resource id
        if (mode != 10 && mode != 9)
            b1.setMessage(args.getInt("messageId"));
        else
            b1.setMessage(args.getString("messageId"));

        d = b1.create();
        // Mode 10 also blocks back presses and outside touches on the created dialog, on top of
        // the builder's setCancelable(false).
        if (mode == 10) {
            d.setCanceledOnTouchOutside(false);
            d.setCancelable(false);
        }
        // Window features must be requested before content is added, which here means before the
        // dialog is first shown.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set on every creation, and nothing in this class clears it.
        AppConfig.isShowingDialog = true;
        return d;

    }

    /**
     * Shared by every plain cancel, later and mode 0 OK button, so each closes through the
     * overridden dismiss and sets the flag.
     */
    private DialogInterface.OnClickListener dismisser = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface arg0, int arg1) {
            dismiss();
        }
    };

    @Override
    public void dismiss() {
        // Raises the flag before the fragment dismissal so that onDismiss, which that dismissal
        // triggers, passes the call on. Any exception from dismissing, for example after the
        // activity has saved its state, is swallowed.
        try {
            isDismissable=true;
            super.dismiss();
        } catch (Exception e) {
        }
    }

    // Only let the fragment handle the dismissal once it was requested through dismiss()
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (isDismissable)
            super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A back press or outside touch cancels the dialog, and calling dismiss afterwards sets
        // the flag so the fragment is removed too.
        super.onCancel(dialog);
        dismiss();
    }
}
