package com.ibm.cv.common;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.util.SmudgedBytes;
import com.ibm.tklm.common.util.credvault.CredVaultUtil;
import com.ibm.tklm.log4jfacade.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Encrypts password values of a properties file in place and gives clients their clear text back.
 * A value is stored in one of three forms. It can be clear text or <cvsm-v1>hex</cvsm-v1>, which
 * is smudged only. It can also be <cv-v1>hex</cv-v1>, which is encrypted, turned into Base64, then
 * smudged and hex-encoded.
 */
public class PropFilePasswordEncryptor
{

	public static final String ErrorMessages_java_copyright = "Licensed Materials - Property of Examplesoft\n"
			+ "(C) Copyright Examplesoft 2009. All Rights Reserved.\n"
			+ "U.S. Government Users Restricted Rights - Use, duplication or disclosure\n"
			+ "restricted by GSA ADP Schedule Contract with Examplesoft.\n";

	public static final String PropFilePasswordEncryptor_java_sourceCodeID = "12 56 " +
		                                    "1.12 CVBASE/ws/code/CVCommon/src/com/ibm/cv/common/" +
		                                    "PropFilePasswordEncryptor.java, cv.common, cvx.cv, 201208210938 10/14/10 09:57:39";	

    private static Logger logger = Logger.getLogger( PropFilePasswordEncryptor.class.getName() );
	// simply a standard list of all the properties - whos password values should be encrypted...
	static List propList = new ArrayList(6);
	
	// used to identify encrypted passwords
	static String encPrefix = "<cv-v1>" ;
	/**
	 * Forms are told apart by their prefixes alone; the suffixes serve only to find where the hex
	 * ends when trimming.
	 */
	static String encSuffix = "</cv-v1>" ;
	// used to identify smudged (not encrypted yet ) passwords
	static String smdPrefix = "<cvsm-v1>" ;
	static String smdSuffix = "</cvsm-v1>" ;
	
    // must be one of: 128/192/256
    public static final String DEFAULT_ENCRYPTION_KEYSIZE = "128";
    public static final String DEFAULT_ENCRYPTION_ALGORITHM = "AES";
    public static final String DEFAULT_ENCRYPTION_PROVIDER = "IBMJCE";
    public static final String FIPS_ENCRYPTION_PROVIDER = "IBMJCEFIPS";
    /**
     * createCipher switches this to the FIPS provider when usefips is true and never switches it
     * back.
     */
    private static String ENCRYPTION_PROVIDER = DEFAULT_ENCRYPTION_PROVIDER;

    public static final String DEFAULT_INTERNAL_KEYSTORENAME = "pwdEncKeystore.jceks";
	
    private static final String KEYSTORE_TYPE = "JCEKS";
    /**
     * Both ciphers are made by initCiphers, made again after a failed doFinal, and shared by all
     * callers; the synchronized encrypt and decrypt helpers keep doFinal calls on them from
     * overlapping.
     */
    private static Cipher jceEncryption = null;
    private static Cipher jceDecryption = null;
    
    private static final String KEYSTORE_DIR = "keystore";
    private static final String KEY_ALIAS = "cvinternalkey";

	private static String keystore = DEFAULT_INTERNAL_KEYSTORENAME;

    // We MUST always default to UTF-8 encoding.
    private final static String UTF8 = "UTF-8";

    private static String keystoreFullPath = null;

    public static final String PROP_ENCRYPTION_PASSWORD = "cv.encryption.password";

    public static final String PROP_USEFIPS = "usefips";
    private static boolean usefips = false;
    
	
	public PropFilePasswordEncryptor()
	{
		super();
	}
	
	/**
	 * Only these property names are ever encrypted; any other key in the file is left as it is.
	 */
	static
	{
		propList.add("javax.net.ssl.trustStorePassword");
		propList.add("javax.net.ssl.keyStorePassword");
		propList.add("dbpassword");
		propList.add("clipassword");
	}
	
	/**
	 * Set by main and encryptPropFile, and read by writeEncPasswordToPropFile as the file to
	 * rewrite.
	 */
	static String propFilename = null;
	
	/**
	 * Exit code 0 means done; 1 means bad usage, a missing or unreadable file, or any failure
	 * while encrypting.
	 */
	public static void main(String[] args) {
		
        // Check for the presence of a properties file name
        // if one is not supplied, output error and exit the program
        if (args.length != 1 || args[0] == null) {
            System.out.println("USAGE:  java PropFilePasswordEncryptor file_name");
            System.exit(1);
        }
   
        propFilename = args[0].trim();
        
        // Check that the name of the properties file has a length
        // if zero, output error and exit the program
        if ( propFilename.length() == 0 ) {
            System.out.println("USAGE:  java PropFilePasswordEncryptor file_name");
            System.exit(1);
        }
 
        int rc = 0;
		try {
			rc = encryptPropFile( propFilename );
		} catch (Exception e) {
			rc = 1;
            e.printStackTrace();
		}
		
		if ( rc != 0 ) {
			System.out.println("Could not Encrypt properties in file : " + propFilename );
		}
		
		System.exit(rc);
	}
	
	/**
	 * Ciphers are set up before the file is touched, so a missing key store throws without
	 * changing anything. Returns 1 when the file is missing or unreadable and 0 otherwise. Values
	 * already in <cv-v1> form are skipped, so a second run does not encrypt twice.
	 */
	public static int encryptPropFile(String propsFilename) throws EncryptionException {
		
		// first check that we can initialize ciphers - if not, no sense in continuing...
		initCiphers();
		
		propFilename = propsFilename;
		
		File f = new File( propFilename );
		
		if ( ! f.isAbsolute() ) {
			f = new File ( f.getAbsolutePath() );			
		}
		
		if ( ! f.exists() ){
			return 1;
		}
		
    	Properties p = new Properties();

    	try ( FileInputStream fis = new FileInputStream( f ) ) {
			p.load( fis );
		} catch (IOException e) {
			return 1;
		}
    	
    	String prop = null;
    	String clearTxtProp = null;
    	
    	// Keys come from the copy loaded above; each write goes to the file through Config, not
    	// into p.
    	Iterator i = p.keySet().iterator();
    	while ( i.hasNext() ){
    		
    		prop = (String)i.next();
    		
    		if ( isPropToEncrypt( prop )) {
    			
    			try {
    				clearTxtProp = (String)p.get(prop);
    				
    				// if the prop has a pw value & it's clear text or not encrypted... go
    				if ( clearTxtProp != null && ! clearTxtProp.equals("") && 
    					 ( isClearPwd( clearTxtProp ) || isSmudgedOnly( clearTxtProp ) ) 
    				   ) {
    					
    					writeEncPasswordToPropFile(prop, clearTxtProp);	
    				} 
    			} catch (Exception e) {
    				throw new EncryptionException(e);
    			}
    		}
    	}
    	
    	return 0;
	}
	
	/**
		 * @param property
		 * @return
		 */
	private static boolean isPropToEncrypt(String property) {
		boolean encrypt = false;
		
		if ( propList.contains( property )) {
			encrypt = true;
		}
		
		return encrypt;
	}
	
	/**
	 * Check for either smudged or "<cvsm-v1>" prefix/suffix or encrypted or "<cv-v1>" prefix/suffix
	 * @param pwd
	 * @return
	 */
	private static boolean isClearPwd(String pwd) {
		
		// Empty values and anything not starting with one of the two prefixes count as clear text.
		if ( pwd.startsWith(encPrefix ) || 
			 pwd.startsWith(smdPrefix ) ) {
			return false;
		} else {
			return true;
		}
			
	}

	/**
	 * Check for either smudged or "<cvsm-v1>" prefix/suffix
	 * @param pwd
	 * @return
	 */
	private static boolean isSmudgedOnly(String pwd) {
			
		if ( pwd.startsWith(smdPrefix ) ) {
			return true;
		} else {
			return false;
		}
			
	}
	
	/**
	 * @param clearPwdProp
	 * @param clearPwdPropValue
	 */
	public static void writeEncPasswordToPropFile(String clearPwdProp, String clearPwdPropValue) throws EncryptionException {
		
		// first take care of the smudged pw is set with <cvsm-v1></cvsm-v1>
		// as oppose to <cv-v1></cv-v1>
		// the decrypted smudged value needs to be encrypted still.
		
		if ( clearPwdPropValue.startsWith( smdPrefix ) ) {
			
			// should have the <cvsm-v1>hex</cvsm-v1> string
			clearPwdPropValue = trimSmdPrefSuffix( clearPwdPropValue ) ;
			
			// The smudged form is undone first so that the real password, not its smudged bytes,
			// is what gets encrypted. An odd-length hex string throws IllegalArgumentException
			// here.
			byte[] tmpBuff = Util.hexStringToByteArray( clearPwdPropValue ) ;
			
			// This needs to return us the PW (not just a substring...)
			clearPwdPropValue = SmudgedBytes.getClearTextPWstring( tmpBuff );
		}
		
		
		// encrypt returns Base64 text; it is then smudged and hex-encoded, and getClearText undoes
		// these steps in reverse order.
		String encPwd = encrypt( clearPwdPropValue );
		
		// The Base64 text is plain ASCII, so the default charset gives the same bytes on
		// ASCII-compatible platforms.
		byte[] pw_bytes = encPwd.getBytes();

		SmudgedBytes encPaswdSmudgedBytes = new SmudgedBytes(pw_bytes);
		
		String encPaswdToWriteToConfig = Util.byteArrayToHexString( encPaswdSmudgedBytes.contents );

		encPaswdToWriteToConfig = encPrefix + encPaswdToWriteToConfig + encSuffix;
		
		// replace the clear text password in the props file with the encrypted value
		try {
			// Each call sets Config up on propFilename, adds this one value and writes the file
			// back.
			Config config = Config.getInstance( "com.ibm.tklm.common.config.CredVaultConfigImpl" );
			config.init( propFilename );
			config.add( clearPwdProp, encPaswdToWriteToConfig );
			config.write();
			config.reload();
		} catch (Exception e){
			throw new EncryptionException(e);	
		}
		
	}
	
	private static String trimEncPrefSuffix( String encString ) {
   		
   		// For "<cv-v1>AB12</cv-v1>", findex is 7 and lindex is 11, giving "AB12".
   		int findex = encString.indexOf( encPrefix ) + encPrefix.length() ;
   		int lindex = encString.indexOf( encSuffix ) ;
   		
   		if ( ( findex != -1 ) && ( lindex != -1 ) ) {
   			return encString.substring(findex, lindex);
   		} else {
   			return encString;
   		}
   	}

	private static String trimSmdPrefSuffix( String smdString ) {
		
		// For "<cvsm-v1>0A0B</cvsm-v1>", findex is 9 and lindex is 13, giving "0A0B".
		int findex = smdString.indexOf( smdPrefix ) + smdPrefix.length() ;
		int lindex = smdString.indexOf( smdSuffix ) ;
		
		if ( ( findex != -1 ) && ( lindex != -1 ) ) {
			return smdString.substring(findex, lindex);
		} else {
			return smdString;
		}
	}

	/**
	 * This is used by clients to get the clear text of a
	 * encrypted password.  
	 * 
	 * If <cv-v1></cv-v1> or <cvsm-v1></cvsm-v1>, then we will try to get 
	 * the clear text out of the string.
	 * 
	 * @param encPwd
	 * @return clear text password (or same password if the
	 * string did not start with either prefix)  
	 * @throws Exception
	 */
	public static String getClearText( String encPwd ) throws Exception {

	   		// null and empty values are returned unchanged.
	   		if ( (encPwd != null) &&
	   			 (! encPwd.equals("")) ) {
	   			
	   			if ( isClearPwd( encPwd ) ){
	   				return encPwd;
	   			} else if ( encPwd.startsWith( smdPrefix ) ) {
	   				
	   				// Smudged-only values need no key store: undoing the hex and the smudge is
	   				// enough.
	   				return SmudgedBytes.getClearTextPWstring( 
	   					Util.hexStringToByteArray( trimSmdPrefSuffix( encPwd ))) ;
	   				
	   			} else {
	   				// initialize ciphers
	   				initCiphers();
	   				
	   				// Steps run in reverse of writeEncPasswordToPropFile: strip the tags, hex to
	   				// bytes, unsmudge back to the Base64 text, then decrypt. initCiphers must run
	   				// first because decrypt uses the shared decryption cipher directly.
	   				String smudgedPwd = trimEncPrefSuffix ( encPwd );
	   				
	   				// smudgedPwd contains the the property value stripped to just hex
	   				byte[] tmp = Util.hexStringToByteArray( smudgedPwd );
	   				String unsmudgedPwd = SmudgedBytes.getClearTextPWstring( tmp ) ;
	   				
	   				return decrypt(unsmudgedPwd);
	   			}
	   		} else {
	   			return encPwd;
	   		}
	   }
	
	
    /**
     * Reads the file named by the KMIPConfigProperties system property on every call. The
     * cv.encryption.password value there must be in <cvsm-v1>hex</cvsm-v1> form. Once unsmudged,
     * it opens both the key store and the key under KEY_ALIAS.
     */
    private static Cipher createCipher( int cipherMode ) throws EncryptionException {

        Cipher cipher = null;

        try {
        	
            // ---------------------------------------------------------------------
            // grab configuration information and where to find the key store...
            // ---------------------------------------------------------------------
            Properties props = new Properties();
            String propsFile = System.getProperty("KMIPConfigProperties");
            Util.loadProperties( props, propsFile );
            
            // load boolean
            String usefipsStr = props.getProperty( PROP_USEFIPS );

            if ( usefipsStr != null ) {
            	usefips = Boolean.parseBoolean( usefipsStr );
            }

            // usefips can only turn the FIPS provider on; false keeps whatever provider was set
            // before.
            if ( usefips ) {
            	ENCRYPTION_PROVIDER = FIPS_ENCRYPTION_PROVIDER ;
            }
            // ---------------------------------------------------------------------
            // open keystore and load key
            // ---------------------------------------------------------------------

            // load the smudged keystore pw and trim away the <cvsm-v1> </cvsm-v1> prefix... 
            // make sure this returns us hex
            String obf_pwd = props.getProperty( PROP_ENCRYPTION_PASSWORD );

            obf_pwd = trimSmdPrefSuffix( obf_pwd );
            
            // MUST CONVERT OVER TO RAW BYTES
            byte[] raw_bytes = Util.hexStringToByteArray( obf_pwd );            
            String tmp = SmudgedBytes.getClearTextPWstring( raw_bytes );
            
            char[] cipherPassword = tmp.toCharArray();
            
            KeyStore ks  = KeyStore.getInstance( KEYSTORE_TYPE );
            keystoreFullPath = getKeystoreDir();
            // Forward slashes work with Java file APIs on Windows as well.
            keystoreFullPath = keystoreFullPath.replace('\\', '/');            
            
            File keyFile = new File( keystoreFullPath );
            
            if ( ! keyFile.exists() ) {
                throw new EncryptionException( ErrorMessages.getString( "keystore_missing", keystoreFullPath ) );
            }
            
            // the key store file is closed once loaded, also when load throws
            try ( FileInputStream keystoreFIS = new FileInputStream(  keystoreFullPath ) ) {
                ks.load( keystoreFIS, cipherPassword );
            }
            // used by encryption and decryption
            SecretKey secKey = (SecretKey)ks.getKey( KEY_ALIAS, cipherPassword );
            
            // The algorithm comes from the stored key and no mode or padding is given, so the
            // provider's defaults for that algorithm apply.
            String algo = secKey.getAlgorithm();

            // Create a Cipher object that encrypts or decrypts using the
            // specified keystore's algorithm.
            cipher = Cipher.getInstance( algo, ENCRYPTION_PROVIDER );
            
            // Initialize the Cipher with the requested mode and the key.
            cipher.init( cipherMode, secKey );
            
        } catch (Exception e) {
            throw new EncryptionException(e);
        }

        return cipher;
    }
	
   
    /**
     * Returns dir/keystore/<keystore>, where dir is the folder of the CredVault config file.
     * user.dir is used instead when that file does not exist. For example, a config file in
     * /opt/cv gives /opt/cv/keystore/pwdEncKeystore.jceks.
     */
    public static String getKeystoreDir()
    {
        String homeDir = null;
        
      try {
    	  
          String configFile = CredVaultUtil.getConfigLocation();
          File f = new File(configFile);
          if(f.exists())
          {
              homeDir = f.getParent();
          }           

          if(homeDir == null)
          {
              homeDir = System.getProperties().getProperty("user.dir");
          }
          // Making sure the homeDir ends with the file separator
          if((homeDir != null)&&(!homeDir.endsWith(File.separator)))
          {
              homeDir = homeDir + File.separator;
          }
      	
        } catch (Exception e){}
        
        return homeDir + KEYSTORE_DIR + File.separator + keystore;
    }
    
    /* ******************************************************************************************* */
    /* ******************************************************************************************* */
    /* Encrypt the given plain-text string
    /* ******************************************************************************************* */
    /* ******************************************************************************************* */

    /**
     * believe only value property store passwords...
     * 
     *   
     * @param  plainText Plaintext string to be encrypted
     * @return The encoded Base64 string of the encrypted data
     */
    public static String encrypt(String plainText) throws EncryptionException {

         if (plainText == null) { return null; }

         String encText = null;
         try {
        	 // The Base64 output is ASCII, so reading it back as UTF-8 text loses nothing.
        	 encText = new String(encrypt(plainText.getBytes(UTF8)), UTF8);
         } catch (UnsupportedEncodingException e) {
             // ignore this error since UTF8 is the standard
         }
         return encText;
    }

    /**
     * believe only value property store passwords... or maybe other...
     * 
     *    
     * @param  plainText Plaintext bytes to be encrypted
     * @return The base64 bytes encrypted content
     */
    public static byte[] encrypt(byte[] plainText) throws EncryptionException {

         if (plainText == null) { return null; }
         // Empty input comes back as is, not encrypted.
         if (plainText.length == 0) { return plainText; }

         // jceEncryption must have been created by initCiphers before this call.
         return encrypt(plainText, jceEncryption);

    }

    /**
     * believe only value property store passwords...
     * 
     *   
     * @param  plainText Plaintext bytes to be encrypted
     * @param  cipher Cipher used for service encryption
     * @return The base64 bytes of encrypted content
     */
    private static synchronized byte[] encrypt(byte[] plainText, Cipher cipher) throws EncryptionException {

         // Synchronized because the shared Cipher holds state between calls.
         byte[] cipherText = null;

         try {
              // Encrypt the bytes using a cipher
              cipherText = cipher.doFinal(plainText);
         } catch (Exception e) {
              // reinitialize cipher instances if an error occurs...
              if (jceEncryption.equals(cipher)) {
                   jceEncryption = null;
                   initCiphers();
              }
              throw new EncryptionException(e);
         }

         if (cipherText == null) { return null; }

         try {
         	// The result is Base64 text as UTF-8 bytes, not raw cipher bytes.
         	cipherText = Util.base64Encode( cipherText ).getBytes(UTF8);
          } catch (UnsupportedEncodingException e) {
             // ignore this error since UTF8 is the standard
          }
          return cipherText;
    }

    /* ******************************************************************************************* */
    /* ******************************************************************************************* */
    /* Instantiate the encryption Cipher objects
    /* ******************************************************************************************* */
    /* ******************************************************************************************* */

    /**
     * This method will initialize encryption and decryption Cipher objects for CV.
     *
     */
    private static void initCiphers() throws EncryptionException {

         // A cipher is created only while its field is null; once both exist this method does
         // nothing.
         try {
              if (jceEncryption == null) {
                   jceEncryption = createCipher( Cipher.ENCRYPT_MODE );
              }
              if (jceDecryption == null) {
                   jceDecryption = createCipher( Cipher.DECRYPT_MODE );
              }
         }
         catch (EncryptionException e) {
              // Catching exceptions from createCipher only.
        	 logger.error("Exception while initializing encryption ciphers", e);
              throw e;
         }
    }

    /* ******************************************************************************************* */
    /* ******************************************************************************************* */
    /* Decrypt the given string
    /* ******************************************************************************************* */
    /* ******************************************************************************************* */

    /**
     * Decrypt the given encrypted plain-text string.
     *   
     * @param  encryptedText BASE64 Encoded encrypted data to be decrypted
     * @return The decrypted text
     */
    public static String decrypt(String encryptedText) throws EncryptionException {

         if (encryptedText == null) { return null; }
         String decText = null;
         try {
              // Input is the Base64 text produced by encrypt, taken as UTF-8 bytes.
              decText = new String(decrypt(encryptedText.getBytes(UTF8)), UTF8);
         } catch (UnsupportedEncodingException e) { }
         return decText;
    }

    /**
     * Decrypt the given bytes
     * 
     *  
     * @param  encryptedText Encrypted bytes to be decrypted
     * @return The raw bytes that were encrypted
     */
    public static byte[] decrypt(byte[] encryptedText) throws EncryptionException {

         if (encryptedText == null) { return null; }
         if (encryptedText.length == 0) { return encryptedText; }

         return decrypt(encryptedText, jceDecryption);
    }

    /**
     * Decrypt the given encrypted bytes
     *
     *    
     * @param  cipherTextIn Encrypted bytes to be decrypted
     * @param  cipher Cipher used for decryption
     * @return The raw bytes that were encrypted
     */
    private static synchronized byte[] decrypt(byte[] cipherTextIn, Cipher cipher) throws EncryptionException {

         byte[] recoveredText = null;
         byte[] cipherText = null;

         try {

              // Base64 is decoded first, then doFinal recovers the plain bytes.
              cipherText = Util.base64Decode(new String(cipherTextIn, UTF8));
              recoveredText = cipher.doFinal(cipherText);
         } catch (Exception e) {
              // reinitialize cipher instances...
              if (jceDecryption.equals(cipher)) {
                    jceDecryption = null;
                    initCiphers();
                    throw new EncryptionException(e);
              }
          }
          return recoveredText;
    }

    

}
