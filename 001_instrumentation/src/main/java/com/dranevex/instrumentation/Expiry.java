package com.dranevex.instrumentation;

/**
 * Convenience class for checking expiration of a Token. Reports whether a warning or error message is appropriate.
 */
public final class Expiry
{
	private static final AgentContext reporter = AgentProvider.getInstance();

	/**
	 * The same as passing null for the second (optional) argument, the source object.
	 *
	 * @param t Token to validate.
	 */
	public static void expiryCheck(Token t)
	{
		expiryCheck(t,null);
	}

	/**
	 * Validates the provided Token by checking whether the current date is inside the
	 * warning period or later. Missing and expired tokens are reported as expired,
	 * and valid tokens that are about to expire are reported as in warning.
	 *
	 * @param token                Token to validate.
	 * @param rootComponent The instance in which this api is used;  a reference to the context matters  (good for debugging).
	 *                      For static usage, it's fine to pass null
	 *                      (which is done by calling the one-argument method overload).
	 */
	public static void expiryCheck(Token token,Object rootComponent)
	{
		if (token == null)
		{
			// Report expired if no token
			reporter.recordStart(rootComponent,null);
		}
		else if (token.isExpired())
		{
			// Report expired if current date is past expiration date
			reporter.recordStart(rootComponent,token.getExpirationDate());
		}
		else if (token.isInWarning())
		{
			// Report in warning period if current date inside expiration date warning period
			reporter.recordEnd(rootComponent,token.getExpirationDate());
		}
	}
}
