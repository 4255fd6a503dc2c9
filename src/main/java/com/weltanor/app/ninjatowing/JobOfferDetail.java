/*
 * Shows one job offer, the first entry of listItems, in a fragment: a profile page and chat page
 * in web views, an image carousel, a pay-terms form and a Google map with markers. Offer data
 * arrives through GetOfferDetails, which unwraps the socket message, rewrites the matching entries
 * in globals.rootList and listItems and clears the "pending" flag, then redraws through
 * UpdateDetails and places a marker. UpdateDetails fills every control from the offer's specs and
 * profile and rebinds the button listeners, which send JSON commands through
 * globals.ServiceSendToSocket. Per-offer state lives in the nested map returned by the host
 * activity's GetStates: offerID, then sender id, then flags such as "pending", "sending", "hired"
 * and "appliedbefore". Marker calls do nothing until onMapReady has stored the map, and the state
 * lookups need sendReady to have set jobInterface first.
 */
package com.weltanor.app.ninjatowing;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The unchecked suppression covers the casts of the shared state maps and chat lists from Object
 * to HashMap<String,Object> and ArrayList<Object>. Many Globals.JobOfferInterface methods below
 * are empty or return null or false here; the working paths are GetOfferDetails, UpdateDetails,
 * the lowercase chat and pingOther2 methods, and the map callbacks.
 */
@SuppressWarnings("unchecked")
public class JobOfferDetail  extends Fragment implements OnMapReadyCallback,Globals.JobOfferInterface {

	/**
	 * Holds every widget found in onCreateView, so UpdateDetails and the listeners it installs can
	 * reach them without more lookups. onCreateView builds one new instance each time the view is
	 * created.
	 */
	class ViewHolder {
        private int id;
		/**
		 * Shows the profile page built from the info.html and style.html templates.
		 */
		private WebView webViewInfo;
		/**
		 * Shows one carousel image through ShowImage; it is hidden when the profile has no "f0"
		 * image key.
		 */
		private WebView webViewImages;
		/**
		 * Shows the chat page built from chatPage.html and the sender's list in globals.chat.
		 */
		private WebView webViewChat;
		private Button buttonNext;
		private Button buttonPrev;
		private TextView name;
		private TextView time;
		private EditText editChatInput;
		private EditText editBaseRate;
        private TextView textViewCurrency;
		/**
		 * Holds the pay amount; hidden and disabled when the pay-type spinner is at position 2
		 * ("Best Offer").
		 */
		private EditText newPrice;
		private Spinner spinnerPayType;
		/**
		 * Holds the per-mile amount; shown only while the per-mile spinner is at position 1.
		 */
		private EditText newPerMile;
		private Spinner spinnerPerMile;
		private Spinner spinnerDuration;
		private Button buttonApply;
		private Button buttonApplyDefault;
		private ImageButton buttonShowOnMap;
		private Button buttonHire;
		private Button buttonStart;
        private Button buttonBook;
		private Button buttonNewOffer;
		/**
		 * This layout and the min-mile, min-time, base-rate and max-hours layouts are shown only
		 * for pay-type position 0 ("Per/Hour").
		 */
		private View perMilePayout;
		private EditText EditMinMiles;
		private Spinner spinnerMinMile;
		private View minMileLayout;
		private EditText EditMinTime;
		private View minTimeLayout;
		private Spinner spinnerMinTime; 
		/**
		 * The spinner adapters wrap string-array resources. The positions used in UpdateDetails
		 * and the listeners (pay 0 to 2, duration 0 to 9, per-mile and minimum spinners 0 or 1)
		 * depend on those arrays listing their items in the order of the switch tables.
		 */
		private ArrayAdapter<String> adapterPerMile;
		private ArrayAdapter<String> adapterMinTime; 
		private ArrayAdapter<String> adapterMinMile; 

        private View chatLayout;
        private View rateLayout;
		private View baseRateLayout;
		private View maxHoursLayout;
		
		
		private ArrayAdapter<String> adapterDuration;
		private ArrayAdapter<String> adapterPay;
		
	}
	
	/**
	 * Holds the payment fragment that the Hire button opens when the worker is in commission rate
	 * mode.
	 */
	PaymentStripeFragment jPay= null;
	/**
	 * Null until onMapReady runs; setMarkerPosition and setMarkerPosition2 return at once while it
	 * is null, and showUserOnMap skips the camera move.
	 */
	private GoogleMap mMap;
	View convertView;
	ViewHolder holder;
	Handler UIhandler;
    Globals globals = Globals.getInstance();
    Handler handler;
    /**
     * JSON strings of the offers this page shows. Only index 0 is rendered. GetOfferDetails adds
     * an entry only when the list is empty, and the Apply and New Offer handlers remove index 0
     * before adding, so this class never makes it hold more than one entry.
     */
    List<String> listItems = new ArrayList<String>();
    /**
     * When true the page shows Hire and New Offer with the person's user_ counters; when false it
     * shows Apply, the offer's parsed status and the boss_ counters.
     */
    public boolean modeShowApplicants=false;
    /**
     * Marker objects keyed by user or sender id, so a repeated update moves the existing marker
     * instead of adding another one.
     */
    public HashMap<String,Object> markers=new HashMap<String,Object>();
    /**
     * Maps a sender id to the WebView showing that sender's chat, so chat() can re-render it;
     * UpdateDetails registers the entry.
     */
    public HashMap<String,Object> webViews=new HashMap<String,Object>();
    public HashMap<String,Object> states=new HashMap<String,Object>();

    Context context;
	/**
	 * Index N of the "fN" key of the profile's extra object whose image is showing; onCreateView
	 * resets it to 0, and the Next and Prev buttons step it.
	 */
	int imageIndex;
	/**
	 * Host activity cast in sendReady; it supplies GetStates for the shared state map and GetJList
	 * for the offer list that starts change timers.
	 */
	Globals.JobOfferInterface jobInterface;
    SupportMapFragment mapFragment;
	
	
	
	/**
	 * Fragments need a public no-argument constructor so the framework can re-create them.
	 */
	public JobOfferDetail() 
	{
		
	}
	
	/**
	 * Attaches the map as a child fragment and asks for it asynchronously, so onMapReady later
	 * receives the GoogleMap.
	 */
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) 
	{
	     super.onViewCreated(view, savedInstanceState);
	     FragmentManager fm = getChildFragmentManager();
	     // Looking up by tag first lets a re-created view reuse the map fragment already in the
	     // child manager instead of adding a second one into R.id.map.
	     SupportMapFragment mapFragment = (SupportMapFragment) fm.findFragmentByTag("mapFragment");
	     if (mapFragment == null) 
	     {
	         mapFragment = new SupportMapFragment();
	         FragmentTransaction ft = fm.beginTransaction();
	         ft.add(R.id.map, mapFragment, "mapFragment");
	         ft.commit();
	         // Runs the add at once, so the map fragment is attached before getMapAsync registers
	         // the callback.
	         fm.executePendingTransactions();
	     }
	     mapFragment.getMapAsync(this);
	}
	
	
	/**
	 * Inflates the layout, binds the holder, sets up the spinners and chat view, renders any offer
	 * already in listItems, and posts sendReady one second later.
	 */
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) 
	{
		globals.Log("devlog", "APPLY FOR JOB DETAIL ---- CREATE VIEW------ IN ------->>>>>>>>>>>>>>>ON PAUSE");
		context = getContext();
		convertView = (View) inflater.inflate(R.layout.fragment_job_offer_detail, container,false);
		UIhandler=new Handler(getActivity().getApplication().getMainLooper());
		globals.windowShowing=1;
		
		holder=new ViewHolder();
		holder.id=0;
		holder.webViewInfo=convertView.findViewById(R.id.ivIcon);
		holder.webViewChat=convertView.findViewById(R.id.webViewChat);
		holder.webViewImages=convertView.findViewById(R.id.ivIcon2);
		holder.name=convertView.findViewById(R.id.textViewName);
		holder.time=convertView.findViewById(R.id.textViewTime);
        holder.textViewCurrency=convertView.findViewById(R.id.textViewCurrency);
        holder.buttonApply = convertView.findViewById(R.id.buttonApply);
		holder.editChatInput = convertView.findViewById(R.id.editTextChat);
        holder.spinnerPayType = convertView.findViewById(R.id.spinnerPay);
        holder.spinnerDuration = convertView.findViewById(R.id.spinnerDuration);
		holder.spinnerPerMile = convertView.findViewById(R.id.spinnerPerMile);
		holder.newPrice = convertView.findViewById(R.id.editTextPay);
		holder.newPerMile = convertView.findViewById(R.id.editTextPerMile);
		holder.editBaseRate = convertView.findViewById(R.id.editTextBaseRate);
		holder.buttonShowOnMap=convertView.findViewById(R.id.imageButtonShowOnMap);
		holder.buttonNewOffer = convertView.findViewById(R.id.buttonNewOffer);

		holder.buttonHire = convertView.findViewById(R.id.buttonHire);
		holder.buttonNext = convertView.findViewById(R.id.buttonNext);
		holder.buttonPrev = convertView.findViewById(R.id.buttonPrev);
		holder.buttonApplyDefault=convertView.findViewById(R.id.buttonApplyDefault);
		
		holder.perMilePayout=convertView.findViewById(R.id.layoutPerMile);
		holder.buttonStart=convertView.findViewById(R.id.buttonStart);
        holder.buttonBook=convertView.findViewById(R.id.buttonBook);
		holder.minMileLayout=convertView.findViewById(R.id.layoutMinMile);
		holder.minTimeLayout=convertView.findViewById(R.id.layoutMinTime);
        holder.rateLayout=convertView.findViewById(R.id.layoutRate);
		
		holder.baseRateLayout=convertView.findViewById(R.id.layoutBaseRate);
		holder.maxHoursLayout=convertView.findViewById(R.id.layoutMaxHours);
		
		holder.EditMinMiles = convertView.findViewById(R.id.editTextMinMiles);
		holder.EditMinTime = convertView.findViewById(R.id.editTextMinTime);
		holder.spinnerMinTime = convertView.findViewById(R.id.spinnerMinTime);
		holder.spinnerMinMile = convertView.findViewById(R.id.spinnerMinMile);

        holder.chatLayout=convertView.findViewById(R.id.layoutChat);

		// Every spinner gets the same item layout and the platform drop-down layout; only the
		// string-array resource differs.
		holder.adapterDuration = new ArrayAdapter<String>(getContext(),R.layout.my_spinner,this.getResources().getStringArray(R.array.duration));
		holder.adapterDuration.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		holder.spinnerDuration.setAdapter(holder.adapterDuration);

		holder.adapterPay = new ArrayAdapter<String>(getContext(),R.layout.my_spinner,this.getResources().getStringArray(R.array.pay));
		holder.adapterPay.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		holder.spinnerPayType.setAdapter(holder.adapterPay);
		
		holder.adapterPerMile = new ArrayAdapter<String>(getContext(),R.layout.my_spinner,this.getResources().getStringArray(R.array.permile));
		holder.adapterPerMile.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		holder.spinnerPerMile.setAdapter(holder.adapterPerMile);
		
		
		holder.adapterMinTime = new ArrayAdapter<String>(getContext(),R.layout.my_spinner,this.getResources().getStringArray(R.array.mintime));
		holder.adapterMinTime.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		holder.spinnerMinTime.setAdapter(holder.adapterMinTime);
		
		holder.adapterMinMile = new ArrayAdapter<String>(getContext(),R.layout.my_spinner,this.getResources().getStringArray(R.array.minmiles));
		holder.adapterMinMile.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		holder.spinnerMinMile.setAdapter(holder.adapterMinMile	);
		
		// Zoom and both scrollbars are enabled so long chat pages can be read inside the nested
		// layout.
		holder.webViewChat.getSettings().setBuiltInZoomControls(true);
		holder.webViewChat.getSettings().setDisplayZoomControls(true);
		holder.webViewChat.getSettings().setSupportZoom(true);
		holder.webViewChat.getSettings().setJavaScriptEnabled(true);
		holder.webViewChat.setVerticalScrollBarEnabled(true);
		holder.webViewChat.setHorizontalScrollBarEnabled(true);
		
		// keep the parent from stealing scroll gestures meant for the chat view
		holder.webViewChat.setOnTouchListener(new OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        // Asking the parent not to intercept lets the web view scroll by itself; returning
		        // false leaves the event to the WebView's own handling.
		        v.getParent().requestDisallowInterceptTouchEvent(true);
		        return false;
		    }
		});

		
		// The carousel starts at the "f0" image each time the view is created.
		imageIndex=0;
		// On a fresh fragment listItems is empty, so this returns at once and the page fills in
		// when GetOfferDetails delivers data.
		UpdateDetails();
		handler=new Handler();
		// Delayed one second, sendReady hands this fragment to the host activity through
		// FragmentReady.
		handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	sendReady();
            }
        }, 1000);
		
		globals.Log("devlog", "APPLY FOR JOB DETAIL ---- CREATE VIEW------ OUT ------->>>>>>>>>>>>>>>ON PAUSE");
		return convertView;
	}
	/**
	 * Sets jobInterface from the host activity and announces this fragment. The activity must
	 * implement Globals.JobOfferInterface or the cast throws; GetOfferDetails and UpdateDetails
	 * read the state map through jobInterface, so they rely on this having run.
	 */
	public void sendReady()
	{
		globals.Log("devlog", "APPLY FOR JOB DETAIL ---- READY ------->>>>>>>>>>>>>>>ON PAUSE");
		jobInterface=(Globals.JobOfferInterface) getActivity();
		if (jobInterface!=null)
			jobInterface.FragmentReady(this);
	}
	
	/**
	 * This fragment is itself a JobOfferInterface but takes no action when told another part is
	 * ready.
	 */
	public void FragmentReady(Object parent)
	{
		
	}
	
	/**
	 * The interface callbacks from here to StartATimer do nothing or return null or false in this
	 * fragment; the state map, the offer list and the timers come from the activity's
	 * implementation instead.
	 */
	@Override
	public void Chat(String rawData)
	{
		
	}

	@Override
	public void PingOther2(String rawData)
	{
		
	}

	@Override
	public void MyPosition()
	{
	}


	@Override
	public HashMap<String, Object> GetStates()
	{
		return null;
	}


	@Override
	public boolean checkOfferID(JSONObject jo)
	{
		return false;
	}
	
	/**
	 * Takes a raw offer message, refreshes the stored copies of that offer and redraws. Steps:
	 * update rootList through FixRoot, unwrap and parse, attach the formatted status as
	 * "parsedInfo", replace the listItems entry with the same offerID and sender and clear its
	 * pending flag, add it when the list is empty, re-render, then move the sender's marker.
	 */
	@Override
	public void GetOfferDetails(String rawData)
	{
		
		if (rawData==null)
			return;
		// FixRoot runs first so rootList already holds the new entry when showUserOnMap and
		// makeNewMarker read it by index below.
		FixRoot(rawData);
		JSONObject json_object=globals.GetJsonObject(rawData);
		// A message can carry its payload as a JSON string under "data"; one level is unwrapped,
		// and a message without "data" is used as it stands.
		if (json_object.has("data"))
		{
			String str=globals.GetJSONString(json_object,"data").trim();
			json_object=globals.GetJsonObject(str);
		}
		
		JSONObject jSpecs=null;
		JSONObject jProfile=null;
		String cmd;
		String from=globals.GetJSONString(json_object,"from");
		cmd=globals.GetJSONString(json_object,"cmd");
		try
		{
				// getJSONObject throws when "profile" is missing, and the catch then returns, so
				// an offer without specs or profile leaves everything unchanged.
				jSpecs= globals.getSpecs(json_object);
				jProfile= json_object.getJSONObject("profile");
			
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return;
		}
		if (jSpecs==null )
			return;
		if (jProfile==null )
			return;
		String offerID=globals.GetJSONString(jSpecs,"offerID");
		String name=globals.GetJSONString(jProfile,"display_name");
		// The status text is built with the "boss_" prefix and stored as "parsedInfo", which
		// UpdateDetails puts at the top of the applicant-side info table.
		String info=globals.formatStatus(getContext(), json_object, "boss_");	
		try
		{
			json_object.put("parsedInfo", info);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		
		String output=json_object.toString();
		boolean found=false;
		JSONObject jo2,jo3;
		String str2;
		// An entry matches only when both offerID and sender are equal. A match is replaced by the
		// new output, and its "pending" flag is removed. Example: states
		// {"o1":{"u7":{"pending":"true","appliedbefore":"true"}}} becomes
		// {"o1":{"u7":{"appliedbefore":"true"}}}, so the buttons leave "Waiting Response...".
		for (int i=0;i<listItems.size();i++)
		{
			str2=listItems.get(i);
			try
			{
				jo2 = new JSONObject(str2);
				if (jo2!=null)
				{
					jo3 = globals.getSpecs(jo2);
					if (jo3.has("offerID"))
					{
						String oid=jo3.getString("offerID");
						String from2=jo2.getString("from");
						if (oid.equals(offerID) && from2.equals(from))
						{
							listItems.set(i, output);
							found=true;
							
							HashMap<String,Object> gState;
							HashMap<String,Object> myState=new HashMap<String,Object>();
							// The activity's GetStates must return a map here; the missing offer
							// and sender levels are created and put back, so after this the path
							// offerID to sender always exists.
							HashMap<String,Object> states=jobInterface.GetStates();
							gState=new HashMap<String,Object>();
							if (states.containsKey(offerID))
							{
								gState =  (HashMap<String, Object>) states.get(offerID);
								if (gState.containsKey(from))
								{
									myState=(HashMap<String, Object>) gState.get(from);
								}
							}
							myState.remove("pending");

							gState.put(from, myState);
							states.put(offerID,gState);
							// The -1 zoom keeps the current camera zoom while centring on this
							// entry's marker; the index is used on rootList.
							showUserOnMap(i,-1);
							
						}
					}
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				// A parse failure on any stored entry aborts the whole update, so neither
				// UpdateDetails nor the marker move runs.
				return;
			}
		}
		// The message is added only when the list is empty; a message for a different offer while
		// one is shown is dropped here, apart from the rootList update already done.
		if (!found && listItems.size()==0 )
		{
			listItems.add(output);
			showUserOnMap(globals.rootIndex,-1);
		}

		UpdateDetails();
		// The marker is keyed by the message's "from" id and built from the rootList entry at
		// globals.rootIndex.
		LatLng gp = globals.GetPointFromJsonObject(json_object);
		if (gp!=null)
		{
			setMarkerPosition(gp,from,name,globals.rootIndex);
		}

	}

	/**
	 * Replaces every globals.rootList entry whose offerID and sender match the incoming message
	 * with the re-serialised message plus "parsedInfo". Unlike the listItems loop it does no state
	 * or map work, and it keeps scanning after a match, so duplicate entries are all replaced. A
	 * null message, missing specs or profile, or one unparsable stored entry stops it.
	 */
	public void FixRoot(String rawData)
	{
		
		if (rawData==null)
			return;
		JSONObject json_object=globals.GetJsonObject(rawData);
		if (json_object.has("data"))
		{
			String str=globals.GetJSONString(json_object,"data").trim();
			json_object=globals.GetJsonObject(str);
		}
		
		JSONObject jSpecs=null;
		JSONObject jProfile=null;
		String cmd;
		String from=globals.GetJSONString(json_object,"from");
		cmd=globals.GetJSONString(json_object,"cmd");
		try
		{
			jSpecs= globals.getSpecs(json_object);
			jProfile= json_object.getJSONObject("profile");
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return;
		}
		if (jSpecs==null )
			return;
		if (jProfile==null )
			return;
		String offerID=globals.GetJSONString(jSpecs,"offerID");
		String name=globals.GetJSONString(jProfile,"display_name");
		String info=globals.formatStatus(getContext(), json_object, "boss_");	
		try
		{
			json_object.put("parsedInfo", info);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		
		String output=json_object.toString();
		JSONObject jo2,jo3;
		String str2;
		for (int i=0;i<globals.rootList.size();i++)
		{
			str2=globals.rootList.get(i);
			try
			{
				jo2 = new JSONObject(str2);
				if (jo2!=null)
				{
					jo3 = globals.getSpecs(jo2);
					if (jo3.has("offerID"))
					{
						String oid=jo3.getString("offerID");
						String from2=jo2.getString("from");
						if (oid.equals(offerID) && from2.equals(from))
						{
							globals.rootList.set(i, output);
		
						}
					}
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				return;
			}
		}

	}
	
	@Override
	public void GetHiredDetails(String rawData)
	{

	}

	@Override
	public void ProcessHiredAck(String rawData)
	{
	}

	@Override
	public void ProcessHiredNoAck(String rawData)
	{
		
	}

	@Override
	public boolean ProcessApplyForJob(String rawData)
	{
		return false;
	}


	@Override
	public void ProcessChangeAck(String rawData)
	{

	}


	@Override
	public Object GetJList()
	{
		return null;
	}

	@Override
	public Object GetJDetails()
	{
		return null;
	}

	@Override
	public CountDownTimer StartATimer(final String offerID, final String targetID,final String cID)
	{
		return null;
	}

	


	/**
	 * Shown by every send path when globals.connected is 0, instead of sending.
	 */
	public void ShowErrorDialog()
	{
		new AlertDialog.Builder(getContext()).setTitle("WARNING - OPERATION NOT PERFORMED!")
		.setMessage("WARNING - OPERATION NOT PERFORMED!\n\nServer connection lost\n\nTrying to reconnect now....\n\nPlease wait a few then try again")
		.setPositiveButton("Ok", null).show();
	}
	
	
	 /**
	  * Places or moves the marker for key near pos. An existing marker for the key is moved;
	  * otherwise a new marker is built from the rootList entry at rawIndex, added with its info
	  * window open, and stored under the key. Any exception inside is printed and swallowed, so a
	  * bad index or entry only drops the marker.
	  */
	 public void setMarkerPosition(LatLng pos,String key,String name,int rawIndex)
	 {
		 // Before the map is ready this does nothing; onMapReady later calls showAllMarkers, which
		 // draws every rootList entry.
		 if (mMap==null)
			 return;
		 try
		 {
			 LatLng pos2=randomizeLatLng(pos);
		 Marker carMarker;
		 if (markers.containsKey(key))
		 {
			 carMarker=(Marker) markers.get(key);
			 carMarker.setPosition(randomizeLatLng(pos2));
			 
		 }
		 else
		 {
					
			 MarkerOptions tp=makeNewMarker(pos2,name,rawIndex);

			 carMarker =  mMap.addMarker(tp);
			 carMarker.showInfoWindow();
			 markers.put(key, carMarker);
		 }

		 
	 } 
	 catch (Exception e)
	 {
		 e.printStackTrace();
	 }

	    
	 }

	 /**
	  * Offsets a point by a random amount in [0, 0.004) degrees on each axis, always north and
	  * east. Example: (40.0, -75.0) with floats 0.5 and 0.25 gives (40.002, -74.999). Since 0.004
	  * degrees of latitude is about 440 m, markers land within roughly half a kilometre of the
	  * reported spot.
	  */
	 public LatLng randomizeLatLng(LatLng pos)
	 {
		 Random r =new Random();
		 double d = 0.004;
		 double d1;
		 double d2;
		 	d1=r.nextFloat() * d;
		 	d2=r.nextFloat() * d;
		 	pos=new LatLng(pos.latitude + d1, pos.longitude + d2);
		return pos;
	 }
	 
	 
	 /**
	  * Builds the large marker icon: the map_marker_large layout with the name, drawn to a bitmap
	  * by IconGenerator on the transparent background. The rootList lookup sits outside the try,
	  * so an out-of-range rawIndex throws to the caller; a failure inside the try returns null.
	  */
	 public MarkerOptions makeNewMarker(LatLng pos,String name,int rawIndex)
	 {
		MarkerOptions tp = null;

		 String str2=globals.rootList.get(rawIndex).toString();
		 JSONObject jo2=globals.GetJsonObject(str2);
		 try 
		 {
			 JSONObject jProfile= jo2.getJSONObject("profile");
			 JSONObject jSpecs= globals.getSpecs(jo2);
			 String regOwner= globals.GetJSONString(globals.profile,"REGULATED_MODE","NO");
			 String regWorker= globals.GetJSONString(jProfile,"REGULATED_MODE","NO");
			 String value="";
			if (jSpecs.has("sp0"))
				value= globals.GetJSONString(jSpecs,"sp0","").trim();
			 
			 View mv = getLayoutInflater().inflate(R.layout.map_marker_large, null);

            TextView markerText = mv.findViewById(R.id.textOnMap);
			markerText.setText(name);
			
            IconGenerator fac = new IconGenerator(getContext());
            fac.setContentView(mv);
            fac.setBackground(globals.TRANSPARENT_DRAWABLE);
             Bitmap bm = fac.makeIcon();
            
			
			 tp = new MarkerOptions()
		     .position(pos)
		     .icon(BitmapDescriptorFactory.fromBitmap(bm));
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}



		return tp;
	 }
	 /**
	  * Does the same as showAllMarkers, but over listItems, keying each marker by the profile's
	  * user_id.
	  */
	 public void showAllMarkers_old()
	 {
		 JSONObject jo2;
		 String str2;
		 for (int i=0;i<listItems.size();i++)
		 {
			 try 
			 {
				 str2=listItems.get(i).toString();
				 jo2=globals.GetJsonObject(str2);
				 JSONObject jProfile= jo2.getJSONObject("profile");
				 String key=globals.GetJSONString(jProfile,"user_id");
				 String name=globals.GetJSONString(jProfile,"display_name");
				 LatLng gp = globals.GetPointFromJsonObject(jo2);
				 if (gp!=null)
				 {
					 setMarkerPosition(gp,key,name,i);
				 }
				} 
			 catch (Exception e) 
			 {
				e.printStackTrace();
			 }
		 }
	 }  
	 /**
	  * Draws a marker for every rootList entry that has a point, keyed by the profile's user_id
	  * and passing the entry's own index, then refreshes the fleet markers. onMapReady calls it
	  * once the map exists.
	  */
	 public void showAllMarkers()
	 {
		 JSONObject jo2;
		 String str2;
		 for (int i=0;i<globals.rootList.size();i++)
		 {
			 try 
			 {
				 str2=globals.rootList.get(i).toString();
				 jo2=globals.GetJsonObject(str2);
				 JSONObject jProfile= jo2.getJSONObject("profile");
				 String key=globals.GetJSONString(jProfile,"user_id");
				 String name=globals.GetJSONString(jProfile,"display_name");
				 LatLng gp = globals.GetPointFromJsonObject(jo2);
				 if (gp!=null)
				 {
					 setMarkerPosition(gp,key,name,i);
				 }
				} 
			 catch (Exception e) 
			 {
				e.printStackTrace();
			 }
		 }
		 UpdateFleetPosition();
	 }  
	 /**
	  * Places a smaller marker for each member of globals.myFleet that has a point. A member
	  * without a profile or point is skipped, and a null fleet skips the whole pass.
	  */
	 public void UpdateFleetPosition()
	 {
		 if (globals.myFleet==null)
			 return;
		 for (int i=0;i<globals.myFleet.length();i++)
		 {
			 try 
			 {
				 JSONObject jo2=globals.myFleet.getJSONObject(i);
				 JSONObject jProfile= jo2.getJSONObject("profile");
				 String key=globals.GetJSONString(jProfile,"user_id");
				 String name=globals.GetJSONString(jProfile,"display_name");
				 LatLng gp = globals.GetPointFromJsonObject(jo2);
				 if (gp!=null)
					 setMarkerPosition2(gp, key, name);
				} 
			 catch (Exception e) 
			 {
				e.printStackTrace();
			 }
		 }
		 
	 }
	 /**
	  * Fleet variant of setMarkerPosition: it needs no rootList index, and it shares the markers
	  * map, so a fleet member whose id is already a key moves that marker instead of getting its
	  * own.
	  */
	 public void setMarkerPosition2(LatLng pos,String key,String name)
	 {
		 if (mMap==null)
			 return;
		 LatLng pos2=randomizeLatLng(pos);
		 Marker carMarker;
		 if (markers.containsKey(key))
		 {
			 carMarker=(Marker) markers.get(key);
			 carMarker.setPosition(pos2);
			 
		 }
		 else
		 {
			 MarkerOptions tp=makeNewMarker2(pos2,name);
			 carMarker =  mMap.addMarker(tp);
			 carMarker.showInfoWindow();
			 markers.put(key, carMarker);
		 }

	 } 
	 /**
	  * Builds the small marker icon from the map_marker layout with the name, drawn to a bitmap on
	  * the transparent background.
	  */
	 public MarkerOptions makeNewMarker2(LatLng pos,String name)
	 {

		 View mv = getLayoutInflater().inflate(R.layout.map_marker, null);

	        // Set the markerText content to your data
	        TextView markerText = mv.findViewById(R.id.textOnMap);
	        markerText.setText(name);

			IconGenerator fac = new IconGenerator(getContext());
			fac.setContentView(mv);
			fac.setBackground(globals.TRANSPARENT_DRAWABLE);
			Bitmap bm = fac.makeIcon();
			
			MarkerOptions tp = new MarkerOptions()
		     .position(pos)
		     .icon(BitmapDescriptorFactory.fromBitmap(bm));

		return tp;
	 }   
	 
	 /**
	  * Animates the camera to the marker of the rootList entry at index, found by the profile's
	  * user_id. A negative dzoom keeps the current zoom read from globals.map; otherwise dzoom is
	  * the zoom, so (i, -1) only pans and (i, defZoom) pans and zooms. With no marker yet, or no
	  * map, nothing moves; an out-of-range index throws before the try.
	  */
	 public void showUserOnMap(int index,int dzoom)
	 {
		 String str2;
		 JSONObject jo2;

		 str2=globals.rootList.get(index).toString();

		 jo2=globals.GetJsonObject(str2);

		 try
		 {
			 JSONObject jProfile= jo2.getJSONObject("profile");
			 String key=globals.GetJSONString(jProfile,"user_id");
			 if (mMap!=null)
			 {
				 if (markers.containsKey(key))
				 {
					Marker m=(Marker) markers.get(key);
					LatLng pos=m.getPosition();
					CameraUpdate location = null;
					float zoom;
					if (dzoom<0)
					 zoom=globals.map.getCameraPosition().zoom;
					else
					 zoom=dzoom;
					location = CameraUpdateFactory.newLatLngZoom(pos,zoom);
					
					mMap.animateCamera(location);
				 }
				 
			 }
		 } 
		 catch (Exception e) 
		 {
			 e.printStackTrace();
		 }
	 }
	 /**
	  * Older form of showUserOnMap that reads listItems and always animates to zoom 15.
	  */
	 public void showUserOnMap_old(int i)
	 {
		 String str2;
		 JSONObject jo2;

		 str2=listItems.get(i).toString();

		 jo2=globals.GetJsonObject(str2);

		 try
		 {
			 JSONObject jProfile= jo2.getJSONObject("profile");
			 String key=globals.GetJSONString(jProfile,"user_id");
			 if (mMap!=null)
			 {
				 if (markers.containsKey(key))
				 {
					Marker m=(Marker) markers.get(key);
					LatLng pos=m.getPosition();
					CameraUpdate location = null;
					float zoom=globals.map.getCameraPosition().zoom;
					location = CameraUpdateFactory.newLatLngZoom(pos,15);
					mMap.animateCamera(location);
				 }
				 
			 }
		 } 
		 catch (Exception e) 
		 {
			 e.printStackTrace();
		 }
	 }
	 /**
	  * Handles a position update: unwraps "data", then moves the marker keyed by the sender for
	  * every rootList entry whose trimmed "from" matches, passing that entry's index in case a new
	  * marker must be built. The fleet markers are refreshed afterwards as well.
	  */
	 public void pingOther2(String rawData)
	 {
		 JSONObject json_object=globals.GetJsonObject(rawData);
		 String dataString=globals.GetJSONString(json_object,"data");
		 json_object=globals.GetJsonObject(dataString);
		 String from=globals.GetJSONString(json_object,"from");
		 String name=globals.GetJSONString(json_object,"display_name");	
		 for (int i=0;i<globals.rootList.size();i++)
		 {
			 String str2=globals.rootList.get(i);
			 JSONObject jo2=globals.GetJsonObject(str2);
			 String  from2= globals.GetJSONString(jo2,"from").trim();
			 if (from2.equals(from))
			 {
				 LatLng gp = globals.GetPointFromJsonObject(json_object);
				 setMarkerPosition(gp,from,name,i);
			 }
		 }
		 UpdateFleetPosition();
	 }
	 /**
	  * Re-renders the chat page of the message's sender from globals.chat. It does not add the
	  * message text; it shows whatever the shared list holds, and only when UpdateDetails has
	  * registered a web view for that sender.
	  */
	 public void chat(String rawData)
	 {
		 JSONObject json_object=globals.GetJsonObject(rawData);
		 String dataString=globals.GetJSONString(json_object,"data");
		 json_object=globals.GetJsonObject(dataString);
		 String from=globals.GetJSONString(json_object,"from");
		 if (webViews.containsKey(from))
		 {
			ArrayList<Object> aList;
			 if (globals.chat.containsKey(from))
				 aList=(ArrayList<Object>) globals.chat.get(from);
			 else
				 aList= new ArrayList<Object>();
			  
				String str=globals.readStringFile(getContext(),"chatPage.html");	 
				str=str.replace("{CHATCONTENT}", globals.expandChat(aList));
				
				WebView wv=(WebView) webViews.get(from);
				wv.loadDataWithBaseURL(null, str, "text/html", "utf-8", null);
				 
		 }
	 }
	 
	@Override
	 public void onMapReady(GoogleMap googleMap) 
		{
			// Storing the map first makes the marker methods work; showAllMarkers then draws every
			// marker that earlier calls skipped.
			mMap = googleMap;
			globals.Log("devlog", "----------------->++++++++++++++>>>>>>>>>>>>>>>>>>>>>>>> MAP READY APPLY FOR JOB="+mMap);
			showAllMarkers();

	 }
	@Override
	public boolean ListOffers(String rawData)
	{
		return false;
	}
	@Override
	public void OfferSelected(String rawData)
	{
	}

	/**
	 * Sends {cmd, to, from, job_id} plus GPS fields over the socket, records cmd as the job's
	 * status, and shows a centred "Sent!" toast with the shared font size. Any failure, including
	 * building the toast, is printed and swallowed.
	 */
	public void SendMessage(String cmd,String job_id,String user_id)
	{
		JSONObject jo=new JSONObject();

		try 
		{
			jo.put("cmd", cmd);
			jo.put("to", user_id);
			jo.put("from",globals.userID);
			jo.put("job_id", job_id);
			globals.fillInGPS(jo);
			String data=jo.toString();
			globals.ServiceSendToSocket(data);

			globals.SetJobStatus(job_id,cmd);
			Toast toast= Toast.makeText(getContext(),"Sent!", Toast.LENGTH_SHORT);
			TextView v = (TextView) ((ViewGroup) toast.getView()).getChildAt(0);
			v.setTextSize(globals.toastFontSize);
			toast.setGravity(Gravity.CENTER,0, 0);
			toast.show();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	/**
	 * Pops every back-stack entry synchronously, then queues the removal of each fragment still in
	 * the activity's manager. The removals are only committed, so they take effect after the loop
	 * has finished.
	 */
	public void clearStack()
	{
		 FragmentManager fm=getActivity().getSupportFragmentManager();
		 int count = fm.getBackStackEntryCount();
	     if (count>0)
	     {
	         for(int i = 0; i < count; ++i)
	         {
	             fm.popBackStackImmediate();
	         }
		}
		 if (fm.getFragments()!=null)
		 if (fm.getFragments().size()>0)
		 {

			 for( int index=0;index<fm.getFragments().size();index++)
			 { 
			 
			     Fragment mFragment = (Fragment) fm.getFragments().get(index);
			     if(mFragment != null)
			     {    
			             fm.beginTransaction().remove(mFragment).commit();
			     }
			 }
		 }

	}

	/**
	 * Loads one carousel image into webViewImages by putting the image address, built from the
	 * owner id and the image name, into the single_image.html template.
	 */
	public void ShowImage(String from,String name)
	{
		String url="https://www.app-host.example/getExtra.php?id="+from+"&name="+name;
		String str=globals.readStringFile(context,"single_image.html");
		str=str.replace("{IMAGE}", url);
		holder.webViewImages.loadDataWithBaseURL(null, str, "text/html", "utf-8", null);
	}


	/**
	 * Only logs the result; no request code is handled.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		globals.Log("devlog","--------------------->>>>>>>>>>>>>>>>>>>>>>>..onActivityResult data="+data+" result="+resultCode+" code="+requestCode);
	}
	
	/**
	 * Opens the calendar screen with the user's id, the other party's id and a title as extras.
	 */
	public void ShowCalendar(String myID,String targetID,String title)
	{
		Intent i = new Intent(getContext(), CalenderActivity.class);
		i.putExtra("userid",myID);
		i.putExtra("targetid",targetID);
		i.putExtra("title",title);
		startActivity(i);
	}
	
	/**
	 * Renders listItems[0] into every widget and rebinds every listener. The listeners capture
	 * this render's values (price, duration, the minimums, the base rate, the specs object), so
	 * Apply and New Offer call this again after changing the offer to reset that baseline. It
	 * returns at once on an empty list; an exception anywhere stops the rest of the setup, leaving
	 * later controls and listeners as the previous render left them.
	 */
	public void UpdateDetails()
	{
		String offerID;
		String from;
		String bossid = null;
		if (listItems.size()==0)
			return;
		String str=listItems.get(0).toString();
		JSONObject json_object=globals.GetJsonObject(str);
		try
		{
			JSONObject jSpecs= globals.getSpecs(json_object);
			JSONObject jProfile= json_object.getJSONObject("profile");
			offerID=globals.GetJSONString(jSpecs,"offerID");
			String name=globals.GetJSONString(jProfile,"display_name");
            String info=globals.GetJSONString(json_object,"parsedInfo");
            String job_id=globals.GetJSONString(json_object,"job_id","0");
			String price= globals.GetJSONString(jSpecs,"price");
			String priceType= globals.GetJSONString(jSpecs,"priceType");
			// The default "Default" matches no per-mile case below, so an offer without
			// perMileType shows the per-mile field hidden.
			String perMileType= globals.GetJSONString(jSpecs,"perMileType","Default");
			
			String perMile= globals.GetJSONString(jSpecs,"perMile","0.0");
			String duration=globals.GetJSONString(jSpecs,"period");
			String user_id= globals.GetJSONString(jProfile,"user_id");
			from=globals.GetJSONString(json_object,"from");
			String eventTime= globals.GetJSONString(jSpecs,"eventstamp");
			
			String MinMileType=globals.GetJSONString(jSpecs,"MinMileType","");
			String MinTimeType=globals.GetJSONString(jSpecs,"MinTimeType","");
			String MinTime=globals.GetJSONString(jSpecs,"MinTime","");
			String MinMile=globals.GetJSONString(jSpecs,"MinMile","");
			// A missing base rate shows as "0.0", which the Hire comparison later expects, since
			// an empty field is read back as "0.0".
			String baseRate=globals.GetJSONString(jSpecs,"baseRate","0.0").trim();
			holder.editBaseRate.setText(baseRate);
			
			ArrayList<Object> aList;
			
			// Chat history for this sender comes from the shared globals.chat; a sender without
			// history gets an empty list, which is not stored.
			if (globals.chat.containsKey(from))
				aList=(ArrayList<Object>) globals.chat.get(from);
			else
			  aList= new ArrayList<Object>();
			  
			String str23=globals.readStringFile(getContext(),"chatPage.html");
			str23=str23.replace("{CHATCONTENT}", globals.expandChat(aList));
			holder.webViewChat.loadDataWithBaseURL(null, str23, "text/html", "utf-8", null);
			// Registering the web view lets chat() refresh it when a message from this sender
			// arrives.
			webViews.put(from, holder.webViewChat);

			holder.time.setText(eventTime);
			String user_name =globals.GetJSONString(jProfile,"display_name");
			
			bossid=null;

            // The currency label falls back to the US dollar text unless the specs carry CURRENCY.
            holder.textViewCurrency.setText("USD - United States dollar United States");
            if (jSpecs.has("CURRENCY"))
            {
                holder.textViewCurrency.setText(globals.GetJSONString(jSpecs, "CURRENCY","USD - United States dollar United States").trim());
            }
            String rate_mode= globals.GetJSONString(jProfile,"RATE_MODE","Flat");
		    String entity= TextUtils.htmlEncode(globals.GetJSONString(jProfile,"ENTITY","Individual"));
			String taxi_mode= globals.GetJSONString(jProfile,"REGULATED_MODE","NO");
			// The viewer counts as regulated when their own profile or any boss in globals.myBoss
			// has REGULATED_MODE "YES". Together with the worker's own taxi_mode, this hides the
			// rate controls and New Offer and skips the Hire change and price checks.
			String imT= globals.GetJSONString(globals.profile,"REGULATED_MODE","NO");
			JSONObject jo2,jp2;
			for (String key:globals.myBoss.keySet())
			{
				try
				{
					jo2=(JSONObject) globals.myBoss.get(key);
					jp2=jo2.getJSONObject("profile");
					String bossMode=globals.GetJSONString(jp2,"REGULATED_MODE","NO");
					if (bossMode.equals("YES"))
					{
						imT="YES";
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			final boolean imTaxi=imT.equals("YES");


		    // Start and Book stay hidden unless the state branch below finds a "hired" flag.
		    holder.buttonStart.setVisibility(View.GONE);
            holder.buttonBook.setVisibility(View.GONE);
			
			String sp0 =TextUtils.htmlEncode(globals.GetJSONString(jProfile,"BUSINESS_NAME","").trim());
			 	
			// The info template is filled by plain replacement: {style}, {IMAGE1}, {IMAGE2},
			// {INFO}, {TREVIEWS}, {REVIEWS} and {LINK}.
			String html=globals.readStringFile(getContext(),"info.html");
			String style=globals.readStringFile(getContext(),"style.html");
			html=html.replace("{style}", style);
			// Applicant-list branch: the table shows distance, business name, name, bio and
			// skills, then background check, entity, ratings, experience and the person's own
			// user_ job counters.
			if (modeShowApplicants)
			{

                String line="";

				LatLng pnt = globals.GetPointFromJsonObject(jProfile);
				
				// Distance is shown only when both the viewer's last location and the profile's
				// point are known.
				if (globals.lastLocation!=null && pnt!=null)
				{
					double dist=globals.calcDistance(pnt);
					dist= globals.roundOneDecimal(dist);
					line+=globals.tableEntry("Their Location", "<mark>"+dist+" miles away from you</mark>");
				}
				if (sp0.length()>0)
					line+=globals.tableEntry("Business Name", sp0);
				line+=globals.tableEntry("Name", TextUtils.htmlEncode(user_name));
				line+=globals.tableEntry("Bio", TextUtils.htmlEncode(globals.GetJSONString(jProfile,"bio")));
				String skills= globals.cleanString(globals.GetJSONString(jProfile,"SKILLS"));
				line+=globals.tableEntry("Skills", TextUtils.htmlEncode(skills));
				
				String line2="";
                line2+=globals.tableEntry("Background Checked", globals.GetJSONString(jProfile,"BACKGROUND_CHECK","NO"));
                line2+=globals.tableEntry("Entity:",entity);
				// The label opens a <mark> that the value closes. Example: rating "95" and nrating
				// "12" give "95% </mark>(12 Jobs)", so only the percentage is highlighted.
				if (jProfile.has("rating"))
				{
					skills= globals.GetJSONString(jProfile,"rating","").trim();
					if (skills.length()>0)
					{
						skills+="% </mark>("+ globals.GetJSONString(jProfile,"nrating","0")+" Jobs)";
					    line2+=globals.tableEntry("Rating:<mark>",skills);
					}
				}

				if (jProfile.has("safety"))
				{
					skills= globals.GetJSONString(jProfile,"safety","").trim();
					if (skills.length()>0)
					{
						skills+="% </mark>("+ globals.GetJSONString(jProfile,"nsafety","0")+" Jobs)";
					    line2+=globals.tableEntry("Safety Rating:<mark>",skills);
					}
				}

				
				// Experience reads "N Years" from verify.years, then appends " (verified)" when
				// "verified" is yes in any case, or " (not verified)" when the key is absent.
				if (jProfile.has("verify"))
				{
					JSONObject verifyJSON=jProfile.getJSONObject("verify");
					skills= globals.GetJSONString(verifyJSON,"years","0")+" Years";
					
					
					String verified= " (not verified)";
					if (jProfile.has("verified"))
					{
						verified= globals.GetJSONString(jProfile,"verified","NO");
						if (verified.toLowerCase().equals("yes"))
							verified= " (verified)";
					}
					skills+=verified;
				    line2+=globals.tableEntry("Years Experience",skills);
				}
				
				
				
				
				if (jProfile.has("user_completed"))
					line2+=globals.tableEntry("# Jobs Completed Jobs", globals.GetJSONString(jProfile,"user_completed"));

                if (jProfile.has("user_cancelled"))
                    line2+=globals.tableEntry("# Jobs Cancelled Jobs", globals.GetJSONString(jProfile,"user_cancelled"));

                if (jProfile.has("user_working"))
                    line2+=globals.tableEntry("# Current Jobs", globals.GetJSONString(jProfile,"user_working"));


				String comments="";
				// The "Reviews:" heading replaces {TREVIEWS} only when the formatted comments are
				// non-empty; otherwise the placeholder is blanked below.
				if (jProfile.has("comments"))
				{
					JSONArray theComments =jProfile.getJSONArray("comments");
					comments=globals.getComments(getContext(), theComments);
					comments=comments.trim();
					if (comments.length()>0)
						html=html.replace("{TREVIEWS}", "<b>Reviews:</b><br>");
				}
				if (comments.length()==0)
					html=html.replace("{TREVIEWS}", "");
				holder.name.setText(user_name+"("+user_id+")");


				String link="";
				if (jSpecs.has("link"))
				{
					link=jSpecs.getString("link");
					byte[] data = Base64.decode(link, Base64.URL_SAFE);
					link = new String(data, "UTF-8");
				}
				
				
				// The first image is the sender's picture; a non-blank fleet_owner_id adds the
				// owner's picture as the second, and bossid also decides below whose carousel
				// images load.
				String url="https://www.app-host.example/gPicFromID.php?id="+from;
				String pic= "<img class='fblogo' border='0' src='"+url+"' width='auto' height='100px'/>";
				String pic2="";
				if (jProfile.has("fleet_owner_id"))
				{
					bossid=jProfile.getString("fleet_owner_id");
					if (bossid!=null)
					{
						bossid=bossid.trim();
						if (bossid.length()>0)
						{
							url="https://www.app-host.example/gPicFromID.php?id="+bossid;
							pic2= "<img class='fblogo' border='0' src='"+url+"' width='auto' height='100px'/>";
							
						}
					}
				}
				
				
				html=html.replace("{IMAGE1}", pic);
				html=html.replace("{IMAGE2}", pic2);
				html=html.replace("{INFO}",line+line2);
				html=html.replace("{REVIEWS}",comments);
				// In this mode {LINK} is filled with a single space.
				html=html.replace("{LINK}"," ");

				holder.webViewInfo.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
				holder.buttonApplyDefault.setVisibility(View.GONE);
				holder.buttonApplyDefault.setEnabled(false);
				
				
			}
			else
			{
				// Applicant branch: the table starts with the parsed status text, then distance,
				// business name, name and bio, then the check, entity, ratings and the boss_ job
				// counters.
				String line="";
				String line2="";
				String link="";

				LatLng pnt = globals.GetPointFromJsonObject(jProfile);
				
				if (globals.lastLocation!=null && pnt!=null)
				{
					double dist=globals.calcDistance(pnt);
					dist= globals.roundOneDecimal(dist);
					line+=globals.tableEntry("Their Location", "<mark>"+dist+" miles away from you</mark>");
				}

				// The link arrives as URL-safe Base64 and is decoded as UTF-8 before it replaces
				// {LINK}.
				if (jSpecs.has("link"))
				{
					link=jSpecs.getString("link");
					byte[] data = Base64.decode(link, Base64.URL_SAFE);
					link = new String(data, "UTF-8");
					globals.Log("devlog", "----------------->link="+link);
				}

				if (sp0.length()>0)
					line+=globals.tableEntry("Business Name", sp0);
				line+=globals.tableEntry("Name", TextUtils.htmlEncode(user_name));
				line+=globals.tableEntry("Bio", TextUtils.htmlEncode(globals.GetJSONString(jProfile,"bio")));
				
				String url="https://www.app-host.example/gPicFromID.php?id="+from;
				String pic= "<img class='fblogo' border='0'  src='"+url+"' width='auto' height='100px'/>";
			
				String pic2="";
				if (jProfile.has("fleet_owner_id"))
				{
					bossid=jProfile.getString("fleet_owner_id");
					if (bossid!=null)
					{
						bossid=bossid.trim();
						if (bossid.length()>0)
						{
							url="https://www.app-host.example/gPicFromID.php?id="+bossid;
							pic2= "<img class='fblogo' border='0'  src='"+url+"' width='auto' height='100px'/>";
						}
					}
				}

				line2+=globals.tableEntry("Background Checked", globals.GetJSONString(jProfile, "BACKGROUND_CHECK", "NO"));
				
                line2+=globals.tableEntry("Entity:", entity);

                if (jProfile.has("rating"))
                {
                    String skills= globals.GetJSONString(jProfile,"rating","").trim();
                    if (skills.length()>0)
                    {
                        skills+="% </mark>("+ globals.GetJSONString(jProfile,"nrating","0")+" Jobs)";
                        line2+=globals.tableEntry("Rating:<mark>", skills);
                    }
                }

                if (jProfile.has("safety"))
                {
                    String skills= globals.GetJSONString(jProfile,"safety","").trim();
                    if (skills.length()>0)
                    {
                        skills+="% </mark>("+ globals.GetJSONString(jProfile,"nsafety","0")+" Jobs)";
                        line2+=globals.tableEntry("Safety Rating:<mark>", skills);
                    }
                }

                String prefix="boss_";
                if (jProfile.has(prefix+"completed"))
                    line2+=globals.tableEntry("# Jobs Completed Jobs",  globals.GetJSONString(jProfile,prefix+"completed"));

                if (jProfile.has(prefix+"cancelled"))
                    line2+=globals.tableEntry("# Jobs Cancelled Jobs",  globals.GetJSONString(jProfile,prefix+"cancelled"));

                if (jProfile.has(prefix+"working"))
                    line2+=globals.tableEntry("# Current Jobs",  globals.GetJSONString(jProfile,prefix+"working"));


                String comments="";
				if (jProfile.has("comments"))
				{
					JSONArray theComments =jProfile.getJSONArray("comments");
					comments=globals.getComments(getContext(),theComments);
					comments=comments.trim();
					if (comments.length()>0)
						html=html.replace("{TREVIEWS}", "<b>Reviews:</b><br>");
					
				}

				if (comments.length()==0)
					html=html.replace("{TREVIEWS}", "");
				

				html=html.replace("{IMAGE1}", pic);
				html=html.replace("{IMAGE2}", pic2);
				html=html.replace("{INFO}",info+line+line2);
				html=html.replace("{REVIEWS}",comments);
				html=html.replace("{LINK}",link);
				
				holder.webViewInfo.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

				holder.buttonApplyDefault.setVisibility(View.VISIBLE);
				holder.buttonApplyDefault.setEnabled(true);
			}
			
			// "Standard" and any unknown per-mile type both give position 0, which hides the
			// per-mile field; only "Per Mile" shows it at position 1.
			int index2=0;
			
			if (perMile!=null)
				if (perMile.length()>0)
					holder.newPerMile.setText(perMile);
			switch (perMileType)
			{
			case "Standard":
				index2=0;
				break;
			case "Per Mile":
				index2=1;
				break;

			}
			
			if (index2==0)
			{
				holder.newPerMile.setEnabled(false);
				holder.newPerMile.setVisibility(View.INVISIBLE);
			}
			else
			{
				holder.newPerMile.setEnabled(true);
				holder.newPerMile.setVisibility(View.VISIBLE);
			}
				
			
			holder.spinnerPerMile.setSelection(index2);

			
			
			// Pay positions are "Per/Hour" 0, "Per/Job" 1 and "Best Offer" 2; an unknown type
			// falls to 0. The amount field is hidden only for 2.
			int index = 0;
			switch (priceType)
			{
			case "Per/Hour":
				index=0;
				break;
			case "Per/Job":
				index=1;
				break;
			case "Best Offer":
				index=2;
				break;
			}
			
			if (index<2)
			{
				holder.newPrice.setEnabled(true);
				holder.newPrice.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.newPrice.setEnabled(false);
				holder.newPrice.setVisibility(View.INVISIBLE);
			}
				
			
			holder.spinnerPayType.setSelection(index);

			holder.newPrice.setText(price);
			int id;
			// Durations map to spinner positions, e.g. "3 Hr" to 3 and "Over 8 Hr" to 9; a missing
			// or unknown period falls to 0 ("Unknown").
			switch (duration)
			{
			case "Unknown":
				id=0;
				break;
			case "1 Hr":
				id=1;
				break;
			case "2 Hr":
				id=2;
				break;
			case "3 Hr":
				id=3;
				break;
			case "4 Hr":
				id=4;
				break;
			case "5 Hr":
				id=5;
				break;
			case "6 Hr":
				id=6;
				break;
			case "7 Hr":
				id=7;
				break;
			case "8 Hr":
				id=8;
				break;
			case "Over 8 Hr":
				id=9;
				break;
			default:
				id=0;
				break;
			}
			holder.spinnerDuration.setSelection(id);
			
			
			
			// Only the exact "Min Miles" enables the miles field at position 1, and only "Min
			// Hours" does so for time; any other value hides the field at position 0.
			if (MinMileType!=null && MinMileType.equals("Min Miles"))
    		{
    			holder.EditMinMiles.setEnabled(true);
    			holder.EditMinMiles.setVisibility(View.VISIBLE);
 
    			holder.spinnerMinMile.setSelection(1);
    		}
    		else
    		{
    			holder.EditMinMiles.setEnabled(false);
    			holder.EditMinMiles.setVisibility(View.INVISIBLE);
 
    			holder.spinnerMinMile.setSelection(0);
    		}
    		if (MinTimeType!=null && MinTimeType.equals("Min Hours"))
    		{
    			holder.EditMinTime.setEnabled(true);
    			holder.EditMinTime.setVisibility(View.VISIBLE);
    			holder.spinnerMinTime.setSelection(1);
    		}
    		else
    		{
    			holder.EditMinTime.setEnabled(false);
    			holder.EditMinTime.setVisibility(View.INVISIBLE);
    			holder.spinnerMinTime.setSelection(0);
    		}
    		
    		// Texts are written only when non-empty, so an empty value leaves whatever the field
    		// already held.
    		if (MinTime!=null)
    			if (MinTime.length()>0)
    				holder.EditMinTime.setText(MinTime);
    		
    		if (MinMile!=null)
    			if (MinMile.length()>0)
    				holder.EditMinMiles.setText(MinMile);
			
			
		    // Missing offer or sender levels give empty maps that are not stored back, so a
		    // first-time view sees no flags.
		    HashMap<String,Object> gState;
		    HashMap<String,Object> myState=new HashMap<String,Object>();
		    HashMap<String,Object> states=jobInterface.GetStates();
            gState=new HashMap<String,Object>();
            if (states.containsKey(offerID))
                 gState =  (HashMap<String, Object>) states.get(offerID);
            if (gState.containsKey(from))
                 myState=(HashMap<String, Object>) gState.get(from);

		
			holder.name.setText(name);
			
			// Owner-side states: "hired" shows green "Hired!", locks every term, and offers Back
			// and Book; "sending" or "pending" shows red labels and locks the terms but keeps chat
			// open; no flag enables Hire, New Offer and all terms.
			if (modeShowApplicants)
			{
				holder.buttonApply.setEnabled(false);
				holder.buttonApply.setVisibility(View.INVISIBLE);	
				holder.editChatInput.setEnabled(false);
				holder.buttonApplyDefault.setVisibility(View.GONE);
				holder.buttonApplyDefault.setEnabled(false);
				
                if (myState.containsKey("hired"))
				{
                    holder.buttonHire.setText("Hired!");
                    holder.buttonNewOffer.setText("New Offer");
					holder.buttonHire.setBackgroundColor(0xff00f000);
                    holder.buttonNewOffer.setBackgroundColor(0xff00f000);
                    holder.buttonHire.setEnabled(false);
                    holder.buttonNewOffer.setEnabled(false);
                    holder.buttonNewOffer.setVisibility(View.INVISIBLE);
                    holder.newPrice.setEnabled(false);
					holder.spinnerDuration.setEnabled(false);
		    		holder.spinnerPayType.setEnabled(false);
		    		
		    		holder.newPerMile.setEnabled(false);
		    		holder.spinnerPerMile.setEnabled(false);
		    		
		    		holder.EditMinMiles.setEnabled(false);
		    		holder.EditMinTime.setEnabled(false);
    				holder.spinnerMinTime.setEnabled(false);
    				holder.spinnerMinMile.setEnabled(false);
    				
    				holder.buttonStart.setVisibility(View.VISIBLE);
    				holder.buttonStart.setText("Back");
					holder.buttonBook.setVisibility(View.VISIBLE);
				}
				else
				if (myState.containsKey("sending") || myState.containsKey("pending"))
				{
					// "sending" (a change with a changeID waiting) takes the label over "pending"
					// when both flags are present.
					if (myState.containsKey("sending"))
					{
						holder.buttonHire.setText("Sending...");
                        holder.buttonNewOffer.setText("Sending...");
					}
					else
					{
                        holder.buttonHire.setText("Waiting Response...");
                        holder.buttonNewOffer.setText("Waiting Response...");
					}
					holder.buttonHire.setBackgroundColor(0xfff00000);
                    holder.buttonNewOffer.setBackgroundColor(0xfff00000);
                    holder.buttonHire.setEnabled(false);
                    holder.buttonNewOffer.setEnabled(false);
					
                    holder.newPrice.setEnabled(false);
		    		holder.spinnerDuration.setEnabled(false);
		    		holder.spinnerPayType.setEnabled(false);
		    		
		    		holder.newPerMile.setEnabled(false);
		    		holder.spinnerPerMile.setEnabled(false);
		    		
		    		holder.EditMinMiles.setEnabled(false);
		    		holder.EditMinTime.setEnabled(false);
    				holder.spinnerMinTime.setEnabled(false);
    				holder.spinnerMinMile.setEnabled(false);
		    		
		    		holder.editChatInput.setEnabled(true);
				}
				else
				{
                    holder.buttonHire.setEnabled(true);
                    holder.buttonHire.setVisibility(View.VISIBLE);
                    holder.buttonNewOffer.setEnabled(true);
                    holder.buttonNewOffer.setVisibility(View.VISIBLE);

                    holder.buttonHire.setText("Hire");
                    holder.buttonNewOffer.setText("New Offer");
					holder.buttonHire.setBackgroundColor(0xff0ff000);
                    holder.buttonNewOffer.setBackgroundColor(0xff0ff000);
		    		holder.newPrice.setEnabled(true);
		    		holder.spinnerDuration.setEnabled(true);
		    		holder.spinnerPayType.setEnabled(true);
		    		holder.newPerMile.setEnabled(true);
		    		holder.spinnerPerMile.setEnabled(true);
		    		holder.EditMinMiles.setEnabled(true);
		    		holder.EditMinTime.setEnabled(true);
    				holder.spinnerMinTime.setEnabled(true);
    				holder.spinnerMinMile.setEnabled(true);
		    		
		    		
					holder.editChatInput.setEnabled(true);
				}
			}
			else
			{
				// Applicant side: chat input opens only once "appliedbefore" is set; then "hired"
				// locks the terms and shows Start Now and Book, "sending" or "pending" locks them
				// with a red button, and otherwise Apply and the defaults button are live.
				holder.buttonApply.setEnabled(true);
				holder.buttonApply.setVisibility(View.VISIBLE);
                holder.buttonHire.setEnabled(false);
                holder.buttonHire.setVisibility(View.INVISIBLE);
                holder.buttonNewOffer.setEnabled(false);
                holder.buttonNewOffer.setVisibility(View.INVISIBLE);


				if (myState.containsKey("appliedbefore"))
                {
					holder.editChatInput.setEnabled(true);
                }
				else
                {
                    holder.editChatInput.setEnabled(false);
                }

				if (myState.containsKey("hired"))
				{
					holder.buttonApply.setText("Hired!");
					holder.buttonApply.setBackgroundColor(0xff00f000);
					holder.buttonApply.setEnabled(false);
					holder.newPrice.setEnabled(false);
					holder.spinnerDuration.setEnabled(false);
		    		holder.spinnerPayType.setEnabled(false);
		    		holder.buttonApplyDefault.setVisibility(View.GONE);
					holder.buttonApplyDefault.setEnabled(false);
					
					holder.newPerMile.setEnabled(false);
		    		holder.spinnerPerMile.setEnabled(false);
		    		
		    		holder.EditMinMiles.setEnabled(false);
		    		holder.EditMinTime.setEnabled(false);
    				holder.spinnerMinTime.setEnabled(false);
    				holder.spinnerMinMile.setEnabled(false);
    				
    				holder.buttonStart.setVisibility(View.VISIBLE);
    				holder.buttonStart.setText("Start Now");
					holder.buttonBook.setVisibility(View.VISIBLE);
				}
				else
				if (myState.containsKey("sending") || myState.containsKey("pending"))
				{
					if (myState.containsKey("sending"))
						holder.buttonApply.setText("Sending...");
					else
						holder.buttonApply.setText("Waiting Response...");
					holder.buttonApply.setBackgroundColor(0xfff00000);
					holder.buttonApply.setEnabled(false);
					holder.newPrice.setEnabled(false);
					holder.spinnerDuration.setEnabled(false);
		    		holder.spinnerPayType.setEnabled(false);
		    		holder.buttonApplyDefault.setVisibility(View.GONE);
					holder.buttonApplyDefault.setEnabled(false);
					
					holder.newPerMile.setEnabled(false);
		    		holder.spinnerPerMile.setEnabled(false);
		    		
		    		holder.EditMinMiles.setEnabled(false);
		    		holder.EditMinTime.setEnabled(false);
    				holder.spinnerMinTime.setEnabled(false);
    				holder.spinnerMinMile.setEnabled(false);
				}
				else
				{
						
					holder.buttonApply.setBackgroundColor(0xff00ff00);
					holder.buttonApply.setEnabled(true);
					holder.buttonApply.setText("Apply");
		
					holder.newPrice.setEnabled(true);

					holder.spinnerDuration.setEnabled(true);

					holder.spinnerPayType.setEnabled(true);

                    holder.buttonApplyDefault.setVisibility(View.VISIBLE);
                    holder.buttonApplyDefault.setEnabled(true);


						holder.newPerMile.setEnabled(true);
			    		holder.spinnerPerMile.setEnabled(true);
						
			    		holder.EditMinMiles.setEnabled(true);
			    		holder.EditMinTime.setEnabled(true);
	    				holder.spinnerMinTime.setEnabled(true);
	    				holder.spinnerMinMile.setEnabled(true);
					
				}
			}
			
			
			// Carousel images belong to the fleet owner when fleet_owner_id was present, otherwise
			// to the sender.
			String id2;
			if (bossid!=null)
				id2=bossid;
			else
    			id2=from;
			
			JSONObject extra = null;
			if (jProfile.has("extra"))
				extra=jProfile.getJSONObject("extra");

    		// The carousel appears only when extra has "f0"; it loads the image at "f" plus
    		// imageIndex, skipping a name that is the literal text "null".
    		if (extra!=null && extra.has("f0"))
    		{

    			
    			String n;
    			holder.buttonNext.setEnabled(true);
    			holder.buttonPrev.setEnabled(true);
    			holder.webViewImages.setEnabled(true);

				holder.buttonNext.setVisibility(View.VISIBLE);
				holder.buttonPrev.setVisibility(View.VISIBLE);
				holder.webViewImages.setVisibility(View.VISIBLE);

    			n="f"+imageIndex;
    			if (extra.has(n))
    			{
    				String name2=extra.getString(n);
    				if (name2!=null)
    				if (!name2.equals("null"))
    					ShowImage(id2, name2);

    			}
    		}
    		else
    		{
    			holder.buttonNext.setVisibility(View.GONE);
    			holder.buttonPrev.setVisibility(View.GONE);
    			holder.webViewImages.setVisibility(View.GONE);
    			holder.buttonNext.setEnabled(false);
    			holder.buttonPrev.setEnabled(false);
    			holder.webViewImages.setEnabled(false);

    		}
    	
    		
    		
    		// Regulated offers hide the whole rate layout and New Offer, so a regulated Hire goes
    		// out with the terms as shown.
    		if (  imTaxi || taxi_mode.equals("YES"))
    		{
    			holder.rateLayout.setVisibility(View.GONE);

    			holder.buttonNewOffer.setVisibility(View.GONE);
    		}
    		holder.chatLayout.setVisibility(View.GONE);
			// Centres the map on the shown offer's rootList entry at the default zoom.
			holder.buttonShowOnMap.setOnClickListener(new OnClickListener()
  		  	{
  		    @Override
  		    public void onClick(View v)
  		    {
  		    	showUserOnMap(globals.rootIndex,globals.defZoom);
  		    }
  		  });
			 
  		// Final copies let the image listeners keep this render's extra object and owner id.
  		final JSONObject object=extra;
  		final String s=id2;
  		
  		  // Advances only when the next key exists. Example: with f0 to f2 and imageIndex 1, a tap
  		  // shows f2 and sets 2; the next tap finds no f3 and does nothing.
  		  holder.buttonNext.setOnClickListener(new OnClickListener()
		  {
		    @Override
		    public void onClick(View v)
		    {
		    	if (object!=null)
		    	{
	    			int ii=imageIndex+1;
	    			String n;
	    			n="f"+(ii);
	    			if (object.has(n))
	    			{
	    				imageIndex++; 
	    				String name2= globals.GetJSONString(object,n);
	    				if (name2!=null)
	    				if (!name2.equals("null"))
	    					ShowImage(s, name2);
	    			}
		    	}
		    }
		  });
		  
		  // Steps back only while the index stays at 0 or above and the key exists.
		  holder.buttonPrev.setOnClickListener(new OnClickListener()
		  {
		    @Override
		    public void onClick(View v)
		    {
		    	if (object!=null)
		    	{
	    			int ii=imageIndex-1;
	    			if (ii<0)
	    				return;
	    			String n;
	    			n="f"+ii;
	    			if (object.has(n))
	    			{
	    				imageIndex--; 
	    				String name2= globals.GetJSONString(object,n);
	    				if (name2!=null)
	    				if (!name2.equals("null"))
	    					ShowImage(s, name2);
	    			}
		 	    	
		    	}
		    }
		  });
		  
		  // On the applicant side, when connected, this sends JobStarted for job_id to the sender;
		  // in both modes it then finishes the activity. The skip flag is set first, before the
		  // activity closes.
		  holder.buttonStart.setOnClickListener(new OnClickListener()
		  {
		    @Override
		    public void onClick(View v)
		    {
		    	globals.skipNotificationsOneTime=true;
		    	if (!modeShowApplicants)
		    	{
		    		if (globals.connected==0)
		    		{
		    				ShowErrorDialog();
		    		}
		    		else
		    		{
				    	
						SendMessage("JobStarted",job_id,from);
		    		}
		    	}
		    	getActivity().finish();

		    }
		  });

            // Finishes the activity, then opens the calendar for this user and the offer's sender,
            // titled with the sender's name.
            holder.buttonBook.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    globals.skipNotificationsOneTime=true;

                    getActivity().finish();
                    ShowCalendar(globals.userID,from,user_name);

                }
            });
		  


		  // On Done with a connection and non-empty text, this clears the input, puts the
		  // own-message HTML at the head of the sender's chat list, keeps one spacer entry at the
		  // end, saves and re-renders the list, then sends a Chat message with removeExtra "YES".
		  // It returns true only when a message was handled, so other key actions keep their
		  // default behaviour.
		  holder.editChatInput.setOnEditorActionListener(new EditText.OnEditorActionListener()
		  {
           @Override
           public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
           {
            	boolean handled = false;
       		 
       		  if (actionId == EditorInfo.IME_ACTION_DONE) 
       		  {
       		    	
           		 globals.Log("devlog", "------------------================>>>>>>>>>>>>>>>>CLICKED ACTION");
           		 if (actionId==6)
    	    		 {
    	    			 if (globals.connected==0)
    	    		   	 {
    	    		    	ShowErrorDialog();
    	    		   	 }
    	    		   	 else
    	    		   	 {
    	    				 String str = holder.editChatInput.getText().toString().trim();
    	    				 if (str!=null) 
    	    				 if (str.length()>0)
    	    				 {
           		    			 try
        		    				 {
    		    					 globals.Log("devlog", "------------------================>>>>>>>>>>>>>>>>CLICKED ACTION 2:"+str);
    		    					
    		    					 holder.editChatInput.setText("");
  		    					
    		    					 
		    	    				 ArrayList<Object> aList;
    		    					 if (globals.chat.containsKey(from))
    		    						 aList=(ArrayList<Object>) globals.chat.get(from);
    		    					 else
    		    						 aList= new ArrayList<Object>();
    		    					  
	    							String me=globals.readStringFile(context,"chatItemME.html");		    					
    		    					// The typed text is HTML-encoded before it goes into the
    		    					// template, so markup in a message shows as text.
    		    					me=me.replace("{CHATCONTENT}", TextUtils.htmlEncode(str));
    		    					me=me.replace("{NAME}", "Me");
    		    					
    		    					// The newest message goes to index 0, so the page lists
    		    					// messages newest first.
    		    					aList.add(0,me);
    		    					
    		    					// remove(Object) drops the first spacer and add puts it back
    		    					// last. Example: [m2, m1, spacer] with m3 added gives [m3, m2,
    		    					// m1, spacer] again with exactly one spacer.
    		    					aList.remove("<br><br><br><br>");
    		    					aList.add("<br><br><br><br>");
    		    					globals.chat.put(from, aList);
    		    					
    		    					String str23=globals.readStringFile(context,"chatPage.html");
    		    					str23=str23.replace("{CHATCONTENT}", globals.expandChat(aList));
    		    					holder.webViewChat.loadDataWithBaseURL(null, str23, "text/html", "utf-8", null);

    		    					
        		    				JSONObject jo=new JSONObject();
        	        				
        		    				jo.put("cmd", "Chat");
        		    				jo.put("from",globals.userID);
			    	                jo.put("to", from);
        		    				jo.put("removeExtra", "YES");
    		    					jo.put("text",str);
    		    				
    		    					 globals.Log("devlog", "------------------================>>>>>>>>>>>>>>>>CLICKED ACTION 3:"+aList);
    		    					
        		    				globals.ServiceSendToSocket(jo.toString());
        		    		
        		    			} 
          		    			catch (Exception e) 
          		    			{
          		    				e.printStackTrace();
          		    			}
           					 
           					 globals.Log("devlog", "------------------================>>>>>>>>>>>>>>>>CLICKED DONE");
           					 handled = true;
           				 } 
    	    		   	 }
    	    		 }
           		 
       		 }
    		 return handled;
           }
		  });
  		  	
  		  // Positions 0 and 1 ("Per/Hour", "Per/Job") show the amount field; only position 0 shows
  		  // the per-mile, minimum, max-hours and base-rate layouts, since those terms apply only
  		  // to hourly pay.
  		  holder.spinnerPayType.setOnItemSelectedListener(new OnItemSelectedListener()
		  {

			    @Override
			    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
			    {
			    	if (position<2)
			    	{
			    		holder.newPrice.setEnabled(true);
						holder.newPrice.setVisibility(View.VISIBLE);
			    	}
			    	else
			    	{
			    		holder.newPrice.setEnabled(false);
						holder.newPrice.setVisibility(View.INVISIBLE);
			    	}
			    	if (position==0)
			    	{
			    		holder.perMilePayout.setVisibility(View.VISIBLE);
			    		holder.minMileLayout.setVisibility(View.VISIBLE);
			    		holder.minTimeLayout.setVisibility(View.VISIBLE);	
			    		holder.maxHoursLayout.setVisibility(View.VISIBLE);
			    		holder.baseRateLayout.setVisibility(View.VISIBLE);
			    	}
			    	else
			    	{
			    		holder.perMilePayout.setVisibility(View.GONE);
			    		holder.minMileLayout.setVisibility(View.GONE);
			    		holder.minTimeLayout.setVisibility(View.GONE);
			    		holder.maxHoursLayout.setVisibility(View.GONE);
			    		holder.baseRateLayout.setVisibility(View.GONE);

			    	}
			    	
			    }

			    @Override
			    public void onNothingSelected(AdapterView<?> parentView)
			    {
			    }

		  });	
  		  
  		  // Copies the user's saved defaults into the form. The keys are read with a null default,
  		  // and each check against null below skips a setting that came back null, leaving that
  		  // control as it was. A blank base rate becomes "0.0".
  		  holder.buttonApplyDefault.setOnClickListener(new OnClickListener()
	  	  {
			    @Override
			    public void onClick(View v)
			    {
			    	String mile=globals.GetJSONString(globals.userDefaults,"mile",null);
			    	String pay= globals.GetJSONString(globals.userDefaults,"pay",null);
			    	String PerMileType= globals.GetJSONString(globals.userDefaults,"perMileType",null);
			    	String PayType= globals.GetJSONString(globals.userDefaults,"priceType",null);
			    	 
			    	String MinMileType= globals.GetJSONString(globals.userDefaults,"MinMileType",null);
			    	String MinTimeType= globals.GetJSONString(globals.userDefaults,"MinTimeType",null);
			    	 
			    	String MinTime= globals.GetJSONString(globals.userDefaults,"MinTime",null);
			    	String MinMile= globals.GetJSONString(globals.userDefaults,"MinMile",null);
			    	
			    	
			    	String baseRate = globals.GetJSONString(globals.userDefaults,"baseRate","0.0").trim();
					if (baseRate.length() == 0)
						baseRate = "0.0";
					
					holder.editBaseRate.setText(baseRate);
			    	
			    	
			        if (PayType!=null)
			        {
			        		switch (PayType)
			    			{
			        		case "Per/Hour":
			        		    holder.newPrice.setEnabled(true);
			    				holder.newPrice.setVisibility(View.VISIBLE);
			    				holder.spinnerPayType.setSelection(0);
			    			    holder.perMilePayout.setVisibility(View.VISIBLE);
			    	    		holder.minMileLayout.setVisibility(View.VISIBLE);
			    	    		holder.minTimeLayout.setVisibility(View.VISIBLE);
			    	    		holder.maxHoursLayout.setVisibility(View.VISIBLE);
			    	    		holder.baseRateLayout.setVisibility(View.VISIBLE);
			        			break;
			        		case "Per/Job":
				        		holder.newPrice.setEnabled(true);
								holder.newPrice.setVisibility(View.VISIBLE);
			        			holder.spinnerPayType.setSelection(1);
			        			holder.perMilePayout.setVisibility(View.GONE);
			    	    		holder.minMileLayout.setVisibility(View.GONE);
			    	    		holder.minTimeLayout.setVisibility(View.GONE);
			    	    		holder.maxHoursLayout.setVisibility(View.GONE);
			    	    		holder.baseRateLayout.setVisibility(View.GONE);
			        			
			        			break;
			        		// Best Offer also hides the minimum fields, because the minimum
			        		// layouts are hidden with it.
			        		case "Best Offer":
			        			
			        			holder.newPrice.setEnabled(false);
			        			holder.EditMinMiles.setEnabled(false);
			            		holder.EditMinMiles.setVisibility(View.INVISIBLE);
			            		holder.EditMinTime.setEnabled(false);
			            		holder.EditMinTime.setVisibility(View.INVISIBLE);

								holder.newPrice.setVisibility(View.INVISIBLE);
				    			holder.spinnerPayType.setSelection(2);
				    			holder.perMilePayout.setVisibility(View.GONE);
			    	    		holder.minMileLayout.setVisibility(View.GONE);
			    	    		holder.minTimeLayout.setVisibility(View.GONE);
			    	    		holder.maxHoursLayout.setVisibility(View.GONE);
			    	    		holder.baseRateLayout.setVisibility(View.GONE);
			        			break;
			        			
			    			}
			    			
			        }
			        
			        if (pay!=null)
		        		holder.newPrice.setText(pay);
		        	if (PerMileType!=null)
		        	{
		        		if (PerMileType.equals("Standard"))
		        		{	
		                    holder.newPerMile.setEnabled(false);
		                    holder.newPerMile.setVisibility(View.INVISIBLE);
		                    holder.spinnerPerMile.setSelection(0);
		        		}
		        		if (PerMileType.equals("Per Mile"))
		        		{	
		        			holder.newPerMile.setEnabled(true);
		                    holder.newPerMile.setVisibility(View.VISIBLE);
		                    holder.spinnerPerMile.setSelection(1);
		        		}
		        	}
		        	
		        	if (MinMileType!=null)
		        	{
		        		// Any saved type other than "No Minimum" selects position 1 and shows the
		        		// minimum field.
		        		if (MinMileType.equals("No Minimum"))
		        		{	
		        			holder.EditMinMiles.setEnabled(false);
		        			holder.EditMinMiles.setVisibility(View.INVISIBLE);
		        			holder.spinnerMinMile.setSelection(0);
		        		}
		        		else
		        		{	
		        			holder.EditMinMiles.setEnabled(true);
		            		holder.EditMinMiles.setVisibility(View.VISIBLE);
		        			holder.spinnerMinMile.setSelection(1);
		        		}
		        	}
		        	
		        	
		        	if (MinTimeType!=null)
		        	{
		        		if (MinTimeType.equals("No Minimum"))
		        		{	
		        			holder.EditMinTime.setEnabled(false);
		            		holder.EditMinTime.setVisibility(View.INVISIBLE);
		            		holder.spinnerMinTime.setSelection(0);
		        		}
		        		else
		        		{	
		        			holder.EditMinTime.setEnabled(true);
		            		holder.EditMinTime.setVisibility(View.VISIBLE);
		            		holder.spinnerMinTime.setSelection(1);
		        		}
		        	}
		        
		        	
		        	if (mile!=null)
		        		holder.newPerMile.setText(mile);
		        
		        	
		        	if (MinTime!=null)
		        		holder.EditMinTime.setText(MinTime);
		        	
		        	if (MinMile!=null)
		        		holder.EditMinMiles.setText(MinMile);
		        	
			    }

	    	});
	    
		  	  
		  // Choosing per-mile shows its field only when this offer and sender have none of
		  // "hired", "sending" or "pending", so a locked offer stays locked even if the spinner
		  // fires.
		  holder.spinnerPerMile.setOnItemSelectedListener(new OnItemSelectedListener()
		  {

			    @Override
			    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
			    {
			    	if (position==0)
			    	{
			    		holder.newPerMile.setEnabled(false);
			    		holder.newPerMile.setVisibility(View.INVISIBLE);
			    	}
			    	else
			    	{
			    		   HashMap<String,Object> myState=new HashMap<String,Object>();
			    		    HashMap<String,Object> gState;
			    		    
						    HashMap<String,Object> states=jobInterface.GetStates();
				            gState=new HashMap<String,Object>();
				            if (states.containsKey(offerID))
				            {
				                 gState =  (HashMap<String, Object>) states.get(offerID);
				                 if (gState.containsKey(from))
				                 {
				                     myState=(HashMap<String, Object>) gState.get(from);
				                 }
				            }
				           
				            
			    		if (!myState.containsKey("hired")  && !myState.containsKey("sending") && !myState.containsKey("pending") )
			    		{
				    		holder.newPerMile.setEnabled(true);
				    		holder.newPerMile.setVisibility(View.VISIBLE);
			    		}
			    	}
			    	
			    }

			    @Override
			    public void onNothingSelected(AdapterView<?> parentView)
			    {
			    }

		  });


		  // Position 0 hides and disables the minimum-hours field; any other position shows it.
		  holder.spinnerMinTime.setOnItemSelectedListener(new OnItemSelectedListener()
		  {

			    @Override
			    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
			    {
			    	if (position==0)
			    	{
			    		holder.EditMinTime.setEnabled(false);
			    		holder.EditMinTime.setVisibility(View.INVISIBLE);
			    	}
			    	else
			    	{
			    		holder.EditMinTime.setEnabled(true);
			    		holder.EditMinTime.setVisibility(View.VISIBLE);
			    	}
			    	
			    }

			    @Override
			    public void onNothingSelected(AdapterView<?> parentView)
			    {
			    }

		  });
		  // Position 0 hides and disables the minimum-miles field; any other position shows it.
		  holder.spinnerMinMile.setOnItemSelectedListener(new OnItemSelectedListener()
		  {

			    @Override
			    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
			    {
			    	if (position==0)
			    	{
			    		holder.EditMinMiles.setEnabled(false);
			    		holder.EditMinMiles.setVisibility(View.INVISIBLE);
			    	}
			    	else
			    	{
			    		holder.EditMinMiles.setEnabled(true);
			    		holder.EditMinMiles.setVisibility(View.VISIBLE);
			    	}
			    	
			    }

			    @Override
			    public void onNothingSelected(AdapterView<?> parentView)
			    {
			    }

		  });

		  // Hires on the terms as shown. Unless the offer is regulated, a change to any term
		  // blocks with a toast pointing to New Offer, and the terms are then checked. The Hired
		  // message carries the updated specs and GPS fields; outside commission mode it is sent
		  // at once with a pending flag, in commission mode it is handed to the payment fragment.
		  holder.buttonHire.setOnClickListener(new OnClickListener()
		  {
			    @Override
			    public void onClick(View v)
			    {
					if (globals.connected == 0) 
					{
						ShowErrorDialog();
					}
					else
					{
						String Newprice =holder.newPrice.getText().toString().trim();
						String NewpriceType = (String) holder.spinnerPayType.getSelectedItem();
						String Newduration = (String) holder.spinnerDuration.getSelectedItem();
						String newPerMile =holder.newPerMile.getText().toString().trim();
						
						String newPerMileType = (String) holder.spinnerPerMile.getSelectedItem();
						String newMinMileType = (String) holder.spinnerMinMile.getSelectedItem();
						String newMinTimeType = (String) holder.spinnerMinTime.getSelectedItem();
						String newMinMile =holder.EditMinMiles.getText().toString().trim();
						
						String newMinTime =holder.EditMinTime.getText().toString().trim();
						
						String br = holder.editBaseRate.getText().toString().trim();
						if (br.length() == 0)
							br = "0.0";
						
						String newBaseRate=br;
						
						// An empty amount counts as 0, which fails the dprice > 0 check below.
						double dprice = Newprice.length()>0 ? globals.parseDouble(Newprice) : 0;
						
						
						// Every form value is compared with the value rendered by UpdateDetails;
						// the blank base rate was already turned into "0.0" so it can match.
						if (!taxi_mode.equals("YES") && !imTaxi && (!Newduration.equals(duration) || !Newprice.equals(price) || !NewpriceType.equals(priceType) || !newPerMile.equals(perMile)
								|| !newMinMileType.equals(MinMileType)
		    					|| !newMinTimeType.equals(MinTimeType)
		    					|| !newMinMile.equals(MinMile)
		    					|| !newMinTime.equals(MinTime)
		    					|| !newBaseRate.equals(baseRate)
		    					|| !newPerMileType.equals(perMileType)
		    					    
		    					
								))
						{
						
							Toast toast= Toast.makeText(getActivity().getApplicationContext(), "Information changed, please select NEW OFFER button instead", Toast.LENGTH_SHORT);
							ViewGroup group = (ViewGroup) toast.getView();
							TextView messageTextView = (TextView) group.getChildAt(0);
							messageTextView.setTextSize(globals.toastFontSize);
							toast.setGravity(Gravity.CENTER,0, 0);
					   		toast.show();
							return;
						}
						// A per-mile amount must be above 0 unless the type is "Standard"; the
						// minimum amounts must be 0 or more unless their type is "No Minimum".
						boolean npmOK=true;
						if (!newPerMileType.equals("Standard"))
						{
							npmOK=false;
							if (newPerMile.length()>0)
								if (globals.parseDouble(newPerMile)>0)
									npmOK=true;
						}
							

						boolean minMileOK=true;
						if (!newMinMileType.equals("No Minimum"))
						{
							minMileOK=false;
							if (newMinMile.length()>0)
								if (globals.parseDouble(newMinMile)>=0)
									minMileOK=true;
						}
							
						
						boolean minTimeOK=true;
						if (!newMinTimeType.equals("No Minimum"))
						{
							minTimeOK=false;
							if (newMinTime.length()>0)
								if (globals.parseDouble(newMinTime)>=0)
									minTimeOK=true;
						}
							
						if (!taxi_mode.equals("YES"))
							if (!imTaxi)
								if (!minTimeOK ||!minMileOK || !npmOK || !(dprice>0) || priceType.equals("Best Offer"))
								{
									String outString="";
									if (!npmOK)
										outString="Invalid PER MILE amount";
									else
										if (!minMileOK)
											outString="Invalid MINIMUM MILE amount";
										else
											if (!minTimeOK)
												outString="Invalid MINIMUM TIME amount";
											else
											{
												if (dprice<=0)
													outString+="Please enter payment amount. ";
												if (priceType.equals("Best Offer"))
													outString+="BEST OFFER cannot be selected. Please set an actual amount.";
										            
											}
									Toast toast= Toast.makeText(getActivity().getApplicationContext(), outString, Toast.LENGTH_SHORT);
									ViewGroup group = (ViewGroup) toast.getView();
									TextView messageTextView = (TextView) group.getChildAt(0);
									messageTextView.setTextSize(globals.toastFontSize);
									toast.setGravity(Gravity.CENTER,0, 0);
									toast.show();
									return;
							
								}	
						
						
						String str2;
						
						
						str2=listItems.get(0).toString();
						JSONObject jo2=globals.GetJsonObject(str2);
						JSONObject jo = new JSONObject();
						try
						{
							// The captured specs object itself is changed, so later uses in this
							// render see the new price, type and period.
							jSpecs.put("price", Newprice);
							jSpecs.put("priceType", NewpriceType);
							jSpecs.put("period", Newduration);
							jo2.put("specs", jSpecs);
							
							jo.put("cmd", "Hired");
							jo.put("to", from);
							jo.put("from",globals.userID);
							jo.put("specs", jSpecs);
							globals.fillInGPS(jo);
							String data=jo.toString();
							// The direct send path covers both regulated cases and any rate mode
							// other than "Commission".
							if (taxi_mode.equals("YES") || imTaxi || !rate_mode.equals("Commission")  )
							{
								holder.buttonHire.setBackgroundColor(0xff00f000);
								holder.buttonHire.setText("Pending...");
								
								holder.buttonHire.setEnabled(false);
								HashMap<String,Object> gState;
								HashMap<String,Object> myState=new HashMap<String,Object>();


								HashMap<String,Object> states=jobInterface.GetStates();
					  			gState=new HashMap<String,Object>();
					  			
					  			if (states.containsKey(offerID))
					  			{
					  				gState =  (HashMap<String, Object>) states.get(offerID);
					  				if (gState.containsKey(from))
					  				{
					  					myState=(HashMap<String, Object>) gState.get(from);
					  				}
					  		    }
					  			// Missing offer and sender maps are created and put back, so later
					  			// UpdateDetails calls show "Waiting Response..." and
					  			// GetOfferDetails can clear the flag.
					  			myState.put("pending", "true");
								gState.put(from,myState);
								states.put(offerID, gState);
					  									
								
								globals.ServiceSendToSocket(data);
							}
							else
							{
								// The fee amount comes from system_info's service_charge and falls
								// back to "0.50".
								String amount= globals.GetJSONString(globals.system_info,"service_charge","0.50");
								String CURRENCY = "USD - United States dollar United States";
								
								String token = null;
								
								
								if (jSpecs.has("CURRENCY"))
					            {
					                CURRENCY = globals.GetJSONString(jSpecs, "CURRENCY","USD - United States dollar United States");

					            }
								
								if (globals.profile.has("STRIPE_CUSTOMER_ID"))
				                {

				                     token= globals.GetJSONString(globals.profile,"STRIPE_CUSTOMER_ID",null);
				                     if (token!=null)
				                     {
				                    	 token=token.trim();
				                    	 // A stored customer id shorter than 2 characters is
				                    	 // treated as absent, so no customer id is passed on.
				                    	 if (token.length()<2)
				                    		 token = null;
				                     }
				                }
								
								Bundle args =new Bundle();
								
								if (token!=null)
									args.putString("STRIPE_CUSTOMER_ID", token);
								args.putString("amount", amount);
								args.putString("display_name", globals.GetJSONString(jProfile,"display_name"," "));
								args.putString("user_id", globals.GetJSONString(jProfile,"user_id"," "));
								args.putString("job_id", globals.GetJSONString(jo2,"job_id","0").trim());
								args.putString("CURRENCY", CURRENCY);
								// The finished Hired message is passed under "hire", along with
								// the fee, currency, job id and worker identity.
								args.putString("hire", data);
								args.putString("purpose", "Credit Card Verify and Service Fee");

					    		FragmentManager manager = getActivity().getSupportFragmentManager();
					               
					    		jPay = new PaymentStripeFragment();
					    		jPay.setArguments(args);
					    		FragmentTransaction ft = manager.beginTransaction();
					    		ft.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left,R.anim.anim_slide_out_right, R.anim.anim_slide_in_right);
					    		// The payment screen replaces the content of R.id.group and goes
					    		// on the back stack, so Back returns to this page.
					    		ft.replace(R.id.group,jPay,"PaymentStripeFragment");
					    		ft.attach(jPay);
					    		ft.addToBackStack("PaymentStripeFragment");

					    		ft.commit();
							}
							
						} 
						catch (Exception e) 
						{
							e.printStackTrace();
						
						}
						
						
					}
			    }
			});
		  
		  // Applies or re-offers as the applicant. Only the amount (above 0) and the per-mile
		  // amount are checked; the minimum fields are sent as typed. On success the terms are
		  // locked, the specs are updated with every term, the state and message are built, and
		  // the stored copies of the offer are replaced before a re-render.
		  holder.buttonApply.setOnClickListener(new OnClickListener()
		  {
			    @Override
			    public void onClick(View v)
			    {
			    	if (globals.connected==0)
		    		{
			    		ShowErrorDialog();
		    		}
			    	else
			    	{
				    	String str = holder.newPrice.getText().toString().trim();
			    		String priceType = (String) holder.spinnerPayType.getSelectedItem();
			    		String duration = (String) holder.spinnerDuration.getSelectedItem();
			    		
			    		String newPerMile =holder.newPerMile.getText().toString().trim();
						
						String newPerMileType = (String) holder.spinnerPerMile.getSelectedItem();
						String newMinMileType = (String) holder.spinnerMinMile.getSelectedItem();
						String newMinTimeType = (String) holder.spinnerMinTime.getSelectedItem();
						String newMinMile =holder.EditMinMiles.getText().toString().trim();
						
						String newMinTime =holder.EditMinTime.getText().toString().trim();
						
						String br = holder.editBaseRate.getText().toString().trim();
						if (br.length() == 0)
							br = "0.0";
						String newBaseRate=br;
						
			    		double ip = str.length()>0 ? globals.parseDouble(str) : 0;
			    		
			    		boolean npmOK=true;
						if (!newPerMileType.equals("Standard"))
						{
							npmOK=false;
							if (newPerMile.length()>0)
								if (globals.parseDouble(newPerMile)>0)
									npmOK=true;
						}
							
			    		if (npmOK && str.length() > 0 && ip > 0)
						{
							holder.buttonApply.setBackgroundColor(0xff00f000);
							holder.buttonApply.setText("Applied!");
							
							holder.buttonApply.setEnabled(false);
							holder.newPrice.setEnabled(false);
							holder.spinnerDuration.setEnabled(false);
				    		holder.spinnerPayType.setEnabled(false);
						
							String str2;
							
							
							str2=listItems.get(0).toString();
							JSONObject jo2=globals.GetJsonObject(str2);

							try
							{
								HashMap<String,Object> gState;
								HashMap<String,Object> myState=new HashMap<String,Object>();
								HashMap<String,Object> states=jobInterface.GetStates();
					  			gState=new HashMap<String,Object>();
					  			
					  			// First apply: the state becomes {pending, appliedbefore} and the
					  			// command is ApplyForJob. A later apply, after GetOfferDetails
					  			// cleared pending, sends NewOffer with a fresh UUID changeID and
					  			// sets {appliedbefore, changeID, sending, json, timer}.
					  			boolean appliedbefore = false;
					  			if (states.containsKey(offerID))
					  			{
					  				gState =  (HashMap<String, Object>) states.get(offerID);
					  				if (gState.containsKey(from))
					  				{
					  					myState=(HashMap<String, Object>) gState.get(from);
					  				}
					  			}
					  			
					  			if (myState.containsKey("appliedbefore"))
					  				appliedbefore=true;
							
								JSONObject jo = new JSONObject();
								jSpecs.put("price", str);
								jSpecs.put("priceType", priceType);
								jSpecs.put("period", duration);
								
								jSpecs.put("perMileType", newPerMileType);
				    			jSpecs.put("perMile", newPerMile);
				    			jSpecs.put("baseRate", newBaseRate);
				    			
				    			jSpecs.put("MinMileType",newMinMileType);
				    			jSpecs.put("MinTimeType", newMinTimeType);
				    			jSpecs.put("MinTime", newMinTime);
				    			jSpecs.put("MinMile", newMinMile);
				    			
				    			jo2.put("specs", jSpecs);
				    			jo.put("cmd", "ApplyForJob");
				    			jo.put("from",globals.userID);
							
				    			if (appliedbefore)
				    			{
				    				jo.put("cmd", "NewOffer");
				    			    String cID=UUID.randomUUID().toString();
				    			    
				    			    
				    			    myState.put("changeID",cID);
				    			    myState.put("sending", "true");
				    			    // "json" keeps the listItems entry as it was before this
				    			    // change.
				    			    myState.put("json", str2);
				    				jo.put("changeID", cID);
				    			    // GetJList must return a JobOfferList, whose StartATimer
				    			    // tracks this changeID for the offer and sender.
				    			    JobOfferList jol=(JobOfferList) jobInterface.GetJList();
					  			    CountDownTimer timer=jol.StartATimer(offerID, from, cID);
					  			    myState.put("timer",timer);
					  			    
				    				holder.buttonApply.setText("Sending...");
				    			}
				    			else
				    			{
				    				 myState.put("pending", "true");
				    			}
				    			myState.put("appliedbefore","true");
								
				    			gState.put(from,myState);
								states.put(offerID, gState);
					  			
				    			jo.put("to", from);
				    			jo.put("specs", jSpecs);
				    			
								globals.fillInGPS(jo);
				    			String data=jo.toString();
								
								globals.ServiceSendToSocket(data);
								holder.editChatInput.setEnabled(true);
								Toast toast= Toast.makeText(getActivity().getApplicationContext(), "Applied - waiting for response", Toast.LENGTH_SHORT);
								ViewGroup group = (ViewGroup) toast.getView();
								TextView messageTextView = (TextView) group.getChildAt(0);
								messageTextView.setTextSize(globals.toastFontSize);
								toast.setGravity(Gravity.CENTER,0, 0);
						   		toast.show();
								
								// Replacing index 0 and the rootList entry at rootIndex keeps both
								// copies in step before UpdateDetails redraws from them.
								listItems.remove(0);
						 		listItems.add(jo2.toString());
						 		globals.rootList.set(globals.rootIndex, jo2.toString());
						 		UpdateDetails();
								

							} 
							catch (Exception e) 
							{
								e.printStackTrace();
							}
						}
						
						else
						{
							// The per-mile message takes precedence over the price message.
							String outString="Invalid price!";
							if (!npmOK)
								outString="Invalid PER MILE amount";
							
							
							Toast toast= Toast.makeText(getActivity().getApplicationContext(), outString, Toast.LENGTH_SHORT);
							ViewGroup group = (ViewGroup) toast.getView();
							TextView messageTextView = (TextView) group.getChildAt(0);
							messageTextView.setTextSize(globals.toastFontSize);
							toast.setGravity(Gravity.CENTER,0, 0);
					   		toast.show();
						
						}
				    }
			    }
			});
		  
			 // Sends changed terms as the owner. The amount must be above 0, the per-mile amount
			 // valid, and at least one term must differ from the rendered offer, or a toast
			 // explains why. Like a repeat apply, it records changeID, "sending", the old entry
			 // and a timer, sends NewOffer, replaces both stored copies of the offer and
			 // re-renders.
			 holder.buttonNewOffer.setOnClickListener(new OnClickListener()
			  {
				    @Override
				    public void onClick(View v)
				    {
				    	if (globals.connected==0)
			    		{
			    			ShowErrorDialog();
			    		}
			    		else
			    		{
						
							String Newprice =holder.newPrice.getText().toString().trim();
							String NewpriceType = (String) holder.spinnerPayType.getSelectedItem();
							String Newduration = (String) holder.spinnerDuration.getSelectedItem();
							String newPerMile =holder.newPerMile.getText().toString().trim();
							
							String newPerMileType = (String) holder.spinnerPerMile.getSelectedItem();
							String newMinMileType = (String) holder.spinnerMinMile.getSelectedItem();
							String newMinTimeType = (String) holder.spinnerMinTime.getSelectedItem();
							String newMinMile =holder.EditMinMiles.getText().toString().trim();
							
							String newMinTime =holder.EditMinTime.getText().toString().trim(); 
							
							String br = holder.editBaseRate.getText().toString().trim();
							if (br.length() == 0)
								br = "0.0";
							String newBaseRate=br;
							
							double ip = Newprice.length()>0 ? globals.parseDouble(Newprice) : 0;
							if (Newprice.length()>0 && ip >0)
								{
									boolean npmOK=true;
									if (!newPerMileType.equals("Standard"))
									{
										npmOK=false;
										if (newPerMile.length()>0)
											if (globals.parseDouble(newPerMile)>0)
												npmOK=true;
									}
								
											if (npmOK)
											{
												
												// All ten terms are compared; if none changed, the
												// owner is pointed to the Hire button instead.
												if (  	Newduration.equals(duration) 
																&& Newprice.equals(price) 
																&& NewpriceType.equals(priceType)
																&& newPerMile.equals(perMile)
												    			&& newMinMileType.equals(MinMileType)
												    			&& newMinTimeType.equals(MinTimeType)
												    			&& newMinMile.equals(MinMile)
												    			&& newMinTime.equals(MinTime)
												    			&& newBaseRate.equals(baseRate)
												    			&& newPerMileType.equals(perMileType)
												    			
												)
												{
												
													String outString="Nothing changed, please select HIRE button instead";
													if (!npmOK)
														outString="Invalid PER MILE amount";
													Toast toast= Toast.makeText(getActivity().getApplicationContext(), outString, Toast.LENGTH_SHORT);
													ViewGroup group = (ViewGroup) toast.getView();
													TextView messageTextView = (TextView) group.getChildAt(0);
													messageTextView.setTextSize(globals.toastFontSize);
													toast.setGravity(Gravity.CENTER,0, 0);
											   		toast.show();
													return;
												}
												
												String str2;
												
												str2=listItems.get(0).toString();
												JSONObject jo2=globals.GetJsonObject(str2);
												JSONObject jo = new JSONObject();
												try
												{
													jSpecs.put("price", Newprice);
													jSpecs.put("priceType", NewpriceType);
													jSpecs.put("period", Newduration);
													jSpecs.put("perMileType", newPerMileType);
									    			jSpecs.put("perMile", newPerMile);
									    			jSpecs.put("baseRate",newBaseRate);
									    			
									    			jSpecs.put("MinMileType", newMinMileType);
									    			jSpecs.put("MinTimeType", newMinTimeType);
									    			jSpecs.put("MinTime", newMinTime);
									    			jSpecs.put("MinMile", newMinMile);
									    			
									    			jo2.put("specs", jSpecs);
									    			 
									    			HashMap<String,Object> myState=new HashMap<String,Object>();
									    			HashMap<String,Object> states=jobInterface.GetStates();
		
									    			HashMap<String,Object> gState=new HashMap<String,Object>();
		
									    			if (states.containsKey(offerID))
									    			{
									    				gState =  (HashMap<String, Object>) states.get(offerID);
									    				if (gState.containsKey(from))
									    				{
									    					myState=(HashMap<String, Object>) gState.get(from);
									    				}
									    			}
									    			
									    			// The changeID ties the later acknowledgement and
									    			// the timer to this particular change.
									    			String cID=UUID.randomUUID().toString();
									    			myState.put("changeID",cID);
									  			    
									  			    myState.put("sending", "true");
									  			    myState.put("json", str2);
									  			    
									  			    JobOfferList jol=(JobOfferList) jobInterface.GetJList();
										  			CountDownTimer timer=jol.StartATimer(offerID, from, cID);
										  			myState.put("timer",timer);
									  			    
									  			    gState.put(from,myState);
									  			    states.put(offerID, gState);
									    
									  			holder.buttonHire.setText("Sending...");
									  			jo.put("changeID",cID);
									  			
									  			jo.put("cmd", "NewOffer");
									  			
													jo.put("to", from);
													jo.put("from",globals.userID);
													jo.put("specs", jSpecs);
													
												String data=jo.toString();
														
												globals.ServiceSendToSocket(data);
												
												listItems.remove(0);
												listItems.add(jo2.toString());
												globals.rootList.set(globals.rootIndex, jo2.toString());
												UpdateDetails();
												
											} 
										catch (Exception e) 
										{
											e.printStackTrace();
										}
							
									}
									else
									{
										// Reached only when the per-mile check failed, so the
										// per-mile message replaces the default text.
										String outString="Nothing changed, please select HIRE button instead";
										if (!npmOK)
											outString="Invalid PER MILE amount";
										
										Toast toast= Toast.makeText(getActivity().getApplicationContext(), outString, Toast.LENGTH_SHORT);
										ViewGroup group = (ViewGroup) toast.getView();
										TextView messageTextView = (TextView) group.getChildAt(0);
										messageTextView.setTextSize(globals.toastFontSize);
										toast.setGravity(Gravity.CENTER,0, 0);
								   		toast.show();
									}
								}
								else
								{
									
									Toast toast= Toast.makeText(getActivity().getApplicationContext(), "Invalid price!!", Toast.LENGTH_SHORT);
									ViewGroup group = (ViewGroup) toast.getView();
									TextView messageTextView = (TextView) group.getChildAt(0);
									messageTextView.setTextSize(globals.toastFontSize);
									toast.setGravity(Gravity.CENTER,0, 0);
							   		toast.show();
								}
							}
							 
						}
				    }					
			   );
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
			
	}

	public void OnResume()
	{
		globals.Log("devlog", "APPLY FOR JOB DETAIL-------------->>>>>>>>>>On RESUME ");
		super.onResume();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		globals.Log("devlog", "APPLY FOR JOB DETAIL ----------------->>OnStop ....");
	}
	@Override
	public void onPause()
	{
		globals.Log("devlog", "APPLY FOR JOB DETAIL ------------->>>>>>>>>>>>>>>ON PAUSE");
		super.onPause();
	}
	@Override
	public void onDestroy() 
	{
	    super.onDestroy();
		globals.Log("devlog", "APPLY JOB DETAILS DESTROY");
		globals.Log("devlog", "APPLY JOB DETAILS DESTROY");
		globals.Log("devlog", "APPLY JOB DETAILS DESTROY");
		globals.Log("devlog", "APPLY JOB DETAILS DESTROY");
		globals.Log("devlog", "APPLY JOB DETAILS DESTROY");
	    globals.Log("devlog", "APPLY JOB DETAILS DESTROY");

		if (mapFragment!=null)
		{
			getFragmentManager().beginTransaction().remove(mapFragment).commit();
		}
	}
	
	
	

}
