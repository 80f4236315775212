/*
 * Sends one form field to a URL as an HTTP POST with Apache HttpClient and returns the response
 * body as text. Each call builds its own client and shuts its connection manager down in the
 * finally block. Any exception is swallowed, so null is returned on failure.
 */
package com.talrotor.parsing;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class JSONfunction_celeb {
	
	
		public static String getJsonFromUrl(String url_get_celeb,String field_name,String field_value) {
	   
		String chaine = null;
		// defaultHttpClient, shut down below whether the request succeeds or fails
		HttpClient httpClient = new DefaultHttpClient();
		 try {
        	 
 	        HttpPost httpPost = new HttpPost(url_get_celeb);
 	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
 	        nameValuePairs.add(new BasicNameValuePair(field_name, field_value));
 	        // The pair is form-encoded into the body, so a name "gender" and a value "x" are sent
 	        // as gender=x.
 	        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
 	 
 	        HttpResponse httpResponse = httpClient.execute(httpPost);
 	        HttpEntity httpEntity = httpResponse.getEntity();
 	        
 	        // The whole body is read into one string, which is returned only if every step above
 	        // succeeded.
 	        chaine = EntityUtils.toString(httpEntity);
		 }
		 catch(Exception e){}
		 finally {
			 httpClient.getConnectionManager().shutdown();
		 }
		
		return chaine;
		}
	}
