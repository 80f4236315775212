/*
 * Shows the user's photo beside a celebrity picked by the server for the user's gender, and lets
 * the user share a screenshot of the result. onCreate reads the name, gender and photo bytes from
 * the intent, wires the four share buttons and starts DownloadJSON. DownloadJSON posts the gender,
 * takes celeb_name and photo_url from the reply and hands the URL to DownloadImageTask, which
 * fills in the views. Each share button sets its own flag and runs CaptureScreenTask, which writes
 * a screenshot, shares it through shareByFlag, clears every flag and shows the panels again.
 */
package com.talrotor.youlook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrotor.parsing.JSONfunction_celeb;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultShareActivity extends Activity {
	ImageView celebrity_imageview;
	TextView celebrityName_tv;
	ImageView your_imageView;
	TextView yourName_tv;
	ImageView email_btn;
	ImageView whatsApp_btn;
	ImageView twitter_btn;
	ImageView facebook_btn;
	RelativeLayout share_rel_out;
	String sex_type;
	String your_name="You";
	/**
	 * At most one of these four flags is set by a button press before a capture, and all four are
	 * cleared once that capture has been shared.
	 */
	Boolean emailSent=false;
	Boolean whatsAppMessageSent=false;
	Boolean twitterMessageSent=false;
	Boolean facebookMessageSent=false;
	String photo_url;
	JSONObject jsonobject;
	JSONArray jsonarray;
	String celeb_name;
	Bitmap your_image_bitmap_recv;
	 ProgressDialog mProgressDialog_share;
	 /**
	  * Both DownloadJSON and CaptureScreenTask assign a new dialog here in onPreExecute, so each
	  * dismiss acts on whichever dialog was assigned last.
	  */
	 ProgressDialog mProgressDialog;
	 public String androidApp_url="https://play.google.com/store/apps/details?id=com.talrotor.youlook";
	 RelativeLayout share_btn_rel_out;
	 ImageButton setting_btn;
	 private InterstitialAd interstitial;
	 Bitmap myBitmap;
	 /**
	  * DownloadJSON posts the gender to this endpoint as the form field "gender".
	  */
	 public String url_get_celeb="http://api.example/celebadmin/index.php/celeb_api/get_celeb";
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or the framework throws an
		// exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setContentView(R.layout.resultshare_layout);
		celebrity_imageview=(ImageView)findViewById(R.id.celebrity_imageview);
		celebrityName_tv=(TextView)findViewById(R.id.celebrity_name);
		your_imageView=(ImageView)findViewById(R.id.your_imageview);
		yourName_tv=(TextView)findViewById(R.id.your_name_tv);
		email_btn=(ImageView)findViewById(R.id.mail_logo_imageview);
		whatsApp_btn=(ImageView)findViewById(R.id.whatsApp_logo_imageview);
		twitter_btn=(ImageView)findViewById(R.id.twitter_logo_imageview);
		facebook_btn=(ImageView)findViewById(R.id.fb_logo_imageview);
		share_rel_out=(RelativeLayout)findViewById(R.id.share_rel_layout);
		share_btn_rel_out=(RelativeLayout)findViewById(R.id.color_list_layout);
		AdView mAdView = (AdView) findViewById(R.id.bottom_bar_imageview);
		 AdRequest adRequest = new AdRequest.Builder().build();
	 	    mAdView.loadAd(adRequest);
	 	    // The interstitial uses the same request as the banner and only appears through
	 	    // displayInterstitial once it has finished loading.
	 	    interstitial = new InterstitialAd(ResultShareActivity.this);
	 	    interstitial.loadAd(adRequest);
		Typeface mFont = Typeface.createFromAsset(getAssets(), "fonts/crykitty.ttf");
	    yourName_tv.setTypeface(mFont);
	    celebrityName_tv.setTypeface(mFont);
	    Intent intent=getIntent();
	    // sex_type is sent unchanged as the value of the gender field in the lookup.
	    sex_type=intent.getStringExtra("sex_type");
	    your_name=intent.getStringExtra("your_name");
	    setting_btn=(ImageButton)findViewById(R.id.setting_btn);
	    // The starting intent must carry the image bytes under "your_image_bitmap", because the
	    // full array is decoded straight away.
	    byte[] byteArray = getIntent().getByteArrayExtra("your_image_bitmap");
        your_image_bitmap_recv= BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
	    
	   email_btn.setOnClickListener(new View.OnClickListener() {
		   @Override
		public void onClick(View arg0) {
			   try{
			   // The panels are hidden before execute(). CaptureScreenTask.onPreExecute runs
			   // during that call and captures the window without them, and onPostExecute makes
			   // them visible again.
			   share_rel_out.setVisibility(View.GONE);
				 share_btn_rel_out.setVisibility(View.GONE);
				 setting_btn.setVisibility(View.GONE);
				 // This flag is what makes shareByFlag choose the mail route once the capture has
				 // been written.
				 emailSent=true;
		    	 new CaptureScreenTask().execute();
			   }
			   catch(Exception ee){}
		}
		});
	   
	   whatsApp_btn.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
		    share_rel_out.setVisibility(View.GONE);
			 share_btn_rel_out.setVisibility(View.GONE);
			 setting_btn.setVisibility(View.GONE);
			 whatsAppMessageSent=true;
			 new CaptureScreenTask().execute();
			}
		});
	   
	   twitter_btn.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
		    share_rel_out.setVisibility(View.GONE);
			 share_btn_rel_out.setVisibility(View.GONE);
			 setting_btn.setVisibility(View.GONE);
			 twitterMessageSent=true;
			 new CaptureScreenTask().execute();
			}
		});
	   
	   facebook_btn.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
		    share_rel_out.setVisibility(View.GONE);
			 share_btn_rel_out.setVisibility(View.GONE);
			 setting_btn.setVisibility(View.GONE);
			 facebookMessageSent=true;
			 new CaptureScreenTask().execute();
			}
		});
	   // Opens SettingPageActivity on top of this screen, which stays on the back stack.
	   setting_btn.setOnClickListener(new View.OnClickListener() {
		public void onClick(View arg0) {
		    Intent intent=new Intent(ResultShareActivity.this, SettingPageActivity.class);
		    startActivity(intent);
			}
		});
	   // Starts the chain of lookup, then image download, then display. The progress dialog shown
	   // here is dismissed only by DownloadImageTask.
	   new DownloadJSON().execute();
	}

	/**
	 * Writes the bitmap as a PNG and shares it through the first channel whose flag is set.
	 */
	public void saveBitmap(Bitmap bitmap) {
		
	    // The path is fixed, so each save overwrites the previous screenshot.
	    File imagePath = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures/screenshot.png");
	    FileOutputStream fos;
	    try {    	
	        fos = new FileOutputStream(imagePath);
	        // The quality of 100 has no effect for PNG, which is lossless.
	        bitmap.compress(Bitmap.CompressFormat.PNG,100 , fos);
	        fos.flush();
	        fos.close();
	        // Sharing happens only after the file has been written and closed. An exception is
	        // logged and nothing is shared.
	        shareByFlag(imagePath);
	    } catch (FileNotFoundException e) {
	        Log.e("GREC", e.getMessage(), e);
	    } catch (IOException e) {
	        Log.e("GREC", e.getMessage(), e);
	    }
	}
	/**
	 * Shares the file through the first channel whose flag a share button set.
	 */
	private void shareByFlag(File imagePath) {
	       // The flags are checked in a fixed order: mail, then WhatsApp, then Twitter, then
	       // Facebook. If none is set, nothing happens.
	       if(emailSent)
	       {
	    	    sendMail(imagePath.toString());
	       }
	       else if(whatsAppMessageSent)
	       {
	    	        sentWhatsApp(imagePath.toString());
	       }
	       else if(twitterMessageSent)
	       {
	    	         sentTwitter(imagePath.toString());
	       }
	       else if(facebookMessageSent)
	       {
	    	         sentFacebook(imagePath.toString());
	       }
	}
	public void sendMail(String path){
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // EXTRA_EMAIL takes an array of recipient addresses, which prefills the To field.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "youremail@website.com" });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "CelebYouLookaLike");
        // celeb_name stays null until the lookup succeeds.
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "O.M.G I can't beleive that i am look like a "+celeb_name+". Find out your at "+androidApp_url);
        // The message/rfc822 type limits the chooser to apps that handle mail.
        emailIntent.setType("message/rfc822");
        Uri myUri = Uri.parse("file://"+path);
        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, myUri);
        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}
	public void sentWhatsApp(String path){
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        // setPackage sends the intent straight to that one app, with no chooser.
        shareIntent.setPackage("com.whatsapp");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "O.M.G I can't beleive that i am look like a "+celeb_name+". Find out your at "+androidApp_url);
        Uri uri = Uri.parse("file://"+path);
        try {
            // Only checks that the file opens; the stream is closed unread, and a failure is
            // just logged before sharing goes ahead.
            getContentResolver().openInputStream(uri).close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM,uri);
        startActivity(shareIntent);
	}
   public void sentTwitter(String path){
	   	    // The target package is checked first. If it is missing, a toast is shown and no
	   	    // intent is started.
	   	    Boolean isInstalled=isAppInstalled("com.twitter.android");
	   	    if(isInstalled){
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
	        shareIntent.setType("image/*");
	        shareIntent.setPackage("com.twitter.android");
	        shareIntent.putExtra(Intent.EXTRA_TEXT, "O.M.G I can't beleive that i am look like a "+celeb_name+". Find out your at "+androidApp_url);
	        Uri uri = Uri.parse("file://"+path);
	        try {
	            // Same open-and-close check on the file as in sentWhatsApp.
	            getContentResolver().openInputStream(uri).close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        shareIntent.putExtra(Intent.EXTRA_STREAM,uri);
	        startActivity(shareIntent);
	   	    }else{
	   	    	Toast.makeText(ResultShareActivity.this, "please Install Twitter App First", Toast.LENGTH_SHORT).show();
	   	    }
		}
   public void sentFacebook(String path){
	       // Same install check and intent as sentTwitter, aimed at a different package.
	       Boolean isInstalled=isAppInstalled("com.facebook.katana");
   	    if(isInstalled){
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.setPackage("com.facebook.katana");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "O.M.G I can't beleive that i am look like a "+celeb_name+". Find out your at "+androidApp_url);
        Uri uri = Uri.parse("file://"+path);
        try {
            getContentResolver().openInputStream(uri).close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM,uri);
        startActivity(shareIntent);
   	    }else{
   	    	Toast.makeText(ResultShareActivity.this, "please Install Facebook App First", Toast.LENGTH_SHORT).show();
   	    }
	}
   /**
    * Returns true when getPackageInfo finds the package and false when it throws
    * NameNotFoundException. The GET_ACTIVITIES flag does not change the outcome.
    */
   public boolean isAppInstalled(String packageName) {
       PackageManager pm = getPackageManager();
       boolean installed = false;
       try {
          pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
          installed = true;
       } catch (PackageManager.NameNotFoundException e) {
          installed = false;
       }
       return installed;
   }
  
   public void displayInterstitial() {
      // Does nothing if the ad has not finished loading yet.
      if (interstitial.isLoaded()) {
       interstitial.show();
	      }
	 }
   /**
    * Captures the screen and saves it as capturedscreen.jpg on external storage.
    */
   class CaptureScreenTask extends AsyncTask<String, String, String> {
		// the capture, taken on the main thread and written by the background step
		Bitmap capture;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
			mProgressDialog = new ProgressDialog(ResultShareActivity.this);
	        mProgressDialog.setMessage("Loading...");
	        mProgressDialog.show();
	        mProgressDialog.setCancelable(false);
			try {
				// capture the window on the main thread, laid out without the hidden
				// panels, leaving out the bottom 150 pixels
				View v1 = getWindow().getDecorView().getRootView();
				// The view is measured at exactly its current width and height and then laid out
				// in its current bounds. This forces a new layout in which GONE views take no
				// space before the cache is drawn.
				v1.measure(View.MeasureSpec.makeMeasureSpec(v1.getWidth(), View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(v1.getHeight(), View.MeasureSpec.EXACTLY));
				v1.layout(v1.getLeft(), v1.getTop(), v1.getRight(), v1.getBottom());
				v1.setDrawingCacheEnabled(true);
				Bitmap bmp = v1.getDrawingCache();
				// A 1080x1920 window gives a 1080x1770 bitmap. If the height is 150 or less,
				// createBitmap throws, the error is logged and capture stays null.
				capture = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),bmp.getHeight()-150 );
			} catch (Exception e) {
				Log.e("Error: ", e.getMessage());
			}
		}
		@Override
		protected String doInBackground(String... params) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	        	// The image is compressed to JPEG at quality 40 in memory and then written to the
	        	// file in one call.
	        	capture.compress(Bitmap.CompressFormat.JPEG, 40, bytes);
				File file = new File (Environment.getExternalStorageDirectory() + "/capturedscreen.jpg");
	        	try {
					// createNewFile returns false if the file already exists, but FileOutputStream
					// truncates it anyway.
					file.createNewFile();
					FileOutputStream ostream = new FileOutputStream(file);
					try {
						ostream.write(bytes.toByteArray());
					} finally {
						ostream.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
			} catch (Exception e) {
				Log.e("Error: ", e.getMessage());
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			mProgressDialog.dismiss();
			// The task shares whatever file is at the same fixed path that doInBackground wrote
			// to; the returned result is not used.
			String mPath =  Environment.getExternalStorageDirectory().toString() + "/capturedscreen.jpg";
			shareByFlag(new File(mPath));
			// Clearing every flag makes sure the next button press picks exactly one channel.
			emailSent=whatsAppMessageSent=twitterMessageSent=facebookMessageSent=false;
			share_rel_out.setVisibility(View.VISIBLE);
			share_btn_rel_out.setVisibility(View.VISIBLE);
			setting_btn.setVisibility(View.VISIBLE);
		}
	}
      
  private class DownloadJSON extends AsyncTask<String, Void, JSONObject> {
	  
	        protected void onPreExecute() {
	        	super.onPreExecute();
	        	mProgressDialog = new ProgressDialog(ResultShareActivity.this);
				mProgressDialog.setMessage("Loading...");
				mProgressDialog.show();
				mProgressDialog.setCancelable(false);
	        }
	        
			protected JSONObject doInBackground(String... params) {
				JSONObject jobject = null;
				try {
					// The gender is posted. A failed request gives a null response, which ends in
					// the catch block with jobject left null.
					String response = JSONfunction_celeb.getJsonFromUrl(url_get_celeb,"gender",sex_type);
					Log.d("Response", response);
					jobject = new JSONObject(response);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return jobject;
			}

			protected void onPostExecute(JSONObject result) {
		        try {
		        	// The reply is expected to look like
		        	// {"result":{"celeb":{"celeb_name":...,"photo_url":...}}}. A missing key
		        	// throws JSONException, which is logged, leaving the fields as they were.
		        	if (result != null) {
		        	jsonobject = result.getJSONObject("result");
		        	jsonobject = jsonobject.getJSONObject("celeb");
		        	celeb_name = jsonobject.getString("celeb_name");
		        	photo_url = jsonobject.getString("photo_url");
		        	}
				} catch (JSONException ee) {
					Log.e("Error", ee.getMessage());
					ee.printStackTrace();
				}
		        // Runs even when the lookup failed, in which case photo_url is null and the image
		        // request fails.
		        DownloadImageTask task = new DownloadImageTask();
				// The URL is passed as a one-element array, which doInBackground iterates over.
				task.execute(new String[] { photo_url });
	        }
	  }
  
   private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

		  
		@Override
		protected Bitmap doInBackground(String... urls) {
			Bitmap map = null;
			// Every URL is fetched, but only the bitmap from the last one is returned.
			for (String url : urls) {
				map = downloadImage(url);
			}
			return map;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// celeb_name may still be null here if the lookup failed.
			celebrityName_tv.setText(celeb_name);
			your_imageView.setImageBitmap(your_image_bitmap_recv);
			// The label is fixed text; the your_name extra from the intent is not shown here.
			yourName_tv.setText("You");
			celebrity_imageview.setImageBitmap(result);
			mProgressDialog.dismiss();
		}

		private Bitmap downloadImage(String url) {
			String url1=url+"&"+"w=300"+"&"+"h=300"+"&"+"zc=1";
			Bitmap bitmap = null;
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			// A sample size of 1 decodes the image at its full resolution.
			bmOptions.inSampleSize = 1;
			try {
				InputStream stream = getHttpConnection(url1);
				// A null stream from a non-200 reply leaves the bitmap null, so the celebrity view
				// is cleared.
				bitmap = BitmapFactory.decodeStream(stream, null, bmOptions);
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return bitmap;
		}

		private InputStream getHttpConnection(String urlString)throws IOException {
			InputStream stream = null;
			URL url = new URL(urlString);
			URLConnection connection = url.openConnection();

			try {
				// The cast needs an http or https URL. Any failure from here on is printed and
				// gives a null stream.
				HttpURLConnection httpConnection = (HttpURLConnection) connection;
				httpConnection.setRequestMethod("GET");
				httpConnection.connect();
				// Only a 200 reply returns the body stream. The caller closes that stream after
				// decoding it.
				if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					stream = httpConnection.getInputStream();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return stream;
		}
	}
}
