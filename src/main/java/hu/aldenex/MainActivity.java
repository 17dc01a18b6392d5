/*
 * Runs a single-screen taxi order form: the user gives a pickup address by typing it into a dialog
 * or from a location fix, picks "now" or a later time, fills in name, phone and options, confirms,
 * and the order is posted to a web endpoint. Every button handler writes into one shared
 * TaxiOrderModel, which the confirmation dialog reads back and SendMailTask sends. Location fixes
 * come from LocationService as broadcasts; the receiver stores the fix and starts GeoCodingTask,
 * which turns it into address text. Dialogs are managed through showDialog ids, built once in
 * onCreateDialog and refilled in onPrepareDialog.
 */
package hu.aldenex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.hu.webstone.net.BaseJSONResult;
import com.hu.webstone.net.InternetHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class MainActivity extends Activity {
	
	private static final String TAG = MainActivity.class.getSimpleName();	

	/**
	 * Each dialog field is created lazily on its first onCreateDialog call and then reused, so
	 * listeners are attached only once.
	 */
	private ProgressDialog progressDialog;
	private AlertDialog errorDialog;
	private AlertDialog orderReceivedDialog;
	private Dialog confirmOrderDialog;
	private Dialog addressDialog;
	private Dialog datePickerDialog;
	
	/**
	 * Ids passed to showDialog and dismissDialog; onCreateDialog and onPrepareDialog switch on
	 * them.
	 */
	private static final int SENDING_ORDER_PROGESS_DIALOG = 1;
	private static final int GENERAL_ERROR_DIALOG = 2;
	private static final int ORDER_RECEIVED_DIALOG = 3;
	private static final int CONFIRM_ORDER_DIALOG = 4;
	private static final int ADDRESS_DIALOG = 5;
	private static final int DATE_PICKER_DIALOG = 6;
	
	/**
	 * Created at the end of onCreate and then filled in step by step by the click handlers, the
	 * address dialog and GeoCodingTask.
	 */
	private TaxiOrderModel model;
	
	/**
	 * One pattern serves the date label, the confirmation view and the posted order_time value.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
	
	private LocationManager mLocationManager;
	/**
	 * Latest fix received from LocationService; it stays null until the first LOCATION_CHANGED
	 * broadcast. It is passed back to the service as "lastLocation" and posted as lat/lon.
	 */
	private Location mCurrentBestLocation;
	/**
	 * Static, so one lock is shared by every instance of the activity; the receiver takes it while
	 * replacing the fix and starting geocoding.
	 */
	private static final Object mSynchronizeCurrentBestLocation = new Object();

	/**
	 * Registered in onCreate and unregistered in onDestroy. It handles the two broadcast actions
	 * that LocationService's results arrive on.
	 */
	private final BroadcastReceiver locationChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("hu.webstone.taxi.LOCATION_CHANGED".equals(intent.getAction())) {
				synchronized (mSynchronizeCurrentBestLocation) {
					// The "location" extra becomes the new best fix; GeoCodingTask then reads this
					// field from its background thread.
					mCurrentBestLocation = intent.getParcelableExtra("location");
					Log.d(TAG, "Received mCurrentBestLocation: Lat: " + mCurrentBestLocation.getLatitude() + " Lon: " + mCurrentBestLocation.getLongitude());
					new GeoCodingTask().execute();
				}
			} else if ("hu.webstone.taxi.LOCATION_FAILED".equals(intent.getAction())) {
				// On failure, the screen is put back into its idle state: the GPS button is
				// enabled again, the address label is shown and the spinner is hidden.
				// GeoCodingTask's onPostExecute does the same on success.
				Button btnGps = (Button)findViewById(R.id.btnGPS);
				btnGps.setEnabled(true);
				TextView tvAddress = (TextView)findViewById(R.id.tvAddress);
				tvAddress.setVisibility(View.VISIBLE);
				ProgressBar spinner = (ProgressBar)findViewById(R.id.progressBar1);
				spinner.setVisibility(View.GONE);
				
				Toast.makeText(MainActivity.this, getString(R.string.determining_address_failed), Toast.LENGTH_LONG).show();
			}
		}
	};	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
       
        Button btnAddress = (Button)findViewById(R.id.btnAddress);
        btnAddress.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Typing an address ends any lookup in progress: the GPS button is enabled again
				// and a LOCATION_CANCELLED broadcast is sent.
				Button btnGps = (Button)findViewById(R.id.btnGPS);
				btnGps.setEnabled(true);
				
				Intent notifyIntent = new Intent("hu.webstone.taxi.LOCATION_CANCELLED");
				// With flags 0, getBroadcast can return an existing matching PendingIntent. The
				// finally block cancels it so that each click works with a fresh one.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.this, 0, notifyIntent, 0);
				try {
					pendingIntent.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
				
				MainActivity.this.showDialog(ADDRESS_DIALOG);
				
				try {
					// Blocks the UI thread for 100 ms after the dialog is requested. The
					// PendingIntent is cancelled in finally, so this still happens if the sleep is
					// interrupted.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					pendingIntent.cancel();
				}
			}        	
        });
        
        Button btnGps = (Button)findViewById(R.id.btnGPS);
        btnGps.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Needs at least one of the GPS and network providers to be enabled. With both
				// off, the user gets an error dialog and no service is started.
				if( !mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
					Bundle b = new Bundle();
					b.putString("error_msg", getString(R.string.no_position_available));
					MainActivity.this.showDialog(GENERAL_ERROR_DIALOG, b);
				} else {
					TextView tvAddress = (TextView)findViewById(R.id.tvAddress);
					tvAddress.setVisibility(View.GONE);
					ProgressBar spinner = (ProgressBar)findViewById(R.id.progressBar1);
					spinner.setVisibility(View.VISIBLE);
					// The button stays disabled until a LOCATION_FAILED broadcast, GeoCodingTask's
					// onPostExecute or the address button enables it again. This keeps a second
					// lookup from starting while one is running.
					Button btnGps = (Button)v;
					btnGps.setEnabled(false);
					Intent i = new Intent(MainActivity.this, LocationService.class);
					// Passes the previous fix, which may be null, to the service.
					i.putExtra("lastLocation", mCurrentBestLocation);
					startService(i);
				}
			}        	
        });
       
        Button btnNow = (Button)findViewById(R.id.btnNow);
        btnNow.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				TextView tvDate = (TextView)findViewById(R.id.tvDate);
				// Choosing "now" clears any chosen date. The send check and the confirmation
				// dialog look at isNow first, so a null date is fine here.
				model.setDate(null);
				model.setNow(true);
				tvDate.setText(getString(R.string.now));

				LinearLayout llDate = (LinearLayout)findViewById(R.id.llDate);
				// The date row is made visible once a time choice exists, either "now" or a picked
				// date.
				llDate.setVisibility(LinearLayout.VISIBLE);
			}        	
        });

        Button btnOtherTime = (Button)findViewById(R.id.btnOtherTime);
        btnOtherTime.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				MainActivity.this.showDialog(DATE_PICKER_DIALOG);
			}        	
        });


        Button btnSend = (Button)findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Checks run in a fixed order and the first failure opens the error dialog with
				// its own message: connectivity, then name and phone not blank, phone length,
				// address not blank, and finally a date unless "now" was chosen.
				if(!InternetHandler.isOnline(MainActivity.this)) {
					Bundle b = new Bundle();
					b.putString("error_msg", getString(R.string.no_internet_connection));
					MainActivity.this.showDialog(GENERAL_ERROR_DIALOG, b);
				} else {
					EditText etName = (EditText)findViewById(R.id.etName);
					EditText etPhone = (EditText)findViewById(R.id.etPhone);
					if (MainActivity.isEmpty(etName) || MainActivity.isEmpty(etPhone)) {
						Bundle b = new Bundle();
						b.putString("error_msg", getString(R.string.empty_fields));
						MainActivity.this.showDialog(GENERAL_ERROR_DIALOG, b);
					} else {
						//check phone
						if(!isCorrectPhoneNo(etPhone.getText().toString().trim())){
							Bundle b = new Bundle();
							b.putString("error_msg", getString(R.string.wrong_phone));
							MainActivity.this.showDialog(GENERAL_ERROR_DIALOG, b);
						} else {
							//check address
							if(model.getAddress()==null || "".equals(model.getAddress().trim())){
								Bundle b = new Bundle();
								b.putString("error_msg", getString(R.string.empty_address));
								MainActivity.this.showDialog(GENERAL_ERROR_DIALOG, b);
							} else {
								// A null isNow counts as not "now", so a date is then required.
								// For example, after "Other time" isNow is false and the date is
								// set; after "Now" isNow is true and the date is null.
								if((model.isNow()==null || model.isNow()==false) && model.getDate()==null){
									Bundle b = new Bundle();
									b.putString("error_msg", getString(R.string.empty_date));
									MainActivity.this.showDialog(GENERAL_ERROR_DIALOG, b);
								} else {
									EditText etRemark = (EditText)findViewById(R.id.etRemark);
									RatingBar rbPassengerNo = (RatingBar)findViewById(R.id.rbPassengerNo);
									RadioButton rbSmokingYes = (RadioButton)findViewById(R.id.rbSmokingYes);
									RadioButton rbSmokingNo = (RadioButton)findViewById(R.id.rbSmokingNo);
									RadioButton rbSmokingAny = (RadioButton)findViewById(R.id.rbSmokingAny);
									RadioButton rbSimpleCar = (RadioButton)findViewById(R.id.rbSimpleCar);
									RadioButton rbCombi = (RadioButton)findViewById(R.id.rbCombi);
									
									// The name and phone checks from above run once more just
									// before the values are copied into the model.
									if (MainActivity.isEmpty(etName) || MainActivity.isEmpty(etPhone)) {
										Bundle b = new Bundle();
										b.putString("error_msg", getString(R.string.empty_fields));
										MainActivity.this.showDialog(GENERAL_ERROR_DIALOG, b);
									} else {
										//check phone
										if(!isCorrectPhoneNo(etPhone.getText().toString().trim())){
											Bundle b = new Bundle();
											b.putString("error_msg", getString(R.string.wrong_phone));
											MainActivity.this.showDialog(GENERAL_ERROR_DIALOG, b);
										} else {
											model.setName(etName.getText().toString().trim());
											model.setPhone(etPhone.getText().toString().trim());
											model.setRemark(etRemark.getText().toString().trim());
											// The rating is cut down to a whole number of
											// passengers, so 2.5 stars becomes 2.
											model.setPassengerNo((int)rbPassengerNo.getRating());
											// The three smoking buttons are checked in turn and
											// the last checked one wins. If none is checked, the
											// model keeps its previous smoking value; the car type
											// works the same way.
											if(rbSmokingAny.isChecked()){
												model.setSmoking("mindegy");
											}
											if(rbSmokingYes.isChecked()){
												model.setSmoking("igen");
											}
											if(rbSmokingNo.isChecked()){
												model.setSmoking("nem");
											}					
											if(rbSimpleCar.isChecked()){
												model.setType("sima személy");
											}
											if(rbCombi.isChecked()){
												model.setType("kombi");
											}
											
											// The model holds every field at this point;
											// onPrepareDialog copies it into the confirmation view
											// before the dialog appears.
											MainActivity.this.showDialog(CONFIRM_ORDER_DIALOG);			
										}
									}
								}
							}
						}
					}
				}
			}        	
        });
        
        mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        IntentFilter intentToReceiveFilter = new IntentFilter();
        intentToReceiveFilter.addAction("hu.webstone.taxi.LOCATION_CHANGED");
        intentToReceiveFilter.addAction("hu.webstone.taxi.LOCATION_FAILED");
        registerReceiver(locationChangedReceiver, intentToReceiveFilter);
        
        model = new TaxiOrderModel();
    }

	@Override
	public void onDestroy() {
		// Pairs with registerReceiver in onCreate so that broadcasts no longer reach an activity
		// that has been destroyed.
		this.unregisterReceiver(locationChangedReceiver);
		super.onDestroy();
	}
	
	/**
	 * Only the length is checked: the trimmed number must have more than 6 characters. "1234567"
	 * passes and "123456" fails; the content is not looked at.
	 */
	private boolean isCorrectPhoneNo(String phoneNo){
		boolean correct = true;
		
		if(phoneNo.length()<=6){
			correct = false;
		}
		
		return correct;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle b) {
		super.onPrepareDialog(id, dialog);
		
		if(id==GENERAL_ERROR_DIALOG){
			// The message comes from the bundle given to showDialog. Every GENERAL_ERROR_DIALOG
			// call above supplies one under "error_msg".
			String message = b.getString("error_msg");
			((AlertDialog)dialog).setMessage(message);
		}  else if (id == CONFIRM_ORDER_DIALOG){
			// All labels are refilled from the model on each show, so a second confirmation shows
			// the current values and not the ones from the first time.
			if(confirmOrderDialog!=null){
				TextView tvName = (TextView)confirmOrderDialog.findViewById(R.id.tvName);
				TextView tvPhone = (TextView)confirmOrderDialog.findViewById(R.id.tvPhone);
				TextView tvAddress = (TextView)confirmOrderDialog.findViewById(R.id.tvAddress);
				TextView tvDate = (TextView)confirmOrderDialog.findViewById(R.id.tvDate);
				TextView tvPassengerNo = (TextView)confirmOrderDialog.findViewById(R.id.tvPassengerNo);
				TextView tvType = (TextView)confirmOrderDialog.findViewById(R.id.tvType);
				TextView tvSmoking = (TextView)confirmOrderDialog.findViewById(R.id.tvSmoking);
				TextView tvRemark = (TextView)confirmOrderDialog.findViewById(R.id.tvRemark);
				
				tvName.setText(model.getName());
				tvPhone.setText(model.getPhone());
				tvAddress.setText(model.getAddress());
				
				// If isNow is true the label shows the "now" text; otherwise the chosen date is
				// formatted with the shared pattern.
				if (model.isNow()!=null && model.isNow()){
					tvDate.setText(getString(R.string.now));
				} else {
					tvDate.setText(dateFormat.format(model.getDate()));
				}
				tvPassengerNo.setText(String.valueOf(model.getPassengerNo()));
				tvType.setText(model.getType());
				tvSmoking.setText(model.getSmoking());
				tvRemark.setText(model.getRemark());
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle b) {
		Dialog dialogToShow = null;
		switch (id) {
		case SENDING_ORDER_PROGESS_DIALOG:
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setTitle(getResources().getString(R.string.please_wait));
				progressDialog.setMessage(getResources().getString(R.string.sending_order));
				// The progress dialog cannot be cancelled by the user; only SendMailTask's
				// onPostExecute dismisses it.
				progressDialog.setCancelable(false);
				progressDialog.setIndeterminate(true);
				
				dialogToShow=progressDialog;
			} else {
				dialogToShow=progressDialog;
			}
			break;
		case GENERAL_ERROR_DIALOG:
			if (errorDialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.error));
				builder.setCancelable(false);
				builder.setNegativeButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();	
					}
				});
				// Left empty here because onPrepareDialog sets the real message on every show.
				builder.setMessage("");
				errorDialog = builder.create();
				
				dialogToShow=errorDialog;
			} else {
				dialogToShow=errorDialog;
			}
			break;
		case ORDER_RECEIVED_DIALOG:
			if (orderReceivedDialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);
				builder.setNegativeButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Acknowledging a received order also closes the activity.
						MainActivity.this.dismissDialog(ORDER_RECEIVED_DIALOG);
						MainActivity.this.finish();
					}
				});
				builder.setMessage(getString(R.string.order_received));
				orderReceivedDialog = builder.create();
				dialogToShow=orderReceivedDialog;
			} else {
				dialogToShow=orderReceivedDialog;
			}
			break;
		case ADDRESS_DIALOG:
			if (addressDialog==null){
				addressDialog = new Dialog(this);
				addressDialog.setContentView(R.layout.address_dialog);
				addressDialog.setTitle(getString(R.string.provide_address));
				
				Button btnOk = (Button)addressDialog.findViewById(R.id.btnOk);
				btnOk.setOnClickListener(new Button.OnClickListener(){
					public void onClick(View v) {
						EditText etSettlement = (EditText)addressDialog.findViewById(R.id.etSettlement);
						EditText etDistrict = (EditText)addressDialog.findViewById(R.id.etDistrict);
						EditText etPublicPlace = (EditText)addressDialog.findViewById(R.id.etPublicPlace);
						EditText etHouseNo = (EditText)addressDialog.findViewById(R.id.etHouseNo);
						EditText etRemark = (EditText)addressDialog.findViewById(R.id.etRemark);
						
						TextView tvAddress = (TextView)findViewById(R.id.tvAddress);
						
						// Settlement, public place and house number are required; district and
						// remark may be empty. If a required field is missing, the error dialog
						// opens on top and this dialog stays open.
						if (MainActivity.isEmpty(etSettlement) || MainActivity.isEmpty(etPublicPlace) || MainActivity.isEmpty(etHouseNo)) {
							Bundle b = new Bundle();
							b.putString("error_msg", getString(R.string.empty_address_fields));
							MainActivity.this.showDialog(GENERAL_ERROR_DIALOG, b);
						} else {
							model.setSettlement(etSettlement.getText().toString().trim());
							model.setDistrict(etDistrict.getText().toString().trim());
							model.setPublicPlace(etPublicPlace.getText().toString().trim());
							model.setHouseNo(etHouseNo.getText().toString().trim());
							model.setAddressRemark(etRemark.getText().toString().trim());
							// The typed parts are stored first and setAddress gets null
							// afterwards; the label then shows whatever getAddress returns, and
							// the send check tests that same value.
							model.setAddress(null);
							
							tvAddress.setText(model.getAddress());
							
							MainActivity.this.dismissDialog(ADDRESS_DIALOG);
						}						
					}					
				});
				
				Button btnCancel = (Button)addressDialog.findViewById(R.id.btnCancel);
				btnCancel.setOnClickListener(new Button.OnClickListener(){
					public void onClick(View v) {
						MainActivity.this.dismissDialog(ADDRESS_DIALOG);
					}					
				});
				
				dialogToShow=addressDialog;
			} else {
				dialogToShow = addressDialog;
			}
			break;
		case CONFIRM_ORDER_DIALOG:
			if (confirmOrderDialog==null){
				confirmOrderDialog = new Dialog(this);
				confirmOrderDialog.setContentView(R.layout.confirm_order_dialog);
				confirmOrderDialog.setTitle(getString(R.string.confirm_order));
				
				Button btnOk = (Button)confirmOrderDialog.findViewById(R.id.btnOk);
				btnOk.setOnClickListener(new Button.OnClickListener(){
					public void onClick(View v) {
						// The task gets the shared model. The dialog is dismissed right away while
						// the task opens its own progress dialog in onPreExecute.
						new SendMailTask(model).execute();
						
						MainActivity.this.dismissDialog(CONFIRM_ORDER_DIALOG);
					}					
				});
				
				Button btnCancel = (Button)confirmOrderDialog.findViewById(R.id.btnCancel);
				btnCancel.setOnClickListener(new Button.OnClickListener(){
					public void onClick(View v) {
						MainActivity.this.dismissDialog(CONFIRM_ORDER_DIALOG);
					}					
				});
				
				dialogToShow=confirmOrderDialog;
			} else {
				dialogToShow = confirmOrderDialog;
			}
			break;
		case DATE_PICKER_DIALOG:
			if (datePickerDialog==null){
				datePickerDialog = new Dialog(this);
				datePickerDialog.setContentView(R.layout.datepicker_dialog);
				datePickerDialog.setTitle(getString(R.string.provide_date));
				
				// The picker starts on today, and the listener below pulls any earlier date
				// forward to today.
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date());
				
				DatePicker dp = (DatePicker)datePickerDialog.findViewById(R.id.dpResult);
				dp.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener(){
					// Each part is raised separately. Example: with the current month index 5 and
					// day 15, picking month 3 of this year moves the month to 5; then picking day
					// 10 of month 5 moves the day to 15. Months are zero-based, as in Calendar.
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						Calendar cal = Calendar.getInstance();
						cal.setTime(new Date());
						if (year < cal.get(Calendar.YEAR)) {
							year = cal.get(Calendar.YEAR);
						}
						if (monthOfYear < cal.get(Calendar.MONTH) && year <= cal.get(Calendar.YEAR)){
							monthOfYear = cal.get(Calendar.MONTH);
						}
						if (dayOfMonth < cal.get(Calendar.DAY_OF_MONTH) && monthOfYear <= cal.get(Calendar.MONTH) && year <= cal.get(Calendar.YEAR)){
							dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
						}
						// The clamped values are written back to the picker. When nothing was
						// clamped, the values are the same as before.
						view.updateDate(year, monthOfYear, dayOfMonth);
					}
				});
				
				TimePicker tp = (TimePicker)datePickerDialog.findViewById(R.id.tpResult);
				tp.setIs24HourView(true);
				tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){
					// Only limits the time when the picked day is today. The hour is raised to the
					// current hour first, then the minute is raised if the hour now equals the
					// current hour.
					public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
						DatePicker dp = (DatePicker)datePickerDialog.findViewById(R.id.dpResult);
						Calendar cal = Calendar.getInstance();
						cal.setTime(new Date());
						if (dp.getYear()==cal.get(Calendar.YEAR) && dp.getMonth()==cal.get(Calendar.MONTH) && dp.getDayOfMonth()==cal.get(Calendar.DAY_OF_MONTH)){
							if (view.getCurrentHour()<cal.get(Calendar.HOUR_OF_DAY)){
								view.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
							}
							
							if (view.getCurrentHour() == cal.get(Calendar.HOUR_OF_DAY) && view.getCurrentMinute() < cal.get(Calendar.MINUTE)){
								view.setCurrentMinute(cal.get(Calendar.MINUTE));
							}
						}
					}					
				});
				
				Button btnOk = (Button)datePickerDialog.findViewById(R.id.btnOk);
				btnOk.setOnClickListener(new Button.OnClickListener(){
					public void onClick(View v) {
						DatePicker dp = (DatePicker)datePickerDialog.findViewById(R.id.dpResult);
						TimePicker tp = (TimePicker)datePickerDialog.findViewById(R.id.tpResult);
						Calendar cal = Calendar.getInstance();
						// This set call leaves seconds and milliseconds at their values from the
						// moment getInstance ran, and the "ss" in the pattern shows them.
						cal.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(), tp.getCurrentHour(), tp.getCurrentMinute());
						model.setDate(cal.getTime());
						// Picking a time switches off "now", so the send check then needs the date
						// that was just stored.
						model.setNow(false);
						
						TextView tvDate = (TextView)findViewById(R.id.tvDate);
						tvDate.setText(dateFormat.format(model.getDate()));
						
						LinearLayout llDate = (LinearLayout)findViewById(R.id.llDate);
						llDate.setVisibility(LinearLayout.VISIBLE);
						
						MainActivity.this.dismissDialog(DATE_PICKER_DIALOG);
					}					
				});
				
				Button btnCancel = (Button)datePickerDialog.findViewById(R.id.btnCancel);
				btnCancel.setOnClickListener(new Button.OnClickListener(){
					public void onClick(View v) {
						MainActivity.this.dismissDialog(DATE_PICKER_DIALOG);
					}					
				});
				
				dialogToShow=datePickerDialog;
			} else {
				dialogToShow = datePickerDialog;
			}
			break;
		}
		return dialogToShow;
	}
	
	private static boolean isEmpty(EditText et){
		// A blank or whitespace-only field counts as empty, the same as a null text.
		return (et.getText()==null || "".equals(et.getText().toString().trim()));
	}
		
	/**
	 * Posts the order off the UI thread and reports back through dialogs. onPreExecute shows the
	 * progress dialog, doInBackground posts, and onPostExecute swaps the progress dialog for
	 * either the success or the error dialog.
	 */
	private class SendMailTask extends AsyncTask<Void, Void, BaseJSONResult> {
		
		private TaxiOrderModel model;
		
		SendMailTask(TaxiOrderModel model) {
			this.model = model;
		}
		
        @Override
        protected void onPostExecute(BaseJSONResult result) {
        	super.onPostExecute(result);
        	MainActivity.this.dismissDialog(SENDING_ORDER_PROGESS_DIALOG);
        	// An empty or blank message from the server means success. Any other message,
        	// including the server_error text set in doInBackground, is shown as the error.
        	if (result.getMessage()==null || "".equals(result.getMessage().trim())){
        		MainActivity.this.showDialog(ORDER_RECEIVED_DIALOG);
        	} else {
        		Bundle b = new Bundle();
				b.putString("error_msg", result.getMessage());
				MainActivity.this.showDialog(GENERAL_ERROR_DIALOG, b);
        	}        	
        }

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			MainActivity.this.showDialog(SENDING_ORDER_PROGESS_DIALOG);
		}
		
		@Override
        protected BaseJSONResult doInBackground(Void... unsued) {
			// Every caught failure ends in a result object with the error flag and the
			// server_error message, so onPostExecute gets a result in those cases.
			BaseJSONResult result = null;
			try {
			    HttpClient client = new DefaultHttpClient();
			    HttpPost httpPost = new HttpPost(url);
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			    nameValuePairs.add(new BasicNameValuePair("name", model.getName()));
			    nameValuePairs.add(new BasicNameValuePair("phone", model.getPhone()));
			    nameValuePairs.add(new BasicNameValuePair("address_remark", model.getAddressRemark()));
			    nameValuePairs.add(new BasicNameValuePair("address", model.getAddress()));
			    nameValuePairs.add(new BasicNameValuePair("smoking", model.getSmoking()));
			    nameValuePairs.add(new BasicNameValuePair("car_type", model.getType()));
			    // Latitude and longitude are sent as empty strings when no fix has been received.
			    nameValuePairs.add(new BasicNameValuePair("lat", mCurrentBestLocation==null?"":String.valueOf(mCurrentBestLocation.getLatitude())));
			    nameValuePairs.add(new BasicNameValuePair("lon", mCurrentBestLocation==null?"":String.valueOf(mCurrentBestLocation.getLongitude())));
			    // order_time is either the fixed "immediately" token or the picked date in the
			    // shared pattern.
			    if (model.isNow()){
			    	nameValuePairs.add(new BasicNameValuePair("order_time", "azonnal"));
			    } else {
			    	nameValuePairs.add(new BasicNameValuePair("order_time", dateFormat.format(model.getDate())));
			    }
			    nameValuePairs.add(new BasicNameValuePair("passenger_no", String.valueOf(model.getPassengerNo())));
			    nameValuePairs.add(new BasicNameValuePair("remark", model.getRemark()));
			    // Sent as a UTF-8 form-encoded body, so field values with accented letters are
			    // encoded correctly.
			    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			    HttpResponse response = client.execute(httpPost);
			    String resp = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			    Log.d("resp", resp);
			    Gson gson = new Gson();
			    
			    try {
			    	result = gson.fromJson(resp, BaseJSONResult.class);
			    	// Gson can return null, for example for an empty body. Throwing here sends
			    	// that case down the same path as malformed JSON.
			    	if (result==null) throw new JsonSyntaxException("empty answer");
			    } catch (JsonSyntaxException e){
			    	result = new BaseJSONResult();
			    	result.setError(true);
			    	result.setMessage(MainActivity.this.getString(R.string.server_error));
			    }
			}
			catch (IOException e) {
				e.printStackTrace();
				result = new BaseJSONResult();
				result.setError(true);
		    	result.setMessage(MainActivity.this.getString(R.string.server_error));
			}
			
			return result;
		}
	}

	/**
	 * Endpoint that SendMailTask posts the order form to.
	 */
	private final static String url = "https://www.orderdesk.example/taxi/send.php";
	
	/**
	 * Reverse-geocodes mCurrentBestLocation into a display address. It is started by the receiver
	 * each time a new fix arrives.
	 */
	private class GeoCodingTask extends AsyncTask<Void, Void, Void> {
		private List<Address> addresses;

		@Override
        protected void onPostExecute(Void result) {
			// Only the first result is used, since doInBackground asks for at most one.
			if (addresses!=null && addresses.size()>0){
				Address address = addresses.get(0);
				StringBuilder sb = new StringBuilder();
				// getMaxAddressLineIndex() is the index of the last line, not the line count
				for (int i=0; i<=address.getMaxAddressLineIndex();i++){
					sb.append(address.getAddressLine(i));
					sb.append("\n");
				}
				// Each address line ends with a newline, and then a fixed word is added after the
				// lines.
				sb.append("közelében");
				
				TextView tvAddress = (TextView)findViewById(R.id.tvAddress);
				tvAddress.setText(sb.toString());
				
				// The same text goes into the model, so it counts as a valid address for the send
				// check.
				model.setAddress(sb.toString());
			} else {
				// A null or empty list, including the case where getFromLocation threw, only shows
				// a toast, and the model's address is left as it was.
				Toast.makeText(MainActivity.this, getString(R.string.determining_address_failed), Toast.LENGTH_LONG).show();
			}
			
			// Both outcomes end the lookup: the GPS button is enabled again, the label is shown
			// and the spinner is hidden.
			Button btnGps = (Button)findViewById(R.id.btnGPS);
			btnGps.setEnabled(true);
			
			TextView tvAddress = (TextView)findViewById(R.id.tvAddress);
			tvAddress.setVisibility(View.VISIBLE);
			ProgressBar spinner = (ProgressBar)findViewById(R.id.progressBar1);
			spinner.setVisibility(View.GONE);
		}

		@Override
        protected Void doInBackground(Void... params) {
			Geocoder geocoder = new Geocoder(MainActivity.this);
			
			try {
				// Asks for at most one result. On IOException the stack trace is printed and
				// addresses stays null, which onPostExecute treats as failure.
				addresses = geocoder.getFromLocation(mCurrentBestLocation.getLatitude(), mCurrentBestLocation.getLongitude(), 1);
				
			} catch (IOException e) {
				e.printStackTrace();
			}
					
			return null;
		}
	}
}
