/*
 * Fetches a JSON list of currency rates over HTTP GET, parses it with Gson into a list of
 * string-keyed maps and shows each entry as a styled row in a ListView through the inner adapter.
 * The first load starts from onCreateView, and a pull-to-refresh sends the same request again,
 * with a 3-second timer task that stops the refresh spinner. The response listener and the adapter
 * share the list field lm, and the last entry's "id" is compared with the value stored under
 * "test" in SharedPreferences to decide whether to post a notification. initialize must run before
 * initializeLogic, because the first request needs the listener that initialize creates.
 */
package com.company.alwaset;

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
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class CurrenciesFragmentActivity extends Fragment {

	/**
	 * One timer serves every refresh; each swipe schedules a new one-shot task on it.
	 */
	private Timer _timer = new Timer();
	
	private LinearLayout linear1;
	private SwipeRefreshLayout swiperefreshlayout1;
	private ListView listview1;
	
	private SharedPreferences sh;
	private Vibrator mostafa;
	private RequestNetwork req;
	private RequestNetwork.RequestListener _req_request_listener;
	private TimerTask time;
	
	private String fontName = "";
	private String typeace = "";
	private String statusBarColor = "";
	private double exit = 0;
	private double width1 = 0;
	private double height1 = 0;
	/**
	 * Replaced on each successful parse; the adapter built in onResponse holds this same instance,
	 * and getView reads rows from it by position.
	 */
	private ArrayList<HashMap<String, Object>> lm = new ArrayList<>();
	
	private Intent i = new Intent();
	
	@NonNull
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View _view = inflater.inflate(R.layout.currencies_fragment, container, false);
		initialize(savedInstanceState, _view);
		FirebaseApp.initializeApp(getContext());
		initializeLogic();
		return _view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A pending spinner stop would find no activity once the screen is gone.
		_timer.cancel();
	}
	
	/**
	 * Binds the views and services, then wires the swipe callback and the network listener; the
	 * swipe callback reads _req_request_listener only when a swipe happens, so assigning that
	 * field further down still works.
	 */
	private void initialize(Bundle _savedInstanceState, View _view) {
		linear1 = _view.findViewById(R.id.linear1);
		swiperefreshlayout1 = _view.findViewById(R.id.swiperefreshlayout1);
		listview1 = _view.findViewById(R.id.listview1);
		sh = getContext().getSharedPreferences("sh", Activity.MODE_PRIVATE);
		mostafa = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
		req = new RequestNetwork((Activity) getContext());
		
		swiperefreshlayout1.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				req.startRequestNetwork("GET", "https://currency-rates.example/getdata.php", "", _req_request_listener);
				time = new TimerTask() {
					@Override
					public void run() {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								swiperefreshlayout1.setRefreshing(false);
								time.cancel();
							}
						});
					}
				};
				// The spinner stops after 3000 ms whether or not a response has arrived, since
				// onResponse never touches the refreshing state.
				_timer.schedule(time, 3000);
			}
		});
		
		// Each of the three steps has its own try, so a failed parse or an empty list skips only
		// that step.
		_req_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _tag, String _response, HashMap<String, Object> _responseHeaders) {
				try {
					// The current adapter holds this same list instance. Clearing it first, and telling
					// the adapter, means a failed parse below leaves the list view empty rather than stale.
					lm.clear();
					if (listview1.getAdapter() != null) {
						((BaseAdapter)listview1.getAdapter()).notifyDataSetChanged();
					}
					// The whole response body must be a JSON array of objects; anything else
					// throws and is swallowed, leaving lm as the cleared, empty list.
					lm = new Gson().fromJson(_response, new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
					// An empty body parses to null; it is shown as an empty list.
					if (lm == null) {
						lm = new ArrayList<>();
					}
					listview1.setAdapter(new Listview1Adapter(lm));
					((BaseAdapter)listview1.getAdapter()).notifyDataSetChanged();
				}catch (Exception e) {
					
				}
				try {
					// Only seed the stored id on first run so later changes can be detected
					if (!sh.contains("test")) {
						// Example: on first run the last id is "7", so "7" is stored here and the
						// check below finds it equal, posting no notification. An empty list makes
						// lm.get(-1) throw, and nothing is stored.
						sh.edit().putString("test", lm.get(lm.size() - 1).get("id").toString()).commit();
					}
				}catch (Exception e) {
					
				}
				try {
					// Example: "7" is stored and the new last entry has id "8", so a notification
					// is posted and "8" is stored; the next response that still ends in "8" posts
					// nothing.
					if (!sh.getString("test", "").equals(lm.get(lm.size() - 1).get("id").toString())) {
						// The notification id is always 1, so a newer change replaces the earlier
						// notification instead of adding a second one.
						_createNotification("شركة المثال", "تم تعديل الأسعار وملتزمون بالسعر حتى الاشعار التالي", 1);
						sh.edit().putString("test", lm.get(lm.size() - 1).get("id").toString()).commit();
					}
				}catch (Exception e) {
					
				}
				
			}
			@Override
			public void onErrorResponse(String _tag, String _message) {
			
			}
		};
	}
	
	/**
	 * Styles the status bar, applies the font across the window, then sends the first request.
	 */
	private void initializeLogic() {
		_Transparent_StatusBar();
		_changeActivityFont("font");
		req.startRequestNetwork("GET", "https://currency-rates.example/getdata.php", "", _req_request_listener);
	}
	
	
	public void _changeActivityFont(final String _fontname) {
		// Example: "font" becomes "fonts/font.ttf"; overrideFonts reads this field, so it must be
		// set before the walk.
		fontName = "fonts/".concat(_fontname.concat(".ttf"));
		  overrideFonts(this.requireContext(), requireActivity().getWindow().getDecorView().getRootView());
	}
	
	
	/**
	 * Walks the view tree depth-first and sets the typeface only on leaf views; ViewGroups are
	 * only recursed into.
	 */
	private void overrideFonts(final Context _context, final View _view)
{
	try {
		// Loaded again at every node of the walk. A missing asset throws here at the root call,
		// before any recursion, so the error message is shown once.
		Typeface customFont = Typeface.createFromAsset(getContext().getAssets(), fontName);
		if (_view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) _view;
			for (int i = 0; i < vg.getChildCount(); i++) {
				View child = vg.getChildAt(i);
				overrideFonts(_context, child);
			}
		} else {
			if (_view instanceof TextView) {
				((TextView) _view).setTypeface(customFont);
			} else {
				if (_view instanceof EditText) {
					((EditText) _view).setTypeface(customFont);
				} else {
					if (_view instanceof Button) {
						((Button) _view).setTypeface(customFont);
					}
				}
			}
		}
	} catch (Exception e) {
		SketchwareUtil.showMessage(getContext().getApplicationContext(), "Error Loading Font");
	}
}
	
	/**
	 * Clearing the translucent flag and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is what lets
	 * setStatusBarColor take effect, so the bar gets this fixed opaque colour.
	 */
	public void _Transparent_StatusBar() {
		Window w = getActivity().getWindow(); 
		w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); 
		w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		w.setStatusBarColor(Color.parseColor("#414141"));
	}
	
	
	/**
	 * Gives the view a solid background with separate radii for each corner; radii are truncated
	 * to int, so 10.7 becomes 10.
	 */
	public void _set_radius(final View _view, final String _color, final double _tl, final double _tr, final double _bl, final double _br) {
		android.graphics.drawable.GradientDrawable GG = new android.graphics.drawable.GradientDrawable();
		GG.setColor(Color.parseColor(_color));
		// GradientDrawable expects x/y pairs in the order top-left, top-right, bottom-right,
		// bottom-left, so the bl and br arguments are swapped into place here. Example: (20, 20,
		// 0, 0) rounds only the top corners.
		GG.setCornerRadii(new float[]{(int)_tl,(int)_tl,(int)_tr,(int)_tr,(int)_br,(int)_br,(int)_bl,(int)_bl});
		_view.setBackground(GG);
	}
	
	
	public void _setViewWidthAndHeight(final double _width, final double _height, final View _v) {
		// Sizes are percentages of the display. Example: 50 and 25 on a 1080x2400 screen give
		// 540x600 px. The LinearLayout.LayoutParams suit a view whose parent is a LinearLayout.
		width1 = SketchwareUtil.getDisplayWidthPixels(getContext().getApplicationContext()) * (_width / 100);
		height1 = SketchwareUtil.getDisplayHeightPixels(getContext().getApplicationContext()) * (_height / 100);
		_v.setLayoutParams(new LinearLayout.LayoutParams((int)width1, (int)height1));
	}
	
	
	/**
	 * Posts a notification that opens MainActivity when tapped; _id is cast to int, so 1.0 becomes
	 * id 1.
	 */
	public void _createNotification(final String _title, final String _info, final double _id) {
		Context context = getContext().getApplicationContext();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(getActivity(), MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pi = PendingIntent.getActivity(getContext().getApplicationContext(), 0, intent, 0);
		
		// Channels exist only from Android O on; creating a channel that already exists with the
		// same id does not add a second one.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) { NotificationChannel notificationChannel = new NotificationChannel("channel-01", "Channel Name", NotificationManager.IMPORTANCE_HIGH); nm.createNotificationChannel(notificationChannel); }
		
		// The task-stack PendingIntent is set last, so it replaces pi as the content intent; it
		// launches the same MainActivity intent with clear-top and single-top.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel-01") .setSmallIcon(R.drawable.ic_noti)  .setContentTitle(_title)  .setContentText(_info) .setAutoCancel(false) .setOngoing(false)  .setContentIntent(pi); TaskStackBuilder stackBuilder = TaskStackBuilder.create(context); stackBuilder.addNextIntent(intent); PendingIntent resultPendingIntent = stackBuilder.getPendingIntent( 0, PendingIntent.FLAG_UPDATE_CURRENT ); builder.setContentIntent(resultPendingIntent); nm.notify( (int)_id, builder.build()); 
	}
	
	
	/**
	 * Keeps the given list reference, not a copy, so changes to that list show up after
	 * notifyDataSetChanged.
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
			// The position doubles as the row id, because the entries carry no stable id that is
			// used here.
			return _index;
		}
		
		@Override
		public View getView(final int _position, View _v, ViewGroup _container) {
			LayoutInflater _inflater = getActivity().getLayoutInflater();
			View _view = _v;
			// A recycled row is reused as it is. A new one is inflated without a parent, so layout
			// params from the row's root element are not applied.
			if (_view == null) {
				_view = _inflater.inflate(R.layout.cus, null);
			}
			
			final LinearLayout linear21 = _view.findViewById(R.id.linear21);
			final LinearLayout linear22 = _view.findViewById(R.id.linear22);
			final TextView textview8 = _view.findViewById(R.id.textview8);
			final LinearLayout linear1 = _view.findViewById(R.id.linear1);
			final LinearLayout linear2 = _view.findViewById(R.id.linear2);
			final LinearLayout linear3 = _view.findViewById(R.id.linear3);
			final LinearLayout linear4 = _view.findViewById(R.id.linear4);
			final TextView textview1 = _view.findViewById(R.id.textview1);
			final LinearLayout linear7 = _view.findViewById(R.id.linear7);
			final LinearLayout linear6 = _view.findViewById(R.id.linear6);
			final LinearLayout linear5 = _view.findViewById(R.id.linear5);
			final LottieAnimationView lottie2 = _view.findViewById(R.id.lottie2);
			final TextView textview3 = _view.findViewById(R.id.textview3);
			final TextView textview2 = _view.findViewById(R.id.textview2);
			final LinearLayout linear10 = _view.findViewById(R.id.linear10);
			final LinearLayout linear9 = _view.findViewById(R.id.linear9);
			final LinearLayout linear8 = _view.findViewById(R.id.linear8);
			final LottieAnimationView lottie1 = _view.findViewById(R.id.lottie1);
			final TextView textview6 = _view.findViewById(R.id.textview6);
			final TextView textview5 = _view.findViewById(R.id.textview5);
			
			// The font asset is loaded again for every row bind.
			textview8.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fonts/amine_mod.ttf"), Typeface.BOLD);
			textview1.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fonts/amine_mod.ttf"), Typeface.BOLD);
			textview3.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fonts/amine_mod.ttf"), Typeface.NORMAL);
			textview2.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fonts/amine_mod.ttf"), Typeface.BOLD);
			textview6.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fonts/amine_mod.ttf"), Typeface.NORMAL);
			textview5.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fonts/amine_mod.ttf"), Typeface.BOLD);
			
			// linear2 and linear22 get the same filled, fully rounded background; a stroke width
			// of 0 draws no border.
			final int _color_primary = Color.parseColor("#B68B02");
			final android.graphics.drawable.GradientDrawable GradDrawable = new android.graphics.drawable.GradientDrawable(
			android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
			new int[] { _color_primary, _color_primary });
			GradDrawable.setCornerRadii(new float[] { 15,15,15,15,15,15,15,15 });
			GradDrawable.setStroke(0, Color.parseColor("#000000"));
			linear2.setElevation(5f);
			linear2.setBackground(GradDrawable);
			
			final int _color_primary2 = Color.parseColor("#B68B02");
			final android.graphics.drawable.GradientDrawable GradDrawable2 = new android.graphics.drawable.GradientDrawable(
			android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
			new int[] { _color_primary2, _color_primary2 });
			GradDrawable2.setCornerRadii(new float[] { 15,15,15,15,15,15,15,15 });
			GradDrawable2.setStroke(0, Color.parseColor("#000000"));
			linear22.setElevation(5f);
			linear22.setBackground(GradDrawable2);
			
			final int _color_primary3 = Color.parseColor("#B68B02");
			final android.graphics.drawable.GradientDrawable GradDrawable3 = new android.graphics.drawable.GradientDrawable(
			android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
			new int[] { _color_primary3, _color_primary3 });
			// Only the top two corners of the symbol label are rounded, so it sits flush on the
			// panel below it.
			GradDrawable3.setCornerRadii(new float[] { 16,16,16,16,0,0,0,0 });
			GradDrawable3.setStroke(0, Color.parseColor("#000000"));
			textview8.setElevation(5f);
			textview8.setBackground(GradDrawable3);
			
			// The remaining panels are restyled on every bind, so recycled rows always look the
			// same.
			_set_radius(linear1, "#18191E", 10, 10, 10, 10);
			
			_set_radius(linear21, "#B68B02", 20, 20, 0, 0);
			
			_set_radius(linear10, "#25252F", 15, 15, 15, 15);
			
			_set_radius(linear7, "#25252F", 15, 15, 15, 15);
			
			_set_radius(linear5, "#25252F", 15, 15, 15, 15);
			
			_set_radius(linear6, "#25252F", 15, 15, 15, 15);
			
			_set_radius(linear8, "#25252F", 15, 15, 15, 15);
			
			_set_radius(linear9, "#25252F", 15, 15, 15, 15);
			
			// Each field is set in its own try; a missing key makes toString throw, and that view
			// keeps its previous text, which in a recycled row is the text of an earlier row.
			try {
				textview8.setText(lm.get(_position).get("symbol").toString());
			}catch (Exception e) {
				
			}
			try {
				textview1.setText(lm.get(_position).get("name").toString());
			}catch (Exception e) {
				
			}
			try {
				textview3.setText(lm.get(_position).get("buy").toString());
			}catch (Exception e) {
				
			}
			try {
				textview6.setText(lm.get(_position).get("sell").toString());
			}catch (Exception e) {
				
			}
			return _view;
		}
	}
}
