/**
 * Checked exception the servlet throws when a URL lacks an option name.
 */
@SuppressWarnings("serial")
public class InvalidURLFunctionException extends Exception 
{
	
	public InvalidURLFunctionException(String message)
	{
		super(message);
	}
	
}
