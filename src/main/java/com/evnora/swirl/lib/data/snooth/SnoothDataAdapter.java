/*
 * Fetches wine records from the Snooth web API and feeds them into a WineListAdapter. wineQuery
 * and wineRead put an endpoint name in front of the caller's "key=value" strings and start a
 * SnoothWineLoader task. The task builds the request URL, parses the JSON reply into WineInfo
 * objects in the background and publishes them, so the adapter and the DataHelper cache are filled
 * on the UI thread. Progress goes to the handler given to setHandler, which each loader copies
 * when it is created, so setHandler must come before a query for its messages to arrive. The
 * create, update and delete methods do nothing, and wineExists always returns false.
 */
package com.evnora.swirl.lib.data.snooth;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evnora.swirl.lib.data.DataHelper;
import com.evnora.swirl.lib.data.WineProvider;
import com.evnora.swirl.lib.model.Note;
import com.evnora.swirl.lib.wine.WineInfo;
import com.evnora.swirl.lib.wine.search.SearchResults;
import com.evnora.swirl.lib.wine.search.WineListAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class SnoothDataAdapter implements WineProvider
{
    public static final String APPID_SNOOTHAPIKEY = "YOUR_SNOOTH_API_KEY";
    /**
     * Handler for search progress messages; stays null until setHandler is called, and then no
     * messages are sent.
     */
    private Handler mHandler;
    
	/**
	 * The context argument is not kept.
	 */
	public SnoothDataAdapter(Context pContext)
    {
        mHandler = null;
    }
    
    @Override
    public void setHandler(Handler pHandler)
    {
        mHandler = pHandler;       
    }
    
    @Override
    public void wineCreate(WineInfo pInfo)
    {

    }

    @Override
    public void wineDelete(String pWineID)
    {
        
    }

    @Override
    public void wineUpdate(WineInfo pInfo)
    {
        
    }

    @Override
    public boolean wineExists(String pWineKey)
    {
        return false;
    }

    @Override
    public WineListAdapter wineQuery(WineListAdapter pAdapter, String...pParams)
    {    
        // Shifts the caller's parameters one slot right so that index 0 can hold the endpoint; for
        // example "q=merlot" becomes {"wines", "q=merlot"}.
        String[] p = new String[pParams.length + 1];
        System.arraycopy(pParams, 0, p, 1, pParams.length);
        p[0] = "wines";
        new SnoothWineLoader(pAdapter, mHandler, SnoothWineLoader.DETAILED).execute(p);
        // Returns at once; results reach the adapter later through the loader's progress updates.
        return pAdapter;
    }
	
    @Override
    public WineListAdapter update(WineListAdapter pAdapter)     // refresh all wines from this source in the list
    {
        ArrayList<String> wineKeysToUpdate = new ArrayList<String>();
        String[] wineIDs;

        // Only wines whose source is "snooth.com" are refreshed; parseResponse stamps that source
        // on every wine it builds.
        for (WineInfo i : pAdapter.getWines())
        {
            if ( "snooth.com".equals(i.source) )
            {
                wineKeysToUpdate.add(i.getKey());
            }
        }

        wineIDs = wineKeysToUpdate.toArray(new String[0]);

        return wineRead(pAdapter, wineIDs);
    }

    @Override
    public WineListAdapter wineRead(WineListAdapter pAdapter, String...pWineIDs)
    {
        // Detailed wines already in the cache are added to the adapter at once, while the call is
        // still running.
        for (String s : pWineIDs)
        {
            WineInfo lInfo = DataHelper.getFromCache(s);
            // Missing or non-detailed entries are left for the loader, which fetches them.
            if (lInfo == null || !lInfo.isDetailed() )
            {
                continue;
            }
            else
            {
                pAdapter.addWines(new WineInfo[] { lInfo });
            }
        }

        // The loader receives every ID again, cached ones included; in "wine" mode it reuses
        // detailed cache entries and publishes only wines it fetches, so cached wines are not
        // added twice.
        String[] p = new String[pWineIDs.length + 1];
        System.arraycopy(pWineIDs, 0, p, 1, pWineIDs.length);
        p[0] = "wine";
        new SnoothWineLoader(pAdapter, mHandler, SnoothWineLoader.ID).execute(p);
        return pAdapter;
    }

    /**
     * Runs the HTTP request and JSON parsing off the UI thread; parsed wines go to the adapter
     * through publishProgress, and the Integer result is the number of result slots, or -1 for an
     * unknown endpoint.
     */
    private class SnoothWineLoader extends AsyncTask<String, WineInfo, Integer>
    {   
        static final String apiServerURL = "http://api.snooth.com/";
        static final String apiKeyParam = "akey=" + APPID_SNOOTHAPIKEY + "&";
        /**
         * Mode constants passed to the constructor, which does not store them.
         */
        static final int DETAILED = 1;
        static final int ID = 2;
        WineListAdapter mAdapter = null;
        Handler mLoaderHandler = null;

        public SnoothWineLoader(WineListAdapter pAdapter, Handler pHandler, int pMode)
        {
            mAdapter = pAdapter;
            mLoaderHandler = pHandler;
        }
 
        /**
         * Reads the body into text, splits the top-level JSON object by name and handles "wines"
         * and "meta"; every other name is ignored. Dates and doubles go through the Snooth
         * deserializers registered below.
         */
        private ArrayList<WineInfo> parseResponse(HttpEntity entity, String pCode) throws Exception
        {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(Date.class, new SnoothDateDeserializer());
            gsonBuilder.registerTypeAdapter(double.class, new SnoothDoubleDeserializer());
            Gson gson = gsonBuilder.create();
            
            ArrayList<WineInfo> results = new ArrayList<WineInfo>();
            // With no entity, an empty array is still published and an empty list returned.
            if (entity != null)
            {
                InputStream instream = entity.getContent();
                String result= convertStreamToString(instream);
                
                if (result != null && result.length() > 0)
                {   
                    JSONObject json = new JSONObject(result);
                    JSONArray nameArray=json.names();
                    JSONArray valArray=json.toJSONArray(nameArray);
                 
                    for(int i = 0; i < nameArray.length(); i++)
                    {
                        if ( nameArray.getString(i).equals("wines") )
                        {                       
                            JSONArray wines = valArray.getJSONArray(i);
                            
                            for (int wine = 0; wine < wines.length(); wine++)
                            {
                                //Read wines
                            	WineInfo lWineInfo = gson.fromJson(wines.getString(wine), WineInfo.class);
                                // pCode is set only when the request carried an "id=" parameter,
                                // which marks a single-wine read.
                                if (pCode != null)
                                {
                                    // The note is saved so that it survives the re-parse below.
                                    Note lNote = lWineInfo.note;
                                    if (!lWineInfo.isDetailed()){
                                      String keywords = lWineInfo.keywords;
                                      // Parses the same JSON element again and carries over the
                                      // keywords from the first parse.
                                      lWineInfo = gson.fromJson(wines.getString(wine), WineInfo.class);
                                      lWineInfo.keywords = keywords;
                                      }
                                    lWineInfo.note = lNote;
                                    // The key becomes the requested ID, so cache and adapter
                                    // lookups by that ID match this record.
                                    lWineInfo.key = pCode;
                                    lWineInfo.setDetailsLoaded();
                                }
                                lWineInfo.source = "snooth.com";
                                results.add(lWineInfo);
                            }
                        }
                        else if ( nameArray.getString(i).equals("meta") )
                        {           
                            // The "meta" object supplies the total result count through its
                            // "results" field.
                            JSONObject metadata = valArray.getJSONObject(i);
                            JSONArray metadataKeys = metadata.names();

                            for (int j = 0; j < metadataKeys.length(); j++)
                            {
                                String keyName = metadataKeys.getString(j);
                                if ( !keyName.equals("returned") && keyName.equals("results") )
                                {
                                    try
                                    {
                                        mAdapter.mNumResults = metadata.getInt(keyName);
                                    }
                                    catch (Exception e)
                                    {
                                         System.err.println("results = " + metadata.getString(keyName));
                                        // A "results" value that is not an int falls back to 20.
                                        mAdapter.mNumResults = 20;
                                    }
                                }
                            }
                        }
                    }
                }
    
                instream.close();
            }           
            
            // Publishes all wines from this reply in one update, so onProgressUpdate adds them to
            // the adapter and cache together.
            publishProgress(results.toArray(new WineInfo[0]));

            return results;
        }
        
        /**
         * Sends one GET request and returns the parsed wines. If the request throws or parsing
         * fails, it returns an empty array; a parse failure is also reported to the handler.
         */
        public WineInfo[] executeSearch(String...pParams)
        {
        	// Holds the value of an "id=" parameter, if any, for parseResponse.
        	String lCode = null;
    		Log.d("Swirl.WineInfoFactory","Executing search thread for " + pParams[0] + ":" + pParams[1] );
    		
            ArrayList<WineInfo> lSearchResults = new ArrayList<WineInfo>();
            HttpClient httpclient = new DefaultHttpClient();
            StringBuffer requestURL = new StringBuffer(apiServerURL);

            // The URL has the form server + endpoint + "?akey=...&" + parameters; for example
            // ("wine", "id=123") gives ".../wine?akey=...&id=123" and lCode "123".
            requestURL.append(pParams[0] + "?");
            requestURL.append(apiKeyParam);

            for (int i = 1; i < pParams.length; i++)
            {
                String formattedParam = "";
                // Only the first "=" splits key from value, so a value may itself contain "=".
                int eq = pParams[i].indexOf("=", 0);
                if (eq != -1)
                {
                    String lKey = pParams[i].substring(0, eq);
                    String lValue = pParams[i].substring(eq+1, pParams[i].length());
                    if ( lKey.equals("id") )
                    {
                        lCode = lValue;
                    }

                    // Only the value passes through DataHelper.formatString; the key is appended
                    // as given.
                    formattedParam = lKey + "=" + DataHelper.formatString(lValue);
                }

                // A parameter without "=" adds an empty string, but the "&" separator is still
                // written.
                requestURL.append(formattedParam);

                if (i != pParams.length - 1)
                {
                    requestURL.append("&");
                }
            }

            HttpResponse response = null;

            try
            {
                HttpGet httpget = new HttpGet(requestURL.toString());
                response = httpclient.execute(httpget);
            }
            catch (Throwable t)
            {
            }

            // A null response means the request threw, and the result stays empty.
            if (response != null)
            {
                try
                {
                    HttpEntity entity = response.getEntity();
                    lSearchResults.addAll(parseResponse(entity, lCode));
                }
                catch (Throwable t)
                {
                	Writer result = new StringWriter();
            		PrintWriter printWriter = new PrintWriter(result);
            		t.printStackTrace(printWriter);
            		String stacktrace = result.toString();

                    // Parse failures are reported to the handler as MSG_SEARCH_FINISHED_WITH_ERROR,
                    // carrying the stack trace and location, when a handler is set.
                    Message msg = Message.obtain();
                    
                    Bundle bundle = new Bundle();
                    bundle.putString("stacktrace", stacktrace );
                    bundle.putString("location", "parse response" );
                    
                    msg.setData(bundle);
                    msg.setTarget(mLoaderHandler);
                    msg.arg1 = 100;
                    msg.arg2 = 200;
                    msg.what = SearchResults.MSG_SEARCH_FINISHED_WITH_ERROR;  
                    
                    if (mLoaderHandler != null)
                        mLoaderHandler.sendMessage(msg);
                }
            }
            // A new client is created on each call, so its connection manager is shut down before
            // returning.
            httpclient.getConnectionManager().shutdown();

            return lSearchResults.toArray(new WineInfo[0]);
        }
        
    	/**
    	 * Reads the stream line by line and appends "\n" after every line, including the last; the
    	 * stream is closed even when a read fails.
    	 */
    	private String convertStreamToString(InputStream is) throws Exception
        {/*
         * To convert the InputStream to String we use the
         * BufferedReader.readLine() method. We iterate until the
         * BufferedReader return null which means there's no more data to
         * read. Each line will appended to a StringBuilder and returned as
         * String.
         */
        BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is),8196);
        StringBuilder sb = new StringBuilder();
        String line = null;
        try
        {
                while ((line = reader.readLine()) != null)
                {
                        sb.append(line + "\n");
                }
        } 
        catch (IOException e)
        {
                throw e;
        } finally
        {
                try
                {
                        is.close();
                } 
                catch (IOException e)
                {
                        throw e;
                }
        }
        return sb.toString();
        }    	
        
        /**
         * Sends MSG_SEARCH_STARTED, then chooses the work by the endpoint in pParams[0].
         */
        @Override
        protected Integer doInBackground(String... pParams)
        {
            WineInfo[] results = null;
            String searchType = pParams[0];
            
            // MSG_SEARCH_STARTED signals the start and is sent before any network work.
            if (mLoaderHandler != null)
                mLoaderHandler.sendEmptyMessage(SearchResults.MSG_SEARCH_STARTED);

            // "wines" is a search: all of the parameters go into one request.
            if ( searchType.equals("wines") )
            {
                results = executeSearch(pParams);
            }
            else if ( searchType.equals("wine") )
            {
                // "wine" fetches each ID separately. A slot stays null when the fetch throws, for
                // example with an index error on an empty reply, so the count still includes it.
                results = new WineInfo[pParams.length-1];
                for (int i=0; i < pParams.length - 1; i++)
                {
                    WineInfo lInfo = DataHelper.getFromCache(pParams[i+1]);
                    // Detailed cache entries are reused without a request, and they are not
                    // published here.
                    if (lInfo == null || !lInfo.isDetailed() )
                    {
                        String param = "id="+pParams[i+1];

                        try
                        {
                            results[i] = executeSearch("wine",param)[0];
                        }
                        catch (Exception e)
                        { }
                    }
                    else
                    {
                        results[i] = lInfo;
                    }
                }
            }
            // Both endpoints give a count of 0 or more; any other endpoint leaves results null and
            // gives -1, which keeps MSG_SEARCH_FINISHED from being sent.
            return ((results != null) ? results.length : -1);
        }

        /**
         * Runs on the UI thread, so the adapter and the shared cache are changed there.
         */
        @Override
        protected void onProgressUpdate(WineInfo...value)
        {
            mAdapter.addWines(value);
            DataHelper.addToCache(value);

            super.onProgressUpdate(value);
        }

        @Override
        protected void onPostExecute(Integer count)
        {
            // MSG_SEARCH_FINISHED is sent only with a handler set and a known endpoint.
            if (mLoaderHandler != null && count >= 0 )
            {
                mLoaderHandler.sendEmptyMessage(SearchResults.MSG_SEARCH_FINISHED);
            }

            // The task has already finished at this point, so this call has no work to stop.
            cancel(true);

            super.onPostExecute(count);
        }
    }
}
