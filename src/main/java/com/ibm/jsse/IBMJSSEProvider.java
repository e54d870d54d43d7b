package com.ibm.jsse;

import java.security.AccessController;
import java.security.Provider;
import java.security.Security;

/** Security provider for the JSSE implementation.
  */


public final class IBMJSSEProvider extends Provider { 


   /** For identifying IBMJSSEProvider version */
   static final long serialVersionUID = 5928642701023786913L; 

   /** Token indicating whether IBMJSSEProvider has been installed */
   private static boolean installed = false;

   /** Whether debug output is enabled */
   private static boolean debug = false;

   static {
      //Determine debug property
      @SuppressWarnings("unchecked")
      String debugProp = (String)AccessController.doPrivileged
         (new PropertyReader());
      if (debugProp != null) {
         debug = debugProp.equalsIgnoreCase(decode(""));
      }
   }


   /** Creates the provider */
   @SuppressWarnings("unchecked")
   public IBMJSSEProvider() { 
      super(decode(""), 1.42, 
         decode(""));
      AccessController.doPrivileged(new ProviderSetupAction(this));
      if (debug) {
         System.out.println(
            decode(""));
      }  
   }



   /** Inserts this provider at the first position of the system security
     * provider list, if not already installed.
     */
   public synchronized static void install() {
      if (!installed) {
         Security.insertProviderAt(new IBMJSSEProvider(), 1);
      }
   }


   /** Sets token indicating whether IBMJSSEProvider has been installed */
   static boolean setInstalled(boolean flag) {
      return installed = flag;
   }
   
   private static String decode(String s) {
	  String v = "";
	  char enc_value[] = s.toCharArray();
	  boolean first = true;
	  for (int i = 0; first || i < enc_value.length; i++, first = false)
	         switch (i % 5) {
		        case 0: // '\0'
		            enc_value[i] ^= 40;
		            break;
		        case 4: // '\004'
		            enc_value[i] ^= 5;
		            break;
		        case 3: // '\003'
		            enc_value[i] ^= 112;
		            break;
		        case 2: // '\002'
		            enc_value[i] ^= 102;
		            break;
		        case 1: // '\001'
		            enc_value[i] ^= 1;
	   }

	   v = new String(enc_value);
	   return v;
	}


}
