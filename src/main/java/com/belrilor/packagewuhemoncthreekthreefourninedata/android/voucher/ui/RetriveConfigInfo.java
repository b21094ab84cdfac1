/*
 * Reads the bundled R.raw.config XML and copies the text of four known top-level elements into
 * application state. run() is empty; HomeActivity subclasses this class so that its thread calls
 * configInformation.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui;

import nanoxml.XMLElement;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;

public class RetriveConfigInfo implements Runnable{	
	private Controller controller;
	
	RetriveConfigInfo(Controller controller){
		this.controller = controller;		
		
		}
	/**
	 * Element names match case-insensitively. For example, a TopicUrl element containing x sets
	 * /AccountActivity/TopicUrl to x. Unknown elements are ignored, and a repeated element
	 * overwrites the earlier value. A parse error is swallowed, and values set before it stay in
	 * place.
	 */
	public void configInformation() {
		InputStream in = controller.getCurrentActivity().getResources().openRawResource(R.raw.config); 
		      try {
		    	  		XMLElement xml = new XMLElement(new Hashtable(),true,true);					
		    			Reader r = new InputStreamReader(in, "UTF-8");
		    			xml.parseFromReader(r);
		    	  		 Enumeration e =xml.enumerateChildren();
		    	  		 while(e.hasMoreElements()){
		                  XMLElement child = (XMLElement) e.nextElement();	                    
		                  String childName = child.getName();
		                  String childContent = child.getContent();
		                  if(childName.equalsIgnoreCase("control")){               	  
		                	  controller.getApplicationState().setGlobalString("/AccountActivity/ControlString",childContent);
		                	  }else if(childName.equalsIgnoreCase("defaultdocid")){      
		                		  controller.getApplicationState().setGlobalString("/AccountActivity/DefaultDocId",childContent);
			                	  }else if(childName.equalsIgnoreCase("topicurl")){      
			                		  controller.getApplicationState().setGlobalString("/AccountActivity/TopicUrl",childContent);
				                	  }else if(childName.equalsIgnoreCase("elementid")){      
				                		  controller.getApplicationState().setGlobalString("/AccountActivity/ElementId",childContent);
				                	  }
		                
		                  }}catch (Exception e) {
		    			} finally {
		    				// The stream is closed whether or not parsing succeeded.
		    				try {
		    					in.close();
		    				} catch (Exception e) {
		    				}
		    			}
	}	  

	@Override
	public void run() {		
	}

}
