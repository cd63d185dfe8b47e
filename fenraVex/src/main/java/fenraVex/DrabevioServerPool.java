/*
 * Keeps a pool of FenraVex server ids in static fields, so every instance and every servlet
 * request shares one pool. The JSONObject constructor creates poolSize servers once and queues
 * their ids, while the no-argument constructor only checks that this has happened. Most operations
 * take an id, call a FenraVex wrapping it, and put the id back in a finally block, so a request
 * waits while every server is busy. destroy takes the ids without returning them and, once every
 * server is gone, resets the static state so a new pool can be created.
 */
package fenraVex;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public class DrabevioServerPool 
{
	/**
	 * Set only after every server was created, so a creation that throws leaves the pool
	 * uninitiated and open to another attempt.
	 */
	private static boolean initiatePool = false;
	/**
	 * Holds the ids of free servers; an id is absent from the queue while a request is using it.
	 */
	private static LinkedBlockingQueue<String> lqtServerPool = new LinkedBlockingQueue<String>();
	private static JSONObject poolServerOptions = new JSONObject();
	private static Integer poolSize = null;
	private static String lastError = "";
	
	public DrabevioServerPool() throws Exception
	{
		if (!initiatePool)
		{			
			throw new Exception("Server Pool not yet initiated.");
		}
	}
	
	public DrabevioServerPool(JSONObject createServerObj) throws Exception
	{
		synchronized (DrabevioServerPool.class)
		{
			if (!initiatePool)
			{			
				// For example, "4" gives four servers, while a non-numeric value throws
				// NumberFormatException.
				poolSize = Integer.parseInt(createServerObj.getString("poolSize"));
								
				// Bounded to poolSize, so putting back a borrowed id always finds room.
				lqtServerPool = new LinkedBlockingQueue<String>(poolSize);
				
				for ( int i = 0; i < poolSize; i++ )
				{
					FenraVex lqt = new FenraVex();
				
					String create_server_result = lqt.create(createServerObj);
					
					JSONObject server_obj = new JSONObject(create_server_result);
					
					// Each creation reply must report status OK and carry a ServerId; otherwise
					// the whole pool creation fails.
					if ( !server_obj.has("status") || !server_obj.getString("status").equals("OK") || !server_obj.has("ServerId") )
						throw new Exception("Server not successfully created in server pool. (" + server_obj.toString() + ")");
					
					lqtServerPool.offer(server_obj.getString("ServerId"));
				}
				
				if ( createServerObj.has("lqtServerOptions") )
				{
					poolServerOptions = createServerObj.getJSONObject("lqtServerOptions");
				}
				
				initiatePool = true;
			}
		}
	}	
	
	public String getOption( String optionName ) throws Exception
	{		
		JSONObject retval = new JSONObject();
		
		// Reads only pool-level options and answers "" for a name never set.
		if ( poolServerOptions.has( optionName ) )
		{
			retval.put(optionName, poolServerOptions.getString( optionName ));
		}
		else
		{
			retval.put(optionName, "");
		}
		
		retval.put("status", "OK");
		
		return retval.toString();
	}
	
	public String setOptions( JSONObject inputOptions ) throws Exception
	{
		String retval = "";
		
		Iterator<?> iter = inputOptions.keys();
		while(iter.hasNext())
		{
			String key =(String)iter.next();
			String value = inputOptions.getString(key);
			
			poolServerOptions.put(key, value);
		}
		
		// Takes and returns one id per server; with no other request in flight, the FIFO queue
		// hands out each id once. Only the last server's reply is returned.
		for ( int i = 0; i < poolSize; i++ )
		{
			String serverId = lqtServerPool.take();
			try
			{
				FenraVex lqtServiceObj = new FenraVex(serverId);
			
				retval = lqtServiceObj.setOptions(inputOptions);
			}
			finally
			{
				lqtServerPool.add(serverId);
			}
		}
		
		return retval;
	}
	
	public String getVersion( ) throws Exception
	{
		String retval = "";
		
		String serverId = lqtServerPool.take();
		try
		{
			FenraVex lqtServiceObj = new FenraVex(serverId);
		
			retval = lqtServiceObj.getVersion();
		}
		finally
		{
			lqtServerPool.add(serverId);
		}
		
		return retval;
	}
	
	public String getLastError( ) throws Exception
	{
		JSONObject result = new JSONObject();
		
		result.put("status", "OK");
		result.put("LastError",DrabevioServerPool.lastError);
		
		return result.toString();	
	}
	
	public void setLastError( String lastError ) throws Exception
	{
		DrabevioServerPool.lastError = lastError;
	}
	
	public String readRegistry( String tableName, String key ) throws Exception
	{
		String retval = "";
		
		String serverId = lqtServerPool.take();
		try
		{
			FenraVex lqtServiceObj = new FenraVex(serverId);
		
			retval = lqtServiceObj.readRegistry(tableName,key);
		}
		finally
		{
			lqtServerPool.add(serverId);
		}
		
		return retval;
	}
	
	public String destroy( ) throws Exception
	{
		String retval = "";
		
		Integer startPoolSize = poolSize;
		
		// poolSize is copied because the loop decrements it. The taken ids are never put back.
		for ( int i = 0; i < startPoolSize; i++ )
		{
			String serverId = lqtServerPool.take();
			
			FenraVex lqtServiceObj = new FenraVex(serverId);
		
			retval = lqtServiceObj.destroy();
			
			poolSize--;
		}
		
		// Runs only when all servers were destroyed; e.g. a pool of 3 counts down to 0 and then
		// every static field is cleared.
		if ( poolSize == 0 )
		{
			initiatePool = false;
			lqtServerPool = new LinkedBlockingQueue<String>();
			poolServerOptions = new JSONObject();
			poolSize = null;
			lastError = "";
		}
		
		return retval;
	}
	
	public String getStatus() throws Exception
	{
		JSONObject retval = new JSONObject();
		
		if ( initiatePool )
		{
			retval.put("status", "OK");
			retval.put("size", poolSize);
			
			if ( poolServerOptions.length() > 0 )
			{
				retval.put("lqtServerOptions", poolServerOptions);
			}
		}
		else
		{
			retval.put("status", "uninitiated");
		}
		
		return retval.toString();
	}
	
	public String process( JSONObject requestObj ) throws Exception
	{
		String retval = "";
		
		String serverId = lqtServerPool.take();
		try
		{
			FenraVex lqtServiceObj = new FenraVex(serverId);
			
			retval = lqtServiceObj.process(requestObj);
			
			// restore the pool-wide options on the server after a request carried its own
			if (requestObj.has("lqtServerOptions"))
			{
				// Example: with pool option lang=en and a request overriding lang and debug, the
				// server afterwards gets lang=en and debug="". The request's own lqtServerOptions
				// object is changed in place.
				JSONObject lqtServerOptionsObj = requestObj.getJSONObject("lqtServerOptions");
			
				Iterator<?> iter = lqtServerOptionsObj.keys();
				
				while(iter.hasNext())
				{
					String key =(String)iter.next();
	
					if ( poolServerOptions.has(key) )
					{
						String value = poolServerOptions.getString(key);
						
						lqtServerOptionsObj.put(key, value);
					}
					else
					{
						lqtServerOptionsObj.put(key, "");
					}
				}

				lqtServiceObj.setOptions(lqtServerOptionsObj);
			}

			return retval;
		}
		finally
		{
			// Putting the id back in finally keeps the pool full even when process or setOptions
			// throws.
			lqtServerPool.add(serverId);
		}
	}	
}
