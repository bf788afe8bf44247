import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

/**
 * Listener put in front of a TextBoxHandler on every text box: it hands the box's commands on to
 * the handler, and keeps the handler's clipboard in the record store "Clipboard" across runs.
 */
public class TBHandlerTmplt implements CommandListener{

	TextBoxHandler handler;
	boolean doOveride=false;

	public TBHandlerTmplt(TextBox TB1, Display Owner1, TextBoxHandler handler1, boolean doOveride1 ){
		init(TB1,Owner1,handler1,doOveride1);
		// the clipboard of the last run, one entry per record in order
		RecordStore rs=null;
		try{
			// With false, a missing store makes the open throw, so a first run adds nothing to the
			// clipboard.
			rs=RecordStore.openRecordStore("Clipboard",false);
			// Record IDs start at 1 because SaveRms writes into a freshly made store, so IDs 1 to
			// n give the clipboard order. A failure partway keeps the entries read before it.
			for(int i=1;i<=rs.getNumRecords();i++)
				handler.HandlerClipboard.addElement(TextFont.decodeString(rs.getRecord(i)));
		}catch(Exception e){}
		try{ if(rs!=null) rs.closeRecordStore(); }catch(Exception e){}
	}
	public void init(TextBox TB1, Display Owner1, TextBoxHandler handler1, boolean doOveride1){
		handler=handler1;
		this.doOveride=doOveride1;
		TB1.setCommandListener(this);
	}
	/**
	 * Rewrites the store from the clipboard; an empty clipboard leaves no store.
	 */
	public void SaveRms(){
		// Deleting first makes the new records start again at ID 1, which the constructor's read
		// relies on.
		try{ RecordStore.deleteRecordStore("Clipboard"); }catch(Exception e){}
		if(handler==null || handler.HandlerClipboard.size()==0)
			return;
		RecordStore rs=null;
		try{
			rs=RecordStore.openRecordStore("Clipboard",true);
			for(int i=0;i<handler.HandlerClipboard.size();i++){
				byte[] b=TextFont.encode((String)handler.HandlerClipboard.elementAt(i));
				rs.addRecord(b,0,b.length);
			}
		}catch(Exception e){}
		try{ if(rs!=null) rs.closeRecordStore(); }catch(Exception e){}
	}
	public void commandAction(Command c,Displayable d ){
		// When doOveride is false, every command of the box is dropped here.
		if(doOveride==true)
			handler.commandAction(c,d);
	}
}
