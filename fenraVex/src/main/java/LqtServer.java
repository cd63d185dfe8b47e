/*
 * Servlet that routes GET and POST requests by splitting the request URI on slashes. A numeric
 * segment at index 3 addresses one FenraVex server by id, any other non-empty segment there
 * addresses the shared DrabevioServerPool, and no segment creates a server or a pool. GET builds
 * its request object from query parameters through FenraVex.deparam, while POST parses the body as
 * JSON or as XML wrapped in an lqt element. Each action yields a JSON string, and exceptions
 * become a JSON error object with status 400 or 500. The JSON is written as JSONP, as XML under an
 * lqt root, or as plain JSON, depending on the callback parameter and the Accept header.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import fenraVex.InvalidServerIdException;
import fenraVex.DrabevioServerPool;
import fenraVex.FenraVex;

import org.json.JSONObject;
import org.json.XML;

/**
* Web services servlet.
* 
* Paths are read from the fourth segment of the request URI on:
* 
* /                        create a server, or a server pool when poolSize is given
* 
* /{serverId}/process      GET and POST
* /{serverId}/destroy      GET and POST (also "shutdown")
* /{serverId}/option       POST sets options
* /{serverId}/option/{name} GET reads an option
* /{serverId}/log          POST
* /{serverId}/lasterror    GET
* /{serverId}/status       GET
* /{serverId}/version      GET
* /{serverId}/readregistry GET (tablename, key)
*
* /process                 pool, GET and POST
* /destroy                 pool, GET and POST (also "shutdown")
* /option                  pool, POST sets options
* /option/{name}           pool, GET reads an option
* /lasterror               pool, GET
* /status                  pool, GET
* /version                 pool, GET
* /readregistry            pool, GET (tablename, key)
*/

@SuppressWarnings({ "serial" })
public class LqtServer extends HttpServlet
{
	// Chooses between the server branch and the pool branch. Signed values such as "-3" are
	// accepted, while numbers past the int range are rejected, so "2147483648" falls through to
	// the pool branch and, since it matches no pool action, gets Invalid URL.
	private Boolean isInteger( String input )
	{
		try {
			Integer.parseInt( input );
			return true;
		} catch( NumberFormatException e ) {
			return false;
		}
	}
		
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
    {
    	// Stays empty when the URI names a server id but no action, e.g. "/a/b/5/", because no
    	// action branch runs.
    	String jsonOutput = new String();
    	    	
        // check for callback parameter, i.e. JSONP:
		String callback = req.getParameter("callback");
		
		// Every query parameter, callback included, is in this map, which deparam turns into the
		// request object.
		Map<String, String[]> requestMap = req.getParameterMap();
    	
    	try {
    	
	    	/* Function handling */
	    	String requestURI = req.getRequestURI();

			// String.split drops trailing empty strings, so "/a/b/5/process" gives ["", "a", "b",
			// "5", "process"], while "/a/b/" gives only three elements and reaches the create
			// branch below.
			String[] uriComponents = requestURI.split("/");
			
			/* handle lqt server object */
			if (uriComponents.length > 3 && isInteger( uriComponents[3] ) )
			{
				String serverId = uriComponents[3];
				
				FenraVex lqt = new FenraVex(serverId);
				
				// A missing or empty action segment skips every action below and leaves jsonOutput
				// empty.
				if (uriComponents.length > 4 && !uriComponents[4].equals(""))
				{
					if ( uriComponents[4].equals("lasterror") )
					{
			    		jsonOutput = lqt.getLastError();
					}
					else if ( uriComponents[4].equals("status") )
					{
			    		jsonOutput = lqt.getStatus();
					}
					else if ( uriComponents[4].equals("version") )
					{
			    		jsonOutput = lqt.getVersion();
					}
					else if ( uriComponents[4].equals("option") )
					{
						if (uriComponents.length > 5 && !uriComponents[5].equals(""))
						{
							String optionName = uriComponents[5];
							jsonOutput = lqt.getOption(optionName);
						}
						else
							throw new InvalidURLFunctionException("Option name required.");
						
					}
					else if ( uriComponents[4].equals("destroy") || uriComponents[4].equals("shutdown"))
					{
			    		jsonOutput = lqt.destroy();
			    		
			    		System.gc();
					}
					else if ( uriComponents[4].equals("process") )
			    	{		    		
			    		// GET builds the process request from the query parameters, whereas doPost
			    		// passes the parsed body.
			    		JSONObject requestJSONObj = lqt.deparam(requestMap);
			    		
			    		jsonOutput = lqt.process(requestJSONObj);
			    	}
					else if ( uriComponents[4].equals("readregistry") )
			    	{		    		
			    		String registryTableName =  req.getParameter("tablename");
			    		String registryKey =  req.getParameter("key");

			    		// A missing tablename or key parameter arrives here as null.
			    		jsonOutput = lqt.readRegistry(registryTableName,registryKey);
			    	}
					else
					{
				        // sendError commits the response, so returning here skips the output stage
				        // below.
				        resp.sendError(HttpServletResponse.SC_BAD_REQUEST,"Invalid URL");
				        return;
					}
				}
			}
			else if (uriComponents.length > 3 && !uriComponents[3].equals(""))
			{
				/* handle lqt pool object*/
				DrabevioServerPool lqtPool = new DrabevioServerPool();
				
				// Reaching this point means a pool exists, because the no-argument constructor
				// above throws while none has been created, which gives a 500 reply.
				if ( uriComponents[3].equals("lasterror") )
				{
		    		jsonOutput = lqtPool.getLastError();
				}
				else if ( uriComponents[3].equals("status") )
				{
		    		jsonOutput = lqtPool.getStatus();
				}
				else if ( uriComponents[3].equals("version") )
				{
		    		jsonOutput = lqtPool.getVersion();
				}
				else if ( uriComponents[3].equals("option") )
				{
					if (uriComponents.length > 4 && !uriComponents[4].equals(""))
					{
						String optionName = uriComponents[4];
						jsonOutput = lqtPool.getOption(optionName);
					}
					else
						throw new InvalidURLFunctionException("Option name required.");
					
				}
				else if ( uriComponents[3].equals("process") )
		    	{
					// This id-less FenraVex is built only to call deparam; the pool picks which
					// server runs the request.
					FenraVex lqt = new FenraVex();

		    		JSONObject requestJSONObj = lqt.deparam(requestMap);
			    				    		
		    		jsonOutput = lqtPool.process(requestJSONObj);
		    	}
				else if ( uriComponents[3].equals("destroy") || uriComponents[3].equals("shutdown"))
				{
		    		jsonOutput = lqtPool.destroy();
		    		
		    		System.gc();
				}
				else if ( uriComponents[3].equals("readregistry") )
		    	{		    		
		    		String registryTableName =  req.getParameter("tablename");
		    		String registryKey =  req.getParameter("key");

		    		jsonOutput = lqtPool.readRegistry(registryTableName,registryKey);
		    	}
				else
				{
			        resp.sendError(HttpServletResponse.SC_BAD_REQUEST,"Invalid URL");
			        return;
				}
				
				// Each pool result is parsed so that an error reply's ErrorMessage is stored as
				// the pool's last error, which later lasterror calls report. A result that is not
				// a JSON object throws here and becomes a 500 reply.
				JSONObject tempOutputObj = new JSONObject(jsonOutput);
				
				if ( tempOutputObj.has("status") && tempOutputObj.getString("status").equals("error") && tempOutputObj.has("ErrorMessage") )
    			{
    				String lastError = tempOutputObj.getString("ErrorMessage");
    				
    				lqtPool.setLastError(lastError);
    			}
			}
			else
    	    {
				FenraVex lqt = new FenraVex();

	    		JSONObject requestJSONObj = lqt.deparam(requestMap);
				
				// A poolSize parameter creates the pool instead of a single server. The reply is
				// OK even when a pool already exists, because the constructor then does nothing.
				if ( requestJSONObj.has("poolSize") )
				{
					new DrabevioServerPool( requestJSONObj );
					jsonOutput = "{\"status\": \"OK\"}";
				}
				else
				{
					jsonOutput = lqt.create(requestJSONObj);
				}
    	    }
    	
		} catch (InvalidServerIdException e) {
		
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			// JSONObject.quote escapes the exception text so the error reply stays valid JSON.
			jsonOutput = "{\"status\": \"error\", \"ErrorMessage\": " + JSONObject.quote(String.valueOf(e)) + "}";
			
		} catch (Exception e) {
		
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			jsonOutput = "{\"status\": \"error\", \"ErrorMessage\": " + JSONObject.quote(String.valueOf(e)) + "}";
		}			
					
		if (callback!=null && !callback.equals(""))
		{
			// JSONP; only plain function names are accepted as callback
			if (!callback.matches("^[A-Za-z_$][\\w$.\\[\\]]*$"))
			{
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST,"Invalid callback");
				return;
			}
			resp.setCharacterEncoding("UTF-8");
			PrintWriter out = resp.getWriter();
			// The JSON is wrapped as callback(json); this branch sets no content type.
			out.println(callback+"("+jsonOutput+")");
		}
		else if (req.getHeader("Accept") != null && req.getHeader("Accept").indexOf("json") == -1 && req.getHeader("Accept").indexOf("javascript") == -1)
		{
			try
			{
				resp.setContentType("application/xml; charset=UTF-8");
			
				JSONObject tempJsonOutputObj = new JSONObject(jsonOutput);
								
				JSONObject jsonOutputobj = new JSONObject();
				
				// Wrapping under "lqt" gives the XML a single root element, the same shape doPost
				// expects on XML input.
				jsonOutputobj.put("lqt", tempJsonOutputObj);
				
				jsonOutput = XML.toString(jsonOutputobj);

				PrintWriter out = resp.getWriter();
				out.println(jsonOutput);				
			}
			catch (Exception e)
			{
        		// Reached when jsonOutput is not a JSON object, e.g. the empty string left by a
        		// server id with no action.
        		resp.sendError(HttpServletResponse.SC_BAD_REQUEST,"xml converting problem");
        		return;
			}
		}			
		else
		{
			resp.setContentType("application/json; charset=UTF-8");

			PrintWriter out = resp.getWriter();
			out.println(jsonOutput);
		}
    }

    // Routes like doGet, but the body is the request object. POST adds option setting and log for
    // one server and option setting for the pool, and it has no JSONP output.
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
    {
    	String jsonOutput = new String();
    	JSONObject requestObj = new JSONObject();
    	
    	StringBuffer jb = new StringBuffer();
    	String line = null;
    	
    	try 
    	{
    		// Read the request body
    		BufferedReader reader = req.getReader();
    	
	    	// Lines are joined with no separator, so any newlines in the body are lost.
	    	while ((line = reader.readLine()) != null)
	    	{
	    		jb.append(line);
	    	}
	    	
	    	// An empty body becomes {}, so actions such as destroy need no body.
	    	if (jb.length() == 0)
	    		jb.append("{}");
    	} 
    	catch (Exception e) 
    	{
    		resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,"Failed initiating output.");
    		return;
    	}
    	
    	try
    	{
    		// A missing Content-Type, or one mentioning json or javascript, is parsed as JSON;
    		// anything else, e.g. application/xml, is parsed as XML.
    		if ( req.getHeader("Content-Type") == null || req.getHeader("Content-Type").indexOf("json") != -1 || req.getHeader("Content-Type").indexOf("javascript") != -1 )
    		{
    			requestObj = new JSONObject(jb.toString());
    		}
    		else
    		{
    			requestObj = XML.toJSONObject(jb.toString());
    			
    			// An empty XML result is accepted only when the body starts with an XML
    			// declaration; otherwise the body is rejected as the wrong content type.
    			if ( requestObj.length() == 0 && ( !jb.toString().trim().startsWith("<?xml ") ))
    			{
    				resp.sendError(HttpServletResponse.SC_BAD_REQUEST,"Incorrect input content type.");
    				return;
    			}
    			
    			// XML input must have an lqt root element; otherwise getJSONObject throws and the
    			// reply is 400 Failed reading input content.
    			requestObj = requestObj.getJSONObject("lqt");
    		}
    	}
    	catch (Exception e)
    	{
    		resp.sendError(HttpServletResponse.SC_BAD_REQUEST,"Failed reading input content.");
    		return;
    	}
    	
    	try
    	{
	    	/* Function handling */
	    	String requestURI = req.getRequestURI();

			String[] uriComponents = requestURI.split("/");
			
    		/* handle lqt server object */
			if (uriComponents.length > 3 && isInteger( uriComponents[3] ) )
			{
				String serverId = uriComponents[3];
				
				FenraVex lqt = new FenraVex(serverId);

		    	if (uriComponents.length > 4 && !uriComponents[4].equals(""))
		    	{
		    		if ( uriComponents[4].equals("process") )
		    		{
			    		jsonOutput = lqt.process(requestObj);
			    	}
		    		else if ( uriComponents[4].equals("destroy") || uriComponents[4].equals("shutdown") )
		    		{
			    		jsonOutput = lqt.destroy();
			    		
			    		System.gc();
			    	}
		    		else if ( uriComponents[4].equals("option") )
		    		{
			    		// The whole parsed body is passed on as the set of options.
			    		jsonOutput = lqt.setOptions(requestObj);
			    	}
		    		else if ( uriComponents[4].equals("log") )
		    		{
			    		jsonOutput = lqt.log(requestObj);
			    	}
		    		else
		    		{
		    	        resp.sendError(HttpServletResponse.SC_BAD_REQUEST,"Invalid URL");
		    	        return;
		    		}
		    	}
			}
			else if (uriComponents.length > 3 && !uriComponents[3].equals(""))
			{
				/* handle lqt pool object*/
				DrabevioServerPool lqtPool = new DrabevioServerPool();
				
				if ( uriComponents[3].equals("process") )
		    	{
		    		jsonOutput = lqtPool.process(requestObj);
		    	}
				else if ( uriComponents[3].equals("destroy") || uriComponents[3].equals("shutdown") )
				{
		    		jsonOutput = lqtPool.destroy();
		    		
		    		System.gc();
		    	}
				else if ( uriComponents[3].equals("option") )
	    		{
		    		jsonOutput = lqtPool.setOptions(requestObj);
		    	}
	    		else
	    		{
	    	        resp.sendError(HttpServletResponse.SC_BAD_REQUEST,"Invalid URL");
	    	        return;
	    		}
				
				// As in doGet, an error reply's ErrorMessage becomes the pool's last error, and a
				// non-object result gives a 500 reply.
				JSONObject tempOutputObj = new JSONObject(jsonOutput);
				
				if ( tempOutputObj.has("status") && tempOutputObj.getString("status").equals("error") && tempOutputObj.has("ErrorMessage") )
    			{
    				String lastError = tempOutputObj.getString("ErrorMessage");
    				
    				lqtPool.setLastError(lastError);
    			}
			}
			else
			{
				// A poolSize key creates the pool and answers OK; if a pool already exists, the
				// constructor leaves it unchanged.
				if ( requestObj.has("poolSize") )
				{
					new DrabevioServerPool( requestObj );
					jsonOutput = "{\"status\": \"OK\"}";
				}
				else
		    	{
					FenraVex lqt = new FenraVex();
					
					jsonOutput = lqt.create(requestObj);
		    	}
			}
    	}
		catch (InvalidServerIdException e) {
		
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			jsonOutput = "{\"status\": \"error\", \"ErrorMessage\": " + JSONObject.quote(String.valueOf(e)) + "}";
			
		} catch (Exception e) {
		
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			jsonOutput = "{\"status\": \"error\", \"ErrorMessage\": " + JSONObject.quote(String.valueOf(e)) + "}";
		}	
    	
    	// Same output choice as doGet: XML under an lqt root only for an Accept header naming
    	// neither json nor javascript.
    	if (req.getHeader("Accept") != null && req.getHeader("Accept").indexOf("json") == -1 && req.getHeader("Accept").indexOf("javascript") == -1)
		{
    		try
			{
				resp.setContentType("application/xml; charset=UTF-8");
				
				JSONObject tempJsonOutputObj = new JSONObject(jsonOutput);
												
				JSONObject jsonOutputobj = new JSONObject();
				
				jsonOutputobj.put("lqt", tempJsonOutputObj);
				
				jsonOutput = XML.toString(jsonOutputobj);

				PrintWriter out = resp.getWriter();
				out.println(jsonOutput);				
			}
			catch (Exception e)
			{
        		resp.sendError(HttpServletResponse.SC_BAD_REQUEST,"xml converting problem");
        		return;
			}
		}			
		else
		{
			resp.setContentType("application/json; charset=UTF-8");

			PrintWriter out = resp.getWriter();
			out.println(jsonOutput);
		}
    }
}
