/*
 * Builds an AWT window for driving an instant-message client over Smack message packets. It holds
 * text fields for host, port, user, password, friend, message and a property pair, plus the action
 * buttons and a log area. A button click reaches IvjEventHandler, which picks a connEtoC wrapper
 * by source identity. Each wrapper calls a button handler that reads the fields and calls the
 * client obtained through getInstantMessage. Incoming traffic flows the other way, from that
 * client through InstantMessageHandler into connEtoIM1 to connEtoIM3, which log the message, show
 * a consent dialog or answer it. Components and the client are created lazily on the first getter
 * call and reused afterwards.
 */
import com.fs.dev.im.CallBackInterface;
import com.fs.dev.im.InstantMessage;
import com.fs.dev.im.InstantMessageEvent;
import com.fs.dev.im.InstantMessageListener;
import com.fs.dev.im.MessageDialog;

import java.awt.Button;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.UIManager;

/**
 * Implements CallBackInterface so the frame can be handed to a MessageDialog; its notifyCallBack
 * turns an integer reply into acceptConsent or rejectConsent.
 */
class IM extends Frame implements CallBackInterface {
	/**
	 * Registered once on the client in getInstantMessage. Each of its three callbacks forwards the
	 * event unchanged to the matching connEtoIM method, so consent, plain and request messages are
	 * all handled on the frame.
	 */
	class InstantMessageHandler implements InstantMessageListener {
		public void notifyConsent(InstantMessageEvent event) {
			connEtoIM1(event);
		}

		public void notifyMessage(InstantMessageEvent event) {
			connEtoIM2(event);
		}

		public void notifyRequest(InstantMessageEvent event) {
			connEtoIM3(event);
		}

	}

	private Panel ivjContentsPane = null;

	/**
	 * One listener shared by the frame and every button; initConnections registers it.
	 */
	IvjEventHandler ivjEventHandler = new IvjEventHandler();

	private Label ivjLabel1 = null;

	private Label ivjLabel2 = null;

	private Label ivjLabel3 = null;

	private Label ivjLabel4 = null;

	private Label ivjLabel5 = null;

	private TextArea ivjTextArea1 = null;

	/**
	 * Created together with the frame, so it exists before getInstantMessage registers it on the
	 * client.
	 */
	InstantMessageHandler imHandler = new InstantMessageHandler();

	/**
	 * Stays null until getInstantMessage runs; only that getter reads or writes this field, and
	 * the button handlers and the command-line options in main all go through it.
	 */
	InstantMessage im = null;

	private Button ivjApproveButton = null;

	private Button ivjCreateButton = null;

	private Button ivjDeleteButton = null;

	private TextField ivjFriendEdit = null;

	private TextField ivjHostEdit = null;

	private Button ivjLoginButton = null;

	private Button ivjLogoutButton = null;

	private TextField ivjMessageEdit = null;

	private TextField ivjPasswordEdit = null;

	private Button ivjSendButton = null;

	private TextField ivjUserEdit = null;

	private Button ivjRequestButton = null;

	private Label ivjLabel6 = null;

	private TextField ivjPortEdit = null;

	/**
	 * Dispatches by comparing the event source to each component by reference. The getters return
	 * the same instances that initConnections registered on, so each click matches exactly one
	 * branch.
	 */
	class IvjEventHandler implements java.awt.event.ActionListener, java.awt.event.WindowListener {
		public void actionPerformed(java.awt.event.ActionEvent e) {
			if (e.getSource() == IM.this.getLoginButton())
				connEtoC2(e);
			if (e.getSource() == IM.this.getSendButton())
				connEtoC3(e);
			if (e.getSource() == IM.this.getApproveButton())
				connEtoC4(e);
			if (e.getSource() == IM.this.getLogoutButton())
				connEtoC5(e);
			if (e.getSource() == IM.this.getCreateButton())
				connEtoC6(e);
			if (e.getSource() == IM.this.getDeleteButton())
				connEtoC7(e);
			if (e.getSource() == IM.this.getRequestButton())
				connEtoC8(e);
			if (e.getSource() == IM.this.getSubscribeButton())
				connEtoC9(e);
			if (e.getSource() == IM.this.getSetPropertyButton())
				connEtoC10(e);
		}

		public void windowActivated(java.awt.event.WindowEvent e) {
		}

		public void windowClosed(java.awt.event.WindowEvent e) {
		}

		/**
		 * Only the frame's own closing event disposes it; main adds a second window listener that
		 * exits the process.
		 */
		public void windowClosing(java.awt.event.WindowEvent e) {
			if (e.getSource() == IM.this)
				connEtoC1(e);
		}

		public void windowDeactivated(java.awt.event.WindowEvent e) {
		}

		public void windowDeiconified(java.awt.event.WindowEvent e) {
		}

		public void windowIconified(java.awt.event.WindowEvent e) {
		}

		public void windowOpened(java.awt.event.WindowEvent e) {
		}

	}
	private Button ivjSubscribeButton = null;

	/**
	 * Builds all components and wires the listeners through initialize.
	 */
	public IM() {
		super();
		initialize();
	}

	/**
	 * @param title
	 *            java.lang.String
	 */
	public IM(String title) {
		super(title);
	}

	/**
	 * Configures the client from the fields before logging in: host first, then the port parsed
	 * from PortEdit, then user and password. A port text of 5222 becomes the int 5222. Text such
	 * as abc makes parseInt throw NumberFormatException, which skips the login and appends its
	 * message to the log area; a null exception message appears as the text null.
	 */
	public void button1_ActionPerformed(ActionEvent actionEvent) {
		try {
			getInstantMessage().setHost(getHostEdit().getText());
			getInstantMessage().setPort(Integer.parseInt(getPortEdit().getText()));
			getInstantMessage().login(getUserEdit().getText(), getPasswordEdit().getText());
		} catch (Exception ex) {
			ex.printStackTrace();
			getTextArea1().append(ex.getMessage() + "\n");
		}
	}

	public void button1_ActionPerformed1(ActionEvent actionEvent) {
	}

	/**
	 * Echoes the message text to standard output, then sends it to the address in FriendEdit;
	 * failures go to both the console and the text area.
	 */
	public void button2_ActionPerformed(ActionEvent actionEvent) {
		try {
			System.out.println(getMessageEdit().getText());
			getInstantMessage().sendMessage(getFriendEdit().getText(), getMessageEdit().getText());
		} catch (Exception ex) {
			ex.printStackTrace();
			getTextArea1().append(ex.getMessage() + "\n");
		}
	}

	/**
	 * Asks the friend for approval, passing the message text and the fixed string Request Approve
	 * as the third argument. The boolean answer is only printed to standard output and is not
	 * shown in the window.
	 */
	public void button3_ActionPerformed(ActionEvent actionEvent) {
		try {
			boolean reply = getInstantMessage().isAuthorize(getFriendEdit().getText(), getMessageEdit().getText(), "Request Approve");
			System.out.println("reply approve : " + reply);
		} catch (Exception ex) {
			ex.printStackTrace();
			getTextArea1().append(ex.getMessage() + "\n");
		}
	}

	public void button4_ActionPerformed(ActionEvent actionEvent) {
		try {
			getInstantMessage().logout();
		} catch (Exception ex) {
			ex.printStackTrace();
			getTextArea1().append(ex.getMessage() + "\n");
		}
	}

	/**
	 * Unlike the login, send and logout handlers, account creation and deletion report failures
	 * only as a stack trace, not in the text area.
	 */
	public void button5_ActionPerformed(ActionEvent actionEvent) {
		try {
			getInstantMessage().createAccount(getUserEdit().getText(), getPasswordEdit().getText());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void button6_ActionPerformed(ActionEvent actionEvent) {
		try {
			getInstantMessage().deleteAccount(getUserEdit().getText(), getPasswordEdit().getText());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The connEtoC wrappers catch every Throwable and hand it to handleException, which prints its
	 * stack trace.
	 */
	private void connEtoC1(WindowEvent arg1) {
		try {
			this.dispose();
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	/**
	 * Login path. Exceptions are already caught inside button1_ActionPerformed, so this catch sees
	 * only Errors and other non-Exception throwables.
	 */
	private void connEtoC2(ActionEvent arg1) {
		try {
			this.button1_ActionPerformed(arg1);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	private void connEtoC3(ActionEvent arg1) {
		try {
			this.button2_ActionPerformed(arg1);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	private void connEtoC4(ActionEvent arg1) {
		try {
			this.button3_ActionPerformed(arg1);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	private void connEtoC5(ActionEvent arg1) {
		try {
			this.button4_ActionPerformed(arg1);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	private void connEtoC6(ActionEvent arg1) {
		try {
			this.button5_ActionPerformed(arg1);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	private void connEtoC7(ActionEvent arg1) {
		try {
			this.button6_ActionPerformed(arg1);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	/**
	 * connEtoC8:  (RequestButton.action.actionPerformed(java.awt.event.ActionEvent) --> IM.requestButton_ActionPerformed(Ljava.awt.event.ActionEvent;)V)
	 * @param arg1 java.awt.event.ActionEvent
	 */
	private void connEtoC8(ActionEvent arg1) {
		try {
			this.requestButton_ActionPerformed(arg1);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	/**
	 * connEtoC9:  (SubscribeButton.action.actionPerformed(java.awt.event.ActionEvent) --> IM.subscribeButton_ActionPerformed(Ljava.awt.event.ActionEvent;)V)
	 * @param arg1 java.awt.event.ActionEvent
	 */
	private void connEtoC9(ActionEvent arg1) {
		try {
			this.subscribeButton_ActionPerformed(arg1);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}
	/**
	 * Set Property path. setPropertyButton_ActionPerformed has no catch of its own, so any
	 * exception from setProperty is printed by handleException here.
	 */
	private void connEtoC10(ActionEvent arg1) {
		try {
			this.setPropertyButton_ActionPerformed(arg1);
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	/**
	 * Asks the user to accept or reject an incoming consent request.
	 */
	private void connEtoIM1(InstantMessageEvent e) {
		// The event source is cast to a Smack Message; a source of any other type would throw
		// ClassCastException out of the listener callback.
		org.jivesoftware.smack.packet.Message msg = (org.jivesoftware.smack.packet.Message)e.getSource();
		String title = (String)org.jivesoftware.smackx.jiveproperties.JivePropertiesManager.getProperty(msg,"title");
		
		// Messages that carry no title property get the default heading.
		if( title == null ) title = "Approve Message";
		// The frame fills both of the first two arguments, and as the CallBackInterface
		// implementation it provides notifyCallBack. The event goes along because it carries the
		// composer and source message that notifyCallBack reads.
		MessageDialog dialog = new MessageDialog(this,this,e);
		System.out.println(msg.getFrom() + " request : "  + msg.getBody());
		dialog.showConfirmDialog(msg.getBody(),title);
		
	}

	/**
	 * Shows an incoming message in the text area.
	 */
	private void connEtoIM2(InstantMessageEvent e) {
		org.jivesoftware.smack.packet.Message msg = (org.jivesoftware.smack.packet.Message)e.getSource();
		// Appends one line per message, formatted as sender says : body.
		getTextArea1().append(msg.getFrom() + " says : " + msg.getBody() + "\n");
	}

	/**
	 * Answers an incoming request message.
	 */
	private void connEtoIM3(InstantMessageEvent e) {
		// The reply goes through the event's composer rather than through getInstantMessage().
		org.jivesoftware.smack.packet.Message msg = (org.jivesoftware.smack.packet.Message)e.getSource();
		// Logs the full XML of the incoming request before it is answered.
		System.out.println("request : " + msg.toXML());
		try {
			// The composer is cast to InstantMessage, and responseMessage receives the original
			// request message.
			InstantMessage ins = (InstantMessage)e.getComposer();
			ins.responseMessage((org.jivesoftware.smack.packet.Message)e.getSource());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Return the ApproveButton property value.
	 * 
	 * @return java.awt.Button
	 */
	private Button getApproveButton() {
		// Lazy getters like this one build the component on the first call and return the same
		// instance afterwards. Bounds are absolute pixels because the contents pane has a null
		// layout.
		if (ivjApproveButton == null) {
			try {
				ivjApproveButton = new java.awt.Button();
				ivjApproveButton.setName("ApproveButton");
				ivjApproveButton.setBounds(462, 13, 56, 23);
				ivjApproveButton.setLabel("Approve");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjApproveButton;
	}
	private Label PropertyLabel = null;
	private static void getBuilderData() {
	}
	/**
	 * Return the PropertyLabel property value.
	 * @return java.awt.Label
	 */
	private Label getPropertyLabel() {
		// Unlike the ivj getters, the property-row getters have no try block and set location and
		// size separately. A y of 428 to 430 places them below the text area, which ends at 186 +
		// 232 = 418.
		if (PropertyLabel == null) {
			PropertyLabel = new java.awt.Label();
			PropertyLabel.setText("Property");
			PropertyLabel.setLocation(new java.awt.Point(10,428));
			PropertyLabel.setSize(new java.awt.Dimension(59,23));
		}
		return PropertyLabel;
	}
	/**
	 * Return the ContentsPane property value.
	 * 
	 * @return java.awt.Panel
	 */
	private Panel getContentsPane() {
		if (ivjContentsPane == null) {
			try {
				ivjContentsPane = new java.awt.Panel();
				ivjContentsPane.setName("ContentsPane");
				// With a null layout, each child's own bounds are final, and nothing is resized or
				// moved when the window changes size.
				ivjContentsPane.setLayout(null);
				// The field is assigned before these add calls, so the nested getContentsPane
				// calls return this same panel instead of recursing.
				getContentsPane().add(getLabel1(), getLabel1().getName());
				getContentsPane().add(getHostEdit(), getHostEdit().getName());
				getContentsPane().add(getLabel6(), getLabel6().getName());
				getContentsPane().add(getPortEdit(), getPortEdit().getName());
				getContentsPane().add(getLabel2(), getLabel2().getName());
				getContentsPane().add(getUserEdit(), getUserEdit().getName());
				getContentsPane().add(getLabel3(), getLabel3().getName());
				getContentsPane().add(getPasswordEdit(), getPasswordEdit().getName());
				getContentsPane().add(getLabel4(), getLabel4().getName());
				getContentsPane().add(getFriendEdit(), getFriendEdit().getName());
				getContentsPane().add(getLabel5(), getLabel5().getName());
				getContentsPane().add(getMessageEdit(), getMessageEdit().getName());
				getContentsPane().add(getTextArea1(), getTextArea1().getName());
				getContentsPane().add(getLoginButton(), getLoginButton().getName());
				getContentsPane().add(getLogoutButton(), getLogoutButton().getName());
				getContentsPane().add(getSendButton(), getSendButton().getName());
				getContentsPane().add(getApproveButton(), getApproveButton().getName());
				getContentsPane().add(getCreateButton(), getCreateButton().getName());
				getContentsPane().add(getDeleteButton(), getDeleteButton().getName());
				getContentsPane().add(getRequestButton(), getRequestButton().getName());
				getContentsPane().add(getSubscribeButton(), getSubscribeButton().getName());
				getContentsPane().add(getPropertyLabel(), getPropertyLabel().getName());
				getContentsPane().add(getPropertyTypeEdit(), getPropertyTypeEdit().getName());
				getContentsPane().add(getPropertyEdit(), getPropertyEdit().getName());
				getContentsPane().add(getSetPropertyButton(), getSetPropertyButton().getName());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjContentsPane;
	}

	/**
	 * Return the CreateButton property value.
	 * 
	 * @return java.awt.Button
	 */
	private Button getCreateButton() {
		if (ivjCreateButton == null) {
			try {
				ivjCreateButton = new java.awt.Button();
				ivjCreateButton.setName("CreateButton");
				ivjCreateButton.setBounds(320, 13, 56, 23);
				ivjCreateButton.setLabel("Create");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjCreateButton;
	}

	/**
	 * Return the DeleteButton property value.
	 * 
	 * @return java.awt.Button
	 */
	private Button getDeleteButton() {
		if (ivjDeleteButton == null) {
			try {
				ivjDeleteButton = new java.awt.Button();
				ivjDeleteButton.setName("DeleteButton");
				ivjDeleteButton.setBounds(320, 52, 56, 23);
				ivjDeleteButton.setLabel("Delete");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjDeleteButton;
	}

	/**
	 * Return the FriendEdit property value.
	 * 
	 * @return java.awt.TextField
	 */
	private TextField getFriendEdit() {
		if (ivjFriendEdit == null) {
			try {
				ivjFriendEdit = new java.awt.TextField();
				ivjFriendEdit.setName("FriendEdit");
				ivjFriendEdit.setBounds(90, 115, 120, 29);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjFriendEdit;
	}

	/**
	 * Return the HostEdit property value.
	 * 
	 * @return java.awt.TextField
	 */
	private TextField getHostEdit() {
		if (ivjHostEdit == null) {
			try {
				ivjHostEdit = new java.awt.TextField();
				ivjHostEdit.setName("HostEdit");
				ivjHostEdit.setBounds(90, 10, 120, 29);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjHostEdit;
	}

	/**
	 * Returns the instant message client, creating it and registering the
	 * listener on first use.
	 * 
	 * @return com.fs.dev.im.InstantMessage
	 */
	public InstantMessage getInstantMessage() {
		// The listener is attached only at creation, so repeated calls never register imHandler
		// twice.
		if (im == null) {
			im = new InstantMessage();
			im.addInstantMessageListener(imHandler);
		}
		return im;
	}

	/**
	 * Return the Label1 property value.
	 * 
	 * @return java.awt.Label
	 */
	private Label getLabel1() {
		if (ivjLabel1 == null) {
			try {
				ivjLabel1 = new java.awt.Label();
				ivjLabel1.setName("Label1");
				ivjLabel1.setText("Host : ");
				ivjLabel1.setBounds(10, 10, 52, 23);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjLabel1;
	}

	/**
	 * Return the Label6 property value.
	 * 
	 * @return java.awt.Label
	 */
	private Label getLabel6() {
		if (ivjLabel6 == null) {
			try {
				ivjLabel6 = new java.awt.Label();
				ivjLabel6.setName("Label6");
				ivjLabel6.setText("Port : ");
				ivjLabel6.setBounds(10, 45, 52, 23);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjLabel6;
	}

	/**
	 * Return the Label2 property value.
	 * 
	 * @return java.awt.Label
	 */
	private Label getLabel2() {
		if (ivjLabel2 == null) {
			try {
				ivjLabel2 = new java.awt.Label();
				ivjLabel2.setName("Label2");
				ivjLabel2.setText("User : ");
				ivjLabel2.setBounds(10, 80, 71, 23);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjLabel2;
	}

	/**
	 * Return the Label3 property value.
	 * 
	 * @return java.awt.Label
	 */
	private Label getLabel3() {
		if (ivjLabel3 == null) {
			try {
				ivjLabel3 = new java.awt.Label();
				ivjLabel3.setName("Label3");
				ivjLabel3.setText("Password : ");
				ivjLabel3.setBounds(235, 80, 71, 23);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjLabel3;
	}

	/**
	 * Return the Label4 property value.
	 * 
	 * @return java.awt.Label
	 */
	private Label getLabel4() {
		if (ivjLabel4 == null) {
			try {
				ivjLabel4 = new java.awt.Label();
				ivjLabel4.setName("Label4");
				ivjLabel4.setText("Friend : ");
				ivjLabel4.setBounds(10, 115, 52, 23);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjLabel4;
	}

	/**
	 * Return the Label5 property value.
	 * 
	 * @return java.awt.Label
	 */
	private Label getLabel5() {
		if (ivjLabel5 == null) {
			try {
				ivjLabel5 = new java.awt.Label();
				ivjLabel5.setName("Label5");
				ivjLabel5.setText("Message : ");
				ivjLabel5.setBounds(10, 150, 52, 23);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjLabel5;
	}

	/**
	 * Return the LoginButton property value.
	 * 
	 * @return java.awt.Button
	 */
	private Button getLoginButton() {
		if (ivjLoginButton == null) {
			try {
				ivjLoginButton = new java.awt.Button();
				ivjLoginButton.setName("LoginButton");
				ivjLoginButton.setBounds(235, 13, 56, 23);
				ivjLoginButton.setLabel("Login");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjLoginButton;
	}

	/**
	 * Return the LogoutButton property value.
	 * 
	 * @return java.awt.Button
	 */
	private Button getLogoutButton() {
		if (ivjLogoutButton == null) {
			try {
				ivjLogoutButton = new java.awt.Button();
				ivjLogoutButton.setName("LogoutButton");
				ivjLogoutButton.setBounds(235, 52, 56, 23);
				ivjLogoutButton.setLabel("Logout");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjLogoutButton;
	}

	/**
	 * Return the MessageEdit property value.
	 * 
	 * @return java.awt.TextField
	 */
	private TextField getMessageEdit() {
		if (ivjMessageEdit == null) {
			try {
				ivjMessageEdit = new java.awt.TextField();
				ivjMessageEdit.setName("MessageEdit");
				ivjMessageEdit.setBounds(90, 150, 359, 29);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjMessageEdit;
	}

	/**
	 * Return the PasswordEdit property value.
	 * 
	 * @return java.awt.TextField
	 */
	private TextField getPasswordEdit() {
		if (ivjPasswordEdit == null) {
			try {
				ivjPasswordEdit = new java.awt.TextField();
				ivjPasswordEdit.setName("PasswordEdit");
				// The echo character masks what is typed, but getText still returns the plain
				// password used by login and the account calls.
				ivjPasswordEdit.setEchoChar('*');
				ivjPasswordEdit.setBounds(320, 80, 120, 29);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjPasswordEdit;
	}

	/**
	 * Return the RequestButton property value.
	 * 
	 * @return java.awt.Button
	 */
	private Button getRequestButton() {
		if (ivjRequestButton == null) {
			try {
				ivjRequestButton = new java.awt.Button();
				ivjRequestButton.setName("RequestButton");
				ivjRequestButton.setBounds(463, 48, 56, 23);
				ivjRequestButton.setLabel("Request");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjRequestButton;
	}

	/**
	 * Return the SendButton property value.
	 * 
	 * @return java.awt.Button
	 */
	private Button getSendButton() {
		if (ivjSendButton == null) {
			try {
				ivjSendButton = new java.awt.Button();
				ivjSendButton.setName("SendButton");
				ivjSendButton.setBounds(458, 154, 56, 23);
				ivjSendButton.setLabel("Send");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjSendButton;
	}

	/**
	 * Return the SubscribeButton property value.
	 * 
	 * @return java.awt.Button
	 */
	private Button getSubscribeButton() {
		if (ivjSubscribeButton == null) {
			try {
				ivjSubscribeButton = new java.awt.Button();
				ivjSubscribeButton.setName("SubscribeButton");
				ivjSubscribeButton.setBounds(452, 88, 66, 23);
				ivjSubscribeButton.setLabel("Subscribe");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjSubscribeButton;
	}

	/**
	 * Return the TextArea1 property value.
	 * 
	 * @return java.awt.TextArea
	 */
	private TextArea getTextArea1() {
		if (ivjTextArea1 == null) {
			try {
				ivjTextArea1 = new java.awt.TextArea();
				ivjTextArea1.setName("TextArea1");
				// Spans x 12 to 522 and y 186 to 418, leaving the rows above for the fields and
				// the row below for the property controls.
				ivjTextArea1.setBounds(12, 186, 510, 232);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjTextArea1;
	}

	/**
	 * Return the PortEdit property value.
	 * 
	 * @return java.awt.TextField
	 */
	private TextField getPortEdit() {
		if (ivjPortEdit == null) {
			try {
				ivjPortEdit = new java.awt.TextField();
				ivjPortEdit.setName("PortEdit");
				ivjPortEdit.setBounds(90, 45, 120, 29);
				// Defaults to 5222, the standard XMPP client port, which button1_ActionPerformed
				// parses as an int.
				ivjPortEdit.setText("5222");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjPortEdit;
	}

	/**
	 * Return the UserEdit property value.
	 * 
	 * @return java.awt.TextField
	 */
	private TextField getUserEdit() {
		if (ivjUserEdit == null) {
			try {
				ivjUserEdit = new java.awt.TextField();
				ivjUserEdit.setName("UserEdit");
				ivjUserEdit.setBounds(90, 80, 120, 29);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjUserEdit;
	}

	/**
	 * Called whenever the part throws an exception.
	 * 
	 * @param exception
	 *            java.lang.Throwable
	 */
	private void handleException(java.lang.Throwable exception) {
		// Prints to standard error; nothing about these failures appears in the window.
		exception.printStackTrace();
	}

	/**
	 * Initialize the connections
	 */
	private void initConnections() throws java.lang.Exception {
		// Registers the shared IvjEventHandler on the frame and on all nine buttons. A button left
		// out here would ignore clicks even though actionPerformed has a branch for it.
		this.addWindowListener(ivjEventHandler);
		getLoginButton().addActionListener(ivjEventHandler);
		getSendButton().addActionListener(ivjEventHandler);
		getApproveButton().addActionListener(ivjEventHandler);
		getLogoutButton().addActionListener(ivjEventHandler);
		getCreateButton().addActionListener(ivjEventHandler);
		getDeleteButton().addActionListener(ivjEventHandler);
		getRequestButton().addActionListener(ivjEventHandler);
		getSubscribeButton().addActionListener(ivjEventHandler);
		getSetPropertyButton().addActionListener(ivjEventHandler);
	}

	/**
	 * Initialize the class.
	 */
	private void initialize() {
		try {
			setName("IM");
			// The frame uses BorderLayout only to fill its center with the contents pane. The 533
			// by 475 size is later enlarged by the insets in main.
			setLayout(new java.awt.BorderLayout());
			setSize(533, 475);
			setTitle("IM");
			add(getContentsPane(), "Center");
			// Runs after the pane is built; the getters would still create any button that did not
			// exist yet.
			initConnections();
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	/**
	 * Starts the application.
	 * 
	 * @param args
	 *            an array of command-line arguments
	 */
	public static void main(java.lang.String[] args) {
		try {
			// Use the System-L&F
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Throwable exc) {
			// A failure to set the look and feel is reported, and startup continues.
			System.err.println("Error loading L&F: " + exc);
		}

		try {
			IM aIM = new IM();
			// Exits the JVM on close, in addition to the dispose done by IvjEventHandler.
			aIM.addWindowListener(new java.awt.event.WindowAdapter() {
				public void windowClosing(java.awt.event.WindowEvent e) {
					System.exit(0);
				}
			});
			// Options are read as flag and value pairs, compared case-insensitively, and a flag in
			// the last position has no value and is ignored. For -algor A -mode M, setAlgorithm
			// gets A and setSecurityMode gets M. The loop does not skip a consumed value, so each
			// value is also tested as a flag.
			if( args.length > 0 ) {
				int isz = args.length;
				for( int i = 0 ; i < isz ; i++ ) {
					String para = args[i];
					if( para.equalsIgnoreCase("-algor") ) {
						// These calls create the client early, so its settings are in place before
						// any login.
						if( args.length > i + 1 ) aIM.getInstantMessage().setAlgorithm(args[i + 1]);
					}
					else if( para.equalsIgnoreCase("-mode") ) {
						if( args.length > i + 1 ) aIM.getInstantMessage().setSecurityMode(args[i+1]);
					}
				}
			}
			else {
				// Without arguments, only the usage line is printed, and the window still opens.
				System.out.println("USAGE : " + IM.class + " -algor algorithm -mode security-mode");

			}
			java.awt.Insets insets = aIM.getInsets();
			// Enlarges the frame by its borders so the full 533 by 475 stays available for
			// content. With insets of 30 at the top and 8 on each other side, the size becomes 549
			// by 513.
			aIM.setSize(aIM.getWidth() + insets.left + insets.right, aIM.getHeight() + insets.top + insets.bottom);
			aIM.setVisible(true);
		} catch (Throwable exception) {
			System.err.println("Exception occurred in main() of java.awt.Frame");
			exception.printStackTrace(System.out);
		}
	}

	/**
	 * Turns a dialog answer into a consent decision: reply 1 accepts, and any other value, for
	 * example 0 or -1, rejects. Both branches use the event's composer and source message rather
	 * than getInstantMessage.
	 */
	public void notifyCallBack(int reply, InstantMessageEvent e) {
		System.out.println("reply = " + reply);
		if (reply == 1) {
			try {
				InstantMessage ins = (InstantMessage)e.getComposer();
				ins.acceptConsent((org.jivesoftware.smack.packet.Message)e.getSource());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		else {
			try {
				InstantMessage ins = (InstantMessage)e.getComposer();
				ins.rejectConsent((org.jivesoftware.smack.packet.Message)e.getSource());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * Sends a request to the friend and prints the response with its round-trip time.
	 */
	public void requestButton_ActionPerformed(java.awt.event.ActionEvent actionEvent) {
		try {
			// The measured span covers the echo and the requestMessage call; with t1 at 1000 and
			// t2 at 1250, usage (250) is printed. The response goes to standard output, not to the
			// text area.
			long t1 = System.currentTimeMillis();
			System.out.println(getMessageEdit().getText());
			String response = getInstantMessage().requestMessage(getFriendEdit().getText(), getMessageEdit().getText());
			long t2 = System.currentTimeMillis();
			System.out.println("response usage (" + (t2 - t1)+ ") : " + response);
		} catch (Exception ex) {
			ex.printStackTrace();
			getTextArea1().append(ex.getMessage() + "\n");
		}
	}

	/**
	 * Subscribes to the address in FriendEdit; errors appear only as a stack trace.
	 */
	public void subscribeButton_ActionPerformed(java.awt.event.ActionEvent actionEvent) {
		try {
			getInstantMessage().subscribe(getFriendEdit().getText());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	public void setPropertyButton_ActionPerformed(java.awt.event.ActionEvent actionEvent) {
		// A blank or whitespace-only property type does nothing. The check trims the text, but the
		// untrimmed texts are passed on, so a type typed as " k " is sent with its spaces.
		if( getPropertyTypeEdit().getText().trim().length() <= 0 ) return;
		getInstantMessage().setProperty(getPropertyTypeEdit().getText(),getPropertyEdit().getText());
		
	}
	/**
	 * Property-row components, built lazily by their getters and added to the pane after all the
	 * other controls.
	 */
	private TextField PropertyTypeEdit = null;
	private TextField PropertyEdit = null;
	private Button SetPropertyButton = null;
	/**
	 * Return the PropertyTypeEdit property value.
	 * @return java.awt.TextField
	 */
	private TextField getPropertyTypeEdit() {
		if (PropertyTypeEdit == null) {
			PropertyTypeEdit = new java.awt.TextField();
			// The type field covers x 90 to 205, leaving a 10-pixel gap before PropertyEdit starts
			// at 215.
			PropertyTypeEdit.setSize(new java.awt.Dimension(115,23));
			PropertyTypeEdit.setLocation(new java.awt.Point(90,430));
			PropertyTypeEdit.setName("PropertyTypeEdit");
		}
		return PropertyTypeEdit;
	}
	/**
	 * Return the PropertyEdit property value.
	 * @return java.awt.TextField
	 */
	private TextField getPropertyEdit() {
		if (PropertyEdit == null) {
			PropertyEdit = new java.awt.TextField();
			PropertyEdit.setSize(new java.awt.Dimension(174,23));
			PropertyEdit.setLocation(new java.awt.Point(215,430));	
			PropertyEdit.setName("PropertyEdit");
		}
		return PropertyEdit;
	}
	/**
	 * Return the SetPropertyButton property value.
	 * @return java.awt.Button
	 */
	private Button getSetPropertyButton() {
		if (SetPropertyButton == null) {
			SetPropertyButton = new java.awt.Button();
			// The button spans x 412 to 511, to the right of PropertyEdit, which ends at 215 + 174
			// = 389.
			SetPropertyButton.setBounds(new java.awt.Rectangle(412,430,99,23));
			SetPropertyButton.setLabel("Set Property");
			SetPropertyButton.setName("SetPropertyButton");
		}
		return SetPropertyButton;
	}
}
