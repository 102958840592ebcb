/*
 * Shows a currency calculator screen that downloads a list of rates and converts a typed amount
 * with the chosen entry. A GET request fills the shared list lm with maps holding "name", "buy"
 * and "sell", and that list backs the spinner. Picking an entry stores its index in pos and
 * relabels the two pair headings. Each edit of the amount recomputes four results from lm and pos.
 * onCreateView must run initialize before initializeLogic, because the request started there needs
 * the listener that initialize creates.
 */
package com.solsalio.asel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class CalculatorFragmentActivity extends Fragment {
	
	private Timer _timer = new Timer();
	
	private String fontName = "";
	private String typeace = "";
	private String statusBarColor = "";
	
	/**
	 * Index of the selected spinner entry, kept as a double and cast back to int on every lookup;
	 * the default 0 points at the first entry once the list arrives.
	 */
	private double pos = 0;
	/**
	 * Rate list shared by the network listener, the spinner listener, the text watcher and the
	 * adapter; each reply replaces it outright rather than changing it in place.
	 */
	private ArrayList<HashMap<String, Object>> lm = new ArrayList<>();
	/**
	 * One intent reused for every link click; its action and data are set again on each click.
	 */
	private Intent i = new Intent();
	
	private LinearLayout linear3;
	private LinearLayout linear15;
	private LinearLayout linear2;
	private LinearLayout linear16;
	private LinearLayout linear17;
	private LinearLayout linear21;
	private LinearLayout linear25;
	private LinearLayout linear5;
	private EditText edittext2;
	private Spinner spinner2;
	private ImageView imageview1;
	private LinearLayout linear18;
	private LinearLayout linear19;
	private LinearLayout linear20;
	private TextView textview19;
	private TextView textview25;
	private TextView textview20;
	private TextView textview26;
	private TextView textview21;
	private LinearLayout linear22;
	private LinearLayout linear23;
	private LinearLayout linear24;
	private TextView textview22;
	private TextView textview27;
	private TextView textview23;
	private TextView textview28;
	private TextView textview24;
	private TextView textview18;
	private ImageView imageview3;
	private TextView textview17;
	private ImageView imageview2;
	
	private Vibrator abd;
	private RequestNetwork req;
	private RequestNetwork.RequestListener _req_request_listener;
	private TimerTask time;
	
	@Override
	@NonNull
	public View onCreateView(@NonNull LayoutInflater _inflater, @Nullable ViewGroup _container, @Nullable Bundle _savedInstanceState) {
		// The view is inflated without attaching it, because the fragment system adds the returned
		// view to the container itself.
		View _view = _inflater.inflate(R.layout.calculator_fragment, _container, false);
		initialize(_savedInstanceState, _view);
		FirebaseApp.initializeApp(getContext());
		initializeLogic();
		return _view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling stops the timer's background thread so it does not outlive the fragment.
		_timer.cancel();
	}
	
	private void initialize(Bundle _savedInstanceState, View _view) {
		linear3 = (LinearLayout) _view.findViewById(R.id.linear3);
		linear15 = (LinearLayout) _view.findViewById(R.id.linear15);
		linear2 = (LinearLayout) _view.findViewById(R.id.linear2);
		linear16 = (LinearLayout) _view.findViewById(R.id.linear16);
		linear17 = (LinearLayout) _view.findViewById(R.id.linear17);
		linear21 = (LinearLayout) _view.findViewById(R.id.linear21);
		linear25 = (LinearLayout) _view.findViewById(R.id.linear25);
		linear5 = (LinearLayout) _view.findViewById(R.id.linear5);
		edittext2 = (EditText) _view.findViewById(R.id.edittext2);
		spinner2 = (Spinner) _view.findViewById(R.id.spinner2);
		imageview1 = (ImageView) _view.findViewById(R.id.imageview1);
		linear18 = (LinearLayout) _view.findViewById(R.id.linear18);
		linear19 = (LinearLayout) _view.findViewById(R.id.linear19);
		linear20 = (LinearLayout) _view.findViewById(R.id.linear20);
		textview19 = (TextView) _view.findViewById(R.id.textview19);
		textview25 = (TextView) _view.findViewById(R.id.textview25);
		textview20 = (TextView) _view.findViewById(R.id.textview20);
		textview26 = (TextView) _view.findViewById(R.id.textview26);
		textview21 = (TextView) _view.findViewById(R.id.textview21);
		linear22 = (LinearLayout) _view.findViewById(R.id.linear22);
		linear23 = (LinearLayout) _view.findViewById(R.id.linear23);
		linear24 = (LinearLayout) _view.findViewById(R.id.linear24);
		textview22 = (TextView) _view.findViewById(R.id.textview22);
		textview27 = (TextView) _view.findViewById(R.id.textview27);
		textview23 = (TextView) _view.findViewById(R.id.textview23);
		textview28 = (TextView) _view.findViewById(R.id.textview28);
		textview24 = (TextView) _view.findViewById(R.id.textview24);
		textview18 = (TextView) _view.findViewById(R.id.textview18);
		imageview3 = (ImageView) _view.findViewById(R.id.imageview3);
		textview17 = (TextView) _view.findViewById(R.id.textview17);
		imageview2 = (ImageView) _view.findViewById(R.id.imageview2);
		abd = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
		// The cast means the host context must be an Activity, or creating the fragment view
		// throws.
		req = new RequestNetwork((Activity) getContext());
		
		edittext2.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence _charSeq, int _start, int _before, int _count) {
				// Each of the four conversions sits in its own try, so a missing key or bad value
				// skips only its own output. Empty or non-numeric text, or an empty rate list,
				// makes all four fail and leaves the previous results showing.
				String _charSeq1 = _charSeq.toString();
				try {
					double amount = Double.parseDouble(_charSeq1);
					double rate = Double.parseDouble(lm.get((int)pos).get("buy").toString());
					DecimalFormat df = new DecimalFormat("0.00");
					// Amount times buy rate, rounded to two places: amount 100 with buy 3.5 gives
					// "350.00".
					textview25.setText(df.format(amount * rate));
				} catch(Exception e) {}
				try {
					double amount = Double.parseDouble(_charSeq1);
					double rate = Double.parseDouble(lm.get((int)pos).get("sell").toString());
					DecimalFormat df = new DecimalFormat("0.00");
					textview26.setText(df.format(amount * rate));
				} catch(Exception e) {}
				try {
					double amount = Double.parseDouble(_charSeq1);
					double rate = Double.parseDouble(lm.get((int)pos).get("buy").toString());
					DecimalFormat df = new DecimalFormat("0.00");
					// Amount divided by buy rate: 100 / 3.5 = 28.571… shows as "28.57". A zero
					// rate gives an infinite double here rather than an exception.
					textview27.setText(df.format(amount / rate));
				} catch(Exception e) {}
				try {
					double amount = Double.parseDouble(_charSeq1);
					double rate = Double.parseDouble(lm.get((int)pos).get("sell").toString());
					DecimalFormat df = new DecimalFormat("0.00");
					textview28.setText(df.format(amount / rate));
				} catch(Exception e) {}
			}
			
			@Override
			public void beforeTextChanged(CharSequence _charSeq, int _start, int _count, int _after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable _editable) {
				
			}
		});
		
		spinner2.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> _parent, View _view, int _position, long _id) {
				pos = _position;
				// For a name "USD - EUR", cutting from the first " - " gives "USD" and the greedy
				// cut up to the last " - " gives "EUR", so this shows "USD - EUR" and the line
				// below shows "EUR - USD". A name with several separators keeps only its first and
				// last parts.
				textview19.setText(lm.get(_position).get("name").toString().replaceAll(" - .*", "").concat(" - ".concat(lm.get(_position).get("name").toString().replaceAll(".* - ", ""))));
				textview22.setText(lm.get(_position).get("name").toString().replaceAll(".* - ", "").concat(" - ".concat(lm.get(_position).get("name").toString().replaceAll(" - .*", ""))));
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> _parent) {
				
			}
		});
		
		textview18.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				i.setAction(Intent.ACTION_VIEW);
				i.setData(Uri.parse("https://exchange-blog.example/?m=0"));
				// The intent has no explicit target, so the system picks an app that can view the
				// URI.
				startActivity(i);
			}
		});
		
		textview17.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Passes a fixed short message to the helper instead of opening anything.
				SketchwareUtil.showMessage(getContext().getApplicationContext(), "\u0642\u0631\u064A\u0628\u0627\u064B...");
			}
		});
		
		_req_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _tag, String _response, HashMap<String, Object> _responseHeaders) {
				try {
					// A successful reply replaces the whole list. A parse failure or an empty reply
					// leaves the previous list and adapter in place, and failed requests are ignored.
					lm = java.util.Objects.requireNonNull((new Gson()).fromJson(_response, new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType()));
					// A new adapter is built on every successful reply so the spinner shows the
					// fresh list.
					spinner2.setAdapter(new Spinner2Adapter(lm));
				} catch(Exception e) {}
			}
			
			@Override
			public void onErrorResponse(String _tag, String _message) {
				
			}
		};
	}
	
	private void initializeLogic() {
		_Transparent_StatusBar();
		_changeActivityFont("amine_mod");
		_ripple(linear2, "", "", 10, 0, "#b68b02");
		_ripple(linear17, "", "", 5, 1, "#b68b02");
		_ripple(linear21, "", "", 5, 1, "#b68b02");
		_rippleRoundStroke(linear5, "#b68b02", "#b68b02", 5, 1, "#b68b02");
		_ripple(linear25, "", "", 5, 1, "#ffffff");
		// The body is empty, and the reply is delivered to the listener created in initialize.
		req.startRequestNetwork("GET", "https://rates.example/getdata.php", "", _req_request_listener);
	}
	
	/**
	 * Adapter for the spinner rows; it keeps the list it was built with, so a later reply needs a
	 * new adapter.
	 */
	public class Spinner2Adapter extends BaseAdapter {
		
		ArrayList<HashMap<String, Object>> _data;
		
		public Spinner2Adapter(ArrayList<HashMap<String, Object>> _arr) {
			_data = _arr;
		}
		
		@Override
		public int getCount() {
			return _data.size();
		}
		
		@Override
		public HashMap<String, Object> getItem(int _index) {
			return _data.get(_index);
		}
		
		@Override
		public long getItemId(int _index) {
			// Positions double as ids, because the entries carry no id of their own.
			return _index;
		}
		
		@Override
		public View getView(final int _position, View _v, ViewGroup _container) {
			// A recycled row view is reused as is, and a new row is inflated only when none is
			// given.
			LayoutInflater _inflater = getActivity().getLayoutInflater();
			View _view = _v;
			if (_view == null) {
				_view = _inflater.inflate(R.layout.spinner, null);
			}
			final LinearLayout linear1 = (LinearLayout) _view.findViewById(R.id.linear1);
			final TextView textview1 = (TextView) _view.findViewById(R.id.textview1);
			
			// The row text comes from lm at the same position, and an entry without "name" leaves
			// the row's text untouched.
			if (lm.get(_position).containsKey("name")) {
				textview1.setText(lm.get(_position).get("name").toString());
			}
			
			return _view;
		}
	}
	
	
	/**
	 * Builds a rounded background filled with the focus color and outlined with the stroke, then
	 * wraps it in a ripple. The single empty state set matches every state, so the ripple always
	 * uses the pressed color.
	 */
	public void _rippleRoundStroke(final View _view, final String _focus, final String _pressedColor, final double _round, final double _stroke, final String _strokeColor) {
		android.graphics.drawable.GradientDrawable GG = new android.graphics.drawable.GradientDrawable();
		GG.setColor(Color.parseColor(_focus));
		GG.setCornerRadius((float)_round);
		// Removing any '#' and adding one back lets the stroke color be passed with or without it.
		GG.setStroke((int) _stroke, Color.parseColor("#"+_strokeColor.replace("#", "")));
		 _view.setBackground(new android.graphics.drawable.RippleDrawable(new android.content.res.ColorStateList(new int[][]{new int[]{}}, new int[]{Color.parseColor(_pressedColor)}), GG, null));
	}
	
	
	public void _changeActivityFont(final String _font) {
		// Builds the asset path, so "amine_mod" becomes "fonts/amine_mod.ttf".
		fontName = "fonts/".concat(_font.concat(".ttf"));
		// Starts at the activity window's root view, so every view already in that window is
		// restyled, not only this fragment's views.
		overrideFonts(requireContext(),requireActivity().getWindow().getDecorView().getRootView());
	}

	// Method to override fonts
	private void overrideFonts(final Context context, final View view) {
		try {
			// Load the custom typeface from assets folder
			Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), fontName);
			// Groups are only descended into; only leaf views get the typeface.
			if (view instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup) view;
				for (int i = 0; i < viewGroup.getChildCount(); i++) {
					overrideFonts(context, viewGroup.getChildAt(i));
				}} else {
				// EditText and Button are both TextView subclasses, so this first check already
				// covers them.
				if (view instanceof TextView) {
					// Set the typeface for TextView
					((TextView) view).setTypeface(typeface);
				} else if (view instanceof EditText) {
					// Set the typeface for EditText
					((EditText) view).setTypeface(typeface);
				} else if (view instanceof Button) {
					// Set the typeface for Button
					((Button) view).setTypeface(typeface);
				}}
		} catch (Exception e) {
			SketchwareUtil.showMessage(getContext().getApplicationContext(), "Error Loading Font");
		}
	}
	
	
	public void _Transparent_StatusBar() {
		Window w = getActivity().getWindow();
		w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		// The window must draw the system bar backgrounds, with translucency cleared, for the
		// status bar color below to take effect.
		w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		// Sets a solid gray status bar color.
		w.setStatusBarColor(Color.parseColor("#414141"));
	}
	
	
	/**
	 * Builds a plain rounded rectangle with a stroke and no ripple, and sets it as the view's
	 * background.
	 */
	public void _ripple(final View _view, final String _focus, final String _pressedColor, final double _round, final double _stroke, final String _strokeColor) {
		android.graphics.drawable.GradientDrawable GD = new android.graphics.drawable.GradientDrawable();
		GD.setCornerRadius((float)_round);
		GD.setStroke((int) _stroke, Color.parseColor("#"+_strokeColor.replace("#", "")));
		_view.setBackground(GD);
	}
}
