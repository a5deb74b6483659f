/*
 * Shows a membership purchase dialog that starts in a loading state, fetches the membership list
 * once the view exists, and then fills a list with each plan's name, price and picture. setupUi
 * switches between the wait and buy frames according to waiting. It runs once from onCreateView to
 * show loading and again when the response parses. A failed request or an unparseable reply is
 * reported as a local uiEvent broadcast. Tapping a plan returns to loading and broadcasts a
 * mainEvent carrying the plan id, and uiEvent broadcasts with event 4 close the dialog while it is
 * started.
 */
package ir.pelretro.app.dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;

import ir.pelretro.app.DataClasses.Membership;
import ir.pelretro.app.DataClasses.MembershipList;
import ir.pelretro.app.MediaPlayer.MediaMasterControl;
import ir.pelretro.app.R;
import ir.pelretro.app.Utilities;
import ir.sollero.NetMan.MyGson;
import ir.sollero.NetMan.NetMan;

public class BuyDialog extends DialogFragment
{
	MembershipList membershipList;
	StringBuilder sb = new StringBuilder();
	private IntentFilter intentFilter = new IntentFilter("uiEvent");
	boolean isDismissable = false;
	/**
	 * Starts true so the first setupUi shows the wait frame; it also lets onDismiss pass through
	 * while loading.
	 */
	boolean waiting = true;
	private View buyFrame;
	private TextView buyNotice;
	private ListView list;
	private CustomAdapter adapter;
	private int totalDayRemain;
	private View waitFrame;
	private TextView buyTitle;

	public static BuyDialog newInstance()
	{
		BuyDialog d = new BuyDialog();
		return d;
	}

	/**
	 * Closes the platform dialog directly rather than calling this fragment's dismiss(), so
	 * isDismissable is not set on this path.
	 */
	BroadcastReceiver uiEventReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getIntExtra("event", 0) == 4)
				if (getDialog() != null && getDialog().isShowing())
					getDialog().dismiss();
		}
	};

	@Override
	public void onStart()
	{
		super.onStart();
		// Registered here and removed in onStop, so broadcasts are only handled while the fragment
		// is started.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(uiEventReceiver, intentFilter);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uiEventReceiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getDialog().getWindow().requestFeature(STYLE_NO_FRAME);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(true);
		getDialog().getWindow().getAttributes().windowAnimations = R.style.dialogAnimation;

		View v = inflater.inflate(R.layout.buy_dialog, null);
		waitFrame = v.findViewById(R.id.buyWaitFrame);
		buyFrame = v.findViewById(R.id.buyFrame);
		buyNotice = (TextView) v.findViewById(R.id.buyNotice);
		buyTitle = (TextView) v.findViewById(R.id.buyTitle);
		list = (ListView) v.findViewById(R.id.buyDialogList);

		setupUi();
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// adapter is only built after a successful response, so null means the list has not loaded
		// yet; a recreated view on the same fragment that kept its adapter skips the request.
		if (adapter == null)
			NetMan.with(getActivity()).load("http://api.service.example/radiology/membership/list").setListener(new Response.Listener<String>()
			{
				@Override
				public void onResponse(String res)
				{
					// A null result from MyGson.parse is handled the same way as a network error.
					membershipList = MyGson.parse(res, MembershipList.class);
					if (membershipList == null)
					{
						sendBuyNotAvailable();
					}
					else
					{
						waiting = false;
						setupUi();
					}
				}
			}).setErrorListener(new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					sendBuyNotAvailable();
				}
			}).commit();
	}

	/**
	 * Broadcasts event 6 with dialog 1 and the buyNotAvailable string id to whatever handles
	 * uiEvent; the loading state here is left unchanged.
	 */
	private void sendBuyNotAvailable()
	{
		Intent i = new Intent("uiEvent");
		i.putExtra("event", 6).putExtra("dialog", 1).putExtra("messageId", R.string.buyNotAvailable);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
	}

	private void setLoading()
	{
		waitFrame.setVisibility(View.VISIBLE);
		buyFrame.setVisibility(View.INVISIBLE);
		waiting = true;
	}

	private void setLoaded()
	{
		waitFrame.setVisibility(View.GONE);
		buyFrame.setVisibility(View.VISIBLE);
		waiting = false;
	}

	/**
	 * Needs the views from onCreateView, and the loaded branch needs a non-null membershipList,
	 * which onResponse ensures before clearing waiting. A positive totalDaysRemain such as 12
	 * selects the renewal title and notice; 0 or less selects the new-purchase texts.
	 */
	private void setupUi()
	{

		if (waiting)
		{
			setLoading();
		}
		else
		{
			setLoaded();
			// The response can arrive after the fragment detaches; the frames still switch, but
			// the list is left without an adapter.
			if (getActivity() != null)
			{
				if (adapter == null)
					adapter = new CustomAdapter(getActivity(), 0, membershipList.accounts);
				totalDayRemain = membershipList.totalDaysRemain;

				list.setAdapter(adapter);
				list.setOnItemClickListener(oicl);

				if (totalDayRemain > 0)
				{
					buyNotice.setText(R.string.noticeRenewPurchase);
					buyTitle.setText(R.string.renewSubscription);
				}
				else
				{
					buyNotice.setText(R.string.noticeNewPurchase);
					buyTitle.setText(R.string.buySubscription);
				}

			}
		}
	}

	private class CustomAdapter extends ArrayAdapter<Membership>
	{

		public CustomAdapter(Context context, int resource, Membership[] objects)
		{
			super(context, resource, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			Membership m = getItem(position);

			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.buy_list_item, null);
			}
			TextView name = (TextView) v.findViewById(R.id.buyListItemTitle);
			TextView price = (TextView) v.findViewById(R.id.buyListItemPrice);
			ImageView photo = (ImageView) v.findViewById(R.id.buyListItemPhoto);

			name.setText(m.name);
			price.setText(getPrice(m.finalPrice));
			Picasso.with(getActivity()).load(m.picture).into(photo);
			return v;
		}
	}

	/**
	 * Zero shows the free string. Otherwise the value is divided by 10 with integer division and
	 * followed by the toman string, so 125000 and 125009 both show the localized digits of 12500.
	 * The shared StringBuilder is reset on each call.
	 */
	private String getPrice(int price)
	{
		String r;
		if (price == 0)
			r = getActivity().getResources().getString(R.string.free);
		else
		{
			sb.setLength(0);
			sb.append(Utilities.getPersianNumber(price / 10));
			sb.append(" ");
			sb.append(getActivity().getResources().getString(R.string.toman));
			r = sb.toString();
		}
		return r;
	}

	AdapterView.OnItemClickListener oicl = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
		{
			// Going back to loading sets waiting, so a dismissal while the purchase is handled
			// still reaches super.onDismiss.
			setLoading();
			Intent i = new Intent("mainEvent");
			i.putExtra("event", 1);
			i.putExtra("id", adapter.getItem(pos).id);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
		}
	};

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
	 * super.onDismiss runs only when this fragment's dismiss() set isDismissable (onCancel does
	 * this too) or when the wait frame is showing; other dismissals in the loaded state skip it.
	 */
	@Override
	public void onDismiss(DialogInterface DIF)
	{
		if (isDismissable || waiting)
			super.onDismiss(DIF);
	}

	@Override
	public void onCancel(DialogInterface DIF)
	{
		super.onCancel(DIF);
		dismiss();
	}

	private View.OnClickListener onTapsellClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			dismiss();
			MediaMasterControl.getInstance(v.getContext()).pause();
		}
	};


}
