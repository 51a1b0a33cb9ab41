package com.cyvaza.cordova.api;

public class RoambiApiCallback {
	/**
	 * The various roambi schemes for urls
	 */
	static final String[] SCHEMES = new String[] {
		"roambi",
		"roambi-http"
	};
	
	/**
	 * Determine if a given url is a roambi API call
	 * @param url the target url to check
	 * @return true if it is a roambi URL false if it is not
	 */
	public static boolean isRoambiProtocol(final String url)
	{
		boolean result = true;
		
		// Prefix test only: roambi-api, roambi or roambi-http at the start counts. A null url
		// throws.
		if (!url.startsWith("roambi-api"))
		{
			for (int i = 0; i < SCHEMES.length; i++)
			{
				if (url.startsWith(SCHEMES[i]))
				{
					return true;
				}
			}
		
			result = false;
		}

		return result;
	}
}
