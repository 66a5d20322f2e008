/*
 * Switches relays on a remote network device over TCP from a grid of sixteen on-screen buttons,
 * and keeps their labels and connection settings in a text file on external storage. A button
 * press builds a four-character command in dataPass and starts a SendThread, which opens a new
 * outbound connection and writes that command as one line. Replies come in on a ServerSocket that
 * ServerThread listens on. Each accepted connection is read by a CommunicationThread, which posts
 * every line to the UI thread as an updateUIThread that recolors the matching button. The shared
 * flag start gates both sending and reading; the Connect button sets it, and it is cleared on
 * disconnect or when the listening socket fails. button_names holds labels and settings in fixed
 * slots that match the lines of the file, so the slot layout and the file layout must change
 * together.
 */
package com.bravafen.ar16remotea;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Enumeration;

//AR-16 Network Relay

public class MainActivity extends Activity 
{
	
	   /**
	    * textOne shows the local and remote address and ports and is rebuilt after each setting
	    * change; textTwo shows the last command handed to a SendThread.
	    */
	   private TextView textOne, textTwo, textFour;  
	   /**
	    * Relay number just before the first visible button: one of 0, 16, 32 … 112, so on-screen
	    * button i stands for relay RelayRange+i, which runs from 1 up to 128.
	    */
	   private int RelayRange=0;
	   /**
	    * strWrite is the full file text assembled in PopWindow before it is handed to
	    * writeFileOnSDCard; fileName is set to the label file name before each read or write.
	    */
	   String strWrite="";
	   String fileName="";
	   /**
	    * promptString is the heading PopWindow shows for a connection setting; pw2Text is the body
	    * PopWindow2 shows, set by the help and about menu items just before the call.
	    */
	   String promptString="";
	   /**
	    * testString keeps the last three characters of the latest received line, which decide in
	    * updateUIThread how that line is handled.
	    */
	   String testString="";
	   String testString2="";
	   String testString3="";
	   String pw2Text="";
	   String dummy="";
       /**
        * relay is the relay number parsed from the latest EOK or DOK reply and relayb is its
        * position among the visible buttons; both are written in updateUIThread and read by
        * SetBtnColor.
        */
       int relay=0;
       int relayb=0;
	   /**
	    * Selects the button_names slot that PopWindow edits: 1 to 16 for button labels, 21 for the
	    * local port, 22 for the remote host and 23 for the remote port.
	    */
	   int butNum=0;
       int butColor=0;
       /**
        * Width and height of the PopWindow2 popup, read from string resources before each call.
        */
       int SizeW=0;
       int SizeH=0;
       private ServerSocket serverSocket;
       /**
        * On/off memory per on-screen position, 1 to 16 for relay buttons and 17 for Connect. It
        * decides whether the next press sends E or D, and it is indexed by button position, not by
        * relay number, so a range change does not reset it.
        */
       private int[] toggle = new int[20];
       /**
        * Last reported state per relay number, with indices 1 to 128 in use: 0 not yet reported
        * (yellow), 1 confirmed de-energized (green), 2 confirmed energized (red). Replies set it
        * and the Refresh button clears it back to 0.
        */
       public int[] RelayState=new int[150];
	   /**
	    * LOCALIP is shown in the status text and is overwritten by getLocalIpAddress. LOCALPORT is
	    * the port ServerThread listens on for replies; REMOTEIP and REMOTEPORT are where each
	    * SendThread connects.
	    */
	   public String LOCALIP="192.168.1.0";
	   public int LOCALPORT=1723;
	   public String REMOTEIP="192.168.1.25";
	   public int REMOTEPORT=1723;
	   /**
	    * dataPass is written by the UI thread, and each SendThread takes its value when it is
	    * created. It holds the next command to send.
	    */
	   public String dataPass = "StartUp";  
	   /**
	    * Shared gate across threads: SendThread sends and CommunicationThread reads only while it
	    * is true. Connect sets it, while Disconnect and a failing accept in ServerThread clear it.
	    */
	   public boolean start = true;
	   /**
	    * Slot layout, which is also the line layout of the label file: 1 to 16 button labels, 17
	    * RelayRange, 21 local port, 22 remote host, 23 remote port. onCreate fills 18 to 20 and 24
	    * to 27 with "0", and file line n always lands in slot n.
	    */
	   String[] button_names = new String[200];
	   /**
	    * Texts that LabelRelays puts on buttons 1 to 16; index 0 is unused.
	    */
	   String[] button_r = new String[50];	   
	   /**
	    * Created in onCreate on the UI thread, so runnables posted to it from CommunicationThread
	    * run on the UI thread, where views may be changed.
	    */
	   Handler updateConversationHandler;
	   Thread serverThread = null;
       /**
        * Holds only the latest SendThread; each earlier one runs to its end without a reference
        * being kept.
        */
       Thread sendThread;

         
	/**
	 * Maps each menu item to an action. Items 1 to 3 open PopWindow for a connection setting
	 * (slots 21 to 23). Items 4 to 11 pick a block of sixteen relays and relabel. Items 12 to 27
	 * open PopWindow for button labels 1 to 16. Item 28 reloads the file, and the two prefs items
	 * show a text popup.
	 */
	@Override  
	public boolean onOptionsItemSelected(MenuItem item) 
	{     		
	   switch(item.getItemId())
	   {  
		   case R.id.item1:
		      promptString = "Local Port";
		      butNum=21;
		      PopWindow();		 
		      break;
		   case R.id.item2:
		      promptString = "Remote IP";
		      butNum=22;
		      PopWindow();
		      break;
		    case R.id.item3:
			  promptString = "Remote Port";
		      butNum=23;
		      PopWindow();
		      break;
	      case R.id.item4:			   
		      // Picking a range relabels at once, with the stored names for range 0 and generated
		      // "Relay N" names otherwise, and colors from RelayState. The range reaches the file
		      // only when a later PopWindow save writes slot 17.
		      RelayRange=0;
		      LabelRelays();
		      break;  
	      case R.id.item5:
		      RelayRange=16;
		      LabelRelays();
		      break;
	      case R.id.item6:
		      RelayRange=32;
			  LabelRelays();
		      break;
	      case R.id.item7:
		      RelayRange=48;
			  LabelRelays();
			  break;
	      case R.id.item8:
		      RelayRange=64;
			  LabelRelays();
			  break;
	      case R.id.item9:
		      RelayRange=80;
		      LabelRelays();
			  break;
	      case R.id.item10:
		      RelayRange=96;
			  LabelRelays();
			  break;
	      case R.id.item11:
		      RelayRange=112;
		      LabelRelays();
			  break;
	      case R.id.item12:
		      // Slot 1 is the label of on-screen button 1 whatever RelayRange is; the prompt in
		      // PopWindow shows the relay number RelayRange+1 that the button currently drives.
		      butNum=1;
		      PopWindow();		 
			  break;
	      case R.id.item13:
		      butNum=2;
		      PopWindow();		 
			  break;
	      case R.id.item14:
		      butNum=3;
		    	  PopWindow();		 
			  break;
	      case R.id.item15:
		      butNum=4;
		      PopWindow();		 
			  break;
	      case R.id.item16:
		      butNum=5;
		      PopWindow();		 
			  break;
	      case R.id.item17:
		      butNum=6;
		      PopWindow();		 
			  break;	
	      case R.id.item18:
		      butNum=7;
		      PopWindow();		 
			  break;
	      case R.id.item19:
		      butNum=8;
		      PopWindow();		 
			  break;
	      case R.id.item20:
		      butNum=9;
		      PopWindow();		 
			  break;	
	      case R.id.item21:
		      butNum=10;
		      PopWindow();		 
			  break;
	      case R.id.item22:
		      butNum=11;
		      PopWindow();		 
			  break;
	      case R.id.item23:
		      butNum=12;
		      PopWindow();		 
			  break;	
	      case R.id.item24:
		      butNum=13;
		      PopWindow();		 
			  break;
	      case R.id.item25:
		      butNum=14;
		      PopWindow();		 
			  break;
	      case R.id.item26:
		      butNum=15;
		      PopWindow();		 
			  break;	
	      case R.id.item27:
		      butNum=16;
		      PopWindow();		 
			  break;  
	      case R.id.item28:
		      // Reloads every slot present in the file. On failure, readFileOnSDCard sets slot 17
		      // to "0", so the range below falls back to 0.
		      readFileOnSDCard();
		      int RelayRangeFile=0;
		      try
		      {
		      // Slot 17 holds the saved range. A value that is not a whole number leaves
		      // RelayRangeFile at 0, and the checks below then turn that into range 0.
		      RelayRangeFile = Integer.parseInt(button_names[17]);
		      }
		      catch(Exception ex)
		      {
		    	  RelayRange=0;
		      }
		      // Only the multiples of 16 from 16 to 112 are kept; anything else, such as 20 or
		      // 128, gives 0. This keeps RelayRange+16 at or below 128, the highest relay
		      // RelayState is cleared for.
		      if(RelayRangeFile==16||RelayRangeFile==32||RelayRangeFile==48||RelayRangeFile==64)
		      {
		    	  RelayRange=RelayRangeFile;
		      }
		      else if(RelayRangeFile==80||RelayRangeFile==96||RelayRangeFile==112)
		      {
		    	  RelayRange=RelayRangeFile;
		      }
		      else
		      {
		    	  RelayRange=0;
		      }  
		      // LabelRelays2 shows the stored names and resets every button to yellow, even when
		      // the loaded range is not 0.
		      LabelRelays2();
		      break;
	      case R.id.item_prefs4:			   
			   // Help text shown read-only; its popup size comes from the popup1 string resources
			   // below.
			   pw2Text="Use the settings menu to enter the Local and Remote Port numbers\r\n"
					  +"The Remote IP may be an IP address or a Domain (ie: www.sample-devices.example)\r\n"
					  +"Press the Connect button to open communication with remote server\r\n"
			          +"To energize a relay...... touch the button (turns Red)\r\n"
					  +"To de-energize a relay... touch the button again (turns Green)\r\n"
	                  +"To change the button name... touch Set Button Labels (on menu)\r\n"
	                  +"To change the relay range\r\n"
			          +"      touch Set Relay Range (on menu)\r\n"
			          +"To load button names from a file... touch Set Button Labels then\r\n"
			          +"      touch Load Button File (on bottom)\r\n\r\n"
			          +"Note: the button file is located on your SD card in folder EECI and is\r\n"
			          +"      created when the first button name is changed.\r\n"
			          +"      The button file name must be AR-ButtonN.txt and\r\n"
			          +"      you may create or edit this file on your desktop computer using\r\n"
			          +"      Notepad... then copy to the EECI folder on your tablet.\r\n\r\n"
	                  +"This App is for the AR-8 AR-16 ADC-4 ADC-16 STA-16 and EX cards\r\n"
		              +"For support, please visit our Website:  http://www.sample-devices.example\r\n"  
		              +"      or call us at (555) 010-0199\r\n\r\n"
		              +"         Sample Devices Co.   Anytown, USA\r\n\r\n\r\n\r\n\r\n";
			   // Integer.valueOf throws NumberFormatException if these resources do not hold whole
			   // numbers.
			   SizeW=Integer.valueOf(getString(R.string.popup1_width));
			   SizeH=Integer.valueOf(getString(R.string.popup1_height));
			   PopWindow2(); 
			   break;
		   case R.id.item_prefs6:  
               // About text, shown in a popup sized by the popup2 string resources.
               pw2Text="AR-16 Network Relay - Version 1.0.0.19\r\n"
			          +"Copyright 2018-2021\r\n"
			          +"Sample Devices Co.\r\n"
			          +"All Rights Reserved.\r\n"
			          +"SDC is a registered trademark of\r\n"
			          +"Sample Devices Co.\r\n"
			          +"www.sample-devices.example"; 
               SizeW=Integer.valueOf(getString(R.string.popup2_width));
			   SizeH=Integer.valueOf(getString(R.string.popup2_height));
			   PopWindow2(); 
			   break;
		   default:
		   // Unhandled items go to the default handling, the only path that may return something
		   // other than true.
		   return super.onOptionsItemSelected(item);
		}
		return true;
	
	}
	
	/**
	 * Shows an edit popup over a dimming layer for the slot chosen by butNum, prefilled with its
	 * current text. OK checks the text, applies a connection setting, rewrites the whole label
	 * file and relabels the buttons; Cancel only hides the popup. butNum is read again when OK is
	 * pressed, not copied when the popup opens.
	 */
	public void PopWindow ()
	{
		RelativeLayout back_dim_layout = findViewById(R.id.bac_dim_layout);
		// The dim layer is made visible here and hidden again by both the OK and the Cancel
		// handler.
		back_dim_layout.setVisibility(View.VISIBLE);
	    LayoutInflater layoutInflater 
	     = (LayoutInflater)getBaseContext()
	      .getSystemService(LAYOUT_INFLATER_SERVICE);  
	   View popupView = layoutInflater.inflate(R.layout.pop_up, back_dim_layout, false);  
	   // Fixed size of 500 by 300 pixels, unlike PopWindow2, which takes its size from SizeW and
	   // SizeH.
	   final PopupWindow popupWindow = new PopupWindow(
	    popupView, 500, 300); 
	   TextView textThree = popupView.findViewById(R.id.textView3);	   
	   final EditText editOne = popupView.findViewById(R.id.editText1);
	   // Setting slots show the prompt chosen by the menu. Label slots show the relay number the
	   // button drives; for example, butNum 3 with RelayRange 32 shows "Relay 35".
	   if(butNum==21||butNum==22||butNum==23)
	   {
		   textThree.setText(promptString);
		   editOne.setText(button_names[butNum]);
	   }
	   else
	   {
	      textThree.setText("Relay "+Integer.toString(RelayRange+butNum));
	      editOne.setText(button_names[butNum]);
	   }
	   popupWindow.setTouchable(true);
	   // Focusable lets the EditText inside the popup take keyboard input.
	   popupWindow.setFocusable(true);    
	    Button btnDismiss = popupView.findViewById(R.id.dismiss);
	    btnDismiss.setOnClickListener(new Button.OnClickListener(){
		@Override
		public void onClick(View v) {
        String editedText = editOne.getText().toString(); 
	    // The entered text is what gets stored in button_names[butNum], unless a check below
	    // replaces it with its message.
	    button_names[butNum]=editedText;
	    // The file is read back line by line, so a CR or LF would split an entry and shift every
	    // later slot on reload; such text is replaced by a message instead.
	    for(int i=0;i<editedText.length();i++) 	
	    {	
	       char c=editedText.charAt(i);
	       if(c=='\r'||c=='\n')
	           button_names[butNum]="carriage return not allowed!";
	    } 
	    // A 31-character entry is replaced as well. This check runs last, so its message wins when
	    // both checks apply.
	    if(editedText.length()>30) 	    
	   	{
	   		button_names[butNum]="too long!";
	   	}
	    if(butNum==21)
	    {
	        // A port that is not a whole number keeps the previous one, in the file too.
	        LOCALPORT=readPort(21,LOCALPORT);	          
	    }
	    if(butNum==22)
	    {
	        // The host is kept as typed; SendThread resolves it again on each send.
	        REMOTEIP=button_names[22];	          
	    }
	    if(butNum==23)
	    {
	        REMOTEPORT=readPort(23,REMOTEPORT);	          
	    }
	    // The status text is rebuilt so the new setting shows at once.
	    textOne.setText("L IP:"+LOCALIP+"\nL PT:"+LOCALPORT+"\nR IP:"+REMOTEIP+"\nR PT:"+REMOTEPORT);
	    back_dim_layout.setVisibility(View.GONE);
	    // strWrite starts empty on each save, so the file holds only the current slots.
	    strWrite="";
	    // The file gets 26 lines: button_names[1] through [26], each ending in CRLF, followed by
	    // RelayRange as line 27. RelayRange also goes into button_names[17], so line 17 holds the
	    // range that onCreate and Load Button File read back.
	    button_names[17]=Integer.toString(RelayRange);
	    for(int i=1;i<27;i++)
	    {
	       strWrite=strWrite+button_names[i]+"\r\n";
	    }
		strWrite=strWrite+Integer.toString(RelayRange)+"\r\n";
        fileName="AR-ButtonN.txt";
        // The file is rewritten on every OK, including setting changes, so ports and host are read
        // back by the next onCreate.
        writeFileOnSDCard(strWrite,fileName);
        // Puts the stored names back on the buttons and resets all of them to yellow.
        LabelRelays2();  
	    popupWindow.dismiss();
		}  
	   });  
	    Button btnCancel = popupView.findViewById(R.id.cancel);
	    btnCancel.setOnClickListener(new Button.OnClickListener(){
		@Override
		public void onClick(View v) {    
	    back_dim_layout.setVisibility(View.GONE);
	    popupWindow.dismiss();
		}});
	    // button1 only supplies the window token; Gravity.CENTER places the popup in the middle of
	    // the screen.
	    popupWindow.showAtLocation((View) findViewById(R.id.button1), Gravity.CENTER, 0, 0);
	}
	 
	/**
	 * Shows pw2Text read-only in a popup of SizeW by SizeH pixels over the dim layer, so callers
	 * set all three fields first. Its OK button hides both the popup and the layer.
	 */
	public void PopWindow2 ()
	{
		RelativeLayout back_dim_layout = findViewById(R.id.bac_dim_layout);
		back_dim_layout.setVisibility(View.VISIBLE);
		LayoutInflater layoutInflater 
		 = (LayoutInflater)getBaseContext()
		  .getSystemService(LAYOUT_INFLATER_SERVICE);  
		View popupView = layoutInflater.inflate(R.layout.pop_up2, back_dim_layout, false);  
		final PopupWindow popupWindow = new PopupWindow(
		 popupView, SizeW, SizeH); 
		TextView textFour = popupView.findViewById(R.id.textView4);
        textFour.setText(pw2Text);
        Button btnDismiss = popupView.findViewById(R.id.ok);
        btnDismiss.setOnClickListener(new Button.OnClickListener(){
        @Override
        public void onClick(View v) {
        back_dim_layout.setVisibility(View.GONE);
        popupWindow.dismiss();
        }
       });
       popupWindow.showAtLocation((View) findViewById(R.id.button1), Gravity.CENTER, 0, 0);
	}	

	/**
	 * Replaces the named file in the EECI folder of external storage with strWrite, creating the
	 * folder if needed, and reports the result in a toast. Any exception, such as a denied storage
	 * permission, ends in the failure toast.
	 */
	public void writeFileOnSDCard(String strWrite, String fileName) 
	{
		try 
		{
			String fullPath=Environment.getExternalStorageDirectory().getPath();
			File eeciDir = new File(fullPath+File.separator+"/EECI/");
			// mkdirs does nothing when the folder already exists. Its result can be ignored,
			// because a missing folder makes the stream below throw.
			eeciDir.mkdirs();	    
			File myFile = new File(fullPath+File.separator+"/EECI/"+fileName);
			// FileOutputStream without an append flag truncates the file, so each save replaces it
			// whole.
			FileOutputStream fOut = new FileOutputStream(myFile);
			OutputStreamWriter myOutWriter =new OutputStreamWriter(fOut);
			myOutWriter.append(strWrite);
			myOutWriter.close();
			fOut.close();
			Toast.makeText(this, "File Saved!", Toast.LENGTH_LONG).show();
		} 
		catch (Exception e) 
		{
			Toast.makeText(this,"Unable to Save File! Check Permissions "+
			                             "(under Settings/Apps/AR-16 Network Relay)", 
			                             Toast.LENGTH_LONG).show();
		}
	} 

	/**
	 * Reads AR-ButtonN.txt line by line into button_names starting at slot 1, so line n fills slot
	 * n; slots past the file's last line keep their values. If the file cannot be opened or read,
	 * it shows a toast, relabels with LabelRelays and sets slot 17 to "0", so callers fall back to
	 * range 0.
	 */
	public void readFileOnSDCard() 
	{	
		fileName="AR-ButtonN.txt";
		try 
		{
			String fullPath=Environment.getExternalStorageDirectory().getPath();
			File myFile = new File(fullPath+File.separator+"/EECI/"+fileName);
			int i=1;
			InputStream instream = new FileInputStream(myFile);
			if (instream != null) 
			{
				InputStreamReader inputreader = new InputStreamReader(instream);
				BufferedReader buffreader = new BufferedReader(inputreader);
				String line = "";
				// readLine strips the CRLF that PopWindow wrote, so each slot gets back exactly
				// its saved text.
				while (( line = buffreader.readLine()) != null) 
				{
					button_names[i]=line;
					i++;
	    		}
				buffreader.close();
			}
		} 
		catch (Exception e) 
		{
			Toast.makeText(this, "Unable to Load File! Check Permissions "+
			                       "(under Settings/Apps/AR-16 Network Relay)", 
					               Toast.LENGTH_LONG).show();	
			// Labels are refreshed before slot 17 is reset, so LabelRelays here still uses the
			// current RelayRange.
			LabelRelays();
			button_names[17]="0";	
		}	
	}
	 
	/**
	 * Labels the sixteen buttons for the current RelayRange and colors each from
	 * RelayState[RelayRange+i]. Range 0 shows the stored names; any other range shows generated
	 * labels, so range 48 gives "Relay 49" to "Relay 64".
	 */
	public void LabelRelays()
	{
		Button relay1=findViewById(R.id.button1);	
		Button relay2=findViewById(R.id.button2);
		Button relay3=findViewById(R.id.button3);
		Button relay4=findViewById(R.id.button4);
		Button relay5=findViewById(R.id.button5);
		Button relay6=findViewById(R.id.button6);
		Button relay7=findViewById(R.id.button7);
		Button relay8=findViewById(R.id.button8);
		Button relay9=findViewById(R.id.button9);
		Button relay10=findViewById(R.id.button10);
		Button relay11=findViewById(R.id.button11);
		Button relay12=findViewById(R.id.button12);
		Button relay13=findViewById(R.id.button13);
		Button relay14=findViewById(R.id.button14);
		Button relay15=findViewById(R.id.button15);
		Button relay16=findViewById(R.id.button16);
	    if(RelayRange==0)
	    {
	       
	       for(int i=1;i<17;i++)
	       {
	           button_r[i]=button_names[i];		
	       }
        }
	    else
	    {
		   for(int i=1;i<17;i++)
	       {
	           button_r[i]="Relay "+Integer.toString(RelayRange+i);	 		
	       }
		}
	       relay1.setText(button_r[1]);
	       relay2.setText(button_r[2]);
	       relay3.setText(button_r[3]);
	       relay4.setText(button_r[4]);
	       relay5.setText(button_r[5]);
	       relay6.setText(button_r[6]);
	       relay7.setText(button_r[7]);
	       relay8.setText(button_r[8]);
	       relay9.setText(button_r[9]);
	       relay10.setText(button_r[10]);
	       relay11.setText(button_r[11]);
	       relay12.setText(button_r[12]);
	       relay13.setText(button_r[13]);
	       relay14.setText(button_r[14]);
	       relay15.setText(button_r[15]);
	       relay16.setText(button_r[16]);
	       //                    set colors for each relay
		    for(int i=1;i<17;i++)
		    {
		       // Button i shows relay RelayRange+i: yellow for state 0, red for 2, green for 1. A
		       // state other than these three leaves the background as it was.
		       if(i==1)
		       {
		    	  if(RelayState[RelayRange+i]==0)
		    	      relay1.setBackgroundResource(R.drawable.byel);
		          if(RelayState[RelayRange+i]==2)
		    	     relay1.setBackgroundResource(R.drawable.bred);
		          if(RelayState[RelayRange+i]==1)
			         relay1.setBackgroundResource(R.drawable.bgrn);
	           }
		      if(i==2)
		      {
			     if(RelayState[RelayRange+i]==0)
			    	 relay2.setBackgroundResource(R.drawable.byel);
			     if(RelayState[RelayRange+i]==2)
			    	 relay2.setBackgroundResource(R.drawable.bred);
			     if(RelayState[RelayRange+i]==1)
				     relay2.setBackgroundResource(R.drawable.bgrn);
		      }
		      if(i==3)
		      {
				 if(RelayState[RelayRange+i]==0)
				    relay3.setBackgroundResource(R.drawable.byel);
				 if(RelayState[RelayRange+i]==2)
				    relay3.setBackgroundResource(R.drawable.bred);
				 if(RelayState[RelayRange+i]==1)
					relay3.setBackgroundResource(R.drawable.bgrn);
		      }
		      if(i==4)
		      {
			     if(RelayState[RelayRange+i]==0)
				    relay4.setBackgroundResource(R.drawable.byel);
				 if(RelayState[RelayRange+i]==2)
				    relay4.setBackgroundResource(R.drawable.bred);
				 if(RelayState[RelayRange+i]==1)
					relay4.setBackgroundResource(R.drawable.bgrn);
		      }
			   if(i==5)
			   {
				  if(RelayState[RelayRange+i]==0)
					relay5.setBackgroundResource(R.drawable.byel);
				  if(RelayState[RelayRange+i]==2)
					 relay5.setBackgroundResource(R.drawable.bred);
				  if(RelayState[RelayRange+i]==1)
					 relay5.setBackgroundResource(R.drawable.bgrn);
			  }
			  if(i==6)
			  {
				 if(RelayState[RelayRange+i]==0)
				    relay6.setBackgroundResource(R.drawable.byel);
				 if(RelayState[RelayRange+i]==2)
				    relay6.setBackgroundResource(R.drawable.bred);
				 if(RelayState[RelayRange+i]==1)
					relay6.setBackgroundResource(R.drawable.bgrn);
			 }
			 if(i==7)
			 {
				 if(RelayState[RelayRange+i]==0)
					relay7.setBackgroundResource(R.drawable.byel);
				 if(RelayState[RelayRange+i]==2)
					relay7.setBackgroundResource(R.drawable.bred);
				 if(RelayState[RelayRange+i]==1)
					relay7.setBackgroundResource(R.drawable.bgrn);
			 }
			 if(i==8)
			 {
			     if(RelayState[RelayRange+i]==0)
				    relay8.setBackgroundResource(R.drawable.byel);
				 if(RelayState[RelayRange+i]==2)
				    relay8.setBackgroundResource(R.drawable.bred);
				 if(RelayState[RelayRange+i]==1)
					relay8.setBackgroundResource(R.drawable.bgrn);
			 }
			 if(i==9)
			 {
				 if(RelayState[RelayRange+i]==0)
					relay9.setBackgroundResource(R.drawable.byel);
				 if(RelayState[RelayRange+i]==2)
					relay9.setBackgroundResource(R.drawable.bred);
				 if(RelayState[RelayRange+i]==1)
					relay9.setBackgroundResource(R.drawable.bgrn);
			 }
			 if(i==10)
			 {
				 if(RelayState[RelayRange+i]==0)
					relay10.setBackgroundResource(R.drawable.byel);
				 if(RelayState[RelayRange+i]==2)
					relay10.setBackgroundResource(R.drawable.bred);
				 if(RelayState[RelayRange+i]==1)
					relay10.setBackgroundResource(R.drawable.bgrn);
			 }
			 if(i==11)
			 {
				 if(RelayState[RelayRange+i]==0)
					relay11.setBackgroundResource(R.drawable.byel);
				 if(RelayState[RelayRange+i]==2)
					relay11.setBackgroundResource(R.drawable.bred);
				 if(RelayState[RelayRange+i]==1)
					relay11.setBackgroundResource(R.drawable.bgrn); 
		      }
			 if(i==12)
			 {
				 if(RelayState[RelayRange+i]==0)
					relay12.setBackgroundResource(R.drawable.byel);
				 if(RelayState[RelayRange+i]==2)
						relay12.setBackgroundResource(R.drawable.bred);
				 if(RelayState[RelayRange+i]==1)
						relay12.setBackgroundResource(R.drawable.bgrn);
			}
			if(i==13)
			{
				 if(RelayState[RelayRange+i]==0)
				   relay13.setBackgroundResource(R.drawable.byel);
				 if(RelayState[RelayRange+i]==2)
				   relay13.setBackgroundResource(R.drawable.bred);
				 if(RelayState[RelayRange+i]==1)
				   relay13.setBackgroundResource(R.drawable.bgrn);
		    }
			if(i==14)
			{
			    if(RelayState[RelayRange+i]==0)
				   relay14.setBackgroundResource(R.drawable.byel);
				if(RelayState[RelayRange+i]==2)
				   relay14.setBackgroundResource(R.drawable.bred);
				if(RelayState[RelayRange+i]==1)
				   relay14.setBackgroundResource(R.drawable.bgrn);
		     }
		     if(i==15)
		     {
				 if(RelayState[RelayRange+i]==0)
				    relay15.setBackgroundResource(R.drawable.byel);
				 if(RelayState[RelayRange+i]==2)
				    relay15.setBackgroundResource(R.drawable.bred);
				 if(RelayState[RelayRange+i]==1)
				    relay15.setBackgroundResource(R.drawable.bgrn);
			  }
			  if(i==16)
			  {
				  if(RelayState[RelayRange+i]==0)
					relay16.setBackgroundResource(R.drawable.byel);
				  if(RelayState[RelayRange+i]==2)
					 relay16.setBackgroundResource(R.drawable.bred);
				  if(RelayState[RelayRange+i]==1)
				     relay16.setBackgroundResource(R.drawable.bgrn);
			  }
		   }
	}
	  
	/**
	 * Puts the stored names from slots 1 to 16 on the buttons and makes all of them yellow,
	 * without looking at RelayRange or RelayState. Called after the label file is loaded or saved.
	 */
	public void LabelRelays2()
	{
	    Button relay1=findViewById(R.id.button1);
	    Button relay2=findViewById(R.id.button2);
	    Button relay3=findViewById(R.id.button3);
	    Button relay4=findViewById(R.id.button4);
	    Button relay5=findViewById(R.id.button5);
	    Button relay6=findViewById(R.id.button6);	      
	    Button relay7=findViewById(R.id.button7);		
	    Button relay8=findViewById(R.id.button8);
	    Button relay9=findViewById(R.id.button9);
	    Button relay10=findViewById(R.id.button10);
	    Button relay11=findViewById(R.id.button11);
	    Button relay12=findViewById(R.id.button12);
	    Button relay13=findViewById(R.id.button13);
	    Button relay14=findViewById(R.id.button14);
	    Button relay15=findViewById(R.id.button15);	      
	    Button relay16=findViewById(R.id.button16);	 
        relay1.setBackgroundResource(R.drawable.byel);
        relay2.setBackgroundResource(R.drawable.byel);
        relay3.setBackgroundResource(R.drawable.byel);
        relay4.setBackgroundResource(R.drawable.byel);
        relay5.setBackgroundResource(R.drawable.byel);
        relay6.setBackgroundResource(R.drawable.byel);	      
        relay7.setBackgroundResource(R.drawable.byel);		
	    relay8.setBackgroundResource(R.drawable.byel);
        relay9.setBackgroundResource(R.drawable.byel);
        relay10.setBackgroundResource(R.drawable.byel);
	    relay11.setBackgroundResource(R.drawable.byel);
 	    relay12.setBackgroundResource(R.drawable.byel);
	    relay13.setBackgroundResource(R.drawable.byel);
	    relay14.setBackgroundResource(R.drawable.byel);
	    relay15.setBackgroundResource(R.drawable.byel);	      
	    relay16.setBackgroundResource(R.drawable.byel);
        relay1.setText(button_names[1]);
        relay2.setText(button_names[2]);
        relay3.setText(button_names[3]);
        relay4.setText(button_names[4]);
        relay5.setText(button_names[5]);
        relay6.setText(button_names[6]);	      
        relay7.setText(button_names[7]);		
	    relay8.setText(button_names[8]);
        relay9.setText(button_names[9]);
        relay10.setText(button_names[10]);
	    relay11.setText(button_names[11]);
	    relay12.setText(button_names[12]);
	    relay13.setText(button_names[13]);
	    relay14.setText(button_names[14]);
	    relay15.setText(button_names[15]);	      
	    relay16.setText(button_names[16]);	 
	}
	  
	/**
	 * Inflates the menu whose item ids onOptionsItemSelected switches on.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}
	 
	/**
	 * Builds the screen and fills button_names with defaults, then overlays them with the label
	 * file. It derives RelayRange and the connection settings from the result and wires the
	 * sixteen relay buttons, Connect and Refresh. The defaults must be set before
	 * readFileOnSDCard, because a missing or short file leaves those slots unchanged.
	 */
	@Override  
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_main);   
	    textOne = findViewById(R.id.textView1);
	    textFour = findViewById(R.id.textView4);

	    textTwo = findViewById(R.id.textView2);
	 
	    // Default labels "Relay 1" to "Relay 16", kept when the file is missing.
	    for(int i=1;i<17;i++)
	    { 	
		   button_names[i]="Relay "+Integer.toString(i);
	    }
	    // Slots 17 to 27 start as "0", so the range parse gives 0 and no slot written to the file
	    // is null.
	    for(int i=17;i<28;i++)
	    { 	
		   button_names[i]="0";
	    }
	    // Current defaults go into the setting slots, so a file without them keeps these values.
	    button_names[21]=Integer.toString(LOCALPORT);
	    button_names[22]=REMOTEIP;
	    button_names[23]=Integer.toString(REMOTEPORT);
	 
	    updateConversationHandler = new Handler();
	    // Must come after the defaults above and before slot 17 and the ports are parsed below.
	    readFileOnSDCard();
	    LabelRelays2();
	    
	    int RelayRangeFile=0;
	    try
	    {
	      // A non-numeric slot 17 is ignored here, which leaves RelayRangeFile at 0.
	      RelayRangeFile = Integer.parseInt(button_names[17]);
     	}
	    catch(Exception ex)
	    {
     }
	    
	    // Same range check as the Load Button File menu item: multiples of 16 from 16 to 112 are
	    // kept and anything else gives 0.
	    if(RelayRangeFile==16||RelayRangeFile==32||RelayRangeFile==48||RelayRangeFile==64)
	    {
	    	RelayRange=RelayRangeFile;
	    }
	    else if(RelayRangeFile==80||RelayRangeFile==96||RelayRangeFile==112)
	    {
	    	RelayRange=RelayRangeFile;
	    }
	    else
	    {
	    	RelayRange=0;
	    }
	    
	    Button relay1=findViewById(R.id.button1);		
	    Button relay2=findViewById(R.id.button2);
	    Button relay3=findViewById(R.id.button3);
	    Button relay4=findViewById(R.id.button4);
	    Button relay5=findViewById(R.id.button5);
	    Button relay6=findViewById(R.id.button6);		
	    Button relay7=findViewById(R.id.button7);		
	    Button relay8=findViewById(R.id.button8);
	    Button relay9=findViewById(R.id.button9);
	    Button relay10=findViewById(R.id.button10);
	    Button relay11=findViewById(R.id.button11);
	    Button relay12=findViewById(R.id.button12);
	    Button relay13=findViewById(R.id.button13);
	    Button relay14=findViewById(R.id.button14);
	    Button relay15=findViewById(R.id.button15);		
	    Button relay16=findViewById(R.id.button16);
		// button17 is the Connect/Disconnect button and button18 the Refresh button.
		Button buttonSeventeen=findViewById(R.id.button17);
		Button buttonEightteen=findViewById(R.id.button18);	  
		// A port in the file that is not a whole number keeps the default, which replaces it.
		LOCALPORT=readPort(21,LOCALPORT);
	    REMOTEIP=button_names[22];
	    REMOTEPORT=readPort(23,REMOTEPORT);
	    // Fills LOCALIP before the status line below is drawn.
	    getLocalIpAddress();
	    textOne.setText("L IP:"+LOCALIP+"\nL PT:"+LOCALPORT+"\nR IP:"+REMOTEIP+"\nR PT:"+REMOTEPORT);	    
		// Each relay button alternates between E and D on successive presses, based on toggle for
		// its position. With RelayRange 16, button 1 builds "  17E", RightString cuts it to "
		// 17E", and a new SendThread takes that command.
		relay1.setOnClickListener(new OnClickListener() 	    
		{	
		    public void onClick(View view) 									
			{	
			   if(toggle[1]==1)
			   {	
			       toggle[1]=0;
		     	   dataPass=("  "+Integer.toString(RelayRange+1)+"D");
		     	   RightString();
			       textTwo.setText("Transmit: "+dataPass);
			   }
			   else
			   {
			   	   toggle[1]=1;
		    	   dataPass=("  "+Integer.toString(RelayRange+1)+"E");
			       RightString();
		    	   textTwo.setText("Transmit: "+dataPass);
			   }
		       // LightingColorFilter multiplies each color channel of the current background,
		       // darkening the button to mark that a command was sent.
		       relay1.getBackground().setColorFilter(
			   new LightingColorFilter(0XCCCCCC, 0));
			   // One new thread per press. SendThread copies dataPass when it is built here, so a
			   // later press cannot change what this one sends.
			   sendThread = new Thread(new SendThread() );
		       sendThread.start();	     	  		
	        }		
	     });

		relay2.setOnClickListener(new OnClickListener() 	    
		{	
		    public void onClick(View view) 									
			{	
			   if(toggle[2]==1)
			   {	
			       toggle[2]=0;
		     	   dataPass=("  "+Integer.toString(RelayRange+2)+"D");
		     	   RightString();
			       textTwo.setText("Transmit: "+dataPass);
			   }
			   else
			   {
			   	   toggle[2]=1;
		    	   dataPass=("  "+Integer.toString(RelayRange+2)+"E");
			       RightString();
		    	   textTwo.setText("Transmit: "+dataPass);
			   }
		       relay2.getBackground().setColorFilter(
			   new LightingColorFilter(0XCCCCCC, 0));
			   sendThread = new Thread(new SendThread() );
		       sendThread.start();	     	  		
	        }		
	     });

		relay3.setOnClickListener(new OnClickListener() 	    
		{	
		    public void onClick(View view) 									
			{	
			   if(toggle[3]==1)
			   {	
			       toggle[3]=0;
		     	   dataPass=("  "+Integer.toString(RelayRange+3)+"D");
		     	   RightString();
			       textTwo.setText("Transmit: "+dataPass);
			   }
			   else
			   {
			   	   toggle[3]=1;
		    	   dataPass=("  "+Integer.toString(RelayRange+3)+"E");
			       RightString();
		    	   textTwo.setText("Transmit: "+dataPass);
			   }
		       relay3.getBackground().setColorFilter(
			   new LightingColorFilter(0XCCCCCC, 0));
			   sendThread = new Thread(new SendThread() );
		       sendThread.start();	     	  		
	        }		
	     });

		relay4.setOnClickListener(new OnClickListener() 	    
		{	
		    public void onClick(View view) 									
			{	
			   if(toggle[4]==1)
			   {	
			       toggle[4]=0;
		     	   dataPass=("  "+Integer.toString(RelayRange+4)+"D");
		     	   RightString();
			       textTwo.setText("Transmit: "+dataPass);
			   }
			   else
			   {
			   	   toggle[4]=1;
		    	   dataPass=("  "+Integer.toString(RelayRange+4)+"E");
			       RightString();
		    	   textTwo.setText("Transmit: "+dataPass);
			   }
		       relay4.getBackground().setColorFilter(
			   new LightingColorFilter(0XCCCCCC, 0));
			   sendThread = new Thread(new SendThread() );
		       sendThread.start();	     	  		
	        }		
	     });
		    
		relay5.setOnClickListener(new OnClickListener() 	    
		{	
		    public void onClick(View view) 									
			{	
			   if(toggle[5]==1)
			   {	
			       toggle[5]=0;
			       dataPass=("  "+Integer.toString(RelayRange+5)+"D");
			       RightString();
			       textTwo.setText("Transmit: "+dataPass);
			   }
			   else
			   {
			   	   toggle[5]=1;
		    	   dataPass=("  "+Integer.toString(RelayRange+5)+"E");
			       RightString();
		    	   textTwo.setText("Transmit: "+dataPass);
			   }
		       relay5.getBackground().setColorFilter(
			   new LightingColorFilter(0XCCCCCC, 0));
			   sendThread = new Thread(new SendThread() );
		       sendThread.start();	     	  		
	        }		
	     });		
		    
		relay6.setOnClickListener(new OnClickListener() 	    
		{	
		    public void onClick(View view) 									
			{	
			   if(toggle[6]==1)
			   {	
			       toggle[6]=0;
		     	   dataPass=("  "+Integer.toString(RelayRange+6)+"D");
		     	   RightString();
			       textTwo.setText("Transmit: "+dataPass);
			   }
			   else
			   {
			   	   toggle[6]=1;
		    	   dataPass=("  "+Integer.toString(RelayRange+6)+"E");
			       RightString();
		    	   textTwo.setText("Transmit: "+dataPass);
			   }
		       relay6.getBackground().setColorFilter(
			   new LightingColorFilter(0XCCCCCC, 0));
			   sendThread = new Thread(new SendThread() );
		       sendThread.start();	     	  		
	        }		
	     });

		relay7.setOnClickListener(new OnClickListener() 	    
		{	
		    public void onClick(View view) 									
			{	
			   if(toggle[7]==1)
			   {	
			       toggle[7]=0;
		     	   dataPass=("  "+Integer.toString(RelayRange+7)+"D");
		     	   RightString();
			       textTwo.setText("Transmit: "+dataPass);
			   }
			   else
			   {
			   	   toggle[7]=1;
		    	   dataPass=("  "+Integer.toString(RelayRange+7)+"E");
			       RightString();
		    	   textTwo.setText("Transmit: "+dataPass);
			   }
		       relay7.getBackground().setColorFilter(
			   new LightingColorFilter(0XCCCCCC, 0));
			   sendThread = new Thread(new SendThread() );
		       sendThread.start();	     	  		
	        }		
	     });

		relay8.setOnClickListener(new OnClickListener() 	    
		{	
		    public void onClick(View view) 									
			{	
			   if(toggle[8]==1)
			   {	
			       toggle[8]=0;
		     	   dataPass=("  "+Integer.toString(RelayRange+8)+"D");
		     	   RightString();
			       textTwo.setText("Transmit: "+dataPass);
			   }
			   else
			   {
			   	   toggle[8]=1;
		    	   dataPass=("  "+Integer.toString(RelayRange+8)+"E");
			       RightString();
		    	   textTwo.setText("Transmit: "+dataPass);
			   }
		       relay8.getBackground().setColorFilter(
			   new LightingColorFilter(0XCCCCCC, 0));
			   sendThread = new Thread(new SendThread() );
		       sendThread.start();	     	  		
	        }		
	     });

		relay9.setOnClickListener(new OnClickListener() 	    
		{	
		    public void onClick(View view) 									
			{	
			   if(toggle[9]==1)
			   {	
			       toggle[9]=0;
		     	   dataPass=("  "+Integer.toString(RelayRange+9)+"D");
		     	   RightString();
			       textTwo.setText("Transmit: "+dataPass);
			   }
			   else
			   {
			   	   toggle[9]=1;
		    	   dataPass=("  "+Integer.toString(RelayRange+9)+"E");
			       RightString();
		    	   textTwo.setText("Transmit: "+dataPass);
			   }
		       relay9.getBackground().setColorFilter(
			   new LightingColorFilter(0XCCCCCC, 0));
			   sendThread = new Thread(new SendThread() );
		       sendThread.start();	     	  		
	        }		
	     });

		// With RelayRange 0, this builds "  10E" or "  10D", which RightString cuts to " 10E" or "
		// 10D".
		relay10.setOnClickListener(new OnClickListener() 	    
		{	
		    public void onClick(View view) 									
			{	
			   if(toggle[10]==1)
			   {	
			       toggle[10]=0;
		     	   dataPass=("  "+Integer.toString(RelayRange+10)+"D");
		     	   RightString();
			       textTwo.setText("Transmit: "+dataPass);
			   }
			   else
			   {
			   	   toggle[10]=1;
		    	   dataPass=("  "+Integer.toString(RelayRange+10)+"E");
			       RightString();
		    	   textTwo.setText("Transmit: "+dataPass);
			   }
		       relay10.getBackground().setColorFilter(
			   new LightingColorFilter(0XCCCCCC, 0));
			   sendThread = new Thread(new SendThread() );
		       sendThread.start();	     	  		
	        }		
	     });

		relay11.setOnClickListener(new OnClickListener() 	    
		{	
		    public void onClick(View view) 									
			{	
			   if(toggle[11]==1)
			   {	
			       toggle[11]=0;
		     	   dataPass=("  "+Integer.toString(RelayRange+11)+"D");
		     	   RightString();
			       textTwo.setText("Transmit: "+dataPass);
			   }
			   else
			   {
			   	   toggle[11]=1;
		    	   dataPass=("  "+Integer.toString(RelayRange+11)+"E");
			       RightString();
		    	   textTwo.setText("Transmit: "+dataPass);
			   }
		       relay11.getBackground().setColorFilter(
			   new LightingColorFilter(0XCCCCCC, 0));
			   sendThread = new Thread(new SendThread() );
		       sendThread.start();	     	  		
	        }		
	     });

		relay12.setOnClickListener(new OnClickListener() 	    
		{	
		    public void onClick(View view) 									
			{	
			   if(toggle[12]==1)
			   {	
			       toggle[12]=0;
		     	   dataPass=("  "+Integer.toString(RelayRange+12)+"D");
		     	   RightString();
			       textTwo.setText("Transmit: "+dataPass);
			   }
			   else
			   {
			   	   toggle[12]=1;
		    	   dataPass=("  "+Integer.toString(RelayRange+12)+"E");
			       RightString();
		    	   textTwo.setText("Transmit: "+dataPass);
			   }
		       relay12.getBackground().setColorFilter(
			   new LightingColorFilter(0XCCCCCC, 0));
			   sendThread = new Thread(new SendThread() );
		       sendThread.start();	     	  		
	        }		
	     });

		relay13.setOnClickListener(new OnClickListener() 	    
		{	
		    public void onClick(View view) 									
			{	
			   if(toggle[13]==1)
			   {	
			       toggle[13]=0;
		     	   dataPass=("  "+Integer.toString(RelayRange+13)+"D");
		     	   RightString();
			       textTwo.setText("Transmit: "+dataPass);
			   }
			   else
			   {
			   	   toggle[13]=1;
		    	   dataPass=("  "+Integer.toString(RelayRange+13)+"E");
			       RightString();
		    	   textTwo.setText("Transmit: "+dataPass);
			   }
		       relay13.getBackground().setColorFilter(
			   new LightingColorFilter(0XCCCCCC, 0));
			   sendThread = new Thread(new SendThread() );
		       sendThread.start();	     	  		
	        }		
	     });

		relay14.setOnClickListener(new OnClickListener() 	    
		{	
		    public void onClick(View view) 									
			{	
			   if(toggle[14]==1)
			   {	
			       toggle[14]=0;
		     	   dataPass=("  "+Integer.toString(RelayRange+14)+"D");
		     	   RightString();
			       textTwo.setText("Transmit: "+dataPass);
			   }
			   else
			   {
			   	   toggle[14]=1;
		    	   dataPass=("  "+Integer.toString(RelayRange+14)+"E");
			       RightString();
		    	   textTwo.setText("Transmit: "+dataPass);
			   }
		       relay14.getBackground().setColorFilter(
			   new LightingColorFilter(0XCCCCCC, 0));
			   sendThread = new Thread(new SendThread() );
		       sendThread.start();	     	  		
	        }		
	     });

		relay15.setOnClickListener(new OnClickListener() 	    
		{	
		    public void onClick(View view) 									
			{	
			   if(toggle[15]==1)
			   {	
			       toggle[15]=0;
		     	   dataPass=("  "+Integer.toString(RelayRange+15)+"D");
		     	   RightString();
			       textTwo.setText("Transmit: "+dataPass);
			   }
			   else
			   {
			   	   toggle[15]=1;
		    	   dataPass=("  "+Integer.toString(RelayRange+15)+"E");
			       RightString();
		    	   textTwo.setText("Transmit: "+dataPass);
			   }
		       relay15.getBackground().setColorFilter(
			   new LightingColorFilter(0XCCCCCC, 0));
			   sendThread = new Thread(new SendThread() );
		       sendThread.start();	     	  		
	        }		
	     });

		// With RelayRange 112, "  128D" is cut to "128D"; a three-digit relay number fills the
		// four characters with no leading space.
		relay16.setOnClickListener(new OnClickListener() 	    
		{	
		    public void onClick(View view) 									
			{	
			   if(toggle[16]==1)
			   {	
			       toggle[16]=0;
		     	   dataPass=("  "+Integer.toString(RelayRange+16)+"D");
		     	   RightString();
			       textTwo.setText("Transmit: "+dataPass);
			   }
			   else
			   {
			   	   toggle[16]=1;
		    	   dataPass=("  "+Integer.toString(RelayRange+16)+"E");
			       RightString();
		    	   textTwo.setText("Transmit: "+dataPass);
			   }
		       relay16.getBackground().setColorFilter(
			   new LightingColorFilter(0XCCCCCC, 0));
			   sendThread = new Thread(new SendThread() );
		       sendThread.start();	     	  		
	        }		
	    });
		
		// Switches between connecting and disconnecting on toggle[17].
		buttonSeventeen.setOnClickListener(new OnClickListener() 	    
		{	
  	// Shadows the activity's serverThread field; the listening thread started on connect is held
  	// here.
  	private Thread serverThread;
		    public void onClick(View view) 									
			{	
			   // Disconnect: onStop closes the listening socket, which makes accept fail and ends
			   // ServerThread, and clearing start stops further reads and sends.
			   if(toggle[17]==1)
			   {
 			       buttonSeventeen.getBackground().setColorFilter(
	               new LightingColorFilter(0XCCCCCC, 0));
				   toggle[17]=0;
				   buttonSeventeen.setText("Connect");
				   onStop();
				   start=false;
			   }
		       else
		       {
		    	   // Connect: start is set before the threads begin, because SendThread and
		    	   // CommunicationThread check it. AR16Request is sent once here and a second time
		    	   // by SendTwice after the local address is refreshed.
		    	   toggle[17]=1;
		    	   buttonSeventeen.setText("Disconnect");
		           start=true;
		           dataPass="AR16Request";
	               serverThread = new Thread(new ServerThread());  
			       serverThread.start();
			       sendThread = new Thread(new SendThread() );
		           sendThread.start();
		           SendTwice();
		       }
	        }		
	    });

		// Clears the tracked relay states so every button shows yellow, then sends a Refresh
		// command; any EOK or DOK replies that arrive afterwards color the buttons again.
		buttonEightteen.setOnClickListener(new OnClickListener() 	    
		{	
		    public void onClick(View view) 									
			{	
			   // Indices 1 to 128 cover every relay the eight ranges can show.
			   for(int i=1;i<129;i++)
			   {
				   RelayState[i]=0;
			   }
			   LabelRelays();
			   // Set before the SendThread is built, because it copies dataPass at that point.
			   dataPass="Refresh";	
			   sendThread = new Thread(new SendThread());
			   sendThread.start();
			} 		
	    });
	}
	 
	
	
	/**
	 * Closes the listening socket, which ends ServerThread's accept loop; this runs when the
	 * activity stops and also when Disconnect calls it. Before the first Connect, serverSocket is
	 * still null, and the resulting exception is caught and printed.
	 */
	@Override
	protected void onStop() 
	{
	   super.onStop();
	   try 
	   {
			serverSocket.close();
	   } 
	   catch (IOException e) 
	   {
		   e.printStackTrace();
	   } 
	   catch (Exception e) 
	   {
			e.printStackTrace();
	   }  
	}

	/**
	 * Gives the port held in button_names[index]. Text that is not a whole number gives previous
	 * instead, which also replaces that text, so the file keeps a port.
	 */
	public int readPort(int index, int previous)
	{
		try
		{
		  // For example, "1723" gives 1723, while "17x" or a null slot throws
		  // NumberFormatException and the previous port is used.
		  return Integer.valueOf(button_names[index]);
		}
		catch(NumberFormatException ex)
		{
		  button_names[index]=Integer.toString(previous);
		  return previous;
		}
	}

	 /**
	  * Listens on LOCALPORT and starts one CommunicationThread per accepted connection, so several
	  * incoming connections are read in parallel. It ends when the socket cannot be opened, when
	  * it is found closed, or when the thread is interrupted.
	  */
	 class ServerThread implements Runnable 
	 {

		@Override
		public void run() 
		{
			Socket socket = null;
			try 
			{
				// Opened on the worker thread, because socket work on the Android main thread is
				// rejected. If the bind fails, or the port is out of range, there is nothing to
				// listen on and the thread ends.
				serverSocket = new ServerSocket(LOCALPORT);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				return;
			}

			while (!Thread.currentThread().isInterrupted()) 
			{
				try 
				{
					 // After a failed accept the socket is checked again; once onStop has closed
					 // it, the loop ends instead of retrying.
					 if (!serverSocket.isClosed())
				     {
					    // accept blocks this thread until a peer connects or the socket is closed.
					    socket = serverSocket.accept();
					    CommunicationThread commThread = new CommunicationThread(socket);
					    new Thread(commThread).start();
				     }
					 else
					 {
						 break;
					 }
				} 
				catch (IOException e) 
				{					
					e.printStackTrace();
					// Clearing start makes every CommunicationThread leave its loop and stops
					// SendThread from sending.
					start = false;
				}
			}
			
		}
						
	}
	 
	 /**
	  * Reads lines from one accepted connection and hands each to the UI thread. It stops when the
	  * peer closes, a read fails, start goes false or the thread is interrupted, and then closes
	  * the socket.
	  */
	 class CommunicationThread implements Runnable 
	 {
		Socket clientSocket;
		BufferedReader input;
		
		public CommunicationThread(Socket clientSocket) 
		{
			this.clientSocket = clientSocket;
			try 
			{
				// The reader is made only while start is true; run checks start again before each
				// read.
				if (start)
				{	
				 this.input = new BufferedReader(new InputStreamReader(this.clientSocket.getInputStream()));
				}
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		
		public void run() 
		{
			
			while (!Thread.currentThread().isInterrupted()) 
			{			
				try 
				{
					// start is checked once per line; a readLine that is already blocking returns
					// only when data, end of stream or an error arrives.
					if (start)
					{
					  String read = input.readLine();
					  if(read==null)break;//if received data is null leave while loop
 					   // Posting through the handler moves the view updates to the UI thread, and
 					   // lines from one connection are handled in arrival order.
 					   updateConversationHandler.post(new updateUIThread(read));
					}
					else
					{
					  break;
					}
				} 
				catch (IOException e) 
				{
					// A failed read, such as a reset connection, ends this connection too.
					e.printStackTrace();
					break;
				}
				
			}
			try 
			{
				// Closing here releases the connection however the loop ended.
				clientSocket.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			
		}
															
	}

	 /**
	  * Sends the dataPass that it was created with as a single line over a fresh outbound
	  * connection each time. Every button press starts its own instance, and nothing is sent while
	  * start is false.
	  */
	 class SendThread implements Runnable 
	 {
        /**
         * The field initializer runs when new SendThread() is evaluated on the UI thread, so
         * dataPass is read there and not on the worker.
         */
        String command = dataPass;

        public void run() 
        {	
           // start is read when the thread runs, not when it was built, so a press just before
           // Disconnect may send nothing.
           if (start)
           {
              try (Socket nsocket=new Socket())
              {
                  // REMOTEIP may be a numeric address or a host name; InetSocketAddress resolves a
                  // name when it is constructed, and refuses a port out of range.
                  SocketAddress remoteAddress = new InetSocketAddress(REMOTEIP,REMOTEPORT);
        	      // Waits up to 15000 ms for the connection. A timeout, a refusal or a host that
        	      // cannot be resolved ends in the catch blocks below, and the command is not sent
        	      // again.
        	      nsocket.connect(remoteAddress,15000);
		          // autoFlush true makes println push the line to the socket at once.
		          PrintWriter out = new PrintWriter(new BufferedWriter(
		          new OutputStreamWriter(nsocket.getOutputStream())),true);
           	      // An empty command sends nothing.
           	      if (command.length() > 0) 
           	      {
        		    out.println(command);
        		    // Closing the writer also closes the socket's stream; try-with-resources
        		    // closes the socket once more when the block ends.
        		    out.close();
		            nsocket.close();
        	   	  }		      
	 	      } 
              catch (IOException e) 
              {
		         e.printStackTrace();
			  } 
              catch (Exception e) 
              {
		         e.printStackTrace();
              }	
           }
        }
    }
	  
	    /**
	     * Runs on the UI thread for one received line and acts on its last three characters. "ect"
	     * turns the Connect button green, "EOK" marks the relay energized and "DOK" marks it
	     * de-energized; any other ending changes only dummy and testString.
	     */
	    class updateUIThread implements Runnable 
		{
			private String msg;
			
			public updateUIThread(String str) {
				this.msg = str;
			}
			
			@Override
			public void run() 
			{
			    Button buttonSeventeen=findViewById(R.id.button17);
				dummy=msg;
                 
				
			    try
			    {
	            // For a line shorter than three characters, substring throws; the exception is
	            // printed and testString keeps the ending of the previous line.
	            testString=msg.substring(msg.length()-3,msg.length());
			    }
			    catch(Exception ex)
			    {
			         ex.printStackTrace();
		        }
			    
			    
                // Any line ending in "ect" counts as the connect reply.
                if(testString.equals("ect"))
			    {
			        buttonSeventeen.getBackground().setColorFilter(
 	                new LightingColorFilter(Color.GREEN, 0));
                }
                
                if(testString.equals("EOK"))
			    {
                   try
                   {
                     // The relay number is everything before the three-letter ending, trimmed, so
                     // " 17EOK" gives 17. If it does not parse, relay keeps the number from the
                     // previous reply.
                     relay = Integer.valueOf(msg.substring(0, msg.length()-3).trim());
	               }
                   catch(Exception ex)
                   {
                     ex.printStackTrace();
                   }
                   // The bound check keeps numbers within RelayState's 150 entries. A relay
                   // outside the visible sixteen only updates RelayState, which LabelRelays shows
                   // once its range is picked.
                   if(relay>=0&&relay<RelayState.length)
                   {
                      RelayState[relay]=2;
                      SetBtnColor();
                   }
                }
                
                if(testString.equals("DOK"))
			    {
                   try
                   {
         	         relay = Integer.valueOf(msg.substring(0, msg.length()-3).trim());
  	               }
                   catch(Exception ex)
                   {
         	         ex.printStackTrace();
         	       }
                   if(relay>=0&&relay<RelayState.length)
                   {
                      RelayState[relay]=1;
                      SetBtnColor();
                   }
                }
 			
			}
			 /**
			  * Recolors one button for relay, but only when that relay is on screen, that is when
			  * relayb = relay - RelayRange is 1 to 16. For example, relay 35 with RelayRange 32
			  * gives relayb 3, so button 3 turns red for state 2 or green for state 1; with
			  * RelayRange 0, relayb is 35 and no button changes.
			  */
			 public void SetBtnColor()
			 {
			    Button relay1=findViewById(R.id.button1);
				Button relay2=findViewById(R.id.button2);
				Button relay3=findViewById(R.id.button3);
				Button relay4=findViewById(R.id.button4);
				Button relay5=findViewById(R.id.button5);
				Button relay6=findViewById(R.id.button6);
				Button relay7=findViewById(R.id.button7);
				Button relay8=findViewById(R.id.button8);
				Button relay9=findViewById(R.id.button9);
				Button relay10=findViewById(R.id.button10);
				Button relay11=findViewById(R.id.button11);
				Button relay12=findViewById(R.id.button12);
				Button relay13=findViewById(R.id.button13);
				Button relay14=findViewById(R.id.button14);
				Button relay15=findViewById(R.id.button15);
				Button relay16=findViewById(R.id.button16);
				relayb=relay-RelayRange;
				if(relayb==1)
				{
					if(RelayState[relay]==2)
					   relay1.setBackgroundResource(R.drawable.bred);
					if(RelayState[relay]==1)
					   relay1.setBackgroundResource(R.drawable.bgrn);
				}
				if(relayb==2)
				{
					if(RelayState[relay]==2)
					   relay2.setBackgroundResource(R.drawable.bred);
					if(RelayState[relay]==1)
					   relay2.setBackgroundResource(R.drawable.bgrn);
				}
				if(relayb==3)
				{
					if(RelayState[relay]==2)
					   relay3.setBackgroundResource(R.drawable.bred);
					if(RelayState[relay]==1)
					   relay3.setBackgroundResource(R.drawable.bgrn);
				}
				if(relayb==4)
				{
					if(RelayState[relay]==2)
					   relay4.setBackgroundResource(R.drawable.bred);
					if(RelayState[relay]==1)
					   relay4.setBackgroundResource(R.drawable.bgrn);
				}
				if(relayb==5)
				{
					if(RelayState[relay]==2)
					   relay5.setBackgroundResource(R.drawable.bred);
					if(RelayState[relay]==1)
					   relay5.setBackgroundResource(R.drawable.bgrn);
				}
				if(relayb==6)
				{
					if(RelayState[relay]==2)
					   relay6.setBackgroundResource(R.drawable.bred);
					if(RelayState[relay]==1)
					   relay6.setBackgroundResource(R.drawable.bgrn);
				}
				if(relayb==7)
				{
				    if(RelayState[relay]==2)
					   relay7.setBackgroundResource(R.drawable.bred);
				    if(RelayState[relay]==1)
					   relay7.setBackgroundResource(R.drawable.bgrn);
				}
				if(relayb==8)
				{
					if(RelayState[relay]==2)
					   relay8.setBackgroundResource(R.drawable.bred);
					if(RelayState[relay]==1)
					   relay8.setBackgroundResource(R.drawable.bgrn);
				}
				if(relayb==9)
				{
					if(RelayState[relay]==2)
					   relay9.setBackgroundResource(R.drawable.bred);
					if(RelayState[relay]==1)
					   relay9.setBackgroundResource(R.drawable.bgrn);
				}
				if(relayb==10)
				{
				    if(RelayState[relay]==2)
					   relay10.setBackgroundResource(R.drawable.bred);
					if(RelayState[relay]==1)
					   relay10.setBackgroundResource(R.drawable.bgrn);
				}
			    if(relayb==11)
				{
					if(RelayState[relay]==2)
					   relay11.setBackgroundResource(R.drawable.bred);
					if(RelayState[relay]==1)
					   relay11.setBackgroundResource(R.drawable.bgrn);
			    }
			    if(relayb==12)
				{
					if(RelayState[relay]==2)
					   relay12.setBackgroundResource(R.drawable.bred);
					if(RelayState[relay]==1)
					   relay12.setBackgroundResource(R.drawable.bgrn);
				}
				if(relayb==13)
				{
					if(RelayState[relay]==2)
					   relay13.setBackgroundResource(R.drawable.bred);
					if(RelayState[relay]==1)
					   relay13.setBackgroundResource(R.drawable.bgrn);
			    }
				if(relayb==14)
				{
					if(RelayState[relay]==2)
					   relay14.setBackgroundResource(R.drawable.bred);
					if(RelayState[relay]==1)
					   relay14.setBackgroundResource(R.drawable.bgrn);
				}
				if(relayb==15)
				{
					if(RelayState[relay]==2)
					   relay15.setBackgroundResource(R.drawable.bred);
					if(RelayState[relay]==1)
					   relay15.setBackgroundResource(R.drawable.bgrn);
			    }
				if(relayb==16)
				{
				    if(RelayState[relay]==2)
					   relay16.setBackgroundResource(R.drawable.bred);
					if(RelayState[relay]==1)
					   relay16.setBackgroundResource(R.drawable.bgrn);
				}
			 }
		 }

	 
	/**
	 * Scans the addresses of every network interface and sets LOCALIP to the last non-loopback one
	 * that passes the length check. It always returns an empty string, so callers use only the
	 * LOCALIP side effect. If the interfaces cannot be listed, LOCALIP stays unchanged.
	 */
	public String getLocalIpAddress() 
	{
        try 
        {
          for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
          en.hasMoreElements();) 
          {
           NetworkInterface intf = en.nextElement();
            for (Enumeration<InetAddress> enumIpAddr = 
               intf.getInetAddresses();    enumIpAddr.hasMoreElements();) 
            {
                InetAddress inetAddress = enumIpAddr.nextElement();
                if (!inetAddress.isLoopbackAddress())  // valid ipv4 addresses or ipv6 addresses
                {		                  
                  testString3=inetAddress.getHostAddress();	                  
                  // At most 15 characters, the length of the longest dotted IPv4 address, which
                  // leaves out most IPv6 text forms.
                  if(testString3.length()<16)
                  {
                    LOCALIP=inetAddress.getHostAddress(); 
                  }
		        }
            }
          }
        }
        catch (SocketException ex) 
        {
		  
		}
		return "";
	}
	
	/**
	 * Refreshes LOCALIP and sends AR16Request on a new SendThread. Connect calls it right after
	 * starting its own SendThread, so the request goes out twice.
	 */
	public void SendTwice()
	{
		getLocalIpAddress();
        dataPass="AR16Request";
        sendThread = new Thread(new SendThread() );
        sendThread.start();
	}
	
    // keeps only the last four characters of dataPass
    public void RightString()
    {
	    // Every caller passes two spaces, a relay number of one to three digits and E or D, so the
	    // length is 4 to 6 and the start index is never negative. For example, "  5E" stays as it
	    // is and "  128D" becomes "128D".
	    dataPass = dataPass.substring(dataPass.length()-4, dataPass.length());
    }
}
