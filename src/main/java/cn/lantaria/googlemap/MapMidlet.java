/*
 * A mobile client that asks a vehicle-tracking server for vehicle details, live map positions and
 * track playback. The constructor downloads an XML server list: tag attributes become entries in
 * serverlst and text nodes become hosts in ipList. startApp restores saved logins and wires every
 * screen to this listener. commandAction dispatches by command identity and hands each network
 * call to a worker thread or a one-shot TimerTask. Each worker POSTs writeUTF fields, parses a
 * delimited reply, fills a form, list or canvas and shows it. Fields such as urlroot, groupname,
 * vhcname and the playback times carry choices from the UI thread to those workers.
 */
package cn.lantaria.googlemap;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class MapMidlet extends MIDlet implements CommandListener,ItemCommandListener,ItemStateListener{
	
	/**
	 * Index of the vehicle last chosen in lstVhc; the back commands reselect it so the user
	 * returns to the same row.
	 */
	int vhcindex=0;
	/**
	 * Chosen host plus ":89", set by serverSure; every worker builds its URL from it, so a server
	 * must be picked before any login.
	 */
	private String urlroot;
	/**
	 * Group chosen in lstGroup by lookupGroup; the group-vehicle, vehicle-info, map and playback
	 * requests all send it.
	 */
	private String groupname;
	private String vhcname;
	/**
	 * Loading alert shown while a worker runs; startApp gives it a 10-second timeout, and a worker
	 * that finishes replaces it with its result screen.
	 */
	Alert ag=new Alert(null,"数据正在加载中",null,null);
	/**
	 * Filled by startElement during construction; entry i is paired with ipList element i, which
	 * holds only while each attributed tag has exactly one non-blank text node.
	 */
	private List serverlst=new List("服务器类型",List.IMPLICIT);
	/**
	 * Index 0 leads to the group login form frmAcc and index 1 to the plate login form frm (see
	 * cmdSure).
	 */
	private List lst=new List("用户类型",List.IMPLICIT);
	private List lstGroup=new List("车辆分组",List.IMPLICIT);
	private List lstVhc=new List("分组车辆",List.IMPLICIT);
	/**
	 * Non-interactive gauge (0..100) reset to 0 before each load and handed to gr, which each
	 * loading command starts on a new thread.
	 */
	final Gauge g1=new Gauge(null,false,100,0);
	GaugeRunnable gr=new GaugeRunnable(g1);
	private Form frmVhc=new Form("车辆信息");
	private Form frmAcc=new Form("管理员查车");
	private Form frm=new Form("手机查车");
	private Form datafrm=new Form("轨迹回放");
	/**
	 * tfusername/tfuserpass feed the group requests and rsep; tfacc/tfpass feed the per-vehicle
	 * requests and rs. Each holds at most 10 characters.
	 */
	private TextField tfusername=new TextField("用户名称","",10,TextField.ANY);
	private TextField tfacc=new TextField("车牌号码","",10,TextField.ANY);
	private TextField tfuserpass=new TextField("输入密码","",10,TextField.ANY|TextField.PASSWORD);
	private TextField tfpass=new TextField("输入密码","",10,TextField.ANY|TextField.PASSWORD);
	/**
	 * itemStateChanged keeps the end time between 0 and 5 hours after the start time.
	 */
	private DateField tfstartdate=new DateField("起始时间",DateField.DATE_TIME);
	private DateField tfenddate=new DateField("结束时间",DateField.DATE_TIME);
	/**
	 * Each store holds a name as record 1 and a password as record 2, both as GBK bytes; rs
	 * belongs to frm, rsep to frmAcc.
	 */
	RecordStore rs,rsep;
	/**
	 * Commands with the same label are still separate objects because commandAction tells them
	 * apart by identity, so each screen's copy selects its own branch.
	 */
	private Command Freshen=new Command("刷新",Command.SCREEN,1);;
	private Command zoomin=new Command("放大",Command.SCREEN,1);;
	private Command zoomout=new Command("缩小",Command.SCREEN,1);;
	private Command userzoomin=new Command("放大",Command.SCREEN,1);;
	private Command userzoomout=new Command("缩小",Command.SCREEN,1);;
	private Command userFreshen=new Command("刷新",Command.SCREEN,1);;
	private Command serverSure=new Command("确定",Command.SCREEN,1);
	private Command cmdSure=new Command("确定",Command.SCREEN,1);
	private Command lookupvhc=new Command("查看车辆",Command.SCREEN,1);;
	private Command lookupGroup=new Command("查看分组",Command.SCREEN,1);;
	private Command userLogin=new Command("登录",Command.SCREEN,1);
	private Command cmdLogin=new Command("登录",Command.SCREEN,1);
	private Command cmdExit=new Command("退出",Command.EXIT,1);
	private Command cmdCancel=new Command("清除",Command.CANCEL,1);
	private Command userCancel=new Command("清除",Command.CANCEL,1);
	private Command cmdBack=new Command("返回",Command.BACK,1);
	private Command cmdUserBack=new Command("返回",Command.BACK,1);
	private Command cmdVhcBack=new Command("返回",Command.BACK,1);
	private Command cmdGroupBack=new Command("返回",Command.BACK,1);
	private Command cmdPlayBack=new Command("返回",Command.BACK,1);
	private Command cmdUserPlayBack=new Command("返回",Command.BACK,1);
	private Command cmdPlayBackMap=new Command("返回",Command.BACK,1);
	private Command lookupPlayBack=new Command("查看",Command.BACK,1);
	private Command lookupUserPlayBack=new Command("查看",Command.BACK,1);
	private Command lookupmap=new Command("查看地图",Command.SCREEN,1);
	private Command lookupusermap=new Command("查看地图",Command.SCREEN,1);
	private Command lookupback=new Command("轨迹回放",Command.SCREEN,1);
	private Command lookupuserback=new Command("轨迹回放",Command.SCREEN,1);
	private Command reLogincmd=new Command("重新登录",Command.SCREEN,1);
	private Command reLoginUsercmd=new Command("重新登录",Command.SCREEN,1);
	private Command reWrite=new Command("重填",Command.CANCEL,1);
	private Command reWriteEP=new Command("重填",Command.CANCEL,1);
	/**
	 * These items are shared: ValidateThread shows them on frm and LookupVhcInfoThread on frmVhc,
	 * each reply overwriting their text.
	 */
	private StringItem vhccode=new StringItem("车牌号码: ","");
	private StringItem speed=new StringItem("速度: ","");
	private StringItem memo=new StringItem("位置信息: ","");
	private StringItem driver=new StringItem("司机: ","");
	private StringItem state=new StringItem("状态: ","");
	private StringItem time=new StringItem("时间: ","");
	private StringItem failure=new StringItem("登录失败: ","您的车牌号或密码错误,请重新登录");
	private StringItem failureUser=new StringItem("登录失败: ","您的用户名或密码错误,请重新登录");
	/**
	 * Coordinates from the last position reply, kept as text and parsed to double for the
	 * canvases; a playback reply that is empty leaves the previous pair in place.
	 */
	private String lng;
	private String lat;
	/**
	 * Playback range as "yyyy-MM-dd HH:mm:ss" text from FormatDate, written by the playback
	 * commands before their task runs.
	 */
	private String staticStartTime;
	private String staticEndTime;
	private MyGCanvas m_canvas;//地图显示
	private MyGCanvasPlayBack mpb_canvas;//轨迹回放显示
	private MyUserCanvas user_canvas;//企业用户地图显示
	private Display diss;
	Image cflag=null;
	Vector ipList=new Vector();//放ip列表

	/**
	 * Each start tag with at least one attribute adds its first attribute's value as a server
	 * entry; tags without attributes add nothing.
	 */
	public void startElement(KXmlParser parser)throws Exception{
		if(parser.getAttributeCount()>0){
			serverlst.append(parser.getAttributeValue(0),null);
		}
	}
	/**
	 * Text is trimmed first, so whitespace between tags is dropped and only real content becomes a
	 * host in ipList.
	 */
	public void characters(KXmlParser parser){
		String xmlText=parser.getText();
		xmlText=xmlText.trim();
		if(xmlText!=null&&!xmlText.equals("")){
			ipList.addElement(xmlText);
		}
	}
	//就是这里提取的ip列表
	
	public MapMidlet(){
		KXmlParser parser=new KXmlParser();
		try{
			String url="http://server-list.example:89/vhcmap/mapclient/conf/server_mobile.xml";
			HttpConnection hc=(HttpConnection) Connector.open(url);
			hc.setRequestMethod(HttpConnection.POST);
			DataInputStream dis=hc.openDataInputStream();
			boolean keepParsing=true;
			parser.setInput(dis,null);
			// Pull events until END_DOCUMENT; start tags and text are routed to the two handlers
			// above and every other event is ignored.
			while(keepParsing){
			
			int type=parser.next();
			switch(type){
				case XmlPullParser.START_TAG:
					startElement(parser);
				break;
				case XmlPullParser.TEXT:
					characters(parser);
				break;
				case XmlPullParser.END_DOCUMENT:
					keepParsing=false;
				break;
				default:
				break;
			}
		}
			dis.close();
			hc.close();
		}catch(Exception e1){
			e1.printStackTrace();
		}
		// These entries are added whatever the download's outcome, so the user-type list is always
		// usable.
		lst.append("企业用户",null);
		lst.append("个人用户",null);
		// The canvases are created here so startApp can attach this listener to them.
		user_canvas=new MyUserCanvas();//企业用户地图显示
		m_canvas=new MyGCanvas();//管理查车中地图显示
		mpb_canvas=new MyGCanvasPlayBack();//管理轨迹回放
	}
	protected void startApp() throws MIDletStateChangeException {
		if(diss!=null){//resumed after pauseApp: the screens are built and the one shown stays
			return;
		}
		// With create set to true each store is opened or created; if opening fails the field
		// stays null and the later getNumRecords calls land in their catch blocks.
		try {
			rs=RecordStore.openRecordStore("RS1",true);
			rsep=RecordStore.openRecordStore("RS2",true);
		} catch (Exception e) {
		}
		try {
			// Records 1 and 2 are written together by the login threads, so a non-empty store is
			// read as a name/password pair.
			if(rs.getNumRecords()>0){
				tfacc.setString(new String(rs.getRecord(1),"GBK"));
				tfpass.setString(new String(rs.getRecord(2),"GBK"));
			}
		} catch (Exception e) {
		}
		try {
			if(rsep.getNumRecords()>0){
				tfusername.setString(new String(rsep.getRecord(1),"GBK"));
				tfuserpass.setString(new String(rsep.getRecord(2),"GBK"));
			}
		} catch (Exception e) {
		}
		diss=Display.getDisplay(this);
		diss.setCurrent(serverlst);
		datafrm.append(tfstartdate);
		datafrm.append(tfenddate);
		frmAcc.append(tfusername);
		frmAcc.append(tfuserpass);
		frmAcc.addCommand(userLogin);
		// Timeout in milliseconds: if no worker replaces the alert within 10 s, it is dismissed.
		ag.setTimeout(10000);
		// MicroEmulator's Alert refuses every gauge (it reads size fields that nothing sets), though
		// g1 meets MIDP's rule: there the alert shows without it, on a phone with it.
		try {
			ag.setIndicator(g1);
		} catch (Exception e) {
		}
		// With a saved login the form offers the refill command instead of exit; itemStateChanged
		// later swaps these for the clear command.
		try {
			if(rsep.getNumRecords()>0){
				frmAcc.addCommand(this.reWriteEP);
			}else{
				frmAcc.addCommand(cmdExit);
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
		frm.append(tfacc);
		frm.append(tfpass);
		frm.addCommand(cmdLogin);
		try {
			if(rs.getNumRecords()>0){
				frm.addCommand(reWrite);
			}else{
				frm.addCommand(cmdExit);
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Listeners are attached only after all forms are built; the item state listeners drive
		// the clear command and the date-range rule.
		serverlst.addCommand(serverSure);
		serverlst.addCommand(cmdExit);
		lst.addCommand(cmdExit);
		lst.addCommand(cmdSure);
		tfacc.setItemCommandListener(this);
		tfpass.setItemCommandListener(this);
		tfusername.setItemCommandListener(this);
		tfuserpass.setItemCommandListener(this);
		serverlst.setCommandListener(this);
		lst.setCommandListener(this);
		lstGroup.setCommandListener(this);
		lstVhc.setCommandListener(this);
		frmAcc.setCommandListener(this);
		frmVhc.setCommandListener(this);
		datafrm.setCommandListener(this);
		frm.setCommandListener(this);
		frm.setItemStateListener(this);
		frmAcc.setItemStateListener(this);
		datafrm.setItemStateListener(this);
		this.m_canvas.setCommandListener(this);
		user_canvas.setCommandListener(this);
		mpb_canvas.setCommandListener(this);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean arg0){
	}
	/**
	 * Each loading branch follows one order: reset g1, start gr on a new thread, show ag, then
	 * start the worker. The worker ends with setCurrent, which replaces the alert. The Timer
	 * branches start at once (new Date()) with a 30-minute period, but every task here cancels
	 * itself after its first run, so each press fetches once and creates its own Timer thread.
	 */
	public void commandAction(Command c, Displayable d) {
	if(c==cmdLogin){
		g1.setValue(0);
		Thread th1=new Thread(gr);
		th1.start();
		diss.setCurrent(ag);
		ValidateThread vt=new ValidateThread(this);
		vt.start();
	}
	else if(c==cmdExit){
		destroyApp(true);
		this.notifyDestroyed();
	}
	else if(c==lookupmap){
		g1.setValue(0);
		Thread th1=new Thread(gr);
		th1.start();
		diss.setCurrent(ag);
		Timer timer=new Timer();
		timer.schedule(new Task(this),new Date(),30*60*1000);
		// Adding a command a screen already holds has no effect in MIDP, so opening the map again
		// does not duplicate these.
		m_canvas.addCommand(cmdBack);
		m_canvas.addCommand(Freshen);
		m_canvas.addCommand(zoomin);
		m_canvas.addCommand(zoomout);
		m_canvas.addCommand(lookupback);
		m_canvas.addCommand(cmdExit);
	}
	else if(c==Freshen){
		Timer timer=new Timer();
		timer.schedule(new Task(this),new Date(),30*60*1000);
	}
	else if(c==zoomin){
		// The zoom moves one step, then getURL is called on the canvas, as the tasks do after they
		// set coordinates.
		m_canvas.setZoom(m_canvas.getZoom()+1);
		m_canvas.getURL();
	}
	else if(c==zoomout){
		m_canvas.setZoom(m_canvas.getZoom()-1);
		m_canvas.getURL();
	}
	else if(c==userzoomin){
		user_canvas.setZoom(user_canvas.getZoom()+1);
		user_canvas.getURL();
	}
	else if(c==userzoomout){
		user_canvas.setZoom(user_canvas.getZoom()-1);
		user_canvas.getURL();
	}
	else if(c==cmdBack){
		// Going back reruns the login request, which rebuilds frm with fresh vehicle details and
		// shows it.
		ValidateThread vt=new ValidateThread(this);
		vt.start();
	}
	else if(c==reLogincmd){
		// After a failed login frm holds only the failure item; deleteAll removes it before the
		// two fields go back in with the login command.
		frm.deleteAll();
		frm.removeCommand(reLogincmd);
		frm.removeCommand(cmdExit);
		frm.append(tfacc);
		frm.append(tfpass);
		frm.addCommand(cmdLogin);
	}
	else if(c==reWrite){
		// Clears only the fields; the saved record store is overwritten on the next successful
		// login.
		tfacc.setString("");
		tfpass.setString("");
	}
	else if(c==reWriteEP){
		tfusername.setString("");
		tfuserpass.setString("");
	}
	else if(c==cmdSure){
		int selectIndex=lst.getSelectedIndex();
		if(selectIndex==0){
			diss.setCurrent(frmAcc);
		}else if(selectIndex==1){
			diss.setCurrent(frm);
		}
	}
	else if(c==this.serverSure){
		
		// The selected row indexes ipList directly; for example, if row 0 holds host "h", urlroot
		// becomes "h:89".
		int selectIndex=serverlst.getSelectedIndex();
		urlroot=ipList.elementAt(selectIndex).toString()+":89";//形成一个ip链接
		diss.setCurrent(lst);
		
	}
	else if(c==this.userLogin){
		g1.setValue(0);
		Thread th1=new Thread(gr);
		th1.start();
		diss.setCurrent(ag);
		ErpThread erp=new ErpThread(this);
		erp.start();
		
	}
	else if(c==this.lookupGroup){
		g1.setValue(0);
		Thread th1=new Thread(gr);
		th1.start();
		diss.setCurrent(ag);
		int groupindex=lstGroup.getSelectedIndex();
		// groupname is set before the worker starts because the worker reads it when it runs.
		groupname=lstGroup.getString(groupindex);
		LookupGoupVhcThread lgv=new LookupGoupVhcThread(this);
		lgv.start();
		
	}
	else if(c==this.lookupvhc){
		g1.setValue(0);
		Thread th1=new Thread(gr);
		th1.start();
		diss.setCurrent(ag);
		vhcindex=lstVhc.getSelectedIndex();
		vhcname=lstVhc.getString(vhcindex);
		LookupVhcInfoThread lvt=new LookupVhcInfoThread(this);
		lvt.start();
		
	}
	else if(c==this.lookupusermap){
		g1.setValue(0);
		Thread th1=new Thread(gr);
		th1.start();
		diss.setCurrent(ag);
		// The vehicle choice is stored before scheduling, since UserTask sends groupname and
		// vhcname from these fields.
		vhcindex=lstVhc.getSelectedIndex();
		vhcname=lstVhc.getString(vhcindex);
		Timer timers=new Timer();
		timers.schedule(new UserTask(this),new Date(),30*60*1000);
		
	}
	else if(c==this.userFreshen){
		Timer timers=new Timer();
		timers.schedule(new UserTask(this),new Date(),30*60*1000);
	}
	else if(c==this.cmdUserBack){
		// Restores the row saved in vhcindex, because the list may have been left with another
		// selection.
		this.lstVhc.setSelectedIndex(vhcindex,true);
		diss.setCurrent(lstVhc);
	}
	else if(c==this.cmdVhcBack){
		this.lstVhc.setSelectedIndex(vhcindex,true);
		diss.setCurrent(lstVhc);
	}
	else if(c==cmdGroupBack){
		// Reruns the group login request, which clears and refills lstGroup and shows it again.
		ErpThread eth=new ErpThread(this);
		eth.start();
	}
	else if(c==reLoginUsercmd){
		// Undoes the failure screen set by ErpThread: removes the failure item and restores the
		// fields and the login command.
		frmAcc.deleteAll();
		frmAcc.removeCommand(reLoginUsercmd);
		frmAcc.removeCommand(cmdExit);
		frmAcc.append(tfusername);
		frmAcc.append(tfuserpass);
		frmAcc.addCommand(userLogin);
	}else if(c==lookupback){
		// Both dates start at now, so their difference of 0 hours already meets the 0..5 hour rule
		// in itemStateChanged.
		Date date=new Date();
		tfstartdate.setDate(date);
		tfenddate.setDate(date);
		diss.setCurrent(datafrm);
		datafrm.addCommand(cmdPlayBack);
		datafrm.addCommand(lookupPlayBack);
	}else if(c==lookupuserback){
		// The vehicle is read from the list here because UserTaskPlayBack sends vhcname.
		vhcindex=lstVhc.getSelectedIndex();
		vhcname=lstVhc.getString(vhcindex);
		Date date=new Date();
		tfstartdate.setDate(date);
		tfenddate.setDate(date);
		diss.setCurrent(datafrm);
		datafrm.addCommand(cmdUserPlayBack);
		datafrm.addCommand(lookupUserPlayBack);
	}else if(c==cmdPlayBack){
		// Returns from the playback form by fetching the live position again through Task, which
		// shows m_canvas.
		Timer timer=new Timer();
		timer.schedule(new Task(this),new Date(),30*60*1000);
		m_canvas.addCommand(cmdBack);
	}else if(c==lookupPlayBack){
		// Both times are formatted before the task is scheduled, because PsPlayBackTask reads
		// staticStartTime and staticEndTime.
		staticStartTime=(new FormatDate()).formartDateTime(tfstartdate.getDate());
		staticEndTime=(new FormatDate()).formartDateTime(tfenddate.getDate());
		Timer timers=new Timer();
		timers.schedule(new PsPlayBackTask(this),new Date(),30*60*1000);
	}else if(c==cmdPlayBackMap){
		// Both playback tasks add this command to mpb_canvas; it returns to the date form for
		// another range.
		diss.setCurrent(datafrm);
	}else if(c==cmdUserPlayBack){
		this.lstVhc.setSelectedIndex(vhcindex,true);
		diss.setCurrent(lstVhc);
	}else if(c==lookupUserPlayBack){
		staticStartTime=(new FormatDate()).formartDateTime(tfstartdate.getDate());
		staticEndTime=(new FormatDate()).formartDateTime(tfenddate.getDate());
		Timer timers=new Timer();
		timers.schedule(new UserTaskPlayBack(this),new Date(),30*60*1000);
		
	}
}
	/**
	 * The clear command works as a backspace on the field that owns it: it removes the character
	 * before the caret. For example, "AB12" with the caret at 4 becomes "AB1", and a caret at 0
	 * deletes nothing. Once the field is empty, clear leaves both fields and exit returns to the
	 * form.
	 */
	public void commandAction(Command cmd, Item i) {
		if(cmd==cmdCancel){
			TextField tf=(TextField)i;
			int position=tf.getCaretPosition();
			if(position>0){
				tf.delete((position-1),1);
			}
			if(tf.size()==0){
				tfacc.removeCommand(cmdCancel);
				tfpass.removeCommand(cmdCancel);
				frm.addCommand(cmdExit);
			}
		}else if(cmd==userCancel){
			TextField tf=(TextField)i;
			int position=tf.getCaretPosition();
			if(position>0){
				tf.delete((position-1),1);
			}
			if(tf.size()==0){
				tfusername.removeCommand(userCancel);
				tfuserpass.removeCommand(userCancel);
				frmAcc.addCommand(cmdExit);
			}
		}
	}
	/**
	 * The first typed character in a login field replaces the form's refill and exit commands with
	 * the clear command on both fields; commandAction(Command, Item) reverses this when a field
	 * empties.
	 */
	public void itemStateChanged(Item item) {
		if(item==tfacc){
			if(tfacc.size()>0){
				frm.removeCommand(reWrite);
				tfacc.addCommand(cmdCancel);
				tfpass.addCommand(cmdCancel);
				frm.removeCommand(cmdExit);
			}
		}else if(item==tfpass){
			if(tfpass.size()>0){
				frm.removeCommand(reWrite);
				tfacc.addCommand(cmdCancel);
				tfpass.addCommand(cmdCancel);
				frm.removeCommand(cmdExit);
			}	
		}else if(item==tfusername){
			if(tfusername.size()>0){
				frmAcc.removeCommand(reWriteEP);
				tfusername.addCommand(userCancel);
				tfuserpass.addCommand(userCancel);
				frmAcc.removeCommand(cmdExit);
			}
		}else if(item==tfuserpass){
			if(tfuserpass.size()>0){
				frmAcc.removeCommand(reWriteEP);
				tfusername.addCommand(userCancel);
				tfuserpass.addCommand(userCancel);
				frmAcc.removeCommand(cmdExit);
			}
		}else if(item==tfstartdate){
			// The millisecond gap is divided by 3,600,000 to give hours as a float. If the gap is
			// below 0 or above 5, end is reset to start plus 5 hours. For example, start 10:00 and
			// end 09:00 gives -1, so end becomes 15:00.
			float temp=tfenddate.getDate().getTime()-tfstartdate.getDate().getTime();
			temp=temp/(1000*60*60);
			if(temp>5||temp<0){
				Calendar cals=Calendar.getInstance();
				Calendar cale=Calendar.getInstance();
				cals.setTime(tfstartdate.getDate());
				cale.setTime(tfstartdate.getDate());
				cale.set(Calendar.HOUR_OF_DAY, cals.get(Calendar.HOUR_OF_DAY)+5);
				tfenddate.setDate(cale.getTime());
			}
		}else if(item==tfenddate){
			// Editing the end time applies the same rule, so an end time set 6 hours after the
			// start is pulled back to start plus 5 hours.
			float temp=tfenddate.getDate().getTime()-tfstartdate.getDate().getTime();
			temp=temp/(1000*60*60);
			if(temp>5||temp<0){
				Calendar cals=Calendar.getInstance();
				Calendar cale=Calendar.getInstance();
				cals.setTime(tfstartdate.getDate());
				cale.setTime(tfstartdate.getDate());
				cale.set(Calendar.HOUR_OF_DAY, cals.get(Calendar.HOUR_OF_DAY)+5);
				tfenddate.setDate(cale.getTime());
			}
		}
	}
	/** Reads a reply to its end: the server may give no length (-1), and one read may bring only a part. */
	static byte[] readReply(InputStream in) throws IOException{
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		byte[] buf=new byte[512];
		int n;
		// Read in 512-byte chunks until -1; for example, a 1300-byte reply might arrive as 512,
		// 512 and 276 bytes.
		while((n=in.read(buf))!=-1){
			bos.write(buf,0,n);
		}
		return bos.toByteArray();
	}
	/**
	 * Logs in with plate and password and fetches that vehicle's details. The body is two writeUTF
	 * strings, each with a 2-byte length. The reply is either "failure" or six fields ended by
	 * '&', '#', '@', '^' and '$', in that order, with the time last. A missing mark, a time under
	 * 19 characters or any I/O error ends in the catch, which shows the server-not-open alert.
	 */
	static class ValidateThread extends Thread{
		
		MapMidlet midlet;
		ValidateThread(MapMidlet midlet){
			this.midlet=midlet;
		}
		public void run(){
			String url="http://"+midlet.urlroot+"/reports/mgr3/lookupVhcMap.jsp?logintype=ps";
			try {
				HttpConnection hc=(HttpConnection) Connector.open(url);
				hc.setRequestMethod(HttpConnection.POST);
				DataOutputStream dos=hc.openDataOutputStream();
				dos.writeUTF(midlet.tfacc.getString().trim());
				dos.writeUTF(midlet.tfpass.getString().trim());
				dos.flush();
				DataInputStream dis=hc.openDataInputStream();
				// The reply is read before the output stream is closed, and the whole body is
				// collected by readReply.
				byte[] b=readReply(dis);
				dos.close();
				dis.close();
				hc.close();
				// The failure check decodes with the platform default charset, while the fields
				// below are decoded as UTF-8.
				if(!(new String(b).trim().equals("failure"))){
					try {
						// A store that already has records gets records 1 and 2 overwritten; a new
						// one gets them added, so the login pair always sits at IDs 1 and 2.
						if(midlet.rs.getNumRecords()>0){
							midlet.rs.setRecord(1,midlet.tfacc.getString().getBytes("GBK"),0,midlet.tfacc.getString().getBytes("GBK").length);
							midlet.rs.setRecord(2,midlet.tfpass.getString().getBytes("GBK"),0,midlet.tfpass.getString().getBytes("GBK").length);
						}else{
							midlet.rs.addRecord(midlet.tfacc.getString().getBytes("GBK"),0,midlet.tfacc.getString().getBytes("GBK").length);
							midlet.rs.addRecord(midlet.tfpass.getString().getBytes("GBK"),0,midlet.tfpass.getString().getBytes("GBK").length);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					String str=new String(b,"UTF-8");
					str=str.trim();
					int dex=str.indexOf("&");
					int dex1=str.indexOf("#");
					int dex2=str.indexOf("@");
					int dex3=str.indexOf("^");
					int dex4=str.indexOf("$");
					// For a reply of "P&40#M@D^S$" followed by a time, the fields come out as code
					// "P", speed "40", memo "M", driver "D" and state "S".
					String vhccodes=str.substring(0,dex);
					String speeds=str.substring(dex+1,dex1);
					String memos=str.substring(dex1+1,dex2);
					String drivers=str.substring(dex2+1,dex3);
					String states=str.substring(dex3+1, dex4);
					String times=str.substring(dex4+1,str.length());
					// Keeps the first 19 characters, the length of "yyyy-MM-dd HH:mm:ss".
					times=times.substring(0, 19);
					midlet.frm.deleteAll();
					midlet.vhccode.setText(vhccodes.trim());
					midlet.speed.setText(speeds);
					midlet.memo.setText(memos.trim());
					midlet.driver.setText(drivers.trim());
					midlet.state.setText(states.trim());
					midlet.time.setText(times.trim());
					midlet.frm.append(midlet.vhccode);
					midlet.frm.append(midlet.driver);
					midlet.frm.append(midlet.time);
					midlet.frm.append(midlet.speed);
					midlet.frm.append(midlet.state);
					midlet.frm.append(midlet.memo);
					try {
						if(midlet.rs.getNumRecords()>0){
							midlet.frm.removeCommand(midlet.reWrite);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// On success frm becomes a read-only detail view: login gives way to the map
					// command, and exit is added.
					midlet.frm.removeCommand(midlet.cmdLogin);
					midlet.frm.addCommand(midlet.lookupmap);
					midlet.frm.addCommand(midlet.cmdExit);
					midlet.diss.setCurrent(midlet.frm);
				}else{
					// On failure the fields are replaced by the failure item, and the relogin
					// command is offered to rebuild them.
					midlet.frm.deleteAll();
					midlet.frm.append(midlet.failure);
					try {
						if(midlet.rs.getNumRecords()>0){
							midlet.frm.removeCommand(midlet.reWrite);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					midlet.frm.removeCommand(midlet.cmdLogin);
					midlet.frm.addCommand(midlet.reLogincmd);
					midlet.frm.addCommand(midlet.cmdExit);
					midlet.diss.setCurrent(midlet.frm);
				}
			} catch (Exception e) {
				Alert a1=new Alert("手机查车","此服务器未开通!",null,null);
				midlet.diss.setCurrent(a1);
			}
			
		}
	}
	/**
	 * Logs in with the group credentials and lists the groups. A reply whose declared length is 0
	 * is treated as an error; -1 (unknown length) goes on to be read. The reply is either
	 * "failure" or names each ended by '&'.
	 */
	static class ErpThread extends Thread{
		MapMidlet midlet;
		ErpThread(MapMidlet midlet){
			this.midlet=midlet;
		}
		public void run(){
			String url="http://"+midlet.urlroot+"/reports/mgr3/lookupGroup.jsp";
			try {
				HttpConnection hc=(HttpConnection)Connector.open(url);
				hc.setRequestMethod(HttpConnection.POST);
				DataOutputStream dos=hc.openDataOutputStream();
				dos.writeUTF(midlet.tfusername.getString().trim());
				dos.writeUTF(midlet.tfuserpass.getString().trim());
				dos.flush();
				DataInputStream dis=hc.openDataInputStream();
				int length=(int) hc.getLength();
				if(length==0){
					throw new Exception("错误");
				}
				byte[] b=readReply(dis);
				dos.close();
				dis.close();
				hc.close();
				if(!(new String(b).trim().equals("failure"))){
					try {
						if(midlet.rsep.getNumRecords()>0){
							midlet.rsep.setRecord(1,midlet.tfusername.getString().getBytes("GBK"),0,midlet.tfusername.getString().getBytes("GBK").length);
							midlet.rsep.setRecord(2,midlet.tfuserpass.getString().getBytes("GBK"),0,midlet.tfuserpass.getString().getBytes("GBK").length);
						}else{
							midlet.rsep.addRecord(midlet.tfusername.getString().getBytes("GBK"),0,midlet.tfusername.getString().getBytes("GBK").length);
							midlet.rsep.addRecord(midlet.tfuserpass.getString().getBytes("GBK"),0,midlet.tfuserpass.getString().getBytes("GBK").length);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					String str=new String(b,"UTF-8");
					str=str.trim();
					boolean flag=true;
					// The list is emptied first, so a rerun through cmdGroupBack does not append
					// the groups twice.
					midlet.lstGroup.deleteAll();
					// Each pass takes the text before the next '&'. "G1&G2&" yields G1 and G2,
					// then stops when no '&' is left. Text after the last '&' is dropped, and an
					// empty name (dex 0) also stops the loop.
					while(flag){
						int dex=str.indexOf("&");
						if(dex>0){
							midlet.lstGroup.append(str.substring(0,dex),null);
							if(dex<str.length()){
								str=str.substring(dex+1,str.length());
							}else{
								flag=false;
							}	
						}else{
							flag=false;
						}
					}
					midlet.lstGroup.addCommand(midlet.cmdExit);
					midlet.lstGroup.addCommand(midlet.lookupGroup);
					midlet.diss.setCurrent(midlet.lstGroup);
				}else{
					// A failed login replaces the fields with the failure item; reLoginUsercmd
					// puts them back.
					midlet.frmAcc.deleteAll();
					midlet.frmAcc.removeCommand(midlet.userLogin);
					midlet.frmAcc.append(midlet.failureUser);
					midlet.frmAcc.addCommand(midlet.reLoginUsercmd);
					midlet.frmAcc.addCommand(midlet.cmdExit);
					midlet.diss.setCurrent(midlet.frmAcc);
				}
				
			} catch (Exception e) {
				Alert a1=new Alert("手机查车","此服务器未开通!",null,null);
				midlet.diss.setCurrent(a1);
			}
		}
	}
	/**
	 * Lists the vehicles of groupname using the same '&'-ended format and loop as ErpThread, then
	 * adds the list's navigation commands. On error it only prints the exception, so the loading
	 * alert stays until its timeout.
	 */
	static class LookupGoupVhcThread extends Thread{
		MapMidlet midlet;
		LookupGoupVhcThread(MapMidlet midlet){
			this.midlet=midlet;
		}
		public void run(){
			String url="http://"+midlet.urlroot+"/reports/mgr3/lookupGroupVhc.jsp";
			try {
				HttpConnection hc=(HttpConnection) Connector.open(url);
				hc.setRequestMethod(HttpConnection.POST);
				DataOutputStream dos=hc.openDataOutputStream();
				dos.writeUTF(midlet.tfusername.getString().trim());
				dos.writeUTF(midlet.tfuserpass.getString().trim());
				dos.writeUTF(midlet.groupname);
				dos.flush();
				DataInputStream dis=hc.openDataInputStream();
				byte[] b=readReply(dis);
				dos.close();
				dis.close();
				hc.close();
				String str=new String(b,"UTF-8");
				str=str.trim();
				boolean flag=true;
				midlet.lstVhc.deleteAll();
				while(flag){
					int dex=str.indexOf("&");
					if(dex>0){
						midlet.lstVhc.append(str.substring(0,dex),null);
						if(dex<str.length()){
							str=str.substring(dex+1,str.length());
						}else{
							flag=false;
						}	
					}else{
						flag=false;
					}
				}
				midlet.lstVhc.addCommand(midlet.cmdGroupBack);
				midlet.lstVhc.addCommand(midlet.lookupvhc);
				midlet.lstVhc.addCommand(midlet.lookupusermap);
				midlet.lstVhc.addCommand(midlet.lookupuserback);
				midlet.lstVhc.addCommand(midlet.cmdExit);
				midlet.diss.setCurrent(midlet.lstVhc);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	/**
	 * Fetches one vehicle's details: six fields, each ended by '&', taken in turn by cutting the
	 * string after each mark. A sixth field without its closing '&' makes substring fail, and the
	 * error is only printed.
	 */
	static class LookupVhcInfoThread extends Thread{
		MapMidlet midlet;
		LookupVhcInfoThread(MapMidlet midlet){
			this.midlet=midlet;
		}
		public void run(){
			String url="http://"+midlet.urlroot+"/reports/mgr3/lookupGroupVhcInfo.jsp";
			try {
				HttpConnection hc=(HttpConnection) Connector.open(url);
				hc.setRequestMethod(HttpConnection.POST);
				DataOutputStream dos=hc.openDataOutputStream();
				dos.writeUTF(midlet.tfusername.getString().trim());
				dos.writeUTF(midlet.tfuserpass.getString().trim());
				dos.writeUTF(midlet.groupname);
				dos.writeUTF(midlet.vhcname);
				dos.flush();
				DataInputStream dis=hc.openDataInputStream();
				byte[] b=readReply(dis);
				dos.close();
				dis.close();
				hc.close();
				String str=new String(b,"UTF-8");
				str=str.trim();
				int dex=str.indexOf("&");
				String vhccodes=str.substring(0, dex);
				str=str.substring(dex+1, str.length());
				int dex1=str.indexOf("&");
				String speeds=str.substring(0, dex1);
				str=str.substring(dex1+1, str.length());
				int dex2=str.indexOf("&");
				String memos=str.substring(0, dex2);
				str=str.substring(dex2+1, str.length());
				int dex3=str.indexOf("&");
				String drivers=str.substring(0, dex3);
				str=str.substring(dex3+1, str.length());
				int dex4=str.indexOf("&");
				String states=str.substring(0, dex4);
				str=str.substring(dex4+1, str.length());
				int dex5=str.indexOf("&");
				String times=str.substring(0,dex5);
				// The time is cut to 19 characters only when it is longer, unlike ValidateThread,
				// which always cuts.
				if(times.length()>19){
					times=times.substring(0,19);
				}
				midlet.frmVhc.deleteAll();
				midlet.vhccode.setText(vhccodes.trim());
				midlet.speed.setText(speeds);
				midlet.memo.setText(memos.trim());
				midlet.driver.setText(drivers.trim());
				midlet.state.setText(states.trim());
				midlet.time.setText(times.trim());
				midlet.frmVhc.append(midlet.vhccode);
				midlet.frmVhc.append(midlet.driver);
				midlet.frmVhc.append(midlet.time);
				midlet.frmVhc.append(midlet.speed);
				midlet.frmVhc.append(midlet.state);
				midlet.frmVhc.append(midlet.memo);
				midlet.frmVhc.addCommand(midlet.cmdVhcBack);
				midlet.frmVhc.addCommand(midlet.lookupusermap);
				midlet.diss.setCurrent(midlet.frmVhc);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	/**
	 * Fetches the live position for the plate login as "lng&lat"; for example, "113.2&23.1" gives
	 * lng "113.2" and lat "23.1". The pair becomes both the map center and the marker. The URL and
	 * credentials are handed to the canvas, and the canvas is shown.
	 */
	static class Task extends TimerTask{
		MapMidlet midlet;
		Task(MapMidlet midlet){
			this.midlet=midlet;
		}
		public void run(){
			String url="http://"+midlet.urlroot+"/reports/mgr3/lookupVhc.jsp?logintype=ps";
			try {
				HttpConnection hc=(HttpConnection) Connector.open(url);
				hc.setRequestMethod(HttpConnection.POST);
				DataOutputStream dos=hc.openDataOutputStream();
				dos.writeUTF(midlet.tfacc.getString().trim());
				dos.writeUTF(midlet.tfpass.getString().trim());
				dos.flush();
				DataInputStream dis=hc.openDataInputStream();
				byte[] b=readReply(dis);
				dos.close();
				dis.close();
				hc.close();
				String str=new String(b);
				str=str.trim();
				int dex=str.indexOf("&");
				midlet.lng=str.substring(0,dex);
				midlet.lat=str.substring(dex+1, str.length());
				midlet.m_canvas.setLon(Double.parseDouble(midlet.lng));
				midlet.m_canvas.setLat(Double.parseDouble(midlet.lat));
				midlet.m_canvas.setMarkerlng(Double.parseDouble(midlet.lng));
				midlet.m_canvas.setMarkerlat(Double.parseDouble(midlet.lat));
				midlet.m_canvas.setUrl(url);
				midlet.m_canvas.setAcc(midlet.tfacc.getString().trim());
				midlet.m_canvas.setPass(midlet.tfpass.getString().trim());
				midlet.m_canvas.getURL();
				midlet.diss.setCurrent(midlet.m_canvas);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Cancelling after the first run stops the 30-minute period from repeating, whether
			// the fetch worked or not.
			this.cancel();
		}
	}
	/**
	 * Fetches a track for the plate login over staticStartTime..staticEndTime. The whole reply
	 * becomes the canvas path; the map centers on the point after the first '|', written
	 * "lat,lng". For example, "x|23.1,113.2|23.2,113.3" gives lat "23.1" and lng "113.2". With no
	 * '|' the whole reply is read as the point.
	 */
	static class PsPlayBackTask extends TimerTask{
		MapMidlet midlet;
		PsPlayBackTask(MapMidlet midlet){
			this.midlet=midlet;
		}
		public void run(){
			String url="http://"+midlet.urlroot+"/reports/mgr3/lookupVhcPlayBack.jsp?logintype=ps";
			try {
				HttpConnection hc=(HttpConnection) Connector.open(url);
				hc.setRequestMethod(HttpConnection.POST);
				DataOutputStream dos=hc.openDataOutputStream();
				dos.writeUTF(midlet.tfacc.getString().trim());
				dos.writeUTF(midlet.tfpass.getString().trim());
				dos.writeUTF(midlet.staticStartTime);
				dos.writeUTF(midlet.staticEndTime);
				dos.flush();
				DataInputStream dis=hc.openDataInputStream();
				byte[] b=readReply(dis);
				dos.close();
				dis.close();
				hc.close();
				String str=new String(b);
				str=str.trim();
				if(str.length()>0){
					int dex=str.indexOf("|");
					String strs=str.substring(dex+1,str.length());
					int dex1=strs.indexOf(",");
					int dex2=strs.indexOf("|");
					midlet.lat=strs.substring(0, dex1);
					// dex2 is the '|' after the first point; without one, the longitude runs to
					// the end of the text.
					if(dex2>0){
						midlet.lng=strs.substring(dex1+1,dex2);
					}else{
						midlet.lng=strs.substring(dex1+1,strs.length());
					}
				}
				midlet.mpb_canvas.setLon(Double.parseDouble(midlet.lng));
				midlet.mpb_canvas.setLat(Double.parseDouble(midlet.lat));
				midlet.mpb_canvas.setMarkerlng(Double.parseDouble(midlet.lng));
				midlet.mpb_canvas.setMarkerlat(Double.parseDouble(midlet.lat));
				midlet.mpb_canvas.setAcc(midlet.tfacc.getString().trim());
				midlet.mpb_canvas.setPass(midlet.tfpass.getString().trim());
				midlet.mpb_canvas.setPath(str);
				midlet.mpb_canvas.getURL();
				
				midlet.mpb_canvas.addCommand(midlet.cmdPlayBackMap);
				midlet.diss.setCurrent(midlet.mpb_canvas);
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.cancel();
		}
	}
	/**
	 * Fetches the live position of the chosen group vehicle as "lng&lat", parsed as in Task. It
	 * also gives the canvas the group, vehicle and credentials, adds its commands and shows it. It
	 * cancels itself after one run.
	 */
	static class UserTask extends TimerTask{
		MapMidlet midlet;
		UserTask(MapMidlet midlet){
			this.midlet=midlet;
		}
		public void run(){
			String url="http://"+midlet.urlroot+"/reports/mgr3/lookupGroupVhcInfoMap.jsp";
			try {
				HttpConnection hc=(HttpConnection) Connector.open(url);
				hc.setRequestMethod(HttpConnection.POST);
				DataOutputStream dos=hc.openDataOutputStream();
				dos.writeUTF(midlet.tfusername.getString().trim());
				dos.writeUTF(midlet.tfuserpass.getString().trim());
				dos.writeUTF(midlet.groupname);
				dos.writeUTF(midlet.vhcname);
				dos.flush();
				DataInputStream dis=hc.openDataInputStream();
				byte[] b=readReply(dis);
				dos.close();
				dis.close();
				hc.close();
				String str=new String(b);
				str=str.trim();
				int dex=str.indexOf("&");
				midlet.lng=str.substring(0,dex);
				midlet.lat=str.substring(dex+1, str.length());
				midlet.user_canvas.setLon(Double.parseDouble(midlet.lng));
				midlet.user_canvas.setLat(Double.parseDouble(midlet.lat));
				midlet.user_canvas.setMarkerlng(Double.parseDouble(midlet.lng));
				midlet.user_canvas.setMarkerlat(Double.parseDouble(midlet.lat));
				midlet.user_canvas.setUrl(url);
				midlet.user_canvas.setAcc(midlet.tfusername.getString().trim());
				midlet.user_canvas.setPass(midlet.tfuserpass.getString().trim());
				midlet.user_canvas.setGroup(midlet.groupname);
				midlet.user_canvas.setVhc(midlet.vhcname);
				midlet.user_canvas.getURL();
				midlet.user_canvas.addCommand(midlet.cmdUserBack);
				midlet.user_canvas.addCommand(midlet.userFreshen);
				midlet.user_canvas.addCommand(midlet.userzoomin);
				midlet.user_canvas.addCommand(midlet.userzoomout);
				midlet.user_canvas.addCommand(midlet.cmdExit);
				midlet.diss.setCurrent(midlet.user_canvas);
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.cancel();
		}
	}
	/**
	 * Track playback for the chosen group vehicle. It sends group, vehicle and time range, parses
	 * the reply the same way as PsPlayBackTask, and reuses mpb_canvas with the same return
	 * command.
	 */
	static class UserTaskPlayBack extends TimerTask{
		MapMidlet midlet;
		UserTaskPlayBack(MapMidlet midlet){
			this.midlet=midlet;
		}
		public void run(){
			String url="http://"+midlet.urlroot+"/reports/mgr3/lookupGroupVhcInfoMapPlayBack.jsp";
			try {
				HttpConnection hc=(HttpConnection) Connector.open(url);
				hc.setRequestMethod(HttpConnection.POST);
				DataOutputStream dos=hc.openDataOutputStream();
				dos.writeUTF(midlet.tfusername.getString().trim());
				dos.writeUTF(midlet.tfuserpass.getString().trim());
				dos.writeUTF(midlet.groupname);
				dos.writeUTF(midlet.vhcname);
				dos.writeUTF(midlet.staticStartTime);
				dos.writeUTF(midlet.staticEndTime);
				dos.flush();
				DataInputStream dis=hc.openDataInputStream();
				byte[] b=readReply(dis);
				dos.close();
				dis.close();
				hc.close();
				String str=new String(b);
				str=str.trim();
				if(str.length()>0){
					int dex=str.indexOf("|");
					String strs=str.substring(dex+1,str.length());
					int dex1=strs.indexOf(",");
					int dex2=strs.indexOf("|");
					midlet.lat=strs.substring(0, dex1);
					if(dex2>0){
						midlet.lng=strs.substring(dex1+1,dex2);
					}else{
						midlet.lng=strs.substring(dex1+1,strs.length());
					}
				}
				midlet.mpb_canvas.setLon(Double.parseDouble(midlet.lng));
				midlet.mpb_canvas.setLat(Double.parseDouble(midlet.lat));
				midlet.mpb_canvas.setMarkerlng(Double.parseDouble(midlet.lng));
				midlet.mpb_canvas.setMarkerlat(Double.parseDouble(midlet.lat));
				midlet.mpb_canvas.setPath(str);
				midlet.mpb_canvas.getURL();
				midlet.mpb_canvas.addCommand(midlet.cmdPlayBackMap);
				midlet.diss.setCurrent(midlet.mpb_canvas);
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.cancel();
		}
	}
	class FormatDate{
		
		public FormatDate(){
		}
		
		/**
		 * Builds "yyyy-MM-dd HH:mm:ss" with two-digit padding. Calendar.MONTH counts from 0, so 1
		 * is added: month index 2 becomes "03", and 9 hours becomes "09".
		 */
		public String formartDateTime(Date date){
			String strdate="";
			Calendar cal=Calendar.getInstance();
			cal.setTime(date);
			strdate+=cal.get(Calendar.YEAR);
			strdate+="-";
			if(cal.get(Calendar.MONTH)+1<10){
				strdate+="0";
				strdate+=cal.get(Calendar.MONTH)+1;
			}else{
				strdate+=cal.get(Calendar.MONTH)+1;
			}
			strdate+="-";
			if(cal.get(Calendar.DAY_OF_MONTH)<10){
				strdate+="0";
				strdate+=cal.get(Calendar.DAY_OF_MONTH);
			}else{
				strdate+=cal.get(Calendar.DAY_OF_MONTH);
			}
			strdate+=" ";
			if(cal.get(Calendar.HOUR_OF_DAY)<10){
				strdate+="0";
				strdate+=cal.get(Calendar.HOUR_OF_DAY);
			}else{
				strdate+=cal.get(Calendar.HOUR_OF_DAY);
			}
			strdate+=":";
			if(cal.get(Calendar.MINUTE)<10){
				strdate+="0";
				strdate+=cal.get(Calendar.MINUTE);
			}else{
				strdate+=cal.get(Calendar.MINUTE);
			}
			strdate+=":";
			if(cal.get(Calendar.SECOND)<10){
				strdate+="0";
				strdate+=cal.get(Calendar.SECOND);
			}else{
				strdate+=cal.get(Calendar.SECOND);
			}
			return strdate;
		}
	}
	
	/**
	 * Drops the map canvas reference, then ends the MIDlet the same way cmdExit does.
	 */
	public void exitApp(){
		m_canvas = null;
		destroyApp(true);
		this.notifyDestroyed();
	}

}
