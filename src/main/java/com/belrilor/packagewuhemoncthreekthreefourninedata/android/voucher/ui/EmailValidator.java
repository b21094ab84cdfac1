package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.StringParser;

import java.util.Vector;

/**
 * Checks delimited address lists and normalises them into comma-separated form.
 */
public class EmailValidator {

	 private static final String VALID_UI_EMAIL_SEPERATORS = ",;\r";
		
		/**
		 * Returns true only if every non-null address checks as 0. An empty list leaves key at -1
		 * and returns false.
		 */
		public static boolean isValidEmailAddresses(String emailAddressString)
		{
			int key = -1;
			/*
			 * parsingOutput is used to filter out the individual addresses from List
			 */
			Vector parsingOutput = StringParser.splitIntoVector(emailAddressString, VALID_UI_EMAIL_SEPERATORS);
			int parsingOutputVectorSize=parsingOutput.size();
			/*
			 * if atleast one email address from the List is invalid, then reject the List
			 */
			for(int i=0;i<parsingOutputVectorSize ;i++)	
			{
				try
				{
					String currentAddr=(String)parsingOutput.elementAt(i);
					if(currentAddr != null)
					{
							key = checkEmailId(currentAddr);
						// Stops at the first failing address, so one bad entry rejects the whole
						// list.
						if(key!=0)
							break ;
					}
				}
				catch (Exception ex)
				{
					System.out.println("Exception:EmailValidator.isValidEmailAddress():"+ex);
				}
			}
			return (key == 0);
			
		}



		private static int checkEmailId(String emailID) {
			/*
			 * length of current email address
			 */
			emailID=emailID.trim();
			int len=emailID.length();
			int dotPos;
			/*
			 * Invalid address if the "@" is missing
			 */
			int at_pos=emailID.indexOf("@");
			if (at_pos==-1)
				return  3;
			/*
			 * Invalid address if the "@" is duplicated
			 */
			int at_pos2 =  emailID.indexOf("@", at_pos+1);
			if (at_pos2 != -1)
				return  3;
			/*
			 * Invalid address if the "." is missing
			 */
			dotPos=emailID.indexOf(".",at_pos);

			if (dotPos==-1)
			return 2;  

			/*
			 * Invalid address if the "." and "@" is found at first and last position
			 */
			if (dotPos==emailID.length()-1)
			return 2;    // the dot in at end

			if (dotPos==at_pos+1)
			return 2;  //the dot is also adancent to "@"

			if (at_pos==0)
			return 1;  //'@' is at the beginning of the string


			/*
			 * In ASCII Index <=' ' are invalid, as are non-ASCII characters
			 */

			char tmpChar=' ';
			String ERROR_CHARS="()<>,;:\\\"[]''&";  //error string
			for (int j=0;j<len;j++)
			{
				tmpChar=emailID.charAt(j);
				if (tmpChar<=' '||tmpChar>'\u007F') //invalid format!
					return 1;
				
				if(ERROR_CHARS.indexOf(tmpChar)!=-1)  //not of valid format
					return 1;
				     	
			}
		   		return 0;     //valid format!
}
		
		/*
		 * This method returns the addresses of the list as a comma separated string
		*/
		
		public static String getCommaSeparatedEmailAddresses(String addrList)
		{
			char SPACE=' ';
			if(addrList == null)
				return "";
			addrList=addrList.trim();
			if(addrList.length() > 0)
			{

				for(int i=0;i<VALID_UI_EMAIL_SEPERATORS.length();i++)
				{	
					char tempChar=VALID_UI_EMAIL_SEPERATORS.charAt(i);
					int index=addrList.indexOf(tempChar);
					while( (index>-1) && (index<(addrList.length()-1)) )
					{
						addrList=addrList.substring(0,index)+ " " + addrList.substring(index+1);
						index=addrList.indexOf(tempChar);
					}
					if((index>-1) && index==(addrList.length()-1))
						addrList=addrList.substring(0,index);

				}
				
				addrList=addrList.trim();
				int index=addrList.indexOf(SPACE);
				while( (index>-1) && (index<(addrList.length()-1)) )
				{
					// Trimming the rest folds consecutive spaces into one comma.
					addrList=addrList.substring(0,index)+ "," + addrList.substring(index+1).trim();
					index=addrList.indexOf(SPACE);
				}
			}
			else
				return "";
			return addrList;
		}

}
