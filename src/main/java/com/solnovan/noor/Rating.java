/*
 * Drives a school web portal's skill-marking pages through a hidden WebView, using session cookies
 * passed in the launching Intent, so that one pass flag can be recorded for every skill in turn.
 * Once the marks menu page loads, page dropdowns are read option by option with JavaScript and
 * copied into native spinners. Picking a spinner entry selects the same option on the page, posts
 * back, and StepWaitTask polls until the page's loading indicator is hidden before it refreshes
 * the spinners further down the cascade. Startrate then runs SkillRunnerTask repeatedly as a small
 * state machine (select skill, search, save) that advances one step per tick. All page reads are
 * asynchronous, so shared fields such as skillCount, loadingDisplay, selectedSkillIndex and
 * operationResult hold the most recent reply and are read on a later tick or after a fixed delay.
 */
package com.solnovan.noor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.text.TextCleaner;

/**
 * Every page interaction goes through evaluateJavascript, and its replies arrive later on the UI
 * thread, so methods here write results into fields instead of returning them.
 */
public class Rating extends AppCompatActivity {

	private StartAppAd startAppAd = new StartAppAd(this);

	/**
	 * Sent in place of the WebView's default user agent, for every page load.
	 */
	String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US) AppleWebKit/532.0 (KHTML, like Gecko) Chrome/3.0.195.38 Safari/532.0";

	List<String> courseItems ;
	List<String> skillTypeItems ;
	List<String> classItems ;
	List<String> specialtyItems ;
	List<String> periodItems ;
	List<String> sectionItems ;
	
	ArrayAdapter<String> courseAdapter ;
	ArrayAdapter<String> skillTypeAdapter ;
	ArrayAdapter<String> classAdapter ;
	ArrayAdapter<String> specialtyAdapter ;
	ArrayAdapter<String> periodAdapter ;
	ArrayAdapter<String> sectionAdapter ;
	
	
	/**
	 * Shown by SkillRunnerTask when skillIndex reaches skillCount; its button only closes it.
	 */
	AlertDialog doneDialog ;
	
	String currentSkillName = "";
	
	/**
	 * loadingDialog covers page postbacks, menuDialog covers the wait for the first class option,
	 * and progressDialog tracks the skill loop and can cancel it.
	 */
	ProgressDialog loadingDialog, progressDialog,menuDialog;

	WebView webView;

	/**
	 * Value written into the page's pass-flag dropdown on each save; the default matches
	 * passFlagSpinner position 0.
	 */
	String passFlagValue = "1,0";

	/**
	 * Latest known display style of the page's "Loading" element, where "none" means the page is
	 * idle; refreshLoadingState updates it and the tasks read it on a later tick.
	 */
	String loadingDisplay = "none" ; 
	
	/**
	 * Index in the page's skills dropdown of the skill being processed; it starts at 1 because
	 * option 0 is never processed, and it is reset to 1 when the loop ends or is cancelled.
	 */
	int skillIndex = 1 ;
	/**
	 * Last selectedIndex the page reported for the skills dropdown, compared with skillIndex to
	 * confirm that a selection took effect.
	 */
	int selectedSkillIndex ;
	/**
	 * Option count of the page's skills dropdown, including option 0; 0 when it could not be read.
	 */
	int skillCount = 0 ;
	/**
	 * Which spinner last changed (0 class, 1 specialty, 2 section, 3 course, 4 period, 5 skill
	 * type); StepWaitTask uses it to choose which lists to reload.
	 */
	int stepIndex = 0 ;
	/**
	 * SkillRunnerTask state: 0 not started, 1 selecting the skill, 2 searching, 3 saving and
	 * waiting for the result.
	 */
	int runState = 0 ;
	
	/**
	 * Each flag records that the action of the current state has been sent, so that the next tick
	 * waits or moves on instead of sending it again.
	 */
	boolean skillSelected = false ;
	boolean searchClicked = false ;
	boolean saveClicked = false ;
	/**
	 * Cleared by the progress dialog's cancel button; SkillRunnerTask stops at the end of its
	 * current tick when it sees false.
	 */
	boolean running = false;
	/**
	 * Text of the page's operation-result label, cleared before each new skill selection so that a
	 * previous skill's message cannot advance the loop.
	 */
	String operationResult = "";

	/**
	 * Activity-wide handler used for the delayed UI steps; Startrate and SkillRunnerTask create
	 * local handlers of the same name.
	 */
	final Handler handler = new Handler();
	
	Spinner classSpinner ,sectionSpinner ,periodSpinner ,skillTypeSpinner ,courseSpinner ,specialtySpinner;
	Spinner passFlagSpinner;

	TextView classLabel,sectionLabel,specialtyLabel,courseLabel,skillTypeLabel,passFlagLabel,periodLabel;
	
	Button startButton ;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.rating);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		classLabel = findViewById(R.id.Tclass);
		sectionLabel = findViewById(R.id.Tfsl);
		specialtyLabel = findViewById(R.id.Tsection);
		courseLabel = findViewById(R.id.TMadh);
		skillTypeLabel = findViewById(R.id.TTypes); 
		passFlagLabel = findViewById(R.id.Tpresntsp);
		periodLabel = findViewById(R.id.TFtrh);
		
		// All controls start hidden; each becomes visible only when its page dropdown returns at
		// least one option.
		classLabel.setVisibility(View.INVISIBLE);
		sectionLabel.setVisibility(View.INVISIBLE);
		specialtyLabel.setVisibility(View.INVISIBLE);
		courseLabel.setVisibility(View.INVISIBLE);
		skillTypeLabel.setVisibility(View.INVISIBLE);
		passFlagLabel.setVisibility(View.INVISIBLE);
		periodLabel.setVisibility(View.INVISIBLE);

		passFlagSpinner = findViewById(R.id.presntsp);
		passFlagSpinner.setVisibility(View.INVISIBLE);
		
		startButton = findViewById(R.id.startRate) ;
		startButton.setVisibility(View.INVISIBLE);
		
		classSpinner = findViewById(R.id.Sclass);
		specialtySpinner = findViewById(R.id.Ssection);
		sectionSpinner = findViewById(R.id.SFSL);
		periodSpinner = findViewById(R.id.Ftrh);
		skillTypeSpinner = findViewById(R.id.Types);
		courseSpinner = findViewById(R.id.Madh);
		classSpinner.setVisibility(View.INVISIBLE);
		sectionSpinner.setVisibility(View.INVISIBLE);
		periodSpinner.setVisibility(View.INVISIBLE);
		skillTypeSpinner.setVisibility(View.INVISIBLE);
		courseSpinner.setVisibility(View.INVISIBLE);
		specialtySpinner.setVisibility(View.INVISIBLE);
		
		// The cookies extra must be present: it is used both as the cookie store value and as an
		// explicit request header.
		Bundle bundle = getIntent().getExtras();
		final String cookies = bundle.getString("cookies");
		webView = findViewById(R.id.webRate);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUserAgentString(userAgent);
		webView.setWebViewClient(new RatingWebClient());
		webView.setInitialScale(1);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		// Returning true consumes every touch, so the user cannot interact with the page directly.
		webView.setOnTouchListener(new OnTouchListener(){
		    public boolean onTouch(View v, MotionEvent event) {
		        return true;
		    }
		});
		
		
		// Storing the cookies for the portal host lets later postbacks and redirects send them as
		// well, not just the first request below.
		CookieManager.getInstance().setCookie("noor.moe.gov.sa", cookies);
		CookieSyncManager.getInstance().sync();

		Map<String, String> header = new HashMap<>();
		header.put("Cookie", cookies);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		
		// The first load is the portal home page; RatingWebClient.onPageFinished moves on from
		// there to the marks menu.
		webView.loadUrl("https://noor.moe.gov.sa/Noor/EduWavek12Portal/HomePage.aspx", header);
		webView.setVisibility(View.GONE);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("تم رصد جميع المهارات بنجاح")
				.setCancelable(false)
				.setPositiveButton("موافق", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
						
					}
				});
		doneDialog = builder.create();
		
		// load loading...
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setMessage("الرجاء الانتظار ...");
		loadingDialog.setIndeterminate(true);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setCancelable(false);
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Stays up from startup until onPageFinished sees the marks menu page load.
		loadingDialog.show();
		
		// Dismissed from inside loadClassList once the first class option has been read.
		menuDialog = new ProgressDialog(this);
		menuDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		menuDialog.setMessage("الرجاء الانتظار ...");
		menuDialog.setIndeterminate(true);
		menuDialog.setCanceledOnTouchOutside(false);
		menuDialog.setCancelable(false);
		menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// A horizontal bar whose maximum Startrate sets to skillCount - 1 and whose progress is
		// skillIndex.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("الرجاء الانتظار ...");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Cancelling only clears running; the task already in flight finishes its tick and
		// onPostExecute then resets the loop state.
		progressDialog.setButton("إلغاء", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int i) {
				dialog.dismiss();
				running = false;
			}
		});
		
		
		// The spinner listeners share one pattern: mirror the chosen position onto the page
		// dropdown, post back, record stepIndex and start StepWaitTask to wait for the reload.
		classSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> arg0, View arg1,
		            int arg2, long arg3) {
		    	// Position 0 is ignored, so the first entry never triggers a postback; this also
		    	// covers a selection fired when an adapter is set, which starts at position 0.
		    	if (classSpinner.getSelectedItemPosition()!= 0){
			    	// Copies the value of the page option at the same index as the spinner
			    	// position, which relies on the spinner entries being in the same order as the
			    	// page's options.
			    	String js = "document.getElementById('ctl00_PlaceHolderMain_oDistributionUC_ddlClass').value=document.getElementById(\"ctl00_PlaceHolderMain_oDistributionUC_ddlClass\").options["+classSpinner.getSelectedItemPosition()+"].value;__doPostBack('ctl00$PlaceHolderMain$ddlSkills','');";
			    	runScript(js);
			    	// Class is the top of the cascade, so case 0 in StepWaitTask reloads
			    	// everything below it.
			    	stepIndex = 0 ;
			    	loadingDialog.show();
			    	new StepWaitTask().execute("");
		    	}
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> arg0) {
		    }

		});
		
		sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> arg0, View arg1,
		            int arg2, long arg3) {
		    	if(sectionSpinner.getSelectedItemPosition()!= 0){
					String js = "document.getElementById('ctl00_PlaceHolderMain_oDistributionUC_ddlSection').value=document.getElementById(\"ctl00_PlaceHolderMain_oDistributionUC_ddlSection\").options["+sectionSpinner.getSelectedItemPosition()+"].value;__doPostBack('ctl00$PlaceHolderMain$ddlSkills','');";
				    	runScript(js);
						// Section sits below specialty in the cascade, so case 2 reloads course
						// and then skill type.
						stepIndex = 2 ;
						loadingDialog.show();
						new StepWaitTask().execute("");
		    	}
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> arg0) {
		    }

		});


		courseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> arg0, View arg1,
		            int arg2, long arg3) {
		    	if(courseSpinner.getSelectedItemPosition()!= 0) {
					String js = "document.getElementById('ctl00_PlaceHolderMain_ddlCourse').value=document.getElementById(\"ctl00_PlaceHolderMain_ddlCourse\").options["+courseSpinner.getSelectedItemPosition()+"].value;__doPostBack('ctl00$PlaceHolderMain$ddlSkills','');";
				    	runScript(js);
						// Course changes lead to case 3, which reloads periods and, when shown,
						// skill types.
						stepIndex = 3 ;
						loadingDialog.show();
						new StepWaitTask().execute("");
		    	}
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> arg0) {
		    }

		});

		periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> arg0, View arg1,
		            int arg2, long arg3) {
		    	if(periodSpinner.getSelectedItemPosition()!=0){
					String js =  "document.getElementById('ctl00_PlaceHolderMain_ddlPeriod').value=document.getElementById(\"ctl00_PlaceHolderMain_ddlPeriod\").options["+periodSpinner.getSelectedItemPosition()+"].value;__doPostBack('ctl00$PlaceHolderMain$ddlSkills','');";
				    	runScript(js);
						// Case 4 reloads only the skill count and skill types.
						stepIndex = 4 ;
						loadingDialog.show();
						new StepWaitTask().execute("");
		    	}
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> arg0) {
		    }

		});
		
		
		skillTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> arg0, View arg1,
		            int arg2, long arg3) {
		    	if(skillTypeSpinner.getSelectedItemPosition()!=0){
					String js =  "document.getElementById('ctl00_PlaceHolderMain_ddlSkillTypeDesc').value=document.getElementById(\"ctl00_PlaceHolderMain_ddlSkillTypeDesc\").options["+skillTypeSpinner.getSelectedItemPosition()+"].value;__doPostBack('ctl00$PlaceHolderMain$ddlSkills','');";
				    	runScript(js);
						// Skill type is the last level; case 5 only dismisses the loading dialog
						// once the page is idle.
						stepIndex = 5 ;
						loadingDialog.show();
						new StepWaitTask().execute("");
		    	}
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> arg0) {
		    }

		});
		
		specialtySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> arg0, View arg1,
		            int arg2, long arg3)  {

		    	if (specialtySpinner.getSelectedItemPosition() !=0) {
					String js = "document.getElementById('ctl00_PlaceHolderMain_oDistributionUC_ddlSpecialty').value=document.getElementById(\"ctl00_PlaceHolderMain_oDistributionUC_ddlSpecialty\").options["+specialtySpinner.getSelectedItemPosition()+"].value;__doPostBack('ctl00$PlaceHolderMain$ddlSkills','');";
			    	runScript(js);
			    	// Specialty comes second after class, so case 1 reloads sections and, if
			    	// already shown, course and skill type.
			    	stepIndex = 1 ;
			    	loadingDialog.show();
			    	new StepWaitTask().execute("");
		    	}
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> arg0) {
		    }

		});
		
        
        
		// Maps each position to a fixed page value, for example position 2 gives "4,0"; the
		// mapping depends on the entry order of this spinner's list.
		passFlagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> arg0, View arg1,
		            int arg2, long arg3) {
		    	
		    	if(passFlagSpinner.getSelectedItemPosition()==0){
		    		passFlagValue="1,0";
		    	}
		    	if(passFlagSpinner.getSelectedItemPosition()==1){
		    		passFlagValue="3,0";
		    	}
		    	if(passFlagSpinner.getSelectedItemPosition()==2){
		    		passFlagValue="4,0";
		    	}
		    	if(passFlagSpinner.getSelectedItemPosition()==3){
		    		passFlagValue="0,0";
		    	}
		    	if(passFlagSpinner.getSelectedItemPosition()==4){
		    		passFlagValue="2,0";
		    	}
		    	if(passFlagSpinner.getSelectedItemPosition()==5){
		    		// Position 5 gives a value with an empty first part.
		    		passFlagValue=",0";
		    	}
		
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> arg0) {
		    }

		});
		
	}

	/**
	 * Treats the action bar's up arrow like the back button.
	 */
	public boolean onOptionsItemSelected(MenuItem item){
	    boolean result;
	    switch (item.getItemId()){
	        case android.R.id.home:
	            onBackPressed();
	            result = true;
	            break;
	        default:
	            result = super.onOptionsItemSelected (item);
	            break;
	    }            
	    return result;
	}
	
	
	@SuppressLint("NewApi")
	public void runScript(String js){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			webView.evaluateJavascript(js, new ValueCallback<String>()  {
				
		        @Override
		        public void onReceiveValue(String s) {
		            onResult(s);
		        }

				public void onResult(String result){

				}
			});
		}
	}
	/**
	 * Shows the loading dialog and posts back the insert-course-skill link; onPageFinished
	 * dismisses the dialog when the marks menu page finishes loading.
	 */
	public void onSkill(View view) {

		loadingDialog.show();
		String js = "__doPostBack('ctl00$PlaceHolderMain$lbtnInsertCourseSkill','')";
		runScript(js);
	}
	
	
	/**
	 * Reads the length of the page's skills dropdown into skillCount and shows the start controls
	 * only when there is more than option 0.
	 */
	public void loadSkillCount(){

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			try{
				webView.evaluateJavascript("document.getElementById(\"ctl00_PlaceHolderMain_ddlSkills\").length;", new ValueCallback<String>() {
			    @Override
			    public void onReceiveValue(String s) {
			        onResult(s);
			    }

					public void onResult(String result){
						// A missing dropdown evaluates to null, and the reply then arrives as the
						// text "null".
						if (!result.contains("null")) {
							skillCount = Integer.parseInt(result);	
							// For example, a reply of "1" means only option 0 exists, so nothing
							// can be processed and the start button stays hidden.
							if(Integer.parseInt(result)>1) {
								startButton.setVisibility(View.VISIBLE);
								passFlagLabel.setVisibility(View.VISIBLE);
								passFlagSpinner.setVisibility(View.VISIBLE);
							} else {
								startButton.setVisibility(View.INVISIBLE);
								passFlagSpinner.setVisibility(View.INVISIBLE);
								passFlagLabel.setVisibility(View.INVISIBLE);
							}
						} else {
							passFlagSpinner.setVisibility(View.INVISIBLE);
							passFlagLabel.setVisibility(View.INVISIBLE);
							skillCount = 0;
							startButton.setVisibility(View.INVISIBLE);
						}
			    }
			    });
			} catch (Throwable e){
				skillCount = 0 ;
	
			}
		}
	}
	
	
	/**
	 * Requests the text of options 0 to 9 of the page's class dropdown, one evaluateJavascript
	 * call per index; an index past the end returns "null" and is skipped, so at most ten entries
	 * are taken.
	 */
	public void loadClassList(){
	
		
		classItems = new ArrayList<String>() ;
		
		for (int i=0;i<10;i++){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			try {
				webView.evaluateJavascript("document.getElementById(\"ctl00_PlaceHolderMain_oDistributionUC_ddlClass\").options["+i+"].text", new ValueCallback<String>() {
					    @Override
					    public void onReceiveValue(String s) {
					        onResult(s);
					    }

						public void onResult(String result){
							// Replies are JSON-encoded, so string results come wrapped in quotes,
							// which are stripped before cleaning.
							if (!result.contains("null")) {
								classItems.add(TextCleaner.cleanText(result.replaceAll("\"", "")));
								classSpinner.setVisibility(View.VISIBLE);
								classLabel.setVisibility(View.VISIBLE);
								// The first option to arrive ends the wait begun when
								// onPageFinished showed menuDialog.
								menuDialog.dismiss();
								
							}
							
							
						}
					});
			}
			catch (Throwable e)
			{

			}
		}
		}
		
		// The adapter is built over the same list that the callbacks append to, and it is set on
		// the spinner 500 ms later so that the replies have time to arrive.
		classAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,classItems);	
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				classAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				classSpinner.setAdapter(classAdapter);		
			}
		},500);
	}
	
/**
 * Same pattern as loadClassList for the section dropdown, capped at ten options.
 */
public void loadSectionList(){
	
		
		sectionItems = new ArrayList<String>() ;
		
		for (int i=0;i<10;i++){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			try {
				webView.evaluateJavascript("document.getElementById(\"ctl00_PlaceHolderMain_oDistributionUC_ddlSection\").options["+i+"].text", new ValueCallback<String>() {
					    @Override
					    public void onReceiveValue(String s) {
					        onResult(s);
					    }

						public void onResult(String result){
							if (!result.contains("null")) {
								sectionItems.add(TextCleaner.cleanText(result.replaceAll("\"", "")));
								sectionSpinner.setVisibility(View.VISIBLE);
								sectionLabel.setVisibility(View.VISIBLE);
							}
							
							
						}
					});
			}
			catch (Throwable e)
			{

			}
		}
		}
		
		sectionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,sectionItems);	
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				sectionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sectionSpinner.setAdapter(sectionAdapter);		
			}
		},500);
	}

/**
 * Same pattern for the course dropdown, but it reads up to thirty options.
 */
public void loadCourseList(){
	
	
	courseItems = new ArrayList<String>() ;
	
	for (int i=0;i<30;i++){
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
		try {
			webView.evaluateJavascript("document.getElementById(\"ctl00_PlaceHolderMain_ddlCourse\").options["+i+"].text", new ValueCallback<String>() {
				    @Override
				    public void onReceiveValue(String s) {
				        onResult(s);
				    }

					public void onResult(String result){
						if (!result.contains("null")) {
							courseItems.add(TextCleaner.cleanText(result.replaceAll("\"", "")));
							courseSpinner.setVisibility(View.VISIBLE);
							courseLabel.setVisibility(View.VISIBLE);
							
						}
						
						
					}
				});
		}
		catch (Throwable e)
		{

		}
	}
	}
	
	courseAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,courseItems);	
	handler.postDelayed(new Runnable(){
		@Override
		public void run() {
			courseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			courseSpinner.setAdapter(courseAdapter);		
		}
	},500);
}

/**
 * Same pattern for the period dropdown, capped at ten options.
 */
public void loadPeriodList(){
	
	
	periodItems = new ArrayList<String>() ;
	
	for (int i=0;i<10;i++){
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
		try {
			webView.evaluateJavascript("document.getElementById(\"ctl00_PlaceHolderMain_ddlPeriod\").options["+i+"].text", new ValueCallback<String>() {
				    @Override
				    public void onReceiveValue(String s) {
				        onResult(s);
				    }

					public void onResult(String result){
						if (!result.contains("null")) {
							periodItems.add(TextCleaner.cleanText(result.replaceAll("\"", "")));
							periodSpinner.setVisibility(View.VISIBLE);
							periodLabel.setVisibility(View.VISIBLE);
							
						}
						
						
					}
				});
		}
		catch (Throwable e)
		{

		}
	}
	}
	periodAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,periodItems);	
	handler.postDelayed(new Runnable(){
		@Override
		public void run() {
			periodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			periodSpinner.setAdapter(periodAdapter);
		}
	},500);

	
}

/**
 * Same pattern for the skill-type dropdown, capped at ten options.
 */
public void loadSkillTypeList(){
	
	
	skillTypeItems = new ArrayList<String>() ;
	
	for (int i=0;i<10;i++){
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
		try {
			webView.evaluateJavascript("document.getElementById(\"ctl00_PlaceHolderMain_ddlSkillTypeDesc\").options["+i+"].text", new ValueCallback<String>() {
				    @Override
				    public void onReceiveValue(String s) {
				        onResult(s);
				    }

					public void onResult(String result){
						if (!result.contains("null")) {
							skillTypeItems.add(TextCleaner.cleanText(result.replaceAll("\"", "")));
							skillTypeSpinner.setVisibility(View.VISIBLE);	
							skillTypeLabel.setVisibility(View.VISIBLE);
						}	
						
					}
				});
		}
		catch (Throwable e)
		{

		}
	}
	}
	
	
	skillTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,skillTypeItems);	
	handler.postDelayed(new Runnable(){
		@Override
		public void run() {
			skillTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			skillTypeSpinner.setAdapter(skillTypeAdapter);		
		}
	},500);
}

/**
 * Same pattern for the specialty dropdown, capped at ten options.
 */
public void loadSpecialtyList(){
	
	
	specialtyItems = new ArrayList<String>() ;
	
	for (int i=0;i<10;i++){
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
		try {
			webView.evaluateJavascript("document.getElementById(\"ctl00_PlaceHolderMain_oDistributionUC_ddlSpecialty\").options["+i+"].text", new ValueCallback<String>() {
				    @Override
				    public void onReceiveValue(String s) {
				        onResult(s);
				    }

					public void onResult(String result){
						if (!result.contains("null")) {
							specialtyItems.add(TextCleaner.cleanText(result.replaceAll("\"", "")));
							specialtySpinner.setVisibility(View.VISIBLE);
							specialtyLabel.setVisibility(View.VISIBLE);
							
						}
						
						
					}
				});
		}
		catch (Throwable e)
		{

		}
	}
	}
	
	specialtyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,specialtyItems);	
	handler.postDelayed(new Runnable(){
		@Override
		public void run() { 
			specialtyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			specialtySpinner.setAdapter(specialtyAdapter);		
		}
	},500);


}	

	/**
	 * Click handler for the start button: it rereads the skill count and, 200 ms later, starts the
	 * loop only if that reply reported more than option 0.
	 */
	public void Startrate(View view) {
		Handler handler = new Handler();
		loadSkillCount();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (skillCount > 1) {
					// Option 0 is skipped, so for example a count of 5 gives skills 1 to 4 and a
					// maximum of 4.
					progressDialog.setMax(skillCount - 1);
					progressDialog.show();
					new SkillRunnerTask().execute("");
				}
			}
		}, 200);
	}

	
	// Walks through the skills one by one: select the skill, search, then save the chosen pass flag.
	private class SkillRunnerTask extends AsyncTask<String, Void, String> { 
		 
		/**
		 * Does the actual work of one tick on the UI thread; doInBackground only sleeps, and
		 * onPostExecute schedules the next tick, so each execution moves the state machine at most
		 * one step.
		 */
		@Override
	    protected void onPreExecute() {
			
			 final Handler handler = new Handler();
			 // The first tick after a reset initialises the loop; runState returns to 0 only in
			 // onPostExecute when the loop ends or is cancelled.
			 if(runState==0){
				 progressDialog.setProgress(0);
				 running = true ;
				 runState = 1 ;
				 skillSelected = false ;
				 searchClicked = false ;
				 saveClicked = false ;
			 }
			 
			 // While the page shows its loading indicator, the tick does nothing except refresh
			 // that indicator at the end.
			 if(loadingDisplay.contains("none")){
						 	if (runState==1){						 							 		
						 		if(!skillSelected){
								 	Log.d("noory i= ", ""+skillIndex);	
									 Log.d("noory  ", "1");							 	
									 // The skill name arrives asynchronously, so the progress
									 // message is updated 500 ms later and skipped if the name
									 // read failed.
									 loadSkillName(skillIndex);								 
									 handler.postDelayed(new Runnable(){
										@Override
										public void run() {
											if(!currentSkillName.contains("null")){
											progressDialog.setMessage(currentSkillName);
							 				progressDialog.setProgress(skillIndex);}								
										}
									},500);
									 
									 // Cleared here so that the result check in state 3 only
									 // matches a message produced after this skill is selected.
									 operationResult = "" ;
									 
									// Selects option skillIndex in the page's skills dropdown and
									// posts back, which reloads the student grid for that skill.
									String js = "document.getElementById('ctl00_PlaceHolderMain_ddlSkills').value=document.getElementById(\"ctl00_PlaceHolderMain_ddlSkills\").options["+(skillIndex)+"].value;__doPostBack('ctl00$PlaceHolderMain$ddlSkills','');";
									runScript(js);
									
									// The next idle tick sees skillSelected and moves to state 2
									// without selecting again.
									skillSelected = true ;
									 searchClicked = false ;
									 saveClicked = false ;
								}
								else{
									 // Reached on the tick after the selection was sent and the
									 // page is idle.
									 runState = 2 ;
								}							 		
						 	}else if(runState==2){
								// The read is asynchronous, so the comparison below uses the reply
								// from an earlier tick; a value that is still stale sends the loop
								// back to state 1, which selects the skill again.
								readSelectedSkillIndex();
								// For example, with skillIndex 3 and the page reporting 3, the
								// search button is clicked once and the next tick moves to state
								// 3.
								if(selectedSkillIndex==skillIndex){
									if(!searchClicked){		
									 Log.d("noory  ", "2");	
									 runScript("document.getElementById('ctl00_PlaceHolderMain_ibtnSearch').click();");
							         
									 skillSelected = false ;
									 searchClicked = true ;
									 saveClicked = false ;
									 
								}
									else{
									 runState = 3 ;
									}
								}
								else{
									// The page reports a different skill than expected, so the
									// selection is redone from state 1.
									runState = 1 ;									 
									 skillSelected = false ;
									 searchClicked = false ;
									 saveClicked = false ;
								}
						 	}else if(runState==3){
						 		if(!saveClicked){		
									 Log.d("noory  ", "3");	
									 // Sets the header pass-flag dropdown of the student grid,
									 // calls the page's CurentPassFlagDDL function, then clicks
									 // Save and the confirmation Yes button in one script.
									 String saveJs = "document.getElementById('ctl00_PlaceHolderMain_gvStudents_ctl01_ddlCurentPassFlag').value="
											 +"\""+passFlagValue+"\""+";"
									 		 +"CurentPassFlagDDL();"
											 +"document.getElementById('ctl00_PlaceHolderMain_ibtnSave').click();"
											 +"document.getElementById('ctl00_ibtnYes').click();";
									 
										runScript(saveJs);								
								 
								 skillSelected = false ;
								 searchClicked = false ;
								 saveClicked = true ;
									
								}
								else{
									// The skill counts as saved only when the result label
									// contains one of two fixed phrases; otherwise the loop stays
									// in state 3 and rereads the label on every idle tick.
									if(operationResult.contains("بنجاح")||operationResult.contains("يتم")){				 	
										  runState = 1 ;
									 
										 // Moves to the next option; onPostExecute ends the loop
										 // once skillIndex reaches skillCount.
										 skillIndex++;
										 operationResult = "" ; 
										 
									}
									// Requests the label for the next tick; the reply is not ready
									// for the check above in this tick.
									readOperationResult();							 
							 	}	
						 	}
			 }
		
			 // Updates loadingDisplay asynchronously so that the next tick's guard sees the page's
			 // current state.
			 refreshLoadingState();
						 
	}
		

	@Override
	  protected String doInBackground(String... params) {
			if(runState==1){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}					
	        return null;
	  }

	  @Override
	  protected void onProgressUpdate(Void... values) {
	  }
		 
		 
	  @Override
	  protected void onPostExecute(String value) {
	    
	    // Each tick starts the next one directly, which makes a polling loop that runs until
	    // skillIndex reaches skillCount or the cancel button clears running.
	    if(running) {
	    	// When the skill name read failed, the current skill is restarted from state 1.
	    	if (currentSkillName.contains("null")) {
	    		skillSelected = false ;
	    		searchClicked = false ;
	    		saveClicked = false ;
	    		runState = 1 ;
		    }
	        
	        // Checked on every tick, so the loop ends on the tick after the last skill's save is
	        // confirmed.
	        if(skillIndex<skillCount){
		 		Log.d("noory  ", "if(i<=numSkill){");	
		 		 new SkillRunnerTask().execute("");
		 		 
	        } 
	        else{
	        	Log.d("noory  ", "}else{");
		        // Resetting skillIndex, runState and running allows Startrate to begin a new pass
		        // from option 1.
		        doneDialog.show();
		        progressDialog.dismiss();
				skillIndex = 1;
				runState = 0;	
				running= false ;
	        }
	    }else{	    	
			// Cancelled path: the same reset as on completion, without the completion dialog.
			progressDialog.dismiss();
			skillIndex = 1;
			runState = 0;				
			running= false ;
	    }
	    
	  }    
	}

	
	/**
	 * Waits for a postback started by a spinner listener to finish, then reloads the lists below
	 * that spinner as chosen by stepIndex.
	 */
	private class StepWaitTask extends AsyncTask<String, Void, String> {
	      @Override
	      protected String doInBackground(String... params) {
	    	  try {
	  			// A fixed 500 ms pause off the UI thread before the loading indicator is checked
	  			// again.
	  			Thread.sleep(500);
	  		} catch (InterruptedException e) {
	  			e.printStackTrace();
	  		}
	        return null;
	      }
	 
	      @Override
	      protected void onProgressUpdate(Void... values) {
	      }
	 
	      @Override
	      protected void onPreExecute() { 
	    	  // Requested before the sleep so that a fresh reply is normally in loadingDisplay
	    	  // when onPostExecute reads it.
	    	  refreshLoadingState();
	      	}
	      @Override
	      protected void onPostExecute(String result) {
	    	  
	    	  // Refreshed again and read 200 ms later, so the decision below uses a reply taken
	    	  // after the sleep.
	    	  refreshLoadingState();
	    	  handler.postDelayed(new Runnable(){
	  			@Override
	  			public void run() {
	  				// If the page is still loading, a new task repeats the wait, so polling
	  				// continues until the indicator is hidden.
	  				if (loadingDisplay.equals("none")){
					    switch (stepIndex) { 
				        // Class changed: specialties are always reloaded, and the lower lists only
				        // when the section spinner is already on screen.
				        case 0:
				    		loadSkillCount();
				    		loadSpecialtyList();
				    		// isShown is true only for a visible view, so a list is reloaded only
				    		// if it had options before.
				    		if (sectionSpinner.isShown()){
								loadSectionList();							
								loadCourseList();
								loadSkillTypeList();
							}
				    		loadingDialog.dismiss();
				            break;
				        // Specialty changed: sections are reloaded, and course and skill type only
				        // if the course spinner is showing.
				        case 1:
				    		loadSkillCount();
				        	loadSectionList(); 
				        	if(courseSpinner.isShown()){
								loadCourseList();
								loadSkillTypeList();
							}	
				        	loadingDialog.dismiss();
				            break;
				        case 2:
				    		loadSkillCount();
				        	loadCourseList();				
				        	if(periodSpinner.isShown()){
								loadSkillTypeList();
							}	
				        	loadingDialog.dismiss();
				            break;
				        case 3:
				    		loadSkillCount();
				    		loadPeriodList();
				        	if (skillTypeSpinner.isShown()){
								loadSkillTypeList(); 
				        	}
				        	loadingDialog.dismiss();
				            break;
				        case 4:
				    		loadSkillCount();
				    		loadSkillTypeList();				             
				        	loadingDialog.dismiss();
				            break;
				        case 5:
				        	loadingDialog.dismiss();
				        	break;
				        default:
				            break;
					    }
	  				}else{
				    	// Each retry runs refreshLoadingState in onPreExecute and again in
				    	// onPostExecute, keeping loadingDisplay current.
				    	new StepWaitTask().execute("");
	  				}
	  			}
	  		},200);
	      }
	    }
	
	
	
	/**
	 * Reads the display style of the page element with id "Loading" into loadingDisplay; any reply
	 * without "none", including a missing element, counts as busy.
	 */
	public void refreshLoadingState(){

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			try{
				String js = "document.getElementById(\"Loading\").style.display;";
						
				webView.evaluateJavascript(js, new ValueCallback<String>() {
				    @Override
				    public void onReceiveValue(String s) {
				        onResult(s);
				    }

						public void onResult(String result){
							// Display styles come back as quoted strings, so a substring test is
							// used instead of equality.
							if (result.contains("none")){
								
								loadingDisplay = "none";
							}else {
								loadingDisplay = "block";

							}

						}
				    });
			} catch (Throwable e){
				// A failed call counts as busy, so the waiting tasks keep polling.
				loadingDisplay = "block";

			}
		}else{
			String js = "(function() { return document.getElementById(\"ctl00_PlaceHolderMain_ddlSkills\").length; })();";								
			webView.postUrl(js, null);
		}
	}

	/**
	 * Reads the text of option i of the skills dropdown into currentSkillName, then removes
	 * digits, quotes and hyphens from it.
	 */
	public void loadSkillName(int i){

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			try{
				webView.evaluateJavascript("document.getElementById(\"ctl00_PlaceHolderMain_ddlSkills\").options["+i+"].text", new ValueCallback<String>() {
			    @Override
			    public void onReceiveValue(String s) {
			        onResult(s);
			    }
	
					public void onResult(String result){
						currentSkillName = TextCleaner.cleanText(result);
						// A missing option gives "null" here, which onPostExecute in
						// SkillRunnerTask detects to restart the skill.
						currentSkillName=currentSkillName.replaceAll("\\d", "").replace("\"", "").replace("-", "");

					}
			    });
			} catch (Throwable e){
				// Fallback label made of a fixed prefix and the index, used when
				// evaluateJavascript throws.
				currentSkillName= "المهارة رقم : "+i ;
	
			}
		}else{
			String js = "document.getElementById(\"ctl00_PlaceHolderMain_ddlSkills\").options[\""+i+"\"].text;";							
			webView.postUrl(js, null);
		}
		
	}
	
/**
 * Stores the skills dropdown's selectedIndex in selectedSkillIndex, with 0 when the page returns
 * null or the call throws.
 */
public void readSelectedSkillIndex(){

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			try{
				webView.evaluateJavascript("document.getElementById(\"ctl00_PlaceHolderMain_ddlSkills\").selectedIndex;", new ValueCallback<String>() {
			    @Override
			    public void onReceiveValue(String s) {
			        onResult(s);
			    }
	
					public void onResult(String result){
						// Since 0 is never a processed skill index, a null reply makes state 2
						// reselect the skill.
						if (result.contains("null")) {
							selectedSkillIndex = 0 ;
						} else {
							selectedSkillIndex = Integer.parseInt(result);
						}
					}
			    });
			} catch (Throwable e){
				selectedSkillIndex = 0 ;
	
			}
		}else{
			String js = "document.getElementById(\"ctl00_PlaceHolderMain_ddlSkills\").selectedIndex;";							
			webView.postUrl(js, null);
		}
	}
	
/**
 * Copies the page's operation-result label into operationResult with quotes stripped, or clears it
 * when the label is missing or the call throws.
 */
public void readOperationResult() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				webView.evaluateJavascript("document.getElementById(\"ctl00_PlaceHolderMain_lblOperationResult\").innerHTML;", new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String s) {
						onResult(s);
					}

					public void onResult(String result) {
						// The label's innerHTML arrives as a JSON string, so "null" here means the
						// element was not found.
						if (!result.contains("null")) {
							Log.d("noory result ", result);
							operationResult = TextCleaner.cleanText(result.replaceAll("\"", ""));

						} else {
							operationResult = "";
						}
					}
				});
			} catch (Throwable e) {
				operationResult = "";

			}
		}
	}

	/**
	 * Page-load hooks that steer the WebView from the home page to the marks menu and start
	 * reading the class list.
	 */
	public class RatingWebClient extends WebViewClient {

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Cancels any load whose certificate fails validation.
			handler.cancel();
		}

		@Override
		public void onPageFinished(final WebView view, String url) {

			Log.d("noory ", "Page Finished");


			// A URL containing "Login" or "login" means the session is not accepted, so the user
			// is sent to MainActivity and this screen closes.
			if(webView.getUrl().contains("Login") ||webView.getUrl().contains("login") ){
				Intent intent = new Intent(Rating.this, MainActivity.class);
				startActivity(intent);
				finish();
			}

			// Here handler is the Activity field; the 100 ms delay posts back to the marks menu
			// after the home page finishes.
			if (url.contains("HomePage.aspx") || url.contains("homepage")) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {		 
						// Uses the portal's own __doPostBack to open the marks menu instead of
						// loading a URL.
						runScript("__doPostBack('MenuItemRedirect','EduWaveSMS/TeacherMarksMenu.aspx')");
					}
				}, 100);
			}

			if (url.contains("TeacherMarksMenu.aspx") || url.contains("TeacherMarksMenu")) {

				
				// loadingDialog is showing only on the first arrival and after onSkill or a
				// spinner postback; on the first arrival, when no classes are loaded yet, it opens
				// the insert-course-skill page and switches to menuDialog.
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
					if(!classSpinner.isShown()) {						
						runScript("__doPostBack('ctl00$PlaceHolderMain$lbtnInsertCourseSkill','')");
						menuDialog.show();
					}					 
				}					

				
				// Runs after every matching page load; the 500 ms delay lets the page's scripts
				// and dropdowns settle before the class options are read.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
							loadClassList();
					}
				},500);
		}

			
		}
	}
}
