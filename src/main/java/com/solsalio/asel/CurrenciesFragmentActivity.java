/*
 * Fetches a JSON array of rate rows with an HTTP GET and shows each row as a styled card in a
 * list, with pull-to-refresh and a local notification when the newest row changes. onCreateView
 * inflates the layout, initialize binds the views, preferences, request object and listeners, and
 * initializeLogic then styles the status bar and font and fires the first request. The response
 * listener parses the reply into lm, installs a fresh adapter and compares the last row's id with
 * the one saved in preferences. The adapter renders rows straight from the lm field, and every
 * refresh shares one Timer that stops the spinner.
 */
package com.solsalio.asel;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class CurrenciesFragmentActivity extends Fragment {
	
	/**
	 * One timer serves every pull-to-refresh; onDestroy cancels it so its background thread ends
	 * with the fragment.
	 */
	private Timer _timer = new Timer();
	
	private LinearLayout linear1;
	private SwipeRefreshLayout swiperefreshlayout1;
	private ListView listview1;
	
	private SharedPreferences sh;
	private Vibrator mostafa;
	private RequestNetwork req;
	/**
	 * Holds the most recently scheduled task so that task can cancel itself from inside its own
	 * run.
	 */
	private TimerTask time;
	
	private RequestNetwork.RequestListener _req_request_listener;
	
	/**
	 * Written by _changeActivityFont and read by overrideFonts, so the first must set it before
	 * the second runs.
	 */
	private String fontName = "";
	private String typeace = "";
	private String statusBarColor = "";
	private double exit = 0;
	private double width1 = 0;
	private double height1 = 0;
	
	/**
	 * Replaced wholesale by each parsed reply; the adapter's getView reads rows from this field
	 * rather than from its own copy of the reference.
	 */
	private ArrayList<HashMap<String, Object>> lm = new ArrayList<>();
	private Intent i = new Intent();
	
	@Override
	@NonNull
	public View onCreateView (@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View _view = inflater.inflate(R.layout.currencies_fragment, container, false);
		// Must run before initializeLogic, because the first request passes _req_request_listener,
		// which is only assigned inside initialize.
		initialize(savedInstanceState, _view);
		com.google.firebase.FirebaseApp.initializeApp(getContext());
		initializeLogic();
		return _view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		_timer.cancel();
	}
	
	private void initialize(Bundle _savedInstanceState, View _view) {
		linear1 = (LinearLayout) _view.findViewById(R.id.linear1);
		swiperefreshlayout1 = (SwipeRefreshLayout) _view.findViewById(R.id.swiperefreshlayout1);
		listview1 = (ListView) _view.findViewById(R.id.listview1);
		sh = getContext().getSharedPreferences("sh", Activity.MODE_PRIVATE);
		mostafa = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
		// The cast requires the hosting context to be an Activity.
		req = new RequestNetwork((Activity) getContext());
		
		swiperefreshlayout1.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The listener field is read when the refresh happens, so assigning it later in
				// initialize still works here.
				req.startRequestNetwork("GET", "https://rates.example/getdata.php", "", _req_request_listener);
				// The spinner is hidden after a fixed 3000 ms whether or not the reply has
				// arrived, and onErrorResponse does nothing to it.
				time = new TimerTask() {
					@Override
					public void run() {
						// TimerTask runs on the timer's own thread, so the view change is posted
						// to the UI thread.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								swiperefreshlayout1.setRefreshing(false);
								time.cancel();
							}
						});
					}
				};
				_timer.schedule(time, 3000);
			}
		});
		
		_req_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _tag, String _response, HashMap<String, Object> _responseHeaders) {
				try {
					// Parsed before clearing, since the current adapter holds this same list: a reply
					// that fails to parse, or an empty one, throws here and leaves the shown list as it was.
					final ArrayList<HashMap<String, Object>> _rows = java.util.Objects.requireNonNull(new Gson().fromJson(_response, new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType()));
					// Clears the old list, which the previous adapter still holds, before the
					// field points at the new one.
					lm.clear();
					lm = _rows;
					// A new adapter is built on every reply, so getCount and getView both see the
					// freshly assigned list.
					listview1.setAdapter(new Listview1Adapter(lm));
					((BaseAdapter)listview1.getAdapter()).notifyDataSetChanged();
				}catch(Exception e) {}
				try {
					// The "test" key stores the last row's id, so each new id notifies only once.
					// Gson reads JSON numbers into Object maps as Double, so an id of 42 is
					// compared and stored as "42.0"; a stored "41.0" then differs, notification 1
					// is posted and "42.0" saved. An empty list makes lm.get(-1) throw, which is
					// swallowed.
					if (!sh.getString("test", "").equals(lm.get(lm.size() - 1).get("id").toString())) {
						_createNotification("مكتب الأمل", "تم تعديل الأسعار وملتزمون بالسعر حتى الاشعار التالي", 1);
						// commit writes synchronously, so the new id is on disk before the next
						// reply can compare against it.
						sh.edit().putString("test", lm.get(lm.size() - 1).get("id").toString()).commit();
					}
				}catch(Exception e) {}
			}
			
			@Override
			public void onErrorResponse(String _tag, String _message) {
			}
		};
	}
	
	private void initializeLogic() {
		_Transparent_StatusBar();
		// Resolves to the asset "fonts/amine_mod.ttf".
		_changeActivityFont("amine_mod");
		req.startRequestNetwork("GET", "https://rates.example/getdata.php", "", _req_request_listener);
	}
	
	
	public void _changeActivityFont(final String _fontname) {
		fontName = "fonts/".concat(_fontname.concat(".ttf"));
		// Walks the whole activity window's view tree; the view this fragment returns from
		// onCreateView is attached afterwards, so it is not yet in that tree.
		overrideFonts(requireContext(),requireActivity().getWindow().getDecorView().getRootView());
	}
	private void overrideFonts(final android.content.Context context, final View v) {
		try {
			// Each recursive call loads the typeface again. If loading fails, that call shows the
			// error message and stops there, never reaching the children.
			Typeface typeacee = Typeface.createFromAsset(getContext().getAssets(), fontName);
			if ((v instanceof ViewGroup)) {
				ViewGroup vg = (ViewGroup) v;
				for(int i = 0; i < vg.getChildCount(); i++) {
					View child = vg.getChildAt(i);
					overrideFonts(context, child);
				}
			} else {
				// EditText and Button extend TextView, so this first check is the one that matches
				// them.
				if ((v instanceof TextView)) {
					((TextView) v).setTypeface(typeacee);
				} else {
					if ((v instanceof EditText)) {
						((EditText) v).setTypeface(typeacee);
					} else {
						if ((v instanceof Button)) {
							((Button) v).setTypeface(typeacee);
						}
					}
				}
			}
		}catch (Exception e) {
			SketchwareUtil.showMessage(getContext().getApplicationContext(), "Error Loading Font");
		}
	}
	
	
	public void _Transparent_StatusBar() {
		Window w = getActivity().getWindow();
		// Clearing the translucent flag and asking the window to draw bar backgrounds is what lets
		// setStatusBarColor take effect.
		w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		w.setStatusBarColor(Color.parseColor("#414141"));
	}
	
	
	public void _set_radius(final View _view, final String _color, final double _a, final double _b, final double _c, final double _d) {
		android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
		gd.setColor(Color.parseColor(_color));
		// GradientDrawable reads x,y radius pairs in the order top-left, top-right, bottom-right,
		// bottom-left, so _a is top-left, _b top-right, _d bottom-right and _c bottom-left. For
		// example, (10,10,0,0) rounds only the two top corners by 10 pixels.
		gd.setCornerRadii(new float[] {(int)_a,(int)_a,(int)_b,(int)_b,(int)_d,(int)_d,(int)_c,(int)_c});
		_view.setBackground(gd);
	}
	
	
	public void _setViewWidthAndHeight(final double _widthpercent, final double _heightpercent, final View _targetView) {
		// Percentages are of the display size: 50 and 25 on a 1080x2400 display give 540x600
		// pixels, truncated to int.
		width1 = SketchwareUtil.getDisplayWidthPixels(getContext().getApplicationContext()) * (_widthpercent / 100);
		height1 = SketchwareUtil.getDisplayHeightPixels(getContext().getApplicationContext()) * (_heightpercent / 100);
		// These layout params are the LinearLayout kind, so they suit a view whose parent is a
		// LinearLayout.
		_targetView.setLayoutParams(new LinearLayout.LayoutParams((int)width1,(int)height1));
	}
	
	
	public void _createNotification(final String _title, final String _msg, final double _id) {
		final String _channel_name = "Channel Name";
		final String _channel = "channel-01";
		Context context = getContext().getApplicationContext();
		NotificationManager managerCompat = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(getActivity(), MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(getContext().getApplicationContext(), 0, intent, 0);
		// Channels exist only from API 26; creating the same channel id again updates it instead
		// of adding another.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel channelcompat = new NotificationChannel(_channel,_channel_name,NotificationManager.IMPORTANCE_HIGH);
			
			managerCompat.createNotificationChannel(channelcompat);
		} 
		NotificationCompat.Builder notificationcompat = new NotificationCompat.Builder(context,_channel)
		.setSmallIcon(R.drawable.ic_noti)
		.setContentTitle(_title)
		.setContentText(_msg)
		.setAutoCancel(false)
		.setOngoing(false)
		.setContentIntent(pendingIntent);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addNextIntent(intent);
		// This stack-built intent replaces the content intent set in the builder above, so a tap
		// opens MainActivity with a synthesized back stack.
		PendingIntent pendingIntent2 = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
		notificationcompat.setContentIntent(pendingIntent2);
		// Calls with the same id replace the notification already shown instead of stacking
		// another one.
		managerCompat.notify((int)_id,notificationcompat.build());
	}
	
	/**
	 * getCount uses _data while getView reads the outer lm; both refer to the same list because
	 * each adapter is built from lm right after lm is reassigned.
	 */
	public class Listview1Adapter extends BaseAdapter {
		ArrayList<HashMap<String, Object>> _data;
		
		public Listview1Adapter(ArrayList<HashMap<String, Object>> _arr) {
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
			// The row position doubles as its id, so ids are not stable across replies.
			return _index;
		}
		
		@Override
		public View getView(final int _position, View _v, ViewGroup _container) {
			LayoutInflater _inflater = getActivity().getLayoutInflater();
			View _view = _v;
			// A recycled row view is reused as is; only a new one is inflated, with no parent
			// attached.
			if (_view == null) {
				_view = _inflater.inflate(R.layout.cus, null);
			}
			
			final LinearLayout linear21 = (LinearLayout) _view.findViewById(R.id.linear21);
			final LinearLayout linear1 = (LinearLayout) _view.findViewById(R.id.linear1);
			final LinearLayout linear20 = (LinearLayout) _view.findViewById(R.id.linear20);
			final TextView textview8 = (TextView) _view.findViewById(R.id.textview8);
			final LinearLayout linear2 = (LinearLayout) _view.findViewById(R.id.linear2);
			final LinearLayout linear3 = (LinearLayout) _view.findViewById(R.id.linear3);
			final LinearLayout linear4 = (LinearLayout) _view.findViewById(R.id.linear4);
			final ImageView imageview1 = (ImageView) _view.findViewById(R.id.imageview1);
			final TextView textview1 = (TextView) _view.findViewById(R.id.textview1);
			final LinearLayout linear7 = (LinearLayout) _view.findViewById(R.id.linear7);
			final LinearLayout linear6 = (LinearLayout) _view.findViewById(R.id.linear6);
			final LinearLayout linear5 = (LinearLayout) _view.findViewById(R.id.linear5);
			final ImageView imageview2 = (ImageView) _view.findViewById(R.id.imageview2);
			final TextView textview4 = (TextView) _view.findViewById(R.id.textview4);
			final TextView textview3 = (TextView) _view.findViewById(R.id.textview3);
			final TextView textview2 = (TextView) _view.findViewById(R.id.textview2);
			final LinearLayout linear10 = (LinearLayout) _view.findViewById(R.id.linear10);
			final LinearLayout linear9 = (LinearLayout) _view.findViewById(R.id.linear9);
			final LinearLayout linear8 = (LinearLayout) _view.findViewById(R.id.linear8);
			final ImageView imageview3 = (ImageView) _view.findViewById(R.id.imageview3);
			final TextView textview7 = (TextView) _view.findViewById(R.id.textview7);
			final TextView textview6 = (TextView) _view.findViewById(R.id.textview6);
			final TextView textview5 = (TextView) _view.findViewById(R.id.textview5);
			
			// Typefaces are loaded from assets again every time a row is bound.
			textview8.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/amine_mod.ttf"), Typeface.BOLD);
			textview1.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/amine_mod.ttf"), Typeface.BOLD);
			textview4.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/lifta_black.ttf"), Typeface.NORMAL);
			textview3.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/amine_mod.ttf"), Typeface.NORMAL);
			textview2.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/amine_mod.ttf"), Typeface.BOLD);
			textview7.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/lifta_black.ttf"), Typeface.NORMAL);
			textview6.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/amine_mod.ttf"), Typeface.NORMAL);
			textview5.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/amine_mod.ttf"), Typeface.BOLD);
			// Dark header with rounded top corners, white body with rounded bottom corners, and
			// small uniform corners on the six value boxes.
			_set_radius(linear1, "#333333", 10, 10, 0, 0);
			_set_radius(linear20, "#FFFFFF", 0, 0, 10, 10);
			_set_radius(linear21, "#598143", 20, 20, 0, 0);
			_set_radius(linear5, "#312F30", 4, 4, 4, 4);
			_set_radius(linear6, "#312F30", 4, 4, 4, 4);
			_set_radius(linear7, "#312F30", 4, 4, 4, 4);
			_set_radius(linear8, "#2E2C2D", 4, 4, 4, 4);
			_set_radius(linear9, "#2E2C2D", 4, 4, 4, 4);
			_set_radius(linear10, "#2E2C2D", 4, 4, 4, 4);
			// Each field is set in its own try, so a missing key only skips that one text and
			// leaves whatever the view already showed. Numeric values come through Gson as Double,
			// for example 3.5 or 12.0.
			try {
				textview8.setText(lm.get(_position).get("symbol").toString());
			}catch(Exception e) {}
			try {
				textview1.setText(lm.get(_position).get("name").toString());
			}catch(Exception e) {}
			try {
				textview3.setText(lm.get(_position).get("buy").toString());
			}catch(Exception e) {}
			try {
				textview4.setText(lm.get(_position).get("buy_percent").toString());
			}catch(Exception e) {}
			try {
				textview6.setText(lm.get(_position).get("sell").toString());
			}catch(Exception e) {}
			try {
				textview7.setText(lm.get(_position).get("sell_percent").toString());
			}catch(Exception e) {}
			return _view;
		}
	}
}
