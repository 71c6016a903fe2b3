package chat;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.List;
import java.awt.MediaTracker;
import java.awt.TextArea;
import java.awt.TextField;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.Socket;
import java.net.URL;

/**

    This is the main class of the chat room;

**/


public class ChatDZBB extends Applet implements Runnable{
	/**
	 * These flags are volatile because the reader thread started in start() and the AWT event
	 * thread both read and write them.
	 */
	volatile boolean logged=false;    //if a user has logged in, logged is true;   
	volatile boolean belongRoom=false; // is a user in a room, then belongRoom is true;
	volatile boolean paused= false;    // if a user in a room chatting has paused, paused is true;
	/**
	 * Join is refused while this is false. It turns true only after a complete refresh reply has
	 * been parsed.
	 */
	volatile boolean roomDataValid= false;//if roomData is not up-to-date, then roomDataValid is false;

	URL url=null;
	int port=0;
	Socket socket=null;
	
	Color currentColor=null;//color;
	int x0=0,y0=0,x1=0,y1=0;//points;  
	String userName=null;//user's name;
	String roomName=null;//current room's name;
	int roomID=0;
	Rooms rooms=null;//rooms database;

	Thread thread=null;
	DataInputStream io_in=null;
	DataOutputStream io_out=null;
	/**
	 * Drag handlers write coordinates here instead of to io_out. The other end of the pipe is
	 * handed to SendDrawData together with io_out.
	 */
	DataOutputStream piped_out=null;//write to the piped  stream
	SendDrawData sender=null;

	int logo_x=0,logo_y=0, logo_width=0, logo_height=0;


	//--User Interface Components--begin
	Button chat_Button;
	Button log_Button;
	Button join_Button;
	Button new_Button;
	Button pause_Button;
	Button quit_Button;

	Label userName_Label;//user's name input;
	TextField userName_TextField;

	Choice room_Choice;//rooms list;
										
	Label room_Label;	
	List users_List;
	TextField subject_TextField;//the subject of the new room;
	Label subject_Label;
	Label users_Label;
	TextArea message_TextArea;//the message window of the chatroom;it also works as the window for the messages of the operation situations;
	Label message_Label;
										
	Canvas board_Canvas;//the white board; where the users display their pictures;
	Label board_Label;	
	Canvas color_canvas1;
	Canvas currentColor_Canvas; // shows the current color;
	Canvas color_Canvas12;// canvas of black color;
	Canvas color_Canvas11;// cyan canvas;
	Canvas color_Canvas10;// blue canvas;
	Canvas color_Canvas9;// gray;
	Canvas color_Canvas8;// green;
	Canvas color_Canvas7;// lightGray;
	Canvas color_Canvas6;// magenta;
	Canvas color_Canvas5;// orange;
	Canvas color_Canvas4;// pink;
	Canvas color_canvas3;// red;
	Canvas color_Canvas2;
	Label currentColor_Label;
	Label color_Label;
	TextField chat_TextField;//the window for user's input;
	TextArea chat_TextArea;//the message area; every user's chat words are displayed here;
	Button clean_Button;//clear the canvas' data; repaint;
	Logo logo;
	
	//--User Interface Components--end


	public void start(){    //startOfSTART
		if(thread==null){
			thread=new Thread(this);
			thread.start();
		}
	}				//endOfSTART

	/**
	 * The user is logged out first so the server is told before the reader thread is stopped.
	 */
	public void stop(){   //startOfSTOP
		if(thread!=null){
			quitButton_Clicked(new Event(this,0,null));
			message_TextArea.setText("");
			thread.stop();
			thread=null;
		}
	} 				//endOfSTOP

	/**
	 * The quit request goes out before the sender and socket are closed, because it is written
	 * through io_out.
	 */
	public void destroy(){    //destroy
		try{
			this.commandCenter("ask_quit",new DataBag("none","none",0,0,0,0,0));
			//--Close Socket--begin
			if(sender!=null){
				sender.quit();
				sender=null;
			}
			socketClose();
			//--Close Socket--end
		}catch(Exception e){
			System.out.println(e);
		}
	} 						//endOfDESTROY

	/**
	 * Each stream sits in its own try block so one failed close does not keep the later ones open.
	 * The pipe is flushed first so queued drawing data is pushed toward the sender before the
	 * socket goes away.
	 */
	public void socketClose(){//start Of socketClose
		try{
			piped_out.flush();
			piped_out.close();
			piped_out=null;
		}catch(Exception e){
			System.out.println(e);
		}
		
		try{
			io_in.close();	
			io_in=null;
		}catch(Exception e){
						
		}

		try{
			io_out.flush();
			io_out.close();
			io_out=null;
		}catch(Exception e){		
		}
		
		try{
			socket.close();
			socket=null;
		}catch(Exception e){

		}
				
	}//end of socketClose


	
	//Be called while user clicks a button or catch a message from the server
	public void commandCenter
		(String command,DataBag data)	throws PleaseCloseSocketException{	//startOf commandCenter(String command,DataBag data)
		if(command.equals("ask_refresh")){//if need refresh ask, then call client_ask_refresh();
			client_ask_refresh();			
		}
		else if(command.equals("refresh")){//if server shares refresh data , then call client_answer_refresh();
			client_answer_refresh();
		}
		else if(command.equals("ask_log")){//if user want to login, then call client_ask_log();
			client_ask_log();
		}
		else if(command.equals("ask_join")){//if users want to join a room, then call client_ask_join();
			client_ask_join();
		}else if(command.equals("ask_pause")){//if users want to pause chatting, then call client_ask_pause();
			client_ask_pause();
		}else if(command.equals("ask_continue")){//if users want to continue chatting, then call client_ask_continue();
			client_ask_continue();
		}else if(command.equals("ask_new")){//if users want to create a new room, then call client_ask_newRoom();
			client_ask_newRoom();
		}else if(command.equals("ask_quit")){//if users want to quit, then call client_ask_quit();
			client_ask_quit();
		}else if(command.equals("ask_text")){//if users want to send text out, then call client_ask_text();;
			client_ask_text(data);
		}else if(command.equals("text")){//if other users send text, then call client_answer_text();
			client_answer_text();
		}else if(command.equals("draw")){//if other users draw,then call client_answer_draw();
			client_answer_draw();
		}
		
	}				//endOfCOMMAND

	//this method is called when text message comes;
	private void client_answer_text()throws PleaseCloseSocketException{//start Of client_answer_text
		String message=null;
		String name=null;
		DataBag data=null;
		try{
			name=io_in.readUTF();
			message=io_in.readUTF();
			data=new DataBag(name,message,0,0,0,0,0);
			printChat_Area(data);
		}catch(java.io.IOException e){
			message_TextArea.appendText("抱歉，无法正确接受句子");
			throw new PleaseCloseSocketException();
		}

	}				//endOfTEXT
	
	//this method is called when other user's drawing comes
	private void client_answer_draw()throws PleaseCloseSocketException{	//start Of client_answer_draw
		DataBag data=null;
		int color=0;
		int x0=0,y0=0,x1=0,y1=0;
		
		try{
			color=io_in.readInt();
			x0=io_in.readShort();
			y0=io_in.readShort();
			x1=io_in.readShort();
			y1=io_in.readShort();
			
			data=new DataBag("none","none",color,x0,y0,x1,y1);
			
			drawBoard_Canvas(data);
		}catch(IOException e){
			message_TextArea.appendText("抱歉，无法正确接受图形");
			throw new PleaseCloseSocketException();
		}
		

	}					//endOfDRAW

	//while user want to send text message, this method is called; 
	//It only sends message out;It doesn't write the text on the screen.
	private void client_ask_text(DataBag data)throws PleaseCloseSocketException{	//startOf client_ask_text(DataBag data)
		String message=null;
		
		try{
			synchronized(sender){
				io_out.writeUTF("text");			
				io_out.writeUTF(data.message);
			}
		}catch(IOException e){
			throw new PleaseCloseSocketException();
		}

	}					//endOfTEXT
	
	//this method ask a refreshing message from the server;
	private void client_ask_refresh()throws PleaseCloseSocketException{	//start Of client_ask_refresh()
		
		// Before login there is no sender yet, so the request is written without a lock. Streams
		// already closed (null) count as a failed write.
		try{
			if(sender!=null)
				synchronized(sender){
					io_out.writeUTF("refresh");
				}
			else
				io_out.writeUTF("refresh");
		}catch(Exception e){
			roomDataValid=false;
			throw new PleaseCloseSocketException();
		}

	}				//endOfREFRESH

	//it reads the rooms' data from the server;
	private void client_answer_refresh()throws PleaseCloseSocketException{	//start Of client_answer_refresh()
		String message=null;
		RoomData roomData=null;
		int roomID=0;
		
		//--Get Room Data begin
		rooms=new Rooms(10,5);
		try{
			while( !(message=io_in.readUTF()).equals("ok") ){//protocol
				roomData=new RoomData(message);		
				rooms.addElement(roomData);
				while( !(message=io_in.readUTF()).equals("complete")){
					roomData.addUser(message);
				}
			}
			message=io_in.readUTF();
			rooms.setDefault(message);

			roomDataValid=true;
			refreshRoomList();

		}catch(java.io.IOException e){
			roomDataValid=false;
			message_TextArea.appendText("\n抱歉，服务器无法请求刷新数据");
			throw new PleaseCloseSocketException();
		}
		
		//--Get Room Data end


	}					//endOfREFRESH


	//when login, this method is called
	private void client_ask_log()throws PleaseCloseSocketException{//start Of client_ask_log()
		
		String message=null;

		try{
			synchronized(sender){
				io_out.writeUTF("log");
				io_out.writeUTF(userName);
				io_out.writeUTF(socket.getLocalAddress().getHostAddress());
				io_out.writeUTF("applet");
			}
		}catch(IOException e){
			throw new PleaseCloseSocketException();
		}
	}					//endOfLOG

	//while join a room, the method is called
	private void client_ask_join()throws PleaseCloseSocketException{//start Of client_ask_join()
		String message=null;
		int ID=0;
		String subject=null;
		int index=0;
		
		try{
			subject=room_Choice.getSelectedItem();
			synchronized(sender){
				io_out.writeUTF("join");
				io_out.writeUTF(subject);
			}
			roomName=subject;
		}catch(IOException e){
			throw new PleaseCloseSocketException();
		}

	}				//endOfJOIN

	//while user wants to pause chatting
	private void client_ask_pause()throws PleaseCloseSocketException{//start Of client_ask_pause()
		String message=null;

		try{
			synchronized(sender){
				io_out.writeUTF("pause");
			}
		}catch(IOException e){
			throw new PleaseCloseSocketException();
		}

	}				//endOfPAUSE

	//while user wants to continue chatting
	private void client_ask_continue()throws PleaseCloseSocketException{//start Of client_ask_continue()
		String message=null;
	
		try{
			synchronized(sender){
				io_out.writeUTF("continue");
			}
		}catch(IOException e){
			throw new PleaseCloseSocketException();
		}
	}					//endOfCONTINUE

	//while user want to create a new room, the method is called
	private void client_ask_newRoom()throws PleaseCloseSocketException{//start Of client_ask_newRoom()
		
		String message=null;
		String subject=null;
		int roomID=0;

		RoomData roomData=null;
		
		try{
			synchronized(sender){
				io_out.writeUTF("new");
				subject=subject_TextField.getText();
				io_out.writeUTF(subject);
			}
			roomName=subject;
		}catch(IOException e){
			throw new PleaseCloseSocketException();
		}

	}				//endOfNEW

	//it is called while user wants to quit;
	private void client_ask_quit()throws PleaseCloseSocketException{//start Of client_ask_quit()
		
		String message=null;
		int index=0;

		try{
			synchronized(sender){
				io_out.writeUTF("quit");
			}
			//--Stop Sender--begin
			if(sender!=null){
				sender.quit();
				sender=null;
			}
		
			//--Stop Sender--end
		}catch(IOException e){
			throw new PleaseCloseSocketException();
		}
		
	}					//endOfQUIT

	/**
	 * The server host comes from the applet code base, so the applet connects back to the host it
	 * was loaded from.
	 */
	public void openSocket() throws java.io.IOException{
		socket = new Socket(url.getHost(), port);
		io_in = new DataInputStream(socket.getInputStream());
		io_out = new DataOutputStream(socket.getOutputStream());
	}

	/**
	 * Reader loop. While logged, it reads one command word at a time and dispatches it. When
	 * logged is false it waits on this until logButton_Clicked calls notify. Socket exceptions end
	 * the current pass; if the user was still logged in, the login ends there and the user is told.
	 * Then the loop starts again.
	 */
	public void run(){//startOfRUN

		String message=null;

		while(true){
			try{			
				// After a wake-up with an open socket, a refresh is requested first so the room
				// list is current.
				if(socket!=null){
					commandCenter("ask_refresh",new DataBag("none","none",0,0,0,0,0));	     //auto refresh the room\client information
				}
			
				while(logged){//protocol
					message=io_in.readUTF();
				
					commandCenter(message,new DataBag("none","none",0,0,0,0,0));
				}

				synchronized(this){
					try{
						if(!logged)
							wait();
					}catch(Exception ex){
						System.out.println(ex);
					}
				}
			}catch(PleaseCloseSocketException e){
				connectionLost();
			}catch(IOException e){
				connectionLost();
			}

			
		}		
	}//endOfRUN

	/**
	 * The reader loop failed to read or write. If the user was still logged in, the connection is
	 * lost: the login ends, the socket is closed and the user is told.
	 */
	void connectionLost(){
		if(logged){
			logged=false;
			chat_TextField.disable();
			chat_Button.disable();
			socketClose();
			message_TextArea.appendText("\n抱歉，无法与服务器取得联系");
		}
	}

	
	/**
	 * The Choice component is replaced rather than cleared. The bounds and font must match the
	 * ones set in init().
	 */
	public void addNewChoice(){
		//new room_Choice
		this.remove(room_Choice);
		room_Choice=new Choice();
		this.add(room_Choice);
		room_Choice.reshape(60,45,132,23);		
		room_Choice.setFont(new Font("Dialog", Font.PLAIN, 13));
	}

	/**
	 *	refresh the room list
	 */
	public void refreshRoomList(){
		RoomData room=null;

		if(rooms!=null){
			//--Add Rooms\Chat Room List--
			//begin
			addNewChoice();
			for(int i=0;i<rooms.size();i++){	
				room=(RoomData)rooms.elementAt(i);
				room_Choice.addItem(room.roomName);			
			}	
			if( room_Choice.countItems()!=0 ){
				room_Choice.select(rooms.getDefaultRoomName());
				refreshUserList();	
			}
			//end		
		}
	}//endOfrefreshRoomList


	/**
		refresh the user list in the current room;
		called when switch rooms or receving new data from server;
	*/
	public void refreshUserList(){       //startOfrefreshUserList
		String name=null;
		RoomData room=null;
		String[] names=null;

		//--Add Users Name List--
		//begin
		if( room_Choice.countItems()!=0 ){
			name = room_Choice.getSelectedItem();
			room = rooms.getRoomByName(name);
			if(room!=null){
				users_List.clear();
				
				names=room.getUsersName();
				if(names!=null)
					for(int i=0;i<names.length;i++)
						users_List.addItem(names[i]);
			}
		}
		//end

	} 				//endOfRefrshUserName
	
	//display the messages in the window;
	public void printChat_Area( DataBag data ){//start Of printChat_Area(DataBag data)
		String message=null;
		
		message=data.name+":"+data.message;
		// Makes sure each entry is followed by a newline so the next message starts on its own
		// line.
		if( !message.trim().endsWith("\n") )
			message+="\n";
		
		synchronized(this){
			chat_TextArea.appendText(message);//display the message;
		}

	}					//endOfPRINT
	
//user press send button or enter key.
	public void sendText(){//start Of sendText()
						
		String message=null;
		DataBag data=null;

		message=chat_TextField.getText();
		if( !message.equals("") && !Character.isISOControl(message.charAt(0)) ){
			try{
				data=new DataBag(userName,message,0,0,0,0,0);
				commandCenter("ask_text",data);
				chat_TextField.setText("");//clear the input box;
				
				printChat_Area(data);
			}catch(PleaseCloseSocketException e){
				message_TextArea.appendText("抱歉，不能发送句子");
			}
		}//end of if( !message.equals("") && !Character.isISOControl(message.charAt(0)) )
		
	}//endOfSENDTEXT

	/**
	 * Synchronized because incoming strokes arrive on the reader thread while local strokes arrive
	 * on the event thread. Strokes are drawn directly and are not stored, so any repaint erases
	 * them.
	 */
	public synchronized void drawBoard_Canvas(DataBag data){
		Color color=null;
		Graphics g=null;

		color=new Color(data.color);
		g=board_Canvas.getGraphics();
		g.setColor(color);
		g.drawLine(data.x0,data.y0,data.x1,data.y1);
		g.dispose();
				 
	}//;endOfDRAW

	synchronized void chatButton_Clicked(Event event) {
			sendText();
	}
 
	synchronized void chatTextField_EnterHit(Event event) {
			sendText();
	}

	void colorCanvas12_MouseDown(Event event) {
			currentColor_Canvas.setBackground(Color.black);
		currentColor_Canvas.repaint();

		currentColor= Color.black;
			
	}
 
	void colorCanvas11_MouseDown(Event event) {
		currentColor_Canvas.setBackground(Color.cyan);
		currentColor_Canvas.repaint();

		currentColor=Color.cyan;
	}

	void colorCanvas10_MouseDown(Event event) {
		currentColor_Canvas.setBackground(Color.blue);
		currentColor_Canvas.repaint();

		currentColor=Color.blue;
	}
 
	void colorCanvas9_MouseDown(Event event) {
		currentColor_Canvas.setBackground(Color.gray);
		currentColor_Canvas.repaint();

		currentColor=Color.gray;
	}
 
	void colorCanvas8_MouseDown(Event event) {
		currentColor_Canvas.setBackground(Color.green);
		currentColor_Canvas.repaint();
		
		currentColor=Color.green;
	}
 
	void colorCanvas7_MouseDown(Event event) {
		currentColor_Canvas.setBackground(Color.lightGray);
		currentColor_Canvas.repaint();
		
		currentColor=Color.lightGray;
	}
 
	void colorCanvas6_MouseDown(Event event) {
		currentColor_Canvas.setBackground(Color.magenta);
		currentColor_Canvas.repaint();
		
		currentColor=Color.magenta;
	}

	void colorCanvas5_MouseDown(Event event) {
		currentColor_Canvas.setBackground(Color.orange);
		currentColor_Canvas.repaint();

		currentColor=Color.orange;
	}

	void colorCanvas4_MouseDown(Event event) {
		currentColor_Canvas.setBackground(Color.pink);
		currentColor_Canvas.repaint();

		currentColor=Color.pink;
	}

	void colorCanvas3_MouseDown(Event event) {
		currentColor_Canvas.setBackground(Color.red);
		currentColor_Canvas.repaint();

		currentColor=Color.red;
	}

	void colorCanvas2_MouseDown(Event event) {
		currentColor_Canvas.setBackground(Color.yellow);
		currentColor_Canvas.repaint();

		currentColor=Color.yellow;
	}
 
	void colorCanvas1_MouseDown(Event event) {
		currentColor_Canvas.setBackground(Color.white);
		currentColor_Canvas.repaint();

		currentColor=Color.white;
	}

	/**
	 * Records the stroke start point in board coordinates, already shifted by handleEvent.
	 */
	void boardCanvas_MouseMove(Event event) {
		x0=event.x;
		y0=event.y;
	}
 

/**
	called when users are painting on the canvas;
*/
	void boardCanvas_MouseDrag(Event event) {							//start Of boardCanvas_MouseDrag(Event event)
		DataBag data=null;

		if(sender.sended){
			x1=event.x;
			y1=event.y;
			
			// currentColor is set to black in init(), so it is never null here.
			data=new DataBag("none","none",currentColor.getRGB(),x0,y0,x1,y1);
			drawBoard_Canvas(data);//draw the picture where the user actually drag int the canvas;
			try{//send the drawing message to the server; 
				// Locked on this so the five ints of one segment stay together in the pipe.
				synchronized(this){
					// use the message format of the server;
					piped_out.writeInt(currentColor.getRGB());
					piped_out.writeInt(x0);
					piped_out.writeInt(y0);
					piped_out.writeInt(x1);
					piped_out.writeInt(y1);
				}

				x0=x1;
				y0=y1;					
			}catch(IOException e){
				message_TextArea.appendText("\n发送图形管道失败");			
			}
			
			
		}

	}												//endOfdraw
 
	/**
	 * called ,when users click "创建交谈室" button;
	 */
	void newButton_Clicked(Event event) {										//start Of newButton_Clicked(Event event)

		if(logged){//if the user is not log , then don't enlarge the function;
			try{
				commandCenter("ask_new",new DataBag("none","none",0,0,0,0,0));
				message_TextArea.appendText("\n您已经创建了该交谈室");
				message_TextArea.appendText("\n现在您可以进行绘画和交谈");
				message_TextArea.appendText("\n您已经加入了该交谈室");

				belongRoom=true;
				paused=false;
				//--Change User Interface--begin
				quit_Button.enable();
				chat_TextField.enable();
				chat_Button.enable();
				board_Canvas.enable();
				pause_Button.enable();

				log_Button.disable();

				chat_TextField.setText("请在这里输入谈话句子。");
	
				//--Change User Interface--end
			}catch(PleaseCloseSocketException e){
				message_TextArea.appendText("\n抱歉，无法创建交谈室");
			}
	
		}//end of if(logged)
	}												//endOfNewButton_Clicked(Event event)
 
	/**
	 * Enables "new room" only when the subject is not empty and does not start with a space.
	 */
	void subjectTextField_KeyRelease(Event event) {						//start Of subjectTextField_KeyRelease(Event event)
		String message=null;
		message = subject_TextField.getText();

		if(!message.equals("") && message.charAt(0)!=' '){
			new_Button.enable();
		}else{
			new_Button.disable();
		}

	}																		//endOfsubjectTextField_KeyRelease(Event event)
 
	/**
	 * Only acts when logged in, so a second call, for example from stop(), does nothing. After the
	 * quit request, the UI is reset and the socket is closed.
	 */
	void quitButton_Clicked(Event event) {									//start Of quitButton_Clicked(Event event)
	
		try{
			if(logged){ //user has logged in;				
				
				commandCenter("ask_quit",new DataBag("none","none",0,0,0,0,0));
					
				logged= false;
				belongRoom=false;

				//--Change User Interface--begin
				log_Button.disable();
				join_Button.disable();
				quit_Button.disable();
				chat_TextField.disable();
				chat_Button.disable();
				board_Canvas.disable();
				pause_Button.disable();
				new_Button.disable();
				room_Choice.disable();

				chat_TextField.setText("");
				chat_TextArea.setText("");
				userName_TextField.setText("");
				subject_TextField.setText("");
				
				board_Canvas.repaint();
				users_List.clear();
				this.addNewChoice();
				
				
				belongRoom=false;
				socketClose();

				//--Change User Interface--end

				message_TextArea.appendText("\n您已经退出交谈室");
			}
			
		}catch(PleaseCloseSocketException e){
			message_TextArea.appendText("\n抱歉，无法退出交谈室");
		}
				
	}																//endOfQuitButton_Clicked(Event event)
 
	/**
		called ,when user click the "加入交谈室" button;
	*/
	void joinButton_Clicked(Event event) {										//start Of joinButton_Clicked(Event event)
		// Join needs a login, a valid room list and a selected room.
		int roomID=0;
		
		try{
			if(logged && roomDataValid && room_Choice.getSelectedItem()!=null){

				commandCenter("ask_join",new DataBag("none","none",0,0,0,0,0));
				belongRoom=true;
				paused=false;
					//--Change User Interface--begin
				message_TextArea.appendText("\n您已经进入该交谈室");
				message_TextArea.appendText("\n现在您可以进行绘画和交谈");
				
				quit_Button.enable();
				chat_TextField.enable();

				chat_Button.enable();
				board_Canvas.enable();
				pause_Button.enable();

				log_Button.disable();


				chat_TextField.setText("请在这里输入谈话句子。");

				//--Change User Interface--end
			}
		}catch(PleaseCloseSocketException e){
			message_TextArea.appendText("\n您不能进入该交谈室");
		}

	}										//end Of joinButton_Clicked(Event event)

 
	/**
	 * paused and the button label change only after the pause or continue request is written. A
	 * failure therefore leaves the state as it was.
	 */
	void pauseButton_Clicked(Event event) {							//start Of pauseButton_Clicked(Event event)
			if(logged && belongRoom){
					if( !paused ){
						try{
							commandCenter("ask_pause",new DataBag("none","none",0,0,0,0,0));
							pause_Button.setLabel("继续交谈");
							message_TextArea.appendText("\n已经暂停交谈");
							paused=true;
						}catch(PleaseCloseSocketException e){
							message_TextArea.appendText("\n无法暂停交谈");
						}
					}else{
						try{
							commandCenter("ask_continue",new DataBag("none","none",0,0,0,0,0));
							pause_Button.setLabel("暂停交谈");
							message_TextArea.appendText("\n继续交谈");
							paused=false;
						}catch(PleaseCloseSocketException e){
							message_TextArea.appendText("\n无法继续交谈");
						}
					}
			}

	}																//end Of pauseButton_Clicked(Event event)
 

	/**
		change the user list window,
		call refreshUserList();
	*/
	void roomChoice_Action(Event event) {						//start Of roomChoice_Action(Event event)
		refreshUserList();
	}							//end Of roomChoice_Action(Event event)
 
	/**
		add the user input to the window;
		check is the input user's name satisfies the user's name rule;
	*/
	void userNameTextField_KeyRelease(Event event) {			//start Of userNameTextField_KeyRelease(Event event)
		String message=null;
			
		message=userName_TextField.getText();

		if( (message!=null) && !message.equals("") && message.charAt(0)!=' ' && !logged){
			log_Button.enable();
			userName=message;
		}else{
			log_Button.disable();
			userName=null;
		}	

	}

	/**
		called while the user click the "登录" button; 
		the user can click the button only when he has input his name in the input box;
	*/
	void logButton_Clicked(Event event) {										//start Of logButton_Clicked(Event event)
		PipedInputStream in=null;
		PipedOutputStream out=null;
		
		try{//to make a socket connection;
			openSocket();

			//--Create Send Message Channel--begin
			in = new PipedInputStream();
			out = new PipedOutputStream(in);
			piped_out=new DataOutputStream(out);
			sender=new SendDrawData(in,io_out);
			//--Create Send Message Channel--end

			try{//send login message to the server;
				commandCenter("ask_log",new DataBag("none","none",0,0,0,0,0));
				logged= true;
				belongRoom=false;
				log_Button.disable();

				synchronized(this){
					notify();
				}
				message_TextArea.appendText("\n登录成功.");
	
			}catch(PleaseCloseSocketException e){
				socketClose();
				message_TextArea.appendText("\n抱歉，无法登录");			
			}

			// This refresh runs even if login failed above and the socket was closed. In that case
			// it raises the close exception again, which leads to the refresh error message.
			try{

				commandCenter("ask_refresh",new DataBag("none","none",0,0,0,0,0));

				//--Change User Interface--begin
				join_Button.enable();
				subjectTextField_KeyRelease(event);
				quit_Button.enable();
				subject_TextField.enable();
				room_Choice.enable();

				//--Change User Interface--end

				message_TextArea.appendText("\n请选择交谈室，\n并点击\"加入交谈室\"钮");			
	
			}catch(PleaseCloseSocketException e){
				socketClose();
				message_TextArea.appendText("\n抱歉，无法刷新交谈室数据");	
			}

		}catch(java.io.IOException e){
			message_TextArea.appendText("\n抱歉，无法与服务器取得联系");
			socketClose();
		}
					
	}																			//endOf logButton_Clicked(Event event)
 
	/**
		clear the canvas drawing data while clicking the button;
	*/
	void cleanButton_Clicked(Event e) {										//start Of cleanButton_Clicked(Event e)
		board_Canvas.repaint();
	}

    public void init() {
		System.out.print("wwwwww");
    	super.init();
		System.out.print("sssssss");
		port=ChatServer.DEFAULT_PORT;
			System.out.print("gggggggg");
    	url = getCodeBase();

    	//--load logo image--begin

    	logo_Image = getImage(url, imageFileName);

    	// Waits for the image to load so getWidth and getHeight return real sizes instead of -1.
    	MediaTracker tracker = new MediaTracker(this);
    	tracker.addImage(logo_Image,0);
    	try{
    		tracker.waitForAll();
    	}catch(Exception e){
    		System.out.println(e);
    	}
    
    	logo_width = logo_Image.getWidth(this);
    	logo_height = logo_Image.getHeight(this);
    	//--load logo image--end;
		


		this.setLayout(null);
	
		addNotify();
		resize(610, 445);	
		repaint();
			
		this.setBackground(Color.lightGray);
    	logo=new Logo(logo_Image,460,60);
    	// Centres the logo across the applet. For example, a width of 610 and a logo 200 wide give
    	// x = 205.
    	logo_x=(this.size().width-logo_width)/2;
    	// Centres the logo vertically in a 70-pixel band starting at y = 377. For example, a logo
    	// 50 high gives y = 10 + 377 = 387.
    	logo_y=(70-logo_height)/2+377;

		logo.setBackground(Color.lightGray);
    	logo.reshape(logo_x,logo_y,logo_width,logo_height);
		this.add(logo);	

		//	chat_Button
		chat_Button=new Button("发送");
			
		chat_Button.disable();
		chat_Button.reshape(552,340,48,24);
		this.add(chat_Button);	
			
			
			//--log_Button--begin
		log_Button=new Button("登录");
		
		log_Button.reshape(144,5,48,24);
		this.add(log_Button);
		log_Button.disable();
			//--log_Button--end


			//--join_Button--begin
		join_Button=new Button("加入交谈室");
		join_Button.reshape(12,77,72,24);
		this.add(join_Button);
		join_Button.disable();
			//--join_Button--end


			//--new_Button--begin
		new_Button=new Button("创建交谈室");

		new_Button.reshape(12,150,72,24);
		this.add(new_Button);
		new_Button.disable();
			//--new_Button--end


			//--pause_Button--begin
		pause_Button=new Button("暂停交谈");
		
		pause_Button.reshape(108,150,72,24);
		this.add(pause_Button);
		pause_Button.disable();
			//--
				

			//--quit_Button--begin
		quit_Button=new Button("退出交谈室");
		
		quit_Button.reshape(108,77,72,24);
		this.add(quit_Button);
		quit_Button.disable();
			//--
				
		

		//--userName_Label and userName_TextField--begin
		userName_Label=new Label("用户名",Label.CENTER );
		userName_Label.reshape(0,5,60,24);
		userName_Label.setBackground(Color.lightGray);
		this.add(userName_Label);

		
		//--user_Name Input box policies;--begin			
		userName_TextField=new TextField();
		userName_TextField.reshape(60,5,72,24);
		userName_TextField.setFont(new Font("TimesRoman", Font.PLAIN, 13));
			
		this.add(userName_TextField);
		//--
				
		//end of userName_Label and userName_TextField


		room_Choice=new Choice();
		this.add(room_Choice);
		room_Choice.disable();		
		room_Choice.reshape(60,45,132,23);		
		room_Choice.setFont(new Font("Dialog", Font.PLAIN, 13));


 
		room_Label=new Label("交谈室",Label.CENTER);
		room_Label.reshape(0,45,60,24);
		room_Label.setBackground(Color.lightGray);
		this.add(room_Label);

	
			
		//--Process users_List--begin
		users_List=new List(5,false);
		this.add(users_List);
		users_List.reshape(12,212,180,60);
		users_List.setFont(new Font("Dialog", Font.PLAIN, 13));

		//--Process users_List--end

		//--subject_TextField And subject_Label--begin
		subject_TextField=new TextField();
		subject_TextField.reshape(80,115,112,24);
		subject_TextField.setFont(new Font("TimesRoman", Font.PLAIN, 13));
			
		this.add(subject_TextField);
		subject_TextField.disable();
				

		subject_Label=new Label("新交谈室主题",Label.CENTER);
		subject_Label.reshape(0,115,72,24);
		subject_Label.setBackground(Color.lightGray);
		this.add(subject_Label);
		//--
				
				
		//--users_Label
		users_Label= new Label("当前交谈室用户",Label.CENTER);
		users_Label.reshape(15,185,100,24);
		users_Label.setBackground(Color.lightGray);
		this.add(users_Label);
						
		//Create message_Text_Area and Label-begin
		message_TextArea= new TextArea();
		message_TextArea.setEditable(false);
		message_TextArea.appendText("\n欢迎您进入交谈室。");
		message_TextArea.reshape(12,300,180,72);
		
		message_TextArea.setFont(new Font("Dialog", Font.PLAIN, 13));
		this.add(message_TextArea);

		message_Label= new Label("系统信息");
		message_Label.reshape(12,276,88,28);
		message_Label.setBackground(Color.lightGray);
		this.add(message_Label);
		//Create message_Text_Area and Label-end


		//board canvas-begin
		board_Canvas= new Canvas();
		// This origin (216, 36) is the offset handleEvent subtracts from board mouse events. Both
		// must change together.
		board_Canvas.reshape(216,36,324,216);//描述矩形；
		board_Canvas.setBackground(new Color(0x00FFFFFF));
		this.add(board_Canvas);
		
		board_Canvas.addNotify();
		board_Canvas.disable();
		//board canvas-end

		board_Label= new Label("绘画白板");
		board_Label.reshape(216,12,100,24);
		board_Label.setBackground(Color.lightGray);
		this.add(board_Label);

		//--Process clean_Button--begin
		clean_Button = new Button ("清除白板图画");
		clean_Button.reshape( 320,10,90,24);

		this.add(clean_Button);
		//--Process clean_Button--end

//---------------------------------------------------------Create the colorBoard---------------------------------------------
		color_canvas1= new Canvas();
		color_canvas1.reshape(552,36,20,24);
		color_canvas1.setBackground(new Color(0x00FFFFFF));
		this.add(color_canvas1);
		
		currentColor_Canvas= new Canvas();
		currentColor_Canvas.reshape(564,228,20,24);
		currentColor_Canvas.setBackground( new Color(0x00000000) );
		// The initial drawing colour is black, matching the current-colour swatch.
		currentColor=	new Color(0x00000000);		
		this.add(currentColor_Canvas);

		color_Canvas12= new Canvas();
		color_Canvas12.reshape(576,156,20,24);
		color_Canvas12.setBackground(new Color(0x00000000));		
		this.add(color_Canvas12);

		color_Canvas11= new Canvas();
		color_Canvas11.reshape(552,156,20,24);
		color_Canvas11.setBackground(new Color(0x0000FFFF));
		this.add(color_Canvas11);
		
		color_Canvas10= new Canvas();
		color_Canvas10.reshape(576,132,20,24);
		color_Canvas10.setBackground(new Color(0x000000FF));
		this.add(color_Canvas10);

		color_Canvas9= new Canvas();
		color_Canvas9.reshape(552,132,20,24);
		color_Canvas9.setBackground(new Color(0x00808080));		
		this.add(color_Canvas9);
				
		color_Canvas8= new Canvas();
		color_Canvas8.reshape(576,108,20,24);
		color_Canvas8.setBackground(new Color(0x0000FF00));		
		this.add(color_Canvas8);

		color_Canvas7= new Canvas();
		color_Canvas7.reshape(552,108,20,24);
		color_Canvas7.setBackground(new Color(0x00C0C0C0));		
		this.add(color_Canvas7);
		
		color_Canvas6= new Canvas();
		color_Canvas6.reshape(576,84,20,24);
		color_Canvas6.setBackground(new Color(0x00FF00FF));		
		this.add(color_Canvas6);

		color_Canvas5= new Canvas();
		color_Canvas5.reshape(552,84,20,24);
		// 0x00FFC800 is RGB (255, 200, 0), the same value as Color.orange used by its click
		// handler.
		color_Canvas5.setBackground(new Color(0x00FFC800));		
		this.add(color_Canvas5);
		
		color_Canvas4= new Canvas();
		color_Canvas4.reshape(576,60,20,24);
		color_Canvas4.setBackground( new Color(0x00FFAFAF) );		
		this.add(color_Canvas4);

		color_canvas3= new Canvas();
		color_canvas3.reshape(552,60,20,24);
		color_canvas3.setBackground(new Color(0x00FF0000) );		
		this.add(color_canvas3);

		color_Canvas2= new Canvas();
		color_Canvas2.reshape(576,36,20,24);
		color_Canvas2.setBackground(new Color(0x00FFFF00) );
		this.add(color_Canvas2);

		currentColor_Label= new Label("当前色",Label.CENTER);
		currentColor_Label.reshape(540,192,64,28);
		currentColor_Label.setBackground(Color.lightGray);
		this.add(currentColor_Label);

		color_Label= new Label("调色板",Label.CENTER);
		color_Label.reshape(540,12,64,24);
		color_Label.setBackground(Color.lightGray);
		this.add(color_Label);

		chat_TextField=new TextField();
		chat_TextField.reshape(216,340,324,24);
		chat_TextField.setFont(new Font("Dialog", Font.PLAIN, 13));
			
		this.add(chat_TextField);
		chat_TextField.disable();

		chat_TextArea= new TextArea();
		chat_TextArea.setEditable(false);
		chat_TextArea.reshape(216,264,372,72);
		chat_TextArea.setFont(new Font("Dialog", Font.PLAIN, 13));
		this.add(chat_TextArea);
	}













	//dispatch the AWT events to the handlers;
	
	public boolean handleEvent(Event event) { //startOfhandleEvent
		if(event.target==log_Button && event.id==Event.ACTION_EVENT){
			logButton_Clicked(event); 	
			return true;
		}
	
		else if(event.target==userName_TextField && event.id==Event.KEY_RELEASE){	
			userNameTextField_KeyRelease(event);
			return true;
		}
		else if(event.target==room_Choice && event.id==Event.ACTION_EVENT){
			roomChoice_Action(event);
			return true;
		}
		else if(event.target==pause_Button && event.id==Event.ACTION_EVENT){
			pauseButton_Clicked(event); 	
			return true;
		}
		else if (event.target==join_Button && event.id==Event.ACTION_EVENT ){
			joinButton_Clicked(event);
			return true;
		}
		else if ( event.target==quit_Button && event.id==Event.ACTION_EVENT ){
			quitButton_Clicked(event);
			return true;
		}
		else if ( event.target==subject_TextField && event.id==Event.KEY_RELEASE ){
			subjectTextField_KeyRelease(event);			
			return true;
		}
		
		else if ( event.target==new_Button && event.id==Event.ACTION_EVENT ){//Process new_Button
			newButton_Clicked(event);
			return true;
		}//Process new_Button
		
		
		
		
		
		
		else if ( event.target==board_Canvas && event.id==Event.MOUSE_DRAG && logged && !paused){//Dragged in the boardCanvas;
			// Converts applet coordinates to board coordinates using the board origin set in
			// init().
			event.translate(-216,-36);			
			boardCanvas_MouseDrag(event);
			return true;
		}
		
		else if (event.target==board_Canvas && event.id==Event.MOUSE_MOVE ) {//Moved in the boardCanvas;
			event.translate(-216,-36);
			boardCanvas_MouseMove(event);
			
			return true;
		}//Moved in the boardCanvas;


		else if (event.target==color_canvas1 && event.id==Event.MOUSE_DOWN ) {
			colorCanvas1_MouseDown(event);
			return true;
		}
									
		else if (event.target==color_Canvas2 && event.id==Event.MOUSE_DOWN ) {
			colorCanvas2_MouseDown(event);
			return true;
		}
											
		else if ( event.target==color_canvas3 && event.id==Event.MOUSE_DOWN ) {
			colorCanvas3_MouseDown(event);
			return true;
		}

		else if ( event.target==color_Canvas4 && event.id==Event.MOUSE_DOWN ){
			colorCanvas4_MouseDown(event);
			return true;
		}
 
		else if ( event.target==color_Canvas5 && event.id==Event.MOUSE_DOWN ){
			colorCanvas5_MouseDown(event);
			return true;
		}
					 
		else if ( event.target==color_Canvas6 && event.id==Event.MOUSE_DOWN ){
			colorCanvas6_MouseDown(event);
			return true;
		}
					 
		else if ( event.target==color_Canvas7 && event.id==Event.MOUSE_DOWN ){
			colorCanvas7_MouseDown(event);
			return true;
		}
 
		else if ( event.target==color_Canvas8 && event.id==Event.MOUSE_DOWN ){
			colorCanvas8_MouseDown(event);
			return true;
		}
 
		else if ( event.target==color_Canvas9 && event.id==Event.MOUSE_DOWN ){
			colorCanvas9_MouseDown(event);
			return true;
		}
 
		else if ( event.target==color_Canvas10 && event.id==Event.MOUSE_DOWN ){
			colorCanvas10_MouseDown(event);
			return true;
		}
 
		else if ( event.target==color_Canvas11 && event.id==Event.MOUSE_DOWN ){
			colorCanvas11_MouseDown(event);
			return true;
		}
 
		else if ( event.target==color_Canvas12 && event.id==Event.MOUSE_DOWN ){
			colorCanvas12_MouseDown(event);
			return true;
		}
							
		else if ( event.target==chat_TextField && event.id==Event.ACTION_EVENT) {
			chatTextField_EnterHit(event);			
			return true;
		}
 
		else if ( event.target==chat_Button && event.id==Event.ACTION_EVENT) {
			chatButton_Clicked(event);			
			return true;
		}
			//--clean_Button clicked--Begin
		else if ( event.target==clean_Button && event.id==Event.ACTION_EVENT ){
			cleanButton_Clicked(event);			
			return true;
		}
			//--clean_Button clicked--End

		//other events go to the default handler
		else
		return super.handleEvent(event);
	}


  	Image logo_Image=null;

	final static String imageFileName="cdownlogo.jpg"; //image file name
}
