/*
 * Background service that copies the first reader account from the cursor HomeActivity leaves in
 * the Controller into application state. onStart reads the first row's second and third columns as
 * the username and password and saves them under the /AccountActivity keys. The cursor is closed
 * in finally. Any failure, including a null or empty cursor, is swallowed, and nothing is saved
 * then.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.ApplicationState;

public class ReaderService extends Service {
 	private Controller controller;
 	private ApplicationState state;
 	
 		@Override
 	  public void onStart(Intent arguments, int startId) {
 	    super.onStart(arguments, startId);
 	    controller = Controller.getController();
 	    Cursor cursor = null;
 	    try{
 		    // This is the same cursor launchReaderService queried and passed to the controller.
 		    cursor = controller.getQuery();
 		    String userColumn = cursor.getColumnName(1);
 		    String passWordColumn=cursor.getColumnName(2);
 		    cursor.moveToFirst();
 		    String username = cursor.getString(cursor.getColumnIndex(userColumn));
 		    String password = cursor.getString(cursor.getColumnIndex(passWordColumn));
 		    controller = Controller.getController();
 			state = controller.getApplicationState();
 			state.setGlobalString("/AccountActivity/User", username);
 			state.setGlobalString("/AccountActivity/Password", password);
 			state.save(); 
 		     }catch(Exception e){	
 		         	
 		         }finally{
 		        	 // Runs on both success and failure, so the cursor is closed even after an
 		        	 // exception.
 		        	 if (cursor != null) cursor.close();
 		         }
 		    
 	  }
 		
 		
 		public void onCreate(Bundle savedInstanceState){
 			super.onCreate();
 			 try{			   
 				    Cursor cursor = controller.getQuery();
 				    String userColumn = cursor.getColumnName(1);
 				    String passWordColumn=cursor.getColumnName(2);
 				    cursor.moveToFirst();
 				    String username = cursor.getString(cursor.getColumnIndex(userColumn));
 				    String password = cursor.getString(cursor.getColumnIndex(passWordColumn));
 				    controller = Controller.getController();
 					state = controller.getApplicationState();
 					state.setGlobalString("/AccountActivity/User", username);
 					state.setGlobalString("/AccountActivity/Password", password);
 					state.save(); 
 					cursor.close();   
 				}catch(Exception e){	
 				         		
 				}
 	  }

 		@Override
 		public IBinder onBind(Intent intent) {			
 			// Returns null, so clients cannot bind to this service; it only runs through
 			// startService.
 			return null;
 		}

 		}
