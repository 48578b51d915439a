/*
 * Resource bundle whose table ties the key keystore_missing to a message with one {0} argument
 * slot.
 */
package com.ibm.cv.common;

import java.util.ListResourceBundle;

public class cvcommonmsg extends ListResourceBundle 
{
	public static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft " +
									"TIVO-CAR " +
									"(c) Copyright Examplesoft " +
									"2009, 2013 " +
									"All Rights Reserved. " +
									"U.S. Government Users Restricted Rights - " +
									"Use, duplication or disclosure restricted by GSA ADP " +
									"Schedule Contract with Examplesoft.";

	public static final String CLASS_NAME = "com.ibm.cv.common.cvcommonmsg";


	public static final String keystore_missing = "keystore_missing";



	@Override
	public Object[][] getContents()
	{
		return CONTENTS;
	}


	/**
	 * Each row pairs a key with its text; looking up a key that has no row here makes the bundle
	 * throw MissingResourceException.
	 */
	private static final Object[][] CONTENTS = 
	{
			{keystore_missing,        "CTJCV6001E  KeyStore for encrypting password {0} is missing."}

	};

}
