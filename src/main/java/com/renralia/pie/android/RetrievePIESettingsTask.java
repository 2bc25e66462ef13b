package com.renralia.pie.android;

import android.os.AsyncTask;

import com.renralia.pie.PIESettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/** 
 * Retrieves a Voltage PIE settings file from a server using and HTTP GET.  This file is usually called getkey.js,
 * contains the settings needed to perform PIE operations in Java Script.  This task takes the URL of the 
 * PIE settings file as the first parameter to the doInBackground method.  To start the task, call 
 * execute(String...) and pass in the URL of the resource.  For example:
 *    
 *   new RetrievePIESettingsTask().execute("http://settings.example/getkey.js");
 *   
 */
public final class RetrievePIESettingsTask extends AsyncTask<String, Void, PIESettings> 
{
	RetrievePIECallback callback;
	
    /** Performs the task on a background thread.
     * 
     * @param params the first element is the URL to retrieve from.
     */
    protected @Override PIESettings doInBackground(String... params) 
    {        
        PIESettings result = new PIESettings();
        HttpURLConnection connection = null;
        BufferedReader buffReader = null;

        try
        {        
            URL url = new URL(params[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            InputStream instr = connection.getInputStream();
            
            InputStreamReader instrReader = new InputStreamReader(instr);
            buffReader = new BufferedReader(instrReader);
                        
            String line = buffReader.readLine();
            
            while (line != null)
            {
                if (line.indexOf("PIE.L") >= 0)
                {
                    result.setLeadingDigits(parseIntFromLine(line));                    
                }
                else if (line.indexOf("PIE.E") >= 0)
                {
                    result.setTrailingDigits(parseIntFromLine(line));
                }
                else if (line.indexOf("phase") >= 0)
                {
                    result.setPhase(parseIntFromLine(line));
                }
                else if (line.indexOf("key_id") >= 0)
                {
                    String keyIdStr = parseStringFromLine(line);
                    
                    try 
                    { 
                        long keyId = Long.parseLong(keyIdStr, 16); 
                        result.setKeyId(keyId);
                    } 
                    catch(NumberFormatException e) 
                    {
                        // key ID invalid
                        result.setStatus(6);
                        result.setError("The key ID could not be parsed");
                    }
                }
                else if (line.indexOf("PIE.K") >= 0)
                {
                	String keyStr = parseStringFromLine(line);
                    
                	// The key string is a hex string representation of 16 binary bytes. 
                	// So it should always be exactly 32 bytes long.
             
                    if (keyStr.length() != 32)
                    {
                    	// an exact count of 32 characters is expected
                        result.setStatus(4);
                        result.setError("The key string could not be parsed");
                        return result;
                    }
                    
                    byte[] encryptionKey = new byte[16];
                    
                    // parse HEX string to get binary format
                    for(int j = 0; j < 16; j++)
                    {
                        try
                        {
                        	String keyBytesStr = keyStr.substring((j*2), (j*2) + 2);
                            int keyByte = Integer.parseInt(keyBytesStr, 16);
                            encryptionKey[j] = (byte)keyByte;
                        }
                        catch(NumberFormatException e)
                        {                                
                            result.setStatus(5);
                            result.setError("The key string could not be parsed");
                            return result;
                        }
                    } 

                    result.setEncryptionKey(encryptionKey);               	
                }
                 
                line = buffReader.readLine();
            }
    	}	                    
        catch(MalformedURLException e) 
        { 
            // url not valid
            result.setStatus(1); 
            result.setError("The URL given for PIE Encryption settings (getkey.js) was not valid.");  
        } 
        catch(IOException e) 
        { 
            // network problem
            result.setStatus(2); 
            result.setError("The PIE Encryption settings URL (getkey.js) could not be retrieved.  Possible network problem.");                    
        }
        finally
        {
            if (buffReader != null)
            {
                try
                {
                    buffReader.close();
                }
                catch(IOException e)
                {
                    // ignore close failure
                }
            }
            if (connection != null)
            {
                connection.disconnect();
            }
        }
          
        if (result.getLeadingDigits() == -1 || 
        	result.getTrailingDigits() == -1 ||
        	result.getPANEncryptionKey() == null ||
        	result.getStringEncryptionKey() == null ||
        	result.getKeyId() == -1 ||
        	result.getPhase() == -1)
        {
        	// required settings missing
        	result.setStatus(3);
        	result.setError("Not all required PIE settings were found in the URL (getkey.js)");
        }
            
        // no status set yet means success
        if (result.getStatus() == -1)
        {
            result.setStatus(0);
        } 		
        
        return result;
    }
    
    /**
     * After the task completes, call the callback with the result.
     */
    protected @Override void onPostExecute(PIESettings result) 
    {
    	if (callback != null)
    	{
    		callback.setPIESettings(result);
    	}
    }
    
    /**
     * Set the callback that will be called after the async task completes.
     * @param callback
     */
    public final void setCallback(RetrievePIECallback callback)
    {
    	this.callback = callback;
    }
    
    /**
     * Parse an integer value from the input line.  It can handle lines such as "var phase = 1;"
     * by ignoring anything before the "=" and after the ";".
     * @param line simple line such as "var phase = 1;"
     * @return an integer value such as 1
     */
    private static int parseIntFromLine(String line)
    {
	    int semi = line.indexOf(";");
	    int eq = line.indexOf("=");
	    if (eq < 0 || semi <= eq)
	    {
	        return -1;
	    }

	    String strValue = line.substring(eq + 1, semi).trim();
	
	    int value;
	    try
	    {
	        value = Integer.parseInt(strValue);
	    }
	    catch(NumberFormatException e)
	    {
	        return -1;
	    }
	
	    return value;
    }
    
    /**
     * Parse an string value from the input line.  It can handle lines such as "var key_val = "20180";"
     * by ignoring anything outside of the first set of quotes.
     * @param line simple line such as "var phase = "19655";"
     * @return a string value such as "19655"
     */
    private static String parseStringFromLine(String line)
    {
	    int qt1 = line.indexOf("\"");        
	    int qt2 = line.indexOf("\"", qt1 + 1);        
    
	    if (qt1 < 0 || qt2 < 0)
	    {
	        return "";
	    }
	    String strValue = line.substring(qt1 + 1, qt2);
    
	    return strValue;
    }
}
