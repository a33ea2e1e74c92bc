/*
 * Builds a URL from a fixed host and port plus a command path and optional query, opens it through
 * the MIDP connector, and returns the response body as a data stream.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpTunnel 
{
	private String baseUrl = null;
	public HttpConnection connection = null;
	
	public HttpTunnel(String host, int port) 
	{
		baseUrl = "http://" + host + ":" + port + "/";
	}

	public final DataInputStream openStream(String command, String queryString) throws IOException
	{
        String url = baseUrl;
	
        url += command;
        
    	if (queryString != null) 
    	{      
       		// The query string is appended exactly as given, with no encoding.
       		url += "?" + queryString;
    	}
    	
    	// Each call overwrites this public field, so only the latest connection stays reachable
    	// here.
    	connection = (HttpConnection)Connector.open(url);
	    return new DataInputStream(connection.openInputStream());
	}
}
