/*
 * Checked exception carrying a message; the servlet answers it with HTTP 400.
 */
package fenraVex;

@SuppressWarnings("serial")
public class InvalidServerIdException extends Exception 
{
	
	public InvalidServerIdException(String message)
	{
		super(message);
	}
	
}
