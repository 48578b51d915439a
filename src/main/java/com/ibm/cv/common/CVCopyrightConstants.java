package com.ibm.cv.common;

/**
 * Holds only string constants and is final, so nothing here has behaviour to keep in step.
 */
public final class CVCopyrightConstants
{

	private static final long serialVersionUID = 1L;

	public static final String CVCopyrightConstants_java_sourceCodeID = "1 68 " +
			"1.1 CVBASE/ws/code/CVCommon/src/com/ibm/cv/common/" +
			"CVCopyrightConstants.java, cv.common, cvx.cv, 201208210938 2/27/10 17:13:54";

	private final static String CV_LATEST_RELEASE="2009" ;

	// DO NOT PUT THIS MESSAGE INTO RESOURCE BUNDLE...
	public static final String CVCopyrightConstants_java_copyright =
		"Licensed Materials - Property of Examplesoft\n" +
		"(C) Copyright Examplesoft "+CV_LATEST_RELEASE+". All Rights Reserved.\n" +
		"U.S. Government Users Restricted Rights - Use, duplication or disclosure\n" +
		"restricted by GSA ADP Schedule Contract with Examplesoft.\n";

	// each module can add its own copyright similar to following
    public static final String FULL_COPYRIGHT = CVCopyrightConstants.CVCopyrightConstants_java_copyright;

    // short form of the above, for banners
    public static final String SHORT_COPYRIGHT =
				"(C) Copyright Examplesoft "+CV_LATEST_RELEASE+".\n";


}
