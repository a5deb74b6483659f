/*
 * Builds the about screen by inflating a layout, rendering an HTML text asset with clickable
 * links, and wiring four image views to one shared click listener that opens external profile
 * pages. The listener tries a primary URI first. It starts a fallback URI only when starting the
 * first one throws and a fallback was set. The email text view gets a link movement method whose
 * touch handling cannot throw out to the view.
 */
package ir.pelretro.app.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ir.pelretro.app.R;

import java.io.IOException;
import java.io.InputStream;

public class AboutFragment extends Fragment
{
	ImageView facebook,instagram,twitter,plus;
	/**
	 * Maps the clicked view id to a primary URL and an optional fallback. Only two of the four ids
	 * set url2, so for the other two a failed start is simply dropped by the catch.
	 */
	private View.OnClickListener ocl=new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			String url=null,url2=null;
			switch(v.getId())
			{
			case R.id.aboutFacebook:
				url="fb://profile/000000000000000";
				url2="https://www.facebook.com/pages/Example/000000000000000";
				break;
			case R.id.aboutInstagram:
				url="http://instagram.com/_u/example_account";
				url2="http://instagram.com/example_account";
				break;
			case R.id.aboutTwitter:
				url="https://twitter.com/Example_Account";
				break;
			case R.id.aboutPlus:
				url="https://plus.google.com/u/0/000000000000000000000";
				break;
			}
			try
			{
				// Pinning the intent to one package makes startActivity throw when that app is not
				// installed, which sends control to the web fallback in the catch.
				if(v.getId()==R.id.aboutInstagram)
				{
					Intent i=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
					i.setPackage("com.instagram.android");
					startActivity(i);
				}
				else
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
			}
			catch(Exception e)
			{
				if(url2!=null)
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url2)));
			}
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		View v=inflater.inflate(R.layout.about_fragment, container,false);
		TextView about=(TextView)v.findViewById(R.id.aboutUs)
			,email=(TextView)v.findViewById(R.id.aboutEmail);
		
		facebook=(ImageView)v.findViewById(R.id.aboutFacebook);
		twitter=(ImageView)v.findViewById(R.id.aboutTwitter);
		plus=(ImageView)v.findViewById(R.id.aboutPlus);
		instagram=(ImageView)v.findViewById(R.id.aboutInstagram);
		
		facebook.setOnClickListener(ocl);
		twitter.setOnClickListener(ocl);
		plus.setOnClickListener(ocl);
		instagram.setOnClickListener(ocl);
		try
		{
			// Sizes the buffer from available() and fills it with a single read. The bytes are
			// decoded with the platform default charset and parsed as HTML.
			InputStream is=getActivity().getAssets().open("terms_of_use");
			int size=is.available();
			byte b[]=new byte[size];
			is.read(b);
			is.close();
			String temp=new String(b);
			about.setText(Html.fromHtml(temp));
			about.setMovementMethod(LinkMovementMethod.getInstance());
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		// Uses the subclass below rather than the shared LinkMovementMethod instance, so a failing
		// link tap on the email text is absorbed.
		email.setMovementMethod( new MovementCheck() );
		return v;
	}
	// Swallows exceptions thrown while handling link touches
	private class MovementCheck extends LinkMovementMethod
	{
		@Override
		public boolean onTouchEvent( TextView widget, Spannable buffer,MotionEvent event )
		{
			// Starts as true, so a touch whose handling throws is still reported as consumed.
			boolean b=true;
		    try
		    {
		    	b=super.onTouchEvent( widget, buffer, event );
		    }
		    catch( Exception e )
		    {
		    	
		    }
			return b;
		}
	};
}
